/*
 * Carries a batch of blocks from the encoding side to the client, where RisingBlocks.show receives
 * it on the main thread. The three lists are parallel, so index i in each list describes the same
 * block: a position, an integer state and a height. The compact constructor copies and checks the
 * lists, so every instance has lists of equal length within the size and height bounds, whether it
 * was built locally or decoded.
 */
package nl.dorranor.toji.network;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

import nl.dorranor.toji.abilities.groundslam.client.RisingBlocks;

public record GroundSlamVisualPacket(List<BlockPos> positions, List<Integer> states, List<Float> heights) {
	/**
	 * The cap is checked twice: by decode before it reads any entries, and by the compact
	 * constructor.
	 */
	public static final int MAX_BLOCKS = 256;

	public GroundSlamVisualPacket {
		// List.copyOf makes unmodifiable copies, so later changes to the caller's lists do not
		// reach the packet.
		positions = List.copyOf(positions);
		states = List.copyOf(states);
		heights = List.copyOf(heights);
		// Rejects lists of different lengths and any height that is NaN, infinite, below 0 or
		// above 1.5; for example, heights [0.32, 2.0] throw.
		if (positions.size() > MAX_BLOCKS || positions.size() != states.size() || positions.size() != heights.size()
				|| heights.stream().anyMatch(value -> !Float.isFinite(value) || value < 0.0F || value > 1.5F))
			throw new IllegalArgumentException("Invalid visual blocks");
	}

	public GroundSlamVisualPacket(List<BlockPos> positions, List<Integer> states) {
		// Gives every block the height 0.32, so three positions get [0.32, 0.32, 0.32].
		this(positions, states, Collections.nCopies(positions.size(), 0.32F));
	}

	public static void encode(GroundSlamVisualPacket packet, FriendlyByteBuf buffer) {
		// The count goes first so that decode knows how many position, state and height triples
		// follow.
		buffer.m_130130_(packet.positions.size());
		for (int index = 0; index < packet.positions.size(); ++index) {
			buffer.m_130064_(packet.positions.get(index));
			buffer.m_130130_(packet.states.get(index));
			buffer.writeFloat(packet.heights.get(index));
		}
	}

	public static GroundSlamVisualPacket decode(FriendlyByteBuf buffer) {
		int count = buffer.m_130242_();
		// Checked before any list is filled, so a count such as 10000 fails at once instead of
		// reading entries.
		if (count < 0 || count > MAX_BLOCKS)
			throw new IllegalArgumentException("Invalid visual block count");
		List<BlockPos> positions = new ArrayList<>();
		List<Integer> states = new ArrayList<>();
		List<Float> heights = new ArrayList<>();
		for (int index = 0; index < count; ++index) {
			positions.add(buffer.m_130135_());
			states.add(buffer.m_130242_());
			heights.add(buffer.readFloat());
		}
		return new GroundSlamVisualPacket(positions, states, heights);
	}

	public static void handle(GroundSlamVisualPacket packet, Supplier<NetworkEvent.Context> context) {
		NetworkEvent.Context current = context.get();
		// Work runs later on the main thread, and DistExecutor runs RisingBlocks.show only on the
		// client.
		current.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> RisingBlocks.show(packet)));
		current.setPacketHandled(true);
	}
}

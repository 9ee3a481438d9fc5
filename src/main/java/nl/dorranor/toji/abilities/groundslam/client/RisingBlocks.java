/*
 * Spawns client-only block display entities that rise out of the ground and sink back, one for
 * each packet entry whose state is not skipped by m_60795_. show walks the packet's parallel
 * positions, states and heights lists and builds each display's NBT: block state, a slightly inset
 * transformation, size, and light sampled at spawn. It then adds the entity to the client level
 * under a fresh negative id. Each VisualBlock moves itself along a sine arc on every tick and
 * removes itself after 18 ticks.
 */
package nl.dorranor.toji.abilities.groundslam.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.FloatTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

import nl.dorranor.toji.network.GroundSlamVisualPacket;

public final class RisingBlocks {
	/**
	 * Counts down from -1,000,000, so each spawned display gets its own negative id; nothing
	 * resets it.
	 */
	private static int nextId = -1_000_000;

	private static ListTag floats(float... values) {
		final ListTag list = new ListTag();
		for (final float value : values) list.add(FloatTag.m_128566_(value));
		return list;
	}

	public static void show(GroundSlamVisualPacket packet) {
		final ClientLevel level = Minecraft.m_91087_().f_91073_;
		if (level == null) return;
		// Index i is read from positions, states and heights together, so all three lists must be
		// at least as long as positions.
		for (int i = 0; i < packet.positions().size(); i++) {
			final BlockPos pos = packet.positions().get(i);
			final BlockState state = Block.m_49803_(packet.states().get(i));
			if (state.m_60795_()) continue;
			final VisualBlock v = new VisualBlock(level, pos, packet.heights().get(i));
			final CompoundTag data = new CompoundTag();
			data.m_128365_("block_state", NbtUtils.m_129202_(state));
			final CompoundTag t = new CompoundTag();
			// A translation of 0.015 and a scale of 0.97 on x and z shrink the block by 0.03 while
			// keeping it centred, since 0.015 + 0.97 + 0.015 = 1.
			t.m_128365_("translation", floats(0.015f, 0f, 0.015f));
			t.m_128365_("scale", floats(0.97f, 1f, 0.97f));
			// (0,0,0,1) is the identity quaternion, so neither rotation turns the block.
			t.m_128365_("left_rotation", floats(0f, 0f, 0f, 1f));
			t.m_128365_("right_rotation", floats(0f, 0f, 0f, 1f));
			data.m_128365_("transformation", t);
			data.m_128350_("view_range", 1f);
			data.m_128350_("width", 1f);
			data.m_128350_("height", 2.5f);
			final CompoundTag l = new CompoundTag();
			// Brightness is sampled once from pos.m_7494_() at spawn and is not updated as the
			// entity moves.
			l.m_128405_("block", level.m_45517_(LightLayer.BLOCK, pos.m_7494_()));
			l.m_128405_("sky", level.m_45517_(LightLayer.SKY, pos.m_7494_()));
			data.m_128365_("brightness", l);
			v.m_20258_(data);
			// m_8119_ adds the same 0.003 offset, so the tick positions start from this height.
			v.m_6034_(pos.m_123341_(), pos.m_123342_() + 0.003, pos.m_123343_());
			final int id = nextId--;
			v.m_20234_(id);
			level.m_104627_(id, v);
		}
	}

	private static final class VisualBlock extends Display.BlockDisplay {
		private final BlockPos base;
		private final float peak;
		private int age;

		VisualBlock(ClientLevel level, BlockPos base, float peak) {
			super(EntityType.f_268573_, level);
			this.base = base;
			this.peak = peak;
			f_19794_ = true;
			m_20331_(true);
			m_20242_(true);
		}

		@Override
		public void m_8119_() {
			super.m_8119_();
			// Because of the pre-increment, the last move happens at age 17 and removal on the
			// 18th tick. Height is sin(PI*age/18)*peak, so peak 1 gives 1.0 at age 9 and about
			// 0.17 at age 17.
			if (++age >= 18) m_146870_();
			else m_6034_(base.m_123341_(), base.m_123342_() + 0.003 + Math.sin(Math.PI * age / 18.0) * peak, base.m_123343_());
		}

		@Override
		public boolean m_5829_() {
			return false;
		}

		@Override
		public boolean m_6087_() {
			return false;
		}
	}
}

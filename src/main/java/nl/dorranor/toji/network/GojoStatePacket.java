/*
 * Carries a snapshot of the Gojo technique state from the server to the client display. The
 * snapshot holds energy, capacity, the selected technique, barrier and channel values, six
 * cooldowns and two active flags. The record copies its cooldown array on the way in and on the
 * way out, so no holder shares the array. decode clamps every numeric field before
 * GojoDisplay.update sees it.
 */
package nl.dorranor.toji.network;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

import nl.dorranor.toji.abilities.gojo.client.GojoDisplay;

public record GojoStatePacket(float energy, int capacity, int selected, int barrier, int channel, int[] cooldowns, boolean blueActive, boolean reverseActive) {
    /**
     * Shorter constructors default each omitted flag to false.
     */
    public GojoStatePacket(float energy, int capacity, int selected, int barrier, int channel, int[] cooldowns) { this(energy, capacity, selected, barrier, channel, cooldowns, false, false); }
    public GojoStatePacket(float energy, int capacity, int selected, int barrier, int channel, int[] cooldowns, boolean blueActive) { this(energy, capacity, selected, barrier, channel, cooldowns, blueActive, false); }
    /**
     * The compact constructor clones first and then checks that exactly six cooldowns are present.
     * Any other length throws, and decode always builds six.
     */
    public GojoStatePacket { cooldowns = cooldowns.clone(); if (cooldowns.length != 6) throw new IllegalArgumentException("Six technique cooldowns required"); }
    /**
     * The accessor returns a copy, so callers cannot change the packet's stored cooldowns.
     */
    @Override public int[] cooldowns() { return cooldowns.clone(); }
    /**
     * The write order must match decode field for field: energy, capacity, selected, barrier,
     * channel, the six cooldowns, blueActive, then reverseActive.
     */
    public static void encode(GojoStatePacket p, FriendlyByteBuf b) { b.writeFloat(p.energy); b.m_130130_(p.capacity); b.writeByte(p.selected); b.m_130130_(p.barrier); b.m_130130_(p.channel); for (int t : p.cooldowns) b.m_130130_(t); b.writeBoolean(p.blueActive); b.writeBoolean(p.reverseActive); }
    public static GojoStatePacket decode(FriendlyByteBuf b) {
        // Each value is read into a local first, because the reads have to happen in wire order
        // before the clamped constructor call.
        float energy = b.readFloat(); int cap = b.m_130242_(); int skill = b.readUnsignedByte(); int guard = b.m_130242_(); int charge = b.m_130242_(); int[] cd = new int[6];
        // Each cooldown is held to 0 to 24000. For example, 30000 becomes 24000 and -5 becomes 0.
        // In the constructor call, NaN or infinite energy becomes 0 and the unsigned selected byte
        // is capped at 5. The two readBoolean calls run left to right, yielding blueActive and
        // then reverseActive.
        for (int i = 0; i < 6; i++) cd[i] = Math.max(0, Math.min(24_000, b.m_130242_()));
        // Clamp received values to their valid ranges
        return new GojoStatePacket(Float.isFinite(energy) ? Math.max(0F, Math.min(400F, energy)) : 0F, Math.max(0, Math.min(400, cap)), Math.min(5, skill), Math.max(0, Math.min(120, guard)), Math.max(0, Math.min(60, charge)), cd, b.readBoolean(), b.readBoolean());
    }
    /**
     * GojoDisplay.update receives the whole packet, but only on the client dist.
     */
    public static void handle(GojoStatePacket p, Supplier<NetworkEvent.Context> s) { NetworkEvent.Context c = s.get(); c.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> GojoDisplay.update(p))); c.setPacketHandled(true); }
}

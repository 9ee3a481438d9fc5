// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

/** A world event for the client, such as rain starting, with a parameter. */
public record ClientboundGameEventPacket(Type event, float param) implements Packet<ClientGamePacketListener> {
    public static final Type f_132154_ = new Type("start_raining");
    public static final Type f_132155_ = new Type("stop_raining");
    public static final Type f_132160_ = new Type("rain_level_change");
    public static final Type f_132161_ = new Type("thunder_level_change");

    public record Type(String name) {
    }
}

// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package net.minecraft.network.protocol.game;

import java.util.List;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.Entity;

/** Which entities ride a vehicle. */
public record ClientboundSetPassengersPacket(int vehicle, int[] passengers) implements Packet<ClientGamePacketListener> {
    public ClientboundSetPassengersPacket(Entity vehicle) {
        this(vehicle.m_19879_(), ids(vehicle.m_20197_()));
    }

    private static int[] ids(List<Entity> riders) {
        return riders.stream().mapToInt(Entity::m_19879_).toArray();
    }

    @Override
    public String toString() { return "SetPassengers[vehicle=" + vehicle + ", passengers=" + java.util.Arrays.toString(passengers) + "]"; }
}

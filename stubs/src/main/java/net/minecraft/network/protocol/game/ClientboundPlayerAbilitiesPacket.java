// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.player.Abilities;

/** The player's abilities, sent to its client whenever the server changes them. */
public record ClientboundPlayerAbilitiesPacket(boolean invulnerable, boolean flying, boolean mayfly, boolean instabuild)
        implements Packet<ClientGamePacketListener> {
    public ClientboundPlayerAbilitiesPacket(Abilities abilities) {
        this(abilities.f_35934_, abilities.f_35935_, abilities.f_35936_, abilities.f_35937_);
    }

    /** The client's player takes them. */
    public void apply(Abilities abilities) {
        abilities.f_35934_ = invulnerable;
        abilities.f_35935_ = flying;
        abilities.f_35936_ = mayfly;
        abilities.f_35937_ = instabuild;
        abilities.flying = flying;
    }
}

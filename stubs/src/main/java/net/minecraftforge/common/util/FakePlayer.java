// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package net.minecraftforge.common.util;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/** A server player with no client behind it, used by machines acting in the world. */
public class FakePlayer extends ServerPlayer {
    public FakePlayer(ServerLevel level) {
        super(level.m_7654_(), level);
    }
}

// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.multiplayer.ClientLevel;

/** Another player as this client sees it: the profile its add-player packet named. */
public class RemotePlayer extends AbstractClientPlayer {
    private final GameProfile profile;

    public RemotePlayer(ClientLevel level, GameProfile profile) {
        super(level);
        this.profile = profile;
        m_20084_(profile.getId());
    }

    @Override
    public GameProfile m_36316_() {
        return profile;
    }
}

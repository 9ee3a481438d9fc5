// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package net.minecraft.server.level;

import net.minecraft.world.level.GameType;

/** How a player's clicks act on the world; holds the player it belongs to and its game mode. */
public class ServerPlayerGameMode {
    protected final ServerPlayer f_9245_;
    private GameType gameType = GameType.SURVIVAL;

    public ServerPlayerGameMode(ServerPlayer player) {
        this.f_9245_ = player;
    }

    /** getGameModeForPlayer */
    public GameType m_9290_() {
        return gameType;
    }

    /** changeGameModeForPlayer: false if the player already has that mode. */
    public boolean changeGameModeForPlayer(GameType mode) {
        if (mode == gameType) return false;
        this.gameType = mode;
        // Creative builds without using up items or levels (the abilities' instabuild) and is not hurt (invulnerable).
        f_9245_.m_150110_().f_35937_ = mode == GameType.CREATIVE;
        f_9245_.m_150110_().f_35934_ = mode == GameType.CREATIVE;
        return true;
    }
}

// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package net.minecraft.client.multiplayer;

import net.minecraft.server.network.ServerGamePacketListenerImpl;

/**
 * The client's end of the connection; it exists while the client is in a world. The integrated
 * server's end handles what it sends at once.
 */
public class ClientPacketListener {
    private ServerGamePacketListenerImpl server;

    /** Joins this end to the server's end of the player's connection. */
    public void connect(ServerGamePacketListenerImpl server) {
        this.server = server;
        server.client = this;
    }

    /**
     * A packet of the game from the server: the abilities packet sets the player's abilities, the
     * time packet the level's game and day time and whether its day goes on; the close packet closes
     * the player's menu and the screen (without a close back to the server).
     */
    public void handle(net.minecraft.network.protocol.Packet<?> packet) {
        net.minecraft.client.player.LocalPlayer player = net.minecraft.client.Minecraft.m_91087_().f_91074_;
        if (packet instanceof net.minecraft.network.protocol.game.ClientboundPlayerAbilitiesPacket abilities && player != null) abilities.apply(player.m_150110_());
        if (packet instanceof net.minecraft.network.protocol.game.ClientboundContainerClosePacket && player != null) {
            player.m_6915_();
            net.minecraft.client.Minecraft.m_91087_().m_91152_(null);
        }
        ClientLevel level = net.minecraft.client.Minecraft.m_91087_().f_91073_;
        if (packet instanceof net.minecraft.network.protocol.game.ClientboundSetTimePacket time && level != null) {
            level.setGameTime(time.gameTime());
            level.m_8615_(time.dayTime());
            level.m_46469_().m_46170_(net.minecraft.world.level.GameRules.f_46140_).m_46246_(time.doDaylightCycle(), null);
        }
    }

    /** The player's abilities as the client has them: whether it flies. */
    public void sendPlayerAbilities(boolean flying) {
        if (server != null) server.handlePlayerAbilities(flying);
    }

    /** The player's movement input: sideways and forward impulse, jump and sneak keys. */
    public void sendInput(float strafe, float forward, boolean jumping, boolean sneaking) {
        if (server != null) server.handlePlayerInput(strafe, forward, jumping, sneaking);
    }

    public void sendSprinting(boolean sprinting) {
        if (server != null) server.handleSprinting(sprinting);
    }

    public void sendStartFallFlying() {
        if (server != null) server.handleStartFallFlying();
    }

    /** The jump of the mount ridden, with its charge (1-100). */
    public void sendRidingJump(int power) {
        if (server != null) server.handleRidingJump(power);
    }

    /** An attack on the entity of that id. */
    public void sendAttack(int entityId) {
        if (server != null) server.handleAttack(entityId);
    }

    /** The offer chosen on the trading screen, by its index. */
    public void sendSelectTrade(int index) {
        if (server != null) server.handleSelectTrade(index);
    }

    /** The drop key: one item of the held stack, or all of it. */
    public void sendDrop(boolean wholeStack) {
        if (server != null) server.handleDrop(wholeStack);
    }
}

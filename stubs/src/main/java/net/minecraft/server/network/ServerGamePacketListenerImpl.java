// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package net.minecraft.server.network;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.BossEvent;

/** A player's connection on the server side: it keeps every packet sent to the client, in order. */
public class ServerGamePacketListenerImpl {
    public ServerPlayer player;
    /** The client's end, joined at login (none for a player without a client). */
    public net.minecraft.client.multiplayer.ClientPacketListener client;
    private final List<Packet<?>> sent = new ArrayList<>();
    private final List<Message> messages = new ArrayList<>();
    private final Set<BossEvent> bossBars = new LinkedHashSet<>();

    /** A chat or action-bar line sent to the player. */
    public record Message(Component text, boolean actionBar) {}

    public ServerGamePacketListenerImpl(MinecraftServer server, ServerPlayer player) {
        attach(player);
    }

    /** Makes this the connection of the player (a respawned player takes over the old one's). */
    public void attach(ServerPlayer player) {
        this.player = player;
        player.f_8906_ = this;
        player.connection = this;
    }

    /** The boss bars the player sees now, in the order they were shown. */
    public Set<BossEvent> bossBars() {
        return bossBars;
    }

    /** send: the packet is kept, and the client at the other end (if any) handles it. */
    public void m_9829_(Packet<?> packet) {
        sent.add(packet);
        if (client != null) net.minecraftforge.network.simple.SimpleChannel.toClient(() -> client.handle(packet));
    }

    public void send(Packet<?> packet) {
        m_9829_(packet);
    }

    /** teleport: moves the player to the position and turns it. */
    public void m_9774_(double x, double y, double z, float yRot, float xRot) {
        player.m_7678_(x, y, z, yRot, xRot);
    }

    /** resetPosition: the client takes the server's position, which is the only one kept here. */
    public void m_9953_() {
    }

    /** The client's movement input: the player walks, jumps and sneaks by it on its next ticks. */
    public void handlePlayerInput(float strafe, float forward, boolean jumping, boolean sneaking) {
        player.f_20900_ = strafe;
        player.f_20902_ = forward;
        player.m_6862_(jumping);
        player.m_20260_(sneaking);
    }

    public void handleSprinting(boolean sprinting) {
        player.m_6858_(sprinting);
    }

    /** The client's abilities: it may say it flies only while the player may fly. */
    public void handlePlayerAbilities(boolean flying) {
        player.m_150110_().f_35935_ = flying && player.m_150110_().f_35936_;
        player.m_150110_().flying = player.m_150110_().f_35935_;
    }

    public void handleStartFallFlying() {
        player.m_36319_();
    }

    /** The jump of the ridden mount, charged 1-100. */
    public void handleRidingJump(int power) {
        if (player.m_20202_() instanceof net.minecraft.world.entity.animal.horse.AbstractHorse horse) horse.handleStartJump(power);
    }

    /** The drop key: the player tosses one item of the held stack, or all of it. */
    public void handleDrop(boolean wholeStack) {
        player.drop(wholeStack);
    }

    /** The client's attack: the player hits the entity of that id in its level. */
    public void handleAttack(int entityId) {
        net.minecraft.world.entity.Entity target = player.m_284548_().m_6815_(entityId);
        if (target != null) player.m_5706_(target);
    }

    /** The offer chosen on the trading screen: the open merchant menu puts its price into the payment slots. */
    public void handleSelectTrade(int index) {
        if (player.f_36096_ instanceof net.minecraft.world.inventory.MerchantMenu menu) {
            menu.setSelectionHint(index);
            menu.tryMoveItems(index);
        }
    }

    /** Sends a chat or action-bar line. */
    public void message(Component text, boolean actionBar) {
        messages.add(new Message(text, actionBar));
    }

    /** The chat and action-bar lines sent since the last call, oldest first. */
    public List<Message> drainMessages() {
        List<Message> out = new ArrayList<>(messages);
        messages.clear();
        return out;
    }

    /** The packets sent since the last call, oldest first. */
    public List<Packet<?>> drainSent() {
        List<Packet<?>> out = new ArrayList<>(sent);
        sent.clear();
        return out;
    }
}

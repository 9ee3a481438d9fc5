/*
 * Carries a jump press made while grappling to the server; it has no payload. On the server thread
 * it releases the sender's boss grapple through BossGrappleAbility.release with true, the path
 * AbilitiesTest follows before it checks that the grapple is no longer active.
 */
package nl.dorranor.toji.network;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

import nl.dorranor.toji.abilities.grapple.BossGrappleAbility;

/**
 * Client-to-server jump while grappling: the player launches off the boss.
 */
public record GrappleJumpPacket() {
    public static void encode(GrappleJumpPacket packet, FriendlyByteBuf buffer) {
    }

    public static GrappleJumpPacket decode(FriendlyByteBuf buffer) {
        return new GrappleJumpPacket();
    }

    public static void handle(GrappleJumpPacket packet, Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context context = supplier.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            // A jump that arrives without a sender, or when no grapple is active, is ignored.
            if (player != null && BossGrappleAbility.active(player)) BossGrappleAbility.release(player, true);
        });
        context.setPacketHandled(true);
    }
}

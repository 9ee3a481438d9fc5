/*
 * Asks the server to recall the sender's kit; it has no payload. The handler queues
 * KitInventory.recall on the server thread and skips it when the context has no sender player, and
 * the packet is marked handled at once, before that work runs.
 */
package nl.dorranor.toji.network;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

import nl.dorranor.toji.kit.KitInventory;

/**
 * Client-to-server "Recall kit" button.
 */
public record KitRecallPacket() {
    public static void encode(KitRecallPacket packet, FriendlyByteBuf buffer) {
    }

    public static KitRecallPacket decode(FriendlyByteBuf buffer) {
        return new KitRecallPacket();
    }

    public static void handle(KitRecallPacket packet, Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context context = supplier.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            if (player != null) KitInventory.recall(player);
        });
        context.setPacketHandled(true);
    }
}

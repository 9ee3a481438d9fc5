/*
 * Sends the realm recall press to the server; it has no payload. On the server thread it calls
 * PrisonRealm.recall for the sender, and it does nothing when the context has no sender player.
 * The packet is marked handled as soon as the work is queued.
 */
package nl.dorranor.toji.network;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

import nl.dorranor.toji.realm.PrisonRealm;

/**
 * Client-to-server "Realm recall" button: the old key stops working and a new one is given.
 */
public record PrisonRealmRecallPacket() {
    public static void encode(PrisonRealmRecallPacket packet, FriendlyByteBuf buffer) {
    }

    public static PrisonRealmRecallPacket decode(FriendlyByteBuf buffer) {
        return new PrisonRealmRecallPacket();
    }

    public static void handle(PrisonRealmRecallPacket packet, Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context context = supplier.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            if (player != null) PrisonRealm.recall(player);
        });
        context.setPacketHandled(true);
    }
}

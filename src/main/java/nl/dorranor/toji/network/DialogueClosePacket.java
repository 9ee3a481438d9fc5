/*
 * Lets a client ask the server to close a dialogue with an NPC named by UUID. The server looks the
 * entity up in the sender's level and calls SorcererDialogue.close only when the entity is found
 * and near enough.
 */
package nl.dorranor.toji.network;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.network.NetworkEvent;

import nl.dorranor.toji.village.SorcererDialogue;

public record DialogueClosePacket(UUID npc) {

    public static void encode(DialogueClosePacket packet, FriendlyByteBuf buffer) {
        buffer.m_130077_(packet.npc);
    }

    public static DialogueClosePacket decode(FriendlyByteBuf buffer) {
        return new DialogueClosePacket(buffer.m_130259_());
    }

    public static void handle(DialogueClosePacket packet, Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context context = supplier.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            // getSender is null when the packet did not arrive from a server-side player
            // connection, and the task then does nothing.
            if (player == null) {
                return;
            }
            // Only the level returned by the player's m_284548_ is searched, so an entity
            // elsewhere yields null and is ignored.
            Entity entity = player.m_284548_().m_8791_(packet.npc);
            // An entity whose m_20280_ from the player exceeds 100.0 is ignored, while exactly
            // 100.0 still passes.
            if (entity == null || player.m_20280_(entity) > 100.0D) {
                return;
            }
            SorcererDialogue.close(entity, player);
        });
        context.setPacketHandled(true);
    }
}

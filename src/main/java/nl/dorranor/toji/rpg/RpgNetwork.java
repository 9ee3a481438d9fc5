/*
 * Carries the RPG packets over one channel that both sides accept only when they report the same
 * version string. The quest log's Sheet button sends a SheetRequest; the server builds a sheet for
 * that town and dimension and answers with SheetData, which the client turns into the sheet
 * screen. SetTitle takes the same route but applies the title first, so its reply is a sheet built
 * after the change. TitleCard goes only from server to client and is shown as an overlay.
 */
package nl.dorranor.toji.rpg;

import java.util.Optional;
import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

import nl.dorranor.toji.rpg.client.RpgClient;

/** The RPG packet channel. */
public final class RpgNetwork {
    private static final String VERSION = "1";

    /**
     * Client and server must both report "1"; a side reporting anything else is refused by these
     * two equality checks.
     */
    public static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(
            new ResourceLocation("tojisurvival", "rpg"),
            () -> VERSION,
            VERSION::equals,
            VERSION::equals
    );

    private RpgNetwork() {
    }

    public static void register() {
        // Message ids are handed out in registration order starting at 0, so this order is what
        // pairs a packet with its decoder on the other side.
        int id = 0;
        CHANNEL.registerMessage(id++, TitleCard.class, TitleCard::encode, TitleCard::decode,
                TitleCard::handle, Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        CHANNEL.registerMessage(id++, SheetRequest.class, SheetRequest::encode, SheetRequest::decode,
                SheetRequest::handle, Optional.of(NetworkDirection.PLAY_TO_SERVER));
        CHANNEL.registerMessage(id++, SheetData.class, SheetData::encode, SheetData::decode,
                SheetData::handle, Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        CHANNEL.registerMessage(id++, SetTitle.class, SetTitle::encode, SetTitle::decode,
                SetTitle::handle, Optional.of(NetworkDirection.PLAY_TO_SERVER));
    }

    /**
     * Delivers to this one player only.
     */
    public static void send(ServerPlayer player, Object message) {
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), message);
    }

    /** A title card for a slain boss or a decided duel. */
    public record TitleCard(int style, String label, String name, String epithet, String detail) {
        /**
         * Style values read by the client: DUEL picks the duel sound, and any other value gets the
         * boss sound.
         */
        public static final int BOSS = 0;
        public static final int DUEL = 1;

        /**
         * Field order and each string's cap (64 for the label, 128 for the rest) must match decode
         * exactly, or every field after a mismatch is read wrong.
         */
        static void encode(TitleCard msg, FriendlyByteBuf buf) {
            buf.m_130130_(msg.style);
            buf.m_130072_(msg.label, 64);
            buf.m_130072_(msg.name, 128);
            buf.m_130072_(msg.epithet, 128);
            buf.m_130072_(msg.detail, 128);
        }

        static TitleCard decode(FriendlyByteBuf buf) {
            return new TitleCard(buf.m_130242_(), buf.m_130136_(64), buf.m_130136_(128),
                    buf.m_130136_(128), buf.m_130136_(128));
        }

        static void handle(TitleCard msg, Supplier<NetworkEvent.Context> context) {
            // The queued work runs on the main thread, and the inner lambda runs only on the
            // client, so a server build never calls the client class.
            context.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(
                    Dist.CLIENT, () -> () -> RpgClient.titleCard(msg)));
            // Marked handled right away; the queued work runs afterwards.
            context.get().setPacketHandled(true);
        }
    }

    /** The quest-log journal asks for a character sheet. */
    public record SheetRequest(long townId, String dimension) {
        static void encode(SheetRequest msg, FriendlyByteBuf buf) {
            buf.writeLong(msg.townId);
            buf.m_130072_(msg.dimension, 256);
        }

        static SheetRequest decode(FriendlyByteBuf buf) {
            return new SheetRequest(buf.readLong(), buf.m_130136_(256));
        }

        static void handle(SheetRequest msg, Supplier<NetworkEvent.Context> context) {
            // The sender is read before queuing; a packet without one is dropped inside the queued
            // work.
            ServerPlayer player = context.get().getSender();
            context.get().enqueueWork(() -> {
                if (player != null) {
                    // The reply carries the request's own town and dimension back, so the sheet
                    // matches the journal that asked.
                    send(player, new SheetData(CharacterSheet.build(player, msg.townId, msg.dimension)));
                }
            });
            context.get().setPacketHandled(true);
        }
    }

    /** The built sheet. */
    public record SheetData(CompoundTag sheet) {
        static void encode(SheetData msg, FriendlyByteBuf buf) {
            buf.m_130079_(msg.sheet);
        }

        static SheetData decode(FriendlyByteBuf buf) {
            // A missing tag becomes an empty CompoundTag, so the client never receives a null
            // sheet.
            CompoundTag tag = buf.m_130260_();
            return new SheetData(tag == null ? new CompoundTag() : tag);
        }

        static void handle(SheetData msg, Supplier<NetworkEvent.Context> context) {
            context.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(
                    Dist.CLIENT, () -> () -> RpgClient.sheet(msg.sheet)));
            context.get().setPacketHandled(true);
        }
    }

    /** Set (or clear, empty) the player's title. */
    public record SetTitle(String title, long townId, String dimension) {
        static void encode(SetTitle msg, FriendlyByteBuf buf) {
            buf.m_130072_(msg.title, 128);
            buf.writeLong(msg.townId);
            buf.m_130072_(msg.dimension, 256);
        }

        static SetTitle decode(FriendlyByteBuf buf) {
            return new SetTitle(buf.m_130136_(128), buf.readLong(), buf.m_130136_(256));
        }

        static void handle(SetTitle msg, Supplier<NetworkEvent.Context> context) {
            ServerPlayer player = context.get().getSender();
            context.get().enqueueWork(() -> {
                if (player == null) {
                    return;
                }

                // The title is applied first, and only then is the sheet rebuilt and sent back, so
                // the reply reflects the new or cleared title.
                CharacterSheet.applyTitle(player, msg.title);
                send(player, new SheetData(CharacterSheet.build(player, msg.townId, msg.dimension)));
            });
            context.get().setPacketHandled(true);
        }
    }
}

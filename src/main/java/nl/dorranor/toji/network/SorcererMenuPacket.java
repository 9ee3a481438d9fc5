/*
 * Sends the server's view of one sorcerer's menu to the client, where SorcererMenuClient.open
 * shows it. The shorter constructors fill the trailing fields with fixed values, so callers can
 * pass only the leading ones. meidenlife becomes false, finger and tradeNeed become 0, and
 * fingerNote becomes Component.m_237119_().
 */
package nl.dorranor.toji.network;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

import nl.dorranor.toji.village.client.SorcererMenuClient;

public record SorcererMenuPacket(UUID sorcerer, boolean vow, boolean available,
                                 boolean meidenlife, byte finger, Component fingerNote,
                                 byte tradeNeed) {
    public SorcererMenuPacket(UUID sorcerer, boolean vow, boolean available,
                              boolean meidenlife, byte finger, Component fingerNote) {
        this(sorcerer, vow, available, meidenlife, finger, fingerNote, (byte) 0);
    }
    public SorcererMenuPacket(UUID sorcerer, boolean vow, boolean available, boolean meidenlife) {
        this(sorcerer, vow, available, meidenlife, (byte) 0, Component.m_237119_());
    }
    /**
     * The three-argument form goes through the four-argument one and then the six-argument one. It
     * ends with meidenlife false, finger 0, fingerNote from Component.m_237119_() and tradeNeed 0.
     */
    public SorcererMenuPacket(UUID sorcerer, boolean vow, boolean available) {
        this(sorcerer, vow, available, false);
    }

    /**
     * The write order is UUID, vow, available, meidenlife, finger, fingerNote, tradeNeed, and
     * decode reads in exactly this order. A new field must go in at the same position on both
     * sides.
     */
    public static void encode(SorcererMenuPacket packet, FriendlyByteBuf buffer) {
        buffer.m_130077_(packet.sorcerer);
        buffer.writeBoolean(packet.vow);
        buffer.writeBoolean(packet.available);
        buffer.writeBoolean(packet.meidenlife);
        buffer.writeByte(packet.finger);
        buffer.m_130083_(packet.fingerNote);
        buffer.writeByte(packet.tradeNeed);
    }
    public static SorcererMenuPacket decode(FriendlyByteBuf buffer) {
        return new SorcererMenuPacket(buffer.m_130259_(), buffer.readBoolean(), buffer.readBoolean(),
                buffer.readBoolean(), buffer.readByte(), buffer.m_130238_(), buffer.readByte());
    }
    public static void handle(SorcererMenuPacket packet, Supplier<NetworkEvent.Context> source) {
        NetworkEvent.Context context = source.get();
        // enqueueWork defers to the main thread, and the nested supplier under Dist.CLIENT keeps
        // SorcererMenuClient from being reached on a dedicated server.
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> SorcererMenuClient.open(packet)));
        context.setPacketHandled(true);
    }
}

/*
 * Carries the player's yes-or-no answer to the finger warning back to the server. There it is
 * passed with the sending player to FingerWarning.confirm on the main thread.
 */
package nl.dorranor.toji.network;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

import nl.dorranor.toji.item.FingerWarning;

public record FingerConfirmPacket(boolean eat) {
    public static void encode(FingerConfirmPacket p, FriendlyByteBuf b) { b.writeBoolean(p.eat); }
    public static FingerConfirmPacket decode(FriendlyByteBuf b) { return new FingerConfirmPacket(b.readBoolean()); }
    /**
     * Nothing runs when the context has no sender.
     */
    public static void handle(FingerConfirmPacket p, Supplier<NetworkEvent.Context> s) { NetworkEvent.Context c = s.get(); c.enqueueWork(() -> { if (c.getSender() != null) FingerWarning.confirm(c.getSender(), p.eat); }); c.setPacketHandled(true); }
}

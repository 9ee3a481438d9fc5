// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package net.minecraftforge.network.simple;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import io.netty.buffer.Unpooled;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

/**
 * A channel of indexed messages. Each message is written to bytes (its index byte, then its fields)
 * and read back on the receiving side of the same process before its handler runs.
 */
public class SimpleChannel {
    /** The player of the in-process client; packets to other players go nowhere. */
    private static volatile ServerPlayer clientPlayer;
    /** Sees every packet sent, as "channel direction Type -> player". */
    public static volatile Consumer<String> monitor = line -> { };

    private final ResourceLocation name;
    private final Map<Integer, Handler<?>> byIndex = new HashMap<>();
    private final Map<Class<?>, Handler<?>> byType = new HashMap<>();

    public SimpleChannel(ResourceLocation name) {
        this.name = name;
    }

    /** Packets to the client that arrived while it was busy with one input event. */
    private static java.util.List<Runnable> held;

    /**
     * Runs one input event of the client (a click on its screen): the client handles packets between
     * its events, not inside one, so the packets that reach it meanwhile are handled right after.
     */
    public static void clientInput(Runnable event) {
        if (held != null) { event.run(); return; }
        held = new java.util.ArrayList<>();
        try {
            event.run();
        } finally {
            java.util.List<Runnable> arrived = held;
            held = null;
            arrived.forEach(Runnable::run);
        }
    }

    /** A packet reaching the client: handled now, or after the input event the client is busy with. */
    public static void toClient(Runnable handling) {
        if (held != null) held.add(handling);
        else handling.run();
    }

    /** The host connects its client's player at login (and null at logout). */
    public static void connectClient(ServerPlayer player) {
        clientPlayer = player;
    }

    public <M> void registerMessage(int index, Class<M> type, BiConsumer<M, FriendlyByteBuf> encoder,
            Function<FriendlyByteBuf, M> decoder, BiConsumer<M, Supplier<NetworkEvent.Context>> handler,
            Optional<NetworkDirection> direction) {
        if (index < 0 || index > 255) throw new IllegalArgumentException("Message index out of range: " + index);
        Handler<M> h = new Handler<>(index, type, encoder, decoder, handler, direction);
        if (byIndex.putIfAbsent(index, h) != null) throw new IllegalArgumentException("Duplicate message index " + index + " on " + name);
        if (byType.putIfAbsent(type, h) != null) throw new IllegalArgumentException("Duplicate message type " + type + " on " + name);
    }

    public <M> void send(PacketDistributor.PacketTarget target, M message) {
        for (ServerPlayer player : target.players()) {
            monitor.accept(name + " " + NetworkDirection.PLAY_TO_CLIENT + " " + message.getClass().getSimpleName() + " -> " + player.m_19879_());
            if (player == clientPlayer) {
                FriendlyByteBuf buf = encode(message);
                toClient(() -> receive(buf, NetworkDirection.PLAY_TO_CLIENT, null));
            }
        }
    }

    public <M> void sendToServer(M message) {
        ServerPlayer sender = clientPlayer;
        if (sender == null) throw new IllegalStateException("No client is connected to send " + message.getClass().getSimpleName());
        monitor.accept(name + " " + NetworkDirection.PLAY_TO_SERVER + " " + message.getClass().getSimpleName());
        receive(encode(message), NetworkDirection.PLAY_TO_SERVER, sender);
    }

    @SuppressWarnings("unchecked")
    private <M> FriendlyByteBuf encode(M message) {
        Handler<M> h = (Handler<M>) byType.get(message.getClass());
        if (h == null) throw new IllegalArgumentException("Unregistered message " + message.getClass() + " on " + name);
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        buf.unwrap().writeByte(h.index);
        h.encoder.accept(message, buf);
        return buf;
    }

    private void receive(FriendlyByteBuf buf, NetworkDirection direction, ServerPlayer sender) {
        Handler<?> h = byIndex.get((int) buf.unwrap().readUnsignedByte());
        if (h.direction.isPresent() && h.direction.get() != direction) {
            monitor.accept(name + " rejected " + h.type.getSimpleName() + " arriving " + direction);
            return;
        }
        h.handle(buf, new NetworkEvent.Context(direction, sender));
    }

    private record Handler<M>(int index, Class<M> type, BiConsumer<M, FriendlyByteBuf> encoder,
            Function<FriendlyByteBuf, M> decoder, BiConsumer<M, Supplier<NetworkEvent.Context>> handler,
            Optional<NetworkDirection> direction) {
        void handle(FriendlyByteBuf buf, NetworkEvent.Context context) {
            M message = decoder.apply(buf);
            handler.accept(message, () -> context);
        }
    }
}

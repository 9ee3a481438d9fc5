// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package net.minecraftforge.network;

import java.util.function.Consumer;

import io.netty.buffer.Unpooled;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;

public class NetworkHooks {
    /** A menu the server opened, as the client gets it: the client builds its copy from the bytes. */
    public record OpenScreen(ServerPlayer player, int windowId, MenuType<?> type, Component title, FriendlyByteBuf extraData) {
    }

    /** The in-process client; the host plugs in the code that builds the client menu and screen. */
    public static volatile Consumer<OpenScreen> client = open -> { };
    private static int containerCounter;

    /** Opens the provider's menu for the player on the server and sends it, with the extra data, to the client. */
    public static void openScreen(ServerPlayer player, MenuProvider provider, Consumer<FriendlyByteBuf> extraDataWriter) {
        containerCounter = containerCounter % 100 + 1;
        AbstractContainerMenu menu = provider.m_7208_(containerCounter, player.m_150109_(), player);
        if (menu == null) return;
        FriendlyByteBuf extra = new FriendlyByteBuf(Unpooled.buffer());
        extraDataWriter.accept(extra);
        player.f_36096_ = menu;
        OpenScreen open = new OpenScreen(player, containerCounter, menu.m_6772_(), provider.m_5446_(), extra);
        net.minecraftforge.network.simple.SimpleChannel.toClient(() -> client.accept(open));
    }

    /** The packet that makes clients add the entity: its id, kind, uuid and position. */
    public static Packet<ClientGamePacketListener> getEntitySpawningPacket(Entity entity) {
        return new SpawnEntity(entity);
    }

    public record SpawnEntity(Entity entity) implements Packet<ClientGamePacketListener> {
        @Override
        public void m_5779_(FriendlyByteBuf buf) {
            buf.m_130130_(entity.m_19879_());
            buf.m_130070_(String.valueOf(net.minecraftforge.registries.ForgeRegistries.ENTITY_TYPES.getKey(entity.m_6095_())));
            buf.m_130077_(entity.m_20148_());
            buf.unwrap().writeDouble(entity.m_20185_());
            buf.unwrap().writeDouble(entity.m_20186_());
            buf.unwrap().writeDouble(entity.m_20189_());
        }
    }

    public static void openScreen(ServerPlayer player, MenuProvider provider) {
        openScreen(player, provider, buf -> { });
    }
}

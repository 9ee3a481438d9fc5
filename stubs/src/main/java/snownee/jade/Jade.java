// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package snownee.jade;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.event.RegisterGuiOverlaysEvent;
import net.minecraftforge.client.gui.overlay.ForgeGui;
import net.minecraftforge.fml.ModLoader;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.server.ServerLifecycleHooks;
import snownee.jade.api.EntityAccessor;
import snownee.jade.api.IEntityComponentProvider;
import snownee.jade.api.IServerDataProvider;
import snownee.jade.api.ITooltip;
import snownee.jade.api.IWailaClientRegistration;
import snownee.jade.api.IWailaCommonRegistration;
import snownee.jade.api.IWailaPlugin;

/**
 * Jade as a mod: at setup it constructs every class marked @WailaPlugin and takes its providers; on
 * the HUD it shows the entity the player looks at (within reach), with the lines of the client
 * providers for its class, fed by what the server providers wrote for the server's copy.
 */
@Mod("jade")
public final class Jade {
    private static final double REACH = 3.0;
    private static final List<IWailaPlugin> PLUGINS = new ArrayList<>();
    private static final List<Registered<IServerDataProvider<EntityAccessor>>> DATA = new ArrayList<>();
    private static final List<Registered<IEntityComponentProvider>> COMPONENTS = new ArrayList<>();

    private record Registered<P>(P provider, Class<? extends Entity> type) {
    }

    private record Accessor(Entity getEntity, CompoundTag getServerData) implements EntityAccessor {
    }

    public Jade() {
        var bus = FMLJavaModLoadingContext.get().getModEventBus();
        bus.addListener((FMLCommonSetupEvent e) -> common());
        bus.addListener((FMLClientSetupEvent e) -> PLUGINS.forEach(p -> p.registerClient(
                (IWailaClientRegistration) (provider, type) -> COMPONENTS.add(new Registered<>(provider, type)))));
        bus.addListener((RegisterGuiOverlaysEvent e) -> e.registerAboveAll("tooltip", Jade::render));
    }

    private static void common() {
        for (String name : ModLoader.annotated("Lsnownee/jade/api/WailaPlugin;")) {
            try {
                PLUGINS.add((IWailaPlugin) Class.forName(name).getDeclaredConstructor().newInstance());
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot construct Jade plugin " + name, e);
            }
        }
        PLUGINS.forEach(p -> p.register(
                (IWailaCommonRegistration) (provider, type) -> DATA.add(new Registered<>(provider, type))));
    }

    /** The nearest entity of the client's level that the look line from the eyes meets within reach. */
    public static Entity picked(Minecraft mc) {
        if (mc.f_91074_ == null || mc.f_91073_ == null) return null;
        Vec3 eye = mc.f_91074_.m_146892_();
        Vec3 end = eye.m_82549_(mc.f_91074_.m_20252_(1.0F).m_82490_(REACH));
        Entity best = null;
        double bestDistance = Double.MAX_VALUE;
        for (Entity e : mc.f_91073_.m_8583_()) {
            if (e == mc.f_91074_) continue;
            var hit = e.m_20191_().m_82371_(eye, end);
            if (hit.isPresent() && eye.m_82557_(hit.get()) < bestDistance) {
                best = e;
                bestDistance = eye.m_82557_(hit.get());
            }
        }
        return best;
    }

    private static void render(ForgeGui gui, GuiGraphics g, float partialTick, int width, int height) {
        Minecraft mc = Minecraft.m_91087_();
        Entity looked = picked(mc);
        if (looked == null) return;
        // The server's providers answer Jade's data request for the same entity id.
        CompoundTag data = new CompoundTag();
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        Entity onServer = null;
        if (server != null) {
            for (ServerLevel level : server.m_129785_()) {
                if (level.m_46472_() == mc.f_91073_.m_46472_()) onServer = level.m_6815_(looked.m_19879_());
            }
        }
        if (onServer != null) {
            Accessor serverSide = new Accessor(onServer, data);
            for (Registered<IServerDataProvider<EntityAccessor>> r : DATA) {
                if (r.type().isInstance(onServer)) r.provider().appendServerData(data, serverSide);
            }
        }
        List<Component> lines = new ArrayList<>();
        lines.add(looked.m_5446_());
        ITooltip tooltip = lines::add;
        Accessor accessor = new Accessor(looked, data);
        for (Registered<IEntityComponentProvider> r : COMPONENTS) {
            if (r.type().isInstance(looked)) r.provider().appendTooltip(tooltip, accessor, key -> true);
        }
        int y = 4;
        for (Component line : lines) {
            g.m_280614_(mc.f_91062_, line, width / 2 - 60, y, 0xFFFFFFFF, true);
            y += 10;
        }
    }
}

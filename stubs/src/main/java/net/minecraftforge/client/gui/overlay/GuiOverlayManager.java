// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package net.minecraftforge.client.gui.overlay;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraftforge.client.event.RegisterGuiOverlaysEvent;
import net.minecraftforge.client.event.RenderGuiOverlayEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.fml.ModLoader;

/** The HUD overlays in drawing order: the vanilla parts first, then where mods placed theirs. */
public final class GuiOverlayManager {
    private static List<NamedGuiOverlay> overlays = List.of();

    private GuiOverlayManager() {
    }

    /** Builds the list once the mods are loaded. The vanilla parts draw nothing in the stand-in. */
    public static void init() {
        List<NamedGuiOverlay> ordered = new ArrayList<>();
        for (VanillaGuiOverlay part : VanillaGuiOverlay.values()) {
            NamedGuiOverlay named = new NamedGuiOverlay(part.id(), part == VanillaGuiOverlay.BOSS_EVENT_PROGRESS
                    ? (gui, g, partial, width, height) -> bossBars(g, partial, width) : (gui, g, partial, width, height) -> { });
            part.bind(named);
            ordered.add(named);
        }
        ModLoader.postModEvent(new RegisterGuiOverlaysEvent(ordered));
        overlays = Collections.unmodifiableList(ordered);
    }

    /**
     * The boss bars the server sent the player, top centre one under another: each is offered to
     * the mods first (a cancelled one is theirs to draw), else its name and its bar are drawn.
     */
    private static void bossBars(GuiGraphics g, float partial, int width) {
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.m_91087_();
        net.minecraft.server.MinecraftServer server = net.minecraftforge.server.ServerLifecycleHooks.getCurrentServer();
        net.minecraft.server.level.ServerPlayer seer = mc.f_91074_ == null || server == null ? null : server.m_6846_().m_11259_(mc.f_91074_.m_20148_());
        if (seer == null || seer.f_8906_ == null) return;
        int x = width / 2 - 91, y = 12;
        for (net.minecraft.world.BossEvent sent : List.copyOf(seer.f_8906_.bossBars())) {
            net.minecraft.client.gui.components.LerpingBossEvent bar = new net.minecraft.client.gui.components.LerpingBossEvent(
                    sent.m_18860_(), sent.m_18861_(), sent.m_142717_(), sent.m_18862_(), sent.m_18863_());
            net.minecraftforge.client.event.CustomizeGuiOverlayEvent.BossEventProgress event =
                    new net.minecraftforge.client.event.CustomizeGuiOverlayEvent.BossEventProgress(g, partial, bar, x, y, 19);
            if (!MinecraftForge.EVENT_BUS.post(event)) {
                g.m_280653_(mc.f_91062_, bar.m_18861_(), width / 2, y - 9, 0xFFFFFF);
                g.m_280509_(x, y, x + (int) (182 * bar.m_142717_()), y + 5, 0xFFAA00AA);
            }
            y += event.getIncrement();
        }
    }

    public static List<NamedGuiOverlay> getOverlays() {
        return overlays;
    }

    /** Draws every overlay a Pre listener did not cancel. */
    public static void render(ForgeGui gui, GuiGraphics graphics, float partialTick, int width, int height) {
        if (MinecraftForge.EVENT_BUS.post(new net.minecraftforge.client.event.RenderGuiEvent.Pre(graphics, partialTick))) return;
        for (NamedGuiOverlay overlay : overlays) {
            if (MinecraftForge.EVENT_BUS.post(new RenderGuiOverlayEvent.Pre(graphics, partialTick, overlay))) continue;
            overlay.overlay().render(gui, graphics, partialTick, width, height);
            MinecraftForge.EVENT_BUS.post(new RenderGuiOverlayEvent.Post(graphics, partialTick, overlay));
        }
        MinecraftForge.EVENT_BUS.post(new net.minecraftforge.client.event.RenderGuiEvent.Post(graphics, partialTick));
    }
}

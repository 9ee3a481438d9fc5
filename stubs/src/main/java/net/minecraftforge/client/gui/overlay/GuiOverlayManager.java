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
            NamedGuiOverlay named = new NamedGuiOverlay(part.id(), (gui, g, partial, width, height) -> { });
            part.bind(named);
            ordered.add(named);
        }
        ModLoader.postModEvent(new RegisterGuiOverlaysEvent(ordered));
        overlays = Collections.unmodifiableList(ordered);
    }

    public static List<NamedGuiOverlay> getOverlays() {
        return overlays;
    }

    /** Draws every overlay a Pre listener did not cancel. */
    public static void render(ForgeGui gui, GuiGraphics graphics, float partialTick, int width, int height) {
        for (NamedGuiOverlay overlay : overlays) {
            if (MinecraftForge.EVENT_BUS.post(new RenderGuiOverlayEvent.Pre(graphics, partialTick, overlay))) continue;
            overlay.overlay().render(gui, graphics, partialTick, width, height);
            MinecraftForge.EVENT_BUS.post(new RenderGuiOverlayEvent.Post(graphics, partialTick, overlay));
        }
    }
}

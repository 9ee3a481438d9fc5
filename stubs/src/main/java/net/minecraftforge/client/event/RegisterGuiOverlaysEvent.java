// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package net.minecraftforge.client.event;

import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.client.gui.overlay.IGuiOverlay;
import net.minecraftforge.client.gui.overlay.NamedGuiOverlay;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.eventbus.api.Event;

/** Mod-bus client event: mods place their HUD overlays among the others (list order is draw order). */
public class RegisterGuiOverlaysEvent extends Event {
    private final List<NamedGuiOverlay> ordered;

    public RegisterGuiOverlaysEvent(List<NamedGuiOverlay> ordered) {
        this.ordered = ordered;
    }

    public void registerAboveAll(String id, IGuiOverlay overlay) {
        ordered.add(named(id, overlay));
    }

    public void registerBelowAll(String id, IGuiOverlay overlay) {
        ordered.add(0, named(id, overlay));
    }

    public void registerAbove(ResourceLocation other, String id, IGuiOverlay overlay) {
        ordered.add(indexOf(other) + 1, named(id, overlay));
    }

    public void registerBelow(ResourceLocation other, String id, IGuiOverlay overlay) {
        ordered.add(indexOf(other), named(id, overlay));
    }

    private int indexOf(ResourceLocation id) {
        for (int i = 0; i < ordered.size(); i++) {
            if (ordered.get(i).id().equals(id)) return i;
        }
        throw new IllegalArgumentException("No overlay " + id);
    }

    private NamedGuiOverlay named(String id, IGuiOverlay overlay) {
        ResourceLocation key = new ResourceLocation(ModLoadingContext.get().getActiveNamespace(), id);
        for (NamedGuiOverlay o : ordered) {
            if (o.id().equals(key)) throw new IllegalStateException("Duplicate overlay " + key);
        }
        return new NamedGuiOverlay(key, overlay);
    }
}

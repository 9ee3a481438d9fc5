// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package net.minecraftforge.client.gui.overlay;

import net.minecraft.resources.ResourceLocation;

/** The vanilla HUD parts, in drawing order; their drawing belongs to the client HUD. */
public enum VanillaGuiOverlay {
    VIGNETTE("vignette"), SPYGLASS("spyglass"), HELMET("helmet"), FROSTBITE("frostbite"), PORTAL("portal"),
    HOTBAR("hotbar"), CROSSHAIR("crosshair"), BOSS_EVENT_PROGRESS("boss_event_progress"), PLAYER_HEALTH("player_health"),
    ARMOR_LEVEL("armor_level"), FOOD_LEVEL("food_level"), AIR_LEVEL("air_level"), EXPERIENCE_BAR("experience_bar"),
    ITEM_NAME("item_name"), TITLE_TEXT("title_text"), CHAT_PANEL("chat_panel");

    private final ResourceLocation id;
    private NamedGuiOverlay type;

    VanillaGuiOverlay(String id) {
        this.id = new ResourceLocation("minecraft", id);
    }

    public ResourceLocation id() {
        return id;
    }

    /** The registered overlay of this part, once the overlays are registered. */
    public NamedGuiOverlay type() {
        return type;
    }

    public void bind(NamedGuiOverlay registered) {
        type = registered;
    }
}

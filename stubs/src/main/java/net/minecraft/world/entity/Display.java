// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package net.minecraft.world.entity;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.level.Level;

/** A display entity: it keeps the display keys of its saved tag (transformation, block, item, text...). */
public class Display extends Entity {
    private static final String[] KEYS = {"transformation", "interpolation_duration", "start_interpolation",
        "billboard", "brightness", "view_range", "shadow_radius", "shadow_strength", "width", "height",
        "glow_color_override"};
    private final CompoundTag displayData = new CompoundTag();
    private final String[] ownKeys;

    protected Display(EntityType<?> type, Level level, String... ownKeys) {
        super(type, level);
        this.ownKeys = ownKeys;
        this.f_19794_ = true;
    }

    public CompoundTag displayData() {
        return displayData;
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        copy(tag, displayData, KEYS);
        copy(tag, displayData, ownKeys);
        super.m_7378_(tag);
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
        copy(displayData, tag, KEYS);
        copy(displayData, tag, ownKeys);
        super.m_7380_(tag);
    }

    private static void copy(CompoundTag from, CompoundTag to, String[] keys) {
        for (String key : keys) {
            Tag value = from.m_128423_(key);
            if (value != null) to.m_128365_(key, value.m_6426_());
        }
    }

    public static class BlockDisplay extends Display {
        public BlockDisplay(EntityType<?> type, Level level) {
            super(type, level, "block_state");
        }
    }

    public static class ItemDisplay extends Display {
        public ItemDisplay(EntityType<?> type, Level level) {
            super(type, level, "item", "item_display");
        }
    }

    public static class TextDisplay extends Display {
        public TextDisplay(EntityType<?> type, Level level) {
            super(type, level, "text", "line_width", "background", "text_opacity", "alignment", "shadow",
                "see_through", "default_background");
        }
    }
}

// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.Map;

/** Per-item cooldowns of one player, counted in its own ticks (the owner calls m_41518_ each tick). */
public class ItemCooldowns {
    private final Map<Item, int[]> cooldowns = new HashMap<>();
    private int tickCount;

    public boolean m_41519_(Item item) {
        return m_41521_(item, 0.0F) > 0.0F;
    }

    /** The part of the cooldown still left, from 1 just after it starts down to 0. */
    public float m_41521_(Item item, float partialTick) {
        int[] span = cooldowns.get(item);
        if (span == null) return 0.0F;
        float total = span[1] - span[0];
        float left = span[1] - (tickCount + partialTick);
        return total <= 0 ? 0.0F : Math.max(0.0F, Math.min(1.0F, left / total));
    }

    public void m_41518_() {
        tickCount++;
        cooldowns.values().removeIf(span -> span[1] <= tickCount);
    }

    public void m_41524_(Item item, int ticks) {
        cooldowns.put(item, new int[]{tickCount, tickCount + ticks});
    }
}

// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package net.minecraft.world.effect;

import net.minecraft.network.chat.Component;

public final class MobEffectUtil {
    private MobEffectUtil() {
    }

    /** The remaining time as m:ss (h:mm:ss past an hour), or "**:**" when infinite. */
    public static Component m_267641_(MobEffectInstance instance, float durationFactor) {
        if (instance.m_267577_()) return Component.m_237113_("**:**");
        int seconds = (int) (instance.m_19557_() * durationFactor) / 20;
        int h = seconds / 3600;
        int m = seconds / 60 % 60;
        int s = seconds % 60;
        return Component.m_237113_(h > 0 ? String.format("%d:%02d:%02d", h, m, s) : String.format("%d:%02d", m, s));
    }
}

// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package net.minecraft.world.damagesource;

public final class CombatRules {
    private CombatRules() {
    }

    /** Damage left after armor: armor blocks up to 80%, less against big hits, more with toughness. */
    public static float getDamageAfterAbsorb(float damage, float armor, float toughness) {
        float resist = 2.0F + toughness / 4.0F;
        float effective = Math.min(20.0F, Math.max(armor - damage / resist, armor * 0.2F));
        return damage * (1.0F - effective / 25.0F);
    }
}

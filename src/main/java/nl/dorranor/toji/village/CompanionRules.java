/*
 * Supplies multipliers for SorcererHead damage and healing. A head with any hirer deals a quarter
 * damage and heals at a quarter when the caller marks the moment as dangerous; other heads get 1.
 */
package nl.dorranor.toji.village;

public final class CompanionRules {
    public static final float HIRED_DAMAGE = 0.25F;
    public static final float HIRED_COMBAT_HEAL = 0.25F;

    public static boolean hired(SorcererHead head) {
        return IsaCompanion.hirer(head) != null;
    }

    public static float damage(SorcererHead head) {
        return hired(head) ? HIRED_DAMAGE : 1F;
    }

    public static float healing(SorcererHead head, boolean dangerous) {
        return dangerous && hired(head) ? HIRED_COMBAT_HEAL : 1F;
    }

    public static float petDamage(SorcererHead head) {
        // Example: a hired head with multiplier 2 gives 0.25 × 2 = 0.5.
        return damage(head) * (float) RoxxyBond.multiplier(head);
    }

    private CompanionRules() {
    }
}

/*
 * Balance constants for the boss fight, read directly as fields by other classes. Damage values
 * are scaled by STRENGTH through strong, so a base of 20 becomes 26. Two methods derive the shrine
 * radius from the domain radius of DomainTuning.
 */
package nl.dorranor.toji.boss;

import nl.dorranor.toji.domain.DomainTuning;

/** Balance constants for the Sukuna fight. */
public final class SukunaTuning {
    public static final double STRENGTH = 1.3;
    /**
     * 1200 × 1.3 gives 1560 health.
     */
    public static final double MAX_HEALTH = 1200.0 * STRENGTH;
    public static final double ARMOR = 10;
    public static final double TOUGHNESS = 4;
    public static final double SPEED = 0.3;
    public static final double CHASE_SPEED = 1.35;
    public static final double KNOCKBACK_RESISTANCE = 0.9;
    public static final double FOLLOW_RANGE = 128;

    public static final float HIT_CAP = 0.25f;

    public static final float SHRINE_DAMAGE_TAKEN = 0.5f;

    // MELEE: 30% stronger than the base values.
    private static float strong(double value) { return (float) (value * STRENGTH); }
    /**
     * strong multiplies by 1.3 and casts to float: light 26, heavy 36.4, leap 13.
     */
    public static final float MELEE_LIGHT = strong(20);
    public static final float MELEE_HEAVY = strong(28);
    public static final float LEAP_DAMAGE = strong(10);
    public static final double MELEE_REACH = 3.6;
    public static final int MELEE_COOLDOWN = 50;
    public static final int MELEE_STUN = 2; // ticks

    // DISMANTLE
    public static final float DISMANTLE_DAMAGE = strong(18);
    public static final int DISMANTLE_COOLDOWN = 50;
    public static final int DISMANTLE_WINDUP = 10;
    public static final int DISMANTLE_VOLLEY = 3;
    public static final double DISMANTLE_LANE = 1.6;
    public static final double DISMANTLE_SPREAD = Math.toRadians(7);
    public static final int DISMANTLE_CARVE_WINDUP = 20;
    public static final int DISMANTLE_CARVE_DEPTH = 8;
    public static final int DISMANTLE_CARVE_BUDGET = 1800;
    public static final double DISMANTLE_CARVE_HALF_LENGTH = 7.0;
    public static final double DISMANTLE_RANGE = 48.0;
    public static final double DISMANTLE_HALF_LENGTH = 4.2;
    public static final double DISMANTLE_HALF_WIDTH = 0.35;
    public static final int DISMANTLE_DEPTH = 3;
    public static final int DISMANTLE_BLOCK_BUDGET = 900;

    // CLEAVE: a short cone that disables shields.
    public static final float CLEAVE_DAMAGE = strong(34);
    public static final double CLEAVE_REACH = 6.0;
    public static final double CLEAVE_HALF_ANGLE = 65;
    public static final int CLEAVE_COOLDOWN = 120;
    public static final int CLEAVE_WINDUP = 14;
    public static final int CLEAVE_RECOVERY = 18;
    public static final int CLEAVE_SHIELD_DISABLE = 100;
    public static final int CLEAVE_BLOCK_BUDGET = 360;
    public static final int CLEAVE_STUN = 4;

    // CRIMSON FUGA
    public static final float FUGA_DAMAGE = strong(64);
    public static final float FUGA_EDGE = 0.35f;
    public static final double FUGA_RADIUS = 12.0;
    public static final double FUGA_CARVE_RADIUS = 6.5;
    public static final double FUGA_SPEED = 1.6;
    public static final int FUGA_COOLDOWN = 500;
    public static final int FUGA_CHARGE = 40; // ticks
    public static final int FUGA_RECOVERY = 24;
    public static final int FUGA_FIRE_SECONDS = 8;
    public static final int FUGA_BLOCK_BUDGET = 1400;
    // SHRINE
    public static final float SHRINE_PULSE_DAMAGE = strong(10);
    public static final int SHRINE_RISE = 20, SHRINE_FUGA_START = 34, SHRINE_DESCEND = 24;
    public static final double SHRINE_HOVER_HEIGHT = 9;
    /**
     * SHRINE_DURATION is the number of SukunaShrine tick calls before tick returns false.
     */
    public static final int SHRINE_DURATION = 200, SHRINE_COOLDOWN = 2400, SHRINE_REST = 200;
    /**
     * A pulse every 10 ticks gives 20 pulses in a 200-tick shrine; the target limit counts only
     * eligible entities per pulse.
     */
    public static final int SHRINE_PULSE = 10, SHRINE_TARGET_LIMIT = 128;
    public static final double SHRINE_BLOCK_RADIUS = 100;
    /**
     * A wave every 4 ticks gives 50 waves in a 200-tick shrine, each laying three slash planes.
     */
    public static final int SHRINE_CUTS_PER_WAVE = 3, SHRINE_WAVE = 4;
    /**
     * The shrine's pending-cut queue stops growing at 220 × 6 = 1320, and 180 cuts per tick empty
     * a full queue in 8 ticks.
     */
    public static final int SHRINE_CUT_BUDGET = 220, SHRINE_BLOCKS_PER_TICK = 180;
    public static final int LEAP_COOLDOWN = 160;
    public static final int LEAP_WINDUP = 8;

    public static final int ACTION_GAP = 16;
    public static final int ACTION_GAP_PHASE2 = 12;
    public static final double LEAP_MIN_DISTANCE = 11.0;
    public static final double LEAP_MAX_DISTANCE = 26.0;

    public static final int DEATH_GRACE = 60;     // ticks
    public static final int ABSENCE_GRACE = 600;
    public static final int PARTICIPANT_MARGIN = 16;

    public static final float UNCHALLENGED_REGEN = 0.02f;

    public static final int ARENA_RADIUS = 125;
    public static final int FOUNDATION_MIN = 3, FOUNDATION_MAX = 24;
    public static final int ARENA_CEILING = 150;

    /** Malevolent Void effect radius for a 28-block base radius. */
    public static double malevolentVoidEffectRadius() {
        return DomainTuning.radius(28);
    }

    /** One shared radius for damage and the centered visual shell. */
    public static double shrineDamageRadius() {
        // The same radius bounds the shrine's entity damage and its visual shell, five times the
        // Malevolent Void radius.
        return malevolentVoidEffectRadius() * 5.0;
    }

    /**
     * The private constructor keeps this holder of constants from being instantiated.
     */
    private SukunaTuning() {}
}

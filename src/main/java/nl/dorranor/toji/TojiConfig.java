/*
 * Declares the server settings for the mod's abilities and upgrades as Forge config values, and
 * rewrites old saved settings to current defaults. A static block builds every value through one
 * builder, grouped into named sections, then builds the spec and wraps it in a
 * MigratingConfigSpec. migrate works on a raw config tree whose top level holds the section
 * subconfigs. Based on the stored configVersion, it replaces legacy default values with current
 * ones, edits the tree in place, and stamps version 7. Other code reads the public static handles,
 * each of which is final and assigned exactly once in the static block.
 */
package nl.dorranor.toji;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.core.Config;

import net.minecraftforge.common.ForgeConfigSpec;

import nl.dorranor.toji.config.MigratingConfigSpec;

public final class TojiConfig {
    /**
     * Handles for the gojo section; their range checks and defaults are declared in the static
     * block, not here.
     */
    public static final ForgeConfigSpec.DoubleValue GOJO_BLUE_DAMAGE;
    public static final ForgeConfigSpec.DoubleValue GOJO_RED_DAMAGE;
    public static final ForgeConfigSpec.DoubleValue GOJO_PURPLE_DAMAGE;
    public static final ForgeConfigSpec.DoubleValue GOJO_INFINITY_REDUCTION;
    public static final ForgeConfigSpec.DoubleValue GOJO_REGEN;
    public static final ForgeConfigSpec.DoubleValue GOJO_EVOLVED_REGEN;
    /**
     * The plain built spec; it exists only after every push in the static block has been matched
     * by a pop, because build is the last builder call.
     */
    public static final ForgeConfigSpec SPEC;
    /**
     * Wraps SPEC, so it shares the same value handles rather than defining separate ones.
     */
    public static final MigratingConfigSpec SERVER_SPEC;
    public static final ForgeConfigSpec.DoubleValue JUMP_VELOCITY;

    public static final ForgeConfigSpec.DoubleValue DASH_DAMAGE;
    public static final ForgeConfigSpec.DoubleValue SLAM_DAMAGE;
    public static final ForgeConfigSpec.DoubleValue SLAM_RADIUS;
    public static final ForgeConfigSpec.DoubleValue SLAM_KNOCKBACK;
    public static final ForgeConfigSpec.DoubleValue STOMP_RADIUS;
    public static final ForgeConfigSpec.DoubleValue STOMP_DAMAGE;
    public static final ForgeConfigSpec.DoubleValue STOMP_KNOCKBACK;
    public static final ForgeConfigSpec.DoubleValue STOMP_MAX_SPEED;
    public static final ForgeConfigSpec.DoubleValue HUMAN_REACH;
    public static final ForgeConfigSpec.IntValue GRAPPLE_HEAVY_INTERVAL;
    public static final ForgeConfigSpec.IntValue DASH_TICKS;
    public static final ForgeConfigSpec.IntValue SLAM_PITCH;
    public static final ForgeConfigSpec.IntValue GRAPPLE_DUAL_HITS;
    public static final ForgeConfigSpec.IntValue GRAPPLE_MAX_HITS;
    public static final ForgeConfigSpec.IntValue GRAPPLE_RECEIVED_HITS;
    public static final ForgeConfigSpec.IntValue GRAPPLE_MAX_TICKS;
    public static final ForgeConfigSpec.IntValue HUMAN_HEAL_TICKS;
    public static final ForgeConfigSpec.DoubleValue HUMANOID_LOOT_CHANCE;
    public static final ForgeConfigSpec.DoubleValue BODY_DAMAGE;

    public static final ForgeConfigSpec.DoubleValue MAX_SPEED;
    public static final ForgeConfigSpec.DoubleValue IMPULSE_SPEED;
    public static final ForgeConfigSpec.DoubleValue DAMAGE_REDUCTION;
    public static final ForgeConfigSpec.DoubleValue EXHAUSTION_MULTIPLIER;
    public static final ForgeConfigSpec.DoubleValue STEALTH_DISTANCE;
    public static final ForgeConfigSpec.DoubleValue STEP_HEIGHT;

    public static final ForgeConfigSpec.DoubleValue DRAGON_REDUCTION;
    public static final ForgeConfigSpec.DoubleValue WATER_THRESHOLD;
    public static final ForgeConfigSpec.DoubleValue GRAPPLE_RANGE;
    public static final ForgeConfigSpec.DoubleValue BOSS_HEALTH;
    public static final ForgeConfigSpec.DoubleValue GRAPPLE_LAUNCH;

    public static final ForgeConfigSpec.IntValue RAMP_TICKS;
    public static final ForgeConfigSpec.IntValue MAX_CHARGES;
    public static final ForgeConfigSpec.IntValue RECHARGE_TICKS;
    public static final ForgeConfigSpec.IntValue IMPULSE_COOLDOWN;
    /**
     * Backed by the top-level key "configVersion", the same key that migrate reads and overwrites.
     */
    public static final ForgeConfigSpec.IntValue CONFIG_VERSION;
    public static final ForgeConfigSpec.IntValue DRAGON_DAMAGE;

    public static final ForgeConfigSpec.IntValue DRAGON_CHARGES;
    public static final ForgeConfigSpec.IntValue DRAGON_FORTUNE;
    public static final ForgeConfigSpec.IntValue DRAGON_LOOTING;
    public static final ForgeConfigSpec.IntValue GRAPPLE_INTERVAL;
    public static final ForgeConfigSpec.IntValue GRAPPLE_COOLDOWN;

    static {
        // Each section is opened with push and closed with pop, usually on the same line as its
        // last value. An unmatched push would nest every later section under it and change their
        // paths.
        ForgeConfigSpec.Builder b = new ForgeConfigSpec.Builder();
        // Range 1 to 100 with default 1. migrate writes 7, which is inside the range, so the
        // stamped value passes validation.
        CONFIG_VERSION = b.comment("Internal migration version. Legacy 1.0 default sprint/recharge values migrate once; custom values are retained.")
                .defineInRange("configVersion", 1, 1, 100);
        // Sections give keys their full paths. For example, radiusBlocks and upwardKnockback
        // appear in both groundSlam and groundStomp without clashing.
        b.push("melee");
        BODY_DAMAGE = b.comment("Base Heavenly body damage with every held item. Native item damage attributes are added; diamond sword: 6 + 4 = 10 before boss upgrade.")
                .defineInRange("bodyDamage", 4.0D, 1.0D, 100.0D); b.pop();
        b.push("sprint");
        // These two sprint defaults are the values migrate writes over the legacy 0.80 and 60.
        MAX_SPEED = b.comment("Extra multiplier at full momentum: 1.6 matches Speed VIII's +160%, no potion effect.")
                .defineInRange("maximumExtraSpeed", 1.6D, 0.0D, 5.0D);
        RAMP_TICKS = b.comment("30 ticks = 1.5 seconds from zero to full momentum.")
                .defineInRange("rampTicks", 30, 1, 20 * 60);
        // Has no comment, so this value goes straight to defineInRange. A lower bound of 0.6 keeps
        // the step height from going below that figure.
        STEP_HEIGHT = b.defineInRange("stepHeightWhileSprinting", 1.5D, 0.6D, 3.0D); b.pop();
        b.push("jump");
        JUMP_VELOCITY = b.comment("Extra upward velocity at full sprint buildup; scales smoothly from zero to this cap.")
                .defineInRange("maximumExtraVelocity", 0.30D, 0.0D, 1.0D); b.pop();
        b.push("propulsion");
        // The propulsion section holds the keys rechargeTicks and speed, both of which migrate may
        // rewrite.
        MAX_CHARGES = b.defineInRange("maxCharges", 3, 1, 20);
        RECHARGE_TICKS = b.comment("57 ticks = ~2.85 s; recharge rate is 40% faster than old 80-tick interval (80/1.4 rounded).")
                .defineInRange("rechargeTicks", 57, 1, 20 * 60 * 10);
        // migrate changes a stored 1.4 to this default of 1.26.
        IMPULSE_SPEED = b.defineInRange("speed", 1.26D, 0.1D, 3.0D);
        IMPULSE_COOLDOWN = b.defineInRange("minimumTicksBetweenUses", 5, 1, 200); b.pop();
        b.push("dashCombat");
        DASH_TICKS = b.comment("Ticks of dash collision detection and damage immunity; normal block collision remains enabled.")
                .defineInRange("durationTicks", 10, 1, 40);
        DASH_DAMAGE = b.defineInRange("collisionAttackMultiplier", 1.2D, 1.0D, 5.0D); b.pop();
        b.push("groundSlam");
        SLAM_PITCH = b.comment("Camera pitch in degrees required for a downward ground impact.")
                .defineInRange("minimumDownwardPitch", 75, 45, 90);
        SLAM_DAMAGE = b.comment("Flat health damage, bypassing armor, enchantment protection, resistance and absorption. Independent of the held weapon.")
                .defineInRange("flatDamage", 10.0D, 1.0D, 100.0D);
        SLAM_RADIUS = b.comment("Damage radius; does not break blocks or create fire.")
                .defineInRange("radiusBlocks", 5.0D, 0.5D, 8.0D);
        SLAM_KNOCKBACK = b.comment("Straight-up velocity for enemies successfully damaged by ground pound; no horizontal knockback.")
                .defineInRange("upwardKnockback", 0.35D, 0.0D, 1.0D); b.pop();
        b.push("groundStomp");
        // Same key name as in groundSlam, but it lives under the groundStomp path and is never
        // touched by migrate.
        STOMP_RADIUS = b.defineInRange("radiusBlocks", 10.0D, 0.5D, 16.0D);
        STOMP_KNOCKBACK = b.comment("Straight-up launch velocity; 0.55 lifts an ordinary mob about two blocks, independently of ground pound.")
                .defineInRange("upwardKnockback", 0.55D, 0.0D, 1.0D);
        STOMP_MAX_SPEED = b.comment("Maximum horizontal blocks/tick while braking before a grounded stomp; checks velocity and actual displacement.")
                .defineInRange("maximumHorizontalSpeed", 0.16D, 0.02D, 0.25D);
        STOMP_DAMAGE = b.comment("Flat health damage against hostile mobs only; bypasses armor and protection.")
                .defineInRange("flatDamage", 5.0D, 1.0D, 100.0D); b.pop();
        b.push("defense");
        DAMAGE_REDUCTION = b.comment("Flat final health damage reduction after armor and absorption. Fall damage is negated separately. Bypass-invulnerability damage (/kill, void) is excluded.")
                .defineInRange("flatDamageReduction", 0.25D, 0.0D, 0.95D); b.pop();
        b.push("waterRunning");
        WATER_THRESHOLD = b.comment("Fraction of full sprint buildup needed to run on the water surface. Sneak to enter water.")
                .defineInRange("minimumMomentum", 0.7D, 0.1D, 1.0D); b.pop();
        b.push("bossGrapple");
        GRAPPLE_RANGE = b.defineInRange("reachBlocks", 5.0D, 1.0D, 12.0D);
        BOSS_HEALTH = b.comment("Dragon, Wither, entities in tojisurvival:bosses, or non-player mobs with at least this max health qualify.")
                .defineInRange("minimumBossHealth", 80.0D, 20.0D, 10000.0D);
        GRAPPLE_INTERVAL = b.comment("Minimum ticks between fast manual punches or automatic punches while holding use/right mouse.")
                .defineInRange("ticksBetweenPunches", 3, 1, 20);
        GRAPPLE_HEAVY_INTERVAL = b.comment("Ticks between very slow (<0.9 attack speed) mainhand-only attacks; damage is multiplied by 1.5.")
                .defineInRange("heavyTicksBetweenPunches", 10, 4, 40);
        GRAPPLE_MAX_HITS = b.comment("Hits with one held item or a mixed non-weapon loadout.")
                .defineInRange("maximumOwnHits", 8, 1, 100);
        GRAPPLE_DUAL_HITS = b.comment("Hits with both hands empty or both holding weapons/tools; alternate hands.")
                .defineInRange("maximumDualHits", 16, 1, 100);
        // migrate changes a legacy stored 3 to this default of 2.
        GRAPPLE_RECEIVED_HITS = b.defineInRange("receivedHitsBeforeRelease", 2, 1, 20);
        GRAPPLE_MAX_TICKS = b.comment("Release if no finishing condition occurs within this duration.")
                .defineInRange("maximumLatchTicks", 200, 20, 1200);
        GRAPPLE_COOLDOWN = b.comment("Cooldown between grapple starts; no additional propulsion charge is consumed.")
                .defineInRange("cooldownTicks", 40, 1, 1200);
        GRAPPLE_LAUNCH = b.defineInRange("launchSpeed", 1.0D, 0.1D, 3.0D); b.pop();
        b.push("endurance");
        EXHAUSTION_MULTIPLIER = b.defineInRange("exhaustionMultiplier", 0.5D, 0.0D, 1.0D); b.pop();
        b.push("stealth");
        STEALTH_DISTANCE = b.defineInRange("reducedDetectionBlocks", 1.0D, 0.0D, 16.0D); b.pop();
        b.push("dragonUpgrade");
        // Worked example: the defense default of 0.25 plus this 0.10 gives 0.35. The range stops
        // at 0.95, the same cap as flatDamageReduction.
        DRAGON_REDUCTION = b.comment("Added percentage points: 0.25 + 0.10 = 35% total reduction.")
                .defineInRange("extraDamageReduction", 0.10D, 0.0D, 0.95D);
        DRAGON_DAMAGE = b.defineInRange("extraMeleeDamage", 1, 0, 100);
        DRAGON_CHARGES = b.defineInRange("extraCharges", 2, 0, 20);
        DRAGON_FORTUNE = b.comment("Legacy setting retained for config compatibility; ignored. Toji no longer grants Fortune.")
                .defineInRange("extraFortuneLevels", 1, 0, 10);
        DRAGON_LOOTING = b.defineInRange("extraLootingLevels", 1, 0, 10);
        HUMANOID_LOOT_CHANCE = b.comment("Evolved Toji: chance for one iron ingot, gold ingot or emerald from a hostile humanoid kill.")
                .defineInRange("humanoidTreasureChance", 0.15D, 0.0D, 1.0D); b.pop();
        b.push("humanDragonUpgrade");
        HUMAN_REACH = b.comment("Added block interaction and melee entity reach after the Human dragon kill.")
                .defineInRange("extraReachBlocks", 2.0D, 0.0D, 10.0D);
        HUMAN_HEAL_TICKS = b.comment("One health point regenerated each interval: 50 ticks matches Regeneration I. The other passive buffs match Resistance/Strength/Hero/Haste I without visible effect entries.")
                .defineInRange("healIntervalTicks", 50, 1, 1200); b.pop();
        b.push("gojo");
        GOJO_BLUE_DAMAGE = b.comment("Held Blue: initial damage times 3, then base damage every half-second.")
                .defineInRange("blueDamage", 4.0D, 0.0D, 100.0D);
        GOJO_RED_DAMAGE = b.comment("Red projectile damage times 2.5; full charge adds a 1.5 multiplier.")
                .defineInRange("redDamage", 8.0D, 0.0D, 100.0D);
        GOJO_PURPLE_DAMAGE = b.comment("Base damage, multiplied by 2 and by held-charge strength.")
                .defineInRange("purpleDamage", 24.0D, 0.0D, 200.0D);
        GOJO_INFINITY_REDUCTION = b.comment("Legacy option retained for old configurations; Infinity now fully negates damage for six seconds.")
                .defineInRange("infinityReduction", 0.35D, 0.0D, 0.5D);
        GOJO_REGEN = b.comment("Base regeneration, doubled at runtime; starts one second after casting or receiving damage.")
                .defineInRange("energyRegen", 3.0D, 0.1D, 20.0D);
        GOJO_EVOLVED_REGEN = b.defineInRange("sixEyesEnergyRegen", 4.0D, 0.1D, 20.0D); b.pop();
        // Build only after the final pop, so every section is closed before the spec is frozen.
        SPEC = b.build();
        // Created from the finished SPEC, so it can exist only after build has run.
        SERVER_SPEC = new MigratingConfigSpec(SPEC);
    }

    /**
     * Takes a config tree whose top level holds the sections, and edits the stored values in
     * place. Returns false only when the stored version is already 7 or higher; otherwise it
     * always returns true, even if no value changed.
     */
    public static boolean migrate(CommentedConfig data) {
        // A missing key gives null, which each check below treats as the oldest version, so every
        // migration step applies.
        Number version = data.get("configVersion");
        if (version != null && version.intValue() >= 7) return false;
        // Either section may be missing; each block below skips a section that is null instead of
        // creating it.
        Config sprint = data.get("sprint");
        Config propulsion = data.get("propulsion");
        // Only exact legacy defaults are replaced, so custom values survive. Example: a stored
        // 0.80 becomes 1.6, a value within 1e-6 of 0.80 is also treated as 0.80, and a stored 0.9
        // stays as it is.
        if ((version == null || version.intValue() < 3) && sprint != null) {
            Number speed = sprint.get("maximumExtraSpeed"); Number ramp = sprint.get("rampTicks");
            if (speed != null && Math.abs(speed.doubleValue() - 0.80D) < 1.0E-6D) sprint.valueMap().put("maximumExtraSpeed", 1.6D);
            if (ramp != null && ramp.intValue() == 60) sprint.valueMap().put("rampTicks", 30);
        }
        // This step also runs only for a version below 3 or a missing version. A recharge of 80
        // ticks becomes 57; anything else is left alone.
        if ((version == null || version.intValue() < 3) && propulsion != null) {
            Number rt = propulsion.get("rechargeTicks");
            if (rt != null && rt.intValue() == 80) propulsion.valueMap().put("rechargeTicks", 57);
        }
        // Steps for versions below 6, so a file at version 3, 4 or 5 gets these changes but skips
        // the earlier ones.
        if (version == null || version.intValue() < 6) {
            Config grapple = data.get("bossGrapple");
            if (grapple != null) {
                Number own = grapple.get("maximumOwnHits"); Number received = grapple.get("receivedHitsBeforeRelease");
                if (own != null && (own.intValue() == 20 || own.intValue() == 12)) grapple.valueMap().put("maximumOwnHits", 8);
                if (received != null && received.intValue() == 3) grapple.valueMap().put("receivedHitsBeforeRelease", 2);
            }
            Config slam = data.get("groundSlam");
            if (slam != null) {
                // Deletes the stale key whether or not it is present, so this line does nothing
                // when the key is absent.
                slam.valueMap().remove("weaponDamageMultiplier");
                Number radius = slam.get("radiusBlocks");
                // The floating-point comparison allows a 1e-6 tolerance, so a stored 2.5 written
                // as a double matches. Example: a stored 2.5 becomes 5.0, while a stored 3.0 is
                // kept.
                if (radius != null && Math.abs(radius.doubleValue() - 2.5D) < 1.0E-6D) slam.valueMap().put("radiusBlocks", 5.0D);
            }
        }
        // Has no version guard of its own, so it runs for every version below 7. Example: a
        // version-6 file with speed 1.4 gets 1.26.
        if (propulsion != null) {
            Number speed = propulsion.get("speed");
            if (speed != null && Math.abs(speed.doubleValue() - 1.4D) < 1.0E-6D) propulsion.valueMap().put("speed", 1.26D);
        }
        // Stamping 7 makes any later call return false at the early check, so each migration step
        // runs at most once per saved file.
        data.valueMap().put("configVersion", 7);
        return true;
    }
}

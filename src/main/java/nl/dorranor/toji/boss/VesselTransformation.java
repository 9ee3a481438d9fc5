/*
 * Maps a transformation age in ticks to weights from 0 to 1 for each stage. It uses clamped linear
 * ramps, most eased by smoothstep. The stages overlap within a 200-tick timeline, and most curves
 * return 0 for a negative age.
 */
package nl.dorranor.toji.boss;

/** Timeline (in ticks) and easing curves of the vessel transformation. */
public final class VesselTransformation {
    public static final int DURATION = 200;
    public static final int SWALLOW_END = 16;
    public static final int PAIN_START = 8, PAIN_FULL = 30, PAIN_EASE = 104, PAIN_END = 150;
    public static final int TATTOO_START = 34, TATTOO_END = 96;
    public static final int SKY_START = 98, SKY_END = 136;
    public static final int ARMS_START = 112, ARMS_END = 172;
    public static final int RISE_START = 160, RISE_END = 194;
    public static final int BAR_START = 168, BAR_END = 196;

    static double clamp(double value) {
        return value < 0 ? 0 : value > 1 ? 1 : value;
    }

    public static double smooth(double value) {
        value = clamp(value);
        // Smoothstep 3v² − 2v³ on the clamped value: 0.5 stays 0.5, and 0.25 becomes 0.15625.
        return value * value * (3 - 2 * value);
    }

    static double ramp(double age, int start, int end) {
        // Linear progress from start to end; for tattoos at age 65 it is (65 − 34) / 62 = 0.5.
        return clamp((age - start) / (end - start));
    }

    /**
     * Rises from tick 8 to 30, holds at 1 until 104, then falls to 0 by 150; a negative age
     * returns 0 here too.
     */
    public static double pain(double age) {
        if (age < PAIN_START) return 0;
        if (age < PAIN_FULL) return smooth(ramp(age, PAIN_START, PAIN_FULL));
        if (age < PAIN_EASE) return 1;
        return 1 - smooth(ramp(age, PAIN_EASE, PAIN_END));
    }

    public static double swallow(double age) {
        // A sine bump over ticks 0 to 24 peaking at 12, independent of SWALLOW_END.
        return age < 0 || age > 24 ? 0 : Math.sin(Math.PI * clamp(age / 24));
    }

    public static double tattoos(double age) {
        return age < 0 ? 0 : smooth(ramp(age, TATTOO_START, TATTOO_END));
    }

    public static double sky(double age) {
        return age < 0 ? 0 : smooth(ramp(age, SKY_START, SKY_END));
    }

    public static double arms(double age) {
        // Stays linear; upperArm, forearm and settle each ease their own slice of this value.
        return age < 0 ? 0 : clamp(ramp(age, ARMS_START, ARMS_END));
    }

    public static double rise(double age) {
        return age < 0 ? 0 : smooth(ramp(age, RISE_START, RISE_END));
    }

    public static double bossBar(double age) {
        return age < 0 ? 0 : smooth(ramp(age, BAR_START, BAR_END));
    }

    public static boolean complete(double age) {
        return age >= DURATION;
    }

    /** Upper arms lead, forearms follow, hands settle last. */
    public static double upperArm(double arms) { return smooth(clamp((arms - .08) / .47)); }
    /**
     * The forearm moves over arms 0.45 to 0.85, overlapping the upper arm's 0.08 to 0.55 and
     * leading into settle's 0.82 to 1.
     */
    public static double forearm(double arms) { return smooth(clamp((arms - .45) / .40)); }
    public static double settle(double arms) { return smooth(clamp((arms - .82) / .18)); }

    private VesselTransformation() {}
}

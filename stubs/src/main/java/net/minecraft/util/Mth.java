// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package net.minecraft.util;

public class Mth {
    private static RandomSource RANDOM = RandomSource.m_216327_();

    /** createInsecureUUID(random): a version 4 UUID from the source */
    public static java.util.UUID m_216261_(RandomSource random) {
        return new java.util.UUID(random.m_188505_() & ~0xF000L | 0x4000L, random.m_188505_() & 0x3FFFFFFFFFFFFFFFL | 0x8000000000000000L);
    }

    /** createInsecureUUID */
    public static synchronized java.util.UUID m_14002_() { return m_216261_(RANDOM); }

    /**
     * The UUIDs made from here on come from a source seeded by a reopened world's saved time: the
     * sources repeat per boot, and its new entities must not take the UUIDs its earlier runs gave.
     */
    public static synchronized void seedUuids(long savedTime) { RANDOM = RandomSource.m_216335_(savedTime * 0x9E3779B97F4A7C15L + 1L); }

    /** sin */
    public static float m_14031_(float a) { return (float) Math.sin(a); }

    /** cos */
    public static float m_14089_(float a) { return (float) Math.cos(a); }

    /** floor */
    public static int m_14107_(double v) { return (int) Math.floor(v); }

    public static int floor(double v) { return m_14107_(v); }

    /** clamp(int) */
    public static int m_14045_(int v, int min, int max) { return Math.min(Math.max(v, min), max); }

    /** clamp(float) */
    public static float m_14036_(float v, float min, float max) { return v < min ? min : Math.min(v, max); }

    /** clamp(double) */
    public static double m_14008_(double v, double min, double max) { return v < min ? min : Math.min(v, max); }

    public static float clamp(float v, float min, float max) { return m_14036_(v, min, max); }

    public static double clamp(double v, double min, double max) { return m_14008_(v, min, max); }

    public static int clamp(int v, int min, int max) { return m_14045_(v, min, max); }

    /** lerp(float) */
    public static float m_14179_(float t, float a, float b) { return a + t * (b - a); }

    /** lerp(double) */
    public static double m_14139_(double t, double a, double b) { return a + t * (b - a); }

    public static float lerp(float t, float a, float b) { return m_14179_(t, a, b); }

    /** wrapDegrees: into [-180, 180) */
    public static float m_14177_(float deg) {
        float w = deg % 360f;
        if (w >= 180f) w -= 360f;
        if (w < -180f) w += 360f;
        return w;
    }

    public static float wrapDegrees(float deg) { return m_14177_(deg); }

    /** atan2 */
    public static double m_14136_(double y, double x) { return Math.atan2(y, x); }

    public static double atan2(double y, double x) { return m_14136_(y, x); }

    /** triangleWave: -1..1 and back over one period */
    public static float m_14156_(float x, float period) {
        float half = period / 2f;
        float m = ((x % period) + period) % period;
        return (Math.abs(m - half) - period / 4f) / (period / 4f);
    }

    /** rotLerp: lerp of angles along the short way */
    public static float m_14189_(float t, float a, float b) { return a + t * m_14177_(b - a); }

    /** approachDegrees: turns current toward target by at most max */
    public static float m_14148_(float current, float target, float max) {
        float diff = m_14177_(target - current);
        return current + m_14036_(diff, -max, max);
    }
}

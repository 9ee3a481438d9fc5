/*
 * Computes the size of a growing field and tests whether a squared distance lies within it.
 */
package nl.dorranor.toji.abilities.gojo;

public final class BlueField {
    public static final double PULL_RADIUS = 8;
    public static final double MAX_RADIUS = 1;

    public static double radius(double age) {
        // The radius grows with age and is capped at MAX_RADIUS. Age 0 gives 0.04, age 4 gives
        // 0.54, and from about age 7.68 on it stays at 1. A negative age counts as 0.
        return MAX_RADIUS * Math.min(1.0, 0.04 + Math.max(0, age) / PULL_RADIUS);
    }

    public static boolean damageContact(double nearestSquaredDistance, double age) {
        double radius = radius(age);
        return nearestSquaredDistance <= radius * radius;
    }

    private BlueField() {
    }
}

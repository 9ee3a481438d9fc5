package nl.dorranor.toji.abilities.meidenlife;

/** Cooldowns and other tuning values of the Meidenlife techniques. All values in ticks. */
public final class MeidenTuning {
	/** The Paarde-lezer must charge this long before it fires. */
	public static final int RIFLE_CHARGE_TICKS = 12;
	/** Paarde-lezer cooldown. */
	public static final int RIFLE_COOL_TICKS = 36;
	/** Glitterspoor duration. */
	public static final int TRAIL_TICKS = 120;
	/**
	 * Glitterspoor cooldown: 240 ticks.
	 */
	public static final int TRAIL_COOLDOWN = 60 * 4;
	/** Samen thuis cooldown. */
	public static final int SWAP_COOLDOWN = 160;
	/** Glitterbubbel duration. */
	public static final int BUBBLE_TICKS = 80;
	/**
	 * Glitterbubbel cooldown: 300 ticks.
	 */
	public static final int BUBBLE_COOLDOWN = 60 * 5;

	private MeidenTuning() {}

	/** Momentum percent 0..100. Holding forward ramps it up; everything else (standing
	 *  still included) ramps it down at 5x the speed. */
	public static int ramp(int current, boolean movingForward) {
		// From 0, full momentum takes 50 forward ticks; from 100 it drains in 10.
		return movingForward ? Math.min(100, current + 2) : Math.max(0, current - 10);
	}

	/** Speed multiplier carried by the horse at the given momentum. */
	public static double speedFactor(int momentum) {
		return 1.0 + Math.max(0, Math.min(100, momentum)) / 200.0;
	}

	/** Map an old 6-slot selection index onto the current technique order. */
	public static int legacySelection(int old) {
		// floorMod first folds any int, negatives included, into 0..5; old slots 2 and 3 both
		// become paarde_lezer, and 5 becomes glitterspoor.
		return switch (Math.floorMod(old, 6)) {
			case 0 -> 0; // hors_lover
			case 1 -> 1; // paard_flight
			case 2, 3 -> 2; // paarde_lezer
			case 4 -> 3; // schol
			default -> 4; // glitterspoor
		};
	}

	/** Ticks left on a cooldown that runs until {@code readyAtReal}; clamped to {@code 0..clampTo}. */
	public static int remaining(long gameTime, long readyAtReal, int clampTo) {
		long ticks = readyAtReal - gameTime;
		// Gives 0 once ready; for example readyAt 150, time 100 and clamp 36 give 36.
		return (int) Math.max(0, Math.min(clampTo, ticks));
	}

	/** The Paarde-lezer fires only when charged AND off cooldown. */
	public static boolean canFire(int chargeTicks, long gameTime, long recoverReal) {
		return chargeTicks >= RIFLE_CHARGE_TICKS && gameTime >= recoverReal;
	}
}

/*
 * Pure integer helpers that pick ground sample coordinates along a footprint axis, reduce samples
 * to a floor height, and decide whether a template fits the sampled ground and the build limit.
 */
package nl.dorranor.toji.village;

import java.util.ArrayList;
import java.util.List;

/** Terrain sampling and suitability checks for placing building templates. */
public final class TerrainPlacement {
	public static final int MAX_LOCAL_RELIEF = 40;
	public static final int SAMPLE_SPACING = 16;
	public static final int MAX_AXIS_SAMPLES = 5;
	public static final int HILL_CLEARANCE = 0;
	public static final int MAX_TEMPLATE_WIDTH = 128;
	public static final int MAX_TEMPLATE_HEIGHT = 96;

	public static int[] sampleAxis(int min, int max) {
		int span = max - min;
		if (span < 0 || span >= MAX_TEMPLATE_WIDTH) throw new IllegalArgumentException("Invalid building footprint");
		if (span == 0) return new int[] {min};
		// Takes at most 5 points, about one every 16 blocks. A span of 40 gives 3 intervals and
		// points 0, 13, 26, 40. A span of 127 is capped at 4 intervals, giving 0, 31, 63, 95, 127.
		int intervals = Math.min(MAX_AXIS_SAMPLES - 1, (span + SAMPLE_SPACING - 1) / SAMPLE_SPACING);
		int[] points = new int[intervals + 1];
		for (int i = 0; i <= intervals; i++) points[i] = min + span * i / intervals;
		return points;
	}

	public static int floorHeight(int min, int max) { return min + (max - min) / 2; }

	public static int floorHeight(List<Integer> samples) {
		if (samples.isEmpty()) throw new IllegalArgumentException("Missing ground samples");
		ArrayList<Integer> sorted = new ArrayList<>(samples);
		sorted.sort(Integer::compareTo);
		// Takes the lower median of a sorted copy, so the caller's list is not reordered. Samples
		// 70, 60, 64, 62 give 62.
		return sorted.get((sorted.size() - 1) / 2);
	}

	public static boolean isSuitable(int minGround, int maxGround, int height, int maxBuildHeight) {
		return isSuitable(minGround, maxGround, height, maxBuildHeight, MAX_LOCAL_RELIEF);
	}

	public static boolean isSuitable(int minGround, int maxGround, int height, int maxBuildHeight, int relief) {
		// Long arithmetic keeps the difference and the sum from overflowing. Height must be 1 to
		// 96, and the top must stay strictly below maxBuildHeight. With relief 40, ground from 60
		// to 100 passes while 60 to 101 fails.
		return minGround <= maxGround && (long) maxGround - minGround <= relief && height > 0
				&& height <= MAX_TEMPLATE_HEIGHT && (long) maxGround + height < maxBuildHeight;
	}

	private TerrainPlacement() {}
}

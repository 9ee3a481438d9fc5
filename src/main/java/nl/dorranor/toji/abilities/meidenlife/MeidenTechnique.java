package nl.dorranor.toji.abilities.meidenlife;

import net.minecraft.world.entity.player.Player;

import nl.dorranor.toji.origins.OriginState;

/** Meidenlife techniques, in selection order. */
public enum MeidenTechnique {
	/**
	 * Order is selection order; only the first BASE_COUNT are available without the upgrade.
	 */
	HORS_LOVER("hors_lover"),
	FLIGHT("paard_flight"),
	LASER("paarde_lezer"),
	SCHOL("schol"),
	GLITTER_TRAIL("glitterspoor"),
	TOGETHER_HOME("samen_thuis"),
	GLITTER_BUBBLE("glitterbubbel");

	/** How many techniques are available without the upgrade. */
	public static final int BASE_COUNT = 4;

	public final String key;

	MeidenTechnique(String key) { this.key = key; }

	/**
	 * Wraps any index, negatives included: -1 gives GLITTER_BUBBLE and 7 gives HORS_LOVER.
	 */
	public static MeidenTechnique at(int index) { return values()[Math.floorMod(index, values().length)]; }

	/** How many techniques the player can currently select. */
	public static int count(Player player) {
		return OriginState.upgraded(player, OriginState.MEIDENLIFE)
			? values().length : BASE_COUNT;
	}
}

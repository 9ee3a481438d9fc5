package nl.dorranor.toji.kit.client;

import nl.dorranor.toji.network.SoulDamagePacket;

public final class SoulDamageDisplay {
	/**
	 * Packets are accepted and ignored; nothing is displayed from them.
	 */
	public static void update(SoulDamagePacket packet) {}

	private SoulDamageDisplay() {}
}

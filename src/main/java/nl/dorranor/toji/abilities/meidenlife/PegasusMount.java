package nl.dorranor.toji.abilities.meidenlife;

import net.minecraft.world.phys.Vec3;

/** A flying mount: how far its wings are out, and where its mouth is. */
public interface PegasusMount {
	/** Wings unfurled (0 furled → 1 spread). */
	float wingSpread(float partial);

	/** Mouth position; the Paarde-lezer beam starts there. */
	Vec3 mouthPosition(float partial);
}

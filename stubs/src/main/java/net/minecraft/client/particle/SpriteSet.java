// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package net.minecraft.client.particle;

import net.minecraft.client.renderer.texture.TextureAtlasSprite;

/** The frames of one particle type. */
public interface SpriteSet {
    TextureAtlasSprite m_5819_(int age, int lifetime);
}

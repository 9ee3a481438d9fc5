// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package dev.kosmx.playerAnim.api.layered;

import java.util.ArrayList;
import java.util.List;

import dev.kosmx.playerAnim.api.layered.modifier.AbstractFadeModifier;

/** A slot on a player holding one animation and the modifiers (fades) applied to it. */
public class ModifierLayer<T extends IAnimation> implements IAnimation {
    private final List<AbstractFadeModifier> modifiers = new ArrayList<>();
    private T animation;

    public T getAnimation() {
        return animation;
    }

    public void setAnimation(T animation) {
        this.animation = animation;
    }

    /** Swaps the animation, fading from the old one with the given fade. */
    public void replaceAnimationWithFade(AbstractFadeModifier fade, T next) {
        modifiers.add(fade);
        this.animation = next;
    }

    public int size() {
        return modifiers.size();
    }

    public void removeModifier(int index) {
        modifiers.remove(index);
    }

    @Override
    public boolean isActive() {
        return animation != null && animation.isActive();
    }

    @Override
    public void tick() {
        if (animation != null) {
            animation.tick();
        }
    }
}

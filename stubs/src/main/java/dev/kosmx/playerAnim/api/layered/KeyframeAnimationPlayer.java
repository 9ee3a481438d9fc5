// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package dev.kosmx.playerAnim.api.layered;

import dev.kosmx.playerAnim.api.firstPerson.FirstPersonConfiguration;
import dev.kosmx.playerAnim.api.firstPerson.FirstPersonMode;
import dev.kosmx.playerAnim.core.data.KeyframeAnimation;

/** Plays one keyframe animation from a start tick, counting ticks while active. */
public class KeyframeAnimationPlayer implements IAnimation {
    private final KeyframeAnimation data;
    private int tick;
    private FirstPersonMode firstPersonMode = FirstPersonMode.NONE;
    private FirstPersonConfiguration firstPersonConfiguration = new FirstPersonConfiguration(false, false, false, false);

    public KeyframeAnimationPlayer(KeyframeAnimation data, int tick) {
        this.data = data;
        this.tick = tick;
    }

    @Override
    public boolean isActive() {
        return data.isInfinite() || tick < data.endTick();
    }

    @Override
    public void tick() {
        if (isActive()) {
            tick++;
        }
    }

    public KeyframeAnimationPlayer setFirstPersonMode(FirstPersonMode mode) {
        this.firstPersonMode = mode;
        return this;
    }

    public KeyframeAnimationPlayer setFirstPersonConfiguration(FirstPersonConfiguration configuration) {
        this.firstPersonConfiguration = configuration;
        return this;
    }
}

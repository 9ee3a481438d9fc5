// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package software.bernie.geckolib.core.animation;

import software.bernie.geckolib.core.animatable.GeoAnimatable;
import software.bernie.geckolib.core.object.PlayState;

/** Picks the animation of an animatable each frame through its state handler. */
public class AnimationController<T extends GeoAnimatable> {
    private final T animatable;
    private final String name;
    private final int transitionTicks;
    private final AnimationStateHandler<T> handler;
    private RawAnimation current;

    public AnimationController(T animatable, String name, int transitionTicks, AnimationStateHandler<T> handler) {
        this.animatable = animatable;
        this.name = name;
        this.transitionTicks = transitionTicks;
        this.handler = handler;
    }

    public String getName() {
        return name;
    }

    public RawAnimation getCurrentRawAnimation() {
        return current;
    }

    /** Runs the handler once; a continued state keeps the animation it set. */
    public PlayState process(float partialTick) {
        AnimationState<T> state = new AnimationState<>(animatable, partialTick);
        PlayState result = handler.handle(state);
        current = result == PlayState.CONTINUE ? state.animation() : null;
        return result;
    }

    @FunctionalInterface
    public interface AnimationStateHandler<A extends GeoAnimatable> {
        PlayState handle(AnimationState<A> state);
    }
}

// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package software.bernie.geckolib.core.animation;

import java.util.ArrayList;
import java.util.List;

/** A list of animation names to play in order, each once or looping. */
public final class RawAnimation {
    public record Stage(String animation, boolean loop) {
    }

    private final List<Stage> stages = new ArrayList<>();

    private RawAnimation() {
    }

    public static RawAnimation begin() {
        return new RawAnimation();
    }

    public RawAnimation thenLoop(String animation) {
        stages.add(new Stage(animation, true));
        return this;
    }

    @Override
    public String toString() {
        return stages.toString();
    }
}

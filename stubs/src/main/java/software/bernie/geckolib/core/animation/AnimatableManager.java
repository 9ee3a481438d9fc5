// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package software.bernie.geckolib.core.animation;

import java.util.LinkedHashMap;
import java.util.Map;

import software.bernie.geckolib.core.animatable.GeoAnimatable;

/** The animation controllers of one animatable, by name. */
public class AnimatableManager<T extends GeoAnimatable> {
    private final Map<String, AnimationController<?>> controllers = new LinkedHashMap<>();

    public AnimatableManager(GeoAnimatable animatable) {
        ControllerRegistrar registrar = new ControllerRegistrar();
        animatable.registerControllers(registrar);
        for (AnimationController<?> controller : registrar.controllers) {
            controllers.put(controller.getName(), controller);
        }
    }

    public Map<String, AnimationController<?>> getAnimationControllers() {
        return controllers;
    }

    public static final class ControllerRegistrar {
        private final java.util.List<AnimationController<?>> controllers = new java.util.ArrayList<>();

        public ControllerRegistrar add(AnimationController<?>... added) {
            controllers.addAll(java.util.List.of(added));
            return this;
        }
    }
}

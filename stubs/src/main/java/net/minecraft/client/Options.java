// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package net.minecraft.client;

import org.lwjgl.glfw.GLFW;

import com.mojang.blaze3d.platform.InputConstants;

public class Options {
    public boolean f_92062_;
    public boolean hideGui;
    public final KeyMapping f_92089_ = new KeyMapping("key.jump", InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_SPACE,
            "key.categories.movement");
    public final KeyMapping f_92092_ = new KeyMapping("key.inventory", InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_E,
            "key.categories.inventory");
    public final KeyMapping f_92095_ = new KeyMapping("key.use", InputConstants.Type.MOUSE, GLFW.GLFW_MOUSE_BUTTON_RIGHT,
            "key.categories.gameplay");
    public final KeyMapping f_92096_ = new KeyMapping("key.attack", InputConstants.Type.MOUSE, GLFW.GLFW_MOUSE_BUTTON_LEFT,
            "key.categories.gameplay");
    /** The movement keys, read each client tick into the player's input (the mod reads none of them by name). */
    public final KeyMapping keyUp = new KeyMapping("key.forward", InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_W, "key.categories.movement");
    public final KeyMapping keyLeft = new KeyMapping("key.left", InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_A, "key.categories.movement");
    public final KeyMapping keyDown = new KeyMapping("key.back", InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_S, "key.categories.movement");
    public final KeyMapping keyRight = new KeyMapping("key.right", InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_D, "key.categories.movement");
    public final KeyMapping keyShift = new KeyMapping("key.sneak", InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_LEFT_SHIFT, "key.categories.movement");
    public final KeyMapping keySprint = new KeyMapping("key.sprint", InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_LEFT_CONTROL, "key.categories.movement");
    public final KeyMapping keyTogglePerspective = new KeyMapping("key.togglePerspective", InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_F5, "key.categories.misc");
    public final KeyMapping keyDrop = new KeyMapping("key.drop", InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_Q, "key.categories.inventory");
    public final KeyMapping[] f_92056_ = java.util.stream.IntStream.rangeClosed(1, 9)
            .mapToObj(n -> new KeyMapping("key.hotbar." + n, InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_0 + n, "key.categories.inventory"))
            .toArray(KeyMapping[]::new);
    /** The bound key mappings (the controls screen's list): the game's own, then those mods registered. */
    public KeyMapping[] f_92059_ = java.util.stream.Stream.concat(
            java.util.stream.Stream.of(keyUp, keyLeft, keyDown, keyRight, f_92089_, keyShift, keySprint, f_92092_, keyDrop, keyTogglePerspective, f_92095_, f_92096_), java.util.Arrays.stream(f_92056_))
            .toArray(KeyMapping[]::new);
    private final OptionInstance<Integer> fov = new OptionInstance<>(70);
    private final OptionInstance<ParticleStatus> particles = new OptionInstance<>(ParticleStatus.ALL);
    private CameraType cameraType = CameraType.FIRST_PERSON;

    /** Hides or shows the HUD, under both names it is read by. */
    public void setHideGui(boolean hide) {
        f_92062_ = hide;
        hideGui = hide;
    }

    public CameraType m_92176_() {
        return cameraType;
    }

    public CameraType getCameraType() {
        return m_92176_();
    }

    public void m_92157_(CameraType type) {
        cameraType = type;
    }

    public void setCameraType(CameraType type) {
        m_92157_(type);
    }

    public OptionInstance<Integer> m_231837_() {
        return fov;
    }

    public OptionInstance<Integer> fov() {
        return m_231837_();
    }

    public OptionInstance<ParticleStatus> m_231929_() {
        return particles;
    }
}

// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package com.mojang.blaze3d.systems;

import org.joml.Matrix4f;

/** No OpenGL here: the state switches are kept so a run can read them back. */
public class RenderSystem {
    private static final float[] SHADER_COLOR = {1f, 1f, 1f, 1f};
    private static final Matrix4f MODEL_VIEW = new Matrix4f();
    private static boolean blend;
    private static boolean depthTest = true;

    public static void enableBlend() {
        blend = true;
    }

    public static void disableBlend() {
        blend = false;
    }

    public static void enableDepthTest() {
        depthTest = true;
    }

    public static void disableDepthTest() {
        depthTest = false;
    }

    public static void setShaderColor(float r, float g, float b, float a) {
        SHADER_COLOR[0] = r;
        SHADER_COLOR[1] = g;
        SHADER_COLOR[2] = b;
        SHADER_COLOR[3] = a;
    }

    public static float[] getShaderColor() {
        return SHADER_COLOR;
    }

    public static Matrix4f getModelViewMatrix() {
        return MODEL_VIEW;
    }

    public static boolean blendEnabled() {
        return blend;
    }

    public static boolean depthTestEnabled() {
        return depthTest;
    }
}

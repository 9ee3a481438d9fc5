// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package net.minecraft.client.renderer;

import net.minecraft.resources.ResourceLocation;

/** One named piece of render state (shader, texture, blending, ...); it only carries its name here. */
public class RenderStateShard {
    protected static final RenderStateShard f_173066_ = new RenderStateShard("entity_translucent_shader");
    protected static final RenderStateShard f_173073_ = new RenderStateShard("eyes_shader");
    protected static final RenderStateShard f_110139_ = new RenderStateShard("translucent_transparency");
    protected static final RenderStateShard f_110110_ = new RenderStateShard("no_cull");
    protected static final RenderStateShard f_110152_ = new RenderStateShard("lightmap");
    protected static final RenderStateShard f_110154_ = new RenderStateShard("overlay");
    protected static final RenderStateShard f_110113_ = new RenderStateShard("lequal_depth_test");
    protected static final RenderStateShard f_110115_ = new RenderStateShard("color_write");

    protected final String f_110133_;

    public RenderStateShard(String name) {
        this.f_110133_ = name;
    }

    @Override
    public String toString() {
        return f_110133_;
    }

    public static class TextureStateShard extends RenderStateShard {
        private final ResourceLocation texture;

        public TextureStateShard(ResourceLocation texture, boolean blur, boolean mipmap) {
            super("texture");
            this.texture = texture;
        }

        public ResourceLocation texture() {
            return texture;
        }

        @Override
        public String toString() {
            return "texture[" + texture + "]";
        }
    }
}

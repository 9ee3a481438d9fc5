// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package net.minecraft.client.renderer;

import java.util.HashMap;
import java.util.Map;

import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.resources.ResourceLocation;

/** A named way of drawing, with the texture it binds (if any); buffers are grouped by it. */
public class RenderType extends RenderStateShard {
    /**
     * Render types here are shared per name and texture through this cache and carry only a name,
     * texture and vertex mode; the real class also keeps the vertex format, buffer size and setup
     * and clear actions, which this stub drops.
     */
    private static final Map<String, RenderType> CACHE = new HashMap<>();

    private final ResourceLocation texture;
    private final VertexFormat.Mode mode;

    public RenderType(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize, boolean crumbling,
            boolean sortOnUpload, Runnable setup, Runnable clear) {
        this(name, mode, null);
    }

    private RenderType(String name, VertexFormat.Mode mode, ResourceLocation texture) {
        super(name);
        this.mode = mode;
        this.texture = texture;
    }

    private static RenderType of(String name, VertexFormat.Mode mode, ResourceLocation texture) {
        return CACHE.computeIfAbsent(name + "|" + texture, k -> new RenderType(name, mode, texture));
    }

    protected static RenderType m_173215_(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize,
            boolean crumbling, boolean sortOnUpload, CompositeState state) {
        return of(name, mode, state.texture);
    }

    public static RenderType m_110458_(ResourceLocation texture) {
        return of("entity_cutout_no_cull", VertexFormat.Mode.QUADS, texture);
    }

    public static RenderType m_110473_(ResourceLocation texture) {
        return of("entity_translucent", VertexFormat.Mode.QUADS, texture);
    }

    public static RenderType m_234338_(ResourceLocation texture) {
        return of("entity_translucent_emissive", VertexFormat.Mode.QUADS, texture);
    }

    public static RenderType m_110488_(ResourceLocation texture) {
        return of("eyes", VertexFormat.Mode.QUADS, texture);
    }

    public static RenderType m_110491_(ResourceLocation texture) {
        return of("entity_glint_outline", VertexFormat.Mode.QUADS, texture);
    }

    public static RenderType m_110463_() {
        return of("cutout", VertexFormat.Mode.QUADS, null);
    }

    public static RenderType m_110502_() {
        return of("lightning", VertexFormat.Mode.QUADS, null);
    }

    public static RenderType m_269166_() {
        return of("lines", VertexFormat.Mode.LINES, null);
    }

    public ResourceLocation texture() {
        return texture;
    }

    public VertexFormat.Mode mode() {
        return mode;
    }

    @Override
    public String toString() {
        return texture == null ? f_110133_ : f_110133_ + "[" + texture + "]";
    }

    public static final class CompositeState {
        private ResourceLocation texture;

        public static CompositeState m_110628_() {
            return new CompositeState();
        }

        /**
         * Each builder step here except the texture one ignores its shard and returns the builder
         * unchanged, whereas the real builder records each piece of state it is given.
         */
        public CompositeState m_173292_(RenderStateShard shader) {
            return this;
        }

        public CompositeState m_173290_(RenderStateShard texture) {
            if (texture instanceof TextureStateShard shard) {
                this.texture = shard.texture();
            }
            return this;
        }

        public CompositeState m_110685_(RenderStateShard transparency) {
            return this;
        }

        public CompositeState m_110661_(RenderStateShard cull) {
            return this;
        }

        public CompositeState m_110671_(RenderStateShard lightmap) {
            return this;
        }

        public CompositeState m_110677_(RenderStateShard overlay) {
            return this;
        }

        public CompositeState m_110663_(RenderStateShard depthTest) {
            return this;
        }

        public CompositeState m_110687_(RenderStateShard writeMask) {
            return this;
        }

        public CompositeState m_110691_(boolean outline) {
            return this;
        }
    }
}

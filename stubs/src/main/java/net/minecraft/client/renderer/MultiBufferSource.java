// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package net.minecraft.client.renderer;

import java.util.LinkedHashMap;
import java.util.Map;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.VertexConsumer;

/** Hands out one vertex buffer per render type. */
public interface MultiBufferSource {
    VertexConsumer m_6299_(RenderType type);

    /** Records each render type's vertices; ending a batch moves them to the drawn log. */
    class BufferSource implements MultiBufferSource {
        private final Map<RenderType, BufferBuilder> open = new LinkedHashMap<>();
        private final Map<RenderType, Integer> drawn = new LinkedHashMap<>();

        @Override
        public VertexConsumer m_6299_(RenderType type) {
            return open.computeIfAbsent(type, t -> new BufferBuilder());
        }

        public void m_109912_(RenderType type) {
            BufferBuilder buffer = open.remove(type);
            if (buffer != null) {
                drawn.merge(type, buffer.vertices().size(), Integer::sum);
            }
        }

        /** Vertices drawn so far, per render type. */
        public Map<RenderType, Integer> drawn() {
            return drawn;
        }
    }
}

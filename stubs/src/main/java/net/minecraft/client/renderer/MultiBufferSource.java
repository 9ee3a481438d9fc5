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

    /**
     * Records each render type's vertices; ending a batch moves them to the drawn log. Each vertex
     * is also counted for the part of the frame that wrote it (an entity's model or layer, a stage).
     */
    class BufferSource implements MultiBufferSource {
        private final Map<RenderType, BufferBuilder> open = new LinkedHashMap<>();
        private final Map<RenderType, Integer> drawn = new LinkedHashMap<>();
        private String drawer = "";
        private final Map<String, Map<RenderType, Integer>> byDrawer = new LinkedHashMap<>();

        @Override
        public VertexConsumer m_6299_(RenderType type) {
            BufferBuilder buffer = open.computeIfAbsent(type, t -> new BufferBuilder());
            byDrawer.computeIfAbsent(drawer, d -> new LinkedHashMap<>()).putIfAbsent(type, 0);
            return new VertexConsumer() {
                @Override
                public VertexConsumer m_5483_(double x, double y, double z) {
                    buffer.m_5483_(x, y, z);
                    return this;
                }

                @Override
                public VertexConsumer m_6122_(int r, int g, int b, int a) {
                    buffer.m_6122_(r, g, b, a);
                    return this;
                }

                @Override
                public VertexConsumer m_7421_(float u, float v) {
                    buffer.m_7421_(u, v);
                    return this;
                }

                @Override
                public void m_5752_() {
                    buffer.m_5752_();
                    byDrawer.computeIfAbsent(drawer, d -> new LinkedHashMap<>()).merge(type, 1, Integer::sum);
                }
            };
        }

        /** Names who draws from now on. */
        public void drawer(String name) {
            drawer = name;
            byDrawer.computeIfAbsent(name, d -> new LinkedHashMap<>());
        }

        /** What each drawer wrote since the last call (vertices per render type it asked for), in the order they came. */
        public Map<String, Map<RenderType, Integer>> takeDrawers() {
            Map<String, Map<RenderType, Integer>> taken = new LinkedHashMap<>(byDrawer);
            byDrawer.clear();
            return taken;
        }

        /** Ends every open batch. */
        public void m_109911_() {
            for (RenderType type : java.util.List.copyOf(open.keySet())) m_109912_(type);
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

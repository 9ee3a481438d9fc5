// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package net.minecraft.client.renderer.entity;

import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.ItemInHandRenderer;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.world.entity.Entity;

/** Builds the renderer of one entity type from the shared render context. */
public interface EntityRendererProvider<T extends Entity> {
    EntityRenderer<T> m_174009_(Context context);

    class Context {
        private final EntityRenderDispatcher dispatcher;
        private final ItemRenderer itemRenderer;
        private final ItemInHandRenderer itemInHandRenderer;
        private final EntityModelSet modelSet;
        private final ModelManager modelManager = new ModelManager();

        public Context(EntityRenderDispatcher dispatcher, ItemRenderer itemRenderer, EntityModelSet modelSet) {
            this.dispatcher = dispatcher;
            this.itemRenderer = itemRenderer;
            this.itemInHandRenderer = new ItemInHandRenderer(itemRenderer);
            this.modelSet = modelSet;
        }

        public EntityRenderDispatcher m_174022_() {
            return dispatcher;
        }

        public ItemRenderer m_174025_() {
            return itemRenderer;
        }

        public ItemInHandRenderer m_234598_() {
            return itemInHandRenderer;
        }

        public EntityModelSet m_174027_() {
            return modelSet;
        }

        public ModelManager m_266367_() {
            return modelManager;
        }

        public ModelPart m_174023_(ModelLayerLocation layer) {
            return modelSet.m_171103_(layer);
        }
    }
}

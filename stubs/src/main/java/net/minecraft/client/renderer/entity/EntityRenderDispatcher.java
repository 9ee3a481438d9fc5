// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package net.minecraft.client.renderer.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import org.joml.Quaternionf;

import net.minecraft.client.Camera;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;

/** Holds the camera the entity renderers draw for, and the renderer of each entity type. */
public class EntityRenderDispatcher {
    public Camera f_114358_;
    private final Quaternionf cameraOrientation = new Quaternionf();
    private final Map<EntityType<?>, EntityRenderer<?>> renderers = new LinkedHashMap<>();
    private final Map<EntityType<?>, RuntimeException> failed = new LinkedHashMap<>();
    /** The players' renderers, one per skin model: "default" (wide) and "slim". */
    private final Map<String, EntityRenderer<? extends net.minecraft.client.player.AbstractClientPlayer>> playerRenderers = new LinkedHashMap<>();

    public EntityRenderDispatcher(Camera camera) {
        this.f_114358_ = camera;
    }

    public Quaternionf m_253208_() {
        return cameraOrientation;
    }

    /**
     * Makes each entity type's renderer from its registered provider, as the client's resource
     * reload does; a provider that throws leaves its type without a renderer, and the failure is kept.
     */
    public void build(Map<EntityType<?>, EntityRendererProvider<?>> providers, ItemRenderer items, EntityModelSet models) {
        EntityRendererProvider.Context context = new EntityRendererProvider.Context(this, items, models);
        renderers.clear();
        failed.clear();
        providers.forEach((type, provider) -> {
            try {
                renderers.put(type, provider.m_174009_(context));
            } catch (RuntimeException e) {
                failed.put(type, e);
            }
        });
        playerRenderers.put("default", new net.minecraft.client.renderer.entity.player.PlayerRenderer(context, false));
        playerRenderers.put("slim", new net.minecraft.client.renderer.entity.player.PlayerRenderer(context, true));
    }

    @SuppressWarnings("unchecked")
    public <T extends Entity> EntityRenderer<? super T> m_114382_(T entity) {
        if (entity instanceof net.minecraft.client.player.AbstractClientPlayer player) {
            return (EntityRenderer<? super T>) playerRenderers.get(player.m_108564_());
        }
        return (EntityRenderer<? super T>) renderers.get(entity.m_6095_());
    }

    /** Why the type's renderer could not be made, or null. */
    public RuntimeException failure(EntityType<?> type) {
        return failed.get(type);
    }
}

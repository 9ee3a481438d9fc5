// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package net.minecraft.world.damagesource;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public class DamageSource {
    private final Holder<DamageType> type;
    private final Entity causingEntity;
    private final Entity directEntity;
    /**
     * The four-argument constructor stores this position, but nothing in this stub reads it; the
     * game's class returns it from getSourcePosition, or the direct entity's position when it is
     * null.
     */
    private final Vec3 damageSourcePosition;

    public DamageSource(Holder<DamageType> type, Entity directEntity, Entity causingEntity, Vec3 position) {
        this.type = type;
        this.directEntity = directEntity;
        this.causingEntity = causingEntity;
        this.damageSourcePosition = position;
    }

    public DamageSource(Holder<DamageType> type, Entity directEntity, Entity causingEntity) {
        this(type, directEntity, causingEntity, null);
    }

    public DamageSource(Holder<DamageType> type, Entity entity) {
        this(type, entity, entity);
    }

    public DamageSource(Holder<DamageType> type) {
        this(type, null, null, null);
    }

    public Entity m_7639_() {
        return causingEntity;
    }

    public Entity m_7640_() {
        return directEntity;
    }

    public Entity getDirectEntity() {
        return m_7640_();
    }

    public Entity getEntity() {
        return m_7639_();
    }

    public Holder<DamageType> m_269150_() {
        return type;
    }

    public DamageType type() {
        return type.m_203334_();
    }

    public String m_19385_() {
        return type().msgId();
    }

    public boolean m_276093_(ResourceKey<DamageType> key) {
        return type.m_203565_(key);
    }

    public boolean m_269533_(TagKey<DamageType> tag) {
        return type.m_203656_(tag);
    }

    public boolean is(TagKey<DamageType> tag) {
        return m_269533_(tag);
    }

    @Override
    public String toString() {
        return "DamageSource (" + m_19385_() + ")";
    }
}

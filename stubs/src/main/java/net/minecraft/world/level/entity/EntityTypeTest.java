// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package net.minecraft.world.level.entity;

/** A test that an entity is of a type, giving it as that type (or null). */
public interface EntityTypeTest<B, T extends B> {
    T m_141992_(B entity);

    Class<? extends B> m_142225_();

    static <B, T extends B> EntityTypeTest<B, T> m_156916_(Class<T> type) {
        return new EntityTypeTest<>() {
            @Override
            public T m_141992_(B entity) {
                return type.isInstance(entity) ? type.cast(entity) : null;
            }

            @Override
            public Class<? extends B> m_142225_() {
                return type;
            }
        };
    }
}

// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package net.minecraft.world.level;

import java.util.List;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkStatus;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.ticks.TickPriority;

/**
 * A level on the server side. A view over a server level (a generation region) serves
 * everything from the level it shows, m_6018_().
 */
public interface ServerLevelAccessor extends LevelAccessor {
    /**
     * This default casts the accessor itself to ServerLevel, so any implementation that is not a
     * ServerLevel must override it or throw ClassCastException; Minecraft's interface leaves this
     * method abstract.
     */
    default ServerLevel m_6018_() {
        return (ServerLevel) this;
    }

    /**
     * Only the given entity is added here, unlike Minecraft, which adds the entity together with
     * each of its passengers.
     */
    default void m_47205_(Entity entity) {
        m_7967_(entity);
    }

    @Override default BlockEntity m_7702_(BlockPos pos) { return m_6018_().m_7702_(pos); }
    @Override default BlockState m_8055_(BlockPos pos) { return m_6018_().m_8055_(pos); }
    @Override default int m_141928_() { return m_6018_().m_141928_(); }
    @Override default int m_141937_() { return m_6018_().m_141937_(); }
    @Override default ChunkAccess m_6522_(int x, int z, ChunkStatus status, boolean create) { return m_6018_().m_6522_(x, z, status, create); }
    @Override default int m_6924_(Heightmap.Types type, int x, int z) { return m_6018_().m_6924_(type, x, z); }
    @Override default int m_5736_() { return m_6018_().m_5736_(); }
    @Override default boolean m_45527_(BlockPos pos) { return m_6018_().m_45527_(pos); }
    @Override default DimensionType m_6042_() { return m_6018_().m_6042_(); }
    @Override default RegistryAccess m_9598_() { return m_6018_().m_9598_(); }
    @Override default WorldBorder m_6857_() { return m_6018_().m_6857_(); }
    @Override default List<Entity> m_6249_(Entity except, AABB box, Predicate<? super Entity> predicate) { return m_6018_().m_6249_(except, box, predicate); }
    @Override default <T extends Entity> List<T> m_142425_(EntityTypeTest<Entity, T> test, AABB box, Predicate<? super T> predicate) { return m_6018_().m_142425_(test, box, predicate); }
    @Override default List<? extends Player> m_6907_() { return m_6018_().m_6907_(); }
    @Override default boolean m_7731_(BlockPos pos, BlockState state, int flags) { return m_6018_().m_7731_(pos, state, flags); }
    @Override default boolean m_7471_(BlockPos pos, boolean moving) { return m_6018_().m_7471_(pos, moving); }
    @Override default boolean m_7740_(BlockPos pos, boolean drop, Entity breaker, int limit) { return m_6018_().m_7740_(pos, drop, breaker, limit); }
    @Override default boolean m_7967_(Entity entity) { return m_6018_().m_7967_(entity); }
    @Override default void m_186464_(BlockPos pos, Block block, int delay, TickPriority priority) { m_6018_().m_186464_(pos, block, delay, priority); }
    @Override default void m_186473_(BlockPos pos, Fluid fluid, int delay, TickPriority priority) { m_6018_().m_186473_(pos, fluid, delay, priority); }
    @Override default void m_5594_(Player except, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) { m_6018_().m_5594_(except, pos, sound, source, volume, pitch); }
    @Override default void m_7106_(ParticleOptions particle, double x, double y, double z, double dx, double dy, double dz) { m_6018_().m_7106_(particle, x, y, z, dx, dy, dz); }
    @Override default void m_5898_(Player except, int type, BlockPos pos, int data) { m_6018_().m_5898_(except, type, pos, data); }
    @Override default Difficulty m_46791_() { return m_6018_().m_46791_(); }
    @Override default MinecraftServer m_7654_() { return m_6018_().m_7654_(); }
    @Override default RandomSource m_213780_() { return m_6018_().m_213780_(); }
}

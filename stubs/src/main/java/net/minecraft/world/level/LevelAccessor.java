// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.ticks.TickPriority;

/** A level that can be written: blocks, entities, scheduled ticks, sounds and particles. */
public interface LevelAccessor extends LevelReader, EntityGetter {
    boolean m_7731_(BlockPos pos, BlockState state, int flags);

    boolean m_7471_(BlockPos pos, boolean moving);

    boolean m_7740_(BlockPos pos, boolean drop, Entity breaker, int limit);

    boolean m_7967_(Entity entity);

    void m_186464_(BlockPos pos, Block block, int delay, TickPriority priority);

    void m_186473_(BlockPos pos, Fluid fluid, int delay, TickPriority priority);

    void m_5594_(Player except, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch);

    void m_7106_(ParticleOptions particle, double x, double y, double z, double dx, double dy, double dz);

    void m_5898_(Player except, int type, BlockPos pos, int data);

    Difficulty m_46791_();

    MinecraftServer m_7654_();

    RandomSource m_213780_();

    default boolean m_46597_(BlockPos pos, BlockState state) {
        return m_7731_(pos, state, 3);
    }

    default boolean m_46961_(BlockPos pos, boolean drop) {
        return m_7740_(pos, drop, null, 512);
    }

    default boolean m_46953_(BlockPos pos, boolean drop, Entity breaker) {
        return m_7740_(pos, drop, breaker, 512);
    }

    default boolean addFreshEntity(Entity entity) {
        return m_7967_(entity);
    }

    default void m_186460_(BlockPos pos, Block block, int delay) {
        m_186464_(pos, block, delay, TickPriority.NORMAL);
    }

    default void m_186469_(BlockPos pos, Fluid fluid, int delay) {
        m_186473_(pos, fluid, delay, TickPriority.NORMAL);
    }

    default void m_46796_(int type, BlockPos pos, int data) {
        m_5898_(null, type, pos, data);
    }

    default MinecraftServer getServer() {
        return m_7654_();
    }
}

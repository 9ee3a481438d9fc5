/*
 * Turns marker entities carrying a KEY string into mobs of that registered type. When such a
 * marker joins a server level its join is cancelled, and if the type is available a job with the
 * marker's position and yaw goes on a concurrent queue. At each server tick end up to 16 jobs are
 * taken; those whose chunk isn't loaded go back on the queue with one more try, the rest are
 * spawned. The queue is emptied when the server stops.
 */
package nl.dorranor.toji.village;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Replaces tagged markers with the mob type they name, spawning the mob once its chunk is loaded.
 */
@Mod.EventBusSubscriber(modid = "tojisurvival")
public final class TempleFauna {

    /** Persistent-data key on a marker holding the mob type to spawn. */
    public static final String KEY = "TojiTempleFauna";

    /** True when the type's mod is loaded and the type is registered. */
    public static boolean available(ResourceLocation type) {
        // A null type is rejected first, so a failed parse in joined queues nothing; the type's
        // namespace must be a loaded mod id.
        return type != null
                && ModList.get().isLoaded(type.m_135827_())
                && ForgeRegistries.ENTITY_TYPES.containsKey(type);
    }

    /**
     * tries counts how often the job was put back because its chunk wasn't loaded.
     */
    private record Job(ServerLevel world, ResourceLocation type,
                       Vec3 at, float yaw, int tries) {}

    private static final Queue<Job> JOBS = new ConcurrentLinkedQueue<>();

    /** Cancels a tagged marker and queues its mob. */
    @SubscribeEvent
    public static void joined(EntityJoinLevelEvent event) {
        var entity = event.getEntity();
        if (!(event.getLevel() instanceof ServerLevel world)) return;
        if (entity.m_6095_() != EntityType.f_147036_
                || !entity.getPersistentData().m_128425_(KEY, Tag.TAG_STRING)) return;
        // The marker is cancelled even when its type is unavailable, so it never enters the level
        // either way.
        event.setCanceled(true);
        ResourceLocation type = ResourceLocation.m_135820_(entity.getPersistentData().m_128461_(KEY));
        if (available(type)) JOBS.add(new Job(world, type, entity.m_20182_(), entity.m_146908_(), 0));
    }

    /** Spawns up to 16 queued mobs per tick; jobs whose chunk isn't loaded are retried up to 200 times. */
    @SubscribeEvent
    public static void tick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        // The budget is fixed from the size at the start, so jobs put back this tick are not
        // polled again until the next.
        int budget = Math.min(16, JOBS.size());
        for (int i = budget; i > 0; i--) {
            Job job = JOBS.poll();
            if (job == null) return;
            BlockPos at = BlockPos.m_274446_(job.at);
            // Shifting right by 4 gives chunk coordinates with floor rounding: x 37 is chunk 2, x
            // -1 is chunk -1.
            if (job.world.m_7726_().m_7131_(at.m_123341_() >> 4, at.m_123343_() >> 4) == null) {
                // After 200 retries, 201 attempts in all, the job is dropped without a mob.
                if (job.tries < 200) JOBS.add(new Job(job.world, job.type, job.at, job.yaw, job.tries + 1));
                continue;
            }
            spawn(job);
        }
    }

    private static void spawn(Job job) {
        var mobType = ForgeRegistries.ENTITY_TYPES.getValue(job.type);
        // A type taken out of the registry since queuing spawns nothing.
        if (mobType == null) return;
        Entity entity = mobType.m_20615_(job.world);
        // Only Mob instances are positioned, set up with MobSpawnType.STRUCTURE and added; any
        // other entity is discarded.
        if (entity instanceof Mob mob) {
            mob.m_7678_(job.at.f_82479_, job.at.f_82480_, job.at.f_82481_, job.yaw, 0.0F);
            mob.m_6518_(job.world, job.world.m_6436_(mob.m_20183_()),
                    MobSpawnType.STRUCTURE, null, null);
            mob.m_21530_();
            job.world.m_7967_(mob);
            return;
        }
    }

    @SubscribeEvent
    public static void stopped(ServerStoppedEvent event) {
        // Clearing stops jobs holding a stopped server's levels from running after a restart in
        // the same process.
        JOBS.clear();
    }

    private TempleFauna() {}
}

/*
 * Hands idle town residents a practice lane during one of two daytime shifts, then walks them to
 * it and has them shoot at its target block. A server-tick handler rebuilds the shared ASSIGNED
 * map every 80 ticks from the towns' structure pieces and residents. The goal built by goal()
 * reads that map each tick, so a resident trains only while its entry is fresh and its shift still
 * matches. Lanes are found by probing fixed template positions for the expected target block and a
 * free, floored standing spot.
 */
package nl.dorranor.toji.village;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import nl.dorranor.toji.TojiContent;
import nl.dorranor.toji.guild.GuildData;
import nl.dorranor.toji.guild.InnLife;
import nl.dorranor.toji.raids.SocietyRaids;

/** Assigns idle town residents to training lanes during the two day shifts and drives their target practice. */
@Mod.EventBusSubscriber(modid = "tojisurvival")
public final class VillageTraining {
    /**
     * Both positions are in world coordinates: the stand is where the resident waits and the
     * target is the block it aims at.
     */
    record Lane(BlockPos stand, BlockPos target) {}

    /**
     * The world ties an entry to one dimension, and shift is compared again on every check, so a
     * shift 1 entry stops counting once day time enters shift 2.
     */
    private record Assignment(ServerLevel world, long townId, int shift, Lane lane) {}

    /**
     * Keyed by entity UUID. Only schedule writes and prunes it, assigned and the goal's tick read
     * it, and stop empties it.
     */
    private static final Map<UUID, Assignment> ASSIGNED = new HashMap<>();

    /**
     * Day time modulo 24000 in 6000–11999 gives shift 1, in 12000–17999 gives shift 2, and
     * anything else gives 0 (no training). For example, 30000 wraps to 6000 and gives shift 1, and
     * floorMod also keeps negative times in range.
     */
    private static int shift(ServerLevel world) {
        long time = Math.floorMod(world.m_46468_(), 24000L);
        if (time >= 6000L && time < 12000L) return 1;
        if (time >= 12000L && time < 18000L) return 2;
        return 0;
    }

    public static boolean assigned(JujutsuSorcerer sorcerer) {
        Assignment assignment = ASSIGNED.get(sorcerer.m_20148_());
        return assignment != null && assignment.world == sorcerer.m_9236_()
                && assignment.shift == shift(assignment.world) && !sorcerer.raidDefending()
                && sorcerer.m_5448_() == null && !sorcerer.selfHealing();
    }

    /**
     * Used both when lanes are handed out and while the goal runs. Besides excluding the listed
     * roles and busy states, it requires the value from m_21223_ to be at least 85% of m_21233_,
     * so 16 against 20 fails because 17 is needed.
     */
    private static boolean peaceful(JujutsuSorcerer sorcerer) {
        return !sorcerer.child() && !sorcerer.schoolMember() && !(sorcerer instanceof SorcererHead)
                && !(sorcerer instanceof HorsererHealer) && !InnLife.traveler(sorcerer)
                && sorcerer.m_6084_() && !sorcerer.m_21525_() && !sorcerer.raidDefending()
                && sorcerer.m_5448_() == null && !sorcerer.selfHealing()
                && sorcerer.healingTarget() == null
                && sorcerer.m_21223_() >= sorcerer.m_21233_() * .85F
                && SocietyRaids.raidFor(sorcerer) == null;
    }

    /**
     * Gathers lanes from every SocietyBuildingPiece in starts of the town theme's structure whose
     * box passes the m_71049_ check against the town bounds. An unregistered structure id yields
     * no lanes.
     */
    private static List<Lane> lanes(ServerLevel world, GuildData.Town town) {
        Structure structure = world.m_9598_().m_175515_(Registries.f_256944_)
                .m_7745_(town.theme.structureId());
        if (structure == null) return List.of();
        ArrayList<Lane> out = new ArrayList<>();
        for (StructureStart start : VillageStartIndex.starts(world, structure)) {
            if (!start.m_73601_().m_71049_(town.bounds)) continue;
            for (StructurePiece piece : start.m_73602_())
                if (piece instanceof SocietyBuildingPiece building) out.addAll(lanes(world, building));
        }
        return out;
    }

    /**
     * Only the two campus templates and templates whose path ends in /training_area have lanes.
     * For a campus the first column's target is local (23, 2, 7) and its stand is (23, 1, 15)
     * before building.world converts them. A lane needs the expected target block, empty collision
     * at the stand and the block above it, and a solid block below.
     */
    static List<Lane> lanes(ServerLevel world, SocietyBuildingPiece building) {
        boolean campus = building.templateId().equals(new ResourceLocation("tojisurvival", "jujutsu_society/school_campus"))
                || building.templateId().equals(SchoolLife.ACADEMY);
        if (!campus && !building.templateId().m_135815_().endsWith("/training_area")) return List.of();
        // The campus template holds the training lanes at an offset inside the larger building
        int offsetX = campus ? 19 : 0;
        int offsetZ = campus ? 5 : 0;
        ArrayList<Lane> out = new ArrayList<>();
        for (int x : new int[] {4, 9, 27, 32}) {
            BlockPos target = building.world(new BlockPos(x + offsetX, 2, 2 + offsetZ));
            BlockPos stand = building.world(new BlockPos(x + offsetX, 1, 10 + offsetZ));
            if (!world.m_46805_(target) || !world.m_46805_(stand)) continue;
            if (world.m_8055_(target).m_60713_(Blocks.f_50716_)
                    && world.m_8055_(stand).m_60812_(world, stand).m_83281_()
                    && world.m_8055_(stand.m_7494_()).m_60812_(world, stand.m_7494_()).m_83281_()
                    && !world.m_8055_(stand.m_7495_()).m_60812_(world, stand.m_7495_()).m_83281_())
                out.add(new Lane(stand, target));
        }
        return out;
    }

    @SubscribeEvent
    public static void schedule(TickEvent.ServerTickEvent event) {
        // Runs once per 80 server ticks at tick end, and the map keeps its last state between
        // runs.
        if (event.phase != TickEvent.Phase.END || event.getServer().m_129921_() % 80 != 0) return;
        // Collects every resident assigned in this pass, and all others are pruned at the end.
        // Leaving the town, losing peacefulness or reaching shift 0 therefore ends an assignment
        // within 80 ticks.
        HashSet<UUID> valid = new HashSet<>();
        for (ServerLevel world : event.getServer().m_129785_()) {
            for (GuildData.Town town : GuildData.get(world).towns()) {
                int shift = shift(world);
                if (shift == 0 || !world.m_46805_(town.center)) continue;
                List<Lane> lanes = lanes(world, town);
                if (lanes.isEmpty()) continue;
                BoundingBox bounds = town.bounds;
                // Searches the town's x/z bounds, with the max edges +1 so the last block is
                // covered, over the world's full height. Heads, healers, school members and dead
                // residents are left out of the split.
                ArrayList<JujutsuSorcerer> residents = new ArrayList<>(world.m_6443_(
                        JujutsuSorcerer.class, new AABB(
                                bounds.m_162395_(), world.m_141937_(), bounds.m_162398_(),
                                bounds.m_162399_() + 1, world.m_151558_(), bounds.m_162401_() + 1),
                        resident -> !(resident instanceof SorcererHead)
                                && !(resident instanceof HorsererHealer)
                                && !resident.schoolMember() && resident.m_6084_()));
                // Stable order so each shift gets its own half of the residents
                residents.sort(Comparator.comparing(resident -> resident.m_20148_().toString()));
                // The first shift takes the larger half. With 5 residents split is 3, so shift 1
                // covers indices 0–2 and shift 2 covers indices 3–4.
                int split = (residents.size() + 1) / 2;
                int from = shift == 1 ? 0 : split;
                int to = shift == 1 ? split : residents.size();
                int lane = 0;
                // Fills at most three lanes in order, and a resident that is not peaceful is
                // skipped without using up a lane. A resident inside two overlapping towns keeps
                // the assignment written last.
                for (int i = from; i < to && lane < Math.min(3, lanes.size()); i++) {
                    JujutsuSorcerer sorcerer = residents.get(i);
                    if (!peaceful(sorcerer)) continue;
                    ASSIGNED.put(sorcerer.m_20148_(), new Assignment(world, town.id(), shift, lanes.get(lane++)));
                    valid.add(sorcerer.m_20148_());
                }
            }
        }
        ASSIGNED.keySet().removeIf(id -> !valid.contains(id));
    }

    /**
     * nextMove and nextShot are game times that start at 0, so the first path request and the
     * first shot happen immediately.
     */
    public static Goal goal(JujutsuSorcerer sorcerer) {
        return new Goal() {
            long nextMove, nextShot;

            {
                m_7021_(EnumSet.of(Flag.MOVE, Flag.LOOK));
            }

            @Override public boolean m_8036_() {
                return VillageTraining.assigned(sorcerer) && VillageTraining.peaceful(sorcerer);
            }

            @Override public boolean m_8045_() {
                return m_8036_();
            }

            @Override public void m_8037_() {
                Assignment assignment = VillageTraining.ASSIGNED.get(sorcerer.m_20148_());
                if (assignment == null) return;
                Lane lane = assignment.lane;
                ServerLevel world = assignment.world;
                if (sorcerer.m_5803_()) sorcerer.m_5796_();
                if (sorcerer.m_20159_()) sorcerer.m_8127_();
                // Until the resident is within 0.4 blocks (squared .16) of the stand's bottom
                // centre, it asks for a path at most once per 20 ticks and does nothing else.
                if (sorcerer.m_20238_(Vec3.m_82539_(lane.stand)) > .16) {
                    if (world.m_46467_() >= nextMove) {
                        nextMove = world.m_46467_() + 20L;
                        sorcerer.m_21573_().m_26519_(lane.stand.m_123341_() + .5, lane.stand.m_123342_(),
                                lane.stand.m_123343_() + .5, 1D);
                    }
                    return;
                }
                sorcerer.m_21573_().m_26573_();
                // Horizontal velocity is dropped but vertical velocity is kept, so the resident
                // still falls or lands normally.
                sorcerer.m_20334_(0, sorcerer.m_20184_().f_82480_, 0);
                Vec3 aim = Vec3.m_82512_(lane.target);
                sorcerer.m_21563_().m_24950_(aim.f_82479_, aim.f_82480_, aim.f_82481_, 30, 30);
                // Shots are 80 ticks apart and need the target block still in place.
                if (world.m_46467_() < nextShot || !world.m_8055_(lane.target).m_60713_(Blocks.f_50716_)) return;
                nextShot = world.m_46467_() + 80L;
                // The shot goes ahead only if the ray from the eyes hits the target block first. A
                // blocked line of sight still uses up the 80-tick wait.
                BlockHitResult ray = world.m_45547_(new ClipContext(sorcerer.m_146892_(), aim,
                        ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, sorcerer));
                if (!ray.m_82425_().equals(lane.target)) return;
                if (sorcerer instanceof Horserer horserer) {
                    sorcerer.pose(1, 12);
                    HorsererAxe.practice(horserer, aim);
                } else {
                    sorcerer.pose(1, 12);
                    SorcererBeam visual = TojiContent.SORCERER_BEAM.get().m_20615_(world);
                    if (visual != null) {
                        visual.endpoints(sorcerer.m_146892_(), aim);
                        world.m_7967_(visual);
                    }
                    world.m_5594_(null, sorcerer.m_20183_(), SoundEvents.f_12504_,
                            SoundSource.NEUTRAL, .35F, 1.2F);
                }
                // Sets the target's power property to 15 with update flag 2, then schedules a
                // block tick on it 20 ticks later.
                world.m_7731_(lane.target, world.m_8055_(lane.target)
                        .m_61124_(BlockStateProperties.f_61426_, 15), 2);
                world.m_186460_(lane.target, Blocks.f_50716_, 20);
            }

            @Override public void m_8041_() {
                sorcerer.m_21573_().m_26573_();
            }
        };
    }

    /**
     * Entries hold ServerLevel references, so clearing the static map on stop keeps them from
     * outliving their server.
     */
    @SubscribeEvent
    public static void stop(ServerStoppedEvent event) {
        ASSIGNED.clear();
    }

    private VillageTraining() {}
}

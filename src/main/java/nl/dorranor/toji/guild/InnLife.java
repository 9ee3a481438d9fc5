/*
 * Runs tavern life for town NPCs. Every 40 server ticks a scheduler gives residents of each town
 * that passes GuildHall.hospitality a bar or bath spot, storing town id, spot index and bath flag
 * in their persistent data. A per-NPC goal walks them to that spot. entityTick seats them on
 * invisible armor-stand seats, and at the bar it swaps their main-hand item for a potion bottle.
 * Patrons with a personal seat skip the scheduler and use their own spot in the evening. Seat
 * stands that join the level or lose a rider are queued and removed at tick end unless ridden, so
 * a new seat must be mounted in the tick it spawns.
 */
package nl.dorranor.toji.guild;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.alchemy.PotionUtils;
import net.minecraft.world.item.alchemy.Potions;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Half;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.block.state.properties.SlabType;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.level.pathfinder.BlockPathTypes;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.EntityMountEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import nl.dorranor.toji.village.Horserer;
import nl.dorranor.toji.village.HorsererHealer;
import nl.dorranor.toji.village.JujutsuSorcerer;
import nl.dorranor.toji.village.SorcererHead;
import nl.dorranor.toji.village.SorcererTravel;
import nl.dorranor.toji.village.VillageTraining;

@Mod.EventBusSubscriber(modid = "tojisurvival")
public final class InnLife {
    /**
     * Persistent-data keys on NPCs: TOWN holds a town id, SEAT an index into that town's bar or
     * bath spot list, HAND the saved main-hand item, and BATH picks which spot list SEAT indexes.
     */
    private static final String TOWN = "TavernTown";
    private static final String SEAT = "TavernSeat";
    private static final String HAND = "TavernHand";
    private static final String BATH = "TavernBath";
    /**
     * PATRON is a one-shot flag that entityTick turns into a PERSONAL seat position, stored as a
     * packed long, with its YAW, taken from where and how the NPC stands at that moment.
     */
    private static final String PATRON = "TojiTavernPatron";
    private static final String PERSONAL = "TojiTavernSeat";
    private static final String YAW = "TojiTavernYaw";
    /**
     * Entity tag that marks an armor stand as a tavern seat; seat() tests for it.
     */
    private static final String SEAT_TAG = "toji_tavern_seat";
    /**
     * Keys stored on a seat stand: CHAIR is the packed chair position, used to stop two stands
     * sharing one chair, and EXIT is the packed approach position that standUp moves the rider
     * back to.
     */
    private static final String CHAIR = "TavernChair";
    private static final String EXIT = "TavernExit";
    // Seat stands that are discarded at the end of the server tick unless someone rides them.
    private static final Set<Entity> EMPTY_SEATS = Collections.newSetFromMap(new IdentityHashMap<>());

    /**
     * Turns a position given relative to the inn template into a world position: it applies the
     * inn's stored rotation, then combines the result with t.innOrigin.
     */
    public static BlockPos local(GuildData.Town t, BlockPos p) {
        return StructureTemplate.m_74563_(new StructurePlaceSettings().m_74379_(t.innRotation), p)
                .m_121955_(t.innOrigin);
    }

    /**
     * Takes the time modulo 24000, so 25000 gives 1000 and is day; floorMod also maps -1000 to
     * 23000, which is not day.
     */
    public static boolean daytime(long time) {
        return Math.floorMod(time, 24000) < 12000;
    }

    /**
     * Covers 12000 to 22999 of each 24000-tick cycle, so 23000 to 23999 counts as neither daytime
     * nor evening, and bar visits stop then too.
     */
    public static boolean evening(long time) {
        long t = Math.floorMod(time, 24000);
        return t >= 12000 && t < 23000;
    }

    public static boolean traveler(Entity e) {
        return e.getPersistentData().m_128471_("InnTraveler");
    }

    /**
     * An NPC counts as drinking while its original item is saved under HAND and m_5448_ returns
     * null.
     */
    public static boolean drinking(JujutsuSorcerer npc) {
        return npc.getPersistentData().m_128441_(HAND) && npc.m_5448_() == null;
    }

    /**
     * True only when the bed lies in a town that passes hospitality and is exactly that town's
     * guest bed.
     */
    public static boolean reservedGuestBed(ServerLevel w, BlockPos bed) {
        var t = GuildData.get(w).at(bed);
        return t != null && GuildHall.hospitality(t) && GuildHall.guestBed(t).equals(bed);
    }

    public static boolean seat(Entity e) {
        return e instanceof ArmorStand && e.m_19880_().contains(SEAT_TAG);
    }

    public static boolean seated(Entity npc) {
        return npc.m_20202_() != null && seat(npc.m_20202_());
    }

    private static BlockPos personalSeat(JujutsuSorcerer npc) {
        CompoundTag n = npc.getPersistentData();
        return n.m_128441_(PERSONAL) ? BlockPos.m_122022_(n.m_128454_(PERSONAL)) : null;
    }

    /**
     * Gate shared by destination and schedule: the NPC must pass every listed check, including
     * having no training assignment, no travel hold and no active town activity. World time must
     * also have reached its TojiTalkingUntil value.
     */
    private static boolean available(JujutsuSorcerer npc) {
        return npc.m_6084_() && !npc.schoolMember() && !npc.m_21525_() && !npc.child()
                && !(npc instanceof SorcererHead) && !(npc instanceof HorsererHealer)
                && !npc.townActivityBusy() && !VillageTraining.assigned(npc) && !SorcererTravel.holding(npc)
                && npc.m_9236_().m_46467_() >= npc.getPersistentData().m_128454_("TojiTalkingUntil")
                && !(npc instanceof Horserer h && h.needsHealer());
    }

    /**
     * Undoes the bar swap: the item saved under HAND goes back into the main hand, and the key is
     * removed so the next bar visit saves a fresh item.
     */
    private static void restore(JujutsuSorcerer npc) {
        CompoundTag n = npc.getPersistentData();
        if (n.m_128441_(HAND)) {
            npc.m_5810_();
            npc.m_8061_(EquipmentSlot.MAINHAND, ItemStack.m_41712_(n.m_128469_(HAND)));
            n.m_128473_(HAND);
        }
    }

    /**
     * A spot qualifies only when the approach block and the one above are loaded and pass the
     * collision-shape check, and the block beneath passes the opposite check. A fixed chair must
     * still be a valid stair chair, and the approach block must hold the water-tagged fluid for a
     * bath spot or pass m_76178_ for a bar spot.
     */
    private static boolean usable(ServerLevel w, GuildHall.SocialSpot spot) {
        BlockPos at = spot.approach();
        if (!w.m_46805_(at) || !w.m_46805_(at.m_7494_())
                || w.m_8055_(at.m_7495_()).m_60812_(w, at.m_7495_()).m_83281_()
                || spot.chair() != null && !chair(w, spot.chair())) {
            return false;
        }
        BlockState floor = w.m_8055_(at);
        return floor.m_60812_(w, at).m_83281_() && w.m_8055_(at.m_7494_()).m_60812_(w, at.m_7494_()).m_83281_()
                && (spot.bath() ? w.m_6425_(at).m_205070_(FluidTags.f_13131_) : w.m_6425_(at).m_76178_());
    }

    /**
     * Works out where the NPC should be right now, or returns null. A personal seat overrides any
     * town assignment and applies only in the evening. Otherwise the stored town, bath flag, spot
     * index and current time must all still check out.
     */
    private static GuildHall.SocialSpot destination(JujutsuSorcerer npc) {
        if (!(npc.m_9236_() instanceof ServerLevel w) || !available(npc)) return null;
        BlockPos own = personalSeat(npc);
        if (own != null) {
            // A personal spot has no fixed chair and is never a bath, so chairFor falls through to
            // personalChair for it.
            return evening(w.m_46468_())
                    ? new GuildHall.SocialSpot(own, null,
                    npc.getPersistentData().m_128457_(YAW), false) : null;
        }
        CompoundTag data = npc.getPersistentData();
        if (!data.m_128441_(TOWN)) return null;
        GuildData.Town town = GuildData.get(w).town(data.m_128454_(TOWN));
        if (town == null || !GuildHall.hospitality(town)) return null;
        boolean bath = data.m_128471_(BATH);
        // Bath visits need daytime. Bar visits need daytime or evening, so both end during the
        // 23000–23999 gap.
        if (bath ? !daytime(w.m_46468_()) : !daytime(w.m_46468_()) && !evening(w.m_46468_())) return null;
        List<GuildHall.SocialSpot> spots = bath ? GuildHall.bathSpots(town) : GuildHall.barSpots(town);
        int index = data.m_128451_(SEAT);
        // The stored index can be stale if the town's spot list shrank since schedule ran, so it
        // is range-checked before use.
        if (index < 0 || index >= spots.size()) return null;
        GuildHall.SocialSpot spot = spots.get(index);
        return usable(w, spot) ? spot : null;
    }

    public static boolean assigned(JujutsuSorcerer npc) {
        return destination(npc) != null;
    }

    private static Vec3 forward(float yaw) {
        float radians = yaw * (float) (Math.PI / 180.0);
        return new Vec3(-Mth.m_14031_(radians), 0.0, Mth.m_14089_(radians));
    }

    /**
     * A valid chair is a bottom-half stair whose block above passes the collision-shape check;
     * slabs never pass here, so callers test for slabs separately.
     */
    private static boolean chair(ServerLevel w, BlockPos at) {
        if (at == null || !w.m_46805_(at)) return false;
        BlockState b = w.m_8055_(at);
        return b.m_60734_() instanceof StairBlock && b.m_61143_(StairBlock.f_56842_) == Half.BOTTOM
                && w.m_8055_(at.m_7494_()).m_60812_(w, at.m_7494_()).m_83281_();
    }

    /**
     * Searches the personal spot itself, then the block reached by stepping back one
     * forward-vector from the spot's centre. It takes the first bottom stair or bottom slab it
     * finds and returns null when neither matches.
     */
    private static BlockPos personalChair(JujutsuSorcerer npc, BlockPos spot) {
        Vec3 f = forward(npc.getPersistentData().m_128457_(YAW));
        BlockPos behind = BlockPos.m_274561_(spot.m_123341_() + 0.5 - f.f_82479_,
                spot.m_123342_(), spot.m_123343_() + 0.5 - f.f_82481_);
        for (BlockPos at : List.of(spot, behind)) {
            BlockState b = npc.m_9236_().m_8055_(at);
            if (b.m_60734_() instanceof StairBlock && b.m_61143_(StairBlock.f_56842_) == Half.BOTTOM
                    || b.m_60734_() instanceof SlabBlock && b.m_61143_(SlabBlock.f_56353_) == SlabType.BOTTOM) {
                return at;
            }
        }
        return null;
    }

    /**
     * Bath spots return their chair even if it is null. Bar spots with a fixed chair use it. A
     * spot equal to the personal seat searches nearby, and any other spot is stood at, not sat on.
     */
    private static BlockPos chairFor(JujutsuSorcerer npc, GuildHall.SocialSpot spot) {
        if (spot.bath()) return spot.chair();
        if (spot.chair() != null) return spot.chair();
        if (spot.approach().equals(personalSeat(npc))) return personalChair(npc, spot.approach());
        return null;
    }

    /**
     * A stair chair sets the yaw from its own facing state; slabs and missing chairs fall back to
     * the spot's stored yaw.
     */
    private static float yaw(JujutsuSorcerer npc, GuildHall.SocialSpot spot, BlockPos chair) {
        BlockState state = chair == null ? null : npc.m_9236_().m_8055_(chair);
        return state != null && state.m_60734_() instanceof StairBlock
                ? state.m_61143_(StairBlock.f_56841_).m_122424_().m_122435_() : spot.yaw();
    }

    /**
     * Sets every rotation field to the same yaw and levels the pitch. The look target is placed
     * four forward-steps ahead at eye height so the look control keeps the pose.
     */
    private static void face(JujutsuSorcerer npc, float yaw) {
        npc.m_146922_(yaw);
        npc.m_5616_(yaw);
        npc.f_20883_ = yaw;
        npc.m_146926_(0);
        Vec3 f = forward(yaw);
        npc.m_21563_().m_24950_(npc.m_20185_() + f.f_82479_ * 4.0, npc.m_20188_(),
                npc.m_20189_() + f.f_82481_ * 4.0, 180.0F, 180.0F);
    }

    /**
     * Spawns and mounts a seat stand only if every check passes. The NPC must be near both the
     * approach point (1.7) and the chair centre (6.25), and a ray from its eyes to just above the
     * chair must hit nothing or the chair itself. No existing seat within a block may claim the
     * same chair.
     */
    private static void sit(JujutsuSorcerer npc, GuildHall.SocialSpot spot, BlockPos chair) {
        if (chair == null || npc.m_20159_() || !(npc.m_9236_() instanceof ServerLevel w)) return;
        BlockState state = w.m_8055_(chair);
        boolean slab = state.m_60734_() instanceof SlabBlock && state.m_61143_(SlabBlock.f_56353_) == SlabType.BOTTOM;
        if (!chair(w, chair) && !slab) return;
        if (npc.m_20238_(Vec3.m_82539_(spot.approach())) > 1.7
                || npc.m_20238_(Vec3.m_82512_(chair)) > 6.25) return;
        // The ray aims 0.3 above the chair centre, so the chair's own collision box can be the hit
        // and still count as a clear view.
        BlockHitResult ray = w.m_45547_(new ClipContext(npc.m_146892_(),
                Vec3.m_82512_(chair).m_82520_(0.0, 0.3, 0.0), ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, npc));
        if (ray.m_6662_() != HitResult.Type.MISS && !ray.m_82425_().equals(chair)) return;
        // Blocks a second stand on a chair that another seat already claims through its CHAIR
        // value.
        if (!w.m_6443_(ArmorStand.class, new AABB(chair).m_82400_(1.0),
                s -> seat(s) && s.getPersistentData().m_128441_(CHAIR)
                        && s.getPersistentData().m_128454_(CHAIR) == chair.m_121878_()).isEmpty()) return;
        ArmorStand stand = EntityType.f_20529_.m_20615_(w);
        if (stand == null) return;
        CompoundTag tag = new CompoundTag();
        tag.m_128379_("Marker", true);
        tag.m_128379_("Invisible", true);
        stand.m_7378_(tag);
        stand.m_20242_(true);
        stand.m_20331_(true);
        stand.m_20049_(SEAT_TAG);
        float yaw = yaw(npc, spot, chair);
        Vec3 f = forward(yaw);
        // The stand sits 0.2 below the chair block's base and 0.2 toward the facing direction.
        stand.m_7678_(chair.m_123341_() + 0.5 + f.f_82479_ * 0.2, chair.m_123342_() - 0.2,
                chair.m_123343_() + 0.5 + f.f_82481_ * 0.2, yaw, 0.0F);
        stand.getPersistentData().m_128356_(CHAIR, chair.m_121878_());
        stand.getPersistentData().m_128356_(EXIT, spot.approach().m_121878_());
        npc.m_21573_().m_26573_();
        // If the stand cannot be added nothing is spawned. If the NPC fails to mount it, the stand
        // is discarded right away instead of waiting for the tick-end sweep.
        if (w.m_7967_(stand)) {
            if (npc.m_7998_(stand, true)) face(npc, yaw);
            else stand.m_146870_();
        }
    }

    /**
     * Dismounts and discards the seat. The exit is the stand's EXIT position, or the personal seat
     * if EXIT is missing. With reposition set, it tries the exit and then its north, south, east
     * and west neighbours, and moves the NPC to the first one whose floor passes and where its
     * shifted box fits.
     */
    private static void standUp(JujutsuSorcerer npc, boolean reposition) {
        Entity vehicle = npc.m_20202_();
        if (vehicle == null || !seat(vehicle)) return;
        CompoundTag data = vehicle.getPersistentData();
        BlockPos exit = data.m_128441_(EXIT) ? BlockPos.m_122022_(data.m_128454_(EXIT)) : personalSeat(npc);
        npc.m_8127_();
        vehicle.m_146870_();
        if (!reposition || exit == null || !(npc.m_9236_() instanceof ServerLevel w)) return;
        for (BlockPos at : List.of(exit, exit.m_122012_(), exit.m_122019_(), exit.m_122029_(), exit.m_122024_())) {
            if (!w.m_46805_(at) || w.m_8055_(at.m_7495_()).m_60812_(w, at.m_7495_()).m_83281_()) continue;
            Vec3 target = Vec3.m_82539_(at);
            if (w.m_45756_(npc, npc.m_20191_().m_82383_(target.m_82546_(npc.m_20182_())))) {
                npc.m_6021_(target.f_82479_, target.f_82480_, target.f_82481_);
                npc.f_19789_ = 0.0F;
                return;
            }
        }
    }

    /**
     * Runs server-side for each NPC. It first turns a pending PATRON flag into a personal seat,
     * then clears a seat that no longer matches the current destination. Depending on that
     * destination it restores the hand or hands out a bottle, then tries to sit and keeps the
     * facing fixed.
     */
    public static void entityTick(JujutsuSorcerer npc) {
        if (npc.m_9236_().f_46443_) return;
        CompoundTag n = npc.getPersistentData();
        if (n.m_128471_(PATRON) && !n.m_128441_(PERSONAL)) {
            n.m_128356_(PERSONAL, npc.m_20183_().m_121878_());
            n.m_128350_(YAW, npc.m_146908_());
            n.m_128473_(PATRON);
            // Calls villageHome with the current position only when m_21536_ returns false, tying
            // the patron to its seat.
            if (!npc.m_21536_()) npc.villageHome(npc.m_20183_());
        }
        GuildHall.SocialSpot spot = destination(npc);
        BlockPos actualChair = spot == null ? null : chairFor(npc, spot);
        if (seated(npc)) {
            Entity vehicle = npc.m_20202_();
            // With no current chair, same is false and the NPC stands. The short-circuit also
            // keeps actualChair from being read as null in the block check below.
            boolean same = actualChair != null && vehicle.getPersistentData().m_128441_(CHAIR)
                    && vehicle.getPersistentData().m_128454_(CHAIR) == actualChair.m_121878_();
            if (!same || !chair((ServerLevel) npc.m_9236_(), actualChair)
                    && !(npc.m_9236_().m_8055_(actualChair).m_60734_() instanceof SlabBlock))
                standUp(npc, true);
        }
        // A standing NPC that is still more than the 5.0 threshold away from its spot keeps its
        // own item until it arrives.
        if (spot == null || !seated(npc) && npc.m_20238_(Vec3.m_82539_(spot.approach())) > 5.0) {
            restore(npc);
            return;
        }
        if (spot.bath()) {
            restore(npc);
        } else {
            // The original item is saved only once, so later ticks holding the bottle never
            // overwrite it.
            if (!n.m_128441_(HAND)) n.m_128365_(HAND, npc.m_21205_().m_41739_(new CompoundTag()));
            if (!npc.m_21205_().m_150930_(Items.f_42589_)) npc.m_8061_(EquipmentSlot.MAINHAND,
                    PotionUtils.m_43549_(new ItemStack(Items.f_42589_), Potions.f_43599_));
        }
        if (!npc.m_20159_()) sit(npc, spot, actualChair);
        if (seated(npc)) face(npc, yaw(npc, spot, actualChair));
    }

    /**
     * Takes MOVE and LOOK while destination is non-null. On start it saves the WATER path malus
     * and a navigation flag, sets the malus to 0 so bath water can be pathed into, and stop puts
     * both back.
     */
    public static Goal goal(JujutsuSorcerer npc) {
        return new Goal() {
            private long next;
            private float waterMalus;
            private boolean floated;

            { m_7021_(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK)); }

            @Override public boolean m_8036_() {
                return InnLife.destination(npc) != null;
            }

            @Override public boolean m_8045_() {
                return m_8036_();
            }

            @Override public void m_8056_() {
                waterMalus = npc.m_21439_(BlockPathTypes.WATER);
                floated = npc.m_21573_().m_26576_();
                npc.m_21573_().m_7008_(true);
                npc.m_21441_(BlockPathTypes.WATER, 0.0F);
                if (npc.m_5803_()) npc.m_5796_();
            }

            @Override public void m_8037_() {
                GuildHall.SocialSpot spot = InnLife.destination(npc);
                if (spot == null) return;
                if (npc.m_5803_()) npc.m_5796_();
                Vec3 at = Vec3.m_82539_(spot.approach());
                Vec3 delta = npc.m_20182_().m_82546_(at);
                // Arrival uses a tighter horizontal limit for baths (0.3) than for bars (0.6), and
                // the vertical gap must be under 1.25.
                boolean arrived = delta.m_165925_() < (spot.bath() ? 0.3 : 0.6)
                        && Math.abs(delta.f_82480_) < 1.25;
                if (!InnLife.seated(npc) && !arrived) {
                    // Repaths at most once every 30 ticks, so navigation is not restarted every
                    // tick.
                    if (npc.m_9236_().m_46467_() >= next) {
                        next = npc.m_9236_().m_46467_() + 30;
                        npc.m_21573_().m_26519_(at.f_82479_, at.f_82480_, at.f_82481_, 1.0);
                    }
                } else {
                    npc.m_21573_().m_26573_();
                    InnLife.face(npc, InnLife.yaw(npc, spot, InnLife.chairFor(npc, spot)));
                }
            }

            // Stopping also stands the NPC up next to the exit and returns its item, so leaving
            // the goal never leaves a bottle in hand or an NPC on a seat.
            @Override public void m_8041_() {
                npc.m_21573_().m_26573_();
                npc.m_21573_().m_7008_(floated);
                npc.m_21441_(BlockPathTypes.WATER, waterMalus);
                InnLife.standUp(npc, true);
                InnLife.restore(npc);
            }
        };
    }

    @SubscribeEvent
    public static void joined(EntityJoinLevelEvent e) {
        // Every seat stand that joins the level is queued, including ones from sit and ones loaded
        // from disk. The queue is swept at the end of the tick.
        if (!e.getLevel().m_5776_() && seat(e.getEntity())) EMPTY_SEATS.add(e.getEntity());
    }

    @SubscribeEvent
    public static void dismounted(EntityMountEvent e) {
        if (!e.getLevel().m_5776_() && e.isDismounting() && seat(e.getEntityBeingMounted()))
            EMPTY_SEATS.add(e.getEntityBeingMounted());
    }

    @SubscribeEvent
    public static void died(LivingDeathEvent e) {
        // A death that another listener cancelled is ignored; otherwise the item returns and the
        // seat is dropped without moving the body.
        if (!e.isCanceled() && !e.getEntity().m_9236_().f_46443_ && e.getEntity() instanceof JujutsuSorcerer npc) {
            restore(npc);
            standUp(npc, false);
        }
    }

    @SubscribeEvent
    public static void tick(TickEvent.ServerTickEvent e) {
        if (e.phase != TickEvent.Phase.END) return;
        if (!EMPTY_SEATS.isEmpty()) {
            // Iterates a copy, then clears the queue, so each stand is checked once per tick
            // whether or not it still has passengers.
            for (Entity stand : List.copyOf(EMPTY_SEATS)) {
                if (stand.m_20197_().isEmpty()) stand.m_146870_();
            }
            EMPTY_SEATS.clear();
        }
        // Scheduling runs when the server counter from m_129921_ is a multiple of 40, for every
        // town in every level.
        if (e.getServer().m_129921_() % 40 != 0) return;
        for (ServerLevel w : e.getServer().m_129785_())
            for (GuildData.Town town : GuildData.get(w).towns()) schedule(w, town);
    }

    // Hands out bar and bath spots to residents; while bath spots remain, every third pick goes to the bath.
    static void schedule(ServerLevel w, GuildData.Town town) {
        // Skips towns whose anchor is unloaded; InnStaff.ensure runs before residents are
        // gathered.
        if (!GuildHall.hospitality(town) || !w.m_46805_(GuildHall.anchor(town))) return;
        InnStaff.ensure(w, town);
        BoundingBox b = town.bounds;
        // Residents are NPCs within 8 blocks outside the town bounds, measured from both edges,
        // across the level's full height. Patrons with a personal seat or pending PATRON flag are
        // left out, so they keep their own seat.
        List<JujutsuSorcerer> residents = w.m_6443_(JujutsuSorcerer.class,
                new AABB(b.m_162395_() - 8, w.m_141937_(), b.m_162398_() - 8,
                        b.m_162399_() + 9, w.m_151558_(), b.m_162401_() + 9),
                n -> n.m_6084_() && !n.schoolMember() && !(n instanceof SorcererHead)
                        && !(n instanceof HorsererHealer) && !n.getPersistentData().m_128441_(PERSONAL)
                        && !n.getPersistentData().m_128471_(PATRON));
        boolean day = daytime(w.m_46468_());
        List<GuildHall.SocialSpot> bar = GuildHall.barSpots(town);
        List<GuildHall.SocialSpot> bath = day ? GuildHall.bathSpots(town) : List.of();
        // Day caps both bar and bath at four spots. Evening opens every bar spot with no bath. Any
        // other time gives zero, and the loop below assigns no one.
        int barLimit = day ? Math.min(4, bar.size()) : evening(w.m_46468_()) ? bar.size() : 0;
        int bathLimit = Math.min(4, bath.size());
        // Travelers tied to another town through InnTravelerTown are left out of this town's
        // queue.
        ArrayList<JujutsuSorcerer> ready = new ArrayList<>(residents.stream()
                .filter(n -> available(n) && (!n.getPersistentData().m_128441_("InnTravelerTown")
                        || n.getPersistentData().m_128454_("InnTravelerTown") == town.id()))
                .toList());
        // Travelers sort first. The rest are ordered by a hash of UUID, six-thousand-tick shift
        // and town id, read as unsigned. The UUID string breaks ties, so the order holds within a
        // shift and reshuffles when the shift changes.
        long shift = Math.floorDiv(w.m_46468_(), 6000);
        ready.sort(Comparator.comparingInt((JujutsuSorcerer n) -> traveler(n) ? 0 : 1)
                .thenComparingLong(n -> Integer.toUnsignedLong(
                        Objects.hash(n.m_20148_(), shift, town.id())))
                .thenComparing(n -> n.m_20148_().toString()));
        HashSet<UUID> chosen = new HashSet<>();
        int next = 0;
        int barIndex = 0;
        int bathIndex = 0;
        // With 4 bar spots, 2 bath spots and 10 ready NPCs, all usable, picks go bar0, bar1,
        // bath0, bar2, bar3, bath1, then both lists run out. An unusable spot uses up its index
        // but not an NPC, so the same list is tried again next round.
        while (next < ready.size() && (barIndex < barLimit || bathIndex < bathLimit)) {
            boolean bathing = bathIndex < bathLimit
                    && (barIndex >= barLimit || chosen.size() % 3 == 2);
            List<GuildHall.SocialSpot> spots = bathing ? bath : bar;
            int i = bathing ? bathIndex++ : barIndex++;
            if (!usable(w, spots.get(i))) continue;
            JujutsuSorcerer npc = ready.get(next++);
            chosen.add(npc.m_20148_());
            CompoundTag data = npc.getPersistentData();
            data.m_128356_(TOWN, town.id());
            data.m_128405_(SEAT, i);
            data.m_128379_(BATH, bathing);
        }
        // Any resident still holding this town's assignment but not chosen this round loses it, is
        // stood up beside the exit and gets its item back.
        for (JujutsuSorcerer npc : residents) {
            CompoundTag data = npc.getPersistentData();
            if (!chosen.contains(npc.m_20148_()) && data.m_128441_(TOWN)
                    && data.m_128454_(TOWN) == town.id()) {
                data.m_128473_(TOWN);
                data.m_128473_(SEAT);
                data.m_128473_(BATH);
                standUp(npc, true);
                restore(npc);
            }
        }
    }

    @SubscribeEvent
    public static void stopped(ServerStoppedEvent e) {
        // The static sets live as long as the JVM, so they are emptied when a server stops, before
        // another server can run in the same process.
        InnStaff.clear();
        EMPTY_SEATS.clear();
    }

    private InnLife() {
    }
}

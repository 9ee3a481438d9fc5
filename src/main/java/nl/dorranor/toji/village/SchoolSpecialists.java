/*
 * Keeps three resident specialists at every school building and runs the barrier specialist's
 * dome. Every 100 ticks, the server scan looks at society structures near each player and calls
 * keep for each school piece. keep spawns any missing kind at its home room or the yard, unless
 * BACK holds a later return time. BACK and DRILL are static, shared by every school, keyed by the
 * yard's packed position, and cleared when the server stops. The barrier kind's tick uses raidAt
 * to raise the dome, calls keepOut to push hostile mobs out, and lowers it once no raid is seen;
 * openMenu, action and learn handle player interaction.
 */
package nl.dorranor.toji.village;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.raid.Raid;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.PacketDistributor;

import nl.dorranor.toji.TojiContent;
import nl.dorranor.toji.abilities.gojo.GojoAbility;
import nl.dorranor.toji.guild.GuildTrades;
import nl.dorranor.toji.network.SpecialistMenuPacket;
import nl.dorranor.toji.network.TojiNetwork;
import nl.dorranor.toji.origins.OriginState;
import nl.dorranor.toji.progression.GuideFlags;
import nl.dorranor.toji.progression.SpecialistLessons;
import nl.dorranor.toji.progression.SukunaProgress;
import nl.dorranor.toji.raids.SocietyRaidData;
import nl.dorranor.toji.raids.SocietyRaids;
import nl.dorranor.toji.techniques.TechniqueWheel;

import org.joml.Vector3f;

/**
 * <p>These specialists do not turn up for you. They work at the school and stay there.</p>
 *
 * <p>Kaede raises the barrier over the yard during a raid. Itsuki teaches the reverse technique; Akane trades tools. Each one has her place in the campus, and each one who dies comes back after {@link #RESPAWN} ticks.</p>
 *
 * <p>This class watches for them, remembers that they exist and brings them back. It also runs Kaede's dome.</p>
 */
@Mod.EventBusSubscriber(modid = "tojisurvival")
public final class SchoolSpecialists {
    /**
     * Template id of the second kind of school building; school() accepts a piece built from it or
     * from SchoolLife.ACADEMY.
     */
    private static final ResourceLocation CAMPUS
            = new ResourceLocation("tojisurvival", "jujutsu_society/school_campus");

    /**
     * The school yard, relative to the building.
     */
    static final BlockPos YARD = new BlockPos(37, 1, 17);

    /**
     * Three quiet rooms inside the campus. Somewhere for each of them to be.
     */
    static final BlockPos KAEDE_HOME  = new BlockPos(29, 1, 19);
    static final BlockPos ITSUKI_HOME = new BlockPos(10, 1, 44);
    static final BlockPos AKANE_HOME  = new BlockPos(64, 1, 49);

    /**
     * Five minutes, in ticks.
     */
    public static final int RESPAWN = 20 * 60 * 5;

    /**
     * Game time at which each specialist may come back, keyed by school and kind.
     */
    private static final Map<Long, Long> BACK = new HashMap<>();

    /**
     * Schools running a drill; they count as raided.
     */
    private static final Set<Long> DRILL = new HashSet<>();

    /**
     * Pale violet dust, used for the sparks over the barrier specialist, the puffs at pushed mobs
     * and the domain lesson.
     */
    private static final DustParticleOptions VIOLET
            = new DustParticleOptions(new Vector3f(0.75F, 0.6F, 1.0F), 1.2F);

    /** Is this school. */
    public static boolean school(SocietyBuildingPiece building) {
        var id = building.templateId();
        return id.equals(SchoolLife.ACADEMY) || id.equals(CAMPUS);
    }

    @SubscribeEvent
    public static void tick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        // Scans once per 100 ticks, on the tick whose count leaves remainder 61, so the whole
        // search stays off most ticks.
        if (event.getServer().m_129921_() % 100 != 61) return;

        for (var level : event.getServer().m_129785_()) {
            for (var player : level.m_6907_()) {
                if (player.m_5833_()) continue;

                // Two players near the same school call keep for it twice in one scan; keep looks
                // for living specialists first, so the second call spawns nothing new.
                for (var start : VillageStructureLookup.availableStarts(level,
                        player.m_20183_(), s -> s instanceof SocietyStructure)) {
                    for (StructurePiece piece : start.m_73602_()) {
                        if (!(piece instanceof SocietyBuildingPiece school)) continue;
                        if (!school(school)) continue;

                        keep(level, school);
                    }
                }
            }
        }
    }


    /**
     * Makes sure there is one of each specialist for this school.
     *
     * <p>NPCs go to their room.</p>
     *
     * @return The specialists of this school, including any just spawned.
     */
    public static List<SchoolSpecialist> keep(ServerLevel level, SocietyBuildingPiece building) {
        // The yard's world position, packed into a long, identifies the school everywhere: in
        // BACK, in DRILL and in each specialist's school().
        BlockPos yard = building.world(YARD);
        long key = yard.m_121878_();

        BoundingBox box = building.m_73547_();
        // Dome centre is the midpoint of the building's bounding box in x and z, at yard height.
        BlockPos center = new BlockPos((box.m_162395_() + box.m_162399_()) / 2,
                yard.m_123342_(),
                (box.m_162398_() + box.m_162401_()) / 2);
        // Radius is half the box's horizontal diagonal plus 3, so the dome covers the corners. A
        // 60 by 40 box gives sqrt(30² + 20²) ≈ 36.06, so 39.06.
        float radius = (float) (Math.sqrt(Math.pow(box.m_71056_() / 2.0, 2)
                + Math.pow(box.m_71058_() / 2.0, 2)) + 3.0);

        // Look before you create.
        var present = level.m_6443_(SchoolSpecialist.class,
                new AABB(yard).m_82377_(160, 64, 160),
                s -> s.m_6084_() && s.school() == key);

        // The result starts with every specialist already present, including extra ones of the
        // same kind; nothing here removes duplicates.
        var out = new ArrayList<>(present);

        long now = level.m_46467_();
        for (SchoolSpecialist.Kind kind : SchoolSpecialist.Kind.values()) {
            if (present.stream().anyMatch(s -> s.kind() == kind)) continue;

            // Not back yet.
            if (now < BACK.getOrDefault(key * 31 + kind.ordinal(), 0L)) continue;

            BlockPos home = building.world(switch (kind) {
                case BARRIER -> KAEDE_HOME;
                case REVERSE -> ITSUKI_HOME;
                case TOOLS   -> AKANE_HOME;
            });

            // When this level check on the home position fails, the kind is skipped without a
            // delay and tried again on the next scan.
            if (!level.m_143340_(home)) continue;

            var npc = TojiContent.SCHOOL_SPECIALIST.get().m_20615_(level);
            if (npc == null) continue;

            // Tries the kind's own room first and falls back to the yard.
            BlockPos at = stand(level, home, npc);
            if (at == null) at = stand(level, yard, npc);

            if (at == null) {
                // No room yet. Try again later, not every tick forever.
                BACK.put(key * 31 + kind.ordinal(), now + 600);
                continue;
            }

            // The yard, dome centre and radius are stored on the NPC before it is added, so its
            // barrier logic has them from its first tick.
            npc.enroll(kind, key, at, yard, center, radius);
            npc.m_7678_(at.m_123341_() + 0.5, at.m_123342_(), at.m_123343_() + 0.5,
                    level.f_46441_.m_188501_() * 360f, 0);

            // Only an entity the level accepted goes into the result.
            if (level.m_7967_(npc)) out.add(npc);
        }

        return out;
    }

    /**
     * Searches square rings around the point with Chebyshev radius 0 to 5, and seven heights for
     * each cell. It returns the first spot whose floor passes all three block checks and where the
     * mob, centred on the block, passes both level tests. It returns null if nothing in the 11 by
     * 11 area fits. The mob's position is moved while testing, so the caller must set it again
     * afterwards.
     */
    static BlockPos stand(ServerLevel level, BlockPos around, Mob mob) {
        for (int r = 0; r <= 5; r++)
            for (int dx = -r; dx <= r; dx++)
                for (int dz = -r; dz <= r; dz++) {
                    // Keeps only the border of each ring: r = 0 tests the centre cell, r = 1 its
                    // eight neighbours, r = 2 the next sixteen cells.
                    if (Math.max(Math.abs(dx), Math.abs(dz)) != r) continue;

                    // Heights in the order 0, 1, -1, 2, -2, 3, -3.
                    for (int dy = 0; dy <= 3; dy = dy <= 0 ? 1 - dy : -dy) {
                        BlockPos at = around.m_7918_(dx, dy, dz);
                        BlockState floor = level.m_8055_(at.m_7495_());

                        if (!floor.m_60783_(level, at.m_7495_(), Direction.UP)) continue;
                        if (!floor.m_60838_(level, at.m_7495_())) continue;
                        if (floor.m_155947_()) continue;

                        mob.m_6027_(at.m_123341_() + 0.5, at.m_123342_(), at.m_123343_() + 0.5);

                        if (level.m_45786_(mob) && !level.m_46855_(mob.m_20191_())) return at;
                    }
                }

        return null;
    }

    /**
     * Sets the return time RESPAWN (6000) ticks ahead. A specialist that dies at game time 10000
     * can be spawned again by keep from 16000.
     */
    static void died(ServerLevel level, SchoolSpecialist specialist) {
        BACK.put(specialist.school() * 31 + specialist.kind().ordinal(),
                level.m_46467_() + RESPAWN);
    }

    /**
     * Whether a raid is running at this school.
     */
    public static boolean raidAt(ServerLevel level, SchoolSpecialist specialist) {
        // A drill answers true at once, before the cache is read or any raid lookup.
        if (DRILL.contains(specialist.school())) return true;

        // The position to test is the dome centre if set, else the home, else where the specialist
        // stands.
        BlockPos at = specialist.barrierCenter != null ? specialist.barrierCenter
                : specialist.home != null ? specialist.home : specialist.m_20183_();

        // The answer is cached on each specialist for 20 ticks, so barrierTick can ask every tick
        // without a raid lookup each time.
        if (level.m_46467_() < specialist.raidChecked) return specialist.raidSeen;

        specialist.raidChecked = level.m_46467_() + 20;

        // A vanilla raid nearby, or the society raid tied to this site.
        boolean on = false;

        Raid nearby = level.m_8905_().m_37970_(at, 16384);
        if (nearby != null && nearby.m_37782_()
                && !nearby.m_37706_() && !nearby.m_37762_()) on = true;

        // The society site is only looked up when the position passes this level check, and only
        // if no vanilla raid was already found.
        if (!on && level.m_46805_(at)) {
            SocietyRaidData.Site site = SocietyRaids.siteAt(level, at);
            if (site != null && site.raidId != 0) {
                Raid raid = level.m_8905_().m_37958_(site.raidId);
                on = raid != null && raid.m_37782_()
                        && !raid.m_37706_() && !raid.m_37762_();
            }
        }

        specialist.raidSeen = on;
        return on;
    }

    /**
     * Starts or stops a drill: while it runs, the school counts as raided.
     */
    public static void drill(long school, boolean on) {
        if (on) DRILL.add(school);
        else DRILL.remove(school);
    }

    static void barrierTick(SchoolSpecialist kaede) {
        ServerLevel level = (ServerLevel) kaede.m_9236_();
        boolean raid = kaede.raid();
        // She counts as at the yard within 6 blocks; squared distance is compared against 36.
        boolean there = kaede.yard != null
                && kaede.m_20238_(Vec3.m_82539_(kaede.yard)) < 6 * 6;
        float up = kaede.barrier();

        // The dome is raised only once she reaches the yard, but an already raised dome stays up
        // during the raid even if she walks away.
        if (raid && kaede.barrierCenter != null && kaede.barrierRadius > 0 && (there || up > 0)) {
            if (up <= 0) {
                // The announcement is sent only on the tick the dome goes from down to up, to
                // players within 96 blocks of her.
                kaede.showBarrier(kaede.barrierRadius, kaede.barrierCenter);

                for (ServerPlayer player : level.m_6907_())
                    if (player.m_20280_(kaede) < 96.0 * 96.0)
                        player.m_213846_(Component.m_237113_("Kaede: \"Barrier up."
                                + " Nothing cursed crosses it while I stand here.\"")
                                .m_130940_(ChatFormatting.LIGHT_PURPLE));
            }

            // Every second tick is enough to hold the wall.
            if (kaede.f_19797_ % 2 == 0) keepOut(level, kaede.barrierCenter, kaede.barrierRadius);

            // Walking round the edge does not teach it.
            if (kaede.f_19797_ % 40 == 0)
                for (ServerPlayer player : level.m_6907_()) {
                    if (player.m_5833_()) continue;
                    if (insideDome(player.m_20182_(), kaede.barrierCenter, kaede.barrierRadius))
                        GuideFlags.grant(player, "school_barrier");
                }

            // A few sparks above her head.
            if (kaede.f_19797_ % 10 == 0)
                level.m_8767_(VIOLET, kaede.m_20185_(), kaede.m_20186_() + 2.2,
                        kaede.m_20189_(), 3, 0.4, 0.2, 0.4, 0d);

            // Sets a look target two blocks above her eyes and one block to the north, so she
            // gazes up while holding the wall.
            kaede.m_21563_().m_24946_(kaede.m_20185_(), kaede.m_20188_() + 2,
                    kaede.m_20189_() - 1);
            // This return keeps the lowering step below from running while the raid holds.
            return;
        }

        // If a raid is on but she has not reached the yard, the dome stays down and nothing
        // happens here.
        if (up > 0 && !raid) lowerBarrier(kaede);
    }

    /**
     * Lowers the dome.
     */
    public static void lowerBarrier(SchoolSpecialist kaede) {
        // Calling it with the dome already down does nothing, with no sound.
        if (kaede.barrier() <= 0) return;

        // Keep the agreed centre while it sinks.
        kaede.showBarrier(0, kaede.barrierCenterSynced());
        if (kaede.m_9236_() instanceof ServerLevel level)
            level.m_6263_(null, kaede.m_20185_(),
                    kaede.m_20186_(), kaede.m_20189_(),
                    SoundEvents.f_11738_, SoundSource.NEUTRAL, 1.4F, 0.8F);
    }

    /**
     * Pushes hostile mobs out of the dome.
     *
     * @return How many mobs were moved.
     */
    public static int keepOut(ServerLevel level, BlockPos center, float radius) {
        int moved = 0;

        double cx = center.m_123341_() + 0.5;
        double cy = center.m_123342_();
        double cz = center.m_123343_() + 0.5;

        // The search box reaches radius + 4 sideways, 16 below the centre and radius + 4 above it,
        // a little larger than the dome so that edge cases are caught.
        for (Mob mob : level.m_6443_(Mob.class,
                new AABB(cx - radius - 4, cy - 16, cz - radius - 4,
                        cx + radius + 4, cy + radius + 4, cz + radius + 4),
                SchoolSpecialists::kept)) {

            double dx = mob.m_20185_() - cx;
            double dz = mob.m_20189_() - cz;
            // Height below the centre counts as zero, so under the centre the dome acts as a
            // cylinder of the full radius, down to the 16-block search floor.
            double dy = Math.max(0, mob.m_20186_() - cy);

            double d = Math.sqrt(dx * dx + dy * dy + dz * dz);
            if (d >= radius) continue;

            // Right above the centre there is no direction; pick one.
            double h = Math.sqrt(dx * dx + dz * dz);
            if (h < 1.0E-3) {
                dx = 1;
                dz = 0;
                h = 1;
            }

            double out;
            // With radius 10 and a mob 6 up and 3 out: d ≈ 6.7 < 10, ring = sqrt(100 − 36) = 8, so
            // the mob is set 8.9 blocks out along its heading.
            if (dy > 0) {
                // Higher up the dome is narrower; use the ring at this height.
                double ring = Math.sqrt(Math.max(0, radius * radius - dy * dy));
                out = ring + 0.9;
            } else {
                out = radius + 0.9;
            }

            double nx = cx + dx / h * out;
            double nz = cz + dz / h * out;

            mob.m_6021_(nx, mob.m_20186_(), nz);
            Vec3 velocity = mob.m_20184_();
            // Push outwards; keep upward motion, drop downward motion.
            mob.m_20334_(dx / h * 0.25, Math.max(velocity.f_82480_, 0), dz / h * 0.25);
            // The mob's current path is cleared so it does not walk straight back in.
            mob.m_21573_().m_26573_();

            // The post-increment gives particles to the first four mobs moved in a call, while
            // every mob is still counted.
            if (moved++ < 4)
                level.m_8767_(VIOLET, nx, mob.m_20186_() + mob.m_20206_() * 0.5,
                        nz, 6, 0.2, 0.4, 0.2, 0d);
        }

        return moved;
    }

    /**
     * Uses the same dome shape as keepOut, and also rejects points more than 16 blocks below the
     * centre.
     */
    static boolean insideDome(Vec3 at, BlockPos center, float radius) {
        double dx = at.f_82479_ - center.m_123341_() - 0.5;
        double dz = at.f_82481_ - center.m_123343_() - 0.5;
        double dy = Math.max(0, at.f_82480_ - center.m_123342_());
        if (at.f_82480_ < center.m_123342_() - 16) return false;

        return dx * dx + dy * dy + dz * dz < radius * radius;
    }

    /**
     * Hostile enough for the dome to keep out.
     */
    public static boolean kept(Mob mob) {
        // Only living mobs that JujutsuSorcerer.enemy flags are kept out; sorcerers and
        // SchoolPanda are always left inside.
        return mob.m_6084_() && JujutsuSorcerer.enemy(mob)
                && !(mob instanceof JujutsuSorcerer) && !(mob instanceof SchoolPanda);
    }

    /**
     * 0: can learn now, 1: needs a Binding Vow, 2: already known, 3: not possible for this origin.
     */
    public static int learnState(SchoolSpecialist specialist, ServerPlayer player) {
        // The barrier kind teaches lesson 1 (the domain); every other kind maps to lesson 2
        // (reverse).
        byte origin = OriginState.origin(player);
        boolean gojo = SukunaProgress.active(player);
        boolean relink = OriginState.upgraded(player);
        int which = specialist.kind() == SchoolSpecialist.Kind.BARRIER
                ? 1 : 2;

        boolean allowed = which == 1
                ? SpecialistLessons.canLearnDomain(origin)
                : SpecialistLessons.canLearnReverse(origin, gojo);

        // A lesson already learned counts as 2 even if the origin is no longer allowed, but
        // origin-based prior knowledge counts only when allowed. So 2 is checked before 3, and 3
        // before the vow.
        if (SpecialistLessons.learned(player, which)
                || (allowed && SpecialistLessons.alreadyKnown(origin, relink, which))) return 2;
        if (!allowed) return 3;
        // The vow requirement applies only when the first player check is false; otherwise a
        // player with no vow still gets 0.
        if (!player.m_7500_() && player.m_150109_()
                .m_18947_(TojiContent.BINDING_VOW.get()) <= 0) return 1;
        return 0;
    }

    /**
     * Opens the specialist menu for the player.
     */
    public static void openMenu(SchoolSpecialist specialist, ServerPlayer player) {
        // The squared-distance limit 64 means she must be within 8 blocks.
        if (!specialist.m_6084_() || specialist.m_20280_(player) > 64 || player.m_5833_()) return;

        if (specialist.fainted()) {
            // Uses the first word of the kind's full name as her short name, as learn does.
            player.m_5661_(Component.m_237113_(specialist.kind().fullName.split(" ")[0]
                    + " is out cold. Give her a minute."), true);
            return;
        }

        NpcAttention.begin(specialist, player);
        GuideFlags.grant(player, "specialist_met");
        // The tools kind always gets state 0, because she teaches nothing and learnState would map
        // her to lesson 2.
        int learn = specialist.kind() == SchoolSpecialist.Kind.TOOLS
                ? 0 : learnState(specialist, player);

        // The packet carries her UUID, kind ordinal, learn state and the player's origin, which
        // the client needs to draw the menu.
        TojiNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                new SpecialistMenuPacket(specialist.m_20148_(),
                        (byte) specialist.kind().ordinal(), (byte) learn, OriginState.origin(player)));
    }

    /**
     * A button has come back from the client.
     */
    public static void action(ServerPlayer player, UUID id, int action) {
        // Every check from openMenu is repeated here because the UUID and the action come from the
        // client. The specialist is looked up in the player's own level, and a fainted specialist
        // answers no button.
        if (!(player.m_284548_().m_8791_(id) instanceof SchoolSpecialist specialist)
                || !specialist.m_6084_() || specialist.fainted()
                || specialist.m_20280_(player) > 64 || player.m_5833_()) return;

        switch (action) {
            // Action 1 opens trades only for the tools kind; for the others it does nothing.
            case 1 -> {
                if (specialist.kind() == SchoolSpecialist.Kind.TOOLS)
                    GuildTrades.open(specialist, player);
            }
            case 0 -> learn(specialist, player);
            case 2 -> SorcererDialogue.talk(specialist, player);
            default -> {
            }
        }
    }

    public static boolean learn(SchoolSpecialist specialist, ServerPlayer player) {
        if (specialist.kind() == SchoolSpecialist.Kind.TOOLS) return false; // She teaches no technique.

        // The state is computed again rather than trusted from the menu, so a vow spent or a
        // lesson gained since the menu opened is respected.
        int state = learnState(specialist, player);
        String who = specialist.kind().fullName.split(" ")[0];

        if (state != 0) {
            String nope = switch (state) {
                case 1 -> "Bring me a Binding Vow. A technique like this is"
                        + " only taught under a vow.";
                case 2 -> "You already have it. Practise, don't hoard lessons.";
                default -> specialist.kind() == SchoolSpecialist.Kind.BARRIER
                        ? "Only Gojo can open a domain for now. Yours will come in time."
                        : "Without cursed energy there is nothing to turn around."
                        + " Toji's cursed branch could, though.";
            };

            player.m_5661_(Component.m_237113_(who + ": \"" + nope + "\"")
                    .m_130940_(ChatFormatting.LIGHT_PURPLE), false);
            return false;
        }

        // One Binding Vow is taken from the first inventory slot that holds one. learnState has
        // already confirmed that a vow exists unless the player is exempt.
        if (!player.m_7500_()) {
            Inventory inv = player.m_150109_();
            for (int i = 0; i < inv.m_6643_(); i++)
                if (inv.m_8020_(i).m_150930_(TojiContent.BINDING_VOW.get())) {
                    inv.m_8020_(i).m_41774_(1);
                    break;
                }
        }

        int which = specialist.kind() == SchoolSpecialist.Kind.BARRIER
                ? 1 : 2;
        SpecialistLessons.grant(player, which);

        ServerLevel level = player.m_284548_();
        level.m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
                SoundEvents.f_11887_, SoundSource.PLAYERS, 1, 0.8F);
        level.m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
                SoundEvents.f_12513_, SoundSource.PLAYERS, 0.35F, 1.4F);
        // Lesson 1 uses the violet dust; lesson 2 uses a near-white dust built here.
        level.m_8767_(which == 1 ? VIOLET
                        : new DustParticleOptions(new Vector3f(0.95F, 1, 0.97F), 1.2F),
                player.m_20185_(), player.m_20186_() + 1, player.m_20189_(),
                50, 0.6, 0.9, 0.6, 0.02);
        level.m_8767_(ParticleTypes.f_123809_, player.m_20185_(),
                player.m_20186_() + 1.5, player.m_20189_(), 40, 0.5, 0.5, 0.5, 0.4);

        String line = which == 1
                ? "The vow is sealed. Close your hand, fill the space with yourself,"
                + " and it becomes yours: Unlimited Void is open to you now."
                : "Vow accepted. Negative times negative: turn the energy around and"
                + " it heals. It is in your technique wheel now.";
        player.m_213846_(Component.m_237113_(who + ": \"" + line + "\"")
                .m_130940_(ChatFormatting.LIGHT_PURPLE));
        player.m_213846_(Component.m_237113_(which == 1
                        ? "Learned: Domain Expansion (Unlimited Void)"
                        : "Learned: Reverse Cursed Technique")
                .m_130940_(ChatFormatting.GOLD));

        // The technique wheel is always resynced after a lesson; the Gojo ability state is
        // resynced only for Gojo-origin players.
        TechniqueWheel.sync(player);
        if (OriginState.origin(player) == OriginState.GOJO) GojoAbility.sync(player);
        return true;
    }


    /**
     * Clears the static return times and drills, so a later server in the same process does not
     * inherit another world's state.
     */
    @SubscribeEvent
    public static void stopped(ServerStoppedEvent event) {
        BACK.clear();
        DRILL.clear();
    }

    private SchoolSpecialists() {
    }
}

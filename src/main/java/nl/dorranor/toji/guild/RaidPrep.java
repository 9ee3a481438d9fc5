/*
 * Drives each town's pre-raid countdown from a server tick handler that runs every tenth tick.
 * When a pending raid comes within COUNTDOWN ticks, begin parks the guild raid time at HOLD and
 * stores the countdown end in the town's quest state. Later checks ring the bell, post defenders
 * and re-send the countdown until it runs out and the hold is released. While the linked raid is
 * live, guild staff are swapped for StaffFighter entities, which are removed when it stops. When
 * raidResult is 1 and witchHome is 2, participants get a revival flag.
 */
package nl.dorranor.toji.guild;

import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.raid.Raid;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.PacketDistributor;

import nl.dorranor.toji.TojiContent;
import nl.dorranor.toji.network.RaidCountdownPacket;
import nl.dorranor.toji.network.TojiNetwork;
import nl.dorranor.toji.village.JujutsuSorcerer;
import nl.dorranor.toji.village.SorcererHead;

/**
 * Runs the countdown before a town raid: rings the bell, sends the defenders to their posts, puts the guild staff
 * out as fighters while the raid is live and has Elowen brew revivals after a won raid.
 */
@Mod.EventBusSubscriber(modid = "tojisurvival")
public final class RaidPrep {

    /** Parks raidAt while the countdown runs — further out than any world clock reaches. */
    static final long HOLD = (1L << 61) - 1;
    /** Countdown length in ticks. */
    static final int COUNTDOWN = 600;

    /**
     * Fetches the town's quest state by id; tick calls it only when a countdown must start, and
     * otherwise uses townIfPresent and skips towns with no state.
     */
    private static PersonalQuestData.TownState state(ServerLevel level, GuildData.Town town) {
        return PersonalQuestData.get(level).town(town.id());
    }

    /** A raid was scheduled {@code ticksAhead} from now. */
    public static void scheduled(ServerLevel level, GuildData.Town town, long ticksAhead) {
        PersonalQuestData.TownState townState = state(level, town);
        // raidDue is on the game clock read here; tick begins the countdown once now reaches
        // raidDue - COUNTDOWN, so a raid scheduled 1000 ticks ahead starts counting 400 ticks from
        // now, and one under 600 ahead starts at the next check.
        townState.raidDue = level.m_46467_() + ticksAhead;
        // Reset to 0 because tick only begins a countdown while raidCountdown is 0.
        townState.raidCountdown = 0;
        PersonalQuestData.get(level).m_77762_();
    }

    /** Marks that a staff fighter of this town fell. */
    static void staffFell(ServerLevel level, long town) {
        // townIfPresent means a fighter of a town without quest state changes nothing; endFighters
        // reads the flag to grant a revival.
        PersonalQuestData.TownState townState = PersonalQuestData.get(level).townIfPresent(town);
        if (townState != null) {
            townState.staffFell = true;
            PersonalQuestData.get(level).m_77762_();
        }
    }

    /** Players in this level within 48 blocks of the town's bounds. */
    private static List<ServerPlayer> townPlayers(ServerLevel level, GuildData.Town town) {
        BoundingBox bounds = town.bounds;
        // Only x and z are tested, so height is ignored; bounds are widened by 48 on each side,
        // e.g. a town spanning x 100..160 accepts players from x 52 to 208.
        return level.m_6907_().stream()
                .filter(player -> player.m_20185_() >= bounds.m_162395_() - 48 && player.m_20185_() <= bounds.m_162399_() + 48
                        && player.m_20189_() >= bounds.m_162398_() - 48 && player.m_20189_() <= bounds.m_162401_() + 48).toList();
    }

    /** Rings the bell at the guild hall for a reopened town (the center otherwise) and at the center. */
    private static void bell(ServerLevel level, GuildData.Town town) {
        BlockPos at = town.newGuild() ? GuildHall.entrance(town) : town.center;
        // Two sounds at volume 2.5, the first slightly lower pitched; without a new guild both
        // play at the center.
        level.m_5594_(null, at, SoundEvents.f_11699_, SoundSource.BLOCKS, 2.5f, 0.9f);
        level.m_5594_(null, town.center, SoundEvents.f_11699_, SoundSource.BLOCKS, 2.5f, 1.0f);
    }

    private static void announce(ServerLevel level, GuildData.Town town, long end) {
        for (ServerPlayer player : townPlayers(level, town)) {
            // Each nearby player receives the absolute end tick with the label, so the time left
            // can be shown; townPlayers is re-run on each call, so players who arrive
            // mid-countdown are included on the next announce.
            TojiNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                    new RaidCountdownPacket(end, "The warband arrives in"));
        }
    }

    /** Starts the countdown and parks the raid until it runs out. */
    private static void begin(ServerLevel level, GuildData.Town town, PersonalQuestData.TownState townState) {
        // end is an absolute tick on the game clock; tick subtracts now from it to get the ticks
        // left.
        long end = level.m_46467_() + COUNTDOWN;
        townState.raidCountdown = end;
        // Parking raidAt at HOLD keeps the raid pending but beyond the held threshold in tick, so
        // its own due test stays false until the countdown releases it.
        town.raidAt = HOLD;
        GuildData.get(level).m_77762_();
        PersonalQuestData.get(level).m_77762_();
        bell(level, town);
        announce(level, town, end);
        for (ServerPlayer player : townPlayers(level, town)) {
            player.m_213846_(Component.m_237113_("The guild bell rings! The defenders take their posts around the plaza.")
                    .m_130940_(ChatFormatting.GOLD));
        }
    }

    /** Every free sorcerer within the town walks to a ring around the center. */
    private static void posts(ServerLevel level, GuildData.Town town) {
        BoundingBox bounds = town.bounds;
        // The box spans the town bounds at full level height, +1 on the maxima so the last block
        // column is inside; the filter keeps sorcerers passing the first two entity checks, with
        // m_5448_ null, that are neither a SorcererHead nor a school member.
        List<JujutsuSorcerer> defenders = level.m_6443_(JujutsuSorcerer.class,
                new AABB(bounds.m_162395_(), level.m_141937_(), bounds.m_162398_(),
                        bounds.m_162399_() + 1, level.m_151558_(), bounds.m_162401_() + 1),
                candidate -> candidate.m_6084_() && !candidate.m_5803_() && candidate.m_5448_() == null
                        && !(candidate instanceof SorcererHead) && !candidate.schoolMember());
        // Sorting by UUID gives each defender the same slot on every call while the set is
        // unchanged; otherwise the query order could reshuffle posts every 40 ticks.
        defenders.sort(Comparator.comparing(Entity::m_20148_));
        // The floor of 1 only avoids a zero divisor; with no defenders the loop does nothing.
        int n = Math.max(1, defenders.size());
        for (int i = 0; i < defenders.size(); i++) {
            JujutsuSorcerer mob = defenders.get(i);
            // Defenders are spread evenly around the circle and the radius cycles 9, 13, 17 by
            // index; with 5 defenders, index 2 stands at 144 degrees and 17 blocks out, index 3 at
            // 216 degrees and 9 blocks out.
            double angle = 2 * Math.PI * i / n;
            int radius = 9 + (i % 3) * 4;
            int x = town.center.m_123341_() + (int) Math.round(Math.cos(angle) * radius);
            int z = town.center.m_123343_() + (int) Math.round(Math.sin(angle) * radius);
            // A post failing the level's m_46805_ check at center height is skipped, and that
            // defender keeps its current movement.
            if (!level.m_46805_(new BlockPos(x, town.center.m_123342_(), z))) {
                continue;
            }
            int y = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
            // A post whose surface (leaves ignored) lies more than 10 blocks above or below the
            // center's y is skipped.
            if (Math.abs(y - town.center.m_123342_()) > 10) {
                continue;
            }
            // Walks to the middle of the post's block at speed factor 1.15.
            mob.m_21573_().m_26519_(x + 0.5, y, z + 0.5, 1.15);
        }
    }

    private static void spawnFighters(ServerLevel level, GuildData.Town town, PersonalQuestData.TownState townState) {
        // staffCycle is set before the repaired-hall check, so tick does not retry every pass for
        // a hall that sends no one, and endFighters still runs when the raid stops.
        townState.staffCycle = town.raidCycle;
        townState.staffFell = false;
        PersonalQuestData.get(level).m_77762_();
        // Only a repaired guild hall sends its staff out.
        if (!town.newGuild() || !town.guildRepaired) {
            return;
        }
        // Hall bounds grown by 3 on each side; the AABB adds 1 to the maxima so the outer blocks
        // are included.
        BoundingBox hall = GuildHall.bounds(town).m_191961_(3);
        AABB box = new AABB(hall.m_162395_(), hall.m_162396_(), hall.m_162398_(), hall.m_162399_() + 1, hall.m_162400_() + 1, hall.m_162401_() + 1);
        BlockPos out = GuildHall.local(town, new BlockPos(-3, 0, 12));
        BlockPos front = new BlockPos(out.m_123341_(),
                level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, out.m_123341_(), out.m_123343_()), out.m_123343_());
        for (Innkeeper staff : level.m_6443_(Innkeeper.class, box, LivingEntity::m_6084_)) {
            StaffFighter fighter = TojiContent.STAFF_FIGHTER.get().m_20615_(level);
            // Creation may yield null; that staff member then stays visible and in place.
            if (fighter == null) {
                continue;
            }
            // Each live Innkeeper found becomes one fighter: a Barmaid becomes MIRA, any other
            // AYAME.
            int role = staff instanceof Barmaid ? StaffFighter.MIRA : StaffFighter.AYAME;
            fighter.m_7678_(front.m_123341_() + 0.5 + (role == StaffFighter.MIRA ? 1.5 : -1.5), front.m_123342_(), front.m_123343_() + 0.5,
                    GuildHall.staffYaw(town), 0f);
            fighter.setup(role, town.id(), town.raidCycle, town.center);
            // The staff member is hidden and tagged TojiAway only if the fighter joined the level;
            // endFighters finds the staff to restore by that tag.
            if (level.m_7967_(fighter)) {
                // The staff member stays hidden while the fighter is out.
                staff.m_6842_(true);
                staff.getPersistentData().m_128379_("TojiAway", true);
                level.m_8767_(ParticleTypes.f_123796_, fighter.m_20185_(), fighter.m_20186_() + 1, fighter.m_20189_(),
                        8, 0.4, 0.5, 0.4, 0.02);
            }
        }
    }

    /** The raid is over: the fighters leave and the hidden staff come back. */
    private static void endFighters(ServerLevel level, GuildData.Town town, PersonalQuestData.TownState townState) {
        BoundingBox bounds = town.bounds;
        // The search reaches 64 blocks past the town bounds at full height, so fighters that left
        // town are still removed; only fighters whose townId matches are taken.
        AABB box = new AABB(bounds.m_162395_() - 64, level.m_141937_(), bounds.m_162398_() - 64,
                bounds.m_162399_() + 65, level.m_151558_(), bounds.m_162401_() + 65);
        for (StaffFighter fighter : level.m_6443_(StaffFighter.class, box,
                candidate -> candidate.townId() == town.id())) {
            fighter.m_146870_();
        }
        // Only a town with a new guild can have hidden staff, since spawnFighters returns early
        // otherwise.
        if (town.newGuild()) {
            BoundingBox hall = GuildHall.bounds(town).m_191961_(3);
            for (Innkeeper staff : level.m_6443_(Innkeeper.class,
                    new AABB(hall.m_162395_(), hall.m_162396_(), hall.m_162398_(), hall.m_162399_() + 1, hall.m_162400_() + 1, hall.m_162401_() + 1),
                    npc -> npc.getPersistentData().m_128471_("TojiAway"))) {
                staff.m_6842_(false);
                staff.getPersistentData().m_128473_("TojiAway");
            }
        }
        // A staff member who fell is revived once the raid ends.
        if (townState.staffFell) {
            townState.staffRevived = true;
            townState.staffRevivedAt = level.m_46467_();
        }
        // Clearing staffCycle stops tick from calling endFighters again; the next live raid cycle
        // sends fighters out anew.
        townState.staffCycle = 0;
        townState.staffFell = false;
        PersonalQuestData.get(level).m_77762_();
    }

    /** Every player who took part in this raid cycle gets a revival brew ready at Elowen's. */
    private static void brewRevivals(ServerLevel level, GuildData.Town town, PersonalQuestData.TownState townState) {
        PersonalQuestData personal = PersonalQuestData.get(level);
        // Stored first so tick does not brew again for this raid cycle.
        townState.revivalCycle = town.raidCycle;
        // Participants are players with recorded raid kills plus every registered player whose
        // raidCycle equals this cycle; the set drops duplicates, so each gets one flag and one
        // message.
        HashSet<UUID> ids = new HashSet<>(town.raidKills.keySet());
        town.players.forEach((id, player) -> {
            if (player.raidCycle == town.raidCycle) {
                ids.add(id);
            }
        });
        for (UUID id : ids) {
            personal.player(town.id(), id).revivalReady = true;
            // The flag is set for offline players too; only online players get the chat message.
            ServerPlayer player = level.m_7654_().m_6846_().m_11259_(id);
            if (player != null) {
                player.m_213846_(Component.m_237113_("Elowen: Not bad out there. Come and see me: I brewed you "
                        + "something for the next time a friend falls.").m_130940_(ChatFormatting.LIGHT_PURPLE));
            }
        }
        personal.m_77762_();
    }

    @SubscribeEvent
    public static void tick(TickEvent.ServerTickEvent event) {
        // Runs at END phase on every tenth server tick, so all timings below are tested in 10-tick
        // steps.
        if (event.phase != TickEvent.Phase.END || event.getServer().m_129921_() % 10 != 0) {
            return;
        }
        for (ServerLevel level : event.getServer().m_129785_()) {
            PersonalQuestData personal = PersonalQuestData.get(level);
            long now = level.m_46467_();
            for (GuildData.Town town : GuildData.get(level).towns()) {
                // pending: a raid time is set, no raid entity is linked and no result is recorded.
                boolean pending = town.raidAt >= 0 && town.raidId == 0 && town.raidResult == 0;
                PersonalQuestData.TownState townState = personal.townIfPresent(town.id());
                // A countdown starts only when none is stored (0); the -1 left after the bell
                // blocks a restart for the same pending raid.
                if (pending && (townState == null || townState.raidCountdown == 0)) {
                    boolean held = town.raidAt >= (1L << 60) - 1;
                    // Parsed as (!held && raidAt reached) || raidDue reached: a held raidAt skips
                    // the first test while a scheduled raidDue can still fire; raidAt is compared
                    // with m_46468_, raidDue with the game time in now, e.g. raidAt 24000 begins
                    // once m_46468_ reads 23400.
                    boolean due = !held && level.m_46468_() >= town.raidAt - COUNTDOWN
                            || townState != null && townState.raidDue > 0 && now >= townState.raidDue - COUNTDOWN;
                    // The countdown waits until the town center passes the m_46805_ check.
                    if (due && level.m_46805_(town.center)) {
                        if (townState == null) {
                            townState = state(level, town);
                        }
                        begin(level, town, townState);
                    }
                }
                if (townState == null) {
                    continue;
                }
                // A countdown with no pending raid left is cleared.
                if (townState.raidCountdown != 0 && !pending) {
                    townState.raidCountdown = 0;
                    personal.m_77762_();
                } else if (townState.raidCountdown > 0) {
                    long left = townState.raidCountdown - now;
                    // When time is up, raidAt takes the current m_46468_ value, releasing the hold
                    // so the raid is due at once; raidDue is cleared so the scheduled path can't
                    // begin again.
                    if (left <= 0) {
                        town.raidAt = level.m_46468_();
                        townState.raidCountdown = -1;   // the bell rang; don't re-fire
                        townState.raidDue = 0;
                        GuildData.get(level).m_77762_();
                        personal.m_77762_();
                        bell(level, town);
                    } else {
                        // With checks 10 ticks apart, a remainder under 10 matches about one check
                        // per 100 ticks for bell and announce and one per 40 for posts; e.g. left
                        // 500 rings and announces, left 480 posts.
                        if (left % 100 < 10) {
                            bell(level, town);
                        }
                        if (left % 40 < 10) {
                            posts(level, town);
                        }
                        if (left % 100 < 10) {
                            announce(level, town, townState.raidCountdown);
                        }
                    }
                }
                // raidId 0 means no linked raid; a failed lookup also counts as not live.
                Raid raid = town.raidId != 0 ? level.m_8905_().m_37958_(town.raidId) : null;
                // live needs the raid found, both of its end checks false and no recorded result.
                boolean live = raid != null && !raid.m_37706_() && !raid.m_37762_() && town.raidResult == 0;
                // staffCycle differing from raidCycle means this cycle's fighters haven't been
                // sent; spawnFighters sets it, so this fires once per cycle.
                if (live && townState.staffCycle != town.raidCycle && level.m_46805_(town.center)) {
                    spawnFighters(level, town, townState);
                }
                // Any pass after the raid stops being live, including when the raid can't be
                // found, recalls the fighters.
                if (townState.staffCycle != 0 && !live) {
                    endFighters(level, town, townState);
                }
                if (town.raidResult == 1 && town.raidCycle != townState.revivalCycle) {
                    // Without witchHome 2 revivalCycle is left unchanged, so the check repeats
                    // each pass and brews later if witchHome becomes 2.
                    if (townState.witchHome == 2) {
                        brewRevivals(level, town, townState);
                    }
                }
            }
        }
    }

    private RaidPrep() {
    }
}

/*
 * Runs consenting 1v1 duels from command to cleanup. `/duel` stores a pending challenge under the
 * target's UUID, and accepting it builds a shared Duel record. That record is registered under
 * both fighters in ACTIVE and appended to DUELS. Each server tick walks every duel through
 * PREPARING, COUNTDOWN, FIGHT and ROUND_END until finish() marks it FINISHED; cleanup() runs after
 * a short pause, returns the fighters home and closes the dojo. Forge event hooks read ACTIVE to
 * block damage across duels, turn killing blows into lost rounds and end a duel on logout.
 */
package nl.dorranor.toji.duel;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;

import nl.dorranor.toji.domain.DomainArenas;
import nl.dorranor.toji.guild.GuildData;
import nl.dorranor.toji.origins.OriginState;
import nl.dorranor.toji.origins.PowerRegistry;
import nl.dorranor.toji.rpg.ClaimGuard;
import nl.dorranor.toji.rpg.RpgConfig;
import nl.dorranor.toji.rpg.RpgNetwork;
import nl.dorranor.toji.rpg.RpgStats;

/**
 * 1v1 duels between consenting players. A duel raises a dojo arena around
 * the fighters; when it does not stand, a particle ring and a server-side
 * leash keep them inside. Best of N rounds.
 */
public final class Duels {

    /**
     * A pending challenge is stored under the target's UUID; expires is an absolute game time,
     * compared against the level's game time on accept.
     */
    private record Challenge(UUID from, UUID to, int bestOf, boolean domains, long expires) { }

    /**
     * Phases advance PREPARING, then COUNTDOWN, FIGHT, ROUND_END, and back to COUNTDOWN for the
     * next round; FINISHED is held for FINISH_PAUSE ticks before cleanup removes the duel.
     */
    private enum Phase { PREPARING, COUNTDOWN, FIGHT, ROUND_END, FINISHED }

    /**
     * One mutable instance per duel, reached both through ACTIVE (once per fighter) and through
     * the DUELS list; homes and yaws are captured at creation so cleanup can return the fighters.
     */
    private static final class Duel {
        final UUID a, b;
        final String nameA, nameB;
        final int bestOf;
        final boolean domains;
        final ResourceKey<net.minecraft.world.level.Level> dimension;
        final Vec3 homeA, homeB;
        final float yawA, yawB;

        /**
         * Also the point the ring is drawn around, the leash radius is measured from, the victory
         * message is broadcast around and the town stat is looked up at.
         */
        Vec3 center;          // arena centre (schematic floor level when intact)
        double ringRadius;
        /**
         * Handle of the raised dojo; null when no dojo was requested, raising failed, or
         * closeArena has run.
         */
        @Nullable UUID arena;
        Vec3 spawnA, spawnB;

        /**
         * Round wins per side; round also advances after a drawn round, so the round shown can
         * exceed winsA + winsB + 1.
         */
        int winsA, winsB;
        int round = 1;
        Phase phase = Phase.PREPARING;
        /**
         * Ticks since the current phase began; step increments it first, and every phase change
         * resets it to 0.
         */
        int timer;
        /**
         * Counts ticks of the current round's fight for the time limit; beginRound resets it.
         */
        int fightTicks;
        @Nullable UUID winner;
        /**
         * True only after prepare saw the dojo standing and moved the spawns into it; it switches
         * the leash to the dojo box and lets cleanup send the fighters home.
         */
        boolean standing;

        Duel(ServerPlayer pa, ServerPlayer pb, int bestOf, boolean domains) {
            this.a = pa.getUUID();
            this.b = pb.getUUID();
            this.nameA = pa.getGameProfile().getName();
            this.nameB = pb.getGameProfile().getName();
            this.bestOf = bestOf;
            this.domains = domains;
            this.dimension = pa.level().dimension();
            this.homeA = pa.position();
            this.homeB = pb.position();
            this.yawA = pa.getYRot();
            this.yawB = pb.getYRot();
            // Until a dojo stands, the centre is the midpoint of both starting positions and each
            // fighter respawns where they stood.
            this.center = homeA.add(homeB).scale(0.5);
            this.spawnA = homeA;
            this.spawnB = homeB;
        }

        /**
         * Majority of bestOf: 1 needs 1, 3 needs 2, 5 needs 3, 7 needs 4.
         */
        int needed() { return bestOf / 2 + 1; }

        /**
         * Any id that is not a yields a, so it assumes the id belongs to this duel.
         */
        UUID other(UUID id) { return id.equals(a) ? b : a; }

        String name(UUID id) { return id.equals(a) ? nameA : nameB; }

        String rules() {
            return "Best of " + bestOf + " · " + (domains ? "domains allowed" : "no domains");
        }
    }

    /**
     * Schematic key handed to DomainArenas for both the placement check and the raise.
     */
    private static final ResourceLocation DOJO = new ResourceLocation("tojisurvival", "companion_trial/dojo");
    private static final int DOJO_HALF = 19;       // half width of the dojo schematic
    private static final int DOJO_STAND = 2;       // height of the dojo floor above its origin
    private static final double CHALLENGE_RANGE = 48.0;
    /**
     * Timings are in server ticks at 20 per second: challenges last 60 s, the dojo gets 30 s to
     * rise, the countdown is 3 s, round pause 3 s and finish pause 4 s.
     */
    private static final int CHALLENGE_TICKS = 20 * 60;
    private static final int PREPARE_LIMIT = 20 * 30;
    private static final int COUNTDOWN = 60;
    private static final int ROUND_PAUSE = 60;
    private static final int FINISH_PAUSE = 80;

    /**
     * Keyed by target, so a target holds at most one open challenge and a newer one replaces the
     * older, whoever sent it.
     */
    private static final Map<UUID, Challenge> CHALLENGES = new ConcurrentHashMap<>();
    /**
     * Both fighters map to the same Duel, giving event handlers a constant-time lookup from either
     * player.
     */
    private static final Map<UUID, Duel> ACTIVE = new ConcurrentHashMap<>();
    /**
     * Iteration list for the tick; tick copies it first because cleanup removes entries while
     * duels are being stepped.
     */
    private static final List<Duel> DUELS = new ArrayList<>();

    private Duels() { }

    // ---------------------------------------------------------------------
    // Events / integration

    /**
     * PvP verdict for duelists: they may only hurt their own opponent, and
     * only while a round is being fought. Null when neither player is in a
     * duel, so the normal rules apply.
     */
    @Nullable
    public static Boolean pvpOverride(Player attacker, Player target) {
        // Null means vanilla rules apply: client side, missing players and self-damage are never
        // overridden.
        if (attacker == null || target == null || attacker.level().isClientSide()
                || attacker == target) return null;
        Duel da = ACTIVE.get(attacker.getUUID());
        Duel dt = ACTIVE.get(target.getUUID());
        if (da == null && dt == null) return null;
        // False when only one side is dueling or they are in different duels, so outsiders and
        // duelists cannot hurt each other.
        if (da == null || da != dt) return false;
        // Opponents may only hurt each other during FIGHT; preparation, countdown, the round pause
        // and the finish pause all block damage.
        return da.phase == Phase.FIGHT;
    }

    /** True when the player's duel does not allow domains. */
    public static boolean forbidsDomain(Player player) {
        // Players outside a duel are never forbidden here.
        Duel duel = ACTIVE.get(player.getUUID());
        return duel != null && !duel.domains;
    }

    public static boolean inDuel(Player player) {
        return ACTIVE.containsKey(player.getUUID());
    }

    // ---------------------------------------------------------------------
    // Commands

    public static void registerCommand(CommandDispatcher<CommandSourceStack> dispatcher) {
        // Grammar: /duel accept|decline|forfeit, or /duel <player> [bestOf 1..7]
        // [domains|nodomains]; omitted options mean best of 3 without domains.
        dispatcher.register(Commands.literal("duel")
                .then(Commands.literal("accept")
                        .executes(ctx -> accept(ctx.getSource().getPlayerOrException())))
                .then(Commands.literal("decline")
                        .executes(ctx -> decline(ctx.getSource().getPlayerOrException())))
                .then(Commands.literal("forfeit")
                        .executes(ctx -> forfeit(ctx.getSource().getPlayerOrException())))
                .then(Commands.argument("player", EntityArgument.player())
                        .executes(ctx -> challenge(ctx, 3, false))
                        .then(Commands.argument("bestOf", IntegerArgumentType.integer(1, 7))
                                .executes(ctx -> challenge(ctx, IntegerArgumentType.getInteger(ctx, "bestOf"), false))
                                .then(Commands.literal("domains")
                                        .executes(ctx -> challenge(ctx, IntegerArgumentType.getInteger(ctx, "bestOf"), true)))
                                .then(Commands.literal("nodomains")
                                        .executes(ctx -> challenge(ctx, IntegerArgumentType.getInteger(ctx, "bestOf"), false))))));
    }

    private static int challenge(CommandContext<CommandSourceStack> ctx, int bestOf, boolean domains)
            throws CommandSyntaxException {
        ServerPlayer from = ctx.getSource().getPlayerOrException();
        ServerPlayer to = EntityArgument.getPlayer(ctx, "player");
        // Even counts are rounded up so a majority always exists: 2 becomes 3, 6 becomes 7; the
        // argument range keeps the result at most 7.
        if (bestOf % 2 == 0) bestOf++;
        String problem = problem(from, to);
        if (problem != null) {
            from.sendSystemMessage(Component.literal(problem).withStyle(ChatFormatting.RED));
            return 0;
        }
        // Overwrites any earlier challenge to the same target; expiry is the current game time
        // plus 1200 ticks.
        CHALLENGES.put(to.getUUID(), new Challenge(from.getUUID(), to.getUUID(), bestOf, domains,
                from.serverLevel().getGameTime() + CHALLENGE_TICKS));
        // Built here with the same wording as Duel.rules(), because no Duel exists yet.
        String rules = "Best of " + bestOf + " · " + (domains ? "domains allowed" : "no domains");
        from.sendSystemMessage(Component.literal("Duel challenge sent to " + to.getGameProfile().getName()
                + " (" + rules + ").").withStyle(ChatFormatting.GOLD));
        MutableComponent message = Component.literal(from.getGameProfile().getName()
                + " challenges you to a duel (" + rules + "). ").withStyle(ChatFormatting.GOLD);
        // The buttons run the same accept and decline subcommands as typed commands, so clicking
        // goes through identical checks.
        message.append(button("[Accept]", "/duel accept", ChatFormatting.GREEN));
        message.append(Component.literal(" "));
        message.append(button("[Decline]", "/duel decline", ChatFormatting.RED));
        to.sendSystemMessage(message);
        return 1;
    }

    /**
     * Bold, coloured chat text that runs the given command when clicked.
     */
    private static MutableComponent button(String text, String command, ChatFormatting color) {
        return Component.literal(text).withStyle(Style.EMPTY.withColor(color).withBold(true)
                .withClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, command)));
    }

    /**
     * Returns the first blocking reason or null; it runs both when challenging and again on
     * accept, since either player may have changed state during the minute.
     */
    @Nullable
    private static String problem(ServerPlayer a, ServerPlayer b) {
        if (a == b) return "You cannot duel yourself.";
        if (!a.server.isPvpAllowed()) return "PvP is disabled on this server (pvp=false in server.properties).";
        if (inDuel(a)) return "You are already in a duel.";
        if (inDuel(b)) return b.getGameProfile().getName() + " is already in a duel.";
        if (a.isSpectator() || b.isSpectator()) return "Spectators cannot duel.";
        // Compares squared distance against 48 squared (2304) to avoid a square root; different
        // levels fail at once.
        if (a.level() != b.level() || a.distanceToSqr(b) > CHALLENGE_RANGE * CHALLENGE_RANGE) {
            return "Stand within " + (int) CHALLENGE_RANGE + " blocks of each other to duel.";
        }
        return null;
    }

    private static int accept(ServerPlayer player) {
        // The challenge is removed before validation, so an expired or rejected accept consumes it
        // and the challenger must ask again.
        Challenge challenge = CHALLENGES.remove(player.getUUID());
        if (challenge == null || challenge.expires < player.serverLevel().getGameTime()) {
            player.sendSystemMessage(Component.literal("You have no open duel challenge.")
                    .withStyle(ChatFormatting.RED));
            return 0;
        }
        // An offline challenger is not found in the player list and yields null.
        ServerPlayer from = player.server.getPlayerList().getPlayer(challenge.from);
        if (from == null) {
            player.sendSystemMessage(Component.literal("The challenger has left.").withStyle(ChatFormatting.RED));
            return 0;
        }
        // The challenger is passed first and so becomes side a of the duel.
        String problem = problem(from, player);
        if (problem != null) {
            player.sendSystemMessage(Component.literal(problem).withStyle(ChatFormatting.RED));
            return 0;
        }
        start(from, player, challenge.bestOf, challenge.domains);
        return 1;
    }

    private static int decline(ServerPlayer player) {
        // Removes whatever challenge is stored, without an expiry check; the challenger is only
        // told if online.
        Challenge challenge = CHALLENGES.remove(player.getUUID());
        if (challenge == null) {
            player.sendSystemMessage(Component.literal("You have no open duel challenge."));
            return 0;
        }
        ServerPlayer from = player.server.getPlayerList().getPlayer(challenge.from);
        if (from != null) {
            from.sendSystemMessage(Component.literal(player.getGameProfile().getName() + " declined your duel.")
                    .withStyle(ChatFormatting.GRAY));
        }
        player.sendSystemMessage(Component.literal("Duel declined.").withStyle(ChatFormatting.GRAY));
        return 1;
    }

    /**
     * A duel in its finish pause counts as no duel, so nobody can forfeit twice; otherwise the
     * opponent wins.
     */
    private static int forfeit(ServerPlayer player) {
        Duel duel = ACTIVE.get(player.getUUID());
        if (duel == null || duel.phase == Phase.FINISHED) {
            player.sendSystemMessage(Component.literal("You are not in a duel."));
            return 0;
        }
        finish(player.server, duel, duel.other(player.getUUID()),
                duel.name(player.getUUID()) + " forfeited");
        return 1;
    }

    // ---------------------------------------------------------------------
    // Starting a duel (arena raise)

    private static void start(ServerPlayer pa, ServerPlayer pb, int bestOf, boolean domains) {
        Duel duel = new Duel(pa, pb, bestOf, domains);
        ServerLevel level = pa.serverLevel();
        // The radius is the configured value (default 20) or half the fighters' distance plus 4,
        // whichever is larger: players 50 apart give 25 + 4 = 29.
        duel.ringRadius = Math.max(RpgConfig.num(RpgConfig.DUEL_RING_RADIUS, 20),
                Math.sqrt(pa.distanceToSqr(pb)) / 2.0 + 4.0);

        // An arena handle only starts the raise; the duel stays PREPARING until prepare sees the
        // dojo standing or failed.
        if (RpgConfig.on(RpgConfig.DUEL_ARENA, true)) {
            duel.arena = raiseArena(level, pa, pb, duel);
        }

        // Registering right away means pvpOverride now blocks all damage between the pair while
        // the duel prepares.
        ACTIVE.put(duel.a, duel);
        ACTIVE.put(duel.b, duel);
        DUELS.add(duel);
        LogUtils.getLogger().info("Duel {} vs {} started ({}, arena {})",
                duel.nameA, duel.nameB, duel.rules(), duel.arena);

        // Each fighter gets a title card describing the other one.
        card(pa, pb, duel);
        card(pb, pa, duel);
        for (ServerPlayer p : List.of(pa, pb)) {
            p.sendSystemMessage(Component.literal("Duel: " + duel.nameA + " vs " + duel.nameB
                    + " — " + duel.rules()
                    + (duel.arena != null ? ". The dojo is rising..." : ". Stay inside the ring."))
                    .withStyle(ChatFormatting.GOLD));
        }
    }

    /**
     * The card shows the opponent's RPG title, else the name key of their origin power when it is
     * valid, else "Challenger".
     */
    private static void card(ServerPlayer viewer, ServerPlayer opponent, Duel duel) {
        String title = RpgStats.title(opponent);
        if (title.isEmpty()) {
            byte origin = OriginState.origin(opponent);
            title = PowerRegistry.valid(origin) ? PowerRegistry.get(origin).nameKey() : "Challenger";
        }
        RpgNetwork.send(viewer, new RpgNetwork.TitleCard(1, "DUEL",
                opponent.getGameProfile().getName(), title, duel.rules()));
    }

    /**
     * Raise the dojo around the pair when neither player's claims forbid it.
     * Any failure returns null and the duel falls back to a ring and leash.
     */
    @Nullable
    private static UUID raiseArena(ServerLevel level, ServerPlayer pa, ServerPlayer pb, Duel duel) {
        // Horizontally centred between the fighters at the lower player's feet height, so the dojo
        // floor matches the lower ground.
        BlockPos center = BlockPos.containing(duel.center.x,
                Math.min(pa.getY(), pb.getY()), duel.center.z);
        // Both players' claim checks cover DOJO_HALF + 2 = 21 blocks around the centre; any
        // objection drops the dojo silently.
        if (ClaimGuard.areaReason(pa, level, center, DOJO_HALF + 2) != null) return null;
        if (ClaimGuard.areaReason(pb, level, center, DOJO_HALF + 2) != null) return null;
        // Shifting by 19 on x and z and 2 down puts the schematic's centre and floor at the chosen
        // centre.
        BlockPos origin = center.offset(-DOJO_HALF, -DOJO_STAND, -DOJO_HALF);
        try {
            String rejection = DomainArenas.reject(level, origin, DOJO);
            if (rejection != null) {
                pa.sendSystemMessage(Component.literal("No dojo here (" + rejection + ") — using a ring.")
                        .withStyle(ChatFormatting.GRAY));
                return null;
            }
            // The tag marks the arena as a duel dojo and records both names; it is passed to open
            // together with both fighters' UUIDs.
            CompoundTag data = new CompoundTag();
            data.putBoolean("Duel", true);
            data.putString("A", duel.nameA);
            data.putString("B", duel.nameB);
            return DomainArenas.open(level, origin, DOJO, List.of(duel.a, duel.b), data);
        } catch (RuntimeException error) {
            LogUtils.getLogger().warn("Duel arena could not rise at {}", origin, error);
            return null;
        }
    }

    // ---------------------------------------------------------------------
    // Tick

    public static void tick(TickEvent.ServerTickEvent event) {
        // Acts once per tick, at the END phase, and does nothing while no duel exists.
        if (event.phase != TickEvent.Phase.END || DUELS.isEmpty()) return;
        net.minecraft.server.MinecraftServer server = event.getServer();
        // Iterates a copy because cleanup removes from DUELS; a duel that throws is logged and
        // closed without stopping the others.
        for (Duel duel : new ArrayList<>(DUELS)) {
            try {
                step(server, duel);
            } catch (RuntimeException error) {
                LogUtils.getLogger().error("Duel {} vs {} failed; it is closed",
                        duel.nameA, duel.nameB, error);
                cleanup(server, duel);
            }
        }
    }

    private static void step(net.minecraft.server.MinecraftServer server, Duel duel) {
        // Incremented before anything else, so the first tick after a phase reset sees timer 1.
        duel.timer++;
        ServerPlayer pa = server.getPlayerList().getPlayer(duel.a);
        ServerPlayer pb = server.getPlayerList().getPlayer(duel.b);

        // During the finish pause the player checks are skipped; after 80 ticks the duel is
        // cleaned up.
        if (duel.phase == Phase.FINISHED) {
            if (duel.timer >= FINISH_PAUSE) cleanup(server, duel);
            return;
        }
        if (pa == null || pb == null || pa.level().dimension() != duel.dimension
                || pb.level().dimension() != duel.dimension) {
            // Somebody logged out (the logout event already ruled) or moved
            // to another dimension mid-duel: that one forfeits.
            UUID gone = pa != null && pa.level().dimension() == duel.dimension ? duel.b : duel.a;
            finish(server, duel, duel.other(gone), duel.name(gone) + " left the duel");
            return;
        }

        // Both fighters are known to be in the duel's dimension here, so pa's level is the duel
        // level.
        ServerLevel level = pa.serverLevel();
        switch (duel.phase) {
            case PREPARING -> prepare(server, level, duel, pa, pb);
            case COUNTDOWN -> countdown(duel, pa, pb);
            case FIGHT -> fight(server, level, duel, pa, pb);
            case ROUND_END -> {
                // After the 60-tick pause the next round starts; this also replays a drawn round.
                if (duel.timer >= ROUND_PAUSE) {
                    duel.round++;
                    beginRound(level, duel, pa, pb);
                }
            }
            default -> { }
        }
        // The particle ring is drawn every 10 ticks only while there is no arena handle, so a
        // rising or standing dojo shows none.
        if (duel.arena == null && duel.timer % 10 == 0) ring(level, duel);
    }

    private static void prepare(net.minecraft.server.MinecraftServer server, ServerLevel level,
                                Duel duel, ServerPlayer pa, ServerPlayer pb) {
        // With an arena: use it once it stands and reports bounds and origin; keep waiting while
        // it is neither failed nor past the 600-tick limit; otherwise drop it. Without one the
        // first round starts at once.
        if (duel.arena != null) {
            DomainArenas.State state = DomainArenas.state(server, duel.arena);
            if (state == DomainArenas.State.STANDING) {
                AABB box = DomainArenas.bounds(server, duel.arena);
                BlockPos origin = DomainArenas.origin(server, duel.arena);
                if (box != null && origin != null) {
                    Vec3 c = box.getCenter();
                    // The floor sits DOJO_STAND above the schematic origin; spawns are 8 blocks
                    // either side of the box centre along x, lifted by safe() onto standing room.
                    double floor = origin.getY() + DOJO_STAND;
                    duel.center = new Vec3(c.x, floor, c.z);
                    duel.spawnA = safe(level, c.x - 8, floor, c.z);
                    duel.spawnB = safe(level, c.x + 8, floor, c.z);
                    duel.standing = true;
                    beginRound(level, duel, pa, pb);
                    return;
                }
            }
            // Unknown state, RESTORING or a reported failure count as failed; STANDING without
            // bounds or origin keeps waiting until the time limit.
            boolean failed = state == null || state == DomainArenas.State.RESTORING
                    || DomainArenas.failed(server, duel.arena);
            if (!failed && duel.timer < PREPARE_LIMIT) {
                if (duel.timer % 20 == 0) {
                    for (ServerPlayer p : List.of(pa, pb)) {
                        p.displayClientMessage(Component.literal("The dojo is rising...")
                                .withStyle(ChatFormatting.GOLD), true);
                    }
                }
                return;
            }
            // closeArena clears the handle and standing, so the ring and radius leash take over
            // around the original midpoint.
            closeArena(server, duel);
            for (ServerPlayer p : List.of(pa, pb)) {
                p.sendSystemMessage(Component.literal(
                        "The dojo could not rise. The duel uses a ring instead.")
                        .withStyle(ChatFormatting.GRAY));
            }
        }
        beginRound(level, duel, pa, pb);
    }

    /**
     * Shared by the first and every later round: enters COUNTDOWN, puts each fighter on their own
     * spawn facing the other's, restores both, and shows the round and score.
     */
    private static void beginRound(ServerLevel level, Duel duel, ServerPlayer pa, ServerPlayer pb) {
        duel.phase = Phase.COUNTDOWN;
        duel.timer = 0;
        duel.fightTicks = 0;
        place(level, pa, duel.spawnA, duel.spawnB);
        place(level, pb, duel.spawnB, duel.spawnA);
        refresh(pa);
        refresh(pb);
        String score = duel.nameA + " " + duel.winsA + " - " + duel.winsB + " " + duel.nameB;
        for (ServerPlayer p : List.of(pa, pb)) {
            title(p, "Round " + duel.round, score, ChatFormatting.GOLD);
        }
    }

    private static void countdown(Duel duel, ServerPlayer pa, ServerPlayer pb) {
        // Timer 20 shows "3", 35 shows "2", 50 shows "1"; at 60 the fight starts and the timer
        // restarts from 0.
        if (duel.timer == 20 || duel.timer == 35 || duel.timer == 50) {
            String n = duel.timer == 20 ? "3" : duel.timer == 35 ? "2" : "1";
            for (ServerPlayer p : List.of(pa, pb)) title(p, n, "", ChatFormatting.YELLOW);
        }
        if (duel.timer >= COUNTDOWN) {
            duel.phase = Phase.FIGHT;
            duel.timer = 0;
            for (ServerPlayer p : List.of(pa, pb)) title(p, "FIGHT!", "", ChatFormatting.RED);
        }
    }

    private static void fight(net.minecraft.server.MinecraftServer server, ServerLevel level,
                              Duel duel, ServerPlayer pa, ServerPlayer pb) {
        // Leashing runs every 10 ticks; the round ends on time after DUEL_ROUND_SECONDS (default
        // 180) times 20 ticks, 3600 by default.
        duel.fightTicks++;
        if (duel.timer % 10 == 0) {
            keepInside(level, duel, pa, duel.spawnA, duel.spawnB);
            keepInside(level, duel, pb, duel.spawnB, duel.spawnA);
        }
        if (duel.fightTicks >= RpgConfig.num(RpgConfig.DUEL_ROUND_SECONDS, 180) * 20) {
            // Compares health fractions; the divisor is at least 1, so zero max health cannot
            // divide by zero. With 10/20 against 15/20, 0.5 < 0.75 and side a loses.
            float fa = pa.getHealth() / Math.max(1f, pa.getMaxHealth());
            float fb = pb.getHealth() / Math.max(1f, pb.getMaxHealth());
            // Fractions within 0.01 count as a draw: no win is recorded and the round is replayed
            // after the pause.
            if (Math.abs(fa - fb) < 0.01f) {
                for (ServerPlayer p : List.of(pa, pb)) {
                    p.sendSystemMessage(Component.literal("Time! The round is a draw and is replayed.")
                            .withStyle(ChatFormatting.GRAY));
                }
                duel.phase = Phase.ROUND_END;
                duel.timer = 0;
            } else {
                roundLost(server, duel, fa < fb ? duel.a : duel.b, "time ran out");
            }
        }
    }

    /** The round is lost; play on unless that settled the duel. */
    private static void roundLost(net.minecraft.server.MinecraftServer server, Duel duel,
                                  UUID loser, String reason) {
        // Best of 3 example: winsA going from 1 to 2 reaches needed() = 2 and ends the duel; at 1
        // the round ends and both fighters are restored after it.
        UUID winner = duel.other(loser);
        if (winner.equals(duel.a)) duel.winsA++;
        else duel.winsB++;
        String score = duel.nameA + " " + duel.winsA + " - " + duel.winsB + " " + duel.nameB;
        int wins = winner.equals(duel.a) ? duel.winsA : duel.winsB;
        if (wins >= duel.needed()) {
            finish(server, duel, winner, reason);
            return;
        }
        duel.phase = Phase.ROUND_END;
        duel.timer = 0;
        for (UUID id : List.of(duel.a, duel.b)) {
            ServerPlayer p = server.getPlayerList().getPlayer(id);
            if (p == null) continue;
            refresh(p);
            title(p, duel.name(winner) + " wins round " + duel.round, score,
                    id.equals(winner) ? ChatFormatting.GREEN : ChatFormatting.RED);
            p.sendSystemMessage(Component.literal("Round " + duel.round + ": " + duel.name(winner)
                    + " wins (" + reason + "). " + score).withStyle(ChatFormatting.GOLD));
        }
    }

    private static void finish(net.minecraft.server.MinecraftServer server, Duel duel,
                               UUID winner, String reason) {
        // Logout, death, forfeit and the tick can all reach here; the FINISHED check makes later
        // calls no-ops so stats and messages happen once.
        if (duel.phase == Phase.FINISHED) return;
        duel.phase = Phase.FINISHED;
        duel.timer = 0;
        duel.winner = winner;
        UUID loser = duel.other(winner);
        String score = duel.nameA + " " + duel.winsA + " - " + duel.winsB + " " + duel.nameB;

        // Stats go only to online players; the winner also gets a per-town win when the duel
        // centre lies in a town.
        ServerPlayer pw = server.getPlayerList().getPlayer(winner);
        ServerPlayer pl = server.getPlayerList().getPlayer(loser);
        if (pw != null) {
            RpgStats.add(pw, "DuelWins", 1);
            long town = townAt(server, duel);
            if (town != Long.MIN_VALUE) RpgStats.addTown(pw, town, "DuelWins", 1);
            refresh(pw);
            title(pw, "VICTORY", score, ChatFormatting.GOLD);
        }
        if (pl != null) {
            RpgStats.add(pl, "DuelLosses", 1);
            refresh(pl);
            title(pl, "DEFEAT", score, ChatFormatting.DARK_RED);
        }
        Component line = Component.literal(duel.name(winner) + " wins the duel against "
                + duel.name(loser) + " (" + reason + "). " + score).withStyle(ChatFormatting.GOLD);
        // Announced to every player in the duel's dimension within 96 blocks of the centre
        // (squared 9216); removal is left to cleanup after the pause.
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            if (p.level().dimension() == duel.dimension && p.position().distanceToSqr(duel.center) < 96 * 96) {
                p.sendSystemMessage(line);
            }
        }
        LogUtils.getLogger().info("Duel {} vs {} finished: {} wins ({})",
                duel.nameA, duel.nameB, duel.name(winner), reason);
    }

    /** The stat goes to the town the fight took place in. */
    private static long townAt(net.minecraft.server.MinecraftServer server, Duel duel) {
        // Long.MIN_VALUE marks "no town", also returned for a missing level or any lookup error.
        try {
            ServerLevel level = server.getLevel(duel.dimension);
            if (level == null) return Long.MIN_VALUE;
            GuildData.Town town = GuildData.get(level).at(BlockPos.containing(duel.center));
            return town == null ? Long.MIN_VALUE : town.id();
        } catch (RuntimeException e) {
            return Long.MIN_VALUE;
        }
    }

    private static void cleanup(net.minecraft.server.MinecraftServer server, Duel duel) {
        // The two-argument remove only drops a mapping that still points to this duel.
        DUELS.remove(duel);
        ACTIVE.remove(duel.a, duel);
        ACTIVE.remove(duel.b, duel);
        // Fighters go home before closeArena, because closeArena clears standing and sendHome then
        // does nothing.
        ServerLevel level = server.getLevel(duel.dimension);
        if (level != null) {
            sendHome(level, server.getPlayerList().getPlayer(duel.a), duel.homeA, duel.yawA, duel);
            sendHome(level, server.getPlayerList().getPlayer(duel.b), duel.homeB, duel.yawB, duel);
        }
        closeArena(server, duel);
    }

    private static void sendHome(ServerLevel level, @Nullable ServerPlayer player, Vec3 home,
                                 float yaw, Duel duel) {
        // Only a living, online fighter on the duel level is moved, and only after a dojo stood;
        // ring duels leave players where they are.
        if (player == null || !player.isAlive() || player.level() != level || !duel.standing) return;
        player.teleportTo(level, home.x, home.y, home.z, yaw, player.getXRot());
        player.fallDistance = 0;
    }

    private static void closeArena(net.minecraft.server.MinecraftServer server, Duel duel) {
        // The handle and standing flag are cleared even when closing throws, so nothing retries
        // the close.
        if (duel.arena == null) return;
        try {
            DomainArenas.close(server, duel.arena);
        } catch (RuntimeException error) {
            LogUtils.getLogger().warn("Duel arena {} could not be closed", duel.arena, error);
        }
        duel.arena = null;
        duel.standing = false;
    }

    // ---------------------------------------------------------------------
    // Helpers

    private static void place(ServerLevel level, ServerPlayer player, Vec3 spawn, Vec3 facing) {
        // The angle to the facing point is converted to degrees minus 90 to match the game's yaw:
        // spawnA 16 blocks west of spawnB gives atan2(0, 16) = 0 and yaw -90, facing +x.
        float yaw = (float) (Mth.atan2(facing.z - spawn.z, facing.x - spawn.x) * (180.0 / Math.PI)) - 90.0f;
        // Dismounting first lets the teleport move the player; zero motion and fall distance stop
        // momentum or fall damage carrying over.
        player.stopRiding();
        player.teleportTo(level, spawn.x, spawn.y, spawn.z, yaw, 0.0f);
        player.setDeltaMovement(Vec3.ZERO);
        player.fallDistance = 0;
    }

    private static void refresh(ServerPlayer player) {
        // A full restore between rounds: max health, fire out, fall distance cleared, food 20 and
        // saturation 5.
        player.setHealth(player.getMaxHealth());
        player.clearFire();
        player.fallDistance = 0;
        player.getFoodData().setFoodLevel(20);
        player.getFoodData().setSaturation(5.0f);
    }

    private static void keepInside(ServerLevel level, Duel duel, ServerPlayer player,
                                   Vec3 spawn, Vec3 facing) {
        boolean outside;
        // In a standing dojo the limit is its box grown by 1 horizontally and 4 vertically;
        // missing bounds count as inside.
        if (duel.standing && duel.arena != null) {
            AABB box = DomainArenas.bounds(level.getServer(), duel.arena);
            outside = box != null && !box.inflate(1.0, 4.0, 1.0).contains(player.position());
        } else {
            // In the ring the limit is the radius plus 1 horizontally, or more than 32 blocks
            // above or below the centre.
            double dx = player.getX() - duel.center.x;
            double dz = player.getZ() - duel.center.z;
            outside = dx * dx + dz * dz > (duel.ringRadius + 1.0) * (duel.ringRadius + 1.0)
                    || Math.abs(player.getY() - duel.center.y) > 32;
        }
        if (!outside) return;
        // Anyone outside is put back on their round spawn facing their opponent.
        place(level, player, spawn, facing);
        player.displayClientMessage(Component.literal("Stay inside the arena!")
                .withStyle(ChatFormatting.RED), true);
    }

    private static Vec3 safe(ServerLevel level, double x, double y, double z) {
        // Scans up to 6 blocks upward for two passable blocks over a solid one and returns that
        // block height; otherwise it keeps the requested position.
        for (int dy = 0; dy <= 6; dy++) {
            BlockPos feet = BlockPos.containing(x, y + dy, z);
            if (level.getBlockState(feet).getCollisionShape(level, feet).isEmpty()
                    && level.getBlockState(feet.above()).getCollisionShape(level, feet.above()).isEmpty()
                    && !level.getBlockState(feet.below()).getCollisionShape(level, feet.below()).isEmpty()) {
                return new Vec3(x, feet.getY(), z);
            }
        }
        return new Vec3(x, y, z);
    }

    private static void ring(ServerLevel level, Duel duel) {
        // 56 particles evenly spaced at 2π/56 radians, floating 0.3 above the centre's height.
        int points = 56;
        for (int i = 0; i < points; i++) {
            double angle = 2.0 * Math.PI * i / points;
            double x = duel.center.x + Math.cos(angle) * duel.ringRadius;
            double z = duel.center.z + Math.sin(angle) * duel.ringRadius;
            level.sendParticles(ParticleTypes.SOUL_FIRE_FLAME, x, duel.center.y + 0.3, z, 1, 0, 0.15, 0, 0);
        }
    }

    private static void title(ServerPlayer player, String main, String sub, ChatFormatting color) {
        // Fade-in 4, stay 26 and fade-out 8 ticks; the subtitle is sent before the title text that
        // displays it.
        player.connection.send(new ClientboundSetTitlesAnimationPacket(4, 26, 8));
        player.connection.send(new ClientboundSetSubtitleTextPacket(
                Component.literal(sub).withStyle(ChatFormatting.GRAY)));
        player.connection.send(new ClientboundSetTitleTextPacket(
                Component.literal(main).withStyle(color, ChatFormatting.BOLD)));
    }

    // ---------------------------------------------------------------------
    // Events (forge bus)

    public static void attack(net.minecraftforge.event.entity.living.LivingAttackEvent event) {
        // Only player-on-player attacks are examined; the attack is cancelled only when
        // pvpOverride returns false.
        if (!(event.getEntity() instanceof ServerPlayer target)) return;
        if (!(event.getSource().getEntity() instanceof ServerPlayer attacker)) return;
        Boolean allowed = pvpOverride(attacker, target);
        if (allowed != null && !allowed) event.setCanceled(true);
    }

    /** A killing blow in a duel ends the round instead of killing the player. */
    public static void death(net.minecraftforge.event.entity.living.LivingDeathEvent event) {
        // Players not in a running duel die normally.
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        Duel duel = ACTIVE.get(player.getUUID());
        if (duel == null || duel.phase == Phase.FINISHED) return;
        // Damage that bypasses invulnerability cannot be stopped; it ends the duel at once.
        if (event.getSource().is(DamageTypeTags.BYPASSES_INVULNERABILITY)) {
            finish(player.server, duel, duel.other(player.getUUID()),
                    duel.name(player.getUUID()) + " fell out of the duel");
            return;
        }
        // The death is cancelled and the player fully restored with 20 ticks of invulnerability;
        // outside FIGHT no round is scored.
        event.setCanceled(true);
        refresh(player);
        player.invulnerableTime = 20;
        if (duel.phase == Phase.FIGHT) {
            roundLost(player.server, duel, player.getUUID(), "knock-out");
        }
    }

    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Drops challenges addressed to the leaver; challenges the leaver sent stay stored until
        // accepted, declined or replaced.
        CHALLENGES.remove(event.getEntity().getUUID());
        Duel duel = ACTIVE.get(event.getEntity().getUUID());
        if (duel == null || !(event.getEntity() instanceof ServerPlayer player)) return;
        // Finishing here marks the duel FINISHED, so the next tick only counts down to cleanup
        // instead of ruling again.
        finish(player.server, duel, duel.other(player.getUUID()),
                duel.name(player.getUUID()) + " logged out");
        // Send the leaving player home so they do not log back in inside the dojo.
        if (duel.standing) {
            ServerLevel level = player.server.getLevel(duel.dimension);
            Vec3 home = player.getUUID().equals(duel.a) ? duel.homeA : duel.homeB;
            if (level != null && player.level() == level) {
                player.teleportTo(level, home.x, home.y, home.z, player.getYRot(), player.getXRot());
            }
        }
    }

    public static void stopping(ServerStoppingEvent event) {
        // Every duel is cleaned up at once without finish, so no wins or losses are recorded at
        // shutdown.
        for (Duel duel : new ArrayList<>(DUELS)) cleanup(event.getServer(), duel);
        CHALLENGES.clear();
    }
}

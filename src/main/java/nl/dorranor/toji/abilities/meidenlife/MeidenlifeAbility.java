/*
 * Runs the Meidenlife origin's horse-centred powers on the server. Each player has in-memory state
 * held in a static map keyed by UUID. state() builds that state lazily from persistent player NBT,
 * and save() writes it back whenever the selection, flight, bound horse or a cooldown changes.
 * Client input arrives through input(), and the end-of-tick player event calls tick(). tick()
 * ramps horse momentum, applies riding collisions, drains or refills laser energy, runs the trail
 * and bubble effects and sends a status packet every fifth tick. Logout, dimension change,
 * cloning, and a tick while inactive all call deactivate(), which saves the state and drops the
 * map entry.
 */
package nl.dorranor.toji.abilities.meidenlife;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.PacketDistributor;

import nl.dorranor.toji.TojiContent;
import nl.dorranor.toji.abilities.dashattack.CombatTargets;
import nl.dorranor.toji.abilities.dashattack.WeaponAttributes;
import nl.dorranor.toji.abilities.gojo.MaxPurple;
import nl.dorranor.toji.effects.TechniqueEffects;
import nl.dorranor.toji.network.MeidenStatePacket;
import nl.dorranor.toji.network.TojiNetwork;
import nl.dorranor.toji.origins.OriginState;
import nl.dorranor.toji.origins.PowerOptions;
import nl.dorranor.toji.origins.PowerPvP;

import org.joml.Vector3f;

@Mod.EventBusSubscriber(modid = "tojisurvival")
public final class MeidenlifeAbility {
    /**
     * In-memory state only. An entry is removed by deactivate() and rebuilt from NBT by the next
     * state() call, so the energy and overheat values, which save() does not write, reset on that
     * rebuild.
     */
    private static final Map<UUID, State> STATES = new HashMap<>();
    private static final DustParticleOptions PINK =
            new DustParticleOptions(new Vector3f(1.0F, 0.25F, 0.7F), 0.65F);
    /**
     * One trail point and the game time it lapses. Every mark is created at now + 160, so expiry
     * order equals insertion order, and pruning only from the head of the deque is enough.
     */
    private record GlitterMark(Vec3 position, long expires) {}

    /**
     * Fields ending in Ready are absolute game times at which a technique may be used again.
     * Fields ending in Until are times at which a running effect ends. lastCycle and lastAction
     * start at -100 so the very first input is never throttled.
     */
    private static final class State {
        MeidenBeam beam;
        UUID horse;
        /**
         * selected indexes MeidenTechnique and is kept below MeidenTechnique.count(player). ramp
         * is the momentum level fed to the horse each mounted tick.
         */
        int selected, ramp;
        /**
         * energy ranges from 0 to 100. yaw and pitch are the last aim sent by the client, and the
         * laser reuses them every tick.
         */
        float energy = 100.0F, yaw, pitch;
        /**
         * laserHeld means the client is holding the use action, and laser means the beam is
         * actually firing. overheated blocks relighting from laserHeld until energy refills to
         * 100.
         */
        boolean flight, laser, laserHeld, overheated;
        /**
         * heartbeat is the last game time the client confirmed it is still holding the laser. A
         * gap of more than 30 ticks stops the beam.
         */
        long heartbeat, lastCycle = -100L, lastAction = -100L, rifleReady, scholReady;
        long trailUntil, trailReady, swapReady, bubbleUntil, bubbleReady;
        final ArrayDeque<GlitterMark> trail = new ArrayDeque<>();
        /**
         * lastHorsePos is the mounted horse's position on the previous tick, used as the start of
         * the collision sweep. lastMark is where the last trail mark was placed.
         */
        Vec3 lastHorsePos, lastMark;
        UUID lastHorse;
        /**
         * Targets already hit by the current continuous riding contact, so one overlap deals
         * damage once.
         */
        final Set<UUID> contacts = new HashSet<>();
    }

    /**
     * Read-only path to the nested Meidenlife compound. save() puts every level back explicitly,
     * so the chain exists afterwards even if it was absent before.
     */
    private static CompoundTag saved(Player player) { return player.getPersistentData()
            .m_128469_("PlayerPersisted").m_128469_("TojiSurvival").m_128469_("Meidenlife"); }

    /**
     * Lazily creates state on first access, migrating older selection formats. For version 2, a
     * stored index 4 becomes 0, indices above 4 shift down one, and lower ones stay; for example,
     * 6 becomes 5. Older data goes through MeidenTuning.legacySelection and is capped at 3.
     */
    private static State state(ServerPlayer player) {
        return STATES.computeIfAbsent(player.m_20148_(), id -> {
            CompoundTag data = saved(player); State state = new State();
            if (data.m_128403_("Horse")) state.horse = data.m_128342_("Horse");
            // Migrate selections stored by older save versions
            state.selected = data.m_128451_("SelectionVersion") >= 3 ? data.m_128451_("Selected")
                    : data.m_128451_("SelectionVersion") == 2
                    ? (data.m_128451_("Selected") == 4 ? 0 : data.m_128451_("Selected") > 4 ? data.m_128451_("Selected") - 1 : data.m_128451_("Selected"))
                    : Math.min(3, MeidenTuning.legacySelection(data.m_128451_("Selected")));
            // A stored technique key overrides the numeric index when it matches a technique. An
            // unknown or empty key leaves the index path's result in place.
            String selected = data.m_128461_("SelectedTechnique");
            for (MeidenTechnique technique : MeidenTechnique.values())
                if (technique.key.equals(selected)) state.selected = technique.ordinal();
            if (selected.equals("botsing_a2")) state.selected = 0;
            // Wraps the index into the player's current technique count. For example, 5 with a
            // count of 4 becomes 1.
            state.selected = Math.floorMod(state.selected, MeidenTechnique.count(player));
            state.flight = data.m_128471_("Flight");
            // The same server-level clock is used everywhere in this class, so cooldowns do not
            // depend on the player's dimension.
            long now = player.f_8924_.m_129783_().m_46467_();
            // Each stored absolute ready time is rebuilt as now plus what MeidenTuning.remaining
            // reports for it, with that technique's cooldown length as the limit.
            state.rifleReady = now + MeidenTuning.remaining(now, data.m_128454_("RifleReady"), MeidenTuning.RIFLE_COOL_TICKS);
            state.scholReady = now + MeidenTuning.remaining(now, data.m_128454_("ScholReady"), 100);
            state.trailReady = now + MeidenTuning.remaining(now, data.m_128454_("TrailReady"), MeidenTuning.TRAIL_COOLDOWN);
            state.swapReady = now + MeidenTuning.remaining(now, data.m_128454_("SwapReady"), MeidenTuning.SWAP_COOLDOWN);
            state.bubbleReady = now + MeidenTuning.remaining(now, data.m_128454_("BubbleReady"), MeidenTuning.BUBBLE_COOLDOWN);
            // Saving at once rewrites the data as version 3 with a technique key, so later loads
            // take the key path.
            save(player, state); return state;
        });
    }

    /**
     * Builds a fresh compound on each call, so keys no longer written disappear. Callers use it
     * after any change that must survive a relog. Energy and overheat are deliberately transient.
     */
    private static void save(ServerPlayer player, State state) {
        CompoundTag root = player.getPersistentData().m_128469_("PlayerPersisted");
        CompoundTag parent = root.m_128469_("TojiSurvival");
        CompoundTag data = new CompoundTag();
        if (state.horse != null) data.m_128362_("Horse", state.horse);
        data.m_128405_("Selected", state.selected);
        data.m_128405_("SelectionVersion", 3);
        data.m_128359_("SelectedTechnique", MeidenTechnique.at(state.selected).key);
        data.m_128379_("Flight", state.flight);
        data.m_128356_("RifleReady", state.rifleReady);
        data.m_128356_("ScholReady", state.scholReady);
        data.m_128356_("TrailReady", state.trailReady);
        data.m_128356_("SwapReady", state.swapReady);
        data.m_128356_("BubbleReady", state.bubbleReady);
        parent.m_128365_("Meidenlife", data); root.m_128365_("TojiSurvival", parent);
        player.getPersistentData().m_128365_("PlayerPersisted", root);
    }

    /**
     * The origin must be Meidenlife and the player must be alive and not a spectator. Every public
     * entry point re-checks this.
     */
    public static boolean active(Player player) { return OriginState.origin(player) == OriginState.MEIDENLIFE && player.m_6084_() && !player.m_5833_(); }

    /**
     * Also works for players with no loaded state by falling back to the saved NBT. The horse must
     * match the bound UUID and be owned by this player, so a horse with the right id but another
     * owner is rejected.
     */
    public static boolean currentHorse(Player player, MeidenHorse horse) {
        State state = STATES.get(player.m_20148_());
        UUID id = state != null ? state.horse : saved(player).m_128403_("Horse") ? saved(player).m_128342_("Horse") : null;
        return horse.m_20148_().equals(id) && player.m_20148_().equals(horse.m_21805_());
    }

    /**
     * Looks only in the player's current level, so a horse in another dimension, a dead horse or
     * one owned by someone else counts as none. summon() instead searches every level.
     */
    public static MeidenHorse horse(ServerPlayer player) {
        State state = state(player);
        if (state.horse == null) return null;
        Entity entity = player.m_284548_().m_8791_(state.horse);
        return entity instanceof MeidenHorse horse && horse.m_6084_() && player.m_20148_().equals(horse.m_21805_()) ? horse : null;
    }

    /**
     * 400 is 20 squared, so "near" means within 20 blocks. This gates most techniques, the heal
     * and the damage reduction.
     */
    public static boolean nearHorse(ServerPlayer player) { MeidenHorse horse = horse(player); return horse != null && horse.m_20280_(player) <= 400.0; }
    public static float energy(ServerPlayer player) { return state(player).energy; }
    /**
     * Cursed techniques of power 5 spend the same pool that energy() reports. Creative players
     * cast for free.
     */
    public static boolean spendCursedCe(ServerPlayer player, float amount) {
        if (player.m_7500_()) return true;
        // Spending is all or nothing: with too little energy nothing is deducted. The sync
        // refreshes the client's energy bar.
        State state = state(player); if (state.energy < amount) return false;
        state.energy -= amount; sync(player); return true;
    }
    public static int selected(ServerPlayer player) { return state(player).selected; }
    /** Selection from the technique wheel; an index beyond the player's technique count is ignored. */
    public static void select(ServerPlayer player, int index) {
        if (!active(player) || index < 0 || index >= MeidenTechnique.count(player)) return;
        State state = state(player); if (state.selected == index) return;
        // Changing technique drops any held beam so it cannot keep firing under another selection.
        stopLaser(state); state.selected = index; save(player, state); sync(player);
    }
    /** Remaining cooldown of one technique, for the technique wheel. */
    public static int cooldown(ServerPlayer player, int index) {
        // Reports the cooldown of any technique, not just the selected one, using the current
        // server time.
        return cooldown(state(player), MeidenTechnique.at(index), player.f_8924_.m_129783_().m_46467_());
    }
    public static boolean flightEnabled(ServerPlayer player) { return state(player).flight; }

    private static void feedback(ServerPlayer player, String key) {
        // Shown as an action-bar message built from a translation key under the
        // meidenlife.tojisurvival prefix.
        player.m_5661_(Component.m_237115_("meidenlife.tojisurvival." + key), true);
    }

    private static void stopLaser(State state) {
        // Clearing laserHeld as well keeps tick() from relighting the beam on the next tick.
        state.laser = state.laserHeld = false;
        if (state.beam != null) { state.beam.m_146870_(); state.beam = null; }
    }

    /**
     * Brings the bound horse to the player, or creates one. If the player is already riding their
     * own horse, this succeeds without moving anything.
     */
    public static boolean summon(ServerPlayer player) {
        if (!active(player)) return false;
        State state = state(player); MeidenHorse horse = null;
        // Searches every server level so a horse left in another dimension is found and reused
        // instead of duplicated.
        if (state.horse != null) for (ServerLevel level : player.f_8924_.m_129785_()) {
            Entity entity = level.m_8791_(state.horse);
            if (entity instanceof MeidenHorse candidate && player.m_20148_().equals(candidate.m_21805_())) { horse = candidate; break; }
        }
        if (horse != null && player.m_20202_() == horse) return true;
        Vec3 destination = null;
        // Search rings around the player for a free spot
        for (int distance = 2; distance <= 4 && destination == null; distance++) for (int i = 0; i < 8 && destination == null; i++) {
            double angle = i * Math.PI / 4.0;
            // Offsets lie on rings of radius 2, 3 and 4 at 45-degree steps. For example, distance
            // 2 with i = 2 gives an angle of pi/2, so the spot is 2 blocks along +z.
            Vec3 candidate = player.m_20182_().m_82520_(Math.cos(angle) * distance, 0.0, Math.sin(angle) * distance);
            // The test box is 1.4 wide and 1.6 tall, based at the candidate's feet. It must be
            // loaded, inside the world border and free of collisions.
            AABB box = new AABB(candidate.f_82479_ - 0.7, candidate.f_82480_, candidate.f_82481_ - 0.7, candidate.f_82479_ + 0.7, candidate.f_82480_ + 1.6, candidate.f_82481_ + 0.7);
            if (player.m_284548_().m_46805_(BlockPos.m_274446_(candidate)) && player.m_9236_().m_6857_().m_61935_(box) && player.m_9236_().m_45772_(box))
                destination = candidate;
        }
        // A failed search returns before the horse is touched, so a failure never moves or spawns
        // anything.
        if (destination == null) { feedback(player, "no_space"); return false; }
        // A horse found in another dimension is moved into the player's level first, then
        // positioned like a local one.
        if (horse != null && horse.m_9236_() != player.m_9236_()) { horse.m_20153_(); horse = (MeidenHorse) horse.m_5489_(player.m_284548_()); }
        if (horse == null) {
            horse = TojiContent.MEIDEN_HORSE.get().m_20615_(player.m_9236_());
            if (horse == null) return false;
            horse.initialize(player); horse.m_146884_(destination);
            // If spawning fails, the UUID is not recorded, so the old binding is kept.
            if (!player.m_284548_().m_7967_(horse)) return false;
        } else { horse.m_20153_(); horse.m_146884_(destination); horse.m_20256_(Vec3.f_82478_); if (!horse.m_6254_()) horse.m_5853_(SoundSource.PLAYERS); }
        state.horse = horse.m_20148_(); save(player, state); sync(player); return true;
    }

    /**
     * Action codes: 0 uses the selected technique, 1 and 2 cycle forward and back, 3 and 4 release
     * the laser, and 5 is the laser heartbeat. Non-finite or out-of-range aim and unknown codes
     * are ignored.
     */
    public static void input(ServerPlayer player, int action, float yaw, float pitch) {
        if (!active(player) || player.m_5803_() || !Float.isFinite(yaw) || !Float.isFinite(pitch) || Math.abs(pitch) > 90.0F || action < 0 || action > 5) return;
        State state = state(player); long now = player.f_8924_.m_129783_().m_46467_();
        state.yaw = Mth.m_14177_(yaw); state.pitch = pitch;
        if ((action == 1 || action == 2)) {
            // Cycle presses less than 2 ticks after the last cycle are dropped.
            if (now - state.lastCycle < 2) return;
            // Example: selected 0 with a count of 4 and action 2 gives floorMod(-1, 4) = 3, the
            // last technique.
            stopLaser(state); state.selected = Math.floorMod(state.selected + (action == 1 ? 1 : -1), MeidenTechnique.count(player)); state.lastCycle = now; save(player, state); sync(player); return;
        }
        if (action == 3 || action == 4) { stopLaser(state); sync(player); return; }
        // The heartbeat only refreshes the hold timer and skips the sync below.
        if (action == 5) { state.heartbeat = now; return; }
        // Use presses are throttled the same way as cycling, with their own timestamp.
        if (action != 0 || now - state.lastAction < 2) return;
        state.lastAction = now;
        // Guards against the technique count having shrunk since the selection was stored.
        if (state.selected >= MeidenTechnique.count(player)) state.selected = 0;
        switch (MeidenTechnique.at(state.selected)) {
            // Only the preference is toggled here. tick() applies it to the horse on the next tick
            // while mounted.
            case FLIGHT -> { state.flight = !state.flight; save(player, state); feedback(player, state.flight ? "flight_on" : "flight_off"); }
            case HORS_LOVER -> summon(player);
            case LASER -> {
                if (player.m_20202_() instanceof MeidenHorse horse && currentHorse(player, horse)) {
                    // laserHeld is recorded even when energy is empty or overheated, so tick()
                    // starts the beam on its own once energy refills and the hold is kept alive.
                    state.laserHeld = true; state.heartbeat = now; if (state.energy > 0.0F && !state.overheated) state.laser = true;
                } else feedback(player, "need_mount");
            }
            case SCHOL -> {
                if (!nearHorse(player)) feedback(player, "need_horse");
                else if (now < state.scholReady) feedback(player, "cooling");
                else { state.scholReady = now + 100L; schol(player); save(player, state); }
            }
            case GLITTER_TRAIL -> {
                if (player.m_20202_() instanceof MeidenHorse horse && currentHorse(player, horse)) {
                    if (now < state.trailReady) feedback(player, "cooling");
                    else { state.trailUntil = now + MeidenTuning.TRAIL_TICKS; state.trailReady = now + MeidenTuning.TRAIL_COOLDOWN; state.lastMark = null; save(player, state); }
                } else feedback(player, "need_mount");
            }
            case TOGETHER_HOME -> swapHome(player);
            case GLITTER_BUBBLE -> {
                if (!nearHorse(player)) feedback(player, "need_horse");
                else if (now < state.bubbleReady) feedback(player, "cooling");
                else { state.bubbleUntil = now + MeidenTuning.BUBBLE_TICKS; state.bubbleReady = now + MeidenTuning.BUBBLE_COOLDOWN; save(player, state); }
            }
        }
        // Use actions sync once here. Cycling and release already synced and returned above.
        sync(player);
    }

    private static DamageSource damage(ServerPlayer player, String id) { return MaxPurple.damageSource(player.m_284548_(), id, player); }
    /**
     * Ender dragons take the damage through their part-specific method with one of their parts;
     * other entities take it directly. The boolean tells whether the hit landed.
     */
    private static boolean hit(ServerPlayer player, LivingEntity entity, DamageSource source, float amount) { return entity instanceof EnderDragon dragon ? dragon.m_31120_(dragon.f_31080_, source, amount) : entity.m_6469_(source, amount); }
    /**
     * Stops at the first block collider, ignoring fluids. When nothing is hit, the point is start
     * + direction × range.
     */
    private static Vec3 endpoint(ServerPlayer player, Vec3 start, Vec3 direction, double range) { return player.m_9236_().m_45547_(new ClipContext(start, start.m_82549_(direction.m_82490_(range)), ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player)).m_82450_(); }

    /**
     * Finds living targets along a segment. The broad query uses the box spanning start and end,
     * inflated by the radius. Each raw entity is mapped to its root, so a multipart creature
     * counts once through its owner. An entity counts if its inflated box contains the start or is
     * crossed by the segment. Collection stops at 96 targets.
     */
    private static List<LivingEntity> rayTargets(ServerPlayer player, Vec3 start, Vec3 end, double radius, PowerOptions.Option option) {
        ArrayList<LivingEntity> result = new ArrayList<>(); Set<UUID> seen = new HashSet<>();
        for (Entity raw : player.m_284548_().m_45933_(player, new AABB(start, end).m_82400_(radius))) {
            Entity target = CombatTargets.root(raw);
            if (target instanceof LivingEntity living && PowerOptions.canHit(player, target, option)
                    && (raw.m_20191_().m_82400_(radius).m_82390_(start) || raw.m_20191_().m_82400_(radius).m_82371_(start, end).isPresent()) && seen.add(target.m_20148_())) result.add(living);
            if (result.size() >= 96) break;
        }
        return result;
    }

    public static int rifleCooling(ServerPlayer player) { return MeidenTuning.remaining(player.f_8924_.m_129783_().m_46467_(), state(player).rifleReady, MeidenTuning.RIFLE_COOL_TICKS); }

    public static boolean fireRifle(ServerPlayer player, int duration) {
        long now = player.f_8924_.m_129783_().m_46467_(); State state = state(player);
        // The rifle must actually be in use, and MeidenTuning.canFire decides from the charge
        // duration and the stored ready time whether the shot is allowed.
        if (!active(player) || !nearHorse(player) || !player.m_6117_() || !player.m_21211_().m_150930_(TojiContent.RIFLE_MACHELBAK.get())
                || !MeidenTuning.canFire(duration, now, state.rifleReady)) return false;
        // The cooldown is written both to state and to the item cooldown tracker so the client
        // shows the item overlay.
        state.rifleReady = now + MeidenTuning.RIFLE_COOL_TICKS; player.m_36335_().m_41524_(TojiContent.RIFLE_MACHELBAK.get(), MeidenTuning.RIFLE_COOL_TICKS);
        railgun(player, player.m_146908_(), player.m_146909_());
        save(player, state);
        return true;
    }

    /**
     * Does no cooldown check of its own; fireRifle sets the cooldown before calling. The shot
     * travels up to 64 blocks and deals 25 damage to every target within 0.25 of the path.
     */
    public static void railgun(ServerPlayer player, float yaw, float pitch) {
        if (!active(player) || !nearHorse(player) || !Float.isFinite(yaw) || !Float.isFinite(pitch) || Math.abs(pitch) > 90.0F) return;
        Vec3 start = player.m_146892_(); Vec3 direction = Vec3.m_82498_(pitch, yaw); Vec3 end = endpoint(player, start, direction, 64.0);
        RailgunVisual visual = TojiContent.RAILGUN_VISUAL.get().m_20615_(player.m_9236_());
        // The visual is purely cosmetic. If it cannot be created, the damage still applies.
        if (visual != null) { visual.endpoints(start, end); player.m_284548_().m_7967_(visual); }
        for (LivingEntity target : rayTargets(player, start, end, 0.25, PowerOptions.Option.MEIDEN_RIFLE)) hit(player, target, damage(player, "meiden_rifle"), 25.0F);
        player.m_284548_().m_8767_(ParticleTypes.f_123810_, end.f_82479_, end.f_82480_, end.f_82481_, 9, 0.15, 0.15, 0.15, 0.025);
        player.m_9236_().m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(), SoundEvents.f_215771_, SoundSource.PLAYERS, 0.5F, 1.4F);
        TechniqueEffects.shake(player, 0.8F, 9);
    }

    /**
     * Strikes every hittable target around the player. The query box is a cube, and the
     * squared-distance test of 900 (30 squared) trims its corners to a 30-block sphere. Each
     * target gets a visual-only bolt plus 20 damage, so the bolt's own damage does not stack. It
     * stops after 96 distinct targets.
     */
    public static void schol(ServerPlayer player) {
        if (!active(player) || !nearHorse(player)) return;
        Set<UUID> seen = new HashSet<>();
        for (Entity raw : player.m_284548_().m_45933_(player, player.m_20191_().m_82400_(30.0))) {
            Entity target = CombatTargets.root(raw);
            if (!(target instanceof LivingEntity living) || !PowerOptions.canHit(player, target, PowerOptions.Option.MEIDEN_SCHOL)
                    || living.m_20280_(player) > 900.0 || !seen.add(target.m_20148_())) continue;
            LightningBolt bolt = EntityType.f_20465_.m_20615_(player.m_9236_());
            if (bolt != null) { bolt.m_146884_(living.m_20182_()); bolt.m_20874_(true); player.m_284548_().m_7967_(bolt); }
            hit(player, living, damage(player, "meiden_schol"), 20.0F);
            if (seen.size() >= 96) break;
        }
    }

    /**
     * Runs each tick while the laser is on. It stops unless the player rides their own horse, a
     * heartbeat arrived within 30 ticks and the player is still active. Draining 1 energy per tick
     * means a full bar of 100 lasts 100 ticks.
     */
    private static void laserTick(ServerPlayer player, State state, long now) {
        if (!(player.m_20202_() instanceof MeidenHorse horse) || !currentHorse(player, horse) || now - state.heartbeat > 30L || !active(player)) { stopLaser(state); return; }
        state.energy = Math.max(0.0F, state.energy - 1.0F);
        // The beam starts at the horse's mouth but aims with the rider's last yaw and pitch, and
        // reaches up to 30 blocks.
        Vec3 start = horse.mouthPosition(1.0F); Vec3 end = endpoint(player, start, Vec3.m_82498_(state.pitch, state.yaw), 30.0);
        // A missing or removed beam entity is recreated with its endpoints set before spawning, so
        // its first frame is already correct.
        if (state.beam == null || state.beam.m_213877_()) { state.beam = TojiContent.MEIDEN_BEAM.get().m_20615_(player.m_9236_()); if (state.beam != null) { state.beam.endpoints(start, end, horse.m_19879_()); player.m_284548_().m_7967_(state.beam); } }
        if (state.beam != null) state.beam.endpoints(start, end, horse.m_19879_());
        if (now % 4L == 0) { Vec3 ray = end.m_82546_(start); for (int i = 0; i < 6; i++) { Vec3 p = start.m_82549_(ray.m_82490_(player.m_217043_().m_188500_())); player.m_284548_().m_8767_(ParticleTypes.f_123810_, p.f_82479_, p.f_82480_, p.f_82481_, 1, 0.08, 0.08, 0.08, 0.005); } }
        // Damage lands every 5 ticks: 4 damage, plus 3 seconds of fire for each target the hit
        // lands on.
        if (now % 5L == 0) for (LivingEntity target : rayTargets(player, start, end, 0.35, PowerOptions.Option.MEIDEN_LASER))
            if (hit(player, target, damage(player, "meiden_laser"), 4.0F)) target.m_20254_(3);
        // Hitting zero energy sets overheated. The beam then stays off until the tick() refill of
        // 100/60 per tick reaches 100, which takes 60 ticks from empty.
        if (state.energy <= 0.0F) { state.laser = false; state.overheated = true; }
    }

    /**
     * Damages entities the ridden horse sweeps through between two tick positions. It requires a
     * speed factor of at least 1.3 and a move of at least 0.02 blocks (0.0004 squared).
     */
    public static void collision(ServerPlayer player, MeidenHorse horse, Vec3 old, Vec3 current, double speed, Set<UUID> contacts) {
        if (!active(player) || player.m_20202_() != horse || speed < 1.3 || old.m_82557_(current) < 0.0004) return;
        Vec3 delta = current.m_82546_(old); double radius = horse.m_20205_() / 2.0F + 1.0F;
        // The horse's box is moved back to the old position, stretched along the movement and
        // widened by 1 block on x and z, so fast steps cannot skip over targets.
        AABB sweep = horse.m_20191_().m_82383_(old.m_82546_(current)).m_82369_(delta).m_82377_(1.0, 0.0, 1.0); Set<UUID> touching = new HashSet<>();
        // Attributes are refreshed first so the attack-damage bonus matches the item currently
        // held. Empty hands add nothing to the base of 10.
        WeaponAttributes.refresh(player);
        float amount = 10.0F + (player.m_21205_().m_41619_() ? 0.0F : (float) player.m_21133_(Attributes.f_22281_));
        for (Entity raw : player.m_284548_().m_45933_(horse, sweep)) {
            Entity target = CombatTargets.root(raw);
            if (!(target instanceof LivingEntity living) || !PowerOptions.canHit(player, target, PowerOptions.Option.MEIDEN_A2)) continue;
            // Horizontal distance from the target's box to the closest point on the travelled segment
            Vec3 center = raw.m_20191_().m_82399_(); Vec3 path = new Vec3(delta.f_82479_, 0.0, delta.f_82481_);
            // Projects the target's centre onto the horizontal path, clamped to the segment.
            // Example: path (4, 0, 0) and centre offset (1, 0, 0.5) give 4 / 16 = 0.25, so the
            // nearest point is old + (1, 0, 0).
            double t = path.m_82556_() == 0.0 ? 0.0 : Mth.m_14008_(new Vec3(center.f_82479_ - old.f_82479_, 0.0, center.f_82481_ - old.f_82481_).m_82526_(path) / path.m_82556_(), 0.0, 1.0);
            Vec3 nearest = old.m_82549_(path.m_82490_(t));
            // The gap from the box to the nearest point along each axis is 0 when the point lies
            // within the box's extent. It is tested against half the horse's width plus 1 block.
            double dx = Math.max(raw.m_20191_().f_82288_ - nearest.f_82479_, Math.max(0.0, nearest.f_82479_ - raw.m_20191_().f_82291_));
            double dz = Math.max(raw.m_20191_().f_82290_ - nearest.f_82481_, Math.max(0.0, nearest.f_82481_ - raw.m_20191_().f_82293_));
            if (dx * dx + dz * dz > radius * radius) continue;
            // A target that is touching but already in contacts is not hit again. The same happens
            // if the hit fails, while the entity still counts as touching.
            touching.add(target.m_20148_());
            if (contacts.contains(target.m_20148_()) || !hit(player, living, damage(player, "meiden_collision"), amount)) continue;
            // Knockback of 0.7 along the path plus 0.2 upward is added to the target's velocity.
            // Setting the flag pushes the new velocity to clients.
            living.m_20256_(living.m_20184_().m_82549_(path.m_82541_().m_82490_(0.7)).m_82520_(0.0, 0.2, 0.0));
            living.f_19864_ = true;
        }
        // contacts now equals exactly this tick's touching set. Targets that leave it become
        // hittable again on their next contact.
        contacts.retainAll(touching); contacts.addAll(touching);
    }

    /**
     * Moves the entity's current box to the destination and requires that it fits within build
     * height, is loaded, is inside the world border and has no block collisions.
     */
    private static boolean safeSwap(ServerPlayer player, Entity entity, Vec3 destination) {
        AABB box = entity.m_20191_().m_82383_(destination.m_82546_(entity.m_20182_()));
        return destination.f_82480_ >= player.m_9236_().m_141937_()
                && destination.f_82480_ + entity.m_20206_() <= player.m_9236_().m_151558_()
                && player.m_9236_().m_46805_(BlockPos.m_274446_(destination))
                && player.m_9236_().m_6857_().m_61935_(box)
                && !player.m_9236_().m_186434_(entity, box).iterator().hasNext();
    }

    /**
     * Swaps player and horse positions. Both destinations are checked before anything moves, so
     * either both entities move or neither does. It requires the upgraded origin, a dismounted
     * player, a nearby horse with no riders and an expired cooldown.
     */
    public static boolean swapHome(ServerPlayer player) {
        if (!active(player) || !OriginState.upgraded(player, OriginState.MEIDENLIFE)) return false;
        if (player.m_20159_()) { feedback(player, "need_dismount"); return false; }
        MeidenHorse horse = horse(player);
        if (horse == null || !nearHorse(player) || horse.m_20160_()) { feedback(player, "need_horse"); return false; }
        State state = state(player); long now = player.f_8924_.m_129783_().m_46467_();
        if (now < state.swapReady) { feedback(player, "cooling"); return false; }
        Vec3 playerPosition = player.m_20182_(), horsePosition = horse.m_20182_();
        if (!safeSwap(player, player, horsePosition) || !safeSwap(player, horse, playerPosition)) { feedback(player, "no_space"); return false; }
        stopLaser(state);
        player.m_8999_(player.m_284548_(), horsePosition.f_82479_, horsePosition.f_82480_, horsePosition.f_82481_, player.m_146908_(), player.m_146909_());
        horse.m_6021_(playerPosition.f_82479_, playerPosition.f_82480_, playerPosition.f_82481_); horse.flying(false); horse.momentum(0); horse.m_20256_(Vec3.f_82478_);
        // Clearing fall distance keeps a swap down from a height from landing as fall damage.
        player.m_20256_(Vec3.f_82478_); player.f_19789_ = 0.0F;
        for (Vec3 origin : List.of(playerPosition, horsePosition)) player.m_284548_().m_8767_(ParticleTypes.f_123810_,
                origin.f_82479_, origin.f_82480_ + 1.0, origin.f_82481_, 20, 0.45, 0.7, 0.45, 0.03);
        player.m_9236_().m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(), SoundEvents.f_11757_, SoundSource.PLAYERS, 0.45F, 1.3F);
        // Dropping lastHorsePos makes the next mounted tick skip the collision sweep instead of
        // treating the teleport as movement.
        state.swapReady = now + MeidenTuning.SWAP_COOLDOWN; state.lastHorsePos = null; state.contacts.clear(); save(player, state); return true;
    }

    /**
     * Handles the upgraded-only trail and bubble. Without the upgrade, or with the horse gone or
     * beyond 20 blocks, both effects end and the marks are cleared, even mid-duration.
     */
    private static void evolutionTick(ServerPlayer player, State state, MeidenHorse horse, long now) {
        if (!OriginState.upgraded(player, OriginState.MEIDENLIFE)) { state.trail.clear(); state.bubbleUntil = state.trailUntil = 0L; return; }
        if (horse == null || !nearHorse(player)) { state.trail.clear(); state.bubbleUntil = state.trailUntil = 0L; state.lastMark = null; return; }
        // A mark is placed at most every 4 ticks, only while riding during the trail window and
        // after at least 1 block (squared distance 1) of travel. Each mark lives 160 ticks, and at
        // most 24 are kept.
        if (now < state.trailUntil && player.m_20202_() == horse && now % 4L == 0 && (state.lastMark == null || state.lastMark.m_82557_(horse.m_20182_()) >= 1.0)) {
            Vec3 position = horse.m_20182_(); state.trail.addLast(new GlitterMark(position, now + 160L)); state.lastMark = position;
            while (state.trail.size() > 24) state.trail.removeFirst();
        }
        while (!state.trail.isEmpty() && state.trail.peekFirst().expires <= now) state.trail.removeFirst();
        // Every 5 ticks, each mark in loaded terrain shows dust and gives hittable entities within
        // 1.1 horizontally and 1.5 vertically the mob effect for 50 ticks at amplifier 1, with no
        // particles or icon.
        if (now % 5L == 0L) for (GlitterMark mark : state.trail) {
            Vec3 position = mark.position;
            if (player.m_9236_().m_46805_(BlockPos.m_274446_(position))) {
                player.m_284548_().m_8767_(PINK, position.f_82479_, position.f_82480_ + 0.12, position.f_82481_, 2, 0.65, 0.03, 0.65, 0.0);
                for (LivingEntity target : player.m_9236_().m_45976_(LivingEntity.class, new AABB(position, position).m_82377_(1.1, 1.5, 1.1)))
                    if (PowerOptions.canHit(player, target, PowerOptions.Option.MEIDEN_TRAIL))
                        target.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 50, 1, false, false));
            }
        }
        if (now >= state.bubbleUntil) return;
        // The bubble is centred 1 block above the horse, with a radius of 3.5.
        Vec3 center = horse.m_20182_().m_82520_(0.0, 1.0, 0.0); double radius = 3.5;
        if (now % 4L == 0L) for (int i = 0; i < 12; i++) {
            // Twelve points 30 degrees apart rotate around the horse at 0.08 radians per tick,
            // bobbing up to 1.7 vertically.
            double angle = i * Math.PI / 6.0, phase = now * 0.08;
            Vec3 point = center.m_82520_(Math.cos(angle + phase) * radius, Math.sin(angle) * 1.7, Math.sin(angle + phase) * radius);
            player.m_284548_().m_8767_(PINK, point.f_82479_, point.f_82480_, point.f_82481_, 1, 0.0, 0.0, 0.0, 0.0);
        }
        // Reflect incoming projectiles whose path enters the bubble
        int count = 0;
        // The search box extends 3 blocks past the bubble so projectiles are caught before
        // entering it. Near-stationary projectiles, those without physics, large ones, those from
        // the player, the horse or allies, and player shots the PvP rules disallow are all
        // skipped.
        for (Projectile projectile : player.m_9236_().m_45976_(Projectile.class, new AABB(center, center).m_82400_(radius + 3.0))) {
            Entity owner = projectile.m_19749_();
            if (projectile.m_213877_() || projectile.m_20184_().m_82556_() < 0.0001 || owner == player || owner == horse || owner != null && player.m_7307_(owner)
                    || owner instanceof Player ownerPlayer && !PowerPvP.allowed(player, ownerPlayer) || projectile.f_19794_ || projectile.m_20205_() > 1.5 || projectile.m_20206_() > 1.5) continue;
            Vec3 position = projectile.m_20182_(), velocity = projectile.m_20184_();
            // Finds the closest approach within the next tick of travel. Example: at centre + (5,
            // 0, 0) with velocity (-2, 0, 0), t = 10 / 4 = 2.5, clamped to 1. The point is then 3
            // from the centre, within 3.5, and moving inward, so the velocity becomes (2.2, 0, 0).
            double t = Mth.m_14008_(center.m_82546_(position).m_82526_(velocity) / velocity.m_82556_(), 0.0, 1.0);
            if (position.m_82549_(velocity.m_82490_(t)).m_82557_(center) > radius * radius || velocity.m_82526_(center.m_82546_(position)) <= 0.0) continue;
            // The reflected projectile is reversed at 1.1 times its speed and re-owned by the
            // player. At most 48 are reflected per tick.
            projectile.m_20256_(velocity.m_82490_(-1.1)); projectile.m_5602_(player); projectile.f_19864_ = true;
            player.m_284548_().m_8767_(ParticleTypes.f_123810_, position.f_82479_, position.f_82480_, position.f_82481_, 5, 0.1, 0.1, 0.1, 0.02);
            if (++count >= 48) break;
        }
    }

    /**
     * Maps a technique to its ready time. Techniques without a cooldown use now, and all of them
     * are passed through MeidenTuning.remaining with a limit of 300.
     */
    private static int cooldown(State state, MeidenTechnique technique, long now) {
        long ready = switch (technique) {
            case SCHOL -> state.scholReady;
            case GLITTER_TRAIL -> state.trailReady;
            case TOGETHER_HOME -> state.swapReady;
            case GLITTER_BUBBLE -> state.bubbleReady;
            default -> now;
        };
        return MeidenTuning.remaining(now, ready, 300);
    }

    /**
     * Per-tick driver, run in order: selection clamp, mounted movement and collision, healing near
     * the horse, laser hold checks, energy drain or refill, beam cleanup, evolution effects, rifle
     * cooldown display and the periodic sync.
     */
    public static void tick(ServerPlayer player) {
        if (!active(player)) { if (STATES.containsKey(player.m_20148_())) deactivate(player); return; }
        State state = state(player); long now = player.f_8924_.m_129783_().m_46467_(); MeidenHorse horse = horse(player);
        if (state.selected >= MeidenTechnique.count(player)) { stopLaser(state); state.selected = 0; save(player, state); }
        if (horse != null) {
            boolean mounted = player.m_20202_() == horse; horse.flying(mounted && state.flight);
            if (mounted) {
                // A previous position only counts if it belongs to the same horse as last tick, so
                // switching horses never sweeps between two different entities.
                Vec3 previousHorse = horse.m_20148_().equals(state.lastHorse) ? state.lastHorsePos : null;
                Vec3 current = horse.m_20182_(); double step = previousHorse == null ? 0.0 : current.m_82557_(previousHorse);
                // Momentum builds only while the rider presses forward and the horse actually
                // moved.
                state.ramp = MeidenTuning.ramp(state.ramp, player.f_20902_ > 0.0F && step > 0.0004);
                horse.momentum(state.ramp);
                // A step of 16 or more squared (4 or more blocks) is treated as a teleport.
                // Contacts are reset and no sweep runs.
                if (previousHorse == null || step >= 16.0) state.contacts.clear(); else collision(player, horse, previousHorse, current, horse.speedFactor(), state.contacts);
                state.lastHorse = horse.m_20148_(); state.lastHorsePos = current;
            } else { state.ramp = 0; state.lastHorsePos = null; state.lastHorse = null; state.contacts.clear(); horse.momentum(0); }
            if (horse.m_20280_(player) <= 400.0) {
                // Within 20 blocks of the horse, the player heals 1 every 25 ticks.
                if (now % 25 == 0) player.m_5634_(1.0F);
                if (now % 10 == 0) player.m_284548_().m_8767_(ParticleTypes.f_123810_, horse.m_20185_(), horse.m_20186_() + 1.0, horse.m_20189_(), 3, 0.6, 0.5, 0.6, 0.015);
            }
        } else { state.ramp = 0; state.lastHorsePos = null; state.lastHorse = null; state.contacts.clear(); }
        // A held laser ends when the heartbeat is stale, the player sleeps or the player is no
        // longer riding the bound horse.
        if (state.laserHeld && (now - state.heartbeat > 30L || player.m_5803_() || player.m_20202_() != horse)) stopLaser(state);
        if (state.laserHeld && !state.overheated && state.energy > 0.0F) state.laser = true;
        if (state.laser) laserTick(player, state, now);
        else { state.energy = Math.min(100.0F, state.energy + 100.0F / 60.0F); if (state.energy >= 99.99F) { state.energy = 100.0F; state.overheated = false; } }
        if (!state.laser && state.beam != null) { state.beam.m_146870_(); state.beam = null; }
        evolutionTick(player, state, horse, now);
        int cooldown = rifleCooling(player);
        // Re-applies the rifle cooldown to the item tracker whenever the tracker lacks it while
        // state still counts down, such as after the state is reloaded.
        if (cooldown > 0 && !player.m_36335_().m_41519_(TojiContent.RIFLE_MACHELBAK.get()))
            player.m_36335_().m_41524_(TojiContent.RIFLE_MACHELBAK.get(), cooldown);
        if (now % 5 == 0) sync(player);
    }

    /**
     * The packet carries the selection, energy rounded up (so 0.3 shows as 1), flight, a fixed
     * true, laser state, whether the horse is near, the horse speed factor (1 with no horse), the
     * technique count and the selected technique's cooldown.
     */
    public static void sync(ServerPlayer player) {
        State state = state(player); MeidenHorse horse = horse(player);
        TojiNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), new MeidenStatePacket(
                state.selected, (int) Math.ceil(state.energy), state.flight, true, state.laser, nearHorse(player),
                horse == null ? 1.0F : (float) horse.speedFactor(), MeidenTechnique.count(player),
                cooldown(state, MeidenTechnique.at(state.selected), player.f_8924_.m_129783_().m_46467_())));
    }

    /**
     * Saves and forgets the state, so the next state() call reloads it from NBT. The bound horse
     * is grounded and loses its momentum.
     */
    public static void deactivate(ServerPlayer player) {
        State state = STATES.get(player.m_20148_()); if (state == null) return; MeidenHorse horse = horse(player);
        if (horse != null) { horse.flying(false); horse.momentum(0); }
        stopLaser(state); state.trail.clear(); save(player, state); STATES.remove(player.m_20148_());
    }

    @SubscribeEvent
    public static void playerTick(TickEvent.PlayerTickEvent event) { if (event.phase == TickEvent.Phase.END && event.player instanceof ServerPlayer player) tick(player); }

    /**
     * Lowest priority lets this reduction apply after other handlers have adjusted the amount.
     * Near the horse, damage is cut to a quarter unless the damage type carries the tag checked
     * here.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void protection(LivingHurtEvent event) {
        if (event.getEntity() instanceof ServerPlayer player && active(player) && nearHorse(player)
                && !event.getSource().m_269533_(DamageTypeTags.f_268738_)) event.setAmount(event.getAmount() * 0.25F);
    }

    @SubscribeEvent public static void logout(PlayerEvent.PlayerLoggedOutEvent event) { if (event.getEntity() instanceof ServerPlayer player) deactivate(player); }
    @SubscribeEvent public static void dimension(PlayerEvent.PlayerChangedDimensionEvent event) { if (event.getEntity() instanceof ServerPlayer player) deactivate(player); }
    /**
     * Deactivating the old entity saves its state before the origin data is copied to the new
     * player entity.
     */
    @SubscribeEvent public static void clone(PlayerEvent.Clone event) { if (event.getOriginal() instanceof ServerPlayer player) { deactivate(player); OriginState.copy(player, event.getEntity()); } }
    /**
     * Clears memory without saving. The NBT already holds everything save() persists, since each
     * change was written when it happened.
     */
    @SubscribeEvent public static void stopped(ServerStoppedEvent event) { STATES.clear(); }
}

/*
 * Runs a boss trial in which Sukuna possesses a companion inside an arena that DomainArenas raises
 * from a themed template. The lifecycle runs through reject, open (which creates the arena and
 * stores its id), possess (which needs that id and sets stage RISING) and tick, called each tick
 * while possessed. Tick holds the vessel until the arena reports STANDING, then runs fight, a
 * priority selector over melee, dismantle, cleave, lunge and the phase-two shrine. The death
 * handler turns the killing blow into a defeat, while abort ends the trial and returns the finger
 * if the arena is gone. Per-companion progress lives in State on npc.trial, and boss bars live in
 * two static maps keyed by companion UUID that sweep and stopped clean up.
 */
package nl.dorranor.toji.village;

import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.BossEvent;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import nl.dorranor.toji.AbilitySounds;
import nl.dorranor.toji.TojiContent;
import nl.dorranor.toji.abilities.cursed.DismantleProjectile;
import nl.dorranor.toji.boss.SukunaDamage;
import nl.dorranor.toji.boss.SukunaFight;
import nl.dorranor.toji.combat.DomainSlashDamage;
import nl.dorranor.toji.combat.UniversalMobs;
import nl.dorranor.toji.domain.DomainArenas;
import nl.dorranor.toji.progression.GuideFlags;
import nl.dorranor.toji.realm.RealmDimensions;
import nl.dorranor.toji.visuals.TechniqueVisuals;

import org.joml.Vector3f;

/**
 * Sukuna's trial: a themed arena rises around a companion, Sukuna possesses her and
 * fights the players who step inside. Beating him frees her; if the arena is lost the
 * trial ends without a fight and the finger comes back.
 *
 * This class owns the whole fight: the trial lifecycle state, Sukuna's AI (a
 * priority-ordered action selector over his technique kit - dismantles, the cleave,
 * the lunge), the two phases and the shrine, boss bar and effects. The companion
 * entity carries a {@link State} and a little dispatch.
 */
@Mod.EventBusSubscriber(modid = "tojisurvival")
public final class CompanionTrial {
    /**
     * Everything here is static and keyed on the companion passed in, so no instance is ever made.
     */
    private CompanionTrial() {
    }

    /**
     * Horizontal offset from the template origin to the arena centre. origin subtracts it and
     * centre adds it back plus 0.5, so a companion at x=100 gives origin x=81 and centre x=100.5.
     */
    public static final int CENTRE = 19;
    /**
     * Target maximum health while possessed. bossStats adds the gap between this and the
     * attribute's base value, so a base of 20 gets a +400 modifier.
     */
    public static final float HEALTH = 420.0F;
    public static final float ARMOR_BONUS = 6.0F;
    public static final float KNOCKBACK_BONUS = 0.5F;
    public static final float MELEE = 12.0F;
    /**
     * Melee damage once phase two starts, replacing MELEE in melee.
     */
    public static final float MELEE_PHASE2 = 15.0F;
    public static final float DISMANTLE = 14.0F;
    public static final float CLEAVE = 22.0F;
    public static final float LUNGE = 12.0F;
    /**
     * Damage of the burst that starts phase two, dealt only to challengers within
     * SHOCKWAVE_RADIUS.
     */
    public static final float SHOCKWAVE = 8.0F;
    /**
     * Damage of each shrine pulse to every valid entity within SHRINE_RADIUS of the shrine centre.
     */
    public static final float SHRINE_PULSE = 6.0F;
    /**
     * Melee reach for any vessel that is not Lizzy or Elowen; reach squares it before comparing it
     * with the squared distance.
     */
    public static final double MELEE_REACH = 3.3;
    public static final double CLEAVE_REACH = 5.0;
    public static final double DISMANTLE_MIN = 4.0;
    /**
     * Upper bound for a dismantle cast. fight compares the squared distance with 24 × 24 = 576.
     */
    public static final double DISMANTLE_MAX = 24.0;
    /**
     * Radius of the shrine sphere. The candidate box is a cube of this half-size, and shrineTick
     * filters its corners out by squared distance.
     */
    public static final double SHRINE_RADIUS = 15.0;
    public static final double SHOCKWAVE_RADIUS = 6.0;

    /**
     * Cooldowns are in game ticks and are added to the level's game time to get the ready times in
     * State. Phase two subtracts 4 from the melee and fist cooldowns.
     */
    public static final int MELEE_COOLDOWN = 22;
    public static final int FIST_COOLDOWN = 14;
    public static final int DISMANTLE_COOLDOWN = 70;
    public static final int DISMANTLE_COOLDOWN_2 = 45;
    public static final int CLEAVE_COOLDOWN = 110;
    public static final int CLEAVE_COOLDOWN_2 = 75;
    public static final int LUNGE_COOLDOWN = 120;
    /**
     * The shrine lasts 120 ticks. shrineTick pulses when elapsed % 10 == 5, which gives 12 pulses
     * at elapsed 5, 15, … 115, and it refreshes visuals at 0, 20, … 100.
     */
    public static final int SHRINE_TICKS = 120;
    public static final int SHRINE_PULSE_TICKS = 10;
    /**
     * Counted from the moment the shrine begins, so the next shrine comes 800 ticks after the
     * start of the last one, not after its end.
     */
    public static final int SHRINE_COOLDOWN = 800;
    /**
     * Number of defeatTick calls between the defeat pose and Sukuna leaving the vessel.
     */
    public static final int DEFEAT_TICKS = 60;
    /**
     * Ticks without challengers before regeneration starts, both in the per-tick path and in the
     * catch-up for long gaps.
     */
    public static final int ABSENCE = 60;

    /**
     * Fixed modifier ids, so set can find, replace or remove the same modifier on every call and
     * after a reload.
     */
    private static final UUID HEALTH_ID = UUID.fromString("5f0e1c5a-93b1-4a4c-9d2f-7c1d2b8e1931");
    private static final UUID ARMOR_ID = UUID.fromString("a1e3d9c4-2b7f-4e55-8a61-0c4f6e9d1932");
    private static final UUID KNOCKBACK_ID = UUID.fromString("c7b2a8e0-6d43-4f1a-b9e2-3a5d8c7f1933");

    /** Arena template per companion: a jungle for Lizzy, a swamp for Elowen, a dojo for everyone else. */
    public enum Theme {
        /**
         * The middle argument is the height of the companion's standing spot above the template
         * origin. origin subtracts it and centre adds it back.
         */
        DOJO("dojo", 2, "a grand dojo"),
        JUNGLE("jungle", 2, "a jungle clearing"),
        SWAMP("swamp", 3, "a swamp around her old hut");

        /**
         * Resolves to tojisurvival:companion_trial/<name>, and it is handed to DomainArenas both
         * to check the site and to build the arena.
         */
        public final ResourceLocation template;
        public final int stand;
        public final String description;

        Theme(String name, int stand, String description) {
            this.template = new ResourceLocation("tojisurvival", "companion_trial/" + name);
            this.stand = stand;
            this.description = description;
        }
    }

    /**
     * Lizzy and ElowenCompanion are checked before the dojo fallback, so any other SorcererHead
     * gets the dojo.
     */
    public static Theme theme(SorcererHead npc) {
        return npc instanceof Lizzy ? Theme.JUNGLE
                : npc instanceof ElowenCompanion ? Theme.SWAMP : Theme.DOJO;
    }

    // Stage of the trial: pending, arena rising, fighting, defeated. Phase 2 is entered at 50% health.
    static final int PENDING = 0, RISING = 1, FIGHT = 2, DEFEATED = 3;

    // Cast kinds.
    static final int NONE = 0, DISMANTLE_CAST = 1, CLEAVE_CAST = 2, LUNGE_CAST = 3;

    /**
     * Dust particles made of a colour vector and a scale. BLOOD marks hits and regeneration, EMBER
     * the dismantle windup and the aura, ASH defeat and aura wisps.
     */
    private static final DustParticleOptions BLOOD =
                new DustParticleOptions(new Vector3f(0.62F, 0.03F, 0.08F), 1.4F);
    private static final DustParticleOptions EMBER =
                new DustParticleOptions(new Vector3f(0.86F, 0.08F, 0.12F), 0.8F);
    private static final DustParticleOptions ASH =
                new DustParticleOptions(new Vector3f(0.07F, 0.04F, 0.05F), 1.2F);

    /**
     * One boss bar per possessed companion, keyed by the companion's UUID and created lazily in
     * bar.
     */
    private static final Map<UUID, ServerBossEvent> BARS = new HashMap<>();
    /**
     * Game time at which each companion last refreshed its bar. sweep drops bars whose stamp is
     * stale.
     */
    private static final Map<UUID, Long> BAR_SEEN = new HashMap<>();

    /** Per-companion trial progress. Only the lifecycle fields are saved; cooldowns and
     *  casts start over after a reload. */
    static final class State {
        /**
         * Id of the arena from DomainArenas.open. Null means no trial, and tick aborts when it
         * finds null.
         */
        UUID arena;
        /**
         * One of PENDING, RISING, FIGHT or DEFEATED. It decides which branch tick takes.
         */
        int stage;
        /**
         * 1 or 2. It goes to 2 at half health and back to 1 whenever health is full again after an
         * absence.
         */
        int phase = 1;
        /**
         * Whether the companion was following before possession, so that defeat or abort can
         * resume following.
         */
        boolean wasFollowing;
        /**
         * Game times before which each action stays unavailable. Zero, as after load, means ready
         * at once.
         */
        long meleeReady;
        long dismantleReady;
        long cleaveReady;
        long lungeReady;
        long shrineReady;
        /**
         * Active cast kind. NONE means the selector is free to choose again.
         */
        int cast;
        /**
         * Remaining windup ticks. For the lunge it is set to 0 on release, so castTick routes
         * straight to lungeTick.
         */
        int castTicks;
        /**
         * Remaining shrine ticks. Any value above zero means the shrine is running, and fight
         * hands control to shrineTick.
         */
        int shrine;
        /**
         * Ticks counted with no challenger present, including whole gaps between ticks. It is
         * capped in fight to stay inside an int.
         */
        int absent;
        /**
         * Counts defeatTick calls up to DEFEAT_TICKS.
         */
        int defeat;
        /**
         * Ticks the current lunge has travelled. It ends at 10.
         */
        int lunge;
        /**
         * Target locked when a cast starts, so the windup keeps facing the same player while that
         * player stays a challenger.
         */
        UUID castTarget;
        /**
         * The player who opened the trial. Only this player gets the guide flag or the abort
         * message.
         */
        UUID owner;
        /**
         * Seed passed to the shrine visuals. It is XORed with the elapsed tick for each pulse's
         * impacts.
         */
        long shrineSeed;
        /**
         * Game time of the last fight tick. Zero means no tick yet, and fight then treats the gap
         * as one tick.
         */
        long lastTick;
        Vec3 shrineAt = Vec3.f_82478_;
        Vec3 lungeDir = Vec3.f_82478_;
        /**
         * Toggled on each melee swing. Only the fist vessel uses it, to alternate hands.
         */
        boolean leftFist;
        // Set once the lunge has struck someone: one hit per lunge.
        boolean lungeHit;

        /**
         * Arena and owner are written only when set, so the key checks in load restore null for a
         * missing id.
         */
        CompoundTag save() {
            CompoundTag tag = new CompoundTag();
            if (arena != null) tag.m_128362_("Arena", arena);
            if (owner != null) tag.m_128362_("Owner", owner);
            tag.m_128405_("Stage", stage);
            tag.m_128405_("Phase", phase);
            tag.m_128379_("WasFollowing", wasFollowing);
            tag.m_128405_("Absent", absent);
            tag.m_128405_("Defeat", defeat);
            tag.m_128356_("LastTick", lastTick);
            return tag;
        }

        /**
         * Restores the lifecycle only. Phase is raised to at least 1, and cast, shrine and every
         * ready time are zeroed, so all actions are available on the first tick after a reload.
         */
        void load(CompoundTag tag) {
            arena = tag.m_128403_("Arena") ? tag.m_128342_("Arena") : null;
            owner = tag.m_128403_("Owner") ? tag.m_128342_("Owner") : null;
            stage = tag.m_128451_("Stage");
            phase = Math.max(1, tag.m_128451_("Phase"));
            wasFollowing = tag.m_128471_("WasFollowing");
            absent = tag.m_128451_("Absent");
            defeat = tag.m_128451_("Defeat");
            lastTick = tag.m_128454_("LastTick");
            cast = NONE;
            shrine = 0;
            lungeReady = cleaveReady = dismantleReady = meleeReady = shrineReady = 0L;
        }

        /**
         * Clears lifecycle and transient flags for a fresh or finished trial. Ready times, the
         * cast target and the lunge fields keep their old values.
         */
        void reset() {
            arena = null;
            owner = null;
            stage = PENDING;
            phase = 1;
            wasFollowing = false;
            cast = NONE;
            shrine = 0;
            absent = 0;
            defeat = 0;
            lastTick = 0L;
        }
    }

    // ---- trial lifecycle ----

    static BlockPos origin(SorcererHead npc) {
        // Places the template so its centre column sits on the companion. A companion at (100, 64,
        // 50) in a swamp (stand 3) gives origin (81, 61, 31).
        Theme theme = theme(npc);
        return npc.m_20183_().m_7918_(-CENTRE, -theme.stand, -CENTRE);
    }

    /** Open conditions for the trial arena: no trial running yet, outside a Prison Realm,
     *  standing on solid ground, away from Sukuna's own city and with room for the arena.
     *  Null when it may open here. */
    @Nullable
    static String reject(SorcererHead npc, ServerLevel level) {
        // Runs its checks in order and returns the first failing message, each naming the
        // companion.
        String name = npc.m_7755_().getString();
        if (npc.trial.arena != null || npc.possessed()) return "Sukuna is already stirring in " + name + ".";
        // A non-null owner for this dimension marks it as a Prison Realm.
        if (RealmDimensions.ownerId(level.m_46472_()) != null)
            return "Sukuna will not wake inside a Prison Realm. Take " + name + " back to the world.";
        // Either the entity's own check or a solid shape in the block directly below counts as
        // standing.
        BlockPos ground = npc.m_20183_().m_7495_();
        boolean standing = npc.m_20096_()
                || !level.m_8055_(ground).m_60812_(level, ground).m_83281_();
        if (!standing || npc.m_20069_() || npc.m_20159_())
            return "Let " + name + " stand on solid ground first.";
        // Rejects sites within the running fight's radius plus 40 blocks, compared in squared
        // horizontal distance. A plan radius of 60 bars anything closer than 100 blocks in the
        // same dimension.
        SukunaFight.Record fight = SukunaFight.active(level.m_7654_());
        if (fight != null && fight.dimension == level.m_46472_()
                && fight.plan.horizontalDistanceSqr(npc.m_20182_())
                < Math.pow(fight.plan.radius + 40, 2.0))
            return "The King of Curses' own city is too close.";
        // DomainArenas checks the same origin and template that open will use, so a site that
        // passes here is the site that gets built.
        String reason = DomainArenas.reject(level, origin(npc), theme(npc).template);
        return reason == null ? null : reason + " Find " + name + " a more open spot.";
    }

    /** Open the trial arena around the companion for this player. */
    static void open(SorcererHead npc, ServerLevel level, ServerPlayer owner) {
        // Payload handed to the arena, carrying the companion id, the owner id and the companion's
        // name.
        CompoundTag scroll = new CompoundTag();
        scroll.m_128362_("Companion", npc.m_20148_());
        scroll.m_128362_("Owner", owner.m_20148_());
        scroll.m_128359_("Name", npc.m_7755_().getString());
        State trial = npc.trial;
        // Reset comes first so nothing from an earlier trial survives, then the owner and the new
        // arena id are set.
        trial.reset();
        trial.owner = owner.m_20148_();
        // The companion's UUID is passed in a list to DomainArenas.open, and the returned arena id
        // is what every later lookup in this class uses.
        trial.arena = DomainArenas.open(level, origin(npc), theme(npc).template,
                List.of(npc.m_20148_()), scroll);
    }

    /** Sukuna takes the vessel: the companion stops following, gets boss stats and full
     *  health, and waits for the arena to rise. Returns false if no arena was ever opened
     *  for this companion. */
    static boolean possess(SorcererHead npc, ServerLevel level) {
        // Moves the trial to RISING. tick waits there until the arena stands.
        State trial = npc.trial;
        if (trial.arena == null) return false;
        trial.stage = RISING;
        trial.phase = 1;
        // The follow flag is read before following is suspended, otherwise it would always record
        // false.
        trial.wasFollowing = IsaCompanion.following(npc);
        IsaCompanion.suspendFollowing(npc);
        if (npc.m_21523_()) npc.m_21455_(true, true);
        npc.possessed(true);
        // Stats are raised before health is set, so the fill reaches the new maximum of HEALTH.
        bossStats(npc, true);
        npc.m_21153_(npc.m_21233_());
        npc.m_6710_(null);
        npc.m_21573_().m_26573_();
        // Pose 10 is the rising pose. tick re-applies it whenever a different pose is showing
        // before the fight.
        npc.pose(10, 60);
        double x = npc.m_20185_();
        double y = npc.m_20186_();
        double z = npc.m_20189_();
        level.m_8767_(TojiContent.ISA_EXPLOSION.get(), x, y + 1.0, z, 1, 0.0, 0.0, 0.0, 0.0);
        level.m_8767_(ParticleTypes.f_123755_, x, y + 1.0, z, 24, 0.4, 0.8, 0.4, 0.02);
        level.m_6263_(null, x, y, z, SoundEvents.f_12563_, SoundSource.HOSTILE, 0.6F, 0.7F);
        level.m_6263_(null, x, y, z, SoundEvents.f_215769_, SoundSource.HOSTILE, 0.8F, 1.3F);
        say(npc, level, possessedLine(npc), 48);
        // Distances here are squared, so 48 × 48 means players within 48 blocks get the
        // explanation.
        for (ServerPlayer player : level.m_6907_()) {
            if (player.m_20280_(npc) < 48.0 * 48.0) {
                player.m_213846_(Component.m_237113_("A " + theme(npc).description + " rises around "
                        + npc.m_7755_().getString() + ". Beat Sukuna to free her; if you fall or leave, she waits here.")
                        .m_130940_(ChatFormatting.GRAY));
            }
        }
        return true;
    }

    /**
     * One possession line per vessel type, with the same Lizzy, Elowen and fallback split as
     * theme.
     */
    private static String possessedLine(SorcererHead npc) {
        if (npc instanceof Lizzy) return "\"Hah... a warrior's body. Strong legs, no sense. Let's see what you are worth, brat.\"";
        if (npc instanceof ElowenCompanion) return "\"A witch. How quaint. Your brews won't save you from me.\"";
        return "\"So this is the one who keeps you safe? Then come and take her back.\"";
    }

    /**
     * When on, the health modifier is HEALTH minus the attribute's base value, clamped at 0, and
     * armor and knockback get fixed bonuses. When off, all three amounts are 0, which only removes
     * the modifiers, and health is then clamped down to the lowered maximum.
     */
    private static void bossStats(SorcererHead npc, boolean on) {
        set(npc.m_21051_(Attributes.f_22276_), HEALTH_ID, on ? Math.max(0.0, HEALTH - npc.m_21172_(Attributes.f_22276_)) : 0.0);
        set(npc.m_21051_(Attributes.f_22284_), ARMOR_ID, on ? ARMOR_BONUS : 0.0);
        set(npc.m_21051_(Attributes.f_22278_), KNOCKBACK_ID, on ? KNOCKBACK_BONUS : 0.0);
        if (npc.m_21223_() > npc.m_21233_()) npc.m_21153_(npc.m_21233_());
    }

    /**
     * Does nothing for a missing attribute or an identical amount. Otherwise it removes any old
     * modifier with the id and adds a new ADDITION one, unless the amount is 0, which leaves the
     * attribute bare.
     */
    private static void set(AttributeInstance attribute, UUID id, double amount) {
        if (attribute == null) return;
        AttributeModifier existing = attribute.m_22111_(id);
        if (existing != null && existing.m_22218_() == amount) return;
        if (existing != null) attribute.m_22120_(id);
        if (amount != 0.0) attribute.m_22125_(new AttributeModifier(id, "Sukuna possession", amount,
                AttributeModifier.Operation.ADDITION));
    }

    // ---- combat gates ----

    /** Sukuna targets players inside his own arena (creative exempt), mobs that have him
     *  as their target and sorcerer enemies within 16 blocks. */
    static boolean hostile(SorcererHead npc, LivingEntity target) {
        // Self, null and targets that fail the two entity checks are never hostile.
        if (target == null || target == npc || !target.m_6084_() || target.m_5833_()) return false;
        // Players count only when they are inside this companion's arena and are not exempt as
        // creative.
        if (target instanceof Player player) return !player.m_7500_() && inArena(npc, player);
        // Non-players count if they are a Mob whose current target is this companion, or a
        // JujutsuSorcerer enemy within 16 blocks (256 is 16 squared).
        return (target instanceof Mob mob && mob.m_5448_() == npc)
                || (JujutsuSorcerer.enemy(target) && npc.m_20280_(target) < 256.0);
    }

    /** Invulnerability gate while possessed. Before the fight every hit bounces; once the
     *  fight runs, only players and owned mobs can hurt him. Damage that bypasses
     *  invulnerability always goes through. */
    static boolean invulnerable(SorcererHead npc, DamageSource source) {
        // Unpossessed companions and damage carrying the bypass tag always take the hit.
        if (!npc.possessed() || source.m_269533_(DamageTypeTags.f_268738_)) return false;
        // Before the fight, including RISING and DEFEATED, every other hit is refused.
        if (npc.trial.stage != FIGHT) return true;
        Entity attacker = source.m_7639_();
        // During the fight the attacker must be a player or an entity UniversalMobs reports an
        // owner for. Sourceless damage is refused.
        return !(attacker instanceof Player) && (attacker == null || UniversalMobs.owner(attacker) == null);
    }

    // ---- dialogue ----

    /** Right-click while possessed: a random taunt from Sukuna. */
    static void talk(SorcererHead npc, Player player) {
        // Only server-side players get a reply. The defeated stage has a single fixed line, and
        // otherwise one of four taunts is picked at random.
        if (!(player instanceof ServerPlayer owner)) return;
        String[] lines;
        if (npc.trial.stage == DEFEATED) lines = new String[]{"\"...Tch.\""};
        else lines = new String[]{
                "\"Talk? You fed me a finger. Now entertain me.\"",
                "\"She can hear you, you know. Not that it helps her.\"",
                "\"Come closer. I won't bite. Much.\"",
                "\"If you want her back, you'll have to cut me out of her.\""};
        owner.m_213846_(Component.m_237113_("Sukuna, through " + npc.m_7755_().getString() + ": ")
                .m_130940_(ChatFormatting.DARK_RED)
                .m_7220_(Component.m_237113_(lines[npc.m_217043_().m_188503_(lines.length)]).m_130940_(ChatFormatting.WHITE)));
    }

    // ---- the trial fight ----

    /** Holds the move and look flags while possessed, so the companion's own goals stay out of the fight. */
    static Goal goal(SorcererHead npc) {
        // The goal claims MOVE and LOOK for as long as the companion is possessed and does nothing
        // itself, so goals needing those flags cannot run while this file steers movement.
        return new Goal() {
            { m_7021_(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK)); }

            @Override public boolean m_8036_() { return npc.possessed(); }
            @Override public boolean m_8045_() { return npc.possessed(); }
        };
    }

    /** The arena this companion's trial lives in, or null once the trial or the arena is gone. */
    @Nullable
    private static AABB bounds(SorcererHead npc) {
        // Asks DomainArenas for the live box of the stored arena id. There is no box without an id
        // or without a server.
        UUID arena = npc.trial.arena;
        return arena != null && npc.m_20194_() != null
                ? DomainArenas.bounds(npc.m_20194_(), arena) : null;
    }

    /** True while an entity stands inside this companion's arena. */
    static boolean inArena(SorcererHead npc, Entity entity) {
        // Entities must share the companion's level, and the box is extended 2 blocks up and down
        // so players standing on the floor or jumping still count.
        AABB box = bounds(npc);
        return box != null && entity.m_9236_() == npc.m_9236_()
                && box.m_82377_(0.0, 2.0, 0.0).m_82390_(entity.m_20182_());
    }

    /**
     * Inverse of origin: arena minimum corner plus CENTRE + 0.5 on x and z and plus the theme's
     * stand on y. A box starting at (81, 61, 31) gives (100.5, 64, 50.5) for the swamp.
     */
    private static Vec3 centre(SorcererHead npc, AABB box) {
        return new Vec3(box.f_82288_ + CompanionTrial.CENTRE + 0.5,
                box.f_82289_ + theme(npc).stand, box.f_82290_ + CompanionTrial.CENTRE + 0.5);
    }

    /** Per-tick update while Sukuna inhabits the vessel. */
    static void tick(SorcererHead npc, ServerLevel level) {
        // The order matters. A missing id aborts. DEFEATED is handled before the arena state
        // check, so the release sequence finishes even if the arena state is already gone. A
        // missing state during rising or fighting aborts.
        State trial = npc.trial;
        if (trial.arena == null) { abort(npc, level); return; }
        DomainArenas.State state = DomainArenas.state(level.m_7654_(), trial.arena);
        if (trial.stage == DEFEATED) { defeatTick(npc, level, trial); return; }
        if (state == null) { abort(npc, level); return; }
        // Aura every fourth tick, with the busier variant only once the fight has a target.
        if (npc.f_19797_ % 4 == 0)
            aura(npc, level, trial.stage == FIGHT && npc.m_5448_() != null);
        // While rising, the vessel is held in place and posed, with a sound each second.
        if (trial.stage != FIGHT) {
            npc.holdPosition();
            if (npc.castPose() != 10) npc.pose(10, 40);
            if (npc.f_19797_ % 20 == 0) level.m_6263_(null, npc.m_20185_(), npc.m_20186_(), npc.m_20189_(),
                    SoundEvents.f_215762_, SoundSource.HOSTILE, 1.2F, 0.6F);
            // If the arena failed to rise, nearby players get the recovery instructions every 30 seconds.
            if (npc.f_19797_ % 600 == 0 && DomainArenas.failed(level.m_7654_(), trial.arena))
                for (ServerPlayer witness : level.m_6907_())
                    if (witness.m_20280_(npc) < 48.0 * 48.0)
                        witness.m_213846_(Component.m_237113_("Sukuna's arena stalled while rising. An operator can run /toji_arena retry: "
                                + "the land returns and " + npc.m_7755_().getString() + " gives the finger back.")
                                .m_130940_(ChatFormatting.GRAY));
            // Once the arena stands, the fight begins.
            if (state == DomainArenas.State.STANDING) {
                // The fight starts in phase 1, with dismantle and cleave held for 40 ticks so
                // Sukuna does not open with a technique. Melee and lunge keep their earlier ready
                // times.
                trial.stage = FIGHT;
                trial.phase = 1;
                trial.dismantleReady = trial.cleaveReady = level.m_46467_() + 40L;
                announce(npc, level);
            }
            return;
        }
        fight(npc, level, trial);
    }

    /** The trial starts when the arena is up: witnesses in the arena or close by get
     *  Sukuna's title card. */
    private static void announce(SorcererHead npc, ServerLevel level) {
        // Title card for players in the arena or within 40 blocks. The animation packet sets
        // fade-in, stay and fade-out ticks (8, 50, 18).
        MutableComponent title = Component.m_237113_("Sukuna")
                .m_130944_(new ChatFormatting[]{ChatFormatting.DARK_RED, ChatFormatting.BOLD});
        MutableComponent sub = Component.m_237113_("in " + npc.m_7755_().getString() + "'s body")
                .m_130940_(ChatFormatting.RED);
        for (ServerPlayer witness : level.m_6907_()) {
            if (inArena(npc, witness) || witness.m_20280_(npc) < 40.0 * 40.0) {
                witness.f_8906_.m_9829_(new ClientboundSetTitlesAnimationPacket(8, 50, 18));
                witness.f_8906_.m_9829_(new ClientboundSetTitleTextPacket(title));
                witness.f_8906_.m_9829_(new ClientboundSetSubtitleTextPacket(sub));
            }
        }
        level.m_6263_(null, npc.m_20185_(), npc.m_20186_(), npc.m_20189_(),
                SoundEvents.f_11894_, SoundSource.HOSTILE, 1.6F, 0.8F);
    }

    /** Actual challengers: players standing in the arena, not creative test flights. */
    private static List<ServerPlayer> challengers(SorcererHead npc, ServerLevel level, AABB box) {
        // Uses the same 2-block vertical extension as inArena, and keeps only players that pass
        // all three player checks.
        List<ServerPlayer> found = new ArrayList<>();
        AABB bounds = box.m_82377_(0.0, 2.0, 0.0);
        for (ServerPlayer player : level.m_6907_())
            if (player.m_6084_() && !player.m_5833_() && !player.m_7500_() && bounds.m_82390_(player.m_20182_()))
                found.add(player);
        return found;
    }

    /** The fight: regenerate while the arena is without challengers, then run the full
     *  technique selector and pressure the nearest challenger. */
    private static void fight(SorcererHead npc, ServerLevel level, State trial) {
        // Nothing happens while the arena box is unavailable. tick has already ruled out a missing
        // arena state.
        AABB box = bounds(npc);
        if (box == null) return;
        Vec3 centreAt = centre(npc, box);
        long now = level.m_46467_();
        if (npc.m_20159_()) npc.m_8127_();
        // A 1-block horizontal and 3-block vertical tolerance keeps the edge of the arena from
        // triggering a teleport. Outside it he is placed at the centre with navigation and motion
        // cleared.
        if (!box.m_82377_(1.0, 3.0, 1.0).m_82390_(npc.m_20182_())) {
            // Pushed out of the arena: he is put back in the centre.
            npc.m_6021_(centreAt.f_82479_, centreAt.f_82480_, centreAt.f_82481_);
            npc.m_21573_().m_26573_();
            npc.m_20256_(Vec3.f_82478_);
        }
        // lastTick is 0 on the first fight tick and after reset, and that case counts as a single
        // tick so no false gap is credited.
        long elapsed = trial.lastTick > 0L ? now - trial.lastTick : 1L;
        trial.lastTick = now;
        // A long gap since the last tick (unloaded, restart) counts as time without challengers.
        if (elapsed > 20L) {
            // A gap over 20 ticks is added to the absence in one go, capped at one million so the
            // int cannot overflow.
            trial.absent = (int) Math.min(trial.absent + elapsed, 1_000_000L);
            // Regeneration matches the live rate of 5% of max health per 10 ticks past ABSENCE. A
            // 200-tick gap from absent 0 gives (200 − 60) / 10 × 5% = 70% of max health.
            float regen = Math.max(0, trial.absent - ABSENCE) / 10.0F * npc.m_21233_() * 0.05F;
            if (regen > 0.0F) npc.m_5634_(regen);
            if (npc.m_21223_() >= npc.m_21233_()) trial.phase = 1;
        }
        List<ServerPlayer> near = challengers(npc, level, box);
        // The bar is refreshed before the empty check, so it keeps its stamp and audience even
        // while nobody fights.
        bar(npc, level, box, trial);

        // With no challenger he drops any shrine, cast and target, counts the absence and walks
        // back to the centre. Paths are recalculated when navigation finishes or once per second,
        // and at the centre he looks at a point above and behind it.
        if (near.isEmpty()) {
            if (trial.shrine > 0) endShrine(npc, level, trial);
            trial.cast = NONE;
            npc.m_6710_(null);
            trial.absent++;
            if (npc.m_20238_(centreAt) > 2.5) {
                if (npc.m_21573_().m_26571_() || npc.f_19797_ % 20 == 0) npc.m_21573_().m_26519_(centreAt.f_82479_, centreAt.f_82480_, centreAt.f_82481_, 1.0);
            } else {
                npc.m_21573_().m_26573_();
                npc.m_21563_().m_24964_(centreAt.m_82520_(0.0, 1.5, -3.0));
            }
            // Past ABSENCE he heals 5% of max health every 10 ticks until full. Full health
            // returns him to phase 1, so phase two and its shrine can happen again.
            if (trial.absent > ABSENCE && npc.f_19797_ % 10 == 0 && npc.m_21223_() < npc.m_21233_()) {
                npc.m_5634_(npc.m_21233_() * 0.05F);
                level.m_8767_(BLOOD, npc.m_20185_(), npc.m_20186_() + 1.2, npc.m_20189_(), 6, 0.3, 0.5, 0.3, 0.0);
            }
            if (trial.absent > ABSENCE && npc.m_21223_() >= npc.m_21233_()) trial.phase = 1;
            return;
        }
        // The greeting fires only when challengers return after a real absence, before the counter
        // is cleared.
        if (trial.absent > ABSENCE) say(npc, level, "\"Back again? Good. I was getting bored.\"", 40);
        trial.absent = 0;
        // The nearest challenger is the default target, but an active cast keeps its locked target
        // while that player is still a challenger.
        LivingEntity target = near.stream().min(Comparator.comparingDouble(npc::m_20280_)).get();
        if (trial.castTarget != null && trial.cast != NONE) {
            Entity lockedEntity = level.m_8791_(trial.castTarget);
            if (lockedEntity instanceof ServerPlayer lockedPlayer && near.contains(lockedPlayer)) target = lockedPlayer;
        }
        npc.m_6710_(target);
        // The priority is phase-two entry, the running shrine, the running cast, then a due shrine
        // in phase 2. Each returns, so only one of them runs per tick.
        if (trial.phase == 1 && npc.m_21223_() <= npc.m_21233_() * 0.5F) { phaseTwo(npc, level, trial, near); return; }
        if (trial.shrine > 0) { shrineTick(npc, level, trial, target); return; }
        if (trial.cast != NONE) { castTick(npc, level, trial, target); return; }
        if (trial.phase == 2 && now >= trial.shrineReady) { beginShrine(npc, level, trial); return; }

        // Distances are squared. Cleave needs at most 25 (5 blocks), dismantle 16 to 576 (4 to 24
        // blocks) and lunge 49 to 400 (7 to 20 blocks), and every technique needs line of sight.
        double distance = npc.m_20280_(target);
        boolean sees = npc.m_21574_().m_148306_(target);
        npc.m_21563_().m_24960_(target, 40.0F, 40.0F);

        // The selector: checks the cast rules in order and runs the first that applies.
        if (sees && distance <= 25.0 && now >= trial.cleaveReady) { startCast(npc, level, trial, target, CLEAVE_CAST, 12); return; }
        // Melee fires only in reach, off cooldown and with sight. The ranged casts are tried only
        // when melee does not fire, and he still moves afterwards.
        if (distance <= reach(npc) * reach(npc) && now >= trial.meleeReady && sees) {
            melee(npc, level, trial, target);
        } else {
            // Dismantle winds up for 8 ticks in phase 2 and 10 before that.
            if (sees && distance >= 16.0 && distance <= DISMANTLE_MAX * DISMANTLE_MAX && now >= trial.dismantleReady) { startCast(npc, level, trial, target, DISMANTLE_CAST, trial.phase == 2 ? 8 : 10); return; }
            // The lunge exists only in phase two and winds up for 6 ticks.
            if (trial.phase == 2 && sees && distance >= 49.0 && distance <= 400.0 && now >= trial.lungeReady) { startCast(npc, level, trial, target, LUNGE_CAST, 6); return; }
        }

        // Beyond 2.2 blocks he chases, re-pathing when idle or every 10 ticks, faster in phase 2.
        // Closer than that he stops.
        if (distance > 2.2 * 2.2) {
            if (npc.m_21573_().m_26571_() || npc.f_19797_ % 10 == 0)
                npc.m_21573_().m_5624_(target, trial.phase == 2 ? 1.3 : 1.15);
        } else {
            npc.m_21573_().m_26573_();
        }
    }

    /** Melee reach by vessel: Lizzy reaches further, Elowen fights with her fists at shorter range. */
    private static double reach(SorcererHead npc) {
        // Lizzy's 3.9 and Elowen's 2.9 bracket the default MELEE_REACH of 3.3.
        return npc instanceof Lizzy ? 3.9
                : npc instanceof ElowenCompanion ? 2.9 : MELEE_REACH;
    }

    // ---- casts: windup, then release ----

    private static void melee(SorcererHead npc, ServerLevel level, State trial, LivingEntity target) {
        // Elowen's fists have the shorter cooldown, and both cooldowns drop by 4 in phase 2, so
        // Elowen swings every 10 ticks in phase two.
        boolean fists = npc instanceof ElowenCompanion;
        long now = level.m_46467_();
        trial.meleeReady = now + (fists ? FIST_COOLDOWN : MELEE_COOLDOWN)
                - (trial.phase == 2 ? 4 : 0);
        // The hand toggles on every swing, but only the fist vessel turns it into alternating
        // hands.
        trial.leftFist = !trial.leftFist;
        npc.m_21011_(fists && trial.leftFist ? InteractionHand.OFF_HAND : InteractionHand.MAIN_HAND, true);
        npc.pose(4, 8);
        // Fists hit lighter, Lizzy a little harder.
        float damage = (trial.phase == 2 ? MELEE_PHASE2 : MELEE) * (fists ? 0.75F : 1.0F)
                + (npc instanceof Lizzy ? 2 : 0);
        // Knockback, particles and sound play only when the hurt call reports the damage as
        // applied.
        if (target.m_6469_(npc.m_269291_().m_269333_(npc), damage)) {
            VillageCombat.knock(npc, target, 0.55, 0);
            Vec3 at = target.m_20191_().m_82399_();
            level.m_8767_(BLOOD, at.f_82479_, at.f_82480_, at.f_82481_, 8, 0.2, 0.25, 0.2, 0.02);
            level.m_8767_(ParticleTypes.f_123797_, at.f_82479_, at.f_82480_, at.f_82481_, 6, 0.2, 0.2, 0.2, 0.3);
            level.m_6263_(null, target.m_20185_(), target.m_20186_(), target.m_20189_(), SoundEvents.f_12316_, SoundSource.HOSTILE, 1.0F, 0.75F + npc.m_217043_().m_188501_() * 0.2F);
        }
    }

    /**
     * The cooldown is set when the windup starts, so the windup counts toward it. Navigation stops
     * for the windup.
     */
    private static void startCast(SorcererHead npc, ServerLevel level, State trial, LivingEntity target, int kind, int windup) {
        trial.cast = kind;
        trial.castTicks = windup;
        trial.castTarget = target.m_20148_();
        npc.m_21573_().m_26573_();
        long now = level.m_46467_();
        double x = npc.m_20185_(), y = npc.m_20186_(), z = npc.m_20189_();
        switch (kind) {
            case DISMANTLE_CAST -> {
                trial.dismantleReady = now + (trial.phase == 2 ? DISMANTLE_COOLDOWN_2 : DISMANTLE_COOLDOWN);
                npc.pose(1, windup + 2);
                level.m_6263_(null, x, y, z, AbilitySounds.SUKUNA_CHARGED_DISMANTLE.get(), SoundSource.HOSTILE, 0.7F, 1.3F);
            }
            case CLEAVE_CAST -> {
                trial.cleaveReady = now + (trial.phase == 2 ? CLEAVE_COOLDOWN_2 : CLEAVE_COOLDOWN);
                npc.pose(6, windup);
                level.m_6263_(null, x, y, z, AbilitySounds.SUKUNA_CHARGED_DISMANTLE.get(), SoundSource.HOSTILE, 0.9F, 0.75F);
            }
            // The only remaining kind is LUNGE_CAST. lungeHit is cleared here so each new lunge
            // may strike once.
            default -> {
                trial.lungeReady = now + LUNGE_COOLDOWN;
                npc.pose(7, windup + 10);
                trial.lungeHit = false;
                level.m_6263_(null, x, y, z, SoundEvents.f_12363_, SoundSource.HOSTILE, 0.7F, 1.4F);
            }
        }
    }

    /**
     * Keeps facing the locked target, and draws windup particles each tick until the counter runs
     * out.
     */
    private static void castTick(SorcererHead npc, ServerLevel level, State trial, LivingEntity target) {
        face(npc, target);
        // A released lunge has castTicks 0, so later ticks skip the windup and keep driving the
        // dash until lungeTick clears the cast.
        if (trial.cast == LUNGE_CAST && trial.castTicks <= 0) { lungeTick(npc, level, trial); return; }
        Vec3 hand = npc.m_20182_().m_82520_(0.0, npc.m_20206_() * 0.62, 0.0);
        level.m_8767_(trial.cast == CLEAVE_CAST ? BLOOD : EMBER, hand.f_82479_, hand.f_82480_, hand.f_82481_, 3, 0.25, 0.2, 0.25, 0.0);
        // Pre-decrement: a windup of 10 shows particles on ten calls and releases on the tenth.
        if (--trial.castTicks > 0) return;
        switch (trial.cast) {
            case DISMANTLE_CAST -> { dismantle(npc, level, trial, target); trial.cast = NONE; }
            case CLEAVE_CAST -> {
                npc.pose(4, 8);
                npc.m_21011_(InteractionHand.MAIN_HAND, true);
                CursedVessel.cleaveAt(npc, level, target.m_20182_().m_82546_(npc.m_20182_()),
                        CLEAVE, CLEAVE_REACH);
                trial.cast = NONE;
            }
            default -> {
                // The lunge direction is the flattened vector to the target. If the target sits
                // straight above or below, the companion's yaw is used instead.
                Vec3 dir = target.m_20182_().m_82546_(npc.m_20182_()).m_82542_(1.0, 0.0, 1.0);
                trial.lungeDir = dir.m_82556_() < 1.0E-4 ? Vec3.m_82498_(0.0F, npc.m_146908_()) : dir.m_82541_();
                // Zeroing castTicks marks the lunge as running, and the first dash tick happens
                // right away.
                trial.castTicks = 0;
                trial.lunge = 0;
                lungeTick(npc, level, trial);
            }
        }
    }

    /** His ranged technique: a three-bolt fan in phase two; before that two flanking bolts,
     *  or a single bolt from Lizzy and Elowen. */
    private static void dismantle(SorcererHead npc, ServerLevel level, State trial, LivingEntity target) {
        // The muzzle sits 0.25 below eye level and is pushed 0.6 toward the target, so bolts start
        // in front of the body. A target at the muzzle yields no bolts, but the cooldown is
        // already spent.
        Vec3 muzzle = npc.m_146892_().m_82520_(0.0, -0.25, 0.0);
        Vec3 aim = target.m_20191_().m_82399_().m_82546_(muzzle);
        if (aim.m_82556_() < 1.0E-4) return;
        muzzle = muzzle.m_82549_(aim.m_82541_().m_82490_(0.6));
        RandomSource random = npc.m_217043_();
        if (trial.phase == 2) {
            // Three bolts, with the aim turned by i × 0.22 for i = −1, 0, 1 and a random float
            // argument of up to ±0.3.
            for (int i = -1; i <= 1; i++) {
                DismantleProjectile.launchBoss(npc, muzzle, aim.m_82524_(i * 0.22F),
                        (float) ((random.m_188500_() - 0.5) * 0.6), DISMANTLE, 1.5, 0.40, 30.0, 0, 0);
            }
        } else if (npc instanceof Lizzy || npc instanceof ElowenCompanion) {
            DismantleProjectile.launchBoss(npc, muzzle, aim, (float) ((random.m_188500_() - 0.5) * 0.3),
                    DISMANTLE, 1.4, 0.40, 30.0, 0, 0);
        } else {
            // Two bolts with i = −1 and 1 along the same aim, differing only in the float argument
            // of about ±0.6 plus a little jitter.
            for (int i = -1; i <= 1; i += 2) {
                DismantleProjectile.launchBoss(npc, muzzle, aim,
                        (float) (i * 0.6 + (random.m_188500_() - 0.5) * 0.15),
                        DISMANTLE, 1.5, 0.40, 30.0, 0, 0);
            }
        }
        npc.pose(4, 8);
        npc.m_21011_(InteractionHand.MAIN_HAND, true);
        level.m_6263_(null, npc.m_20185_(), npc.m_20186_(), npc.m_20189_(),
                AbilitySounds.SUKUNA_DISMANTLE.get(), SoundSource.HOSTILE, 1.0F, 1.05F);
    }

    /** The lunge: a fast horizontal dash that strikes the first creature in its path once,
     *  ending after ten ticks, on a wall or on the hit. */
    private static void lungeTick(SorcererHead npc, ServerLevel level, State trial) {
        // Velocity is set every tick: 1.25 along the stored horizontal direction, with vertical
        // speed kept at least 0.02 so the dash never pushes down.
        npc.m_21573_().m_26573_();
        npc.m_20256_(trial.lungeDir.m_82490_(1.25).m_82520_(0.0, Math.max(npc.m_20184_().f_82480_, 0.02), 0.0));
        npc.f_19864_ = true;
        npc.f_19812_ = true;
        for (int i = 0; i < 4; i++) {
            Vec3 behind = npc.m_20182_().m_82546_(trial.lungeDir.m_82490_(0.4 + i * 0.15));
            level.m_8767_(ParticleTypes.f_123796_, behind.f_82479_, npc.m_20186_() + 0.25, behind.f_82481_,
                    0, -trial.lungeDir.f_82479_ * 0.5, 0.06, -trial.lungeDir.f_82481_ * 0.5, 1.0);
        }
        if (!trial.lungeHit) {
            // The search box is the companion's box stretched 1.2 along the dash and grown by 0.4.
            // Only entities techniqueCanHit accepts are candidates.
            List<LivingEntity> inPath = level.m_6443_(LivingEntity.class, npc.m_20191_().m_82369_(
                    trial.lungeDir.m_82490_(1.2)).m_82400_(0.4),
                    entity -> entity != npc && npc.techniqueCanHit(entity));
            if (!inPath.isEmpty()) {
                // Only the first entity in the list is struck. lungeHit is set even if the hurt
                // call refuses, so contact alone ends the lunge.
                LivingEntity struck = inPath.get(0);
                trial.lungeHit = true;
                if (struck.m_6469_(npc.m_269291_().m_269333_(npc), LUNGE)) {
                    VillageCombat.knock(npc, struck, 1.6, 0);
                    level.m_8767_(TojiContent.GROUND_SHOCKWAVE.get(), struck.m_20185_(),
                            struck.m_20186_() + 0.1, struck.m_20189_(), 0, 2.5, 0.0, 0.0, 1.0);
                    level.m_5594_(null, struck.m_20183_(), SoundEvents.f_11913_, SoundSource.HOSTILE, 0.6F, 1.3F);
                }
            }
        }
        // The dash ends after 10 ticks, on the collision flag or on contact, and horizontal speed
        // is cut to 20% so he does not slide on.
        if (++trial.lunge >= 10 || npc.f_19862_ || trial.lungeHit) {
            trial.cast = NONE;
            trial.lunge = 0;
            npc.m_20256_(npc.m_20184_().m_82542_(0.2, 1.0, 0.2));
        }
    }

    /**
     * Turns the look controller and sets body yaw directly. The yaw is the angle of (dz, dx) in
     * degrees minus 90, so a target straight along +z gives 90 − 90 = 0.
     */
    private static void face(SorcererHead npc, LivingEntity target) {
        npc.m_21563_().m_24960_(target, 60.0F, 60.0F);
        double dx = target.m_20185_() - npc.m_20185_();
        double dz = target.m_20189_() - npc.m_20189_();
        if (dx * dx + dz * dz < 1.0E-4) return;
        float yaw = (float) (Mth.m_14136_(dz, dx) * 57.2957763671875) - 90.0F;
        npc.m_146922_(yaw);
        npc.f_20885_ = yaw;
        npc.f_20883_ = yaw;
    }

    /**
     * Runs once per phase 1 spell, since phase becomes 2 here and only full-health regeneration
     * resets it. Any cast in progress is dropped.
     */
    private static void phaseTwo(SorcererHead npc, ServerLevel level, State trial, List<ServerPlayer> near) {
        trial.phase = 2;
        trial.cast = NONE;
        double x = npc.m_20185_(), y = npc.m_20186_(), z = npc.m_20189_();
        say(npc, level, "\"Enough playing. Kneel.\"", 48);
        level.m_8767_(TojiContent.GROUND_SHOCKWAVE.get(), x, y + 0.1, z, 0, SHOCKWAVE_RADIUS, 0.0, 0.0, 1.0);
        level.m_8767_(TojiContent.ISA_EXPLOSION.get(), x, y + 1.0, z, 1, 0.0, 0.0, 0.0, 0.0);
        level.m_6263_(null, x, y, z, SoundEvents.f_11913_, SoundSource.HOSTILE, 1.2F, 0.7F);
        // Only challengers within SHOCKWAVE_RADIUS who actually take the damage are thrown 1.4
        // horizontally and 0.5 up. Someone directly on top of him is pushed along +x.
        for (ServerPlayer player : near) {
            if (player.m_20280_(npc) <= SHOCKWAVE_RADIUS * SHOCKWAVE_RADIUS
                    && player.m_6469_(npc.m_269291_().m_269333_(npc), SHOCKWAVE)) {
                Vec3 away = player.m_20182_().m_82546_(npc.m_20182_()).m_82542_(1.0, 0.0, 1.0);
                if (away.m_82556_() < 1.0E-4) away = new Vec3(1.0, 0.0, 0.0);
                player.m_20256_(away.m_82541_().m_82490_(1.4).m_82520_(0.0, 0.5, 0.0));
                player.f_19864_ = true;
            }
        }
        // The domain titles reach arena players and anyone within 40 blocks, the same audience as
        // announce.
        for (ServerPlayer player : level.m_6907_()) {
            if (!inArena(npc, player) && player.m_20280_(npc) >= 40.0 * 40.0) continue;
            player.f_8906_.m_9829_(new ClientboundSetTitlesAnimationPacket(6, 40, 14));
            player.f_8906_.m_9829_(new ClientboundSetTitleTextPacket(Component.m_237115_("sukuna.tojisurvival.title_domain")
                    .m_130944_(new ChatFormatting[]{ChatFormatting.DARK_RED, ChatFormatting.BOLD})));
            player.f_8906_.m_9829_(new ClientboundSetSubtitleTextPacket(Component.m_237115_("sukuna.tojisurvival.title_shrine")
                    .m_130940_(ChatFormatting.RED)));
        }
        // Phase two opens straight into the shrine, which also sets the 800-tick cooldown for the
        // next one.
        beginShrine(npc, level, trial);
    }

    /**
     * The shrine is anchored at the arena centre, or at the companion if the box is unavailable.
     * The seed mixes the companion's UUID bits with the game time, so each shrine draws
     * differently.
     */
    private static void beginShrine(SorcererHead npc, ServerLevel level, State trial) {
        trial.shrine = SHRINE_TICKS;
        trial.shrineReady = level.m_46467_() + SHRINE_COOLDOWN;
        trial.cast = NONE;
        AABB box = bounds(npc);
        trial.shrineAt = box != null ? centre(npc, box) : npc.m_20182_();
        trial.shrineSeed = npc.m_20148_().getMostSignificantBits() ^ level.m_46467_();
        npc.m_21573_().m_26573_();
        npc.pose(3, SHRINE_TICKS);
        level.m_6263_(null, npc.m_20185_(), npc.m_20186_(), npc.m_20189_(), SoundEvents.f_11894_, SoundSource.HOSTILE, 2.0F, 0.6F);
        level.m_6263_(null, npc.m_20185_(), npc.m_20186_(), npc.m_20189_(), AbilitySounds.MALEVOLENT_VOID_SLASH.get(), SoundSource.HOSTILE, 1.6F, 0.8F);
        MutableComponent text = Component.m_237115_("sukuna.tojisurvival.shrine")
                .m_130944_(new ChatFormatting[]{ChatFormatting.RED, ChatFormatting.BOLD});
        for (ServerPlayer player : level.m_6907_()) {
            // The shrine text goes only to players inside the arena.
            if (inArena(npc, player)) player.m_5661_(text, true);
        }
    }

    /** The shrine: the domain visuals refresh every second, and every half second it
     *  slashes everything inside the radius (at most ten impacts are drawn). */
    private static void shrineTick(SorcererHead npc, ServerLevel level, State trial, LivingEntity target) {
        // elapsed runs 0 to 119 across the shrine's calls. He stands still and slowly tracks the
        // target meanwhile.
        int elapsed = SHRINE_TICKS - trial.shrine;
        npc.m_21573_().m_26573_();
        npc.m_21563_().m_24960_(target, 20.0F, 20.0F);
        if (elapsed % 20 == 0) {
            TechniqueVisuals.sukunaShrine(level, npc.m_19879_(), trial.shrineAt, Vec3.m_82498_(0.0F, npc.m_146908_()),
                    SHRINE_RADIUS, SHRINE_TICKS, elapsed, trial.shrineSeed);
        }
        if (elapsed % SHRINE_PULSE_TICKS == 5) {
            ArrayList<Vec3> impacts = new ArrayList<>();
            for (LivingEntity entity : level.m_6443_(LivingEntity.class,
                    new AABB(trial.shrineAt, trial.shrineAt).m_82400_(SHRINE_RADIUS),
                    c -> c != npc && c.m_6084_() && npc.techniqueCanHit(c))) {
                // The hurt call sits before the count check, so every valid entity inside the
                // sphere is damaged and only the drawing is capped at ten. Entities in the cube's
                // corners, or whose damage is refused, are skipped.
                if (entity.m_20182_().m_82557_(trial.shrineAt) > SHRINE_RADIUS * SHRINE_RADIUS
                        || !DomainSlashDamage.withoutHitCooldown(entity, () ->
                                entity.m_6469_(SukunaDamage.source(level, SukunaDamage.SHRINE, npc, npc), SHRINE_PULSE))
                        || impacts.size() >= 10) {
                    continue;
                }
                impacts.add(entity.m_20191_().m_82399_());
            }
            TechniqueVisuals.cleaveImpacts(level, trial.shrineAt, Vec3.m_82498_(0.0F, npc.m_146908_()),
                    impacts, true, trial.shrineSeed ^ elapsed);
            RandomSource random = npc.m_217043_();
            // Each player inside the arena has an even chance per pulse of a slash sound at a
            // random point 4 blocks around them.
            for (ServerPlayer spectator : level.m_6907_()) {
                if (inArena(npc, spectator) && random.m_188499_()) {
                    double angle = random.m_188500_() * Math.PI * 2.0;
                    double ring = 4.0;
                    level.m_6263_(null, spectator.m_20185_() + Math.cos(angle) * ring,
                            spectator.m_20186_() + 1.5, spectator.m_20189_() + Math.sin(angle) * ring,
                            AbilitySounds.MALEVOLENT_VOID_SLASH.get(), SoundSource.HOSTILE,
                            0.7F, 0.9F + random.m_188501_() * 0.2F);
                }
            }
        }

        // The countdown ends the shrine on its own. fight also ends it early when the arena
        // empties.
        if (--trial.shrine <= 0) endShrine(npc, level, trial);
    }

    /**
     * Zeroing shrine first stops shrineTick, then the domain visuals keyed by the same centre and
     * seed are stopped and the pose cleared.
     */
    private static void endShrine(SorcererHead npc, ServerLevel level, State trial) {
        trial.shrine = 0;
        TechniqueVisuals.stopDomain(level, trial.shrineAt, trial.shrineSeed);
        npc.pose(0, 1);
    }

    // ---- defeat, release, abandonment ----

    private static void defeated(SorcererHead npc, ServerLevel level) {
        // Called from the death handler only during FIGHT. Health is set to 1, the bar is removed
        // and DEFEATED starts the timed release in defeatTick.
        State trial = npc.trial;
        if (trial.shrine > 0) endShrine(npc, level, trial);
        trial.stage = DEFEATED;
        trial.defeat = 0;
        trial.cast = NONE;
        npc.m_21153_(1.0F);
        npc.m_6710_(null);
        npc.m_21573_().m_26573_();
        npc.pose(5, 80);
        clearBar(npc);
        say(npc, level, "\"Heh... not bad. Fine, keep her warm for me.\"", 48);
        level.m_8767_(ASH, npc.m_20185_(), npc.m_20186_() + 1.0, npc.m_20189_(), 30, 0.4, 0.7, 0.4, 0.02);
        level.m_5594_(null, npc.m_20183_(), SoundEvents.f_12556_, SoundSource.HOSTILE, 0.4F, 1.6F);
    }

    /** After the defeat pose has played out, Sukuna leaves the vessel and the arena sinks. */
    private static void defeatTick(SorcererHead npc, ServerLevel level, State trial) {
        // The vessel is held in the defeat pose with ash for DEFEAT_TICKS calls before release.
        npc.holdPosition();
        if (npc.castPose() != 5) npc.pose(5, 20);
        if (npc.f_19797_ % 5 == 0)
            level.m_8767_(ASH, npc.m_20185_(), npc.m_20186_() + 1.2, npc.m_20189_(), 3, 0.3, 0.4, 0.3, 0.01);
        if (++trial.defeat < DEFEAT_TICKS) return;
        // Arena and follow flag are copied before reset clears them, because both are needed after
        // the reset.
        UUID arena = trial.arena;
        boolean follow = trial.wasFollowing;
        // The owner is looked up among online players, so an owner who is offline at release does
        // not get the guide flag.
        ServerPlayer trialOwner = trial.owner == null ? null : level.m_7654_().m_6846_().m_11259_(trial.owner);
        if (trialOwner != null) GuideFlags.grant(trialOwner, "companion_trial");
        bossStats(npc, false);
        npc.possessed(false);
        trial.reset();
        // Set after the reset so the companion is marked as having finished its trial.
        npc.trialDone = true;
        if (arena != null) DomainArenas.close(level.m_7654_(), arena);
        CursedVessel.awaken(npc, level);
        LogUtils.getLogger().info("Finger trial: {} won; arena {} sinks", npc.m_7755_().getString(), arena);
        // 300 experience drops at the companion's position on release.
        ExperienceOrb.m_147082_(level, npc.m_20182_(), 300);
        if (follow) IsaCompanion.resumeFollowing(npc);
        for (ServerPlayer player : level.m_6907_()) {
            if (player.m_20280_(npc) < 48.0 * 48.0) {
                player.m_213846_(Component.m_237113_("Sukuna sinks back into " + npc.m_7755_().getString()
                        + ". The arena crumbles and the land returns as it was.").m_130940_(ChatFormatting.GRAY));
            }
        }
    }

    /** The arena is gone or never rose: end the trial without a fight and give the finger back. */
    private static void abort(SorcererHead npc, ServerLevel level) {
        // Records whether the fight had started, since reset wipes the stage and the message
        // depends on it.
        State trial = npc.trial;
        boolean follow = trial.wasFollowing;
        boolean rose = trial.stage == FIGHT;
        UUID owner = trial.owner;
        LogUtils.getLogger().info("Finger trial: {} ended without a fight (arena {} gone at stage {})",
                npc.m_7755_().getString(), trial.arena, trial.stage);
        if (trial.shrine > 0) endShrine(npc, level, trial);
        bossStats(npc, false);
        npc.possessed(false);
        trial.reset();
        clearBar(npc);
        npc.pose(0, 1);
        // The finger is returned as a dropped item above the companion, whether or not the owner
        // is online.
        ItemEntity finger = new ItemEntity(level, npc.m_20185_(), npc.m_20186_() + 1.0, npc.m_20189_(),
                new ItemStack(TojiContent.SUKUNA_FINGER.get()));
        finger.m_32060_();
        level.m_7967_(finger);
        if (follow) IsaCompanion.resumeFollowing(npc);
        ServerPlayer player = owner == null ? null : level.m_7654_().m_6846_().m_11259_(owner);
        // Only the online owner hears why the trial ended.
        if (player != null) {
            player.m_213846_(Component.m_237113_(npc.m_7755_().getString() + " coughs up the finger: "
                    + (rose ? "Sukuna's arena is gone" : "Sukuna's arena could not rise here")
                    + ", so the trial ended without a fight.").m_130940_(ChatFormatting.GRAY));
        }
    }

    /** A possessed companion does not die: the killing blow leaves her at 1 health and,
     *  during the fight, defeats Sukuna. Only out-of-world and kill damage go through,
     *  closing the arena. */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void death(LivingDeathEvent event) {
        // Only possessed SorcererHead companions on a server level are handled. Highest priority
        // lets the cancel happen before ordinary listeners see the death.
        if (!(event.getEntity() instanceof SorcererHead npc) || !npc.possessed()
                || !(npc.m_9236_() instanceof ServerLevel level)) return;
        DamageSource source = event.getSource();
        // These two damage types let the death go ahead and close the arena. The next tick of a
        // still-possessed companion finds no arena state and aborts.
        if (source.m_276093_(DamageTypes.f_286979_) || source.m_276093_(DamageTypes.f_268724_)) {
            UUID arena = npc.trial.arena;
            clearBar(npc);
            if (arena != null) DomainArenas.close(level.m_7654_(), arena);
            return;
        }
        // Any other lethal hit is cancelled and leaves 1 health. Outside FIGHT nothing else
        // happens, and during the fight it triggers defeated.
        event.setCanceled(true);
        npc.m_21153_(1.0F);
        if (npc.trial.stage == FIGHT) defeated(npc, level);
    }

    /** A challenger who dies in the arena is told the trial waits for them. */
    @SubscribeEvent
    public static void challengerDied(LivingDeathEvent event) {
        // Searches possessed companions within 48 blocks of the dead player. Only the first one
        // that is fighting with this player in its arena sends the message.
        if (!(event.getEntity() instanceof ServerPlayer player)
                || !(player.m_9236_() instanceof ServerLevel level)) return;
        for (SorcererHead npc : level.m_6443_(SorcererHead.class, player.m_20191_().m_82400_(48.0), SorcererHead::possessed)) {
            if (npc.trial.stage == FIGHT && inArena(npc, player)) {
                player.m_213846_(Component.m_237113_("Sukuna laughs in " + npc.m_7755_().getString()
                        + "'s voice. The arena stays: come back when you are ready.")
                        .m_130940_(ChatFormatting.DARK_RED));
                break;
            }
        }
    }

    // ---- boss bar ----

    private static void bar(SorcererHead npc, ServerLevel level, AABB box, State trial) {
        // Created on first use with a red notched bar named after the vessel. clearBar and sweep
        // remove it again.
        ServerBossEvent bar = BARS.computeIfAbsent(npc.m_20148_(),
                id -> new ServerBossEvent(Component.m_237113_("Sukuna \u2014 " + npc.m_7755_().getString())
                        .m_130940_(ChatFormatting.DARK_RED), BossEvent.BossBarColor.RED, BossEvent.BossBarOverlay.NOTCHED_10));
        // Stamped every fight tick. sweep uses this to notice companions that stopped ticking.
        BAR_SEEN.put(npc.m_20148_(), level.m_46467_());
        // Progress is health over max health, clamped to 0..1.
        bar.m_142711_(Mth.m_14036_(npc.m_21223_() / npc.m_21233_(), 0.0F, 1.0F));
        // This bar flag follows whether the shrine is currently running.
        bar.m_7003_(trial.shrine > 0);
        // Audience changes happen only every 10 ticks, while the progress above updates every
        // tick.
        if (npc.f_19797_ % 10 != 0) return;
        // The audience box is the arena grown by 12 blocks horizontally and 8 vertically.
        AABB range = box.m_82377_(12.0, 8.0, 12.0);
        // Iterates over a copy because removing players changes the live set. Players that fail
        // either check or have left this level are dropped.
        for (ServerPlayer player : List.copyOf(bar.m_8324_())) {
            if (player.m_213877_() || player.m_9232_() || !level.m_6907_().contains(player)) bar.m_6539_(player);
        }
        // Living players in range are added, and players out of range or dead are removed, so the
        // audience tracks the box.
        for (ServerPlayer player : level.m_6907_()) {
            boolean close = range.m_82390_(player.m_20182_()) && player.m_6084_();
            if (close && !bar.m_8324_().contains(player)) bar.m_6543_(player);
            else if (!close && bar.m_8324_().contains(player)) bar.m_6539_(player);
        }
    }

    /**
     * Removes both map entries and all players from the bar.
     */
    static void clearBar(SorcererHead npc) {
        ServerBossEvent bar = BARS.remove(npc.m_20148_());
        BAR_SEEN.remove(npc.m_20148_());
        if (bar != null) bar.m_7706_();
    }

    /**
     * Hides one companion's bar from one player without touching anyone else's view.
     */
    static void unseen(SorcererHead npc, ServerPlayer player) {
        ServerBossEvent bar = BARS.get(npc.m_20148_());
        if (bar != null) bar.m_6539_(player);
    }

    /** Drops bars whose companion has not ticked for two seconds. */
    @SubscribeEvent
    public static void sweep(TickEvent.ServerTickEvent event) {
        // Checks once per server tick, at the end phase, using the game time of the level the
        // server returns. Nothing is done while no bars exist.
        if (event.phase != TickEvent.Phase.END || BARS.isEmpty()) return;
        long now = event.getServer().m_129783_().m_46467_();
        BAR_SEEN.entrySet().removeIf(entry -> {
            // A stamp at most 40 ticks old that is not in the future keeps its bar. With now 1000,
            // a stamp of 960 is kept and 959 or 1005 is dropped together with its bar.
            if (now - entry.getValue() <= 40L && now >= entry.getValue()) return false;
            ServerBossEvent bar = BARS.remove(entry.getKey());
            if (bar != null) bar.m_7706_();
            return true;
        });
    }

    @SubscribeEvent
    public static void stopped(ServerStoppedEvent event) {
        // The static maps outlive a server, so every bar is emptied and both maps cleared when it
        // stops.
        BARS.values().forEach(ServerBossEvent::m_7706_);
        BARS.clear();
        BAR_SEEN.clear();
    }

    /** Sukuna's tell: red embers around the vessel, more while fighting, and a little ash. */
    private static void aura(SorcererHead npc, ServerLevel level, boolean fighting) {
        // Three ember specks while fighting and two otherwise, scattered around the body, plus an
        // ash wisp on roughly one call in three.
        RandomSource random = npc.m_217043_();
        for (int i = 0; i < (fighting ? 3 : 2); i++) {
            level.m_8767_(EMBER, npc.m_20185_() + (random.m_188500_() - 0.5) * 0.9,
                    npc.m_20186_() + 0.3 + random.m_188500_() * 1.6,
                    npc.m_20189_() + (random.m_188500_() - 0.5) * 0.9, 1, 0.0, 0.0, 0.0, 0.0);
        }
        if (random.m_188503_(3) == 0) {
            level.m_8767_(ASH, npc.m_20185_(), npc.m_20186_() + 1.3, npc.m_20189_(), 1, 0.35, 0.45, 0.35, 0.0);
        }
    }

    /**
     * Prefixes the line with the vessel's name and sends it to every player within range blocks,
     * comparing squared distances.
     */
    private static void say(SorcererHead npc, ServerLevel level, String line, int range) {
        MutableComponent text = Component.m_237113_("Sukuna, through " + npc.m_7755_().getString() + ": ")
                .m_130940_(ChatFormatting.DARK_RED)
                .m_7220_(Component.m_237113_(line).m_130940_(ChatFormatting.WHITE));
        for (ServerPlayer player : level.m_6907_()) {
            if (player.m_20280_(npc) < range * range) player.m_213846_(text);
        }
    }
}

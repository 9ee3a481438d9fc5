/*
 * Runs a cursed-technique system on the server: players pick one of three techniques, charge it
 * while the client keeps pinging, and release it to fire a slash, a ground web, a Dismantle or a
 * Fuga projectile. Client input arrives through input, which checks the player, origin,
 * permissions, cooldown and energy before cast spends energy, writes the cooldown and performs the
 * technique. In-progress charges live in a static map keyed by player UUID; energy, selection and
 * cooldowns persist in per-origin NBT reached through data and written back with save. The player
 * tick cancels charges that are no longer valid, regenerates energy and pushes state to the client
 * through sync, and event handlers clear charges on logout and server stop.
 */
package nl.dorranor.toji.abilities.cursed;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.PacketDistributor;

import nl.dorranor.toji.abilities.dashattack.CombatTargets;
import nl.dorranor.toji.abilities.gojo.GojoAbility;
import nl.dorranor.toji.abilities.gojo.GojoDamageContext;
import nl.dorranor.toji.abilities.gojo.MaxPurple;
import nl.dorranor.toji.abilities.meidenlife.MeidenlifeAbility;
import nl.dorranor.toji.abilities.propulsion.PropulsionAbility;
import nl.dorranor.toji.animation.AbilityAnimations;
import nl.dorranor.toji.animation.AbilityPose;
import nl.dorranor.toji.combat.CeTechniques;
import nl.dorranor.toji.combat.CombatStun;
import nl.dorranor.toji.combat.TechniqueCooldowns;
import nl.dorranor.toji.combat.TechniqueHit;
import nl.dorranor.toji.combat.WeaponEffects;
import nl.dorranor.toji.effects.TechniqueTerrain;
import nl.dorranor.toji.network.CursedStatePacket;
import nl.dorranor.toji.network.CursedVisualPacket;
import nl.dorranor.toji.network.TojiNetwork;
import nl.dorranor.toji.origins.OriginState;
import nl.dorranor.toji.origins.PowerOptions;
import nl.dorranor.toji.progression.SukunaProgress;
import nl.dorranor.toji.visuals.TechniqueVisuals;

@Mod.EventBusSubscriber(modid = "tojisurvival")
public final class CursedAbility {
    /**
     * Damage type key checked by the passive handler so that its own slash damage never triggers
     * it again.
     */
    private static final ResourceKey<DamageType> SUKUNA_SLASH = ResourceKey.m_135785_(Registries.f_268580_,
            new ResourceLocation("tojisurvival", "sukuna_slash"));
    /**
     * Live charges by player UUID; entries are removed on release, cancel, invalid ticks, logout
     * and server stop.
     */
    private static final Map<UUID, Charge> CHARGES = new HashMap<>();

    /**
     * Removes the charge and stops its visuals, returning the removed charge (or null) so a
     * release can still read its start time and flags.
     */
    private static Charge stopCharge(ServerPlayer p) {
        var c = CHARGES.remove(p.m_20148_());
        if (c != null) TechniqueVisuals.stopCharge(p, c.start, c.technique.ordinal());
        return c;
    }

    public static boolean maxDismantle(ServerPlayer p) {
        Charge c = CHARGES.get(p.m_20148_());
        // While charging, the max flag fixed when the charge began wins; otherwise the answer is
        // whether the player could start a max charge now.
        return c == null ? MaxDismantle.ready(p) : c.max;
    }

    public static boolean chargingFuga(ServerPlayer p) {
        Charge c = CHARGES.get(p.m_20148_());
        return c != null && c.technique == CursedTechnique.FUGA;
    }

    public static boolean active(ServerPlayer p) { return p.m_6084_() && !p.m_5833_() && SukunaProgress.active(p); }
    public static boolean charging(ServerPlayer p) { return CHARGES.containsKey(p.m_20148_()); }

    public static int chargeTicks(ServerPlayer p) {
        Charge c = CHARGES.get(p.m_20148_());
        // Elapsed charge ticks clamped to 0 up to the full-charge length: 60 for Fuga, 40
        // otherwise. Example: a Dismantle started at tick 100 gives 30 at tick 130 and stays 40
        // from tick 140 on.
        return c == null ? 0 : (int) Math.max(0, Math.min(c.technique == CursedTechnique.FUGA ? 60L : 40L, now(p) - c.start));
    }

    public static void select(ServerPlayer p, int id) {
        // Girl and Heavenly origins cannot pick slot 2; out-of-range ids are ignored.
        if (!active(p) || id < 0 || id > 2 || (OriginState.origin(p) == OriginState.GIRL || OriginState.origin(p) == OriginState.HEAVENLY) && id == 2) return;
        // Switching selection always drops any charge in progress.
        stopCharge(p);
        CompoundTag t = data(p);
        t.m_128405_("Selected", id);
        save(p, t);
        sync(p);
    }

    // Power 5 casts from the Meidenlife pool (see energy), which holds at most 100.
    public static int capacity(Player player) { return OriginState.origin(player) == OriginState.HUMAN ? 1500 : OriginState.origin(player) == OriginState.MEIDENLIFE ? 100 : 500; }

    public static boolean spendCe(ServerPlayer player, float amount) {
        return active(player) && spend(player, amount);
    }

    public static float energy(ServerPlayer p) {
        return switch (OriginState.origin(p)) {
            case OriginState.GOJO -> GojoAbility.energy(p);
            case OriginState.MEIDENLIFE -> MeidenlifeAbility.energy(p);
            default -> {
                var d = data(p);
                // With no stored value the pool counts as full, so a first-time player starts at
                // capacity.
                yield d.m_128441_("Energy") ? Mth.m_14036_(d.m_128457_("Energy"), 0, capacity(p)) : capacity(p);
            }
        };
    }

    public static float cost(ServerPlayer p, CursedTechnique t) {
        // Gojo players with Six Eyes pay half; for example a cost of 40 becomes 20.
        return t.cost * (OriginState.origin(p) == OriginState.GOJO && GojoAbility.sixEyes(p) ? 0.5f : 1f);
    }

    private static boolean spend(ServerPlayer p, float a) {
        // Creative players (isCreative) always succeed and nothing is deducted.
        if (p.m_7500_()) return true;
        if (energy(p) < a) return false;
        return switch (OriginState.origin(p)) {
            case OriginState.GOJO -> GojoAbility.spendCursedCe(p, a);
            case OriginState.MEIDENLIFE -> MeidenlifeAbility.spendCursedCe(p, a);
            default -> {
                var d = data(p);
                d.m_128350_("Energy", energy(p) - a);
                // The spend time is stored so tick can hold off regeneration for 20 ticks after
                // any spend.
                d.m_128356_("Spent", now(p));
                save(p, d);
                yield true;
            }
        };
    }

    public static boolean permitted(ServerPlayer p, CursedTechnique t) {
        // Girl origin may never use Cleave; each technique also needs the permission "sukuna_"
        // plus its lower-case name.
        return active(p) && (OriginState.origin(p) != OriginState.GIRL || t != CursedTechnique.CLEAVE) &&
                CeTechniques.permitted(p, new ResourceLocation("tojisurvival", "sukuna_" + t.name().toLowerCase(Locale.ROOT)));
    }

    public static boolean selectable(ServerPlayer p, CursedTechnique t) {
        // Adds to permitted that Heavenly also cannot select Cleave, so cast refuses Cleave for
        // both Girl and Heavenly.
        return permitted(p, t) && (t != CursedTechnique.CLEAVE || OriginState.origin(p) != OriginState.GIRL && OriginState.origin(p) != OriginState.HEAVENLY);
    }

    private static boolean valid(ServerPlayer p, float yaw, float pitch) {
        // Rejects sleeping, riding (except Meidenlife), stunned players and non-finite or
        // out-of-range angles from the client.
        return active(p) && !p.m_5803_() && (!p.m_20159_() || OriginState.origin(p) == OriginState.MEIDENLIFE) && !CombatStun.active(p)
                && Float.isFinite(yaw) && Float.isFinite(pitch) && Math.abs(pitch) <= 90;
    }

    private static int selected(ServerPlayer p) {
        // floorMod keeps any stored value in 0..2, e.g. -1 becomes 2, which is then turned into 0
        // for Girl and Heavenly.
        int selected = Math.floorMod(data(p).m_128451_("Selected"), 3);
        byte origin = OriginState.origin(p);
        return (origin == OriginState.GIRL || origin == OriginState.HEAVENLY) && selected == 2 ? 0 : selected;
    }

    public static int cooldown(ServerPlayer p, CursedTechnique t) {
        // Ready times are absolute game times; the remainder is clamped to 0..24000, and creative
        // players never wait.
        return p.m_7500_() ? 0 : (int) Math.max(0, Math.min(24000, data(p).m_128454_("Ready" + t.ordinal()) - now(p)));
    }

    public static void cancel(ServerPlayer p) { stopCharge(p); sync(p); }

    public static void input(ServerPlayer p, int action, float yaw, float pitch) {
        // Action codes: 3 cancels, 20 toggles the branch, 21 is propulsion, 10 to 12 pick a
        // technique, 2 keeps a charge alive, 1 releases and 0 starts a charge.
        if (action == 3) { cancel(p); return; }
        if (action == 20) {
            int elapsed = p.f_19797_ - p.getPersistentData().m_128451_("TojiBranchToggleTick");
            // Toggles are at least 4 ticks apart; a negative gap also counts as allowed.
            if (elapsed < 0 || elapsed >= 4) {
                p.getPersistentData().m_128405_("TojiBranchToggleTick", p.f_19797_);
                SukunaProgress.toggle(p);
            }
            return;
        }
        if (!valid(p, yaw, pitch)) return;
        if (action == 21 && OriginState.isHeavenly(p)) {
            PropulsionAbility.activate(p, yaw, pitch);
            sync(p);
            return;
        }
        if (action >= 10 && action <= 12) {
            CursedTechnique t = CursedTechnique.at(action - 10);
            if (!selectable(p, t)) return;
            stopCharge(p);
            CompoundTag d = data(p);
            d.m_128405_("Selected", t.ordinal());
            save(p, d);
            sync(p);
            return;
        }
        if (action == 2) {
            Charge c = CHARGES.get(p.m_20148_());
            // Refreshing the ping keeps tick from cancelling the charge, which happens once more
            // than 15 ticks pass without one.
            if (c != null) c.ping = now(p);
            return;
        }
        if (action == 1) {
            Charge c = stopCharge(p);
            // A release only casts if the origin is unchanged and a ping came in the last 15
            // ticks. Charge is the elapsed fraction of 60 (Fuga) or 40 ticks, capped at 1: a
            // Dismantle held 20 ticks casts at 0.5.
            if (c != null && c.power == OriginState.origin(p) && now(p) - c.ping <= 15)
                cast(p, c.technique, yaw, pitch,
                        Math.min(1, (now(p) - c.start) / (float)(c.technique == CursedTechnique.FUGA ? 60 : 40)), c.max);
            sync(p); return;
        }
        // New charges start only on action 0, with no charge already held and no Gojo channel
        // running.
        if (action != 0 || CHARGES.containsKey(p.m_20148_()) || GojoAbility.active(p) && GojoAbility.channeling(p)) return;
        CursedTechnique t = CursedTechnique.at(selected(p));
        if (!permitted(p, t) || cooldown(p, t) > 0) return;
        // Cleave has no charge phase and fires immediately at charge 0.
        if (t == CursedTechnique.CLEAVE) { cast(p, t, yaw, pitch, 0); return; }
        // Energy is only checked here; spend happens at release inside cast.
        if (!p.m_7500_() && energy(p) < cost(p, t)) { p.m_5661_(Component.m_237113_("Not enough cursed energy"), true); return; }
        Charge charge = new Charge(p, t); CHARGES.put(p.m_20148_(), charge);
        // The last argument is true only for the Girl colour.
        TechniqueVisuals.charge(p, charge.start, t.ordinal(), 0, color(p) != 0xF4F4F4);
        sync(p);
    }

    public static boolean girlDismantle(ServerPlayer player, float yaw, float pitch) {
        // Casts Dismantle at once with no charge; cast still applies selectability and cooldown.
        return valid(player, yaw, pitch) && cast(player, CursedTechnique.DISMANTLE, yaw, pitch, 0);
    }

    private static boolean cast(ServerPlayer p, CursedTechnique t, float yaw, float pitch, float charge) {
        return cast(p, t, yaw, pitch, charge, false);
    }

    private static boolean cast(ServerPlayer p, CursedTechnique t, float yaw, float pitch, float charge, boolean max) {
        // Rechecked on release because permission or cooldown may have changed while charging.
        if (!selectable(p, t) || cooldown(p, t) > 0) return false;
        // Fuga must be fully charged; a partial release is dropped with no cost.
        if (t == CursedTechnique.FUGA && charge < 1) return false;
        if (max && (t != CursedTechnique.DISMANTLE || charge < 1 || !MaxDismantle.ready(p))) {
            p.m_5661_(Component.m_237113_(
                    "Max Dismantle requires a full charge and a Binding Vow in your offhand"), true);
            return false;
        }
        // Cleave aimed steeply downward (pitch 75 or more) becomes the spiderweb, which needs its
        // own permission and costs a flat 30.
        boolean web = t == CursedTechnique.CLEAVE && pitch >= 75;
        if (web && !CeTechniques.permitted(p,
                new ResourceLocation("tojisurvival", "sukuna_spiderweb"))) return false;
        float cost = web ? 30f : cost(p, t);
        // Energy is spent before the cooldown is written, so a failed spend leaves the technique
        // ready.
        if (!spend(p, cost)) return false;
        CompoundTag d = data(p);
        d.m_128356_("Ready" + t.ordinal(), now(p) + TechniqueCooldowns.ticks(p, t.cooldown));
        save(p, d);
        // Builds the unit look vector from the client's pitch and wrapped yaw.
        Vec3 look = Vec3.m_82498_(pitch, Mth.m_14177_(yaw));
        if (t == CursedTechnique.FUGA) { FugaProjectile.launch(p, look); AbilityAnimations.play(p, AbilityPose.FUGA_RELEASE); }
        else if (web) spiderweb(p, look);
        else if (t == CursedTechnique.DISMANTLE) {
            // The max cost is paid only when the projectile actually launched.
            if (DismantleProjectile.launch(p, look, charge, max) && max) MaxDismantle.pay(p);
        }
        else slash(p, look, 20, true, true, 0);
        sync(p);
        return true;
    }

    public static int color(Player player) {
        // Callers compare with 0xF4F4F4, so the flag they send is true only for Girl.
        return OriginState.origin(player) == OriginState.GIRL ? 0xE62D3E : 0xF4F4F4;
    }

    public static float power(Player player) {
        // The Human branch multiplies all slash damage by 1.5.
        return SukunaProgress.branch(player, OriginState.HUMAN) ? 1.5f : 1f;
    }

    public static boolean hit(ServerPlayer p, LivingEntity hurt, float amount, boolean armor, boolean crit, boolean ignoreInvulnerability) {
        if (hurt == p || !PowerOptions.canHit(p, hurt,
                PowerOptions.enemyOption(OriginState.origin(p)))) return false;
        DamageSource source = MaxPurple.damageSource(p.m_284548_(), "sukuna_slash", p);
        // Example: 20 damage with the Human branch and a crit gives 20 * 1.5 * 1.5 = 45.
        float total = amount * power(p) * (crit ? 1.5f : 1f);
        int invulnerability = hurt.f_19802_;
        // Invulnerability ticks are zeroed for this hit only and restored in finally even if
        // damage throws.
        if (ignoreInvulnerability) hurt.f_19802_ = 0;
        // Ender dragons take damage through their part-damage call with one of their parts;
        // everything else through the normal hurt call.
        BooleanSupplier call = () -> hurt instanceof EnderDragon dragon
                ? dragon.m_31120_(dragon.f_31080_, source, total) : hurt.m_6469_(source, total);
        boolean dealt;
        // With armor the call runs inside GojoDamageContext.hurt; without it the raw call is made.
        try { dealt = armor ? GojoDamageContext.hurt(hurt, source, call) : call.getAsBoolean(); }
        finally { if (ignoreInvulnerability) hurt.f_19802_ = invulnerability; }
        // The crit effect on the target only plays when damage actually landed.
        if (dealt && crit) p.m_5704_(hurt);
        return dealt;
    }

    public static boolean hitScaled(ServerPlayer p, LivingEntity hurt, float amount, float armorScale,
            boolean crit, boolean ignoreInvulnerability) {
        if (hurt == p || !PowerOptions.canHit(p, hurt,
                PowerOptions.enemyOption(OriginState.origin(p)))) return false;
        DamageSource source = MaxPurple.damageSource(p.m_284548_(), "sukuna_slash", p);
        float total = amount * power(p) * (crit ? 1.5f : 1f);
        int invulnerability = hurt.f_19802_;
        if (ignoreInvulnerability) hurt.f_19802_ = 0;
        BooleanSupplier call = () -> hurt instanceof EnderDragon dragon
                ? dragon.m_31120_(dragon.f_31080_, source, total) : hurt.m_6469_(source, total);
        boolean dealt;
        // Same as hit, but armor is always applied through hurtScaled with the given scale.
        try { dealt = GojoDamageContext.hurtScaled(hurt, source, armorScale, call); }
        finally { if (ignoreInvulnerability) hurt.f_19802_ = invulnerability; }
        if (dealt && crit) p.m_5704_(hurt);
        return dealt;
    }

    /** Breaks a bounded disc of blocks, one layer above and below, around a ground point. */
    static int cutGroundDisk(ServerPlayer p, Vec3 center, double radius) {
        int used = 0;
        // Example: radius 12 scans a 25 by 3 by 25 box and keeps columns within 12.5 blocks
        // horizontally of the centre.
        int r = (int) Math.ceil(radius);
        BlockPos c = BlockPos.m_274446_(center);
        for (BlockPos mutable : BlockPos.m_121940_(c.m_7918_(-r, -1, -r), c.m_7918_(r, 1, r))) {
            // The iterator reuses one mutable position, so an immutable copy is taken before use.
            BlockPos position = mutable.m_7949_();
            double dx = position.m_123341_() + 0.5 - center.f_82479_;
            double dz = position.m_123343_() + 0.5 - center.f_82481_;
            if (Math.hypot(dx, dz) > radius + 0.5 || !p.m_284548_().m_46805_(position)) continue;
            BlockState state = p.m_284548_().m_8055_(position);
            // Air and blocks with block entities are skipped; others are replaced with air (flag
            // 3) if TechniqueTerrain allows.
            if (!state.m_60795_() && !state.m_155947_()
                    && TechniqueTerrain.allowed(p, position, state)) {
                p.m_284548_().m_7731_(position, Blocks.f_50016_.m_49966_(), 3);
                used++;
            }
        }
        return used;
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void cursedTojiPassiveDismantle(LivingDamageEvent event) {
        // Client-side events are ignored.
        if (event.getEntity().m_9236_().f_46443_) return;
        DamageSource src = event.getSource();
        if (!(src.m_7640_() instanceof ServerPlayer p) || !SukunaProgress.branch(p, OriginState.HEAVENLY)) return;
        // Skips this mod's slash damage and hits made while a technique hit is in progress, so the
        // passive cannot chain off itself.
        if (src.m_276093_(SUKUNA_SLASH) || TechniqueHit.current() != null) return;
        // Only charged weapon hits can trigger the passive.
        if (!WeaponEffects.charged(src)) return;
        LivingEntity hurt = event.getEntity();
        // Cancelled or zero-damage hits, and self-damage, never trigger.
        if (hurt == p || event.isCanceled() || event.getAmount() <= 0) return;
        // Bare hands trigger a third of the time, held items a tenth.
        boolean unarmed = p.m_21205_().m_41619_();
        double chance = unarmed ? 1 / 3.0 : 0.10;
        if (p.m_217043_().m_188500_() < chance) {
            // A fixed 10 damage that ignores invulnerability, so it can land on the same tick as
            // the weapon hit.
            if (hitScaled(p, hurt, 10, 1, false, true))
                TechniqueVisuals.cleaveImpacts(p.m_284548_(),
                        hurt.m_20191_().m_82399_(), p.m_20154_().m_82541_(),
                        List.of(hurt.m_20191_().m_82399_()), color(p) != 0xF4F4F4,
                        p.m_284548_().m_46467_());
        }
    }

    private static void slash(ServerPlayer p, Vec3 look, float amount, boolean crit, boolean half, float charge) {
        Vec3 start = p.m_146892_();
        // Reach is 24 blocks plus 8 per unit of charge; cast always passes 0, so 24 here.
        Vec3 end = start.m_82549_(look.m_82490_(24 + charge * 8));
        double width = half ? 0.65 : 1.3 + charge;
        // A slash never reaches into an unloaded chunk: clamp the reach to loaded terrain.
        for (int d = 1; d <= 24 + charge * 8; d++)
            if (!p.m_284548_().m_46805_(BlockPos.m_274446_(start.m_82549_(look.m_82490_(d))))) {
                // The end is pulled back to the last loaded step before the first unloaded one.
                end = start.m_82549_(look.m_82490_(d - 1));
                break;
            }
        // When blocks can't be cut, the blade stops at the first solid block.
        if (!PowerOptions.cursedBreaksBlocks(p)) {
            BlockHitResult wall = p.m_284548_().m_45547_(new ClipContext(start, end,
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, p));
            if (wall.m_6662_() != HitResult.Type.MISS) end = wall.m_82450_();
        }
        // Entity examination is capped at 512 per slash; the UUID set stops one target being hit
        // twice.
        Set<UUID> entityhit = new HashSet<>(); int examined = 0;
        List<Vec3> impacts = new ArrayList<>();
        for (Entity e : p.m_284548_().m_45933_(p, new AABB(start, end).m_82400_(width))) {
            if (++examined > 512) break;
            // Parts resolve to their root entity, and the target must sit within width of the
            // actual segment, not just its box.
            Entity target = CombatTargets.root(e);
            if (!(target instanceof LivingEntity living)
                    || e.m_20191_().m_82400_(width).m_82371_(start, end).isEmpty()
                    || !entityhit.add(target.m_20148_())
                    || !hit(p, living, amount, half, crit, false)) continue;
            // At most eight impact visuals per slash.
            if (impacts.size() < 8) impacts.add(living.m_20191_().m_82399_());
        }
        TechniqueVisuals.cleaveImpacts(p.m_284548_(), start, look, impacts, color(p) != 0xF4F4F4,
                now(p) ^ p.m_20148_().getLeastSignificantBits());
        // Breaking uses a 0.55 radius for the narrow blade, 1.0 otherwise, with a 256-block
        // budget.
        if (PowerOptions.cursedBreaksBlocks(p)) cut(p, start, end, half ? 0.55 : 1.0, 256);
        TojiNetwork.CHANNEL.send(PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> p),
                new CursedVisualPacket(start, end, color(p), false, width));
        p.m_284548_().m_5594_(null, p.m_20183_(), SoundEvents.f_12317_, SoundSource.PLAYERS, 1, half ? 0.6f : 1f);
        AbilityAnimations.play(p, p.m_20096_() ? AbilityPose.SLASH_GROUND : AbilityPose.SLASH_AIR);
    }
    private static void spiderweb(ServerPlayer p, Vec3 look) {
        Vec3 from = p.m_146892_();
        BlockHitResult ground = p.m_284548_().m_45547_(new ClipContext(from, from.m_82549_(look.m_82490_(40)),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, p));
        // A ray of 40 blocks must hit ground; on a miss nothing happens past this point.
        if (ground.m_6662_() == HitResult.Type.MISS) return;
        // Raised slightly above the hit surface.
        Vec3 center = ground.m_82450_().m_82520_(0, 0.08, 0);
        double radius = 12;
        for (LivingEntity entity : p.m_284548_().m_45976_(LivingEntity.class, new AABB(center, center).m_82377_(radius, 4, radius)))
            if (entity.m_20182_().m_82557_(center) <= radius * radius && Math.abs(entity.m_20186_() - center.f_82480_) < 4)
                hit(p, entity, 30, true, true, false);
        TojiNetwork.CHANNEL.send(PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> p),
                new CursedVisualPacket(center, center, color(p), true, radius));
        if (PowerOptions.cursedBreaksBlocks(p)) cutGroundDisk(p, center, radius);
        p.m_284548_().m_5594_(null, BlockPos.m_274446_(center), SoundEvents.f_11913_, SoundSource.PLAYERS, 1, 0.7f);
        AbilityAnimations.play(p, AbilityPose.STOMP);
    }

    public static void cut(ServerPlayer p, Vec3 start, Vec3 end, double radius, int budget) {
        // Same sweep as cutCount with the count discarded.
        cutCount(p, start, end, radius, budget);
    }

    public static int cutCount(ServerPlayer p, Vec3 start, Vec3 end, double radius, int budget) {
        int count = 0;
        Set<BlockPos> visited = new HashSet<>(); Vec3 delta = end.m_82546_(start);
        // Two samples per block of length, at least one; the loop includes both ends. Example: a
        // 24-block line gives 48 samples and 49 points, at most 0.5 apart.
        int samples = Math.max(1, (int) Math.ceil(delta.m_82553_() * 2));
        int r = (int) Math.ceil(radius);
        for (int i = 0; i <= samples && count < budget; i++) {
            Vec3 point = start.m_82549_(delta.m_82490_((double) i / samples));
            for (BlockPos mutable : BlockPos.m_121940_(
                    BlockPos.m_274446_(point).m_7918_(-r, -r, -r), BlockPos.m_274446_(point).m_7918_(r, r, r))) {
                BlockPos position = mutable.m_7949_();
                // The budget check stops the inner loop, and the outer loop condition ends the
                // sweep.
                if (count >= budget) break;
                // Block centres are compared with a sphere of radius + 0.5 around each sample
                // point. Neighbouring sample spheres overlap, so visited stops a block in range
                // being tested twice.
                if (Vec3.m_82512_(position).m_82557_(point) > (radius + 0.5) * (radius + 0.5)
                        || !p.m_284548_().m_46805_(position) || !visited.add(position)) continue;
                BlockState state = p.m_9236_().m_8055_(position);
                // Same block filter as cutGroundDisk: air and block entities stay, others become
                // air if allowed.
                if (!state.m_60795_() && !state.m_155947_()
                        && TechniqueTerrain.allowed(p, position, state)) {
                    p.m_284548_().m_7731_(position, Blocks.f_50016_.m_49966_(), 3); count++;
                }
            }
        }
        return count;
    }

    public static void sync(ServerPlayer p) {
        CompoundTag tag = new CompoundTag(); boolean active = active(p);
        // Active and Power are always sent; the rest only while active.
        tag.m_128379_("Active", active); tag.m_128344_("Power", OriginState.origin(p));
        if (active) {
            tag.m_128350_("Energy", energy(p));
            // Gojo reports its own capacity, other origins the local one.
            tag.m_128405_("Capacity", OriginState.origin(p) == OriginState.GOJO ? GojoAbility.capacity(p) : capacity(p));
            tag.m_128405_("Selected", selected(p));
            Charge c = CHARGES.get(p.m_20148_()); tag.m_128405_("Charge", c == null ? 0 :
                    (int) Math.min(c.technique == CursedTechnique.FUGA ? 60 : 40, Math.max(1, now(p) - c.start)));
            for (CursedTechnique t : CursedTechnique.values()) tag.m_128405_("Cooldown" + t.ordinal(), cooldown(p, t));
            if (OriginState.isHeavenly(p)) {
                // Propulsion charges are sent only for Heavenly players.
                tag.m_128405_("Propulsion", PropulsionAbility.charges(p));
                tag.m_128405_("PropulsionMax", PropulsionAbility.maxCharges(p));
            }
        }
        TojiNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> p), new CursedStatePacket(tag));
    }

    @SubscribeEvent
    public static void tick(TickEvent.PlayerTickEvent event) {
        // Runs once per tick, at END, for server players only.
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer p)) return;
        Charge charge = CHARGES.get(p.m_20148_());
        // A charge ends on inactivity, origin change, sleeping, riding (unless Meidenlife), stun,
        // lost permission or more than 15 ticks without a ping.
        if (charge != null && (!active(p) || charge.power != OriginState.origin(p) || p.m_5803_() || p.m_20159_() && OriginState.origin(p) != OriginState.MEIDENLIFE ||
                CombatStun.active(p) ||
                !permitted(p, charge.technique) || now(p) - charge.ping > 15)) stopCharge(p);
        // Charge visuals refresh every 5 ticks, only if the charge survived the checks above.
        if (charge != null && CHARGES.containsKey(p.m_20148_()) && p.f_19797_ % 5 == 0)
            TechniqueVisuals.charge(p, charge.start, charge.technique.ordinal(), (int) (now(p) - charge.start),
                    color(p) != 0xF4F4F4);
        if (p.f_19797_ % 10 != 0) return;
        // Gojo and Meidenlife pools regenerate elsewhere; other origins regain 2 per 10 ticks (20
        // in creative).
        if (active(p) && OriginState.origin(p) != OriginState.GOJO && OriginState.origin(p) != OriginState.MEIDENLIFE) {
            CompoundTag d = data(p);
            // Regeneration waits 20 ticks after the last spend and pauses while charging or
            // channeling RoyalCurse.
            if (now(p) - d.m_128454_("Spent") >= 20 && !charging(p) && !RoyalCurse.channeling(p))
                d.m_128350_("Energy", Math.min(capacity(p), energy(p) + (p.m_7500_() ? 20 : 2)));
            save(p, d);
        }
        // Active players sync every 10 ticks, inactive ones every 40.
        if (active(p) || p.f_19797_ % 40 == 0) sync(p);
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) { CHARGES.remove(event.getEntity().m_20148_()); }

    @SubscribeEvent
    public static void stopped(ServerStoppedEvent event) { CHARGES.clear(); }

    /**
     * The overworld's game time, so charge, ping and cooldown times share one clock across
     * dimensions.
     */
    private static long now(ServerPlayer p) { return p.f_8924_.m_129783_().m_46467_(); }
    /**
     * Each origin has its own tag, so energy, selection and cooldowns are kept apart per power. A
     * missing level yields a detached empty tag, so changes need save.
     */
    private static CompoundTag data(ServerPlayer p) { return p.getPersistentData().m_128469_("PlayerPersisted").m_128469_("TojiSurvival").m_128469_("CursedCombat" + OriginState.origin(p)); }
    private static void save(ServerPlayer p, CompoundTag tag) {
        // Writes every level back, so a freshly created path is attached to the player's
        // persistent data.
        CompoundTag persisted = p.getPersistentData().m_128469_("PlayerPersisted"), all = persisted.m_128469_("TojiSurvival");
        all.m_128365_("CursedCombat" + OriginState.origin(p), tag); persisted.m_128365_("TojiSurvival", all); p.getPersistentData().m_128365_("PlayerPersisted", persisted);
    }
    private CursedAbility() {}

    private static final class Charge {
        /**
         * Ping is the last keep-alive time; power records the origin at start so a release after
         * switching origins is refused.
         */
        final long start; long ping; final byte power; final CursedTechnique technique; final boolean max;
        Charge(ServerPlayer player, CursedTechnique selected) {
            start = ping = now(player); power = OriginState.origin(player); technique = selected;
            // Whether this is a max Dismantle is decided once at the start and not re-read at
            // release.
            max = selected == CursedTechnique.DISMANTLE && MaxDismantle.ready(player);
        }
    }
}

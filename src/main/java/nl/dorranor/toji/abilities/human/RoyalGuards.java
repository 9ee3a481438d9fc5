/*
 * Summons a short-lived squad of guard mobs for a player with the human origin and keeps them
 * loyal through Forge event hooks. summon() spawns up to COUNT mobs in a ring around the player.
 * It tags each mob's persistent data with the owner, an expiry time and a group id, and records
 * the group and a cooldown in the player's persisted data. The tick, target, attack and damage
 * handlers read those tags to pick targets, restrict whom the guards may hit, apply the cursed
 * bite, and remove guards that outlive their expiry or their group. The drop, experience and
 * interaction handlers stop summoned mobs from yielding loot or being interacted with.
 */
package nl.dorranor.toji.abilities.human;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingChangeTargetEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingDropsEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.living.LivingExperienceDropEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

import nl.dorranor.toji.combat.CeTechniques;
import nl.dorranor.toji.combat.CombatStun;
import nl.dorranor.toji.combat.UniversalMobs;
import nl.dorranor.toji.origins.OriginState;
import nl.dorranor.toji.origins.PowerOptions;
import nl.dorranor.toji.progression.SukunaProgress;
import nl.dorranor.toji.village.CursedBiteEffect;

@Mod.EventBusSubscriber(modid = "tojisurvival")
public final class RoyalGuards {
    /**
     * LIFETIME and COOLDOWN are compared against now(); the summon message divides LIFETIME by 20
     * to show seconds, so 1500 shows as 75 and 1200 would be 60.
     */
    public static final int COUNT = 3, LIFETIME = 1500, COOLDOWN = 1200;
    private static final ResourceLocation GUARD = new ResourceLocation("guardvillagers", "guard");
    private static final String MARK = "TojiRoyalGuard", OWNER = "TojiCompanionOwner", EXPIRES = "TojiGuardExpires";
    private static final UUID CURSE_DAMAGE = UUID.fromString("883ef39c-d436-4c0f-a9bb-467c836e8dad");
    private static long now(ServerPlayer p) { return p.f_8924_.m_129783_().m_46467_(); }
    /**
     * Reads the nested compound at PlayerPersisted/TojiSurvival/RoyalGuards, which holds "Guards",
     * "ActiveGroup" and "Ready".
     */
    private static CompoundTag data(ServerPlayer p) { return p.getPersistentData().m_128469_("PlayerPersisted").m_128469_("TojiSurvival").m_128469_("RoyalGuards"); }
    /**
     * Writes d back at every level of the path data() reads, from the innermost up, so the update
     * is stored under PlayerPersisted/TojiSurvival/RoyalGuards.
     */
    private static void save(ServerPlayer p, CompoundTag d) { CompoundTag persisted = p.getPersistentData().m_128469_("PlayerPersisted"); CompoundTag root = persisted.m_128469_("TojiSurvival"); root.m_128365_("RoyalGuards", d); persisted.m_128365_("TojiSurvival", root); p.getPersistentData().m_128365_("PlayerPersisted", persisted); }
    /**
     * Remaining wait is Ready minus now, clamped to 0..COOLDOWN; for example Ready 5000 and now
     * 4400 gives 600, and a past Ready gives 0. The m_7500_() check short-circuits to 0.
     */
    public static int cooldown(ServerPlayer p) { return p.m_7500_() ? 0 : (int) Math.min(COOLDOWN, Math.max(0, data(p).m_128454_("Ready") - now(p))); }
    public static boolean summoned(Entity e) { return e.getPersistentData().m_128471_(MARK); }
    /**
     * Returns null when the mob has no OWNER tag or is not in a ServerLevel; otherwise looks the
     * owner up by the stored UUID through the server.
     */
    private static ServerPlayer owner(Mob m) { CompoundTag d = m.getPersistentData(); return d.m_128403_(OWNER) && m.m_9236_() instanceof ServerLevel l ? l.m_7654_().m_6846_().m_11259_(d.m_128342_(OWNER)) : null; }
    /**
     * A valid target must be non-null, not the owner itself, pass the m_20280_ check below 2304
     * (48 squared) and the m_7307_ check, and be allowed by the HUMAN_ENEMIES power option.
     */
    private static boolean target(ServerPlayer p, LivingEntity e) { return e != null && e != p && e.m_20280_(p) < 2304 && !p.m_7307_(e) && PowerOptions.canHit(p, e, PowerOptions.Option.HUMAN_ENEMIES); }

    public static void summon(ServerPlayer p) {
        // Every precondition fails silently, including a running cooldown.
        if (!p.m_6084_() || p.m_5833_() || p.m_5803_() || CombatStun.active(p) || OriginState.origin(p) != OriginState.HUMAN || cooldown(p) > 0) return;
        // The Sukuna branch turns the squad into cursed guards, which need the sukuna_guard
        // technique permission.
        boolean branch = SukunaProgress.branch(p, OriginState.HUMAN);
        if (branch && !CeTechniques.permitted(p, new ResourceLocation("tojisurvival", "sukuna_guard"))) return;
        CompoundTag d = data(p), old = new CompoundTag(); ListTag list = new ListTag();
        // Copies only the entries whose "Until" is still in the future into old, so the previous
        // squad can be removed after a successful summon; list is then reused for the new squad.
        for (Tag t : d.m_128437_("Guards", Tag.TAG_COMPOUND)) { CompoundTag c = (CompoundTag) t; if (c.m_128454_("Until") > now(p)) list.add(c.m_6426_()); }
        old.m_128365_("Guards", list); list = new ListTag();
        // seal marks this squad; it becomes ActiveGroup only if at least one guard spawns.
        UUID seal = UUID.randomUUID(); int spawned = 0;
        // Without the external guard entity type, the player gets a message and no cooldown
        // starts.
        EntityType<?> type = ForgeRegistries.ENTITY_TYPES.containsKey(GUARD) ? ForgeRegistries.ENTITY_TYPES.getValue(GUARD) : null; if (type == null) { p.m_213846_(Component.m_237113_("Guard Villagers 1.20.1 is required to summon the Royal Guard")); return; }
        ServerLevel level = p.m_284548_();
        // The loop also stops early if the created entity is not a Mob.
        for (int i = 0; i < COUNT && type.m_20615_(level) instanceof Mob m; i++) {
            // Writes Owner, Following and Variant into the guard's own saved data and loads it
            // back, so the guard's own logic treats the player as owner.
            CompoundTag nbt = m.m_20240_(new CompoundTag()); nbt.m_128362_("Owner", p.m_20148_()); nbt.m_128379_("Following", true); nbt.m_128359_("Variant", "plains"); m.m_20258_(nbt);
            m.m_21530_(); m.m_21553_(false);
            m.m_8061_(EquipmentSlot.HEAD, ItemStack.f_41583_);
            m.m_8061_(EquipmentSlot.CHEST, new ItemStack(Items.f_42469_));
            m.m_8061_(EquipmentSlot.LEGS, new ItemStack(Items.f_42470_));
            m.m_8061_(EquipmentSlot.FEET, new ItemStack(Items.f_42471_));
            m.m_8061_(EquipmentSlot.MAINHAND, new ItemStack(Items.f_42383_));
            m.m_8061_(EquipmentSlot.OFFHAND, new ItemStack(Items.f_42740_));
            // Sets a 0 value for every equipment slot, not only the six filled above.
            for (EquipmentSlot s : EquipmentSlot.values()) m.m_21409_(s, 0.0f);
            CompoundTag guardData = m.getPersistentData(); guardData.m_128405_("RoyalGuardSlot", i); guardData.m_128362_("RoyalGuardGroup", seal); guardData.m_128379_(MARK, true); guardData.m_128362_(OWNER, p.m_20148_()); guardData.m_128356_(EXPIRES, now(p) + LIFETIME); guardData.m_128379_("TojiCursedGuard", branch);
            // MULTIPLY_TOTAL with 0.5 scales the final attribute value by 1.5; the fixed
            // CURSE_DAMAGE UUID identifies the modifier.
            if (branch) { AttributeInstance a = m.m_21051_(Attributes.f_22281_); if (a != null) a.m_22125_(new AttributeModifier(CURSE_DAMAGE, "Cursed royal guard", 0.5, AttributeModifier.Operation.MULTIPLY_TOTAL)); m.m_20049_("tojisurvival:cursed_summon"); }
            m.m_6593_(Component.m_237113_(branch ? "Cursed Guard" : "Royal Guard")); m.m_21153_(m.m_21233_()); boolean placed = false;
            for (int attempt = 0; attempt < 16; attempt++) {
                // Guards start evenly spaced by angle and each failed attempt rotates 0.48 rad.
                // attempt / 6 is integer division, so r is 2.2 for attempts 0-5, 3.2 for 6-11 and
                // 4.2 for 12-15. For example i=1, attempt=0 gives an angle of about 2.094 and an
                // offset of (-1, 0, 2).
                double a = Math.PI * 2 * i / COUNT + attempt * 0.48, r = 2.2 + attempt / 6; BlockPos c = p.m_20183_().m_7918_((int) Math.round(Math.cos(a) * r), 0, (int) Math.round(Math.sin(a) * r));
                // Heights are tried closest first: same level, one up, one down, then two up and
                // two down.
                for (int dy : new int[]{0, 1, -1, 2, -2}) {
                    BlockPos b = c.m_7918_(0, dy, 0); if (!level.m_46805_(b) || !level.m_6857_().m_61937_(b)) continue;
                    // The block below must pass the m_60783_ upward-face check or be a slab.
                    BlockState below = level.m_8055_(b.m_7495_()); if (!below.m_60783_(level, b.m_7495_(), Direction.UP) && !(below.m_60734_() instanceof SlabBlock)) continue;
                    VoxelShape slabTop = below.m_60812_(level, b.m_7495_()); if (slabTop.m_83281_()) continue;
                    // Stands the guard on the top of the collision shape below; a bottom slab with
                    // top 0.5 puts y at b.y - 0.5 instead of b.y.
                    double y = b.m_123342_() - 1 + slabTop.m_83215_().f_82292_; m.m_7678_(b.m_123341_() + .5, y, b.m_123343_() + .5, p.m_146908_(), 0);
                    if (level.m_45786_(m) && !level.m_46855_(m.m_20191_())) { placed = true; break; }
                }
                if (placed) break;
            }
            // Called whether or not placement succeeded.
            RoyalGuardFormation.install(m);
            // A guard counts only if placed and the add call succeeds; otherwise it is removed, so
            // failures never leave stray entities.
            if (placed && level.m_7967_(m)) {
                CompoundTag c = new CompoundTag(); c.m_128362_("Id", m.m_20148_()); c.m_128356_("Until", now(p) + LIFETIME); list.add(c); spawned++;
                level.m_8767_(branch ? ParticleTypes.f_123746_ : ParticleTypes.f_123796_, m.m_20185_(), m.m_20186_() + .8, m.m_20189_(), 20, .5, .8, .5, .015);
            } else m.m_146870_();
        }
        if (spawned > 0) {
            // Searches every server level for the previous squad's UUIDs and removes only entities
            // still carrying MARK.
            for (Tag t : old.m_128437_("Guards", Tag.TAG_COMPOUND)) { CompoundTag c = (CompoundTag) t; if (c.m_128403_("Id")) for (ServerLevel l : p.f_8924_.m_129785_()) { Entity e = l.m_8791_(c.m_128342_("Id")); if (e != null && summoned(e)) e.m_146870_(); } }
            // The cooldown starts only when something spawned; setting ActiveGroup also makes
            // tick() remove any older guard with a different group.
            d.m_128362_("ActiveGroup", seal); d.m_128365_("Guards", list); d.m_128356_("Ready", now(p) + COOLDOWN); save(p, d);
            p.m_5661_(Component.m_237113_(spawned + " " + (branch ? "cursed guards" : "royal guards") + " summoned · " + LIFETIME / 20 + " seconds"), true);
        } else p.m_5661_(Component.m_237113_("No safe space for guards; find clear ground"), true);
    }

    @SubscribeEvent public static void tick(LivingEvent.LivingTickEvent e) {
        if (!(e.getEntity() instanceof Mob m) || !(m.m_9236_() instanceof ServerLevel)) return;
        // Runs every 10 ticks of the mob; install is reapplied each time.
        if (!summoned(m)) return; if (m.f_19797_ % 10 != 0) return; RoyalGuardFormation.install(m);
        ServerPlayer p = owner(m); CompoundTag d = m.getPersistentData();
        // Removes the guard if the owner is missing or not alive, is in another level or no longer
        // human, the expiry time has passed, or the cursed flag no longer matches the owner's
        // branch.
        if (p == null || !p.m_6084_() || p.m_9236_() != m.m_9236_() || OriginState.origin(p) != OriginState.HUMAN || m.m_9236_().m_7654_().m_129783_().m_46467_() >= d.m_128454_(EXPIRES) || d.m_128471_("TojiCursedGuard") != SukunaProgress.branch(p, OriginState.HUMAN)) { m.m_146870_(); return; }
        if (d.m_128403_("RoyalGuardGroup") && data(p).m_128403_("ActiveGroup") && !d.m_128342_("RoyalGuardGroup").equals(data(p).m_128342_("ActiveGroup"))) { m.m_146870_(); return; }
        // 400 is 20 squared; beyond that the guard drops its target, and retargeting is skipped.
        if (m.m_20280_(p) > 400) { m.m_6710_(null); return; }
        if (!target(p, m.m_5448_())) m.m_6710_(null); LivingEntity hurt = p.m_21214_();
        // Prefers the entity the owner recently hit, within 100 ticks; otherwise it uses the
        // entity that recently hurt the owner.
        if (p.f_19797_ - p.m_21215_() < 100 && target(p, hurt)) m.m_6710_(hurt); else { hurt = p.m_21188_(); if (p.f_19797_ - p.m_21213_() < 100 && target(p, hurt)) m.m_6710_(hurt); }
        // Inside the 10-tick gate, this runs on every other pass.
        if (m.f_19797_ % 20 == 0 && d.m_128471_("TojiCursedGuard")) ((ServerLevel) m.m_9236_()).m_8767_(ParticleTypes.f_123746_, m.m_20185_(), m.m_20186_() + .7, m.m_20189_(), 2, .25, .6, .25, .002);
    }
    /**
     * HIGHEST priority lets it veto a new target before other listeners see it; any target that
     * fails target(), or a missing or distant owner, becomes null.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST) public static void choose(LivingChangeTargetEvent e) { if (e.getEntity() instanceof Mob m && summoned(m)) { ServerPlayer p = owner(m); if (p == null || m.m_20280_(p) > 400 || !target(p, e.getNewTarget())) e.setNewTarget(null); } }
    /**
     * Cancels attacks by guards on non-targets, and player attacks on guards that UniversalMobs
     * protects as that player's companion.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST) public static void damage(LivingAttackEvent e) { if (e.getSource().m_7639_() instanceof Mob m && summoned(m)) { ServerPlayer p = owner(m); if (p == null || !target(p, e.getEntity())) e.setCanceled(true); } if (summoned(e.getEntity()) && e.getSource().m_7639_() instanceof Player p && UniversalMobs.protectedCompanion(p, e.getEntity())) e.setCanceled(true); }
    /**
     * LOWEST priority so earlier listeners can cancel or zero the damage first; only cursed guards
     * apply the bite.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST) public static void bite(LivingDamageEvent e) { if (!e.isCanceled() && e.getAmount() > 0 && e.getSource().m_7639_() instanceof Mob m && summoned(m) && m.getPersistentData().m_128471_("TojiCursedGuard")) CursedBiteEffect.apply(e.getEntity(), m); }
    /**
     * Clears and cancels drops so summoned mobs yield no loot.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST) public static void drops(LivingDropsEvent e) { if (summoned(e.getEntity())) { e.getDrops().clear(); e.setCanceled(true); } }
    @SubscribeEvent public static void xp(LivingExperienceDropEvent e) { if (summoned(e.getEntity())) e.setDroppedExperience(0); }
    /**
     * CONSUME marks the interaction as handled while cancelling it, so the guards cannot be
     * interacted with.
     */
    @SubscribeEvent public static void interact(PlayerInteractEvent.EntityInteract e) { if (summoned(e.getTarget())) { e.setCanceled(true); e.setCancellationResult(InteractionResult.CONSUME); } }
    /**
     * All members are static; instances are not needed.
     */
    private RoyalGuards() {}
}

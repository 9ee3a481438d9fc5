/*
 * A thrown spear entity. launch spawns it from a player's eyes, copies the stack into synced data
 * and tags the player's stack with the flight UUID and a return time. Each server tick moves it
 * with drag and drop until it hits an entity or block, then homes back on the caster, striking
 * each target it passes at most once. finish clears matching flight tags from the caster and
 * discards the entity. recover does the player-side cleanup after the return time. A static UUID
 * map tracks live server spears.
 */
package nl.dorranor.toji.kit;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.NetworkHooks;

import nl.dorranor.toji.TojiContent;
import nl.dorranor.toji.abilities.dashattack.CombatTargets;
import nl.dorranor.toji.combat.WeaponEffects;
import nl.dorranor.toji.infusion.InfusionProcs;
import nl.dorranor.toji.origins.OriginState;
import nl.dorranor.toji.origins.PowerOptions;

@Mod.EventBusSubscriber(modid = "tojisurvival")
public final class SpearProjectile extends Projectile {
    /**
     * Filled only on a successful spawn and emptied on server-side removal; because it is static,
     * it is also cleared when the server stops.
     */
    private static final Map<UUID, SpearProjectile> FLIGHTS = new HashMap<>();

    /**
     * Discards only spears belonging to this player: first through the map by caster, then by
     * searching every level for the UUID and matching either caster or owner. The owner match
     * covers spears loaded from save, whose caster field is not yet set.
     */
    public static void cancelFlight(ServerPlayer player, UUID id) {
        SpearProjectile live = FLIGHTS.get(id);
        if (live != null && live.caster != null && live.caster.m_20148_().equals(player.m_20148_())) {
            live.m_146870_();
        }
        for (ServerLevel level : player.f_8924_.m_129785_()) {
            Entity entity = level.m_8791_(id);
            if (entity instanceof SpearProjectile projectile && (projectile.caster != null
                    && projectile.caster.m_20148_().equals(player.m_20148_()) || projectile.m_19749_() != null
                    && projectile.m_19749_().m_20148_().equals(player.m_20148_()))) {
                projectile.m_146870_();
            }
        }
    }

    @Override
    public void m_142687_(Entity.RemovalReason reason) {
        if (!m_9236_().f_46443_) {
            FLIGHTS.remove(m_20148_());
        }
        super.m_142687_(reason);
    }

    @SubscribeEvent
    public static void stopped(ServerStoppedEvent event) {
        FLIGHTS.clear();
    }

    private static final EntityDataAccessor<ItemStack> STACK =
            SynchedEntityData.m_135353_(SpearProjectile.class, EntityDataSerializers.f_135033_);
    /**
     * Targets already struck on the way back, so each one takes return damage at most once per
     * throw; saved with the entity.
     */
    private final Set<UUID> returnHits = new HashSet<>();
    /**
     * Game time on the server's m_129783_ level when the spear gives up; 0 turns this check off.
     */
    private long expiresAt;
    /**
     * Counts ticks since launch, so flight is capped at 140 ticks even without a deadline.
     */
    private int age;
    private boolean returning;
    /**
     * Not saved; after a reload it is restored from the owner on the first server tick.
     */
    private ServerPlayer caster;

    public SpearProjectile(EntityType<? extends SpearProjectile> type, Level level) {
        super(type, level);
        m_20242_(true);
    }

    protected void m_8097_() {
        f_19804_.m_135372_(STACK, ItemStack.f_41583_);
    }

    public ItemStack stack() {
        return f_19804_.m_135370_(STACK);
    }

    public static SpearProjectile launch(ServerPlayer player, ItemStack stack) {
        SpearProjectile shot = new SpearProjectile(TojiContent.SPEAR_PROJECTILE.get(), player.m_9236_());
        shot.caster = player;
        shot.m_5602_(player);
        // The copy is taken before the flight tags below are added, so the projectile's stack does
        // not carry SpearFlight.
        shot.f_19804_.m_135381_(STACK, stack.m_41777_());
        // Starts 0.5 blocks ahead of the eyes along the look vector and moves 2.7 blocks per tick
        // along it.
        shot.m_146884_(player.m_146892_().m_82549_(player.m_20154_().m_82490_(0.5)));
        shot.m_20256_(player.m_20154_().m_82490_(2.7));
        WeaponEffects.snapshot(shot, player);
        // The spear and the stack get the same 140-tick deadline, so the stack can recover on its
        // own if the entity is gone.
        shot.expiresAt = player.f_8924_.m_129783_().m_46467_() + 140L;
        stack.m_41784_().m_128362_("SpearFlight", shot.m_20148_());
        stack.m_41784_().m_128356_("SpearReturnAt", player.f_8924_.m_129783_().m_46467_() + 140L);
        // Registered in FLIGHTS only if the level accepted the spawn.
        if (player.m_284548_().m_7967_(shot)) {
            FLIGHTS.put(shot.m_20148_(), shot);
        }
        player.m_9236_().m_5594_(null, player.m_20183_(), SoundEvents.f_12520_, SoundSource.PLAYERS, 0.8F, 1.0F);
        KitInventory.snapshot(player);
        player.f_36095_.m_38946_();
        return shot;
    }

    public static void clearFlight(ItemStack stack) {
        if (stack.m_41782_()) {
            stack.m_41783_().m_128473_("SpearFlight");
            stack.m_41783_().m_128473_("SpearReturnAt");
        }
    }

    /**
     * Until the return time stored on the stack has passed, nothing happens, even if the entity is
     * already gone. After it, any spear with that UUID is discarded and the stack's flight tags
     * are removed, so it can be thrown again.
     */
    public static void recover(ServerPlayer player, ItemStack stack) {
        if (!SpearItem.flying(stack)) {
            return;
        }
        Entity entity = player.m_284548_().m_8791_(stack.m_41783_().m_128342_("SpearFlight"));
        if (player.f_8924_.m_129783_().m_46467_() >= stack.m_41783_().m_128454_("SpearReturnAt")) {
            if (entity instanceof SpearProjectile) {
                entity.m_146870_();
            }
            clearFlight(stack);
            player.f_36095_.m_38946_();
        }
    }

    /**
     * Clears flight tags only from stacks whose SpearFlight matches this entity's UUID, across
     * every inventory slot plus the menu's carried stack, so a newer throw's tags are left alone.
     */
    private void finish() {
        if (caster != null) {
            for (int i = 0; i < caster.m_150109_().m_6643_(); i++) {
                ItemStack stack = caster.m_150109_().m_8020_(i);
                if (SpearItem.flying(stack) && stack.m_41783_().m_128342_("SpearFlight").equals(m_20148_())) {
                    clearFlight(stack);
                }
            }
            ItemStack stack = caster.f_36096_.m_142621_();
            if (SpearItem.flying(stack) && stack.m_41783_().m_128342_("SpearFlight").equals(m_20148_())) {
                clearFlight(stack);
            }
            KitInventory.snapshot(caster);
            caster.f_36095_.m_38946_();
            caster.m_9236_().m_5594_(null, caster.m_20183_(), SoundEvents.f_12516_, SoundSource.PLAYERS, 0.5F, 1.0F);
        }
        // Runs even with no caster, so an orphaned spear is still discarded.
        m_146870_();
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        // The client only moves the spear by its synced velocity; all hit and return logic runs on
        // the server.
        if (m_9236_().f_46443_) {
            m_146884_(m_20182_().m_82549_(m_20184_()));
            return;
        }
        if (caster == null && m_19749_() instanceof ServerPlayer player) {
            caster = player;
        }
        // Ends the flight when the caster is missing, not alive, in another level, or no longer
        // passes OriginState.isHeavenly.
        if (caster == null || !caster.m_6084_() || caster.m_9236_() != m_9236_() || !OriginState.isHeavenly(caster)) {
            finish();
            return;
        }
        // Stop once the kit's saved stack no longer tracks this flight.
        if (stack().m_41782_() && stack().m_41783_().m_128403_("KitId")) {
            // Reads the tag of the stack saved in the kit record and finishes if that stack's
            // SpearFlight is missing or names another entity.
            CompoundTag saved = KitLocations.get(caster.f_8924_).record(stack().m_41783_().m_128342_("KitId"))
                    .m_128469_("Stack").m_128469_("tag");
            if (!saved.m_128403_("SpearFlight") || !saved.m_128342_("SpearFlight").equals(m_20148_())) {
                finish();
                return;
            }
        }
        // The && binds before ||, so the deadline only counts when it has been set; the 140-tick
        // age limit always applies.
        if (++age >= 140 || expiresAt > 0L && caster.f_8924_.m_129783_().m_46467_() >= expiresAt) {
            finish();
            return;
        }
        Vec3 from = m_20182_();
        Vec3 to = from.m_82549_(m_20184_());
        if (returning) {
            f_19794_ = true;
            Vec3 back = caster.m_146892_().m_82546_(from);
            // Finishes once within 1.2 blocks of the caster's eyes.
            if (back.m_82553_() < 1.2) {
                finish();
                return;
            }
            // 0.65 plus 0.22 per level of f_44955_, with at least one level: no enchantment or
            // level 1 gives 0.87 blocks per tick, and level 3 gives 1.31.
            double returnSpeed = 0.65 + 0.22 * Math.max(1, EnchantmentHelper.m_44843_(Enchantments.f_44955_, stack()));
            m_20256_(back.m_82541_().m_82490_(returnSpeed));
            to = from.m_82549_(m_20184_());
            returnDamage(from, to);
        } else {
            // Shortens the move to the first block hit so the entity search cannot reach past a
            // wall.
            BlockHitResult wall = m_9236_().m_45547_(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
            if (wall.m_6662_() != HitResult.Type.MISS) {
                to = wall.m_82450_();
            }
            // Searches along the shortened segment with a box grown by 0.5, excluding the caster
            // and any entity PowerOptions forbids.
            EntityHitResult target = ProjectileUtil.m_37304_(m_9236_(), this, from, to,
                    new AABB(from, to).m_82400_(0.5),
                    victim -> victim != caster && victim.m_6087_() && victim.m_6084_()
                            && PowerOptions.canHit(caster, victim, PowerOptions.Option.TOJI_ENEMIES));
            if (target != null) {
                Entity entity = target.m_82443_();
                // The entity returned by CombatTargets.root must be living and hittable;
                // enchantment and infusion effects apply to it, while damage goes to the entity
                // actually hit.
                if (CombatTargets.root(entity) instanceof LivingEntity living
                        && PowerOptions.canHit(caster, living, PowerOptions.Option.TOJI_ENEMIES)) {
                    // Base damage 4.0 plus the EnchantmentHelper bonus of the stack for the
                    // target's m_6336_ value.
                    float damage = 4.0F + EnchantmentHelper.m_44833_(stack(), living.m_6336_());
                    DamageSource source = m_269291_().m_269525_(this, caster);
                    entity.m_6469_(source, damage);
                    EnchantmentHelper.m_44823_(living, caster);
                    EnchantmentHelper.m_44896_(caster, living);
                    InfusionProcs.thrownHit(caster, living, stack(), this);
                }
                // Any entity found turns the spear around, even one rejected by the root check.
                returning = true;
                to = target.m_82450_();
                m_9236_().m_5594_(null, m_20183_(), SoundEvents.f_12514_, SoundSource.PLAYERS, 0.7F, 1.0F);
            } else if (wall.m_6662_() != HitResult.Type.MISS) {
                returning = true;
                m_9236_().m_5594_(null, m_20183_(), SoundEvents.f_12515_, SoundSource.PLAYERS, 0.6F, 1.0F);
            } else {
                // In free flight, speed is multiplied by 0.99 and 0.035 is taken off the vertical
                // each tick, so 2.7 forward becomes 2.673 after one tick.
                m_20256_(m_20184_().m_82490_(0.99).m_82520_(0.0, -0.035, 0.0));
            }
            // Turns back after 35 ticks even without a hit.
            if (age >= 35) {
                returning = true;
            }
        }
        // When the level rejects the destination block position, the spear stays put this tick and
        // switches to returning.
        if (!m_9236_().m_46805_(BlockPos.m_274446_(to))) {
            returning = true;
            return;
        }
        m_146884_(to);
        f_19812_ = true;
    }

    /**
     * Damages each entity whose box, grown by 0.3, contains the start point or is crossed by the
     * segment; the wider 0.5 query only supplies candidates.
     */
    private void returnDamage(Vec3 from, Vec3 to) {
        if (caster == null) {
            return;
        }
        for (Entity passed : m_9236_().m_45933_(this, new AABB(from, to).m_82400_(0.5))) {
            Entity victim = CombatTargets.root(passed);
            if (!(victim instanceof LivingEntity living) || victim == caster || returnHits.contains(victim.m_20148_())
                    || !PowerOptions.canHit(caster, victim, PowerOptions.Option.TOJI_ENEMIES)
                    || !(passed.m_20191_().m_82400_(0.3).m_82390_(from)
                    || !passed.m_20191_().m_82400_(0.3).m_82371_(from, to).isEmpty())) {
                continue;
            }
            returnHits.add(victim.m_20148_());
            DamageSource source = m_269291_().m_269525_(this, caster);
            float damage = 4.0F + EnchantmentHelper.m_44833_(stack(), living.m_6336_());
            // Zeroes invulnerability so the return hit lands even right after the outbound hit,
            // then keeps the larger of the old value and whatever the damage call set.
            int previousInvulnerability = living.f_19802_;
            living.f_19802_ = 0;
            try {
                // Enchantment and infusion effects fire only when the damage call reports success.
                if (passed.m_6469_(source, damage)) {
                    EnchantmentHelper.m_44823_(living, caster);
                    EnchantmentHelper.m_44896_(caster, living);
                    InfusionProcs.thrownHit(caster, living, stack(), this);
                }
            } finally {
                living.f_19802_ = Math.max(previousInvulnerability, living.f_19802_);
            }
        }
    }

    public Packet<ClientGamePacketListener> m_5654_() {
        return NetworkHooks.getEntitySpawningPacket(this);
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
        // Saves the stack, deadline, age, phase and return-hit UUIDs; the caster is not saved.
        super.m_7380_(tag);
        tag.m_128365_("Stack", stack().m_41739_(new CompoundTag()));
        tag.m_128356_("ExpiresAt", expiresAt);
        tag.m_128405_("Age", age);
        tag.m_128379_("Returning", returning);
        ListTag ids = new ListTag();
        for (UUID uuid : returnHits) {
            ids.add(NbtUtils.m_129226_(uuid));
        }
        tag.m_128365_("ReturnHits", ids);
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        f_19804_.m_135381_(STACK, ItemStack.m_41712_(tag.m_128469_("Stack")));
        expiresAt = tag.m_128454_("ExpiresAt");
        age = tag.m_128451_("Age");
        returning = tag.m_128471_("Returning");
        returnHits.clear();
        // Reads the UUIDs back as int-array tags, matching how they are written.
        for (Tag id : tag.m_128437_("ReturnHits", Tag.TAG_INT_ARRAY)) {
            returnHits.add(NbtUtils.m_129233_(id));
        }
    }
}

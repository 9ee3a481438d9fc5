/*
 * Flies a copy of a SorcererHead's held weapon at a target and back. launch spawns the projectile
 * and tags the held stack with its UUID and a deadline; that tag is the state shared between stack
 * and projectile. Each server tick the projectile ends itself unless its owner is usable and the
 * tag still names it. Outbound it stops at the first block or hostile, or after 30 ticks, then
 * homes on the owner's eyes through blocks, striking each hostile once, until finish clears the
 * tag. cancel and recover clear the tag from the owner's side.
 */
package nl.dorranor.toji.village;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TieredItem;
import net.minecraft.world.item.TridentItem;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkHooks;

import nl.dorranor.toji.TojiContent;
import nl.dorranor.toji.abilities.dashattack.CombatTargets;

public final class CompanionWeaponProjectile extends Projectile {
    /**
     * Synced entity data, so the client copy also holds the thrown stack copy.
     */
    private static final EntityDataAccessor<ItemStack> STACK = SynchedEntityData.m_135353_(
            CompanionWeaponProjectile.class, EntityDataSerializers.f_135033_);
    private static final ResourceKey<DamageType> DAMAGE = ResourceKey.m_135785_(Registries.f_268580_,
            new ResourceLocation("tojisurvival", "lizzy_throw"));
    /**
     * UUIDs of root targets already struck while returning. They are saved with the entity, so a
     * reload does not allow repeat hits.
     */
    private final Set<UUID> returningHits = new HashSet<>();
    private int age;
    private boolean returning;
    /**
     * Snapshot of the owner's f_22281_ attribute at launch; later changes to the owner do not
     * alter it.
     */
    private float damage;

    public CompanionWeaponProjectile(EntityType<? extends CompanionWeaponProjectile> type, Level level) {
        super(type, level);
        m_20242_(true);
    }

    @Override
    protected void m_8097_() {
        f_19804_.m_135372_(STACK, ItemStack.f_41583_);
    }

    public ItemStack stack() {
        return f_19804_.m_135370_(STACK);
    }

    public static boolean flying(ItemStack stack) {
        // A stack counts as in flight while its tag holds the flight UUID, whether or not that
        // projectile still exists; recover handles the stale case.
        return stack.m_41782_() && stack.m_41783_().m_128403_("CompanionWeaponFlight");
    }

    public static boolean throwable(ItemStack stack) {
        // Accepts tiered items and tridents, plus any other non-empty stack whose main-hand
        // modifiers include f_22281_, the attribute launch reads for damage.
        return !stack.m_41619_() && (stack.m_41720_() instanceof TieredItem || stack.m_41720_() instanceof TridentItem
                || !stack.m_41638_(EquipmentSlot.MAINHAND).get(Attributes.f_22281_).isEmpty());
    }

    /**
     * Removes both flight keys; a stack without a tag is left untouched.
     */
    private static void clear(ItemStack stack) {
        if (stack.m_41782_()) {
            stack.m_41783_().m_128473_("CompanionWeaponFlight");
            stack.m_41783_().m_128473_("CompanionWeaponDeadline");
        }
    }

    public static void cancel(SorcererHead head) {
        ItemStack stack = head.m_21205_();
        if (!flying(stack)) {
            return;
        }
        // The UUID is read before clear removes it, then used to find and discard the projectile.
        // If the projectile is not found here, the cleared tag alone makes its next tick call
        // finish.
        UUID id = stack.m_41783_().m_128342_("CompanionWeaponFlight");
        clear(stack);
        if (head.m_9236_() instanceof ServerLevel level && level.m_8791_(id) instanceof CompanionWeaponProjectile projectile) {
            projectile.m_146870_();
        }
    }

    public static void recover(SorcererHead head) {
        ItemStack stack = head.m_21205_();
        // The deadline is 140 after launch, matching the age limit. A tag whose projectile never
        // reached finish is therefore released, and the head can throw again.
        if (flying(stack) && head.m_9236_().m_46467_() >= stack.m_41783_().m_128454_("CompanionWeaponDeadline")) {
            clear(stack);
        }
    }

    public static boolean launch(SorcererHead head, LivingEntity target) {
        ItemStack stack = head.m_21205_();
        // One flight per stack: a tagged stack cannot be thrown again until finish, cancel or
        // recover clears it.
        if (!throwable(stack) || flying(stack)) {
            return false;
        }
        CompanionWeaponProjectile projectile = TojiContent.COMPANION_WEAPON.get()
                .m_20615_(head.m_9236_());
        if (projectile == null) {
            return false;
        }
        projectile.m_5602_(head);
        // The projectile carries a copy; the held stack stays in hand and only gains the flight
        // tag.
        projectile.f_19804_.m_135381_(STACK, stack.m_41777_());
        projectile.damage = (float) head.m_21133_(Attributes.f_22281_);
        // Aims from the eye position to the centre of the target's box. The projectile starts 0.6
        // along that line and moves 2.1 per tick, so a target 10.5 away is reached in about 5
        // ticks.
        Vec3 direction = target.m_20191_().m_82399_().m_82546_(head.m_146892_()).m_82541_();
        projectile.m_146884_(head.m_146892_().m_82549_(direction.m_82490_(0.6D)));
        projectile.m_20256_(direction.m_82490_(2.1D));
        // If the level refuses the entity, the method returns before tagging. The held stack is
        // never left marked for a projectile that does not exist.
        if (!head.m_9236_().m_7967_(projectile)) {
            return false;
        }
        // The held stack remembers which projectile carries its copy and when to give up waiting
        stack.m_41784_().m_128362_("CompanionWeaponFlight", projectile.m_20148_());
        stack.m_41784_().m_128356_("CompanionWeaponDeadline", head.m_9236_().m_46467_() + 140L);
        head.m_5496_(SoundEvents.f_12520_, 0.9F, 0.85F);
        return true;
    }

    private void finish() {
        // Clears the tag only when it names this projectile, so the tag of a later throw survives
        // this one ending.
        if (m_19749_() instanceof SorcererHead head && flying(head.m_21205_())
                && head.m_21205_().m_41783_().m_128342_("CompanionWeaponFlight").equals(m_20148_())) {
            clear(head.m_21205_());
        }
        m_146870_();
    }

    private void hit(Entity entity, SorcererHead head) {
        // Hostility is judged on the root from CombatTargets, while the damage goes to the entity
        // actually touched.
        Entity hostile = CombatTargets.root(entity);
        if (hostile instanceof LivingEntity living && head.hostile(living)) {
            DamageSource source = new DamageSource(m_9236_().m_9598_()
                    .m_175515_(Registries.f_268580_).m_246971_(DAMAGE), this, head);
            // Only the enchantment bonus is scaled by CompanionRules.damage and the bond
            // multiplier; base damage is the raw snapshot. Example: damage 6, bonus 2.5, hired
            // 0.25 and multiplier 1 give 6 + 0.625 = 6.625.
            float enchant = EnchantmentHelper.m_44833_(stack(), living.m_6336_())
                    * CompanionRules.damage(head) * (float) RoxxyBond.multiplier(head);
            if (entity.m_6469_(source, damage + enchant)) {
                // The enchantment follow-ups run only when the damage call returns true.
                // RoxxyEquipment.landed also needs the stack to still name this projectile.
                EnchantmentHelper.m_44823_(living, head);
                EnchantmentHelper.m_44896_(head, living);
                ItemStack stack = head.m_21205_();
                if (flying(stack) && stack.m_41783_().m_128342_("CompanionWeaponFlight").equals(m_20148_())) {
                    RoxxyEquipment.landed(head, living);
                }
            }
        }
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        // The client side only moves by its motion each tick; every check and hit happens on the
        // server.
        if (m_9236_().f_46443_) {
            m_146884_(m_20182_().m_82549_(m_20184_()));
            return;
        }
        // age rises once per server tick, so the flight ends on tick 140 at the latest. It also
        // ends when the owner is gone, fails m_6084_ or is in another level.
        if (!(m_19749_() instanceof SorcererHead head) || !head.m_6084_() || head.m_9236_() != m_9236_() || ++age >= 140) {
            finish();
            return;
        }
        ItemStack sourceStack = head.m_21205_();
        // A cleared or replaced tag, from cancel, recover or a newer throw, ends this projectile.
        if (!flying(sourceStack) || !sourceStack.m_41783_().m_128342_("CompanionWeaponFlight").equals(m_20148_())) {
            finish();
            return;
        }
        Vec3 current = m_20182_();
        Vec3 next = current.m_82549_(m_20184_());
        if (returning) {
            // On the way back it passes through blocks and hits each hostile only once
            f_19794_ = true;
            Vec3 back = head.m_146892_().m_82546_(current);
            // Within 1.25 of the eyes, the size of one return step, the next step could overshoot,
            // so the flight is ended here.
            if (back.m_82553_() < 1.25D) {
                finish();
                return;
            }
            m_20256_(back.m_82541_().m_82490_(1.25D));
            next = current.m_82549_(m_20184_());
            // Entities in the swept box grown by 0.5 are then checked precisely: the entity's box
            // grown by 0.4 must contain the start or be crossed by the segment. Keying on the root
            // UUID means a target with several parts is struck once per return.
            for (Entity entity : m_9236_().m_45933_(this, new AABB(current, next).m_82400_(0.5D))) {
                Entity hostile = CombatTargets.root(entity);
                if (hostile instanceof LivingEntity living && head.hostile(living)
                        && !returningHits.contains(hostile.m_20148_())
                        && (entity.m_20191_().m_82400_(0.4D).m_82390_(current)
                        || entity.m_20191_().m_82400_(0.4D).m_82371_(current, next).isPresent())) {
                    returningHits.add(hostile.m_20148_());
                    hit(entity, head);
                }
            }
        } else {
            // Outbound: stop at the first block or hostile, then turn back
            BlockHitResult blockHit = m_9236_().m_45547_(new ClipContext(current, next,
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
            if (blockHit.m_6662_() != HitResult.Type.MISS) {
                next = blockHit.m_82450_();
            }
            EntityHitResult entityHit = ProjectileUtil.m_37304_(m_9236_(), this, current, next,
                    new AABB(current, next).m_82400_(0.5D), entity -> {
                        // The owner and entities failing m_6084_ are never hit.
                        if (entity == head || !entity.m_6084_()) {
                            return false;
                        }
                        Entity hostile = CombatTargets.root(entity);
                        return hostile instanceof LivingEntity living && head.hostile(living);
                    });
            if (entityHit != null) {
                hit(entityHit.m_82443_(), head);
                // The projectile moves to the impact point this tick and starts back on the next.
                next = entityHit.m_82450_();
                returning = true;
                m_5496_(SoundEvents.f_12514_, 0.8F, 1F);
            } else if (blockHit.m_6662_() != HitResult.Type.MISS || age >= 30) {
                returning = true;
            }
        }
        // If the position at next fails the m_46805_ check, the projectile stays put and turns
        // back; the next tick steers it toward the owner.
        if (!m_9236_().m_46805_(BlockPos.m_274446_(next))) {
            returning = true;
            return;
        }
        m_146884_(next);
        f_19812_ = true;
    }

    @Override
    public Packet<ClientGamePacketListener> m_5654_() {
        return NetworkHooks.getEntitySpawningPacket(this);
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        // Saving the stack, age, returning flag, damage and struck UUIDs lets a reloaded
        // projectile resume its flight where it left off.
        tag.m_128365_("Stack", stack().m_41739_(new CompoundTag()));
        tag.m_128405_("Age", age);
        tag.m_128379_("Returning", returning);
        tag.m_128350_("Damage", damage);
        ListTag hits = new ListTag();
        returningHits.forEach(uuid -> hits.add(NbtUtils.m_129226_(uuid)));
        tag.m_128365_("Hits", hits);
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        f_19804_.m_135381_(STACK, ItemStack.m_41712_(tag.m_128469_("Stack")));
        age = tag.m_128451_("Age");
        returning = tag.m_128471_("Returning");
        damage = tag.m_128457_("Damage");
        // The set is emptied before refilling, and the list is read as int-array tags, the form in
        // which the save side writes each UUID.
        returningHits.clear();
        for (Tag hit : tag.m_128437_("Hits", Tag.TAG_INT_ARRAY)) {
            returningHits.add(NbtUtils.m_129233_(hit));
        }
    }
}

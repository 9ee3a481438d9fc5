/*
 * Turns the Horserer's axe into a thrown projectile: create builds one aimed at a living target
 * with damage drawn from the owner's attack attribute and the axe's modifiers, launch spawns it
 * and plays the swing and sound, and practice throws a zero-damage copy at a point. Once in
 * flight, the hit handlers on the server side damage enemies or simply remove the axe, and the
 * tick removes it after 80 ticks. The damage value lives in the damage field, and save/load carry
 * it across reloads.
 */
package nl.dorranor.toji.village;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.projectile.ThrowableItemProjectile;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkHooks;

import nl.dorranor.toji.TojiContent;

public final class HorsererAxe extends ThrowableItemProjectile {
    /**
     * Kept only when a tag that is read lacks CriticalDamage; create and practice always overwrite
     * it.
     */
    private float damage = 15.0F;

    public HorsererAxe(EntityType<? extends HorsererAxe> type, Level level) { super(type, level); }

    @Override protected Item m_7881_() { return TojiContent.HORSERER_AXE_ITEM.get(); }

    public static ItemStack stack() { return new ItemStack((ItemLike) TojiContent.HORSERER_AXE_ITEM.get()); }

    /**
     * Returns the input unchanged unless it is the one accepted item and its tag, if it has one,
     * holds no key other than Damage; only then is it swapped for a fresh mod axe that keeps the
     * same damage value.
     */
    public static ItemStack upgrade(ItemStack axe) {
        if (!axe.m_150930_(Items.f_42386_)
                || (axe.m_41782_() && !axe.m_41783_().m_128431_().stream().allMatch("Damage"::equals)))
            return axe;
        ItemStack own = stack();
        own.m_41721_(axe.m_41773_());
        return own;
    }

    public static HorsererAxe create(Horserer owner, LivingEntity target, ItemStack axe) {
        HorsererAxe shot = new HorsererAxe(TojiContent.HORSERER_AXE.get(), owner.m_9236_());
        shot.m_5602_(owner);
        shot.m_37446_(axe.m_255036_(1));
        // Starts from the owner's position, 0.15 below eye height.
        shot.m_6034_(owner.m_20185_(), owner.m_20188_() - 0.15D, owner.m_20189_());
        // Base attack value plus every ADDITION modifier the axe gives in the main hand, times 1.5
        // and the owner's technique scale; base 2 with a +8 modifier gives 15 × scale.
        double attack = owner.m_21051_(Attributes.f_22281_).m_22115_();
        for (AttributeModifier modifier : axe.m_41638_(EquipmentSlot.MAINHAND).get(Attributes.f_22281_))
            if (modifier.m_22217_() == AttributeModifier.Operation.ADDITION)
                attack += modifier.m_22218_();
        shot.damage = (float) (attack * 1.5D * owner.techniqueScale());
        Vec3 aim = target.m_20191_().m_82399_().m_82546_(shot.m_20182_());
        // Aims at the centre of the target's box and lifts the aim by a tenth of the horizontal
        // distance to make up for the arc; speed 1.6, spread 0.5.
        shot.m_6686_(aim.f_82479_, aim.f_82480_ + aim.m_165924_() * 0.1D, aim.f_82481_, 1.6F, 0.5F);
        return shot;
    }

    public static boolean launch(Horserer owner, LivingEntity target, ItemStack axe) {
        HorsererAxe shot = create(owner, target, axe);
        // If the level refuses the entity, no swing or sound plays.
        if (!owner.m_9236_().m_7967_(shot)) return false;
        owner.m_21011_(InteractionHand.MAIN_HAND, true);
        owner.m_5496_(SoundEvents.f_12520_, 0.8F, 1.15F);
        return true;
    }

    // Harmless throw at a point; the practice tag makes any entity hit just discard the axe.
    public static boolean practice(Horserer owner, Vec3 target) {
        HorsererAxe shot = new HorsererAxe(TojiContent.HORSERER_AXE.get(), owner.m_9236_());
        shot.m_5602_(owner);
        shot.m_37446_(stack());
        shot.damage = 0.0F;
        shot.getPersistentData().m_128379_("TojiPractice", true);
        shot.m_6034_(owner.m_20185_(), owner.m_20188_() - 0.15D, owner.m_20189_());
        Vec3 aim = target.m_82546_(shot.m_20182_());
        // Zero spread, so practice throws land on the point.
        shot.m_6686_(aim.f_82479_, aim.f_82480_ + aim.m_165924_() * 0.1D, aim.f_82481_, 1.6F, 0.0F);
        if (!owner.m_9236_().m_7967_(shot)) return false;
        owner.m_21011_(InteractionHand.MAIN_HAND, true);
        owner.m_5496_(SoundEvents.f_12520_, 0.5F, 1.15F);
        return true;
    }

    public float criticalDamage() { return damage; }

    @Override
    protected void m_5790_(EntityHitResult hit) {
        super.m_5790_(hit);
        // Damage and removal happen only on the server.
        if (m_9236_().f_46443_) return;
        if (getPersistentData().m_128471_("TojiPractice")) {
            m_146870_();
            return;
        }
        Entity target = hit.m_82443_();
        // Hitting the owner or a non-enemy living entity returns without discarding, so the axe
        // keeps flying.
        if (target == m_19749_() || (target instanceof LivingEntity living && !JujutsuSorcerer.enemy(living)))
            return;
        // Particles appear only when the hurt call reports that damage was applied.
        if (target.m_6469_(m_269291_().m_269390_(this, m_19749_()), damage)
                && m_9236_() instanceof ServerLevel serverLevel)
            serverLevel.m_8767_(ParticleTypes.f_123797_, target.m_20185_(),
                    target.m_20186_() + target.m_20206_() * 0.5D, target.m_20189_(),
                    16, 0.35D, 0.4D, 0.35D, 0.08D);
        m_146870_();
    }

    @Override
    protected void m_8060_(BlockHitResult hit) {
        super.m_8060_(hit);
        if (!m_9236_().f_46443_) m_146870_();
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        // Caps the flight time at 80 ticks.
        if (!m_9236_().f_46443_ && f_19797_ > 80) m_146870_();
    }

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128350_("CriticalDamage", damage);
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        if (tag.m_128441_("CriticalDamage")) damage = tag.m_128457_("CriticalDamage");
    }

    @Override
    public Packet<ClientGamePacketListener> m_5654_() { return NetworkHooks.getEntitySpawningPacket(this); }
}

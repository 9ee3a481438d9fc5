/*
 * Defines a town-guard mob whose synced role switches between a close-range cleaving fighter and a
 * ranged caster. After spawning, setup fixes the role, town id, cycle, home radius, name and
 * weapon, and save/load round-trip the same values. Targeting picks hostile mobs other than
 * creepers, and the inner Combat goal handles movement and attacks every tick, using a cooldown
 * counter kept on the outer entity. Player damage is ignored, and a hit that would leave the
 * fighter at 1 health or less removes it and reports the fall to RaidPrep with its town id.
 */
package nl.dorranor.toji.guild;

import java.util.EnumSet;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ItemParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.MoveTowardsRestrictionGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.EntityAttributeCreationEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import nl.dorranor.toji.TojiContent;
import nl.dorranor.toji.village.JujutsuSorcerer;

/** Ayame (melee) and Mira (ranged): staff fighters that guard a town against hostiles and are removed for good
    when they fall. */
public final class StaffFighter extends PathfinderMob {

    /**
     * Role values kept in the synced ROLE slot; code elsewhere treats any value other than AYAME
     * as Mira.
     */
    public static final int AYAME = 0;
    public static final int MIRA = 1;

    /**
     * Synced to clients, so the role-based name and behaviour also hold on the client copy.
     */
    private static final EntityDataAccessor<Integer> ROLE = SynchedEntityData.m_135353_(StaffFighter.class, EntityDataSerializers.f_135028_);

    /**
     * Town id this fighter belongs to; it is passed to RaidPrep.staffFell when the fighter falls
     * and is saved as "StaffTown".
     */
    private long town;
    private int cycle;
    /**
     * Ticks left before the next attack; only Combat.tick counts it down and sets it (16 after a
     * cleave, 32 after a ranged strike).
     */
    private int cooldown;

    public StaffFighter(EntityType<? extends StaffFighter> type, Level level) {
        super(type, level);
        // Marks the mob as persistent so the normal despawn rules do not remove it.
        m_21530_();
    }

    /**
     * Base attribute set, handed to the attribute event by FighterAttributes below; without that
     * registration the entity type has no attributes.
     */
    public static AttributeSupplier.Builder attributes() {
        return Mob.m_21552_()
                .m_22268_(Attributes.f_22276_, 70.0D)
                .m_22268_(Attributes.f_22284_, 8.0D)
                .m_22268_(Attributes.f_22279_, 0.33D)
                .m_22268_(Attributes.f_22281_, 9.0D)
                .m_22268_(Attributes.f_22277_, 32.0D)
                .m_22268_(Attributes.f_22278_, 0.3D);
    }

    @Override
    protected void m_8097_() {
        super.m_8097_();
        // New entities start as AYAME until setup or loading overwrites the role.
        this.f_19804_.m_135372_(ROLE, AYAME);
    }

    public int role() {
        return this.f_19804_.m_135370_(ROLE);
    }

    public long townId() {
        return this.town;
    }

    public int cycle() {
        return this.cycle;
    }

    /**
     * Meant to be called once after spawning; every value set here, apart from the name and
     * weapon, is also restored by the load method.
     */
    public void setup(int role, long town, int cycle, BlockPos home) {
        this.f_19804_.m_135381_(ROLE, role);
        this.town = town;
        this.cycle = cycle;
        // Keeps the fighter within 40 blocks of home, which MoveTowardsRestrictionGoal pulls it
        // back toward when it strays.
        m_21446_(home, 40);
        m_6593_(Component.m_237113_(role == AYAME ? "Ayame" : "Mira"));
        // Ayame gets a held weapon item and Mira an empty main hand; the weapon only changes the
        // look, since cleave damage is set explicitly in Combat.
        m_8061_(EquipmentSlot.MAINHAND, role == AYAME
                ? new ItemStack(Items.f_42383_) : ItemStack.f_41583_);
        // A drop chance of zero means the main-hand item is never dropped.
        m_21409_(EquipmentSlot.MAINHAND, 0.0F);
    }

    @Override
    protected void m_8099_() {
        this.f_21345_.m_25352_(0, new FloatGoal(this));
        // Combat has priority 1 and claims MOVE and LOOK, so it overrides returning home,
        // strolling and looking at players while there is a live target.
        this.f_21345_.m_25352_(1, new Combat());
        this.f_21345_.m_25352_(4, new MoveTowardsRestrictionGoal(this, 1.0D));
        this.f_21345_.m_25352_(5, new WaterAvoidingRandomStrollGoal(this, 0.8D));
        this.f_21345_.m_25352_(6, new LookAtPlayerGoal(this, Player.class, 8.0F));
        // hostiles are fair game; creepers are left alone
        this.f_21346_.m_25352_(1, new NearestAttackableTargetGoal<>(this, Mob.class, 5, true, false,
                mob -> mob instanceof Enemy && !(mob instanceof Creeper)));
    }

    // players, sorcerers, guild clerks and the rest of the staff count as allies
    @Override
    public boolean m_7307_(Entity other) {
        // This ally check also filters the Ayame cleave, so players, sorcerers, clerks and other
        // staff standing near a target are never hit.
        return other instanceof Player || other instanceof JujutsuSorcerer || other instanceof GuildClerk
                || other instanceof StaffFighter || super.m_7307_(other);
    }

    /**
     * Always false, so distance from players never despawns the fighter.
     */
    @Override
    public boolean m_6785_(double distance) {
        return false;
    }

    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        // players can't hurt the staff; a blow that would leave them at 1 HP or less removes them for good
        if (source.m_7639_() instanceof Player || this.m_9236_().f_46443_) {
            // On the client nothing is applied; the server alone decides health and removal.
            return false;
        }
        // The raw amount is compared before armour, e.g. health 10 and a hit of 9 gives 1 and
        // removes the fighter, while a hit of 8.5 leaves 1.5 and is applied normally.
        if (this.m_21223_() - amount <= 1.0F && this.m_9236_() instanceof ServerLevel sl) {
            sl.m_8767_(ParticleTypes.f_123755_, m_20185_(), m_20186_() + 1, m_20189_(), 24, .4, .7, .4, .02);
            sl.m_8767_(ParticleTypes.f_123796_, m_20185_(), m_20186_() + .6, m_20189_(), 12, .5, .4, .5, .03);
            sl.m_5594_(null, m_20183_(), SoundEvents.f_12323_, m_5720_(), 1F, 1.3F);
            for (ServerPlayer p : sl.m_6907_()) {
                // Compares squared distances, so 48 * 48 = 2304 means players within 48 blocks;
                // the true flag shows the message above the hotbar rather than in chat.
                if (p.m_20280_(this) < 48 * 48) {
                    p.m_5661_(Component.m_237113_((role() == AYAME ? "Ayame" : "Mira") + " has fallen!")
                            .m_130940_(ChatFormatting.RED), true);
                }
            }
            // RaidPrep is told with the town id before discard, while the entity is still in the
            // level.
            RaidPrep.staffFell(sl, this.town);
            this.m_146870_();
            // Returning false means the killing blow never lands as damage, so there is no death
            // event or drop; the fighter is simply gone.
            return false;
        }
        return super.m_6469_(source, amount);
    }

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        // Role, town and cycle are written under Staff* keys; home is written only when a
        // restriction exists, packed into one long.
        tag.m_128405_("StaffRole", role());
        tag.m_128356_("StaffTown", town);
        tag.m_128405_("StaffCycle", cycle);
        if (m_21536_()) tag.m_128356_("StaffHome", m_21534_().m_121878_());
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        // Missing keys read as 0, so an older or empty tag loads as AYAME with town 0 and cycle 0.
        this.f_19804_.m_135381_(ROLE, tag.m_128451_("StaffRole"));
        this.town = tag.m_128454_("StaffTown");
        this.cycle = tag.m_128451_("StaffCycle");
        // Restores the same 40-block radius that setup uses; without a saved home, the fighter has
        // no restriction.
        if (tag.m_128441_("StaffHome")) m_21446_(BlockPos.m_122022_(tag.m_128454_("StaffHome")), 40);
    }

    /** Ayame closes in with a cleave; Mira keeps her distance and strikes from range. */
    private final class Combat extends Goal {
        Combat() {
            // Holding MOVE and LOOK stops the lower-priority movement and look goals from running
            // at the same time.
            m_7021_(EnumSet.of(Flag.MOVE, Flag.LOOK));
        }

        @Override
        public boolean m_8036_() {
            LivingEntity target = m_5448_();
            // The goal starts only for a live target, which the targeting goal supplies.
            return target != null && target.m_6084_();
        }

        @Override
        public boolean m_183429_() {
            // Asks for a tick on every game tick, so cooldown counts real ticks, e.g. 16 ticks
            // between cleaves.
            return true;
        }

        @Override
        public void m_8037_() {
            LivingEntity target = m_5448_();
            if (target == null || !(m_9236_() instanceof ServerLevel sl)) {
                return;
            }
            // Turns the head toward the target each tick, limited to 30 degrees per tick on each
            // axis.
            m_21563_().m_24960_(target, 30F, 30F);
            double distance = m_20270_(target);
            // The cooldown only drops while this goal is ticking, so it pauses whenever there is
            // no target.
            if (cooldown > 0) {
                cooldown--;
            }

            if (role() == AYAME) {
                // Stops chasing within 2.4 blocks but strikes up to 2.8, so between 2.4 and 2.8 it
                // can both close in and hit.
                if (distance > 2.4D) {
                    m_21573_().m_5624_(target, 1.25D);
                } else {
                    m_21573_().m_26573_();
                }
                if (distance <= 2.8D && cooldown <= 0) {
                    // Setting the cooldown before dealing damage means a failure in the hits still
                    // spaces the next swing 16 ticks later.
                    cooldown = 16;
                    m_6674_(InteractionHand.MAIN_HAND);
                    // Unit vector toward the target, used to place the sweep particle one block in
                    // front of the fighter.
                    Vec3 toward = target.m_20182_().m_82546_(m_20182_()).m_82541_();
                    sl.m_8767_(ParticleTypes.f_123766_, m_20185_() + toward.f_82479_, m_20186_() + 1.1,
                            m_20189_() + toward.f_82481_, 1, 0, 0, 0, 0);
                    sl.m_5594_(null, m_20183_(), SoundEvents.f_12317_, m_5720_(), 1F, 1.2F);
                    // cleave: the target and the hostiles next to it
                    for (LivingEntity hit : sl.m_6443_(LivingEntity.class, target.m_20191_().m_82400_(1.2D),
                            e -> e.m_6084_() && !m_7307_(e) && e instanceof Enemy)) {
                        // The main target takes 9 and other hostiles within 1.2 blocks of its box
                        // take 5; the target is hit only if it also counts as an Enemy.
                        hit.m_6469_(m_269291_().m_269333_(StaffFighter.this), hit == target ? 9F : 5F);
                    }
                    // Adds a 60-tick status effect at amplifier 1 to the main target, with the
                    // fighter as its source.
                    target.m_147207_(new MobEffectInstance(MobEffects.f_19614_, 60, 1), StaffFighter.this);
                }
            } else {
                // Mira: ranged, keeps 4-9 blocks of sight-lined distance
                if (distance > 9.0D || !m_142582_(target)) {
                    // Closes in when farther than 9 blocks or when sight is blocked; between 9 and
                    // 12 blocks it can approach and still fire.
                    m_21573_().m_5624_(target, 1.1D);
                } else if (distance < 4.0D) {
                    // Horizontal direction away from the target scaled to 4 blocks, e.g. a target
                    // 2 blocks due east sends her to a point 4 blocks west of where she stands.
                    Vec3 away = m_20182_().m_82546_(target.m_20182_()).m_82542_(1, 0, 1).m_82541_().m_82490_(4.0D);
                    m_21573_().m_26519_(m_20185_() + away.f_82479_, m_20186_(), m_20189_() + away.f_82481_, 1.2D);
                } else {
                    m_21573_().m_26573_();
                }
                // Fires only with a clear line of sight, at up to 12 blocks, and then waits 32
                // ticks.
                if (distance <= 12.0D && cooldown <= 0 && m_142582_(target)) {
                    cooldown = 32;
                    m_6674_(InteractionHand.MAIN_HAND);
                    // Aims the particles at 60% of the target's height, around the chest.
                    Vec3 chest = target.m_20182_().m_82520_(0, target.m_20206_() * 0.6, 0);
                    sl.m_8767_(new ItemParticleOption(ParticleTypes.f_123752_,
                            new ItemStack(Items.f_42736_)), chest.f_82479_, chest.f_82480_, chest.f_82481_, 12, 0.25, 0.25, 0.25, 0.08);
                    sl.m_8767_(ParticleTypes.f_123811_, chest.f_82479_, chest.f_82480_, chest.f_82481_, 16, 0.4, 0.4, 0.4, 1.0);
                    sl.m_5594_(null, target.m_20183_(), SoundEvents.f_12436_, m_5720_(), 1F, 1F);
                    // instant damage; undead take it from the healing effect instead
                    MobEffect harm = target.m_21222_() ? MobEffects.f_19601_ : MobEffects.f_19602_;
                    // Applies the instant effect right away, at amplifier 1 and full strength,
                    // with the fighter as both direct and indirect source.
                    harm.m_19461_(StaffFighter.this, StaffFighter.this, target, 1, 1.0);
                    // Follows the strike with a 60-tick status effect at amplifier 1.
                    target.m_147207_(new MobEffectInstance(MobEffects.f_19597_, 60, 1), StaffFighter.this);
                }
            }
        }
    }

    /**
     * Listens on the mod event bus, where the attribute creation event is fired.
     */
    @Mod.EventBusSubscriber(modid = "tojisurvival", bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class FighterAttributes {
        @SubscribeEvent
        public static void staffFighterAttributes(EntityAttributeCreationEvent event) {
            // Links the registered entity type to the built attribute set; the type has to be
            // registered before this event fires for get() to succeed.
            event.put(TojiContent.STAFF_FIGHTER.get(), StaffFighter.attributes().m_22265_());
        }
    }
}

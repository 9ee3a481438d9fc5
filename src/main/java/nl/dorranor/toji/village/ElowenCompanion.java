/*
 * Elowen is a SorcererHead companion that switches off several parent abilities (cursed dog, black
 * flash, last stand, rage resistance, shout, stomp, weapon preference) and fights with a ranged
 * hex on a cooldown kept in hexReady. A hit whose amount reaches m_21223_() is turned into a
 * retreat home instead of going to the parent. Reverse healing runs on a fixed interval and, when
 * she heals herself, puts an item in her offhand that m_8107_ later clears once selfHealing() is
 * false. Interaction goes to trial talk when possessed, otherwise to item giving, and then to her
 * personal quest screen.
 */
package nl.dorranor.toji.village;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.EntityAttributeCreationEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import nl.dorranor.toji.TojiContent;
import nl.dorranor.toji.guild.PersonalQuests;

public final class ElowenCompanion extends SorcererHead {
    /**
     * Game time (m_46467_) from which the next hex may fire; it starts at 0, so the first hex is
     * not delayed.
     */
    private long hexReady;
    /**
     * Key under which townId reads a long from the persistent data.
     */
    public static final String TOWN = "TojiElowenTown";

    public ElowenCompanion(EntityType<? extends ElowenCompanion> type, Level level) {
        super(type, level);
        m_6593_(Component.m_237113_("Elowen"));
    }

    @Override
    protected String companionName() {
        return "Elowen";
    }

    @Override
    public CompanionVoices.Voice voice() {
        return CompanionVoices.ELOWEN;
    }

    @Override
    protected boolean hasCursedDog() {
        return false;
    }

    @Override
    public boolean blackFlashEnabled() {
        return false;
    }

    @Override
    protected boolean lastStandEnabled() {
        return false;
    }

    @Override
    protected boolean rageResistance() {
        return false;
    }

    @Override
    public boolean shout(LivingEntity target) {
        return false;
    }

    @Override
    public boolean stomp() {
        return false;
    }

    @Override
    protected double combatStopDistance(LivingEntity target) {
        // She stops closer (4.0) in cursed vessel mode and keeps 7.0 otherwise.
        return cursedVessel() ? 4.0 : 7.0;
    }

    @Override
    protected float reverseHealingAmount() {
        // Scales the parent amount, e.g. 5.0 becomes 3.0.
        return super.reverseHealingAmount() * 0.6F;
    }

    @Override
    public boolean prefersWeapon(LivingEntity target) {
        return false;
    }

    @Override
    public InteractionResult m_6071_(Player player, InteractionHand hand) {
        // Possession is checked first, so a possessed Elowen never reaches item giving or quests;
        // only the main hand starts trial talk, while both hands get the same result.
        if (possessed()) {
            if (hand == InteractionHand.MAIN_HAND) {
                CompanionTrial.talk(this, player);
            }
            return InteractionResult.m_19078_(m_9236_().f_46443_);
        }
        if (!m_6084_() || hostile(player) || RoxxyReturn.active(this)) {
            return InteractionResult.PASS;
        }
        // A non-null result means giveItem dealt with the interaction, and quests are not opened.
        InteractionResult given = giveItem(player, hand);
        if (given != null) {
            return given;
        }
        // Voice, attention and quest opening run only for a ServerPlayer; other callers fall
        // through to the same result with no side effects.
        if (player instanceof ServerPlayer serverPlayer) {
            voiceReaction();
            NpcAttention.begin(this, serverPlayer);
            PersonalQuests.openElowen(this, serverPlayer, "");
        }
        return InteractionResult.m_19078_(m_9236_().f_46443_);
    }

    public void openCompanionMenu(ServerPlayer player) {
        IsaCompanion.open(this, player);
    }

    public long townId() {
        return getPersistentData().m_128454_(TOWN);
    }

    public void moveHome(BlockPos home, BlockPos bed) {
        // A null home leaves everything unchanged, even when a bed is given; a null bed keeps the
        // current bed assignment.
        if (home == null) {
            return;
        }
        villageHome(home);
        if (bed != null) {
            assignBed(bed);
        }
        IsaCompanion.villageHome(this, home);
    }

    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        // While possessed, damage is left entirely to the parent, so the retreat rule does not
        // apply.
        if (possessed()) {
            return super.m_6469_(source, amount);
        }
        // A lethal hit makes her retreat home instead of dying
        if (m_9236_() instanceof ServerLevel level && m_6084_() && amount >= this.m_21223_() && !source.m_269533_(DamageTypeTags.f_268738_) && !m_6673_(source)) {
            retreat(level);
            // Returning false without calling the parent skips the parent's damage handling for
            // this hit.
            return false;
        }
        return super.m_6469_(source, amount);
    }

    private void retreat(ServerLevel level) {
        // Health is set to 35% of m_21233_(), e.g. 20.0 becomes 7.0.
        m_21153_(this.m_21233_() * 0.35f);
        this.m_21219_();
        this.m_6710_(null);
        this.m_21573_().m_26573_();
        level.m_8767_(ParticleTypes.f_123755_, this.m_20185_(), this.m_20186_() + 1.0, this.m_20189_(), 30, 0.5, 0.8, 0.5, 0.02);
        level.m_8767_(ParticleTypes.f_123771_, this.m_20185_(), this.m_20186_() + 1.0, this.m_20189_(), 24, 0.5, 0.8, 0.5, 0.05);
        level.m_5594_(null, this.m_20183_(), SoundEvents.f_12052_, this.m_5720_(), 1.0f, 0.8f);
        ServerPlayer owner = IsaCompanion.owner(this);
        if (owner != null) {
            owner.m_213846_(Component.m_237113_("Elowen vanishes in a puff of smoke: \"Pfah! I'm going home to brew something for this headache.\"").m_130940_(ChatFormatting.LIGHT_PURPLE));
        }
        // Teleporting to m_21534_() is only a fallback when IsaCompanion.returnHome reports false
        // and m_21536_() is true; the 0.5 offsets centre her on the block's x and z.
        if (!IsaCompanion.returnHome(this) && m_21536_()) {
            BlockPos home = m_21534_();
            this.m_6021_((double)home.m_123341_() + 0.5, home.m_123342_(), (double)home.m_123343_() + 0.5);
        }
    }

    @Override
    public boolean combatAttack(LivingEntity target) {
        // In cursed vessel mode the vessel's own attacks come first, and the hex below is only
        // reached when both decline and neither early exit fires.
        if (cursedVessel()) {
            if (movementLocked()) {
                return false;
            }
            if (CursedVessel.attack(this, target) || CursedVessel.fist(this, target)) {
                return true;
            }
            // Below 25.0, or while m_21573_().m_26571_() is false, the turn ends without a hex.
            if (this.m_20280_(target) < 25.0 || !this.m_21573_().m_26571_()) {
                return false;
            }
        }
        // Ranged hex: a particle beam that applies instant harm (or healing to undead) and slowness
        if (!movementLocked() && this.m_9236_() instanceof ServerLevel level && hostile(target) && this.m_142582_(target) && !(this.m_20280_(target) > 225.0) && level.m_46467_() >= hexReady) {
            // A 28-tick cooldown: a hex at game time 1000 blocks the next one until 1028.
            hexReady = level.m_46467_() + 28L;
            voiceAttack();
            pose(4, 10);
            this.m_6674_(InteractionHand.MAIN_HAND);
            Vec3 from = new Vec3(this.m_20185_(), this.m_20188_() - 0.2, this.m_20189_());
            Vec3 to = target.m_20182_().m_82520_(0.0, (double)target.m_20206_() * 0.6, 0.0);
            // i runs 0 to 16 inclusive, so 17 fractions from 0.0 to 1.0 in steps of 0.0625 are
            // passed to m_165921_, one particle per point.
            for (int i = 0; i <= 16; ++i) {
                Vec3 at = from.m_165921_(to, (double)i / 16.0);
                level.m_8767_(ParticleTypes.f_123771_, at.f_82479_, at.f_82480_, at.f_82481_, 1, 0.03, 0.03, 0.03, 0.0);
            }
            level.m_8767_(ParticleTypes.f_123811_, to.f_82479_, to.f_82480_, to.f_82481_, 14, 0.3, 0.3, 0.3, 1.0);
            level.m_5594_(null, this.m_20183_(), SoundEvents.f_12553_, this.m_5720_(), 1.0f, 1.1f);
            // m_21222_() on the target picks which of the two effects is applied.
            MobEffect harm = target.m_21222_() ? MobEffects.f_19601_ : MobEffects.f_19602_;
            harm.m_19461_(this, this, target, 1, 1.0);
            target.m_147207_(new MobEffectInstance(MobEffects.f_19597_, 60, 1), this);
            return true;
        }
        return false;
    }

    @Override
    protected void reverseHeal(LivingEntity target) {
        // Healing runs only when f_19797_ is a multiple of 6, so most calls do nothing.
        if (this.f_19797_ % 6 != 0) {
            return;
        }
        // The heal is applied before the ServerLevel check, so it happens on either side; only the
        // effects below are server-only.
        target.m_5634_(this.reverseHealingAmount());
        if (!(this.m_9236_() instanceof ServerLevel level)) {
            return;
        }
        if (target == this) {
            this.m_8061_(EquipmentSlot.OFFHAND, new ItemStack(Items.f_42589_));
            level.m_8767_(ParticleTypes.f_123750_, this.m_20185_(), this.m_20186_() + 2.1, this.m_20189_(), 1, 0.2, 0.1, 0.2, 0.0);
            // The sound needs a multiple of 24, so it plays on one in every four self-heals.
            if (this.f_19797_ % 24 == 0) {
                level.m_5594_(null, this.m_20183_(), SoundEvents.f_12551_, this.m_5720_(), 0.8f, 1.0f);
            }
        } else {
            level.m_8767_(ParticleTypes.f_123748_, target.m_20185_(), target.m_20186_() + 1.0, target.m_20189_(), 4, 0.3, 0.4, 0.3, 0.0);
            level.m_8767_(ParticleTypes.f_123811_, target.m_20185_(), target.m_20186_() + 1.0, target.m_20189_(), 6, 0.3, 0.4, 0.3, 1.0);
        }
    }

    @Override
    public void m_8107_() {
        super.m_8107_();
        // The check runs only on the side where f_46443_ is false, and only when f_19797_ is a
        // multiple of 40.
        if (this.m_9236_().f_46443_ || this.f_19797_ % 40 != 0) {
            return;
        }
        // Put away the healing item once self-healing has stopped
        if (!this.m_21206_().m_41619_() && this.m_21206_().m_150930_(Items.f_42589_) && !selfHealing()) {
            this.m_8061_(EquipmentSlot.OFFHAND, ItemStack.f_41583_);
        }
    }

    @Mod.EventBusSubscriber(modid="tojisurvival", bus=Mod.EventBusSubscriber.Bus.MOD)
    public static final class ElowenAttributes {
        @SubscribeEvent
        public static void elowenAttributes(EntityAttributeCreationEvent e) {
            // Elowen is registered with the unchanged SorcererHead attribute set.
            e.put((EntityType)TojiContent.ELOWEN.get(), SorcererHead.attributes().m_22265_());
        }
    }
}

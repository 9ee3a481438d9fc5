package nl.dorranor.toji.village;

import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.living.LivingKnockBackEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import nl.dorranor.toji.TojiConfig;
import nl.dorranor.toji.TojiContent;
import nl.dorranor.toji.abilities.sprint.SprintAbility;

/**
 * I Feel Horse. Wearing both horse armor pieces grants the effect, which gives:
 *
 *   <ul>
 *     <li><b>Speed ramps up over {@code RAMP_TICKS}</b> while the wearer is moving on foot.
 *         The momentum attribute modifier uses MULTIPLY_TOTAL, up to +{@value SPEED} at full.
 *         It burns down when they stop and resets when they mount or lose the effect.</li>
 *     <li><b>Pushback halved</b> — {@link LivingKnockBackEvent} strength × {@value KNOCKBACK}.</li>
 *   </ul>
 */
@Mod.EventBusSubscriber(modid = "tojisurvival")
public final class HorseArmor {

    /** Full momentum bonus (+{@value}), multiplied with base walking speed. */
    public static final double SPEED = 0.20;

    /** Pushback factor — halved. */
    public static final float KNOCKBACK = 0.5f;

    /** Stable momentum-modifier UUID — so it replaces instead of stacking duplicates. */
    private static final UUID RAMP = UUID.fromString("3b8e5c21-7d4a-4f9e-b1c6-8a2f0d6e1960");

    /** Last-seen position — gates "is moving" so a wearer standing still doesn't keep speed. */
    private static final Map<LivingEntity, Vec3> LAST = new WeakHashMap<>();

    /** A living entity wearing BOTH pieces. */
    public static boolean wearing(LivingEntity entity) {
        // Both slots must hold the horse pieces; either one alone does not count as wearing the
        // set.
        return entity.m_6844_(EquipmentSlot.CHEST).m_150930_(TojiContent.HORSE_CHESTPLATE.get())
                && entity.m_6844_(EquipmentSlot.LEGS).m_150930_(TojiContent.HORSE_LEGGINGS.get());
    }

    /** True when the I Feel Horse effect's active. */
    public static boolean active(LivingEntity entity) {
        return entity.m_21023_(TojiContent.I_FEEL_HORSE.get());
    }

    /** Put the full set on a mob. Existing pieces survive. */
    public static void equip(Mob mob) {
        // Only empty slots are filled, so a mob already wearing other chest or leg armour keeps it
        // and then lacks the full set. The zero drop chances below still apply to whatever those
        // slots hold.
        if (mob.m_6844_(EquipmentSlot.CHEST).m_41619_())
            mob.m_8061_(EquipmentSlot.CHEST, new ItemStack(TojiContent.HORSE_CHESTPLATE.get()));
        if (mob.m_6844_(EquipmentSlot.LEGS).m_41619_())
            mob.m_8061_(EquipmentSlot.LEGS, new ItemStack(TojiContent.HORSE_LEGGINGS.get()));
        // The set is never dropped on death.
        mob.m_21409_(EquipmentSlot.CHEST, 0f);
        mob.m_21409_(EquipmentSlot.LEGS, 0f);
    }

    /** Current momentum as a fraction of the full bonus (0 to 1). */
    public static double ramp(LivingEntity entity) {
        AttributeInstance speed = entity.m_21051_(Attributes.f_22279_);
        AttributeModifier old = speed == null ? null : speed.m_22111_(RAMP);
        // A modifier value of 0.10 with SPEED 0.20 gives 0.5; with no modifier or no speed
        // attribute the result is 0.
        return old == null ? 0.0 : old.m_22218_() / SPEED;
    }

    // ---- runtime ----------------------------------------------------------------------

    @SubscribeEvent
    public static void tick(LivingEvent.LivingTickEvent event) {
        LivingEntity entity = event.getEntity();
        // Armor stands are excluded outright, so one wearing the set never gets the effect or
        // momentum.
        if (entity.m_9236_().f_46443_ || entity instanceof ArmorStand || !entity.m_6084_()) return;

        // The effect is granted or removed only when f_19797_ is a multiple of 10, so putting on
        // or taking off the set can take up to 10 ticks to show. Momentum is updated every tick.
        if (entity.f_19797_ % 10 == 0) sync(entity);
        speed(entity);
    }

    /** Ramps the momentum modifier up while moving, down when standing, off when not allowed. */
    private static void speed(LivingEntity entity) {
        AttributeInstance speed = entity.m_21051_(Attributes.f_22279_);
        if (speed == null) return;

        AttributeModifier old = speed.m_22111_(RAMP);
        double current = old == null ? 0.0 : old.m_22218_();

        // Momentum only on foot: never while mounted, and players not while running the sprint
        // ability, flying or gliding.
        boolean on = active(entity) && !entity.m_20159_()
                && (!(entity instanceof Player player) || !SprintAbility.runs(player)
                        && !player.m_150110_().f_35935_ && !player.m_21255_());

        // A target of 0 means the momentum modifier is removed, not kept at zero.
        double target = 0.0;
        if (!on) {
            // Forgetting the position means the first tick after momentum is allowed again has no
            // previous position and counts as standing still.
            LAST.remove(entity);
        } else {
            // put returns the previous position and stores the current one for the next tick.
            Vec3 last = LAST.put(entity, entity.m_20182_());
            double dx = last == null ? 0 : entity.m_20185_() - last.f_82479_;
            double dz = last == null ? 0 : entity.m_20189_() - last.f_82481_;
            // Clamped to at least 1 so a zero or negative config value cannot divide by zero. With
            // RAMP_TICKS 40, step is 0.005: full after 40 moving ticks, and burn-down at 4× step
            // takes 10 ticks from full.
            int ramp = Math.max(1, TojiConfig.RAMP_TICKS.get());
            double step = SPEED / ramp;

            // Only horizontal movement counts. 0.0001 squared is 0.01 blocks per tick, and 64
            // squared is 8 blocks per tick.
            boolean moving = dx * dx + dz * dz > 0.0001 && dx * dx + dz * dz < 64.0; // jumps of 8+ blocks/tick don't count
            // A player who is not sprinting drops straight to 0, not at the burn-down rate.
            // Non-players ramp on movement alone.
            if (entity instanceof Player sprinter && !sprinter.m_20142_()) target = 0.0; // players ramp only while sprinting
            else if (moving) target = Math.min(SPEED, current + step);
            else target = Math.max(0.0, current - step * 4); // burn down fast when stopped
        }

        // Skips the remove-and-add when the value is unchanged, for example while held at full
        // speed.
        if (old != null && Math.abs(target - current) < 1e-6) return;
        // The old modifier is removed before one with the same RAMP id is added, so at most one
        // momentum modifier exists. At target 0.20, MULTIPLY_TOTAL makes speed ×1.2.
        if (old != null) speed.m_22120_(RAMP);
        if (target > 0.0) speed.m_22118_(new AttributeModifier(
                RAMP, "I Feel Horse momentum", target, AttributeModifier.Operation.MULTIPLY_TOTAL));
    }

    /** Grants the effect while the full set is worn; removes the infinite one once it isn't. */
    private static void sync(LivingEntity entity) {
        MobEffect effect = TojiContent.I_FEEL_HORSE.get();
        boolean wearing = wearing(entity);
        MobEffectInstance current = entity.m_21124_(effect);

        // If the effect is already present, for example a timed one, no infinite one is added.
        // After that one ends, the next sync adds the infinite one.
        if (wearing && current == null) {
            // Infinite, no particles, icon shown.
            entity.m_7292_(new MobEffectInstance(effect, -1, 0, false, false, true));
        } else if (!wearing && current != null && current.m_267577_()) {
            // Only the infinite instance is removed; a timed effect from elsewhere is left to run
            // out.
            entity.m_21195_(effect);
        }
    }

    /** Knockback halved while the effect is active. */
    @SubscribeEvent
    public static void knockback(LivingKnockBackEvent event) {
        // Applies to any entity with the effect, however it got it. Strength 0.4 becomes 0.2.
        if (active(event.getEntity())) event.setStrength(event.getStrength() * KNOCKBACK);
    }

    private HorseArmor() {}
}

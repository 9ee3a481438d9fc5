/*
 * Boosts the jump height of heavenly-origin players, but only while m_20142_ is true. The boost
 * scales with sprint momentum. SprintAbility's momentum is clamped to 0..1, multiplied by the
 * configured JUMP_VELOCITY, and added to the current vertical velocity; horizontal velocity is
 * left as it is. Example: JUMP_VELOCITY 0.3 with momentum 0.5 adds 0.15, and momentum 1.7 is
 * clamped to 1 and adds 0.3.
 */
package nl.dorranor.toji.abilities.jump;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import nl.dorranor.toji.TojiConfig;
import nl.dorranor.toji.abilities.sprint.SprintAbility;
import nl.dorranor.toji.origins.OriginState;

@Mod.EventBusSubscriber(modid = "tojisurvival")
public final class SpeedJumpAbility {

    @SubscribeEvent
    public static void jump(LivingEvent.LivingJumpEvent e) {
        if (!(e.getEntity() instanceof Player p)
                || !OriginState.isHeavenly(p) || !p.m_20142_()) {
            return;
        }
        double progress = Math.max(0, Math.min(1, SprintAbility.momentum(p)));
        Vec3 velocity = p.m_20184_();
        p.m_20334_(velocity.f_82479_, velocity.f_82480_
                + (double) TojiConfig.JUMP_VELOCITY.get() * progress, velocity.f_82481_);
    }
}

/*
 * Keeps one additive modifier, keyed by a fixed UUID, on a player attribute, matching the player's
 * origin state and config values. Player tick ends and equipment changes both call update, but
 * only when the level's f_46443_ flag is false. update recomputes the amount and rewrites the
 * modifier only when it has changed.
 */
package nl.dorranor.toji.abilities.melee;

import java.util.UUID;

import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingEquipmentChangeEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import nl.dorranor.toji.TojiConfig;
import nl.dorranor.toji.origins.OriginState;

@Mod.EventBusSubscriber(modid = "tojisurvival")
public final class MeleeAbility {
    private static final UUID ID = UUID.fromString("e68abc63-770f-46e7-b281-0414569780d1");

    public static void update(Player player) {
        AttributeInstance attr = player.m_21051_(Attributes.f_22281_);
        if (attr == null) return;
        // With BODY_DAMAGE at 5 a heavenly player gets 4; an upgraded player with DRAGON_DAMAGE at
        // 3 then gets 7, and that bonus is added even when isHeavenly is false.
        double desired = OriginState.isHeavenly(player) ? TojiConfig.BODY_DAMAGE.get() - 1.0 : 0.0;
        if (OriginState.heavenlyUpgraded(player)) desired += TojiConfig.DRAGON_DAMAGE.get();
        AttributeModifier old = attr.m_22111_(ID);
        // Skipping an unchanged amount avoids removing and re-adding the modifier on every tick.
        if (old != null && old.m_22218_() == desired) return;
        attr.m_22120_(ID);
        // A zero amount leaves no modifier on the attribute at all.
        if (desired != 0.0) {
            attr.m_22118_(new AttributeModifier(
                    ID, "Toji body damage", desired, AttributeModifier.Operation.ADDITION
            ));
        }
    }

    @SubscribeEvent
    public static void tick(TickEvent.PlayerTickEvent e) {
        if (e.phase == TickEvent.Phase.END && !e.player.m_9236_().f_46443_) update(e.player);
    }

    @SubscribeEvent
    public static void equipment(LivingEquipmentChangeEvent e) {
        if (e.getEntity() instanceof Player p && !p.m_9236_().f_46443_) update(p);
    }
}

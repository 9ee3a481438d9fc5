/*
 * Keeps a player's attribute modifiers in step with their origin and human gifts, and regenerates
 * health on a timer while the gifts are active. Each server-side end of tick calls update, which
 * reapplies five modifiers under fixed UUIDs, then advances a per-player heal counter held in a
 * static map. The counter is cleared whenever the gifts lapse, the player is not alive, logs out
 * or is cloned, or reset is called. A new counting cycle therefore starts from zero.
 */
package nl.dorranor.toji.abilities.human;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.common.ForgeMod;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import nl.dorranor.toji.TojiConfig;
import nl.dorranor.toji.origins.OriginState;

@Mod.EventBusSubscriber(modid = "tojisurvival")
public final class HumanUpgradeAbility {
    private static final UUID BLOCK = UUID.fromString("54b64d75-aaf3-4478-bec1-004f4c063c13");
    private static final UUID ENTITY = UUID.fromString("c3359d6f-358f-4fd3-a13e-7d246f2cda3a");
    private static final UUID STRENGTH = UUID.fromString("b3aec9c3-9a7c-4467-ac5a-8e43d6d9a5c0");
    private static final UUID HASTE = UUID.fromString("e89a66ec-e4a3-4ef1-b6f2-ae1b8bdb4761");
    private static final Map<UUID, Integer> HEAL_CLOCK = new HashMap<>();

    /**
     * True only while the player has human gifts and the effect is one of the five listed.
     */
    public static boolean grants(Player player, MobEffect effect) {
        return OriginState.humanGifts(player) && (effect == MobEffects.f_19605_ || effect == MobEffects.f_19606_
                || effect == MobEffects.f_19600_ || effect == MobEffects.f_19595_ || effect == MobEffects.f_19598_);
    }

    /**
     * Leaves a modifier alone if one with the same amount (within 1.0E-6) is already present.
     * Otherwise it removes the old one and re-adds it unless the amount is zero, so a zero amount
     * just clears it. Attributes the player lacks are skipped.
     */
    private static void modifier(Player player, Attribute attribute, UUID id, double amount, AttributeModifier.Operation operation) {
        AttributeInstance attr = player.m_21051_(attribute);
        if (attr == null) {
            return;
        }
        AttributeModifier old = attr.m_22111_(id);
        if (old != null && Math.abs(old.m_22218_() - amount) < 1.0E-6) {
            return;
        }
        attr.m_22120_(id);
        if (amount != 0.0) {
            attr.m_22118_(new AttributeModifier(id, "Toji Human dragon gift", amount, operation));
        }
    }

    public static void reset(Player player) {
        HEAL_CLOCK.remove(player.m_20148_());
    }

    public static void update(Player player) {
        boolean upgraded = OriginState.humanGifts(player);
        // This modifier follows the HUMAN origin rather than the gift state, and uses a UUID not
        // held in any field.
        modifier(player, Attributes.f_22286_, UUID.fromString("a83e56ee-04f3-4d36-a44a-0ac67379afe6"),
                OriginState.origin(player) == OriginState.HUMAN ? 3.0D : 0.0D, AttributeModifier.Operation.ADDITION);
        modifier(player, ForgeMod.BLOCK_REACH.get(), BLOCK, upgraded ? TojiConfig.HUMAN_REACH.get() : 0.0, AttributeModifier.Operation.ADDITION);
        modifier(player, ForgeMod.ENTITY_REACH.get(), ENTITY, upgraded ? TojiConfig.HUMAN_REACH.get() : 0.0, AttributeModifier.Operation.ADDITION);
        // The flat +3 here and the 0.10 below are withheld while the matching effect is active, so
        // the bonus does not stack with it. MULTIPLY_TOTAL with 0.10 scales the final value by
        // 1.10.
        modifier(player, Attributes.f_22281_, STRENGTH, upgraded && !player.m_21221_().containsKey(MobEffects.f_19600_) ? 3.0 : 0.0, AttributeModifier.Operation.ADDITION);
        modifier(player, Attributes.f_22283_, HASTE, upgraded && !player.m_21221_().containsKey(MobEffects.f_19598_) ? 0.10 : 0.0, AttributeModifier.Operation.MULTIPLY_TOTAL);
    }

    @SubscribeEvent
    public static void tick(TickEvent.PlayerTickEvent event) {
        // Only the end phase on the server runs, so each player is processed once per tick.
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player)) {
            return;
        }
        update(player);
        if (!OriginState.humanGifts(player) || !player.m_6084_()) {
            HEAL_CLOCK.remove(player.m_20148_());
            return;
        }
        // Counts up each tick. With HUMAN_HEAL_TICKS at 40, the 40th tick resets the count to 0
        // and restores 1.0 health if the player is below maximum. The reset happens even at full
        // health, so no heal is stored up.
        int ticks = HEAL_CLOCK.getOrDefault(player.m_20148_(), 0) + 1;
        if (ticks >= TojiConfig.HUMAN_HEAL_TICKS.get()) {
            ticks = 0;
            if (player.m_21223_() < player.m_21233_()) {
                player.m_5634_(1.0F);
            }
        }
        HEAL_CLOCK.put(player.m_20148_(), ticks);
    }

    @SubscribeEvent public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        HEAL_CLOCK.remove(event.getEntity().m_20148_());
    }

    @SubscribeEvent public static void clone(PlayerEvent.Clone event) {
        HEAL_CLOCK.remove(event.getEntity().m_20148_());
    }
}

package nl.dorranor.toji.abilities.girl.mixin;

import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.trading.MerchantOffer;

import nl.dorranor.toji.abilities.girl.GirlAbility;
import nl.dorranor.toji.abilities.girl.GirlCharm;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Adjusts special prices when a charmed villager begins trading. The demand surcharge is
 * compensated so the first cost lands on a fixed target: one item for an evolved girl,
 * otherwise half of the current cost.
 */
@Mixin(Villager.class)
public abstract class GirlTradeMixin {
    /**
     * Runs at TAIL, so the value set here replaces whatever vanilla computed for this update.
     */
    @Inject(method = "updateSpecialPrices", at = @At("TAIL"))
    private void girl$prices(Player p, CallbackInfo ci) {
        Villager v = (Villager)(Object)this;
        if (!GirlCharm.charmed(v, p)) return;
        for (MerchantOffer offer : v.m_6616_()) {
            int base = offer.m_45352_().m_41613_();
            // Demand surcharge is floor(base * m_45375_ * m_45378_), clamped so a negative product
            // adds nothing.
            int demand = Math.max(0, (int) Math.floor(base * offer.m_45375_() * offer.m_45378_()));
            // Rounds half up with a minimum of 1. Example: cost 9 gives 5, cost 1 gives 1.
            int desired = GirlAbility.evolved(p) ? 1 : Math.max(1, (offer.m_45358_().m_41613_() + 1) / 2);
            // Cost = base + demand + special, so this special price cancels both. Example: base
            // 10, demand 3, desired 5 gives -8, and 10 + 3 - 8 = 5.
            offer.m_45359_(desired - base - demand);
        }
    }
}

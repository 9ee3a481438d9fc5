package nl.dorranor.toji.item;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.level.Level;

import nl.dorranor.toji.origins.OriginState;
import nl.dorranor.toji.progression.SukunaProgress;

/** A Sukuna finger: warns on first use, kills ineligible survival eaters, otherwise advances Sukuna progress. */
public final class SukunaFingerItem extends Item {
    public SukunaFingerItem() {
        // The food has 0 nutrition and 0 saturation.
        super(new Properties().m_41487_(1).m_41497_(Rarity.EPIC)
                .m_41489_(new FoodProperties.Builder().m_38760_(0).m_38758_(0).m_38765_().m_38767_()));
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(final Level level, final Player player, final InteractionHand hand) {
        final ItemStack stack = player.m_21120_(hand);
        if (player instanceof final ServerPlayer server) {
            // Once the power is unlocked, using a finger is refused and the stack is kept.
            if (SukunaProgress.unlocked(player, OriginState.origin(player))) {
                server.m_213846_(Component.m_237113_(
                        "This power has already awakened."));
                return InteractionResultHolder.m_19100_(stack);
            }
            // The first use only shows the warning and spends the click. Eating starts on a later
            // use, or when the warning is confirmed. The client side always falls through to the
            // normal use.
            if (FingerWarning.show(server, hand)) {
                return InteractionResultHolder.m_19096_(stack);
            }
        }
        return super.m_7203_(level, player, hand);
    }

    @Override
    public ItemStack m_5922_(final ItemStack stack, final Level level, final LivingEntity eater) {
        if (eater instanceof final ServerPlayer player) {
            if (!SukunaProgress.eligible(player)) {
                // When the m_7500_ check fails, one finger is removed, then Float.MAX_VALUE damage
                // follows. When it passes, the player only gets a message and keeps the finger.
                if (!player.m_7500_()) {
                    stack.m_41774_(1);
                    // An ineligible survival player dies from eating it.
                    player.m_6469_(player.m_269291_().m_287172_(), Float.MAX_VALUE);
                } else {
                    player.m_213846_(Component.m_237113_(
                            "Too weak: a survival player would die. Evolve a power before testing its branch."));
                }
                return stack;
            }
            // If progress cannot be consumed, the stack comes back untouched and the normal finish
            // is skipped.
            if (!SukunaProgress.consume(player)) {
                return stack;
            }
        }
        return super.m_5922_(stack, level, eater);
    }
}

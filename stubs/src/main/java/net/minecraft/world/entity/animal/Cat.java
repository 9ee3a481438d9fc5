// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package net.minecraft.world.entity.animal;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;

public class Cat extends TamableAnimal {
    private CatVariant variant;
    private DyeColor collarColor = DyeColor.RED;
    private boolean relaxed;

    public Cat(EntityType<? extends Cat> type, Level level) {
        super(type, level);
    }

    /**
     * Right-click with raw cod or salmon: a stray cat eats it (a creative player keeps it) and, one
     * time in three, takes the player as its owner and sits (hearts; smoke otherwise).
     */
    @Override
    protected InteractionResult m_6071_(Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        if (m_21824_() || !stack.m_150930_(Items.f_42526_) && !stack.m_150930_(Items.f_42527_)) return super.m_6071_(player, hand);
        if (m_9236_().f_46443_) return InteractionResult.CONSUME;
        if (!player.m_150110_().f_35937_) stack.m_41774_(1);
        if (f_19796_.m_188503_(3) == 0) {
            m_21828_(player);
            m_21839_(true);
            m_9236_().m_7605_(this, (byte) 7);
        } else {
            m_9236_().m_7605_(this, (byte) 6);
        }
        return InteractionResult.SUCCESS;
    }

    public CatVariant m_28554_() {
        return variant;
    }

    public void m_28464_(CatVariant variant) {
        this.variant = variant;
    }

    public DyeColor m_28166_() {
        return collarColor;
    }

    public void m_28131_(DyeColor color) {
        this.collarColor = color;
    }

    public void m_28181_(boolean relaxed) {
        this.relaxed = relaxed;
    }
}

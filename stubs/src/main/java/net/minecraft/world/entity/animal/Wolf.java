// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package net.minecraft.world.entity.animal;

import java.util.UUID;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.NeutralMob;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;

public class Wolf extends TamableAnimal implements NeutralMob {
    private int angerTime;
    private UUID angerTarget;
    private DyeColor collarColor = DyeColor.RED;
    private float interestedAngle;
    private float shakeAnim;

    public Wolf(EntityType<? extends Wolf> type, Level level) {
        super(type, level);
    }

    public static AttributeSupplier.Builder m_30425_() {
        return Mob.m_21552_().m_22268_(Attributes.f_22279_, 0.3D).m_22268_(Attributes.f_22276_, 8.0D)
                .m_22268_(Attributes.f_22281_, 2.0D);
    }

    /**
     * Right-click with a bone: a wild wolf that is not angry eats it (a creative player keeps it)
     * and, one time in three, takes the player as its owner and sits (hearts; smoke otherwise).
     */
    @Override
    protected InteractionResult m_6071_(Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        if (m_21824_() || m_21660_() || !stack.m_150930_(Items.f_42500_)) return super.m_6071_(player, hand);
        if (m_9236_().f_46443_) return InteractionResult.CONSUME;
        if (!player.m_150110_().f_35937_) stack.m_41774_(1);
        if (f_19796_.m_188503_(3) == 0) {
            m_21828_(player);
            m_21573_().m_26573_();
            m_6710_(null);
            m_21839_(true);
            m_9236_().m_7605_(this, (byte) 7);
        } else {
            m_9236_().m_7605_(this, (byte) 6);
        }
        return InteractionResult.SUCCESS;
    }

    public void m_30397_(DyeColor color) {
        this.collarColor = color;
    }

    /** Tail angle in radians: it droops as the wolf loses health. */
    public float m_30427_() {
        float missing = m_21233_() - m_21223_();
        return (0.55F - missing * 0.02F) * (float) Math.PI;
    }

    @Override
    public int m_6784_() {
        return angerTime;
    }

    @Override
    public void m_7870_(int time) {
        this.angerTime = time;
    }

    @Override
    public UUID m_6120_() {
        return angerTarget;
    }

    @Override
    public void m_6925_(UUID target) {
        this.angerTarget = target;
    }

    public boolean m_21660_() {
        return angerTime > 0;
    }

    public float m_30448_(float partialTick) {
        return interestedAngle * 0.15F * (float) Math.PI;
    }

    public float m_30432_(float partialTick, float offset) {
        float f = Math.min(Math.max((shakeAnim + offset) / 1.8F, 0.0F), 1.0F);
        return (float) Math.sin(f * Math.PI) * (float) Math.sin(f * Math.PI * 11.0) * 0.15F * (float) Math.PI;
    }
}

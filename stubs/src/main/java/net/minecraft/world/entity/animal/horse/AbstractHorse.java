// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package net.minecraft.world.entity.animal.horse;

import java.util.UUID;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public class AbstractHorse extends Animal implements OwnableEntity {
    private boolean tamed;
    private boolean saddled;
    private UUID ownerUUID;
    private boolean eating;
    private int temper;
    private float standAnim;

    public AbstractHorse(EntityType<? extends AbstractHorse> type, Level level) {
        super(type, level);
    }

    /** Right-click: an adult horse nobody rides carries the player (an untamed one too, to be tamed). */
    @Override
    protected net.minecraft.world.InteractionResult m_6071_(Player player, net.minecraft.world.InteractionHand hand) {
        if (m_6162_() || m_20160_()) return super.m_6071_(player, hand);
        if (!m_9236_().f_46443_) player.m_20329_(this);
        return net.minecraft.world.InteractionResult.m_19078_(m_9236_().f_46443_);
    }

    /** getControllingPassenger: the player in the saddle steers. */
    @Override
    public net.minecraft.world.entity.LivingEntity m_6688_() {
        return saddled && m_146895_() instanceof Player rider ? rider : null;
    }

    public static AttributeSupplier.Builder m_30627_() {
        return Mob.m_21552_().m_22268_(Attributes.f_22288_, 0.7D).m_22268_(Attributes.f_22276_, 53.0D)
                .m_22268_(Attributes.f_22279_, 0.225D);
    }

    public boolean m_30614_() {
        return tamed;
    }

    public void m_30651_(boolean tamed) {
        this.tamed = tamed;
    }

    @Override
    public UUID m_21805_() {
        return ownerUUID;
    }

    public boolean m_6254_() {
        return saddled;
    }

    /**
     * The source is ignored and only the flag is set: no sound plays and no saddle item goes into
     * an inventory, unlike Minecraft.
     */
    public void m_5853_(SoundSource source) {
        this.saddled = true;
    }

    protected float m_245547_(Player rider) {
        return (float) m_21133_(Attributes.f_22279_);
    }

    public void m_30586_(UUID owner) {
        this.ownerUUID = owner;
    }

    public void m_30649_(int temper) {
        this.temper = temper;
    }

    public int m_7555_() {
        return 100;
    }

    public void m_30661_(boolean eating) {
        this.eating = eating;
    }

    public float m_30663_(float partialTick) {
        return standAnim;
    }

    protected void m_214179_(RandomSource random) {
    }

    /** Start of a ridden jump with the charged power (0-100): from the ground she leaps by her jump strength. */
    public void handleStartJump(int power) {
        this.eating = false;
        if (!m_20096_()) return;
        net.minecraft.world.phys.Vec3 motion = m_20184_();
        // The leap is applied at once from the charged power, whereas in Minecraft this call only
        // rears the horse and plays a sound, and the jump comes later while it travels.
        m_20334_(motion.f_82479_, m_21133_(Attributes.f_22288_) * Math.max(1, power) / 100.0, motion.f_82481_);
        f_19812_ = true;
    }

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128379_("Tame", tamed);
        // Saved as a plain boolean, whereas Minecraft saves the saddle item itself under
        // "SaddleItem".
        tag.m_128379_("Saddle", saddled);
        tag.m_128405_("Temper", temper);
        if (ownerUUID != null) tag.m_128362_("Owner", ownerUUID);
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        tamed = tag.m_128471_("Tame");
        saddled = tag.m_128471_("Saddle");
        temper = tag.m_128451_("Temper");
        ownerUUID = tag.m_128403_("Owner") ? tag.m_128342_("Owner") : null;
    }
}

// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package net.minecraft.world.entity.item;

import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class ItemEntity extends Entity {
    private static final int LIFETIME = 6000;
    private static final int INFINITE_LIFETIME = -32768;
    private static final int INFINITE_PICKUP_DELAY = 32767;
    private ItemStack item = ItemStack.f_41583_;
    private int age;
    private int pickupDelay;
    private UUID thrower;
    private UUID target;

    public ItemEntity(EntityType<? extends ItemEntity> type, Level level) {
        super(type, level);
    }

    public ItemEntity(Level level, double x, double y, double z, ItemStack stack) {
        this(level, x, y, z, stack, 0.0D, 0.2D, 0.0D);
    }

    public ItemEntity(Level level, double x, double y, double z, ItemStack stack, double dx, double dy, double dz) {
        this(EntityType.f_20461_, level);
        m_6034_(x, y, z);
        m_20334_(dx, dy, dz);
        this.item = stack;
    }

    public ItemStack m_32055_() {
        return item;
    }

    public void m_32045_(ItemStack stack) {
        this.item = stack;
    }

    public int m_32059_() {
        return age;
    }

    public void m_32060_() {
        this.age = -LIFETIME;
    }

    public void m_149678_() {
        this.age = INFINITE_LIFETIME;
    }

    public void m_32064_() {
        this.pickupDelay = 0;
    }

    public void m_32010_(int ticks) {
        this.pickupDelay = ticks;
    }

    /** The delay an item dropped by a block or a mob waits before it can be picked up. */
    public void m_32061_() {
        m_32010_(10);
    }

    public boolean m_32063_() {
        return pickupDelay > 0;
    }

    public void m_266426_(UUID target) {
        this.target = target;
    }

    /** The player who threw it. */
    public void setThrower(UUID thrower) {
        this.thrower = thrower;
    }

    public Entity m_19749_() {
        return thrower == null ? null : findEntity(thrower);
    }

    private Entity findEntity(UUID id) {
        return m_9236_() instanceof net.minecraft.server.level.ServerLevel level ? level.m_8791_(id) : null;
    }

    /** A player touches it: once its delay has run out, the player takes as much as fits (only its target, if it has one). */
    @Override
    public void m_6123_(net.minecraft.world.entity.player.Player player) {
        if (m_9236_().f_46443_ || pickupDelay != 0 || m_213877_() || item.m_41619_()) return;
        if (target != null && !target.equals(player.m_20148_())) return;
        ItemStack rest = item.m_41777_();
        player.m_150109_().m_36054_(rest);
        if (rest.m_41613_() == item.m_41613_()) return;
        if (rest.m_41619_()) m_146870_();
        item = rest;
    }

    @Override
    public void tick() {
        super.tick();
        if (item.m_41619_()) {
            m_146870_();
            return;
        }
        if (pickupDelay > 0 && pickupDelay != INFINITE_PICKUP_DELAY) pickupDelay--;
        if (!m_20068_()) m_20256_(m_20184_().m_82520_(0.0D, -0.04D, 0.0D));
        Vec3 next = m_20182_().m_82549_(m_20184_());
        BlockPos at = BlockPos.m_274561_(next.f_82479_, next.f_82480_, next.f_82481_);
        if (m_20184_().f_82480_ < 0.0D && m_9236_().m_8055_(at).m_280555_()) {
            // Comes to rest on top of the solid block it falls into; it sinks through water.
            next = new Vec3(next.f_82479_, at.m_123342_() + 1.0D, next.f_82481_);
            m_20256_(m_20184_().m_82542_(0.5D, 0.0D, 0.5D));
        }
        m_146884_(next);
        m_20256_(m_20184_().m_82490_(0.98D));
        if (age != INFINITE_LIFETIME) age++;
        if (age >= LIFETIME) m_146870_();
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
        tag.m_128376_("Age", (short) age);
        tag.m_128376_("PickupDelay", (short) pickupDelay);
        if (thrower != null) tag.m_128362_("Thrower", thrower);
        if (target != null) tag.m_128362_("Owner", target);
        if (!item.m_41619_()) tag.m_128365_("Item", item.m_41739_(new CompoundTag()));
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        age = tag.m_128448_("Age");
        pickupDelay = tag.m_128448_("PickupDelay");
        thrower = tag.m_128403_("Thrower") ? tag.m_128342_("Thrower") : null;
        target = tag.m_128403_("Owner") ? tag.m_128342_("Owner") : null;
        item = ItemStack.m_41712_(tag.m_128469_("Item"));
        if (item.m_41619_()) m_146870_();
    }
}

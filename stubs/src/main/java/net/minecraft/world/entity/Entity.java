// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.player.Player;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.FluidState;
import net.minecraftforge.common.ForgeHooks;
import net.minecraftforge.common.ForgeMod;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.EntityMountEvent;
import net.minecraftforge.fluids.FluidType;
import it.unimi.dsi.fastutil.objects.Object2DoubleArrayMap;
import it.unimi.dsi.fastutil.objects.Object2DoubleMap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.util.ITeleporter;

public class Entity implements CommandSource {
    private static final AtomicInteger NEXT_ID = new AtomicInteger(1);

    public enum RemovalReason {
        KILLED(true, false),
        DISCARDED(true, false),
        UNLOADED_TO_CHUNK(false, true),
        UNLOADED_WITH_PLAYER(false, false),
        CHANGED_DIMENSION(false, false);

        private final boolean destroy;
        private final boolean save;

        RemovalReason(boolean destroy, boolean save) {
            this.destroy = destroy;
            this.save = save;
        }

        public boolean m_146965_() {
            return destroy;
        }

        public boolean m_146966_() {
            return save;
        }
    }

    private final EntityType<?> type;
    protected Level level;
    private int id = NEXT_ID.getAndIncrement();
    protected UUID f_19820_ = net.minecraft.util.Mth.m_14002_();
    private double x;
    private double y;
    private double z;
    public double f_19854_;
    public double f_19855_;
    public double f_19856_;
    public double f_19790_;
    public double f_19791_;
    public double f_19792_;
    private Vec3 deltaMovement;
    private float yRot;
    private float xRot;
    public float f_19859_;
    public float f_19860_;
    private AABB bb;
    private EntityDimensions dimensions;
    private float eyeHeight;
    private Pose pose = Pose.STANDING;
    public int f_19797_;
    public int f_19802_;
    public float f_19789_;
    public boolean f_19794_;
    /** Readable names of a few fields (fields cannot forward): a write to either name is taken over at the next tick. */
    public boolean noPhysics;
    public boolean hasImpulse;
    public int tickCount;
    public float fallDistance;
    public int invulnerableTime;
    public boolean f_19864_;
    public boolean f_19812_;
    public boolean f_19862_;
    public boolean f_19863_;
    private boolean onGround;
    private boolean noGravity;
    private boolean invulnerable;
    private boolean invisible;
    private boolean glowing;
    private boolean sprinting;
    private boolean shiftKeyDown;
    private boolean customNameVisible;
    protected boolean f_19798_;
    protected Object2DoubleMap<TagKey<Fluid>> f_19799_ = new Object2DoubleArrayMap<>(2);
    protected Object2DoubleMap<FluidType> forgeFluidTypeHeight = new Object2DoubleArrayMap<>(2);
    private int remainingFireTicks;
    private float maxUpStep = 0.6F;
    private Component customName;
    private final Set<String> tags = new HashSet<>();
    private CompoundTag persistentData;
    private RemovalReason removalReason;
    private Entity vehicle;
    private final List<Entity> passengers = new ArrayList<>();
    private DamageSources damageSources;
    private Collection<ItemEntity> capturedDrops;
    protected final RandomSource f_19796_ = RandomSource.m_216327_();
    protected final SynchedEntityData f_19804_;

    public SynchedEntityData getEntityData() {
        return f_19804_;
    }

    public Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
        this.deltaMovement = Vec3.f_82478_;
        this.dimensions = type != null ? type.m_20680_() : EntityDimensions.m_20395_(0.6F, 1.8F);
        this.eyeHeight = dimensions.f_20378_ * 0.85F;
        this.bb = dimensions.m_20393_(0, 0, 0);
        this.f_19804_ = new SynchedEntityData(this);
        m_8097_();
    }

    // ---- identity ----
    public EntityType<?> m_6095_() {
        return type;
    }

    public EntityType<?> getType() {
        return m_6095_();
    }

    public int m_19879_() {
        return id;
    }

    public int getId() {
        return m_19879_();
    }

    public void m_20234_(int id) {
        this.id = id;
    }

    public UUID m_20148_() {
        return f_19820_;
    }

    public UUID getUUID() {
        return m_20148_();
    }

    public String m_20149_() {
        return f_19820_.toString();
    }

    public void m_20084_(UUID uuid) {
        this.f_19820_ = uuid;
    }

    public Level m_9236_() {
        return level;
    }

    public Level level() {
        return m_9236_();
    }

    public void m_284535_(Level level) {
        this.level = level;
    }

    public MinecraftServer m_20194_() {
        return level == null ? null : level.m_7654_();
    }

    public RandomSource m_217043_() {
        return f_19796_;
    }

    public RandomSource getRandom() {
        return m_217043_();
    }

    public CompoundTag getPersistentData() {
        if (persistentData == null) persistentData = new CompoundTag();
        return persistentData;
    }

    public Set<String> m_19880_() {
        return tags;
    }

    public boolean m_20049_(String tag) {
        return tags.size() < 1024 && tags.add(tag);
    }

    // ---- position and movement ----
    public double m_20185_() {
        return x;
    }

    public double m_20186_() {
        return y;
    }

    public double m_20189_() {
        return z;
    }

    public double getX() {
        return m_20185_();
    }

    public double getY() {
        return m_20186_();
    }

    public double getZ() {
        return m_20189_();
    }

    public Vec3 m_20182_() {
        return new Vec3(x, y, z);
    }

    public Vec3 position() {
        return m_20182_();
    }

    public BlockPos m_20183_() {
        return BlockPos.m_274561_(x, y, z);
    }

    public BlockPos blockPosition() {
        return m_20183_();
    }

    public int m_146903_() {
        return (int) Math.floor(x);
    }

    public int m_146904_() {
        return (int) Math.floor(y);
    }

    public int m_146907_() {
        return (int) Math.floor(z);
    }

    public ChunkPos m_146902_() {
        return new ChunkPos(m_146903_() >> 4, m_146907_() >> 4);
    }

    public Vec3 m_20318_(float partial) {
        return new Vec3(f_19854_ + (x - f_19854_) * partial, f_19855_ + (y - f_19855_) * partial,
                f_19856_ + (z - f_19856_) * partial);
    }

    public final void m_20343_(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public void m_6034_(double x, double y, double z) {
        m_20343_(x, y, z);
        this.bb = m_142242_();
    }

    public void setPos(double x, double y, double z) {
        m_6034_(x, y, z);
    }

    public void m_146884_(Vec3 pos) {
        m_6034_(pos.f_82479_, pos.f_82480_, pos.f_82481_);
    }

    public void setPos(Vec3 pos) {
        m_146884_(pos);
    }

    public void m_6027_(double x, double y, double z) {
        m_7678_(x, y, z, yRot, xRot);
    }

    public void m_6021_(double x, double y, double z) {
        m_7678_(x, y, z, yRot, xRot);
    }

    public void teleportTo(double x, double y, double z) {
        m_6021_(x, y, z);
    }

    public void m_19890_(double x, double y, double z, float yRot, float xRot) {
        m_146922_(yRot);
        m_146926_(xRot);
        m_6034_(x, y, z);
        f_19854_ = x;
        f_19855_ = y;
        f_19856_ = z;
    }

    public void m_7678_(double x, double y, double z, float yRot, float xRot) {
        m_19890_(x, y, z, yRot, xRot);
        f_19790_ = x;
        f_19791_ = y;
        f_19792_ = z;
        f_19859_ = yRot;
        f_19860_ = xRot;
    }

    public void m_20219_(Vec3 pos) {
        m_7678_(pos.f_82479_, pos.f_82480_, pos.f_82481_, yRot, xRot);
    }

    public void moveTo(Vec3 pos) {
        m_20219_(pos);
    }

    /** Teleports within the level, or into another one through a fresh copy; relative axes add to the current values. */
    public boolean m_264318_(ServerLevel destination, double x, double y, double z, Set<RelativeMovement> relative,
            float yRot, float xRot) {
        double nx = relative.contains(RelativeMovement.X) ? this.x + x : x;
        double ny = relative.contains(RelativeMovement.Y) ? this.y + y : y;
        double nz = relative.contains(RelativeMovement.Z) ? this.z + z : z;
        float ny2 = relative.contains(RelativeMovement.Y_ROT) ? this.yRot + yRot : yRot;
        float nx2 = relative.contains(RelativeMovement.X_ROT) ? this.xRot + xRot : xRot;
        if (destination == level) {
            // The game moves passengers along with a teleported vehicle; this stub leaves them
            // where they were.
            m_7678_(nx, ny, nz, ny2, nx2);
            m_5616_(ny2);
            return true;
        }
        // The game also ejects this entity's passengers before copying it across; here only its
        // own ride ends, and since CHANGED_DIMENSION does not destroy, its riders stay on the
        // removed original.
        m_8127_();
        Entity copy = m_6095_().m_20615_(destination);
        if (copy == null) return false;
        copy.m_20361_(this);
        copy.m_7678_(nx, ny, nz, ny2, nx2);
        copy.m_5616_(ny2);
        m_142467_(RemovalReason.CHANGED_DIMENSION);
        destination.m_7967_(copy);
        return true;
    }

    public Vec3 m_20184_() {
        return deltaMovement;
    }

    public Vec3 getDeltaMovement() {
        return m_20184_();
    }

    public void m_20256_(Vec3 motion) {
        this.deltaMovement = motion;
    }

    public void setDeltaMovement(Vec3 motion) {
        m_20256_(motion);
    }

    public void m_20334_(double x, double y, double z) {
        m_20256_(new Vec3(x, y, z));
    }

    public void setDeltaMovement(double x, double y, double z) {
        m_20334_(x, y, z);
    }

    public void m_5997_(double x, double y, double z) {
        m_20256_(deltaMovement.m_82520_(x, y, z));
        f_19812_ = true;
    }

    public void m_5618_(float yBodyRot) {
    }

    public void m_5616_(float yHeadRot) {
    }

    public float m_6080_() {
        return 0.0F;
    }

    /** Moves by the given offset; the stand-in world has no collision shapes. */
    public void m_6478_(MoverType type, Vec3 movement) {
        syncReadableFields();
        if (f_19794_) {
            m_6034_(x + movement.f_82479_, y + movement.f_82480_, z + movement.f_82481_);
            return;
        }
        m_6034_(x + movement.f_82479_, y + movement.f_82480_, z + movement.f_82481_);
        // Unlike the game, nothing here sets onGround or the collision flags from the movement,
        // and landing deals no fall damage; f_19789_ grows by each downward step (0.5 for a y of
        // -0.5) and resets only if onGround was already set elsewhere.
        f_19863_ = false;
        f_19862_ = false;
        if (movement.f_82480_ < 0) f_19789_ -= (float) movement.f_82480_;
        else if (onGround) f_19789_ = 0;
    }

    public void move(MoverType type, Vec3 movement) {
        m_6478_(type, movement);
    }

    public float m_146908_() {
        return yRot;
    }

    public float getYRot() {
        return m_146908_();
    }

    public void m_146922_(float yRot) {
        if (Float.isFinite(yRot)) this.yRot = yRot;
    }

    public void setYRot(float yRot) {
        m_146922_(yRot);
    }

    public float m_146909_() {
        return xRot;
    }

    public float getXRot() {
        return m_146909_();
    }

    public void m_146926_(float xRot) {
        // The game's setter keeps any finite pitch, so 120 stays 120; this stub clamps to -90..90,
        // so 120 becomes 90.
        if (Float.isFinite(xRot)) this.xRot = Math.max(-90.0F, Math.min(90.0F, xRot));
    }

    public void setXRot(float xRot) {
        m_146926_(xRot);
    }

    public float m_5675_(float partial) {
        return partial == 1.0F ? yRot : f_19859_ + (yRot - f_19859_) * partial;
    }

    public float m_5686_(float partial) {
        return partial == 1.0F ? xRot : f_19860_ + (xRot - f_19860_) * partial;
    }

    public Vec3 m_20154_() {
        return m_20171_(xRot, yRot);
    }

    public Vec3 getLookAngle() {
        return m_20154_();
    }

    public Vec3 m_20252_(float partial) {
        return m_20171_(m_5686_(partial), m_5675_(partial));
    }

    protected final Vec3 m_20171_(float xRot, float yRot) {
        double pitch = Math.toRadians(xRot);
        double yaw = Math.toRadians(-yRot);
        double cosPitch = Math.cos(pitch);
        return new Vec3(Math.sin(yaw) * cosPitch, -Math.sin(pitch), Math.cos(yaw) * cosPitch);
    }

    // ---- size ----
    public AABB m_20191_() {
        return bb;
    }

    public AABB getBoundingBox() {
        return m_20191_();
    }

    protected AABB m_142242_() {
        return dimensions.m_20393_(x, y, z);
    }

    public EntityDimensions m_6972_(Pose pose) {
        return type != null ? type.m_20680_() : dimensions;
    }

    public void m_6210_() {
        dimensions = m_6972_(pose);
        eyeHeight = dimensions.f_20378_ * 0.85F;
        bb = m_142242_();
    }

    public float m_20205_() {
        return dimensions.f_20377_;
    }

    public float getBbWidth() {
        return m_20205_();
    }

    public float m_20206_() {
        return dimensions.f_20378_;
    }

    public float getBbHeight() {
        return m_20206_();
    }

    public float m_20192_() {
        return eyeHeight;
    }

    public double m_20188_() {
        return y + eyeHeight;
    }

    public Vec3 m_146892_() {
        return new Vec3(x, m_20188_(), z);
    }

    public Vec3 getEyePosition() {
        return m_146892_();
    }

    public Vec3 m_20299_(float partial) {
        Vec3 pos = m_20318_(partial);
        return new Vec3(pos.f_82479_, pos.f_82480_ + eyeHeight, pos.f_82481_);
    }

    public Pose m_20089_() {
        return pose;
    }

    public void m_20124_(Pose pose) {
        this.pose = pose;
    }

    public float m_274421_() {
        return maxUpStep();
    }

    public float maxUpStep() {
        return maxUpStep;
    }

    public void m_274367_(float step) {
        this.maxUpStep = step;
    }

    public static double m_20150_() {
        return 1.0D;
    }

    // ---- distances ----
    public double m_20275_(double x, double y, double z) {
        double dx = this.x - x;
        double dy = this.y - y;
        double dz = this.z - z;
        return dx * dx + dy * dy + dz * dz;
    }

    public double m_20280_(Entity other) {
        return m_20275_(other.x, other.y, other.z);
    }

    public double distanceToSqr(Entity other) {
        return m_20280_(other);
    }

    public double m_20238_(Vec3 pos) {
        return m_20275_(pos.f_82479_, pos.f_82480_, pos.f_82481_);
    }

    public double distanceToSqr(Vec3 pos) {
        return m_20238_(pos);
    }

    public float m_20270_(Entity other) {
        return (float) Math.sqrt(m_20280_(other));
    }

    public float distanceTo(Entity other) {
        return m_20270_(other);
    }

    // ---- flags ----
    public boolean m_20096_() {
        return onGround;
    }

    public boolean onGround() {
        return m_20096_();
    }

    public void m_6853_(boolean onGround) {
        this.onGround = onGround;
    }

    public boolean m_20068_() {
        return noGravity;
    }

    public void m_20242_(boolean noGravity) {
        this.noGravity = noGravity;
    }

    public void setNoGravity(boolean noGravity) {
        m_20242_(noGravity);
    }

    public boolean m_20147_() {
        return invulnerable;
    }

    public void m_20331_(boolean invulnerable) {
        this.invulnerable = invulnerable;
    }

    public boolean m_20145_() {
        return invisible;
    }

    public void m_6842_(boolean invisible) {
        this.invisible = invisible;
    }

    public boolean m_142038_() {
        return glowing;
    }

    public void m_146915_(boolean glowing) {
        this.glowing = glowing;
    }

    public boolean m_20142_() {
        return sprinting;
    }

    public boolean isSprinting() {
        return m_20142_();
    }

    public void m_6858_(boolean sprinting) {
        this.sprinting = sprinting;
    }

    public boolean m_6144_() {
        return shiftKeyDown;
    }

    public void m_20260_(boolean down) {
        this.shiftKeyDown = down;
    }

    public boolean m_6047_() {
        return pose == Pose.CROUCHING;
    }

    public boolean m_6069_() {
        return pose == Pose.SWIMMING;
    }

    public boolean m_20069_() {
        return isInWater();
    }

    public boolean isInWater() {
        return f_19798_;
    }

    /** Reads the fluid at the entity's feet into the touching-water flag and the fluid height maps. */
    public boolean updateInWaterStateAndDoFluidPushing() {
        f_19799_.clear();
        forgeFluidTypeHeight.clear();
        boolean wasInWater = f_19798_;
        f_19798_ = false;
        if (level == null) return false;
        BlockPos feet = m_20183_();
        // The game scans the fluid across the whole box and pushes the entity along currents; this
        // stub reads only the feet block, takes its full top as the surface and never pushes.
        FluidState fluid = level.m_6425_(feet);
        if (fluid.m_205070_(FluidTags.f_13131_)) {
            double height = feet.m_123342_() + 1.0 - y;
            if (height > 0.0) {
                f_19799_.put(FluidTags.f_13131_, height);
                forgeFluidTypeHeight.put(ForgeMod.WATER_TYPE.get(), height);
                f_19798_ = true;
                f_19789_ = 0.0F;
                if (!wasInWater) doWaterSplashEffect();
            }
        }
        return f_19798_;
    }

    protected void doWaterSplashEffect() {
    }

    public boolean m_20071_() {
        return m_20069_();
    }

    public boolean isInFluidType() {
        return !forgeFluidTypeHeight.isEmpty();
    }

    public boolean m_6063_() {
        return true;
    }

    public boolean m_6783_(double distanceSqr) {
        // The game uses the box's mean edge length times 64 and the view scale; this stub uses the
        // larger of width and height, so a 0.6 by 1.8 entity renders to 115.2 blocks here against
        // 64 in the game.
        double size = Math.max(m_20205_(), m_20206_()) * 64.0;
        return distanceSqr < size * size;
    }

    /** isEyeInFluid: the block at eye height holds that fluid. */
    public boolean m_204029_(TagKey<Fluid> fluid) {
        return level != null && level.m_6425_(BlockPos.m_274561_(x, m_20188_(), z)).m_205070_(fluid);
    }

    public boolean m_20162_() {
        return shiftKeyDown;
    }

    public boolean m_5833_() {
        return false;
    }

    public boolean isSpectator() {
        return m_5833_();
    }

    public boolean m_6097_() {
        return true;
    }

    public boolean m_6087_() {
        return false;
    }

    public boolean m_5829_() {
        return false;
    }

    public boolean m_6094_() {
        return false;
    }

    public void m_7334_(Entity other) {
    }

    public boolean m_6052_() {
        return customNameVisible;
    }

    public boolean m_142391_() {
        return true;
    }

    public boolean m_6072_() {
        return true;
    }

    public boolean m_7307_(Entity other) {
        return false;
    }

    public boolean m_6673_(DamageSource source) {
        // The game also makes fire-immune entities immune to fire damage and lets creative players
        // hit invulnerable ones; this stub checks only removal and the invulnerable flag.
        return m_213877_() || invulnerable && !source.m_269533_(DamageTypeTags.f_268738_);
    }

    public boolean m_5825_() {
        return type != null && type.m_20672_();
    }

    public boolean m_6060_() {
        // The game never reports a fire-immune entity as burning; here any remaining fire ticks
        // count, such as ones loaded from the Fire key.
        return remainingFireTicks > 0;
    }

    public void m_20254_(int seconds) {
        // The game sets fire on fire-immune entities too and shortens it by fire protection; this
        // stub skips fire-immune entities and takes seconds * 20 as is, so 5 seconds is always 100
        // ticks.
        if (!m_5825_() && remainingFireTicks < seconds * 20) remainingFireTicks = seconds * 20;
    }

    public void m_20095_() {
        remainingFireTicks = 0;
    }

    public void clearFire() {
        m_20095_();
    }

    public void m_183634_() {
        f_19789_ = 0.0F;
    }

    public boolean m_142535_(float distance, float multiplier, DamageSource source) {
        return false;
    }

    // ---- names ----
    public Component m_7755_() {
        return customName != null ? customName : m_6095_() != null ? m_6095_().m_20676_() : Component.m_237113_("entity");
    }

    public Component getName() {
        return m_7755_();
    }

    public Component m_5446_() {
        return m_7755_();
    }

    /**
     * The game adds team formatting, a hover event and the UUID as insertion text; this stub
     * returns the bare name.
     */
    public Component getDisplayName() {
        return m_5446_();
    }

    public Component m_7770_() {
        return customName;
    }

    public boolean m_8077_() {
        return customName != null;
    }

    public boolean hasCustomName() {
        return m_8077_();
    }

    public void m_6593_(Component name) {
        this.customName = name;
    }

    public void m_20340_(boolean visible) {
        this.customNameVisible = visible;
    }

    public boolean m_20151_() {
        return customNameVisible;
    }

    // ---- riding ----
    public Entity m_20202_() {
        return vehicle;
    }

    public boolean m_20159_() {
        return vehicle != null;
    }

    public boolean isPassenger() {
        return m_20159_();
    }

    public boolean m_20160_() {
        return !passengers.isEmpty();
    }

    public List<Entity> m_20197_() {
        return Collections.unmodifiableList(passengers);
    }

    public Entity m_146895_() {
        return passengers.isEmpty() ? null : passengers.get(0);
    }

    public LivingEntity m_6688_() {
        return null;
    }

    public boolean m_146862_(java.util.function.Predicate<Entity> test) {
        for (Entity passenger : passengers) {
            if (test.test(passenger)) return true;
        }
        return false;
    }

    public Entity m_20201_() {
        Entity root = this;
        while (root.vehicle != null) root = root.vehicle;
        return root;
    }

    public boolean m_20329_(Entity vehicle) {
        return m_7998_(vehicle, false);
    }

    public boolean m_7998_(Entity vehicle, boolean force) {
        // The game also refuses a vehicle that itself rides this entity somewhere up its chain;
        // this stub does not, and such a loop would keep m_20201_ walking forever.
        if (vehicle == this || vehicle == null || this.vehicle == vehicle) return false;
        if (!force && (!m_7341_(vehicle) || !vehicle.m_7310_(this))) return false;
        if (MinecraftForge.EVENT_BUS.post(new EntityMountEvent(this, vehicle, level, true))) return false;
        if (m_20159_()) m_8127_();
        this.vehicle = vehicle;
        vehicle.passengers.add(this);
        return true;
    }

    protected boolean m_7341_(Entity vehicle) {
        return !m_6144_();
    }

    protected boolean m_7310_(Entity passenger) {
        return passengers.isEmpty();
    }

    public void stopRiding() {
        m_8127_();
    }

    public void m_8127_() {
        if (vehicle != null) {
            if (MinecraftForge.EVENT_BUS.post(new EntityMountEvent(this, vehicle, level, false))) return;
            vehicle.passengers.remove(this);
            vehicle = null;
        }
    }

    public void m_20153_() {
        for (Entity passenger : new ArrayList<>(passengers)) passenger.m_8127_();
    }

    // ---- removal ----
    public boolean m_213877_() {
        return removalReason != null;
    }

    public boolean isRemoved() {
        return m_213877_();
    }

    public RemovalReason m_146911_() {
        return removalReason;
    }

    public void m_142687_(RemovalReason reason) {
        m_142467_(reason);
    }

    public final void m_142467_(RemovalReason reason) {
        // In the game every removal drops all passengers and only a destroying reason ends this
        // entity's own ride; this stub drops passengers only for KILLED and DISCARDED and always
        // ends its ride.
        if (removalReason == null) removalReason = reason;
        if (reason.m_146965_()) m_20153_();
        m_8127_();
    }

    public void m_146870_() {
        m_142687_(RemovalReason.DISCARDED);
    }

    public void discard() {
        m_146870_();
    }

    public void m_6074_() {
        m_142687_(RemovalReason.KILLED);
    }

    public boolean m_6084_() {
        return !m_213877_();
    }

    public boolean isAlive() {
        return m_6084_();
    }

    public void onAddedToWorld() {
    }

    public void onRemovedFromWorld() {
    }

    public Entity m_5489_(ServerLevel destination) {
        // Forge passes the destination's own portal forcer here; this stub passes null, so a plain
        // default teleporter places the entity.
        return changeDimension(destination, null);
    }

    /** Moves into another level as a fresh copy (same UUID and data), placed by the teleporter. */
    public Entity changeDimension(ServerLevel destination, ITeleporter teleporter) {
        if (!(level instanceof ServerLevel current) || m_213877_()) return null;
        if (!ForgeHooks.onTravelToDimension(this, destination.m_46472_())) return null;
        ITeleporter placer = teleporter != null ? teleporter : new ITeleporter() { };
        m_20153_();
        m_8127_();
        Entity moved = placer.placeEntity(this, current, destination, yRot, reposition -> {
            Entity copy = m_6095_().m_20615_(destination);
            if (copy == null) return null;
            copy.m_20361_(this);
            copy.m_7678_(x, y, z, yRot, xRot);
            copy.m_20256_(deltaMovement);
            destination.m_7967_(copy);
            return copy;
        });
        if (moved != this) m_142467_(RemovalReason.CHANGED_DIMENSION);
        return moved;
    }

    /** Takes over the saved state of another entity (same UUID, data, position). */
    public void m_20361_(Entity other) {
        CompoundTag tag = other.m_20240_(new CompoundTag());
        m_20258_(tag);
    }

    // ---- ticking ----
    public void m_8119_() {
        tick();
    }

    public void tick() {
        m_6075_();
    }

    private boolean syncedNoPhysics;
    private boolean syncedHasImpulse;
    private float syncedFallDistance;
    private int syncedInvulnerableTime;

    /** Takes over a value written under the readable name, then mirrors the SRG-named fields again. */
    protected final void syncReadableFields() {
        // In the game each pair is one field; here a write under one name shows under the other
        // only after this runs, and when both changed the readable name wins, e.g. noPhysics true
        // with f_19794_ false leaves both true.
        if (noPhysics != syncedNoPhysics) f_19794_ = noPhysics;
        if (hasImpulse != syncedHasImpulse) f_19812_ = hasImpulse;
        if (fallDistance != syncedFallDistance) f_19789_ = fallDistance;
        if (invulnerableTime != syncedInvulnerableTime) f_19802_ = invulnerableTime;
        noPhysics = syncedNoPhysics = f_19794_;
        hasImpulse = syncedHasImpulse = f_19812_;
        fallDistance = syncedFallDistance = f_19789_;
        invulnerableTime = syncedInvulnerableTime = f_19802_;
        // A write to tickCount is lost here, since it only mirrors f_19797_.
        tickCount = f_19797_;
    }

    public void m_6075_() {
        syncReadableFields();
        f_19854_ = x;
        f_19855_ = y;
        f_19856_ = z;
        f_19859_ = yRot;
        f_19860_ = xRot;
        updateInWaterStateAndDoFluidPushing();
        if (f_19798_) remainingFireTicks = 0;
        if (remainingFireTicks > 0) {
            // The game burns a fire-immune entity out four ticks at a time and clears fire on the
            // client; this stub takes one tick per call on both sides, so 100 ticks last 100
            // calls.
            if (remainingFireTicks % 20 == 0 && !m_5825_() && !level.f_46443_) m_6469_(m_269291_().source("on_fire", null, null), 1.0F);
            remainingFireTicks--;
        }
        if (f_19802_ > 0) f_19802_--;
        f_19797_++;
        syncReadableFields();
    }

    protected void m_8097_() {
        defineSynchedData();
    }

    protected void defineSynchedData() {
    }

    public void m_7350_(EntityDataAccessor<?> key) {
    }

    public void m_7822_(byte event) {
    }

    public boolean m_6469_(DamageSource source, float amount) {
        return false;
    }

    public boolean hurt(DamageSource source, float amount) {
        return m_6469_(source, amount);
    }

    public DamageSources m_269291_() {
        if (damageSources == null) damageSources = new DamageSources(level.m_9598_());
        return damageSources;
    }

    public void m_6452_(ServerPlayer player) {
    }

    public void m_6457_(ServerPlayer player) {
    }

    public Packet<ClientGamePacketListener> m_5654_() {
        return getAddEntityPacket();
    }

    public Packet<ClientGamePacketListener> getAddEntityPacket() {
        return null;
    }

    public SlotAccess m_141942_(int slot) {
        return SlotAccess.f_147290_;
    }

    public boolean m_6109_() {
        return !level.f_46443_;
    }

    public ItemEntity m_19998_(ItemLike item) {
        return m_19983_(new ItemStack(item));
    }

    /** Drops the stack as an item entity at this entity's position (or into the captured drops). */
    public ItemEntity m_19983_(ItemStack stack) {
        if (stack.m_41619_() || level.f_46443_) return null;
        ItemEntity drop = new ItemEntity(level, x, y, z, stack);
        drop.m_32061_();
        if (capturedDrops != null) capturedDrops.add(drop);
        else level.m_7967_(drop);
        return drop;
    }

    public Collection<ItemEntity> captureDrops(Collection<ItemEntity> drops) {
        Collection<ItemEntity> old = capturedDrops;
        capturedDrops = drops;
        return old;
    }

    // ---- sound ----
    public SoundSource m_5720_() {
        return SoundSource.NEUTRAL;
    }

    public void m_5496_(SoundEvent sound, float volume, float pitch) {
        // The game plays at the exact position and stays quiet for silent entities; this stub
        // plays at the block position.
        if (level != null) level.m_5594_(null, m_20183_(), sound, m_5720_(), volume, pitch);
    }

    // ---- saving ----
    public CompoundTag m_20240_(CompoundTag tag) {
        tag.m_128365_("Pos", doubles(x, y, z));
        tag.m_128365_("Motion", doubles(deltaMovement.f_82479_, deltaMovement.f_82480_, deltaMovement.f_82481_));
        net.minecraft.nbt.ListTag rotation = new net.minecraft.nbt.ListTag();
        rotation.add(net.minecraft.nbt.FloatTag.m_128566_(yRot));
        rotation.add(net.minecraft.nbt.FloatTag.m_128566_(xRot));
        tag.m_128365_("Rotation", rotation);
        tag.m_128350_("FallDistance", f_19789_);
        tag.m_128405_("Fire", remainingFireTicks);
        tag.m_128379_("OnGround", onGround);
        tag.m_128379_("Invulnerable", invulnerable);
        tag.m_128362_("UUID", f_19820_);
        // The game saves the name as JSON text; this stub saves its plain string and loads it back
        // as literal text, so a name saved by the game shows as its JSON.
        if (customName != null) tag.m_128359_("CustomName", customName.getString());
        if (customNameVisible) tag.m_128379_("CustomNameVisible", true);
        if (noGravity) tag.m_128379_("NoGravity", true);
        if (glowing) tag.m_128379_("Glowing", true);
        if (!tags.isEmpty()) {
            net.minecraft.nbt.ListTag tagSet = new net.minecraft.nbt.ListTag();
            for (String t : tags) tagSet.add(net.minecraft.nbt.StringTag.m_129297_(t));
            tag.m_128365_("Tags", tagSet);
        }
        if (persistentData != null) tag.m_128365_("ForgeData", persistentData.m_6426_());
        m_7380_(tag);
        net.minecraft.nbt.ListTag riders = new net.minecraft.nbt.ListTag();
        for (Entity rider : m_20197_()) {
            CompoundTag saved = new CompoundTag();
            if (!(rider instanceof net.minecraft.world.entity.player.Player) && rider.m_20223_(saved)) riders.add(saved);
        }
        if (!riders.isEmpty()) tag.m_128365_("Passengers", riders);
        return tag;
    }

    private static net.minecraft.nbt.ListTag doubles(double... values) {
        net.minecraft.nbt.ListTag list = new net.minecraft.nbt.ListTag();
        for (double v : values) list.add(net.minecraft.nbt.NumericTag.ofDouble(v));
        return list;
    }

    public boolean m_20086_(CompoundTag tag) {
        if (removalReason != null && !removalReason.m_146966_()) return false;
        if (m_20159_()) return false;
        return m_20223_(tag);
    }

    public boolean m_20223_(CompoundTag tag) {
        if (removalReason != null && !removalReason.m_146966_()) return false;
        String id = m_20078_();
        if (id == null) return false;
        tag.m_128359_("id", id);
        m_20240_(tag);
        return true;
    }

    protected final String m_20078_() {
        net.minecraft.resources.ResourceLocation key = EntityType.getKey(m_6095_());
        // The game also gives null for types that may not be saved, such as players; this stub
        // returns any registered key.
        return key == null ? null : key.toString();
    }

    public void m_20258_(CompoundTag tag) {
        net.minecraft.nbt.ListTag pos = tag.m_128437_("Pos", 6), motion = tag.m_128437_("Motion", 6), rotation = tag.m_128437_("Rotation", 5);
        // The game zeroes any motion component above 10 in size and rejects non-finite positions;
        // this stub loads them unchanged, so a Motion x of 12 stays 12.
        m_20334_(motion.m_128772_(0), motion.m_128772_(1), motion.m_128772_(2));
        m_7678_(pos.m_128772_(0), pos.m_128772_(1), pos.m_128772_(2), rotation.m_128775_(0), rotation.m_128775_(1));
        f_19789_ = tag.m_128457_("FallDistance");
        remainingFireTicks = tag.m_128451_("Fire");
        onGround = tag.m_128471_("OnGround");
        invulnerable = tag.m_128471_("Invulnerable");
        if (tag.m_128403_("UUID")) f_19820_ = tag.m_128342_("UUID");
        customName = tag.m_128441_("CustomName") ? Component.m_237113_(tag.m_128461_("CustomName")) : null;
        customNameVisible = tag.m_128471_("CustomNameVisible");
        noGravity = tag.m_128471_("NoGravity");
        glowing = tag.m_128471_("Glowing");
        tags.clear();
        for (net.minecraft.nbt.Tag t : tag.m_128437_("Tags", 8)) tags.add(t.m_7916_());
        if (tag.m_128441_("ForgeData")) persistentData = tag.m_128469_("ForgeData").m_6426_();
        m_7378_(tag);
    }

    public void load(CompoundTag tag) {
        m_20258_(tag);
    }

    protected void m_7378_(CompoundTag tag) {
        readAdditionalSaveData(tag);
    }

    protected void readAdditionalSaveData(CompoundTag tag) {
    }

    protected void m_7380_(CompoundTag tag) {
        addAdditionalSaveData(tag);
    }

    protected void addAdditionalSaveData(CompoundTag tag) {
    }

    public InteractionResult m_6096_(Player player, InteractionHand hand) {
        return InteractionResult.PASS;
    }

    /** playerTouch: a player's box touches this one; most entities do nothing. */
    public void m_6123_(Player player) {
    }

    @Override
    public void m_213846_(Component message) {
    }

    /** A command source acting as this entity, at its position and level, with its permission level. */
    public CommandSourceStack m_20203_() {
        return new CommandSourceStack(this, m_20182_(), level instanceof ServerLevel server ? server : null, m_20310_(),
                m_20194_(), this);
    }

    protected int m_20310_() {
        return 0;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "['" + m_7755_().getString() + "'/" + id + ", x=" + x + ", y=" + y + ", z=" + z + "]";
    }
}

/*
 * Defines a persistent merchant mob with a synced mode that controls its pose, home radius,
 * wandering and pushability. setup sets the town, mode, home and an optional rescuer UUID, and
 * save/load round-trip those values. Right-clicking with the main hand on the server opens the
 * shop through PersonalQuests, and the static stock method builds that day's offers. departToGuild
 * removes him with effects.
 */
package nl.dorranor.toji.guild;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.MoveTowardsRestrictionGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.entity.EntityAttributeCreationEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import nl.dorranor.toji.TojiContent;

/** Bertle, the wandering merchant: crouches in place while hiding, strolls
    near his home in shop mode and sells a stock that rotates with the day.
 */
public final class WanderingMerchant extends PathfinderMob {

    /**
     * Mode values kept in the synced MODE slot; HIDING keeps him crouched and still, SHOP lets him
     * wander, and CAMP only differs from HIDING in pose.
     */
    public static final int HIDING = 0;
    public static final int SHOP = 1;
    public static final int CAMP = 2;

    /**
     * Synced so the client copy sees the same mode.
     */
    private static final EntityDataAccessor<Integer> MODE =
            SynchedEntityData.m_135353_(WanderingMerchant.class, EntityDataSerializers.f_135028_);

    /**
     * Town id set by setup and saved as "MerchantTown".
     */
    private long town;
    /**
     * May be null; it is saved only when set and read back as null when the tag has no UUID.
     */
    private UUID rescuer;

    public WanderingMerchant(EntityType<? extends WanderingMerchant> type,
                             Level level) {
        super(type, level);
        // Persistent, so he is not despawned.
        m_21530_();
        // Marked invulnerable on creation.
        m_20331_(true);
        m_6593_(Component.m_237113_("Bertle"));
    }

    /**
     * Only health and movement speed are set; the rest use the mob defaults. MerchantAttributes
     * registers this set.
     */
    public static AttributeSupplier.Builder attributes() {
        return Mob.m_21552_()
                .m_22268_(Attributes.f_22276_, 30.0D)
                .m_22268_(Attributes.f_22279_, 0.24D);
    }

    @Override
    protected void m_8097_() {
        super.m_8097_();
        // New merchants start hiding until setup or loading sets another mode.
        this.f_19804_.m_135372_(MODE, HIDING);
    }

    public int mode() {
        return this.f_19804_.m_135370_(MODE);
    }

    public long townId() {
        return this.town;
    }

    public UUID rescuer() {
        return this.rescuer;
    }

    /** Id of the camp he belongs to, read from the persistent data. */
    public String campId() {
        // Read from the Forge persistent data, under a key this class never writes.
        return this.getPersistentData().m_128461_("TojiBertleCamp");
    }

    /**
     * The home radius is 5 in SHOP and 2 otherwise; the pose is set to crouching for HIDING and
     * standing for the other two modes.
     */
    public void setup(long town, int mode, BlockPos home, UUID rescuer) {
        this.town = town;
        this.rescuer = rescuer;
        this.f_19804_.m_135381_(MODE, mode);
        m_21446_(home, mode == SHOP ? 5 : 2);
        // Only the hiding pose is enforced again later, by the aiStep override.
        this.m_20124_(mode == HIDING ? Pose.CROUCHING : Pose.STANDING);
    }

    @Override
    protected void m_8099_() {
        this.f_21345_.m_25352_(0, new FloatGoal(this));
        this.f_21345_.m_25352_(3, new MoveTowardsRestrictionGoal(this, 0.8D));
        // The stroll goal is wrapped so it starts only in SHOP mode, which keeps him in place
        // while hiding or camping.
        this.f_21345_.m_25352_(5, new WaterAvoidingRandomStrollGoal(this, 0.5D) {
            @Override
            public boolean m_8036_() {
                return mode() == SHOP && super.m_8036_();
            }
        });
        this.f_21345_.m_25352_(6, new LookAtPlayerGoal(this, Player.class, 8.0F));
        this.f_21345_.m_25352_(7, new RandomLookAroundGoal(this));
    }

    @Override
    public InteractionResult m_6071_(Player player, InteractionHand hand) {
        // The off-hand call is passed on, so one click opens the shop once rather than once per
        // hand.
        if (hand != InteractionHand.MAIN_HAND) {
            return InteractionResult.PASS;
        }
        if (player instanceof ServerPlayer serverPlayer) {
            this.m_21573_().m_26573_();
            this.m_21563_().m_24960_(serverPlayer, 30F, 30F);
            // Stops his movement and turns him toward the player before the shop opens; the empty
            // string is passed as the last argument.
            PersonalQuests.openMerchant(this, serverPlayer, "");
        }
        // Reports success on the client and consume on the server, so both sides treat the click
        // as handled.
        return InteractionResult.m_19078_(this.m_9236_().f_46443_);
    }

    @Override
    public void m_8107_() {
        super.m_8107_();
        // Every 20 ticks on the server a hiding merchant is forced back into the crouch and his
        // path is cleared, undoing pose or movement changes in between.
        if (!this.m_9236_().f_46443_ && mode() == HIDING && this.f_19797_ % 20 == 0) {
            this.m_20124_(Pose.CROUCHING);
            this.m_21573_().m_26573_();
        }
    }

    @Override
    public boolean m_6094_() {
        // He can be pushed only in SHOP mode; while hiding or camping he holds his spot.
        return mode() == SHOP;
    }

    @Override
    public boolean m_6785_(double distance) {
        // Always false, so distance from players never despawns him.
        return false;
    }

    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        // only this one damage type can hurt him
        return source.m_276093_(DamageTypes.f_286979_) && super.m_6469_(source, amount);
    }

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128405_("MerchantMode", mode());
        tag.m_128356_("MerchantTown", town);
        // The rescuer UUID is written only when one is set, and home only when a restriction
        // exists, packed into one long.
        if (rescuer != null) {
            tag.m_128362_("MerchantRescuer", rescuer);
        }
        if (this.m_21536_()) {
            tag.m_128356_("MerchantHome", this.m_21534_().m_121878_());
        }
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        this.town = tag.m_128454_("MerchantTown");
        // Without a stored UUID the rescuer reads back as null rather than as some default id.
        this.rescuer = tag.m_128403_("MerchantRescuer")
                ? tag.m_128342_("MerchantRescuer") : null;
        // Missing keys read as 0, so a bare tag loads as HIDING with town 0.
        int mode = tag.m_128451_("MerchantMode");
        this.f_19804_.m_135381_(MODE, mode);
        // Uses the same mode-based radius as setup; the pose is not set here, so a hiding merchant
        // is crouched again by the next 20-tick check in aiStep.
        if (tag.m_128441_("MerchantHome")) {
            m_21446_(BlockPos.m_122022_(tag.m_128454_("MerchantHome")),
                    mode == SHOP ? 5 : 2);
        }
    }

    /** Leaves with a puff of particles and is removed from the world. */
    public void departToGuild() {
        // Particles and sound are sent only on the server, but the entity is discarded on either
        // side.
        if (this.m_9236_() instanceof ServerLevel sl) {
            sl.m_8767_(ParticleTypes.f_123796_, this.m_20185_(), this.m_20186_() + 1, this.m_20189_(),
                    20, 0.5, 0.8, 0.5, 0.03);
            sl.m_5594_(null, this.m_20183_(), SoundEvents.f_12584_,
                    this.m_5720_(), 1F, 1F);
        }
        this.m_146870_();
    }

    // --- Bertle's stock -------------------------------------------------------

    /** Six sell offers picked by a shuffle seeded with the day, plus three
        fixed buy offers. */
    public static List<ResidentTradePool.Offer> stock(Level level) {
        // Shifts day time by 6000 before dividing, so the day number changes at day time 18000:
        // 17999 gives day 0 and 18000 gives day 1. floorDiv keeps negative times rounding down.
        long day = Math.floorDiv(level.m_46468_() + 6000L, 24000L);
        List<ResidentTradePool.Offer> sell = new ArrayList<>(List.of(
                offer("pearls", Items.f_42616_, 6, new ItemStack(Items.f_42584_, 2), 4),
                offer("carrots", Items.f_42616_, 4, new ItemStack(Items.f_42677_, 6), 6),
                offer("arrows", Items.f_42616_, 3, new ItemStack(Items.f_42412_, 24), 6),
                offer("spectral", Items.f_42616_, 5, new ItemStack(Items.f_42737_, 12), 4),
                offer("rockets", Items.f_42616_, 4, new ItemStack(Items.f_42688_, 6), 5),
                offer("saddle", Items.f_42616_, 8, new ItemStack(Items.f_42450_), 1),
                offer("nametag", Items.f_42616_, 10, new ItemStack(Items.f_42656_), 2),
                offer("lead", Items.f_42616_, 3, new ItemStack(Items.f_42655_, 2), 3),
                offer("bottles", Items.f_42616_, 6, new ItemStack(Items.f_42612_, 6), 4),
                offer("glowink", Items.f_42616_, 3, new ItemStack(Items.f_151056_, 4), 4),
                offer("amethyst", Items.f_42616_, 5, new ItemStack(Items.f_151049_, 8), 3),
                offer("tropical", Items.f_42616_, 2, new ItemStack(Items.f_42459_), 2),
                offer("telescope", Items.f_42616_, 12, new ItemStack(Items.f_151059_), 1),
                offer("map", Items.f_42616_, 7, new ItemStack(Items.f_42676_), 2),
                offer("trident", Items.f_42415_, 6, new ItemStack(Items.f_42713_), 1)));
        // The shuffle is seeded from the day number times a fixed constant, so every call on the
        // same day produces the same order and the same six picks.
        Collections.shuffle(sell, new Random(day * 0x9E3779B97F4A7C15L));
        // Takes the first six of the fifteen shuffled sell offers as a fresh list, then adds three
        // fixed buy offers, for nine in all.
        List<ResidentTradePool.Offer> result = new ArrayList<>(sell.subList(0, 6));
        // Buy offers pay currency for mob drops; each Offer takes an id, a number fixed at 0, what
        // the player gives, what they receive and a stock count.
        result.add(new ResidentTradePool.Offer("buy_flesh", 0,
                new ItemStack(Items.f_42583_, 16), new ItemStack(Items.f_42616_), 8));
        result.add(new ResidentTradePool.Offer("buy_eyes", 0,
                new ItemStack(Items.f_42591_, 6), new ItemStack(Items.f_42616_, 2), 6));
        result.add(new ResidentTradePool.Offer("buy_bones", 0,
                new ItemStack(Items.f_42500_, 16), new ItemStack(Items.f_42616_), 8));
        return result;
    }

    /**
     * Prefixes ids with "bertle_" so these sell offers have their own ids.
     */
    private static ResidentTradePool.Offer offer(String id, Item currency,
                                                 int price, ItemStack result, int stock) {
        return new ResidentTradePool.Offer("bertle_" + id, 0, new ItemStack(currency, price),
                result, stock);
    }

    /**
     * Listens on the mod bus, where attribute creation is fired, and ties the registered merchant
     * type to attributes().
     */
    @Mod.EventBusSubscriber(modid = "tojisurvival", bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class MerchantAttributes {
        @SubscribeEvent
        public static void merchantAttributes(EntityAttributeCreationEvent event) {
            event.put(TojiContent.WANDERING_MERCHANT.get(), WanderingMerchant.attributes().m_22265_());
        }
    }
}

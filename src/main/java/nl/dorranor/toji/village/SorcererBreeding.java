/*
 * Lets villages grow from sorcerers who are fed and then pair up, and tops up villages with almost
 * no adults. feed and the ground-snacking step in tick both go through eat, which raises a capped
 * food counter. tick is run per sorcerer and does several jobs: it keeps or dissolves the pairing,
 * finds the nearest willing unpaired partner, or, after a lonely stretch, calls newcomer. When a
 * pair stands close long enough, one partner calls birth, which spawns a child and charges both
 * parents. All state lives in persistent-data keys on both partners, and goal only walks toward
 * the partner that tick recorded.
 */
package nl.dorranor.toji.village;

import java.util.Comparator;
import java.util.EnumSet;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ItemParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;

import nl.dorranor.toji.TojiContent;
import nl.dorranor.toji.guild.GuildData;
import nl.dorranor.toji.guild.GuildService;
import nl.dorranor.toji.guild.InnLife;

// Village growth: fed sorcerers pair up and have a child that grows up over time.
// When adults are too few, strangers drift in.
public final class SorcererBreeding {

    // Food fed to a sorcerer is stored in its persistent data.
    static final String FOOD = "TojiFood";
    /**
     * Compared against game time in willing and set to now plus COOLDOWN by birth, so a sorcerer
     * that has never bred has no such key and passes this check.
     */
    static final String READY = "TojiBreedReady";           // gametime before this sorcerer is willing to breed again
    /**
     * Written on both sorcerers in the same step; tick checks every time that the mate's key
     * points back and clears both sides when it does not.
     */
    static final String PARTNER = "TojiPartner";           // UUID of the chosen partner while pairing up
    /**
     * Removed whenever the pair drifts more than 2.5 blocks apart, so the 60-tick birth wait must
     * be spent together without a break.
     */
    static final String LOVE = "TojiLoveSince";             // gametime the pair first stood together (for the birth timer)
    /**
     * Dropped when the sorcerer becomes unwilling or finds a partner, and reset to now by
     * newcomer, so each arrival needs a fresh LONELY_DELAY.
     */
    static final String LONELY = "TojiLonelySince";         // gametime since this sorcerer first had no mate in range

    /**
     * store caps the counter at 24, so a sorcerer can hold two births' worth; birth takes NEEDED
     * from each parent, leaving 24 at 12 and still willing once the cooldown ends.
     */
    public static final int NEEDED = 12;                  // food required to make a sorcerer "ready"
    /**
     * At 20 ticks per second this is 6000 ticks.
     */
    public static final int COOLDOWN = 20 * 60 * 5;         // 5 min between births
    /**
     * Added to the current game time and passed to makeChild as an absolute time, 24000 ticks
     * ahead.
     */
    public static final int GROW_UP = 20 * 60 * 20;         // 20 min
    /**
     * 2400 ticks of continuous loneliness while willing.
     */
    public static final int LONELY_DELAY = 20 * 60 * 2;     // 2 min with no partner before a newcomer drifts in

    // How many "bites" an item is worth when eaten by a sorcerer.
    public static int food(ItemStack stack) {
        // Checks run in order and the first match wins; any item not listed is worth 0, so feed
        // refuses it and ground snacking ignores it.
        if (stack.m_41619_()) return 0;
        if (stack.m_150930_(Items.f_42406_) || stack.m_150930_(Items.f_42687_)) return 4;
        if (stack.m_150930_(Items.f_42674_)) return 2;
        if (stack.m_150930_(Items.f_42619_) || stack.m_150930_(Items.f_42620_) || stack.m_150930_(Items.f_42732_)
                || stack.m_150930_(Items.f_42572_) || stack.m_150930_(Items.f_42780_)
                || stack.m_150930_(Items.f_42410_)) return 1;
        if (stack.m_150930_(Items.f_42580_) || stack.m_150930_(Items.f_42486_) || stack.m_150930_(Items.f_42582_)
                || stack.m_150930_(Items.f_42659_) || stack.m_150930_(Items.f_42530_)
                || stack.m_150930_(Items.f_42531_) || stack.m_150930_(Items.f_42698_)) return 3;
        return 0;
    }

    /**
     * Every breeding path starts here, so school members, heads and travelers never store food,
     * pair or trigger newcomers.
     */
    private static boolean resident(JujutsuSorcerer sorcerer) {
        return sorcerer.m_6084_() && !sorcerer.schoolMember() && !(sorcerer instanceof SorcererHead)
                && !sorcerer.m_21525_() && !InnLife.traveler(sorcerer);
    }

    private static int stored(JujutsuSorcerer sorcerer) {
        return sorcerer.getPersistentData().m_128451_(FOOD);
    }

    /**
     * Clamps to 0..24, so overfeeding is lost: 22 stored plus a 4-point item gives 24, not 26, and
     * a negative value becomes 0.
     */
    private static void store(JujutsuSorcerer sorcerer, int value) {
        sorcerer.getPersistentData().m_128405_(FOOD, Math.max(0, Math.min(24, value)));
    }

    // A player feeds a sorcerer the item in hand.
    public static boolean feed(JujutsuSorcerer sorcerer, ServerPlayer player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        int value = food(stack);
        // The only false return; every other path reports the interaction as handled, including
        // the "already full" case.
        if (value <= 0 || !resident(sorcerer)) return false;
        ServerLevel level = player.m_284548_();
        // Children go through eat with value 0, so the item is used up and the particles play, but
        // the counter stays unchanged.
        if (sorcerer.child()) {
            // Children eat too, but they don't store breeding food.
            player.m_5661_(Component.m_237113_(sorcerer.m_7755_().getString() + " happily munches a snack."), true);
            eat(sorcerer, stack, player, 0);
            return true;
        }
        // A full sorcerer consumes nothing; only the message is sent.
        if (stored(sorcerer) >= 24) {
            player.m_5661_(Component.m_237113_(sorcerer.m_7755_().getString() + " is already full."), true);
            return true;
        }
        eat(sorcerer, stack, player, value);
        // The bed check only picks the message; the food is stored either way, and tick later
        // waits for a bed before pairing.
        boolean bed = freeBed(level, sorcerer) != null;
        // For example, 8 stored gives " (8 / 12 food)."; at 12 or more the message depends on
        // whether a free bed exists.
        String state = stored(sorcerer) >= NEEDED
                ? (bed ? " and is ready to start a family." : " but the village has no free bed for a child.")
                : " (" + stored(sorcerer) + " / " + NEEDED + " food).";
        player.m_5661_(Component.m_237113_(sorcerer.m_7755_().getString() + " eats gratefully" + state), true);
        return true;
    }

    // Consume one item of the stack and let the sorcerer enjoy it.
    private static void eat(JujutsuSorcerer sorcerer, ItemStack stack, ServerPlayer player, int value) {
        // A one-item copy is taken before the stack shrinks, so the particles show the eaten item
        // even when the stack becomes empty.
        store(sorcerer, stored(sorcerer) + value);
        ItemStack eaten = stack.m_255036_(1);
        // A null player, as in ground snacking, always consumes the item; a player with this
        // ability flag keeps it.
        if (player == null || !player.m_150110_().f_35937_) {
            stack.m_41774_(1);
        }
        if (sorcerer.m_9236_() instanceof ServerLevel level) {
            level.m_8767_(new ItemParticleOption(ParticleTypes.f_123752_, eaten), sorcerer.m_20185_(),
                    sorcerer.m_20188_() - 0.1, sorcerer.m_20189_(), 8, 0.15, 0.1, 0.15, 0.05);
            level.m_5594_(null, sorcerer.m_20183_(), SoundEvents.f_11912_, SoundSource.NEUTRAL, 0.8F, 1.1F);
        }
    }

    static BlockPos freeBed(ServerLevel level, JujutsuSorcerer sorcerer) {
        // Falls back to the current position when no home is set, so the second search may repeat
        // the first.
        BlockPos home = sorcerer.m_21536_() ? sorcerer.m_21534_() : sorcerer.m_20183_();
        // Searches within 20 blocks of where the sorcerer stands first, then around its home.
        BlockPos bed = SorcererBeds.findAvailable(level, sorcerer.m_20183_(), 20);
        return bed != null ? bed : SorcererBeds.findAvailable(level, home, 20);
    }

    static boolean willing(ServerLevel level, JujutsuSorcerer sorcerer) {
        // Every condition must hold: enough food, cooldown over, and no target, fleeing, raid
        // defence, self-healing or the other listed states.
        return resident(sorcerer) && !sorcerer.child() && stored(sorcerer) >= NEEDED
                && level.m_46467_() >= sorcerer.getPersistentData().m_128454_(READY)
                && sorcerer.m_5448_() == null && !sorcerer.fleeing() && !sorcerer.raidDefending()
                && !sorcerer.m_5803_() && !sorcerer.selfHealing() && !sorcerer.m_20159_();
    }

    /**
     * Returns null when the key is missing, the entity is not found in this level, or it is dead;
     * reciprocity is checked by tick, not here.
     */
    private static JujutsuSorcerer partner(ServerLevel level, JujutsuSorcerer sorcerer) {
        CompoundTag tag = sorcerer.getPersistentData();
        if (!tag.m_128403_(PARTNER)) return null;
        Entity entity = level.m_8791_(tag.m_128342_(PARTNER));
        return entity instanceof JujutsuSorcerer other && other.m_6084_() ? other : null;
    }

    /**
     * Touches only this sorcerer's tag, which is why callers clear both partners.
     */
    private static void clear(JujutsuSorcerer sorcerer) {
        CompoundTag tag = sorcerer.getPersistentData();
        tag.m_128473_(PARTNER);
        tag.m_128473_(LOVE);
    }

    // Pair up: two willing sorcerers stand together until the birth timer expires — or a newcomer drifts in if nothing pairs.
    static void tick(JujutsuSorcerer sorcerer) {
        if (!(sorcerer.m_9236_() instanceof ServerLevel level) || !resident(sorcerer)) return;
        long now = level.m_46467_();
        CompoundTag tag = sorcerer.getPersistentData();

        // Hungry adults snack from anything edible lying on the floor nearby.
        if (!sorcerer.child() && stored(sorcerer) < 24) {
            // Only the first matching item entity in a box 1.2 blocks wide and 0.5 blocks high
            // around the sorcerer is handled each tick, because of the break below.
            for (ItemEntity item : level.m_6443_(ItemEntity.class,
                    sorcerer.m_20191_().m_82377_(1.2, 0.5, 1.2), e -> e.m_6084_() && food(e.m_32055_()) > 0 && !e.m_32063_())) {
                ItemStack stack = item.m_32055_();
                // Eats one item at a time until full: at 20 stored, a 3-point stack gives 23, then
                // 24 (capped), so two items are used.
                while (!stack.m_41619_() && stored(sorcerer) < 24) {
                    eat(sorcerer, stack, null, food(stack));
                }
                // An emptied entity is removed; otherwise the shrunk stack is written back to it.
                if (stack.m_41619_()) item.m_146870_();
                else item.m_32045_(stack);
                break;
            }
        }

        JujutsuSorcerer mate = partner(level, sorcerer);
        if (mate != null) {
            // The pairing survives only if both are still willing, the mate's PARTNER holds this
            // sorcerer's UUID, and the squared distance is within 576 (24 blocks).
            boolean paired = willing(level, sorcerer) && willing(level, mate)
                    && sorcerer.m_20148_().equals(mate.getPersistentData().m_128403_(PARTNER)
                        ? mate.getPersistentData().m_128342_(PARTNER) : null)
                    && sorcerer.m_20280_(mate) <= 24 * 24;
            if (!paired) { clear(sorcerer); clear(mate); mate = null; }
        }
        // Removes a stale PARTNER whose entity was missing or dead, so a new partner can be
        // searched for.
        if (mate == null && tag.m_128403_(PARTNER)) clear(sorcerer);

        // An unwilling sorcerer loses its lonely timer, so loneliness only counts while it could
        // breed.
        if (!willing(level, sorcerer)) { tag.m_128473_(LONELY); return; }
        // Returning before the loneliness logic means the lonely timer neither starts nor fires
        // while no bed is free.
        if (freeBed(level, sorcerer) == null) return;       // a child needs a roof — no bed, no baby

        if (mate == null) {
            // Considers only willing sorcerers within 12 blocks that are not already promised, and
            // takes the nearest by squared distance.
            JujutsuSorcerer found = level.m_6443_(JujutsuSorcerer.class, sorcerer.m_20191_().m_82400_(12),
                    o -> o != sorcerer && willing(level, o) && !o.getPersistentData().m_128403_(PARTNER))
                    .stream().min(Comparator.comparingDouble(sorcerer::m_20280_)).orElse(null);
            if (found != null) {
                tag.m_128362_(PARTNER, found.m_20148_());
                found.getPersistentData().m_128362_(PARTNER, sorcerer.m_20148_());
                tag.m_128473_(LONELY);
            } else {
                // Nobody to pair with — after a while, if adults are few, a traveler settles in.
                if (!tag.m_128441_(LONELY)) tag.m_128356_(LONELY, now);
                else if (now - tag.m_128454_(LONELY) >= LONELY_DELAY && adults(level, sorcerer) < 2) {
                    // adults counts this sorcerer too, so it must find fewer than two resident
                    // adults; newcomer resets LONELY itself.
                    newcomer(level, sorcerer);
                }
            }
            return;
        }

        // Paired but apart — reset the birth timer while separated.
        if (sorcerer.m_20280_(mate) > 6.25) { tag.m_128473_(LOVE); return; }
        // Each partner starts the timer on its own tag only once the two are close.
        if (!tag.m_128441_(LOVE)) tag.m_128356_(LOVE, now);
        level.m_8767_(ParticleTypes.f_123750_, sorcerer.m_20185_(), sorcerer.m_20186_() + sorcerer.m_20206_() + 0.3,
                sorcerer.m_20189_(), 1, 0.3, 0.2, 0.3, 0);
        // Only the partner with the smaller UUID completes the birth, so it happens exactly once.
        if (now - tag.m_128454_(LOVE) >= 60 && sorcerer.m_20148_().compareTo(mate.m_20148_()) < 0) {
            birth(level, sorcerer, mate);
        }
    }

    private static int adults(ServerLevel level, JujutsuSorcerer sorcerer) {
        GuildData.Town town = GuildService.townAt(level, sorcerer.m_20183_());
        // With a town, the box spans the town's whole bounds from the level's lowest to highest
        // height, with +1 so the maximum block column is included; otherwise a 48-block box around
        // the sorcerer.
        AABB box = town != null
                ? new AABB(town.bounds.m_162395_(), level.m_141937_(), town.bounds.m_162398_(),
                        town.bounds.m_162399_() + 1, level.m_151558_(), town.bounds.m_162401_() + 1)
                : sorcerer.m_20191_().m_82400_(48);
        return level.m_6443_(JujutsuSorcerer.class, box, o -> resident(o) && !o.child()).size();
    }

    private static void birth(ServerLevel level, JujutsuSorcerer first, JujutsuSorcerer second) {
        // The bed is rechecked because it may have been taken since pairing; a failure dissolves
        // the pair at no cost.
        BlockPos bed = freeBed(level, first);
        if (bed == null) { clear(first); clear(second); return; }

        // A coin flip picks either parent's type; a healer type then has another 50% chance to
        // become a horserer, so with one healer parent the child is a healer 25% of the time.
        EntityType<?> type = level.f_46441_.m_188499_() ? first.m_6095_() : second.m_6095_();
        if (type == TojiContent.HORSERER_HEALER.get() && level.f_46441_.m_188499_()) {
            type = TojiContent.HORSERER.get();
        }
        Entity entity = type.m_20615_(level);
        // A non-sorcerer or head type dissolves the pair without spending food or setting a
        // cooldown.
        if (!(entity instanceof JujutsuSorcerer child) || entity instanceof SorcererHead) {
            clear(first); clear(second);
            return;
        }
        // The child appears at the parents' horizontal midpoint, at the higher of their two
        // heights.
        double x = (first.m_20185_() + second.m_20185_()) / 2;
        double y = Math.max(first.m_20186_(), second.m_20186_());
        double z = (first.m_20189_() + second.m_20189_()) / 2;
        entity.m_7678_(x, y, z, level.f_46441_.m_188501_() * 360, 0);
        child.m_6518_(level, level.m_6436_(first.m_20183_()), MobSpawnType.BREEDING, null, null);
        child.makeChild(level.m_46467_() + GROW_UP);
        child.villageHome(first.m_21536_() ? first.m_21534_() : first.m_20183_());
        child.assignBed(bed);

        // If the spawn fails, the pair is cleared but the parents keep their food and have no
        // cooldown.
        if (!level.m_7967_(child)) { clear(first); clear(second); return; }

        for (JujutsuSorcerer parent : List.of(first, second)) {
            // Each parent pays NEEDED, starts the COOLDOWN, and loses its pairing and lonely keys.
            store(parent, stored(parent) - NEEDED);
            parent.getPersistentData().m_128356_(READY, level.m_46467_() + COOLDOWN);
            clear(parent);
            parent.getPersistentData().m_128473_(LONELY);
        }
        level.m_8767_(ParticleTypes.f_123750_, x, y + 1, z, 10, 0.6, 0.5, 0.6, 0);
        level.m_8767_(ParticleTypes.f_123748_, x, y + 0.6, z, 14, 0.6, 0.4, 0.6, 0);
        level.m_5594_(null, child.m_20183_(), SoundEvents.f_12504_, SoundSource.NEUTRAL, 1, 1.3f);
        for (ServerPlayer player : level.m_6907_()) {
            // Only players within 32 blocks (squared 1024) of the birth point get the message.
            if (player.m_20275_(x, y, z) < 32.0 * 32.0) {
                player.m_5661_(Component.m_237113_("A young sorcerer was born. The village grows!")
                        .m_130940_(ChatFormatting.GREEN), true);
            }
        }
    }

    // A traveling sorcerer settles near a lonely one, with a bed already assigned.
    private static void newcomer(ServerLevel level, JujutsuSorcerer sorcerer) {
        CompoundTag tag = sorcerer.getPersistentData();
        // Reset before any check, so a failed attempt also waits a full LONELY_DELAY before the
        // next one.
        tag.m_128356_(LONELY, level.m_46467_());             // wait before another one drifts in
        BlockPos bed = freeBed(level, sorcerer);
        if (bed == null) return;
        // The arrival matches the lonely sorcerer's kind; any other class gets the base sorcerer
        // type.
        EntityType<? extends JujutsuSorcerer> type = sorcerer instanceof Horserer
                ? TojiContent.HORSERER.get()
                : sorcerer instanceof MeidenlifeSorcerer
                    ? TojiContent.MEIDENLIFE_SORCERER.get()
                    : TojiContent.JUJUTSU_SORCERER.get();
        // One entity is created and repositioned across all attempts.
        JujutsuSorcerer arrival = type.m_20615_(level);
        if (arrival == null) return;
        // Up to 16 random spots on a ring 8 to 15 blocks out, at surface height, skipped when the
        // position check fails or the height differs by more than 6 blocks.
        for (int i = 0; i < 16; i++) {
            double angle = level.f_46441_.m_188500_() * Math.PI * 2;
            double r = 8 + level.f_46441_.m_188503_(8);
            int x = (int) Math.floor(sorcerer.m_20185_() + Math.cos(angle) * r);
            int z = (int) Math.floor(sorcerer.m_20189_() + Math.sin(angle) * r);
            int y = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
            if (!level.m_46805_(new BlockPos(x, y, z)) || Math.abs(y - sorcerer.m_20186_()) > 6) continue;
            arrival.m_7678_(x + 0.5, y, z + 0.5, level.f_46441_.m_188501_() * 360, 0);
            // Both placement checks must pass after the entity is moved there; otherwise the next
            // spot is tried.
            if (!level.m_45786_(arrival) || !level.m_6425_(new BlockPos(x, y, z)).m_76178_()) continue;
            arrival.m_6518_(level, level.m_6436_(arrival.m_20183_()), MobSpawnType.EVENT, null, null);
            arrival.villageHome(sorcerer.m_21536_() ? sorcerer.m_21534_() : sorcerer.m_20183_());
            arrival.assignBed(bed);
            // Arrives with exactly NEEDED food and no READY key, so it is willing to pair at once
            // if its other conditions hold.
            store(arrival, NEEDED);                     // they arrive fed — ready, with a bed, to settle
            if (level.m_7967_(arrival)) {
                level.m_8767_(ParticleTypes.f_123796_, arrival.m_20185_(), arrival.m_20186_() + 1, arrival.m_20189_(),
                        12, 0.4, 0.6, 0.4, 0.02);
                for (ServerPlayer player : level.m_6907_()) {
                    if (player.m_20280_(sorcerer) < 48.0 * 48.0) {
                        player.m_213846_(Component.m_237113_("A traveling sorcerer heard that "
                                + sorcerer.m_7755_().getString() + "'s village needs people, and moves in.")
                                .m_130940_(ChatFormatting.GREEN));
                    }
                }
            }
            // Stops after the first spot that passes the checks, even if adding the entity failed.
            return;
        }
    }

    // Walk toward the chosen partner.
    static Goal goal(JujutsuSorcerer sorcerer) {
        // The MOVE and LOOK flags keep other goals that use those flags from running at the same
        // time.
        return new Goal() {
            {
                m_7021_(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
            }

            private JujutsuSorcerer mate() {
                return sorcerer.m_9236_() instanceof ServerLevel level ? partner(level, sorcerer) : null;
            }

            public boolean m_8036_() {
                // Does not call willing; it only needs a live recorded partner, and tick is what
                // dissolves the pairing.
                return !(sorcerer instanceof SorcererHead) && !sorcerer.child()
                        && sorcerer.m_5448_() == null && !sorcerer.fleeing() && mate() != null;
            }

            public boolean m_8045_() {
                // Re-evaluated every step — stop walking the moment the pairing dissolves.
                return m_8036_();
            }

            public void m_8037_() {
                JujutsuSorcerer target = mate();
                if (target == null) return;
                sorcerer.m_21563_().m_24960_(target, 30, 30);
                // Walks at speed 0.9 until within 2 blocks (squared 4), inside the 2.5-block range
                // tick needs for the birth timer.
                if (sorcerer.m_20280_(target) > 4.0) {
                    sorcerer.m_21573_().m_5624_(target, 0.9);
                } else {
                    sorcerer.m_21573_().m_26573_();
                }
            }

            public void m_8041_() {
                // Stops navigation when the goal ends, so the sorcerer does not keep walking to a
                // partner after the pairing dissolves.
                sorcerer.m_21573_().m_26573_();
            }
        };
    }

    private SorcererBreeding() {
    }
}

/*
 * Runs a once-per-day fortune draw. A right-click on a shrine box, recognised by the clicked block
 * plus a tagged Marker nearby, calls draw. draw stamps the day index into the player's persisted
 * data, rolls a weighted Rank, writes it into a new slip stack and applies that rank's timed
 * effects. Right-clicking a musubi board, or an item frame beside one, with a ranked slip calls
 * tie, which spends one slip and rewards by whether the rank is good. The Fortune, Saying and
 * Stick tags written by slip are the state a slip carries, and rank reads Fortune back to
 * recognise it.
 */
package nl.dorranor.toji.village;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Marker;
import net.minecraft.world.entity.decoration.ItemFrame;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import nl.dorranor.toji.TojiContent;

// The fortune slip. One draw per in-game day from a shrine box rolls one of seven weighted ranks,
// hands over a slip and applies the rank's effects.
//
// Tying a slip at one of the village's musubi boards consumes it: a good slip gives experience,
// a bad one lifts its curses.
@Mod.EventBusSubscriber(modid = "tojisurvival")
public final class Omikuji {
    /**
     * Declaration order matters to roll, which walks values() in order subtracting weights, so
     * reordering keeps each chance but moves which random numbers map to which rank.
     */
    public enum Rank {
        //                  id            good   weight (out of 100)
        DAIKICHI("daikichi", true,  10),
        KICHI(   "kichi",    true,  16),
        CHUKICHI("chukichi", true,  16),
        SHOKICHI("shokichi", true,  16),
        SUEKICHI("suekichi", true,  16),
        KYO(     "kyo",      false, 18),
        DAIKYO(  "daikyo",   false,  8);

        /**
         * Stored in the Fortune tag and spliced into the title, saying and effect translation
         * keys; renaming an id leaves older slips unrecognised by rank, so they show as blank.
         */
        public final String id;
        public final boolean good;
        /**
         * Read only by roll; the seven weights must sum to 100 to match roll's bound, here 10 +
         * 16*4 + 18 + 8 = 100.
         */
        final int weight;

        Rank(String id, boolean good, int weight) {
            this.id = id;
            this.good = good;
            this.weight = weight;
        }

        /**
         * Builds the key omikuji.tojisurvival.rank.<id>, e.g. omikuji.tojisurvival.rank.kyo, used
         * in the item name and the draw message.
         */
        public Component title() {
            return Component.m_237115_("omikuji.tojisurvival.rank." + id);
        }
    }

    // Marker tags for the shrine box and musubi boards, and the player's last draw day.
    public static final String BOX = "TojiOmikuji";
    public static final String BOARD = "TojiMusubi";
    /**
     * Holds a day index from day(), stored as a long so drewToday can compare it directly.
     */
    public static final String DAY = "TojiOmikujiDay";

    // Sayings per rank.
    public static final int SAYINGS = 2;

    /**
     * Returns null for any other item, for a slip with no tag, and for a Fortune value matching no
     * Rank id; callers use the null to tell a ranked slip from a blank or foreign stack.
     */
    @Nullable
    public static Rank rank(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        if (!stack.m_150930_(TojiContent.OMIKUJI.get())) {
            return null;
        }
        if (tag == null) {
            return null;
        }
        for (Rank r : Rank.values()) {
            if (r.id.equals(tag.m_128461_("Fortune"))) {
                return r;
            }
        }
        return null;
    }

    // Weighted pick over the slip table.
    static Rank roll(RandomSource random) {
        // n lies in 0..99 and each rank takes a run of its weight: 0-9 DAIKICHI, 10-25 KICHI,
        // 26-41 CHUKICHI, 42-57 SHOKICHI, 58-73 SUEKICHI, 74-91 KYO, 92-99 DAIKYO. Example: n = 30
        // becomes 20, then 4, then -12 at CHUKICHI.
        int n = random.m_188503_(100);
        for (Rank r : Rank.values()) {
            n -= r.weight;
            if (n < 0) {
                return r;
            }
        }
        return Rank.SUEKICHI; // weights total 100; this line is for the compiler, not for play
    }

    /**
     * Writes Fortune, Saying and Stick, the three tags rank and the tooltip read back; draw passes
     * a saying from 0 to SAYINGS - 1.
     */
    public static ItemStack slip(Rank rank, int saying, int stick) {
        ItemStack stack = new ItemStack(TojiContent.OMIKUJI.get());
        CompoundTag tag = stack.m_41784_();
        tag.m_128359_("Fortune", rank.id);
        tag.m_128405_("Saying", saying);
        tag.m_128405_("Stick", stick);
        return stack;
    }

    // Effects granted by each rank.
    public static void apply(Player player, Rank rank) {
        // Durations are in ticks at 20 per second, so 12000 is ten minutes (half a 24000-tick
        // day), 7200 six, 6000 five, 3600 three, and 600 thirty seconds; amplifier 1 is one level
        // above 0. Higher ranks give more and longer effects, and the two bad ranks apply the
        // effects tie later removes.
        switch (rank) {
            case DAIKICHI -> {
                effect(player, MobEffects.f_19621_, 12000, 1);
                effect(player, MobEffects.f_19596_, 12000, 0);
                effect(player, MobEffects.f_19598_, 12000, 0);
                effect(player, MobEffects.f_19595_, 12000, 0);
            }
            case KICHI -> {
                effect(player, MobEffects.f_19621_, 12000, 0);
                effect(player, MobEffects.f_19596_, 12000, 0);
            }
            case CHUKICHI -> {
                effect(player, MobEffects.f_19621_, 7200, 0);
                effect(player, MobEffects.f_19598_, 7200, 0);
            }
            case SHOKICHI -> {
                effect(player, MobEffects.f_19621_, 6000, 0);
                effect(player, MobEffects.f_19605_, 600, 0);
            }
            case SUEKICHI -> effect(player, MobEffects.f_19621_, 3600, 0);
            case KYO -> effect(player, MobEffects.f_19590_, 12000, 0);
            case DAIKYO -> {
                effect(player, MobEffects.f_19590_, 12000, 1);
                effect(player, MobEffects.f_19597_, 12000, 0);
            }
        }
    }

    // Index of the current in-game day, from the game time.
    public static long day(Level level) {
        // floorDiv keeps days whole even for negative times; e.g. a time of 50000 gives day 2, and
        // a new day begins every 24000 ticks.
        return Math.floorDiv(level.m_46468_(), 24000);
    }

    private static CompoundTag saved(ServerPlayer player) {
        // Both drewToday and draw go through this nested compound, keyed by the player's persisted
        // tag name, rather than the top level of the persistent data.
        return player.getPersistentData().m_128469_(Player.PERSISTED_NBT_TAG);
    }

    // Kept in the player's persisted data, so dying does not grant a fresh slip.
    public static boolean drewToday(ServerPlayer player) {
        CompoundTag root = saved(player);
        // The presence check comes first, so a player with no stored day counts as not having
        // drawn.
        return root.m_128441_(DAY) && root.m_128454_(DAY) == day(player.m_9236_());
    }

    // Records the day, hands over the slip, shows the fortune. Returns null if already drawn.
    @Nullable
    public static Rank draw(ServerPlayer player, BlockPos box) {
        // A repeat draw only shows a grey notice and returns null without rolling or touching the
        // stored day.
        if (drewToday(player)) {
            player.m_5661_(
                    Component.m_237115_("omikuji.tojisurvival.today").m_130940_(ChatFormatting.GRAY), true);
            return null;
        }
        CompoundTag root = saved(player);
        // The day is stored before the roll, so the next click on the same day takes the branch
        // above; writing the compound back under the same key keeps it attached to the persistent
        // data.
        root.m_128356_(DAY, day(player.m_9236_()));
        player.getPersistentData().m_128365_(Player.PERSISTED_NBT_TAG, root);

        Rank rank = roll(player.m_217043_());
        // The stick number runs 1 to 100 and appears only in messages and the tooltip; it has no
        // bearing on the rank.
        int stick = 1 + player.m_217043_().m_188503_(100);
        ItemStack slip = slip(rank, player.m_217043_().m_188503_(SAYINGS), stick);
        // A failed insert falls through to the second call, so a full inventory does not cost the
        // player the day's slip.
        if (!player.m_150109_().m_36054_(slip)) {
            player.m_36176_(slip, false);
        }
        // Effects come at draw time, not when the slip is used, so dropping or tying the slip
        // later does not undo a good rank's buffs.
        apply(player, rank);

        // The draw message takes the stick number and the rank title, gold for good and dark red
        // for bad; the saying key is rebuilt from the Saying tag just written, e.g.
        // omikuji.tojisurvival.saying.kichi.1.
        player.m_213846_(Component.m_237110_("omikuji.tojisurvival.draw", stick,
                rank.title().m_6881_().m_130940_(rank.good ? ChatFormatting.GOLD : ChatFormatting.DARK_RED)));
        player.m_213846_(
                Component.m_237115_("omikuji.tojisurvival.saying." + rank.id + "." + slip.m_41783_().m_128451_("Saying"))
                        .m_130944_(ChatFormatting.ITALIC, rank.good ? ChatFormatting.LIGHT_PURPLE : ChatFormatting.GRAY));
        ServerLevel level = player.m_284548_();
        level.m_5594_(null, box, SoundEvents.f_244426_, SoundSource.BLOCKS, 1.0F, 0.8F);
        level.m_5594_(null, box, SoundEvents.f_11713_, SoundSource.BLOCKS, 1.0F, 1.1F);
        // Particles are centred over the box top: 14 with a wider spread for good ranks, 10
        // tighter ones with a slight speed for bad ranks.
        if (rank.good) {
            level.m_8767_(ParticleTypes.f_276452_, box.m_123341_() + 0.5, box.m_123342_() + 1.2, box.m_123343_() + 0.5, 14,
                    0.5, 0.3, 0.5, 0.0);
        } else {
            level.m_8767_(ParticleTypes.f_123762_, box.m_123341_() + 0.5, box.m_123342_() + 1.1, box.m_123343_() + 0.5, 10,
                    0.3, 0.2, 0.3, 0.01);
        }
        return rank;
    }

    // The slip is consumed whatever its rank. Returns false if the stack isn't a ranked slip.
    public static boolean tie(ServerPlayer player, ItemStack slip, BlockPos board) {
        // Any stack without a recognised rank stops here before it is touched, which also guards
        // the calls from click and frame.
        Rank rank = rank(slip);
        if (rank == null) {
            return false;
        }
        slip.m_41774_(1);
        if (rank.good) {
            // A good slip trades for 3 experience and adds no effect, since its buffs came at draw
            // time.
            player.m_6756_(3);
            player.m_213846_(
                    Component.m_237115_("omikuji.tojisurvival.tie_good").m_130940_(ChatFormatting.LIGHT_PURPLE));
        } else {
            // Leaving a bad slip behind lifts its curses and grants a short blessing.
            player.m_21195_(MobEffects.f_19590_);
            // These are the two effects KYO and DAIKYO apply, removed whatever level they were
            // given at.
            player.m_21195_(MobEffects.f_19597_);
            // The 2400-tick (two-minute) effect is the same one every good rank grants, at its
            // base level.
            effect(player, MobEffects.f_19621_, 2400, 0);
            player.m_213846_(
                    Component.m_237115_("omikuji.tojisurvival.tie_bad").m_130940_(ChatFormatting.LIGHT_PURPLE));
        }
        // Sound and particles play at the position passed in, which is the clicked block or the
        // frame's block.
        ServerLevel level = player.m_284548_();
        level.m_5594_(null, board, SoundEvents.f_12087_, SoundSource.PLAYERS, 1.0F, 1.2F);
        level.m_8767_(ParticleTypes.f_276452_, board.m_123341_() + 0.5, board.m_123342_() + 0.8, board.m_123343_() + 0.5, 18,
                0.6, 0.4, 0.6, 0.0);
        return true;
    }

    private static void effect(Player player, MobEffect effect, int ticks, int amp) {
        // Each call adds a fresh instance with the given ticks and amplifier; how it merges with
        // one already running is left to the player's effect handling.
        player.m_7292_(new MobEffectInstance(effect, ticks, amp));
    }

    // Shrine boxes and musubi boards are recognised by a nearby Marker carrying the matching tag.
    static boolean near(Level level, BlockPos pos, String tag, double reachXZ, double reachY) {
        // The search box is the block at pos grown by reachXZ on both horizontal axes and reachY
        // vertically, and a single Marker whose persistent data holds the tag is enough.
        return !level.m_6443_(Marker.class, new AABB(pos).m_82377_(reachXZ, reachY, reachXZ),
                marker -> marker.getPersistentData().m_128441_(tag)).isEmpty();
    }

    public static boolean box(Level level, BlockPos pos) {
        // Both the block check and a BOX marker within 1.6 are required, so the same block
        // elsewhere stays ordinary.
        return level.m_8055_(pos).m_60713_(Blocks.f_50618_) && near(level, pos, BOX, 1.6, 1.6);
    }

    public static boolean board(Level level, BlockPos pos) {
        // Any block within 3 horizontally and 4 vertically of a BOARD marker counts, so the whole
        // area around a board works as a tie spot.
        return near(level, pos, BOARD, 3.0, 4.0);
    }

    @SubscribeEvent
    public static void click(PlayerInteractEvent.RightClickBlock event) {
        // Only the main-hand event for a server player goes on, so one click runs the logic once.
        if (event.getHand() != InteractionHand.MAIN_HAND || !(event.getEntity() instanceof ServerPlayer player)
                || player.m_5833_()) {
            return;
        }
        Level level = player.m_9236_();
        BlockPos pos = event.getPos();
        // The box check comes first, so a slip held while clicking a shrine box draws rather than
        // ties; a repeat draw still cancels. Cancelling with SUCCESS stops the block's own use
        // action.
        if (box(level, pos)) {
            draw(player, pos);
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.SUCCESS);
            return;
        }
        ItemStack held = player.m_21205_();
        // rank is checked first so the Marker search in board only runs when a slip is held.
        if (rank(held) != null && board(level, pos) && tie(player, held, pos)) {
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.SUCCESS);
        }
    }

    // Item frames near a musubi board are tie spots too.
    @SubscribeEvent
    public static void frame(PlayerInteractEvent.EntityInteract event) {
        if (event.getHand() != InteractionHand.MAIN_HAND || !(event.getEntity() instanceof ServerPlayer player)
                || !(event.getTarget() instanceof ItemFrame frame)) {
            return;
        }
        ItemStack held = player.m_21205_();
        // The frame's block position serves for both the board search and the effects.
        if (rank(held) != null && board(player.m_9236_(), frame.m_20183_()) && tie(player, held, frame.m_20183_())) {
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.SUCCESS);
        }
    }

    private Omikuji() {}
}

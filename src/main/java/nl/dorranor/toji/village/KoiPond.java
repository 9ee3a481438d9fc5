/*
 * Lures tropical fish toward thrown food items and rewards the thrower when a fish eats one.
 * Tossed items that pass food() are kept in a static map with the game time they were thrown.
 * Every fifth server tick, each tracked item that is still alive and in water draws up to three
 * nearby qualifying fish, and the nearest one bites when it is close enough and its cooldown has
 * run out. Each bite removes one item and gives the thrower an effect, which is stronger for
 * golden fish. Items that vanish, change, or go unused for too long are dropped from the map, and
 * the map is cleared when the server stops.
 */
package nl.dorranor.toji.village;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.animal.TropicalFish;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.item.ItemTossEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "tojisurvival")
public final class KoiPond {
    /**
     * Effect duration in ticks given to the thrower on each bite.
     */
    public static final int LUCK = 2400;
    /**
     * Ticks a thrown item stays tracked before it is abandoned.
     */
    public static final int GIVE_UP = 2400;
    private static final class Bread {
        final long thrown;
        /**
         * Starts at 0, so the first bite can happen as soon as a fish is close enough.
         */
        long nextBite;

        Bread(long t) {
            this.thrown = t;
        }
    }

    /**
     * Holds entity references, so entries must be removed when items die or change, and the whole
     * map is cleared on server stop.
     */
    private static final Map<ItemEntity, Bread> BREAD = new HashMap<>();

    public static boolean food(ItemStack s) {
        return s.m_150930_(Items.f_42406_);
    }

    public static boolean koi(TropicalFish f) {
        // Only living fish that also pass m_21532_ are lured.
        return f.m_6084_() && f.m_21532_();
    }

    public static boolean golden(TropicalFish f) {
        // && binds tighter than ||: first colour ORANGE with second colour YELLOW, or first colour
        // YELLOW with any second colour.
        return f.m_262459_() == DyeColor.ORANGE && f.m_262477_() == DyeColor.YELLOW
                || f.m_262459_() == DyeColor.YELLOW;
    }

    public static void track(ItemEntity item) {
        if (food(item.m_32055_()) && item.m_9236_() instanceof ServerLevel w) {
            // Tracking the same entity again replaces its entry and restarts its timer.
            BREAD.put(item, new Bread(w.m_46467_()));
        }
    }

    @SubscribeEvent
    public static void toss(ItemTossEvent e) {
        if (!e.getEntity().m_9236_().m_5776_()) {
            track(e.getEntity());
        }
    }

    @SubscribeEvent
    public static void stopped(ServerStoppedEvent e) {
        BREAD.clear();
    }

    @SubscribeEvent
    public static void tick(TickEvent.ServerTickEvent e) {
        // Work runs only at the END phase and only on ticks where the count modulo 5 is 1, so at
        // most once every 5 ticks.
        if (e.phase != TickEvent.Phase.END || BREAD.isEmpty() || e.getServer().m_129921_() % 5 != 1) {
            return;
        }
        var it = BREAD.entrySet().iterator();
        while (it.hasNext()) {
            var entry = it.next();
            var item = entry.getKey();
            var bread = entry.getValue();
            if (!item.m_6084_() || !(item.m_9236_() instanceof ServerLevel w) || !food(item.m_32055_())) {
                it.remove();
                continue;
            }
            long now = w.m_46467_();
            // With thrown = 1000, the entry is dropped once now reaches 3401. A clock that has
            // gone backwards also drops it.
            if (now - bread.thrown > GIVE_UP || now < bread.thrown) {
                it.remove();
                continue;
            }
            if (!item.m_20069_()) {
                continue;
            }
            // Searches the item's bounding box grown by 12 horizontally and 4 vertically.
            var fish = w.m_6443_(TropicalFish.class, item.m_20191_().m_82377_(12, 4, 12), KoiPond::koi);
            if (fish.isEmpty()) {
                continue;
            }
            // The three nearest fish swim towards the bread
            fish.sort(Comparator.comparingDouble(f -> f.m_20280_(item)));
            for (int i = 0; i < Math.min(3, fish.size()); i++) {
                var f = fish.get(i);
                f.m_21573_().m_26519_(item.m_20185_(), item.m_20186_() - .2, item.m_20189_(), 1.8);
                var pull = item.m_20182_().m_82546_(f.m_20182_());
                // Skips the nudge when the fish is almost on the item, where normalising the
                // offset would be unstable; otherwise velocity grows by 0.05 toward the item.
                if (pull.m_82556_() > .01) {
                    f.m_20256_(f.m_20184_().m_82549_(pull.m_82541_().m_82490_(.05)));
                }
            }

            var first = fish.get(0);
            // Only the nearest fish can bite; it must be within 3.24 by m_20280_.
            if (now >= bread.nextBite && first.m_20280_(item) < 3.24) {
                // Sets the next bite 20 ticks later; because passes run every 5 ticks, the actual
                // bite may come slightly after that.
                bread.nextBite = now + 20;
                if (bite(w, item, first)) {
                    // The entry is removed only when the bite ate the last item in the stack.
                    it.remove();
                }
            }
        }
    }

    static boolean bite(ServerLevel w, ItemEntity item, TropicalFish f) {
        // Shrinks a copy and then either discards the entity or sets the smaller stack, so the
        // item entity is always updated with the new count.
        var stack = item.m_32055_().m_41777_();
        stack.m_41774_(1);
        if (stack.m_41619_()) {
            item.m_146870_();
        } else {
            item.m_32045_(stack);
        }

        w.m_8767_(ParticleTypes.f_123795_, f.m_20185_(), f.m_20186_() + .3, f.m_20189_(), 10, .25, .2, .25, .05);
        w.m_8767_(ParticleTypes.f_123769_, item.m_20185_(), item.m_20186_() + .2, item.m_20189_(), 12, .3, .05, .3, 0);
        w.m_5594_(null, f.m_20183_(), SoundEvents.f_11912_, SoundSource.NEUTRAL, .5F, 1.6F);
        w.m_5594_(null, f.m_20183_(), SoundEvents.f_11938_, SoundSource.NEUTRAL, .6F, 1.2F);
        boolean gold = golden(f);
        if (gold) {
            w.m_8767_(ParticleTypes.f_175828_, f.m_20185_(), f.m_20186_() + .5, f.m_20189_(), 12, .3, .3, .3, .4);
        }

        // Only a server player in the same level as the item is rewarded; the fish still eats
        // either way.
        if (item.m_19749_() instanceof ServerPlayer p && p.m_9236_() == w) {
            // Golden fish give amplifier 1 instead of 0, and both last LUCK ticks.
            p.m_7292_(new MobEffectInstance(MobEffects.f_19621_, LUCK, gold ? 1 : 0));
            p.m_5661_(Component.m_237115_(gold
                    ? "message.tojisurvival.koi.golden" : "message.tojisurvival.koi.luck")
                    .m_130940_(gold ? ChatFormatting.GOLD : ChatFormatting.AQUA), true);
        }
        return stack.m_41619_();
    }

    private KoiPond() {
    }
}

/*
 * Keeps two static registries of marker entities, one for stalls and one for fountains. The level
 * join and leave events fill and empty them, and they are cleared when the server stops. On the
 * end phase of each server tick, copies of the registries are walked: fountains when the tick
 * counter modulo 10 is 3, stalls when it modulo 40 is 17, each only for markers that are alive and
 * in a ServerLevel. Stall care applies a short effect to horses in the stall box and passes each
 * to HorseJudge.visit, while fill spawns a named pony in the lowest-id stall lacking one. Fountain
 * ticks turn thrown gold or golden carrots into wishes through grant, limited by a per-player
 * cooldown kept in the player's persistent data.
 */
package nl.dorranor.toji.village;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Marker;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.animal.horse.AbstractHorse;
import net.minecraft.world.entity.animal.horse.Horse;
import net.minecraft.world.entity.decoration.LeashFenceKnotEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.entity.SignBlockEntity;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Vector3f;

/**
 * The heaven stable and the wishing fountain: stalls carry a {@code TojiHeavenStall} marker and
 * fountains a {@code TojiWishFountain} marker. Horses in a stall are cared for, an empty stall can get
 * a named pony, and gold or golden carrots thrown into a fountain grant a wish. The loops only run for
 * markers whose block is loaded.
 */
@Mod.EventBusSubscriber(modid = "tojisurvival")
public final class HeavenStable {

    /** stall id tag + fountain marker on the persistent data compound. */
    public static final String STALL = "TojiHeavenStall";
    /**
     * Any tag under this key marks a fountain, since joined only checks that the key exists,
     * whereas a stall needs a numeric STALL value that also serves as its sort id.
     */
    public static final String FOUNTAIN = "TojiWishFountain";
    /** a spawned stall pony carries this = the marker's entity uuid. */
    public static final String PONY = "TojiHeavenPony";
    /** item-entities we already judged — don't re-read them every bucket tick. */
    public static final String SEEN = "TojiWishSeen";
    /**
     * Game time of the player's last accepted wish, stored as a long on the player's persistent
     * data and compared against WISH_COOLDOWN in fountain.
     */
    public static final String LAST_WISH = "TojiWishAt";

    /** ticks between fountain wishes (10s). */
    public static final int WISH_COOLDOWN = 200;

    /**
     * Indexed by Math.floorMod of the stall id over these 8 names, so stall id 9 gets index 1
     * ("Poenie") and id -1 gets index 7 ("Engul").
     */
    static final String[] PONY_NAMES = {
            "Glitterr", "Poenie", "Sterrutje", "Roze Wolkje",
            "Hoefijzur", "Melvin", "Wortul", "Engul"};

    /**
     * One entry is picked at random for every gold or ingot wish in grant; carrot wishes never use
     * it.
     */
    static final String[] HOROSCOPE = {
            "De sterre zegge: vandaag vind jij een poenie die net zo lief is als jij. dat is een complimentt.",
            "Je geluksgetal is 7. of 3. ik kan nie zo goed tellen, ik heb duizend oogjus.",
            "Pas op voor mensen met een hobbyhorse vandaag. vooral melvin.",
            "Er komt een lange rit op je pad. neem wortuls mee, egt waar.",
            "Vandaag is een goede dag om je poenie te borstelen. morgen ook trouwens.",
            "Ik zie een tijger in je toekomst. of een kat. het was donker in mijn oogjus.",
            "Je liefdesleven wordt net zo glitterr als mijn vleuguls.",
            "De a2 is vandaag niet veilig voor stervelingg. neem de binnenweg.",
            "Iemand in jouw dorp is stiekem een poenie. ik zeg nie wie.",
            "Jouw paart denkt heel vaak aan jou. maar nog vaker aan hooi.",
            "Een regenboog betekent dat de hemul aan je denkt. of dat het heeft geregent.",
            "Je hoeft vandaag niks te doen. behalve poenierijden. dat moet altijd."};

    /**
     * Holds the marker objects themselves, shared by every level, which is why the lookups below
     * filter by level; nothing here is saved, and the sets are rebuilt from join events.
     */
    private static final Set<Marker> STALLS = new HashSet<>();
    private static final Set<Marker> FOUNTAINS = new HashSet<>();
    private static final DustParticleOptions PINK =
            new DustParticleOptions(new Vector3f(1.0F, 0.5F, 0.8F), 1.3F);
    private static final DustParticleOptions GOLD =
            new DustParticleOptions(new Vector3f(1.0F, 0.84F, 0.3F), 1.1F);

    @SubscribeEvent
    public static void joined(EntityJoinLevelEvent event) {
        // Only Marker entities get past this guard, and the m_5776_ check on the event's level
        // must be false.
        if (event.getLevel().m_5776_() || !(event.getEntity() instanceof Marker marker)) return;
        CompoundTag data = marker.getPersistentData();
        // The two checks are independent, so a marker carrying both tags sits in both sets.
        if (data.m_128425_(STALL, Tag.TAG_ANY_NUMERIC)) STALLS.add(marker);
        if (data.m_128441_(FOUNTAIN)) FOUNTAINS.add(marker);
    }

    @SubscribeEvent
    public static void left(EntityLeaveLevelEvent event) {
        // Removes from both sets without reading any tags; removing a marker that was never added
        // changes nothing.
        if (event.getLevel().m_5776_() || !(event.getEntity() instanceof Marker marker)) return;
        STALLS.remove(marker);
        FOUNTAINS.remove(marker);
    }

    @SubscribeEvent
    public static void stopped(ServerStoppedEvent event) {
        // The sets are static, so without this a later server in the same JVM would start with
        // markers from the stopped one.
        STALLS.clear();
        FOUNTAINS.clear();
    }

    /** Hemelstal markers inside the given range, ordered by stall id (stable assignment). */
    public static List<Marker> stalls(ServerLevel level, Entity near, double range) {
        // Keeps live markers in the same level whose m_20280_ value is below range squared (1600
        // for range 40), then sorts by STALL id so fill tries stalls in the same order whatever
        // the HashSet order is.
        List<Marker> out = new ArrayList<>();
        for (Marker marker : STALLS) {
            if (marker.m_6084_() && marker.m_9236_() == level
                    && marker.m_20280_(near) < range * range) out.add(marker);
        }
        out.sort(Comparator.comparingInt(stall -> stall.getPersistentData().m_128451_(STALL)));
        return out;
    }

    /** All fountain markers (any level). */
    static List<Marker> fountainMarkers() {
        // Returns an unmodifiable snapshot, so callers cannot change the registry.
        return List.copyOf(FOUNTAINS);
    }

    /** Fountains inside the given range. */
    public static List<Marker> fountains(ServerLevel level, Entity near, double range) {
        List<Marker> out = new ArrayList<>();
        // Same filter as stalls(), but the result is left in the set's iteration order.
        for (Marker marker : FOUNTAINS) {
            if (marker.m_6084_() && marker.m_9236_() == level
                    && marker.m_20280_(near) < range * range) out.add(marker);
        }
        return out;
    }

    @SubscribeEvent
    public static void tick(TickEvent.ServerTickEvent event) {
        // Only the END phase counts, so each server tick is handled once.
        if (event.phase != TickEvent.Phase.END) return;
        int ticks = event.getServer().m_129921_();
        // With remainder 3 mod 10 the last digit is 3, and with 17 mod 40 it is 7, so fountain and
        // stall passes never land on the same tick.
        if (ticks % 10 == 3) {
            // Iterates a copy because the work below can spawn or remove entities, and the join
            // and leave handlers would then change the set during the loop.
            for (Marker fountain : List.copyOf(FOUNTAINS)) {
                if (fountain.m_6084_() && fountain.m_9236_() instanceof ServerLevel level
                        && level.m_143340_(fountain.m_20183_())) fountain(level, fountain);
            }
        }
        if (ticks % 40 == 17) {
            for (Marker stall : List.copyOf(STALLS)) {
                if (stall.m_6084_() && stall.m_9236_() instanceof ServerLevel level
                        && level.m_143340_(stall.m_20183_())) care(level, stall);
            }
        }
    }

    /**
     * The box is 3.2 wide on each horizontal axis, centred on the marker, and runs from 0.5 below
     * it to 2.5 above.
     */
    static AABB stallBox(Marker stall) {
        return new AABB(stall.m_20185_() - 1.6, stall.m_20186_() - 0.5, stall.m_20189_() - 1.6,
                stall.m_20185_() + 1.6, stall.m_20186_() + 2.5, stall.m_20189_() + 1.6);
    }

    /** Pony care: a short effect while housed, hearts over hurt ponies, then the judge's visit. */
    static void care(ServerLevel level, Marker stall) {
        for (AbstractHorse horse : level.m_6443_(AbstractHorse.class,
                stallBox(stall), LivingEntity::m_6084_)) {
            // The 60-tick effect outlasts the 40-tick gap between care passes, so a horse staying
            // in the stall keeps it without a break.
            horse.m_7292_(new MobEffectInstance(MobEffects.f_19605_, 60, 0, true, false));
            if (horse.m_21223_() < horse.m_21233_() && level.f_46441_.m_188503_(2) == 0) {
                level.m_8767_(ParticleTypes.f_123750_, horse.m_20185_(),
                        horse.m_20186_() + horse.m_20206_() + 0.2, horse.m_20189_(), 1, 0.25, 0.1, 0.25, 0);
            }
            // Runs for every horse in the box on every care pass, whether or not the horse is the
            // stall's own pony.
            HorseJudge.visit(level, stall, horse);
        }
    }

    /** The hemelsgraas pony that belongs to this stall, if she is still in the world. */
    @Nullable
    public static AbstractHorse pony(ServerLevel level, Marker stall) {
        // This id is the string written onto the pony at spawn. The search box is the marker's box
        // grown by 16, and if several ponies match, the first in the returned list wins.
        String id = stall.m_20149_();
        List<AbstractHorse> found = level.m_6443_(AbstractHorse.class,
                stall.m_20191_().m_82400_(16), pony -> pony.m_6084_()
                        && id.equals(pony.getPersistentData().m_128461_(PONY)));
        return found.isEmpty() ? null : found.get(0);
    }

    /**
     * The FIRST empty stall near the angel gets a pony.
     *
     * @return the spawned pony, or null if none was spawned
     */
    @Nullable
    public static AbstractHorse fill(Entity angel, ServerPlayer player) {
        // Returns null when the angel is not in a ServerLevel.
        if (!(angel.m_9236_() instanceof ServerLevel level)) return null;
        // Takes stalls within 40 of the angel in ascending id order. The first stall without its
        // pony gets one spawn attempt, and the method returns after it even when that attempt
        // gives null, so later stalls wait for the next call.
        for (Marker stall : stalls(level, angel, 40)) {
            if (pony(level, stall) != null) continue;
            Horse horse = spawnPony(level, stall);
            if (horse != null) {
                MeidenlifeQuest.say(player, "Er staat een nieuwe poenie in mijn hemelstal: "
                        + horse.m_7770_().getString() + "! ga em ff aaie, stervelingg.");
                player.m_5661_(Component.m_237110_(
                        "message.tojisurvival.heaven_stable.pony", horse.m_7770_())
                        .m_130940_(ChatFormatting.LIGHT_PURPLE), true);
            }
            return horse;
        }
        return null;
    }

    /** A pony born in the stall: named, signboard, leashed to the nearest fence. */
    static Horse spawnPony(ServerLevel level, Marker stall) {
        // Entity creation can give null; then nothing is placed and fill sends no messages.
        Horse horse = EntityType.f_20457_.m_20615_(level);
        if (horse == null) return null;
        // Places the horse at the marker's exact position with a random yaw between 0 and 360.
        horse.m_7678_(stall.m_20185_(), stall.m_20186_(), stall.m_20189_(), level.f_46441_.m_188501_() * 360, 0);
        horse.m_6518_(level, level.m_6436_(stall.m_20183_()),
                MobSpawnType.STRUCTURE, null, null);

        // Saves the horse's full state to a tag, overwrites "Variant" with 0 and loads it back, so
        // only that field changes.
        CompoundTag tag = horse.m_20240_(new CompoundTag());
        tag.m_128405_("Variant", 0); // wit, zoals een engelenpoenie hoort
        horse.m_20258_(tag);
        // floorMod keeps the index in range even for negative ids, and stalls with the same id
        // modulo 8 share a name.
        String name = PONY_NAMES[Math.floorMod(
                stall.getPersistentData().m_128451_(STALL), PONY_NAMES.length)];
        horse.m_6593_(Component.m_237113_(name).m_130940_(ChatFormatting.LIGHT_PURPLE));
        horse.m_21530_();
        // The stall id is written before the horse is added, so pony() can match it as soon as it
        // exists.
        horse.getPersistentData().m_128359_(PONY, stall.m_20149_());
        // If the level does not accept the horse, the method stops here and returns null, so no
        // leash, sign, particles or sounds follow.
        if (!level.m_7967_(horse)) return null;

        // leash to the nearest fence post.
        BlockPos post = null;
        // Starting at 9.0 rejects posts whose distance value is 9 or more. The strict < keeps the
        // first of equally near posts, scanning a 5×2×5 block box around the stall.
        double best = 9.0;
        for (BlockPos at : BlockPos.m_121940_(stall.m_20183_().m_7918_(-2, 0, -2),
                stall.m_20183_().m_7918_(2, 1, 2))) {
            if (level.m_8055_(at).m_204336_(BlockTags.f_13039_)) {
                double distance = at.m_203193_(stall.m_20182_());
                if (distance < best) {
                    best = distance;
                    post = at.m_7949_();
                }
            }
        }
        // No fence within reach leaves the pony unleashed.
        if (post != null) horse.m_21463_(LeashFenceKnotEntity.m_31844_(level, post), true);

        board(level, stall, Component.m_237113_(name).m_130940_(ChatFormatting.DARK_PURPLE));
        level.m_8767_(PINK, horse.m_20185_(), horse.m_20186_() + 1, horse.m_20189_(), 40, 0.8, 0.8, 0.8, 0);
        level.m_8767_(ParticleTypes.f_123810_, horse.m_20185_(), horse.m_20186_() + 1.2, horse.m_20189_(),
                20, 0.6, 0.6, 0.6, 0.04);
        level.m_5594_(null, horse.m_20183_(), SoundEvents.f_11971_,
                SoundSource.NEUTRAL, 1.0F, 1.3F);
        level.m_5594_(null, horse.m_20183_(), SoundEvents.f_276532_,
                SoundSource.NEUTRAL, 1.0F, 1.4F);
        return horse;
    }

    /** Write the name and a heart on the first sign above the stall — cosmetic only. */
    static void board(ServerLevel level, Marker stall, Component name) {
        board(level, stall, name, Component.m_237113_("♥").m_130940_(ChatFormatting.LIGHT_PURPLE));
    }

    /** Write name + second line on both sides of the first sign above the stall. */
    static void board(ServerLevel level, Marker stall, Component name, Component second) {
        BlockPos base = stall.m_20183_();
        for (BlockPos at : BlockPos.m_121940_(base.m_7918_(-2, 2, -2), base.m_7918_(2, 4, 2))) {
            if (level.m_7702_(at) instanceof SignBlockEntity sign) {
                for (boolean front : new boolean[]{true, false}) {
                    sign.m_276956_(sign.m_277157_(front)
                            .m_276913_(1, name)
                            .m_276913_(2, second), front);
                }
                return;
            }
        }
    }

    /** Wish tiers by the item thrown into the fountain. */
    enum Wish {NUGGET, INGOT, CARROT}

    /**
     * Two different items map to INGOT, and anything unmatched gives null, which fountain treats
     * as a refused offering.
     */
    static Wish wish(ItemStack stack) {
        if (stack.m_150930_(Items.f_42587_)) return Wish.NUGGET;
        if (stack.m_150930_(Items.f_42417_) || stack.m_150930_(Items.f_42436_)) return Wish.INGOT;
        if (stack.m_150930_(Items.f_42677_)) return Wish.CARROT;
        return null;
    }

    /**
     * Fountain tick: dress the pool, then judge items floating in the water that were thrown by a
     * player nearby. One item per wish, with a cooldown per player.
     */
    static void fountain(ServerLevel level, Marker fountain) {
        // Box of 6×3×6 centred on the fountain marker.
        AABB box = new AABB(fountain.m_20185_() - 3, fountain.m_20186_() - 1.5, fountain.m_20189_() - 3,
                fountain.m_20185_() + 3, fountain.m_20186_() + 1.5, fountain.m_20189_() + 3);
        // Pegasus.fountain gets the same box every fountain pass, before any items are judged.
        Pegasus.fountain(level, box);
        for (ItemEntity item : level.m_6443_(ItemEntity.class, box,
                entity -> entity.m_6084_() && entity.m_20069_())) {
            CompoundTag data = item.getPersistentData();
            // SEEN is only set on refusals; a gold item held back by cooldown stays unmarked and
            // is checked again every 10 ticks until the cooldown ends.
            if (data.m_128471_(SEEN)) continue;
            // The thrower must be a ServerPlayer in this level whose m_20280_ value to the item is
            // at most 48 squared (2304); otherwise the item is ignored for good.
            if (!(item.m_19749_() instanceof ServerPlayer player)
                    || player.m_9236_() != level || player.m_20280_(item) > 48 * 48) {
                data.m_128379_(SEEN, true); // not for strangers
                continue;
            }
            Wish kind = wish(item.m_32055_());
            if (kind == null) {
                data.m_128379_(SEEN, true);
                MeidenlifeQuest.say(player, "Dat is geen goud, stervelingg. "
                        + "mijn fonteyn lust alleen goud en gouwe wortuls.");
                continue;
            }
            long now = level.m_46467_();
            long last = player.getPersistentData().m_128454_(LAST_WISH);
            // Example: last 1000 and now 1150 gives a gap of 150, below 200, so the item waits; at
            // now 1200 it is granted. A stored time later than now skips the cooldown entirely.
            if (player.getPersistentData().m_128441_(LAST_WISH)
                    && now >= last && now - last < WISH_COOLDOWN) continue;
            // The time is stamped before grant runs, so a carrot wish refused for lack of a horse
            // still starts the cooldown.
            player.getPersistentData().m_128356_(LAST_WISH, now);
            // one penny at a time: the rest of the stack surfaces back into the player's baksak.
            ItemStack rest = item.m_32055_().m_41777_();
            rest.m_41774_(1);
            // The item entity is removed before granting, so it cannot be judged twice.
            item.m_146870_();
            if (!rest.m_41619_()) {
                if (!player.m_150109_().m_36054_(rest)) player.m_36176_(rest, false);
                MeidenlifeQuest.say(player, "Eentje tegelijk is genoeg, stervelingg. de rest krijg je terug.");
            }
            grant(level, fountain, player, kind);
        }
    }

    /** Grants a wish: gold gives a horoscope and a random boon, a golden carrot blesses your poenie. */
    public static boolean grant(ServerLevel level, Entity at, ServerPlayer player, Wish kind) {
        // The thrown carrot is already gone, so a refusal hands out a fresh one and returns false.
        if (kind == Wish.CARROT) {
            AbstractHorse horse = horse(player);
            if (horse == null) {
                // give the carrot back
                ItemStack carrot = new ItemStack(Items.f_42677_);
                if (!player.m_150109_().m_36054_(carrot)) player.m_36176_(carrot, false);
                MeidenlifeQuest.say(player, "Je hebt geen poenie bij je, stervelingg! neem em mee naar mijn fonteyn.");
                return false;
            }
            bless(level, horse);
            MeidenlifeQuest.say(player, "Hemelse zegen voor je poenie! die rent nu egt sneller dan de a2.");
            sparkle(level, at);
            return true;
        }

        MeidenlifeQuest.say(player, HOROSCOPE[player.m_217043_().m_188503_(HOROSCOPE.length)]);
        // An ingot triples every duration and the petal count, and a nugget keeps them as written.
        int scale = kind == Wish.INGOT ? 3 : 1;
        // Roll 0–99: 0–34 (35%), 35–54 (20%), 55–69 (15%), 70–84 (15%), 85–94 (10%), 95–99 (5%).
        // Example: an ingot with roll 60 gives the third effect for 3600 ticks.
        int roll = player.m_217043_().m_188503_(100);
        if (roll < 35) {
            player.m_7292_(new MobEffectInstance(MobEffects.f_19621_, 2400 * scale, 0));
        } else if (roll < 55) {
            player.m_7292_(new MobEffectInstance(MobEffects.f_19596_, 1200 * scale, 0));
        } else if (roll < 70) {
            player.m_7292_(new MobEffectInstance(MobEffects.f_19603_, 1200 * scale, 0));
        } else if (roll < 85) {
            player.m_7292_(new MobEffectInstance(MobEffects.f_19605_, 200 * scale, 0));
        } else if (roll < 95) {
            ItemStack petals = new ItemStack(Items.f_271209_, 3 * scale);
            if (!player.m_150109_().m_36054_(petals)) player.m_36176_(petals, false);
        } else {
            // The rarest outcome blesses the player's horse; with no horse, the player instead
            // gets a level-1 amplifier effect for 4800 × scale ticks.
            AbstractHorse horse = horse(player);
            if (horse != null) bless(level, horse);
            else player.m_7292_(new MobEffectInstance(MobEffects.f_19621_, 4800 * scale, 1));
        }
        sparkle(level, at);
        return true;
    }

    /** The rider's mount if they have one, else their nearest owned horse nearby. */
    @Nullable
    static AbstractHorse horse(ServerPlayer player) {
        // A ridden AbstractHorse is returned whoever owns it; only otherwise are owned horses
        // searched.
        if (player.m_20202_() instanceof AbstractHorse mount) return mount;
        // Candidates are live horses within 16 blocks that pass m_30614_ and whose owner UUID
        // matches the player's, sorted nearest first.
        List<AbstractHorse> owned = player.m_284548_().m_6443_(AbstractHorse.class,
                player.m_20191_().m_82400_(16), candidate -> candidate.m_6084_()
                        && candidate.m_30614_() && player.m_20148_().equals(candidate.m_21805_()));
        owned.sort(Comparator.comparingDouble(candidate -> candidate.m_20280_(player)));
        return owned.isEmpty() ? null : owned.get(0);
    }

    /**
     * Two 6000-tick effects at amplifier 1 and one 1200-tick effect at amplifier 0, then particles
     * above and around the horse.
     */
    static void bless(ServerLevel level, AbstractHorse horse) {
        horse.m_7292_(new MobEffectInstance(MobEffects.f_19596_, 6000, 1));
        horse.m_7292_(new MobEffectInstance(MobEffects.f_19603_, 6000, 1));
        horse.m_7292_(new MobEffectInstance(MobEffects.f_19605_, 1200, 0));
        level.m_8767_(ParticleTypes.f_123750_, horse.m_20185_(), horse.m_20186_() + horse.m_20206_() + 0.3,
                horse.m_20189_(), 6, 0.4, 0.2, 0.4, 0);
        level.m_8767_(GOLD, horse.m_20185_(), horse.m_20186_() + 1, horse.m_20189_(), 30, 0.6, 0.6, 0.6, 0);
    }

    /**
     * Effects centre on the given entity, which fountain passes as the fountain marker.
     */
    static void sparkle(ServerLevel level, Entity at) {
        level.m_8767_(PINK, at.m_20185_(), at.m_20186_() + 0.8, at.m_20189_(), 40, 1.2, 0.6, 1.2, 0);
        level.m_8767_(GOLD, at.m_20185_(), at.m_20186_() + 0.8, at.m_20189_(), 20, 1.0, 0.5, 1.0, 0);
        level.m_8767_(ParticleTypes.f_123810_, at.m_20185_(), at.m_20186_() + 1.5, at.m_20189_(),
                24, 0.6, 1.2, 0.6, 0.03);
        level.m_8767_(ParticleTypes.f_123769_, at.m_20185_(), at.m_20186_() + 0.6, at.m_20189_(),
                30, 1.0, 0.2, 1.0, 0);
        level.m_5594_(null, at.m_20183_(), SoundEvents.f_144243_,
                SoundSource.NEUTRAL, 1.4F, 1.2F);
        level.m_5594_(null, at.m_20183_(), SoundEvents.f_12277_,
                SoundSource.NEUTRAL, 0.6F, 1.6F);
    }

    /**
     * Private constructor: the class only has static members.
     */
    private HeavenStable() {
    }
}

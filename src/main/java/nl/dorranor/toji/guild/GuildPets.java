/*
 * Manages a town's guild staff of adopted cats, a horse, a witch and a merchant, keeping each one
 * tied to a town record in PersonalQuestData. The spawn and adopt methods write the new entity's
 * UUID into that record before adding the entity to the level, because join cancels any tagged
 * staff entity whose UUID the record does not list. The server tick runs every 40 ticks, once the
 * guild area has been loaded for 100 ticks and a player is within 96 blocks. It then respawns
 * missing staff, moves cats between seats and home by time of day, and hands out one cat gift each
 * morning. Petting and comfort cooldowns and the per-level readiness times live in static maps,
 * which clear empties when the server stops.
 */
package nl.dorranor.toji.guild;

import java.nio.charset.StandardCharsets;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.MoveTowardsRestrictionGoal;
import net.minecraft.world.entity.ai.goal.SitWhenOrderedToGoal;
import net.minecraft.world.entity.animal.Cat;
import net.minecraft.world.entity.animal.CatVariant;
import net.minecraft.world.entity.animal.horse.AbstractHorse;
import net.minecraft.world.entity.animal.horse.Horse;
import net.minecraft.world.entity.animal.horse.Markings;
import net.minecraft.world.entity.animal.horse.Variant;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.DyeableLeatherItem;
import net.minecraft.world.item.HorseArmorItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import nl.dorranor.toji.TojiContent;
import nl.dorranor.toji.village.ElowenCompanion;
import nl.dorranor.toji.village.IsaCompanion;

/**
 * The guild's staff: adopted cats, the guild horse, the witch and the
 * merchant. Each is tied to its town, respawned when lost and culled when it
 * is not the town's registered one.
 */
@Mod.EventBusSubscriber(modid = "tojisurvival")
public final class GuildPets {

    /**
     * Persistent-data keys: CAT and HORSE_TAG hold the town id, the two HOME keys hold a packed
     * BlockPos long, and BENCH is a boolean flag set by the night-seat logic in tick.
     */
    static final String CAT = "TojiGuildCat";
    static final String CAT_HOME = "TojiGuildCatHome";
    static final String HORSE_TAG = "TojiGuildHorse";
    static final String HORSE_HOME = "TojiGuildHorseHome";
    static final String BENCH = "TojiCatBench";

    /** Whether this is one of the guild's staff cats. */
    static boolean guildCat(Entity e) {
        // Checks only that the key is present, so any cat carrying the CAT tag counts, whatever
        // town id it holds.
        return e.getPersistentData().m_128441_(CAT);
    }

    /** A stable owner UUID per town, shared by all of its guild staff. */
    static UUID guildOwner(long town) {
        // nameUUIDFromBytes derives a name-based UUID from the string, so the same town id always
        // gives the same owner across restarts, and different ids give different owners.
        return UUID.nameUUIDFromBytes(("tojisurvival:guild-staff:" + town).getBytes(StandardCharsets.UTF_8));
    }

    private static PersonalQuestData data(ServerLevel w) {
        return PersonalQuestData.get(w);
    }

    /** Adopts {@code cat} into the town and returns its name. */
    static String adoptCat(ServerLevel w, GuildData.Town t, ServerPlayer p, Cat cat) {
        // An unnamed cat gets the default name "Mochi", which is written onto the cat so the
        // record and the entity agree.
        String name = cat.m_8077_() ? cat.m_7770_().getString() : "Mochi";
        if (!cat.m_8077_()) cat.m_6593_(Component.m_237113_(name));
        // Free the cat from any leash or vehicle before it moves in.
        if (cat.m_21523_()) cat.m_21455_(true, false);
        if (cat.m_20159_()) cat.m_8127_();
        // Home is the adopting player's block position, and the cat is moved onto the player's
        // exact coordinates.
        BlockPos home = p.m_20183_();
        cat.m_6021_(p.m_20185_(), p.m_20186_(), p.m_20189_());
        configure(cat, t.id(), home);
        catGoals(cat, home);

        // The record holds everything respawnCat needs to rebuild the cat: the current entity
        // UUID, the adopter, the name, the packed home and the look snapshot.
        CompoundTag record = new CompoundTag();
        record.m_128362_("Id", cat.m_20148_());
        record.m_128362_("Owner", p.m_20148_());
        record.m_128359_("Name", name);
        record.m_128356_("Home", home.m_121878_());
        record.m_128365_("Snapshot", snapshot(cat));
        // The record is added before setDirty so the town data is saved with the new cat in it.
        data(w).town(t.id()).cats.add(record);
        data(w).m_77762_();
        w.m_8767_(ParticleTypes.f_123750_, cat.m_20185_(), cat.m_20186_() + 0.7, cat.m_20189_(), 6, 0.3, 0.25, 0.3, 0);
        w.m_5594_(null, cat.m_20183_(), SoundEvents.f_11793_, SoundSource.NEUTRAL, 1f, 1f);
        return name;
    }

    private static void configure(Cat cat, long town, BlockPos home) {
        // Applies town ownership, the unsit flags and persistence, then writes the town and home
        // tags that join and guildCat read back.
        cat.m_7105_(true);
        cat.m_21816_(guildOwner(town));
        cat.m_21839_(false);
        cat.m_21837_(false);
        cat.m_21530_();
        cat.m_20331_(true);
        // Tag the cat with its town and home.
        cat.getPersistentData().m_128356_(CAT, town);
        cat.getPersistentData().m_128356_(CAT_HOME,home.m_121878_());
    }

    /**
     * Removes any existing sit, restriction and BenchNap goals before adding new ones. join calls
     * this every time the cat loads, so without the removal the goals would stack up.
     */
    private static void catGoals(Cat cat, BlockPos home) {
        cat.f_21345_.m_262460_(g -> g instanceof SitWhenOrderedToGoal
                || g instanceof MoveTowardsRestrictionGoal
                || g instanceof BenchNap);
        // BenchNap at priority 1 claims MOVE and JUMP, so while it runs it blocks the priority-3
        // restriction goal from walking the cat off its seat.
        cat.f_21345_.m_25352_(1, new BenchNap(cat));
        cat.f_21345_.m_25352_(3, new MoveTowardsRestrictionGoal(cat, 1.0));
        // Keeps the cat within radius 9 of home, which MoveTowardsRestrictionGoal walks it back
        // into.
        cat.m_21446_(home, 9);
        cat.m_21839_(false);
    }

    /** Keeps a benched cat sitting and lying down until it is petted or leaves the bench. */
    private static final class BenchNap extends Goal {
        private final Cat cat;
        BenchNap(Cat cat) {
            this.cat = cat;
            this.m_7021_(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.JUMP));
        }
        @Override
        public boolean m_8036_() {
            // Runs only while the cat is benched and not riding. It also stops while
            // TojiPettedUntil is present, so petting interrupts the nap and tick removes the key
            // again once the petting time has passed.
            return cat.getPersistentData().m_128471_(BENCH)
                    && !cat.getPersistentData().m_128441_("TojiPettedUntil") && !cat.m_20159_();
        }
        @Override
        public void m_8056_() {
            // Stops current navigation so the cat stays on the seat it was teleported to.
            cat.m_21573_().m_26573_();
            cat.m_21837_(true);
        }
        @Override
        public void m_8037_() {
            // Sets the same flag every tick, so the cat keeps lying even if something else cleared
            // the flag.
            cat.m_28181_(true);
        }
        @Override
        public void m_8041_() {
            // Resets both flags that start and tick set, leaving the cat free to move once the
            // bench flag is cleared at daybreak.
            cat.m_28181_(false);
            cat.m_21837_(false);
        }
    }

    // ── mechanics ──────────────────────────────────────────────────

    /** The cat goes to the guest bed and leaves a random gift on it. */
    private static void gift(ServerLevel w, GuildData.Town t, Cat cat) {
        BlockPos bed = GuildHall.guestBed(t);
        // Gives up when there is no guest bed or its position is not loaded. The cat is moved next
        // to the bed only if free finds a spot and the cat is not riding.
        if (bed == null || !w.m_143340_(bed)) return;
        BlockPos at = free(w, bed, cat);
        if (at != null && !cat.m_20159_()) cat.m_6021_(at.m_123341_() + 0.5, at.m_123342_(), at.m_123343_() + 0.5);
        // The roll takes seven bands: below 22, 44, 62, 78, 90 and 96, then the rest. Over 0 to 99
        // that is 22, 22, 18, 16, 12, 6 and 4 percent. For example, r = 70 falls in the 62 to 77
        // band, whose item is also one the pet code accepts as a fish.
        int r = w.f_46441_.m_188503_(100);
        Item item = r < 22 ? Items.f_42401_ : r < 44 ? Items.f_42402_ : r < 62 ? Items.f_42649_
                : r < 78 ? Items.f_42526_ : r < 90 ? Items.f_42581_ : r < 96 ? Items.f_42648_
                : Items.f_42714_;
        ItemEntity drop = new ItemEntity(w, bed.m_123341_() + 0.5, bed.m_123342_() + 0.7,
                bed.m_123343_() + 0.5, new ItemStack(item));
        // Zero velocity keeps the drop centred on the bed instead of scattering, and the item then
        // gets the library's default pickup delay.
        drop.m_20334_(0, 0, 0);
        drop.m_149678_();
        w.m_7967_(drop);
        w.m_5594_(null, bed, SoundEvents.f_11793_, SoundSource.NEUTRAL, 1f, 1.1f);
    }

    private static CompoundTag snapshot(Cat c) {
        CompoundTag n = new CompoundTag();
        // Stores the variant as its registry key string and the collar as the colour's id, which
        // respawnCat turns back into a variant and a DyeColor.
        var key = BuiltInRegistries.f_256754_.m_7981_(c.m_28554_());
        if (key != null) n.m_128359_("Variant", key.toString());
        n.m_128405_("Collar", c.m_28166_().m_41060_());
        return n;
    }

    /** Recreates a lost cat from its record near its home. */
    static void respawnCat(ServerLevel w, GuildData.Town t, CompoundTag record) {
        Cat cat = EntityType.f_20553_.m_20615_(w);
        // If the entity cannot be created, or no free spot exists near home, nothing is spawned
        // and the record keeps its old Id, so the next slow tick tries again.
        if (cat == null) return;
        CompoundTag snap = record.m_128469_("Snapshot");
        CatVariant variant = BuiltInRegistries.f_256754_.m_7745_(
                ResourceLocation.m_135820_(snap.m_128461_("Variant")));
        // The variant is applied only if the stored key resolves in the registry; otherwise the
        // new cat keeps its default variant.
        if (variant != null) cat.m_28464_(variant);
        cat.m_28131_(DyeColor.m_41053_(snap.m_128451_("Collar")));
        cat.m_6593_(Component.m_237113_(record.m_128461_("Name")));
        BlockPos home = BlockPos.m_122022_(record.m_128454_("Home"));
        BlockPos at = free(w, home, cat);
        if (at == null) return;
        cat.m_7678_(at.m_123341_() + 0.5, at.m_123342_(), at.m_123343_() + 0.5,
                w.f_46441_.m_188501_() * 360f, 0);
        configure(cat, t.id(), home);
        // The record takes the new UUID before the cat is added to the level. Without this, join
        // would not find the cat in the record and would cancel the spawn.
        record.m_128362_("Id", cat.m_20148_());
        data(w).m_77762_();
        w.m_7967_(cat);
    }

    /**
     * Searches ring by ring around {@code home} for a spot with solid ground
     * where the mob fits without colliding; null if there is none.
     */
    private static BlockPos free(ServerLevel w, BlockPos home, Mob mob) {
        // Scans rings r = 0 to 4, keeping only cells on each ring's border: 1, 8, 16, 24 and 32
        // columns, or 81 in all. Each column is tried at heights +1 down to -2, so higher ground
        // wins within a column.
        for (int r = 0; r <= 4; r++)
            for (int dx = -r; dx <= r; dx++)
                for (int dz = -r; dz <= r; dz++) {
                    if (Math.max(Math.abs(dx), Math.abs(dz)) != r) continue; // ring border
                    for (int dy = 1; dy >= -2; dy--) {
                        BlockPos at = home.m_7918_(dx, dy, dz);
                        // The block below the candidate must have a sturdy upward face, otherwise
                        // the candidate is skipped.
                        if (!w.m_8055_(at.m_7495_()).m_60783_(w, at.m_7495_(), Direction.UP)) continue;
                        // Moves the mob to each candidate so the collision and liquid checks test
                        // its own box there. The mob is left at the last spot tried, so callers
                        // always position it again afterwards.
                        mob.m_6027_(at.m_123341_() + 0.5, at.m_123342_(), at.m_123343_() + 0.5);
                        if (w.m_45786_(mob) && !w.m_46855_(mob.m_20191_())) return at;
                    }
                }
        return null;
    }

    /**
     * Game time of each player's last accepted petting, used as a 12-tick click cooldown.
     */
    private static final Map<UUID, Long> PETTED = new HashMap<>();
    /** Game time at which each player last got the comfort effect. */
    private static final Map<UUID, Long> COMFORTED = new HashMap<>();

    /**
     * Petting: the cat purrs and lies down for a moment, eats a held fish, and
     * gives the player a short Regeneration at most once a minute.
     */
    private static void pet(Cat cat, ServerPlayer p) {
        ServerLevel w = p.m_284548_();
        long now = w.m_46467_();
        // Defaulting to -100 lets a player's first petting through at any game time of -88 or
        // later. A second click 5 ticks later is ignored.
        if (now - PETTED.getOrDefault(p.m_20148_(), -100L) < 12) return;
        PETTED.put(p.m_20148_(), now);
        cat.m_21563_().m_24960_(p, 30f, 30f);
        var hand = p.m_21205_();
        boolean fish = hand.m_150930_(Items.f_42526_) || hand.m_150930_(Items.f_42527_)
                || hand.m_150930_(Items.f_42530_) || hand.m_150930_(Items.f_42531_)
                || hand.m_150930_(Items.f_42528_);
        if (fish) {
            // The cat eats one fish from the player's hand.
            if (!p.m_150110_().f_35937_) hand.m_41774_(1);
            w.m_5594_(null, cat.m_20183_(), SoundEvents.f_11788_, SoundSource.NEUTRAL, 1f, 1f);
        }
        w.m_5594_(null, cat.m_20183_(), fish ? SoundEvents.f_11793_ : SoundEvents.f_11792_,
                SoundSource.NEUTRAL, 1.2f, 0.9f + w.f_46441_.m_188501_() * 0.2f);
        w.m_8767_(ParticleTypes.f_123750_, cat.m_20185_(), cat.m_20186_() + 0.6, cat.m_20189_(),
                fish ? 6 : 3, 0.25, 0.2, 0.25, 0);
        // Marks the cat as petted for 50 ticks. BenchNap stops while the key exists, and the tick
        // loop in tick clears the lying flag and the key once game time passes that mark.
        cat.m_28181_(true);
        cat.getPersistentData().m_128356_("TojiPettedUntil", now + 50);
        String name = cat.m_8077_() ? cat.m_7770_().getString() : "The cat";
        // 6 s of Regeneration, at most once per minute
        if (now - COMFORTED.getOrDefault(p.m_20148_(), -99999L) > 1200) {
            COMFORTED.put(p.m_20148_(), now);
            p.m_7292_(new MobEffectInstance(MobEffects.f_19605_, 120, 0));
            p.m_5661_(Component.m_237113_(name + (fish ? " devours the fish and purrs loudly."
                    : " purrs and leans into your hand.") + " You feel at home."), true);
        } else {
            p.m_5661_(Component.m_237113_(name + (fish ? " happily eats the fish." : " purrs.")), true);
        }
    }

    // ── horse ───────────────────────────────────────────────────

    /** The centre of the paddock, on the ground. */
    static BlockPos paddock(ServerLevel w, GuildData.Town t) {
        // A new-style guild uses the hall-local offset (-6, 0, 12). An older town uses its centre.
        // Y is then taken from the surface heightmap at that column.
        BlockPos p = t.newGuild() ? GuildHall.local(t, new BlockPos(-6, 0, 12)) : t.center;
        return new BlockPos(p.m_123341_(),
                w.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, p.m_123341_(), p.m_123343_()), p.m_123343_());
    }

    /** Marks the horse healthy and spawns it if it is missing or dead. */
    static void healHorse(ServerLevel w, GuildData.Town t) {
        PersonalQuestData.TownState town = data(w).town(t.id());
        // The healthy flag is set even when the existing horse is fine; spawning happens only if
        // the stored UUID resolves to no living horse.
        town.horseHealthy = true;
        Entity e = town.horse == null ? null : w.m_8791_(town.horse);
        if (!(e instanceof AbstractHorse h) || !h.m_6084_()) spawnHorse(w, t, town);
        data(w).m_77762_();
    }

    /** Brings the horse back to the paddock; false if the town has none or it is ridden. */
    static boolean callHorse(ServerLevel w, GuildData.Town t) {
        PersonalQuestData.TownState town = data(w).town(t.id());
        // Returns false before spawning anything when the town never had a horse.
        if (town.horse == null) return false;
        BlockPos at = paddock(w, t);
        // A horse in an unloaded chunk does not resolve here, so a new one is spawned. If the old
        // copy loads later, its UUID no longer matches town.horse and join cancels it.
        Entity e = w.m_8791_(town.horse);
        if (e instanceof AbstractHorse h && h.m_6084_()) {
            if (h.m_20160_()) return false; // someone is riding it
            w.m_8767_(ParticleTypes.f_123796_, h.m_20185_(), h.m_20186_() + 1, h.m_20189_(), 10, 0.5, 0.5, 0.5, 0.02);
            h.m_6021_(at.m_123341_() + 0.5, at.m_123342_(), at.m_123343_() + 0.5);
            // Stops any path in progress so the teleported horse does not walk back toward its old
            // target.
            h.m_21573_().m_26573_();
        } else {
            spawnHorse(w, t, town);
        }
        w.m_5594_(null, at, SoundEvents.f_11971_, SoundSource.NEUTRAL, 1.2f, 1f);
        return true;
    }

    /** The guild horse's name. */
    static final String HORSE_NAME = "Antares";

    private static void spawnHorse(ServerLevel w, GuildData.Town t, PersonalQuestData.TownState town) {
        BlockPos at = paddock(w, t);
        Horse h = EntityType.f_20457_.m_20615_(w);
        if (h == null) return;
        h.m_7678_(at.m_123341_() + 0.5, at.m_123342_(), at.m_123343_() + 0.5,
                GuildHall.staffYaw(t), 0);
        // Edits the saved NBT and loads it back. Variant packs the colour id into the low byte and
        // the markings id shifted 8 bits above it.
        CompoundTag tag = h.m_20240_(new CompoundTag());
        tag.m_128405_("Variant", Variant.WHITE.m_30985_()
                | (Markings.BLACK_DOTS.m_30869_() << 8));
        h.m_20258_(tag);
        h.m_30651_(true);
        h.m_30586_(guildOwner(t.id()));
        // Saddle and dyed leather armour
        h.m_141942_(400).m_142104_(new ItemStack(Items.f_42450_));
        ItemStack armor = new ItemStack(Items.f_42654_);
        ((DyeableLeatherItem) armor.m_41720_()).m_41115_(armor, 0x6FD0AD);
        h.m_141942_(401).m_142104_(armor);
        // The first attribute and the current health are both set to 30, so the horse starts full.
        // The other two attributes get 0.3375 and 0.95.
        h.m_21051_(Attributes.f_22276_).m_22100_(30.0);
        h.m_21153_(30.0F);
        h.m_21051_(Attributes.f_22279_).m_22100_(0.3375);
        h.m_21051_(Attributes.f_22288_).m_22100_(0.95);
        h.m_6593_(Component.m_237113_(HORSE_NAME));
        h.m_21530_(); // never despawns
        h.m_20331_(true);
        h.getPersistentData().m_128356_(HORSE_TAG, t.id());
        h.getPersistentData().m_128356_(HORSE_HOME, at.m_121878_());
        // town.horse is set before the horse is added, for the same join check as respawnCat.
        town.horse = h.m_20148_();
        data(w).m_77762_();
        w.m_7967_(h);
        w.m_8767_(ParticleTypes.f_123748_, h.m_20185_(), h.m_20186_() + 1.2, h.m_20189_(),
                12, 0.6, 0.5, 0.6, 0.0);
    }

    /** Restricts the horse to the area around its paddock. */
    private static void horseGoals(AbstractHorse h, BlockPos home) {
        // Drops any old restriction goal before adding one, since join calls this on every load.
        // Radius 10 around the stored paddock position.
        h.f_21345_.m_262460_(g -> g instanceof MoveTowardsRestrictionGoal);
        h.f_21345_.m_25352_(4, new MoveTowardsRestrictionGoal(h, 1.0));
        h.m_21446_(home, 10);
    }

    // ── witch ──────────────────────────

    /** The default spot for the witch's home, on the ground. */
    static BlockPos witchHome(ServerLevel w, GuildData.Town t) {
        // A new guild uses the hall-local offset (-5, 0, 4). An older town uses centre plus (4, 0,
        // 4), placed on the surface heightmap.
        BlockPos p = t.newGuild() ? GuildHall.local(t, new BlockPos(-5, 0, 4)) : t.center.m_7918_(4, 0, 4);
        return new BlockPos(p.m_123341_(),
                w.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, p.m_123341_(), p.m_123343_()), p.m_123343_());
    }

    /** Spawns Elowen at her home once its chunk is loaded. */
    static void spawnElowen(ServerLevel w, GuildData.Town t, PersonalQuestData.TownState town) {
        // A home stored by WitchHome wins. Otherwise the default spot is used, but only once its
        // column is loaded. Either way the method returns quietly and tick retries 40 ticks later.
        BlockPos home = WitchHome.home(town);
        if (home == null) {
            BlockPos p = t.newGuild() ? GuildHall.local(t, new BlockPos(-5, 0, 4)) : t.center.m_7918_(4, 0, 4);
            if (!w.m_143340_(p)) return;
            home = witchHome(w, t);
        } else if (!w.m_143340_(home)) return;
        ElowenCompanion elowen = TojiContent.ELOWEN.get().m_20615_(w);
        if (elowen == null) return;
        BlockPos at = free(w, home, elowen);
        if (at == null) return;
        elowen.m_7678_(at.m_123341_() + 0.5, at.m_123342_(), at.m_123343_() + 0.5,
                GuildHall.staffYaw(t), 0);
        elowen.getPersistentData().m_128356_("TojiElowenTown", t.id());
        elowen.villageHome(home);
        // A bed is assigned only when WitchHome has one recorded for the town.
        BlockPos bed = WitchHome.bed(town);
        if (bed != null) elowen.assignBed(bed);
        elowen.m_21530_();
        // Registers the witch before adding her. With a UUID already stored, join accepts only
        // that UUID, so a mismatch would cancel the spawn.
        town.witch = elowen.m_20148_();
        data(w).m_77762_();
        w.m_7967_(elowen);
        w.m_8767_(ParticleTypes.f_123771_, elowen.m_20185_(), elowen.m_20186_() + 1, elowen.m_20189_(),
                30, 0.5, 0.8, 0.5, 0.05);
        w.m_8767_(ParticleTypes.f_123755_, elowen.m_20185_(), elowen.m_20186_() + 0.6, elowen.m_20189_(),
                16, 0.4, 0.5, 0.4, 0.02);
        w.m_5594_(null, at, SoundEvents.f_12052_, SoundSource.NEUTRAL, 1f, 1.1f);
    }

    /** The merchant's spot in front of the guild. */
    static BlockPos merchantSpot(ServerLevel w, GuildData.Town t) {
        // Hall-local offset (-4, 0, 20) for a new guild, centre plus (-4, 0, 6) otherwise. Y is
        // not adjusted here.
        return t.newGuild() ? GuildHall.local(t, new BlockPos(-4, 0, 20)) : t.center.m_7918_(-4, 0, 6);
    }

    /**
     * Spawns the merchant at his saved spot once it is loaded; on his first
     * arrival nearby players are told.
     */
    static void spawnMerchant(ServerLevel w, GuildData.Town t, PersonalQuestData.TownState town) {
        BlockPos spot = town.merchantHome;
        // Does nothing until the saved spot is loaded. The spawn is then placed on the heightmap
        // surface above the spot.
        if (!w.m_143340_(spot)) return;
        BlockPos ground = new BlockPos(spot.m_123341_(),
                w.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, spot.m_123341_(), spot.m_123343_()), spot.m_123343_());
        WanderingMerchant m = TojiContent.WANDERING_MERCHANT.get().m_20615_(w);
        if (m == null) return;
        BlockPos at = free(w, ground, m);
        if (at == null) return;
        // Read before town.merchant is overwritten: only a town that has never had a merchant UUID
        // triggers the announcement.
        boolean first = town.merchant == null;
        m.m_7678_(at.m_123341_() + 0.5, at.m_123342_(), at.m_123343_() + 0.5,
                GuildHall.staffYaw(t), 0);
        m.setup(t.id(), WanderingMerchant.SHOP, at, town.merchantRescuer);
        town.merchant = m.m_20148_();
        data(w).m_77762_();
        w.m_7967_(m);
        w.m_8767_(ParticleTypes.f_123796_, m.m_20185_(), m.m_20186_() + 1, m.m_20189_(),
                16, 0.5, 0.8, 0.5, 0.03);
        // Players are told when their squared distance to the merchant is under 48 × 48 = 2304,
        // that is within 48 blocks.
        if (first) for (ServerPlayer p : w.m_6907_())
            if (p.m_20280_(m) < 48 * 48) p.m_213846_(Component.m_237113_(
                            "Bertle has set up shop in front of the guild. His stock changes every day.")
                    .m_130940_(ChatFormatting.AQUA));
    }

    /**
     * Whether every chunk around the guild is loaded and has stayed loaded
     * for at least 100 ticks.
     */
    private static boolean settled(ServerLevel w, GuildData.Town t) {
        BlockPos anchor = GuildHall.anchor(t);
        // A new guild checks its hall bounds grown by 10, an older town a box grown by 16 around
        // its centre. Block coordinates shift by 4 to give chunk coordinates.
        BoundingBox box = t.newGuild() ? GuildHall.bounds(t).m_191961_(10) : new BoundingBox(t.center).m_191961_(16);
        for (int x = box.m_162395_() >> 4; x <= box.m_162399_() >> 4; x++)
            for (int z = box.m_162398_() >> 4; z <= box.m_162401_() >> 4; z++)
                if (!w.m_143340_(new BlockPos(x << 4, anchor == null ? t.center.m_123342_() : anchor.m_123342_(), z << 4))) {
                    // Any unloaded chunk drops the town's ready time, so the 100-tick wait starts
                    // over after the area reloads.
                    Map<Long, Long> map = READY.get(w);
                    if (map != null) map.remove(t.id());
                    return false;
                }
        long now = w.m_46467_();
        // Records the first game time the area was found fully loaded. For example, first seen at
        // 5000 means it returns true from 5100 onward. With checks every 40 ticks that is the
        // fourth check, at 5120.
        return now - READY.computeIfAbsent(w, k -> new HashMap<>()).computeIfAbsent(t.id(), k -> now) >= 100;
    }

    /**
     * Ready times per level, keyed by town id. The weak keys drop a level's entry once nothing
     * else references that level.
     */
    private static final Map<ServerLevel, Map<Long, Long>> READY = new WeakHashMap<>();

    @SubscribeEvent
    public static void tick(TickEvent.ServerTickEvent e) {
        // Only the END phase runs, so each server tick is handled once.
        if (e.phase != TickEvent.Phase.END) return;
        MinecraftServer server = e.getServer();
        // Both modulo checks use the server tick count: petting cleanup runs every 10 ticks, staff
        // upkeep every 40.
        boolean slow = server.m_129921_() % 40 == 0; // The rest runs every two seconds.
        for (ServerLevel w : server.m_129785_()) {
            // Petted cats get up again once their time is over.
            if (server.m_129921_() % 10 == 0) for (ServerPlayer p : w.m_6907_())
                for (Cat cat : w.m_6443_(Cat.class, p.m_20191_().m_82400_(12),
                        c -> c.getPersistentData().m_128441_("TojiPettedUntil")))
                    if (w.m_46467_() > cat.getPersistentData().m_128454_("TojiPettedUntil")) {
                        cat.m_28181_(false);
                        cat.getPersistentData().m_128473_("TojiPettedUntil");
                    }
            if (!slow) continue;
            PersonalQuestData data = PersonalQuestData.get(w);
            if (data.towns().isEmpty()) continue;
            GuildData guilds = GuildData.get(w);
            for (Map.Entry<Long, PersonalQuestData.TownState> entry : data.towns().entrySet()) {
                PersonalQuestData.TownState town = entry.getValue();
                // Skips towns with nothing to maintain: no cats, no horse UUID, no merchant home,
                // and witchHome not 2.
                if (town.cats.isEmpty() && town.horse == null && town.witchHome != 2 && town.merchantHome == null) continue;
                GuildData.Town t = guilds.town(entry.getKey());
                if (t == null) continue;
                BlockPos anchor = GuildHall.anchor(t) == null ? t.center : GuildHall.anchor(t);
                // Upkeep is skipped unless some player is within 96 blocks of the anchor, or of
                // the centre when there is no anchor.
                if (w.m_45924_(anchor.m_123341_(), anchor.m_123342_(), anchor.m_123343_(), 96, false) == null) continue;
                // Only act once the whole guild area is loaded.
                if (!settled(w, t)) continue;
                // floorMod and floorDiv keep the time of day in 0 to 23999 and the day count
                // correct even for negative day time. Night is 13000 to 22999.
                long time = Math.floorMod(w.m_46468_(), 24000L);
                long day = Math.floorDiv(w.m_46468_(), 24000L);
                boolean night = time >= 13000 && time < 23000;
                List<BlockPos> seats = GuildHall.seats(t);
                int index = 0;
                // index walks the records in order, including cats being respawned, so seat i %
                // seats.size() stays tied to the record's position. For example, with 3 seats the
                // fourth record takes seat 0.
                for (CompoundTag record : town.cats) {
                    Entity cat = record.m_128403_("Id") ? w.m_8791_(record.m_128342_("Id")) : null;
                    if (!(cat instanceof Cat c) || !c.m_6084_()) {
                        // The cat is gone or dead.
                        respawnCat(w, t, record);
                        index++;
                        continue;
                    }
                    BlockPos home = BlockPos.m_122022_(record.m_128454_("Home"));
                    boolean benched = c.getPersistentData().m_128471_(BENCH);
                    // At night the cats take a seat; by day they leave it, and strays return home.
                    if (night && !benched && !seats.isEmpty() && !c.m_20159_()) {
                        BlockPos at = free(w, seats.get(index % seats.size()), c);
                        if (at != null) {
                            c.m_6021_(at.m_123341_() + 0.5, at.m_123342_(), at.m_123343_() + 0.5);
                            c.getPersistentData().m_128379_(BENCH, true);
                        }
                    } else if (!night && benched) {
                        c.getPersistentData().m_128473_(BENCH);
                    } else if (!benched && c.m_20183_().m_123331_(home) > 400 && !c.m_20159_()) {
                        BlockPos at = free(w, home, c);
                        if (at != null) c.m_6021_(at.m_123341_() + 0.5, at.m_123342_(), at.m_123343_() + 0.5);
                    }
                    // At most one gift per town per day. The first live cat seen before time 6000
                    // gives it, and catGiftDay is saved before the gift so later cats in the same
                    // pass skip it.
                    if (!night && time < 6000 && town.catGiftDay != day) {
                        town.catGiftDay = day;
                        data.m_77762_();
                        gift(w, t, c);
                    }
                    index++;
                }
                // The horse.
                if (town.horse != null) {
                    Entity horse = w.m_8791_(town.horse);
                    if (!(horse instanceof AbstractHorse h) || !h.m_6084_()) spawnHorse(w, t, town);
                    else if (!h.m_20160_() && t.newGuild() && GuildHall.bounds(t).m_191961_(1).m_71051_(h.m_20183_())) {
                        BlockPos at = paddock(w, t);
                        h.m_6021_(at.m_123341_() + 0.5, at.m_123342_(), at.m_123343_() + 0.5);
                    }
                }
                // The witch.
                if (town.witchHome == 2) {
                    Entity witch = town.witch == null ? null : w.m_8791_(town.witch);
                    // A WiseWitch found under the witch UUID is removed and the slot cleared, so
                    // spawnElowen can fill it on this same pass.
                    if (witch instanceof WiseWitch legacy) {legacy.m_146870_(); town.witch = null;data(w).m_77762_();}
                    if (witch instanceof ElowenCompanion elowen && elowen.m_6084_() && IsaCompanion.hirer(elowen) == null) {
                        BlockPos home = WitchHome.home(town);
                        // A witch with no hirer is moved home whenever she has no restriction or
                        // it differs from the WitchHome position.
                        if (home != null && (!elowen.m_21536_() || !elowen.m_21534_().equals(home)))
                            elowen.moveHome(home, WitchHome.bed(town));
                    }
                    // witchBack holds a game time set by witchAway or elowenFell. Until the game
                    // time reaches it, no new witch is spawned.
                    if (town.witch == null && w.m_46467_() >= town.witchBack) spawnElowen(w, t, town);
                }
                // The merchant.
                if (town.merchantHome != null) {
                    Entity m = town.merchant == null ? null : w.m_8791_(town.merchant);
                    if (!(m instanceof WanderingMerchant) || !m.m_6084_()) spawnMerchant(w, t, town);
                }
            }
        }
    }

    /** The witch is away until {@code until}; she is respawned after that. */
    static void witchAway(ServerLevel w, long townId, long until) {
        // townIfPresent does not create a town, so an unknown id leaves the data untouched.
        PersonalQuestData.TownState town = PersonalQuestData.get(w).townIfPresent(townId);
        if (town != null) {
            town.witch = null;
            town.witchBack = until;
            PersonalQuestData.get(w).m_77762_();
        }
    }

    // ── barn-staff lifecycle ─────────────────────────────────────────────────

    @SubscribeEvent
    public static void join(EntityJoinLevelEvent e) {
        // Cancelling here stops the entity from joining the level. Entities that are not staff
        // pass through untouched.
        if (!(e.getLevel() instanceof ServerLevel w)) return;
        Entity entity = e.getEntity();
        CompoundTag tag = entity.getPersistentData();
        if (entity instanceof Cat cat && tag.m_128441_(CAT)) {
            PersonalQuestData.TownState town = PersonalQuestData.get(w).townIfPresent(tag.m_128454_(CAT));
            // A guild cat joins only if some record of its town holds its current UUID. An
            // accepted cat gets its goals rebuilt from its stored home, since goals are not saved
            // with the entity.
            boolean known = town != null && town.cats.stream()
                    .anyMatch(r -> r.m_128403_("Id") && r.m_128342_("Id").equals(cat.m_20148_()));
            if (!known) e.setCanceled(true);
            else catGoals(cat, BlockPos.m_122022_(tag.m_128454_(CAT_HOME)));
        } else if (entity instanceof AbstractHorse h && tag.m_128441_(HORSE_TAG)) {
            PersonalQuestData.TownState town = PersonalQuestData.get(w).townIfPresent(tag.m_128454_(HORSE_TAG));
            // Only the UUID stored in town.horse may join, which removes older copies after
            // callHorse or spawnHorse replaced the horse.
            if (town == null || !h.m_20148_().equals(town.horse)) e.setCanceled(true);
            else horseGoals(h, BlockPos.m_122022_(tag.m_128454_(HORSE_HOME)));
        } else if (entity instanceof WiseWitch witch
                && witch.townId() != 0 && !witch.inTrial()) {
            // Only the town's registered witch may join; others are culled.
            PersonalQuestData.TownState town = PersonalQuestData.get(w).townIfPresent(witch.townId());
            if (town == null || !witch.m_20148_().equals(town.witch)) e.setCanceled(true);
        } else if (entity instanceof ElowenCompanion elowen && tag.m_128441_("TojiElowenTown")) {
            PersonalQuestData.TownState town = PersonalQuestData.get(w).townIfPresent(elowen.townId());
            if (town != null) {
                // When the town has witchHome 2 and no witch UUID, the first tagged witch to load
                // is adopted. Any other witch is cancelled when a different UUID is stored. If the
                // town is unknown, nothing is checked.
                if (town.witch == null && town.witchHome == 2) {
                    // No witch registered yet: this Elowen becomes the town's witch.
                    town.witch = elowen.m_20148_();
                    PersonalQuestData.get(w).m_77762_();
                } else if (!elowen.m_20148_().equals(town.witch)) e.setCanceled(true);
            }
        } else if (entity instanceof WanderingMerchant m
                && m.mode() == WanderingMerchant.SHOP && m.townId() != 0) {
            // Only the town's registered merchant may join.
            PersonalQuestData.TownState town = PersonalQuestData.get(w).townIfPresent(m.townId());
            if (town == null || !m.m_20148_().equals(town.merchant)) e.setCanceled(true);
        }
    }

    // ── interaction ──────────────────────────

    /**
     * Right-clicking a guild cat pets it instead of the vanilla interaction;
     * the guild horse can't be opened or have its tack changed.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void interact(PlayerInteractEvent.EntityInteract e) {
        Entity target = e.getTarget();
        if (!(e.getLevel() instanceof ServerLevel) || !(e.getEntity() instanceof ServerPlayer p)) return;
        // Cancelling with SUCCESS replaces the normal cat interaction. The event is cancelled for
        // both hands but petting runs only for the main hand, so one click pets once.
        if (target instanceof Cat cat && guildCat(cat)) {
            e.setCanceled(true);
            e.setCancellationResult(InteractionResult.SUCCESS);
            if (e.getHand() == InteractionHand.MAIN_HAND) pet(cat, p);
        } else if (target instanceof AbstractHorse h
                && (h.getPersistentData().m_128441_(HORSE_TAG)
                && (p.m_36341_()
                        || p.m_21120_(e.getHand()).m_150930_(Items.f_42655_)
                        || p.m_21120_(e.getHand()).m_150930_(Items.f_42656_)
                        || p.m_21120_(e.getHand()).m_41720_() instanceof HorseArmorItem))) {
            e.setCanceled(true);
            e.setCancellationResult(InteractionResult.SUCCESS);
            if (e.getHand() == InteractionHand.MAIN_HAND)
                p.m_5661_(Component.m_237113_(
                        "Antares belongs to Mira. Ride him as much as you like, but leave his tack alone!"), true);
        }
    }

    /** When the town's Elowen dies she returns 6000 ticks later. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void elowenFell(LivingDeathEvent e) {
        // At LOWEST priority, a death cancelled by another handler is ignored. Only the town's
        // registered witch starts the 6000-tick wait before spawnElowen brings her back.
        if (!e.isCanceled() && e.getEntity() instanceof ElowenCompanion elowen
                && elowen.m_9236_() instanceof ServerLevel w) {
            PersonalQuestData.TownState town = PersonalQuestData.get(w).townIfPresent(elowen.townId());
            if (town != null && elowen.m_20148_().equals(town.witch)) {
                town.witch = null;
                town.witchBack = w.m_46467_() + 6000L;
                PersonalQuestData.get(w).m_77762_();
            }
        }
    }

    /**
     * The static maps outlive a server session. Old game times left in PETTED or READY would
     * otherwise carry into the next world loaded in the same process.
     */
    public static void clear() {
        PETTED.clear();
        COMFORTED.clear();
        READY.clear();
    }

    @SubscribeEvent
    public static void stopped(ServerStoppedEvent e) {
        clear();
    }

    private GuildPets() {}
}

/*
 * Persists per-owner companion state for the mod: which dog is each owner's current companion, one
 * pending death record per owner, and a temporary storm whose earlier weather values are kept for
 * later restoring. Every caller goes through get, which resolves any level to the overworld's
 * storage under one key, so all dimensions share one instance. At the end of each server tick,
 * serverTick asks that instance to check whether the storm has run out and to put the saved
 * weather back. Saving and loading mirror each other through the same tag names.
 */
package nl.dorranor.toji.village;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.storage.ServerLevelData;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "tojisurvival")
public final class SocietyCompanions extends SavedData {
    /**
     * The killer is optional and is null when none was given.
     */
    public record Death(UUID dog, @Nullable UUID killer) {}
    /**
     * Keyed by owner, so an owner holds at most one death; a newer record replaces the older one.
     */
    private final Map<UUID, Death> pending = new HashMap<>();
    private final Map<UUID, UUID> companions = new HashMap<>();
    /**
     * Zero is the sentinel for no active storm.
     */
    private long stormUntil;
    private boolean previousRain;
    private boolean previousThunder;
    private int previousRainTime;
    private int previousThunderTime;
    private int previousClearTime;

    /**
     * An owner with no registered dog accepts any dog as current.
     */
    public boolean isCurrent(UUID owner, UUID dog) {
        UUID current = companions.get(owner);
        return current == null || current.equals(dog);
    }

    public void companion(UUID owner, UUID dog) {
        // put returns the previous dog, so this branch runs on a change or on a first
        // registration, since equals(null) is false.
        if (!dog.equals(companions.put(owner, dog))) {
            Death stored = pending.get(owner);
            // Drops a pending death that belongs to a different dog, so a later take for the old
            // dog returns null.
            if (stored != null && !stored.dog().equals(dog)) pending.remove(owner);
            m_77762_();
        }
    }

    public void startStorm(ServerLevel source, int durationTicks) {
        ServerLevel level = source.m_7654_().m_129783_();
        ServerLevelData data = (ServerLevelData) level.m_6106_();
        // Weather is captured only when no storm is running, so extending a storm does not
        // overwrite the saved values with stormy ones.
        if (stormUntil == 0L) {
            previousRain = data.m_6533_();
            previousThunder = data.m_6534_();
            previousRainTime = data.m_6531_();
            previousThunderTime = data.m_6558_();
            previousClearTime = data.m_6537_();
        }
        // Taking the maximum means a shorter request never cuts a running storm short: with
        // stormUntil 1000, current time 500 and duration 200, it stays 1000.
        stormUntil = Math.max(stormUntil, level.m_46467_() + durationTicks);
        // The remaining span is clamped to the int range the call takes.
        level.m_8606_(0, (int) Math.min(Integer.MAX_VALUE, stormUntil - level.m_46467_()), true, true);
        long dayTime = Math.floorMod(level.m_46468_(), 24000L);
        // Outside the 13000 to 23000 window of a 24000 cycle, time is moved forward to offset
        // 18000: 6000 gains 12000, and 23500 gains floorMod(-5500, 24000), which is 18500.
        if (dayTime < 13000L || dayTime >= 23000L) {
            level.m_8615_(level.m_46468_() + Math.floorMod(18000L - dayTime, 24000L));
        }
        m_77762_();
    }

    public void tickWeather(ServerLevel level) {
        // Nothing happens until the deadline; the restore then runs once, because stormUntil
        // returns to zero.
        if (stormUntil == 0L || level.m_46467_() < stormUntil) return;
        ServerLevelData data = (ServerLevelData) level.m_6106_();
        data.m_5565_(previousRain);
        data.m_5557_(previousThunder);
        data.m_6399_(previousRainTime);
        data.m_6398_(previousThunderTime);
        data.m_6393_(previousClearTime);
        stormUntil = 0L;
        m_77762_();
    }

    @SubscribeEvent
    public static void serverTick(TickEvent.ServerTickEvent event) {
        // Only the END phase passes, so the check runs once per tick.
        if (event.phase != TickEvent.Phase.END) return;
        ServerLevel overworld = event.getServer().m_129783_();
        get(overworld).tickWeather(overworld);
    }

    public static SocietyCompanions get(ServerLevel source) {
        ServerLevel overworld = source.m_7654_().m_129783_();
        return overworld.m_8895_().m_164861_(
            SocietyCompanions::load, SocietyCompanions::new, "tojisurvival_society_companions");
    }

    public void record(UUID owner, UUID dog, @Nullable UUID killer) {
        pending.put(owner, new Death(dog, killer));
        m_77762_();
    }

    /**
     * A record for a different dog is left in place and null is returned.
     */
    @Nullable public Death take(UUID owner, UUID dog) {
        Death death = pending.get(owner);
        if (death == null || !death.dog().equals(dog)) return null;
        pending.remove(owner);
        m_77762_();
        return death;
    }

    public static SocietyCompanions load(CompoundTag tag) {
        SocietyCompanions result = new SocietyCompanions();
        ListTag currentDogs = tag.m_128437_("Companions", Tag.TAG_COMPOUND);
        for (int i = 0; i < currentDogs.size(); i++) {
            CompoundTag dog = currentDogs.m_128728_(i);
            // Entries missing either UUID are skipped rather than stored half-filled.
            if (dog.m_128403_("Owner") && dog.m_128403_("Dog")) {
                result.companions.put(dog.m_128342_("Owner"), dog.m_128342_("Dog"));
            }
        }
        result.stormUntil = tag.m_128454_("StormUntil");
        result.previousRain = tag.m_128471_("PreviousRain");
        result.previousThunder = tag.m_128471_("PreviousThunder");
        result.previousRainTime = tag.m_128451_("PreviousRainTime");
        result.previousThunderTime = tag.m_128451_("PreviousThunderTime");
        result.previousClearTime = tag.m_128451_("PreviousClearTime");
        ListTag deaths = tag.m_128437_("Deaths", Tag.TAG_COMPOUND);
        for (int i = 0; i < deaths.size(); i++) {
            CompoundTag death = deaths.m_128728_(i);
            if (death.m_128403_("Owner") && death.m_128403_("Dog")) {
                result.pending.put(death.m_128342_("Owner"), new Death(
                    death.m_128342_("Dog"),
                    death.m_128403_("Killer") ? death.m_128342_("Killer") : null
                ));
            }
        }
        return result;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        ListTag currentDogs = new ListTag();
        companions.forEach((owner, dog) -> {
            CompoundTag entry = new CompoundTag();
            entry.m_128362_("Owner", owner);
            entry.m_128362_("Dog", dog);
            currentDogs.add(entry);
        });
        tag.m_128365_("Companions", currentDogs);
        tag.m_128356_("StormUntil", stormUntil);
        tag.m_128379_("PreviousRain", previousRain);
        tag.m_128379_("PreviousThunder", previousThunder);
        tag.m_128405_("PreviousRainTime", previousRainTime);
        tag.m_128405_("PreviousThunderTime", previousThunderTime);
        tag.m_128405_("PreviousClearTime", previousClearTime);
        ListTag deaths = new ListTag();
        pending.forEach((owner, death) -> {
            CompoundTag entry = new CompoundTag();
            entry.m_128362_("Owner", owner);
            entry.m_128362_("Dog", death.dog());
            // Killer is written only when present; load reads its absence back as null.
            if (death.killer() != null) entry.m_128362_("Killer", death.killer());
            deaths.add(entry);
        });
        tag.m_128365_("Deaths", deaths);
        return tag;
    }
}

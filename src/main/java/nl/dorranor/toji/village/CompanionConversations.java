/*
 * Keeps the bond talk of a hired SorcererHead in its persistent data. boss stores up to five boss
 * wins, and tick watches for a night spent sleeping beside the owner and calls morning. milestone
 * later turns either queued item into two lines of speech for the hirer: celebrations come before
 * the morning talk, oldest first, and each item is consumed when told. nearby picks the heads near
 * a player that qualify for such talk.
 */
package nl.dorranor.toji.village;

import java.util.List;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

public final class CompanionConversations {
    /**
     * Appends a boss win with its heart count. Once the list passes five entries the oldest are
     * dropped, so a sixth win pushes out the first. The heart value is stored as given and is only
     * clamped when milestone reads it.
     */
    public static void boss(SorcererHead npc, String bossType, int hearts) {
        CompoundTag data = npc.getPersistentData();
        ListTag celebrations = data.m_128437_("BondCelebrations", Tag.TAG_COMPOUND);
        CompoundTag entry = new CompoundTag();
        entry.m_128359_("Boss", bossType);
        entry.m_128405_("Heart", hearts);
        celebrations.add(entry);
        while (celebrations.size() > 5) {
            celebrations.remove(0);
        }
        data.m_128365_("BondCelebrations", celebrations);
    }

    public static List<String> milestone(SorcererHead npc, ServerPlayer player) {
        // Only the hirer hears these lines. Null means nothing to say, the same result as an empty
        // queue with no morning flag.
        if (!player.m_20148_().equals(IsaCompanion.hirer(npc))) {
            return null;
        }
        CompoundTag data = npc.getPersistentData();
        ListTag celebrations = data.m_128437_("BondCelebrations", Tag.TAG_COMPOUND);
        // A queued boss celebration is told before the morning line
        if (!celebrations.isEmpty()) {
            // Index 0 is the oldest entry, so celebrations play in the order boss recorded them.
            // The shortened list is written back so each one is told once.
            CompoundTag event = celebrations.m_128728_(0);
            celebrations.remove(0);
            data.m_128365_("BondCelebrations", celebrations);
            // Clamps the stored count to 1..5 to pick a line: 7 becomes 5 and index 4, while 0
            // becomes 1 and index 0.
            int heart = Math.max(1, Math.min(5, event.m_128451_("Heart")));
            String[] lizzy = {
                    "We defeated %s. Adequate work, partner. Yes, partner. Don't make me repeat it.",
                    "%s is down! Stay near me next time. It would be inconvenient to lose you.",
                    "That was %s? Hah! We make a terrifying team. I may have enjoyed that.",
                    "We beat %s together. I trust you with my back. That's worth more than my crown.",
                    "%s never stood a chance against us. Stay by my side. That is... a request, this time."
            };
            String[] isa = {
                    "We did it. %s is down. I'd like to train with you again, colleague.",
                    "We beat %s together. I caught myself looking forward to seeing you after the fight.",
                    "%s is defeated. I trust you. That feels stronger than any technique I've learned.",
                    "After %s, I realized home has started to mean wherever you are.",
                    "We faced %s together. Becoming stronger matters to me, but coming back to you matters most."
            };
            String payoff = npc instanceof Lizzy
                    ? "If you tell anyone I smiled, I will deny it."
                    : "Thank you for growing with me.";
            // Returns two lines: the chosen template with the boss name in place of %s, then the
            // heart count such as "3 hearts. " followed by the payoff.
            return List.of(String.format(npc instanceof Lizzy ? lizzy[heart - 1] : isa[heart - 1],
                    event.m_128461_("Boss")), heart + " hearts. " + payoff);
        }
        // The flag set by morning is removed on first read, so the morning talk is given once per
        // qualifying night.
        if (data.m_128471_("BondMorning")) {
            data.m_128473_("BondMorning");
            return npc instanceof Lizzy
                    ? List.of("You stayed beside me all night. Your queen slept... rather well.",
                    "The warm side of the bed is reserved for you. Tell no one.")
                    : List.of("Good morning. Waking up beside you made it very hard to get up for training.",
                    "I could get used to that. Actually, I think I already have.");
        }
        return null;
    }

    public static List<SorcererHead> nearby(ServerPlayer player) {
        // Searches a box grown by 24 around the player. It keeps heads hired by this player with
        // at least 5 hearts that pass m_6084_, are not under attack or self-healing, and are not
        // flagged by m_20159_.
        return player.m_284548_().m_6443_(SorcererHead.class,
                player.m_20191_().m_82400_(24.0D), head
                        -> player.m_20148_().equals(IsaCompanion.hirer(head))
                        && RoxxyBond.hearts(head) >= 5 && head.m_6084_()
                        && !head.underAttack() && !head.selfHealing()
                        && !head.m_20159_());
    }

    public static void morning(SorcererHead npc) {
        // Sets the flag that milestone consumes and a particle deadline 120 past the current
        // m_46467_ value, which tick reads.
        npc.getPersistentData().m_128379_("BondMorning", true);
        npc.getPersistentData().m_128356_("BondMorningHeartsUntil",
                npc.m_9236_().m_46467_() + 120L);
    }

    public static void tick(SorcererHead npc) {
        // Client-side copies return here, so all bond keys are changed on the server only.
        if (!(npc.m_9236_() instanceof ServerLevel level)) {
            return;
        }
        CompoundTag data = npc.getPersistentData();
        // Track shared sleep; once it ends after long enough and the owner is awake, queue the morning talk
        boolean sleeping = RoxxyBond.sleepingWithOwner(npc);
        if (sleeping) {
            if (!data.m_128441_("BondSleepStarted")) {
                data.m_128356_("BondSleepStarted", level.m_46467_());
            }
        } else if (data.m_128441_("BondSleepStarted")) {
            // Duration is measured when sleep ends, and the start key is removed at once, so each
            // night is judged a single time. A 40-tick nap is dropped, while 60 or more can queue
            // the morning.
            long duration = level.m_46467_() - data.m_128454_("BondSleepStarted");
            data.m_128473_("BondSleepStarted");
            ServerPlayer owner = IsaCompanion.owner(npc);
            if (duration >= 60L && owner != null && owner.m_6084_() && !owner.m_5803_()
                    && RoxxyBond.hearts(npc) >= 5 && !npc.underAttack()) {
                morning(npc);
            }
        }
        // On every 12th value of f_19797_, while level time is still before the deadline from
        // morning, two particles spawn about 1.5 above the head.
        if (npc.f_19797_ % 12 == 0 && level.m_46467_() < data.m_128454_("BondMorningHeartsUntil")) {
            level.m_8767_(ParticleTypes.f_123750_, npc.m_20185_(), npc.m_20186_() + 1.5D, npc.m_20189_(),
                    2, 0.4D, 0.45D, 0.4D, 0.01D);
        }
    }

    private CompanionConversations() {
    }
}

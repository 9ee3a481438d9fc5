package nl.dorranor.toji.faces;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.common.Tags;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import nl.dorranor.toji.guild.Barmaid;
import nl.dorranor.toji.guild.GuildClerk;
import nl.dorranor.toji.guild.GuildData;
import nl.dorranor.toji.guild.GuildService;
import nl.dorranor.toji.guild.Innkeeper;
import nl.dorranor.toji.guild.PersonalQuests;
import nl.dorranor.toji.guild.WiseWitch;
import nl.dorranor.toji.progression.UpgradeBosses;
import nl.dorranor.toji.village.IsaCompanion;
import nl.dorranor.toji.village.NpcAttention;
import nl.dorranor.toji.village.RoxxyBond;
import nl.dorranor.toji.village.SorcererHead;

/**
 * Picks every NPC's face from its current state: a forced face first, then per-kind rules
 * for companions, witches, inn staff and guild receptionists. Timed beats are stored as
 * game-time deadlines in the entity's persistent data.
 *
 * Triggers:
 *  • Talking to a companion or witch shows a wink.
 *  • Fighting (or being possessed / casting) shows anger.
 *  • A boss dying near a hired companion's owner makes the companion overjoyed for a while.
 */
@Mod.EventBusSubscriber(modid = "tojisurvival")
public final class FaceExpressions {

    public static final int HAPPY_HEARTS = 3;
    /**
     * Counts are in ticks at 20 per second: 80 is four seconds, 20 * 60 one minute, 20 * 30 half a
     * minute.
     */
    public static final int WINK_TICKS = 80;
    public static final int HELPED_TICKS = 20 * 60;
    public static final int BOSS_TICKS = 20 * 30;

    /** Tick interval between face updates; receptionists re-check less often than everyone else. */
    private static final int SCAN = 10;
    private static final int RECEPTIONIST_SCAN = 40;
    private static final int BOSS_RANGE = 48;
    private static final int OWNER_RANGE = 64;
    private static final int COUNTER_RANGE = 6; // how close a player must be to count as a customer
    // Admin-forced face, persisted in the entity's data.
    private static final String FORCED = "TojiFaceForced";
    private static final String FORCED_UNTIL = "TojiFaceForcedUntil";

    /**
     * There is one deadline key per expression, e.g. "TojiFaceOVERJOYEDUntil". Renaming a constant
     * orphans its saved deadline.
     */
    private static String until(FaceExpression e) { return "TojiFace" + e.name() + "Until"; }

    /** Shows a face for the given number of ticks. */
    public static void show(Entity npc, FaceExpression face, int ticks) {
        if (!(npc instanceof FaceExpression.Holder) || npc.m_9236_().f_46443_) return;
        // The new deadline is the current time plus ticks, and it overwrites any earlier one
        // instead of extending it.
        npc.getPersistentData().m_128356_(until(face), npc.m_9236_().m_46467_() + ticks);
        update(npc);
    }

    /** Admin override: forces this face for the given number of ticks (ticks <= 0 clears it). */
    public static void force(Entity npc, FaceExpression face, int ticks) {
        if (!(npc instanceof FaceExpression.Holder) || npc.m_9236_().f_46443_) return;
        // The face is stored by ordinal, which is why FaceExpression constants must never be
        // reordered.
        npc.getPersistentData().m_128405_(FORCED, face.ordinal());
        // A deadline of 0 is never ahead of the current time, so choose skips the stored face.
        npc.getPersistentData().m_128356_(FORCED_UNTIL, ticks <= 0 ? 0 : npc.m_9236_().m_46467_() + ticks);
        // Updating at once makes the change show without waiting for the next scan.
        update(npc);
    }

    public static boolean active(Entity npc, FaceExpression face) {
        return npc.m_9236_().m_46467_() < npc.getPersistentData().m_128454_(until(face));
    }

    public static void tick(Entity npc) {
        if (npc.m_9236_().f_46443_) return;
        // Innkeepers use SCAN even when they are also GuildClerks. Only other clerks use the
        // slower RECEPTIONIST_SCAN.
        int every = npc instanceof GuildClerk && !(npc instanceof Innkeeper) ? RECEPTIONIST_SCAN : SCAN;
        // Fires once every `every` steps of the sum. The added term shifts which step that is for
        // each NPC.
        if ((npc.f_19797_ + npc.m_19879_()) % every == 0) update(npc);
    }

    /** Re-picks the face and stores it when it changed. */
    public static void update(Entity npc) {
        if (!(npc instanceof FaceExpression.Holder holder)
                || !(npc.m_9236_() instanceof ServerLevel) || !npc.m_6084_()) return;
        FaceExpression next = choose(npc);
        // The setter is called only on a change, not on every scan.
        if (next != holder.faceExpression()) holder.faceExpression(next);
    }

    public static FaceExpression choose(Entity npc) {
        CompoundTag data = npc.getPersistentData();
        // A forced face outranks every automatic rule until it expires.
        if (npc.m_9236_().m_46467_() < data.m_128454_(FORCED_UNTIL)) return FaceExpression.of(data.m_128451_(FORCED));
        // The first matching instanceof wins, so an NPC of several kinds gets the earliest rule.
        if (npc instanceof SorcererHead s) return companion(s);
        if (npc instanceof WiseWitch w) return witch(w);
        if (npc instanceof Innkeeper i) return staff(i);
        if (npc instanceof GuildClerk g) return receptionist(g);
        return FaceExpression.NEUTRAL;
    }

    /** True while the NPC has a player's attention or a talk latch is still running. */
    private static boolean talking(Entity npc) {
        return NpcAttention.focused(npc)
                || npc.m_9236_().m_46467_() < npc.getPersistentData().m_128454_("TojiTalkingUntil");
    }

    private static FaceExpression companion(SorcererHead npc) {
        // Priority runs wink, then anger, then boss joy, then hearts, so talking hides anger.
        if (talking(npc)) return FaceExpression.WINK;
        if (npc.possessed() || npc.inBattle()) return FaceExpression.ANGRY;
        if (active(npc, FaceExpression.OVERJOYED)) return FaceExpression.OVERJOYED;
        // With HAPPY_HEARTS at 3, three or more hearts give HAPPY.
        return RoxxyBond.hearts(npc) >= HAPPY_HEARTS ? FaceExpression.HAPPY : FaceExpression.NEUTRAL;
    }

    private static FaceExpression witch(WiseWitch npc) {
        if (talking(npc)) return FaceExpression.WINK;
        // A target counts only while it is present and passes m_6084_.
        if (npc.casting() || (npc.m_5448_() != null && npc.m_5448_().m_6084_())) return FaceExpression.ANGRY;
        return active(npc, FaceExpression.OVERJOYED) ? FaceExpression.OVERJOYED : FaceExpression.NEUTRAL;
    }

    private static FaceExpression staff(Innkeeper npc) {
        // Only barmaids show the wink.
        if (npc instanceof Barmaid && active(npc, FaceExpression.WINK)) return FaceExpression.WINK;
        if (active(npc, FaceExpression.OVERJOYED)) return FaceExpression.OVERJOYED;
        ServerPlayer viewer = NpcAttention.viewer(npc);
        // Without an attention holder, the nearest player within COUNTER_RANGE (6) counts if they
        // pass m_6084_ and fail m_5833_.
        if (viewer == null && npc.m_9236_().m_45930_(npc, COUNTER_RANGE) instanceof ServerPlayer near
                && near.m_6084_() && !near.m_5833_()) viewer = near;
        return viewer != null && PersonalQuests.asksForHelp(npc, viewer) ? FaceExpression.TROUBLED : FaceExpression.NEUTRAL;
    }

    private static FaceExpression receptionist(GuildClerk npc) {
        // A null town gives NEUTRAL.
        GuildData.Town town = GuildService.townAt((ServerLevel) npc.m_9236_(), npc.m_20183_());
        // Troubled while the town's new guild is unrepaired and no rebuild has been accepted.
        return town != null && town.newGuild() && !town.guildRepaired && !town.rebuildAccepted()
                ? FaceExpression.TROUBLED : FaceExpression.NEUTRAL;
    }

    /**
     * LOWEST priority runs after the other handlers, so a cancellation by any of them is seen
     * below.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void bossDown(LivingDeathEvent event) {
        LivingEntity dead = event.getEntity();
        if (event.isCanceled() || !(dead.m_9236_() instanceof ServerLevel level)) return;
        // Either tag qualifies. Any other death is ignored.
        if (!dead.m_6095_().m_204039_(UpgradeBosses.TAG)
                && !dead.m_6095_().m_204039_(Tags.EntityTypes.BOSSES)) return;
        for (SorcererHead isa : level.m_6443_(SorcererHead.class,
                dead.m_20191_().m_82400_(BOSS_RANGE), LivingEntity::m_6084_)) {
            if (IsaCompanion.hirer(isa) != null) {
                ServerPlayer owner = IsaCompanion.owner(isa);
                // The owner must be in the same level and at most 64 from the boss. The squared
                // comparison against 64 * 64 = 4096 avoids a square root, and the negated > admits
                // exactly 64.
                if (owner != null && owner.m_6084_() && owner.m_9236_() == level
                        && !(owner.m_20280_(dead) > (double) OWNER_RANGE * OWNER_RANGE)) {
                    // Each qualifying companion gets 600 ticks of OVERJOYED, replacing any
                    // deadline it already had.
                    show(isa, FaceExpression.OVERJOYED, BOSS_TICKS);
                }
            }
        }
    }

    private FaceExpressions() {}
}

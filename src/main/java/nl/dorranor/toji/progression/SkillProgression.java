/*
 * Keeps a per-player skill tree in persistent NBT under PlayerPersisted/TojiSurvival/SkillTree.
 * The tree holds a point balance, a bitmask of unlocked powers, a first-diamonds flag and a list
 * of unique boss ids. Points are earned once for first holding a diamond and once for each new
 * boss, and action() spends them to unlock a power or its evolution; players passing m_7500_ spend
 * nothing. The mutating entry points call initialize() first, which migrates an uninitialized
 * record once, and observeDiamonds and action end by syncing the origin to the client.
 */
package nl.dorranor.toji.progression;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Items;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

import nl.dorranor.toji.abilities.gojo.GojoAbility;
import nl.dorranor.toji.network.TojiNetwork;
import nl.dorranor.toji.origins.OriginState;
import nl.dorranor.toji.origins.PowerRegistry;
import nl.dorranor.toji.origins.PowerSelection;

@Mod.EventBusSubscriber(modid = "tojisurvival")
public final class SkillProgression {
    /**
     * Upper bound for the point balance. points() and each point increase clamp to it.
     */
    public static final int POINT_LIMIT = 1_000_000;

    private static CompoundTag read(Player player) {
        return player.getPersistentData().m_128469_("PlayerPersisted")
                .m_128469_("TojiSurvival").m_128469_("SkillTree");
    }

    /**
     * Puts each nesting level back explicitly, so the SkillTree compound is stored even when the
     * outer compounds were not there when it was read.
     */
    private static void write(Player player, CompoundTag data) {
        CompoundTag persisted = player.getPersistentData().m_128469_("PlayerPersisted");
        CompoundTag power = persisted.m_128469_("TojiSurvival");
        power.m_128365_("SkillTree", data);
        persisted.m_128365_("TojiSurvival", power);
        player.getPersistentData().m_128365_("PlayerPersisted", persisted);
    }

    public static int bit(byte power) {
        // Power n maps to bit n-1: power 1 gives 1 and power 3 gives 4. Zero, negatives and 31 or
        // more give 0, so the sign bit is never used.
        return power > 0 && power < 31 ? 1 << (power - 1) : 0;
    }

    public static boolean branch(byte power) {
        // BASE_HUMAN is always available and is never a branch that can be bought.
        return power != OriginState.BASE_HUMAN && PowerRegistry.valid(power);
    }

    public static int points(Player player) {
        return Math.max(0, Math.min(POINT_LIMIT, read(player).m_128451_("Points")));
    }

    public static int unlockedMask(Player player) {
        // Dropping the sign bit matches bit(), which never produces it.
        return read(player).m_128451_("Unlocked") & Integer.MAX_VALUE;
    }

    public static boolean unlocked(Player player, byte power) {
        // BASE_HUMAN counts as unlocked without any bit.
        return power == OriginState.BASE_HUMAN || (unlockedMask(player) & bit(power)) != 0;
    }

    public static boolean diamondsClaimed(Player player) {
        return read(player).m_128471_("DiamondsClaimed");
    }

    public static int uniqueBosses(Player player) {
        return read(player).m_128437_("Bosses", Tag.TAG_STRING).size();
    }

    public static List<String> bossIds(Player player) {
        ArrayList<String> out = new ArrayList<>();
        for (Tag tag : read(player).m_128437_("Bosses", Tag.TAG_STRING)) out.add(tag.m_7916_());
        return out;
    }

    /**
     * A one-time migration guarded by Version. The current upgrade mask seeds the unlocked set,
     * and the current origin is added when it is a branch; otherwise the player is reset to
     * BASE_HUMAN with upgrades kept. Points start at 0, with no diamond claim and no bosses.
     */
    public static void initialize(ServerPlayer player) {
        CompoundTag data = read(player);
        if (data.m_128451_("Version") >= 1) return;
        byte previous = OriginState.origin(player);
        int unlocked = OriginState.upgradeMask(player);
        if (branch(previous)) unlocked |= bit(previous);
        else OriginState.apply(player, OriginState.BASE_HUMAN, OriginState.upgradeMask(player));
        data.m_128405_("Version", 1);
        data.m_128405_("Unlocked", unlocked);
        data.m_128405_("Points", 0);
        data.m_128379_("DiamondsClaimed", false);
        data.m_128365_("Bosses", new ListTag());
        write(player, data);
    }

    /**
     * Overwrites the tree from the given values, clamping points and dropping the sign bit. The
     * boss count goes to SyncedBossCount, while uniqueBosses and bossIds read the separate Bosses
     * list, which this leaves as it is.
     */
    public static void applySnapshot(Player player, int points, int unlocked,
                                     boolean diamonds, int bossCount) {
        CompoundTag data = read(player);
        data.m_128405_("Version", 1);
        data.m_128405_("Points", Math.max(0, Math.min(POINT_LIMIT, points)));
        data.m_128405_("Unlocked", unlocked & Integer.MAX_VALUE);
        data.m_128379_("DiamondsClaimed", diamonds);
        data.m_128405_("SyncedBossCount", bossCount);
        write(player, data);
    }

    public static boolean observeDiamonds(ServerPlayer player) {
        initialize(player);
        // Returns early for players who fail the m_7500_ or m_5833_ checks or who have already
        // claimed, so this point is paid only once.
        if (player.m_7500_() || player.m_5833_() || diamondsClaimed(player))
            return false;

        boolean found = false;
        // Stops at the first slot holding Items.f_42415_.
        for (int i = 0; i < player.m_150109_().m_6643_(); i++)
            if (player.m_150109_().m_8020_(i).m_150930_(Items.f_42415_)) { found = true; break; }
        if (!found) return false;

        CompoundTag data = read(player);
        data.m_128379_("DiamondsClaimed", true);
        // For example, a balance of 4 becomes 5. At POINT_LIMIT the balance stays put, but the
        // claim is still recorded.
        data.m_128405_("Points", Math.min(POINT_LIMIT, points(player) + 1));
        write(player, data);
        player.m_5661_(Component.m_237115_("skilltree.tojisurvival.first_diamonds"), false);
        TojiNetwork.syncOrigin(player);
        return true;
    }

    public static boolean awardUniqueBoss(ServerPlayer player, EntityType<?> type) {
        initialize(player);
        ResourceLocation key = ForgeRegistries.ENTITY_TYPES.getKey(type);
        // Only types in UpgradeBosses.TAG that have a registry key count.
        if (key == null || !type.m_204039_(UpgradeBosses.TAG)) return false;
        String id = key.toString();
        CompoundTag data = read(player);
        ListTag bosses = data.m_128437_("Bosses", Tag.TAG_STRING);
        // A linear scan on the id string means repeat kills of the same type pay nothing.
        for (Tag tag : bosses) if (tag.m_7916_().equals(id)) return false;
        // The list is capped at 1024 entries; past that, new bosses are neither recorded nor paid.
        if (bosses.size() >= 1024) return false;
        bosses.add(StringTag.m_129297_(id));
        data.m_128365_("Bosses", bosses);
        data.m_128405_("Points", Math.min(POINT_LIMIT, points(player) + 1));
        write(player, data);
        player.m_5661_(Component.m_237110_(
                "skilltree.tojisurvival.boss_point", type.m_20676_()), false);
        return true;
    }

    private static boolean actor(ServerPlayer player) {
        return player.m_6084_() && !player.m_5833_();
    }

    private static void message(ServerPlayer player, String key) {
        player.m_5661_(Component.m_237115_("skilltree.tojisurvival." + key), true);
    }

    private static boolean canPay(ServerPlayer player) {
        // Players passing m_7500_ can always pay; everyone else needs a positive balance.
        return player.m_7500_() || points(player) > 0;
    }

    public static boolean unlockBase(ServerPlayer player, byte power) {
        initialize(player);
        // Fails silently for non-actors, non-branch powers and powers already unlocked; only a
        // missing point sends a message.
        if (!actor(player) || !branch(power) || unlocked(player, power)) return false;
        if (!canPay(player)) { message(player, "need_point"); return false; }
        CompoundTag data = read(player);
        data.m_128405_("Unlocked", unlockedMask(player) | bit(power));
        // canPay guarantees at least one point here, so the deduction never goes below zero.
        if (!player.m_7500_()) data.m_128405_("Points", points(player) - 1);
        write(player, data);
        // Unlocking a power also switches the player to it right away.
        PowerSelection.select(player, power);
        if (power == OriginState.GOJO) GojoAbility.spawn(player);
        return true;
    }

    /**
     * Requires the power to be unlocked and not yet upgraded, and spends one point the same way
     * unlockBase does.
     */
    public static boolean unlockEvolution(ServerPlayer player, byte power) {
        initialize(player);
        // powers 1 and 5 have no evolution
        if (power == OriginState.HUMAN || power == OriginState.MEIDENLIFE || !actor(player) || !branch(power) || !unlocked(player, power)
                || OriginState.upgraded(player, power)) return false;
        if (!canPay(player)) { message(player, "need_point"); return false; }
        CompoundTag data = read(player);
        if (!player.m_7500_()) data.m_128405_("Points", points(player) - 1);
        write(player, data);
        // Keeps the current origin and adds the power's bit to the upgrade mask, so the upgrade is
        // recorded even when the evolved power is not the active one.
        OriginState.apply(player, OriginState.origin(player), OriginState.upgradeMask(player) | bit(power));
        // Then switches to the evolved power, or refreshes it when it is already active so the
        // upgrade takes effect.
        if (OriginState.origin(player) != power) PowerSelection.select(player, power);
        else PowerSelection.refresh(player);
        return true;
    }

    /**
     * Selects the base power and turns the Sukuna branch off if it is on. Fails when select
     * refuses the switch.
     */
    private static boolean activateBase(ServerPlayer player, byte power) {
        if (!actor(player) || !unlocked(player, power)) return false;
        if (OriginState.origin(player) != power && !PowerSelection.select(player, power))
            return false;
        if (SukunaProgress.active(player)) SukunaProgress.toggle(player);
        return true;
    }

    /**
     * Needs both the power and its Sukuna branch unlocked. After selecting the power, it toggles
     * the branch on only when eligible, then returns whether the branch is actually active, since
     * a toggle may not activate it.
     */
    private static boolean activateBranch(ServerPlayer player, byte power) {
        if (!actor(player) || !unlocked(player, power) || !SukunaProgress.unlocked(player, power))
            return false;
        if (OriginState.origin(player) != power && !PowerSelection.select(player, power))
            return false;
        if (!SukunaProgress.eligible(player)) return false;
        if (!SukunaProgress.active(player)) SukunaProgress.toggle(player);
        return SukunaProgress.active(player);
    }

    /**
     * Codes 0 to 3 mean unlock, evolve, activate base and activate branch; any other code fails.
     * The client is synced whatever the outcome.
     */
    public static boolean action(ServerPlayer player, int action, byte power) {
        initialize(player);
        boolean result = switch (action) {
            case 0 -> unlockBase(player, power);
            case 1 -> unlockEvolution(player, power);
            case 2 -> activateBase(player, power);
            case 3 -> activateBranch(player, power);
            default -> false;
        };
        TojiNetwork.syncOrigin(player);
        return result;
    }

    @SubscribeEvent
    public static void login(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) TojiNetwork.syncOrigin(player);
    }

    @SubscribeEvent
    public static void tick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END
                || !(event.player instanceof ServerPlayer player) || !player.m_6084_()) return;
        // initialize runs every tick but returns at once after the first migration; the diamond
        // scan runs only every 10 ticks.
        initialize(player);
        if (player.f_19797_ % 10 == 0) observeDiamonds(player);
    }
}

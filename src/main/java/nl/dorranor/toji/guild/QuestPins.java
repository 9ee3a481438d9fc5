/*
 * Stores each player's quest pins, at most three, in the player's persistent data and pushes them
 * to that player as a QuestPinsPacket. set applies a numbered pin or unpin request and then always
 * answers with a forced sync. sync rechecks every stored pin, drops ones whose dimension id cannot
 * be parsed, whose town the player no longer belongs to or whose quest is gone, and sends the
 * resulting rows. The tick handler resyncs once every 20 ticks without forcing, so a packet goes
 * out only when the rows changed. SENT, ACK and REVISION hold per-player send state in memory and
 * are cleared on logout and on server stop.
 */
package nl.dorranor.toji.guild;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.PacketDistributor;

import nl.dorranor.toji.network.QuestPinsPacket;
import nl.dorranor.toji.network.TojiNetwork;

@Mod.EventBusSubscriber(modid = "tojisurvival")
public final class QuestPins {
    /**
     * Text of the last rows sent to each player, compared to skip unchanged resends.
     */
    private static final Map<UUID, String> SENT = new HashMap<>();
    /**
     * Highest request number accepted per player, echoed back as Acknowledged.
     */
    private static final Map<UUID, Long> ACK = new HashMap<>();
    /**
     * Per-player send counter, raised before every packet so that each packet carries a higher
     * Revision than the one before.
     */
    private static final Map<UUID, Long> REVISION = new HashMap<>();

    private static ListTag saved(ServerPlayer p) {
        return p.getPersistentData().m_128469_("PlayerPersisted")
                .m_128469_("TojiSurvival").m_128437_("QuestPins", Tag.TAG_COMPOUND).m_6426_();
    }

    /**
     * Puts each level of the path back, because a compound that was missing when read is not
     * attached to its parent, and edits to it would otherwise be lost.
     */
    private static void save(ServerPlayer p, ListTag pins) {
        var root = p.getPersistentData().m_128469_("PlayerPersisted");
        var d = root.m_128469_("TojiSurvival");
        d.m_128365_("QuestPins", pins);
        root.m_128365_("TojiSurvival", d);
        p.getPersistentData().m_128365_("PlayerPersisted", root);
    }

    private static boolean match(CompoundTag n, String dim, long town, String id) {
        return n.m_128461_("Dimension").equals(dim)
                && n.m_128454_("TownId") == town
                && n.m_128461_("PinId").equals(id);
    }

    /**
     * A request must be positive and newer than the last accepted one, and a repeated or stale
     * number only triggers a resync. For example, with ACK at 5, request 5 is ignored and request
     * 6 is applied. The number is recorded before applying, and the finally block syncs even when
     * setRequested returns early or throws.
     */
    public static void set(ServerPlayer p, String dim, long townId, String id, boolean pin, long request) {
        if (request <= 0 || request <= ACK.getOrDefault(p.m_20148_(), 0L)) { sync(p, true); return; }
        ACK.put(p.m_20148_(), request);
        try { setRequested(p, dim, townId, id, pin); } finally { sync(p, true); }
    }

    private static void setRequested(ServerPlayer p, String dim, long townId, String id, boolean pin) {
        // Rejects an empty id and over-long dimension or pin ids before anything is read.
        if (dim.length() > 100 || id.isEmpty() || id.length() > 100) return;
        ListTag pins = saved(p);
        boolean present = false;
        // Walks backwards so that removing index i does not shift entries still to be visited.
        // Unpinning removes every matching entry.
        for (int i = pins.size() - 1; i >= 0; i--) {
            if (match(pins.m_128728_(i), dim, townId, id)) {
                present = true;
                if (!pin) pins.remove(i);
            }
        }
        if (!pin) {
            save(p, pins);
            return;
        }
        if (present) return;
        if (pins.size() >= 3) {
            p.m_5661_(Component.m_237113_("You can pin three quests. Unpin one first."), true);
            return;
        }
        var loc = ResourceLocation.m_135820_(dim);
        if (loc == null) return;
        var world = p.f_8924_.m_129880_(ResourceKey.m_135785_(Registries.f_256858_, loc));
        // A legendary pin may point to another dimension, but any other pin must be in the
        // player's current level.
        if (world == null || world != p.m_284548_() && !id.startsWith("legendary:")) return;
        var town = GuildData.get(world).town(townId);
        if (town == null || !town.players.containsKey(p.m_20148_())) return;
        // Legendary ids are checked against LegendaryQuests, and when that succeeds the loop below
        // runs over an empty list. Otherwise the id must match a PinId among the player's active
        // quests in that town.
        boolean valid = id.startsWith("legendary:") && LegendaryQuests.pin(p, town, id) != null;
        for (Tag raw : valid ? new ListTag() : GuildService.activeQuests(p, town)) {
            if (((CompoundTag) raw).m_128461_("PinId").equals(id)) { valid = true; break; }
        }
        if (!valid) return;
        // Shrine and legendary ids may be pinned only once across all towns and dimensions, while
        // other pins only have to differ by dimension, town and id.
        if (id.equals("shrine") || id.startsWith("legendary:")) {
            for (Tag raw : pins) {
                if (((CompoundTag) raw).m_128461_("PinId").equals(id)) return;
            }
        }
        var n = new CompoundTag();
        n.m_128359_("Dimension", dim);
        n.m_128356_("TownId", townId);
        n.m_128359_("PinId", id);
        pins.add(n);
        save(p, pins);
    }

    /**
     * Rows are prepended while walking backwards, so they keep the stored order. A pin whose
     * dimension id parses but yields no level stays stored and is not sent.
     */
    public static void sync(ServerPlayer p, boolean force) {
        var pins = saved(p);
        var rows = new ListTag();
        boolean changed = false;
        for (int i = pins.size() - 1; i >= 0; i--) {
            var pin = pins.m_128728_(i);
            var loc = ResourceLocation.m_135820_(pin.m_128461_("Dimension"));
            if (loc == null) { pins.remove(i); changed = true; continue; }
            var world = p.f_8924_.m_129880_(ResourceKey.m_135785_(Registries.f_256858_, loc));
            if (world == null) continue;
            var town = GuildData.get(world).town(pin.m_128454_("TownId"));
            if (town == null || !town.players.containsKey(p.m_20148_())) { pins.remove(i); changed = true; continue; }
            // A pin in the current level, or a legendary one, resolves to a row of quest data with
            // Dimension and TownId added. Any other pin gets a placeholder showing the town name,
            // and its quest is not checked.
            if (world == p.m_284548_() || pin.m_128461_("PinId").startsWith("legendary:")) {
                CompoundTag found = pin.m_128461_("PinId").startsWith("legendary:")
                        ? LegendaryQuests.pin(p, town, pin.m_128461_("PinId")) : null;
                for (Tag raw : found != null ? new ListTag() : GuildService.activeQuests(p, town)) {
                    var row = (CompoundTag) raw;
                    if (row.m_128461_("PinId").equals(pin.m_128461_("PinId"))) { found = row.m_6426_(); break; }
                }
                if (found == null) { pins.remove(i); changed = true; continue; }
                found.m_128359_("Dimension", pin.m_128461_("Dimension"));
                found.m_128356_("TownId", town.id());
                rows.add(0, found);
            } else {
                var row = pin.m_6426_();
                row.m_128359_("Title", "Quest in another dimension");
                row.m_128359_("Detail", town.name());
                rows.add(0, row);
            }
        }
        // Writes back only when at least one pin was dropped.
        if (changed) save(p, pins);
        // The text form of the rows serves as the change signature, and force skips the
        // comparison.
        String signature = rows.toString();
        if (!force && signature.equals(SENT.get(p.m_20148_()))) return;
        SENT.put(p.m_20148_(), signature);
        var data = new CompoundTag();
        data.m_128365_("Pins", rows);
        data.m_128356_("Acknowledged", ACK.getOrDefault(p.m_20148_(), 0L));
        // merge starts at 1 for a player with no entry and adds 1 on each later send.
        data.m_128356_("Revision", REVISION.merge(p.m_20148_(), 1L, Long::sum));
        TojiNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> p), new QuestPinsPacket(data));
    }

    @SubscribeEvent
    public static void tick(TickEvent.PlayerTickEvent e) {
        // Runs only in the END phase and only for server players, once every 20 ticks of the
        // player's tick count.
        if (e.phase != TickEvent.Phase.END || !(e.player instanceof ServerPlayer p) || p.f_19797_ % 20 != 0) return;
        sync(p, false);
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent e) {
        // Removing these entries means the next login starts with ACK at 0, Revision at 1 and an
        // unconditional first send.
        SENT.remove(e.getEntity().m_20148_());
        ACK.remove(e.getEntity().m_20148_());
        REVISION.remove(e.getEntity().m_20148_());
    }

    @SubscribeEvent
    public static void stop(ServerStoppedEvent e) {
        SENT.clear();
        ACK.clear();
        REVISION.clear();
    }

    private QuestPins() {}
}

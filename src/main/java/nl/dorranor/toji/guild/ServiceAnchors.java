/*
 * Keeps a per-level map from string keys to anchors (an entity id, a position and a stored entity
 * tag), saves it as a "Desks" list, and recreates GuildClerk entities from those tags during
 * server ticks. remember adds or replaces anchors, forget drops them by id, and check, run from
 * tick, uses missingSince to time how long each anchor's entity has been absent before spawning a
 * new one. Each level's instance is fetched through get under the name "toji_service_desks".
 */
package nl.dorranor.toji.guild;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Remembers service desk clerks per level and restores them from saved data when they go missing. */
@Mod.EventBusSubscriber(modid = "tojisurvival")
public final class ServiceAnchors extends SavedData {
    private record Anchor(UUID id, BlockPos pos, CompoundTag entity) {}
    /**
     * Keys join the entity type string, "@" and a packed position number, so each type and
     * position holds one anchor.
     */
    private final Map<String, Anchor> anchors = new HashMap<>();
    /**
     * Time from m_46467_ when an anchor was first seen without a matching clerk; cleared when the
     * clerk is found, the position check fails or a respawn is added.
     */
    private final Map<String, Long> missingSince = new HashMap<>();

    public static ServiceAnchors get(ServerLevel level) {
        return level.m_8895_().m_164861_(ServiceAnchors::load, ServiceAnchors::new, "toji_service_desks");
    }

    /** Drops every anchor held by the given entity id. */
    public void forget(UUID id) {
        // removeIf drops the id from every key that holds it; m_77762_ runs only when something
        // was removed.
        if (anchors.entrySet().removeIf(entry -> entry.getValue().id.equals(id))) m_77762_();
    }

    public void remember(GuildClerk npc) {
        String key = npc.m_6095_().toString() + "@" + npc.m_20183_().m_121878_();
        CompoundTag tag = new CompoundTag();
        npc.m_20223_(tag);
        Anchor existing = anchors.get(key);
        // The same entity at its own key returns early, so the stored tag is not refreshed.
        if (existing != null && existing.id.equals(npc.m_20148_())) return;
        if (existing != null && npc.m_9236_() instanceof ServerLevel level) {
            Entity prior = level.m_8791_(existing.id);
            // If the earlier id still resolves to an entity passing m_6084_, the newcomer gets
            // m_146870_ and the old anchor stays.
            if (prior != null && prior.m_6084_()) { npc.m_146870_(); return; }
        }
        anchors.put(key, new Anchor(npc.m_20148_(), npc.m_20183_().m_7949_(), tag));
        missingSince.remove(key);
        m_77762_();
    }

    private static ServiceAnchors load(CompoundTag root) {
        ServiceAnchors data = new ServiceAnchors();
        for (Tag raw : root.m_128437_("Desks", Tag.TAG_COMPOUND)) {
            CompoundTag n = (CompoundTag) raw;
            // Entries without an "Id" are skipped; missingSince is never saved, so absence timers
            // start over after a load.
            if (!n.m_128403_("Id")) continue;
            data.anchors.put(n.m_128461_("Key"), new Anchor(n.m_128342_("Id"), BlockPos.m_122022_(n.m_128454_("Pos")), n.m_128469_("Entity")));
        }
        return data;
    }

    @Override public CompoundTag m_7176_(CompoundTag root) {
        ListTag list = new ListTag();
        anchors.forEach((key, anchor) -> { CompoundTag n = new CompoundTag(); n.m_128359_("Key", key); n.m_128362_("Id", anchor.id); n.m_128356_("Pos", anchor.pos.m_121878_()); n.m_128365_("Entity", anchor.entity.m_6426_()); list.add(n); });
        root.m_128365_("Desks", list);
        return root;
    }

    private void check(ServerLevel level) {
        long now = level.m_46467_();
        // Iterates a snapshot so the map can change during the loop.
        for (var entry : List.copyOf(anchors.entrySet())) {
            String key = entry.getKey(); Anchor anchor = entry.getValue();
            if (!level.m_143340_(anchor.pos)) { missingSince.remove(key); continue; }
            Entity current = level.m_8791_(anchor.id);
            if (current instanceof GuildClerk intact && intact.m_6084_()) { missingSince.remove(key); continue; }
            long since = missingSince.computeIfAbsent(key, ignored -> now);
            // Example: first missed at 1000, skipped at 1030, attempted from 1040, since checks
            // come every 10 ticks. It also waits while a non-null entity with this id fails
            // m_213877_.
            if (now - since < 40L || (current != null && !current.m_213877_())) continue;
            CompoundTag restored = anchor.entity.m_6426_();
            // Health, DeathTime and Invulnerable are overridden on the tag built from the stored
            // one.
            restored.m_128350_("Health", 40.0f); restored.m_128376_("DeathTime", (short) 0);
            restored.m_128379_("Invulnerable", true);
            Entity spawned = EntityType.m_20645_(restored, level, entity -> entity);
            // If creation or adding fails, the timer stays set and the next check retries at once.
            if (spawned instanceof GuildClerk returned && level.m_7967_(returned)) missingSince.remove(key);
        }
    }

    @SubscribeEvent public static void tick(TickEvent.ServerTickEvent event) {
        // Runs only in the END phase and when m_129921_ is a multiple of 10.
        if (event.phase != TickEvent.Phase.END || event.getServer().m_129921_() % 10 != 0) return;
        for (ServerLevel level : event.getServer().m_129785_()) get(level).check(level);
    }
}

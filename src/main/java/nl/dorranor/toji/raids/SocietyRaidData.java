/*
 * Per-level saved store, under "tojisurvival_society_raids", of society sites, which site each
 * defender belongs to, claimed outdoor posts and summon leases. Sites are keyed by their centre
 * packed into a long; the defenders map mirrors each site's residents so lookup by UUID is direct.
 * Changes to sites, residents and leases call m_77762_; posts are neither marked nor written on
 * save.
 */
package nl.dorranor.toji.raids;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.saveddata.SavedData;

import nl.dorranor.toji.village.JujutsuSorcerer;

public final class SocietyRaidData extends SavedData {
    public static final class Site {
        public final BlockPos center;
        public final BoundingBox bounds;
        public final List<BoundingBox> plots;
        /**
         * Maps each resident's UUID to its stored home position.
         */
        public final Map<UUID, BlockPos> residents = new HashMap<>();
        public int raidId;
        /**
         * Plots are held as an unmodifiable copy, so later changes to the caller's list do not
         * reach the site.
         */
        Site(BlockPos center, BoundingBox bounds, List<BoundingBox> plots) { this.center = center.m_7949_(); this.bounds = bounds; this.plots = List.copyOf(plots); }
        /**
         * The packed centre is both the key in sites and the "Center" value saved; load unpacks it
         * with BlockPos.m_122022_.
         */
        public long id() { return center.m_121878_(); }
        /**
         * Inclusive X/Z test; height is ignored.
         */
        public boolean contains(BlockPos p) { return p.m_123341_() >= bounds.m_162395_() && p.m_123341_() <= bounds.m_162399_() && p.m_123343_() >= bounds.m_162398_() && p.m_123343_() <= bounds.m_162401_(); }
    }
    /**
     * A summoned entity's owner, the raid it counts against, and the time at which it expires.
     */
    private record Lease(UUID owner, int raid, long until) {}
    private final Map<Long, Site> sites = new HashMap<>(); private final Map<UUID, Site> defenders = new HashMap<>(); private final Map<UUID, BlockPos> posts = new HashMap<>(); private final Map<UUID, Lease> leases = new HashMap<>();
    public static SocietyRaidData get(ServerLevel l) { return l.m_8895_().m_164861_(SocietyRaidData::load, SocietyRaidData::new, "tojisurvival_society_raids"); }
    public Collection<Site> sites() { return sites.values(); }
    @Nullable public Site site(long id) { return sites.get(id); }
    /**
     * Returns the first containing site in HashMap order, so overlapping sites have no fixed
     * winner.
     */
    @Nullable public Site at(BlockPos p) { for (Site s : sites.values()) if (s.contains(p)) return s; return null; }
    @Nullable public Site defender(UUID id) { return defenders.get(id); }
    /**
     * A second call with the same packed centre returns the existing site unchanged and ignores
     * the new bounds and plots.
     */
    public Site register(BlockPos c, BoundingBox b, List<BoundingBox> plots) { return sites.computeIfAbsent(c.m_121878_(), k -> { m_77762_(); return new Site(c,b,plots); }); }
    /**
     * Marks change only when the home differs from the stored one; a defender moving from another
     * site is removed from that site's residents.
     */
    public void resident(Site s, JujutsuSorcerer m) { BlockPos h = m.m_21536_() ? m.m_21534_() : m.m_20183_(); BlockPos p = s.residents.put(m.m_20148_(), h.m_7949_()); if (!h.equals(p)) m_77762_(); Site o = defenders.put(m.m_20148_(), s); if (o != null && o != s) { o.residents.remove(m.m_20148_()); m_77762_(); } }
    /**
     * Fails only when a different defender holds the same position; the same id may re-claim or
     * switch posts.
     */
    public boolean claimPost(UUID id, BlockPos p) { if (posts.entrySet().stream().anyMatch(e -> !e.getKey().equals(id) && e.getValue().equals(p))) return false; posts.put(id, p.m_7949_()); return true; }
    public void releasePost(UUID id) { posts.remove(id); }
    public void removeResident(UUID id) { releasePost(id); Site s = defenders.remove(id); if (s != null) { s.residents.remove(id); m_77762_(); } }
    private void expire(long time) { if (leases.values().removeIf(v -> v.until <= time)) m_77762_(); }
    /**
     * Expired leases are purged first; an owner with any live lease is refused, and with raid >= 0
     * a summon is allowed while at most 15 leases share that raid, so a raid can reach 16.
     */
    public boolean canSummon(UUID owner, int raid, long now) { expire(now); if (leases.values().stream().anyMatch(v -> v.owner.equals(owner))) return false; return raid < 0 || leases.values().stream().filter(v -> v.raid == raid).count() <= 15; }
    public void lease(UUID id, UUID owner, int raid, long until) { leases.put(id, new Lease(owner, raid, until)); m_77762_(); }
    public void release(UUID id) { if (leases.remove(id) != null) m_77762_(); }
    /**
     * Ids are gathered into a list first because release removes entries from leases during the
     * loop.
     */
    public void releaseOwner(ServerLevel l, UUID owner) { for (UUID id : leases.entrySet().stream().filter(e -> e.getValue().owner.equals(owner)).map(Map.Entry::getKey).toList()) { if (l.m_8791_(id) instanceof SmallCurse c) c.dissolve(); release(id); } }
    /**
     * Sites whose Bounds is not six ints are skipped, plots are read in groups of six with any
     * trailing partial group dropped, and register merges duplicate centres into the first;
     * residents without Id and leases without Id or Owner are skipped.
     */
    public static SocietyRaidData load(CompoundTag tag) { SocietyRaidData d = new SocietyRaidData(); for (Tag raw : tag.m_128437_("Sites", Tag.TAG_COMPOUND)) { CompoundTag t = (CompoundTag) raw; int[] b = t.m_128465_("Bounds"); if (b.length != 6) continue; ArrayList<BoundingBox> plots = new ArrayList<>(); int[] saved = t.m_128465_("Plots"); for (int i = 0; i + 5 < saved.length; i += 6) plots.add(new BoundingBox(saved[i], saved[i + 1], saved[i + 2], saved[i + 3], saved[i + 4], saved[i + 5])); Site s = d.register(BlockPos.m_122022_(t.m_128454_("Center")), new BoundingBox(b[0], b[1], b[2], b[3], b[4], b[5]), plots); s.raidId = t.m_128451_("Raid"); for (Tag r : t.m_128437_("Residents", Tag.TAG_COMPOUND)) { CompoundTag rt = (CompoundTag) r; if (rt.m_128403_("Id")) { UUID id = rt.m_128342_("Id"); s.residents.put(id, BlockPos.m_122022_(rt.m_128454_("Home"))); d.defenders.put(id, s); } } } for (Tag raw : tag.m_128437_("Leases", Tag.TAG_COMPOUND)) { CompoundTag t = (CompoundTag) raw; if (t.m_128403_("Id") && t.m_128403_("Owner")) d.leases.put(t.m_128342_("Id"), new Lease(t.m_128342_("Owner"), t.m_128451_("Raid"), t.m_128454_("Until"))); } return d; }
    @Override public CompoundTag m_7176_(CompoundTag tag) { ListTag all = new ListTag(); for (Site s : sites.values()) { CompoundTag t = new CompoundTag(); t.m_128356_("Center", s.id()); t.m_128405_("Raid", s.raidId); t.m_128385_("Bounds", box(s.bounds)); t.m_128385_("Plots", s.plots.stream().flatMapToInt(b -> Arrays.stream(box(b))).toArray()); ListTag homes = new ListTag(); s.residents.forEach((id, h) -> { CompoundTag r = new CompoundTag(); r.m_128362_("Id", id); r.m_128356_("Home", h.m_121878_()); homes.add(r); }); t.m_128365_("Residents", homes); all.add(t); } tag.m_128365_("Sites", all); ListTag summoned = new ListTag(); leases.forEach((id, v) -> { CompoundTag t = new CompoundTag(); t.m_128362_("Id", id); t.m_128362_("Owner", v.owner); t.m_128405_("Raid", v.raid); t.m_128356_("Until", v.until); summoned.add(t); }); tag.m_128365_("Leases", summoned); return tag; }
    /**
     * The order matches the BoundingBox constructor used in load, so bounds and plots round-trip.
     */
    private static int[] box(BoundingBox b) { return new int[] { b.m_162395_(), b.m_162396_(), b.m_162398_(), b.m_162399_(), b.m_162400_(), b.m_162401_() }; }
}

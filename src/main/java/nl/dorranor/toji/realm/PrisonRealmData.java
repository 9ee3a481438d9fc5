/*
 * Keeps the saved record of every Prison Realm owner and of where each visitor entered from.
 * Records are created by claim, found by id, slot or dimension, and written to and read from a tag
 * by m_7176_ and load. A realm lives either in its own dimension, centred at the origin, or in a
 * numbered cell of the shared realm dimension; center and slotAt convert between cell numbers and
 * block coordinates. Each mutating method calls m_77762_ after a change; nextSlot only grows, so a
 * slot is never handed out twice by claim.
 */
package nl.dorranor.toji.realm;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Saved ownership and entrance ledger for personal Prison Realms.
 *
 * <p>Each owner has one realm record with its placed entrance, and every
 * visitor inside a realm has a saved return position.
 */
public final class PrisonRealmData extends SavedData {

    /** A slot-based realm occupies an 8192-block cell. */
    public static final int SPACING = 8192;
    /**
     * Slots fill a row of 32 cells along X, then continue on the next row along Z; center and
     * slotAt both depend on this width.
     */
    public static final int COLUMNS = 32;
    public static final int LIMIT = 2048;

    /** Height of a realm's centre. */
    public static final int Y = 64;

    /**
     * Per-owner realm settings; load supplies a fallback for any key missing from a saved tag.
     */
    public static final class Owner {
        public final UUID id;
        public String name = "";
        public int slot;
        /** Generation stamped on this owner's keys. */
        public int generation = 1;
        /** Current placed entrance, or null. */
        public GlobalPos placed;
        /** Whether the realm has been built. */
        public boolean built;

        /**
         * Whether this realm lives in its own dimension rather than in a slot
         * of the shared realm dimension.
         */
        public boolean personalDimension = true;

        /** Template id of the realm. */
        public String template = "classic";

        /** Template to switch to, or empty. */
        public String pendingTemplate = "";

        /** Weather mode of the realm. */
        public String weather = "clear";

        /** Selected biome. */
        public String biome = "forest";

        /** Time-of-day mode. */
        public String time = "cycle";

        /** The interior glow mode. */
        public String glow = "biome";

        /** Horizontal radius of the island in blocks. */
        public int islandRadius = 24;

        /** Vertical bounds of the island. */
        public int islandMinY = 40;
        public int islandMaxY = 88;

        /** Whether a rebuild is in progress. */
        public boolean rebuilding;

        /** Pad position used during a rebuild. */
        public BlockPos rebuildPad;

        /** Whether the realm roof is "sealed" or "open". */
        public String ceiling = "sealed";

        /** Whether the enclosing box has been built. */
        public boolean boxBuilt;

        /** Whether the shell has been cleared. */
        public boolean shellCleared = true;

        /**
         * Package-private, so records are made through claim or load rather than by outside code.
         */
        Owner(UUID id) { this.id = id; }

        /** Centre of the realm. */
        public BlockPos center() {
            // A personal-dimension realm always sits at (0, 64, 0) of its own level; a shared one
            // sits at its slot's cell centre.
            return personalDimension ? new BlockPos(0, Y, 0) : PrisonRealmData.center(slot);
        }

        /** The dimension that physically contains this identity's current realm. */
        public ResourceKey<Level> dimension() {
            return personalDimension ? RealmDimensions.key(id) : PrisonRealm.DIMENSION;
        }
    }

    /**
     * Insertion order is kept, so owners() and the saved Owners list follow the order records were
     * claimed or loaded.
     */
    private final Map<UUID, Owner> owners = new LinkedHashMap<>();
    /**
     * Keyed by player id: where that player should go back to on leaving a realm.
     */
    private final Map<UUID, GlobalPos> returns = new HashMap<>();
    /**
     * Next free slot for claim; load raises it above every saved slot.
     */
    private int nextSlot;

    /**
     * load rebuilds the ledger from an existing saved tag, and the no-argument constructor gives
     * an empty one the first time.
     */
    public static PrisonRealmData get(MinecraftServer server) {
        return server.m_129783_().m_8895_().m_164861_(
                PrisonRealmData::load, PrisonRealmData::new, "tojisurvival_prison_realms");
    }

    /**
     * Cell centre of a slot, e.g. slot 33: column 33 mod 32 = 1 and row 33 / 32 = 1, giving x = z
     * = 1 * 8192 + 4096 = 12288 at y 64.
     */
    public static BlockPos center(int slot) {
        return new BlockPos(Math.floorMod(slot, COLUMNS) * SPACING + SPACING / 2, Y,
                Math.floorDiv(slot, COLUMNS) * SPACING + SPACING / 2);
    }

    /**
     * Inverse of center: (12288, 12288) gives column 1, row 1, slot 1 * 32 + 1 = 33. Coordinates
     * are floored first, so x = -0.5 falls in column -1 and yields -1, as does any column of 32 or
     * more.
     */
    public static int slotAt(double x, double z) {
        int sx = Math.floorDiv((int) Math.floor(x), SPACING);
        int sz = Math.floorDiv((int) Math.floor(z), SPACING);
        return sx >= 0 && sx < COLUMNS && sz >= 0 ? sz * COLUMNS + sx : -1;
    }

    public Owner owner(UUID id) { return id == null ? null : owners.get(id); }

    /**
     * Linear scan in claim order; the first record with that slot wins.
     */
    public Owner ownerOfSlot(int slot) {
        for (Owner o : owners.values()) if (o.slot == slot) return o;
        return null;
    }

    /**
     * Only records flagged personalDimension count here; a null owner id from the lookup gives
     * null through owner.
     */
    public Owner ownerOfDimension(ResourceKey<Level> dimension) {
        UUID id = RealmDimensions.ownerId(dimension);
        Owner o = owner(id);
        return o != null && o.personalDimension ? o : null;
    }

    /**
     * In the shared dimension the slot under x/z decides, but a record that has since moved to its
     * own dimension is ignored there; any other dimension is resolved by its owner id.
     */
    public Owner ownerAt(ResourceKey<Level> dimension, double x, double z) {
        if (dimension.equals(PrisonRealm.DIMENSION)) {
            Owner o = ownerOfSlot(slotAt(x, z));
            return o == null || o.personalDimension ? null : o;
        }
        return ownerOfDimension(dimension);
    }

    public Collection<Owner> owners() { return owners.values(); }

    /** Returns the owner's record, creating it with a fresh slot if needed. */
    public Owner claim(UUID id, String name) {
        // An existing record keeps its slot; only a new one takes nextSlot.
        Owner o = owners.get(id);
        if (o == null) {
            o = new Owner(id);
            o.slot = nextSlot++;
            owners.put(id, o);
        }
        // A null or empty name never overwrites a stored one.
        if (name != null && !name.isEmpty()) o.name = name;
        // Runs even when the record and name were unchanged.
        m_77762_();
        return o;
    }

    public GlobalPos returnOf(UUID player) { return returns.get(player); }

    /**
     * Passing null clears any stored return instead of storing null.
     */
    public void enteredFrom(UUID player, GlobalPos entrance) {
        if (entrance == null) returns.remove(player);
        else returns.put(player, entrance);
        m_77762_();
    }

    /**
     * Removes and returns the stored position, calling m_77762_ only if there was one.
     */
    public GlobalPos left(UUID player) {
        GlobalPos r = returns.remove(player);
        if (r != null) m_77762_();
        return r;
    }

    /**
     * Stores the dimension as its resource location text and the block position as a packed long,
     * read back by the overload below.
     */
    private static CompoundTag pos(GlobalPos p) {
        CompoundTag t = new CompoundTag();
        t.m_128359_("Dim", p.m_122640_().m_135782_().toString());
        t.m_128356_("Pos", p.m_122646_().m_121878_());
        return t;
    }

    private static GlobalPos pos(CompoundTag t) {
        return GlobalPos.m_122643_(ResourceKey.m_135785_(
                        Registries.f_256858_,
                        new ResourceLocation(t.m_128461_("Dim"))),
                BlockPos.m_122022_(t.m_128454_("Pos")));
    }

    /**
     * Rebuilds the ledger, using defaults for keys an older tag lacks; generation is at least 1,
     * island radius is clamped to 24..64 (10 becomes 24, 100 becomes 64), and any ceiling other
     * than "open" reads as "sealed".
     */
    private static PrisonRealmData load(CompoundTag n) {
        PrisonRealmData d = new PrisonRealmData();
        d.nextSlot = n.m_128451_("NextSlot");
        for (Tag raw : n.m_128437_("Owners", Tag.TAG_COMPOUND)) {
            CompoundTag t = (CompoundTag) raw;
            // Entries without an id are dropped.
            if (!t.m_128403_("Id")) continue;
            Owner o = new Owner(t.m_128342_("Id"));
            o.name = t.m_128461_("Name");
            o.slot = t.m_128451_("Slot");
            o.generation = Math.max(1, t.m_128451_("Generation"));
            o.built = t.m_128471_("Built");
            // Without a stored flag, an already built realm stays in its shared slot and an
            // unbuilt one goes to its own dimension.
            o.personalDimension = t.m_128441_("PersonalDimension")
                    ? t.m_128471_("PersonalDimension") : !o.built;
            if (t.m_128441_("Placed")) o.placed = pos(t.m_128469_("Placed"));
            o.template = t.m_128441_("Template") ? t.m_128461_("Template") : "classic";
            o.pendingTemplate = t.m_128461_("PendingTemplate");
            o.weather = t.m_128441_("Weather") ? t.m_128461_("Weather") : "clear";
            o.biome = t.m_128441_("Biome") ? t.m_128461_("Biome") : "forest";
            o.time = t.m_128441_("Time") ? t.m_128461_("Time") : "cycle";
            o.glow = t.m_128441_("Glow") ? t.m_128461_("Glow") : "biome";
            o.islandRadius = t.m_128441_("IslandRadius")
                    ? Math.max(24, Math.min(64, t.m_128451_("IslandRadius"))) : 24;
            o.islandMinY = t.m_128441_("IslandMinY") ? t.m_128451_("IslandMinY") : 40;
            o.islandMaxY = t.m_128441_("IslandMaxY") ? t.m_128451_("IslandMaxY") : 88;
            o.rebuilding = t.m_128471_("Rebuilding");
            if (t.m_128441_("RebuildPad")) o.rebuildPad = BlockPos.m_122022_(t.m_128454_("RebuildPad"));
            o.ceiling = t.m_128461_("Ceiling").equals("open") ? "open" : "sealed";
            o.boxBuilt = t.m_128471_("BoxBuilt");
            // Without a stored flag, the shell counts as cleared only when no BoxBuilt key exists
            // either.
            o.shellCleared = t.m_128441_("ShellCleared")
                    ? t.m_128471_("ShellCleared") : !t.m_128441_("BoxBuilt");
            d.owners.put(o.id, o);
            // Keeps claim from reusing any loaded slot even if the saved NextSlot is lower.
            d.nextSlot = Math.max(d.nextSlot, o.slot + 1);
        }
        for (Tag raw : n.m_128437_("Returns", Tag.TAG_COMPOUND)) {
            CompoundTag t = (CompoundTag) raw;
            // Return entries without a player id are dropped.
            if (!t.m_128403_("Player")) continue;
            d.returns.put(t.m_128342_("Player"), pos(t.m_128469_("Entrance")));
        }
        return d;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag n) {
        n.m_128405_("NextSlot", nextSlot);
        ListTag list = new ListTag();
        for (Owner o : owners.values()) {
            CompoundTag t = new CompoundTag();
            t.m_128362_("Id", o.id);
            t.m_128359_("Name", o.name);
            t.m_128405_("Slot", o.slot);
            t.m_128405_("Generation", o.generation);
            t.m_128379_("Built", o.built);
            t.m_128379_("PersonalDimension", o.personalDimension);
            if (o.placed != null) t.m_128365_("Placed", pos(o.placed));
            t.m_128359_("Template", o.template);
            t.m_128359_("PendingTemplate", o.pendingTemplate);
            t.m_128359_("Weather", o.weather);
            t.m_128359_("Biome", o.biome);
            t.m_128359_("Time", o.time);
            t.m_128359_("Glow", o.glow);
            t.m_128405_("IslandRadius", o.islandRadius);
            t.m_128405_("IslandMinY", o.islandMinY);
            t.m_128405_("IslandMaxY", o.islandMaxY);
            t.m_128379_("Rebuilding", o.rebuilding);
            if (o.rebuildPad != null) t.m_128356_("RebuildPad", o.rebuildPad.m_121878_());
            t.m_128359_("Ceiling", o.ceiling);
            t.m_128379_("BoxBuilt", o.boxBuilt);
            t.m_128379_("ShellCleared", o.shellCleared);
            list.add(t);
        }
        n.m_128365_("Owners", list);
        ListTag back = new ListTag();
        returns.forEach((id, at) -> {
            CompoundTag t = new CompoundTag();
            t.m_128362_("Player", id);
            t.m_128365_("Entrance", pos(at));
            back.add(t);
        });
        n.m_128365_("Returns", back);
        return n;
    }
}

package nl.dorranor.toji.realm;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.data.worldgen.features.TreeFeatures;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.biome.MobSpawnSettings;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.living.MobSpawnEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import nl.dorranor.toji.TojiContent;

/**
 * Prison Realm islands: entering, leaving, recalling and building them, and
 * the rules that keep the realm dimensions free of natural spawns.
 */
@Mod.EventBusSubscriber(modid = "tojisurvival")
public final class PrisonRealm {
    public static final ResourceKey<Level> DIMENSION = ResourceKey.m_135785_(
            Registries.f_256858_,
            new ResourceLocation("tojisurvival", "prison_realm"));

    /** Half the width of an island: 48 blocks across. */
    public static final int ISLAND = 24;

    private PrisonRealm() {
    }

    public static ServerLevel level(MinecraftServer server) {
        return server.m_129880_(DIMENSION);
    }

    /** The dimension holding this owner's island. */
    public static ServerLevel level(MinecraftServer server, UUID owner) {
        return RealmDimensions.get(server, owner);
    }

    public static boolean inRealm(Entity e) {
        return RealmDimensions.isRealm(e.m_9236_().m_46472_());
    }

    /**
     * Whether the given generation is still the owner's current one.  Recalling
     * a stone moves the owner on to a new generation.
     */
    public static boolean current(MinecraftServer server, UUID owner, int generation) {
        PrisonRealmData.Owner o = PrisonRealmData.get(server).owner(owner);
        // An unknown owner is never current.
        return o != null && o.generation == generation;
    }

    public static boolean owns(MinecraftServer server, UUID player) {
        return PrisonRealmData.get(server).owner(player) != null;
    }

    private static void tell(ServerPlayer p, String text) {
        p.m_213846_(Component.m_237113_(text).m_130940_(ChatFormatting.LIGHT_PURPLE));
    }

    // --- Your stone --------------------------------------------------------

    /**
     * Give a player their own Prison Realm Item.  It is dropped at their feet
     * if their inventory is full.
     * @return false if they already have one
     */
    public static boolean grant(ServerPlayer p) {
        ItemStack stack = claim(p);
        // An empty stack means the player already owns an island.
        if (stack.m_41619_()) return false;
        give(p, stack);
        return true;
    }

    /**
     * The item for a player who has no island yet, claiming one for them;
     * empty if they already own one.
     *
     * <p>Claiming does not build anything.
     */
    public static ItemStack claim(ServerPlayer p) {
        PrisonRealmData data = PrisonRealmData.get(p.f_8924_);
        // An owner never gets a second claim; the caller receives the empty stack.
        if (data.owner(p.m_20148_()) != null) return ItemStack.f_41583_;
        PrisonRealmData.Owner o = data.claim(p.m_20148_(), p.m_36316_().getName());
        return PrisonRealmItem.stack(o.id, o.name, o.generation);
    }

    private static void give(ServerPlayer p, ItemStack stack) {
        // Dropped at the player's feet when it cannot go into the inventory.
        if (!p.m_150109_().m_36054_(stack)) {
            p.m_36176_(stack, false);
        }
    }

    // --- Occupancy ---------------------------------------------------------

    /**
     * Whether anybody is on a player's island.  The stone cannot be broken
     * while this is true.
     */
    public static boolean occupied(MinecraftServer server, UUID owner) {
        PrisonRealmData.Owner o = PrisonRealmData.get(server).owner(owner);
        if (o == null) return false;
        ServerLevel realm = server.m_129880_(o.dimension());
        if (realm == null) return false;
        for (ServerPlayer p : realm.m_6907_()) {
            // One dimension can hold several islands, so each player is matched to an island by x
            // and z. The comparison is by identity with this owner's record.
            if (PrisonRealmData.get(server).ownerAt(realm.m_46472_(), p.m_20185_(), p.m_20189_()) == o) {
                return true;
            }
        }
        return false;
    }

    // --- Where it is -------------------------------------------------------

    /**
     * Records where an owner's stone now stands.  If it stood somewhere else
     * before and that spot is loaded and still holds this owner's stone, that
     * stone crumbles.
     */
    static void placed(MinecraftServer server, PrisonRealmData.Owner o, GlobalPos at) {
        GlobalPos old = o.placed;
        // o.placed is updated before the old stone crumbles, so a removed() call for the old spot
        // no longer matches o.placed and leaves the new spot recorded.
        o.placed = at;
        PrisonRealmData.get(server).m_77762_();
        if (old != null && !old.equals(at)) {
            ServerLevel level = server.m_129880_(old.m_122640_());
            if (level != null && level.m_46749_(old.m_122646_())
                    && level.m_7702_(old.m_122646_()) instanceof PrisonRealmBlockEntity be
                    && o.id.equals(be.owner())) {
                PrisonRealmBlock.crumble(level, old.m_122646_());
            }
        }
    }

    static void removed(MinecraftServer server, UUID owner, GlobalPos at) {
        PrisonRealmData data = PrisonRealmData.get(server);
        PrisonRealmData.Owner o = data.owner(owner);
        // Only clears the record if this is where the owner's stone was last recorded; a stale
        // removal of an older spot changes nothing.
        if (o != null && at.equals(o.placed)) {
            o.placed = null;
            data.m_77762_();
        }
    }

    // --- Moving ------------------------------------------------------------

    /**
     * Step through the stone and find yourself on the owner's island.
     *
     * <p>An unshaped island opens the setup menu for its owner; an island
     * being rebuilt takes only its owner, to the waiting platform.
     */
    public static void enter(ServerPlayer p, UUID ownerId, GlobalPos entrance) {
        MinecraftServer server = p.f_8924_;
        PrisonRealmData data = PrisonRealmData.get(server);
        PrisonRealmData.Owner o = data.owner(ownerId);
        ServerLevel realm = o == null ? null : level(server, ownerId);
        if (o == null || realm == null) {
            p.m_5661_(Component.m_237113_("The realm does not open.")
                    .m_130940_(ChatFormatting.GRAY), true);
            return;
        }
        if (!o.built) {
            // Only the owner, and only from outside any realm, gets the setup menu. Everyone else
            // is told the island is not ready.
            if (o.id.equals(p.m_20148_()) && !inRealm(p)) {
                RealmMenu.openSetup(p, entrance.m_122646_());
                return;
            }
            p.m_5661_(Component.m_237113_(o.rebuilding
                    ? "This Prison Realm is still taking shape."
                    : "This Prison Realm has not been shaped yet. Its owner must open it first.")
                    .m_130940_(ChatFormatting.GRAY), true);
            return;
        }
        if (o.rebuilding) {
            // While the island is rebuilt, only its owner may go in, to the
            // waiting platform.
            if (o.id.equals(p.m_20148_()) && o.rebuildPad != null) {
                // Wait until the platform is staged or the island is finishing.
                if (!RealmIslandTemplates.stagingReady(o.id) && !RealmIslandTemplates.finishing(o.id)) {
                    p.m_5661_(Component.m_237113_(
                            "Your waiting platform is being prepared. Try again in a moment."), true);
                    return;
                }
                // The way back is recorded only when coming from outside, so a player moving
                // between realms still leaves through the first stone they used.
                if (!inRealm(p)) data.enteredFrom(p.m_20148_(), entrance);
                BlockPos pad = o.rebuildPad;
                // While the island is finishing, players arrive on the island itself rather than
                // the platform. The pad offset is 5 blocks along x and z, with the extra 0.5
                // centring them on a block.
                Vec3 a = RealmIslandTemplates.finishing(o.id)
                        ? safeArrival(realm, o)
                        : new Vec3(pad.m_123341_() + 5.5, pad.m_123342_() + 1, pad.m_123343_() + 5.5);
                p.m_8999_(realm, a.f_82479_, a.f_82480_, a.f_82481_, 180, 0);
                p.f_19789_ = 0;
                return;
            }
            p.m_5661_(Component.m_237113_(
                    "This island is being rebuilt. Visit again when it is ready."), true);
            return;
        }

        // Remember the way back, unless the player is already inside a realm.
        if (!inRealm(p)) data.enteredFrom(p.m_20148_(), entrance);

        // Effects at the entrance.
        ServerLevel from = p.m_284548_();
        BlockPos at = entrance.m_122646_();
        from.m_8767_(ParticleTypes.f_123789_, at.m_123341_() + 0.5, at.m_123342_() + 1, at.m_123343_() + 0.5,
                40, 0.4, 0.6, 0.4, 0.05);
        from.m_5594_(null, at, SoundEvents.f_11852_, SoundSource.PLAYERS, 0.8f, 0.6f);

        // Arrive on the island's threshold, facing into it.
        Vec3 arrival = safeArrival(realm, o);
        p.m_8999_(realm, arrival.f_82479_, arrival.f_82480_, arrival.f_82481_, 180, 0);
        p.f_19789_ = 0;

        realm.m_8767_(ParticleTypes.f_123789_, arrival.f_82479_, arrival.f_82480_ + 1.0, arrival.f_82481_,
                40, 0.4, 0.6, 0.4, 0.05);
        realm.m_5594_(null, BlockPos.m_274446_(arrival),
                SoundEvents.f_11736_, SoundSource.PLAYERS, 0.6f, 0.7f);

        p.m_5661_(Component.m_237113_(p.m_20148_().equals(o.id)
                ? "Your Prison Realm" : o.name + "'s Prison Realm")
                .m_130940_(ChatFormatting.LIGHT_PURPLE), true);

        RealmHost.entered(realm, o);
    }

    /** The preferred arrival point on an island, three blocks south of its centre. */
    public static Vec3 arrival(PrisonRealmData.Owner o) {
        BlockPos c = o.center();
        // Three south of the centre lands on the paved threshold's floor, since row 4 is its
        // border. A yaw of 180 faces north, toward the centre.
        return new Vec3(c.m_123341_() + 0.5, c.m_123342_() + 1, c.m_123343_() + 3.5);
    }

    static Vec3 safeArrival(ServerLevel level, PrisonRealmData.Owner o) {
        BlockPos preferred = BlockPos.m_274446_(arrival(o));
        // Look for a solid, dry floor with room above it, in rings widening
        // up to 12 blocks out, and up to 12 blocks above the preferred spot.
        for (int r = 0; r <= 12; r++) {
            for (int dy = 0; dy <= 12; dy++) {
                for (int x = -r; x <= r; x++) {
                    for (int z = -r; z <= r; z++) {
                        // Only the square ring at Chebyshev distance r is tried. Every height from
                        // 0 to 12 is tried before the ring widens, so a spot straight above the
                        // preferred one beats a level spot one block aside.
                        if (Math.max(Math.abs(x), Math.abs(z)) != r) continue;
                        BlockPos at = preferred.m_7918_(x, dy, z);
                        if (free(level, at)
                                && level.m_8055_(at.m_7495_()).m_60783_(level, at.m_7495_(), Direction.UP)
                                && level.m_8055_(at.m_7495_()).m_60819_().m_76178_()) {
                            return Vec3.m_82539_(at);
                        }
                    }
                }
            }
        }
        // Otherwise build a small ledge with an exit in the first clear space
        // higher up.
        for (int y = preferred.m_123342_() + 16; y < level.m_151558_() - 4; y++) {
            BlockPos floor = new BlockPos(preferred.m_123341_(), y, preferred.m_123343_());
            boolean empty = true;
            for (BlockPos q : BlockPos.m_121940_(floor.m_7918_(-1, 0, -1), floor.m_7918_(1, 3, 1))) {
                if (!level.m_8055_(q).m_60795_()) { empty = false; break; }
            }
            if (empty) {
                for (BlockPos q : BlockPos.m_121940_(floor.m_7918_(-1, 0, -1), floor.m_7918_(1, 0, 1))) {
                    level.m_7731_(q, Blocks.f_50080_.m_49966_(), 2);
                }
                level.m_7731_(floor.m_7918_(1, 1, 1), TojiContent.PRISON_REALM_EXIT.get().m_49966_(), 3);
                return Vec3.m_82539_(floor.m_7494_());
            }
        }
        // Reached only when neither the ring search nor the ledge search finds room.
        throw new IllegalStateException("No safe arrival space in Prison Realm " + o.id);
    }

    // --- Leaving -----------------------------------------------------------

    /**
     * Send a player out of the realm: through the stone they came in by, else
     * through the island's placed stone, else to their respawn point or the
     * world spawn.
     */
    public static void leave(ServerPlayer p) {
        MinecraftServer server = p.f_8924_;
        PrisonRealmData data = PrisonRealmData.get(server);

        // Order of exits: the stone they came in by, then the island's placed stone, then their
        // respawn point outside the realms, then world spawn.
        GlobalPos back = data.left(p.m_20148_());
        if (back != null && step(p, back)) return;

        PrisonRealmData.Owner o = data.ownerAt(p.m_9236_().m_46472_(), p.m_20185_(), p.m_20189_());
        if (o != null && o.placed != null && step(p, o.placed)) {
            tell(p, "The realm you came in by is gone. You step out where "
                    + (p.m_20148_().equals(o.id) ? "yours" : o.name + "'s") + " stands now.");
            return;
        }

        ServerLevel level = server.m_129880_(p.m_8963_());
        BlockPos bed = p.m_8961_();
        // A respawn point inside a realm dimension is skipped in favour of world spawn.
        if (level != null && bed != null && !RealmDimensions.isRealm(level.m_46472_())) {
            level.m_46865_(bed);
            out(p, level, beside(level, bed));
        } else {
            ServerLevel world = server.m_129783_();
            BlockPos spawn = world.m_220360_();
            world.m_46865_(spawn);
            out(p, world, Vec3.m_82539_(
                    world.m_5452_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, spawn)));
        }
        tell(p, "The realm you came in by is gone. You find yourself back at your spawn point.");
    }

    private static boolean step(ServerPlayer p, GlobalPos realm) {
        ServerLevel level = p.f_8924_.m_129880_(realm.m_122640_());
        // Never leaves into another realm dimension. Returns false when the target level is
        // missing or the stone's block entity is gone, so leave() tries the next choice.
        if (level == null || RealmDimensions.isRealm(realm.m_122640_())) return false;
        // Load the stone's chunk to check that the stone is still there.
        level.m_46865_(realm.m_122646_());
        if (!(level.m_7702_(realm.m_122646_()) instanceof PrisonRealmBlockEntity)) return false;
        out(p, level, beside(level, realm.m_122646_()));
        return true;
    }

    private static void out(ServerPlayer p, ServerLevel level, Vec3 at) {
        p.m_8999_(level, at.f_82479_, at.f_82480_, at.f_82481_, p.m_146908_(), p.m_146909_());
        p.f_19789_ = 0;

        level.m_8767_(ParticleTypes.f_123789_, at.f_82479_, at.f_82480_ + 1.0, at.f_82481_, 40, 0.4, 0.6, 0.4, 0.05);
        level.m_5594_(null, BlockPos.m_274446_(at), SoundEvents.f_11852_, SoundSource.PLAYERS, 0.8f, 0.8f);
    }

    /** Room for a player: nothing solid and no fluid at feet or head. */
    private static boolean free(ServerLevel level, BlockPos feet) {
        return level.m_8055_(feet).m_60812_(level, feet).m_83281_()
                && level.m_8055_(feet.m_7494_()).m_60812_(level, feet.m_7494_()).m_83281_()
                && level.m_6425_(feet).m_76178_()
                && level.m_6425_(feet.m_7494_()).m_76178_();
    }

    /**
     * A spot to stand beside a block: level with it, then one lower, else the
     * first free space above it within 32 blocks.
     */
    static Vec3 beside(ServerLevel level, BlockPos pos) {
        for (Direction d : Direction.Plane.HORIZONTAL) {
            BlockPos feet = pos.m_121945_(d);

            if (free(level, feet)
                    && level.m_8055_(feet.m_7495_()).m_60783_(level, feet.m_7495_(), Direction.UP)) {
                return Vec3.m_82539_(feet);
            }
        }
        for (Direction d : Direction.Plane.HORIZONTAL) {
            BlockPos feet = pos.m_121945_(d).m_7495_();
            if (free(level, feet)
                    && level.m_8055_(feet.m_7495_()).m_60783_(level, feet.m_7495_(), Direction.UP)) {
                return Vec3.m_82539_(feet);
            }
        }
        BlockPos up = pos.m_7494_();
        // Gives up after 32 steps and returns whatever spot it reached, free or not.
        for (int i = 0; i < 32 && !free(level, up); i++) up = up.m_7494_();
        return Vec3.m_82539_(up);
    }

    // --- Coming back --------------------------------------------------------

    private static final Map<UUID, Long> RECALLED = new HashMap<>();

    /**
     * The stone comes back to its owner under a new generation; the placed
     * stone crumbles and old copies in the owner's inventory are removed.
     *
     * <p>Refused while somebody is on the island.
     */
    public static void recall(ServerPlayer p) {
        MinecraftServer server = p.f_8924_;
        PrisonRealmData data = PrisonRealmData.get(server);
        PrisonRealmData.Owner o = data.owner(p.m_20148_());
        if (o == null) {
            tell(p, RealmHost.noRealmYet());
            return;
        }
        if (occupied(server, o.id)) {
            tell(p, "Someone is inside your Prison Realm. Recall is available after everyone leaves.");
            return;
        }

        // Ignore repeated recalls within 40 ticks.
        long now = server.m_129783_().m_46467_();
        // Runs after the occupancy check, so a refused recall does not start the 40-tick wait. The
        // default of -1000 lets a player's first recall through, since world time is never
        // negative. The map is kept in memory only and is keyed by player.
        if (now - RECALLED.getOrDefault(p.m_20148_(), -1000L) < 40) return;
        RECALLED.put(p.m_20148_(), now);

        // Crumble the placed stone if it is loaded and still this owner's.
        if (o.placed != null) {
            ServerLevel level = server.m_129880_(o.placed.m_122640_());
            BlockPos pos = o.placed.m_122646_();
            if (level != null && level.m_46749_(pos)
                    && level.m_7702_(pos) instanceof PrisonRealmBlockEntity be
                    && o.id.equals(be.owner())) {
                PrisonRealmBlock.crumble(level, pos);
            }
        }
        // Cleared even when the old stone could not be crumbled, so nothing still points at it.
        o.placed = null;
        // Bumping the generation makes current() false for every older item, including a placed
        // stone in an unloaded chunk that could not crumble above.
        o.generation++;
        data.m_77762_();

        // Remove this owner's old stones from the player's inventory.
        Inventory inventory = p.m_150109_();
        for (int i = 0; i < inventory.m_6643_(); i++) {
            ItemStack stack = inventory.m_8020_(i);
            if (!stack.m_150930_(TojiContent.PRISON_REALM_ITEM.get())) continue;
            if (!o.id.equals(PrisonRealmItem.owner(stack))) continue;
            inventory.m_6836_(i, ItemStack.f_41583_);
        }

        give(p, PrisonRealmItem.stack(o.id, o.name, o.generation));
        p.m_284548_().m_5594_(null, p.m_20183_(), SoundEvents.f_11897_,
                SoundSource.PLAYERS, 1.0f, 0.7f);
        tell(p, "Your Prison Realm returns to you. Any other copy has crumbled to dust.");
    }

    // --- Building ---------------------------------------------------------

    /** Build an island that has not been built yet and is not being rebuilt. */
    public static void ensureBuilt(ServerLevel realm, PrisonRealmData.Owner o) {
        // Marked built only after build returns, and skipped entirely while the island is being
        // rebuilt.
        if (o.built || o.rebuilding) return;
        build(realm, o);
        o.built = true;
        PrisonRealmData.get(realm.m_7654_()).m_77762_();
    }

    /** Raise an island out of the void. */
    static void build(ServerLevel realm, PrisonRealmData.Owner o) {
        BlockPos c = o.center();
        // Seeded only from the slot, so the same slot always gives the same rim, depths, tree and
        // plants. The tree draws from this same generator before the plants, so plant positions
        // depend on what the tree used.
        RandomSource random = RandomSource.m_216335_(o.slot * 341873128712L + 132897987541L);

        // Load every chunk the island touches, with a small margin.
        for (int cx = (c.m_123341_() - ISLAND - 4) >> 4; cx <= (c.m_123341_() + ISLAND + 4) >> 4; cx++) {
            for (int cz = (c.m_123343_() - ISLAND - 4) >> 4; cz <= (c.m_123343_() + ISLAND + 4) >> 4; cz++) {
                realm.m_6325_(cx, cz);
            }
        }

        // An irregular rim: three sine waves, with phases seeded from the
        // island's slot.
        double p1 = random.m_188500_() * Math.PI * 2;
        double p2 = random.m_188500_() * Math.PI * 2;

        BlockState grass = Blocks.f_50440_.m_49966_();
        BlockState dirt = Blocks.f_50493_.m_49966_();
        BlockState stone = Blocks.f_50069_.m_49966_();
        BlockState tuff = Blocks.f_152496_.m_49966_();

        for (int dx = -ISLAND; dx < ISLAND; dx++) {
            for (int dz = -ISLAND; dz < ISLAND; dz++) {
                double x = dx + 0.5;
                double z = dz + 0.5;
                double r = Math.sqrt(x * x + z * z);
                double a = Math.atan2(z, x);
                // The wave amplitudes sum to 3.5, so the rim's radius lies between 18 and 25
                // blocks from the centre.
                double edge = 21.5 + 1.8 * Math.sin(3 * a + p1)
                        + 1.1 * Math.sin(5 * a + p2)
                        + 0.6 * Math.sin(9 * a + 2 * p1);
                if (r > edge) continue;

                // Deepest at the centre, thinning toward the rim.
                double t = 1.0 - r / edge;
                // At the centre t is 1, giving 2 + 14 + 0..1 = 16 or 17 layers below the grass. At
                // the rim t is 0, giving 2 or 3.
                int depth = 2 + (int) Math.round(Math.pow(t, 0.75) * 14) + random.m_188503_(2);

                for (int k = 0; k <= depth; k++) {
                    // Layer 0 is grass. Dirt runs to layer 2, or to layer 3 where t > 0.35. Where
                    // depth is over 6, the last two layers are tuff; otherwise the rest is stone.
                    BlockState s = k == 0 ? grass
                            : k <= 2 + (t > 0.35 ? 1 : 0) ? dirt
                            : (k > depth - 2 && depth > 6 ? tuff : stone);
                    realm.m_7731_(c.m_7918_(dx, -k, dz), s, 2);
                }
            }
        }

        // The threshold: a small paved area with a border.
        BlockState floor = Blocks.f_50735_.m_49966_();
        for (int dx = -2; dx <= 2; dx++) {
            for (int dz = -2; dz <= 4; dz++) {
                BlockState s = Math.abs(dx) == 2 || dz == -2 || dz == 4
                        ? Blocks.f_50737_.m_49966_() : floor;
                realm.m_7731_(c.m_7918_(dx, 0, dz), s, 2);
            }
        }
        // The exit stands at the centre.
        realm.m_7731_(c.m_7494_(), TojiContent.PRISON_REALM_EXIT.get().m_49966_(), 3);

        // A block on each back corner of the threshold.
        for (int s = -1; s <= 1; s += 2) {
            realm.m_7731_(c.m_7918_(2 * s, 1, -2), Blocks.f_50682_.m_49966_(), 3);
        }

        // A tree and some plants.
        realm.m_9598_().m_175515_(Registries.f_256911_)
                .m_203636_(TreeFeatures.f_195123_)
                .ifPresent(tree -> tree.m_203334_().m_224953_(realm, realm.m_7726_().m_8481_(),
                        random, c.m_7918_(-9, 1, 7)));

        BlockState[] plants = {
                Blocks.f_50034_.m_49966_(), Blocks.f_50034_.m_49966_(),
                Blocks.f_50112_.m_49966_(), Blocks.f_50111_.m_49966_(),
                Blocks.f_50115_.m_49966_(), Blocks.f_50120_.m_49966_(),
        };
        for (int i = 0; i < 60; i++) {
            int dx = random.m_188503_(ISLAND * 2) - ISLAND;
            int dz = random.m_188503_(ISLAND * 2) - ISLAND;
            // Keeps plants off the threshold, which spans dx -2..2 and dz -2..4, with one block of
            // margin. Rolls that land there, or not on grass with air above, are simply lost, so
            // fewer than 60 plants grow.
            if (Math.abs(dx) <= 3 && dz >= -3 && dz <= 5) continue;
            BlockPos top = c.m_7918_(dx, 0, dz);
            if (realm.m_8055_(top).m_60713_(Blocks.f_50440_)
                    && realm.m_8055_(top.m_7494_()).m_60795_()) {
                realm.m_7731_(top.m_7494_(), plants[random.m_188503_(plants.length)], 2);
            }
        }
    }

    // --- Falling -------------------------------------------------------------

    /** Put a falling player back at the island's arrival point. */
    private static void catchPlayer(ServerPlayer p, PrisonRealmData.Owner island) {
        Vec3 a = safeArrival(p.m_284548_(), island);
        p.m_6021_(a.f_82479_, a.f_82480_, a.f_82481_);
        p.f_19789_ = 0;
        // Motion is zeroed so the player does not keep falling speed after the move.
        p.m_20256_(Vec3.f_82478_);
        p.m_5661_(Component.m_237113_("The realm catches you and sets you back on the island.")
                .m_130940_(ChatFormatting.LIGHT_PURPLE), true);
    }

    @SubscribeEvent
    public static void playerTick(TickEvent.PlayerTickEvent e) {
        if (e.phase != TickEvent.Phase.END || !(e.player instanceof ServerPlayer p)) return;
        if (!inRealm(p) || p.m_5833_()) return;

        PrisonRealmData data = PrisonRealmData.get(p.f_8924_);
        PrisonRealmData.Owner island = data.ownerAt(p.m_9236_().m_46472_(), p.m_20185_(), p.m_20189_());
        // A player in a realm dimension who is over no island is sent out of the realm.
        if (island == null) {
            // Not over any island.
            leave(p);
            return;
        }
        // Triggers within 8 blocks of the dimension's minimum height.
        if (p.m_20186_() < p.m_9236_().m_141937_() + 8) {
            // Near the bottom of the dimension: back onto the island.
            catchPlayer(p, island);
        }
    }

    // --- Keeping the air clean ---------------------------------------------

    private static boolean realm(LevelAccessor level) {
        // During chunk generation the level is a WorldGenLevel and is resolved to its server
        // level. Any other accessor counts as outside the realm.
        ServerLevel server = level instanceof ServerLevel s ? s
                : level instanceof WorldGenLevel w ? w.m_6018_() : null;
        return server != null && RealmDimensions.isRealm(server.m_46472_());
    }

    /** Empties the potential spawn list in the realm dimensions. */
    @SubscribeEvent
    public static void noSpawnList(LevelEvent.PotentialSpawns e) {
        if (!realm(e.getLevel())) return;
        // Iterates over a copy, because removing entries from the list being iterated would throw
        // ConcurrentModificationException.
        for (MobSpawnSettings.SpawnerData data : List.copyOf(e.getSpawnerDataList())) {
            e.removeSpawnerData(data);
        }
    }

    /** Natural, chunk-generation and patrol spawns are denied in the realm dimensions. */
    @SubscribeEvent
    public static void noNaturalSpawn(MobSpawnEvent.SpawnPlacementCheck e) {
        MobSpawnType type = e.getSpawnType();
        if ((type == MobSpawnType.NATURAL
                || type == MobSpawnType.CHUNK_GENERATION
                || type == MobSpawnType.PATROL)
                && realm(e.getLevel())) {
            e.setResult(Event.Result.DENY);
        }
    }

    /**
     * Hostile mobs saved in a realm dimension are not loaded again, unless
     * they must persist or carry a name.
     */
    @SubscribeEvent
    public static void noLeftoverMonsters(EntityJoinLevelEvent e) {
        // Only entities loaded from disk are checked, so mobs added to the world while it runs are
        // left alone.
        if (!e.loadedFromDisk() || !(e.getEntity() instanceof Mob mob)) return;
        if (mob instanceof Enemy && !mob.m_21532_() && !mob.m_8077_()
                && RealmDimensions.isRealm(e.getLevel().m_46472_())) {
            e.setCanceled(true);
        }
    }

    /**
     * Every 10 ticks, items that have fallen near the bottom of a realm
     * dimension are put back at their island's arrival point.
     */
    @SubscribeEvent
    public static void levelTick(TickEvent.LevelTickEvent e) {
        if (e.phase != TickEvent.Phase.END || !(e.level instanceof ServerLevel level)) return;
        if (!RealmDimensions.isRealm(level.m_46472_()) || level.m_46467_() % 10 != 0) return;

        PrisonRealmData data = PrisonRealmData.get(level.m_7654_());
        for (ItemEntity item : level.m_143280_(EntityTypeTest.m_156916_(ItemEntity.class), i -> i.m_20186_() < level.m_141937_() + 8)) {
            PrisonRealmData.Owner island = data.ownerAt(level.m_46472_(), item.m_20185_(), item.m_20189_());
            // Items over no island are left where they are.
            if (island == null) continue;
            Vec3 a = safeArrival(level, island);
            // Lifted half a block above the floor and stopped.
            item.m_6021_(a.f_82479_, a.f_82480_ + 0.5, a.f_82481_);
            item.m_20256_(Vec3.f_82478_);
            level.m_8767_(ParticleTypes.f_123789_, a.f_82479_, a.f_82480_ + 0.5, a.f_82481_, 12, 0.2, 0.2, 0.2, 0.02);
        }
    }

    // --- Breaking ------------------------------------------------------------

    /**
     * The exit cannot be broken, and a stone cannot be broken while its
     * island is occupied.
     */
    @SubscribeEvent
    public static void breakBlock(BlockEvent.BreakEvent e) {
        if (!(e.getLevel() instanceof ServerLevel level)) return;

        BlockState state = e.getState();
        // Cancelled for every player.
        if (state.m_60713_(TojiContent.PRISON_REALM_EXIT.get())) {
            e.setCanceled(true);
            return;
        }
        if (state.m_60713_(TojiContent.PRISON_REALM.get())
                && level.m_7702_(e.getPos()) instanceof PrisonRealmBlockEntity realm
                && occupied(level.m_7654_(), realm.owner())) {
            e.setCanceled(true);
            if (e.getPlayer() instanceof ServerPlayer p) {
                p.m_5661_(Component.m_237113_(
                        "Someone is inside this Prison Realm. It cannot be moved until they come out.")
                        .m_130940_(ChatFormatting.LIGHT_PURPLE), true);
            }
        }
    }

}

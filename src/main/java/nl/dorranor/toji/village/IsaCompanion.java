/*
 * Keeps a hired SorcererHead companion's state: who hired it, whether it follows, where home is,
 * and the forced-chunk tickets that keep it loaded. Hire, follow and home data live in a compound
 * under the entity's persistent data, so they travel with the entity, while chunk tickets are
 * tracked in static maps keyed by entity UUID. Menu actions from the client go through action, the
 * entity calls tick and goal each AI cycle, and returnHome and teleport move it between levels. A
 * server tick handler expires leases and checks tickets that survived a restart, and register must
 * run for those restored tickets to be seen at all.
 */
package nl.dorranor.toji.village;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.ForgeHooks;
import net.minecraftforge.common.world.ForgeChunkManager;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.PacketDistributor;

import nl.dorranor.toji.TojiContent;
import nl.dorranor.toji.combat.CombatStun;
import nl.dorranor.toji.network.IsaMenuPacket;
import nl.dorranor.toji.network.TojiNetwork;
import nl.dorranor.toji.progression.GuideFlags;
import nl.dorranor.toji.realm.RealmDimensions;

@Mod.EventBusSubscriber(modid = "tojisurvival")
public final class IsaCompanion {
    /**
     * Name of the sub-compound in the entity's persistent data that holds Owner, Following, Home,
     * Dimension, Yaw and CustomHome.
     */
    private static final String KEY = "IsaHire";

    /**
     * One forced chunk per companion; until is the game time at which the server tick releases it,
     * and Long.MAX_VALUE keeps it until another path releases it.
     */
    private record Lease(ServerLevel level, ChunkPos chunk, long until) {}

    /**
     * At most one lease per companion UUID, shared across all levels and cleared when the server
     * stops.
     */
    private static final Map<UUID, Lease> LEASES = new HashMap<>();

    /**
     * Ticket found at world load; ticking records which set of the ticket pair it came from so the
     * matching ticket type is removed later.
     */
    private record Restored(ServerLevel level, UUID owner, ChunkPos chunk, boolean ticking, long checkAt) {}

    private static final List<Restored> RESTORED = new ArrayList<>();

    /**
     * Each caller that changes the returned tag passes it to save afterwards, so changes persist
     * whether or not the tag is shared with the entity.
     */
    private static CompoundTag data(SorcererHead isa) {
        return isa.getPersistentData().m_128469_(KEY);
    }

    private static void save(SorcererHead isa, CompoundTag d) {
        isa.getPersistentData().m_128365_(KEY, d);
    }

    /**
     * Only fills in a home when none is recorded yet, so a later call never overwrites a home set
     * by the player or by villageHome.
     */
    public static void initializeHome(SorcererHead isa) {
        if (isa.m_9236_().f_46443_) return;
        CompoundTag d = data(isa);
        if (d.m_128441_("Home") && !d.m_128461_("Dimension").isEmpty()) return;
        // Prefers the restriction centre when m_21536_ reports one, otherwise the current block
        // position.
        BlockPos home = isa.m_21536_() ? isa.m_21534_() : isa.m_20183_();
        d.m_128356_("Home", home.m_121878_());
        d.m_128359_("Dimension", isa.m_9236_().m_46472_().m_135782_().toString());
        d.m_128350_("Yaw", isa.m_146908_());
        save(isa, d);
    }

    /**
     * Refuses unless the caller is the hirer, the bond has at least 2 hearts, and the companion
     * has no target, isn't raging and doesn't pass the m_5803_ check; an unhired companion fails
     * because equals(null) is false.
     */
    public static boolean setHome(SorcererHead isa, ServerPlayer p) {
        if (!p.m_20148_().equals(hirer(isa))
            || RoxxyBond.hearts(isa) < 2
            || isa.m_5448_() != null
            || isa.raging()
            || isa.m_5803_()) return false;
        // The home is the first safe standing spot near the player in the player's level, not the
        // player's exact block, and no spot means no change.
        Vec3 feet = safeSpot(isa, p.m_284548_(), p.m_20183_());
        if (feet == null) return false;
        CompoundTag d = data(isa);
        BlockPos home = BlockPos.m_274446_(feet);
        d.m_128356_("Home", home.m_121878_());
        d.m_128359_("Dimension", p.m_9236_().m_46472_().m_135782_().toString());
        d.m_128350_("Yaw", p.m_146908_());
        // CustomHome makes villageHome ignore later village updates.
        d.m_128379_("CustomHome", true);
        save(isa, d);
        isa.villageHome(home);
        p.m_5661_(Component.m_237115_("isa.tojisurvival.home_set"), true);
        open(isa, p);
        return true;
    }

    public static boolean customHome(SorcererHead isa) {
        return data(isa).m_128471_("CustomHome");
    }

    /**
     * Does nothing when not following; otherwise also drops the chunk lease, since only following
     * companions hold one.
     */
    static void suspendFollowing(SorcererHead isa) {
        CompoundTag d = data(isa);
        if (!d.m_128471_("Following")) return;
        d.m_128379_("Following", false);
        save(isa, d);
        isa.followEnded();
        release(isa.m_20148_());
    }

    /**
     * Takes no lease here; the next tick call leases the current chunk.
     */
    static void resumeFollowing(SorcererHead isa) {
        if (hirer(isa) == null) return;
        CompoundTag d = data(isa);
        d.m_128379_("Following", true);
        save(isa, d);
        isa.followStarted();
    }

    /**
     * A null result means unhired; most other checks use this as the hire test.
     */
    public static UUID hirer(SorcererHead isa) {
        CompoundTag d = data(isa);
        return d.m_128403_("Owner") ? d.m_128342_("Owner") : null;
    }

    public static boolean following(SorcererHead isa) {
        return hirer(isa) != null && data(isa).m_128471_("Following");
    }

    /**
     * A hired, non-possessed head is protected, cursed entities defer to CursedCompanions, and a
     * dog is protected by either flag or by belonging to a hired head.
     */
    public static boolean protectedFollower(Entity e) {
        if (e instanceof SorcererHead isa) return CompanionRules.hired(isa) && !isa.possessed();
        if (CursedCompanions.isCursed(e)) return CursedCompanions.protectedPet(e);
        return e instanceof SorcererDog dog
            && (dog.getPersistentData().m_128471_("IsaHireProtected")
                || dog.getPersistentData().m_128471_("IsaFollowProtected")
                || (dog.m_269323_() instanceof SorcererHead isa && hirer(isa) != null));
    }

    /**
     * Sources carrying the checked damage-type tag are never blocked. Protected cursed non-dogs
     * block everything else, while other protected followers block only damage whose causing or
     * direct entity is a player.
     */
    public static boolean blocksDamage(Entity victim, DamageSource source) {
        if (!protectedFollower(victim) || source.m_269533_(DamageTypeTags.f_268738_)) return false;
        if (CursedCompanions.isCursed(victim) && !(victim instanceof SorcererDog)) return true;
        return source.m_7639_() instanceof Player || source.m_7640_() instanceof Player;
    }

    public static void register() {
        // Tickets surviving a restart are queued and checked 100 ticks later; any whose entity is
        // not a following SorcererHead in that chunk is dropped, unless a placed kit owns it.
        ForgeChunkManager.setForcedChunkLoadingCallback("tojisurvival", (world, helper) ->
            helper.getEntityTickets().forEach((owner, pair) -> {
                // Both ticket sets are queued with the same delay of 100 ticks past the server's
                // m_129783_ level time; only the ticking flag differs.
                pair.getFirst().forEach(chunk -> RESTORED.add(new Restored(world, owner,
                    new ChunkPos(chunk), false,
                    world.m_7654_().m_129783_().m_46467_() + 100L)));
                pair.getSecond().forEach(chunk -> RESTORED.add(new Restored(world, owner,
                    new ChunkPos(chunk), true,
                    world.m_7654_().m_129783_().m_46467_() + 100L)));
            }));
    }

    /**
     * Null while the hirer is offline, which tick treats like a dead owner.
     */
    public static ServerPlayer owner(SorcererHead isa) {
        return isa.m_9236_().m_7654_().m_6846_().m_11259_(hirer(isa));
    }

    /**
     * Also starts NpcAttention. The packet carries the hire, ownership and follow flags, whether
     * hiring is possible (creative or a vow in the inventory), whether the companion is calm, the
     * heart count, creative mode and the custom-home flag.
     */
    public static void open(SorcererHead isa, ServerPlayer player) {
        NpcAttention.begin(isa, player);
        UUID owner = hirer(isa);
        boolean mine = player.m_20148_().equals(owner);
        TojiNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), new IsaMenuPacket(
            isa.m_20148_(), isa.m_19879_(), owner != null, mine, following(isa),
            player.m_7500_() || vowSlot(player) >= 0, isa.m_5448_() == null && !isa.raging(),
            RoxxyBond.hearts(isa), player.m_7500_(), customHome(isa),
            RoxxyInteraction.menu(isa, player)));
    }

    /**
     * Returns the first inventory slot holding a binding vow, or -1 if there is none.
     */
    private static int vowSlot(ServerPlayer p) {
        for (int i = 0; i < p.m_150109_().m_6643_(); i++)
            if (p.m_150109_().m_8020_(i).m_150930_(TojiContent.BINDING_VOW.get())) return i;
        return -1;
    }

    /**
     * Codes 8 (talk) and 2 (trade) work for anyone, 3 hires, and 9, 4, 5, 0 and the remaining
     * codes 1, 6 and 7 need the hirer. The distance is compared squared, so 64.0 means within 8
     * blocks.
     */
    public static boolean action(SorcererHead isa, ServerPlayer p, int action) {
        if (isa.possessed()) return false;
        if (action < 0 || action > 9 || p.m_9236_() != isa.m_9236_() || p.m_20280_(isa) > 64.0
            || !p.m_6084_() || p.m_5833_() || !isa.m_6084_() || isa.hostile(p) || CombatStun.active(p))
            return false;

        if (action == 8) {
            SorcererDialogue.talk(isa, p);
            return true;
        }
        // On a hired companion, code 3 only grants a creative heart to a creative-mode hirer;
        // anyone else is refused.
        if (action == 3) {
            if (hirer(isa) != null) {
                if (p.m_7500_() && p.m_20148_().equals(hirer(isa))) {
                    RoxxyBond.creativeHeart(isa, p);
                    open(isa, p);
                    return true;
                }
                return false;
            }
            if (isa.raging()) return false;
            int slot = vowSlot(p);
            // Survival players need a vow, and exactly one is consumed below; creative players
            // hire for free.
            if (slot < 0 && !p.m_7500_()) return false;
            // Records a home before the owner so a later returnHome has somewhere to go.
            initializeHome(isa);
            CompoundTag d = data(isa);
            d.m_128362_("Owner", p.m_20148_());
            d.m_128379_("Following", false);
            save(isa, d);
            if (!p.m_7500_()) {
                p.m_150109_().m_8020_(slot).m_41774_(1);
                p.m_150109_().m_6596_();
                p.f_36095_.m_38946_();
            }
            isa.followStarted();
            var dog = isa.loadedPet(p.m_284548_());
            // Flags an already loaded pet so protectedFollower covers it even before it is linked
            // to the hirer.
            if (dog != null) dog.getPersistentData().m_128379_("IsaHireProtected", true);
            p.m_5661_(Component.m_237115_("isa.tojisurvival.hired"), true);
            GuideFlags.hired(p, isa);
            open(isa, p);
            return true;
        }
        if (action == 2) return isa.beginTrading(p);
        // Every code past this point needs the hirer.
        if (!p.m_20148_().equals(hirer(isa))) return false;
        if (action == 9) {
            CompanionActivities.open(isa, p, "", 0);
            return true;
        }
        if (action == 4) return isa.openInventory(p);
        if (action == 5) return setHome(isa, p);
        if (action == 0) {
            CompoundTag d = data(isa);
            d.m_128379_("Following", true);
            save(isa, d);
            isa.followStarted();
            // An open-ended lease keeps the chunk loaded while following; tick moves it as the
            // companion moves.
            lease(isa, (ServerLevel) isa.m_9236_(), isa.m_146902_(), Long.MAX_VALUE);
            open(isa, p);
            return true;
        }
        // Codes 1, 6 and 7 all fall through to RoxxyReturn.
        return RoxxyReturn.begin(isa, p);
    }

    /**
     * Re-leasing the same level and chunk only updates the expiry without touching tickets.
     * Otherwise the new ticket is added first, and release runs before put so it removes the old
     * entry rather than the new one.
     */
    private static void lease(SorcererHead isa, ServerLevel level, ChunkPos chunk, long until) {
        Lease old = LEASES.get(isa.m_20148_());
        if (old != null && old.level == level && old.chunk.equals(chunk)) {
            LEASES.put(isa.m_20148_(), new Lease(level, chunk, until));
            return;
        }
        ForgeChunkManager.forceChunk(level, "tojisurvival", isa.m_20148_(),
            chunk.f_45578_, chunk.f_45579_, true, true);
        release(isa.m_20148_());
        LEASES.put(isa.m_20148_(), new Lease(level, chunk, until));
    }

    /**
     * Safe to call for a UUID with no lease; nothing happens then.
     */
    public static void release(UUID id) {
        Lease old = LEASES.remove(id);
        if (old != null) ForgeChunkManager.forceChunk(old.level, "tojisurvival", id,
            old.chunk.f_45578_, old.chunk.f_45579_, false, true);
    }

    public static boolean chunkLoaded(SorcererHead isa) { return LEASES.containsKey(isa.m_20148_()); }

    /**
     * Searches square rings of radius 0 to 4 on each vertical offset in the order 0, 1, -1, 2, -2,
     * 3, giving 6 × 81 = 486 candidates. The first that passes wins, so the same layer always
     * beats a nearer spot one block up.
     */
    private static Vec3 safeSpot(SorcererHead isa, ServerLevel world, BlockPos around) {
        for (int dy : new int[] {0, 1, -1, 2, -2, 3}) {
            for (int radius = 0; radius <= 4; radius++) {
                for (int dx = -radius; dx <= radius; dx++) {
                    for (int dz = -radius; dz <= radius; dz++) {
                        // Keeps only cells on the ring's edge; radius 1 yields 8 cells and radius
                        // 4 yields 32.
                        if (Math.max(Math.abs(dx), Math.abs(dz)) != radius) continue;
                        BlockPos at = around.m_7918_(dx, dy, dz);
                        Vec3 feet = Vec3.m_82539_(at);
                        // Shifts the entity's current box to the candidate so the collision checks
                        // use its real size.
                        AABB box = isa.m_20191_().m_82383_(feet.m_82546_(isa.m_20182_()));
                        // Needs the block in the build range with two blocks above it, the box
                        // inside the world border, the block below passing m_280296_, and the box
                        // passing both level checks.
                        if (at.m_123342_() >= world.m_141937_()
                            && at.m_123342_() + 2 < world.m_151558_()
                            && world.m_6857_().m_61935_(box)
                            && world.m_8055_(at.m_7495_()).m_280296_()
                            && world.m_45756_(isa, box)
                            && !world.m_46855_(box)) {
                            return feet;
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Returns null on failure, and the caller must then use neither copy. Across levels the entity
     * is re-created in the target level from its type and the old one is removed, so callers must
     * continue with the returned instance.
     */
    private static SorcererHead teleport(SorcererHead isa, ServerLevel world, Vec3 feet) {
        ServerLevel oldWorld = (ServerLevel) isa.m_9236_();
        var dog = isa.loadedPet(oldWorld);
        UUID id = isa.m_20148_();
        if (isa.m_5803_()) isa.m_5796_();
        isa.m_8127_();
        isa.m_21573_().m_26573_();
        SorcererHead moved;
        if (oldWorld == world) {
            if (!isa.m_264318_(world, feet.f_82479_, feet.f_82480_, feet.f_82481_, Set.of(),
                isa.m_146908_(), 0.0f)) return null;
            moved = isa;
        } else {
            if (!ForgeHooks.onTravelToDimension(isa, world.m_46472_())) return null;
            if (!(isa.m_6095_().m_20615_(world) instanceof SorcererHead copy)) return null;
            copy.m_20361_(isa);
            copy.m_7678_(feet.f_82479_, feet.f_82480_, feet.f_82481_, isa.m_146908_(), 0.0f);
            copy.m_5616_(isa.m_146908_());
            if (!world.m_7967_(copy)) return null;
            isa.m_142467_(Entity.RemovalReason.CHANGED_DIMENSION);
            moved = copy;
        }
        // Drops the lease held under the original UUID; callers lease again for the new position.
        release(id);
        moved.m_20256_(Vec3.f_82478_);
        moved.f_19789_ = 0.0f;
        moved.m_6710_(null);
        if (dog != null && dog.m_6084_()) {
            dog.m_8127_();
            // The pet lands one block along x from the companion in the target level.
            dog.m_264318_(world, feet.f_82479_ + 1.0, feet.f_82480_, feet.f_82481_, Set.of(), 0.0f, 0.0f);
        }
        world.m_8767_(ParticleTypes.f_123760_, feet.f_82479_, feet.f_82480_ + 1.0, feet.f_82481_,
            30, 0.4, 0.8, 0.4, 0.05);
        return moved;
    }

    /**
     * Village updates never replace a home the player chose.
     */
    public static void villageHome(SorcererHead isa, BlockPos home) {
        if (isa.m_9236_().f_46443_ || customHome(isa)) return;
        CompoundTag d = data(isa);
        d.m_128356_("Home", home.m_121878_());
        d.m_128359_("Dimension", isa.m_9236_().m_46472_().m_135782_().toString());
        save(isa, d);
    }

    /**
     * Resolves the stored dimension, falling back to a realm level looked up by owner when the key
     * isn't a loaded level, and returns false when the dimension doesn't parse or no Home is
     * stored.
     */
    public static boolean returnHome(SorcererHead isa) {
        if (!(isa.m_9236_() instanceof ServerLevel oldWorld)) return false;
        CompoundTag d = data(isa);
        ResourceLocation location = ResourceLocation.m_135820_(d.m_128461_("Dimension"));
        if (location == null || !d.m_128441_("Home")) return false;
        ResourceKey<Level> homeKey = ResourceKey.m_135785_(Registries.f_256858_, location);
        ServerLevel homeWorld = oldWorld.m_7654_().m_129880_(homeKey);
        if (homeWorld == null) {
            UUID realmOwner = RealmDimensions.ownerId(homeKey);
            if (realmOwner != null) homeWorld = RealmDimensions.get(oldWorld.m_7654_(), realmOwner);
        }
        if (homeWorld == null) return false;
        BlockPos home = BlockPos.m_122022_(d.m_128454_("Home"));
        ChunkPos chunk = new ChunkPos(home);
        Lease currentLease = LEASES.get(isa.m_20148_());
        // If a lease already holds this chunk, the failure paths below must not remove its ticket.
        boolean heldBefore = currentLease != null
            && currentLease.level == homeWorld
            && currentLease.chunk.equals(chunk);
        // The chunk is forced and loaded before safeSpot so the block and collision checks see
        // real terrain.
        ForgeChunkManager.forceChunk(homeWorld, "tojisurvival", isa.m_20148_(),
            chunk.f_45578_, chunk.f_45579_, true, true);
        homeWorld.m_6325_(chunk.f_45578_, chunk.f_45579_);
        Vec3 feet = safeSpot(isa, homeWorld, home);
        if (feet == null) {
            if (!heldBefore) {
                ForgeChunkManager.forceChunk(homeWorld, "tojisurvival", isa.m_20148_(),
                    chunk.f_45578_, chunk.f_45579_, false, true);
            }
            return false;
        }
        boolean wasFollowing = d.m_128471_("Following");
        var dog = isa.loadedPet(oldWorld);
        boolean dogFollowing = dog != null && dog.getPersistentData().m_128471_("IsaFollowProtected");
        // Following is cleared before moving so the follow logic doesn't pull the companion back;
        // on failure the old flags are restored.
        d.m_128379_("Following", false);
        save(isa, d);
        isa.followEnded();
        SorcererHead moved = teleport(isa, homeWorld, feet);
        if (moved == null) {
            if (!heldBefore) {
                ForgeChunkManager.forceChunk(homeWorld, "tojisurvival", isa.m_20148_(),
                    chunk.f_45578_, chunk.f_45579_, false, true);
            }
            d.m_128379_("Following", wasFollowing);
            save(isa, d);
            if (dog != null) dog.getPersistentData().m_128379_("IsaFollowProtected", dogFollowing);
            return false;
        }
        moved.villageHome(home);
        // Keeps the home chunk loaded for 60 ticks after arrival and then lets the server tick
        // release it.
        lease(moved, homeWorld, chunk, homeWorld.m_7654_().m_129783_().m_46467_() + 60L);
        return true;
    }

    /**
     * Runs once every 10 ticks of f_19797_. If the owner is offline, dead or spectating, the
     * companion tries to go home, and if that fails it stops following and frees its chunk.
     */
    public static void tick(SorcererHead isa) {
        if (!following(isa) || !(isa.m_9236_() instanceof ServerLevel world) || isa.f_19797_ % 10 != 0) return;
        ServerPlayer player = owner(isa);
        if (player == null || !player.m_6084_() || player.m_5833_()) {
            if (!returnHome(isa)) {
                CompoundTag d = data(isa);
                d.m_128379_("Following", false);
                save(isa, d);
                isa.followEnded();
                release(isa.m_20148_());
            }
            return;
        }
        if (isa.m_5803_() && !RoxxyBond.sleepingWithOwner(isa)) isa.m_5796_();
        // While sleeping with the owner it stays put and only keeps its chunk leased.
        if (RoxxyBond.sleepingWithOwner(isa)) {
            lease(isa, world, isa.m_146902_(), Long.MAX_VALUE);
            return;
        }
        int reach = CompanionReach.scale(player);
        // The distance is compared squared: with a reach of 2 the limit is 32 blocks, or 1024
        // squared. Another level or a larger distance triggers a teleport, and no safe spot falls
        // through to a local lease.
        if (player.m_9236_() != world || isa.m_20280_(player) > 16.0 * reach * (16.0 * reach)) {
            ServerLevel target = player.m_284548_();
            Vec3 feet = safeSpot(isa, target, player.m_20183_());
            if (feet != null) {
                SorcererHead moved = teleport(isa, target, feet);
                if (moved != null) lease(moved, target, moved.m_146902_(), Long.MAX_VALUE);
                return;
            }
        }
        lease(isa, world, isa.m_146902_(), Long.MAX_VALUE);
        // Drops a target that is more than 24 × reach blocks from the owner, so the companion
        // doesn't wander off after it.
        if (isa.m_5448_() != null && isa.m_5448_().m_20280_(player) > 24.0 * reach * (24.0 * reach))
            isa.m_6710_(null);
    }

    /**
     * Starts only when the companion is following, idle and more than 3 blocks (9 squared) from an
     * owner in the same level, then walks toward them at speed 1.15 while facing them.
     */
    public static Goal goal(SorcererHead isa) {
        return new Goal() {
            { m_7021_(EnumSet.of(Flag.MOVE, Flag.LOOK)); }
            @Override public boolean m_8036_() {
                if (!following(isa) || isa.m_5803_() || isa.m_5448_() != null) return false;
                ServerPlayer p = owner(isa);
                return p != null && p.m_9236_() == isa.m_9236_() && isa.m_20280_(p) > 9.0;
            }
            @Override public void m_8037_() {
                ServerPlayer p = owner(isa);
                if (p == null || p.m_9236_() != isa.m_9236_()) return;
                isa.m_21563_().m_24960_(p, 30.0f, 30.0f);
                isa.navigateTo(p, 1.15);
            }
            @Override public void m_8041_() { isa.m_21573_().m_26573_(); }
        };
    }

    @SubscribeEvent
    public static void server(TickEvent.ServerTickEvent e) {
        // Collects expired IDs first because release removes entries from LEASES, which can't
        // happen while forEach iterates it.
        if (e.phase != TickEvent.Phase.END) return;
        java.util.ArrayList<UUID> expired = new java.util.ArrayList<>();
        LEASES.forEach((id, lease) -> {
            if (lease.level.m_7654_().m_129783_().m_46467_() >= lease.until) expired.add(id);
        });
        expired.forEach(IsaCompanion::release);
        // Entries wait until checkAt, then are removed however the check turns out.
        RESTORED.removeIf(r -> {
            if (r.level.m_7654_().m_129783_().m_46467_() < r.checkAt) return false;
            // Placed kits hold tickets under the same mod id; those stay with KitLocations.
            if (!nl.dorranor.toji.kit.KitLocations.get(r.level.m_7654_()).record(r.owner).m_128461_("Type").isEmpty()) return true;
            Entity entity = r.level.m_8791_(r.owner);
            if (!(entity instanceof SorcererHead isa) || !following(isa)
                || !isa.m_146902_().equals(r.chunk)) {
                // Removes the ticket with the ticking flag it was found with, so the same ticket
                // type is cleared.
                ForgeChunkManager.forceChunk(r.level, "tojisurvival", r.owner,
                    r.chunk.f_45578_, r.chunk.f_45579_, false, r.ticking);
            }
            return true;
        });
    }

    /**
     * Static state holds level references, so it is cleared to keep them from reaching the next
     * server run.
     */
    @SubscribeEvent
    public static void stopped(ServerStoppedEvent e) {
        LEASES.clear();
        RESTORED.clear();
    }
}

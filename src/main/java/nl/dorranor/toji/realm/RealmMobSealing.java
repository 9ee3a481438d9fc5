/*
 * Moves a friendly mob between the normal world and its owner's Prison Realm island when a player
 * interacts with it while holding the realm item, or with an empty hand while standing on their
 * own island. Both interaction events go through handle into use, which runs a chain of refusals,
 * loads chunks around the target area, finds a spot with safeSpot and moves the mob with transfer.
 * transfer builds a copy in the destination and removes the original. Sealed mobs carry their
 * owner's UUID under OWNER in persistent data, which the tick handler uses to pull residents back
 * to the island arrival point.
 */
package nl.dorranor.toji.realm;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.NeutralMob;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.ambient.AmbientCreature;
import net.minecraft.world.entity.animal.AbstractGolem;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.animal.WaterAnimal;
import net.minecraft.world.entity.animal.allay.Allay;
import net.minecraft.world.entity.animal.horse.AbstractHorse;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.npc.Npc;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.ForgeHooks;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import nl.dorranor.toji.TojiContent;

@Mod.EventBusSubscriber(modid = "tojisurvival")
public final class RealmMobSealing {
    /**
     * Persistent-data key for the UUID of the realm owner whose island the mob lives on. transfer
     * writes it when sealing and removes it when returning; residentOwner reads it.
     */
    static final String OWNER = "TojiRealmResidentOwner";

    /**
     * Runs at the highest priority so that, once use claims an interaction, the event is cancelled
     * before lower-priority listeners act on it.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void interact(PlayerInteractEvent.EntityInteract event) {
        handle(event, event.getTarget());
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void interactSpecific(PlayerInteractEvent.EntityInteractSpecific event) {
        handle(event, event.getTarget());
    }

    /**
     * Off the server side, no realm data is read: it predicts SUCCESS only when the item is held,
     * so both sides cancel the same interactions. Any result other than PASS cancels the event and
     * reports that result.
     */
    private static void handle(PlayerInteractEvent event, Entity target) {
        // use repeats this m_6144_ check, so a direct call to use is gated the same way.
        if (!event.getEntity().m_6144_()) return;
        InteractionResult result;
        if (event.getEntity() instanceof ServerPlayer player)
            result = use(player, event.getItemStack(), target);
        else result = event.getItemStack().m_150930_(TojiContent.PRISON_REALM_ITEM.get())
                ? InteractionResult.SUCCESS : InteractionResult.PASS;
        if (result != InteractionResult.PASS) {
            event.setCanceled(true);
            event.setCancellationResult(result);
        }
    }

    /**
     * Any interaction that is neither an item use nor an empty-hand return yields PASS and is left
     * to normal handling. Silent FAIL covers state and distance problems. Every other rule goes
     * through refuse, which messages the player. Refusal order matters because the first failing
     * check decides which message the player sees.
     */
    static InteractionResult use(ServerPlayer player, ItemStack stack, Entity target) {
        if (!player.m_6144_()) return InteractionResult.PASS;
        boolean item = stack.m_150930_(TojiContent.PRISON_REALM_ITEM.get());
        UUID residentOwner = residentOwner(target);
        PrisonRealmData data = PrisonRealmData.get(player.f_8924_);
        PrisonRealmData.Owner owner = data.owner(player.m_20148_());
        // Uses reference equality, so inside holds only when ownerAt returns this exact Owner
        // object for the player's dimension and position.
        boolean inside = owner != null
                && data.ownerAt(player.m_9236_().m_46472_(), player.m_20185_(), player.m_20189_()) == owner;
        // An empty hand counts only when the player stands on their own island and the target is
        // their own resident. This is the hand-only way to send a resident back.
        boolean emptyReturn = stack.m_41619_() && inside && player.m_20148_().equals(residentOwner);
        if (!item && !emptyReturn) return InteractionResult.PASS;
        // A distance above 64 from m_20280_ fails without a message, as do the liveness and
        // same-level checks.
        if (!player.m_6084_() || player.m_5833_() || target.m_9236_() != player.m_9236_() || !target.m_6084_()
                || target.m_213877_() || player.m_20280_(target) > 64) return InteractionResult.FAIL;
        // Because && binds tighter than ||, a missing owner record always refuses. The stack's
        // owner and the PrisonRealm.current generation check apply only when the realm item is
        // held.
        if (owner == null || item && (!player.m_20148_().equals(PrisonRealmItem.owner(stack))
                || !PrisonRealm.current(player.f_8924_, player.m_20148_(), PrisonRealmItem.generation(stack))))
            return refuse(player, "Use your own current Prison Realm to seal friendly animals.");
        // An unbuilt realm gets one of two messages, depending on whether it is already
        // rebuilding.
        if (!owner.built) return refuse(player, owner.rebuilding
                ? "Your Prison Realm is still taking shape. Wait until it is ready."
                : "Place your Prison Realm and right-click it to shape its island first.");
        if (owner.rebuilding) return refuse(player,
                "Your island is rebuilding. Wait until it is ready before moving its residents.");
        if (!(target instanceof Mob mob) || !friendly(mob))
            return refuse(player, "NPCs, companions and enemies cannot be sealed. Only friendly animals can enter this way.");
        // A resident tagged for another player is refused before any tame-ownership checks run.
        if (residentOwner != null && !player.m_20148_().equals(residentOwner))
            return refuse(player, "This animal belongs to someone else's Prison Realm.");
        if (!ownedBy(mob, player.m_20148_()))
            return refuse(player, "You cannot seal another player's tamed animal.");
        // Besides the three direct checks, the mob is serialised into a fresh tag, and any "Leash"
        // entry there also refuses.
        if (mob.m_20159_() || mob.m_20160_() || mob.m_21523_() || mob.m_20240_(new CompoundTag()).m_128441_("Leash"))
            return refuse(player, "Remove the animal's lead and riders first, so nobody or anything is left behind.");
        if (!mob.m_6072_()) return refuse(player, "This animal cannot travel between dimensions.");
        // Refuses while m_5448_ is set, or while a NeutralMob's m_6784_ counter is still above
        // zero.
        if (mob.m_5448_() != null || mob instanceof NeutralMob neutral && neutral.m_6784_() > 0)
            return refuse(player, "Wait until the animal has calmed down before sealing it.");

        // Holding the item inside the island on your own resident also counts as returning, not
        // sealing.
        boolean unsealing = inside && player.m_20148_().equals(residentOwner);
        ServerLevel destination;
        BlockPos near;
        GlobalPos entrance = null;
        // Spots are searched 12 blocks around the placed entrance for a return, and 48 blocks
        // around the island arrival point for sealing.
        int radius = 12;
        if (unsealing) {
            entrance = owner.placed;
            destination = entrance == null ? null : player.f_8924_.m_129880_(entrance.m_122640_());
            // The entrance must lie outside every realm dimension, so an entrance placed inside a
            // realm is never a return target.
            if (destination == null || RealmDimensions.isRealm(destination.m_46472_()))
                return refuse(player, "Place your Prison Realm outside first. Your animal will return beside that entrance.");
            // The entrance chunk is loaded first, then its block and block entity must match the
            // owner's id and generation, so a stale or replaced entrance is rejected.
            destination.m_46865_(entrance.m_122646_());
            if (!destination.m_8055_(entrance.m_122646_()).m_60713_(TojiContent.PRISON_REALM.get())
                    || !(destination.m_7702_(entrance.m_122646_()) instanceof PrisonRealmBlockEntity be)
                    || !owner.id.equals(be.owner()) || owner.generation != be.generation())
                return refuse(player,
                        "Your placed Prison Realm is gone. Place its current entrance before returning this animal.");
            near = entrance.m_122646_();
            // Loads the 3x3 chunks around the entrance. For example, entrance x = 100 is in chunk
            // 6, so chunks 5 to 7 are loaded. safeSpot only considers chunks already loaded.
            for (int x = (near.m_123341_() >> 4) - 1; x <= (near.m_123341_() >> 4) + 1; x++) {
                for (int z = (near.m_123343_() >> 4) - 1; z <= (near.m_123343_() >> 4) + 1; z++)
                    destination.m_6325_(x, z);
            }
        } else {
            // An untagged or foreign mob that is already on the player's island cannot be sealed
            // again from inside.
            if (inside) return refuse(player, "This animal already lives on your island.");
            destination = PrisonRealm.level(player.f_8924_, owner.id);
            if (destination == null) return refuse(player, "Your Prison Realm cannot open right now.");
            // Shift binds looser than minus, so each bound is (coord ± builtRadius) >> 4. With a
            // center x of 0 and an island radius under 24, builtRadius is 29, giving chunks -2 to
            // 1.
            int builtRadius = Math.max(24, owner.islandRadius) + 5;
            BlockPos center = owner.center();
            for (int x = center.m_123341_() - builtRadius >> 4; x <= center.m_123341_() + builtRadius >> 4; x++) {
                for (int z = center.m_123343_() - builtRadius >> 4; z <= center.m_123343_() + builtRadius >> 4; z++)
                    destination.m_6325_(x, z);
            }
            near = BlockPos.m_274446_(PrisonRealm.arrival(owner));
            radius = 48;
        }
        Vec3 arrival = safeSpot(destination, near, mob, radius);
        if (arrival == null) return refuse(player, mob instanceof WaterAnimal
                ? "Make an open pool of water near the Prison Realm entrance before moving this animal."
                : "There is no safe room near the Prison Realm entrance for this animal. Clear some space first.");
        // Source level and position are captured now because transfer removes the original mob.
        ServerLevel from = (ServerLevel) mob.m_9236_();
        Vec3 departure = mob.m_20182_();
        // A null owner makes transfer strip the resident tag, so a returned mob stops being a
        // resident.
        Mob moved = transfer(mob, destination, arrival, unsealing ? null : owner.id);
        if (moved == null) return refuse(player, "The animal could not travel. It stays safely where it is.");
        effects(from, departure);
        effects(destination, arrival);
        player.m_5661_(Component.m_237113_(unsealing
                ? "Your animal returns beside your placed Prison Realm."
                : "Your animal now lives on your Prison Realm island."
        ).m_130940_(ChatFormatting.LIGHT_PURPLE), true);
        return InteractionResult.SUCCESS;
    }

    /**
     * Returns null when no UUID is stored under OWNER.
     */
    static UUID residentOwner(Entity entity) {
        CompoundTag tag = entity.getPersistentData();
        return tag.m_128403_(OWNER) ? tag.m_128342_(OWNER) : null;
    }

    /**
     * Runs only on server levels, once every 20 ticks of the mob's own counter, and only while its
     * m_20186_ is within 8 of the level's m_141937_. The same mob is re-checked later if no spot
     * is found.
     */
    @SubscribeEvent
    public static void rescueResident(LivingEvent.LivingTickEvent event) {
        if (!(event.getEntity() instanceof Mob mob) || !(mob.m_9236_() instanceof ServerLevel level)
                || mob.f_19797_ % 20 != 0 || mob.m_20186_() > level.m_141937_() + 8 || !mob.m_6084_()) return;
        UUID resident = residentOwner(mob);
        if (resident == null) return;
        PrisonRealmData.Owner owner = PrisonRealmData.get(level.m_7654_()).owner(resident);
        // Acts only in the owner's realm dimension and not while the island is rebuilding, so a
        // resident that has left the realm is never pulled back.
        if (owner == null || owner.rebuilding || !level.m_46472_().equals(owner.dimension())) return;
        // Searches at least 48 blocks from the arrival point, or the island radius when that is
        // larger.
        Vec3 at = safeSpot(level, BlockPos.m_274446_(PrisonRealm.arrival(owner)), mob, Math.max(48, owner.islandRadius));
        if (at == null) return;
        mob.m_6021_(at.f_82479_, at.f_82480_, at.f_82481_);
        mob.m_20256_(Vec3.f_82478_);
        mob.f_19789_ = 0;
        mob.m_21573_().m_26573_();
        effects(level, at);
    }

    /**
     * Exclusions win: NPCs, enemies, protected mobs and types failing m_20584_ are refused, even
     * if they also match one of the allowed families below.
     */
    static boolean friendly(Mob mob) {
        if (mob instanceof Npc || mob instanceof Enemy || !mob.m_6095_().m_20584_()
                || RealmHost.protectedFromSealing(mob)) return false;
        return mob instanceof Animal || mob instanceof WaterAnimal || mob instanceof AmbientCreature
                || mob instanceof AbstractGolem || mob instanceof Allay;
    }

    /**
     * Unowned mobs pass. A tamed TamableAnimal or a horse failing m_30614_ whose owner is null is
     * refused, because player.equals(null) is false.
     */
    static boolean ownedBy(Mob mob, UUID player) {
        if (mob instanceof OwnableEntity ownable && ownable.m_21805_() != null
                && !player.equals(ownable.m_21805_())) return false;
        if (mob instanceof TamableAnimal tame && tame.m_21824_() && !player.equals(tame.m_21805_())) return false;
        return !(mob instanceof AbstractHorse horse && horse.m_30614_()) || player.equals(horse.m_21805_());
    }

    /**
     * Only chunks already in the chunk source are searched; they are collected into loaded first,
     * so the search never loads new chunks. Candidates are tested ring by ring outward by
     * Chebyshev distance r. Within each ring, vertical offsets run up to 10 blocks above and
     * below. The first spot that passes is returned, or null when none does.
     */
    static Vec3 safeSpot(ServerLevel level, BlockPos near, Mob mob, int radius) {
        boolean water = mob instanceof WaterAnimal;
        Set<Long> loaded = new HashSet<>();
        // For a mob of width 0.9 the margin is ceil(0.45) + 1 = 2, so the chunk scan reaches two
        // blocks beyond the search radius.
        int margin = (int) Math.ceil(mob.m_20205_() / 2.0) + 1;
        for (int x = near.m_123341_() - radius - margin >> 4; x <= near.m_123341_() + radius + margin >> 4; x++) {
            for (int z = near.m_123343_() - radius - margin >> 4; z <= near.m_123343_() + radius + margin >> 4; z++) {
                if (level.m_7726_().m_7131_(x, z) != null) loaded.add(ChunkPos.m_45589_(x, z));
            }
        }
        for (int r = 0; r <= radius; r++) {
            for (int dy = 0; dy <= 20; dy++) {
                // Alternate above and below the starting height: 0, +1, -1, +2, -2, ...
                int offset = dy == 0 ? 0 : ((dy + 1) / 2) * (dy % 2 == 0 ? -1 : 1);
                for (int x = -r; x <= r; x++) {
                    for (int z = -r; z <= r; z++) {
                        // Skips the inner cells, which earlier rings already tested.
                        if (Math.max(Math.abs(x), Math.abs(z)) != r) continue;
                        BlockPos feet = near.m_7918_(x, offset, z);
                        // Water animals need the water tag at their feet. Others need a sturdy
                        // upward face below, with no danger and no fluid in that block.
                        if (feet.m_123342_() < level.m_141937_() + 1
                                || feet.m_123342_() + mob.m_20206_() >= level.m_151558_()
                                || !loaded.contains(ChunkPos.m_45589_(feet.m_123341_() >> 4, feet.m_123343_() >> 4))
                                || (water ? !level.m_6425_(feet).m_205070_(FluidTags.f_13131_)
                                        : !level.m_8055_(feet.m_7495_()).m_60783_(level, feet.m_7495_(), Direction.UP)
                                                || dangerous(level, feet.m_7495_())
                                                || !level.m_6425_(feet.m_7495_()).m_76178_())) continue;
                        Vec3 at = Vec3.m_82539_(feet);
                        // Shifts the mob's current box by the offset from its position to the
                        // candidate, so the test box has the mob's real size.
                        AABB box = mob.m_20191_().m_82383_(at.m_82546_(mob.m_20182_()));
                        // The whole box must sit in loaded chunks and inside the border, with no
                        // collisions, and it must be liquid-free unless the mob is a water animal.
                        if (chunksLoaded(loaded, box) && level.m_6857_().m_61935_(box)
                                && level.m_45756_(mob, box) && (water || !level.m_46855_(box))) {
                            boolean danger = false;
                            // The 1.0E-3 pull-back keeps a box ending exactly on a block edge from
                            // also scanning the next block.
                            for (BlockPos pos : BlockPos.m_121940_(BlockPos.m_274561_(
                                    box.f_82288_, box.f_82289_, box.f_82290_), BlockPos.m_274561_(
                                    box.f_82291_ - 1.0E-3, box.f_82292_ - 1.0E-3, box.f_82293_ - 1.0E-3)))
                                if (dangerous(level, pos)) { danger = true; break; }
                            if (!danger) return at;
                        }
                    }
                }
            }
        }
        return null;
    }

    private static boolean chunksLoaded(Set<Long> loaded, AABB box) {
        // The same small pull-back as in safeSpot keeps an exact chunk edge from demanding the
        // neighbouring chunk.
        for (int x = (int) Math.floor(box.f_82288_) >> 4; x <= (int) Math.floor(box.f_82291_ - 1.0E-3) >> 4; x++) {
            for (int z = (int) Math.floor(box.f_82290_) >> 4; z <= (int) Math.floor(box.f_82293_ - 1.0E-3) >> 4; z++) {
                if (!loaded.contains(ChunkPos.m_45589_(x, z))) return false;
            }
        }
        return true;
    }

    /**
     * True for any block in the f_13076_ tag or one of the listed blocks. The check covers both
     * the floor and every block the mob's box would occupy.
     */
    private static boolean dangerous(ServerLevel level, BlockPos pos) {
        BlockState state = level.m_8055_(pos);
        return state.m_204336_(BlockTags.f_13076_) || state.m_60713_(Blocks.f_49991_) || state.m_60713_(Blocks.f_50450_)
                || state.m_60713_(Blocks.f_50683_) || state.m_60713_(Blocks.f_50684_)
                || state.m_60713_(Blocks.f_50128_) || state.m_60713_(Blocks.f_50685_)
                || state.m_60713_(Blocks.f_152499_);
    }

    /**
     * Returns null and leaves the mob untouched if it is gone or dead, or already in the
     * destination. The same happens if the destination already holds an entity with its UUID or
     * the Forge travel hook vetoes the trip.
     */
    static Mob transfer(Mob mob, ServerLevel destination, Vec3 at, UUID residentOwner) {
        if (mob.m_213877_() || !mob.m_6084_() || mob.m_9236_() == destination
                || destination.m_8791_(mob.m_20148_()) != null
                || !ForgeHooks.onTravelToDimension(mob, destination.m_46472_())) return null;
        Entity created = mob.m_6095_().m_20615_(destination);
        if (!(created instanceof Mob moved)) return null;
        moved.m_20361_(mob);
        moved.m_21204_().m_22159_(mob.m_21204_());
        moved.m_21153_(mob.m_21223_());
        // Position and rotation are applied after m_20361_, so they win over whatever that copy
        // set.
        moved.m_7678_(at.f_82479_, at.f_82480_, at.f_82481_, mob.m_146908_(), mob.m_146909_());
        moved.m_5616_(mob.m_6080_());
        moved.m_20256_(Vec3.f_82478_);
        moved.f_19789_ = 0.0F;
        moved.m_21573_().m_26573_();
        if (residentOwner == null) moved.getPersistentData().m_128473_(OWNER);
        else {
            moved.getPersistentData().m_128362_(OWNER, residentOwner);
            // Residents must never despawn.
            moved.m_21530_();
        }
        // The original is removed only after the copy has been added, so a failed add leaves the
        // mob where it was.
        if (!destination.m_7967_(moved)) return null;
        mob.m_142687_(Entity.RemovalReason.CHANGED_DIMENSION);
        // Sets every stack the removed original returns from m_20158_ to a count of zero.
        mob.m_20158_().forEach(slot -> slot.m_41764_(0));
        ((ServerLevel) mob.m_9236_()).m_8886_();
        destination.m_8886_();
        return moved;
    }

    /**
     * The FAIL result makes handle cancel the event.
     */
    private static InteractionResult refuse(ServerPlayer player, String message) {
        player.m_5661_(Component.m_237113_(message).m_130940_(ChatFormatting.LIGHT_PURPLE), true);
        return InteractionResult.FAIL;
    }

    /**
     * Shows 25 particles 0.6 above the point and plays a sound; it is called at both departure and
     * arrival.
     */
    private static void effects(ServerLevel level, Vec3 at) {
        level.m_8767_(ParticleTypes.f_123789_, at.f_82479_, at.f_82480_ + 0.6, at.f_82481_, 25, 0.35, 0.5, 0.35, 0.03);
        level.m_5594_(null, BlockPos.m_274446_(at), SoundEvents.f_11852_, SoundSource.NEUTRAL, 0.8F, 0.8F);
    }

    private RealmMobSealing() {}
}

/*
 * Tracks which players and hired companions took part in fights with tagged bosses, and turns each
 * boss-type kill they share into a bond heart on the companion. The damage handler writes
 * timestamped participant records into the boss's persistent data. The death handler reads those
 * records back, awards hearts, then clears the record. Hearts are stored in the companion's hire
 * compound and drive a damage multiplier. At five hearts they also let the companion sleep in a
 * bed next to its sleeping owner.
 */
package nl.dorranor.toji.village;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

import nl.dorranor.toji.progression.UpgradeBosses;

@Mod.EventBusSubscriber(modid = "tojisurvival")
public final class RoxxyBond {
    private static final String HIRE = "IsaHire", BOSSES = "BondBosses", FIGHT = "RoxxyBondFight";
    /**
     * Window in game ticks for a participant record to count at a boss's death; 2400 ticks is two
     * minutes at 20 ticks per second.
     */
    private static final int RECENT = 2_400;
    // Extra multiplier per bond heart count (0..5)
    private static final double[] BONUS = {0, 0.10, 0.20, 0.30, 0.40, 0.60};
    /**
     * Sums the distinct boss types recorded with the creative hearts, which are clamped to 0..5,
     * and caps the total at 5. For example, 3 bosses plus 4 creative hearts gives min(5, 7) = 5.
     * This keeps the result a valid BONUS index. An unhired companion always has 0.
     */
    public static int hearts(SorcererHead roxxy) {
        if (IsaCompanion.hirer(roxxy) == null) return 0;
        return Math.min(5, roxxy.getPersistentData().m_128469_(HIRE)
                .m_128437_(BOSSES, Tag.TAG_STRING).size()
                + Math.min(5, Math.max(0, roxxy.getPersistentData().m_128469_(HIRE).m_128451_("CreativeHearts"))));
    }
    /**
     * Adds one creative heart only when the player is in creative mode, is the hirer, and the
     * companion is below five hearts. Writing the compound back matters because it may be a fresh,
     * unattached tag.
     */
    public static boolean creativeHeart(SorcererHead roxxy, ServerPlayer p) {
        if (!p.m_7500_() || !p.m_20148_().equals(IsaCompanion.hirer(roxxy)) || hearts(roxxy) >= 5) return false;
        var b = roxxy.getPersistentData().m_128469_(HIRE);
        b.m_128405_("CreativeHearts", b.m_128451_("CreativeHearts") + 1);
        roxxy.getPersistentData().m_128365_(HIRE, b);
        roxxy.bondChanged();
        return true;
    }
    public static double multiplier(SorcererHead roxxy) { return 1 + BONUS[hearts(roxxy)]; }

    /**
     * Resolves the player credited for an attacker: projectiles go to their owner and cursed
     * companions to theirs, both recursively. A hired companion counts only if its owner is alive,
     * in the same level and within 96 blocks (squared distance 9216).
     */
    public static ServerPlayer playerOf(Entity source) {
        if (source instanceof ServerPlayer p) return p;
        if (source instanceof Projectile p) return playerOf(p.m_19749_());
        if (source != null && CursedCompanions.isCursed(source))
            return playerOf(CursedCompanions.owner(source));
        if (source instanceof SorcererHead roxxy && IsaCompanion.hirer(roxxy) != null) {
            var p = IsaCompanion.owner(roxxy);
            return p != null && p.m_6084_() && p.m_9236_() == roxxy.m_9236_()
                && p.m_20280_(roxxy) <= 96 * 96 ? p : null;
        }
        return null;
    }

    /**
     * Follows the same projectile and cursed-owner chain as playerOf, but yields the companion
     * rather than a player.
     */
    private static SorcererHead companion(Entity source) {
        if (source instanceof Projectile p) return companion(p.m_19749_());
        if (source != null && CursedCompanions.isCursed(source))
            return CursedCompanions.owner(source);
        return source instanceof SorcererHead roxxy ? roxxy : null;
    }
    /**
     * Records an actor against a live, tagged boss on the server. A companion's record also needs
     * a resolvable owner within 96 blocks in the same level, and it stores that owner's id. Each
     * list keeps one entry per id, at most 32, dropping the oldest when full. The timestamp uses
     * overworld game time so that all dimensions share one clock.
     */
    private static void participant(LivingEntity boss, LivingEntity actor) {
        if (!(boss.m_9236_() instanceof ServerLevel world) || !boss.m_6084_()
            || !boss.m_6095_().m_204039_(UpgradeBosses.TAG)) return;
        SorcererHead roxxy = companion(actor);
        var player = actor instanceof ServerPlayer p ? p : null;
        if (roxxy == null && player == null) return;
        if (roxxy != null) {
            player = playerOf(roxxy);
            if (player == null || !roxxy.m_6084_() || player.m_9236_() != world
                || roxxy.m_9236_() != world || roxxy.m_20280_(player) > 96 * 96) return;
        }
        var fight = boss.getPersistentData().m_128469_(FIGHT);
        String key = roxxy == null ? "Players" : "Companions";
        var list = fight.m_128437_(key, Tag.TAG_COMPOUND);
        UUID id = roxxy == null ? actor.m_20148_() : roxxy.m_20148_();
        CompoundTag entry = null;
        for (var tag : list) {
            var record = (CompoundTag)tag;
            if (record.m_128403_("Id") && record.m_128342_("Id").equals(id)) { entry = record; break; }
        }
        if (entry == null) {
            if (list.size() >= 32) list.remove(0);
            entry = new CompoundTag();
            entry.m_128362_("Id", id);
            list.add(entry);
        }
        entry.m_128356_("At", world.m_7654_().m_129783_().m_46467_());
        if (roxxy != null) entry.m_128362_("Owner", player.m_20148_());
        fight.m_128365_(key, list);
        boss.getPersistentData().m_128365_(FIGHT, fight);
    }
    /**
     * Runs at lowest priority so it sees the final cancel state and amount. Each hit is recorded
     * both ways, so a boss striking a player or companion counts as taking part too. participant
     * ignores whichever side is not a tagged boss.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void damage(LivingDamageEvent event) {
        if (event.isCanceled() || event.getAmount() <= 0 || event.getEntity().m_9236_().f_46443_)
            return;
        Entity source = event.getSource().m_7639_();
        if (source == null) source = event.getSource().m_7640_();
        if (source instanceof Projectile p) source = p.m_19749_();
        if (source instanceof LivingEntity attacker) {
            participant(event.getEntity(), attacker);
            participant(attacker, event.getEntity());
        }
    }
    /**
     * Rejects timestamps later than now, such as ones stored before the clock went back. It also
     * rejects ones older than RECENT.
     */
    private static boolean recent(CompoundTag entry, long now) {
        return entry.m_128441_("At") && entry.m_128454_("At") <= now && now - entry.m_128454_("At") <= RECENT;
    }
    /**
     * A companion is credited only if its recorded owner also has a recent player record. Owner
     * and companion must both be alive and within 96 blocks of the boss, and the owner must still
     * be the hirer. The fight record is removed even if nobody qualifies.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void death(LivingDeathEvent event) {
        LivingEntity boss = event.getEntity();
        if (event.isCanceled() || !(boss.m_9236_() instanceof ServerLevel world)
            || !boss.m_6095_().m_204039_(UpgradeBosses.TAG)) return;
        var fight = boss.getPersistentData().m_128469_(FIGHT);
        long now = world.m_7654_().m_129783_().m_46467_();
        Set<UUID> players = new HashSet<>();
        for (var tag : fight.m_128437_("Players", Tag.TAG_COMPOUND)) {
            var entry = (CompoundTag)tag;
            if (entry.m_128403_("Id") && recent(entry, now)) players.add(entry.m_128342_("Id"));
        }
        for (var tag : fight.m_128437_("Companions", Tag.TAG_COMPOUND)) {
            var entry = (CompoundTag)tag;
            if (!entry.m_128403_("Id") || !entry.m_128403_("Owner") || !recent(entry, now)
                || !players.contains(entry.m_128342_("Owner"))) continue;
            var p = world.m_7654_().m_6846_().m_11259_(entry.m_128342_("Owner"));
            var loaded = world.m_8791_(entry.m_128342_("Id"));
            if (!(loaded instanceof SorcererHead roxxy) || p == null || !p.m_6084_()
                || !roxxy.m_6084_() || p.m_9236_() != world || IsaCompanion.hirer(roxxy) == null
                || !p.m_20148_().equals(IsaCompanion.hirer(roxxy))
                || roxxy.m_20280_(boss) > 96 * 96 || p.m_20280_(boss) > 96 * 96) continue;
            award(roxxy, p, boss.m_6095_());
        }
        boss.getPersistentData().m_128473_(FIGHT);
    }
    /**
     * Each boss type can grant a heart only once. It returns false if the registry has no key for
     * the type, the companion is at five hearts, or the type is already listed. On success it
     * notifies the conversation system and the player, and shows particles.
     */
    private static boolean award(SorcererHead roxxy, ServerPlayer p, EntityType<?> type) {
        ResourceLocation id = ForgeRegistries.ENTITY_TYPES.getKey(type);
        if (id == null || hearts(roxxy) >= 5) return false;
        var bond = roxxy.getPersistentData().m_128469_(HIRE);
        var bosses = bond.m_128437_(BOSSES, Tag.TAG_STRING);
        String name = id.toString();
        for (var tag : bosses) if (tag.m_7916_().equals(name)) return false;
        bosses.add(net.minecraft.nbt.StringTag.m_129297_(name));
        bond.m_128365_(BOSSES, bosses);
        roxxy.getPersistentData().m_128365_(HIRE, bond);
        roxxy.bondChanged();
        nl.dorranor.toji.village.CompanionConversations.boss(roxxy,
            type.m_20676_().getString(), hearts(roxxy));
        p.m_5661_(Component.m_237110_("isa.tojisurvival.bond_gained", hearts(roxxy)), true);
        ((ServerLevel)roxxy.m_9236_()).m_8767_(ParticleTypes.f_123750_, roxxy.m_20185_(), roxxy.m_20188_() + 0.25,
            roxxy.m_20189_(), 8, 0.35, 0.30, 0.35, 0.02);
        return true;
    }

    /**
     * Returns the owner only while the companion is at five hearts, hired, idle and not a
     * passenger, and the owner is asleep in a bed in the same level. A companion that is not
     * following must also be within 16 blocks.
     */
    private static ServerPlayer sleepingOwner(SorcererHead roxxy) {
        if (IsaCompanion.hirer(roxxy) == null || hearts(roxxy) < 5 || roxxy.selfHealing()
            || roxxy.m_7962_() != null || roxxy.underAttack() || roxxy.m_20159_()) return null;
        var p = IsaCompanion.owner(roxxy);
        if (p == null || !p.m_6084_() || p.m_9236_() != roxxy.m_9236_() || !p.m_5803_()
            || p.m_21257_().isEmpty()
            || !IsaCompanion.following(roxxy) && p.m_20280_(roxxy) > 16 * 16) return null;
        return p;
    }
    public static boolean resting(SorcererHead roxxy) {
        return sleepingOwner(roxxy) != null;
    }
    /**
     * True when the companion sleeps in a bed other than the owner's, within squared distance 10
     * of it, and that bed still exists.
     */
    public static boolean sleepingWithOwner(SorcererHead roxxy) {
        ServerPlayer p = sleepingOwner(roxxy);
        if (p == null || !roxxy.m_5803_() || roxxy.m_21257_().isEmpty()) return false;
        BlockPos bed = roxxy.m_21257_().get();
        return !bed.equals(p.m_21257_().get()) && bed.m_123331_(p.m_21257_().get()) <= 10
            && SorcererBeds.exists((ServerLevel)roxxy.m_9236_(), bed);
    }
    /**
     * Conversations tick on every server tick. The bed logic runs only every 10 ticks and never
     * for entities without AI.
     */
    public static void sleepTick(SorcererHead roxxy) {
        if (!roxxy.m_9236_().f_46443_) CompanionConversations.tick(roxxy);
        if (roxxy.m_9236_().f_46443_ || roxxy.m_21525_() || roxxy.f_19797_ % 10 != 0) return;
        ServerPlayer p = sleepingOwner(roxxy);
        if (p == null) {
            // The RoxxyBondBed marker is set only when this method put the companion to sleep.
            // Non-following companions are woken only for those sleeps, not for sleep started
            // elsewhere.
            if (roxxy.m_5803_() && (IsaCompanion.following(roxxy)
                || roxxy.getPersistentData().m_128441_("RoxxyBondBed"))) roxxy.m_5796_();
            roxxy.getPersistentData().m_128473_("RoxxyBondBed");
            return;
        }
        if (sleepingWithOwner(roxxy)) return;
        ServerLevel world = (ServerLevel)roxxy.m_9236_();
        BlockPos ownerBed = p.m_21257_().orElseThrow();
        // Normalise the owner's bed to its head block
        if (world.m_8055_(ownerBed).m_61138_(net.minecraft.world.level.block.BedBlock.f_49440_)
            && world.m_8055_(ownerBed).m_61143_(net.minecraft.world.level.block.BedBlock.f_49440_)
                == net.minecraft.world.level.block.state.properties.BedPart.FOOT)
            ownerBed = ownerBed.m_121945_(world.m_8055_(ownerBed)
                .m_61143_(net.minecraft.world.level.block.BedBlock.f_54117_));
        // Beds already assigned to other living sorcerers within 12 blocks of the owner's bed are
        // excluded from selection.
        var residents = world.m_6443_(JujutsuSorcerer.class,
            new net.minecraft.world.phys.AABB(ownerBed).m_82400_(12),
            o -> o != roxxy && o.m_6084_());
        BlockPos selected = null;
        double distance = Double.MAX_VALUE;
        // Scans a disc around the owner's bed head: dx² + dz² ≤ 10 admits (3, 1) but not (3, 2),
        // which gives 13. The closest valid, unclaimed bed wins.
        for (int dx = -3; dx <= 3; dx++) for (int dz = -3; dz <= 3; dz++) {
            BlockPos bed = ownerBed.m_7918_(dx, 0, dz);
            if (dx * dx + dz * dz <= 10 && !bed.equals(ownerBed) && SorcererBeds.valid(world, bed)
                && residents.stream().noneMatch(o -> bed.equals(o.assignedBed()))) {
                double d = roxxy.m_20238_(Vec3.m_82512_(bed));
                if (d < distance) { selected = bed; distance = d; }
            }
        }
        if (selected == null) return;
        // Squared distance 4 means the companion is within two blocks of the bed centre, close
        // enough to lie down directly.
        if (distance <= 4) {
            roxxy.m_21573_().m_26573_();
            roxxy.getPersistentData().m_128356_("RoxxyBondBed", selected.m_121878_());
            roxxy.m_5802_(selected);
            return;
        }
        // Path requests happen on every other 10-tick pass. The companion only moves when the path
        // can reach the bed.
        if (roxxy.f_19797_ % 20 == 0) {
            var path = roxxy.m_21573_().m_7864_(selected, 0);
            if (path != null && path.m_77403_()) roxxy.m_21573_().m_26536_(path, 1);
        }
    }
    private RoxxyBond() {}
}

/*
 * Keeps a saved record, per kit id, of where an identified kit item was last seen (the stack, a
 * type, and for placed items the dimension, packed position and entity id), and holds a forced
 * chunk for each Block, Entity or Display record. The inspect methods scan block entities, item
 * entities, frames, non-player living entities and container entities, and pass each kit stack
 * that KitContainers reports to track. refresh runs that scan over every entity and every loaded
 * chunk. take pulls an item back for its owner with the static extracting flag set, so the moves
 * are not tracked, and then records it as "Vault". retire releases the chunk and leaves only a
 * Retired marker, after which track and take ignore that id.
 */
package nl.dorranor.toji.kit;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ChunkHolder;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.decoration.ItemFrame;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraftforge.items.IItemHandler;

import nl.dorranor.toji.kit.mixin.KitChunkAccessor;
import nl.dorranor.toji.kit.mixin.KitLootAccessor;

public final class KitLocations extends SavedData {
    /**
     * Maps each kit id, as a string, to its record; it is written and read under the "Items" key.
     */
    private CompoundTag items = new CompoundTag();
    // True while a kit item is being pulled out, so the resulting inventory changes are not tracked
    private static boolean extracting;

    /**
     * One shared instance from the server's data storage under "tojisurvival_kit_locations", built
     * by load when saved data exists and by the constructor otherwise.
     */
    public static KitLocations get(MinecraftServer server) {
        return server.m_129783_().m_8895_().m_164861_(KitLocations::load, KitLocations::new, "tojisurvival_kit_locations");
    }
    private static KitLocations load(CompoundTag tag) {
        KitLocations d = new KitLocations();
        d.items = tag.m_128469_("Items");
        return d;
    }

    @Override public CompoundTag m_7176_(CompoundTag tag) {
        tag.m_128365_("Items", this.items);
        return tag;
    }

    public CompoundTag record(UUID id) {
        return this.items.m_128469_(id.toString());
    }
    public boolean retired(UUID id) { return record(id).m_128471_("Retired"); }

    /**
     * The ticket must be released from the old record before it is replaced, because the Retired
     * marker has no Type, so a later ticket call would do nothing and the chunk would stay forced.
     */
    public void retire(MinecraftServer server, UUID id) {
        CompoundTag old = record(id);
        ticket(server, id, old, false);
        CompoundTag gone = new CompoundTag();
        gone.m_128379_("Retired", true);
        this.items.m_128365_(id.toString(), gone);
        this.m_77762_();
    }

    /**
     * Gives null when the record has no Dimension or when the server has no level for that key,
     * and every caller then skips its position work.
     */
    private static ServerLevel level(MinecraftServer server, CompoundTag r) {
        if (!r.m_128441_("Dimension")) return null;
        return server.m_129880_(net.minecraft.resources.ResourceKey.m_135785_(
                net.minecraft.core.registries.Registries.f_256858_, new net.minecraft.resources.ResourceLocation(r.m_128461_("Dimension"))));
    }

    // Keeps the chunk holding a placed kit item loaded (add) or releases it
    private static void ticket(MinecraftServer server, UUID id, CompoundTag r, boolean add) {
        // Only these three types carry a level position; Vault records have none, so they never
        // hold a chunk.
        String type = r.m_128461_("Type");
        if (!(type.equals("Block") || type.equals("Entity") || type.equals("Display"))) return;
        ServerLevel l = level(server, r);
        if (l == null) return;
        BlockPos pos = BlockPos.m_122022_(r.m_128454_("Pos"));
        // Chunk coordinates are the block x and z shifted right by 4, so x = 37 gives chunk 2 and
        // x = -1 gives chunk -1. The kit id is the ticket owner, so each kit holds its own ticket,
        // and add chooses between adding and removing it.
        net.minecraftforge.common.world.ForgeChunkManager.forceChunk(l, "tojisurvival", id, pos.m_123341_() >> 4, pos.m_123343_() >> 4, add, true);
    }

    public void track(MinecraftServer server, ItemStack s, String type, ServerLevel l, BlockPos pos, UUID entity) {
        // The record is left alone while an item is being extracted, for stacks KitInventory does
        // not identify, and for retired ids.
        if (extracting || !KitInventory.identified(s)) return;
        UUID id = s.m_41783_().m_128342_("KitId");
        if (retired(id)) return;
        CompoundTag next = new CompoundTag();
        next.m_128365_("Stack", s.m_41739_(new CompoundTag()));
        next.m_128359_("Type", type);
        // Dimension and Pos are stored only when a level is given; take passes no level, so Vault
        // records hold just the Stack and the Type.
        if (l != null) {
            next.m_128359_("Dimension", l.m_46472_().m_135782_().toString());
            next.m_128356_("Pos", pos.m_121878_());
        }
        if (entity != null) next.m_128362_("Entity", entity);
        CompoundTag old = record(id);
        // An unchanged record returns here, so repeated scans of the same slot cause no ticket
        // churn and no save.
        if (old.equals(next)) return;
        // The ticket stays put only when the type, dimension and chunk all match. Moving a block
        // item from x = 16 to x = 31 stays in chunk 1 and keeps it. Moving from x = 31 to x = 32
        // changes chunk 1 to 2: the old ticket is released from the old record, the record is
        // replaced, and a ticket is added for the new one.
        boolean sameTicket = old.m_128461_("Type").equals(type)
                && old.m_128461_("Dimension").equals(next.m_128461_("Dimension"))
                && BlockPos.m_122022_(old.m_128454_("Pos")).m_123341_() >> 4 == pos.m_123341_() >> 4
                && BlockPos.m_122022_(old.m_128454_("Pos")).m_123343_() >> 4 == pos.m_123343_() >> 4;
        if (!sameTicket) ticket(server, id, old, false);
        this.items.m_128365_(id.toString(), next);
        if (!sameTicket) ticket(server, id, next, true);
        this.m_77762_();
    }

    public static void inspect(BlockEntity be) {
        if (extracting || !(be.m_58904_() instanceof ServerLevel l)) return;
        // Block entities whose loot table is still set are skipped, as their contents are not yet
        // final.
        if (be instanceof KitLootAccessor loot && loot.kit$lootTable() != null) return;
        if (be instanceof net.minecraft.world.Container c) {
            for (int i = 0; i < c.m_6643_(); i++) inspectStack(c.m_8020_(i), "Block", l, be.m_58899_(), null);
        }
        // The item-handler capability is asked for no side and for all six directions. A slot seen
        // through several of them is reported more than once, but the equality check in track
        // makes the repeats no-ops.
        for (var side : new java.util.ArrayList<net.minecraft.core.Direction>() {{
            add(null); add(net.minecraft.core.Direction.UP); add(net.minecraft.core.Direction.DOWN);
            add(net.minecraft.core.Direction.NORTH); add(net.minecraft.core.Direction.SOUTH);
            add(net.minecraft.core.Direction.EAST); add(net.minecraft.core.Direction.WEST);
        }}) {
            be.getCapability(net.minecraftforge.common.capabilities.ForgeCapabilities.ITEM_HANDLER, side).ifPresent(c -> {
                for (int i = 0; i < c.getSlots(); i++) inspectStack(c.getStackInSlot(i), "Block", l, be.m_58899_(), null);
            });
        }
    }

    public static void inspectStack(ItemStack stack, String type, ServerLevel l, BlockPos pos, UUID entity) {
        if (extracting) return;
        // The level's server is used to look up the shared instance and to run track for each
        // stack KitContainers.inspect passes on.
        KitContainers.inspect(stack, s -> get(l.m_7654_()).track(l.m_7654_(), s, type, l, pos, entity));
    }

    public static void inspect(ItemEntity e) {
        if (!(e.m_9236_() instanceof ServerLevel l)) return;
        // The item entity's own UUID is recorded, so take can find this entity again through the
        // level.
        KitContainers.inspect(e.m_32055_(), s -> {
            e.m_149678_();
            get(l.m_7654_()).track(l.m_7654_(), s, "Entity", l, e.m_20183_(), e.m_20148_());
        });
    }

    public static void inspect(Entity e) {
        if (!(e.m_9236_() instanceof ServerLevel l)) return;
        if (e instanceof ItemEntity item) { inspect(item); return; }
        // Frames and non-player living entities are recorded as "Display" with their entity id;
        // players are left out of this path.
        if ((Object) e instanceof ItemFrame frame) inspectStack(frame.m_31822_(), "Display", l, e.m_20183_(), e.m_20148_());
        if (e instanceof LivingEntity stand && !(e instanceof ServerPlayer)) {
            for (var slot : EquipmentSlot.values()) inspectStack(stand.m_6844_(slot), "Display", l, e.m_20183_(), e.m_20148_());
        }
        // Container entities that still have a loot table are skipped before their slots are read.
        if (e instanceof net.minecraft.world.entity.vehicle.ContainerEntity loot && loot.m_214142_() != null) return;
        if (e instanceof Container c) for (int i = 0; i < c.m_6643_(); i++) inspectStack(c.m_8020_(i), "Display", l, e.m_20183_(), e.m_20148_());
    }

    public static void refresh(MinecraftServer server) {
        for (ServerLevel level : server.m_129785_()) {
            for (Entity entity : level.m_8583_()) inspect(entity);
            List<LevelChunk> loaded = new ArrayList<>();
            // Chunks are gathered from the chunk map's holders through the mixin accessor, and
            // holders that give no chunk are dropped.
            for (ChunkHolder holder : ((KitChunkAccessor) level.m_7726_().f_8325_).kit$chunks()) {
                LevelChunk chunk = holder.m_212234_();
                if (chunk != null) loaded.add(chunk);
            }
            for (LevelChunk chunk : loaded)
                for (BlockEntity be : List.copyOf(chunk.m_62954_().values())) inspect(be);
        }
    }

    private static ItemStack take(Container c, UUID id) {
        // Containers with a pending loot table are not searched, matching the skip in inspect.
        if (c instanceof KitLootAccessor loot && loot.kit$lootTable() != null
                || c instanceof net.minecraft.world.entity.vehicle.ContainerEntity vehicle && vehicle.m_214142_() != null)
            return ItemStack.f_41583_;
        for (int i = 0; i < c.m_6643_(); i++) {
            // A direct match removes the whole slot. Otherwise KitContainers.take may pull the
            // item out of the stack's nested contents, and the changed child is set back into its
            // slot so the container registers the change.
            if (match(c.m_8020_(i), id)) { ItemStack s = c.m_8016_(i); c.m_6596_(); return s; }
            ItemStack child = c.m_8020_(i);
            ItemStack nested = KitContainers.take(child, id);
            if (!nested.m_41619_()) { c.m_6836_(i, child); c.m_6596_(); return nested; }
        }
        return ItemStack.f_41583_;
    }

    private static boolean match(ItemStack s, UUID id) {
        return KitInventory.identified(s) && s.m_41783_().m_128342_("KitId").equals(id);
    }

    /**
     * Searches, in order, two player containers, then the f_36096_ stack from m_142621_ (directly,
     * then its contents), then each slot of KitContainers.worn, then each container behind the
     * slots of f_36096_; the first hit wins.
     */
    private static ItemStack fromPlayer(ServerPlayer p, UUID id) {
        ItemStack s = take(p.m_36327_(), id);
        if (!s.m_41619_()) return s; s = take(p.m_150109_(), id);
        if (!s.m_41619_()) return s;
        if (match(p.f_36096_.m_142621_(), id)) { s = p.f_36096_.m_142621_(); p.f_36096_.m_142503_(ItemStack.f_41583_); return s; }
        s = KitContainers.take(p.f_36096_.m_142621_(), id);
        if (!s.m_41619_()) return s;
        net.minecraftforge.items.IItemHandlerModifiable worn = KitContainers.worn(p);
        if (worn != null) for (int i = 0; i < worn.getSlots(); i++) {
            ItemStack child = worn.getStackInSlot(i);
            if (match(child, id)) { s = child; worn.setStackInSlot(i, ItemStack.f_41583_); return s; }
            s = KitContainers.take(child, id);
            if (!s.m_41619_()) { worn.setStackInSlot(i, child); return s; }
        }
        // Many slots share one container, so an identity set makes each container get searched
        // once.
        var seen = java.util.Collections.newSetFromMap(new java.util.IdentityHashMap<Container, Boolean>());
        for (net.minecraft.world.inventory.Slot slot : p.f_36096_.f_38839_) {
            if (seen.add(slot.f_40218_)) { s = take(slot.f_40218_, id); if (!s.m_41619_()) return s; }
        }
        return ItemStack.f_41583_;
    }

    private static ItemStack takeHandler(BlockEntity be, UUID id) {
        // Uses the same null-plus-six-sides order as inspect, so an item seen there can be found
        // here.
        for (var side : new java.util.ArrayList<net.minecraft.core.Direction>() {{
            add(null); add(net.minecraft.core.Direction.UP); add(net.minecraft.core.Direction.DOWN);
            add(net.minecraft.core.Direction.NORTH); add(net.minecraft.core.Direction.SOUTH);
            add(net.minecraft.core.Direction.EAST); add(net.minecraft.core.Direction.WEST);
        }}) {
            var cap = be.getCapability(net.minecraftforge.common.capabilities.ForgeCapabilities.ITEM_HANDLER, side).resolve();
            if (cap.isEmpty()) continue;
            IItemHandler c = cap.get();
            for (int i = 0; i < c.getSlots(); i++) {
                ItemStack child = c.getStackInSlot(i);
                if (match(child, id)) {
                    // Tries a real extraction of the whole slot first. If that yields nothing and
                    // the handler is modifiable, the stack is copied and the slot cleared
                    // directly. If it is still empty, the search moves on to the next slot.
                    ItemStack actual = c.extractItem(i, c.getStackInSlot(i).m_41613_(), false);
                    if (actual.m_41619_() && c instanceof net.minecraftforge.items.IItemHandlerModifiable mutable) {
                        actual = c.getStackInSlot(i).m_41777_();
                        mutable.setStackInSlot(i, ItemStack.f_41583_);
                    }
                    if (!actual.m_41619_()) { be.m_6596_(); return actual; }
                    continue;
                }
                // Nested extraction is limited to modifiable handlers, because the changed child
                // has to be written back with setStackInSlot.
                if (c instanceof net.minecraftforge.items.IItemHandlerModifiable mutable) {
                    ItemStack nested = KitContainers.take(child, id);
                    if (!nested.m_41619_()) {
                        mutable.setStackInSlot(i, child);
                        be.m_6596_();
                        return nested;
                    }
                }
            }
        }
        return ItemStack.f_41583_;
    }

    public ItemStack take(ServerPlayer owner, UUID id) {
        if (retired(id)) return ItemStack.f_41583_;
        MinecraftServer server = owner.f_8924_;
        // The old record is read before any move, because the Vault fallback and the ticket
        // release at the end need the location as it was.
        CompoundTag r = record(id).m_6426_();
        ItemStack found = ItemStack.f_41583_;
        extracting = true;
        try {
            found = fromPlayer(owner, id);
            if (found.m_41619_()) {
                // Other online players are searched only when the owner does not hold the item.
                for (ServerPlayer other : server.m_6846_().m_11314_()) {
                    if (other == owner) continue;
                    found = fromPlayer(other, id);
                    if (!found.m_41619_()) break;
                }
            }
        // A Vault record rebuilds the item from its saved Stack when no player has it, so the
        // record acts as the stored copy.
        if (found.m_41619_() && r.m_128461_("Type").equals("Vault")) found = ItemStack.m_41712_(r.m_128469_("Stack"));
            ServerLevel l = level(server, r);
        if (found.m_41619_() && l != null && r.m_128461_("Type").equals("Block")) {
                BlockPos pos = BlockPos.m_122022_(r.m_128454_("Pos"));
                // The recorded chunk is fetched and every block entity in it is searched, not just
                // the one at the exact position.
                LevelChunk chunk = l.m_6325_(pos.m_123341_() >> 4, pos.m_123343_() >> 4);
                for (BlockEntity be : List.copyOf(chunk.m_62954_().values())) {
                    if (be instanceof Container c) found = take(c, id);
                    if (found.m_41619_()) found = takeHandler(be, id);
                    if (!found.m_41619_()) break;
                }
            }
        if (found.m_41619_() && l != null && (r.m_128461_("Type").equals("Entity") || r.m_128461_("Type").equals("Display"))) {
                BlockPos pos = BlockPos.m_122022_(r.m_128454_("Pos"));
                // The chunk is fetched first so the entity lookup by the recorded id can succeed.
                l.m_6325_(pos.m_123341_() >> 4, pos.m_123343_() >> 4);
                Entity e = l.m_8791_(r.m_128342_("Entity"));
                if (e instanceof ItemEntity item) {
                    // A direct match empties and removes the item entity. A nested take instead
                    // sets a copy of the changed stack back, so the entity registers its new
                    // contents.
                    if (match(item.m_32055_(), id)) { found = item.m_32055_(); item.m_32045_(ItemStack.f_41583_); item.m_146870_(); }
                    else { found = KitContainers.take(item.m_32055_(), id); if (!found.m_41619_()) item.m_32045_(item.m_32055_().m_41777_()); }
                } else if ((Object) e instanceof ItemFrame frame) {
                    if (match(frame.m_31822_(), id)) { found = frame.m_31822_(); frame.m_31805_(ItemStack.f_41583_); }
                    else { found = KitContainers.take(frame.m_31822_(), id); if (!found.m_41619_()) frame.m_31805_(frame.m_31822_().m_41777_()); }
                } else if (e instanceof LivingEntity stand) {
                    // Equipment slots are tried in enum order, and the loop stops at the first
                    // direct or nested hit.
                    for (EquipmentSlot slot : EquipmentSlot.values()) {
                        if (match(stand.m_6844_(slot), id)) { found = stand.m_6844_(slot); stand.m_8061_(slot, ItemStack.f_41583_); break; }
                        found = KitContainers.take(stand.m_6844_(slot), id);
                        if (!found.m_41619_()) { stand.m_8061_(slot, stand.m_6844_(slot).m_41777_()); break; }
                    }
                } else if (e instanceof Container c) found = take(c, id);
            }
        } finally { extracting = false; }
        if (!found.m_41619_()) {
            // The old location's ticket is released from the earlier record before track rewrites
            // it as a Vault record with no level. As extracting is already false at this point,
            // the rewrite is recorded.
            ticket(server, id, r, false);
            track(server, found, "Vault", null, BlockPos.f_121853_, null);
        }
        return found;
    }
}

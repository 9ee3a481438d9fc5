/*
 * Keeps a per-player record of seven kit items and makes sure each player holds the kits their
 * origin allows. snapshot scans the player's containers and open menu, stamps owner and id tags on
 * kit stacks, copies them into a Kits compound in persistent data, and reports their positions to
 * KitLocations. reconcile and recall then pull kits back through KitLocations, vault the ones the
 * player no longer qualifies for, and hand out fresh ones. put places each kit and may push a
 * displaced stack into an Overflow list that restoreOverflow drains later. Forge event handlers
 * drive all of this from ticks, login, respawn, clone, death, logout and chunk unloads.
 */
package nl.dorranor.toji.kit;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentUtils;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AnvilMenu;
import net.minecraft.world.inventory.EnchantmentMenu;
import net.minecraft.world.inventory.GrindstoneMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.level.ChunkEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.items.IItemHandlerModifiable;

import nl.dorranor.toji.TojiContent;
import nl.dorranor.toji.origins.OriginState;

@Mod.EventBusSubscriber(modid = "tojisurvival")
public final class KitInventory {
  /**
   * Each key is also a tag name inside the Kits compound, and this order is the order reconcile
   * and recall handle kits.
   */
  private static final List<String> KEYS = List.of("Spear", "Blindfold", "Stick", "Pickaxe", "Crown", "Katana", "Rifle");
  /**
   * Last recall game time per player UUID, held in memory for all players, not saved, and cleared
   * when the server stops.
   */
  private static final Map<UUID, Long> LAST_RECALL = new HashMap<>();

  /**
   * Checks the stack against each kit item in turn; anything else yields the empty string that
   * bound and belongs reject.
   */
  public static String key(ItemStack s) {
    if (s.m_150930_(TojiContent.RIFLE_MACHELBAK.get())) return "Rifle";
    if (s.m_150930_(TojiContent.SPLIT_SOUL_KATANA.get())) return "Katana";
    if (s.m_150930_(TojiContent.INVERTED_SPEAR.get())) return "Spear";
    if (s.m_150930_(TojiContent.BLINDFOLD.get())) return "Blindfold";
    if (s.m_150930_(TojiContent.GIRLY_STICK.get())) return "Stick";
    if (s.m_150930_(TojiContent.CROWN.get())) return "Crown";
    if (s.m_150930_(TojiContent.ROYAL_PICKAXE.get())) return "Pickaxe";
    return "";
  }

  public static boolean bound(ItemStack s) {
    return !s.m_41619_() && !key(s).isEmpty();
  }

  /**
   * KitId and KitOwner tags are both required before any KitId lookup in KitLocations is
   * attempted.
   */
  public static boolean identified(ItemStack s) {
    return bound(s) && s.m_41782_() && s.m_41783_().m_128403_("KitId") && s.m_41783_().m_128403_("KitOwner");
  }

  /**
   * Unknown keys, including the empty string from key, never belong; Katana needs both the
   * heavenly origin and its upgrade, while Crown and Pickaxe share one condition.
   */
  public static boolean belongs(Player p, String key) {
    return switch (key) {
      case "Rifle" -> OriginState.origin(p) == OriginState.MEIDENLIFE;
      case "Spear" -> OriginState.isHeavenly(p);
      case "Katana" -> OriginState.isHeavenly(p) && OriginState.heavenlyUpgraded(p);
      case "Blindfold" -> OriginState.origin(p) == OriginState.GOJO;
      case "Stick" -> OriginState.origin(p) == OriginState.GIRL;
      case "Crown", "Pickaxe" -> OriginState.humanUpgraded(p);
      default -> false;
    };
  }

  /**
   * Callers edit the returned Kits compound and then pass it to save, which reattaches it.
   */
  private static CompoundTag data(Player p) {
    return p.getPersistentData()
        .m_128469_("PlayerPersisted")
        .m_128469_("TojiSurvival")
        .m_128469_("Kits");
  }

  /**
   * Every level is written back so the edited Kits compound ends up stored under PlayerPersisted
   * and TojiSurvival.
   */
  private static void save(Player p, CompoundTag d) {
    CompoundTag root = p.getPersistentData().m_128469_("PlayerPersisted");
    CompoundTag power = root.m_128469_("TojiSurvival");
    power.m_128365_("Kits", d);
    root.m_128365_("TojiSurvival", power);
    p.getPersistentData().m_128365_("PlayerPersisted", root);
  }

  /**
   * A KitId already on the stack wins over the record: with record Id A and stack KitId B, the
   * record becomes B. An existing owner is kept, and the count is forced to 1.
   */
  private static void bind(Player p, ItemStack s, CompoundTag record) {
    s.m_41764_(1);
    CompoundTag t = s.m_41784_();
    if (!t.m_128403_("KitOwner")) t.m_128362_("KitOwner", p.m_20148_());
    if (!t.m_128403_("KitId")) t.m_128362_("KitId", record.m_128403_("Id") ? record.m_128342_("Id") : UUID.randomUUID());
    t.m_128379_("Unbreakable", true);
    record.m_128362_("Id", t.m_128342_("KitId"));
  }

  /**
   * Skips non-kits, retired ids and stacks owned by another player, then stores the stack and its
   * slot under the kit's key.
   */
  private static void capture(Player p, ItemStack s, int slot, CompoundTag d) {
    if (!bound(s)) return;
    if (p instanceof ServerPlayer serverOwner
        && identified(s)
        && KitLocations.get(serverOwner.f_8924_).retired(s.m_41783_().m_128342_("KitId"))) return;
    if (s.m_41782_() && s.m_41783_().m_128403_("KitOwner") && !s.m_41783_().m_128342_("KitOwner").equals(p.m_20148_())) return;
    String key = key(s);
    CompoundTag r = d.m_128469_(key);
    bind(p, s, r);
    r.m_128365_("Stack", s.m_41739_(new CompoundTag()));
    // Menu stacks pass -1, which leaves the last known inventory Slot so put can return the kit
    // there.
    if (slot >= 0) r.m_128405_("Slot", slot);
    d.m_128365_(key, r);
    if (p instanceof ServerPlayer server) {
      // Reports the kit as held by this player at their current position.
      KitLocations.get(server.f_8924_).track(server.f_8924_, s, "Player", server.m_284548_(), server.m_20183_(), server.m_20148_());
    }
  }

  public static void snapshot(Player p) {
    CompoundTag d = data(p);
    for (int i = 0; i < p.m_150109_().m_6643_(); i++) {
      ItemStack s = p.m_150109_().m_8020_(i);
      if (p instanceof ServerPlayer server) {
        // Every inventory stack goes through SpearProjectile.recover before it is captured.
        SpearProjectile.recover(server, s);
        if (identified(s)) {
          KitLocations.get(server.f_8924_).track(
              server.f_8924_, s, "Player", server.m_284548_(), server.m_20183_(), server.m_20148_());
        }
      }
      capture(p, s, i, d);
    }
    // Captured with slot -1 so it cannot overwrite the stored inventory slot.
    capture(p, p.f_36096_.m_142621_(), -1, d);
    // Kits sitting in the input slots of a crafting station still count as held
    boolean station = p.f_36096_ instanceof AnvilMenu
        || p.f_36096_ instanceof EnchantmentMenu
        || p.f_36096_ instanceof GrindstoneMenu;
    if (station) {
      // Only the first two menu slots are read, fewer if the menu has fewer slots.
      for (int i = 0; i < Math.min(2, p.f_36096_.f_38839_.size()); i++) capture(p, p.f_36096_.f_38839_.get(i).m_7993_(), -1, d);
    }
    if (p instanceof ServerPlayer server) {
      // Stacks in the m_36327_ container are tracked under the Ender type but not captured, so
      // they do not change the Kits records.
      for (int i = 0; i < p.m_36327_().m_6643_(); i++) {
        ItemStack s = p.m_36327_().m_8020_(i);
        if (identified(s)) {
          KitLocations.get(server.f_8924_).track(
              server.f_8924_, s, "Ender", server.m_284548_(), server.m_20183_(), server.m_20148_());
        }
      }
    }
    // The deeper inspection runs only when the tick counter f_19797_ is a multiple of 20.
    if (p instanceof ServerPlayer server && p.f_19797_ % 20 == 0) {
      for (int i = 0; i < p.m_150109_().m_6643_(); i++) {
        KitLocations.inspectStack(p.m_150109_().m_8020_(i), "Player", server.m_284548_(), server.m_20183_(), server.m_20148_());
      }
      for (int i = 0; i < p.m_36327_().m_6643_(); i++) {
        KitLocations.inspectStack(p.m_36327_().m_8020_(i), "Ender", server.m_284548_(), server.m_20183_(), server.m_20148_());
      }
      IItemHandlerModifiable worn = KitContainers.worn(server);
      // Players without a worn handler skip this scan.
      if (worn != null) {
        for (int i = 0; i < worn.getSlots(); i++) {
          KitLocations.inspectStack(worn.getStackInSlot(i), "Player", server.m_284548_(), server.m_20183_(), server.m_20148_());
        }
      }
    }
    // The records gathered above are saved once, after all captures.
    save(p, d);
  }

  /**
   * The KitLocations record's Stack takes priority when it has one; otherwise the player's own
   * saved copy is used.
   */
  public static ItemStack stored(Player p, String key) {
    CompoundTag r = data(p).m_128469_(key);
    if (p instanceof ServerPlayer server && r.m_128403_("Id")) {
      CompoundTag latest = KitLocations.get(server.f_8924_).record(r.m_128342_("Id"));
      if (latest.m_128441_("Stack")) return ItemStack.m_41712_(latest.m_128469_("Stack"));
    }
    return ItemStack.m_41712_(r.m_128469_("Stack"));
  }

  /**
   * The default branch also covers "Pickaxe", so any unmatched key yields the pickaxe.
   */
  private static ItemStack initial(String key) {
    return switch (key) {
      case "Rifle" -> TojiContent.RIFLE_MACHELBAK.get().m_7968_();
      case "Katana" -> TojiContent.SPLIT_SOUL_KATANA.get().m_7968_();
      case "Spear" -> TojiContent.INVERTED_SPEAR.get().m_7968_();
      case "Blindfold" -> TojiContent.BLINDFOLD.get().m_7968_();
      case "Stick" -> TojiContent.GIRLY_STICK.get().m_7968_();
      case "Crown" -> TojiContent.CROWN.get().m_7968_();
      default -> TojiContent.ROYAL_PICKAXE.get().m_7968_();
    };
  }

  /**
   * Tries the stored preferred slot first, then the first free slot from m_36062_, and only then
   * displaces another stack.
   */
  private static void put(ServerPlayer p, ItemStack s, CompoundTag r, CompoundTag d) {
    if (s.m_41619_()) return;
    // Owner is overwritten before bind, because bind keeps any existing owner.
    s.m_41784_().m_128362_("KitOwner", p.m_20148_());
    bind(p, s, r);
    // A spear still in flight has that flight cancelled by its SpearFlight id, then the flight
    // tags are cleared.
    if (SpearItem.flying(s)) SpearProjectile.cancelFlight(p, s.m_41783_().m_128342_("SpearFlight"));
    SpearProjectile.clearFlight(s);
    Inventory inv = p.m_150109_();
    int preferred = r.m_128441_("Slot") ? r.m_128451_("Slot") : -1;
    // The preferred slot must exist and be empty, and be below 36, or 39 holding an ArmorItem, or
    // 40; a Katana with Slot 39 falls through to a free slot.
    if (preferred >= 0 && preferred < inv.m_6643_() && inv.m_8020_(preferred).m_41619_()
        && (preferred < 36 || preferred == 39 && s.m_41720_() instanceof ArmorItem || preferred == 40)) {
      inv.m_6836_(preferred, s);
      return;
    }
    int free = inv.m_36062_();
    if (free >= 0) {
      inv.m_6836_(free, s);
      return;
    }
    // Inventory full: displace the last non-kit stack into the overflow list
    int replace = 35;
    while (replace > 0 && bound(inv.m_8020_(replace))) replace--;
    // The walk starts at 35 and steps down past kit stacks, so with kits in 35 and 34 the stack in
    // 33 moves to Overflow.
    ListTag overflow = d.m_128437_("Overflow", Tag.TAG_COMPOUND);
    overflow.add(inv.m_8020_(replace).m_41739_(new CompoundTag()));
    d.m_128365_("Overflow", overflow);
    inv.m_6836_(replace, s);
  }

  /**
   * Runs in three passes between two snapshots: legacy records get ids, kits the player no longer
   * qualifies for go to the vault, and qualifying kits are issued or returned.
   */
  public static void reconcile(ServerPlayer p) {
    if (!p.m_6084_() || p.m_5833_()) return;
    snapshot(p);
    CompoundTag d = data(p);
    KitLocations locations = KitLocations.get(p.f_8924_);
    for (String key : KEYS) {
      CompoundTag r = d.m_128469_(key);
      // Records with a Stack but no Id are bound now and tracked as Vault with no level or
      // position.
      if (!r.m_128403_("Id") && r.m_128441_("Stack")) {
        ItemStack legacy = ItemStack.m_41712_(r.m_128469_("Stack"));
        if (!legacy.m_41619_()) {
          bind(p, legacy, r);
          locations.track(p.f_8924_, legacy, "Vault", null, BlockPos.f_121853_, null);
        }
      }
      d.m_128365_(key, r);
    }
    // For disallowed kits, take pulls the stack from wherever it is tracked, and the record keeps
    // a copy before it is vaulted.
    for (String key : KEYS) {
      if (belongs(p, key)) continue;
      CompoundTag r = d.m_128469_(key);
      if (r.m_128403_("Id")) {
        ItemStack actual = locations.take(p, r.m_128342_("Id"));
        if (!actual.m_41619_()) {
          r.m_128365_("Stack", actual.m_41739_(new CompoundTag()));
          locations.track(p.f_8924_, actual, "Vault", null, BlockPos.f_121853_, null);
        }
      }
      d.m_128365_(key, r);
    }
    // Qualifying kits with no Id get a fresh item; those tracked as Vault are taken back, while
    // kits tracked elsewhere stay where they are.
    for (String key : KEYS) {
      if (!belongs(p, key)) continue;
      CompoundTag r = d.m_128469_(key);
      if (!r.m_128403_("Id")) {
        ItemStack fresh = initial(key);
        bind(p, fresh, r);
        put(p, fresh, r, d);
      } else if (locations.record(r.m_128342_("Id")).m_128461_("Type").equals("Vault"))
        put(p, locations.take(p, r.m_128342_("Id")), r, d);
      d.m_128365_(key, r);
    }
    // Overflow is drained after the puts, then saved, and the second snapshot records the new
    // slots.
    restoreOverflow(p, d);
    save(p, d);
    snapshot(p);
    p.m_150109_().m_6596_();
    p.f_36095_.m_38946_();
    p.f_36096_.m_38946_();
  }

  /**
   * Pulls every qualifying kit back to the player, replacing any that cannot be found and
   * announcing the replacements in one message.
   */
  public static void recall(ServerPlayer p) {
    if (!p.m_6084_() || p.m_5833_()) return;
    long now = p.f_8924_.m_129783_().m_46467_();
    // Calls less than 20 game ticks apart return early: a last recall at 90 blocks a call at 100.
    if (now - LAST_RECALL.getOrDefault(p.m_20148_(), -4611686018427387904L) < 20L) return;
    LAST_RECALL.put(p.m_20148_(), now);
    // Locations are refreshed before take so it acts on current positions.
    KitLocations.refresh(p.f_8924_);
    snapshot(p);
    CompoundTag d = data(p);
    KitLocations locations = KitLocations.get(p.f_8924_);
    ArrayList<Component> replacements = new ArrayList<>();
    for (String key : KEYS) {
      if (!belongs(p, key)) continue;
      CompoundTag r = d.m_128469_(key);
      // A record without an Id counts as lost, just like a failed take.
      ItemStack actual = r.m_128403_("Id") ? locations.take(p, r.m_128342_("Id")) : ItemStack.f_41583_;
      if (actual.m_41619_()) {
        // Lost kit: retire the old id and hand out a new one
        if (r.m_128403_("Id")) locations.retire(p.f_8924_, r.m_128342_("Id"));
        // With Id and Stack cleared, put's bind gives the new item a random KitId unless it
        // already carries one.
        r.m_128473_("Id");
        r.m_128473_("Stack");
        actual = initial(key);
        replacements.add(actual.m_41786_());
      }
      put(p, actual, r, d);
      d.m_128365_(key, r);
    }
    // All replaced kits are joined into a single message argument.
    if (!replacements.isEmpty()) {
      p.m_213846_(Component.m_237110_("kit.tojisurvival.replaced",
          new Object[]{ComponentUtils.m_178440_(replacements, component -> component)}));
    }
    restoreOverflow(p, d);
    save(p, d);
    snapshot(p);
    p.f_36095_.m_38946_();
    p.f_36096_.m_38946_();
    p.m_5661_(Component.m_237115_("kit.tojisurvival.recalled"), true);
  }

  /**
   * For each saved entry, first tops up matching stacks in slots 0 to 35, then fills empty slots;
   * whatever is left is written back.
   */
  private static void restoreOverflow(ServerPlayer p, CompoundTag d) {
    ListTag list = d.m_128437_("Overflow", Tag.TAG_COMPOUND);
    for (int i = 0; i < list.size();) {
      ItemStack s = ItemStack.m_41712_(list.m_128728_(i));
      Inventory inv = p.m_150109_();
      for (int slot = 0; slot < 36 && !s.m_41619_(); slot++) {
        ItemStack current = inv.m_8020_(slot);
        if (!current.m_41619_() && ItemStack.m_150942_(current, s)) {
          // An entry of 70 against a matching stack of 60 whose m_41741_ is 64 moves 4, leaving 66
          // for the empty-slot pass.
          int amount = Math.min(s.m_41613_(), current.m_41741_() - current.m_41613_());
          if (amount > 0) { current.m_41769_(amount); s.m_41774_(amount); }
        }
      }
      for (int slot = 0; slot < 36 && !s.m_41619_(); slot++) {
        if (inv.m_8020_(slot).m_41619_()) inv.m_6836_(slot, s.m_41620_(s.m_41741_()));
      }
      // The index advances only when an entry is kept, since remove shifts later entries down.
      if (s.m_41619_()) list.remove(i);
      else { list.set(i, s.m_41739_(new CompoundTag())); i++; }
    }
    d.m_128365_("Overflow", list);
  }

  /**
   * Applies the same skip rules as capture, plus the origin check from belongs.
   */
  public static boolean usable(Player p, ItemStack s) {
    return bound(s)
        && belongs(p, key(s))
        && !(p instanceof ServerPlayer server
            && identified(s)
            && KitLocations.get(server.f_8924_).retired(s.m_41783_().m_128342_("KitId")))
        && !(s.m_41782_()
            && s.m_41783_().m_128403_("KitOwner")
            && !s.m_41783_().m_128342_("KitOwner").equals(p.m_20148_()));
  }

  /**
   * After a snapshot, kits that KitLocations places on this player are taken and their stacks kept
   * in the record; off the server it stops after the snapshot.
   */
  public static void stashDeath(Player p) {
    snapshot(p);
    if (!(p instanceof ServerPlayer server)) return;
    KitLocations locations = KitLocations.get(server.f_8924_);
    CompoundTag d = data(p);
    for (String key : KEYS) {
      CompoundTag r = d.m_128469_(key);
      if (!r.m_128403_("Id")) continue;
      CompoundTag location = locations.record(r.m_128342_("Id"));
      if (!location.m_128461_("Type").equals("Player")) continue;
      // Only kits whose location names this player's UUID as Entity are taken.
      if (!location.m_128403_("Entity") || !location.m_128342_("Entity").equals(p.m_20148_())) continue;
      ItemStack s = locations.take(server, r.m_128342_("Id"));
      if (!s.m_41619_()) {
        r.m_128365_("Stack", s.m_41739_(new CompoundTag()));
        d.m_128365_(key, r);
      }
    }
    save(p, d);
  }

  @SubscribeEvent
  public static void tick(TickEvent.PlayerTickEvent e) {
    // Only the END phase for living server players is handled.
    if (e.phase != TickEvent.Phase.END || !(e.player instanceof ServerPlayer p) || !p.m_6084_()) return;
    snapshot(p);
    CompoundTag d = data(p);
    // Overflow is retried every tick, so displaced stacks return once room appears.
    restoreOverflow(p, d);
    save(p, d);
  }

  @SubscribeEvent
  public static void chunkUnload(ChunkEvent.Unload e) {
    if (!(e.getChunk() instanceof LevelChunk chunk) || !(e.getLevel() instanceof ServerLevel)) return;
    // Block entities are copied first, so any changes to the chunk's map during inspection cannot
    // disturb the loop.
    for (BlockEntity be : List.copyOf(chunk.m_62954_().values())) KitLocations.inspect(be);
  }

  @SubscribeEvent
  public static void itemJoin(EntityJoinLevelEvent e) {
    if (e.getEntity() instanceof ItemEntity item) KitLocations.inspect(item);
  }

  @SubscribeEvent
  public static void levelTick(TickEvent.LevelTickEvent e) {
    // Refresh runs only for the level equal to the server's m_129783_, and only on game times that
    // are multiples of 20.
    if (e.phase == TickEvent.Phase.END
        && e.level instanceof ServerLevel l
        && l == l.m_7654_().m_129783_()
        && l.m_46467_() % 20L == 0L) {
      KitLocations.refresh(l.m_7654_());
    }
  }

  /**
   * Lowest priority lets other handlers cancel the death first; a cancelled death stashes nothing.
   */
  @SubscribeEvent(priority = EventPriority.LOWEST)
  public static void death(LivingDeathEvent e) {
    if (e.getEntity() instanceof ServerPlayer p && !e.isCanceled()) stashDeath(p);
  }

  @SubscribeEvent(priority = EventPriority.LOWEST)
  public static void clone(PlayerEvent.Clone e) {
    // Origin is copied before reconcile because belongs reads it from the new player.
    OriginState.copy(e.getOriginal(), e.getEntity());
    if (e.getEntity() instanceof ServerPlayer p) reconcile(p);
  }

  @SubscribeEvent
  public static void login(PlayerEvent.PlayerLoggedInEvent e) {
    if (e.getEntity() instanceof ServerPlayer p) reconcile(p);
  }

  @SubscribeEvent
  public static void respawn(PlayerEvent.PlayerRespawnEvent e) {
    if (e.getEntity() instanceof ServerPlayer p) reconcile(p);
  }

  @SubscribeEvent
  public static void logout(PlayerEvent.PlayerLoggedOutEvent e) {
    // Runs for every player on logout, not only server players.
    snapshot(e.getEntity());
  }

  @SubscribeEvent
  public static void stopped(ServerStoppedEvent e) {
    // Clears recall cooldowns so none carry into the next server run.
    LAST_RECALL.clear();
  }
}

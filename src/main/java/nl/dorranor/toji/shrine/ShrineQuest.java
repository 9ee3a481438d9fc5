/*
 * Runs the cursed shrine quest on the server side. A guild request either reuses a known arena or
 * starts a structure search in SEARCHES. That search is advanced every server tick, and its result
 * is written into the player's persistent quest data. Once a second the tick handler starts trials
 * for players standing inside arenas and tracks the owner's presence for the abandon timer. It
 * also reveals stragglers, schedules waves after a breather and rewards after wave 3, while death
 * events shrink each wave's enemy set. Arena state lives in ShrineData and is marked dirty after
 * each change; the static maps are cleared when the server stops.
 */
package nl.dorranor.toji.shrine;

import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.BossEvent;
import net.minecraft.world.Difficulty;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import nl.dorranor.toji.TojiContent;
import nl.dorranor.toji.guild.ProceduralQuests;
import nl.dorranor.toji.progression.GuideFlags;
import nl.dorranor.toji.village.VillageLocator;

/**
 * Cursed Relic quest: the player finds a cursed shrine through the guild (or a
 * previously discovered altar) and walks into its arena, where three waves of
 * curses spawn. The space above the altar is sealed while the trial runs;
 * clearing the arena opens it, drops a Sukuna Finger and marks the quest complete.
 */
@Mod.EventBusSubscriber(modid = "tojisurvival")
public final class ShrineQuest {
  /** Name of the trial shown to players. */
  public static final String TRIAL = "Shrine Trial";
  /**
   * Ticks between begin and the first wave: startAt is set to now + 60, so wave 1 spawns at the
   * first once-a-second check at or after that time.
   */
  static final int COUNTDOWN = 60;
  /**
   * Ticks of rest between a wave's enemy set emptying and the next wave spawning; nextWave is set
   * to clear time + 100.
   */
  static final int BREATHER = 100;
  /**
   * Ticks the owner may be away before the arena resets; 6000 ticks is five minutes at 20 ticks
   * per second. It is checked only every 20 ticks, so the reset can land up to 20 ticks later.
   */
  static final int ABANDON = 6000;

  /**
   * dimension is where the search started, and the tick loop cancels the search if the player
   * leaves it; expires is an absolute game time 6000 ticks after the start.
   */
  private record Search(ResourceKey<Level> dimension, VillageLocator.Search search, long expires) {}

  /**
   * At most one pending search per player UUID; insertion order decides the order in which
   * searches are ticked.
   */
  private static final Map<UUID, Search> SEARCHES = new LinkedHashMap<>();
  /**
   * One boss bar per owned arena, keyed by the altar's packed long position; bars are not saved
   * and are recreated on demand by bar().
   */
  private static final Map<Long, ServerBossEvent> BARS = new HashMap<>();
  /**
   * Game time at which a tracked enemy was first found absent or dead; an entry is removed when
   * the mob reappears, dies through the death event, is dropped after 200 ticks or is discarded by
   * reset.
   */
  private static final Map<UUID, Long> MISSING = new HashMap<>();

  /**
   * Creates the bar on first use with the trial name and a purple notched style; the tick loop
   * then rewrites its text and progress every second.
   */
  private static ServerBossEvent bar(ShrineData.Arena arena) {
    return BARS.computeIfAbsent(arena.altar.m_121878_(),
        k -> new ServerBossEvent(Component.m_237113_(TRIAL), BossEvent.BossBarColor.PURPLE,
            BossEvent.BossBarOverlay.NOTCHED_10));
  }

  private static void title(ServerPlayer player, String title, String subtitle) {
    // The timing packet goes first so the title and subtitle that follow use 6 ticks fade-in, 40
    // ticks on screen and 12 ticks fade-out.
    player.f_8906_.m_9829_(new ClientboundSetTitlesAnimationPacket(6, 40, 12));
    player.f_8906_.m_9829_(new ClientboundSetTitleTextPacket(
        Component.m_237113_(title).m_130940_(ChatFormatting.DARK_PURPLE)));
    player.f_8906_.m_9829_(new ClientboundSetSubtitleTextPacket(
        Component.m_237113_(subtitle).m_130940_(ChatFormatting.GRAY)));
  }

  /**
   * Walks inward along the ray at angle from the altar centre, trying radius, radius-1.5 and so on
   * down to 2. At each step it tries heights lift+2 down to lift-4 and returns true at the first
   * spot that passes the checks. For radius 8 that is radii 8, 6.5, 5, 3.5 and 2 with 7 heights
   * each, 35 tries. On false the mob is left at the last spot tried.
   */
  private static boolean place(ServerLevel level, Mob mob, ShrineData.Arena arena,
      double angle, double radius, double lift) {
    for (double r = radius; r >= 2.0D; r -= 1.5D) {
      for (int dy = 2; dy >= -4; dy--) {
        double x = arena.altar.m_123341_() + 0.5D + Math.cos(angle) * r;
        double y = arena.altar.m_123342_() + lift + dy;
        double z = arena.altar.m_123343_() + 0.5D + Math.sin(angle) * r;
        // Yaw is the ray angle plus 90 degrees, which turns the mob to face along the ray's angle.
        mob.m_7678_(x, y, z, (float) Math.toDegrees(angle) + 90.0F, 0.0F);
        // Skips spots that fail either of the level's two checks against the mob and its bounding
        // box.
        if (!level.m_45786_(mob) || level.m_46855_(mob.m_20191_())) continue;
        if (lift > 0.0D) return true; // lifted spawns need no ground below
        // Ground spawns also need the block just under the feet to offer a sturdy upward face.
        BlockPos below = BlockPos.m_274561_(x, y - 0.5D, z);
        if (level.m_8055_(below).m_60783_(level, below, Direction.UP)) return true;
      }
    }
    return false;
  }

  /**
   * Reads PlayerPersisted/TojiSurvival/CursedRelic. A missing level comes back as a fresh empty
   * tag that is not attached to the player, so changes must go through save() to stick.
   */
  private static CompoundTag data(ServerPlayer player) {
    return player.getPersistentData().m_128469_("PlayerPersisted")
        .m_128469_("TojiSurvival").m_128469_("CursedRelic");
  }

  /**
   * Puts every level back into its parent, so the path exists even when data() handed out detached
   * empty tags.
   */
  private static void save(ServerPlayer player, CompoundTag relic) {
    CompoundTag root = player.getPersistentData().m_128469_("PlayerPersisted");
    CompoundTag power = root.m_128469_("TojiSurvival");
    power.m_128365_("CursedRelic", relic);
    root.m_128365_("TojiSurvival", power);
    player.getPersistentData().m_128365_("PlayerPersisted", root);
  }

  private static void tell(ServerPlayer player, String text) {
    player.m_213846_(Component.m_237113_(text));
  }

  private static void hint(ServerPlayer player, String text) {
    player.m_5661_(Component.m_237113_(text).m_130940_(ChatFormatting.LIGHT_PURPLE), true);
  }

  /**
   * Checks run in order: completed quest, already known altar, running search, then acceptance.
   * Accepted is saved before any lookup, so a failed or paused search leaves the quest accepted
   * and a later request can try again.
   */
  public static void request(ServerPlayer player) {
    CompoundTag quest = data(player);
    if (quest.m_128471_("Completed")) {
      tell(player, "A Cursed Relic is complete. Every other cursed shrine you clear still "
          + "releases a finger of its own.");
      return;
    }
    if (quest.m_128441_("Altar")) {
      tell(player, "A Cursed Relic: travel to the cursed shrine at "
          + BlockPos.m_122022_(quest.m_128454_("Altar")).m_123344_()
          + " in " + quest.m_128461_("Dimension") + ". Walk into its arena to begin the "
          + TRIAL + ": three waves of curses, and a Sukuna finger on the altar when the "
          + "shrine falls silent. Any cursed shrine counts.");
      return;
    }
    if (SEARCHES.containsKey(player.m_20148_())) {
      tell(player, "Your shrine search is still running. You can keep playing.");
      return;
    }
    quest.m_128379_("Accepted", true);
    save(player, quest);
    tell(player, "A Cursed Relic accepted. Strange events spread from cursed shrines: dark arenas "
        + "with a torii gate and a pagoda over the altar. Walk into one to begin its " + TRIAL
        + ". The guild is looking for the nearest shrine within 50,000 blocks; you can keep playing.");
    // Prefers an already registered arena in the player's current level that is uncleared and
    // either unowned or owned by this player.
    ShrineData.Arena known = ShrineData.get(player.m_284548_()).arenas().stream()
        .filter(a -> !a.cleared && (a.player == null || a.player.equals(player.m_20148_())))
        .filter(a -> {
          double dx = a.altar.m_123341_() - player.m_20185_();
          double dz = a.altar.m_123343_() - player.m_20189_();
          // 2,500,000,000 is 50,000 squared, so this keeps arenas within 50,000 blocks
          // horizontally; among those, min() picks the nearest by full 3D distance.
          return dx * dx + dz * dz <= 2_500_000_000.0D;
        })
        .min(Comparator.comparingDouble(a -> a.altar.m_123331_(player.m_20183_())))
        .orElse(null);
    if (known != null) {
      quest.m_128356_("Altar", known.altar.m_121878_());
      quest.m_128359_("Dimension", player.m_9236_().m_46472_().m_135782_().toString());
      save(player, quest);
      tell(player, "Known shrine: " + known.altar.m_123344_() + ". Coordinates saved in your quest log.");
      return;
    }
    // The search deadline is the current game time plus 6000 ticks; a throw while building the
    // search is reported to the player and logged instead of propagating.
    try {
      SEARCHES.put(player.m_20148_(), new Search(player.m_9236_().m_46472_(),
          new VillageLocator.Search(player.m_284548_(), player.m_20183_(),
              CursedShrineStructure.ID), player.f_8924_.m_129783_().m_46467_() + 6000L));
    } catch (RuntimeException ex) {
      tell(player, "Shrine search could not start. Ask the guild to try again; no items were spent.");
      LogUtils.getLogger().error("Shrine search could not start", ex);
    }
  }

  /**
   * Only arenas in the player's current level are scanned, so a trial the player owns in another
   * dimension is not found here.
   */
  private static ShrineData.Arena active(ServerPlayer player) {
    for (ShrineData.Arena arena : ShrineData.get(player.m_284548_()).arenas()) {
      if (player.m_20148_().equals(arena.player)) return arena;
    }
    return null;
  }

  /** Copy of the relic quest data, plus wave progress while a trial runs. */
  public static CompoundTag status(ServerPlayer player) {
    CompoundTag quest = data(player).m_6426_(); // copy, never mutate the player's data
    ShrineData.Arena arena = active(player);
    // wave counts the wave in progress, so finished waves are wave - 1; wave 3 running gives 2,
    // and the countdown (wave 0) clamps to 0.
    if (arena != null) quest.m_128405_("Waves", Math.max(0, arena.wave - 1));
    return quest;
  }

  /** Adds the quest card to the active or the completed list. */
  public static void log(ServerPlayer player, ListTag active, ListTag done) {
    CompoundTag quest = data(player);
    if (!quest.m_128471_("Accepted")) return;
    CompoundTag row = new CompoundTag();
    row.m_128359_("Title", "A Cursed Relic");
    row.m_128359_("PinId", "shrine");
    row.m_128405_("Needed", 3);
    ShrineData.Arena arena = active(player);
    if (arena != null) row.m_128405_("Count", Math.max(0, arena.wave - 1));
    row.m_128359_("RewardIcon", "tojisurvival:sukuna_finger");
    String detail = "Shrine location pending · Ask the guild to resume a search · Any cursed shrine counts";
    if (quest.m_128441_("Altar")) {
      BlockPos at = BlockPos.m_122022_(quest.m_128454_("Altar"));
      detail = at.m_123344_() + " · " + quest.m_128461_("Dimension")
          + " · Walk into the arena to begin the " + TRIAL + " · 3 curse waves";
    }
    // Live progress is appended even when no altar is saved yet, so the card still reflects a
    // trial found by walking in.
    if (arena != null) detail += " · Wave " + arena.wave + "/3 · " + arena.enemies.size() + " remaining";
    row.m_128359_("Detail", quest.m_128471_("Completed")
        ? "Completed · Sukuna finger released"
        : detail);
    (quest.m_128471_("Completed") ? done : active).add(row);
  }

  // Right-clicking the altar starts the trial or shows its progress.
  @SubscribeEvent
  public static void interact(PlayerInteractEvent.RightClickBlock event) {
    // The event fires once per hand, so only the main-hand event is handled to act once per click.
    if (!(event.getEntity() instanceof ServerPlayer player)
        || event.getHand() != InteractionHand.MAIN_HAND) return;
    ServerLevel level = player.m_284548_();
    ShrineData.Arena arena = ShrineData.get(level).at(event.getPos());
    if (arena == null) return;
    // Cancelled as soon as the block is a registered altar, before any refusal below, so the altar
    // never gets its normal block interaction.
    event.setCanceled(true);
    event.setCancellationResult(InteractionResult.CONSUME);
    if (!player.m_6084_() || player.m_5833_()) return;
    // 64 is 8 squared: clicks from more than 8 blocks away from the block centre are ignored.
    if (player.m_20275_(event.getPos().m_123341_() + 0.5D, event.getPos().m_123342_() + 0.5D,
        event.getPos().m_123343_() + 0.5D) > 64.0D) return;
    if (arena.cleared) {
      tell(player, "This shrine has fallen silent. Its trial is over.");
      return;
    }
    if (arena.player != null && !arena.player.equals(player.m_20148_())) {
      tell(player, "Another adventurer is facing this shrine's trial.");
      return;
    }
    if (level.m_46791_() == Difficulty.PEACEFUL) {
      tell(player, "The " + TRIAL + " pauses in Peaceful difficulty. "
          + "Set Easy, Normal or Hard to face its curses.");
      return;
    }
    // An unowned arena starts now; the owner sees the countdown message during wave 0 or the live
    // wave count after it.
    if (arena.player == null) {
      begin(level, arena, player);
    } else if (arena.wave == 0) {
      hint(player, "The shrine is awakening...");
    } else {
      hint(player, TRIAL + " · Wave " + arena.wave + " / 3 · "
          + arena.enemies.size() + " curses remain");
    }
  }

  private static void close(ServerLevel level, ShrineData.Arena arena) {
    // Only acts when the altar's chunk is loaded; it places the sealing block directly above the
    // altar.
    if (level.m_46805_(arena.altar)) {
      level.m_7731_(arena.altar.m_7494_(), Blocks.f_152559_.m_49966_(), 3);
    }
  }

  private static void open(ServerLevel level, ShrineData.Arena arena) {
    // Clears the space above the altar only if it still holds the sealing block, so anything else
    // placed there is left alone.
    if (level.m_46805_(arena.altar)
        && level.m_8055_(arena.altar.m_7494_()).m_60713_(Blocks.f_152559_)) {
      level.m_7731_(arena.altar.m_7494_(), Blocks.f_50016_.m_49966_(), 3);
    }
  }

  /**
   * Claims the arena for the player and zeroes wave state. Wave 1 is left to the tick loop once
   * startAt passes. The altar becomes the quest target only for an accepted, unfinished quest, so
   * any shrine walked into counts.
   */
  static void begin(ServerLevel level, ShrineData.Arena arena, ServerPlayer player) {
    long now = level.m_46467_();
    arena.player = player.m_20148_();
    arena.wave = 0;
    arena.startAt = now + COUNTDOWN;
    arena.awaySince = -1L;
    arena.nextWave = 0L;
    arena.total = 0;
    arena.enemies.clear();
    arena.revealed = false;
    arena.lastKill = now;
    // Marks the saved data dirty so the claim survives a save; every state change in this class
    // follows the same pattern.
    ShrineData.get(level).m_77762_();
    title(player, TRIAL, "The shrine awakens. Survive three waves of curses.");
    close(level, arena);
    level.m_5594_(null, arena.altar, SoundEvents.f_215750_, SoundSource.HOSTILE, 1.0F, 0.7F);
    level.m_8767_(ParticleTypes.f_235898_, arena.altar.m_123341_() + 0.5D,
        arena.altar.m_123342_() + 1.5D, arena.altar.m_123343_() + 0.5D,
        30, 1.5D, 0.8D, 1.5D, 0.02D);
    CompoundTag quest = data(player);
    if (quest.m_128471_("Accepted") && !quest.m_128471_("Completed")) {
      quest.m_128356_("Altar", arena.altar.m_121878_());
      quest.m_128359_("Dimension", level.m_46472_().m_135782_().toString());
      save(player, quest);
    }
  }

  /**
   * Discards any tracked enemies that still exist and forgets their missing timers. It then frees
   * the arena without touching cleared or lastKill, unseals the altar and drops the bar. The owner
   * is looked up before player is nulled so they can be told.
   */
  static void reset(ServerLevel level, ShrineData.Arena arena) {
    for (UUID id : arena.enemies) {
      Entity mob = level.m_8791_(id);
      if (mob != null) mob.m_146870_();
      MISSING.remove(id);
    }
    ServerPlayer owner = arena.player == null ? null
        : level.m_7654_().m_6846_().m_11259_(arena.player);
    arena.enemies.clear();
    arena.player = null;
    arena.wave = 0;
    arena.total = 0;
    arena.nextWave = 0L;
    arena.startAt = 0L;
    arena.awaySince = -1L;
    arena.open = false;
    arena.revealed = false;
    open(level, arena);
    ShrineData.get(level).m_77762_();
    ServerBossEvent bar = BARS.remove(arena.altar.m_121878_());
    if (bar != null) bar.m_7706_();
    if (owner != null) tell(owner, "The cursed shrine went quiet while you were away. "
        + "Walk back into its arena to try the " + TRIAL + " again.");
  }

  /**
   * cleared is read before being set, so the finger, 60 experience and particles come only with
   * the first clear of this arena. The quest flips to Completed at most once per player. The guide
   * flag and the title are given on every call.
   */
  private static void reward(ServerLevel level, ShrineData.Arena arena, ServerPlayer player) {
    boolean first = !arena.cleared;
    arena.cleared = true;
    GuideFlags.grant(player, "shrine_trial");
    if (first) {
      ItemEntity item = new ItemEntity(level, arena.altar.m_123341_() + 0.5D,
          arena.altar.m_123342_() + 1.5D, arena.altar.m_123343_() + 0.5D,
          new ItemStack(TojiContent.SUKUNA_FINGER.get()));
      item.m_266426_(player.m_20148_());
      item.m_32064_();
      item.m_20331_(true);
      item.m_32060_();
      level.m_7967_(item);
      ExperienceOrb.m_147082_(level, Vec3.m_82512_(arena.altar.m_7494_()), 60);
      level.m_8767_(ParticleTypes.f_123810_, item.m_20185_(), item.m_20186_(), item.m_20189_(),
          45, 0.6D, 0.8D, 0.6D, 0.03D);
    }
    CompoundTag quest = data(player);
    if (quest.m_128471_("Accepted") && !quest.m_128471_("Completed")) {
      quest.m_128379_("Completed", true);
      save(player, quest);
      tell(player, "A Cursed Relic complete.");
    }
    title(player, "Trial complete",
        first ? "The shrine falls silent and releases a cursed finger." : "The shrine falls silent.");
    level.m_5594_(null, arena.altar, SoundEvents.f_11738_, SoundSource.HOSTILE, 1.0F, 0.6F);
    // The enemy set is not cleared here because the tick loop only calls this once it is empty.
    arena.player = null;
    arena.wave = 0;
    arena.open = false;
    arena.total = 0;
    arena.nextWave = 0L;
    arena.startAt = 0L;
    arena.awaySince = -1L;
    open(level, arena);
    ShrineData.get(level).m_77762_();
    ServerBossEvent bar = BARS.remove(arena.altar.m_121878_());
    if (bar != null) bar.m_7706_();
  }

  /**
   * Wave mix: wave 1 has 4 cave spiders and 2 phantoms (6); wave 2 has 3 cave spiders, 4 spiders
   * and 3 phantoms (10); wave 3 has 2 spiders, 3 phantoms and the ravager (6).
   */
  private static void spawn(ServerLevel level, ShrineData.Arena arena, ServerPlayer player) {
    arena.wave++;
    arena.lastKill = level.m_46467_();
    arena.revealed = false;
    List<Mob> mobs = new ArrayList<>();
    int caves = arena.wave == 1 ? 4 : arena.wave == 2 ? 3 : 0;
    int spiders = arena.wave == 1 ? 0 : arena.wave == 2 ? 4 : 2;
    int phantoms = arena.wave == 1 ? 2 : 3;
    for (int i = 0; i < caves; i++) mobs.add(TojiContent.CURSED_CAVE_SPIDER.get().m_20615_(level));
    for (int i = 0; i < spiders; i++) mobs.add(TojiContent.CURSED_SPIDER.get().m_20615_(level));
    for (int i = 0; i < phantoms; i++) mobs.add(TojiContent.CURSED_PHANTOM.get().m_20615_(level));
    if (arena.wave == 3) mobs.add(TojiContent.CURSED_RAVAGER.get().m_20615_(level));
    for (int i = 0; i < mobs.size(); i++) {
      Mob curse = mobs.get(i);
      // An entity type that fails to create a mob leaves a null; it is skipped but still occupies
      // its angle slot.
      if (curse == null) continue;
      // Mobs are spread evenly around the altar: with 6 mobs, slot i sits at i × 60 degrees.
      double angle = Math.PI * 2 * i / mobs.size();
      // Spawn ring sits 4 blocks inside the arena radius but never closer than 4: radius 12 gives
      // 8, and radius 6 gives 4.
      double r = Math.max(4, arena.radius - 4);
      // Phantoms first try 6 blocks up with no ground needed; any mob that fails then tries ground
      // level.
      if (!place(level, curse, arena, angle, r, curse instanceof CursedPhantom ? 6.0 : 0.0)
          && !place(level, curse, arena, angle, r, 0.0)) { // last resort: on top of the altar
        curse.m_7678_(arena.altar.m_123341_() + 0.5D, arena.altar.m_123342_() + 1D,
            arena.altar.m_123343_() + 0.5D, 0.0F, 0.0F);
      }
      TrialCurse.bind(curse, player, arena);
      // Only mobs the level actually accepted are tracked, so total and the bar's progress use the
      // real count.
      if (level.m_7967_(curse)) arena.enemies.add(curse.m_20148_());
    }
    arena.total = arena.enemies.size();
    arena.nextWave = 0L;
    title(player, "Wave " + arena.wave + " / 3",
        arena.wave == 3 ? "The shrine's guardian awakens." : arena.total + " curses crawl out of the dark.");
    close(level, arena);
    level.m_8767_(ParticleTypes.f_123746_, arena.altar.m_123341_() + 0.5D,
        arena.altar.m_123342_() + 2D, arena.altar.m_123343_() + 0.5D, 40, 3.0D, 1.0D, 3.0D, 0.03D);
    tell(player, TRIAL + " · Wave " + arena.wave + " / 3");
    ShrineData.get(level).m_77762_();
  }

  /**
   * Used when the player stands in no registered arena: looks for a cursed shrine structure start
   * covering the position and registers the arena from its first ShrinePiece.
   */
  private static ShrineData.Arena fromStructure(ServerLevel level, BlockPos at) {
    Structure structure = level.m_9598_().m_175515_(Registries.f_256944_)
        .m_7745_(CursedShrineStructure.ID);
    if (structure == null) return null;
    StructureStart start = level.m_215010_().m_220524_(at, structure);
    if (start == null || !start.m_73603_()) return null;
    for (StructurePiece piece : start.m_73602_()) {
      if (piece instanceof ShrinePiece shrine) {
        return ShrineData.get(level).register(shrine.altar(), shrine.radius());
      }
    }
    return null;
  }

  // Only our cursed mobs (persistent-data tag); runs last so cancelled deaths are skipped.
  @SubscribeEvent(priority = EventPriority.LOWEST)
  public static void death(LivingDeathEvent event) {
    LivingEntity curse = event.getEntity();
    if (event.isCanceled() || !(curse.m_9236_() instanceof ServerLevel level)) return;
    if (!curse.getPersistentData().m_128471_("ShrineCurse")) return;
    ShrineData.Arena arena = ShrineData.get(level).at(
        BlockPos.m_122022_(curse.getPersistentData().m_128454_("ShrineAltar")));
    // Only a UUID still in the enemy set counts, and that refreshes the kill timer used by the
    // reveal.
    if (arena != null && arena.enemies.remove(curse.m_20148_())) {
      arena.lastKill = level.m_46467_();
      ShrineData.get(level).m_77762_();
      MISSING.remove(curse.m_20148_());
    }
  }

  @SubscribeEvent
  public static void tick(TickEvent.ServerTickEvent event) {
    // Runs only in the END phase, once per server tick.
    if (event.phase != TickEvent.Phase.END) return;
    MinecraftServer server = event.getServer();
    var it = SEARCHES.entrySet().iterator();
    while (it.hasNext()) {
      var entry = it.next();
      ServerPlayer player = server.m_6846_().m_11259_(entry.getKey());
      Search pending = entry.getValue();
      // A search is dropped when its player is offline, has changed dimension or has passed the
      // deadline.
      if (player == null || player.m_9236_().m_46472_() != pending.dimension
          || server.m_129783_().m_46467_() > pending.expires) {
        pending.search.cancel();
        it.remove();
        if (player != null) tell(player, "Shrine search paused. Ask the guild to search again; "
            + "no reward or items were lost.");
        continue;
      }
      try {
        pending.search.tick();
        // Searches advance a step every tick, not only once a second, and stay queued until done.
        if (!pending.search.done()) continue;
        StructureStart result = pending.search.result();
        if (result != null) {
          ShrinePiece piece = result.m_73602_().stream()
              .filter(ShrinePiece.class::isInstance).map(ShrinePiece.class::cast)
              .findFirst().orElse(null);
          if (piece != null) {
            BlockPos at = piece.altar();
            ShrineData.get(player.m_284548_()).register(at, piece.radius());
            CompoundTag quest = data(player);
            quest.m_128356_("Altar", at.m_121878_());
            quest.m_128359_("Dimension", player.m_9236_().m_46472_().m_135782_().toString());
            save(player, quest);
            tell(player, "Cursed shrine found: " + at.m_123344_()
                + ". Coordinates saved in your quest log. Walk into its arena to begin the " + TRIAL + ".");
          }
        } else {
          tell(player, "No cursed shrine was found within 50,000 blocks. Search again "
              + "from another region, or explore new terrain.");
        }
        // Finished searches are always removed; a structure without a ShrinePiece is dropped
        // silently.
        it.remove();
      } catch (RuntimeException ex) {
        pending.search.cancel();
        it.remove();
        LogUtils.getLogger().error("Shrine search failed", ex);
        tell(player, "Shrine search stopped after an error; no items were spent. See the server log.");
      }
    }
    // Everything below runs once every 20 ticks.
    if (server.m_129921_() % 20 != 0) return;
    for (ServerPlayer player : server.m_6846_().m_11314_()) {
      if (!player.m_6084_() || player.m_5833_()) continue;
      ServerLevel level = player.m_284548_();
      // A registered arena within 40 blocks is tried first; otherwise the structure lookup
      // registers an arena the first time a player stands inside a generated shrine.
      ShrineData.Arena arena = ShrineData.get(level).near(player.m_20183_(), 40);
      if (arena == null || !arena.inside(player)) arena = fromStructure(level, player.m_20183_());
      if (arena == null || !arena.inside(player) || arena.cleared) continue;
      if (arena.player == null) {
        if (level.m_46791_() == Difficulty.PEACEFUL) {
          hint(player, "The " + TRIAL + " pauses in Peaceful difficulty.");
        } else {
          begin(level, arena, player);
        }
      } else if (!arena.player.equals(player.m_20148_())) {
        hint(player, "Another adventurer is facing this shrine's trial. Help them!");
      }
    }
    // Owner tracking, abandon timer, boss bar and missing-enemy cleanup, for every owned arena in
    // every level.
    for (ServerLevel level : server.m_129785_()) {
      for (ShrineData.Arena arena : ShrineData.get(level).arenas()) {
        if (arena.player == null) {
          // Bars of arenas that lost their owner elsewhere are hidden and discarded here.
          ServerBossEvent stale = BARS.remove(arena.altar.m_121878_());
          if (stale != null) stale.m_7706_();
          continue;
        }
        long now = level.m_46467_();
        ServerPlayer owner = server.m_6846_().m_11259_(arena.player);
        boolean away = owner == null || owner.m_9236_() != level || !owner.m_6084_()
            || !arena.inside(owner);
        if (away) {
          if (arena.awaySince < 0) {
            arena.awaySince = now; // start the abandon timer
            ShrineData.get(level).m_77762_();
          } else if (now - arena.awaySince >= ABANDON && level.m_46805_(arena.altar)) {
            reset(level, arena);
            continue;
          }
        } else if (arena.awaySince >= 0) {
          arena.awaySince = -1L;
          ShrineData.get(level).m_77762_();
        }
        ServerBossEvent bar = bar(arena);
        if (arena.wave == 0) {
          bar.m_6456_(Component.m_237113_(TRIAL + " · The shrine awakens..."));
          bar.m_142711_(1.0F);
        } else {
          bar.m_6456_(Component.m_237113_(TRIAL + " · Wave " + arena.wave + " / 3 · "
              + arena.enemies.size() + " curses left"));
          // Progress is remaining over total: 4 of 10 left gives 0.4. A total of 0 shows an empty
          // bar instead of dividing by zero.
          bar.m_142711_(arena.total <= 0 ? 0F
              : Math.max(0F, Math.min(1F, (float) arena.enemies.size() / arena.total)));
        }
        // The owner sees the bar only while present in the arena and is removed from it while
        // away.
        if (owner != null && !away) bar.m_6543_(owner);
        else if (owner != null) bar.m_6539_(owner);
        // The countdown only completes with the owner present and a non-Peaceful difficulty; owner
        // is non-null here because away is false.
        if (arena.wave == 0 && arena.startAt > 0 && now >= arena.startAt && !away
            && level.m_46791_() != Difficulty.PEACEFUL) {
          arena.startAt = 0;
          spawn(level, arena, owner);
          continue;
        }
        // The missing check is skipped while the owner is away or the level's check on the altar
        // position fails.
        if (away || !level.m_143340_(arena.altar)) continue;
        // Curses missing for 200 ticks are dropped from the wave.
        Iterator<UUID> gone = arena.enemies.iterator();
        while (gone.hasNext()) {
          UUID id = gone.next();
          Entity mob = level.m_8791_(id);
          if (mob == null || !mob.m_6084_()) {
            // Records the first tick the mob was missing; after 200 ticks (about 10 checks) it is
            // dropped from the wave, which can empty the wave.
            long since = MISSING.computeIfAbsent(id, k -> level.m_46467_());
            if (level.m_46467_() - since >= 200L) {
              gone.remove();
              MISSING.remove(id);
              arena.lastKill = level.m_46467_();
              ShrineData.get(level).m_77762_();
            }
          } else MISSING.remove(id);
        }
      }
    }
    // Curses left alive for 2400 ticks without a kill start glowing.
    for (ServerLevel level : server.m_129785_()) {
      for (ShrineData.Arena arena : ShrineData.get(level).arenas()) {
        if (arena.player == null || arena.wave <= 0 || arena.enemies.isEmpty()) continue;
        ServerPlayer player = server.m_6846_().m_11259_(arena.player);
        if (player == null || player.m_9236_() != level || !player.m_6084_()
            || !arena.inside(player)) {
          // Refreshing lastKill while the owner is absent restarts the 2400-tick clock on their
          // return.
          arena.lastKill = level.m_46467_(); // timer only runs vs. a present player
          continue;
        }
        // 2400 ticks is two minutes without a kill; revealed stops this from repeating until the
        // next spawn resets it.
        if (!arena.revealed && level.m_46467_() - arena.lastKill >= 2400L) {
          arena.revealed = true;
          for (UUID id : arena.enemies) {
            Entity mob = level.m_8791_(id);
            if (mob != null) mob.m_146915_(true);
          }
          ShrineData.get(level).m_77762_();
          tell(player, "The remaining curses have been revealed. Their glow persists through walls.");
        }
      }
    }
    // Advance waves and grant rewards.
    for (ServerLevel level : server.m_129785_()) {
      for (ShrineData.Arena arena : ShrineData.get(level).arenas()) {
        // Acts only on a started wave whose enemy set is empty and whose altar chunk is loaded.
        if (arena.player == null || arena.wave <= 0 || !arena.enemies.isEmpty()
            || !level.m_46805_(arena.altar)) continue;
        ServerPlayer player = server.m_6846_().m_11259_(arena.player);
        if (level.m_46791_() == Difficulty.PEACEFUL || player == null || !player.m_6084_()
            || player.m_9236_() != level || !arena.inside(player)) continue; // pause the trial
        if (arena.wave < 3) {
          // nextWave 0 means no breather is scheduled yet. The first pass schedules it, and a
          // later pass spawns it: a wave cleared at tick 1000 gives the next wave at the first
          // check at or after tick 1100.
          if (arena.nextWave == 0L) {
            arena.nextWave = level.m_46467_() + BREATHER;
            ShrineData.get(level).m_77762_();
            title(player, "Wave " + arena.wave + " cleared", "Catch your breath. The shrine stirs again...");
            level.m_5594_(null, arena.altar, SoundEvents.f_215750_, SoundSource.HOSTILE,
                0.7F, 0.8F);
          } else if (level.m_46467_() >= arena.nextWave) {
            spawn(level, arena, player);
          }
        } else {
          // Wave 3 is emptied, so the trial is won; reward also frees the arena and removes its
          // bar.
          arena.open = true;
          reward(level, arena, player);
        }
      }
    }
  }

  @SubscribeEvent
  public static void stopped(ServerStoppedEvent event) {
    BARS.values().forEach(ServerBossEvent::m_7706_);
    BARS.clear();
    MISSING.clear();
    SEARCHES.values().forEach(pending -> pending.search.cancel());
    SEARCHES.clear();
    ProceduralQuests.clear();
  }

  /**
   * Holds only static handlers and helpers, so it is never instantiated.
   */
  private ShrineQuest() {}
}

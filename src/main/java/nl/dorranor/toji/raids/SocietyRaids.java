/*
 * Ties raids to society village structures. siteAt finds the structure around a position,
 * registers it once in the level's SocietyRaidData, and caches its center and piece bounds.
 * Sorcerers are recorded as site residents, either one at a time through registerResident or all
 * together when trigger or promote scan the site's full-height column. promote binds a started or
 * reused raid to the site through the SocietyRaid interface and stores the raid id on the site;
 * raidFor, hasDefenders and the spawn helpers read that link back. A server tick handler retries
 * trigger every 20 ticks for players with the checked effect, and joining raiders gain goals that
 * target sorcerers and walk to the raid center.
 */
package nl.dorranor.toji.raids;

import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Difficulty;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.raid.Raid;
import net.minecraft.world.entity.raid.Raider;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import nl.dorranor.toji.TojiContent;
import nl.dorranor.toji.village.JujutsuSorcerer;
import nl.dorranor.toji.village.SocietyBuildingPiece;

/** Raid handling for society villages defended by their resident sorcerers. */
@Mod.EventBusSubscriber(modid = "tojisurvival")
public final class SocietyRaids {
  /**
   * Returns the cached site for p if SocietyRaidData has one. Otherwise it searches structure
   * starts in p's chunk for either society structure and needs p's x and z, not y, inside a valid
   * start's box. It returns null when the town structure is absent from the registry or the level
   * check on p fails, even if meiden exists.
   */
  @Nullable public static SocietyRaidData.Site siteAt(ServerLevel level, BlockPos p) {
    SocietyRaidData data = SocietyRaidData.get(level);
    SocietyRaidData.Site cached = data.at(p); if (cached != null) return cached;
    var registry = level.m_9598_().m_175515_(Registries.f_256944_);
    Structure town = registry.m_7745_(new ResourceLocation("tojisurvival", "jujutsu_society"));
    Structure meiden = registry.m_7745_(new ResourceLocation("tojisurvival", "meidenlife_village"));
    if (town == null || !level.m_46805_(p)) return null;
    for (StructureStart s : level.m_215010_().m_220477_(new ChunkPos(p), st -> st == town || st == meiden)) {
      BoundingBox box = s.m_73601_();
      // Only horizontal containment is tested, so a position far above or below the village still
      // resolves to it.
      if (s.m_73603_() && p.m_123341_() >= box.m_162395_() && p.m_123341_() <= box.m_162399_() && p.m_123343_() >= box.m_162398_() && p.m_123343_() <= box.m_162401_()) {
        List<SocietyBuildingPiece> buildings = s.m_73602_().stream().filter(SocietyBuildingPiece.class::isInstance)
            .map(SocietyBuildingPiece.class::cast).toList();
        Optional<SocietyBuildingPiece> plaza = buildings.stream().filter(b -> b.templateId().m_135815_().endsWith("/plaza")).findFirst();
        // The center uses the first piece whose template path ends in /plaza, with y lifted by
        // groundOffset plus one. For example, a bounds y of 64 with groundOffset 2 gives y 67.
        // Without a plaza, the structure box position is used.
        BlockPos center = plaza.map(b -> new BlockPos(b.m_73547_().m_162394_().m_123341_(), b.m_73547_().m_162396_() + b.groundOffset() + 1, b.m_73547_().m_162394_().m_123343_())).orElse(box.m_162394_());
        return data.register(center, box, buildings.stream().map(StructurePiece::m_73547_).toList());
      }
    }
    return null;
  }

  /**
   * Skips mobs already recorded as a defender. Otherwise it resolves a site from one of two
   * positions, chosen by the mob's test. Mobs outside any site stay unregistered.
   */
  public static void registerResident(JujutsuSorcerer mob) {
    if (!(mob.m_9236_() instanceof ServerLevel level)) return;
    SocietyRaidData data = SocietyRaidData.get(level);
    if (data.defender(mob.m_20148_()) != null) return;
    SocietyRaidData.Site site = siteAt(level, mob.m_21536_() ? mob.m_21534_() : mob.m_20183_());
    if (site != null) data.resident(site, mob);
  }

  /**
   * A raidId of 0 means the site has no raid; the raid is returned only when it passes all three
   * status checks.
   */
  @Nullable public static Raid raidFor(JujutsuSorcerer mob) {
    if (!(mob.m_9236_() instanceof ServerLevel level)) return null;
    SocietyRaidData.Site site = SocietyRaidData.get(level).defender(mob.m_20148_());
    if (site == null || site.raidId == 0) return null;
    Raid raid = level.m_8905_().m_37958_(site.raidId);
    return raid != null && raid.m_37782_() && !raid.m_37706_() && !raid.m_37762_() ? raid : null;
  }

  /**
   * Reattaches a player to the raid already linked to the site under them. This needs the same
   * game-rule and difficulty gating as trigger, residents on the site, and an existing raid that
   * fails neither status check. On success it feeds the raid's value back through m_150218_,
   * removes the effect from the player and calls m_77762_ on the raid storage.
   */
  @Nullable public static Raid reuse(ServerPlayer player) {
    ServerLevel level = player.m_284548_();
    if (player.m_5833_() || level.m_46469_().m_46207_(GameRules.f_46154_) || level.m_46791_() == Difficulty.PEACEFUL) return null;
    SocietyRaidData.Site site = siteAt(level, player.m_20183_());
    if (site == null || site.raidId == 0 || site.residents.isEmpty()) return null;
    Raid raid = level.m_8905_().m_37958_(site.raidId);
    if (raid == null || raid.m_37706_() || raid.m_37762_()) return null;
    raid.m_150218_(raid.m_37772_()); player.m_21195_(MobEffects.f_19594_); level.m_8905_().m_77762_(); return raid;
  }

  @Nullable public static Raid trigger(ServerPlayer player) {
    ServerLevel level = player.m_284548_();
    // Any one of these conditions aborts before the site is even looked up.
    if (player.m_5833_() || !player.m_21023_(MobEffects.f_19594_) || level.m_46469_().m_46207_(GameRules.f_46154_) || level.m_46791_() == Difficulty.PEACEFUL || !level.m_6042_().m_63963_()) return null;
    SocietyRaidData.Site site = siteAt(level, player.m_20183_());
    if (site == null) return null;
    // Block bounds are inclusive while AABB maxima are exclusive, hence the +1. For example,
    // bounds x 0..47 becomes an AABB from 0 to 48.
    AABB area = new AABB(site.bounds.m_162395_(), level.m_141937_(), site.bounds.m_162398_(), site.bounds.m_162399_() + 1, level.m_151558_(), site.bounds.m_162401_() + 1);
    // Every living sorcerer in the column is added here, so a site whose mobs never registered
    // individually can still host a raid.
    for (JujutsuSorcerer mob : level.m_6443_(JujutsuSorcerer.class, area, LivingEntity::m_6084_)) SocietyRaidData.get(level).resident(site, mob);
    if (site.residents.isEmpty()) return null;
    // An existing site raid is preferred, and a new raid is started only when reuse yields none.
    Raid raid = reuse(player); if (raid == null) raid = level.m_8905_().m_37963_(player);
    if (raid != null) promote(player, raid); return raid;
  }

  /**
   * Rescans for residents only when the site has none, and stops if it is still empty. A raid
   * already marked as society keeps its stored site, looked up by id, rather than the player's
   * current one; an unknown id stops here. Otherwise site and raid get each other's id, and both
   * stores receive m_77762_.
   */
  public static void promote(ServerPlayer player, Raid raid) {
    ServerLevel level = player.m_284548_(); var data = SocietyRaidData.get(level);
    SocietyRaidData.Site site = siteAt(level, player.m_20183_());
    if (site == null) return;
    if (site.residents.isEmpty()) {
      BoundingBox b = site.bounds;
      for (JujutsuSorcerer mob : level.m_6443_(JujutsuSorcerer.class, new AABB(b.m_162395_(), level.m_141937_(), b.m_162398_(), b.m_162399_() + 1, level.m_151558_(), b.m_162401_() + 1), LivingEntity::m_6084_)) data.resident(site, mob);
    }
    if (site.residents.isEmpty()) return;
    SocietyRaid association = (SocietyRaid) raid; // Ordinary village raids become town-specific.
    if (association.toji$isSociety()) site = data.site(association.toji$site());
    if (site == null) return;
    association.toji$site(site.id()); association.toji$center(site.center); raid.m_150218_(raid.m_37772_());
    site.raidId = raid.m_37781_(); data.m_77762_(); level.m_8905_().m_77762_();
  }

  @SubscribeEvent public static void tick(TickEvent.ServerTickEvent e) {
    // Runs in the start phase of every twentieth server tick, for example ticks 0, 20 and 40.
    if (e.phase != TickEvent.Phase.START || e.getServer().m_129921_() % 20 != 0) return;
    for (ServerPlayer player : e.getServer().m_6846_().m_11314_()) if (player.m_21023_(MobEffects.f_19594_)) trigger(player);
  }

  /**
   * Removes a dying sorcerer from its site by UUID, so hasDefenders turns false once the last
   * resident dies.
   */
  @SubscribeEvent public static void death(LivingDeathEvent e) { if (e.getEntity() instanceof JujutsuSorcerer mob && mob.m_9236_() instanceof ServerLevel level) SocietyRaidData.get(level).removeResident(mob.m_20148_()); }
  /**
   * True only for a society raid whose stored site exists and still has residents; ordinary raids
   * always give false.
   */
  public static boolean hasDefenders(Raid raid) { if (raid instanceof SocietyRaid a && a.toji$isSociety()) { SocietyRaidData.Site s = SocietyRaidData.get((ServerLevel) raid.m_37769_()).site(a.toji$site()); return s != null && !s.residents.isEmpty(); } return false; }

  /**
   * Samples spawn points in four rings around the raid center, outermost first, with per tries in
   * each ring. per is tries clamped to 2..30, so tries 50 gives 30 per ring and 120 samples at
   * most. The radius is uniform within the ring, inclusive; ring {12,24} draws 12 plus a value
   * from 0 to 12. If every ring fails, 16 spots within 6 blocks of the center are tried.
   */
  @Nullable public static BlockPos waveSpawn(Raid raid, int tries) {
    ServerLevel level = (ServerLevel) raid.m_37769_(); SocietyRaidData.Site site = SocietyRaidData.get(level).site(((SocietyRaid) raid).toji$site()); if (site == null) return null; BlockPos center = raid.m_37780_(); int per = Math.max(2, Math.min(30, tries));
    for (int[] ring : new int[][]{{52,74},{38,52},{24,38},{12,24}}) for (int i = 0; i < per; i++) {
      double a = level.f_46441_.m_188500_()*Math.PI*2; int r = ring[0]+level.f_46441_.m_188503_(ring[1]-ring[0]+1); BlockPos p = ground(level, center.m_123341_()+(int)Math.round(Math.cos(a)*r), center.m_123343_()+(int)Math.round(Math.sin(a)*r), center.m_123342_()); if (p != null) return p;
    }
    for (int i=0;i<16;i++) { BlockPos p=ground(level, center.m_123341_()+level.f_46441_.m_188503_(13)-6, center.m_123343_()+level.f_46441_.m_188503_(13)-6, center.m_123342_()); if(p!=null) return p; }
    return null;
  }

  /**
   * Rejects columns that fail either level check, then snaps to the heightmap top, ignoring
   * leaves. A top more than 24 blocks from nearY is refused, so spawns stay near the center's
   * height.
   */
  @Nullable private static BlockPos ground(ServerLevel level,int x,int z,int nearY){
    BlockPos flat=new BlockPos(x,nearY,z); if(!level.m_46805_(flat)||!level.m_143340_(flat)) return null;
    int y=level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,x,z); if(Math.abs(y-nearY)>24) return null; BlockPos p=new BlockPos(x,y,z);
    // Needs solid ground, no fluid and room for a standing mob.
    return level.m_8055_(p.m_7495_()).m_280296_() && level.m_6425_(p).m_76178_() && level.m_6425_(p.m_7495_()).m_76178_() && level.m_45772_(new AABB(x+.15,y,z+.15,x+.85,y+1.95,z+.85)) ? p : null;
  }

  /**
   * Acts only on society raids. It adds SocietyWaves.casters(wave) CurseUsers at 2-block x steps
   * from at, so three casters stand at x, x+2 and x+4. From wave 4 on, one announcing
   * ArchCurseUser is also added. A null from entity creation skips that mob.
   */
  public static void addCasters(Raid raid, BlockPos at){
    if(!((SocietyRaid)raid).toji$isSociety())return; int wave=raid.m_37771_(); ServerLevel level=(ServerLevel)raid.m_37769_();
    for(int i=0;i<SocietyWaves.casters(wave);i++){ CurseUser c=TojiContent.CURSE_USER.get().m_20615_(level); if(c!=null)raid.m_37713_(wave,c,at.m_7918_(i*2,0,0),false);} if(wave>=4){ArchCurseUser a=TojiContent.ARCH_CURSE_USER.get().m_20615_(level); if(a!=null){raid.m_37713_(wave,a,at,false);a.announce();}} spreadWave(raid,at); raid.m_37776_();
  }

  /**
   * Places each unmounted raider of the current wave on a 9 by 9 grid, with 3-block spacing and
   * offsets from -12 to 12 around origin. Sorting by UUID makes the order repeatable. Raider n
   * starts at slot n and steps by 17 modulo 81 for up to 24 attempts, so raider 2 tries 2, 19, 36
   * and so on. A used x,z key is never taken twice, and a raider that fails every attempt keeps
   * its position.
   */
  private static void spreadWave(Raid raid,BlockPos origin){
    ServerLevel level=(ServerLevel)raid.m_37769_(); HashSet<Long> used=new HashSet<>(); int order=0;
    for(Raider mob:raid.m_150221_().stream().filter(r->r.m_37887_()==raid.m_37771_()&&!r.m_20159_()).sorted(Comparator.comparing(Entity::m_20148_)).toList()){
      for(int attempt=0;attempt<24;attempt++){ int slot=Math.floorMod(order+attempt*17,81), x=origin.m_123341_()+(slot%9-4)*3, z=origin.m_123343_()+(slot/9-4)*3; long id=ChunkPos.m_45589_(x,z); if(used.contains(id)||!level.m_46805_(new BlockPos(x,origin.m_123342_(),z)))continue;
        // Surfaces more than 4 blocks from origin's y, with fluid, or without a solid floor are
        // skipped.
        int y=level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,x,z); BlockPos p=new BlockPos(x,y,z); if(Math.abs(y-origin.m_123342_())>4||!level.m_6425_(p).m_76178_()||!level.m_8055_(p.m_7495_()).m_280296_())continue;
        AABB box=AABB.m_165882_(Vec3.m_82539_(p).m_82520_(0,mob.m_20206_()/2,0),mob.m_20205_(),mob.m_20206_(),mob.m_20205_());
        if(level.m_45756_(mob,box)){mob.m_7678_(x+.5,y,z+.5,mob.m_146908_(),0);used.add(id);break;} }
      order++;}
  }

  @SubscribeEvent public static void join(EntityJoinLevelEvent e){ if(!(e.getLevel() instanceof ServerLevel)||!(e.getEntity() instanceof Raider raider))return;
    // The predicate makes sorcerers valid targets only while the raider belongs to a society raid.
    raider.f_21346_.m_25352_(2,new NearestAttackableTargetGoal<>(raider,JujutsuSorcerer.class,10,true,false,t->raider.m_37885_() instanceof SocietyRaid s&&s.toji$isSociety()));
    // The MOVE flag makes this goal compete with other movement goals. next starts at 0, so the
    // first tick paths at once.
    raider.f_21345_.m_25352_(5,new Goal(){long next;{m_7021_(EnumSet.of(Flag.MOVE));}
      public boolean m_8036_(){return raider.m_5448_()==null&&raider.m_37886_()&&raider.m_37885_() instanceof SocietyRaid s&&s.toji$isSociety();}
      public boolean m_8045_(){return m_8036_();}
      // Reissues the path to the raid center at most once per 20 raider ticks.
      public void m_8037_(){ if(raider.f_19797_<next)return; next=raider.f_19797_+20; BlockPos c=raider.m_37885_().m_37780_(); raider.m_21573_().m_26519_(c.m_123341_()+0.5,c.m_123342_(),c.m_123343_()+0.5,1.0);} });
  }
  /**
   * The private constructor keeps this static-only class from being instantiated.
   */
  private SocietyRaids(){
  }
}

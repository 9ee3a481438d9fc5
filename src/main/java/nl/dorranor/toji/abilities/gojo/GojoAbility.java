/*
 * Runs one player's limitless-style technique kit on the server: a cursed energy pool, a selected
 * technique, charging, the Infinity barrier, healing, a pull field, projectiles, a domain and
 * flight. A per-player State is kept in an in-memory map, loaded lazily from persistent player
 * data and written back on every sync. Client input arrives through input or castCharged, the
 * per-tick handler advances charges, channels and regeneration, and the damage event handlers let
 * the barrier absorb hits by spending energy. Most changes end in sync, which clamps the state,
 * saves it and sends a state packet to the client.
 */
package nl.dorranor.toji.abilities.gojo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.registries.RegistryObject;

import nl.dorranor.toji.AbilitySounds;
import nl.dorranor.toji.TojiConfig;
import nl.dorranor.toji.abilities.dashattack.CombatTargets;
import nl.dorranor.toji.abilities.grapple.BossGrappleAbility;
import nl.dorranor.toji.animation.AbilityAnimations;
import nl.dorranor.toji.animation.AbilityPose;
import nl.dorranor.toji.combat.CeTechniques;
import nl.dorranor.toji.combat.CombatStun;
import nl.dorranor.toji.combat.TechniqueCooldowns;
import nl.dorranor.toji.combat.TechniqueHit;
import nl.dorranor.toji.combat.UniversalMobs;
import nl.dorranor.toji.domain.DomainManager;
import nl.dorranor.toji.effects.TechniqueEffects;
import nl.dorranor.toji.kit.ChargeOrb;
import nl.dorranor.toji.network.GojoStatePacket;
import nl.dorranor.toji.network.TojiNetwork;
import nl.dorranor.toji.origins.OriginState;
import nl.dorranor.toji.origins.PowerOptions;
import nl.dorranor.toji.progression.GuideFlags;
import nl.dorranor.toji.progression.SpecialistLessons;
import nl.dorranor.toji.progression.SukunaProgress;

import org.joml.Vector3f;

/**
 * All handlers are static and registered on the mod's Forge event bus.
 */
@Mod.EventBusSubscriber(modid = "tojisurvival")
public final class GojoAbility {
    /**
     * Base techniques are always unlocked; of the evolved ones, REVERSE needs lesson 2 and VOID
     * needs lesson 1. Any other evolved technique stays locked.
     */
    public static boolean unlocked(ServerPlayer p,GojoTechnique t){return !t.evolved()||t==GojoTechnique.REVERSE&&SpecialistLessons.learned(p,2)||t==GojoTechnique.VOID&&SpecialistLessons.learned(p,1);}
    private static boolean allowed(ServerPlayer p,GojoTechnique t){return CeTechniques.permitted(p,t);}
    /** Blocks a parasite by spending 2 CE while the Infinity barrier is up. */
    public static boolean blockParasite(ServerPlayer player){if(!barrier(player))return false;State s=state(player);if(s.energy<2f)return false;s.energy-=2f;s.lastSpend=now(player);sync(player);return true;}
    /**
     * Mutable per-player state. chargeStart is -1 when nothing is charging, and charging is only
     * read while chargeStart is 0 or more. lastAction and lastCycle start far in the past so the
     * first cast or cycle is never throttled, and tick minus them cannot overflow.
     */
    private static final class State{float energy=500f;int selected;long lastAction=-4611686018427387904L,lastCycle=-4611686018427387904L,lastSpend;boolean infinity;long voidReady,chargeStart=-1,lastChargePing;GojoTechnique charging;boolean evolvedFilled,flightGranted,fullSignalled,reverse;BlueProjectile blue;PurpleProjectile pulse;}
    /**
     * TARGET_BUDGET caps how many entities one sweep handles. VOID_COOLDOWN is in ticks before
     * TechniqueCooldowns scaling. INFINITY_RESERVE is the energy left after Max Purple while
     * Infinity is on. Flight starts at FLIGHT_MIN but only ends below 1.05.
     */
    private static final Map<UUID,State>STATES=new HashMap<>();private static final String SAVE="Gojo";private static final int TARGET_BUDGET=96;public static final int VOID_COOLDOWN=2400;private static final float INFINITY_RESERVE=1f;private static final float FLIGHT_MIN=2f;public static final float REGEN_SCALE=.2f;
    /**
     * now is the tick counter used for every timestamp in State. active means the player has the
     * GOJO origin and passes two further player checks.
     */
    private static long now(ServerPlayer p){return p.f_8924_.m_129783_().m_46467_();}public static boolean active(ServerPlayer p){return OriginState.origin(p)==OriginState.GOJO&&p.m_6084_()&&!p.m_5833_();}
    /**
     * Capacity is 500 base, 1000 when upgraded, plus 500 with the Sukuna branch, so the most is
     * 1500.
     */
    public static int capacity(ServerPlayer p){return(OriginState.upgraded(p,OriginState.GOJO)?1000:500)+(SukunaProgress.branch(p,OriginState.GOJO)?500:0);}public static boolean sixEyes(ServerPlayer p){return OriginState.upgraded(p,OriginState.GOJO);}
    /**
     * Fully charged RED and PURPLE cost more (60 and 150 instead of 40 and 100), and VOID costs
     * 375 in a malevolent atmosphere. Techniques without a case use their own cost.
     */
    static float rawCost(GojoTechnique t,float charge,boolean malevolent){return switch(t){case RED->charge>=1?60f:40f;case PURPLE->charge>=1?150f:100f;case VOID->malevolent?375f:150f;case BLUE->40f;default->t.cost;};}
    /**
     * Six Eyes halves every cost; for example, a full PURPLE costs 150 normally and 75 with Six
     * Eyes.
     */
    static float costFor(ServerPlayer p,GojoTechnique t,float charge,boolean malevolent){float raw=rawCost(t,charge,malevolent);return sixEyes(p)?raw*0.5f:raw;}
    /**
     * Reads the nested save tag. Missing levels come back as empty tags, so a new player reads
     * default values.
     */
    private static CompoundTag saved(ServerPlayer player){return player.getPersistentData().m_128469_("PlayerPersisted").m_128469_("TojiSurvival").m_128469_(SAVE);}
    /**
     * Returns the cached State, building it from saved data on first use. Energy is clamped to 0
     * and capacity, and a non-finite value becomes 0. Selection is wrapped into range with
     * floorMod, so a saved -1 becomes the last technique. Infinity is restored only when energy is
     * above 0. lastSpend is set to now, so regeneration waits its 20-tick delay after a load.
     */
    private static State state(ServerPlayer player)
    {
        return STATES.computeIfAbsent(player.m_20148_(),id->
        {
            State state = new State();
            CompoundTag saved = saved(player);
            state.voidReady = saved.m_128454_("VoidReady");
            if (saved.m_128441_("Energy"))
                state.energy = Mth.m_14036_(saved.m_128457_("Energy"), 0, capacity(player));
            if (!Float.isFinite(state.energy))
                state.energy = 0f;
            state.selected = Math.floorMod(saved.m_128451_("Selected"), GojoTechnique.values().length);
            state.evolvedFilled = saved.m_128471_("EvolvedCapacity300");
            state.infinity = saved.m_128471_("Infinity") && state.energy > 0f;
            evolve(player, state);
            state.lastSpend = now(player);
            return state;
        });
    }
    /**
     * Rebuilds the Gojo tag from scratch and writes each parent tag back, so the nested path
     * exists even when a parent was missing. Infinity is saved as off when energy is 0.
     */
    private static void save(ServerPlayer player, State state){CompoundTag root=player.getPersistentData().m_128469_("PlayerPersisted");CompoundTag origin=root.m_128469_("TojiSurvival");CompoundTag saved=new CompoundTag();saved.m_128379_("Infinity",state.infinity&&state.energy>0f);saved.m_128350_("Energy",state.energy);saved.m_128405_("Selected",state.selected);saved.m_128379_("EvolvedCapacity300",state.evolvedFilled);saved.m_128356_("VoidReady",state.voidReady);origin.m_128365_(SAVE,saved);root.m_128365_("TojiSurvival",origin);player.getPersistentData().m_128365_("PlayerPersisted",root);}
    /**
     * Runs once per save: the first time the player is upgraded, energy fills to capacity and
     * Infinity turns on. The persisted evolvedFilled flag stops this from happening again.
     */
    private static void evolve(ServerPlayer p,State s){if(OriginState.upgraded(p,OriginState.GOJO)&&!s.evolvedFilled){s.energy=capacity(p);s.evolvedFilled=true;s.infinity=true;}}
    /**
     * deactivate first drops and saves any cached state and stops live projectiles. state then
     * reloads, and the pool is refilled with Infinity on.
     */
    public static void spawn(ServerPlayer p){if(!active(p))return;deactivate(p);State s=state(p);s.energy=capacity(p);s.infinity=true;s.lastSpend=now(p);flight(p,s);sync(p);}
    public static float energy(ServerPlayer p){return state(p).energy;}
    /**
     * Creative players always succeed without spending. Otherwise the call fails without change
     * when energy is short, and a spend restarts the regeneration delay.
     */
    public static boolean spendCursedCe(ServerPlayer p,float amount){State s=state(p);if(p.m_7500_())return true;if(s.energy<amount)return false;s.energy-=amount;s.lastSpend=now(p);sync(p);return true;}
    public static void addCursedCe(ServerPlayer p){State s=state(p);s.energy=Math.min(capacity(p),s.energy+500);sync(p);}
    public static boolean charging(ServerPlayer p){return state(p).chargeStart>=0;}
    /**
     * Clamps elapsed ticks to 0 and the technique's charge length. Returns 0 when nothing is
     * charging.
     */
    public static int chargeTicks(ServerPlayer p){State s=state(p);return s.chargeStart<0?0:(int)Math.max(0,Math.min(s.charging.chargeTicks(),now(p)-s.chargeStart));}
    /**
     * Rejects indexes outside 0 to 5 and locked techniques. Before switching, it sends the cancel
     * action (4) through input, which ends any charge, Blue field or healing.
     */
    public static int selected(ServerPlayer p){return state(p).selected;}public static void select(ServerPlayer player,int selected){if(!active(player)||selected<0||selected>=6||!unlocked(player,GojoTechnique.at(selected)))return;input(player,4,player.m_146908_(),player.m_146909_());state(player).selected=selected;sync(player);}
    /**
     * Only VOID has a cooldown, clamped to 0 and VOID_COOLDOWN. Creative players with active
     * Sukuna progress have none. barrier reads the map without creating state, so it is false for
     * a player who has no cached state yet.
     */
    public static int cooldown(ServerPlayer p,GojoTechnique t){if(p.m_7500_()&&SukunaProgress.active(p))return 0;return t==GojoTechnique.VOID?(int)Math.max(0,Math.min(VOID_COOLDOWN,state(p).voidReady-now(p))):0;}public static boolean barrier(ServerPlayer p){State s=STATES.get(p.m_20148_());return active(p)&&allowed(p,GojoTechnique.INFINITY)&&s!=null&&s.infinity&&s.energy>0;}
    /**
     * True while a charge, a Blue field or Reverse healing runs. It blocks cycling and new casts.
     */
    public static boolean channeling(ServerPlayer player){State s=STATES.get(player.m_20148_());return active(player)&&s!=null&&(s.chargeStart>=0||s.blue!=null||s.reverse);}
    /**
     * Removing the entry makes the next state call reload from the save written here. If the
     * player is still active, sync does that at once. Otherwise the client gets an all-zero
     * packet.
     */
    public static void deactivate(ServerPlayer p){ChargeOrb.remove(p,false);State s=STATES.remove(p.m_20148_());if(s!=null){if(s.pulse!=null)s.pulse.m_146870_();if(s.blue!=null)s.blue.m_146870_();revokeFlight(p,s);s.infinity=false;save(p,s);}if(active(p))sync(p);else send(p,0,0,0,0,0,new int[6]);}
    /**
     * Clamps energy to capacity, because capacity can drop. It falls back to slot 0 when the
     * selected technique is no longer unlocked, and saves on every call. The reported charge is at
     * least 1 while charging, so the client can tell a charge that just started from no charge.
     */
    public static void sync(ServerPlayer p){if(!active(p)){send(p,0,0,0,0,0,new int[6]);return;}State s=state(p);evolve(p,s);s.energy=Math.min(capacity(p),s.energy);if(!unlocked(p,GojoTechnique.at(s.selected)))s.selected=0;int[]cd=new int[6];cd[GojoTechnique.VOID.ordinal()]=cooldown(p,GojoTechnique.VOID);save(p,s);send(p,s.energy,capacity(p),s.selected,s.infinity&&s.energy>0?1:0,s.chargeStart<0?0:(int)Math.min(s.charging.chargeTicks(),Math.max(1,now(p)-s.chargeStart)),cd);}
    /**
     * The Blue and Reverse flags come straight from the map, so they are false when no state is
     * cached.
     */
    private static void send(ServerPlayer p,float energy,int capacity,int skill,int guard,int charge,int[]cooldowns){TojiNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(()->p),new GojoStatePacket(energy,capacity,skill,guard,charge,cooldowns,STATES.containsKey(p.m_20148_())&&STATES.get(p.m_20148_()).blue!=null,STATES.containsKey(p.m_20148_())&&STATES.get(p.m_20148_()).reverse));}
    /**
     * Rejects stunned players, two further player states, non-finite angles and any pitch beyond
     * ±90 degrees.
     */
    private static boolean valid(ServerPlayer p,float yaw,float pitch){return active(p)&&!CombatStun.active(p)&&!p.m_5803_()&&!p.m_20159_()&&Float.isFinite(yaw)&&Float.isFinite(pitch)&&Math.abs(pitch)<=90f;}
    /**
     * Action codes: 0 cast or start charging, 1 and 2 cycle forward and back, 3 release, 4 cancel,
     * 5 keep a channel alive, 6 release Blue's captured projectiles.
     */
    public static void input(ServerPlayer p,int action,float yaw,float pitch){if(!valid(p,yaw,pitch))return;State s=state(p);long tick=now(p);if(action==6){releaseBlueProjectiles(p);return;}
        // Cycling is limited to once every 2 ticks and refused while channeling. The loop steps up
        // to six slots in the given direction and stops at the first unlocked technique. If none
        // is unlocked, it comes back to the starting slot.
        if(action==1||action==2){if(tick-s.lastCycle<2||channeling(p))return;s.lastCycle=tick;int direction=action==1?1:-1,index=s.selected;for(int i=0;i<6;i++){index=Math.floorMod(index+direction,6);if(unlocked(p,GojoTechnique.at(index)))break;}s.selected=index;sync(p);return;}
        // With VOID selected, an open domain is closed instead of cast. Players who are not
        // upgraded fire RED and PURPLE at once, without a charge.
        if(action==0){GojoTechnique t=GojoTechnique.at(s.selected);if(t==GojoTechnique.VOID&&closeDomain(p))return;if(!CeTechniques.allow(p,t))return;if(t==GojoTechnique.INFINITY){toggleInfinity(p);return;}if(!OriginState.upgraded(p)&&(t==GojoTechnique.RED||t==GojoTechnique.PURPLE)){castCharged(p,t,yaw,pitch,0f);return;}
            // The affordability check uses the uncharged cost, so a charge can start with less
            // energy than a full release needs. BLUE and REVERSE start at once. RED, PURPLE and
            // VOID begin charging, and VOID shows no orb.
            if(cooldown(p,t)>0||channeling(p)||s.energy<costFor(p,t,0,t==GojoTechnique.VOID&&VoidAtmosphere.malevolent(p))||!unlocked(p,t)||(t==GojoTechnique.PURPLE&&s.pulse!=null))return;s.lastChargePing=tick;s.fullSignalled=false;if(t==GojoTechnique.BLUE||t==GojoTechnique.REVERSE)castCharged(p,t,yaw,pitch,0f);else{s.charging=t;s.chargeStart=tick;if(t!=GojoTechnique.VOID)ChargeOrb.maintain(p,orbColor(t),0f,false);sync(p);}}
        else if(action==5&&channeling(p))s.lastChargePing=tick;else if(action==3){if(s.reverse){stopReverse(p,s);sync(p);return;}if(s.blue!=null){stopBlue(p,s);sync(p);return;}if(s.chargeStart<0)return;GojoTechnique t=s.charging;float f=Math.min(1,(float)(tick-s.chargeStart)/t.chargeTicks());s.chargeStart=-1;s.charging=null;ChargeOrb.remove(p,false);castCharged(p,t,yaw,pitch,f);sync(p);}
        else if(action==4){ChargeOrb.remove(p,false);stopBlue(p,s);stopReverse(p,s);s.chargeStart=-1;s.charging=null;sync(p);} }
    /**
     * Needs RED to be permitted and a live Blue field that holds projectiles. After the release,
     * the field is removed.
     */
    public static boolean releaseBlueProjectiles(ServerPlayer player){State s=STATES.get(player.m_20148_());if(!active(player)||!allowed(player,GojoTechnique.RED)||CombatStun.active(player)||s==null||s.blue==null||s.blue.m_213877_()||!s.blue.hasProjectiles())return false;s.blue.releaseProjectiles(player);stopBlue(player,s);sound(player,AbilitySounds.GOJO_RED,.85f);AbilityAnimations.play(player,AbilityPose.RECOIL);sync(player);return true;}
    /**
     * Setting lastSpend restarts the regeneration delay from the moment healing stops.
     */
    private static void stopReverse(ServerPlayer p,State s){if(s.reverse){s.reverse=false;s.lastSpend=now(p);ChargeOrb.remove(p,false);}}
    public static boolean infinity(ServerPlayer p){State s=STATES.get(p.m_20148_());return active(p)&&s!=null&&s.infinity;} public static boolean reverseActive(ServerPlayer p){State s=STATES.get(p.m_20148_());return active(p)&&s!=null&&s.reverse;}
    /**
     * Healing stops when the player leaves a valid state, stops pinging for over 30 ticks, or has
     * less than 1 energy. Each tick costs 1 energy.
     */
    private static void reverseTick(ServerPlayer p,State s){if(!active(p)||!allowed(p,GojoTechnique.REVERSE)||p.m_5803_()||p.m_20159_()||now(p)-s.lastChargePing>30||s.energy<1f){stopReverse(p,s);sync(p);return;}s.energy-=1f;s.lastSpend=now(p);ChargeOrb.maintain(p,3,1f,false);
        // The distance function returns squared distance, so the limit of 9 is 3 blocks from a
        // point 1 block above the player's feet. The player always heals. Others heal when they
        // are healable mobs, players, allies or pets owned by this player.
        Vec3 c=p.m_20182_().m_82520_(0,1,0);List<LivingEntity> ts=new ArrayList<>();ts.add(p);for(LivingEntity a:p.m_284548_().m_45976_(LivingEntity.class,p.m_20191_().m_82400_(3))){if(a==p||!a.m_6084_()||a.m_5833_()||distance(a.m_20191_(),c)>9)continue;if(UniversalMobs.healable(a)||a instanceof Player||p.m_7307_(a)||a instanceof OwnableEntity o&&p.m_20148_().equals(o.m_21805_()))ts.add(a);}
        // Each target below max health heals 1 per tick. On even ticks, four particle points orbit
        // each target, turning 0.25 radians per tick.
        for(LivingEntity a:ts){if(a.m_21223_()>=a.m_21233_())continue;a.m_5634_(1);if(a==p)GuideFlags.grant(p,"reverse_healed");if(now(p)%2==0){double r=a.m_20205_()*.5+.3,y=a.m_20186_()+Math.min(.55,a.m_20206_()*.45);for(int i=0;i<4;i++){double angle=i*Math.PI*.5+now(p)*.25;Vec3 v=a.m_20182_().m_82520_(Math.cos(angle)*r,y-a.m_20186_()+Math.sin(angle)*.1,Math.sin(angle)*r);p.m_284548_().m_8767_(ParticleTypes.f_123748_,v.f_82479_,v.f_82480_,v.f_82481_,1,0,0,0,0);p.m_284548_().m_8767_(dust(3),v.f_82479_,v.f_82480_+.12,v.f_82481_,1,0,0,0,0);}}}}
    /**
     * Cancels only a charge. A Blue field or healing keeps running.
     */
    public static void interruptCharge(ServerPlayer player){State s=STATES.get(player.m_20148_());if(s==null||s.chargeStart<0)return;ChargeOrb.remove(player,false);s.chargeStart=-1;s.charging=null;sync(player);}
    /**
     * keepBlue is asked each tick whether the field may continue. It fails on a missing ping for
     * over 30 ticks, and from 40 ticks after the cast, each call costs 0.5 energy (0.25 with Six
     * Eyes).
     */
    private static void stopBlue(ServerPlayer p,State s){if(s.blue!=null){s.blue.m_146870_();s.blue=null;s.lastSpend=now(p);}}static boolean keepBlue(ServerPlayer p){State s=STATES.get(p.m_20148_());if(!active(p)||!allowed(p,GojoTechnique.BLUE)||s==null||s.blue==null||p.m_5803_()||p.m_20159_()||now(p)-s.lastChargePing>30)return false;long dur=now(p)-s.lastAction;if(dur>=40){float cost=sixEyes(p)?.25f:.5f;if(s.energy<cost)return false;s.energy-=cost;s.lastSpend=now(p);}return true;}public static boolean blueActive(ServerPlayer p){State s=STATES.get(p.m_20148_());return active(p)&&s!=null&&s.blue!=null&&!s.blue.m_213877_();}
    /**
     * Allows at most one cast per tick, refuses while anything is channeling, and needs a full
     * charge for VOID. Max Purple needs a full PURPLE charge from an upgraded Gojo looking down at
     * 75 degrees or more, and it drains the pool to INFINITY_RESERVE, or to 0 with Infinity off.
     * Power is 1 + 2 × charge, so a half charge gives 2. REVERSE costs nothing here, because
     * reverseTick charges it per tick.
     */
    public static boolean cast(ServerPlayer p,GojoTechnique t,float yaw,float pitch){return castCharged(p,t,yaw,pitch,0f);} public static boolean castCharged(ServerPlayer player,GojoTechnique t,float yaw,float pitch,float charge){if(t==null||!valid(player,yaw,pitch)||!Float.isFinite(charge))return false;if(t==GojoTechnique.VOID&&closeDomain(player))return true;if(!CeTechniques.allow(player,t))return false;if(t==GojoTechnique.INFINITY)return toggleInfinity(player);if(!OriginState.upgraded(player)&&(t==GojoTechnique.RED||t==GojoTechnique.PURPLE))charge=0f;State s=state(player);evolve(player,s);long tick=now(player);if(cooldown(player,t)>0||!unlocked(player,t)||s.chargeStart>=0||s.blue!=null||s.reverse||(t==GojoTechnique.PURPLE&&s.pulse!=null)||tick==s.lastAction)return false;if(t==GojoTechnique.VOID&&charge<1)return false;charge=Mth.m_14036_(charge,0,1);boolean malevolentVoid=t==GojoTechnique.VOID&&VoidAtmosphere.malevolent(player);if(t==GojoTechnique.PURPLE&&charge>=1&&OriginState.upgraded(player,OriginState.GOJO)&&pitch>=75.0f){if(s.energy<100.0f){player.m_5661_(Component.m_237115_("ability.tojisurvival.max_purple_need_ce"),true);return false;}if(MaxPurple.create(player)==null)return false;s.lastAction=tick;s.lastSpend=tick;s.energy=s.infinity?INFINITY_RESERVE:0.0f;if(s.energy<FLIGHT_MIN)revokeFlight(player,s);AbilityAnimations.play(player,AbilityPose.MAX_PURPLE);sync(player);return true;}if(s.energy<costFor(player,t,charge,malevolentVoid))return false;float power=1f+charge*2f;if(t==GojoTechnique.VOID&&!VoidAtmosphere.canCreate(player,8f+(power-1f)*3f))return false;float cost=t==GojoTechnique.REVERSE?0:costFor(player,t,charge,malevolentVoid);s.lastAction=tick;s.lastSpend=tick;s.energy-=cost;if(t!=GojoTechnique.REVERSE&&charge>=1&&!s.fullSignalled){fullParticles(player,t);s.fullSignalled=true;}Vec3 dir=Vec3.m_82498_(pitch,Mth.m_14177_(yaw));switch(t){case RED->{RedProjectile.create(player,dir,charge>=1);sound(player,AbilitySounds.GOJO_RED,.85f);}case PURPLE->{s.pulse=PurpleProjectile.create(player,dir,power);sound(player,AbilitySounds.GOJO_PURPLE,.7f);}
            // The domain radius is 8 + (power − 1) × 3; a full charge gives power 3 and radius 14.
            // If creation fails, the cost is refunded and the cast reports failure, so no cooldown
            // starts.
            case VOID->{if(!domain(player,power)){s.energy=Math.min(capacity(player),s.energy+cost);sync(player);return false;}s.voidReady=tick+TechniqueCooldowns.ticks(player,VOID_COOLDOWN);sound(player,AbilitySounds.GOJO_VOID,.6f);}
            // The field's first tick runs at once with age 0, which triples its contact damage.
            case BLUE->{s.lastChargePing=tick;s.blue=BlueProjectile.create(player,dir);blueTick(player,s.blue.m_20182_(),0);sound(player,AbilitySounds.GOJO_BLUE,.6f);}
            // INFINITY never reaches here, because the toggle path returns earlier. After the
            // switch, RED and PURPLE play a recoil pose. closeDomain is true only when the player
            // had an open domain to end.
            case INFINITY->throw new IllegalStateException("Infinity is a toggle");case REVERSE->{s.reverse=true;s.lastChargePing=tick;ChargeOrb.maintain(player,3,1f,false);sound(player,AbilitySounds.GOJO_REVERSE,.45f);}
        } if(t==GojoTechnique.RED||t==GojoTechnique.PURPLE)AbilityAnimations.play(player,AbilityPose.RECOIL);else if(t==GojoTechnique.VOID)AbilityAnimations.play(player,AbilityPose.VOID_CAST);if(t==GojoTechnique.PURPLE)TechniqueEffects.purpleFire(player,charge>=1);else if(t!=GojoTechnique.REVERSE)TechniqueEffects.fire(player,charge>=1);sync(player);return true;} private static boolean closeDomain(ServerPlayer player){if(!DomainManager.endOwnerDomain(player))return false;state(player).lastAction=now(player);sync(player);return true;}
    /**
     * The line of sight counts as clear when the ray misses all blocks or stops within 0.2 blocks
     * (0.04 squared) of the target's centre.
     */
    private static boolean visible(ServerPlayer p,Vec3 from,Entity a){Vec3 to=a.m_20191_().m_82399_();BlockHitResult r=p.m_284548_().m_45547_(new ClipContext(from,to,ClipContext.Block.COLLIDER,ClipContext.Fluid.NONE,p));return r.m_6662_()==HitResult.Type.MISS||r.m_82450_().m_82557_(to)<.04;}
    /**
     * Squared distance from a point to the nearest point of a box, 0 when inside. For example, the
     * point (2,0,0) and a box spanning x 0 to 1 give 1.
     */
    private static double distance(AABB b,Vec3 v){double x=v.f_82479_-Mth.m_14008_(v.f_82479_,b.f_82288_,b.f_82291_),y=v.f_82480_-Mth.m_14008_(v.f_82480_,b.f_82289_,b.f_82292_),z=v.f_82481_-Mth.m_14008_(v.f_82481_,b.f_82290_,b.f_82293_);return x*x+y*y+z*z;}
    /**
     * Multipart entities are resolved to their root and deduplicated by UUID, so each one is
     * counted once. The range test uses squared distance to the part's box plus a line-of-sight
     * check from the centre, and the list is capped at TARGET_BUDGET.
     */
    private static List<LivingEntity> enemies(ServerPlayer p,Vec3 c,double range,PowerOptions.Option option){List<LivingEntity>out=new ArrayList<>();Set<UUID>seen=new HashSet<>();for(Entity a:p.m_284548_().m_45933_(p,new AABB(c,c).m_82400_(range))){Entity root=CombatTargets.root(a);if(out.size()>=TARGET_BUDGET)break;if(root instanceof LivingEntity l&&target(p,l,option)&&!seen.contains(l.m_20148_())&&distance(a.m_20191_(),c)<=range*range&&visible(p,c,a)&&seen.add(l.m_20148_()))out.add(l);}return out;}
    private static boolean target(ServerPlayer player,Entity entity,PowerOptions.Option option){return PowerOptions.canHit(player,entity,option);}
    private static boolean hurt(ServerPlayer p,LivingEntity l,float amount) { return hurt(p, l, amount, "blue"); }
    /**
     * Builds a damage source of the mod's limitless type, with the player as both direct and
     * causing entity. Ender dragons take the hit through a separate dragon call instead of the
     * usual hurt call.
     */
    private static boolean hurt(ServerPlayer p,LivingEntity l,float amount,String ability){DamageSource source=new DamageSource(p.m_284548_().m_9598_().m_175515_(Registries.f_268580_).m_246971_(ResourceKey.m_135785_(Registries.f_268580_,new ResourceLocation("tojisurvival","limitless"))),p,p);return TechniqueHit.hurt(ability,()->GojoDamageContext.hurt(l,source,()->l instanceof EnderDragon d?d.m_31120_(d.f_31080_,source,amount):l.m_6469_(source,amount)));}
    /**
     * Only entities that were actually hurt get pushed away from the centre.
     */
    private static void area(ServerPlayer p,Vec3 center,double range,float amount,boolean push,PowerOptions.Option option){for(LivingEntity l:enemies(p,center,range,option)){if(hurt(p,l,amount)&&push)force(l,l.m_20182_().m_82546_(center),1.05);}}
    /**
     * Knockback resistance, clamped to 0..1, scales the push down, and bosses take a quarter.
     * Vertical speed is clamped to −0.1..0.25 so pushes do not launch targets.
     */
    private static void force(LivingEntity target,Vec3 direction,double strength){double resist=Mth.m_14008_(target.m_21133_(Attributes.f_22278_),0,1);if(BossGrappleAbility.isBoss(target))strength*=.25;Vec3 v=direction.m_82541_().m_82490_(strength*(1-resist));target.m_20256_(target.m_20184_().m_82520_(v.f_82479_,Math.min(.25,Math.max(-.1,v.f_82480_)),v.f_82481_));target.f_19864_=true;}
    /**
     * The pull toward the centre is capped at half the remaining distance so targets do not
     * overshoot, and existing velocity is damped to 20% first. Contact damage is checked every 10
     * ticks.
     */
    static void blueTick(ServerPlayer p,Vec3 c,int age){for(LivingEntity l:enemies(p,c,8,PowerOptions.Option.BLUE)){Vec3 pull=c.m_82546_(l.m_20191_().m_82399_());double resist=Mth.m_14008_(l.m_21133_(Attributes.f_22278_),0,1),scale=(BossGrappleAbility.isBoss(l)?.25:.85)*(1-resist)*UniversalMobs.pullScale(l);Vec3 m=pull.m_82541_().m_82490_(Math.min(scale,pull.m_82553_()*.5));if(age%10==0&&BlueField.damageContact(distance(l.m_20191_(),c),age))hurt(p,l,(float)(double)TojiConfig.GOJO_BLUE_DAMAGE.get()*(age==0?3:1));l.m_20256_(l.m_20184_().m_82490_(.2).m_82549_(m));l.f_19864_=true;l.f_19812_=true;}if(age%4==0){ring(p,c,1,0,16);burst(p,c,0,6);}}
    /**
     * Damage is config × 2.5, × 1.5 more at full charge; a config value of 10 gives 25, or 37.5 at
     * full. Knockback is lessened by up to 75% through resistance and always gets some lift.
     */
    static void redHit(ServerPlayer p,LivingEntity l,Vec3 d,boolean full){float damage=(float)((double)TojiConfig.GOJO_RED_DAMAGE.get())*2.5f*(full?1.5f:1f);TechniqueHit.hurt("red",TechniqueHit.settings("red",1f,full,PowerOptions.redMovesBlocks(p),false,damage),()->hurt(p,l,damage,"red"));double resist=Mth.m_14008_(l.m_21133_(Attributes.f_22278_),0,1),scale=1-.75*resist;Vec3 m=d.m_82541_().m_82490_((full?3.3:2.2)*scale).m_82520_(0,.34*scale,0);l.m_20256_(l.m_20184_().m_82549_(m));l.f_19864_=true;l.f_19812_=true;burst(p,l.m_20191_().m_82399_(),1,20);}
    /**
     * Uses the same radius formula that castCharged checks beforehand.
     */
    private static boolean domain(ServerPlayer p,float power){return VoidAtmosphere.create(p,8f+(power-1)*3);}
    /**
     * Palette index for the charge orb and particles: 1 red, 2 purple, 3 green, 0 blue. Anything
     * else maps to 2.
     */
    private static int orbColor(GojoTechnique technique){return technique==GojoTechnique.RED?1:technique==GojoTechnique.REVERSE?3:technique==GojoTechnique.INFINITY?0:2;}
    private static void fullParticles(ServerPlayer p,GojoTechnique t){int c=t==GojoTechnique.RED?1:t==GojoTechnique.REVERSE?3:t==GojoTechnique.INFINITY?0:2;Vec3 center=p.m_20182_().m_82520_(0,.35,0);ring(p,center,.9f,c,40);burst(p,center,c,32);p.m_284548_().m_8767_(ParticleTypes.f_123810_,center.f_82479_,center.f_82480_,center.f_82481_,4,.3,.3,.3,.045);}
    /**
     * Runs once per tick on the server side only, in the END phase.
     */
    @SubscribeEvent public static void playerTick(TickEvent.PlayerTickEvent event){if(event.phase==TickEvent.Phase.END&&event.player instanceof ServerPlayer player)tick(player);}
    /**
     * Techniques the player may no longer use are cut off first. A charge ends after more than 30
     * ticks without a ping. A VOID charge fires by itself once full, and other full charges wait
     * for release while showing particles every 8 ticks.
     */
    public static void tick(ServerPlayer p){if(!active(p)){if(STATES.containsKey(p.m_20148_()))deactivate(p);return;}State s=state(p);evolve(p,s);long tick=now(p);if(s.charging!=null&&!allowed(p,s.charging)){s.charging=null;s.chargeStart=-1;ChargeOrb.remove(p,false);}if(s.blue!=null&&!allowed(p,GojoTechnique.BLUE))stopBlue(p,s);if(s.reverse&&!allowed(p,GojoTechnique.REVERSE))stopReverse(p,s);if(s.infinity&&!allowed(p,GojoTechnique.INFINITY)){s.infinity=false;revokeFlight(p,s);sync(p);}flight(p,s);if(s.chargeStart>=0){if(tick-s.lastChargePing>30||p.m_5803_()||p.m_20159_()){ChargeOrb.remove(p,false);s.chargeStart=-1;s.charging=null;sync(p);}else{long duration=tick-s.chargeStart;GojoTechnique charging=s.charging;if(charging!=GojoTechnique.VOID)ChargeOrb.maintain(p,orbColor(charging),Math.min(1,(float)duration/charging.chargeTicks()),false);if(duration>=charging.chargeTicks()){boolean freshFull=!s.fullSignalled;if(freshFull){fullParticles(p,charging);s.fullSignalled=true;}if(charging==GojoTechnique.VOID){ChargeOrb.remove(p,false);s.chargeStart=-1;s.charging=null;castCharged(p,charging,p.m_146908_(),p.m_146909_(),1);sync(p);}else if(!freshFull&&tick%8==0)fullParticles(p,charging);}else if(tick%4==0){Vec3 c=p.m_20182_().m_82520_(0,.35,0);ring(p,c,.25f+(float)duration/charging.chargeTicks()*.6f,charging==GojoTechnique.RED?1:(charging==GojoTechnique.PURPLE||charging==GojoTechnique.VOID?2:(charging==GojoTechnique.REVERSE?3:0)),12);}}}
        // Infinity turns off at 0 energy. Mobs within 1.8 blocks plus half their width,
        // horizontally, are pushed straight outward at 1.1 × (1 − resistance), unless they already
        // move outward that fast. Their vertical speed is kept, and a near-zero offset uses +X so
        // the direction stays valid.
        if(s.infinity&&s.energy<=0){s.infinity=false;revokeFlight(p,s);sync(p);} if(s.infinity){if(tick%8==0)ring(p,p.m_20182_().m_82520_(0,1,0),1.5f,0,12); int checked=0; for(Entity a:p.m_284548_().m_6249_(p,p.m_20191_().m_82400_(1.8),e->e instanceof Mob&&target(p,e,PowerOptions.Option.INFINITY))){if(++checked>TARGET_BUDGET)break;Vec3 d=a.m_20182_().m_82546_(p.m_20182_());if(d.m_165924_()>1.8+a.m_20205_()/2)continue;Vec3 horizontal=d.m_165925_()<1.0E-4?new Vec3(1,0,0):new Vec3(d.f_82479_,0,d.f_82481_).m_82541_();double resist=Mth.m_14008_(((LivingEntity)a).m_21133_(Attributes.f_22278_),0,1);Vec3 v=a.m_20184_();double strength=1.1*(1-resist);if(v.m_82526_(horizontal)>=strength)continue;a.m_20256_(horizontal.m_82490_(strength).m_82520_(0,v.f_82480_,0));a.f_19864_=a.f_19812_=true;}}
        if(s.reverse)reverseTick(p,s);
        // Once a projectile reports removed, its reference is dropped, and PURPLE can then be cast
        // again.
        if(s.blue!=null){s.blue.advance(p);if(s.blue.m_213877_()){s.blue=null;sync(p);}} if(s.pulse!=null){s.pulse.advance(p);if(s.pulse.m_213877_()){s.pulse=null;sync(p);}}
        // Regeneration starts 20 ticks after the last spend and only while nothing channels. The
        // rate is the config value / 10 × REGEN_SCALE per tick, ×50 in creative; a value of 10
        // gives 0.2 per tick. The client is synced every 10 ticks.
        if(tick-s.lastSpend>=20&&s.chargeStart<0&&s.blue==null&&!s.reverse)s.energy=(float)Math.min(capacity(p),s.energy+(((OriginState.upgraded(p)?TojiConfig.GOJO_EVOLVED_REGEN.get():TojiConfig.GOJO_REGEN.get())/10.0*REGEN_SCALE))*(p.m_7500_()?50:1)); if(tick%10==0)sync(p); }
    /**
     * Flight is granted at 2 energy or more but revoked only below 1.05. The gap keeps flight from
     * flickering near the limit.
     */
    private static void flight(ServerPlayer p,State s){boolean max=OriginState.upgraded(p,OriginState.GOJO);if(max&&s.infinity&&s.energy>=FLIGHT_MIN&&!p.m_150110_().f_35936_){s.flightGranted=true;p.m_150110_().f_35936_=true;p.m_6885_();}if(!max||!s.infinity||s.energy<1.05f)revokeFlight(p,s);}
    /**
     * Only flight this code granted is removed, and creative or spectator flying is left alone.
     */
    private static void revokeFlight(ServerPlayer p,State s){if(s.flightGranted&&!p.m_7500_()&&!p.m_5833_()){p.m_150110_().f_35936_=false;p.m_150110_().f_35935_=false;p.m_6885_();}s.flightGranted=false;}
    /**
     * Purple damage is config × 2 × power, so full power is three times the base. reduction
     * returns the share of damage absorbed by fill ratio: 80% full absorbs all, 50% absorbs 0.8,
     * 20% absorbs 0.5, any energy above that absorbs 0.3, and zero capacity absorbs none.
     */
    static boolean purpleVisible(ServerPlayer p,Entity target){return visible(p,p.m_146892_(),target);} static void purpleHit(ServerPlayer p,LivingEntity l,float power) { purpleHit(p, l, power, false); } static void purpleHit(ServerPlayer p,LivingEntity l,float power, boolean isGirl){float purpleDamage=(float)((double)TojiConfig.GOJO_PURPLE_DAMAGE.get())*2.0f*power;TechniqueHit.hurt("purple",TechniqueHit.settings("purple",power,power>=3f,isGirl?PowerOptions.girlBreaksBlocks(p):PowerOptions.affectBlocks(p),isGirl,purpleDamage),()->hurt(p,l,purpleDamage,"purple"));burst(p,l.m_20191_().m_82399_(),2,16);} public static float reduction(float energy,float capacity){float ratio=capacity>0?energy/capacity:0;return ratio>=.8f?1:ratio>=.5f?.8f:ratio>=.2f?.5f:(ratio>0?.3f:0f);}
    /**
     * Infinity cannot be turned on with an empty pool, but it can always be turned off.
     */
    public static boolean toggleInfinity(ServerPlayer p){if(!active(p)||!CeTechniques.allow(p,GojoTechnique.INFINITY))return false;State s=state(p);if(!s.infinity&&s.energy<=0)return false;s.infinity=!s.infinity;flight(p,s);if(s.infinity){ring(p,p.m_20182_().m_82520_(0,1,0),1.5f,0,24);sound(p,AbilitySounds.GOJO_INFINITY,.5f);}sync(p);return true;}
    /**
     * The barrier costs 2 energy per point of damage, and an empty pool drops Infinity and flight.
     */
    private static void spendDamage(ServerPlayer p,State s,float damage){s.energy=Math.max(0,s.energy-damage*2);s.lastSpend=now(p);if(s.energy<=0){s.infinity=false;revokeFlight(p,s);}sync(p);}
    /**
     * At highest priority, attacks with the tagged damage type are cancelled while the barrier is
     * up, before later handlers run.
     */
    @SubscribeEvent(priority=EventPriority.HIGHEST) public static void immune(LivingAttackEvent event){if(event.getEntity() instanceof ServerPlayer p&&barrier(p)&&event.getSource().m_269533_(DamageTypeTags.f_268549_))event.setCanceled(true);}
    /**
     * The two mod backlash types pass through untouched. Any other hit restarts the regeneration
     * delay, even without the barrier. The reduction is read before the energy is spent: at
     * 300/500 (0.6), a 10-damage hit lands as 2 and costs 20 energy.
     */
    @SubscribeEvent(priority=EventPriority.LOWEST) public static void hurt(LivingHurtEvent event){if(event.getSource().m_276093_(ResourceKey.m_135785_(Registries.f_268580_,new ResourceLocation("tojisurvival","max_purple_backlash")))||event.getSource().m_276093_(ResourceKey.m_135785_(Registries.f_268580_,new ResourceLocation("tojisurvival","split_soul"))))return;if(!(event.getEntity() instanceof ServerPlayer p)||!active(p)||event.getAmount()<=0||event.isCanceled())return;State s=state(p);s.lastSpend=now(p);if(!barrier(p))return;if(event.getSource().m_269533_(DamageTypeTags.f_268549_)){event.setAmount(0);event.setCanceled(true);return;}float damage=event.getAmount();float reduction=reduction(s.energy,capacity(p));spendDamage(p,s,damage);event.setAmount(damage*(1-reduction));if(event.getAmount()<=0)event.setCanceled(true);}
    /**
     * An emergency Infinity fires when Infinity is off and a hit would be lethal. It costs 5% of
     * capacity (25 of 500), cancels the damage, and turns Infinity on if energy remains. Untagged
     * hits also cost 2 energy per damage point.
     */
    @SubscribeEvent(priority=EventPriority.LOWEST) public static void emergency(LivingDamageEvent event){if(event.getSource().m_276093_(ResourceKey.m_135785_(Registries.f_268580_,new ResourceLocation("tojisurvival","max_purple_backlash")))||event.getSource().m_276093_(ResourceKey.m_135785_(Registries.f_268580_,new ResourceLocation("tojisurvival","split_soul"))))return;if(!(event.getEntity() instanceof ServerPlayer p)||!active(p)||!allowed(p,GojoTechnique.INFINITY)||event.isCanceled()||event.getAmount()<p.m_21223_()||event.getAmount()<=0)return;State s=state(p);float cost=capacity(p)*.05f;if(s.infinity||s.energy<cost)return;s.energy-=cost;s.infinity=s.energy>0;if(!event.getSource().m_269533_(DamageTypeTags.f_268549_))spendDamage(p,s,event.getAmount());else s.lastSpend=now(p);event.setAmount(0);event.setCanceled(true);ring(p,p.m_20182_().m_82520_(0,1,0),1.5f,0,40);sound(p,AbilitySounds.GOJO_INFINITY,.7f);flight(p,s);sync(p);}
    /**
     * Logout does the same cleanup as deactivate without a client packet. Clone saves the old
     * player's state and copies the origin to the new entity, and the cache is rebuilt from that
     * save.
     */
    @SubscribeEvent public static void stopped(ServerStoppedEvent event){STATES.clear();} @SubscribeEvent public static void logout(PlayerEvent.PlayerLoggedOutEvent event){if(event.getEntity() instanceof ServerPlayer p){ChargeOrb.remove(p,false);State s=STATES.remove(p.m_20148_());if(s!=null){if(s.pulse!=null)s.pulse.m_146870_();if(s.blue!=null)s.blue.m_146870_();revokeFlight(p,s);s.infinity=false;save(p,s);}}} @SubscribeEvent public static void clone(PlayerEvent.Clone event){if(event.getOriginal() instanceof ServerPlayer p){State s=STATES.remove(p.m_20148_());if(s!=null){save(p,s);OriginState.copy(p,event.getEntity());}}}
    /**
     * Dust colours per palette index: red, purple, green, with light blue as the default. ring
     * spaces count particles evenly around a horizontal circle.
     */
    private static void sound(ServerPlayer p,RegistryObject<SoundEvent>s,float v){AbilitySounds.play(p,s,v,1);}private static DustParticleOptions dust(int k){return switch(k){case 1->new DustParticleOptions(new Vector3f(1,.18f,.22f),.4f);case 2->new DustParticleOptions(new Vector3f(.68f,.34f,1),.45f);case 3->new DustParticleOptions(new Vector3f(.55f,1,.78f),.35f);default->new DustParticleOptions(new Vector3f(.25f,.72f,1),.35f);};}private static void ring(ServerPlayer p,Vec3 c,float r,int kind,int count){for(int i=0;i<count;i++){double a=i*Math.PI*2/count;Vec3 v=c.m_82520_(Math.cos(a)*r,0,Math.sin(a)*r);p.m_284548_().m_8767_(dust(kind),v.f_82479_,v.f_82480_,v.f_82481_,1,0,0,0,0);}}
    /**
     * Spreads count particles randomly around a point, rather than evenly as ring does.
     */
    private static void burst(ServerPlayer p,Vec3 c,int kind,int count){p.m_284548_().m_8767_(dust(kind),c.f_82479_,c.f_82480_,c.f_82481_,count,.28,.28,.28,.015);}
}

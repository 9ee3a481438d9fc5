/*
 * Connects this mod's abilities to Alex's Mobs creatures without a compile-time dependency. Entity
 * types are matched by their registry id in the "alexsmobs" namespace, and their methods are
 * looked up by name through reflection, with each lookup cached in one shared map. Forge handlers
 * adjust fear effects, parasite mounting, anaconda retargeting and farseer hits. A per-entity
 * server tick drives the mimicube counterattack, which protectedDamage sets up. All cross-tick
 * state lives in persistent-data tags named by the constants below, so shots reflected by reflect
 * are later checked and expired from the tag it writes.
 */
package nl.dorranor.toji.compat;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.game.ClientboundSetPassengersPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.EntityMountEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingChangeTargetEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.living.MobEffectEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

import nl.dorranor.toji.AbilitySounds;
import nl.dorranor.toji.TojiContent;
import nl.dorranor.toji.abilities.dashattack.CombatTargets;
import nl.dorranor.toji.abilities.girl.GirlTeleport;
import nl.dorranor.toji.abilities.gojo.GojoAbility;
import nl.dorranor.toji.abilities.gojo.GojoTechnique;
import nl.dorranor.toji.abilities.gojo.MimicCopies;
import nl.dorranor.toji.abilities.gojo.VoidStasis;
import nl.dorranor.toji.combat.CombatStun;
import nl.dorranor.toji.combat.TechniqueHit;
import nl.dorranor.toji.combat.UniversalMobs;
import nl.dorranor.toji.kit.ChargeOrb;
import nl.dorranor.toji.origins.OriginState;
import nl.dorranor.toji.origins.PowerOptions;

import org.slf4j.LoggerFactory;

/** Optional Alex's Mobs integration, accessed through reflection and Forge events. */
@Mod.EventBusSubscriber(modid = "tojisurvival")
public final class AlexMobsCompat {
    /**
     * MIMIC holds the mimicube's pending counter compound, and REFLECT marks a shot that a player
     * has sent back, storing its caster and expiry.
     */
    private static final String MIMIC = "TojiMimicCounter", REFLECT = "TojiAlexReflected";
    /**
     * Both keys hold game times: PARASITE is when re-mounting on the recorded victim stops being
     * blocked, and ESCAPE is when an anaconda may pick a new target again.
     */
    private static final String PARASITE = "TojiParasiteBlockUntil", ESCAPE = "TojiAnacondaEscapeUntil";
    /**
     * Keyed by class name, method name and parameter types. An empty Optional records a failed
     * lookup, so a missing method is searched for and warned about only once per key.
     */
    private static final Map<String, Optional<Method>> METHODS = new ConcurrentHashMap<>();
    private AlexMobsCompat(){}

    public static boolean loaded(){return ModList.get().isLoaded("alexsmobs");}

    /**
     * Returns false for a null entity or an absent mod before any registry lookup happens.
     */
    public static boolean is(Entity e, String path){
        return e != null && loaded() && new ResourceLocation("alexsmobs",path).equals(ForgeRegistries.ENTITY_TYPES.getKey(e.m_6095_()));
    }
    /**
     * Returns null when the mod is absent, when no public method with these parameter types
     * exists, or when the invocation throws, so callers cannot tell a null result from a failure.
     * A key looks like "SomeClass#isActiveCamo[]".
     */
    public static Object call(Entity e,String name,Class<?>[] types,Object... args){
        if(!loaded())return null;
        String key=e.getClass().getName()+"#"+name+Arrays.toString(types);
        Optional<Method> m=METHODS.computeIfAbsent(key,k->{
            try{return Optional.of(e.getClass().getMethod(name,types));}catch(NoSuchMethodException ex){LoggerFactory.getLogger("TojiAlexCompat").warn("Optional adapter unavailable: {}",k);return Optional.empty();}
        });
        if(m.isEmpty())return null;
        try{return m.get().invoke(e,args);}catch(ReflectiveOperationException ex){LoggerFactory.getLogger("TojiAlexCompat").warn("Optional adapter failed: {}",key,ex);return null;}
    }
    /**
     * Shorthand for a zero-argument reflective getter.
     */
    private static Object get(Entity e,String name){return call(e,name,new Class<?>[0]);}

    /**
     * A failed call returns null, which counts as not camouflaged.
     */
    public static boolean camouflage(Entity e){return is(e,"mimic_octopus")&&Boolean.TRUE.equals(get(e,"isActiveCamo"));}
    public static boolean fear(LivingEntity e,MobEffectInstance effect){return loaded()&&new ResourceLocation("alexsmobs","fear").equals(ForgeRegistries.MOB_EFFECTS.getKey(effect.m_19544_()));}
    /**
     * Only players whose origin is GIRL and who also hold that origin's upgrade.
     */
    public static boolean authority(LivingEntity e){return e instanceof Player p&&(OriginState.origin(p)==OriginState.GIRL&&OriginState.upgraded(p,OriginState.GIRL));}
    /**
     * On the server, a fear effect applied to a heavenly player has its duration halved, rounding
     * up. For example, 7 ticks become 4 and 200 become 100. All other fields are copied unchanged,
     * and a duration of 1 passes through as is.
     */
    public static MobEffectInstance adaptFear(LivingEntity e,MobEffectInstance incoming){
        if(!e.m_9236_().f_46443_&&e instanceof Player p&&(OriginState.isHeavenly(p)&&fear(e,incoming)&&incoming.m_19557_()>1)){
            return new MobEffectInstance(incoming.m_19544_(),Math.max(1,(incoming.m_19557_()+1)/2),incoming.m_19564_(),incoming.m_19571_(),incoming.m_19572_(),incoming.m_19575_());
        }
        return incoming;
    }

    /**
     * At highest priority, fear is denied before it applies to authority players, and livingTick
     * strips any fear that still gets through.
     */
    @SubscribeEvent(priority=EventPriority.HIGHEST)
    public static void effects(MobEffectEvent.Applicable event){
        if(authority(event.getEntity())&&fear(event.getEntity(),event.getEffectInstance()))event.setResult(Event.Result.DENY);
    }
    /**
     * Lowest priority sees the damage amount after other handlers have changed it. A
     * farseer-caused hit on a player with an active Gojo ability applies CE_DISRUPTION for 160
     * ticks, then calls GojoAbility.tick at once, inside the event.
     */
    @SubscribeEvent(priority=EventPriority.LOWEST)
    public static void farseerHit(LivingDamageEvent event){
        if(event.getAmount()>0F&&event.getEntity() instanceof ServerPlayer p&&GojoAbility.active(p)&&is(event.getSource().m_7639_(),"farseer")){
            p.m_7292_(new MobEffectInstance(TojiContent.CE_DISRUPTION.get(),160,0,false,false,true));
            GojoAbility.tick(p);
        }
    }
    private static boolean mimic(LivingEntity e){return is(e,"mimicube");}
    /**
     * An absent compound reads Until as 0, so the mimicube is only protected while a stored window
     * lies in the future.
     */
    public static boolean mimicProtected(LivingEntity e){
        return mimic(e)&&e.getPersistentData().m_128469_(MIMIC).m_128454_("Until")>e.m_9236_().m_46467_();
    }
    /**
     * Damage tagged to bypass invulnerability always passes. Inside an open window, damage drops
     * to 0. A new window opens only for positive damage on a mimicube at full health (within .001)
     * with more than 5 max health, from a living attacker using red, purple, max_purple or punch.
     * The returned damage leaves it at 5 health, so 20 health yields 15 damage.
     */
    public static float protectedDamage(LivingEntity e,DamageSource source,float amount){
        if(!mimic(e)||source.m_269533_(DamageTypeTags.f_268738_))return amount; CompoundTag data=e.getPersistentData().m_128469_(MIMIC);
        if(data.m_128454_("Until")>e.m_9236_().m_46467_())return 0F;
        // Punch-typed damage overrides whatever technique TechniqueHit reports as current.
        String technique=source.m_276093_(GirlTeleport.PUNCH)?"punch":TechniqueHit.current();
        if(amount<=0F||e.m_21223_()<e.m_21233_()-.001F||e.m_21233_()<=5F||technique==null||!Set.of("red","purple","max_purple","punch").contains(technique)||!(source.m_7639_() instanceof LivingEntity attacker))return amount;
        data=new CompoundTag();data.m_128356_("Until",e.m_9236_().m_46467_()+100);data.m_128362_("Attacker",attacker.m_20148_());data.m_128359_("Technique",technique);
        CompoundTag attack=TechniqueHit.snapshot();if(attack.m_128456_())attack=MimicCopies.fallback(technique);data.m_128365_("Attack",attack);
        // Power of at least 2.999 stands for a full charge of 3 while allowing for float error. A
        // full purple fires after the purple charge time, and every other technique fires at 100
        // ticks, together with the window's end.
        boolean fullPurple=(technique.equals("purple")||technique.equals("max_purple"))&&(attack.m_128471_("Full")||attack.m_128457_("Power")>=2.999F);data.m_128356_("CounterAt",e.m_9236_().m_46467_()+(fullPurple?GojoTechnique.PURPLE.chargeTicks():100));
        // The anchor position, the no-gravity flag and the pre-freeze NoAI value are saved. NoAI
        // comes from VoidStasis or CombatStun when those already hold the mob, so the release
        // restores the original value rather than the frozen one.
        if(fullPurple){data.m_128356_("CastStart",e.m_9236_().m_46467_());data.m_128347_("AnchorX",e.m_20185_());data.m_128347_("AnchorY",e.m_20186_());data.m_128347_("AnchorZ",e.m_20189_());data.m_128379_("Frozen",true);data.m_128379_("Gravity",e.m_20068_());if(e instanceof Mob mob)data.m_128379_("NoAI",VoidStasis.frozen(mob)?VoidStasis.originalNoAi(mob):CombatStun.originalNoAi(mob));}
        // The compound is replaced whole, which clears any Fired flag left from a previous window.
        e.getPersistentData().m_128365_(MIMIC,data);
        if(fullPurple)holdMimic(e,data);
        if(e.m_9236_() instanceof ServerLevel level)level.m_8767_(ParticleTypes.f_123809_,e.m_20185_(),e.m_20188_(),e.m_20189_(),22,.5,.4,.5,.03);
        return Math.max(0F,e.m_21223_()-5F);
    }
    /**
     * Mirrors protectedDamage by cancelling attacks outright during the window, except
     * invulnerability-bypassing damage.
     */
    @SubscribeEvent(priority=EventPriority.HIGHEST)
    public static void attack(LivingAttackEvent event){
        if(!event.getSource().m_269533_(DamageTypeTags.f_268738_)&&mimicProtected(event.getEntity()))event.setCanceled(true);
    }
    /**
     * Runs every frozen tick to undo any drift: gravity off, velocity zeroed, position snapped
     * back to the anchor, AI off and navigation stopped.
     */
    private static void holdMimic(LivingEntity e,CompoundTag data){e.m_20242_(true);e.m_20256_(Vec3.f_82478_);e.m_6034_(data.m_128459_("AnchorX"),data.m_128459_("AnchorY"),data.m_128459_("AnchorZ"));if(e instanceof Mob mob){mob.m_21557_(true);mob.m_21573_().m_26573_();}}
    /**
     * Acts only once, because Frozen is cleared first. NoAI stays on if it was set originally or
     * another freeze or stun is still active. The charge orb is then removed.
     */
    private static void releaseMimic(LivingEntity e,CompoundTag data){
        if(!data.m_128471_("Frozen"))return;data.m_128379_("Frozen",false);e.m_20242_(data.m_128471_("Gravity"));
        if(e instanceof Mob mob)mob.m_21557_(data.m_128471_("NoAI")||VoidStasis.frozen(mob)||CombatStun.active(mob));ChargeOrb.remove(e,data.m_128469_("Attack").m_128471_("Pink"));
    }
    /**
     * Does nothing until protectedDamage has stored an Attacker. fireAt falls back to Until when
     * CounterAt is absent. The attacker is looked up by UUID in this level, then among online
     * players. The ServerLevel cast relies on livingTick returning early on the client.
     */
    private static void mimicTick(LivingEntity e){
        CompoundTag data=e.getPersistentData().m_128469_(MIMIC);if(!data.m_128403_("Attacker"))return;long now=e.m_9236_().m_46467_(),remaining=data.m_128454_("Until")-now;ServerLevel level=(ServerLevel)e.m_9236_();long fireAt=data.m_128441_("CounterAt")?data.m_128454_("CounterAt"):data.m_128454_("Until");
        Entity attacker=level.m_8791_(data.m_128342_("Attacker"));if(attacker==null)attacker=level.m_7654_().m_6846_().m_11259_(data.m_128342_("Attacker"));
        // While frozen, the mimicube turns to face the attacker's eyes: yaw is atan2(z,x) minus 90
        // degrees, and pitch is the vertical offset against the horizontal distance. The orb
        // charge is clamped to 0..1, so half the purple charge time gives 0.5. Particles appear
        // every 4 ticks, 2.4 blocks ahead.
        if(data.m_128471_("Frozen")){holdMimic(e,data);if(attacker!=null){Vec3 dir=attacker.m_146892_().m_82546_(e.m_146892_());e.m_146922_((float)(Math.toDegrees(Math.atan2(dir.f_82481_,dir.f_82479_))-90));e.m_146926_((float)-Math.toDegrees(Math.atan2(dir.f_82480_,Math.sqrt(dir.f_82479_*dir.f_82479_+dir.f_82481_*dir.f_82481_))));e.m_5616_(e.m_146908_());e.m_5618_(e.m_146908_());}float charge=Math.min(1F,Math.max(0F,(float)(now-data.m_128454_("CastStart"))/GojoTechnique.PURPLE.chargeTicks()));ChargeOrb.maintain(e,2,charge,data.m_128469_("Attack").m_128471_("Pink"));if(e.f_19797_%4==0){Vec3 at=e.m_146892_().m_82549_(e.m_20154_().m_82490_(2.4));level.m_8767_(ParticleTypes.f_123809_,at.f_82479_,at.f_82480_,at.f_82481_,6,.5,.5,.5,.04);}}
        // Fires once. Fired is set even when the target checks fail, so there is no retry. The
        // target must be alive, in this level, not a spectator, not a creative player or protected
        // companion, within 32 blocks (1024 squared) and in line of sight.
        if(!data.m_128471_("Fired")&&now>=fireAt){releaseMimic(e,data);data.m_128379_("Fired",true);if(attacker instanceof LivingEntity target&&target.m_6084_()&&target.m_9236_()==level&&!target.m_5833_()&&(!(target instanceof Player p)||(!p.m_7500_()&&!UniversalMobs.protectedCompanion(p,e)))&&e.m_20280_(target)<=1024&&e.m_142582_(target)){MimicCopies.fire(e,target,data.m_128441_("Attack")?data.m_128469_("Attack"):MimicCopies.fallback(data.m_128461_("Technique")));level.m_5594_(null,e.m_20183_(),AbilitySounds.GOJO_PURPLE.get(),SoundSource.HOSTILE,.7F,1F);}}
        // When the window ends, the release repeats harmlessly and the compound is removed. Until
        // then, particles appear every 5 ticks.
        if(remaining<=0){releaseMimic(e,data);e.getPersistentData().m_128473_(MIMIC);}
        else if(e.f_19797_%5==0)level.m_8767_(ParticleTypes.f_123809_,e.m_20185_(),e.m_20188_(),e.m_20189_(),3,.4,.3,.4,.02);
    }
    /**
     * Searches anacondas within 6 blocks of the player's box that target the player or the
     * player's vehicle and report strangling, and returns the first one found.
     */
    public static Mob constrictor(ServerPlayer p){
        if(!loaded())return null;Entity mount=p.m_20202_();
        for(Mob snake:p.m_284548_().m_6443_(Mob.class,p.m_20191_().m_82400_(6),m->is(m,"anaconda")))if((snake.m_5448_()==p||(mount!=null&&snake.m_5448_()==mount))&&Boolean.TRUE.equals(get(snake,"isStrangling")))return snake;return null;
    }
    /**
     * Stops the strangling, clears the target and path, blocks retargeting and stuns the snake for
     * 40 ticks, and dismounts the player. Returns false when no constrictor is found.
     */
    public static boolean escape(ServerPlayer p){
        Mob snake=constrictor(p);if(snake==null)return false;call(snake,"setStrangling",new Class<?>[]{boolean.class},false);snake.m_6710_(null);snake.m_21573_().m_26573_();snake.getPersistentData().m_128356_(ESCAPE,snake.m_9236_().m_46467_()+40);CombatStun.apply(snake,40);if(p.m_20159_())p.m_8127_();p.m_284548_().m_8767_(ParticleTypes.f_123796_,p.m_20185_(),p.m_20186_()+.7,p.m_20189_(),12,.5,.4,.5,.05);return true;
    }
    /**
     * During the escape window, changes to a non-null target are cancelled, while clearing the
     * target, as escape does, is still allowed.
     */
    @SubscribeEvent(priority=EventPriority.HIGHEST)
    public static void snakeTarget(LivingChangeTargetEvent event){
        if(event.getEntity() instanceof Mob mob&&is(mob,"anaconda")&&mob.getPersistentData().m_128454_(ESCAPE)>mob.m_9236_().m_46467_()&&event.getNewTarget()!=null)event.setCanceled(true);
    }
    /**
     * Handles only server-side mounting of a player by a crimson mosquito or enderiophage. The
     * mount is blocked if the same victim is inside an open PARASITE window with the barrier still
     * up, or if blockParasite opens a new 20-tick window. A blocked parasite gets 3 ticks of
     * passenger resync and is pushed away at 0.65 blocks per tick.
     */
    @SubscribeEvent(priority=EventPriority.HIGHEST)
    public static void mount(EntityMountEvent event){
        if(event.getLevel().f_46443_||!event.isMounting()||!(event.getEntityBeingMounted() instanceof ServerPlayer p))return;Entity parasite=event.getEntityMounting();if(!is(parasite,"crimson_mosquito")&&!is(parasite,"enderiophage"))return;
        CompoundTag d=parasite.getPersistentData();long now=p.m_9236_().m_46467_();boolean blocked=d.m_128403_("TojiParasiteVictim")&&p.m_20148_().equals(d.m_128342_("TojiParasiteVictim"))&&d.m_128454_(PARASITE)>now&&GojoAbility.barrier(p);
        if(!blocked&&GojoAbility.blockParasite(p)){d.m_128356_(PARASITE,now+20);d.m_128362_("TojiParasiteVictim",p.m_20148_());blocked=true;}
        if(blocked){event.setCanceled(true);d.m_128405_("TojiParasiteResync",3);parasite.m_20256_(parasite.m_20182_().m_82546_(p.m_20182_()).m_82541_().m_82490_(.65));parasite.f_19864_=true;}
    }
    /**
     * Server-only. It strips fear from authority players and ticks mimicubes. For each pending
     * resync count it sends the victim's passenger list to clients, counting down to zero. Every
     * 20 ticks it passes crows to SocietyCrowAlarm.
     */
    @SubscribeEvent public static void livingTick(LivingEvent.LivingTickEvent event){LivingEntity e=event.getEntity();if(e.m_9236_().f_46443_||!loaded())return;if(authority(e)){MobEffect f=ForgeRegistries.MOB_EFFECTS.getValue(new ResourceLocation("alexsmobs","fear"));if(f!=null&&e.m_21023_(f))e.m_21195_(f);}if(mimic(e))mimicTick(e);CompoundTag d=e.getPersistentData();int n=d.m_128451_("TojiParasiteResync");if(n>0&&d.m_128403_("TojiParasiteVictim")){d.m_128405_("TojiParasiteResync",n-1);Entity v=((ServerLevel)e.m_9236_()).m_8791_(d.m_128342_("TojiParasiteVictim"));if(v!=null){ClientboundSetPassengersPacket packet=new ClientboundSetPassengersPacket(v);((ServerLevel)e.m_9236_()).m_7726_().m_8394_(v,packet);}}if(is(e,"crow")&&e.f_19797_%20==0)SocietyCrowAlarm.tick((Mob)e);}
    /**
     * Only moving, living, not-yet-reflected stradpoles and void worm shots qualify, and a
     * stradpole also needs a parent and isDespawnSoon. The shot aims at its shooter's box centre,
     * or reverses its motion if the shooter is gone. Speed is clamped to 1..3, so 0.5 becomes 1
     * and 4.2 becomes 3.
     */
    public static boolean reflect(Entity shot,ServerPlayer caster){
        boolean pole=is(shot,"stradpole"),worm=is(shot,"void_worm_shot");if((!pole&&!worm)||!shot.m_6084_()||shot.m_20184_().m_82556_()<.001||shot.getPersistentData().m_128441_(REFLECT))return false;
        Entity shooter=(Entity)get(shot,pole?"getParent":"getShooter");if(pole&&(shooter==null||!Boolean.TRUE.equals(get(shot,"isDespawnSoon"))))return false;if(shooter==caster)return false;
        Vec3 dir=shooter==null||!shooter.m_6084_()?shot.m_20184_().m_82548_():shooter.m_20191_().m_82399_().m_82546_(shot.m_20182_());CompoundTag data=new CompoundTag();data.m_128362_("Caster",caster.m_20148_());data.m_128356_("Until",shot.m_9236_().m_46467_()+100);shot.getPersistentData().m_128365_(REFLECT,data);
        // A stradpole has its parent id switched to the caster, while a worm shot has its shooter
        // changed and its homing progress set to 100.
        if(pole)call(shot,"setParentId",new Class<?>[]{UUID.class},caster.m_20148_());else {call(shot,"setShooter",new Class<?>[]{Entity.class},caster);call(shot,"setStopHomingProgress",new Class<?>[]{float.class},100F);}
        if(shot instanceof Projectile projectile)projectile.m_5602_(caster);shot.m_20256_(dir.m_82541_().m_82490_(Math.max(1,Math.min(3,shot.m_20184_().m_82553_()))));shot.f_19864_=true;shot.f_19812_=true;return true;
    }
    /**
     * Returns false for shots that were never reflected. It discards the shot and returns true
     * once its caster is offline, dead or in another level, or once its 100 ticks have passed.
     */
    public static boolean expireReflected(Entity shot){
        if(shot.m_9236_().f_46443_||!loaded()||!shot.getPersistentData().m_128441_(REFLECT))return false;
        CompoundTag data=shot.getPersistentData().m_128469_(REFLECT);ServerLevel level=(ServerLevel)shot.m_9236_();ServerPlayer caster=data.m_128403_("Caster")?level.m_7654_().m_6846_().m_11259_(data.m_128342_("Caster")):null;if(caster!=null&&caster.m_6084_()&&caster.m_9236_()==level&&data.m_128454_("Until")>level.m_46467_())return false;shot.m_146870_();return true;
    }
    private static ServerPlayer reflectedCaster(Entity shot){if(shot.m_9236_().f_46443_||!loaded()||!shot.getPersistentData().m_128441_(REFLECT))return null;CompoundTag data=shot.getPersistentData().m_128469_(REFLECT);return data.m_128403_("Caster")?shot.m_9236_().m_7654_().m_6846_().m_11259_(data.m_128342_("Caster")):null;}
    /**
     * Climbs void worm part parents for at most 8 steps, stopping at a non-entity or a
     * self-parent, so a cyclic chain cannot loop forever.
     */
    private static Entity reflectedRoot(Entity target){
        Entity root=CombatTargets.root(target);for(int i=0;i<8&&is(root,"void_worm_part");i++){Object parent=get(root,"getParent");if(!(parent instanceof Entity e)||e==root)break;root=e;}return root;
    }
    /**
     * Returns null for client-side, unreflected or mod-absent cases. Otherwise it returns true
     * only if the caster is online, the target is neither the shot nor the caster's root, the
     * target is alive, pickable and not a spectator, and PowerOptions permits RED against the
     * root.
     */
    public static Boolean reflectedCanHit(Entity shot,Entity target){
        if(shot.m_9236_().f_46443_||!shot.getPersistentData().m_128441_(REFLECT)||!loaded())return null;ServerPlayer caster=reflectedCaster(shot);Entity root=reflectedRoot(target);return caster!=null&&target!=shot&&root!=caster&&target.m_6084_()&&!target.m_5833_()&&target.m_6087_()&&PowerOptions.canHit(caster,root,PowerOptions.Option.RED);
    }
    /**
     * Base damage is 4 times the Alex's Mobs void worm modifier, read reflectively, so a modifier
     * of 1.5 gives 6. If the read fails, the damage stays 4. The shot is discarded and true is
     * returned whether or not the damage was applied.
     */
    public static boolean reflectedWormImpact(Entity shot,EntityHitResult hit){
        ServerPlayer caster=reflectedCaster(shot);Entity root=reflectedRoot(hit.m_82443_());if(caster==null||(!is(root,"void_worm")&&!is(hit.m_82443_(),"void_worm_part")))return false;
        if(Boolean.TRUE.equals(reflectedCanHit(shot,hit.m_82443_()))){float damage=4;try{damage*=((Number)Class.forName("com.github.alexthe666.alexsmobs.config.AMConfig").getField("voidWormDamageModifier").get(null)).floatValue();}catch(ReflectiveOperationException ex){LoggerFactory.getLogger("TojiAlexCompat").warn("Cannot read optional Void Worm damage setting",ex);}hit.m_82443_().m_6469_(shot.m_269291_().m_269299_(shot,caster),damage);}
        shot.m_146870_();return true;
    }
}

/*
 * Links guild-run towns to players. It finds or registers the town around an NPC or position,
 * builds guild menu views and quest logs as NBT sent to one player over TojiNetwork, and applies
 * menu button actions to per-player town records held in GuildData. GuildData's m_77762_ is called
 * after those records change. Raid defense runs as a cycle: raidQuest or scheduleRaidSoon set a
 * start time, processRaids starts and later resolves the raid from the server tick, waveSpawned
 * tags raiders and death credits kills. A later raidQuest call turns those kills into rewards.
 */
package nl.dorranor.toji.guild;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.AbstractSkeleton;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.raid.Raid;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.registries.ForgeRegistries;

import nl.dorranor.toji.TojiContent;
import nl.dorranor.toji.network.GuildMenuPacket;
import nl.dorranor.toji.network.TojiNetwork;
import nl.dorranor.toji.raids.SocietyRaid;
import nl.dorranor.toji.raids.SocietyRaidData;
import nl.dorranor.toji.shrine.ShrineQuest;
import nl.dorranor.toji.village.JujutsuSorcerer;
import nl.dorranor.toji.village.NpcAttention;
import nl.dorranor.toji.village.SocietyBuildingPiece;
import nl.dorranor.toji.village.SorcererDialogue;
import nl.dorranor.toji.village.SorcererHead;
import nl.dorranor.toji.village.VillageTheme;

/**
 * Registered with the Forge event bus for the tojisurvival mod, so the static tick and death
 * methods receive server tick and living death events without any instance.
 */
@Mod.EventBusSubscriber(modid="tojisurvival")
public final class GuildService {
    /**
     * A town job. A null supply makes it a kill job: needed then counts kills, and id doubles as
     * the mob path used by target, questIcon and the death switch. Supply jobs instead compare
     * needed with the items carried and take them on hand-in.
     */
    public record Job(String id,String title,Item supply,int needed,int xp,Item reward,int rewardCount){}
    /**
     * List order is part of the menu protocol. Index i is sent as button action 100+i, the job
     * pages show indices 0-2 and 3-5, and id keys each resident's quest record.
     */
    public static final List<Job> JOBS=List.of(
        new Job("welcome","Infirmary bread",Items.f_42406_,8,100,Items.f_42416_,3),
        new Job("coal","Forge supplies",Items.f_42413_,24,60,Items.f_42416_,4),
        new Job("arrows","Archer reserve",Items.f_42412_,32,60,Items.f_42417_,3),
        new Job("zombie","Clear zombies",null,10,90,Items.f_42401_,8),
        new Job("skeleton","Clear skeletons",null,10,90,Items.f_42403_,6),
        new Job("creeper","Clear creepers",null,5,100,Items.f_42417_,4));
    /**
     * A local trade: count items per purchase for price emeralds before discount. stock is the
     * base per-day limit, which the stock method multiplies by level.
     */
    public record Trade(Item item,int count,int price,int stock){}
    /**
     * Indices map to button actions 500+i and key resident.purchased.
     */
    public static final List<Trade> TRADES=List.of(
        new Trade(Items.f_42412_,32,4,4),new Trade(Items.f_42655_,2,4,2),
        new Trade(Items.f_42454_,4,8,2),new Trade(Items.f_42714_,1,8,1));

    /**
     * Resolves the town covering pos, registering it on first sight. A stored town that already
     * has an inn or guild origin is returned at once. Otherwise each VillageTheme is asked in
     * order for a structure start at pos, and the first start for which m_73603_ holds is
     * registered, with its society pieces supplying the center and the inn and guild anchors.
     * Without such a start it falls back to the stored town, then to a raid site at pos, and
     * returns null when neither exists.
     */
    public static GuildData.Town townAt(ServerLevel world, BlockPos pos){
        var data=GuildData.get(world); var known=data.at(pos);
        if(known!=null&&(known.innOrigin!=null||known.guildOrigin!=null)) return known;
        for(VillageTheme theme:VillageTheme.values()){var start=theme.startAt(world,pos);
            if(!start.m_73603_())continue;var blocks=start.m_73602_().stream().filter(SocietyBuildingPiece.class::isInstance).map(SocietyBuildingPiece.class::cast).toList();
            var plaza=blocks.stream().filter(b->b.templateId().m_135815_().endsWith("/plaza")).findFirst();
            // The center comes from the plaza piece's box, with Y set from that box's m_162396_
            // value plus groundOffset plus 1, so 64 and 2 give 67. Without a plaza the start's own
            // box is used.
            var center=plaza.map(p->p.m_73547_().m_162394_().m_175288_(p.m_73547_().m_162396_()+p.groundOffset()+1)).orElse(start.m_73601_().m_162394_());
            // The raid site and the town are registered from the same center and start box, so
            // both records describe one area; the site also receives the boxes of every society
            // piece.
            SocietyRaidData.get(world).register(center,start.m_73601_(),blocks.stream().map(StructurePiece::m_73547_).toList());var town=data.register(center,start.m_73601_(),theme);
            // The inn anchor comes from the first piece whose template path ends in /broken_inn,
            // and it is rewritten on every registration pass.
            blocks.stream().filter(b->b.templateId().m_135815_().endsWith("/broken_inn")).findFirst().ifPresent(b->{town.innOrigin=b.templateOrigin();town.innRotation=b.rotation();data.m_77762_();});
            // The guild anchor is set only while guildOrigin is still null, so a stored guild
            // position and repair state are not replaced here. guildRepaired starts true only for
            // a template path ending in /guild.
            blocks.stream().filter(b->GuildHall.template(b.templateId())).findFirst().ifPresent(b->{if(town.guildOrigin==null){town.guildOrigin=b.templateOrigin();town.guildRotation=b.rotation();town.guildRepaired=b.templateId().m_135815_().endsWith("/guild");data.m_77762_();}});
            return town;
        }
        if(known!=null)return known;
        // Last fallback: a raid site recorded at pos still yields a town, built from the site's
        // center and bounds with the JUJUTSU theme.
        var site=SocietyRaidData.get(world).at(pos);return site==null?null:data.register(site.center,site.bounds,VillageTheme.JUJUTSU);
    }
    /**
     * The lookup only happens on a server level. A Mob for which m_21536_ holds is looked up at
     * its m_21534_ position rather than at m_20183_.
     */
    private static GuildData.Town town(Entity npc){return npc.m_9236_() instanceof ServerLevel world?townAt(world,npc instanceof Mob mob&&mob.m_21536_()?mob.m_21534_():npc.m_20183_()):null;}
    /**
     * Reputation is the town level reached by this player's town XP, or 0 when the NPC has no
     * town.
     */
    public static int reputation(Entity npc,ServerPlayer player){var town=town(npc);return town==null?0:GuildData.level(town.player(player.m_20148_()).xp);}
    /**
     * A stack is this player's log for the town only if it is the quest log item and carries a
     * GuildOwner equal to the player, a GuildTown equal to the town id and a GuildDimension equal
     * to the player's current dimension id. A log with the same town id from another dimension
     * therefore does not match.
     */
    private static boolean ownsLog(ItemStack stack,ServerPlayer player,GuildData.Town town){var tag=stack.m_41783_();return stack.m_150930_(TojiContent.QUEST_LOG.get())&&tag!=null&&tag.m_128403_("GuildOwner")&&tag.m_128342_("GuildOwner").equals(player.m_20148_())&&tag.m_128454_("GuildTown")==town.id()&&tag.m_128461_("GuildDimension").equals(player.m_9236_().m_46472_().m_135782_().toString());}
    /**
     * A matching log in any inventory slot only re-marks bookIssued and stops, so repeated
     * requests do not add a second book. Progress is read from GuildData, not from the stack.
     */
    public static void giveLog(ServerPlayer player,GuildData.Town town){for(int i=0;i<player.m_150109_().m_6643_();i++)if(ownsLog(player.m_150109_().m_8020_(i),player,town)){town.player(player.m_20148_()).bookIssued=true;GuildData.get(player.m_284548_()).m_77762_();message(player,"Your quest log already contains this town's saved progress.");return;}
        // The new log stores only the owner, town id, dimension and name; openLog reads these back
        // to find the town record.
        var stack=new ItemStack(TojiContent.QUEST_LOG.get());var tag=stack.m_41784_();tag.m_128362_("GuildOwner",player.m_20148_());tag.m_128356_("GuildTown",town.id());tag.m_128359_("GuildDimension",player.m_9236_().m_46472_().m_135782_().toString());tag.m_128359_("GuildName",town.name());
        // When the inventory cannot take the stack it is passed to m_36176_ instead. bookIssued is
        // set in both cases.
        stack.m_41714_(Component.m_237113_("Quest Log · "+town.name()));if(!player.m_150109_().m_36054_(stack))player.m_36176_(stack,false);town.player(player.m_20148_()).bookIssued=true;GuildData.get(player.m_284548_()).m_77762_();message(player,"Your quest log is linked to this town. Lost books can be replaced here without losing progress.");}
    /**
     * Pins are synced before any check, so they refresh even when the log is rejected. An unlinked
     * log, another player's log, an unknown dimension or a missing town record each ends with a
     * message and no menu.
     */
    public static void openLog(ServerPlayer player,ItemStack stack){QuestPins.sync(player,true);var tag=stack.m_41783_();if(tag==null||!tag.m_128403_("GuildOwner")){message(player,"Visit a guild receptionist to receive your personal town quest log.");return;}
        if(!tag.m_128342_("GuildOwner").equals(player.m_20148_())){message(player,"This quest log belongs to another adventurer.");return;}
        // A GuildDimension for which ResourceLocation.m_135820_ returns null, or a level the
        // server does not have, ends with the unavailable message.
        var dimension=ResourceLocation.m_135820_(tag.m_128461_("GuildDimension"));var world=dimension==null?null:player.f_8924_.m_129880_(ResourceKey.m_135785_(Registries.f_256858_,dimension));if(world==null){message(player,"This town dimension is unavailable.");return;}
        var town=GuildData.get(world).town(tag.m_128454_("GuildTown"));if(town==null){message(player,"This town record is unavailable. Ask its receptionist for a replacement.");return;}
        // PrevXP and NextXP bracket the current level from GuildData.LEVEL_XP. At level 5 NextXP
        // is 0 and LEVEL_XP[level+1] is not read, so indices up to 5 are used.
        var resident=town.player(player.m_20148_());var level=GuildData.level(resident.xp);var view=new CompoundTag();view.m_128379_("QuestLog",true);view.m_128356_("TownId",town.id());view.m_128359_("Dimension", dimension.toString());view.m_128359_("Town",town.name());view.m_128405_("Level",level);view.m_128405_("XP",resident.xp);view.m_128405_("PrevXP",GuildData.LEVEL_XP[level]);view.m_128405_("NextXP",level>=5?0:GuildData.LEVEL_XP[level+1]);
        var active=new ListTag(); var completed=new ListTag();
        // Full quest rows are built only when the log's town level is the level the player is in.
        // From anywhere else, only LegendaryQuests rows and history are listed.
        if(world==player.m_284548_()) questRows(player,town,active,completed);
        else { var legendary=new ArrayList<CompoundTag>(); LegendaryQuests.rows(player,town,legendary,false); active.addAll(legendary); LegendaryQuests.history(player,town,completed); }
        view.m_128365_("Active",active);view.m_128365_("Completed",completed);
        // The packet carries the player's own UUID, whereas open sends the NPC's, and the view is
        // flagged QuestLog.
        TojiNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(()->player),new GuildMenuPacket(player.m_20148_(),view));
    }

    /**
     * Fills both lists from QuestBoard. It then adds a finished inn repair entry to completed when
     * the town has an inn plot and either this resident completed inn_restoration or the town's
     * inn is repaired.
     */
    public static void questRows(ServerPlayer player,GuildData.Town t,ListTag activeQuests,ListTag completed){ var resident=t.player(player.m_20148_()); QuestBoard.log(player,t,activeQuests,completed);
        if(t.innOrigin!=null&&(resident.quest("inn_restoration").completed>0||t.innRepaired)){var restoration=new CompoundTag();restoration.m_128359_("Title","Repair the Inn");restoration.m_128359_("Item","minecraft:campfire");restoration.m_128359_("Detail","Restored · the inn is open");completed.add(restoration);}
    }
    /**
     * Builds the rows and drops the completed list.
     */
    public static ListTag activeQuests(ServerPlayer player,GuildData.Town town){var active=new ListTag();var ignored=new ListTag();questRows(player,town,active,ignored);return active;}
    /**
     * Healing requires all of the following: healer and player on the same level, a living player
     * for whom m_5833_ is false, health below maximum, an m_20280_ value to the healer of at most
     * 256, the player inside the healer's town, and a town level of 5 or more for that player.
     */
    public static boolean canHealPlayer(JujutsuSorcerer healer,ServerPlayer player){if(healer.m_9236_()!=player.m_9236_()||player.m_5833_()||!player.m_6084_()||player.m_21223_()>=player.m_21233_()||healer.m_20280_(player)>256)return false;var town=town(healer);return town!=null&&town.contains(player.m_20183_())&&GuildData.level(town.player(player.m_20148_()).xp)>=5;}
    /**
     * Menu use requires both entities alive, the player not m_5833_, the same level and an
     * m_20280_ value of at most 64. Only GuildClerk and JujutsuSorcerer NPCs other than
     * SorcererHead pass.
     */
    private static boolean valid(Entity npc,ServerPlayer p){return npc!=null&&npc.m_6084_()&&p.m_6084_()&&!p.m_5833_()&&npc.m_9236_()==p.m_9236_()&&npc.m_20280_(p)<=64&&(npc instanceof GuildClerk||npc instanceof JujutsuSorcerer&&!(npc instanceof SorcererHead));}
    /**
     * Appends one button compound to the view's Buttons list. open puts an empty Buttons list on
     * the view before its page switch calls this.
     */
    private static void button(CompoundTag view,String label,int action,boolean enabled){var b=new CompoundTag();b.m_128359_("Label",label);b.m_128405_("Action",action);b.m_128379_("Enabled",enabled);view.m_128437_("Buttons",Tag.TAG_COMPOUND).add(b);}
    /**
     * Sums the sizes of matching stacks over every inventory slot.
     */
    static int count(ServerPlayer p,Item item){int n=0;for(int i=0;i<p.m_150109_().m_6643_();i++){var s=p.m_150109_().m_8020_(i);if(s.m_150930_(item))n+=s.m_41613_();}return n;}
    /**
     * Returns false and changes nothing unless the full amount is present, so no partial payment
     * happens. Slots drain in index order: 24 needed from slots holding 10 and 20 takes 10, then
     * 14. m_6596_ is called once after removal.
     */
    static boolean pay(ServerPlayer p,Item item,int amount){if(amount<=0||count(p,item)<amount)return false;for(int i=0;i<p.m_150109_().m_6643_()&&amount>0;i++){var s=p.m_150109_().m_8020_(i);if(s.m_150930_(item)){int taken=Math.min(amount,s.m_41613_());s.m_41774_(taken);amount-=taken;}}p.m_150109_().m_6596_();return true;}
    /**
     * Adds the stack, or passes it to m_36176_ when the inventory cannot take it.
     */
    private static void reward(ServerPlayer p,Item item,int amount){var stack=new ItemStack(item,amount);if(!p.m_150109_().m_36054_(stack))p.m_36176_(stack,false);}
    // A world day lasts 24000 ticks
    private static long day(ServerLevel world){return Math.floorDiv(world.m_46468_(),24000L);}
    /**
     * Town XP is capped at 1,000,000. The message names a level only when the level rose, for
     * example when +150 XP crosses a threshold.
     */
    static void xp(ServerPlayer p,GuildData.Town town,int amount){var r=town.player(p.m_20148_());int old=GuildData.level(r.xp);r.xp=Math.min(1_000_000,r.xp+amount);GuildData.get(p.m_284548_()).m_77762_();message(p,"+"+amount+" town XP"+(GuildData.level(r.xp)>old?" · Town level "+GuildData.level(r.xp)+"!":""));}
    private static void message(ServerPlayer p,String text){p.m_213846_(Component.m_237113_(text));}

    /**
     * Builds and sends one menu page for an NPC. Innkeepers go to InnService and other non-clerks
     * to GuildTrades. Guild clerks first resume any guild repair and issue a log if the guild is
     * open and none was issued, then hand the page to QuestBoard.openDesk, with pages 2 and 21
     * mapped to 0. A view built below is sent with the NPC's UUID so that action can find the NPC
     * again.
     */
    public static void open(Entity npc,ServerPlayer player,int page,String text){
        // NpcAttention.begin runs before any branch, including the innkeeper one.
        if(!valid(npc,player))return; NpcAttention.begin(npc,player); if(npc instanceof Innkeeper innkeeper){InnService.open(innkeeper,player,page,text);return;}
        // Page 5 is the trade page. Non-clerks open GuildTrades even without a town, while clerks
        // get nothing.
        if(page==5){if(!(npc instanceof GuildClerk))GuildTrades.open(npc,player);return;} var town=town(npc);
        if(town==null){
            message(player,"This resident is not linked to a generated town. Visit a town guild.");return;
        }
        // Any other non-clerk also lands in GuildTrades once a town is known.
        if(!(npc instanceof GuildClerk)){GuildTrades.open(npc,player);return;}
        if(npc instanceof GuildClerk clerk){GuildRepair.resume(player,town);if(town.guildOpen()&&!town.player(player.m_20148_()).bookIssued)giveLog(player,town);QuestBoard.openDesk(clerk,player,town,page==2||page==21?0:page,text);return;} var resident=town.player(player.m_20148_());if(npc instanceof GuildClerk&&!resident.bookIssued)giveLog(player,town);int level=GuildData.level(resident.xp);var view=new CompoundTag();
        // Level, XP, PrevXP and NextXP match openLog's fields. An empty Buttons list is put first
        // so that button can append to it.
        view.m_128359_("Town",town.name());view.m_128405_("Level",level);view.m_128405_("XP",resident.xp);view.m_128405_("PrevXP",GuildData.LEVEL_XP[level]);view.m_128405_("NextXP",level>=5?0:GuildData.LEVEL_XP[level+1]);view.m_128365_("Buttons",new ListTag());
        // Job pages list JOBS indices base to base+2, with base 0 for page 2 and 3 for page 21. A
        // job is listed when it is active, already done today or offered by availableJobs. Jobs
        // claimed today, and the welcome job after the intro, are shown disabled. Supply progress
        // is the carried count capped at needed, so 30 carried of 24 shows 24/24; kill jobs show
        // the stored count.
        switch(page){case 1->{text="Welcome. How can I help you?";button(view,"About this town",11,true);button(view,"About the residents",12,true);button(view,"Any work available?",2,true);button(view,"Back",0,true);}case 2,21->{text="Accept jobs here, then return here to deliver supplies or claim rewards.";int base=page==21?3:0;var visible=availableJobs(player,town);for(int i=base;i<Math.min(JOBS.size(),base+3);i++){var j=JOBS.get(i);var q=resident.quest(j.id);int progress=j.supply!=null?Math.min(j.needed,count(player,j.supply)):q.count;boolean daily=j.id.equals("welcome")&&resident.introDone || q.claimedDay==day(player.m_284548_());if(q.active||daily||visible.contains(i)){button(view,j.title+" · "+j.xp+" XP · "+j.rewardCount+" "+j.reward.m_41466_().getString()+" · "+(q.active?progress+"/"+j.needed:"Accept"),100+i,!daily);questIcon(view.m_128437_("Buttons",Tag.TAG_COMPOUND).m_128728_(view.m_128437_("Buttons",Tag.TAG_COMPOUND).size()-1),j);}}
            // The inn repair button appears only while the town has an unrepaired inn plot, and it
            // is enabled from town level 2.
            if(town.innOrigin!=null&&!town.innRepaired){button(view,"Repair the Inn · 10 diamonds · 200 XP · "+(resident.quest("inn_restoration").active?"Deliver":"Accept"),201,level>=2);view.m_128437_("Buttons",Tag.TAG_COMPOUND).m_128728_(view.m_128437_("Buttons",Tag.TAG_COMPOUND).size()-1).m_128359_("Item","minecraft:diamond");}
            button(view,"Raid defense · "+raidStatus(town,resident),200,true);
            button(view,page==21?"Supply quests":"Mob kill quests",page==21?2:21,true);button(view,"Back",0,true);}
        // The full help text is shown once per player. The GuildHelpSeen flag is kept under
        // PlayerPersisted/TojiSurvival in the player's persistent data, with each nested compound
        // written back. Later visits get chapter buttons 301-304 instead.
        case 3->{ if(!player.getPersistentData().m_128469_("PlayerPersisted").m_128469_("TojiSurvival").m_128471_("GuildHelpSeen")){text="Accept a quest at Quests. Deliver supplies and claim rewards here. Jobs give town XP and useful items. Higher town levels unlock more valuable trades. Rest at the inn for full health and hunger; level 5 adds four lasting absorption hearts and a 25% trading discount. The restored inn offers rest with one player. Restore it at town level 2 for 10 diamonds. Raid defense starts one day after scheduling: kill at least 15%; above 60% earns a bonus.";resident.helpSeen=true;var p=player.getPersistentData().m_128469_("PlayerPersisted");var tag=p.m_128469_("TojiSurvival");tag.m_128379_("GuildHelpSeen",true);p.m_128365_("TojiSurvival",tag);player.getPersistentData().m_128365_("PlayerPersisted",p);GuildData.get(player.m_284548_()).m_77762_();}else{text="Choose a help chapter.";button(view,"Quests and deliveries",301,true);button(view,"Town levels",302,true);button(view,"Rewards and trading",303,true);button(view,"Rest and raid defense",304,true);}button(view,"Back",0,true);}
        case 4->{text=town.innRepaired?"The Lantern Inn is open. Ask its innkeeper to rest or change your wake-up time.":
            town.innOrigin==null?"Newly generated towns have a broken inn plot. This older town has none.":"Reach town level 2, accept Repair the Inn, and deliver 10 diamonds here. The innkeeper will then offer overnight stays.";button(view,"Back",0,true);}
        // Trades need town level 1. restock first clears this resident's purchases on a new world
        // day. Each button shows price(trade, level) and stock(trade, level) minus what was
        // bought. It is enabled only at level 1 or more, with stock left and enough of the payment
        // item carried.
        case 5->{text=level<1?"Reach town level 1 to unlock local sorcerer trades.":"Local supplies · "+GuildData.discount(level)+"% discount. Stock is shared by this town's sellers for you.";
            restock(player.m_284548_(),resident);        for(int i=0;i<TRADES.size();i++){var t=TRADES.get(i);int cost=price(t,level);int left=stock(t,level)-resident.purchased.getOrDefault(i,0);button(view,t.count+" "+t.item.m_41466_().getString()+" · "+cost+" emeralds · "+left+" left",500+i,level>=1&&left>0&&count(player,Items.f_42616_)>=cost);}if(npc instanceof GuildClerk)button(view,"Back",0,true);}
        // Help chapter and talk-topic pages carry only a Back button: to Help from 31 and to Talk
        // from 32.
        case 31,32->{button(view,"Back",page==31?3:1,true);}
        // The default page is the main menu. The creative level button is enabled only below level
        // 5.
        default->{if(text.isEmpty())text="Welcome to the Adventurers Guild.";button(view,"Talk",1,true);button(view,"Quests",2,true);button(view,"Help",3,true);button(view,"About the inn",4,true);button(view,"Get / replace quest log",7,true);
            if(player.m_7500_()){button(view,"Creative: next town level",8,level<5);}
        }
        }
        view.m_128359_("Text",text); TojiNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(()->player),new GuildMenuPacket(npc.m_20148_(),view));
    }
    /**
     * Applies a clicked button. The NPC is found by UUID in the player's current level and must
     * pass valid again, so stale or distant menus do nothing. Order matters: QuestBoard gets the
     * first say for clerks. A closed guild leaves clerks only actions 0, 1 and 3, and actions from
     * 9000 go to ProceduralQuests. Non-clerks may use only 5 and 500 to 500+TRADES.size()-1, which
     * clerks reject. For example, a sorcerer's action 5 passes, falls into action<6, reopens page
     * 5 and so opens GuildTrades.
     */
    public static void action(ServerPlayer player,UUID id,int action){var npc=player.m_284548_().m_8791_(id);if(!valid(npc,player)||action<0)return; if(npc instanceof Innkeeper innkeeper){InnService.action(innkeeper,player,action);return;}var town=town(npc);if(town==null)return;var resident=town.player(player.m_20148_());int level=GuildData.level(resident.xp);if(npc instanceof GuildClerk clerk&&QuestBoard.action(clerk,player,town,action))return;if(npc instanceof GuildClerk&&!town.guildOpen()&&action!=1&&action!=3&&action!=0)return;if(npc instanceof GuildClerk&&action>=9000){ProceduralQuests.action(npc,player,town,action);return;}if(npc instanceof GuildClerk&&action==202){ if(level>=3)ShrineQuest.request(player);open(npc,player,0,"");return;}if(!(npc instanceof GuildClerk)&&action!=5&&(action<500||action>=500+TRADES.size()))return;if(npc instanceof GuildClerk&&(action==5||action>=500))return;if(action==1){SorcererDialogue.talk(npc,player);return;}if(action<6||action==21){open(npc,player,action,"");return;}if(action==11||action==12){open(npc,player,32,action==11?"We keep the town supplied and defend its people. Every completed job earns local trust.":"Sorcerers protect the town. In Meidenlife, Horserers fight with axes, healers restore the wounded, and Enforcers hold the front line.");return;}
        // Action 7 reissues the log through giveLog, which keeps an existing log. Action 8 works
        // only in creative and grants exactly the XP missing to LEVEL_XP[level+1].
        if(action==7){giveLog(player,town);open(npc,player,0,"Your saved quest history is preserved.");return;}if(action==8){if(!player.m_7500_())return;if(level<5)xp(player,town,GuildData.LEVEL_XP[level+1]-resident.xp);open(npc,player,0,"Town level updated for your player only.");return;}
        if(action==6){open(npc,player,4,"Rest at the inn to recover health and hunger.");return;}
        // Job buttons 100+i accept or hand in through job, then reopen the main page.
        if(action>=100&&action<100+JOBS.size()){job(player,town,action-100);open(npc,player,0,"");return;}
        if(action==200){raidQuest(player,town);open(npc,player,0,"");return;}
        // Help chapters 301-304 open page 31 with the chosen text. Any value in that range other
        // than 301-303 gets the rest and raid chapter.
        if(action>=301&&action<=304){var help=switch(action){case 301->"Accept a job in Quests. Supplies are taken from your inventory only when you hand them in here. Kill progress starts after accepting. Return here to claim your reward.";case 302->"Level 1: trades. Level 2: 5% discount and extra stock. Level 3: rarer trades. Level 4: 10% discount and advanced trades. Level 5: 25% discount, local sorcerer healing and four lasting absorption hearts after an inn rest.";case 303->"Jobs reward town XP plus useful iron, gold or mob drops. Each resident has their own stock. After an actual trade, the next dawn refreshes that resident's choices and supplies. Other towns have separate reputation.";default->"At the restored inn, choose morning, noon, evening, night or one full day later. One player changes this world's time and loaded crops catch up. Raid defense is scheduled one day ahead. Win and kill at least 15% of spawned raiders; above 60% earns bonus rewards.";};open(npc,player,31,help);return;}
        // Buttons 400-404 reopen the inn page. Trade buttons reopen GuildTrades rather than buying
        // here.
        if(action>=400&&action<=404){open(npc,player,4,"");return;}if(action>=500&&action<500+TRADES.size()){GuildTrades.open(npc,player);return;}
    }
    /**
     * availableJobs treats two jobs with the same target string as the same work. Supply jobs use
     * the item's registry key, and kill jobs use the job id as a minecraft mob path.
     */
    public static String target(Job job){return job.supply()!=null?"item:"+ForgeRegistries.ITEMS.getKey(job.supply()):"mob:minecraft:"+job.id();}
    /**
     * Returns JOBS indices, in ascending order, that can be accepted now: not active, not claimed
     * today, not the welcome job after the intro, and the first such job for its target. If two
     * offerable jobs shared a supply item, only the lower index would be offered. An active job
     * never blocks another, because the target is recorded only after the other checks pass.
     */
    public static Set<Integer> availableJobs(ServerPlayer player,GuildData.Town town){var available=new LinkedHashSet<Integer>();var allocated=new HashSet<String>();var resident=town.player(player.m_20148_());for(int i=0;i<JOBS.size();i++){var job=JOBS.get(i);var quest=resident.quest(job.id());if(!quest.active&&quest.claimedDay!=day(player.m_284548_())&&!(job.id().equals("welcome")&&resident.introDone)&&allocated.add(target(job)))available.add(i);}return available;}
    /**
     * Icons mirror target: an item id for supply jobs and a minecraft mob id for kill jobs.
     */
    private static void questIcon(CompoundTag button,Job job){if(job.supply()!=null)button.m_128359_("Item", ForgeRegistries.ITEMS.getKey(job.supply()).toString());else button.m_128359_("Mob","minecraft:"+job.id());}
    /**
     * Rounds the discounted price up, never below 1. With a discount of 25, price 8 costs
     * ceil(6.0)=6, price 4 costs 3, and price 1 costs ceil(0.75)=1.
     */
    public static int price(Trade trade, int level){return Math.max(1,(int)Math.ceil(trade.price*(100-GuildData.discount(level))/100.0));}
    /**
     * Stock is doubled from level 2 and tripled from level 4, so a base of 2 gives 2, 4 or 6.
     */
    private static int stock(Trade trade,int level){return trade.stock*(level>=4?3:level>=2?2:1);}
    /**
     * Purchases reset whenever the world day differs from the stored stockDay, including a day
     * earlier than the stored one.
     */
    private static void restock(ServerLevel world,GuildData.ResidentPlayer resident){long day=day(world);if(resident.stockDay!=day){resident.stockDay=day;resident.purchased.clear();GuildData.get(world).m_77762_();}}
    /**
     * A job claimed today, or the welcome job after the intro, returns silently without calling
     * m_77762_.
     */
    private static void job(ServerPlayer player,GuildData.Town town,int index){var job=JOBS.get(index);var resident=town.player(player.m_20148_());var quest=resident.quest(job.id);long day=day(player.m_284548_());if(quest.claimedDay==day||job.id.equals("welcome")&&resident.introDone)return;
        // Accepting resets count to 0, so kills made before acceptance never count.
        if(!quest.active){if(!availableJobs(player,town).contains(index))return;quest.active=true;quest.count=0;message(player,"Accepted: "+job.title);}
        else if(job.supply!=null?pay(player,job.supply,job.needed):quest.count>=job.needed){quest.active=false;quest.claimedDay=day;quest.completed++;if(job.id.equals("welcome"))resident.introDone=true;xp(player,town,job.xp);reward(player,job.reward,job.rewardCount);message(player,"Completed: "+job.title);}
        else message(player,"This quest is not complete yet.");
        // m_77762_ is called after every path that reaches here, including the not-complete
        // message.
        GuildData.get(player.m_284548_()).m_77762_();
    }
    /**
     * Package entry to job for callers outside this class.
     */
    static void legacyJob(ServerPlayer p,GuildData.Town t,int i){job(p,t,i);}

    /**
     * Pays out only when the resident's raid is resolved; otherwise nothing happens.
     */
    static void claimRaid(ServerPlayer player,GuildData.Town town){if(town.player(player.m_20148_()).raidResolved)raidQuest(player,town);}
    /**
     * Resolved results come first. A resident outside the town's current cycle, or with cycle 0,
     * may schedule or claim. Otherwise the status follows the town: a result means return for
     * results, a raid id means in progress, and anything else means scheduled.
     */
    static String raidStatus(GuildData.Town town,GuildData.ResidentPlayer resident){if(resident.raidResolved)return "Results ready";if(resident.raidCycle!=town.raidCycle||resident.raidCycle<=0)return "Schedule / claim";return town.raidResult!=0?"Return for results":town.raidId!=0?"In progress":"Scheduled one day ahead";}
    /**
     * The world check applies only to a resident outside any cycle, so results can still be
     * claimed after the world turns Peaceful. It blocks on Peaceful difficulty, the f_46154_ game
     * rule being true, or m_63963_ being false for the level type.
     */
    private static void raidQuest(ServerPlayer player,GuildData.Town town){var data=GuildData.get(player.m_284548_());var resident=town.player(player.m_20148_());if(resident.raidCycle==0&&(player.m_284548_().m_46791_()==Difficulty.PEACEFUL||player.m_284548_().m_46469_().m_46207_(GameRules.f_46154_)||!player.m_284548_().m_6042_().m_63963_())){message(player,"Raids are unavailable under this world’s current difficulty or game rules.");return;}
        // A resident in the town's current cycle, or with resolved results from any cycle, is
        // handled here and never schedules a new raid.
        if(resident.raidCycle>0&&(resident.raidCycle==town.raidCycle||resident.raidResolved)){
            // Before resolution only a status is shown. Without a raid id, a raidAt at or above
            // Long.MAX_VALUE/8 gets the bell message instead of a start time. With a raid id, the
            // message shows the player's kills against the total tagged raiders.
            if(!resident.raidResolved){message(player,town.raidId==0?town.raidAt>=Long.MAX_VALUE/8?"The guild bell is ringing: the warband is about to arrive!":"Raid begins at world time "+town.raidAt+". Rest one full day to advance.":"Win the raid, then return here. Your kills: "+town.raidKills.getOrDefault(player.m_20148_(),0)+" / "+town.raidEnemies.size());return;}
            PersonalQuests.raidResolved(player,town,resident.pendingRaidWon);
            // Rewards need a won raid and at least 15% of the tagged raiders killed; more than 60%
            // raises the XP and item rewards. With 20 raiders, 3 kills passes (300>=300), 12
            // misses the bonus (1200 is not above 1200) and 13 earns it. Either way the resident
            // leaves the cycle and the raid quest is marked claimed today, which blocks a new
            // schedule until the next day.
            int kills=resident.pendingRaidKills,total=resident.pendingRaidTotal;if(resident.pendingRaidWon&&total>0&&kills*100>=total*15){boolean bonus=kills*100>total*60;resident.quest("raid").completed++;xp(player,town,bonus?300:150);reward(player,Items.f_42416_,bonus?24:12);reward(player,Items.f_42417_,bonus?12:4);reward(player,Items.f_42403_,bonus?16:6);message(player,"Raid defense complete: "+kills+"/"+total+" kills"+(bonus?" · over 60% bonus!":""));}else message(player,resident.pendingRaidWon?"Raid won, but you needed at least 15% of enemy kills ("+kills+"/"+total+").":"The town lost this raid. You can try a later defense.");resident.raidCycle=0;resident.raidResolved=false;resident.quest("raid").claimedDay=day(player.m_284548_());data.m_77762_();return;
        }
        // A new schedule needs PersonalQuests.raidUnlocked.
        if(!PersonalQuests.raidUnlocked(player,town)){message(player,"No raid has been sighted yet. Ayame, the innkeeper, hears every rumour in town: help her first, and the guild will call on you when raiders come.");return;}
        if(resident.quest("raid").claimedDay==day(player.m_284548_())){message(player,"A new raid defense is available next world day.");return;} if(town.raidId!=0&&town.raidResult==0){message(player,"This raid has already begun. Join the next scheduled defense.");return;}
        // A new cycle starts only when no raid is pending (raidAt below 0) or the last raid has a
        // result. It starts 24000 ticks from now and clears the previous enemies, deaths and
        // kills. Otherwise the resident joins the pending raid without moving its time.
        if(town.raidAt<0||town.raidResult!=0){town.raidCycle++;town.raidAt=player.m_284548_().m_46468_()+24000L;town.raidId=0;town.raidResult=0;town.raidEnemies.clear();town.raidDead.clear();town.raidKills.clear();RaidPrep.scheduled(player.m_284548_(),town,24000L);}resident.raidCycle=town.raidCycle;resident.raidResolved=false;data.m_77762_();message(player,"Raid defense scheduled one day ahead. Kill at least 15%; over 60% gives extra rewards.");
    }
    /**
     * Works like raidQuest scheduling but with a caller-chosen delay and no unlock or daily
     * checks. It returns false only on the world check. Resolved results are paid first so the
     * resident can join a new cycle.
     */
    static boolean scheduleRaidSoon(ServerPlayer player,GuildData.Town town,long delay){ServerLevel world=player.m_284548_();if(world.m_46791_()==Difficulty.PEACEFUL||world.m_46469_().m_46207_(GameRules.f_46154_)||!world.m_6042_().m_63963_())return false;var data=GuildData.get(world);var resident=town.player(player.m_20148_());if(resident.raidResolved)claimRaid(player,town);
        // A pending raid is only pulled earlier, never later: raidAt 30000 with time 10000 and
        // delay 6000 becomes 16000, while a later landing time keeps 30000. A raidAt at or above
        // Long.MAX_VALUE/8 is left unchanged and RaidPrep is not called for it.
        if(town.raidId!=0&&town.raidResult==0){resident.raidCycle=town.raidCycle;resident.raidResolved=false;data.m_77762_();return true;}if(town.raidAt>=0&&town.raidResult==0){if(town.raidAt<Long.MAX_VALUE/8){town.raidAt=Math.min(town.raidAt,world.m_46468_()+delay);RaidPrep.scheduled(world,town,delay);}}else{town.raidCycle++;town.raidId=0;town.raidResult=0;town.raidEnemies.clear();town.raidDead.clear();town.raidKills.clear();town.raidAt=world.m_46468_()+delay;RaidPrep.scheduled(world,town,delay);}resident.raidCycle=town.raidCycle;resident.raidResolved=false;data.m_77762_();return true;}

    /**
     * Tags each wave's raiders for the town whose raidId matches this raid, once per raider
     * because raidEnemies.add must succeed. The stored town id and cycle let death credit kills,
     * and death's cycle check ignores raiders from older cycles.
     */
    public static void waveSpawned(Raid raid){ if(!(raid.m_37769_() instanceof ServerLevel world)||!(raid instanceof SocietyRaid society)||!society.toji$isSociety())return;var town=GuildData.get(world).town(society.toji$site());if(town==null||town.raidId!=raid.m_37781_())return;for(var raider:raid.m_150221_())if(raider.m_6084_()&&town.raidEnemies.add(raider.m_20148_())){raider.getPersistentData().m_128356_("GuildRaidTown",town.id());raider.getPersistentData().m_128405_("GuildRaidCycle",town.raidCycle);}GuildData.get(world).m_77762_(); }

    /**
     * Towns without a pending raid (raidAt below 0) or with a recorded result are skipped. A raid
     * starts once world time reaches raidAt and m_46805_ holds at the center. Peaceful difficulty,
     * the f_46154_ rule or a missing raid site only postpone the start to a later pass.
     */
    private static void processRaids(ServerLevel world){var data=GuildData.get(world);for(var town:data.towns()){if(town.raidAt<0||town.raidResult!=0)continue;if(town.raidId==0&&world.m_46468_()>=town.raidAt&&world.m_46805_(town.center)){if(world.m_46791_()==Difficulty.PEACEFUL||world.m_46469_().m_46207_(GameRules.f_46154_))continue;var site=SocietyRaidData.get(world).site(town.id());if(site==null)continue;
            // Every living JujutsuSorcerer inside the town's horizontal bounds, over the level's
            // full height, is recorded as a site resident before the start.
            for(var defender:world.m_6443_(JujutsuSorcerer.class,new AABB(town.bounds.m_162395_(),world.m_141937_(),town.bounds.m_162398_(),town.bounds.m_162399_()+1,world.m_151558_(),town.bounds.m_162401_()+1),LivingEntity::m_6084_))SocietyRaidData.get(world).resident(site,defender);
            // Without residents the raid waits. It also waits while the site's previous raid
            // exists and neither m_37762_ nor m_37706_ holds for it. Otherwise a new raid is made
            // through the GuildRaidAccess cast of m_8905_.
            if(site.residents.isEmpty())continue;var existing=world.m_8905_().m_37958_(site.raidId);if(existing!=null&&!existing.m_37762_()&&!existing.m_37706_())continue;var raid=((GuildRaidAccess)world.m_8905_()).toji$guildRaid(town.center,town.id());
                // The raid id is stored on both the town and the site so that waveSpawned and
                // resolution match it. Only players inside the town hear the start.
                town.raidId=raid.m_37781_();site.raidId=raid.m_37781_();SocietyRaidData.get(world).m_77762_();data.m_77762_();for(ServerPlayer player:world.m_6907_())if(town.contains(player.m_20183_())) message(player,"The scheduled town raid has begun!");
                continue; }
            // Resolution waits while the raid exists and neither m_37762_ nor m_37706_ holds. A
            // raid that can no longer be found counts as lost (-1); otherwise m_37767_ decides
            // between 1 and -1. Each resident in this cycle who is not yet resolved gets a
            // snapshot of the outcome, the total tagged raiders and their own kills, which
            // raidQuest pays out later.
            if(town.raidId!=0){Raid raid=world.m_8905_().m_37958_(town.raidId);if(raid!=null&&!raid.m_37762_()&&!raid.m_37706_())continue;town.raidResult=raid!=null&&raid.m_37767_()?1:-1;town.players.forEach((id,resident)->{if(resident.raidCycle==town.raidCycle&&!resident.raidResolved){resident.pendingRaidWon=town.raidResult==1;resident.pendingRaidTotal=town.raidEnemies.size();resident.pendingRaidKills=town.raidKills.getOrDefault(id,0);resident.raidResolved=true;}});data.m_77762_();}}}
    /**
     * Raids are processed at the end phase of a server tick when m_129921_ is a multiple of 20,
     * once for each level from m_129785_.
     */
    @SubscribeEvent public static void tick(TickEvent.ServerTickEvent e){if(e.phase==TickEvent.Phase.END&&e.getServer().m_129921_()%20==0)for(var world:e.getServer().m_129785_())processRaids(world);}
    /**
     * Lowest priority plus the cancel check mean only deaths that no other handler cancelled are
     * counted. The killer is the source's m_7639_ if that is a ServerPlayer, else the dead
     * entity's m_21232_ if that is one.
     */
    @SubscribeEvent(priority=EventPriority.LOWEST) public static void death(LivingDeathEvent e){
        // A tagged raider counts once, through raidDead.add, and only for its own cycle. Kills are
        // credited only when a player killer exists, and deaths without one stop after the raid
        // bookkeeping.
        if(e.isCanceled()||!(e.getEntity().m_9236_() instanceof ServerLevel world))return;var dead=e.getEntity();ServerPlayer player=e.getSource().m_7639_() instanceof ServerPlayer p?p:dead.m_21232_() instanceof ServerPlayer p1?p1:null;var data=GuildData.get(world);if(dead.getPersistentData().m_128441_("GuildRaidTown")){var town=data.town(dead.getPersistentData().m_128454_("GuildRaidTown"));if(town!=null&&town.raidCycle==dead.getPersistentData().m_128451_("GuildRaidCycle")&&town.raidEnemies.contains(dead.m_20148_())&&town.raidDead.add(dead.m_20148_())){if(player!=null)town.raidKills.merge(player.m_20148_(),1,Integer::sum);data.m_77762_();}}if(player==null)return;ProceduralQuests.kill(player,dead);
        // In every town where the player has resident data, each matching active kill job advances
        // by one, up to needed. The instanceof checks make subclasses of Zombie and
        // AbstractSkeleton count too.
        for(var town:data.towns()){var resident=town.players.get(player.m_20148_());if(resident==null)continue;for(var job:JOBS){if(job.supply!=null)continue;var quest=resident.quests.get(job.id);if(quest==null||!quest.active||quest.count>=job.needed)continue;boolean match=switch(job.id){case "zombie"->dead instanceof Zombie;case "skeleton"->dead instanceof AbstractSkeleton;case "creeper"->dead instanceof Creeper;default->false;};if(match){quest.count++;data.m_77762_();}}}
    }
    /**
     * The private constructor leaves the class with static methods only.
     */
    private GuildService(){}
}

/*
 * Runs a five-stage horse quest for each player. Menu clicks come into action() as ids, and
 * action() reads or creates the player's record in MeidenlifeQuestData and answers with a
 * GuildMenuPacket view. Stages advance only in give(), once the hay, ride distance, mounted kills,
 * or petals and gold meet their constants. Ride distance and kills build up in the tick and death
 * handlers, but only while their stage is active. Reward armor is given on completion, or later on
 * login or menu open. The LAST map carries each rider's previous sampled position between ticks
 * and is emptied on logout and server stop.
 */
package nl.dorranor.toji.village;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.animal.horse.AbstractHorse;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.PacketDistributor;

import nl.dorranor.toji.TojiContent;
import nl.dorranor.toji.guild.GuildService;
import nl.dorranor.toji.guild.QuestBoard;
import nl.dorranor.toji.network.GuildMenuPacket;
import nl.dorranor.toji.network.TojiNetwork;

/**
 * Meidenlife's holy horse quest: hay, a long ride, monsters from horseback, then pink
 * petals and gold for her glitter, rewarded with the Holy Horseshoe and her horse armor.
 */
@Mod.EventBusSubscriber(modid = "tojisurvival")
public final class MeidenlifeQuest {

    // Action ids (the 13xx band)
    public static final int TALK = 1300;
    public static final int QUEST = 1301;
    public static final int ACCEPT = 1302;
    public static final int GIVE = 1303;
    public static final int TASKS = 1304;  // opens the village tasks
    public static final int BYE = 1305;
    /**
     * The check accepts all twenty ids from 1300 to 1319, not only the six constants above, so an
     * id in the band that has no case here still ends up in action()'s default branch, which
     * closes the menu.
     */
    public static boolean owns(int action) { return action >= 1300 && action < 1320; }
    private MeidenlifeQuest() {}

    /**
     * Stages move forward by exactly one step in give(), and log() compares them with >, so these
     * values must stay in ascending quest order. NONE stands for both no record and a record that
     * has not been accepted.
     */
    public static final int NONE = 0, HAY = 1, RIDE = 2, KILLS = 3, GLITTER = 4, DONE = 5;
    public static final int HAY_NEEDED = 10;
    /**
     * The limit is checked against the double field ridden, and playerTick caps ridden at this
     * value, so progress never reads above 1000.
     */
    public static final int RIDE_NEEDED = 1000;   // blocks
    public static final int KILLS_NEEDED = 15;
    public static final int PETALS_NEEDED = 32;
    public static final int GOLD_NEEDED = 4;
    public static final int REWARD_XP = 500;

    public static final String TITLE = "De Heilugge Poenie-queeste";

    // Sentences containing one of these words already sound like her.
    public static final List<String> SPELLING = List.of("poenie", "paart", "tempul", "heilug", "hemul",
            "engul", "egt", "zekur", "glitterr", "stervelingg", "hoefijzur", "blokke", "hooibaalen", "monsturs",
            "vleuguls", "wortuls", "stalle", "bloemblaadjus", "goudblokke", "dankjewell", "oogjus", "levenstijl",
            "middeleeuwe", "strijdur");

    /**
     * This text is shown when no record exists and no notice is given, and it is also stepLine's
     * fallback for NONE or any unknown stage.
     */
    static final String GREETING = "hoi stervelin, ikk ben meidenlife, ik ben de beschermur van alle poenies. ik hou van poenies.";
    static final String OFFER = "Mijn hemolse stalle zijn leeg en mijn poenies hebben honger. Help mij, stervelin, en ikg eef jou iets heilegs. Ben je klaar voor de Heilugge Poenie-queeste?";
    static final String ACCEPTED = "Ik zoek 10 hoibalen voor mijn poenies.";
    static final String AFTER_HAY = "dankje wel hoor. ga nu ff flink wat poenierijden. dan weet ik dat je egt van poenies houdt.";
    static final String AFTER_RIDE = "jij hebt vast ervaring. laat nu zien wat je kan met je poenie door wat monsters te kille.";
    static final String AFTER_KILLS = "wat een bikkol ben jij. jij vind je zelf vast stoer. breng mij wat blaadjes en goud, anders stuur ik ali B naar je huis.";
    static final String REWARD = "hoe vond je zelf dat het ging? hier is je beloning, ik heb m zelluf in elkaar gezet. zorg goed voor je poenies!";
    static final String RIDE_DONE = "ik voel zie die benen trillen! jij hebt je poenie de rit van z'n leve gegegeven.";
    static final String KILLS_DONE = "klaar is carla! kom terug dan of durf je nie?";

    // Random small talk.
    static final String[] LINES = {
            "Inde hemol heeft ieder een een eige poenie, zelfs de egte engulen.",
            "Ik ben egt fen van die paarde met vluigels. pagga zussen.",
            "raper bas is boss op herenveen. erg of mnu uit?",
            "met wie ga jij altijd dood in een frontale botsing op de a2?",
            "ik heb me venagt in slaap gehult. maar dat maak tjou tog niet uit.",
            "Goede kanker morgen!",
            "Ik heb Gijs veroordeeld tot 100 jaar hobbyhorsen. is tog juist leuk?",
            "Weet je zekur dat je poenie genoeg wortuls heeft gehad vandaag?",
            "ik ben manies deprisief. dat komt door schol:(",
            "Zijn er dan egt bevers in bevurwijk?"
    };

    public static String smallTalk(ServerPlayer p) {
        // The index is drawn with LINES.length as its bound, so every small-talk line can be
        // picked and an empty array is never indexed.
        return LINES[p.m_217043_().m_188503_(LINES.length)];
    }

    /** Restyles a guild desk view in her voice and adds her quest button. */
    public static void desk(CompoundTag view, int page, String notice) {
        // The speaker is always overwritten, while Text keeps the guild's own wording unless one
        // of the branches below replaces it.
        view.m_128359_("Speaker", "Meidenlife · Godentempel");
        String text = view.m_128461_("Text");
        // With no notice, the page's own line is used, and page 0's welcome is the fallback. For
        // example, page 660 gets the rebuild line and an unlisted page such as 7 gets the welcome.
        if (notice.isEmpty()) {
            text = DESK_LINES.getOrDefault(page, DESK_LINES.get(0));
        } else if (page == 31) {
            for (int chapter = 301; chapter <= 304; chapter++) {
                if (notice.equals(QuestBoard.help(chapter))) {
                    text = DESK_LINES.get(chapter);
                    break;
                }
            }
        }
        // Small-talk lines pass through untouched. Every other sentence that has none of the
        // SPELLING words gets a prefix so that it sounds like her.
        boolean reviewedSmallTalk = java.util.Arrays.asList(LINES).contains(text);
        java.util.ArrayList<String> sentences = new java.util.ArrayList<>();
        // The lookbehind splits only after '.', '!' or '?' followed by whitespace, so the
        // punctuation stays with its sentence. For example, "Hoi. Kom!" becomes "Hoi." and "Kom!",
        // and neither holds a SPELLING word, so both get the prefix.
        for (String sentence : text.split("(?<=[.!?])\\s+")) {
            // Lowercasing with Locale.ROOT keeps the word matching the same under every default
            // locale, such as Turkish with its dotted and dotless i.
            String lower = sentence.toLowerCase(java.util.Locale.ROOT);
            sentences.add(reviewedSmallTalk || SPELLING.stream().anyMatch(lower::contains)
                    ? sentence : "Heilug nieuws, stervelingg: " + sentence);
        }
        // The sentences are joined back with single spaces, so any run of whitespace between
        // sentences shrinks to one space.
        view.m_128359_("Text", String.join(" ", sentences));
        // Rename the inn button and add her quest.
        ListTag options = view.m_128437_("Options", Tag.TAG_COMPOUND);
        for (Tag raw : options) {
            // The cast depends on the list having been read with the compound tag type. Option 4
            // is the one this loop relabels.
            CompoundTag option = (CompoundTag) raw;
            if (option.m_128451_("Action") == 4) option.m_128359_("Label", "About the temple");
        }
        // Her quest button is appended after all of the guild's existing options.
        option(options, "Meidenlife's quest", QUEST, "tojisurvival:holy_horseshoe");
    }

    /**
     * The keys are desk pages 0, 3, 4 and 660 plus the help chapters 301 to 304 used by desk().
     * Map.of makes the table immutable.
     */
    private static final Map<Integer, String> DESK_LINES = Map.of(
            0, "Welkom in mijn heilugge tempul, stervelingg! Kies een dorpsverzoek uit de lijst of lever je voltooide werk bij deze engul in.",
            3, "Wat wil je weten, stervelingg? Mijn oogjus lezen alle dorpsverzoeken.",
            4, "Dit is mijn tempul met heilugge poenies, geen herberg. Hier kun je dorpsverzoeken doen en mijn engul-queeste volgen.",
            660, "Mijn heilugge bouwploeg herbouwt dorpsgebouwen volgens hun oorspronkelijke planne. Spullen in kisten blijven bewaard, stervelingg, en bewoners worden niet verdubbeld.",
            301, "Neem een verzoek uit de lijst aan, stervelingg. Spullen blijven in je tas tot je ze bij mijn tempul inlevert. Monsturs tellen pas na het aannemen van een verzoek. Zet een ster bij maximaal drie verzoeken, dan wijst het kompas je egt de weg. Met Deliver everything lever je al je voltooide werk bij deze engul in.",
            302, "Verzoeken geven je dorps-XP, stervelingg. Op dorpslevel 1 openen de handelaren hun stalle, op 2 krijg je korting en grotere verzoeken. Vanaf 3 verschijnen zeldzame verzoeken, op 4 de Harbinger en op 5 de overige legendes en beste beloningen, egt waar.",
            303, "Je krijgt dorps-XP, materialen en betoverde boeken voor je heilugge werk. Legendarische verzoeken geven ijzer, diamanten en extra sterke boeken, stervelingg. Vanaf level 5 krijg je ook netherite voor je poenie-spullen. Het dagverzoek betaalt de helft extra, egt waar. Na een handel verversen de waren bij de volgende dageraad, maar andere dorpen houden hun eigen vertrouwen, stervelingg.",
            304, "Een geplande dorpsverdediging begint een werelddag later, stervelingg. Win en versla minstens 15 procent van de overvallers voor je heilugge beloning. De poenies houden de wacht, maar deze tempul heeft geen herberg om de tijd vooruit te slapen."
    );

    /**
     * The list gathers every fixed line she can say, so it may contain duplicates.
     */
    public static List<String> allLines() {
        ArrayList<String> all = new ArrayList<>(List.of(
                GREETING, OFFER, ACCEPTED, AFTER_HAY, AFTER_RIDE,
                AFTER_KILLS, REWARD, RIDE_DONE, KILLS_DONE));
        all.addAll(List.of(LINES));
        all.addAll(DESK_LINES.values());
        // For each stage from 1 to 5 there are two sample records. k=0 sits below the limits (120
        // ridden, 3 kills) and k=1 sits at them, so both branches of RIDE and KILLS are captured,
        // e.g. "Je hebt pas 120 van de 1000 ...". The other stages yield the same line twice,
        // which gives ten entries in all.
        for (int stage = 1; stage <= 5; stage++)
            for (int k = 0; k < 2; k++) {
                MeidenlifeQuestData.Quest q = new MeidenlifeQuestData.Quest();
                q.stage = stage;
                q.ridden = k == 0 ? 120 : RIDE_NEEDED;
                q.kills = k == 0 ? 3 : KILLS_NEEDED;
                all.add(stepLine(q));
            }
        return all;
    }

    static MeidenlifeQuestData data(ServerPlayer p) {
        return MeidenlifeQuestData.get(p.f_8924_);
    }

    public static int stage(ServerPlayer p) {
        // The lookup only reads, so a player without a record reports NONE.
        MeidenlifeQuestData.Quest q = data(p).questIfPresent(p.m_20148_());
        return q == null ? NONE : q.stage;
    }

    /**
     * The button is built as an always-enabled compound with a label, an action id and an item-id
     * icon, and it is appended to the given list in call order.
     */
    private static void option(ListTag options, String label, int action, String icon) {
        CompoundTag o = new CompoundTag();
        o.m_128359_("Label", label);
        o.m_128405_("Action", action);
        o.m_128379_("Enabled", true);
        o.m_128359_("Icon", icon);
        options.add(o);
    }

    /** Her voice in chat. */
    static void say(ServerPlayer p, String line) {
        // Her name and quotes wrap the line, and the whole message is coloured light purple.
        p.m_213846_(Component.m_237113_("Meidenlife: \"" + line + "\"")
                .m_130940_(ChatFormatting.LIGHT_PURPLE));
    }

    // ── dialogue ──────────────────

    /** The progress line for the current stage. */
    static String stepLine(MeidenlifeQuestData.Quest q) {
        // RIDE and KILLS show live counts until their limit is reached. The cast to int truncates,
        // so 120.9 blocks shows as 120.
        return switch (q.stage) {
            case HAY -> "schiet is op! luilak die je dr bent!";
            case RIDE -> q.ridden >= RIDE_NEEDED ? "Prachtig gereden, je poenie glimt egt van trots."
                    : "Je hebt pas " + (int) q.ridden + " van de " + RIDE_NEEDED
                    + " blokke gereden op een paart. Hup, rijden, stinkert!";
            case KILLS -> q.kills >= KILLS_NEEDED ? "Wat een heilugge strijdur ben jij, ik zie het met al mijn duizend oogjus."
                    : "Nog maar " + q.kills + " van de " + KILLS_NEEDED + " monsturs, stervelingg. Blijf op je poenie zitten!";
            case GLITTER -> "Ik mis nog bloemblaadjus of goudblokke, stervelingg. Zonder glitterr geen hemul.";
            case DONE -> "Mijn poenies eten weer, dankjewell stervelingg.";
            default -> GREETING;
        };
    }

    public static void open(MeidenlifeAngel angel, ServerPlayer p, String notice) {
        MeidenlifeQuestData.Quest q = data(p).questIfPresent(p.m_20148_());
        // A missing record is treated as stage 0, and q stays null in that case, which is why each
        // later use of q is guarded by a stage check.
        int stage = q == null ? 0 : q.stage;
        // This runs before the view is built, so a finished quest with unpaid armor pays out the
        // moment her menu opens.
        lateArmor(p);  // hands out armor that is still owed
        CompoundTag view = new CompoundTag();
        view.m_128379_("Desk", true);
        view.m_128379_("NoList", true);
        view.m_128405_("Npc", angel.m_19879_());
        view.m_128359_("Speaker", "Meidenlife · Godentempel");
        view.m_128359_("Town", "");
        view.m_128365_("Quests", new ListTag());
        ListTag options = new ListTag();
        // The text is chosen in this order: the notice if there is one, then the stage's progress
        // line, then the greeting when there is no record.
        String text = notice.isEmpty() ? (q == null ? GREETING : stepLine(q)) : notice;
        // Only a player with no accepted quest sees the start button. DONE shows no quest button
        // at all.
        if (stage == NONE) {
            option(options, "Wat moet je?", QUEST, "tojisurvival:holy_horseshoe");
        } else if (stage == HAY || stage == GLITTER || stage == RIDE && q.ridden >= RIDE_NEEDED
                || stage == KILLS && q.kills >= KILLS_NEEDED) {
            // HAY and GLITTER always offer the hand-in, because items are only counted in give().
            // RIDE and KILLS offer it only once their counter reaches its limit. The icon is the
            // hay block, the pink petals or the saddle, in that order.
            option(options, stage == HAY || stage == GLITTER ? "Geef maar" : "I did it", GIVE,
                    stage == HAY ? "minecraft:hay_block"
                    : stage == GLITTER ? "minecraft:pink_petals" : "minecraft:saddle");
        }
        option(options, "Talk", TALK, "minecraft:feather");
        option(options, "Village tasks", TASKS, "minecraft:writable_book");
        option(options, "Doeg", BYE, "minecraft:arrow");
        view.m_128359_("Text", text);
        view.m_128365_("Options", options);
        // The view goes only to this player, tied to the angel's UUID so that later clicks find
        // her.
        TojiNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> p),
                new GuildMenuPacket(angel.m_20148_(), view));
        // The sound plays at the angel's position with a raised pitch of 1.4.
        angel.m_9236_().m_5594_(null, angel.m_20183_(),
                SoundEvents.f_144243_, SoundSource.NEUTRAL, 1.0F, 1.4F);
    }

    private static void close(ServerPlayer p, java.util.UUID npc) {
        // The packet carries a view with only the Close flag, in place of a full menu.
        CompoundTag close = new CompoundTag();
        close.m_128379_("Close", true);
        TojiNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> p),
                new GuildMenuPacket(npc, close));
    }

    /**
     * The count adds up stack sizes of the item over every slot index below the inventory's size,
     * so split stacks count together. For example, 6 and 5 hay make 11.
     */
    static int count(ServerPlayer p, Item item) {
        int n = 0;
        for (int i = 0; i < p.m_150109_().m_6643_(); i++) {
            ItemStack s = p.m_150109_().m_8020_(i);
            if (s.m_150930_(item)) n += s.m_41613_();
        }
        return n;
    }

    static void take(ServerPlayer p, Item item, int amount) {
        // Slots are drained in index order until amount reaches zero. Callers check count() first;
        // otherwise a shortfall would just take what exists and stop.
        for (int i = 0; i < p.m_150109_().m_6643_() && amount > 0; i++) {
            ItemStack s = p.m_150109_().m_8020_(i);
            if (s.m_150930_(item)) {
                int t = Math.min(amount, s.m_41613_());
                s.m_41774_(t);
                amount -= t;
            }
        }
        // This call is made once after the loop, not once per slot.
        p.m_150109_().m_6596_();
    }

    public static void action(MeidenlifeAngel angel, ServerPlayer p, int action) {
        // A request that fails any of these checks on the angel and player, such as being on a
        // different level or having a distance value above 100, is dropped and nothing is sent
        // back.
        if (!angel.m_6084_() || angel.m_9236_() != p.m_9236_() || angel.m_20280_(p) > 100 || p.m_5833_()) return;
        MeidenlifeQuestData d = data(p);
        MeidenlifeQuestData.Quest q = d.quest(p.m_20148_());
        switch (action) {
            // This does the same pick as smallTalk, shown as a notice in her normal menu.
            case TALK -> open(angel, p, LINES[p.m_217043_().m_188503_(LINES.length)]);

            case QUEST -> {
                // Clicking the quest button again after accepting just reopens her usual menu.
                if (q.stage != NONE) { open(angel, p, ""); return; }
                ListTag options = new ListTag();
                option(options, "I'll help you", ACCEPT, "minecraft:hay_block");
                option(options, "Not now", BYE, "minecraft:arrow");
                CompoundTag view = new CompoundTag();
                view.m_128379_("Desk", true);
                view.m_128379_("NoList", true);
                view.m_128405_("Npc", angel.m_19879_());
                view.m_128359_("Speaker", "Meidenlife · Godentempel");
                view.m_128359_("Town", "");
                view.m_128365_("Quests", new ListTag());
                // The offer view copies open()'s layout but gives only the accept and decline
                // buttons.
                view.m_128359_("Text", OFFER);
                view.m_128365_("Options", options);
                TojiNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> p),
                        new GuildMenuPacket(angel.m_20148_(), view));
            }

            case ACCEPT -> {
                // This guard stops a repeated ACCEPT from resetting a quest that has already moved
                // past NONE.
                if (q.stage != NONE) { open(angel, p, ""); return; }
                q.stage = HAY;
                d.m_77762_();
                p.m_213846_(Component.m_237113_("Quest started: " + TITLE)
                        .m_130940_(ChatFormatting.GOLD));
                open(angel, p, ACCEPTED);
            }

            // "Geef maar" / "I did it"
            case GIVE -> give(angel, p, q);

            // back to the village task list
            case TASKS -> {
                // Her menu is closed before the guild service opens page 0, so two menus are never
                // left open together.
                close(p, angel.m_20148_());
                GuildService.open(angel, p, 0, "");
            }
            // BYE and any id in the band that has no case of its own end here.
            default -> close(p, angel.m_20148_());
        }
    }

    /**
     * Each stage checks its requirement first. If it is unmet, the menu simply reopens with the
     * progress line and nothing is consumed. If it is met, the order is: take items, advance the
     * stage, reset the next counter, record the change, effects, refill the stable, show the next
     * line.
     */
    private static void give(MeidenlifeAngel angel, ServerPlayer p, MeidenlifeQuestData.Quest q) {
        MeidenlifeQuestData d = data(p);
        ServerLevel w = p.m_284548_();
        switch (q.stage) {
            case HAY -> {
                // The item check runs before take(), so partial hay is never taken.
                if (count(p, Items.f_42129_) < HAY_NEEDED) { open(angel, p, ""); return; }
                take(p, Items.f_42129_, HAY_NEEDED);
                q.stage = RIDE;
                // ridden is reset here so the ride stage always starts from zero.
                q.ridden = 0;
                d.m_77762_();
                blessing(angel, w);
                HeavenStable.fill(angel, p);
                open(angel, p, AFTER_HAY);
            }
            case RIDE -> {
                // There is nothing to take here: playerTick has already built up the distance.
                if (q.ridden < RIDE_NEEDED) { open(angel, p, ""); return; }
                q.stage = KILLS;
                // kills starts at zero for the kill stage.
                q.kills = 0;
                d.m_77762_();
                blessing(angel, w);
                HeavenStable.fill(angel, p);
                open(angel, p, AFTER_RIDE);
            }
            case KILLS -> {
                if (q.kills < KILLS_NEEDED) { open(angel, p, ""); return; }
                q.stage = GLITTER;
                d.m_77762_();
                blessing(angel, w);
                HeavenStable.fill(angel, p);
                open(angel, p, AFTER_KILLS);
            }
            case GLITTER -> {
                // Both petals and gold are counted before either is taken, so a short payment
                // never uses up just one of them.
                if (count(p, Items.f_271209_) < PETALS_NEEDED
                        || count(p, Items.f_41912_) < GOLD_NEEDED) { open(angel, p, ""); return; }
                take(p, Items.f_271209_, PETALS_NEEDED);
                take(p, Items.f_41912_, GOLD_NEEDED);
                // The stage is set to DONE before giveArmor sets the armor flag, so lateArmor
                // finds nothing owed afterwards.
                q.stage = DONE;
                d.m_77762_();
                ItemStack reward = new ItemStack(TojiContent.HOLY_HORSESHOE.get());
                // The outcome of the first call decides whether the second one is made for the
                // same horseshoe stack.
                if (!p.m_150109_().m_36054_(reward)) p.m_36176_(reward, false);
                p.m_6756_(REWARD_XP);
                giveArmor(p, q);
                p.m_213846_(Component.m_237113_("Meidenlife also hands you her horse armor. Wear the chestplate and leggings together to feel horse.")
                        .m_130940_(ChatFormatting.GOLD));
                blessing(angel, w);
                HeavenStable.fill(angel, p);
                w.m_5594_(null, angel.m_20183_(), SoundEvents.f_12275_,
                        SoundSource.NEUTRAL, 1.0F, 1.2F);
                p.m_213846_(Component.m_237113_("De Heilugge Poenie-queeste complete!")
                        .m_130944_(ChatFormatting.GOLD, ChatFormatting.BOLD));
                open(angel, p, REWARD);
            }
            default -> open(angel, p, "");
        }
    }

    /** Gives the horse armor and marks it as handed out. */
    static void giveArmor(ServerPlayer p, MeidenlifeQuestData.Quest q) {
        // Each armor piece is a single item in its own stack, handled the same way as the
        // horseshoe in give().
        for (Item item : java.util.List.of(TojiContent.HORSE_CHESTPLATE.get(),
                TojiContent.HORSE_LEGGINGS.get())) {
            ItemStack stack = new ItemStack(item);
            if (!p.m_150109_().m_36054_(stack)) p.m_36176_(stack, false);
        }
        // Setting the flag after both pieces are handed out is what keeps lateArmor from paying a
        // second time.
        q.armor = true;
        data(p).m_77762_();
    }

    static void lateArmor(ServerPlayer p) {
        MeidenlifeQuestData.Quest q = data(p).questIfPresent(p.m_20148_());
        // Armor is given only when the quest is DONE and the flag is still false, so repeated
        // calls from open() and login give it at most once.
        if (q == null || q.stage != DONE || q.armor) return;
        giveArmor(p, q);
        p.m_213846_(Component.m_237113_("Meidenlife sends you her horse armor as a late thank-you for her stables. Wear the chestplate and leggings together to feel horse.")
                .m_130940_(ChatFormatting.GOLD));
    }

    @SubscribeEvent
    public static void login(net.minecraftforge.event.entity.player.PlayerEvent.PlayerLoggedInEvent e) {
        // Only server-side players are handled.
        if (e.getEntity() instanceof ServerPlayer p) lateArmor(p);
    }

    static void blessing(net.minecraft.world.entity.Entity angel, ServerLevel w) {
        // There are two bursts, 1.8 blocks above the angel: 40 of one particle type, then 50 pink
        // dust particles (RGB 1.0, 0.55, 0.8 at size 1.6), followed by a sound.
        w.m_8767_(ParticleTypes.f_123810_, angel.m_20185_(), angel.m_20186_() + 1.8, angel.m_20189_(),
                40, 1.2, 1.2, 1.2, 0.05);
        w.m_8767_(new DustParticleOptions(new org.joml.Vector3f(1.0F, 0.55F, 0.8F), 1.6F),
                angel.m_20185_(), angel.m_20186_() + 1.8, angel.m_20189_(),
                50, 1.4, 1.4, 1.4, 0);
        w.m_5594_(null, angel.m_20183_(), SoundEvents.f_276532_,
                SoundSource.NEUTRAL, 1.2F, 1.2F);
    }

    // ── ride and kill tracking ──

    private static final Map<UUID, Vec3> LAST = new HashMap<>();

    public static boolean mounted(Player p) {
        // Any AbstractHorse subclass counts as a mount, and both ride distance and kills require
        // it.
        return p.m_20202_() instanceof AbstractHorse;
    }

    @SubscribeEvent
    public static void playerTick(TickEvent.PlayerTickEvent e) {
        // Only the END phase on server players is handled, so each player is counted once per
        // tick.
        if (e.phase != TickEvent.Phase.END || !(e.player instanceof ServerPlayer p)) return;
        if (p.f_19797_ % 10 != 0) return;  // half-second heartbeat
        // The horseshoe's own tick runs at this half-second rate for every player, before any
        // quest checks.
        HolyHorseshoeItem.tick(p);
        MeidenlifeQuestData.Quest q = data(p).questIfPresent(p.m_20148_());
        // Outside an unfinished RIDE stage the stored position is dropped, so an old point cannot
        // bridge into a later ride.
        if (q == null || q.stage != RIDE || q.ridden >= RIDE_NEEDED) {
            LAST.remove(p.m_20148_());
            return;
        }
        if (!mounted(p)) {
            // stepping off ends the stretch
            LAST.remove(p.m_20148_());
            return;
        }
        Vec3 now = p.m_20182_();
        // put returns the earlier sample. The first sample after mounting only sets the start
        // point, so that half-second is not counted.
        Vec3 last = LAST.put(p.m_20148_(), now);
        if (last == null) return;
        // Only the straight horizontal x/z distance between samples is counted. For example, going
        // from (0,64,0) to (3,70,4) adds 5, and a winding path adds less than was really ridden.
        double moved = Math.sqrt((now.f_82479_ - last.f_82479_) * (now.f_82479_ - last.f_82479_)
                + (now.f_82481_ - last.f_82481_) * (now.f_82481_ - last.f_82481_));
        // The jump is skipped, but LAST already holds the new position, so counting carries on
        // from there.
        if (moved > 40) return; // riding isn't teleporting
        // The cap holds ridden at 1000, and once it is reached the check at the top returns early,
        // so the message below fires only once.
        q.ridden = Math.min(RIDE_NEEDED, q.ridden + moved);
        data(p).m_77762_();
        if (q.ridden >= RIDE_NEEDED) {
            say(p, RIDE_DONE);
            p.m_6330_(SoundEvents.f_12275_, SoundSource.PLAYERS, 0.7F, 1.4F);
        } else if (p.f_19797_ % 40 == 0) {
            p.m_5661_(Component.m_237113_(TITLE + " · " + (int) q.ridden + "/" + RIDE_NEEDED + " blocks ridden")
                    .m_130940_(ChatFormatting.LIGHT_PURPLE), true);
        }
    }

    @SubscribeEvent
    public static void death(net.minecraftforge.event.entity.living.LivingDeathEvent e) {
        // A kill counts only when the source credits a server player, the victim is an Enemy, and
        // the player is mounted when it dies.
        if (!(e.getSource().m_7639_() instanceof ServerPlayer p)
                || !(e.getEntity() instanceof net.minecraft.world.entity.monster.Enemy) || !mounted(p)) return;
        MeidenlifeQuestData.Quest q = data(p).questIfPresent(p.m_20148_());
        // Kills outside the KILLS stage or past the limit are ignored, so the counter stops at 15.
        if (q == null || q.stage != KILLS || q.kills >= KILLS_NEEDED) return;
        q.kills++;
        data(p).m_77762_();
        // The finishing kill shows her chat line and a sound; every earlier kill shows the running
        // count instead.
        if (q.kills >= KILLS_NEEDED) {
            say(p, KILLS_DONE);
            p.m_6330_(SoundEvents.f_12275_, SoundSource.PLAYERS, 0.7F, 1.4F);
        } else {
            p.m_5661_(Component.m_237113_(TITLE + " · " + q.kills + "/" + KILLS_NEEDED + " monsters from horseback")
                    .m_130940_(ChatFormatting.LIGHT_PURPLE), true);
        }
    }

    /** A horse ridden by someone carrying the Holy Horseshoe takes no fall damage. */
    @SubscribeEvent
    public static void mountFall(net.minecraftforge.event.entity.living.LivingAttackEvent e) {
        if (!(e.getEntity() instanceof net.minecraft.world.entity.animal.horse.AbstractHorse horse)
                || !e.getSource().m_269533_(net.minecraft.tags.DamageTypeTags.f_268549_)) return;
        // One carrying passenger is enough to cancel the damage; the loop returns at the first
        // match.
        for (net.minecraft.world.entity.Entity rider : horse.m_20197_())
            if (rider instanceof Player p && HolyHorseshoeItem.carrying(p)) {
                e.setCanceled(true);
                return;
            }
    }

    @SubscribeEvent
    public static void logout(net.minecraftforge.event.entity.player.PlayerEvent.PlayerLoggedOutEvent e) {
        // Dropping the entry on logout stops the map from growing and makes a returning rider
        // start fresh.
        LAST.remove(e.getEntity().m_20148_());
    }

    @SubscribeEvent
    public static void stopped(net.minecraftforge.event.server.ServerStoppedEvent e) {
        // Clearing here means no positions carry over into the next server start in the same
        // process.
        LAST.clear();
    }

    /** Adds the quest to the player's quest log, as active or done. */
    public static void log(ServerPlayer p, ListTag active, ListTag done) {
        MeidenlifeQuestData.Quest q = data(p).questIfPresent(p.m_20148_());
        // A missing or unaccepted quest does not appear in either list.
        if (q == null || q.stage == NONE) return;
        if (q.stage == DONE) {
            CompoundTag row = new CompoundTag();
            row.m_128359_("Title", TITLE);
            row.m_128359_("Item", "tojisurvival:holy_horseshoe");
            row.m_128359_("Detail", "Completed · Meidenlife's stables are full, the Holy Horseshoe and her horse armor are yours; horse healers now sell the armor");
            done.add(row);
            return;
        }
        // Only RIDE and KILLS can be marked ready, since the item stages are checked only when the
        // player hands in.
        boolean ready = q.stage == RIDE && q.ridden >= RIDE_NEEDED
                || q.stage == KILLS && q.kills >= KILLS_NEEDED;
        // A step is shown done once the stage has passed it, or, for RIDE and KILLS, once the
        // counter reaches its limit. For example, at KILLS with 7 kills the hay and ride steps are
        // done and the kill step reads "· 7", not done.
        QuestBoard.Row row = new QuestBoard.Row("meidenlife", TITLE, "personal", "active")
                .pin("meidenlife")
                .item("tojisurvival:holy_horseshoe")
                .icon("tojisurvival:holy_horseshoe")
                .story("Meidenlife, the many-eyed angel of the god temple in Meidenlife villages, needs help with her heavenly stables.")
                .how("Bring her hay, ride a long way on horseback, defeat monsters from the saddle and bring pink petals and gold for her glitter.")
                .step("10 hay bales", q.stage > HAY)
                .step("1000 blocks on horseback" + (q.stage == RIDE ? " · " + (int) q.ridden : ""),
                        q.stage > RIDE || q.stage == RIDE && q.ridden >= RIDE_NEEDED)
                .step("15 monsters from horseback" + (q.stage == KILLS ? " · " + q.kills : ""),
                        q.stage > KILLS || q.stage == KILLS && q.kills >= KILLS_NEEDED)
                .step("32 pink petals and 4 gold blocks", q.stage > GLITTER)
                .reward(TojiContent.HOLY_HORSESHOE.get(), 1)
                .reward(TojiContent.HORSE_CHESTPLATE.get(), 1)
                .reward(TojiContent.HORSE_LEGGINGS.get(), 1)
                .xp(REWARD_XP)
                .ready(ready);
        // The default branch covers GLITTER, because NONE and DONE have already returned above.
        String summary = switch (q.stage) {
            case HAY -> "Bring 10 hay bales";
            case RIDE -> (int) q.ridden + "/" + RIDE_NEEDED + " blocks ridden";
            case KILLS -> q.kills + "/" + KILLS_NEEDED + " monsters from horseback";
            default -> "Bring pink petals and gold";
        };
        active.add(row.summary(summary).build());
    }

}

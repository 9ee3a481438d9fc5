/*
 * Runs the trade menus that guild residents, inn travelers, merchants and quest NPCs open for a
 * player, building offers by NPC type and saving how many of each were bought. open checks the
 * NPC, the player and town reputation, then registers a Session keyed by the NPC's UUID in
 * SESSIONS and opens the menu on it. The Session builds its MerchantOffers once from listings,
 * replays the saved use counts from the NPC's persistent data, and writes each trade back there. A
 * server tick handler closes sessions that stop being valid or reach a new day, and server stop
 * clears the map.
 */
package nl.dorranor.toji.guild;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.MerchantMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.trading.Merchant;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.item.trading.MerchantOffers;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import nl.dorranor.toji.TojiContent;
import nl.dorranor.toji.faces.FaceExpression;
import nl.dorranor.toji.faces.FaceExpressions;
import nl.dorranor.toji.progression.GuideFlags;
import nl.dorranor.toji.village.ElowenCompanion;
import nl.dorranor.toji.village.HorsererHealer;
import nl.dorranor.toji.village.Lizzy;
import nl.dorranor.toji.village.MeidenlifeQuest;
import nl.dorranor.toji.village.RoxxyInteraction;
import nl.dorranor.toji.village.SchoolSpecialist;
import nl.dorranor.toji.village.SorcererHead;

@Mod.EventBusSubscriber(modid = "tojisurvival")
public final class GuildTrades {

    /**
     * Key of the compound in the NPC's persistent data that holds Traded, TradeDay, Generation and
     * the per-listing Uses counts.
     */
    private static final String STOCK = "TojiResidentTrades";
    /**
     * Holds one open session per NPC UUID, so a second player is refused while another customer
     * holds that NPC. Entries leave when the customer is set to null or the server stops.
     */
    private static final Map<UUID, Session> SESSIONS = new HashMap<>();

    /**
     * One offer before it becomes a MerchantOffer: id keys the saved use count, stock is the
     * maximum number of uses, and a locked value above zero marks a preview for that town tier.
     */
    private record Listing(String id, ItemStack cost, ItemStack costB, ItemStack result, int stock,
                           int locked) {
        /**
         * Single-cost form with an empty second cost and no lock.
         */
        Listing(String id, ItemStack cost, ItemStack result, int stock) {
            this(id, cost, ItemStack.f_41583_, result, stock, 0);
        }
        Listing(String id, ItemStack cost, ItemStack costB, ItemStack result, int stock) {
            this(id, cost, costB, result, stock, 0);
        }
    }

    /**
     * Builds a preview of the result with a red lore line naming the town level that unlocks it,
     * stored as a serialized component in the display tag's Lore list.
     */
    private static ItemStack locked(ItemStack result, int level) {
        ItemStack stack = result.m_41777_();
        ListTag lore = new ListTag();
        lore.add(StringTag.m_129297_(Component.Serializer.m_130703_(
                Component.m_237113_("Unlocks at town level " + level)
                        .m_130940_(ChatFormatting.RED))));
        stack.m_41698_("display").m_128365_("Lore", lore);
        return stack;
    }

    /**
     * Counts whole in-game days at 24000 ticks each; floorDiv rounds down, so tick 23999 is day 0
     * and tick 24000 is day 1.
     */
    private static long day(Entity npc) {
        return Math.floorDiv(npc.m_9236_().m_46468_(), 24000L);
    }

    // Rolls the stock over to a fresh generation once a new day has started after a trade.
    private static CompoundTag stock(Entity npc) {
        // Rollover needs at least one trade, so an NPC nobody traded with keeps its generation.
        // Clearing Uses restores every listing's count, and the raised Generation is what listings
        // passes to ResidentTradePool.
        CompoundTag n = npc.getPersistentData().m_128469_(STOCK);
        if (n.m_128471_("Traded") && day(npc) > n.m_128454_("TradeDay")) {
            n.m_128379_("Traded", false);
            n.m_128473_("Uses");
            n.m_128405_("Generation", n.m_128451_("Generation") + 1);
            // Puts the updated compound back under STOCK so the rollover is saved in the NPC's
            // data.
            npc.getPersistentData().m_128365_(STOCK, n);
        }
        return n;
    }

    /**
     * Returns 0 when trading is allowed and 1 when the player still needs reputation. Specialists,
     * sorcerer heads, barmaids, wandering merchants, inn travelers, the horse armor quest case and
     * any reputation of 1 or more all return 0.
     */
    public static int levelNeeded(Entity npc, ServerPlayer player) {
        if (npc instanceof SchoolSpecialist || npc instanceof SorcererHead
                || npc instanceof Barmaid || npc instanceof WanderingMerchant
                || InnLife.traveler(npc) || horseArmor(npc, player)
                || GuildService.reputation(npc, player) >= 1) {
            return 0;
        }
        return 1;
    }

    /**
     * True only for a HorsererHealer whose customer is a server player at stage 5 of
     * MeidenlifeQuest. It both lifts the reputation gate and adds the two horse armor listings.
     */
    static boolean horseArmor(Entity npc, Player customer) {
        return npc instanceof HorsererHealer
                && customer instanceof ServerPlayer p
                && MeidenlifeQuest.stage(p) == 5;
    }

    /**
     * Returns false without opening anything if a check fails. Guild clerks are refused unless
     * they are also barmaids. The NPC and player must pass the liveness, same-level, distance,
     * spectator, target and sleep checks.
     */
    public static boolean open(Entity npc, ServerPlayer player) {
        if (npc == null || npc instanceof GuildClerk && !(npc instanceof Barmaid)
                || !npc.m_6084_() || !player.m_6084_() || player.m_5833_()
                || npc.m_9236_() != player.m_9236_() || npc.m_20280_(player) > 64.0D
                || npc instanceof Mob mob && mob.m_5448_() != null
                || npc instanceof LivingEntity living && living.m_5803_()) {
            return false;
        }
        // A session held by a different customer blocks this one. A session for the same player,
        // or one whose customer was cleared, is replaced below.
        Session previous = SESSIONS.get(npc.m_20148_());
        if (previous != null && previous.customer != null && previous.customer != player) {
            return false;
        }
        // Read before the gate because the Session prices listings and scales stock by this level.
        int level = GuildService.reputation(npc, player);
        if (levelNeeded(npc, player) > 0) {
            player.m_213846_(
                    Component.m_237113_("Earn this town's trust through guild quests to unlock trading."));
            return false;
        }
        // Registered before the menu opens, so the tick handler checks it from the next server
        // tick on.
        Session session = new Session(npc, player, level);
        SESSIONS.put(npc.m_20148_(), session);
        // A sorcerer head also takes the player as its own trading partner, and
        // RoxxyInteraction.inventory runs for it, as tick repeats while the menu stays open.
        if (npc instanceof SorcererHead head) {
            head.m_7189_(player);
            RoxxyInteraction.inventory(head, player);
        }
        // Opens the trade menu on this session with the NPC's name as the title; the trailing 0 is
        // the level argument.
        session.m_45301_(player, npc.m_5446_(), 0);
        return true;
    }

    /**
     * Builds the offers in display order. The NPC-type branches exclude one another, and only the
     * final block may add locked previews. Order matters because Session maps each MerchantOffer's
     * index back to a listing id.
     */
    private static List<Listing> listings(Entity npc, int level, Player customer) {
        ArrayList<Listing> result = new ArrayList<>();
        // School specialists return early, so they never get previews. Only the TOOLS kind sells
        // the spear, for a binding vow plus eight of a second item.
        if (npc instanceof SchoolSpecialist smith) {
            if (smith.kind() == SchoolSpecialist.Kind.TOOLS) {
                result.add(new Listing("akane_lizzy_spear",
                        new ItemStack(TojiContent.BINDING_VOW.get()),
                        new ItemStack(Items.f_42416_, 8),
                        new ItemStack(TojiContent.LIZZY_SPEAR.get()), 1));
            }
            return result;
        }
        if (npc instanceof Lizzy) {
            result.add(new Listing("lizzy_spear", new ItemStack(TojiContent.BINDING_VOW.get()),
                    new ItemStack(TojiContent.LIZZY_SPEAR.get()), 1));
            result.add(new Listing("lizzy_crystal", new ItemStack(TojiContent.BINDING_VOW.get()),
                    new ItemStack(Items.f_42729_, 4), 4));
        } else if (npc instanceof ElowenCompanion) {
            result.add(new Listing("elowen_revival", new ItemStack(TojiContent.BINDING_VOW.get()),
                    new ItemStack(TojiContent.REVIVAL_BREW.get()), 2));
            result.add(new Listing("elowen_elixir", new ItemStack(Items.f_42616_, 12),
                    PersonalQuests.elixir(1), 3));
        } else if (npc instanceof SorcererHead) {
            result.add(new Listing("roxxy_skulls", new ItemStack(TojiContent.BINDING_VOW.get()),
                    new ItemStack(Items.f_42679_, 3), 4));
            result.add(new Listing("roxxy_crystal", new ItemStack(TojiContent.BINDING_VOW.get()),
                    new ItemStack(Items.f_42729_, 4), 4));
        } else if (npc instanceof Barmaid) {
            // With half price, a cost in one specific item is swapped for five times as many of
            // another, so 2 become 10. Every other cost has the half factor folded into the
            // discount multiplier.
            boolean half = PersonalQuests.halfPrice(npc, customer);
            ArrayList<ResidentTradePool.Offer> menu = new ArrayList<>(ResidentTradePool.drinks());
            if (PersonalQuests.apprentice(npc)) {
                menu.addAll(ResidentTradePool.witchBrews());
            }
            for (ResidentTradePool.Offer entry : menu) {
                ItemStack cost = entry.cost().m_41777_();
                if (half && cost.m_150930_(Items.f_42415_)) {
                    cost = new ItemStack(Items.f_42616_, 5 * cost.m_41613_());
                } else {
                    // Example: a discount of 10 with half price gives 0.9 * 0.5 = 0.45, so a cost
                    // of 7 becomes ceil(3.15) = 4. The max keeps every cost at least 1.
                    double factor = (100 - GuildData.discount(level)) / 100.0
                            * (half ? 0.5 : 1.0);
                    cost.m_41764_(Math.max(1, (int) Math.ceil(cost.m_41613_() * factor)));
                }
                result.add(new Listing(entry.id(), cost, entry.result().m_41777_(), entry.stock()));
            }
            // The daily special goes in at index 0 so it leads the menu. It costs 2 or 4 of one
            // item plus DailySpecial.HERBS swamp herbs, and allows 3 uses.
            if (PersonalQuests.apprentice(npc) && DailySpecial.available(npc)) {
                result.add(0, new Listing(DailySpecial.id(npc.m_9236_()),
                        new ItemStack(Items.f_42616_, half ? 2 : 4),
                        new ItemStack(TojiContent.SWAMP_HERB.get(), DailySpecial.HERBS),
                        DailySpecial.today(npc.m_9236_()), 3));
            }
        } else if (npc instanceof WanderingMerchant) {
            // Merchant stock for this level comes first, then any BertleQuest offers for this
            // customer. Both are copied with no discount.
            for (ResidentTradePool.Offer entry : WanderingMerchant.stock(npc.m_9236_())) {
                result.add(new Listing(entry.id(), entry.cost().m_41777_(), entry.result().m_41777_(),
                        entry.stock()));
            }
            for (ResidentTradePool.Offer entry : BertleQuest.offers(customer)) {
                result.add(new Listing(entry.id(), entry.cost().m_41777_(), entry.result().m_41777_(),
                        entry.stock()));
            }
        } else {
            // Ordinary residents and inn travelers land here.
            if (horseArmor(npc, customer)) {
                result.add(new Listing("horse_chestplate",
                        new ItemStack(Items.f_42616_, 32),
                        new ItemStack(Items.f_41912_, 4),
                        new ItemStack(TojiContent.HORSE_CHESTPLATE.get()), 1));
                result.add(new Listing("horse_leggings",
                        new ItemStack(Items.f_42616_, 24),
                        new ItemStack(Items.f_41912_, 3),
                        new ItemStack(TojiContent.HORSE_LEGGINGS.get()), 1));
            }
            // Travelers draw from the regional pool and residents from their level's pool. Both
            // receive the current Generation from stock, which also applies any pending rollover.
            for (ResidentTradePool.Offer entry : InnLife.traveler(npc)
                    ? ResidentTradePool.regional(npc, stock(npc).m_128451_("Generation"))
                    : ResidentTradePool.residents(npc, level, stock(npc).m_128451_("Generation"))) {
                ItemStack cost = entry.cost().m_41777_();
                // Travelers get no discount. Example: a discount of 20 on a cost of 3 gives 240 /
                // 100.0 = 2.4, rounded up to 3, and never below 1.
                cost.m_41764_(Math.max(1, (int) Math.ceil(cost.m_41613_()
                        * (100 - (InnLife.traveler(npc) ? 0 : GuildData.discount(level)))
                        / 100.0)));
                // Resident stock is tripled at level 4 and above, doubled at levels 2 and 3, and
                // left as is below that.
                result.add(new Listing(entry.id(), cost, entry.result().m_41777_(),
                        entry.stock() * (npc instanceof Barmaid || InnLife.traveler(npc) ? 1
                                : level >= 4 ? 3 : level >= 2 ? 2 : 1)));
            }
        }
        // Higher-tier resident offers are shown as out-of-stock previews.
        if (!(npc instanceof WanderingMerchant) && !InnLife.traveler(npc)
                && !(npc instanceof Barmaid) && !(npc instanceof SorcererHead)
                && !(npc instanceof Lizzy) && !(npc instanceof ElowenCompanion)) {
            // Requests the full pool at level 5 and keeps only entries whose tier is above the
            // player's level. Each gets 0 stock, a "locked_" id and its tier as locked, so Session
            // builds it as out of stock.
            for (ResidentTradePool.Offer entry : ResidentTradePool.residents(
                    npc, 5, stock(npc).m_128451_("Generation"))) {
                if (entry.tier() > level) {
                    result.add(new Listing("locked_" + entry.id(), entry.cost().m_41777_(),
                            ItemStack.f_41583_, locked(entry.result(), entry.tier()), 0, entry.tier()));
                }
            }
        }
        return result;
    }

    /**
     * Merchant behind one open trade menu. It sits in SESSIONS while it has a customer and removes
     * itself when the customer is set to null.
     */
    private static final class Session implements Merchant {

        private final Entity npc;
        private final int level;
        private Player customer;
        private MerchantOffers offers;
        /**
         * Listings in the same order as the offers, so an offer's index finds its id.
         */
        private List<Listing> entries;

        Session(Entity npc, Player player, int level) {
            this.npc = npc;
            this.level = level;
            this.customer = player;
        }

        /**
         * Setting null ends the session: a sorcerer head forgets its partner through
         * RoxxyInteraction.forget. The SESSIONS entry is removed only while it still points to
         * this session, so a newer session for the same NPC survives.
         */
        @Override
        public void m_7189_(@Nullable Player player) {
            this.customer = player;
            if (npc instanceof SorcererHead head) {
                head.m_7189_(player);
                if (player == null) {
                    RoxxyInteraction.forget(head);
                }
            }
            if (player == null && SESSIONS.get(npc.m_20148_()) == this) {
                SESSIONS.remove(npc.m_20148_());
            }
        }

        @Override
        public Player m_7962_() {
            return customer;
        }

        /**
         * Built once per session. A locked preview becomes a single offer that is marked out of
         * stock at once. Any other offer starts at 0 uses and takes one use per saved count,
         * capped at its stock, so stock 3 with 5 saved uses shows 3.
         */
        @Override
        public MerchantOffers m_6616_() {
            if (offers == null) {
                offers = new MerchantOffers();
                CompoundTag used = stock(npc).m_128469_("Uses");
                entries = listings(npc, level, customer);
                for (Listing entry : entries) {
                    if (entry.locked > 0) {
                        MerchantOffer locked = new MerchantOffer(
                                entry.cost.m_41777_(), entry.costB.m_41777_(),
                                entry.result.m_41777_(), 0, 1, 0, 0.0F);
                        locked.m_45381_();
                        offers.add(locked);
                        continue;
                    }
                    MerchantOffer offer = new MerchantOffer(
                            entry.cost.m_41777_(), entry.costB.m_41777_(), entry.result.m_41777_(),
                            entry.stock, 0, 0.0F);
                    int count = used.m_128451_(entry.id);
                    for (int n = 0; n < Math.min(entry.stock, count); n++) {
                        offer.m_45374_();
                    }
                    offers.add(offer);
                }
            }
            return offers;
        }

        @Override
        public void m_6255_(MerchantOffers offers) {
            this.offers = offers;
        }

        /**
         * Runs after each completed trade. It grants the guide flag for specialists and shows the
         * barmaid's wink for 80.
         */
        @Override
        public void m_6996_(MerchantOffer offer) {
            if (npc instanceof SchoolSpecialist && customer instanceof ServerPlayer buyer) {
                GuideFlags.grant(buyer, "akane_trade");
            }
            if (npc instanceof Barmaid) {
                FaceExpressions.show(npc, FaceExpression.WINK, 80);
            }
            // The day test reads the raw tag before stock(npc) rolls it over. After the rollover
            // Traded is false, so the test could not tell a new day. On a new day every cached
            // offer passes through m_45372_, so the cached menu follows the cleared Uses.
            CompoundTag previous = npc.getPersistentData().m_128469_(STOCK);
            if (previous.m_128471_("Traded") && day(npc) > previous.m_128454_("TradeDay")) {
                m_6616_().forEach(MerchantOffer::m_45372_);
            }
            offer.m_45374_();
            CompoundTag data = stock(npc);
            CompoundTag uses = data.m_128469_("Uses");
            // The offer's position in the cached list gives its listing. The bounds check skips
            // offers outside entries, and the offer's current use count is saved under that
            // listing's id.
            int index = m_6616_().indexOf(offer);
            if (index >= 0 && index < entries.size()) {
                uses.m_128405_(entries.get(index).id, offer.m_45371_());
            }
            data.m_128365_("Uses", uses);
            data.m_128379_("Traded", true);
            data.m_128356_("TradeDay", day(npc));
            npc.getPersistentData().m_128365_(STOCK, data);
            if (npc instanceof SorcererHead head) {
                head.voiceReaction();
            } else {
                // Other NPCs play the session's trade sound at volume 1.0 and pitch 1.1.
                npc.m_5496_(m_7596_(), 1.0F, 1.1F);
            }
        }

        /**
         * These hooks store nothing and return fixed values, so the session keeps no experience of
         * its own.
         */
        @Override
        public void m_7713_(ItemStack stack) {
        }

        @Override
        public int m_7809_() {
            return 0;
        }

        @Override
        public void m_6621_(int xp) {
        }

        @Override
        public boolean m_7826_() {
            return false;
        }

        @Override
        public SoundEvent m_7596_() {
            return npc instanceof SorcererHead head
                    ? head.m_7596_() : SoundEvents.f_12509_;
        }

        /**
         * Reports whether the NPC's level is the client side.
         */
        @Override
        public boolean m_183595_() {
            return npc.m_9236_().f_46443_;
        }
    }

    /**
     * Only the END phase runs. It loops over a copy because closing a session removes it from
     * SESSIONS.
     */
    @SubscribeEvent
    public static void tick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        for (Session session : List.copyOf(SESSIONS.values())) {
            Entity npc = session.npc;
            Player p = session.customer;
            // A session whose customer is not a server player is skipped and stays in the map.
            if (!(p instanceof ServerPlayer player)) {
                continue;
            }
            CompoundTag n = npc.getPersistentData().m_128469_(STOCK);
            // dawn means a new day has begun since the last trade. It closes the menu, so stock is
            // never traded across the rollover.
            boolean dawn = n.m_128471_("Traded") && day(npc) > n.m_128454_("TradeDay");
            // Closes when the NPC dies, changes level or drifts out of range. It also closes when
            // the customer dies or leaves the merchant menu, when the mob has a target, when the
            // living NPC's f_20916_ counter is above zero, or at dawn.
            if (!npc.m_6084_() || npc.m_9236_() != p.m_9236_() || npc.m_20280_(p) > 64.0D
                    || !p.m_6084_()
                    || !(p.f_36096_ instanceof MerchantMenu)
                    || npc instanceof Mob mob && mob.m_5448_() != null
                    || npc instanceof LivingEntity living && living.f_20916_ > 0
                    || dawn) {
                player.m_6915_();
                if (dawn) {
                    // Applies the rollover now, so the next open sees the new generation and
                    // cleared uses.
                    stock(npc);
                    player.m_213846_(Component.m_237113_("Fresh trading stock is available."));
                }
                session.m_7189_(null);
            } else {
                // While the session stays open, a mob's navigation call runs and it is turned to
                // face the customer on each tick.
                if (npc instanceof Mob mob) {
                    mob.m_21573_().m_26573_();
                    mob.m_21563_().m_24960_(p, 30.0F, 30.0F);
                }
                if (npc instanceof SorcererHead head) {
                    RoxxyInteraction.inventory(head, player);
                    head.holdPosition();
                }
            }
        }
    }

    /**
     * Sessions hold entity and player references, and clearing them on stop keeps none alive for a
     * later server start in the same process.
     */
    @SubscribeEvent
    public static void stopped(ServerStoppedEvent event) {
        SESSIONS.clear();
    }

    private GuildTrades() {
    }
}

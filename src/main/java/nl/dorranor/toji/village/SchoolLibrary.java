/*
 * Runs a library for the mod's school. Right-clicks on marked lecterns, chiseled bookshelves, a
 * door and return spots, and on the librarian, are routed to the catalogue, borrow, return and
 * vault handlers, and /toji_library lists, searches or finds books. Loans live as a Loans list in
 * the player's compound from SchoolLife.record, next to the NextLoan counter, Stamps, Stars and a
 * Read bitmask. Each copy carries its book index and loan id in item NBT so giveBack can match it.
 * Fixtures are found through live SchoolLife.MARKERS, told apart by kind and index. The server
 * tick drives three sets of static state, all cleared when the server stops: flying displays from
 * find, timed closing of opened vault doors, and rings of floating books around atrium markers.
 */
package nl.dorranor.toji.village;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Marker;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ChiseledBookShelfBlock;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.LecternBlock;
import net.minecraft.world.level.block.entity.LecternBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * The Grand Library: book loans, the catalogue lectern, the vault door, and the
 * flying and orbiting book displays.
 *
 * <p>A loan is a written book carrying a loan id and a due date in game days.
 * Returning it on time earns a stamp. {@code find} sends a glowing book from the
 * catalogue to its shelf, where it hovers for a while before it disappears.
 */
@Mod.EventBusSubscriber(modid = "tojisurvival")
public final class SchoolLibrary {

    /** Book index = row in the catalogue. Translation keys are book.tojisurvival.&lt;key&gt;.[1..2]. */
    public static final String[] BOOKS = {
            "cursed_energy", "domains", "binding_vows", "curse_grades",
            "reverse_technique", "black_flash", "twenty_fingers", "society_history",
            "panda_notes", "prison_realm", "malevolent_shrine", "vessels"
    };

    // English titles: the written book's title and part of the search text.
    static final String[] TITLE_EN = {
            "Cursed Energy for Beginners", "On Domains", "The Fine Print of Binding Vows",
            "Field Guide to Curses", "Healing Backwards",
            "Black Flash: Sparks of Genius", "Twenty Fingers", "A History of the Society",
            "Panda's Notebook", "The Prison Realm (Restricted)",
            "Malevolent Shrine (Restricted)", "On Vessels (Restricted)"
    };
    /** Extra search words per book, English and Dutch. */
    static final String[] WORDS = {
            "energy energie emotion emotie basics beginners vervloekt",
            "domain domein expansion barrier barriere",
            "vow belofte gelofte binding restriction beperking",
            "curse vloek grade graad spider spin phantom ravager bestiary bestiarium veldgids",
            "reverse heal healing genezen achteruit",
            "black flash zwart punch stoot vonk",
            "sukuna finger vinger vingers king koning twenty twintig",
            "society history geschiedenis roxxy guild inn herberg dojo",
            "panda notes notities notitieboek",
            "prison realm gevangenis",
            "malevolent shrine domain sukuna schrijn",
            "vessel vessels vinger finger trial proef"
    };
    /** Dutch titles, searched alongside the English ones. */
    static final String[] TITLE_NL = {
            "Vervloekte energie voor beginners", "Over domains", "De kleine lettertjes van Binding Vows",
            "Veldgids voor vloeken", "Achteruit genezen", "Black Flash: vonken van genialiteit",
            "Twintig vingers", "Geschiedenis van de Society", "Panda's notitieboek",
            "Het Prison Realm (verboden)", "Malevolent Shrine (verboden)", "Over vessels (verboden)"
    };
    /**
     * Floor of each book, indexed like BOOKS; the values 0 to 3 pick the catalogue page a book
     * appears on and the floor name that find and list show, e.g. the book at index 9 sits on
     * floor 3.
     */
    static final int[] FLOOR = {0, 1, 1, 2, 0, 1, 2, 0, 0, 3, 3, 3};
    /** Books at or above this index are restricted. */
    public static final int FORBIDDEN = 9;
    /**
     * Number of pages in every copy; copy builds page keys title(book) plus ".1" up to ".2", so
     * raising it needs matching translation entries.
     */
    public static final int PAGES = 2;
    /**
     * Cap on open loans per player, checked in borrow after the restricted and duplicate checks,
     * and shown on the catalogue card.
     */
    public static final int MAX_LOANS = 3;
    /**
     * Loan length in game days: a book borrowed on day 10 is due on day 13, and giveBack counts it
     * late only from day 14.
     */
    public static final int LOAN_DAYS = 3;

    /**
     * Item NBT keys: BOOK holds the index that bookOf reads, and LOAN holds the loan id that
     * giveBack matches against the Loans list; a copy without LOAN reads back as id 0 and never
     * matches.
     */
    public static final String BOOK = "TojiLibraryBook", LOAN = "TojiLoan";

    static boolean forbidden(int book) { return book >= FORBIDDEN; }
    /** "book.tojisurvival.&lt;key&gt;" */
    static String title(int book) { return "book.tojisurvival." + BOOKS[book]; }
    /**
     * Serializes a chat component to JSON text, the form in which written-book pages and lore
     * lines are stored.
     */
    static String json(Component c) { return Component.Serializer.m_130703_(c); }

    /** A copy of a book, written and signed by the Grand Library, optionally carrying a loan. */
    public static ItemStack copy(int book, int loan, long due) {
        // Pages and name are translation keys rather than text, so the book reads in each client's
        // language.
        ItemStack stack = new ItemStack(Items.f_42615_);
        CompoundTag tag = stack.m_41784_();
        tag.m_128359_("title", TITLE_EN[book]);
        tag.m_128359_("author", "Grand Library");
        // Marks the pages as already resolved so the game does not resolve their components again
        // when the book is opened.
        tag.m_128379_("resolved", true);
        ListTag pages = new ListTag();
        for (int i = 1; i <= PAGES; i++)
            pages.add(StringTag.m_129297_(json(Component.m_237115_(title(book) + "." + i))));
        tag.m_128365_("pages", pages);
        // The book index is always stored; the loan id only for real loans, whose ids start at 1,
        // so copies made with loan 0 carry no LOAN tag.
        tag.m_128405_(BOOK, book);
        if (loan > 0) tag.m_128405_(LOAN, loan);
        // Show the translated title as the item name; restricted books in purple.
        stack.m_41714_(Component.m_237115_(title(book))
                .m_130938_(st -> st.m_131155_(false)
                        .m_131140_(forbidden(book) ? ChatFormatting.DARK_PURPLE : ChatFormatting.GOLD)));
        // Lore gets one gray italic line, plus a yellow due-day line when the copy is a loan.
        ListTag lore = new ListTag();
        lore.add(StringTag.m_129297_(json(Component.m_237115_("message.tojisurvival.library.lore")
                .m_130938_(st -> st.m_131155_(true).m_131140_(ChatFormatting.GRAY)))));
        if (loan > 0)
            lore.add(StringTag.m_129297_(json(Component.m_237110_("message.tojisurvival.library.due", due)
                    .m_130938_(st -> st.m_131155_(false).m_131140_(ChatFormatting.YELLOW)))));
        // The lore list goes into the display compound, next to the custom name set above.
        stack.m_41698_("display").m_128365_("Lore", lore);
        return stack;
    }

    /**
     * Returns the stored index for a written book whose tag has an int BOOK entry, and -1 for any
     * other item, an untagged stack or a missing entry; callers treat any value of 0 or more as a
     * library book.
     */
    public static int bookOf(ItemStack stack) {
        return stack.m_150930_(Items.f_42615_) && stack.m_41782_()
                && stack.m_41783_().m_128425_(BOOK, Tag.TAG_INT) ? stack.m_41783_().m_128451_(BOOK) : -1;
    }

    // ------------------------------------------------------------------ records

    static List<CompoundTag> loans(Player p) {
        // Copies the compounds of the record's Loans list into a new Java list; with no Loans
        // entry the result is empty.
        List<CompoundTag> out = new ArrayList<>();
        ListTag list = SchoolLife.record(p).m_128437_("Loans", Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) out.add(list.m_128728_(i));
        return out;
    }

    /**
     * Current day number of the player's level, taken from its day time through SchoolLife.day;
     * due dates and lateness are compared in these units.
     */
    static long today(ServerPlayer p) { return SchoolLife.day(p.m_284548_().m_46468_()); }

    // --------------------------------------------------------------- catalogue book

    public static ItemStack catalogue(ServerPlayer p) {
        // Built fresh per player: page one is a card with the player's Stamps, Stars, open loans
        // and MAX_LOANS, followed by one page per floor.
        ItemStack stack = new ItemStack(Items.f_42615_);
        CompoundTag tag = stack.m_41784_();
        tag.m_128359_("title", "Catalogue");
        tag.m_128359_("author", "Grand Library");
        tag.m_128379_("resolved", true);
        CompoundTag r = SchoolLife.record(p);
        ListTag pages = new ListTag();
        pages.add(StringTag.m_129297_(json(Component.m_237115_("message.tojisurvival.library.catalogue.title")
                .m_130944_(ChatFormatting.DARK_PURPLE, ChatFormatting.BOLD)
                .m_7220_(Component.m_237113_("\n\n").m_130940_(ChatFormatting.RESET))
                .m_7220_(Component.m_237110_("message.tojisurvival.library.catalogue.card",
                        r.m_128451_("Stamps"), r.m_128451_("Stars"), loans(p).size(), MAX_LOANS)
                        .m_130940_(ChatFormatting.DARK_GREEN))
                .m_7220_(Component.m_237113_("\n\n"))
                .m_7220_(Component.m_237115_("message.tojisurvival.library.catalogue.how")
                        .m_130940_(ChatFormatting.BLACK)))));
        // Four floor pages, 0 to 3, matching the values in FLOOR; each lists in index order the
        // books on that floor, e.g. floor 0 gets books 0, 4, 7 and 8, each followed by a clickable
        // find link.
        for (int floor = 0; floor < 4; floor++) {
            MutableComponent page = Component.m_237115_("message.tojisurvival.library.catalogue.floor" + floor)
                    .m_130944_(ChatFormatting.DARK_PURPLE, ChatFormatting.BOLD);
            for (int b = 0; b < BOOKS.length; b++) {
                if (FLOOR[b] == floor)
                    page.m_7220_(Component.m_237113_("\n\n").m_130940_(ChatFormatting.RESET))
                            .m_7220_(Component.m_237115_(title(b)).m_130940_(ChatFormatting.BLACK))
                            .m_7220_(Component.m_237113_(" "))
                            .m_7220_(findLink(b).m_130944_(ChatFormatting.BLUE, ChatFormatting.UNDERLINE));
            }
            // A floor page is stored even when it lists no books, so page order always follows
            // floor numbers.
            pages.add(StringTag.m_129297_(json(page)));
        }
        tag.m_128365_("pages", pages);
        return stack;
    }

    /** Clickable link that runs the find command for the book. */
    static MutableComponent findLink(int b) {
        // Clicking runs /toji_library find with the book index, which the command tree hands to
        // find; hovering shows a translated hint.
        return Component.m_237115_("message.tojisurvival.library.find_link")
                .m_130938_(st -> st.m_131142_(new ClickEvent(ClickEvent.Action.RUN_COMMAND,
                        "/toji_library find " + b))
                        .m_131144_(new HoverEvent(HoverEvent.Action.f_130831_,
                                Component.m_237115_("message.tojisurvival.library.find_hover"))));
    }

    // --------------------------------------------------------------- marker lookup

    private static Direction facing(Marker m) {
        // Horizontal direction from the marker's yaw; this rotation decides which block in front
        // of the marker counts as its fixture.
        return Direction.m_122364_(m.m_146908_());
    }

    /** The {@code kind} marker whose front faces {@code pos} (within {@code above} blocks up). */
    static Marker facingMarker(ServerLevel w, BlockPos pos, String kind, int above) {
        // Scans live markers of the given kind in the same level. A marker matches when the block
        // one step along its facing has pos's x and z, and pos is 0 to above blocks higher than
        // the marker; e.g. a marker at (10,64,5) facing north with above 2 covers (10,64..66,4).
        // The first match wins; null when none.
        for (Marker m : SchoolLife.MARKERS) {
            if (!m.m_6084_() || m.m_9236_() != w || !SchoolLife.kind(m).equals(kind)) continue;
            BlockPos ahead = m.m_20183_().m_121945_(facing(m));
            // The height check only reaches upward, so a fixture below the marker's own level
            // never matches.
            int dy = pos.m_123342_() - m.m_20183_().m_123342_();
            if (ahead.m_123341_() == pos.m_123341_() && ahead.m_123343_() == pos.m_123343_()
                    && dy >= 0 && dy <= above) return m;
        }
        return null;
    }

    /** Nearest {@code kind} marker within {@code range}, optionally also matching its index. */
    static Marker nearest(ServerLevel w, Vec3 at, String kind, double range, int index) {
        // Keeps the closest match by squared distance, starting from range squared so only markers
        // strictly closer than range count; an index of -1 accepts any index. Null when nothing is
        // in range.
        Marker best = null;
        double d = range * range;
        for (Marker m : SchoolLife.MARKERS) {
            if (!m.m_6084_() || m.m_9236_() != w || !SchoolLife.kind(m).equals(kind)) continue;
            if (index >= 0 && SchoolLife.index(m) != index) continue;
            double q = m.m_20182_().m_82557_(at);
            if (q < d) { d = q; best = m; }
        }
        return best;
    }

    // ---------------------------------------------------------------- interactions

    /** Every library interaction consumes the whole click, loan and vault outcomes included. */
    private static void consume(PlayerInteractEvent e) {
        // Cancelling with SUCCESS stops the normal handling of the click, such as opening the door
        // or using the item, and reports the interaction as handled.
        e.setCanceled(true);
        e.setCancellationResult(InteractionResult.SUCCESS);
    }

    @SubscribeEvent
    public static void click(PlayerInteractEvent.RightClickBlock e) {
        // Server side only, main hand only and never for spectators; the event fires once per
        // hand, so the hand filter keeps one click from being handled twice.
        if (e.getLevel().m_5776_() || !(e.getEntity() instanceof ServerPlayer p)
                || e.getHand() != InteractionHand.MAIN_HAND || p.m_5833_()) return;
        ServerLevel w = p.m_284548_();
        BlockPos pos = e.getPos();
        BlockState state = w.m_8055_(pos);
        // Checks run in a fixed order and the first match consumes the click: catalogue lectern,
        // shelf, vault door, then return spot. A lectern counts only if a catalogue marker faces
        // it at the same height.
        if (state.m_60734_() instanceof LecternBlock && facingMarker(w, pos, "catalogue", 0) != null) {
            openCatalogue(p, pos);
            consume(e);
            return;
        }
        Marker m;
        // Shelf markers cover the bookshelf in front of them and up to two blocks above, so one
        // marker can serve a three-high column; the marker's index is the book it holds.
        if (state.m_60734_() instanceof ChiseledBookShelfBlock
                && (m = facingMarker(w, pos, "shelf", 2)) != null) {
            shelf(p, SchoolLife.index(m));
            consume(e);
            return;
        }
        if (state.m_60713_(Blocks.f_50166_)) {
            // Doors are two blocks tall; the lower half is the block the vault marker must face
            // and the position used by vault and the closing timer.
            BlockPos lower = state.m_61143_(DoorBlock.f_52730_) == DoubleBlockHalf.UPPER ? pos.m_7495_() : pos;
            if (facingMarker(w, lower, "vault", 0) != null) {
                vault(p, lower);
                consume(e);
                return;
            }
        }
        // Reached only when no fixture matched: a library book in the main hand plus a click on a
        // block whose centre is near a return marker hands the book back.
        if (bookOf(p.m_21205_()) >= 0 && nearest(w, Vec3.m_82512_(pos), "return", 2.5, -1) != null) {
            // Return desk: any block within 2.5 blocks of a "return" marker.
            giveBack(p, p.m_21205_());
            consume(e);
        }
    }

    @SubscribeEvent
    public static void librarian(PlayerInteractEvent.EntityInteract e) {
        // Server side and main hand only. A SchoolSorcerer flagged as librarian takes a library
        // book from the main hand and swings its arm; any other target or held item lets the click
        // through unchanged.
        if (e.getLevel().m_5776_() || !(e.getEntity() instanceof ServerPlayer p)
                || e.getHand() != InteractionHand.MAIN_HAND) return;
        if (e.getTarget() instanceof SchoolSorcerer n && n.librarian() && bookOf(p.m_21205_()) >= 0) {
            giveBack(p, p.m_21205_());
            n.m_21011_(InteractionHand.MAIN_HAND, true);
            consume(e);
        }
    }

    // --------------------------------------------------------------------- books

    /** Right-click a lectern: a fresh catalogue is placed on it and opened for the player. */
    public static void openCatalogue(ServerPlayer p, BlockPos pos) {
        // A new catalogue replaces the lectern's book on every open, so the card always shows
        // current stamps, stars and loan count. A position without a lectern block entity is
        // ignored.
        ServerLevel w = p.m_284548_();
        if (!(w.m_7702_(pos) instanceof LecternBlockEntity lectern)) return;
        lectern.m_59536_(catalogue(p));
        BlockState state = w.m_8055_(pos);
        // If the lectern block does not yet show a book, its state is switched to the has-book
        // form before the menu is opened for the player.
        if (!state.m_61143_(LecternBlock.f_54467_)) LecternBlock.m_269306_(null, w, pos, state, true);
        p.m_5893_(lectern);
    }

    /** A shelf marker: take the book it holds, or return that exact book to its slot. */
    static void shelf(ServerPlayer p, int book) {
        // Indexes outside BOOKS are ignored. Holding exactly this shelf's book returns it; holding
        // anything else, including a different library book, tries to borrow.
        if (book < 0 || book >= BOOKS.length) return;
        ItemStack carried = p.m_21205_();
        if (bookOf(carried) == book) giveBack(p, carried);
        else borrow(p, book);
    }

    /** Borrow a book off the shelf. */
    public static boolean borrow(ServerPlayer p, int book) {
        // Checks run in order: restricted book without SchoolLife.access, this book already on
        // loan, then MAX_LOANS reached. Each failure sends a yellow message with a sound and
        // returns false without changing the record.
        CompoundTag r = SchoolLife.record(p);
        ListTag list = r.m_128437_("Loans", Tag.TAG_COMPOUND);
        if (forbidden(book) && !SchoolLife.access(p)) {
            deny(p, "message.tojisurvival.library.borrow.restricted");
            return false;
        }
        for (int i = 0; i < list.size(); i++)
            if (list.m_128728_(i).m_128451_("Book") == book) {
                deny(p, "message.tojisurvival.library.borrow.twice");
                return false;
            }
        if (list.size() >= MAX_LOANS) {
            deny(p, "message.tojisurvival.library.borrow.full");
            return false;
        }
        // Loan ids count up per player from NextLoan, so the first loan is 1; ids are not reused,
        // which lets giveBack tell a returned copy from another copy of the same book.
        int id = r.m_128451_("NextLoan") + 1;
        r.m_128405_("NextLoan", id);
        long due = today(p) + LOAN_DAYS;
        CompoundTag loan = new CompoundTag();
        loan.m_128405_("Book", book);
        loan.m_128405_("Id", id);
        loan.m_128356_("Due", due);
        list.add(loan);
        // The list is written back so that a Loans list that was absent from the record before
        // gets stored too.
        r.m_128365_("Loans", list);

        ItemStack copy = copy(book, id, due);
        // If the inventory has no room, the copy is dropped at the player instead.
        if (!p.m_150109_().m_36054_(copy)) p.m_36176_(copy, false);
        p.m_284548_().m_5594_(null, p.m_20183_(), SoundEvents.f_11713_, SoundSource.PLAYERS, 1.0F, 1.0F);
        p.m_213846_(Component.m_237110_("message.tojisurvival.library.borrow.ok",
                Component.m_237115_(title(book)), due).m_130940_(ChatFormatting.GREEN));
        return true;
    }

    /**
     * Shared refusal feedback for borrow: a yellow chat message and a short sound at the player's
     * position.
     */
    private static void deny(ServerPlayer p, String key) {
        p.m_213846_(Component.m_237115_(key).m_130940_(ChatFormatting.YELLOW));
        p.m_284548_().m_5594_(null, p.m_20183_(), SoundEvents.f_12507_, SoundSource.NEUTRAL, 0.6F, 1.2F);
    }

    /**
     * Return a book in hand. The book is always taken; a loan that matches it closes
     * (stamping the record when it is on time).
     *
     * @return 2 = returned on time and stamped, 1 = late (no stamp), 0 = no matching loan,
     *         -1 = not a library book
     */
    public static int giveBack(ServerPlayer p, ItemStack stack) {
        // Returns -1 before touching the record or the stack when the stack is not a library book.
        int book = bookOf(stack);
        if (book < 0) return -1;
        // A copy without a LOAN tag gives id 0; the id > 0 test below then skips every entry, so
        // such books are taken without closing a loan.
        int id = stack.m_41783_().m_128451_(LOAN);
        CompoundTag r = SchoolLife.record(p);
        ListTag list = r.m_128437_("Loans", Tag.TAG_COMPOUND);
        CompoundTag loan = null;
        for (int i = 0; i < list.size(); i++)
            if (id > 0 && list.m_128728_(i).m_128451_("Id") == id) {
                loan = list.m_128728_(i);
                // Removes the first loan with this id and stops, so the loop never continues over
                // a list it has just shortened.
                list.remove(i);
                break;
            }
        r.m_128365_("Loans", list);
        // One item is taken from the stack whether or not a loan matched.
        stack.m_41774_(1);
        p.m_284548_().m_5594_(null, p.m_20183_(), SoundEvents.f_11714_, SoundSource.PLAYERS, 1.0F, 1.0F);
        if (loan == null) {
            p.m_213846_(Component.m_237115_("message.tojisurvival.library.return.unknown")
                    .m_130940_(ChatFormatting.GRAY));
            return 0;
        }
        // Late means today is past the due day; returning on the due day still counts as on time.
        // A late return closes the loan but adds no stamp.
        if (today(p) > loan.m_128454_("Due")) {
            p.m_213846_(Component.m_237115_("message.tojisurvival.library.return.late")
                    .m_130940_(ChatFormatting.YELLOW));
            return 1;
        }
        // On-time return: one stamp and 20 experience points.
        r.m_128405_("Stamps", r.m_128451_("Stamps") + 1);
        p.m_6756_(20);
        p.m_213846_(Component.m_237110_("message.tojisurvival.library.return.ok", r.m_128451_("Stamps"))
                .m_130940_(ChatFormatting.GREEN));
        // Fires only on the return that brings Stamps to exactly 3, and only while Stars is below
        // 3.
        if (r.m_128451_("Stamps") == 3 && r.m_128451_("Stars") < 3)
            p.m_213846_(Component.m_237115_("message.tojisurvival.library.vault.earned")
                    .m_130940_(ChatFormatting.LIGHT_PURPLE));
        return 2;
    }

    /** Reading a book the first time gives XP; restricted books also darken the view and whisper. */
    @SubscribeEvent
    public static void read(PlayerInteractEvent.RightClickItem e) {
        // Fires for every right-click with a library book, server side only. Read is an int
        // bitmask with bit n for book n, e.g. reading book 3 on a fresh record stores 8; a set bit
        // ends the handler, so each book rewards a player once.
        if (e.getLevel().m_5776_() || !(e.getEntity() instanceof ServerPlayer p)) return;
        int book = bookOf(e.getItemStack());
        if (book < 0) return;
        CompoundTag r = SchoolLife.record(p);
        int mask = r.m_128451_("Read");
        if ((mask & (1 << book)) != 0) return;
        r.m_128405_("Read", mask | (1 << book));
        // Restricted books give 40 XP, the others 12.
        int xp = forbidden(book) ? 40 : 12;
        p.m_6756_(xp);
        p.m_213846_(Component.m_237110_("message.tojisurvival.library.read",
                Component.m_237115_(title(book)), xp).m_130940_(ChatFormatting.AQUA));
        if (forbidden(book)) {
            // The effect lasts 80 ticks at amplifier 0, not ambient and without visible particles.
            p.m_7292_(new MobEffectInstance(MobEffects.f_216964_, 80, 0, false, false));
            p.m_284548_().m_5594_(null, p.m_20183_(), SoundEvents.f_215750_, SoundSource.PLAYERS, 0.25F, 0.6F);
            p.m_213846_(Component.m_237115_("message.tojisurvival.library.read.whisper")
                    .m_130944_(ChatFormatting.DARK_PURPLE, ChatFormatting.ITALIC));
        }
    }

    // --------------------------------------------------------------------- vault

    private static final Map<BlockPos, Long> CLOSE = new HashMap<>();
    /**
     * CLOSE maps a door's lower position to the game time at which tick should shut it; closeLevel
     * is the level those positions and times are read in, set by the latest successful vault open.
     */
    private static ServerLevel closeLevel;

    /**
     * Only players passing SchoolLife.access get the door opened; others get a red message with
     * the stamps and stars still missing, each floored at 0, e.g. 1 stamp and 4 stars gives 2 and
     * 0. Returns whether the door was opened.
     */
    static boolean vault(ServerPlayer p, BlockPos lower) {
        ServerLevel w = p.m_284548_();
        BlockState state = w.m_8055_(lower);
        if (!(state.m_60734_() instanceof DoorBlock door)) return false;
        if (!SchoolLife.access(p)) {
            CompoundTag r = SchoolLife.record(p);
            p.m_213846_(Component.m_237110_("message.tojisurvival.library.vault.denied",
                    Math.max(0, 3 - r.m_128451_("Stamps")), Math.max(0, 3 - r.m_128451_("Stars")))
                    .m_130940_(ChatFormatting.RED));
            w.m_5594_(null, lower, SoundEvents.f_12055_, SoundSource.BLOCKS, 0.6F, 0.6F);
            return false;
        }
        // The door is set open rather than toggled, so a second click while it is open only
        // reschedules the close time.
        door.m_153165_(p, w, state, lower, true);
        // An immutable copy is used as key, so later reuse of the caller's position object cannot
        // change the map entry.
        CLOSE.put(lower.m_7949_(), w.m_46467_() + 80); // iron door, four seconds, then it shuts itself
        closeLevel = w;
        p.m_5661_(Component.m_237115_("message.tojisurvival.library.vault.open")
                .m_130940_(ChatFormatting.LIGHT_PURPLE), true);
        return true;
    }

    // ------------------------------------------------------------------- flights

    private static final class Flight {
        /**
         * The display entity stays where it spawned, at origin; its motion comes from changing the
         * transformation's translation relative to origin.
         */
        final Display.ItemDisplay book;
        final Vec3 origin;
        /**
         * Waypoints from start to shelf. leg is the index of the waypoint being flown to, legStart
         * and legEnd are game times bounding that leg, and hoverUntil stays 0 while flying, then
         * holds the game time of removal.
         */
        final List<Vec3> points;
        int leg;
        long legStart, legEnd, hoverUntil;

        Flight(Display.ItemDisplay book, Vec3 origin, List<Vec3> points) {
            this.book = book;
            this.origin = origin;
            this.points = points;
        }
    }

    /**
     * Active flights, advanced each server tick and dropped once their display entity is removed.
     */
    private static final List<Flight> FLIGHTS = new ArrayList<>();

    static int flights() { return FLIGHTS.size(); }

    /** The newest flying book, or null. */
    static Display.ItemDisplay lastFlight() {
        // find appends, so the last entry is the newest flight.
        return FLIGHTS.isEmpty() ? null : FLIGHTS.get(FLIGHTS.size() - 1).book;
    }

    /** Find: a glowing book flies from the catalogue (or the player) to its shelf. */
    public static boolean find(ServerPlayer p, int book) {
        // Needs an atrium marker within 56 blocks of the player, else a message and false; then
        // the shelf marker whose index equals the book, within 72 blocks of that atrium, else
        // false with no message.
        ServerLevel w = p.m_284548_();
        Marker atrium = nearest(w, p.m_20182_(), "atrium", 56, -1);
        if (atrium == null) {
            p.m_213846_(Component.m_237115_("message.tojisurvival.library.find.none")
                    .m_130940_(ChatFormatting.YELLOW));
            return false;
        }
        Marker shelf = nearest(w, atrium.m_20182_(), "shelf", 72, book);
        if (shelf == null) return false;
        Marker cat = nearest(w, p.m_20182_(), "catalogue", 10, -1);
        // Start point: with a catalogue marker within 10 blocks, 0.8 blocks in front of that
        // marker; otherwise 1.2 blocks along the player's look from the eyes.
        Vec3 start = cat != null
                ? cat.m_20182_().m_82549_(Vec3.m_82528_(facing(cat).m_122436_()).m_82490_(0.8))
                        .m_82520_(0, 1.5, 0) // over the lectern
                : p.m_146892_().m_82549_(p.m_20154_().m_82490_(1.2));
        Vec3 end = shelf.m_20182_().m_82549_(Vec3.m_82528_(facing(shelf).m_122436_()).m_82490_(0.35))
                .m_82520_(0, 1.45, 0); // just in front of the shelf
        // Only the atrium's x and z are used; detour heights come from the endpoints.
        Vec3 hub = new Vec3(atrium.m_20185_(), 0, atrium.m_20189_());
        List<Vec3> points = new ArrayList<>();
        points.add(start);
        // Four waypoints when the height changes by more than 2.5 or the straight line is longer
        // than 14, e.g. start y 65 and end y 72; otherwise only start and end. The detour climbs
        // above the hub to start height plus 1.2, then drops to end height plus 0.6.
        if (Math.abs(end.f_82480_ - start.f_82480_) > 2.5 || start.m_82554_(end) > 14) {
            // long or steep trips detour through the atrium
            points.add(new Vec3(hub.f_82479_, start.f_82480_ + 1.2, hub.f_82481_));
            points.add(new Vec3(hub.f_82479_, end.f_82480_ + 0.6, hub.f_82481_));
        }
        points.add(end);

        // Display data: an enchanted book item with the fixed transform, brightness from
        // SkyShow.light(15, 15), a glow colour override, and an initial pose scaled to 0.8 and
        // turned by the player's yaw.
        CompoundTag nbt = new CompoundTag();
        CompoundTag item = new CompoundTag();
        item.m_128359_("id", "minecraft:enchanted_book");
        item.m_128344_("Count", (byte) 1);
        nbt.m_128365_("item", item);
        nbt.m_128359_("item_display", "fixed");
        nbt.m_128365_("brightness", SkyShow.light(15, 15));
        nbt.m_128405_("glow_color_override", 0xC9A6FF);
        nbt.m_128365_("transformation", SkyShow.transform(new Vector3f(),
                new Quaternionf().rotateY(-p.m_146908_() * 0.017453292F), new Vector3f(0.8F)));
        Display.ItemDisplay d = SkyShow.display(w, EntityType.f_268643_, start, 0, nbt);
        // If SkyShow.display returns null, no flight is recorded and find reports false.
        if (d == null) return false;
        d.m_146915_(true); // glint
        Flight f = new Flight(d, start, points);
        // The first leg is not started yet: legEnd six ticks ahead makes fly begin moving six
        // ticks later, and until then leg stays 0 and the trail sits at the start point.
        f.legEnd = w.m_46467_() + 6;
        f.legStart = w.m_46467_();
        FLIGHTS.add(f);
        w.m_6263_(null, start.f_82479_, start.f_82480_, start.f_82481_, SoundEvents.f_144243_,
                SoundSource.BLOCKS, 1.2F, 1.2F);
        p.m_213846_(Component.m_237110_("message.tojisurvival.library.find.flying",
                Component.m_237115_(title(book)),
                Component.m_237115_("message.tojisurvival.library.catalogue.floor" + FLOOR[book]))
                .m_130940_(ChatFormatting.LIGHT_PURPLE));
        return true;
    }

    /** Advance one flight: start the next leg, hover at the shelf, then remove the book. */
    private static void fly(Flight f, long now) {
        // Each flight runs on its own display's level and game time.
        ServerLevel w = (ServerLevel) f.book.m_9236_();
        if (f.hoverUntil == 0) {
            // Legs only change once the current one's time is up: then either the next leg starts
            // or, past the last waypoint, hovering begins.
            if (now >= f.legEnd) {
                if (f.leg < f.points.size() - 1) {
                    Vec3 from = f.points.get(f.leg);
                    f.leg++;
                    Vec3 to = f.points.get(f.leg);
                    // Leg duration is 2.4 ticks per block with a minimum of 8, e.g. 10 blocks take
                    // 24 ticks and 2 blocks take 8.
                    int dur = Math.max(8, (int) (from.m_82554_(to) * 2.4));
                    // The translation is the target point minus origin; with start_interpolation 0
                    // the client moves from the previous transformation to this one over dur
                    // ticks, starting at once.
                    Vec3 off = to.m_82546_(f.origin);
                    // Turns the book about Y toward the horizontal direction of travel.
                    Quaternionf spin = new Quaternionf().rotateY(
                            (float) Math.atan2(to.f_82479_ - from.f_82479_, to.f_82481_ - from.f_82481_));
                    CompoundTag nbt = new CompoundTag();
                    nbt.m_128365_("transformation", SkyShow.transform(
                            new Vector3f((float) off.f_82479_, (float) off.f_82480_, (float) off.f_82481_),
                            spin, new Vector3f(0.8F)));
                    nbt.m_128405_("start_interpolation", 0);
                    nbt.m_128405_("interpolation_duration", dur);
                    SkyShow.set(f.book, nbt);
                    f.legStart = now;
                    f.legEnd = now + dur;
                } else {
                    // Past the last waypoint; a non-zero hoverUntil stops all further leg
                    // handling.
                    f.hoverUntil = now + 240; // hover twelve seconds at the shelf
                    Vec3 at = f.points.get(f.points.size() - 1);
                    w.m_6263_(null, at.f_82479_, at.f_82480_, at.f_82481_,
                            SoundEvents.f_276532_, SoundSource.BLOCKS, 1.2F, 1.4F);
                }
            }
        }
        // Trail position: interpolated between the current leg's endpoints.
        Vec3 at;
        // Trail particles follow the flying book: t is the elapsed share of the leg, clamped to
        // 0..1 with a divisor of at least 1, e.g. legStart 100, legEnd 124 and now 112 give t 0.5,
        // halfway. Before the first leg the trail stays at the first point; while hovering, at the
        // last.
        if (f.hoverUntil == 0 && f.leg > 0) {
            Vec3 from = f.points.get(f.leg - 1);
            Vec3 to = f.points.get(f.leg);
            double t = Mth.m_14008_((double) (now - f.legStart) / Math.max(1, f.legEnd - f.legStart), 0.0, 1.0);
            at = from.m_82549_(to.m_82546_(from).m_82490_(t));
        } else {
            at = f.points.get(f.hoverUntil == 0 ? 0 : f.points.size() - 1);
        }
        w.m_8767_(ParticleTypes.f_123809_, at.f_82479_, at.f_82480_, at.f_82481_, 4, 0.2, 0.2, 0.2, 0.6);
        if (f.hoverUntil > 0) {
            // While hovering: extra particles every half second, then removal when time is up.
            if (now % 10 == 0) w.m_8767_(ParticleTypes.f_123810_, at.f_82479_, at.f_82480_, at.f_82481_,
                    2, 0.25, 0.25, 0.25, 0.01);
            // Removing the entity ends the flight: tick sees it removed on the next pass and drops
            // it from FLIGHTS.
            if (now >= f.hoverUntil) SkyShow.remove(f.book);
        }
    }

    // --------------------------------------------------------------- display orbits

    private static final class Orbit {
        /**
         * One ring of floating books per atrium marker; seen is the last game time a player was
         * near, and step counts pose changes.
         */
        final Marker atrium;
        final List<Display.ItemDisplay> books = new ArrayList<>();
        long seen;
        int step;

        Orbit(Marker a) { atrium = a; }
    }

    /**
     * Keyed by marker object; an entry goes when no player has been near for over 100 ticks or
     * when its marker is no longer alive.
     */
    private static final Map<Marker, Orbit> ORBITS = new HashMap<>();

    /** Floating books currently alive. */
    static int floating() {
        // Sums over all rings; a ring holds fewer than eight books when some displays failed to
        // spawn.
        int n = 0;
        for (Orbit o : ORBITS.values()) n += o.books.size();
        return n;
    }

    /**
     * Item ids cycled over the eight ring slots, so each appears twice.
     */
    private static final String[] FLOATERS =
            {"enchanted_book", "book", "written_book", "writable_book"};

    private static boolean inLibrary(ServerLevel w, Marker atrium) {
        // True when any player in the level is under 24 blocks from the atrium horizontally and
        // between 18 below and 10 above it, both bounds exclusive.
        for (ServerPlayer p : w.m_6907_()) {
            double dx = p.m_20185_() - atrium.m_20185_(), dz = p.m_20189_() - atrium.m_20189_();
            double dy = p.m_20186_() - atrium.m_20186_();
            if (dx * dx + dz * dz < 24 * 24 && dy > -18 && dy < 10) return true;
        }
        return false;
    }

    /**
     * Creates the ring the first time a player is near, re-poses it every 40 game ticks while
     * someone stays, and removes it once nobody has been near for over 100 ticks.
     */
    private static void orbit(Marker atrium, long now) {
        ServerLevel w = (ServerLevel) atrium.m_9236_();
        Orbit o = ORBITS.get(atrium);
        if (inLibrary(w, atrium)) {
            if (o == null) {
                o = new Orbit(atrium);
                ORBITS.put(atrium, o);
                // Eight displays at the atrium's x and z, spawned 11.5, 9.1, 6.7 and 4.3 blocks
                // below it in a cycle of four; ring(i, 0) then offsets each one to its slot on the
                // circle.
                for (int i = 0; i < 8; i++) {
                    CompoundTag nbt = new CompoundTag();
                    CompoundTag item = new CompoundTag();
                    item.m_128359_("id", "minecraft:" + FLOATERS[i % FLOATERS.length]);
                    item.m_128344_("Count", (byte) 1);
                    nbt.m_128365_("item", item);
                    nbt.m_128359_("item_display", "fixed");
                    nbt.m_128365_("brightness", SkyShow.light(13, 15));
                    nbt.m_128365_("transformation", ring(i, 0));
                    Display.ItemDisplay d = SkyShow.display(w, EntityType.f_268643_,
                            new Vec3(atrium.m_20185_(), atrium.m_20186_() - 11.5 + (i % 4) * 2.4, atrium.m_20189_()),
                            0, nbt);
                    // Displays that fail to spawn are left out; later loops go by o.books.size().
                    if (d != null) o.books.add(d);
                }
            }
            o.seen = now;
            // Pose changes are keyed to level game time, so they land on multiples of 40; each new
            // pose is interpolated over 40 ticks, so one move ends as the next begins.
            if (now % 40 == 0) {
                o.step++;
                for (int i = 0; i < o.books.size(); i++) {
                    CompoundTag nbt = new CompoundTag();
                    nbt.m_128365_("transformation", ring(i, o.step));
                    nbt.m_128405_("start_interpolation", 0);
                    nbt.m_128405_("interpolation_duration", 40); // two seconds to the next pose
                    SkyShow.set(o.books.get(i), nbt);
                }
            }
        } else if (o != null && now - o.seen > 100) { // nobody nearby for five seconds: remove the books
            o.books.forEach(SkyShow::remove);
            ORBITS.remove(atrium);
        }
    }

    /** Pose of ring slot i at the given step; even slots turn one way, odd slots the other. */
    private static CompoundTag ring(int i, int step) {
        // Slot i starts at i*45 degrees and moves 14 degrees per step, forward for even slots and
        // backward for odd ones; e.g. at step 1 slot 0 is at 14 and slot 1 at 31 degrees. Each
        // book sits on a 3.6-block circle with a bob within 0.18 up or down, and its Y rotation
        // follows its angle, with a slight X tilt.
        double a = Math.toRadians(i * 45 + (i % 2 == 0 ? 1 : -1) * step * 14);
        float r = 3.6F;
        float bob = (float) Math.sin(step * 0.7 + i) * 0.18F; // small vertical bob
        Quaternionf rot = new Quaternionf().rotateY((float) (-a + 1.5707963267948966)).rotateX(0.25F);
        return SkyShow.transform(
                new Vector3f((float) Math.cos(a) * r, bob, (float) Math.sin(a) * r),
                rot, new Vector3f(0.9F));
    }

    @SubscribeEvent
    public static void tick(TickEvent.ServerTickEvent e) {
        // Runs once per server tick in the END phase, in three parts: flights, vault doors, atrium
        // rings.
        if (e.phase != TickEvent.Phase.END) return;
        // Iterates a copy so finished flights can be removed from FLIGHTS inside the loop.
        if (!FLIGHTS.isEmpty())
            for (Flight f : List.copyOf(FLIGHTS)) {
                if (f.book.m_213877_()) {
                    FLIGHTS.remove(f);
                    continue;
                }
                fly(f, f.book.m_9236_().m_46467_());
            }
        // Due entries are always removed; the door is shut only if the block there is still a door
        // and still open, so a door already closed or gone just drops its entry.
        if (closeLevel != null && !CLOSE.isEmpty()) {
            long now = closeLevel.m_46467_();
            CLOSE.entrySet().removeIf(c -> {
                if (now < c.getValue()) return false;
                BlockState st = closeLevel.m_8055_(c.getKey());
                if (st.m_60734_() instanceof DoorBlock d && st.m_61143_(DoorBlock.f_52727_))
                    d.m_153165_(null, closeLevel, st, c.getKey(), false);
                return true;
            });
        }
        // With no ring alive, most ticks skip the atrium scan; once any ring exists the scan runs
        // every tick, so rings hit their 40-tick poses and their timeout on time.
        if (e.getServer().m_129921_() % 20 != 0 && ORBITS.isEmpty()) return;
        for (Marker m : List.copyOf(SchoolLife.MARKERS)) {
            if (!m.m_6084_() || !SchoolLife.kind(m).equals("atrium")
                    || !(m.m_9236_() instanceof ServerLevel w)) continue;
            long now = w.m_46467_();
            // Markers without a ring are looked at only when the server tick count is a multiple
            // of 20, so a ring can take up to a second to appear after a player arrives.
            if (!ORBITS.containsKey(m) && e.getServer().m_129921_() % 20 != 0) continue; // new orbits are only checked once a second
            orbit(m, now);
        }
        // Rings whose atrium marker is no longer alive lose their displays here even with players
        // near, since orbit is never called for dead markers.
        ORBITS.entrySet().removeIf(o -> {
            if (o.getKey().m_6084_()) return false;
            o.getValue().books.forEach(SkyShow::remove);
            return true;
        });
    }

    // ------------------------------------------------------------------ commands

    @SubscribeEvent
    public static void commands(RegisterCommandsEvent e) {
        // /toji_school alone reports through SchoolLife.report; /toji_school answer passes a token
        // of at least 0 and a choice from 0 to 2 to SchoolLife.answer and returns its result plus
        // one.
        e.getDispatcher().register(Commands.m_82127_("toji_school")
                .executes(c -> {SchoolLife.report(c.getSource().m_81375_()); return 1;})
                .then(Commands.m_82127_("answer")
                .then(Commands.m_82129_("token", IntegerArgumentType.integer(0))
                .then(Commands.m_82129_("choice", IntegerArgumentType.integer(0, 2))
                .executes(c -> SchoolLife.answer(c.getSource().m_81375_(),
                        IntegerArgumentType.getInteger(c, "token"),
                        IntegerArgumentType.getInteger(c, "choice")) + 1)))));
        // find accepts only indices 0 to BOOKS.length - 1, so find and copy never see an
        // out-of-range book; its command result is 1 when a flight started, else 0.
        e.getDispatcher().register(Commands.m_82127_("toji_library")
                // Bare /toji_library: every book listed in chat.
                .executes(c -> {list(c.getSource().m_81375_(), null); return 1;})
                .then(Commands.m_82127_("find")
                .then(Commands.m_82129_("book", IntegerArgumentType.integer(0, BOOKS.length - 1))
                .executes(c -> find(c.getSource().m_81375_(), IntegerArgumentType.getInteger(c, "book")) ? 1 : 0)))
                // /toji_library search <words>: matches English and Dutch titles and keywords.
                .then(Commands.m_82127_("search")
                .then(Commands.m_82129_("words", StringArgumentType.greedyString())
                .executes(c -> list(c.getSource().m_81375_(), StringArgumentType.getString(c, "words"))))));
    }

    /**
     * Lists catalogue entries in chat: translated title, floor and find-link.
     *
     * @param words search words that must all match a book's titles or keywords, or {@code null} for every book
     */
    static int list(ServerPlayer p, String words) {
        // Builds one lowercase text per book from both titles, the keywords and the key with
        // underscores as spaces, and keeps books where every non-blank search word is a substring
        // of it; e.g. "sukuna finger" matches only twenty_fingers, since malevolent_shrine lacks
        // finger and vessels lacks sukuna.
        List<Integer> hits = new ArrayList<>();
        for (int b = 0; b < BOOKS.length; b++)
            if (words == null) hits.add(b);
            else {
                String hay = (TITLE_EN[b] + " " + TITLE_NL[b] + " " + WORDS[b] + " "
                        + BOOKS[b].replace('_', ' ')).toLowerCase(java.util.Locale.ROOT);
                boolean all = true;
                for (String w : words.toLowerCase(java.util.Locale.ROOT).split("\\s+"))
                    if (!w.isBlank() && !hay.contains(w)) all = false;
                if (all) hits.add(b);
            }
        // With no hits a yellow message echoes the words and the command result is 0; otherwise
        // the result is the number of books listed.
        if (hits.isEmpty()) {
            p.m_213846_(Component.m_237110_("message.tojisurvival.library.search.none", words)
                    .m_130940_(ChatFormatting.YELLOW));
            return 0;
        }
        // A header with the hit count, then one line per book: title in purple for restricted
        // books, its floor and a find link.
        p.m_213846_(Component.m_237110_(words == null ? "message.tojisurvival.library.search.all"
                : "message.tojisurvival.library.search.found", hits.size()).m_130940_(ChatFormatting.GOLD));
        for (int b : hits)
            p.m_213846_(Component.m_237113_(" - ")
                    .m_7220_(Component.m_237115_(title(b)).m_130940_(forbidden(b)
                            ? ChatFormatting.DARK_PURPLE : ChatFormatting.WHITE))
                    .m_7220_(Component.m_237113_(" ("))
                    .m_7220_(Component.m_237115_("message.tojisurvival.library.catalogue.floor" + FLOOR[b]))
                    .m_7220_(Component.m_237113_(") "))
                    .m_7220_(findLink(b).m_130944_(ChatFormatting.AQUA, ChatFormatting.UNDERLINE)));
        return hits.size();
    }

    @SubscribeEvent
    public static void stopped(ServerStoppedEvent e) {
        // Static fields outlive a server instance within one process, so flights, rings and
        // pending door closes, which refer to entities and levels of the stopped server, are
        // dropped here.
        FLIGHTS.clear();
        ORBITS.clear();
        CLOSE.clear();
        closeLevel = null;
    }

    /**
     * Holds only static members and is never instantiated.
     */
    private SchoolLibrary() {}
}

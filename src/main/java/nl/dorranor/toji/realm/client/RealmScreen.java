/*
 * Drives a client-side control screen for one Prison Realm, built from a RealmMenuPacket whose NBT
 * view holds every value shown, and sends each choice back to the server as a RealmActionPacket
 * keyed by the realm's exit position. Each frame rebuilds a list of clickable rectangles while it
 * draws the side panel of collapsible rows, the ring of action buttons placed around the realm's
 * projected screen position, and a typed-out speech bubble. Clicks are matched against those
 * rectangles, newest first. Open row, pending landscape pick and list scroll live in static
 * fields, so they survive the screen being rebuilt on every server refresh.
 */
package nl.dorranor.toji.realm.client;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.registries.ForgeRegistries;

import nl.dorranor.toji.TojiContent;
import nl.dorranor.toji.network.RealmActionPacket;
import nl.dorranor.toji.network.RealmMenuPacket;
import nl.dorranor.toji.network.TojiNetwork;
import nl.dorranor.toji.realm.RealmEnvironment;
import nl.dorranor.toji.realm.RealmIslandTemplates;

/** The Prison Realm control surface — a list of settings on a side panel, with the available
 *  actions floating around the realm on screen.
 *
 *  The panel is divided into discrete rows (Landscape, Weather, …). Only one row is open at
 *  a time — its height grows to fit its content and the rest shift down. The whole list
 *  shares a single scrollbar.
 */
public final class RealmScreen extends Screen {

    /**
     * Colours are packed as 0xAARRGGBB, so the leading byte is alpha: 0xE8 keeps the panel
     * slightly see-through, and the 0xFF values are opaque.
     */
    private static final int PANEL = 0xE8101B1F, PANEL_EDGE = 0xFFC1A56C;
    private static final int ROW = 0xB0213236, ROW_HOVER = 0xC82D4549;
    private static final int ROW_SELECTED = 0xD8334F50;
    private static final int HEADER = 0xFFF6E5BB, TEXT = 0xFFEDE3CC, MUTED = 0xFFA2B5AE;
    private static final int READY = 0xFF94D89F, ACCENT = 0xFFD9BC7C, LOCKED = 0xFF6E7C78;

    /**
     * Fixed top-to-bottom order of the panel rows; the same keys select the title, value, icon and
     * body in the switch methods below.
     */
    private static final List<String> ROWS = List.of("landscape", "weather", "time", "biome", "glow");

    /** Survives reopening the same realm. */
    private static String openRow = "landscape", pick = "";
    /**
     * Bubble text from the previous instance, compared in the constructor to decide whether the
     * typing animation restarts.
     */
    private static String lastText = "";
    /** Reset to the top whenever a different realm is opened. */
    private static int listScroll;
    /**
     * World time at which the current text began typing; -1 means "not yet started" and is
     * replaced on the next bubble render.
     */
    private static long textStart;
    /**
     * Exit position of the realm the static row, pick and scroll state belong to; a different
     * position resets them.
     */
    private static BlockPos lastPos;

    /**
     * Both are fixed for this instance; a server refresh builds a new screen instead of mutating
     * them.
     */
    private final RealmMenuPacket state;
    private final CompoundTag view;

    /**
     * Clickable rectangle recorded while drawing, with the action to run when it is clicked.
     */
    private record Hit(int x, int y, int w, int h, Runnable action) {
        /**
         * Half-open bounds: a Hit at x=10, w=5 accepts 10 through 14.999 but not 15, so adjacent
         * hits never both match one point.
         */
        boolean inside(double mx, double my) { return mx >= x && mx < x + w && my >= y && my < y + h; }
    }

    /** A line of an open row's body: how tall it is, and how to draw it in place. */
    private interface Line {
        /**
         * Must match the vertical space draw actually uses, because renderRow sums these heights
         * to size the row and to place each following line.
         */
        int height();
        void draw(GuiGraphics g, int x, int y, int mx, int my);
    }

    /**
     * Cleared and refilled every frame by the drawing code, so only what was drawn last frame can
     * be clicked.
     */
    private final List<Hit> hits = new ArrayList<>();
    /** Deferred drawing, run after everything else on the frame. */
    private final List<Runnable> tooltips = new ArrayList<>();
    /**
     * Panel geometry, set when the screen is laid out; panelW and panelX stay 0 when the viewer
     * has no panel, which lets the options and bubble use the full width.
     */
    private int panelX, panelY, panelW, panelH;
    /**
     * Visible list bounds and total row height, recomputed by renderPanel and read by rows, cards
     * and chips to limit hover and hit areas to the visible part of the list.
     */
    private int listTop, listBottom, contentHeight;
    /**
     * Index of the first bubble line shown; the wheel lowers or raises it and renderBubble caps it
     * at the last full page.
     */
    private int bubbleScroll;
    /**
     * Counts ticks since this instance was created; it staggers the option fade-in and paces the
     * busy poll.
     */
    private int age;

    /** Screen x of the realm, set by {@link #renderOptions}; the speech bubble leans toward it. */
    private float speakerX = -1f;

    /**
     * Template id under the cursor this frame, set by the cards line and read by the description
     * line drawn right after it.
     */
    private String hoveredTemplate = "";

    /**
     * Reused when the server refreshes an open screen, so the reset checks below decide which
     * static UI state survives.
     */
    private RealmScreen(RealmMenuPacket state) {
        super(Component.m_237113_("Prison Realm"));
        this.state = state;
        this.view = state.view();
        // Opening a different realm forgets the previous realm's open row, landscape pick and
        // scroll position.
        if (!state.exit().equals(lastPos)) {
            lastPos = state.exit();
            openRow = "landscape";
            pick = "";
            listScroll = 0;
        }
        // Only a change of text restarts the typewriter effect, so refreshes that resend the same
        // text do not retype it.
        String text = view.m_128461_("Text");
        if (!text.equals(lastText)) {
            lastText = text;
            textStart = -1L;
            bubbleScroll = 0;
        }
    }

    /** Opens or refreshes the screen. */
    public static void open(RealmMenuPacket state) {
        // Refresh packets arrive repeatedly; without the "Open" flag they only replace a screen
        // that is already a RealmScreen.
        Minecraft mc = Minecraft.m_91087_();
        // Only open a new screen when asked to; otherwise just refresh one that is already open.
        if (!state.view().m_128471_("Open") && !(mc.f_91080_ instanceof RealmScreen)) return;
        // Always constructs a fresh instance, so the constructor's static-state checks run on
        // every refresh.
        mc.m_91152_(new RealmScreen(state));
    }

    // ------------------------------------------------------------------ state views

    private boolean setup() { return view.m_128461_("Mode").equals("setup"); }
    /**
     * "Mine" gates the whole panel and the owner-only options.
     */
    private boolean panel() { return view.m_128471_("Mine"); }
    /**
     * Settings can be changed only by the owner, while nothing is building, no replacement is
     * awaiting confirmation, and in setup only until the realm is built.
     */
    private boolean editable() {
        return panel()
                && !view.m_128471_("Busy")
                && !view.m_128441_("Confirm")
                && (!setup() || !view.m_128471_("Built"));
    }
    /**
     * Point the camera and option ring aim at: derived from the exit block position, lifted 0.15
     * upward.
     */
    private Vec3 target() { return Vec3.m_82512_(state.exit()).m_82520_(0.0, 0.15, 0.0); }

    /**
     * Every request carries the realm's exit position; the token is 0 except when answering a
     * confirmation, which echoes the server's "Token".
     */
    private void send(int action, String value, long token) {
        TojiNetwork.CHANNEL.sendToServer(new RealmActionPacket(state.exit(), action, value, token));
    }

    // ------------------------------------------------------------------ lifecycle

    @Override
    protected void m_7856_() {
        // The camera stays on this realm for as long as a screen for it is open.
        BlockPos at = state.exit();
        // The predicate captures the exit position, so the camera stays only while the current
        // screen is a RealmScreen for this same realm; a refresh that replaces the screen keeps
        // it.
        RealmCamera.begin(target(), () -> {
            var screen = Minecraft.m_91087_().f_91080_;
            return screen instanceof RealmScreen s && s.state.exit().equals(at);
        });
        // Panel is 37% of the screen width, clamped to 190–310: a 640-wide screen gives 236, a
        // 400-wide one gives 148 and is raised to 190.
        panelW = panel() ? Mth.m_14045_((int) (f_96543_ * 0.37), 190, 310) : 0;
        panelX = panel() ? 8 : 0;
        panelY = 8;
        panelH = f_96544_ - 16;
    }

    /** Never pause; walking away closes the screen instead. */
    @Override
    public boolean m_7043_() { return false; }

    @Override
    public void m_86600_() {
        // Counted before the checks so the busy poll below sees a steady increment.
        age++;
        Minecraft mc = f_96541_;
        // Without a player or level the checks below cannot run, so the screen is dismissed.
        if (mc == null || mc.f_91074_ == null || mc.f_91073_ == null) { m_7379_(); return; }
        // The screen closes once the block at the exit is neither realm block or the player's
        // distance value to the target exceeds 100.
        BlockState block = mc.f_91073_.m_8055_(state.exit());
        if (!(block.m_60713_(TojiContent.PRISON_REALM.get())
                || block.m_60713_(TojiContent.PRISON_REALM_EXIT.get()))
                || mc.f_91074_.m_20238_(target()) > 100.0) {
            m_7379_();
            return;
        }
        // While the island is being built, ask for an update once a second.
        if (view.m_128471_("Busy") && age % 20 == 0) send(9, "", 0L);
    }

    // ------------------------------------------------------------------ text

    static String label(String value) {
        // Template ids take priority, so a template label wins over the fixed names below.
        if (RealmIslandTemplates.Template.known(value))
            return RealmIslandTemplates.Template.byId(value).label;
        // Fixed labels for weather, time, biome and glow ids.
        return switch (value) {
            case "classic" -> "Starter island";
            case "cherry_grove" -> "Cherry grove";
            case "snowy_taiga" -> "Snowy taiga";
            case "flower_forest" -> "Flower forest";
            case "cycle" -> "Day/night cycle";
            case "day" -> "Noon";
            case "clear" -> "Clear skies";
            case "rain" -> "Rain";
            case "thunder" -> "Thunderstorm";
            case "snow" -> "Snowfall";
            case "biome" -> "Natural";
            // Any other id is capitalised as is, e.g. "jungle" becomes "Jungle"; an empty id stays
            // empty rather than failing on charAt(0).
            default -> value.isEmpty() ? "" : Character.toUpperCase(value.charAt(0)) + value.substring(1);
        };
    }

    // ------------------------------------------------------------------ rendering

    @Override
    public void m_88315_(GuiGraphics g, int mx, int my, float partial) {
        // Drawing rebuilds these each frame, so stale rectangles or hover from the previous layout
        // must be dropped first.
        hits.clear();
        tooltips.clear();
        hoveredTemplate = "";
        if (panel()) {
            // Gradient shade behind the panel reaching 40 pixels past it, drawn only when the
            // panel exists.
            g.m_280024_(0, 0, panelX + panelW + 40, f_96544_, 0x66000000, 0x22000000);
            // The panel runs first so listTop and listBottom are current before any row or card
            // registers hits.
            renderPanel(g, mx, my);
        }
        // Options must run before the bubble because they set speakerX, which the bubble centres
        // on.
        renderOptions(g, mx, my, partial);
        renderBubble(g, partial);
        // Close button drawn last of the custom parts, so its hit is the newest and wins any
        // overlap in the click scan.
        g.m_280056_(f_96547_, "✕", f_96543_ - 14, 6, 0xFFE8D9B8, false);
        hits.add(new Hit(f_96543_ - 18, 2, 16, 14, this::m_7379_));
        super.m_88315_(g, mx, my, partial);
        // Deferred entries run after everything else so they appear above it.
        for (Runnable tooltip : tooltips) tooltip.run();
    }

    /**
     * Draws header, subtitle, optional progress bar, then the scrolling row list and its
     * scrollbar.
     */
    private void renderPanel(GuiGraphics g, int mx, int my) {
        int x = panelX, y = panelY, w = panelW, h = panelH;
        g.m_280509_(x - 1, y - 1, x + w + 1, y + h + 1, PANEL_EDGE);
        g.m_280509_(x, y, x + w, y + h, PANEL);
        g.m_280509_(x, y, x + w, y + 2, 0x33FFFFFF);

        // Header is trimmed to the panel width minus padding so it never overflows the edge.
        g.m_280056_(f_96547_, f_96547_.m_92834_(
                setup() ? "✦ Shape your Prison Realm" : "✦ Island settings", w - 12),
                x + 7, y + 7, HEADER, false);
        boolean busy = view.m_128471_("Busy");
        // Subtitle is the build progress while busy, a setup instruction before the realm is
        // built, otherwise the owner's name.
        String sub = busy
                ? "Taking shape… " + Math.max(0, view.m_128451_("Progress")) + "%"
                : (setup() && !view.m_128471_("Built")
                ? "Choose, then press Create realm"
                : view.m_128461_("Name") + "'s island");
        g.m_280056_(f_96547_, f_96547_.m_92834_(sub, w - 14), x + 7, y + 19, busy ? ACCENT : MUTED, false);

        // The list starts below the header lines; a progress bar pushes it down another 10 pixels.
        int top = y + 32;
        if (busy) {
            int bar = w - 14;
            g.m_280509_(x + 7, top, x + 7 + bar, top + 4, 0xFF3A2C22);
            // Fill is clamped to 0–100 before scaling: with a 200-pixel bar and Progress 45 it
            // reaches 200*45/100 = 90 pixels.
            g.m_280509_(x + 7, top, x + 7 + bar * Mth.m_14045_(view.m_128451_("Progress"), 0, 100) / 100, top + 4, 0xFFD4B678);
            top += 10;
        }

        // Stored for the row, card and chip drawers, which limit hover and hits to this band.
        listTop = top;
        listBottom = y + h - 6;
        g.m_280588_(x + 2, listTop, x + w - 2, listBottom);
        // Rows begin above the top by the scroll amount, so scrolled-off rows get negative offsets
        // and are skipped.
        int cy = listTop - listScroll;
        for (String row : ROWS) {
            cy += renderRow(g, row, x + 5, cy, w - 10, mx, my) + 3;
        }
        g.m_280618_();
        // Adding listScroll back and subtracting listTop leaves the total height of all rows
        // including the 3-pixel gaps.
        contentHeight = cy + listScroll - listTop;
        // Largest useful scroll; zero when everything fits, which also hides the scrollbar.
        int max = Math.max(0, contentHeight - (listBottom - listTop));
        // The wheel handler only clamps at zero, so the upper bound is enforced here once the
        // content height is known.
        if (listScroll > max) listScroll = max;
        if (max > 0) {
            int track = listBottom - listTop;
            // Thumb is track²/content, at least 14: a 200-pixel track over 400 pixels of content
            // gives a 100-pixel thumb.
            int thumb = Math.max(14, track * track / Math.max(1, contentHeight));
            // Continuing that example, max is 200, so listScroll 100 places the thumb 100*100/200
            // = 50 pixels down.
            int ty = listTop + (track - thumb) * listScroll / max;
            g.m_280509_(x + w - 4, listTop, x + w - 2, listBottom, 0x44FFFFFF);
            g.m_280509_(x + w - 4, ty, x + w - 2, ty + thumb, 0xFFD4B678);
        }
    }

    /**
     * Any key not listed falls through to the glow row's title.
     */
    private String rowTitle(String key) {
        return switch (key) {
            case "landscape" -> "Landscape";
            case "weather" -> "Weather";
            case "time" -> "Time of day";
            case "biome" -> "Biome colours";
            default -> "Sky glow";
        };
    }

    /**
     * Each row's summary line, taken from the server view rather than local state.
     */
    private String rowValue(String key) {
        return switch (key) {
            // Outside setup, a pending pick that differs from the current landscape shows as
            // "current  →  pick".
            case "landscape" -> setup() || pick.isEmpty() || pick.equals(view.m_128461_("Template"))
                    ? label(view.m_128461_("Template"))
                    : label(view.m_128461_("Template")) + "  →  " + label(pick);
            case "weather" -> label(view.m_128461_("Weather"));
            case "time" -> label(view.m_128461_("Time"));
            case "biome" -> label(view.m_128461_("Biome"));
            default -> label(view.m_128461_("Glow"));
        };
    }

    /**
     * Item ids for row icons; unrecognised templates and values fall back to fixed defaults.
     */
    private String rowIcon(String key) {
        return switch (key) {
            case "landscape" -> RealmIslandTemplates.Template.known(view.m_128461_("Template"))
                    ? RealmIslandTemplates.Template.byId(view.m_128461_("Template")).icon
                    : "minecraft:grass_block";
            case "weather" -> switch (view.m_128461_("Weather")) {
                case "rain" -> "minecraft:water_bucket";
                case "thunder" -> "minecraft:lightning_rod";
                case "snow" -> "minecraft:snowball";
                default -> "minecraft:sunflower";
            };
            case "time" -> "minecraft:clock";
            case "biome" -> switch (view.m_128461_("Biome")) {
                case "jungle" -> "minecraft:jungle_leaves";
                case "meadow" -> "minecraft:grass";
                case "plains" -> "minecraft:grass_block";
                case "snowy_taiga" -> "minecraft:spruce_leaves";
                case "cherry_grove" -> "minecraft:cherry_leaves";
                case "flower_forest" -> "minecraft:allium";
                default -> "minecraft:oak_leaves";
            };
            default -> "minecraft:glowstone_dust";
        };
    }

    /**
     * Turns an item id into a stack for drawing; callers skip drawing when the result is the empty
     * stack.
     */
    private static ItemStack icon(String id) {
        // Null or empty ids skip the registry lookup, and a null lookup result also yields the
        // empty stack.
        Item item = id == null || id.isEmpty() ? null : ForgeRegistries.ITEMS.getValue(ResourceLocation.m_135820_(id));
        return item == null ? ItemStack.f_41583_ : new ItemStack(item);
    }

    /** One row of the list, returning its height so the column can stack them. */
    private int renderRow(GuiGraphics g, String key, int x, int y, int w, int mx, int my) {
        // Only the open row builds its body, so closed rows cost just their 30-pixel header.
        boolean open = key.equals(openRow);
        List<Line> body = open ? body(key, w - 10) : List.of();
        // An open row is 30 for the header, plus its body lines, plus 6 padding.
        int h = 30 + (open ? body.stream().mapToInt(Line::height).sum() + 6 : 0);
        // Off-screen rows still report their height so the column below keeps its place.
        if (y + h < listTop || y > listBottom) return h;

        // Hover counts only the header band, clipped to the visible list.
        boolean hover = mx >= x && mx < x + w
                && my >= Math.max(y, listTop) && my < Math.min(y + 30, listBottom);
        g.m_280509_(x, y, x + w, y + h, open ? ROW_SELECTED : hover ? ROW_HOVER : ROW);
        if (open) g.m_280509_(x, y, x + 2, y + h, PANEL_EDGE);

        ItemStack stack = icon(rowIcon(key));
        if (!stack.m_41619_()) g.m_280480_(stack, x + 5, y + 7);
        g.m_280056_(f_96547_, f_96547_.m_92834_(rowTitle(key), w - 34), x + 26, y + 5, TEXT, false);
        g.m_280056_(f_96547_, f_96547_.m_92834_(rowValue(key), w - 34), x + 26, y + 16, open ? ACCENT : MUTED, false);
        g.m_280056_(f_96547_, open ? "▾" : "▸", x + w - 10, y + 11, MUTED, false);
        // Hit height is clipped to the list; a header fully scrolled out gets height 0 and can
        // never match.
        hits.add(new Hit(x, Math.max(y, listTop), w, Math.max(0, Math.min(y + 30, listBottom) - Math.max(y, listTop)),
                () -> openRow = openRow.equals(key) ? "" : key));

        // Body starts one pixel below the header and is drawn by advancing each line by its own
        // height.
        if (open) {
            int ly = y + 31;
            for (Line line : body) {
                line.draw(g, x + 5, ly, mx, my);
                ly += line.height();
            }
        }
        return h;
    }

    /**
     * Empty spacer line that only adds height.
     */
    private Line gap(int h) {
        return new Line() {
            @Override public int height() { return h; }
            @Override public void draw(GuiGraphics g, int x, int y, int mx, int my) {}
        };
    }

    /**
     * Adds one 10-pixel line per wrapped piece; width is kept at least 20 so a narrow panel still
     * wraps.
     */
    private void wrap(List<Line> out, String text, int width, int color) {
        for (var s : f_96547_.m_92923_(Component.m_237113_(text), Math.max(20, width))) {
            var line = s;
            out.add(new Line() {
                @Override public int height() { return 10; }
                @Override public void draw(GuiGraphics g, int x, int y, int mx, int my) {
                    g.m_280649_(f_96547_, line, x, y, color, false);
                }
            });
        }
    }

    /** The body of an open row, as a list of lines. */
    private List<Line> body(String key, int width) {
        // Lines are built fresh on every frame the row is open, so they read current view values
        // when drawn.
        ArrayList<Line> out = new ArrayList<>();
        // Computed once per body and passed to the card and chip builders, which grey out and skip
        // hits when false.
        boolean can = editable();
        switch (key) {
            case "landscape" -> {
                // Cards must come before the description line, because the cards set
                // hoveredTemplate while drawing and the description reads it in the same frame.
                out.add(cards(width, can));
                out.add(gap(4));
                // Tall enough for the longest description, so the row keeps its height
                // as the cursor moves between the cards.
                int most = 0;
                for (var t : RealmIslandTemplates.Template.values())
                    most = Math.max(most, f_96547_.m_92923_(Component.m_237113_(t.description),
                            Math.max(20, width)).size());
                // Copied into a final local so the anonymous Line can read it.
                final int rows = most;
                out.add(new Line() {
                    @Override public int height() { return rows * 10; }
                    @Override public void draw(GuiGraphics g, int x, int y, int mx, int my) {
                        // Describes the hovered card, or the focused template when nothing is
                        // hovered, cut to the reserved row count.
                        var shown = f_96547_.m_92923_(Component.m_237113_(RealmIslandTemplates.Template
                                        .byId(hoveredTemplate.isEmpty() ? focusTemplate() : hoveredTemplate).description),
                                Math.max(20, width));
                        for (int i = 0; i < shown.size() && i < rows; i++)
                            g.m_280649_(f_96547_, shown.get(i), x, y + i * 10, MUTED, false);
                    }
                });
                // Owner-only hint shown after setup, when card clicks only set the pick.
                if (!setup() && panel()) wrap(out, "Pick a landscape, then choose Reshape beside "
                        + "the realm. Reshaping replaces the whole island.", width, 0xFF8FA5A0);
            }
            case "weather" -> {
                // Realms without the "Personal" flag share the world's weather, so their chips
                // stay read-only even for the owner.
                boolean shared = !view.m_128471_("Personal");
                // Each chip row sends action 1 with the clicked value; the other rows below use 2,
                // 3 and 4 the same way.
                chips(out, width, RealmEnvironment.WEATHER, "Weather", 1, can && !shared);
                wrap(out, shared
                        ? "This older shared realm follows the world's weather."
                        : "Weather stays inside this realm. Snowfall turns its colours cold while it lasts.",
                        width, 0xFF8FA5A0);
            }
            case "time" -> {
                boolean shared = !view.m_128471_("Personal");
                chips(out, width, RealmEnvironment.TIMES, "Time", 2, can && !shared);
                wrap(out, shared
                                ? "This older shared realm follows the world's time."
                                : "Hold the realm at one hour, or let its days pass.",
                        width, 0xFF8FA5A0);
            }
            case "biome" -> {
                chips(out, width, RealmEnvironment.BIOMES, "Biome", 3, can);
                wrap(out, "The colours of grass, leaves and water.", width, 0xFF8FA5A0);
            }
            default -> {
                chips(out, width, RealmEnvironment.GLOWS, "Glow", 4, can);
                wrap(out, "Tints the sky and the haze. Natural follows the time of day.", width, 0xFF8FA5A0);
            }
        }
        return out;
    }

    /** The landscape to highlight: the player's pick outside setup, otherwise the realm's own
     *  landscape, falling back to "forest" when it is not a known template. */
    private String focusTemplate() {
        // Stays on the realm's landscape during setup, because card clicks then apply immediately
        // instead of setting a pick.
        String current = view.m_128461_("Template");
        // A pick only exists after setup, set by clicking a card there.
        if (!setup() && !pick.isEmpty()) return pick;
        return RealmIslandTemplates.Template.known(current) ? current : "forest";
    }

    // ------------------------------------------------------------------ selection cards
    //  During setup clicking a card applies that landscape; afterwards it only picks it for
    //  the Reshape option.

    private Line cards(int width, boolean can) {
        // Two columns of 16:9 preview cards with a label strip underneath.
        int columns = 2;
        int gapX = 6;
        // With width 200: cardW = (200-6)/2 = 97, photoH = 97*9/16 = 54 after integer division,
        // cardH = 67.
        int cardW = (width - gapX) / columns;
        int photoH = cardW * 9 / 16;
        int cardH = photoH + 13;
        // Rounds up, so an odd count of templates leaves the last row half full.
        int rows = (RealmIslandTemplates.Template.values().length + columns - 1) / columns;
        return new Line() {
            @Override public int height() { return rows * (cardH + 5); }
            @Override public void draw(GuiGraphics g, int x, int y, int mx, int my) {
                String chosen = focusTemplate();
                String current = view.m_128461_("Template");
                for (int i = 0; i < RealmIslandTemplates.Template.values().length; i++) {
                    var t = RealmIslandTemplates.Template.values()[i];
                    // Even indices go left and odd right; i/columns selects the row, each 5 pixels
                    // apart.
                    int cx = x + (i % columns) * (cardW + gapX);
                    int cy = y + (i / columns) * (cardH + 5);
                    boolean visible = cy + cardH > listTop && cy < listBottom;
                    // Cards outside the list band never hover or accept clicks, even when partly
                    // drawn.
                    boolean hover = visible && mx >= cx && mx < cx + cardW
                            && my >= Math.max(cy, listTop) && my < Math.min(cy + cardH, listBottom);
                    // Later cards overwrite earlier ones, though cards do not overlap so at most
                    // one matches.
                    if (hover) hoveredTemplate = t.id();
                    boolean selected = t.id().equals(chosen);

                    g.m_280509_(cx - 1, cy - 1, cx + cardW + 1, cy + cardH + 1,
                            selected ? 0xFFF2D58C : hover ? 0xCCB89A5C : 0x66B89A5C);
                    g.m_280509_(cx, cy, cx + cardW, cy + cardH, 0xF0101B1F);
                    // Draws the whole 480×270 preview image scaled into the card's photo area; its
                    // 16:9 shape matches the photoH ratio.
                    g.m_280411_(new ResourceLocation("tojisurvival", "textures/gui/realm/" + t.id() + ".png"), cx, cy, cardW, photoH, 0.0F, 0.0F, 480, 270, 480, 270);
                    g.m_280056_(f_96547_, f_96547_.m_92834_(t.label, cardW - 6), cx + 3, cy + photoH + 3,
                            selected ? 0xFFFFE6A6 : can ? TEXT : LOCKED, false);
                    // The "current" tag only appears once the realm exists, since in setup the
                    // focused card already is the current one.
                    if (!setup() && t.id().equals(current)) {
                        String tag = "current";
                        int tw = f_96547_.m_92895_(tag) + 6;
                        g.m_280509_(cx + cardW - tw - 2, cy + 2, cx + cardW - 2, cy + 12, 0xCC101B1F);
                        g.m_280056_(f_96547_, tag, cx + cardW - tw + 1, cy + 3, READY, false);
                    }
                    // Locked cards are still drawn but get no hit.
                    if (can && visible) {
                        hits.add(new Hit(cx, Math.max(cy, listTop), cardW,
                                Math.max(0, Math.min(cy + cardH, listBottom) - Math.max(cy, listTop)),
                                () -> {
                                    // In setup a click sends action 6 at once; afterwards it only
                                    // stores the pick, which the Reshape option sends later.
                                    if (setup()) send(6, t.id(), 0L);
                                    else pick = t.id();
                                }));
                    }
                }
            }
        };
    }

    // ------------------------------------------------------------------ chips

    private void chips(List<Line> out, int width, List<String> values, String key, int action, boolean can) {
        // Splits the values into rows that fit the width, then one 17-pixel Line per row.
        record Row(List<String> items) {}
        ArrayList<Row> rows = new ArrayList<>();
        ArrayList<String> row = new ArrayList<>();
        int used = 0;
        // Each chip is its label width plus 10 padding, with 4 pixels between chips.
        for (String v : values) {
            int w = f_96547_.m_92895_(label(v)) + 10;
            // Breaks before a chip that would overflow, unless the row is empty, so an over-wide
            // chip still gets its own row; with width 100 and three 40-pixel chips, the third
            // starts a new row because 88+40 > 100.
            if (used + w > width && !row.isEmpty()) {
                rows.add(new Row(row));
                row = new ArrayList<>();
                used = 0;
            }
            row.add(v);
            // Adds the 4-pixel spacing after every chip, including the last one in a row.
            used += w + 4;
        }
        // Flushes the last partial row, which the loop leaves pending.
        if (!row.isEmpty()) rows.add(new Row(row));

        for (Row r : rows) {
            out.add(new Line() {
                @Override public int height() { return 17; }
                @Override public void draw(GuiGraphics g, int x, int y, int mx, int my) {
                    int cx = x;
                    for (String v : r.items()) {
                        int w = f_96547_.m_92895_(label(v)) + 10;
                        // Selection comes from the server view, so a click shows only after the
                        // next refresh updates it.
                        boolean selected = view.m_128461_(key).equals(v);
                        boolean hover = can && mx >= cx && mx < cx + w
                                && my >= Math.max(y, listTop) && my < Math.min(y + 14, listBottom);
                        g.m_280509_(cx - 1, y - 1, cx + w + 1, y + 15,
                                selected ? 0xFFF2D58C : hover ? 0xCCB89A5C : 0x66B89A5C);
                        g.m_280509_(cx, y, cx + w, y + 14, selected ? 0xF0385A58 : 0xE01B2D31);
                        g.m_280056_(f_96547_, label(v), cx + 5, y + 3, selected ? 0xFFFFF4D6 : can ? TEXT : LOCKED, false);
                        // The selected chip gets no hit, so re-choosing the current value never
                        // sends a request.
                        if (can && !selected) {
                            hits.add(new Hit(cx, Math.max(y, listTop), w,
                                    Math.max(0, Math.min(y + 14, listBottom) - Math.max(y, listTop)),
                                    () -> send(action, v, 0L)));
                        }
                        // Must step by the same w + 4 used when the rows were split, or chips
                        // would drift past the width.
                        cx += w + 4;
                    }
                }
            });
        }
    }

    // ------------------------------------------------------------------ orbit options
    //  The available actions float around the realm on screen, appearing one after another.

    private record Option(String label, String icon, boolean enabled, Runnable action) {}

    /**
     * Builds the option list from the view; list order also picks each option's angle in ANGLES.
     */
    private List<Option> options() {
        ArrayList<Option> list = new ArrayList<>();
        boolean mine = view.m_128471_("Mine");
        boolean busy = view.m_128471_("Busy");
        boolean built = view.m_128471_("Built");

        // While a replacement awaits confirmation, only confirm and cancel are offered; confirming
        // echoes the "Confirm" value and "Token" back.
        if (view.m_128441_("Confirm")) {
            list.add(new Option("Replace island", "minecraft:barrier", true,
                    () -> send(11, view.m_128461_("Confirm"), view.m_128454_("Token"))));
            list.add(new Option("Cancel", "minecraft:arrow", true, () -> send(9, "", 0L)));
            return list;
        }
        // Setup offers entering once built, creating when not built and not busy, and help only
        // before building.
        if (setup()) {
            if (built) list.add(new Option("Enter realm", "minecraft:ender_eye", true, () -> { send(8, "", 0L); m_7379_(); }));
            else if (!busy) list.add(new Option("Create realm", "tojisurvival:prison_realm", true, () -> send(7, "", 0L)));
            if (!built) list.add(new Option("How does it work?", "minecraft:book", true, () -> send(12, "", 0L)));
            list.add(new Option(busy || built ? "Close" : "Not now", "minecraft:arrow", true, this::m_7379_));
            return list;
        }
        // Outside setup, leaving and closing are always offered; reshape and help only to the
        // owner when not busy.
        list.add(new Option("Leave realm", "minecraft:ender_pearl", true, () -> { send(0, "", 0L); m_7379_(); }));
        // The option label is computed now, so a new pick shows only after the next frame rebuilds
        // the list.
        if (mine && !busy) {
            String current = view.m_128461_("Template");
            String chosen = focusTemplate();
            // Reshaping to the landscape already in place is labelled a rebuild; either way action
            // 10 is sent with the chosen id.
            list.add(new Option(chosen.equals(current) ? "Rebuild island…" : "Reshape as " + label(chosen) + "…",
                    RealmIslandTemplates.Template.byId(chosen).icon, true,
                    () -> send(10, chosen, 0L)));
            list.add(new Option("How does it work?", "minecraft:book", true, () -> send(12, "", 0L)));
        }
        list.add(new Option("Close", "minecraft:arrow", true, this::m_7379_));
        return list;
    }

    /** Angles around the realm, alternating sides. */
    private static final float[] ANGLES = {52f, -52f, 100f, -100f, 145f, -145f, 180f, 8f};

    /**
     * Lays the options out on an ellipse around the realm, in ANGLES order, fading and sliding
     * each one in.
     */
    private void renderOptions(GuiGraphics g, int mx, int my, float partial) {
        // When the camera is placed, hang the options around the realm's actual position on screen.
        float sx = f_96543_ * 0.65f, sy = f_96544_ * 0.46f, s = f_96544_ * 0.33f;
        // Fallback position and size are used when no screen position is available for the target.
        float[] at = RealmCamera.screen(target(), f_96543_, f_96544_);
        if (at != null) {
            sx = at[0];
            sy = at[1];
            s = RealmCamera.scale(target(), f_96544_);
        }
        // Options past the eighth would have no angle and are not drawn.
        List<Option> list = options();
        int oh = 16;
        // Keep the options clear of the panel.
        int minX = panelX + panelW + 8;
        // Half-width of the realm on screen.
        float body = Math.max(14f, s * 0.55f);
        // Vertical radius of the ring of options.
        float ry = Math.max(s * 0.75f, 40f);

        // Angle 0 is straight up: sin gives the horizontal side, cos the height above the centre.
        for (int i = 0; i < list.size() && i < ANGLES.length; i++) {
            Option o = list.get(i);
            double a = Math.toRadians(ANGLES[i]);
            // Option i starts 1.2 ticks after the previous one and is fully shown 6 ticks later;
            // option 2 starts at 2.4 and finishes at 8.4.
            float appear = Mth.m_14036_((age + partial - i * 1.2f) / 6f, 0f, 1f);
            // Not-yet-started options are skipped, and therefore add no hit.
            if (appear <= 0) continue;

            ItemStack item = icon(o.icon);
            // Width is text plus room for the scaled icon when present, capped at 120 pixels.
            int ow = Math.min(120, f_96547_.m_92895_(o.label) + (item.m_41619_() ? 8 : 17) + 6);

            // At 52° side is about 0.79, upper right; -52° mirrors it to the left.
            float side = (float) Math.sin(a);
            // Places the option's centre so its inner edge sits 6 pixels outside the realm's
            // half-width.
            float reach = body + ow * 0.5f + 6f;
            // Reach grows from 90% to 100% while appearing, so options slide outward as they fade
            // in.
            int cx = Math.round(sx + side * reach * (0.9f + 0.1f * appear));
            int cy = Math.round(sy - (float) Math.cos(a) * ry);
            // Options near the vertical axis are pushed further out so they clear the realm.
            if (Math.abs(side) < 0.2f) {
                // Near-vertical angles such as 8° and 180° have side below 0.2, so their radius
                // grows by 1.25 times the body half-width.
                cy = Math.round(sy - (float) Math.cos(a) * (ry + body * 1.25f));
            }
            // Clamped right of the panel and 4 pixels inside the right edge; the panel bound wins
            // if the screen is too narrow.
            int x = Mth.m_14045_(cx - ow / 2, minX, f_96543_ - ow - 4);
            // Leaves 74 pixels at the bottom, covering the 62-pixel bubble and its 8-pixel margin.
            int y = Mth.m_14045_(cy - oh / 2, 4, f_96544_ - oh - 74);

            boolean hover = o.enabled && mx >= x && mx < x + ow && my >= y && my < y + oh;
            int edge = o.enabled ? (hover ? 0xFFF2D58C : 0xCCB89A5C) : 0x995B6662;
            g.m_280509_(x - 1, y - 1, x + ow + 1, y + oh + 1, edge);
            g.m_280509_(x, y, x + ow, y + oh, hover ? 0xF0385A58 : o.enabled ? 0xD81B2D31 : 0xC01B2224);
            int tx = x + 4;
            if (!item.m_41619_()) {
                g.m_280168_().m_85836_();
                g.m_280168_().m_252880_(x + 2, y + 2, 0.0F);
                g.m_280168_().m_85841_(0.75f, 0.75f, 1f);
                g.m_280480_(item, 0, 0);
                g.m_280168_().m_85849_();
                tx = x + 16;
            }
            g.m_280056_(f_96547_, f_96547_.m_92834_(o.label, x + ow - tx - 2),
                    tx, y + 4, o.enabled ? hover ? 0xFFFFF4D6 : TEXT : 0xFF7B8683, false);
            // Disabled options are drawn but get no hit.
            if (o.enabled) hits.add(new Hit(x, y, ow, oh, o.action));
        }

        // Recorded after layout so the bubble, drawn next, can centre under the realm.
        speakerX = sx;
    }

    // ------------------------------------------------------------------ the realm speaks

    private void renderBubble(GuiGraphics g, float partial) {
        // No bubble at all for empty text.
        String text = view.m_128461_("Text");
        if (text.isEmpty()) return;
        // Start at least 12 pixels right of the panel, or 60 left of the screen centre if that is
        // further right.
        int x = Math.max(panelX + panelW + 12, f_96543_ / 2 - 60);
        // At most 360 wide; below 120 pixels the bubble is skipped entirely.
        int w = Math.min(f_96543_ - x - 10, 360);
        int h = 62;
        int y = f_96544_ - h - 8;
        // Checked before any drawing, so a too-narrow bubble leaves no trace.
        if (w < 120) return;
        // Center the bubble under the realm when its position is known, clear of the panel.
        x = Math.max(panelX + panelW + 12,
                Math.min(f_96543_ - w - 10, (int) (speakerX > 0 ? speakerX - w / 2f : x)));

        var lines = f_96547_.m_92923_(Component.m_237113_(text), w - 20);
        // Typing is timed by the level's time value, with 0 when no level exists.
        long now = f_96541_.f_91073_ == null ? 0L : f_96541_.f_91073_.m_46467_();
        // The first render after a text change anchors the typing start.
        if (textStart < 0) textStart = now;
        // Reveal three characters per game tick.
        int reveal = (int) ((now - textStart + partial) * 3);

        // Pushes a pose so the depth shift below ends at the matching pop.
        g.m_280168_().m_85836_();
        // Draw the bubble in front of the rest of the screen.
        g.m_280168_().m_252880_(0.0F, 0.0F, 400.0F);
        g.m_280509_(x, y, x + w, y + h, 0xEE101B1F);
        g.m_280509_(x, y, x + w, y + 1, ACCENT);
        g.m_280509_(x, y + h - 1, x + w, y + h, 0x66D9BC7C);
        g.m_280509_(x, y, x + 1, y + h, 0x55D9BC7C);
        g.m_280509_(x + w - 1, y, x + w, y + h, 0x55D9BC7C);
        // Tail aims at the realm but stays 16 pixels inside the bubble edges.
        int tail = Mth.m_14045_((int) (speakerX > 0 ? speakerX : x + w / 2), x + 16, x + w - 16);
        // Five stacked rows of widths 1, 3, 5, 7 and 9 form an upward arrow; the widest row uses
        // the accent colour.
        for (int i = 0; i < 5; i++) g.m_280509_(tail - i, y - 5 + i, tail + i + 1, y - 4 + i,
                i == 4 ? ACCENT : 0xEE101B1F);

        // Name tag sits across the top edge, from 7 above it to 5 below.
        String name = "Prison Realm";
        int nw = f_96547_.m_92895_(name) + 12;
        g.m_280509_(x + 8, y - 7, x + 8 + nw, y + 5, ACCENT);
        g.m_280056_(f_96547_, name, x + 14, y - 5, 0xFF1B2D31, false);

        // Four lines at a time; the mouse wheel scrolls through the rest.
        int visible = 4;
        int max = Math.max(0, lines.size() - visible);
        // Caps wheel scrolling, which only clamps at zero, at the last full page.
        bubbleScroll = Math.min(bubbleScroll, max);
        int shown = 0;
        for (int i = 0; i < lines.size(); i++) {
            // Counted for every line, including ones scrolled above, so typing always progresses
            // in reading order.
            int len = width(lines.get(i));
            if (i >= bubbleScroll && i < bubbleScroll + visible) {
                // Characters still left for this line after all earlier lines; with lines of 30
                // and 25 and reveal 40, the first shows 30, then 40-31 leaves 9 for the second.
                int left = reveal - shown;
                // Once nothing is left, later lines are not yet typed, so the loop stops.
                if (left <= 0) break;
                String plain = plain(lines.get(i));
                g.m_280056_(f_96547_, plain.substring(0, Math.min(plain.length(), Math.max(0, left))),
                        x + 10, y + 10 + (i - bubbleScroll) * 11, 0xFFF1E9D6, false);
            }
            // The extra 1 per line acts as a short pause between lines.
            shown += len + 1;
        }
        if (max > 0) {
            g.m_280056_(f_96547_, bubbleScroll < max ? "▼" : "▲", x + w - 12, y + h - 11, ACCENT, false);
        }
        g.m_280168_().m_85849_();
    }

    /**
     * Flattens a wrapped line into a plain string by appending each code point, dropping its
     * styling.
     */
    private static String plain(FormattedCharSequence s) {
        StringBuilder b = new StringBuilder();
        s.m_13731_((i, style, cp) -> {
            b.appendCodePoint(cp);
            return true;
        });
        return b.toString();
    }

    /** Characters in a vanilla-wrapped line; the wrapper already fits the bubble. */
    private static int width(FormattedCharSequence s) {
        // Counts UTF-16 chars of the plain text, the same unit used for substring in the bubble.
        return plain(s).length();
    }

    // ------------------------------------------------------------------ input

    @Override
    public boolean m_6375_(double mx, double my, int button) {
        // Only button 0 triggers hits; other buttons go straight to the base class.
        if (button == 0) {
            // Scans newest first, so whatever was drawn later, such as the close button, wins an
            // overlap.
            for (int i = hits.size() - 1; i >= 0; i--) {
                Hit h = hits.get(i);
                if (h.inside(mx, my)) {
                    // Runs at most one action per click and plays a sound; returning true stops
                    // further handling.
                    h.action.run();
                    f_96541_.m_91106_().m_120367_(
                            SimpleSoundInstance.m_263171_(SoundEvents.f_12490_, 1.0F));
                    return true;
                }
            }
        }
        // Falls through to the base handling when nothing was hit.
        return super.m_6375_(mx, my, button);
    }

    @Override
    public boolean m_6050_(double mx, double my, double delta) {
        // Wheel over the panel scrolls the list; anywhere else it scrolls the bubble.
        if (panel() && mx < panelX + panelW + 4) {
            // 18 pixels per wheel unit, clamped at zero here; the upper clamp happens in the next
            // panel render.
            listScroll = Math.max(0, listScroll - (int) (delta * 18));
            return true;
        }
        // Moves one bubble line per notch whatever the delta size; the upper bound is applied in
        // renderBubble.
        bubbleScroll = Math.max(0, bubbleScroll - (int) Math.signum(delta));
        return true;
    }

}

package nl.dorranor.toji.guild.client;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.registries.ForgeRegistries;

import nl.dorranor.toji.network.GuildActionPacket;
import nl.dorranor.toji.network.GuildMenuPacket;
import nl.dorranor.toji.network.TojiNetwork;

/** Guild Receptionist menu. A quest board with "Quests"/"Legendary Quests" tabs on the left,
 * the options placed on screen around the receptionist, and her speech in a bubble at the
 * foot of the screen. */
public final class ReceptionistScreen extends Screen {
    private static final int PANEL = 0xE8101B1F;
    private static final int PANEL_EDGE = 0xFFC1A56C;
    private static final int ROW = 0xB0213236;
    private static final int ROW_HOVER = 0xC82D4549;
    private static final int ROW_SELECTED = 0xD8334F50;
    private static final int HEADER = 0xFFF6E5BB;
    private static final int TEXT = 0xFFEDE3CC;
    private static final int MUTED = 0xFFA2B5AE;
    private static final int READY = 0xFF94D89F;
    private static final int ACCENT = 0xFFD9BC7C;
    private static final int LOCKED = 0xFF6E7C78;
    private static final int STORY = 0xFFC9B79A;

    /** Remembered across openings: the selected quest, the last text, the list scroll and
     * the chosen tab. */
    private static String selected = "";
    private static String lastText = "";
    private static int listScroll;
    private static boolean legendary;
    // When the current text started showing: the bubble types it out from there.
    private static long textStart;

    private final GuildMenuPacket state;
    private final CompoundTag view;
    private final QuestIcons icons = new QuestIcons();
    private final List<CompoundTag> quests = new ArrayList<>();

    /** Clickable rectangle registry, rebuilt every frame. */
    private record Hit(int x, int y, int w, int h, Runnable action) {
        boolean inside(double mx, double my) {
            return mx >= x && mx < x + w && my >= y && my < y + h;
        }
    }

    /** One measured line of the expanded assignment brief. */
    private interface Line {
        int height();
        void draw(GuiGraphics g, int x, int y, int mx, int my);
    }

    private final List<Hit> hits = new ArrayList<>();
    private final List<Runnable> tooltips = new ArrayList<>();
    private String confirm = "";
    private int panelX;
    private int panelY;
    private int panelW;
    private int panelH;
    private int listTop;
    private int listBottom;
    private int contentHeight;
    // The 'Text' message scrolls inside the bubble, one line per scroll step.
    private int bubbleScroll;
    private int age;

    public ReceptionistScreen(GuildMenuPacket packet) {
        super(Component.m_237113_(packet.view().m_128461_("Town")));
        this.state = packet;
        this.view = packet.view();
        // Type 10 selects only compound entries, so the cast holds.
        for (Tag tag : view.m_128437_("Quests", Tag.TAG_COMPOUND)) quests.add((CompoundTag) tag);
        // Each new text restarts the typing.
        String text = view.m_128461_("Text");
        if (!text.equals(lastText)) {
            lastText = text;
            // A negative start tells the bubble to take the current world time as the start on its
            // next frame. Reopening with unchanged text keeps the old start, so it is not typed
            // out again.
            textStart = -1L;
        }

        // A remembered selection that is no longer on the board is cleared.
        if (quests.stream().noneMatch(q -> q.m_128461_("Key").equals(selected))) selected = "";
    }

    int npc() {
        return view.m_128451_("Npc");
    }

    // Personal story views show a story header instead of the tabs.
    private boolean personal() {
        return view.m_128471_("Personal");
    }

    private boolean noList() {
        return view.m_128471_("NoList");
    }

    @Override
    protected void m_7856_() {
        ReceptionistCamera.begin(npc());
        // No board at all when the view asks for no list.
        panelW = noList() ? 0 : Mth.m_14045_((int) (f_96543_ * 0.37), 190, 310);
        panelX = noList() ? 0 : 8;
        panelY = 8;
        panelH = f_96544_ - 16;
    }

    @Override
    public boolean m_7043_() {
        return false;
    }

    @Override
    public void m_86600_() {
        // Ticks since this screen opened. Drives the option pop-in.
        age++;
        // The menu closes itself once the receptionist walks off.
        if (f_96541_ == null || f_96541_.f_91074_ == null || f_96541_.f_91073_ == null) {
            m_7379_();
            return;
        }

        Entity npc = f_96541_.f_91073_.m_6815_(npc());
        // The distance is compared squared, so the limit is 9 blocks.
        if (npc == null || !npc.m_6084_() || f_96541_.f_91074_.m_20280_(npc) > 9 * 9) {
            m_7379_();
        }
    }

    private void send(int action) {
        // Action 0 is the desk's "Back" (its main page); only negative actions send nothing.
        if (action < 0) return;

        TojiNetwork.CHANNEL.sendToServer(new GuildActionPacket(state.npc(), action, 0L));
    }

    /** The question under inspection, read from the board, null when there is none. */
    private CompoundTag selectedQuest() {
        for (CompoundTag q : quests) if (q.m_128461_("Key").equals(selected)) return q;
        return null;
    }

    private static boolean xaero() {
        return ModList.get().isLoaded("xaerominimap");
    }

    // ---------------------------------------------------------------- rendering

    @Override
    public void m_88315_(GuiGraphics g, int mx, int my, float partialTick) {
        // Hits and tooltips are rebuilt from scratch each frame, so a click always acts on the
        // layout of the last frame drawn.
        hits.clear();
        tooltips.clear();

        // The left of the screen is darkened so the board reads against the world.
        if (!noList()) {
            g.m_280024_(0, 0, panelX + panelW + 40, f_96544_, 0x66000000, 0x22000000);
            renderPanel(g, mx, my);
        }
        renderOptions(g, mx, my, partialTick);
        renderBubble(g, partialTick);

        // Close: a discreet X in the corner (Esc works too).
        g.m_280056_(f_96547_, "\u2715", f_96543_ - 14, 6, 0xFFE8D9B8, false);
        hits.add(new Hit(f_96543_ - 18, 2, 16, 14, this::m_7379_));

        // Tooltips run after everything else so they draw on top.
        super.m_88315_(g, mx, my, partialTick);
        for (Runnable tooltip : tooltips) tooltip.run();
    }

    private void renderPanel(GuiGraphics g, int mx, int my) {
        int x = panelX, y = panelY, w = panelW, h = panelH;
        // A frame around the panel, with a light strip along the top.
        g.m_280509_(x - 1, y - 1, x + w + 1, y + h + 1, PANEL_EDGE);
        g.m_280509_(x, y, x + w, y + h, PANEL);
        g.m_280509_(x, y, x + w, y + 2, 0x33FFFFFF);

        // Town name and the shared level bar.
        g.m_280056_(f_96547_, f_96547_.m_92834_(view.m_128461_("Town"), w - 12), x + 7, y + 7, HEADER,
                false);
        TownProgress.draw(g, f_96547_, x + 7, y + 19, w - 14, view.m_128451_("Level"), view.m_128451_("XP"),
                view.m_128451_("PrevXP"), view.m_128451_("NextXP"));

        // Personal views show the story header instead of the tabs.
        int tabY = y + 37;
        // The Quests tab gets a third and Legendary the rest, with 5px gaps. For example, w=236
        // gives 73 and 148.
        int tabW = (w - 15) / 3;
        if (personal()) renderStoryHeader(g, x + 5, tabY, w - 10);
        else {
            renderTab(g, x + 5, tabY, tabW, "Quests", false, mx, my);
            renderTab(g, x + 10 + tabW, tabY, w - tabW - 15, "Legendary Quests", true, mx, my);
        }

        int top = tabY + 21;
        if (!view.m_128471_("GuildOpen")) {
            // While the guild is closed, show how far the repair quests have come.
            int done = 0;
            int needed = 0;

            for (CompoundTag q : quests) {
                if (q.m_128461_("Category").equals("repair")) {
                    done += q.m_128451_("Count");
                    needed += q.m_128451_("Needed");
                }
            }

            g.m_280509_(x + 7, top, x + w - 7, top + 24, 0x553D2A1C);
            g.m_280056_(f_96547_, "\u2692 The guild hall lies in ruins", x + 11, top + 3, ACCENT, false);
            int bar = w - 22;
            g.m_280509_(x + 11, top + 15, x + 11 + bar, top + 19, 0xFF3A2C22);

            if (needed > 0) {
                // Integer fill. For example, bar 214 with 3 of 8 done gives 80px.
                g.m_280509_(x + 11, top + 15, x + 11 + bar * done / needed, top + 19, 0xFFD4B678);
            }

            top += 28;
        }

        listTop = top;
        listBottom = y + h - 6;
        g.m_280588_(x + 2, listTop, x + w - 2, listBottom);
        int cy = listTop - listScroll;
        String group = "";

        // Personal views show every quest; otherwise the tab filters.
        List<CompoundTag> visible = personal() ? quests
                : quests.stream()
                        .filter(q -> q.m_128461_("Category").equals("legendary") == legendary).toList();
        // A heading is emitted whenever the group changes from the previous row. The list order
        // therefore decides the sections, and a group split across the list gets a second heading.
        for (CompoundTag quest : visible) {
            String rowGroup = group(quest);

            if (!rowGroup.equals(group)) {
                group = rowGroup;

                // Section heading over a faint rule.
                if (cy + 14 > listTop && cy < listBottom) {
                    g.m_280056_(f_96547_, group.toUpperCase(Locale.ROOT), x + 8, cy + 3, ACCENT, false);
                    g.m_280509_(x + 8 + f_96547_.m_92895_(group.toUpperCase(Locale.ROOT)) + 4, cy + 7, x + w - 8,
                            cy + 8, 0x55D9BC7C);
                }

                // The heading's 14px is counted even when it is off screen, so the content height
                // and scroll stay consistent.
                cy += 14;
            }

            int block = renderRow(g, quest, x + 5, cy, w - 10, mx, my);
            cy += block + 3;
        }

        if (visible.isEmpty()) {
            String none = personal() ? "No requests right now."
                    : legendary ? "Legendary contracts unlock at town level 3 after the guild is rebuilt."
                    : "No requests today. Come back at dawn!";

            for (FormattedCharSequence line : f_96547_.m_92923_(Component.m_237113_(none), w - 18)) {
                g.m_280649_(f_96547_, line, x + 8, cy + 4, MUTED, false);
                cy += 11;
            }
        }

        g.m_280618_();
        // Converted back to unscrolled coordinates, so the height does not depend on the current
        // scroll.
        contentHeight = cy + listScroll - listTop;
        int max = Math.max(0, contentHeight - (listBottom - listTop));

        // Pulls the scroll back when the content shrinks, for example after a tab switch or a
        // collapsed row. The mouse wheel only clamps at zero.
        if (listScroll > max) listScroll = max;
        if (max > 0) {
            int track = listBottom - listTop;
            // The thumb is proportional to the visible share, at least 14px. For example, a track
            // of 200 with content 400 gives a 100px thumb.
            int thumb = Math.max(14, track * track / Math.max(1, contentHeight));
            int ty = listTop + (track - thumb) * listScroll / max;

            g.m_280509_(x + w - 4, listTop, x + w - 2, listBottom, 0x44FFFFFF);
            g.m_280509_(x + w - 4, ty, x + w - 2, ty + thumb, 0xFFD4B678);
        }
    }

    // ------------------------------------------------- story-session header

    /**
     * Header for personal story views: the list title, then one status dot per quest, and a
     * tick once every quest is done.
     */
    private void renderStoryHeader(GuiGraphics g, int x, int y, int w) {
        g.m_280509_(x, y, x + w, y + 17, ROW_SELECTED);
        g.m_280509_(x, y + 16, x + w, y + 17, ACCENT);
        g.m_280056_(f_96547_, f_96547_.m_92834_("\u2726 " + view.m_128461_("ListTitle"), w - 50),
                x + 5, y + 5, HEADER, false);

        int done = 0;
        for (CompoundTag q : quests) if (q.m_128461_("Status").equals("done")) done++;

        // Dots right-aligned, coloured by status.
        for (int i = 0; i < quests.size(); i++) {
            // Right-aligned with 11px spacing: the last quest sits at x+w-10 and earlier ones step
            // left.
            int px = x + w - 10 - (quests.size() - 1 - i) * 11;
            int py = y + 5;
            String status = quests.get(i).m_128461_("Status");
            int color = status.equals("done") ? 0xFF94D89F
                    : status.equals("active") || status.equals("ready") ? 0xFFD9BC7C
                    : status.equals("offer") ? 0xFFF2E6CB : 0xFF55625F;
            g.m_280509_(px - 3, py, px + 4, py + 7, 0xFF0E1719);
            g.m_280509_(px - 2, py + 1, px + 3, py + 6, color);
        }

        // Without the emptiness check, an empty list would count as all done.
        if (done == quests.size() && !quests.isEmpty()) {
            // The tick goes just left of the first dot.
            g.m_280056_(f_96547_, "\u2714", x + w - 10 - quests.size() * 11 - 6, y + 5, 0xFF94D89F, false);
        }
    }

    private void renderTab(GuiGraphics g, int x, int y, int w, String label, boolean category, int mx, int my) {
        boolean active = legendary == category;
        boolean hover = mx >= x && mx < x + w && my >= y && my < y + 17;
        g.m_280509_(x, y, x + w, y + 17, active ? ROW_SELECTED : hover ? ROW_HOVER : ROW);
        if (active) g.m_280509_(x, y + 16, x + w, y + 17, ACCENT);
        g.m_280137_(f_96547_, f_96547_.m_92834_(label, w - 4), x + w / 2, y + 4,
                active ? HEADER : MUTED);

        // Switching tabs drops the selection, confirmation and scroll, since the selected quest
        // may not be in the other tab.
        hits.add(new Hit(x, y, w, 17, () -> {
            legendary = category;
            selected = "";
            confirm = "";
            listScroll = 0;
        }));
    }

    /** Section heading for a quest: repair quests share one, the rest go by status. */
    private static String group(CompoundTag q) {
        if (q.m_128461_("Category").equals("repair")) return "Rebuild the guild";
        // Personal story quests use story wording.
        if (q.m_128461_("Category").equals("personal")) return switch (q.m_128461_("Status")) {
            case "ready" -> "Ready to hand in";
            case "active" -> "In progress";
            case "offer" -> "New request";
            case "locked" -> "Later in the story";
            default -> "Completed";
        };
        return switch (q.m_128461_("Status")) {
            case "ready" -> "Ready to hand in";
            case "active" -> "In progress";
            case "offer" -> "Available today";
            case "locked" -> "Coming later";
            default -> "Done";
        };
    }

    private int statusColor(CompoundTag q) {
        return switch (q.m_128461_("Status")) {
            case "ready" -> READY;
            case "done" -> READY;
            case "locked" -> LOCKED;
            default -> MUTED;
        };
    }

    /** Draws one row and returns its height. The chosen row unfolds into the full brief. */
    private int renderRow(GuiGraphics g, CompoundTag q, int x, int y, int w, int mx, int my) {
        boolean open = q.m_128461_("Key").equals(selected);
        List<Line> brief = open ? brief(q, w - 14) : List.of();
        // A closed row is 30px. An open one adds its brief plus 6px.
        int h = 30 + (open ? brief.stream().mapToInt(Line::height).sum() + 6 : 0);

        // Rows outside the list area are only measured.
        if (y + h < listTop || y > listBottom) return h;

        // Hover and the row hit use only the 30px header, clipped to the list, so clicks on the
        // open brief do not collapse it.
        boolean hover = mx >= x && mx < x + w && my >= Math.max(y, listTop)
                && my < Math.min(y + 30, listBottom);
        g.m_280509_(x, y, x + w, y + h, open ? ROW_SELECTED : hover ? ROW_HOVER : ROW);
        if (open) g.m_280509_(x, y, x + 2, y + h, PANEL_EDGE);
        if (q.m_128471_("Featured")) g.m_280509_(x + w - 3, y, x + w, y + 30, 0xFFE8C25A);

        // Icon, then a two-line label.
        icons.draw(g, q, x + 5, y + 4, 0);
        boolean locked = q.m_128461_("Status").equals("locked");
        String title = (q.m_128471_("Featured") ? "\u2605 " : "") + q.m_128461_("Title");
        // The pin star takes 16px; keep the title clear of it.
        int right = x + w - (q.m_128461_("PinId").isEmpty()
                || q.m_128461_("Status").equals("offer") ? 8 : 24);
        g.m_280056_(f_96547_, f_96547_.m_92834_(title, right - (x + 28)), x + 26, y + 5,
                locked ? LOCKED : q.m_128471_("Featured") ? 0xFFFFDF8A : TEXT, false);

        int needed = q.m_128451_("Needed");
        String sub = q.m_128461_("Summary");

        // Quests with a count get a progress bar beside the summary.
        if (needed > 0 && !q.m_128461_("Status").equals("offer") && !locked) {
            int barW = 44;
            int bx = right - barW;
            g.m_280509_(bx, y + 19, bx + barW, y + 22, 0xFF34464A);
            // Capped at full when Count exceeds Needed. For example, 3 of 4 fills 33 of 44px.
            g.m_280509_(bx, y + 19, bx + (int) (barW * Math.min(1.0, q.m_128451_("Count") / (double) needed)),
                    y + 22, q.m_128461_("Status").equals("ready") ? READY : 0xFFD4B678);
            // Count and summary, left of the bar.
            g.m_280056_(f_96547_, f_96547_.m_92834_(
                    q.m_128451_("Count") + "/" + needed + "  " + sub, bx - (x + 30)),
                    x + 26, y + 16, statusColor(q), false);
        } else {
            g.m_280056_(f_96547_, f_96547_.m_92834_(sub.isEmpty() ? q.m_128461_("Detail") : sub, right - (x + 28)),
                    x + 26, y + 16, statusColor(q), false);
        }

        // Pin-to-HUD star for any quest with a pin id, except open offers.
        if (!q.m_128461_("PinId").isEmpty() && !q.m_128461_("Status").equals("offer")) {
            boolean pinned = QuestPinsClient.contains(view.m_128461_("Dimension"),
                    view.m_128454_("TownId"), q.m_128461_("PinId"));
            g.m_280056_(f_96547_, pinned ? "\u2605" : "\u2606", x + w - 16, y + 5,
                    pinned ? 0xFFFFD477 : 0xFFB3C3BC, false);
            hits.add(new Hit(x + w - 20, Math.max(y + 2, listTop), 18,
                    Math.min(y + 16, listBottom) - Math.max(y + 2, listTop), () -> QuestPinsClient.toggle(view, q)));

            if (mx >= x + w - 20 && mx < x + w - 2 && my >= Math.max(y + 2, listTop) && my < Math.min(y + 16, listBottom)) {
                tooltips.add(() -> this.m_257404_(Component.m_237113_(
                        pinned ? "Unpin from your HUD" : "Pin to your HUD (the top pin gets a compass)")));
            }
        }

        // The row selects; its actions appear around the receptionist (see renderOptions).
        hits.add(new Hit(x, Math.max(y, listTop), w - 22, Math.min(y + 30, listBottom) - Math.max(y, listTop),
                () -> select(q)));

        // The expanded assignment brief (full text, hover-able items).
        if (open) {
            int ly = y + 31;
            for (Line line : brief) {
                line.draw(g, x + 8, ly, mx, my);
                ly += line.height();
            }
        }

        return h;
    }

    private void select(CompoundTag q) {
        // Choosing a question replaces the previous one; choosing it again closes it.
        String key = q.m_128461_("Key");
        // Clicking the open row again closes it.
        selected = selected.equals(key) ? "" : key;
        confirm = "";
    }

    // ----------------------------------------------------------- brief lines

    private Line text(FormattedCharSequence s, int color, int indent) {
        return new Line() {
            @Override
            public int height() {
                return 10;
            }

            @Override
            public void draw(GuiGraphics g, int x, int y, int mx, int my) {
                g.m_280649_(f_96547_, s, x + indent, y, color, false);
            }
        };
    }

    private Line gap(int h) {
        return new Line() {
            @Override
            public int height() {
                return h;
            }

            @Override
            public void draw(GuiGraphics g, int x, int y, int mx, int my) {
            }
        };
    }

    /** Flowed, wrapped text: the brief is read, not truncated. */
    private void wrap(List<Line> out, String text, int width, int color, int indent) {
        // The minimum of 20 keeps the wrap width positive on a very narrow board.
        for (FormattedCharSequence s : f_96547_.m_92923_(Component.m_237113_(text), Math.max(20, width - indent)))
            out.add(text(s, color, indent));
    }

    /** Every line of the expanded brief, pre-measured. */
    private List<Line> brief(CompoundTag q, int width) {
        ArrayList<Line> out = new ArrayList<>();

        if (!q.m_128461_("Story").isEmpty()) {
            wrap(out, "\u201C" + q.m_128461_("Story") + "\u201D", width, STORY, 0);
            out.add(gap(4));
        }

        // The steps: what to do, in order.
        ListTag steps = q.m_128437_("Steps", Tag.TAG_COMPOUND);
        if (!steps.isEmpty()) {
            out.add(text(Component.m_237113_("What to do").m_7532_(), ACCENT, 0));
            for (int i = 0; i < steps.size(); i++) {
                CompoundTag s = steps.m_128728_(i);
                boolean done = s.m_128471_("Done");
                String mark = done ? "\u2714 " : (i + 1) + ". ";

                // 14 less than the width because the step text starts 12px in, after the number or
                // tick.
                List<FormattedCharSequence> parts =
                        f_96547_.m_92923_(Component.m_237113_(s.m_128461_("Text")), Math.max(20, width - 14));
                for (int n = 0; n < parts.size(); n++) {
                    FormattedCharSequence part = parts.get(n);
                    boolean first = n == 0;
                    out.add(new Line() {
                        @Override
                        public int height() {
                            return 10;
                        }

                        @Override
                        public void draw(GuiGraphics g, int x, int y, int mx, int my) {
                            if (first) g.m_280056_(f_96547_, mark, x, y, done ? READY : ACCENT, false);
                            g.m_280649_(f_96547_, part, x + 12, y, done ? 0xFF9BC9A4 : TEXT, false);
                        }
                    });
                }
            }
            out.add(gap(4));
        }

        if (!q.m_128461_("How").isEmpty()) {
            out.add(text(Component.m_237113_("How?").m_7532_(), ACCENT, 0));
            wrap(out, q.m_128461_("How"), width, MUTED, 0);

            out.add(gap(4));
        }

        // Target location: coordinates plus a live distance when the player is in that dimension.
        if (q.m_128441_("Target")) {
            CompoundTag t = q.m_128469_("Target");
            out.add(text(Component.m_237113_("Location").m_7532_(), ACCENT, 0));

            // Y appears only when the target gives an exact height.
            String coords = t.m_128451_("X") + ", " + (t.m_128471_("ExactY") ? t.m_128451_("Y") + ", " : "")
                    + t.m_128451_("Z");

            out.add(new Line() {
                @Override
                public int height() {
                    return 10;
                }

                @Override
                public void draw(GuiGraphics g, int x, int y, int mx, int my) {
                    String distance = "";
                    LocalPlayer p = f_96541_.f_91074_;

                    // The distance is shown only in the target's dimension. It is horizontal,
                    // measured to the block centre, and recomputed every frame.
                    if (p != null && p.m_9236_().m_46472_().m_135782_().toString().equals(t.m_128461_("Dim"))) {
                        double dx = t.m_128451_("X") + 0.5 - p.m_20185_();
                        double dz = t.m_128451_("Z") + 0.5 - p.m_20189_();
                        distance = "  \u00B7  " + (int) Math.sqrt(dx * dx + dz * dz) + " blocks";
                    }

                    g.m_280056_(f_96547_,
                            f_96547_.m_92834_("\u2316 " + t.m_128461_("Label") + ": " + coords + distance, width),
                            x, y, 0xFF9FD3E0, false);
                }
            });

            wrap(out, "Dimension: " + t.m_128461_("Dim"), width, MUTED, 0);
            out.add(gap(4));
        }

        // Rewards: real item icons with counts and tooltips (the 'Rewards' tag list).
        ListTag rewards = q.m_128437_("Rewards", Tag.TAG_COMPOUND);
        if (!rewards.isEmpty() || q.m_128451_("XP") > 0) {
            out.add(text(Component.m_237113_("Reward" + (q.m_128471_("Featured") ? " - featured: +50%" : ""))
                    .m_7532_(), ACCENT, 0));

            if (!q.m_128461_("RewardNote").isEmpty()) {
                wrap(out, q.m_128461_("RewardNote"), width, MUTED, 0);
            }

            ArrayList<ItemStack> stacks = new ArrayList<>();
            for (Tag tag : rewards) {
                ItemStack stack = rewardStack((CompoundTag) tag);
                // Unknown or empty rewards are dropped, so they take no grid cell.
                if (!stack.m_41619_()) stacks.add(stack);
            }

            // 20px cells, at least one column. For example, width 212 gives 10 columns, so 23
            // stacks take 3 rows.
            int columns = Math.max(1, width / 20);
            int rows = (stacks.size() + columns - 1) / columns;

            out.add(new Line() {
                @Override
                public int height() {
                    // 12px more for the town XP line when there is XP.
                    return rows * 20 + (q.m_128451_("XP") > 0 ? 12 : 0);
                }

                @Override
                public void draw(GuiGraphics g, int x, int y, int mx, int my) {
                    for (int i = 0; i < stacks.size(); i++) {
                        ItemStack stack = stacks.get(i);
                        int rx = x + (i % columns) * 20;
                        int ry = y + (i / columns) * 20 + 1;
                        g.m_280480_(stack, rx, ry);
                        g.m_280370_(f_96547_, stack, rx, ry);

                        // The hover test is clipped to the list area, so icons scrolled out of
                        // view show no tooltip.
                        if (mx >= rx && mx < rx + 16 && my >= Math.max(ry, listTop) && my < Math.min(ry + 18, listBottom))
                            tooltips.add(() -> g.m_280153_(f_96547_, stack, mx, my));
                    }

                    if (q.m_128451_("XP") > 0) {
                        g.m_280056_(f_96547_, "+" + q.m_128451_("XP") + " town XP", x, y + rows * 20 + 2, 0xFFB9E3A0, false);
                    }
                }
            });
        }

        // Requirements stated plainly.
        if (q.m_128451_("MinLevel") > view.m_128451_("Level"))
            wrap(out, "Requires town level " + q.m_128451_("MinLevel") + ".", width, LOCKED, 0);
        if (q.m_128471_("Shared"))
            wrap(out, "Shared with everyone in town: every delivery counts toward the rebuild.", width, 0xFF9FD3E0, 0);

        return out;
    }

    /** A full ItemStack reward, or one rebuilt from id/count, or empty when neither exists. */
    private static ItemStack rewardStack(CompoundTag reward) {
        // A stored stack takes priority over Item/Count.
        if (reward.m_128425_("Stack", Tag.TAG_COMPOUND)) return ItemStack.m_41712_(reward.m_128469_("Stack"));

        // An id that fails to parse gives null and ends as an empty stack.
        ResourceLocation id = ResourceLocation.m_135820_(reward.m_128461_("Item"));
        Item item = id == null ? null : ForgeRegistries.ITEMS.getValue(id);
        return item == null ? ItemStack.f_41583_ : new ItemStack(item, reward.m_128451_("Count"));
    }

    // ------------------------------------------------------------- options

    /** One choice drawn next to the receptionist. */
    private record Option(String label, String icon, boolean enabled, Runnable action) {
    }

    /** What the player may do right now: the selected question's actions, or - with none
     * selected - the board's global options. */
    private List<Option> options() {
        ArrayList<Option> list = new ArrayList<>();
        CompoundTag q = selectedQuest();

        if (q == null) {
            for (Tag tag : view.m_128437_("Options", Tag.TAG_COMPOUND)) {
                CompoundTag o = (CompoundTag) tag;
                // Copied into a local so each option's action keeps its own number.
                int action = o.m_128451_("Action");
                list.add(new Option(o.m_128461_("Label"), o.m_128461_("Icon"), o.m_128471_("Enabled"),
                        () -> send(action)));
            }
            return list;
        }

        String status = q.m_128461_("Status");

        // The selected question's own actions.
        if (q.m_128451_("Accept") > 0) list.add(new Option(
                q.m_128461_("AcceptLabel").isEmpty() ? "Accept request" : q.m_128461_("AcceptLabel"),
                "minecraft:writable_book", !status.equals("locked"),
                () -> send(q.m_128451_("Accept"))));
        if (q.m_128451_("Repeat") > 0 && status.equals("done")) list.add(new Option("Repeat legend",
                "minecraft:writable_book", true, () -> send(q.m_128451_("Repeat"))));
        if (q.m_128451_("Locate") > 0) list.add(new Option(
                q.m_128461_("LocateLabel").isEmpty() ? "Retry search" : q.m_128461_("LocateLabel"),
                "minecraft:compass", true, () -> send(q.m_128451_("Locate"))));
        if (q.m_128451_("Deliver") > 0) list.add(new Option(q.m_128461_("DeliverLabel").isEmpty()
                        ? (q.m_128461_("Category").equals("repair") ? "Deliver materials" : "Hand in")
                        : q.m_128461_("DeliverLabel"),
                "minecraft:chest",
                // Enabled once ready, or when the server says a delivery is possible.
                status.equals("ready") || q.m_128471_("CanDeliver"), () -> send(q.m_128451_("Deliver"))));
        // Pin or unpin the quest on the HUD.
        if (!q.m_128461_("PinId").isEmpty() && !status.equals("offer")) {
            boolean pinned = QuestPinsClient.contains(view.m_128461_("Dimension"),
                    view.m_128454_("TownId"), q.m_128461_("PinId"));
            list.add(new Option(pinned ? "Unpin from HUD" : "Pin to HUD", "minecraft:compass", true,
                    () -> QuestPinsClient.toggle(view, q)));
        }
        // Xaero waypoint: only shown when the minimap mod is loaded.
        if (q.m_128451_("Waypoint") > 0 && xaero()) list.add(new Option("Xaero waypoint",
                "minecraft:map", true, () -> send(q.m_128451_("Waypoint"))));
        // Cancel needs a second click - abandoning is never a fingerslip away.
        if (q.m_128451_("Abandon") > 0) {
            // The confirmation is keyed to the quest. Selecting a row, switching tabs or pressing
            // Back clears it, so two clicks must land on the same quest's Abandon.
            boolean sure = confirm.equals(q.m_128461_("Key"));
            list.add(new Option(sure ? "Really abandon?" : "Abandon", "minecraft:barrier", true, () -> {
                if (confirm.equals(q.m_128461_("Key"))) send(q.m_128451_("Abandon"));
                else confirm = q.m_128461_("Key");
            }));
        }
        // Back is always the last option. A quest with every action present fills all eight angles
        // exactly, so adding another action would push Back off the ring.
        list.add(new Option("Back", "minecraft:arrow", true, () -> {
            selected = "";
            confirm = "";
        }));
        return list;
    }

    // Placement of each option in list order, in degrees clockwise from straight up.
    private static final float[] ANGLES = {52, -52, 100, -100, 145, -145, 180, 8};

    /** Draws the options on a ring around the receptionist's chest on screen (or a fixed
     * spot when she cannot be projected) and remembers her screen x for the bubble. */
    private void renderOptions(GuiGraphics g, int mx, int my, float partialTick) {
        Entity npc = f_96541_.f_91073_ == null ? null : f_96541_.f_91073_.m_6815_(npc());
        // Fallback position and scale, used when there is no entity or the chest point cannot be
        // projected.
        float sx = f_96543_ * 0.65f;
        float sy = f_96544_ * 0.46f;
        float s = f_96544_ * 0.33f;
        if (npc != null) {
            Vec3 chest = ReceptionistCamera.chest(npc, partialTick);
            float[] at = ReceptionistCamera.screen(chest, f_96543_, f_96544_);

            if (at != null) {
                sx = at[0];
                sy = at[1];
                s = ReceptionistCamera.scale(chest, f_96544_);
            }
        }

        List<Option> list = options();
        final int oh = 16;
        final int minX = panelX + panelW + 8;
        // A ring just outside her body.
        float body = Math.max(14f, s * 0.34f);
        float ry = Math.max(s * 0.52f, 40f);

        for (int i = 0; i < list.size() && i < ANGLES.length; i++) {
            Option o = list.get(i);
            double a = Math.toRadians(ANGLES[i]);

            // The pop-in: a slight stagger so they appear one after another, then hold their place.
            float appear = Mth.m_14036_((age + partialTick - i * 1.2f) / 6f, 0f, 1f);

            if (appear <= 0f) continue;

            Item item = o.icon == null || o.icon.isEmpty() ? null
                    : ForgeRegistries.ITEMS.getValue(ResourceLocation.m_135820_(o.icon));
            // Width capped at 98; the label is cut to fit.
            int ow = Math.min(98, f_96547_.m_92895_(o.label) + (item != null ? 17 : 8) + 6);

            // Sideways options sit beside her; near-vertical ones further above or below her.
            float side = (float) Math.sin(a);
            float reach = body + ow * 0.5f + 6f;
            int cx = Math.round(sx + side * reach * (0.9f + 0.1f * appear) + (Math.abs(side) < 0.2f ? 0 : 0));
            int cy = Math.round(sy - (float) Math.cos(a) * ry);
            // Only the near-vertical slots (|sin| below 0.2) are pushed further out, by 1.25 body
            // widths, so they clear her head or feet.
            if (Math.abs(side) < 0.2f) cy = Math.round(sy - (float) Math.cos(a) * (ry + body * 1.25f));
            // The left limit keeps options right of the board. If the screen is too narrow, the
            // clamp's upper bound wins.
            int x = Mth.m_14045_(cx - ow / 2, minX, f_96543_ - ow - 4);
            // The bottom limit keeps options 74px above the screen edge. The bubble occupies the
            // last 70px, so options never overlap it.
            int y = Mth.m_14045_(cy - oh / 2, 4, f_96544_ - oh - 74);

            boolean hover = o.enabled && mx >= x && mx < x + ow && my >= y && my < y + oh;
            // Disabled options stay visible, dimmed, and take no clicks.
            int edge = o.enabled ? (hover ? 0xFFF2D58C : 0xCCB89A5C) : 0x995B6662;
            g.m_280509_(x - 1, y - 1, x + ow + 1, y + oh + 1, edge);
            g.m_280509_(x, y, x + ow, y + oh, hover ? 0xF0385A58 : o.enabled ? 0xD81B2D31 : 0xC01B2224);

            int tx = x + 4;

            if (item != null) {
                // Three-quarter-scale icon first, then the label beside it.
                g.m_280168_().m_85836_();
                g.m_280168_().m_252880_(x + 2, y + 2, 0f);
                g.m_280168_().m_85841_(0.75f, 0.75f, 1f);
                g.m_280480_(new ItemStack(item), 0, 0);
                g.m_280168_().m_85849_();
                tx = x + 16;
            }

            g.m_280056_(f_96547_, f_96547_.m_92834_(o.label, x + ow - tx - 2), tx, y + 4,
                    o.enabled ? (hover ? 0xFFFFF4D6 : TEXT) : 0xFF7B8683, false);

            // Disabled options register no hit, so clicks fall through to whatever lies under
            // them.
            if (o.enabled) hits.add(new Hit(x, y, ow, oh, o.action));
        }

        // Always set before renderBubble runs in the same frame. Without a projection it keeps the
        // fallback 65% of the width, which is positive, so the bubble still gets a tail position.
        speakerX = sx;
    }

    // Where the bubble's tail points - set by renderOptions, read by renderBubble.
    private float speakerX = -1;

    /**
     * The receptionist's speech in a bubble at the foot of the screen. The text types out
     * at three characters per tick and scrolls four lines at a time.
     */
    private void renderBubble(GuiGraphics g, float partialTick) {
        String text = view.m_128461_("Text");

        if (text.isEmpty()) return;

        // Right of the board, above the hotbar.
        final int bw = 360;
        final int h = 62;
        int y = f_96544_ - h - 8;
        int visible = 4;

        // At least 12px right of the board, and no further left than 60px before the centre.
        int x = Math.max(panelX + panelW + 12, f_96543_ / 2 - 60);
        int w = Math.min(f_96543_ - x - 10, bw);
        // Below 120px wide the bubble is not drawn at all.
        if (w < 120) return;

        // Centred under her when her position is known, still clear of the board.
        x = Math.max(panelX + panelW + 12,
                Math.min(f_96543_ - w - 10, speakerX > 0 ? (int) (speakerX - w / 2f) : x));
        List<FormattedCharSequence> lines = f_96547_.m_92923_(Component.m_237113_(text), w - 20);

        // Typing: advances with game time.
        long now = f_96541_.f_91073_ == null ? 0 : f_96541_.f_91073_.m_46467_();
        // The constructor sets a negative start for new text, so the typing clock starts on the
        // first frame the bubble is actually drawn.
        if (textStart < 0) textStart = now;
        // Three characters per tick of world time. For example, 20 ticks after the start, 60
        // characters are revealed. With no world, now stays 0 and the text does not advance.
        int reveal = (int) ((now - textStart + partialTick) * 3);

        // Lift the bubble above everything else.
        g.m_280168_().m_85836_();
        // Raised on the z axis so the bubble covers the item icons drawn earlier.
        g.m_280168_().m_252880_(0, 0, 400f);

        g.m_280509_(x, y, x + w, y + h, 0xEE101B1F);
        g.m_280509_(x, y, x + w, y + 1, 0xFFD9BC7C);
        g.m_280509_(x, y + h - 1, x + w, y + h, 0x66D9BC7C);
        g.m_280509_(x, y, x + 1, y + h, 0x55D9BC7C);
        g.m_280509_(x + w - 1, y, x + w, y + h, 0x55D9BC7C);

        // The tail toward her (centred while her position is unknown).
        int tail = Mth.m_14045_((int) (speakerX > 0 ? speakerX : x + w / 2), x + 16, x + w - 16);
        for (int i = 0; i < 5; i++) g.m_280509_(tail - i, y - 5 + i, tail + i + 1, y - 4 + i,
                i == 4 ? 0xFFD9BC7C : 0xEE101B1F);

        // Speaker tag sitting on the bubble's top edge.
        String name = view.m_128461_("Speaker").isEmpty() ? "Guild Receptionist" : view.m_128461_("Speaker");
        int nw = f_96547_.m_92895_(name) + 12;
        g.m_280509_(x + 8, y - 7, x + 8 + nw, y + 5, 0xFFD9BC7C);
        g.m_280056_(f_96547_, name, x + 14, y - 5, 0xFF1B2D31, false);

        int max = Math.max(0, lines.size() - visible);
        // The wheel can raise the bubble scroll without limit; it is clamped here to the last
        // four-line page.
        bubbleScroll = Math.min(bubbleScroll, max);

        int shown = 0;
        for (int i = 0; i < lines.size(); i++) {
            int len = width(lines.get(i));
            if (i >= bubbleScroll && i < bubbleScroll + visible) {
                // The shown count includes the lines scrolled past and one extra per line break,
                // so a line further down only starts typing once the text before it has been
                // revealed.
                int left = reveal - shown;
                if (left <= 0) break;
                String plain = plain(lines.get(i));
                String part = plain.substring(0, Math.min(plain.length(), Math.max(0, left)));
                g.m_280056_(f_96547_, part, x + 10, y + 10 + (i - bubbleScroll) * 11, 0xFFF1E9D6, false);
            }
            shown += len + 1;
        }

        // Scroll cue while more text waits.
        if (max > 0) g.m_280056_(f_96547_, bubbleScroll < max ? "\u25BC" : "\u25B2",
                x + w - 12, y + h - 11, ACCENT, false);

        g.m_280168_().m_85849_();
    }

    private static String plain(FormattedCharSequence s) {
        StringBuilder b = new StringBuilder();
        s.m_13731_((i, style, cp) -> {
            b.appendCodePoint(cp);
            return true;
        });
        return b.toString();
    }

    private static int width(FormattedCharSequence s) {
        // Counts chars of the plain string, the same unit substring cuts by, so the reveal count
        // and the cut agree.
        return plain(s).length();
    }

    @Override
    public boolean m_6375_(double mx, double my, int button) {
        if (button == 0) {
            // Walks the hits from the last registered to the first, so anything registered later
            // in the frame wins an overlap. The close X and the options are registered after the
            // board rows, so they take the click.
            for (int i = hits.size() - 1; i >= 0; i--) {
                Hit hit = hits.get(i);

                if (hit.inside(mx, my)) {
                    hit.action.run();
                    f_96541_.m_91106_()
                            .m_120367_(SimpleSoundInstance.m_263171_(SoundEvents.f_12490_, 1.0F));
                    return true;
                }
            }
        }

        return super.m_6375_(mx, my, button);
    }

    @Override
    public boolean m_6050_(double mx, double my, double delta) {
        // Over the board the wheel moves 18px per step. Elsewhere it moves the bubble one line per
        // step. The list's upper bound is applied at render.
        if (mx < panelX + panelW + 4) listScroll = Math.max(0, listScroll - (int) (delta * 18));
        else bubbleScroll = Math.max(0, bubbleScroll - (int) Math.signum(delta));

        // Always reports the scroll as handled.
        return true;
    }

    @Override
    public void m_7379_() {
        // Closing resets the selection, the confirmation and the list scroll. Only the tab, the
        // last text and its typing start survive to the next opening.
        selected = "";
        confirm = "";
        listScroll = 0;
        super.m_7379_();
    }
}

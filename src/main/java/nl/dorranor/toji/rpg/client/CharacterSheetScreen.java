/*
 * Draws the character sheet from an NBT compound sent by the server: a left column of rows from
 * GlobalRows, a right column from TownRows, and a footer. When the sheet's TitleOpen flag is set,
 * setup adds a title box with Set and Clear buttons. Both buttons send SetTitle with the sheet's
 * TownId and Dimension. The server's reply goes through update, which swaps in the new sheet and
 * rebuilds the widgets. Layout is worked out from the current screen size on every setup and draw,
 * so it adapts when the window is resized.
 */
package nl.dorranor.toji.rpg.client;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;

import nl.dorranor.toji.rpg.RpgNetwork;

/**
 * The character sheet: the player's record over every quest book and in
 * the current town, plus the title box once titles are unlocked.
 */
public final class CharacterSheetScreen extends Screen {
    private static final int PANEL = 0xE0141018;
    private static final int EDGE = 0xFF6B4E2E;
    private static final int GOLD = 0xE8C170;

    /**
     * Vertical spacing of one sheet row, in pixels.
     */
    private static final int ROW = 11;

    /**
     * Replaced wholesale by update; every draw reads from whichever sheet is current.
     */
    private CompoundTag sheet;

    @Nullable
    private final Screen parent;
    @Nullable
    private EditBox titleBox;
    /** What was typed into the title box, kept across re-inits. */
    private String draft;

    public CharacterSheetScreen(CompoundTag sheet, @Nullable Screen parent) {
        super(Component.m_237113_("Character sheet"));
        this.sheet = sheet;
        this.parent = parent;
    }

    /** A fresher sheet arrived (title saved, or a rebuild). */
    void update(CompoundTag sheet) {
        // The draft is cleared so the rebuilt title box shows the title the server just stored,
        // not the old typed text.
        this.sheet = sheet;
        this.draft = null;

        // Widgets are rebuilt at the current size only once the screen has been set up.
        if (f_96541_ != null) {
            m_6575_(f_96541_, f_96543_, f_96544_);
        }
    }

    /**
     * Panel is at most 440 by 268 and keeps an 8-pixel margin on each side on small windows; for
     * example, width 400 gives 384.
     */
    private int panelW() {
        return Math.min(440, f_96543_ - 16);
    }

    private int panelH() {
        return Math.min(268, f_96544_ - 16);
    }

    /**
     * Centres the panel; for example, screen width 400 with panel 384 gives left 8.
     */
    private int left() {
        return (f_96543_ - panelW()) / 2;
    }

    private int top() {
        return (f_96544_ - panelH()) / 2;
    }

    @Override
    protected void m_7856_() {
        // Runs on first open and again after update or a resize, so every widget is built fresh
        // each time.
        int x = left();
        int bottom = top() + panelH() - 22;

        // The title row, only once titles are unlocked.
        titleBox = null;

        // titleBox stays null when titles are locked, and render uses that null to show the unlock
        // hint instead.
        if (sheet.m_128471_("TitleOpen")) {
            titleBox = new EditBox(f_96547_, x + 10, bottom, 170, 16, Component.m_237113_("Title"));
            // Caps typing at the same length RpgStats keeps.
            titleBox.m_94199_(nl.dorranor.toji.rpg.RpgStats.TITLE_LENGTH);
            // A draft survives a re-init such as a resize; only update clears it and falls back to
            // the stored title.
            titleBox.m_94144_(draft != null ? draft : sheet.m_128461_("Title"));
            titleBox.m_94151_(value -> draft = value);
            m_142416_(titleBox);

            // Set sends the box's current text; Clear sends an empty title.
            m_142416_(Button.m_253074_(Component.m_237113_("Set title"), b -> sendTitle(titleBox.m_94155_()))
                    .m_252987_(x + 184, bottom, 62, 16).m_253136_());
            m_142416_(Button.m_253074_(Component.m_237113_("Clear"), b -> sendTitle(""))
                    .m_252987_(x + 250, bottom, 40, 16).m_253136_());
        }

        // Back goes through the close hook, which returns to the parent screen.
        m_142416_(Button.m_253074_(Component.m_237113_("Back"), b -> m_7379_())
                .m_252987_(x + panelW() - 60, bottom, 50, 16).m_253136_());
    }

    private void sendTitle(String title) {
        // TownId and Dimension come back from the sheet, so the server can rebuild the same town
        // view in its reply.
        RpgNetwork.CHANNEL.sendToServer(new RpgNetwork.SetTitle(
                title == null ? "" : title,
                sheet.m_128454_("TownId"),
                sheet.m_128461_("Dimension")));
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        m_280273_(graphics);

        int x = left();
        int y = top();
        int w = panelW();
        int h = panelH();

        // Filling one pixel larger in EDGE first, then PANEL on top, leaves a one-pixel border.
        graphics.m_280509_(x - 1, y - 1, x + w + 1, y + h + 1, EDGE);
        graphics.m_280509_(x, y, x + w, y + h, PANEL);

        graphics.m_280653_(f_96547_, Component.m_237113_("CHARACTER SHEET")
                        .m_130940_(ChatFormatting.BOLD), x + w / 2, y + 7, GOLD);

        String title = sheet.m_128461_("Title");
        // The title is added in quotes after the player's name only when it is not empty.
        String who = sheet.m_128461_("Player") + (title.isEmpty() ? "" : " — “" + title + "”");
        graphics.m_280137_(f_96547_, who, x + w / 2, y + 19, 0xFFFFFF);

        // Two columns: every book on the left, this town on the right.
        int colW = (w - 30) / 2;
        // The columns share w - 30, with 10 pixels left of, between and right of them; at w = 440
        // each is 205 wide, starting at x+10 and x+225.
        int leftX = x + 10;
        int rightX = x + 20 + colW;
        int rowsY = y + 38;

        graphics.m_280614_(f_96547_, Component.m_237113_("Sorcerer")
                .m_130940_(ChatFormatting.UNDERLINE), leftX, rowsY - 4, GOLD, false);
        graphics.m_280056_(f_96547_, "(every quest book)", leftX + f_96547_.m_92895_("Sorcerer") + 4, rowsY - 4, 0x8A8A8A, false);

        String town = sheet.m_128461_("TownName");
        // The town name is cut to colW - 70 pixels, and the suffix below is placed with the same
        // cap, so "(this town)" fits in the column.
        graphics.m_280614_(f_96547_, Component.m_237113_(f_96547_.m_92834_(town, colW - 70))
                .m_130940_(ChatFormatting.UNDERLINE), rightX, rowsY - 4, GOLD, false);
        graphics.m_280056_(f_96547_, "(this town)", rightX + Math.min(f_96547_.m_92895_(town), colW - 70) + 4, rowsY - 4, 0x8A8A8A, false);

        // A hairline divider between the columns.
        graphics.m_280509_(x + 15 + colW, rowsY - 6, x + 16 + colW, y + h - 30, 0x806B4E2E);

        // Rows that fit above the footer, at least 1; at h = 268 this is (268 - 78) / 11 = 17, and
        // any rows past that are not drawn.
        int maxRows = Math.max(1, (h - 38 - 40) / ROW);

        rows(graphics, sheet.m_128437_("GlobalRows", Tag.TAG_COMPOUND), leftX, rowsY + 8, colW, maxRows);
        rows(graphics, sheet.m_128437_("TownRows", Tag.TAG_COMPOUND), rightX, rowsY + 8, colW, maxRows);

        int bottom = y + h - 22;

        // With no title box, the footer shows the unlock requirement and current count taken from
        // the sheet. With a box, the hint sits 11 pixels above the box row.
        if (titleBox == null) {
            int need = sheet.m_128451_("TitleNeed");
            graphics.m_280056_(f_96547_, "Title unlocks at evolution " + need + " (now "
                    + sheet.m_128451_("Evolutions") + ").", x + 10, bottom + 4, 0x8A8A8A, false);
        } else {
            graphics.m_280056_(f_96547_, "Your title shows on your duel opponent's screen.",
                    x + 10, bottom - 11, 0x8A8A8A, false);
        }

        // Called last, so buttons and the title box are drawn over the panel.
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
    }

    /**
     * Each row is a compound with label L and value V. When flag T is set and V is a known
     * translation key, the translated text is shown in its place. Labels are left-aligned and
     * values right-aligned in the column.
     */
    private void rows(GuiGraphics graphics, ListTag rows, int x, int y, int width, int maxRows) {
        int count = Math.min(rows.size(), maxRows);

        for (int i = 0; i < count; i++) {
            CompoundTag row = rows.m_128728_(i);
            String label = row.m_128461_("L");
            String value = row.m_128461_("V");

            if (row.m_128471_("T") && I18n.m_118936_(value)) {
                value = I18n.m_118938_(value);
            }

            int ry = y + i * ROW;
            graphics.m_280056_(f_96547_, label, x, ry, 0xA9A9A9, false);

            int labelW = f_96547_.m_92895_(label) + 6;
            // The value is cut to what remains after the label plus 6 pixels, but never below 10;
            // with width 205 and a 40-pixel label it gets 159.
            String shown = f_96547_.m_92834_(value, Math.max(10, width - labelW));
            graphics.m_280056_(f_96547_, shown, x + width - f_96547_.m_92895_(shown), ry, 0xFFFFFF, false);
        }
    }

    @Override
    public void m_7379_() {
        if (f_96541_ != null) {
            // The parent may be null, which is passed straight through.
            f_96541_.m_91152_(parent);
        }
    }

    @Override
    public boolean m_7043_() {
        return false;
    }
}

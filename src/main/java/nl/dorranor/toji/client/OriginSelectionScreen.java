/*
 * Shows every registered power as a card in a scrollable sidebar, shows the selected power's
 * abilities in a tabbed, scrollable grid on the right, and sends the final choice to the server.
 * Picking a card or tab rewrites the shared fields selected, abilityTab, scroll and expanded, then
 * calls m_232761_ so the widget set built in m_7856_, which reads those fields, follows the new
 * state. The grid math is written three times: grid measures heights when draw is false, grid
 * draws when draw is true, and toggle hit-tests clicks. A change to column width, row height or
 * gaps must be made in all three.
 */
package nl.dorranor.toji.client;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentUtils;
import net.minecraft.util.FormattedCharSequence;
import net.minecraftforge.registries.ForgeRegistries;

import nl.dorranor.toji.network.ChooseOriginPacket;
import nl.dorranor.toji.network.KitRecallPacket;
import nl.dorranor.toji.network.TojiNetwork;
import nl.dorranor.toji.origins.OriginState;
import nl.dorranor.toji.origins.PowerRegistry;
import nl.dorranor.toji.progression.UpgradeBosses;

public final class OriginSelectionScreen extends Screen {
    private Screen parent;
    /**
     * Starts as HEAVENLY, but the no-argument constructor replaces it with the player's current
     * origin when PowerRegistry accepts that origin.
     */
    private byte selected = OriginState.HEAVENLY;
    /**
     * scroll is the pixel offset of the right-hand body and is clamped to maxScroll on every
     * frame. listOffset is the index of the first power card shown in the sidebar.
     */
    private int scroll, listOffset, abilityTab; // abilityTab: 0 = abilities, 1 = evolution, 2 = cursed branch
    /**
     * waiting is set by the confirm button and nothing in this class clears it. showEvolutionInfo
     * only has an effect on tabs 1 and 2, where it adds the info panel above the grid.
     */
    private boolean waiting, showEvolutionInfo;
    /**
     * Holds the names of abilities whose details are open. Because it is keyed by name, two
     * abilities with the same name open and close together. select and the tab buttons empty it.
     */
    private final Set<String> expanded = new HashSet<>();
    /**
     * Holds only the sidebar power cards, so confirming can disable all of them at once.
     */
    private final List<Button> cards = new ArrayList<>();

    public OriginSelectionScreen() {
        super(Component.m_237115_("origin.tojisurvival.title"));
        // Keeps HEAVENLY when there is no local player yet or the stored origin is not valid.
        LocalPlayer p = Minecraft.m_91087_().f_91074_; if (p != null && PowerRegistry.valid(OriginState.origin(p))) selected = OriginState.origin(p);
    }
    /**
     * The given power overrides whatever the default constructor picked. parent is the screen that
     * closing returns to. With the other constructor parent stays null.
     */
    public OriginSelectionScreen(Screen parent, byte power) { this(); this.parent = parent; this.selected = power; }
    @Override public void m_7379_() { Minecraft.m_91087_().m_91152_(parent); }
    public boolean waitingForChoice() { return waiting; }
    public byte selectedPower() { return selected; }
    /**
     * Powers with no evolution return the base text only. Otherwise the base text is followed by
     * the section heading (which depends on the current tab) and then either the upgrade text or
     * the locked notice, depending on evolved().
     */
    public Component description() { if (!hasEvolution()) return PowerDescriptions.base(selected); return PowerDescriptions.base(selected).m_6881_().m_130946_("\n").m_7220_(sectionTitle()).m_130946_("\n").m_7220_(evolved() ? PowerDescriptions.upgrades(selected) : Component.m_237115_("origin.tojisurvival.evolution.locked")); }
    /**
     * A quarter of the screen width, clamped to 88..154. For example, width 480 gives 120, width
     * 300 gives 88 and width 800 gives 154.
     */
    private int sidebar() { return Math.max(88, Math.min(154, f_96543_ / 4)); }
    private int bodyX() { return sidebar() + 20; }
    private int bodyWidth() { return f_96543_ - bodyX() - 16; }
    private int bodyTop() { return 108; }
    private int bodyBottom() { return f_96544_ - 42; }
    /**
     * For example, width 854 gives sidebar 154, bodyX 174 and bodyWidth 854-174-16 = 664, which is
     * three columns.
     */
    private int columns() { return bodyWidth() >= 540 ? 3 : bodyWidth() >= 260 ? 2 : 1; }
    /**
     * Cards start at y 62 and are spaced 36 apart. Height 480 gives (480-104)/36 = 10 cards, and
     * the result is never below 1.
     */
    private int visibleCards() { return Math.max(1, (f_96544_ - 104) / 36); }
    /**
     * BASE_HUMAN, HUMAN and MEIDENLIFE get no evolution tab and their description has no evolution
     * section.
     */
    private boolean hasEvolution() { return selected != OriginState.BASE_HUMAN && selected != OriginState.HUMAN && selected != OriginState.MEIDENLIFE; }
    /**
     * MEIDENLIFE never counts as evolved, and with no local player nothing does.
     */
    private boolean evolved() { var p = Minecraft.m_91087_().f_91074_; return selected != OriginState.MEIDENLIFE && p != null && OriginState.upgraded(p, selected); }

    @Override protected void m_7856_() {
        cards.clear(); List<PowerRegistry.Definition> powers = PowerRegistry.values();
        // Clamping keeps the last page of the sidebar full after a resize. With 12 powers and 10
        // visible cards, listOffset can be at most 2.
        listOffset = Math.min(listOffset, Math.max(0, powers.size() - visibleCards()));
        for (int i = listOffset; i < Math.min(powers.size(), listOffset + visibleCards()); i++) cards.add(m_142416_(new PowerCard(12, 62 + (i - listOffset) * 36, sidebar(), 32, powers.get(i))));
        // There is always an abilities tab, plus an evolution tab when hasEvolution() is true,
        // plus a cursed tab unless the power is BASE_HUMAN. The tabs share bodyWidth with 4-pixel
        // gaps: for 664 wide and 3 tabs, each is (664-8)/3 = 218.
        int count = 1 + (hasEvolution() ? 1 : 0) + (selected != OriginState.BASE_HUMAN ? 1 : 0), tabWidth = Math.max(1, (bodyWidth() - 4 * (count - 1)) / count), tx = bodyX();
        m_142416_(new AbilityTab(tx, 78, tabWidth, 0, "sword", "origin.tojisurvival.abilities")); tx += tabWidth + 4;
        if (hasEvolution()) { m_142416_(new AbilityTab(tx, 78, tabWidth, 1, "boss", "origin.tojisurvival.tab.evolution")); tx += tabWidth + 4; }
        if (selected != OriginState.BASE_HUMAN) m_142416_(new AbilityTab(tx, 78, tabWidth, 2, "cursed_branches", "origin.tojisurvival.tab.cursed"));
        // The info toggle exists only off the abilities tab. Toggling resets scroll because the
        // panel changes the content height.
        if (abilityTab != 0) m_142416_(new StoneButton(f_96543_ - 33, 51, 17, 17, Component.m_237113_("i"), b -> { showEvolutionInfo = !showEvolutionInfo; scroll = 0; }, false));
        m_142416_(new StoneButton(f_96543_ - 236, 10, 100, 20, Component.m_237115_("kit.tojisurvival.recall"), b -> TojiNetwork.CHANNEL.sendToServer(new KitRecallPacket()), false));
        m_142416_(new StoneButton(f_96543_ - 132, 10, 91, 20, Component.m_237115_("options.tojisurvival.button"), b -> Minecraft.m_91087_().m_91152_(new PowerOptionsScreen(this, selected)), false));
        // Once sent, the cards and this button are disabled and waiting is set. That also blocks
        // select() and the close button.
        m_142416_(new StoneButton(f_96543_ - 155, f_96544_ - 30, 139, 22, Component.m_237115_("origin.tojisurvival.confirm"), b -> { if (!OriginClientState.unlocked(selected)) return; waiting = true; cards.forEach(c -> c.f_93623_ = false); b.f_93623_ = false; b.m_93666_(Component.m_237115_("origin.tojisurvival.saving")); TojiNetwork.CHANNEL.sendToServer(new ChooseOriginPacket(selected)); }, true));
        // Runs after the confirm button is added and finds it by comparing its label to the
        // confirm key. This keeps the button disabled after a rebuild while waiting, or while the
        // selected power is not unlocked on the client.
        for (var widget : f_169369_) if (widget instanceof Button button && button.m_6035_().equals(Component.m_237115_("origin.tojisurvival.confirm"))) button.f_93623_ = !waiting && OriginClientState.unlocked(selected);
        // The close button appears only when m_6913_ allows closing, and its handler checks again,
        // because waiting may have been set since the button was built.
        if (m_6913_()) m_142416_(new StoneButton(f_96543_ - 32, 10, 20, 20, Component.m_237113_("×"), b -> { if (m_6913_()) m_7379_(); }, false));
    }
    /**
     * Ignored once a choice has been sent. Otherwise it resets the tab, scroll, open abilities and
     * info panel so the new power starts on its abilities tab.
     */
    private void select(byte id) { if (waiting) return; selected = id; abilityTab = 0; scroll = 0; expanded.clear(); showEvolutionInfo = false; m_232761_(); }
    /**
     * Returns the height of the tallest cell in the row that starts at index, and never less than
     * 26. The title wraps at colWidth-34 (at least 40) and the head is max(26, 10 + 10 per title
     * line). An open cell adds 12 plus 10 per detail line wrapped at colWidth-16. For example, a
     * 2-line title and 3 detail lines give 30 + 12 + 30 = 72.
     */
    private int rowHeight(List<PowerDescriptions.Ability> abilities, int index, int colWidth) { int h = 26; for (int c = 0; c < columns() && index + c < abilities.size(); c++) { PowerDescriptions.Ability a = abilities.get(index + c); int head = Math.max(26, 10 + f_96547_.m_92923_(a.title(), Math.max(40, colWidth - 34)).size() * 10); h = Math.max(h, head + (expanded.contains(a.name()) ? 12 + f_96547_.m_92923_(a.details(), Math.max(40, colWidth - 16)).size() * 10 : 0)); } return h; }
    /**
     * Column width is (bodyWidth - 5*(cols-1))/cols, so 664 wide with 3 columns gives 218. Rows
     * are 3 pixels apart. The returned y lies below the last row plus its gap. When draw is false,
     * g is never touched, so callers pass null to measure only.
     */
    private int grid(GuiGraphics g, List<PowerDescriptions.Ability> abilities, int top, boolean draw) { int cols = columns(), w = (bodyWidth() - 5 * (cols - 1)) / cols, y = top; for (int i = 0; i < abilities.size(); i += cols) { int h = rowHeight(abilities, i, w); for (int c = 0; c < cols && i + c < abilities.size(); c++) if (draw) { PowerDescriptions.Ability a = abilities.get(i + c); int x = bodyX() + c * (w + 5); PowerMenuTheme.panel(g, x, y, w, h, expanded.contains(a.name())); PowerMenuTheme.icon(g, a.icon(), x + 6, y + 5); List<FormattedCharSequence> titles = f_96547_.m_92923_(a.title(), Math.max(40, w - 34)); for (int l = 0; l < titles.size(); l++) g.m_280649_(f_96547_, titles.get(l), x + 28, y + 8 + l * 10, 0xE5E7DA, false); int head = Math.max(26, 10 + titles.size() * 10); if (expanded.contains(a.name())) { List<FormattedCharSequence> lines = f_96547_.m_92923_(a.details(), Math.max(40, w - 16)); for (int l = 0; l < lines.size(); l++) g.m_280649_(f_96547_, lines.get(l), x + 8, y + head + 4 + l * 10, 0x9CA699, false); } } y += h + 3; } return y; }
    /**
     * Returns a fixed text for the cursed tab and for MEIDENLIFE. Otherwise it lists every entity
     * type in UpgradeBosses.TAG, sorted by registry key string so the order is stable, each with
     * its key in parentheses. If there are none, the "none" key is used.
     */
    private Component evolutionInfo() { if (abilityTab == 2) return SukunaClient.unlocked(selected) ? Component.m_237113_("Your cursed branch is unlocked. Activate the branch in the power tree.") : Component.m_237115_("origin.tojisurvival.tab.cursed_locked"); if (selected == OriginState.MEIDENLIFE) return Component.m_237113_("An undiscovered evolution. Investigate a cursed object to reveal it."); List<Component> bosses = new ArrayList<>(); ForgeRegistries.ENTITY_TYPES.getValues().stream().filter(t -> t.m_204039_(UpgradeBosses.TAG)).sorted(Comparator.comparing(t -> ForgeRegistries.ENTITY_TYPES.getKey(t).toString())).forEach(t -> bosses.add(t.m_20676_().m_6881_().m_130946_(" (" + ForgeRegistries.ENTITY_TYPES.getKey(t) + ")"))); Component list = bosses.isEmpty() ? Component.m_237115_("origin.tojisurvival.boss.none") : ComponentUtils.m_178440_(bosses, c -> c); return Component.m_237110_("origin.tojisurvival.boss.info", list); }
    private Component sectionTitle() { return Component.m_237115_(abilityTab == 2 ? "origin.tojisurvival.tab.cursed" : "origin.tojisurvival.tab.evolution"); }
    private List<PowerDescriptions.Ability> visibleAbilities() { return abilityTab == 0 ? PowerDescriptions.abilities(selected) : abilityTab == 1 ? PowerDescriptions.evolution(selected) : PowerDescriptions.cursed(selected); }
    /**
     * && binds tighter than ||, so each tab is checked against its own unlock rule only.
     */
    private boolean tabUnlocked() { return abilityTab == 0 || abilityTab == 1 && evolved() || abilityTab == 2 && SukunaClient.unlocked(selected); }
    /**
     * Ten pixels per wrapped line plus 19 of padding. The panel is drawn 3 pixels shorter, which
     * leaves a gap above the grid.
     */
    private int infoHeight() { return abilityTab == 0 || !showEvolutionInfo ? 0 : f_96547_.m_92923_(evolutionInfo(), Math.max(40, bodyWidth() - 16)).size() * 10 + 19; }
    /**
     * Never below 52, the height of the placeholder panel drawn for locked or empty tabs.
     */
    private int contentHeight() { return infoHeight() + (tabUnlocked() ? Math.max(52, grid(null, visibleAbilities(), 0, false)) : 52); }
    /**
     * The visible body is the screen height minus 42 minus 108. Anything taller than that can be
     * scrolled.
     */
    private int maxScroll() { return Math.max(0, contentHeight() - (bodyBottom() - bodyTop())); }

    @Override public void m_88315_(GuiGraphics g, int mx, int my, float partial) {
        PowerMenuTheme.background(g, f_96543_, f_96544_); g.m_280509_(0, 0, f_96543_, 40, 0xFF171F1B); g.m_280509_(0, 39, f_96543_, 40, 0xFF3C483B); g.m_280614_(f_96547_, Component.m_237113_("TOJI"), 14, 12, 0xB6D58D, false);
        if (f_96543_ >= 530) g.m_280614_(f_96547_, f_96539_, 49, 12, 0xE5E7DA, false);
        g.m_280614_(f_96547_, Component.m_237115_("origin.tojisurvival.menu.subtitle"), 14, 25, 0x9CA699, false); g.m_280509_(0, 40, sidebar() + 18, f_96544_ - 39, 0xB019211C); g.m_280614_(f_96547_, Component.m_237115_("origin.tojisurvival.powers"), 14, 53, 0x9CA699, false);
        PowerRegistry.get(selected); int x = bodyX(); PowerMenuTheme.panel(g, x, 48, 28, 28, true); PowerMenuTheme.powerIcon(g, selected, x + 6, 54); List<FormattedCharSequence> name = f_96547_.m_92923_(PowerMenuTheme.powerName(selected), Math.max(90, bodyWidth() - 36));
        for (int i = 0; i < name.size(); i++) g.m_280649_(f_96547_, name.get(i), x + 35, 49 + i * 10, 0xE5E7DA, false);
        // scroll is clamped again here because collapsing an ability or resizing can shrink the
        // content. Body drawing is then shifted up by scroll, and contentTop leaves room for the
        // info panel.
        scroll = Math.min(scroll, maxScroll()); g.m_280588_(x, bodyTop(), f_96543_ - 11, bodyBottom()); g.m_280168_().m_85836_(); g.m_280168_().m_252880_(0.0F, -scroll, 0.0F); int contentTop = bodyTop() + infoHeight();
        if (infoHeight() > 0) { PowerMenuTheme.panel(g, x, bodyTop(), bodyWidth(), infoHeight() - 3, false); List<FormattedCharSequence> lines = f_96547_.m_92923_(evolutionInfo(), Math.max(40, bodyWidth() - 16)); for (int i = 0; i < lines.size(); i++) g.m_280649_(f_96547_, lines.get(i), x + 8, bodyTop() + 8 + i * 10, 0x9CA699, false); }
        // For the placeholder, an unlocked but empty tab says so, a locked cursed tab shows its
        // own key, an unknown evolution shows "???", and any other locked tab shows the
        // evolution-locked key.
        if (tabUnlocked() && !visibleAbilities().isEmpty()) grid(g, visibleAbilities(), contentTop, true); else { PowerMenuTheme.panel(g, x, contentTop, bodyWidth(), 52, false); PowerMenuTheme.icon(g, tabUnlocked() ? "sword" : "lock", x + 9, contentTop + 10); Component message = tabUnlocked() ? Component.m_237115_("origin.tojisurvival.tab.empty") : (abilityTab == 2 ? Component.m_237115_("origin.tojisurvival.tab.cursed_locked") : (PowerDescriptions.unknownEvolution(selected) ? Component.m_237113_("???") : Component.m_237115_("origin.tojisurvival.evolution.locked"))); List<FormattedCharSequence> lines = f_96547_.m_92923_(message, Math.max(20, bodyWidth() - 42)); for (int i = 0; i < lines.size(); i++) g.m_280649_(f_96547_, lines.get(i), x + 33, contentTop + 9 + i * 10, 0x9CA699, false); }
        // The scrollbar thumb is available²/contentHeight, at least 12, placed in proportion to
        // scroll. For example, available 330 and content 660 give a thumb of 165, which sits at
        // bodyTop+165 when scroll reaches its maximum of 330.
        g.m_280168_().m_85849_(); g.m_280618_(); if (maxScroll() > 0) { int available = bodyBottom() - bodyTop(), thumb = Math.max(12, available * available / Math.max(1, contentHeight())), yy = bodyTop() + (available - thumb) * scroll / maxScroll(); g.m_280509_(f_96543_ - 8, bodyTop(), f_96543_ - 6, bodyBottom(), 0xFF303A30); g.m_280509_(f_96543_ - 8, yy, f_96543_ - 6, yy + thumb, 0xFF91AA73); } g.m_280509_(0, f_96544_ - 39, f_96543_, f_96544_, 0xFF171F1B); g.m_280509_(0, f_96544_ - 39, f_96543_, f_96544_ - 38, 0xFF3C483B);
        // At most two wrapped lines of control hints fit in the footer band.
        var hint = PowerDescriptions.controls(selected); List<FormattedCharSequence> hints = f_96547_.m_92923_(hint, Math.max(60, f_96543_ - 180)); for (int i = 0; i < Math.min(2, hints.size()); i++) g.m_280649_(f_96547_, hints.get(i), 14, f_96544_ - 28 + i * 10, 0x9CA699, false); super.m_88315_(g, mx, my, partial);
    }
    /**
     * Uses the same layout as grid, with my already in content coordinates. A click in a cell
     * opens or closes that ability and returns true. Clicks in the 5-pixel and 3-pixel gaps miss.
     */
    private boolean toggle(double mx, double my, List<PowerDescriptions.Ability> abilities, int top) { int cols = columns(), w = (bodyWidth() - 5 * (cols - 1)) / cols, y = top; for (int i = 0; i < abilities.size(); i += cols) { int h = rowHeight(abilities, i, w); for (int c = 0; c < cols && i + c < abilities.size(); c++) { int x = bodyX() + c * (w + 5); if (mx >= x && mx < x + w && my >= y && my < y + h) { String name = abilities.get(i + c).name(); if (!expanded.remove(name)) expanded.add(name); return true; } } y += h + 3; } return false; }
    /**
     * Only left clicks inside the body on an unlocked tab are tested. Adding scroll turns the
     * screen y into a content y, and the top is offset by the info panel just as in drawing. A
     * miss falls through to normal widget handling.
     */
    @Override public boolean m_6375_(double mx, double my, int button) { if (button == 0 && mx >= bodyX() && my >= bodyTop() && my < bodyBottom() && tabUnlocked() && toggle(mx, my + scroll, visibleAbilities(), bodyTop() + infoHeight())) return true; return super.m_6375_(mx, my, button); }
    /**
     * Over the sidebar, and only when not all powers fit, each wheel step moves listOffset by one
     * and rebuilds the cards. Everywhere else the body scrolls 27 pixels per unit. The event is
     * always consumed.
     */
    @Override public boolean m_6050_(double x, double y, double amount) { if (x < bodyX() && PowerRegistry.values().size() > visibleCards()) { listOffset = Math.max(0, Math.min(PowerRegistry.values().size() - visibleCards(), listOffset - (int) Math.signum(amount))); m_232761_(); } else scroll = Math.max(0, Math.min(maxScroll(), scroll - (int) (amount * 27))); return true; }
    /**
     * Closing is allowed only when nothing is pending and the player already has an origin other
     * than UNCHOSEN.
     */
    @Override public boolean m_6913_() { var p = Minecraft.m_91087_().f_91074_; return !waiting && p != null && OriginState.origin(p) != OriginState.UNCHOSEN; }
    @Override public boolean m_7043_() { return true; }

    /**
     * Labelled with the power's short key. Pressing it calls select, which does nothing while
     * waiting.
     */
    private final class PowerCard extends Button { private final PowerRegistry.Definition power; PowerCard(int x, int y, int w, int h, PowerRegistry.Definition p) { super(x, y, w, h, Component.m_237115_(p.shortKey()), b -> select(p.id()), f_252438_); power = p; }
        /**
         * Drawing is limited to the sidebar area so cards never spill into the footer. A name
         * wider than width-37 is cut to width-43 so the "…" still fits.
         */
        @Override public void m_87963_(GuiGraphics g, int mx, int my, float partial) { g.m_280588_(12, 62, sidebar() + 12, OriginSelectionScreen.this.f_96544_ - 42); int x = m_252754_(), y = m_252907_(); boolean chosen = selected == power.id(); PowerMenuTheme.panel(g, x, y, f_93618_, f_93619_, chosen); if (m_198029_() && !chosen) g.m_280509_(x + 1, y + 1, x + f_93618_ - 1, y + f_93619_ - 1, 0x553F5142); PowerMenuTheme.powerIcon(g, power.id(), x + 7, y + 8); String label = PowerMenuTheme.powerName(power.id()).getString(); if (f_96547_.m_92895_(label) > f_93618_ - 37) label = f_96547_.m_92834_(label, f_93618_ - 43) + "…"; g.m_280056_(f_96547_, label, x + 29, y + 12, chosen ? 0xB6D58D : 0xE5E7DA, false); g.m_280618_(); } }
    /**
     * Pressing a tab resets scroll and open abilities and rebuilds, because whether the info
     * button exists depends on abilityTab.
     */
    private final class AbilityTab extends Button { private final int tab; private final String icon; AbilityTab(int x, int y, int w, int tab, String icon, String label) { super(x, y, w, 24, Component.m_237115_(label), b -> { abilityTab = tab; scroll = 0; expanded.clear(); m_232761_(); }, f_252438_); this.tab = tab; this.icon = icon; }
        /**
         * The label is cut to width-26, leaving room for the icon, and the full label is drawn at
         * the mouse while hovered.
         */
        @Override public void m_87963_(GuiGraphics g, int mx, int my, float partial) { PowerMenuTheme.panel(g, m_252754_(), m_252907_(), f_93618_, f_93619_, abilityTab == tab); PowerMenuTheme.icon(g, icon, m_252754_() + 4, m_252907_() + 4); String label = f_96547_.m_92834_(m_6035_().getString(), Math.max(0, f_93618_ - 26)); g.m_280056_(f_96547_, label, m_252754_() + 24, m_252907_() + 8, abilityTab == tab ? 0xB6D58D : 0xE5E7DA, false); if (m_198029_()) g.m_280557_(f_96547_, m_6035_(), mx, my); } }
    /**
     * accent marks the confirm button. Its highlight and colour only show while the button is
     * active, and an inactive button is drawn with grey text.
     */
    private final class StoneButton extends Button { private final boolean accent; StoneButton(int x, int y, int w, int h, Component label, OnPress press, boolean accent) { super(x, y, w, h, label, press, f_252438_); this.accent = accent; }
        @Override public void m_87963_(GuiGraphics g, int mx, int my, float partial) { int x = m_252754_(), y = m_252907_(); PowerMenuTheme.panel(g, x, y, f_93618_, f_93619_, accent && f_93623_); if (m_198029_() && f_93623_) g.m_280509_(x + 2, y + 2, x + f_93618_ - 2, y + f_93619_ - 2, 0x553F5142); g.m_280653_(f_96547_, m_6035_(), x + f_93618_ / 2, y + (f_93619_ - 8) / 2, f_93623_ ? accent ? 0xB6D58D : 0xE5E7DA : 0x9CA699); } }
}

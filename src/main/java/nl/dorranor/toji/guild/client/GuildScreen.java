/*
 * Guild NPC dialogue screen built entirely from the view tag of a GuildMenuPacket. In QuestList
 * mode it shows a scrollable column of quest cards with optional pin buttons and category buttons.
 * Otherwise it shows the NPC's speech bubble with action cards placed by NpcInteractionLayout.
 * Pressing a card sends a GuildActionPacket carrying the row's Action id and the ActivitySession.
 * In companion-activity mode the screen also sends a keepalive every 20 ticks and a closing action
 * when it is removed, and it closes itself when the NPC is gone or out of range.
 */
package nl.dorranor.toji.guild.client;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;

import nl.dorranor.toji.network.GuildActionPacket;
import nl.dorranor.toji.network.GuildMenuPacket;
import nl.dorranor.toji.network.TojiNetwork;
import nl.dorranor.toji.village.client.NpcInteractionLayout;

public final class GuildScreen extends Screen {
    private final GuildMenuPacket state; private final QuestIcons icons = new QuestIcons();
    /**
     * scroll is the pixel offset of the bubble text, listScroll is the index of the first visible
     * quest row, and ticks counts tick calls for the keepalive.
     */
    private NpcInteractionLayout layout; private List<String> lines; private int scroll, ticks, listScroll, listX, listY, listWidth, visibleRows;
    private final List<CompoundTag> requests = new ArrayList<>();
    public GuildScreen(GuildMenuPacket packet) { super(Component.m_237113_(packet.view().m_128461_("Town"))); state = packet; }
    private boolean list() { return state.view().m_128471_("QuestList"); }
    /**
     * Every action except id 1 disables all widgets, so no second click can be sent before the
     * server answers with a new menu.
     */
    private void action(int id) { TojiNetwork.CHANNEL.sendToServer(new GuildActionPacket(state.npc(), id, state.view().m_128454_("ActivitySession"))); if(id != 1) for(var widget : m_6702_()) if(widget instanceof AbstractWidget w) w.f_93623_ = false; }
    protected void m_7856_() {
        // This runs again on resize and on every widget rebuild, so requests is cleared to avoid
        // duplicate rows.
        layout = NpcInteractionLayout.of(f_96543_, f_96544_); lines = layout.wrap(f_96547_, state.view().m_128461_("Text")); requests.clear();
        if (list()) {
            // Rows are 39 px apart. For a height of 300, visibleRows is (300-90-52)/39 = 4, and it
            // is never below 1.
            listWidth = Math.min(460, f_96543_ - 28); listX = (f_96543_ - listWidth) / 2; listY = 90; visibleRows = Math.max(1, (f_96544_ - listY - 52) / 39);
            for (Tag raw : state.view().m_128437_("Buttons", Tag.TAG_COMPOUND)) { CompoundTag row = (CompoundTag) raw; if (row.m_128471_("QuestRow")) requests.add(row); }
            // Re-clamps after a resize or a data change: with 10 requests and 4 visible rows,
            // listScroll can be at most 6.
            listScroll = Math.min(listScroll, Math.max(0, requests.size() - visibleRows));
            m_142416_(Button.m_253074_(Component.m_237113_("Supplies"), b -> action(2)).m_252987_(listX, 65, 86, 20).m_253136_());
            m_142416_(Button.m_253074_(Component.m_237113_("Hunts"), b -> action(21)).m_252987_(listX + 90, 65, 86, 20).m_253136_());
            m_142416_(Button.m_253074_(Component.m_237113_("Back"), b -> action(0)).m_252987_(listX + listWidth - 70, 65, 70, 20).m_253136_());
            // Only the visible slice gets widgets, so scrolling has to rebuild the screen.
            for (int n = 0; n < visibleRows && listScroll + n < requests.size(); n++) {
                // A non-empty PinId makes the card 29 px narrower to leave room for the 22-wide
                // pin button at its right.
                CompoundTag row = requests.get(listScroll + n); int y = listY + n * 39; boolean pin = !row.m_128461_("PinId").isEmpty();
                Card card = new Card(listX, y, listWidth - (pin ? 29 : 0) - 10, 35, row);
                card.f_93623_ = row.m_128471_("Enabled");
                card.m_257544_(Tooltip.m_257550_(Component.m_237113_(row.m_128461_("Label")))); m_142416_(card);
                if (pin) m_142416_(new Pin(listX + listWidth - 35, y + 6, row));
            }
            m_142416_(Button.m_253074_(Component.m_237113_("Help ?"), b -> action(3)).m_252987_(listX + listWidth - 55, 37, 55, 18).m_253136_());
        } else {
            var buttons = new ArrayList<CompoundTag>();
            // Rows with Action 3 get no card; the separate Help button sends that action instead.
            for (Tag raw : state.view().m_128437_("Buttons", Tag.TAG_COMPOUND)) { CompoundTag b = (CompoundTag) raw; if(b.m_128451_("Action") != 3) buttons.add(b); }
            for (int i = 0; i < buttons.size(); i++) { CompoundTag row = buttons.get(i); var b = new Card(layout.x(i), layout.y(i, buttons.size()), layout.buttonWidth(), 25, row); b.f_93623_ = row.m_128471_("Enabled"); b.m_257544_(Tooltip.m_257550_(Component.m_237113_(row.m_128461_("Label")))); m_142416_(b); }
            if (!state.view().m_128471_("CompanionActivity")) m_142416_(Button.m_253074_(Component.m_237113_("Help ?"), b -> action(3)).m_252987_(f_96543_ / 2 + 107, f_96544_ / 2 - 81, 55, 18).m_253136_());
        }
        m_142416_(Button.m_253074_(Component.m_237113_("Close"), b -> m_7379_()).m_252987_(f_96543_ / 2 - 45, f_96544_ - 24, 90, 19).m_253136_());
    }
    public boolean m_6050_(double x, double y, double delta) {
        // In list mode each wheel notch moves one row against the sign of delta, clamped to
        // 0..size-visibleRows. Widgets are rebuilt only if the position changed, and the event is
        // always consumed.
        if (list()) { int next = Math.max(0, Math.min(Math.max(0, requests.size() - visibleRows), listScroll - (int) Math.signum(delta))); if (next != listScroll) { listScroll = next; m_232761_(); } return true; }
        // Inside the bubble, the text scrolls 10 px per unit of delta and stops once the last line
        // is reached (lines*10 minus the visible text height).
        if (x >= layout.bubbleX() && x <= layout.bubbleX() + layout.bubbleWidth() && y >= layout.bubbleY() && y < layout.bubbleY() + layout.bubbleHeight()) { scroll = Math.max(0, Math.min(Math.max(0, lines.size() * 10 - layout.textHeight()), scroll - (int) (delta * 10))); return true; }
        return super.m_6050_(x, y, delta);
    }
    public void m_86600_() {
        if (!state.view().m_128471_("CompanionActivity")) return;
        if (f_96541_.f_91074_ == null || f_96541_.f_91073_ == null) { m_7379_(); return; }
        Entity npc = f_96541_.f_91073_.m_6815_(state.view().m_128451_("ActivityEntity"));
        // m_20280_ is squared distance, so 81 means the screen closes beyond 9 blocks.
        if (npc == null || !npc.m_6084_() || f_96541_.f_91074_.m_20280_(npc) > 81) { m_7379_(); return; }
        // Action 7000 every 20th tick keeps the companion activity session alive on the server.
        if (++ticks % 20 == 0) TojiNetwork.CHANNEL.sendToServer(new GuildActionPacket(state.npc(), 7000, state.view().m_128454_("ActivitySession")));
    }
    @Override public void m_7861_() {
        // Action 7001 tells the server that the companion activity screen is gone, however it was
        // closed.
        if (state.view().m_128471_("CompanionActivity")) TojiNetwork.CHANNEL.sendToServer(new GuildActionPacket(state.npc(), 7001, state.view().m_128454_("ActivitySession")));
        super.m_7861_();
    }
    public boolean m_7043_() { return false; }
    @Override public void m_88315_(GuiGraphics g, int x, int y, float partial) {
        if (list()) {
            g.m_280509_(listX - 8, 16, listX + listWidth + 8, f_96544_ - 32, 0xEE15272C);
                g.m_280056_(f_96547_, f_96547_.m_92834_(f_96539_.getString(), listWidth), listX, 24, 0xFFF6E5BB, false);
                TownProgress.draw(g, f_96547_, listX, 39, listWidth - 62, state.view().m_128451_("Level"), state.view().m_128451_("XP"), state.view().m_128451_("PrevXP"), state.view().m_128451_("NextXP"));
                int max = Math.max(0, requests.size() - visibleRows);
                if (max > 0) {
                    // The thumb size is proportional to the visible fraction, with a minimum of
                    // 12. With 4 visible rows of 10, track is 151 and thumb is 60; at listScroll 3
                    // of max 6 the thumb sits 45 px down.
                    int track = visibleRows * 39 - 5, thumb = Math.max(12, track * visibleRows / requests.size()), yy = listY + (track - thumb) * listScroll / max;
                    g.m_280509_(listX + listWidth - 4, listY, listX + listWidth - 1, listY + track, 0xFF33474A);
                    g.m_280509_(listX + listWidth - 4, yy, listX + listWidth - 1, yy + thumb, 0xFFD3B87E);
                }
                g.m_280137_(f_96547_, "Scroll \u00b7 Select a request \u00b7 Star = pin accepted quest", f_96543_ / 2, f_96544_ - 45, 0xFFB5C8C1);
        }
        else {
            g.m_280653_(f_96547_, f_96539_, f_96543_ / 2, f_96544_/2 - 105, 0xFFF6E5BB);
            if (!state.view().m_128471_("CompanionActivity")) TownProgress.draw(g, f_96547_, f_96543_ / 2 - 162, f_96544_ / 2 - 78, 257, state.view().m_128451_("Level"), state.view().m_128451_("XP"), state.view().m_128451_("PrevXP"), state.view().m_128451_("NextXP"));
            if (state.view().m_128471_("CompanionActivity")) g.m_280137_(f_96547_, "Bond \u00b7 " + state.view().m_128451_("Hearts") + " / 5 hearts", f_96543_/2, f_96544_/2 - 76, 0xFFF2B7CF);
            // Innkeeper and companion views name their own speaker; every other view shows the
            // fixed receptionist label.
            layout.bubble(g, f_96547_, state.view().m_128471_("Innkeeper") || state.view().m_128471_("CompanionActivity") ? state.view().m_128461_("Speaker") : "Guild Receptionist", lines, Integer.MAX_VALUE, scroll);
            if (lines.size() > 6) g.m_280137_(f_96547_, "Scroll for more", f_96543_/2, layout.bubbleY() - 13, 0xFFE5D9BD);
        }
        super.m_88315_(g,x,y,partial);
    }
    /**
     * A button that paints its own background, quest icon and label. The label text is split at "
     * · " into a title line and a second line.
     */
    private final class Card extends Button { private final CompoundTag row;
        Card(int x, int y, int w, int h, CompoundTag row) { super(x, y, w, h, Component.m_237113_(row.m_128461_("Label")), b -> action(row.m_128451_("Action")), f_252438_); this.row = row; }
        public void m_87963_(GuiGraphics g, int mx, int my, float partial) {
            // Background colours: hovered and enabled, enabled, and disabled.
            g.m_280509_(m_252754_(), m_252907_(), m_252754_() + f_93618_, m_252907_() + f_93619_, f_93623_ ? (m_198029_() ? 0xEC47756F : 0xDC2B4C4E) : 0xDC293638);
            icons.draw(g, row, m_252754_() + 4, m_252907_() + (f_93619_ - 22) / 2, row.m_128451_("Action"));
            // Cards taller than 25 px (list cards are 35) start their text 7 px down instead of 4,
            // so both lines fit.
            String s = m_6035_().getString(); int split = s.indexOf(" \u00b7 "); int yy = m_252907_() + (f_93619_ > 25 ? 7 : 4);
            // Both lines are trimmed to the card width minus 32, which leaves the icon column
            // free.
            g.m_280056_(f_96547_, f_96547_.m_92834_(split < 0 ? s : s.substring(0, split), f_93618_ - 32), m_252754_() + 28, yy, f_93623_ ? 0xFFF5E7C8 : 0xFF8D9B95, false);
            if (split >= 0) g.m_280056_(f_96547_, f_96547_.m_92834_(s.substring(split + 3), f_93618_ - 32), m_252754_() + 28, yy + 11, f_93623_ ? 0xFFC2D5C7 : 0xFF73817A, false);
        }
    }
    private final class Pin extends Button {
        private final CompoundTag quest;
        Pin(int x,int y,CompoundTag q){super(x,y,22,22,Component.m_237113_("+"),b->QuestPinsClient.toggle(state.view(),q),f_252438_);quest=q;m_257544_(Tooltip.m_257550_(Component.m_237113_("Pin / unpin quest on your HUD")));}
        /**
         * The star shows filled when QuestPinsClient already holds this town's dimension, TownId
         * and the row's PinId.
         */
        public void m_87963_(GuiGraphics g,int mx,int my,float p){boolean on=QuestPinsClient.contains(state.view().m_128461_("Dimension"),state.view().m_128454_("TownId"),quest.m_128461_("PinId"));g.m_280509_(m_252754_(),m_252907_(),m_252754_()+f_93618_,m_252907_()+f_93619_,m_198029_()?-11506840:-14139579);g.m_280137_(f_96547_,on?"\u2605":"\u2606",m_252754_()+f_93618_/2,m_252907_()+7,on?0xFFFFD477:0xFFB3C3BC);}
    }
}

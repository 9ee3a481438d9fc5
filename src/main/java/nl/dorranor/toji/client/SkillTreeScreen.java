/*
 * Builds a scrollable tree of origin powers: a root node, then for each entry of BRANCHES a base
 * node, an evolution node for all but powers 1 and 5, and a cursed node. The nodes sit in a fixed
 * graph of 540 by 290 units, which sx and sy map to screen pixels through scale and the pan
 * offsets. m_7856_ refills the node list and adds every button from the shared selection, pan and
 * waiting state, and choose(), panning and refreshed() all call m_232761_ afterwards. Rendering
 * draws the header, connectors, detail text and scrollbars before the buttons, and the apply
 * button stays disabled after a send until refreshed() clears waiting.
 */
package nl.dorranor.toji.client;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;

import nl.dorranor.toji.network.KitRecallPacket;
import nl.dorranor.toji.network.PrisonRealmRecallPacket;
import nl.dorranor.toji.network.SkillTreePacket;
import nl.dorranor.toji.network.TojiNetwork;
import nl.dorranor.toji.origins.OriginState;
import nl.dorranor.toji.origins.PowerRegistry;
import nl.dorranor.toji.progression.SukunaProgress;

public final class SkillTreeScreen extends Screen {
    private enum Kind { BASE, EVOLUTION, CURSED }
    /**
     * Coordinates are in graph units: x is the node's horizontal centre and y its top edge, since
     * NodeButton spans x-48 to x+48 and y to y+48 before scaling.
     */
    private record Node(byte power, Kind kind, int x, int y) {}
    /**
     * The order sets the columns: entry i is centred at x = 54 + i*108, so the five branches sit
     * at 54, 162, 270, 378 and 486.
     */
    private static final byte[] BRANCHES = {1, 2, 4, 3, 5};
    private byte selected = OriginClientState.origin();
    private Kind selectedKind;
    /**
     * Set when the apply button sends a request; it blocks choose() and keeps apply disabled until
     * refreshed() clears it.
     */
    private boolean waiting;
    /**
     * When true, the next m_7856_ centres the pan on the selected node and then clears the flag,
     * so later rebuilds keep the user's pan; choose() also clears it, so a click never jumps the
     * view.
     */
    private boolean focus = true;
    private final List<Node> nodes = new ArrayList<>();
    /**
     * The pan offsets are in scaled pixels and are subtracted after graph units are multiplied by
     * scale.
     */
    private float scale, panX, panY;
    private int graphX, graphY, graphW, graphH, detailX, detailY, detailW, detailH;

    public SkillTreeScreen() {
        super(Component.m_237115_("skilltree.tojisurvival.title"));
        // Opens on the form the player uses now: the cursed node when its Sukuna branch is active,
        // the evolution node when the origin is evolved and has one, else the base node.
        selectedKind = SukunaClient.active(selected) ? Kind.CURSED
                : selected != OriginState.HUMAN && selected != OriginState.MEIDENLIFE && OriginClientState.evolved(selected) ? Kind.EVOLUTION : Kind.BASE;
    }

    public void refreshed() {
        // Cleared first because m_7856_ reads waiting when deciding whether the apply button is
        // enabled.
        waiting = false;
        m_232761_();
    }

    private boolean wide() {
        return f_96543_ >= 640 && f_96544_ >= 300;
    }

    private boolean known(Node n) {
        // Base and evolution nodes are always known; a cursed node shows ??? and no icon until its
        // branch is unlocked.
        return n.kind != Kind.CURSED || SukunaClient.unlocked(n.power);
    }

    private boolean owned(byte p, Kind k) {
        // An evolution counts as owned only if the base power is unlocked and also evolved, so an
        // evolved flag alone is not enough.
        return k == Kind.CURSED ? SukunaClient.unlocked(p)
                : OriginClientState.unlocked(p) && (k != Kind.EVOLUTION || OriginClientState.evolved(p));
    }

    private Component name(byte p, Kind k) {
        if (k == Kind.CURSED) return Component.m_237113_(SukunaClient.unlocked(p) ? SukunaProgress.name(p) : "???");
        return k == Kind.EVOLUTION ? Component.m_237115_("skilltree.tojisurvival.evolution." + p)
                : Component.m_237115_(PowerRegistry.get(p).shortKey());
    }

    private boolean creative() {
        return f_96541_.f_91074_ != null && f_96541_.f_91074_.m_7500_();
    }

    private void choose(Node n) {
        if (waiting) return;
        selected = n.power;
        selectedKind = n.kind;
        focus = false;
        m_232761_();
    }

    private int sx(int x) {
        // Example: x 162 at scale 0.8 with panX 32 gives graphX + round(129.6 - 32) = graphX + 98.
        return graphX + Math.round(x * scale - panX);
    }

    private int sy(int y) {
        return graphY + Math.round(y * scale - panY);
    }

    private boolean inGraph(double x, double y) {
        return x >= graphX && x < graphX + graphW && y >= graphY && y < graphY + graphH;
    }

    private void clampPan() {
        // Limits pan to the range from 0 to the overflow of the scaled 540 by 290 graph; when the
        // graph fits, the bound is 0 and pan is pinned there. Example: scale 0.8 and graphW 400
        // allow panX from 0 to 32.
        panX = Math.max(0, Math.min(Math.max(0, 540 * scale - graphW), panX));
        panY = Math.max(0, Math.min(Math.max(0, 290 * scale - graphH), panY));
    }

    @Override
    protected void m_7856_() {
        // Falls back to the base node of power 6 when PowerRegistry.valid rejects the current
        // selection.
        if (!PowerRegistry.valid(selected)) {
            selected = 6;
            selectedKind = Kind.BASE;
        }
        // Cleared before refilling because m_7856_ can run again on the same screen, and nodes
        // feeds both the node buttons and the connector loop in rendering.
        nodes.clear();
        nodes.add(new Node(OriginState.BASE_HUMAN, Kind.BASE, 270, 0));
        for (int i = 0; i < BRANCHES.length; i++) {
            byte p = BRANCHES[i];
            int x = 54 + i * 108;
            nodes.add(new Node(p, Kind.BASE, x, 78));
            // Powers 1 and 5 get no evolution node, so their columns hold only base and cursed
            // rows.
            if (p != 1 && p != 5) nodes.add(new Node(p, Kind.EVOLUTION, x, 156));
            nodes.add(new Node(p, Kind.CURSED, x, 234));
        }
        graphX = 12;
        graphY = 63;
        // When wide(), 226 extra pixels on the right are left for the detail panel at f_96543_ -
        // 214.
        graphW = wide() ? f_96543_ - 238 : f_96543_ - 24;
        graphH = f_96544_ - graphY - (wide() ? 44 : 58);
        // Fits the graph to the area but keeps scale between 0.8 and 1.0, so small windows scroll
        // instead of shrinking further. Example: graphW 400 and graphH 250 give min(0.741, 0.862)
        // = 0.741, raised to 0.8, so 432 units of width exceed 400 and a horizontal scrollbar
        // appears.
        scale = Math.max(0.8F, Math.min(1.0F, Math.min(graphW / 540.0F, graphH / 290.0F)));
        if (focus) {
            for (Node n : nodes) {
                if (n.power == selected && n.kind == selectedKind) {
                    panX = n.x * scale - graphW / 2.0F;
                    // Adding 24, half the node height, centres on the node's middle rather than
                    // its top edge; clampPan then pulls the result back into range.
                    panY = (n.y + 24) * scale - graphH / 2.0F;
                }
            }
            focus = false;
        }
        clampPan();
        detailX = f_96543_ - 214;
        detailY = 63;
        detailW = 202;
        detailH = f_96544_ - 107;
        // Node button positions are computed once here from the current scale and pan, so a pan
        // change needs m_7856_ to run again.
        for (Node n : nodes) m_142416_(new NodeButton(n));
        m_142416_(new ActionButton(f_96543_ - 32, 10, 20, 20, Component.m_237113_("×"), b -> m_7379_()));

        boolean has = owned(selected, selectedKind);
        boolean cursed = selectedKind == Kind.CURSED;
        // active means the selected node is the form in use: it must be the same origin, and base
        // or evolution needs the Sukuna branch off (evolution also needs the evolved flag), while
        // a cursed node needs it on.
        boolean active = OriginClientState.origin() == selected && (selectedKind == Kind.BASE
                ? !SukunaClient.active(selected)
                : selectedKind == Kind.EVOLUTION ? OriginClientState.evolved(selected) && !SukunaClient.active(selected)
                : SukunaClient.active(selected));
        // Cursed nodes only show activate or active, never an unlock label; other nodes fall back
        // to an unlock label, with a creative variant.
        Component label = cursed ? Component.m_237115_(active
                ? "skilltree.tojisurvival.active" : "skilltree.tojisurvival.activate")
                : Component.m_237115_(active ? "skilltree.tojisurvival.active"
                : has ? "skilltree.tojisurvival.activate"
                : creative() ? "skilltree.tojisurvival.unlock_creative" : "skilltree.tojisurvival.unlock");
        // On wide screens the apply button fills the bottom of the detail panel; otherwise it is
        // 120 wide near the lower right corner.
        int bx = wide() ? detailX + 8 : f_96543_ - 132;
        int by = wide() ? detailY + detailH - 25 : f_96544_ - 52;
        int bw = wide() ? detailW - 16 : 120;
        Button apply = m_142416_(new ActionButton(bx,
                by, bw, 20, label, b -> {
                    if (cursed) {
                        waiting = true;
                        b.f_93623_ = false;
                        // Sends request type 3 with the selected power; the enabled rule below
                        // lets this run only when the branch is unlocked and not active.
                        TojiNetwork.CHANNEL.sendToServer(new SkillTreePacket(3, selected));
                    } else {
                waiting = true;
                b.f_93623_ = false;
                // For an owned form of the current origin whose Sukuna branch is on, no packet is
                // sent; CursedClient.send(20) is called instead, the same call
                // SukunaBranchScreen's toggle makes.
                if (has && OriginClientState.origin() == selected && SukunaClient.active(selected)) {
                    CursedClient.send(20);
                } else {
                    b.m_93666_(Component.m_237115_("origin.tojisurvival.saving"));
                    // Type 2 goes out for an owned form labelled activate, 1 for an unowned
                    // evolution and 0 for an unowned base power.
                    TojiNetwork.CHANNEL.sendToServer(new SkillTreePacket(has ? 2
                            : selectedKind == Kind.EVOLUTION ? 1 : 0, selected));
                }
                    }
                }));
        // The button is never enabled while waiting or when the form is already active. Cursed
        // nodes must be owned; other nodes need ownership, or else creative mode or at least one
        // point, and an evolution also needs its base power unlocked. Example: zero points outside
        // creative leaves an unowned base node disabled.
        apply.f_93623_ = !waiting && (cursed ? (has && !active) : (!active && (has
                || ((creative() || OriginClientState.points() > 0)
                && (selectedKind != Kind.EVOLUTION || OriginClientState.unlocked(selected))))));
        int y = f_96544_ - 27;
        m_142416_(new ActionButton(12, y, 104, 20,
                Component.m_237115_("skilltree.tojisurvival.abilities"),
                b -> f_96541_.m_91152_(new OriginSelectionScreen(this, selected))));
        m_142416_(new ActionButton(120, y, 94, 20,
                Component.m_237115_("options.tojisurvival.button"),
                b -> f_96541_.m_91152_(new PowerOptionsScreen(this, selected))));
        m_142416_(new ActionButton(218, y, 90, 20, Component.m_237115_("kit.tojisurvival.recall"),
                b -> TojiNetwork.CHANNEL.sendToServer(new KitRecallPacket())));
        m_142416_(new ActionButton(312, y, 118, 20, Component.m_237115_("realm.tojisurvival.recall"),
                b -> TojiNetwork.CHANNEL.sendToServer(new PrisonRealmRecallPacket())));
    }

    /**
     * Styled button used for every control that is not a node; its text is cut to the width less 6
     * and drawn grey when f_93623_ is false.
     */
    private final class ActionButton extends Button {
        ActionButton(int x, int y, int w, int h, Component title, OnPress press) {
            super(x, y, w, h, title, press, f_252438_);
        }

        @Override
        public void m_87963_(GuiGraphics g, int mouseX, int mouseY, float partial) {
            PowerMenuTheme.panel(g, m_252754_(), m_252907_(), f_93618_, f_93619_, f_93623_ && m_198029_());
            g.m_280137_(f_96547_, f_96547_.m_92834_(m_6035_().getString(), f_93618_ - 6),
                    m_252754_() + f_93618_ / 2, m_252907_() + 6, f_93623_ ? 0xFFECF1E9 : 0xFF7D9086);
        }
    }

    private void line(GuiGraphics g, int x, int y, int xx, int yy, int color) {
        g.m_280509_(sx(x) - 1, sy(y), sx(xx) + 1, sy(yy), color);
    }

    private final class NodeButton extends Button {
        private final Node node;

        NodeButton(Node n) {
            // Position and size come from the node's graph box through sx, sy and scale, fixed
            // when the button is built.
            super(sx(n.x - 48), sy(n.y), Math.round(96 * scale), Math.round(48 * scale),
                    name(n.power, n.kind), b -> choose(n), f_252438_);
            node = n;
        }

        @Override
        public boolean m_6375_(double x, double y, int button) {
            // Clicks outside the graph rectangle are ignored, so nodes scrolled under the header
            // or detail panel cannot be pressed.
            return inGraph(x, y) && super.m_6375_(x, y, button);
        }

        @Override
        public void m_87963_(GuiGraphics g, int mouseX, int mouseY, float partial) {
            g.m_280588_(graphX, graphY, graphX + graphW, graphY + graphH);
            boolean has = owned(node.power, node.kind);
            boolean chosen = selected == node.power && selectedKind == node.kind;
            int border = chosen ? 0xFFF4DCA8 : has ? 0xFF5E9478 : 0xFF394B45;
            int fill = chosen ? 0xFF33463D : has ? 0xFF21372D : 0xFF1A2724;
            g.m_280509_(m_252754_(), m_252907_(), m_252754_() + f_93618_, m_252907_() + f_93619_, border);
            g.m_280509_(m_252754_() + 1, m_252907_() + 1, m_252754_() + f_93618_ - 1, m_252907_() + f_93619_ - 1, fill);
            g.m_280168_().m_85836_();
            g.m_280168_().m_252880_(m_252754_(), m_252907_(), 0);
            // Inside the pushed pose, drawing uses unscaled node units: the 24-unit icon at 36,
            // the item at 40 and the text at 48 are all centred in the 96-unit node.
            g.m_280168_().m_85841_(scale, scale, 1);
            // Cursed nodes draw their branch icon only once unlocked, and the
            // OriginState.MEIDENLIFE evolution node shows its item icon only after that power's
            // Sukuna branch is unlocked.
            if (node.kind == Kind.CURSED) {
                if (known(node))
                    PowerMenuTheme.icon(g, branchIcon(node.power), 36, 0, 24);
            } else if (node.kind != Kind.EVOLUTION || node.power != OriginState.MEIDENLIFE || SukunaClient.unlocked(node.power)) {
                g.m_280480_(new ItemStack(PowerRegistry.get(node.power).icon().get()), 40, 4);
            }
            List<FormattedCharSequence> lines = f_96547_.m_92923_(m_6035_(), 90);
            // Only the first two wrapped lines of the name are drawn, 9 units apart, so a long
            // name is cut rather than spilling past the 48-unit node.
            for (int i = 0; i < Math.min(2, lines.size()); i++)
                g.m_280364_(f_96547_, lines.get(i), 48, 25 + i * 9, has ? 0xFFDEECE0 : 0xFF94A29A);
            g.m_280168_().m_85849_();
            g.m_280618_();
        }
    }

    private static String branchIcon(byte p) {
        // Any power without its own case, including OriginState.MEIDENLIFE, falls to jongenslife.
        return switch (p) {
            case OriginState.HUMAN -> "king_of_curses";
            case OriginState.HEAVENLY -> "cursed_toji";
            case OriginState.GOJO -> "heavenly_gojo";
            case OriginState.GIRL -> "evil_girl";
            default -> "jongenslife";
        };
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partial) {
        PowerMenuTheme.background(g, f_96543_, f_96544_);
        // The header strip is 43 pixels tall and holds the title and points; the hint line below
        // it at y 49 is truncated to the width less 28.
        g.m_280509_(0, 0, f_96543_, 43, 0xFF151E20);
        g.m_280614_(f_96547_, f_96539_, 14, 11, 0xFFDAF0E5, false);
        g.m_280614_(f_96547_, Component.m_237110_("skilltree.tojisurvival.points",
                OriginClientState.points()), 14, 26, 0xFFA6DBBD, false);
        g.m_280056_(f_96547_, f_96547_.m_92834_(Component.m_237115_(creative()
                ? "skilltree.tojisurvival.creative_hint"
                : OriginClientState.diamonds() ? "skilltree.tojisurvival.diamond_done"
                : "skilltree.tojisurvival.diamond_hint").getString(), f_96543_ - 28), 14, 49, 0xFF98ACA6, false);

        g.m_280588_(graphX, graphY, graphX + graphW, graphY + graphH);
        // Connectors use graph units: a stem from the root's bottom edge (0 + 48) down to the bar
        // at 63, then a bar 2 units tall joining the outer column centres 54 and 486.
        line(g, 270, 48, 270, 63, 0xFF536B63);
        g.m_280509_(sx(54), sy(62), sx(486), sy(64), 0xFF536B63);
        for (Node n : nodes) {
            if (n.kind == Kind.BASE && n.power != OriginState.BASE_HUMAN) {
                line(g, n.x, 63, n.x, 78, 0xFF536B63);
                // Each base node's bottom edge (78 + 48 = 126) joins the evolution row at 156, or
                // goes straight to the cursed row at 234 for OriginState.HUMAN and
                // OriginState.MEIDENLIFE; otherwise the next line joins the evolution bottom at
                // 204 to 234.
                line(g, n.x, 126, n.x, n.power == OriginState.HUMAN || n.power == OriginState.MEIDENLIFE ? 234 : 156, 0xFF455950);
                if (n.power != OriginState.HUMAN && n.power != OriginState.MEIDENLIFE) line(g, n.x, 204, n.x, 234, 0xFF455950);
            }
        }
        g.m_280618_();

        if (wide()) {
            PowerMenuTheme.panel(g, detailX, detailY, detailW, detailH, true);
            g.m_280056_(f_96547_, f_96547_.m_92834_(name(selected, selectedKind).getString(), detailW - 18),
                    detailX + 9, detailY + 9, 0xFFECF1E9, false);
            // Cursed text comes from SukunaBranchScreen.description once unlocked, else a fixed
            // hint; the BASE_HUMAN root uses its own key.
            Component text = selectedKind == Kind.CURSED
                    ? Component.m_237113_(SukunaClient.unlocked(selected)
                    ? SukunaBranchScreen.description(selected)
                    : "An unknown branch. Investigate a cursed object to reveal it.")
                    : selected == OriginState.BASE_HUMAN ? Component.m_237115_("skilltree.tojisurvival.root.description")
                    : selectedKind == Kind.EVOLUTION ? PowerDescriptions.upgrades(selected)
                    : PowerDescriptions.base(selected);
            List<FormattedCharSequence> lines = f_96547_.m_92923_(text, detailW - 18);
            // The line count is capped at (detailH - 72) / 10 so the text stops above the apply
            // button. Example: detailH 200 allows 12 lines, and a very short panel gets 0 through
            // the max.
            for (int i = 0; i < Math.min(lines.size(), Math.max(0, (detailH - 72) / 10)); i++)
                g.m_280649_(f_96547_, lines.get(i), detailX + 9, detailY + 30 + i * 10, 0xFFB7C8BF, false);
        } else {
            g.m_280056_(f_96547_, f_96547_.m_92834_(name(selected, selectedKind).getString(),
                    Math.max(1, f_96543_ - 160)), 14, f_96544_ - 47, 0xFFECF1E9, false);
        }

        if (540 * scale > graphW) {
            // The thumb length is the visible share of the track, at least 20: graphW 400 over 432
            // scaled units gives 370. Its offset scales panX over the largest allowed pan, so panX
            // 16 of 32 puts it 15 pixels in.
            int length = Math.max(20, (int) (graphW * graphW / (540 * scale)));
            int xx = graphX + (int) ((graphW - length) * panX / (540 * scale - graphW));
            g.m_280509_(graphX, graphY + graphH - 2, graphX + graphW, graphY + graphH, 0xFF394B45);
            g.m_280509_(xx, graphY + graphH - 2, xx + length, graphY + graphH, 0xFFA6DBBD);
        }
        if (290 * scale > graphH) {
            int length = Math.max(20, (int) (graphH * graphH / (290 * scale)));
            int yy = graphY + (int) ((graphH - length) * panY / (290 * scale - graphH));
            g.m_280509_(graphX + graphW - 2, graphY, graphX + graphW, graphY + graphH, 0xFF394B45);
            g.m_280509_(graphX + graphW - 2, yy, graphX + graphW, yy + length, 0xFFA6DBBD);
        }
        super.m_88315_(g, mouseX, mouseY, partial);
    }

    @Override
    public boolean m_6050_(double x, double y, double amount) {
        // Outside the graph the wheel goes to super; inside it, one notch pans 28 pixels, sideways
        // when m_96638_() is true.
        if (!inGraph(x, y)) return super.m_6050_(x, y, amount);
        if (m_96638_()) panX -= amount * 28.0;
        else panY -= amount * 28.0;
        clampPan();
        m_232761_();
        return true;
    }

    @Override
    public boolean m_7979_(double x, double y, int button, double dx, double dy) {
        // Only button 1 drags the graph, so button 0 presses still reach nodes; the drag deltas
        // move the pan one for one.
        if (button == 1 && inGraph(x, y)) {
            panX -= dx;
            panY -= dy;
            clampPan();
            m_232761_();
            return true;
        }
        return super.m_7979_(x, y, button, dx, dy);
    }

    @Override
    public boolean m_7043_() {
        return false;
    }
}

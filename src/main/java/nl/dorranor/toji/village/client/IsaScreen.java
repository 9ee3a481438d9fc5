/*
 * A companion menu built entirely from an IsaMenuPacket snapshot. On m_7856_, one button is made
 * per option, enabled from the snapshot's flags, with a reason that appears as a tooltip while the
 * button is disabled. Pressing a button sends an IsaActionPacket with the action id, the
 * snapshot's entity and session, and every action except 8 also closes the screen. While the
 * screen is open it sends action 6 once a second and closes itself if the entity is gone or too
 * far away. Removal sends action 7, including after a button press closes the screen.
 */
package nl.dorranor.toji.village.client;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;

import nl.dorranor.toji.network.IsaActionPacket;
import nl.dorranor.toji.network.IsaMenuPacket;
import nl.dorranor.toji.network.TojiNetwork;
import nl.dorranor.toji.village.Lizzy;

public final class IsaScreen extends Screen {
    private final IsaMenuPacket state;
    /**
     * Cleared at each init, because init runs again on resize and would otherwise add duplicate
     * entries.
     */
    private final List<Option> options = new ArrayList<>();
    private int anchorX, anchorY;
    private record Option(Button button, Component reason) {}
    private int buttonWidth, ticks;
    private NpcInteractionLayout layout;
    public IsaScreen(IsaMenuPacket state) { super(Component.m_237113_("Companion")); this.state = state; }
    @Override
    protected void m_7856_() {
        options.clear();
        layout = NpcInteractionLayout.of(f_96543_, f_96544_);
        anchorX = f_96543_ / 2;
        anchorY = f_96544_ / 2;
        buttonWidth = layout.buttonWidth();
        button("follow", 0, state.mine() && !state.following(), locked("already_following"));
        // The label is return_home for a custom home, return_temple when the entity is a Lizzy,
        // and return otherwise; all three send action 1.
        button(state.customHome() ? "return_home" : f_96541_.f_91073_ != null && f_96541_.f_91073_.m_6815_(state.entityId()) instanceof Lizzy ? "return_temple" : "return", 1, state.mine(), locked("other_owner"));
        button("inventory", 4, state.mine(), locked("other_owner"));
        button("trade", 2, state.trade(), Component.m_237115_("isa.tojisurvival.wait_combat"));
        boolean test = state.creative() && state.mine() && state.hearts() < 5;
        // Since && binds tighter than ||, hire is enabled for a creative owner (shown as hire_test
        // below five hearts) or when not yet hired and the vow flag is set.
        button(test ? "hire_test" : "hire", 3, state.creative() && state.mine() || !state.hired() && state.vow(), Component.m_237115_(state.hired() ? "isa.tojisurvival.already_hired" : "isa.tojisurvival.cost"));
        button("new_home", 5, state.mine() && state.hearts() >= 2 && state.trade(), !state.mine() ? locked("other_owner") : Component.m_237115_(state.hearts() < 2 ? "isa.tojisurvival.need_two_hearts" : "isa.tojisurvival.wait_combat"));
        button("talk", 8, true, Component.m_237119_());
        button("spend_time", 9, state.mine() && state.trade(), locked("other_owner"));
        // Positions are set only once every button exists, because layout.y needs the total count.
        for (int i = 0; i < options.size(); i++) options.get(i).button.m_264152_(layout.x(i), layout.y(i, options.size()));
    }

    /**
     * Before hiring, every locked reason reads hire_unlock; after hiring, it reads the given
     * fallback key.
     */
    private Component locked(String fallback) { return Component.m_237115_(!state.hired() ? "isa.tojisurvival.hire_unlock" : "isa.tojisurvival." + fallback); }

    private void button(String key, int action, boolean enabled, Component reason) {
        Button b = Button.m_253074_(Component.m_237115_("isa.tojisurvival." + key), b2 -> {
            send(action);
            // Action 8, talk, leaves the screen open.
            if (action != 8) m_7379_();
        }).m_252987_(0, 0, buttonWidth, 22).m_253136_();
        // Disabled buttons stay in options, so that render can overlay a lock and a tooltip on
        // them.
        b.f_93623_ = enabled;
        options.add(new Option(b, reason));
        m_142416_(b);
    }

    private void send(int action) {
        // Nothing is sent without a client and a connection.
        if (f_96541_ == null || f_96541_.m_91403_() == null) return;
        TojiNetwork.CHANNEL.sendToServer(new IsaActionPacket(state.isa(), action, state.session()));
    }

    @Override public void m_7861_() { send(7); super.m_7861_(); }
    @Override
    public void m_86600_() {
        if (f_96541_ == null || f_96541_.f_91073_ == null || f_96541_.f_91074_ == null) { m_7379_(); return; }
        Entity entity = f_96541_.f_91073_.m_6815_(state.entityId());
        // 81 is 9 squared, so the screen closes once the player is more than 9 blocks from the
        // entity.
        if (entity == null || !entity.m_6084_() || f_96541_.f_91074_.m_20280_(entity) > 81) { m_7379_(); return; }
        // With the counter at 20, 40 and so on, action 6 is sent about once a second.
        if (++ticks % 20 == 0) send(6);
    }
    @Override public boolean m_7043_() { return false; }

    private String damagePercent() {
        // 25 plus 2.5 per heart, jumping to 40 at five hearts: 3 hearts gives 32.5, printed with
        // one decimal, while 2 hearts gives 30, printed as an integer.
        double value = state.hearts() == 5 ? 40 : 25 + state.hearts() * 2.5;
        return value == Math.rint(value) ? Integer.toString((int) value) : String.format(Locale.ROOT, "%.1f", value);
    }

    /**
     * A 7x9-pixel padlock made of a light shackle and body with a dark keyhole.
     */
    private static void lock(GuiGraphics g, int x, int y) {
        g.m_280509_(x + 1, y + 4, x + 8, y + 10, 0xFFD0C5D5); g.m_280509_(x + 2, y + 1, x + 7, y + 6, 0xFFD0C5D5);
        g.m_280509_(x + 3, y + 2, x + 6, y + 5, 0xFF37313E); g.m_280509_(x + 4, y + 6, x + 5, y + 8, 0xFF37313E);
    }

    /**
     * Each '1' becomes a 2x2-pixel block, so the heart is 16 by 14 pixels.
     */
    private static final String[] HEART = {
            "01100110",
            "11111111",
            "11111111",
            "11111111",
            "01111110",
            "00111100",
            "00011000"
    };

    private static void heart(GuiGraphics g, int x, int y, boolean filled) {
        for (int row = 0; row < HEART.length; row++)
            for (int col = 0; col < 8; col++)
                if (HEART[row].charAt(col) == '1') {
                    // The crack is column 3 in rows 0–1, column 4 in rows 2–3 and column 3 below;
                    // an empty heart leaves that column out and shifts the pixels right of it 2
                    // px, splitting the heart in two.
                    int crack = row < 2 ? 3 : row < 4 ? 4 : 3;
                    if (filled || col != crack) {
                        int color = filled
                                ? row == 1 && col <= 2 ? 0xFFFFC6DC : row > 4 ? 0xFFAA345F : 0xFFEC6C9D
                                : row > 4 ? 0xFF53515E : 0xFF8B8597;
                        int split = !filled && col > crack ? 2 : 0;
                        g.m_280509_(x + col * 2 + split, y + row * 2, x + col * 2 + 2 + split, y + row * 2 + 2, color);
                    }
                }
    }
    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partial) {
        // The title is the entity's display name while the entity is loaded, otherwise the
        // screen's own title.
        g.m_280653_(f_96547_, f_96541_.f_91073_ != null && f_96541_.f_91073_.m_6815_(state.entityId()) != null ? f_96541_.f_91073_.m_6815_(state.entityId()).m_5446_() : f_96539_, anchorX, anchorY - 111, 0xFFFFD3E7);
        // Hearts sit 23 px apart, with the first state.hearts() drawn filled.
        if (state.hired()) for (int i = 0; i < 5; i++) heart(g, anchorX - 55 + i * 23, anchorY - 91, i < state.hearts());
        String key = state.mine() ? state.following() ? "following" : "ready" : state.hired() ? "other_owner" : "cost";
        // Status text stays at least 15 px above the layout's bubble top.
        g.m_280653_(f_96547_, Component.m_237110_(state.mine() && state.following() ? "isa.tojisurvival.following_bond" : "isa.tojisurvival." + key, damagePercent()), anchorX, Math.min(anchorY + 87, layout.bubbleY() - 15), 0xFFE5D9ED);
        // The speech bubble is drawn only while this screen is the current one.
        if (f_96541_.f_91080_ == this) {
            Entity npc = f_96541_.f_91073_ != null ? f_96541_.f_91073_.m_6815_(state.entityId()) : null;
            layout.bubble(g, f_96547_, npc != null ? npc.m_7755_().getString() : "Companion",
                    layout.wrap(f_96547_, "Choose an option, or Talk to spend a moment together."),
                    Integer.MAX_VALUE, 0);
        }
        super.m_88315_(g, mouseX, mouseY, partial);
        for (Option option : options) {
            var b = option.button;
            if (b.f_93623_) continue;
            lock(g, b.m_252754_() + 5, b.m_252907_() + 6);
            if (mouseX >= b.m_252754_() && mouseX < b.m_252754_() + b.m_5711_() && mouseY >= b.m_252907_() && mouseY < b.m_252907_() + b.m_93694_())
                g.m_280557_(f_96547_, option.reason, mouseX, mouseY);
        }
        // Hovering the heart row shows the bond hint, with 10 per heart except 60 at five hearts.
        if (state.hired() && mouseX >= anchorX - 57 && mouseX <= anchorX + 57 && mouseY >= anchorY - 93 && mouseY <= anchorY - 74)
            g.m_280557_(f_96547_, Component.m_237110_("isa.tojisurvival.bond_hint", state.hearts(), state.hearts() == 5 ? 60 : state.hearts() * 10), mouseX, mouseY);
    }
}

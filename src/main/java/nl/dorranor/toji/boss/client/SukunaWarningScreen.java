/*
 * Shows a possession warning from a SukunaWarningPacket as a boxed text panel with a checkbox, a
 * red confirm button and a cancel button. Confirm starts inactive, and the checkbox's press
 * handler keeps its active flag equal to the ticked state. On confirm, a SorcererActionPacket with
 * action 5 for the packet's sorcerer goes to the server and the screen closes.
 */
package nl.dorranor.toji.boss.client;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Checkbox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

import nl.dorranor.toji.network.SorcererActionPacket;
import nl.dorranor.toji.network.SukunaWarningPacket;
import nl.dorranor.toji.network.TojiNetwork;

/** The possession warning: the red confirm button stays disabled until the checkbox is ticked. */
public final class SukunaWarningScreen extends Screen {

    private final SukunaWarningPacket packet;
    private Checkbox understood;
    private Button confirm;

    public SukunaWarningScreen(SukunaWarningPacket packet) {
        super(Component.m_237115_("sukuna.tojisurvival.warning_title"));
        this.packet = packet;
    }

    @Override
    protected void m_7856_() {
        int cx = f_96543_ / 2;
        int y = f_96544_ / 2 + 34;

        this.understood = m_142416_(new Checkbox(cx - 150, y, 300, 20,
                Component.m_237115_("sukuna.tojisurvival.warning_check"), false) {
            @Override
            public void m_5691_() {
                super.m_5691_();
                // The checkbox is added before confirm is assigned, so this guard covers a press
                // in that gap.
                if (confirm != null) confirm.f_93623_ = m_93840_();
            }
        });

        this.confirm = m_142416_(Button.m_253074_(
                        Component.m_237115_("sukuna.tojisurvival.warning_confirm").m_130940_(ChatFormatting.RED),
                        b -> {
                            // Checks the box again, so a click that reaches the handler while it
                            // is unticked sends nothing.
                            if (!understood.m_93840_()) return;
                            TojiNetwork.CHANNEL.sendToServer(new SorcererActionPacket(packet.sorcerer(), 5));
                            m_7379_();
                        })
                .m_252987_(cx - 152, y + 28, 148, 20).m_253136_());
        // Each init rebuilds the checkbox unticked, so confirm must start inactive to match it.
        confirm.f_93623_ = false;

        m_142416_(Button.m_253074_(Component.m_237115_("gui.cancel"), b -> m_7379_())
                .m_252987_(cx + 4, y + 28, 148, 20).m_253136_());
    }

    @Override
    public boolean m_7043_() {
        // Returning false keeps the game running behind the warning.
        return false;
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        m_280273_(g);
        int cx = f_96543_ / 2;
        int top = f_96544_ / 2 - 96;
        // Caps the panel at 340 px and keeps 12 px of margin on each side, so a 300 px screen
        // gives 276.
        int w = Math.min(340, f_96543_ - 24);

        g.m_280509_(cx - w / 2 - 2, top - 2, cx + w / 2 + 2, f_96544_ / 2 + 88, 0xF0120306);
        g.m_280509_(cx - w / 2, top, cx + w / 2, f_96544_ / 2 + 86, 0xF02A070D);

        g.m_280653_(f_96547_, f_96539_.m_6881_().m_130940_(ChatFormatting.BOLD), cx, top + 8, 0xFFE8213C);

        int y = top + 26;
        for (FormattedCharSequence line : f_96547_.m_92923_(Component.m_237110_("sukuna.tojisurvival.warning_body",
                packet.diameter(), packet.diameter() / 2), w - 20)) {
            g.m_280649_(f_96547_, line, cx - w / 2 + 10, y, 0xFFE9D8DA, false);
            y += 10;
        }

        // Widgets are drawn last so they sit on top of the panel.
        super.m_88315_(g, mouseX, mouseY, partialTick);
    }
}

/*
 * Shows a timed sleep fade driven by server packets: state opens a new screen for an active
 * packet, and for an inactive one whose token matches the open screen sets the time its fade-out
 * starts. Rendering derives opacity from elapsed time, sends one ready packet after 1.2 seconds,
 * and clears the screen when the fade-out ends or the connection is gone.
 */
package nl.dorranor.toji.guild.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import nl.dorranor.toji.network.InnSleepPacket;
import nl.dorranor.toji.network.InnSleepReadyPacket;
import nl.dorranor.toji.network.TojiNetwork;

/** Client-only sleeping cinematic: fade in, hold on the server's signal, then wake. */
public final class InnSleepScreen extends Screen {
    private final long token;
    private final long opened = System.nanoTime();
    private final boolean together;
    private long finished;
    private boolean sent;

    private InnSleepScreen(long token, boolean together) {
        super(Component.m_237113_("Sleeping..."));
        this.token = token;
        this.together = together;
    }

    public static void state(InnSleepPacket packet) {
        var mc = Minecraft.m_91087_();
        if (packet.active()) {
            mc.m_91152_(new InnSleepScreen(packet.token(), packet.together()));
        } else if (mc.f_91080_ instanceof InnSleepScreen screen && screen.token == packet.token()) {
            // With together set, the start lies 3 seconds ahead, so now - finished stays negative,
            // the fade-out term clamps to 1 and the screen holds fully dark before fading.
            screen.finished = System.nanoTime() + (screen.together ? (long) 3.0e9 : 0L);
        }
    }

    @Override
    public boolean m_7043_() {
        return false;
    }

    @Override
    public void m_7379_() {
        // A zero finished means no end signal has arrived, so only closing before that point sends
        // the ready packet, flagged true.
        if (finished == 0L && f_96541_.m_91403_() != null)
            TojiNetwork.CHANNEL.sendToServer(new InnSleepReadyPacket(token, true));
        f_96541_.m_91152_(null);
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        long now = System.nanoTime();
        double alpha = finished == 0L
                ? Math.min(1.0, (now - opened) / 1.1e9)
                : Math.min(1.0, Math.max(0.0, 1.0 - (now - finished) / 1.5e9));
        // Smoothstep eases both fades; for example 0.25 becomes 0.25 × 0.25 × 2.5 = 0.15625, while
        // 0.5 stays 0.5.
        alpha = alpha * alpha * (3.0 - 2.0 * alpha);
        int a = (int) (255.0 * alpha) << 24;
        g.m_280509_(0, 0, f_96543_, f_96544_, a);
        if (alpha > 0.1) {
            g.m_280653_(f_96547_, f_96539_, f_96543_ / 2, f_96544_ / 2 - 5, a | 0xFFFFFF);
            if (together) g.m_280653_(f_96547_, Component.m_237113_("but not alone..."),
                    f_96543_ / 2, f_96544_ / 2 + 14, a | 0xE9B7CB);
        }
        if (!sent && finished == 0L && now - opened >= 1_200_000_000L) {
            sent = true;
            TojiNetwork.CHANNEL.sendToServer(new InnSleepReadyPacket(token, false));
        }
        if (f_96541_.m_91403_() == null || finished != 0L && now - finished >= 1_500_000_000L)
            f_96541_.m_91152_(null);
    }
}

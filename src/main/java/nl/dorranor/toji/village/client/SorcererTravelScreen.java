/*
 * A full-screen white fade overlay shown during sorcerer travel, driven by travel packets that
 * carry a token. state() opens the screen or updates it for start packets and marks it finished on
 * a stop packet for the same token. It ignores tokens cancelled on the current connection.
 * Rendering fades in over 1.4 s and then tells the server once that the client is ready. After
 * finishing, it fades out over 1.7 s and closes itself.
 */
package nl.dorranor.toji.village.client;

import java.util.LinkedHashSet;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

import nl.dorranor.toji.network.SorcererTravelPacket;
import nl.dorranor.toji.network.SorcererTravelReadyPacket;
import nl.dorranor.toji.network.TojiNetwork;

public final class SorcererTravelScreen extends Screen {
    /**
     * Compared by reference, so a different connection clears tokens cancelled on an earlier one.
     */
    private static Object connection;
    /**
     * Insertion order lets the oldest token be evicted once more than 64 are held.
     */
    private static final Set<Long> CANCELLED = new LinkedHashSet<>();
    private final long token, opened = System.nanoTime();
    /**
     * Zero means no stop packet has arrived yet for this token.
     */
    private long finished;
    private boolean ready;
    private String stage = "Searching for village";
    private int done, total;
    private SorcererTravelScreen(long token) {super(Component.m_237113_("Traveling")); this.token = token;}

    public static void state(SorcererTravelPacket packet) {
        var minecraft = Minecraft.m_91087_();
        if (connection != minecraft.m_91403_()) {connection = minecraft.m_91403_(); CANCELLED.clear();}
        if (CANCELLED.contains(packet.token())) return;
        if (packet.start()) {
            // A new screen is built only for a new token, so repeated progress packets keep the
            // same screen and its fade start time.
            if (!(minecraft.f_91080_ instanceof SorcererTravelScreen current) || current.token != packet.token())
                minecraft.m_91152_(new SorcererTravelScreen(packet.token()));
            // Reads the current screen back, so a fresh screen and an existing one both receive
            // the stage and progress.
            if (minecraft.f_91080_ instanceof SorcererTravelScreen current) {
                current.stage = packet.stage(); current.done = packet.done(); current.total = packet.total();
            }
        } else if (minecraft.f_91080_ instanceof SorcererTravelScreen current && current.token == packet.token()) current.finished = System.nanoTime();
    }

    @Override protected void m_7856_() {
        this.m_142416_(Button.m_253074_(Component.m_237113_("Cancel travel"), pressed -> m_7379_())
                .m_252987_(this.f_96543_ / 2 - 65, this.f_96544_ / 2 + 70, 130, 20).m_253136_());
    }
    private void text(GuiGraphics graphics, String value, int y, int color) {
        MutableComponent component = Component.m_237113_(value).m_130938_(style -> style.m_131150_(Minecraft.f_91055_));
        graphics.m_280614_(this.f_96547_, component, (this.f_96543_ - this.f_96547_.m_92852_(component)) / 2, y, color, false);
    }
    @Override public boolean m_7043_() {return false;}
    @Override public boolean m_6913_() {return true;}
    /**
     * Closing counts as a cancel only before the stop packet arrives. Otherwise it just closes the
     * screen.
     */
    @Override public void m_7379_() {
        if (finished == 0L) {
            CANCELLED.add(token);
            if (CANCELLED.size() > 64) CANCELLED.remove(CANCELLED.iterator().next());
            if (f_96541_.m_91403_() != null)
                TojiNetwork.CHANNEL.sendToServer(new SorcererTravelReadyPacket(token, true));
        }
        f_96541_.m_91152_(null);
    }

    @Override public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        long now = System.nanoTime();
        // Linear progress from 0 to 1. For example, 0.7 s after opening gives 0.5, and 0.85 s
        // after finishing also gives 0.5.
        double opacity = finished == 0 ? Math.min(1.0, (now - opened) / 1_400_000_000.0) : Math.max(0.0, 1.0 - (now - finished) / 1_700_000_000.0);
        // Smoothstep easing: 0.5 stays 0.5, while 0.25 becomes 0.15625, which is an alpha of 39.
        opacity = opacity * opacity * (3.0 - 2.0 * opacity);
        int alpha = (int) (opacity * 255.0) << 24;
        graphics.m_280509_(0, 0, this.f_96543_, this.f_96544_, alpha | 0xffffff);
        // Text and bar stay hidden until the overlay is past 0.08 opacity.
        if (opacity > 0.08) {
            text(graphics, "Traveling", this.f_96544_ / 2 - 24, alpha | 0x151b22);
            text(graphics, "This may take a few seconds", this.f_96544_ / 2 - 7, alpha | 0x434e58);
            text(graphics, "Esc to cancel", this.f_96544_ / 2 + 96, alpha | 0x626e75);
            text(graphics, stage, this.f_96544_ / 2 + 13, alpha | 0x434e58);
            text(graphics, ((now - opened) / 1_000_000_000) + "s elapsed", this.f_96544_ / 2 + 47, alpha | 0x626e75);
            int left = this.f_96543_ / 2 - 64, top = this.f_96544_ / 2 + 32;
            graphics.m_280509_(left, top, left + 128, top + 5, alpha | 0xd6dfdf);
            // Filled width scales with done/total and is capped at full. For example, 3 of 4 fills
            // 96 of 128 pixels.
            if (total > 0) graphics.m_280509_(left, top, left + 128 * Math.min(done, total) / total, top + 5, alpha | 0x326f72);
            else {int pulse = (int) (((now - opened) / 25_000_000) % 105); graphics.m_280509_(left + pulse, top, left + pulse + 23, top + 5, alpha | 0x326f72);}
        }
        // Widgets, including the cancel button, are drawn only until travel finishes.
        if (finished == 0) super.m_88315_(graphics, mouseX, mouseY, partialTick);
        // The ready flag makes the server hear only once, when the fade-in has completed.
        if (!ready && finished == 0 && now - opened >= 1_400_000_000L) {ready = true;
            TojiNetwork.CHANNEL.sendToServer(new SorcererTravelReadyPacket(token));}
        // Closes when the connection is gone or the 1.7 s fade-out has elapsed.
        if (f_96541_.m_91403_() == null || finished != 0 && now - finished >= 1_700_000_000L)
            f_96541_.m_91152_(null);
    }
}

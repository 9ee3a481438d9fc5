/*
 * Shows an NPC's dialogue one sentence at a time, typing each sentence out over time while the
 * previously open screen stays drawn behind it. The packet supplies the NPC's id, name, sentences
 * and an optional session number. m_86600_ closes the screen when the NPC is gone or too far away,
 * and with a session it pings the server every 20 ticks; m_7861_ tells the server the dialogue
 * closed. Rendering drives the timing: when a sentence's time is up, the screen advances to the
 * next sentence or leaves for the parent.
 */
package nl.dorranor.toji.village.client;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.StreamSupport;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;

import nl.dorranor.toji.network.DialogueClosePacket;
import nl.dorranor.toji.network.IsaActionPacket;
import nl.dorranor.toji.network.NpcDialoguePacket;
import nl.dorranor.toji.network.TojiNetwork;

/** A non-pausing dialogue bubble that types out an NPC's sentences over the previous screen. */
public final class DialogueScreen extends Screen {
    private final NpcDialoguePacket state;
    private final Screen parent;
    private int sentence;
    private int ticks;
    private long since = System.nanoTime();
    private NpcInteractionLayout layout;
    private List<String> lines;

    private DialogueScreen(NpcDialoguePacket packet, Screen parent) {
        super(Component.m_237113_(packet.name()));
        this.state = packet;
        this.parent = parent;
    }

    public static void open(NpcDialoguePacket packet) {
        Minecraft mc = Minecraft.m_91087_();
        // When one dialogue replaces another, the older dialogue's parent is kept, so parents
        // never chain through dialogue screens.
        mc.m_91152_(new DialogueScreen(packet,
                mc.f_91080_ instanceof DialogueScreen d ? d.parent : mc.f_91080_));
    }

    @Override protected void m_7856_() {
        layout = NpcInteractionLayout.of(f_96543_, f_96544_);
        // The parent is resized to match this screen so it draws correctly behind the bubble after
        // a window resize.
        if (parent != null && (parent.f_96543_ != f_96543_ || parent.f_96544_ != f_96544_))
            parent.m_6574_(f_96541_, f_96543_, f_96544_);
        lines = layout.wrap(f_96547_, state.sentences().get(sentence));
    }
    @Override public boolean m_7043_() { return false; }

    @Override public void m_86600_() {
        if (f_96541_.f_91073_ == null || f_96541_.f_91074_ == null) { m_7379_(); return; }
        Entity npc = StreamSupport.stream(f_96541_.f_91073_.m_104735_().spliterator(), false)
                .filter(e -> e.m_20148_().equals(state.npc())).findFirst().orElse(null);
        // The NPC is looked up by id among the level's entities. The dialogue closes when the NPC
        // is missing or not alive, or when m_20280_ from the player exceeds 100.
        if (npc == null || !npc.m_6084_() || f_96541_.f_91074_.m_20280_(npc) > 100) { m_7379_(); return; }
        if (state.session() != 0L && ++ticks % 20 == 0)
            TojiNetwork.CHANNEL.sendToServer(new IsaActionPacket(state.npc(), 6, state.session()));
    }

    @Override public void m_7861_() {
        // The close packets are sent only while m_91403_ is non-null.
        if (f_96541_ != null && f_96541_.m_91403_() != null) {
            TojiNetwork.CHANNEL.sendToServer(new DialogueClosePacket(state.npc()));
            if (state.session() != 0L) TojiNetwork.CHANNEL.sendToServer(new IsaActionPacket(
                    state.npc(), 7, state.session()));
        }
        super.m_7861_();
    }

    @Override public void m_88315_(GuiGraphics g, int mx, int my, float partial) {
        if (parent != null) {
            // Draw the parent screen behind the bubble with its close buttons hidden.
            ArrayList<AbstractWidget> hidden = new ArrayList<>();
            for (GuiEventListener child : parent.m_6702_())
                if (child instanceof AbstractWidget widget && widget.f_93624_
                        && (widget.m_6035_().getString().equalsIgnoreCase("Close")
                        || widget.m_6035_().getString().equalsIgnoreCase("Exit"))) {
                    widget.f_93624_ = false;
                    hidden.add(widget);
                }
            // The parent is given a mouse position of -100, -100, so none of its widgets react to
            // the real cursor. The finally block restores only the widgets hidden here, even if
            // drawing throws.
            try { parent.m_88315_(g, -100, -100, partial); }
            finally { for (AbstractWidget widget : hidden) widget.f_93624_ = true; }
        }

        long elapsed = System.nanoTime() - since;
        String full = state.sentences().get(sentence);
        int count = full.codePointCount(0, full.length());
        // Each code point after the first takes 32 ms, and the finished sentence is then held for
        // 1.5 s. A 10-code-point sentence ends after 9 * 32 + 1500 = 1788 ms.
        long end = Math.max(0, count - 1) * 32_000_000L + 1_500_000_000L;
        if (elapsed >= end) {
            // After the last sentence's hold, the screen goes back to its parent. With a session
            // the talk took over the parent menu's session (its token no longer validates), so it
            // closes instead.
            if (sentence + 1 >= state.sentences().size()) { f_96541_.m_91152_(state.session() == 0L ? parent : null); return; }
            sentence++; since = System.nanoTime(); elapsed = 0;
            full = state.sentences().get(sentence);
            lines = layout.wrap(f_96547_, full);
            count = full.codePointCount(0, full.length());
        }

        // At 100 ms, 1 + 100 / 32 = 4 code points are shown, capped at the sentence length.
        int shown = Math.min(count, 1 + (int) (elapsed / 32_000_000L));
        int displayedLines = 0;
        int chars = 0;
        for (String line : lines) {
            // A line counts as displayed once its first code point is shown. The + 1 accounts for
            // the break between wrapped lines: lines of 20 and 15 with 22 shown start at 0 and 21,
            // so two lines count.
            if (chars < shown) displayedLines++;
            chars += line.codePointCount(0, line.length()) + 1;
        }
        // The bubble scrolls 10 per displayed line beyond textHeight, so it follows the newest
        // line once the text outgrows the bubble.
        layout.bubble(g, f_96547_, state.name(), lines, shown,
                Math.max(0, displayedLines * 10 - layout.textHeight()));
    }
}

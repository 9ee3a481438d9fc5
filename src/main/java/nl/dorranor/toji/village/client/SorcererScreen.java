/*
 * Shows a menu that does not pause the game for a sorcerer NPC, built from the SorcererMenuPacket
 * it is given. init lays out a column of buttons through NpcInteractionLayout, and each action
 * button sends a SorcererActionPacket carrying the sorcerer and an action code to the server. The
 * render pass draws the title and a speech bubble whose text comes from the same packet fields
 * that enable or disable the buttons.
 */
package nl.dorranor.toji.village.client;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import nl.dorranor.toji.network.SorcererActionPacket;
import nl.dorranor.toji.network.SorcererMenuPacket;
import nl.dorranor.toji.network.TojiNetwork;

public final class SorcererScreen extends Screen {
    private final SorcererMenuPacket state;
    private NpcInteractionLayout layout;

    public SorcererScreen(SorcererMenuPacket state) {
        super(Component.m_237115_(state.meidenlife()
                ? "sorcerer.tojisurvival.meidenlife_title" : "entity.tojisurvival.jujutsu_sorcerer"));
        this.state = state;
    }

    /**
     * Slot count including Close: 4 when finger is 0 (travel, trade, talk, close), otherwise 5,
     * with the finger button in slot 3 and Close moved to slot 4.
     */
    private int count() {
        return state.finger() == 0 ? 4 : 5;
    }

    /**
     * index is the layout slot and data the action code sent; they match except for the finger
     * button, which sits in slot 3 and sends code 4.
     */
    private void button(Component text, int index, int data, boolean enabled) {
        Button button = Button.m_253074_(text, b -> {
            TojiNetwork.CHANNEL.sendToServer(new SorcererActionPacket(state.sorcerer(), data));
            // Travel and finger actions close the screen right after sending; trade and talk leave
            // it open.
            if (data == 0 || data == 4) {
                m_7379_();
            }
        }).m_252987_(layout.x(index), layout.y(index, count()), layout.buttonWidth(), 23).m_253136_();
        button.f_93623_ = enabled;
        m_142416_(button);
    }

    @Override
    protected void m_7856_() {
        // The layout is rebuilt from the current screen size each time init runs, so the buttons
        // follow a resize.
        layout = NpcInteractionLayout.of(f_96543_, f_96544_);
        // Travel needs both a vow and availability.
        button(Component.m_237115_(state.meidenlife()
                ? "sorcerer.tojisurvival.travel_meidenlife" : "sorcerer.tojisurvival.travel"), 0, 0,
                state.vow() && state.available());
        // Trade is enabled only when no town level is required; otherwise the label shows the
        // level needed.
        button(state.tradeNeed() > 0
                        ? Component.m_237113_("Trade \u00b7 town level " + state.tradeNeed())
                        : Component.m_237113_("Trade"),
                1, 1, state.tradeNeed() == 0);
        button(Component.m_237113_("Talk"), 2, 2, true);
        // Finger 1 enables this button; finger 2 shows it disabled and adds fingerNote to the
        // bubble instead.
        if (state.finger() != 0) {
            button(Component.m_237115_("sorcerer.tojisurvival.give_finger").m_130940_(ChatFormatting.RED),
                    3, 4, state.finger() == 1);
        }
        m_142416_(Button.m_253074_(Component.m_237113_("Close"), b -> m_7379_())
                .m_252987_(layout.x(count() - 1), layout.y(count() - 1, count()), layout.buttonWidth(), 23).m_253136_());
    }

    @Override
    public boolean m_7043_() {
        // Returning false keeps the game running behind the screen.
        return false;
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // The title is centred horizontally, 99 pixels above the vertical centre.
        graphics.m_280653_(f_96547_, f_96539_, f_96543_ / 2, f_96544_ / 2 - 99, 0xFFF6E5BB);
        String bubble = state.available()
                ? "Need a guide? Travel costs one Binding Vow. You can also trade or stop for a chat."
                : "I need a moment before we can travel. We can still talk.";
        if (state.finger() == 1) bubble += " " + Component.m_237115_("sorcerer.tojisurvival.finger_noticed").getString();
        else if (state.finger() == 2) bubble += " " + state.fingerNote().getString();
        if (state.tradeNeed() > 0) {
            bubble += " Earn this town's trust with guild quests (town level " + state.tradeNeed() + ") and I'll trade with you.";
        }
        // The bubble is drawn only while f_96541_.f_91080_ is this screen.
        if (f_96541_.f_91080_ == this) {
            layout.bubble(graphics, f_96547_, "Resident", layout.wrap(f_96547_, bubble), Integer.MAX_VALUE, 0);
        }
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
    }
}

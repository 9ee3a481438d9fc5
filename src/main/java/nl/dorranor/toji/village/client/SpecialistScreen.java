/*
 * Shows a dialogue screen for one of three specialist NPCs, built from a SpecialistMenuPacket that
 * picks the NPC by kind and carries its teaching state, power and npc id. On init it lays out
 * three buttons in slots 0 to 2: a teach or trade button, Talk and Close. The first two send a
 * SpecialistActionPacket with an action code back to the server. Rendering draws the name and
 * role, then a speech bubble whose text is chosen from kind, state and power.
 */
package nl.dorranor.toji.village.client;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

import nl.dorranor.toji.network.SpecialistActionPacket;
import nl.dorranor.toji.network.SpecialistMenuPacket;
import nl.dorranor.toji.network.TojiNetwork;
import nl.dorranor.toji.origins.OriginState;

/** Specialist conversation + skill teaching. The tool smith offers trades, the others teach one skill each. */
public final class SpecialistScreen extends Screen {
    /**
     * Both arrays are indexed by the wrapped kind, so they must stay in the same order: 0 teaches
     * the domain, 1 the reverse technique, and 2 trades.
     */
    private static final String[] NAMES = {"Kaede Sumiregawa", "Itsuki Shiramine", "Akane Kurogane"};
    private static final String[] ROLES = {"Barrier specialist", "Reverse specialist", "Cursed tool smith"};

    private final SpecialistMenuPacket state;
    private NpcInteractionLayout layout;

    private SpecialistScreen(SpecialistMenuPacket state) {
        super(Component.m_237113_(NAMES[Math.floorMod(state.kind(), 3)]));
        this.state = state;
    }

    public static void open(SpecialistMenuPacket state) {
        Minecraft.m_91087_().m_91152_(new SpecialistScreen(state));
    }

    /**
     * floorMod keeps any packet value inside 0 to 2, so a kind of 4 maps to 1 and -1 maps to 2
     * instead of failing the array lookup.
     */
    private int kind() {
        return Math.floorMod(state.kind(), 3);
    }

    /**
     * Builds a button in slot 0 to 2 of a three-row column that sends the given action code for
     * this NPC. If close is true, it also runs the same handler as the Close button after sending.
     * If active is false, the button is shown but cannot be clicked.
     */
    private Button button(Component message, int action, int slot, boolean active, boolean close) {
        Button button = Button.m_253074_(message, b -> {
            TojiNetwork.CHANNEL.sendToServer(new SpecialistActionPacket(state.npc(), action));
            if (close) m_7379_();
        }).m_252987_(layout.x(slot), layout.y(slot, 3), layout.buttonWidth(), 23).m_253136_();
        button.f_93623_ = active;
        return m_142416_(button);
    }

    @Override
    protected void m_7856_() {
        // The layout is rebuilt from the current screen size on each init, and button() reads it,
        // so it must be set before any button is added.
        layout = NpcInteractionLayout.of(f_96543_, f_96544_);
        if (kind() == 2) {
            button(Component.m_237113_("Trade cursed tools"), 1, 0, true, false);
        } else {
            String skill = kind() == 0 ? "Domain Expansion" : "Reverse Cursed Technique";
            String short$ = kind() == 0 ? "Domain" : "Reverse";
            // State 0 is the only state with an active button, because the player can learn now.
            // State 1 lacks a Binding Vow, state 2 already knows the skill, and any other value
            // falls to the kind's blocked text.
            MutableComponent label = switch (state.state()) {
                case 0 -> Component.m_237113_("Learn " + short$ + " · 1 Vow").m_130940_(ChatFormatting.GOLD);
                case 1 -> Component.m_237113_("Learn " + short$ + " · need a Vow");
                case 2 -> Component.m_237113_(short$ + " · learned");
                default -> Component.m_237113_(kind() == 0 ? "Domain · Gojo only" : "Reverse · no cursed energy");
            };
            // Action 0 asks the server to teach, and the screen closes after sending.
            Button teach = button(label, 0, 0, state.state() == 0, true);
            String tip = switch (state.state()) {
                case 0 -> "Learn " + skill + " for one Binding Vow.";
                case 1 -> "Learn " + skill + ": carry a Binding Vow in your inventory.";
                case 2 -> "You already know " + skill + ".";
                default -> kind() == 0
                        ? skill + ": for now only Gojo can learn a domain."
                        : skill + ": Toji has no cursed energy (Cursed Toji can learn it).";
            };
            teach.m_257544_(Tooltip.m_257550_(Component.m_237113_(tip)));
        }
        // Action 2 is Talk for every kind, while Close sends nothing.
        button(Component.m_237113_("Talk"), 2, 1, true, false);
        m_142416_(Button.m_253074_(Component.m_237113_("Close"), b -> m_7379_())
                .m_252987_(layout.x(2), layout.y(2, 3), layout.buttonWidth(), 23).m_253136_());
    }

    /**
     * Picks the bubble text by kind and state, and states 0 and 1 share the default line. Power
     * changes only the domain greeting and the reverse specialist's blocked line.
     */
    private String text() {
        boolean gojo = state.power() == OriginState.GOJO;
        boolean toji = state.power() == OriginState.HEAVENLY;
        return switch (kind()) {
            case 0 -> switch (state.state()) {
                case 2 -> "Your domain is yours now. Keep the barrier thin and the sure-hit sharp, and close it before it closes you.";
                case 3 -> "A domain needs a technique to fill it. For now only Gojo's Unlimited Void can be taught, so come back when yours is ready.";
                default -> (gojo ? "Six Eyes and no domain? " : "")
                        + "I teach barriers. Bind yourself with a vow and I will show you how to close your space: Domain Expansion.";
            };
            case 1 -> switch (state.state()) {
                case 2 -> "You already turn your energy around. Rest anyway, Reverse Technique is no excuse to skip sleep.";
                case 3 -> toji
                        ? "No cursed energy, nothing to reverse. If your cursed branch is ever awake, come back and I will teach you."
                        : "I can't teach this to you right now.";
                default -> "Negative times negative makes positive. For a Binding Vow I'll teach you Reverse Cursed Technique, so you can heal yourself.";
            };
            default -> "Cursed tools are my trade. Most of my designs aren't ready yet, but I can forge Wren's spear for you. Bring a vow and some iron.";
        };
    }

    @Override
    public boolean m_7043_() {
        return false;
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        g.m_280653_(f_96547_, f_96539_, f_96543_ / 2, f_96544_ / 2 - 99, 0xFFF6E5BB);
        g.m_280137_(f_96547_, ROLES[kind()], f_96543_ / 2, f_96544_ / 2 - 88, 0xFFB9A7E8);
        // The bubble is drawn only while this screen is the client's current screen, and it names
        // the speaker by the first word of the NPC's name.
        if (f_96541_.f_91080_ == this) {
            layout.bubble(g, f_96547_, NAMES[kind()].split(" ")[0], layout.wrap(f_96547_, text()), Integer.MAX_VALUE, 0);
        }
        super.m_88315_(g, mouseX, mouseY, partialTick);
    }
}

/*
 * Shows a fixed description plus control and cost text for one Sukuna branch, and one toggle
 * button that calls CursedClient.send(20) and then returns to the parent screen. description is
 * static, and SkillTreeScreen's detail panel also reads it for unlocked cursed nodes. The toggle,
 * Back and m_7379_ all hand control back to parent.
 */
package nl.dorranor.toji.client;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

import nl.dorranor.toji.TojiContent;
import nl.dorranor.toji.origins.OriginState;
import nl.dorranor.toji.progression.SukunaProgress;

/** Description and activation for one Sukuna technique branch. */
public final class SukunaBranchScreen extends Screen {
    private final Screen parent;
    private final byte power;

    public SukunaBranchScreen(Screen parent, byte power) {
        super(Component.m_237113_(SukunaProgress.name(power)));
        this.parent = parent;
        this.power = power;
    }

    public static String description(byte power) {
        // Each case is keyed by the branch's origin power; any other value gets the generic
        // evolve-and-unlock hint.
        return switch (power) {
        case OriginState.HUMAN -> "Sukuna techniques deal 50% more damage. 1500 CE, Toji sprint speed, "
                + "CE flight and dark-red Reverse Technique. Your Human abilities remain available.";
        case OriginState.HEAVENLY -> "Gain cursed energy, Dismantle, Fuga and Cleave. Physical Toji abilities "
                + "remain available, with a further 1.2x movement-speed multiplier. Propulsion "
                + "charges also appear in the new technique wheel.";
        case OriginState.GOJO -> "Six Eyes purify the curse: +500 shared CE and halved cursed costs. "
                + "Malevolent Void forms a shrine arena that drains 30 CE per second (raw; up to 45s) "
                + "and inflicts 6-damage slashes every 0.2 seconds, with normal armor. Every five "
                + "successful hits remove 1 flat armor point. Each hit refreshes Armor Shred to 10 seconds.";
        case OriginState.GIRL -> "Girltimidation frightens ordinary enemies. Villagers and golems stay, offer "
                + "fearful discounts and do not retaliate. Companions and bosses resist fear. "
                + "Red/black Girl Shout and red Dismantle share the G-cast wheel; Cleave is excluded.";
        case OriginState.MEIDENLIFE -> "Jongenslife replaces the former Meidenlife evolution. Use Sukuna techniques "
                + "away from your horse; cursed energy only regenerates within 20 blocks of your "
                + "own horse. Regeneration is twice evolved Gojo\u2019s rate near your own horse. "
                + "Your horse and effects become black, red and white. Base horse abilities remain.";
            default -> "Evolve a power and consume a cursed finger to unlock its branch.";
        };
    }

    @Override
    protected void m_7856_() {
        // The label follows SukunaClient.active when the button is built; the same send(20) call
        // is made whichever way it reads.
        Button toggle = Button.m_253074_(Component.m_237113_(SukunaClient.active(power)
                ? "Use original branch" : "Activate cursed branch"), b -> {
            CursedClient.send(20);
            m_7379_();
        }).m_252987_(f_96543_ / 2 - 102, f_96544_ - 65, 204, 20).m_253136_();
        // Enabled only for the player's current origin when that power is HUMAN, MEIDENLIFE or
        // evolved and its branch is unlocked; SukunaClient.active checks the same things before
        // its mask test.
        toggle.f_93623_ = power == OriginClientState.origin()
                && (power == OriginState.HUMAN || power == OriginState.MEIDENLIFE || OriginClientState.evolved(power))
                && SukunaClient.unlocked(power);
        m_142416_(toggle);
        m_142416_(Button.m_253074_(Component.m_237113_("Back"), b -> m_7379_())
                .m_252987_(f_96543_ / 2 - 65, f_96544_ - 35, 130, 20).m_253136_());
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partial) {
        PowerMenuTheme.background(graphics, f_96543_, f_96544_);
        // The text column is at most 380 wide and centred, and on narrow screens it shrinks to the
        // width less 24 with a 12-pixel margin.
        int x = Math.max(12, f_96543_ / 2 - 190), w = Math.min(380, f_96543_ - 24);
        graphics.m_280653_(f_96547_, f_96539_, f_96543_ / 2, 18, 0xFFFFD1DB);
        graphics.m_280480_(new ItemStack(TojiContent.SUKUNA_FINGER.get()),
                f_96543_ / 2 - 8, 38);
        int y = 81;
        // The branch description is joined with control and cost text that every branch shares,
        // then wrapped to w.
        for (var line : f_96547_.m_92923_(Component.m_237113_(description(power)
                + " R taps cycle techniques; holding R for 0.2s opens the wheel while "
                + "held. Cast with V, G for Evil Girl, or K for Cursed Toji. Dismantle costs 35 CE "
                + "(17.5 with Six Eyes); Fuga needs a full charge, 65 CE and a 30s cooldown (20s "
                + "with Six Eyes). Ground-directed Cleave becomes Spiderweb (30 CE), breaking "
                + "the ground across its full range. Malevolent Void (Heavenly Gojo) costs 375 "
                + "CE and drains 30 CE/s while active, capped at 45 seconds. Cursed Toji channels Cleave passively: "
                + "fully-charged melee hits have a 1/10 chance (1/3 bare hands) of a free Dismantle. "
                + "Max Dismantle flies 3x as far but cuts at most 15 layers."), w)) {
            // Stops 80 pixels above the bottom so text never runs under the toggle at f_96544_ -
            // 65 or Back at f_96544_ - 35.
            if (y > f_96544_ - 80) break;
            graphics.m_280649_(f_96547_, line, x, y, 0xFFE2D1D5, false);
            y += 12;
        }
        super.m_88315_(graphics, mouseX, mouseY, partial);
    }

    @Override
    public void m_7379_() {
        // Returns to parent instead of closing, so the toggle and Back land on the screen that
        // opened this one.
        f_96541_.m_91152_(parent);
    }

    @Override
    public boolean m_7043_() {
        return false;
    }
}

/*
 * Shows a radial menu of cursed techniques, one button per technique, placed around the screen
 * centre on an ellipse 105 wide and 66 tall, 120 degrees apart, starting from the top. Pressing a
 * technique button sends code 10 plus its ordinal through CursedClient and closes the menu.
 * HEAVENLY players also get a Propulsion button that sends 21. Each frame the render pass reads
 * energy, cooldowns and charges from CursedClient and draws notes and timers at the same angles as
 * the buttons.
 */
package nl.dorranor.toji.client;

import java.util.Locale;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import nl.dorranor.toji.abilities.cursed.CursedTechnique;
import nl.dorranor.toji.origins.OriginState;
import nl.dorranor.toji.progression.SukunaProgress;

public final class CursedWheelScreen extends Screen {

    public CursedWheelScreen() {
        super(Component.literal(SukunaProgress.name(OriginClientState.origin())));
    }

    @Override
    protected void init() {
        boolean girl = OriginClientState.origin() == OriginState.GIRL;
        int cx = width / 2;
        int cy = height / 2;
        // GIRL origin gets no CLEAVE slot, and the other buttons keep their ordinal-based
        // positions, so a gap is left.
        for (CursedTechnique technique : CursedTechnique.values()) {
            if (girl && technique == CursedTechnique.CLEAVE) {
                continue;
            }
            int index = technique.ordinal();
            // Ordinal 0 sits at the top (-π/2), ordinal 1 is 120 degrees clockwise, ordinal 2 is
            // 240 degrees. For ordinal 1: cos≈0.866 and sin=0.5, so x=cx+90-66 and y=cy+33-12.
            double angle = -Math.PI / 2.0 + index * Math.PI * 2.0 / 3.0;
            // The cast to int truncates toward zero. The -66 and -12 offsets centre the 132x24
            // button on the ellipse point, so ordinal 0 lands at (cx-66, cy-78).
            int x = cx + (int) (Math.cos(angle) * 105) - 66;
            int y = cy + (int) (Math.sin(angle) * 66) - 12;
            Button button = Button.builder(Component.literal(technique.title), press -> {
                        // `index` is a fresh local on each loop pass, so each lambda sends its own
                        // technique's code.
                        CursedClient.send(10 + index);
                        onClose();
                    })
                    .bounds(x, y, 132, 24)
                    .build();
            addRenderableWidget(button);
        }
        if (OriginClientState.origin() == OriginState.HEAVENLY) {
            addRenderableWidget(Button.builder(Component.literal("Propulsion"), press -> {
                        CursedClient.send(21);
                        onClose();
                    })
                    .bounds(cx - 66, cy + 94, 132, 24)
                    .build());
        }
        addRenderableWidget(Button.builder(Component.literal("Back"), press -> onClose())
                .bounds(cx - 45, height - 26, 90, 20)
                .build());
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float pt) {
        // A translucent full-screen fill is drawn first, so the text and widgets drawn after it
        // appear on top.
        graphics.fill(0, 0, width, height, 0xA510111B);
        int cx = width / 2;
        int cy = height / 2;
        graphics.drawCenteredString(font, title, cx, 20, 0xFFFFD2DA);
        graphics.drawCenteredString(font, "Select · Hold K to charge · Release K to cast",
                cx, 36, 0xFFE0CCD2);
        graphics.drawCenteredString(font, String.format(Locale.ROOT, "%.0f / %d CE",
                        CursedClient.energy(), CursedClient.capacity()), cx, cy - 3,
                0xFFFFD1D8);
        // Note strings are indexed by technique ordinal. The first note's cost depends on whether
        // the origin is GOJO.
        String[] notes = {
                OriginClientState.origin() == OriginState.GOJO
                        ? "7.5 CE · 10 → 20 + crit"
                        : "15 CE · 10 → 20 + crit",
                "40 CE · blast + fire",
                "20 CE · 20 + crit · 50% armor"
        };
        for (CursedTechnique technique : CursedTechnique.values()) {
            int index = technique.ordinal();
            // This matches the button loop by skipping ordinal 2 for GIRL.
            if (OriginClientState.origin() == OriginState.GIRL && index == 2) {
                continue;
            }
            double angle = -Math.PI / 2.0 + index * Math.PI * 2.0 / 3.0;
            int x = cx + (int) (Math.cos(angle) * 105);
            // Notes use the same angle as their button but without the width offset, so the text
            // centres under the button: +16 clears the button's lower edge.
            int y = cy + (int) (Math.sin(angle) * 66) + 16;
            graphics.drawCenteredString(font, notes[index], x, y, 0xFFD8B0BA);
            if (CursedClient.cooldown(index) > 0) {
                graphics.drawCenteredString(font,
                        String.format(Locale.ROOT, "%.1f s",
                                CursedClient.cooldown(index) / 20f), x, y + 12, 0xFFFFA085);
            }
        }
        if (OriginClientState.origin() == OriginState.HEAVENLY) {
            graphics.drawCenteredString(font, "Propulsion charges: "
                    + CursedClient.charges() + " / " + CursedClient.maxCharges(), cx, cy + 80,
                    0xFF9DDFF1);
        }
        // Widgets are drawn last, over the backdrop and labels.
        super.render(graphics, mouseX, mouseY, pt);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }
}

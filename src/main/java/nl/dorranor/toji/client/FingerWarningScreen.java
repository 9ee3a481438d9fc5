/*
 * Warning screen about a cursed object. Its only button sends a FingerConfirmPacket(true) to the
 * server and then closes the screen, and the game keeps running while it is open.
 */
package nl.dorranor.toji.client;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

import nl.dorranor.toji.network.FingerConfirmPacket;
import nl.dorranor.toji.network.TojiNetwork;

public final class FingerWarningScreen extends Screen {

    private final boolean weak;

    public FingerWarningScreen(boolean weak) {
        super(Component.literal("Cursed object · warning"));
        this.weak = weak;
    }

    @Override
    protected void init() {
        addRenderableWidget(Button.builder(Component.literal("Understood"), press -> {
                    TojiNetwork.CHANNEL.sendToServer(new FingerConfirmPacket(true));
                    onClose();
                })
                .bounds(width / 2 - 70, height / 2 + 40, 140, 22)
                .build());
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float pt) {
        renderBackground(graphics);
        int top = height / 2 - 72;
        // The panel is 320 wide, centred on the screen, and starts 72 above centre.
        PowerMenuTheme.panel(graphics, width / 2 - 160, top, 320, 145, true);
        graphics.drawCenteredString(font, title, width / 2, height / 2 - 58, 0xFFFF8C99);
        String text = "Weak vessels will die.";
        int yy = height / 2 - 33;
        // Text wraps at 288 pixels and starts 144 left of centre, which leaves a 16-pixel margin
        // inside the 320-wide panel. Each wrapped line moves down 12 pixels.
        for (FormattedCharSequence line : font.split(Component.literal(text), 288)) {
            graphics.drawString(font, line, width / 2 - 144, yy, 0xFFF3D8DD, false);
            yy += 12;
        }
        super.render(graphics, mouseX, mouseY, pt);
    }

    @Override
    public void onClose() {
        // Setting the screen to null returns straight to the game and does not reopen any screen
        // that was open before.
        minecraft.setScreen(null);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }
}

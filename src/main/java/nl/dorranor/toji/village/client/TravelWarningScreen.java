/*
 * Shows a confirmation before a traveler trip, or skips it when a saved preference says so. open()
 * checks hidden(). If the preference is set, it sends the travel request at once. Otherwise it
 * opens this screen. The Travel button saves the preference when the checkbox is ticked, then
 * sends the same request and closes the screen. Cancel only closes it. The JSON file at PREF is
 * the only state kept between sessions.
 */
package nl.dorranor.toji.village.client;

import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Checkbox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraftforge.fml.loading.FMLPaths;

import nl.dorranor.toji.network.SorcererActionPacket;
import nl.dorranor.toji.network.TojiNetwork;
import nl.dorranor.toji.network.TravelWarningPacket;

/**
 * Confirmation shown before a traveler teleports the player to a village. It states the destination,
 * the Binding Vow cost and that there is no return teleport, and lets the player skip it from then on.
 */
public final class TravelWarningScreen extends Screen {
    /**
     * Lives in the Forge config directory and holds a single hideWarning flag. Only the Travel
     * button writes it, and only hidden() reads it.
     */
    private static final Path PREF = FMLPaths.CONFIGDIR.get().resolve("tojisurvival-travel-warning.json");

    private final TravelWarningPacket state;
    private final Component explanation;
    private Checkbox skip;

    private TravelWarningScreen(TravelWarningPacket state) {
        super(Component.m_237113_("Confirm travel"));
        this.state = state;
        // Built once from the packet's flags. traveler chooses between the home-village and
        // nearest-village wording, meidenlife chooses the destination name, and waystones appends
        // the waystone sentence.
        this.explanation = Component.m_237113_((state.traveler()
                ? "You will teleport to this traveler's home village: "
                : "You will teleport to the nearest ")
                + (state.meidenlife() ? "Meidenlife village" : "Jujutsu Society")
                + ". This trip costs one Binding Vow. There is no return teleport."
                + (state.waystones()
                ? " A waystone is placed near the destination plaza; activate it for future travel."
                : ""));
    }

    /** Whether the player chose to skip this warning; a missing or unreadable preference counts as no. */
    private static boolean hidden() {
        try {
            // A missing file, malformed JSON, a non-object root or an absent key all throw and
            // land in the catch. In each case the warning is shown. A stored false also shows it.
            return JsonParser.parseString(Files.readString(PREF)).getAsJsonObject()
                    .get("hideWarning").getAsBoolean();
        } catch (Exception ignored) {
            return false;
        }
    }

    /** Opens the warning, or sends the travel request straight away if the player chose to skip it. */
    public static void open(TravelWarningPacket state) {
        if (hidden()) {
            TojiNetwork.CHANNEL.sendToServer(new SorcererActionPacket(state.npc(), 3));
        } else {
            Minecraft.m_91087_().m_91152_(new TravelWarningScreen(state));
        }
    }

    @Override
    protected void m_7856_() {
        int top = f_96544_ / 2;

        // Placed 33 pixels below the vertical centre and centred with a width of 300. It is kept
        // in the field so the Travel handler can read whether it is ticked.
        skip = m_142416_(new Checkbox(f_96543_ / 2 - 150, top + 33, 300, 20,
                Component.m_237113_("Don't show this message again"), false) {
            @Override
            public void m_87963_(GuiGraphics graphics, int x, int y, float partialTick) {
                // Draws a 20x20 frame whose colour changes on hover. A 16x16 light fill is inset
                // by 2 pixels, an x appears when ticked, and the label starts 26 pixels to the
                // right.
                graphics.m_280509_(m_252754_(), m_252907_(), m_252754_() + 20, m_252907_() + 20,
                        m_198029_() ? 0xFF327B7A : 0xFF73817F);
                graphics.m_280509_(m_252754_() + 2, m_252907_() + 2, m_252754_() + 18, m_252907_() + 18, 0xFFF4F2E9);
                if (m_93840_()) {
                    graphics.m_280056_(TravelWarningScreen.this.f_96547_, "x", m_252754_() + 7, m_252907_() + 6, 0x193F41, false);
                }
                graphics.m_280614_(TravelWarningScreen.this.f_96547_, m_6035_(), m_252754_() + 26, m_252907_() + 6, 0x242424, false);
            }
        });

        m_142416_(Button.m_253074_(Component.m_237113_("Travel"), button -> {
            if (skip.m_93840_()) {
                // A failed save is only logged, and the trip still goes ahead below.
                try {
                    Files.createDirectories(PREF.getParent());
                    Files.writeString(PREF, "{\"hideWarning\":true}\n");
                } catch (IOException error) {
                    LogUtils.getLogger().warn("Cannot save travel preference", error);
                }
            }
            TojiNetwork.CHANNEL.sendToServer(new SorcererActionPacket(state.npc(), 3));
            m_7379_();
        }).m_252987_(f_96543_ / 2 - 150, top + 64, 145, 20).m_253136_());
        m_142416_(Button.m_253074_(Component.m_237113_("Cancel"), button -> m_7379_())
                .m_252987_(f_96543_ / 2 + 5, top + 64, 145, 20).m_253136_());
    }

    @Override
    public boolean m_7043_() {
        // Returning false keeps the game running behind the screen instead of pausing it.
        return false;
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        m_280273_(graphics);
        int centre = f_96543_ / 2;
        int top = f_96544_ / 2 - 82;
        int bottom = f_96544_ / 2 + 96;
        // The panel spans 328 pixels, from centre - 164 to centre + 164, and reaches from 82 above
        // to 96 below the vertical centre. That covers the title, the wrapped text and the widgets
        // placed at up to 84 below centre. super is called last so the widgets draw on top of the
        // panel.
        graphics.m_280509_(centre - 164, top, centre + 164, bottom, 0xF5FFFFFF);
        graphics.m_280614_(f_96547_, f_96539_, centre - f_96547_.m_92852_(f_96539_) / 2, top + 14, 0x191919, false);
        graphics.m_280554_(f_96547_, explanation, centre - 150, top + 36, 300, 0x242424);
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
    }
}

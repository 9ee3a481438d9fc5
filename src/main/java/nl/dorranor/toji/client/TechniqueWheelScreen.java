/*
 * Shows the available techniques as a ring of buttons around the screen centre; clicking one calls
 * TechniqueClient.choose. The list is read once during the initialising override, and rendering
 * walks the same list so icons, labels and hover checks line up with the buttons. Rendering adds a
 * header with the cast key, each entry's icon with a close, cooldown or cost label, the hovered
 * title, energy and propulsion charges. TechniqueClient opens and closes this screen from its tick
 * handler.
 */
package nl.dorranor.toji.client;

import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;

import nl.dorranor.toji.origins.OriginState;
import nl.dorranor.toji.techniques.TechniqueCatalog;

public final class TechniqueWheelScreen extends Screen {
    /**
     * Captured at init and not refreshed, so entries gained or lost while open show only after the
     * next init.
     */
    private List<TechniqueCatalog.Entry> entries = List.of();

    public TechniqueWheelScreen() {
        super(Component.m_237113_("Techniques"));
    }

    @Override
    protected void m_7856_() {
        entries = TechniqueClient.entries();
        // Radius follows screen height, clamped to 57..100; a height of 240 gives 120−52 = 68.
        int radius = Math.min(100, Math.max(57, f_96544_ / 2 - 52));
        int cx = f_96543_ / 2;
        int cy = f_96544_ / 2;
        for (int i = 0; i < entries.size(); i++) {
            TechniqueCatalog.Entry entry = entries.get(i);
            // Starts at −π/2, the top, and spreads entries evenly; screen y grows downward, so
            // increasing angle runs clockwise.
            double angle = -Math.PI / 2.0D + i * Math.PI * 2.0D / entries.size();
            // The −23 and −22 offsets centre the 46×44 button on its ring point.
            int x = cx + (int) (Math.cos(angle) * radius) - 23;
            int y = cy + (int) (Math.sin(angle) * radius) - 22;
            m_142416_(Button.m_253074_(Component.m_237113_(""), button -> TechniqueClient.choose(entry.id().toString()))
                    .m_252987_(x, y, 46, 44)
                    .m_257505_(Tooltip.m_257550_(Component.m_237113_(entry.title())))
                    .m_253136_());
        }
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        graphics.m_280509_(0, 0, f_96543_, f_96544_, 0xB50C1019);
        int cx = f_96543_ / 2;
        int cy = f_96544_ / 2;
        // Same radius formula as init, so drawing matches the button positions.
        int radius = Math.min(100, Math.max(57, f_96544_ / 2 - 52));
        graphics.m_280653_(f_96547_, f_96539_, cx, 10, 0xFFF1E4D3);
        graphics.m_280137_(f_96547_, "Hold to view · Tap cycles · Cast: " + TechniqueClient.castKey(), cx, 24, 0xFFB7D6D2);
        // Buttons are drawn after the backdrop and before icons, so icons and labels sit on top of
        // them.
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
        String hovered = "";
        for (int i = 0; i < entries.size(); i++) {
            TechniqueCatalog.Entry entry = entries.get(i);
            double angle = -Math.PI / 2.0D + i * Math.PI * 2.0D / entries.size();
            int x = cx + (int) (Math.cos(angle) * radius);
            int y = cy + (int) (Math.sin(angle) * radius);
            String icon = TechniqueClient.row(entry.id().toString()).m_128461_("Icon");
            if (icon.isEmpty()) {
                icon = entry.icon();
            }
            // Icons found in the cursed atlas are drawn at 24 px, others at 16 px, raised so they
            // sit above the label.
            int iconSize = CursedIconAtlas.contains(icon) ? 24 : 16;
            PowerMenuTheme.icon(graphics, icon, x - iconSize / 2, y + 3 - iconSize, iconSize);
            CompoundTag row = TechniqueClient.row(entry.id().toString());
            int cd = Math.max(0, row.m_128451_("Cooldown") - TechniqueClient.elapsed());
            // Label priority: close text if the row can close, then remaining cooldown in seconds,
            // then cost in CE, else blank; the colour turns red while on cooldown.
            graphics.m_280137_(f_96547_,
                    row.m_128471_("CanClose")
                            ? Component.m_237115_("technique.tojisurvival.close").getString()
                            : cd > 0
                            ? String.format(Locale.ROOT, "%.1fs", cd / 20.0F)
                            : row.m_128457_("Cost") > 0.0F
                                ? String.format(Locale.ROOT, "%.1f CE", row.m_128457_("Cost"))
                                : "", x, y + 7, cd > 0 ? 0xFFFFA19D : 0xFFD3DDD1);
            // Hit box equals the button's 46×44 area; with overlap, the last matching entry wins.
            if (mouseX >= x - 23 && mouseX < x + 23 && mouseY >= y - 22 && mouseY < y + 22) {
                hovered = row.m_128461_("Title").isEmpty() ? entry.title() : row.m_128461_("Title");
            }
        }
        graphics.m_280137_(f_96547_, hovered.isEmpty() ? "Choose a technique" : hovered, cx, cy - 9, 0xFFFFE2CF);
        // Humans without the Sukuna flag have no CE, so a fixed caption replaces the energy
        // figure.
        boolean physical = OriginClientState.origin() == OriginState.HUMAN && !SukunaClient.active(OriginState.HUMAN);
        graphics.m_280137_(f_96547_, physical
                ? "Physical power"
                : String.format(Locale.ROOT, "%.0f CE", TechniqueClient.state().m_128457_("Energy")), cx, cy + 7, 0xFFD39EBE);
        // Propulsion charges appear only when the state reports a maximum above 0.
        int charges = TechniqueClient.state().m_128451_("PropulsionMax");
        if (charges > 0) {
            graphics.m_280137_(f_96547_, "Propulsion " + TechniqueClient.state().m_128451_("Propulsion") + "/" + charges, cx, cy + 24, 0xFF9BDCE8);
        }
    }

    @Override
    public boolean m_7043_() {
        return false;
    }
}

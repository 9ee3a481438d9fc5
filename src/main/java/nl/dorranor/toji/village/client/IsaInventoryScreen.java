/*
 * Draws the container screen for IsaInventoryMenu, with a layout that depends on the menu's mode:
 * 0 shows gear and storage panels, 1 shows a paged curios grid and 2 shows cosmetic armor. Tab and
 * page buttons only send button ids, along with the menu's container id, through m_105208_. The
 * screen reads mode, page and visibleCurios back from the menu when it builds buttons and when it
 * draws each frame.
 */
package nl.dorranor.toji.village.client;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraftforge.fml.ModList;

import nl.dorranor.toji.village.IsaInventoryMenu;
import nl.dorranor.toji.village.RoxxyCurios;

import top.theillusivec4.curios.api.CuriosApi;

public final class IsaInventoryScreen extends AbstractContainerScreen<IsaInventoryMenu> {
    /**
     * Icon names in slot order: in vanilla(), slot index 0 to 3 maps to helmet through boots.
     */
    private static final String[] ARMOR = {"helmet", "chestplate", "leggings", "boots"};

    public IsaInventoryScreen(IsaInventoryMenu menu, Inventory playerInventory, Component title) {
        super(menu, playerInventory, title);
        // 176 by 188 is the area that the frame drawn in m_7286_ surrounds with a 5-pixel border,
        // from x-5 to x+181.
        f_97726_ = 176; f_97727_ = 188; f_97731_ = 92;
    }

    @Override protected void m_7856_() {
        // The third tab, Style, is built only when cosmeticarmorreworked is loaded; otherwise only
        // Gear and Curios exist.
        super.m_7856_(); int tabs = ModList.get().isLoaded("cosmeticarmorreworked") ? 3 : 2; String[] names = {"Gear", "Curios", "Style"};
        // Each tab sends its own index as the button id and sits 60 px right of the one before, 26
        // px above the panel, so tab 2 lands at x+120; the tab for the current mode is disabled.
        for (int i = 0; i < tabs; i++) { int tab = i; Button b = Button.m_253074_(Component.m_237113_(names[i]), ignored -> f_96541_.f_91072_.m_105208_(f_97732_.f_38840_, tab)).m_252987_(f_97735_ + i * 60, f_97736_ - 26, 56, 20).m_253136_(); b.f_93623_ = f_97732_.mode != i; m_142416_(b); }
        if (f_97732_.mode == 1) {
            // Page buttons send ids 100 and 101 so they never clash with tab indices; they exist
            // only in mode 1, with prev disabled on page 0 and next disabled when hasNextPage is
            // false.
            Button prev = m_142416_(Button.m_253074_(Component.m_237113_("<"), b -> f_96541_.f_91072_.m_105208_(f_97732_.f_38840_, 100)).m_252987_(f_97735_ + 8, f_97736_ + 78, 20, 16).m_253136_()); prev.f_93623_ = f_97732_.page > 0;
            Button next = m_142416_(Button.m_253074_(Component.m_237113_(">"), b -> f_96541_.f_91072_.m_105208_(f_97732_.f_38840_, 101)).m_252987_(f_97735_ + 148, f_97736_ + 78, 20, 16).m_253136_()); next.f_93623_ = f_97732_.hasNextPage();
        }
    }

    private void icon(GuiGraphics graphics, ResourceLocation id, int x, int y) {
        // Takes the sprite from the InventoryMenu.f_39692_ atlas and draws it at 16x16, the size
        // of a slot's inner square.
        TextureAtlasSprite sprite = f_96541_.m_91258_(InventoryMenu.f_39692_).apply(id); graphics.m_280159_(x, y, 0, 16, 16, sprite);
    }

    private static ResourceLocation vanilla(String name) { return new ResourceLocation("minecraft", "item/empty_armor_slot_" + name); }

    @Override protected void m_7286_(GuiGraphics graphics, float partial, int mouseX, int mouseY) {
        int x = f_97735_, y = f_97736_; graphics.m_280509_(x - 5, y - 5, x + 181, y + 193, 0xFF18333C); graphics.m_280509_(x - 3, y - 3, x + 179, y + 191, 0xFFF0EEE6); graphics.m_280509_(x - 3, y - 3, x + 179, y + 17, 0xFF29535A);
        graphics.m_280509_(x + 5, y + 99, x + 171, y + 181, 0xFFD9DFD9);
        // Mode 0 gets two inset panels, gear on the left and storage on the right; the other modes
        // get one wide panel.
        if (f_97732_.mode == 0) { graphics.m_280509_(x + 7, y + 18, x + 77, y + 91, 0xFFE0E5DE); graphics.m_280509_(x + 95, y + 18, x + 161, y + 85, 0xFFE0E5DE); }
        else graphics.m_280509_(x + 5, y + 20, x + 171, y + 77, 0xFFE0E5DE);
        for (Slot slot : f_97732_.f_38839_) {
            int sx = x + slot.f_40220_, sy = y + slot.f_40221_; graphics.m_280509_(sx - 1, sy - 1, sx + 17, sy + 17, 0xFF739091); graphics.m_280509_(sx, sy, sx + 16, sy + 16, 0xFFBDCAC6);
            // Slots for which m_6657_ returns true get only the frame and no placeholder icon.
            if (slot.m_6657_()) continue;
            int i = slot.f_40219_;
            // In mode 0, index 5 gets the shield icon and index 4 gets none; in mode 1, an index
            // inside visibleCurios shows its curio type's icon only when CuriosApi finds that
            // type.
            if (f_97732_.mode == 0 && i < 4) icon(graphics, vanilla(ARMOR[i]), sx, sy); else if (f_97732_.mode == 0 && i == 5) icon(graphics, new ResourceLocation("minecraft", "item/empty_armor_slot_shield"), sx, sy);
            else if (f_97732_.mode == 2 && i < 4) icon(graphics, vanilla(ARMOR[i]), sx, sy);
            else if (f_97732_.mode == 1 && i < f_97732_.visibleCurios().size()) { RoxxyCurios.Entry entry = f_97732_.visibleCurios().get(i); CuriosApi.getSlot(entry.type(), f_96541_.f_91073_).ifPresent(type -> icon(graphics, type.getIcon(), sx, sy)); }
        }
    }

    @Override protected void m_280003_(GuiGraphics graphics, int x, int y) {
        // The title is cut to 160 px so it fits inside the 176-px header strip.
        graphics.m_280056_(f_96547_, f_96547_.m_92834_(f_96539_.getString(), 160), 8, 5, 0xFFF5F0DE, false);
        // Mode 1 shows the page number 1-based and centred, so page 0 reads "Page 1", and a 40-px
        // label starts at (176-40)/2 = 68.
        if (f_97732_.mode == 0) { graphics.m_280056_(f_96547_, "Gear", 43, 20, 0x405A5E, false); graphics.m_280056_(f_96547_, "Storage", 102, 78, 0x405A5E, false); }
        else if (f_97732_.mode == 1) { graphics.m_280056_(f_96547_, "Accessories", 8, 21, 0x405A5E, false); String page = "Page " + (f_97732_.page + 1); graphics.m_280056_(f_96547_, page, (176 - f_96547_.m_92895_(page)) / 2, 82, 0x405A5E, false); }
        else graphics.m_280056_(f_96547_, "Cosmetic armor", 40, 26, 0x405A5E, false);
        graphics.m_280614_(f_96547_, f_169604_, 8, 92, 0x405A5E, false);
    }

    @Override public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partial) {
        m_280273_(graphics); super.m_88315_(graphics, mouseX, mouseY, partial); m_280072_(graphics, mouseX, mouseY);
        // In mode 1, hovering a slot whose index falls inside visibleCurios adds a tooltip keyed
        // curios.identifier.<type>, so type ring gives curios.identifier.ring.
        if (f_97732_.mode == 1 && f_97734_ != null && f_97734_.f_40219_ < f_97732_.visibleCurios().size()) { String type = f_97732_.visibleCurios().get(f_97734_.f_40219_).type(); graphics.m_280557_(f_96547_, Component.m_237115_("curios.identifier." + type), mouseX, mouseY); }
    }
}

// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.Slot;

/** A screen over a menu: a centred panel with the menu's slots, the title and the inventory label. */
public class AbstractContainerScreen<T extends AbstractContainerMenu> extends Screen {
    protected int f_97726_ = 176;
    protected int f_97727_ = 166;
    protected int f_97728_;
    protected int f_97729_;
    protected int f_97730_;
    protected int f_97731_;
    protected final T f_97732_;
    protected final Component f_169604_;
    protected Slot f_97734_;
    protected int f_97735_;
    protected int f_97736_;

    public AbstractContainerScreen(T menu, Inventory inventory, Component title) {
        super(title);
        this.f_97732_ = menu;
        this.f_169604_ = Component.m_237115_("container.inventory");
        this.f_97728_ = 8;
        this.f_97729_ = 6;
        this.f_97730_ = 8;
        this.f_97731_ = f_97727_ - 94;
    }

    @Override
    protected void m_7856_() {
        f_97735_ = (f_96543_ - f_97726_) / 2;
        f_97736_ = (f_96544_ - f_97727_) / 2;
        super.m_7856_();
    }

    protected void m_7286_(GuiGraphics g, float partialTick, int mouseX, int mouseY) {
    }

    protected void m_280003_(GuiGraphics g, int mouseX, int mouseY) {
        g.m_280614_(f_96547_, f_96539_, f_97728_, f_97729_, 0x404040, false);
        g.m_280614_(f_96547_, f_169604_, f_97730_, f_97731_, 0x404040, false);
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        m_7286_(g, partialTick, mouseX, mouseY);
        super.m_88315_(g, mouseX, mouseY, partialTick);
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(f_97735_, f_97736_, 0);
        f_97734_ = null;
        for (Slot slot : f_97732_.f_38839_) {
            g.m_280480_(slot.m_7993_(), slot.f_40220_, slot.f_40221_);
            int x = mouseX - f_97735_;
            int y = mouseY - f_97736_;
            if (x >= slot.f_40220_ - 1 && x < slot.f_40220_ + 17 && y >= slot.f_40221_ - 1 && y < slot.f_40221_ + 17) {
                f_97734_ = slot;
            }
        }
        m_280003_(g, mouseX, mouseY);
        g.m_280168_().m_85849_();
    }

    protected void m_280072_(GuiGraphics g, int mouseX, int mouseY) {
        if (f_97734_ != null && !f_97734_.m_7993_().m_41619_()) {
            g.m_280153_(f_96547_, f_97734_.m_7993_(), mouseX, mouseY);
        }
    }

    /** A click on a slot picks up or puts down (shift: moves the stack across); elsewhere it goes to the widgets. */
    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        for (Slot slot : f_97732_.f_38839_) {
            double x = mouseX - f_97735_;
            double y = mouseY - f_97736_;
            if (x >= slot.f_40220_ - 1 && x < slot.f_40220_ + 17 && y >= slot.f_40221_ - 1 && y < slot.f_40221_ + 17) {
                m_6597_(slot, slot.f_40219_, button, m_96638_() ? ClickType.QUICK_MOVE : ClickType.PICKUP);
                return true;
            }
        }
        return super.m_6375_(mouseX, mouseY, button);
    }

    protected void m_6597_(Slot slot, int slotId, int button, ClickType type) {
        f_96541_.f_91072_.m_171799_(f_97732_.f_38840_, slotId, button, type, f_96541_.f_91074_);
    }

    /** Closing the screen closes the client's menu, which the server hears of. */
    @Override
    public void m_7379_() {
        if (f_96541_.f_91074_ != null) f_96541_.f_91074_.m_6915_();
        super.m_7379_();
    }

    public int getGuiLeft() {
        return f_97735_;
    }

    public int getGuiTop() {
        return f_97736_;
    }

    protected void m_181908_() {
    }

    @Override
    public void m_86600_() {
        m_181908_();
    }

    @Override
    public boolean m_7043_() {
        return false;
    }
}

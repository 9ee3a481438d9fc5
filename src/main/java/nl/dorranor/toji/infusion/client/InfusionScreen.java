/*
 * Shows the InfusionMenu as a screen: background, an enlarged result preview, the type's name and
 * passive, a status line, and the infuse and cleanse buttons. m_7856_ creates the buttons, and
 * update() resets their flags and label from the menu's state() and armed(), both then and on each
 * m_181908_ call. A click goes to press(), which forwards id 0 or 1 only when the menu's m_6366_
 * accepts it. Everything drawn is read from the menu again on each frame.
 */
package nl.dorranor.toji.infusion.client;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

import nl.dorranor.toji.infusion.InfusionData;
import nl.dorranor.toji.infusion.InfusionMenu;
import nl.dorranor.toji.infusion.InfusionType;

/** Infusion table screen: result preview, type info, status text and the infuse/cleanse buttons. */
public final class InfusionScreen extends AbstractContainerScreen<InfusionMenu> {
    /**
     * Drawn from its top-left corner at f_97726_ by f_97727_, which the constructor sets to 176 by
     * 222.
     */
    private static final ResourceLocation TEXTURE =
            new ResourceLocation("tojisurvival", "textures/gui/infusion_table.png");

    /**
     * Both stay null until m_7856_ assigns them, which is why update() returns early while infuse
     * is null.
     */
    private Button infuse, cleanse;

    public InfusionScreen(final InfusionMenu menu, final Inventory inv, final Component title) {
        super(menu, inv, title);
        this.f_97726_ = 176;
        this.f_97727_ = 222;
        this.f_97731_ = 129;
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        this.infuse = this.m_142416_(Button.m_253074_(
                Component.m_237115_("infusion.tojisurvival.button.infuse"),
                b -> press(0)).m_252987_(f_97735_ + 8, f_97736_ + 108, 98, 18).m_253136_());
        this.cleanse = this.m_142416_(Button.m_253074_(
                Component.m_237115_("infusion.tojisurvival.button.cleanse"),
                b -> press(1)).m_252987_(f_97735_ + 110, f_97736_ + 108, 58, 18).m_253136_());
        update();
    }

    private void press(final int id) {
        // Returns silently if f_96541_ or either of its two fields used below is null, since all
        // three are dereferenced.
        if (f_96541_ == null || f_96541_.f_91074_ == null || f_96541_.f_91072_ == null) {
            return;
        }
        if (f_97732_.m_6366_(f_96541_.f_91074_, id)) {
            f_96541_.f_91072_.m_105208_(f_97732_.f_38840_, id);
        }
    }

    @Override
    protected void m_181908_() {
        super.m_181908_();
        update();
    }

    private void update() {
        if (infuse == null) {
            return;
        }
        final InfusionMenu.State state = f_97732_.state();
        // f_93623_ is true only in READY and REPLACE, and false in every other state.
        infuse.f_93623_ = state == InfusionMenu.State.READY || state == InfusionMenu.State.REPLACE;
        // The confirm step flips the same button red: clicking IS the confirmation.
        infuse.m_93666_(Component.m_237115_(f_97732_.armed()
                ? "infusion.tojisurvival.button.confirm"
                : "infusion.tojisurvival.button.infuse")
                .m_130940_(f_97732_.armed() ? ChatFormatting.RED : ChatFormatting.RESET));
        // Needs an infusion already on the tool and any state but NOT_OWNER, so it can be true
        // while infuse's flag is false, as in NEED_MATERIAL.
        cleanse.f_93623_ = InfusionData.get(f_97732_.tool()) != null
                && state != InfusionMenu.State.NOT_OWNER;
    }

    @Override
    protected void m_7286_(final GuiGraphics g, final float partial,
                            final int mouseX, final int mouseY) {
        g.m_280218_(TEXTURE, f_97735_, f_97736_, 0, 0, f_97726_, f_97727_);
        // The material's type wins; the tool's own infusion is marked only when there is no
        // material type, and nothing is marked when both are null.
        final InfusionType shown = f_97732_.materialType() != null
                ? f_97732_.materialType()
                : InfusionData.get(f_97732_.tool());
        if (shown != null) {
            // Mark the shown type's slot in its colour.
            final int x = f_97735_ + 60 + (shown.index() - 1) * 13;
            g.m_280509_(x - 1, f_97736_ + 20, x + 6, f_97736_ + 25, 0xFF000000 | shown.textColor);
        }
    }

    @Override
    public void m_88315_(final GuiGraphics g, final int mouseX, final int mouseY, final float partial) {
        m_280273_(g);
        super.m_88315_(g, mouseX, mouseY, partial);
        // Enlarged preview of the resulting item.
        final ItemStack preview = f_97732_.preview();
        if (!preview.m_41619_()) {
            final PoseStack pose = g.m_280168_();
            // m_85836_ here and m_85849_ below bracket the translate and the 2.5 scale, so the
            // text drawn afterwards stays unscaled; a 16-pixel item covers 40 pixels.
            pose.m_85836_();
            pose.m_252880_(f_97735_ + 58, f_97736_ + 28, 100);
            pose.m_85841_(2.5f, 2.5f, 1);
            g.m_280480_(preview, 0, 0);
            pose.m_85849_();
        }

        // Name and passive of the preview's infusion, falling back to the material's type.
        InfusionType type = InfusionData.get(preview);
        // When InfusionData.get finds no type on the preview, the material's type is used; if both
        // are null, no name or passive is drawn.
        if (type == null) {
            type = f_97732_.materialType();
        }
        final int tx = f_97735_ + 102;
        if (type != null) {
            int y = f_97736_ + 28;
            // Wrapped to 64 pixels at 9 pixels per line, with 2 more before the passive; a
            // two-line name puts the passive at 28 + 18 + 2 = 48.
            for (final FormattedCharSequence line : f_96547_.m_92923_(type.bossName(), 64)) {
                g.m_280649_(f_96547_, line, tx, y, type.textColor, false);
                y += 9;
            }
            y += 2;
            // The passive in light grey, below the name.
            for (final FormattedCharSequence line : f_96547_.m_92923_(type.passiveName(), 64)) {
                g.m_280649_(f_96547_, line, tx, y, 0xDDDDDD, false);
                y += 9;
            }
        }

        // The status text, wrapped and clipped to the panel.
        int y = f_97736_ + 79;
        // Lines start at 79, 88 and 97; after the third, y is 106, past 98, so at most three lines
        // show and the rest is dropped.
        for (final FormattedCharSequence line : f_96547_.m_92923_(status(), 156)) {
            g.m_280649_(f_96547_, line, f_97735_ + 10, y, 0x2B2B2B, false);
            y += 9;
            if (y > f_97736_ + 98) {
                break;
            }
        }
        this.m_280072_(g, mouseX, mouseY);
    }

    /**
     * The switch has no default, so each new State constant needs its own case here.
     */
    private Component status() {
        final InfusionType type = f_97732_.materialType();
        final InfusionType current = InfusionData.get(f_97732_.tool());
        return switch (f_97732_.state()) {
            case EMPTY -> Component.m_237115_("infusion.tojisurvival.status.empty");
            case NOT_OWNER -> Component.m_237115_("infusion.tojisurvival.status.not_owner")
                    .m_130940_(ChatFormatting.DARK_RED);
            // Asks for a cleanse instead of a material when the tool already carries an infusion.
            case NEED_MATERIAL -> current != null
                    ? Component.m_237110_("infusion.tojisurvival.status.cleanse", current.bossName())
                    : Component.m_237115_("infusion.tojisurvival.status.need_material");
            case SAME -> Component.m_237110_("infusion.tojisurvival.status.same", type.bossName());
            case READY -> Component.m_237110_("infusion.tojisurvival.status.ready",
                    type.passiveName()).m_130948_(Style.f_131099_.m_178520_(0x1E1E1E));
            case REPLACE -> Component.m_237110_("infusion.tojisurvival.status.replace",
                    current.bossName()).m_130940_(ChatFormatting.DARK_RED);
        };
    }

    @Override
    protected void m_280003_(final GuiGraphics g, final int mouseX, final int mouseY) {
        g.m_280614_(f_96547_, f_96539_, f_97728_, f_97729_, 0x404040, false);
        g.m_280614_(f_96547_, f_169604_, f_97730_, f_97731_, 0x404040, false);
    }
}

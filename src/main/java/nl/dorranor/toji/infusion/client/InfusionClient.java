/*
 * Wires up the client side of infusions: the client setup listener registers the infusion menu
 * screen and two model predicates, and two game-bus listeners add tooltips and the "infusionfx"
 * client command. The command with no argument reports the current effects mode, and each
 * InfusionClientConfig.Mode gets a subcommand that sets it. Tooltips handle two cases: infusion
 * material items get lines appended at the end, while infused items get a block inserted under the
 * item name. Long passive texts go through wrap, which splits them into lines no wider than WRAP.
 */
package nl.dorranor.toji.infusion.client;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.renderer.item.ItemProperties;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.client.event.RegisterClientCommandsEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.ItemTooltipEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

import nl.dorranor.toji.TojiContent;
import nl.dorranor.toji.infusion.InfusionClientConfig;
import nl.dorranor.toji.infusion.InfusionData;
import nl.dorranor.toji.infusion.InfusionMaterialItem;
import nl.dorranor.toji.infusion.InfusionType;
import nl.dorranor.toji.infusion.Infusions;

public final class InfusionClient {
    public static final ResourceLocation INFUSION = new ResourceLocation("tojisurvival", "infusion");
    public static final ResourceLocation SOUL_PHASE = new ResourceLocation("tojisurvival", "soul_phase");
    /**
     * Maximum line width handed to the font's line splitter in wrap; wider text moves to further
     * lines.
     */
    private static final int WRAP = 210;

    private InfusionClient() {}

    /**
     * Must get the mod event bus, because FMLClientSetupEvent is posted there; the tooltip and
     * command events are posted on the Forge game bus instead.
     */
    public static void init(IEventBus modBus) {
        modBus.addListener(InfusionClient::setup);
        MinecraftForge.EVENT_BUS.addListener(InfusionClient::tooltip);
        MinecraftForge.EVENT_BUS.addListener(InfusionClient::commands);
    }

    private static void commands(RegisterClientCommandsEvent event) {
        LiteralArgumentBuilder<CommandSourceStack> root = Commands.m_82127_("infusionfx")
                .executes(c -> {
                    c.getSource().m_288197_(() -> Component.m_237110_("infusion.tojisurvival.fx.current",
                            modeName(InfusionClientConfig.mode())), false);
                    return 1;
                });
        // One literal per mode, lowercased with Locale.ROOT so the command name does not change
        // with the system locale; each lambda captures its own loop variable.
        for (InfusionClientConfig.Mode mode : InfusionClientConfig.Mode.values()) {
            root.then(Commands.m_82127_(mode.name().toLowerCase(Locale.ROOT)).executes(c -> {
                InfusionClientConfig.set(mode);
                c.getSource().m_288197_(() -> Component.m_237110_("infusion.tojisurvival.fx.set", modeName(mode)), false);
                return 1;
            }));
        }
        event.getDispatcher().register(root);
    }

    /**
     * Builds the translation key from the lowercased constant name, so a constant ABC maps to
     * "infusion.tojisurvival.fx.abc".
     */
    private static Component modeName(InfusionClientConfig.Mode mode) {
        return Component.m_237115_("infusion.tojisurvival.fx." + mode.name().toLowerCase(Locale.ROOT));
    }

    private static void setup(FMLClientSetupEvent event) {
        // Deferred with enqueueWork so the menu screen and item property registrations run on the
        // main thread rather than the parallel setup thread.
        event.enqueueWork(() -> {
            MenuScreens.m_96206_(Infusions.MENU.get(), (menu, inventory, title) ->
                    new InfusionScreen(menu, inventory, title));
            for (Item item : List.of(TojiContent.SPLIT_SOUL_KATANA.get(), TojiContent.INVERTED_SPEAR.get())) {
                // Encodes the infusion index as a model override predicate value (0 = none)
                ItemProperties.register(item, INFUSION, (stack, level, entity, seed) -> {
                    InfusionType type = InfusionData.get(stack);
                    // Worked example: index 3 gives 0.3 + 0.001 = 0.301, so an override at 0.3
                    // still matches despite float rounding, while index 0 gives 0.001 and stays
                    // apart from the uninfused 0.
                    return type == null ? 0f : type.index() / 10f + 0.001f;
                });
                // Returns 1 only for an IGNIS-infused stack held by an entity that has the Soul
                // Phase effect; with no entity it returns 0.
                ItemProperties.register(item, SOUL_PHASE, (stack, level, entity, seed) -> InfusionData.get(stack) == InfusionType.IGNIS && entity != null
                        && entity.m_21023_(Infusions.SOUL_PHASE.get()) ? 1f : 0f);
            }
        });
    }

    private static void tooltip(ItemTooltipEvent event) {
        ItemStack stack = event.getItemStack();
        List<Component> lines = event.getToolTip();
        // Material items return early below, so they never also get the infused block.
        if (stack.m_41720_() instanceof InfusionMaterialItem material) {
            InfusionType type = material.type;
            lines.add(Component.m_237110_("infusion.tojisurvival.dropped_by", type.bossName())
                    .m_130940_(ChatFormatting.GRAY));
            lines.add(type.passiveName().m_6881_().m_130938_(s -> s.m_178520_(type.textColor)));
            lines.addAll(wrap(type.passiveText(), Style.f_131099_.m_131140_(ChatFormatting.DARK_GRAY)));
            lines.addAll(wrap(Component.m_237115_("infusion.tojisurvival.use_at_table"),
                    Style.f_131099_.m_131140_(ChatFormatting.GRAY).m_131155_(true)));
            return;
        }
        // Stacks with no infusion leave the tooltip untouched.
        InfusionType type = InfusionData.get(stack);
        if (type == null) return;
        ArrayList<Component> added = new ArrayList<>();
        added.add(Component.m_237113_("◆ ").m_7220_(Component.m_237110_("infusion.tojisurvival.infused", type.bossName()))
                .m_130938_(s -> s.m_178520_(type.textColor)));
        added.add(type.passiveName().m_6881_().m_130938_(s -> s.m_178520_(type.textColor)));
        added.addAll(wrap(type.passiveText(), Style.f_131099_.m_131140_(ChatFormatting.GRAY)));
        added.add(Component.m_237110_("infusion.tojisurvival.slash_line",
                Component.m_237115_("infusion.tojisurvival." + type.key + ".slash"))
                .m_130938_(s -> s.m_178520_(type.particleColor)));
        // The key text from the client options is passed as an argument, so the line follows the
        // player's current binding.
        added.add(Component.m_237110_("infusion.tojisurvival.art_line",
                Component.m_237115_("infusion.tojisurvival." + type.key + ".art"),
                Minecraft.m_91087_().f_91066_.f_92095_.m_90863_())
                .m_130938_(s -> s.m_178520_(type.textColor)));
        // Insert right below the item name
        lines.addAll(Math.min(1, lines.size()), added);
    }

    /**
     * Each split piece is turned back into a plain literal and restyled, so any formatting inside
     * the source text is dropped and every line takes the given style.
     */
    static List<Component> wrap(Component text, Style style) {
        ArrayList<Component> out = new ArrayList<>();
        Font font = Minecraft.m_91087_().f_91062_;
        for (FormattedText part : font.m_92865_().m_92414_(text, WRAP, style))
            out.add(Component.m_237113_(part.getString()).m_130948_(style));
        return out;
    }
}

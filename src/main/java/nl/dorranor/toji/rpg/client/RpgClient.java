/*
 * Client-side RPG wiring. init registers the title-card overlay on the mod bus and a listener on
 * the Forge bus that runs after any screen is set up. Packets arrive at titleCard, which shows the
 * overlay and plays a sound, and at sheet, which opens the sheet screen or refreshes the one
 * already open. The screen listener adds a Sheet button to the quest log. It reads the log's
 * private data field through reflection to find which town and dimension to request.
 */
package nl.dorranor.toji.rpg.client;

import java.lang.reflect.Field;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraftforge.client.event.RegisterGuiOverlaysEvent;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.IEventBus;

import nl.dorranor.toji.guild.client.JournalLayout;
import nl.dorranor.toji.guild.client.QuestLogScreen;
import nl.dorranor.toji.rpg.RpgNetwork;

/** Client-only RPG wiring: title card, sheet screen, journal button. */
public final class RpgClient {
    /**
     * The quest log's field, looked up once and then reused.
     */
    private static Field questData;

    private RpgClient() {
    }

    /**
     * Must be given the mod event bus, since the overlay registration is a mod-bus event.
     */
    public static void init(IEventBus modBus) {
        modBus.addListener(EventPriority.NORMAL, false, RegisterGuiOverlaysEvent.class,
                event -> event.registerAboveAll("rpg_title_card", TitleCardOverlay::render));

        MinecraftForge.EVENT_BUS.addListener(EventPriority.NORMAL, false, ScreenEvent.Init.Post.class,
                RpgClient::screen);
    }

    public static void titleCard(RpgNetwork.TitleCard msg) {
        TitleCardOverlay.show(msg);

        Minecraft mc = Minecraft.m_91087_();

        // Duel cards and all other styles use different sounds, each with its own pair of float
        // values.
        if (msg.style() == RpgNetwork.TitleCard.DUEL) {
            mc.m_91106_().m_120367_(SimpleSoundInstance.m_119755_(
                    SoundEvents.f_11699_, 0.6F, 0.9F));
        } else {
            mc.m_91106_().m_120367_(SimpleSoundInstance.m_119755_(
                    SoundEvents.f_11894_, 0.8F, 0.3F));
        }
    }

    public static void sheet(CompoundTag sheet) {
        Minecraft mc = Minecraft.m_91087_();

        // When a sheet is already showing, it is updated in place, so its parent and Back target
        // stay the same.
        if (mc.f_91080_ instanceof CharacterSheetScreen open) {
            open.update(sheet);
            return;
        }

        // The current screen becomes the parent, so Back returns to it, such as the quest log that
        // asked.
        mc.m_91152_(new CharacterSheetScreen(sheet, mc.f_91080_));
    }

    /** Adds a Sheet button to the quest log journal. */
    private static void screen(ScreenEvent.Init.Post event) {
        Screen screen = event.getScreen();

        // Fires after every screen's setup, re-inits included; only quest logs are handled, and
        // they get a fresh button each time.
        if (!(screen instanceof QuestLogScreen log)) {
            return;
        }

        CompoundTag data = questData(log);

        // If the log's data can't be read, no button is added.
        if (data == null) {
            return;
        }

        // Town and dimension are captured now, so the request names the town shown when the
        // journal was set up.
        long townId = data.m_128454_("TownId");
        String dimension = data.m_128461_("Dimension");
        JournalLayout layout = JournalLayout.create(log.f_96543_, log.f_96544_);
        JournalLayout.Page right = layout.right();
        int w = 46;
        // The button sits in the right page's footer, 87 pixels in from its right edge (46 wide).
        // If that would start left of right.x() + 23, it moves flush right and 18 pixels up.
        int x = right.right() - 37 - 4 - w;
        int y = layout.footerY();

        if (x < right.x() + 23) {
            x = right.right() - w;
            y -= 18;
        }

        Button button = Button.m_253074_(Component.m_237113_("Sheet"),
                        b -> RpgNetwork.CHANNEL.sendToServer(new RpgNetwork.SheetRequest(townId, dimension)))
                .m_252987_(x, y, w, 16).m_253136_();
        button.m_257544_(Tooltip.m_257550_(Component.m_237113_(
                "Character sheet: your stats in every quest book, and your record in this town")));
        event.addListener(button);
    }

    private static CompoundTag questData(QuestLogScreen log) {
        // Any reflective or runtime failure, or a value that isn't a CompoundTag, gives null
        // rather than an exception.
        try {
            if (questData == null) {
                questData = QuestLogScreen.class.getDeclaredField("data");
                questData.setAccessible(true);
            }

            Object value = questData.get(log);
            return value instanceof CompoundTag tag ? tag : null;
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return null;
        }
    }
}

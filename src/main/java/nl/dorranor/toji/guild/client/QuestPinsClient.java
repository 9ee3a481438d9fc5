/*
 * Keeps the client's set of pinned quests, keyed by dimension, town and pin id, and draws them as
 * a stack of cards at the right edge of the HUD. Server snapshots arrive through update, which
 * rebuilds the authoritative map in snapshot order and hands it to PINS together with the
 * snapshot's Acknowledged and Revision entries. toggle changes a pin locally through the same PINS
 * object and sends a QuestPinPacket carrying the number PINS.request returned. draw reads
 * PINS.values() every frame, counting inventory items for supply pins and showing a compass for at
 * most one pin whose target is in the player's current dimension. Logging out clears all pins.
 */
package nl.dorranor.toji.guild.client;

import com.mojang.math.Axis;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RegisterGuiOverlaysEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

import nl.dorranor.toji.guild.PinRequests;
import nl.dorranor.toji.network.QuestPinPacket;
import nl.dorranor.toji.network.TojiNetwork;

/** Client view of the pinned quests, reconciled with the server's snapshots, and the HUD that draws them. */
@Mod.EventBusSubscriber(modid = "tojisurvival", value = Dist.CLIENT)
public final class QuestPinsClient {
    /**
     * Identity of a pin: records compare by all three components, so the same pin id in another
     * town or dimension is a separate entry unless reference folds it onto one already stored.
     */
    private record Key(String dimension, long town, String id) {
    }

    /**
     * Shared static state read and written by update, toggle, contains and draw; it persists
     * across frames until logout clears it.
     */
    private static final PinRequests<Key, CompoundTag> PINS = new PinRequests<>();
    private static final QuestIcons ICONS = new QuestIcons();

    private static Key key(CompoundTag value) {
        return new Key(value.m_128461_("Dimension"), value.m_128454_("TownId"), value.m_128461_("PinId"));
    }

    /** Reconcile pending user commands over the server's authority snapshot. */
    public static void update(CompoundTag snapshot) {
        // A LinkedHashMap keeps the snapshot's pin order; a later pin with an equal key replaces
        // the earlier value but keeps the earlier position.
        LinkedHashMap<Key, CompoundTag> authority = new LinkedHashMap<>();
        for (Tag tag : snapshot.m_128437_("Pins", Tag.TAG_COMPOUND)) {
            CompoundTag pin = (CompoundTag) tag;
            // Each entry is keyed from the pin's own Dimension, TownId and PinId entries.
            authority.put(key(pin), pin.m_6426_());
        }
        // Both numbers are passed on unchanged; how pending local requests are weighed against
        // this authority is decided inside PINS.
        PINS.update(authority, snapshot.m_128454_("Acknowledged"), snapshot.m_128454_("Revision"));
    }

    /** Shrine and legendary pins are matched by id alone, whichever town they were pinned from. */
    private static Key reference(String dimension, long town, String id) {
        // Example: a legendary: pin stored under town 7 is found when queried from town 3, because
        // only the id is compared; the first matching entry in iteration order wins and the
        // caller's dimension and town are discarded.
        if (id.equals("shrine") || id.startsWith("legendary:")) {
            for (Map.Entry<Key, CompoundTag> entry : PINS.values().entrySet()) {
                if (entry.getKey().id().equals(id)) return entry.getKey();
            }
        }
        // Every other id, and a shrine or legendary id not yet pinned, keys on all three parts
        // exactly as given.
        return new Key(dimension, town, id);
    }

    public static boolean contains(String dimension, long town, String id) {
        return PINS.contains(reference(dimension, town, id));
    }

    /** Optimistically flip the pin and send the request to the server. */
    public static void toggle(CompoundTag town, CompoundTag quest) {
        String dimension = town.m_128461_("Dimension");
        String id = quest.m_128461_("PinId");
        // A quest with an empty PinId returns before PINS or the network is touched.
        if (id.isEmpty()) return;
        long townId = town.m_128454_("TownId");
        Key key = reference(dimension, townId, id);
        // Adopt the matched key's dimension and town, so a shrine or legendary pin is removed
        // under the town it was stored with, not the one the caller passed.
        dimension = key.dimension();
        townId = key.town();
        // The requested state is the opposite of the current one: pin when absent, unpin when
        // present.
        boolean pinned = !PINS.contains(key);
        // Dimension and TownId are written into the stored value so that key(value) rebuilds the
        // same Key used for the request.
        CompoundTag value = quest.m_6426_();
        value.m_128359_("Dimension", dimension);
        value.m_128356_("TownId", townId);
        // PINS applies the change locally before any server reply; the number it returns is sent
        // along with the request.
        long issued = PINS.request(key, value, pinned);
        TojiNetwork.CHANNEL.sendToServer(new QuestPinPacket(dimension, townId, id, pinned, issued));
    }

    /**
     * Sums stack counts of the named item over every inventory slot; returns 0 without a player,
     * when the parsed id is null, or when the registry lookup gives null.
     */
    private static int inventory(String item) {
        Minecraft minecraft = Minecraft.m_91087_();
        ResourceLocation id = ResourceLocation.m_135820_(item);
        Item target = id == null ? null : ForgeRegistries.ITEMS.getValue(id);
        if (minecraft.f_91074_ == null || target == null) return 0;
        int total = 0;
        for (int i = 0; i < minecraft.f_91074_.m_150109_().m_6643_(); i++) {
            ItemStack stack = minecraft.f_91074_.m_150109_().m_8020_(i);
            if (stack.m_150930_(target)) total += stack.m_41613_();
        }
        return total;
    }

    public static void draw(GuiGraphics graphics, int screenWidth, int screenHeight, float partialTick) {
        Minecraft minecraft = Minecraft.m_91087_();
        // No HUD without a player, while any screen is open, or while either of the other two
        // checks holds.
        if (minecraft.f_91074_ == null || minecraft.f_91066_.f_92062_
                || minecraft.f_91080_ != null || minecraft.f_91074_.m_5833_()) {
            return;
        }
        // Card width is a third of the screen clamped to 150..236: 600 px wide gives 200, 900
        // gives 236, 360 gives 150.
        int width = Math.min(236, Math.max(150, screenWidth / 3));
        int margin = 9;
        int x = screenWidth - width - margin;
        int y = 12;
        // Only the first pin with a target in the current dimension gets the compass; later ones
        // use the plain layout.
        boolean compassDrawn = false;
        String currentDimension = minecraft.f_91074_.m_9236_().m_46472_().m_135782_().toString();
        for (CompoundTag pin : PINS.values().values()) {
            boolean showCompass = !compassDrawn && pin.m_128441_("Target")
                    && pin.m_128469_("Target").m_128461_("Dim").equals(currentDimension);
            // Supply pins count live inventory instead of the server's Count; the pattern accepts
            // a Category of exactly supply or an empty one, and Shared pins never count inventory.
            boolean supplyQuest = !pin.m_128461_("Item").isEmpty() && !pin.m_128471_("Shared")
                    && pin.m_128461_("Category").matches("supply|");
            int needed = pin.m_128451_("Needed");
            int count = supplyQuest ? inventory(pin.m_128461_("Item")) : pin.m_128451_("Count");
            // With a compass the text stops 46 px from the screen edge to leave room for the dial;
            // otherwise it runs to 6 px inside the card's right side.
            int maximumTextX = showCompass ? screenWidth - 46 : screenWidth - margin - 6;
            // Cards are 40 px tall with a compass and 37 without; y advances by that height plus
            // 11 px per card.
            int entryHeight = showCompass ? 40 : 37;
            int bottom = y + entryHeight;
            // The background starts 4 px above and left of the content; the second fill is a 2 px
            // strip on the card's left edge.
            graphics.m_280509_(x - 4, y - 4, screenWidth - margin + 4, bottom, 0xd4162327);
            graphics.m_280509_(x - 4, y - 4, x - 2, bottom, 0xffc1a56c);
            ICONS.draw(graphics, pin, x + 2, y + 5, 0);
            // The title is trimmed to the width left after the 26 px icon column and a 2 px gap.
            graphics.m_280056_(minecraft.f_91062_,
                    minecraft.f_91062_.m_92834_(pin.m_128461_("Title"), maximumTextX - x - 28),
                    x + 26, y, 0xfff2e6cb, false);
            // With a Needed goal the detail reads count / needed plus a suffix, otherwise the
            // server's Detail text; 12 of 32 on a supply pin reads 12 / 32 in inventory.
            String detail = needed > 0 ? count + " / " + needed
                    + (supplyQuest ? " in inventory" : pin.m_128471_("Shared") ? " delivered by the town"
                    : " completed") : pin.m_128461_("Detail");
            // A target in another dimension overrides the detail: minecraft:the_nether becomes
            // Travel to the nether.
            if (!showCompass && pin.m_128441_("Target")
                    && !pin.m_128469_("Target").m_128461_("Dim").equals(currentDimension)) {
                detail = "Travel to " + pin.m_128469_("Target").m_128461_("Dim")
                        .replace("minecraft:", "").replace('_', ' ');
            }
            // Ready, by flag or Status string, replaces the detail only on the compass card and
            // names the target's Label.
            if (showCompass && (pin.m_128471_("Ready") || pin.m_128461_("Status").equals("ready"))) {
                detail = "Ready · " + pin.m_128469_("Target").m_128461_("Label");
            }
            // The detail turns to the second colour once count reaches needed.
            graphics.m_280056_(minecraft.f_91062_,
                    minecraft.f_91062_.m_92834_(detail, maximumTextX - x - 28),
                    x + 26, y + 12, needed > 0 && count >= needed ? 0xffa6d9ae : 0xffb7c5bf, false);
            if (needed > 0) {
                graphics.m_280509_(x + 26, y + 27, maximumTextX, y + 30, 0xff344448);
                // Fill is proportional and capped at the track width: with a 120 px track and 48 /
                // 32 the ratio caps at 1.0 and fills all 120 px.
                int fill = (int) ((maximumTextX - x - 26) * Math.min(1.0, count / (double) needed));
                graphics.m_280509_(x + 26, y + 27, x + 26 + fill, y + 30, 0xffd4b678);
            }
            if (showCompass) {
                compassDrawn = true;
                compass(graphics, minecraft, pin.m_128469_("Target"), screenWidth - 25, y + 13, partialTick);
            }
            y += entryHeight + 11;
        }
    }

    private static void compass(GuiGraphics graphics, Minecraft minecraft,
                                CompoundTag target, int centerX, int centerY, float partialTick) {
        LocalPlayer player = minecraft.f_91074_;
        // Player position is interpolated with partialTick so the arrow moves smoothly between
        // ticks.
        double playerX = Mth.m_14139_(partialTick, player.f_19854_, player.m_20185_());
        double playerZ = Mth.m_14139_(partialTick, player.f_19856_, player.m_20189_());
        // The 0.5 offsets aim at the block centre; distance is horizontal only and ignores Y.
        double dx = target.m_128451_("X") + 0.5 - playerX;
        double dz = target.m_128451_("Z") + 0.5 - playerZ;
        // dy uses the current Y with no interpolation and no offset; it only matters for ExactY
        // targets.
        double dy = target.m_128451_("Y") - player.m_20186_();
        double distance = Math.sqrt(dx * dx + dz * dz);
        float yaw = player.m_5675_(partialTick);
        float bearing = (float) (Mth.m_14136_(dz, dx) * 57.2957763671875) - 90;
        // relative is the bearing minus the player's yaw, passed through m_14177_, and is the
        // angle the arrow is rotated by.
        float relative = Mth.m_14177_(bearing - yaw);
        // close only recolours the arrow; here replaces it with a check mark and the label here,
        // and with ExactY also needs a vertical gap under 4.
        boolean close = distance < 8;
        boolean here = distance < 3.5 && (!target.m_128471_("ExactY") || Math.abs(dy) < 4);
        int rim = 0xffc1a56c;
        int face = 0xe0101b1f;
        // Two passes: radius 12 in the rim colour, then radius 11 in the face colour over it,
        // leaving a 1 px ring.
        for (int radius = 12; radius >= 11; radius--) {
            int color = radius == 12 ? rim : face;
            disc(graphics, centerX, centerY, radius, color);
        }
        // Fixed mark at the top of the dial, drawn outside the rotation, where the arrow points
        // when relative is 0.
        graphics.m_280509_(centerX, centerY - 11, centerX + 1, centerY - 9, 0x66ffffff);
        if (here) {
            graphics.m_280137_(minecraft.f_91062_, "✔", centerX + 1, centerY - 4, 0xff94d89f);
        } else {
            // The pose is pushed and popped so the rotation affects only the arrow, whose fills
            // are laid out around the dial centre.
            graphics.m_280168_().m_85836_();
            graphics.m_280168_().m_252880_(centerX + 0.5f, centerY + 0.5f, 0);
            graphics.m_280168_().m_252781_(Axis.f_252403_.m_252977_(relative));
            int arrow = close ? 0xff94d89f : 0xfff2d58c;
            // Five rows widening by 2 px each form the head from y -9 to -4, followed by the shaft
            // and a darker tail.
            for (int i = 0; i < 5; i++) graphics.m_280509_(-i, -9 + i, i + 1, -8 + i, arrow);
            graphics.m_280509_(-1, -4, 2, 5, arrow);
            graphics.m_280509_(-1, 5, 2, 7, 0xff7a6a48);
            graphics.m_280168_().m_85849_();
        }
        // 742.6 reads 742m and 1530 reads 1.5km; Locale.ROOT keeps a dot as the decimal separator.
        String label = here ? "here" : distance < 1000 ? (int) distance + "m"
                : String.format(Locale.ROOT, "%.1fkm", distance / 1000);
        // The height hint shows only for ExactY targets more than 3 blocks away vertically: dy 5.8
        // adds ▲5.
        if (target.m_128471_("ExactY") && Math.abs(dy) > 3 && !here) {
            label += dy > 0 ? " ▲" + Math.abs((int) dy) : " ▼" + Math.abs((int) dy);
        }
        graphics.m_280168_().m_85836_();
        graphics.m_280168_().m_252880_(centerX, centerY + 15, 0);
        // The label is drawn at 0.75 scale, centred 15 px below the dial.
        graphics.m_280168_().m_85841_(0.75f, 0.75f, 1);
        graphics.m_280137_(minecraft.f_91062_, label, 0, 0, 0xffe8dcc0);
        graphics.m_280168_().m_85849_();
    }

    /**
     * Fills a circle one 1 px row at a time; for radius 12, row 0 gets half-width 12 and spans 25
     * px, and row ±12 gets floor(sqrt(0.5)) = 0, a single pixel.
     */
    private static void disc(GuiGraphics graphics, int cx, int cy, int radius, int color) {
        for (int row = -radius; row <= radius; row++) {
            int width = (int) Math.floor(Math.sqrt(radius * radius - row * row + 0.5));
            graphics.m_280509_(cx - width, cy + row, cx + width + 1, cy + row + 1, color);
        }
    }

    /**
     * Dropping all pins on logout keeps one server's pins from showing on the next.
     */
    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        PINS.clear();
    }

    /**
     * Registered on the mod bus, where the overlay registration event fires; the overlay is placed
     * above all others.
     */
    @Mod.EventBusSubscriber(modid = "tojisurvival", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class Overlay {
        @SubscribeEvent
        public static void register(RegisterGuiOverlaysEvent event) {
            event.registerAboveAll("pinned_quests", (gui, graphics, partial, width, height) ->
                    QuestPinsClient.draw(graphics, width, height, partial));
        }
    }

    private QuestPinsClient() {
    }
}

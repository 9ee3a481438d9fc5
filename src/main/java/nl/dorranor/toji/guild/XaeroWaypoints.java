/*
 * Puts a quest position into chat as a waypoint string in the colon-separated format shown in the
 * class comment. The name is cleaned first, because colons separate its fields.
 */
package nl.dorranor.toji.guild;

import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/**
 * Sends a quest waypoint to chat as a Xaero waypoint string.
 *
 * Format: xaero-waypoint:name:initials:x:y:z:colour-id:disabled:type:set
 */
public final class XaeroWaypoints {
    private XaeroWaypoints() {}

    public static void send(ServerPlayer p, String name, BlockPos at, String dimension) {
        // The regex removes each section sign together with the character after it, and colons
        // become spaces. Example: "§6Old:Mill " becomes "Old Mill".
        String clean = name.replaceAll("\u00a7.", "") // strips formatting codes
                .replace(':', ' ').trim();            // reserved by the format
        // A name left empty after cleaning falls back to "Quest", so substring(0, 1) always has a
        // character.
        if (clean.isEmpty()) clean = "Quest";
        String initials = clean.substring(0, 1).toUpperCase(Locale.ROOT);
        // Any dimension id other than the nether or the end maps to overworld.
        String world = switch (dimension) {
            case "minecraft:the_nether" -> "the_nether";
            case "minecraft:the_end" -> "the_end";
            default -> "overworld";
        };
        // The colour id 6, the disabled flag false and the type 0 are fixed; only the name,
        // initial, coordinates and waypoint set vary.
        p.m_213846_(Component.m_237113_("Quest waypoint ").m_130940_(ChatFormatting.GOLD).m_7220_(
                Component.m_237113_("xaero-waypoint:" + clean + ":" + initials + ":"
                        + at.m_123341_() + ":" + at.m_123342_() + ":" + at.m_123343_()
                        + ":6:false:0:Internal-" + world + "-waypoints")));
    }
}

/*
 * Defines the fixed catalogue of legendary boss quests as an unmodifiable list of records. Each
 * record pairs a namespaced entity id with the structure and dimension where the boss is found, a
 * difficulty level, and two texts for players: background lore and instructions for starting the
 * fight. The title and the experience reward are derived from the name and level rather than
 * stored, so changing a boss's level changes its payout.
 */
package nl.dorranor.toji.guild;

import java.util.List;

/** Cataclysm bosses used as legendary guild quests. */
public final class LegendaryBosses {
    /**
     * id, structure and dimension are namespaced registry ids; level is the difficulty tier that
     * xp reads, and lore and how are shown to players exactly as written.
     */
    public record Boss(String id, String name, String structure, String dimension,
            int level, String lore, String how) {
        /**
         * Prefixes the display name, e.g. "Legend: Ignis".
         */
        public String title() {
            return "Legend: " + name;
        }

        /**
         * Tier 5 or above pays 700, exactly 4 pays 500, and anything lower, including 3 or 0, pays
         * 350; e.g. The Harbinger at level 4 yields 500, and Ender Guardian at 3 yields 350.
         */
        public int xp() {
            return level >= 5 ? 700 : level == 4 ? 500 : 350;
        }
    }

    /**
     * Eight bosses in a fixed order: two at level 3 worth 350, one at level 4 worth 500 and five
     * at level 5 worth 700. The dimension strings use the overworld, nether and end ids. Because
     * List.of builds an unmodifiable list, adding or removing a boss means editing this literal,
     * and list order is the order the bosses appear in when iterated.
     */
    public static final List<Boss> ALL = List.of(
            new Boss("cataclysm:netherite_monstrosity", "Netherite Monstrosity",
                    "cataclysm:soul_black_smith", "minecraft:the_nether", 3,
                    "A dormant war machine still guards the Nether's Soul Blacksmith. "
                            + "Its stillness has lured many adventurers to their deaths.",
                    "Strike the dormant Monstrosity to awaken it; no offering is required. "
                            + "Bring fire resistance, strong armour and healing, and leave room to avoid lava and sweeping blows."),
            new Boss("cataclysm:ender_guardian", "Ender Guardian",
                    "cataclysm:ruined_citadel", "minecraft:the_end", 3,
                    "Beyond the End's outer islands, the Ruined Citadel keeps a guardian that crushes intruders without mercy.",
                    "Reach the outer End islands and enter the guardian chamber ready to fight. No special summoning item is required. "
                            + "Watch for traps, bring a safe route home and keep space for its crushing attacks."),
            new Boss("cataclysm:the_harbinger", "The Harbinger",
                    "cataclysm:ancient_factory", "minecraft:overworld", 4,
                    "Our scouts heard machinery moving beneath an abandoned Ancient Factory. "
                            + "The weapon inside was never truly decommissioned.",
                    "Bring one Nether Star and use it on the dormant Harbinger to activate it. "
                            + "The factory's EMP devices can stun it. Clear an escape route before starting: its missiles and lasers are deadly."),
            new Boss("cataclysm:ignis", "Ignis", "cataclysm:burning_arena",
                    "minecraft:the_nether", 5,
                    "A warrior waits beyond the Burning Arena's flames. "
                            + "No guild patrol sent to challenge him has returned unscathed.",
                    "Defeat an Ignited Revenant for Burning Ashes, then place the ashes on the "
                            + "Altar of Fire in the Burning Arena. Prepare before making the offering: "
                            + "bring fire protection, healing and exceptional equipment."),
            new Boss("cataclysm:the_leviathan", "The Leviathan", "cataclysm:sunken_city",
                    "minecraft:overworld", 5,
                    "The drowned halls of the Sunken City shelter something far larger than the sailors' stories suggest.",
                    "Craft an Abyssal Sacrifice and offer it at the Altar of Abyss in the Sunken City. "
                            + "Bring water breathing, good swimming gear and healing. Fight the Leviathan in water: it is invincible outside water."),
            new Boss("cataclysm:ancient_remnant", "Ancient Remnant",
                    "cataclysm:cursed_pyramid", "minecraft:overworld", 5,
                    "The Cursed Pyramid preserves a king who should have stayed buried. "
                            + "Our archaeologists refuse to approach his chamber.",
                    "Bring a Brush. Recover the Necklace of the Desert from suspicious sand in the "
                            + "Cursed Pyramid, then use it on the dormant Ancient Remnant to awaken it. "
                            + "Beware falling sand, dart traps and fire traps."),
            new Boss("cataclysm:maledictus", "Maledictus", "cataclysm:frosted_prison",
                    "minecraft:overworld", 5,
                    "The Frosted Prison was built to contain its curse, not to protect treasure. "
                            + "Opening the last seal is a choice you must make prepared.",
                    "Defeat an Aptrgangr for a Strange Key, unlock the Door of Seal and interact with "
                            + "the charged Cursed Tombstone to summon Maledictus. If its power is weak, "
                            + "wait for it to recharge. Expect an exceptionally dangerous fight."),
            new Boss("cataclysm:scylla", "Scylla", "cataclysm:acropolis", "minecraft:overworld", 5,
                    "Above a warm ocean, the Acropolis shelters the Storm Empress. "
                            + "The broken ships below are warning enough.",
                    "Reach the high Acropolis boss chamber and interact with the sleeping Scylla to awaken her. "
                            + "No offering is required. Secure your route and prepare for water, lightning and heavy knockback."));

    /**
     * Only the static list is used, so no instances are made.
     */
    private LegendaryBosses() {
    }
}

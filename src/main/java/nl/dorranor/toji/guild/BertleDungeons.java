/*
 * Holds a fixed, ordered table of eight Cataclysm dungeons, plus lookups over it. Each entry has
 * its location text, boss, resummon item id, water flag, needed count, weighted mobs, limited
 * trades and intro line. Callers find a dungeon by key or by structure id, score a kill with
 * weight, and turn item ids into items or stacks through the Forge item registry. A mob id can sit
 * in several dungeons (ignited_revenant counts 2 in both Nether ones), and trade ids such as
 * witherite and cell repeat, so both are unique only within one dungeon.
 */
package nl.dorranor.toji.guild;

import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * The Cataclysm dungeons of Bertle's expedition: where they are, their boss, the mobs that count
 * towards clearing them, and the trades on offer.
 */
public final class BertleDungeons {

    /** A dungeon mob by entity id, and how much one kill of it counts */
    public record Mob(String id, int weight) {
    }

    /** A trade: price in currency for count of item, with a limited stock */
    public record Trade(String id, String currency, int price, String item, int count, int stock) {
    }

    /** Everything known about one dungeon */
    public record Dungeon(String key, String name, String where, String boss, String resummon, boolean water,
                          int needed, List<Mob> mobs, List<Trade> trades, String intro) {

        /** The Cataclysm structure id of this dungeon */
        public ResourceLocation structure() {
            // The key doubles as the structure path, so ruined_citadel gives
            // cataclysm:ruined_citadel; byStructure reverses this.
            return new ResourceLocation("cataclysm", this.key);
        }

        /** How much a kill of the given entity type counts here: 0 if it is not one of this dungeon's mobs */
        public int weight(ResourceLocation id) {
            // A null id scores nothing instead of failing on toString below.
            if (id == null) {
                return 0;
            }
            for (Mob mob : this.mobs) {
                // Matches on the full namespace:path text, the form every Mob id is written in. So
                // for the Sunken City, cataclysm:coralssus returns 5 while minecraft:zombie falls
                // through to 0; the first matching mob wins.
                if (mob.id.equals(id.toString())) {
                    return mob.weight;
                }
            }
            return 0;
        }

        /** Every mob by its display name (or id when unregistered), with its weight when above 1 */
        public String mobNames() {
            StringBuilder names = new StringBuilder();
            for (Mob mob : this.mobs) {
                if (names.length() > 0) {
                    names.append(", ");
                }
                // Parses the stored id string on every call; every id in the table carries an
                // explicit namespace.
                ResourceLocation id = new ResourceLocation(mob.id);
                // The containsKey check keeps getValue away from ids the registry lacks, so a mob
                // whose mod is absent is shown by its raw id instead.
                names.append(ForgeRegistries.ENTITY_TYPES.containsKey(id) ? ForgeRegistries.ENTITY_TYPES.getValue(id).m_20676_().getString() : mob.id);
                // Weights of 1 get no suffix, so the Ancient Factory lists the watcher's name
                // plain and the prowler's followed by (x5).
                if (mob.weight > 1) {
                    names.append(" (x").append(mob.weight).append(")");
                }
            }
            return names.toString();
        }
    }

    /** All dungeons, in order */
    public static final List<Dungeon> ALL = List.of(
            new Dungeon("ruined_citadel", "Ruined Citadel", "the End", "Ender Guardian", "cataclysm:void_eye", false, 20,
                    List.of(new Mob("cataclysm:endermaptera", 1), new Mob("cataclysm:ender_golem", 4), new Mob("minecraft:enderman", 1)),
                    List.of(new Trade("void_shard", "minecraft:emerald", 8, "cataclysm:void_shard", 2, 6),
                            new Trade("enderite", "minecraft:diamond", 6, "cataclysm:enderite_ingot", 1, 2),
                            new Trade("void_arrows", "minecraft:emerald", 6, "cataclysm:void_scatter_arrow", 8, 4),
                            new Trade("pearls", "minecraft:emerald", 4, "minecraft:ender_pearl", 4, 6)),
                    "A citadel floating in the void! The bugs here are made of ENDER. I'm not even sure they're bugs. Fascinating, horrifying."),

            new Dungeon("soul_black_smith", "Soul Blacksmith", "the Nether", "Netherite Monstrosity", "cataclysm:monstrous_eye", false, 16,
                    List.of(new Mob("cataclysm:ignited_revenant", 2), new Mob("cataclysm:ignited_berserker", 2), new Mob("minecraft:wither_skeleton", 1), new Mob("minecraft:skeleton", 1)),
                    List.of(new Trade("black_steel", "minecraft:emerald", 8, "cataclysm:black_steel_ingot", 2, 4),
                            new Trade("witherite", "minecraft:diamond", 6, "cataclysm:witherite_ingot", 1, 2),
                            new Trade("horn", "minecraft:diamond", 8, "cataclysm:monstrous_horn", 1, 1),
                            new Trade("cell", "minecraft:emerald", 10, "cataclysm:lava_power_cell", 1, 2)),
                    "Somebody built a forge in a valley of souls and then a MONSTER moved in. The anvil alone weighs more than my house. If I had a house."),

            new Dungeon("burning_arena", "Burning Arena", "the Nether", "Ignis", "cataclysm:burning_ashes", false, 16,
                    List.of(new Mob("cataclysm:ignited_revenant", 2), new Mob("cataclysm:ignited_berserker", 2), new Mob("minecraft:blaze", 1), new Mob("minecraft:magma_cube", 1)),
                    List.of(new Trade("ignitium", "minecraft:diamond", 6, "cataclysm:ignitium_ingot", 1, 2),
                            new Trade("embers", "minecraft:emerald", 8, "cataclysm:dying_ember", 2, 4),
                            new Trade("blaze", "minecraft:emerald", 5, "minecraft:blaze_rod", 6, 6),
                            new Trade("ashes", "minecraft:diamond", 4, "cataclysm:burning_ashes", 1, 1)),
                    "An arena of fire in the Nether. The burning knights keep the crowd away. I AM the crowd. I'm leaving soon."),

            new Dungeon("sunken_city", "Sunken City", "the deep ocean", "the Leviathan", "cataclysm:abyssal_sacrifice", true, 24,
                    List.of(new Mob("cataclysm:deepling", 1), new Mob("cataclysm:deepling_angler", 2), new Mob("cataclysm:deepling_brute", 3),
                            new Mob("cataclysm:deepling_priest", 2), new Mob("cataclysm:deepling_warlock", 2), new Mob("cataclysm:coral_golem", 3),
                            new Mob("cataclysm:coralssus", 5), new Mob("cataclysm:lionfish", 1)),
                    List.of(new Trade("coral_fragments", "minecraft:emerald", 8, "cataclysm:crystallized_coral_fragments", 4, 4),
                            new Trade("coral_chunk", "minecraft:emerald", 6, "cataclysm:coral_chunk", 4, 4),
                            new Trade("lionfish", "minecraft:emerald", 4, "cataclysm:lionfish", 4, 6),
                            new Trade("prismarine", "minecraft:emerald", 4, "minecraft:prismarine_crystals", 8, 6)),
                    "A whole city under the sea! I rowed out here myself. The fish-people did not like my rowing. Or me."),

            new Dungeon("ancient_factory", "Ancient Factory", "underground", "the Harbinger", "cataclysm:mech_eye", false, 16,
                    List.of(new Mob("cataclysm:the_watcher", 1), new Mob("cataclysm:the_prowler", 5)),
                    List.of(new Trade("witherite", "minecraft:diamond", 6, "cataclysm:witherite_ingot", 1, 2),
                            new Trade("cell", "minecraft:emerald", 10, "cataclysm:lava_power_cell", 1, 2),
                            new Trade("redstone", "minecraft:emerald", 6, "minecraft:redstone_block", 4, 4)),
                    "There's a factory down there that is still RUNNING. Who pays the workers? There are no workers. Only drones. Angry drones."),

            new Dungeon("cursed_pyramid", "Cursed Pyramid", "the desert", "the Ancient Remnant", "cataclysm:desert_eye", false, 20,
                    List.of(new Mob("cataclysm:koboleton", 1), new Mob("cataclysm:kobolediator", 4), new Mob("cataclysm:wadjet", 4)),
                    List.of(new Trade("bones", "minecraft:emerald", 4, "cataclysm:koboleton_bone", 8, 6),
                            new Trade("nuggets", "minecraft:emerald", 10, "cataclysm:ancient_metal_nugget", 9, 4),
                            new Trade("ancient_metal", "minecraft:diamond", 5, "cataclysm:ancient_metal_ingot", 1, 2),
                            new Trade("necklace", "minecraft:diamond", 8, "cataclysm:necklace_of_the_desert", 1, 1)),
                    "A pyramid full of skeleton lizards. Something very big sleeps inside. I tiptoed. I'm a great tiptoer."),

            new Dungeon("frosted_prison", "Frosted Prison", "the snowy lands", "Maledictus", "cataclysm:cursed_eye", false, 20,
                    List.of(new Mob("cataclysm:draugr", 1), new Mob("cataclysm:elite_draugr", 2), new Mob("cataclysm:royal_draugr", 3), new Mob("cataclysm:aptrgangr", 5)),
                    List.of(new Trade("cursium", "minecraft:diamond", 6, "cataclysm:cursium_ingot", 1, 2),
                            new Trade("phantom_arrows", "minecraft:emerald", 6, "cataclysm:phantom_arrow", 8, 4),
                            new Trade("ice", "minecraft:emerald", 3, "minecraft:packed_ice", 8, 6)),
                    "A prison of ice, and the prisoners are still walking around. Frozen dead warriors! I've stopped feeling my toes. And my courage."),

            new Dungeon("acropolis", "Acropolis", "the stormy coast", "Scylla", "cataclysm:storm_eye", true, 18,
                    List.of(new Mob("cataclysm:clawdian", 4), new Mob("cataclysm:hippocamtus", 2), new Mob("cataclysm:cindaria", 2), new Mob("cataclysm:symbiocto", 2), new Mob("cataclysm:urchinkin", 1)),
                    List.of(new Trade("storm", "minecraft:diamond", 6, "cataclysm:essence_of_the_storm", 1, 2),
                            new Trade("claws", "minecraft:emerald", 8, "cataclysm:chitin_claw", 2, 4),
                            new Trade("prismarine", "minecraft:emerald", 4, "minecraft:prismarine_crystals", 8, 6)),
                    "Ruins on the stormy sea, and lightning that knows my name. Well, it hit me twice. I'll take that as yes."));

    /**
     * Scans ALL in order and returns the first dungeon whose key equals the argument, or null when
     * none does, including for a null key.
     */
    public static Dungeon get(String key) {
        for (Dungeon dungeon : ALL) {
            if (dungeon.key.equals(key)) {
                return dungeon;
            }
        }
        return null;
    }

    /** The dungeon a Cataclysm structure id belongs to, or null if it is not one of ours */
    public static Dungeon byStructure(ResourceLocation tag) {
        // The m_135827_ part must equal cataclysm, and the m_135815_ part is then looked up as a
        // key. For example, cataclysm:sunken_city gives the Sunken City, and
        // cataclysm:some_structure gives null from get. A null id or any other namespace gives
        // null without a lookup.
        return tag == null || !tag.m_135827_().equals("cataclysm") ? null : get(tag.m_135815_());
    }

    /** A registered item by id, or null when it is missing */
    public static Item item(String id) {
        Item item = ForgeRegistries.ITEMS.getValue(new ResourceLocation(id));
        // Both a null result and the Items.f_41852_ entry count as missing, so callers see a
        // single null case for an id the registry does not hold.
        return item == null || item == Items.f_41852_ ? null : item;
    }

    /** {@link #item} as a stack, empty when the item is missing */
    public static ItemStack stack(String id, int count) {
        Item item = item(id);
        // Returns the shared ItemStack.f_41583_ instead of building a stack when the id is
        // missing; count is passed through unchecked otherwise.
        return item == null ? ItemStack.f_41583_ : new ItemStack(item, count);
    }

    /**
     * Only static members are used, so no instance is ever made.
     */
    private BertleDungeons() {
    }
}

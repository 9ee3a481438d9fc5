/*
 * Maps each origin id to the text the client shows for it: a base blurb, an upgrades blurb, a
 * controls line and two ability lists, plus a cursed list that is built on demand. A static block
 * fills a shared map through register, and the static lookups read that map. When an id has no
 * entry, the lookups fall back to keys numbered by the id, or to empty lists. All text is held in
 * suppliers, so components are built at each call rather than when the class loads.
 */
package nl.dorranor.toji.client;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import nl.dorranor.toji.origins.OriginState;

public final class PowerDescriptions {
	/**
	 * One ability entry. The icon picks the texture file and the name picks the title, description
	 * and details keys, so two entries can share an icon under different names, as
	 * a("gojo_red","evolved_gojo_charge") does.
	 */
	public record Ability(String icon, String name, Supplier<Component> sentence) {
		/**
		 * For icon "gojo_red" the path is textures/gui/icons/gojo_red.png in the tojisurvival
		 * namespace.
		 */
		public ResourceLocation texture() { return new ResourceLocation("tojisurvival", "textures/gui/icons/" + icon + ".png"); }
		public Component title() { return Component.m_237115_("ability.tojisurvival." + name); }
		public Component description() { return sentence.get(); }
		/**
		 * Passes the name and this entry's description to PowerDetails, which hands that
		 * description back unchanged when no details key exists for the name.
		 */
		public Component details() { return PowerDetails.describe(name, description()); }
	}

	public record Text(Supplier<Component> base, Supplier<Component> upgrades, List<Ability> abilities,
														List<Ability> evolution, Supplier<Component> controls) {
		/**
		 * Copies both lists so later changes to the caller's lists don't reach this record;
		 * List.copyOf throws on a null list or a null element.
		 */
		public Text { abilities = List.copyOf(abilities); evolution = List.copyOf(evolution); }

		public Text(Supplier<Component> base, Supplier<Component> upgrades, List<Ability> abilities,
											List<Ability> evolution) {
			// When no controls are given, the shared passive key is used.
			this(base, upgrades, abilities, evolution, () -> Component.m_237115_("origin.tojisurvival.passive"));
		}

		public Text(Supplier<Component> base, Supplier<Component> upgrades) {
			// Text-only form, used for BASE_HUMAN: no abilities, no evolution and the passive
			// controls key.
			this(base, upgrades, List.of(), List.of());
		}
	}

	/**
	 * Keyed by origin id; filled by the static block and by register, and read by every lookup
	 * below.
	 */
	private static final Map<Byte, Text> TEXT = new HashMap<>();
	/**
	 * Derives the description key from the name, e.g. "gojo_blue" gives
	 * ability.tojisurvival.gojo_blue.description.
	 */
	private static Ability a(String icon, String name){return new Ability(icon,name,()->Component.m_237115_("ability.tojisurvival."+name+".description"));}
	static{
		// BASE_HUMAN uses the same key for both base and upgrades.
		register(OriginState.BASE_HUMAN,new Text(()->Component.m_237115_("skilltree.tojisurvival.root.description"),
			()->Component.m_237115_("skilltree.tojisurvival.root.description")));
		// The key names passed into the controls text are fetched each time controls() is called,
		// not when this block runs.
		register(OriginState.MEIDENLIFE,new Text(()->Component.m_237115_("origin.tojisurvival.meidenlife.description"),
			()->Component.m_237115_("origin.tojisurvival.meidenlife.upgrades"),
			List.of(a("hors_lover","hors_lover"),a("paard_flight","paard_flight"),a("paarde_lezer","paarde_lezer"),
				a("schol","schol"),a("botsing_a2","botsing_a2"),a("rifle_machelbak","rifle_item")),
			List.of(a("sukuna_dismantle","sukuna_dismantle"),a("sukuna_fuga","sukuna_fuga"),a("sukuna_cleave","sukuna_cleave")),
			()->Component.m_237110_("origin.tojisurvival.meidenlife.keys",ClientKeys.PROPULSION.m_90863_(),ClientKeys.GOJO_CYCLE.m_90863_())));
		register(OriginState.GIRL,new Text(()->Component.m_237115_("origin.tojisurvival.girl.description"),
			()->Component.m_237115_("origin.tojisurvival.girl.upgrades"),
			List.of(a("girl_charm","cute_charm"),a("girl_power","girl_power"),a("girl_teleport","girl_teleport"),
				a("girl_punch","girl_punch"),a("girl_shout","girl_shout"),a("girl_inventory","im_just_a_girl"),
				a("girl_feet","girl_feet"),a("girly_stick","girly_stick")),
			List.of(a("girl_queen","slay_queen"),a("girl_boss","girl_boss"),a("girl_authority","girl_authority"),
				a("girly_stick","evolved_girly_stick"),a("girl_teleport","evolved_girl_teleport")),
			()->Component.m_237110_("origin.tojisurvival.girl.keys",ClientKeys.PROPULSION.m_90863_(),ClientKeys.GIRL_SHOUT.m_90863_())));
		register(OriginState.GOJO,new Text(()->Component.m_237115_("origin.tojisurvival.gojo.description"),
			()->Component.m_237115_("origin.tojisurvival.gojo.upgrades"),
			List.of(a("gojo_blue","gojo_blue"),a("gojo_red","gojo_red"),a("gojo_infinity","gojo_infinity"),
				a("gojo_purple","gojo_purple"),a("gojo_energy","gojo_energy"),a("blindfold","blindfold")),
			List.of(a("gojo_eyes","gojo_eyes"),a("gojo_flight","gojo_flight"),a("gojo_reverse","gojo_reverse"),
				a("gojo_void","gojo_void"),a("gojo_red","evolved_gojo_charge"),a("gojo_purple","max_purple")),
			()->Component.m_237110_("origin.tojisurvival.gojo.keys",ClientKeys.PROPULSION.m_90863_(),ClientKeys.GOJO_CYCLE.m_90863_())));
		register(OriginState.HUMAN,new Text(()->Component.m_237115_("origin.tojisurvival.human.description"),
			()->Component.m_237115_("origin.tojisurvival.human.upgrades"),
			List.of(a("royal_luck","human_luck"),a("royal_reach","reach"),a("royal_regeneration","regeneration"),
				a("royal_resistance","resistance"),a("royal_strength","strength"),a("royal_haste","haste"),
				a("royal_hero","hero"),a("royal_pickaxe","royal_pickaxe"),a("royal_crown","crown"),a("royal_guard","royal_guard")),
			List.of(),
			()->Component.m_237110_("origin.tojisurvival.human.keys",ClientKeys.PROPULSION.m_90863_(),ClientKeys.GOJO_CYCLE.m_90863_())));
		// HEAVENLY's base text uses the compact key, and its controls line takes only the
		// propulsion key.
		register(OriginState.HEAVENLY,new Text(()->Component.m_237115_("origin.tojisurvival.heavenly.compact"),
			()->Component.m_237115_("origin.tojisurvival.heavenly.upgrades"),
			List.of(a("inverted_spear","inverted_spear"),a("propulsion","propulsion"),a("grapple","grapple"),
				a("ground_pound","ground_pound"),a("ground_stomp","ground_stomp"),a("speed","speed"),a("jump","jump"),
				a("step","step"),a("sword","body"),a("shield","guard"),a("fall","fall"),a("endurance","endurance"),
				a("stealth","stealth")),
			List.of(a("split_soul_katana","split_soul_katana"),a("perception","enhanced_perception"),a("water","water"),
				a("grapple","evolved_grapple"),a("speed","evolved_speed"),a("endurance","evolved_endurance"),
				a("shield","evolved_guard"),a("sword","evolved_body"),a("propulsion","evolved_propulsion"),a("emerald","looting")),
			()->Component.m_237110_("origin.tojisurvival.keys",ClientKeys.PROPULSION.m_90863_())));
	}
	/**
	 * A later call with the same id replaces the earlier entry, and a null text is rejected.
	 */
	public static synchronized void register(byte id,Text text){TEXT.put(id,Objects.requireNonNull(text));}
	/**
	 * Unregistered ids fall back to a key built from the byte's decimal value, e.g. id 7 gives
	 * origin.tojisurvival.power.7.description.
	 */
	public static Component base(byte id){var t=TEXT.get(id);return t==null?Component.m_237115_("origin.tojisurvival.power."+id+".description"):t.base().get();}
	/**
	 * True only for MEIDENLIFE, and only while SukunaClient.unlocked returns false for it.
	 */
	public static boolean unknownEvolution(byte id){return id==OriginState.MEIDENLIFE&&!SukunaClient.unlocked(id);}
	/**
	 * The placeholder check runs before the map lookup, so a locked MEIDENLIFE shows the fixed
	 * literal instead of its registered upgrades text.
	 */
	public static Component upgrades(byte id){return unknownEvolution(id)?Component.m_237113_("??? · An undiscovered branch awaits a cursed object."):(TEXT.get(id)==null?Component.m_237115_("origin.tojisurvival.power."+id+".upgrades"):TEXT.get(id).upgrades().get());}
	public static List<Ability> abilities(byte id){var t=TEXT.get(id);return t==null?List.of():t.abilities();}
	/**
	 * MEIDENLIFE gets an empty list here, so this method never returns its registered sukuna
	 * evolution entries.
	 */
	public static List<Ability> evolution(byte id){var t=TEXT.get(id);return id==OriginState.MEIDENLIFE||t==null?List.of():t.evolution();}
	/**
	 * Built fresh on each call and empty unless SukunaClient.unlocked(id) is true. When it is,
	 * dismantle and fuga come first, cleave and spiderweb are added for every id except GIRL, and
	 * origin-specific extras follow. HUMAN ends with seven entries, GOJO with five, GIRL with four
	 * and any other id with four. The result is returned as an unmodifiable copy.
	 */
	public static List<Ability> cursed(byte id){var result=new ArrayList<Ability>();if(SukunaClient.unlocked(id)){result.add(a("sukuna_dismantle","sukuna_dismantle"));result.add(a("sukuna_fuga","sukuna_fuga"));if(id!=OriginState.GIRL){result.add(a("sukuna_cleave","sukuna_cleave"));result.add(a("sukuna_cleave","sukuna_spiderweb"));}if(id==OriginState.HUMAN){result.add(a("max_dismantle","max_dismantle"));result.add(a("king_reverse","king_reverse"));result.add(a("cursed_guard","cursed_guard"));}if(id==OriginState.GOJO)result.add(a("malevolent_void","malevolent_void"));if(id==OriginState.GIRL){result.add(a("girl_shout","evil_shout"));result.add(a("girl_authority","girltimidation"));}}return List.copyOf(result);}
	/**
	 * Same fallback pattern as base, using the .controls suffix.
	 */
	public static Component controls(byte id){var t=TEXT.get(id);return t==null?Component.m_237115_("origin.tojisurvival.power."+id+".controls"):t.controls().get();}
}

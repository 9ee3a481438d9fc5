/*
 * Runs a per-player escort quest with a school Panda NPC. Menu actions arrive at action(), which
 * updates the player's record in PandaQuestData and then replies with a fresh menu through open()
 * or closes the menu. Accepting the quest can queue a temple search in SEARCHES. The server tick
 * steps that search until it finishes, passes its deadline or its player leaves that dimension.
 * The temple trial calls the checkpoint methods, and trialWon and queueTrialReward advance the
 * quest and queue a Prison Realm, which the once-per-second part of tick() hands over while also
 * replacing or moving lost companions.
 */
package nl.dorranor.toji.village;

import com.mojang.logging.LogUtils;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.function.Function;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.util.ITeleporter;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.PacketDistributor;

import nl.dorranor.toji.TojiContent;
import nl.dorranor.toji.guild.QuestBoard;
import nl.dorranor.toji.network.GuildMenuPacket;
import nl.dorranor.toji.network.TojiNetwork;
import nl.dorranor.toji.realm.PrisonRealm;
import nl.dorranor.toji.temple.CursedTempleStructure;
import nl.dorranor.toji.temple.TempleData;
import nl.dorranor.toji.temple.TemplePiece;

/**
 * "Panda's Research" - Panda asks you to investigate a cursed temple with
 * him. He follows you, senses the nearest temple, and winning its trial
 * unlocks gorilla mode and hands out a Prison Realm.
 *
 * <p>Quest stages: 0 not started, 1 active, 2 completed.</p>
 */
@Mod.EventBusSubscriber(modid = "tojisurvival")
public final class PandaQuest {
	/**
	 * These ids go to the client in each option's Action tag and come back through action(). They
	 * must stay inside the range that owns() claims.
	 */
	public static final int TALK = 1100;
	public static final int RESEARCH = 1101;
	public static final int ACCEPT = 1102;
	public static final int WHERE = 1103;
	public static final int FOLLOW = 1104;
	public static final int WAIT = 1105;
	public static final int GIVE_UP = 1106;
	public static final int GORILLA = 1107;
	public static final int BYE = 1108;

	/** Menu action ids 1100-1119 belong to Panda. */
	public static boolean owns(int action) {
		// The upper bound is exclusive, so TALK through BYE (1100-1108) fall inside, and 1109-1119
		// are claimed as well even though no constant uses them.
		return action >= TALK && action < 1120;
	}

	/**
	 * Every read and write of quest state in this class goes through this server-wide saved data.
	 */
	static PandaQuestData data(MinecraftServer server) {
		return PandaQuestData.get(server);
	}

	/** Quest accepted and still running. */
	public static boolean active(ServerPlayer player) {
		// questIfPresent may return null, so these read-only checks treat a player without a
		// record as stage 0. The mutating paths use quest(), whose result is never null-checked.
		PandaQuestData.Quest quest = data(player.f_8924_).questIfPresent(player.m_20148_());
		return quest != null && quest.stage == 1;
	}

	public static boolean completed(ServerPlayer player) {
		PandaQuestData.Quest quest = data(player.f_8924_).questIfPresent(player.m_20148_());
		return quest != null && quest.stage == 2;
	}

	public static boolean gorillaUnlocked(MinecraftServer server) {
		return data(server).gorilla;
	}

	/** The player's living escort Panda in this level, or null if there is none. */
	public static SchoolPanda companion(ServerLevel level, ServerPlayer player) {
		PandaQuestData.Quest quest = data(player.f_8924_).questIfPresent(player.m_20148_());
		// Only a stage-1 quest with a claimed Panda has a companion. Because the UUID is looked up
		// in the given level only, a companion loaded in another dimension yields null here.
		if (quest == null || quest.stage != 1 || quest.panda == null) {
			return null;
		}
		return level.m_8791_(quest.panda) instanceof SchoolPanda panda && panda.m_6084_() ? panda : null;
	}

	/** True while the school's Panda is away with someone. */
	static boolean away(MinecraftServer server, long school) {
		return data(server).awayWith(school) != null;
	}

	// Panda speaks in chat.
	private static void say(ServerPlayer player, String line) {
		// Wraps the line in quotes behind a "Panda:" prefix and colours it aqua. Only this player
		// receives it.
		player.m_213846_(
				Component.m_237113_("Panda: \"" + line + "\"").m_130940_(ChatFormatting.AQUA));
	}

	private static void sayAll(ServerLevel level, BlockPos near, String line) {
		for (ServerPlayer player : level.m_6907_()) {
			// Squared distance is compared with 64*64, so players within 64 blocks hear the line.
			// For example, a player 70 blocks away gives 4900, which is more than 4096, so that
			// player is skipped.
			if (player.m_20183_().m_123331_(near) < 64 * 64) {
				say(player, line);
			}
		}
	}

	/** @param icon item id shown as the option's icon */
	private static void option(ListTag options, String label, int action, String icon) {
		// Enabled is always true, so an option is controlled only by whether it is added at all.
		CompoundTag o = new CompoundTag();
		o.m_128359_("Label", label);
		o.m_128405_("Action", action);
		o.m_128379_("Enabled", true);
		o.m_128359_("Icon", icon);
		options.add(o);
	}

	/**
	 * A non-empty notice replaces the default text. An empty notice picks, in order: a busy
	 * message, an escort status line for the player's own companion, or a random chat line. The
	 * options depend on busy, the quest stage and mine.
	 */
	public static void open(SchoolPanda panda, ServerPlayer player, String notice) {
		PandaQuestData.Quest quest = data(player.f_8924_).questIfPresent(player.m_20148_());
		int stage = quest == null ? 0 : quest.stage;
		UUID with = panda.followPlayer();
		// busy means this Panda follows somebody else. That player then gets only Talk and
		// Goodbye.
		boolean busy = with != null && !with.equals(player.m_20148_());
		// mine compares this Panda's UUID with the claimed one. A stage-1 player talking to a
		// different school Panda therefore gets "Come with me" instead of the escort controls.
		boolean mine = quest != null && panda.m_20148_().equals(quest.panda);

		CompoundTag view = new CompoundTag();
		// The RESEARCH branch of action() builds these same header fields by hand, so a change to
		// the menu format has to be made in both places.
		view.m_128379_("Desk", true);
		view.m_128379_("NoList", true);
		view.m_128405_("Npc", panda.m_19879_());
		view.m_128359_("Speaker", "Panda · Jujutsu Society");
		view.m_128359_("Town", "");
		view.m_128365_("Quests", new ListTag());

		ListTag options = new ListTag();
		String text = notice;
		if (busy) {
			// The lookup returns null when the escorting player is not online, hence the "someone"
			// fallback.
			ServerPlayer other = player.f_8924_.m_6846_().m_11259_(with);
			if (text.isEmpty()) {
				text = "I'm helping " + (other == null ? "someone" : other.m_36316_().getName())
						+ " with my research right now. Catch me later!";
			}
			option(options, "Talk", TALK, "minecraft:oak_sign");
		} else {
			if (text.isEmpty()) {
				text = mine
						? (panda.staying() ? "Taking a breather here. Say the word and I'll follow you again."
								: "Lead the way! I'm right behind you.")
						: line(player, stage);
			}
			option(options, "Talk", TALK, "minecraft:oak_sign");
			// Stage 0 offers the research pitch, stage 1 the escort controls, and any other stage
			// the gorilla option.
			if (stage == 0) {
				option(options, "Your research?", RESEARCH, "minecraft:writable_book");
			} else if (stage == 1) {
				if (mine) {
					option(options, "Where is the temple?", WHERE, "minecraft:compass");
					if (panda.staying()) {
						option(options, "Follow me", FOLLOW, "minecraft:lead");
					} else {
						option(options, "Wait here", WAIT, "minecraft:oak_fence");
					}
				} else {
					option(options, "Come with me", ACCEPT, "minecraft:lead");
				}
				option(options, "Give up the search", GIVE_UP, "minecraft:barrier");
			} else {
				option(options, "Gorilla mode?", GORILLA, "minecraft:bamboo");
			}
		}
		// Goodbye is appended in every branch, including the busy one.
		option(options, "Goodbye", BYE, "minecraft:arrow");

		view.m_128359_("Text", text);
		view.m_128365_("Options", options);
		// The packet is keyed by the Panda's UUID, while the view carries its network entity id
		// under Npc.
		TojiNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), new GuildMenuPacket(panda.m_20148_(), view));
	}

	private static void close(ServerPlayer player, UUID npc) {
		CompoundTag close = new CompoundTag();
		// A view holding only Close=true is what action() sends for BYE, for unknown ids and after
		// giving up.
		close.m_128379_("Close", true);
		TojiNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), new GuildMenuPacket(npc, close));
	}

	/**
	 * Every stage other than 2 always draws from the plain panda pool.
	 */
	static String line(ServerPlayer player, int stage) {
		// Once the quest is done, one line in three is a gorilla line.
		return stage == 2 && player.m_217043_().m_188503_(3) == 0
				? NpcLines.line("panda_gorilla", player) : NpcLines.line("panda", player);
	}

	/**
	 * Checks come first and silently ignore the request when the Panda is dead, is in another
	 * level, is more than 10 blocks away (squared distance over 100), or the player fails the last
	 * check. Escort-only and gorilla actions are then refused by reopening the default menu. A
	 * Panda heading home answers only TALK and BYE. quest() is reached only after the first guard.
	 */
	public static void action(SchoolPanda panda, ServerPlayer player, int action) {
		if (!panda.m_6084_() || panda.m_9236_() != player.m_9236_() || panda.m_20280_(player) > 10 * 10
				|| player.m_5833_()) {
			return;
		}
		PandaQuestData data = data(player.f_8924_);
		PandaQuestData.Quest quest = data.quest(player.m_20148_());
		UUID with = panda.followPlayer();
		boolean busy = with != null && !with.equals(player.m_20148_());
		// Unlike in open(), mine here also requires stage 1, so a completed quest whose record
		// still names this Panda does not count.
		boolean mine = quest.stage == 1 && panda.m_20148_().equals(quest.panda);
		// Anything that is not the player's own, unshared companion just gets the menu reopened,
		// with no state change.
		if ((action == WAIT || action == FOLLOW || action == GIVE_UP) && !(mine && !busy)) {
			// Escort options only work for the player Panda is escorting.
			open(panda, player, "");
			return;
		}
		if (action == GORILLA && quest.stage != 2) {
			open(panda, player, "");
			return;
		}
		// While heading home he only talks.
		if (panda.returningHome() && action != TALK && action != BYE) {
			open(panda, player, "I'm heading back to school. See you there!");
			return;
		}

		switch (action) {
			case TALK -> open(panda, player, line(player, quest.stage));
			case RESEARCH -> {
				if (quest.stage != 0 || busy) {
					open(panda, player, "");
					return;
				}
				String view = "Something strange is going on. Old temples out in the wild... curses swarm them like"
						+ " moths round a lamp, and nobody knows why. I want to see one with my own eyes."
						+ " Want to come? Two fists are better than one. Four, technically.";
				ListTag options = new ListTag();
				option(options, "I'll come with you", ACCEPT, "minecraft:lead");
				option(options, "Maybe later", BYE, "minecraft:arrow");
				CompoundTag menu = new CompoundTag();
				menu.m_128379_("Desk", true);
				menu.m_128379_("NoList", true);
				menu.m_128405_("Npc", panda.m_19879_());
				menu.m_128359_("Speaker", "Panda · Jujutsu Society");
				menu.m_128359_("Town", "");
				menu.m_128365_("Quests", new ListTag());
				menu.m_128359_("Text", view);
				menu.m_128365_("Options", options);
				TojiNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), new GuildMenuPacket(panda.m_20148_(), menu));
			}
			case ACCEPT -> {
				// ACCEPT is allowed at stage 0 and again at stage 1, which lets a player switch to
				// a different Panda.
				if (busy || quest.stage == 2) {
					open(panda, player, "");
					return;
				}
				// One companion per player: a previously claimed Panda goes home.
				if (quest.stage == 1 && quest.panda != null
						&& !quest.panda.equals(panda.m_20148_())) {
					// retire removes the old companion if it is loaded in any level, so the player
					// does not end up with two followers.
					retire(player.f_8924_, quest.panda);
				}
				quest.stage = 1;
				quest.panda = panda.m_20148_();
				// The school key is stored so that a replacement spawned in tick() can be tagged
				// with the same school.
				quest.school = panda.schoolKey();
				// Marks the saved data dirty so the change is written on the next save.
				data.m_77762_();
				panda.follow(player.m_20148_());
				// A temple remembered from an earlier attempt is reused, because GIVE_UP does not
				// clear quest.temple, so no new search starts.
				String where = quest.temple != null
						? " The temple I sensed is at " + quest.temple.m_122646_().m_123341_() + ", " + quest.temple.m_122646_().m_123343_() + "." : "";
				// No temple known yet: start looking for one.
				if (quest.temple == null) {
					search(player);
				}
				open(panda, player, "Great! Lead the way and I'll follow. Walk into a cursed temple's courtyard"
						+ " with me and we'll find out what the curses are after." + where);
			}
			case WHERE -> {
				if (quest.temple != null) {
					open(panda, player, "The temple is at " + quest.temple.m_122646_().m_123341_() + ", "
							+ quest.temple.m_122646_().m_123343_()
							+ ". Look for the bell tower and the red torii. It's in your quest log too.");
				} else if (!SEARCHES.containsKey(player.m_20148_())) {
					search(player);
					open(panda, player, "Still sensing for one. Keep exploring; I'll shout when I feel the curses gather.");
				} else {
					open(panda, player, "Still sensing for one. Keep exploring; I'll shout when I feel the curses gather.");
				}
			}
			case FOLLOW -> {
				panda.resume();
				open(panda, player, "Right behind you!");
			}
			case WAIT -> {
				panda.stay();
				open(panda, player, "I'll wait here. Don't forget about me, okay?");
			}
			case GIVE_UP -> {
				// Resets the quest to stage 0 and frees the Panda. Any pending search is cancelled
				// and removed before the menu closes and the Panda despawns.
				quest.stage = 0;
				quest.panda = null;
				data.m_77762_();
				Search s = SEARCHES.remove(player.m_20148_());
				if (s != null) s.search.cancel();
				close(player, panda.m_20148_());
				say(player, "No problem. I'll head back to the school. Come and find me when you're ready.");
				goHome(panda);
			}
			case GORILLA -> open(panda, player, NpcLines.line("panda_gorilla", player));
			// BYE and any id without a case just close the menu.
			default -> close(player, panda.m_20148_());
		}
	}

	// ---- temple location ----

	private record Search(UUID player, ResourceKey<Level> dimension, VillageLocator.Search search, long expires) {}
	private static final Map<UUID, Search> SEARCHES = new HashMap<>();
	/**
	 * Maps a player's UUID to the overworld game time at which tick() first failed to find their
	 * companion.
	 */
	private static final Map<UUID, Long> MISSING = new HashMap<>();

	/**
	 * A temple already registered in this level's TempleData is preferred. Among those not in
	 * state 3 and within 50,000 blocks (squared distance against 50,000²), the nearest is used at
	 * once. Otherwise a VillageLocator search for the cursed temple structure is queued with a
	 * deadline 6000 ticks ahead. If the search fails to start, the error is logged and no entry is
	 * left behind.
	 */
	private static void search(ServerPlayer player) {
		ServerLevel level = player.m_284548_();
		data(player.f_8924_).quest(player.m_20148_());
		// A known temple within range that is not in state 3 needs no search.
		TempleData.Temple known = TempleData.get(level).temples().stream()
				.filter(candidate -> candidate.state != 3)
				.filter(candidate -> candidate.altar.m_123331_(player.m_20183_()) <= 50000.0 * 50000.0)
				.min(Comparator.comparingDouble(candidate -> candidate.altar.m_123331_(player.m_20183_())))
				.orElse(null);
		if (known != null) {
			found(player, GlobalPos.m_122643_(level.m_46472_(), known.altar));
			return;
		}
		try {
			SEARCHES.put(player.m_20148_(), new Search(player.m_20148_(), level.m_46472_(),
					new VillageLocator.Search(level, player.m_20183_(), CursedTempleStructure.ID, 50_000, true),
					player.f_8924_.m_129783_().m_46467_() + 6000));
		} catch (RuntimeException ex) {
			LogUtils.getLogger().error("Temple search could not start", ex);
		}
	}

	private static void found(ServerPlayer player, GlobalPos temple) {
		PandaQuestData.Quest quest = data(player.f_8924_).quest(player.m_20148_());
		// The quest log and the WHERE reply read quest.temple from here on, and it also carries
		// the temple's dimension.
		quest.temple = temple;
		data(player.f_8924_).m_77762_();
		say(player, "I can feel it... a cursed temple at " + temple.m_122646_().m_123341_() + ", "
				+ temple.m_122646_().m_123343_() + ". It's in your quest log. Let's go!");
	}

	// ---- temple trial checkpoints ----

	public static void trialStarted(ServerLevel level, TempleData.Temple temple, Entity panda) {
		// The message goes to everyone within 64 blocks of the altar, not only the quest player.
		sayAll(level, temple.altar, "Here they come... Stay close and don't let them surround you!");
	}

	/** @return true if Panda was there and fainted */
	public static boolean halfway(ServerLevel level, TempleData.Temple temple) {
		// Only a Panda registered on the temple, loaded in this level and alive can faint. The
		// return value tells the trial whether that happened.
		if (temple.panda != null && level.m_8791_(temple.panda) instanceof SchoolPanda panda && panda.m_6084_()) {
			sayAll(level, temple.altar, "Ugh... there's too many of them...");
			panda.faint(70, true);
			return true;
		}
		return false;
	}

	public static void trialWon(ServerLevel level, TempleData.Temple temple) {
		PandaQuestData data = data(level.m_7654_());
		// gorilla is a single server-wide flag, so one won trial unlocks gorilla mode for every
		// player.
		data.gorilla = true;
		data.m_77762_();
		if (temple.panda != null && level.m_8791_(temple.panda) instanceof SchoolPanda panda && panda.m_6084_()) {
			sayAll(level, temple.altar, "So THAT's what the curses wanted: a Prison Realm, sealed under the altar. Keep it safe,"
					+ " it's yours now. Me? I'm heading back to the school. I need a nap. A long one.");
			// The Panda stops following before its delayed return home is scheduled.
			panda.stay();
			panda.returnHomeAfter(200);
		}
	}

	public static void trialAbandoned(ServerLevel level, TempleData.Temple temple) {
		// Unlike the other checkpoints, this one does not require Panda to be alive.
		if (temple.panda != null && level.m_8791_(temple.panda) instanceof SchoolPanda) {
			sayAll(level, temple.altar, "We'll get them next time. I'm not giving up on this place.");
		}
	}

	public static void complete(ServerPlayer player) {
		PandaQuestData data = data(player.f_8924_);
		PandaQuestData.Quest quest = data.quest(player.m_20148_());
		// Sets stage 2 regardless of the current stage, going through quest() rather than
		// questIfPresent.
		quest.stage = 2;
		data.m_77762_();
	}

	/** Queues the Prison Realm reward for the player and completes an active quest. */
	public static void queueTrialReward(MinecraftServer server, UUID player) {
		PandaQuestData data = data(server);
		PandaQuestData.Quest quest = data.quest(player);
		quest.realmRewardPending = true;
		// Only an active quest is advanced, but the pending flag is set at any stage, so the
		// reward is queued even without an active quest.
		if (quest.stage == 1) {
			quest.stage = 2;
		}
		data.m_77762_();
	}

	/** Claims the queued reward for a living player, or returns an empty stack. */
	public static ItemStack takeTrialReward(ServerPlayer player) {
		PandaQuestData data = data(player.f_8924_);
		PandaQuestData.Quest quest = data.questIfPresent(player.m_20148_());
		if (quest == null || !quest.realmRewardPending || !player.m_6084_()) {
			return ItemStack.f_41583_;
		}
		// The pending flag is cleared only after PrisonRealm.claim returns, and the caller is left
		// to place the stack.
		ItemStack reward = PrisonRealm.claim(player);
		quest.realmRewardPending = false;
		data.m_77762_();
		return reward;
	}

	/** Particles and a sound, then Panda is removed from the world. */
	static void goHome(SchoolPanda panda) {
		// Particles and sound are only produced when the level is a ServerLevel. The entity is
		// discarded in either case.
		if (panda.m_9236_() instanceof ServerLevel level) {
			level.m_8767_(ParticleTypes.f_123796_, panda.m_20185_(), panda.m_20186_() + 1.2, panda.m_20189_(),
					30, 0.6, 1.0, 0.6, 0.04);
			level.m_5594_(null, panda.m_20183_(), SoundEvents.f_12179_, SoundSource.NEUTRAL, 1.0f, 1.1f);
		}
		panda.m_146870_();
	}

	/** Sends the given Panda home, in whichever level he is loaded. */
	private static void retire(MinecraftServer server, UUID panda) {
		// Stops at the first level where the UUID is loaded. If no level has it, nothing happens.
		for (ServerLevel level : server.m_129785_()) {
			if (level.m_8791_(panda) instanceof SchoolPanda old) {
				goHome(old);
				return;
			}
		}
	}

	public static void log(ServerPlayer player, ListTag active, ListTag done) {
		PandaQuestData.Quest quest = data(player.f_8924_).questIfPresent(player.m_20148_());
		// Nothing is listed before the quest starts. A completed quest gets a fixed done row; an
		// active one gets a QuestBoard row whose first step is ticked once a temple is known.
		if (quest == null || quest.stage == 0) {
			return;
		}
		if (quest.stage == 2) {
			CompoundTag row = new CompoundTag();
			row.m_128359_("Title", "Panda's Research");
			row.m_128359_("Item", "tojisurvival:prison_realm");
			row.m_128359_("Detail", "Completed · a temple purified, a Prison Realm found, gorilla mode learned");
			done.add(row);
			return;
		}

		QuestBoard.Row row = new QuestBoard.Row("panda", "Panda's Research", "personal", "active")
				.pin("panda")
				.item("tojisurvival:prison_realm")
				.icon("tojisurvival:prison_realm")
				.story("Curses swarm the old cursed temples and nobody knows why. Panda wants to see one for himself.")
				.how("Panda follows you. Walk into a cursed temple's courtyard with him to start its Temple Trial: one "
						+ "great wave of 40 curses, and the Arch Curse User.")
				.step("Panda senses a cursed temple", quest.temple != null)
				.step(quest.temple != null
						? "Travel to the temple at " + quest.temple.m_122646_().m_123341_() + ", " + quest.temple.m_122646_().m_123343_()
						: "Travel to the temple", false)
				.step("Survive the Temple Trial together", false)
				.reward(TojiContent.PRISON_REALM_ITEM.get(), 1);
		if (quest.temple != null) {
			// The map target uses the stored dimension id and position, so it is only set once a
			// temple is known.
			row.target(quest.temple.m_122640_().m_135782_().toString(), quest.temple.m_122646_(), "Cursed temple", true)
					.summary(quest.temple.m_122646_().m_123341_() + ", " + quest.temple.m_122646_().m_123343_());
		} else {
			row.summary("Panda is sensing for a temple");
		}
		active.add(row.build());
	}

	@SubscribeEvent
	public static void tick(TickEvent.ServerTickEvent event) {
		// Only the END phase does work. Searches are stepped on every tick, while reward hand-over
		// and companion upkeep run only when the tick count is a multiple of 20.
		if (event.phase != TickEvent.Phase.END) {
			return;
		}
		MinecraftServer server = event.getServer();
		Iterator<Search> it = SEARCHES.values().iterator();
		while (it.hasNext()) {
			Search entry = it.next();
			ServerPlayer player = server.m_6846_().m_11259_(entry.player);
			// An entry survives only while its player is online, still in the dimension where the
			// search began and not past the deadline. Otherwise the search is cancelled and
			// dropped.
			if (player != null && player.m_9236_().m_46472_() == entry.dimension
					&& server.m_129783_().m_46467_() <= entry.expires) {
				try {
					entry.search.tick();
					if (!entry.search.done()) {
						continue;
					}
					StructureStart result = entry.search.result();
					// Removal goes through the iterator because the loop is walking SEARCHES'
					// values.
					it.remove();
					if (result != null) {
						for (StructurePiece piece : result.m_73602_()) {
							if (piece instanceof TemplePiece temple) {
								// The first TemplePiece's altar is registered in TempleData, so
								// later search() calls find it there without another locator run.
								TempleData.get(player.m_284548_()).register(temple.altar(), 24);
								found(player, GlobalPos.m_122643_(player.m_9236_().m_46472_(), temple.altar()));
								break;
							}
						}
					}
					// A non-null result without any TemplePiece sends neither the found message
					// nor this one.
					if (result == null) {
						say(player, "I can't sense any temple nearby. Let's explore somewhere else and I'll try again.");
					}
				} catch (RuntimeException ex) {
					// A search that throws is cancelled and removed so it is not retried on every
					// tick.
					entry.search.cancel();
					it.remove();
					LogUtils.getLogger().error("Temple search failed", ex);
				}
			} else {
				entry.search.cancel();
				it.remove();
			}
		}

		if (server.m_129921_() % 20 != 0) {
			return;
		}
		long now = server.m_129783_().m_46467_();
		PandaQuestData data = data(server);
		for (ServerPlayer player : server.m_6846_().m_11314_()) {
			// Hand over a queued Prison Realm, or drop it if the inventory is full.
			ItemStack reward = takeTrialReward(player);
			if (!reward.m_41619_() && !player.m_150109_().m_36054_(reward)) {
				player.m_36176_(reward, false);
			}
			PandaQuestData.Quest quest = data.questIfPresent(player.m_20148_());
			if (quest == null || quest.stage != 1 || quest.panda == null) {
				continue;
			}
			// Look for the companion in every level.
			SchoolPanda panda = null;
			// Every level is scanned because the companion may be loaded in a different dimension
			// from the player.
			for (ServerLevel level : server.m_129785_()) {
				if (level.m_8791_(quest.panda) instanceof SchoolPanda found && found.m_6084_()) {
					panda = found;
					break;
				}
			}
			if (panda == null) {
				// Missing for 10 seconds: spawn a new Panda at the player so the
				// quest doesn't get stuck.
				long since = MISSING.computeIfAbsent(player.m_20148_(), key -> now);
				if (now - since >= 200 && player.m_6084_()) {
					MISSING.remove(player.m_20148_());
					SchoolPanda fresh = TojiContent.SCHOOL_PANDA.get().m_20615_(player.m_284548_());
					// The MISSING entry is already removed here, so if creating the entity fails,
					// the 200-tick timer simply starts over.
					if (fresh == null) continue;
					fresh.m_7678_(player.m_20185_(), player.m_20186_(), player.m_20189_(), player.m_146908_(), 0);
					fresh.getPersistentData().m_128356_("TojiPandaSchool", quest.school);
					fresh.follow(player.m_20148_());
					// The quest is pointed at the new Panda only if the level accepted the entity.
					// Otherwise the old UUID stays and the timer restarts.
					if (player.m_284548_().m_7967_(fresh)) {
						quest.panda = fresh.m_20148_();
						data.m_77762_();
						player.m_284548_().m_8767_(ParticleTypes.f_123796_, fresh.m_20185_(), fresh.m_20186_() + 1.0,
								fresh.m_20189_(), 20, 0.5, 0.8, 0.5, 0.03);
						say(player, "Phew, there you are! Don't run off like that.");
					}
				}
				continue;
			}
			// A companion found again clears the timer, so one that reappears before 200 ticks are
			// up is not replaced.
			MISSING.remove(player.m_20148_());
			// The player is in another dimension: bring a following Panda to the
			// player's position.
			if (!panda.staying() && player.m_6084_() && !player.m_5833_() && panda.m_9236_() != player.m_9236_()) {
				ServerLevel dest = player.m_284548_();
				Vec3 target = player.m_20182_();
				// The player's position is captured before the move. The teleporter calls
				// reposition with false, then places the Panda at that position with the given yaw
				// and its own pitch.
				panda.changeDimension(dest, new ITeleporter() {
					@Override
					public Entity placeEntity(Entity entity, ServerLevel current, ServerLevel destination, float yaw,
													  Function<Boolean, Entity> reposition) {
						Entity moved = reposition.apply(false);
						moved.m_7678_(target.f_82479_, target.f_82480_, target.f_82481_, yaw, moved.m_146909_());
						return moved;
					}
				});
			}
		}
	}

	@SubscribeEvent
	public static void stopped(ServerStoppedEvent event) {
		// The static maps are not tied to one server, so running searches are cancelled and both
		// maps emptied when a server stops.
		SEARCHES.values().forEach(entry -> entry.search.cancel());
		SEARCHES.clear();
		MISSING.clear();
	}

	/**
	 * The class holds only static members and event handlers, so it cannot be instantiated.
	 */
	private PandaQuest() {}
}

/*
 * Builds and handles a companion activity menu for a SorcererHead hired by the player. open packs
 * the text, hearts, session id and coded buttons into a CompoundTag and sends it as a
 * GuildMenuPacket to that player only. action receives a pressed code with its session, checks it,
 * runs the activity and reopens the menu with the reply. Per-companion state sits in a
 * "CompanionMoments" compound: day stamps per activity, LastMemory, a Moments counter and
 * RequestActive. Lizzy instances get their own lines, gifts and request item.
 */
package nl.dorranor.toji.village;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.network.PacketDistributor;

import nl.dorranor.toji.network.GuildMenuPacket;
import nl.dorranor.toji.network.TojiNetwork;

/**
 * Server-side companion activity menu and its actions.
 */
public final class CompanionActivities {
	/**
	 * Edits to the returned tag are kept by passing it to save, which memory and the request start
	 * both do.
	 */
	private static CompoundTag data(SorcererHead n) {
		return n.getPersistentData().m_128469_("CompanionMoments");
	}

	private static void save(SorcererHead n, CompoundTag d) {
		n.getPersistentData().m_128365_("CompanionMoments", d);
	}

	/**
	 * Shared gate for opening and for most actions: both alive, same level, m_20280_ at most 64,
	 * and the player's UUID equal to the hirer. The companion must also have no target and not be
	 * raging or hostile to the player. Any failure makes the caller return silently.
	 */
	private static boolean available(SorcererHead n, ServerPlayer p) {
		return n.m_6084_()
				&& p.m_6084_()
				&& !p.m_5833_()
				&& p.m_9236_() == n.m_9236_()
				&& p.m_20280_(n) <= 64.0D
				&& p.m_20148_().equals(IsaCompanion.hirer(n))
				&& n.m_5448_() == null
				&& !n.raging()
				&& !n.m_5803_()
				&& !n.hostile(p);
	}

	/**
	 * Appends an always-enabled button; open puts an empty Buttons list in place first.
	 */
	private static void button(CompoundTag v, String label, int action) {
		CompoundTag b = new CompoundTag();
		b.m_128359_("Label", label);
		b.m_128405_("Action", action);
		b.m_128379_("Enabled", true);
		v.m_128437_("Buttons", Tag.TAG_COMPOUND).add(b);
	}

	public static void open(SorcererHead n, ServerPlayer p, String text, int page) {
		if (!available(n, p)) {
			return;
		}
		CompoundTag d = data(n);
		boolean lizzy = n instanceof Lizzy;

		CompoundTag v = new CompoundTag();
		v.m_128379_("CompanionActivity", true);
		v.m_128405_("ActivityEntity", n.m_19879_());
		v.m_128359_("Town", n.m_7755_().getString());
		v.m_128359_("Speaker", n.m_7755_().getString());
		v.m_128405_("Hearts", RoxxyBond.hearts(n));
		v.m_128356_("ActivitySession", RoxxyInteraction.menu(n, p));
		v.m_128365_("Buttons", new ListTag());

		// Empty text selects the default greeting, with the stored LastMemory appended on a new
		// line when one exists.
		if (text.isEmpty()) {
			text = (lizzy ? "You may have an audience with your queen. Make it interesting."
					: "I can spare a training break. What did you have in mind?")
					+ (d.m_128441_("LastMemory") ? "\nOur last memory: " + d.m_128461_("LastMemory") : "");
		}
		v.m_128359_("Text", text);

		// Page 1 is the talk page reached through 6105; any other page value shows the main page.
		if (page == 1) {
			button(v, "Encourage her", 6110);
			button(v, "Tease her gently", 6111);
			button(v, "Ask about her ambition", 6112);
			button(v, "Back", 6100);
		} else {
			button(v, "Train together", 6101);
			button(v, "Share a quiet break", 6102);
			button(v, "Give a gift · held item", 6103);
			button(v, d.m_128471_("RequestActive") ? "Personal request · Deliver" : "Personal request", 6104);
			button(v, "Talk · choose a reply", 6105);
			button(v, "Take a walk", 6106);
			button(v, "Back to companion menu", 6107);
		}
		TojiNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> p), new GuildMenuPacket(n.m_20148_(), v));
	}

	/**
	 * Records the memory, stamps the given day key with today, and counts the moment with a cap of
	 * 100000. It saves each time it is called.
	 */
	private static void memory(SorcererHead n, CompoundTag d, String text, String kind, long day) {
		d.m_128359_("LastMemory", text);
		d.m_128356_(kind, day);
		d.m_128405_("Moments", Math.min(100000, d.m_128451_("Moments") + 1));
		save(n, d);
	}

	public static void action(SorcererHead n, ServerPlayer p, int action, long session) {
		// The session check comes first, so 7001 pulses need only a valid menu, while 7000 also
		// needs available to pass.
		if (!RoxxyInteraction.validMenu(n, p, session)) {
			return;
		}
		if (action == 7001) {
			RoxxyInteraction.pulse(n, p, session, true);
			return;
		}
		if (!available(n, p)) {
			return;
		}
		if (action == 7000) {
			RoxxyInteraction.pulse(n, p, session, false);
			return;
		}

		CompoundTag d = data(n);
		// Activities are limited to once per in-game day.
		long day = Math.floorDiv(p.m_284548_().m_46468_(), 24000L);
		boolean lizzy = n instanceof Lizzy;
		String text = "";
		int page = 0;

		switch (action) {
			// Back leaves the text empty and page 0, so open shows the default main page.
			case 6100 -> {
			}
			case 6101 -> {
				if (d.m_128441_("TrainingDay") && d.m_128454_("TrainingDay") == day) {
					text = lizzy ? "Again? Let your muscles catch up with your confidence."
							: "Recovery is training too. We already practised today.";
				} else {
					n.m_6674_(InteractionHand.MAIN_HAND);
					n.pose(4, 20);
					memory(n, d, lizzy ? "Lizzy corrected your stance. Loudly." : "You practised calm footwork with Roxxy.", "TrainingDay", day);
					p.m_284548_().m_8767_(ParticleTypes.f_123796_, n.m_20185_(), n.m_20186_() + 0.2, n.m_20189_(), 8, 0.3, 0.1, 0.3, 0.02);
					text = lizzy ? "Feet apart. Chin up. Good. Almost worthy of my training yard."
							: "Breathe out before the strike. Better. We can work on speed tomorrow.";
				}
			}
			case 6102 -> {
				if (d.m_128441_("BreakDay") && d.m_128454_("BreakDay") == day) {
					text = "Let's save another quiet moment for tomorrow.";
				} else {
					memory(n, d, lizzy ? "A peaceful break with a queen who insisted it was her idea."
							: "A quiet break between training sessions.", "BreakDay", day);
					text = lizzy
							? (RoxxyBond.hearts(n) >= 3
							? "You may sit beside me. And no, I was not saving this spot for you. Obviously."
							: "A queen needs a break. You may stand guard. Or sit, I suppose.")
							: (RoxxyBond.hearts(n) >= 3
							? "It's easier to rest when you're here. Don't tell anyone I said that."
							: "No techniques. No targets. Just a little quiet. This is nice.");
				}
			}
			case 6103 -> {
				ItemStack held = p.m_21205_();
				boolean likes = lizzy
						? held.m_150930_(Items.f_42677_) || held.m_150930_(Items.f_42580_) || held.m_150930_(Items.f_151049_)
						: held.m_150930_(Items.f_42787_) || held.m_150930_(Items.f_151049_) || held.m_150930_(Items.f_42517_);
				// The daily check comes before the liking check, so after a gift that day any held
				// item gets the same refusal.
				if (d.m_128441_("GiftDay") && d.m_128454_("GiftDay") == day) {
					text = "You've already given me something today. Keep the rest for yourself.";
				} else if (!likes) {
					text = lizzy ? "Something worthy of a queen. Golden carrots, a good steak, or amethyst would be a start."
							: "A book, honey, or a little amethyst would be thoughtful. Training doesn't fill the bookshelves.";
				} else {
					String name = held.m_41786_().getString();
					boolean bottle = held.m_150930_(Items.f_42787_);
					// Unless m_7500_ is true, one item is taken and an emptied stack is replaced
					// with the empty stack. Giving an f_42787_ also returns an f_42590_ through
					// give.
					if (!p.m_7500_()) {
						held.m_41774_(1);
						if (held.m_41619_()) {
							p.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
						}
						if (bottle) {
							give(p, new ItemStack(Items.f_42590_));
						}
						p.m_150109_().m_6596_();
					}
					memory(n, d, "You gave " + n.m_7755_().getString() + " " + name + ".", "GiftDay", day);
					p.m_284548_().m_8767_(ParticleTypes.f_123748_, n.m_20185_(), n.m_20186_() + 1.5, n.m_20189_(), 6, 0.3, 0.25, 0.3, 0.03);
					text = lizzy ? "Acceptable tribute. ...Thank you. I said that quietly for a reason."
							: "You remembered what I like. Thank you. I'll keep this.";
				}
			}
			case 6104 -> {
				// The first press starts a request. Later presses try delivery through take, and a
				// failed delivery leaves the request active and states the count.
				Item item = lizzy ? Items.f_42580_ : Items.f_42516_;
				int needed = lizzy ? 4 : 8;
				if (!d.m_128471_("RequestActive")) {
					// RequestDay is only stamped on delivery, so the daily limit applies once a
					// request is completed.
					if (d.m_128441_("RequestDay") && d.m_128454_("RequestDay") == day) {
						text = "You've already helped me today. Take a little time for yourself.";
					} else {
						d.m_128379_("RequestActive", true);
						save(n, d);
						text = lizzy ? "Bring four cooked steaks. For a royal feast. A small one. ...You can have a seat, too."
								: "Could you bring eight sheets of paper? I keep filling my training notes. The margins have started losing the fight.";
					}
				} else if (take(p, item, needed)) {
					d.m_128379_("RequestActive", false);
					memory(n, d, lizzy ? "You shared provisions with Lizzy." : "You helped Roxxy keep her training journal.", "RequestDay", day);
					text = lizzy ? "Perfect. We eat together. That is a royal command, not an invitation."
							: "Thank you. There's room for both our progress in the new journal.";
				} else {
					text = "Personal request: bring " + needed + " " + item.m_41466_().getString()
							+ ". Your items are only taken when you deliver them.";
				}
			}
			case 6105 -> {
				page = 1;
				text = lizzy ? "Well? I am listening. Royal patience is a rare resource." : "Go on. I am listening.";
			}
			// Walks record a memory without a day check and then hand off to IsaCompanion without
			// reopening this menu.
			case 6106 -> {
				memory(n, d, "You went for a walk together.", "WalkDay", day);
				IsaCompanion.action(n, p, 0);
				return;
			}
			case 6107 -> {
				IsaCompanion.open(n, p);
				return;
			}
			// The talk replies record under ConversationDay, but nothing checks that key, so they
			// can repeat any number of times.
			case 6110 -> {
				text = lizzy
						? (RoxxyBond.hearts(n) >= 3 ? "Of course I'm strong. But... it sounds better when you say it."
						: "Naturally. Still, you have excellent taste in queens.")
						: (RoxxyBond.hearts(n) >= 3 ? "If you believe in me, I'll make sure that faith is earned."
						: "Thank you. I'll let the next training session prove it.");
				memory(n, d, "You encouraged " + n.m_7755_().getString() + ".", "ConversationDay", day);
			}
			case 6111 -> {
				text = lizzy ? "Me? Blushing? That is the heat of my overwhelming battle spirit."
						: "Careful. My next warm-up might involve making you count every push-up.";
				memory(n, d, "You shared a teasing joke.", "ConversationDay", day);
			}
			case 6112 -> {
				text = lizzy
						? "The strongest queen in the world still has a village to protect. Keep that part between us."
						: "I want to be strong enough that the people beside me can come home. That's why I train.";
				memory(n, d, "You talked about what strength is for.", "ConversationDay", day);
			}
			// Unknown codes do nothing and do not reopen the menu.
			default -> {
				return;
			}
		}
		// Reopening shows the reply text, and page 1 only after 6105.
		open(n, p, text, page);
	}

	/**
	 * If m_36054_ cannot fit the stack, it falls back to m_36176_.
	 */
	private static void give(ServerPlayer p, ItemStack stack) {
		if (!p.m_150109_().m_36054_(stack)) {
			p.m_36176_(stack, false);
		}
	}

	/**
	 * Items are counted before any are removed, so a short delivery takes nothing. Example:
	 * needing 8 with stacks of 5 and 6 empties the first stack and takes 3 from the second. When
	 * m_7500_ is true nothing is removed, yet the method still returns true.
	 */
	private static boolean take(ServerPlayer p, Item item, int amount) {
		int have = 0;
		for (int i = 0; i < p.m_150109_().m_6643_(); i++) {
			if (p.m_150109_().m_8020_(i).m_150930_(item)) {
				have += p.m_150109_().m_8020_(i).m_41613_();
			}
		}
		if (have < amount) {
			return false;
		}
		if (!p.m_7500_()) {
			for (int i = 0; i < p.m_150109_().m_6643_() && amount > 0; i++) {
				ItemStack s = p.m_150109_().m_8020_(i);
				if (s.m_150930_(item)) {
					int n = Math.min(amount, s.m_41613_());
					s.m_41774_(n);
					amount -= n;
				}
			}
		}
		p.m_150109_().m_6596_();
		return true;
	}

	private CompanionActivities() {
	}
}

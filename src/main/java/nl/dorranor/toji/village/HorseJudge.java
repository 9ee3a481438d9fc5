package nl.dorranor.toji.village;

import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Marker;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.horse.AbstractHorse;

/**
 * "Keuring" — horse judging at a stable. A tamed horse's speed, jump and hearts are rated
 * 1–5 stars, the owner hears the verdict, and an empty stable board gets the horse's name and
 * overall stars. A horse can be judged again after {@link #AGAIN} ticks (timer kept in the
 * horse's persistent NBT).
 */
public final class HorseJudge {

    /** Persistent-data key holding the game time of the last judgement. */
    public static final String AT = "TojiJudgedAt";

    /** Re-judge cooldown (gameticks): a quarter of an in-game day. */
    public static final int AGAIN = 24_000 / 4;

    /**
     * Indexed by overall stars minus one, so it must hold exactly five lines, ordered from 1 to 5
     * stars.
     */
    static final String[] VERDICT = {
            "deze poenie is vooral egt goed in hooi eten.",
            "lief van binnen, stervelingg. dat telt ook.",
            "een prima poenie. ik zou em een wortul geven.",
            "wat een mooie poenie! bijna net zo snel als ik met mijn vleuguls.",
            "EEN HEMULSE POENIE!! deze mag egt in mijn stal wonen."
    };

    /**
     * Uses the attribute's base value. The fallback applies only when the horse has no such
     * attribute.
     */
    private static double base(AbstractHorse horse, Attribute attr, double fallback) {
        AttributeInstance a = horse.m_21051_(attr);
        return a == null ? fallback : a.m_22115_();
    }

    /** Base movement speed → blocks/second. */
    public static double speed(AbstractHorse horse) {
        // The fallback 0.225 gives about 9.49 blocks per second.
        return base(horse, Attributes.f_22279_, 0.225) * 42.16;
    }

    /** Jump strength → jump height in blocks (cubic fit). */
    public static double jump(AbstractHorse horse) {
        double b = base(horse, Attributes.f_22288_, 0.7);
        // The fallback 0.7 gives about 2.89 blocks.
        return (-0.1817584952 * b * b * b) + (3.689713992 * b * b) + (2.128599134 * b) - 0.343930367;
    }

    /** Max health in hearts. */
    public static double hearts(AbstractHorse horse) {
        // The fallback 22 gives 11 hearts.
        return base(horse, Attributes.f_22276_, 22.0) / 2.0;
    }

    /** Single 1–5 star from a stat against the given range. */
    public static int stars(double v, double lo, double hi) {
        // The value at lo gives 1 star and at hi gives 5, and anything outside is clamped. Speed
        // 9.49 against 4.74–14.23 gives 4 × 0.50 = 2.0, so 3 stars.
        return Mth.m_14045_(1 + (int) Math.round(4 * (v - lo) / (hi - lo)), 1, 5);
    }

    /** [speed, jump, hearts, overall] 1–5. */
    public static int[] rating(AbstractHorse horse) {
        int s = stars(speed(horse), 4.74, 14.23);
        int j = stars(jump(horse), 1.09, 5.29);
        int h = stars(hearts(horse), 7.5, 15.0);
        // Rounded mean of the three: 3, 4 and 4 give 11/3 ≈ 3.67, so 4 stars.
        return new int[] { s, j, h, Mth.m_14045_(Math.round((s + j + h) / 3f), 1, 5) };
    }

    /** "★★★★☆" star bar for 1–5. */
    public static String bar(int n) { return "★".repeat(n) + "☆".repeat(5 - n); }

    static String num(double v) {
        // One decimal with a comma as separator, whatever the locale: 9.486 becomes "9,5".
        return String.format(Locale.ROOT, "%.1f", v).replace('.', ',');
    }

    /** Judged within the last {@link #AGAIN} game-ticks? */
    static boolean judged(ServerLevel level, AbstractHorse horse) {
        CompoundTag tag = horse.getPersistentData();
        // A stored time later than now counts as not judged, so the horse can be judged again at
        // once. Otherwise the cooldown is 6000 ticks.
        return tag.m_128441_(AT)
                && level.m_46467_() >= tag.m_128454_(AT)
                && level.m_46467_() - tag.m_128454_(AT) < AGAIN;
    }

    /** Full verdict line, said to the owner. */
    public static String verdict(AbstractHorse horse) {
        int[] r = rating(horse);
        // Falls back to a generic name when the horse has no custom name.
        String name = horse.m_8077_() ? horse.m_7770_().getString() : "jouw poenie";
        return "Keuring van " + name + ": snelheit " + num(speed(horse)) + " blokke per sekonde "
                + bar(r[0]) + ", sprong " + num(jump(horse)) + " blokke " + bar(r[1])
                + ", " + num(hearts(horse)) + " hartjus " + bar(r[2]) + ". " + VERDICT[r[3] - 1];
    }

    /**
     * If {@code horse} is tamed and owned, not a heaven pony yet, able, not just judged, and its
     * owner is online within 24 blocks: speak the verdict and sign an empty stable board.
     */
    static boolean visit(ServerLevel level, Marker stall, AbstractHorse horse) {
        // The horse must be tamed and have an owner id.
        if (!horse.m_30614_() || horse.m_21805_() == null) return false;
        if (horse.getPersistentData().m_128441_("TojiHeavenPony")) return false;
        if (!Pegasus.able(horse) || judged(level, horse)) return false;
        // The owner must be a player in this level within 24 blocks; the check compares squared
        // distance against 576.
        if (!(level.m_46003_(horse.m_21805_()) instanceof ServerPlayer owner)
                || owner.m_20280_(horse) > 24 * 24) return false;
        // The cooldown starts here; from this point visit always returns true.
        horse.getPersistentData().m_128356_(AT, level.m_46467_());
        MeidenlifeQuest.say(owner, verdict(horse));
        int overall = rating(horse)[3];
        // A stable board without a pony gets the judged horse's name and overall stars.
        if (HeavenStable.pony(level, stall) == null)
            HeavenStable.board(level, stall,
                    horse.m_8077_() ? horse.m_7770_().m_6881_().m_130940_(ChatFormatting.DARK_PURPLE)
                            : Component.m_237115_("sign.tojisurvival.heaven_stable.guest")
                                    .m_130940_(ChatFormatting.DARK_PURPLE),
                    Component.m_237113_(bar(overall)).m_130940_(ChatFormatting.GOLD));
        // Chime and particles over the judged pony; pitch and count grow with the rating.
        level.m_5594_(null, horse.m_20183_(), SoundEvents.f_12211_.m_203334_(),
                SoundSource.NEUTRAL, 1f, 0.8f + overall * 0.15f);
        // 5 particles at one star up to 13 at five. The pitch above runs from 0.95 to 1.55.
        level.m_8767_(ParticleTypes.f_123748_, horse.m_20185_(), horse.m_20186_() + horse.m_20206_() + 0.3,
                horse.m_20189_(), 3 + overall * 2, 0.4, 0.2, 0.4, 0.0);
        return true;
    }

    private HorseJudge() {}
}

/*
 * Keeps marked display decorations from entering a server level unless they are spawned through
 * add(), and builds the NBT that configures display entities. add() marks an entity under KEY and
 * raises the static adding flag for the length of its spawn call; join(), registered at highest
 * priority, cancels any other join of a marked entity. display() chains creation, placement, set()
 * and add(), while set() reloads an entity from merged NBT and keeps the mark across that reload.
 * The package-level builders (floats, light, block, transform, bar, glyph) return tags for callers
 * to pass into display() or set().
 */
package nl.dorranor.toji.village;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.FloatTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Quaternionf;
import org.joml.Vector3f;

@Mod.EventBusSubscriber(modid = "tojisurvival")
public final class SkyShow {

    /**
     * Persistent-data key whose presence marks an entity as a decoration; join() and shown() test
     * only that the key exists, not its value.
     */
    public static final String KEY = "TojiSkyShow";
    /**
     * Raised only while add() is inside its spawn call, so join() lets that one entity through; it
     * is a plain static, shared by every level and thread.
     */
    private static boolean adding;

    /** Tagged decorations may only join a level through add(); any other tagged entity is dropped. */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void join(EntityJoinLevelEvent e) {
        // A raised adding flag lets everything through, including any other entity joining during
        // the same spawn call.
        if (e.getLevel().m_5776_() || adding) return;
        Entity entity = e.getEntity();
        if (entity.getPersistentData().m_128441_(KEY)) {
            entity.m_8127_();
            entity.m_20153_();
            // Cancelling the event keeps the entity out of the level; the two calls before it run
            // on the entity first.
            e.setCanceled(true);
        }
    }

    public static boolean shown(Entity e) { return e.getPersistentData().m_128441_(KEY); }

    /** Add a decoration, tagging it so the join filter never withholds it. */
    public static boolean add(ServerLevel w, Entity e) {
        // The mark is written before spawning, so the entity is already a decoration when join()
        // sees it.
        e.getPersistentData().m_128379_(KEY, true);
        adding = true;
        // The finally block lowers the flag even if spawning throws, so a failed spawn cannot
        // leave the filter open; the result is whatever the level's spawn call reports.
        try { return w.m_7967_(e); }
        finally { adding = false; }
    }

    public static <T extends Display> T display(ServerLevel w, EntityType<T> type,
                                                Vec3 at, float yaw, CompoundTag nbt) {
        // Creation can yield null, and so can a spawn that add() reports as refused; callers must
        // handle a null return either way.
        T d = type.m_20615_(w);
        if (d == null) return null;
        // Pitch is always zero; only yaw comes from the caller.
        d.m_7678_(at.f_82479_, at.f_82480_, at.f_82481_, yaw, 0F);
        set(d, nbt);
        return add(w, d) ? d : null;
    }

    public static void set(Entity d, CompoundTag nbt) {
        // Takes the entity's full saved state, lays the caller's keys over it and loads the result
        // back, so keys absent from nbt keep their current values.
        CompoundTag tag = d.m_20240_(new CompoundTag());
        tag.m_128391_(nbt);
        // The mark is read before the reload because the merged tag can replace the persistent
        // data; restoring it afterwards keeps a live decoration marked, and join() would cancel it
        // on any later join if the mark were lost.
        boolean shown = shown(d);
        d.m_20258_(tag);
        if (shown) d.getPersistentData().m_128379_(KEY, true);
    }

    public static void remove(Entity e) {
        // A null or already-removed entity is a no-op, so calling this twice is harmless.
        if (e == null || e.m_213877_()) return;
        e.m_8127_();
        e.m_146870_();
    }

    // --- Display NBT builders ---

    static ListTag floats(float... v) {
        // Values keep their argument order, which the 16-float matrix from bar() depends on.
        ListTag l = new ListTag();
        for (float f : v) l.add(FloatTag.m_128566_(f));
        return l;
    }

    /**
     * Both values are fixed at 15 by glyph(), the top of the light range.
     */
    static CompoundTag light(int block, int sky) {
        CompoundTag t = new CompoundTag();
        t.m_128405_("block", block);
        t.m_128405_("sky", sky);
        return t;
    }

    static CompoundTag block(String id) {
        CompoundTag t = new CompoundTag();
        t.m_128359_("Name", id);
        return t;
    }

    /** Display transformation with translation and left rotation. */
    static CompoundTag transform(Vector3f translation, Quaternionf rotation, Vector3f scale) {
        CompoundTag t = new CompoundTag();
        t.m_128365_("translation", floats(translation.x, translation.y, translation.z));
        t.m_128365_("left_rotation", floats(rotation.x, rotation.y, rotation.z, rotation.w));
        t.m_128365_("scale", floats(scale.x, scale.y, scale.z));
        // The right rotation is always the identity quaternion (0, 0, 0, 1).
        t.m_128365_("right_rotation", floats(0, 0, 0, 1));
        return t;
    }

    static CompoundTag transform(float tx, float ty, float tz, float sx, float sy, float sz) {
        // A fresh quaternion is the identity, so this overload only translates and scales.
        return transform(new Vector3f(tx, ty, tz), new Quaternionf(), new Vector3f(sx, sy, sz));
    }

    /** An oriented bar between two points: x = along the bar, y/z = cross section. */
    static net.minecraft.nbt.ListTag bar(Vec3 a, Vec3 b, double width) {
        // The result is a row-major 4x4 matrix whose columns map a unit cube onto the bar: column
        // one runs the full length, columns two and three span width, and column four is the
        // translation.
        Vec3 d = b.m_82546_(a);
        // The floor of 0.001 keeps the division below finite when a equals b.
        double len = Math.max(0.001, d.m_82553_());
        Vec3 e1 = d.m_82490_(1.0 / len);
        // Crossing with the X axis when the bar is nearly vertical (|y| above 0.95) avoids a
        // near-zero cross product with the Y axis.
        Vec3 e2 = e1.m_82537_(Math.abs(e1.f_82480_) > 0.95 ? new Vec3(1, 0, 0) : new Vec3(0, 1, 0)).m_82541_();
        Vec3 e3 = e1.m_82537_(e2).m_82541_();
        Vec3 c0 = e1.m_82490_(len);
        Vec3 c1 = e2.m_82490_(width);
        Vec3 c2 = e3.m_82490_(width);
        // Shifting the start back by half the width on both cross axes centres the bar on the
        // line; for a=(0,0,0), b=(0,0,4), width 1: e2=(-1,0,0), e3=(0,-1,0), t=(0.5,0.5,0), so the
        // cube covers x and y from -0.5 to 0.5 and z from 0 to 4.
        Vec3 t = a.m_82546_(e2.m_82549_(e3).m_82490_(width / 2.0));
        return floats((float) c0.f_82479_, (float) c1.f_82479_, (float) c2.f_82479_, (float) t.f_82479_,
                      (float) c0.f_82480_, (float) c1.f_82480_, (float) c2.f_82480_, (float) t.f_82480_,
                      (float) c0.f_82481_, (float) c1.f_82481_, (float) c2.f_82481_, (float) t.f_82481_,
                      0F, 0F, 0F, 1F);
    }

    /**
     * The text is serialized to JSON with the colour set on its style; the glyph always faces the
     * viewer, has no background and is drawn at full light.
     */
    static CompoundTag glyph(String text, int color, float scale) {
        CompoundTag t = new CompoundTag();
        t.m_128359_("text", Component.Serializer.m_130703_(
                Component.m_237113_(text).m_130938_(s -> s.m_178520_(color))));
        t.m_128359_("billboard", "center");
        t.m_128405_("background", 0);
        t.m_128365_("brightness", light(15, 15));
        t.m_128350_("view_range", 4F);
        // The downward lift scales with the glyph: at scale 2 the translation is y = -0.22.
        t.m_128365_("transformation", transform(0, glyphLift * scale, 0, scale, scale, scale));
        return t;
    }

    /**
     * A static final constant, so glyph() can read it despite being declared above it.
     */
    private static final float glyphLift = -0.11F;

    private SkyShow() {}
}

// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package net.minecraft.sounds;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;

/** The game's own sounds that the mod plays, each registered under its field name. */
public class SoundEvents {
    /**
     * Each sound is created and registered in the stub registry when the class loads, under the id
     * minecraft:<field name>. The real class uses the game's dotted sound names, such as
     * entity.player.levelup, so no id here matches the game's own ids or any resource that names a
     * sound by them.
     */
    public static final SoundEvent f_11668_ = event("f_11668_");
    public static final SoundEvent f_11669_ = event("f_11669_");
    public static final SoundEvent f_11671_ = event("f_11671_");
    public static final SoundEvent f_11676_ = event("f_11676_");
    public static final SoundEvent f_11678_ = event("f_11678_");
    public static final Holder.Reference<SoundEvent> f_11689_ = holder("f_11689_");
    public static final SoundEvent f_11699_ = event("f_11699_");
    public static final SoundEvent f_11700_ = event("f_11700_");
    public static final SoundEvent f_11705_ = event("f_11705_");
    public static final SoundEvent f_11708_ = event("f_11708_");
    public static final SoundEvent f_11713_ = event("f_11713_");
    public static final SoundEvent f_11714_ = event("f_11714_");
    public static final SoundEvent f_11724_ = event("f_11724_");
    public static final SoundEvent f_11725_ = event("f_11725_");
    public static final SoundEvent f_11736_ = event("f_11736_");
    public static final SoundEvent f_11737_ = event("f_11737_");
    public static final SoundEvent f_11738_ = event("f_11738_");
    public static final SoundEvent f_11739_ = event("f_11739_");
    public static final SoundEvent f_11757_ = event("f_11757_");
    public static final SoundEvent f_11772_ = event("f_11772_");
    public static final SoundEvent f_11788_ = event("f_11788_");
    public static final SoundEvent f_11792_ = event("f_11792_");
    public static final SoundEvent f_11793_ = event("f_11793_");
    public static final SoundEvent f_11798_ = event("f_11798_");
    public static final SoundEvent f_11852_ = event("f_11852_");
    public static final SoundEvent f_11861_ = event("f_11861_");
    public static final SoundEvent f_11862_ = event("f_11862_");
    public static final SoundEvent f_11863_ = event("f_11863_");
    public static final SoundEvent f_11864_ = event("f_11864_");
    public static final SoundEvent f_11866_ = event("f_11866_");
    public static final SoundEvent f_11867_ = event("f_11867_");
    public static final SoundEvent f_11868_ = event("f_11868_");
    public static final SoundEvent f_11874_ = event("f_11874_");
    public static final SoundEvent f_11880_ = event("f_11880_");
    public static final SoundEvent f_11887_ = event("f_11887_");
    public static final SoundEvent f_11893_ = event("f_11893_");
    public static final SoundEvent f_11894_ = event("f_11894_");
    public static final SoundEvent f_11897_ = event("f_11897_");
    public static final SoundEvent f_11912_ = event("f_11912_");
    public static final SoundEvent f_11913_ = event("f_11913_");
    public static final SoundEvent f_11930_ = event("f_11930_");
    public static final SoundEvent f_11932_ = event("f_11932_");
    public static final SoundEvent f_11936_ = event("f_11936_");
    public static final SoundEvent f_11938_ = event("f_11938_");
    public static final SoundEvent f_11971_ = event("f_11971_");
    public static final SoundEvent f_11972_ = event("f_11972_");
    public static final SoundEvent f_11973_ = event("f_11973_");
    public static final SoundEvent f_11998_ = event("f_11998_");
    public static final SoundEvent f_12032_ = event("f_12032_");
    public static final SoundEvent f_12052_ = event("f_12052_");
    public static final SoundEvent f_12055_ = event("f_12055_");
    public static final SoundEvent f_12057_ = event("f_12057_");
    public static final SoundEvent f_12087_ = event("f_12087_");
    public static final SoundEvent f_12089_ = event("f_12089_");
    public static final SoundEvent f_12090_ = event("f_12090_");
    public static final Holder.Reference<SoundEvent> f_12170_ = holder("f_12170_");
    public static final SoundEvent f_12179_ = event("f_12179_");
    public static final SoundEvent f_12180_ = event("f_12180_");
    public static final SoundEvent f_12184_ = event("f_12184_");
    public static final SoundEvent f_12186_ = event("f_12186_");
    public static final Holder.Reference<SoundEvent> f_12209_ = holder("f_12209_");
    public static final Holder.Reference<SoundEvent> f_12210_ = holder("f_12210_");
    public static final Holder.Reference<SoundEvent> f_12211_ = holder("f_12211_");
    public static final SoundEvent f_12228_ = event("f_12228_");
    public static final SoundEvent f_12275_ = event("f_12275_");
    public static final SoundEvent f_12277_ = event("f_12277_");
    public static final SoundEvent f_12288_ = event("f_12288_");
    public static final SoundEvent f_12291_ = event("f_12291_");
    public static final SoundEvent f_12314_ = event("f_12314_");
    public static final SoundEvent f_12316_ = event("f_12316_");
    public static final SoundEvent f_12317_ = event("f_12317_");
    public static final SoundEvent f_12318_ = event("f_12318_");
    public static final SoundEvent f_12323_ = event("f_12323_");
    public static final SoundEvent f_12331_ = event("f_12331_");
    public static final SoundEvent f_12334_ = event("f_12334_");
    public static final SoundEvent f_12357_ = event("f_12357_");
    public static final SoundEvent f_12363_ = event("f_12363_");
    public static final SoundEvent f_12376_ = event("f_12376_");
    public static final Holder.Reference<SoundEvent> f_12377_ = holder("f_12377_");
    public static final SoundEvent f_12388_ = event("f_12388_");
    public static final SoundEvent f_12390_ = event("f_12390_");
    public static final SoundEvent f_12404_ = event("f_12404_");
    public static final SoundEvent f_12436_ = event("f_12436_");
    public static final SoundEvent f_12457_ = event("f_12457_");
    public static final Holder.Reference<SoundEvent> f_12490_ = holder("f_12490_");
    public static final SoundEvent f_12496_ = event("f_12496_");
    public static final SoundEvent f_12503_ = event("f_12503_");
    public static final SoundEvent f_12504_ = event("f_12504_");
    public static final SoundEvent f_12505_ = event("f_12505_");
    public static final SoundEvent f_12506_ = event("f_12506_");
    public static final SoundEvent f_12507_ = event("f_12507_");
    public static final SoundEvent f_12509_ = event("f_12509_");
    public static final SoundEvent f_12513_ = event("f_12513_");
    public static final SoundEvent f_12514_ = event("f_12514_");
    public static final SoundEvent f_12515_ = event("f_12515_");
    public static final SoundEvent f_12516_ = event("f_12516_");
    public static final SoundEvent f_12517_ = event("f_12517_");
    public static final SoundEvent f_12520_ = event("f_12520_");
    public static final SoundEvent f_12521_ = event("f_12521_");
    public static final SoundEvent f_12548_ = event("f_12548_");
    public static final SoundEvent f_12551_ = event("f_12551_");
    public static final SoundEvent f_12553_ = event("f_12553_");
    public static final SoundEvent f_12556_ = event("f_12556_");
    public static final SoundEvent f_12563_ = event("f_12563_");
    public static final SoundEvent f_12572_ = event("f_12572_");
    public static final SoundEvent f_12584_ = event("f_12584_");
    public static final SoundEvent f_144103_ = event("f_144103_");
    public static final SoundEvent f_144243_ = event("f_144243_");
    public static final SoundEvent f_215740_ = event("f_215740_");
    public static final SoundEvent f_215750_ = event("f_215750_");
    public static final SoundEvent f_215762_ = event("f_215762_");
    public static final SoundEvent f_215769_ = event("f_215769_");
    public static final SoundEvent f_215771_ = event("f_215771_");
    public static final SoundEvent f_215772_ = event("f_215772_");
    public static final SoundEvent f_215779_ = event("f_215779_");
    public static final SoundEvent f_244426_ = event("f_244426_");
    public static final SoundEvent f_276532_ = event("f_276532_");

    private static SoundEvent event(String name) {
        return holder(name).m_203334_();
    }

    private static Holder.Reference<SoundEvent> holder(String name) {
        ResourceLocation id = new ResourceLocation("minecraft", name);
        return Registry.of(Registries.f_256840_).register(id, SoundEvent.m_262824_(id));
    }
}

// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package net.minecraft.world.level.storage;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.levelgen.WorldOptions;

/** The world's own data: time, weather and game rules of the overworld. */
public class PrimaryLevelData implements ServerLevelData, WorldData {
    private final GameRules rules;
    private final WorldOptions options;
    private long gameTime;
    private long dayTime;
    private boolean raining;
    private boolean thundering;
    private int rainTime;
    private int thunderTime;
    private int clearWeatherTime;
    /** The overworld's one biome: the world is flat, over the biome its options name (plains by default). */
    private String biome = "minecraft:plains";
    /** The overworld's layers as a superflat preset writes them (2*minecraft:dirt,...), or null for the plain ground. */
    private String layers;

    public PrimaryLevelData(GameRules rules, WorldOptions options) {
        this.rules = rules;
        this.options = options;
    }

    /** The world's data as level.dat holds it under "Data". */
    public CompoundTag createTag() {
        CompoundTag tag = new CompoundTag();
        tag.m_128356_("Time", gameTime);
        tag.m_128356_("DayTime", dayTime);
        tag.m_128379_("raining", raining);
        tag.m_128379_("thundering", thundering);
        tag.m_128405_("rainTime", rainTime);
        tag.m_128405_("thunderTime", thunderTime);
        tag.m_128405_("clearWeatherTime", clearWeatherTime);
        tag.m_128356_("RandomSeed", options.m_245499_());
        // As level.dat keeps a superflat world's preset: the overworld's generator and its biome.
        CompoundTag settings = new CompoundTag();
        settings.m_128359_("biome", biome);
        if (layers != null) {
            net.minecraft.nbt.ListTag list = new net.minecraft.nbt.ListTag();
            for (String layer : layers.split(",")) {
                String[] count = layer.trim().split("\\*", 2);
                CompoundTag info = new CompoundTag();
                info.m_128359_("block", count[count.length - 1]);
                info.m_128405_("height", count.length == 2 ? Integer.parseInt(count[0]) : 1);
                list.add(info);
            }
            settings.m_128365_("layers", list);
        }
        CompoundTag generator = new CompoundTag();
        generator.m_128359_("type", "minecraft:flat");
        generator.m_128365_("settings", settings);
        CompoundTag overworld = new CompoundTag();
        overworld.m_128365_("generator", generator);
        CompoundTag dimensions = new CompoundTag();
        dimensions.m_128365_("minecraft:overworld", overworld);
        CompoundTag worldGen = new CompoundTag();
        worldGen.m_128365_("dimensions", dimensions);
        tag.m_128365_("WorldGenSettings", worldGen);
        return tag;
    }

    /** Takes the time, weather and overworld biome of a saved level.dat's "Data". */
    public void read(CompoundTag tag) {
        gameTime = tag.m_128454_("Time");
        dayTime = tag.m_128454_("DayTime");
        raining = tag.m_128471_("raining");
        thundering = tag.m_128471_("thundering");
        rainTime = tag.m_128451_("rainTime");
        thunderTime = tag.m_128451_("thunderTime");
        clearWeatherTime = tag.m_128451_("clearWeatherTime");
        CompoundTag settings = tag.m_128469_("WorldGenSettings").m_128469_("dimensions").m_128469_("minecraft:overworld")
                .m_128469_("generator").m_128469_("settings");
        String saved = settings.m_128461_("biome");
        if (!saved.isEmpty()) biome = saved;
        java.util.List<String> list = new java.util.ArrayList<>();
        for (net.minecraft.nbt.Tag layer : settings.m_128437_("layers", net.minecraft.nbt.Tag.TAG_COMPOUND)) {
            CompoundTag info = (CompoundTag) layer;
            list.add(info.m_128451_("height") + "*" + info.m_128461_("block"));
        }
        if (!list.isEmpty()) layers = String.join(",", list);
    }

    /** The overworld's biome, as a new world's options or a saved level.dat name it. */
    public String biome() {
        return biome;
    }

    public void biome(String biome) {
        this.biome = biome;
    }

    /** The overworld's layers, as a new world's options or a saved level.dat name them; null for the plain ground. */
    public String layers() {
        return layers;
    }

    public void layers(String layers) {
        this.layers = layers;
    }

    @Override public long getGameTime() { return gameTime; }
    @Override public long m_6792_() { return dayTime; }
    @Override public boolean m_6533_() { return raining; }
    @Override public boolean m_6534_() { return thundering; }
    @Override public int m_6531_() { return rainTime; }
    @Override public int m_6558_() { return thunderTime; }
    @Override public int m_6537_() { return clearWeatherTime; }
    @Override public GameRules m_5470_() { return rules; }
    @Override public void m_5565_(boolean raining) { this.raining = raining; }
    @Override public void m_5557_(boolean thundering) { this.thundering = thundering; }
    @Override public void m_6399_(int ticks) { this.rainTime = ticks; }
    @Override public void m_6398_(int ticks) { this.thunderTime = ticks; }
    @Override public void m_6393_(int ticks) { this.clearWeatherTime = ticks; }
    @Override public void setGameTime(long time) { this.gameTime = time; }
    @Override public void setDayTime(long time) { this.dayTime = time; }
    @Override public ServerLevelData m_5996_() { return this; }
    @Override public boolean m_7513_() { return false; }
    @Override public WorldOptions m_246337_() { return options; }
}

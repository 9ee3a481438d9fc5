// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package net.minecraft.world.level.storage;

import net.minecraft.world.level.GameRules;

public interface ServerLevelData extends LevelData {
    /** getRainTime */
    int m_6531_();

    /** getThunderTime */
    int m_6558_();

    /** getClearWeatherTime */
    int m_6537_();

    /** getGameRules */
    GameRules m_5470_();

    /** setRaining */
    void m_5565_(boolean raining);

    /** setThundering */
    void m_5557_(boolean thundering);

    /** setRainTime */
    void m_6399_(int ticks);

    /** setThunderTime */
    void m_6398_(int ticks);

    /** setClearWeatherTime */
    void m_6393_(int ticks);

    void setGameTime(long time);

    void setDayTime(long time);
}

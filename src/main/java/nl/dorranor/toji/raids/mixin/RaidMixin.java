/*
 * Adds a per-raid society mode to vanilla raids, tied to a stored site value. Setting the site
 * switches the mode on and pins the group count to SocietyWaves.WAVE_COUNT. Loading a saved raid
 * that carries the TojiSocietySite key does the same, and saving writes that key back only for
 * society raids, so the mode survives reloads. While the mode is on, the handlers replace the
 * bonus-wave, more-waves, village, spawn-position and managed spawn-count checks with SocietyRaids
 * and SocietyWaves logic. After each group spawns, they also add casters and notify the guild
 * service. Raids without the flag keep vanilla behaviour.
 */
package nl.dorranor.toji.raids.mixin;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.entity.raid.Raid;

import nl.dorranor.toji.guild.GuildService;
import nl.dorranor.toji.raids.SocietyRaid;
import nl.dorranor.toji.raids.SocietyRaids;
import nl.dorranor.toji.raids.SocietyWaves;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.gen.Invoker;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Raid.class)
public abstract class RaidMixin implements SocietyRaid {

  @Shadow @Final @Mutable
  private int f_37686_; // numGroups

  /**
   * Starts false. It becomes true through toji$site(long), or on load when the tag holds the site
   * key.
   */
  @Unique private boolean toji$society;
  @Unique private long toji$site;

  @Override
  @Invoker("setCenter") public abstract void toji$center(BlockPos center);

  @Override
  public boolean toji$isSociety() {
    return this.toji$society;
  }

  @Override
  public long toji$site() {
    return this.toji$site;
  }

  @Override
  public void toji$site(long pos) {
    this.toji$society = true;
    this.toji$site = pos;
    // The final field can be written here only because the shadow is marked Mutable.
    this.f_37686_ = SocietyWaves.WAVE_COUNT;
  }

  @Inject(
      method = "<init>(Lnet/minecraft/server/level/ServerLevel;Lnet/minecraft/nbt/CompoundTag;)V",
      at = @At("RETURN"))
  private void toji$load(ServerLevel level, CompoundTag tag, CallbackInfo ci) {
    this.toji$society = tag.m_128441_("TojiSocietySite");
    // This is read even when the key is absent. The flag is false then, so the site value is never
    // used.
    this.toji$site = tag.m_128454_("TojiSocietySite");
    if (this.toji$society) {
      this.f_37686_ = SocietyWaves.WAVE_COUNT; // Loaded society raids get their four waves back
    }
  }

  @Inject(method = "hasBonusWave", at = @At("HEAD"), cancellable = true)
  private void toji$fourWaves(CallbackInfoReturnable<Boolean> ci) {
    if (this.toji$society) {
      ci.setReturnValue(false); // society raids have no bonus wave
    }
  }

  @Inject(method = "hasMoreWaves", at = @At("HEAD"), cancellable = true)
  private void toji$finished(CallbackInfoReturnable<Boolean> ci) {
    if (this.toji$society) {
      // The vanilla answer is not computed for society raids. With WAVE_COUNT n, values 0 to n−1
      // from m_37771_ give true, and n ends the waves.
      ci.setReturnValue(((Raid) (Object) this).m_37771_() < SocietyWaves.WAVE_COUNT);
    }
  }

  @Inject(method = "save", at = @At("RETURN"))
  private void toji$save(CompoundTag tag, CallbackInfoReturnable<CompoundTag> ci) {
    if (this.toji$society) {
      // The key is added at RETURN to the tag the vanilla save built. Its presence is exactly what
      // the load handler checks to restore the flag.
      ci.getReturnValue().m_128356_("TojiSocietySite", this.toji$site);
    }
  }

  // Society raids stay active while they have defenders instead of needing a village.
  @Redirect(
      method = "tick",
      at = @At(
          value = "INVOKE",
          target = "Lnet/minecraft/server/level/ServerLevel;isVillage(Lnet/minecraft/core/BlockPos;)Z"))
  private boolean toji$village(ServerLevel level, BlockPos pos) {
    // Non-society raids fall through to the level's own m_8802_ check on the same position.
    return this.toji$society
        ? SocietyRaids.hasDefenders((Raid) (Object) this)
        : level.m_8802_(pos);
  }

  // Society raid waves pick their own spawn position.
  @Inject(method = "findRandomSpawnPos", at = @At("HEAD"), cancellable = true)
  private void toji$spawn(int groupIndex, int inflation, CallbackInfoReturnable<BlockPos> ci) {
    if (this.toji$society) {
      // The group index is ignored and only the inflation value is passed on. The vanilla position
      // search never runs for society raids.
      ci.setReturnValue(SocietyRaids.waveSpawn((Raid) (Object) this, inflation));
    }
  }

  // Managed raider types use the society wave counts.
  @Inject(method = "getDefaultNumSpawns", at = @At("HEAD"), cancellable = true)
  private void toji$counts(
      Raid.RaiderType type, int wave, boolean bonus, CallbackInfoReturnable<Integer> ci) {
    if (this.toji$society && SocietyWaves.managed(type)) {
      // The bonus flag is dropped and 0 is always passed. Unmanaged raider types still get vanilla
      // counts, even in society raids.
      ci.setReturnValue(SocietyWaves.count(type, wave, 0));
    }
  }

  @Inject(method = "getPotentialBonusSpawns", at = @At("HEAD"), cancellable = true)
  private void toji$budget(
      Raid.RaiderType type, RandomSource random, int wave, DifficultyInstance difficulty,
      boolean extraWave, CallbackInfoReturnable<Integer> ci) {
    if (this.toji$society && SocietyWaves.managed(type)) {
      ci.setReturnValue(0); // no extra spawns for managed types
    }
  }

  @Inject(method = "spawnGroup", at = @At("TAIL"))
  private void toji$casters(BlockPos pos, CallbackInfo ci) {
    if (this.toji$society) {
      // This runs at TAIL, after the vanilla group has spawned, so casters are added at the same
      // pos and the guild is told only once the wave exists.
      SocietyRaids.addCasters((Raid) (Object) this, pos);
      GuildService.waveSpawned((Raid) (Object) this);
    }
  }
}

/*
 * Hooks the raid manager so guild code can create society raids directly, and so player-triggered
 * raid creation can reuse or promote raids. toji$guildRaid builds a raid with the next id, puts it
 * in society mode with the given site, and registers it in the shadowed map. The
 * createOrExtendRaid handlers first ask SocietyRaids for an existing raid, then pass any non-null
 * result to SocietyRaids.promote.
 */
package nl.dorranor.toji.raids.mixin;

import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.raid.Raid;
import net.minecraft.world.entity.raid.Raids;

import nl.dorranor.toji.guild.GuildRaidAccess;
import nl.dorranor.toji.raids.SocietyRaid;
import nl.dorranor.toji.raids.SocietyRaids;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Raids.class)
public abstract class RaidsMixin implements GuildRaidAccess {

  @Shadow @Final private Map<Integer, Raid> f_37951_;
  @Shadow private int f_37953_; // nextAvailableID
  @Shadow @Final private ServerLevel f_37952_;

  @Override
  public Raid toji$guildRaid(BlockPos center, long site) {
    // The pre-increment hands out the next id. For example, a counter at 7 yields id 8 and leaves
    // the counter at 8.
    Raid raid = new Raid(++this.f_37953_, this.f_37952_, center);
    raid.m_150218_(5); // Start at omen level five
    ((SocietyRaid) raid).toji$site(site);
    this.f_37951_.put(raid.m_37781_(), raid);
    ((Raids) (Object) this).m_77762_(); // Mark dirty
    return raid;
  }

  // Hand back an existing raid for this player when there is one.
  @Inject(method = "createOrExtendRaid", at = @At("HEAD"), cancellable = true)
  private void toji$reuse(ServerPlayer player, CallbackInfoReturnable<Raid> ci) {
    // A non-null result replaces vanilla creation entirely. A null result lets vanilla create or
    // extend a raid as usual.
    Raid existing = SocietyRaids.reuse(player);
    if (existing != null) {
      ci.setReturnValue(existing);
    }
  }

  // Let the returned raid be promoted for this player.
  @Inject(method = "createOrExtendRaid", at = @At("RETURN"))
  private void toji$maxOmen(ServerPlayer player, CallbackInfoReturnable<Raid> ci) {
    // Promotion is skipped whenever createOrExtendRaid yields no raid.
    if (ci.getReturnValue() != null) {
      SocietyRaids.promote(player, ci.getReturnValue());
    }
  }
}

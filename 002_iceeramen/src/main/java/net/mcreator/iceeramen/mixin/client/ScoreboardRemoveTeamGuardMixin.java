/*
 * Makes Scoreboard.removeTeam do nothing when given a null team, instead of running vanilla
 * removal on null; any non-null team goes through the vanilla code unchanged.
 */
package net.mcreator.iceeramen.mixin.client;

import net.minecraft.scoreboard.ScorePlayerTeam;
import net.minecraft.scoreboard.Scoreboard;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Scoreboard.class)
public abstract class ScoreboardRemoveTeamGuardMixin {

	@Inject(method = "removeTeam", at = @At("HEAD"), cancellable = true)
	private void iceeramen$ignoreMissingTeamRemoval(ScorePlayerTeam team, CallbackInfo ci) {
		if (team == null)
			ci.cancel();
	}
}

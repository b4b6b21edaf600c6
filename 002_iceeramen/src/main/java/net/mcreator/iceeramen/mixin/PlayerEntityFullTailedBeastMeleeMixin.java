/*
 * Lets TailedBeastMeleeSystem take over two parts of vanilla melee: it can replace the cooled
 * attack strength, and during a full attack it empties the list of entities the vanilla sweep
 * would hit.
 */
package net.mcreator.iceeramen.mixin;

import java.util.Collections;
import java.util.List;

import net.mcreator.iceeramen.systems.jutsu.TailedBeastMeleeSystem;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.player.PlayerEntity;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.world.World;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(PlayerEntity.class)
public abstract class PlayerEntityFullTailedBeastMeleeMixin {

	@Inject(method = "getCooledAttackStrength(F)F", at = @At("RETURN"), cancellable = true)
	private void iceeramen$fullContactStrength(final float adjust, final CallbackInfoReturnable<Float> callback) {
		final float strength = TailedBeastMeleeSystem.currentContactStrength((PlayerEntity) (Object) this);
		// A non-finite value, such as NaN, means no override, and the vanilla strength is
		// returned.
		if (Float.isFinite(strength))
			callback.setReturnValue(strength);
	}

	@Redirect(method = "attackTargetEntityWithCurrentItem",
			at = @At(value = "INVOKE", target = "Lnet/minecraft/world/World;getEntitiesWithinAABB(Ljava/lang/Class;Lnet/minecraft/util/math/AxisAlignedBB;)Ljava/util/List;"),
			require = 1)
	private List<LivingEntity> iceeramen$ownFullSweepGeometry(final World world, final Class<LivingEntity> type,
			final AxisAlignedBB bounds) {
		// During a full attack the vanilla sweep loop gets an empty list and hits nothing.
		// Otherwise the normal world query runs with the vanilla bounds.
		return TailedBeastMeleeSystem.isExecutingFullAttack((PlayerEntity) (Object) this)
				? Collections.emptyList()
				: world.func_217357_a(type, bounds);
	}
}

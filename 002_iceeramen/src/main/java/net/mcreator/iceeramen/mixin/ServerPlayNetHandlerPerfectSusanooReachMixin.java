/*
 * Replaces the squared distance that processUseEntity measures between player and target, so large
 * multipart bodies are measured by their shape rather than by a single point. Full tailed beast
 * bodies go to MultipartCombatTargets. A Susanoo pilot at logical stage 5, an EMS Susanoo hitbox,
 * or a shared body part whose func_70067_L is true is measured to its bounding box. Every other
 * target keeps the original getDistanceSq result.
 */
package net.mcreator.iceeramen.mixin;

import net.mcreator.iceeramen.entity.EmsUchihaSusanooHitboxEntity;
import net.mcreator.iceeramen.entity.SusanooBodyPartEntity;
import net.mcreator.iceeramen.entity.SusanooPilotEntity;
import net.mcreator.iceeramen.systems.jutsu.FullTailedBeastBodySystem;
import net.mcreator.iceeramen.systems.jutsu.FullTailedBeastPartEntity;
import net.mcreator.iceeramen.systems.jutsu.MultipartCombatTargets;
import net.mcreator.iceeramen.systems.jutsu.SummonPartEntity;
import net.minecraft.entity.Entity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.network.play.ServerPlayNetHandler;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.MathHelper;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(ServerPlayNetHandler.class)
public abstract class ServerPlayNetHandlerPerfectSusanooReachMixin {
	@Redirect(method = "processUseEntity", at = @At(
			value = "INVOKE", target = "Lnet/minecraft/entity/player/ServerPlayerEntity;getDistanceSq(Lnet/minecraft/entity/Entity;)D"))
	private double iceeramen$measurePerfectSusanooToHitbox(ServerPlayerEntity player, Entity target) {
		boolean perfectPilot = target instanceof SusanooPilotEntity
				&& ((SusanooPilotEntity) target).getLogicalStage() == 5;
		boolean emsPilotedBody = target instanceof EmsUchihaSusanooHitboxEntity
				&& ((EmsUchihaSusanooHitboxEntity) target).func_70067_L();
		boolean sharedCombatPart = (target instanceof SusanooBodyPartEntity
				|| target instanceof SummonPartEntity
				|| target instanceof FullTailedBeastPartEntity) && target.func_70067_L();
		// Checked before the three flags, so a full body always uses MultipartCombatTargets even
		// when it also matches one of them.
		if (FullTailedBeastBodySystem.isFull(target)) {
			return MultipartCombatTargets.distanceSquared(target, player.func_213303_ch());
		}
		if (!perfectPilot && !emsPilotedBody && !sharedCombatPart) {
			return player.func_70068_e(target);
		}
		return distanceSquaredToBounds(player.func_226277_ct_(), player.func_226278_cu_(),
				player.func_226281_cx_(), target.func_174813_aQ());
	}

	/**
	 * Squared gap between a point and the per-axis values func_151237_a returns for that
	 * coordinate and the box's two bounds on the same axis. For example, gaps of 3, 0 and 4 give 9
	 * + 0 + 16 = 25.
	 */
	private static double distanceSquaredToBounds(double x, double y, double z, AxisAlignedBB bounds) {
		// A null box or a NaN or infinite coordinate yields positive infinity, which is larger
		// than any finite distance the caller compares against.
		if (bounds == null || !Double.isFinite(x) || !Double.isFinite(y) || !Double.isFinite(z)) {
			return Double.POSITIVE_INFINITY;
		}
		double closestX = MathHelper.func_151237_a(x, bounds.field_72340_a, bounds.field_72336_d);
		double closestY = MathHelper.func_151237_a(y, bounds.field_72338_b, bounds.field_72337_e);
		double closestZ = MathHelper.func_151237_a(z, bounds.field_72339_c, bounds.field_72334_f);
		double dx = x - closestX;
		double dy = y - closestY;
		double dz = z - closestZ;
		return dx * dx + dy * dy + dz * dz;
	}
}

/*
 * Adjusts the camera position after vanilla computes it each frame, but only when the viewed
 * entity is a player. A priority chain picks the first source that applies: a dust beam clash
 * cinematic, then a shackling stakes cinematic, then Chidori dash smoothing for the local player,
 * and otherwise a general first-person smoothing method found by reflection. The reflective lookup
 * runs once and is cached in two static fields. If the handler class is missing, that costs one
 * failed lookup, and from then on the position is left unchanged.
 */
package net.mcreator.iceeramen.mixin.client;

import java.lang.reflect.Method;

import net.mcreator.iceeramen.client.movement.ChidoriDashClientState;
import net.mcreator.iceeramen.client.render.shackling.ShacklingStakesClientRenderer;
import net.mcreator.iceeramen.systems.jutsu.DustBeamClashClientState;
import net.minecraft.client.renderer.ActiveRenderInfo;
import net.minecraft.entity.Entity;
import net.minecraft.entity.player.PlayerEntity;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.world.IBlockReader;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ActiveRenderInfo.class)
public abstract class ActiveRenderInfoSmoothMovementMixin {
	/**
	 * Cached handler method, null both before the lookup and after a failed one. The flag below
	 * tells these two cases apart, so a failed lookup is never retried.
	 */
	@Unique private static Method iceeramen$smoothFirstPersonCameraMethod;
	@Unique private static boolean iceeramen$smoothFirstPersonCameraLookupAttempted;

	@Shadow(aliases = "field_216792_d")
	private Vector3d field_216792_d;

	@Inject(method = "update", at = @At("RETURN"))
	private void iceeramen$smoothRampCamera(IBlockReader world, Entity entity, boolean thirdPerson, boolean reverseView, float partialTicks, CallbackInfo ci) {
		if (entity instanceof PlayerEntity) {
			// Each cinematic source returns null when it is inactive, so the first non-null
			// position wins and every later step is skipped.
			Vector3d cinematicPosition = DustBeamClashClientState.getCinematicCameraPosition(partialTicks, field_216792_d);
			if (cinematicPosition != null) {
				field_216792_d = cinematicPosition;
				return;
			}

			cinematicPosition = ShacklingStakesClientRenderer.getCinematicCameraPosition(partialTicks, field_216792_d);
			if (cinematicPosition != null) {
				field_216792_d = cinematicPosition;
				return;
			}

			PlayerEntity player = (PlayerEntity) entity;
			if (ChidoriDashClientState.isSmoothingLocalPlayer(player))
				field_216792_d = ChidoriDashClientState.smoothLocalCamera(player, field_216792_d, partialTicks);
			else
				field_216792_d = iceeramen$smoothFirstPersonCamera(player, field_216792_d, partialTicks);
		}
	}

	@Unique
	private static Vector3d iceeramen$smoothFirstPersonCamera(PlayerEntity player, Vector3d targetCameraPos, float partialTicks) {
		Method method = iceeramen$getSmoothFirstPersonCameraMethod();
		if (method == null)
			return targetCameraPos;
		try {
			// Static call with no receiver, and partialTicks is autoboxed to Float. Any exception
			// or non-Vector3d result falls back to the vanilla position.
			Object result = method.invoke(null, player, targetCameraPos, partialTicks);
			return result instanceof Vector3d ? (Vector3d) result : targetCameraPos;
		} catch (Throwable ignored) {
			return targetCameraPos;
		}
	}

	@Unique
	private static Method iceeramen$getSmoothFirstPersonCameraMethod() {
		if (!iceeramen$smoothFirstPersonCameraLookupAttempted) {
			iceeramen$smoothFirstPersonCameraLookupAttempted = true;
			try {
				Class<?> handler = Class.forName("net.mcreator.iceeramen.client.movement.ShinobiSmoothMovementClientHandler");
				iceeramen$smoothFirstPersonCameraMethod = handler.getMethod(
						"smoothFirstPersonCamera",
						PlayerEntity.class,
						Vector3d.class,
						float.class
				);
			} catch (Throwable ignored) {
				iceeramen$smoothFirstPersonCameraMethod = null;
			}
		}
		return iceeramen$smoothFirstPersonCameraMethod;
	}
}

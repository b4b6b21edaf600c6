/*
 * Gives ClientWorld a func_242415_f that takes the angle computed from func_230315_m_ and
 * func_241851_ab and returns it only after ItachiNightMissionClientAppearance.adjustCelestialAngle
 * has applied partialTicks.
 */
package net.mcreator.iceeramen.mixin.client;

import net.mcreator.iceeramen.client.render.mission.ItachiNightMissionClientAppearance;
import net.minecraft.client.world.ClientWorld;

import org.spongepowered.asm.mixin.Mixin;

@Mixin(ClientWorld.class)
public abstract class ClientWorldMissionNightMixin {

	public float func_242415_f(float partialTicks) {
		ClientWorld world = ClientWorld.class.cast(this);
		float actualAngle = world.func_230315_m_().func_236032_b_(world.func_241851_ab());
		return ItachiNightMissionClientAppearance.adjustCelestialAngle(world, actualAngle, partialTicks);
	}
}

package net.mcreator.iceeramen.entity.renderer;

import net.mcreator.iceeramen.systems.jutsu.AshPileBurningProjectiles;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Draws the Ash Pile Burning projectile as its item sprite.
 */
@OnlyIn(Dist.CLIENT)
public class AshPileBurningRenderer {
	public static class ModelRegisterHandler extends IceeSpriteProjectileRenderer.SpriteHandler {
		public ModelRegisterHandler() {
			super(AshPileBurningProjectiles.ASH_PILE_BURNING);
		}
	}
}

package net.mcreator.iceeramen.entity.renderer;

import net.mcreator.iceeramen.systems.jutsu.KaguyaProjectiles;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Draws the all-killing ash bone projectile as its item sprite.
 */
@OnlyIn(Dist.CLIENT)
public class AllKillingAshBonesRenderer {
	public static class ModelRegisterHandler extends IceeSpriteProjectileRenderer.SpriteHandler {
		public ModelRegisterHandler() {
			super(KaguyaProjectiles.ASH_KILLING_BONE);
		}
	}
}

package net.mcreator.iceeramen.entity.renderer;

import net.mcreator.iceeramen.systems.jutsu.SixPathsProjectiles;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Draws the first six paths cycle projectile as its item sprite.
 */
@OnlyIn(Dist.CLIENT)
public class SixPathsCycleRenderer {
	public static class ModelRegisterHandler extends IceeSpriteProjectileRenderer.SpriteHandler {
		public ModelRegisterHandler() {
			super(SixPathsProjectiles.SIX_PATH_CYCLE);
		}
	}
}

/*
 * Client-only class with no state or methods of its own; its nested handler's constructor passes
 * SixPathsProjectiles.TRUTH_SEEKING_SHIELD to the shared
 * IceeSpriteProjectileRenderer.SpriteHandler base.
 */
package net.mcreator.iceeramen.entity.renderer;

import net.mcreator.iceeramen.systems.jutsu.SixPathsProjectiles;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Draws the truth-seeking shield projectile as its item sprite.
 */
@OnlyIn(Dist.CLIENT)
public class TruthSeekingShieldRenderer {
	public static class ModelRegisterHandler extends IceeSpriteProjectileRenderer.SpriteHandler {
		public ModelRegisterHandler() {
			super(SixPathsProjectiles.TRUTH_SEEKING_SHIELD);
		}
	}
}

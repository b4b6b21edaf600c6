/*
 * The nested handler passes the breakthrough projectile constant to the shared sprite projectile
 * handler, which does the drawing.
 */
package net.mcreator.iceeramen.entity.renderer;

import net.mcreator.iceeramen.systems.jutsu.BreakthroughProjectiles;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Draws the great breakthrough projectile as its item sprite.
 */
@OnlyIn(Dist.CLIENT)
public class BreakthroughRenderer {
	public static class ModelRegisterHandler extends IceeSpriteProjectileRenderer.SpriteHandler {
		public ModelRegisterHandler() {
			// Swapping this constant is the one change needed to point the inherited sprite
			// handling at a different projectile.
			super(BreakthroughProjectiles.BREAKTHROUGH);
		}
	}
}

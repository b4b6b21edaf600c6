/*
 * The nested handler passes the Chinoike blood dragon projectile constant to the shared sprite
 * projectile handler, which draws it.
 */
package net.mcreator.iceeramen.entity.renderer;

import net.mcreator.iceeramen.systems.jutsu.ChinoikeProjectiles;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Draws the Chinoike blood dragon as its item sprite.
 */
@OnlyIn(Dist.CLIENT)
public class BloodDragonRenderer {
	public static class ModelRegisterHandler extends IceeSpriteProjectileRenderer.SpriteHandler {
		public ModelRegisterHandler() {
			// Only this argument ties the inherited sprite handling to the blood dragon; the outer
			// class holds no code of its own.
			super(ChinoikeProjectiles.BLOOD_DRAGON);
		}
	}
}

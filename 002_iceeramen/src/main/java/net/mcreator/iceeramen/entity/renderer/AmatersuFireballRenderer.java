/*
 * The nested handler passes the Amaterasu fireball projectile constant up to the shared sprite
 * projectile handler, which does all the work.
 */
package net.mcreator.iceeramen.entity.renderer;

import net.mcreator.iceeramen.systems.jutsu.AmaterasuProjectiles;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Draws the Amaterasu fireball as its item sprite.
 */
@OnlyIn(Dist.CLIENT)
public class AmatersuFireballRenderer {
	public static class ModelRegisterHandler extends IceeSpriteProjectileRenderer.SpriteHandler {
		public ModelRegisterHandler() {
			// This constant is the only thing that sets which projectile the inherited handler
			// serves; the outer class adds nothing.
			super(AmaterasuProjectiles.AMATERASU_FIREBALL);
		}
	}
}

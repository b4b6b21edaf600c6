/*
 * Ties the green multi rasenshuriken projectile type to the shared item-sprite projectile
 * renderer.
 */
package net.mcreator.iceeramen.entity.renderer;

import net.mcreator.iceeramen.systems.jutsu.RasenshurikenProjectiles;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Draws the green multi rasenshuriken as its item sprite.
 */
@OnlyIn(Dist.CLIENT)
public class RasenshurikenGreenMultiRenderer {
	/**
	 * Supplies only the entity type to the sprite handler base and adds no behaviour.
	 */
	public static class ModelRegisterHandler extends IceeSpriteProjectileRenderer.SpriteHandler {
		public ModelRegisterHandler() {
			super(RasenshurikenProjectiles.GREEN_MULTI);
		}
	}
}

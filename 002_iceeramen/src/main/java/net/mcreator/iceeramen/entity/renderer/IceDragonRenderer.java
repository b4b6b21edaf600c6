/*
 * Ties the ice dragon projectile type to the shared item-sprite projectile renderer.
 */
package net.mcreator.iceeramen.entity.renderer;

import net.mcreator.iceeramen.systems.jutsu.IceDragonProjectiles;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Draws the ice dragon as its item sprite.
 */
@OnlyIn(Dist.CLIENT)
public class IceDragonRenderer {
	/**
	 * Supplies only the entity type to the sprite handler base and adds no behaviour.
	 */
	public static class ModelRegisterHandler extends IceeSpriteProjectileRenderer.SpriteHandler {
		public ModelRegisterHandler() {
			super(IceDragonProjectiles.ICE_DRAGON);
		}
	}
}

/*
 * Ties the rending slash projectile type to the shared item-sprite projectile renderer.
 */
package net.mcreator.iceeramen.entity.renderer;

import net.mcreator.iceeramen.systems.jutsu.RendingSlashProjectiles;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Draws the rending slash projectile as its item sprite.
 */
@OnlyIn(Dist.CLIENT)
public class RendingSlashRenderer {
	/**
	 * Supplies only the entity type to the sprite handler base and adds no behaviour of its own.
	 */
	public static class ModelRegisterHandler extends IceeSpriteProjectileRenderer.SpriteHandler {
		public ModelRegisterHandler() {
			super(RendingSlashProjectiles.RENDING_SLASH);
		}
	}
}

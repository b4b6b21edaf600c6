/*
 * Ties the thrown shuriken projectile type to the shared item-sprite projectile renderer.
 */
package net.mcreator.iceeramen.entity.renderer;

import net.mcreator.iceeramen.systems.weapons.ThrownWeaponProjectiles;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Draws the thrown shuriken as its item sprite.
 */
@OnlyIn(Dist.CLIENT)
public class ShurikenRenderer {
	/**
	 * Supplies only the entity type to the sprite handler base and adds no behaviour.
	 */
	public static class ModelRegisterHandler extends IceeSpriteProjectileRenderer.SpriteHandler {
		public ModelRegisterHandler() {
			super(ThrownWeaponProjectiles.SHURIKEN);
		}
	}
}

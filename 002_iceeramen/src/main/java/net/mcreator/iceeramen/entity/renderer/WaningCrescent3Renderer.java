package net.mcreator.iceeramen.entity.renderer;

import net.mcreator.iceeramen.systems.weapons.MoonWeaponProjectiles;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Draws the third waning crescent moon projectile as its item sprite.
 */
@OnlyIn(Dist.CLIENT)
public class WaningCrescent3Renderer {
	public static class ModelRegisterHandler extends IceeSpriteProjectileRenderer.SpriteHandler {
		public ModelRegisterHandler() {
			super(MoonWeaponProjectiles.WANING_CRESCENT_3);
		}
	}
}

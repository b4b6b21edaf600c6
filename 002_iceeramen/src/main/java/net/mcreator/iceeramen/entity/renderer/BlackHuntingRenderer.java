package net.mcreator.iceeramen.entity.renderer;

import net.mcreator.iceeramen.systems.jutsu.StormJutsuProjectiles;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Draws the black hunting storm projectile as its item sprite.
 */
@OnlyIn(Dist.CLIENT)
public class BlackHuntingRenderer {
	public static class ModelRegisterHandler extends IceeSpriteProjectileRenderer.SpriteHandler {
		public ModelRegisterHandler() {
			super(StormJutsuProjectiles.BLACK_HUNTING);
		}
	}
}

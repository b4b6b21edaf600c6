package net.mcreator.iceeramen.entity.renderer;

import net.mcreator.iceeramen.systems.jutsu.CrystalJutsuProjectiles;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Draws the crimson fruit crystal projectile as its item sprite.
 */
@OnlyIn(Dist.CLIENT)
public class CrimsonFruitRenderer {
	public static class ModelRegisterHandler extends IceeSpriteProjectileRenderer.SpriteHandler {
		public ModelRegisterHandler() {
			super(CrystalJutsuProjectiles.CRIMSON_FRUIT);
		}
	}
}

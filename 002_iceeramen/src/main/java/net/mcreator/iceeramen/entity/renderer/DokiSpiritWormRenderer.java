package net.mcreator.iceeramen.entity.renderer;

import net.mcreator.iceeramen.systems.jutsu.DokiRevolt;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Draws the Doki spirit worm as its item sprite.
 */
@OnlyIn(Dist.CLIENT)
public class DokiSpiritWormRenderer {
	public static class ModelRegisterHandler extends IceeSpriteProjectileRenderer.SpriteHandler {
		public ModelRegisterHandler() {
			super(DokiRevolt.WORM);
		}
	}
}

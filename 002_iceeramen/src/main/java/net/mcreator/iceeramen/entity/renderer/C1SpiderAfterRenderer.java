package net.mcreator.iceeramen.entity.renderer;

import net.mcreator.iceeramen.systems.jutsu.C1SpidersProjectiles;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Draws the C1 clay spider after it splits as its item sprite.
 */
@OnlyIn(Dist.CLIENT)
public class C1SpiderAfterRenderer {
	public static class ModelRegisterHandler extends IceeSpriteProjectileRenderer.SpriteHandler {
		public ModelRegisterHandler() {
			super(C1SpidersProjectiles.C1_SPIDER_AFTER);
		}
	}
}

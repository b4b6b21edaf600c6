package net.mcreator.iceeramen.entity.renderer;

import net.mcreator.iceeramen.systems.jutsu.C1BirdsProjectiles;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Draws the C1 clay birds as its item sprite.
 */
@OnlyIn(Dist.CLIENT)
public class C1BirdsRenderer {
	public static class ModelRegisterHandler extends IceeSpriteProjectileRenderer.SpriteHandler {
		public ModelRegisterHandler() {
			super(C1BirdsProjectiles.C1_BIRDS);
		}
	}
}

/*
 * Client-only class with no state or methods of its own; its nested handler's constructor passes
 * WoodDragonProjectiles.REGULAR_WOOD_DRAGON to the shared
 * IceeSpriteProjectileRenderer.SpriteHandler base.
 */
package net.mcreator.iceeramen.entity.renderer;

import net.mcreator.iceeramen.systems.jutsu.WoodDragonProjectiles;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Draws the wood dragon as its item sprite.
 */
@OnlyIn(Dist.CLIENT)
public class WoodDragonRenderer {
	public static class ModelRegisterHandler extends IceeSpriteProjectileRenderer.SpriteHandler {
		public ModelRegisterHandler() {
			super(WoodDragonProjectiles.REGULAR_WOOD_DRAGON);
		}
	}
}

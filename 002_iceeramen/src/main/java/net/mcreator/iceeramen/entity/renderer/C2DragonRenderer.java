package net.mcreator.iceeramen.entity.renderer;

import net.mcreator.iceeramen.systems.jutsu.C2DragonProjectiles;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Draws the C2 clay dragon as its item sprite.
 */
@OnlyIn(Dist.CLIENT)
public class C2DragonRenderer {
	public static class ModelRegisterHandler extends IceeSpriteProjectileRenderer.SpriteHandler {
		public ModelRegisterHandler() {
			super(C2DragonProjectiles.C2_DRAGON);
		}
	}
}

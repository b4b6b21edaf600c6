package net.mcreator.iceeramen.entity.renderer;

import net.mcreator.iceeramen.systems.jutsu.KikaichuSphereProjectiles;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Draws the bug of the kikaichu sphere as its item sprite.
 */
@OnlyIn(Dist.CLIENT)
public class KikaichuSphereBugRenderer {
	public static class ModelRegisterHandler extends IceeSpriteProjectileRenderer.SpriteHandler {
		public ModelRegisterHandler() {
			super(KikaichuSphereProjectiles.KIKAICHU_SPHERE_BUG);
		}
	}
}

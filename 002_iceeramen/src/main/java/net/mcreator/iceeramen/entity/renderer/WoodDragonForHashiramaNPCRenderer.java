package net.mcreator.iceeramen.entity.renderer;

import net.mcreator.iceeramen.systems.jutsu.WoodDragonProjectiles;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Draws the wood dragon cast by the Hashirama NPC as its item sprite.
 */
@OnlyIn(Dist.CLIENT)
public class WoodDragonForHashiramaNPCRenderer {
	public static class ModelRegisterHandler extends IceeSpriteProjectileRenderer.SpriteHandler {
		public ModelRegisterHandler() {
			super(WoodDragonProjectiles.HASHIRAMA_WOOD_DRAGON);
		}
	}
}

/*
 * The nested handler gives the bedrock coffin projectile from the mud jutsu set to the shared
 * sprite projectile handler.
 */
package net.mcreator.iceeramen.entity.renderer;

import net.mcreator.iceeramen.systems.jutsu.MudJutsuProjectiles;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Draws the bedrock coffin projectile as its item sprite.
 */
@OnlyIn(Dist.CLIENT)
public class BedrockCoffinRenderer {
	public static class ModelRegisterHandler extends IceeSpriteProjectileRenderer.SpriteHandler {
		public ModelRegisterHandler() {
			// Each sprite renderer in this package differs only in the constant passed here, so
			// pointing it elsewhere retargets this handler.
			super(MudJutsuProjectiles.BEDROCK_COFFIN);
		}
	}
}

/*
 * Registers the renderer for the Fire Release VFX entity and draws only VFX type 0, by passing the
 * entity's interpolated position, as a camera offset, to the great fireball impact renderer.
 */
package net.mcreator.iceeramen.entity.renderer;

import com.mojang.blaze3d.matrix.MatrixStack;

import net.mcreator.iceeramen.entity.FireStyleVfxEntity;
import net.minecraft.client.renderer.IRenderTypeBuffer;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererManager;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.ModelRegistryEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.client.registry.RenderingRegistry;

/**
 * Client registration and renderer for the Fire Release VFX entity.
 */
@OnlyIn(Dist.CLIENT)
public class FireStyleVfxRenderer
{
	public static class ModelRegisterHandler
	{
		@SubscribeEvent
		@OnlyIn(Dist.CLIENT)
		public void registerModels(ModelRegistryEvent event)
		{
			// Bound during the model registry event, so the renderer is in place before any Fire
			// Release VFX entity is drawn.
			RenderingRegistry.registerEntityRenderingHandler(FireStyleVfxEntity.entity,
					renderManager -> new CustomRender(renderManager));
		}
	}

	@OnlyIn(Dist.CLIENT)
	public static class CustomRender extends EntityRenderer<FireStyleVfxEntity.CustomEntity>
	{
		public CustomRender(EntityRendererManager renderManager)
		{
			super(renderManager);
			// A shadow size of zero turns off the ground shadow under the effect.
			this.field_76989_e = 0f;
		}

		/**
		 * Only VFX type 0 is drawn here, handed to the great fireball impact renderer with the
		 * camera position relative to the entity.
		 */
		@Override
		public void func_225623_a_(FireStyleVfxEntity.CustomEntity entityIn, float entityYaw, float partialTicks,
				MatrixStack matrixStackIn, IRenderTypeBuffer bufferIn, int packedLightIn)
		{
			if (entityIn.getVfxType() != 0)
			{
				return;
			}
			// Blends last tick's position with the current one by partialTicks, so the effect
			// follows the entity smoothly between ticks.
			Vector3d renderPos = new Vector3d(
					MathHelper.func_219803_d(partialTicks, entityIn.field_70142_S, entityIn.func_226277_ct_()),
					MathHelper.func_219803_d(partialTicks, entityIn.field_70137_T, entityIn.func_226278_cu_()),
					MathHelper.func_219803_d(partialTicks, entityIn.field_70136_U, entityIn.func_226281_cx_()));
			// The camera's world position minus the entity's position gives the camera's offset
			// from the effect's origin.
			Vector3d camera = this.field_76990_c.field_217783_c
					.func_216785_c().func_178788_d(renderPos);
			GreatFireballImpactRenderer.render(entityIn, camera, matrixStackIn, bufferIn,
					packedLightIn, partialTicks);
		}

		@Override
		public ResourceLocation func_110775_a(FireStyleVfxEntity.CustomEntity entity)
		{
			// The entity texture is the fireball colour ramp, since the impact renderer does the
			// actual drawing.
			return GreatFireballCel.RAMP;
		}
	}
}

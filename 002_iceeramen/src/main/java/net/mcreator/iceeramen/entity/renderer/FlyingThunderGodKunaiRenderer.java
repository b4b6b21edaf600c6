/*
 * Draws the Hiraishin kunai projectile with a standalone baked model, not an item, through the
 * item renderer on the block atlas. Registration adds that model to loading and binds the
 * renderer. The first model bake then logs whether the model came out as a real model or as the
 * missing model. While the kunai is moving, the model points along its velocity; otherwise it uses
 * the interpolated yaw and pitch of the entity.
 */
package net.mcreator.iceeramen.entity.renderer;

import com.mojang.blaze3d.matrix.MatrixStack;
import com.mojang.blaze3d.vertex.IVertexBuilder;

import net.mcreator.iceeramen.systems.jutsu.FlyingThunderGodKunaiProjectile;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.IRenderTypeBuffer;
import net.minecraft.client.renderer.ItemRenderer;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererManager;
import net.minecraft.client.renderer.model.IBakedModel;
import net.minecraft.client.renderer.texture.AtlasTexture;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.item.ItemStack;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.util.math.vector.Vector3f;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.ModelBakeEvent;
import net.minecraftforge.client.event.ModelRegistryEvent;
import net.minecraftforge.client.model.ModelLoader;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.client.registry.RenderingRegistry;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Renders the flying Hiraishin kunai from its special model. After model baking, it logs once
 * whether that model baked or was left as the missing model.
 */
@OnlyIn(Dist.CLIENT)
public final class FlyingThunderGodKunaiRenderer
{
	private static final Logger LOGGER = LogManager.getLogger();
	/**
	 * Registered as a special model in registerModels, so it is loaded and baked even though no
	 * item refers to it.
	 */
	public static final ResourceLocation KUNAI_MODEL = new ResourceLocation("iceeramen",
			"namikaze/hiraishin_kunai");
	/**
	 * Static flag that limits the bake check to the first model bake event, since a bake also runs
	 * on each resource reload.
	 */
	private static boolean modelHealthLogged;

	private FlyingThunderGodKunaiRenderer()
	{
	}

	public static final class ModelRegisterHandler
	{
		@SubscribeEvent
		public void registerModels(ModelRegistryEvent event)
		{
			ModelLoader.addSpecialModel(KUNAI_MODEL);
			RenderingRegistry.registerEntityRenderingHandler(FlyingThunderGodKunaiProjectile.TYPE,
					manager -> new KunaiRenderer(manager));
		}

		@SubscribeEvent
		public void verifyBakedModel(ModelBakeEvent event)
		{
			if (modelHealthLogged)
			{
				return;
			}
			modelHealthLogged = true;
			IBakedModel baked = Minecraft.func_71410_x().func_209506_al().getModel(KUNAI_MODEL);
			IBakedModel missing = event.getModelManager().func_174951_a();
			// Counts as a failure if the lookup returns nothing, returns the missing model, or
			// returns a model other than the one in the bake event's registry.
			if (baked == null || baked == missing || event.getModelRegistry().get(KUNAI_MODEL) != baked)
			{
				LOGGER.error("Namikaze kunai model did not bake at {}", KUNAI_MODEL);
				return;
			}
			LOGGER.info("Verified Namikaze kunai baked model {}", KUNAI_MODEL);
		}
	}

	private static final class KunaiRenderer extends EntityRenderer<FlyingThunderGodKunaiProjectile>
	{
		private static final float MODEL_SCALE = 1.35f;

		private KunaiRenderer(EntityRendererManager manager)
		{
			super(manager);
		}

		@Override
		public void func_225623_a_(FlyingThunderGodKunaiProjectile kunai, float entityYaw, float partialTicks,
				MatrixStack matrices, IRenderTypeBuffer buffers, int light)
		{
			Vector3d motion = kunai.func_213322_ci();
			float yaw = MathHelper.func_219799_g(partialTicks, kunai.field_70126_B, kunai.field_70177_z);
			float pitch = MathHelper.func_219799_g(partialTicks, kunai.field_70127_C, kunai.field_70125_A);
			// While moving, orient the kunai along its motion instead of its stored rotation.
			if (motion.func_189985_c() > 1.0E-8D)
			{
				double horizontal = Math.sqrt(motion.field_72450_a * motion.field_72450_a + motion.field_72449_c * motion.field_72449_c);
				// Yaw is atan2(x, z) in degrees; motion (0, 0, 1) gives 0 and motion (1, 0, 0)
				// gives 90.
				yaw = (float) (MathHelper.func_181159_b(motion.field_72450_a, motion.field_72449_c) * (180D / Math.PI));
				// Pitch is the climb angle above the horizontal plane; motion (1, 0, 1) has
				// horizontal length 1.414, and y = 1.414 gives a pitch of 45.
				pitch = (float) (MathHelper.func_181159_b(motion.field_72448_b, horizontal) * (180D / Math.PI));
			}
			Minecraft minecraft = Minecraft.func_71410_x();
			IBakedModel model = minecraft.func_209506_al().getModel(KUNAI_MODEL);
			ItemRenderer itemRenderer = minecraft.func_175599_af();
			matrices.func_227860_a_();
			matrices.func_227863_a_(Vector3f.field_229181_d_.func_229187_a_(yaw));
			// After the yaw turn, tilting by 90 minus pitch about X lays the model along the
			// flight line, so a level flight (pitch 0) tilts it a full 90 degrees.
			matrices.func_227863_a_(Vector3f.field_229179_b_.func_229187_a_(90.0F - pitch));
			matrices.func_227862_a_(MODEL_SCALE, MODEL_SCALE, MODEL_SCALE);
			// Applied after scaling, so this offset is in model units; it moves the model's pivot
			// onto the entity's position.
			matrices.func_227861_a_(-0.5D, -0.6D, -0.6D);
			RenderType layer = RenderType.func_228640_c_(AtlasTexture.field_110575_b);
			// Gets the buffer for item rendering on the block atlas layer, without enchantment
			// glint.
			IVertexBuilder vertices = ItemRenderer.func_229113_a_(buffers, layer, true, false);
			// An empty stack is passed because the geometry comes only from the baked special
			// model.
			itemRenderer.func_229114_a_(model, ItemStack.field_190927_a, light, OverlayTexture.field_229196_a_,
					matrices, vertices);
			matrices.func_227865_b_();
			super.func_225623_a_(kunai, entityYaw, partialTicks, matrices, buffers, light);
		}

		@Override
		public ResourceLocation func_110775_a(FlyingThunderGodKunaiProjectile kunai)
		{
			// The block atlas is used because the baked model's quads sample it.
			return AtlasTexture.field_110575_b;
		}
	}
}

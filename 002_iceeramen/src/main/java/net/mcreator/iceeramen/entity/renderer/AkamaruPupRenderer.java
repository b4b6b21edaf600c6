package net.mcreator.iceeramen.entity.renderer;

import com.mojang.blaze3d.matrix.MatrixStack;

import net.mcreator.iceeramen.client.render.geo.GeoAnimationPlayback;
import net.mcreator.iceeramen.client.render.jutsu.AkamaruPupHeadAnchor;
import net.mcreator.iceeramen.client.render.geo.GeoModelAsset;
import net.mcreator.iceeramen.client.render.geo.GeoModelRenderer;
import net.mcreator.iceeramen.systems.jutsu.AkamaruPupEntity;
import net.mcreator.iceeramen.systems.jutsu.AkamaruPupRig;
import net.mcreator.iceeramen.systems.jutsu.AnimalPose;
import net.minecraft.client.renderer.IRenderTypeBuffer;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererManager;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.entity.LivingEntity;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.vector.Vector3f;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.ModelRegistryEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.client.registry.RenderingRegistry;

/**
 * Draws Akamaru as a pup: the pup asset posed by the entity's clip, on its owner's head while it
 * rides, white or red (after the Soldier Pill), and nothing while the pup is hidden inside the Beast Clone.
 */
@OnlyIn(Dist.CLIENT)
public class AkamaruPupRenderer extends EntityRenderer<AkamaruPupEntity> {
	public static final ResourceLocation TEXTURE = new ResourceLocation("iceeramen", "textures/entities/" + AkamaruPupRig.ASSET + ".png");
	public static final ResourceLocation RED_TEXTURE = new ResourceLocation("iceeramen", "textures/entities/" + AkamaruPupRig.ASSET + "_red.png");
	private static final GeoModelAsset MODEL = GeoModelAsset.staticModel(
			new ResourceLocation("iceeramen", "geo/" + AkamaruPupRig.ASSET + ".geo.json"), AkamaruPupRig.GEOMETRY_ID);

	public static class ModelRegisterHandler {
		@SubscribeEvent
		@OnlyIn(Dist.CLIENT)
		public void registerModels(ModelRegistryEvent event) {
			RenderingRegistry.registerEntityRenderingHandler(AkamaruPupEntity.TYPE, AkamaruPupRenderer::new);
		}
	}

	public AkamaruPupRenderer(EntityRendererManager manager) {
		super(manager);
		this.field_76989_e = 0.0F;
	}

	@Override
	public ResourceLocation func_110775_a(AkamaruPupEntity entity) {
		return entity.status().red ? RED_TEXTURE : TEXTURE;
	}

	@Override
	public void func_225623_a_(AkamaruPupEntity entity, float yaw, float partialTicks, MatrixStack stack, IRenderTypeBuffer buffer, int light) {
		// No pose means the asset could not be loaded; the rig has already said so once.
		AnimalPose.Sample pose = entity.pose(partialTicks);
		if (entity.status().hidden || pose == null)
			return;
		stack.func_227860_a_();
		try {
			// Riding, the pup sits on the owner's head as this client poses it, blended through the hops.
			double ride = entity.rideWeight(partialTicks);
			LivingEntity owner = entity.ownerLiving();
			if (ride > 0.0D && owner != null) {
				double[] head = AkamaruPupHeadAnchor.frame(owner, partialTicks);
				stack.func_227861_a_(ride * (head[0] - MathHelper.func_219803_d(partialTicks, entity.field_70169_q, entity.func_226277_ct_())),
						ride * (head[1] - MathHelper.func_219803_d(partialTicks, entity.field_70167_r, entity.func_226278_cu_())),
						ride * (head[2] - MathHelper.func_219803_d(partialTicks, entity.field_70166_s, entity.func_226281_cx_())));
			}
			stack.func_227863_a_(Vector3f.field_229181_d_.func_229187_a_(-entity.renderYaw(partialTicks)));
			float s = (float) AkamaruPupRig.SCALE;
			// Same flipped model space as the summoned animals: scale, then lift 1.5 model units.
			stack.func_227862_a_(s, -s, -s);
			stack.func_227861_a_(0.0D, -1.5D, 0.0D);
			GeoModelRenderer.INSTANCE.sample(MODEL, GeoAnimationPlayback.staticPose(), AnimalSummonRenderer.options(pose))
					.render(stack, buffer.getBuffer(RenderType.func_228640_c_(func_110775_a(entity))), light, OverlayTexture.field_229196_a_, 1.0F, 1.0F, 1.0F, 1.0F);
		} finally {
			stack.func_227865_b_();
		}
		super.func_225623_a_(entity, yaw, partialTicks, stack, buffer, light);
	}
}

/*
 * Draws the two clay entities, the spider and the bird, by sampling animated geo models and
 * rendering them into entity cutout buffers. ModelRegisterHandler binds both renderers when
 * ModelRegistryEvent fires. A landed spider takes a static pose with bone rotations from the
 * procedural gait in scuttle. An airborne spider or any bird plays its fall clip, offset by slot.
 * A lit fuse makes the spider swell and adds a second full-light pass. Each render pushes the
 * matrix stack and pops it in a finally block, so a GeoAssetException is reported without leaving
 * the stack unbalanced.
 */
package net.mcreator.iceeramen.entity.renderer;

import com.mojang.blaze3d.matrix.MatrixStack;

import java.util.HashMap;
import java.util.Map;

import net.mcreator.iceeramen.client.render.geo.GeoAnimationPlayback;
import net.mcreator.iceeramen.client.render.geo.GeoAssetException;
import net.mcreator.iceeramen.client.render.geo.GeoBonePose;
import net.mcreator.iceeramen.client.render.geo.GeoModelAsset;
import net.mcreator.iceeramen.client.render.geo.GeoModelRenderer;
import net.mcreator.iceeramen.client.render.geo.GeoRenderOptions;
import net.mcreator.iceeramen.client.render.geo.GeoRenderSnapshot;
import net.mcreator.iceeramen.systems.jutsu.ExplosionC1BirdEntity;
import net.mcreator.iceeramen.systems.jutsu.ExplosionC1Entities;
import net.mcreator.iceeramen.systems.jutsu.ExplosionC1Math;
import net.mcreator.iceeramen.systems.jutsu.ExplosionC1SpiderEntity;
import net.minecraft.client.renderer.IRenderTypeBuffer;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererManager;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.vector.Vector3f;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.ModelRegistryEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.client.registry.RenderingRegistry;

@OnlyIn(Dist.CLIENT)
public final class ExplosionC1Renderers {
	private static final ResourceLocation SPIDER_TEXTURE = new ResourceLocation("iceeramen",
			"textures/entities/clay_spider.png");
	/**
	 * Pairs the geometry file, the geometry id inside it and the animation file; it is sampled
	 * again on every frame.
	 */
	private static final GeoModelAsset SPIDER_ASSET = GeoModelAsset.animatedModel(
			new ResourceLocation("iceeramen", "geo/clay_spider.geo.json"),
			"geometry.clay_spider",
			new ResourceLocation("iceeramen", "animations/clay_spider.animation.json"));
	private static final String SPIDER_FALL_CLIP = "animation.clay_spider.fall";
	/**
	 * Base uniform scale; the fuse swell multiplies it each frame.
	 */
	private static final float SPIDER_SCALE = 0.55F;

	private static final ResourceLocation BIRD_TEXTURE = new ResourceLocation("iceeramen",
			"textures/entities/deidara_c1_bird.png");
	private static final GeoModelAsset BIRD_ASSET = GeoModelAsset.animatedModel(
			new ResourceLocation("iceeramen", "geo/deidara_c1_bird.geo.json"),
			"geometry.deidara_c1_bird",
			new ResourceLocation("iceeramen", "animations/deidara_c1_bird.animation.json"));
	private static final String BIRD_FALL_CLIP = "animation.deidara_c1_bird.fall";
	/**
	 * The centre offset below is applied after this scale, so 6.5 pixels becomes 6.5 / 16 * 0.7 ≈
	 * 0.284 blocks.
	 */
	private static final float BIRD_SCALE = 0.7F;
	// Authored body centre of the bird model, in model pixels.
	private static final double BIRD_CENTER_Y = 6.5;
	private static final double BIRD_CENTER_Z = 0.4;
	// Added to the entity pitch before the model is tilted.
	private static final float BIRD_CLIP_PITCH_CORRECTION = 14.0F;
	/**
	 * Amplitudes given to the gait maths, multiplied by the stride, so they reach 16 and 14
	 * degrees only at stride 1.
	 */
	private static final float LEG_SWING_DEGREES = 16.0F;
	private static final float LEG_LIFT_DEGREES = 14.0F;

	// Bone-name tables for the scuttle gait, indexed [leg - 1].
	private static final String[] LEG_UPPER_LEFT = legBones("left", "upper");
	private static final String[] LEG_LOWER_LEFT = legBones("left", "lower");
	private static final String[] LEG_UPPER_RIGHT = legBones("right", "upper");
	private static final String[] LEG_LOWER_RIGHT = legBones("right", "lower");

	/**
	 * Builds four names in leg order, for example legBones("left", "upper")[0] is
	 * "leg_left_1_upper". Doing it once keeps string building out of the per-frame gait.
	 */
	private static String[] legBones(String side, String part) {
		String[] names = new String[4];
		for (int leg = 1; leg <= 4; leg++) {
			names[leg - 1] = "leg_" + side + "_" + leg + "_" + part;
		}
		return names;
	}

	private ExplosionC1Renderers() {
	}

	/**
	 * registerModels is an instance method, so an instance of this class must be registered on the
	 * bus that fires ModelRegistryEvent.
	 */
	public static final class ModelRegisterHandler {
		@SubscribeEvent
		public void registerModels(ModelRegistryEvent event) {
			RenderingRegistry.registerEntityRenderingHandler(ExplosionC1Entities.SPIDER,
					manager -> new SpiderRenderer(manager));
			RenderingRegistry.registerEntityRenderingHandler(ExplosionC1Entities.BIRD,
					manager -> new BirdRenderer(manager));
		}
	}

	private static final class SpiderRenderer extends EntityRenderer<ExplosionC1SpiderEntity> {
		private SpiderRenderer(EntityRendererManager manager) {
			super(manager);
			// Shadow radius for the spider.
			this.field_76989_e = 0.22F;
		}

		@Override
		public void func_225623_a_(ExplosionC1SpiderEntity spider, float entityYaw, float partialTicks, MatrixStack matrices,
				IRenderTypeBuffer buffers, int packedLight) {
			// Age in ticks plus the partial tick, so the sine-driven effects move smoothly between
			// ticks.
			float age = spider.field_70173_aa + partialTicks;
			float fuse = spider.getFuseProgress(partialTicks);
			matrices.func_227860_a_();
			try {
				float yaw = MathHelper.func_219805_h(partialTicks, spider.field_70126_B, spider.field_70177_z);
				// The yaw is negated about the vertical axis so the model turns the same way as
				// the entity.
				matrices.func_227863_a_(Vector3f.field_229181_d_.func_229187_a_(-yaw));
				// A lit fuse makes the spider swell and wobble faster as it burns down.
				float swell = spider.isFuseLit() ? 1.0F + fuse * (0.10F + 0.08F * MathHelper.func_76126_a(
						age * (1.4F + fuse * 2.2F))) : 1.0F;
				// With the fuse fully burned (fuse = 1), swell ranges from 1.02 to 1.18, so scale
				// ranges from about 0.561 to 0.649. An unlit spider keeps 0.55.
				float scale = SPIDER_SCALE * swell;
				matrices.func_227862_a_(scale, scale, scale);
				// Flips Y and Z. The -1.5 translate that follows then moves the model up by 1.5
				// scaled units in the unflipped frame.
				matrices.func_227862_a_(1.0F, -1.0F, -1.0F);
				matrices.func_227861_a_(0.0, -1.5, 0.0);
				GeoAnimationPlayback playback;
				GeoRenderOptions options;
				if (spider.isLanded()) {
					// Landed: static pose driven by the procedural scuttle gait.
					playback = GeoAnimationPlayback.staticPose();
					options = scuttle(spider, partialTicks);
				} else {
					// Airborne: the fall clip, offset per slot so spiders of one volley are out of step.
					playback = GeoAnimationPlayback.clip(SPIDER_FALL_CLIP,
							age / 20.0 + spider.getSlot() * 0.31);
					options = GeoRenderOptions.defaults();
				}
				// This inner try catches only asset failures, so the outer finally still pops the
				// stack.
				try {
					GeoRenderSnapshot snapshot = GeoModelRenderer.INSTANCE.sample(SPIDER_ASSET, playback,
							options);
					snapshot.render(matrices, buffers.getBuffer(
									RenderType.func_228640_c_(SPIDER_TEXTURE)),
							packedLight, OverlayTexture.field_229196_a_, 1.0F, 1.0F, 1.0F, 1.0F);
					if (spider.isFuseLit()) {
						// Fullbright second pass that pulses faster as the fuse burns.
						float pulse = 0.55F + 0.45F * MathHelper.func_76126_a(age * (1.6F + fuse * 3.0F));
						float glow = MathHelper.func_76131_a((0.35F + 0.65F * fuse) * pulse, 0.0F, 1.0F);
						// The packed light 15728880 is full block and sky light, so this pass
						// ignores the world light. The green and blue channels are scaled down to
						// give a warm tint.
						snapshot.render(matrices, buffers.getBuffer(
										RenderType.func_228652_i_(SPIDER_TEXTURE)),
								15728880, OverlayTexture.field_229196_a_, glow, glow * 0.86F, glow * 0.58F, 1.0F);
					}
				} catch (GeoAssetException exception) {
					GeoModelRenderer.INSTANCE.reportFailure(SPIDER_ASSET, exception);
				}
			} finally {
				matrices.func_227865_b_();
			}
			// Called after the pop, so the base renderer sees the untransformed stack.
			super.func_225623_a_(spider, entityYaw, partialTicks, matrices, buffers, packedLight);
		}

		/** Procedural scuttle: per-leg swing and lift plus a body bob and abdomen sway. */
		private static GeoRenderOptions scuttle(ExplosionC1SpiderEntity spider, float partialTicks) {
			// Every amplitude below is multiplied by the stride, so the bob and the abdomen sway
			// are zero when the stride is zero.
			float stride = spider.getGaitStride(partialTicks);
			// Holds 18 entries: two segments for each of eight legs, plus body and abdomen.
			Map<String, GeoBonePose> poses = new HashMap<>(20);
			// The seed remainder offsets each spider's gait. Java's % keeps the sign, so a
			// negative seed gives an offset between -6 and 0.
			double bodyPhase = spider.getGaitPhase(partialTicks) + (spider.getVisualSeed() % 7);
			for (int leg = 1; leg <= 4; leg++) {
				for (int side = 0; side < 2; side++) {
					boolean left = side == 0;
					double phase = ExplosionC1Math.legPhase(bodyPhase, leg, left);
					float swing = ExplosionC1Math.legSwingDegrees(phase, LEG_SWING_DEGREES * stride);
					float lift = ExplosionC1Math.legLiftDegrees(phase, LEG_LIFT_DEGREES * stride);
					// Mirrors the right side so both sides swing and lift symmetrically.
					float sign = left ? 1.0F : -1.0F;
					// The lower segment partly counter-rotates the upper segment's lift.
					poses.put((left ? LEG_UPPER_LEFT : LEG_UPPER_RIGHT)[leg - 1],
							GeoBonePose.rotationDegrees(0.0F, sign * swing, sign * lift));
					// For example, a lift of 10 degrees on a left leg puts the upper segment at 10
					// and the lower at -5.5.
					poses.put((left ? LEG_LOWER_LEFT : LEG_LOWER_RIGHT)[leg - 1],
							GeoBonePose.rotationDegrees(0.0F, 0.0F, -sign * lift * 0.55F));
				}
			}
			// The bob runs at twice the body phase frequency, with amplitude 0.22 times the
			// stride.
			float bob = (float) (Math.sin(bodyPhase * 2.0) * 0.22 * stride);
			poses.put("body", GeoBonePose.positionPixels(0.0F, bob, 0.0F));
			// The abdomen tilts at double frequency and yaws at base frequency, with amplitudes of
			// 2.5 and 4 degrees at stride 1.
			poses.put("abdomen", GeoBonePose.rotationDegrees(
					(float) (Math.sin(bodyPhase * 2.0 + 0.8) * 2.5 * stride),
					(float) (Math.sin(bodyPhase) * 4.0 * stride), 0.0F));
			return GeoRenderOptions.defaults().withLocalBonePoses(poses);
		}

		@Override
		public ResourceLocation func_110775_a(ExplosionC1SpiderEntity spider) {
			return SPIDER_TEXTURE;
		}
	}

	private static final class BirdRenderer extends EntityRenderer<ExplosionC1BirdEntity> {
		private BirdRenderer(EntityRendererManager manager) {
			super(manager);
			// No shadow for the bird.
			this.field_76989_e = 0.0F;
		}

		@Override
		public void func_225623_a_(ExplosionC1BirdEntity bird, float entityYaw, float partialTicks, MatrixStack matrices,
				IRenderTypeBuffer buffers, int packedLight) {
			float age = bird.field_70173_aa + partialTicks;
			matrices.func_227860_a_();
			try {
				// Rotate about the middle of the entity's hitbox.
				matrices.func_227861_a_(0.0, bird.func_213302_cg() * 0.5, 0.0);
				float yaw = MathHelper.func_219805_h(partialTicks, bird.field_70126_B, bird.field_70177_z);
				float pitch = MathHelper.func_219799_g(partialTicks, bird.field_70127_C, bird.field_70125_A);
				matrices.func_227863_a_(Vector3f.field_229181_d_.func_229187_a_(-yaw));
				matrices.func_227863_a_(Vector3f.field_229179_b_.func_229187_a_(
						-(pitch + BIRD_CLIP_PITCH_CORRECTION)));
				matrices.func_227862_a_(BIRD_SCALE, BIRD_SCALE, BIRD_SCALE);
				// Move the model's authored body centre onto the pivot.
				matrices.func_227861_a_(0.0, -BIRD_CENTER_Y / 16.0, BIRD_CENTER_Z / 16.0);
				matrices.func_227862_a_(1.0F, -1.0F, -1.0F);
				matrices.func_227861_a_(0.0, -1.5, 0.0);
				// The clip time is in seconds (20 ticks each), with each slot 0.37 seconds apart.
				double seconds = age / 20.0 + bird.getSlot() * 0.37;
				try {
					GeoModelRenderer.INSTANCE.sample(BIRD_ASSET, GeoAnimationPlayback.clip(BIRD_FALL_CLIP, seconds),
									GeoRenderOptions.defaults())
							.render(matrices, buffers.getBuffer(RenderType.func_228640_c_(BIRD_TEXTURE)),
									packedLight, OverlayTexture.field_229196_a_, 1.0F, 1.0F, 1.0F, 1.0F);
				} catch (GeoAssetException exception) {
					GeoModelRenderer.INSTANCE.reportFailure(BIRD_ASSET, exception);
				}
			} finally {
				matrices.func_227865_b_();
			}
			super.func_225623_a_(bird, entityYaw, partialTicks, matrices, buffers, packedLight);
		}

		@Override
		public ResourceLocation func_110775_a(ExplosionC1BirdEntity bird) {
			return BIRD_TEXTURE;
		}
	}
}

/*
 * Registers and draws the C2 jutsu entities: a dragon, missiles and mines. The dragon and missile
 * renderers share one lazily created static geo asset. Each draws it in a static pose, with bone
 * poses built by AnimalSummonRenderer.options from a rig pose. The dragon rotates about the rig's
 * pitch pivot and hides the tail subtree that missilesLeft reports as spent. A missile samples the
 * rig on its own clock and centres it. A mine skips the geo system and emits a textured sphere
 * from a precomputed vertex table. register() must be called to hook Registration onto the mod
 * event bus.
 */
package net.mcreator.iceeramen.entity.renderer;

import com.mojang.blaze3d.matrix.MatrixStack;
import com.mojang.blaze3d.vertex.IVertexBuilder;

import net.mcreator.iceeramen.client.render.geo.GeoAnimationPlayback;
import net.mcreator.iceeramen.client.render.geo.GeoAssetException;
import net.mcreator.iceeramen.client.render.geo.GeoModelAsset;
import net.mcreator.iceeramen.client.render.geo.GeoModelRenderer;
import net.mcreator.iceeramen.client.render.geo.GeoRenderOptions;
import net.mcreator.iceeramen.systems.jutsu.ExplosionC2DragonEntity;
import net.mcreator.iceeramen.systems.jutsu.ExplosionC2DragonRig;
import net.mcreator.iceeramen.systems.jutsu.ExplosionC2DragonRules;
import net.mcreator.iceeramen.systems.jutsu.ExplosionC2Entities;
import net.mcreator.iceeramen.systems.jutsu.ExplosionC2MineEntity;
import net.mcreator.iceeramen.systems.jutsu.ExplosionC2MissileEntity;
import net.minecraft.client.renderer.IRenderTypeBuffer;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererManager;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.vector.Matrix3f;
import net.minecraft.util.math.vector.Matrix4f;
import net.minecraft.util.math.vector.Vector3f;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.ModelRegistryEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.client.registry.RenderingRegistry;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

/** C2 client rendering: the rigged dragon plus the missile and mine entities. */
@OnlyIn(Dist.CLIENT)
public final class ExplosionC2Renderers {
	/**
	 * Shared by the dragon and missile renderers.
	 */
	static final ResourceLocation TEXTURE = new ResourceLocation("iceeramen", "textures/entities/deidara_c2_dragon.png");
	static final ResourceLocation GEOMETRY = new ResourceLocation("iceeramen", "geo/deidara_c2_dragon.geo.json");
	static final ResourceLocation MINE_TEXTURE = new ResourceLocation("iceeramen",
			"textures/entities/explosion_c2_mine.png");
	/**
	 * volatile makes a published asset visible to every thread that calls asset().
	 */
	private static volatile GeoModelAsset asset;

	private ExplosionC2Renderers() {}

	/**
	 * Registers a new Registration instance, whose models method then runs on ModelRegistryEvent.
	 */
	public static void register() {
		FMLJavaModLoadingContext.get().getModEventBus().register(new Registration());
	}

	public static final class Registration {
		@SubscribeEvent
		public void models(ModelRegistryEvent event) {
			RenderingRegistry.registerEntityRenderingHandler(ExplosionC2Entities.DRAGON, DragonRenderer::new);
			RenderingRegistry.registerEntityRenderingHandler(ExplosionC2Entities.MISSILE, MissileRenderer::new);
			RenderingRegistry.registerEntityRenderingHandler(ExplosionC2Entities.MINE, MineRenderer::new);
		}
	}

	static GeoModelAsset asset() {
		// Read once into a local, so the null check and the return use the same reference.
		GeoModelAsset current = asset;
		if (current == null) {
			// Created lazily on first use.
			current = GeoModelAsset.staticModel(GEOMETRY, ExplosionC2DragonRig.model().geometryId);
			asset = current;
		}
		return current;
	}

	/** Rigged dragon, rotated about the rig's pitch pivot. */
	public static final class DragonRenderer extends EntityRenderer<ExplosionC2DragonEntity> {
		public DragonRenderer(EntityRendererManager manager) {
			super(manager);
			field_76989_e = 0.0F;
		}

		@Override
		public ResourceLocation func_110775_a(ExplosionC2DragonEntity entity) {
			return TEXTURE;
		}

		@Override
		public void func_225623_a_(ExplosionC2DragonEntity entity, float entityYaw, float partial, MatrixStack stack,
				IRenderTypeBuffer buffers, int light) {
			// Yaw, pitch and bank are all applied about this height, then the translate is undone.
			double pivot = ExplosionC2DragonRig.pivotY();
			float scale = 0.72F;
			stack.func_227860_a_();
			try {
				stack.func_227861_a_(0.0, pivot, 0.0);
				stack.func_227863_a_(Vector3f.field_229181_d_.func_229187_a_(-entity.renderYaw(partial)));
				// Unlike yaw, pitch is not negated here.
				stack.func_227863_a_(Vector3f.field_229179_b_.func_229187_a_(entity.renderPitch(partial)));
				stack.func_227863_a_(Vector3f.field_229183_f_.func_229187_a_(entity.renderBank(partial)));
				stack.func_227861_a_(0.0, -pivot, 0.0);
				// The negative Y and Z scales fold the model flip into the scale.
				stack.func_227862_a_(scale, -scale, -scale);
				stack.func_227861_a_(0.0, -1.5, 0.0);
				GeoRenderOptions options = AnimalSummonRenderer.options(entity.pose(partial));
				// Hide the tail part that has already been fired as a missile.
				String spent = ExplosionC2DragonRules.hiddenTailRoot(entity.missilesLeft());
				if (spent != null) {
					options = options.hideSubtree(spent);
				}
				// Red hurt overlay while the dragon is hurt.
				int overlay = OverlayTexture.func_229201_a_(
						OverlayTexture.func_229199_a_(0.0F),
						OverlayTexture.func_229202_a_(entity.field_70737_aN > 0));
				GeoModelRenderer.INSTANCE.sample(asset(), GeoAnimationPlayback.staticPose(), options)
						.render(stack, buffers.getBuffer(RenderType.func_228640_c_(TEXTURE)),
								light, overlay, 1.0F, 1.0F, 1.0F, 1.0F);
			} catch (GeoAssetException ignored) {
				// The model is skipped when it cannot be loaded.
			} finally {
				stack.func_227865_b_();
			}
			// Called after the pop, so the base renderer sees the untransformed stack.
			super.func_225623_a_(entity, entityYaw, partial, stack, buffers, light);
		}
	}

	/** Missile: a scaled dragon-rig pose centred on the rig centre, with a slight rolling sway. */
	public static final class MissileRenderer extends EntityRenderer<ExplosionC2MissileEntity> {
		public MissileRenderer(EntityRendererManager manager) {
			super(manager);
			field_76989_e = 0.0F;
		}

		@Override
		public ResourceLocation func_110775_a(ExplosionC2MissileEntity entity) {
			return TEXTURE;
		}

		@Override
		public void func_225623_a_(ExplosionC2MissileEntity entity, float entityYaw, float partial, MatrixStack stack,
				IRenderTypeBuffer buffers, int light) {
			ExplosionC2DragonRig.Model rig = ExplosionC2DragonRig.model();
			// Missiles use the rig's missile scale, not the dragon's 0.72.
			float scale = ExplosionC2DragonRig.missileScale();
			float yaw = MathHelper.func_219805_h(partial, entity.field_70126_B, entity.field_70177_z);
			float pitch = MathHelper.func_219799_g(partial, entity.field_70127_C, entity.field_70125_A);
			double age = entity.field_70173_aa + partial;
			stack.func_227860_a_();
			try {
				stack.func_227861_a_(0.0, entity.func_213302_cg() * 0.5, 0.0);
				stack.func_227863_a_(Vector3f.field_229181_d_.func_229187_a_(-yaw));
				stack.func_227863_a_(Vector3f.field_229179_b_.func_229187_a_(pitch));
				// Rolls up to ±8 degrees. At 0.35 radians per tick, one cycle takes about 18
				// ticks, phase-shifted by the visual seed.
				stack.func_227863_a_(Vector3f.field_229183_f_.func_229187_a_(
						(float) Math.sin(age * 0.35 + entity.visualSeed()) * 8.0F));
				stack.func_227862_a_(scale, scale, scale);
				// Applied after the scale, so the rig centre is measured in model units and lands
				// on the pivot.
				stack.func_227861_a_(-rig.centre[0], -rig.centre[1], -rig.centre[2]);
				stack.func_227862_a_(1.0F, -1.0F, -1.0F);
				stack.func_227861_a_(0.0, -1.5, 0.0);
				// The rig pose is sampled per render frame from the missile's own clock.
				double clip = age * 2.0 + (entity.visualSeed() & 63);
				GeoRenderOptions options = AnimalSummonRenderer.options(rig.sample(clip, -1.0));
				GeoModelRenderer.INSTANCE.sample(asset(), GeoAnimationPlayback.staticPose(), options)
						.render(stack, buffers.getBuffer(RenderType.func_228640_c_(TEXTURE)),
								light, OverlayTexture.field_229196_a_, 1.0F, 1.0F, 1.0F, 1.0F);
			} catch (GeoAssetException ignored) {
				// The model is skipped when it cannot be loaded.
			} finally {
				stack.func_227865_b_();
			}
			super.func_225623_a_(entity, entityYaw, partial, stack, buffers, light);
		}
	}

	/** Mine: a textured UV sphere that gently pulses while armed. */
	public static final class MineRenderer extends EntityRenderer<ExplosionC2MineEntity> {
		/**
		 * 10 latitude bands by 16 longitude columns gives 160 quads and 640 vertices per frame.
		 */
		private static final int RINGS = 10;
		private static final int SEGMENTS = 16;

		public MineRenderer(EntityRendererManager manager) {
			super(manager);
			this.field_76989_e = 0.35F;
		}

		@Override
		public ResourceLocation func_110775_a(ExplosionC2MineEntity entity) {
			return MINE_TEXTURE;
		}

		@Override
		public void func_225623_a_(ExplosionC2MineEntity entity, float entityYaw, float partial, MatrixStack stack,
				IRenderTypeBuffer buffers, int light) {
			float radius = 0.45F;
			float age = entity.field_70173_aa + partial;
			// While armed, the size varies between 0.95 and 1.05 of the radius, over about 18
			// ticks.
			float pulse = entity.armed() ? 1.0F + 0.05F * MathHelper.func_76126_a(age * 0.35F) : 1.0F;
			stack.func_227860_a_();
			// Lifts the sphere so it rests near the feet: unpulsed, its Y half-extent is 0.405, so
			// the bottom sits 0.045 above the entity position.
			stack.func_227861_a_(0.0, radius, 0.0);
			stack.func_227863_a_(Vector3f.field_229181_d_.func_229187_a_(
					-MathHelper.func_219805_h(partial, entity.field_70126_B, entity.field_70177_z)));
			stack.func_227862_a_(radius * pulse, radius * 0.9F * pulse, radius * pulse);
			IVertexBuilder builder = buffers.getBuffer(RenderType.func_228640_c_(MINE_TEXTURE));
			// Captured after all transforms, so every vertex below uses the final pose and normal
			// matrices.
			Matrix4f matrix = stack.func_227866_c_().func_227870_a_();
			Matrix3f normals = stack.func_227866_c_().func_227872_b_();
			// Each quad emits corners in the order (s, r), (s, r+1), (s+1, r+1), (s+1, r).
			for (int ring = 0; ring < RINGS; ring++) {
				for (int segment = 0; segment < SEGMENTS; segment++) {
					vertex(builder, matrix, normals, segment, ring, light);
					vertex(builder, matrix, normals, segment, ring + 1, light);
					vertex(builder, matrix, normals, segment + 1, ring + 1, light);
					vertex(builder, matrix, normals, segment + 1, ring, light);
				}
			}
			// The single pop matches the single push above.
			stack.func_227865_b_();
			super.func_225623_a_(entity, entityYaw, partial, stack, buffers, light);
		}

		// Unit-sphere positions for the (SEGMENTS + 1) x (RINGS + 1) grid; longitude overlaps by one
		// column so texcoords sweep [0,1] on a seamless UV wrap.
		private static final float[] SPHERE = sphere();

		/**
		 * Fills 17 × 11 × 3 = 561 floats. Each segment's rings are contiguous, so segment 1, ring
		 * 2 starts at (1 × 11 + 2) × 3 = 39.
		 */
		private static float[] sphere() {
			float[] points = new float[(SEGMENTS + 1) * (RINGS + 1) * 3];
			for (int segment = 0; segment <= SEGMENTS; segment++) {
				// theta runs from -π to π. Segment 8 gives 0, which points toward +Z.
				double theta = (segment / (double) SEGMENTS - 0.5) * Math.PI * 2.0;
				for (int ring = 0; ring <= RINGS; ring++) {
					// phi runs from 0 to π, so ring 0 is the top (y = 1) and ring 10 the bottom (y
					// = -1).
					double phi = ring / (double) RINGS * Math.PI;
					int at = (segment * (RINGS + 1) + ring) * 3;
					points[at] = (float) (Math.sin(theta) * Math.sin(phi));
					points[at + 1] = (float) Math.cos(phi);
					points[at + 2] = (float) (Math.cos(theta) * Math.sin(phi));
				}
			}
			return points;
		}

		// Each vertex uses its unit-sphere position as its normal.
		private static void vertex(IVertexBuilder builder, Matrix4f matrix, Matrix3f normals, int segment, int ring,
				int light) {
			// Uses the same index layout as sphere().
			int at = (segment * (RINGS + 1) + ring) * 3;
			float x = SPHERE[at];
			float y = SPHERE[at + 1];
			float z = SPHERE[at + 2];
			// Vertex colour is white, so only the texture and light show. V runs from 0 at the top
			// ring to 1 at the bottom.
			builder.func_227888_a_(matrix, x, y, z).func_225586_a_(255, 255, 255, 255)
					.func_225583_a_(segment / (float) SEGMENTS, ring / (float) RINGS)
					.func_227891_b_(OverlayTexture.field_229196_a_).func_227886_a_(light)
					.func_227887_a_(normals, x, y, z).func_181675_d();
		}
	}
}

/*
 * Client-side drawing for the Tenseigan rebirth entities: a silver wheel controller, a barrage
 * orb, an impact burst and a barrage controller with no visuals of its own. Each renderer reads
 * interpolated progress, fade and age values from its entity and turns them into radii and alpha
 * bytes. It then emits geometry through the shared helpers drawSphere and drawTexturedWheel, which
 * both write through vertex() at full light. Sphere meshes are built once when the class loads and
 * scaled per draw, and the render types come from a private RenderType subclass with custom blend
 * states. ModelRegisterHandler binds the renderers to their entity types when the model registry
 * event fires.
 */
package net.mcreator.iceeramen.entity.renderer;

import static net.mcreator.iceeramen.systems.jutsu.TenseiganRebirthEntities.safeNormalize;

import com.mojang.blaze3d.matrix.MatrixStack;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.IVertexBuilder;

import java.util.ArrayList;
import java.util.List;

import net.mcreator.iceeramen.client.render.CrowConcealmentClientState;
import net.mcreator.iceeramen.client.render.mode.TenseiganTruthSeekingOrbRenderer;
import net.mcreator.iceeramen.systems.jutsu.TenseiganRebirthEntities;
import net.mcreator.iceeramen.systems.jutsu.TenseiganRebirthEntities.RebirthBarrageControllerEntity;
import net.mcreator.iceeramen.systems.jutsu.TenseiganRebirthEntities.RebirthBarrageOrbEntity;
import net.mcreator.iceeramen.systems.jutsu.TenseiganRebirthEntities.RebirthImpactEntity;
import net.mcreator.iceeramen.systems.jutsu.TenseiganRebirthEntities.SilverWheelControllerEntity;
import net.minecraft.client.Minecraft;
import net.minecraft.client.entity.player.AbstractClientPlayerEntity;
import net.minecraft.client.renderer.IRenderTypeBuffer;
import net.minecraft.client.renderer.RenderState;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererManager;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.vertex.DefaultVertexFormats;
import net.minecraft.client.renderer.vertex.VertexFormat;
import net.minecraft.entity.Entity;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.player.PlayerEntity;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.vector.Matrix3f;
import net.minecraft.util.math.vector.Matrix4f;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.ModelRegistryEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.client.registry.RenderingRegistry;

@OnlyIn(Dist.CLIENT)
public final class TenseiganRebirthEntityRenderer {

	/**
	 * Every renderer returns this from its texture getter; the geometry itself is drawn through
	 * the render types below, three of which pass field_228523_o_ where the textured one passes a
	 * TextureState.
	 */
	private static final ResourceLocation EMPTY_TEXTURE = new ResourceLocation("minecraft", "textures/block/white_concrete.png");
	private static final ResourceLocation SILVER_WHEEL_BLADE_TEXTURE = new ResourceLocation("iceeramen", "textures/entity/tenseigan/silver_wheel_blades.png");

	/**
	 * Packed light written on every vertex by vertex() and passed to each super render call, so
	 * these effects do not use the packedLight the renderer receives.
	 */
	private static final int FULL_LIGHT = 0x00F000F0;
	private static final double TWO_PI = Math.PI * 2.0D;
	/**
	 * Shared multiplier on both the core sphere radius and the wheel quad radius in
	 * SilverWheelRender; for example, progress 1 gives a core of 0.68 × 0.40 = 0.272.
	 */
	private static final float SILVER_WHEEL_SCALE = 0.40F;

	private static final RenderType SOLID = RebirthRenderTypes.solidNoTexture("iceeramen_tenseigan_rebirth_solid");
	private static final RenderType TRANSLUCENT = RebirthRenderTypes.translucentNoTexture("iceeramen_tenseigan_rebirth_translucent", true);
	private static final RenderType ADDITIVE = RebirthRenderTypes.additiveNoTexture("iceeramen_tenseigan_rebirth_additive", true);
	private static final RenderType SILVER_WHEEL_BLADES = RebirthRenderTypes.translucentTexture("iceeramen_tenseigan_silver_wheel_blades", SILVER_WHEEL_BLADE_TEXTURE, true);

	/**
	 * Built once when the class loads and reused for every draw; drawSphere scales the unit cells
	 * by the requested radius. FULL has 12 × 28 = 336 cells, LOW has 7 × 14 = 98.
	 */
	private static final SphereMesh SPHERE_FULL = SphereMesh.create(12, 28);
	private static final SphereMesh SPHERE_LOW = SphereMesh.create(7, 14);
	/**
	 * Size multiplier applied to a barrage orb whose owner is a living entity that is not a
	 * player.
	 */
	static final float NPC_BARRAGE_ORB_SCALE = 1.8F;

	private TenseiganRebirthEntityRenderer() {
	}

	/**
	 * Registered for the barrage controller; it does not override the render method, so only the
	 * inherited one runs.
	 */
	private static final class NoopRender extends EntityRenderer<RebirthBarrageControllerEntity> {
		private NoopRender(EntityRendererManager manager) {
			super(manager);
			this.field_76989_e = 0F;
		}

		@Override
		public ResourceLocation func_110775_a(RebirthBarrageControllerEntity entity) {
			return EMPTY_TEXTURE;
		}
	}

	public static final class SilverWheelRender extends EntityRenderer<SilverWheelControllerEntity> {
		public SilverWheelRender(EntityRendererManager manager) {
			super(manager);
			this.field_76989_e = 0F;
		}

		/**
		 * Returns without drawing when the owner is a fully concealed player, and again when the
		 * fade alpha is 0.01 or below. forward, right and up are derived from the jutsu direction
		 * with fixed fallbacks (Z, then X, then Y) so a zero or vertical direction still yields
		 * usable axes.
		 */
		@Override
		public void func_225623_a_(SilverWheelControllerEntity entity, float yaw, float partialTicks, MatrixStack stack, IRenderTypeBuffer buffers, int packedLight) {
			if (isOwnerFullyConcealed(entity))
				return;
			float alpha = entity.getFadeAlpha(partialTicks);
			float progress = entity.getVisualProgress(partialTicks);
			float age = entity.getVisualAge(partialTicks);
			if (alpha <= 0.01F)
				return;

			Vector3d forward = safeNormalize(entity.getJutsuDirection(), new Vector3d(0D, 0D, 1D));
			Vector3d right = safeRight(forward);
			Vector3d up = safeNormalize(right.func_72431_c(forward), new Vector3d(0D, 1D, 0D));

			// Borrowed orbs, core sphere and blade quad are drawn in that order, all around the
			// entity origin.
			renderFirstPersonBorrowedOrbs(entity, stack, buffers, right, up, progress, age, alpha);

			// The core grows linearly from 0.25 × 0.40 = 0.10 at progress 0 to 0.272 at progress
			// 1.
			float coreRadius = (0.25F + progress * 0.43F) * SILVER_WHEEL_SCALE;
			drawSphere(stack, buffers.getBuffer(TRANSLUCENT), Vector3d.field_186680_a, coreRadius, 0, 0, 0, clampAlpha(255F * alpha), SPHERE_FULL);

			// Wheel alpha reaches full strength once progress passes about 0.74 (1 / 1.35); at
			// progress 0.5 and alpha 1 it is 0.675, which clampAlpha turns into 172.
			float wheelAlpha = alpha * MathHelper.func_76131_a(progress * 1.35F, 0F, 1F);
			double phase = age * 0.96D;
			// The wheel turns 0.96 radians per unit of visual age, and its half-size grows from
			// 0.432 at progress 0 to 0.568 at progress 1.
			float radius = (1.08F + progress * 0.34F) * SILVER_WHEEL_SCALE;
			drawTexturedWheel(stack, buffers.getBuffer(SILVER_WHEEL_BLADES), forward, right, up, phase, radius, 0.022F, clampAlpha(255F * wheelAlpha));
			super.func_225623_a_(entity, yaw, partialTicks, stack, buffers, FULL_LIGHT);
		}

		/**
		 * Draws seven orbs circling the wheel axis that close in as progress rises. Runs only when
		 * the local first-person check passes or the owner is a non-player living entity, and only
		 * when exactly seven orb indices are reserved, matching the seven slots the loop
		 * hard-codes.
		 */
		private static void renderFirstPersonBorrowedOrbs(SilverWheelControllerEntity entity, MatrixStack stack, IRenderTypeBuffer buffers, Vector3d right,
				Vector3d up, float progress, float age, float alpha) {
			LivingEntity owner = entity.getOwnerLiving();
			boolean localFirstPerson = TenseiganTruthSeekingOrbRenderer.shouldRenderFirstPersonAbilityOrbs(owner);
			boolean ownerNeedsControllerProxy = owner != null && !(owner instanceof AbstractClientPlayerEntity);
			if ((!localFirstPerson && !ownerNeedsControllerProxy) || entity.getReservedOrbIndices().length != 7)
				return;
			float convergence = smoothstep(progress);
			// Smoothstep easing moves the orbit from 0.78 down to 0.17; at progress 0.5 the
			// convergence is 0.5, giving a radius of 0.475.
			double orbitRadius = 0.78D + (0.17D - 0.78D) * convergence;
			double phase = age * 0.16D;
			for (int slot = 0; slot < 7; slot++) {
				// Slots sit 2π/7 apart and all turn together by phase, 0.16 radians per unit of
				// age; each orb is drawn with radius 0.065 × 1.25 = 0.08125.
				double angle = TWO_PI * slot / 7.0D + phase;
				Vector3d position = right.func_186678_a(Math.cos(angle) * orbitRadius).func_178787_e(up.func_186678_a(Math.sin(angle) * orbitRadius));
				TenseiganTruthSeekingOrbRenderer.renderDetachedSphere(stack, buffers, position, 0.065F * 1.25F, FULL_LIGHT, alpha);
			}
		}

		@Override
		public ResourceLocation func_110775_a(SilverWheelControllerEntity entity) {
			return EMPTY_TEXTURE;
		}
	}

	public static final class BarrageOrbRender extends EntityRenderer<RebirthBarrageOrbEntity> {
		public BarrageOrbRender(EntityRendererManager manager) {
			super(manager);
			this.field_76989_e = 0F;
		}

		@Override
		public void func_225623_a_(RebirthBarrageOrbEntity entity, float yaw, float partialTicks, MatrixStack stack, IRenderTypeBuffer buffers, int packedLight) {
			// Age in ticks including the partial tick, so the pulse stays smooth between ticks.
			float age = entity.field_70173_aa + partialTicks;
			// The pulse scale stays between 0.91 and 1.01; the low five bits of the visual seed (0
			// to 31) shift the phase so orbs with different seeds pulse out of step.
			float scale = 0.96F + 0.05F * MathHelper.func_76126_a(age * 0.72F + (entity.getVisualSeed() & 31));
			// Non-player owners get the 1.8 multiplier, so the largest NPC orb radius is 0.50 ×
			// 1.01 × 1.8 ≈ 0.909.
			float npcScale = isNpcCast(entity.getOwnerLiving()) ? NPC_BARRAGE_ORB_SCALE : 1.0F;
			ScorchJutsuEntityRenderer.renderRebirthBarrageOrb(stack, buffers, Vector3d.field_186680_a, 0.50F * scale * npcScale, age, entity.getVisualSeed(),
					entity.func_213322_ci());
			super.func_225623_a_(entity, yaw, partialTicks, stack, buffers, FULL_LIGHT);
		}

		@Override
		public ResourceLocation func_110775_a(RebirthBarrageOrbEntity entity) {
			return EMPTY_TEXTURE;
		}
	}

	public static final class RebirthImpactRender extends EntityRenderer<RebirthImpactEntity> {
		public RebirthImpactRender(EntityRendererManager manager) {
			super(manager);
			this.field_76989_e = 0F;
		}

		@Override
		public void func_225623_a_(RebirthImpactEntity entity, float yaw, float partialTicks, MatrixStack stack, IRenderTypeBuffer buffers, int packedLight) {
			float progress = entity.getProgress(partialTicks);
			// Cubic ease-out: growth is fast early and slows near the end; progress 0.5 gives 1 −
			// 0.125 = 0.875.
			float eased = 1F - (float) Math.pow(1F - progress, 3D);
			// NPC casts use a separate, larger layered effect and return right after it, so the
			// single sphere below is not drawn as well.
			if (entity.isNpcCast()) {
				renderNpcImpact(progress, eased, stack, buffers);
				super.func_225623_a_(entity, yaw, partialTicks, stack, buffers, FULL_LIGHT);
				return;
			}
			// At progress 0.5 the radius is 0.15 + 0.875 × 2.25 ≈ 2.119, and the alpha (1 − 0.5) ×
			// 0.72 = 0.36 becomes 92 after clampAlpha.
			float radius = 0.15F + eased * 2.25F;
			float alpha = (1F - smoothstep(progress)) * 0.72F;
			drawSphere(stack, buffers.getBuffer(TRANSLUCENT), Vector3d.field_186680_a, radius, 244, 254, 253, clampAlpha(alpha * 255F), SPHERE_FULL);
			super.func_225623_a_(entity, yaw, partialTicks, stack, buffers, FULL_LIGHT);
		}

		@Override
		public ResourceLocation func_110775_a(RebirthImpactEntity entity) {
			return EMPTY_TEXTURE;
		}
	}

	/**
	 * The subscriber method is not static, so an instance must be registered on the event bus for
	 * these bindings to happen; each of the four rebirth entity types gets its own renderer
	 * factory.
	 */
	public static final class ModelRegisterHandler {
		@SubscribeEvent
		@OnlyIn(Dist.CLIENT)
		public void registerModels(ModelRegistryEvent event) {
			RenderingRegistry.registerEntityRenderingHandler(TenseiganRebirthEntities.SILVER_WHEEL, SilverWheelRender::new);
			RenderingRegistry.registerEntityRenderingHandler(TenseiganRebirthEntities.REBIRTH_BARRAGE, NoopRender::new);
			RenderingRegistry.registerEntityRenderingHandler(TenseiganRebirthEntities.REBIRTH_BARRAGE_ORB, BarrageOrbRender::new);
			RenderingRegistry.registerEntityRenderingHandler(TenseiganRebirthEntities.REBIRTH_IMPACT, RebirthImpactRender::new);
		}
	}

	/**
	 * Draws one flat quad carrying the whole blade texture, facing along axis and turned by phase
	 * within the right/up plane. Returns without drawing when radius is 0.001 or less or alpha is
	 * not positive.
	 */
	private static void drawTexturedWheel(MatrixStack stack, IVertexBuilder builder, Vector3d axis, Vector3d right, Vector3d up, double phase, float radius,
			float axialHalfThickness, int alpha) {
		if (radius <= 0.001F || alpha <= 0)
			return;

		double cos = Math.cos(phase);
		double sin = Math.sin(phase);

		// wheelRight and wheelUp are right and up turned by phase radians; at phase 0 they equal
		// right and up, and at π/2 wheelRight becomes up.
		Vector3d wheelRight = right.func_186678_a(cos).func_178787_e(up.func_186678_a(sin));
		Vector3d wheelUp = up.func_186678_a(cos).func_178788_d(right.func_186678_a(sin));

		// The quad is shifted axialHalfThickness along the axis instead of sitting on the origin.
		Vector3d offset = axis.func_186678_a(axialHalfThickness);

		Vector3d p1 = offset.func_178788_d(wheelRight.func_186678_a(radius)).func_178787_e(wheelUp.func_186678_a(radius));
		Vector3d p2 = offset.func_178787_e(wheelRight.func_186678_a(radius)).func_178787_e(wheelUp.func_186678_a(radius));
		Vector3d p3 = offset.func_178787_e(wheelRight.func_186678_a(radius)).func_178788_d(wheelUp.func_186678_a(radius));
		Vector3d p4 = offset.func_178788_d(wheelRight.func_186678_a(radius)).func_178788_d(wheelUp.func_186678_a(radius));

		MatrixStack.Entry entry = stack.func_227866_c_();
		Matrix4f matrix = entry.func_227870_a_();
		Matrix3f normal = entry.func_227872_b_();
		// Corners run top-left, top-right, bottom-right, bottom-left with UVs (0,0), (1,0), (1,1),
		// (0,1), so the texture maps exactly once; all four share the axis as their normal.
		vertex(builder, matrix, normal, p1, 0F, 0F, 255, 255, 255, alpha, axis);
		vertex(builder, matrix, normal, p2, 1F, 0F, 255, 255, 255, alpha, axis);
		vertex(builder, matrix, normal, p3, 1F, 1F, 255, 255, 255, alpha, axis);
		vertex(builder, matrix, normal, p4, 0F, 1F, 255, 255, 255, alpha, axis);
	}

	/**
	 * Scales each precomputed unit cell by radius and offsets it by center, emitting four vertices
	 * per cell. Because the cell corners are unit vectors, they double as the vertex normals.
	 * Returns without drawing when radius is 0.001 or less or alpha is not positive.
	 */
	private static void drawSphere(MatrixStack stack, IVertexBuilder builder, Vector3d center, float radius, int red, int green, int blue, int alpha,
			SphereMesh mesh) {
		if (radius <= 0.001F || alpha <= 0)
			return;
		MatrixStack.Entry entry = stack.func_227866_c_();
		Matrix4f matrix = entry.func_227870_a_();
		Matrix3f normal = entry.func_227872_b_();
		for (SphereCell cell : mesh.cells) {
			Vector3d p1 = center.func_178787_e(cell.p1.func_186678_a(radius));
			Vector3d p2 = center.func_178787_e(cell.p2.func_186678_a(radius));
			Vector3d p3 = center.func_178787_e(cell.p3.func_186678_a(radius));
			Vector3d p4 = center.func_178787_e(cell.p4.func_186678_a(radius));
			vertex(builder, matrix, normal, p1, cell.u0, cell.v1, red, green, blue, alpha, cell.p1);
			vertex(builder, matrix, normal, p2, cell.u1, cell.v1, red, green, blue, alpha, cell.p2);
			vertex(builder, matrix, normal, p3, cell.u1, cell.v0, red, green, blue, alpha, cell.p3);
			vertex(builder, matrix, normal, p4, cell.u0, cell.v0, red, green, blue, alpha, cell.p4);
		}
	}

	private static void drawRibbon(MatrixStack stack, IVertexBuilder builder, Vector3d start, Vector3d end, Vector3d cameraLocal, float startWidth, float endWidth,
			int red, int green, int blue, int alpha) {
		Vector3d axis = end.func_178788_d(start);
		if (axis.func_189985_c() < 1.0E-6D || alpha <= 0)
			return;
		Vector3d center = start.func_178787_e(end).func_186678_a(0.5D);
		Vector3d toCamera = safeNormalize(cameraLocal.func_178788_d(center), new Vector3d(0D, 1D, 0D));
		Vector3d side = safeNormalize(axis.func_72431_c(toCamera), new Vector3d(0D, 1D, 0D));

		MatrixStack.Entry entry = stack.func_227866_c_();
		Matrix4f matrix = entry.func_227870_a_();
		Matrix3f normal = entry.func_227872_b_();
		vertex(builder, matrix, normal, start.func_178788_d(side.func_186678_a(startWidth)), 0F, 1F, red, green, blue, alpha, toCamera);
		vertex(builder, matrix, normal, end.func_178788_d(side.func_186678_a(endWidth)), 1F, 1F, red, green, blue, alpha, toCamera);
		vertex(builder, matrix, normal, end.func_178787_e(side.func_186678_a(endWidth)), 1F, 0F, red, green, blue, alpha, toCamera);
		vertex(builder, matrix, normal, start.func_178787_e(side.func_186678_a(startWidth)), 0F, 0F, red, green, blue, alpha, toCamera);
	}

	/**
	 * Writes one complete vertex: the position through the pose matrix, color, UV, the default
	 * overlay, FULL_LIGHT whatever light the caller had, and a normal through the normal matrix. A
	 * zero-length normal falls back to straight up through safeNormalize.
	 */
	private static void vertex(IVertexBuilder builder, Matrix4f matrix, Matrix3f normal, Vector3d point, float u, float v, int red, int green, int blue, int alpha,
			Vector3d vertexNormal) {
		Vector3d n = safeNormalize(vertexNormal, new Vector3d(0D, 1D, 0D));
		builder.func_227888_a_(matrix, (float) point.field_72450_a, (float) point.field_72448_b, (float) point.field_72449_c).func_225586_a_(red, green, blue, alpha)
				.func_225583_a_(u, v).func_227891_b_(OverlayTexture.field_229196_a_).func_227886_a_(FULL_LIGHT)
				.func_227887_a_(normal, (float) n.field_72450_a, (float) n.field_72448_b, (float) n.field_72449_c).func_181675_d();
	}

	private static Vector3d cameraLocal(Entity entity, float partialTicks) {
		Vector3d camera = Minecraft.func_71410_x().field_71460_t.func_215316_n().func_216785_c();
		double x = MathHelper.func_219803_d(partialTicks, entity.field_70142_S, entity.func_226277_ct_());
		double y = MathHelper.func_219803_d(partialTicks, entity.field_70137_T, entity.func_226278_cu_());
		double z = MathHelper.func_219803_d(partialTicks, entity.field_70136_U, entity.func_226281_cx_());
		return camera.func_178786_a(x, y, z);
	}

	/**
	 * Derives right from forward and the Y axis. When that result falls under the 1.0E-6
	 * threshold, as a vertical forward makes it do, the X axis is tried instead, and safeNormalize
	 * falls back to X again if even that degenerates.
	 */
	private static Vector3d safeRight(Vector3d forward) {
		Vector3d right = forward.func_72431_c(new Vector3d(0D, 1D, 0D));
		if (right.func_189985_c() < 1.0E-6D)
			right = forward.func_72431_c(new Vector3d(1D, 0D, 0D));
		return safeNormalize(right, new Vector3d(1D, 0D, 0D));
	}

	/**
	 * Clamps to 0..1, then applies 3x² − 2x³, so the curve is flat at both ends; 0.25 maps to
	 * 0.15625 and 0.5 to 0.5.
	 */
	private static float smoothstep(float value) {
		float x = MathHelper.func_76131_a(value, 0F, 1F);
		return x * x * (3F - 2F * x);
	}

	/**
	 * A null owner counts as a player cast; any non-player living owner counts as an NPC.
	 */
	private static boolean isNpcCast(LivingEntity owner) {
		return owner != null && !(owner instanceof PlayerEntity);
	}

	/**
	 * Layers three spheres: a pale translucent shell growing from 0.30 to 4.0, a slightly larger
	 * additive shell over it, and a low-detail additive flash. Both shells fade with smoothstep
	 * over the whole progress, while the flash fades over the first 45% and is gone from progress
	 * 0.45 on.
	 */
	private static void renderNpcImpact(float progress, float eased, MatrixStack stack, IRenderTypeBuffer buffers) {
		float fade = 1F - smoothstep(progress);
		float flashFade = 1F - smoothstep(MathHelper.func_76131_a(progress / 0.45F, 0F, 1F));
		float maxRadius = 4.0F;
		// At progress 0.5, eased 0.875 gives a shell radius of 0.30 + 0.875 × 3.70 = 3.5375, with
		// alphas 36 (0.5 × 0.28 × 255) and 43 (0.5 × 0.34 × 255).
		float shellRadius = 0.30F + eased * (maxRadius - 0.30F);
		drawSphere(stack, buffers.getBuffer(TRANSLUCENT), Vector3d.field_186680_a, shellRadius, 214, 250, 240,
				clampAlpha(fade * 0.28F * 255F), SPHERE_FULL);
		drawSphere(stack, buffers.getBuffer(ADDITIVE), Vector3d.field_186680_a, shellRadius * 1.02F, 71, 203, 168,
				clampAlpha(fade * 0.34F * 255F), SPHERE_FULL);
		drawSphere(stack, buffers.getBuffer(ADDITIVE), Vector3d.field_186680_a, 0.45F + eased * 1.15F, 244, 254, 253,
				clampAlpha(flashFade * 0.45F * 255F), SPHERE_LOW);
	}

	/**
	 * A null entity or a non-player owner yields false; only a player owner can count as
	 * concealed.
	 */
	private static boolean isOwnerFullyConcealed(SilverWheelControllerEntity entity) {
		LivingEntity owner = entity == null ? null : entity.getOwnerLiving();
		return owner instanceof PlayerEntity && CrowConcealmentClientState.isFullyConcealed((PlayerEntity) owner);
	}

	/**
	 * Rounds, then bounds the result to 0..255, so negative fades give 0 and overshoot gives 255;
	 * 172.125 becomes 172.
	 */
	private static int clampAlpha(float value) {
		return MathHelper.func_76125_a(Math.round(value), 0, 255);
	}

	private static final class SphereMesh {
		private final SphereCell[] cells;

		private SphereMesh(List<SphereCell> cells) {
			this.cells = cells.toArray(new SphereCell[0]);
		}

		/**
		 * Splits the sphere into rings latitude bands from −π/2 to π/2, each cut into segments
		 * longitude slices. Texture U follows the segment and V follows the ring, both spanning
		 * 0..1.
		 */
		private static SphereMesh create(int rings, int segments) {
			List<SphereCell> result = new ArrayList<>(rings * segments);
			for (int ring = 0; ring < rings; ring++) {
				double v0 = -Math.PI / 2D + Math.PI * ring / rings;
				double v1 = -Math.PI / 2D + Math.PI * (ring + 1) / rings;
				float vt0 = (float) ring / (float) rings;
				float vt1 = (float) (ring + 1) / (float) rings;
				for (int segment = 0; segment < segments; segment++) {
					double u0 = TWO_PI * segment / segments;
					double u1 = TWO_PI * (segment + 1) / segments;
					float ut0 = (float) segment / (float) segments;
					float ut1 = (float) (segment + 1) / (float) segments;
					result.add(new SphereCell(unit(v0, u0), unit(v0, u1), unit(v1, u1), unit(v1, u0), ut0, vt0, ut1, vt1));
				}
			}
			return new SphereMesh(result);
		}

		/**
		 * Returns a point on the unit sphere with v as latitude and u as longitude; its length is
		 * always 1 because cos²v(cos²u + sin²u) + sin²v = 1.
		 */
		private static Vector3d unit(double v, double u) {
			double cosV = Math.cos(v);
			return new Vector3d(Math.cos(u) * cosV, Math.sin(v), Math.sin(u) * cosV);
		}
	}

	/**
	 * One quad of a sphere mesh: four unit-sphere corners in winding order plus the texture
	 * rectangle they cover.
	 */
	private static final class SphereCell {
		private final Vector3d p1;
		private final Vector3d p2;
		private final Vector3d p3;
		private final Vector3d p4;
		private final float u0;
		private final float v0;
		private final float u1;
		private final float v1;

		private SphereCell(Vector3d p1, Vector3d p2, Vector3d p3, Vector3d p4, float u0, float v0, float u1, float v1) {
			this.p1 = p1;
			this.p2 = p2;
			this.p3 = p3;
			this.p4 = p4;
			this.u0 = u0;
			this.v0 = v0;
			this.u1 = u1;
			this.v1 = v1;
		}
	}

	/**
	 * Subclasses RenderType so its protected state constants and factory method are reachable from
	 * these static helpers; the constructor only forwards to the superclass.
	 */
	private static final class RebirthRenderTypes extends RenderType {
		/**
		 * Ordinary alpha blending for color, while the alpha channel uses ONE and
		 * ONE_MINUS_SRC_ALPHA. Clearing disables blending and restores the default function so
		 * later draws are unaffected.
		 */
		private static final RenderState.TransparencyState TRANSLUCENCY = new RenderState.TransparencyState("iceeramen_rebirth_translucency", () -> {
			RenderSystem.enableBlend();
			RenderSystem.blendFuncSeparate(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA,
					GlStateManager.SourceFactor.ONE, GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA);
		}, () -> {
			RenderSystem.disableBlend();
			RenderSystem.defaultBlendFunc();
		});

		/**
		 * Adds the source color, weighted by its alpha, onto what is already drawn, so overlapping
		 * layers brighten instead of covering each other.
		 */
		private static final RenderState.TransparencyState ADDITIVE_BLEND = new RenderState.TransparencyState("iceeramen_rebirth_additive", () -> {
			RenderSystem.enableBlend();
			RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE);
		}, () -> {
			RenderSystem.disableBlend();
			RenderSystem.defaultBlendFunc();
		});

		private RebirthRenderTypes(String name, VertexFormat format, int drawMode, int bufferSize, boolean useDelegate, boolean needsSorting, Runnable setupTask,
				Runnable clearTask) {
			super(name, format, drawMode, bufferSize, useDelegate, needsSorting, setupTask, clearTask);
		}

		private static RenderType solidNoTexture(String name) {
			return func_228633_a_(name, DefaultVertexFormats.field_227849_i_, 7, 65536, true, false, RenderType.State.func_228694_a_()
					.func_228724_a_(field_228523_o_).func_228726_a_(field_228510_b_).func_228716_a_(field_228533_y_).func_228713_a_(field_228517_i_)
					.func_228714_a_(field_228491_A_).func_228719_a_(field_228529_u_).func_228722_a_(field_228531_w_).func_228727_a_(field_228495_E_)
					.func_228728_a_(true));
		}

		private static RenderType translucentNoTexture(String name, boolean outline) {
			return func_228633_a_(name, DefaultVertexFormats.field_227849_i_, 7, 65536, true, outline, RenderType.State.func_228694_a_()
					.func_228724_a_(field_228523_o_).func_228726_a_(TRANSLUCENCY).func_228716_a_(field_228533_y_).func_228713_a_(field_228517_i_)
					.func_228714_a_(field_228491_A_).func_228719_a_(field_228529_u_).func_228722_a_(field_228531_w_).func_228727_a_(field_228496_F_)
					.func_228728_a_(true));
		}

		/**
		 * Same chain as translucentNoTexture, except that a TextureState for the given file
		 * replaces the first state.
		 */
		private static RenderType translucentTexture(String name, ResourceLocation texture, boolean culling) {
			return func_228633_a_(name, DefaultVertexFormats.field_227849_i_, 7, 65536, true, culling, RenderType.State.func_228694_a_()
					.func_228724_a_(new RenderState.TextureState(texture, false, false)).func_228726_a_(TRANSLUCENCY).func_228716_a_(field_228533_y_)
					.func_228713_a_(field_228517_i_).func_228714_a_(field_228491_A_).func_228719_a_(field_228529_u_).func_228722_a_(field_228531_w_)
					.func_228727_a_(field_228496_F_).func_228728_a_(true));
		}

		private static RenderType additiveNoTexture(String name, boolean culling) {
			return func_228633_a_(name, DefaultVertexFormats.field_227849_i_, 7, 65536, true, culling, RenderType.State.func_228694_a_()
					.func_228724_a_(field_228523_o_).func_228726_a_(ADDITIVE_BLEND).func_228716_a_(field_228533_y_).func_228713_a_(field_228517_i_)
					.func_228714_a_(field_228491_A_).func_228719_a_(field_228529_u_).func_228722_a_(field_228531_w_).func_228727_a_(field_228496_F_)
					.func_228728_a_(false));
		}
	}
}

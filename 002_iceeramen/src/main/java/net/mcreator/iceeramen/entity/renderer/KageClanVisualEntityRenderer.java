/*
 * Draws the client-side effects for the Kage clan visual controller entities: a two-layer floating
 * sand disc, an oval water mirror with a rippling tube rim, a rising lightning cloak with arcs,
 * and a sparse periodic arc. The nested renderer is bound to the controller entity type when the
 * model registry event fires. Each frame it resolves the owner, picks an anchor on the owner (or
 * on the controller when there is none), translates the matrix to that anchor and dispatches on
 * the controller's kind. Each drawing method builds geometry around the origin and emits quads
 * through texturedQuad and vertex into one of six render types created once at class load.
 * Animation depends only on the controller's tick time and its visual seed, so the renderer keeps
 * no per-frame state.
 */
package net.mcreator.iceeramen.entity.renderer;

import com.mojang.blaze3d.matrix.MatrixStack;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.IVertexBuilder;

import net.mcreator.iceeramen.client.render.CrowConcealmentClientState;
import net.mcreator.iceeramen.client.render.effects.LayeredLightningGeometry;
import net.mcreator.iceeramen.systems.kage.KageClanVisualEntities;
import net.minecraft.client.renderer.IRenderTypeBuffer;
import net.minecraft.client.renderer.RenderState;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.culling.ClippingHelper;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererManager;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.vertex.DefaultVertexFormats;
import net.minecraft.client.renderer.vertex.VertexFormat;
import net.minecraft.entity.Entity;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.player.PlayerEntity;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.vector.Matrix3f;
import net.minecraft.util.math.vector.Matrix4f;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.ModelRegistryEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.client.registry.RenderingRegistry;

/** Renders the Kage clan visual controller entities around their owners. */
@OnlyIn(Dist.CLIENT)
public final class KageClanVisualEntityRenderer {
	/**
	 * Written to every vertex and passed to the base renderer in place of the packedLight
	 * argument, which is never read.
	 */
	private static final int FULL_LIGHT = 0xF000F0;
	/**
	 * Together with the volume scale this multiplies the cloak half-width by 2.4; the volume scale
	 * alone also stretches the sheet height by 1.2.
	 */
	private static final float LIGHTNING_CLOAK_WIDTH_MULTIPLIER = 2.0F;
	private static final float LIGHTNING_CLOAK_VOLUME_SCALE = 1.2F;
	/**
	 * Cloak progress gained per tick, so one full climb of a layer takes 1 / 0.0364, about 27.5
	 * ticks.
	 */
	private static final float LIGHTNING_CLOAK_RISE_SPEED = 0.0364F;
	/**
	 * The King arc shows for phases 0 through 5 of each 80-tick cycle: 6 ticks lit, then 74 dark.
	 */
	private static final int KING_ARC_PERIOD_TICKS = 80;
	private static final int KING_ARC_VISIBLE_TICKS = 6;
	/**
	 * Returned as the entity texture; the effect draws bind their own textures through the render
	 * types below and do not use it.
	 */
	private static final ResourceLocation WHITE =
			new ResourceLocation("minecraft", "textures/block/white_concrete.png");
	private static final ResourceLocation DESERT_DENSE =
			new ResourceLocation("iceeramen", "textures/effects/magnet_desert_sand_atlas.png");
	private static final ResourceLocation DESERT_SPARSE =
			new ResourceLocation("iceeramen", "textures/effects/magnet_desert_sand_sparse.png");
	private static final ResourceLocation MIRROR_GLASS =
			new ResourceLocation("minecraft", "textures/block/light_blue_stained_glass.png");
	private static final ResourceLocation MIRROR_WATER =
			new ResourceLocation("iceeramen", "textures/particle/waterwalkingparticle_5.png");
	private static final ResourceLocation LIGHTNING_ARC =
			new ResourceLocation("iceeramen", "textures/particle/lightning_vfx_arc_1.png");
	private static final ResourceLocation LIGHTNING_CLOAK_AURA =
			new ResourceLocation("iceeramen", "textures/effects/lightning_chakra_cloak_aura.png");

	/**
	 * Each render type pairs one texture with one blend setup under a unique name and is built
	 * once, then shared by every frame.
	 */
	private static final RenderType DESERT_DENSE_RENDER = KageRenderTypes.cutout(
			"iceeramen_desert_suspension_dense", DESERT_DENSE
	);
	private static final RenderType DESERT_SPARSE_RENDER = KageRenderTypes.cutout(
			"iceeramen_desert_suspension_sparse", DESERT_SPARSE
	);
	private static final RenderType MIRROR_GLASS_RENDER = KageRenderTypes.alpha(
			"iceeramen_water_mirror_glass", MIRROR_GLASS, false
	);
	private static final RenderType MIRROR_EDGE_RENDER = KageRenderTypes.alpha(
			"iceeramen_water_mirror_edge", MIRROR_WATER, true
	);
	private static final RenderType LIGHTNING_ARC_RENDER = KageRenderTypes.additive(
			"iceeramen_lightning_chakra_arcs", LIGHTNING_ARC
	);
	private static final RenderType LIGHTNING_CLOAK_AURA_RENDER = KageRenderTypes.additive(
			"iceeramen_lightning_chakra_cloak_aura", LIGHTNING_CLOAK_AURA
	);

	/**
	 * Only static members and nested types live here, so the class is never instantiated.
	 */
	private KageClanVisualEntityRenderer() {
	}

	/**
	 * Instance listener; it must be registered on an event bus for the controller renderer to be
	 * installed.
	 */
	public static final class ModelRegisterHandler {
		@SubscribeEvent
		public void registerModels(ModelRegistryEvent event) {
			// Binds the controller entity type to a factory that builds one ControllerRenderer per
			// renderer manager.
			RenderingRegistry.registerEntityRenderingHandler(
					KageClanVisualEntities.VISUAL_CONTROLLER,
					ControllerRenderer::new
			);
		}
	}

	private static final class ControllerRenderer
			extends EntityRenderer<KageClanVisualEntities.VisualControllerEntity> {
		private ControllerRenderer(EntityRendererManager dispatcher) {
			super(dispatcher);
			field_76989_e = 0.0F; // no shadow
		}

		@Override
		public void func_225623_a_(
				KageClanVisualEntities.VisualControllerEntity entity,
				float entityYaw,
				float partialTicks,
				MatrixStack matrix,
				IRenderTypeBuffer buffer,
				int packedLight
		) {
			// Body visuals of a fully concealed owner are not drawn.
			LivingEntity owner = entity.resolveOwner();
			// Checked before any geometry work, so concealed body effects emit no vertices at all.
			if (isConcealedOwnerBodyVisual(entity, owner)) return;
			// The owner's look is normalized with the controller's stored direction as fallback;
			// without an owner the stored direction is used as is, and mirrorBasis normalizes it
			// later.
			Vector3d rawLook = owner == null
					? entity.getLookDirection()
					: normalize(owner.func_70676_i(partialTicks), entity.getLookDirection());
			// Subtracted from the anchor to form the translation below; with no owner
			// resolveAnchor returns this same point, so the translation is zero.
			Vector3d controller = interpolatedPosition(entity, partialTicks);
			Vector3d anchor = resolveAnchor(entity, owner, rawLook, partialTicks);
			// Tick counter plus partial tick gives a continuous clock that every animation phase
			// reads.
			float time = entity.field_70173_aa + partialTicks;
			// Fallback body size of 1.8 tall by 0.6 wide sizes the cloak and arcs when the owner
			// cannot be resolved.
			float ownerHeight = owner == null ? 1.8F : owner.func_213302_cg();
			float ownerWidth = owner == null ? 0.6F : owner.func_213311_cf();

			matrix.func_227860_a_();
			matrix.func_227861_a_(anchor.field_72450_a - controller.field_72450_a,
					anchor.field_72448_b - controller.field_72448_b,
					anchor.field_72449_c - controller.field_72449_c);
			// Kinds not named in this chain draw nothing but still reach the base render call.
			if (entity.getKind() == KageClanVisualEntities.Kind.DESERT_PLATFORM) {
				drawSandPlatform(matrix, buffer, time, entity.getVisualSeed());
			} else if (entity.getKind() == KageClanVisualEntities.Kind.WATER_MIRROR) {
				drawWaterMirror(matrix, buffer, rawLook, time);
			} else if (entity.getKind() == KageClanVisualEntities.Kind.LIGHTNING_AURA) {
				drawLightningAura(matrix, buffer, time, entity.getVisualSeed(), ownerWidth, ownerHeight);
			} else if (entity.getKind() == KageClanVisualEntities.Kind.KING_LIGHTNING_ARCS) {
				drawPassiveLightningArcs(matrix, buffer, time, entity.getVisualSeed(),
						ownerWidth, ownerHeight);
			}
			// Balances the matrix call made before the translation, so the base renderer sees the
			// untranslated transform.
			matrix.func_227865_b_();
			super.func_225623_a_(entity, entityYaw, partialTicks, matrix, buffer, FULL_LIGHT);
		}

		/**
		 * Culling test: concealed body effects are culled, ownerless controllers use the default
		 * test, and otherwise the owner's range check and a frustum test on the owner's box
		 * decide. The box grows by 3.5 for the mirror, which sits 1.5 ahead of the owner, and by
		 * 2.75 for the other kinds, so effects reaching past the controller's own box are not cut
		 * off.
		 */
		@Override
		public boolean func_225626_a_(
				KageClanVisualEntities.VisualControllerEntity entity,
				ClippingHelper frustum,
				double x,
				double y,
				double z
		) {
			// A null entity yields a null owner here, and isConcealedOwnerBodyVisual also returns
			// false for it.
			LivingEntity owner = entity == null ? null : entity.resolveOwner();
			if (isConcealedOwnerBodyVisual(entity, owner)) return false;
			if (owner == null) return super.func_225626_a_(entity, frustum, x, y, z);
			if (!owner.func_70112_a(owner.func_70092_e(x, y, z))) return false;
			AxisAlignedBB probe = owner.func_174813_aQ().func_186662_g(
					entity.getKind() == KageClanVisualEntities.Kind.WATER_MIRROR ? 3.5D : 2.75D
			);
			return frustum.func_228957_a_(probe);
		}

		@Override
		public ResourceLocation func_110775_a(KageClanVisualEntities.VisualControllerEntity entity) {
			return WHITE;
		}
	}

	/*
	 * For a fully concealed player owner, suppress the desert platform, the
	 * lightning aura and the passive lightning arcs. The water mirror stays.
	 */
	private static boolean isConcealedOwnerBodyVisual(
			KageClanVisualEntities.VisualControllerEntity entity,
			LivingEntity owner
	) {
		// A null owner fails the instanceof test, so only a resolved player can hide effects.
		if (entity == null || !(owner instanceof PlayerEntity)) return false;
		if (!CrowConcealmentClientState.isFullyConcealed((PlayerEntity) owner)) return false;
		KageClanVisualEntities.Kind kind = entity.getKind();
		// Any kind other than these three returns false.
		return kind == KageClanVisualEntities.Kind.DESERT_PLATFORM
				|| kind == KageClanVisualEntities.Kind.LIGHTNING_AURA
				|| kind == KageClanVisualEntities.Kind.KING_LIGHTNING_ARCS;
	}

	/**
	 * Picks the effect's center: the controller itself with no owner, the owner's position raised
	 * 0.05 for the sand platform, a point 1.5 along look from the owner's partial-tick point for
	 * the mirror, and the owner's mid-height for every other kind, which the cloak and arc math
	 * assumes when it offsets by half the height.
	 */
	private static Vector3d resolveAnchor(
			KageClanVisualEntities.VisualControllerEntity controller,
			LivingEntity owner,
			Vector3d look,
			float partialTicks
	) {
		if (owner == null) return interpolatedPosition(controller, partialTicks);
		Vector3d position = interpolatedPosition(owner, partialTicks);
		if (controller.getKind() == KageClanVisualEntities.Kind.DESERT_PLATFORM) {
			return position.func_72441_c(0.0D, 0.05D, 0.0D);
		}
		if (controller.getKind() == KageClanVisualEntities.Kind.WATER_MIRROR) {
			return owner.func_174824_e(partialTicks).func_178787_e(look.func_186678_a(1.5D));
		}
		return position.func_72441_c(0.0D, owner.func_213302_cg() * 0.5D, 0.0D);
	}

	/**
	 * Blends the previous-tick and current coordinates by partialTicks: 0 gives last tick's
	 * position, 1 the current one.
	 */
	private static Vector3d interpolatedPosition(Entity entity, float partialTicks) {
		return new Vector3d(
				MathHelper.func_219803_d(partialTicks, entity.field_70142_S, entity.func_226277_ct_()),
				MathHelper.func_219803_d(partialTicks, entity.field_70137_T, entity.func_226278_cu_()),
				MathHelper.func_219803_d(partialTicks, entity.field_70136_U, entity.func_226281_cx_())
		);
	}

	/**
	 * The sparse layer runs its clock backward at 0.72 speed with seed + 719 and phase 1.7, so its
	 * ripples fall out of step with the dense layer; it is wider (2.03 against 1.88) and lifted
	 * 0.035 on both faces so it encloses the dense one.
	 */
	private static void drawSandPlatform(
			MatrixStack matrix,
			IRenderTypeBuffer buffer,
			float time,
			int seed
	) {
		drawSandLayer(matrix, buffer.getBuffer(DESERT_DENSE_RENDER), time, seed, 1.88F, 0.31F, 48, 8, 0.0F, 0.0F);
		drawSandLayer(matrix, buffer.getBuffer(DESERT_SPARSE_RENDER), -time * 0.72F, seed + 719,
				2.03F, 0.34F, 42, 7, 1.7F, 0.035F);
	}

	/**
	 * Builds a closed solid domed on both faces: each ring-by-segment cell emits an upward top
	 * quad and a downward bottom quad, then a skirt joins the outer edges. The dense layer's 8
	 * rings by 48 segments give 768 cells, so 1536 quads plus 48 skirt quads.
	 */
	private static void drawSandLayer(
			MatrixStack matrix,
			IVertexBuilder vertices,
			float time,
			int seed,
			float radius,
			float depth,
			int segments,
			int rings,
			float phaseOffset,
			float upperSurfaceLift
	) {
		MatrixStack.Entry entry = matrix.func_227866_c_();
		for (int r = 0; r < rings; ++r) {
			// Ring r spans radius fractions r / rings to (r + 1) / rings; ring 0 starts at the
			// center, where every segment collapses to one point.
			float innerRadiusScale = r / (float) rings;
			float outerRadiusScale = (r + 1) / (float) rings;
			for (int s = 0; s < segments; ++s) {
				double theta0 = Math.PI * 2.0D * s / segments;
				double theta1 = Math.PI * 2.0D * (s + 1) / segments;
				Vector3d topInner0 = sandPoint(theta0, innerRadiusScale, radius, depth, time, seed, phaseOffset, upperSurfaceLift, true);
				Vector3d topInner1 = sandPoint(theta1, innerRadiusScale, radius, depth, time, seed, phaseOffset, upperSurfaceLift, true);
				Vector3d topOuter1 = sandPoint(theta1, outerRadiusScale, radius, depth, time, seed, phaseOffset, upperSurfaceLift, true);
				Vector3d topOuter0 = sandPoint(theta0, outerRadiusScale, radius, depth, time, seed, phaseOffset, upperSurfaceLift, true);
				// White vertex colour leaves the texture unchanged; the winding runs inner0,
				// inner1, outer1, outer0.
				texturedQuad(vertices, entry, topInner0, topInner1, topOuter1, topOuter0,
						sandU(topInner0, radius, time), sandV(topInner0, radius, time),
						sandU(topInner1, radius, time), sandV(topInner1, radius, time),
						sandU(topOuter1, radius, time), sandV(topOuter1, radius, time),
						sandU(topOuter0, radius, time), sandV(topOuter0, radius, time),
						0xFF, 0xFF, 0xFF, 0xFF, new Vector3d(0.0D, 1.0D, 0.0D));

				Vector3d bottomInner0 = sandPoint(theta0, innerRadiusScale, radius, depth, time, seed, phaseOffset, upperSurfaceLift, false);
				Vector3d bottomOuter0 = sandPoint(theta0, outerRadiusScale, radius, depth, time, seed, phaseOffset, upperSurfaceLift, false);
				Vector3d bottomOuter1 = sandPoint(theta1, outerRadiusScale, radius, depth, time, seed, phaseOffset, upperSurfaceLift, false);
				Vector3d bottomInner1 = sandPoint(theta1, innerRadiusScale, radius, depth, time, seed, phaseOffset, upperSurfaceLift, false);
				// Reversed winding makes this quad face down, and its vertex colour tints it
				// darker than the top.
				texturedQuad(vertices, entry, bottomInner0, bottomOuter0, bottomOuter1, bottomInner1,
						sandU(bottomInner0, radius, time), sandV(bottomInner0, radius, time),
						sandU(bottomOuter0, radius, time), sandV(bottomOuter0, radius, time),
						sandU(bottomOuter1, radius, time), sandV(bottomOuter1, radius, time),
						sandU(bottomInner1, radius, time), sandV(bottomInner1, radius, time),
						0xE1, 0xCF, 0xA4, 0xFF, new Vector3d(0.0D, -1.0D, 0.0D));
			}
		}
		// At radius fraction 1 the dome term is zero, so the skirt's height comes only from the
		// crests and the lift.
		for (int s = 0; s < segments; ++s) {
			double theta0 = Math.PI * 2.0D * s / segments;
			double theta1 = Math.PI * 2.0D * (s + 1) / segments;
			Vector3d top0 = sandPoint(theta0, 1.0F, radius, depth, time, seed, phaseOffset, upperSurfaceLift, true);
			Vector3d top1 = sandPoint(theta1, 1.0F, radius, depth, time, seed, phaseOffset, upperSurfaceLift, true);
			Vector3d bottom1 = sandPoint(theta1, 1.0F, radius, depth, time, seed, phaseOffset, upperSurfaceLift, false);
			Vector3d bottom0 = sandPoint(theta0, 1.0F, radius, depth, time, seed, phaseOffset, upperSurfaceLift, false);
			// U wraps the texture three times around the rim and scrolls 0.008 per tick; V runs
			// from 0 at the top edge to 1 at the bottom.
			float u0 = (float) s / segments * 3.0F + time * 0.008F;
			float u1 = (float) (s + 1) / segments * 3.0F + time * 0.008F;
			texturedQuad(vertices, entry, top0, top1, bottom1, bottom0,
					u0, 0.0F, u1, 0.0F, u1, 1.0F, u0, 1.0F,
					0xF5, 0xE6, 0xBE, 0xFF,
					normalize(new Vector3d(Math.cos(theta0), 0.0D, Math.sin(theta0)),
							new Vector3d(1.0D, 0.0D, 0.0D)));
		}
	}

	/**
	 * The radius carries a wave that grows with the radius fraction s (none at the center, up to
	 * 4.5% at the edge), and dome = (1 - s^2)^0.72 falls from 1 at the center to 0 at the edge.
	 * Example: s = 0.5 gives dome about 0.81, so the top sits near -0.085 + 0.105 = 0.02 plus
	 * crest and lift, and the dense bottom near -0.100 - 0.31 * 0.81 = -0.35.
	 */
	private static Vector3d sandPoint(
			double theta,
			float radiusScale,
			float radius,
			float depth,
			float time,
			int seed,
			float phaseOffset,
			float upperSurfaceLift,
			boolean top
	) {
		float wave = 1.0F + radiusScale * 0.045F
				* MathHelper.func_76126_a((float) theta * 5.0F + time * 0.12F + seed * 0.0017F + phaseOffset);
		double r = radius * radiusScale * wave;
		// Math.max keeps the base of pow non-negative; a fraction above 1 would otherwise produce
		// NaN.
		double dome = Math.pow(Math.max(0.0D, 1.0D - radiusScale * radiusScale), 0.72D);
		// Crest amplitude scales with the radius fraction, so the center stays flat, and the
		// bottom face gets 45% of it.
		double crest = Math.sin(theta * 4.0D + radiusScale * 9.0D + time * 0.10D + seed * 0.002D) * 0.018D * radiusScale;
		double y = top
				? -0.085D + dome * 0.13D + crest + upperSurfaceLift
				: -0.100D - depth * dome + crest * 0.45D - upperSurfaceLift;
		return new Vector3d(Math.cos(theta) * r, y, Math.sin(theta) * r);
	}

	/**
	 * Projects x onto U across 2.22 times the radius: x = radius maps to about 0.95, and even the
	 * widest waved edge (1.045 radius) plus the 0.018 wobble stays near 0.99, below 1.
	 */
	private static float sandU(Vector3d point, float radius, float time) {
		return (float) (0.5D + point.field_72450_a / (radius * 2.22D)
				+ Math.sin(point.field_72449_c * 2.1D + time * 0.055D) * 0.018D);
	}

	/**
	 * Same projection for z onto V, with a cosine wobble driven by x at a different time rate, so
	 * U and V drift independently.
	 */
	private static float sandV(Vector3d point, float radius, float time) {
		return (float) (0.5D + point.field_72449_c / (radius * 2.22D)
				+ Math.cos(point.field_72450_a * 2.0D - time * 0.047D) * 0.018D);
	}

	/**
	 * Both parts share one stack entry and one basis, so the glass and the rim stay aligned as
	 * look turns.
	 */
	private static void drawWaterMirror(
			MatrixStack matrix,
			IRenderTypeBuffer buffer,
			Vector3d look,
			float time
	) {
		MirrorBasis basis = mirrorBasis(look);
		MatrixStack.Entry entry = matrix.func_227866_c_();
		// The glass disc lies in the same plane as the water rim.
		drawGlassDisc(buffer.getBuffer(MIRROR_GLASS_RENDER), entry, basis, 0.8F, 0.0D, 0x1E, time);
		drawWaterRim(buffer.getBuffer(MIRROR_EDGE_RENDER), entry, basis, time);
	}

	/**
	 * Covers an ellipse with 7 rings by 48 segments; with outerScale 0.8 its half-axes are 0.72
	 * along right and 1.12 along up. Every quad uses forward as its normal and the given alpha,
	 * 0x1E from the mirror, for a faint tint.
	 */
	private static void drawGlassDisc(
			IVertexBuilder vertices,
			MatrixStack.Entry entry,
			MirrorBasis basis,
			float outerScale,
			double forwardOffset,
			int alpha,
			float time
	) {
		int segments = 48;
		int rings = 7;
		Vector3d offset = basis.forward.func_186678_a(forwardOffset);
		for (int ring = 0; ring < rings; ++ring) {
			float r0 = outerScale * ring / rings;
			float r1 = outerScale * (ring + 1) / rings;
			for (int segment = 0; segment < segments; ++segment) {
				double a0 = Math.PI * 2.0D * segment / segments;
				double a1 = Math.PI * 2.0D * (segment + 1) / segments;
				Vector3d p00 = mirrorEllipse(basis, a0, r0).func_178787_e(offset);
				Vector3d p01 = mirrorEllipse(basis, a1, r0).func_178787_e(offset);
				Vector3d p11 = mirrorEllipse(basis, a1, r1).func_178787_e(offset);
				Vector3d p10 = mirrorEllipse(basis, a0, r1).func_178787_e(offset);
				// Shimmer depends only on ring and time, so each ring's texture slides as a unit
				// and neighbouring rings are 0.7 radians out of phase.
				float shimmer = 0.012F * MathHelper.func_76126_a(time * 0.11F + ring * 0.7F);
				texturedQuad(vertices, entry, p00, p01, p11, p10,
						glassU(a0, r0, shimmer), glassV(a0, r0, shimmer),
						glassU(a1, r0, shimmer), glassV(a1, r0, shimmer),
						glassU(a1, r1, shimmer), glassV(a1, r1, shimmer),
						glassU(a0, r1, shimmer), glassV(a0, r1, shimmer),
						0xD2, 0xF2, 0xFF, alpha, basis.forward);
			}
		}
	}

	/**
	 * Maps the polar point into a UV disc centered at 0.5 whose radius is half the radius
	 * fraction; at 0.8 it spans 0.1 to 0.9 before shimmer.
	 */
	private static float glassU(double theta, float radiusScale, float shimmer) {
		return (float) (0.5D + Math.cos(theta) * radiusScale * 0.5D + shimmer);
	}

	/**
	 * Subtracting the sine and the shimmer mirrors the U mapping vertically.
	 */
	private static float glassV(double theta, float radiusScale, float shimmer) {
		return (float) (0.5D - Math.sin(theta) * radiusScale * 0.5D - shimmer);
	}

	/**
	 * Sweeps a 6-sided tube through 48 steps of the oval, giving a torus with an elliptical
	 * centerline. U wraps the texture four times around and scrolls 0.015 per tick; V goes once
	 * around the tube.
	 */
	private static void drawWaterRim(
			IVertexBuilder vertices,
			MatrixStack.Entry entry,
			MirrorBasis basis,
			float time
	) {
		int segments = 48;
		int tubeSegments = 6;
		for (int segment = 0; segment < segments; ++segment) {
			double centerA0 = Math.PI * 2.0D * segment / segments;
			double centerA1 = Math.PI * 2.0D * (segment + 1) / segments;
			for (int tube = 0; tube < tubeSegments; ++tube) {
				double tubeA0 = Math.PI * 2.0D * tube / tubeSegments;
				double tubeA1 = Math.PI * 2.0D * (tube + 1) / tubeSegments;
				Vector3d p00 = mirrorRimPoint(basis, centerA0, tubeA0, time);
				Vector3d p01 = mirrorRimPoint(basis, centerA1, tubeA0, time);
				Vector3d p11 = mirrorRimPoint(basis, centerA1, tubeA1, time);
				Vector3d p10 = mirrorRimPoint(basis, centerA0, tubeA1, time);
				float u0 = segment / (float) segments * 4.0F + time * 0.015F;
				float u1 = (segment + 1) / (float) segments * 4.0F + time * 0.015F;
				float v0 = tube / (float) tubeSegments;
				float v1 = (tube + 1) / (float) tubeSegments;
				// Points from the unwaved centerline at 0.9 to the vertex, so the wave tilts it
				// slightly; forward is used if the two points coincide.
				Vector3d normal = normalize(p00.func_178788_d(mirrorEllipse(basis, centerA0, 0.9F)), basis.forward);
				texturedQuad(vertices, entry, p00, p01, p11, p10,
						u0, v0, u1, v0, u1, v1, u0, v1,
						0x9B, 0xE4, 0xFF, 0xE0, normal);
			}
		}
	}

	/**
	 * The tube center sits at 0.9 of the oval and swells by up to 2.5% in six lobes; the
	 * cross-section lies in the plane of the outward direction and forward with radius 0.125. At
	 * theta 0 with wave 1 the tube spans 0.685 to 0.935 along right, overlapping the glass edge at
	 * 0.72.
	 */
	private static Vector3d mirrorRimPoint(
			MirrorBasis basis,
			double theta,
			double tubeAngle,
			float time
	) {
		float wave = 1.0F + 0.025F * MathHelper.func_76126_a((float) theta * 6.0F + time * 0.16F);
		Vector3d center = mirrorEllipse(basis, theta, 0.9F * wave);
		// Outward is the circle direction for theta, not the ellipse normal; the two agree only on
		// the right and up axes.
		Vector3d outward = normalize(basis.right.func_186678_a(Math.cos(theta))
				.func_178787_e(basis.up.func_186678_a(Math.sin(theta))), basis.up);
		double tubeRadius = 0.125D;
		return center.func_178787_e(outward.func_186678_a(Math.cos(tubeAngle) * tubeRadius))
				.func_178787_e(basis.forward.func_186678_a(Math.sin(tubeAngle) * tubeRadius));
	}

	/**
	 * Point on an oval with half-axes 0.9 along right and 1.4 along up, scaled by scale; scale 1
	 * at theta pi/2 gives 1.4 along up.
	 */
	private static Vector3d mirrorEllipse(MirrorBasis basis, double theta, float scale) {
		return basis.right.func_186678_a(Math.cos(theta) * 0.9D * scale)
				.func_178787_e(basis.up.func_186678_a(Math.sin(theta) * 1.4D * scale));
	}

	/**
	 * When look is within about 23 degrees of vertical (|y| > 0.92), world Z replaces world up as
	 * the reference, because a cross product with a nearly parallel vector comes out near zero.
	 */
	private static MirrorBasis mirrorBasis(Vector3d look) {
		Vector3d forward = normalize(look, new Vector3d(0.0D, 0.0D, 1.0D));
		Vector3d globalUp = Math.abs(forward.field_72448_b) > 0.92D
				? new Vector3d(0.0D, 0.0D, 1.0D)
				: new Vector3d(0.0D, 1.0D, 0.0D);
		// right = reference x forward, then up = forward x right, so the frame is orthonormal and
		// the oval's long axis stays as close to the reference as forward allows.
		Vector3d right = normalize(globalUp.func_72431_c(forward), new Vector3d(1.0D, 0.0D, 0.0D));
		Vector3d up = normalize(forward.func_72431_c(right), new Vector3d(0.0D, 1.0D, 0.0D));
		return new MirrorBasis(forward, right, up);
	}

	/**
	 * Cloak sheets go to their own buffer, then five arc slots run on a 19-tick period, each lit
	 * for 8 ticks and staggered 5 ticks apart.
	 */
	private static void drawLightningAura(
			MatrixStack matrix,
			IRenderTypeBuffer buffer,
			float time,
			int seed,
			float ownerWidth,
			float ownerHeight
	) {
		drawRisingCloakAura(matrix, buffer.getBuffer(LIGHTNING_CLOAK_AURA_RENDER), time, seed, ownerWidth, ownerHeight);
		drawLightningArcs(matrix, buffer, time, seed, ownerWidth, ownerHeight,
				5, 19, 8, 5);
	}

	/**
	 * Passive King-form ambience: a single thin arc flashed every four seconds.
	 */
	private static void drawPassiveLightningArcs(
			MatrixStack matrix,
			IRenderTypeBuffer buffer,
			float time,
			int seed,
			float ownerWidth,
			float ownerHeight
	) {
		// One slot with zero spacing, so the seed alone sets where in the 80-tick cycle the flash
		// lands.
		drawLightningArcs(matrix, buffer, time, seed, ownerWidth, ownerHeight,
				1, KING_ARC_PERIOD_TICKS, KING_ARC_VISIBLE_TICKS, 0);
	}

	/**
	 * Each slot fires once per period and draws only while its phase is below visibleTicks.
	 * Example with period 19, 8 visible, spacing 5, seed 0 and time 22.4: slot 0 has phase 3 and
	 * draws, while slot 1 has phase 8 and is skipped.
	 */
	private static void drawLightningArcs(
			MatrixStack matrix,
			IRenderTypeBuffer buffer,
			float time,
			int seed,
			float ownerWidth,
			float ownerHeight,
			int slotCount,
			int periodTicks,
			int visibleTicks,
			int slotSpacingTicks
	) {
		IVertexBuilder vertices = buffer.getBuffer(LIGHTNING_ARC_RENDER);
		for (int slot = 0; slot < slotCount; ++slot) {
			int slotOffset = slot * slotSpacingTicks;
			// floorMod keeps phase in 0 to periodTicks - 1 even when seed is negative.
			int phase = Math.floorMod(MathHelper.func_76141_d(time) + slotOffset + seed,
					periodTicks);
			// Inside the window, fade = sin(pi (phase + 1) / (visible + 1)) never reaches zero;
			// with 6 visible ticks it is about 0.43 at phases 0 and 5 and about 0.97 at phases 2
			// and 3.
			if (phase >= visibleTicks) continue;
			// Timing derives from the controller clock and seed.
			float fade = MathHelper.func_76126_a(((phase + 1.0F)
					/ (visibleTicks + 1.0F)) * (float) Math.PI);
			// epoch counts whole periods, so it changes once per flash: each flash gets a new
			// random shape that stays fixed across all its frames.
			int epoch = MathHelper.func_76141_d((time + slotOffset + seed)
					/ periodTicks);
			double angle = randomUnit(seed, slot, epoch) * Math.PI * 2.0D;
			// Start height spreads over the middle 72% of the owner's height around the mid-height
			// anchor; each attribute XORs the seed with its own constant so the random draws are
			// independent.
			double y0 = -ownerHeight * 0.36D
					+ randomUnit(seed ^ 0x51a7, slot, epoch)
					* ownerHeight * 0.72D;
			// Radii scale with width but have floors. For width 0.6 the arc starts 0.252 out and
			// ends 0.804 to 1.144 out, 0.24 radians further round and 0.2 to 0.68 higher.
			double startRadius = Math.max(0.25D, ownerWidth * 0.42D);
			double endRadius = Math.max(0.78D, ownerWidth * 1.34D)
					+ randomUnit(seed ^ 0x71c3, slot, epoch) * 0.34D;
			Vector3d from = new Vector3d(Math.cos(angle) * startRadius, y0,
					Math.sin(angle) * startRadius);
			Vector3d to = new Vector3d(Math.cos(angle + 0.24D) * endRadius,
					y0 + 0.2D + randomUnit(seed ^ 0x1fa9, slot, epoch) * 0.48D,
					Math.sin(angle + 0.24D) * endRadius);
			// The bolt seed varies with slot and epoch, so simultaneous slots and successive
			// flashes differ.
			LayeredLightningGeometry.drawGappedBolt(matrix, vertices, from, to, 0.026F,
					seed + slot * 131 + epoch * 17,
					5, time, fade,
					LayeredLightningGeometry.TopologyClock.FINE);
		}
	}

	/**
	 * Three layers of three crossed vertical planes that rise from the feet
	 * and fade in and out as they climb.
	 */
	private static void drawRisingCloakAura(
			MatrixStack matrix,
			IVertexBuilder vertices,
			float time,
			int seed,
			float ownerWidth,
			float ownerHeight
	) {
		MatrixStack.Entry entry = matrix.func_227866_c_();
		// Example for a 0.6 by 1.8 owner: half-width max(0.56, 0.54) x 2.4 = 1.344, sheet height
		// 1.944 x 1.2 = 2.333, rise distance 0.828.
		float baseHalfWidth = Math.max(0.56F, ownerWidth * 0.90F)
				* LIGHTNING_CLOAK_WIDTH_MULTIPLIER * LIGHTNING_CLOAK_VOLUME_SCALE;
		float sheetHeight = Math.max(1.55F, ownerHeight * 1.08F)
				* LIGHTNING_CLOAK_VOLUME_SCALE;
		float riseDistance = ownerHeight * 0.46F;
		// Layers are a third of a cycle apart, and the seed's low five bits shift all of them by
		// up to 31 x 0.0037 = 0.115.
		for (int layer = 0; layer < 3; ++layer) {
			// Each layer is phase-offset so the sheets rise staggered.
			float progress = fractional(time * LIGHTNING_CLOAK_RISE_SPEED + layer / 3.0F
					+ (seed & 31) * 0.0037F);
			// life = sin(pi progress) is zero at both ends of the climb, so a sheet fades out
			// before progress wraps from 1 back to 0.
			float life = MathHelper.func_76126_a(progress * (float) Math.PI);
			float pulse = 0.94F + 0.06F * MathHelper.func_76126_a(time * 0.24F
					+ layer * 2.17F + seed * 0.0019F);
			// Width breathes between 94% and 100% and widens by up to 11% as the sheet rises.
			float halfWidth = baseHalfWidth * pulse * (0.92F + progress * 0.11F);
			// Bottom starts at the feet, half the height below the mid-height anchor, and climbs
			// riseDistance over one cycle.
			float bottom = -ownerHeight * 0.5F + progress * riseDistance;
			float top = bottom + sheetHeight;
			// Alpha peaks at 76 mid-climb; the clamp only bounds the range.
			int alpha = MathHelper.func_76125_a((int) (life * 76.0F), 0, 76);
			for (int plane = 0; plane < 3; ++plane) {
				// Three planes 60 degrees apart cross at the axis; each layer is turned a further
				// 0.19 radians.
				double yaw = plane * Math.PI / 3.0D + layer * 0.19D + seed * 0.00031D;
				Vector3d side = new Vector3d(Math.cos(yaw), 0.0D, Math.sin(yaw));
				Vector3d normal = normalize(new Vector3d(-side.field_72449_c, 0.0D, side.field_72450_a),
						new Vector3d(0.0D, 0.0D, 1.0D));
				Vector3d leftBottom = side.func_186678_a(-halfWidth).func_72441_c(0.0D, bottom, 0.0D);
				Vector3d rightBottom = side.func_186678_a(halfWidth).func_72441_c(0.0D, bottom, 0.0D);
				// Top corners pull in to 76% of the half-width, so each sheet tapers upward.
				Vector3d rightTop = side.func_186678_a(halfWidth * 0.76F).func_72441_c(0.0D, top, 0.0D);
				Vector3d leftTop = side.func_186678_a(-halfWidth * 0.76F).func_72441_c(0.0D, top, 0.0D);
				// Texture V = 1 lies on the sheet's bottom edge and V = 0 on its top.
				texturedQuad(vertices, entry, leftBottom, rightBottom, rightTop, leftTop,
						0.0F, 1.0F, 1.0F, 1.0F, 1.0F, 0.0F, 0.0F, 0.0F,
						0x50, 0xB2, 0xFF, alpha, normal);
			}
		}
	}

	/**
	 * Value minus its floor lies in [0, 1) for negative inputs too: -0.25 gives 0.75.
	 */
	private static float fractional(float value) {
		return value - MathHelper.func_76141_d(value);
	}

	/**
	 * Deterministic integer hash whose multiplications wrap on overflow: the same seed, slot and
	 * epoch always give the same value, which holds arc geometry steady within a flash. The low 24
	 * bits are divided by 2^24 - 1, so the result lies in [0, 1] with both ends reachable.
	 */
	private static double randomUnit(int seed, int slot, int epoch) {
		int mixed = seed ^ slot * 0x9e3779b9 ^ epoch * 0x85ebca6b;
		mixed ^= mixed >>> 16;
		mixed *= 0x7feb352d;
		mixed ^= mixed >>> 15;
		mixed *= 0x846ca68b;
		mixed ^= mixed >>> 16;
		return (mixed & 0xFFFFFF) / 16777215.0D;
	}

	/**
	 * Substitutes the normalized fallback when the input is null or its measured length is below
	 * 1.0E-7, so zero look vectors and degenerate cross products still give a usable direction.
	 */
	private static Vector3d normalize(Vector3d vector, Vector3d fallback) {
		if (vector == null || vector.func_189985_c() < 1.0E-7D) return fallback.func_72432_b();
		return vector.func_72432_b();
	}

	/**
	 * Emits four vertices in order a, b, c, d with one colour and one normal; that order sets the
	 * quad's winding.
	 */
	private static void texturedQuad(
			IVertexBuilder vertices,
			MatrixStack.Entry entry,
			Vector3d a,
			Vector3d b,
			Vector3d c,
			Vector3d d,
			float u0,
			float v0,
			float u1,
			float v1,
			float u2,
			float v2,
			float u3,
			float v3,
			int red,
			int green,
			int blue,
			int alpha,
			Vector3d normal
	) {
		vertex(vertices, entry, a, u0, v0, red, green, blue, alpha, normal);
		vertex(vertices, entry, b, u1, v1, red, green, blue, alpha, normal);
		vertex(vertices, entry, c, u2, v2, red, green, blue, alpha, normal);
		vertex(vertices, entry, d, u3, v3, red, green, blue, alpha, normal);
	}

	/**
	 * Writes one vertex: position through the entry's pose matrix, colour, UV, the default
	 * overlay, FULL_LIGHT, and the normal through the entry's normal matrix, then ends the vertex.
	 */
	private static void vertex(
			IVertexBuilder vertices,
			MatrixStack.Entry entry,
			Vector3d point,
			float u,
			float v,
			int red,
			int green,
			int blue,
			int alpha,
			Vector3d normal
	) {
		Matrix4f position = entry.func_227870_a_();
		Matrix3f normalMatrix = entry.func_227872_b_();
		vertices.func_227888_a_(position, (float) point.field_72450_a, (float) point.field_72448_b, (float) point.field_72449_c)
				.func_225586_a_(red, green, blue, alpha)
				.func_225583_a_(u, v)
				.func_227891_b_(OverlayTexture.field_229196_a_)
				.func_227886_a_(FULL_LIGHT)
				.func_227887_a_(normalMatrix, (float) normal.field_72450_a, (float) normal.field_72448_b, (float) normal.field_72449_c)
				.func_181675_d();
	}

	/**
	 * Filled only by mirrorBasis: three unit vectors, each perpendicular to the other two; the
	 * oval lies in the right-up plane and faces forward.
	 */
	private static final class MirrorBasis {
		private final Vector3d forward;
		private final Vector3d right;
		private final Vector3d up;

		private MirrorBasis(Vector3d forward, Vector3d right, Vector3d up) {
			this.forward = forward;
			this.right = right;
			this.up = up;
		}
	}

	/** Custom cutout, alpha-blended and additive render types for the Kage effects. */
	private static final class KageRenderTypes extends RenderType {
		/**
		 * Standard alpha blending for colour with separate alpha factors ONE and
		 * ONE_MINUS_SRC_ALPHA; the clear task turns blending off and restores the default blend
		 * function after each batch.
		 */
		private static final RenderState.TransparencyState ALPHA = new RenderState.TransparencyState(
				"iceeramen_kage_alpha",
				() -> {
					RenderSystem.enableBlend();
					RenderSystem.blendFuncSeparate(GlStateManager.SourceFactor.SRC_ALPHA,
							GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA,
							GlStateManager.SourceFactor.ONE,
							GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA);
				},
				() -> {
					RenderSystem.disableBlend();
					RenderSystem.defaultBlendFunc();
				}
		);
		/**
		 * Adds source colour weighted by its alpha onto what is already drawn, so overlapping arcs
		 * and sheets only brighten.
		 */
		private static final RenderState.TransparencyState ADDITIVE = new RenderState.TransparencyState(
				"iceeramen_kage_additive",
				() -> {
					RenderSystem.enableBlend();
					RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA,
							GlStateManager.DestFactor.ONE);
				},
				() -> {
					RenderSystem.disableBlend();
					RenderSystem.defaultBlendFunc();
				}
		);

		private KageRenderTypes(
				String name,
				VertexFormat format,
				int mode,
				int bufferSize,
				boolean useDelegate,
				boolean needsSorting,
				Runnable setupTask,
				Runnable clearTask
		) {
			super(name, format, mode, bufferSize, useDelegate, needsSorting, setupTask, clearTask);
		}

		/**
		 * Sand type: needsSorting is false, so its quads are not sorted, and it always uses the
		 * first of the two write states.
		 */
		private static RenderType cutout(String name, ResourceLocation texture) {
			return func_228633_a_(name, DefaultVertexFormats.field_227849_i_, 7, 65536,
					true, false,
					RenderType.State.func_228694_a_()
							.func_228724_a_(new RenderState.TextureState(texture, false, false))
							.func_228726_a_(field_228510_b_)
							.func_228716_a_(field_228533_y_)
							.func_228713_a_(field_228517_i_)
							.func_228714_a_(field_228491_A_)
							.func_228719_a_(field_228529_u_)
							.func_228722_a_(field_228531_w_)
							.func_228727_a_(field_228495_E_)
							.func_228728_a_(true));
		}

		/**
		 * writeDepth picks between the two write states; the mirror rim passes true and the glass
		 * false. Sorting is on for these blended quads.
		 */
		private static RenderType alpha(String name, ResourceLocation texture, boolean writeDepth) {
			return func_228633_a_(name, DefaultVertexFormats.field_227849_i_, 7, 65536,
					true, true,
					RenderType.State.func_228694_a_()
							.func_228724_a_(new RenderState.TextureState(texture, false, false))
							.func_228726_a_(ALPHA)
							.func_228716_a_(field_228533_y_)
							.func_228713_a_(field_228517_i_)
							.func_228714_a_(field_228491_A_)
							.func_228715_a_(field_228494_D_)
							.func_228719_a_(field_228529_u_)
							.func_228722_a_(field_228531_w_)
							.func_228727_a_(writeDepth ? field_228495_E_ : field_228496_F_)
							.func_228728_a_(true));
		}

		/**
		 * Used for both the arcs and the cloak; sorted like the alpha type and fixed to the second
		 * write state.
		 */
		private static RenderType additive(String name, ResourceLocation texture) {
			return func_228633_a_(name, DefaultVertexFormats.field_227849_i_, 7, 65536,
					true, true,
					RenderType.State.func_228694_a_()
							.func_228724_a_(new RenderState.TextureState(texture, false, false))
							.func_228726_a_(ADDITIVE)
							.func_228716_a_(field_228533_y_)
							.func_228713_a_(field_228517_i_)
							.func_228714_a_(field_228491_A_)
							.func_228715_a_(field_228494_D_)
							.func_228719_a_(field_228529_u_)
							.func_228722_a_(field_228531_w_)
							.func_228727_a_(field_228496_F_)
							.func_228728_a_(true));
		}
	}
}

package net.mcreator.iceeramen.entity.renderer;

import com.mojang.blaze3d.matrix.MatrixStack;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.IVertexBuilder;

import java.util.List;

import net.mcreator.iceeramen.client.render.CrowConcealmentClientState;
import net.mcreator.iceeramen.client.render.jutsu.JutsuFirstPersonRenderBridge;
import net.mcreator.iceeramen.systems.jutsu.RasenshurikenController;
import net.mcreator.iceeramen.systems.jutsu.UzumakiJutsuEntities.RasenganEntity;
import net.minecraft.client.Minecraft;
import net.minecraft.client.entity.player.AbstractClientPlayerEntity;
import net.minecraft.client.renderer.IRenderTypeBuffer;
import net.minecraft.client.renderer.RenderState;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.IEntityRenderer;
import net.minecraft.client.renderer.entity.PlayerRenderer;
import net.minecraft.client.renderer.entity.layers.LayerRenderer;
import net.minecraft.client.renderer.entity.model.PlayerModel;
import net.minecraft.client.renderer.model.ModelRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.vertex.DefaultVertexFormats;
import net.minecraft.client.renderer.vertex.VertexFormat;
import net.minecraft.client.settings.PointOfView;
import net.minecraft.util.Hand;
import net.minecraft.util.HandSide;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.vector.Matrix3f;
import net.minecraft.util.math.vector.Matrix4f;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.util.math.vector.Vector3f;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.RenderHandEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;

@OnlyIn(Dist.CLIENT)
public final class UzumakiJutsuEntityRenderer {
	@OnlyIn(Dist.CLIENT)
	public static class RasenganRenderer extends EntityRenderer<RasenganEntity> {
		/**
		 * The tables are built once per class load. Phi runs from -pi/2 to pi/2 in 20 steps of 9
		 * degrees. Theta splits the circle into 44 steps, so segment 44 reuses segment 0 and
		 * closes the seam.
		 */
		private static final float[] SPHERE_PHI = buildSpherePhiTable();
		private static final float[] SPHERE_SIN_PHI = buildSphereSinPhiTable();
		private static final float[] SPHERE_COS_PHI = buildSphereCosPhiTable();
		private static final float[] SPHERE_THETA = buildSphereThetaTable();
		private static final float[] SPHERE_SIN_THETA = buildSphereSinThetaTable();
		private static final float[] SPHERE_COS_THETA = buildSphereCosThetaTable();

		// Emits one full-bright vertex of a sphere whose radius is wobbled by a time-based sine noise.
		private static void addRasenganSphereVertex(IVertexBuilder builder, Matrix4f matrix, Matrix3f normalMatrix,
				float radius, int ring, int seg, float age, int seed, float u, float v, int r, int g, int b, int a,
				float warp, boolean texturedNoise) {
			// The ring is clamped to 0..20 because the phi tables hold 21 entries, both poles
			// included. The segment wraps modulo 44, and the sign fix is needed because Java's %
			// keeps a negative sign. For example, seg -1 gives -1 % 44 = -1, which becomes 43.
			int ringIndex = MathHelper.func_76125_a(ring, 0, 20);
			int segmentIndex = seg % 44;
			if (segmentIndex < 0)
				segmentIndex += 44;
			float phi = SPHERE_PHI[ringIndex];
			float theta = SPHERE_THETA[segmentIndex];
			float noise;
			if (texturedNoise) {
				noise = MathHelper
						.func_76126_a(theta * 2.0F + phi * 3.0F + age * 0.17F + (seed & 511) * 0.011F) * warp;
				noise += MathHelper.func_76126_a(theta * 5.0F - age * 0.11F + (seed & 127) * 0.021F) * warp * 0.42F;
			} else {
				noise = MathHelper
						.func_76126_a(theta * 3.0F + phi * 1.5F + age * 0.21F + (seed & 511) * 0.01F) * warp;
			}
			// The textured noise sums two sines, so its magnitude can reach warp * 1.42. With warp
			// 0.1 the radius swings between 0.858 and 1.142 times its base value.
			float warpedRadius = radius * (1.0F + noise);
			float xz = SPHERE_COS_PHI[ringIndex] * warpedRadius;
			float x = SPHERE_COS_THETA[segmentIndex] * xz;
			float y = SPHERE_SIN_PHI[ringIndex] * warpedRadius;
			float z = SPHERE_SIN_THETA[segmentIndex] * xz;
			float length = MathHelper.func_76129_c(x * x + y * y + z * z);
			float nx = 0.0F;
			float ny = 1.0F;
			float nz = 0.0F;
			// When the warped radius collapses to about zero (noise near -1), the vertex sits at
			// the centre and has no direction. The normal then falls back to straight up instead
			// of dividing by zero.
			if (length > 1.0E-5F) {
				nx = x / length;
				ny = y / length;
				nz = z / length;
			}
			builder.func_227888_a_(matrix, x, y, z).func_225586_a_(r, g, b, a).func_225583_a_(u, v)
					.func_227891_b_(OverlayTexture.field_229196_a_).func_227886_a_(15728880)
					.func_227887_a_(normalMatrix, nx, ny, nz).func_181675_d();
		}

		private static Vector3d localSphericalDirection(float seed, int index) {
			// z stays within [-0.96, 0.96], which keeps points off the exact poles. sqrt(1 - z*z)
			// puts the point on the unit sphere, and max(0, ...) guards against rounding pushing
			// the value below zero.
			float z = -0.96F + 1.92F * hash01(seed + index * 0.37F + 1.7F);
			float radial = MathHelper.func_76129_c(Math.max(0.0F, 1.0F - z * z));
			float angle = seed + index * 2.3999631F + hash01(seed + 9.1F) * 0.72F;
			return safeNormalize(new Vector3d(MathHelper.func_76134_b(angle) * radial, z,
					MathHelper.func_76126_a(angle) * radial), new Vector3d(0.0D, 1.0D, 0.0D));
		}

		private static Vector3d localBasisA(Vector3d normal, float seed) {
			// When the normal is nearly vertical (|y| > 0.82), crossing it with the Y axis would
			// give an almost zero vector. The reference axis switches to X in that case.
			Vector3d reference = Math.abs(normal.field_72448_b) > 0.82D ? new Vector3d(1.0D, 0.0D, 0.0D)
					: new Vector3d(0.0D, 1.0D, 0.0D);
			Vector3d basis = safeNormalize(normal.func_72431_c(reference), new Vector3d(1.0D, 0.0D, 0.0D));
			// twist is perpendicular to both the normal and the basis. The result is the basis
			// rotated within the tangent plane by seed * 0.37 radians.
			Vector3d twist = safeNormalize(normal.func_72431_c(basis), new Vector3d(0.0D, 0.0D, 1.0D));
			float angle = seed * 0.37F;
			return safeNormalize(basis.func_186678_a((double) MathHelper.func_76134_b(angle))
					.func_178787_e(twist.func_186678_a((double) MathHelper.func_76126_a(angle))), basis);
		}

		private static float wrap01(float value) {
			// This keeps the fractional part, even for negatives. For example, -0.25 becomes 0.75.
			return value - (float) MathHelper.func_76141_d(value);
		}

		private static void vertex(IVertexBuilder vb, Matrix4f matrix, Matrix3f normal, float x, float y, float z,
				float u, float v, int r, int g, int b, int a) {
			vb.func_227888_a_(matrix, x, y, z).func_225586_a_(r, g, b, a).func_225583_a_(u, v)
					.func_227891_b_(OverlayTexture.field_229196_a_).func_227886_a_(15728880)
					.func_227887_a_(normal, 0.0F, 1.0F, 0.0F).func_181675_d();
		}

		private static void put(IVertexBuilder vb, Matrix4f matrix, Matrix3f normal, Vector3d point, float u, float v,
				int r, int g, int b, int a) {
			vb.func_227888_a_(matrix, (float) point.field_72450_a, (float) point.field_72448_b,
					(float) point.field_72449_c).func_225586_a_(r, g, b, a).func_225583_a_(u, v)
					.func_227891_b_(OverlayTexture.field_229196_a_).func_227886_a_(15728880)
					.func_227887_a_(normal, 0.0F, 1.0F, 0.0F).func_181675_d();
		}

		private static float easeOut(float value) {
			float clamped = MathHelper.func_76131_a(value, 0.0F, 1.0F);
			// Example: 0.5 becomes 0.75.
			return 1.0F - (1.0F - clamped) * (1.0F - clamped);
		}

		private static float easeInOut(float value) {
			float clamped = MathHelper.func_76131_a(value, 0.0F, 1.0F);
			// Example: 0.25 becomes 0.15625, and 0.5 stays 0.5.
			return clamped * clamped * (3.0F - 2.0F * clamped);
		}

		private static float smoothStep(float edge0, float edge1, float value) {
			// edge1 must differ from edge0, otherwise the division is by zero.
			float clamped = MathHelper.func_76131_a((value - edge0) / (edge1 - edge0), 0.0F, 1.0F);
			return clamped * clamped * (3.0F - 2.0F * clamped);
		}

		private static float circularEdgeFade(float lengthSq, float radius) {
			float distance = MathHelper.func_76129_c(Math.max(0.0F, lengthSq));
			// The fade is full out to 78% of the radius and zero at the radius. With radius 1, a
			// point at 0.89 gets 0.5.
			return 1.0F - smoothStep(radius * 0.78F, radius, distance);
		}

		private static float getOrbProgress(float charge) {
			// Progress is zero until charge 0.28 and full at 1.0. Charge 0.64 maps to 0.5 and
			// eases to 0.5.
			return easeInOut((charge - 0.28F) / 0.72F);
		}

		// Cheap pseudo-random value in [0, 1) derived from the input.
		private static float hash01(float value) {
			return MathHelper.func_226164_h_(MathHelper.func_76126_a(value * 12.9898F) * 43758.547F);
		}

		private static int clampAlpha(float value) {
			// Values are rounded and then clamped, so 300.4 gives 255 and -3 gives 0.
			return MathHelper.func_76125_a(Math.round(value), 0, 255);
		}

		// Level of detail by squared distance to the local player: under 30 blocks, under 62 blocks, beyond.
		private static int getLod(RasenganEntity entity) {
			// Without a local player, the medium level 1 is used.
			if (Minecraft.func_71410_x().field_71439_g == null)
				return 1;
			double distanceSq = Minecraft.func_71410_x().field_71439_g.func_70068_e(entity);
			// 900 = 30² and 3844 = 62², so squared distances are compared without taking a root.
			return distanceSq < 900.0D ? 0 : distanceSq < 3844.0D ? 1 : 2;
		}

		private static float[] buildSpherePhiTable() {
			float[] values = new float[21];
			for (int i = 0; i <= 20; i++)
				values[i] = -1.5707964F + 3.1415927F * i / 20.0F;
			return values;
		}

		private static float[] buildSphereSinPhiTable() {
			float[] values = new float[21];
			for (int i = 0; i <= 20; i++)
				values[i] = MathHelper.func_76126_a(-1.5707964F + 3.1415927F * i / 20.0F);
			return values;
		}

		private static float[] buildSphereCosPhiTable() {
			float[] values = new float[21];
			for (int i = 0; i <= 20; i++)
				values[i] = MathHelper.func_76134_b(-1.5707964F + 3.1415927F * i / 20.0F);
			return values;
		}

		private static float[] buildSphereThetaTable() {
			float[] values = new float[44];
			for (int i = 0; i < 44; i++)
				values[i] = 6.2831855F * i / 44.0F;
			return values;
		}

		private static float[] buildSphereSinThetaTable() {
			float[] values = new float[44];
			for (int i = 0; i < 44; i++)
				values[i] = MathHelper.func_76126_a(6.2831855F * i / 44.0F);
			return values;
		}

		private static float[] buildSphereCosThetaTable() {
			float[] values = new float[44];
			for (int i = 0; i < 44; i++)
				values[i] = MathHelper.func_76134_b(6.2831855F * i / 44.0F);
			return values;
		}

		private static Vector3d safeNormalize(Vector3d value, Vector3d fallback) {
			if (value == null || value.func_189985_c() < 1.0E-6D)
				return fallback == null ? new Vector3d(0.0D, 1.0D, 0.0D) : fallback.func_72432_b();
			return value.func_72432_b();
		}
	}
	@OnlyIn(Dist.CLIENT)
	private static class RasenganRenderTypes extends RenderType {
		private static final RenderState.TransparencyState TRANSLUCENT_TRANSPARENCY = new RenderState.TransparencyState(
				"iceeramen_rasengan_translucent_transparency", () -> {
					RenderSystem.enableBlend();
					// The separate alpha factors (ONE, ONE_MINUS_SRC_ALPHA) build destination
					// alpha up instead of scaling it by source alpha.
					RenderSystem.blendFuncSeparate(GlStateManager.SourceFactor.SRC_ALPHA,
							GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA, GlStateManager.SourceFactor.ONE,
							GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA);
				}, () -> {
					// The clear task restores the default blend so later render types are
					// unaffected.
					RenderSystem.disableBlend();
					RenderSystem.defaultBlendFunc();
				});
		private static final RenderState.TransparencyState ADDITIVE_TRANSPARENCY = new RenderState.TransparencyState(
				"iceeramen_rasengan_additive_transparency", () -> {
					RenderSystem.enableBlend();
					// Additive blending only adds light, so overlapping layers brighten regardless
					// of draw order.
					RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE);
				}, () -> {
					RenderSystem.disableBlend();
					RenderSystem.defaultBlendFunc();
				});

		/**
		 * RenderType is extended to reach its protected shared state constants, which are used
		 * below unqualified.
		 */
		private RasenganRenderTypes(String name, VertexFormat format, int drawMode, int bufferSize, boolean useDelegate,
				boolean needsSorting, Runnable setupTask, Runnable clearTask) {
			super(name, format, drawMode, bufferSize, useDelegate, needsSorting, setupTask, clearTask);
		}

		private static RenderType additive(String name, ResourceLocation texture, boolean sorting) {
			// Draw mode 7 is GL_QUADS, and 65536 is the buffer size passed to RenderType.
			return RenderType.func_228633_a_(name, DefaultVertexFormats.field_227849_i_, 7, 65536, true, sorting,
					RenderType.State.func_228694_a_()
							.func_228724_a_(new RenderState.TextureState(texture, false, false))
							.func_228726_a_(ADDITIVE_TRANSPARENCY).func_228716_a_(field_228533_y_)
							.func_228713_a_(field_228517_i_).func_228714_a_(field_228491_A_)
							.func_228719_a_(field_228529_u_).func_228722_a_(field_228531_w_)
							.func_228727_a_(field_228496_F_).func_228728_a_(true));
		}

		private static RenderType translucentNoDepth(String name, ResourceLocation texture) {
			return RenderType.func_228633_a_(name, DefaultVertexFormats.field_227849_i_, 7, 65536, true, false,
					RenderType.State.func_228694_a_()
							.func_228724_a_(new RenderState.TextureState(texture, false, false))
							.func_228726_a_(TRANSLUCENT_TRANSPARENCY).func_228716_a_(field_228533_y_)
							.func_228713_a_(field_228517_i_).func_228714_a_(field_228491_A_)
							.func_228719_a_(field_228529_u_).func_228722_a_(field_228531_w_)
							.func_228727_a_(field_228496_F_).func_228728_a_(true));
		}

		/**
		 * This differs from translucentNoDepth only in the cull state it passes.
		 */
		private static RenderType translucentNoDepthCull(String name, ResourceLocation texture) {
			return RenderType.func_228633_a_(name, DefaultVertexFormats.field_227849_i_, 7, 65536, true, false,
					RenderType.State.func_228694_a_()
							.func_228724_a_(new RenderState.TextureState(texture, false, false))
							.func_228726_a_(TRANSLUCENT_TRANSPARENCY).func_228716_a_(field_228533_y_)
							.func_228713_a_(field_228517_i_).func_228714_a_(field_228534_z_)
							.func_228719_a_(field_228529_u_).func_228722_a_(field_228531_w_)
							.func_228727_a_(field_228496_F_).func_228728_a_(true));
		}

		private static RenderType translucentNoTexture(String name, boolean sorting) {
			return RenderType.func_228633_a_(name, DefaultVertexFormats.field_227849_i_, 7, 65536, true, sorting,
					RenderType.State.func_228694_a_().func_228724_a_(field_228523_o_)
							.func_228726_a_(TRANSLUCENT_TRANSPARENCY).func_228716_a_(field_228533_y_)
							.func_228713_a_(field_228517_i_).func_228714_a_(field_228491_A_)
							.func_228719_a_(field_228529_u_).func_228722_a_(field_228531_w_)
							.func_228727_a_(field_228496_F_).func_228728_a_(true));
		}
	}
	public static void addRasenganHeldLayer(PlayerRenderer renderer) {
		if (renderer != null)
			renderer.func_177094_a(new RasenganHeldPlayerLayer(renderer));
	}

	@OnlyIn(Dist.CLIENT)
	public static class RasenganHeldPlayerLayer
			extends LayerRenderer<AbstractClientPlayerEntity, PlayerModel<AbstractClientPlayerEntity>> {
		public RasenganHeldPlayerLayer(
				IEntityRenderer<AbstractClientPlayerEntity, PlayerModel<AbstractClientPlayerEntity>> renderer) {
			super(renderer);
		}

		@Override
		public void func_225628_a_(MatrixStack matrixStack, IRenderTypeBuffer buffer, int packedLight,
				AbstractClientPlayerEntity player, float limbSwing, float limbSwingAmount, float partialTicks,
				float ageInTicks, float netHeadYaw, float headPitch) {
			// Spectators and fully concealed players show no held orb.
			if (player == null || player.func_175149_v())
				return;
			if (CrowConcealmentClientState.isFullyConcealed(player))
				return;
			// The local player's own orb in first person is drawn by the hand event instead.
			if (shouldSkipFirstPersonOwner(player))
				return;
			// A held rasenshuriken takes precedence over a rasengan, and it is always drawn at the
			// left hand.
			RasenshurikenController wind = RasenshurikenController.findHeld(player);
			if (wind != null) {
				// This push must be matched by the pop below before the early return, or the layer
				// stack leaks into later layers.
				matrixStack.func_227860_a_();
				((PlayerModel) this.func_215332_c()).func_225599_a_(HandSide.LEFT, matrixStack);
				matrixStack.func_227861_a_(0.0D, 0.57D, 0.0D);
				ModelRenderer arm = ((PlayerModel) this.func_215332_c()).field_178724_i;
				// translateToHand has already applied the arm's rotation. Applying the negated
				// angles in X, Y, Z order undoes it, so the shuriken follows the hand position but
				// keeps the body's orientation.
				matrixStack.func_227863_a_(Vector3f.field_229179_b_.func_229193_c_(-arm.field_78795_f));
				matrixStack.func_227863_a_(Vector3f.field_229181_d_.func_229193_c_(-arm.field_78796_g));
				matrixStack.func_227863_a_(Vector3f.field_229183_f_.func_229193_c_(-arm.field_78808_h));
				matrixStack.func_227861_a_(0.0D, -0.12D, 0.0D);
				UzumakiRasenshurikenRenderer.renderHeld(wind, matrixStack, buffer, partialTicks);
				matrixStack.func_227865_b_();
				return;
			}
			RasenganEntity rasengan = RasenganHeldRenderHandler.findHeldRasengan(player, partialTicks);
			if (rasengan == null)
				return;
			HandSide side = player.func_184591_cq();
			// The sign mirrors the X offset for left-handed players.
			float handSide = side == HandSide.LEFT ? -1.0F : 1.0F;
			matrixStack.func_227860_a_();
			((PlayerModel) this.func_215332_c()).func_225599_a_(side, matrixStack);
			matrixStack.func_227861_a_(handSide * 0.055F, 0.70D, -0.075D);
			RasenganRenderer.renderHeldOrb(rasengan, matrixStack, buffer, partialTicks, 0.84F,
					RasenganHeldRenderHandler.getHeldLod(player));
			matrixStack.func_227865_b_();
		}

		private static boolean shouldSkipFirstPersonOwner(AbstractClientPlayerEntity player) {
			Minecraft minecraft = Minecraft.func_71410_x();
			return minecraft != null && minecraft.field_71439_g == player && minecraft.field_71474_y != null
					&& minecraft.field_71474_y.func_243230_g() == PointOfView.FIRST_PERSON;
		}
	}

	@OnlyIn(Dist.CLIENT)
	public static class RasenganHeldRenderHandler {
		/**
		 * LOWEST priority together with receiveCanceled lets the orb still be drawn after other
		 * handlers have cancelled or changed the hand render. Only the main-hand event passes, so
		 * the orb is drawn once per frame.
		 */
		@SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
		public void onRenderHand(RenderHandEvent event) {
			if (event.getHand() != Hand.MAIN_HAND)
				return;
			Minecraft minecraft = Minecraft.func_71410_x();
			if (minecraft == null || minecraft.field_71439_g == null || minecraft.field_71441_e == null)
				return;
			if (minecraft.field_71474_y == null || minecraft.field_71474_y.func_243230_g() != PointOfView.FIRST_PERSON)
				return;
			if (CrowConcealmentClientState.isFullyConcealed(minecraft.field_71439_g))
				return;
			RasenshurikenController wind = RasenshurikenController.findHeld(minecraft.field_71439_g);
			if (wind != null)
				return;
			// When the first-person bridge is active, the orb is drawn there, and drawing it here
			// as well would show it twice.
			if (JutsuFirstPersonRenderBridge.isPatchedFirstPersonActive())
				return;
			RasenganEntity rasengan = findHeldRasengan(minecraft.field_71439_g, event.getPartialTicks());
			if (rasengan == null)
				return;
			HandSide side = minecraft.field_71439_g.func_184591_cq();
			float handSide = side == HandSide.LEFT ? -1.0F : 1.0F;
			float swing = event.getSwingProgress();
			// The square root front-loads the swing. swingSide goes back to 0 at the end (sin of
			// pi), while swingLift completes a full cycle. For example, swing 0.25 gives root 0.5,
			// side -0.14 and lift 0.
			float swingRoot = MathHelper.func_76129_c(MathHelper.func_76131_a(swing, 0.0F, 1.0F));
			float swingSide = -0.14F * MathHelper.func_76126_a(swingRoot * 3.1415927F);
			float swingLift = 0.08F * MathHelper.func_76126_a(swingRoot * 6.2831855F);
			MatrixStack stack = event.getMatrixStack();
			stack.func_227860_a_();
			stack.func_227861_a_(handSide * (0.42F + swingSide * 0.72F),
					-0.36F - event.getEquipProgress() * 0.08F + swingLift, -0.92D);
			stack.func_227863_a_(Vector3f.field_229181_d_.func_229187_a_(handSide * (7.0F + swingRoot * 5.0F)));
			stack.func_227863_a_(Vector3f.field_229179_b_.func_229187_a_(-4.0F * swingRoot));
			// First person always uses detail level 0.
			RasenganRenderer.renderHeldOrb(rasengan, stack, event.getBuffers(), event.getPartialTicks(), 0.86F, 0);
			stack.func_227865_b_();
		}

		public static RasenganEntity findHeldRasengan(AbstractClientPlayerEntity player, float partialTicks) {
			if (player == null || player.field_70170_p == null)
				return null;
			// Only orbs within 4 blocks of the player's box are considered, so an orb farther away
			// is never treated as held.
			AxisAlignedBB searchBox = player.func_174813_aQ().func_186662_g(4.0D);
			List<RasenganEntity> rasengans = player.field_70170_p.func_175647_a(RasenganEntity.class,
					searchBox, RasenganRenderer::shouldUseHeldRenderer);
			RasenganEntity best = null;
			double bestDistance = Double.MAX_VALUE;
			// The position is interpolated by partialTicks so the nearest-orb choice matches the
			// frame being drawn.
			Vector3d playerPos = new Vector3d(
					MathHelper.func_219803_d(partialTicks, player.field_70142_S, player.func_226277_ct_()),
					MathHelper.func_219803_d(partialTicks, player.field_70137_T, player.func_226278_cu_()),
					MathHelper.func_219803_d(partialTicks, player.field_70136_U, player.func_226281_cx_()));
			for (RasenganEntity rasengan : rasengans) {
				// Only orbs owned by this player count. When several qualify, the one whose anchor
				// is nearest by squared distance wins.
				if (rasengan.getOwnerLiving() != player)
					continue;
				double distance = rasengan.getRenderAnchor(partialTicks).func_72436_e(playerPos);
				if (distance < bestDistance) {
					bestDistance = distance;
					best = rasengan;
				}
			}
			return best;
		}

		public static int getHeldLod(AbstractClientPlayerEntity player) {
			Minecraft minecraft = Minecraft.func_71410_x();
			// The local player, or a missing one, always gets full detail.
			if (minecraft == null || minecraft.field_71439_g == null || minecraft.field_71439_g == player)
				return 0;
			double distanceSq = minecraft.field_71439_g.func_70068_e(player);
			return distanceSq < 900.0D ? 0 : distanceSq < 3844.0D ? 1 : 2;
		}
	}
}

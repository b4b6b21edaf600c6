/*
 * Draws a client-side scene around the entity: feathers that fall from above its origin, lie on
 * the ground for a while and then fall again, plus a ring of mist puffs near the ground. Every
 * position, angle, size and alpha is worked out each frame from the entity's age, seed, radius and
 * density through the shared noise function, so no state is kept between frames. The main render
 * method draws the feathers, then calls renderMist, then the base renderer. Both passes use
 * groundAt to read ground height from the client world's heightmap.
 */
package net.mcreator.iceeramen.entity.renderer;

import com.mojang.blaze3d.matrix.MatrixStack;
import com.mojang.blaze3d.vertex.IVertexBuilder;

import java.util.ArrayList;
import java.util.List;

import net.mcreator.iceeramen.systems.jutsu.GenjutsuJutsuEntities;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.IRenderTypeBuffer;
import net.minecraft.client.renderer.culling.ClippingHelper;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererManager;
import net.minecraft.client.renderer.texture.AtlasTexture;
import net.minecraft.client.world.ClientWorld;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.world.gen.Heightmap;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public final class TempleOfNirvanaRenderer extends EntityRenderer<GenjutsuJutsuEntities.TempleOfNirvanaEntity> {

	/**
	 * Also sets the range of feather identities: when fewer feathers are drawn, they are still
	 * picked from these 180 indices.
	 */
	static final int MAX_FEATHERS = 180;
	private static final int MIST_PUFFS = 16;
	/** Ticks a feather rests on the ground before it is re-lifted to fall again. */
	private static final double REST_TICKS = 36.0;

	TempleOfNirvanaRenderer(EntityRendererManager manager) {
		super(manager);
		this.field_76989_e = 0.0F;
	}

	@Override
	public boolean func_225626_a_(GenjutsuJutsuEntities.TempleOfNirvanaEntity entity, ClippingHelper camera,
			double camX, double camY, double camZ) {
		// The clipping helper is ignored, so whether the effect is drawn depends only on the
		// entity's own test of its distance to the camera, not on its bounding box being in view.
		return entity.func_70112_a(entity.func_70092_e(camX, camY, camZ));
	}

	@Override
	public void func_225623_a_(GenjutsuJutsuEntities.TempleOfNirvanaEntity entity, float yaw, float partialTicks,
			MatrixStack stack, IRenderTypeBuffer buffers, int packedLight) {
		float density = entity.getDensity(partialTicks);
		Minecraft minecraft = Minecraft.func_71410_x();
		ClientWorld world = minecraft.field_71441_e;
		if (density <= 0.01F || world == null) {
			return;
		}
		float age = entity.getAge(partialTicks);
		double radius = entity.getRadius();
		int seed = entity.getSeed();
		Vector3d origin = entity.func_213303_ch();
		Vector3d camera = minecraft.field_71460_t.func_215316_n().func_216785_c();

		double dx = camera.field_72450_a - origin.field_72450_a;
		double dz = camera.field_72449_c - origin.field_72449_c;
		double cameraDistance = Math.sqrt(dx * dx + dz * dz);
		// Fewer feathers are drawn as the horizontal camera distance grows; with radius 10, a
		// camera 20 blocks away gets 180, 45 blocks gets 100, and 55 blocks gets 48.
		int count = cameraDistance < radius + 12.0 ? MAX_FEATHERS : cameraDistance < radius + 40.0 ? 100 : 48;

		IVertexBuilder feathers = buffers.getBuffer(GenjutsuDriftClientEffect.FEATHER_RENDER);
		for (int i = 0; i < count; i++) {
			// Spreads a smaller count evenly over the full index range, so with count 48, i = 1
			// maps to index 3 and i = 47 to index 176, and each feather keeps its identity from
			// frame to frame.
			int index = i * MAX_FEATHERS / count;

			double angle = GenjutsuDriftClientEffect.noise(seed, index, 3) * Math.PI * 2.0;
			// For a noise value in 0..1, the square root spreads feathers evenly over the disc's
			// area instead of bunching them near the centre.
			double reach = Math.sqrt(GenjutsuDriftClientEffect.noise(seed, index, 5)) * radius * 0.97;
			double fallSpeed = 0.03 + GenjutsuDriftClientEffect.noise(seed, index, 7) * 0.018;
			double initialHeight = 8.5 + GenjutsuDriftClientEffect.noise(seed, index, 11) * 3.5;

			double x0 = origin.field_72450_a + Math.cos(angle) * reach;
			double z0 = origin.field_72449_c + Math.sin(angle) * reach;
			double ground = groundAt(world, x0, z0, origin.field_72448_b);
			// The 1.5 floor keeps the fall time positive even when the ground is at or above the
			// start height; for example, origin y 64, start 10 above and ground 64 give fallHeight
			// 10, and at speed 0.04 that is 250 ticks.
			double fallHeight = Math.max(1.5, origin.field_72448_b + initialHeight - ground);
			double fallTicks = fallHeight / fallSpeed;

			// The noise offset staggers the feathers so they do not all land at the same time.
			double phase = age + GenjutsuDriftClientEffect.noise(seed, index, 13) * fallTicks;
			double period = fallTicks + REST_TICKS;
			double cycle = phase % period;
			// Cycle values below fallTicks mean falling and the rest mean lying on the ground;
			// with fallTicks 250 and period 286, a cycle of 260 is resting and fadeOut comes to
			// about 0.72.
			boolean resting = cycle >= fallTicks;
			double fall = cycle;
			double y = resting ? ground + 0.03 : origin.field_72448_b + initialHeight - fallSpeed * fall;

			// Slight motion state is resolved from the fall progress itself, so
			// a feather banks and flutters without having per-tick state.
			double swayRate = 0.11 + GenjutsuDriftClientEffect.noise(seed, index, 17) * 0.06;
			double swayPhase = GenjutsuDriftClientEffect.noise(seed, index, 19) * Math.PI * 2.0;
			// While resting, the sway is frozen at its value at landing, so the feather lies where
			// it touched down.
			double sway = resting ? Math.sin(swayRate * fallTicks + swayPhase) : Math.sin(swayRate * fall + swayPhase);
			double swayAngle = GenjutsuDriftClientEffect.noise(seed, index, 23) * Math.PI * 2.0;
			double x = x0 + Math.cos(swayAngle) * sway * 0.42;
			double z = z0 + Math.sin(swayAngle) * sway * 0.42;

			float roll = resting ? 0.0F : (float) (Math.cos(swayRate * fall + swayPhase) * 1.05);
			float pitch = resting ? 0.0F : (float) (-0.22 - Math.abs(sway) * 0.30);
			float featherYaw = (float) (swayAngle + Math.PI / 2.0 + phase * 0.008);

			// Feathers fade in over the first 10 ticks of a fall; resting feathers have fall at
			// least fallTicks, which is well over 10, so they are fully faded in.
			float fadeIn = (float) MathHelper.func_151237_a(fall / 10.0, 0.0, 1.0);
			float fadeOut = resting ? (float) MathHelper.func_151237_a(1.0 - (fall - fallTicks) / REST_TICKS, 0.0, 1.0) : 1.0F;
			int alpha = MathHelper.func_76125_a((int) (238.0F * density * fadeIn * fadeOut), 0, 255);

			double toCamera = Math.sqrt((camera.field_72450_a - x) * (camera.field_72450_a - x)
					+ (camera.field_72448_b - y) * (camera.field_72448_b - y)
					+ (camera.field_72449_c - z) * (camera.field_72449_c - z));
			// Feathers beyond 8 blocks are drawn larger, up to 1.85 times at 28 blocks; at 18
			// blocks the factor is 1.425.
			float far = (float) (1.0 + MathHelper.func_151237_a((toCamera - 8.0) / 20.0, 0.0, 1.0) * 0.85);
			float length = (float) (0.50 + GenjutsuDriftClientEffect.noise(seed, index, 29) * 0.20) * far;

			// Coordinates are given relative to the entity origin, matching the frame the matrix
			// stack is in during entity rendering.
			GenjutsuDriftClientEffect.drawFeather(stack, feathers,
					x - origin.field_72450_a, y - origin.field_72448_b, z - origin.field_72449_c,
					featherYaw, roll, pitch, length, length * 0.5F, 252, 252, 255, alpha);
		}

		renderMist(entity, stack, buffers, world, origin, camera, age, radius, seed, density);
		super.func_225623_a_(entity, yaw, partialTicks, stack, buffers, packedLight);
	}

	private static void renderMist(GenjutsuJutsuEntities.TempleOfNirvanaEntity entity, MatrixStack stack,
			IRenderTypeBuffer buffers, ClientWorld world, Vector3d origin, Vector3d camera, float age,
			double radius, int seed, float density) {
		// Puff size grows with the entity's age.
		float growth = SkilledMistSmokePresentation.scaleGrowth(age, 24.0F);
		// Puffs are grouped by animation frame; each group is drawn with the
		// render type of the first puff that landed in it.
		List<List<double[]>> byFrame = new ArrayList<>();
		// Holds the first puff index seen for each frame, or -1 while that frame has no puff yet.
		List<Integer> frameIndex = new ArrayList<>();
		for (int index = 0; index < MIST_PUFFS; index++) {
			// The age term turns the whole mist ring slowly around the origin.
			double angle = GenjutsuDriftClientEffect.noise(seed, index, 41) * Math.PI * 2.0 + age * 0.0012;
			// Puffs sit between 0.15 and 0.95 of the radius from the origin, leaving the centre
			// clear.
			double reach = (0.15 + 0.80 * Math.sqrt(GenjutsuDriftClientEffect.noise(seed, index, 43))) * radius;
			double x = origin.field_72450_a + Math.cos(angle) * reach;
			double z = origin.field_72449_c + Math.sin(angle) * reach;
			double y = groundAt(world, x, z, origin.field_72448_b) + 0.7
					+ GenjutsuDriftClientEffect.noise(seed, index, 47) * 1.1
					+ Math.sin(age * 0.02 + index) * 0.15;
			float size = (float) (2.0 + GenjutsuDriftClientEffect.noise(seed, index, 53) * 1.6) * growth;
			float alpha = density * (float) (0.09 + GenjutsuDriftClientEffect.noise(seed, index, 59) * 0.06);
			int frame = SkilledMistSmokePresentation.frame(seed, age, index);
			// Grows both lists up to the frame number; frames that get no puffs stay empty and are
			// skipped below.
			while (byFrame.size() <= frame) {
				byFrame.add(new ArrayList<>());
				frameIndex.add(-1);
			}
			if (frameIndex.get(frame) < 0) {
				frameIndex.set(frame, index);
			}
			byFrame.get(frame).add(new double[] { x - origin.field_72450_a, y - origin.field_72448_b,
					z - origin.field_72449_c, size, alpha });
		}
		// Each render type buffer is fetched once per frame group, not once per puff.
		for (int frame = 0; frame < byFrame.size(); frame++) {
			List<double[]> puffs = byFrame.get(frame);
			if (puffs.isEmpty()) {
				continue;
			}
			IVertexBuilder builder = buffers.getBuffer(
					SkilledMistSmokePresentation.renderType(seed, age, frameIndex.get(frame)));
			for (double[] puff : puffs) {
				SkilledMistSmokePresentation.drawBillboardPuff(stack, builder, origin, camera,
						new Vector3d(puff[0], puff[1], puff[2]), (float) puff[3], 246, 248, 255,
						(float) puff[4]);
			}
		}
	}

	private static double groundAt(ClientWorld world, double x, double z, double fallback) {
		int ground = world.func_201676_a(Heightmap.Type.MOTION_BLOCKING_NO_LEAVES, MathHelper.func_76128_c(x),
				MathHelper.func_76128_c(z));
		// A height of zero or less falls back to the origin's y, so feathers and mist stay at the
		// entity's level.
		return ground <= 0 ? fallback : ground;
	}

	@Override
	public ResourceLocation func_110775_a(GenjutsuJutsuEntities.TempleOfNirvanaEntity entity) {
		// Returns the block atlas location; the actual drawing uses the render types fetched from
		// the buffers above.
		return AtlasTexture.field_110575_b;
	}

}

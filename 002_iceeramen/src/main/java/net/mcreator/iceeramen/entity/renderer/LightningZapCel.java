/*
 * Draws one cel-shaded zap from the pose origin to an offset: a jagged path drawn as three colour
 * bands that thin toward the end of the duration, plus an impact star on the first two ticks.
 */
package net.mcreator.iceeramen.entity.renderer;

import com.mojang.blaze3d.matrix.MatrixStack;

import net.minecraft.client.renderer.IRenderTypeBuffer;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * One cel-shaded zap from the pose origin to `delta`: a jagged bolt that re-rolls every other tick
 * and thins out over its duration, with a star where it lands on the first ticks.
 */
@OnlyIn(Dist.CLIENT)
final class LightningZapCel {
	private static final double[] ORIGIN = {0.0D, 0.0D, 0.0D};

	private LightningZapCel() {
	}

	static void render(Vector3d delta, float chainRadius, float targetRadius, int seed, float age, int duration,
			MatrixStack stack, IRenderTypeBuffer buffer, Vector3d camera) {
		double distance = camera.func_72433_c();
		// The detail tier comes from camera distance: at 30 blocks it is 1, which drops one path
		// point.
		int tier = distance < 24.0D ? 0 : distance < 48.0D ? 1 : 2;
		LightningCel.Frame f = new LightningCel.Frame(stack, tier, age, seed, LightningCel.BLUE);
		// Age 5 of duration 10 gives 0.5, halving the band widths; a duration of zero counts as 1.
		double fade = 1.0D - Math.min(1.0D, age / Math.max(1, duration));
		double length = delta.func_72433_c();
		if (fade <= 0.0D || length < 1.0e-3D)
			return;
		double[] end = {delta.field_72450_a, delta.field_72448_b, delta.field_72449_c};
		f.opaque(buffer);
		// A 4-block zap at tier 0 gets 4 + 6 = 10 points; length adds at most 8.
		int points = 4 + (int) Math.min(8.0D, length * 1.5D) - f.tier;
		// The seed moves by 131 every two ticks, so the bolt reshapes every other tick.
		double[][] bolt = LightningCel.path(ORIGIN, end, points, seed + f.step(2) * 131, chainRadius * 0.3D + length * 0.04D);
		LightningCel.bands(f, bolt, 0.03D * fade, new int[] {f.p.edge, f.p.mid, f.p.white}, new double[] {2.2D, 1.4D, 0.7D}, 0.3D);
		if (f.tick < 2 && targetRadius > 0.0F) {
			double[][] basis = LightningCel.facing(f, end);
			LightningCel.starPolygon(f, end, basis, targetRadius * 0.6D, targetRadius * 0.25D, 6, seed, 0.0D, f.p.edge, seed);
			LightningCel.starPolygon(f, end, basis, targetRadius * 0.45D, targetRadius * 0.2D, 6, seed, f.lift, f.p.white, seed);
		}
	}
}

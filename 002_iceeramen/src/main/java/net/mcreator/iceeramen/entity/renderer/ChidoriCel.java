package net.mcreator.iceeramen.entity.renderer;

import com.mojang.blaze3d.matrix.MatrixStack;

import net.mcreator.iceeramen.entity.LightningStyleVfxEntity;
import net.mcreator.iceeramen.systems.jutsu.LightningJutsuEntities;
import net.minecraft.client.renderer.IRenderTypeBuffer;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Cel-shaded (anime look) Chidori: the crackling ball in the hand, the impact burst and the
 * dissolve after a miss. The classic visuals in ChidoriJutsuEntityRenderer stay the fallback.
 */
@OnlyIn(Dist.CLIENT)
final class ChidoriCel {
	private static final double[] ORIGIN = {0.0D, 0.0D, 0.0D};
	private static final LightningCel.Palette PURPLE = new LightningCel.Palette(0x3A1478, 0x7A2EE0, 0xBF49FF, 0xFFFFFF, 0xE8CCFF);
	/** Arcs around the held ball and out of the impact, per tier. */
	private static final int[] ARCS = {10, 6, 3};

	private ChidoriCel() {
	}

	private static LightningCel.Palette palette(boolean purple) {
		return purple ? PURPLE : LightningCel.BLUE;
	}

	/** A unit direction per seed and index: spherical angles from two hashes. */
	private static double[] direction(int seed, int index, double[] bias) {
		double azimuth = 2.0D * Math.PI * CelImpactKit.hash01(seed, index, 11);
		double y = 2.0D * CelImpactKit.hash01(seed, index, 12) - 1.0D;
		double ring = Math.sqrt(1.0D - y * y);
		return LightningCel.normalize(ring * Math.cos(azimuth) + bias[0], y + bias[1], ring * Math.sin(azimuth) + bias[2], LightningCel.UP);
	}

	/**
	 * The held ball: a star and a white core facing the camera, with arcs thrown out of it. The
	 * ball grows with formation; hand alpha thins it, and a thrust or first-person view leans the
	 * arcs forward. Glow is left out in first person.
	 */
	static void held(MatrixStack stack, IRenderTypeBuffer buffers, float age, int seed, float scale, float formation,
			float alpha, boolean thrust, int lod, boolean firstPerson, boolean purple) {
		if (alpha <= 0.01F)
			return;
		LightningCel.Frame f = new LightningCel.Frame(stack, lod, age, seed, palette(purple));
		double radius = 0.3D * scale * (0.28D + 0.72D * formation) * alpha;
		double[][] basis = LightningCel.facing(f, ORIGIN);
		f.opaque(buffers);
		LightningCel.starPolygon(f, ORIGIN, basis, radius * 0.6D, radius * 0.3D, 8, f.tick * 0.7D, 0.0D, f.p.edge, seed + f.step(2));
		LightningCel.disc(f, ORIGIN, basis, radius * 0.25D, 10, f.lift, f.p.white);
		double[] bias = thrust || firstPerson ? new double[] {0.0D, -0.1D, -0.5D} : new double[] {0.0D, -0.13D, -0.2D};
		int[] colours = {f.p.edge, f.p.mid, f.p.white};
		double[] factors = {2.2D, 1.4D, 0.7D};
		for (int i = 0; i < ARCS[f.tier]; i++) {
			int arcSeed = seed * 31 + i * 17 + f.step(2) * 101;
			double[] dir = direction(arcSeed, i, bias);
			double reach = radius * (1.2D + 0.8D * CelImpactKit.hash01(arcSeed, i, 13));
			LightningCel.bands(f, LightningCel.path(LightningCel.scale(dir, radius * 0.3D), LightningCel.scale(dir, reach), 5, arcSeed, reach * 0.12D),
					0.012D * scale, colours, factors, 0.5D);
		}
		if (!firstPerson && f.tier < 2) {
			f.glow(buffers);
			LightningCel.glowDisc(f, ORIGIN, radius * 2.0D, 12, (int) (90.0F * alpha));
		}
	}

	/**
	 * The impact: a star flash on the first two ticks (white, then inverted), arcs flying out that
	 * shrink as the effect runs, and a ring widening around the strike direction.
	 */
	static void impact(LightningStyleVfxEntity.CustomEntity entity, float partialTicks, MatrixStack stack,
			IRenderTypeBuffer buffers, boolean purple) {
		float age = entity.field_70173_aa + partialTicks;
		float progress = MathHelper.func_76131_a(age / Math.max(1, entity.getDurationTicks()), 0.0F, 1.0F);
		double radius = MathHelper.func_76131_a(entity.getRadius(), 0.65F, 4.0F);
		int seed = entity.getVisualSeed();
		LightningCel.Frame f = new LightningCel.Frame(stack, tier(stack), age, seed, palette(purple));
		f.opaque(buffers);
		double rotation = CelImpactKit.hash01(seed, 0, 900) * Math.PI;
		if (f.tick == 0)
			LightningCel.impactWhite(f, ORIGIN, radius, rotation);
		else if (f.tick == 1)
			LightningCel.impactInverted(f, ORIGIN, radius, rotation);
		double shrink = 1.0D - progress * 0.5D;
		for (int i = 0; i < ARCS[f.tier]; i++) {
			int arcSeed = seed * 13 + i * 7 + f.step(2) * 61;
			double[] dir = direction(arcSeed, i, ORIGIN);
			double length = radius * (0.6D + 0.6D * CelImpactKit.hash01(arcSeed, i, 14)) * shrink;
			LightningCel.bolt(f, LightningCel.scale(dir, radius * 0.1D), dir, length, arcSeed, 0.03D * (1.0D - progress),
					new int[] {f.p.edge, f.p.white}, new double[] {2.0D, 0.8D}, CelImpactKit.hash01(arcSeed, i, 15) < 0.35F);
		}
		Vector3d forward = entity.getEndVec().func_178788_d(entity.getOriginVec());
		double[] axis = LightningCel.normalize(forward.field_72450_a, forward.field_72448_b, forward.field_72449_c, new double[] {0.0D, 0.0D, 1.0D});
		LightningCel.axisRing(f, ORIGIN, axis, radius * (0.12D + 1.18D * progress), radius * 0.027D * (1.0D - progress * 0.6D), 16,
				0.0D, f.p.mid, seed + f.step(2), 1.2D);
	}

	/** After a miss: five short bolts that shrink into the hand over five ticks. */
	static void missDissolve(LightningJutsuEntities.ChidoriEntity chidori, float partialTicks, MatrixStack stack,
			IRenderTypeBuffer buffers) {
		float progress = MathHelper.func_76131_a(chidori.getPhaseAge(partialTicks) / 5.0F, 0.0F, 1.0F);
		double alpha = 1.0D - progress;
		if (alpha <= 0.0D)
			return;
		LightningCel.Frame f = new LightningCel.Frame(stack, tier(stack), chidori.field_70173_aa + partialTicks,
				chidori.getVisualSeed(), LightningCel.BLUE);
		f.opaque(buffers);
		for (int i = 0; i < 5; i++) {
			int boltSeed = f.seed ^ f.step(2) * 0x27D4EB2D ^ i * 0x165667B1;
			double[] dir = direction(boltSeed, i, ORIGIN);
			double reach = (0.16D + 0.28D * CelImpactKit.hash01(boltSeed, i, 16)) * alpha;
			LightningCel.bands(f, LightningCel.path(LightningCel.scale(dir, 0.025D), LightningCel.scale(dir, reach), 5, boltSeed, reach * 0.15D),
					0.012D * alpha, new int[] {f.p.edge, f.p.white}, new double[] {2.0D, 0.8D}, 0.4D);
		}
	}

	/** Detail tier by camera distance: under 24 blocks 0, under 48 blocks 1, else 2. */
	private static int tier(MatrixStack stack) {
		double distance = LightningCel.cameraLocal(stack.func_227866_c_().func_227870_a_()).func_72433_c();
		return distance < 24.0D ? 0 : distance < 48.0D ? 1 : 2;
	}
}

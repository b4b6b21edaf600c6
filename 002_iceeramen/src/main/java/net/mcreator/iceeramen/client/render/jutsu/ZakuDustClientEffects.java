/*
 * Darkens and tints the client view while the camera sits inside an active airwave dust cloud.
 * densityAt looks for nearby kind-1 airwave entities, works out a dust density at the camera
 * position for each, and keeps the highest. The two fog handlers pull the fog colour toward a tan
 * and replace the fog density, and the overlay handler paints a translucent full-screen tint
 * scaled by the same value. Each handler calls densityAt on its own, so the entity search runs
 * once per event.
 */
package net.mcreator.iceeramen.client.render.jutsu;

import java.util.List;

import net.mcreator.iceeramen.systems.jutsu.ZakuAirwaveMath;
import net.mcreator.iceeramen.systems.jutsu.ZakuAirwaves;
import net.minecraft.client.MainWindow;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.AbstractGui;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.EntityViewRenderEvent;
import net.minecraftforge.client.event.RenderGameOverlayEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@OnlyIn(Dist.CLIENT)
@Mod.EventBusSubscriber(modid = "iceeramen", value = Dist.CLIENT)
public final class ZakuDustClientEffects {
	/**
	 * Fog density used when densityAt returns 1; onFogDensity scales it linearly, so a density of
	 * 0.5 gives 0.08.
	 */
	private static final float FULL_DENSITY = 0.16F;
	private static final int DUST_FOG = 0x00A8987A;
	/**
	 * RGB with a zero alpha byte; onOverlayPre ORs its computed alpha into the top byte.
	 */
	private static final int DUST_TINT = 0x008A7A5E;
	/**
	 * Fraction of full opacity the overlay reaches at density 1, which is about 61 of 255.
	 */
	private static final float MAX_TINT = 0.24F;

	private ZakuDustClientEffects() {
	}

	/**
	 * Returns 0 when there is no world or view; otherwise it returns the largest density among
	 * matching clouds inside a 15-block box around the view, or 0 if none qualify.
	 */
	static float densityAt(Vector3d view, float partialTicks) {
		Minecraft minecraft = Minecraft.func_71410_x();
		if (minecraft.field_71441_e == null || view == null) {
			return 0F;
		}
		double searchRadius = 15D;
		// Only live entities of kind 1 whose backfire tick is negative are considered.
		List<ZakuAirwaves.FxEntity> clouds = minecraft.field_71441_e.func_175647_a(ZakuAirwaves.FxEntity.class,
				new AxisAlignedBB(view, view).func_186662_g(searchRadius),
				candidate -> candidate.func_70089_S() && candidate.kind() == 1
						&& candidate.getBackfireTick() < 0);
		float best = 0F;
		for (ZakuAirwaves.FxEntity fx : clouds) {
			int fire = ZakuAirwaveMath.fireAge(fx.kind());
			int end = fx.getEndTick();
			// A cloud whose end tick falls before its fire age ended before it fired, so it never
			// produced dust.
			if (end >= 0 && end < fire) {
				continue;
			}
			// Ticks since firing, smoothed by the partial tick: age 30, partial 0.5 and fire age
			// 20 give 10.5.
			float since = fx.field_70173_aa + partialTicks - fire;
			if (since <= 0F) {
				continue;
			}
			Vector3d[] palms = ZakuAirwaves.palmsAt(fx.func_213303_ch(), fx.getAimYaw());
			// Horizontal offsets are taken from the midpoint between the two palms, but the
			// vertical offset is taken from the entity's own Y.
			double dx = view.field_72450_a - (palms[0].field_72450_a + palms[1].field_72450_a) * 0.5D;
			double dz = view.field_72449_c - (palms[0].field_72449_c + palms[1].field_72449_c) * 0.5D;
			double dy = view.field_72448_b - fx.func_226278_cu_();
			if (!ZakuAirwaveMath.inDust(fx.getAimYaw(), dx, dy, dz)) {
				continue;
			}
			double distance = Math.sqrt(dx * dx + dz * dz);
			// Allows one block of slack beyond the cloud's reach.
			if (distance > fx.getReach() + 1.0D) {
				continue;
			}
			float density = ZakuAirwaveMath.dustDensity(since, distance);
			// Dust thins with height above the entity: dy 1.6 keeps 75%, dy of 3.2 or more keeps
			// 50%, and views below the entity clamp to 0 and keep 100%.
			density *= 1F - 0.5F * MathHelper.func_76131_a((float) (dy / 3.2D), 0F, 1F);
			best = Math.max(best, density);
		}
		return best;
	}

	@SubscribeEvent(priority = EventPriority.HIGH)
	public static void onFogColors(EntityViewRenderEvent.FogColors event) {
		float blend = densityAt(event.getInfo().func_216785_c(), (float) event.getRenderPartialTicks());
		// Leaves the fog colour untouched for negligible dust.
		if (blend <= 0.0020F) {
			return;
		}
		// The 0.9 factor keeps some of the vanilla colour unless the density exceeds about 1.11,
		// and the min caps the blend at 1.
		blend = Math.min(1F, blend * 0.90F);
		event.setRed(lerp(event.getRed(), 0.658823529F, blend));
		event.setGreen(lerp(event.getGreen(), 0.596078439F, blend));
		event.setBlue(lerp(event.getBlue(), 0.478431373F, blend));
	}

	@SubscribeEvent(priority = EventPriority.HIGH)
	public static void onFogDensity(EntityViewRenderEvent.FogDensity event) {
		float density = densityAt(event.getInfo().func_216785_c(), (float) event.getRenderPartialTicks())
				* FULL_DENSITY;
		if (density <= 0.0020F) {
			return;
		}
		event.setDensity(density);
		// Forge applies the new fog density only when the event is cancelled.
		event.setCanceled(true);
	}

	@SubscribeEvent
	public static void onOverlayPre(RenderGameOverlayEvent.Pre event) {
		// Reacting only to the ALL element draws the tint once per frame instead of once per HUD
		// element.
		if (event.getType() != RenderGameOverlayEvent.ElementType.ALL) {
			return;
		}
		Minecraft minecraft = Minecraft.func_71410_x();
		if (minecraft.field_71460_t == null || minecraft.field_71441_e == null) {
			return;
		}
		float density = densityAt(minecraft.field_71460_t.func_215316_n().func_216785_c(),
				event.getPartialTicks());
		if (density <= 0.010F) {
			return;
		}
		MainWindow window = minecraft.func_228018_at_();
		// For example, density 0.5 gives 0.24 * 0.5 * 255 = 30.6, which truncates to an alpha of
		// 30.
		int alpha = MathHelper.func_76125_a((int) (MAX_TINT * density * 255F), 0, 255);
		AbstractGui.func_238467_a_(event.getMatrixStack(), 0, 0, window.func_198107_o(), window.func_198087_p(),
				(alpha << 24) | DUST_TINT);
	}

	private static float lerp(float from, float to, float t) {
		return from + (to - from) * t;
	}
}

/*
 * Keeps a client-side list of short-lived lava impact effects and draws them each frame in world
 * space. spawn validates a request and stamps it with the world's current tick. The end-of-tick
 * handler drops entries from another world, entries not yet started and expired ones, and
 * unloading a client world drops that world's entries. The render handler places each live impact
 * relative to the camera and hands the drawing to LavaJutsuEntityRenderer with a 0–1 progress
 * value.
 */
package net.mcreator.iceeramen.entity.renderer;

import com.mojang.blaze3d.matrix.MatrixStack;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.IRenderTypeBuffer;
import net.minecraft.client.world.ClientWorld;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.RenderWorldLastEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.world.WorldEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@OnlyIn(Dist.CLIENT)
@Mod.EventBusSubscriber(modid = "iceeramen", value = Dist.CLIENT)
public final class LavaScorchingStreamImpactClientEffect {
	/**
	 * Entries leave only through the tick, unload and render handlers; the render pass skips stale
	 * entries but does not remove them.
	 */
	private static final List<Impact> IMPACTS = new ArrayList<>();

	private LavaScorchingStreamImpactClientEffect() {
	}

	public static void spawn(ClientWorld world, Vector3d center, float radius, int impactType, int seed) {
		// impactType 0 is a direct hit, 1 is a ground eruption
		if (world == null || center == null || !Double.isFinite(center.field_72450_a) || !Double.isFinite(center.field_72448_b)
				|| !Double.isFinite(center.field_72449_c) || impactType != 0 && impactType != 1)
			return;
		// Each type accepts exactly one radius, within 0.0001: a call with type 1 and radius 12.0
		// is dropped silently.
		float expectedRadius = impactType == 1 ? 5.0F : 12.0F;
		if (!Float.isFinite(radius) || Math.abs(radius - expectedRadius) > 0.0001F)
			return;
		// startTick is the world tick at spawn, so age and expiry both count from here.
		IMPACTS.add(new Impact(world, center, radius, impactType, seed, world.func_82737_E()));
	}

	@SubscribeEvent
	public static void onClientTick(TickEvent.ClientTickEvent event) {
		if (event.phase != TickEvent.Phase.END)
			return;
		ClientWorld world = Minecraft.func_71410_x().field_71441_e;
		if (world == null) {
			IMPACTS.clear();
			return;
		}
		long now = world.func_82737_E();
		Iterator<Impact> iterator = IMPACTS.iterator();
		while (iterator.hasNext()) {
			Impact impact = iterator.next();
			// An eruption started at tick 100 stays through tick 123 and is removed at the end of
			// tick 124; an entry whose start tick is later than now is also removed.
			if (impact.world != world || now < impact.startTick || now - impact.startTick >= impact.lifetimeTicks())
				iterator.remove();
		}
	}

	@SubscribeEvent
	public static void onWorldUnload(WorldEvent.Unload event) {
		if (event.getWorld().func_201670_d())
			IMPACTS.removeIf(impact -> impact.world == event.getWorld());
	}

	@SubscribeEvent
	public static void onRenderWorldLast(RenderWorldLastEvent event) {
		if (IMPACTS.isEmpty())
			return;
		Minecraft minecraft = Minecraft.func_71410_x();
		ClientWorld world = minecraft.field_71441_e;
		// With no world or no view entity the list is cleared, not merely skipped.
		if (world == null || minecraft.func_175606_aa() == null) {
			IMPACTS.clear();
			return;
		}
		Vector3d camera = minecraft.field_71460_t.func_215316_n().func_216785_c();
		MatrixStack stack = event.getMatrixStack();
		IRenderTypeBuffer.Impl buffer = minecraft.func_228019_au_().func_228487_b_();
		long now = world.func_82737_E();
		boolean rendered = false;
		for (Impact impact : IMPACTS) {
			if (impact.world != world)
				continue;
			int lifetime = impact.lifetimeTicks();
			// Age adds the partial tick for smooth motion: start 100, now 110, partial 0.5 gives
			// 10.5, so an eruption's progress is 10.5 / 24 = 0.4375.
			float age = now - impact.startTick + event.getPartialTicks();
			if (age < 0.0F || age >= lifetime)
				continue;
			float progress = MathHelper.func_76131_a(age / lifetime, 0.0F, 1.0F);
			stack.func_227860_a_();
			// Translating by center minus camera puts the drawing origin at the impact center.
			stack.func_227861_a_(impact.center.field_72450_a - camera.field_72450_a, impact.center.field_72448_b - camera.field_72448_b,
					impact.center.field_72449_c - camera.field_72449_c);
			LavaJutsuEntityRenderer.renderScorchingStreamRockImpact(impact.radius, progress, age, impact.seed, impact.isGroundEruption(),
					camera.func_178788_d(impact.center), stack, buffer);
			stack.func_227865_b_();
			rendered = true;
		}
		// One flush covers every impact queued this frame, and none happens when nothing was
		// drawn.
		if (rendered)
			buffer.func_228461_a_();
	}

	static int activeCountForTests() {
		return IMPACTS.size();
	}

	private static final class Impact {
		private final ClientWorld world;
		private final Vector3d center;
		private final float radius;
		private final int impactType;
		private final int seed;
		private final long startTick;

		private Impact(ClientWorld world, Vector3d center, float radius, int impactType, int seed, long startTick) {
			this.world = world;
			this.center = center;
			this.radius = radius;
			this.impactType = impactType;
			this.seed = seed;
			this.startTick = startTick;
		}

		private boolean isGroundEruption() {
			return this.impactType == 1;
		}

		/**
		 * Used both for expiry in the tick handler and as the divisor of progress when rendering.
		 */
		private int lifetimeTicks() {
			return this.isGroundEruption() ? 24 : 36;
		}
	}
}

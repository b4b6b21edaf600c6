/*
 * Keeps a client-side list of short-lived lava rock impact and ground eruption effects and draws
 * them. spawn validates input and records the world, the start tick and a ground distance found
 * once by ray trace. The END client tick prunes entries whose world changed, whose start lies
 * ahead of the clock, or whose lifetime ended, and world unload drops entries of that client
 * world. The last-render hook draws each live entry through LavaJutsuEntityRenderer and flushes
 * the shared buffer once.
 */
package net.mcreator.iceeramen.entity.renderer;

import com.mojang.blaze3d.matrix.MatrixStack;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.mcreator.iceeramen.systems.jutsu.LavaJutsuEntities;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.IRenderTypeBuffer;
import net.minecraft.client.world.ClientWorld;
import net.minecraft.util.math.BlockRayTraceResult;
import net.minecraft.util.math.RayTraceContext;
import net.minecraft.util.math.RayTraceResult;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.RenderWorldLastEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.world.WorldEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Purely visual Scorching Stream rock impacts and ground eruptions. This
 * client-side store never mutates the world or server state.
 */
@OnlyIn(Dist.CLIENT)
@Mod.EventBusSubscriber(modid = "iceeramen", value = Dist.CLIENT)
public final class LavaScorchingStreamImpactClientEffect {
	/**
	 * Shared by spawn and all three handlers; entries are never changed after creation, only
	 * removed.
	 */
	private static final List<Impact> IMPACTS = new ArrayList<>();

	private LavaScorchingStreamImpactClientEffect() {
	}

	public static void spawn(ClientWorld world, Vector3d center, float radius, int impactType,
			int seed) {
		// Rejects non-finite coordinates and any type other than 0 or 1, where 1 is a ground
		// eruption.
		if (world == null || center == null || !Double.isFinite(center.field_72450_a)
				|| !Double.isFinite(center.field_72448_b) || !Double.isFinite(center.field_72449_c)
				|| (impactType != 0 && impactType != 1))
			return;
		// Radius validity is decided per type by LavaJutsuEntities.
		if (!LavaJutsuEntities.isScorchingStreamRockImpactRadius(radius, impactType))
			return;
		// The start tick is the world game time at spawn, and groundDrop is computed once here
		// rather than every frame.
		IMPACTS.add(new Impact(world, center, radius, impactType, seed,
				world.func_82737_E(), groundDrop(world, center, radius)));
	}

	@SubscribeEvent
	public static void onClientTick(TickEvent.ClientTickEvent event) {
		// Pruning runs once per tick, in the END phase only.
		if (event.phase != TickEvent.Phase.END)
			return;
		ClientWorld world = Minecraft.func_71410_x().field_71441_e;
		// With no world loaded, every impact is dropped.
		if (world == null) {
			IMPACTS.clear();
			return;
		}
		long now = world.func_82737_E();
		Iterator<Impact> iterator = IMPACTS.iterator();
		while (iterator.hasNext()) {
			Impact impact = iterator.next();
			// Example: a ground eruption started at tick 100 is removed at tick 124, a rock impact
			// at tick 148.
			if (impact.world != world || now < impact.startTick
					|| now - impact.startTick >= impact.lifetimeTicks())
				iterator.remove();
		}
	}

	@SubscribeEvent
	public static void onWorldUnload(WorldEvent.Unload event) {
		// Only client-side worlds match.
		if (event.getWorld().func_201670_d())
			IMPACTS.removeIf(impact -> impact.world == event.getWorld());
	}

	@SubscribeEvent
	public static void onRenderWorldLast(RenderWorldLastEvent event) {
		if (IMPACTS.isEmpty())
			return;
		Minecraft minecraft = Minecraft.func_71410_x();
		ClientWorld world = minecraft.field_71441_e;
		// With no world or no view entity, everything is cleared.
		if (world == null || minecraft.func_175606_aa() == null) {
			IMPACTS.clear();
			return;
		}
		Vector3d camera = minecraft.field_71460_t.func_215316_n().func_216785_c();
		MatrixStack stack = event.getMatrixStack();
		IRenderTypeBuffer.Impl buffer = minecraft.func_228019_au_().func_228487_b_();
		long now = world.func_82737_E();
		boolean flush = false;
		for (Impact active : IMPACTS) {
			if (active.world != world)
				continue;
			int lifetime = active.lifetimeTicks();
			// Age includes the partial tick; the lifetime bounds are checked again because frames
			// can run before the next prune.
			float localAge = now - active.startTick + event.getPartialTicks();
			if (localAge < 0.0F || localAge >= lifetime)
				continue;
			stack.func_227860_a_();
			// Moves the origin from the camera to the impact centre; the renderer also gets the
			// camera's offset from that centre.
			stack.func_227861_a_(active.center.field_72450_a - camera.field_72450_a,
					active.center.field_72448_b - camera.field_72448_b,
					active.center.field_72449_c - camera.field_72449_c);
			LavaJutsuEntityRenderer.renderScorchingStreamRockImpact(active.radius, localAge,
					active.seed, active.isGroundEruption(), active.groundDrop,
					camera.func_178788_d(active.center),
					stack, buffer);
			stack.func_227865_b_();
			flush = true;
		}
		// The shared buffer is ended once after the loop, and only if at least one impact was
		// drawn.
		if (flush)
			buffer.func_228461_a_();
	}

	private static double groundDrop(ClientWorld world, Vector3d center, float radius) {
		// The ray runs from 0.4 above the centre down to span below it, with span at least 2
		// blocks. Example: radius 10 gives a span of 4.5.
		double span = Math.max(2.0, radius * 0.45D);
		BlockRayTraceResult hit = world.func_217299_a(new RayTraceContext(
				center.func_72441_c(0.0D, 0.4D, 0.0D), center.func_178786_a(0.0D, span, 0.0D),
				RayTraceContext.BlockMode.COLLIDER, RayTraceContext.FluidMode.ANY,
				Minecraft.func_71410_x().field_71439_g));
		// NaN means no ground was found; fluids count as hits.
		if (hit == null || hit.func_216346_c() != RayTraceResult.Type.BLOCK)
			return Double.NaN;
		// The drop is the centre's height above the hit, floored at 0 when the hit lies above the
		// centre.
		return Math.max(0.0D, center.field_72448_b - hit.func_216347_e().field_72448_b);
	}

	/**
	 * Counts stored impacts, including expired ones not yet pruned.
	 */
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
		private final double groundDrop;

		private Impact(ClientWorld world, Vector3d center, float radius, int impactType, int seed,
				long startTick, double groundDrop) {
			this.world = world;
			this.center = center;
			this.radius = radius;
			this.impactType = impactType;
			this.seed = seed;
			this.startTick = startTick;
			this.groundDrop = groundDrop;
		}

		private boolean isGroundEruption() {
			return impactType == 1;
		}

		/**
		 * Eruptions last 24 ticks and rock impacts 48; the tick and render handlers both use this
		 * bound.
		 */
		private int lifetimeTicks() {
			return isGroundEruption() ? 24 : 48;
		}
	}
}

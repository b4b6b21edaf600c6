/*
 * Tracks short-lived lightning zap beams on the client and draws them each frame. spawn records a
 * beam with the current client world and its tick. The end-of-tick handler removes beams from
 * another world, with a start tick ahead of now or older than their duration, and unloading a
 * client world removes that world's beams. The render handler puts the origin at each live beam's
 * start point, relative to the camera, and passes the beam vector, radii, seed and age to
 * LightningStyleVfxRenderer.
 */
package net.mcreator.iceeramen.entity.renderer;

import com.mojang.blaze3d.matrix.MatrixStack;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.IRenderTypeBuffer;
import net.minecraft.client.world.ClientWorld;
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
public final class LightningZapClientEffect {
	/**
	 * Entries are removed only by the tick, unload and render handlers; the render pass skips
	 * stale ones without removing them.
	 */
	private static final List<Zap> ZAPS = new ArrayList<>();

	private LightningZapClientEffect() {
	}

	public static void spawn(Vector3d from, Vector3d to, float chainRadius, float targetRadius, int duration, boolean primary,
			int seed) {
		// The world comes from the client instance rather than a parameter, so a call made with no
		// world loaded is ignored.
		ClientWorld world = Minecraft.func_71410_x().field_71441_e;
		if (world == null || from == null || to == null)
			return;
		// duration is not checked: a value of 0 or less is never drawn, because a drawn age is at
		// least 0, and the next tick removes it.
		ZAPS.add(new Zap(world, from, to, chainRadius, targetRadius, duration, primary, seed, world.func_82737_E()));
	}

	@SubscribeEvent
	public static void onClientTick(TickEvent.ClientTickEvent event) {
		if (event.phase != TickEvent.Phase.END)
			return;
		ClientWorld world = Minecraft.func_71410_x().field_71441_e;
		if (world == null) {
			ZAPS.clear();
			return;
		}
		long now = world.func_82737_E();
		Iterator<Zap> iterator = ZAPS.iterator();
		while (iterator.hasNext()) {
			Zap zap = iterator.next();
			// Started at tick 200 with duration 10, a zap is removed at the end of tick 210.
			if (zap.world != world || now < zap.startTick || now - zap.startTick >= zap.duration)
				iterator.remove();
		}
	}

	@SubscribeEvent
	public static void onWorldUnload(WorldEvent.Unload event) {
		if (event.getWorld().func_201670_d())
			ZAPS.removeIf(zap -> zap.world == event.getWorld());
	}

	@SubscribeEvent
	public static void onRenderWorldLast(RenderWorldLastEvent event) {
		if (ZAPS.isEmpty())
			return;
		Minecraft minecraft = Minecraft.func_71410_x();
		ClientWorld world = minecraft.field_71441_e;
		if (world == null || minecraft.func_175606_aa() == null) {
			ZAPS.clear();
			return;
		}
		Vector3d camera = minecraft.field_71460_t.func_215316_n().func_216785_c();
		MatrixStack stack = event.getMatrixStack();
		IRenderTypeBuffer.Impl buffer = minecraft.func_228019_au_().func_228487_b_();
		long now = world.func_82737_E();
		boolean rendered = false;
		for (Zap zap : ZAPS) {
			if (zap.world != world)
				continue;
			// Age includes the partial tick, so at tick 205 with partial 0.25 the renderer gets
			// 5.25 out of a duration of 10.
			float age = now - zap.startTick + event.getPartialTicks();
			if (age < 0.0F || age >= zap.duration)
				continue;
			stack.func_227860_a_();
			stack.func_227861_a_(zap.from.field_72450_a - camera.field_72450_a, zap.from.field_72448_b - camera.field_72448_b,
					zap.from.field_72449_c - camera.field_72449_c);
			// The origin sits at from, so the beam is passed as to minus from.
			LightningStyleVfxRenderer.renderLightningZap(zap.to.func_178788_d(zap.from), zap.chainRadius, zap.targetRadius, zap.seed, age,
					zap.duration, stack, buffer);
			stack.func_227865_b_();
			rendered = true;
		}
		// One flush covers every beam drawn this frame; nothing is flushed when none was drawn.
		if (rendered)
			buffer.func_228461_a_();
	}

	static int activeCountForTests() {
		return ZAPS.size();
	}

	private static final class Zap {
		private final ClientWorld world;
		private final Vector3d from;
		private final Vector3d to;
		private final float chainRadius;
		private final float targetRadius;
		private final int duration;
		private final boolean primary;
		private final int seed;
		private final long startTick;

		private Zap(ClientWorld world, Vector3d from, Vector3d to, float chainRadius, float targetRadius, int duration,
				boolean primary, int seed, long startTick) {
			this.world = world;
			this.from = from;
			this.to = to;
			this.chainRadius = chainRadius;
			this.targetRadius = targetRadius;
			this.duration = duration;
			this.primary = primary;
			this.seed = seed;
			this.startTick = startTick;
		}
	}
}

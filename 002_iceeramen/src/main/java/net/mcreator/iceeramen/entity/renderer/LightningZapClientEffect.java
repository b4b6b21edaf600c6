/*
 * Keeps a static list of short-lived lightning zaps on the client and draws them every frame.
 * spawn records each zap with the world's current tick count. The end-of-tick and world-unload
 * handlers remove expired or orphaned zaps. The render handler draws each live zap through
 * LightningZapCel, placed relative to the camera.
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
	private static final List<Zap> ZAPS = new ArrayList<>();

	private LightningZapClientEffect() {
	}

	public static void spawn(Vector3d from, Vector3d to, float chainRadius, float targetRadius, int duration, boolean primary, int seed) {
		ClientWorld world = Minecraft.func_71410_x().field_71441_e;
		// With no world or a missing endpoint, the call does nothing and no zap is stored.
		if (world == null || from == null || to == null)
			return;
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
		// Example: a zap started at tick 100 with duration 10 is removed once now reaches 110. The
		// now < startTick test also drops zaps if the world's tick count falls below their start.
		long now = world.func_82737_E();
		Iterator<Zap> iterator = ZAPS.iterator();
		while (iterator.hasNext()) {
			Zap zap = iterator.next();
			// Drop zaps from another world or whose lifetime has run out
			if (zap.world != world || now < zap.startTick || now - zap.startTick >= zap.duration) {
				iterator.remove();
			}
		}
	}

	@SubscribeEvent
	public static void onWorldUnload(WorldEvent.Unload event) {
		// Only unloads that pass this world check are handled. Zaps are matched to the unloading
		// world by identity, so the list stops holding references to it.
		if (!event.getWorld().func_201670_d())
			return;
		ZAPS.removeIf(zap -> zap.world == event.getWorld());
	}

	@SubscribeEvent
	public static void onRenderWorldLast(RenderWorldLastEvent event) {
		if (ZAPS.isEmpty())
			return;
		Minecraft minecraft = Minecraft.func_71410_x();
		ClientWorld world = minecraft.field_71441_e;
		// Without a world or a view entity, nothing can be placed, so the list is emptied rather
		// than kept.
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
			// Partial ticks make age advance smoothly between ticks. At now 105 with 0.5 partial,
			// a zap from tick 100 has age 5.5.
			float age = now - zap.startTick + event.getPartialTicks();
			// This repeats the expiry test because the tick handler only prunes at the end of each
			// tick.
			if (age < 0 || age >= zap.duration)
				continue;
			stack.func_227860_a_();
			// The stack origin is moved to the zap's start, relative to the camera. This is why
			// the target and camera are both passed as offsets from from.
			stack.func_227861_a_(zap.from.field_72450_a - camera.field_72450_a, zap.from.field_72448_b - camera.field_72448_b, zap.from.field_72449_c - camera.field_72449_c);
			LightningZapCel.render(zap.to.func_178788_d(zap.from), zap.chainRadius, zap.targetRadius, zap.seed, age, zap.duration, stack, buffer, camera.func_178788_d(zap.from));
			stack.func_227865_b_();
			rendered = true;
		}
		// The buffer is flushed only when at least one zap was drawn this frame.
		if (rendered) {
			buffer.func_228461_a_();
		}
	}

	/**
	 * The count includes expired zaps until the next end-of-tick prune.
	 */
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

		private Zap(ClientWorld world, Vector3d from, Vector3d to, float chainRadius, float targetRadius, int duration, boolean primary, int seed, long startTick) {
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

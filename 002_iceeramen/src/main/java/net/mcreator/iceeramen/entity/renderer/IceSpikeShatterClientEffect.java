/*
 * Keeps a list of shatter bursts, each holding a world, centre, scale, seed and start tick, and
 * draws procedural shards for them. spawn appends to the list. The client tick handler prunes
 * bursts that are too old or belong to another world, and a client world unload drops that world's
 * bursts. Each frame, the render hook walks the list and recomputes every shard's position, spin,
 * size and fade from the burst's seed, the shard index and the burst's age, so no per-shard state
 * is stored; the shared buffer is flushed once at the end.
 */
package net.mcreator.iceeramen.entity.renderer;

import com.mojang.blaze3d.matrix.MatrixStack;
import com.mojang.blaze3d.vertex.IVertexBuilder;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.IRenderTypeBuffer;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.world.ClientWorld;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.util.math.vector.Vector3f;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.RenderWorldLastEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.world.WorldEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Client-side ice shatter visuals. The shards live only as a short-lived
 * client effect and disappear automatically after 34 client ticks (~1.7s).
 * Shard geometry is drawn with vanilla's ice texture using the project's
 * batched spike vertex renderer.
 */
@OnlyIn(Dist.CLIENT)
@Mod.EventBusSubscriber(modid = "iceeramen", value = Dist.CLIENT)
public final class IceSpikeShatterClientEffect {
	/**
	 * The age limit is checked both when pruning and when drawing, so a burst stops drawing even
	 * between prune ticks.
	 */
	static final int LIFETIME_TICKS = 34;
	/**
	 * This is the upper bound on shards per burst; distance-based thinning can skip some indices.
	 */
	static final int SHARD_COUNT = 56;
	/**
	 * This is the opacity at age 0, before the fade curve in onRenderWorldLast reduces it.
	 */
	private static final float SHARD_ALPHA = 0.72F;
	private static final ResourceLocation ICE_TEXTURE = new ResourceLocation("minecraft", "textures/block/ice.png");
	private static final RenderType RENDER_TYPE = RenderType.func_228642_d_(ICE_TEXTURE);
	/**
	 * Holds the live bursts in spawn order. Entries leave only through the age or world pruning,
	 * the world-unload filter, or a full clear when no world is loaded.
	 */
	private static final List<Burst> BURSTS = new ArrayList<>();

	private IceSpikeShatterClientEffect() {
	}

	public static void spawn(ClientWorld world, Vector3d center, float visualScale, int seed) {
		// A null or non-finite centre would place shards at NaN or infinite coordinates, so such
		// calls are ignored without error.
		if (world == null || center == null || !Double.isFinite(center.field_72450_a)
				|| !Double.isFinite(center.field_72448_b) || !Double.isFinite(center.field_72449_c))
			return;
		// Scale is clamped to 0.25..4, so a request of 10 becomes 4 and 0.1 becomes 0.25. The
		// start tick is the world's current game time, and all ages and expiry are measured from
		// it.
		BURSTS.add(new Burst(world, center, MathHelper.func_76131_a(visualScale, 0.25F, 4.0F), seed,
				world.func_82737_E()));
	}

	@SubscribeEvent
	public static void onClientTick(TickEvent.ClientTickEvent event) {
		// Each tick fires more than one phase; pruning runs only on the end phase.
		if (event.phase != TickEvent.Phase.END) return;
		ClientWorld world = Minecraft.func_71410_x().field_71441_e;
		// With no client world loaded nothing can be drawn, so every burst is dropped.
		if (world == null) {
			BURSTS.clear();
			return;
		}
		long now = world.func_82737_E();
		Iterator<Burst> iterator = BURSTS.iterator();
		while (iterator.hasNext()) {
			Burst burst = iterator.next();
			// Removes a burst that belongs to a different world object, that has lived 34 ticks
			// (started at 100, removed at 134), or whose start lies in the future because game
			// time went backwards.
			if (burst.world != world || now - burst.startTick >= LIFETIME_TICKS || now < burst.startTick)
				iterator.remove();
		}
	}

	@SubscribeEvent
	public static void onWorldUnload(WorldEvent.Unload event) {
		// Only client-side unloads matter here. Bursts hold their ClientWorld, and removing them
		// drops that reference.
		if (event.getWorld().func_201670_d())
			BURSTS.removeIf(burst -> burst.world == event.getWorld());
	}

	@SubscribeEvent
	public static void onRenderWorldLast(RenderWorldLastEvent event) {
		// Frames with no bursts skip all buffer and camera work.
		if (BURSTS.isEmpty()) return;
		Minecraft minecraft = Minecraft.func_71410_x();
		ClientWorld world = minecraft.field_71441_e;
		// Without a world or a viewing entity there is no camera to draw from, so the list is
		// cleared, as in the tick handler.
		if (world == null || minecraft.func_175606_aa() == null) {
			BURSTS.clear();
			return;
		}

		// This is the camera position in world space. The event's matrix is relative to it, so
		// each burst below is translated by its centre minus the camera.
		Vector3d camera = minecraft.field_71460_t.func_215316_n().func_216785_c();
		MatrixStack matrixStack = event.getMatrixStack();
		IRenderTypeBuffer.Impl bufferSource = minecraft.func_228019_au_().func_228487_b_();
		// One buffer of the ice render type is opened and shared by every shard of every burst
		// this frame.
		IVertexBuilder buffer = bufferSource.getBuffer(RENDER_TYPE);
		long now = world.func_82737_E();
		boolean rendered = false;
		for (Burst burst : BURSTS) {
			if (burst.world != world) continue;
			// Age includes the partial tick, so motion stays smooth between ticks; progress is age
			// divided by 34, clamped to 0..1.
			float age = (now - burst.startTick) + event.getPartialTicks();
			float progress = MathHelper.func_76131_a(age / LIFETIME_TICKS, 0.0F, 1.0F);
			// Opacity eases out: 0.72 at progress 0, 0.72 * 0.5 * 0.825 ≈ 0.30 at progress 0.5,
			// and 0 at 1. Bursts at or below 0.02, or outside their lifetime, are skipped before
			// any matrix work.
			float alpha = SHARD_ALPHA * (1.0F - progress) * (1.0F - progress * 0.35F);
			if (age < 0.0F || age >= LIFETIME_TICKS || alpha <= 0.02F) continue;
			// The stride comes from the squared camera distance, and shouldRenderLayoutIndex
			// decides, per shard index and burst seed, whether that shard is drawn.
			int layoutStride = SpikeRenderOptimization.layoutStrideForDistanceSquared(
					camera.func_72436_e(burst.center));
			matrixStack.func_227860_a_();
			matrixStack.func_227861_a_(burst.center.field_72450_a - camera.field_72450_a,
					burst.center.field_72448_b - camera.field_72448_b, burst.center.field_72449_c - camera.field_72449_c);
			for (int i = 0; i < SHARD_COUNT; i++) {
				if (!SpikeRenderOptimization.shouldRenderLayoutIndex(i, layoutStride, burst.seed)) continue;
				renderShard(matrixStack, buffer, burst, i, age, progress, alpha);
			}
			matrixStack.func_227865_b_();
			rendered = true;
		}
		// The shared buffer is flushed once, after all bursts, and only if at least one burst
		// reached its shard loop.
		if (rendered) bufferSource.func_228461_a_();
	}

	/**
	 * Each shard property comes from random01 with its own salt, so properties vary independently,
	 * yet a given shard follows the same path on every frame.
	 */
	private static void renderShard(MatrixStack matrixStack, IVertexBuilder buffer, Burst burst, int index, float age,
			float progress, float alpha) {
		int seed = burst.seed;
		float angle = random01(seed, index, 701) * ((float) Math.PI * 2.0F);
		float startRadius = MathHelper.func_219799_g(random01(seed, index, 709), 0.05F, 2.65F);
		float radialSpeed = MathHelper.func_219799_g(random01(seed, index, 719), 0.075F, 0.235F);
		float tangentSpeed = MathHelper.func_219799_g(random01(seed, index, 727), -0.075F, 0.075F);
		float launchSpeed = MathHelper.func_219799_g(random01(seed, index, 733), 0.080F, 0.440F);
		float startY = MathHelper.func_219799_g(random01(seed, index, 739), 0.15F, 3.25F);
		float gravity = MathHelper.func_219799_g(random01(seed, index, 743), 0.018F, 0.034F);
		// Radius grows linearly with age. The cos and sin terms at angle plus a right angle add
		// drift at right angles to the outward direction. y is a parabola: with startY 1, launch
		// 0.2 and gravity 0.025, age 10 gives 1 + 2 - 2.5 = 0.5 before scaling.
		float radius = startRadius + radialSpeed * age;
		float x = (MathHelper.func_76134_b(angle) * radius + MathHelper.func_76134_b(angle + 1.5707964F) * tangentSpeed * age) * burst.scale;
		float z = (MathHelper.func_76126_a(angle) * radius + MathHelper.func_76126_a(angle + 1.5707964F) * tangentSpeed * age) * burst.scale;
		float y = (startY + launchSpeed * age - gravity * age * age) * burst.scale;
		// impact follows half a sine wave over progress 0..1/2.8 (about 0.36), peaking near 0.18
		// and staying 0 afterwards. During that stretch it lengthens the shard by up to 32
		// percent.
		float impact = MathHelper.func_76126_a(MathHelper.func_76131_a(progress * 2.8F, 0.0F, 1.0F) * (float) Math.PI)
				* MathHelper.func_219799_g(random01(seed, index, 751), 0.0F, 0.32F);
		// Each angle starts at a random 0..360 degrees and spins at its own random rate per tick,
		// up to 18 degrees for yaw, 26 for pitch and 34 for roll.
		float yaw = random01(seed, index, 761) * 360.0F + age * MathHelper.func_219799_g(random01(seed, index, 769), -18.0F, 18.0F);
		float pitch = random01(seed, index, 773) * 360.0F + age * MathHelper.func_219799_g(random01(seed, index, 787), -26.0F, 26.0F);
		float roll = random01(seed, index, 797) * 360.0F + age * MathHelper.func_219799_g(random01(seed, index, 809), -34.0F, 34.0F);
		float width = MathHelper.func_219799_g(random01(seed, index, 811), 0.055F, 0.160F) * burst.scale;
		float length = MathHelper.func_219799_g(random01(seed, index, 821), 0.130F, 0.460F) * (1.0F + impact) * burst.scale;
		// fade stays 1 until progress 0.72, then falls linearly to 0.45 at progress 1, shrinking
		// the shard rather than changing its opacity.
		float fade = 1.0F - MathHelper.func_76131_a((progress - 0.72F) / 0.28F, 0.0F, 1.0F) * 0.55F;

		matrixStack.func_227860_a_();
		matrixStack.func_227861_a_(x, y, z);
		matrixStack.func_227863_a_(Vector3f.field_229181_d_.func_229187_a_(yaw));
		matrixStack.func_227863_a_(Vector3f.field_229179_b_.func_229187_a_(pitch));
		matrixStack.func_227863_a_(Vector3f.field_229183_f_.func_229187_a_(roll));
		// A fixed half-turn about x follows the random spin. Scaling after all rotations stretches
		// the unit spike along its own axes into width by length by width.
		matrixStack.func_227863_a_(Vector3f.field_229179_b_.func_229187_a_(180.0F));
		matrixStack.func_227862_a_(width * fade, length * fade, width * fade);
		// Colour is left white, and alpha carries the burst's fade.
		SpikeGeometryBatch.renderUnitSpike(matrixStack, buffer, 1.0F, 1.0F, 1.0F, alpha);
		matrixStack.func_227865_b_();
	}

	/**
	 * Hashes seed, index and salt into an integer, letting the multiplies overflow. It keeps the
	 * low 24 bits and divides by 16777215 to map the result onto 0..1 inclusive, so 0 gives 0.0
	 * and 0xFFFFFF gives 1.0.
	 */
	private static float random01(int seed, int index, int salt) {
		int value = seed;
		value ^= index * 374761393;
		value = Integer.rotateLeft(value, 13);
		value ^= salt * 668265263;
		value *= 1274126177;
		value ^= value >> 16;
		return (value & 0x00ffffff) / 16777215.0F;
	}

	/**
	 * Each Burst is an immutable record of one spawn. Its world field ties it to one ClientWorld
	 * for pruning and for skipping while another world is shown.
	 */
	private static final class Burst {
		private final ClientWorld world;
		private final Vector3d center;
		private final float scale;
		private final int seed;
		private final long startTick;

		private Burst(ClientWorld world, Vector3d center, float scale, int seed, long startTick) {
			this.world = world;
			this.center = center;
			this.scale = scale;
			this.seed = seed;
			this.startTick = startTick;
		}
	}

	/** Number of active bursts, for tests. */
	static int activeCountForTests() {
		return BURSTS.size();
	}
}

/*
 * Draws the impact of a raid bomb from age 0 up to 100: a core orb, a short white flash, twelve
 * staggered wind bursts that each drag a ring of ground wisps, chunks of the ground blocks thrown
 * outward, and rising dust billboards. Every random choice comes from the bomb's seed with a fixed
 * index and salt, so a given bomb looks the same on every frame. Ground heights come from per-bomb
 * column scans cached in SURFACES. render resets the scan budget of that cache each frame and has
 * to run before any surface lookup for the bomb, because surface reports no ground for a bomb that
 * has no cache.
 */
package net.mcreator.iceeramen.client.render.tailedbeast;

import com.mojang.blaze3d.matrix.MatrixStack;
import com.mojang.blaze3d.vertex.IVertexBuilder;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

import net.mcreator.iceeramen.client.render.jutsu.RasenshurikenDissipation;
import net.mcreator.iceeramen.client.render.mode.PlayerBeastBombMesh;
import net.mcreator.iceeramen.client.render.mode.PlayerTailedBeastBombRenderer;
import net.mcreator.iceeramen.entity.renderer.UzumakiRasenshurikenRenderer;
import net.mcreator.iceeramen.systems.bosses.tailedbeast.TailedBeastRaidBombEntity;
import net.mcreator.iceeramen.systems.jutsu.JutsuVisualBudget;
import net.mcreator.iceeramen.systems.jutsu.PlayerTailedBeastBombImpactPlan;
import net.mcreator.iceeramen.systems.jutsu.PlayerTailedBeastBombVisualPlan;
import net.minecraft.block.BlockState;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.IRenderTypeBuffer;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.WorldRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.shapes.VoxelShape;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.util.math.vector.Vector3f;

public final class TailedBeastRaidBombImpact {
	/**
	 * Cap on cached columns per bomb. Once it is reached, columns not yet seen read as having no
	 * ground and the map stops growing.
	 */
	private static final int MAX_CACHED_COLUMNS = 4096;
	/**
	 * Shared no-ground result, returned when no ground is found, when the bomb has no cache or
	 * when the budget is spent. Its null state makes each caller skip or hide the element that
	 * asked.
	 */
	private static final Surface NO_SURFACE = new Surface(null, 0.0, 0);
	/**
	 * Both maps are keyed weakly by the bomb entity, so an entry becomes collectable once nothing
	 * else references the entity.
	 */
	private static final Map<TailedBeastRaidBombEntity, SurfaceCache> SURFACES = new WeakHashMap<>();
	/**
	 * Keeps each bomb's twelve wind blasts across frames instead of rebuilding them on every call.
	 */
	private static final Map<TailedBeastRaidBombEntity, UzumakiRasenshurikenRenderer.DispersingBlast[]> WIND = new WeakHashMap<>();
	private static final ResourceLocation DUST = new ResourceLocation("iceeramen", "textures/entities/tailed_beast/bomb/dust.png");

	private TailedBeastRaidBombImpact() {
	}

	/**
	 * Deterministic value from the bomb's seed. index picks the element and salt picks the
	 * property; for example, salts 120 to 126 give one debris chunk its angle, start, speed, lift,
	 * size and two spin rates.
	 */
	private static double random(TailedBeastRaidBombEntity bomb, int index, int salt) {
		return PlayerTailedBeastBombVisualPlan.random(bomb.seed(), index, salt);
	}

	public static void render(TailedBeastRaidBombEntity bomb, double age, MatrixStack stack, IRenderTypeBuffer buffers) {
		// Impact visuals cover ages from 0 up to but not including 100. Outside that range nothing
		// is drawn and the caches are not touched.
		if (age < 0 || age >= 100.0) {
			return;
		}
		int tier = JutsuVisualBudget.qualityTier();
		// The quality tier thins every element loop: tier 0 draws every index, tier 1 every second
		// one, and any other tier every fourth. The column budget set on the next lines halves the
		// same way, giving 128, 64, then 32 new scans per frame for tier 2 and above.
		int step = tier == 0 ? 1 : tier == 1 ? 2 : 4;
		// New ground columns that may be sampled this frame
		SURFACES.computeIfAbsent(bomb, ignored -> new SurfaceCache()).remaining = 128 >> Math.min(2, Math.max(0, tier));
		// Sizes are written for a presentation radius of 12. A radius of 24 gives scale 2 and
		// doubles every distance and size below.
		double scale = bomb.presentationRadius() / 12.0;
		double coreRadius = PlayerTailedBeastBombImpactPlan.coreRadius(age) * bomb.visualRadius() / 0.85;
		PlayerTailedBeastBombRenderer.orb(stack, buffers, coreRadius, age, bomb.visualRadius());
		// White flash for the first 5 ticks. It grows from at least the visual radius by 0.55 *
		// scale per tick, while its alpha falls linearly from 150, for example to 75 at age 2.5.
		if (age < 5.0) {
			PlayerBeastBombMesh.sphere(stack, buffers.getBuffer(RenderType.func_228650_h_(PlayerTailedBeastBombRenderer.WHITE)),
				Math.max(bomb.visualRadius(), 0.9 * scale) + age * 0.55 * scale, 245, 250, 255,
				(int)(150.0 * (1.0 - age / 5.0)), age, false);
		}
		// Camera position relative to the bomb, which is the origin that every position here is
		// drawn around.
		final Vector3d camera0 = Minecraft.func_71410_x().field_71460_t.func_215316_n().func_216785_c().func_178788_d(bomb.func_213303_ch());
		final boolean reducedWind = TailedBeastRaidBombWindDetail.reduce(bomb, Minecraft.func_71410_x().field_71460_t.func_215316_n().func_216785_c(), tier);
		// Built once per bomb, with each blast seeded by the bomb seed plus i * 7919, then reused
		// on later frames.
		UzumakiRasenshurikenRenderer.DispersingBlast[] streams = WIND.computeIfAbsent(bomb, key -> {
			UzumakiRasenshurikenRenderer.DispersingBlast[] result = new UzumakiRasenshurikenRenderer.DispersingBlast[12];
			for (int i = 0; i < result.length; i++)
				result[i] = new UzumakiRasenshurikenRenderer.DispersingBlast(key.seed() + i * 7919);
			return result;
		});
		// Each stream has its own offset age from the plan and is drawn only while that age is in
		// 0 up to 45. Its ground wisps share the same age and opacity.
		for (int i = 0; i < streams.length; i++) {
			double streamAge = PlayerTailedBeastBombImpactPlan.streamAge(i, age);
			if (streamAge < 0 || streamAge >= 45.0)
				continue;
			float publicProgress = (float) PlayerTailedBeastBombImpactPlan.burstProgress(streamAge);
			float opacity = (float) PlayerTailedBeastBombImpactPlan.windGain(streamAge, age);
			streams[i].render(stack, buffers, PlayerTailedBeastBombImpactPlan.burstRadius(streamAge) * scale, (float) streamAge,
				publicProgress, camera0, reducedWind, opacity);
			groundWisps(bomb, stack, buffers, streamAge, i, step, opacity);
		}
		// Up to 72 debris chunks. Each one copies the block found under its start point and flies
		// outward along a fixed angle. Columns with no ground, and blocks that have a tile entity,
		// are skipped.
		for (int i = 0; i < 72; i += step) {
			double debrisAge = PlayerTailedBeastBombImpactPlan.debrisAge(i, age);
			double opacity = PlayerTailedBeastBombImpactPlan.debrisFade(debrisAge) * PlayerTailedBeastBombImpactPlan.coreFade(age);
			if (opacity <= 0.0)
				continue;
			double angle = Math.PI * 2.0 * random(bomb, i, 120);
			double start = (0.8 + random(bomb, i, 121) * 5.0) * scale;
			Surface surface = surface(bomb, Math.cos(angle) * start, Math.sin(angle) * start);
			if (surface.state == null || surface.state.hasTileEntity())
				continue;
			double speed = (0.14 + random(bomb, i, 122) * 0.22) * scale;
			// The radius grows linearly with age. The height follows a parabola times scale and
			// never drops below 0.15 above the ground sampled at the start point. With lift factor
			// 0.55 at age 10, the height is (5.5 - 1.8) * scale = 3.7 * scale.
			double r = start + speed * debrisAge;
			double y = surface.y + Math.max(0.15, ((0.55 + random(bomb, i, 123) * 0.6) * debrisAge - 0.018 * debrisAge * debrisAge) * scale);
			// Size shrinks with opacity, so chunks dwindle as they fade.
			float size = (float) ((0.22 + random(bomb, i, 124) * 0.42) * opacity * scale);
			// The matrix stack is pushed here and popped in finally. That way a failure while
			// drawing a block still leaves the stack balanced for the rest of the frame.
			stack.func_227860_a_();
			try {
				stack.func_227861_a_(Math.cos(angle) * r, y, Math.sin(angle) * r);
				stack.func_227863_a_(Vector3f.field_229179_b_.func_229187_a_((float) (debrisAge * (4.0 + random(bomb, i, 125) * 8.0))));
				stack.func_227863_a_(Vector3f.field_229183_f_.func_229187_a_((float) (debrisAge * (3.0 + random(bomb, i, 126) * 6.0))));
				stack.func_227862_a_(size, size, size);
				// After scaling, the shift by half a unit makes the unit block model spin about
				// its centre instead of its corner.
				stack.func_227861_a_(-0.5, -0.5, -0.5);
				Minecraft.func_71410_x().func_175602_ab().func_228791_a_(surface.state, stack, buffers, surface.light, OverlayTexture.field_229196_a_);
			} finally {
				stack.func_227865_b_();
			}
		}
		// Up to 32 dust plumes in four groups by i % 4, starting at ages 8, 13, 18 and 23. Each
		// plume drifts slowly outward as its own age grows.
		for (int i = 0; i < 32; i += step) {
			double plumeAge = age - 8.0 - (i % 4) * 5;
			if (plumeAge <= 0.0)
				continue;
			double angle = random(bomb, i, 130) * Math.PI * 2.0;
			double r = (1.0 + random(bomb, i, 131) * 5.0 + plumeAge * (0.025 + random(bomb, i, 132) * 0.07)) * scale;
			Surface surface = surface(bomb, Math.cos(angle) * r, Math.sin(angle) * r);
			if (surface.state == null)
				continue;
			// Fades in over the plume's first 12 ticks and fades out over impact ages 50 to 100.
			double opacity = PlayerTailedBeastBombVisualPlan.smooth(plumeAge / 12.0) * (1.0 - PlayerTailedBeastBombVisualPlan.smooth((age - 50.0) / 50.0));
			stack.func_227860_a_();
			try {
				stack.func_227861_a_(Math.cos(angle) * r, surface.y + (0.5 + plumeAge * 0.025) * scale, Math.sin(angle) * r);
				double billboard = (0.5 + random(bomb, i, 133)) * (1.0 + plumeAge * 0.017) * scale;
				// Rotating by the camera's orientation keeps the quad facing the viewer. The extra
				// roll then spins it slowly with age.
				stack.func_227863_a_(Minecraft.func_71410_x().field_71460_t.func_215316_n().func_227995_f_());
				stack.func_227863_a_(Vector3f.field_229183_f_.func_229187_a_((float) (random(bomb, i, 134) * 360.0 + plumeAge * 0.25)));
				IVertexBuilder builder = buffers.getBuffer(RenderType.func_228650_h_(DUST));
				// Corners run bottom-left, bottom-right, top-right, top-left, with matching
				// texture coordinates, maximum packed light and vertex alpha 150 * opacity.
				for (int corner = 0; corner < 4; corner++) {
					float x = (float)(corner == 0 || corner == 3 ? -billboard : billboard);
					float y = (float)(corner < 2 ? -billboard : billboard);
					builder.func_227888_a_(stack.func_227866_c_().func_227870_a_(), x, y, 0.0F)
						.func_225586_a_(142, 136, 128, (int)(150.0 * opacity)).func_225583_a_(corner == 0 || corner == 3 ? 0.0F : 1.0F, corner < 2 ? 1.0F : 0.0F)
						.func_227891_b_(OverlayTexture.field_229196_a_).func_227886_a_(15728880).func_227887_a_(stack.func_227866_c_().func_227872_b_(), 0.0F, 0.0F, 1.0F).func_181675_d();
				}
			} finally {
				stack.func_227865_b_();
			}
		}
	}

	/**
	 * Draws the ground wisps of one wind stream: curved ribbons whose heads ride the ground front
	 * radius and whose tails trail behind it. Opacity multiplies the stream's wind opacity, a
	 * dissipation fade over burst progress, and a fade per segment.
	 */
	private static void groundWisps(TailedBeastRaidBombEntity bomb, MatrixStack stack, IRenderTypeBuffer buffers, double age, int baseIndex, int step, float windOpacity) {
		double scale = bomb.presentationRadius() / 12.0;
		double progress = PlayerTailedBeastBombImpactPlan.burstProgress(age);
		double front = PlayerTailedBeastBombImpactPlan.groundFrontRadius(age) * scale;
		float dissipation = RasenshurikenDissipation.opacity((float)progress) * windOpacity;
		IVertexBuilder out = buffers.getBuffer(RenderType.func_228650_h_(PlayerTailedBeastBombRenderer.WHITE));
		for (int wisp = 0; wisp < 32; wisp += step) {
			// Offsetting by baseIndex * 37 gives each stream its own random values. Because 37 is
			// larger than the 32 wisp indices, no two streams share an index.
			int index = wisp + baseIndex * 37;
			double angle = random(bomb, index, 150) * Math.PI * 2.0;
			double width = (2.0 + random(bomb, index, 151) * 5.0) * scale;
			double gap = (0.3 + random(bomb, index, 152) * 0.65) * scale;
			double curve = (random(bomb, index, 153) - 0.5) * 0.7;
			// Each wisp is 12 segments along its length, and each segment is two quads, one on
			// each side of the centre line.
			for (int segment = 0; segment < 12; segment++) {
				for (int side = 0; side < 2; side++) {
					double a = segment / 12.0;
					double b = (segment + 1) / 12.0;
					float segmentOpacity = RasenshurikenDissipation.fragmentOpacity((float)progress, (a + b) / 2.0, wisp, bomb.seed());
					for (int corner = 0; corner < 4; corner++) {
						double part = corner < 2 ? a : b;
						double edge = corner == 0 || corner == 3 ? -0.5 : 0.5;
						// part runs from 0 at the tail to 1 at the head. The tail sits width
						// behind the front (never inside radius 0.9) and bends by curve * (1 -
						// part) squared. The ribbon is widest in the middle at gap * sin(pi *
						// part) and pinches to nothing at both ends.
						double radius = Math.max(0.9, front - width * (1.0 - part));
						double theta = angle + curve * (1.0 - part) * (1.0 - part);
						double widthAt = gap * Math.sin(Math.PI * part);
						// Side 0 spans lateral -1 to 0 and side 1 spans 0 to 1, so lateral is 0
						// only on the shared inner corners. For side 0, corners 1 and 2 lie on the
						// centre line and corners 0 and 3 on the outer edge.
						double lateral = side == 0 ? edge - 0.5 : edge + 0.5;
						double x = Math.cos(theta) * radius - Math.sin(theta) * widthAt * lateral;
						double z = Math.sin(theta) * radius + Math.cos(theta) * widthAt * lateral;
						// Every vertex takes its own ground sample, so a wisp follows the terrain,
						// which means up to 32 * 12 * 2 * 4 = 3072 lookups per stream at tier 0. A
						// vertex over a column with no ground gets alpha 0.
						Surface surface = surface(bomb, x, z);
						// Only the centre line is opaque; both feathers fade out towards their outer edge
						int alpha = surface.state == null ? 0
							: (int)(205.0F * dissipation * segmentOpacity * Math.sin(Math.PI * part) * (Math.abs(lateral) < 0.1 ? 1 : 0));
						out.func_227888_a_(stack.func_227866_c_().func_227870_a_(), (float)x, (float)(surface.y + 0.10 + 0.16 * Math.sin(Math.PI * part)), (float)z)
							.func_225586_a_(242, 248, 255, alpha).func_225583_a_(corner == 0 || corner == 3 ? 0.0F : 1.0F, corner < 2 ? 0.0F : 1.0F)
							.func_227891_b_(OverlayTexture.field_229196_a_).func_227886_a_(15728880).func_227887_a_(stack.func_227866_c_().func_227872_b_(), 0.0F, 1.0F, 0.0F).func_181675_d();
					}
				}
			}
		}
	}

	/**
	 * Finds the ground under the column at the bomb position plus (x, z), with y given relative to
	 * the bomb. A cached column is returned even when the budget is spent. New columns are scanned
	 * only while this frame's budget and the size cap allow. A refusal is not cached, so that
	 * column is tried again on a later frame.
	 */
	private static Surface surface(TailedBeastRaidBombEntity bomb, double x, double z) {
		int blockX = MathHelper.func_76128_c(bomb.func_226277_ct_() + x);
		int blockZ = MathHelper.func_76128_c(bomb.func_226281_cx_() + z);
		// Packs blockX into the high 32 bits and blockZ into the low 32. The mask stops a negative
		// blockZ from sign-extending over blockX.
		long key = ((long)blockX << 32) ^ (blockZ & 0xFFFFFFFFL);
		SurfaceCache cache = SURFACES.get(bomb);
		if (cache == null)
			return NO_SURFACE;
		Surface existing = cache.columns.get(key);
		if (existing != null)
			return existing;
		if (cache.remaining <= 0 || cache.columns.size() >= MAX_CACHED_COLUMNS)
			return NO_SURFACE;
		cache.remaining--;
		Surface result = NO_SURFACE;
		// Scans downward from 2 blocks above the bomb, clamped below the world height, to 20 *
		// scale blocks below it, clamped at 0. For example, a bomb at y 70.3 with scale 1 scans
		// from 72 down to 50.
		int top = Math.min(bomb.field_70170_p.func_217301_I() - 1, MathHelper.func_76128_c(bomb.func_226278_cu_() + 2.0));
		int bottom = Math.max(0, MathHelper.func_76128_c(bomb.func_226278_cu_() - 20.0 * bomb.presentationRadius() / 12.0));
		for (int y = top; y >= bottom; y--) {
			BlockPos pos = new BlockPos(blockX, y, blockZ);
			// A block that is not loaded ends the scan and leaves this column with no ground.
			if (!bomb.field_70170_p.func_175667_e(pos))
				break;
			BlockState state = bomb.field_70170_p.func_180495_p(pos);
			VoxelShape shape = state.func_196952_d(bomb.field_70170_p, pos);
			// Ground is the first block with a non-empty collision shape and no fluid. Its y is
			// the top of that shape relative to the bomb; a full block at 64 under a bomb at 70.3
			// gives -5.3. Its light is read from the block above, where the effects are drawn.
			if (!shape.func_197766_b() && state.func_204520_s().func_206888_e()) {
				result = new Surface(state, y + shape.func_197752_a().field_72337_e - bomb.func_226278_cu_(),
					WorldRenderer.func_228421_a_(bomb.field_70170_p, pos.func_177984_a()));
				break;
			}
		}
		// A finished scan is cached whether or not it found ground, and that column is never
		// scanned again.
		cache.columns.put(key, result);
		return result;
	}

	/**
	 * Column cache for one bomb. remaining is the scan budget, which is reset at the start of each
	 * render call.
	 */
	private static final class SurfaceCache {
		final Map<Long, Surface> columns = new HashMap<>();
		int remaining;
	}

	/**
	 * Ground sample: the block state (null when there is no ground), the surface height relative
	 * to the bomb, and the packed light above the block.
	 */
	private static final class Surface {
		final BlockState state;
		final double y;
		final int light;
		Surface(BlockState state, double y, int light) {
			this.state = state;
			this.y = y;
			this.light = light;
		}
	}
}

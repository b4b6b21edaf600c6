/*
 * Draws the impact stage of a bomb entity and shakes the camera for players near it. The renderer
 * hands each impacting bomb to render, which layers a resized core, an early flash, twelve wind
 * streams with ground wisps, debris built from the ground's own block models, and dust puffs.
 * Per-bomb state lives in static maps: cached wind blasts and a column-to-ground cache used by
 * surface, plus an entity-id table that feeds the camera shake. The join, client tick and world
 * unload handlers keep these maps tied to one world and drop bombs that are gone.
 */
package net.mcreator.iceeramen.client.render.mode;

import com.mojang.blaze3d.matrix.MatrixStack;
import com.mojang.blaze3d.vertex.IVertexBuilder;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

import net.mcreator.iceeramen.client.render.jutsu.RasenshurikenDissipation;
import net.mcreator.iceeramen.entity.renderer.UzumakiRasenshurikenRenderer;
import net.mcreator.iceeramen.systems.jutsu.JutsuVisualBudget;
import net.mcreator.iceeramen.systems.jutsu.PlayerTailedBeastBombEntity;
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
import net.minecraft.world.World;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityViewRenderEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinWorldEvent;
import net.minecraftforge.event.world.WorldEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "iceeramen", value = Dist.CLIENT)
public final class PlayerTailedBeastBombImpact {
	/**
	 * Per bomb, caches ground lookups keyed by packed block column, so each column is scanned once
	 * for that bomb; misses are cached too. Weak keys let entries go with the entity, and tick
	 * also prunes them.
	 */
	private static final Map<PlayerTailedBeastBombEntity, Map<Long, Surface>> SURFACES = new WeakHashMap<>();
	/**
	 * Twelve wind blasts per bomb, built on first render and reused so their seeded shapes stay
	 * the same from frame to frame.
	 */
	private static final Map<PlayerTailedBeastBombEntity, UzumakiRasenshurikenRenderer.DispersingBlast[]> WIND
			= new WeakHashMap<>();
	/**
	 * Entity id to bomb, filled by joined; camera walks this table because the render path only
	 * ever sees one bomb at a time.
	 */
	private static final Map<Integer, PlayerTailedBeastBombEntity> ACTIVE = new HashMap<>();
	/**
	 * The world the three maps belong to; any change through synchronize empties all of them.
	 */
	private static World activeWorld;
	private static final ResourceLocation DUST = new ResourceLocation("iceeramen",
			"textures/entities/tailed_beast/bomb/dust.png");
	private PlayerTailedBeastBombImpact() {
	}
	/**
	 * Feeds the bomb's seed to the visual plan's generator, so layouts are recomputed from index
	 * and salt each frame instead of stored; the salt groups 120s, 130s and 150s keep debris, dust
	 * and wisp values apart.
	 */
	private static double random(PlayerTailedBeastBombEntity bomb, int index, int salt) {
		return PlayerTailedBeastBombVisualPlan.random(bomb.seed(), index, salt);
	}
	@SubscribeEvent
	public static void joined(EntityJoinWorldEvent event) {
		if (event.getWorld().func_201670_d() && event.getEntity() instanceof PlayerTailedBeastBombEntity) {
			synchronize(event.getWorld());
			ACTIVE.put(event.getEntity().func_145782_y(), (PlayerTailedBeastBombEntity) event.getEntity());
		}
	}
	/**
	 * Switching worlds, including to null, discards every entry so bombs from the previous world
	 * neither shake the camera nor keep ground data.
	 */
	private static void synchronize(World world) {
		if (activeWorld == world) {
			return;
		}
		activeWorld = world;
		ACTIVE.clear();
		SURFACES.clear();
		WIND.clear();
	}
	@SubscribeEvent
	public static void tick(TickEvent.ClientTickEvent event) {
		if (event.phase != TickEvent.Phase.END) {
			return;
		}
		synchronize(Minecraft.func_71410_x().field_71441_e);
		ACTIVE.values().removeIf(bomb -> bomb.field_70128_L || bomb.field_70170_p != activeWorld);
		SURFACES.keySet().removeIf(bomb -> bomb.field_70128_L || bomb.field_70170_p != activeWorld);
		WIND.keySet().removeIf(bomb -> bomb.field_70128_L || bomb.field_70170_p != activeWorld);
	}
	@SubscribeEvent
	public static void unloaded(WorldEvent.Unload event) {
		if (event.getWorld() == activeWorld) {
			synchronize(null);
		}
	}
	@SubscribeEvent
	public static void camera(EntityViewRenderEvent.CameraSetup event) {
		Minecraft mc = Minecraft.func_71410_x();
		if (mc.field_71441_e == null || mc.field_71439_g == null || !mc.field_71474_y.field_74336_f) {
			return;
		}
		double best = 0.0;
		double time = 0.0;
		double phase = 0.0;
		for (PlayerTailedBeastBombEntity bomb : ACTIVE.values()) {
			if (bomb.field_70128_L || bomb.field_70170_p != mc.field_71441_e || bomb.phase() != 1) {
				continue;
			}
			double age = bomb.phaseAge(event.getRenderPartialTicks());
			// Proximity falls linearly to zero at 48 times scale: with presentationRadius 12 and
			// the player 24 blocks away it is 0.5, halving the plan's shake.
			double proximity = Math.max(0.0, 1.0 - mc.field_71439_g.func_213303_ch().func_72438_d(bomb.func_213303_ch())
					/ (48.0 * bomb.presentationRadius() / 12.0));
			double strength = PlayerTailedBeastBombImpactPlan.shake(age) * proximity;
			if (strength > best) {
				best = strength;
				time = age;
				// The low 16 bits of the seed give a phase offset of up to about 1769, so bombs at
				// the same age shake out of step.
				phase = (bomb.seed() & 0xffffL) * 0.027;
			}
		}
		if (best <= 0.0) {
			return;
		}
		// Each axis has its own frequency and phase multiple; pitch adds a slow 0.65 wave to a
		// 0.58-weighted main wave, and roll is damped to 0.42 of the strength.
		event.setYaw(event.getYaw() + (float) (Math.sin(time * 3.35 + phase) * best));
		event.setPitch(event.getPitch() + (float) ((Math.cos(time * 2.7 + phase * 1.47) * 0.58
				+ Math.sin(time * 0.65) * 0.16) * best));
		event.setRoll(event.getRoll() + (float) (Math.sin(time * 4.1 + phase * 0.82) * best * 0.42));
	}
	/**
	 * The entity renderer calls this for every phase except 0, passing age within the phase;
	 * nothing is drawn outside [0, 100).
	 */
	public static void render(PlayerTailedBeastBombEntity bomb, double age, MatrixStack stack,
			IRenderTypeBuffer buffers) {
		if (age < 0.0 || age >= 100.0) {
			return;
		}
		int quality = JutsuVisualBudget.qualityTier();
		// Quality tier thins debris, dust and wisps: tier 0 draws every index, tier 1 every
		// second, any other tier every fourth, so 72 debris pieces become 72, 36 or 18.
		int stride = quality == 0 ? 1 : (quality == 1 ? 2 : 4);
		double scale = bomb.presentationRadius() / 12.0;
		// sphereRadius is passed as the texture radius, so the core's tiling stays fixed while the
		// plan's curve changes its size.
		double core = PlayerTailedBeastBombImpactPlan.coreRadius(age) * bomb.sphereRadius() / 0.85;
		PlayerTailedBeastBombRenderer.orb(stack, buffers, core, age, bomb.sphereRadius());
		// Flash for the first 5 age units, growing 0.55 times scale per unit while fading: at age
		// 2.5 its alpha is 75.
		if (age < 5.0) {
			PlayerBeastBombMesh.sphere(stack,
					buffers.getBuffer(RenderType.func_228650_h_(PlayerTailedBeastBombRenderer.WHITE)),
					Math.max(bomb.sphereRadius(), 0.9 * scale) + age * 0.55 * scale, 245, 250, 255,
					(int) (150.0 * (1.0 - age / 5.0)), age, false);
		}
		UzumakiRasenshurikenRenderer.DispersingBlast[] blasts = WIND.computeIfAbsent(bomb, key -> {
			UzumakiRasenshurikenRenderer.DispersingBlast[] result = new UzumakiRasenshurikenRenderer.DispersingBlast[12];
			for (int i = 0; i < result.length; i++) {
				// Folds the 64-bit seed into an int and offsets each blast by a multiple of 7919
				// so the twelve streams differ.
				result[i] = new UzumakiRasenshurikenRenderer.DispersingBlast((int) (key.seed() ^ (key.seed() >>> 32)) + i * 7919);
			}
			return result;
		});
		// Camera position relative to the bomb, passed to every blast.
		Vector3d camera = Minecraft.func_71410_x().field_71460_t.func_215316_n().func_216785_c()
				.func_178788_d(bomb.func_213303_ch());
		for (int stream = 0; stream < blasts.length; stream++) {
			double t = PlayerTailedBeastBombImpactPlan.streamAge(stream, age);
			// Each stream gets a staggered age from the plan and is drawn only while that age is
			// in [0, 45); its wisps use the same age and gain.
			if (t < 0.0 || t >= 45.0) {
				continue;
			}
			float progress = (float) PlayerTailedBeastBombImpactPlan.burstProgress(t);
			float gain = (float) PlayerTailedBeastBombImpactPlan.windGain(t, age);
			// The boolean argument is true at any tier above 0 or when the camera offset's
			// func_189985_c exceeds 4096.
			blasts[stream].render(stack, buffers, PlayerTailedBeastBombImpactPlan.burstRadius(t) * scale, (float) t,
					progress, camera, quality > 0 || camera.func_189985_c() > 4096.0, gain);
			groundWisps(bomb, stack, buffers, t, stream, stride, gain);
		}
		for (int index = 0; index < 72; index += stride) {
			double t = PlayerTailedBeastBombImpactPlan.debrisAge(index, age);
			double fade = PlayerTailedBeastBombImpactPlan.debrisFade(t)
					* PlayerTailedBeastBombImpactPlan.coreFade(age);
			if (fade <= 0.0) {
				continue;
			}
			// Each piece starts on a ring 0.8 to 5.8 times scale from the centre and moves
			// straight out at 0.14 to 0.36 times scale per age unit.
			double angle = 2.0 * Math.PI * random(bomb, index, 120);
			double start = (0.8 + random(bomb, index, 121) * 5.0) * scale;
			Surface ground = surface(bomb, Math.cos(angle) * start, Math.sin(angle) * start);
			// Pieces borrow the ground block's model, so columns with no ground or with a
			// tile-entity block produce no piece.
			if (ground.state == null || ground.state.hasTileEntity()) {
				continue;
			}
			double speed = (0.14 + random(bomb, index, 122) * 0.22) * scale;
			double distance = start + speed * t;
			// Height is a parabola over the ground, floored at 0.15: with the lowest lift factor
			// at t = 10, (5.5 - 1.8) gives 3.7 times scale.
			double y = ground.y + Math.max(0.15, ((0.55 + random(bomb, index, 123) * 0.6) * t - 0.018 * t * t) * scale);
			float size = (float) ((0.22 + random(bomb, index, 124) * 0.42) * fade * scale);
			stack.func_227860_a_();
			try {
				stack.func_227861_a_(Math.cos(angle) * distance, y, Math.sin(angle) * distance);
				stack.func_227863_a_(Vector3f.field_229179_b_.func_229187_a_((float) (t * (4.0 + random(bomb, index, 125) * 8.0))));
				stack.func_227863_a_(Vector3f.field_229183_f_.func_229187_a_((float) (t * (3.0 + random(bomb, index, 126) * 6.0))));
				stack.func_227862_a_(size, size, size);
				// Shifting by half a unit after scaling makes the unit block model spin around its
				// centre instead of its corner.
				stack.func_227861_a_(-0.5, -0.5, -0.5);
				Minecraft.func_71410_x().func_175602_ab().func_228791_a_(ground.state, stack, buffers, ground.light,
						OverlayTexture.field_229196_a_);
			} finally {
				stack.func_227865_b_();
			}
		}
		for (int index = 0; index < 32; index += stride) {
			// Dust comes in four waves by index % 4, starting at age 8, 13, 18 and 23.
			double t = age - 8.0 - (index % 4) * 5;
			if (t <= 0.0) {
				continue;
			}
			double angle = random(bomb, index, 130) * Math.PI * 2.0;
			double distance = (1.0 + random(bomb, index, 131) * 5.0 + t * (0.025 + random(bomb, index, 132) * 0.07)) * scale;
			Surface ground = surface(bomb, Math.cos(angle) * distance, Math.sin(angle) * distance);
			if (ground.state == null) {
				continue;
			}
			// Fades in over each puff's first 12 units and out over the impact's age 50 to 100.
			double fade = PlayerTailedBeastBombVisualPlan.smooth(t / 12.0)
					* (1.0 - PlayerTailedBeastBombVisualPlan.smooth((age - 50.0) / 50.0));
			stack.func_227860_a_();
			try {
				stack.func_227861_a_(Math.cos(angle) * distance, ground.y + (0.5 + t * 0.025) * scale,
						Math.sin(angle) * distance);
				double size = (0.5 + random(bomb, index, 133)) * (1.0 + t * 0.017) * scale;
				// Applies the camera's rotation so each puff faces the viewer, then spins it in
				// its own plane.
				stack.func_227863_a_(Minecraft.func_71410_x().field_71460_t.func_215316_n().func_227995_f_());
				stack.func_227863_a_(Vector3f.field_229183_f_.func_229187_a_((float) (random(bomb, index, 134) * 360 + t * 0.25)));
				IVertexBuilder dust = buffers.getBuffer(RenderType.func_228650_h_(DUST));
				for (int corner = 0; corner < 4; corner++) {
					// Corners run bottom-left, bottom-right, top-right, top-left, with v = 1 along
					// the bottom; light 0xF000F0 draws the dust at full brightness.
					float x = (float) (corner == 0 || corner == 3 ? -size : size);
					float y = (float) (corner < 2 ? -size : size);
					dust.func_227888_a_(stack.func_227866_c_().func_227870_a_(), x, y, 0.0F)
							.func_225586_a_(142, 136, 128, (int) (150 * fade))
							.func_225583_a_(corner == 0 || corner == 3 ? 0.0F : 1.0F, corner < 2 ? 1.0F : 0.0F)
							.func_227891_b_(OverlayTexture.field_229196_a_).func_227886_a_(0xF000F0)
							.func_227887_a_(stack.func_227866_c_().func_227872_b_(), 0.0F, 0.0F, 1.0F).func_181675_d();
				}
			} finally {
				stack.func_227865_b_();
			}
		}
	}
	/**
	 * Ribbons skimming the ground behind the stream's ground front, driven by the stream's own
	 * age.
	 */
	private static void groundWisps(PlayerTailedBeastBombEntity bomb, MatrixStack stack, IRenderTypeBuffer buffers,
			double age, int stream, int stride, float gain) {
		double scale = bomb.presentationRadius() / 12.0;
		double progress = PlayerTailedBeastBombImpactPlan.burstProgress(age);
		double front = PlayerTailedBeastBombImpactPlan.groundFrontRadius(age) * scale;
		float opacity = RasenshurikenDissipation.opacity((float) progress) * gain;
		IVertexBuilder out = buffers.getBuffer(RenderType.func_228650_h_(PlayerTailedBeastBombRenderer.WHITE));
		for (int index = 0; index < 32; index += stride) {
			// Offsetting by stream * 37 gives each stream different random values for the same
			// index.
			int key = index + stream * 37;
			double angle = random(bomb, key, 150) * Math.PI * 2.0;
			double span = (2.0 + random(bomb, key, 151) * 5.0) * scale;
			double width = (0.3 + random(bomb, key, 152) * 0.65) * scale;
			double bend = (random(bomb, key, 153) - 0.5) * 0.7;
			// Each wisp is 12 segments from tail (t = 0) to head (t = 1), drawn as two
			// side-by-side feathers.
			for (int segment = 0; segment < 12; segment++) {
				for (int feather = 0; feather < 2; feather++) {
				double t0 = segment / 12.0;
				double t1 = (segment + 1) / 12.0;
				// Dissolve is sampled at the segment midpoint, keyed by wisp index and the seed
				// cut to an int.
				float dissolve = RasenshurikenDissipation.fragmentOpacity((float) progress, (t0 + t1) / 2.0, index, (int) bomb.seed());
				for (int corner = 0; corner < 4; corner++) {
					double t = corner < 2 ? t0 : t1;
					double edge = corner == 0 || corner == 3 ? -0.5 : 0.5;
					// The head sits on the ground front and the tail trails span behind it, never
					// nearer than 0.9 to the centre; bend is strongest at the tail and zero at the
					// head.
					double r = Math.max(0.9, front - span * (1.0 - t));
					double a = angle + bend * (1.0 - t) * (1.0 - t);
					double w = width * Math.sin(Math.PI * t);
					// Feather 0 spans side -1 to 0 and feather 1 spans 0 to 1, meeting on the
					// centre line.
					double side = feather == 0 ? edge - 0.5 : edge + 0.5;
					double x = Math.cos(a) * r - Math.sin(a) * w * side;
					double z = Math.sin(a) * r + Math.cos(a) * w * side;
					// Each vertex drops onto the ground under its own column; where none is found
					// its alpha is 0.
					Surface ground = surface(bomb, x, z);
					// Only the centre-line vertices are opaque, so each feather fades out towards its outer edge.
					int alpha = ground.state == null ? 0 : (int) (205.0F * opacity * dissolve * Math.sin(Math.PI * t)
							* (Math.abs(side) < 0.1 ? 1 : 0));
					out.func_227888_a_(stack.func_227866_c_().func_227870_a_(), (float) x,
							(float) (ground.y + 0.1 + 0.16 * Math.sin(Math.PI * t)), (float) z)
							.func_225586_a_(242, 248, 255, alpha)
							.func_225583_a_(corner == 0 || corner == 3 ? 0.0F : 1.0F, corner < 2 ? 0.0F : 1.0F)
							.func_227891_b_(OverlayTexture.field_229196_a_).func_227886_a_(0xF000F0)
							.func_227887_a_(stack.func_227866_c_().func_227872_b_(), 0.0F, 1.0F, 0.0F).func_181675_d();
				}
				}
			}
		}
	}
	/**
	 * Finds the ground under the column at offset (x, z) from the bomb; the key packs bx into the
	 * high 32 bits and bz into the low 32.
	 */
	private static Surface surface(PlayerTailedBeastBombEntity bomb, double x, double z) {
		int bx = MathHelper.func_76128_c(bomb.func_226277_ct_() + x);
		int bz = MathHelper.func_76128_c(bomb.func_226281_cx_() + z);
		long key = ((long) bx << 32) ^ (bz & 0xffffffffL);
		Map<Long, Surface> cache = SURFACES.computeIfAbsent(bomb, ignored -> new HashMap<>());
		Surface existing = cache.get(key);
		if (existing != null) {
			return existing;
		}
		Surface result = new Surface(null, 0.0, 0);
		// Scans downward from two blocks above the bomb, capped at func_217301_I - 1, to 20 times
		// scale below it, never under 0.
		for (int y = Math.min(bomb.field_70170_p.func_217301_I() - 1, MathHelper.func_76128_c(bomb.func_226278_cu_() + 2.0));
				y >= Math.max(0, MathHelper.func_76128_c(bomb.func_226278_cu_() - 20.0 * bomb.presentationRadius() / 12.0)); y--) {
			BlockPos pos = new BlockPos(bx, y, bz);
			// Stops at the first position func_175667_e rejects, keeping the miss result.
			if (!bomb.field_70170_p.func_175667_e(pos)) {
				break;
			}
			BlockState state = bomb.field_70170_p.func_180495_p(pos);
			VoxelShape shape = state.func_196952_d(bomb.field_70170_p, pos);
			// Takes the first block whose shape is not func_197766_b and whose fluid state passes
			// func_206888_e; y is that shape's top relative to the bomb, and light comes from the
			// block above.
			if (!shape.func_197766_b() && state.func_204520_s().func_206888_e()) {
				result = new Surface(state, y + shape.func_197752_a().field_72337_e - bomb.func_226278_cu_(),
						WorldRenderer.func_228421_a_(bomb.field_70170_p, pos.func_177984_a()));
				break;
			}
		}
		// Misses are stored with a null state so repeat lookups skip the scan and callers skip the
		// column.
		cache.put(key, result);
		return result;
	}
	/**
	 * One column's ground: block state, top height relative to the bomb and packed light; state is
	 * null when nothing was found.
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

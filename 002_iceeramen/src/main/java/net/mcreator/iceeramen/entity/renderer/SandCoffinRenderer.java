/*
 * Draws the sand-coffin entity as stage-driven shapes and keeps per-entity data between frames.
 * tickClient runs each client tick: it grows the entity's trail list during stage 0 and passes the
 * coffin to SandCoffinScreenTint. The render method interpolates the entity position, picks one or
 * two passes and calls draw, which dispatches on stage to SandCoffinShapes. Every position handed
 * to SandCoffinShapes is relative to the interpolated entity position. Stages 1 and 2 record the
 * shell share and size in SHELLS, and the default (slump) stage reads them back, falling back to
 * defaults if no stage 1 or 2 frame was drawn.
 */
package net.mcreator.iceeramen.entity.renderer;

import com.mojang.blaze3d.matrix.MatrixStack;

import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.mcreator.iceeramen.client.render.jutsu.StoryNpcPoseClientState;
import net.mcreator.iceeramen.systems.jutsu.GaaraSandCoffin;
import net.mcreator.iceeramen.systems.jutsu.GaaraSandCoffinMath;
import net.mcreator.iceeramen.systems.jutsu.JutsuVisualBudget;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.IRenderTypeBuffer;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.culling.ClippingHelper;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererManager;
import net.minecraft.entity.Entity;
import net.minecraft.entity.LivingEntity;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.ModelRegistryEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.client.registry.RenderingRegistry;

/**
 * Renders the sand-coffin cast in one or two passes.
 *
 * The first pass draws the grain volume using {@code sand_grain}, tinted by
 * the light level. When the camera is close enough and the visual quality
 * allows it, a second pass layers {@code sand_fuzz} over the same shapes.
 * The shadow is disabled.
 */
@OnlyIn(Dist.CLIENT)
public final class SandCoffinRenderer extends EntityRenderer<GaaraSandCoffin.SandCoffinEntity> {
	static final ResourceLocation GRAIN = new ResourceLocation("iceeramen", "textures/entity/gaara/sand_grain.png");
	static final ResourceLocation FUZZ = new ResourceLocation("iceeramen", "textures/entity/gaara/sand_fuzz.png");

	private static final RenderType BODY = CelImpactKit.ImpactTypes.solid("iceeramen_gaara_sand_grain", GRAIN);
	private static final RenderType SHELL = CelImpactKit.ImpactTypes.solid("iceeramen_gaara_sand_fuzz", FUZZ);

	/**
	 * Camera distance in blocks below which the second (fuzz) pass is drawn, provided the quality
	 * tier also allows it.
	 */
	private static final double DETAIL_DISTANCE = 48.0;
	/**
	 * Upper bound on trail points; tickClient drops the oldest points first to stay within it.
	 */
	private static final int MAX_TRAIL = 64;

	/** Last shell share, width and height per entity, reused by the slump stage. Weak so a removed entity takes its entry with it. */
	private static final Map<GaaraSandCoffin.SandCoffinEntity, double[]> SHELLS = new WeakHashMap<>();

	SandCoffinRenderer(EntityRendererManager manager) {
		super(manager);
		this.field_76989_e = 0.0F;
	}

	/**
	 * Binds the SAND_COFFIN entity type to this renderer's constructor when models are registered.
	 */
	public static final class ModelRegisterHandler {
		@SubscribeEvent
		public void registerModels(ModelRegistryEvent event) {
			RenderingRegistry.registerEntityRenderingHandler(GaaraSandCoffin.SAND_COFFIN, SandCoffinRenderer::new);
		}
	}

	// ----------------------------------------------------------------------
	// Client tick hooks
	// ----------------------------------------------------------------------

	/** Runs every client tick; registers the owner's story pose, records the travel trail and updates the screen tint. */
	public static void tickClient(GaaraSandCoffin.SandCoffinEntity coffin) {
		LivingEntity owner = coffin.ownerEntity();
		// The pose is registered only for ticks where the coffin returns a non-null rig for its
		// current age.
		if (owner != null && coffin.storyPoseRig(coffin.field_70173_aa) != null) {
			StoryNpcPoseClientState.register(owner.func_145782_y(), coffin);
		}
		// Trail recording starts at tick 6, matching draw, which shows only the pour before age 6
		// in stage 0.
		if (coffin.stage() == 0 && coffin.field_70173_aa >= 6) {
			List<Vector3d> trail = coffin.trail;
			// Seeding with the origin makes the first trail segment start at the cast point rather
			// than at the first recorded head.
			if (trail.isEmpty()) {
				trail.add(coffin.getOrigin());
			}
			Vector3d head = coffin.func_213303_ch();
			// func_72436_e gives squared distance, so 0.04 means points at least 0.2 blocks apart;
			// a head moving 0.1 per tick adds a point about every other tick.
			if (head.func_72436_e(trail.get(trail.size() - 1)) > 0.04) {
				trail.add(head);
			}
			// Removing index 0 discards the oldest point, so the list never exceeds 64 entries
			// after a tick.
			while (trail.size() > MAX_TRAIL) {
				trail.remove(0);
			}
		}
		SandCoffinScreenTint.track(coffin);
	}

	// ----------------------------------------------------------------------
	// Render
	// ----------------------------------------------------------------------

	@Override
	public boolean func_225626_a_(GaaraSandCoffin.SandCoffinEntity entity, ClippingHelper camera, double camX, double camY, double camZ) {
		// Ignores the frustum and renders whenever the squared camera distance is under 16384,
		// i.e. within 128 blocks.
		return entity.func_70092_e(camX, camY, camZ) < 16384.0;
	}

	@Override
	public void func_225623_a_(GaaraSandCoffin.SandCoffinEntity entity, float yaw, float partialTicks,
			MatrixStack stack, IRenderTypeBuffer buffer, int light) {
		Vector3d here = lerp(entity, partialTicks);
		// Camera position minus the interpolated entity position: the camera in the same
		// entity-relative space the shapes use.
		Vector3d camera = Minecraft.func_71410_x().field_71460_t.func_215316_n().func_216785_c().func_178788_d(here);
		boolean detail = camera.func_72433_c() < DETAIL_DISTANCE
				&& JutsuVisualBudget.qualityTier() < 2;
		float tint = CelImpactKit.lightTint(light);
		// Pass 0 uses BODY with the shell flag false; pass 1 only runs when detail is true and
		// uses SHELL with the flag set.
		for (int pass = 0; pass < (detail ? 2 : 1); pass++) {
			MagnetCel.Sand s = new MagnetCel.Sand(stack.func_227866_c_().func_227870_a_(),
					buffer.getBuffer(pass == 1 ? SHELL : BODY), pass == 1, tint, camera, detail);
			draw(s, entity, here, partialTicks);
		}
		super.func_225623_a_(entity, yaw, partialTicks, stack, buffer, light);
	}

	/**
	 * Draws the shapes for the entity's current stage. Timing within a stage
	 * is measured from {@code entity.stageTick()}, the tick the entity entered
	 * that stage.
	 */
	private static void draw(MagnetCel.Sand s, GaaraSandCoffin.SandCoffinEntity entity, Vector3d here, float partialTicks) {
		float age = entity.field_70173_aa + partialTicks;
		int stage = entity.stage();
		// Clamped at zero so a stageTick later than the interpolated age, as just after a stage
		// change, yields 0 rather than a negative age.
		float stageAge = Math.max(0.0F, age - entity.stageTick());
		int seed = entity.getSeed();
		double time = age;

		LivingEntity owner = entity.ownerEntity();
		LivingEntity target = entity.targetEntity();
		Vector3d origin = entity.getOrigin().func_178788_d(here);
		// Without a target the shapes are sized for a 0.6 by 1.8 body.
		double width = target != null ? target.func_213311_cf() : 0.6;
		double height = target != null ? target.func_213302_cg() : 1.8;

		switch (stage) {
			case 0 -> {
				// A second cast skips the pour, as does a cast whose owner is not loaded on the
				// client.
				if (!entity.isSecond() && owner != null) {
					// Over ages 0 to 6 the amount is the eased ramp; afterwards it falls linearly
					// to 0 at age 14, e.g. age 10 gives 1 - 4/8 = 0.5.
					double amount = age < 6.0F ? GaaraSandCoffinMath.ease(age / 6.0F)
							: 1.0 - MathHelper.func_151237_a((age - 6.0F) / 8.0, 0.0, 1.0);
					pour(s, owner, origin, here, amount, time, seed, partialTicks);
				}
				if (age < 6.0F) {
					return;
				}
				Vector3d head = Vector3d.field_186680_a;
				SandCoffinShapes.river(s, entity.trail, here, head, 0.0, time, seed);
				// grow ramps 0 to 1 over ages 6 to 10, so the crest scale goes from 0.5 to 1.0; at
				// age 8 it is 0.75.
				double grow = MathHelper.func_151237_a((age - 6.0F) / 4.0, 0.0, 1.0);
				SandCoffinShapes.crest(s, head, heading(entity, here), 0.5 + 0.5 * grow, time, seed);
			}
			case 1, 2 -> {
				// Target feet relative to the entity, or the entity itself when there is no
				// target.
				Vector3d feet = target != null ? lerp(target, partialTicks).func_178788_d(here) : Vector3d.field_186680_a;
				double share = GaaraSandCoffinMath.shellShare(stage, stageAge);
				// Overwritten each frame in stages 1 and 2, so the slump stage sees the share and
				// size from the last such frame.
				SHELLS.put(entity, new double[]{share, width, height});
				if (stage == 1) {
					// The fourth river argument ramps 0 to 1 over the first 10 ticks of stage 1.
					SandCoffinShapes.river(s, entity.trail, here, feet,
							MathHelper.func_151237_a(stageAge / 10.0, 0.0, 1.0), time, seed);
					SandCoffinShapes.coffin(s, feet, width, height, share, 1.0, 0.0, 1.0, time, seed);
				} else {
					int armed = entity.armedTick();
					// -1 marks a coffin that has not been armed; squeeze and shudder both receive
					// that case.
					float sinceArmed = armed >= 0 ? age - armed : -1.0F;
					double climb = 1.0 - GaaraSandCoffinMath.ease(stageAge / 8.0F);
					// shudder ramps 0 to 1 over the 20 ticks after arming, e.g. 10 ticks gives
					// 0.5, and stays 0 while unarmed.
					double shudder = sinceArmed >= 0.0F ? MathHelper.func_76131_a(sinceArmed / 20.0F, 0.0F, 1.0F) : 0.0;
					SandCoffinShapes.coffin(s, feet, width, height, share,
							GaaraSandCoffinMath.squeeze(sinceArmed), shudder, climb, time, seed);
				}
			}
			// The burst is centred on the entity itself, not on the target's feet.
			case 3 -> SandCoffinShapes.burst(s, Vector3d.field_186680_a, width, height, stageAge, time, seed);
			case 4 -> {
				Vector3d feet = target != null ? lerp(target, partialTicks).func_178788_d(here) : Vector3d.field_186680_a;
				SandCoffinShapes.crust(s, feet, width, height, stageAge, 160.0, time, seed);
			}
			case 5 -> {
				// k ramps 0 to 1 over the first 12 ticks of stage 5.
				double k = MathHelper.func_151237_a(stageAge / 12.0F, 0.0, 1.0);
				// With no trail only a crest is drawn, shrinking from 0.6 to 0; otherwise the
				// river is drawn with k and the crest sinks by up to 0.3 while shrinking from 0.9.
				if (entity.trail.isEmpty()) {
					SandCoffinShapes.crest(s, Vector3d.field_186680_a, heading(entity, here), 0.6 * (1.0 - k), time, seed);
				} else {
					SandCoffinShapes.river(s, entity.trail, here, Vector3d.field_186680_a, k, time, seed);
					SandCoffinShapes.crest(s, Vector3d.field_186680_a.func_72441_c(0.0, -0.3 * k, 0.0),
							heading(entity, here), 0.9 * (1.0 - k), time, seed);
				}
			}
			default -> {
				// Slump: reuse the last recorded shell, or defaults when none was recorded.
				double[] shell = SHELLS.get(entity);
				// When SHELLS has no entry for this entity, a share of 0.83 and the current target
				// size are used.
				double share = shell != null ? shell[0] : 0.83;
				double w = shell != null ? shell[1] : width;
				double h = shell != null ? shell[2] : height;
				SandCoffinShapes.slump(s, Vector3d.field_186680_a, w, h, share,
						MathHelper.func_151237_a(stageAge / 12.0F, 0.0, 1.0), time, seed);
			}
		}
	}

	/**
	 * The pour emission point in render space: roughly hand height, forward of
	 * the body, offset to the right of centre.
	 */
	private static void pour(MagnetCel.Sand s, LivingEntity owner, Vector3d floor, Vector3d here,
			double amount, double time, int seed, float partialTicks) {
		// Body yaw interpolated between the previous and current tick so the emission point turns
		// smoothly.
		float bodyYaw = MathHelper.func_219799_g(partialTicks, owner.field_70760_ar, owner.field_70761_aq);
		double rad = Math.toRadians(bodyYaw);
		// Yaw 0 gives forward (0,0,1) and right (-1,0,0); yaw 90 gives forward (-1,0,0) and right
		// (0,0,-1).
		Vector3d forward = new Vector3d(-Math.sin(rad), 0.0, Math.cos(rad));
		Vector3d right = new Vector3d(-Math.cos(rad), 0.0, -Math.sin(rad));
		// Offsets scale with owner height against 1.8, so a 0.9-tall owner gets half-length
		// offsets.
		double scale = owner.func_213302_cg() / 1.8;
		// Raised 1.36, moved 0.66 forward and 0.34 right, all scaled, then made relative to the
		// entity position.
		Vector3d hand = lerp(owner, partialTicks).func_72441_c(0.0, 1.36 * scale, 0.0)
				.func_178787_e(forward.func_186678_a(0.66 * scale))
				.func_178787_e(right.func_186678_a(0.34 * scale))
				.func_178788_d(here);
		SandCoffinShapes.pour(s, hand, floor, amount, time, seed);
	}

	/** Travel direction: from the latest trail point far enough away, else from the origin, else toward the target. */
	private static Vector3d heading(GaaraSandCoffin.SandCoffinEntity entity, Vector3d here) {
		List<Vector3d> trail = entity.trail;
		for (int i = trail.size() - 1; i >= 0; i--) {
			Vector3d d = here.func_178788_d(trail.get(i));
			// Only the horizontal length is tested (above 0.1 blocks); the returned vector keeps
			// its vertical part.
			if (d.field_72450_a * d.field_72450_a + d.field_72449_c * d.field_72449_c > 0.01) {
				return d;
			}
		}
		Vector3d d = here.func_178788_d(entity.getOrigin());
		if (d.field_72450_a * d.field_72450_a + d.field_72449_c * d.field_72449_c > 0.01) {
			return d;
		}
		LivingEntity target = entity.targetEntity();
		// Final fallback is +Z when there is also no target.
		return target != null ? target.func_213303_ch().func_178788_d(here) : new Vector3d(0.0, 0.0, 1.0);
	}

	/**
	 * Interpolates between the previous-tick and current positions by partialTicks.
	 */
	static Vector3d lerp(Entity entity, float partialTicks) {
		return new Vector3d(
				MathHelper.func_219803_d(partialTicks, entity.field_70169_q, entity.func_226277_ct_()),
				MathHelper.func_219803_d(partialTicks, entity.field_70167_r, entity.func_226278_cu_()),
				MathHelper.func_219803_d(partialTicks, entity.field_70166_s, entity.func_226281_cx_()));
	}

	@Override
	public ResourceLocation func_110775_a(GaaraSandCoffin.SandCoffinEntity entity) {
		// The render types carry their own textures; this value is what the base renderer is
		// given.
		return GRAIN;
	}
}

/*
 * Client-side renderer and effect driver for one entity type whose kind() value picks its role.
 * Kind 0 is the only kind drawn, through DokiStaveRenderer with its owner. Kind 1 fires a single
 * seeded smoke burst, kind 2 tracks an owner's mouth and emits swirling mist, and kind 3 hands
 * itself to StoryNpcPoseClientState. Kinds 1–3 act only when tickClient is called for them on the
 * client, which also fills the static maps that mouthOpen reads and clear() partly empties. Each
 * particle first asks JutsuVisualBudget for room, and a refused one is skipped.
 */
package net.mcreator.iceeramen.entity.renderer;

import com.mojang.blaze3d.matrix.MatrixStack;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.WeakHashMap;

import net.mcreator.iceeramen.client.render.jutsu.StoryNpcPoseClientState;
import net.mcreator.iceeramen.particle.BoilVacuumSmokeParticle;
import net.mcreator.iceeramen.particle.WindAirSmokeParticle;
import net.mcreator.iceeramen.systems.jutsu.DokiVfx;
import net.mcreator.iceeramen.systems.jutsu.JutsuVisualBudget;
import net.minecraft.client.renderer.IRenderTypeBuffer;
import net.minecraft.client.renderer.culling.ClippingHelper;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererManager;
import net.minecraft.entity.Entity;
import net.minecraft.entity.LivingEntity;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.world.World;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.ModelRegistryEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.client.registry.RenderingRegistry;

@OnlyIn(Dist.CLIENT)
public final class DokiVfxRenderer extends EntityRenderer<DokiVfx.VfxEntity> {
	/**
	 * Entity instances whose smoke burst has already been spawned; weak keys let an entry go once
	 * its entity is no longer referenced.
	 */
	private static final Map<DokiVfx.VfxEntity, Boolean> SMOKED = new WeakHashMap<>();
	/**
	 * Latest kind 2 entity per owner entity id; a newer one for the same owner replaces the older,
	 * and mouthOpen reads it.
	 */
	private static final Map<Integer, DokiVfx.VfxEntity> MOUTHS = new HashMap<>();

	DokiVfxRenderer(EntityRendererManager manager) {
		super(manager);
		this.field_76989_e = 0;
	}

	public static final class ModelRegisterHandler {
		@SubscribeEvent
		public void registerModels(ModelRegistryEvent event) {
			RenderingRegistry.registerEntityRenderingHandler(DokiVfx.VFX, DokiVfxRenderer::new);
		}
	}

	@Override
	public boolean func_225626_a_(DokiVfx.VfxEntity entity, ClippingHelper camera, double camX, double camY, double camZ) {
		// Only kind 0 passes, and only while its squared distance to the camera is within the
		// entity's render range; the frustum argument is not consulted.
		return entity.kind() == 0 && entity.func_70112_a(entity.func_70092_e(camX, camY, camZ));
	}

	@Override
	public ResourceLocation func_110775_a(DokiVfx.VfxEntity entity) {
		return DokiStaveRenderer.TEXTURE;
	}

	public static void tickClient(DokiVfx.VfxEntity entity) {
		World world = entity.field_70170_p;
		// Returns at once with no world or on the server side, so the effects and maps below are
		// client-only.
		if (world == null || !world.field_72995_K)
			return;
		switch (entity.kind()) {
			case 1 -> {
				// One burst per entity instance: later ticks of the same entity stop here.
				if (SMOKED.containsKey(entity))
					return;
				SMOKED.put(entity, Boolean.TRUE);
				summonSmoke(world, entity.func_213303_ch(), entity.scale(), entity.seed());
			}
			case 2 -> {
				MOUTHS.put(entity.ownerId(), entity);
				// Pruning starts only above 16 owners and removes only dead or null entries, so
				// the map can stay above 16 while all are alive.
				if (MOUTHS.size() > 16)
					MOUTHS.values().removeIf(e -> e == null || !e.func_70089_S());
				mouthMist(entity);
			}
			case 3 -> StoryNpcPoseClientState.register(entity.ownerId(), entity);
			default -> {
			}
		}
	}

	/**
	 * Mouth opening from 0 to 1 by the age of the owner's kind 2 entity: (age - 4) / 8 clamped, so
	 * 0 for the first 4 ticks, 0.5 at age 8 and 1 from 12. A dead entry or one in another world is
	 * removed and yields 0.
	 */
	public static float mouthOpen(LivingEntity doki, float partialTicks) {
		if (doki == null || MOUTHS.isEmpty())
			return 0;
		DokiVfx.VfxEntity mist = MOUTHS.get(doki.func_145782_y());
		if (mist == null)
			return 0;
		if (!mist.func_70089_S() || mist.field_70170_p != doki.field_70170_p) {
			MOUTHS.remove(doki.func_145782_y());
			return 0;
		}
		float age = mist.field_70173_aa + partialTicks;
		return MathHelper.func_76131_a((age - 4.0F) / 8.0F, 0.0F, 1.0F);
	}

	/**
	 * Three seeded passes around a body of 0.60 × 1.95 blocks times scale: 170 puffs filling an
	 * ellipsoid centred 45% up the body, 26 in a ring near the feet, and 36 grey wisps on a wider
	 * shell. A puff the budget refuses skips its later Random draws, so refusals shift the values
	 * of the puffs after it.
	 */
	static void summonSmoke(World world, Vector3d feet, float scale, int seed) {
		Random random = new Random(seed);
		double width = 0.60 * scale;
		double height = 1.95 * scale;
		Vector3d centre = feet.func_72441_c(0.0, height * 0.45, 0.0);
		for (int i = 0; i < 170; i++) {
			Vector3d dir = unit(random);
			// Exponent 0.7 pushes distances toward the shell: a draw of 0.5 gives about 0.62.
			double r = Math.pow(random.nextDouble(), 0.7);
			Vector3d at = centre.func_72441_c(dir.field_72450_a * width * 1.25 * r, dir.field_72448_b * height * 0.62 * r, dir.field_72449_c * width * 1.25 * r);
			// Offsets 9100, 9400 and 9700 keep the budget keys of the three passes apart for one
			// seed, since i stays below 170, 26 and 36.
			if (!JutsuVisualBudget.tryConsumeAmbient(world, at, seed * 31 + 9100 + i))
				continue;
			// Speed grows with the square root of scale, so a scale 4 burst moves twice as fast as
			// scale 1.
			Vector3d v = dir.func_186678_a(0.04 + random.nextDouble() * 0.09).func_72441_c(0.0, 0.02 + random.nextDouble() * 0.05, 0.0).func_186678_a(Math.sqrt(scale));
			boolean pale = random.nextFloat() < 0.60f;
			int alpha = pale ? 70 + random.nextInt(50) : 70 + random.nextInt(40);
			// Alpha goes in the top byte over an RGB colour; about 60% of puffs take the pale
			// tone, the rest one of three greys.
			int colour = pale ? (alpha << 24) | 0xF1F8F4 : (alpha << 24) | grey(random);
			float size = (1.5f + random.nextFloat() * 2.0f) * (0.60f + scale * 0.5f);
			world.func_195594_a(BoilVacuumSmokeParticle.clampedSmoke(colour, size, 32 + random.nextInt(24), pale ? 240 : 0, -0.0006f + random.nextFloat() * 0.0034f), at.field_72450_a, at.field_72448_b, at.field_72449_c, v.field_72450_a, v.field_72448_b, v.field_72449_c);
		}
		for (int i = 0; i < 26; i++) {
			double a = 2 * Math.PI * i / 26 + random.nextDouble() * 0.2;
			// Points sit 2π/26 apart with up to 0.2 rad of jitter at 1.1 × width; their height
			// above the feet ignores scale.
			Vector3d at = feet.func_72441_c(Math.cos(a) * width * 1.1, 0.25 + random.nextDouble() * 0.4, Math.sin(a) * width * 1.1);
			if (!JutsuVisualBudget.tryConsumeAmbient(world, at, seed * 31 + 9400 + i))
				continue;
			Vector3d v = new Vector3d(Math.cos(a), 0.0, Math.sin(a)).func_186678_a(0.12 + random.nextDouble() * 0.08).func_72441_c(0.0, 0.01, 0.0);
			int colour = ((80 + random.nextInt(40)) << 24) | 0xE6ECE8;
			world.func_195594_a(BoilVacuumSmokeParticle.clampedSmoke(colour, 1.6f + random.nextFloat() * 1.2f, 26 + random.nextInt(14), 240, 0.001f), at.field_72450_a, at.field_72448_b, at.field_72449_c, v.field_72450_a, v.field_72448_b, v.field_72449_c);
		}
		for (int i = 0; i < 36; i++) {
			Vector3d dir = unit(random);
			Vector3d at = centre.func_72441_c(dir.field_72450_a * width * 1.6, dir.field_72448_b * height * 0.55, dir.field_72449_c * width * 1.6);
			if (!JutsuVisualBudget.tryConsumeAmbient(world, at, seed * 31 + 9700 + i))
				continue;
			Vector3d v = dir.func_186678_a(0.08 + random.nextDouble() * 0.12).func_72441_c(0.0, 0.012 + random.nextDouble() * 0.03, 0.0);
			int alpha = 56 + random.nextInt(34);
			world.func_195594_a(WindAirSmokeParticle.smoke((alpha << 24) | 0x7E8387, (0.35f + random.nextFloat() * 0.55f) * scale * 0.70f, 16 + random.nextInt(14), 0, 0.0006f + random.nextFloat() * 0.0020f), at.field_72450_a, at.field_72448_b, at.field_72449_c, v.field_72450_a, v.field_72448_b, v.field_72449_c);
		}
	}

	/**
	 * During the first 30 ticks three puffs are emitted every tick, after that one puff every
	 * third tick. The Random is reseeded from seed and age, so a given tick always draws the same
	 * values.
	 */
	static void mouthMist(DokiVfx.VfxEntity mist) {
		Entity owner = mist.ownerEntity();
		if (!(owner instanceof LivingEntity))
			return;
		LivingEntity doki = (LivingEntity) owner;
		int age = mist.field_70173_aa;
		boolean tell = age < 30;
		if (!(tell || age % 3 == 0))
			return;
		Random random = new Random(mist.seed() * 31L + age);
		Vector3d mouth = mouth(doki, 1.0f);
		int count = tell ? 3 : 1;
		for (int i = 0; i < count; i++) {
			// Puffs advance 0.45 rad per tick and sit 2.1 rad apart within a tick; the velocity
			// below is tangent to this circle, which makes the mist swirl.
			double a = age * 0.45 + i * 2.1;
			double r = 0.25 + random.nextDouble() * 0.35;
			Vector3d at = mouth.func_72441_c(Math.cos(a) * r, random.nextDouble() * 0.20, Math.sin(a) * r);
			if (!JutsuVisualBudget.tryConsumeAmbient(mist.field_70170_p, at, mist.seed() * 31 + age * 7 + i))
				continue;
			Vector3d v = new Vector3d(-Math.sin(a) * 0.035, 0.03 + random.nextDouble() * 0.03, Math.cos(a) * 0.035);
			int alpha = tell ? 60 + random.nextInt(30) : 36 + random.nextInt(30);
			int colour = (alpha << 24) | (random.nextBoolean() ? 0xC4C8CC : 0xA9AEB3);
			mist.field_70170_p.func_195594_a(BoilVacuumSmokeParticle.clampedSmoke(colour, tell ? 0.70f + random.nextFloat() * 0.50f : 0.45f + random.nextFloat() * 0.50f, 18 + random.nextInt(12), 240, 0.004f), at.field_72450_a, at.field_72448_b, at.field_72449_c, v.field_72450_a, v.field_72448_b, v.field_72449_c);
		}
	}

	/**
	 * Uses interpolated position and body yaw; scale is height / 1.95 × 1.04, and the point lies
	 * 0.28 × scale ahead and 1.60 × scale up, so an entity 1.95 tall gives 0.29 ahead and 1.66 up.
	 */
	static Vector3d mouth(LivingEntity doki, float partial) {
		double x = MathHelper.func_219803_d(partial, doki.field_70142_S, doki.func_226277_ct_());
		double y = MathHelper.func_219803_d(partial, doki.field_70137_T, doki.func_226278_cu_());
		double z = MathHelper.func_219803_d(partial, doki.field_70136_U, doki.func_226281_cx_());
		float yaw = MathHelper.func_219799_g(partial, doki.field_70760_ar, doki.field_70761_aq);
		double scale = doki.func_213302_cg() / 1.95 * 1.04;
		Vector3d facing = new Vector3d(-Math.sin(Math.toRadians(yaw)), 0.0, Math.cos(Math.toRadians(yaw)));
		return new Vector3d(x, y, z).func_178787_e(facing.func_186678_a(0.28 * scale)).func_72441_c(0.0, 1.60 * scale, 0.0);
	}

	@Override
	public void func_225623_a_(DokiVfx.VfxEntity entity, float yaw, float partialTicks, MatrixStack stack, IRenderTypeBuffer buffer, int light) {
		// Kinds 1–3 only spawn particles or feed shared state from tickClient, so nothing is drawn
		// for them.
		if (entity.kind() != 0)
			return;
		Entity owner = entity.ownerEntity();
		if (owner == null)
			return;
		DokiStaveRenderer.render(entity, owner, partialTicks);
	}

	/**
	 * Point at eye height minus 0.12, 0.32 × scale forward and 0.50 × scale along the negative of
	 * the side vector, where scale is the owner's height over 1.8.
	 */
	static Vector3d flute(Entity owner, float partial) {
		double x = MathHelper.func_219803_d(partial, owner.field_70142_S, owner.func_226277_ct_());
		double y = MathHelper.func_219803_d(partial, owner.field_70137_T, owner.func_226278_cu_());
		double z = MathHelper.func_219803_d(partial, owner.field_70136_U, owner.func_226281_cx_());
		Vector3d f = forward(owner, partial);
		Vector3d right = new Vector3d(-f.field_72449_c, 0.0, f.field_72450_a);
		double scale = owner.func_213302_cg() / 1.8;
		return new Vector3d(x, y, z).func_72441_c(0.0, owner.func_70047_e() - 0.12, 0.0).func_178787_e(f.func_186678_a(0.32 * scale)).func_178787_e(right.func_186678_a(-0.50 * scale));
	}

	static Vector3d forward(Entity owner, float partial) {
		// Living owners use interpolated body yaw; other entities use their current rotation yaw
		// without interpolation.
		float yaw = owner instanceof LivingEntity ? MathHelper.func_219799_g(partial, ((LivingEntity) owner).field_70760_ar, ((LivingEntity) owner).field_70761_aq) : owner.field_70177_z;
		return new Vector3d(-Math.sin(Math.toRadians(yaw)), 0.0, Math.cos(Math.toRadians(yaw)));
	}

	/**
	 * A uniform y in [-1, 1] with a uniform angle spreads directions evenly over the unit sphere;
	 * the max keeps the square root argument non-negative.
	 */
	private static Vector3d unit(Random random) {
		double theta = random.nextDouble() * Math.PI * 2.0;
		double y = random.nextDouble() * 2.0 - 1.0;
		double radius = Math.sqrt(Math.max(0, 1 - y * y));
		return new Vector3d(Math.cos(theta) * radius, y, Math.sin(theta) * radius);
	}

	private static int grey(Random random) {
		// First grey 45% of the time, second 0.55 × 0.55, about 30%, third the remaining 25% or
		// so.
		return random.nextFloat() < 0.45f ? 0x485055 : random.nextFloat() < 0.55f ? 0x40474C : 0x6A7074;
	}

	/**
	 * Empties only the mouth map; SMOKED keeps its entries until their entities are collected.
	 */
	public static void clear() {
		MOUTHS.clear();
	}
}

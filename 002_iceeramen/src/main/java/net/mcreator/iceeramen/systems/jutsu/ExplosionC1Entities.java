/*
 * Registers the spider and bird entity types and holds the spawn and aiming helpers the C1 casts
 * use. spawnSpiders and spawnBirds each build a whole swarm from one random seed and launch it
 * from palm. Both are all-or-nothing: if any member fails to join the world, every member spawned
 * so far is removed and null is returned, which callers treat as a failed cast. facingYaw sets the
 * fan direction. spiderTargets gathers up to four targets, which spawnSpiders spreads over its
 * eight slots.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.mcreator.iceeramen.IceeramenModElements;
import net.mcreator.iceeramen.entity.renderer.ExplosionC1Renderers;
import net.minecraft.entity.Entity;
import net.minecraft.entity.EntityClassification;
import net.minecraft.entity.EntityType;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.util.SoundCategory;
import net.minecraft.util.SoundEvents;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockRayTraceResult;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.RayTraceContext;
import net.minecraft.util.math.RayTraceResult;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.world.server.ServerWorld;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

@IceeramenModElements.ModElement.Tag
public class ExplosionC1Entities extends IceeramenModElements.ModElement {
	/**
	 * Both types track within 64 blocks, update every 2 ticks and sync velocity, which the bird's
	 * client tick replays. Spiders are 0.5 wide by 0.35 tall; birds are 0.45 by 0.45.
	 */
	@SuppressWarnings("unchecked")
	public static final EntityType<ExplosionC1SpiderEntity> SPIDER = (EntityType<ExplosionC1SpiderEntity>) EntityType.Builder
			.<ExplosionC1SpiderEntity>func_220322_a(ExplosionC1SpiderEntity::new, EntityClassification.MISC)
			.setShouldReceiveVelocityUpdates(true).setTrackingRange(64).setUpdateInterval(2)
			.setCustomClientFactory(ExplosionC1SpiderEntity::new).func_200706_c().func_220321_a(0.5F, 0.35F)
			.func_206830_a("explosion_c1_spider").setRegistryName("explosion_c1_spider");
	@SuppressWarnings("unchecked")
	public static final EntityType<ExplosionC1BirdEntity> BIRD = (EntityType<ExplosionC1BirdEntity>) EntityType.Builder
			.<ExplosionC1BirdEntity>func_220322_a(ExplosionC1BirdEntity::new, EntityClassification.MISC)
			.setShouldReceiveVelocityUpdates(true).setTrackingRange(64).setUpdateInterval(2)
			.setCustomClientFactory(ExplosionC1BirdEntity::new).func_200706_c().func_220321_a(0.45F, 0.45F)
			.func_206830_a("explosion_c1_bird").setRegistryName("explosion_c1_bird");

	/**
	 * The renderer model handler is registered on the client only; DistExecutor keeps that code
	 * from running on a dedicated server.
	 */
	public ExplosionC1Entities(IceeramenModElements instance) {
		super(instance, 2642);
		DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
				() -> () -> FMLJavaModLoadingContext.get().getModEventBus().register(new ExplosionC1Renderers.ModelRegisterHandler()));
	}

	@Override
	public void initElements() {
		this.elements.entities.add((Supplier<EntityType<?>>) () -> SPIDER);
		this.elements.entities.add((Supplier<EntityType<?>>) () -> BIRD);
	}

	/**
	 * Spawns the eight C1 spiders in a fan around the facing yaw.  If any spider fails to join the
	 * world, all spiders spawned so far are removed and null is returned.
	 */
	@Nullable
	static List<ExplosionC1SpiderEntity> spawnSpiders(ServerWorld world, LivingEntity owner, List<LivingEntity> targets,
			float facingYaw) {
		int swarmSize = 8;
		// Each slot maps to an index into targets, or to a negative value for no target.
		int[] assignment = ExplosionC1Math.assignTargets(swarmSize, targets.size());
		Vector3d launchOrigin = palm(owner, facingYaw);
		// Adding 90° makes cos give x and sin give z in the same frame as palm's forward vector.
		// At yaw 0 the angle is 90°, which gives (0, 1), straight along +z.
		double yawRadians = Math.toRadians(facingYaw + 90.0D);
		int swarmSeed = owner.func_70681_au().nextInt();
		List<ExplosionC1SpiderEntity> spawned = new ArrayList<>(swarmSize);
		for (int slot = 0; slot < swarmSize; slot++) {
			ExplosionC1SpiderEntity spider = new ExplosionC1SpiderEntity(SPIDER, world);
			double yaw = yawRadians + Math.toRadians(ExplosionC1Math.spiderFanOffsetDegrees(slot, swarmSize));
			LivingEntity target = assignment[slot] < 0 ? null : targets.get(assignment[slot]);
			Vector3d start = launchOrigin.func_72441_c(Math.cos(yaw) * 0.12D, -0.25D, Math.sin(yaw) * 0.12D);
			// XORing the shared swarm seed with a per-slot multiple gives each member a different
			// visual seed.
			spider.configure(owner, target, start, yaw, slot, swarmSize, swarmSeed ^ (slot * 0x5BD1E995));
			// If the start point collides, the spider falls back to the owner's position raised by
			// half their height, capped at 1 block; a 1.8-tall owner gives +0.9.
			if (!world.func_226669_j_(spider)) {
				start = owner.func_213303_ch().func_72441_c(0.0D, Math.min(1.0D, owner.func_213302_cg() * 0.5D), 0.0D);
				spider.func_70107_b(start.field_72450_a, start.field_72448_b, start.field_72449_c);
			}
			if (!world.func_217376_c(spider)) {
				spider.func_70106_y();
				for (ExplosionC1SpiderEntity earlier : spawned) {
					earlier.func_70106_y();
				}
				return null;
			}
			spawned.add(spider);
		}
		// Sounds play only after the whole swarm has joined the world.
		world.func_184148_a(null, launchOrigin.field_72450_a, launchOrigin.field_72448_b, launchOrigin.field_72449_c,
				SoundEvents.field_187900_fz, SoundCategory.PLAYERS, 0.9F, 1.15F);
		world.func_184148_a(null, launchOrigin.field_72450_a, launchOrigin.field_72448_b, launchOrigin.field_72449_c,
				SoundEvents.field_187817_fK, SoundCategory.PLAYERS, 0.18F, 2.0F);
		return spawned;
	}

	/**
	 * Up to four spider targets: the primary target first, then the nearest other hittable entities
	 * within 24 blocks that are not behind a wall.
	 */
	static List<LivingEntity> spiderTargets(LivingEntity owner, @Nullable LivingEntity primary) {
		List<LivingEntity> targets = new ArrayList<>(4);
		// A hittable primary is added first, so it takes index 0.
		if (primary != null && ExplosionBlasts.canHit(owner, primary)) {
			targets.add(primary);
		}
		double searchRange = 24.0D;
		Vector3d chestMid = owner.func_174824_e(1.0F);
		List<LivingEntity> nearby = MultipartCombatTargets.livingEntities(owner.field_70170_p,
				new AxisAlignedBB(chestMid, chestMid).func_186662_g(searchRange),
				entity -> entity != owner && entity != primary && YugitoMouseHairball.legalHit(owner, entity));
		// The search box is a cube, so nearest-first sorting is followed by a squared check
		// against 576 (24²) to skip entities in its corners.
		nearby.sort(Comparator.comparingDouble(entity -> entity.func_70068_e(owner)));
		for (LivingEntity entity : nearby) {
			if (targets.size() >= 4) {
				break;
			}
			if (!targets.contains(entity) && entity.func_70068_e(owner) > searchRange * searchRange) {
				continue;
			}
			// A candidate is kept only if a block ray from the owner's eye to its chest hits no
			// block.
			if (!targets.contains(entity) && ExplosionBlasts.canHit(owner, entity)) {
				BlockRayTraceResult wall = owner.field_70170_p.func_217299_a(new RayTraceContext(chestMid,
						DaruiLaserCircus.chest(entity), RayTraceContext.BlockMode.COLLIDER,
						RayTraceContext.FluidMode.NONE, owner));
				if (wall == null || wall.func_216346_c() != RayTraceResult.Type.BLOCK) {
					targets.add(entity);
				}
			}
		}
		return targets;
	}

	@Nullable
	static List<ExplosionC1BirdEntity> spawnBirds(ServerWorld world, LivingEntity owner,
			@Nullable LivingEntity target, float facingYaw) {
		int swarmSize = 6;
		Vector3d launchOrigin = palm(owner, facingYaw);
		int swarmSeed = owner.func_70681_au().nextInt();
		List<ExplosionC1BirdEntity> spawned = new ArrayList<>(swarmSize);
		for (int slot = 0; slot < swarmSize; slot++) {
			ExplosionC1BirdEntity bird = new ExplosionC1BirdEntity(BIRD, world);
			// Birds take off toward their fan spot rather than along the look vector.
			Vector3d spot = ExplosionC1BirdEntity.fanSpot(owner, slot, swarmSize, 0);
			Vector3d start = launchOrigin.func_178786_a(0.0D, 0.225D, 0.0D);
			// Each bird's first heading points from the palm toward its own fan spot at age 0. All
			// birds start 0.225 below the palm, and the seed is varied per slot as in
			// spawnSpiders.
			bird.configure(owner, target, start, spot.func_178788_d(launchOrigin), slot, swarmSize,
					swarmSeed ^ (slot * 0x27d4eb2d));
			// Unlike spawnSpiders, there is no fallback start position; birds are no-clip.
			if (!world.func_217376_c(bird)) {
				bird.func_70106_y();
				for (ExplosionC1BirdEntity earlier : spawned) {
					earlier.func_70106_y();
				}
				return null;
			}
			spawned.add(bird);
		}
		world.func_184148_a(null, launchOrigin.field_72450_a, launchOrigin.field_72448_b, launchOrigin.field_72449_c,
				SoundEvents.field_187900_fz, SoundCategory.PLAYERS, 0.8F, 1.3F);
		world.func_184148_a(null, launchOrigin.field_72450_a, launchOrigin.field_72448_b, launchOrigin.field_72449_c,
				SoundEvents.field_192796_et, SoundCategory.PLAYERS, 1.0F, 1.1F);
		world.func_184148_a(null, launchOrigin.field_72450_a, launchOrigin.field_72448_b, launchOrigin.field_72449_c,
				SoundEvents.field_206944_gn, SoundCategory.PLAYERS, 0.45F, 1.6F);
		return spawned;
	}

	static void removeAll(@Nullable List<? extends Entity> entities) {
		// A null list is accepted because spawnBirds and spawnSpiders return null on failure.
		if (entities == null) {
			return;
		}
		for (Entity entity : entities) {
			entity.func_70106_y();
		}
	}

	/**
	 * Where swarms leave the hand: in front of the owner at chest height, shifted out to the right.
	 */
	static Vector3d palm(LivingEntity owner, float facingYaw) {
		// Example: a 1.8-tall owner facing yaw 0 gives a point 1.116 up, 0.45 along +z and 0.32
		// toward -x, which is the right vector at that yaw.
		float yaw = facingYaw * (float) (Math.PI / 180.0D);
		Vector3d forward = new Vector3d(-MathHelper.func_76126_a(yaw), 0.0D, MathHelper.func_76134_b(yaw));
		Vector3d right = new Vector3d(-MathHelper.func_76134_b(yaw), 0.0D, -MathHelper.func_76126_a(yaw));
		Vector3d planned = owner.func_213303_ch().func_72441_c(0.0D, owner.func_213302_cg() * 0.62D, 0.0D)
				.func_178787_e(forward.func_186678_a(0.45D))
				.func_178787_e(right.func_186678_a(0.32D));
		// If a block lies between the chest and the planned palm, launch from the chest instead.
		Vector3d chestMid = owner.func_213303_ch().func_72441_c(0.0D, owner.func_213302_cg() * 0.62D, 0.0D);
		BlockRayTraceResult wall = owner.field_70170_p.func_217299_a(new RayTraceContext(chestMid, planned,
				RayTraceContext.BlockMode.COLLIDER, RayTraceContext.FluidMode.NONE, owner));
		return wall != null && wall.func_216346_c() == RayTraceResult.Type.BLOCK ? chestMid : planned;
	}

	/** Player look yaw, or the bearing to the target for non-player launches. */
	static float facingYaw(LivingEntity owner, @Nullable LivingEntity target) {
		// Non-player owners face the target's bearing, atan2(-dx, dz) in degrees, using the same
		// convention as the bird's facing. Within 0.01 blocks horizontally the angle is
		// ill-defined, so head yaw is used; players always use head yaw.
		if (!(owner instanceof ServerPlayerEntity) && target != null) {
			double dx = target.func_226277_ct_() - owner.func_226277_ct_();
			double dz = target.func_226281_cx_() - owner.func_226281_cx_();
			if (dx * dx + dz * dz < 1.0E-4D) {
				return owner.field_70759_as;
			}
			return (float) Math.toDegrees(Math.atan2(-dx, dz));
		}
		return owner.field_70759_as;
	}
}

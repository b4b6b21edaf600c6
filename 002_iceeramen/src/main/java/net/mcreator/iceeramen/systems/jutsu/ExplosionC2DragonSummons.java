package net.mcreator.iceeramen.systems.jutsu;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import javax.annotation.Nullable;

import net.mcreator.iceeramen.entity.ShinobiNpcEntity;
import net.mcreator.iceeramen.systems.missions.fight.NpcFightRuntime;
import net.mcreator.iceeramen.systems.movement.ChakraWaterWalkSystem;
import net.mcreator.iceeramen.systems.progression.JutsuCastContext;
import net.mcreator.iceeramen.systems.progression.JutsuCombatService;
import net.minecraft.entity.Entity;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.MobEntity;
import net.minecraft.entity.MoverType;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.DamageSource;
import net.minecraft.util.SoundCategory;
import net.minecraft.util.SoundEvents;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.BlockRayTraceResult;
import net.minecraft.util.math.RayTraceContext;
import net.minecraft.util.math.RayTraceResult;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.util.text.StringTextComponent;
import net.minecraft.world.server.ServerWorld;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityTravelToDimensionEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingFallEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.living.LivingSetAttackTargetEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.world.WorldEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "iceeramen")
public final class ExplosionC2DragonSummons {
	static final String ID = "explosion_c2_dragon";

	/** One body per owner UUID; also decides which riders are protected. */
	private static final Map<UUID, Session> ACTIVE = new HashMap<>();

	/** Catalog param: NPC-only mines tossed around the target. */
	public static final String NPC_MINES_PARAM = "mines";

	/** Visible toss flight time for the NPC mines. */
	private static final int NPC_MINE_FLIGHT_TICKS = 18;

	private ExplosionC2DragonSummons() {}

	// ===== casting ============================================================

	/** Live link between an owner and its dragon body. */
	static final class Session {
		final LivingEntity owner;
		final ExplosionC2DragonEntity body;

		Session(LivingEntity owner, ExplosionC2DragonEntity body) {
			this.owner = owner;
			this.body = body;
		}
	}

	static boolean cast(JutsuCastContext cast) {
		ServerPlayerEntity player = cast.getPlayer();
		if (!ExplosionCasts.canStart(player, ID)) return false;
		// Only one dragon is allowed per owner. The map is keyed by the owner's UUID.
		if (ACTIVE.containsKey(player.func_110124_au())) return false;
		if (player.func_184218_aH()) return false;
		if (NarakaPathJutsu.isOccupant(player)) return false;
		// This is an affordability check only. The chakra is spent later, and only after the
		// dragon has spawned.
		if (!JutsuCombatService.hasMoveChakra(player, 300.0, "affordability")) return false;
		ServerWorld serverWorld = (ServerWorld) player.field_70170_p;
		ExplosionC2DragonEntity dragon = new ExplosionC2DragonEntity(ExplosionC2Entities.DRAGON, serverWorld);
		dragon.initialize(player, player.func_70681_au().nextInt());
		Vector3d spawn = spawnPoint(dragon, player);
		if (spawn == null) {
			player.func_146105_b(new StringTextComponent(
					"There is no room for the clay dragon here."), true);
			cast.suppressFailureMessage();
			return false;
		}
		dragon.func_70080_a(spawn.field_72450_a, spawn.field_72448_b, spawn.field_72449_c, player.field_70177_z, 0.0F);
		if (!serverWorld.func_217376_c(dragon)) return false;
		// Spending comes after a successful spawn, and a failed spend removes the dragon. Chakra
		// and the body therefore succeed or fail together.
		if (!cast.spendChakra(300.0)) {
			dragon.func_70106_y();
			return false;
		}
		// The session is registered before mounting, so a dragon whose mount fails is still
		// tracked. The next tick then ends it as cancelled.
		ACTIVE.put(player.func_110124_au(), new Session(player, dragon));
		// A failed mount marks the body as left, so the next tick ends it.
		if (!player.func_184205_a(dragon, true)) {
			dragon.wasMounted = true;
		}
		cast.setCooldown(2400);
		serverWorld.func_184148_a(null, spawn.field_72450_a, spawn.field_72448_b + 2.0, spawn.field_72449_c,
				SoundEvents.field_187886_fs, SoundCategory.PLAYERS, 1.6F, 0.55F);
		serverWorld.func_184148_a(null, spawn.field_72450_a, spawn.field_72448_b + 2.0, spawn.field_72449_c,
				SoundEvents.field_187524_aN, SoundCategory.PLAYERS, 1.4F, 1.25F);
		return true;
	}

	/** First clear spot at the owner's feet, lifting in half-block steps up
	 * to three blocks. */
	@Nullable
	private static Vector3d spawnPoint(ExplosionC2DragonEntity body, LivingEntity owner) {
		Vector3d base = owner.func_213303_ch();
		// There are seven candidates, at heights 0.0, 0.5, up to 3.0. The first one that is clear
		// wins.
		for (double up = 0.0; up <= 3.0; up += 0.5) {
			Vector3d candidate = base.func_72441_c(0.0, up, 0.0);
			if (SageSummonMovement.clear(body, candidate, owner.field_70177_z)) {
				return candidate;
			}
		}
		return null;
	}

	// ===== NPC mode ===========================================================

	/**
	 * NPC mode: three clay missiles fanned out from the chest toward the
	 * target, sharing one seed, plus optional mines from the move params.
	 */
	static boolean castNpc(ServerWorld world, LivingEntity npc, LivingEntity target) {
		if (world == null || npc == null || target == null || !npc.func_70089_S()
				|| target.field_70170_p != world || !legal(npc, target)) return false;
		Vector3d chest = npc.func_213303_ch().func_72441_c(0.0, npc.func_213302_cg() * 0.7, 0.0);
		Vector3d aim = DaruiLaserCircus.chest(target).func_178788_d(chest);
		// A target chest within 0.01 blocks of the NPC's chest aborts the cast, because the
		// direction could not be normalized.
		if (aim.func_189985_c() < 1.0e-4) return false;
		Vector3d forward = aim.func_72432_b();
		Vector3d side = forward.func_72431_c(new Vector3d(0.0, 1.0, 0.0));
		// Aiming straight up or down makes the cross product zero, so the side axis falls back to
		// +X.
		side = side.func_189985_c() < 1.0e-6 ? new Vector3d(1.0, 0.0, 0.0) : side.func_72432_b();
		Vector3d origin = chest.func_178787_e(forward.func_186678_a(1.2));
		int seed = npc.func_70681_au().nextInt();
		// Left, centre and right missile, each with a staggered launch delay.
		List<ExplosionC2MissileEntity> launched = new ArrayList<>();
		for (int slot = 0; slot < 3; slot++) {
			// Lateral offsets are -0.55, 0 and 0.55. Start positions spread 1.6 times as wide, to
			// plus or minus 0.88 blocks, and launch delays are 0, 4 and 8 ticks.
			double lateral = (slot - 1.0) * 0.55;
			Vector3d direction = forward.func_178787_e(side.func_186678_a(lateral))
					.func_72441_c(0.0, 0.25, 0.0).func_72432_b();
			ExplosionC2MissileEntity missile = new ExplosionC2MissileEntity(
					ExplosionC2Entities.MISSILE, world);
			missile.configure(npc, target,
					origin.func_178787_e(side.func_186678_a(lateral * 1.6)),
					direction, seed ^ (slot * 1540483477), slot * 4);
			if (!world.func_217376_c(missile)) {
				missile.func_70106_y();
				// If any spawn fails, every missile already spawned is removed, so the volley is
				// all or nothing.
				for (ExplosionC2MissileEntity owned : launched) owned.func_70106_y();
				return false;
			}
			launched.add(missile);
		}
		world.func_184148_a(null, origin.field_72450_a, origin.field_72448_b, origin.field_72449_c,
				SoundEvents.field_187886_fs, SoundCategory.HOSTILE, 1.2F, 0.8F);
		// Only shinobi NPCs read the mines param. The value is rounded and capped at 4 below, and
		// every other NPC gets no mines.
		int mines = npc instanceof ShinobiNpcEntity.CustomEntity ? (int) Math.round(
				NpcFightRuntime.moveParam((ShinobiNpcEntity.CustomEntity) npc,
						ID, NPC_MINES_PARAM, 0.0)) : 0;
		if (mines > 0) tossNpcMines(world, npc, target, Math.min(4, mines), seed);
		return true;
	}

	/**
	 * Tosses mines from the NPC's mouth so they land on a seed-derived ring
	 * around the target after the fixed flight time.
	 */
	static void tossNpcMines(ServerWorld world, LivingEntity npc, LivingEntity target, int count, int seed) {
		Vector3d mouth = npc.func_213303_ch().func_72441_c(0.0, npc.func_213302_cg() * 0.8, 0.0);
		// The low 16 bits of the seed set the ring's starting angle, from 0 to a full turn, so the
		// same seed always gives the same ring.
		double phase = ((seed & 0xFFFF) / 65535.0) * Math.PI * 2.0;
		int ticks = NPC_MINE_FLIGHT_TICKS;
		// Sum of the per-tick drag factors over the flight.
		double drag = (1.0 - Math.pow(0.96, ticks)) / 0.04;
		for (int slot = 0; slot < count; slot++) {
			// Callers pass a count from 1 to 4, so the mines are spread evenly around the ring. A
			// count of 0 simply skips the loop.
			double angle = phase + Math.PI * 2.0 * slot / count;
			// Three seed bits per slot set the distance from the target: 0 gives 3.5 blocks and 7
			// gives 5.0. Slot 3 uses bits 9 to 11.
			double reach = 3.5 + 1.5 * ((seed >>> (slot * 3)) & 7) / 7.0;
			Vector3d landing = target.func_213303_ch().func_72441_c(Math.cos(angle) * reach, 0.0, Math.sin(angle) * reach);
			double rise = landing.field_72448_b - mouth.field_72448_b;
			// The vertical term adds gravity of 0.06 per tick summed over ticks 1..18, which is
			// 10.26. A landing 1.5 blocks below the mouth gives (-1.5 + 10.26) / 18, about 0.49
			// per tick.
			Vector3d velocity = new Vector3d(
					(landing.field_72450_a - mouth.field_72450_a) / drag,
					(rise + 0.06 * ticks * (ticks + 1) * 0.5) / ticks,
					(landing.field_72449_c - mouth.field_72449_c) / drag);
			ExplosionC2MineEntity mine = new ExplosionC2MineEntity(ExplosionC2Entities.MINE, world);
			mine.configure(npc, mouth, velocity, seed ^ ((slot + 1) * 0x165667B1));
			if (!world.func_217376_c(mine)) mine.func_70106_y();
		}
	}

	// ===== per-tick body integration ==========================================

	static void tickBody(ExplosionC2DragonEntity body) {
		// A diving body runs its own integration.
		if (body.diving()) {
			tickDive(body);
			return;
		}
		Session session = body.getOwnerUUID() == null ? null
				: ACTIVE.get(body.getOwnerUUID());
		// A body whose owner now has a different session is treated as orphaned too.
		if (session == null || session.body != body) {
			body.func_70106_y(); // orphaned body
			return;
		}
		LivingEntity owner = session.owner;
		ServerWorld world = (ServerWorld) body.field_70170_p;
		long now = world.func_82737_E();
		long age = (long) body.age(0.0F);
		boolean riderSeated = body.mounted();
		ExplosionC2DragonRules.EndCause end = null;
		// The end causes are checked in order: authorization, then the 800-tick lifetime, then
		// silencing, then the seat.
		if (!ExplosionCasts.isOwnerAuthorized(owner, body, ID)) {
			end = ExplosionC2DragonRules.EndCause.CANCELLED;
		} else if (age >= 800L) end = ExplosionC2DragonRules.EndCause.TIMEOUT;
		else if (CombatControlStatusSystem.isJutsuSilenced(owner)) end = ExplosionC2DragonRules.EndCause.SILENCED;
		else if (body.wasMounted && !riderSeated
				|| !riderSeated && age > 20L) {
			// The rider left, or never got seated within the first second.
			end = ExplosionC2DragonRules.EndCause.CANCELLED;
		}
		if (end != null) {
			beginEnd(body, end);
			return;
		}
		if (riderSeated) body.wasMounted = true;
		// When this returns true, input, motion and spitting are all skipped for this tick.
		if (MountedSummonControl.tick(body)) return;
		// Stale rider input is cleared after six ticks.
		if (now - body.inputTick > 6L) {
			body.strafeInput = 0.0F;
			body.forwardInput = 0.0F;
			body.buttons = 0;
		}
		Vector3d wish = ExplosionC2DragonRules.wantedVelocity(body.forwardInput,
				body.strafeInput, (body.buttons & 4) != 0,
				body.aimYaw, body.aimPitch);
		Vector3d next = ExplosionC2DragonRules.approach(body.func_213322_ci(), wish);
		if (body.func_70090_H() || body.func_180799_ab()) {
			// Bob up out of water and lava.
			next = next.func_72441_c(0.0, 0.08, 0.0);
		}
		body.integrate(next);
		// Body turns steadily toward the aim yaw.
		float prevYaw = body.field_70177_z;
		body.field_70177_z = ExplosionC2DragonRules.turn(body.field_70177_z, body.aimYaw, 7.0F);
		body.field_70125_A += (ExplosionC2DragonRules.visualPitch(body.func_213322_ci())
				- body.field_70125_A) * 0.2F;
		// Bank follows this tick's actual turn and the strafe input.
		body.bank(ExplosionC2DragonRules.nextBank(body.serverBank(),
				ExplosionC2DragonRules.wrap(body.field_70177_z - prevYaw),
				body.strafeInput));
		// Mouth spits — only when there is clay to spend and the mouth is free.
		if (!body.mouthBusy()) {
			// Bit 1 requests a missile and bit 2 a mine. A missile wins when both are held.
			if ((body.buttons & 1) != 0
					&& ExplosionC2DragonRules.canSpit(body.missilesLeft(),
					now, body.nextMissileAt, false)) {
				body.openMouth(false);
			} else if ((body.buttons & 2) != 0
					&& ExplosionC2DragonRules.canSpit(body.minesLeft(),
					now, body.nextMineAt, false)) {
				body.openMouth(true);
			}
		}
		// The projectile is released once per mouth opening, nine ticks in.
		double mouthAge = body.mouthAge(0.0F);
		if (mouthAge >= 9.0 && !body.mouthReleased) {
			body.mouthReleased = true;
			if (body.mouthMine) releaseMine(body, owner, now);
			else releaseMissile(body, owner, now);
		}
	}

	private static void releaseMissile(ExplosionC2DragonEntity body, LivingEntity owner, long now) {
		// Ammo is checked again at release, because it may have run out since the mouth opened.
		if (body.missilesLeft() <= 0) return; // empty barrel: the click wasted
		ServerWorld world = (ServerWorld) body.field_70170_p;
		Vector3d mouth = body.anchor("missile_origin", 0.0F);
		LivingEntity target = missileTarget(owner);
		// The aim falls back in this order: the chosen target's chest, then a player's look point
		// up to 64 blocks, then 32 blocks along the body's aim.
		Vector3d aim = target != null ? DaruiLaserCircus.chest(target)
				: owner instanceof ServerPlayerEntity
						? StormReleaseCastHelper.lookPoint((ServerPlayerEntity) owner, 64.0)
						: mouth.func_178787_e(Vector3d.func_189986_a(body.aimPitch, body.aimYaw).func_186678_a(32.0));
		Vector3d direction = aim.func_178788_d(mouth);
		if (direction.func_189985_c() < 1.0e-4) {
			direction = Vector3d.func_189986_a(body.field_70125_A, body.field_70177_z);
		}
		ExplosionC2MissileEntity missile = new ExplosionC2MissileEntity(ExplosionC2Entities.MISSILE, world);
		missile.configure(owner, target, mouth, direction.func_72432_b(),
				body.seed ^ (body.missilesLeft() * 668265261), 0);
		if (!world.func_217376_c(missile)) return; // ammo untouched
		// Ammo and the 30-tick cooldown change only after a successful spawn.
		body.missilesLeft(body.missilesLeft() - 1);
		body.nextMissileAt = now + 30L;
		world.func_184148_a(null, mouth.field_72450_a, mouth.field_72448_b, mouth.field_72449_c,
				SoundEvents.field_187886_fs, SoundCategory.PLAYERS, 1.3F, 0.7F);
		world.func_184148_a(null, mouth.field_72450_a, mouth.field_72448_b, mouth.field_72449_c,
				SoundEvents.field_206944_gn, SoundCategory.PLAYERS, 1.0F, 1.4F);
	}

	private static void releaseMine(ExplosionC2DragonEntity body, LivingEntity owner, long now) {
		if (body.minesLeft() <= 0) return;
		ServerWorld world = (ServerWorld) body.field_70170_p;
		Vector3d mouth = body.anchor("missile_origin", 0.0F);
		// The mine drops forward: 0.25 along the body's yaw, plus half the body's velocity, pushed
		// 0.1 downward. It spawns 0.45 below the mouth.
		Vector3d horizontal = Vector3d.func_189986_a(0.0F, body.field_70177_z).func_186678_a(0.25)
				.func_178787_e(body.func_213322_ci().func_186678_a(0.5)).func_72441_c(0.0, -0.1, 0.0);
		ExplosionC2MineEntity mine = new ExplosionC2MineEntity(ExplosionC2Entities.MINE, world);
		mine.configure(owner, mouth.func_178786_a(0.0, 0.45, 0.0), horizontal,
				body.seed ^ (body.minesLeft() * 0x165667B1));
		if (!world.func_217376_c(mine)) return;
		body.minesLeft(body.minesLeft() - 1);
		body.nextMineAt = now + 20L;
		world.func_184148_a(null, mouth.field_72450_a, mouth.field_72448_b, mouth.field_72449_c,
				SoundEvents.field_187900_fz, SoundCategory.PLAYERS, 1.2F, 0.6F);
	}

	// ===== end / dismount / the dive =========================================

	/** The owner leaving the seat ends the flight with a dive. */
	static void riderLeaving(ExplosionC2DragonEntity body, Entity passenger) {
		Session session = body.getOwnerUUID() == null ? null
				: ACTIVE.get(body.getOwnerUUID());
		if (session == null || session.body != body) return;
		// Only the owner leaving the seat ends the flight. Any other passenger leaving does
		// nothing.
		if (passenger == null || !body.getOwnerUUID().equals(passenger.func_110124_au())) return;
		beginEnd(body, ExplosionC2DragonRules.EndCause.DISMOUNT);
	}

	/**
	 * Ends the flight: drops the session, unseats the riders and sends the
	 * body into a diving charge toward an aimed or fallback point.
	 */
	static void beginEnd(ExplosionC2DragonEntity body, ExplosionC2DragonRules.EndCause cause) {
		// The diving() guard stops re-entry. Unseating the riders below can call back here through
		// riderLeaving, and by then startDivePhase has already run.
		if (body.field_70128_L || body.diving()) return;
		Session session = body.getOwnerUUID() == null ? null
				: ACTIVE.get(body.getOwnerUUID());
		// If the session has already been dropped, the owner falls back to whatever the body
		// itself records.
		LivingEntity owner = session != null && session.body == body ? session.owner : body.getOwner();
		if (session != null && session.body == body) ACTIVE.remove(body.getOwnerUUID());
		body.diveOwner = owner;
		Vector3d origin = body.anchor("missile_origin", 0.0F);
		Vector3d dismount = body.seat(0.0F);
		// The aim is captured while the owner is still seated.
		final boolean wantsAim = cause != null && cause.aimed;
		Aim intent = wantsAim && canAim(body, owner)
				? captureAim((ServerPlayerEntity) owner) : null;
		// This must run before the riders are removed, so any callback they trigger finds the body
		// already diving.
		body.startDivePhase();
		for (Entity rider : new ArrayList<>(body.func_184188_bt())) rider.func_184210_p();
		Vector3d dismounted = intent == null ? null : intent.point;
		if (dismounted != null && owner != null && (
				tooCloseToRider(dismounted, owner.func_213303_ch())
				|| tooCloseToRider(dismounted, groundBelow(owner, dismount)))) {
			// Never dive at the rider's own position or landing spot.
			dismounted = null;
		}
		boolean aimed = dismounted != null;
		if (!aimed) {
			// Pitch is measured downward, so the dive falls back to a 35 degree slope when aiming
			// was wanted and a steeper 55 degree slope otherwise. Either way the ray reaches at
			// most 40 blocks.
			float pitch = wantsAim ? 35.0F : 55.0F;
			dismounted = rayPoint(body, origin,
					Vector3d.func_189986_a(pitch, body.field_70177_z), 40.0);
		}
		body.diveTarget = dismounted;
		// aimed is true only when intent is non-null, so reading intent.hit here is always safe.
		body.diveHoming = aimed && owner != null ? homingTarget(owner, intent.hit, dismounted) : null;
		body.diveTicks = 0;
		body.diveStalled = 0;
		body.diveMaxTicks = ExplosionC2DragonRules.diveMaxTicks(cause);
		body.diveSpeed = ExplosionC2DragonRules.startDiveSpeed(body.func_213322_ci());
		// Starting at MAX_VALUE means the first dive tick has no earlier distance to compare
		// against.
		body.diveLastDistance = Double.MAX_VALUE;
		body.openMouth(false);
		body.mouthReleased = true; // no phantom spit during the plunge
		body.field_70170_p.func_184148_a(null, origin.field_72450_a, origin.field_72448_b, origin.field_72449_c,
				SoundEvents.field_187525_aO, SoundCategory.PLAYERS, 1.2F, 1.6F);
	}

	/** True when the dive target lies within six blocks of the rider. */
	static boolean tooCloseToRider(Vector3d target, @Nullable Vector3d riderBody) {
		double min = 6.0;
		// The threshold 36 is 6 squared. A null rider position is never too close, which covers a
		// groundBelow that finds nothing.
		return riderBody != null && target.func_72436_e(riderBody) < min * min;
	}

	private static boolean canAim(ExplosionC2DragonEntity body, @Nullable LivingEntity owner) {
		return owner instanceof ServerPlayerEntity && owner.func_70089_S()
				&& !owner.field_70128_L && owner.field_70170_p == body.field_70170_p
				&& !((ServerPlayerEntity) owner).func_193105_t();
	}

	/** The dive's aim: a point and the entity struck there, if any. */
	static final class Aim {
		final Vector3d point;
		@Nullable
		final LivingEntity hit;

		Aim(Vector3d point, @Nullable LivingEntity hit) {
			this.point = point;
			this.hit = hit;
		}
	}

	/** The player's aim: block ray up to 96 blocks, then the nearest legal
	 * entity along that line. */
	static Aim captureAim(ServerPlayerEntity owner) {
		double range = 96.0;
		Vector3d eye = owner.func_174824_e(1.0F);
		Vector3d end = eye.func_178787_e(owner.func_70040_Z().func_186678_a(range));
		BlockRayTraceResult block = owner.field_70170_p.func_217299_a(new RayTraceContext(eye, end,
				RayTraceContext.BlockMode.COLLIDER, RayTraceContext.FluidMode.NONE, owner));
		Vector3d stop = block != null && block.func_216346_c() == RayTraceResult.Type.BLOCK
				? block.func_216347_e() : end;
		LivingEntity entityHit = null;
		// The starting best distance is the block hit, so entities behind that block are ignored.
		double best = eye.func_72436_e(stop);
		Entity mount = owner.func_184187_bx();
		for (LivingEntity candidate : MultipartCombatTargets.livingEntities(owner.field_70170_p,
				new AxisAlignedBB(eye, stop).func_186662_g(1.0),
				entity -> entity != mount && legal(owner, entity))) {
			// Boxes are grown by 0.3 so thin or fast targets are easier to aim at.
			Optional<Vector3d> ray = candidate.func_174813_aQ().func_186662_g(0.3)
					.func_216365_b(eye, stop);
			if (ray.isPresent()) {
				double distance = eye.func_72436_e(ray.get());
				if (distance < best) {
					best = distance;
					entityHit = candidate;
				}
			}
		}
		return new Aim(entityHit != null ? DaruiLaserCircus.chest(entityHit) : stop, entityHit);
	}

	/** The struck entity if still legal, else the nearest legal chest within
	 * four blocks of the aim point. */
	@Nullable
	static LivingEntity homingTarget(LivingEntity owner, @Nullable LivingEntity hit, Vector3d aim) {
		if (hit != null && legal(owner, hit)) return hit;
		double range = 4.0;
		LivingEntity nearest = null;
		double best = range * range;
		for (LivingEntity candidate : MultipartCombatTargets.livingEntities(owner.field_70170_p,
				new AxisAlignedBB(aim, aim).func_186662_g(range + 2.0),
				entity -> legal(owner, entity))) {
			double distance = DaruiLaserCircus.chest(candidate).func_72436_e(aim);
			if (distance <= best) {
				best = distance;
				nearest = candidate;
			}
		}
		return nearest;
	}

	/** Block ray that falls back to its end point in open air. */
	private static Vector3d rayPoint(ExplosionC2DragonEntity body, Vector3d from,
			Vector3d look, double range) {
		Vector3d end = from.func_178787_e(look.func_72432_b().func_186678_a(range));
		BlockRayTraceResult result = body.field_70170_p.func_217299_a(new RayTraceContext(
				from, end, RayTraceContext.BlockMode.COLLIDER,
				RayTraceContext.FluidMode.NONE, body));
		return result != null && result.func_216346_c() == RayTraceResult.Type.BLOCK
				? result.func_216347_e() : end;
	}

	/**
	 * One dive tick: steer the nose at the target, move, and detonate on a
	 * block hit, a stall, a nearby legal entity, the tick budget or arrival.
	 * The owner comes from {@code diveOwner}, since the session is already gone.
	 */
	private static void tickDive(ExplosionC2DragonEntity body) {
		ServerWorld world = (ServerWorld) body.field_70170_p;
		body.diveTicks++;
		// Seek: point the nose at the target, then fly the way it points.
		Vector3d nose = body.anchor("missile_origin", 0.0F);
		Vector3d aim = flightTarget(body);
		if (aim == null) aim = nose;
		Vector3d seek = aim.func_178788_d(nose);
		float prevYaw = body.field_70177_z;
		if (seek.func_189985_c() > 1.0e-6) {
			float[] heading = ExplosionC2DragonRules.diveHeading(body.field_70177_z,
					body.field_70125_A, seek);
			body.field_70177_z = heading[0];
			body.field_70125_A = heading[1];
		}
		body.bank(ExplosionC2DragonRules.nextBank(body.serverBank(),
				ExplosionC2DragonRules.wrap(body.field_70177_z - prevYaw), 0.0F));
		body.diveSpeed = ExplosionC2DragonRules.nextDiveSpeed(body.diveSpeed);
		Vector3d fly = Vector3d.func_189986_a(body.field_70125_A, body.field_70177_z)
				.func_186678_a(body.diveSpeed);
		boolean boundary = !SageSummonMovement.loaded(body, body.func_174813_aQ().func_216361_a(fly));
		Vector3d hit = null;
		if (!boundary) {
			// For the first three ticks a nose starting inside a solid block
			// skips the ray, which would otherwise hit at distance zero.
			BlockPos originCell = new BlockPos(nose);
			// This guard only applies during the first three ticks. After that, a nose inside a
			// solid cell rays normally and detonates.
			boolean armed = body.diveTicks <= 3
					&& !world.func_180495_p(originCell)
							.func_196952_d(world, originCell).func_197766_b();
			BlockRayTraceResult block = armed ? null : world.func_217299_a(new RayTraceContext(nose,
					nose.func_178787_e(fly), RayTraceContext.BlockMode.COLLIDER,
					RayTraceContext.FluidMode.NONE, body));
			if (block != null && block.func_216346_c() == RayTraceResult.Type.BLOCK) {
				hit = block.func_216347_e();
			}
			Vector3d beforeMove = body.func_213303_ch();
			body.func_213315_a(MoverType.SELF, fly);
			// Motion is what the move actually achieved.
			Vector3d moved = body.func_213303_ch().func_178788_d(beforeMove);
			body.func_213317_d(moved);
			body.field_70143_R = 0.0F;
			// Count ticks where the body covered less than 35% of its path.
			body.diveStalled = moved.func_72433_c() < fly.func_72433_c() * 0.35
					? body.diveStalled + 1 : 0;
			// The stall check only runs when no block was hit, so a genuine block contact keeps
			// its exact hit point.
			if (hit == null && ExplosionC2DragonRules.diveStuck(moved.func_72433_c(),
					fly.func_72433_c(), body.diveStalled, body.diveTicks)) {
				hit = body.anchor("missile_origin", 0.0F);
			}
		}
		// The nose is read again after the move, so the contact and arrival checks use the new
		// position.
		nose = body.anchor("missile_origin", 0.0F);
		// Contact with a legal living entity near the nose.
		LivingEntity owner = body.diveOwner;
		if (hit == null && owner != null) {
			double radius = 2.5;
			for (LivingEntity candidate : MultipartCombatTargets.livingEntities(world,
					new AxisAlignedBB(nose, nose).func_186662_g(radius),
					entity -> legal(owner, entity))) {
				// The candidate's box is grown by the same 2.5 blocks, so contact means the nose
				// lies within 2.5 blocks of the entity's box.
				if (candidate.func_174813_aQ().func_186662_g(radius).func_72318_a(nose)) {
					hit = nose;
					break;
				}
			}
		}
		double distance = nose.func_72438_d(aim);
		if (hit == null && (boundary
				|| body.diveTicks >= Math.max(1, body.diveMaxTicks)
				|| ExplosionC2DragonRules.diveArrived(distance, body.diveLastDistance,
						body.diveSpeed))) {
			hit = nose;
		}
		// This is stored only after the arrival test, so that test always compares this tick's
		// distance with the previous tick's.
		body.diveLastDistance = distance;
		if (hit != null) {
			detonate(body, hit);
		}
	}

	/** The homing target's chest while it stays legal and within twelve
	 * blocks of the aim point; otherwise the fixed aim point. */
	private static Vector3d flightTarget(ExplosionC2DragonEntity body) {
		Vector3d fallback = body.diveTarget;
		LivingEntity homing = body.diveHoming;
		LivingEntity owner = body.diveOwner;
		if (homing != null) {
			Vector3d chest = DaruiLaserCircus.chest(homing);
			if (owner != null && homing.func_70089_S() && !homing.field_70128_L
					&& homing.field_70170_p == body.field_70170_p && legal(owner, homing)
					&& (fallback == null || chest.func_72436_e(fallback) <= 12.0 * 12.0)) {
				return chest;
			}
			// Once it fails, homing is dropped for good, and the dive never switches back to that
			// entity.
			body.diveHoming = null;
		}
		return fallback;
	}

	// ===== explosion ==========================================================

	private static void detonate(ExplosionC2DragonEntity body, Vector3d center) {
		ServerWorld world = (ServerWorld) body.field_70170_p;
		LivingEntity owner = body.diveOwner;
		boolean armed = owner != null && owner.func_70089_S() && !owner.field_70128_L
				&& !(owner instanceof ServerPlayerEntity
						&& ((ServerPlayerEntity) owner).func_193105_t());
		// The body is removed on every path, so a dive can detonate only once.
		body.func_70106_y();
		if (armed) {
			ExplosionBlasts.detonate(world, body, owner, center,
					ExplosionBlastProfile.C2_DIVE, ID, body.seed);
		} else if (owner != null) {
			// Owner gone mid-dive: visuals and sound only.
			ExplosionBlastPresentation.present(world, owner, center,
					ExplosionBlastProfile.C2_DIVE, body.seed);
		}
	}

	// ===== safety wiring ======================================================

	// ===== rider fall immunity ================================================

	/** How long a dismounted rider without ground below stays fall-proof. */
	static final int FALL_GUARD_TICKS = 400;

	private static final Map<UUID, Long> FALL_GUARD = new HashMap<>();

	/** Cancels the first fall of a guarded rider while the guard is running;
	 * the guard is consumed by that fall either way. */
	@SubscribeEvent
	public static void onRiderFall(LivingFallEvent event) {
		LivingEntity entity = event.getEntityLiving();
		// An empty guard map returns early, which keeps this per-fall handler cheap in the common
		// case.
		if (entity == null || entity.field_70170_p == null || entity.field_70170_p.field_72995_K
				|| FALL_GUARD.isEmpty()) {
			return;
		}
		// The guard entry is removed even when it has expired, so each guard covers at most one
		// fall.
		Long until = FALL_GUARD.remove(entity.func_110124_au());
		if (until != null && entity.field_70170_p.func_82737_E() <= until) {
			event.setCanceled(true);
		}
	}

	static Vector3d dismountPoint(ExplosionC2DragonEntity body, LivingEntity rider) {
		Vector3d seat = body.seat(0.0F);
		// 1. Straight down from the seat.
		Vector3d onGround = groundBelow(rider, seat);
		if (onGround != null) return onGround;
		// 2. No floor below the seat: grant fall immunity before placing elsewhere.
		if (!rider.field_70170_p.field_72995_K) {
			FALL_GUARD.put(rider.func_110124_au(),
					rider.field_70170_p.func_82737_E() + FALL_GUARD_TICKS);
			rider.field_70143_R = 0.0F;
		}
		if (rider instanceof ServerPlayerEntity) {
			Vector3d ringed = AnimalPathSummons.placement(
					rider, rider, body.func_213303_ch(), true);
			if (ringed != null) return ringed;
		}
		// Otherwise the first safe spot on an 8-point ring around the body.
		for (int i = 0; i < 8; i++) {
			// This gives eight points 45 degrees apart, at radius 2 and one block above the body.
			double angle = Math.PI * i / 4.0;
			Vector3d ring = body.func_213303_ch().func_72441_c(Math.cos(angle) * 2.0, 1.0, Math.sin(angle) * 2.0);
			if (RinneganJutsuEntities.isSafePosition(rider, ring)) return ring;
		}
		return seat;
	}

	/**
	 * The safe landing straight under the seat, scanning up to 96 blocks
	 * down, or null when the column is unloaded, ends in lava or yields no
	 * safe spot.
	 */
	@Nullable
	static Vector3d groundBelow(LivingEntity rider, Vector3d seat) {
		BlockPos.Mutable cell = new BlockPos.Mutable();
		int top = (int) Math.floor(seat.field_72448_b);
		// At most 97 cells are scanned, and never below y 0.
		int bottom = Math.max(0, top - 96);
		for (int y = top; y >= bottom; y--) {
			cell.func_189532_c(Math.floor(seat.field_72450_a), y, Math.floor(seat.field_72449_c));
			// Unloaded terrain gives no landing.
			if (!rider.field_70170_p.func_175667_e(cell)) return null;
			double top2 = SummonGroundPlacement.supportTop(rider.field_70170_p, cell,
					ChakraWaterWalkSystem.canUseWaterWalk(rider));
			if (Double.isNaN(top2)) {
				if (!rider.field_70170_p.func_204610_c(cell).func_206888_e()) {
					if (rider.field_70170_p.func_204610_c(cell).func_206884_a(FluidTags.field_206960_b)) return null;
					// Stand on top of the fluid cell.
					Vector3d onFluid = new Vector3d(seat.field_72450_a, y + 1.0, seat.field_72449_c);
					// A fluid surface above the seat is rejected, so the rider is never moved
					// upward onto it.
					return onFluid.field_72448_b <= seat.field_72448_b + 0.01
							&& RinneganJutsuEntities.isSafePosition(rider, onFluid) ? onFluid : null;
				}
			} else if (!(top2 > seat.field_72448_b + 0.01)) {
				Vector3d supported = new Vector3d(seat.field_72450_a, top2, seat.field_72449_c);
				return RinneganJutsuEntities.isSafePosition(rider, supported) ? supported : null;
			}
		}
		return null;
	}

	/** The owner's own dragon is never a legal target. */
	static boolean legal(LivingEntity owner, @Nullable LivingEntity target) {
		// The owner's own dragon is excluded before the general rule, so missiles, dives and aim
		// never lock onto it.
		if (target instanceof ExplosionC2DragonEntity && owner != null
				&& owner.func_110124_au().equals(((ExplosionC2DragonEntity) target).getOwnerUUID())) {
			return false;
		}
		return ExplosionBlasts.canHit(owner, target);
	}

	/** Best visible target within a 14-degree look cone, else the nearest
	 * visible legal target within 48 blocks. */
	@Nullable
	static LivingEntity missileTarget(LivingEntity owner) {
		double range = 48.0;
		Vector3d eye = owner.func_174824_e(1.0F);
		Vector3d look = owner.func_70040_Z();
		// The cosine of 14 degrees is about 0.970.
		double minDot = Math.cos(Math.toRadians(14.0));
		LivingEntity coned = null;
		LivingEntity nearest = null;
		double bestCone = Double.MAX_VALUE;
		double bestDistance = range * range;
		for (LivingEntity candidate : MultipartCombatTargets.livingEntities(owner.field_70170_p,
				new AxisAlignedBB(eye, eye).func_186662_g(range),
				entity -> legal(owner, entity))) {
			Vector3d chest = DaruiLaserCircus.chest(candidate);
			Vector3d offset = chest.func_178788_d(eye);
			double distance = offset.func_189985_c();
			// The nearest-target fallback also counts only candidates that are visible and within
			// 48 blocks.
			if (!(distance > range * range) && !(distance < 1.0e-4) && visible(owner, eye, chest)) {
				double dot = offset.func_72432_b().func_72430_b(look);
				if (dot >= minDot) {
					// The angle outweighs distance. A target at the cone edge 10 blocks away
					// scores about 11.9 + 10 = 21.9, so a centred target 20 blocks away (score 20)
					// beats it.
					double score = (1.0 - dot) * 400.0 + Math.sqrt(distance);
					if (score < bestCone) {
						bestCone = score;
						coned = candidate;
					}
				}
				if (distance < bestDistance) {
					bestDistance = distance;
					nearest = candidate;
				}
			}
		}
		return coned != null ? coned : nearest;
	}

	static boolean visible(Entity viewer, Vector3d from, Vector3d to) {
		BlockRayTraceResult block = viewer.field_70170_p.func_217299_a(new RayTraceContext(from, to,
				RayTraceContext.BlockMode.COLLIDER, RayTraceContext.FluidMode.NONE, viewer));
		return block == null || block.func_216346_c() != RayTraceResult.Type.BLOCK;
	}

	static boolean canDamage(ExplosionC2DragonEntity body, DamageSource source) {
		Entity attacker = source.func_76346_g();
		// Damage with no attacking entity always applies.
		if (attacker == null) {
			return true;
		}
		if (body.getOwnerUUID() != null && body.getOwnerUUID().equals(attacker.func_110124_au())) {
			return false;
		}
		return !(attacker instanceof LivingEntity) || YamatoWoodClonePassiveSystem.isLegalHostileImpact(attacker, body);
	}

	/** True for the owner riding its own dragon (server side only while the
	 * session is live). */
	public static boolean protects(@Nullable Entity rider) {
		if (rider != null && rider.func_184187_bx() instanceof ExplosionC2DragonEntity) {
			ExplosionC2DragonEntity body = (ExplosionC2DragonEntity) rider.func_184187_bx();
			// On the client, riding as owner is enough, because the session map exists only on the
			// server.
			return body.ownerRiding(rider)
					&& (body.field_70170_p.field_72995_K || ACTIVE.containsKey(rider.func_110124_au()));
		}
		return false;
	}

	/**
	 * HIGHEST priority lets protection cancel the event before lower-priority handlers act on it.
	 */
	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void protectAttack(LivingAttackEvent event) {
		if (!protects(event.getEntityLiving())) {
			return;
		}
		redirect(event.getSource().func_76346_g(), event.getEntityLiving());
		event.setCanceled(true);
	}

	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void protectHurt(LivingHurtEvent event) {
		if (protects(event.getEntityLiving())) {
			event.setCanceled(true);
		}
	}

	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void protectDamage(LivingDamageEvent event) {
		if (protects(event.getEntityLiving())) {
			event.setCanceled(true);
		}
	}

	/**
	 * LOWEST priority runs after other handlers, so this sees the final target choice.
	 */
	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void targetMount(LivingSetAttackTargetEvent event) {
		redirect(event.getEntityLiving(), event.getTarget());
	}

	/** Mobs targeting a protected rider switch to the dragon instead. */
	private static void redirect(@Nullable Entity attacker, @Nullable LivingEntity rider) {
		if (attacker instanceof MobEntity && !attacker.field_70170_p.field_72995_K && protects(rider)) {
			MobEntity mob = (MobEntity) attacker;
			// Only a mob whose current target is the rider is switched. protects() guarantees the
			// vehicle is a dragon, so the cast below holds.
			if (mob.func_70638_az() == rider) {
				LivingEntity body = (LivingEntity) rider.func_184187_bx();
				mob.func_70624_b(body);
				mob.func_70604_c(body);
			}
		}
	}

	public static boolean hasActive(LivingEntity owner) {
		return owner != null && ACTIVE.containsKey(owner.func_110124_au());
	}

	public static void ownerCleanup(@Nullable Entity owner) {
		ownerCleanup(owner, ExplosionC2DragonRules.EndCause.CANCELLED);
	}

	static void ownerCleanup(@Nullable Entity owner, ExplosionC2DragonRules.EndCause cause) {
		if (owner != null && owner.field_70170_p != null && !owner.field_70170_p.field_72995_K) {
			Session session = ACTIVE.get(owner.func_110124_au());
			if (session != null) {
				beginEnd(session.body, cause);
			}
		}
	}

	/** Removes the owner's dragon at once, without a dive. */
	public static void discard(@Nullable Entity owner) {
		if (owner != null && owner.field_70170_p != null && !owner.field_70170_p.field_72995_K) {
			Session session = ACTIVE.remove(owner.func_110124_au());
			if (session == null) {
				return;
			}
			// The rider list is copied because unseating changes it while it is being iterated.
			for (Entity rider : new ArrayList<>(session.body.func_184188_bt())) {
				rider.func_184210_p();
			}
			session.body.func_70106_y();
		}
	}

	@SubscribeEvent
	public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
		ownerCleanup(event.getPlayer(), ExplosionC2DragonRules.EndCause.OWNER_GONE);
	}

	@SubscribeEvent
	public static void death(LivingDeathEvent event) {
		ownerCleanup(event.getEntityLiving(), ExplosionC2DragonRules.EndCause.OWNER_GONE);
	}

	@SubscribeEvent
	public static void dimension(EntityTravelToDimensionEvent event) {
		// Changing dimension discards the dragon without a dive.
		discard(event.getEntity());
	}

	@SubscribeEvent
	public static void unload(WorldEvent.Unload event) {
		// Client worlds are skipped, since sessions exist only on the server.
		if (event.getWorld().func_201670_d()) {
			return;
		}
		for (Session session : new ArrayList<>(ACTIVE.values())) {
			if (session.body.field_70170_p == event.getWorld()) {
				ACTIVE.remove(session.owner.func_110124_au());
				session.body.func_70106_y();
			}
		}
	}

	/** Drops sessions whose body has been removed. */
	@SubscribeEvent
	public static void maintain(TickEvent.WorldTickEvent event) {
		// Runs once per server world tick, at END, and drops sessions whose body has been removed.
		if (event.phase == TickEvent.Phase.END && !event.world.field_72995_K) {
			for (Session session : new ArrayList<>(ACTIVE.values())) {
				if (session.body.field_70170_p == event.world && session.body.field_70128_L) {
					ACTIVE.remove(session.owner.func_110124_au());
				}
			}
		}
	}

}

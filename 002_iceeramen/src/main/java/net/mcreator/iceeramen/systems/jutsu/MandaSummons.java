/*
 * Runs the Manda snake summon on the server: casting for players and NPCs, per-tick upkeep and
 * follow-teleport, AI or rider-driven steering, the bite attack, the coil wrap that stuns and
 * squeezes enemies, and protection of the mounted owner. The static ACTIVE map ties each owner
 * UUID to one Session. Casts add entries, and every dismissal, death, logout, dimension change,
 * unload or failed upkeep goes through end(), which removes the entry. The entity calls tickBody
 * each server tick. World ticks run maintain, which charges chakra and relocates a body left
 * behind. The wrap runs from startWrap through the wrap_start, wrap_loop and wrap_end actions to
 * finishWrap, with its cooldown kept in the owner's persistent NBT.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.mcreator.iceeramen.systems.bosses.SageBossCombatRuntime;
import net.mcreator.iceeramen.systems.progression.JutsuCastContext;
import net.mcreator.iceeramen.systems.progression.JutsuCombatService;
import net.mcreator.iceeramen.systems.progression.JutsuRequirement;
import net.mcreator.iceeramen.systems.progression.JutsuRequirementRegistry;
import net.mcreator.iceeramen.systems.progression.ShinobiDamageFeedbackAttribution;
import net.mcreator.iceeramen.systems.progression.ShinobiUnlockService;
import net.minecraft.entity.Entity;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.MobEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.util.DamageSource;
import net.minecraft.util.Direction;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.SoundCategory;
import net.minecraft.util.SoundEvent;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockRayTraceResult;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.RayTraceContext;
import net.minecraft.util.math.RayTraceResult;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.util.text.TranslationTextComponent;
import net.minecraft.world.World;
import net.minecraft.world.server.ServerWorld;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityTravelToDimensionEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.living.LivingSetAttackTargetEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.world.WorldEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

@Mod.EventBusSubscriber(modid = "iceeramen")
public final class MandaSummons {
	
	private MandaSummons() { }

	/**
	 * At most one session per owner, because entries are keyed by owner UUID; a second put for the
	 * same owner would replace the first.
	 */
	private static final Map<UUID, Session> ACTIVE = new HashMap<>();
	
	/**
	 * NBT key, under the owner's PlayerPersisted compound, for the overworld game time at which
	 * the next wrap is allowed.
	 */
	private static final String WRAP_UNTIL = "iceeramen_manda_wrap_until";
	
	/**
	 * Jaw boxes in model space, built once at class load; biteBox places them in the world each
	 * tick.
	 */
	private static final List<AxisAlignedBB> BITE_BOXES = biteBoxes();

	/**
	 * Links an owner to its live body, the cast slot used for the cooldown, the game time up to
	 * which upkeep has been charged, and the earliest tick for the next follow-teleport attempt.
	 */
	static final class Session {
		
		final LivingEntity owner;
		
		final MandaEntity body;
		
		final int slot;
		
		long lastUpkeep;
		
		long relocateAt;

		Session(LivingEntity owner, MandaEntity body, int slot) {
			this.owner = owner;
			this.body = body;
			this.slot = slot;
			// Starts upkeep at the cast tick, so the first charge covers only ticks that pass
			// after the summon.
			this.lastUpkeep = owner.field_70170_p.func_82737_E();
		}
	}

	/**
	 * A player can summon Manda only while alive, in Sage Snake Mode and holding
	 * every use unlock of the jutsu. NPCs use their own eligibility rules.
	 */
	public static boolean eligible(LivingEntity owner) {
		// Only ServerPlayerEntity owners take the player checks below; every other owner is judged
		// by NpcSageSummonOwner.
		if (!(owner instanceof ServerPlayerEntity))
			return NpcSageSummonOwner.eligible(owner, "sage_manda_summon");
		if (owner == null || !owner.func_70089_S() || owner.field_70128_L || owner.func_175149_v())
			return false;
		if (!SageModeSystem.isActiveMode(owner, "sage_snake"))
			return false;
		for (JutsuRequirement.UnlockRequirement unlock : JutsuRequirementRegistry.get("sage_manda_summon").getUseUnlocks()) {
			if (!ShinobiUnlockService.hasUnlock(owner, unlock.getId()))
				return false;
		}
		return true;
	}

	/**
	 * Casts the server body, or dismisses an active one on recast. Refunds the
	 * spent chakra if the body cannot be added to the world.
	 */
	public static boolean cast(JutsuCastContext context) {
		// The recast check runs before eligibility, so an owner who has left Sage Snake Mode can
		// still dismiss the body by casting again.
		JutsuCastContext cast = JutsuCastContext.require(context, "Manda summon", "sage_manda_summon");
		LivingEntity owner = cast.getPlayer();
		if (dismissRecast(owner, "sage_manda_summon"))
			return true;
		if (!eligible(owner))
			return false;
		MandaEntity body = new MandaEntity(AnimalEntities.MANDA, owner.field_70170_p);
		body.initialize(owner);
		// The body starts at the owner's position so that placement and fit tests see real
		// coordinates before a final point is chosen.
		body.func_70107_b(owner.func_226277_ct_(), owner.func_226278_cu_(), owner.func_226281_cx_());
		// Tries a ground point that passes fits() first and falls back to a path-based spot near
		// the owner; the result is checked again because the fallback does not use fits.
		Vector3d point = SummonGroundPlacement.resolve(owner, candidate -> fits(body, candidate),
				() -> AnimalPathSummons.placement(owner, body, owner.func_213303_ch(), true));
		if (point == null || !fits(body, point))
			return false;
		body.func_70107_b(point.field_72450_a, point.field_72448_b, point.field_72449_c);
		// Chakra is read before and after spending, so the refund below returns exactly what was
		// taken, whatever spendChakra deducts.
		double before = JutsuCombatService.getRawChakra(owner, "sage_manda_summon");
		if (!cast.spendChakra(250.0))
			return false;
		// Chakra is spent before the body is added to the world; if the world rejects the entity,
		// the difference is refunded and no session is recorded.
		if (!((ServerWorld) owner.field_70170_p).func_217376_c(body)) {
			RinneganCast.refund(owner, before - JutsuCombatService.getRawChakra(owner, "sage_manda_summon"),
					"sage_manda_summon");
			return false;
		}
		ACTIVE.put(owner.func_110124_au(), new Session(owner, body, cast.getSlot()));
		effect(body, true);
		return true;
	}

	/**
	 * NPC version of cast. It returns the spawned body or null, refuses a second summon while one
	 * is active, and when restoring skips both the chakra cost and the refund.
	 */
	public static MandaEntity castNpc(LivingEntity owner, boolean restoring) {
		if (!NpcSageSummonOwner.eligible(owner, "sage_manda_summon")
				|| ACTIVE.containsKey(owner.func_110124_au()))
			return null;
		MandaEntity body = new MandaEntity(AnimalEntities.MANDA, owner.field_70170_p);
		body.initialize(owner);
		if (restoring)
			NpcSageSummonOwner.restoreEntrance(body, owner);
		body.func_70107_b(owner.func_226277_ct_(), owner.func_226278_cu_(), owner.func_226281_cx_());
		Vector3d point = SummonGroundPlacement.resolve(owner, candidate -> fits(body, candidate),
				() -> AnimalPathSummons.placement(owner, body, owner.func_213303_ch(), true));
		if (point == null || !fits(body, point))
			return null;
		if (!NpcSageSummonOwner.validPlacement(owner, body, point))
			return null;
		body.func_70107_b(point.field_72450_a, point.field_72448_b, point.field_72449_c);
		if (!restoring && !NpcSageSummonOwner.spend(owner, 250.0, "sage_manda_summon"))
			return null;
		if (!((ServerWorld) owner.field_70170_p).func_217376_c(body)) {
			if (!restoring)
				RinneganCast.refund(owner, 250.0, "sage_manda_summon");
			return null;
		}
		// NPC sessions use slot 0 for the cooldown call in end().
		ACTIVE.put(owner.func_110124_au(), new Session(owner, body, 0));
		effect(body, true);
		return body;
	}

	/**
	 * Returns true and dismisses only when id is the Manda jutsu and the owner has a session; any
	 * other id leaves the session untouched.
	 */
	public static boolean dismissRecast(LivingEntity owner, String id) {
		Session session = "sage_manda_summon".equals(id) ? ACTIVE.get(owner.func_110124_au()) : null;
		if (session == null)
			return false;
		end(session.body);
		return true;
	}

	/**
	 * Ends the owner's summon from server-side events; client-side entities are ignored.
	 */
	public static void ownerCleanup(Entity owner) {
		if (owner == null || owner.field_70170_p.field_72995_K)
			return;
		Session session = ACTIVE.get(owner.func_110124_au());
		if (session != null)
			end(session.body);
	}

	/**
	 * The single ending path for a summon: finishes any wrap, starts the slot's
	 * cooldown, dismounts riders and plays the exit effect.
	 */
	static void end(MandaEntity body) {
		// A body with no session, or one whose owner's session now holds a different body, is only
		// removed: no cooldown, rider handling or effect.
		Session session = ACTIVE.get(body.getOwnerUUID());
		if (session == null || session.body != body) {
			if (!body.field_70128_L)
				body.func_70106_y();
			return;
		}
		// The wrap must finish while the session is still in ACTIVE, because finishWrap looks the
		// session up to write the wrap cooldown.
		finishWrap(body);
		ACTIVE.remove(body.getOwnerUUID());
		JutsuRequirement requirement = JutsuRequirementRegistry.get("sage_manda_summon");
		NpcSageSummonOwner.cooldown(session.owner, session.slot, requirement, 6000);
		// Riders are copied first because ending a ride changes the passenger list while it is
		// being walked.
		for (Entity rider : new ArrayList<>(body.func_184188_bt()))
			NpcSageSummonOwner.endRide(rider, body);
		if (!body.field_70128_L) {
			effect(body, false);
			body.func_70106_y();
		}
	}

	/**
	 * Runs once per world at the end of each server tick and handles only the sessions whose body
	 * is in that world.
	 */
	@SubscribeEvent
	public static void maintain(TickEvent.WorldTickEvent event) {
		if (event.phase != TickEvent.Phase.END || event.world.field_72995_K)
			return;
		long now = event.world.func_82737_E();
		// The values are copied because end() removes entries from ACTIVE during the loop.
		for (Session session : new ArrayList<>(ACTIVE.values())) {
			MandaEntity body = session.body;
			if (body.field_70170_p != event.world)
				continue;
			// While the owner is paused, upkeep time keeps moving forward, so no backlog is
			// charged when the pause ends.
			if (NpcSageSummonOwner.paused(session.owner)) {
				session.lastUpkeep = now;
				continue;
			}
			if (body.field_70128_L || !body.func_70089_S()
					|| session.owner.field_70170_p != body.field_70170_p || !eligible(session.owner)) {
				end(body);
				continue;
			}
			// Upkeep is 0.5 chakra per tick, charged for all elapsed ticks at once; for example,
			// 20 ticks since the last charge costs 10. A failed payment ends the summon.
			if (now > session.lastUpkeep) {
				long elapsed = now - session.lastUpkeep;
				session.lastUpkeep = now;
				if (!NpcSageSummonOwner.upkeep(session.owner, 0.5 * elapsed, "sage_manda_summon")) {
					end(body);
					continue;
				}
			}
			// A squared distance of 1024 is 32 blocks. An unmounted body farther away tries a
			// teleport near the owner at most once every 20 ticks, whether or not a spot is found.
			if (!body.mounted() && body.func_70068_e(session.owner) > 1024.0 && now >= session.relocateAt) {
				session.relocateAt = now + 20L;
				finishWrap(body);
				Vector3d teleport = AnimalPathSummons.placement(session.owner, body, session.owner.func_213303_ch(), false);
				if (teleport != null && fits(body, teleport)) {
					// The wrap is finished twice; the second call returns at once when the first
					// already ended it.
					finishWrap(body);
					body.action("idle");
					effect(body, false);
					body.func_70634_a(teleport.field_72450_a, teleport.field_72448_b, teleport.field_72449_c);
					// Velocity and both path fields are cleared so the body does not carry on
					// toward targets from its old position.
					body.func_213317_d(Vector3d.field_186680_a);
					body.followPath = null;
					body.hopWaypoint = null;
					effect(body, false);
				}
			}
		}
	}

	@SubscribeEvent
	public static void logout(PlayerEvent.PlayerLoggedOutEvent e) {
		ownerCleanup(e.getPlayer());
	}

	@SubscribeEvent
	public static void death(LivingDeathEvent e) {
		ownerCleanup(e.getEntityLiving());
	}

	@SubscribeEvent
	public static void dimension(EntityTravelToDimensionEvent e) {
		ownerCleanup(e.getEntity());
	}

	/**
	 * Sessions whose body lives in the unloading server world are ended, so no session is left
	 * pointing at an entity in a discarded world.
	 */
	@SubscribeEvent
	public static void unload(WorldEvent.Unload e) {
		if (e.getWorld().func_201670_d())
			return;
		for (Session session : new ArrayList<>(ACTIVE.values())) {
			if (session.body.field_70170_p == e.getWorld())
				end(session.body);
		}
	}

	/** Unready Mandas and the owner's own Manda are never enemies. */
	static boolean enemy(LivingEntity owner, LivingEntity target) {
		// Another owner's Manda counts as a target only once it is ready; the owner's own Manda
		// never does.
		if (target instanceof MandaEntity) {
			MandaEntity other = (MandaEntity) target;
			if (!other.ready() || owner.func_110124_au().equals(other.getOwnerUUID()))
				return false;
		}
		// After the Manda rule, a target must be non-null, alive and not invisible, and must pass
		// the NPC-owner enemy rules.
		return target != null && target.func_70089_S() && !target.func_82150_aj()
				&& NpcSageSummonOwner.enemy(owner, target);
	}

	/** The owner cannot harm its own body; a boss owner's summon follows the boss rules. */
	static boolean canDamage(MandaEntity body, DamageSource source) {
		if (NpcSageSummonOwner.isBoss(body.getOwner()))
			return NpcSageSummonOwner.canDamage(body.getOwner(), source);
		// Damage from the owner itself is refused. Sources with no living attacker pass, and
		// living attackers must pass the Yamato wood clone hostile-impact rule.
		return source != null && source.func_76346_g() != body.getOwner()
				&& (!(source.func_76346_g() instanceof LivingEntity)
						|| YamatoWoodClonePassiveSystem.isLegalHostileImpact(source.func_76346_g(), body));
	}

	/** Line of effect from the body's center height to the target's aim point. */
	private static boolean visible(MandaEntity body, LivingEntity target) {
		// Both ends of the check start from the body's position raised by MandaRig.RADIUS; the
		// target end uses the aim point with a 0.5 factor.
		return RinneganJutsuEntities.hasLineOfEffect(body.field_70170_p, body,
				body.func_213303_ch().func_72441_c(0, MandaRig.RADIUS, 0),
				MultipartCombatTargets.aimPoint(target, body.func_213303_ch().func_72441_c(0, MandaRig.RADIUS, 0), .5));
	}

	/** True when the body has room at the origin and its bounds contain no liquid. */
	static boolean fits(MandaEntity body, Vector3d origin) {
		// Collision is tested at the body's current yaw, and any liquid inside the body's bounds
		// at the origin rejects the spot.
		return SageSummonMovement.clear(body, origin, body.field_70177_z)
				&& !body.field_70170_p.func_72953_d(SageSummonMovement.bounds(body, origin, body.field_70177_z));
	}

	/**
	 * Uses the overworld game time, so wrap cooldowns stay consistent when the owner is in another
	 * dimension.
	 */
	public static long clock(LivingEntity owner) {
		return owner.func_184102_h().func_71218_a(World.field_234918_g_).func_82737_E();
	}

	public static long wrapUntil(LivingEntity owner) {
		// A missing key reads as 0, so an owner who has never wrapped is ready at once.
		return owner.getPersistentData().func_74775_l("PlayerPersisted").func_74763_f(WRAP_UNTIL);
	}

	/** Returns true when the owner's wrap cooldown has expired. */
	static boolean wrapReady(LivingEntity owner) {
		return clock(owner) >= wrapUntil(owner);
	}

	/** Puts the owner's wrap on a 60 second cooldown. */
	private static void settleWrap(MandaEntity body, LivingEntity owner) {
		// 60 * 20 = 1200 ticks, which is 60 seconds at 20 ticks per second.
		long until = clock(owner) + 60 * 20L;
		CompoundNBT persisted = owner.getPersistentData().func_74775_l("PlayerPersisted");
		persisted.func_74772_a(WRAP_UNTIL, until);
		// The compound is put back explicitly because, if PlayerPersisted did not exist, the read
		// returned a new compound that is not yet attached to the persistent data.
		owner.getPersistentData().func_218657_a("PlayerPersisted", persisted);
		body.wrapCooldown(until);
	}

	/**
	 * Builds the coil for a supported loop radius, choosing the lowest tension that
	 * stays within 256 segments and a maximum bend of 14.
	 */
	public static MandaCurve curve(Vector3d origin, float yaw, Vector3d center, double radius) {
		// Radii below three body radii (with 0.001 of slack) or above 12 are rejected, as is any
		// NaN or infinite radius.
		if (!Double.isFinite(radius) || radius < 3 * MandaRig.RADIUS - .001 || radius > 12)
			return null;
		// Raise the tension step by step until the coil fits both limits.
		for (double tension = 1; tension <= 4; tension *= 1.4) {
			MandaCurve candidate = new MandaCurve(MandaRig.entry(origin, yaw), center,
					radius, MandaRig.RADIUS, tension);
			// The segment count is the coil length minus the tail length, divided by the segment
			// length and rounded up; it must not exceed 256.
			if (!(Math.ceil((candidate.length - MandaRig.TAIL_LENGTH) / MandaRig.LENGTH) > 256.0)
					&& candidate.maximumBend(MandaRig.LENGTH) <= 14.0)
				return candidate;
		}
		return null;
	}

	/** Starts a wrap when the cooldown is over and the coil, target and space all allow it. */
	static boolean startWrap(MandaEntity body, LivingEntity owner, LivingEntity aiTarget) {
		// A wrap needs an expired cooldown, no wrap already running, and the body on the ground.
		if (!wrapReady(owner) || body.wrapping() || !body.func_233570_aj_())
			return false;
		// Look for ground up to 4 blocks above and below the body's height at the wrap point.
		Vector3d front = MandaRig.wrapPoint(body.func_213303_ch(), body.field_70177_z);
		// The ray runs from 4 blocks above to 4 blocks below the body's height at the front wrap
		// point, and is cast only if that column is loaded.
		Vector3d above = new Vector3d(front.field_72450_a, body.func_226278_cu_() + 4, front.field_72449_c);
		Vector3d below = above.func_72441_c(0, -8, 0);
		if (!AnimalPathSummons.loaded(body.field_70170_p,
				new AxisAlignedBB(above, below).func_186662_g(.1)))
			return false;
		BlockRayTraceResult ground = body.field_70170_p.func_217299_a(new RayTraceContext(above, below,
				RayTraceContext.BlockMode.COLLIDER, RayTraceContext.FluidMode.NONE, body));
		// Only an upward-facing block hit counts as ground; otherwise the coil sits at the body's
		// own height. Either way it is raised 0.04 to avoid starting inside the surface.
		Vector3d point = ground.func_216346_c() == RayTraceResult.Type.BLOCK
				&& ground.func_216354_b() == Direction.UP
						? ground.func_216347_e().func_72441_c(0, .04, 0)
						: new Vector3d(front.field_72450_a, body.func_226278_cu_() + .04, front.field_72449_c);
		// Three body radii is the smallest radius curve() accepts.
		double radius = MandaRig.RADIUS * 3;
		MandaCurve coil = curve(body.func_213303_ch(), body.field_70177_z, point, radius);
		if (coil == null)
			return false;
		// An AI wrap needs a visible enemy inside the coil's inner radius; a mounted wrap
		// requested by a rider skips the target checks.
		if (!body.mounted() && (aiTarget == null || !enemy(owner, aiTarget)
				|| !visible(body, aiTarget) || !inside(coil, aiTarget.func_174813_aQ())))
			return false;
		if (!fits(body, body.func_213303_ch()))
			return false;
		// Reserves 184 ticks of summon control through the boss runtime; if the reservation is
		// refused, no wrap starts.
		if (!SageBossCombatRuntime.reserveSummonControl(owner, 184))
			return false;
		// The rider's queued request is cleared before the wrap begins, so it cannot fire again on
		// a later tick.
		body.controls.queuedWrap = false;
		body.wrap(coil);
		return true;
	}

	private static String controlKey(MandaEntity body) {
		// The key includes this wrap's wrapId, so stuns applied by different wraps are cleared
		// separately.
		return "manda_wrap_" + body.state().func_186857_a("wrapId");
	}

	static void releaseVictims(MandaEntity body) {
		// Without a wrapId there is no control key, so there are no stuns to clear.
		if (!body.state().func_186855_b("wrapId"))
			return;
		for (LivingEntity target : body.restrained.values())
			CombatControlStatusSystem.clearFullStunFrom(body.getOwnerUUID(), target, controlKey(body));
		body.restrained.clear();
	}

	/** Releases victims and starts the cooldown; does nothing when no wrap is running. */
	static void finishWrap(MandaEntity body) {
		// Calling this when no wrap is running does nothing: the cooldown is not set and the
		// action is left alone.
		if (!body.wrapping())
			return;
		releaseVictims(body);
		Session session = ACTIVE.get(body.getOwnerUUID());
		if (session != null)
			settleWrap(body, session.owner);
		body.action("idle");
	}

	/** Box around the space enclosed by the coil. */
	static AxisAlignedBB holdBounds(MandaCurve coil) {
		// The inner radius is the coil radius minus the body's thickness. The box reaches from 0.1
		// below the coil center up through three pitches plus one body diameter.
		double inner = coil.radius - MandaRig.RADIUS;
		return new AxisAlignedBB(coil.center.field_72450_a - inner, coil.center.field_72448_b - .1,
				coil.center.field_72449_c - inner, coil.center.field_72450_a + inner,
				coil.center.field_72448_b + 3 * coil.pitch + 2 * MandaRig.RADIUS, coil.center.field_72449_c + inner);
	}

	/** True when the box reaches horizontally within the coil's inner radius. */
	static boolean inside(MandaCurve coil, AxisAlignedBB box) {
		// A cheap box overlap test runs first; then the point of the box closest to the center in
		// x/z is found by clamping. For example, center (0,0) and box x 1..2, z -1..1 give (1,0),
		// at distance 1.
		if (!holdBounds(coil).func_72326_a(box))
			return false;
		double x = Math.max(box.field_72340_a, Math.min(coil.center.field_72450_a, box.field_72336_d));
		double z = Math.max(box.field_72339_c, Math.min(coil.center.field_72449_c, box.field_72334_f));
		return Math.hypot(x - coil.center.field_72450_a, z - coil.center.field_72449_c) <= coil.radius - MandaRig.RADIUS;
	}

	private static void hold(Session session) {
		MandaEntity body = session.body;
		MandaCurve coil = body.curve();
		if (coil == null)
			return;
		int age = body.actionAge();
		// Victims are stunned for the ticks left in a 100-tick hold; a target caught at age 40 is
		// stunned for 60 ticks.
		int remaining = 100 - age;
		String key = controlKey(body);
		if (remaining > 0) {
			// Victims whose stun from this wrap has ended are dropped, so they take no more
			// squeeze damage.
			body.restrained.entrySet()
					.removeIf(entry -> !CombatControlStatusSystem.isFullyStunnedFrom(session.owner, entry.getValue(), key));
		}
		// The area effect scope is open while targets are gathered and hurt, and the
		// try-with-resources closes it even if a hit throws.
		try (JutsuEffectContext.Scope scope = JutsuEffectContext.enterArea((ServerWorld) body.field_70170_p,
				"sage_manda_summon", body.state().func_186857_a("wrapId"),
				session.owner, holdBounds(coil), coil.center, b -> inside(coil, b))) {
			for (LivingEntity target : MultipartCombatTargets.livingEntities(body.field_70170_p,
					holdBounds(coil), t -> enemy(session.owner, t))) {
				// Each part of a multipart target is tested; one part inside the coil, together
				// with line of effect, is enough.
				if (!MultipartCombatTargets.anyBounds(target, b -> inside(coil, b)) || !visible(body, target))
					continue;
				UUID id = target.func_110124_au();
				// attemptedWrap lets each target be stunned at most once per wrap. Targets that
				// are already fully stunned are skipped, and a target is recorded as restrained
				// only if the stun succeeds.
				if (remaining > 0 && !CombatControlStatusSystem.isFullyStunned(target)
						&& body.attemptedWrap.add(id) && CombatControlStatusSystem.tryFullStunFrom(session.owner,
								target, remaining, target.func_213303_ch(), key))
					body.restrained.put(id, target);
				// On squeeze ticks a restrained victim takes 10 damage while still stunned by this
				// wrap, or on the final tick regardless.
				if (MandaRules.squeeze(age) && body.restrained.containsKey(id)
						&& (remaining == 0 || CombatControlStatusSystem.isFullyStunnedFrom(session.owner, target, key)))
					damage(session, target, 10);
			}
		}
	}

	/** Runs one server tick of body, action, AI steering, and feature hooks. */
	static void tickBody(MandaEntity body) {
		if (NpcSageSummonOwner.paused(body.getOwner()))
			return;
		// A controlled body keeps no horizontal speed and keeps only downward vertical speed, so
		// it can fall but not rise.
		if (NpcSageSummonOwner.controlled(body)) {
			body.func_213317_d(
					new Vector3d(0, Math.min(0, body.func_213322_ci().field_72448_b), 0));
			return;
		}
		Session session = ACTIVE.get(body.getOwnerUUID());
		// A body with no matching session removes itself, which keeps stray bodies from acting.
		if (session == null || session.body != body) {
			body.func_70106_y();
			return;
		}
		if (session.owner.field_70170_p != body.field_70170_p || !eligible(session.owner)) {
			end(body);
			return;
		}
		if (NpcSageSummonOwner.paused(body.getOwner()))
			return;
		// Nothing else runs until the summoning entrance has finished materializing.
		body.finishSummoning();
		if (body.materializing())
			return;
		if (MountedSummonControl.tick(body))
			return;
		long now = body.field_70170_p.func_82737_E();
		body.syncRiderControls();
		// Rider input older than 6 ticks, or any input while unmounted, is zeroed so the body does
		// not keep moving on a stale key.
		if (now - body.inputTick > 6 || !body.mounted()) {
			body.strafeInput = 0;
			body.forwardInput = 0;
			body.controls.attackHeld = false;
		}
		if (body.wrapping()) {
			if (body.action().equals("wrap_loop"))
				hold(session);
			// Each wrap phase advances once its age reaches that action's duration: wrap_start
			// goes to wrap_loop, wrap_loop releases victims and goes to wrap_end, and wrap_end
			// finishes the wrap.
			if (body.actionAge() >= MandaRules.duration(body.action())) {
				switch (body.action()) {
					case "wrap_start":
						body.action("wrap_loop");
						break;
					case "wrap_loop":
						releaseVictims(body);
						body.action("wrap_end");
						break;
					case "wrap_end":
						finishWrap(body);
						break;
					default:
						break;
				}
			}
			// The body stays still for the whole wrap.
			body.func_213317_d(Vector3d.field_186680_a);
			return;
		}
		// The bite hits only on action tick 9, once per bite; the action returns to idle at tick
		// 25.
		if (body.action().equals("bite") && body.actionAge() == 9)
			bite(session);
		if (body.action().equals("bite") && body.actionAge() >= 25)
			body.action("idle");
		Vector3d direction = Vector3d.field_186680_a;
		boolean attack = body.controls.attackHeld;
		if (body.mounted() && !NpcSageSummonOwner.isBoss(body.getOwner())) {
			if (MandaRules.mobile(body.action()))
				turn(body, body.aimYaw);
			// Rider strafe and forward input are rotated into world space by the aim yaw and
			// capped at length 1, so diagonal input is not faster.
			direction = new Vector3d(body.strafeInput, 0, body.forwardInput)
					.func_178785_b((float) -Math.toRadians(body.aimYaw));
			if (direction.func_189985_c() > 1)
				direction = direction.func_72432_b();
		} else {
			// A target that is no longer an enemy, or is more than 32 blocks from the owner, is
			// dropped at once, between the 10-tick scans.
			if (body.target != null && (!enemy(session.owner, body.target) || body.target.func_70068_e(session.owner) > 1024))
				body.target = null;
			if (now >= body.targetScan) {
				body.targetScan = now + 10L;
				// The scan covers the owner's box grown by 32 and picks the nearest visible enemy
				// within 32 blocks of the owner.
				body.target = AnimalPathSummons.nearestAutomaticTarget(body.field_70170_p,
						session.owner.func_174813_aQ().func_186662_g(32), body.func_213303_ch(),
						t -> enemy(session.owner, t) && t.func_70068_e(session.owner) <= 1024,
						t -> visible(body, t));
			}
			body.target = NpcSageSummonOwner.coordinatedTarget(session.owner, body.target);
			LivingEntity destination = body.target == null ? session.owner : body.target;
			Vector3d delta = destination.func_213303_ch().func_178788_d(body.func_213303_ch()).func_216372_d(1, 0, 1);
			Vector3d coilOffset = MandaRig.wrapPoint(Vector3d.field_186680_a, 0)
					.func_216372_d(1, 0, 1);
			// Wrap alignment starts when the target's horizontal distance is within two body radii
			// of the distance from the body to its wrap point, no retry delay is pending, and the
			// wrap cooldown is over.
			boolean alignWrap = body.target != null && now >= body.wrapRetryAt && wrapReady(session.owner)
					&& Math.abs(delta.func_72433_c() - coilOffset.func_72433_c()) < MandaRig.RADIUS * 2;
			float desired = (float) Math.toDegrees(Math.atan2(-delta.field_72450_a, delta.field_72449_c));
			if (alignWrap)
				desired -= (float) Math.toDegrees(Math.atan2(-coilOffset.field_72450_a, coilOffset.field_72449_c));
			float previousYaw = body.field_70177_z;
			if (MandaRules.mobile(body.action()) && delta.func_189985_c() > .01)
				turn(body, desired);
			if (alignWrap && MandaRules.mobile(body.action()) && now >= body.enemyLastSeen) {
				// A wrap is tried only within 4 degrees of the desired yaw, and at most once per
				// 20 ticks. A failed try blocks alignment for 40 ticks.
				if (Math.abs(MathHelper.func_76142_g(desired - body.field_70177_z)) < 4F) {
					body.enemyLastSeen = now + 20L;
					if (startWrap(body, session.owner, body.target))
						return;
					body.wrapRetryAt = now + 40L;
					alignWrap = false;
				} else if (Math.abs(MathHelper.func_76142_g(body.field_70177_z - previousYaw)) < .001) {
					body.wrapRetryAt = now + 40L;
					alignWrap = false;
				}
			}
			// The bite is chosen only when not aligning for a wrap and some part of the target
			// touches the union of jaw frames with line of effect.
			attack = !alignWrap && body.target != null
					&& MultipartCombatTargets.anyBounds(body.target, biteReach(body)::func_72326_a)
					&& visible(body, body.target);
			// The body stops 20 blocks from its owner but closes to 3 blocks from a target. The
			// path is rebuilt at most every 10 ticks.
			double stop = body.target == null ? 20 : 3;
			if (!alignWrap && !attack && delta.func_72433_c() > stop) {
				if (now >= body.pathAt) {
					body.pathAt = now + 10L;
					body.followPath = body.func_70661_as().func_179680_a(destination.func_233580_cy_(), 0);
				}
				Vector3d waypoint = AnimalGroundMotion.waypoint(body.followPath, body,
						destination.func_213303_ch());
				// Speed eases off near the stop distance; for example, at 3.9 blocks from a target
				// the factor is 0.9 / 1.84 ≈ 0.49.
				direction = waypoint.func_178788_d(body.func_213303_ch()).func_216372_d(1, 0, 1).func_72432_b()
						.func_186678_a(Math.min(1, (delta.func_72433_c() - stop) / 1.8435937500000001));
			}
		}
		if (MandaRules.mobile(body.action())) {
			if (body.controls.queuedWrap) {
				body.controls.queuedWrap = false;
				if (startWrap(body, session.owner, null))
					return;
				// When the rider's queued wrap fails, the message depends on whether the body is
				// on the ground: the wrap_blocked key if it is, the wrap_grounded key if it is
				// not.
				NpcSageSummonOwner.message(session.owner, new TranslationTextComponent(body.func_233570_aj_()
						? "message.iceeramen.manda.wrap_blocked" : "message.iceeramen.manda.wrap_grounded"), true);
			}
			if (attack)
				body.action("bite");
			else if (direction.func_189985_c() > .0001 && !body.action().equals("slither"))
				body.action("slither");
			else if (direction.func_189985_c() <= .0001 && !body.action().equals("idle"))
				body.action("idle");
		}
		// Input is scaled by the same 1.84359375 used above for easing; non-mobile actions pass a
		// zero vector.
		body.integrate(MandaRules.mobile(body.action()) ? direction.func_186678_a(1.8435937500000001)
				: Vector3d.field_186680_a);
	}

	/** Turns the body toward the desired yaw in small steps, stopping at the first blocked step. */
	private static void turn(MandaEntity body, float desired) {
		// The target yaw for this tick is limited by AnimalRules.approachAngle; the turn is then
		// tried in steps of at most 0.5 degrees, so an 8-degree turn takes 16 collision checks.
		float yaw = AnimalRules.approachAngle(body.field_70177_z, desired, 0.35F, 8.0F);
		float from = body.field_70177_z;
		float delta = MathHelper.func_76142_g(yaw - from);
		int steps = Math.max(1, (int) Math.ceil(Math.abs(delta) / .5));
		for (int i = 1; i <= steps; i++) {
			float next = from + delta * i / steps;
			if (!SageSummonMovement.clear(body, body.func_213303_ch(), next))
				break;
			body.field_70177_z = next;
		}
	}

	/** Samples the jaw cube of the bite animation from ticks 6.6 through 9.0. */
	private static List<AxisAlignedBB> biteBoxes() {
		List<AxisAlignedBB> boxes = new ArrayList<>();
		// Thirteen samples run from tick 6.6 to 9.0 in steps of 0.2; the 9.001 bound keeps the
		// last sample despite floating-point drift, and each tick is divided by 20 to give
		// seconds.
		for (double tick = 6.6; tick <= 9.001; tick += .2)
			boxes.add(MandaRig.MODEL.sample("bite", tick / 20).cubeBounds().get("jaw"));
		return boxes;
	}

	/** Jaw cube in world space, grown by 0.35 and extended down to the body's feet. */
	static AxisAlignedBB biteBox(MandaEntity body, AxisAlignedBB local) {
		AxisAlignedBB box = MandaRig.worldBounds(local, body.func_213303_ch(), body.field_70177_z)
				.func_186662_g(.35);
		// Only the bottom is lowered to the body's feet, so the bite can reach targets below the
		// jaw.
		return new AxisAlignedBB(box.field_72340_a, Math.min(body.func_226278_cu_(), box.field_72338_b),
				box.field_72339_c, box.field_72336_d, box.field_72337_e, box.field_72334_f);
	}

	/** Union of every sampled jaw frame, used by movement and target selection. */
	static AxisAlignedBB biteReach(MandaEntity body) {
		AxisAlignedBB result = null;
		for (AxisAlignedBB local : BITE_BOXES) {
			AxisAlignedBB box = biteBox(body, local);
			// The result grows by union over every frame; it is null only if no frames were
			// sampled.
			result = result == null ? box : result.func_111270_a(box);
		}
		return result;
	}

	/** Hits each target touched by any jaw frame, at most once per target. */
	private static void bite(Session session) {
		MandaEntity body = session.body;
		for (LivingEntity target : MultipartCombatTargets.livingEntities(body.field_70170_p,
				biteReach(body), t -> enemy(session.owner, t))) {
			// firstHits keeps a target from being bitten twice by the same body.
			if (body.firstHits.contains(target.func_110124_au()) || !visible(body, target))
				continue;
			// Frames are tested in order, and the first one that touches the target hits it and
			// stops the loop.
			for (AxisAlignedBB local : BITE_BOXES) {
				if (!MultipartCombatTargets.anyBounds(target, biteBox(body, local)::func_72326_a))
					continue;
				body.firstHits.add(target.func_110124_au());
				damage(session, target, 30);
				break;
			}
		}
	}

	/** Ignores vanilla invulnerability for this hit, restoring it if the hit fails. */
	private static void damage(Session session, LivingEntity target, float amount) {
		int immunity = target.field_70172_ad;
		// The invulnerability timer is set to zero so that this hit lands even right after another
		// hit.
		target.field_70172_ad = 0;
		if (!ShinobiDamageFeedbackAttribution.attack(session.owner, target,
				ElementalJutsuDamage.forRequirement("sage_manda_summon", session.owner), amount)) {
			target.field_70172_ad = immunity;
		} else if (target instanceof MobEntity) {
			((MobEntity) target).func_70624_b(session.body);
			((MobEntity) target).func_70604_c(session.body);
		}
	}

	public static boolean protects(Entity rider) {
		if (rider == null || !(rider.func_184187_bx() instanceof MandaEntity))
			return false;
		MandaEntity body = (MandaEntity) rider.func_184187_bx();
		// On the client, an owner riding the body is enough; on the server, the rider must also
		// still be eligible.
		return body.ownerRiding(rider) && (body.field_70170_p.field_72995_K
				|| rider instanceof LivingEntity && eligible((LivingEntity) rider));
	}

	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void protectAttack(LivingAttackEvent e) {
		// The attack on a protected rider is handed to NpcSageSummonOwner.redirectHit, the
		// attacking mob is retargeted, and the original event is cancelled.
		if (protects(e.getEntityLiving())) {
			NpcSageSummonOwner.redirectHit(e.getEntityLiving(), e.getSource(), e.getAmount());
			redirect(e.getSource().func_76346_g(), e.getEntityLiving());
			e.setCanceled(true);
		}
	}

	/**
	 * The hurt and damage events are also cancelled for hits that reach these stages by other
	 * paths.
	 */
	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void protectHurt(LivingHurtEvent e) {
		if (protects(e.getEntityLiving())) e.setCanceled(true);
	}

	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void protectDamage(LivingDamageEvent e) {
		if (protects(e.getEntityLiving())) e.setCanceled(true);
	}

	/**
	 * Lowest priority, so the retarget applies after other handlers have set the mob's target.
	 */
	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void targetMount(LivingSetAttackTargetEvent e) {
		redirect(e.getEntityLiving(), e.getTarget());
	}

	private static void redirect(Entity attacker, LivingEntity rider) {
		if (!(attacker instanceof MobEntity) || attacker.field_70170_p.field_72995_K || !protects(rider))
			return;
		MobEntity mob = (MobEntity) attacker;
		// Only a mob whose current target is the protected rider is switched to the body the rider
		// sits on.
		if (mob.func_70638_az() == rider) {
			mob.func_70624_b((LivingEntity) rider.func_184187_bx());
			mob.func_70604_c((LivingEntity) rider.func_184187_bx());
		}
	}

	static Vector3d dismount(MandaEntity body, LivingEntity passenger) {
		// A player gets a path-based spot near the body first; other passengers, or players with
		// no such spot, use the ring search below.
		if (passenger instanceof ServerPlayerEntity) {
			Vector3d point = AnimalPathSummons.placement((ServerPlayerEntity) passenger, passenger,
					body.func_213303_ch(), true);
			if (point != null)
				return point;
		}
		for (int i = 0; i < 8; i++) {
			// Eight points, 45 degrees apart, one block above the body and one block beyond its
			// width from its position; the first safe one is returned.
			double angle = i * Math.PI / 4;
			Vector3d point = body.func_213303_ch().func_72441_c(
					Math.cos(angle) * (body.func_213311_cf() + 1), 1,
					Math.sin(angle) * (body.func_213311_cf() + 1));
			if (RinneganJutsuEntities.isSafePosition(passenger, point))
				return point;
		}
		// No safe spot around the body: fall back to the seat position.
		return MandaRig.seat(body.pose(0), body.func_213303_ch(), body.field_70177_z);
	}

	/** Smoke burst on summon and dismiss; the poof sound plays only on dismiss. */
	static void effect(MandaEntity body, boolean seal) {
		if (!(body.field_70170_p instanceof ServerWorld))
			return;
		// The burst's seal flag is 1 on summon and 0 on dismiss; the seed comes from the world's
		// random source.
		JutsuVisualBurstNetwork.send((ServerWorld) body.field_70170_p, 48, body.func_213303_ch(),
				Vector3d.func_189986_a(0, body.field_70177_z), 1, seal ? 1 : 0, body.field_70170_p.field_73012_v.nextInt(), 96);
		if (!seal) {
			SoundEvent sound = ForgeRegistries.SOUND_EVENTS.getValue(new ResourceLocation(
					"iceeramen", "animal_summon_poof"));
			// The sound plays only if the poof sound is found in the registry.
			if (sound != null)
				body.field_70170_p.func_184148_a(null, body.func_226277_ct_(), body.func_226278_cu_(),
						body.func_226281_cx_(), sound, SoundCategory.PLAYERS, 2, 1);
		}
	}
}

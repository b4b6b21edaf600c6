/*
 * Keeps one squad of Pain path bodies per eligible player, from summoning to dismissal, and routes
 * Forge events to it. cast places each role's body on free ground, charges chakra, registers the
 * squad in SQUADS and spawns the bodies. The server tick then maintains each squad in order:
 * eligibility, relocation, pruning, upkeep, reveal, target scan and combat repair. Death, logout,
 * dimension change and server stop end or relocate squads, and damage listeners scale, block or
 * redirect hits. Boss-flagged bodies are handled by PainBossEncounter instead of SQUADS.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.mcreator.iceeramen.entity.PainPathEntity;
import net.mcreator.iceeramen.systems.movement.ChakraWaterWalkSystem;
import net.mcreator.iceeramen.systems.progression.DojutsuStateSystem;
import net.mcreator.iceeramen.systems.progression.JutsuCastContext;
import net.mcreator.iceeramen.systems.progression.JutsuCombatService;
import net.mcreator.iceeramen.systems.progression.JutsuTreeSystem;
import net.mcreator.iceeramen.systems.progression.ShinobiBuildSystem;
import net.mcreator.iceeramen.systems.progression.ShinobiUnlockService;
import net.minecraft.entity.Entity;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.MobEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.SoundCategory;
import net.minecraft.util.SoundEvent;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.world.server.ServerWorld;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.server.FMLServerStoppingEvent;
import net.minecraftforge.registries.ForgeRegistries;

/** Rinnegan Six Paths orchestration: squad lifecycle, eligibility, shared combat services. */
@Mod.EventBusSubscriber(modid = "iceeramen")
public final class PainTechnique {
	/**
	 * Live player squads keyed by the owner's UUID; every removal passes the squad itself, so a
	 * stale squad can never evict a newer entry under the same key.
	 */
	private static final Map<UUID, Squad> SQUADS = new LinkedHashMap<>();

	private PainTechnique() {
	}

	/**
	 * Mutable per-owner state shared by the tick, combat helpers and event handlers; bodies maps
	 * each role to its one current body.
	 */
	public static final class Squad {
		public final UUID id;
		public LivingEntity owner;
		public boolean boss;
		/**
		 * Fixed from the owner's yaw at creation, so relocation rebuilds the formation facing the
		 * same way as the original cast.
		 */
		public final float formationYaw;
		public final EnumMap<PainRules.Role, PainPathEntity> bodies = new EnumMap<>(PainRules.Role.class);
		/**
		 * Jutsu ids this squad should no longer use; suppressed(body, id) consults it.
		 */
		public final Set<String> suppressed = new HashSet<>();
		/**
		 * Replaced wholesale on each scan rather than mutated, so readers holding the old list are
		 * never disturbed.
		 */
		public List<LivingEntity> candidates = Collections.emptyList();

		/**
		 * Starts at 0, so the first tick always scans; relocate resets it to 0 to force a fresh
		 * scan.
		 */
		long nextScan;
		/**
		 * Long.MIN_VALUE never equals a real world time, so the first tick is never skipped as a
		 * duplicate.
		 */
		long lastTick = Long.MIN_VALUE;
		boolean ended;
		boolean revealed;
		boolean relocate;
		public boolean projectileThreat;
		/**
		 * Earliest time another relocation may run; starts at 0, so the first relocation is
		 * immediate.
		 */
		long relocateAt;

		Squad(LivingEntity owner) {
			this(owner, UUID.randomUUID());
		}

		Squad(LivingEntity owner, UUID id) {
			this.id = id;
			this.owner = owner;
			this.formationYaw = owner == null ? 0F : owner.field_70177_z;
		}
	}

	/**
	 * All conditions must hold each tick, or the tick ends the squad; a null owner is simply
	 * ineligible.
	 */
	public static boolean eligible(ServerPlayerEntity owner) {
		return owner != null && owner.func_70089_S() && !owner.field_70128_L && !owner.func_175149_v()
				&& DojutsuStateSystem.isRinneganActive(owner)
				&& ShinobiUnlockService.hasUnlock(owner, "iceeramen:rinnegan_outer_path")
				&& JutsuTreeSystem.isRequirementNodeUnlocked(owner, "rinnegan_six_paths_technique");
	}

	/**
	 * Bodies resolve through their owner's UUID and any other entity through its own UUID, so a
	 * player and all of their bodies find the same squad.
	 */
	public static Squad squad(Entity entity) {
		if (entity == null)
			return null;
		if (entity instanceof PainPathEntity && ((PainPathEntity) entity).isPainBoss())
			return PainBossEncounter.squad((PainPathEntity) entity);
		UUID id = entity instanceof PainPathEntity ? ((PainPathEntity) entity).getOwnerUUID() : entity.func_110124_au();
		return SQUADS.get(id);
	}

	/**
	 * True only while the squad is live, this exact body is still the one registered for its role
	 * (a replaced copy returns false), and the owner stays eligible.
	 */
	public static boolean active(PainPathEntity body) {
		if (body.isPainBoss())
			return PainBossEncounter.active(body);
		Squad s = squad(body);
		return s != null && !s.ended && s.bodies.get(body.role()) == body && eligible((ServerPlayerEntity) s.owner);
	}

	/**
	 * Boss alliance wins: if either side belongs to a boss encounter, both must share that same
	 * encounter id. Otherwise bodies count as their owner, so an owner and their bodies, or two
	 * bodies of one owner, are allied.
	 */
	public static boolean allied(Entity left, Entity right) {
		if (left == null || right == null)
			return false;
		UUID bossA = PainBossEncounter.alliance(left);
		UUID bossB = PainBossEncounter.alliance(right);
		if (bossA != null || bossB != null)
			return bossA != null && bossA.equals(bossB);
		UUID first = left instanceof PainPathEntity ? ((PainPathEntity) left).getOwnerUUID() : left.func_110124_au();
		UUID second = right instanceof PainPathEntity ? ((PainPathEntity) right).getOwnerUUID() : right.func_110124_au();
		return first != null && first.equals(second);
	}

	/**
	 * At most one squad per owner. Every body is placed before any chakra is spent, so a placement
	 * failure costs nothing.
	 */
	public static boolean cast(JutsuCastContext context) {
		ServerPlayerEntity owner = context.getPlayer();
		if (!eligible(owner) || SQUADS.containsKey(owner.func_110124_au()))
			return false;
		Vector3d center = owner.func_233570_aj_() ? owner.func_213303_ch() : SummonGroundPlacement.aimedFeet(owner);
		if (center == null)
			return false;
		Squad squad = new Squad(owner);
		List<AxisAlignedBB> reserved = new ArrayList<>();
		// Every body gets the same reveal time, 20 ticks after the cast; the tick reads only the
		// first body's value.
		long reveal = owner.field_70170_p.func_82737_E() + 20L;
		for (PainRules.Role role : PainRules.Role.values()) {
			PainPathEntity body = new PainPathEntity(OuterPathEntities.PAIN, owner.field_70170_p);
			body.configurePath(owner, role, squad.id, reveal);
			// Roles are spaced 60 degrees apart from the owner's yaw on an 8-block circle; with
			// yaw 90, ordinal 2 aims at 210 degrees.
			double angle = Math.toRadians(owner.field_70177_z + role.ordinal() * 60);
			Vector3d point = ground(body, center.func_72441_c(Math.cos(angle) * 8, 0, Math.sin(angle) * 8), reserved);
			if (point == null)
				return false;
			body.func_70107_b(point.field_72450_a, point.field_72448_b, point.field_72449_c);
			body.field_70177_z = owner.field_70177_z;
			// Each placed body's box, grown by 0.15, is reserved so later roles cannot be placed
			// overlapping it.
			reserved.add(body.func_174813_aQ().func_186662_g(0.15));
			squad.bodies.put(role, body);
		}
		// Raw chakra is read before spending so a refund returns exactly what was deducted: before
		// minus the value after.
		double before = JutsuCombatService.getRawChakra(owner, "rinnegan_six_paths_technique");
		if (!context.spendChakra(1500.0))
			return false;
		// Registered before spawning, so end can remove it and dismiss already spawned bodies if a
		// later spawn fails.
		SQUADS.put(owner.func_110124_au(), squad);
		try {
			for (PainPathEntity body : squad.bodies.values()) {
				if (!owner.func_71121_q().func_217376_c(body)) {
					end(squad);
					RinneganCast.refund(owner,
							before - JutsuCombatService.getRawChakra(owner, "rinnegan_six_paths_technique"),
							"rinnegan_six_paths_technique");
					return false;
				}
			}
		} catch (RuntimeException failure) {
			end(squad);
			RinneganCast.refund(owner, before - JutsuCombatService.getRawChakra(owner, "rinnegan_six_paths_technique"),
					"rinnegan_six_paths_technique");
			// Cleanup and refund run before the exception is rethrown to the caller.
			throw failure;
		}
		// Cooldown applies only after every body spawned.
		context.setCooldown(12000);
		for (PainPathEntity body : squad.bodies.values())
			effect(body, true);
		return true;
	}

	/** Finds free, supported feet for the body in rings around center, avoiding reserved boxes. */
	public static Vector3d ground(LivingEntity body, Vector3d center, List<AxisAlignedBB> reserved) {
		for (int ring = 0; ring <= 6; ring++)
			for (int step = 0; step < (ring == 0 ? 1 : 12); step++) {
				double angle = step * Math.PI / 6;
				double x = center.field_72450_a + Math.cos(angle) * ring, z = center.field_72449_c + Math.sin(angle) * ring;
				for (int dy = 3; dy >= -8; dy--) {
					BlockPos block = new BlockPos(x, center.field_72448_b + dy, z);
					double y = SummonGroundPlacement.supportTop(body.field_70170_p, block,
							ChakraWaterWalkSystem.canUseWaterWalk(body));
					if (!Double.isNaN(y)) {
						// Lifts the feet slightly above the support surface.
						y += 0.01;
						Vector3d feet = new Vector3d(x, y, z);
						// The body's current box is shifted to where it would stand at these feet,
						// then tested against reserved boxes.
						AxisAlignedBB box = body.func_174813_aQ()
								.func_191194_a(feet.func_178788_d(body.func_213303_ch()));
						if (reserved.stream().noneMatch(box::func_72326_a)
								&& SummonGroundPlacement.fits(body, feet))
							return feet;
					}
				}
			}
		return null;
	}

	/**
	 * Recasting this technique while a squad exists dismisses it; returns false for other ids or
	 * with no squad.
	 */
	public static boolean dismissRecast(ServerPlayerEntity owner, String id) {
		if (!"rinnegan_six_paths_technique".equals(id))
			return false;
		Squad s = squad(owner);
		if (s == null)
			return false;
		end(s);
		return true;
	}

	public static void suppress(LivingEntity owner, String id) {
		Squad s = squad(owner);
		if (s != null)
			s.suppressed.add(id);
	}

	public static void sharedSummonEnded(LivingEntity owner, String id) {
		Squad s = squad(owner);
		if (s == null)
			return;
		suppressEndedSummon(s.suppressed, id);
	}

	/**
	 * Ending any King of Hell variant suppresses every variant, so no sibling variant can be
	 * resummoned in its place; other ids suppress only themselves.
	 */
	static void suppressEndedSummon(Set<String> suppressed, String id) {
		if (KingOfHellLifecycle.Variant.forId(id) != null) {
			for (KingOfHellLifecycle.Variant variant : KingOfHellLifecycle.Variant.values())
				suppressed.add(variant.id);
		} else {
			suppressed.add(id);
		}
	}

	/**
	 * With no squad, every id counts as suppressed.
	 */
	public static boolean suppressed(PainPathEntity body, String id) {
		Squad s = squad(body);
		return s == null || s.suppressed.contains(id);
	}

	/**
	 * PainCombat cleanup runs for boss and squad bodies alike before the split.
	 */
	public static void bodyEnded(PainPathEntity body) {
		PainCombat.cleanup(body);
		if (body.isPainBoss()) {
			PainBossEncounter.bodyEnded(body);
			return;
		}
		Squad s = squad(body);
		if (s == null)
			return;
		// Removes only if this body is still the role's entry, so an old body replaced by a
		// relocated copy cannot drop the copy.
		s.bodies.remove(body.role(), body);
		if (s.bodies.isEmpty()) {
			s.ended = true;
			SQUADS.remove(s.owner.func_110124_au(), s);
		}
	}

	/**
	 * Idempotent through ended. Bodies are dismissed from a copy so changes to the map during
	 * dismissal cannot disturb the loop.
	 */
	private static void end(Squad s) {
		if (s.ended)
			return;
		s.ended = true;
		SQUADS.remove(s.owner.func_110124_au(), s);
		for (PainPathEntity body : new ArrayList<>(s.bodies.values()))
			body.dismiss();
		s.bodies.clear();
		s.candidates = Collections.emptyList();
	}

	public static void ownerTeleported(ServerPlayerEntity owner) {
		Squad s = squad(owner);
		if (s != null)
			s.relocate = true;
	}

	/**
	 * Runs once per server tick at END, walking a copy because end removes squads from SQUADS.
	 */
	@SubscribeEvent
	public static void tick(TickEvent.ServerTickEvent event) {
		if (event.phase != TickEvent.Phase.END)
			return;
		for (Squad s : new ArrayList<>(SQUADS.values())) {
		if (!eligible((ServerPlayerEntity) s.owner)) {
			end(s);
			continue;
		}
		ServerWorld world = ((ServerPlayerEntity) s.owner).func_71121_q();
			long now = world.func_82737_E();
			// Skips a squad already processed at this world time.
			if (s.lastTick == now)
				continue;
			s.lastTick = now;
			// Relocates when flagged or when any body is in another world than the owner, at most
			// once per 20 ticks after an attempt.
			if (now >= s.relocateAt
					&& (s.relocate || s.bodies.values().stream().anyMatch(member -> member.field_70170_p != world))) {
				relocate(s);
				s.relocateAt = now + 20;
			}
			// Drops bodies that fail either of two liveness checks before upkeep is charged, so
			// upkeep counts only the remaining bodies.
			s.bodies.values().removeIf(member -> member.field_70128_L || !member.func_70089_S());
			if (s.bodies.isEmpty()) {
				end(s);
				continue;
			}
			// Failing to pay upkeep for the current body count ends the squad.
			if (!JutsuCombatService.spendModernChakraThrottled((ServerPlayerEntity) s.owner,
					PainRules.upkeep(s.bodies.size()), "rinnegan_six_paths_technique")) {
				end(s);
				continue;
			}
			// Reveal happens once for the whole squad; the Asura body also enters Asura mode if it
			// can.
			if (!s.revealed && now >= s.bodies.values().iterator().next().revealAt()) {
				s.revealed = true;
				for (PainPathEntity body : s.bodies.values()) {
					poof(body);
					if (body.role() == PainRules.Role.ASURA && body.canCast("rinnegan_asura_mode"))
						AsuraPathJutsu.castNpc(body, "rinnegan_asura_mode");
				}
			}
			// Scans every 10 ticks. 4096 is 64 times 64, the same radius the search box is grown
			// by; 576 is 24 times 24 for projectiles.
			if (now >= s.nextScan) {
				s.nextScan = now + 10;
				List<LivingEntity> found = new ArrayList<>();
				// Cleared each scan, so the threat flag reflects only projectiles found in this
				// scan.
				s.projectileThreat = false;
				for (Entity entity : world
						.func_217357_a(Entity.class, s.owner.func_174813_aQ().func_186662_g(64.0))) {
					if (entity instanceof LivingEntity) {
						LivingEntity target = (LivingEntity) entity;
						if (target.func_70068_e(s.owner) <= 4096 && !allied(s.owner, target)
								&& PainTactics.enemy(s, target) && !target.func_82150_aj())
							found.add(target);
					} else if (entity.func_70068_e(s.owner) < 576
							&& PretaJutsuProvenance.isDiscreteProjectile(entity)) {
						Entity source = PretaJutsuProvenance.responsible(entity, world);
						if (source != null && !allied(s.owner, source)
								&& JutsuRadialCombat.isHostileByCombatRelation(source, s.owner))
							s.projectileThreat = true;
					}
				}
				// Nearest targets first, keeping at most 64.
				found.sort(Comparator.comparingDouble(candidate -> candidate.func_70068_e(s.owner)));
				s.candidates = new ArrayList<>(found.subList(0, Math.min(64, found.size())));
			}
			// Runs every tick, even between scans.
			PainCombat.coordinateRepair(s);
		}
	}

	/**
	 * Bodies in the owner's world are moved in place; others are copied into the owner's world and
	 * the old entity is retired. Any body that cannot be placed or spawned leaves relocate set, so
	 * it is retried after the 20-tick delay.
	 */
	private static void relocate(Squad s) {
		List<AxisAlignedBB> reserved = new ArrayList<>();
		boolean retry = false;
		for (PainPathEntity old : new ArrayList<>(s.bodies.values())) {
			// Ongoing casts, Chibaku Tensei, a held Naraka patient and owned Asura projectiles are
			// released before moving, since they belong to the old position or entity.
			old.func_184210_p();
			PainCombat.interruptCasts(old);
			ChibakuTenseiSystem.cleanup(old);
			NarakaPathJutsu.releasePatient(old);
			AsuraProjectile.removeOwned(old);
			PainPathEntity body = old.field_70170_p == s.owner.field_70170_p ? old
					: old.copyToWorld((ServerPlayerEntity) s.owner);
			Vector3d point = ground(body,
					PainTactics.formation(s.owner.func_213303_ch(), s.formationYaw, body.role()), reserved);
			if (point == null) {
				retry = true;
				continue;
			}
			body.func_70634_a(point.field_72450_a, point.field_72448_b, point.field_72449_c);
			body.func_213317_d(Vector3d.field_186680_a);
			body.field_70143_R = 0;
			if (body != old) {
				// If the copy fails to spawn, the old body stays registered and the move is
				// retried later.
				if (!((ServerPlayerEntity) s.owner).func_71121_q().func_217376_c(body)) {
					retry = true;
					continue;
				}
				AsuraPathJutsu.relocateNpc(old, body);
				// The old body is flagged as moving worlds before it is retired, and the copy
				// replaces it under its role.
				old.movingWorld = true;
				old.func_70106_y();
				s.bodies.put(body.role(), body);
			}
			// Uses a 0.2 margin, wider than the 0.15 used at cast.
			reserved.add(body.func_174813_aQ().func_186662_g(0.2));
			// Clears return and tactical goals so bodies replan from the new spot.
			body.returnSince = -1;
			body.tacticalGoal = null;
			body.tacticalAt = 0;
		}
		// nextScan is reset so targets are rescanned next tick around the new position.
		s.relocate = retry;
		s.nextScan = 0;
	}

	/**
	 * seal picks the burst flag: 1 for the summoning seal, 0 for the reveal poof.
	 */
	public static void effect(PainPathEntity body, boolean seal) {
		JutsuVisualBurstNetwork.send((ServerWorld) body.field_70170_p, 44, body.func_213303_ch(), new Vector3d(0, 1, 0), 1F,
				seal ? 1 : 0, body.func_70681_au().nextInt(), 96.0);
	}

	/**
	 * Skips bodies outside a ServerWorld or with their flag set; a missing sound registry entry
	 * only drops the sound.
	 */
	public static void poof(PainPathEntity body) {
		if (!(body.field_70170_p instanceof ServerWorld) || body.field_70128_L)
			return;
		effect(body, false);
		SoundEvent sound = ForgeRegistries.SOUND_EVENTS
				.getValue(new ResourceLocation("iceeramen", "animal_summon_poof"));
		if (sound != null)
			body.field_70170_p.func_184148_a(null, body.func_226277_ct_(), body.func_226278_cu_(), body.func_226281_cx_(), sound,
					SoundCategory.PLAYERS, 1, 1);
	}

	/**
	 * LOWEST priority so scaling applies after other listeners set the amount; two source checks
	 * exempt some damage. A boss divides damage, so 20 with a divisor of 4 becomes 5; other bodies
	 * are scaled by both multipliers.
	 */
	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void damage(LivingHurtEvent e) {
		if (e.getEntityLiving() instanceof PainPathEntity && !e.getSource().func_151517_h()
				&& !e.getSource().func_76357_e())
			e.setAmount(
					((PainPathEntity) e.getEntityLiving()).isPainBoss()
							? e.getAmount() / (float) ((PainPathEntity) e.getEntityLiving()).bossDamageDivisor()
							: (float) (e.getAmount()
									* RinneganSummonScaling.incomingMultiplier(e.getEntityLiving(), 0.4F)
									* ShinobiBuildSystem.getIncomingDamageMultiplier(e.getEntityLiving())));
	}

	/**
	 * HIGHEST priority so the Preta guard can cancel a jutsu hit before other listeners act. It
	 * covers the owner and squad bodies, but only within 100 (10 times 10) of the guard, in the
	 * same world, against a hostile, non-allied source.
	 */
	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void defendAgainstJutsu(LivingAttackEvent e) {
		LivingEntity target = e.getEntityLiving();
		if (target.field_70170_p.field_72995_K || !ElementalJutsuDamage.isJutsuDamage(e.getSource()))
			return;
		Squad s = squad(target);
		if (s == null)
			return;
		PainPathEntity guard = s.bodies.get(PainRules.Role.PRETA);
		Entity source = e.getSource().func_76346_g();
		if (guard == null || guard.field_70170_p != target.field_70170_p || guard.func_70068_e(target) > 100
				|| source == null || allied(guard, source)
				|| !JutsuRadialCombat.isHostileByCombatRelation(source, target))
			return;
		// Absorption starts on demand; the attack is cancelled only if protection succeeds.
		if (!PretaChakraAbsorptionSystem.isActive(guard))
			PretaChakraAbsorptionSystem.startNpc(guard);
		if (PretaChakraAbsorptionSystem.tryProtectTarget(target, e.getSource()))
			e.setCanceled(true);
	}

	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void retaliation(LivingDamageEvent e) {
		if (e.getAmount() <= 0 || e.getEntityLiving().field_70170_p.field_72995_K)
			return;
		Entity attacker = e.getSource().func_76346_g();
		if (attacker instanceof PainPathEntity && e.getEntityLiving() instanceof MobEntity
				&& AnimalPathSummons.isRetaliationTarget((MobEntity) e.getEntityLiving(),
						(PainPathEntity) attacker)) {
			MobEntity victim = (MobEntity) e.getEntityLiving();
			victim.func_70604_c((PainPathEntity) attacker);
			victim.func_70624_b((PainPathEntity) attacker);
		}
	}

	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void death(LivingDeathEvent e) {
		if (e.isCanceled())
			return;
		if (e.getEntityLiving() instanceof PainPathEntity)
			((PainPathEntity) e.getEntityLiving()).dismiss();
		else if (e.getEntityLiving() instanceof ServerPlayerEntity) {
			Squad s = squad(e.getEntityLiving());
			if (s != null)
				end(s);
		}
	}

	@SubscribeEvent
	public static void logout(PlayerEvent.PlayerLoggedOutEvent e) {
		Squad s = squad(e.getPlayer());
		if (s != null)
			end(s);
	}

	@SubscribeEvent
	public static void dimension(PlayerEvent.PlayerChangedDimensionEvent e) {
		ownerTeleported((ServerPlayerEntity) e.getPlayer());
	}

	@SubscribeEvent
	public static void stop(FMLServerStoppingEvent e) {
		for (Squad s : new ArrayList<>(SQUADS.values()))
			end(s);
	}
}

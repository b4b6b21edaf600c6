/*
 * Keeps every live Pain boss encounter in one static map keyed by squad id and drives it from
 * world ticks and body callbacks. create lays out seven bodies in a hexagon with a controller at
 * the centre, or rebuilds them from saved NBT, registers the encounter and only then adds the
 * bodies to the world, ending everything if any add fails. Each server world tick rescans every
 * ten ticks to refresh the boss bar, target candidates, focus and projectile threat. Body deaths,
 * removals, chunk and world unloads and server stop all lead to end, which dismisses the bodies
 * and drops the map entry.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

import net.mcreator.iceeramen.entity.PainPathEntity;
import net.mcreator.iceeramen.entity.ShinobiNpcEntity;
import net.mcreator.iceeramen.systems.bosses.EnhancedClanBossSystem;
import net.mcreator.iceeramen.systems.dungeons.run.isolation.DungeonIsolation;
import net.mcreator.iceeramen.systems.missions.NpcJutsuCaster;
import net.mcreator.iceeramen.systems.progression.ProgressionSystem;
import net.minecraft.entity.Entity;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.MobEntity;
import net.minecraft.entity.passive.TameableEntity;
import net.minecraft.entity.player.PlayerEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.nbt.INBT;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.ChunkPos;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.util.text.StringTextComponent;
import net.minecraft.world.BossInfo;
import net.minecraft.world.server.ServerBossInfo;
import net.minecraft.world.server.ServerWorld;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.world.ChunkEvent;
import net.minecraftforge.event.world.WorldEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.server.FMLServerStoppingEvent;

/** Verifies, creates, lifetime-binds, targets, and cleans every Pain world encounter. */
@Mod.EventBusSubscriber(modid = "iceeramen")
public final class PainBossEncounter {
	/**
	 * Loops always iterate over a copy of the values, because end removes entries while they run.
	 */
	private static final Map<UUID, Encounter> ENCOUNTERS = new LinkedHashMap<>();

	/**
	 * Mutable state shared by the tick handler, the body callbacks and end; squad.id is also its
	 * key in the encounter map.
	 */
	static final class Encounter {
		final ServerWorld world;
		final Vector3d origin;
		final PainTechnique.Squad squad;
		final List<PainPathEntity> members = new ArrayList<>();
		/**
		 * UUIDs of living attackers outside the squad; enemy treats them as targets whatever their
		 * ownership.
		 */
		final Set<UUID> aggressors = new HashSet<>();
		final ServerBossInfo bar = new ServerBossInfo(
				new StringTextComponent("Seven Paths of Pain — 7 remaining"), BossInfo.Color.PURPLE,
				BossInfo.Overlay.PROGRESS);
		PainPathEntity controller;
		LivingEntity focus;
		/**
		 * Seven times the first member's maximum health, set in create; the bar shows summed
		 * current health divided by this.
		 */
		double maximum;
		/**
		 * Negative while players are nearby; otherwise the game time when the audience was first
		 * found empty.
		 */
		long absentSince = -1L;
		long nextScan;
		long nextGedoAttempt;
		boolean gedoUsed;
		boolean ended;
		/**
		 * Natural encounters confine targets and bodies to a 64-block horizontal radius around
		 * origin and checkpoint through PainWorldBoss.
		 */
		boolean natural;
		/**
		 * Read only in end, to decide whether PainWorldBoss.suspend runs before teardown.
		 */
		boolean committed;
		int level;
		int players;

		Encounter(ServerWorld world, Vector3d origin, PainPathEntity controller) {
			this(world, origin, controller, UUID.randomUUID());
		}

		/**
		 * The given id becomes the squad id, so restored encounters keep their saved key.
		 */
		Encounter(ServerWorld world, Vector3d origin, PainPathEntity controller, UUID id) {
			this.world = world;
			this.origin = origin;
			this.controller = controller;
			this.squad = new PainTechnique.Squad(controller, id);
			this.squad.boss = true;
		}
	}

	private PainBossEncounter() {
	}

	/** Starts the verified six-direction encounter; false if any member could not be created. */
	public static boolean spawn(ServerWorld world, Vector3d origin) {
		if (world == null || origin == null)
			return false;
		List<ServerPlayerEntity> players = audience(world, origin, PainBossRules.SCAN_RANGE);
		// Level comes from the levels of nearby players; the count is at least 1, so an empty
		// audience still scales as one player.
		int level = EnhancedClanBossSystem.lockedBossLevel(
				players.stream().mapToInt(ProgressionSystem::getLevel).toArray());
		return create(world, origin, level, Math.max(1, players.size()), UUID.randomUUID(), null,
				false) != null;
	}

	static Encounter create(ServerWorld world, Vector3d origin, int level, int count, UUID id,
			CompoundNBT saved, boolean natural) {
		// Rejects a non-finite origin, an unloaded or out-of-border position, or an id already in
		// use, before anything is built.
		if (origin == null || !Double.isFinite(origin.field_72450_a) || !Double.isFinite(origin.field_72448_b)
				|| !Double.isFinite(origin.field_72449_c) || !world.func_175667_e(new BlockPos(origin))
				|| !world.func_175723_af().func_177746_a(new BlockPos(origin)) || ENCOUNTERS.containsKey(id))
			return null;
		Encounter e = new Encounter(world, origin, null, id);
		e.natural = natural;
		e.level = level;
		e.players = count;
		List<AxisAlignedBB> reserved = new ArrayList<>();
		// Saved members are keyed by role; if two entries share a role, the later one wins.
		Map<Integer, CompoundNBT> remaining = new TreeMap<>();
		if (saved != null)
			for (INBT entry : saved.func_150295_c("members", 10)) {
				CompoundNBT n = (CompoundNBT) entry;
				remaining.put(n.func_74762_e("role"), n);
			}
		for (int index = 0; index < 7; ++index) {
			// When restoring, only roles present in the save are rebuilt, so a partly defeated
			// squad comes back partial.
			if (saved != null && !remaining.containsKey(index))
				continue;
			PainPathEntity body = new PainPathEntity(OuterPathEntities.PAIN, world);
			body.configureBoss(index, e.squad.id, level, count, world.func_82737_E() + 20L, natural);
			// Indexes 0 to 5 sit 60 degrees apart on an 8-block circle; index 1 lands at (4, 0,
			// about 6.93) from origin, and index 6 stands on origin.
			double angle = index * Math.PI / 3.0D;
			Vector3d formation = index == 6 ? origin
					: origin.func_72441_c(Math.cos(angle) * 8.0D, 0.0D, Math.sin(angle) * 8.0D);
			Vector3d wanted = formation;
			if (saved != null) {
				CompoundNBT n = remaining.get(index);
				body.restoreBossRuntime(n);
				wanted = new Vector3d(n.func_74769_h("x"), n.func_74769_h("y"), n.func_74769_h("z"));
			}
			// A natural encounter will not ground a saved position outside the arena; a restored
			// body then falls back to its formation slot.
			Vector3d feet = natural && !insideArena(e, wanted) ? null
					: PainTechnique.ground(body, wanted, reserved);
			if (feet == null && natural && saved != null)
				feet = PainTechnique.ground(body, formation, reserved);
			// Failing here is harmless because nothing has been registered or added to the world
			// yet.
			if (feet == null)
				return null;
			body.func_70107_b(feet.field_72450_a, feet.field_72448_b, feet.field_72449_c);
			// Bounding boxes grown by 0.15 are passed to later ground searches so bodies are not
			// placed overlapping each other.
			reserved.add(body.func_174813_aQ().func_186662_g(0.15D));
			e.members.add(body);
			if (index == 6)
				e.controller = body;
			else
				e.squad.bodies.put(body.role(), body);
		}
		// Happens when a save held no member with a role from 0 to 6.
		if (e.members.isEmpty())
			return null;
		e.maximum = 7.0D * e.members.get(0).func_110138_aP();
		// Falls back to the first member when the controller role was not restored.
		e.squad.owner = e.controller != null ? e.controller : e.members.get(0);
		e.gedoUsed = saved != null && saved.func_74767_n("gedoUsed");
		// Registered before the bodies join the world so end can tear down a half-added squad; the
		// ended check catches an encounter ended while bodies were being added.
		ENCOUNTERS.put(e.squad.id, e);
		try {
			for (PainPathEntity body : new ArrayList<>(e.members))
				if (!world.func_217376_c(body) || e.ended || body.field_70128_L) {
					end(e);
					return null;
				}
			if (saved != null && saved.func_150297_b("gedo", 10) && (e.controller == null
					|| !OuterPathJutsu.restoreBossGedo(e.controller, saved.func_74775_l("gedo")))) {
				end(e);
				return null;
			}
		} catch (RuntimeException failure) {
			end(e);
			throw failure;
		}
		// Visual effects start only after every body was added.
		for (PainPathEntity body : e.members)
			PainTechnique.effect(body, true);
		return e;
	}

	static Encounter find(UUID id) {
		return ENCOUNTERS.get(id);
	}

	static List<Encounter> naturalEncounters(ServerWorld world) {
		List<Encounter> result = new ArrayList<>();
		for (Encounter e : ENCOUNTERS.values())
			if (e.natural && e.world == world)
				result.add(e);
		return result;
	}

	public static boolean isNatural(Entity body) {
		return body instanceof PainPathEntity && ((PainPathEntity) body).isPainBoss()
				&& "pain_world_body".equals(((PainPathEntity) body).getTemplateId());
	}

	private static Encounter encounter(PainPathEntity body) {
		return body == null ? null : ENCOUNTERS.get(body.squadId());
	}

	public static PainTechnique.Squad squad(PainPathEntity body) {
		Encounter e = encounter(body);
		return e == null ? null : e.squad;
	}

	public static boolean active(PainPathEntity body) {
		Encounter e = encounter(body);
		// A body also counts as inactive once it has left the member list, even if its squad is
		// still running.
		return e != null && !e.ended && body.func_70089_S() && !body.field_70128_L && e.members.contains(body);
	}

	/**
	 * Walks up to four ownership or part-parent links to reach a Pain body; for example a Gedo
	 * part goes to its Gedo statue, then to the statue's owner. Only a boss body yields its squad
	 * id.
	 */
	public static UUID alliance(Entity entity) {
		Entity actor = entity;
		for (int depth = 0; actor != null && depth < 4; ++depth) {
			if (actor instanceof PainPathEntity)
				return ((PainPathEntity) actor).isPainBoss() ? ((PainPathEntity) actor).squadId() : null;
			if (actor instanceof AnimalSummonEntity)
				actor = ((AnimalSummonEntity) actor).getCombatOwner();
			else if (actor instanceof GedoMazoEntity)
				actor = ((GedoMazoEntity) actor).getCombatOwner();
			else if (actor instanceof KingOfHellEntity)
				actor = ((KingOfHellEntity) actor).getCombatOwner();
			else if (actor instanceof AnimalSummonPartEntity)
				actor = ((AnimalSummonPartEntity) actor).getParent();
			else if (actor instanceof GedoMazoEntity.GedoPart)
				actor = ((GedoMazoEntity.GedoPart) actor).getParent();
			else
				return null;
		}
		return null;
	}

	public static boolean enemy(PainPathEntity actor, LivingEntity target) {
		// Same-world, living, non-spectator targets only; members of the actor's own alliance are
		// never enemies.
		if (target == null || target == actor || !target.func_70089_S() || target.field_70128_L
				|| target.field_70170_p != actor.field_70170_p || target.func_175149_v())
			return false;
		UUID ownAlliance = actor.squadId();
		if (ownAlliance != null && ownAlliance.equals(alliance(target)))
			return false;
		Encounter e = encounter(actor);
		if (e == null)
			return false;
		// In natural encounters anything outside the arena radius is ignored.
		if (e.natural && !insideArena(e, target))
			return false;
		// Players are enemies unless in creative mode.
		if (target instanceof PlayerEntity)
			return !((PlayerEntity) target).func_184812_l_();
		if (e.aggressors.contains(target.func_110124_au()))
			return true;
		Entity owner = null;
		if (target instanceof PainPathEntity)
			owner = ((PainPathEntity) target).getOwner();
		else if (target instanceof AnimalSummonEntity)
			owner = ((AnimalSummonEntity) target).getCombatOwner();
		else if (target instanceof GedoMazoEntity)
			owner = ((GedoMazoEntity) target).getCombatOwner();
		else if (target instanceof KingOfHellEntity)
			owner = ((KingOfHellEntity) target).getCombatOwner();
		else if (target instanceof TameableEntity)
			owner = ((TameableEntity) target).func_70902_q();
		else if (target instanceof ShinobiNpcEntity.CustomEntity) {
			UUID id = ((ShinobiNpcEntity.CustomEntity) target).getOwnerUUID();
			if (id != null)
				owner = e.world.func_217371_b(id);
		}
		// Summons, pets and owned NPCs count when their owner is a non-spectator, non-creative
		// player.
		if (owner instanceof PlayerEntity && !owner.func_175149_v()
				&& !((PlayerEntity) owner).func_184812_l_())
			return true;
		// Other mobs become enemies only while they target something allied with this squad.
		if (target instanceof MobEntity) {
			LivingEntity victim = ((MobEntity) target).func_70638_az();
			return victim != null && actor.squadId().equals(alliance(victim));
		}
		return false;
	}

	public static void attacked(PainPathEntity body, Entity attacker) {
		Encounter e = encounter(body);
		// The checkpoint is taken even when the attacker turns out to be an ally.
		if (e != null && e.natural)
			PainWorldBoss.checkpoint(e);
		if (e == null || !(attacker instanceof LivingEntity)
				|| e.squad.id.equals(alliance(attacker)))
			return;
		e.aggressors.add(attacker.func_110124_au());
		// Only hits on the controller redirect focus; a zero nextScan forces a rescan on the next
		// tick.
		if (body == e.controller)
			e.focus = (LivingEntity) attacker;
		e.nextScan = 0L;
	}

	public static LivingEntity focus(PainPathEntity actor) {
		Encounter e = encounter(actor);
		return e == null ? null : e.focus;
	}

	private static boolean insideArena(Encounter e, Entity actor) {
		return insideArena(e, actor.func_213303_ch());
	}

	private static boolean insideArena(Encounter e, Vector3d position) {
		double x = position.field_72450_a - e.origin.field_72450_a;
		double z = position.field_72449_c - e.origin.field_72449_c;
		// Horizontal distance only, so height never takes a body out of the arena.
		return x * x + z * z <= 64.0D * 64.0D;
	}

	/** Teleports a natural-encounter body that left the arena back to its origin. */
	public static boolean returnToArena(PainPathEntity body) {
		Encounter e = encounter(body);
		if (e == null || !e.natural || insideArena(e, body))
			return false;
		// Casting, target, mount and path are cleared first so nothing carries over the teleport;
		// without ground at origin the body walks back instead.
		PainCombat.interruptCasts(body);
		body.func_70624_b(null);
		body.func_184210_p();
		body.func_70661_as().func_75499_g();
		Vector3d feet = PainTechnique.ground(body, e.origin, Collections.emptyList());
		if (feet != null) {
			body.func_213317_d(Vector3d.field_186680_a);
			body.func_70634_a(feet.field_72450_a, feet.field_72448_b, feet.field_72449_c);
		} else
			PainCombat.navigate(body, e.origin, 1.1D);
		return true;
	}

	public static boolean maySummonGedo(PainPathEntity actor) {
		Encounter e = encounter(actor);
		// active is checked first and is false when no encounter exists, so e is never
		// dereferenced as null.
		return active(actor) && actor == e.controller
				&& PainBossRules.maySummonGedo(actor.func_110143_aJ(), actor.func_110138_aP(), e.gedoUsed);
	}

	public static void gedoSpawned(PainPathEntity actor) {
		Encounter e = encounter(actor);
		if (e != null)
			e.gedoUsed = true;
	}

	public static boolean tryGedo(PainPathEntity actor, long now) {
		Encounter e = encounter(actor);
		if (e == null || !maySummonGedo(actor) || now < e.nextGedoAttempt)
			return false;
		// The retry time is stamped before casting, so a failed cast waits GEDO_RETRY ticks before
		// the next try.
		e.nextGedoAttempt = now + PainBossRules.GEDO_RETRY;
		if (!OuterPathJutsu.castNpc(actor, "rinnegan_gedo_mazo_summon"))
			return false;
		actor.charging = false;
		actor.action("", now, 0);
		return true;
	}

	/** Keeps the controller at range from its target and uses its ranged kit before melee. */
	public static void fightController(PainPathEntity body, PainTechnique.Squad squad,
			LivingEntity target, long now) {
		if (target == null) {
			body.func_70661_as().func_75499_g();
			return;
		}
		// Squared distance: the thresholds 100, 324 and 576 are 10, 18 and 24 blocks.
		double distance = body.func_70068_e(target);
		Vector3d away = body.func_213303_ch().func_178788_d(target.func_213303_ch()).func_216372_d(1.0D, 0.0D, 1.0D)
				.func_72432_b();
		// Goal point 21 blocks beyond the target along the horizontal line from target to
		// controller.
		Vector3d desired = target.func_213303_ch().func_178787_e(away.func_186678_a(21.0D));
		// Under 10 blocks it flees to shelter, or 12 blocks further away; between 10 and 18 or
		// beyond 24 it heads for the retreat goal; between 18 and 24 it holds still.
		if (distance < 100.0D) {
			Vector3d shelter = PainTactics.shelter(body, squad);
			PainCombat.navigate(body,
					shelter == null ? body.func_213303_ch().func_178787_e(away.func_186678_a(12.0D)) : shelter, 1.1D);
		} else if (distance < 324.0D || distance > 576.0D)
			PainCombat.navigate(body, PainTactics.groundGoal(body, squad, "outer_retreat", desired),
					1.1D);
		else
			body.func_70661_as().func_75499_g();
		if (now < body.actionUntil)
			return;
		// Within 24 blocks and in sight, chains are tried first, then black rods at 4 blocks or
		// more; otherwise it falls through to melee.
		if (distance <= 576.0D && body.func_70685_l(target)) {
			if (OuterPathJutsu.castNpc(body, "rinnegan_demon_statue_chains")) {
				body.actionUntil = now + 35L;
				return;
			}
			if (distance >= 16.0D && body.ready("black_rods")) {
				NpcJutsuCaster.blackRods((ServerWorld) body.field_70170_p, body, target);
				body.fixedCooldown("black_rods", 95);
				body.actionUntil = now + 30L;
				return;
			}
		}
		PainCombat.melee(body, target);
	}

	public static void bodyEnded(PainPathEntity body) {
		Encounter e = encounter(body);
		if (e == null)
			return;
		// A natural encounter whose body leaves while still alive ends whole instead of shrinking.
		if (e.natural && !e.ended && body.func_70089_S()) {
			end(e);
			return;
		}
		AnimalPathSummons.ownerCleanup(body);
		NarakaPathJutsu.ownerCleanup(body);
		OuterPathJutsu.ownerCleanup(body);
		e.members.remove(body);
		// Removing by key and value leaves the slot alone if another body holds that role.
		e.squad.bodies.remove(body.role(), body);
		if (body == e.controller)
			e.controller = null;
		if (e.natural && !e.ended)
			PainWorldBoss.checkpoint(e);
		if (e.members.isEmpty()) {
			end(e);
			return;
		}
		// Ownership moves to the first survivor once the controller is gone.
		e.squad.owner = e.controller != null ? e.controller : e.members.get(0);
	}

	private static List<ServerPlayerEntity> audience(ServerWorld world, Vector3d origin,
			double range) {
		List<ServerPlayerEntity> result = new ArrayList<>();
		// Dead, spectating and creative players are excluded, so they neither scale nor keep an
		// encounter alive.
		for (ServerPlayerEntity player : world.func_217369_A())
			if (player.func_70089_S() && !player.func_175149_v() && !player.func_184812_l_()
					&& player.func_213303_ch().func_72436_e(origin) <= range * range)
				result.add(player);
		return result;
	}

	@SubscribeEvent
	public static void tick(TickEvent.WorldTickEvent event) {
		// Runs once per tick, at END, on server worlds only.
		if (event.phase != TickEvent.Phase.END || event.world.field_72995_K)
			return;
		for (Encounter e : new ArrayList<>(ENCOUNTERS.values())) {
			if (e.world != event.world || e.ended)
				continue;
			long now = e.world.func_82737_E();
			boolean unloaded = false;
			// One member in an unloaded position is enough to end the whole encounter.
			for (PainPathEntity body : new ArrayList<>(e.members)) {
				if (!e.world.func_175667_e(body.func_233580_cy_())) {
					unloaded = true;
					break;
				}
				if (body.field_70128_L || !body.func_70089_S())
					bodyEnded(body);
				else if (!body.materializing() && !e.squad.revealed)
					PainTechnique.poof(body);
			}
			if (unloaded) {
				end(e);
				continue;
			}
			// bodyEnded above may have ended the encounter already.
			if (e.ended)
				continue;
			// members is non-empty here, because bodyEnded ends the encounter when the last member
			// goes.
			if (!e.members.get(0).materializing())
				e.squad.revealed = true;
			if (now >= e.nextScan) {
				e.nextScan = now + 10L;
				List<ServerPlayerEntity> nearby = audience(e.world, e.origin, PainBossRules.AUDIENCE_RANGE);
				List<ServerPlayerEntity> viewers = new ArrayList<>();
				// Bar viewers are chosen separately from the audience: anyone within 96 blocks
				// whom DungeonIsolation allows, creative or spectator included.
				for (ServerPlayerEntity player : e.world.func_217369_A())
					if (player.func_213303_ch().func_72436_e(e.origin) <= 96.0D * 96.0D
							&& DungeonIsolation.canReceive(player, e.origin))
						viewers.add(player);
				for (ServerPlayerEntity old : new ArrayList<>(e.bar.func_186757_c()))
					if (!viewers.contains(old))
						e.bar.func_186761_b(old);
				for (ServerPlayerEntity player : viewers)
					e.bar.func_186760_a(player);
				if (nearby.isEmpty()) {
					if (e.absentSince < 0L)
						e.absentSince = now;
				} else
					e.absentSince = -1L;
				// With ABANDON_TICKS at 1200, an empty audience lasting a minute of game time ends
				// the encounter.
				if (e.absentSince >= 0L && now - e.absentSince >= PainBossRules.ABANDON_TICKS) {
					end(e);
					continue;
				}
				PainPathEntity anchor = (PainPathEntity) e.squad.owner;
				List<LivingEntity> candidates = e.world.func_175647_a(LivingEntity.class,
						anchor.func_174813_aQ().func_186662_g(PainBossRules.SCAN_RANGE),
						t -> enemy(anchor, t) && !t.func_82150_aj()
								&& t.func_70068_e(anchor) <= PainBossRules.SCAN_RANGE
										* PainBossRules.SCAN_RANGE);
				candidates.sort(Comparator.comparingDouble(t -> t.func_70068_e(anchor)));
				// The 64 nearest enemies, closest first, are shared with the squad.
				e.squad.candidates = new ArrayList<>(candidates.subList(0, Math.min(64, candidates.size())));
				// The current focus is kept while it is still a valid enemy in range; otherwise
				// the nearest candidate replaces it.
				if (e.focus == null || !enemy(anchor, e.focus) || !e.squad.candidates.contains(e.focus))
					e.focus = candidates.isEmpty() ? null : candidates.get(0);
				e.squad.projectileThreat = false;
				// The flag is set by any discrete projectile within 24 blocks whose responsible
				// entity is an enemy.
				for (Entity projectile : e.world.func_217357_a(Entity.class,
						anchor.func_174813_aQ().func_186662_g(24.0D))) {
					if (!PretaJutsuProvenance.isDiscreteProjectile(projectile))
						continue;
					Entity source = PretaJutsuProvenance.responsible(projectile, e.world);
					if (source instanceof LivingEntity && enemy(anchor, (LivingEntity) source)) {
						e.squad.projectileThreat = true;
						break;
					}
				}
				double hp = 0.0D;
				for (PainPathEntity body : e.members)
					hp += Math.max(0.0F, body.func_110143_aJ());
				// Clamped to 0..1; with 700 maximum per body, maximum is 4900, and three bodies at
				// 500 give about 0.31.
				e.bar.func_186735_a((float) Math.max(0.0D, Math.min(1.0D, hp / e.maximum)));
				e.bar.func_186739_a(new StringTextComponent(
						"Seven Paths of Pain — " + e.members.size() + " remaining"));
			}
			PainCombat.coordinateRepair(e.squad);
			if (e.natural && now % 20L == 0L)
				PainWorldBoss.checkpoint(e);
		}
	}

	public static void unexpectedRemoval(PainPathEntity body) {
		Encounter e = encounter(body);
		if (e != null)
			end(e);
	}

	/**
	 * Repeated calls do nothing; suspend runs before the ended flag and teardown.
	 */
	static void end(Encounter e) {
		if (e.ended)
			return;
		if (e.natural && e.committed)
			PainWorldBoss.suspend(e);
		e.ended = true;
		e.squad.ended = true;
		for (PainPathEntity body : new ArrayList<>(e.members))
			body.dismiss();
		e.members.clear();
		e.squad.bodies.clear();
		e.squad.candidates = Collections.emptyList();
		e.focus = null;
		e.bar.func_201360_b();
		// Removing by key and value never drops another encounter registered under the same id.
		ENCOUNTERS.remove(e.squad.id, e);
	}

	@SubscribeEvent
	public static void chunkUnload(ChunkEvent.Unload event) {
		// Client worlds are skipped.
		if (event.getWorld().func_201670_d())
			return;
		ChunkPos chunk = event.getChunk().func_76632_l();
		for (Encounter e : new ArrayList<>(ENCOUNTERS.values()))
			if (e.world == event.getWorld())
				for (PainPathEntity body : new ArrayList<>(e.members))
					if (new ChunkPos(body.func_233580_cy_()).equals(chunk)) {
						// A single member in the unloading chunk ends the encounter; break leaves
						// that encounter's member loop.
						end(e);
						break;
					}
	}

	@SubscribeEvent
	public static void unload(WorldEvent.Unload event) {
		for (Encounter e : new ArrayList<>(ENCOUNTERS.values()))
			if (e.world == event.getWorld())
				end(e);
	}

	@SubscribeEvent
	public static void stop(FMLServerStoppingEvent event) {
		for (Encounter e : new ArrayList<>(ENCOUNTERS.values()))
			end(e);
	}
}

package net.mcreator.iceeramen.systems.story;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;
import net.mcreator.iceeramen.entity.ShinobiNpcEntity;
import net.mcreator.iceeramen.systems.missions.NpcTacticalSpacingController;
import net.mcreator.iceeramen.systems.missions.ShinobiEncounterSpawner;
import net.mcreator.iceeramen.systems.missions.ShinobiNpcTemplate;
import net.mcreator.iceeramen.systems.missions.ShinobiNpcTemplateRegistry;
import net.mcreator.iceeramen.systems.movement.ChakraClimbSystem;
import net.mcreator.iceeramen.systems.movement.ChakraWaterWalkSystem;
import net.mcreator.iceeramen.systems.progression.ProgressionSystem;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.particles.ParticleTypes;
import net.minecraft.util.DamageSource;
import net.minecraft.util.SoundCategory;
import net.minecraft.util.SoundEvents;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.util.text.StringTextComponent;
import net.minecraft.world.server.ServerWorld;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "iceeramen")
public final class JoninTrialStorySystem {
	/**
	 * Fixed trap centres as x, y, z. The array index also forms each trap's cooldown key.
	 */
	private static final double[][] RESCUE_TRAPS = {{-1490.0D, 51.0D, 35.0D}, {-1512.0D, 51.0D, 27.0D}, {-1500.0D, 51.0D, 43.0D}};
	private static final Map<UUID, Map<UUID, Float>> CAPTAIN_DAMAGE = new HashMap<>();
	private static final Map<UUID, Map<UUID, Long>> CAPTAIN_DAMAGE_TICKS = new HashMap<>();
	private static final String[] LEADERSHIP_AMBUSH_TEMPLATES = {"jonin_ambush_controller", "jonin_ambush_kg_user", "jonin_ambush_striker"};

	private static final class CaptainRuntimeState {
		@Nullable
		private UUID captainUuid;
		private final Set<UUID> minionUuids = new HashSet<>();
		/**
		 * Long.MIN_VALUE marks a tick that has not happened yet, so any real tick compares later.
		 */
		private long lastLifecycleTick = Long.MIN_VALUE;
		private long lastCaptainFallbackScanTick = Long.MIN_VALUE;
		private long nextCaptainFallbackScanTick = Long.MIN_VALUE;
		private long nextMinionReconcileTick = Long.MIN_VALUE;
	}

	private static void tickCaptainTargeting(ServerWorld world, ShinobiNpcEntity.CustomEntity captain, CaptainRuntimeState runtime) {
		if (world == null || captain == null || !captain.func_70089_S() || !isEliteCaptain(captain)) {
			return;
		}
		CompoundNBT data = captain.getPersistentData();
		long now = world.func_82737_E();
		// The stored tick keeps the evaluation to once per game tick, even if this is reached more
		// than once in the same tick.
		if (data.func_74763_f("jonin_captain_target_evaluated_tick") == now) {
			return;
		}
		data.func_74772_a("jonin_captain_target_evaluated_tick", now);
		LivingEntity current = captain.func_70638_az();
		ServerPlayerEntity currentPlayer = current instanceof ServerPlayerEntity ? (ServerPlayerEntity) current : null;
		boolean currentValid = isValidCaptainTarget(currentPlayer, captain);
		// While the current target is valid and the switch time has not come, only minions without
		// a valid target of their own are redirected.
		if (currentValid && now < data.func_74763_f("jonin_captain_target_switch_at")) {
			retargetCaptainMinions(world, captain, currentPlayer, false, runtime);
			return;
		}
		List<ServerPlayerEntity> candidates = collectCaptainTargets(world, captain);
		// With no valid player, the captain and all its minions drop their targets, and the next
		// check is still scheduled.
		if (candidates.isEmpty()) {
			captain.func_70624_b(null);
			retargetCaptainMinions(world, captain, null, true, runtime);
			scheduleCaptainTargetSwitch(captain, now, 80);
			return;
		}
		ServerPlayerEntity selected = selectCaptainTarget(captain, candidates, currentPlayer, now);
		if (selected == null) {
			return;
		}
		boolean changed = currentPlayer == null || !selected.func_110124_au().equals(currentPlayer.func_110124_au());
		captain.func_70624_b(selected);
		if (changed) {
			// The old path is cleared only on a real target change. The recorded start tick resets
			// the held time used in scoring.
			captain.func_70661_as().func_75499_g();
			data.func_74778_a("jonin_captain_target_uuid", selected.func_110124_au().toString());
			data.func_74772_a("jonin_captain_target_started_at", now);
		}
		retargetCaptainMinions(world, captain, selected, true, runtime);
		scheduleCaptainTargetSwitch(captain, now, 80);
	}

	private static List<ServerPlayerEntity> collectCaptainTargets(ServerWorld world, ShinobiNpcEntity.CustomEntity captain) {
		List<ServerPlayerEntity> candidates = new ArrayList<>();
		if (world == null || captain == null || world.func_73046_m() == null) {
			return candidates;
		}
		for (ServerPlayerEntity player : world.func_73046_m().func_184103_al().func_181057_v()) {
			if (isValidCaptainTarget(player, captain)) {
				candidates.add(player);
			}
		}
		return candidates;
	}

	// Scores each candidate by proximity, damage dealt to the captain, recency of that damage and how long the current target has been held.
	private static ServerPlayerEntity selectCaptainTarget(ShinobiNpcEntity.CustomEntity captain, List<ServerPlayerEntity> candidates,
			@Nullable ServerPlayerEntity current, long now) {
		if (captain == null || candidates == null || candidates.isEmpty()) {
			return null;
		}
		Map<UUID, Float> damage = CAPTAIN_DAMAGE.get(captain.func_110124_au());
		Map<UUID, Long> damageTicks = CAPTAIN_DAMAGE_TICKS.get(captain.func_110124_au());
		// Held time is measured from the tick the current target was first picked. After 220 ticks
		// with another candidate present, the current target gets -48 and every other candidate
		// gets +16, so the captain tends to switch.
		long heldTicks = Math.max(0L, now - captain.getPersistentData().func_74763_f("jonin_captain_target_started_at"));
		boolean shouldPushOffCurrent = current != null && candidates.size() > 1 && heldTicks >= 220L;
		ServerPlayerEntity best = null;
		double bestScore = -Double.MAX_VALUE;
		for (ServerPlayerEntity candidate : candidates) {
			UUID id = candidate.func_110124_au();
			double distance = Math.sqrt(candidate.func_70068_e(captain));
			// Proximity is worth up to 36 and falls to zero at 112.5 blocks. A player 25 blocks
			// away scores 36 - 8 = 28.
			double score = Math.max(0.0D, 36.0D - distance * 0.32D);
			if (damage != null) {
				// Damage is scored as a share of the captain's max health times 130, capped at 42.
				// For example, 20 damage against 100 max health adds 26.
				score += Math.min(42.0D,
						damage.containsKey(id) ? damage.get(id).floatValue() / Math.max(1.0F, captain.func_110138_aP()) * 130.0D : 0.0D);
			}
			if (damageTicks != null && damageTicks.containsKey(id)) {
				long age = Math.max(0L, now - damageTicks.get(id).longValue());
				if (age <= 220L) {
					// Recent damage fades linearly over 220 ticks. A hit 110 ticks ago adds 18,
					// and anything older adds nothing.
					score += 36.0D * (1.0D - age / 220.0D);
				}
			}
			if (current != null && id.equals(current.func_110124_au())) {
				score += shouldPushOffCurrent ? -48.0D : 10.0D;
			} else if (shouldPushOffCurrent) {
				score += 16.0D;
			}
			// The 0-10 random jitter breaks near-ties, so equal candidates do not always resolve
			// to list order.
			score += captain.func_70681_au().nextDouble() * 10.0D;
			if (score > bestScore) {
				bestScore = score;
				best = candidate;
			}
		}
		return best;
	}

	private static void retargetCaptainMinions(ServerWorld world, ShinobiNpcEntity.CustomEntity captain, @Nullable ServerPlayerEntity target,
			boolean force, CaptainRuntimeState runtime) {
		if (world == null || captain == null || runtime == null) {
			return;
		}
		for (ShinobiNpcEntity.CustomEntity minion : resolveCaptainMinions(world, captain, runtime)) {
			LivingEntity current = minion.func_70638_az();
			ServerPlayerEntity currentPlayer = current instanceof ServerPlayerEntity ? (ServerPlayerEntity) current : null;
			// A null target clears every minion, whatever the force flag.
			if (target == null) {
				minion.func_70624_b(null);
				continue;
			}
			if (!force && isValidCaptainTarget(currentPlayer, captain)) {
				continue;
			}
			minion.func_70624_b(target);
			minion.func_70661_as().func_75499_g();
		}
	}

	private static void scheduleCaptainTargetSwitch(ShinobiNpcEntity.CustomEntity captain, long now, int minimumTicks) {
		if (captain == null) {
			return;
		}
		int base = Math.max(1, minimumTicks);
		// The next switch check lands between base and base + 60 ticks. With 80 that is 80-140
		// ticks.
		captain.getPersistentData().func_74772_a("jonin_captain_target_switch_at", now + base + captain.func_70681_au().nextInt(61));
	}

	private static void spawnLeadershipTrainees(ServerPlayerEntity player) {
		spawnLeadershipTrainees(player, new OwnedStoryNpcs(player));
	}

	private static void spawnLeadershipTrainees(ServerPlayerEntity player, OwnedStoryNpcs ownedNpcs) {
		if (!(player.field_70170_p instanceof ServerWorld)) {
			return;
		}
		ServerWorld world = (ServerWorld) player.field_70170_p;
		String team = "jonin_trainees_" + player.func_110124_au();
		// Trainees are three levels below the player but never below level 22.
		int level = Math.max(22, ProgressionSystem.getLevel(player) - 3);
		int skinOffset = LEADERSHIP_TRAINEE_SKINS.length <= 0 ? 0 : player.func_70681_au().nextInt(LEADERSHIP_TRAINEE_SKINS.length);
		for (int i = 0; i < 3; i++) {
			Vector3d look = player.func_70040_Z();
			double sideX = -look.field_72449_c;
			double sideZ = look.field_72450_a;
			// Trainees stand 2 blocks behind the player along the look direction. They are spread
			// -2, 0 and +2 blocks along the perpendicular (-z, x).
			ShinobiNpcEntity.CustomEntity trainee = spawnNpcNear(world, player, "jonin_trial_trainee", level, "jonin_leadership_trainee",
					player.func_226277_ct_() - look.field_72450_a * 2.0D + sideX * (i - 1) * 2.0D, player.func_226278_cu_(),
					player.func_226281_cx_() - look.field_72449_c * 2.0D + sideZ * (i - 1) * 2.0D, team);
			if (trainee != null) {
				trainee.getPersistentData().func_74778_a("iceeramen_jonin_role", "leadership_trainee");
				trainee.getPersistentData().func_74768_a("jonin_trainee_slot", i + 1);
				trainee.setSkinPath(LEADERSHIP_TRAINEE_SKINS[(skinOffset + i) % LEADERSHIP_TRAINEE_SKINS.length]);
				ownedNpcs.add(trainee);
			}
		}
	}

	private static void spawnAmbushWave(ServerPlayerEntity player, int requested, OwnedStoryNpcs ownedNpcs) {
		if (!(player.field_70170_p instanceof ServerWorld)) {
			return;
		}
		// At most 3 owned ambushers exist at once. The requested count is clamped to the free room
		// and never goes below zero.
		int room = Math.max(0, 3 - countOwnedNpcs(ownedNpcs, "jonin_leadership_ambush"));
		int count = Math.min(Math.max(0, requested), room);
		ServerWorld world = (ServerWorld) player.field_70170_p;
		String team = "jonin_ambush_" + player.func_110124_au();
		int level = Math.max(25, ProgressionSystem.getLevel(player));
		CompoundNBT root = getStoryRoot(player);
		CompoundNBT trial = getTrial(root);
		int sequence = Math.max(0, trial.func_74762_e("ambush_spawn_index"));
		int offset = getLeadershipAmbushTemplateOffset(player, trial);
		boolean sequenceChanged = false;
		for (int i = 0; i < count; i++) {
			// Templates rotate from the stored offset. With offset 2 and sequence 0, 1, 2 the
			// picks are indexes 2, 0, 1.
			String templateId = LEADERSHIP_AMBUSH_TEMPLATES[Math.floorMod(offset + sequence, LEADERSHIP_AMBUSH_TEMPLATES.length)];
			ShinobiNpcTemplate template = ShinobiNpcTemplateRegistry.get(templateId);
			ShinobiNpcEntity.CustomEntity npc = ShinobiEncounterSpawner.spawnNear(world, player, template, level, "jonin_leadership_ambush");
			if (npc != null) {
				// The sequence advances only on a successful spawn, so a failed spawn retries the
				// same template.
				sequence++;
				sequenceChanged = true;
				npc.setEncounterTeamId(team);
				npc.getPersistentData().func_74778_a("iceeramen_jonin_role", "leadership_ambush");
				ownedNpcs.add(npc);
				LivingEntity target = StoryNpcTacticalCoordinator.selectJoninTarget(player, npc);
				npc.func_70624_b(target == null ? bestLeadershipTarget(player, npc, ownedNpcs) : target);
			}
		}
		// The trial compound is written back into the story root only when the sequence moved.
		if (sequenceChanged) {
			trial.func_74768_a("ambush_spawn_index", sequence);
			root.func_218657_a("jonin_trial", trial);
		}
	}

	private static int leadershipAmbushActiveCap(int kills) {
		// Kills 0-3 allow 1 active ambusher, 4-7 allow 2, and 8 or more allow 3.
		return Math.max(1, Math.min(3, 1 + Math.max(0, kills) / 4));
	}

	private static void resetLeadershipAmbushTemplateSequence(ServerPlayerEntity player, CompoundNBT trial) {
		if (trial == null) {
			return;
		}
		trial.func_74768_a("ambush_spawn_index", 0);
		// The random start offset makes each new sequence begin at a different template.
		trial.func_74768_a("ambush_template_offset", player == null ? 0 : player.func_70681_au().nextInt(Math.max(1, LEADERSHIP_AMBUSH_TEMPLATES.length)));
	}

	private static int getLeadershipAmbushTemplateOffset(ServerPlayerEntity player, CompoundNBT trial) {
		if (trial == null) {
			return 0;
		}
		// The offset is set lazily the first time it is needed. floorMod keeps a stored negative
		// or oversized value in range.
		if (!trial.func_74764_b("ambush_template_offset")) {
			resetLeadershipAmbushTemplateSequence(player, trial);
		}
		return Math.floorMod(trial.func_74762_e("ambush_template_offset"), Math.max(1, LEADERSHIP_AMBUSH_TEMPLATES.length));
	}

	private static void tickRescueNpcBehavior(ServerPlayerEntity player, OwnedStoryNpcs ownedNpcs) {
		if (!(player.field_70170_p instanceof ServerWorld)) {
			return;
		}
		AxisAlignedBB box = new AxisAlignedBB(player.func_233580_cy_()).func_186662_g(128.0D);
		for (ShinobiNpcEntity.CustomEntity npc : ownedNpcs.all()) {
			if (!box.func_72326_a(npc.func_174813_aQ())) {
				continue;
			}
			if ("jonin_rescue_comrade".equals(npc.getEncounterType())) {
				LivingEntity enemy = nearestOwnedEnemy(ownedNpcs, npc, "jonin_rescue_guard", "jonin_rescue_tracker", 32.0D);
				npc.func_70624_b(enemy);
				double distanceSq = npc.func_70068_e(player);
				// Comrades hurry at 1.72 when more than 18 blocks away (324 = 18²). They stop
				// following within 4 blocks (16 = 4²).
				double speed = distanceSq > 324.0D ? 1.72D : 1.46D;
				// Climbing or water walking is tried first, and normal pathing is only the
				// fallback.
				if (distanceSq > 16.0D && !applyStoryAllyMobility(npc, player, speed)) {
					npc.func_70661_as().func_75497_a(player, speed);
				}
				continue;
			}
			if ("jonin_rescue_tracker".equals(npc.getEncounterType())) {
				LivingEntity target = StoryNpcTacticalCoordinator.selectJoninTarget(player, npc);
				npc.func_70624_b(target);
				if (target != null) {
					StoryNpcTacticalCoordinator.applyJoninMovement(player, npc, target);
				}
			} else if ("jonin_rescue_guard".equals(npc.getEncounterType())) {
				LivingEntity target = StoryNpcTacticalCoordinator.selectJoninTarget(player, npc);
				npc.func_70624_b(target);
				if (target != null) {
					StoryNpcTacticalCoordinator.applyJoninMovement(player, npc, target);
				}
			}
		}
	}

	private static void tickRescueTraps(ServerPlayerEntity player, CompoundNBT trial) {
		if (!(player.field_70170_p instanceof ServerWorld)) {
			return;
		}
		ServerWorld world = (ServerWorld) player.field_70170_p;
		long now = world.func_82737_E();
		for (int i = 0; i < RESCUE_TRAPS.length; i++) {
			String key = "rescue_trap_" + i + "_until";
			// A trap on cooldown is skipped. The cooldown is set only when it hit someone, so an
			// untriggered trap is checked again every tick.
			if (trial.func_74763_f(key) > now) {
				continue;
			}
			double x = RESCUE_TRAPS[i][0];
			double y = RESCUE_TRAPS[i][1];
			double z = RESCUE_TRAPS[i][2];
			// The trigger box is 4.4 blocks wide and reaches from 1 below to 3 above the trap
			// centre.
			AxisAlignedBB box = new AxisAlignedBB(x - 2.2D, y - 1.0D, z - 2.2D, x + 2.2D, y + 3.0D, z + 2.2D);
			boolean triggered = false;
			for (LivingEntity target : world.func_175647_a(LivingEntity.class, box,
					entity -> entity == player || (entity instanceof ShinobiNpcEntity.CustomEntity
							&& player.func_110124_au().equals(((ShinobiNpcEntity.CustomEntity) entity).getOwnerUUID())
							&& "jonin_rescue_comrade".equals(((ShinobiNpcEntity.CustomEntity) entity).getEncounterType())))) {
				if (!target.func_70089_S()) {
					continue;
				}
				// The player takes 3 damage and an escorted comrade takes 5.
				target.func_70097_a(DamageSource.field_76376_m, target == player ? 3.0F : 5.0F);
				triggered = true;
			}
			if (triggered) {
				trial.func_74772_a(key, now + 100L);
				world.func_195598_a(ParticleTypes.field_197601_L, x, y + 0.2D, z, 22, 1.1D, 0.08D, 1.1D, 0.035D);
				world.func_184133_a(null, new BlockPos(x, y, z), SoundEvents.field_187907_gg, SoundCategory.HOSTILE, 0.65F, 0.8F);
				player.func_146105_b(new StringTextComponent("Trap triggered! Keep your rescued comrades clear of the marked paths."), true);
			}
		}
	}

	private static List<ShinobiNpcEntity.CustomEntity> tickLeadershipNpcBehavior(ServerPlayerEntity player, CompoundNBT trial, OwnedStoryNpcs ownedNpcs) {
		List<ShinobiNpcEntity.CustomEntity> trainees = new ArrayList<>();
		if (!(player.field_70170_p instanceof ServerWorld)) {
			return trainees;
		}
		String command = normalizeCommand(trial.func_74779_i("squad_command"));
		AxisAlignedBB box = new AxisAlignedBB(player.func_233580_cy_()).func_186662_g(144.0D);
		for (ShinobiNpcEntity.CustomEntity npc : ownedNpcs.all()) {
			if (!box.func_72326_a(npc.func_174813_aQ())) {
				continue;
			}
			if ("jonin_leadership_trainee".equals(npc.getEncounterType())) {
				if (npc.func_70089_S()) {
					trainees.add(npc);
				}
				tickTraineeCommand(player, trial, command, npc, ownedNpcs);
			} else if ("jonin_leadership_ambush".equals(npc.getEncounterType())) {
				LivingEntity target = StoryNpcTacticalCoordinator.selectJoninTarget(player, npc);
				if (target == null) {
					target = bestLeadershipTarget(player, npc, ownedNpcs);
				}
				npc.func_70624_b(target);
				if (target != null) {
					StoryNpcTacticalCoordinator.applyJoninMovement(player, npc, target);
				}
			}
		}
		// Trainees that died while running their command tick are dropped before the list is
		// returned.
		for (int i = trainees.size() - 1; i >= 0; i--) {
			if (!trainees.get(i).func_70089_S()) {
				trainees.remove(i);
			}
		}
		return trainees;
	}

	private static void tickTraineeCommand(ServerPlayerEntity player, CompoundNBT trial, String command, ShinobiNpcEntity.CustomEntity npc,
			OwnedStoryNpcs ownedNpcs) {
		// The enemy is the nearest owned ambusher within 34 blocks. Regen is applied before the
		// command so it runs under every command.
		LivingEntity enemy = nearestOwnedEnemy(ownedNpcs, npc, "jonin_leadership_ambush", "", 34.0D);
		tickTraineeHealthRegen(npc, enemy);
		if ("RETREAT".equals(command)) {
			npc.func_70624_b(null);
			if (!applyStoryAllyMobility(npc, player, 1.72D)) {
				npc.func_70661_as().func_75497_a(player, 1.72D);
			}
			tryRetreatChakraJumpToLeader(player, npc);
		} else if ("ATTACK".equals(command)) {
			npc.func_70624_b(enemy);
			if (enemy != null) {
				if (applyStoryAllyMobility(npc, enemy, 1.18D)) {
					return;
				}
				if (!NpcTacticalSpacingController.applyCombatMovement(npc, enemy, 1.18D)) {
					// Beyond 14 blocks the chase speed rises from 1.16 to 1.36.
					npc.func_70661_as().func_75497_a(enemy, npc.func_70068_e(enemy) > 196.0D ? 1.36D : 1.16D);
				}
			}
		} else {
			// Without an explicit command, trainees engage only within 18 blocks and chase only
			// within 14 blocks (196 = 14²). Otherwise they regroup on the player.
			npc.func_70624_b(enemy != null && npc.func_70068_e(enemy) <= 324.0D ? enemy : null);
			if (enemy != null && npc.func_70068_e(enemy) <= 196.0D && applyStoryAllyMobility(npc, enemy, 1.08D)) {
				return;
			}
			if (enemy != null && npc.func_70068_e(enemy) <= 196.0D && NpcTacticalSpacingController.applyCombatMovement(npc, enemy, 1.08D)) {
				return;
			}
			double regroupSpeed = npc.func_70068_e(player) > 324.0D ? 1.72D : 1.46D;
			if (applyStoryAllyMobility(npc, player, regroupSpeed)) {
				return;
			}
			if (NpcTacticalSpacingController.applyRegroupMovement(npc, player, regroupSpeed)) {
				return;
			}
			// Plain pathing starts only beyond 7 blocks (49 = 7²), so trainees do not crowd the
			// player.
			if (npc.func_70068_e(player) > 49.0D) {
				npc.func_70661_as().func_75497_a(player, regroupSpeed);
			}
		}
	}

	private static boolean applyStoryAllyMobility(ShinobiNpcEntity.CustomEntity npc, LivingEntity target, double speed) {
		if (npc == null || target == null || !npc.func_70089_S() || !target.func_70089_S()) {
			return false;
		}
		// Climbing has priority over water walking. A false result tells the caller to move the
		// NPC itself.
		if (ChakraClimbSystem.prioritizeNpcClimbTowardTarget(npc, target, speed)) {
			return true;
		}
		return ChakraWaterWalkSystem.prioritizeNpcWaterWalkTowardTarget(npc, target, speed);
	}
}

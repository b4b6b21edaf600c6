package net.mcreator.iceeramen.systems.story;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;
import net.mcreator.iceeramen.entity.ShinobiNpcEntity;
import net.mcreator.iceeramen.systems.missions.ShinobiNpcWorldIndex;
import net.mcreator.iceeramen.systems.progression.ShinobiBuildSystem;
import net.mcreator.iceeramen.systems.squad.SquadHudSyncState;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.nbt.ListNBT;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.world.server.ServerWorld;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "iceeramen")
public final class JoninTrialStorySystem {
	private static SquadHudSyncState createLeadershipSquadHudState(CompoundNBT trial, String stage,
			List<ShinobiNpcEntity.CustomEntity> trainees) {
		// Trainees are shown only in these two stages. In any other stage all three slots stay as
		// dead placeholders.
		boolean active = "LEADERSHIP_TRAVEL".equals(stage)
				|| "LEADERSHIP_AMBUSH_ACTIVE".equals(stage);
		SquadHudSyncState.Slot[] slots = new SquadHudSyncState.Slot[3];
		// Placeholders are dead with 0 of 1 health, so empty slots render the same way as in the
		// snapshot.
		for (int index = 0; index < slots.length; index++)
			slots[index] = SquadHudSyncState.Slot.trainee(false, 0.0f, 1.0f);
		int aliveCount = 0;
		if (active && trainees != null && !trainees.isEmpty()) {
			// The list is copied so the caller's list is not reordered.
			List<ShinobiNpcEntity.CustomEntity> sorted = new ArrayList<>(trainees);
			Collections.sort(sorted, new Comparator<ShinobiNpcEntity.CustomEntity>() {
				@Override
				public int compare(ShinobiNpcEntity.CustomEntity first, ShinobiNpcEntity.CustomEntity second) {
					int firstSlot = first.getPersistentData().func_74762_e("jonin_trainee_slot");
					int secondSlot = second.getPersistentData().func_74762_e("jonin_trainee_slot");
					// Sorts by stored slot, then by func_145782_y, so the reassignment below is
					// repeatable for the same set of trainees.
					if (firstSlot != secondSlot)
						return firstSlot - secondSlot;
					return first.func_145782_y() - second.func_145782_y();
				}
			});
			// index 0 is unused; slots are numbered 1 to 3
			boolean[] usedSlots = new boolean[4];
			for (ShinobiNpcEntity.CustomEntity trainee : sorted) {
				if (trainee == null || !trainee.func_70089_S())
					continue;
				int slot = trainee.getPersistentData().func_74762_e("jonin_trainee_slot");
				// A slot outside 1 to 3, or one already claimed by an earlier trainee in sort
				// order, is moved to the lowest free slot. Because the sort is ascending, a stored
				// slot of 0 is handled first. For example, stored slots 0, 1 and 2 end up as 1, 2
				// and 3.
				if (slot <= 0 || slot > 3 || usedSlots[slot])
					slot = firstOpenTraineeSlot(usedSlots);
				// Reached when all three slots are taken, so any fourth trainee is left off the
				// HUD.
				if (slot <= 0 || slot > 3)
					continue;
				usedSlots[slot] = true;
				// A max of at least 1, with health clamped into 0 to max, keeps the HUD ratio
				// within bounds.
				float maxHealth = Math.max(1.0f, trainee.func_110138_aP());
				float health = Math.max(0.0f, Math.min(maxHealth, trainee.func_110143_aJ()));
				slots[slot - 1] = SquadHudSyncState.Slot.trainee(true, health, maxHealth);
				aliveCount++;
			}
		}
		// A null trial reads as FOLLOW. The alive count is forced to 0 while the trial is
		// inactive.
		return SquadHudSyncState.leadership(active, normalizeCommand(trial == null ? "" : trial.func_74779_i("squad_command")),
				active ? aliveCount : 0, 2, slots);
	}

	private static void addLeadershipTraineeHealthSnapshot(CompoundNBT snapshot, List<ShinobiNpcEntity.CustomEntity> trainees) {
		ListNBT entries = new ListNBT();
		if (snapshot == null)
			return;
		// A null list is treated as empty, and it still produces three placeholder entries.
		List<ShinobiNpcEntity.CustomEntity> sortedTrainees = trainees == null ? new ArrayList<>() : new ArrayList<>(trainees);
		Collections.sort(sortedTrainees, new Comparator<ShinobiNpcEntity.CustomEntity>() {
			@Override
			public int compare(ShinobiNpcEntity.CustomEntity first, ShinobiNpcEntity.CustomEntity second) {
				int firstSlot = first.getPersistentData().func_74762_e("jonin_trainee_slot");
				int secondSlot = second.getPersistentData().func_74762_e("jonin_trainee_slot");
				if (firstSlot != secondSlot)
					return firstSlot - secondSlot;
				return first.func_145782_y() - second.func_145782_y();
			}
		});
		boolean[] usedSlots = new boolean[4];
		for (ShinobiNpcEntity.CustomEntity trainee : sortedTrainees) {
			int slot = trainee.getPersistentData().func_74762_e("jonin_trainee_slot");
			// Same slot rule as the HUD. Here trainees that fail func_70089_S still claim their
			// slot, and they are reported with zero health.
			if (slot <= 0 || slot > 3 || usedSlots[slot])
				slot = firstOpenTraineeSlot(usedSlots);
			if (slot <= 0 || slot > 3)
				continue;
			usedSlots[slot] = true;
			entries.add(traineeHealthEntry(slot, trainee.func_70089_S(), trainee.func_110143_aJ(), trainee.func_110138_aP()));
		}
		// empty slots are reported as dead placeholders
		for (int slot = 1; slot <= 3; slot++)
			if (!usedSlots[slot])
				entries.add(traineeHealthEntry(slot, false, 0.0f, 1.0f));
		// Each slot from 1 to 3 is used at most once, and every unused slot gets a placeholder, so
		// the list always holds exactly three entries.
		snapshot.func_218657_a("trainee_health", entries);
	}

	private static List<ShinobiNpcEntity.CustomEntity> collectLeadershipTrainees(ServerPlayerEntity player) {
		// Each call builds a new OwnedStoryNpcs, so its cached scan is not shared with other
		// callers.
		return collectLeadershipTrainees(new OwnedStoryNpcs(player));
	}

	private static List<ShinobiNpcEntity.CustomEntity> collectLeadershipTrainees(OwnedStoryNpcs ownedNpcs) {
		List<ShinobiNpcEntity.CustomEntity> trainees = new ArrayList<>();
		if (ownedNpcs == null)
			return trainees;
		// all() only scans a 192 radius, so this 144 box narrows that set. The box is null only
		// when there is no owner, and in that case all() is empty anyway.
		AxisAlignedBB box = ownedNpcs.aroundOwner(144.0);
		for (ShinobiNpcEntity.CustomEntity npc : ownedNpcs.all()) {
			if (!npc.func_70089_S() || box == null || !box.func_72326_a(npc.func_174813_aQ()))
				continue;
			if ("jonin_leadership_trainee".equals(npc.getEncounterType()))
				trainees.add(npc);
		}
		return trainees;
	}

	private static int firstOpenTraineeSlot(boolean[] usedSlots) {
		if (usedSlots == null)
			return -1;
		// Starts at 1 because index 0 is unused. Returns -1 once slots 1 to 3 are all taken.
		for (int slot = 1; slot < usedSlots.length; slot++) {
			if (!usedSlots[slot])
				return slot;
		}
		return -1;
	}

	private static CompoundNBT traineeHealthEntry(int slot, boolean alive, float health, float maxHealth) {
		CompoundNBT entry = new CompoundNBT();
		// A max of at least 1 keeps the percent division defined when max health is zero or
		// negative.
		float safeMax = Math.max(1.0f, maxHealth);
		float safeHealth = alive ? Math.max(0.0f, Math.min(safeMax, health)) : 0.0f;
		// Slot and label never go below 1, so a bad slot becomes "T1".
		entry.func_74768_a("slot", Math.max(1, slot));
		entry.func_74778_a("label", "T" + Math.max(1, slot));
		entry.func_74757_a("alive", alive);
		entry.func_74776_a("health", safeHealth);
		entry.func_74776_a("max_health", safeMax);
		// Percent is clamped to 0 to 100. For example, health 15 with max 20 gives 75, and a dead
		// entry always gives 0.
		entry.func_74768_a("percent", Math.max(0, Math.min(100, Math.round((safeHealth / safeMax) * 100.0f))));
		return entry;
	}

	private static void addTravelSnapshot(ServerPlayerEntity player, CompoundNBT trial, String stage, CompoundNBT snapshot) {
		double targetX = 0.0;
		double targetZ = 0.0;
		String label = "";
		boolean active = false;
		if ("INVESTIGATION_ACTIVE".equals(stage)) {
			ClueDefinition clue = currentClue(trial);
			targetX = clue.x;
			targetZ = clue.z;
			label = clue.label;
			active = true;
		} else if ("INVESTIGATION_REPORT_READY".equals(stage)) {
			targetX = -648.0;
			targetZ = -1234.0;
			label = "Hidden Cave";
			active = true;
		} else if ("RESCUE_TRAVEL".equals(stage)) {
			targetX = -1501.0;
			targetZ = 30.0;
			label = "Captured Comrades";
			active = true;
		} else if ("RESCUE_RETURN".equals(stage)) {
			targetX = -648.0;
			targetZ = -1234.0;
			label = "Return to Cave";
			active = true;
		} else if ("ELITE_HUNT".equals(stage) && !trial.func_74767_n("jonin_captain_area_reached")) {
			targetX = -1782.0;
			targetZ = -729.0;
			label = "Missing-Nin Captain";
			active = true;
		} else if ("LEADERSHIP_TRAVEL".equals(stage)) {
			targetX = -66.0;
			targetZ = 2583.0;
			label = "Port Town Route";
			active = true;
		}
		snapshot.func_74757_a("travel_hud", active);
		snapshot.func_74778_a("travel_label", label);
		snapshot.func_74780_a("target_x", targetX);
		snapshot.func_74780_a("target_z", targetZ);
		// Distance is 0 when there is no player or no travel target.
		snapshot.func_74780_a("target_distance", player == null || !active ? 0.0 : Math.sqrt(distanceSq(player, targetX, targetZ)));
	}

	private static CompoundNBT getStoryRoot(ServerPlayerEntity player) {
		CompoundNBT data = ShinobiBuildSystem.getData(player);
		CompoundNBT root = data.func_74775_l("story");
		// The compound is attached only when the key is absent, so writes to the returned root are
		// kept in the player data.
		if (!data.func_74764_b("story"))
			data.func_218657_a("story", root);
		return root;
	}

	private static CompoundNBT getTrial(CompoundNBT root) {
		CompoundNBT trial = root.func_74775_l("jonin_trial");
		// Same attach-if-absent rule as the story root. A trial with no stage starts as LOCKED.
		if (!root.func_74764_b("jonin_trial"))
			root.func_218657_a("jonin_trial", trial);
		if (!trial.func_74764_b("stage"))
			trial.func_74778_a("stage", "LOCKED");
		return trial;
	}

	private static void setStage(CompoundNBT trial, String stage) {
		if (trial != null) trial.func_74778_a("stage", normalizeStage(stage));
	}

	/**
	 * A null or unrecognised stage is stored as LOCKED. A new stage must be added here, in
	 * stageLabel and in statusText, or it will be reset.
	 */
	private static String normalizeStage(String stage) {
		if (!"INVESTIGATION_READY".equals(stage) && !"INVESTIGATION_ACTIVE".equals(stage)
				&& !"INVESTIGATION_REPORT_READY".equals(stage) && !"RESCUE_READY".equals(stage)
				&& !"RESCUE_TRAVEL".equals(stage) && !"RESCUE_ACTIVE".equals(stage) && !"RESCUE_RETURN".equals(stage)
				&& !"ELITE_READY".equals(stage) && !"ELITE_HUNT".equals(stage) && !"ELITE_TURN_IN_READY".equals(stage)
				&& !"LEADERSHIP_READY".equals(stage) && !"LEADERSHIP_TRAVEL".equals(stage)
				&& !"LEADERSHIP_AMBUSH_ACTIVE".equals(stage) && !"LEADERSHIP_REPORT_READY".equals(stage)
				&& !"COMPLETE".equals(stage))
			return "LOCKED";
		return stage;
	}

	/**
	 * Null or unknown commands fall back to FOLLOW.
	 */
	private static String normalizeCommand(String command) {
		return "ATTACK".equals(command) || "RETREAT".equals(command) ? command : "FOLLOW";
	}

	private static String commandLabel(String command) {
		if ("ATTACK".equals(command)) return "Attack";
		if ("RETREAT".equals(command)) return "Retreat";
		return "Follow";
	}

	private static String stageLabel(String stage) {
		if ("INVESTIGATION_READY".equals(stage)) return "Investigation Ready";
		if ("INVESTIGATION_ACTIVE".equals(stage)) return "Investigation";
		if ("INVESTIGATION_REPORT_READY".equals(stage)) return "Hidden Survivor";
		if ("RESCUE_READY".equals(stage)) return "Rescue Ready";
		if ("RESCUE_TRAVEL".equals(stage)) return "Travel to Rescue";
		if ("RESCUE_ACTIVE".equals(stage)) return "Rescue Fight";
		if ("RESCUE_RETURN".equals(stage)) return "Escort Return";
		if ("ELITE_READY".equals(stage)) return "Captain Hunt Ready";
		if ("ELITE_HUNT".equals(stage)) return "Captain Hunt";
		if ("ELITE_TURN_IN_READY".equals(stage)) return "Combat Proof Ready";
		if ("LEADERSHIP_READY".equals(stage)) return "Leadership Ready";
		if ("LEADERSHIP_TRAVEL".equals(stage)) return "Lead Trainees";
		if ("LEADERSHIP_AMBUSH_ACTIVE".equals(stage)) return "Ambush";
		if ("LEADERSHIP_REPORT_READY".equals(stage)) return "Report to Kage";
		if ("COMPLETE".equals(stage)) return "Complete";
		return "Locked";
	}

	private static String statusText(ServerPlayerEntity player, CompoundNBT trial, String stage) {
		if ("LOCKED".equals(stage)) {
			// Checks run in order: the legacy exam gate first, then Chunin rank, then level.
			if (!StoryRankAuthority.legacyExamOpen(player, StoryRankAuthority.LegacyExam.JONIN))
				return StoryRankAuthority.retiredText(StoryRankAuthority.LegacyExam.JONIN);
			if (!"CHUNIN".equals(getStoryRoot(player).func_74779_i("story_rank")))
				return "Become a Chunin before attempting the Jonin Trials.";
			return "Reach level 25 to begin the Jonin Trials.";
		}
		if ("INVESTIGATION_READY".equals(stage)) return "A Leaf patrol vanished after reporting missing-nin movement. Accept the investigation and follow the physical evidence.";
		if ("INVESTIGATION_ACTIVE".equals(stage)) return "Follow the trail to the next clue: " + currentClue(trial).label + ". Reaching it records the evidence automatically.";
		if ("INVESTIGATION_REPORT_READY".equals(stage)) return "The trail points to a hidden mountain cave. Reach the survivor to receive the intel report.";
		if ("RESCUE_READY".equals(stage)) return "The survivor's comrades were taken alive. Start the rescue route and prepare for an extraction, not just a fight.";
		if ("RESCUE_TRAVEL".equals(stage)) {
			// remaining ticks rounded up to whole seconds
			int restartSeconds = Math.max(0, (getRescueRestartRemainingTicks(player, trial) + 19) / 20);
			if (restartSeconds > 0) {
				return "Rescue failed. Regrouping before the extraction restarts in " + restartSeconds + "s.";
			}
			int retrySeconds = Math.max(0, (getRescueSceneRetryRemainingTicks(player, trial) + 19) / 20);
			if (retrySeconds > 0) {
				return "Preparing the rescue meetup. Hold position while the extraction regroups.";
			}
			return "Travel to the village holding the captured Leaf comrades.";
		}
		if ("RESCUE_ACTIVE".equals(stage)) return "Defeat the guards and keep at least 2 comrades alive.";
		if ("RESCUE_RETURN".equals(stage)) return "Escort the rescued comrades back to the injured shinobi's cave.";
		if ("ELITE_READY".equals(stage)) return "Begin the Missing-Nin captain hunt in the Grass village.";
		if ("ELITE_HUNT".equals(stage)) return "Farm the captain for combat proof drops. Deal 10%+ damage for credit.";
		if ("ELITE_TURN_IN_READY".equals(stage)) return "Turn in the captain proof drops to unlock the leadership trial.";
		if ("LEADERSHIP_READY".equals(stage)) return "Start the leadership trial and command temporary trainees.";
		if ("LEADERSHIP_TRAVEL".equals(stage)) return "Lead your trainees toward the port town. Use G to command them.";
		if ("LEADERSHIP_AMBUSH_ACTIVE".equals(stage)) return "Survive the ambush, defeat attackers, and keep at least two trainees alive.";
		if ("LEADERSHIP_REPORT_READY".equals(stage)) return "Report the ambush to your Kage from the Story tab.";
		if ("COMPLETE".equals(stage)) return "Jonin rank achieved. Your Genin squad is ready in Village \u203a Squad.";
		return "Jonin Trial state syncing.";
	}

	private static final class ClueDefinition {
		private final String id;
		private final String label;
		private final double x;
		private final double y;
		private final double z;
		private final double radius;
		private final String discoveryText;

		private ClueDefinition(String id, String label, double x, double y, double z, double radius, String discoveryText) {
			this.id = id;
			this.label = label;
			this.x = x;
			this.y = y;
			this.z = z;
			this.radius = radius;
			this.discoveryText = discoveryText;
		}
	}

	private static final class RescueSceneSpawnResult {
		/**
		 * Shared instance with zero counts, so it is never ready.
		 */
		private static final RescueSceneSpawnResult EMPTY = new RescueSceneSpawnResult();
		private int comrades;
		private int guards;

		private boolean isReady() {
			// Ready needs at least 10 comrades and at least one guard spawned.
			return comrades >= 10 && guards >= 1;
		}
	}

	private static final class CaptainRuntimeState {
		@Nullable
		private UUID captainUuid;
		private final Set<UUID> minionUuids = new HashSet<>();
		private long lastLifecycleTick = Long.MIN_VALUE;
		private long lastCaptainFallbackScanTick = Long.MIN_VALUE;
		private long nextCaptainFallbackScanTick = Long.MIN_VALUE;
		private long nextMinionReconcileTick = Long.MIN_VALUE;
	}

	private static final class ItemDefinition {
		private final String key;
		private final String label;
		private final double chance;

		private ItemDefinition(String key, String label, double chance) {
			this.key = key;
			this.label = label;
			this.chance = chance;
		}
	}

	private static final class OwnedStoryNpcs {
		private final ServerPlayerEntity owner;
		private List<ShinobiNpcEntity.CustomEntity> nearby;

		private OwnedStoryNpcs(ServerPlayerEntity owner) {
			this.owner = owner;
		}

		// lazily scans once and caches the owner's story NPCs
		private List<ShinobiNpcEntity.CustomEntity> all() {
			// The list is built once per instance. After clear() it stays non-null, so later calls
			// return the emptied list without scanning again.
			if (nearby != null)
				return nearby;
			nearby = new ArrayList<>();
			if (owner == null || !(owner.field_70170_p instanceof ServerWorld))
				return nearby;
			AxisAlignedBB box = aroundOwner(192.0);
			for (ShinobiNpcEntity.CustomEntity npc : ShinobiNpcWorldIndex.within((ServerWorld) owner.field_70170_p, box))
				if (owner.func_110124_au().equals(npc.getOwnerUUID()) && isStoryNpc(npc))
					nearby.add(npc);
			return nearby;
		}

		@Nullable
		private AxisAlignedBB aroundOwner(double radius) {
			return owner == null ? null : new AxisAlignedBB(owner.func_233580_cy_()).func_186662_g(radius);
		}

		/**
		 * Does nothing before the first all() call. It also ignores null, other owners, non-story
		 * NPCs and NPCs already in the list.
		 */
		private void add(ShinobiNpcEntity.CustomEntity npc) {
			if (npc != null && nearby != null && owner != null && owner.func_110124_au().equals(npc.getOwnerUUID())
					&& isStoryNpc(npc) && !nearby.contains(npc))
				nearby.add(npc);
		}

		private void clear() {
			if (nearby != null)
				nearby.clear();
		}
	}
}

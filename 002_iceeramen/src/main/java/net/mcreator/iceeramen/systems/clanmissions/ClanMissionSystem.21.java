package net.mcreator.iceeramen.systems.clanmissions;

import java.util.Random;

import javax.annotation.Nullable;
import net.mcreator.iceeramen.systems.progression.ClanMissionNetwork;
import net.mcreator.iceeramen.systems.progression.IceeMenuNetwork;
import net.mcreator.iceeramen.systems.progression.JutsuTreeSystem;
import net.mcreator.iceeramen.systems.progression.ProgressionSystem;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.network.play.server.SPlaySoundEffectPacket;
import net.minecraft.util.SoundCategory;
import net.minecraft.util.SoundEvents;
import net.minecraft.util.math.MathHelper;

/**
 * Static helpers that move each player's clan mission chains forward in the player's root NBT:
 * Severing Bonds, Surpassing the Serpent, Hunt for Itachi and Fated Brothers for Sasuke, and the
 * Itachi missions ending in Night of Tragedy. Each completion updates the mission, activates the
 * next one where a chain follows, saves, then syncs the client.
 */
public final class ClanMissionSystem {

	private static boolean completeSeveringBonds(ServerPlayerEntity player, boolean requireActiveMission) {
		CompoundNBT root = playerRoot(player);
		CompoundNBT severing = mission(root, "iceeramen:sasuke_severing_bonds");
		boolean rewardUnlocked = JutsuTreeSystem.isRequirementNodeUnlocked(player, "sasuke_uchiha_chidori_spear");
		// A complete mission whose reward node is still locked passes this guard, so a rerun can
		// grant the missing node without the mission being restarted.
		if ((!requireActiveMission || "active".equals(severing.func_74779_i("state")))
				&& (!requireActiveMission || severing.func_74767_n("proof_awarded"))
				&& (!"complete".equals(severing.func_74779_i("state")) || !rewardUnlocked)) {
			if (hasMissionRequirements(player, "iceeramen:sasuke_severing_bonds")
					&& ensureMissionNodeUnlocked(player, "sasuke_uchiha_chidori_spear")) {
				severing.func_74778_a("state", "complete");
				severing.func_74778_a("stage", "complete");
				putMission(root, "iceeramen:sasuke_severing_bonds", severing);
				// The next mission is activated on the same root before the single save. Tracking
				// is cleared only when nothing new was activated, because activation retargets
				// tracking itself.
				boolean activatedNext = activateSurpassingSerpentIfReady(player, root, true);
				if (!activatedNext && "iceeramen:sasuke_severing_bonds".equals(root.func_74779_i("tracked_clan_mission_id"))) {
					root.func_74778_a("tracked_clan_mission_id", "");
				}

				// The revision is bumped before saving so the stored root and the snapshot sent
				// next carry the new value.
				bumpRevision(root);
				savePlayerRoot(player, root);
				// The attempt is reset only after the completed state is saved.
				resetSeveringBondsAttempt(player, false);
				ClanMissionNetwork.sendProgress(player, createSnapshot(player));
				IceeMenuNetwork.sendDropNotification(player, "Proof of Severed Bonds", "Team 7", "CLAN MISSION", -4631041, 1);
				requestSnapshot(player, "Severing Bonds complete");
				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}

	private static boolean activateSurpassingSerpentIfReady(ServerPlayerEntity player, CompoundNBT root, boolean track) {
		if (player != null && root != null) {
			if (isEligible(player) && isComplete(root, "iceeramen:sasuke_severing_bonds")
					&& JutsuTreeSystem.isRequirementNodeUnlocked(player, "sasuke_uchiha_chidori_spear")) {
				CompoundNBT serpent = mission(root, "iceeramen:sasuke_surpassing_the_serpent");
				// Only a mission with no state is activated, so an in-progress or finished mission
				// is never restarted or reset.
				if (!serpent.func_74779_i("state").isEmpty()) {
					return false;
				} else {
					serpent.func_74778_a("state", "active");
					serpent.func_74778_a("stage", "confront");
					serpent.func_74757_a("proof_awarded", false);
					putMission(root, "iceeramen:sasuke_surpassing_the_serpent", serpent);
					if (track) {
						root.func_74778_a("tracked_clan_mission_id", "iceeramen:sasuke_surpassing_the_serpent");
					}

					return true;
				}
			} else {
				return false;
			}
		} else {
			return false;
		}
	}

	private static boolean completeSurpassingSerpent(ServerPlayerEntity player, boolean requireActiveMission) {
		CompoundNBT root = playerRoot(player);
		CompoundNBT serpent = mission(root, "iceeramen:sasuke_surpassing_the_serpent");
		boolean rewardUnlocked = JutsuTreeSystem.isRequirementNodeUnlocked(player, "sasuke_uchiha_kirin");
		if ((!requireActiveMission || "active".equals(serpent.func_74779_i("state")))
				&& (!requireActiveMission || serpent.func_74767_n("proof_awarded"))
				&& (!"complete".equals(serpent.func_74779_i("state")) || !rewardUnlocked)) {
			if (hasMissionRequirements(player, "iceeramen:sasuke_surpassing_the_serpent")
					&& ensureMissionNodeUnlocked(player, "sasuke_uchiha_kirin")) {
				serpent.func_74778_a("state", "complete");
				serpent.func_74778_a("stage", "complete");
				serpent.func_74757_a("proof_awarded", true);
				putMission(root, "iceeramen:sasuke_surpassing_the_serpent", serpent);
				boolean activatedNext = activateHuntForItachiIfReady(player, root, true);
				if (!activatedNext && "iceeramen:sasuke_surpassing_the_serpent".equals(root.func_74779_i("tracked_clan_mission_id"))) {
					root.func_74778_a("tracked_clan_mission_id", "");
				}

				bumpRevision(root);
				savePlayerRoot(player, root);
				resetSurpassingSerpentAttempt(player, false);
				ClanMissionNetwork.sendProgress(player, createSnapshot(player));
				IceeMenuNetwork.sendDropNotification(player, "Proof of the Fallen Master", "Orochimaru", "CLAN MISSION", -4631041, 1);
				requestSnapshot(player, "Surpassing the Serpent complete");
				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}

	private static boolean activateHuntForItachiIfReady(ServerPlayerEntity player, CompoundNBT root, boolean track) {
		if (player != null && root != null) {
			if (isEligible(player) && isComplete(root, "iceeramen:sasuke_surpassing_the_serpent")
					&& JutsuTreeSystem.isRequirementNodeUnlocked(player, "sasuke_uchiha_kirin")) {
				CompoundNBT hunt = mission(root, "iceeramen:sasuke_hunt_for_itachi");
				if (!hunt.func_74779_i("state").isEmpty()) {
					return false;
				} else {
					hunt.func_74778_a("state", "active");
					hunt.func_74778_a("stage", "seek_deidara");
					hunt.func_74757_a("deidara_complete", false);
					hunt.func_74757_a("easy_itachi_complete", false);
					hunt.func_74757_a("itachi_dialogue_complete", false);
					putMission(root, "iceeramen:sasuke_hunt_for_itachi", hunt);
					if (track) {
						root.func_74778_a("tracked_clan_mission_id", "iceeramen:sasuke_hunt_for_itachi");
					}

					return true;
				}
			} else {
				return false;
			}
		} else {
			return false;
		}
	}

	private static boolean completeHuntForItachi(ServerPlayerEntity player, boolean requireActiveMission) {
		if (player == null) {
			return false;
		} else {
			CompoundNBT root = playerRoot(player);
			CompoundNBT hunt = mission(root, "iceeramen:sasuke_hunt_for_itachi");
			// Unlike the other steps, a completed Hunt for Itachi is never rerun, and no jutsu
			// node is granted here.
			if ((!requireActiveMission || "active".equals(hunt.func_74779_i("state")))
					&& !"complete".equals(hunt.func_74779_i("state"))) {
				if (!hasMissionRequirements(player, "iceeramen:sasuke_hunt_for_itachi")) {
					return false;
				} else {
					hunt.func_74778_a("state", "complete");
					hunt.func_74778_a("stage", "complete");
					// All sub-steps are set true so a forced completion leaves the same flags as
					// one played through.
					hunt.func_74757_a("deidara_complete", true);
					hunt.func_74757_a("easy_itachi_complete", true);
					hunt.func_74757_a("itachi_dialogue_complete", true);
					putMission(root, "iceeramen:sasuke_hunt_for_itachi", hunt);
					boolean activatedNext = activateFatedBrothersIfReady(player, root, true);
					if (!activatedNext && "iceeramen:sasuke_hunt_for_itachi".equals(root.func_74779_i("tracked_clan_mission_id"))) {
						root.func_74778_a("tracked_clan_mission_id", "");
					}

					bumpRevision(root);
					savePlayerRoot(player, root);
					resetHuntForItachiAttempt(player, false);
					ClanMissionNetwork.sendProgress(player, createSnapshot(player));
					requestSnapshot(player, "Hunt for Itachi complete");
					return true;
				}
			} else {
				return false;
			}
		}
	}

	private static boolean activateFatedBrothersIfReady(ServerPlayerEntity player, CompoundNBT root, boolean track) {
		if (player != null && root != null) {
			if (isEligible(player) && isComplete(root, "iceeramen:sasuke_hunt_for_itachi")
					&& JutsuTreeSystem.isRequirementNodeUnlocked(player, "sasuke_uchiha_kirin")) {
				CompoundNBT fated = mission(root, "iceeramen:sasuke_fated_brothers");
				if (!fated.func_74779_i("state").isEmpty()) {
					return false;
				} else {
					fated.func_74778_a("state", "active");
					fated.func_74778_a("stage", "fated_ground");
					fated.func_74757_a("fated_rooftop_transfer", false);
					fated.func_74757_a("proof_awarded", false);
					fated.func_74757_a("drop_notified", false);
					putMission(root, "iceeramen:sasuke_fated_brothers", fated);
					if (track) {
						root.func_74778_a("tracked_clan_mission_id", "iceeramen:sasuke_fated_brothers");
					}

					return true;
				}
			} else {
				return false;
			}
		} else {
			return false;
		}
	}

	private static boolean completeFatedBrothers(ServerPlayerEntity player, boolean requireActiveMission) {
		if (player == null) {
			return false;
		} else {
			CompoundNBT root = playerRoot(player);
			CompoundNBT fated = mission(root, "iceeramen:sasuke_fated_brothers");
			// The && binds tighter than ||, so with requireActiveMission set the mission must be
			// both active and carrying proof_awarded; without it, any state passes.
			if (!requireActiveMission || "active".equals(fated.func_74779_i("state")) && fated.func_74767_n("proof_awarded")) {
				boolean mangekyo = JutsuTreeSystem.isRequirementNodeUnlocked(player, "sasuke_ms");
				boolean flameControl = JutsuTreeSystem.isRequirementNodeUnlocked(player, "sasuke_uchiha_flame_control");
				// An already finished mission with both rewards only retries the one-shot drop
				// notice and reports false, so callers do not treat it as a new completion.
				if ("complete".equals(fated.func_74779_i("state")) && mangekyo && flameControl) {
					notifyFatedBrothersDrop(player, root, fated);
					return false;
				} else if (hasMissionRequirements(player, "iceeramen:sasuke_fated_brothers")
						&& ensureMissionNodeUnlocked(player, "sasuke_ms")
						&& ensureMissionNodeUnlocked(player, "sasuke_uchiha_flame_control")) {
					fated.func_74778_a("state", "complete");
					fated.func_74778_a("stage", "complete");
					fated.func_74757_a("proof_awarded", true);
					putMission(root, "iceeramen:sasuke_fated_brothers", fated);
					if ("iceeramen:sasuke_fated_brothers".equals(root.func_74779_i("tracked_clan_mission_id"))) {
						root.func_74778_a("tracked_clan_mission_id", "");
					}

					bumpRevision(root);
					savePlayerRoot(player, root);
					resetFatedBrothersAttempt(player, false);
					notifyFatedBrothersDrop(player, root, fated);
					ClanMissionNetwork.sendProgress(player, createSnapshot(player));
					requestSnapshot(player, "Fated Brothers complete");
					return true;
				} else {
					return false;
				}
			} else {
				return false;
			}
		}
	}

	private static void notifyFatedBrothersDrop(ServerPlayerEntity player, CompoundNBT root, CompoundNBT fated) {
		// The drop_notified flag makes this one-shot; it saves the root itself, because it is also
		// called where no other save follows.
		if (player != null && root != null && fated != null && !fated.func_74767_n("drop_notified")) {
			fated.func_74757_a("drop_notified", true);
			putMission(root, "iceeramen:sasuke_fated_brothers", fated);
			savePlayerRoot(player, root);
			IceeMenuNetwork.sendDropNotification(player, "Proof of Fated Brothers", "Itachi Uchiha", "CLAN MISSION", -4631041, 1);
		}
	}

	private static boolean completeItachiShacklingMission(ServerPlayerEntity player, boolean requireActiveMission) {
		if (player == null) {
			return false;
		} else {
			CompoundNBT root = playerRoot(player);
			CompoundNBT story = mission(root, "iceeramen:itachi_shackling_stakes_mission");
			// With requireActiveMission set, the mission must be active, at shisui_report and
			// carry proof_awarded. The ternary then refuses a mission that is already complete
			// with the node unlocked; otherwise requirements must hold and the node must unlock.
			if ((!requireActiveMission || "active".equals(story.func_74779_i("state"))
					&& "shisui_report".equals(story.func_74779_i("stage"))
					&& story.func_74767_n("proof_awarded"))
					&& ("complete".equals(story.func_74779_i("state"))
					&& JutsuTreeSystem.isRequirementNodeUnlocked(player, "itachi_shackling_stakes")
							? false
							: hasMissionRequirements(player, "iceeramen:itachi_shackling_stakes_mission")
									&& ensureMissionNodeUnlocked(player, "itachi_shackling_stakes"))) {
				story.func_74778_a("state", "complete");
				// The state is complete while the stage moves on to the Shisui wait.
				story.func_74778_a("stage", "wait_for_shisui");
				story.func_74757_a("proof_awarded", true);
				// The wait clock starts only once, so rerunning completion does not zero the
				// elapsed ticks.
				if (!story.func_74767_n("wait_started")) {
					story.func_74757_a("wait_started", true);
					story.func_74772_a("wait_elapsed_ticks", 0L);
				}

				putMission(root, "iceeramen:itachi_shackling_stakes_mission", story);
				if ("iceeramen:itachi_shackling_stakes_mission".equals(root.func_74779_i("tracked_clan_mission_id"))) {
					root.func_74778_a("tracked_clan_mission_id", "");
				}

				bumpRevision(root);
				savePlayerRoot(player, root);
				resetItachiShisuiAttempt(player);
				sendStoryMessage(player, "Shisui will investigate the masked operatives. He needs two eligible online hours.");
				ClanMissionNetwork.sendProgress(player, createSnapshot(player));
				requestSnapshot(player, "Itachi ANBU mission complete; Shisui wait started");
				return true;
			} else {
				return false;
			}
		}
	}

	private static boolean completeItachiMangekyoMission(ServerPlayerEntity player, boolean requireActiveMission) {
		if (player == null) {
			return false;
		} else {
			CompoundNBT root = playerRoot(player);
			CompoundNBT finale = mission(root, "iceeramen:itachi_mangekyo_awakening");
			if (!requireActiveMission || "active".equals(finale.func_74779_i("state"))
					&& "shisui_fall".equals(finale.func_74779_i("stage"))
					&& finale.func_74767_n("eye_handoff_received")) {
				boolean rewardUnlocked = JutsuTreeSystem.isRequirementNodeUnlocked(player, "itachi_ms");
				if (!"complete".equals(finale.func_74779_i("state")) || !rewardUnlocked) {
					if (hasMissionRequirements(player, "iceeramen:itachi_mangekyo_awakening")
							&& ensureMissionNodeUnlocked(player, "itachi_ms")) {
						finale.func_74778_a("state", "complete");
						finale.func_74778_a("stage", "complete");
						finale.func_74757_a("eye_handoff_received", true);
						// Captured before the flag is set, so the message, sound and drop notice
						// fire only on the first completion.
						boolean notify = !finale.func_74767_n("awakening_notified");
						finale.func_74757_a("awakening_notified", true);
						putMission(root, "iceeramen:itachi_mangekyo_awakening", finale);
						if ("iceeramen:itachi_mangekyo_awakening".equals(root.func_74779_i("tracked_clan_mission_id"))) {
							root.func_74778_a("tracked_clan_mission_id", "");
						}

						// Runs after the tracked id may have been cleared above, so a newly
						// activated Night of Tragedy can take over tracking when the finale was
						// the tracked mission.
						boolean nightActivated = activateItachiNightIfReady(player, root, true);
						bumpRevision(root);
						savePlayerRoot(player, root);
						resetItachiShisuiAttempt(player);
						if (notify) {
							sendStoryMessage(player, "Shisui's death awakens your Mangekyo Sharingan.");
							player.field_71135_a.func_147359_a(
									new SPlaySoundEffectPacket(
											SoundEvents.field_193784_dd,
											SoundCategory.PLAYERS,
											player.func_226277_ct_(),
											player.func_226280_cw_(),
											player.func_226281_cx_(),
											0.9F,
											0.65F
									)
							);
							IceeMenuNetwork.sendDropNotification(player, "Itachi Mangekyo Sharingan", "Shisui's Last Will", "CLAN MISSION", -4631041, 1);
						}

						ClanMissionNetwork.sendProgress(player, createSnapshot(player));
						requestSnapshot(
								player,
								nightActivated ? "Itachi Mangekyo awakening complete; Night of Tragedy activated" : "Itachi Mangekyo awakening complete"
						);
						return true;
					} else {
						return false;
					}
				} else {
					return false;
				}
			} else {
				return false;
			}
		}
	}

	private static boolean activateItachiNightIfReady(ServerPlayerEntity player, CompoundNBT root, boolean trackWhenFree) {
		if (player != null && root != null) {
			if (isPathEligible(player, "iceeramen:itachi_uchiha")
					&& isComplete(root, "iceeramen:itachi_mangekyo_awakening")
					&& JutsuTreeSystem.isRequirementNodeUnlocked(player, "itachi_ms")) {
				CompoundNBT night = mission(root, "iceeramen:itachi_night_of_tragedy");
				boolean changed = false;
				boolean newlyActivated = false;
				if (night.func_74779_i("state").isEmpty()) {
					night.func_74778_a("state", "active");
					night.func_74778_a("stage", "hiruzen_crisis_briefing");
					night.func_74772_a("defeated_mask", 0L);
					night.func_74768_a("kirin_casts", 0);
					night.func_74772_a("next_kirin_tick", 0L);
					// If Amaterasu is already unlocked, the reward notice is pre-marked so
					// completion will not announce it again.
					if (JutsuTreeSystem.isRequirementNodeUnlocked(player, "itachi_amatersu_fireball")) {
						night.func_74757_a("reward_notified", true);
					}

					if (!night.func_74767_n("activation_notified")) {
						night.func_74757_a("activation_notified", true);
						sendStoryMessage(player, "Shisui is gone. Report the Uchiha crisis to Hiruzen at the Hokage's office.");
					}

					putMission(root, "iceeramen:itachi_night_of_tragedy", night);
					changed = true;
					newlyActivated = true;
				}

				// Tracking moves to this mission only on the call that activated it, and only when
				// nothing else is tracked; selected_path_id is switched to the Itachi path with
				// it.
				if ("active".equals(night.func_74779_i("state"))
						&& shouldAutoTrackItachiNight(newlyActivated, trackWhenFree, root.func_74779_i("tracked_clan_mission_id"))) {
					root.func_74778_a("selected_path_id", "iceeramen:itachi_uchiha");
					root.func_74778_a("tracked_clan_mission_id", "iceeramen:itachi_night_of_tragedy");
					changed = true;
				}

				return changed;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}

	/**
	 * Pure decision with no side effects. A null or empty tracked id both count as nothing
	 * tracked.
	 */
	static boolean shouldAutoTrackItachiNight(boolean newlyActivated, boolean trackWhenFree, @Nullable String trackedMissionId) {
		return newlyActivated && trackWhenFree && (trackedMissionId == null || trackedMissionId.isEmpty());
	}

	private static boolean completeItachiNightMission(ServerPlayerEntity player, boolean requireActiveMission) {
		if (player == null) {
			return false;
		} else {
			CompoundNBT root = playerRoot(player);
			CompoundNBT night = mission(root, "iceeramen:itachi_night_of_tragedy");
			if (!requireActiveMission
					|| "active".equals(night.func_74779_i("state"))
							&& "uchiha_district".equals(night.func_74779_i("stage"))
							&& itachiNightProgress(night) >= 50) {
				if ("complete".equals(night.func_74779_i("state"))
						&& JutsuTreeSystem.isRequirementNodeUnlocked(player, "itachi_amatersu_fireball")) {
					return false;
				} else if (!hasMissionRequirements(player, "iceeramen:itachi_night_of_tragedy")) {
					return false;
				} else {
					// Mark all 50 roster slots as defeated.
					night.func_74772_a("defeated_mask", 1125899906842623L);
					night.func_74757_a("reward_receipt", true);
					// If the unlock fails, the method returns before putMission and savePlayerRoot
					// run here.
					if (!ensureMissionNodeUnlocked(player, "itachi_amatersu_fireball")) {
						return false;
					}
					// Both flags are read before being set, so each message goes out at most once
					// across repeated completions.
					boolean notifyReward = !night.func_74767_n("reward_notified");
					boolean notifyStory = !night.func_74767_n("completion_notified");
					night.func_74757_a("reward_notified", true);
					night.func_74757_a("completion_notified", true);
					night.func_74778_a("state", "complete");
					night.func_74778_a("stage", "complete");
					removeItachiDanzoActor(player, night);
					putMission(root, "iceeramen:itachi_night_of_tragedy", night);
					if ("iceeramen:itachi_night_of_tragedy".equals(root.func_74779_i("tracked_clan_mission_id"))) {
						root.func_74778_a("tracked_clan_mission_id", "");
					}

					bumpRevision(root);
					savePlayerRoot(player, root);
					resetItachiNightAttempt(player);
					if (notifyStory) {
						sendStoryMessage(player, "The Uchiha district falls silent. Your Mangekyo answers with black flame.");
					}

					if (notifyReward) {
						IceeMenuNetwork.sendDropNotification(player, "Amaterasu", "Night of Tragedy", "CLAN MISSION", -4631041, 1);
					}

					ClanMissionNetwork.sendProgress(player, createSnapshot(player));
					requestSnapshot(player, "Night of Tragedy complete");
					return true;
				}
			} else {
				return false;
			}
		}
	}


	private static void initializeItachiNightRoster(ServerPlayerEntity player, CompoundNBT night) {
		if (player != null && night != null) {
			// An existing roster is validated and kept, never regenerated. Type id 99 matches any
			// numeric NBT tag, so fixed_level may be stored as any number type.
			if (night.func_74764_b("roster_profile_codes")) {
				validateItachiNightRoster(night.func_74770_j("roster_profile_codes"));
				if (!night.func_150297_b("fixed_level", 99)) {
					throw new IllegalStateException("Night of Tragedy roster is missing its fixed encounter level.");
				}

			} else {
				long seed = player.func_70681_au().nextLong();
				byte[] roster = new byte[50];
				int cursor = 0;

				// The group sizes 15+10+10+3+2+5+2+2+1 fill exactly 50 slots; changing any count
				// without resizing the array overflows or leaves zero-coded slots.
				for (int i = 0; i < 15; i++) {
					roster[cursor++] = 0;
				}

				for (int i = 0; i < 10; i++) {
					roster[cursor++] = 1;
				}

				for (int i = 0; i < 10; i++) {
					roster[cursor++] = 2;
				}

				for (int i = 0; i < 3; i++) {
					roster[cursor++] = 3;
				}

				for (int i = 0; i < 2; i++) {
					roster[cursor++] = 4;
				}

				for (int i = 0; i < 5; i++) {
					roster[cursor++] = 5;
				}

				for (int i = 0; i < 2; i++) {
					roster[cursor++] = 6;
				}

				for (int i = 0; i < 2; i++) {
					roster[cursor++] = 7;
				}

				roster[cursor++] = 8;

				// Seeded Fisher-Yates shuffle so the roster order can be reproduced from roster_seed.
				Random shuffled = new Random(seed);

				for (int i = roster.length - 1; i > 0; i--) {
					// The bound i + 1 includes i itself, so an element may stay in place as
					// Fisher-Yates requires.
					int swap = shuffled.nextInt(i + 1);
					byte value = roster[i];
					roster[i] = roster[swap];
					roster[swap] = value;
				}

				validateItachiNightRoster(roster);
				night.func_74773_a("roster_profile_codes", roster);
				// The seed is stored next to the shuffled roster so the same order can be rebuilt.
				night.func_74772_a("roster_seed", seed);
				// Keeps only the low 50 bits, one per roster slot; 0x3ffffffffffff is 2^50 - 1.
				night.func_74772_a("defeated_mask", night.func_74763_f("defeated_mask") & 0x3ffffffffffffL);
				// Level plus 4, clamped to 70..100: level 30 gives 70, level 80 gives 84, level 99
				// gives 100.
				night.func_74768_a("fixed_level", Math.min(100, Math.max(70, ProgressionSystem.getLevel(player) + 4)));
				// Carried-over cast counts are clamped to 0..2, and a negative next_kirin_tick
				// becomes 0.
				night.func_74768_a("kirin_casts", MathHelper.func_76125_a(night.func_74762_e("kirin_casts"), 0, 2));
				night.func_74772_a("next_kirin_tick", Math.max(0L, night.func_74763_f("next_kirin_tick")));
			}
		}
	}

}

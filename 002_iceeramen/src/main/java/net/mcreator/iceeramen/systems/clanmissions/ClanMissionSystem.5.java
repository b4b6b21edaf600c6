package net.mcreator.iceeramen.systems.clanmissions;

import javax.annotation.Nullable;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.World;
import net.minecraft.world.server.ServerWorld;

public final class ClanMissionSystem {
	/**
	 * Fixed overworld block positions for mission targets. addNavigation writes
	 * navigation_dimension as the overworld for every target.
	 */
	public static final BlockPos KAKASHI_POS = new BlockPos(-1265, 52, -1318);
	public static final BlockPos SOUND_BASE_POS = new BlockPos(-976, 35, -1807);
	public static final BlockPos PRISONER_YARD_POS = new BlockPos(-1132, 48, -1833);
	public static final BlockPos SEVERING_BONDS_POS = new BlockPos(-950, 65, -2015);
	public static final BlockPos SURPASSING_SERPENT_POS = new BlockPos(-1031, 33, -1914);
	public static final BlockPos HUNT_DEIDARA_POS = new BlockPos(-1579, 52, -1830);
	public static final BlockPos HUNT_ITACHI_TRAIL_POS = new BlockPos(234, 93, -707);
	public static final BlockPos HUNT_ITACHI_POS = new BlockPos(231, 93, -666);
	public static final BlockPos FATED_BROTHERS_ITACHI_POS = new BlockPos(233, 177, -665);
	public static final BlockPos ITACHI_FUGAKU_POS = new BlockPos(-1050, 52, -1003);
	public static final BlockPos ITACHI_HIRUZEN_POS = new BlockPos(-896, 55, -1068);
	public static final BlockPos ITACHI_ANBU_POS = new BlockPos(-1381, 47, -310);
	public static final BlockPos ITACHI_SHISUI_REPORT_POS = new BlockPos(-1380, 32, -822);
	public static final BlockPos ITACHI_SHISUI_CLIFF_POS = new BlockPos(-1546, 79, -371);
	public static final BlockPos ITACHI_UCHIHA_DISTRICT_POS = new BlockPos(-1301, 39, -812);

	/**
	 * Returns the tick when a failed clan boss encounter may be retried, or 0 when nothing is
	 * pending. Negative stored ticks are clamped to 0. A missing server, overworld or mission, or
	 * a mission that is not "active", also gives 0.
	 */
	private static long clanBossRetryDeadline(@Nullable ServerPlayerEntity player, String id) {
		if (player == null || player.func_184102_h() == null
				|| !isKnownMission(id)) return 0L;
		CompoundNBT saved = mission(playerRoot(player), id);
		if (!"active".equals(saved.func_74779_i("state"))) return 0L;
		ServerWorld overworld = player.func_184102_h().func_71218_a(World.field_234918_g_);
		if (overworld == null) return 0L;
		ClanMissionWorldData data = ClanMissionWorldData.get(overworld);
		// Only while Kakashi is absent (no stored id) does his respawn tick count; while he is
		// present there is nothing to wait for.
		if ("iceeramen:sasuke_chidori_training".equals(id)) return data.getKakashiId() == null
				? Math.max(0L, data.getKakashiRespawnTick()) : 0L;
		if ("iceeramen:sasuke_severing_bonds".equals(id)) {
			ClanMissionWorldData.SeveringBondsAttempt attempt = data
					.getSeveringBondsAttempt(player.func_110124_au());
			return attempt == null || attempt.isActive()
					? 0L : Math.max(0L, attempt.getRetryTick());
		}
		if ("iceeramen:sasuke_surpassing_the_serpent".equals(id)) {
			ClanMissionWorldData.SurpassingSerpentAttempt attempt = data
					.getSurpassingSerpentAttempt(player.func_110124_au());
			return attempt == null || attempt.isActive()
					? 0L : Math.max(0L, attempt.getRetryTick());
		}
		if ("iceeramen:sasuke_hunt_for_itachi".equals(id)) {
			ClanMissionWorldData.HuntForItachiAttempt attempt = data
					.getHuntForItachiAttempt(player.func_110124_au());
			// Hunt for Itachi reports a deadline only in the "retry" stage, even when an inactive
			// attempt exists in another stage.
			return attempt == null || attempt.isActive() || !"retry".equals(saved
					.func_74779_i("stage")) ? 0L : Math.max(0L,
					attempt.getRetryTick());
		}
		if ("iceeramen:sasuke_fated_brothers".equals(id)) {
			ClanMissionWorldData.FatedBrothersAttempt attempt = data
					.getFatedBrothersAttempt(player.func_110124_au());
			return attempt == null || attempt.isActive()
					? 0L : Math.max(0L, attempt.getRetryTick());
		}
		// The ANBU deadline applies only during "root_ambush"; other stages of this mission fall
		// through to 0.
		if ("iceeramen:itachi_shackling_stakes_mission".equals(id)
				&& "root_ambush".equals(saved.func_74779_i("stage"))) {
			ClanMissionWorldData.ItachiAnbuAttempt attempt = data
					.getItachiAnbuAttempt(player.func_110124_au());
			return attempt == null || attempt.isActive()
					? 0L : Math.max(0L, attempt.getRetryTick());
		}
		return 0L;
	}

	/**
	 * The fallback label covers any mission with no dedicated retry wording.
	 */
	private static String clanBossRetryLabel(String id) {
		if ("iceeramen:sasuke_chidori_training".equals(id)) return "Kakashi respawns";
		if ("iceeramen:sasuke_severing_bonds".equals(id)) return "Team 7 regroups";
		if ("iceeramen:sasuke_surpassing_the_serpent".equals(id)) return "Orochimaru respawns";
		if ("iceeramen:sasuke_hunt_for_itachi".equals(id) || "iceeramen:sasuke_fated_brothers".equals(id))
			return "Itachi respawns";
		if ("iceeramen:itachi_shackling_stakes_mission".equals(id)) return "Masked operatives regroup";
		return "Encounter retries";
	}

	private static String severingBondsProgressText(@Nullable ServerPlayerEntity player, int progress) {
		if (player != null && player.func_184102_h() != null) {
			ServerWorld overworld = player.func_184102_h().func_71218_a(World.field_234918_g_);
			if (overworld != null) {
				ClanMissionWorldData.SeveringBondsAttempt attempt = ClanMissionWorldData
						.get(overworld).getSeveringBondsAttempt(player.func_110124_au());
				// Regrouping is shown only after the attempt ended and while its retry tick is
				// still later than the overworld game time. Once that tick passes, the plain count
				// returns.
				if (attempt != null && !attempt.isActive()
						&& attempt.getRetryTick() > overworld.func_82737_E())
					return progress + " / " + 3 + " - Team 7 is regrouping.";
			}
		}
		// The total of 3 is fixed here and in itachiAnbuProgressText.
		return progress + " / " + 3;
	}

	private static String itachiAnbuProgressText(@Nullable ServerPlayerEntity player,
			CompoundNBT saved, int progress) {
		// The "shisui_report" stage replaces the counter entirely, even if a retry is still
		// pending.
		if ("shisui_report".equals(saved.func_74779_i("stage")))
			return "Report the Root ambush to Shisui";
		if (player != null && player.func_184102_h() != null) {
			ServerWorld overworld = player.func_184102_h().func_71218_a(World.field_234918_g_);
			ClanMissionWorldData.ItachiAnbuAttempt attempt = overworld == null ? null
					: ClanMissionWorldData.get(overworld).getItachiAnbuAttempt(player.func_110124_au());
			// The null check on attempt guards overworld too, since attempt is null whenever
			// overworld is.
			if (attempt != null && !attempt.isActive()
					&& attempt.getRetryTick() > overworld.func_82737_E()) {
				return progress + " / " + 3 + " - The masked operatives are regrouping.";
			}
		}
		return progress + " / " + 3;
	}

	private static String itachiNightProgressText(CompoundNBT saved, int progress) {
		String stage = saved.func_74779_i("stage");
		if ("hiruzen_crisis_briefing".equals(stage)) return "Speak with Hiruzen about the coup";
		if ("danzo_ultimatum".equals(stage)) return "Hear Danzo's ultimatum";
		// Night of Tragedy counts against a fixed total of 50 outside its two briefing stages.
		return progress + " / " + 50 + " Uchiha defeated";
	}

	private static void addNavigation(ServerPlayerEntity player, CompoundNBT data, String id,
			CompoundNBT saved, boolean unlocked) {
		// All three flags are cleared first so that none of the early returns leave flags from an
		// earlier mission or stage in the data tag.
		data.func_74757_a("navigation_active", false);
		data.func_74757_a("navigation_bounds_active", false);
		data.func_74757_a("navigation_cylindrical_arrival", false);
		// A locked mission, or a live encounter for this player, gets no marker even though the
		// flags were just reset.
		if (!unlocked || shouldSuspendClanNavigation(player, id)) return;
		BlockPos target = null; String label = ""; int radius = 8;
		boolean cylindricalArrival = false;
		if ("iceeramen:sasuke_chidori_training".equals(id)) {
			target = KAKASHI_POS; label = "Kakashi's Training Ground"; radius = 20;
		} else if ("iceeramen:sasuke_orochimaru_invitation".equals(id) && "travel".equals(saved.func_74779_i("stage"))) {
			target = SOUND_BASE_POS; label = "Sound Base"; radius = 8;
		} else if ("iceeramen:sasuke_chidori_current_mastery".equals(id)) {
			target = PRISONER_YARD_POS; label = "Orochimaru's Prisoner Yard"; radius = 96;
		} else if ("iceeramen:sasuke_severing_bonds".equals(id)) {
			target = severingNavigationTarget(player); label = "Sound Base Outskirts"; radius = 20;
		} else if ("iceeramen:sasuke_surpassing_the_serpent".equals(id)) {
			target = surpassingSerpentNavigationTarget(player); label = "Orochimaru's Chamber"; radius = 20;
		} else if ("iceeramen:sasuke_hunt_for_itachi".equals(id)) {
			String stage = saved.func_74779_i("stage");
			if ("seek_deidara".equals(stage) || "deidara_contact".equals(stage)) {
				target = HUNT_DEIDARA_POS; label = "Deidara's Trail"; radius = 20;
			} else if ("seek_itachi".equals(stage)) {
				target = HUNT_ITACHI_TRAIL_POS; label = "Itachi's Trail"; radius = 20;
			} else {
				target = huntItachiNavigationTarget(player); label = "Itachi's Trail"; radius = 20;
			}
		} else if ("iceeramen:sasuke_fated_brothers".equals(id)) {
			String stage = saved.func_74779_i("stage");
			// "retry" is the only stage whose target depends on attempt state and not on the stage
			// alone.
			boolean rooftop = "fated_rooftop".equals(stage)
					|| "fated_transfer".equals(stage) || ("retry".equals(stage)
							&& isFatedBrothersRooftopReplay(player));
			target = rooftop ? FATED_BROTHERS_ITACHI_POS : HUNT_ITACHI_POS;
			label = rooftop ? "Uchiha Hideout Rooftop" : "Itachi's Trail";
			radius = 20;
		} else if ("iceeramen:itachi_shackling_stakes_mission".equals(id)) {
			String stage = saved.func_74779_i("stage");
			if ("fugaku_briefing".equals(stage)) {
				target = itachiSharedContactNavigationTarget(player, false);
				label = "Uchiha District"; radius = 8;
			} else if ("hokage_briefing".equals(stage)) {
				target = itachiSharedContactNavigationTarget(player, true);
				label = "Hokage Office"; radius = 8;
			} else if ("root_ambush".equals(stage)) {
				target = ITACHI_ANBU_POS; label = "ANBU Mission Site";
				radius = 12; cylindricalArrival = true;
			} else if ("shisui_report".equals(stage)) {
				target = ITACHI_SHISUI_REPORT_POS; label = "Shisui's Meeting Place"; radius = 8;
			}
		} else if ("iceeramen:itachi_mangekyo_awakening".equals(id)) {
			target = ITACHI_SHISUI_CLIFF_POS; label = "Shisui's Cliff"; radius = 8;
		} else if ("iceeramen:itachi_night_of_tragedy".equals(id)) {
			String stage = saved.func_74779_i("stage");
			if ("hiruzen_crisis_briefing".equals(stage) || "danzo_ultimatum".equals(stage)) {
				target = itachiSharedContactNavigationTarget(player, true);
				label = "Hokage Office"; radius = 8;
			} else if ("uchiha_district".equals(stage)) {
				target = ITACHI_UCHIHA_DISTRICT_POS;
				label = "Uchiha District"; radius = 8;
				// Bounding box of the Uchiha district
				data.func_74757_a("navigation_bounds_active", true);
				data.func_74768_a("navigation_min_x", -1337);
				data.func_74768_a("navigation_max_x", -1264);
				data.func_74768_a("navigation_min_z", -887);
				data.func_74768_a("navigation_max_z", -736);
			}
		}
		if (target == null) return;
		data.func_74757_a("navigation_active", true);
		data.func_74778_a("navigation_label", label);
		data.func_74778_a("navigation_dimension", "minecraft:overworld");
		// Cylindrical arrival stores navigation_x/y/z as doubles, with X and Z moved to the block
		// centre (-1381 becomes -1380.5). The other branch stores the same keys as ints, so a
		// reader must accept both tag types.
		if (cylindricalArrival) {
			data.func_74757_a("navigation_cylindrical_arrival", true);
			data.func_74768_a("navigation_vertical_tolerance", 8);
			data.func_74780_a("navigation_x", target.func_177958_n() + 0.5D);
			data.func_74780_a("navigation_y", target.func_177956_o());
			data.func_74780_a("navigation_z", target.func_177952_p() + 0.5D);
		} else {
			data.func_74768_a("navigation_x", target.func_177958_n());
			data.func_74768_a("navigation_y", target.func_177956_o());
			data.func_74768_a("navigation_z", target.func_177952_p());
		}
		data.func_74768_a("navigation_radius", radius);
	}

	/**
	 * Navigation pauses while this player's encounter for the mission is active. The check applies
	 * only when the player is in the overworld instance itself (reference comparison), so in any
	 * other dimension it never suspends.
	 */
	private static boolean shouldSuspendClanNavigation(ServerPlayerEntity player, String id) {
		if (player == null || player.func_184102_h() == null) return false;
		ServerWorld overworld = player.func_184102_h().func_71218_a(World.field_234918_g_);
		if (overworld == null || player.field_70170_p != overworld) return false;
		ClanMissionWorldData data = ClanMissionWorldData.get(overworld);
		if ("iceeramen:sasuke_severing_bonds".equals(id)) {
			ClanMissionWorldData.SeveringBondsAttempt attempt = data
					.getSeveringBondsAttempt(player.func_110124_au());
			return attempt != null && attempt.isActive();
		}
		if ("iceeramen:sasuke_surpassing_the_serpent".equals(id)) {
			ClanMissionWorldData.SurpassingSerpentAttempt attempt = data
					.getSurpassingSerpentAttempt(player.func_110124_au());
			return attempt != null && attempt.isActive();
		}
		if ("iceeramen:sasuke_hunt_for_itachi".equals(id)) {
			ClanMissionWorldData.HuntForItachiAttempt attempt = data
					.getHuntForItachiAttempt(player.func_110124_au());
			return attempt != null && attempt.isActive();
		}
		if ("iceeramen:sasuke_fated_brothers".equals(id)) {
			ClanMissionWorldData.FatedBrothersAttempt attempt = data
					.getFatedBrothersAttempt(player.func_110124_au());
			return attempt != null && attempt.isActive();
		}
		if ("iceeramen:itachi_shackling_stakes_mission".equals(id)) {
			ClanMissionWorldData.ItachiAnbuAttempt attempt = data
					.getItachiAnbuAttempt(player.func_110124_au());
			return attempt != null && attempt.isActive();
		}
		if ("iceeramen:itachi_night_of_tragedy".equals(id)) {
			ClanMissionWorldData.ItachiNightAttempt attempt = data
					.getItachiNightAttempt(player.func_110124_au());
			return attempt != null && attempt.isActive();
		}
		return false;
	}

	/**
	 * True only for a rooftop replay whose roll did not succeed. addNavigation relies on this to
	 * point "retry" back to the rooftop instead of the trail.
	 */
	private static boolean isFatedBrothersRooftopReplay(
			@Nullable ServerPlayerEntity player) {
		if (player == null || player.func_184102_h() == null) return false;
		ServerWorld overworld = player.func_184102_h()
				.func_71218_a(World.field_234918_g_);
		if (overworld == null) return false;
		ClanMissionWorldData.FatedBrothersAttempt attempt = ClanMissionWorldData
				.get(overworld).getFatedBrothersAttempt(player.func_110124_au());
		return attempt != null && attempt.isRooftopReplay()
				&& !attempt.didRollSucceed();
	}

	/**
	 * Falls back to the authored position when the server or overworld is missing or resolution
	 * returns null.
	 */
	private static BlockPos severingNavigationTarget(
			@Nullable ServerPlayerEntity player) {
		if (player == null || player.func_184102_h() == null) return SEVERING_BONDS_POS;
		ServerWorld overworld = player.func_184102_h().func_71218_a(World.field_234918_g_);
		BlockPos resolved = overworld == null ? null
				: resolveSeveringSpawnPosition(overworld, SEVERING_BONDS_POS);
		return resolved == null ? SEVERING_BONDS_POS : resolved;
	}

	private static BlockPos surpassingSerpentNavigationTarget(
			@Nullable ServerPlayerEntity player) {
		if (player == null || player.func_184102_h() == null) {
			return SURPASSING_SERPENT_POS;
		}
		ServerWorld overworld = player.func_184102_h().func_71218_a(World.field_234918_g_);
		BlockPos resolved = overworld == null ? null
				: resolveAuthoredColumnSpawn(overworld, SURPASSING_SERPENT_POS);
		return resolved == null ? SURPASSING_SERPENT_POS : resolved;
	}

	private static BlockPos huntItachiNavigationTarget(
			@Nullable ServerPlayerEntity player) {
		if (player == null || player.func_184102_h() == null) {
			return HUNT_ITACHI_TRAIL_POS;
		}
		ServerWorld overworld = player.func_184102_h().func_71218_a(World.field_234918_g_);
		BlockPos resolved = overworld == null ? null
				: resolveAuthoredColumnSpawn(overworld, HUNT_ITACHI_POS);
		// The fallback is the trail marker, not HUNT_ITACHI_POS, so a failed resolution points at
		// the trail.
		return resolved == null ? HUNT_ITACHI_TRAIL_POS : resolved;
	}
	
	/**
	 * Hiruzen's office always uses its authored position. Fugaku's keeps X and Z and takes the Y
	 * stored in world data once one has been resolved.
	 */
	private static BlockPos itachiSharedContactNavigationTarget(
			@Nullable ServerPlayerEntity player, boolean hiruzen) {
		BlockPos authored = hiruzen ? ITACHI_HIRUZEN_POS : ITACHI_FUGAKU_POS;
		if (hiruzen) return authored;
		if (player == null || player.func_184102_h() == null) return authored;
		ServerWorld overworld = player.func_184102_h().func_71218_a(
				World.field_234918_g_);
		if (overworld == null) return authored;
		ClanMissionWorldData data = ClanMissionWorldData.get(overworld);
		if (!data.hasResolvedFugakuY()) return authored;
		int y = data.getResolvedFugakuY();
		return new BlockPos(authored.func_177958_n(), y, authored.func_177952_p());
	
	}

	private static String missionTitle(String id) {
		if ("iceeramen:sasuke_chidori_training".equals(id)) return "Kakashi's Chidori Training";
		if ("iceeramen:sasuke_orochimaru_invitation".equals(id)) return "Orochimaru's Invitation";
		if ("iceeramen:sasuke_chidori_current_mastery".equals(id)) return "Chidori Current Mastery";
		if ("iceeramen:sasuke_severing_bonds".equals(id)) return "Severing Bonds";
		if ("iceeramen:sasuke_surpassing_the_serpent".equals(id)) return "Surpassing the Serpent";
		if ("iceeramen:itachi_shackling_stakes_mission".equals(id)) return "Shadows Within the ANBU";
		if ("iceeramen:itachi_mangekyo_awakening".equals(id)) return "Shisui's Last Will";
		if ("iceeramen:itachi_night_of_tragedy".equals(id)) return "Night of Tragedy";
		if ("iceeramen:sasuke_fated_brothers".equals(id)) return "Fated Brothers";
		// Any id not listed above, including unknown ones, is titled "Hunt for Itachi".
		return "Hunt for Itachi";
	}

	private static String missionDescription(String id, CompoundNBT saved) {
		if ("iceeramen:sasuke_chidori_training".equals(id)) return "Defeat Kakashi and unlock Chidori.";
		if ("iceeramen:sasuke_orochimaru_invitation".equals(id)) {
			String stage = saved.func_74779_i("stage");
			if ("contact".equals(stage)) return "Orochimaru has found you. Speak with him.";
			if ("travel".equals(stage)) return "Seek Orochimaru at the Sound Base.";
			return "Wait for Orochimaru to contact you.";
		}
		if ("iceeramen:sasuke_chidori_current_mastery".equals(id)) return "Defeat Orochimaru's prisoners to master Chidori Current.";
		if ("iceeramen:sasuke_severing_bonds".equals(id)) return "Survive Team 7's assault and defeat Naruto, Sakura, and Sai.";
		if ("iceeramen:sasuke_surpassing_the_serpent".equals(id))
			return "Orochimaru's failing vessel can no longer contain him. He intends to claim your body as his next. Return to the deepest chamber of the Sound Base and end the master you have surpassed.";
		if ("iceeramen:sasuke_fated_brothers".equals(id)) {
			String stage = saved.func_74779_i("stage");
			return "fated_rooftop".equals(stage) || "fated_transfer".equals(stage)
					? "Confront Itachi beneath the final shape of his power."
					: "Face Itachi again and carry your battle to its final ground.";
		}
		if ("iceeramen:itachi_shackling_stakes_mission".equals(id)) {
			String stage = saved.func_74779_i("stage");
			if ("fugaku_briefing".equals(stage)) return "Speak with Fugaku about the Hokage's summons.";
			if ("hokage_briefing".equals(stage)) return "Report to Hiruzen in the Hokage Office.";
			if ("root_ambush".equals(stage)) return "Travel to your first ANBU assignment and survive the masked ambush.";
			return "Tell Shisui that a force inside the village may be moving against the Uchiha.";
		}
		if ("iceeramen:itachi_mangekyo_awakening".equals(id))
			return "shisui_fall".equals(saved.func_74779_i("stage"))
					? "Remain at the cliff and witness Shisui's final choice."
					: "Meet Shisui after his investigation.";
		if ("iceeramen:itachi_night_of_tragedy".equals(id)) {
			String stage = saved.func_74779_i("stage");
			if ("hiruzen_crisis_briefing".equals(stage))
				return "Return to Hiruzen and report the crisis surrounding the Uchiha coup.";
			if ("danzo_ultimatum".equals(stage))
				return "Hear the choice Danzo has prepared for you.";
			return "Defeat the Uchiha shinobi defending the district.";
		}
		// Every id not matched above is read with Hunt for Itachi stages. An unknown stage gets
		// the generic resume text.
		String stage = saved.func_74779_i("stage");
		if ("seek_deidara".equals(stage) || "deidara_contact".equals(stage))
			return "Search the Akatsuki's trail for any sign of Itachi.";
		if ("seek_itachi".equals(stage) || "itachi_shadow".equals(stage))
			return "Follow the trail Deidara revealed and find Itachi.";
		if ("itachi_reveal".equals(stage)) return "Speak with Itachi's true apparition.";
		if ("itachi_phase_one".equals(stage) || "itachi_transition".equals(stage)
				|| "itachi_phase_two".equals(stage))
			return "See through Itachi's fire and illusion.";
		return "Resume your hunt for Itachi.";
	}
}

package net.mcreator.iceeramen.systems.missions.fight;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.annotation.Nullable;

import net.mcreator.iceeramen.systems.missions.NpcJutsuRegistry;
import net.mcreator.iceeramen.systems.progression.ActiveProgressionJutsuCatalog;

/**
 * Which move ids a fight script may select. A move is allowed when it is the melee strike,
 * a story NPC jutsu with an NPC adapter, or a player jutsu or mode
 * (ActiveProgressionJutsuCatalog) with a non-legacy NPC adapter (NpcJutsuRegistry).
 */
public final class NpcFightMovePolicy {

	/** The plain melee strike (see NpcFightMelee). */
	public static final String MELEE = "melee";

	/** Ids whose NpcJutsuRegistry entry is a legacy stand-in rather than a real adapter. */
	static final Set<String> LEGACY_EXECUTORS = Collections.unmodifiableSet(new LinkedHashSet<>(
			Arrays.asList("senju_wood_dragon")));

	/** NPC-only story jutsu; allowed whenever an NPC adapter is registered for them. */
	static final Set<String> STORY_NPC_JUTSU = Collections.unmodifiableSet(new LinkedHashSet<>(Arrays.asList(
			"npc_hidden_mist", "npc_silent_killing", "npc_water_prison", "npc_water_clone", "npc_tree_binding_death",
			"npc_false_surroundings", "npc_temple_of_nirvana", "npc_hell_viewing", "npc_mist_servant",
			"npc_beast_human_clone", "npc_shadow_clone", "npc_fang_over_fang", "npc_four_legs", "npc_smoke_bomb",
			"npc_leaf_hurricane", "npc_weights_off", "npc_front_lotus", "npc_reverse_lotus", "npc_eight_gates",
			"npc_eighth_gate", "npc_dynamic_entry", "npc_morning_peacock", "npc_daytime_tiger", "npc_evening_elephant",
			"npc_night_guy", "npc_weapon_scroll", "npc_twin_rising_dragons", "npc_fuma_shuriken", "npc_senbon_shower",
			"npc_explosive_tag", "npc_tag_vest", "npc_bee_bomb", "npc_white_snakes", "npc_lightning_banquet",
			"npc_fangs_of_lightning", "npc_salamander_venom", "npc_tunnel_feint", "npc_revolving_heaven",
			"npc_sixty_four_palms", "npc_headhunter", "npc_beeswax_clone", "npc_thousand_bee_stings",
			"npc_chakra_armour", "npc_petrification_gauntlet", "npc_stone_levitation", "npc_dulling_powder",
			"npc_hundred_blooming_flowers", "npc_fan_deflection", "npc_sickle_weasel", "npc_fan_glide",
			"npc_range_reading", "npc_quick_beheading_dance", "npc_hero_water", "npc_flying_thunder_god",
			"npc_mouse_hairball", "npc_flying_claw", "npc_lariat", "npc_lightning_oppression_horizontal", "npc_acrobat",
			"npc_sandwich_technique", "npc_hiramekarei_release", "npc_hiramekarei_hammer", "npc_hiramekarei_greatsword",
			"npc_water_whip", "npc_front_beheading", "npc_tanto_counter", "npc_black_panther", "npc_dustless_cover",
			"npc_laser_circus", "npc_landmine_fist", "npc_byakugan_sight", "npc_water_colliding_wave",
			"npc_phantom_sound_chains", "npc_bell_senbon", "npc_bell_genjutsu", "npc_sand_coffin",
			"npc_sand_waterfall_funeral", "npc_decapitating_airwaves", "npc_extreme_decapitating_airwaves",
			"npc_resonating_echo_drill", "npc_cursed_seal_release", "npc_cursed_seal_resilience", "npc_hide_and_play",
			"npc_flute_strike", "npc_doki_summon", "npc_demonic_flute", "npc_doki_club_slam", "npc_doki_claw_lunge",
			"npc_doki_needle_grab", "npc_revolt_of_the_demon_world")));

	/**
	 * Reason text is meant to follow the move id in a message.
	 */
	public enum Verdict {
		ALLOWED("ok"),
		NOT_A_PLAYER_JUTSU("is an NPC-only move, not a player jutsu or mode"),
		LEGACY_EXECUTOR("is a player jutsu, but its NPC version is a legacy stand-in (needs a real adapter)"),
		NO_NPC_EXECUTOR("is a player jutsu with no NPC adapter yet");

		/** Human-readable explanation of the verdict. */
		public final String reason;

		Verdict(String reason) {
			this.reason = reason;
		}
	}

	private NpcFightMovePolicy() {
	}

	/** Classifies a move id for use in a fight script. */
	public static Verdict verdict(@Nullable String moveId) {
		// Melee needs no registry entry.
		if (MELEE.equals(moveId)) return Verdict.ALLOWED;
		// Story ids are checked before the catalog, so they never get NOT_A_PLAYER_JUTSU or
		// LEGACY_EXECUTOR; without an adapter they get NO_NPC_EXECUTOR.
		if (STORY_NPC_JUTSU.contains(moveId))
			return NpcJutsuRegistry.find(moveId) == null ? Verdict.NO_NPC_EXECUTOR : Verdict.ALLOWED;
		boolean known = ActiveProgressionJutsuCatalog.isActive(moveId)
				|| ActiveProgressionJutsuCatalog.isActiveMode(moveId);
		if (!known) return Verdict.NOT_A_PLAYER_JUTSU;
		// The adapter check comes first, so a legacy id with no registry entry reports
		// NO_NPC_EXECUTOR.
		if (NpcJutsuRegistry.find(moveId) == null) return Verdict.NO_NPC_EXECUTOR;
		if (LEGACY_EXECUTORS.contains(moveId)) return Verdict.LEGACY_EXECUTOR;
		return Verdict.ALLOWED;
	}

	public static boolean isAllowed(@Nullable String moveId) {
		return verdict(moveId) == Verdict.ALLOWED;
	}
}

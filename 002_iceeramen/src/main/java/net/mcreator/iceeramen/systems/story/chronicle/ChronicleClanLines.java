/*
 * Keeps a static table of clan and kekkei genkai story lines, each an ordered map from chapter
 * mission id to the moves that chapter grants, filled once in the static block through line,
 * kekkeiGenkaiLine and Line.chapter. A lazily built Index, dropped after every change to the
 * table, maps each chapter to its line and each move to its chapter, and the lookups go through
 * it. Player checks combine chronicle NBT flags (chapter unlocks, move seals and completions) with
 * ShinobiUnlockService to decide which chapter locks a move, which chapters are open and what
 * blocks them. validateTable and validateCatalog compare the table with the jutsu tree and the
 * loaded chronicle catalog, and return their problems as strings instead of throwing.
 */
package net.mcreator.iceeramen.systems.story.chronicle;

import com.google.gson.JsonElement;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.mcreator.iceeramen.systems.items.TayuyaCursedSealOutfits;
import net.mcreator.iceeramen.systems.jutsu.TayuyaClanMath;
import net.mcreator.iceeramen.systems.missions.fight.NpcFightScriptRegistry;
import net.mcreator.iceeramen.systems.missions.fight.NpcFightSpec;
import net.mcreator.iceeramen.systems.missions.storytemplates.LaunchStoryTemplatesPower;
import net.mcreator.iceeramen.systems.missions.storytemplates.StoryTemplateSkins;
import net.mcreator.iceeramen.systems.progression.JutsuTreeNode;
import net.mcreator.iceeramen.systems.progression.JutsuTreeRegistry;
import net.mcreator.iceeramen.systems.progression.JutsuTreeSystem;
import net.mcreator.iceeramen.systems.progression.ShinobiUnlockService;
import net.mcreator.iceeramen.systems.story.ClanLineAuthority;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.nbt.CompoundNBT;

public final class ChronicleClanLines {
	public static final String ACQUISITION_TYPE = "clan_chapter";
	public static final String LABEL_PREFIX = "Clan chapter: ";
	public static final String KG_LABEL_PREFIX = "Kekkei genkai chapter: ";

	public static final String KEKKEI_GENKAI_ARC_PREFIX = "kg_";
	/**
	 * Maps each kekkei genkai release unlock id to its display name, in insertion order;
	 * kekkeiGenkaiLine accepts only these keys, and the name becomes the line's clan label.
	 */
	public static final Map<String, String> KEKKEI_GENKAI_RELEASES;

	public static final String CLAN_MOVE_HOOK = "clan_move";
	public static final String KG_MOVE_HOOK = "kg_move";
	public static final String SEAL_FLAG_PREFIX = "clan.sealed.";
	public static final String UNLOCK_FLAG_PREFIX = "clan.unlocked.";
	public static final String LEGEND_CHAPTER_SUFFIX = ".legend";
	/**
	 * These three ids sort lines into the Uchiha, Wood and Rinnegan groups that
	 * rinneganPathLineBlockers reports on.
	 */
	static final String UCHIHA_CLAN_UNLOCK = "iceeramen:uchiha";
	static final List<String> WOOD_BRANCH_UNLOCKS = Collections.unmodifiableList(
			Arrays.asList("iceeramen:senju_wood_branch", "iceeramen:senju_hashirama_wood_branch"));
	static final String RINNEGAN_EYE_UNLOCK = "iceeramen:rinnegan_unlock";

	public enum LineKind {
		CLAN, KEKKEI_GENKAI
	}

	/**
	 * One story line: identity lists the unlocks a player must all hold to follow it, and the
	 * insertion order of chapters is the chapter order that previous, chapterProgress,
	 * moveBlockers and nextChapter rely on.
	 */
	public static final class Line {
		public final String arc;
		public final String clan;
		public final List<String> identity;
		public final LineKind kind;
		private final Map<String, List<String>> chapters = new LinkedHashMap<>();

		Line(String arc, String clan, List<String> identity, LineKind kind) {
			this.arc = arc;
			this.clan = clan;
			this.identity = Collections.unmodifiableList(new ArrayList<>(identity));
			// A null kind falls back to CLAN, so hook() then answers clan_move.
			this.kind = kind == null ? LineKind.CLAN : kind;
		}

		public boolean kekkeiGenkai() {
			return this.kind == LineKind.KEKKEI_GENKAI;
		}

		public String hook() {
			return (this.kekkeiGenkai() ? KG_MOVE_HOOK : CLAN_MOVE_HOOK);
		}

		public Map<String, List<String>> chapters() {
			return Collections.unmodifiableMap(this.chapters);
		}

		/**
		 * Returns the chapter listed just before missionId in table order, or null for the first
		 * chapter or an unknown id; for the Kaguya line (.1, .2, .4) previous(".4") is ".2",
		 * because position counts and not the number in the id.
		 */
		@Nullable
		public String previous(String missionId) {
			String before = null;
			for (String chapter : this.chapters.keySet()) {
				if (chapter.equals(missionId)) {
					return before;
				}
				before = chapter;
			}
			return null;
		}

		/**
		 * Builder step used in the static table: a blank id, or an id already used in this line,
		 * throws; every move must be non-blank and distinct within the chapter, but a chapter may
		 * list no moves at all. Chapter or move ids repeated across lines are caught only when the
		 * Index is built.
		 */
		Line chapter(String missionId, String... moves) {
			if (missionId == null || missionId.trim().isEmpty())
				throw new IllegalStateException("Clan line " + this.arc + " lists a chapter without a mission id");
			if (this.chapters.containsKey(missionId))
				throw new IllegalStateException("Duplicate clan chapter " + missionId);
			List<String> list = new ArrayList<>();
			for (String move : moves) {
				if (move == null || move.trim().isEmpty() || list.contains(move))
					throw new IllegalStateException(
							"Clan chapter " + missionId + " lists a blank or repeated move");
				list.add(move);
			}
			// The stored list is unmodifiable, so moves() can return it directly without copying.
			this.chapters.put(missionId, Collections.unmodifiableList(list));
			return this;
		}
	}

	/**
	 * Guarded by synchronizing on the map itself; every method that changes it also sets index to
	 * null, so the next lookup rebuilds from the new contents.
	 */
	private static final Map<String, Line> LINES = new LinkedHashMap<>();

	@Nullable
	private static volatile ChronicleRegistry.Snapshot catalogOverride;

	/**
	 * Extra conditions on single moves, keyed by move id; filled by seal(String, String,
	 * Predicate) in the static block.
	 */
	private static final Map<String, MoveSeal> SEALS = new LinkedHashMap<>();

	static {
		// The release map must be complete before any kekkeiGenkaiLine call below, since
		// newKekkeiGenkaiLine rejects a release it can't find there.
		Map<String, String> releases = new LinkedHashMap<>();
		releases.put("iceeramen:ice_release", "Ice Release");
		releases.put("iceeramen:lava_release", "Lava Release");
		releases.put("iceeramen:boil_release", "Boil Release");
		releases.put("iceeramen:scorch", "Scorch Release");
		releases.put("iceeramen:magnet_release", "Magnet Release");
		releases.put("iceeramen:storm_release", "Storm Release");
		releases.put("iceeramen:dust_release", "Dust Release");
		releases.put("iceeramen:explosion_release", "Explosion Release");
		KEKKEI_GENKAI_RELEASES = Collections.unmodifiableMap(releases);

		// Lines are registered in this order, which lines(), nextChapter and the tie-breaking in
		// groupBlocker follow. Chapter ids need not start with the arc id (CS1, PMS1 and the
		// like); validateCatalog checks only the arc-prefixed ones against the arc's mission file.
		line("clan_nara_shadow_of_the_deer", "Nara", "iceeramen:nara")
				.chapter("clan_nara_shadow_of_the_deer.1", "nara_shadow_possession")
				.chapter("clan_nara_shadow_of_the_deer.2", "nara_shadow_strangle");
		line("clan_aburame_the_living_hive", "Aburame", "iceeramen:aburame", "iceeramen:shino_aburame")
				.chapter("clan_aburame_the_living_hive.1", "shino_aburame_chakra_drain_insect")
				.chapter("clan_aburame_the_living_hive.2", "shino_aburame_kikaichu_sphere");
		line("clan_iburi_where_the_wind_can_t_reach", "Iburi", "iceeramen:iburi")
				.chapter("clan_iburi_where_the_wind_can_t_reach.1", "iburi_smoke_form")
				.chapter("clan_iburi_where_the_wind_can_t_reach.2", "iburi_smoke_fist");
		line("clan_kaguya_the_last_dance", "Kaguya", "iceeramen:kaguya")
				.chapter("clan_kaguya_the_last_dance.1", "kaguya_finger_bullets")
				.chapter("clan_kaguya_the_last_dance.2", "kaguya_bone_armor")
				.chapter("clan_kaguya_the_last_dance.4", "kaguya_bone_armor_curse_mark");
		line("clan_hyuga_the_caged_bird_and_the_moon", "Hyuga", "iceeramen:hyuga")
				.chapter("clan_hyuga_the_caged_bird_and_the_moon.1", "byakugan")
				.chapter("clan_hyuga_the_caged_bird_and_the_moon.2", "hyuga_air_palm")
				.chapter("clan_hyuga_the_caged_bird_and_the_moon.3", "hyuga_revolving_heaven", "hyuga_sixty_four_palms")
				.chapter("clan_hyuga_the_caged_bird_and_the_moon.4", "tenseigan_rebirth_barrage",
						"tenseigan_silver_wheel_rebirth")
				.chapter("clan_hyuga_the_caged_bird_and_the_moon.5", "tenseigan_golden_wheel_rebirth");
		line("clan_akimichi_autumn_road", "Akimichi", "iceeramen:akimichi")
				.chapter("clan_akimichi_autumn_road.1", "akimichi_expansive_hunger", "akimichi_multi_size_technique")
				.chapter("clan_akimichi_autumn_road.2", "akimichi_human_boulder");
		line("built_sasuke", "Uchiha (Sasuke)", "iceeramen:uchiha", "iceeramen:sasuke_uchiha")
				.chapter("CS1", "base_sharingan", "uchiha_sasuke_genjutsu", "sasuke_uchiha_chidori")
				.chapter("CS3", "sasuke_uchiha_chidori_current").chapter("CS4", "sasuke_uchiha_chidori_spear")
				.chapter("CS5", "sasuke_uchiha_kirin").chapter("PMS1", "sasuke_ms", "sasuke_uchiha_flame_control");
		line("built_itachi", "Uchiha (Itachi)", "iceeramen:uchiha", "iceeramen:itachi_uchiha")
				.chapter("CI1", "base_sharingan_itachi", "uchiha_itachi_crow_genjutsu", "itachi_shackling_stakes")
				.chapter("CI2", "itachi_sharingan_coercion", "itachi_crow_clone")
				.chapter("PMS2", "itachi_ms", "itachi_crow_substitution").chapter("CI3", "itachi_amatersu_fireball");
		line("clan_uchiha_obito_the_boy_who_was_late", "Uchiha (Obito)", "iceeramen:uchiha",
				"iceeramen:uchiha_obito_branch")
				.chapter("clan_uchiha_obito_the_boy_who_was_late.1", "uchiha_obito_sharingan")
				.chapter("PMS3", "uchiha_obito_mangekyo")
				.chapter("clan_uchiha_obito_the_boy_who_was_late.4", "uchiha_obito_kamui_intangibility")
				.chapter("clan_uchiha_obito_the_boy_who_was_late.5", "uchiha_obito_kamui_teleportation");
		line("clan_uchiha_kakashi_the_eye_of_a_friend", "Uchiha (Kakashi)", "iceeramen:uchiha",
				"iceeramen:uchiha_kakashi_branch")
				.chapter("clan_uchiha_kakashi_the_eye_of_a_friend.1", "uchiha_kakashi_sharingan")
				.chapter("clan_uchiha_kakashi_the_eye_of_a_friend.2", "uchiha_kakashi_copy")
				.chapter("PMS4", "uchiha_kakashi_mangekyo")
				.chapter("clan_uchiha_kakashi_the_eye_of_a_friend.4", "uchiha_kakashi_kamui");
		line("clan_senju_subject_sixty_one", "Senju (Yamato)", "iceeramen:senju", "iceeramen:senju_wood_branch")
				.chapter("clan_senju_subject_sixty_one.1", "wood_arm_extension")
				.chapter("clan_senju_subject_sixty_one.2", "wood_locking_wall");
		line("clan_senju_heir_to_the_will_of_fire", "Senju (Hashirama)", "iceeramen:senju",
				"iceeramen:senju_hashirama_wood_branch")
				.chapter("clan_senju_heir_to_the_will_of_fire.1", "deep_forest_emergence", "senju_wood_dragon");
		line("clan_namikaze_the_yellow_flash_s_formula", "Namikaze", "iceeramen:namikaze")
				.chapter("clan_namikaze_the_yellow_flash_s_formula.1", "namikaze_teleportation_seal")
				.chapter("clan_namikaze_the_yellow_flash_s_formula.2", "namikaze_flying_thunder_god_kunai");
		line("clan_uzumaki_the_spiral_survives", "Uzumaki (Red Hair)", "iceeramen:red_hair_uzu")
				.chapter("clan_uzumaki_the_spiral_survives.1", "red_hair_uzumaki_heal_bite")
				.chapter("clan_uzumaki_the_spiral_survives.2", "red_hair_uzumaki_sealing_chains");
		line("clan_uzumaki_will_of_the_whirlpool", "Uzumaki (Naruto)", "iceeramen:naruto_uzumaki")
				.chapter("clan_uzumaki_will_of_the_whirlpool.1", "naruto_uzumaki_multi_shadow_clone")
				.chapter("clan_uzumaki_will_of_the_whirlpool.2", "naruto_uzumaki_rasengan")
				.chapter("clan_uzumaki_will_of_the_whirlpool.4", "naruto_uzumaki_rasenshuriken");
		line("clan_tsuchigumo_the_pact_of_the_third", "Tsuchigumo", "iceeramen:tsuchigumo")
				.chapter("clan_tsuchigumo_the_pact_of_the_third.1", "tsuchigumo_fury")
				.chapter("clan_tsuchigumo_the_pact_of_the_third.2", "tsuchigumo_creation_of_heaven_and_earth");
		line("clan_sai_the_unfinished_picture_book", "Sai", "iceeramen:sai")
				.chapter("clan_sai_the_unfinished_picture_book.1", "sai_super_beast_scroll_lion")
				.chapter("clan_sai_the_unfinished_picture_book.2", "sai_ink_flush");
		line("clan_rinnegan_the_sage_s_eyes", "Rinnegan", "iceeramen:rinnegan_unlock")
				.chapter("clan_rinnegan_the_sage_s_eyes.1", "rinnegan_universal_pull")
				.chapter("clan_rinnegan_the_sage_s_eyes.2", "rinnegan_almighty_push")
				.chapter("clan_rinnegan_the_sage_s_eyes.legend", "rinnegan_tengai_shinsei");
		line("clan_lee_springtime_of_youth", "Lee", "iceeramen:lee_clan")
				.chapter("clan_lee_springtime_of_youth.1", "lee_clan_leaf_hurricane", "lee_clan_weights_off")
				.chapter("clan_lee_springtime_of_youth.2", "lee_clan_front_lotus", "lee_clan_eight_gates")
				.chapter("clan_lee_springtime_of_youth.3", "lee_clan_gate_of_healing", "lee_clan_gate_of_life")
				.chapter("clan_lee_springtime_of_youth.4", "lee_clan_reverse_lotus");
		line("clan_inuzuka_where_the_pack_runs", "Inuzuka", "iceeramen:inuzuka_clan")
				.chapter("clan_inuzuka_where_the_pack_runs.1", "inuzuka_clan_summon_akamaru")
				.chapter("clan_inuzuka_where_the_pack_runs.2", "inuzuka_clan_akamaru_soldier_pill",
						"inuzuka_clan_beast_human_clone")
				.chapter("clan_inuzuka_where_the_pack_runs.3", "inuzuka_clan_fang_over_fang", "inuzuka_clan_four_legs");
		line("clan_kurenai_the_forest_that_isn_t_there", "Kurenai", "iceeramen:kurenai_clan")
				.chapter("clan_kurenai_the_forest_that_isn_t_there.1", "kurenai_false_surroundings")
				.chapter("clan_kurenai_the_forest_that_isn_t_there.2", "kurenai_tree_binding_death");
		line("clan_tenten_the_weapon_mistress", "Tenten", "iceeramen:tenten_clan")
				.chapter("clan_tenten_the_weapon_mistress.1", "tenten_weapon_scroll")
				.chapter("clan_tenten_the_weapon_mistress.2", "tenten_twin_rising_dragons");
		line("clan_tayuya_the_ninth_movement", "Tayuya", "iceeramen:tayuya_clan")
				.chapter("clan_tayuya_the_ninth_movement.1", "tayuya_clan_phantom_sound_chains",
						"tayuya_clan_summon_doki")
				.chapter("clan_tayuya_the_ninth_movement.2", "tayuya_clan_melody_club", "tayuya_clan_melody_claw")
				.chapter("clan_tayuya_the_ninth_movement.3", "tayuya_clan_melody_needle")
				.chapter("clan_tayuya_the_ninth_movement.4", "tayuya_clan_revolt_of_the_demon_world");
		// Puts the Tayuya finale behind the worn Cursed Seal set; once the predicate passes and
		// the chapter is unlocked, refreshSeals records the flag
		// "clan.sealed.tayuya_clan_revolt_of_the_demon_world".
		seal("tayuya_clan_revolt_of_the_demon_world", "wear the full Cursed Seal Stage 2 set (hat, chest and pants)",
				player -> TayuyaClanMath.revoltSealMet(TayuyaCursedSealOutfits.wornSetStage(player)));
		// Kekkei genkai lines name one release, which becomes both the line's single identity
		// unlock and, through KEKKEI_GENKAI_RELEASES, its clan label.
		kekkeiGenkaiLine("kg_ice_the_snow_that_hid", "iceeramen:ice_release")
				.chapter("kg_ice_the_snow_that_hid.1", "ice_shattering_ice_spear")
				.chapter("kg_ice_the_snow_that_hid.2", "ice_sword")
				.chapter("kg_ice_the_snow_that_hid.3", "ice_demonic_ice_mirrors");
		kekkeiGenkaiLine("kg_lava_the_old_monkeys_fire", "iceeramen:lava_release")
				.chapter("kg_lava_the_old_monkeys_fire.1", "lava_release_scorching_stream_rock")
				.chapter("kg_lava_the_old_monkeys_fire.2", "lava_release_quicklime_congealing");
		kekkeiGenkaiLine("kg_boil_steam_over_the_bloody_mist", "iceeramen:boil_release")
				.chapter("kg_boil_steam_over_the_bloody_mist.1", "boil_skilled_mist")
				.chapter("kg_boil_steam_over_the_bloody_mist.2", "boil_steam_explosion");
		kekkeiGenkaiLine("kg_scorch_the_hero_of_the_sand", "iceeramen:scorch")
				.chapter("kg_scorch_the_hero_of_the_sand.1", "scorch_extremely_steaming_murder")
				.chapter("kg_scorch_the_hero_of_the_sand.2")
				.chapter("kg_scorch_the_hero_of_the_sand.3", "scorch_great_steaming_blast");
		kekkeiGenkaiLine("kg_magnet_iron_in_the_blood", "iceeramen:magnet_release")
				.chapter("kg_magnet_iron_in_the_blood.1", "magnet_black_iron").chapter("kg_magnet_iron_in_the_blood.2")
				.chapter("kg_magnet_iron_in_the_blood.3", "magnet_iron_sand_gathering_assault");
		kekkeiGenkaiLine("kg_storm_the_panther_and_the_storm", "iceeramen:storm_release")
				.chapter("kg_storm_the_panther_and_the_storm.1", "storm_laser_circus")
				.chapter("kg_storm_the_panther_and_the_storm.2")
				.chapter("kg_storm_the_panther_and_the_storm.3", "storm_black_panther");
		kekkeiGenkaiLine("kg_dust_the_primitive_world", "iceeramen:dust_release")
				.chapter("kg_dust_the_primitive_world.1", "dust_primitive_world_cylinder")
				.chapter("kg_dust_the_primitive_world.2", "dust_primitive_world_cube")
				.chapter("kg_dust_the_primitive_world.3", "dust_primitive_world_drill");
		kekkeiGenkaiLine("kg_explosion_the_art_of_a_single_moment", "iceeramen:explosion_release")
				.chapter("kg_explosion_the_art_of_a_single_moment.1", "explosion_c1_spiders", "explosion_c1_birds")
				.chapter("kg_explosion_the_art_of_a_single_moment.2", "explosion_c2_dragon")
				.chapter("kg_explosion_the_art_of_a_single_moment.3", "explosion_c3")
				.chapter("kg_explosion_the_art_of_a_single_moment.4", "explosion_c4_karura");
	}

	/**
	 * Registers a clan line under its arc id; a second line with the same arc throws, and the
	 * cached index is cleared so later lookups see the new line.
	 */
	static Line line(String arc, String clan, String... identity) {
		Line line = newLine(arc, clan, identity);
		synchronized (LINES) {
			if (LINES.put(arc, line) != null)
				throw new IllegalStateException("Duplicate clan line " + arc);
			index = null;
		}
		return line;
	}

	/**
	 * Checks and builds a clan line without registering it; a null clan label falls back to the
	 * arc id, and at least one identity unlock is required, so holdsIdentity never passes on an
	 * empty list for lines built here.
	 */
	static Line newLine(String arc, String clan, String... identity) {
		if (arc == null || arc.trim().isEmpty())
			throw new IllegalStateException("A clan line needs its arc id");
		if (identity.length == 0)
			throw new IllegalStateException("Clan line " + arc + " needs its clan or branch unlock");
		return new Line(arc, clan == null ? arc : clan, Arrays.asList(identity), LineKind.CLAN);
	}

	/**
	 * Same registration path as line(...), for kekkei genkai lines.
	 */
	static Line kekkeiGenkaiLine(String arc, String release) {
		Line line = newKekkeiGenkaiLine(arc, release);
		synchronized (LINES) {
			if (LINES.put(arc, line) != null)
				throw new IllegalStateException("Duplicate line " + arc);
			index = null;
		}
		return line;
	}

	/**
	 * Builds an unregistered kekkei genkai line; a release missing from KEKKEI_GENKAI_RELEASES
	 * throws with the list of accepted keys.
	 */
	static Line newKekkeiGenkaiLine(String arc, String release) {
		if (arc == null || arc.trim().isEmpty())
			throw new IllegalStateException("A kekkei genkai line needs its arc id");
		String name = KEKKEI_GENKAI_RELEASES.get(release);
		if (name == null)
			throw new IllegalStateException("Kekkei genkai line " + arc + ": " + release
					+ " is not a kekkei genkai release " + KEKKEI_GENKAI_RELEASES.keySet());
		return new Line(arc, name, Collections.singletonList(release), LineKind.KEKKEI_GENKAI);
	}

	/**
	 * Reverse lookups over all lines. Building it throws if one chapter id sits in two lines or
	 * one move is granted by two chapters, so such table conflicts surface on the first lookup
	 * after a change.
	 */
	private static final class Index {
		final Map<String, Line> lineByMission = new LinkedHashMap<>();
		final Map<String, String> chapterByMove = new LinkedHashMap<>();

		Index(Collection<Line> lines) {
			for (Line line : lines) {
				for (Map.Entry<String, List<String>> chapter : line.chapters.entrySet()) {
					Line other = this.lineByMission.put(chapter.getKey(), line);
					if (other != null)
						throw new IllegalStateException(
								"Clan chapter " + chapter.getKey() + " is in " + other.arc + " and " + line.arc);
					for (String move : chapter.getValue()) {
						String before = this.chapterByMove.put(move, chapter.getKey());
						if (before != null)
							throw new IllegalStateException("Clan move " + move + " is granted by " + before
									+ " and " + chapter.getKey());
					}
				}
			}
		}
	}

	@Nullable
	private static volatile Index index;

	/**
	 * Double-checked lazy build: the volatile read skips the lock when a current index exists;
	 * otherwise it is rebuilt under the LINES lock from a copy of the values, so concurrent
	 * callers build it once.
	 */
	private static Index index() {
		Index current = index;
		if (current != null)
			return current;
		synchronized (LINES) {
			if (index == null)
				index = new Index(new ArrayList<>(LINES.values()));
			return index;
		}
	}

	/**
	 * Registers a line built by newLine or newKekkeiGenkaiLine; like the static registration it
	 * rejects a duplicate arc and clears the index.
	 */
	static void addForTests(Line line) {
		synchronized (LINES) {
			if (LINES.put(line.arc, line) != null)
				throw new IllegalStateException("Duplicate clan line " + line.arc);
			index = null;
		}
	}

	/**
	 * Removes a line if present and clears the index, so its chapters and moves stop resolving.
	 */
	static void removeForTests(String arc) {
		synchronized (LINES) {
			LINES.remove(arc);
			index = null;
		}
	}

	/**
	 * Returns a copy made under the lock, so callers can iterate while lines are added or removed.
	 */
	public static Collection<Line> lines() {
		synchronized (LINES) {
			return Collections.unmodifiableList(new ArrayList<>(LINES.values()));
		}
	}

	@Nullable
	public static Line line(@Nullable String arc) {
		if (arc == null)
			return null;
		synchronized (LINES) {
			return LINES.get(arc);
		}
	}

	@Nullable
	public static Line lineForMission(@Nullable String missionId) {
		return missionId == null ? null : index().lineByMission.get(missionId);
	}

	/**
	 * Returns the moves granted by a chapter, or an empty list when the id is null or in no line;
	 * the list returned is the line's own unmodifiable one.
	 */
	public static List<String> moves(@Nullable String missionId) {
		Line line = lineForMission(missionId);
		List<String> moves = line == null ? null : line.chapters.get(missionId);
		return moves == null ? Collections.emptyList() : moves;
	}

	@Nullable
	public static String chapterForMove(@Nullable String moveId) {
		return moveId == null ? null : index().chapterByMove.get(moveId);
	}

	/**
	 * Finds the chapter that grants this node, first by node id and then by its requirement id,
	 * and returns it only when that mission is loaded in the current catalog; chapters missing
	 * from the catalog therefore lock nothing.
	 */
	@Nullable
	public static String loadedChapterFor(@Nullable JutsuTreeNode node) {
		if (node == null)
			return null;
		Map<String, String> byMove = index().chapterByMove;
		String mission = byMove.get(node.getId());
		if (mission == null && node.getRequirementId() != null && !node.getRequirementId().isEmpty())
			mission = byMove.get(node.getRequirementId());
		return mission != null && catalog().missions.containsKey(mission) ? mission : null;
	}

	/**
	 * Only players for whom ClanLineAuthority.chapterOnly holds are locked; for all others this
	 * returns null, meaning the node is not held back by a chapter.
	 */
	@Nullable
	public static String lockingChapter(@Nullable ServerPlayerEntity player, @Nullable JutsuTreeNode node) {
		if (player == null || node == null || !ClanLineAuthority.chapterOnly(player))
			return null;
		return lockingChapter(ChronicleState.peek(player), node);
	}

	/**
	 * A node is free (null) only when it is not handed out by the chapter itself, its chapter is
	 * unlocked, and any seal on it is open; otherwise the chapter id is returned. A node that
	 * grantedByChapter accepts therefore always reports its chapter, since the chapter hook, not
	 * the player, hands it out.
	 */
	@Nullable
	public static String lockingChapter(@Nullable CompoundNBT chronicle, @Nullable JutsuTreeNode node) {
		String chapter = loadedChapterFor(node);
		if (chapter == null)
			return null;
		return (!grantedByChapter(node) && chapterUnlocked(chronicle, chapter) && sealOpen(chronicle, node))
				? null
				: chapter;
	}

	/**
	 * The flag is the seal prefix plus the lower-cased move id, stored in chronicle flags once the
	 * seal opens.
	 */
	public static final class MoveSeal {
		public final String move;
		public final String flag;
		public final String need;
		final Predicate<ServerPlayerEntity> met;

		MoveSeal(String move, String need, Predicate<ServerPlayerEntity> met) {
			this.move = move;
			this.flag = ChronicleClanLines.SEAL_FLAG_PREFIX + move.toLowerCase(Locale.ROOT);
			this.need = need;
			this.met = met;
		}
	}

	static void seal(String move, String need,
			Predicate<ServerPlayerEntity> met) {
		SEALS.put(move, new MoveSeal(move, need, met));
	}

	@Nullable
	public static MoveSeal seal(@Nullable String moveId) {
		return moveId == null ? null : SEALS.get(moveId);
	}

	/**
	 * Looks the seal up by node id, then by requirement id, so a seal keyed on either name applies
	 * to the node.
	 */
	@Nullable
	private static MoveSeal sealFor(@Nullable JutsuTreeNode node) {
		if (node == null || SEALS.isEmpty())
			return null;
		MoveSeal seal = SEALS.get(node.getId());
		return seal != null ? seal
				: (node.getRequirementId() == null ? null : SEALS.get(node.getRequirementId()));
	}

	/**
	 * No seal means open; a sealed node is open only when a non-null chronicle carries the seal's
	 * flag.
	 */
	public static boolean sealOpen(@Nullable CompoundNBT chronicle, @Nullable JutsuTreeNode node) {
		MoveSeal seal = sealFor(node);
		return seal == null || chronicle != null && ChronicleState.hasFlag(chronicle, seal.flag);
	}

	/**
	 * Same rule as the node form, keyed directly by move id.
	 */
	public static boolean sealOpen(@Nullable CompoundNBT chronicle, @Nullable String moveId) {
		MoveSeal seal = seal(moveId);
		return seal == null || chronicle != null && ChronicleState.hasFlag(chronicle, seal.flag);
	}

	/**
	 * Sets the seal flag only when the move has a seal, belongs to some chapter, met is true, that
	 * chapter is unlocked and the flag is not yet set; it returns true only when it actually wrote
	 * the flag. The check reads the peeked chronicle, while the write goes to
	 * ChronicleState.root(player).
	 */
	public static boolean openSeal(ServerPlayerEntity player, String moveId, boolean met) {
		MoveSeal seal = seal(moveId);
		String chapter = chapterForMove(moveId);
		if (player == null || seal == null || chapter == null || !met)
			return false;
		CompoundNBT chronicle = ChronicleState.peek(player);
		if (!chapterUnlocked(chronicle, chapter) || ChronicleState.hasFlag(chronicle, seal.flag))
			return false;
		ChronicleState.setFlag(ChronicleState.root(player), seal.flag, true);
		return true;
	}

	/**
	 * Tests every seal's predicate against the player on each call and returns the moves whose
	 * seals opened just now; seals already open or whose chapter is still locked are left out.
	 */
	public static List<String> refreshSeals(ServerPlayerEntity player) {
		List<String> opened = new ArrayList<>();
		if (player == null)
			return opened;
		for (MoveSeal seal : SEALS.values()) {
			if (openSeal(player, seal.move, seal.met.test(player)))
				opened.add(seal.move);
		}
		return opened;
	}

	/**
	 * Lower-cases the mission id, so "CS1" gives "clan.unlocked.cs1"; a null missionId throws
	 * here.
	 */
	public static String unlockFlag(String missionId) {
		return UNLOCK_FLAG_PREFIX + missionId.toLowerCase(Locale.ROOT);
	}

	/**
	 * A chapter counts as unlocked by its unlock flag or by already being complete; a null
	 * chronicle or id gives false.
	 */
	public static boolean chapterUnlocked(@Nullable CompoundNBT chronicle, @Nullable String missionId) {
		return chronicle != null && missionId != null
				&& (ChronicleState.hasFlag(chronicle, unlockFlag(missionId))
						|| ChronicleState.isComplete(chronicle, missionId));
	}

	/**
	 * Sets the unlock flag in the player's chronicle root; returns false without writing when the
	 * flag was already set.
	 */
	public static boolean unlockChapter(ServerPlayerEntity player, String missionId) {
		CompoundNBT root = ChronicleState.root(player);
		if (ChronicleState.hasFlag(root, unlockFlag(missionId)))
			return false;
		ChronicleState.setFlag(root, unlockFlag(missionId), true);
		return true;
	}

	/**
	 * A node is handed out by its chapter when it is marked clan-mission acquired and costs
	 * nothing (cost 0 or below).
	 */
	public static boolean grantedByChapter(@Nullable JutsuTreeNode node) {
		return node != null && node.isClanMissionAcquired() && node.getCost() <= 0;
	}

	/**
	 * Uses the kekkei genkai prefix only for chapters of kekkei genkai lines, and falls back to
	 * the raw mission id when no chronicle text exists under "chronicle.mission." plus the id.
	 */
	public static String chapterLabel(String missionId) {
		String key = "chronicle.mission." + missionId;
		Line line = lineForMission(missionId);
		String prefix = line != null && line.kekkeiGenkai() ? KG_LABEL_PREFIX : LABEL_PREFIX;
		return prefix + (ChronicleText.has(key) ? ChronicleText.get(key) : missionId);
	}

	public static String chapterNoun(String missionId) {
		Line line = lineForMission(missionId);
		return line == null || !line.kekkeiGenkai() ? "clan chapter" : "kekkei genkai chapter";
	}

	/**
	 * Position is the 1-based index in table order, so "clan_kaguya_the_last_dance.4" gives
	 * "Kaguya clan line, chapter 3 of 3 (Story tab)"; an id in no line gives an empty string.
	 */
	public static String chapterProgress(String missionId) {
		Line line = lineForMission(missionId);
		if (line == null)
			return "";
		int index = new ArrayList<>(line.chapters.keySet()).indexOf(missionId) + 1;
		return line.clan + (line.kekkeiGenkai() ? " line" : " clan line") + ", chapter " + index + " of "
				+ line.chapters.size() + " (Story tab)";
	}

	/**
	 * Hides only kekkei genkai chapters, and only from a player who lacks that release; clan
	 * chapters and unknown ids are never hidden.
	 */
	public static boolean hidesChapterFor(@Nullable ServerPlayerEntity player, @Nullable String missionId) {
		Line line = lineForMission(missionId);
		return player != null && line != null && line.kekkeiGenkai() && !holdsIdentity(player, line);
	}

	public static String arcGroupLabel(@Nullable String arcId) {
		Line line = line(arcId);
		return line == null || !line.kekkeiGenkai() ? "Clan line" : "Kekkei genkai line";
	}

	/**
	 * A mission is gated when its arc kind is CLAN or any line lists it, so a CLAN mission missing
	 * from the table still reaches blockers and gets reported there.
	 */
	public static boolean gated(@Nullable ChronicleMission mission) {
		return mission != null && (mission.kind == ChronicleArc.Kind.CLAN
				|| index().lineByMission.containsKey(mission.id));
	}

	/**
	 * Builds the reasons a gated mission can't start, in a fixed order: missing from the table,
	 * unfinished village Prologue, missing identity (which ends the list early), unfinished
	 * previous chapter, move requirements, then pending skins. A null root is read as an empty
	 * chronicle, so nothing counts as complete.
	 */
	public static List<String> blockers(ServerPlayerEntity player, @Nullable CompoundNBT root,
			ChronicleMission mission) {
		List<String> reasons = new ArrayList<>();
		if (!gated(mission))
			return reasons;
		Line line = lineForMission(mission.id);
		if (line == null) {
			reasons.add(mission.id + " is not a chapter of any clan line in ChronicleClanLines");
			return reasons;
		}
		CompoundNBT state = root == null ? new CompoundNBT() : root;
		String prologue = ownPrologueBlocker(ChronicleProgress.village(player), state, catalog());
		if (prologue != null)
			reasons.add(prologue);
		if (!holdsIdentity(player, line)) {
			reasons.add(line.kekkeiGenkai()
					? "needs the " + line.clan + " kekkei genkai (its DNA)"
					: "needs the " + line.clan + " clan");
			return reasons;
		}
		String previous = line.previous(mission.id);
		// The previous chapter is skipped when the mission already lists it in after, since that
		// dependency is handled through after.
		if (previous != null && !mission.after.contains(previous) && !ChronicleState.isComplete(state, previous))
			reasons.add("finish " + previous + " first");
		reasons.addAll(moveBlockers(player, line, mission.id, line.chapters.get(mission.id)));
		reasons.addAll(pendingSkinBlockers(mission));
		return reasons;
	}

	/**
	 * Collects the NPC templates each step uses (the actor's, the resolved fight spec's and its
	 * adds'), and reports any template whose skin is not ready. A fight that fails to resolve with
	 * a RuntimeException contributes no templates rather than failing the whole check.
	 */
	static List<String> pendingSkinBlockers(ChronicleMission mission) {
		List<String> reasons = new ArrayList<>();
		for (ChronicleMission.Step step : mission.steps) {
			List<String> templates = new ArrayList<>();
			if (step.actor != null && step.actor.template != null)
				templates.add(step.actor.template);
			if (step.fight != null) {
				try {
					NpcFightSpec spec = NpcFightScriptRegistry.resolve(step.fight,
							step.variant != null ? step.variant : mission.id);
					if (spec != null)
						templates.add(spec.template);
					if (spec != null) {
						for (NpcFightSpec.AddSpec add : spec.adds.values()) {
							if (add.template != null && !templates.contains(add.template))
								templates.add(add.template);
						}
					}
				} catch (RuntimeException ignored) {
				}
			}
			// StoryTemplateSkins is consulted only when LaunchStoryTemplatesPower reports no
			// missing skin, so a template yields at most one reason; add() also drops repeats
			// across steps.
			for (String template : templates) {
				String skin = LaunchStoryTemplatesPower.missingSkin(template);
				if (skin != null)
					add(reasons, "waiting for the " + skin + " skin (an original draft awaiting review)");
				String pending = skin != null ? null : StoryTemplateSkins.missing(template);
				if (pending != null)
					add(reasons, "waiting for the " + pending + " skin");
			}
		}
		return reasons;
	}

	/**
	 * Returns null once the village's Prologue graduation mission is complete; otherwise names
	 * what is missing: no village, no graduation mission in the catalog, or the mission left to
	 * finish.
	 */
	@Nullable
	static String ownPrologueBlocker(@Nullable String village, CompoundNBT root,
			ChronicleRegistry.Snapshot catalog) {
		if (village == null)
			return "needs a story village (finish your village's Prologue first)";
		String graduation = prologueGraduation(catalog, village);
		if (graduation == null)
			return "your village's Prologue is not available yet";
		return ChronicleState.isComplete(root, graduation)
				? null
				: "finish your village's Prologue first (" + graduation + ")";
	}

	/**
	 * Picks the first SAGA mission in act "P" for this village whose story-rank reward is GENIN,
	 * in the catalog's iteration order; null catalog, null village or no match gives null.
	 */
	@Nullable
	static String prologueGraduation(ChronicleRegistry.Snapshot catalog, @Nullable String village) {
		if (catalog == null || village == null)
			return null;
		for (ChronicleMission mission : catalog.missions.values()) {
			if (mission.kind == ChronicleArc.Kind.SAGA && "P".equals(mission.act)
					&& village.equals(mission.village)
					&& mission.rewards.storyRank == ChronicleMission.Rank.GENIN)
				return mission.id;
		}
		return null;
	}

	/**
	 * Every identity unlock must be held, so a branch line such as Uchiha (Sasuke) needs both the
	 * clan unlock and its branch unlock; a null player or line gives false.
	 */
	public static boolean holdsIdentity(ServerPlayerEntity player, Line line) {
		if (player == null || line == null)
			return false;
		for (String unlock : line.identity) {
			if (!ShinobiUnlockService.hasUnlock(player, unlock))
				return false;
		}
		return true;
	}

	/**
	 * given gathers the ids and requirement ids of every move from earlier chapters and of moves
	 * already checked in this one, so a prerequisite that the line itself hands out is not
	 * reported. Owner unlocks that are part of the line's identity are skipped as well, since
	 * holdsIdentity already covered them; required unlocks are always checked.
	 */
	private static List<String> moveBlockers(ServerPlayerEntity player, Line line, String missionId,
			List<String> chapterMoves) {
		List<String> reasons = new ArrayList<>();
		Set<String> given = new LinkedHashSet<>();
		for (Map.Entry<String, List<String>> chapter : line.chapters.entrySet()) {
			if (chapter.getKey().equals(missionId))
				break;
			for (String move : chapter.getValue())
				addIds(given, node(move));
		}
		for (String move : chapterMoves) {
			JutsuTreeNode node = node(move);
			if (node == null) {
				reasons.add(
						"unknown " + (line.kekkeiGenkai() ? "kekkei genkai" : "clan") + " move " + move);
				continue;
			}
			for (String unlock : node.getOwnerUnlocks()) {
				if (!line.identity.contains(unlock) && !ShinobiUnlockService.hasUnlock(player, unlock))
					add(reasons, "needs " + unlockLabel(unlock));
			}
			for (String unlock : node.getRequiredUnlocks()) {
				if (!ShinobiUnlockService.hasUnlock(player, unlock))
					add(reasons, "needs " + unlockLabel(unlock));
			}
			for (String prerequisite : node.getPrerequisiteNodeIds()) {
				if (given.contains(prerequisite))
					continue;
				// A prerequisite id with no registered node is skipped rather than reported.
				JutsuTreeNode before = JutsuTreeRegistry.get(prerequisite);
				if (before != null && !JutsuTreeSystem.isNodeUnlocked(player, before))
					add(reasons, "needs " + before.getDisplayName());
			}
			addIds(given, node);
		}
		return reasons;
	}

	/**
	 * Adds a reason only if the same text is not already in the list.
	 */
	private static void add(List<String> reasons, String reason) {
		if (!reasons.contains(reason))
			reasons.add(reason);
	}

	/**
	 * Records both the node id and its non-empty requirement id, because prerequisites may name a
	 * node by either.
	 */
	private static void addIds(Set<String> into, @Nullable JutsuTreeNode node) {
		if (node == null)
			return;
		into.add(node.getId());
		if (node.getRequirementId() != null && !node.getRequirementId().isEmpty())
			into.add(node.getRequirementId());
	}

	/**
	 * Resolves a move by node id first and then as a requirement id; null or empty gives null.
	 */
	@Nullable
	public static JutsuTreeNode node(@Nullable String moveId) {
		if (moveId == null || moveId.isEmpty())
			return null;
		JutsuTreeNode node = JutsuTreeRegistry.get(moveId);
		return node != null ? node : JutsuTreeRegistry.getNodeForRequirement(moveId);
	}

	/**
	 * Prefers the display name of the first non-visual node that grants the unlock on purchase or
	 * on completion; failing that it title-cases the id, so "iceeramen:senju_wood_branch" becomes
	 * "Senju Wood Branch" and "iceeramen:rinnegan_unlock" becomes "Rinnegan".
	 */
	public static String unlockLabel(String unlock) {
		for (JutsuTreeNode node : JutsuTreeRegistry.all().values()) {
			if (node != null && !node.isVisualOnly() && (node.getGrantUnlocks().contains(unlock)
					|| node.getCompletionUnlocks().contains(unlock)))
				return node.getDisplayName();
		}
		String raw = unlock.contains(":") ? unlock.substring(unlock.indexOf(':') + 1) : unlock;
		// replace removes "_unlock" wherever it appears, not only at the end, before underscores
		// become spaces.
		raw = raw.replace("_unlock", "").replace('_', ' ').trim();
		StringBuilder text = new StringBuilder();
		for (String word : raw.split(" ")) {
			if (!word.isEmpty()) {
				if (text.length() > 0)
					text.append(' ');
				text.append(Character.toUpperCase(word.charAt(0)))
						.append(word.substring(1).toLowerCase(Locale.ROOT));
			}
		}
		return text.toString();
	}

	/**
	 * For each line whose identity the player holds, finds the first incomplete chapter in table
	 * order and offers it only if the catalog has it and ChronicleProgress.blockers is empty; the
	 * break stops after that chapter either way, so each line yields at most one mission.
	 */
	public static List<ChronicleMission> nextChapter(ServerPlayerEntity player) {
		List<ChronicleMission> open = new ArrayList<>();
		if (player == null)
			return open;
		ChronicleRegistry.Snapshot catalog = catalog();
		CompoundNBT peeked = ChronicleState.peek(player);
		CompoundNBT root = peeked == null ? new CompoundNBT() : peeked;
		for (Line line : lines()) {
			if (!holdsIdentity(player, line))
				continue;
			for (String chapter : line.chapters.keySet()) {
				if (ChronicleState.isComplete(root, chapter))
					continue;
				ChronicleMission mission = catalog.mission(chapter);
				if (mission != null && ChronicleProgress.blockers(player, mission).isEmpty())
					open.add(mission);
				break;
			}
		}
		return open;
	}

	/**
	 * Chapters ending in ".legend" and chapters not loaded in the catalog are left out, so the
	 * Rinnegan line requires only its .1 and .2 chapters.
	 */
	public static List<String> requiredChapters(Line line) {
		List<String> required = new ArrayList<>();
		if (line == null)
			return required;
		ChronicleRegistry.Snapshot catalog = catalog();
		for (String chapter : line.chapters.keySet()) {
			if (!chapter.endsWith(LEGEND_CHAPTER_SUFFIX) && catalog.missions.containsKey(chapter))
				required.add(chapter);
		}
		return required;
	}

	/**
	 * A line with no required chapters, or a null chronicle, is never complete.
	 */
	public static boolean lineComplete(@Nullable CompoundNBT chronicle, Line line) {
		List<String> required = requiredChapters(line);
		if (required.isEmpty() || chronicle == null)
			return false;
		for (String chapter : required) {
			if (!ChronicleState.isComplete(chronicle, chapter))
				return false;
		}
		return true;
	}

	/**
	 * Sorts lines into Rinnegan, Uchiha and Wood groups, testing in that order so a line lands in
	 * one group only, then asks each group for one finished line.
	 */
	public static List<String> rinneganPathLineBlockers(@Nullable CompoundNBT chronicle) {
		List<String> reasons = new ArrayList<>();
		List<Line> uchiha = new ArrayList<>();
		List<Line> wood = new ArrayList<>();
		List<Line> rinnegan = new ArrayList<>();
		for (Line line : lines()) {
			if (line.identity.contains(RINNEGAN_EYE_UNLOCK)) {
				rinnegan.add(line);
				continue;
			}
			if (line.identity.contains(UCHIHA_CLAN_UNLOCK)) {
				uchiha.add(line);
				continue;
			}
			for (String branch : WOOD_BRANCH_UNLOCKS) {
				if (line.identity.contains(branch)) {
					wood.add(line);
					break;
				}
			}
		}
		String blocker = groupBlocker(chronicle, uchiha, "an Uchiha clan line");
		if (blocker != null)
			reasons.add(blocker);
		blocker = groupBlocker(chronicle, wood, "a Wood clan line (Yamato or Hashirama)");
		if (blocker != null)
			reasons.add(blocker);
		blocker = groupBlocker(chronicle, rinnegan, "the Rinnegan clan line");
		if (blocker != null)
			reasons.add(blocker);
		return reasons;
	}

	@Nullable
	private static String groupBlocker(@Nullable CompoundNBT chronicle, List<Line> group, String what) {
		Line closest = null;
		int closestDone = -1;
		int closestTotal = 0;
		for (Line line : group) {
			List<String> required = requiredChapters(line);
			if (required.isEmpty())
				continue;
			int done = 0;
			for (String chapter : required) {
				if (chronicle != null && ChronicleState.isComplete(chronicle, chapter))
					done++;
			}
			if (done == required.size())
				return null;
			if (done > closestDone) {
				closest = line;
				closestDone = done;
				closestTotal = required.size();
			}
		}
		return closest == null ? "finish " + what + " first (none is available yet)"
				: "finish " + what + " first (closest: " + closest.clan + ", " + closestDone + " of "
						+ closestTotal + " chapters, Story tab)";
	}

	/**
	 * Checks the registered table; see validateLines for the rules.
	 */
	public static List<String> validateTable() {
		return validateLines(lines());
	}

	/**
	 * Reports, per line: no chapters; a kekkei genkai line whose arc lacks the "kg_" prefix or
	 * that does not name exactly one known release; a clan line using the "kg_" prefix; and, per
	 * move, any problem from moveProblem.
	 */
	static List<String> validateLines(Collection<Line> lines) {
		List<String> problems = new ArrayList<>();
		for (Line line : lines) {
			if (line.chapters.isEmpty())
				problems.add(line.arc + ": a clan line needs at least one chapter");
			if (line.kekkeiGenkai()) {
				if (!line.arc.startsWith(KEKKEI_GENKAI_ARC_PREFIX))
					problems.add(line.arc + ": a kekkei genkai line's arc id starts with "
							+ KEKKEI_GENKAI_ARC_PREFIX);
				if (line.identity.size() != 1 || !KEKKEI_GENKAI_RELEASES.containsKey(line.identity.get(0)))
					problems.add(line.arc + ": a kekkei genkai line names exactly one release "
							+ KEKKEI_GENKAI_RELEASES.keySet());
			} else if (line.arc.startsWith(KEKKEI_GENKAI_ARC_PREFIX)) {
				problems.add(line.arc + ": " + KEKKEI_GENKAI_ARC_PREFIX
						+ " arcs are kekkei genkai lines (kekkeiGenkaiLine)");
			}
			// Only moves of the first chapter that lists any move must have all their owner
			// unlocks covered by the line identity plus what earlier moves of that same chapter
			// grant; granted is rebuilt for each chapter, so later chapters are not checked this
			// way.
			boolean first = true;
			for (Map.Entry<String, List<String>> chapter : line.chapters.entrySet()) {
				Set<String> granted = new LinkedHashSet<>(line.identity);
				for (String move : chapter.getValue()) {
					JutsuTreeNode node = node(move);
					String problem = moveProblem(move, node, line.kind);
					if (problem != null) {
						problems.add(chapter.getKey() + ": " + problem);
					} else if (line.kekkeiGenkai() && !node.getOwnerUnlocks().containsAll(line.identity)) {
						problems.add(chapter.getKey() + ": " + move + " is not a " + line.clan
								+ " move (owners " + node.getOwnerUnlocks() + ")");
					} else {
						if (first && !granted.containsAll(node.getOwnerUnlocks()))
							problems.add(chapter.getKey() + ": " + move + " needs owners "
									+ node.getOwnerUnlocks() + " beyond the line's identity " + line.identity);
						granted.addAll(node.getGrantUnlocks());
						granted.addAll(node.getCompletionUnlocks());
					}
				}
				if (!chapter.getValue().isEmpty())
					first = false;
			}
		}
		return problems;
	}

	/**
	 * Compares each loaded mission with the table: moves are read from HOOK steps using clan_move
	 * or kg_move that carry a "moves" JSON array, and the list must equal the table row in order.
	 * Missions in no line are flagged if they are CLAN missions or use either hook.
	 */
	public static List<String> validateCatalog(ChronicleRegistry.Snapshot catalog) {
		List<String> problems = new ArrayList<>();
		for (ChronicleMission mission : catalog.missions.values()) {
			List<String> granted = new ArrayList<>();
			Set<String> hooks = new LinkedHashSet<>();
			for (ChronicleMission.Step step : mission.steps) {
				if (step.type != ChronicleMission.StepType.HOOK)
					continue;
				if ((!CLAN_MOVE_HOOK.equals(step.hook)
						&& !KG_MOVE_HOOK.equals(step.hook)) || step.params == null
						|| !step.params.has("moves") || !step.params.get("moves").isJsonArray())
					continue;
				hooks.add(step.hook);
				for (JsonElement move : step.params.getAsJsonArray("moves"))
					granted.add(move.getAsString());
			}
			Line line = lineForMission(mission.id);
			if (line == null) {
				if (mission.kind == ChronicleArc.Kind.CLAN)
					problems.add(mission.id + ": a CLAN mission no clan line lists");
				for (String hook : hooks)
					problems.add(mission.id + ": " + hook + " outside the clan line table");
				continue;
			}
			for (String hook : hooks) {
				if (!hook.equals(line.hook()))
					problems.add(mission.id + ": a " + (line.kekkeiGenkai() ? "kekkei genkai" : "clan")
							+ " chapter uses " + line.hook() + ", not " + hook);
			}
			// A mission with no such hook gives an empty list, which matches only a chapter listed
			// with no moves.
			if (!granted.equals(line.chapters.get(mission.id)))
				problems.add(mission.id + ": " + line.hook() + " grants " + granted
						+ " but its table row is " + line.chapters.get(mission.id));
			if (line.kekkeiGenkai() && line.arc.equals(mission.arc)
					&& mission.kind != ChronicleArc.Kind.CLAN)
				problems.add(mission.id + ": a kekkei genkai line's own arc is \"kind\": \"CLAN\"");
		}
		// Second pass, only for lines whose arc is loaded: every chapter id starting with the arc
		// id and a dot must exist in the catalog; shared ids such as CS1 or PMS1 are not checked
		// here.
		for (Line line : lines()) {
			if (!catalog.arcs.containsKey(line.arc))
				continue;
			for (String chapter : line.chapters.keySet()) {
				if (chapter.startsWith(line.arc + ".") && !catalog.missions.containsKey(chapter))
					problems.add(chapter + ": listed in the " + line.clan + " line but missing from "
							+ line.arc + ".json");
			}
		}
		return problems;
	}

	/**
	 * Checks a move under the clan-line rules.
	 */
	@Nullable
	public static String moveProblem(String move, @Nullable JutsuTreeNode node) {
		return moveProblem(move, node, LineKind.CLAN);
	}

	/**
	 * Returns why a move can't be a chapter reward, or null. Any line rejects unknown nodes and
	 * path markers (visual-only, or kind or category ending in "_root"). Kekkei genkai moves must
	 * sit in natures/advanced_release and be neither server-only completion nor clan-mission
	 * acquired; clan moves must sit in the clan tree, and a server-only completion move passes
	 * only when it is clan-mission acquired.
	 */
	@Nullable
	public static String moveProblem(String move, @Nullable JutsuTreeNode node, LineKind kind) {
		if (node == null)
			return "unknown jutsu tree node " + move;
		if (node.isVisualOnly() || node.getNodeKind().endsWith("_root")
				|| node.getCategory().endsWith("_root"))
			return move + " is a path marker, not a move";
		if (kind == LineKind.KEKKEI_GENKAI) {
			if (!"natures".equals(node.getTreeKey()) || !"advanced_release".equals(node.getCategory()))
				return move + " is not a kekkei genkai (advanced_release) move (" + node.getTreeKey() + "/"
						+ node.getCategory() + ")";
			return (!node.isServerOnlyCompletion() && !node.isClanMissionAcquired()) ? null
					: move + " is earned by " + node.getAcquisitionType() + "; a chapter can't grant it";
		}
		if (!"clan".equals(node.getTreeKey()))
			return move + " is not in the clan tree (" + node.getTreeKey() + ")";
		return (!node.isServerOnlyCompletion() || node.isClanMissionAcquired()) ? null
				: move + " is earned by " + node.getAcquisitionType() + "; a chapter can't grant it";
	}

	/**
	 * Reads the override once into a local so a concurrent change can't swap it between the check
	 * and the return.
	 */
	static ChronicleRegistry.Snapshot catalog() {
		ChronicleRegistry.Snapshot override = catalogOverride;
		return override != null ? override : ChronicleRegistry.snapshot();
	}

	public static void overrideCatalogForTests(@Nullable ChronicleRegistry.Snapshot snapshot) {
		catalogOverride = snapshot;
	}

	private ChronicleClanLines() {
	}
}

/*
 * Defines seven story NPC templates and hands each finished one to a caller-supplied consumer,
 * while templateIds() exposes the same ids in registration order. Three entries go through
 * story(), which marks them as story bosses with a boss bar titled with the display name. The
 * other four call the builder directly, set a zero weight, and are only marked inactive for
 * spawning. Every skin path comes from skin(), which rejects blank names. Every combat profile
 * comes from profile(), whose speed argument repeats the third stats value in each entry.
 */
package net.mcreator.iceeramen.systems.missions.storytemplates;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

import net.mcreator.iceeramen.systems.missions.NpcCombatProfile;
import net.mcreator.iceeramen.systems.missions.ShinobiNpcDojutsuVisual;
import net.mcreator.iceeramen.systems.missions.ShinobiNpcTemplate;
import net.mcreator.iceeramen.systems.missions.ShinobiRankTier;

/** Story/filler Uchiha, Root, Sound and Iwa NPC definitions. */
public final class LaunchStoryTemplatesUchiha {

    private static final String SKIN_ROOT = "textures/entity/shinobi_imported/";

    public static final String ITACHI = "story_itachi";
    public static final String SAI = "story_sai";
    public static final String SOUND_TEST_SUBJECT = "story_sound_test_subject";
    public static final String ROOT_OPERATIVE = "story_root_operative";
    public static final String KINOE = "story_kinoe";
    public static final String UCHIHA_POLICE = "story_uchiha_police";
    public static final String IWA_JONIN = "story_iwa_jonin";

    /**
     * A fixed, read-only list of the seven ids in the same order register() adds them; a caller
     * that tries to modify it gets an UnsupportedOperationException.
     */
    private static final List<String> TEMPLATE_IDS = Collections.unmodifiableList(Arrays.asList(
            ITACHI,
            SAI,
            SOUND_TEST_SUBJECT,
            ROOT_OPERATIVE,
            KINOE,
            UCHIHA_POLICE,
            IWA_JONIN));

    private LaunchStoryTemplatesUchiha() {
    }

    public static List<String> templateIds() {
        return TEMPLATE_IDS;
    }

    /**
     * Each template is built and passed to add at once and nothing is kept here, so calling
     * register twice passes every id to add again.
     */
    public static void register(Consumer<ShinobiNpcTemplate> add) {
		// Itachi also gets a Mangekyo dojutsu visual and a duelist profile with a preferred range
		// of 4 to 14 that retreats inside 2.
		add.accept(story(ITACHI, "Itachi Uchiha", ShinobiRankTier.S, "itachi1.png")
				.archetype("story_genjutsu_duelist").village("leaf").clan("uchiha").nature("fire", "water")
				.loadout("melee", "fire_great_fireball", "fire_phoenix_flower", "uchiha_itachi_crow_genjutsu", "itachi_shackling_stakes", "itachi_amatersu_fireball")
                .dojutsuVisual(ShinobiNpcDojutsuVisual.ITACHI_MANGEKYO)
                .stats(180D, 11.0D, 0.31D)
                .combatProfile(profile(NpcCombatProfile.Style.DUELIST, 0.31D, 4.0D, 14.0D, 2.0D))
                .build());
                
        add.accept(story(SAI, "Sai", ShinobiRankTier.B, "sai.png")
                .archetype("story_root_artist")
                .village("leaf").loadout("melee")
                .stats(90D, 7.0D, 0.34D)
                .combatProfile(profile(NpcCombatProfile.Style.HIT_AND_RUN, 0.34D, 2.0D, 8.0D, 2.5D))
                .build());
                
                	// From here on the builder is called directly, so these templates get no
                	// storyBoss() or bossBar(); weight(0.0D) and inactiveForSpawning() are set by
                	// hand instead.
                	add.accept(ShinobiNpcTemplate.builder(SOUND_TEST_SUBJECT, "Sound Test Subject", ShinobiRankTier.C, skin("sound_shinobi.png"))
				.archetype(SOUND_TEST_SUBJECT).village("sound").nature("wind", "earth")
				.loadout("melee", "wind_release_breakthrough", "earth_release_earth_spikes")
                .stats(48.0D, 4.6D, 0.30D).weight(0.0D).inactiveForSpawning()
                .combatProfile(profile(NpcCombatProfile.Style.BRAWLER, 0.30D, 1.5D, 7.0D, 1.0D))
				.build());

		add.accept(ShinobiNpcTemplate.builder(ROOT_OPERATIVE, "Root Operative", ShinobiRankTier.B, skin("itachi_anbu_blade_leader.png"))
				.archetype(ROOT_OPERATIVE).village("leaf").nature("wind", "earth")
				.loadout("melee", "wind_release_vacuum_wave", "earth_release_earth_spikes")
                .stats(70.0D, 6.2D, 0.34D).weight(0.0D).inactiveForSpawning()
                .combatProfile(profile(NpcCombatProfile.Style.HIT_AND_RUN, 0.34D, 2.0D, 10.0D, 2.5D))
				.build());

        add.accept(story(KINOE, "Kinoe", ShinobiRankTier.A, "kinoe.png")
                .archetype("story_root_wood")
                .village("leaf").clan("senju_wood").nature("earth", "water")
                .loadout("melee", "wood_arm_extension", "earth_release_earth_spikes", "water_release_shark_bullet")
                .stats(96D, 7.4D, 0.33D)
                .combatProfile(profile(NpcCombatProfile.Style.CONTROLLER, 0.33D, 3.0D, 10.0D, 2.0D))
                .build());

		add.accept(ShinobiNpcTemplate.builder(UCHIHA_POLICE, "Military Police Officer", ShinobiRankTier.B, skin("leaf3.png"))
				.archetype(UCHIHA_POLICE).village("leaf").clan("uchiha").nature("fire")
				.loadout("melee", "fire_great_fireball", "fire_phoenix_flower", "uchiha_sasuke_genjutsu")
                .dojutsuVisual(ShinobiNpcDojutsuVisual.BASE_SHARINGAN)
                .stats(78.0D, 6.6D, 0.32D).weight(0.0D).inactiveForSpawning()
                .combatProfile(profile(NpcCombatProfile.Style.BALANCED, 0.32D, 3.0D, 10.0D, 2.5D))
				.build());

		add.accept(ShinobiNpcTemplate.builder(IWA_JONIN, "Iwa Jonin", ShinobiRankTier.B, skin("stone2.png"))
				.archetype(IWA_JONIN).village("stone").nature("earth")
                .loadout("melee", "earth_release_earth_spikes", "earth_release_rock_armor")
                .stats(82.0D, 6.8D, 0.30D).weight(0.0D).inactiveForSpawning()
                .combatProfile(profile(NpcCombatProfile.Style.BRAWLER, 0.30D, 2.0D, 8.0D, 1.5D))
				.build());
    }

    /**
     * Shared prefix for the boss entries: it resolves the skin through skin() and presets
     * storyBoss, inactiveForSpawning and a boss bar titled with the name, so callers add only the
     * rest; story(SAI, "Sai", ...) gets a bar labelled Sai.
     */
    static ShinobiNpcTemplate.Builder story(String id, String name, ShinobiRankTier tier, String skin) {
        return ShinobiNpcTemplate.builder(id, name, tier, skin(skin)).storyBoss().inactiveForSpawning().bossBar(name);
    }

    /**
     * Covers the common case of style, speed, a preferred range between minimumDistance and
     * maximumDistance, and a retreat distance; melee and ranged windows and hop cooldowns are not
     * set here.
     */
    static NpcCombatProfile profile(NpcCombatProfile.Style style, double speed,
                                    double minimumDistance, double maximumDistance,
                                    double retreatInside) {
        return NpcCombatProfile.builder(style, speed)
                .preferredRange(minimumDistance, maximumDistance)
                .retreatInside(retreatInside).build();
    }

    /**
     * Throws IllegalArgumentException for null, empty or whitespace-only names, so a bad entry
     * fails during registration; otherwise it prefixes SKIN_ROOT, so "kinoe.png" becomes
     * "textures/entity/shinobi_imported/kinoe.png". The name is not trimmed before it is joined.
     */
    static String skin(String file) {
        if (file == null || file.trim().isEmpty()) throw new IllegalArgumentException("NPC skin name is empty.");
        return SKIN_ROOT + file;
    }
}

/*
 * Builds six story-boss NPC templates and passes each to a caller-supplied consumer through
 * register. Every template starts from the private story helper, which calls storyBoss,
 * inactiveForSpawning and bossBar with the display name. templateIds returns the same six ids in
 * the order register adds them. missingSkin checks four of those bosses against PENDING_SKINS and
 * reports a skin file name only when that image is absent from the classpath.
 */
package net.mcreator.iceeramen.systems.missions.storytemplates;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.mcreator.iceeramen.systems.missions.NpcAerialCombatProfile;
import net.mcreator.iceeramen.systems.missions.NpcCombatProfile;
import net.mcreator.iceeramen.systems.missions.ShinobiNpcDojutsuVisual;
import net.mcreator.iceeramen.systems.missions.ShinobiNpcTemplate;
import net.mcreator.iceeramen.systems.missions.ShinobiRankTier;

/** Kekkei Genkai + Stone story bosses. */
public final class LaunchStoryTemplatesKgStone {

    /** Texture path prefix for story NPC skins. */
    private static final String SKIN_ROOT = "textures/entity/shinobi_imported/";

    /**
     * Classpath form of SKIN_ROOT. The leading slash makes Class.getResource resolve from the
     * classpath root instead of this class's package. missingSkin appends a file name to it.
     */
    private static final String SKIN_RESOURCE_ROOT = "/assets/iceeramen/textures/entity/shinobi_imported/";

    /**
     * Aerial settings used only by the Mū template below. The field is package-private, so other
     * classes in this package can reach it.
     */
    static final NpcAerialCombatProfile MU_AERIAL =
            NpcAerialCombatProfile.builder(5.0)
                    .duration(80, 110)
                    .cooldown(140, 200)
                    .phaseCooldownScales(0.85, 0.70)
                    .build();

    /** Registry ids for these story encounters. */
    public static final String ROSHI = "story_roshi";
    public static final String KISAME = "story_kisame";
    public static final String MU = "story_mu";
    public static final String ONOKI_YOUNG = "story_onoki_young";
    public static final String MADARA_ARMORED = "story_madara_armored";
    public static final String KUMO_SNATCHER = "story_kumo_snatcher";

    /** Templates whose skin file may not be bundled yet (see {@link #missingSkin}). */
    public static final Map<String, String> PENDING_SKINS;
    static {
        // LinkedHashMap keeps insertion order, so iterating PENDING_SKINS yields entries in the
        // order put here. The unmodifiable wrapper stops callers from changing the public map.
        Map<String, String> pending = new LinkedHashMap<>();
        // Each file name here must match the skinFile passed to story() for the same id.
        // missingSkin checks the classpath under this name, while the template points at SKIN_ROOT
        // plus its own file name.
        pending.put(ROSHI, "roshi.png");
        pending.put(MU, "mu.png");
        pending.put(ONOKI_YOUNG, "onoki_young.png");
        pending.put(MADARA_ARMORED, "madara_armored.png");
        PENDING_SKINS = Collections.unmodifiableMap(pending);
    }

    /**
     * Order matches the add.accept calls in register. Because the list is read-only, templateIds
     * can hand out this single instance.
     */
    private static final List<String> TEMPLATE_IDS = Collections.unmodifiableList(Arrays.asList(
            ROSHI,
            KISAME,
            MU,
            ONOKI_YOUNG,
            MADARA_ARMORED,
            KUMO_SNATCHER));

    /**
     * Only static members exist, so instances are never created.
     */
    private LaunchStoryTemplatesKgStone() {}

    public static List<String> templateIds() {
        return TEMPLATE_IDS;
    }

    /** Returns the pending skin file name when it is not on the classpath, otherwise null. */
    @Nullable
    public static String missingSkin(@Nullable String templateId) {
        // A null id, or an id not in PENDING_SKINS, gives null here. Kisame and the Kumo snatcher
        // are therefore never reported as missing.
        String file = templateId == null ? null : PENDING_SKINS.get(templateId);
        if (file == null) {
            return null;
        }
        // Example: for MU the lookup is /assets/iceeramen/textures/entity/shinobi_imported/mu.png.
        // If that resource exists the result is null, otherwise "mu.png".
        return LaunchStoryTemplatesKgStone.class.getResource(SKIN_RESOURCE_ROOT + file) != null ? null : file;
    }

    /**
     * Each call hands the consumer one fully built template. Where it is stored is up to the
     * consumer, and calling register again supplies the same six ids a second time.
     */
    public static void register(Consumer<ShinobiNpcTemplate> add) {
        // In every template here, the third stats value equals the second argument to
        // NpcCombatProfile.builder (0.33 for Rōshi). The two are written separately, so editing
        // one leaves the other unchanged.
        add.accept(story(ROSHI, "Rōshi", ShinobiRankTier.S, "roshi.png")
                .archetype("story_four_tails_hermit")
                .village("stone")
                .nature("fire", "earth")
                .kg("lava")
                .loadout("melee",
                        "lava_release_scorching_stream_rock",
                        "earth_release_rock_armor",
                        "earth_release_earth_spikes")
                .stats(214.0, 10.8, 0.33)
                .combatProfile(NpcCombatProfile.builder(NpcCombatProfile.Style.BRAWLER, 0.33)
                        .preferredRange(2.0, 7.0)
                        .retreatInside(0.0)
                        .meleeWindow(40, 60)
                        .rangedWindow(34, 48)
                        .hopCooldown(32, 44)
                        .signatureMoveWeightMultiplier(2.0)
                        .build())
                .build());

        // Kisame sets no kg and is not listed in PENDING_SKINS, so missingSkin never checks
        // kisame1.png.
        add.accept(story(KISAME, "Kisame Hoshigaki", ShinobiRankTier.S, "kisame1.png")
                .archetype("story_tailless_tailed_beast")
                .village("mist")
                .nature("water", "earth", "fire")
                .loadout("melee",
                        "water_release_shark_bullet",
                        "water_release_water_dragon",
                        "npc_water_prison",
                        "npc_hidden_mist",
                        "npc_water_clone")
                .stats(220.0, 10.6, 0.32)
                .combatProfile(NpcCombatProfile.builder(NpcCombatProfile.Style.JUGGERNAUT, 0.32)
                        .preferredRange(2.0, 9.0)
                        .retreatInside(0.0)
                        .meleeWindow(30, 48)
                        .rangedWindow(30, 46)
                        .hopCooldown(30, 44)
                        .signatureMoveWeightMultiplier(2.0)
                        .build())
                .build());

        // Mū is the only template in this class with an aerial profile. Its retreatInside of 6.0
        // lies below the 10.0 lower bound of its preferred range.
        add.accept(story(MU, "Mū", ShinobiRankTier.S, "mu.png")
                .archetype("story_non_person")
                .village("stone")
                .nature("earth", "wind", "fire", "water", "lightning")
                .kg("dust")
                .loadout("melee",
                        "dust_primitive_world_cylinder",
                        "npc_dustless_cover",
                        "earth_release_earth_spikes",
                        "wind_release_vacuum_wave")
                .stats(196.0, 10.2, 0.34)
                .combatProfile(NpcCombatProfile.builder(NpcCombatProfile.Style.ARTILLERY, 0.34)
                        .preferredRange(10.0, 20.0)
                        .retreatInside(6.0)
                        .meleeWindow(16, 24)
                        .rangedWindow(60, 84)
                        .hopCooldown(18, 28)
                        .signatureMoveWeightMultiplier(2.2)
                        .dustSpecialist()
                        .aerialProfile(MU_AERIAL)
                        .build())
                .build());

        // The only A-rank template here. Unlike Rōshi, Kisame and Mū, it sets no melee, ranged,
        // hop or signature values, leaving them to whatever NpcCombatProfile.builder uses when
        // they are unset.
        add.accept(story(ONOKI_YOUNG, "Ōnoki", ShinobiRankTier.A, "onoki_young.png")
                .archetype("story_dust_student")
                .village("stone")
                .nature("earth", "wind", "fire")
                .kg("dust")
                .loadout("melee",
                        "kage_earth_release_boulder_jutsu",
                        "earth_release_earth_spikes",
                        "dust_primitive_world_cube")
                .stats(112.0, 7.6, 0.33)
                .combatProfile(NpcCombatProfile.builder(NpcCombatProfile.Style.ARTILLERY, 0.33)
                        .preferredRange(7.0, 14.0)
                        .retreatInside(4.0)
                        .dustSpecialist()
                        .build())
                .build());

        // The only template here with a clan and a dojutsu visual. Its combat profile sets just
        // range and retreat.
        add.accept(story(MADARA_ARMORED, "Madara Uchiha", ShinobiRankTier.S, "madara_armored.png")
                .archetype("story_uchiha_founder")
                .village("leaf")
                .nature("fire", "wind", "lightning", "earth", "water")
                .clan("uchiha")
                .loadout("melee", "fire_great_fireball", "fire_destroyer_flame")
                .dojutsuVisual(ShinobiNpcDojutsuVisual.BASE_SHARINGAN)
                .stats(268.0, 12.4, 0.36)
                .combatProfile(NpcCombatProfile.builder(NpcCombatProfile.Style.DUELIST, 0.36)
                        .preferredRange(2.0, 10.0)
                        .retreatInside(2.0)
                        .build())
                .build());

        // The one B-rank template in this class. Like Kisame, its skin is not tracked in
        // PENDING_SKINS.
        add.accept(story(KUMO_SNATCHER, "Kumo Snatcher", ShinobiRankTier.B, "cloud1.png")
                .archetype("story_kumo_snatcher")
                .village("cloud")
                .nature("lightning", "earth")
                .loadout("melee",
                        "lightning_release_lightning_ball",
                        "earth_release_earth_spikes")
                .stats(58.0, 6.2, 0.33)
                .combatProfile(NpcCombatProfile.builder(NpcCombatProfile.Style.HIT_AND_RUN, 0.33)
                        .preferredRange(3.0, 10.0)
                        .retreatInside(2.0)
                        .build())
                .build());
    }

    /**
     * The shared starting point for all six templates. Example: for Rōshi the skin path becomes
     * "textures/entity/shinobi_imported/roshi.png" and the boss bar text is "Rōshi".
     */
    private static ShinobiNpcTemplate.Builder story(
            String id,
            String displayName,
            ShinobiRankTier tier,
            String skinFile) {
        return ShinobiNpcTemplate.builder(id, displayName, tier, SKIN_ROOT + skinFile)
                .storyBoss()
                .inactiveForSpawning()
                .bossBar(displayName);
    }
}

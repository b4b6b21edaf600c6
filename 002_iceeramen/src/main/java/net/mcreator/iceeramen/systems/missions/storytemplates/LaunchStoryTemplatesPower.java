/*
 * Defines ten story-boss NPC templates: Toneri, two Uchiha echoes, six Pain paths and Nagato. It
 * hands each built template to a consumer supplied by the caller. register pushes Toneri first,
 * then calls registerEchoes and registerPainBodies, in the same order as the id list that
 * templateIds returns. Most templates start from LaunchStoryTemplatesOther.story and its shared
 * skin and profile helpers, but Toneri builds its combat profile directly so it can attach the
 * shared aerial profile. missingSkin checks PENDING_SKINS against StoryTemplateSkins so callers
 * can find a skin file that is not yet installed.
 */
package net.mcreator.iceeramen.systems.missions.storytemplates;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.mcreator.iceeramen.systems.jutsu.RinneganStoryMoves;
import net.mcreator.iceeramen.systems.missions.NpcAerialCombatProfile;
import net.mcreator.iceeramen.systems.missions.NpcCombatPhase;
import net.mcreator.iceeramen.systems.missions.NpcCombatProfile;
import net.mcreator.iceeramen.systems.missions.ShinobiNpcDojutsuVisual;
import net.mcreator.iceeramen.systems.missions.ShinobiNpcTemplate;
import net.mcreator.iceeramen.systems.missions.ShinobiRankTier;
import net.mcreator.iceeramen.systems.progression.SusanooType;

public final class LaunchStoryTemplatesPower {

    /**
     * These ids are the first argument to each template builder and the entries of TEMPLATE_IDS,
     * and Toneri's id is also the PENDING_SKINS key, so renaming one means keeping all of these
     * uses in step.
     */
    public static final String TONERI = "story_toneri";
    public static final String ITACHI_ECHO = "story_itachi_echo";
    public static final String MADARA_ECHO = "story_madara_echo";
    public static final String PAIN_DEVA = "story_pain_deva";
    public static final String PAIN_ASURA = "story_pain_asura";
    public static final String PAIN_HUMAN = "story_pain_human";
    public static final String PAIN_PRETA = "story_pain_preta";
    public static final String PAIN_NARAKA = "story_pain_naraka";
    public static final String PAIN_ANIMAL = "story_pain_animal";
    public static final String NAGATO = "story_nagato";

    /**
     * Packed 0xRRGGBB colours passed to the Susanoo phases. Madara's colour is shared by his phase
     * 2 and phase 3, so changing it recolours both.
     */
    public static final int ITACHI_ECHO_SUSANOO_RGB = 0xD0442E;
    public static final int MADARA_ECHO_SUSANOO_RGB = 0x6A46E8;

    /**
     * An absolute resource-style root used only by missingSkin for the install check. The template
     * skins themselves are built through LaunchStoryTemplatesOther, not from this constant.
     */
    private static final String SKIN_ROOT = "/assets/iceeramen/textures/entity/shinobi_imported/";

    /**
     * Built once during class initialisation and attached in register to Toneri's combat profile
     * alone. Because it is public, other code can read the same instance.
     */
    public static final NpcAerialCombatProfile TONERI_AERIAL = NpcAerialCombatProfile.builder(6.0)
            .hoverHeightRange(10.0)
            .duration(160, 220)
            .cooldown(70, 110)
            .phaseCooldownScales(1.0, 0.85)
            .fromPhase(2)
            .takeoffDelay(8, 14)
            .orbitSpeedScale(0.32)
            .lateralDash(2.6, 6)
            .dashCooldown(45, 75)
            .dashThreat(8.0, 7.0, 6)
            .landNearTarget(2.5)
            .descentSpeed(0.50, 0.45)
            .arenaAnchored(2.5, 4.0)
            .build();

    // Skins that may not be installed yet; missingSkin reports the ones still absent.
    public static final Map<String, String> PENDING_SKINS;

    static {
        // A LinkedHashMap keeps entries in insertion order, so iterating PENDING_SKINS visits them
        // in the order they were put. The map is wrapped as unmodifiable before it is published.
        Map<String, String> pending = new LinkedHashMap<>();
        pending.put(TONERI, "toneri.png");
        PENDING_SKINS = Collections.unmodifiableMap(pending);
    }

    /**
     * Lists the ids in the order register adds them: Toneri, the two echoes, the six Pain paths,
     * then Nagato, ten in all. The list is unmodifiable, so callers of templateIds cannot change
     * it.
     */
    private static final List<String> TEMPLATE_IDS = Collections.unmodifiableList(Arrays.asList(
            TONERI,
            ITACHI_ECHO,
            MADARA_ECHO,
            PAIN_DEVA, PAIN_ASURA, PAIN_HUMAN, PAIN_PRETA, PAIN_NARAKA, PAIN_ANIMAL, NAGATO));

    private LaunchStoryTemplatesPower() {
    }

    /**
     * Returns the same shared unmodifiable list on every call, not a copy.
     */
    public static List<String> templateIds() {
        return TEMPLATE_IDS;
    }

    /**
     * Returns the file name of a skin that is still to be installed, or null when the id is null,
     * has no pending skin, or its skin is already installed. For example, missingSkin(TONERI)
     * tests SKIN_ROOT + "toneri.png" and returns "toneri.png" only if StoryTemplateSkins.installed
     * reports false, while missingSkin(NAGATO) returns null without any check.
     */
    @Nullable
    public static String missingSkin(@Nullable String templateId) {
        // A null id short-circuits before the map lookup, and any id not in PENDING_SKINS also
        // yields null here.
        String skin = templateId == null ? null : PENDING_SKINS.get(templateId);
        return skin == null
                ? null
                : StoryTemplateSkins.installed(SKIN_ROOT + skin) ? null : skin;
    }

    /**
     * Feeds the consumer one built template per add.accept call: Toneri first, then the echoes,
     * then the Pain bodies. Unlike the other templates, Toneri's combat profile is built here with
     * NpcCombatProfile.builder so it can carry TONERI_AERIAL. Its third stats value (0.36) matches
     * the profile's second argument, a pairing that every template in the file keeps.
     */
    public static void register(Consumer<ShinobiNpcTemplate> add) {
        add.accept(LaunchStoryTemplatesOther.story(TONERI, "Toneri Otsutsuki", ShinobiRankTier.S, "toneri.png")
                .archetype("story_tenseigan_heir")
                .clan("hyuga", "tenseigan")
                .loadout("melee", "hyuga_air_palm", "tenseigan_chakra_mode",
                        "tenseigan_rebirth_barrage", "tenseigan_silver_wheel_rebirth", "tenseigan_golden_wheel_rebirth")
                .dojutsuVisual(ShinobiNpcDojutsuVisual.BYAKUGAN)
                .stats(210, 9.5, 0.36)
                .combatProfile(NpcCombatProfile.builder(NpcCombatProfile.Style.ARTILLERY, 0.36)
                        .preferredRange(10, 20)
                        .retreatInside(3.0)
                        .aerialProfile(TONERI_AERIAL)
                        .build())
                .storyBoss()
                .bossBar("Toneri Otsutsuki")
                .build());
        // The order of these two calls sets the order in which the consumer sees the templates,
        // and it matches TEMPLATE_IDS.
        registerEchoes(add);
        registerPainBodies(add);
    }

    /**
     * Adds the Itachi and Madara echoes, each with three combat phases numbered 1 to 3. The third
     * builder argument of each phase falls from 1.0, to 0.7, then to 0.4 for Itachi and 0.35 for
     * Madara. Each phase loadout extends the one before it, and the template-level loadout equals
     * the final phase's, so a move added to phase 3 should also go into the template loadout.
     */
    private static void registerEchoes(Consumer<ShinobiNpcTemplate> add) {
        // The skin path is resolved once and reused for all three phase visuals, so the phases
        // change only the dojutsu visual, not the skin.
        String itachiSkin = LaunchStoryTemplatesOther.skin("itachi1.png");
        add.accept(LaunchStoryTemplatesOther.story(ITACHI_ECHO, "Echo of Itachi Uchiha", ShinobiRankTier.S, "itachi1.png")
                .archetype("story_genjutsu_duelist")
                .village("leaf")
                .clan("uchiha")
                .nature("fire", "water")
                .loadout("melee", "fire_great_fireball", "uchiha_itachi_crow_genjutsu",
                        "fire_phoenix_flower", "itachi_shackling_stakes", "itachi_amatersu_fireball")
                .dojutsuVisual(ShinobiNpcDojutsuVisual.ITACHI_MANGEKYO)
                .stats(180, 11.0, 0.31)
                .combatProfile(LaunchStoryTemplatesOther.profile(NpcCombatProfile.Style.DUELIST, 0.31, 4, 14, 2.0))
                .combatPhases(NpcCombatPhase.builder(1, "Crows", 1.0)
                                .loadout("melee", "fire_great_fireball", "uchiha_itachi_crow_genjutsu")
                                .visual(itachiSkin, ShinobiNpcDojutsuVisual.BASE_SHARINGAN)
                                .build(),
                        NpcCombatPhase.builder(2, "Mangekyo", 0.7)
                                .loadout("melee", "fire_great_fireball", "uchiha_itachi_crow_genjutsu",
                                        "fire_phoenix_flower", "itachi_shackling_stakes")
                                .signatureMoves("itachi_shackling_stakes")
                                .visual(itachiSkin, ShinobiNpcDojutsuVisual.ITACHI_MANGEKYO)
                                .build(),
                        NpcCombatPhase.builder(3, "Susanoo", 0.4)
                                .loadout("melee", "fire_great_fireball", "uchiha_itachi_crow_genjutsu",
                                        "fire_phoenix_flower", "itachi_shackling_stakes", "itachi_amatersu_fireball")
                                .signatureMoves("itachi_amatersu_fireball")
                                .timing(0.9, 0.9)
                                .damageScale(1.1)
                                .visual(itachiSkin, ShinobiNpcDojutsuVisual.ITACHI_MANGEKYO)
                                .susanoo(3, SusanooType.ITACHI, ITACHI_ECHO_SUSANOO_RGB)
                                .build())
                .build());

        // Madara's phases add Susanoo from phase 2 with first argument 4 and raise it to 5 in
        // phase 3, both with SusanooType.MADARA and the shared colour. Phase 1 has no Susanoo
        // call, just as Itachi gets one only in phase 3 with argument 3.
        String madaraSkin = LaunchStoryTemplatesOther.skin("edo_madara.png");
        add.accept(LaunchStoryTemplatesOther.story(MADARA_ECHO, "Echo of Madara Uchiha", ShinobiRankTier.S, "edo_madara.png")
                .archetype("story_ghost_of_the_uchiha")
                .nature("fire", "wind", "lightning", "earth", "water")
                .clan("uchiha", "senju_wood")
                .loadout("melee", "fire_great_fireball", "fire_destroyer_flame", "deep_forest_emergence")
                .dojutsuVisual(ShinobiNpcDojutsuVisual.SASUKE_MANGEKYO)
                .stats(268, 12.4, 0.36)
                .combatProfile(LaunchStoryTemplatesOther.profile(NpcCombatProfile.Style.ALTERNATING, 0.36, 4, 14, 2.0))
                .combatPhases(NpcCombatPhase.builder(1, "The Ghost of the Uchiha", 1.0)
                                .loadout("melee", "fire_great_fireball", "fire_destroyer_flame")
                                .signatureMoves("fire_destroyer_flame")
                                .visual(madaraSkin, ShinobiNpcDojutsuVisual.BASE_SHARINGAN)
                                .build(),
                        NpcCombatPhase.builder(2, "Armoured Susanoo", 0.7)
                                .loadout("melee", "fire_great_fireball", "fire_destroyer_flame", "deep_forest_emergence")
                                .signatureMoves("deep_forest_emergence")
                                .visual(madaraSkin, ShinobiNpcDojutsuVisual.SASUKE_MANGEKYO)
                                .susanoo(4, SusanooType.MADARA, MADARA_ECHO_SUSANOO_RGB)
                                .build(),
                        NpcCombatPhase.builder(3, "Perfect Susanoo", 0.35)
                                .loadout("melee", "fire_great_fireball", "fire_destroyer_flame", "deep_forest_emergence")
                                .timing(0.85, 0.85)
                                .damageScale(1.15)
                                .visual(madaraSkin, ShinobiNpcDojutsuVisual.SASUKE_MANGEKYO)
                                .susanoo(5, SusanooType.MADARA, MADARA_ECHO_SUSANOO_RGB)
                                .build())
                .build());
    }

    /**
     * Adds the six Pain path bodies and Nagato. The six paths share archetype story_pain_path,
     * village rain and clan rinnegan, and differ in loadout, stats and combat style. None of them
     * sets a dojutsu visual or combat phases. Nagato instead uses story_outer_path and adds the
     * uzumaki clan.
     */
    private static void registerPainBodies(Consumer<ShinobiNpcTemplate> add) {
        add.accept(LaunchStoryTemplatesOther.story(PAIN_DEVA, "Deva Path", ShinobiRankTier.S, "pain_leader.png")
                .archetype("story_pain_path")
                .village("rain")
                .clan("rinnegan")
                .loadout("melee", "rinnegan_almighty_push", "rinnegan_universal_pull")
                .stats(200, 10.5, 0.32)
                .combatProfile(LaunchStoryTemplatesOther.profile(NpcCombatProfile.Style.CONTROLLER, 0.32, 4, 14, 2.0))
                .build());
        add.accept(LaunchStoryTemplatesOther.story(PAIN_ASURA, "Asura Path", ShinobiRankTier.S, "pain_asura.png")
                .archetype("story_pain_path")
                .village("rain")
                .clan("rinnegan")
                .loadout("melee", "rinnegan_asura_mode", "rinnegan_flaming_arrow_warhead", "rinnegan_bazooka_arm")
                .stats(210, 10.0, 0.30)
                .combatProfile(LaunchStoryTemplatesOther.profile(NpcCombatProfile.Style.ARTILLERY, 0.30, 7, 20, 3.0))
                .build());
        add.accept(LaunchStoryTemplatesOther.story(PAIN_HUMAN, "Human Path", ShinobiRankTier.S, "painhuman.png")
                .archetype("story_pain_path")
                .village("rain")
                .clan("rinnegan")
                .loadout("melee", "rinnegan_soul_removal")
                .stats(190, 11.0, 0.33)
                .combatProfile(LaunchStoryTemplatesOther.profile(NpcCombatProfile.Style.DUELIST, 0.33, 2, 8, 1.5))
                .build());
        // Preta passes 0.0 as the profile's last argument, the only Pain path to do so.
        add.accept(LaunchStoryTemplatesOther.story(PAIN_PRETA, "Preta Path", ShinobiRankTier.S, "painpreta.png")
                .archetype("story_pain_path")
                .village("rain")
                .clan("rinnegan")
                .loadout("melee", "rinnegan_chakra_absorption")
                .stats(230, 10.0, 0.30)
                .combatProfile(LaunchStoryTemplatesOther.profile(NpcCombatProfile.Style.BRAWLER, 0.30, 1.5, 6, 0.0))
                .build());
        // Naraka and Animal take their move ids from RinneganStoryMoves constants instead of
        // string literals, so those ids follow whatever that class defines.
        add.accept(LaunchStoryTemplatesOther.story(PAIN_NARAKA, "Naraka Path", ShinobiRankTier.S, "pain_naraka.png")
                .archetype("story_pain_path")
                .village("rain")
                .clan("rinnegan")
                .loadout("melee", RinneganStoryMoves.KING_OF_HELL, RinneganStoryMoves.KING_OF_HELL_REPAIR)
                .stats(220, 10.5, 0.34)
                .combatProfile(LaunchStoryTemplatesOther.profile(NpcCombatProfile.Style.DUELIST, 0.34, 2.5, 7, 1.0))
                .build());
        add.accept(LaunchStoryTemplatesOther.story(PAIN_ANIMAL, "Animal Path", ShinobiRankTier.S, "painanimal.png")
                .archetype("story_pain_path")
                .village("rain")
                .clan("rinnegan")
                .loadout("melee", RinneganStoryMoves.DOG, RinneganStoryMoves.RHINO, RinneganStoryMoves.PANDA)
                .stats(180, 9.0, 0.32)
                .combatProfile(LaunchStoryTemplatesOther.profile(NpcCombatProfile.Style.KITER, 0.32, 8, 18, 4.0))
                .build());
        // Nagato reuses Deva's almighty push and universal pull ids alongside the demon statue
        // chains.
        add.accept(LaunchStoryTemplatesOther.story(NAGATO, "Nagato", ShinobiRankTier.S, "nagato.png")
                .archetype("story_outer_path")
                .village("rain")
                .clan("uzumaki", "rinnegan")
                .loadout("melee", "rinnegan_demon_statue_chains", "rinnegan_almighty_push",
                        "rinnegan_universal_pull")
                .stats(240, 11.5, 0.24)
                .combatProfile(LaunchStoryTemplatesOther.profile(NpcCombatProfile.Style.ARTILLERY, 0.24, 6, 18, 4.0))
                .build());
    }

}

/*
 * Builds one S-rank story boss template for each hourly sage boss definition and keeps that boss's
 * sage mode running while its fight is live. register() walks the hourly sage registry and looks
 * up the sage mode and kit for each source id in static tables. It then records the clone id in
 * MODES and SOURCES. Those two maps feed sourceOf, modeOf, isStorySageClone and the tick handler,
 * so all of them answer null or false until register has run. onLivingUpdate is driven by the
 * Forge event bus and calls SageModeSystem.maintainForNpc with the recorded mode.
 */
package net.mcreator.iceeramen.systems.missions.storytemplates;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.mcreator.iceeramen.entity.ShinobiNpcEntity;
import net.mcreator.iceeramen.systems.bosses.HourlySageBossDefinition;
import net.mcreator.iceeramen.systems.bosses.HourlySageBossDefinitionRegistry;
import net.mcreator.iceeramen.systems.jutsu.SageModeSystem;
import net.mcreator.iceeramen.systems.missions.NpcCombatProfile;
import net.mcreator.iceeramen.systems.missions.ShinobiNpcTemplate;
import net.mcreator.iceeramen.systems.missions.ShinobiRankTier;
import net.mcreator.iceeramen.systems.missions.fight.NpcFightRuntime;
import net.minecraft.entity.LivingEntity;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Story Sage clones: a story boss template mirrors each hourly sage boss and
 * keeps its sage mode active while its fight is live.
 */
@Mod.EventBusSubscriber(modid = "iceeramen")
public final class StorySageClones {

    /**
     * Clone ids are this prefix plus the hourly sage template id, so hourly_sage_snake becomes
     * story_hourly_sage_snake; templateIds() and register() both build ids this way.
     */
    public static final String PREFIX = "story_";

    /**
     * Sage mode is refreshed only on updates where field_70173_aa is a multiple of this value (0,
     * 20, 40 and so on), not on every update.
     */
    private static final int MAINTAIN_EVERY_TICKS = 20;

    /** story template id -> the sage mode to keep active. */
    private static final Map<String, String> MODES = new LinkedHashMap<>();
    /** story template id -> source hourly sage template id. */
    private static final Map<String, String> SOURCES = new LinkedHashMap<>();
    /** hourly sage template id -> sage mode id. */
    private static final Map<String, String> SOURCE_MODES = new LinkedHashMap<>();
    /** hourly sage template id -> clone loadout kit. */
    private static final Map<String, String[]> KITS = new LinkedHashMap<>();
    /** hourly sage template id -> clone fighting natures. */
    private static final Map<String, String[]> NATURES = new LinkedHashMap<>();
    /** hourly sage template id -> clone clans. */
    private static final Map<String, String[]> CLANS = new LinkedHashMap<>();

    static {
        // The tables below are keyed by hourly sage template id. register() fails only when
        // SOURCE_MODES or KITS lacks an entry, while NATURES and CLANS are read with plain get()
        // and yield null for an id not listed.
        NATURES.put("hourly_sage_imperfect_toad", new String[]{"fire", "wind"});
        NATURES.put("hourly_sage_perfect_toad", new String[]{"wind"});
        NATURES.put("hourly_sage_snake", new String[]{"water", "earth"});
        NATURES.put("hourly_sage_hashirama", new String[]{"earth", "water"});
        NATURES.put("hourly_sage_dragon", new String[]{"wind", "lightning", "fire"});

        CLANS.put("hourly_sage_imperfect_toad", new String[]{"uzumaki_rasengan"});
        CLANS.put("hourly_sage_perfect_toad", new String[]{"uzumaki_rasengan"});
        // The snake and dragon clones get an empty clan array rather than no entry.
        CLANS.put("hourly_sage_snake", new String[0]);
        CLANS.put("hourly_sage_hashirama", new String[]{"senju_wood", "senju_hashirama_wood"});
        CLANS.put("hourly_sage_dragon", new String[0]);

        // Each value is the sage mode id passed to mode() at build time and later to
        // maintainForNpc.
        SOURCE_MODES.put("hourly_sage_imperfect_toad", "sage_imperfect_toad");
        SOURCE_MODES.put("hourly_sage_perfect_toad", "sage_perfect_toad");
        SOURCE_MODES.put("hourly_sage_snake", "sage_snake");
        SOURCE_MODES.put("hourly_sage_hashirama", "sage_hashirama");
        SOURCE_MODES.put("hourly_sage_dragon", "sage_dragon");

        // Every kit starts with melee and is passed whole to loadout().
        KITS.put("hourly_sage_imperfect_toad", new String[]{
                "melee",
                "fire_great_fireball", "wind_release_breakthrough", "fire_phoenix_flower",
                "naruto_uzumaki_rasengan", "sage_art_frog_call"});
        KITS.put("hourly_sage_perfect_toad", new String[]{
                "melee",
                "naruto_uzumaki_rasengan", "wind_release_breakthrough", "wind_release_vacuum_wave"});
        KITS.put("hourly_sage_snake", new String[]{
                "melee",
                "water_release_water_dragon", "water_release_shark_bullet",
                "earth_release_earth_spikes", "earth_release_rock_armor", "npc_white_snakes"});
        KITS.put("hourly_sage_hashirama", new String[]{
                "melee",
                "earth_release_rock_armor", "water_release_water_dragon",
                "wood_arm_extension", "deep_forest_emergence", "earth_release_earth_spikes"});
        KITS.put("hourly_sage_dragon", new String[]{
                "melee",
                "wind_release_vacuum_wave", "lightning_release_static_force",
                "fire_destroyer_flame", "wind_release_breakthrough",
                "lightning_release_lightning_ball", "fire_great_fireball"});
    }

    private StorySageClones() {
    }

    /**
     * Derived from the hourly registry alone, so it lists clone ids even before register() runs;
     * each call returns a fresh read-only list in the registry's order.
     */
    public static List<String> templateIds() {
        List<String> ids = new ArrayList<>();
        for (String source : HourlySageBossDefinitionRegistry.templateIds()) {
            ids.add(PREFIX + source);
        }
        return Collections.unmodifiableList(ids);
    }

    /** The hourly sage a clone mirrors, or null. */
    @Nullable
    public static String sourceOf(@Nullable String cloneId) {
        // SOURCES and MODES are filled only in register(), so this lookup and modeOf return null
        // for unregistered ids and before registration.
        return cloneId == null ? null : SOURCES.get(cloneId);
    }

    /** The sage mode a clone uses, or null. */
    @Nullable
    public static String modeOf(@Nullable String cloneId) {
        return cloneId == null ? null : MODES.get(cloneId);
    }

    /** True if the template id is a registered sage clone. */
    public static boolean isStorySageClone(@Nullable String templateId) {
        return templateId != null && MODES.containsKey(templateId);
    }

    /**
     * Each clone copies its source's id, display name and skin, but its stats, profile and scales
     * are the same for every clone. A missing mode or kit throws IllegalStateException at that
     * source, and clones registered before it stay added and recorded.
     */
    static void register(Consumer<ShinobiNpcTemplate> add) {
        for (HourlySageBossDefinition source : HourlySageBossDefinitionRegistry.definitions()) {
            String templateId = PREFIX + source.getTemplateId();
            String mode = SOURCE_MODES.get(source.getTemplateId());
            String[] kit = KITS.get(source.getTemplateId());
            if (mode == null || kit == null) {
                throw new IllegalStateException("Story sage clone " + templateId + " has no Sage Mode or kit mapping.");
            }
            add.accept(ShinobiNpcTemplate.builder(templateId, source.getDisplayName(), ShinobiRankTier.S,
                    LaunchStoryTemplatesOther.skin(source.getSkinName()))
                    .archetype("story_sage_trial_boss")
                    .nature(NATURES.get(source.getTemplateId()))
                    .clan(CLANS.get(source.getTemplateId()))
                    .mode(mode)
                    .loadout(kit)
                    .stats(1024D, 18.0D, 0.408D)
                    .combatProfile(NpcCombatProfile.builder(NpcCombatProfile.Style.DUELIST, 0.408D)
                            .preferredRange(3.0D, 14.0D)
                            .retreatInside(2.0D)
                            .meleeWindow(34, 48).rangedWindow(42, 60).hopCooldown(28, 40)
                            .signatureMoveWeightMultiplier(1.5D)
                            .build())
                    .scales(1.35F, 1.2F)
                    .storyBoss().bossBar(source.getDisplayName())
                    .inactiveForSpawning()
                    .build());
            // These entries are written only after build() and add.accept return, so if either
            // throws, the clone never appears in MODES or SOURCES.
            MODES.put(templateId, mode);
            SOURCES.put(templateId, source.getTemplateId());
        }
    }

    @SubscribeEvent
    public static void onLivingUpdate(LivingEvent.LivingUpdateEvent event) {
        LivingEntity living = event.getEntityLiving();
        // The cheap checks come first. Anything that is not a CustomEntity, has a null
        // field_70170_p or a true field_72995_K, or falls off the 20-tick grid returns before any
        // map lookup.
        if (!(living instanceof ShinobiNpcEntity.CustomEntity) || living.field_70170_p == null
                || living.field_70170_p.field_72995_K || living.field_70173_aa % MAINTAIN_EVERY_TICKS != 0) {
            return;
        }
        ShinobiNpcEntity.CustomEntity npc = (ShinobiNpcEntity.CustomEntity) living;
        String mode = MODES.get(npc.getTemplateId());
        // Ordinary NPCs have no MODES entry and stop here. A clone is maintained only while
        // func_70089_S() is true and NpcFightRuntime reports its fight as live.
        if (mode == null || !npc.func_70089_S() || !NpcFightRuntime.isFightLive(npc)) {
            return;
        }
        SageModeSystem.maintainForNpc(npc, mode);
    }
}

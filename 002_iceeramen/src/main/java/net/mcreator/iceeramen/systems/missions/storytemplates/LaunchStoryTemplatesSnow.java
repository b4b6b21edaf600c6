/*
 * Registers four Snow village story bosses through a local story helper. The helper applies
 * SKIN_ROOT and the storyBoss, inactiveForSpawning and bossBar calls. register then adds each
 * template's archetype, natures, ice kg, loadout, stats and combat profile. Templates reach the
 * caller's consumer in the same order as templateIds: Doto, Nadare, Fubuki, Mizore.
 */
package net.mcreator.iceeramen.systems.missions.storytemplates;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

import net.mcreator.iceeramen.systems.missions.NpcCombatProfile;
import net.mcreator.iceeramen.systems.missions.ShinobiNpcTemplate;
import net.mcreator.iceeramen.systems.missions.ShinobiRankTier;

public final class LaunchStoryTemplatesSnow {

    public static final String DOTO = "story_doto";
    public static final String NADARE = "story_nadare";
    public static final String FUBUKI = "story_fubuki";
    public static final String MIZORE = "story_mizore";

    /**
     * A relative path without a leading slash, unlike the absolute root in
     * LaunchStoryTemplatesPower. Each skin file name is appended directly, so "doto.png" becomes
     * textures/entity/shinobi_imported/doto.png.
     */
    private static final String SKIN_ROOT = "textures/entity/shinobi_imported/";

    /**
     * Unmodifiable and returned as it is by templateIds. Its order matches the add.accept calls in
     * register.
     */
    private static final List<String> TEMPLATE_IDS = Collections.unmodifiableList(Arrays.asList(DOTO, NADARE, FUBUKI, MIZORE));

    private LaunchStoryTemplatesSnow() {
    }

    public static List<String> templateIds() {
        return TEMPLATE_IDS;
    }

    /**
     * Only Doto is S tier, and only Doto sets meleeWindow, rangedWindow and hopCooldown alongside
     * a 2.0 signature weight. Nadare uses 1.6 and the others never call the multiplier. Doto and
     * Mizore pass retreatInside(0.0) where Nadare and Fubuki pass 3.0, and each profile's second
     * argument repeats the third stats value.
     */
    public static void register(Consumer<ShinobiNpcTemplate> add) {
        add.accept(story(DOTO, "D\u014dt\u014d Kazahana", ShinobiRankTier.S, "doto.png")
                .archetype("story_snow_usurper")
                .village("snow")
                .nature("water", "wind")
                .kg("ice")
                .loadout("melee", "water_release_water_dragon",
                        "wind_release_vacuum_wave", "ice_shattering_ice_spear")
                .stats(224, 10.8, 0.29)
                .combatProfile(NpcCombatProfile.builder(NpcCombatProfile.Style.JUGGERNAUT, 0.29)
                        .preferredRange(4, 14)
                        .retreatInside(0.0)
                        .meleeWindow(36, 54)
                        .rangedWindow(34, 50)
                        .hopCooldown(36, 50)
                        .signatureMoveWeightMultiplier(2.0)
                        .build())
                .build());
        add.accept(story(NADARE, "Nadare R\u014dga", ShinobiRankTier.A, "nadare.png")
                .archetype("story_snow_jonin")
                .village("snow")
                .nature("water", "wind")
                .kg("ice")
                .loadout("melee", "ice_shattering_ice_spear",
                        "wind_release_vacuum_wave", "water_release_water_dragon")
                .stats(122, 8.2, 0.33)
                .combatProfile(NpcCombatProfile.builder(NpcCombatProfile.Style.DUELIST, 0.33)
                        .preferredRange(5, 12)
                        .retreatInside(3.0)
                        .signatureMoveWeightMultiplier(1.6)
                        .build())
                .build());
        add.accept(story(FUBUKI, "Fubuki Kakuyoku", ShinobiRankTier.A, "fubuki.png")
                .archetype("story_snow_kunoichi")
                .village("snow")
                .nature("water", "wind")
                .kg("ice")
                .loadout("melee", "wind_release_vacuum_wave", "ice_sword")
                .stats(98, 7.4, 0.36)
                .combatProfile(NpcCombatProfile.builder(NpcCombatProfile.Style.HIT_AND_RUN, 0.36)
                        .preferredRange(4, 12)
                        .retreatInside(3.0)
                        .build())
                .build());
        add.accept(story(MIZORE, "Mizore Fuyukuma", ShinobiRankTier.A, "mizore.png")
                .archetype("story_snow_brawler")
                .village("snow")
                .nature("water")
                .kg("ice")
                .loadout("melee", "ice_sword", "ice_shattering_ice_spear")
                .stats(134, 8.4, 0.31)
                .combatProfile(NpcCombatProfile.builder(NpcCombatProfile.Style.BRAWLER, 0.31)
                        .preferredRange(2, 6)
                        .retreatInside(0.0)
                        .meleeWindow(36, 54)
                        .build())
                .build());
    }

    /**
     * Every Snow template starts here, so all four are flagged storyBoss and inactiveForSpawning.
     * The boss bar shows the same display name as the template, including its escaped accented
     * characters.
     */
    private static ShinobiNpcTemplate.Builder story(String id, String displayName, ShinobiRankTier tier, String skinFile) {
        return ShinobiNpcTemplate.builder(id, displayName, tier, SKIN_ROOT + skinFile)
                .storyBoss()
                .inactiveForSpawning()
                .bossBar(displayName);
    }
}

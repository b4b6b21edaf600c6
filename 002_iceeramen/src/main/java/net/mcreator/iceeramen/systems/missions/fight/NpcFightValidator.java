/*
 * Checks one authored fight spec against the template, move and weapon registries and against
 * bundled classpath resources, and reports each problem as a readable message instead of throwing,
 * so every issue shows up in one pass. The violations method builds a location prefix from the
 * character and variant. It then checks the boss template and each add template, every referenced
 * move (and the template's own phase loadouts when the spec has no phases), weapons and skins, and
 * finally sums add and ally counts against fixed caps. The helpers only read registries and
 * resources and share no state.
 */
package net.mcreator.iceeramen.systems.missions.fight;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.mcreator.iceeramen.systems.missions.NpcJutsuRegistry;
import net.mcreator.iceeramen.systems.missions.ShinobiNpcTemplate;
import net.mcreator.iceeramen.systems.missions.ShinobiNpcTemplateRegistry;

/**
 * Validation for authored fight content: templates, moves, weapons, skins and
 * add counts. Each problem is reported as a readable violation line.
 */
public final class NpcFightValidator {

    /**
     * Paths start with "/", so lookups resolve from the classpath root; the skin string is
     * appended as is, so it must carry its own file name and extension.
     */
    static final String SKIN_RESOURCE_ROOT = "/assets/iceeramen/textures/entity/shinobi_imported/";
    /**
     * A template's mob patch is expected at this root plus the template id plus ".json".
     */
    static final String MOB_PATCH_RESOURCE_ROOT = "/" + "data/iceeramen/epicfight_mobpatch/";

    /** Move id prefixes (namespace stripped) of retired legacy moves. */
    private static final String[] RETIRED_PREFIXES = {"obito_", "hatake_", "kamui", "konan_", "storm_", "medical_",
            "mystical_palm", "asuma_", "kaguya_otsutsuki", "six_paths", "black_lightning", "crystal_"};

    private NpcFightValidator() {
    }

    /** All issues for one spec; empty when valid. */
    public static List<String> violations(NpcFightSpec spec) {
        List<String> errors = new ArrayList<>();
        // For example, character "c" with an empty variant gives "c.base", and variant "v" gives
        // "c.variants.v".
        String where = spec.character + (spec.variant.isEmpty() ? ".base" : ".variants." + spec.variant);
        checkTemplate(spec.template, where + ".template", errors, true);
        // One move can add up to three messages: unknown, retired and policy-denied; the policy
        // message is only written for registered moves, so an unknown id is not reported twice.
        for (String move : spec.referencedMoves()) {
            if (NpcJutsuRegistry.find(move) == null)
                errors.add(where + ": unknown NPC move " + move);
            if (isRetired(move))
                errors.add(where + ": retired legacy move " + move);
            checkPlayerMove(move, where, errors);
        }
        // Without authored phases, the template's own combat phases are checked too.
        ShinobiNpcTemplate bossTemplate = ShinobiNpcTemplateRegistry.find(spec.template);
        // When the boss template is unknown, checkTemplate has already reported it and this phase
        // loadout check is skipped.
        if (spec.phases.isEmpty() && bossTemplate != null) {
            for (net.mcreator.iceeramen.systems.missions.NpcCombatPhase phase : bossTemplate.getCombatPhases())
                for (String move : phase.getLoadout())
                    checkPlayerMove(move, where + ".template phase " + phase.getPhaseNumber(), errors);
        }
        if (spec.weapon != null && !isLegendaryWeapon(spec.weapon))
            errors.add(where + ".weapon: " + spec.weapon
                    + " is not a Seven Swordsmen weapon (story bosses wield the real legendary items;"
                    + " no kunai or shuriken)");
        for (NpcFightSpec.PhaseSpec phase : spec.phases)
            if (phase.skin != null && !skinExists(phase.skin))
                errors.add(where + ".phases." + phase.id + ": missing skin " + phase.skin);
        // Every role other than ALLY counts as an add, and the caps compare the sums of declared
        // counts, not live entities; for example, two adds with counts 4 and 3 total 7 and exceed
        // the cap of 6.
        int addsTotal = 0;
        int alliesTotal = 0;
        for (NpcFightSpec.AddSpec add : spec.adds.values()) {
            checkTemplate(add.template, where + ".adds." + add.id + ".template", errors, false);
            if (add.weapon != null && !isLegendaryWeapon(add.weapon))
                errors.add(where + ".adds." + add.id + ".weapon: " + add.weapon
                        + " is not a Seven Swordsmen weapon (story fighters wield the real legendary"
                        + " items; no kunai or shuriken)");
            if (add.skin != null && !skinExists(add.skin))
                errors.add(where + ".adds." + add.id + ": missing skin " + add.skin);
            if (add.role == NpcFightSpec.AddRole.ALLY) alliesTotal += add.count;
            else addsTotal += add.count;
        }
        if (addsTotal > 6)
            errors.add(where + ".adds: at most " + 6
                    + " adds alive per encounter, scripted " + addsTotal);
        if (alliesTotal > 3)
            errors.add(where + ".adds: at most " + 3
                    + " allies beside the player, scripted " + alliesTotal);
        return errors;
    }

    /**
     * Reports a registered move that the fight move policy does not allow.
     * Unknown ids are left to the registry check in {@link #violations}.
     */
    private static void checkPlayerMove(String move, String where, List<String> errors) {
        NpcFightMovePolicy.Verdict verdict = NpcFightMovePolicy.verdict(move);
        if (verdict != NpcFightMovePolicy.Verdict.ALLOWED
                && net.mcreator.iceeramen.systems.missions.NpcJutsuRegistry.find(move) != null)
            errors.add(where + ": " + move + " " + verdict.reason);
    }

    private static void checkTemplate(String templateId, String where, List<String> errors, boolean boss) {
        ShinobiNpcTemplate template = ShinobiNpcTemplateRegistry.find(templateId);
        if (template == null) {
            errors.add(where + ": unknown template " + templateId);
            return;
        }
        // An EMS template is accepted only as a boss, which exempts it from both the site-reserved
        // and the other-runtime rejections; for adds, boss is false, so EMS templates are
        // rejected.
        boolean storyEms = boss && net.mcreator.iceeramen.systems.bosses.EmsUchihaAttackPolicy.isEmsTemplate(templateId);
        if (net.mcreator.iceeramen.systems.bosses.PersistentBossSiteRegistry.isReservedTemplate(templateId)
                && !storyEms) {
            String clone = ShinobiNpcTemplateRegistry.storyCloneIdFor(templateId);
            errors.add(where + ": " + templateId + " is site-reserved"
                    + (clone == null ? "" : "; use " + clone));
        }
        if ((net.mcreator.iceeramen.systems.bosses.EmsUchihaAttackPolicy.isEmsTemplate(templateId)
                && !storyEms)
                || net.mcreator.iceeramen.systems.bosses.HourlySageBossDefinitionRegistry.ownsTemplate(templateId)
                || ShinobiNpcTemplateRegistry.isFacilityDefenseTemplate(templateId)
                || ShinobiNpcTemplateRegistry.isStormsteelDefenderTemplate(templateId))
            errors.add(where + ": " + templateId + " belongs to another combat runtime");
        // When a story clone id exists for the template, the message suggests it as the
        // replacement, the same as for site-reserved templates.
        if (NpcFightValidator.class.getResource(MOB_PATCH_RESOURCE_ROOT + templateId + ".json") == null) {
            String clone = ShinobiNpcTemplateRegistry.storyCloneIdFor(templateId);
            errors.add(where + ": " + templateId + " has no Epic Fight mob patch"
                    + (clone == null ? "" : "; use " + clone));
        }
        // Only boss templates must have a non-empty loadout; adds may have none.
        if (boss && template.getLoadout().isEmpty())
            errors.add(where + ": " + templateId + " has no combat loadout");
    }

    /**
     * For example, "mod:Obito_x" is lowercased and cut after the first colon to "obito_x", which
     * matches the "obito_" prefix; the match is by prefix, so "kamui" also matches longer ids that
     * start with it.
     */
    static boolean isRetired(String moveId) {
        String id = moveId.toLowerCase(Locale.ROOT);
        int colon = id.indexOf(':');
        if (colon >= 0) id = id.substring(colon + 1);
        for (String prefix : RETIRED_PREFIXES)
            if (id.startsWith(prefix)) return true;
        return false;
    }

    /**
     * A weapon counts as legendary only if its id matches a definition in
     * {@link net.mcreator.iceeramen.systems.weapons.LegendaryWeaponRegistry}.
     */
    static boolean isLegendaryWeapon(String itemId) {
        for (net.mcreator.iceeramen.systems.weapons.LegendaryWeaponRegistry.Definition definition
                : net.mcreator.iceeramen.systems.weapons.LegendaryWeaponRegistry.getDefinitions()) {
            // The comparison is exact and case-sensitive against the string form of each
            // definition's item id.
            if (definition.getItemId().toString().equals(itemId)) return true;
        }
        return false;
    }

    /**
     * The result is false whenever no resource exists at this path, including when the skin id is
     * misspelled or has the wrong extension.
     */
    static boolean skinExists(String skin) {
        return NpcFightValidator.class.getResource(SKIN_RESOURCE_ROOT + skin) != null;
    }
}

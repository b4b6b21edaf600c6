/*
 * Chooses guard skins and boss display names for a facility from its owner identity string. An
 * owner counts as a village only when the string is exactly a VillageId constant name with no
 * surrounding whitespace. Any other owner gets the neutral skin and an Independent label. The
 * village-to-skin map is built once, at class initialization, from each village's escort shinobi
 * template and cannot be modified afterwards.
 */
package net.mcreator.iceeramen.systems.facilitydefense;

import java.util.Collections;
import java.util.EnumMap;
import java.util.Locale;
import java.util.Map;

import javax.annotation.Nullable;

import net.mcreator.iceeramen.systems.missions.ShinobiNpcTemplate;
import net.mcreator.iceeramen.systems.missions.ShinobiNpcTemplateRegistry;
import net.mcreator.iceeramen.systems.villagemissions.VillageMissionTypes.VillageId;

/** Village-to-appearance mapping plus village-affiliated NPC labels. */
final class FacilityDefenseAppearancePolicy {
    static final String NEUTRAL_GUARD_SKIN =
            "textures/entity/shinobi_imported/anbu.png";

    /**
     * Built during class initialization, so an IllegalStateException from a misaligned template
     * makes that initialization fail on first use of this class.
     */
    private static final Map<VillageId, String> VILLAGE_GUARD_SKINS = villageGuardSkins();

    private FacilityDefenseAppearancePolicy() {
    }

    @Nullable
    static VillageId ownerVillage(@Nullable String ownerIdentity) {
        // Padded input is rejected up front. The name() comparison after parsing means only the
        // exact constant name maps to a village, and any other spelling that parse accepts yields
        // null.
        if (ownerIdentity == null || !ownerIdentity.equals(ownerIdentity.trim())) {
            return null;
        }
        VillageId village = VillageId.parse(ownerIdentity);
        return village != null && village.name().equals(ownerIdentity) ? village : null;
    }

    /** Empty or non-village facilities fall back to the neutral guard skin. */
    static String guardSkin(@Nullable String ownerIdentity) {
        VillageId village = ownerVillage(ownerIdentity);
        if (village == null) {
            return NEUTRAL_GUARD_SKIN;
        }
        String skin = VILLAGE_GUARD_SKINS.get(village);
        // A null or blank skin path taken from a template also falls back to the neutral skin.
        return skin == null || skin.trim().isEmpty() ? NEUTRAL_GUARD_SKIN : skin;
    }

    /** Labels are affiliated only for a recognized village; every fallback is independent. */
    static String affiliatedBossName(@Nullable String ownerIdentity, @Nullable String authoredName) {
        // A null or blank authored name becomes Facility Commander. For example, a null owner with
        // the name " Kage " gives "Independent - Kage".
        String name = authoredName == null || authoredName.trim().isEmpty()
                ? "Facility Commander" : authoredName.trim();
        VillageId village = ownerVillage(ownerIdentity);
        String affiliation = village == null
                ? "Independent" : village.displayName() + " Village";
        return affiliation + " - " + name;
    }

    private static Map<VillageId, String> villageGuardSkins() {
        EnumMap<VillageId, String> skins = new EnumMap<>(VillageId.class);
        for (VillageId village : VillageId.values()) {
            // The template id comes from the lowercased constant name: a constant named X gives
            // mission_escort_x_shinobi.
            String templateId = "mission_escort_"
                    + village.name().toLowerCase(Locale.ROOT) + "_shinobi";
            ShinobiNpcTemplate template = ShinobiNpcTemplateRegistry.require(
                    templateId, "Facility-defense village appearance");
            // The template's own village must match case-insensitively. A mismatched template
            // fails here instead of giving a village another village's skin.
            if (template.getVillage() == null
                    || !village.name().equalsIgnoreCase(template.getVillage())) {
                throw new IllegalStateException("Village appearance template " + templateId
                        + " is not aligned with " + village.name() + ".");
            }
            skins.put(village, template.getSkinPath());
        }
        return Collections.unmodifiableMap(skins);
    }
}

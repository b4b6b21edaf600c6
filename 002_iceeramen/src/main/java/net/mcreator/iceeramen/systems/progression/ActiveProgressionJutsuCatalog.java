/*
 * Decides which registered requirements count as equippable active jutsu or modes for the
 * Progression tab. Each check pairs a requirement from JutsuRequirementRegistry with its node from
 * JutsuTreeRegistry and passes only if both exist, the node is not visual-only, the requirement is
 * implemented and not a placeholder, not passive-only, and assignable to the battle bar. Jutsu and
 * modes differ only in slot type, "jutsu" or "mode". all lists only jutsu; modes are reached by id
 * through findMode.
 */
package net.mcreator.iceeramen.systems.progression;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Progression tab authority for active jutsu and modes that a player may equip.
 *
 * <p>A requirement counts only when its tree node is live, it is implemented,
 * not a placeholder, not passive-only, and assignable to the battle bar.</p>
 */
public final class ActiveProgressionJutsuCatalog {
    private ActiveProgressionJutsuCatalog() {
    }

    public static Map<String, JutsuRequirement> all() {
        Map<String, JutsuRequirement> result = new LinkedHashMap<String, JutsuRequirement>();
        for (JutsuTreeNode node : JutsuTreeRegistry.all().values()) {
            // Nodes with no requirement id are skipped before any lookup.
            if (node == null || node.getRequirementId().isEmpty()) {
                continue;
            }
            JutsuRequirement requirement = JutsuRequirementRegistry.get(node.getRequirementId());
            if (isActiveJutsu(requirement, node)) {
                // If several nodes name the same requirement, the later put replaces the value but
                // LinkedHashMap keeps its first position, so the order follows the first matching
                // node in tree registry iteration.
                result.put(requirement.getId(), requirement);
            }
        }
        return Collections.unmodifiableMap(result);
    }

    public static JutsuRequirement find(String requirementId) {
        // A blank or whitespace-only id returns null without a lookup; any other id is looked up
        // as given, untrimmed.
        if (requirementId == null || requirementId.trim().isEmpty()) {
            return null;
        }
        JutsuRequirement requirement = JutsuRequirementRegistry.get(requirementId);
        JutsuTreeNode node = JutsuTreeRegistry.getNodeForRequirement(requirementId);
        // A missing requirement or missing node both end as null, because isLiveNode rejects nulls
        // first.
        return isActiveJutsu(requirement, node) ? requirement : null;
    }

    public static boolean isActive(String requirementId) {
        return find(requirementId) != null;
    }

    /**
     * The error names the caller, e.g. source "Shop" gives "Shop references jutsu that is not
     * active in the Progression tab: some_id.", so startup checks fail with a readable message.
     */
    public static JutsuRequirement require(String requirementId, String source) {
        JutsuRequirement requirement = find(requirementId);
        if (requirement == null) {
            throw new IllegalStateException(normalizeSource(source)
                    + " references jutsu that is not active in the Progression tab: "
                    + requirementId + ".");
        }
        return requirement;
    }

    /**
     * Returns a node only for active jutsu; an id that is only an active mode gives null here.
     */
    public static JutsuTreeNode getNode(String requirementId) {
        return isActive(requirementId)
                ? JutsuTreeRegistry.getNodeForRequirement(requirementId)
                : null;
    }

    public static JutsuRequirement findMode(String requirementId) {
        if (requirementId == null || requirementId.trim().isEmpty()) {
            return null;
        }
        JutsuRequirement requirement = JutsuRequirementRegistry.get(requirementId);
        JutsuTreeNode node = JutsuTreeRegistry.getNodeForRequirement(requirementId);
        return isActiveMode(requirement, node) ? requirement : null;
    }

    public static boolean isActiveMode(String requirementId) {
        return findMode(requirementId) != null;
    }

    /**
     * Checks run in order, so the slot type and battle bar checks are only reached after
     * isLiveNode has ruled out a null requirement.
     */
    private static boolean isActiveJutsu(JutsuRequirement requirement, JutsuTreeNode node) {
        return isLiveNode(requirement, node)
                && "jutsu".equals(requirement.getSlotType())
                && !requirement.isPassiveOnly()
                && JutsuRequirementRegistry.isBattleBarAssignable(requirement);
    }

    private static boolean isActiveMode(JutsuRequirement requirement, JutsuTreeNode node) {
        return isLiveNode(requirement, node)
                && "mode".equals(requirement.getSlotType())
                && !requirement.isPassiveOnly()
                && JutsuRequirementRegistry.isBattleBarAssignable(requirement);
    }

    /**
     * The null checks come first, which keeps the later method calls on requirement and node from
     * running on null.
     */
    private static boolean isLiveNode(JutsuRequirement requirement, JutsuTreeNode node) {
        return requirement != null
                && node != null
                && !node.isVisualOnly()
                && requirement.isImplemented()
                && !requirement.isPlaceholder();
    }

    /**
     * A null or blank source falls back to a generic label; any other source is trimmed.
     */
    private static String normalizeSource(String source) {
        return source == null || source.trim().isEmpty()
                ? "Active progression jutsu validation"
                : source.trim();
    }
}

/*
 * Defines the public Academy Arts branch: the requirement definitions and the tree nodes that draw
 * them. node looks up each requirement by id and throws if it is absent, so requirements must be
 * registered before treeNodes is called. The root is a zero-cost, visual-only node with no
 * requirement. Each jutsu node sits one row below the root, points back to it for drawing, and
 * grants and completes the same unlock id. TEACHABLE is the list that
 * AcademyJutsuLessons.isTeachable checks.
 */
package net.mcreator.iceeramen.systems.progression;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Public Academy Arts tree/catalog source: techniques open to every shinobi,
 * whatever their clan or nature.
 */
public final class AcademyJutsuRegistration {
    public static final String CATEGORY = "academy";
    /**
     * The same value serves as the cluster of every Academy node and as the requirement's release
     * key.
     */
    public static final String CLUSTER = CATEGORY;
    public static final String ROOT_NODE_ID = "academy_arts_root";
    public static final String ROOT_ICON =
            "textures/jutsu/academy/academy_arts.png";
    public static final String CLONE_ICON =
            "textures/jutsu/academy/clone_technique.png";

    /** Jutsu point cost of the Clone Technique node. */
    public static final int CLONE_JP = 1;

    /**
     * Tree coordinates: the root is at (0, 470) and every jutsu node is placed at NODE_Y, 115
     * units lower, with CLONE_X keeping the clone directly under the root.
     */
    public static final int ROOT_X = 0;
    public static final int ROOT_Y = 470;
    public static final int CLONE_X = 0;
    public static final int NODE_Y = 585;

    /** Public Academy Arts that the story can teach. */
    public static final List<String> TEACHABLE = Collections.unmodifiableList(Arrays.asList(
            "academy_clone_technique"));

    private AcademyJutsuRegistration() {
    }

    /**
     * The display name given here is what node later reads for the tree label. The cooldown of 400
     * ticks is 20 seconds at the standard 20 ticks per second.
     */
    static List<JutsuRequirement> requirements() {
        return Arrays.asList(
                JutsuRequirement.builder("academy_clone_technique", "Clone Technique")
                        .chakra(20.0D)
                        .selectedMove("Clone Technique")
                        .learnSource("Academy Arts")
                        .unlockSource("Academy Arts")
                        .useUnlock("iceeramen:academy_clone_technique_unlock", "Clone Technique")
                        .category(CATEGORY).slotType("jutsu").releaseKey(CLUSTER)
                        .iconTexture(CLONE_ICON)
                        .cooldownTicks(400)
                        .scalingStat("chakra")
                        .tier("Academy art")
                        .build());
    }

    /**
     * Node ids equal requirement ids, which is why AcademyJutsuLessons can unlock a node by the id
     * it got from the requirement lookup.
     */
    static List<JutsuTreeNode> treeNodes() {
        return Arrays.asList(
                JutsuTreeNode.builder(ROOT_NODE_ID, "Academy Arts")
                        .category("academy_root").tree("natures").cluster(CLUSTER)
                        .nodeKind("academy_root").labelPriority(3).cost(0)
                        .position(ROOT_X, ROOT_Y)
                        .iconTexture(ROOT_ICON)
                        .description("Academy Arts path root. Techniques every shinobi can learn, whatever their clan or nature.")
                        .visualOnly().build(),
                node("academy_clone_technique",
                        "iceeramen:academy_clone_technique_unlock", CLONE_JP, CLONE_X, CLONE_ICON));
    }

    /**
     * The cost is baked into the description text, so for CLONE_JP = 1 the text reads "Costs 1 JP.
     * Open to every shinobi; the story can also teach it."
     */
    private static JutsuTreeNode node(
            String requirementId, String unlockId, int cost, int x, String icon) {
        JutsuRequirement requirement = JutsuRequirementRegistry.get(requirementId);
        // Fails at registration time instead of producing a node with no display name.
        if (requirement == null) {
            throw new IllegalStateException("Academy tree node references unregistered requirement id: " + requirementId);
        }
        return JutsuTreeNode.builder(requirementId, requirement.getDisplayName())
                .requirement(requirementId).category(CATEGORY)
                .tree("natures").cluster(CLUSTER)
                .nodeKind("academy_jutsu").labelPriority(2).cost(cost).position(x, NODE_Y)
                .iconTexture(icon)
                .description("Costs " + cost + " JP. Open to every shinobi; the story can also teach it.")
                .visualParent(ROOT_NODE_ID)
                .grantUnlock(unlockId).completionUnlock(unlockId).build();
    }
}

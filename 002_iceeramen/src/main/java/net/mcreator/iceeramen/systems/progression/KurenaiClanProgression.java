/*
 * Defines the Kurenai clan's two genjutsu moves and feeds them to the progression system in three
 * forms. requirements() builds the move definitions, treeNodes() places them on the clan tree, and
 * registerCasts() binds each move id to its cast method. The ids "kurenai_false_surroundings" and
 * "kurenai_tree_binding_death" are repeated as literals in all three methods and must stay in
 * step.
 */
package net.mcreator.iceeramen.systems.progression;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BiConsumer;

import net.mcreator.iceeramen.systems.jutsu.KurenaiGenjutsuCastHelper;

public final class KurenaiClanProgression {

    public static final String CLAN_ID = "kurenai";

    public static final String DISPLAY_NAME = "Kurenai";

    public static final String CLAN_UNLOCK_ID = "iceeramen:kurenai_clan";

    public static final String RELEASE_KEY = "kurenai";

    public static final String CLUSTER = "kurenai";

    public static final String EMBLEM = "textures/jutsu/kurenai/clan_emblem.png";

    public static final String ROOT_NODE_ID = "clan_root_kurenai";

    public static final int ROOT_X = -1120;

    public static final int ROOT_Y = 1680;

    /**
     * One MOVE_STEP_X to the right of ROOT_X: -1120 + 240 = -880, so the first move sits one step
     * from the root.
     */
    public static final int FIRST_MOVE_X = -880;

    public static final int MOVE_STEP_X = 240;

    public static final String TIER = "Clan jutsu";

    public static final String FALSE_SURROUNDINGS_ICON = "textures/jutsu/kurenai/false_surroundings.png";

    public static final String TREE_BINDING_ICON = "textures/jutsu/kurenai/tree_binding_death.png";

    /**
     * Jutsu point prices passed to the tree node specs, separate from the genjutsu gates below,
     * which go into the move requirements.
     */
    public static final int FALSE_SURROUNDINGS_JP = 2;

    public static final int TREE_BINDING_JP = 3;

    public static final int FALSE_SURROUNDINGS_GENJUTSU_GATE = 10;

    public static final int TREE_BINDING_GENJUTSU_GATE = 20;

    private KurenaiClanProgression() {
    }

    /**
     * Returns a list that cannot be modified, in tree order. The genjutsu gate is passed as the
     * value of the genjutsu stat, and genjutsu is also the scaling stat.
     */
    static List<JutsuRequirement> requirements() {
        List<JutsuRequirement> requirements = new ArrayList<>();
        requirements.add(move("kurenai_false_surroundings", "False Surroundings",
                "iceeramen:kurenai_false_surroundings_unlock", 55.0D, 400,
                FALSE_SURROUNDINGS_ICON, FALSE_SURROUNDINGS_GENJUTSU_GATE));
        requirements.add(move("kurenai_tree_binding_death", "Demonic Illusion: Tree Binding Death",
                "iceeramen:kurenai_tree_binding_death_unlock", 85.0D, 560,
                TREE_BINDING_ICON, TREE_BINDING_GENJUTSU_GATE));
        return Collections.unmodifiableList(requirements);
    }

    /**
     * The clan unlock alone controls visibility, while use needs both the clan unlock and the
     * move's own unlock id.
     */
    private static JutsuRequirement move(String id, String name, String unlockId, double chakra,
            int cooldownTicks, String icon, int genjutsuGate) {
        return JutsuRequirement.builder(id, name)
                .chakra(chakra)
                .selectedMove(name)
                .learnSource("Kurenai clan tree")
                .unlockSource("Kurenai clan tree")
                .visibilityUnlock(CLAN_UNLOCK_ID, DISPLAY_NAME + " clan")
                .useUnlock(CLAN_UNLOCK_ID, DISPLAY_NAME + " clan")
                .useUnlock(unlockId, name + " Unlock")
                .category("clan")
                .slotType("jutsu")
                .releaseKey(RELEASE_KEY)
                .iconTexture(icon)
                .cooldownTicks(cooldownTicks)
                .stat("genjutsu", genjutsuGate)
                .scalingStat("genjutsu")
                .tier(TIER)
                .build();
    }

    /**
     * Both nodes share row ROOT_Y. Tree Binding Death lands at -880 + 240 = -640 and hangs off
     * False Surroundings, which hangs off the clan root.
     */
    static List<ClanTreeNodeSpec> treeNodes() {
        List<ClanTreeNodeSpec> nodes = new ArrayList<>();
        nodes.add(ClanTreeNodeSpec.node("kurenai_false_surroundings", FALSE_SURROUNDINGS_JP,
                FIRST_MOVE_X, ROOT_Y, ROOT_NODE_ID));
        nodes.add(ClanTreeNodeSpec.node("kurenai_tree_binding_death", TREE_BINDING_JP,
                FIRST_MOVE_X + MOVE_STEP_X, ROOT_Y, "kurenai_false_surroundings"));
        return Collections.unmodifiableList(nodes);
    }

    /**
     * Hands each move id and its cast method reference to the caller's register callback, one call
     * per move.
     */
    static void registerCasts(BiConsumer<String, JutsuCastHandler> register) {
        register.accept("kurenai_false_surroundings", KurenaiGenjutsuCastHelper::castFalseSurroundings);
        register.accept("kurenai_tree_binding_death", KurenaiGenjutsuCastHelper::castTreeBindingDeath);
    }
}

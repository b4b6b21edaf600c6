/*
 * Defines the Inuzuka clan's five jutsu as static data: requirement records, clan-tree node layout
 * and cast-handler registrations, all keyed by the same move id strings. MOVE_ORDER fixes the
 * sequence that treeNodes uses, while requirements and registerCasts list the ids explicitly.
 * Renaming or adding a move therefore means editing the id in each of these places and in the JP
 * cost array. Every returned list is wrapped as unmodifiable.
 */
package net.mcreator.iceeramen.systems.progression;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BiConsumer;

import net.mcreator.iceeramen.systems.jutsu.InuzukaClanJutsu;

public final class InuzukaClanProgression {
    public static final String CLAN_ID = "inuzuka";
    public static final String DISPLAY_NAME = "Inuzuka";
    public static final String CLAN_UNLOCK_ID = "iceeramen:inuzuka_clan";
    public static final String RELEASE_KEY = "inuzuka_clan";
    public static final String CLUSTER = "inuzuka_clan";
    public static final String EMBLEM = "textures/jutsu/inuzuka/clan_emblem.png";
    public static final String ROOT_NODE_ID = "clan_root_inuzuka";
    public static final int ROOT_X = -1120;
    public static final int ROOT_Y = 2260;
    public static final int FIRST_MOVE_X = -880;
    public static final int MOVE_STEP_X = 240;
    public static final String TIER = "Rare clan technique";
    public static final String SUMMON_ICON = "textures/jutsu/inuzuka/summon_akamaru.png";
    public static final String SOLDIER_PILL_ICON = "textures/jutsu/inuzuka/akamaru_soldier_pill.png";
    public static final String BEAST_CLONE_ICON = "textures/jutsu/inuzuka/beast_human_clone.png";
    public static final String FANG_ICON = "textures/jutsu/inuzuka/fang_over_fang.png";
    public static final String FOUR_LEGS_ICON = "textures/jutsu/inuzuka/four_legs.png";
    public static final int SUMMON_JP = 2;
    public static final int SOLDIER_PILL_JP = 2;
    public static final int BEAST_CLONE_JP = 3;
    public static final int FANG_JP = 3;
    public static final int FOUR_LEGS_JP = 3;
    /**
     * Order matters here: treeNodes chains each node to the one before it and pairs it with the
     * cost at the same index.
     */
    public static final List<String> MOVE_ORDER = Collections.unmodifiableList(Arrays.asList(
            "inuzuka_clan_summon_akamaru",
            "inuzuka_clan_akamaru_soldier_pill",
            "inuzuka_clan_beast_human_clone",
            "inuzuka_clan_fang_over_fang",
            "inuzuka_clan_four_legs"
    ));

    private InuzukaClanProgression() {
    }

    /**
     * Builds a fresh list on every call. Each entry passes its chakra cost and cooldown ticks; for
     * example, Summon: Akamaru costs 20.0 chakra with a 100-tick cooldown, and Beast Human Clone
     * costs 60.0 with 1500.
     */
    static List<JutsuRequirement> requirements() {
        List<JutsuRequirement> requirements = new ArrayList<>();
        requirements.add(move("inuzuka_clan_summon_akamaru", "Summon: Akamaru", "iceeramen:inuzuka_clan_summon_akamaru_unlock", 20.0, 100, SUMMON_ICON));
        requirements.add(move("inuzuka_clan_akamaru_soldier_pill", "Soldier Pill (Akamaru)", "iceeramen:inuzuka_clan_akamaru_soldier_pill_unlock", 40.0, 900, SOLDIER_PILL_ICON));
        requirements.add(move("inuzuka_clan_beast_human_clone", "Beast Human Clone", "iceeramen:inuzuka_clan_beast_human_clone_unlock", 60.0, 1500, BEAST_CLONE_ICON));
        requirements.add(move("inuzuka_clan_fang_over_fang", "Fang Over Fang", "iceeramen:inuzuka_clan_fang_over_fang_unlock", 45.0, 240, FANG_ICON));
        requirements.add(move("inuzuka_clan_four_legs", "Beast Mimicry: Four Legs Technique", "iceeramen:inuzuka_clan_four_legs_unlock", 50.0, 800, FOUR_LEGS_ICON));
        return Collections.unmodifiableList(requirements);
    }

    /**
     * Applies the shared clan settings to every move. useUnlock is called twice, so using a move
     * needs both the clan unlock and the move's own unlock, while visibility depends only on the
     * clan unlock. The display name also serves as the selectedMove value.
     */
    private static JutsuRequirement move(String id, String name, String unlockId, double chakra, int cooldownTicks, String icon) {
        return JutsuRequirement.builder(id, name)
                .chakra(chakra)
                .selectedMove(name)
                .learnSource(DISPLAY_NAME + " clan tree")
                .unlockSource(DISPLAY_NAME + " clan tree")
                .visibilityUnlock(CLAN_UNLOCK_ID, DISPLAY_NAME + " clan")
                .useUnlock(CLAN_UNLOCK_ID, DISPLAY_NAME + " clan")
                .useUnlock(unlockId, name + " Unlock")
                .category("clan")
                .slotType("jutsu")
                .releaseKey(RELEASE_KEY)
                .iconTexture(icon)
                .cooldownTicks(cooldownTicks)
                .scalingStat("strength")
                .tier(TIER)
                .build();
    }

    static List<ClanTreeNodeSpec> treeNodes() {
        // Costs are indexed in parallel with MOVE_ORDER, and a MOVE_ORDER longer than this array
        // would throw ArrayIndexOutOfBoundsException.
        final int[] costs = new int[]{SUMMON_JP, SOLDIER_PILL_JP, BEAST_CLONE_JP, FANG_JP, FOUR_LEGS_JP};
        final List<ClanTreeNodeSpec> nodes = new ArrayList<>();
        // The first node hangs off the clan root, and each later node's parent is the previous
        // move, which produces a single linear chain.
        String parent = ROOT_NODE_ID;
        for (int index = 0; index < MOVE_ORDER.size(); index++) {
            final String id = MOVE_ORDER.get(index);
            // Nodes sit on one row at ROOT_Y, spaced 240 apart. Index 2, the beast human clone,
            // gets x = -880 + 240 * 2 = -400, cost 3, and the soldier pill node as its parent.
            nodes.add(ClanTreeNodeSpec.node(id, costs[index], FIRST_MOVE_X + MOVE_STEP_X * index, ROOT_Y, parent));
            parent = id;
        }
        return Collections.unmodifiableList(nodes);
    }

    /**
     * Passes each move id with its cast method reference to the caller's registry callback. The
     * ids must match those in requirements for the handlers to line up.
     */
    static void registerCasts(BiConsumer<String, JutsuCastHandler> register) {
        register.accept("inuzuka_clan_summon_akamaru", InuzukaClanJutsu::castSummon);
        register.accept("inuzuka_clan_akamaru_soldier_pill", InuzukaClanJutsu::castSoldierPill);
        register.accept("inuzuka_clan_beast_human_clone", InuzukaClanJutsu::castBeastHumanClone);
        register.accept("inuzuka_clan_fang_over_fang", InuzukaClanJutsu::castFangOverFang);
        register.accept("inuzuka_clan_four_legs", InuzukaClanJutsu::castFourLegs);
    }
}

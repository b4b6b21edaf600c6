/*
 * Defines the Lee clan's taijutsu moves, Eight Gates mode and its stage upgrades, and feeds them
 * to the progression system. Most numbers, unlock ids and the tree order come from LeeClanMath.
 * requirements() builds the move definitions, treeNodes() lays out a single chain of nodes from
 * LeeClanMath.UNLOCK_ORDER, and registerCasts() binds each castable id to its handler. Ids are
 * repeated as literals across these methods and LeeClanMath, so they must match.
 */
package net.mcreator.iceeramen.systems.progression;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BiConsumer;

import net.mcreator.iceeramen.systems.jutsu.LeeClanMath;
import net.mcreator.iceeramen.systems.jutsu.LeeClanTaijutsu;
import net.mcreator.iceeramen.systems.jutsu.LeeEightGatesSystem;

public final class LeeClanProgression {

    public static final String CLAN_ID = "lee";

    public static final String DISPLAY_NAME = "Lee";

    public static final String CLAN_UNLOCK_ID = "iceeramen:lee_clan";

    public static final String RELEASE_KEY = "lee_clan";

    public static final String CLUSTER = "lee_clan";

    public static final String EMBLEM = "textures/jutsu/lee/clan_emblem.png";

    public static final String ROOT_NODE_ID = "clan_root_lee";

    public static final int ROOT_X = -1120;

    /**
     * A different row from Kurenai's 1680, so the two clan trees do not overlap at the same
     * ROOT_X.
     */
    public static final int ROOT_Y = 3580;

    public static final int FIRST_MOVE_X = -880;

    public static final int MOVE_STEP_X = 240;

    /**
     * Shared label and source text, so every requirement below names the clan and the tree the
     * same way.
     */
    private static final String CLAN_LABEL = DISPLAY_NAME + " clan";

    private static final String SOURCE = "Lee clan tree";

    private LeeClanProgression() {
    }

    /**
     * Returns a list that cannot be modified. Entries are added in order: Leaf Hurricane, Weights
     * Off, Front Lotus, Eight Gates, the gate stage upgrades for levels 2 and 3, then Reverse
     * Lotus.
     */
    static List<JutsuRequirement> requirements() {
        List<JutsuRequirement> requirements = new ArrayList<>();
        requirements.add(move("lee_clan_leaf_hurricane", "Leaf Hurricane", LeeClanMath.LEAF_HURRICANE_UNLOCK_ID,
                40.0D, 200, "leaf_hurricane.png", "jutsu", "Mythic clan technique"));
        requirements.add(move("lee_clan_weights_off", "Weights Off", LeeClanMath.WEIGHTS_OFF_UNLOCK_ID,
                30.0D, 1800, "weights_off.png", "jutsu", "Mythic clan technique"));
        requirements.add(move("lee_clan_front_lotus", "Front Lotus", LeeClanMath.FRONT_LOTUS_UNLOCK_ID,
                70.0D, 600, "front_lotus.png", "jutsu", "Mythic clan technique"));
        // Eight Gates takes its chakra cost from gate level 1 and its cooldown from gate level 3,
        // and uses the "mode" slot type instead of "jutsu".
        requirements.add(move("lee_clan_eight_gates", "Eight Gates", LeeClanMath.GATE_OF_OPENING_UNLOCK_ID,
                LeeClanMath.gate(1).chakra, LeeClanMath.gate(3).cooldownTicks, "eight_gates.png",
                "mode", "Mythic clan mode"));
        // Stages 2 and 3 become passive-only entries with no slot, no chakra and no cooldown. Each
        // is gated by STAGE_UNLOCKS[level - 1], so indices 1 and 2 are read.
        for (int level = 2; level <= 3; level++) {
            LeeClanMath.Gate gate = LeeClanMath.gate(level);
            requirements.add(JutsuRequirement.builder(gate.statusId, gate.displayName)
                    .chakra(0.0D)
                    .selectedMove(gate.displayName)
                    .learnSource(SOURCE)
                    .unlockSource(SOURCE)
                    .visibilityUnlock(CLAN_UNLOCK_ID, CLAN_LABEL)
                    .useUnlock(CLAN_UNLOCK_ID, CLAN_LABEL)
                    .useUnlock(LeeClanMath.STAGE_UNLOCKS[level - 1], gate.displayName + " Unlock")
                    .category("clan")
                    .slotType("none")
                    .releaseKey(RELEASE_KEY)
                    .iconTexture(gate.icon)
                    .cooldownTicks(0)
                    .scalingStat("strength")
                    .tier("Mythic clan upgrade")
                    .passiveOnly()
                    .build());
        }
        requirements.add(move("lee_clan_reverse_lotus", "Reverse Lotus",
                LeeClanMath.REVERSE_LOTUS_UNLOCK_ID, 120.0D, 1500,
                "reverse_lotus.png", "jutsu", "Mythic clan technique"));
        return Collections.unmodifiableList(requirements);
    }

    /**
     * Unlike the Kurenai helper, slot type and tier are parameters here, and no stat gate is set;
     * only strength is used as the scaling stat.
     */
    private static JutsuRequirement move(String id, String name, String unlockId, double chakra,
            int cooldownTicks, String icon, String slotType, String tier) {
        return JutsuRequirement.builder(id, name)
                .chakra(chakra)
                .selectedMove(name)
                .learnSource(SOURCE)
                .unlockSource(SOURCE)
                .visibilityUnlock(CLAN_UNLOCK_ID, CLAN_LABEL)
                .useUnlock(CLAN_UNLOCK_ID, CLAN_LABEL)
                .useUnlock(unlockId, name + " Unlock")
                .category("clan")
                .slotType(slotType)
                .releaseKey(RELEASE_KEY)
                .iconTexture("textures/jutsu/lee/" + icon)
                .cooldownTicks(cooldownTicks)
                .scalingStat("strength")
                .tier(tier)
                .build();
    }

    /**
     * Builds a straight chain. Node i is placed at x = -880 + 240 * i; for example, index 2 lands
     * at -400. Its parent is the previous entry, and index 0 hangs off the clan root. JP_COSTS is
     * read at the same index, so it needs at least as many entries as UNLOCK_ORDER.
     */
    static List<ClanTreeNodeSpec> treeNodes() {
        List<ClanTreeNodeSpec> nodes = new ArrayList<>();
        String parent = ROOT_NODE_ID;
        for (int index = 0; index < LeeClanMath.UNLOCK_ORDER.length; index++) {
            String id = LeeClanMath.UNLOCK_ORDER[index];
            nodes.add(ClanTreeNodeSpec.node(id, LeeClanMath.JP_COSTS[index],
                    FIRST_MOVE_X + MOVE_STEP_X * index, ROOT_Y, parent));
            parent = id;
        }
        return Collections.unmodifiableList(nodes);
    }

    /**
     * Five ids get a handler. The gate stage upgrades have none, matching their passive-only
     * requirements, and Eight Gates is routed to the gates system's press handler instead of a
     * taijutsu cast.
     */
    static void registerCasts(BiConsumer<String, JutsuCastHandler> register) {
        register.accept("lee_clan_leaf_hurricane", LeeClanTaijutsu::castLeafHurricane);
        register.accept("lee_clan_weights_off", LeeClanTaijutsu::castWeightsOff);
        register.accept("lee_clan_front_lotus", LeeClanTaijutsu::castFrontLotus);
        register.accept("lee_clan_eight_gates", LeeEightGatesSystem::pressEightGates);
        register.accept("lee_clan_reverse_lotus", LeeClanTaijutsu::castReverseLotus);
    }
}

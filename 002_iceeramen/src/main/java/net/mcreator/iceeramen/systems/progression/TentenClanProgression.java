/*
 * Defines the Tenten clan's two-move branch as data. requirements() builds the jutsu requirement
 * for each move, treeNodes() places the matching tree nodes, and registerCasts() binds each move
 * id to its cast handler in TentenClanJutsu. All three methods use the same move ids, so renaming
 * an id in one method needs the same change in the other two. Each move is gated on the clan
 * unlock for visibility and use, and also on its own per-move unlock for use.
 */
package net.mcreator.iceeramen.systems.progression;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BiConsumer;

import net.mcreator.iceeramen.systems.jutsu.TentenClanJutsu;

public final class TentenClanProgression {
    public static final String CLAN_ID = "tenten";
    public static final String DISPLAY_NAME = "Tenten";
    /**
     * Resolves to "iceeramen:tenten_clan" and is passed as both the visibility unlock and a use
     * unlock for every move that move() builds.
     */
    public static final String CLAN_UNLOCK_ID = "iceeramen:" + CLAN_ID + "_clan";
    public static final String RELEASE_KEY = CLAN_ID + "_clan";
    public static final String CLUSTER = "tenten_clan";
    public static final String EMBLEM = "textures/jutsu/tenten/clan_emblem.png";
    public static final String ROOT_NODE_ID = "clan_root_" + CLAN_ID;
    public static final int ROOT_X = -1120;
    public static final int ROOT_Y = 1180;
    /**
     * Node x positions step right from FIRST_MOVE_X by MOVE_STEP_X, with both nodes on ROOT_Y.
     * Weapon Summoning sits at -880 and Twin Rising Dragons at -880 + 240 = -640.
     */
    public static final int FIRST_MOVE_X = -880;
    public static final int MOVE_STEP_X = 240;
    public static final String TIER = "Common clan technique";
    public static final String WEAPON_SCROLL_ICON = "textures/jutsu/tenten/weapon_scroll.png";
    public static final String TWIN_RISING_DRAGONS_ICON = "textures/jutsu/tenten/twin_rising_dragons.png";
    public static final int WEAPON_SCROLL_JP = 2;
    public static final int TWIN_RISING_DRAGONS_JP = 3;

    private TentenClanProgression() {
    }

    /**
     * Returns a read-only list in tree order, with chakra costs of 45 and 80 and cooldowns of 200
     * and 600 ticks.
     */
    static List<JutsuRequirement> requirements() {
        List<JutsuRequirement> requirements = new ArrayList<JutsuRequirement>();
        requirements.add(move("tenten_weapon_scroll", "Weapon Summoning",
                "iceeramen:tenten_weapon_scroll_unlock", 45.0D, 200, WEAPON_SCROLL_ICON));
        requirements.add(move("tenten_twin_rising_dragons", "Twin Rising Dragons",
                "iceeramen:tenten_twin_rising_dragons_unlock", 80.0D, 600, TWIN_RISING_DRAGONS_ICON));
        return Collections.unmodifiableList(requirements);
    }

    /**
     * useUnlock is called twice, once with the clan unlock and once with the move's own unlock id.
     * The move's display name is reused as its selected-move name and inside the unlock label.
     */
    private static JutsuRequirement move(String id, String name, String unlockId, double chakra,
            int cooldownTicks, String icon) {
        return JutsuRequirement.builder(id, name)
                .chakra(chakra)
                .selectedMove(name)
                .learnSource("Tenten clan tree")
                .unlockSource("Tenten clan tree")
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
        List<ClanTreeNodeSpec> nodes = new ArrayList<ClanTreeNodeSpec>();
        // The first move links to the clan root node and the second links to the first, forming
        // the chain root, Weapon Summoning, Twin Rising Dragons.
        nodes.add(ClanTreeNodeSpec.node("tenten_weapon_scroll", WEAPON_SCROLL_JP,
                FIRST_MOVE_X, ROOT_Y, ROOT_NODE_ID));
        nodes.add(ClanTreeNodeSpec.node("tenten_twin_rising_dragons", TWIN_RISING_DRAGONS_JP,
                FIRST_MOVE_X + MOVE_STEP_X, ROOT_Y, "tenten_weapon_scroll"));
        return Collections.unmodifiableList(nodes);
    }

    /**
     * Hands each move id and its method reference to the supplied callback. The ids must match
     * those used in requirements() and treeNodes().
     */
    static void registerCasts(BiConsumer<String, JutsuCastHandler> register) {
        register.accept("tenten_weapon_scroll", TentenClanJutsu::castWeaponScroll);
        register.accept("tenten_twin_rising_dragons", TentenClanJutsu::castTwinRisingDragons);
    }
}

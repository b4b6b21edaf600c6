/*
 * Declares the Tayuya clan's six moves: their acquisition order and JP costs, stat gates, jutsu
 * requirements, a linear clan-tree layout and cast handlers. MOVE_ORDER and JP_COSTS are parallel
 * arrays that jpCost and treeNodes index together, so a new move must be added at the same
 * position in both. requirements and registerCasts each list the same six ids separately.
 */
package net.mcreator.iceeramen.systems.progression;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BiConsumer;

import net.mcreator.iceeramen.systems.jutsu.TayuyaClanDoki;
import net.mcreator.iceeramen.systems.jutsu.TayuyaClanMath;
import net.mcreator.iceeramen.systems.jutsu.TayuyaClanSoundChains;

/** Tayuya clan tree: requirement IDs, costs, layout and cast handlers. */
public final class TayuyaClanProgression {
	public static final String CLAN_ID = "tayuya";
	public static final String DISPLAY_NAME = "Tayuya";
	public static final String CLAN_UNLOCK_ID = "iceeramen:" + CLAN_ID + "_clan";
	public static final String RELEASE_KEY = CLAN_ID + "_clan";
	public static final String CLUSTER = CLAN_ID + "_clan";
	public static final String EMBLEM = "textures/jutsu/" + CLAN_ID + "/clan_emblem.png";
	public static final String ROOT_NODE_ID = "clan_root_" + CLAN_ID;
	public static final int ROOT_X = -1120;
	public static final int ROOT_Y = 2940;
	public static final int FIRST_MOVE_X = -880;
	public static final int MOVE_STEP_X = 240;
	public static final String TIER = "Clan jutsu";

	/** Acquisition order of the clan moves; JP_COSTS follows the same order. */
	public static final List<String> MOVE_ORDER = Collections.unmodifiableList(Arrays.asList(
			"tayuya_clan_phantom_sound_chains", "tayuya_clan_summon_doki",
			"tayuya_clan_melody_club", "tayuya_clan_melody_claw",
			"tayuya_clan_melody_needle", "tayuya_clan_revolt_of_the_demon_world"));
	/**
	 * Holds one entry per MOVE_ORDER entry, and the costs add up to 20 JP.
	 */
	static final int[] JP_COSTS = {2, 3, 3, 3, 4, 5};

	public static final int SOUND_CHAINS_GENJUTSU_GATE = 15;
	public static final int SUMMON_GENJUTSU_GATE = 25;
	public static final int SUMMON_CHAKRA_GATE = 20;
	public static final int MELODY_CLUB_GENJUTSU_GATE = 30;
	public static final int MELODY_CLAW_GENJUTSU_GATE = 30;
	public static final int MELODY_NEEDLE_GENJUTSU_GATE = 35;
	public static final int REVOLT_GENJUTSU_GATE = 55;
	public static final int REVOLT_CHAKRA_GATE = 40;
	/**
	 * The text opens with JP_COSTS[5], the Revolt cost of 5.
	 */
	public static final String REVOLT_ACQUISITION_TEXT = JP_COSTS[5]
			+ " JP in the Tayuya clan tree, after Melody: Needle Doki; opens after clan chapter 4 "
			+ "(Finale, Ninth Movement) while you wear the full Cursed Seal Stage 2 set";

	private TayuyaClanProgression() {
	}

	/**
	 * Drops the "tayuya_clan_" prefix, so tayuya_clan_summon_doki maps to
	 * textures/jutsu/tayuya/summon_doki.png. Ids must carry that prefix, and an id shorter than
	 * the prefix throws.
	 */
	public static String icon(String id) {
		return "textures/jutsu/" + CLAN_ID + "/" + id.substring("tayuya_clan_".length()) + ".png";
	}

	/**
	 * Unknown ids cost 0; tayuya_clan_melody_claw sits at index 3 and costs 3.
	 */
	public static int jpCost(String id) {
		int index = MOVE_ORDER.indexOf(id);
		return index < 0 ? 0 : JP_COSTS[index];
	}

	/**
	 * The cooldown arguments passed to move are in ticks. Summoning and Revolt add a chakra gate
	 * on top of the genjutsu gate.
	 */
	static List<JutsuRequirement> requirements() {
		List<JutsuRequirement> result = new ArrayList<JutsuRequirement>();
		result.add(move("tayuya_clan_phantom_sound_chains", "Demonic Flute: Phantom Sound Chains", 60, 480)
				.stat("genjutsu", SOUND_CHAINS_GENJUTSU_GATE).build());
		result.add(move("tayuya_clan_summon_doki", "Summoning: Doki", 90, 200)
				.stat("genjutsu", SUMMON_GENJUTSU_GATE).stat("chakra", SUMMON_CHAKRA_GATE).build());
		result.add(move("tayuya_clan_melody_club", "Melody: Club Doki", 70, 480)
				.stat("genjutsu", MELODY_CLUB_GENJUTSU_GATE).build());
		result.add(move("tayuya_clan_melody_claw", "Melody: Claw Doki", 55, 360)
				.stat("genjutsu", MELODY_CLAW_GENJUTSU_GATE).build());
		result.add(move("tayuya_clan_melody_needle", "Melody: Needle Doki", 65, 520)
				.stat("genjutsu", MELODY_NEEDLE_GENJUTSU_GATE).build());
		result.add(move("tayuya_clan_revolt_of_the_demon_world", "Revolt of the Demon World", 200, 1800)
				.stat("genjutsu", REVOLT_GENJUTSU_GATE).stat("chakra", REVOLT_CHAKRA_GATE).build());
		return Collections.unmodifiableList(result);
	}

	/**
	 * Shared builder for every move. The clan unlock grants visibility, while use needs both the
	 * clan unlock and the move's own unlock. The display name also serves as the selected-move
	 * label, and genjutsu is the scaling stat.
	 */
	private static JutsuRequirement.Builder move(String id, String name, double chakra, int cooldown) {
		return JutsuRequirement.builder(id, name).chakra(chakra).selectedMove(name)
				.learnSource("Tayuya clan tree").unlockSource("Tayuya clan tree")
				.visibilityUnlock(CLAN_UNLOCK_ID, DISPLAY_NAME + " clan").useUnlock(CLAN_UNLOCK_ID,
						DISPLAY_NAME + " clan").useUnlock(TayuyaClanMath.unlockId(id), name + " Unlock")
				.category("clan").slotType("jutsu").releaseKey(RELEASE_KEY).iconTexture(icon(id))
				.cooldownTicks(cooldown).scalingStat("genjutsu").tier(TIER);
	}

	/**
	 * Chains each move under the previous one, starting from the clan root, on a single row at the
	 * root's y. X grows by 240 from -880, so the sixth move sits at 320.
	 */
	static List<ClanTreeNodeSpec> treeNodes() {
		List<ClanTreeNodeSpec> result = new ArrayList<ClanTreeNodeSpec>();
		String parent = ROOT_NODE_ID;
		for (int i = 0; i < MOVE_ORDER.size(); i++) {
			String id = MOVE_ORDER.get(i);
			result.add(ClanTreeNodeSpec.node(id, JP_COSTS[i], FIRST_MOVE_X + i * MOVE_STEP_X,
					ROOT_Y, parent));
			parent = id;
		}
		return Collections.unmodifiableList(result);
	}

	/**
	 * Summoning and Revolt have their own handlers, while the three Melody moves share one handler
	 * told apart by the Doki kind.
	 */
	static void registerCasts(BiConsumer<String, JutsuCastHandler> register) {
		register.accept("tayuya_clan_phantom_sound_chains", TayuyaClanSoundChains::cast);
		register.accept("tayuya_clan_summon_doki", TayuyaClanDoki::castSummonFromSlot);
		register.accept("tayuya_clan_melody_club", context ->
				TayuyaClanDoki.castMelodyFromSlot(context, TayuyaClanMath.DokiKind.CLUB));
		register.accept("tayuya_clan_melody_claw", context ->
				TayuyaClanDoki.castMelodyFromSlot(context, TayuyaClanMath.DokiKind.CLAW));
		register.accept("tayuya_clan_melody_needle", context ->
				TayuyaClanDoki.castMelodyFromSlot(context, TayuyaClanMath.DokiKind.NEEDLE));
		register.accept("tayuya_clan_revolt_of_the_demon_world", TayuyaClanDoki::castRevoltFromSlot);
	}
}

/*
 * Holds the latest tutorial snapshot sent to the client as NBT and answers UI gating questions
 * from it. acceptSnapshot validates every required boolean, string and numeric field plus the
 * stage name before replacing the stored tag, and clearSnapshot resets it to an empty tag. While
 * no snapshot is held, the getters return false, 0 or "". Once one is present, they throw
 * IllegalStateException for a missing or mistyped field. The locks on hub tabs, hub closing, the
 * vanilla inventory and DNA actions apply only while the tutorial is active, keyed by the stage
 * string.
 */
package net.mcreator.iceeramen.systems.progression;

import net.minecraft.nbt.CompoundNBT;

@net.minecraftforge.api.distmarker.OnlyIn(net.minecraftforge.api.distmarker.Dist.CLIENT)
public final class ShinobiTutorialClientState {
	private static final String SINGLE_PLAYER_FINAL_PROMO = "single_player_final_promo";
	/**
	 * These are NBT tag type ids used by the field checks. 99 matches any numeric type, so
	 * version, tab_mask and unidentified_dna may be stored as any number tag.
	 */
	private static final int TAG_BYTE = 1;
	private static final int TAG_STRING = 8;
	private static final int TAG_ANY_NUMERIC = 99;
	private static final String[] REQUIRED_BOOLEAN_FIELDS = {
			"completed", "active", "dna_granted", "dna_identify_started", "mission_completed",
			"mission_retry_pending", "first_jutsu_assigned", "chakra_filled_on_start",
			"chakra_filled_on_complete", "chakra_jump_completed", "chakra_jump_refilled_before_mission",
			"substitution_completed", "substitution_cooldown_cleared", "clan_roll_started",
			"starter_nature_done", "pending_roll_active", "mission_retry_requires_village"
	};
	private static final String[] REQUIRED_STRING_FIELDS = {
			"stage", "expected_tab", "expected_tab_label", "current_clan", "first_jutsu_id", "first_jutsu_label"
	};
	private static final String[] REQUIRED_NUMERIC_FIELDS = { "version", "tab_mask", "unidentified_dna" };

	/**
	 * An empty tag means no snapshot. Validation rejects any tag that lacks the required fields,
	 * so the stored tag is empty only at start or after clearSnapshot.
	 */
	private static CompoundNBT snapshot = new CompoundNBT();
	private static long lastUpdatedMs;

	private ShinobiTutorialClientState() {
	}

	public static void acceptSnapshot(CompoundNBT incoming) {
		if (incoming == null)
			throw new IllegalArgumentException("Shinobi tutorial client snapshot cannot be null.");
		// Validation runs before assignment, so a rejected snapshot throws and leaves the previous
		// snapshot and its timestamp in place.
		validateSnapshot(incoming);
		snapshot = incoming.func_74737_b();
		lastUpdatedMs = System.currentTimeMillis();
	}

	public static void clearSnapshot() {
		snapshot = new CompoundNBT();
		lastUpdatedMs = 0L;
	}

	public static long getLastUpdatedMs() {
		return lastUpdatedMs;
	}

	public static CompoundNBT getSnapshotCopy() {
		return snapshot.func_74737_b();
	}

	public static boolean isActive() {
		// The completed flag overrides active, so a snapshot with both set is not active.
		return getBoolean("active") && !getBoolean("completed");
	}

	public static boolean isCompleted() {
		return getBoolean("completed");
	}

	public static String getStage() {
		return getString("stage");
	}

	public static boolean isStage(String stage) {
		return stage != null && stage.equals(getStage());
	}

	public static String getExpectedHubTab() {
		return getString("expected_tab");
	}

	public static String getExpectedHubTabLabel() {
		return getString("expected_tab_label");
	}

	public static boolean getBoolean(String key) {
		if (!hasSnapshot())
			return false;
		requireBooleanField(snapshot, key, "shinobi tutorial client snapshot");
		return snapshot.func_74767_n(key);
	}

	public static boolean usesSinglePlayerFinalPromo() {
		// The promo flag is optional, so its absence reads as false instead of throwing as
		// getBoolean would.
		if (!hasSnapshot() || !snapshot.func_74764_b(SINGLE_PLAYER_FINAL_PROMO))
			return false;
		requireBooleanField(snapshot, SINGLE_PLAYER_FINAL_PROMO, "shinobi tutorial client snapshot");
		return snapshot.func_74767_n(SINGLE_PLAYER_FINAL_PROMO);
	}

	public static int getInt(String key) {
		if (!hasSnapshot())
			return 0;
		requireNumericField(snapshot, key, "shinobi tutorial client snapshot");
		return snapshot.func_74762_e(key);
	}

	public static String getString(String key) {
		if (!hasSnapshot())
			return "";
		requireStringField(snapshot, key, "shinobi tutorial client snapshot");
		return snapshot.func_74779_i(key);
	}

	public static boolean locksHub() {
		if (!isActive())
			return false;
		String stage = getStage();
		// Only these four stages lock the hub. WAIT_VILLAGE and PRESS_E do not lock it, though
		// they still block the vanilla inventory.
		return "HUB_TABS".equals(stage) || "DNA_ROLL".equals(stage)
				|| "ASSIGN_FIRST_JUTSU".equals(stage) || "CLOSE_HUB".equals(stage);
	}

	public static boolean canSelectHubTab(String tabKey, String activeTabKey) {
		if (!locksHub())
			return true;
		String stage = getStage();
		// For example, in HUB_TABS with expected_tab "dna", moving from "jutsu" to "dna" is
		// allowed, while re-selecting the tab already open or picking any other tab is refused.
		if ("HUB_TABS".equals(stage))
			return tabKey != null && tabKey.equals(getExpectedHubTab()) && !tabKey.equals(activeTabKey);
		if ("DNA_ROLL".equals(stage))
			return "dna".equals(tabKey) && !"dna".equals(activeTabKey);
		if ("ASSIGN_FIRST_JUTSU".equals(stage))
			return "jutsu".equals(tabKey) && !"jutsu".equals(activeTabKey);
		// CLOSE_HUB is the remaining locking stage, where no tab may be selected and canCloseHub
		// is the only way forward.
		return false;
	}

	public static boolean canCloseHub() {
		return !isActive() || "CLOSE_HUB".equals(getStage());
	}

	public static boolean canOpenVanillaInventory() {
		if (!isActive())
			return true;
		String stage = getStage();
		return !"WAIT_VILLAGE".equals(stage) && !"PRESS_E".equals(stage) && !"HUB_TABS".equals(stage)
				&& !"DNA_ROLL".equals(stage) && !"ASSIGN_FIRST_JUTSU".equals(stage)
				&& !"CLOSE_HUB".equals(stage);
	}

	public static boolean canUseDnaAction(String action) {
		if (!isActive())
			return true;
		// Outside the tutorial any action passes. While it is active, DNA actions are possible
		// only in DNA_ROLL.
		if (!"DNA_ROLL".equals(getStage()))
			return false;
		// Rolling is refused once the starter nature is done or while a roll is still pending.
		if ("roll_nature".equals(action))
			return !getBoolean("starter_nature_done") && !getBoolean("pending_roll_active");
		if ("identify_dna".equals(action))
			return false;
		return false;
	}

	private static boolean hasSnapshot() {
		return !snapshot.isEmpty();
	}

	private static void validateSnapshot(CompoundNBT incoming) {
		requireBooleanFields(incoming, "shinobi tutorial client snapshot", REQUIRED_BOOLEAN_FIELDS);
		requireStringFields(incoming, "shinobi tutorial client snapshot", REQUIRED_STRING_FIELDS);
		requireNumericFields(incoming, "shinobi tutorial client snapshot", REQUIRED_NUMERIC_FIELDS);
		if (incoming.func_74764_b(SINGLE_PLAYER_FINAL_PROMO))
			requireBooleanField(incoming, SINGLE_PLAYER_FINAL_PROMO,
					"shinobi tutorial client snapshot");
		// The stage is read only after requireStringFields has confirmed it is a string. A blank
		// or unlisted stage name rejects the whole snapshot.
		validateStage(incoming.func_74779_i("stage"));
	}

	private static void validateStage(String stage) {
		if (stage == null || stage.trim().isEmpty())
			throw new IllegalStateException("Shinobi tutorial client snapshot is missing stage.");
		if ("WAIT_VILLAGE".equals(stage)
				|| "PRESS_E".equals(stage)
				|| "HUB_TABS".equals(stage)
				|| "DNA_ROLL".equals(stage)
				|| "ASSIGN_FIRST_JUTSU".equals(stage)
				|| "CLOSE_HUB".equals(stage)
				|| "VANILLA_INVENTORY".equals(stage)
				|| "PRESS_B".equals(stage)
				|| "CHAKRA_JUMP".equals(stage)
				|| "SUBSTITUTION".equals(stage)
				|| "TUTORIAL_MISSION".equals(stage)
				|| "CLAN_ROLL".equals(stage)
				|| "FINAL_LORE".equals(stage)
				|| "COMPLETE".equals(stage))
			return;
		throw new IllegalStateException("Shinobi tutorial client snapshot references unknown stage '"
				+ stage + "'.");
	}

	private static void requireBooleanFields(CompoundNBT tag, String source, String[] keys) {
		for (String key : keys)
			requireBooleanField(tag, key, source);
	}

	private static void requireStringFields(CompoundNBT tag, String source, String[] keys) {
		for (String key : keys)
			requireStringField(tag, key, source);
	}

	private static void requireNumericFields(CompoundNBT tag, String source, String[] keys) {
		for (String key : keys)
			requireNumericField(tag, key, source);
	}

	private static void requireBooleanField(CompoundNBT tag, String key, String source) {
		if (!tag.func_150297_b(key, TAG_BYTE))
			throw new IllegalStateException(source + " is missing boolean field '" + key + "'.");
	}

	private static void requireStringField(CompoundNBT tag, String key, String source) {
		if (!tag.func_150297_b(key, TAG_STRING))
			throw new IllegalStateException(source + " is missing string field '" + key + "'.");
	}

	private static void requireNumericField(CompoundNBT tag, String key, String source) {
		if (!tag.func_150297_b(key, TAG_ANY_NUMERIC))
			throw new IllegalStateException(source + " is missing numeric field '" + key + "'.");
	}
}

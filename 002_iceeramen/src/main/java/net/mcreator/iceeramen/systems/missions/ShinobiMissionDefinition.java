/*
 * Holds one mission's fixed data (id, texts, objective type, tier, template id, target count,
 * rewards, repeat flag and a ShinobiMissionCriteria) and derives its category, required level and
 * display strings from it. The category checks combine the objective type with the criteria, so a
 * mission can count as PvP or village PvP through either one. getRequiredTier consults
 * ShinobiNpcTemplateRegistry for KILL_TEMPLATE missions, and both the level checks and the text
 * helpers build on that tier. toNbt nests the criteria tag under "criteria", and fromNbt rebuilds
 * through the full constructor so that loaded values are clamped the same way.
 */
package net.mcreator.iceeramen.systems.missions;

import net.minecraft.nbt.CompoundNBT;

public final class ShinobiMissionDefinition {
	/**
	 * Upper bound that the constructor applies to rewardJp.
	 */
	public static final double MAX_REWARD_JP = 4.0D;

	public enum ObjectiveType {
		KILL_TIER,
		KILL_TEMPLATE,
		DEFEAT_BOSS,
		DAILY_KILL,
		PVP_ARENA_WIN,
		PVP_OPEN_WORLD_VILLAGE_KILL,
		CRITERIA_KILL
	}

	private final String id;
	private final String title;
	private final String description;
	private final ObjectiveType objectiveType;
	private final ShinobiRankTier tier;
	private final String templateId;
	private final int targetCount;
	private final double rewardXp;
	private final double rewardJp;
	private final double rewardBuildPoints;
	private final boolean repeatable;
	private final ShinobiMissionCriteria criteria;

	/**
	 * Uses ShinobiMissionCriteria.none(), so only the objective type decides which category checks
	 * pass.
	 */
	public ShinobiMissionDefinition(String id, String title, String description, ObjectiveType objectiveType, ShinobiRankTier tier, String templateId, int targetCount, double rewardXp, double rewardJp, double rewardBuildPoints, boolean repeatable) {
		this(id, title, description, objectiveType, tier, templateId, targetCount, rewardXp, rewardJp, rewardBuildPoints, repeatable, ShinobiMissionCriteria.none());
	}

	/**
	 * Clamps the inputs: targetCount to at least 1, XP and build points to at least 0, and JP into
	 * the range 0 to MAX_REWARD_JP (7.5 becomes 4.0, and -1 becomes 0). A null templateId becomes
	 * "" and null criteria become none(). The id, texts, objective type and tier are kept exactly
	 * as passed, so they may be null.
	 */
	public ShinobiMissionDefinition(String id, String title, String description, ObjectiveType objectiveType, ShinobiRankTier tier, String templateId, int targetCount, double rewardXp, double rewardJp, double rewardBuildPoints, boolean repeatable, ShinobiMissionCriteria criteria) {
		this.id = id;
		this.title = title;
		this.description = description;
		this.objectiveType = objectiveType;
		this.tier = tier;
		this.templateId = templateId == null ? "" : templateId;
		this.targetCount = Math.max(1, targetCount);
		this.rewardXp = Math.max(0.0D, rewardXp);
		this.rewardJp = Math.min(MAX_REWARD_JP, Math.max(0.0D, rewardJp));
		this.rewardBuildPoints = Math.max(0.0D, rewardBuildPoints);
		this.repeatable = repeatable;
		this.criteria = criteria == null ? ShinobiMissionCriteria.none() : criteria;
	}

	public String getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	public String getDescription() {
		return description;
	}

	public ObjectiveType getObjectiveType() {
		return objectiveType;
	}

	public ShinobiRankTier getTier() {
		return tier;
	}

	public String getTemplateId() {
		return templateId;
	}

	public int getTargetCount() {
		return targetCount;
	}

	public double getRewardXp() {
		return rewardXp;
	}

	public double getRewardJp() {
		return rewardJp;
	}

	public double getRewardBuildPoints() {
		return rewardBuildPoints;
	}

	public boolean isRepeatable() {
		return repeatable;
	}

	public ShinobiMissionCriteria getCriteria() {
		return criteria;
	}

	public boolean isDynamic() {
		return criteria.isDynamic();
	}

	/**
	 * True for CRITERIA_KILL, and also for any other objective whose criteria have at least one
	 * rule.
	 */
	public boolean isCriteriaMission() {
		return objectiveType == ObjectiveType.CRITERIA_KILL || criteria.hasRules();
	}

	/**
	 * Requires both the repeatable flag and DAILY_KILL. A non-repeatable DAILY_KILL is therefore
	 * not daily, and it counts as a normal offer unless it is PvP.
	 */
	public boolean isDaily() {
		return repeatable && objectiveType == ObjectiveType.DAILY_KILL;
	}

	public boolean isPvp() {
		return criteria.isPvp()
				|| objectiveType == ObjectiveType.PVP_ARENA_WIN
				|| objectiveType == ObjectiveType.PVP_OPEN_WORLD_VILLAGE_KILL;
	}

	public boolean isArenaPvp() {
		return criteria.isArenaPvp() || objectiveType == ObjectiveType.PVP_ARENA_WIN;
	}

	public boolean isOpenWorldVillagePvp() {
		return objectiveType == ObjectiveType.PVP_OPEN_WORLD_VILLAGE_KILL
				|| criteria.getAreaKind() == ShinobiMissionCriteria.AreaKind.VILLAGE_PVP_RADIUS;
	}

	/**
	 * A village set in the criteria wins. Otherwise, a village PvP mission reuses templateId as
	 * the village name, and any other mission returns "".
	 */
	public String getTargetVillage() {
		if (!criteria.getVillage().isEmpty()) {
			return criteria.getVillage();
		}
		return isOpenWorldVillagePvp() ? templateId : "";
	}

	public boolean isNormalOffer() {
		return !isDaily() && !isPvp();
	}

	/**
	 * For KILL_TEMPLATE, the registered template's tier overrides the stored tier. If the template
	 * is not found, or for any other objective, the stored tier is used, with D when it is null.
	 */
	public ShinobiRankTier getRequiredTier() {
		if (objectiveType == ObjectiveType.KILL_TEMPLATE) {
			ShinobiNpcTemplate template = ShinobiNpcTemplateRegistry.get(templateId);
			if (template != null) {
				return template.getTier();
			}
		}
		return tier == null ? ShinobiRankTier.D : tier;
	}

	/**
	 * Starts from the tier minimum, raises it to a positive override, and applies a floor of 6 for
	 * PvP. For example, a tier minimum of 3 with no override on a PvP mission gives 6, and the
	 * same mission with an override of 10 gives 10.
	 */
	public int getRequiredMinLevel() {
		int required = getRequiredTier().getMinLevel();
		if (criteria.getMinLevelOverride() > 0) {
			required = Math.max(required, criteria.getMinLevelOverride());
		}
		return isPvp() ? Math.max(6, required) : required;
	}

	/**
	 * Shows only the tier's range, ignoring the override and the PvP floor, so it can disagree
	 * with getRequiredMinLevel.
	 */
	public String getLevelRangeText() {
		ShinobiRankTier requiredTier = getRequiredTier();
		return "Lv " + requiredTier.getMinLevel() + "-" + requiredTier.getMaxLevel();
	}

	public String getLevelLockText() {
		ShinobiRankTier requiredTier = getRequiredTier();
		return "Requires Lv " + getRequiredMinLevel() + " | " + requiredTier.getDisplayName() + ": Lv " + requiredTier.getMinLevel() + "-" + requiredTier.getMaxLevel();
	}

	/**
	 * Amounts are truncated to int, and each part is listed only if it is positive. For example,
	 * XP 150.9, JP 2 and build points 1 give "150 XP, 2 JP, 1 Stat Point".
	 */
	public String getRewardText() {
		StringBuilder builder = new StringBuilder();
		if (rewardXp > 0.0D) {
			builder.append((int) rewardXp).append(" XP");
		}
		if (rewardJp > 0.0D) {
			appendReward(builder, (int) rewardJp + " JP");
		}
		if (rewardBuildPoints > 0.0D) {
			appendReward(builder, (int) rewardBuildPoints + " Stat Point" + ((int) rewardBuildPoints == 1 ? "" : "s"));
		}
		return builder.length() == 0 ? "No reward" : builder.toString();
	}

	/**
	 * Adds the ", " separator only when something was already written, so the first item has no
	 * leading comma.
	 */
	private static void appendReward(StringBuilder builder, String text) {
		if (builder.length() > 0) {
			builder.append(", ");
		}
		builder.append(text);
	}

	/**
	 * A null tier is saved under D's name, which matches what getRequiredTier would use for it.
	 */
	public CompoundNBT toNbt() {
		CompoundNBT tag = new CompoundNBT();
		tag.func_74778_a("id", id);
		tag.func_74778_a("title", title);
		tag.func_74778_a("description", description);
		tag.func_74778_a("objectiveType", objectiveType.name());
		tag.func_74778_a("tier", tier == null ? ShinobiRankTier.D.name() : tier.name());
		tag.func_74778_a("templateId", templateId);
		tag.func_74768_a("targetCount", targetCount);
		tag.func_74780_a("rewardXp", rewardXp);
		tag.func_74780_a("rewardJp", rewardJp);
		tag.func_74780_a("rewardBuildPoints", rewardBuildPoints);
		tag.func_74757_a("repeatable", repeatable);
		tag.func_218657_a("criteria", criteria.toNbt());
		return tag;
	}

	/**
	 * Returns null for a null or empty tag, whereas the criteria loader returns none() in that
	 * case. Callers must therefore check for null.
	 */
	public static ShinobiMissionDefinition fromNbt(CompoundNBT tag) {
		if (tag == null || tag.isEmpty()) {
			return null;
		}
		ObjectiveType objectiveType = parseObjectiveType(tag.func_74779_i("objectiveType"));
		ShinobiRankTier tier = ShinobiRankTier.byName(tag.func_74779_i("tier"));
		return new ShinobiMissionDefinition(
				tag.func_74779_i("id"),
				tag.func_74779_i("title"),
				tag.func_74779_i("description"),
				objectiveType,
				tier,
				tag.func_74779_i("templateId"),
				tag.func_74762_e("targetCount"),
				tag.func_74769_h("rewardXp"),
				tag.func_74769_h("rewardJp"),
				tag.func_74769_h("rewardBuildPoints"),
				tag.func_74767_n("repeatable"),
				ShinobiMissionCriteria.fromNbt(tag.func_74775_l("criteria"))
		);
	}

	/**
	 * A missing or unknown type falls back to CRITERIA_KILL, which makes isCriteriaMission true
	 * for that definition.
	 */
	private static ObjectiveType parseObjectiveType(String value) {
		if (value == null || value.isEmpty()) {
			return ObjectiveType.CRITERIA_KILL;
		}
		try {
			return ObjectiveType.valueOf(value);
		} catch (IllegalArgumentException ex) {
			return ObjectiveType.CRITERIA_KILL;
		}
	}
}

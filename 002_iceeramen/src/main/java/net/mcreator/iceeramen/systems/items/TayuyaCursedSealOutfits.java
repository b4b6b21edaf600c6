package net.mcreator.iceeramen.systems.items;

import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.mcreator.iceeramen.IceeramenModElements;
import net.mcreator.iceeramen.systems.progression.ShinobiRollRarity;
import net.minecraft.entity.Entity;
import net.minecraft.inventory.EquipmentSlotType;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.util.ResourceLocation;

/**
 * Tayuya Cursed Seal outfits: two stage sets (head, chest and legs) sharing the
 * Tayuya outfit geometry. A full set grants +10/+20 max health and +20%/+30%
 * Tayuya clan damage for stage 1/2.
 */
@IceeramenModElements.ModElement.Tag
public final class TayuyaCursedSealOutfits extends IceeramenModElements.ModElement {

	public static final String OUTFIT = "outfit_sound_tayuya";
	/** Seal stage I and II sets. */
	public static final String STAGE_ONE = OUTFIT + "_seal1";
	public static final String STAGE_TWO = OUTFIT + "_seal2";

	/** Sets by stage: index 0 is stage 1. */
	private static final String[] SETS = {STAGE_ONE, STAGE_TWO};

	/** Requirement tags prefixed with this id grant Tayuya clan damage. */
	public static final String CLAN_REQUIREMENT_PREFIX = "tayuya_clan_";

	private static final EquipmentSlotType[] SLOTS = {EquipmentSlotType.HEAD, EquipmentSlotType.CHEST, EquipmentSlotType.LEGS};

	/** Entry i is Tayuya seal stage i + 1; built once with the class. */
	private static final StoryOutfitSets.Entry[] ENTRIES = {entryFor(1), entryFor(2)};

	public TayuyaCursedSealOutfits(IceeramenModElements elements) {
		super(elements, 9926);
	}

	@Override
	public void initElements() {
		// Loops over both stages and all three slots, giving six armor items in total.
		for (int stage = 1; stage <= SETS.length; stage++) {
			StoryOutfitSets.Entry entry = entry(stage);
			for (EquipmentSlotType slot : SLOTS) {
				String id = ShinobiOutfitArmorItems.itemId(SETS[stage - 1], slot);
				// Each supplier captures its own id, slot and entry. The item is only constructed
				// when the supplier is invoked.
				elements.items.add((Supplier<Item>) () -> new StoryOutfitArmorItem(id, slot, entry));
			}
		}
	}

	private static StoryOutfitSets.Entry entryFor(int stage) {
		// The rig is OUTFIT, so both stages share one geometry while the set ids stay distinct.
		// These entries bypass add() and never enter the StoryOutfitSets registry.
		return new StoryOutfitSets.Entry(SETS[stage - 1], OUTFIT, stage, "Tayuya Seal " + stage, "sound",
				rarity(stage), "genjutsu", StoryOutfitSets.SetBonus.CURSED_SEAL, "dungeon_tayuya", null);
	}

	public static StoryOutfitSets.Entry entry(int stage) {
		// Only stages 1 and 2 exist. Zero or negative stages throw here, unlike the bonus helpers,
		// which return 0 for them.
		if (stage < 1 || stage > ENTRIES.length) {
			throw new IllegalArgumentException("No Cursed Seal stage " + stage);
		}
		return ENTRIES[stage - 1];
	}

	/** Stage 2 is mythic, stage 1 legendary. */
	public static ShinobiRollRarity rarity(int stage) {
		// Any stage other than 2 or higher, including 0 and negatives, reports LEGENDARY.
		return stage >= 2 ? ShinobiRollRarity.MYTHIC : ShinobiRollRarity.LEGENDARY;
	}

	/** Full-set max health bonus by stage. */
	public static double maxHealthBonus(int stage) {
		// Stage 0 or below gives no bonus.
		return stage >= 2 ? 20 : stage == 1 ? 10 : 0;
	}

	/** Extra Tayuya clan damage fraction by stage. */
	public static double tayuyaBonus(int stage) {
		return stage >= 2 ? 0.30 : stage == 1 ? 0.20 : 0.0;
	}

	public static boolean isClanRequirement(@Nullable String requirementId) {
		return requirementId != null && requirementId.startsWith(CLAN_REQUIREMENT_PREFIX);
	}

	/** Damage multiplier for a jutsu with the given requirement at the given seal stage. */
	public static double clanDamageMultiplier(int stage, @Nullable String requirementId) {
		// Stage 0 or a non-clan requirement leaves damage unchanged. Example: a clan jutsu at
		// stage 2 gives 1.30.
		return stage > 0 && isClanRequirement(requirementId) ? 1.0 + tayuyaBonus(stage) : 1.0;
	}

	/** Tooltip line for the full-set bonus at the given stage. */
	public static String setBonusDescription(int stage) {
		// Example: stage 1 reads "+10 max health, +20% Tayuya clan damage".
		return "+" + (int) maxHealthBonus(stage) + " max health, +"
				+ Math.round(tayuyaBonus(stage) * 100) + "% Tayuya clan damage";
	}

	/** Seal stage of a fully matched set, else 0. */
	public static int setStage(@Nullable StoryOutfitSets.Entry head, @Nullable StoryOutfitSets.Entry chest,
			@Nullable StoryOutfitSets.Entry legs) {
		StoryOutfitSets.Entry set = StoryOutfitBonuses.fullSet(head, chest, legs);
		return set == null ? 0 : set.sealStage();
	}

	/** All Cursed Seal outfit item ids. */
	public static String[] itemIds() {
		// Produces 2 sets × 3 slots = 6 ids, grouped by set and then by slot.
		String[] ids = new String[SETS.length * SLOTS.length];
		int i = 0;
		for (String set : SETS) {
			for (EquipmentSlotType slot : SLOTS) {
				ids[i++] = ShinobiOutfitArmorItems.itemId(set, slot);
			}
		}
		return ids;
	}

	/** Seal stage (1-2) of a Cursed Seal outfit item path, else 0. */
	public static int level(@Nullable String path) {
		if (path == null) {
			return 0;
		}
		for (int stage = 1; stage <= SETS.length; stage++) {
			String set = SETS[stage - 1];
			// Only these three exact suffixes count. Any other path, including one with an extra
			// suffix, returns 0.
			if (path.equals(set + "_hat") || path.equals(set + "_chest") || path.equals(set + "_pants")) {
				return stage;
			}
		}
		return 0;
	}

	/** Seal stage (1-2) an item stack represents, else 0. */
	public static int level(@Nullable ItemStack stack) {
		// A null or empty stack counts as no seal.
		if (stack == null || stack.func_190926_b()) {
			return 0;
		}
		ResourceLocation id = stack.func_77973_b().getRegistryName();
		// Only items registered in the iceeramen namespace are considered. Their registry path is
		// then matched by level(String).
		return id != null && "iceeramen".equals(id.func_110624_b()) ? level(id.func_110623_a()) : 0;
	}

	/** Seal stage an entity's full worn armor set grants, else 0. */
	public static int wornSetStage(@Nullable Entity entity) {
		StoryOutfitSets.Entry set = StoryOutfitBonuses.activeSet(entity);
		return set == null ? 0 : set.sealStage();
	}

	/** Shared outfit geometry for Cursed Seal pieces, else null. */
	@Nullable
	public static String geometry(@Nullable String path) {
		// Any valid Cursed Seal piece of either stage maps to the one shared Tayuya geometry.
		return level(path) > 0 ? OUTFIT : null;
	}
}

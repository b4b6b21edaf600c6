package net.mcreator.iceeramen.systems.progression;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import net.mcreator.iceeramen.systems.items.ShinobiOutfitArmorItems;
import net.mcreator.iceeramen.systems.jutsu.SageModeSystem;
import net.mcreator.iceeramen.systems.weapons.HalloweenWeapon;
import net.minecraft.item.Item;
import net.minecraft.item.Items;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.nbt.ListNBT;
import net.minecraft.util.ResourceLocation;
import net.minecraftforge.registries.ForgeRegistries;

public final class ShinobiRollService {

	private static final List<ClanDefinition> RINNEGAN_CLANS = createRinneganClanTable();
	private static ListNBT createRarityOddsSnapshot(List<? extends RollDefinition> table) {
		ListNBT list = new ListNBT();
		if (table == null || table.isEmpty()) {
			return list;
		}
		ShinobiRollRarity[] order = {ShinobiRollRarity.COMMON, ShinobiRollRarity.UNCOMMON, ShinobiRollRarity.RARE, ShinobiRollRarity.EPIC,
				ShinobiRollRarity.LEGENDARY, ShinobiRollRarity.MYTHIC, ShinobiRollRarity.UNIQUE};
		for (ShinobiRollRarity rarity : order) {
			double percent = 0.0D;
			for (RollDefinition entry : table) {
				if (entry.getRarity() == rarity) {
					percent += entry.getChancePercent();
				}
			}
			// Rarities with no entries in the table sum to 0 and get no row. A rarity missing from
			// the order array never gets a row, whatever the table holds.
			if (percent > 0.0001D) {
				CompoundNBT tag = new CompoundNBT();
				tag.func_74778_a("rarity", rarity.getDisplayName());
				// A rarity whose entries sum to within 0.0001 of 100 is stored as exactly 100, so
				// 33.3333 + 33.3333 + 33.3334 shows as 100 rather than 99.99999…
				tag.func_74780_a("chance_percent", samePercent(percent, 100.0D) ? 100.0D : percent);
				tag.func_74778_a("contents", joinRarityContents(table, rarity));
				list.add(tag);
			}
		}
		return list;
	}
	private static String joinRarityContents(List<? extends RollDefinition> table, ShinobiRollRarity rarity) {
		StringBuilder contents = new StringBuilder();
		for (RollDefinition entry : table) {
			if (entry.getRarity() != rarity)
				continue;
			if (contents.length() > 0)
				contents.append(", ");
			contents.append(entry.getDisplayName());
			// Only a clan entry with id "senju" gets the extra "Yamato" name after it in the
			// contents text. No other entry type gets it, even one with the same id.
			if (entry instanceof ClanDefinition && "senju".equals(entry.getId()))
				contents.append(", Yamato");
		}
		return contents.toString();
	}
	private static NatureDefinition getNatureDefinition(String natureId) {
		if (natureId == null) {
			return null;
		}
		for (NatureDefinition nature : NATURES) {
			if (nature.getId().equals(natureId)) {
				return nature;
			}
		}
		return null;
	}
	private static ClanDefinition getClanDefinition(String clanId) {
		if (clanId == null) {
			return null;
		}
		for (ClanDefinition clan : CLANS) {
			if (clan.getId().equals(clanId)) {
				return clan;
			}
		}
		// CLANS is searched first, so if an id appears in both tables the CLANS entry is returned.
		for (ClanDefinition clan : RINNEGAN_CLANS) {
			if (clan.getId().equals(clanId)) {
				return clan;
			}
		}
		return null;
	}
	private static SwordDefinition getSwordDefinition(String swordId) {
		if (swordId == null) {
			return null;
		}
		for (SwordDefinition sword : SWORDS) {
			if (sword.getId().equals(swordId)) {
				return sword;
			}
		}
		return null;
	}
	private static SageModeRollDefinition getSageModeDefinition(String requirementId) {
		if (requirementId == null) {
			return null;
		}
		for (SageModeRollDefinition definition : SAGE_MODES) {
			if (definition.getId().equals(requirementId)) {
				return definition;
			}
		}
		return null;
	}
	private static NatureDefinition requireNatureDefinition(String natureId, String source) {
		NatureDefinition nature = getNatureDefinition(natureId);
		if (nature == null) {
			throw new IllegalStateException(source + " references unknown nature result_id " + natureId + ".");
		}
		return nature;
	}
	private static DnaDefinition requireDnaDefinition(String dnaId, String source) {
		DnaDefinition dna = getDnaDefinition(dnaId);
		if (dna == null) {
			throw new IllegalStateException(source + " references unknown DNA result_id " + dnaId + ".");
		}
		return dna;
	}
	private static ClanDefinition requireClanDefinition(String clanId, String source) {
		ClanDefinition clan = getClanDefinition(clanId);
		if (clan == null) {
			throw new IllegalStateException(source + " references unknown clan result_id " + clanId + ".");
		}
		return clan;
	}
	public static OutfitDefinition getOutfitDefinition(String outfitId) {
		if (outfitId == null) {
			return null;
		}
		for (OutfitDefinition outfit : OUTFITS) {
			if (outfit.getId().equals(outfitId)) {
				return outfit;
			}
		}
		return null;
	}
	private static OutfitDefinition requireOutfitDefinition(String outfitId, String source) {
		OutfitDefinition outfit = getOutfitDefinition(outfitId);
		if (outfit == null) {
			throw new IllegalStateException(source + " references unknown outfit result_id " + outfitId + ".");
		}
		return outfit;
	}
	private static void validateOutfitTable() {
		Set<String> rolled = new HashSet<>();
		for (OutfitDefinition outfit : OUTFITS) {
			// Duplicates are checked before the set comparison, because a set built from a list
			// with a repeated id could still equal the library set.
			if (!rolled.add(outfit.getId()))
				throw new IllegalStateException("Halloween outfit roll table lists " + outfit.getId() + " twice.");
		}
		Set<String> library = new HashSet<>(ShinobiOutfitArmorItems.HALLOWEEN_OUTFITS);
		// The match must hold both ways: every rolled outfit is in the library, and every library
		// outfit can be rolled.
		if (!rolled.equals(library)) {
			throw new IllegalStateException("Halloween outfit roll table does not match the Halloween outfit library.");
		}
	}
	public static WeaponDefinition getHalloweenWeaponDefinition(String weaponId) {
		if (weaponId == null) {
			return null;
		}
		for (WeaponDefinition weapon : HALLOWEEN_WEAPONS) {
			if (weapon.getId().equals(weaponId)) {
				return weapon;
			}
		}
		return null;
	}
	private static WeaponDefinition requireWeaponDefinition(String weaponId, String source) {
		WeaponDefinition weapon = getHalloweenWeaponDefinition(weaponId);
		if (weapon == null) {
			throw new IllegalStateException(source + " references unknown Halloween weapon result_id " + weaponId + ".");
		}
		return weapon;
	}
	private static void validateWeaponTable() {
		// Duplicates are keyed by the enum constant, not by id, so two entries for the same weapon
		// are caught.
		Set<HalloweenWeapon> rolled = EnumSet.noneOf(HalloweenWeapon.class);
		for (WeaponDefinition weapon : HALLOWEEN_WEAPONS) {
			if (!rolled.add(weapon.getWeapon()))
				throw new IllegalStateException("Halloween weapon roll table lists " + weapon.getId() + " twice.");
			String tier = weapon.getWeapon().getTier();
			String rarity = weapon.getRarity().getDisplayName();
			// The weapon library names the top tier "Mythical" while the roll rarity is "Mythic".
			if (!tier.equals(rarity) && (!"Mythical".equals(tier) || !"Mythic".equals(rarity)))
				throw new IllegalStateException("Halloween weapon " + weapon.getId() + " is " + tier + " but rolls as " + rarity + ".");
		}
		// Duplicates were already rejected, so an equal size means every HalloweenWeapon constant
		// has exactly one entry.
		if (rolled.size() != HalloweenWeapon.values().length) {
			throw new IllegalStateException("Halloween weapon roll table does not match the Halloween weapon library.");
		}
	}
	private static SwordDefinition requireSwordDefinition(String swordId, String source) {
		SwordDefinition sword = getSwordDefinition(swordId);
		if (sword == null) {
			throw new IllegalStateException(source + " references unknown sword result_id " + swordId + ".");
		}
		return sword;
	}
	private static SageModeRollDefinition requireSageModeDefinition(String requirementId, String source) {
		SageModeRollDefinition definition = getSageModeDefinition(requirementId);
		if (definition == null) {
			throw new IllegalStateException(source + " references unknown Sage Mode result_id " + requirementId + ".");
		}
		return definition;
	}
	static Item requireItem(String itemPath, String source) {
		if (itemPath == null || itemPath.isEmpty()) {
			throw new IllegalStateException(source + " is missing an item path.");
		}
		// A bare path goes under the "iceeramen" namespace: "foo" becomes iceeramen:foo, while
		// "minecraft:stick" is kept as written.
		ResourceLocation id = itemPath.indexOf(':') >= 0 ? new ResourceLocation(itemPath) : new ResourceLocation("iceeramen", itemPath);
		Item item = ForgeRegistries.ITEMS.getValue(id);
		// An unknown id can come back as the registry's default entry rather than null, so both
		// count as a missing item.
		if (item == null || item == Items.field_190931_a) {
			throw new IllegalStateException(source + " references unknown item " + id + ".");
		}
		return item;
	}
	private static void validateSageModeTable() {
		List<String> expectedOrder = Arrays.asList("sage_imperfect_toad", "sage_snake", "sage_perfect_toad", "sage_hashirama", "sage_dragon");
		// Both the roll table and SageModeSystem must hold exactly five definitions before order
		// is checked.
		if (SAGE_MODES.size() != expectedOrder.size() || SageModeSystem.definitions().size() != expectedOrder.size()) {
			throw new IllegalStateException("Canonical Sage Mode roll table must contain exactly five released definitions.");
		}
		Set<String> ids = new HashSet<>();
		for (int i = 0; i < SAGE_MODES.size(); i++) {
			SageModeRollDefinition rollDefinition = SAGE_MODES.get(i);
			String expectedId = expectedOrder.get(i);
			// Order is enforced by index, so reordering SAGE_MODES fails here even when the same
			// five ids are present.
			if (!expectedId.equals(rollDefinition.getId()))
				throw new IllegalStateException("Canonical Sage Mode roll table entry " + i + " must be " + expectedId + " but was " + rollDefinition.getId() + ".");
			if (!ids.add(rollDefinition.getId()))
				throw new IllegalStateException("Canonical Sage Mode roll table contains duplicate requirement " + rollDefinition.getId() + ".");
			SageModeSystem.Definition modeDefinition = SageModeSystem.requireDefinition(rollDefinition.getId());
			// The roll entry must hold the very instance SageModeSystem returns, compared by
			// identity, not just an equal-looking copy.
			if (modeDefinition != rollDefinition.getModeDefinition() || !modeDefinition.getDisplayName().equals(rollDefinition.getDisplayName())
					|| !modeDefinition.getUnlockId().equals(rollDefinition.getUnlockId()))
				throw new IllegalStateException("Sage Mode roll definition " + rollDefinition.getId() + " drifted from SageModeSystem.");
			JutsuRequirement requirement = JutsuRequirementRegistry.get(rollDefinition.getId());
			// The live requirement must exist and agree on both the primary unlock and the icon
			// path, or loading fails.
			if (requirement == null || !modeDefinition.getUnlockId().equals(requirement.getPrimaryUnlock())
					|| !rollDefinition.getIconItemPath().equals(requirement.getIconTexturePath()))
				throw new IllegalStateException("Sage Mode roll definition " + rollDefinition.getId() + " does not match its canonical live requirement unlock/icon.");
		}
	}
	private static void validateTable(String name, List<? extends RollDefinition> table) {
		if (table == null || table.isEmpty()) {
			throw new IllegalStateException("Invalid " + name + " roll table: table cannot be empty.");
		}
		// The entries must sum to 100 within 0.0001. For example, 33.3333 + 33.3333 + 33.3334
		// passes, while 33.33 × 3 = 99.99 fails.
		double total = 0.0D;
		for (RollDefinition entry : table) {
			validateRollEntry(name, entry);
			total += entry.getChancePercent();
		}
		if (!samePercent(total, 100.0D)) {
			throw new IllegalStateException("Invalid " + name + " roll table: " + formatPercent(total) + ", expected " + formatPercent(100.0D) + ".");
		}
	}
	private static void validateRollEntry(String tableName, RollDefinition entry) {
		if (entry == null) {
			throw new IllegalStateException("Invalid " + tableName + " roll table: null entry.");
		}
		requireNonEmpty(entry.getId(), tableName + " roll id");
		requireNonEmpty(entry.getDisplayName(), tableName + " roll display name");
		if (entry.getRarity() == null) {
			throw new IllegalStateException(tableName + " roll " + entry.getId() + " is missing rarity.");
		}
		double chancePercent = entry.getChancePercent();
		// NaN fails every comparison, so it needs its own check. Zero, negative and infinite
		// chances are also rejected.
		if (Double.isNaN(chancePercent) || Double.isInfinite(chancePercent) || chancePercent <= 0.0D) {
			throw new IllegalStateException(tableName + " roll " + entry.getId() + " has invalid chance percent " + chancePercent + ".");
		}
		// The trimmed icon path is what gets tested. Item icon paths are not resolved here, only
		// texture paths.
		String iconPath = requireNonEmpty(entry.getIconItemPath(), tableName + " roll " + entry.getId() + " icon");
		if (isTextureIconPath(iconPath)) {
			validateTextureIconResource(tableName + " roll " + entry.getId(), iconPath);
		}
	}
	private static String requireNonEmpty(String value, String source) {
		if (value == null || value.trim().isEmpty()) {
			throw new IllegalStateException(source + " cannot be empty.");
		}
		return value.trim();
	}
	/**
	 * null becomes "". For example, " Sage-Mode X " becomes "sage_mode_x".
	 */
	private static String normalizeId(String value) {
		return value == null ? "" : value.trim().toLowerCase(Locale.ROOT).replace(' ', '_').replace('-', '_');
	}
	private static boolean isTextureIconPath(String iconPath) {
		if (iconPath == null)
			return false;
		String normalized = iconPath.trim();
		// Both a bare "textures/…" path and a namespaced "ns:textures/…" path count as texture
		// icons.
		return normalized.startsWith("textures/") || normalized.contains(":textures/");
	}
	private static void validateTextureIconResource(String source, String iconPath) {
		ResourceLocation texture = iconPath.indexOf(':') >= 0 ? new ResourceLocation(iconPath) : new ResourceLocation("iceeramen", iconPath);
		// For example, "textures/item/x.png" is looked up as
		// "assets/iceeramen/textures/item/x.png" on the classpath.
		String resourcePath = "assets/" + texture.func_110624_b() + "/" + texture.func_110623_a();
		ClassLoader loader = ShinobiRollService.class.getClassLoader();
		// A null loader means the bootstrap loader, so the system loader is asked instead.
		if ((loader == null ? ClassLoader.getSystemResource(resourcePath) : loader.getResource(resourcePath)) == null) {
			throw new IllegalStateException(source + " references missing texture icon " + texture + ".");
		}
	}
	/**
	 * The tolerance is shared by table validation and the odds snapshot so both agree on what
	 * counts as 100.
	 */
	private static boolean samePercent(double left, double right) {
		return Math.abs(left - right) <= 0.0001D;
	}

	private static String formatPercent(double percent) {
		// Locale.ROOT keeps '.' as the decimal mark in every locale. For example, 99.5 becomes
		// "99.5000%".
		return String.format(Locale.ROOT, "%.4f%%", percent);
	}

	private static String formatClanRollDisplay(ClanDefinition clan, ClanBranchDefinition branch) {
		if (clan == null) {
			throw new IllegalArgumentException("Cannot format a null clan roll.");
		}
		// A branch named like its clan, or no branch at all, shows only the clan name. Otherwise
		// the result reads "Clan - Branch".
		if (branch == null || branch.getDisplayName().equals(clan.getDisplayName())) {
			return clan.getDisplayName();
		}
		return clan.getDisplayName() + " - " + branch.getDisplayName();
	}

	/**
	 * Branches built here start as COMMON until the owning ClanDefinition gives them its own
	 * rarity.
	 */
	private static ClanBranchDefinition branch(String id, String displayName, double chancePercent, String unlockId, String iconItemPath) {
		return new ClanBranchDefinition(id, displayName, chancePercent, unlockId, iconItemPath);
	}

	public static abstract class RollDefinition {

		private final String id;
		private final String displayName;
		private final ShinobiRollRarity rarity;
		private final double chancePercent;
		private final String unlockId;
		private final String iconItemPath;

		private RollDefinition(String id, String displayName, ShinobiRollRarity rarity, double chancePercent, String unlockId, String iconItemPath) {
			this.id = id;
			this.displayName = displayName;
			this.rarity = rarity;
			this.chancePercent = chancePercent;
			this.unlockId = unlockId;
			// A null icon is stored as "" so later trim and empty checks never see null.
			this.iconItemPath = iconItemPath == null ? "" : iconItemPath;
		}

		public String getId() {
			return id;
		}

		public String getDisplayName() {
			return displayName;
		}

		public ShinobiRollRarity getRarity() {
			return rarity;
		}

		public double getChancePercent() {
			return chancePercent;
		}

		public String getUnlockId() {
			return unlockId;
		}

		public String getIconItemPath() {
			return iconItemPath;
		}

		/**
		 * These keys are the option tag layout. Subclasses add to it after calling super.
		 */
		protected CompoundNBT toOptionTag() {
			CompoundNBT tag = new CompoundNBT();
			tag.func_74778_a("id", id);
			tag.func_74778_a("display", displayName);
			tag.func_74778_a("rarity", rarity.getDisplayName());
			tag.func_74780_a("chance_percent", chancePercent);
			tag.func_74778_a("unlock_id", unlockId);
			tag.func_74778_a("icon", iconItemPath);
			return tag;
		}
	}

	public static final class NatureDefinition extends RollDefinition {

		private final List<String> extraUnlocks;

		private NatureDefinition(String id, String displayName, double chancePercent, String unlockId, List<String> extraUnlocks, String iconItemPath) {
			// Natures always roll as COMMON, whatever the caller intends.
			super(id, displayName, ShinobiRollRarity.COMMON, chancePercent, unlockId, iconItemPath);
			// A null extra-unlock list becomes an empty list, so callers never get null.
			this.extraUnlocks = extraUnlocks == null ? Collections.emptyList() : Collections.unmodifiableList(extraUnlocks);
		}

		public List<String> getExtraUnlocks() {
			return extraUnlocks;
		}
	}

	public static final class DnaDefinition extends RollDefinition {

		private final boolean basicNature;

		private DnaDefinition(String id, String displayName, ShinobiRollRarity rarity, double chancePercent, boolean basicNature, String unlockId, String iconItemPath) {
			super(id, displayName, rarity, chancePercent, unlockId, iconItemPath);
			this.basicNature = basicNature;
		}

		public boolean isBasicNature() {
			return basicNature;
		}
	}

	public static final class ClanDefinition extends RollDefinition {

		private final List<ClanBranchDefinition> branches;

		private ClanDefinition(String id, String displayName, ShinobiRollRarity rarity, double chancePercent, String unlockId, String iconItemPath, ClanBranchDefinition... branches) {
			super(id, displayName, rarity, chancePercent, unlockId, iconItemPath);
			// A clan with no branches gets a single implicit branch with its own id, name, unlock
			// and icon at 100%.
			if (branches == null || branches.length == 0) {
				this.branches = Collections.singletonList(new ClanBranchDefinition(id, displayName, rarity, 100.0D, unlockId, iconItemPath));
			} else {
				ClanBranchDefinition[] inherited = new ClanBranchDefinition[branches.length];
				for (int index = 0; index < branches.length; index++)
					inherited[index] = branches[index].withRarity(rarity);
				this.branches = Collections.unmodifiableList(Arrays.asList(inherited));
			}
		}

		public List<ClanBranchDefinition> getBranches() {
			return branches;
		}

		public ClanBranchDefinition rollBranch() {
			return roll(branches);
		}

		public ClanBranchDefinition getBranch(String branchId) {
			if (branchId == null) {
				return null;
			}
			for (ClanBranchDefinition branch : branches) {
				if (branch.getId().equals(branchId)) {
					return branch;
				}
			}
			return null;
		}

		@Override
		protected CompoundNBT toOptionTag() {
			CompoundNBT tag = super.toOptionTag();
			ListNBT branchTags = new ListNBT();
			for (ClanBranchDefinition branch : branches) {
				branchTags.add(branch.toOptionTag());
			}
			tag.func_218657_a("branches", branchTags);
			return tag;
		}
	}

	public static final class ClanBranchDefinition extends RollDefinition {

		private ClanBranchDefinition(String id, String displayName, double chancePercent, String unlockId, String iconItemPath) {
			this(id, displayName, ShinobiRollRarity.COMMON, chancePercent, unlockId, iconItemPath);
		}

		private ClanBranchDefinition(String id, String displayName, ShinobiRollRarity rarity, double chancePercent, String unlockId, String iconItemPath) {
			super(id, displayName, rarity, chancePercent, unlockId, iconItemPath);
		}

		private ClanBranchDefinition withRarity(ShinobiRollRarity rarity) {
			// The same instance is returned when the rarity already matches, so only mismatched
			// branches are copied.
			return getRarity() == rarity ? this : new ClanBranchDefinition(getId(), getDisplayName(), rarity, getChancePercent(), getUnlockId(), getIconItemPath());
		}
	}

	public static final class SwordDefinition extends RollDefinition {

		private final String itemPath;

		private SwordDefinition(String id, String displayName, double chancePercent, String itemPath) {
			// Swords always roll as LEGENDARY with an empty unlock id, and the item path doubles
			// as the icon.
			super(id, displayName, ShinobiRollRarity.LEGENDARY, chancePercent, "", itemPath);
			this.itemPath = itemPath == null ? "" : itemPath;
		}

		public String getItemPath() {
			return itemPath;
		}

		@Override
		protected CompoundNBT toOptionTag() {
			CompoundNBT tag = super.toOptionTag();
			tag.func_74778_a("item_id", itemPath);
			return tag;
		}
	}

	public static final class SageModeRollDefinition extends RollDefinition {

		private final SageModeSystem.Definition modeDefinition;

		/**
		 * An unknown requirement id fails here through SageModeSystem.requireDefinition while the
		 * table is being built.
		 */
		private SageModeRollDefinition(String requirementId, ShinobiRollRarity rarity, double chancePercent, String iconItemPath) {
			this(SageModeSystem.requireDefinition(requirementId), rarity, chancePercent, iconItemPath);
		}

		private SageModeRollDefinition(SageModeSystem.Definition modeDefinition, ShinobiRollRarity rarity, double chancePercent, String iconItemPath) {
			// The id, display name and unlock all come from the mode definition, which keeps them
			// in step with SageModeSystem.
			super(modeDefinition.getRequirementId(), modeDefinition.getDisplayName(), rarity, chancePercent, modeDefinition.getUnlockId(), iconItemPath);
			this.modeDefinition = modeDefinition;
		}

		public SageModeSystem.Definition getModeDefinition() {
			return modeDefinition;
		}
	}

	public static final class OutfitDefinition extends RollDefinition {

		private OutfitDefinition(String outfitId, String displayName, ShinobiRollRarity rarity, double chancePercent) {
			// The icon is the chest piece. For example, outfit "pumpkin" uses "pumpkin_chest" as
			// its icon and has the pieces pumpkin_hat, pumpkin_chest and pumpkin_pants.
			super(outfitId, displayName, rarity, chancePercent, "", outfitId + "_chest");
		}

		public List<String> getPieceItemPaths() {
			return Arrays.asList(getId() + "_hat", getId() + "_chest", getId() + "_pants");
		}

		@Override
		protected CompoundNBT toOptionTag() {
			CompoundNBT tag = super.toOptionTag();
			tag.func_74778_a("item_id", getIconItemPath());
			return tag;
		}
	}

	public static final class WeaponDefinition extends RollDefinition {

		private final HalloweenWeapon weapon;

		private WeaponDefinition(HalloweenWeapon weapon, String displayName, ShinobiRollRarity rarity, double chancePercent) {
			// The weapon's id serves as roll id, icon path and item path alike.
			super(weapon.getId(), displayName, rarity, chancePercent, "", weapon.getId());
			this.weapon = weapon;
		}

		public HalloweenWeapon getWeapon() {
			return weapon;
		}

		public String getItemPath() {
			return getId();
		}

		@Override
		protected CompoundNBT toOptionTag() {
			CompoundNBT tag = super.toOptionTag();
			tag.func_74778_a("item_id", getItemPath());
			return tag;
		}
	}

	private static final class PreparedClanBatch {

		private final CompoundNBT durableBatch;
		private final CompoundNBT revealBatch;

		private PreparedClanBatch(CompoundNBT durableBatch, CompoundNBT revealBatch) {
			// Both copies are required, so a half-built batch can never be created.
			if (durableBatch == null || revealBatch == null) {
				throw new IllegalArgumentException("Prepared clan batch copies cannot be null.");
			}
			this.durableBatch = durableBatch;
			this.revealBatch = revealBatch;
		}
	}
}

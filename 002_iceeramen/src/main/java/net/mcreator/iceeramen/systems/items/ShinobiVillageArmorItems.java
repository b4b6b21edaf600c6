/*
 * Declares the 23 village armor pieces as data and registers one VillageArmorItem for each at mod
 * start-up. Each definition holds a registry path, a village, a variant, an equipment slot, a
 * texture and a model type, and every definition uses the base tier. initElements checks the whole
 * list before adding any supplier. The static Item fields look up the same registry paths once the
 * items exist, and definitions() exposes the list to other code.
 */
package net.mcreator.iceeramen.systems.items;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.mcreator.iceeramen.IceeramenModElements;
import net.minecraft.inventory.EquipmentSlotType;
import net.minecraft.item.Item;
import net.minecraftforge.registries.ObjectHolder;

@IceeramenModElements.ModElement.Tag
public final class ShinobiVillageArmorItems extends IceeramenModElements.ModElement
{
	/**
	 * Groups by village: leaf 4, cloud 4, mist 3, sand 3, stone 3, then three Uchiha police sets
	 * of chest plus FEET piece, all under the "leaf" village, for 17 + 6 = 23. Several pieces
	 * share one texture, for example a village's chest and FEET piece, and both cloud chest
	 * variants use CLOUD_FLAK_JACKET. Adding or removing an entry means changing the count in
	 * validateDefinitions and the matching holder field.
	 */
	private static final List<VillageArmorDefinition> DEFINITIONS = Collections.unmodifiableList(Arrays.asList(
			armor("leaf_armor_helmet", "leaf", "headband", EquipmentSlotType.HEAD, "iceeramen:textures/entities/headband_leaf_1.png", VillageArmorModelType.HEADBAND),
			armor("leaf_armor_chestplate", "leaf", "standard", EquipmentSlotType.CHEST, "iceeramen:textures/entities/leafflak_1.png", VillageArmorModelType.FLAK_JACKET),
			armor("leaf_armor_version_2_chestplate", "leaf", "sleeved", EquipmentSlotType.CHEST, "iceeramen:textures/entities/leafflaksleeve_1.png", VillageArmorModelType.FLAK_JACKET),
			armor("leaf_armor_boots", "leaf", "legwear", EquipmentSlotType.FEET, "iceeramen:textures/entities/leafflak_1.png", VillageArmorModelType.FLAK_LEGWEAR),
			armor("cloud_armor_helmet", "cloud", "headband", EquipmentSlotType.HEAD, "iceeramen:textures/entities/headband_cloud_1.png", VillageArmorModelType.HEADBAND),
			armor("cloud_armor_chestplate", "cloud", "sleeveless", EquipmentSlotType.CHEST, "iceeramen:textures/entities/cloudflakjacketsleeveless.png", VillageArmorModelType.CLOUD_FLAK_JACKET),
			armor("cloud_armor_version_2_chestplate", "cloud", "sleeved", EquipmentSlotType.CHEST, "iceeramen:textures/entities/cloudflakjacket.png", VillageArmorModelType.CLOUD_FLAK_JACKET),
			armor("cloud_armor_boots", "cloud", "legwear", EquipmentSlotType.FEET, "iceeramen:textures/entities/cloudflakjacket.png", VillageArmorModelType.FLAK_LEGWEAR),
			armor("mist_armor_helmet", "mist", "headband", EquipmentSlotType.HEAD, "iceeramen:textures/entities/headband_mist_1.png", VillageArmorModelType.HEADBAND),
			armor("mist_armor_chestplate", "mist", "standard", EquipmentSlotType.CHEST, "iceeramen:textures/entities/mistflakjacket.png", VillageArmorModelType.FLAK_JACKET),
			armor("mist_armor_boots", "mist", "legwear", EquipmentSlotType.FEET, "iceeramen:textures/entities/mistflakjacket.png", VillageArmorModelType.FLAK_LEGWEAR),
			armor("sand_armor_helmet", "sand", "headband", EquipmentSlotType.HEAD, "iceeramen:textures/entities/headband_sand_1.png", VillageArmorModelType.HEADBAND),
			armor("sand_armor_chestplate", "sand", "standard", EquipmentSlotType.CHEST, "iceeramen:textures/entities/sandflakjacket_1.png", VillageArmorModelType.SAND_FLAK_JACKET),
			armor("sand_armor_boots", "sand", "legwear", EquipmentSlotType.FEET, "iceeramen:textures/entities/sandflakjacket_1.png", VillageArmorModelType.SAND_FLAK_LEGWEAR),
			armor("stone_village_armor_helmet", "stone", "headband", EquipmentSlotType.HEAD, "iceeramen:textures/entities/headband_stone_1.png", VillageArmorModelType.HEADBAND),
			armor("stone_village_armor_chestplate", "stone", "standard", EquipmentSlotType.CHEST, "iceeramen:textures/entities/stoneflakjacket_1.png", VillageArmorModelType.FLAK_JACKET),
			armor("stone_village_armor_boots", "stone", "legwear", EquipmentSlotType.FEET, "iceeramen:textures/entities/stoneflakjacket_1.png", VillageArmorModelType.FLAK_LEGWEAR),
			armor("uchiha_police_armor_chestplate", "leaf", "police_standard", EquipmentSlotType.CHEST, "iceeramen:textures/entities/uchiha_police_flak.png", VillageArmorModelType.FLAK_JACKET),
			armor("uchiha_police_armor_boots", "leaf", "police_standard", EquipmentSlotType.FEET, "iceeramen:textures/entities/uchiha_police_flak.png", VillageArmorModelType.FLAK_LEGWEAR),
			armor("uchiha_police_sasuke_armor_chestplate", "leaf", "police_sasuke", EquipmentSlotType.CHEST, "iceeramen:textures/entities/uchiha_police_sasuke_flak.png", VillageArmorModelType.UCHIHA_POLICE_EXTENDED_JACKET),
			armor("uchiha_police_sasuke_armor_boots", "leaf", "police_sasuke", EquipmentSlotType.FEET, "iceeramen:textures/entities/uchiha_police_sasuke_flak.png", VillageArmorModelType.UCHIHA_POLICE_EXTENDED_LEGWEAR),
			armor("uchiha_police_fugaku_armor_chestplate", "leaf", "police_fugaku", EquipmentSlotType.CHEST, "iceeramen:textures/entities/uchiha_police_fugaku_flak.png", VillageArmorModelType.UCHIHA_POLICE_EXTENDED_JACKET),
			armor("uchiha_police_fugaku_armor_boots", "leaf", "police_fugaku", EquipmentSlotType.FEET, "iceeramen:textures/entities/uchiha_police_fugaku_flak.png", VillageArmorModelType.UCHIHA_POLICE_EXTENDED_LEGWEAR)
	));

	/**
	 * Forge's ObjectHolder injection fills these fields with the registered items after
	 * registration; they read null before then. Each path has to match a registryPath in
	 * DEFINITIONS.
	 */
	@ObjectHolder("iceeramen:leaf_armor_helmet") public static final Item LEAF_HEADBAND = null;
	@ObjectHolder("iceeramen:leaf_armor_chestplate") public static final Item LEAF_FLAK_JACKET = null;
	@ObjectHolder("iceeramen:leaf_armor_version_2_chestplate") public static final Item LEAF_SLEEVED_FLAK_JACKET = null;
	@ObjectHolder("iceeramen:leaf_armor_boots") public static final Item LEAF_LEGWEAR = null;
	@ObjectHolder("iceeramen:cloud_armor_helmet") public static final Item CLOUD_HEADBAND = null;
	@ObjectHolder("iceeramen:cloud_armor_chestplate") public static final Item CLOUD_SLEEVELESS_FLAK_JACKET = null;
	@ObjectHolder("iceeramen:cloud_armor_version_2_chestplate") public static final Item CLOUD_SLEEVED_FLAK_JACKET = null;
	@ObjectHolder("iceeramen:cloud_armor_boots") public static final Item CLOUD_LEGWEAR = null;
	@ObjectHolder("iceeramen:mist_armor_helmet") public static final Item MIST_HEADBAND = null;
	@ObjectHolder("iceeramen:mist_armor_chestplate") public static final Item MIST_FLAK_JACKET = null;
	@ObjectHolder("iceeramen:mist_armor_boots") public static final Item MIST_LEGWEAR = null;
	@ObjectHolder("iceeramen:sand_armor_helmet") public static final Item SAND_HEADBAND = null;
	@ObjectHolder("iceeramen:sand_armor_chestplate") public static final Item SAND_FLAK_JACKET = null;
	@ObjectHolder("iceeramen:sand_armor_boots") public static final Item SAND_LEGWEAR = null;
	@ObjectHolder("iceeramen:stone_village_armor_helmet") public static final Item STONE_HEADBAND = null;
	@ObjectHolder("iceeramen:stone_village_armor_chestplate") public static final Item STONE_FLAK_JACKET = null;
	@ObjectHolder("iceeramen:stone_village_armor_boots") public static final Item STONE_LEGWEAR = null;
	@ObjectHolder("iceeramen:uchiha_police_armor_chestplate") public static final Item UCHIHA_POLICE_FLAK_JACKET = null;
	@ObjectHolder("iceeramen:uchiha_police_armor_boots") public static final Item UCHIHA_POLICE_LEGWEAR = null;
	@ObjectHolder("iceeramen:uchiha_police_sasuke_armor_chestplate") public static final Item UCHIHA_POLICE_SASUKE_FLAK_JACKET = null;
	@ObjectHolder("iceeramen:uchiha_police_sasuke_armor_boots") public static final Item UCHIHA_POLICE_SASUKE_LEGWEAR = null;
	@ObjectHolder("iceeramen:uchiha_police_fugaku_armor_chestplate") public static final Item UCHIHA_POLICE_FUGAKU_FLAK_JACKET = null;
	@ObjectHolder("iceeramen:uchiha_police_fugaku_armor_boots") public static final Item UCHIHA_POLICE_FUGAKU_LEGWEAR = null;

	public ShinobiVillageArmorItems(IceeramenModElements elements)
	{
		super(elements, 9912);
	}

	@Override public void initElements()
	{
		// Runs first, so a duplicate id or a wrong count throws before any supplier is added and
		// none of the village armor is registered.
		validateDefinitions();
		for(VillageArmorDefinition definition : DEFINITIONS)
		{
			// Each supplier captures its own definition and builds the item only when it is
			// called, not during this loop.
			elements.items.add(() -> new VillageArmorItem(definition));
		}
	}

	/**
	 * Returns the shared unmodifiable list; callers cannot add or remove definitions.
	 */
	public static List<VillageArmorDefinition> definitions()
	{
		return DEFINITIONS;
	}

	/**
	 * Fixes the tier to VillageArmorTier.BASE, so no entry in DEFINITIONS can choose a different
	 * tier.
	 */
	private static VillageArmorDefinition armor(String registryPath, String villageId, String variantId, EquipmentSlotType slot, String texturePath, VillageArmorModelType modelType)
	{
		return new VillageArmorDefinition(registryPath, villageId, variantId, slot, VillageArmorTier.BASE, texturePath, modelType);
	}

	private static void validateDefinitions()
	{
		// Set.add returns false for an id already seen, which turns the first repeated registry
		// path into an exception naming that path.
		Set<String> ids = new HashSet<>();
		for(VillageArmorDefinition definition : DEFINITIONS)
		{
			if(!ids.add(definition.getRegistryPath()))
				throw new IllegalStateException("Duplicate village armor id: " + definition.getRegistryPath());
		}
		// Because duplicates have already thrown, this compares the number of distinct ids against
		// a fixed 23, so the list must be kept at exactly that size.
		if(ids.size() != 23)
			throw new IllegalStateException("Village armor manifest must contain exactly 23 items.");
	}
}

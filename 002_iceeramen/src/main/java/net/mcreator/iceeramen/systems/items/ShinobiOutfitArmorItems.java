/*
 * Builds the item ids for every shinobi outfit piece, registers a supplier for each piece at mod
 * start-up, and lets other code map an outfit to its pieces and back. Each outfit name is joined
 * with a slot suffix from the parallel SUFFIXES and SLOTS arrays to form an item id, and hasPiece
 * decides which slots an outfit owns. initElements, dress and geometry all rely on these same
 * rules, so the ids that get registered are the ids that get looked up.
 */
package net.mcreator.iceeramen.systems.items;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import net.mcreator.iceeramen.IceeramenModElements;
import net.minecraft.entity.MobEntity;
import net.minecraft.inventory.EquipmentSlotType;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.item.Items;
import net.minecraft.util.ResourceLocation;
import net.minecraftforge.registries.ForgeRegistries;

@IceeramenModElements.ModElement.Tag
public final class ShinobiOutfitArmorItems extends IceeramenModElements.ModElement
{
	/**
	 * Base outfit names only; each registered item id is one of these plus a slot suffix.
	 */
	public static final List<String> OUTFITS = Collections.unmodifiableList(Arrays.asList(
			"outfit_leaf_naruto", "outfit_leaf_sasuke", "outfit_leaf_rock_lee", "outfit_leaf_kakashi", "outfit_leaf_hiruzen",
			"outfit_sand_gaara", "outfit_sand_temari", "outfit_sand_baki", "outfit_sand_chiyo",
			"outfit_mist_zabuza", "outfit_mist_haku", "outfit_mist_gozu", "outfit_mist_yagura",
			"outfit_cloud_omoi", "outfit_cloud_karui", "outfit_cloud_killer_b", "outfit_cloud_yugito",
			"outfit_stone_kurotsuchi", "outfit_stone_jibachi", "outfit_stone_onoki", "outfit_stone_suzumebachi",
			"outfit_rain_ame_genin", "outfit_rain_konan", "outfit_rain_pain", "outfit_rain_hanzo",
			"outfit_waterfall_shibuki", "outfit_waterfall_suien", "outfit_waterfall_fu",
			"outfit_sound_kabuto", "outfit_sound_orochimaru", "outfit_sound_kimimaro"
	));
	public static final List<String> HALLOWEEN_OUTFITS = Collections.unmodifiableList(Arrays.asList(
			"outfit_halloween_scarecrow_jonin",
			"outfit_halloween_mummy_wraps",
			"outfit_halloween_jashin_bone_ritual",
			"outfit_halloween_witch_kage",
			"outfit_halloween_inuzuka_werewolf",
			"outfit_halloween_plague_medic",
			"outfit_halloween_pumpkin_sage",
			"outfit_halloween_reaper_seal",
			"outfit_halloween_curse_mark_vampire",
			"outfit_halloween_stitch_heart_akatsuki",
			"outfit_halloween_black_cat_susanoo",
			"outfit_halloween_raven_susanoo",
			"outfit_halloween_blood_moon_bat",
			"outfit_halloween_ten_tails_widow"
	));
	public static final List<String> NPC_OUTFITS = Collections.unmodifiableList(Arrays.asList(
			"outfit_sound_tayuya",
			"outfit_snow_chakra_light",
			"outfit_snow_chakra_dark",
			"outfit_sound_dosu",
			"outfit_sound_zaku",
			"outfit_sound_kin",
			"outfit_sand_gaara_gourd"
	));

	/**
	 * An outfit listed here is registered with its chest piece only, so its hat and pants ids
	 * never exist.
	 */
	public static final List<String> PROP_ONLY_OUTFITS = Collections.singletonList(
			"outfit_sand_gaara_gourd"
	);
	/**
	 * Fixed order: OUTFITS, then HALLOWEEN_OUTFITS, then NPC_OUTFITS, giving 31 + 14 + 7 = 52
	 * names; concat copies into new lists, so the source lists are left unchanged.
	 */
	public static final List<String> ALL_OUTFITS
			= Collections.unmodifiableList(concat(concat(OUTFITS, HALLOWEEN_OUTFITS), NPC_OUTFITS));
	/**
	 * Index-paired with SLOTS: 0 is "_hat"/HEAD, 1 is "_chest"/CHEST, 2 is "_pants"/LEGS; there is
	 * no feet piece.
	 */
	private static final String[] SUFFIXES = {"_hat", "_chest", "_pants"};
	private static final EquipmentSlotType[] SLOTS
			= {EquipmentSlotType.HEAD, EquipmentSlotType.CHEST, EquipmentSlotType.LEGS};

	public ShinobiOutfitArmorItems(IceeramenModElements elements)
	{
		super(elements, 9924);
	}

	@Override public void initElements()
	{
		// "outfit_leaf_naruto" yields _hat, _chest and _pants ids, but "outfit_sand_gaara_gourd"
		// yields only "outfit_sand_gaara_gourd_chest", so 51 × 3 + 1 = 154 suppliers are added.
		for(String outfit : ALL_OUTFITS)
		for(int piece = 0; piece < SUFFIXES.length; piece++)
		{
			final String id = outfit + SUFFIXES[piece];
			final EquipmentSlotType slot = SLOTS[piece];
			if(hasPiece(outfit, slot))
			{
				// The story lookup happens here, outside the supplier; a null result builds a
				// RemadeOutfitArmorItem with the COSMETIC material.
				final StoryOutfitSets.Entry story = StoryOutfitSets.forOutfit(outfit);
				elements.items.add(() -> story != null
						? new StoryOutfitArmorItem(id, slot, story)
						: new RemadeOutfitArmorItem(id, slot, outfit, ShinobiOutfitArmorMaterial.COSMETIC));
			}
		}
	}

	private static List<String> concat(List<String> first, List<String> second)
	{
		final List<String> all = new ArrayList<>(first);
		all.addAll(second);
		return all;
	}

	// Prop-only outfits consist of a single chest piece.
	public static boolean hasPiece(String outfit, EquipmentSlotType slot)
	{
		return slot == EquipmentSlotType.CHEST || !PROP_ONLY_OUTFITS.contains(outfit);
	}

	/**
	 * Throws for any slot outside SLOTS, such as FEET; the outfit name is not checked.
	 */
	public static String itemId(String outfit, EquipmentSlotType slot)
	{
		for(int piece = 0; piece < SLOTS.length; piece++)
			if(SLOTS[piece] == slot)
				return outfit + SUFFIXES[piece];
		throw new IllegalArgumentException("Shinobi outfits have no " + slot + " piece");
	}

	// Equips every registered piece of the outfit on the mob, with no drop chance.
	public static void dress(MobEntity mob, String outfit)
	{
		// An unknown name fails here, before any slot is touched.
		if(!ALL_OUTFITS.contains(outfit))
			throw new IllegalArgumentException("Unknown shinobi outfit " + outfit);
		for(EquipmentSlotType slot : SLOTS)
			if(hasPiece(outfit, slot))
			{
				final Item item = ForgeRegistries.ITEMS
						.getValue(new ResourceLocation("iceeramen", itemId(outfit, slot)));
				// Both a null lookup and that placeholder item count as unregistered and abort
				// dressing with an exception.
				if(item == null || item == Items.field_190931_a)
					throw new IllegalStateException(itemId(outfit, slot) + " is not registered");
				mob.func_184201_a(slot, new ItemStack(item));
				mob.func_184642_a(slot, 0);
			}
	}

	// Resolves a piece's item id to the outfit whose geometry it renders with, or null.
	public static String geometry(String id)
	{
		// "outfit_sand_gaara_gourd_hat" passes this check and matches "_hat", but hasPiece(gourd,
		// HEAD) is false, so the method returns null; "outfit_mist_haku_pants" returns
		// "outfit_mist_haku".
		if(id == null || !id.startsWith("outfit_"))
			return null;
		for(String suffix : SUFFIXES)
		if(id.endsWith(suffix))
		{
			final String outfit = id.substring(0, id.length() - suffix.length());
			// Returns on the first suffix that matches; the outfit must be known and must own that
			// slot, so ids for pieces that were never registered resolve to null.
			return ALL_OUTFITS.contains(outfit) && hasPiece(outfit, SLOTS[Arrays.asList(SUFFIXES).indexOf(suffix)])
					? outfit : null;
		}
		return null;
	}
}

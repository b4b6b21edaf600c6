package net.mcreator.iceeramen.systems.items;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import net.mcreator.iceeramen.entity.ShinobiNpcEntity;
import net.mcreator.iceeramen.systems.missions.fight.NpcFightRuntime;
import net.minecraft.entity.MobEntity;
import net.minecraft.inventory.EquipmentSlotType;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.item.Items;
import net.minecraft.util.ResourceLocation;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Maps every <em>character</em> NPC (story contacts, fight bosses, village
 * mission actors) to the shinobi outfit it wears.
 *
 * <ul>
 *   <li><b>Characters</b> — templates listed in {@link #CHARACTER_TEMPLATES} or
 *       {@link #ACTOR_TEMPLATES}. Their outfit is resolved from their skin
 *       ({@link #SKIN_OUTFITS}); while a mission fight is attached,
 *       {@link #FIGHT_OUTFITS} takes precedence.</li>
 *   <li><b>Everyone else</b> — gets no outfit; only outfit pieces in the
 *       head, chest and legs slots are ever removed, other items are left alone.</li>
 * </ul>
 *
 * <p>{@link #OUTFIT_ERA} and {@link #SKIN_ERA} tag outfits and skins with their
 * era. {@link #NOT_WORN} lists outfits that no skin wears, each with its reason.
 */
public final class NpcCharacterOutfits {
	private NpcCharacterOutfits() {
	}

	/** The eras an outfit or skin belongs to. */
	public enum Era {
		PART_I,
		SHIPPUDEN,
		/** worn in both eras. */
		BOTH,
		/** exists for the look only. */
		ONLY_LOOK;
	}

	/**
	 * Only these three slots are managed. Feet and hands are never written.
	 */
	private static final EquipmentSlotType[] SLOTS = { EquipmentSlotType.HEAD, EquipmentSlotType.CHEST,
			EquipmentSlotType.LEGS };

	/** Outfit item id → era. One era per outfit. */
	public static final Map<String, Era> OUTFIT_ERA;

	/** Skin file → era. */
	public static final Map<String, Era> SKIN_ERA;

	/**
	 * Skin file → outfit item id. Skins without an entry wear no outfit. A
	 * mission fight's {@link #FIGHT_OUTFITS} entry wins over this.
	 */
	public static final Map<String, String> SKIN_OUTFITS;

	/** Story and boss {@code templateId}s that count as characters. */
	public static final Set<String> CHARACTER_TEMPLATES;

	/** Village mission-giving actors that also count as characters. */
	public static final Set<String> ACTOR_TEMPLATES;

	/**
	 * Story contacts who fight onstage, mapped to the outfit they wear while
	 * {@link NpcFightRuntime#isAttached isAttached} holds, instead of their
	 * skin's outfit.
	 */
	public static final Map<String, String> FIGHT_OUTFITS;

	/**
	 * Skins whose outfit only fits at full scale: below an actor scale of 1
	 * {@link #outfitFor(String, String, boolean, float)} returns {@code null}
	 * for them. The value describes the model the skin belongs to.
	 */
	public static final Map<String, String> ADULT_ONLY_SKINS;

	/** Outfits no skin wears, each naming its reason. */
	public static final Map<String, String> NOT_WORN;

	static {
		// Insertion-ordered so iteration follows the listing order. A repeated put would
		// overwrite, which keeps one era per outfit.
		Map<String, Era> outfits = new LinkedHashMap<>();
		outfits.put("outfit_leaf_naruto", Era.PART_I);
		outfits.put("outfit_leaf_sasuke", Era.SHIPPUDEN);
		outfits.put("outfit_leaf_rock_lee", Era.BOTH);
		outfits.put("outfit_leaf_kakashi", Era.BOTH);
		outfits.put("outfit_leaf_hiruzen", Era.PART_I);
		outfits.put("outfit_sand_gaara", Era.SHIPPUDEN); // Shippuden coat; Part I Gaara wears outfit_sand_gaara_gourd
		outfits.put("outfit_sand_temari", Era.PART_I);
		outfits.put("outfit_sand_baki", Era.BOTH);
		outfits.put("outfit_sand_chiyo", Era.ONLY_LOOK);
		outfits.put("outfit_mist_zabuza", Era.PART_I);
		outfits.put("outfit_mist_haku", Era.PART_I);
		outfits.put("outfit_mist_gozu", Era.PART_I);
		outfits.put("outfit_mist_yagura", Era.ONLY_LOOK);
		outfits.put("outfit_cloud_omoi", Era.ONLY_LOOK);
		outfits.put("outfit_cloud_karui", Era.ONLY_LOOK);
		outfits.put("outfit_cloud_killer_b", Era.ONLY_LOOK);
		outfits.put("outfit_cloud_yugito", Era.ONLY_LOOK);
		outfits.put("outfit_stone_kurotsuchi", Era.ONLY_LOOK);
		outfits.put("outfit_stone_jibachi", Era.ONLY_LOOK);
		outfits.put("outfit_stone_onoki", Era.ONLY_LOOK);
		outfits.put("outfit_stone_suzumebachi", Era.ONLY_LOOK);
		outfits.put("outfit_rain_ame_genin", Era.PART_I);
		outfits.put("outfit_rain_konan", Era.ONLY_LOOK);
		outfits.put("outfit_rain_pain", Era.ONLY_LOOK);
		outfits.put("outfit_rain_hanzo", Era.ONLY_LOOK);
		outfits.put("outfit_waterfall_shibuki", Era.PART_I);
		outfits.put("outfit_waterfall_suien", Era.PART_I);
		outfits.put("outfit_waterfall_fu", Era.ONLY_LOOK);
		outfits.put("outfit_sound_kabuto", Era.PART_I);
		outfits.put("outfit_sound_orochimaru", Era.BOTH);
		outfits.put("outfit_sound_kimimaro", Era.PART_I);
		outfits.put("outfit_sound_tayuya", Era.PART_I);
		outfits.put("outfit_snow_chakra_light", Era.PART_I); // nadare, fubuki and mizore
		outfits.put("outfit_snow_chakra_dark", Era.PART_I);  // doto
		outfits.put("outfit_sound_dosu", Era.PART_I);
		outfits.put("outfit_sound_zaku", Era.PART_I);
		outfits.put("outfit_sound_kin", Era.PART_I);
		outfits.put("outfit_sand_gaara_gourd", Era.PART_I);
		OUTFIT_ERA = Collections.unmodifiableMap(outfits);

		// Both maps are filled together through skin(), one call per skin file.
		Map<String, Era> skinEra = new LinkedHashMap<>();
		Map<String, String> outfit = new LinkedHashMap<>();
		// Naruto: both Part I skins wear the orange outfit; the Shippuden skin wears none.
		skin(skinEra, outfit, "naruto_chunin_finals.png", Era.PART_I, "outfit_leaf_naruto");
		skin(skinEra, outfit, "naruto_kid.png", Era.PART_I, "outfit_leaf_naruto");
		skin(skinEra, outfit, "narutoshippuden.png", Era.SHIPPUDEN, null); // no armor for this skin
		skin(skinEra, outfit, "sasuke_kid.png", Era.PART_I, null); // unarmored
		skin(skinEra, outfit, "sasukeshippuden.png", Era.SHIPPUDEN, "outfit_leaf_sasuke");
		skin(skinEra, outfit, "rocklee.png", Era.BOTH, "outfit_leaf_rock_lee");
		skin(skinEra, outfit, "rocklee_gates.png", Era.BOTH, "outfit_leaf_rock_lee");
		skin(skinEra, outfit, "kakashi.png", Era.BOTH, "outfit_leaf_kakashi");
		skin(skinEra, outfit, "kakashi_anbu.png", Era.BOTH, null); // no armor for this skin
		skin(skinEra, outfit, "kakashi_young.png", Era.BOTH, null);
		skin(skinEra, outfit, "hiruzen.png", Era.PART_I, null); // unarmored unless fighting (see FIGHT_OUTFITS)
		skin(skinEra, outfit, "gaara.png", Era.PART_I, "outfit_sand_gaara_gourd");
		skin(skinEra, outfit, "temari.png", Era.PART_I, "outfit_sand_temari");
		skin(skinEra, outfit, "baki.png", Era.BOTH, "outfit_sand_baki");
		skin(skinEra, outfit, "chiyo.png", Era.ONLY_LOOK, "outfit_sand_chiyo");
		skin(skinEra, outfit, "zabuza.png", Era.PART_I, "outfit_mist_zabuza");
		skin(skinEra, outfit, "haku.png", Era.PART_I, "outfit_mist_haku");
		skin(skinEra, outfit, "gozu.png", Era.PART_I, "outfit_mist_gozu");
		skin(skinEra, outfit, "yagura.png", Era.ONLY_LOOK, "outfit_mist_yagura");
		skin(skinEra, outfit, "omoi.png", Era.ONLY_LOOK, "outfit_cloud_omoi");
		skin(skinEra, outfit, "karui.png", Era.ONLY_LOOK, "outfit_cloud_karui");
		skin(skinEra, outfit, "killer_bee.png", Era.ONLY_LOOK, "outfit_cloud_killer_b");
		skin(skinEra, outfit, "yugito.png", Era.ONLY_LOOK, "outfit_cloud_yugito");
		skin(skinEra, outfit, "kurotsuchi.png", Era.ONLY_LOOK, "outfit_stone_kurotsuchi");
		skin(skinEra, outfit, "kamizuru_jibachi.png", Era.ONLY_LOOK, "outfit_stone_jibachi");
		skin(skinEra, outfit, "tsuchikage.png", Era.ONLY_LOOK, "outfit_stone_onoki");
		skin(skinEra, outfit, "hanzo.png", Era.ONLY_LOOK, "outfit_rain_hanzo");
		skin(skinEra, outfit, "rain_shinobi.png", Era.PART_I, "outfit_rain_ame_genin");
		skin(skinEra, outfit, "rain_rebel.png", Era.PART_I, null);
		skin(skinEra, outfit, "rain_examiner.png", Era.PART_I, null);
		skin(skinEra, outfit, "konan.png", Era.ONLY_LOOK, "outfit_rain_konan");
		skin(skinEra, outfit, "pain_leader.png", Era.ONLY_LOOK, "outfit_rain_pain");
		skin(skinEra, outfit, "shibuki.png", Era.PART_I, "outfit_waterfall_shibuki");
		skin(skinEra, outfit, "suien.png", Era.PART_I, "outfit_waterfall_suien");
		skin(skinEra, outfit, "fu.png", Era.ONLY_LOOK, "outfit_waterfall_fu");
		skin(skinEra, outfit, "kabuto1.png", Era.PART_I, "outfit_sound_kabuto");
		skin(skinEra, outfit, "orochimaru.png", Era.BOTH, "outfit_sound_orochimaru");
		skin(skinEra, outfit, "kimimaro.png", Era.PART_I, "outfit_sound_kimimaro");
		skin(skinEra, outfit, "tayuya.png", Era.PART_I, "outfit_sound_tayuya");
		// Tayuya's curse-seal skins wear her outfit too.
		skin(skinEra, outfit, "tayuya_cs1.png", Era.PART_I, "outfit_sound_tayuya");
		skin(skinEra, outfit, "tayuya_cs2.png", Era.PART_I, "outfit_sound_tayuya");
		skin(skinEra, outfit, "doto.png", Era.PART_I, "outfit_snow_chakra_dark");
		skin(skinEra, outfit, "nadare.png", Era.PART_I, "outfit_snow_chakra_light");
		skin(skinEra, outfit, "fubuki.png", Era.PART_I, "outfit_snow_chakra_light");
		skin(skinEra, outfit, "mizore.png", Era.PART_I, "outfit_snow_chakra_light");
		skin(skinEra, outfit, "dosu.png", Era.PART_I, "outfit_sound_dosu");
		skin(skinEra, outfit, "zaku.png", Era.PART_I, "outfit_sound_zaku");
		skin(skinEra, outfit, "kin.png", Era.PART_I, "outfit_sound_kin");
		SKIN_ERA = Collections.unmodifiableMap(skinEra);
		SKIN_OUTFITS = Collections.unmodifiableMap(outfit);

		// A set, so a template id listed twice counts once. Templates not listed here or in
		// ACTOR_TEMPLATES get no outfit, except for fight outfits.
		Set<String> chars = new LinkedHashSet<>();
		Collections.addAll(chars,
				// Konoha
				"story_chunin_finals_naruto", "chunin_finals_naruto", "chunin_finals_shadow_clone",
				"sasuke_boss",
				"story_rock_lee", "kakashi_boss");
		Collections.addAll(chars,
				"story_gaara", "story_temari", "story_baki", "story_chiyo"); // sand
		// Mist, including the story fight clones and world bosses
		Collections.addAll(chars, "story_tazuna_bridge_zabuza", "tazuna_bridge_zabuza",
				"story_tazuna_bridge_haku", "tazuna_bridge_haku",
				"story_gozu", "story_yagura",
				"kg_world_boss_haku", "story_kg_world_boss_haku");
		Collections.addAll(chars, "story_killer_b", "story_omoi", "story_karui", "story_yugito");
		Collections.addAll(chars, "story_kurotsuchi", "story_kamizuru_jibachi",
				"story_kg_world_boss_onoki", "kg_world_boss_onoki");
		Collections.addAll(chars, "story_hanzo", "story_ame_shinobi", "story_exam_genin_rain", "story_konan");
		Collections.addAll(chars, "story_shibuki", "story_suien", "story_fu");
		Collections.addAll(chars, "story_konoha_crush_kabuto", "konoha_crush_kabuto", "story_orochimaru", "story_kimimaro", "story_tayuya");
		Collections.addAll(chars, "story_doto", "story_nadare", "story_fubuki", "story_mizore");
		Collections.addAll(chars, "story_dosu", "story_zaku", "story_kin");
		CHARACTER_TEMPLATES = Collections.unmodifiableSet(chars);

		Set<String> actors = new LinkedHashSet<>();
		actors.add("village_mission_contact");
		ACTOR_TEMPLATES = Collections.unmodifiableSet(actors);

		// Keys are template ids, not skin files. They are checked before the character sets.
		Map<String, String> fight = new LinkedHashMap<>();
		// Hiruzen wears his outfit only while his fight is live.
		fight.put("story_hiruzen", "outfit_leaf_hiruzen");
		FIGHT_OUTFITS = Collections.unmodifiableMap(fight);

		// Skins that get no outfit when shown below full scale.
		Map<String, String> adultOnly = new LinkedHashMap<>();
		// Keyed by the bare skin file, matching what skinFile returns.
		adultOnly.put("gaara.png", "young_gaara (skin_artist_a, scale 0.6)");
		ADULT_ONLY_SKINS = Collections.unmodifiableMap(adultOnly);

		Map<String, String> notWorn = new LinkedHashMap<>();
		notWorn.put("outfit_sand_gaara",
				"His Shippuden coat; launch Gaara is Part I (gaara.png)");
		notWorn.put("outfit_stone_suzumebachi",
				"Suzumebachi has no launch template (post-launch)");
		NOT_WORN = Collections.unmodifiableMap(notWorn);
	}

	private static void skin(Map<String, Era> era, Map<String, String> outfit, String file,
			Era e, @Nullable String item) {
		era.put(file, e);
		// The era is always recorded, but the outfit only when non-null. That keeps SKIN_ERA a
		// superset of SKIN_OUTFITS's keys.
		if (item != null) outfit.put(file, item);
	}

	/** Skin-file segment of a model path: {@code iceeramen:entities/kurotsuchi.png} → {@code kurotsuchi.png}. */
	public static String skinFile(@Nullable String skinPath) {
		if (skinPath == null) return "";
		// With no separator the whole string is the file name, so "gaara.png" stays "gaara.png". A
		// null path becomes "".
		int slash = skinPath.lastIndexOf(47);
		return slash < 0 ? skinPath : skinPath.substring(slash + 1);
	}

	/** Resting outfit for a character, or {@code null} when they don't wear one. */
	@Nullable
	public static String outfitFor(@Nullable String templateId, @Nullable String skinPath, boolean inStoryFight) {
		// Scale 1.0 means ADULT_ONLY_SKINS never applies through this overload.
		return outfitFor(templateId, skinPath, inStoryFight, 1.0f);
	}

	/**
	 * Outfit for a spawned entity at a given render scale. Non-characters get
	 * {@code null}; skins in {@link #ADULT_ONLY_SKINS} get {@code null} below
	 * full scale. During an attached fight a {@link #FIGHT_OUTFITS} entry
	 * outranks both.
	 */
	@Nullable
	public static String outfitFor(@Nullable String templateId, @Nullable String skinPath,
			boolean inStoryFight, float actorScale) {
		// A null or empty template id never wears anything, not even a fight outfit.
		if (templateId == null || templateId.isEmpty()) return null;
		// This check runs before the character check on purpose: story_hiruzen is not in
		// CHARACTER_TEMPLATES, so he gets his outfit only while inStoryFight holds and resolves to
		// null otherwise. A fight outfit also ignores actorScale.
		if (inStoryFight && FIGHT_OUTFITS.containsKey(templateId)) {
			return FIGHT_OUTFITS.get(templateId);
		}
		if (!CHARACTER_TEMPLATES.contains(templateId) && !ACTOR_TEMPLATES.contains(templateId)) return null;
		String skin = skinFile(skinPath);
		// The cutoff is strict. For example, gaara.png at scale 0.6 gets null, while at exactly
		// 1.0 it keeps outfit_sand_gaara_gourd.
		if (actorScale < 1.0f && ADULT_ONLY_SKINS.containsKey(skin)) return null;
		// Skins registered with a null item have no entry here, so they come back null just like
		// unknown skins.
		return SKIN_OUTFITS.get(skin);
	}

	/**
	 * Server side only: dresses the NPC in the outfit {@link #outfitFor} resolves
	 * for it, or strips outfit pieces when it resolves none.
	 */
	public static void apply(@Nullable ShinobiNpcEntity.CustomEntity npc) {
		// Returns early when the NPC or its world is missing, or when not running server side. In
		// those cases the equipment is never touched.
		if (npc == null || npc.field_70170_p == null || npc.field_70170_p.field_72995_K) return;
		String outfit = outfitFor(npc.getTemplateId(), npc.getSkinPath(), NpcFightRuntime.isAttached(npc),
				npc.getActorScale());
		wear(npc, outfit);
	}

	/**
	 * Drives each of {@link #SLOTS} to {@code outfit}'s piece ({@code null}
	 * strips to empty), writing only slots that differ. A slot holding an item
	 * that is not an outfit piece is left alone.
	 *
	 * @throws IllegalArgumentException if {@code outfit} is neither a shinobi
	 *         outfit nor an NPC outfit
	 */
	public static void wear(MobEntity mob, @Nullable String outfit) {
		// Validation runs before any slot is touched, so a rejected outfit leaves the mob's
		// equipment unchanged.
		if (outfit != null
				&& !ShinobiOutfitArmorItems.OUTFITS.contains(outfit)
				&& !ShinobiOutfitArmorItems.NPC_OUTFITS.contains(outfit))
			throw new IllegalArgumentException("NPCs only wear the shinobi outfits, not " + outfit);
		for (EquipmentSlotType slot : SLOTS) {
			ItemStack worn = mob.func_184582_a(slot);
			// This also applies when stripping: a null outfit empties only empty slots or slots
			// holding outfit pieces, never foreign armor.
			if (!worn.func_190926_b() && !isOutfitPiece(worn)) // not ours: never strip someone else's armor
				continue;
			Item wanted = outfit == null ? Items.field_190931_a
					: ForgeRegistries.ITEMS.getValue(new ResourceLocation("iceeramen", ShinobiOutfitArmorItems.itemId(outfit, slot)));
			// A piece missing from the registry for this slot is treated as empty, so that slot is
			// stripped rather than failing.
			if (wanted == null) wanted = Items.field_190931_a;
			// The slot is written only when the item differs, so calling this every tick on an
			// already-dressed mob changes nothing.
			if (worn.func_77973_b() != wanted) {
				mob.func_184201_a(slot, wanted == Items.field_190931_a ? ItemStack.field_190927_a : new ItemStack(wanted));
				// The drop chance is set only when the slot is written. Slots that are left alone
				// keep whatever chance they had.
				mob.func_184642_a(slot, 0.0f); // outfit pieces never drop
			}
		}
	}

	private static boolean isOutfitPiece(ItemStack stack) {
		ResourceLocation id = stack.func_77973_b().getRegistryName();
		// A stack counts as an outfit piece only if it is in the iceeramen namespace and its path
		// has a known geometry. Other mods' items and plain iceeramen items fail this test and are
		// kept.
		return id != null && "iceeramen".equals(id.func_110624_b())
				&& ShinobiOutfitArmorItems.geometry(id.func_110623_a()) != null;
	}
}

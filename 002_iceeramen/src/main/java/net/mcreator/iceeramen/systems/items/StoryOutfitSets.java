/*
 * Holds the static balance tables for story outfit sets and a registry of those sets keyed by
 * outfit id. Rarity drives every per-piece number: armor, toughness, durability and the MAX_HEALTH
 * bonus all come from checks on ShinobiRollRarity, and the same rarity gives each set its roll
 * weight. A static block fills an insertion-ordered map once at class load. Lookups, arc listings
 * and roll pools all read that map, so arcs and pools come back in registration order. A set's
 * roll chance is its weight divided by the summed weights of every set that shares its arc.
 */
package net.mcreator.iceeramen.systems.items;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.mcreator.iceeramen.systems.progression.ShinobiRollRarity;

/**
 * Story-set outfit balance: per-piece stats by rarity, set bonuses, optional
 * signature abilities, and the weighted roll table of each arc.
 */
public final class StoryOutfitSets {
	private StoryOutfitSets() {
	}

	/** Points rolled onto the piece's single stat. */
	public static final int STAT_PER_PIECE = 1;

	/**
	 * Relative weight in an arc's roll table. Any rarity not listed, such as MYTHIC, falls to the
	 * default of 3.5. A null rarity makes this switch throw NullPointerException, as it does in
	 * the other rarity switches here.
	 */
	public static double rollWeight(ShinobiRollRarity rarity) {
		switch (rarity) {
			case COMMON:
				return 50;
			case UNCOMMON:
				return 40;
			case RARE:
				return 30;
			case EPIC:
				return 18;
			case LEGENDARY:
				return 12;
			default:
				return 3.5;
		}
	}

	/** Armor value each piece grants. */
	public static double armorPerPiece(ShinobiRollRarity rarity) {
		// COMMON and UNCOMMON share 2.5, and every rarity past EPIC takes the default.
		switch (rarity) {
			case COMMON:
			case UNCOMMON:
				return 2.5;
			case RARE:
				return 2.75;
			case EPIC:
				return 3.0;
			default: // LEGENDARY / MYTHIC / UNIQUE
				return 3.25;
		}
	}

	/** Toughness per piece: 0 below legendary, 0.5 from the legendary tier up. */
	public static double toughnessPerPiece(ShinobiRollRarity rarity) {
		// A null rarity equals none of the three and yields 0.0 rather than throwing.
		return rarity == ShinobiRollRarity.LEGENDARY || rarity == ShinobiRollRarity.MYTHIC
				|| rarity == ShinobiRollRarity.UNIQUE ? 0.5 : 0.0;
	}

	/**
	 * Durability of the piece in the given slot ("head", "chest" or "legs"),
	 * scaled by rarity and rounded to tens.
	 */
	public static int maxDurability(ShinobiRollRarity rarity, String slot) {
		// Base durability for the slot, later scaled by durabilityFactor. Slot names are compared
		// exactly, so "Head" or "feet" throw.
		int tierFour;
		if ("head".equals(slot)) {
			tierFour = 6790;
		} else if ("chest".equals(slot)) {
			tierFour = 9860;
		} else if ("legs".equals(slot)) {
			tierFour = 9250;
		} else {
			throw new IllegalArgumentException("Story outfits have no " + slot + " piece");
		}
		// Dividing by 10, rounding and multiplying back snaps the result to the nearest ten. For
		// example, head at RARE is 6790 * 1.25 = 8487.5, and 848.75 rounds to 849, giving 8490.
		// Legs at LEGENDARY is 13875, and 1387.5 rounds up to 1388, giving 13880.
		return (int) Math.round(tierFour * durabilityFactor(rarity) / 10.0) * 10;
	}

	/**
	 * Multiplier on the slot base used by maxDurability, with the same tier grouping as
	 * armorPerPiece.
	 */
	public static double durabilityFactor(ShinobiRollRarity rarity) {
		switch (rarity) {
			case COMMON:
			case UNCOMMON:
				return 1.15;
			case RARE:
				return 1.25;
			case EPIC:
				return 1.35;
			default: // LEGENDARY / MYTHIC / UNIQUE
				return 1.50;
		}
	}

	/** Flat max health bonus by rarity, used by the MAX_HEALTH set bonus. */
	public static double maxHealthBonus(ShinobiRollRarity rarity) {
		// Entry.setBonusDescription casts this value to int for its tooltip, so a RARE set reads
		// "+8 max health".
		switch (rarity) {
			case COMMON:
				return 5;
			case UNCOMMON:
				return 6;
			case RARE:
				return 8;
			case EPIC:
				return 10;
			case LEGENDARY:
				return 15;
			default: // MYTHIC / UNIQUE
				return 20;
		}
	}

	/**
	 * Full-set bonus kinds, each carrying its tooltip text and a numeric amount. MAX_HEALTH and
	 * CURSED_SEAL store 0 because their real values depend on rarity or seal stage, and
	 * Entry.setBonusDescription works those values out.
	 */
	public enum SetBonus {
		MELEE_DAMAGE("+6% taijutsu and melee damage", 0.06),
		CHAKRA_REGEN("+10% chakra regeneration", 0.10),
		MOVE_SPEED("+5% movement speed", 0.05),
		COOLDOWN("-6% jutsu cooldowns", 0.06),
		CHAKRA_COST("-6% chakra cost", 0.06),
		HEALING("+10% healing received", 0.10),
		/** Flat bonus max health, amount from StoryOutfitSets.maxHealthBonus(rarity). */
		MAX_HEALTH("+max health by rarity", 0),
		PHYSICAL_TAKEN("5% less physical damage taken", 0.05),
		NINJUTSU_TAKEN("8% less ninjutsu damage taken", 0.08),
		GENJUTSU_CONTEST("+15 Genjutsu when resisting genjutsu", 15),
		STATUS_RESIST("20% shorter burn, poison, bleed, slow and stun", 0.20),
		/** Tayuya's seal sets: the bonus grows with the worn seal's stage. */
		CURSED_SEAL("+max health and Tayuya clan damage by seal stage", 0);

		private final String description;
		private final double amount;

		SetBonus(String description, double amount) {
			this.description = description;
			this.amount = amount;
		}

		public String description() {
			return description;
		}

		/** Fraction, except GENJUTSU_CONTEST where it's flat genjutsu power. */
		public double amount() {
			return amount;
		}
	}

	/**
	 * Signature ability: a damage bonus for casts matching a release key prefix
	 * or category, or for sword hits.
	 */
	public static final class Signature {
		private final String name;
		private final String description;
		private final double damageBonus;
		private final List<String> releaseKeyPrefixes;
		private final List<String> categories;
		private final boolean swordHits;

		/**
		 * Both lists are wrapped as read-only views. The lists built by keys are fixed-size
		 * Arrays.asList lists, so neither can grow afterwards.
		 */
		Signature(String name, String description, double damageBonus,
				List<String> releaseKeyPrefixes, List<String> categories, boolean swordHits) {
			this.name = name;
			this.description = description;
			this.damageBonus = damageBonus;
			this.releaseKeyPrefixes = Collections.unmodifiableList(releaseKeyPrefixes);
			this.categories = Collections.unmodifiableList(categories);
			this.swordHits = swordHits;
		}

		public boolean swordHits() {
			return swordHits;
		}

		public String name() {
			return name;
		}

		public String description() {
			return description;
		}

		public double damageBonus() {
			return damageBonus;
		}

		public List<String> releaseKeyPrefixes() {
			return releaseKeyPrefixes;
		}

		public List<String> categories() {
			return categories;
		}

		/** True when the release key is a listed prefix or starts with one plus "_", or the category matches. */
		public boolean matches(String releaseKey, String category) {
			// A prefix matches only the whole key or the key followed by an underscore. With
			// prefix "water", both "water" and "water_bullet" match but "waterfall" does not. A
			// null key skips the prefix checks and falls through to the category test.
			if (releaseKey != null) {
				for (String prefix : releaseKeyPrefixes) {
					if (releaseKey.equals(prefix) || releaseKey.startsWith(prefix + "_")) {
						return true;
					}
				}
			}
			// Categories need an exact, case-sensitive match, and a null category returns false.
			return category != null && categories.contains(category);
		}
	}

	/**
	 * Balance data for one outfit set: its owner, rarity, the stat each piece rolls, its full-set
	 * bonus, roll arc and an optional signature (null when absent). The rig and sealStage fields
	 * let several sets share one outfit model, as the two Cursed Seal stages do.
	 */
	public static final class Entry {
		private final String outfit;
		private final String character;
		private final String village;
		private final ShinobiRollRarity rarity;
		private final String stat;
		private final SetBonus setBonus;
		private final String arc;
		private final Signature signature;
		private final String rig;
		private final int sealStage;

		Entry(String outfit, String character, String village, ShinobiRollRarity rarity,
				String stat, SetBonus setBonus, String arc, Signature signature) {
			// Ordinary sets use their own outfit id as the rig and have no seal stage.
			this(outfit, outfit, 0, character, village, rarity, stat, setBonus, arc, signature);
		}

		Entry(String outfit, String rig, int sealStage, String character, String village,
				ShinobiRollRarity rarity, String stat,
				SetBonus setBonus, String arc, Signature signature) {
			this.rig = rig;
			this.sealStage = sealStage;
			this.outfit = outfit;
			this.character = character;
			this.village = village;
			this.rarity = rarity;
			this.stat = stat;
			this.setBonus = setBonus;
			this.arc = arc;
			this.signature = signature;
		}

		public String outfit() {
			return outfit;
		}

		public String character() {
			return character;
		}

		public String village() {
			return village;
		}

		public ShinobiRollRarity rarity() {
			return rarity;
		}

		public String stat() {
			return stat;
		}

		public SetBonus setBonus() {
			return setBonus;
		}

		/** Full-set bonus line with live values - the Cursed Seal lists its current stage, not the generic promise. */
		public String setBonusDescription() {
			// The Cursed Seal text comes from the seal stage, so stage 2 gives "+20 max health,
			// +30% Tayuya clan damage".
			if (setBonus == SetBonus.CURSED_SEAL) {
				return TayuyaCursedSealOutfits.setBonusDescription(sealStage);
			}
			// MAX_HEALTH fills in its rarity amount, so the COMMON Gozu set reads "+5 max health".
			// Every other bonus uses its fixed description.
			return setBonus == SetBonus.MAX_HEALTH
					? "+" + (int) StoryOutfitSets.maxHealthBonus(rarity) + " max health"
					: setBonus.description();
		}

		/** The shared outfit rig; the outfit itself for ordinary sets. */
		public String rig() {
			return rig;
		}

		/** The Cursed Seal stage of this set; 0 for every other set. */
		public int sealStage() {
			return sealStage;
		}

		public String arc() {
			return arc;
		}

		public Signature signature() {
			return signature;
		}
	}

	/**
	 * Registry of story sets keyed by outfit id, and the LinkedHashMap keeps registration order
	 * for all, arcs and pool. Only add writes to it, so sets built directly through the Entry
	 * constructor, such as the Cursed Seal stages, are not listed here.
	 */
	private static final Map<String, Entry> BY_OUTFIT = new LinkedHashMap<>();

	static {
		// Short aliases keep the registration rows compact. No UNIQUE set is registered.
		ShinobiRollRarity c = ShinobiRollRarity.COMMON;
		ShinobiRollRarity u = ShinobiRollRarity.UNCOMMON;
		ShinobiRollRarity r = ShinobiRollRarity.RARE;
		ShinobiRollRarity e = ShinobiRollRarity.EPIC;
		ShinobiRollRarity l = ShinobiRollRarity.LEGENDARY;
		ShinobiRollRarity m = ShinobiRollRarity.MYTHIC;
		SetBonus melee = SetBonus.MELEE_DAMAGE;
		SetBonus regen = SetBonus.CHAKRA_REGEN;
		SetBonus speed = SetBonus.MOVE_SPEED;
		SetBonus cd = SetBonus.COOLDOWN;
		SetBonus cost = SetBonus.CHAKRA_COST;
		SetBonus heal = SetBonus.HEALING;
		SetBonus hp = SetBonus.MAX_HEALTH;
		SetBonus guard = SetBonus.PHYSICAL_TAKEN;
		SetBonus ninResist = SetBonus.NINJUTSU_TAKEN;
		SetBonus genResist = SetBonus.GENJUTSU_CONTEST;
		SetBonus statusResist = SetBonus.STATUS_RESIST;

		// Sets that share an arc id form one roll table. For example, leaf_p holds Rock Lee and
		// Naruto, while leaf_1 holds Sasuke, Kakashi and Hiruzen.
		add("outfit_leaf_rock_lee", "Rock Lee", "leaf", u, "strength", melee, "leaf_p", null);
		add("outfit_leaf_naruto", "Naruto", "leaf", r, "chakra", regen, "leaf_p", null);
		add("outfit_leaf_sasuke", "Sasuke", "leaf", e, "agility", speed, "leaf_1", null);
		add("outfit_leaf_kakashi", "Kakashi", "leaf", l, "genjutsu", cd, "leaf_1", null);
		add("outfit_leaf_hiruzen", "Hiruzen", "leaf", m, "chakra", cost, "leaf_1",
				sig("The Professor", "+10% damage from the five basic natures", 0.10, keys(), keys("basic_nature")));

		add("outfit_sand_baki", "Baki", "sand", u, "strength", melee, "sand_p", null);
		add("outfit_sand_temari", "Temari", "sand", r, "agility", speed, "sand_p", null);
		add("outfit_sand_chiyo", "Chiyo", "sand", l, "medical", heal, "sand_1", null);
		add("outfit_sand_gaara", "Gaara", "sand", m, "fortitude", ninResist, "sand_1",
				sig("Absolute Defense", "+12% Magnet Release damage", 0.12, keys("magnet"), keys()));

		add("outfit_mist_gozu", "Gozu", "mist", c, "fortitude", hp, "mist_p", null);
		add("outfit_mist_haku", "Haku", "mist", r, "agility", speed, "mist_p", null);
		add("outfit_mist_zabuza", "Zabuza", "mist", l, "agility", melee, "mist_1", null);
		add("outfit_mist_yagura", "Yagura", "mist", m, "chakra", regen, "mist_1",
				sig("Three-Tails' Coral", "+12% Water and Ice Release damage", 0.12, keys("water", "ice"), keys()));

		add("outfit_cloud_omoi", "Omoi", "cloud", u, "agility", speed, "cloud_p", null);
		add("outfit_cloud_karui", "Karui", "cloud", r, "strength", melee, "cloud_p", null);
		add("outfit_cloud_yugito", "Yugito", "cloud", l, "agility", cd, "cloud_1", null);
		add("outfit_cloud_killer_b", "Killer B", "cloud", m, "agility", genResist, "cloud_1",
				swords("Eight Swords", "+12% sword damage", 0.12));

		add("outfit_stone_suzumebachi", "Suzumebachi", "stone", u, "agility", speed, "stone_p", null);
		add("outfit_stone_kurotsuchi", "Kurotsuchi", "stone", r, "fortitude", guard, "stone_p", null);
		add("outfit_stone_jibachi", "Jibachi", "stone", e, "strength", melee, "stone_1", null);
		add("outfit_stone_onoki", "Onoki", "stone", m, "chakra", cost, "stone_1",
				sig("Dust Particle", "+12% Dust and Earth Release damage", 0.12, keys("dust", "earth"), keys()));

		add("outfit_rain_ame_genin", "Rain Genin", "rain", c, "fortitude", guard, "rain_p", null);
		add("outfit_rain_konan", "Konan", "rain", e, "genjutsu", cd, "rain_p", null);
		add("outfit_rain_hanzo", "Hanzo", "rain", l, "medical", statusResist, "rain_1", null);
		add("outfit_rain_pain", "Pain", "rain", m, "genjutsu", cost, "rain_1",
				sig("Six Paths", "+12% Rinnegan jutsu damage", 0.12, keys("rinnegan"), keys()));

		add("outfit_waterfall_shibuki", "Shibuki", "waterfall", u, "chakra", regen, "waterfall", null);
		add("outfit_waterfall_suien", "Suien", "waterfall", r, "agility", speed, "waterfall", null);
		add("outfit_waterfall_fu", "Fu", "waterfall", m, "chakra", hp, "waterfall",
				sig("Lucky Seven", "+30% Wind Release damage", 0.30, keys("wind"), keys()));

		add("outfit_sound_kabuto", "Kabuto", "sound", r, "medical", heal, "conv_exams", null);
		add("outfit_sound_kimimaro", "Kimimaro", "sound", l, "fortitude", guard, "conv_exams", null);
		add("outfit_sound_orochimaru", "Orochimaru", "sound", m, "genjutsu", cd, "conv_exams",
				sig("Forbidden Research", "+10% clan jutsu damage", 0.10, keys(), keys("clan")));
	}

	private static void add(String outfit, String character, String village, ShinobiRollRarity rarity,
			String stat, SetBonus setBonus, String arc, Signature signature) {
		// A repeated outfit id would replace the earlier entry but keep that entry's original
		// position in the map.
		BY_OUTFIT.put(outfit, new Entry(outfit, character, village, rarity, stat, setBonus, arc, signature));
	}

	private static Signature sig(String name, String description, double bonus,
			List<String> keys, List<String> categories) {
		// Signatures built here never apply to sword hits.
		return new Signature(name, description, bonus, keys, categories, false);
	}

	private static Signature swords(String name, String description, double bonus) {
		// Sword signatures carry no keys or categories, so matches always returns false for them.
		return new Signature(name, description, bonus, keys(), keys(), true);
	}

	private static List<String> keys(String... values) {
		return Arrays.asList(values);
	}

	public static List<Entry> all() {
		// Returns a fresh list, so callers can reorder or trim it without touching the registry.
		return new ArrayList<>(BY_OUTFIT.values());
	}

	public static Entry forOutfit(String outfit) {
		// Both null and an unregistered id yield null.
		return outfit == null ? null : BY_OUTFIT.get(outfit);
	}

	public static Entry forItemId(String itemPath) {
		// Turns an item path into its outfit id through ShinobiOutfitArmorItems.geometry, then
		// looks that id up here.
		return forOutfit(ShinobiOutfitArmorItems.geometry(itemPath));
	}

	/** Arc ids in registration order. */
	public static List<String> arcs() {
		List<String> arcs = new ArrayList<>();
		for (Entry entry : BY_OUTFIT.values()) {
			// The linear contains check keeps only the first occurrence, so arcs appear in the
			// order their first set was registered.
			if (!arcs.contains(entry.arc())) {
				arcs.add(entry.arc());
			}
		}
		return arcs;
	}

	public static List<Entry> pool(String arc) {
		List<Entry> pool = new ArrayList<>();
		for (Entry entry : BY_OUTFIT.values()) {
			// The registered arc is the receiver, so a null argument matches nothing and gives an
			// empty pool.
			if (entry.arc().equals(arc)) {
				pool.add(entry);
			}
		}
		return pool;
	}

	/**
	 * Odds of a specific set in its arc table: its rarity weight over the sum
	 * of the weights of every set in the same arc.
	 */
	public static double chance(Entry entry) {
		// In leaf_1 the weights sum to 18 + 12 + 3.5 = 33.5, so Hiruzen's MYTHIC chance is 3.5 /
		// 33.5, about 0.104.
		double total = 0;
		for (Entry other : pool(entry.arc())) {
			total += rollWeight(other.rarity());
		}
		// An arc with no registered sets, such as the dungeon_tayuya arc of a Cursed Seal entry,
		// sums to 0. The guard then returns 0 instead of dividing by zero and giving NaN.
		return total <= 0 ? 0 : rollWeight(entry.rarity()) / total;
	}
}

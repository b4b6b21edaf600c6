/*
 * Describes each Treasury reroll board as an enum constant carrying its art folder, frame sizes
 * and counts, screen copy, six ARGB tag colours and glyph name. The methods turn that data into
 * live readouts: texture paths with Story Seal fallbacks to the OUTFIT art, guide rows built from
 * the catalog services and the client-synced unlock and draw records, per-tier chance totals built
 * from those rows, and credit counts read from Treasury NBT. The static sealArc is shared state
 * that the Story Seal label, rows, credits and credit icon all read, so it must be set to the open
 * arc before they are called.
 */
package net.mcreator.iceeramen.gui.scroll.roll;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.mcreator.iceeramen.gui.scroll.ScrollIcons;
import net.mcreator.iceeramen.gui.scroll.hub.TreasuryActions;
import net.mcreator.iceeramen.systems.economy.EnhancedEconomyCatalog;
import net.mcreator.iceeramen.systems.economy.VirtualAssetKey;
import net.mcreator.iceeramen.systems.items.StoryOutfitSets;
import net.mcreator.iceeramen.systems.progression.IceeMenuClientState;
import net.mcreator.iceeramen.systems.progression.RinneganPathProgression;
import net.mcreator.iceeramen.systems.progression.ShinobiRollService;
import net.mcreator.iceeramen.systems.progression.StorySealService;
import net.mcreator.iceeramen.systems.progression.SummoningContractCatalog;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.nbt.ListNBT;
import net.minecraft.util.ResourceLocation;

/** Every reroll board in the Treasury: its art sheets, frame timings, copy and tag
 *  colours, plus the live odds, ownership and credit readouts for its pool. */
public enum RollBoard {
	/**
	 * Arguments follow the constructor order: art folder, frame width and height, charge, react
	 * and cast frame counts, durable flag, eleven copy strings, six ARGB tag colours, then the
	 * glyph name.
	 */
	CLAN("clan", 160, 136, 12, 40, 18, false,
			"TREASURY \u00b7 CLAN REROLLS", "Clan Reroll",
			"Twelve clans wait on the Blood Seal. Let your blood fall and see which one claims you.",
			"HOLD TO OFFER YOUR BLOOD",
			"Or hold Space. Clans you roll are added, never taken away.",
			"WHAT CAN ANSWER", "TIER ODDS",
			"CLAN AWAKENED", "ALREADY YOURS \u00B7 RE-GRANTED",
			"Clan awakened: {name}.", null,
			"Gold, black and Rinnegan tags hold the rarest blood. They wait for you to break them.",
			0xFFF5ECD6, 0xFF2A2118, 0xFFA82E24, 0xFFA82E24, 0xFFFBF5E4, 0xFF2A2118,
			"clan"),
	/** Draws a Clan Implant into the Boss Vault instead of granting the clan directly. */
	CLAN_ENHANCED("clan_enhanced", 160, 136, 12, 40, 18, true,
			"TREASURY \u00B7 ENHANCED CLAN REROLLS", "Enhanced Clan Reroll",
			"The Gilded Seal draws a Clan Implant: keep it, trade it, or implant it when you choose.",
			"HOLD TO DRAW A CLAN IMPLANT",
			"Or hold Space. Implants wait in your Boss Vault until you use them.",
			"WHAT CAN ANSWER", "TIER ODDS",
			"IMPLANT READY", "ALREADY YOURS \u00B7 KEEP OR TRADE",
			"Sealed as a Clan Implant in your Boss Vault.",
			"You already carry this exact bloodline. Keep the implant, or trade it.",
			"Gold, black and Rinnegan tags hold the rarest implants. They wait for you to break them.",
			0xFF1A1014, 0xFF5A3A04, 0xFFC9980E, 0xFFE8B83A, 0xFF22161A, 0xFFFFE9A0,
			"clan"),
	/**
	 * Sage result ids carry a sage_ prefix, which stripFor removes to find the art strip.
	 */
	SAGE("sage", 144, 120, 12, 22, 0, false,
			"TREASURY \u00b7 SAGE MODE ROLLS", "Sage Mode Roll",
			"Natural energy spirals into the still pond. Hold still and see which sage answers.",
			"HOLD TO GATHER NATURAL ENERGY",
			"Or hold Space. Let go and the energy drains away.",
			"SAGE MODES", "ODDS",
			"SAGE MODE AWAKENED", "ALREADY AWAKENED",
			"{name} awakened.", "Already awakened: {name}.",
			"Gold and black tags hold Legendary and Mythic sages. They wait for you to break them.",
			0xFFE8ECD6, 0xFF2A2118, 0xFF3E7A3A, 0xFFC8641E, 0xFFF6F4E4, 0xFF2A2118,
			"sage"),
	/**
	 * The only board whose credits come from the summoning-contract holding key rather than a
	 * product count; its dragon result uses a differently named strip.
	 */
	SUMMON("summon", 160, 120, 12, 26, 0, true,
			"TREASURY \u00b7 SUMMONING CONTRACTS", "Summoning Contract",
			"Sign the contract in blood and form the five seals. See which summon answers.",
			"HOLD TO FORM THE SEALS",
			"Or hold Space. Boar, Dog, Bird, Monkey, Ram.",
			"WHAT CAN ANSWER", "ODDS",
			"CONTRACT UNLOCKED", "ALREADY UNLOCKED",
			"{name} answers the contract.", "{name} is already bound to you.",
			"Gold and black tags hold Legendary and Mythic summons. They wait for you to break them.",
			0xFFF0E2D2, 0xFF2A2118, 0xFF6A2A1A, 0xFF6A2A1A, 0xFFFBF5E4, 0xFF2A2118,
			"summon"),
	/**
	 * SWORD is the default branch in rows, credits, creditIcon and creditName, so a new constant
	 * added without its own cases there would be treated as a sword board.
	 */
	SWORD("sword", 136, 124, 12, 24, 0, false,
			"TREASURY \u00b7 LEGENDARY SWORDS", "Seven Swords of the Mist",
			"Seven blades turn in the mist. Part it and draw the one that answers.",
			"HOLD TO PART THE MIST",
			"Or hold Space. The seven blades turn in the mist while you channel.",
			"THE SEVEN SWORDS", "ALL LEGENDARY",
			"ADDED TO YOUR INVENTORY", "ANOTHER COPY",
			"Legendary sword received: {name}.", null,
			"Gold tags hold blades you have never drawn. They wait for you to draw them.",
			0xFFE4E8E2, 0xFF23303A, 0xFF3A5A6E, 0xFF3A5A6E, 0xFFF4F2EA, 0xFF2A2118,
			"sword"),
	/**
	 * Its charge strip and glyph texture also serve as the Story Seal's fallbacks when that
	 * board's own files are absent.
	 */
	OUTFIT("outfit", 160, 136, 12, 24, 0, false,
			"TREASURY \u00b7 HALLOWEEN WARDROBE", "Halloween Wardrobe",
			"14 limited time Halloween outfits. Each roll gives one full outfit: headgear, top and pants.",
			"HOLD TO KINDLE THE LANTERNS",
			"Or hold Space. A repeat outfit gives another copy.",
			"THE WARDROBE", "TIER ODDS",
			"ADDED TO YOUR INVENTORY", "ANOTHER COPY",
			"Halloween outfit received: {name}.", null,
			"Gold and black tags hold Legendary and Mythic outfits. They wait for you to break them.",
			0xFF2A1A2E, 0xFF120A14, 0xFFE07B2A, 0xFFF2A04A, 0xFFFBF2E4, 0xFF2A1A2E,
			"outfit"),
	/** The Halloween Armory: one weapon per roll, Common through Mythic, fourteen of them. */
	HALLOWEEN_WEAPON("halloween_weapon", 160, 136, 12, 24, 0, false,
			"TREASURY \u00b7 HALLOWEEN ARMORY", "Halloween Armory",
			"14 limited time Halloween weapons. Each roll gives one weapon, Common to Mythic.",
			"HOLD TO BREAK THE COFFIN CHAINS",
			"Or hold Space. A repeat weapon gives another copy.",
			"THE ARMORY", "TIER ODDS",
			"ADDED TO YOUR INVENTORY", "ANOTHER COPY",
			"Halloween weapon received: {name}.", null,
			"Gold and black tags hold Legendary and Mythic weapons. They wait for you to break them.",
			0xFF1C2620, 0xFF0A120C, 0xFF6FA83E, 0xFFA6DC62, 0xFFF0F2E2, 0xFF1C2620,
			"halloween_weapon"),
	/** Story Seal: burns one village seal tag for a piece (headgear, top or pants) of the
	 *  active arc's wardrobe. The tag count for the open arc shows as the credit readout. */
	STORY_SEAL("story_seal", 160, 136, 12, 24, 0, false,
			"STORY SEAL", "Story Seal",
			"The arc's closing scroll lies on the Kage's desk, held shut by the village's seal tag. Burn the tag to open it.",
			"HOLD TO BURN THE SEAL TAG",
			"Or hold Space. Each seal gives one piece: headgear, top or pants.",
			"THE ARC'S WARDROBE", "TIER ODDS",
			"ADDED TO YOUR INVENTORY", "ANOTHER COPY",
			"Story outfit piece received: {name}.", null,
			"Gold and black tags hold Legendary and Mythic outfits. They wait for you to break them.",
			0xFFE9DDBF, 0xFF2A2118, 0xFFA82E24, 0xFFA82E24, 0xFFFBF5E4, 0xFF2A2118,
			"story_seal");

	/** Arc whose seal the Story Seal board is currently showing. */
	public static String sealArc = "";
	public static final int[] COUNTS = {1, 5, 10, 20};
	public static final int FPS = 14;
	/**
	 * Twelve clan names, the same count given in the CLAN intro copy.
	 */
	public static final String[] RING = {"nara", "aburame", "iburi", "kaguya", "hyuga", "akimichi", "sai",
			"uzumaki", "tsuchigumo", "uchiha", "senju", "namikaze"};
	/** Reaction length of the "lee" strip on the clan boards. */
	public static final int LEE_REACT_FRAMES = 120;

	/**
	 * Folder name that sheet() places under the rolls art directory.
	 */
	public final String art;
	public final int frameW;
	public final int frameH;
	/**
	 * Default reaction length; reactFrames(String) overrides it for the "lee" strip on the clan
	 * boards.
	 */
	public final int chargeFrames;
	public final int reactFrames;
	public final int castFrames;
	public final boolean durable;
	public final String label;
	public final String title;
	public final String intro;
	public final String hold;
	public final String hint;
	public final String guideTitle;
	public final String guideNote;
	public final String newText;
	public final String dupText;
	/**
	 * Result line; "{name}" is the placeholder for the result's display name.
	 */
	public final String line;
	public final String dupLine;
	public final String tagHint;
	/**
	 * This and the next five fields are ARGB colours with full alpha (0xFF high byte).
	 */
	public final int tagBack;
	public final int tagBorder;
	public final int tagFrame;
	public final int tagGlyph;
	public final int tagFront;
	public final int tagName;
	/**
	 * File name, without extension, under the rolls/tags directory that glyphTexture() loads.
	 */
	public final String glyph;

	/** Reaction frame count for the given strip; the clan boards' "lee" strip runs longer. */
	public int reactFrames(String strip) {
		// For example, CLAN with "lee" gives 120 instead of its 40, while SAGE with "lee" still
		// gives its own 22, because only the clan boards get the override.
		return clanBoard() && "lee".equals(strip) ? LEE_REACT_FRAMES : reactFrames;
	}

	/**
	 * Enum constants are built before the class's other static fields are initialised, so this
	 * constructor must not read TIERS, RING, COUNTS or sealArc.
	 */
	RollBoard(String art, int frameW, int frameH, int chargeFrames, int reactFrames, int castFrames, boolean durable,
			String label, String title, String intro, String hold, String hint, String guideTitle, String guideNote,
			String newText, String dupText, String line, String dupLine, String tagHint, int tagBack, int tagBorder,
			int tagFrame, int tagGlyph, int tagFront, int tagName, String glyph) {
		this.art = art;
		this.frameW = frameW;
		this.frameH = frameH;
		this.chargeFrames = chargeFrames;
		this.reactFrames = reactFrames;
		this.castFrames = castFrames;
		this.durable = durable;
		this.label = label;
		this.title = title;
		this.intro = intro;
		this.hold = hold;
		this.hint = hint;
		this.guideTitle = guideTitle;
		this.guideNote = guideNote;
		this.newText = newText;
		this.dupText = dupText;
		this.line = line;
		this.dupLine = dupLine;
		this.tagHint = tagHint;
		this.tagBack = tagBack;
		this.tagBorder = tagBorder;
		this.tagFrame = tagFrame;
		this.tagGlyph = tagGlyph;
		this.tagFront = tagFront;
		this.tagName = tagName;
		this.glyph = glyph;
	}

	/**
	 * Both clan boards share the Rinnegan path strip naming in stripFor and the longer "lee"
	 * reaction.
	 */
	public boolean clanBoard() {
		return this == CLAN || this == CLAN_ENHANCED;
	}

	/** Boards whose guide shows per-tier odds. */
	public boolean tierGuide() {
		// SAGE, SUMMON and SWORD are the boards left out.
		return clanBoard() || this == OUTFIT || this == HALLOWEEN_WEAPON || this == STORY_SEAL;
	}

	public String sheet(String name) {
		// For example, CLAN.sheet("charge") yields
		// "iceeramen:textures/gui/scroll/art/rolls/clan/charge.png".
		return "iceeramen:textures/gui/scroll/art/rolls/" + art + "/" + name + ".png";
	}

	/** The board's strip texture, or null when it is missing; a missing charge strip
	 *  still resolves (the Story Seal borrows the wardrobe's). */
	public ResourceLocation strip(String name) {
		String path = sheet(name);
		if (StorySealClient.exists(path)) {
			return new ResourceLocation(path);
		}
		// Any other missing strip returns null, so callers must check for null before drawing.
		if (!"charge".equals(name)) {
			return null;
		}
		// Only the Story Seal swaps in OUTFIT's charge path; every other board returns its own
		// path even though the existence check failed.
		return new ResourceLocation(this == STORY_SEAL ? OUTFIT.sheet("charge") : path);
	}

	public String glyphTexture() {
		String path = "iceeramen:textures/gui/scroll/art/rolls/tags/" + glyph + ".png";
		// The fallback recurses only once: OUTFIT is not STORY_SEAL, so its call returns its own
		// tag path directly.
		return this == STORY_SEAL && !StorySealClient.exists(path) ? OUTFIT.glyphTexture() : path;
	}

	public String labelText() {
		// Upper-cases with Locale.ROOT so the arc name does not change with the user's locale, as
		// it would under Turkish dotted and dotless i rules.
		return this == STORY_SEAL ? "STORY SEAL \u00B7 "
				+ StorySealClient.arcName(sealArc).toUpperCase(java.util.Locale.ROOT) : label;
	}

	/** Accent colour for a rarity tier. */
	public static int rarityColor(String tier) {
		// A null tier becomes "" and falls through to the grey default; matching is
		// case-sensitive, unlike rank().
		switch (tier == null ? "" : tier) {
			case "Uncommon": return 0xFF2E9A42;
			case "Rare": return 0xFF2A8ED8;
			case "Epic": return 0xFF9A5ADE;
			case "Legendary": return 0xFFC9980E;
			case "Mythic": return 0xFFD63CBE;
			case "Unique": return 0xFFF05A14;
			default: return 0xFF8E949C;
		}
	}

	/** Brighter variant of {@link #rarityColor(String)}. */
	public static int rarityBright(String tier) {
		// Uses the same case-sensitive tier names and the same null handling as rarityColor.
		switch (tier == null ? "" : tier) {
			case "Uncommon": return 0xFF5CD86E;
			case "Rare": return 0xFF5CC8FF;
			case "Epic": return 0xFFC894FF;
			case "Legendary": return 0xFFFFD84A;
			case "Mythic": return 0xFFFF7AEC;
			case "Unique": return 0xFFFFA347;
			default: return 0xFFC6CCD4;
		}
	}

	/** 1-based position of the tier in {@link #TIERS}; unknown tiers rank 1. */
	public static int rank(String tier) {
		// For example, "epic" ranks 4 and "Unique" ranks 7; null never matches equalsIgnoreCase,
		// so it ranks 1 like any unknown tier.
		for (int i = 0; i < TIERS.length; i++)
			if (TIERS[i].equalsIgnoreCase(tier)) return i + 1;
		return 1;
	}

	/** Rarity tiers, lowest first. */
	public static final String[] TIERS = {"Common", "Uncommon", "Rare", "Epic", "Legendary", "Mythic", "Unique"};

	static String tierName(String any) {
		// Turns any casing into the canonical spelling that tierTotals matches exactly, such as
		// "LEGENDARY" into "Legendary"; an unknown name becomes "Common".
		for (String t : TIERS) if (t.equalsIgnoreCase(any)) return t;
		return "Common";
	}

	/** True when the synced unlock record exists and is done; any lookup failure reads as not owned. */
	public static boolean owned(String unlockId) {
		// A null or empty id returns false before any lookup; the id must both have an entry and
		// be marked done.
		try {
			return unlockId != null && !unlockId.isEmpty()
					&& IceeMenuClientState.hasUnlockEntry(unlockId)
					&& IceeMenuClientState.isUnlockDone(unlockId);
		} catch (RuntimeException ignored) {
			return false;
		}
	}

	static boolean hasBaseRinnegan() {
		// This flag decides which clan definitions and enhanced entries rows() lists for the clan
		// boards.
		return owned("iceeramen:rinnegan_unlock");
	}

	/** Bare ids gain the mod namespace; ids that already carry one pass through, and
	 *  a missing path falls back to the notice icon. */
	static String mod(String path) {
		// For example, "items/x" becomes "iceeramen:items/x", while "minecraft:x" is returned
		// unchanged.
		return path == null || path.isEmpty() ? ScrollIcons.set("act_notice")
				: path.indexOf(':') >= 0 ? path : "iceeramen:" + path;
	}

	/** One row of a board's guide. */
	public static final class Row {
		/**
		 * tier holds a display name that tierTotals compares exactly; sub defaults to "" so rows
		 * that never set it show no subtitle.
		 */
		public String id, name, sub = "", tier, icon;
		/**
		 * A percentage on a 0 to 100 scale: the enhanced and Story Seal rows multiply by 100 to
		 * get there.
		 */
		public double pct;
		public boolean owned;
	}

	/** Maps a result id to the name of its art strip. */
	public String stripFor(String resultId) {
		// A null id is treated as "", so every branch can call string methods on it safely.
		String id = resultId == null ? "" : resultId;
		switch (this) {
			case SAGE:
				// For example, "sage_toad" becomes "toad"; an id without the prefix passes through
				// unchanged.
				return id.startsWith("sage_") ? id.substring(5) : id;
			case SUMMON:
				// The dragon's strip is named dragon_summon.
				return "dragon".equals(id) ? "dragon_summon" : id;
			case CLAN:
			case CLAN_ENHANCED:
				// Strips the 9-character "rinnegan_" prefix and the 5-character "_path" suffix, so
				// "rinnegan_x_path" becomes "x".
				return (id.startsWith("rinnegan_") && id.endsWith("_path"))
						? id.substring(9, id.length() - 5) : id;
			default:
				return id;
		}
	}

	/** Rinnegan branch-path ids wear the rinnegan_ ... _path wrapper. */
	public static boolean isPath(String resultId) {
		return resultId != null && resultId.startsWith("rinnegan_") && resultId.endsWith("_path");
	}

	/** Icon texture for a result on this board, falling back to the board's shop icon. */
	public String iconFor(String resultId) {
		// Catalog boards search their definitions in order and fall back to the shop icon; the
		// sword, outfit and weapon boards build a path from the id without checking that the file
		// exists.
		switch (this) {
			case SAGE:
				for (ShinobiRollService.SageModeRollDefinition d
						: ShinobiRollService.getSageModeDefinitions())
					if (d.getId().equals(resultId)) return mod(d.getIconItemPath());
				return ScrollIcons.set("shop_sage");
			case SUMMON:
				for (SummoningContractCatalog.Entry e : SummoningContractCatalog.ENTRIES)
					if (e.id.equals(resultId)) return mod(e.icon);
				return ScrollIcons.set("shop_contract");
			case SWORD:
				return "iceeramen:textures/gui/scroll/art/rolls/sword_icons/" + resultId + "_gui.png";
			case OUTFIT:
				return "iceeramen:textures/gui/scroll/art/rolls/outfit_icons/" + resultId + ".png";
			case HALLOWEEN_WEAPON:
				return "iceeramen:textures/gui/scroll/art/rolls/halloween_weapon_icons/" + resultId + ".png";
			case STORY_SEAL:
				return StorySealClient.outfitIcon(resultId);
			// Covers both clan boards; it always passes true, the same flag rows() passes when the
			// base Rinnegan is owned.
			default:
				for (ShinobiRollService.ClanDefinition c
						: ShinobiRollService.getClanDefinitions(true))
					if (c.getId().equals(resultId)) return mod(c.getIconItemPath());
				return ScrollIcons.set("shop_clan");
		}
	}

	/** The board's guide rows, in catalog order, with live chances. */
	public List<Row> rows() {
		List<Row> out = new ArrayList<>();
		// Read once up front, although only the two clan cases use it.
		boolean rin = hasBaseRinnegan();
		switch (this) {
			case SAGE:
				for (ShinobiRollService.SageModeRollDefinition d : ShinobiRollService.getSageModeDefinitions()) {
					Row r = new Row();
					r.id = d.getId();
					r.name = d.getDisplayName();
					r.tier = d.getRarity().getDisplayName();
					r.pct = d.getChancePercent();
					r.icon = mod(d.getIconItemPath());
					r.owned = owned(d.getUnlockId());
					r.sub = r.owned ? "OWNED" : "";
					out.add(r);
				}
				break;
			case SUMMON:
				for (SummoningContractCatalog.Entry e : SummoningContractCatalog.ENTRIES) {
					// Tier and chance come from the entry's roll definition, and an unowned row
					// names that definition as what it still needs.
					ShinobiRollService.SageModeRollDefinition d = e.roll();
					Row r = new Row();
					r.id = e.id;
					r.name = e.name;
					r.tier = d.getRarity().getDisplayName();
					r.pct = d.getChancePercent();
					r.icon = mod(e.icon);
					r.owned = owned(e.unlock);
					r.sub = r.owned ? "OWNED"
							: "NEEDS " + d.getDisplayName().toUpperCase(java.util.Locale.ROOT);
					out.add(r);
				}
				break;
			case CLAN:
				for (ShinobiRollService.ClanDefinition c
						: ShinobiRollService.getClanDefinitions(rin)) {
					Row r = new Row();
					r.id = c.getId();
					r.name = c.getDisplayName();
					r.tier = c.getRarity().getDisplayName();
					r.pct = c.getChancePercent();
					r.icon = mod(c.getIconItemPath());
					r.owned = owned(c.getUnlockId());
					out.add(r);
				}
				break;
			case CLAN_ENHANCED: {
				// Chances are each entry's share of the total roll weight.
				int stacks = TreasuryActions.bossDrops().func_74762_e("rinnegan_history_stacks");
				List<EnhancedEconomyCatalog.ClanEntry> entries =
						EnhancedEconomyCatalog.getClanEntries(rin, stacks);
				// The total is a long so that summing many int weights cannot overflow.
				long total = 0;
				for (EnhancedEconomyCatalog.ClanEntry e : entries)
					total += e.getRollWeight();
				for (EnhancedEconomyCatalog.ClanEntry e : entries) {
					Row r = new Row();
					r.id = e.getClanId();
					r.name = displayClan(e.getClanId());
					// Rarity enum names are canonicalised here, because tierTotals needs exact
					// display-case names.
					r.tier = tierName(e.getRarity().name());
					// For example, weights 30 and 10 give 75% and 25%; a total of zero or less
					// gives 0% for every row. These rows never set owned, so they stay unowned
					// with no subtitle.
					r.pct = total <= 0 ? 0 : e.getRollWeight() * 100.0 / total;
					r.icon = iconFor(e.getClanId());
					out.add(r);
				}
				break;
			}
			case OUTFIT: {
				// Owned means the outfit appears in the drawn record.
				net.minecraft.nbt.ListNBT seen = IceeMenuClientState.getDna()
						.func_150295_c("outfits_drawn", net.minecraftforge.common.util.Constants.NBT.TAG_STRING);
				for (ShinobiRollService.OutfitDefinition o : ShinobiRollService.getOutfitDefinitions()) {
					Row r = new Row();
					r.id = o.getId();
					r.name = o.getDisplayName();
					r.tier = o.getRarity().getDisplayName();
					r.pct = o.getChancePercent();
					r.icon = iconFor(o.getId());
					// The scan does not stop at the first match; |= keeps owned true once any
					// entry equals the id.
					for (int i = 0; i < seen.size(); i++) r.owned |= o.getId().equals(seen.func_150307_f(i));
					r.sub = r.owned ? "DRAWN BEFORE" : "";
					out.add(r);
				}
				break;
			}
			case HALLOWEEN_WEAPON: {
				// Owned means the weapon appears in the drawn record, as with the outfits.
				net.minecraft.nbt.ListNBT seen = IceeMenuClientState.getDna()
						.func_150295_c("halloween_weapons_drawn", net.minecraftforge.common.util.Constants.NBT.TAG_STRING);
				for (ShinobiRollService.WeaponDefinition d : ShinobiRollService.getHalloweenWeaponDefinitions()) {
					Row r = new Row();
					r.id = d.getId();
					r.name = d.getDisplayName();
					r.tier = d.getRarity().getDisplayName();
					r.pct = d.getChancePercent();
					r.icon = iconFor(d.getId());
					for (int i = 0; i < seen.size(); i++) r.owned |= d.getId().equals(seen.func_150307_f(i));
					r.sub = r.owned ? "DRAWN BEFORE" : "";
					out.add(r);
				}
				break;
			}
			case STORY_SEAL: {
				// An outfit counts as owned once all three pieces are held.
				List<String> pieces = StorySealClient.pieces();
				// The pool depends on sealArc, so rows for a stale arc come out if it is not set
				// first.
				for (StoryOutfitSets.Entry e : StoryOutfitSets.pool(sealArc)) {
					Row r = new Row();
					r.id = e.outfit();
					r.name = e.character();
					r.tier = e.rarity().getDisplayName();
					// chance() is a fraction, scaled here to the percentage scale the other rows
					// use.
					r.pct = StoryOutfitSets.chance(e) * 100.0;
					r.icon = iconFor(e.outfit());
					int got = StorySealService.piecesOwned(e.outfit(), pieces);
					r.owned = got >= 3;
					// For example, two pieces held gives "2/3 PIECES" with owned still false.
					r.sub = got + "/3 PIECES";
					out.add(r);
				}
				break;
			}
			default: {
				// Swords: owned means the sword appears in the drawn record.
				net.minecraft.nbt.ListNBT drawn = IceeMenuClientState.getDna()
						.func_150295_c("swords_drawn", net.minecraftforge.common.util.Constants.NBT.TAG_STRING);
				for (ShinobiRollService.SwordDefinition s : ShinobiRollService.getSwordDefinitions()) {
					Row r = new Row();
					r.id = s.getId();
					r.name = s.getDisplayName();
					r.tier = s.getRarity().getDisplayName();
					r.pct = s.getChancePercent();
					r.icon = iconFor(s.getId());
					for (int i = 0; i < drawn.size(); i++) r.owned |= s.getId().equals(drawn.func_150307_f(i));
					// Unlike the outfit and weapon boards, unowned swords get an explicit "NEVER
					// DRAWN" subtitle.
					r.sub = r.owned ? "DRAWN BEFORE" : "NEVER DRAWN";
					out.add(r);
				}
				break;
			}
		}
		return out;
	}

	/** Per-rarity chance totals, top tier first. */
	public Map<String, Double> tierTotals(List<Row> rows) {
		// The map walks TIERS from the top down, and LinkedHashMap keeps that order, so Unique
		// comes first. Tiers with no rows are left out, as are rows whose tier is not in TIERS.
		// For example, Rare 20, Rare 5 and Mythic 1 give {Mythic=1.0, Rare=25.0}.
		Map<String, Double> out = new LinkedHashMap<>();
		for (int i = TIERS.length - 1; i >= 0; i--) {
			double sum = 0;
			boolean any = false;
			for (Row r : rows) if (TIERS[i].equals(r.tier)) { sum += r.pct; any = true; }
			if (any) out.put(TIERS[i], sum);
		}
		return out;
	}

	static String displayClan(String id) {
		// Clan definitions are checked first, so a clan id wins over a path with the same id.
		for (ShinobiRollService.ClanDefinition c : ShinobiRollService.getClanDefinitions(true))
			if (c.getId().equals(id)) return c.getDisplayName();
		// Not a clan: fall back to the rollable Rinnegan paths, then the raw id.
		RinneganPathProgression.PathDefinition p = null;
		// With no break, the last matching path is the one kept.
		for (RinneganPathProgression.PathDefinition d : RinneganPathProgression.getRollablePaths())
			if (d.getId().equals(id)) p = d;
		return p != null ? p.getDisplayName() : id;
	}

	/** Available credits on the active board. */
	public int credits() {
		// Most boards read the owned_count of their Treasury product; the Story Seal reads its
		// arc's seal count.
		switch (this) {
			case SAGE:
				return TreasuryActions.product("sage_mode_reroll").func_74762_e("owned_count");
			case CLAN:
				return TreasuryActions.product("clan_reroll").func_74762_e("owned_count");
			case SWORD:
				return TreasuryActions.product("legendary_sword").func_74762_e("owned_count");
			case OUTFIT:
				return TreasuryActions.product("halloween_outfit_roll").func_74762_e("owned_count");
			case HALLOWEEN_WEAPON:
				return TreasuryActions.product("halloween_weapon_roll").func_74762_e("owned_count");
			case STORY_SEAL:
				return StorySealClient.credits(sealArc);
			default: {
				// Only SUMMON and CLAN_ENHANCED reach this branch.
				CompoundNBT bd = TreasuryActions.bossDrops();
				String key = creditKey();
				net.minecraft.nbt.ListNBT h = bd.func_150295_c("holdings", net.minecraftforge.common.util.Constants.NBT.TAG_COMPOUND);
				for (int i = 0; i < h.size(); i++) {
					CompoundNBT r = h.func_150305_b(i);
					// Quantity is stored as a long and clamped into the int range: -3 becomes 0,
					// and 5,000,000,000 becomes 2,147,483,647.
					if (key.equals(r.func_74779_i("asset_key")))
						return (int) Math.max(0L, Math.min(Integer.MAX_VALUE, r.func_74763_f("quantity")));
				}
				// No holding row: the enhanced board falls back to its reroll_credits total.
				return this == CLAN_ENHANCED ? (int) Math.max(0L,
						Math.min(Integer.MAX_VALUE, bd.func_74763_f("reroll_credits"))) : 0;
			}
		}
	}

	/** Holdings key of the asset this board's roll spends. */
	public String creditKey() {
		// Every board other than SUMMON gets the enhanced clan key, but credits() only looks this
		// key up for SUMMON and CLAN_ENHANCED.
		return this == SUMMON
				? VirtualAssetKey.summoningContract().serialize()
				: "enhanced_clan_reroll_credit:credit";
	}

	public String creditIcon() {
		switch (this) {
			case SAGE:
				return ScrollIcons.set("shop_sage");
			case SUMMON:
				return ScrollIcons.set("shop_contract");
			case CLAN:
				return ScrollIcons.set("shop_clan");
			case CLAN_ENHANCED:
				return ScrollIcons.set("shop_eclan");
			case OUTFIT:
				return ScrollIcons.set("shop_halloween");
			case HALLOWEEN_WEAPON:
				return ScrollIcons.set("shop_halloween_weapon");
			case STORY_SEAL: {
				// The arc's own icon when it has one.
				String icon = StorySealClient.arcIcon(sealArc);
				// When the arc has no icon of its own, the notice icon is used.
				return icon != null ? icon : ScrollIcons.set("act_notice");
			}
			default:
				return ScrollIcons.set("shop_sword");
		}
	}

	public String creditName() {
		switch (this) {
			case SAGE:
				return "SAGE CREDITS";
			case SUMMON:
				return "CONTRACTS";
			case CLAN:
				return "CLAN REROLLS";
			case CLAN_ENHANCED:
				return "ENHANCED REROLLS";
			case OUTFIT:
				return "OUTFIT ROLLS";
			case HALLOWEEN_WEAPON:
				return "WEAPON ROLLS";
			case STORY_SEAL:
				return "STORY SEALS";
			default:
				return "SWORD CREDITS";
		}
	}

	/**
	 * A null or unknown reveal type returns null rather than a default board, so callers must
	 * handle null.
	 */
	public static RollBoard forRevealType(String type) {
		switch (type == null ? "" : type) {
			case "clan_batch": return CLAN;
			case "sage_mode_batch": return SAGE;
			case "sword_batch": return SWORD;
			case "enhanced_clan": return CLAN_ENHANCED;
			case "summoning_contract": return SUMMON;
			case "outfit_batch": return OUTFIT;
			case "halloween_weapon_batch": return HALLOWEEN_WEAPON;
			case "story_seal_batch": return STORY_SEAL;
			default: return null;
		}
	}
}

/*
 * Maps a VirtualAssetKey to the title, subtitle, rarity, icon path, action label and category
 * shown for boss-drop assets; each method branches on the key's Kind. Icons for DNA and clan
 * implants come from two fixed tables built once in the static block. Tailed beast bonds are
 * resolved through TailedBeastDefinitionRegistry, and DNA and implant rarity through
 * EnhancedEconomyCatalog. createEnhancedDnaInjectionReveal combines these helpers into one
 * CompoundNBT that holds the injection result plus every catalog DNA option. Readable names are
 * built from underscore ids by title.
 */
package net.mcreator.iceeramen.systems.economy;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.mcreator.iceeramen.systems.progression.TailedBeastDefinitionRegistry;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.nbt.ListNBT;

final class BossDropAssetPresentation {
	/**
	 * Keyed by DNA result id; icon throws through requireIcon when an ENHANCED_DNA id is absent,
	 * so any new catalog DNA needs an entry here. The insertion order is kept and the map is
	 * wrapped as unmodifiable.
	 */
	private static final Map<String, String> DNA_ICONS;
	/**
	 * Keyed by clan result id only, so every branch of a clan shows that clan's symbol.
	 */
	private static final Map<String, String> CLAN_ICONS;

	static {
		Map<String, String> dna = new LinkedHashMap<>();
		dna.put("fire", "textures/items/iceeramendnabottlefire.png");
		dna.put("water", "textures/items/iceeramendnabottlewater.png");
		dna.put("earth", "textures/items/iceeramendnabottleearth.png");
		dna.put("lightning", "textures/items/iceeramendnabottlelightning.png");
		dna.put("wind", "textures/items/iceeramendnabottlewind.png");
		dna.put("boil", "textures/items/iceeramendnabottleboil.png");
		dna.put("lava", "textures/items/iceeramendnabottlelava.png");
		dna.put("ice", "textures/items/iceeramendnabottleice.png");
		dna.put("scorch", "textures/items/iceeramendnabottlescorch.png");
		dna.put("dust", "textures/items/iceeramendnabottledust.png");
		dna.put("magnet", "textures/items/iceeramendnabottlemagnet.png");
		DNA_ICONS = Collections.unmodifiableMap(dna);
		Map<String, String> clans = new LinkedHashMap<>();
		clans.put("nara", "textures/items/clansymbolnara.png");
		clans.put("aburame", "textures/items/clansymbolaburame.png");
		clans.put("iburi", "textures/items/iburiclanitem.png");
		clans.put("kaguya", "textures/items/clansymbolkaguya.png");
		clans.put("hyuga", "textures/items/clansymbolhyuga.png");
		clans.put("uzumaki", "textures/items/clansymboluzumaki.png");
		clans.put("uchiha", "textures/items/clansymboluchiha.png");
		clans.put("senju", "textures/items/clansymbolsenju.png");
		CLAN_ICONS = Collections.unmodifiableMap(clans);
	}

	private BossDropAssetPresentation() {
	}

	/**
	 * Unlike subtitle, rarity and icon, which fall back to defaults, this throws
	 * IllegalArgumentException for an unlisted Kind. For example, ENHANCED_DNA "lava" gives "Lava
	 * Enhanced DNA", and CLAN_IMPLANT "uzumaki" with branch "naruto" gives "Uzumaki Clan Implant -
	 * Naruto".
	 */
	static String display(VirtualAssetKey asset) {
		if (asset.getKind() == VirtualAssetKey.Kind.ENHANCED_DNA)
			return title(asset.getResultId()) + " Enhanced DNA";
		if (asset.getKind() == VirtualAssetKey.Kind.ENHANCED_DNA_ROLL_CREDIT)
			return "Enhanced DNA Roll";
		if (asset.getKind() == VirtualAssetKey.Kind.ENHANCED_CLAN_REROLL_CREDIT)
			return "Enhanced Clan Reroll";
		if (asset.getKind() == VirtualAssetKey.Kind.TAILED_BEAST_TOKEN)
			return "Tailed Beast Token";
		if (asset.getKind() == VirtualAssetKey.Kind.TAILED_BEAST_BOND)
			return TailedBeastDefinitionRegistry.require(asset.getResultId()).getDisplayName();
		if (asset.getKind() == VirtualAssetKey.Kind.CLAN_IMPLANT)
			return clanTitle(asset.getResultId()) + " Clan Implant"
					+ (asset.hasBranch() ? " - " + branchTitle(asset) : "");
		throw new IllegalArgumentException("Unknown enhanced asset presentation: " + asset + ".");
	}

	static String subtitle(VirtualAssetKey asset) {
		if (asset.getKind() == VirtualAssetKey.Kind.ENHANCED_DNA) {
			EnhancedEconomyCatalog.DnaEntry entry = EnhancedEconomyCatalog.getDnaEntry(asset);
			// These percentages are literal text; the reveal's chance_percent is read from
			// entry.getImplantChance instead.
			return entry.isNature() ? "Nature | 100% implant" : "Kekkei Genkai | 75% implant";
		}
		if (asset.getKind() == VirtualAssetKey.Kind.ENHANCED_DNA_ROLL_CREDIT)
			return "Open to roll identified enhanced DNA";
		if (asset.getKind() == VirtualAssetKey.Kind.ENHANCED_CLAN_REROLL_CREDIT)
			return "Open for an exact clan implant";
		if (asset.getKind() == VirtualAssetKey.Kind.TAILED_BEAST_TOKEN)
			return "Retired this season; Tailed Beasts are assigned through server lore";
		if (asset.getKind() == VirtualAssetKey.Kind.TAILED_BEAST_BOND)
			return TailedBeastDefinitionRegistry.require(asset.getResultId()).getTailTitle();
		if (asset.getKind() == VirtualAssetKey.Kind.CLAN_IMPLANT)
			return asset.hasBranch() ? "Exact branch: " + branchTitle(asset) : "Exact clan";
		// Any Kind not listed above gets an empty subtitle.
		return "";
	}

	static String rarity(VirtualAssetKey asset) {
		if (asset.getKind() == VirtualAssetKey.Kind.ENHANCED_DNA)
			return title(EnhancedEconomyCatalog.getDnaEntry(asset).getRarity().name());
		if (asset.getKind() == VirtualAssetKey.Kind.CLAN_IMPLANT)
			return title(EnhancedEconomyCatalog.getImplantVariant(asset).getRarity().name());
		if (asset.getKind() == VirtualAssetKey.Kind.TAILED_BEAST_TOKEN)
			return "Legendary";
		if (asset.getKind() == VirtualAssetKey.Kind.TAILED_BEAST_BOND)
			return "Tailed Beast";
		// Both credit kinds, and any other unlisted kind, fall through to "Enhanced".
		return "Enhanced";
	}

	static String icon(VirtualAssetKey asset) {
		// A DNA id with no table entry throws IllegalStateException through requireIcon instead of
		// returning null.
		if (asset.getKind() == VirtualAssetKey.Kind.ENHANCED_DNA)
			return requireIcon(DNA_ICONS.get(asset.getResultId()), asset);
		if (asset.getKind() == VirtualAssetKey.Kind.ENHANCED_DNA_ROLL_CREDIT)
			return "textures/items/iceeramendnabottlebase.png";
		if (asset.getKind() == VirtualAssetKey.Kind.CLAN_IMPLANT)
			return requireIcon(CLAN_ICONS.get(asset.getResultId()), asset);
		if (asset.getKind() == VirtualAssetKey.Kind.TAILED_BEAST_TOKEN)
			return "textures/items/kuramarelease_item.png";
		if (asset.getKind() == VirtualAssetKey.Kind.TAILED_BEAST_BOND)
			return TailedBeastDefinitionRegistry.require(asset.getResultId()).getIconTexturePath();
		// ENHANCED_CLAN_REROLL_CREDIT, and any other kind not matched above, ends here.
		return "textures/items/iceeramenrandomclan.png";
	}

	static String action(VirtualAssetKey asset) {
		if (asset.getKind() == VirtualAssetKey.Kind.ENHANCED_DNA)
			return "Inject";
		if (asset.getKind() == VirtualAssetKey.Kind.CLAN_IMPLANT)
			return "Implant";
		if (asset.getKind() == VirtualAssetKey.Kind.ENHANCED_DNA_ROLL_CREDIT
				|| asset.getKind() == VirtualAssetKey.Kind.ENHANCED_CLAN_REROLL_CREDIT)
			return "Open";
		// An empty string means no action; TAILED_BEAST_BOND also reaches the final empty return.
		if (asset.getKind() == VirtualAssetKey.Kind.TAILED_BEAST_TOKEN)
			return "";
		return "";
	}

	static String category(VirtualAssetKey asset) {
		if (asset.getKind() == VirtualAssetKey.Kind.TAILED_BEAST_BOND)
			return "Tailed Beast";
		if (asset.getKind() == VirtualAssetKey.Kind.ENHANCED_DNA)
			return "Enhanced DNA";
		if (asset.getKind() == VirtualAssetKey.Kind.CLAN_IMPLANT)
			return "Enhanced Clan";
		// Credits and tailed beast tokens fall into this shared category.
		return "Boss Drops";
	}

	static CompoundNBT createEnhancedDnaInjectionReveal(VirtualAssetKey asset, boolean successful, UUID transactionId) {
		// Checks run before any catalog lookup, so a wrong kind or a missing transaction id fails
		// before a partial tag is built.
		if (asset == null || asset.getKind() != VirtualAssetKey.Kind.ENHANCED_DNA)
			throw new IllegalArgumentException("Enhanced DNA injection reveal requires identified enhanced DNA.");
		if (transactionId == null)
			throw new IllegalArgumentException("Enhanced DNA injection reveal requires a transaction id.");
		EnhancedEconomyCatalog.DnaEntry entry = EnhancedEconomyCatalog.getDnaEntry(asset);
		CompoundNBT reveal = new CompoundNBT();
		reveal.func_74778_a("type", "dna_injection");
		reveal.func_74778_a("result_id", asset.getResultId());
		reveal.func_74778_a("display", display(asset));
		reveal.func_74778_a("rarity", rarity(asset));
		reveal.func_74778_a("icon", icon(asset));
		// getImplantChance is divided by 100; a value of 7500 would be stored as 75.0.
		reveal.func_74780_a("chance_percent", entry.getImplantChance() / 100D);
		reveal.func_74757_a("success", successful);
		// Seed derived from the transaction id so the reveal animation is reproducible.
		reveal.func_74772_a("seed", transactionId.getMostSignificantBits()
				^ Long.rotateLeft(transactionId.getLeastSignificantBits(), 1));
		// 120 ticks is 6 seconds at 20 ticks a second.
		reveal.func_74768_a("duration_ticks", 120);
		reveal.func_74778_a("economy_transaction_id", transactionId.toString());
		ListNBT options = new ListNBT();
		// The options list holds every catalog DNA entry, including the one just injected; each
		// option's chance_percent comes from getRollWeight, not from the implant chance.
		for (EnhancedEconomyCatalog.DnaEntry option : EnhancedEconomyCatalog.getDnaEntries()) {
			CompoundNBT tag = new CompoundNBT();
			VirtualAssetKey optionAsset = option.getAsset();
			tag.func_74778_a("id", optionAsset.getResultId());
			tag.func_74778_a("display", display(optionAsset));
			tag.func_74778_a("rarity", rarity(optionAsset));
			tag.func_74778_a("icon", icon(optionAsset));
			tag.func_74780_a("chance_percent", option.getRollWeight() / 100D);
			options.add(tag);
		}
		reveal.func_218657_a("options", options);
		return reveal;
	}

	static String branchTitle(VirtualAssetKey asset) {
		// With no branch, this falls back to the titled clan result id.
		if (!asset.hasBranch())
			return title(asset.getResultId());
		// Only these two clan and branch pairs are overridden; every other branch id is titled, so
		// "main_house" gives "Main House".
		if ("aburame".equals(asset.getResultId()) && "shino".equals(asset.getBranchId()))
			return "Shino/Aburame";
		if ("uzumaki".equals(asset.getResultId()) && "naruto".equals(asset.getBranchId()))
			return "Naruto";
		return title(asset.getBranchId());
	}

	private static String clanTitle(String clanId) {
		return "senju".equals(clanId) ? "Hashirama Senju" : title(clanId);
	}

	private static String title(String id) {
		// Lowercases, splits on underscores, skips empty parts and capitalizes each remaining
		// word, so "FIRE__style_" gives "Fire Style"; null or empty gives "".
		if (id == null || id.isEmpty())
			return "";
		StringBuilder result = new StringBuilder();
		for (String part : id.toLowerCase(Locale.ROOT).split("_")) {
			if (part.isEmpty())
				continue;
			if (result.length() > 0)
				result.append(' ');
			result.append(Character.toUpperCase(part.charAt(0))).append(part.substring(1));
		}
		return result.toString();
	}

	private static String requireIcon(String icon, VirtualAssetKey asset) {
		// A null or empty mapping throws instead of returning a blank icon path.
		if (icon == null || icon.isEmpty())
			throw new IllegalStateException("Missing icon mapping for " + asset + ".");
		return icon;
	}
}

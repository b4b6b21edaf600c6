/*
 * Turns a VirtualAssetKey into the name, subtitle, rarity, icon path, action label and category
 * that describe a boss-drop or enhanced asset, and builds the NBT payload for an enhanced DNA
 * injection reveal. Most lookups first match the summoning contract and Rinnegan path history keys
 * by equality, then test the kind, so the order of the tests decides which text a key gets. Icons
 * for enhanced DNA and clan implants come from two fixed maps filled once in the static
 * initializer. Other text is either hard-coded or read from the contract, Rinnegan path and tailed
 * beast catalogs. The reveal builder reuses display, rarity and icon for the chosen asset and for
 * every DNA option.
 */
package net.mcreator.iceeramen.systems.economy;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.mcreator.iceeramen.systems.progression.RinneganPathProgression;
import net.mcreator.iceeramen.systems.progression.SummoningContractCatalog;
import net.mcreator.iceeramen.systems.progression.TailedBeastDefinitionRegistry;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.nbt.ListNBT;

final class BossDropAssetPresentation {
	/**
	 * Maps an enhanced DNA result id to its texture path. It is read-only once the static block
	 * finishes.
	 */
	private static final Map<String, String> DNA_ICONS;
	/**
	 * Maps a clan id to its emblem texture, covering both the fixed clans and every rollable
	 * Rinnegan path.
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
		dna.put("storm", "textures/items/iceeramendnabottlestorm.png");
		dna.put("explosion", "textures/items/iceeramendnabottleexplosion.png");
		DNA_ICONS = Collections.unmodifiableMap(dna);

		Map<String, String> clans = new LinkedHashMap<>();
		clans.put("nara", "textures/items/clansymbolnara.png");
		clans.put("aburame", "textures/items/clansymbolaburame.png");
		clans.put("iburi", "textures/items/iburiclanitem.png");
		clans.put("akimichi", "textures/jutsu/akimichi/clan_emblem.png");
		clans.put("sai", "textures/jutsu/sai/clan_emblem.png");
		clans.put("kaguya", "textures/items/clansymbolkaguya.png");
		clans.put("hyuga", "textures/items/clansymbolhyuga.png");
		clans.put("uzumaki", "textures/items/clansymboluzumaki.png");
		clans.put("tsuchigumo", "textures/jutsu/tsuchigumo/clan_emblem.png");
		clans.put("uchiha", "textures/items/clansymboluchiha.png");
		clans.put("senju", "textures/items/clansymbolsenju.png");
		clans.put("namikaze", "textures/jutsu/namikaze/clan_emblem.png");
		clans.put("kurenai", "textures/jutsu/kurenai/clan_emblem.png");
		clans.put("tayuya", "textures/jutsu/tayuya/clan_emblem.png");
		clans.put("tenten", "textures/jutsu/tenten/clan_emblem.png");
		clans.put("inuzuka", "textures/jutsu/inuzuka/clan_emblem.png");
		clans.put("lee", "textures/jutsu/lee/clan_emblem.png");
		// Paths are added after the fixed clans with put, so a path id equal to a fixed clan id
		// would replace that clan's icon. This is also how icon() resolves path-clan implants
		// through the same map.
		for (RinneganPathProgression.PathDefinition path : RinneganPathProgression.getRollablePaths()) {
			clans.put(path.getId(), path.getIconTexturePath());
		}
		CLAN_ICONS = Collections.unmodifiableMap(clans);
	}

	private BossDropAssetPresentation() {
	}

	/**
	 * The two fixed keys are matched by equality before any kind test, so they get their fixed
	 * names whatever kind they carry. Any case not handled here throws IllegalArgumentException,
	 * so a new kind must be added before it can be shown. For example, ENHANCED_DNA with result id
	 * "lava" gives "Lava Enhanced DNA".
	 */
	static String display(VirtualAssetKey asset) {
		if (asset.equals(VirtualAssetKey.summoningContract()))
			return "Summoning Contract";
		if (asset.getKind() == VirtualAssetKey.Kind.SUMMON_CONTRACT_UNLOCK)
			return SummoningContractCatalog.require(asset.getResultId()).name;
		if (VirtualAssetKey.rinneganPathHistory().equals(asset))
			return "Rinnegan Path History";
		if (asset.getKind() == VirtualAssetKey.Kind.ENHANCED_DNA)
			return title(asset.getResultId()) + " Enhanced DNA";
		if (asset.getKind() == VirtualAssetKey.Kind.ENHANCED_DNA_ROLL_CREDIT)
			return "Enhanced DNA Roll";
		if (asset.getKind() == VirtualAssetKey.Kind.ENHANCED_CLAN_REROLL_CREDIT)
			return "Enhanced Clan Reroll";
		// A PROGRESSION_ITEM gets a name only for this one result id; any other progression id
		// falls through to the throw.
		if (asset.getKind() == VirtualAssetKey.Kind.PROGRESSION_ITEM && "mangekyo_sharingan_eye_drop".equals(asset.getResultId()))
			return "Mangekyo Sharingan Eye Drop";
		if (asset.getKind() == VirtualAssetKey.Kind.TAILED_BEAST_TOKEN)
			return "Tailed Beast Token";
		if (asset.getKind() == VirtualAssetKey.Kind.TAILED_BEAST_BOND)
			return TailedBeastDefinitionRegistry.require(asset.getResultId()).getDisplayName();
		// For example, result id "senju" with branch "wood" gives "Senju Clan Implant - Yamato",
		// and with no branch just "Senju Clan Implant".
		if (asset.getKind() == VirtualAssetKey.Kind.CLAN_IMPLANT)
			return clanTitle(asset.getResultId()) + " Clan Implant"
					+ (asset.hasBranch() ? " - " + branchTitle(asset) : "");
		throw new IllegalArgumentException("Unknown enhanced asset presentation: " + asset + '.');
	}

	/**
	 * Unlike display, an unhandled kind yields an empty string rather than an exception.
	 */
	static String subtitle(VirtualAssetKey asset) {
		if (asset.equals(VirtualAssetKey.summoningContract()))
			return "Consume to roll a permanent summon requirement | Tradable until consumed";
		if (asset.getKind() == VirtualAssetKey.Kind.SUMMON_CONTRACT_UNLOCK)
			return asset.hasBranch() ? "Already unlocked" : "Contract unlocked";
		if (VirtualAssetKey.rinneganPathHistory().equals(asset))
			return "Consume: permanent +100% Path boost | Requires base Rinnegan | +300% cap";
		if (asset.getKind() == VirtualAssetKey.Kind.ENHANCED_DNA) {
			EnhancedEconomyCatalog.DnaEntry entry = EnhancedEconomyCatalog.getDnaEntry(asset);
			// The implant percentages here are fixed text; the catalog entry only decides which of
			// the two texts is used.
			return entry.isNature() ? "Nature | 100% implant" : "Kekkei Genkai | 75% implant";
		}
		if (asset.getKind() == VirtualAssetKey.Kind.ENHANCED_DNA_ROLL_CREDIT)
			return "Open to roll identified enhanced DNA";
		if (asset.getKind() == VirtualAssetKey.Kind.ENHANCED_CLAN_REROLL_CREDIT)
			return "Open for an exact clan implant";
		// This matches every PROGRESSION_ITEM, not only the eye drop id that display accepts.
		if (asset.getKind() == VirtualAssetKey.Kind.PROGRESSION_ITEM)
			return "Tradeable until consumed to unlock Eternal Mangekyo Sharingan";
		if (asset.getKind() == VirtualAssetKey.Kind.TAILED_BEAST_TOKEN)
			return "Retired this season; Tailed Beasts are assigned through server lore";
		if (asset.getKind() == VirtualAssetKey.Kind.TAILED_BEAST_BOND)
			return TailedBeastDefinitionRegistry.require(asset.getResultId()).getTailTitle();
		if (asset.getKind() == VirtualAssetKey.Kind.CLAN_IMPLANT) {
			// Path clans are tested before the branch, so a path implant never shows branch text.
			if (RinneganPathProgression.isPathClan(asset.getResultId()))
				return "Requires base Rinnegan | Permanent Path unlock";
			return asset.hasBranch() ? "Exact branch: " + branchTitle(asset) : "Exact clan";
		}
		return "";
	}

	/**
	 * Catalog rarities are enum names passed through title, so a name such as VERY_RARE becomes
	 * "Very Rare". Kinds not listed, including both credit kinds, fall back to "Enhanced".
	 */
	static String rarity(VirtualAssetKey asset) {
		if (asset.equals(VirtualAssetKey.summoningContract()))
			return "Legendary";
		if (asset.getKind() == VirtualAssetKey.Kind.SUMMON_CONTRACT_UNLOCK)
			return SummoningContractCatalog.require(asset.getResultId()).roll().getRarity().getDisplayName();
		if (VirtualAssetKey.rinneganPathHistory().equals(asset))
			return "Mythic";
		if (asset.getKind() == VirtualAssetKey.Kind.ENHANCED_DNA)
			return title(EnhancedEconomyCatalog.getDnaEntry(asset).getRarity().name());
		if (asset.getKind() == VirtualAssetKey.Kind.CLAN_IMPLANT)
			return title(EnhancedEconomyCatalog.getImplantVariant(asset).getRarity().name());
		if (asset.getKind() == VirtualAssetKey.Kind.TAILED_BEAST_TOKEN)
			return "Legendary";
		if (asset.getKind() == VirtualAssetKey.Kind.PROGRESSION_ITEM)
			return "Legendary";
		if (asset.getKind() == VirtualAssetKey.Kind.TAILED_BEAST_BOND)
			return "Tailed Beast";
		return "Enhanced";
	}

	/**
	 * DNA and clan-implant icons must exist in their maps, or requireIcon throws
	 * IllegalStateException. Kinds not listed use the random-clan texture.
	 */
	static String icon(VirtualAssetKey asset) {
		if (asset.equals(VirtualAssetKey.summoningContract()))
			return "textures/screens/ninjascroll.png";
		if (asset.getKind() == VirtualAssetKey.Kind.SUMMON_CONTRACT_UNLOCK)
			return SummoningContractCatalog.require(asset.getResultId()).icon;
		if (VirtualAssetKey.rinneganPathHistory().equals(asset))
			return RinneganPathProgression.icon("deva_path_rinnegan.png");
		if (asset.getKind() == VirtualAssetKey.Kind.ENHANCED_DNA)
			return requireIcon(DNA_ICONS.get(asset.getResultId()), asset);
		if (asset.getKind() == VirtualAssetKey.Kind.ENHANCED_DNA_ROLL_CREDIT)
			return "textures/items/iceeramendnabottlebase.png";
		if (asset.getKind() == VirtualAssetKey.Kind.CLAN_IMPLANT)
			return requireIcon(CLAN_ICONS.get(asset.getResultId()), asset);
		if (asset.getKind() == VirtualAssetKey.Kind.TAILED_BEAST_TOKEN)
			return "textures/items/kuramarelease_item.png";
		if (asset.getKind() == VirtualAssetKey.Kind.PROGRESSION_ITEM)
			return "textures/items/sasukeems.png";
		if (asset.getKind() == VirtualAssetKey.Kind.TAILED_BEAST_BOND)
			return TailedBeastDefinitionRegistry.require(asset.getResultId()).getIconTexturePath();
		return "textures/items/iceeramenrandomclan.png";
	}

	/**
	 * An empty string means the asset offers no action. Tailed beast tokens, contract unlocks,
	 * progression items and bonds all get one.
	 */
	static String action(VirtualAssetKey asset) {
		if (asset.equals(VirtualAssetKey.summoningContract()))
			return "Consume";
		if (VirtualAssetKey.rinneganPathHistory().equals(asset))
			return "Consume";
		if (asset.getKind() == VirtualAssetKey.Kind.ENHANCED_DNA)
			return "Inject";
		if (asset.getKind() == VirtualAssetKey.Kind.CLAN_IMPLANT)
			return "Implant";
		if (asset.getKind() == VirtualAssetKey.Kind.ENHANCED_DNA_ROLL_CREDIT
				|| asset.getKind() == VirtualAssetKey.Kind.ENHANCED_CLAN_REROLL_CREDIT)
			return "Open";
		if (asset.getKind() == VirtualAssetKey.Kind.TAILED_BEAST_TOKEN)
			return "";
		return "";
	}

	/**
	 * Only the kind is tested here, so every kind not listed, the credit kinds included, lands in
	 * "Boss Drops".
	 */
	static String category(VirtualAssetKey asset) {
		if (asset.getKind() == VirtualAssetKey.Kind.TAILED_BEAST_BOND)
			return "Tailed Beast";
		if (asset.getKind() == VirtualAssetKey.Kind.PROGRESSION_ITEM)
			return "Progression Items";
		if (asset.getKind() == VirtualAssetKey.Kind.ENHANCED_DNA)
			return "Enhanced DNA";
		if (asset.getKind() == VirtualAssetKey.Kind.CLAN_IMPLANT)
			return "Enhanced Clan";
		return "Boss Drops";
	}

	/**
	 * A null or non-DNA asset and a null transaction id are rejected with IllegalArgumentException
	 * before any payload is built.
	 */
	static CompoundNBT createEnhancedDnaInjectionReveal(VirtualAssetKey asset, boolean successful, UUID transactionId) {
		if (asset == null || asset.getKind() != VirtualAssetKey.Kind.ENHANCED_DNA)
			throw new IllegalArgumentException("Enhanced DNA injection reveal requires identified enhanced DNA.");
		if (transactionId == null)
			throw new IllegalArgumentException("Enhanced DNA injection reveal requires a transaction id.");

		// The catalog entry supplies the implant chance; display, rarity and icon below fill in
		// the chosen asset's own text.
		EnhancedEconomyCatalog.DnaEntry entry = EnhancedEconomyCatalog.getDnaEntry(asset);
		CompoundNBT reveal = new CompoundNBT();
		reveal.func_74778_a("type", "dna_injection");
		reveal.func_74778_a("result_id", asset.getResultId());
		reveal.func_74778_a("display", display(asset));
		reveal.func_74778_a("rarity", rarity(asset));
		reveal.func_74778_a("icon", icon(asset));
		// The stored chance is divided by 100, so a chance of 7500 is written as 75.0. The option
		// list does the same with roll weights.
		reveal.func_74780_a("chance_percent", entry.getImplantChance() / 100.0D);
		reveal.func_74757_a("success", successful);
		// The high half of the transaction id is XORed with the low half rotated left one bit, so
		// the same transaction always gives the same seed. For example, high 0x1 and low 0x1 give
		// 0x1 ^ 0x2 = 0x3.
		reveal.func_74772_a("seed", transactionId.getMostSignificantBits()
				^ Long.rotateLeft(transactionId.getLeastSignificantBits(), 1));
		reveal.func_74768_a("duration_ticks", 120);
		reveal.func_74778_a("economy_transaction_id", transactionId.toString());

		// Every DNA entry in the catalog's iteration order becomes one option. Because display,
		// rarity and icon run for each one, a single entry without an icon mapping makes the whole
		// reveal throw.
		ListNBT options = new ListNBT();
		for (EnhancedEconomyCatalog.DnaEntry option : EnhancedEconomyCatalog.getDnaEntries()) {
			CompoundNBT tag = new CompoundNBT();
			VirtualAssetKey optionAsset = option.getAsset();
			tag.func_74778_a("id", optionAsset.getResultId());
			tag.func_74778_a("display", display(optionAsset));
			tag.func_74778_a("rarity", rarity(optionAsset));
			tag.func_74778_a("icon", icon(optionAsset));
			tag.func_74780_a("chance_percent", option.getRollWeight() / 100.0D);
			options.add(tag);
		}
		reveal.func_218657_a("options", options);
		return reveal;
	}

	/**
	 * With no branch, the clan id is title-cased. Four clan and branch pairs have fixed names; any
	 * other branch is title-cased, so "hashirama_wood" under a clan other than senju gives
	 * "Hashirama Wood".
	 */
	static String branchTitle(VirtualAssetKey asset) {
		if (!asset.hasBranch())
			return title(asset.getResultId());
		if ("aburame".equals(asset.getResultId()) && "shino".equals(asset.getBranchId()))
			return "Shino/Aburame";
		if ("uzumaki".equals(asset.getResultId()) && "naruto".equals(asset.getBranchId()))
			return "Naruto";
		if ("senju".equals(asset.getResultId()) && "wood".equals(asset.getBranchId()))
			return "Yamato";
		if ("senju".equals(asset.getResultId()) && "hashirama_wood".equals(asset.getBranchId()))
			return "Hashirama Senju";
		return title(asset.getBranchId());
	}

	/**
	 * A Rinnegan path's own display name wins over title-casing the id.
	 */
	private static String clanTitle(String clanId) {
		RinneganPathProgression.PathDefinition path = RinneganPathProgression.findPath(clanId);
		if (path != null)
			return path.getDisplayName();
		return "senju".equals(clanId) ? "Senju" : title(clanId);
	}

	/**
	 * The id is lowercased and split on underscores, and empty parts are skipped, so
	 * "__fire_release" gives "Fire Release". Null or empty input gives an empty string.
	 */
	private static String title(String id) {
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

	/**
	 * Treats both a missing map entry and an empty path as an error, and names the asset in the
	 * message.
	 */
	private static String requireIcon(String icon, VirtualAssetKey asset) {
		if (icon == null || icon.isEmpty())
			throw new IllegalStateException("Missing icon mapping for " + asset + '.');
		return icon;
	}
}

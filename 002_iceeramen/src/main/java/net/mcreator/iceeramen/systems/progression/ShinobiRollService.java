/*
 * Rolls randomized rewards for players from fixed weighted tables: starter natures, DNA identify,
 * injection and recombination, clans with branches, legendary swords, Sage Modes, and Halloween
 * outfits and weapons. A static block checks at class load that every table sums to 100 percent. A
 * single roll is stored as one pending record with a completion game time and sent to the client
 * as a reveal, and finalizePendingRollIfReady grants it once that time has passed. A batch roll is
 * stored under a per-kind key in the player's DNA data as a list of result cards, which the client
 * claims one index at a time until the key is removed. The methods that create pending state call
 * rejectPending first, and recoverPendingRolls resumes or resends whatever is saved; outcome picks
 * and reveal animation seeds come from two separate SecureRandom instances.
 */
package net.mcreator.iceeramen.systems.progression;

import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import net.mcreator.iceeramen.systems.jutsu.SageModeSystem;
import net.minecraft.nbt.CompoundNBT;
import java.util.ArrayList;
import java.util.UUID;
import net.mcreator.iceeramen.config.SinglePlayerAdventureConfig;
import net.mcreator.iceeramen.systems.singleplayer.LocalSinglePlayerPolicy;
import net.mcreator.iceeramen.systems.weapons.HalloweenWeapon;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.nbt.ListNBT;
import net.minecraft.item.Item;
import net.mcreator.iceeramen.systems.diagnostics.IceeServerDiagnostics;
import net.minecraft.world.server.ServerWorld;
import net.mcreator.iceeramen.systems.economy.BossDropEconomyService;
import net.mcreator.iceeramen.systems.weapons.LegendaryWeaponProgression;
import net.minecraft.item.ItemStack;
import net.minecraft.item.Items;
import java.util.HashSet;
import java.util.Set;
import java.util.EnumSet;
import java.util.Locale;
import net.mcreator.iceeramen.systems.items.ShinobiOutfitArmorItems;
import net.minecraft.util.ResourceLocation;
import net.minecraftforge.registries.ForgeRegistries;

public final class ShinobiRollService {
	/**
	 * Every roll table must sum to this within PERCENT_EPSILON, and every roll needle is drawn
	 * from [0, TOTAL_PERCENT) by scaling nextDouble(), so a needle is strictly below 100 and
	 * always falls inside a table that reaches 100.
	 */
	public static final double TOTAL_PERCENT = 100.0D;
	/**
	 * Total share of the mythic clan tier. The four mythic clans at 0.25 each fill it exactly, and
	 * createRinneganClanTable depends on that equality when it hands part of the tier to Rinnegan
	 * path entries.
	 */
	public static final double MYTHIC_CLAN_TIER_CHANCE_PERCENT = 1.0D;
	private static final double MYTHIC_CLAN_CHANCE_PERCENT = 0.25D;
	/**
	 * The common, uncommon, rare and epic chances are shared by several clans. Four common, two
	 * uncommon, two rare and three epic clans, plus Uzumaki 0.8108, Tsuchigumo 1.6892 and four
	 * mythic clans, give 61.4742 + 24.3058 + 6.72 + 4.0 + 2.5 + 1.0 = 100, which the static
	 * validation requires.
	 */
	private static final double COMMON_CLAN_CHANCE_PERCENT = 15.36855D;
	private static final double UNCOMMON_CLAN_CHANCE_PERCENT = 12.1529D;
	private static final double RARE_CLAN_CHANCE_PERCENT = 3.36D;
	private static final double EPIC_CLAN_CHANCE_PERCENT = 1.3333333333333333D;
	/**
	 * Each rollable Rinnegan path takes this much of the clan range for players with base
	 * Rinnegan. With n paths the top n × 0.01 percent of the range belongs to them, and the mythic
	 * clans shrink by the same total.
	 */
	private static final double RINNEGAN_PATH_CHANCE_PERCENT = 0.01D;
	/**
	 * Client animation length for ordinary reveals. The pending record completes after the reveal
	 * duration plus a finalize buffer, so a starter nature or normal DNA identify roll becomes
	 * grantable 70 + 28 = 98 ticks after it is created.
	 */
	public static final int REVEAL_DURATION_TICKS = 70;
	/**
	 * DNA injection reveals run longer. getRevealDurationTicks picks this value only for the
	 * "dna_injection" type, so an injection completes 120 + 28 = 148 ticks after it starts.
	 */
	public static final int DNA_INJECTION_REVEAL_DURATION_TICKS = 120;
	/**
	 * Short reveal for DNA identified through the shop path (source "cc_shop"). With its 6-tick
	 * buffer, such a roll completes 24 + 6 = 30 ticks after it starts.
	 */
	public static final int SHOP_DNA_IDENTIFY_REVEAL_DURATION_TICKS = 24;
	public static final int REVEAL_FINALIZE_BUFFER_TICKS = 28;
	public static final int SHOP_DNA_IDENTIFY_FINALIZE_BUFFER_TICKS = 6;
	/**
	 * Number of samples of one DNA type that recombineDna consumes to produce a single
	 * unidentified DNA. The failure message in recombineDna writes the number 10 as literal text,
	 * so changing this value leaves that text stale.
	 */
	public static final int DNA_RECOMBINE_COST = 10;
	/**
	 * Batch size cap. Roll methods clamp requests to [1, 20], and validateStrictBatchEnvelope
	 * rejects any saved clan batch whose count exceeds this.
	 */
	public static final int MAX_CLAN_BATCH = 20;
	public static final int MAX_SWORD_BATCH = 20;
	public static final int MAX_SAGE_MODE_BATCH_SIZE = 20;
	public static final int MAX_OUTFIT_BATCH = 20;
	/**
	 * Matches the type string that sendOutfitBatchReveal writes into the outfit batch reveal
	 * packet.
	 */
	public static final String REVEAL_TYPE_OUTFIT_BATCH = "outfit_batch";
	public static final int MAX_WEAPON_BATCH = 20;
	/**
	 * Matches the type string that sendWeaponBatchReveal writes into the weapon batch reveal
	 * packet.
	 */
	public static final String REVEAL_TYPE_WEAPON_BATCH = "halloween_weapon_batch";
	public static final String REVEAL_TYPE_SAGE_MODE_BATCH = "sage_mode_batch";
	/**
	 * The only value validateClanBatch accepts for a clan batch's optional "source" field. It
	 * marks batches created by rollSinglePlayerAutoClanBatch.
	 */
	public static final String CLAN_BATCH_SOURCE_SINGLEPLAYER_AUTO = "singleplayer_auto";
	private static final String PENDING_CLAN_BATCH_KEY = "pending_clan_batch";
	private static final String CLAN_BATCH_SOURCE_KEY = "source";
	private static final String PENDING_SWORD_BATCH_KEY = "pending_sword_batch";
	private static final String PENDING_SAGE_MODE_BATCH_KEY = "pending_sage_mode_batch";
	private static final String PENDING_OUTFIT_BATCH_KEY = "pending_outfit_batch";
	private static final String PENDING_WEAPON_BATCH_KEY = "pending_halloween_weapon_batch";
	// NBT tag type ids
	private static final int TAG_BYTE = 1;
	private static final int TAG_INT = 3;
	private static final int TAG_LONG = 4;
	private static final int TAG_DOUBLE = 6;
	/**
	 * The wildcard type id for contains(key, type) that matches any numeric tag. The loose checks
	 * in validateBatchPayload therefore accept an int or a long for count and time fields, while
	 * the strict envelope checks then demand the exact int or long type.
	 */
	private static final int TAG_ANY_NUMERIC = 99;
	private static final int TAG_STRING = 8;
	private static final int TAG_LIST = 9;
	private static final int TAG_COMPOUND = 10;
	/**
	 * A non-forced resend of a batch reveal happens only when at least this many ticks have passed
	 * since last_reveal_game_time. This limits how often periodic recovery can re-send the same
	 * batch.
	 */
	private static final long CLAN_BATCH_RESEND_TICKS = 100L;
	private static final long SWORD_BATCH_RESEND_TICKS = 100L;
	private static final long SAGE_MODE_BATCH_RESEND_TICKS = 100L;
	private static final long OUTFIT_BATCH_RESEND_TICKS = 100L;
	private static final long WEAPON_BATCH_RESEND_TICKS = 100L;
	/**
	 * Tolerance for comparing summed double chances. For example, seven swords at
	 * 14.285714285714286 add up to 100 only within rounding, and this tolerance absorbs the
	 * difference.
	 */
	private static final double PERCENT_EPSILON = 0.0001D;
	private static final String TEXTURE_ICON_PREFIX = "textures/";
	private static final String NAMESPACED_TEXTURE_ICON_MARKER = ":textures/";
	/**
	 * Each of the seven swords gets 100 / 7 percent, so the sword table sums to 100.
	 */
	private static final double SWORD_CHANCE_PERCENT = 14.285714285714286D;
	/**
	 * RESULT_RANDOM decides every outcome (table picks, branch picks, injection success).
	 * REVEAL_RANDOM only produces animation seeds, so drawing seeds never consumes values from the
	 * outcome generator.
	 */
	private static final SecureRandom RESULT_RANDOM = new SecureRandom();
	private static final SecureRandom REVEAL_RANDOM = new SecureRandom();
	
	/**
	 * Starter natures: five entries at 20 percent each. Granting a nature also grants the unlocks
	 * in its extra list, such as the one starting jutsu listed for each element.
	 */
	private static final List<NatureDefinition> NATURES = Collections.unmodifiableList(Arrays.asList(
			new NatureDefinition("fire", "Fire", 20.0D, "iceeramen:fire_release",
					Arrays.asList("iceeramen:phoenix_flower_unlock"), "textures/items/firerelease_icon.png"),
			new NatureDefinition("water", "Water", 20.0D, "iceeramen:water_release",
					Arrays.asList("iceeramen:shark_bullet_unlock"), "textures/items/waterrelease_icon.png"),
			new NatureDefinition("earth", "Earth", 20.0D, "iceeramen:earth_release",
					Arrays.asList("iceeramen:earth_spikes_unlock"), "textures/items/earthrelease_icon.png"),
			new NatureDefinition("lightning", "Lightning", 20.0D, "iceeramen:lightning_release",
					Arrays.asList("iceeramen:lightning_ball_unlock"), "textures/items/lightningrelease_icon.png"),
			new NatureDefinition("wind", "Wind", 20.0D, "iceeramen:wind_release",
					Arrays.asList("iceeramen:vacuum_wave_unlock"), "textures/items/windrelease_icon.png")
	));
	
	/**
	 * DNA identify table. The chances sum to 5 × 12.4 + 23.75 + 2 × 4.5 + 2 × 2.0 + 2 × 0.5 + 0.25
	 * = 100. The boolean marks the five elemental DNA types that are basic natures.
	 */
	private static final List<DnaDefinition> DNA = Collections.unmodifiableList(Arrays.asList(
			new DnaDefinition("fire", "Fire DNA", ShinobiRollRarity.COMMON, 12.4D, true, "iceeramen:fire_release",
					"textures/items/iceeramendnabottlefire.png"),
			new DnaDefinition("lightning", "Lightning DNA", ShinobiRollRarity.COMMON, 12.4D, true,
					"iceeramen:lightning_release",
					"textures/items/iceeramendnabottlelightning.png"),
			new DnaDefinition("water", "Water DNA", ShinobiRollRarity.COMMON, 12.4D, true, "iceeramen:water_release",
					"textures/items/iceeramendnabottlewater.png"),
			new DnaDefinition("earth", "Earth DNA", ShinobiRollRarity.COMMON, 12.4D, true, "iceeramen:earth_release",
					"textures/items/iceeramendnabottleearth.png"),
			new DnaDefinition("wind", "Wind DNA", ShinobiRollRarity.COMMON, 12.4D, true, "iceeramen:wind_release",
					"textures/items/iceeramendnabottlewind.png"),
			new DnaDefinition("boil", "Boil DNA", ShinobiRollRarity.UNCOMMON, 23.75D, false,
					"iceeramen:boil_release",
					"textures/items/iceeramendnabottleboil.png"),
			new DnaDefinition("lava", "Lava DNA", ShinobiRollRarity.RARE, 4.5D, false, "iceeramen:lava_release",
					"textures/items/iceeramendnabottlelava.png"),
			new DnaDefinition("ice", "Ice DNA", ShinobiRollRarity.RARE, 4.5D, false, "iceeramen:ice_release",
					"textures/items/iceeramendnabottleice.png"),
			new DnaDefinition("scorch", "Scorch DNA", ShinobiRollRarity.LEGENDARY, 2.0D, false,
					"iceeramen:scorch",
					"textures/items/iceeramendnabottlescorch.png"),
			new DnaDefinition("dust", "Dust DNA", ShinobiRollRarity.MYTHIC, 0.5D, false, "iceeramen:dust_release",
					"textures/items/iceeramendnabottledust.png"),
			new DnaDefinition("magnet", "Magnet DNA", ShinobiRollRarity.LEGENDARY, 2.0D, false,
					"iceeramen:magnet_release",
					"textures/items/iceeramendnabottlemagnet.png"),
			new DnaDefinition("storm", "Storm DNA", ShinobiRollRarity.MYTHIC, 0.5D, false, "iceeramen:storm_release",
					"textures/items/iceeramendnabottlestorm.png"),
			new DnaDefinition("explosion", "Explosion DNA", ShinobiRollRarity.UNIQUE, 0.25D, false,
					"iceeramen:explosion_release",
					"textures/items/iceeramendnabottleexplosion.png")
	));
	
	/**
	 * Clan table. Its order fixes the cumulative ranges that selectClanDefinition walks, and it
	 * sets which clan detectUnlockedClan reports first. The branch chances inside each clan sum to
	 * 100, and each ClanDefinition rewrites its branches to the clan's own rarity.
	 */
	private static final List<ClanDefinition> CLANS = Collections.unmodifiableList(Arrays.asList(
			new ClanDefinition("nara", "Nara", ShinobiRollRarity.COMMON, COMMON_CLAN_CHANCE_PERCENT, "iceeramen:nara",
					"textures/items/clansymbolnara.png",
					new ClanBranchDefinition[]{branch("nara", "Nara", 100.0D, "iceeramen:nara",
							"textures/items/clansymbolnara.png")}),
			new ClanDefinition("aburame", "Aburame", ShinobiRollRarity.COMMON, COMMON_CLAN_CHANCE_PERCENT, "iceeramen:aburame",
					"textures/items/clansymbolaburame.png",
					new ClanBranchDefinition[]{branch("shino", "Aburame", 100.0D, "iceeramen:shino_aburame",
							"textures/items/clansymbolaburame.png")}),
			new ClanDefinition("iburi", "Iburi", ShinobiRollRarity.COMMON, COMMON_CLAN_CHANCE_PERCENT, "iceeramen:iburi",
					"textures/items/iburiclanitem.png",
					new ClanBranchDefinition[]{branch("iburi", "Iburi", 100.0D, "iceeramen:iburi",
							"textures/items/iburiclanitem.png")}),
			new ClanDefinition("akimichi", "Akimichi", ShinobiRollRarity.EPIC, EPIC_CLAN_CHANCE_PERCENT, "iceeramen:akimichi",
					"textures/jutsu/akimichi/clan_emblem.png",
					new ClanBranchDefinition[]{branch("akimichi", "Akimichi", 100.0D, "iceeramen:akimichi",
							"textures/jutsu/akimichi/clan_emblem.png")}),
			new ClanDefinition("kaguya", "Kaguya", ShinobiRollRarity.UNCOMMON, UNCOMMON_CLAN_CHANCE_PERCENT, "iceeramen:kaguya",
					"textures/items/clansymbolkaguya.png",
					new ClanBranchDefinition[]{branch("kaguya", "Kaguya", 100.0D, "iceeramen:kaguya",
							"textures/items/clansymbolkaguya.png")}),
			new ClanDefinition("uzumaki", "Uzumaki", ShinobiRollRarity.LEGENDARY, 0.8108D, "iceeramen:uzumaki",
					"textures/items/clansymboluzumaki.png",
					new ClanBranchDefinition[]{branch("red_hair", "Red Hair", 75.0D, "iceeramen:red_hair_uzu",
							"textures/items/clansymboluzumaki.png"),
					branch("rasengan", "Naruto", 25.0D, "iceeramen:naruto_uzumaki",
							"textures/items/clansymboluzumaki.png")}),
			new ClanDefinition("hyuga", "Hyuga", ShinobiRollRarity.RARE, RARE_CLAN_CHANCE_PERCENT, "iceeramen:hyuga",
					"textures/items/clansymbolhyuga.png",
					new ClanBranchDefinition[]{branch("hyuga", "Hyuga", 100.0D, "iceeramen:hyuga",
							"textures/items/clansymbolhyuga.png")}),
			new ClanDefinition("tsuchigumo", "Tsuchigumo", ShinobiRollRarity.LEGENDARY, 1.6892D, "iceeramen:tsuchigumo",
					"textures/jutsu/tsuchigumo/clan_emblem.png",
					new ClanBranchDefinition[]{branch("tsuchigumo", "Tsuchigumo", 100.0D, "iceeramen:fury_unlock",
							"textures/jutsu/tsuchigumo/clan_emblem.png")}),
			new ClanDefinition("uchiha", "Uchiha", ShinobiRollRarity.MYTHIC, MYTHIC_CLAN_CHANCE_PERCENT, "iceeramen:uchiha",
					"textures/items/clansymboluchiha.png",
					new ClanBranchDefinition[]{branch("sasuke", "Sasuke", 40.0D, "iceeramen:sasuke_uchiha",
							"textures/items/clansymboluchiha.png"),
					branch("itachi", "Itachi", 20.0D, "iceeramen:itachi_uchiha",
							"textures/items/clansymboluchiha.png"),
					branch("obito", "Obito", 20.0D, "iceeramen:uchiha_obito_branch",
							"textures/items/clansymboluchiha.png"),
					branch("kakashi", "Kakashi", 20.0D, "iceeramen:uchiha_kakashi_branch",
							"textures/items/clansymboluchiha.png")}),
			new ClanDefinition("senju", "Senju", ShinobiRollRarity.MYTHIC, MYTHIC_CLAN_CHANCE_PERCENT, "iceeramen:senju",
					"textures/items/clansymbolsenju.png",
					new ClanBranchDefinition[]{branch("wood", "Yamato", 50.0D, "iceeramen:senju_wood_branch",
							"textures/items/clansymbolsenju.png"),
					branch("hashirama_wood", "Hashirama Senju", 50.0D, "iceeramen:senju_hashirama_wood_branch",
							"textures/items/clansymbolsenju.png")}),
			new ClanDefinition("namikaze", "Namikaze", ShinobiRollRarity.MYTHIC, MYTHIC_CLAN_CHANCE_PERCENT, "iceeramen:namikaze",
					"textures/jutsu/namikaze/clan_emblem.png",
					new ClanBranchDefinition[]{branch("namikaze", "Namikaze", 100.0D, "iceeramen:namikaze_teleportation_seal_unlock",
							"textures/jutsu/namikaze/clan_emblem.png")}),
			new ClanDefinition("sai", "Sai", ShinobiRollRarity.EPIC, EPIC_CLAN_CHANCE_PERCENT, "iceeramen:sai",
					"textures/jutsu/sai/clan_emblem.png",
					new ClanBranchDefinition[]{branch("sai", "Sai", 100.0D, "iceeramen:sai",
							"textures/jutsu/sai/clan_emblem.png")}),
			new ClanDefinition("kurenai", "Kurenai", ShinobiRollRarity.UNCOMMON, UNCOMMON_CLAN_CHANCE_PERCENT, "iceeramen:kurenai_clan",
					"textures/jutsu/kurenai/clan_emblem.png",
					new ClanBranchDefinition[]{branch("kurenai", "Kurenai", 100.0D, "iceeramen:kurenai_clan",
							"textures/jutsu/kurenai/clan_emblem.png")}),
			new ClanDefinition("inuzuka", "Inuzuka", ShinobiRollRarity.RARE, RARE_CLAN_CHANCE_PERCENT, "iceeramen:inuzuka_clan",
					"textures/jutsu/inuzuka/clan_emblem.png",
					new ClanBranchDefinition[]{branch("inuzuka", "Inuzuka", 100.0D, "iceeramen:inuzuka_clan",
							"textures/jutsu/inuzuka/clan_emblem.png")}),
			new ClanDefinition("lee", "Lee", ShinobiRollRarity.MYTHIC, MYTHIC_CLAN_CHANCE_PERCENT, "iceeramen:lee_clan",
					"textures/jutsu/lee/clan_emblem.png",
					new ClanBranchDefinition[]{branch("lee", "Lee", 100.0D, "iceeramen:lee_clan",
							"textures/jutsu/lee/clan_emblem.png")}),
			new ClanDefinition("tenten", "Tenten", ShinobiRollRarity.COMMON, COMMON_CLAN_CHANCE_PERCENT, "iceeramen:tenten_clan",
					"textures/jutsu/tenten/clan_emblem.png",
					new ClanBranchDefinition[]{branch("tenten", "Tenten", 100.0D, "iceeramen:tenten_clan",
							"textures/jutsu/tenten/clan_emblem.png")}),
			new ClanDefinition("tayuya", "Tayuya", ShinobiRollRarity.EPIC, EPIC_CLAN_CHANCE_PERCENT, "iceeramen:tayuya_clan",
					"textures/jutsu/tayuya/clan_emblem.png",
					new ClanBranchDefinition[]{branch("tayuya", "Tayuya", 100.0D, "iceeramen:tayuya_clan",
							"textures/jutsu/tayuya/clan_emblem.png")})
	));
	
	/**
	 * Built from CLANS during static initialization, so this field must stay below CLANS. Java
	 * runs static field initializers in textual order.
	 */
	private static final List<ClanDefinition> RINNEGAN_CLANS = createRinneganClanTable();
	
	/**
	 * Legendary swords. Each uses its item path as its id suffix and its icon, so no texture file
	 * lookup applies to these icons.
	 */
	private static final List<SwordDefinition> SWORDS = Collections.unmodifiableList(Arrays.asList(
			new SwordDefinition("kubikiribocho", "Kubikiribocho", SWORD_CHANCE_PERCENT, "kubikiribocho"),
			new SwordDefinition("samehada", "Samehada", SWORD_CHANCE_PERCENT, "samehada"),
			new SwordDefinition("hiramekarei", "Hiramekarei", SWORD_CHANCE_PERCENT, "hiramekarei"),
			new SwordDefinition("kiba_blades", "Kiba Blades", SWORD_CHANCE_PERCENT, "kiba_blades"),
			new SwordDefinition("nuibari", "Nuibari", SWORD_CHANCE_PERCENT, "nuibari"),
			new SwordDefinition("shibuki", "Shibuki", SWORD_CHANCE_PERCENT, "shibuki"),
			new SwordDefinition("kabutowari", "Kabutowari", SWORD_CHANCE_PERCENT, "kabutowari")
	));
	
	/**
	 * Sage Mode table. validateSageModeTable requires exactly these five ids in this order. The
	 * chances 35 + 22 + 20 + 15 + 8 sum to 100.
	 */
	private static final List<SageModeRollDefinition> SAGE_MODES = Collections
			.unmodifiableList(Arrays.asList(
					new SageModeRollDefinition("sage_imperfect_toad", ShinobiRollRarity.COMMON, 35.0D,
							"textures/items/imperfectsagemode.png"),
					new SageModeRollDefinition("sage_snake", ShinobiRollRarity.UNCOMMON, 22.0D,
							"textures/items/snakesage.png"),
					new SageModeRollDefinition("sage_perfect_toad", ShinobiRollRarity.RARE, 20.0D,
							"textures/items/perfectsagemode.png"),
					new SageModeRollDefinition("sage_hashirama", ShinobiRollRarity.LEGENDARY, 15.0D,
							"textures/items/hashirama.png"),
					new SageModeRollDefinition("sage_dragon", ShinobiRollRarity.MYTHIC, 8.0D,
							"textures/items/dragonsenjutsurelease.png")
			));
	
	/**
	 * Halloween outfits. The chances sum to 3 × 12.9167 + 3 × 11.4167 + 2 × 6 + 2 × 4 + 2 × 2.5 +
	 * 2 × 1 = 100. validateOutfitTable requires the ids to match the outfit armor library exactly.
	 */
	private static final List<OutfitDefinition> OUTFITS = Collections.unmodifiableList(Arrays.asList(
			new OutfitDefinition("outfit_halloween_scarecrow_jonin", "Scarecrow Jonin", ShinobiRollRarity.COMMON,
					12.916666666666666D),
			new OutfitDefinition("outfit_halloween_mummy_wraps", "Mummy Wraps", ShinobiRollRarity.COMMON,
					12.916666666666666D),
			new OutfitDefinition("outfit_halloween_jashin_bone_ritual", "Jashin Bone Ritual", ShinobiRollRarity.COMMON,
					12.916666666666666D),
			new OutfitDefinition("outfit_halloween_witch_kage", "Witch-kage", ShinobiRollRarity.UNCOMMON,
					11.416666666666666D),
			new OutfitDefinition("outfit_halloween_inuzuka_werewolf", "Inuzuka Werewolf", ShinobiRollRarity.UNCOMMON,
					11.416666666666666D),
			new OutfitDefinition("outfit_halloween_plague_medic", "Plague Medic-nin", ShinobiRollRarity.UNCOMMON,
					11.416666666666666D),
			new OutfitDefinition("outfit_halloween_pumpkin_sage", "Pumpkin Sage", ShinobiRollRarity.RARE,
					6.0D),
			new OutfitDefinition("outfit_halloween_reaper_seal", "Reaper Seal", ShinobiRollRarity.RARE,
					6.0D),
			new OutfitDefinition("outfit_halloween_curse_mark_vampire", "Curse Mark Vampire", ShinobiRollRarity.EPIC,
					4.0D),
			new OutfitDefinition("outfit_halloween_stitch_heart_akatsuki", "Stitch-Heart Akatsuki",
					ShinobiRollRarity.EPIC, 4.0D),
			new OutfitDefinition("outfit_halloween_black_cat_susanoo", "Black Cat Susanoo", ShinobiRollRarity.LEGENDARY,
					2.5D),
			new OutfitDefinition("outfit_halloween_raven_susanoo", "Raven Susanoo", ShinobiRollRarity.LEGENDARY,
					2.5D),
			new OutfitDefinition("outfit_halloween_blood_moon_bat", "Blood-Moon Bat Beast", ShinobiRollRarity.MYTHIC,
					1.0D),
			new OutfitDefinition("outfit_halloween_ten_tails_widow", "Ten-Tails Widow", ShinobiRollRarity.MYTHIC,
					1.0D)
	));
	
	/**
	 * Starter nature entry. Its rarity is always COMMON, and it carries additional unlock ids that
	 * grantNature grants together with the main unlock. A null extras list becomes an empty list,
	 * so callers can iterate without checks.
	 */
	public static final class NatureDefinition extends RollDefinition {
		private final List<String> extraUnlocks;
		
		private NatureDefinition(String id, String displayName, double chancePercent, String unlockId,
				List<String> extraUnlocks, String iconItemPath) {
			super(id, displayName, ShinobiRollRarity.COMMON, chancePercent, unlockId, iconItemPath);
			this.extraUnlocks = extraUnlocks == null ? Collections.<String>emptyList()
					: Collections.unmodifiableList(extraUnlocks);
		}
		
		public List<String> getExtraUnlocks() {
			return extraUnlocks;
		}
	}
	
	/**
	 * DNA entry. The basicNature flag separates the five elemental DNA types from the advanced
	 * ones; this class only stores it and exposes it through isBasicNature.
	 */
	public static final class DnaDefinition extends RollDefinition {
		private final boolean basicNature;
		
		private DnaDefinition(String id, String displayName, ShinobiRollRarity rarity, double chancePercent,
				boolean basicNature, String unlockId, String iconItemPath) {
			super(id, displayName, rarity, chancePercent, unlockId, iconItemPath);
			this.basicNature = basicNature;
		}
		
		public boolean isBasicNature() {
			return basicNature;
		}
		
	}
	
	/**
	 * Legendary sword entry. Its rarity is always LEGENDARY and its unlock id is empty, because a
	 * claim grants an item instead of an unlock. The item path is also passed as the icon path,
	 * and a null item path is stored as "".
	 */
	public static final class SwordDefinition extends RollDefinition {
		private final String itemPath;
		
		private SwordDefinition(String id, String displayName, double chancePercent, String itemPath) {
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
	
	/**
	 * Halloween outfit entry. It grants no unlock; its icon is the chest piece, whose path is the
	 * outfit id with "_chest" appended.
	 */
	public static final class OutfitDefinition extends RollDefinition {
		private OutfitDefinition(String outfitId, String displayName, ShinobiRollRarity rarity, double chancePercent) {
			super(outfitId, displayName, rarity, chancePercent, "", outfitId + "_chest");
		}
		
		/**
		 * Builds the three registry paths that a claim turns into items. For example,
		 * "outfit_halloween_witch_kage" yields the _hat, _chest and _pants paths, and each must
		 * resolve through requireItem.
		 */
		public List<String> getPieceItemPaths() {
			return Arrays.asList(getId() + "_hat", getId() + "_chest", getId() + "_pants");
		}
		
		@Override
		protected CompoundNBT toOptionTag() {
			CompoundNBT tag = super.toOptionTag();
			// Publishes the chest piece path as "item_id", the same value that
			// createOutfitBatchResultTag stores in each outfit result card.
			tag.func_74778_a("item_id", getIconItemPath());
			return tag;
		}
		
	}
	
	/**
	 * Sage Mode entry. Its id, display name and unlock id come from the SageModeSystem definition,
	 * so these fields cannot drift from it; validateSageModeTable also checks that they still
	 * match.
	 */
	public static final class SageModeRollDefinition extends RollDefinition {
		private final SageModeSystem.Definition modeDefinition;
		
		private SageModeRollDefinition(String requirementId, ShinobiRollRarity rarity, double chancePercent,
				String iconItemPath) {
			// Resolves the mode through SageModeSystem while SAGE_MODES is being built during
			// static initialization. An unknown requirement id therefore fails class loading.
			this(SageModeSystem.requireDefinition(requirementId), rarity, chancePercent, iconItemPath);
		}
		
		private SageModeRollDefinition(SageModeSystem.Definition modeDefinition, ShinobiRollRarity rarity,
				double chancePercent, String iconItemPath) {
			super(modeDefinition.getRequirementId(), modeDefinition.getDisplayName(), rarity, chancePercent,
					modeDefinition.getUnlockId(), iconItemPath);
			this.modeDefinition = modeDefinition;
		}
		
		public SageModeSystem.Definition getModeDefinition() {
			return modeDefinition;
		}
		
	}
	
	/**
	 * One branch of a clan, such as an Uchiha lineage. branch() creates it as COMMON, and the
	 * ClanDefinition constructor then gives it the clan's rarity through withRarity.
	 */
	public static final class ClanBranchDefinition extends RollDefinition {
		private ClanBranchDefinition(String id, String displayName, double chancePercent, String unlockId,
				String iconItemPath) {
			this(id, displayName, ShinobiRollRarity.COMMON, chancePercent, unlockId, iconItemPath);
		}
		
		private ClanBranchDefinition(String id, String displayName, ShinobiRollRarity rarity, double chancePercent,
				String unlockId, String iconItemPath) {
			super(id, displayName, rarity, chancePercent, unlockId, iconItemPath);
		}
		
		/**
		 * Returns this same instance when the rarity already matches, so rebuilding a clan (as in
		 * the Rinnegan table) keeps the existing branch objects. Otherwise it builds a copy that
		 * differs only in rarity.
		 */
		private ClanBranchDefinition withRarity(ShinobiRollRarity rarity) {
			if (getRarity() == rarity) {
				return this;
			}
			
			return new ClanBranchDefinition(getId(), getDisplayName(), rarity, getChancePercent(), getUnlockId(),
					getIconItemPath());
		}
	}

	/**
	 * Halloween weapon entry backed by the HalloweenWeapon enum. The weapon id serves as the entry
	 * id, the icon and the registry item path.
	 */
	public static final class WeaponDefinition extends RollDefinition {
		private final HalloweenWeapon weapon;

		private WeaponDefinition(HalloweenWeapon weapon, String displayName, ShinobiRollRarity rarity,
				double chancePercent) {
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

	/**
	 * Maps a percentile to a clan. Outside the Rinnegan band it walks the cumulative chances. For
	 * example, 50.0 passes Nara (15.37), Aburame (30.74), Iburi (46.11) and Akimichi (47.44), and
	 * stops at Kaguya, whose range ends at 59.59. Values outside [0, 100), NaN and infinities
	 * throw instead of being clamped.
	 */
	static ClanDefinition selectClanDefinition(double percent, boolean hasBaseRinnegan) {
		if (!Double.isFinite(percent) || percent < 0.0 || percent >= TOTAL_PERCENT) {
			throw new IllegalArgumentException("Clan roll must be within [0, 100).");
		}
		List<ClanDefinition> table = getClanDefinitions(hasBaseRinnegan);
		int pathCount = RinneganPathProgression.getRollablePaths().size();
		// Rinnegan path entries occupy the top slice of the roll range, 0.01 percent each.
		double pathStart = TOTAL_PERCENT - pathCount * RINNEGAN_PATH_CHANCE_PERCENT;
		// Path entries follow the CLANS.size() regular entries in the Rinnegan table, hence the
		// index CLANS.size() + pathIndex. The loop stops one path early, and the last table entry,
		// which is the final path, takes the rest of the band up to 100.
		if (hasBaseRinnegan && percent >= pathStart) {
			for (int pathIndex = 0; pathIndex < pathCount - 1; pathIndex++) {
				if (percent < pathStart + (pathIndex + 1) * RINNEGAN_PATH_CHANCE_PERCENT) {
					return table.get(CLANS.size() + pathIndex);
				}
			}
			return table.get(table.size() - 1);
		}
		// Only the first CLANS.size() entries are summed here. In the Rinnegan table those entries
		// add up to exactly pathStart, because the mythic clans were shrunk by the paths' total
		// share.
		double cumulative = 0.0;
		for (int index = 0; index < CLANS.size(); index++) {
			ClanDefinition clan = table.get(index);
			cumulative += clan.getChancePercent();
			if (percent < cumulative)
				return clan;
		}
		// Reached only when rounding leaves the needle just above the summed chances. It returns
		// the last regular clan, not a path entry.
		return table.get(CLANS.size() - 1);
	}

	/**
	 * Draws the clan percentile from RESULT_RANDOM. The player's base Rinnegan state decides which
	 * table and which path band apply.
	 */
	private static ClanDefinition rollClanDefinition(ServerPlayerEntity player) {
		return selectClanDefinition(RESULT_RANDOM.nextDouble() * TOTAL_PERCENT, RinneganPathProgression.hasBaseRinnegan(player));
	}

	/**
	 * Declared below the methods but above the static block, so Java initializes it before the
	 * block validates it.
	 */
	private static final List<WeaponDefinition> HALLOWEEN_WEAPONS = Collections.unmodifiableList(Arrays.asList(
			new WeaponDefinition(HalloweenWeapon.CANDY_CORN_KUNAI, "Candy Corn Kunai", ShinobiRollRarity.COMMON,
					12.916666666666666),
			new WeaponDefinition(HalloweenWeapon.BAT_WING_SHURIKEN, "Bat-Wing Shuriken", ShinobiRollRarity.COMMON,
					12.916666666666666),
			new WeaponDefinition(HalloweenWeapon.TOMBSTONE_TANTO, "Tombstone Tantō", ShinobiRollRarity.COMMON,
					12.916666666666666),
			new WeaponDefinition(HalloweenWeapon.PUMPKIN_FUMA_SHURIKEN, "Jack-o'-Lantern Fūma Shuriken",
					ShinobiRollRarity.UNCOMMON, 11.416666666666666),
			new WeaponDefinition(HalloweenWeapon.REAPER_KUSARIGAMA, "Reaper's Kusarigama", ShinobiRollRarity.UNCOMMON,
					11.416666666666666),
			new WeaponDefinition(HalloweenWeapon.SPIDER_FANG_CHAKRA_BLADE, "Spider-Fang Chakra Blade",
					ShinobiRollRarity.UNCOMMON, 11.416666666666666),
			new WeaponDefinition(HalloweenWeapon.THREE_MOONS_BAT_FAN, "Three Moons Bat Fan", ShinobiRollRarity.RARE,
					6.0),
			new WeaponDefinition(HalloweenWeapon.WHITE_FANG_GHOST_SABRE, "White Fang Ghost Sabre",
					ShinobiRollRarity.RARE, 6.0),
			new WeaponDefinition(HalloweenWeapon.HEADLESS_EXECUTIONER, "Headless Executioner", ShinobiRollRarity.EPIC,
					4.0),
			new WeaponDefinition(HalloweenWeapon.MUMMIFIED_SAMEHADA, "Mummified Samehada", ShinobiRollRarity.EPIC,
					4.0),
			new WeaponDefinition(HalloweenWeapon.SOUL_JAR_TOTSUKA, "Soul-Jar Totsuka", ShinobiRollRarity.LEGENDARY,
					2.5),
			new WeaponDefinition(HalloweenWeapon.SERPENT_KUSANAGI, "Serpent Kusanagi", ShinobiRollRarity.LEGENDARY,
					2.5),
			new WeaponDefinition(HalloweenWeapon.BLOOD_MOON_GUNBAI, "Blood-Moon Gunbai", ShinobiRollRarity.MYTHIC,
					1.0),
			new WeaponDefinition(HalloweenWeapon.TEN_TAILS_REAPER_SHAKUJO, "Ten-Tails Reaper Shakujō",
					ShinobiRollRarity.MYTHIC, 1.0)));

	public static final String BATCH_CLAIM_REVEAL_TYPE = "batch_claim";

	/**
	 * Index 0 is empty so that a tier number can index the array directly, for example ROMAN[2] is
	 * "II". sendClanClaimResult clamps tiers to 1..3 before indexing.
	 */
	private static final String[] ROMAN = { "", "I", "II", "III" };

	static {
		// Runs at class load after every table field above it. Any table that does not sum to 100,
		// has an empty id or display name, a non-positive chance or a missing texture makes
		// loading fail with ExceptionInInitializerError.
		validateTable("starter nature", NATURES);
		validateTable("DNA identify", DNA);
		validateTable("clan", CLANS);
		validateTable("Rinnegan clan", RINNEGAN_CLANS);
		validateTable("legendary sword", SWORDS);
		validateTable("sage mode", SAGE_MODES);
		validateTable("Halloween outfit", OUTFITS);
		validateOutfitTable();
		validateTable("Halloween weapon", HALLOWEEN_WEAPONS);
		validateWeaponTable();
		validateSageModeTable();
		// The Rinnegan clans reuse the branch objects of the regular clans, so this loop also
		// checks that every regular clan's branch chances sum to 100. Path entries have a single
		// synthesized branch at 100 percent.
		for (ClanDefinition clan : RINNEGAN_CLANS) {
			validateTable(clan.getDisplayName() + " branch", clan.getBranches());
		}
	}

	private ShinobiRollService() {
	}

	public static List<DnaDefinition> getDnaDefinitions() {
		return DNA;
	}

	public static List<NatureDefinition> getNatureDefinitions() {
		return NATURES;
	}

	public static List<ClanDefinition> getClanDefinitions() {
		return CLANS;
	}

	/**
	 * Players with base Rinnegan roll, see odds for and see options from the table that includes
	 * path entries. Everyone else uses the plain clan table.
	 */
	public static List<ClanDefinition> getClanDefinitions(boolean hasBaseRinnegan) {
		return hasBaseRinnegan ? RINNEGAN_CLANS : CLANS;
	}

	/**
	 * Copies every clan, scaling mythic chances by the share the paths leave. The four mythic
	 * clans total exactly 1.0 percent, so with two paths remainingMythic is 0.98, each mythic clan
	 * becomes 0.245, and 0.98 + 2 × 0.01 restores the 1.0 tier. The sum stays 100 only while the
	 * mythic tier total equals MYTHIC_CLAN_TIER_CHANCE_PERCENT.
	 */
	private static List<ClanDefinition> createRinneganClanTable() {
		List<ClanDefinition> table = new ArrayList<>();
		double remainingMythic = MYTHIC_CLAN_TIER_CHANCE_PERCENT - RinneganPathProgression.getRollablePaths().size() * RINNEGAN_PATH_CHANCE_PERCENT;
		for (ClanDefinition clan : CLANS) {
			table.add(new ClanDefinition(clan.getId(), clan.getDisplayName(), clan.getRarity(),
					clan.getChancePercent() * (clan.getRarity() == ShinobiRollRarity.MYTHIC ? remainingMythic : 1.0),
					clan.getUnlockId(), clan.getIconItemPath(),
					clan.getBranches().toArray(new ClanBranchDefinition[0])));
		}
		// Paths are appended after all regular clans, in the order getRollablePaths returns them.
		// selectClanDefinition locates them by that position.
		for (RinneganPathProgression.PathDefinition path : RinneganPathProgression.getRollablePaths()) {
			table.add(new ClanDefinition(path.getId(), path.getDisplayName(), ShinobiRollRarity.MYTHIC,
					RINNEGAN_PATH_CHANCE_PERCENT, path.getUnlockId(),
					path.getIconTexturePath(), new ClanBranchDefinition[0]));
		}
		return Collections.unmodifiableList(table);
	}

	/**
	 * True only when the id equals one of the Uchiha clan's four branch unlocks, not the clan-wide
	 * Uchiha unlock. Null or blank ids return false. A missing Uchiha definition throws, because
	 * the clan table is expected to always contain it.
	 */
	public static boolean isConcreteUchihaBranchUnlock(String unlockId) {
		if (unlockId == null || unlockId.trim().isEmpty())
			return false;
		ClanDefinition uchiha = getClanDefinition("uchiha");
		if (uchiha == null)
			throw new IllegalStateException("The Uchiha clan definition is missing.");
		for (ClanBranchDefinition branch : uchiha.getBranches()) {
			if (unlockId.equals(branch.getUnlockId()))
				return true;
		}
		return false;
	}

	/**
	 * Grants a DNA release unlock immediately, with no pending record or reveal. The id is
	 * normalized first, so "Boil" and " boil " both find the boil entry; an unknown id returns
	 * false without changing anything.
	 */
	public static boolean grantReleaseForCommand(ServerPlayerEntity player, String releaseId) {
		ServerPlayerEntity owner = requirePlayer(player, "administrative release grant");
		DnaDefinition definition = getDnaDefinition(normalizeId(releaseId));
		if (definition == null)
			return false;
		grantDnaUnlock(owner, definition);
		IceeMenuNetwork.sendSnapshot(owner, false);
		return true;
	}

	/**
	 * Grants a clan and branch without rolling. Both ids are normalized, for example "Red Hair"
	 * becomes "red_hair", and an unknown clan or branch returns false. For Uchiha it also grants
	 * every Susanoo stage.
	 */
	public static boolean grantClanForCommand(ServerPlayerEntity player, String clanId, String branchId) {
		ServerPlayerEntity owner = requirePlayer(player, "administrative clan grant");
		ClanDefinition clan = getClanDefinition(normalizeId(clanId));
		if (clan == null)
			return false;
		ClanBranchDefinition branch = clan.getBranch(normalizeId(branchId));
		if (branch == null)
			return false;
		grantClan(owner, clan, branch);
		if ("uchiha".equals(clan.getId()))
			UchihaSusanooProgression.grantAllStagesForCommand(owner);
		IceeMenuNetwork.sendSnapshot(owner, false);
		return true;
	}

	/**
	 * Gives a player with neither a clan nor a starter nature a random pair at once, skipping the
	 * reveal flow. The clan roll is recorded under a fresh "tutorial-skip:" identity before the
	 * grant, the same order the normal claim and finalize paths use. It does not call
	 * rejectPending.
	 */
	public static boolean grantRandomStarterPairForCommand(ServerPlayerEntity player) {
		ServerPlayerEntity owner = requirePlayer(player, "tutorial-skip starter identity");
		if (!detectUnlockedClan(owner).isEmpty() || !detectUnlockedStarterNature(owner).isEmpty())
			return false;
		NatureDefinition nature = roll(NATURES);
		ClanDefinition clan = rollClanDefinition(player);
		ClanBranchDefinition branch = clan.rollBranch();
		grantNature(owner, nature);
		ShinobiDnaService.setStarterNature(owner, nature.getId());
		recordFinalizedClanRoll(owner, clan.getId(), branch.getId(),
				"tutorial-skip:" + UUID.randomUUID().toString());
		grantClan(owner, clan, branch);
		IceeMenuNetwork.sendSnapshot(owner, false);
		return true;
	}

	public static List<SwordDefinition> getSwordDefinitions() {
		return SWORDS;
	}

	public static List<SageModeRollDefinition> getSageModeDefinitions() {
		return SAGE_MODES;
	}

	public static List<OutfitDefinition> getOutfitDefinitions() {
		return OUTFITS;
	}

	/**
	 * Per-rarity odds for the outfit table. The weapon, clan, DNA, sword and Sage Mode variants
	 * below work the same way on their own tables.
	 */
	public static ListNBT createOutfitRarityOddsSnapshot() {
		return createRarityOddsSnapshot(OUTFITS);
	}

	/**
	 * One option tag per outfit in table order, including "item_id". The client receives this list
	 * with outfit batch reveals.
	 */
	public static ListNBT createOutfitOptionsSnapshot() {
		ListNBT list = new ListNBT();
		for (OutfitDefinition outfit : OUTFITS) {
			list.add(outfit.toOptionTag());
		}
		return list;
	}

	public static List<WeaponDefinition> getHalloweenWeaponDefinitions() {
		return HALLOWEEN_WEAPONS;
	}

	public static ListNBT createHalloweenWeaponRarityOddsSnapshot() {
		return createRarityOddsSnapshot(HALLOWEEN_WEAPONS);
	}

	public static ListNBT createHalloweenWeaponOptionsSnapshot() {
		ListNBT list = new ListNBT();
		for (WeaponDefinition weapon : HALLOWEEN_WEAPONS) {
			list.add(weapon.toOptionTag());
		}
		return list;
	}

	public static ListNBT createClanRarityOddsSnapshot() {
		return createRarityOddsSnapshot(CLANS);
	}

	/**
	 * Uses the player's own clan table, so a player with base Rinnegan sees the mythic tier split
	 * between the four clans and the path entries.
	 */
	public static ListNBT createClanRarityOddsSnapshot(ServerPlayerEntity player) {
		return createRarityOddsSnapshot(getClanDefinitions(RinneganPathProgression.hasBaseRinnegan(player)));
	}

	public static ListNBT createDnaRarityOddsSnapshot() {
		return createRarityOddsSnapshot(DNA);
	}

	public static ListNBT createSwordRarityOddsSnapshot() {
		return createRarityOddsSnapshot(SWORDS);
	}

	public static ListNBT createSageModeRarityOddsSnapshot() {
		return createRarityOddsSnapshot(SAGE_MODES);
	}

	public static ListNBT createSageModeOptionsSnapshot() {
		ListNBT list = new ListNBT();
		for (SageModeRollDefinition definition : SAGE_MODES) {
			list.add(definition.toOptionTag());
		}
		return list;
	}

	/**
	 * Order matters: the tutorial gate runs first, then any running roll blocks a new one, then a
	 * nature that was already rolled is refused. The result is picked immediately and stored as a
	 * pending roll with success always true, and finalizePendingRollIfReady grants it after the
	 * reveal.
	 */
	public static void rollStarterNature(ServerPlayerEntity player) {
		ServerPlayerEntity owner = requirePlayer(player, "starter nature roll");
		if (!ShinobiTutorialSystem.prepareStarterNatureRoll(owner)) {
			return;
		}
		if (rejectPending(owner)) {
			return;
		}
		if (ShinobiDnaService.hasStarterNatureRolled(owner)) {
			ShinobiUnlockService.message(owner, "Starter nature has already been rolled.");
			IceeMenuNetwork.sendSnapshot(owner, false);
			return;
		}
		NatureDefinition result = roll(NATURES);
		beginPendingRoll(owner, "starter_nature", result, true, result.getChancePercent(), createNatureOptionsSnapshot(),
				"starter_nature", "");
	}

	/**
	 * A single clan roll is a clan batch of one card, so it needs a credit and is claimed the same
	 * way as a larger batch.
	 */
	public static void rollClan(ServerPlayerEntity player) {
		rollClanBatch(player, 1);
	}

	/**
	 * During the tutorial, the CLAN_ROLL stage routes to rollTutorialClan, which ignores count and
	 * spends no credit; any other tutorial stage refuses. Outside the tutorial it returns how many
	 * cards were rolled, or 0 when nothing was started.
	 */
	public static int rollClanBatch(ServerPlayerEntity player, int count) {
		ServerPlayerEntity owner = requirePlayer(player, "clan roll");
		if (ShinobiTutorialSystem.isActive(owner)) {
			if (ShinobiTutorialSystem.isStage(owner, "CLAN_ROLL")) {
				rollTutorialClan(owner);
				return 1;
			}
			ShinobiUnlockService.message(owner, "Finish the current tutorial step first.");
			IceeMenuNetwork.sendSnapshot(owner, false);
			return 0;
		}
		if (rejectPending(owner))
			return 0;
		int available = ShinobiDnaService.getClanRollCredits(owner);
		if (available <= 0) {
			ShinobiUnlockService.message(owner, "Clan roll credit required.");
			IceeMenuNetwork.sendSnapshot(owner, false);
			return 0;
		}
		// Clamps the request to the available credits and the batch cap. For example, count 5 with
		// 3 credits gives 3, count 50 with 40 credits gives 20, and count 0 gives 1.
		int amount = Math.max(1, Math.min(MAX_CLAN_BATCH, Math.min(Math.max(1, count), available)));
		// Credits are spent before any card is rolled. If the spend fails, no batch exists and no
		// credit is lost.
		if (!ShinobiDnaService.consumeClanRollCredits(owner, amount)) {
			ShinobiUnlockService.message(owner, "Clan roll credit required.");
			IceeMenuNetwork.sendSnapshot(owner, false);
			return 0;
		}
		rollClanCardBatch(owner, amount, false);
		return amount;
	}

	/**
	 * Automatic clan rolls for local single-player. Each gate (policy, config switches, a living
	 * player, no tutorial, nothing pending) returns 0 silently with no chat message. On success
	 * the batch carries the "singleplayer_auto" source.
	 */
	public static int rollSinglePlayerAutoClanBatch(ServerPlayerEntity player, int count) {
		ServerPlayerEntity owner = requirePlayer(player, "single-player automatic clan roll");
		SinglePlayerAdventureConfig.Values config = SinglePlayerAdventureConfig.values();
		if (!LocalSinglePlayerPolicy.isEnabledFor(owner) || !config.enabled.get()
				|| !config.autoOpenClanRerollsEnabled.get() || !owner.func_70089_S()
				|| ShinobiTutorialSystem.isActive(owner) || rejectPending(owner)) {
			return 0;
		}
		int available = ShinobiDnaService.getClanRollCredits(owner);
		if (available <= 0)
			return 0;
		int amount = Math.max(1, Math.min(MAX_CLAN_BATCH, Math.min(Math.max(1, count), available)));
		// The batch is rolled and validated before credits are spent, so a validation exception
		// leaves credits untouched. Only after a successful spend is it stored and revealed.
		PreparedClanBatch prepared = prepareClanCardBatch(owner, amount, false, "singleplayer_auto");
		if (!ShinobiDnaService.consumeClanRollCredits(owner, amount))
			return 0;
		persistAndRevealPreparedClanBatch(owner, prepared);
		IceeMenuNetwork.sendSnapshot(owner, false);
		return amount;
	}

	/**
	 * The tutorial's only clan roll: one card, flagged as tutorial, and free. The tutorial is
	 * marked complete when that card is claimed (see claimClanBatchCard).
	 */
	public static void rollTutorialClan(ServerPlayerEntity player) {
		ServerPlayerEntity owner = requirePlayer(player, "tutorial clan roll");
		if (!ShinobiTutorialSystem.isStage(owner, "CLAN_ROLL")) {
			ShinobiUnlockService.message(owner, "The tutorial will assign your clan when it is time.");
			IceeMenuNetwork.sendSnapshot(owner, false);
			return;
		}
		if (rejectPending(owner)) {
			return;
		}
		// A player who already has a clan just gets a fresh snapshot, so the tutorial step never
		// grants a second clan.
		if (!detectUnlockedClan(owner).isEmpty()) {
			IceeMenuNetwork.sendSnapshot(owner, false);
			return;
		}
		if (!ShinobiTutorialSystem.canStartTutorialClanRoll(owner)) {
			ShinobiUnlockService.message(owner, "Tutorial clan roll has already started.");
			IceeMenuNetwork.sendSnapshot(owner, false);
			return;
		}
		// The start is marked before rolling, so a repeated request fails the
		// canStartTutorialClanRoll check above rather than rolling again.
		ShinobiTutorialSystem.markTutorialClanRollStarted(owner);
		ClanDefinition result = rollClanDefinition(player);
		ClanBranchDefinition branch = result.rollBranch();
		ListNBT results = new ListNBT();
		results.add(createClanBatchResultTag(0, result, branch));
		beginPendingClanBatch(owner, results, 1, true);
		IceeMenuNetwork.sendSnapshot(owner, false);
	}

	/**
	 * Command path that rolls without spending credits. If a clan batch is already stored it
	 * force-resends that batch's reveal and returns its count instead of rolling a new one.
	 */
	public static int rollClanBatchForCommand(ServerPlayerEntity player, int count) {
		ServerPlayerEntity owner = requirePlayer(player, "admin clan batch roll");
		if (rejectPending(owner))
			return 0;
		int pending = resendPendingClanBatchReveal(owner, true);
		if (pending > 0)
			return pending;
		int amount = Math.max(1, Math.min(MAX_CLAN_BATCH, count));
		ListNBT results = new ListNBT();
		for (int i = 0; i < amount; i++) {
			ClanDefinition clan = rollClanDefinition(player);
			ClanBranchDefinition branch = clan.rollBranch();
			results.add(createClanBatchResultTag(i, clan, branch));
		}
		beginPendingClanBatch(owner, results, amount, false);
		IceeMenuNetwork.sendSnapshot(owner, false);
		return amount;
	}

	/**
	 * Public resend that respects the 100-tick throttle. It returns the pending batch's card
	 * count, or 0 if none is stored.
	 */
	public static int resendPendingClanBatchReveal(ServerPlayerEntity player) {
		return resendPendingClanBatchReveal(player, false);
	}

	/**
	 * Sends the reveal for one claimed card. The "kind" field separates clan, outfit, weapon,
	 * sword and sage claims, and batch_id plus index tell the client which card to update.
	 */
	static void sendClaimResult(ServerPlayerEntity owner, String kind, String batchId, int index, boolean isNew,
			String effect, String milestone, String mark) {
		CompoundNBT tag = new CompoundNBT();
		tag.func_74778_a("type", BATCH_CLAIM_REVEAL_TYPE);
		tag.func_74778_a("kind", kind);
		tag.func_74778_a("batch_id", batchId);
		tag.func_74768_a("index", index);
		tag.func_74757_a("new", isNew);
		tag.func_74778_a("effect", effect);
		tag.func_74778_a("milestone", milestone);
		tag.func_74778_a("mark", mark);
		IceeMenuNetwork.sendRollReveal(owner, tag);
	}

	/**
	 * Builds the effect, milestone and reward text for a claimed clan card. The 0-suffixed
	 * parameters are the counters read before the grant, and comparing them with the current
	 * values detects what this claim changed.
	 */
	private static void sendClanClaimResult(ServerPlayerEntity owner, String batchId, int index,
			ClanDefinition clan, boolean isNew, int hyuga0, int wood0, int tier0, boolean rin0) {
		String effect = "";
		String milestone = "";
		String reward = "";
		final int hyuga = ShinobiDnaService.getHyugaRollCount(owner);
		final int wood = ShinobiDnaService.getYamatoRollCount(owner);
		final int tier = ShinobiDnaService.getTsuchigumoUpgradeTier(owner);
		// Hyuga progress has thresholds at 2 and 10 rolls. For example, going from 1 to 2 shows
		// effect "CHAKRA MODE 2/10" with the Tenseigan milestone, and going from 9 to 10 shows
		// "HYUGA ×10" with the Chakra Mode milestone.
		if (hyuga > hyuga0) {
			final int tenseigan = 2;
			final int chakraMode = 10;
			effect = hyuga < tenseigan ? "TENSEIGAN " + hyuga + "/" + tenseigan
					: hyuga < chakraMode ? "CHAKRA MODE " + hyuga + "/" + chakraMode : "HYUGA ×" + hyuga;
			if (hyuga0 < tenseigan && hyuga >= tenseigan) {
				milestone = "Tenseigan unlocked · " + tenseigan + " Hyuga rolls.";
				reward = "TENSEIGAN";
			}
			if (hyuga0 < chakraMode && hyuga >= chakraMode) {
				// If the Chakra Mode unlock is still missing after the tenth roll, the milestone
				// points to a Story tab trial instead of announcing the unlock.
				final boolean storyGate = !ShinobiUnlockService.hasUnlock(owner,
						"iceeramen:tenseigan_chakra_mode_unlock");
				milestone = storyGate
						? "Chakra Mode key · " + chakraMode + " Hyuga rolls: its trial waits in the Story tab."
						: "Tenseigan Chakra Mode unlocked · " + chakraMode + " Hyuga rolls.";
				reward = storyGate ? "STORY TRIAL" : "CHAKRA MODE";
			}
		} else if (wood > wood0) {
			// Yamato progress has a single threshold. Going from 1 to 2 unlocks Wood Clone, and
			// later rolls show "YAMATO ×n".
			final int woodClone = 2;
			effect = wood < woodClone ? "WOOD CLONE " + wood + "/" + woodClone : "YAMATO ×" + wood;
			if (wood0 < woodClone && wood >= woodClone) {
				milestone = "Wood Clone unlocked · " + woodClone + " Yamato rolls.";
				reward = "WOOD CLONE";
			}
		} else if ("tsuchigumo".equals(clan.getId())) {
			// Clamps the tier to 1..3 so ROMAN is never indexed out of range. An unchanged tier is
			// shown with "· MAX".
			final int safeTier = Math.max(1, Math.min(ROMAN.length - 1, tier));
			effect = tier > tier0 ? "TIER " + ROMAN[safeTier]
					: "TIER " + ROMAN[safeTier] + " · MAX";
			if (tier > tier0 && tier > 1) {
				// A tier above the story-released Tsuchigumo tier is reported as a pending
				// Katsuragi trial rather than as a rise.
				final boolean storyGate = PowerChainGate.releasedTsuchigumoTier(owner) < tier;
				milestone = storyGate
						? "Tier " + ROMAN[safeTier]
								+ " key: its Katsuragi trial waits in the Story tab."
						: "Tsuchigumo rises to Tier " + ROMAN[safeTier] + ".";
				reward = storyGate ? "STORY TRIAL" : "TIER " + ROMAN[safeTier];
			}
		}
		// Awakening Rinnegan through this claim replaces any milestone set above. The text names
		// Yamato when the player holds the Senju wood branch unlock, otherwise Hashirama.
		if (!rin0 && RinneganPathProgression.hasBaseRinnegan(owner)) {
			final boolean viaYamato = UnlockStore.has(owner, "iceeramen:senju_wood_branch");
			milestone = "Rinnegan awakened · Uchiha + " + (viaYamato ? "Yamato" : "Hashirama") + ".";
			reward = "RINNEGAN";
		}
		// A card that unlocked nothing new and changed no counter is labelled "RE-GRANTED".
		if (effect.isEmpty() && !isNew)
			effect = "RE-GRANTED";
		sendClaimResult(owner, "clan", batchId, index, isNew, effect, milestone, reward);
	}

	/**
	 * Claims one card of the stored clan batch. Stale batch ids, out-of-range indexes and cards
	 * that are already claimed return without any change, so repeated client clicks are harmless.
	 */
	public static void claimClanBatchCard(ServerPlayerEntity player, String batchId, int index) {
		final ServerPlayerEntity owner = requirePlayer(player, "clan batch card claim");
		final String safeBatchId = requireBatchId(batchId, "clan batch card claim");
		final CompoundNBT root = ShinobiDnaService.getData(owner);
		final CompoundNBT batch = pendingBatchForClaim(owner, root, "pending_clan_batch",
				safeBatchId, "clan");
		if (batch == null)
			return;
		// Brings the stored Senju wood entries up to the current display names before the card
		// data is read.
		canonicalizeLegacySenjuClanBatchPresentation(batch);
		final ListNBT results = batch.func_150295_c("results", TAG_COMPOUND);
		if (!isClaimIndex(index, results.size()))
			return;
		final CompoundNBT selected = results.func_150305_b(index).func_74737_b();
		if (selected.func_74767_n("claimed"))
			return;
		// The clan and branch are resolved before the card is marked claimed. An unknown id throws
		// while the saved batch is still intact.
		final ClanDefinition clan = requireClanDefinition(selected.func_74779_i("result_id"),
				"clan batch " + safeBatchId + " index " + index);
		ClanBranchDefinition branch = clan.getBranch(selected.func_74779_i("branch_id"));
		if (branch == null)
			branch = requirePendingClanBranch(clan, selected,
					"clan batch " + safeBatchId + " index " + index);
		// Rebuilds the results list with the chosen card flagged, checking along the way whether
		// any card is still unclaimed.
		final ListNBT updated = new ListNBT();
		boolean allClaimed = true;
		for (int i = 0; i < results.size(); i++) {
			final CompoundNBT tag = results.func_150305_b(i).func_74737_b();
			if (i == index)
				tag.func_74757_a("claimed", true);
			if (!tag.func_74767_n("claimed"))
				allClaimed = false;
			updated.add(tag);
		}
		batch.func_218657_a("results", updated);
		// A fully claimed batch must be removed rather than stored, because validateClanBatch
		// rejects a stored batch with no unclaimed card.
		if (allClaimed)
			root.func_82580_o("pending_clan_batch");
		else
			root.func_218657_a("pending_clan_batch", batch);
		// Computed before the grant. The card counts as new if either the clan unlock or the
		// branch unlock was missing.
		final boolean isNew = !UnlockStore.has(owner, clan.getUnlockId())
				|| !UnlockStore.has(owner, branch.getUnlockId());
		// Counters read before recording and granting, so sendClanClaimResult can detect
		// thresholds crossed by this claim.
		final int hyuga0 = ShinobiDnaService.getHyugaRollCount(owner);
		final int wood0 = ShinobiDnaService.getYamatoRollCount(owner);
		final int tier0 = ShinobiDnaService.getTsuchigumoUpgradeTier(owner);
		final boolean rin0 = RinneganPathProgression.hasBaseRinnegan(owner);
		// The identity "batch:<id>:<index>" is different for every card, so two cards of the same
		// clan in one batch are recorded as separate rolls.
		recordFinalizedClanRoll(owner, clan.getId(), branch.getId(), "batch:" + safeBatchId + ":" + index);
		grantClan(owner, clan, branch);
		// Paths still waiting on a trial skip the clan chat message.
		if (!PowerChainGate.pathAwaitsTrial(owner, clan.getId()))
			ShinobiUnlockService.message(owner,
					"Clan awakened: " + formatClanRollDisplay(clan, branch) + ".");
		sendClanClaimResult(owner, safeBatchId, index, clan, isNew, hyuga0, wood0, tier0, rin0);
		// The tutorial step finishes only when the last card of a tutorial batch is claimed.
		if (allClaimed && batch.func_74767_n("tutorial"))
			ShinobiTutorialSystem.markTutorialClanRollCompleted(owner);
		IceeMenuNetwork.sendSnapshot(owner, false);
	}

	/**
	 * Refused during the tutorial. An already stored sword batch is force-resent and its count
	 * returned instead of rolling again. The count is clamped to [1, 20] without looking at the
	 * credit balance, so the consume call decides whether the whole amount can be paid.
	 */
	public static int rollSwordBatch(ServerPlayerEntity player, int count) {
		final ServerPlayerEntity owner = requirePlayer(player, "legendary sword batch roll");
		if (ShinobiTutorialSystem.isActive(owner)) {
			ShinobiUnlockService.message(owner, "Legendary sword rolls unlock after the tutorial.");
			IceeMenuNetwork.sendSnapshot(owner, false);
			return 0;
		}
		if (rejectPending(owner))
			return 0;
		final int pending = resendPendingSwordBatchReveal(owner, true);
		if (pending > 0)
			return pending;
		final int amount = Math.max(1, Math.min(MAX_SWORD_BATCH, count));
		if (!ShinobiDnaService.consumeLegendaryWeaponRollCredits(owner, amount)) {
			ShinobiUnlockService.message(owner, "Legendary sword roll credit required.");
			IceeMenuNetwork.sendSnapshot(owner, false);
			return 0;
		}
		final ListNBT results = new ListNBT();
		for (int i = 0; i < amount; i++) {
			final SwordDefinition sword = roll(SWORDS);
			results.add(createSwordBatchResultTag(i, sword));
		}
		beginPendingSwordBatch(owner, results, amount);
		IceeMenuNetwork.sendSnapshot(owner, false);
		return amount;
	}

	public static int resendPendingSwordBatchReveal(ServerPlayerEntity player) {
		return resendPendingSwordBatchReveal(player, false);
	}

	/**
	 * Same flow as the sword batch, with Halloween outfit credits and the outfit table.
	 */
	public static int rollOutfitBatch(ServerPlayerEntity player, int count) {
		final ServerPlayerEntity owner = requirePlayer(player, "Halloween outfit batch roll");
		if (ShinobiTutorialSystem.isActive(owner)) {
			ShinobiUnlockService.message(owner, "Outfit rolls unlock after the tutorial.");
			IceeMenuNetwork.sendSnapshot(owner, false);
			return 0;
		}
		if (rejectPending(owner))
			return 0;
		final int pending = resendPendingOutfitBatchReveal(owner, true);
		if (pending > 0)
			return pending;
		final int amount = Math.max(1, Math.min(MAX_OUTFIT_BATCH, count));
		if (!ShinobiDnaService.consumeHalloweenOutfitRollCredits(owner, amount)) {
			ShinobiUnlockService.message(owner, "Halloween outfit roll credit required.");
			IceeMenuNetwork.sendSnapshot(owner, false);
			return 0;
		}
		final ListNBT results = new ListNBT();
		for (int i = 0; i < amount; i++) {
			final OutfitDefinition outfit = roll(OUTFITS);
			results.add(createOutfitBatchResultTag(i, outfit));
		}
		beginPendingOutfitBatch(owner, results, amount);
		IceeMenuNetwork.sendSnapshot(owner, false);
		return amount;
	}

	public static int resendPendingOutfitBatchReveal(ServerPlayerEntity player) {
		return resendPendingOutfitBatchReveal(player, false);
	}

	/**
	 * Claiming an outfit card gives all three pieces. The piece items are resolved before the card
	 * is marked, so an unregistered piece throws while the batch is still unchanged.
	 */
	public static void claimOutfitBatchCard(ServerPlayerEntity player, String batchId, int index) {
		final ServerPlayerEntity owner = requirePlayer(player, "outfit batch card claim");
		final String safeBatchId = requireBatchId(batchId, "outfit batch card claim");
		final CompoundNBT root = ShinobiDnaService.getData(owner);
		final CompoundNBT batch = pendingBatchForClaim(owner, root, "pending_outfit_batch",
				safeBatchId, "outfit");
		if (batch == null)
			return;
		final ListNBT results = batch.func_150295_c("results", TAG_COMPOUND);
		if (!isClaimIndex(index, results.size()))
			return;
		final CompoundNBT selected = results.func_150305_b(index).func_74737_b();
		if (selected.func_74767_n("claimed"))
			return;
		final OutfitDefinition outfit = requireOutfitDefinition(selected.func_74779_i("result_id"),
				"outfit batch " + safeBatchId + " index " + index);
		final List<Item> pieces = requireOutfitRewardItems(outfit);
		final ListNBT updated = new ListNBT();
		boolean allClaimed = true;
		for (int i = 0; i < results.size(); i++) {
			final CompoundNBT tag = results.func_150305_b(i).func_74737_b();
			if (i == index)
				tag.func_74757_a("claimed", true);
			if (!tag.func_74767_n("claimed"))
				allClaimed = false;
			updated.add(tag);
		}
		batch.func_218657_a("results", updated);
		if (allClaimed)
			root.func_82580_o("pending_outfit_batch");
		else
			root.func_218657_a("pending_outfit_batch", batch);
		grantOutfit(owner, pieces);
		ShinobiUnlockService.message(owner,
				"Halloween outfit received: " + outfit.getDisplayName() + " (headgear, top and pants).");
		// recordOutfitDrawn reports whether this outfit had been drawn before. A repeat draw shows
		// "ANOTHER COPY" on the card.
		final boolean firstDraw = ShinobiDnaService.recordOutfitDrawn(owner, outfit.getId());
		sendClaimResult(owner, "outfit", safeBatchId, index, firstDraw,
				firstDraw ? "" : "ANOTHER COPY", "", "");
		IceeMenuNetwork.sendSnapshot(owner, false);
	}

	/**
	 * Same flow as the outfit batch, with Halloween weapon credits and the weapon table.
	 */
	public static int rollWeaponBatch(ServerPlayerEntity player, int count) {
		final ServerPlayerEntity owner = requirePlayer(player, "Halloween weapon batch roll");
		if (ShinobiTutorialSystem.isActive(owner)) {
			ShinobiUnlockService.message(owner, "Weapon rolls unlock after the tutorial.");
			IceeMenuNetwork.sendSnapshot(owner, false);
			return 0;
		}
		if (rejectPending(owner))
			return 0;
		final int pending = resendPendingWeaponBatchReveal(owner, true);
		if (pending > 0)
			return pending;
		final int amount = Math.max(1, Math.min(MAX_WEAPON_BATCH, count));
		if (!ShinobiDnaService.consumeHalloweenWeaponRollCredits(owner, amount)) {
			ShinobiUnlockService.message(owner, "Halloween weapon roll credit required.");
			IceeMenuNetwork.sendSnapshot(owner, false);
			return 0;
		}
		final ListNBT results = new ListNBT();
		for (int i = 0; i < amount; i++) {
			final WeaponDefinition weapon = roll(HALLOWEEN_WEAPONS);
			results.add(createWeaponBatchResultTag(i, weapon));
		}
		beginPendingWeaponBatch(owner, results, amount);
		IceeMenuNetwork.sendSnapshot(owner, false);
		return amount;
	}

	public static int resendPendingWeaponBatchReveal(ServerPlayerEntity player) {
		return resendPendingWeaponBatchReveal(player, false);
	}

	/**
	 * Claims one weapon card. The item is resolved first, then the card is marked, then the weapon
	 * is given through the reward stash, and a repeat draw is labelled "ANOTHER COPY".
	 */
	public static void claimWeaponBatchCard(ServerPlayerEntity player, String batchId, int index) {
		final ServerPlayerEntity owner = requirePlayer(player, "weapon batch card claim");
		final String safeBatchId = requireBatchId(batchId, "weapon batch card claim");
		final CompoundNBT root = ShinobiDnaService.getData(owner);
		final CompoundNBT batch = pendingBatchForClaim(owner, root, "pending_halloween_weapon_batch",
				safeBatchId, "weapon");
		if (batch == null)
			return;
		final ListNBT results = batch.func_150295_c("results", TAG_COMPOUND);
		if (!isClaimIndex(index, results.size()))
			return;
		final CompoundNBT selected = results.func_150305_b(index).func_74737_b();
		if (selected.func_74767_n("claimed"))
			return;
		final WeaponDefinition weapon = requireWeaponDefinition(selected.func_74779_i("result_id"),
				"weapon batch " + safeBatchId + " index " + index);
		final Item item = requireItem(weapon.getItemPath(), "Halloween weapon " + weapon.getId());
		final ListNBT updated = new ListNBT();
		boolean allClaimed = true;
		for (int i = 0; i < results.size(); i++) {
			final CompoundNBT tag = results.func_150305_b(i).func_74737_b();
			if (i == index)
				tag.func_74757_a("claimed", true);
			if (!tag.func_74767_n("claimed"))
				allClaimed = false;
			updated.add(tag);
		}
		batch.func_218657_a("results", updated);
		if (allClaimed)
			root.func_82580_o("pending_halloween_weapon_batch");
		else
			root.func_218657_a("pending_halloween_weapon_batch", batch);
		grantHalloweenWeapon(owner, item);
		ShinobiUnlockService.message(owner,
				"Halloween weapon received: " + weapon.getDisplayName() + ".");
		final boolean firstDraw = ShinobiDnaService.recordHalloweenWeaponDrawn(owner, weapon.getId());
		sendClaimResult(owner, "weapon", safeBatchId, index, firstDraw,
				firstDraw ? "" : "ANOTHER COPY", "", "");
		IceeMenuNetwork.sendSnapshot(owner, false);
	}

	/**
	 * True when any roll process exists: a single pending roll, any batch kind, a story seal
	 * batch, or DNA identifies still queued. A null player counts as idle.
	 */
	public static boolean hasAnyPendingRoll(ServerPlayerEntity player) {
		if (player == null)
			return false;
		final CompoundNBT data = ShinobiDnaService.getData(player);
		final boolean single = ShinobiDnaService.hasPendingRoll(data);
		final boolean clan = hasPendingClanBatch(data);
		final boolean sword = hasPendingSwordBatch(data);
		final boolean sageMode = hasPendingSageModeBatch(data);
		// Outfit and weapon batches are grouped together, because only the Sage Mode overlap check
		// below needs to tell the kinds apart.
		final boolean vanity = hasPendingOutfitBatch(data) || hasPendingWeaponBatch(data);
		final boolean seal = StorySealService.hasPendingBatch(data);
		final boolean identify = ShinobiDnaService.getDnaIdentifyQueueRemaining(data) > 0;
		// A pending Sage Mode batch must never coexist with any other roll process.
		if (sageMode && (single || clan || sword || vanity || seal || identify))
			throw new IllegalStateException("Saved Sage Mode batch overlaps another roll process.");
		return single || clan || sword || sageMode || vanity || seal || identify;
	}

	public static boolean hasPendingClanBatch(ServerPlayerEntity player) {
		return player != null && hasPendingClanBatch(ShinobiDnaService.getData(player));
	}

	/**
	 * Cheap check on the raw tag, without validation. A non-empty clan batch with a "source" key
	 * may be an automatic single-player batch.
	 */
	public static boolean mayHavePendingSinglePlayerAutoClanBatch(CompoundNBT root) {
		if (root == null || !root.func_150297_b("pending_clan_batch", TAG_COMPOUND))
			return false;
		final CompoundNBT batch = root.func_74775_l("pending_clan_batch");
		// Quick check on the raw tag only; the batch itself is not validated here.
		return !batch.isEmpty() && batch.func_74764_b("source");
	}

	/**
	 * Unlike the check above, this runs full clan batch validation, so a malformed stored batch
	 * throws instead of returning false.
	 */
	public static boolean hasPendingSinglePlayerAutoClanBatch(ServerPlayerEntity player) {
		if (player == null)
			return false;
		final CompoundNBT root = ShinobiDnaService.getData(player);
		if (!hasPendingClanBatch(root))
			return false;
		final CompoundNBT batch = root.func_74775_l("pending_clan_batch");
		validateBatch(player, batch, "clan", "automatic reveal recovery");
		return "singleplayer_auto".equals(batch.func_74779_i("source"));
	}

	/**
	 * Resends only batches with the automatic single-player source, using the normal 100-tick
	 * throttle. Other clan batches return 0 and are left to the normal resend path.
	 */
	public static int resendPendingSinglePlayerAutoClanBatchReveal(ServerPlayerEntity player) {
		final ServerPlayerEntity owner = requirePlayer(player,
				"single-player automatic clan reveal resend");
		final CompoundNBT root = ShinobiDnaService.getData(owner);
		if (!hasPendingClanBatch(root))
			return 0;
		final CompoundNBT batch = root.func_74775_l("pending_clan_batch");
		validateBatch(owner, batch, "clan", "automatic reveal recovery");
		if (!"singleplayer_auto".equals(batch.func_74779_i("source")))
			return 0;
		return resendValidatedPendingClanBatchReveal(owner, root, batch, false);
	}

	/**
	 * Removes the "singleplayer_auto" source and stores the batch back, turning it into an
	 * ordinary clan batch that the player claims like any other.
	 */
	public static boolean releasePendingSinglePlayerAutoClanBatch(ServerPlayerEntity player) {
		if (player == null)
			return false;
		final CompoundNBT root = ShinobiDnaService.getData(player);
		if (!hasPendingClanBatch(root))
			return false;
		final CompoundNBT batch = root.func_74775_l("pending_clan_batch");
		validateBatch(player, batch, "clan", "automatic reveal release");
		if (!"singleplayer_auto".equals(batch.func_74779_i("source")))
			return false;
		batch.func_82580_o("source");
		root.func_218657_a("pending_clan_batch", batch);
		return true;
	}

	/**
	 * A missing key or an empty compound means no batch. A key with a non-compound tag throws
	 * instead of being ignored, so corrupt data surfaces. The sword, outfit and weapon checks
	 * below follow the same rules.
	 */
	private static boolean hasPendingClanBatch(CompoundNBT root) {
		if (root == null)
			return false;
		if (!root.func_74764_b("pending_clan_batch"))
			return false;
		if (!root.func_150297_b("pending_clan_batch", TAG_COMPOUND))
			throw new IllegalStateException("Saved clan batch must be a compound tag.");
		final CompoundNBT batch = root.func_74775_l("pending_clan_batch");
		return !batch.isEmpty();
	}

	public static boolean hasPendingSwordBatch(ServerPlayerEntity player) {
		return player != null && hasPendingSwordBatch(ShinobiDnaService.getData(player));
	}

	private static boolean hasPendingSwordBatch(CompoundNBT root) {
		if (root == null)
			return false;
		if (!root.func_74764_b("pending_sword_batch"))
			return false;
		if (!root.func_150297_b("pending_sword_batch", TAG_COMPOUND))
			throw new IllegalStateException("Saved sword batch must be a compound tag.");
		final CompoundNBT batch = root.func_74775_l("pending_sword_batch");
		return !batch.isEmpty();
	}

	public static boolean hasPendingOutfitBatch(ServerPlayerEntity player) {
		return player != null && hasPendingOutfitBatch(ShinobiDnaService.getData(player));
	}

	private static boolean hasPendingOutfitBatch(CompoundNBT root) {
		if (root == null)
			return false;
		if (!root.func_74764_b("pending_outfit_batch"))
			return false;
		if (!root.func_150297_b("pending_outfit_batch", TAG_COMPOUND))
			throw new IllegalStateException("Saved outfit batch must be a compound tag.");
		final CompoundNBT batch = root.func_74775_l("pending_outfit_batch");
		return !batch.isEmpty();
	}

	public static boolean hasPendingWeaponBatch(ServerPlayerEntity player) {
		return player != null && hasPendingWeaponBatch(ShinobiDnaService.getData(player));
	}

	private static boolean hasPendingWeaponBatch(CompoundNBT root) {
		if (root == null)
			return false;
		if (!root.func_74764_b("pending_halloween_weapon_batch"))
			return false;
		if (!root.func_150297_b("pending_halloween_weapon_batch", TAG_COMPOUND))
			throw new IllegalStateException("Saved Halloween weapon batch must be a compound tag.");
		final CompoundNBT batch = root.func_74775_l("pending_halloween_weapon_batch");
		return !batch.isEmpty();
	}

    /**
     * Holds two copies of one freshly built clan batch: one to store and one to send. Later edits
     * to the stored tag cannot change the packet, and the other way round.
     */
    private static final class PreparedClanBatch {
        private final CompoundNBT durableBatch;
        private final CompoundNBT revealBatch;

        private PreparedClanBatch(CompoundNBT durableBatch, CompoundNBT revealBatch) {
            if (durableBatch == null || revealBatch == null) {
                throw new IllegalArgumentException("Prepared clan batch copies cannot be null.");
            }

            this.durableBatch = durableBatch;
            this.revealBatch = revealBatch;
        }
    }

    public static boolean hasPendingSageModeBatch(ServerPlayerEntity player) {
        return player != null && hasPendingSageModeBatch(ShinobiDnaService.getData(player));
    }

    /**
     * Unlike the other batch checks, this fully validates a non-empty Sage Mode batch. Since
     * hasAnyPendingRoll calls it, a malformed saved Sage Mode batch throws on every roll attempt.
     */
    private static boolean hasPendingSageModeBatch(CompoundNBT data) {
        if (data == null) {
            return false;
        }
        if (!data.func_74764_b("pending_sage_mode_batch")) {
            return false;
        }
        if (!data.func_150297_b("pending_sage_mode_batch", TAG_COMPOUND)) {
            throw new IllegalStateException("Saved Sage Mode batch must be a compound tag.");
        }
        CompoundNBT batch = data.func_74775_l("pending_sage_mode_batch");
        if (batch.isEmpty()) {
            return false;
        }
        validateSageModeBatchPayload(batch);
        return true;
    }

    /**
     * Resumes at most one saved process per call, in this priority: single pending roll, clan,
     * sword, Sage Mode, outfit, weapon, story seal, then queued DNA identifies. Returns true if
     * something pending was found or started. resendReveal decides whether the client gets the
     * reveal again.
     */
    public static boolean recoverPendingRolls(ServerPlayerEntity player, boolean resendReveal) {
        ServerPlayerEntity target = requirePlayer(player, "pending roll recovery");
        // Quick pre-check on raw persistent data, which skips the diagnostics scope and full
        // validation for players who clearly have nothing pending.
        if (!mayHavePendingRollWork(target)) {
            return false;
        }

        // The diagnostics scope is closed by try-with-resources on every return and throw. Its
        // workload is the number of keys in the player's DNA data.
        try (IceeServerDiagnostics.Scope ignored =
                     IceeServerDiagnostics.begin("roll.pending_recovery", 0L,
                             target.field_70170_p instanceof ServerWorld
                                     ? (ServerWorld) target.field_70170_p : null);) {
            CompoundNBT data = ShinobiDnaService.getData(target);
            ignored.workload(data.func_150296_c().size());
            boolean pendingRoll = ShinobiDnaService.hasPendingRoll(data);
            boolean pendingClanBatch = hasPendingClanBatch(data);
            boolean pendingSwordBatch = hasPendingSwordBatch(data);
            boolean pendingSageModeBatch = hasPendingSageModeBatch(data);
            boolean pendingOutfitBatch = hasPendingOutfitBatch(data);
            boolean pendingHalloweenWeaponBatch = hasPendingWeaponBatch(data);
            boolean pendingStorySealBatch = StorySealService.hasPendingBatch(data);
            int queuedIdentifyRemaining = ShinobiDnaService.getDnaIdentifyQueueRemaining(data);
            boolean queuedIdentify = queuedIdentifyRemaining > 0;
            if (pendingSageModeBatch && (pendingRoll
                    || pendingClanBatch
                    || pendingSwordBatch
                    || pendingOutfitBatch
                    || pendingHalloweenWeaponBatch
                    || pendingStorySealBatch
                    || queuedIdentify)) {
                throw new IllegalStateException("Saved Sage Mode batch overlaps another roll process.");
            }

            // A finished single roll is finalized here. finalizePendingRollIfReady may itself
            // start the next queued identify, so after it succeeds nothing else is checked.
            if (pendingRoll) {
                if (finalizePendingRollIfReady(target)) {
                    return true;
                }
                if (resendReveal) {
                    resendPendingRollReveal(target);
                }
                return true;
            }
            if (pendingClanBatch) {
                if (resendReveal) {
                    resendPendingClanBatchReveal(target, true);
                }
                return true;
            }
            if (pendingSwordBatch) {
                if (resendReveal) {
                    resendPendingSwordBatchReveal(target, true);
                }
                return true;
            }
            if (pendingSageModeBatch) {
                if (resendReveal) {
                    resendPendingSageModeBatchReveal(target, true);
                }
                return true;
            }
            if (pendingOutfitBatch) {
                if (resendReveal) {
                    resendPendingOutfitBatchReveal(target, true);
                }
                return true;
            }
            if (pendingHalloweenWeaponBatch) {
                if (resendReveal) {
                    resendPendingWeaponBatchReveal(target, true);
                }
                return true;
            }
            if (pendingStorySealBatch) {
                if (resendReveal) {
                    StorySealService.resendPendingBatchReveal(target, true);
                }
                return true;
            }
            // Reached only when no roll or batch is stored, so the queued identify can start
            // without repeating the idle checks.
            return startNextQueuedDnaIdentifyFromConfirmedIdle(target, data, queuedIdentifyRemaining);
        }
    }

    /**
     * Returns true when the DNA compound is missing or has the wrong type, leaving those cases to
     * the full path, which reads data through ShinobiDnaService.
     */
    private static boolean mayHavePendingRollWork(ServerPlayerEntity player) {
        CompoundNBT root = player.getPersistentData();
        if (!root.func_74764_b("iceeramen_dna") || !root.func_150297_b("iceeramen_dna", TAG_COMPOUND)) {
            return true;
        }
        CompoundNBT data = root.func_74775_l("iceeramen_dna");
        return ShinobiDnaService.mayHavePendingSingleOrQueuedIdentify(data)
                || hasPotentialPendingBatch(data, "pending_clan_batch")
                || hasPotentialPendingBatch(data, "pending_sword_batch")
                || hasPotentialPendingBatch(data, "pending_sage_mode_batch")
                || hasPotentialPendingBatch(data, "pending_outfit_batch")
                || hasPotentialPendingBatch(data, "pending_halloween_weapon_batch")
                || hasPotentialPendingBatch(data, "pending_story_seal_batch");
    }

    /**
     * A key holding a non-compound tag counts as work, so the full validation runs and reports it
     * instead of skipping it.
     */
    private static boolean hasPotentialPendingBatch(CompoundNBT data, String key) {
        if (!data.func_74764_b(key)) {
            return false;
        }
        return !data.func_150297_b(key, TAG_COMPOUND) || !data.func_74775_l(key).isEmpty();
    }

    /**
     * Claims one sword card. The reward item is resolved before the card is marked, the sword goes
     * through the reward stash, and a repeat draw is labelled "ANOTHER COPY".
     */
    public static void claimSwordBatchCard(ServerPlayerEntity player, String batchId, int index) {
        ServerPlayerEntity target = requirePlayer(player, "sword batch card claim");
        String expectedBatchId = requireBatchId(batchId, "sword batch card claim");
        CompoundNBT data = ShinobiDnaService.getData(target);
        CompoundNBT batch = pendingBatchForClaim(target, data, "pending_sword_batch", expectedBatchId, "sword");
        if (batch == null) {
            return;
        }

        ListNBT results = batch.func_150295_c("results", TAG_COMPOUND);
        if (!isClaimIndex(index, results.size())) {
            return;
        }

        CompoundNBT entry = results.func_150305_b(index).func_74737_b();
        if (entry.func_74767_n("claimed")) {
            return;
        }

        SwordDefinition definition = requireSwordDefinition(
                entry.func_74779_i("result_id"),
                "sword batch " + expectedBatchId + " index " + index
        );
        Item reward = requireSwordRewardItem(definition);

        ListNBT updated = new ListNBT();
        boolean complete = true;
        for (int i = 0; i < results.size(); i++) {
            CompoundNBT current = results.func_150305_b(i).func_74737_b();
            if (i == index) {
                current.func_74757_a("claimed", true);
            }

            if (!current.func_74767_n("claimed")) {
                complete = false;
            }

            updated.add(current);
        }

        batch.func_218657_a("results", updated);
        if (complete) {
            data.func_82580_o("pending_sword_batch");
        } else {
            data.func_218657_a("pending_sword_batch", batch);
        }

        grantSword(target, reward);
        ShinobiUnlockService.message(target, "Legendary sword received: " + definition.getDisplayName() + ".");
        boolean firstClaim = ShinobiDnaService.recordSwordDrawn(target, definition.getId());
        sendClaimResult(target, "sword", expectedBatchId, index, firstClaim,
                firstClaim ? "" : "ANOTHER COPY", "", "");
        IceeMenuNetwork.sendSnapshot(target, false);
    }

    /**
     * Unlike the other batch rolls, a non-positive count throws instead of being clamped to 1.
     * Credits are checked first, so the player sees "Sage Credit required." rather than a partial
     * roll.
     */
    public static int rollSageMode(ServerPlayerEntity player, int count) {
        ServerPlayerEntity target = requirePlayer(player, "Sage Mode roll");
        if (ShinobiTutorialSystem.isActive(target)) {
            ShinobiUnlockService.message(target, "Sage Mode rolls unlock after the tutorial.");
            IceeMenuNetwork.sendSnapshot(target, false);
            return 0;
        }
        if (count <= 0) {
            throw new IllegalArgumentException("Sage Mode roll count must be positive: " + count + ".");
        }
        if (rejectPending(target)) {
            return 0;
        }
        int credits = ShinobiDnaService.getSageModeRollCredits(target);
        if (credits <= 0) {
            ShinobiUnlockService.message(target, "Sage Credit required.");
            IceeMenuNetwork.sendSnapshot(target, false);
            return 0;
        }

        // Bounded by both credits and the cap. For example, count 30 with 12 credits rolls 12, and
        // count 3 with 12 credits rolls 3.
        count = Math.min(MAX_SAGE_MODE_BATCH_SIZE, Math.min(count, credits));
        if (!ShinobiDnaService.consumeSageModeRollCredits(target, count)) {
            ShinobiUnlockService.message(target, "Sage Credit required.");
            IceeMenuNetwork.sendSnapshot(target, false);
            return 0;
        }
        ListNBT results = new ListNBT();
        for (int i = 0; i < count; i++) {
            results.add(createSageModeBatchResultTag(i, rollSageModeDefinition()));
        }

        beginPendingSageModeBatch(target, results, count);
        IceeMenuNetwork.sendSnapshot(target, false);
        return count;
    }

    public static int resendPendingSageModeBatchReveal(ServerPlayerEntity player) {
        return resendPendingSageModeBatchReveal(player, false);
    }

    public static void claimSageModeBatchCard(ServerPlayerEntity player, String batchId, int index) {
        ServerPlayerEntity target = requirePlayer(player, "Sage Mode batch card claim");
        // Requires a lowercase canonical UUID before anything is read, matching the strict id rule
        // that validateSageModeBatch applies to stored Sage Mode batches.
        String expectedBatchId = requireCanonicalBatchId(batchId, "Sage Mode batch card claim");
        CompoundNBT data = ShinobiDnaService.getData(target);
        CompoundNBT batch = pendingBatchForClaim(target, data, "pending_sage_mode_batch", expectedBatchId, "sage mode");
        if (batch == null) {
            return;
        }

        ListNBT results = batch.func_150295_c("results", TAG_COMPOUND);
        if (!isClaimIndex(index, results.size())) {
            return;
        }

        CompoundNBT entry = results.func_150305_b(index).func_74737_b();
        if (entry.func_74767_n("claimed")) {
            return;
        }

        SageModeRollDefinition definition = requireSageModeDefinition(
                entry.func_74779_i("result_id"),
                "Sage Mode batch " + expectedBatchId + " index " + index
        );

        // Acquisition happens before the card is marked claimed. If acquire throws, the batch
        // keeps the card unclaimed.
        SageModeAcquisitionService.AcquisitionResult acquisition =
                SageModeAcquisitionService.acquire(target, definition.getId());

        ListNBT updated = new ListNBT();
        boolean complete = true;
        for (int i = 0; i < results.size(); i++) {
            CompoundNBT current = results.func_150305_b(i).func_74737_b();
            if (i == index) {
                current.func_74757_a("claimed", true);
            }

            if (!current.func_74767_n("claimed")) {
                complete = false;
            }

            updated.add(current);
        }

        batch.func_218657_a("results", updated);
        if (complete) {
            data.func_82580_o("pending_sage_mode_batch");
        } else {
            data.func_218657_a("pending_sage_mode_batch", batch);
        }

        // A new unlock and an already-awakened mode each get a chat message. When acquisition
        // opened a trial key instead, no message is sent and the card shows "SAGE TRIAL".
        if (acquisition.isNewUnlock()) {
            ShinobiUnlockService.message(target, "Sage Mode awakened: "
                    + acquisition.getDefinition().getDisplayName() + ".");
        } else if (!acquisition.isKeyOpened()) {
            ShinobiUnlockService.message(target, "Already awakened: "
                    + acquisition.getDefinition().getDisplayName() + ".");
        }

        boolean firstClaim = acquisition.isNewUnlock() || acquisition.isKeyOpened();
        sendClaimResult(target, "sage", expectedBatchId, index, firstClaim,
                acquisition.isKeyOpened() ? "SAGE TRIAL" : firstClaim ? "" : "ALREADY AWAKENED", "", "");
        IceeMenuNetwork.sendSnapshot(target, false);
    }

    public static void identifyDna(ServerPlayerEntity player) {
        identifyDna(player, 1, false);
    }

    public static void identifyDna(ServerPlayerEntity player, int count) {
        identifyDna(player, count, false);
    }

    /**
     * Spends the DNA for the whole request up front and starts the first identify now. The rest
     * wait in the identify queue and start one by one as each roll is finalized. fastVisual
     * selects the short shop reveal for all of them.
     */
    public static void identifyDna(ServerPlayerEntity player, int count, boolean fastVisual) {
        ServerPlayerEntity target = requirePlayer(player, "DNA identify");
        if (!ShinobiTutorialSystem.prepareDnaIdentify(target)) {
            return;
        }
        if (rejectPending(target)) {
            return;
        }
        int available = ShinobiDnaService.getUnidentifiedDna(target);
        if (available <= 0) {
            ShinobiUnlockService.message(target, "No unidentified DNA available.");
            IceeMenuNetwork.sendSnapshot(target, false);
            return;
        }

        // For example, count 5 with 3 unidentified DNA spends 3, starts one roll now and queues 2.
        // A count of 0 or less still identifies one.
        int consumed = Math.min(Math.max(1, count), available);
        if (!ShinobiDnaService.consumeUnidentifiedDna(target, consumed)) {
            ShinobiUnlockService.message(target, "No unidentified DNA available.");
            IceeMenuNetwork.sendSnapshot(target, false);
            return;
        }
        ShinobiDnaService.setDnaIdentifyQueueRemaining(target, Math.max(0, consumed - 1));
        ShinobiDnaService.setDnaIdentifyQueueFastVisual(target, fastVisual);
        beginDnaIdentifyRoll(target, fastVisual);
    }

    /**
     * Here the pending check comes before the tutorial check. The definition lookup throws on an
     * unknown DNA id rather than messaging the player.
     */
    public static void injectDna(ServerPlayerEntity player, String dnaId) {
        ServerPlayerEntity target = requirePlayer(player, "DNA injection");
        if (rejectPending(target)) {
            return;
        }
        if (ShinobiTutorialSystem.isActive(target)) {
            ShinobiUnlockService.message(target, "DNA injection unlocks after the tutorial.");
            IceeMenuNetwork.sendSnapshot(target, false);
            return;
        }

        DnaDefinition definition = requireDnaDefinition(dnaId, "DNA injection");
        if (ShinobiUnlockService.hasUnlock(target, definition.getUnlockId())) {
            ShinobiUnlockService.message(target, definition.getDisplayName() + " is already unlocked.");
            IceeMenuNetwork.sendSnapshot(target, false);
            return;
        }

        // The chance is read before a sample is consumed, so it reflects the player's state before
        // the attempt.
        double chance = ShinobiDnaService.getInjectionChancePercent(target, definition);
        if (!ShinobiDnaService.consumeDna(target, definition.getId())) {
            ShinobiUnlockService.message(target, "No " + definition.getDisplayName() + " in your DNA collection.");
            IceeMenuNetwork.sendSnapshot(target, false);
            return;
        }

        // Success is decided now and stored with the pending roll. For example, with a 35 percent
        // chance a draw of 0.2 gives a needle of 20, which is below 35 and succeeds. The reveal
        // only animates the outcome that is already fixed.
        boolean success = RESULT_RANDOM.nextDouble() * TOTAL_PERCENT < chance;
        beginPendingRoll(target, "dna_injection", definition, success, chance, createDnaOptionsSnapshot(), "dna_collection",
                definition.getId());
    }

    /**
     * Spends DNA_RECOMBINE_COST samples of the chosen DNA. After the reveal,
     * finalizePendingRollIfReady adds one unidentified DNA.
     */
    public static void recombineDna(ServerPlayerEntity player, String dnaId) {
        ServerPlayerEntity target = requirePlayer(player, "DNA recombination");
        if (rejectPending(target)) {
            return;
        }
        if (ShinobiTutorialSystem.isActive(target)) {
            ShinobiUnlockService.message(target, "DNA recombination unlocks after the tutorial.");
            IceeMenuNetwork.sendSnapshot(target, false);
            return;
        }

        DnaDefinition definition = requireDnaDefinition(dnaId, "DNA recombination");
        if (!ShinobiDnaService.consumeDna(target, definition.getId(), DNA_RECOMBINE_COST)) {
            ShinobiUnlockService.message(target, "Recombination requires 10 " + definition.getDisplayName() + " samples.");
            IceeMenuNetwork.sendSnapshot(target, false);
            return;
        }
        beginPendingRecombine(target, definition);
    }

    /**
     * Returns the id of the first nature in table order whose unlock the player has, or "" if
     * none. Extra unlocks are not checked.
     */
    public static String detectUnlockedStarterNature(ServerPlayerEntity player) {
        if (player == null) {
            return "";
        }

        for (NatureDefinition nature : NATURES) {
            if (ShinobiUnlockService.hasUnlock(player, nature.getUnlockId())) {
                return nature.getId();
            }
        }

        return "";
    }

    /**
     * Checks only the regular clan table in its order, so a Rinnegan path unlock alone does not
     * count as having a clan.
     */
    public static String detectUnlockedClan(ServerPlayerEntity player) {
        if (player == null) {
            return "";
        }

        for (ClanDefinition clan : CLANS) {
            if (ShinobiUnlockService.hasUnlock(player, clan.getUnlockId())) {
                return clan.getId();
            }
        }

        return "";
    }

    /**
     * An empty or null id shows "Unrolled". Any other unknown id throws, because stored nature ids
     * are expected to come from the table.
     */
    public static String getNatureDisplayName(String natureId) {
        if (natureId == null || natureId.isEmpty()) {
            return "Unrolled";
        }

        return requireNatureDefinition(natureId, "nature display lookup").getDisplayName();
    }

    public static String getClanDisplayName(String clanId) {
        if (clanId == null || clanId.isEmpty()) {
            return "None";
        }

        return requireClanDefinition(clanId, "clan display lookup").getDisplayName();
    }

    /**
     * Exact, case-sensitive match on the id. Callers that accept user input normalize the id
     * first, as grantReleaseForCommand does.
     */
    public static DnaDefinition getDnaDefinition(String dnaId) {
        if (dnaId == null) {
            return null;
        }

        for (DnaDefinition definition : DNA) {
            if (definition.getId().equals(dnaId)) {
                return definition;
            }
        }

        return null;
    }

    public static ListNBT createNatureOptionsSnapshot() {
        ListNBT list = new ListNBT();
        for (NatureDefinition definition : NATURES) {
            list.add(definition.toOptionTag());
        }
        return list;
    }

    public static ListNBT createDnaOptionsSnapshot() {
        ListNBT list = new ListNBT();
        for (DnaDefinition definition : DNA) {
            list.add(definition.toOptionTag());
        }
        return list;
    }

    public static ListNBT createClanOptionsSnapshot() {
        return createClanOptionsSnapshot(null);
    }

    /**
     * The options follow the same table the player rolls from, so players with base Rinnegan also
     * see the path entries.
     */
    public static ListNBT createClanOptionsSnapshot(ServerPlayerEntity player) {
        ListNBT list = new ListNBT();
        for (ClanDefinition definition : getClanDefinitions(RinneganPathProgression.hasBaseRinnegan(player))) {
            list.add(definition.toOptionTag());
        }
        return list;
    }

    public static ListNBT createSwordOptionsSnapshot() {
        ListNBT list = new ListNBT();
        for (SwordDefinition definition : SWORDS) {
            list.add(definition.toOptionTag());
        }
        return list;
    }

    private static void rollClanInternal(ServerPlayerEntity player, String source, String sequenceId) {
        ClanDefinition clan = rollClanDefinition(player);
        ClanBranchDefinition branch = clan.rollBranch();
        beginPendingClanRoll(player, clan, branch, source, sequenceId);
    }

    /**
     * Rolls each card independently, clan first and then branch from that clan's own branch table,
     * and stores and reveals the batch at once. Callers must already have spent any credits.
     */
    private static void rollClanCardBatch(ServerPlayerEntity player, int count, boolean tutorial) {
        int amount = Math.max(1, Math.min(MAX_CLAN_BATCH, count));
        ListNBT results = new ListNBT();
        for (int i = 0; i < amount; i++) {
            ClanDefinition clan = rollClanDefinition(player);
            ClanBranchDefinition branch = clan.rollBranch();
            results.add(createClanBatchResultTag(i, clan, branch));
        }
        beginPendingClanBatch(player, results, amount, tutorial);
        IceeMenuNetwork.sendSnapshot(player, false);
    }

    /**
     * Same rolling as rollClanCardBatch but nothing is stored or sent. The caller decides when to
     * persist, which lets it spend credits in between.
     */
    private static PreparedClanBatch prepareClanCardBatch(
            ServerPlayerEntity player, int count, boolean tutorial, String progressionSource) {
        int amount = Math.max(1, Math.min(MAX_CLAN_BATCH, count));
        ListNBT results = new ListNBT();
        for (int i = 0; i < amount; i++) {
            ClanDefinition clan = rollClanDefinition(player);
            ClanBranchDefinition branch = clan.rollBranch();
            results.add(createClanBatchResultTag(i, clan, branch));
        }
        return preparePendingClanBatch(player, results, amount, tutorial, progressionSource);
    }

	/**
	 * Grants a single pending roll once the game time reaches complete_game_time. It returns false
	 * while the record is absent or still animating, and true once it has finalized. An unknown
	 * type throws and leaves the pending record in place.
	 */
	public static boolean finalizePendingRollIfReady(ServerPlayerEntity player) {
		ServerPlayerEntity owner = requirePlayer(player, "pending roll finalization");
		if (!ShinobiDnaService.hasPendingRoll(owner)) {
			return false;
		}
		CompoundNBT pending = ShinobiDnaService.getPendingRoll(owner);
		long now = getGameTime(owner);
		if (now < pending.func_74763_f("complete_game_time")) {
			return false;
		}
		String type = pending.func_74779_i("type");
		String resultId = pending.func_74779_i("result_id");
		boolean success = pending.func_74767_n("success");
		if ("starter_nature".equals(type)) {
			NatureDefinition nature = requireNatureDefinition(resultId, "pending starter nature roll");
			grantNature(owner, nature);
			ShinobiDnaService.setStarterNature(owner, nature.getId());
			ShinobiUnlockService.message(owner, "Starter nature awakened: " + nature.getDisplayName() + ".");
		} else if ("clan".equals(type)) {
			ClanDefinition clan = requireClanDefinition(resultId, "pending clan roll");
			ClanBranchDefinition branch = clan.getBranch(pending.func_74779_i("branch_id"));
			if (branch == null) {
				branch = requirePendingClanBranch(clan, pending, "pending clan roll");
			}
			// Throws if the stored branch now has no positive chance, so a branch that can no
			// longer be rolled is not granted.
			requireRollableClanBranch(clan, branch, "pending clan roll");
			// "single:" plus the award_id created in beginPendingClanRoll gives each single clan
			// roll its own identity.
			recordFinalizedClanRoll(owner, clan.getId(), branch.getId(), "single:" + pending.func_74779_i("award_id"));
			grantClan(owner, clan, branch);
			if (!PowerChainGate.pathAwaitsTrial(owner, clan.getId())) {
				ShinobiUnlockService.message(owner,
						"Clan awakened: " + formatClanRollDisplay(clan, branch) + ".");
			}
		} else if ("dna_identify".equals(type)) {
			DnaDefinition dna = requireDnaDefinition(resultId, "pending DNA identify roll");
			ShinobiDnaService.addDna(owner, dna.getId(), 1);
			ShinobiUnlockService.message(owner, "DNA identified: " + dna.getDisplayName() + ".");
		} else if ("dna_injection".equals(type)) {
			DnaDefinition dna = requireDnaDefinition(resultId, "pending DNA injection roll");
			if (success) {
				grantDnaUnlock(owner, dna);
			}
			// A wisdom attempt is counted after success and after failure alike.
			ShinobiDnaService.addWisdomAttempt(owner);
			ShinobiUnlockService.message(owner,
					success ? dna.getDisplayName() + " injection stabilized."
							: dna.getDisplayName() + " injection failed.");
		} else if ("dna_recombine".equals(type)) {
			DnaDefinition dna = requireDnaDefinition(resultId, "pending DNA recombine roll");
			ShinobiDnaService.addUnidentifiedDna(owner, 1);
			ShinobiUnlockService.message(owner, "Unidentified DNA synthesized from " + dna.getDisplayName() + ".");
		} else {
			throw new IllegalStateException("Unknown pending roll type: " + type + ".");
		}
		// The tutorial hook gets a copy of the record before it is cleared, so the hook can still
		// read the finalized roll's fields.
		ShinobiTutorialSystem.onPendingRollFinalized(owner, type, pending.func_74737_b());
		ShinobiDnaService.clearPendingRoll(owner);
		// When a queued identify starts, it sends its own reveal and snapshot through
		// beginPendingRoll, so the snapshot below is skipped.
		if (startNextQueuedDnaIdentify(owner)) {
			return true;
		}
		IceeMenuNetwork.sendSnapshot(owner, false);
		return true;
	}

	/**
	 * Returns true when the caller must not start a roll. An open Summoning Contract reveal blocks
	 * first. If something is pending, recovery runs once, which may finalize a finished single
	 * roll, and the player is messaged only if the process is still running afterwards.
	 */
	static boolean rejectPending(ServerPlayerEntity player) {
		ServerPlayerEntity owner = requirePlayer(player, "roll pending check");
		if (BossDropEconomyService.hasSummoningContractReveal(owner)) {
			ShinobiUnlockService.message(owner, "Finish the Summoning Contract reveal first.");
			IceeMenuNetwork.sendSnapshot(owner, false);
			return true;
		}
		if (!hasAnyPendingRoll(owner)) {
			return false;
		}
		recoverPendingRolls(owner, true);
		if (hasAnyPendingRoll(owner)) {
			ShinobiUnlockService.message(owner, "Roll process already running.");
			IceeMenuNetwork.sendSnapshot(owner, false);
		}
		return hasAnyPendingRoll(owner);
	}

	/**
	 * Rebuilds the reveal from the stored record with the stored seed, so a resent animation plays
	 * the same way as the original. The record itself is not changed.
	 */
	private static void resendPendingRollReveal(ServerPlayerEntity player) {
		ServerPlayerEntity owner = requirePlayer(player, "pending roll reveal resend");
		if (!ShinobiDnaService.hasPendingRoll(owner)) {
			return;
		}
		CompoundNBT pending = ShinobiDnaService.getPendingRoll(owner);
		String type = pending.func_74779_i("type");
		String resultId = pending.func_74779_i("result_id");
		long seed = pending.func_74763_f("seed");
		boolean success = pending.func_74767_n("success");
		double chancePercent = pending.func_74769_h("chance_percent");
		if ("starter_nature".equals(type)) {
			NatureDefinition nature = requireNatureDefinition(resultId, "pending starter nature reveal");
			sendReveal(owner, type, nature, true, chancePercent, createNatureOptionsSnapshot(), seed);
		} else if ("clan".equals(type)) {
			ClanDefinition clan = requireClanDefinition(resultId, "pending clan reveal");
			ClanBranchDefinition branch = clan.getBranch(pending.func_74779_i("branch_id"));
			if (branch == null) {
				branch = requirePendingClanBranch(clan, pending, "pending clan reveal");
			}
			sendClanReveal(owner, clan, branch, createClanOptionsSnapshot(owner), seed);
		} else if ("dna_identify".equals(type) || "dna_injection".equals(type)) {
			DnaDefinition dna = requireDnaDefinition(resultId, "pending " + type + " reveal");
			// Shop identifies keep their short reveal on resend. Other types use the duration
			// their type normally gets.
			sendReveal(owner, type, dna, success, chancePercent, createDnaOptionsSnapshot(), seed,
					"dna_identify".equals(type) && "cc_shop".equals(pending.func_74779_i("source"))
							? SHOP_DNA_IDENTIFY_REVEAL_DURATION_TICKS : getRevealDurationTicks(type));
		} else if ("dna_recombine".equals(type)) {
			DnaDefinition dna = requireDnaDefinition(resultId, "pending DNA recombine reveal");
			sendRecombineReveal(owner, dna, seed);
		} else {
			throw new IllegalStateException("Unknown pending roll reveal type: " + type + ".");
		}
	}

	/**
	 * Picks the DNA immediately. The shop flag selects the 24-tick reveal with the 6-tick buffer
	 * and source "cc_shop", which resendPendingRollReveal later checks.
	 */
	private static void beginDnaIdentifyRoll(ServerPlayerEntity player, boolean shopFastVisual) {
		DnaDefinition result = roll(DNA);
		if (shopFastVisual) {
			beginPendingRoll(player, "dna_identify", result, true, result.getChancePercent(),
					createDnaOptionsSnapshot(), "cc_shop", "unidentified_dna", SHOP_DNA_IDENTIFY_REVEAL_DURATION_TICKS, SHOP_DNA_IDENTIFY_FINALIZE_BUFFER_TICKS);
		} else {
			beginPendingRoll(player, "dna_identify", result, true, result.getChancePercent(),
					createDnaOptionsSnapshot(), "unidentified_dna", "");
		}
	}

	private static boolean startNextQueuedDnaIdentify(ServerPlayerEntity player) {
		return player != null && startNextQueuedDnaIdentify(player, ShinobiDnaService.getData(player));
	}

	// Only starts the next queued identify when no roll or batch of any kind is pending.
	private static boolean startNextQueuedDnaIdentify(ServerPlayerEntity player, CompoundNBT data) {
		// Only starts the next identify when nothing else is pending, so queued identifies never
		// overlap a batch or another single roll.
		if (player == null || data == null || ShinobiDnaService.hasPendingRoll(data) || hasPendingClanBatch(data)
				|| hasPendingSwordBatch(data) || hasPendingSageModeBatch(data) || hasPendingOutfitBatch(data)
				|| hasPendingWeaponBatch(data) || StorySealService.hasPendingBatch(data)) {
			return false;
		}
		return startNextQueuedDnaIdentifyFromConfirmedIdle(player, data,
				ShinobiDnaService.getDnaIdentifyQueueRemaining(data));
	}

	/**
	 * Decrements the queue and starts one identify. An empty queue resets the fast-visual flag, so
	 * a later identify does not inherit the shop reveal speed.
	 */
	private static boolean startNextQueuedDnaIdentifyFromConfirmedIdle(ServerPlayerEntity player, CompoundNBT data,
			int remaining) {
		if (remaining <= 0) {
			ShinobiDnaService.setDnaIdentifyQueueFastVisual(data, false);
			return false;
		}
		ShinobiDnaService.setDnaIdentifyQueueRemaining(data, remaining - 1);
		beginDnaIdentifyRoll(player, ShinobiDnaService.isDnaIdentifyQueueFastVisual(data));
		return true;
	}

	private static void beginPendingRoll(ServerPlayerEntity player, String type, RollDefinition result, boolean success,
			double chancePercent, ListNBT options, String source, String sourceId) {
		beginPendingRoll(player, type, result, success, chancePercent, options, source, sourceId,
				getRevealDurationTicks(type), REVEAL_FINALIZE_BUFFER_TICKS);
	}

	/**
	 * Stores the pending record before sending the reveal, so a client that disconnects during the
	 * animation can still be finalized or sent the reveal again.
	 */
	private static void beginPendingRoll(ServerPlayerEntity player, String type, RollDefinition result, boolean success,
			double chancePercent, ListNBT options, String source, String sourceId, int revealDuration,
			int finalizeBuffer) {
		long now = getGameTime(player);
		CompoundNBT pending = new CompoundNBT();
		pending.func_74778_a("type", type == null ? "" : type);
		pending.func_74778_a("result_id", result.getId());
		pending.func_74757_a("success", success);
		pending.func_74780_a("chance_percent", chancePercent);
		pending.func_74772_a("seed", REVEAL_RANDOM.nextLong());
		pending.func_74772_a("created_game_time", now);
		// Both parts are raised to at least one tick. For example, revealDuration 0 with buffer 0
		// completes at now + 2, so the pending roll can never finalize on the tick it was created.
		pending.func_74772_a("complete_game_time", now + Math.max(1, revealDuration) + Math.max(1, finalizeBuffer));
		pending.func_74778_a("source", source == null ? "" : source);
		pending.func_74778_a("source_id", sourceId == null ? "" : sourceId);
		pending.func_74768_a("source_amount", 1);
		ShinobiDnaService.setPendingRoll(player, pending);
		sendReveal(player, type, result, success, chancePercent, options, pending.func_74763_f("seed"), revealDuration);
		IceeMenuNetwork.sendSnapshot(player, false);
	}

	/**
	 * Recombination always succeeds. The record stores the 10 spent samples as source_amount and
	 * the source DNA id as source_id.
	 */
	private static void beginPendingRecombine(ServerPlayerEntity player, DnaDefinition dna) {
		long now = getGameTime(player);
		int revealDuration = getRevealDurationTicks("dna_recombine");
		CompoundNBT pending = new CompoundNBT();
		pending.func_74778_a("type", "dna_recombine");
		pending.func_74778_a("result_id", dna.getId());
		pending.func_74757_a("success", true);
		pending.func_74780_a("chance_percent", 100.0D);
		pending.func_74772_a("seed", REVEAL_RANDOM.nextLong());
		pending.func_74772_a("created_game_time", now);
		// The 28-tick buffer has the same value as REVEAL_FINALIZE_BUFFER_TICKS.
		pending.func_74772_a("complete_game_time", now + revealDuration + 28L);
		pending.func_74778_a("source", "dna_collection");
		pending.func_74778_a("source_id", dna.getId());
		pending.func_74768_a("source_amount", DNA_RECOMBINE_COST);
		ShinobiDnaService.setPendingRoll(player, pending);
		sendRecombineReveal(player, dna, pending.func_74763_f("seed"));
		IceeMenuNetwork.sendSnapshot(player, false);
	}

	/**
	 * Pending record for a single clan roll. Besides the branch data it stores a random award_id,
	 * which finalization turns into the roll's identity.
	 */
	private static void beginPendingClanRoll(ServerPlayerEntity player, ClanDefinition clan,
			ClanBranchDefinition branch, String source, String sourceId) {
		long now = getGameTime(player);
		int revealDuration = getRevealDurationTicks("clan");
		CompoundNBT pending = new CompoundNBT();
		pending.func_74778_a("type", "clan");
		pending.func_74778_a("result_id", clan.getId());
		pending.func_74778_a("branch_id", branch.getId());
		pending.func_74778_a("branch_display", branch.getDisplayName());
		pending.func_74778_a("branch_unlock_id", branch.getUnlockId());
		pending.func_74778_a("award_id", UUID.randomUUID().toString());
		pending.func_74757_a("success", true);
		pending.func_74780_a("chance_percent", clan.getChancePercent());
		pending.func_74780_a("branch_chance_percent", branch.getChancePercent());
		pending.func_74772_a("seed", REVEAL_RANDOM.nextLong());
		pending.func_74772_a("created_game_time", now);
		pending.func_74772_a("complete_game_time", now + revealDuration + 28L);
		pending.func_74778_a("source", source == null ? "" : source);
		pending.func_74778_a("source_id", sourceId == null ? "" : sourceId);
		pending.func_74768_a("source_amount", 1);
		ShinobiDnaService.setPendingRoll(player, pending);
		sendClanReveal(player, clan, branch, createClanOptionsSnapshot(player), pending.func_74763_f("seed"));
		IceeMenuNetwork.sendSnapshot(player, false);
	}

	/**
	 * Grants the main nature unlock first, then each extra unlock in list order.
	 */
	private static void grantNature(ServerPlayerEntity player, NatureDefinition nature) {
		ShinobiUnlockService.grantUnlock(player, nature.getUnlockId());
		for (String unlockId : nature.getExtraUnlocks()) {
			ShinobiUnlockService.grantUnlock(player, unlockId);
		}
	}

	private static void grantDnaUnlock(ServerPlayerEntity player, DnaDefinition dna) {
		ShinobiUnlockService.grantUnlock(player, dna.getUnlockId());
	}

	/**
	 * When the power-chain gate issues a path key instead, no clan unlock is granted, but hybrid
	 * progression is still reconciled. Otherwise the unlocks are granted before both reconcile
	 * calls, so those calls see them.
	 */
	private static void grantClan(ServerPlayerEntity player, ClanDefinition clan, ClanBranchDefinition branch) {
		if (PowerChainGate.pathKeyInstead(player, clan.getId())) {
			HybridClanProgressionService.reconcile(player);
			return;
		}
		ShinobiUnlockService.grantUnlock(player, clan.getUnlockId());
		if (branch != null && !branch.getUnlockId().isEmpty()) {
			ShinobiUnlockService.grantUnlock(player, branch.getUnlockId());
		}
		HybridClanProgressionService.reconcile(player);
		RinneganPathProgression.reconcile(player);
	}

	/**
	 * Only Hyuga, Senju's wood branch and Tsuchigumo keep roll counters; for any other clan it
	 * returns false. The award identity is passed on to ShinobiDnaService with the roll. An
	 * unknown branch throws instead of being skipped.
	 */
	public static boolean recordFinalizedClanRoll(ServerPlayerEntity player, String clanId, String branchId,
			String awardIdentity) {
		ServerPlayerEntity owner = requirePlayer(player, "finalized clan roll");
		ClanDefinition clan = requireClanDefinition(clanId, "finalized clan roll");
		ClanBranchDefinition branch = clan.getBranch(branchId);
		if (branch == null) {
			throw new IllegalArgumentException("Finalized clan roll references unknown branch " + branchId
					+ " for clan " + clan.getId() + ".");
		}
		if ("hyuga".equals(clan.getId())) {
			return ShinobiDnaService.recordFinalizedHyugaRoll(owner, awardIdentity);
		}
		if ("senju".equals(clan.getId()) && "wood".equals(branch.getId())) {
			return ShinobiDnaService.recordFinalizedYamatoRoll(owner, awardIdentity);
		}
		if ("tsuchigumo".equals(clan.getId())) {
			return ShinobiDnaService.recordFinalizedTsuchigumoRoll(owner, awardIdentity);
		}
		return false;
	}

	/**
	 * Older variant without a branch id. It only records Hyuga rolls.
	 */
	public static boolean recordFinalizedClanRoll(ServerPlayerEntity player, String clanId, String awardIdentity) {
		ServerPlayerEntity owner = requirePlayer(player, "legacy finalized clan roll");
		ClanDefinition clan = requireClanDefinition(clanId, "legacy finalized clan roll");
		return "hyuga".equals(clan.getId()) && ShinobiDnaService.recordFinalizedHyugaRoll(owner, awardIdentity);
	}

	/**
	 * Separates a missing branch_id from an unknown one in the error message. Both throw, because
	 * a stored clan roll without a valid branch cannot be granted.
	 */
	private static ClanBranchDefinition requirePendingClanBranch(ClanDefinition clan, CompoundNBT data, String source) {
		if (clan == null) {
			throw new IllegalArgumentException(source + " requires a clan definition.");
		}
		if (data == null) {
			throw new IllegalArgumentException(source + " requires pending clan data.");
		}
		String branchId = data.func_74779_i("branch_id");
		if (branchId == null || branchId.isEmpty()) {
			throw new IllegalStateException(source + " is missing branch_id for clan " + clan.getId() + ".");
		}
		ClanBranchDefinition branch = clan.getBranch(branchId);
		if (branch == null) {
			throw new IllegalStateException(source + " references unknown branch_id " + branchId + " for clan "
					+ clan.getId() + ".");
		}
		return branch;
	}

	/**
	 * Lets callers outside this class check a stored clan and branch pair with the same rules that
	 * finalization uses.
	 */
	static void validateRollablePendingClanBranch(String clanId, String branchId, String source) {
		ClanDefinition clan = requireClanDefinition(clanId, source);
		ClanBranchDefinition branch = clan.getBranch(branchId);
		if (branch == null) {
			throw new IllegalStateException(
					source + " references unknown branch " + branchId + " for clan " + clan.getId() + ".");
		}
		requireRollableClanBranch(clan, branch, source);
	}

	/**
	 * A branch with a chance of zero or less counts as non-rollable, and stored results that name
	 * one are refused.
	 */
	private static void requireRollableClanBranch(ClanDefinition clan, ClanBranchDefinition branch, String source) {
		if (clan == null || branch == null) {
			throw new IllegalArgumentException(source + " requires a clan and branch definition.");
		}
		if (branch.getChancePercent() <= 0.0D) {
			throw new IllegalStateException(source + " references non-rollable branch " + branch.getId()
					+ " for clan " + clan.getId() + ".");
		}
	}

	/**
	 * Gives exactly one sword through the reward stash after LegendaryWeaponProgression has
	 * processed the stack.
	 */
	private static void grantSword(ServerPlayerEntity player, Item item) {
		if (player == null) {
			throw new IllegalArgumentException("Cannot grant a legendary sword to a null player.");
		}
		if (item == null || item == Items.field_190931_a) {
			throw new IllegalArgumentException("Cannot grant an unregistered legendary sword item.");
		}
		ItemStack stack = new ItemStack(item);
		stack.func_190920_e(1);
		LegendaryWeaponProgression.migrateStack(stack);
		RewardStash.give(player, stack);
	}

	/**
	 * Gives one stack per piece, in hat, chest, pants order.
	 */
	private static void grantOutfit(ServerPlayerEntity player, List<Item> pieces) {
		if (player == null) {
			throw new IllegalArgumentException("Cannot grant a Halloween outfit to a null player.");
		}
		for (Item item : pieces) {
			if (item == null || item == Items.field_190931_a) {
				throw new IllegalArgumentException("Cannot grant an unregistered Halloween outfit piece.");
			}
			RewardStash.give(player, new ItemStack(item, 1));
		}
	}

	private static void grantHalloweenWeapon(ServerPlayerEntity player, Item item) {
		if (player == null) {
			throw new IllegalArgumentException("Cannot grant a Halloween weapon to a null player.");
		}
		if (item == null || item == Items.field_190931_a) {
			throw new IllegalArgumentException("Cannot grant an unregistered Halloween weapon.");
		}
		ItemStack stack = new ItemStack(item, 1);
		LegendaryWeaponProgression.migrateStack(stack);
		RewardStash.give(player, stack);
	}

	/**
	 * Resolves all three pieces before anything is given, so an unregistered piece throws before
	 * the player receives any part of the outfit.
	 */
	private static List<Item> requireOutfitRewardItems(OutfitDefinition outfit) {
		if (outfit == null) {
			throw new IllegalArgumentException("Halloween outfit reward requires an outfit definition.");
		}
		List<Item> items = new ArrayList<>();
		for (String path : outfit.getPieceItemPaths()) {
			items.add(requireItem(path, "Halloween outfit " + outfit.getId()));
		}
		return items;
	}

	private static Item requireSwordRewardItem(SwordDefinition sword) {
		if (sword == null) {
			throw new IllegalArgumentException("Legendary sword reward requires a sword definition.");
		}
		return requireItem(sword.getItemPath(), "legendary sword " + sword.getId());
	}

	private static void sendReveal(ServerPlayerEntity player, String type, RollDefinition result, boolean success,
			double chancePercent, ListNBT options, long seed) {
		sendReveal(player, type, result, success, chancePercent, options, seed, getRevealDurationTicks(type));
	}

	/**
	 * Sends a copy of the options list, so the snapshot given by the caller is not shared with the
	 * packet. A null options list becomes an empty one, and the duration is raised to at least one
	 * tick.
	 */
	private static void sendReveal(ServerPlayerEntity player, String type, RollDefinition result, boolean success,
			double chancePercent, ListNBT options, long seed, int durationTicks) {
		CompoundNBT reveal = new CompoundNBT();
		reveal.func_74778_a("type", type == null ? "" : type);
		reveal.func_74778_a("result_id", result.getId());
		reveal.func_74778_a("display", result.getDisplayName());
		reveal.func_74778_a("rarity", result.getRarity().getDisplayName());
		reveal.func_74778_a("icon", result.getIconItemPath());
		reveal.func_74780_a("chance_percent", chancePercent);
		reveal.func_74757_a("success", success);
		reveal.func_74772_a("seed", seed);
		reveal.func_74768_a("duration_ticks", Math.max(1, durationTicks));
		reveal.func_218657_a("options", options == null ? new ListNBT() : options.func_74737_b());
		IceeMenuNetwork.sendRollReveal(player, reveal);
	}

	/**
	 * Clan reveals carry both clan and branch fields, and the combined display text comes from
	 * formatClanRollDisplay. Their duration is always the standard clan duration.
	 */
	private static void sendClanReveal(ServerPlayerEntity player, ClanDefinition clan, ClanBranchDefinition branch,
			ListNBT options, long seed) {
		CompoundNBT reveal = new CompoundNBT();
		reveal.func_74778_a("type", "clan");
		reveal.func_74778_a("result_id", clan.getId());
		reveal.func_74778_a("branch_id", branch.getId());
		reveal.func_74778_a("display", formatClanRollDisplay(clan, branch));
		reveal.func_74778_a("branch_display", branch.getDisplayName());
		reveal.func_74778_a("rarity", clan.getRarity().getDisplayName());
		reveal.func_74778_a("icon", clan.getIconItemPath());
		reveal.func_74778_a("branch_icon", branch.getIconItemPath());
		reveal.func_74780_a("chance_percent", clan.getChancePercent());
		reveal.func_74780_a("branch_chance_percent", branch.getChancePercent());
		reveal.func_74757_a("success", true);
		reveal.func_74772_a("seed", seed);
		reveal.func_74768_a("duration_ticks", getRevealDurationTicks("clan"));
		reveal.func_218657_a("options", options == null ? new ListNBT() : options.func_74737_b());
		IceeMenuNetwork.sendRollReveal(player, reveal);
	}

	/**
	 * Checks the inputs, builds the batch with a fresh UUID id and both timestamps set to now,
	 * stores a copy, and reveals from the local tag. The results list is copied in, so later edits
	 * by the caller cannot reach the stored batch.
	 */
	private static CompoundNBT beginPendingClanBatch(ServerPlayerEntity player, ListNBT results, int count,
			boolean tutorial) {
		validateBatchCreation(player, results, count, "clan");
		CompoundNBT batch = new CompoundNBT();
		batch.func_74778_a("id", UUID.randomUUID().toString());
		batch.func_74768_a("count", count);
		batch.func_74757_a("tutorial", tutorial);
		batch.func_74772_a("batch_seed", REVEAL_RANDOM.nextLong());
		batch.func_74772_a("created_game_time", getGameTime(player));
		batch.func_74772_a("last_reveal_game_time", getGameTime(player));
		batch.func_218657_a("results", results.func_74737_b());
		ShinobiDnaService.getData(player).func_218657_a("pending_clan_batch", batch.func_74737_b());
		sendClanBatchReveal(player, batch);
		return batch;
	}

	/**
	 * Builds the same batch shape as beginPendingClanBatch, adds the source only when it is
	 * non-empty, and validates the whole batch before returning two independent copies.
	 */
	private static PreparedClanBatch preparePendingClanBatch(ServerPlayerEntity player, ListNBT results, int count,
			boolean tutorial, String source) {
		validateBatchCreation(player, results, count, "clan");
		CompoundNBT batch = new CompoundNBT();
		batch.func_74778_a("id", UUID.randomUUID().toString());
		batch.func_74768_a("count", count);
		batch.func_74757_a("tutorial", tutorial);
		batch.func_74772_a("batch_seed", REVEAL_RANDOM.nextLong());
		batch.func_74772_a("created_game_time", getGameTime(player));
		batch.func_74772_a("last_reveal_game_time", getGameTime(player));
		batch.func_218657_a("results", results.func_74737_b());
		if (source != null && !source.isEmpty()) {
			batch.func_74778_a("source", source);
		}
		validateBatch(player, batch, "clan", "creation");
		return new PreparedClanBatch(batch.func_74737_b(), batch.func_74737_b());
	}

	/**
	 * Stores the durable copy first and then sends the reveal copy.
	 */
	private static void persistAndRevealPreparedClanBatch(ServerPlayerEntity player, PreparedClanBatch prepared) {
		if (prepared == null) {
			throw new IllegalArgumentException("Clan batch persistence requires prepared batch data.");
		}
		ShinobiDnaService.getData(player).func_218657_a("pending_clan_batch", prepared.durableBatch);
		sendClanBatchReveal(player, prepared.revealBatch);
	}

	/**
	 * An absent key gives an empty compound here, which counts as no batch. Otherwise the batch is
	 * validated before any resend.
	 */
	private static int resendPendingClanBatchReveal(ServerPlayerEntity player, boolean force) {
		ServerPlayerEntity owner = requirePlayer(player, "clan batch reveal resend");
		CompoundNBT data = ShinobiDnaService.getData(owner);
		CompoundNBT batch = data.func_74775_l("pending_clan_batch");
		if (batch.isEmpty()) {
			return 0;
		}
		validateBatch(owner, batch, "clan", "resend");
		return resendValidatedPendingClanBatchReveal(owner, data, batch, force);
	}

	/**
	 * Returns the card count in every case. When no resend is due but names were rewritten, the
	 * batch is still stored so the rewrite is kept.
	 */
	private static int resendValidatedPendingClanBatchReveal(ServerPlayerEntity owner, CompoundNBT data,
													CompoundNBT batch, boolean force) {
		boolean presentationMigrated = canonicalizeLegacySenjuClanBatchPresentation(batch);
		long now = getGameTime(owner);
		if (force || now - batch.func_74763_f("last_reveal_game_time") >= CLAN_BATCH_RESEND_TICKS) {
			batch.func_74772_a("last_reveal_game_time", now);
			data.func_218657_a("pending_clan_batch", batch.func_74737_b());
			sendClanBatchReveal(owner, batch);
		} else if (presentationMigrated) {
			data.func_218657_a("pending_clan_batch", batch.func_74737_b());
		}
		return batch.func_74762_e("count");
	}

	/**
	 * Validation and the added "type" key act on a copy. The Senju display rewrite is also applied
	 * to that copy, so the reveal shows current names even when the stored batch was not
	 * rewritten.
	 */
	private static void sendClanBatchReveal(ServerPlayerEntity player, CompoundNBT batch) {
		CompoundNBT reveal = copyValidBatchForReveal(player, batch, "clan");
		canonicalizeLegacySenjuClanBatchPresentation(reveal);
		reveal.func_74778_a("type", "clan_batch");
		IceeMenuNetwork.sendRollReveal(player, reveal);
	}

	/**
	 * Edits the entries of the passed batch in place, setting the display, clan name and branch
	 * name of each Senju wood entry to the current definitions. For example, such an entry's
	 * display becomes "Senju - Yamato". Returns true only if some field changed, so callers store
	 * the batch only when needed.
	 */
	static boolean canonicalizeLegacySenjuClanBatchPresentation(CompoundNBT batch) {
		if (batch == null || batch.isEmpty() || !batch.func_150297_b("results", TAG_LIST)) {
			return false;
		}
		ClanDefinition senju = getClanDefinition("senju");
		ClanBranchDefinition yamato = senju == null ? null : senju.getBranch("wood");
		if (senju == null || yamato == null) {
			throw new IllegalStateException("Canonical Yamato Senju roll definition is unavailable.");
		}
		boolean changed = false;
		ListNBT results = batch.func_150295_c("results", TAG_COMPOUND);
		for (int index = 0; index < results.size(); index++) {
			CompoundNBT entry = results.func_150305_b(index);
			if (!"senju".equals(entry.func_74779_i("result_id"))
					|| !"wood".equals(entry.func_74779_i("branch_id"))) {
				continue;
			}
			String display = formatClanRollDisplay(senju, yamato);
			if (!display.equals(entry.func_74779_i("display"))) {
				entry.func_74778_a("display", display);
				changed = true;
			}
			if (!senju.getDisplayName().equals(entry.func_74779_i("clan_display"))) {
				entry.func_74778_a("clan_display", senju.getDisplayName());
				changed = true;
			}
			if (!yamato.getDisplayName().equals(entry.func_74779_i("branch_display"))) {
				entry.func_74778_a("branch_display", yamato.getDisplayName());
				changed = true;
			}
		}
		return changed;
	}

	/**
	 * Unlike the outfit, weapon and Sage Mode builders, this stores the batch without a
	 * validateBatch call. The first full validation happens when sendSwordBatchReveal copies it
	 * for the reveal.
	 */
	private static CompoundNBT beginPendingSwordBatch(ServerPlayerEntity player, ListNBT results, int count) {
		validateBatchCreation(player, results, count, "sword");
		CompoundNBT batch = new CompoundNBT();
		batch.func_74778_a("id", UUID.randomUUID().toString());
		batch.func_74768_a("count", count);
		batch.func_74772_a("batch_seed", REVEAL_RANDOM.nextLong());
		batch.func_74772_a("created_game_time", getGameTime(player));
		batch.func_74772_a("last_reveal_game_time", getGameTime(player));
		batch.func_218657_a("results", results.func_74737_b());
		ShinobiDnaService.getData(player).func_218657_a("pending_sword_batch", batch.func_74737_b());
		sendSwordBatchReveal(player, batch);
		return batch;
	}

	/**
	 * Same throttled resend as the clan batch. The current option list is attached when the reveal
	 * is sent.
	 */
	private static int resendPendingSwordBatchReveal(ServerPlayerEntity player, boolean force) {
		ServerPlayerEntity owner = requirePlayer(player, "sword batch reveal resend");
		CompoundNBT data = ShinobiDnaService.getData(owner);
		CompoundNBT batch = data.func_74775_l("pending_sword_batch");
		if (batch.isEmpty()) {
			return 0;
		}
		validateBatch(owner, batch, "sword", "resend");
		long now = getGameTime(owner);
		if (force || now - batch.func_74763_f("last_reveal_game_time") >= SWORD_BATCH_RESEND_TICKS) {
			batch.func_74772_a("last_reveal_game_time", now);
			data.func_218657_a("pending_sword_batch", batch.func_74737_b());
			sendSwordBatchReveal(owner, batch);
		}
		return batch.func_74762_e("count");
	}

	private static void sendSwordBatchReveal(ServerPlayerEntity player, CompoundNBT batch) {
		CompoundNBT reveal = copyValidBatchForReveal(player, batch, "sword");
		reveal.func_74778_a("type", "sword_batch");
		reveal.func_218657_a("options", createSwordOptionsSnapshot());
		IceeMenuNetwork.sendRollReveal(player, reveal);
	}

	/**
	 * validateBatch runs before anything is stored, so a batch that fails validation never reaches
	 * the player's saved data.
	 */
	private static CompoundNBT beginPendingOutfitBatch(ServerPlayerEntity player, ListNBT results, int count) {
		validateBatchCreation(player, results, count, "outfit");
		CompoundNBT batch = new CompoundNBT();
		batch.func_74778_a("id", UUID.randomUUID().toString());
		batch.func_74768_a("count", count);
		batch.func_74772_a("batch_seed", REVEAL_RANDOM.nextLong());
		batch.func_74772_a("created_game_time", getGameTime(player));
		batch.func_74772_a("last_reveal_game_time", getGameTime(player));
		batch.func_218657_a("results", results.func_74737_b());
		validateBatch(player, batch, "outfit", "creation");
		ShinobiDnaService.getData(player).func_218657_a("pending_outfit_batch", batch.func_74737_b());
		sendOutfitBatchReveal(player, batch);
		return batch;
	}

	private static int resendPendingOutfitBatchReveal(ServerPlayerEntity player, boolean force) {
		ServerPlayerEntity owner = requirePlayer(player, "outfit batch reveal resend");
		CompoundNBT data = ShinobiDnaService.getData(owner);
		CompoundNBT batch = data.func_74775_l("pending_outfit_batch");
		if (batch.isEmpty()) {
			return 0;
		}
		validateBatch(owner, batch, "outfit", "resend");
		long now = getGameTime(owner);
		if (force || now - batch.func_74763_f("last_reveal_game_time") >= OUTFIT_BATCH_RESEND_TICKS) {
			batch.func_74772_a("last_reveal_game_time", now);
			data.func_218657_a("pending_outfit_batch", batch.func_74737_b());
			sendOutfitBatchReveal(owner, batch);
		}
		return batch.func_74762_e("count");
	}

	private static void sendOutfitBatchReveal(ServerPlayerEntity player, CompoundNBT batch) {
		CompoundNBT reveal = copyValidBatchForReveal(player, batch, "outfit");
		reveal.func_74778_a("type", "outfit_batch");
		reveal.func_218657_a("options", createOutfitOptionsSnapshot());
		IceeMenuNetwork.sendRollReveal(player, reveal);
	}

	private static CompoundNBT beginPendingWeaponBatch(ServerPlayerEntity player, ListNBT results, int count) {
		validateBatchCreation(player, results, count, "weapon");
		CompoundNBT batch = new CompoundNBT();
		batch.func_74778_a("id", UUID.randomUUID().toString());
		batch.func_74768_a("count", count);
		batch.func_74772_a("batch_seed", REVEAL_RANDOM.nextLong());
		batch.func_74772_a("created_game_time", getGameTime(player));
		batch.func_74772_a("last_reveal_game_time", getGameTime(player));
		batch.func_218657_a("results", results.func_74737_b());
		validateBatch(player, batch, "weapon", "creation");
		ShinobiDnaService.getData(player).func_218657_a("pending_halloween_weapon_batch", batch.func_74737_b());
		sendWeaponBatchReveal(player, batch);
		return batch;
	}

	private static int resendPendingWeaponBatchReveal(ServerPlayerEntity player, boolean force) {
		ServerPlayerEntity owner = requirePlayer(player, "weapon batch reveal resend");
		CompoundNBT data = ShinobiDnaService.getData(owner);
		CompoundNBT batch = data.func_74775_l("pending_halloween_weapon_batch");
		if (batch.isEmpty()) {
			return 0;
		}
		validateBatch(owner, batch, "weapon", "resend");
		long now = getGameTime(owner);
		if (force || now - batch.func_74763_f("last_reveal_game_time") >= WEAPON_BATCH_RESEND_TICKS) {
			batch.func_74772_a("last_reveal_game_time", now);
			data.func_218657_a("pending_halloween_weapon_batch", batch.func_74737_b());
			sendWeaponBatchReveal(owner, batch);
		}
		return batch.func_74762_e("count");
	}

	private static void sendWeaponBatchReveal(ServerPlayerEntity player, CompoundNBT batch) {
		CompoundNBT reveal = copyValidBatchForReveal(player, batch, "weapon");
		reveal.func_74778_a("type", "halloween_weapon_batch");
		reveal.func_218657_a("options", createHalloweenWeaponOptionsSnapshot());
		IceeMenuNetwork.sendRollReveal(player, reveal);
	}

	/**
	 * The explicit cap check runs before the batch is built, and full validation runs before it is
	 * stored.
	 */
	private static CompoundNBT beginPendingSageModeBatch(ServerPlayerEntity player, ListNBT results, int count) {
		validateBatchCreation(player, results, count, "sage mode");
		if (count > MAX_SAGE_MODE_BATCH_SIZE) {
			throw new IllegalArgumentException("Sage Mode batch count exceeds 20: " + count + ".");
		}
		CompoundNBT batch = new CompoundNBT();
		batch.func_74778_a("id", UUID.randomUUID().toString());
		batch.func_74768_a("count", count);
		batch.func_74772_a("batch_seed", REVEAL_RANDOM.nextLong());
		batch.func_74772_a("created_game_time", getGameTime(player));
		batch.func_74772_a("last_reveal_game_time", getGameTime(player));
		batch.func_218657_a("results", results.func_74737_b());
		validateBatch(player, batch, "sage mode", "creation");
		ShinobiDnaService.getData(player).func_218657_a("pending_sage_mode_batch", batch.func_74737_b());
		sendSageModeBatchReveal(player, batch);
		return batch;
	}

	private static int resendPendingSageModeBatchReveal(ServerPlayerEntity player, boolean force) {
		ServerPlayerEntity owner = requirePlayer(player, "Sage Mode batch reveal resend");
		CompoundNBT data = ShinobiDnaService.getData(owner);
		CompoundNBT batch = data.func_74775_l("pending_sage_mode_batch");
		if (batch.isEmpty()) {
			return 0;
		}
		validateBatch(owner, batch, "sage mode", "resend");
		long now = getGameTime(owner);
		long lastReveal = batch.func_74763_f("last_reveal_game_time");
		// Also resends when the stored reveal time is ahead of the current game time. Otherwise
		// the subtraction would stay negative and the batch would never be resent.
		if (force || now < lastReveal || now - lastReveal >= SAGE_MODE_BATCH_RESEND_TICKS) {
			batch.func_74772_a("last_reveal_game_time", now);
			data.func_218657_a("pending_sage_mode_batch", batch.func_74737_b());
			sendSageModeBatchReveal(owner, batch);
		}
		return batch.func_74762_e("count");
	}

	private static void sendSageModeBatchReveal(ServerPlayerEntity player, CompoundNBT batch) {
		CompoundNBT reveal = copyValidBatchForReveal(player, batch, "sage mode");
		reveal.func_74778_a("type", "sage_mode_batch");
		reveal.func_218657_a("options", createSageModeOptionsSnapshot());
		IceeMenuNetwork.sendRollReveal(player, reveal);
	}

	/**
	 * Checks the rolled list before a batch is built. The list must be non-null and non-empty and
	 * must hold exactly count entries.
	 */
	static void validateBatchCreation(ServerPlayerEntity player, ListNBT results, int count, String type) {
		if (player == null) {
			throw new IllegalArgumentException(type + " batch roll requires a server player.");
		}
		if (results == null) {
			throw new IllegalArgumentException(type + " batch roll requires result data.");
		}
		if (count <= 0) {
			throw new IllegalArgumentException(type + " batch roll requires a positive count.");
		}
		if (results.isEmpty()) {
			throw new IllegalArgumentException(type + " batch roll requires at least one result.");
		}
		if (results.size() != count) {
			throw new IllegalArgumentException(type + " batch roll result count does not match requested count.");
		}
	}

	/**
	 * Validates and then returns a copy, so the fields added for the packet never reach the stored
	 * batch.
	 */
	static CompoundNBT copyValidBatchForReveal(ServerPlayerEntity player, CompoundNBT batch, String type) {
		validateBatch(player, batch, type, "reveal");
		return batch.func_74737_b();
	}

	/**
	 * Returns null for no batch or for a different batch id, so a claim against an older or
	 * replaced batch does nothing. Only a batch whose id matches is fully validated and returned.
	 */
	static CompoundNBT pendingBatchForClaim(ServerPlayerEntity player, CompoundNBT data, String batchKey,
			String batchId, String type) {
		if (data == null) {
			throw new IllegalStateException(type + " batch claim requires player DNA data.");
		}
		if (!data.func_74764_b(batchKey)) {
			return null;
		}
		if (!data.func_150297_b(batchKey, TAG_COMPOUND)) {
			throw new IllegalStateException(type + " batch claim requires compound pending batch data.");
		}
		CompoundNBT batch = data.func_74775_l(batchKey);
		requireBatchField(batch, "id", TAG_STRING, type, "claim");
		if (!batchId.equals(batch.func_74779_i("id"))) {
			return null;
		}
		validateBatch(player, batch, type, "claim");
		return batch;
	}

	static void validateBatch(ServerPlayerEntity player, CompoundNBT batch, String type, String operation) {
		if (player == null) {
			throw new IllegalArgumentException(type + " batch " + operation + " requires a server player.");
		}
		validateBatchPayload(batch, type, operation);
	}

	/**
	 * Common checks first: the id must be a string, count and times any numeric tag, results a
	 * list. The per-type validator then applies stricter rules. The type strings must match the
	 * callers' exact spelling, since an unknown type throws.
	 */
	static void validateBatchPayload(CompoundNBT batch, String type, String operation) {
		if (batch == null || batch.isEmpty()) {
			throw new IllegalStateException(type + " batch " + operation + " requires pending batch data.");
		}
		requireBatchField(batch, "id", TAG_STRING, type, operation);
		requireBatchField(batch, "count", TAG_ANY_NUMERIC, type, operation);
		if ("clan".equals(type)) {
			requireBatchField(batch, "tutorial", TAG_BYTE, type, operation);
		}
		requireBatchField(batch, "batch_seed", TAG_ANY_NUMERIC, type, operation);
		requireBatchField(batch, "created_game_time", TAG_ANY_NUMERIC, type, operation);
		requireBatchField(batch, "last_reveal_game_time", TAG_ANY_NUMERIC, type, operation);
		requireBatchField(batch, "results", TAG_LIST, type, operation);
		if (batch.func_74779_i("id").isEmpty()) {
			throw new IllegalStateException(type + " batch " + operation + " has an empty id.");
		}
		int count = batch.func_74762_e("count");
		if (count <= 0) {
			throw new IllegalStateException(type + " batch " + operation + " has a non-positive count.");
		}
		ListNBT results = batch.func_150295_c("results", TAG_COMPOUND);
		if (results.isEmpty()) {
			throw new IllegalStateException(type + " batch " + operation + " has no result entries.");
		}
		if (results.size() != count) {
			throw new IllegalStateException(type
					+ " batch " + operation + " result count does not match stored count.");
		}
		if ("clan".equals(type)) {
			validateClanBatch(batch, results, count, operation);
		} else if ("sword".equals(type)) {
			validateSwordBatch(batch, results, count, operation);
		} else if ("sage mode".equals(type)) {
			validateSageModeBatchPayload(batch);
		} else if ("outfit".equals(type)) {
			validateOutfitBatch(batch, results, count, operation);
		} else if ("weapon".equals(type)) {
			validateWeaponBatch(batch, results, count, operation);
		} else if ("story seal".equals(type)) {
			StorySealService.validateBatchBody(batch, results, count, operation);
		} else {
			throw new IllegalStateException("Unknown saved roll batch type: " + type + ".");
		}
	}

	static void validateOutfitBatchPayload(CompoundNBT batch) {
		validateBatchPayload(batch, "outfit", "validation");
	}

	static void validateWeaponBatchPayload(CompoundNBT batch) {
		validateBatchPayload(batch, "weapon", "validation");
	}

	static void validateClanBatchPayload(CompoundNBT batch) {
		validateBatchPayload(batch, "clan", "validation");
	}

	static void validateSwordBatchPayload(CompoundNBT batch) {
		validateBatchPayload(batch, "sword", "validation");
	}

	/**
	 * Uses contains(key, type), so a field that exists with the wrong tag type counts as missing.
	 */
	static void requireBatchField(CompoundNBT batch, String key, int tagType, String type, String operation) {
		if (!batch.func_150297_b(key, tagType)) {
			throw new IllegalStateException(
					type + " batch " + operation + " is missing field '" + key + "'.");
		}
	}

	/**
	 * On top of the envelope checks: the tutorial flag must be 0 or 1, the only accepted source is
	 * the automatic single-player one and it cannot combine with the tutorial flag, and every
	 * card's clan and branch must still exist and be rollable.
	 */
	private static void validateClanBatch(CompoundNBT batch, ListNBT results, int count, String operation) {
		validateStrictBatchEnvelope(batch, results, count, MAX_CLAN_BATCH, "clan", operation);
		requireBatchField(batch, "tutorial", TAG_BYTE, "clan", operation);
		byte tutorial = batch.func_74771_c("tutorial");
		if (tutorial != 0 && tutorial != 1) {
			throw new IllegalStateException(
					"Clan batch " + operation + " contains a non-boolean tutorial flag.");
		}
		if (batch.func_74764_b("source")) {
			requireBatchField(batch, "source", TAG_STRING, "clan", operation);
			if (!"singleplayer_auto".equals(batch.func_74779_i("source"))) {
				throw new IllegalStateException(
						"Clan batch " + operation + " contains an unknown automatic source.");
			}
			if (tutorial != 0) {
				throw new IllegalStateException(
						"Clan batch " + operation + " cannot be both tutorial and single-player automatic.");
			}
		}
		boolean hasUnclaimed = false;
		for (int i = 0; i < results.size(); i++) {
			CompoundNBT entry = results.func_150305_b(i);
			validateStrictResultEnvelope(entry, i, count, "clan", operation);
			requireBatchField(entry, "branch_id", TAG_STRING, "clan result", operation);
			requireBatchField(entry, "clan_display", TAG_STRING, "clan result", operation);
			requireBatchField(entry, "branch_display", TAG_STRING, "clan result", operation);
			requireBatchField(entry, "branch_icon", TAG_STRING, "clan result", operation);
			requireBatchField(entry, "branch_chance_percent", TAG_DOUBLE, "clan result", operation);
			ClanDefinition clan = requireClanDefinition(
					entry.func_74779_i("result_id"), "clan batch " + operation + " index " + i);
			ClanBranchDefinition branch = clan.getBranch(entry.func_74779_i("branch_id"));
			if (branch == null) {
				throw new IllegalStateException(
						"Clan batch " + operation + " index " + i
								+ " references an unknown branch for " + clan.getId() + ".");
			}
			requireRollableClanBranch(clan, branch, "clan batch " + operation + " index " + i);
			// Stored booleans are byte tags, so a claimed byte of 0 means the card is still open.
			hasUnclaimed |= entry.func_74771_c("claimed") == 0;
		}
		requirePendingUnclaimed(hasUnclaimed, "clan", operation);
	}

	/**
	 * Sword cards must also carry an item_id string and a result id that is still in the sword
	 * table.
	 */
	private static void validateSwordBatch(CompoundNBT batch, ListNBT results, int count, String operation) {
		validateStrictBatchEnvelope(batch, results, count, MAX_SWORD_BATCH, "sword", operation);
		boolean hasUnclaimed = false;
		for (int i = 0; i < results.size(); i++) {
			CompoundNBT entry = results.func_150305_b(i);
			validateStrictResultEnvelope(entry, i, count, "sword", operation);
			requireBatchField(entry, "item_id", TAG_STRING, "sword result", operation);
			requireSwordDefinition(entry.func_74779_i("result_id"), "sword batch " + operation + " index " + i);
			hasUnclaimed |= entry.func_74771_c("claimed") == 0;
		}
		requirePendingUnclaimed(hasUnclaimed, "sword", operation);
	}

	/**
	 * Outfit cards must also keep the rarity of their current definition, so a card stored under
	 * an outdated rarity is rejected.
	 */
	private static void validateOutfitBatch(CompoundNBT batch, ListNBT results, int count, String operation) {
		validateStrictBatchEnvelope(batch, results, count, MAX_OUTFIT_BATCH, "outfit", operation);
		boolean hasUnclaimed = false;
		for (int i = 0; i < results.size(); i++) {
			CompoundNBT entry = results.func_150305_b(i);
			validateStrictResultEnvelope(entry, i, count, "outfit", operation);
			requireBatchField(entry, "item_id", TAG_STRING, "outfit result", operation);
			OutfitDefinition outfit = requireOutfitDefinition(entry.func_74779_i("result_id"), "outfit batch " + operation + " index " + i);
			if (!outfit.getRarity().getDisplayName().equals(entry.func_74779_i("rarity")))
				throw new IllegalStateException("Outfit batch " + operation + " index " + i + " has a rarity that does not match its outfit.");
			hasUnclaimed |= entry.func_74771_c("claimed") == 0;
		}
		requirePendingUnclaimed(hasUnclaimed, "outfit", operation);
	}

	/**
	 * Weapon cards must match their definition in both rarity and item path.
	 */
	private static void validateWeaponBatch(CompoundNBT batch, ListNBT results, int count, String operation) {
		validateStrictBatchEnvelope(batch, results, count, MAX_WEAPON_BATCH, "weapon", operation);
		boolean hasUnclaimed = false;
		for (int i = 0; i < results.size(); i++) {
			CompoundNBT entry = results.func_150305_b(i);
			validateStrictResultEnvelope(entry, i, count, "weapon", operation);
			requireBatchField(entry, "item_id", TAG_STRING, "weapon result", operation);
			WeaponDefinition weapon = requireWeaponDefinition(entry.func_74779_i("result_id"), "weapon batch " + operation + " index " + i);
			if (!weapon.getRarity().getDisplayName().equals(entry.func_74779_i("rarity")))
				throw new IllegalStateException("Weapon batch " + operation + " index " + i + " has a rarity that does not match its weapon.");
			if (!weapon.getItemPath().equals(entry.func_74779_i("item_id")))
				throw new IllegalStateException("Weapon batch " + operation + " index " + i + " has an item that does not match its weapon.");
			hasUnclaimed |= entry.func_74771_c("claimed") == 0;
		}
		requirePendingUnclaimed(hasUnclaimed, "weapon", operation);
	}

	/**
	 * Strict rules shared by the clan, sword, outfit and weapon batches: exact int and long tag
	 * types, a canonical UUID id, a count within the cap, no negative timestamps, and results
	 * whose element type is compound.
	 */
	static void validateStrictBatchEnvelope(CompoundNBT batch, ListNBT results, int count, int maximum,
											String type, String operation) {
		requireBatchField(batch, "count", TAG_INT, type, operation);
		requireBatchField(batch, "batch_seed", TAG_LONG, type, operation);
		requireBatchField(batch, "created_game_time", TAG_LONG, type, operation);
		requireBatchField(batch, "last_reveal_game_time", TAG_LONG, type, operation);
		requireCanonicalBatchId(batch.func_74779_i("id"), "saved " + type + " batch " + operation);
		if (count > maximum)
			throw new IllegalStateException(type + " batch " + operation + " exceeds maximum count " + maximum + ".");
		if (batch.func_74763_f("created_game_time") < 0L || batch.func_74763_f("last_reveal_game_time") < 0L)
			throw new IllegalStateException(type + " batch " + operation + " contains invalid timing data.");
		if (results.func_230528_d__() != TAG_COMPOUND)
			throw new IllegalStateException(type + " batch " + operation + " results must be compound tags.");
	}

	/**
	 * Each card must carry every display field, and its index must equal its position in the list.
	 * For example, the card at position 3 must store index 3, which rules out reordered or
	 * duplicated cards.
	 */
	static void validateStrictResultEnvelope(CompoundNBT entry, int expectedIndex, int count, String type,
											 String operation) {
		requireBatchField(entry, "index", TAG_INT, type + " result", operation);
		requireBatchField(entry, "result_id", TAG_STRING, type + " result", operation);
		requireBatchField(entry, "display", TAG_STRING, type + " result", operation);
		requireBatchField(entry, "rarity", TAG_STRING, type + " result", operation);
		requireBatchField(entry, "icon", TAG_STRING, type + " result", operation);
		requireBatchField(entry, "chance_percent", TAG_DOUBLE, type + " result", operation);
		requireBatchField(entry, "seed", TAG_LONG, type + " result", operation);
		requireBatchField(entry, "claimed", TAG_BYTE, type + " result", operation);
		int index = entry.func_74762_e("index");
		if (index < 0 || index >= count || index != expectedIndex)
			throw new IllegalStateException(type + " batch " + operation + " contains invalid result index " + index + ".");
		byte claimed = entry.func_74771_c("claimed");
		if (claimed != 0 && claimed != 1)
			throw new IllegalStateException(type + " batch " + operation + " contains a non-boolean claimed flag.");
	}

	/**
	 * A stored batch must still have an open card. Claim methods remove the key when the last card
	 * is claimed, so this state never arises through them.
	 */
	static void requirePendingUnclaimed(boolean hasUnclaimed, String type, String operation) {
		if (!hasUnclaimed)
			throw new IllegalStateException(type + " batch " + operation + " cannot remain pending after every card is claimed.");
	}

	/**
	 * Sage Mode cards must match their current definition in display name, rarity, icon and
	 * (within tolerance) chance, as well as in the envelope fields. The index set also rejects
	 * duplicate indexes.
	 */
	private static void validateSageModeBatch(CompoundNBT batch, ListNBT results, int count, String operation) {
		requireBatchField(batch, "count", TAG_INT, "sage mode", operation);
		requireBatchField(batch, "batch_seed", TAG_LONG, "sage mode", operation);
		requireBatchField(batch, "created_game_time", TAG_LONG, "sage mode", operation);
		requireBatchField(batch, "last_reveal_game_time", TAG_LONG, "sage mode", operation);
		requireCanonicalBatchId(batch.func_74779_i("id"), "saved Sage Mode batch " + operation);
		if (count > MAX_SAGE_MODE_BATCH_SIZE)
			throw new IllegalStateException("Sage Mode batch " + operation + " exceeds maximum count " + MAX_SAGE_MODE_BATCH_SIZE + ".");
		if (batch.func_74763_f("created_game_time") < 0L || batch.func_74763_f("last_reveal_game_time") < 0L)
			throw new IllegalStateException("Sage Mode batch " + operation + " contains invalid timing data.");
		if (results.func_230528_d__() != TAG_COMPOUND)
			throw new IllegalStateException("Sage Mode batch " + operation + " results must be compound tags.");

		Set<Integer> indices = new HashSet<>();
		boolean hasUnclaimed = false;
		for (int i = 0; i < results.size(); i++) {
			CompoundNBT entry = results.func_150305_b(i);
			requireBatchField(entry, "index", TAG_INT, "sage mode result", operation);
			requireBatchField(entry, "result_id", TAG_STRING, "sage mode result", operation);
			requireBatchField(entry, "display", TAG_STRING, "sage mode result", operation);
			requireBatchField(entry, "rarity", TAG_STRING, "sage mode result", operation);
			requireBatchField(entry, "icon", TAG_STRING, "sage mode result", operation);
			requireBatchField(entry, "chance_percent", TAG_DOUBLE, "sage mode result", operation);
			requireBatchField(entry, "seed", TAG_LONG, "sage mode result", operation);
			requireBatchField(entry, "claimed", TAG_BYTE, "sage mode result", operation);
			int index = entry.func_74762_e("index");
			if (index < 0 || index >= count || index != i || !indices.add(index))
				throw new IllegalStateException("Sage Mode batch " + operation + " contains an invalid or duplicate result index " + index + ".");
			byte claimed = entry.func_74771_c("claimed");
			if (claimed != 0 && claimed != 1)
				throw new IllegalStateException("Sage Mode batch " + operation + " contains a non-boolean claimed flag.");
			hasUnclaimed |= claimed == 0;
			SageModeRollDefinition definition = requireSageModeDefinition(entry.func_74779_i("result_id"),
					"Sage Mode batch " + operation + " index " + index);
			if (!definition.getDisplayName().equals(entry.func_74779_i("display"))
					|| !definition.getRarity().getDisplayName().equals(entry.func_74779_i("rarity"))
					|| !definition.getIconItemPath().equals(entry.func_74779_i("icon"))
					|| !isSavedSageModeChance(definition, entry.func_74769_h("chance_percent")))
				throw new IllegalStateException("Sage Mode batch " + operation + " index " + index
						+ " does not match its canonical result definition.");
		}
		if (!hasUnclaimed)
			throw new IllegalStateException("Sage Mode batch " + operation + " cannot remain pending after every card is claimed.");
	}

	// Accepts the definition's current chance or the fixed chance listed for a known mode.
	private static boolean isSavedSageModeChance(SageModeRollDefinition definition, double chance) {
		// For example, a saved sage_snake card passes with either the current 22.0 or the fixed
		// 25.0, and any other chance fails. Unknown ids fall through to false.
		if (samePercent(definition.getChancePercent(), chance))
			return true;
		switch (definition.getId()) {
			case "sage_imperfect_toad":
				return samePercent(60.0, chance);
			case "sage_snake":
				return samePercent(25.0, chance);
			case "sage_perfect_toad":
				return samePercent(10.0, chance);
			case "sage_hashirama":
				return samePercent(4.0, chance);
			case "sage_dragon":
				return samePercent(1.0, chance);
			default:
				return false;
		}
	}

	/**
	 * Checks the basic field types and the card count before handing over to the detailed Sage
	 * Mode checks.
	 */
	static void validateSageModeBatchPayload(CompoundNBT batch) {
		if (batch == null || batch.isEmpty())
			throw new IllegalStateException("Sage Mode batch validation requires pending batch data.");
		requireBatchField(batch, "id", TAG_STRING, "sage mode", "validation");
		requireBatchField(batch, "count", TAG_INT, "sage mode", "validation");
		requireBatchField(batch, "batch_seed", TAG_LONG, "sage mode", "validation");
		requireBatchField(batch, "created_game_time", TAG_LONG, "sage mode", "validation");
		requireBatchField(batch, "last_reveal_game_time", TAG_LONG, "sage mode", "validation");
		requireBatchField(batch, "results", TAG_LIST, "sage mode", "validation");
		int count = batch.func_74762_e("count");
		if (count <= 0)
			throw new IllegalStateException("Sage Mode batch validation has a non-positive count.");
		ListNBT results = batch.func_150295_c("results", TAG_COMPOUND);
		if (results.isEmpty() || results.size() != count)
			throw new IllegalStateException("Sage Mode batch validation result count does not match stored count.");
		validateSageModeBatch(batch, results, count, "validation");
	}

	static ServerPlayerEntity requirePlayer(ServerPlayerEntity player, String source) {
		if (player == null)
			throw new IllegalArgumentException(source + " requires a server player.");
		return player;
	}

	/**
	 * Trims surrounding spaces before returning, so " abc " and "abc" select the same batch. Null
	 * or blank ids throw.
	 */
	static String requireBatchId(String batchId, String source) {
		if (batchId == null || batchId.trim().isEmpty())
			throw new IllegalArgumentException(source + " requires a batch id.");
		return batchId.trim();
	}

	/**
	 * The length check comes first, because UUID.fromString also accepts short non-canonical
	 * forms. The round-trip comparison then rejects uppercase letters, since toString always
	 * prints lowercase.
	 */
	private static String requireCanonicalBatchId(String batchId, String source) {
		String value = requireBatchId(batchId, source);
		if (value.length() != 36)
			throw new IllegalArgumentException(source + " requires a canonical UUID batch id.");
		UUID parsed;
		try {
			parsed = UUID.fromString(value);
		} catch (IllegalArgumentException malformed) {
			throw new IllegalArgumentException(source + " requires a canonical UUID batch id.", malformed);
		}
		if (!parsed.toString().equals(value))
			throw new IllegalArgumentException(source + " requires a lowercase canonical UUID batch id.");
		return value;
	}

	/**
	 * An index in [0, resultCount). Claims outside this range are ignored instead of throwing.
	 */
	static boolean isClaimIndex(int index, int resultCount) {
		return index >= 0 && index < resultCount;
	}

	/**
	 * One sword card with its own reveal seed and an open claimed flag. The field set matches what
	 * validateSwordBatch requires.
	 */
	private static CompoundNBT createSwordBatchResultTag(int index, SwordDefinition sword) {
		CompoundNBT tag = new CompoundNBT();
		tag.func_74768_a("index", index);
		tag.func_74778_a("result_id", sword.getId());
		tag.func_74778_a("display", sword.getDisplayName());
		tag.func_74778_a("rarity", sword.getRarity().getDisplayName());
		tag.func_74778_a("icon", sword.getIconItemPath());
		tag.func_74778_a("item_id", sword.getItemPath());
		tag.func_74780_a("chance_percent", sword.getChancePercent());
		tag.func_74772_a("seed", REVEAL_RANDOM.nextLong());
		tag.func_74757_a("claimed", false);
		return tag;
	}

	/**
	 * The outfit card's icon and item_id are both the chest piece path.
	 */
	private static CompoundNBT createOutfitBatchResultTag(int index, OutfitDefinition outfit) {
		CompoundNBT tag = new CompoundNBT();
		tag.func_74768_a("index", index);
		tag.func_74778_a("result_id", outfit.getId());
		tag.func_74778_a("display", outfit.getDisplayName());
		tag.func_74778_a("rarity", outfit.getRarity().getDisplayName());
		tag.func_74778_a("icon", outfit.getIconItemPath());
		tag.func_74778_a("item_id", outfit.getIconItemPath());
		tag.func_74780_a("chance_percent", outfit.getChancePercent());
		tag.func_74772_a("seed", REVEAL_RANDOM.nextLong());
		tag.func_74757_a("claimed", false);
		return tag;
	}

	/**
	 * The weapon card's item_id must later equal the definition's item path, which
	 * validateWeaponBatch checks.
	 */
	private static CompoundNBT createWeaponBatchResultTag(int index, WeaponDefinition weapon) {
		CompoundNBT tag = new CompoundNBT();
		tag.func_74768_a("index", index);
		tag.func_74778_a("result_id", weapon.getId());
		tag.func_74778_a("display", weapon.getDisplayName());
		tag.func_74778_a("rarity", weapon.getRarity().getDisplayName());
		tag.func_74778_a("icon", weapon.getIconItemPath());
		tag.func_74778_a("item_id", weapon.getItemPath());
		tag.func_74780_a("chance_percent", weapon.getChancePercent());
		tag.func_74772_a("seed", REVEAL_RANDOM.nextLong());
		tag.func_74757_a("claimed", false);
		return tag;
	}

	/**
	 * A clan card stores both clan-level and branch-level display, icon and chance fields.
	 * validateClanBatch requires all of them.
	 */
	private static CompoundNBT createClanBatchResultTag(int index, ClanDefinition clan, ClanBranchDefinition branch) {
		CompoundNBT tag = new CompoundNBT();
		tag.func_74768_a("index", index);
		tag.func_74778_a("result_id", clan.getId());
		tag.func_74778_a("branch_id", branch.getId());
		tag.func_74778_a("display", formatClanRollDisplay(clan, branch));
		tag.func_74778_a("clan_display", clan.getDisplayName());
		tag.func_74778_a("branch_display", branch.getDisplayName());
		tag.func_74778_a("rarity", clan.getRarity().getDisplayName());
		tag.func_74778_a("icon", clan.getIconItemPath());
		tag.func_74778_a("branch_icon", branch.getIconItemPath());
		tag.func_74780_a("chance_percent", clan.getChancePercent());
		tag.func_74780_a("branch_chance_percent", branch.getChancePercent());
		tag.func_74772_a("seed", REVEAL_RANDOM.nextLong());
		tag.func_74757_a("claimed", false);
		return tag;
	}

	/**
	 * The chance stored here is later compared against the definition by isSavedSageModeChance.
	 */
	private static CompoundNBT createSageModeBatchResultTag(int index, SageModeRollDefinition definition) {
		CompoundNBT tag = new CompoundNBT();
		tag.func_74768_a("index", index);
		tag.func_74778_a("result_id", definition.getId());
		tag.func_74778_a("display", definition.getDisplayName());
		tag.func_74778_a("rarity", definition.getRarity().getDisplayName());
		tag.func_74778_a("icon", definition.getIconItemPath());
		tag.func_74780_a("chance_percent", definition.getChancePercent());
		tag.func_74772_a("seed", REVEAL_RANDOM.nextLong());
		tag.func_74757_a("claimed", false);
		return tag;
	}

	/**
	 * The recombine reveal shows the generic unidentified DNA bottle as the result and the spent
	 * DNA as the source, with 100 percent chance and the cost as the source amount.
	 */
	private static void sendRecombineReveal(ServerPlayerEntity player, DnaDefinition dna, long seed) {
		CompoundNBT reveal = new CompoundNBT();
		reveal.func_74778_a("type", "dna_recombine");
		reveal.func_74778_a("result_id", dna.getId());
		reveal.func_74778_a("display", "Unidentified DNA");
		reveal.func_74778_a("source_display", dna.getDisplayName());
		reveal.func_74778_a("rarity", dna.getRarity().getDisplayName());
		reveal.func_74778_a("icon", "textures/items/iceeramendnabottlebase.png");
		reveal.func_74778_a("source_icon", dna.getIconItemPath());
		reveal.func_74780_a("chance_percent", 100.0D);
		reveal.func_74757_a("success", true);
		reveal.func_74772_a("seed", seed);
		reveal.func_74768_a("source_amount", DNA_RECOMBINE_COST);
		reveal.func_74768_a("duration_ticks", getRevealDurationTicks("dna_recombine"));
		reveal.func_218657_a("options", createDnaOptionsSnapshot());
		IceeMenuNetwork.sendRollReveal(player, reveal);
	}

	/**
	 * Injections get the long reveal. Every other type, including "dna_recombine" and "clan", gets
	 * the standard one.
	 */
	private static int getRevealDurationTicks(String type) {
		return "dna_injection".equals(type) ? DNA_INJECTION_REVEAL_DURATION_TICKS : REVEAL_DURATION_TICKS;
	}
	/**
	 * Reads the world's game time, which is the clock all completion and resend times are measured
	 * in. A player without a world throws.
	 */
	static long getGameTime(ServerPlayerEntity player) {
		if (player == null || player.field_70170_p == null)
			throw new IllegalArgumentException("Roll state timing requires a server player in a world.");
		return player.field_70170_p.func_82737_E();
	}

	// Weighted pick; falls back to the last entry when the needle lies past the summed chances.
	private static <T extends RollDefinition> T roll(List<T> table) {
		// For example, in the DNA table a needle of 70.0 passes the five elemental entries (62.0)
		// and stops at Boil, whose range ends at 85.75.
		double needle = RESULT_RANDOM.nextDouble() * TOTAL_PERCENT;
		double cursor = 0.0D;
		for (T entry : table) {
			cursor += entry.getChancePercent();
			if (needle < cursor)
				return entry;
		}
		return table.get(table.size() - 1);
	}

	private static SageModeRollDefinition rollSageModeDefinition() {
		// Draws from RESULT_RANDOM, the same generator as every other outcome.
		return selectSageModeDefinition(RESULT_RANDOM.nextDouble() * TOTAL_PERCENT);
	}

	/**
	 * For example, a percentile of 60 passes Imperfect Toad (35) and Snake (57) and returns
	 * Perfect Toad, whose range ends at 77. Input outside [0, 100) throws, and so does a
	 * percentile the table cannot reach.
	 */
	public static SageModeRollDefinition selectSageModeDefinition(double percentile) {
		if (Double.isNaN(percentile) || Double.isInfinite(percentile) || percentile < 0.0D || percentile >= TOTAL_PERCENT)
			throw new IllegalArgumentException("Sage Mode roll percentile must be finite and in [0, 100): " + percentile + ".");
		double cursor = 0.0D;
		for (SageModeRollDefinition definition : SAGE_MODES) {
			cursor += definition.getChancePercent();
			if (percentile < cursor)
				return definition;
		}
		throw new IllegalStateException("Canonical Sage Mode roll table did not resolve percentile " + percentile + ".");
	}
	/**
	 * Sums chances per rarity in fixed display order and skips rarities with no share. For DNA
	 * that gives Common 62, Uncommon 23.75, Rare 9, Legendary 4, Mythic 1 and Unique 0.25. A sum
	 * within tolerance of 100 is written as exactly 100.
	 */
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
			if (percent > PERCENT_EPSILON) {
				CompoundNBT tag = new CompoundNBT();
				tag.func_74778_a("rarity", rarity.getDisplayName());
				tag.func_74780_a("chance_percent", samePercent(percent, TOTAL_PERCENT) ? TOTAL_PERCENT : percent);
				tag.func_74778_a("contents", joinRarityContents(table, rarity));
				list.add(tag);
			}
		}
		return list;
	}
	/**
	 * Names in table order, separated by commas. After Senju it adds Yamato, so the regular clan
	 * table's mythic line reads "Uchiha, Senju, Yamato, Namikaze, Lee".
	 */
	private static String joinRarityContents(List<? extends RollDefinition> table, ShinobiRollRarity rarity) {
		StringBuilder contents = new StringBuilder();
		for (RollDefinition entry : table) {
			if (entry.getRarity() != rarity)
				continue;
			if (contents.length() > 0)
				contents.append(", ");
			contents.append(entry.getDisplayName());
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
	/**
	 * Searches the regular clans first and then the Rinnegan table, so path ids, which exist only
	 * there, also resolve.
	 */
	private static ClanDefinition getClanDefinition(String clanId) {
		if (clanId == null) {
			return null;
		}
		for (ClanDefinition clan : CLANS) {
			if (clan.getId().equals(clanId)) {
				return clan;
			}
		}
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
	/**
	 * Each outfit id may appear once, and the set of ids must equal the outfit armor library's
	 * set, so every library outfit can be rolled and no other.
	 */
	private static void validateOutfitTable() {
		Set<String> rolled = new HashSet<>();
		for (OutfitDefinition outfit : OUTFITS) {
			if (!rolled.add(outfit.getId()))
				throw new IllegalStateException("Halloween outfit roll table lists " + outfit.getId() + " twice.");
		}
		Set<String> library = new HashSet<>(ShinobiOutfitArmorItems.HALLOWEEN_OUTFITS);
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
	/**
	 * Each enum constant must appear exactly once, checked through the EnumSet and the size
	 * comparison. Each weapon's library tier must equal its roll rarity name.
	 */
	private static void validateWeaponTable() {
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
	/**
	 * A path without a namespace gets "iceeramen", so "samehada" looks up iceeramen:samehada. Both
	 * a null lookup result and air are rejected.
	 */
	static Item requireItem(String itemPath, String source) {
		if (itemPath == null || itemPath.isEmpty()) {
			throw new IllegalStateException(source + " is missing an item path.");
		}
		ResourceLocation id = itemPath.indexOf(':') >= 0 ? new ResourceLocation(itemPath) : new ResourceLocation("iceeramen", itemPath);
		Item item = ForgeRegistries.ITEMS.getValue(id);
		if (item == null || item == Items.field_190931_a) {
			throw new IllegalStateException(source + " references unknown item " + id + ".");
		}
		return item;
	}
	/**
	 * The table must list exactly these five ids in this order, and SageModeSystem must define
	 * exactly five. Each entry must hold the very same definition object and match its
	 * requirement's primary unlock and icon.
	 */
	private static void validateSageModeTable() {
		List<String> expectedOrder = Arrays.asList("sage_imperfect_toad", "sage_snake", "sage_perfect_toad", "sage_hashirama", "sage_dragon");
		if (SAGE_MODES.size() != expectedOrder.size() || SageModeSystem.definitions().size() != expectedOrder.size()) {
			throw new IllegalStateException("Canonical Sage Mode roll table must contain exactly five released definitions.");
		}
		Set<String> ids = new HashSet<>();
		for (int i = 0; i < SAGE_MODES.size(); i++) {
			SageModeRollDefinition rollDefinition = SAGE_MODES.get(i);
			String expectedId = expectedOrder.get(i);
			if (!expectedId.equals(rollDefinition.getId()))
				throw new IllegalStateException("Canonical Sage Mode roll table entry " + i + " must be " + expectedId + " but was " + rollDefinition.getId() + ".");
			if (!ids.add(rollDefinition.getId()))
				throw new IllegalStateException("Canonical Sage Mode roll table contains duplicate requirement " + rollDefinition.getId() + ".");
			SageModeSystem.Definition modeDefinition = SageModeSystem.requireDefinition(rollDefinition.getId());
			if (modeDefinition != rollDefinition.getModeDefinition() || !modeDefinition.getDisplayName().equals(rollDefinition.getDisplayName())
					|| !modeDefinition.getUnlockId().equals(rollDefinition.getUnlockId()))
				throw new IllegalStateException("Sage Mode roll definition " + rollDefinition.getId() + " drifted from SageModeSystem.");
			JutsuRequirement requirement = JutsuRequirementRegistry.get(rollDefinition.getId());
			if (requirement == null || !modeDefinition.getUnlockId().equals(requirement.getPrimaryUnlock())
					|| !rollDefinition.getIconItemPath().equals(requirement.getIconTexturePath()))
				throw new IllegalStateException("Sage Mode roll definition " + rollDefinition.getId() + " does not match its canonical live requirement unlock/icon.");
		}
	}
	/**
	 * Checks each entry and then the total. For example, a table adding up to 99.75 fails with a
	 * message showing "99.7500%".
	 */
	private static void validateTable(String name, List<? extends RollDefinition> table) {
		if (table == null || table.isEmpty()) {
			throw new IllegalStateException("Invalid " + name + " roll table: table cannot be empty.");
		}
		double total = 0.0D;
		for (RollDefinition entry : table) {
			validateRollEntry(name, entry);
			total += entry.getChancePercent();
		}
		if (!samePercent(total, TOTAL_PERCENT)) {
			throw new IllegalStateException("Invalid " + name + " roll table: " + formatPercent(total) + ", expected " + formatPercent(TOTAL_PERCENT) + ".");
		}
	}
	/**
	 * Only icons that look like texture paths are checked against resources, so item-path icons
	 * such as sword and outfit ids pass without a lookup.
	 */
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
		if (Double.isNaN(chancePercent) || Double.isInfinite(chancePercent) || chancePercent <= 0.0D) {
			throw new IllegalStateException(tableName + " roll " + entry.getId() + " has invalid chance percent " + chancePercent + ".");
		}
		String iconPath = requireNonEmpty(entry.getIconItemPath(), tableName + " roll " + entry.getId() + " icon");
		if (isTextureIconPath(iconPath)) {
			validateTextureIconResource(tableName + " roll " + entry.getId(), iconPath);
		}
	}
	/**
	 * Returns the trimmed value. Blank values throw, using the given label in the message.
	 */
	private static String requireNonEmpty(String value, String source) {
		if (value == null || value.trim().isEmpty()) {
			throw new IllegalStateException(source + " cannot be empty.");
		}
		return value.trim();
	}
	/**
	 * Lowercases with Locale.ROOT and turns spaces and hyphens into underscores. For example, "
	 * Red-Hair " becomes "red_hair".
	 */
	private static String normalizeId(String value) {
		return value == null ? "" : value.trim().toLowerCase(Locale.ROOT).replace(' ', '_').replace('-', '_');
	}
	/**
	 * Accepts paths that start with "textures/" and namespaced ones containing ":textures/".
	 */
	private static boolean isTextureIconPath(String iconPath) {
		if (iconPath == null)
			return false;
		String normalized = iconPath.trim();
		return normalized.startsWith("textures/") || normalized.contains(":textures/");
	}
	/**
	 * Maps the icon to a classpath resource, so "textures/items/clansymbolnara.png" is looked up
	 * as "assets/iceeramen/textures/items/clansymbolnara.png". It falls back to the system class
	 * loader when this class has none.
	 */
	private static void validateTextureIconResource(String source, String iconPath) {
		ResourceLocation texture = iconPath.indexOf(':') >= 0 ? new ResourceLocation(iconPath) : new ResourceLocation("iceeramen", iconPath);
		String resourcePath = "assets/" + texture.func_110624_b() + "/" + texture.func_110623_a();
		ClassLoader loader = ShinobiRollService.class.getClassLoader();
		if ((loader == null ? ClassLoader.getSystemResource(resourcePath) : loader.getResource(resourcePath)) == null) {
			throw new IllegalStateException(source + " references missing texture icon " + texture + ".");
		}
	}
	/**
	 * Two percents are equal when they differ by at most PERCENT_EPSILON.
	 */
	private static boolean samePercent(double left, double right) {
		return Math.abs(left - right) <= PERCENT_EPSILON;
	}

	private static String formatPercent(double percent) {
		return String.format(Locale.ROOT, "%.4f%%", percent);
	}

	/**
	 * A branch whose name equals the clan's name is shown as just the clan, for example "Nara".
	 * Otherwise both names are joined, as in "Uzumaki - Naruto".
	 */
	private static String formatClanRollDisplay(ClanDefinition clan, ClanBranchDefinition branch) {
		if (clan == null) {
			throw new IllegalArgumentException("Cannot format a null clan roll.");
		}
		if (branch == null || branch.getDisplayName().equals(clan.getDisplayName())) {
			return clan.getDisplayName();
		}
		return clan.getDisplayName() + " - " + branch.getDisplayName();
	}

	/**
	 * Creates every branch as COMMON. The enclosing ClanDefinition constructor replaces that with
	 * the clan's rarity.
	 */
	private static ClanBranchDefinition branch(String id, String displayName, double chancePercent, String unlockId, String iconItemPath) {
		return new ClanBranchDefinition(id, displayName, chancePercent, unlockId, iconItemPath);
	}

	/**
	 * Common base for every roll table entry. It holds the fields the weighted picker, the odds
	 * snapshot, the validation and the reveal packets read, and toOptionTag gives the client form
	 * that subclasses extend.
	 */
	public static abstract class RollDefinition {

		private final String id;
		private final String displayName;
		private final ShinobiRollRarity rarity;
		private final double chancePercent;
		private final String unlockId;
		private final String iconItemPath;

		/**
		 * Only the icon path is normalized, turning null into "". The id, display name and chance
		 * are checked by validateRollEntry during static initialization.
		 */
		private RollDefinition(String id, String displayName, ShinobiRollRarity rarity, double chancePercent, String unlockId, String iconItemPath) {
			this.id = id;
			this.displayName = displayName;
			this.rarity = rarity;
			this.chancePercent = chancePercent;
			this.unlockId = unlockId;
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
		 * Subclasses call this first and then add their own keys, such as item_id or the nested
		 * branches list.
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

	/**
	 * A clan together with its branch table. Rolling a clan result picks the clan from a clan
	 * table and then a branch from this list.
	 */
	public static final class ClanDefinition extends RollDefinition {

		private final List<ClanBranchDefinition> branches;

		/**
		 * With no branches, it synthesizes one branch that mirrors the clan at 100 percent; this
		 * is how Rinnegan path entries get a branch. Otherwise each branch takes the clan's
		 * rarity.
		 */
		private ClanDefinition(String id, String displayName, ShinobiRollRarity rarity, double chancePercent, String unlockId, String iconItemPath, ClanBranchDefinition... branches) {
			super(id, displayName, rarity, chancePercent, unlockId, iconItemPath);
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

		/**
		 * Uses the same weighted picker as the tables. For Uzumaki, a needle below 75 gives Red
		 * Hair and anything from 75 up gives Naruto.
		 */
		public ClanBranchDefinition rollBranch() {
			return roll(branches);
		}

		/**
		 * Exact id match, and a null id gives null. Callers decide whether a miss returns false or
		 * throws.
		 */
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

		/**
		 * Nests every branch's option tag under "branches", so the client can show branch odds
		 * inside each clan.
		 */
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
}

package net.mcreator.iceeramen.systems.progression;

import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import net.mcreator.iceeramen.systems.jutsu.SageModeSystem;
import net.minecraft.nbt.CompoundNBT;

public final class ShinobiRollService {
	public static final double TOTAL_PERCENT = 100.0D;
	/**
	 * Four mythic clans at 0.25 each make up this 1.0 tier total.
	 */
	public static final double MYTHIC_CLAN_TIER_CHANCE_PERCENT = 1.0D;
	private static final double MYTHIC_CLAN_CHANCE_PERCENT = 0.25D;
	/**
	 * The CLANS table repeats these per-clan chances as literals rather than using the constants,
	 * so a change on either side has to be made on both.
	 */
	private static final double COMMON_CLAN_CHANCE_PERCENT = 15.36855D;
	private static final double UNCOMMON_CLAN_CHANCE_PERCENT = 12.1529D;
	private static final double RARE_CLAN_CHANCE_PERCENT = 3.36D;
	/**
	 * 4/3; the three epic clans at this value total 4.0 percent.
	 */
	private static final double EPIC_CLAN_CHANCE_PERCENT = 1.3333333333333333D;
	private static final double RINNEGAN_PATH_CHANCE_PERCENT = 0.01D;
	/**
	 * At 20 ticks per second, 70 is 3.5 s, 120 is 6 s and 24 is 1.2 s; the finalize buffers add
	 * 1.4 s and 0.3 s.
	 */
	public static final int REVEAL_DURATION_TICKS = 70;
	public static final int DNA_INJECTION_REVEAL_DURATION_TICKS = 120;
	public static final int SHOP_DNA_IDENTIFY_REVEAL_DURATION_TICKS = 24;
	public static final int REVEAL_FINALIZE_BUFFER_TICKS = 28;
	public static final int SHOP_DNA_IDENTIFY_FINALIZE_BUFFER_TICKS = 6;
	public static final int DNA_RECOMBINE_COST = 10;
	public static final int MAX_CLAN_BATCH = 20;
	public static final int MAX_SWORD_BATCH = 20;
	public static final int MAX_SAGE_MODE_BATCH_SIZE = 20;
	public static final int MAX_OUTFIT_BATCH = 20;
	public static final String REVEAL_TYPE_OUTFIT_BATCH = "outfit_batch";
	public static final int MAX_WEAPON_BATCH = 20;
	public static final String REVEAL_TYPE_WEAPON_BATCH = "halloween_weapon_batch";
	public static final String REVEAL_TYPE_SAGE_MODE_BATCH = "sage_mode_batch";
	public static final String CLAN_BATCH_SOURCE_SINGLEPLAYER_AUTO = "singleplayer_auto";
	/**
	 * These strings are NBT keys; renaming one means anything already stored under the old name is
	 * no longer found. The weapon key keeps its halloween prefix though the constant name drops
	 * it.
	 */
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
	 * 99 is the NBT wildcard that matches any numeric tag type in contains checks.
	 */
	private static final int TAG_ANY_NUMERIC = 99;
	private static final int TAG_STRING = 8;
	private static final int TAG_LIST = 9;
	private static final int TAG_COMPOUND = 10;
	/**
	 * 100 ticks is 5 seconds at 20 ticks per second.
	 */
	private static final long CLAN_BATCH_RESEND_TICKS = 100L;
	private static final long SWORD_BATCH_RESEND_TICKS = 100L;
	private static final long SAGE_MODE_BATCH_RESEND_TICKS = 100L;
	private static final long OUTFIT_BATCH_RESEND_TICKS = 100L;
	private static final long WEAPON_BATCH_RESEND_TICKS = 100L;
	/**
	 * Values such as 100/7 and 4/3 do not add up to exactly 100 in double arithmetic, so sums of
	 * chances need a margin like this rather than an exact comparison.
	 */
	private static final double PERCENT_EPSILON = 0.0001D;
	/**
	 * Every icon path in the tables starts with textures/; the marker covers the namespaced form
	 * with a namespace before :textures/.
	 */
	private static final String TEXTURE_ICON_PREFIX = "textures/";
	private static final String NAMESPACED_TEXTURE_ICON_MARKER = ":textures/";
	/**
	 * 100/7, so the seven swords share the whole 100 percent equally.
	 */
	private static final double SWORD_CHANCE_PERCENT = 14.285714285714286D;
	/**
	 * Two separate generators: draws from REVEAL_RANDOM never advance RESULT_RANDOM.
	 */
	private static final SecureRandom RESULT_RANDOM = new SecureRandom();
	private static final SecureRandom REVEAL_RANDOM = new SecureRandom();
	
	/**
	 * Five natures at 20 each make 100.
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
	 * DNA chances add up to 100: five basic natures at 12.4 give 62, Boil 23.75, Lava and Ice 9,
	 * Scorch and Magnet 4, Dust and Storm 1, Explosion 0.25.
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
	 * Clan chances add up to 100: four commons at 15.36855 give 61.4742, two uncommons 24.3058,
	 * two rares 6.72, three epics 4.0, Uzumaki plus Tsuchigumo 2.5, four mythics 1.0. Branch
	 * chances inside each clan add up to 100 on their own (75+25, 40+20+20+20, 50+50).
	 */
	private static final List<ClanDefinition> CLANS = Collections.unmodifiableList(Arrays.asList(
			new ClanDefinition("nara", "Nara", ShinobiRollRarity.COMMON, 15.36855D, "iceeramen:nara",
					"textures/items/clansymbolnara.png",
					new ClanBranchDefinition[]{branch("nara", "Nara", 100.0D, "iceeramen:nara",
							"textures/items/clansymbolnara.png")}),
			new ClanDefinition("aburame", "Aburame", ShinobiRollRarity.COMMON, 15.36855D, "iceeramen:aburame",
					"textures/items/clansymbolaburame.png",
					new ClanBranchDefinition[]{branch("shino", "Aburame", 100.0D, "iceeramen:shino_aburame",
							"textures/items/clansymbolaburame.png")}),
			new ClanDefinition("iburi", "Iburi", ShinobiRollRarity.COMMON, 15.36855D, "iceeramen:iburi",
					"textures/items/iburiclanitem.png",
					new ClanBranchDefinition[]{branch("iburi", "Iburi", 100.0D, "iceeramen:iburi",
							"textures/items/iburiclanitem.png")}),
			new ClanDefinition("akimichi", "Akimichi", ShinobiRollRarity.EPIC, 1.3333333333333333D, "iceeramen:akimichi",
					"textures/jutsu/akimichi/clan_emblem.png",
					new ClanBranchDefinition[]{branch("akimichi", "Akimichi", 100.0D, "iceeramen:akimichi",
							"textures/jutsu/akimichi/clan_emblem.png")}),
			new ClanDefinition("kaguya", "Kaguya", ShinobiRollRarity.UNCOMMON, 12.1529D, "iceeramen:kaguya",
					"textures/items/clansymbolkaguya.png",
					new ClanBranchDefinition[]{branch("kaguya", "Kaguya", 100.0D, "iceeramen:kaguya",
							"textures/items/clansymbolkaguya.png")}),
			new ClanDefinition("uzumaki", "Uzumaki", ShinobiRollRarity.LEGENDARY, 0.8108D, "iceeramen:uzumaki",
					"textures/items/clansymboluzumaki.png",
					new ClanBranchDefinition[]{branch("red_hair", "Red Hair", 75.0D, "iceeramen:red_hair_uzu",
							"textures/items/clansymboluzumaki.png"),
					branch("rasengan", "Naruto", 25.0D, "iceeramen:naruto_uzumaki",
							"textures/items/clansymboluzumaki.png")}),
			new ClanDefinition("hyuga", "Hyuga", ShinobiRollRarity.RARE, 3.36D, "iceeramen:hyuga",
					"textures/items/clansymbolhyuga.png",
					new ClanBranchDefinition[]{branch("hyuga", "Hyuga", 100.0D, "iceeramen:hyuga",
							"textures/items/clansymbolhyuga.png")}),
			new ClanDefinition("tsuchigumo", "Tsuchigumo", ShinobiRollRarity.LEGENDARY, 1.6892D, "iceeramen:tsuchigumo",
					"textures/jutsu/tsuchigumo/clan_emblem.png",
					new ClanBranchDefinition[]{branch("tsuchigumo", "Tsuchigumo", 100.0D, "iceeramen:fury_unlock",
							"textures/jutsu/tsuchigumo/clan_emblem.png")}),
			new ClanDefinition("uchiha", "Uchiha", ShinobiRollRarity.MYTHIC, 0.25D, "iceeramen:uchiha",
					"textures/items/clansymboluchiha.png",
					new ClanBranchDefinition[]{branch("sasuke", "Sasuke", 40.0D, "iceeramen:sasuke_uchiha",
							"textures/items/clansymboluchiha.png"),
					branch("itachi", "Itachi", 20.0D, "iceeramen:itachi_uchiha",
							"textures/items/clansymboluchiha.png"),
					branch("obito", "Obito", 20.0D, "iceeramen:uchiha_obito_branch",
							"textures/items/clansymboluchiha.png"),
					branch("kakashi", "Kakashi", 20.0D, "iceeramen:uchiha_kakashi_branch",
							"textures/items/clansymboluchiha.png")}),
			new ClanDefinition("senju", "Senju", ShinobiRollRarity.MYTHIC, 0.25D, "iceeramen:senju",
					"textures/items/clansymbolsenju.png",
					new ClanBranchDefinition[]{branch("wood", "Yamato", 50.0D, "iceeramen:senju_wood_branch",
							"textures/items/clansymbolsenju.png"),
					branch("hashirama_wood", "Hashirama Senju", 50.0D, "iceeramen:senju_hashirama_wood_branch",
							"textures/items/clansymbolsenju.png")}),
			new ClanDefinition("namikaze", "Namikaze", ShinobiRollRarity.MYTHIC, 0.25D, "iceeramen:namikaze",
					"textures/jutsu/namikaze/clan_emblem.png",
					new ClanBranchDefinition[]{branch("namikaze", "Namikaze", 100.0D, "iceeramen:namikaze_teleportation_seal_unlock",
							"textures/jutsu/namikaze/clan_emblem.png")}),
			new ClanDefinition("sai", "Sai", ShinobiRollRarity.EPIC, 1.3333333333333333D, "iceeramen:sai",
					"textures/jutsu/sai/clan_emblem.png",
					new ClanBranchDefinition[]{branch("sai", "Sai", 100.0D, "iceeramen:sai",
							"textures/jutsu/sai/clan_emblem.png")}),
			new ClanDefinition("kurenai", "Kurenai", ShinobiRollRarity.UNCOMMON, 12.1529D, "iceeramen:kurenai_clan",
					"textures/jutsu/kurenai/clan_emblem.png",
					new ClanBranchDefinition[]{branch("kurenai", "Kurenai", 100.0D, "iceeramen:kurenai_clan",
							"textures/jutsu/kurenai/clan_emblem.png")}),
			new ClanDefinition("inuzuka", "Inuzuka", ShinobiRollRarity.RARE, 3.36D, "iceeramen:inuzuka_clan",
					"textures/jutsu/inuzuka/clan_emblem.png",
					new ClanBranchDefinition[]{branch("inuzuka", "Inuzuka", 100.0D, "iceeramen:inuzuka_clan",
							"textures/jutsu/inuzuka/clan_emblem.png")}),
			new ClanDefinition("lee", "Lee", ShinobiRollRarity.MYTHIC, 0.25D, "iceeramen:lee_clan",
					"textures/jutsu/lee/clan_emblem.png",
					new ClanBranchDefinition[]{branch("lee", "Lee", 100.0D, "iceeramen:lee_clan",
							"textures/jutsu/lee/clan_emblem.png")}),
			new ClanDefinition("tenten", "Tenten", ShinobiRollRarity.COMMON, 15.36855D, "iceeramen:tenten_clan",
					"textures/jutsu/tenten/clan_emblem.png",
					new ClanBranchDefinition[]{branch("tenten", "Tenten", 100.0D, "iceeramen:tenten_clan",
							"textures/jutsu/tenten/clan_emblem.png")}),
			new ClanDefinition("tayuya", "Tayuya", ShinobiRollRarity.EPIC, 1.3333333333333333D, "iceeramen:tayuya_clan",
					"textures/jutsu/tayuya/clan_emblem.png",
					new ClanBranchDefinition[]{branch("tayuya", "Tayuya", 100.0D, "iceeramen:tayuya_clan",
							"textures/jutsu/tayuya/clan_emblem.png")})
	));
	
	/**
	 * Static fields initialise in textual order, so anything createRinneganClanTable reads from
	 * this class must be declared above this line or it will still be null.
	 */
	private static final List<ClanDefinition> RINNEGAN_CLANS = createRinneganClanTable();
	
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
	 * Chances add up to 100 (35+22+20+15+8). Each id, name and unlock comes from SageModeSystem.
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
	 * Outfit chances add up to 100: three commons 38.75, three uncommons 34.25, then 12, 8, 5 and
	 * 2 for the rare, epic, legendary and mythic pairs.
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
	
	public static final class NatureDefinition extends RollDefinition {
		private final List<String> extraUnlocks;
		
		private NatureDefinition(String id, String displayName, double chancePercent, String unlockId,
				List<String> extraUnlocks, String iconItemPath) {
			// Natures are always COMMON; only the chance differs between them.
			super(id, displayName, ShinobiRollRarity.COMMON, chancePercent, unlockId, iconItemPath);
			// Wraps the given list as a read-only view rather than copying it; null becomes an
			// empty list.
			this.extraUnlocks = extraUnlocks == null ? Collections.<String>emptyList()
					: Collections.unmodifiableList(extraUnlocks);
		}
		
		public List<String> getExtraUnlocks() {
			return extraUnlocks;
		}
	}
	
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
	
	public static final class SwordDefinition extends RollDefinition {
		private final String itemPath;
		
		private SwordDefinition(String id, String displayName, double chancePercent, String itemPath) {
			// Swords unlock nothing and use itemPath as their icon; the stored itemPath becomes ""
			// when null, while the parent receives the value as given.
			super(id, displayName, ShinobiRollRarity.LEGENDARY, chancePercent, "", itemPath);
			this.itemPath = itemPath == null ? "" : itemPath;
		}
		
		public String getItemPath() {
			return itemPath;
		}
		
		@Override
		protected CompoundNBT toOptionTag() {
			CompoundNBT tag = super.toOptionTag();
			// Sword options extend the base option tag with item_id holding itemPath.
			tag.func_74778_a("item_id", itemPath);
			return tag;
		}
		
	}
	
	public static final class OutfitDefinition extends RollDefinition {
		private OutfitDefinition(String outfitId, String displayName, ShinobiRollRarity rarity, double chancePercent) {
			// The chest piece doubles as the icon, e.g. outfit_halloween_witch_kage gives
			// outfit_halloween_witch_kage_chest.
			super(outfitId, displayName, rarity, chancePercent, "", outfitId + "_chest");
		}
		
		/**
		 * Builds a new fixed-size list on each call, ordered hat, chest, pants.
		 */
		public List<String> getPieceItemPaths() {
			return Arrays.asList(getId() + "_hat", getId() + "_chest", getId() + "_pants");
		}
		
		@Override
		protected CompoundNBT toOptionTag() {
			CompoundNBT tag = super.toOptionTag();
			// item_id repeats the icon path, so an outfit option points at its chest piece.
			tag.func_74778_a("item_id", getIconItemPath());
			return tag;
		}
		
	}
	
	public static final class SageModeRollDefinition extends RollDefinition {
		private final SageModeSystem.Definition modeDefinition;
		
		private SageModeRollDefinition(String requirementId, ShinobiRollRarity rarity, double chancePercent,
				String iconItemPath) {
			// This runs while SAGE_MODES is built during class initialisation, so whatever
			// requireDefinition does with an unknown id happens on first use of this class.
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
	
	public static final class ClanBranchDefinition extends RollDefinition {
		private ClanBranchDefinition(String id, String displayName, double chancePercent, String unlockId,
				String iconItemPath) {
			// Branches default to COMMON; withRarity gives a branch another rarity.
			this(id, displayName, ShinobiRollRarity.COMMON, chancePercent, unlockId, iconItemPath);
		}
		
		private ClanBranchDefinition(String id, String displayName, ShinobiRollRarity rarity, double chancePercent,
				String unlockId, String iconItemPath) {
			super(id, displayName, rarity, chancePercent, unlockId, iconItemPath);
		}
		
		private ClanBranchDefinition withRarity(ShinobiRollRarity rarity) {
			// Returns the same instance when the rarity already matches, otherwise a copy with
			// every other field unchanged.
			if (getRarity() == rarity) {
				return this;
			}
			
			return new ClanBranchDefinition(getId(), getDisplayName(), rarity, getChancePercent(), getUnlockId(),
					getIconItemPath());
		}
	}
}

package net.mcreator.iceeramen.gui.scroll.hub;

import java.util.Locale;

import net.mcreator.iceeramen.client.render.village.VillageIndicatorClientState;
import net.mcreator.iceeramen.gui.scroll.hub.pages.TreePage;
import net.mcreator.iceeramen.gui.scroll.hub.pages.VaultPage;
import net.mcreator.iceeramen.systems.integration.VillageIndicatorProjection;
import net.mcreator.iceeramen.systems.progression.IceeMenuClientState;
import net.minecraft.client.Minecraft;
import net.minecraft.nbt.CompoundNBT;
import net.minecraftforge.common.util.Constants;

/**
 * A per-page data reader. Pages hold no state and read the live snapshot on
 * demand. The accessors here collect what the pages keep asking for.
 */
public final class HubData {
	public String name = "";
	public String rankLine = "";
	public String villageIcon;
	public int level = 1;
	public long xp;
	public long maxXp = 1;
	public int masteryRank;
	public long masteryXp;
	public long masteryMaxXp = 1;
	public int xpBoostSeconds;
	public long ryo;
	public long cc;

	public static HubData read() {
		HubData d = new HubData();
		Minecraft mc = Minecraft.func_71410_x();
		d.name = mc.field_71439_g != null ? mc.field_71439_g.func_146103_bH().getName() : "";
		if (!IceeMenuClientState.hasSnapshot()) {
			d.rankLine = "SYNCING";
			return d;
		}
		// Without a snapshot the defaults above stay, and rankLine reads "SYNCING".
		d.level = (int) num("level", 1);
		d.xp = (long) num("experience", 0);
		// Floored at 1, so maxXp and masteryMaxXp are never zero or negative.
		d.maxXp = Math.max(1, (long) num("max_experience", 100));
		d.masteryRank = Math.max(0, (int) num("mastery_rank", 0));
		d.masteryXp = Math.max(0L, (long) num("mastery_xp", 0));
		d.masteryMaxXp = Math.max(1, (long) num("mastery_max_xp", 1));
		// Age the remaining boost time by the local wall-clock since the last sync,
		// clamped at zero so client clock jitter can never extend it.
		CompoundNBT missions = IceeMenuClientState.getMissions();
		d.xpBoostSeconds = xpBoostSeconds(missions);
		CompoundNBT currency = IceeMenuClientState.getCurrency();
		d.cc = Math.max(0, currency.func_74762_e("cc"));
		d.ryo = Math.max(0, currency.func_74763_f("ryo"));
		String village = village();
		// No village or Waterfall gives no icon. Any other name maps to a lower-case path, e.g.
		// "Mist" gives .../village_icons/mist.png.
		d.villageIcon = (village.isEmpty() || "waterfall".equalsIgnoreCase(village)) ? null
				: "iceeramen:textures/gui/village_icons/" + village.toLowerCase(Locale.ROOT) + ".png";
		String rank = rank();
		// E.g. rank "GENIN" and village "Mist" give "GENIN · HIDDEN MIST".
		d.rankLine = (rank.isEmpty() ? "" : rank + " · ") + (village.isEmpty() ? "NO VILLAGE" : "HIDDEN " + village.toUpperCase(Locale.ROOT));
		return d;
	}

	/** Seconds of XP Boost left, aged by the local clock since the last sync
	 * (clamped at zero so jitter cannot extend it). */
	static int xpBoostSeconds(CompoundNBT missions) {
		if (!missions.func_74764_b("xp_boost_remaining_seconds")) {
			return 0;
		}
		// Whole seconds since the last sync. E.g. 120 s remaining, synced 45.5 s ago: aged 45,
		// result 75. Once expired, the result stays at 0.
		long aged = (System.currentTimeMillis() - IceeMenuClientState.getLastUpdatedMs()) / 1000L;
		return (int) Math.max(0, missions.func_74762_e("xp_boost_remaining_seconds") - aged);
	}

	/** The player's village: chronicle identity (title-cased), else the
	 * missions/travel readback, else the village projection they stand in or
	 * near (title-cased). */
	public static String village() {
		String v = IceeMenuClientState.getStory().func_74775_l("chronicle").func_74779_i("village");
		if (v != null && !v.isEmpty()) {
			// Title-cases the name, e.g. "MIST" gives "Mist". charAt(0) is safe because the value
			// is non-empty here.
			String n = v.toLowerCase(Locale.ROOT);
			return Character.toUpperCase(n.charAt(0)) + n.substring(1);
		}
		v = IceeMenuClientState.getMissions().func_74779_i("player_village");
		if (v == null || v.isEmpty()) {
			// Fast travel is consulted only when the missions readback is empty.
			v = IceeMenuClientState.getFastTravel().func_74779_i("player_village");
		}
		// The village projection is the last resort after both readbacks.
		if (v == null || v.isEmpty()) {
			Minecraft mc = Minecraft.func_71410_x();
			VillageIndicatorProjection p = mc.field_71439_g == null ? null : VillageIndicatorClientState.resolve(mc.field_71439_g);
			if (p != null && p != VillageIndicatorProjection.NONE) {
				String n = p.name().toLowerCase(Locale.ROOT);
				// The projection's enum name is title-cased the same way, e.g. "MIST" gives
				// "Mist".
				v = Character.toUpperCase(n.charAt(0)) + n.substring(1);
			}
		}
		// Never null. Empty means no village is known.
		return v == null ? "" : v;
	}

	public static String rank() {
		CompoundNBT story = IceeMenuClientState.getStory();
		String r = story.func_74779_i("story_rank_label");
		if (r == null || r.isEmpty()) {
			// Used only when there is no label. Underscores become spaces, e.g. "special_jonin"
			// gives "SPECIAL JONIN" after upper-casing.
			r = story.func_74779_i("story_rank").replace('_', ' ');
		}
		if (r == null || r.isEmpty()) {
			r = "Academy Student";
		}
		return r.toUpperCase(Locale.ROOT);
	}

	// --------------------------------------------------------------------
	// Section badge counts.
	// --------------------------------------------------------------------

	/** The nav badge for a top-level section; 0 renders no pill. */
	public static int sectionBadge(HubSection s) {
		if (!IceeMenuClientState.hasSnapshot()) {
			return 0;
		}
		switch (s) {
			case SHINOBI:
				// The profile's unspent skill points (SP).
				return Math.max(0, (int) num("SP", 0));
			case JUTSU:
				return jutsuBadge();
			case TREASURY:
				// Available and pending engagement rewards plus the items in the vault stash.
				CompoundNBT counts = IceeMenuClientState.getEngagementRewards().func_74775_l("counts");
				// Each term is clamped on its own, so a negative count cannot cancel the others.
				return Math.max(0, counts.func_74762_e("available"))
						+ Math.max(0, counts.func_74762_e("pending"))
						+ VaultPage.stash().size();
			default:
				return 0;
		}
	}

	/** Techniques the available jutsu points could learn right now. Recomputed
	 * only when the snapshot's sync stamp changes, since the badge is read
	 * every frame. */
	private static int jutsuBadge = -1;
	private static long jutsuBadgeAt = -1;

	private static int jutsuBadge() {
		long at = IceeMenuClientState.getLastUpdatedMs();
		// The -1 sentinel forces the first computation. After that, only a new sync stamp
		// recomputes.
		if (jutsuBadge < 0 || at != jutsuBadgeAt) {
			jutsuBadge = TreePage.learnableNow(
					Math.max(0, (int) num("jutsu_points_available", 0)));
			jutsuBadgeAt = at;
		}
		return jutsuBadge;
	}

	// Pages call snapshot()/num() many times per frame and each snapshot copy is
	// a full copy, so serve one copy per server-sync stamp.
	private static CompoundNBT cached;
	private static long cachedAt = -1;

	/** The cached live-snapshot copy, for page reads outside num()'s scalar path. */
	public static CompoundNBT snapshot() {
		long at = IceeMenuClientState.getLastUpdatedMs();
		// Every caller shares this one copy until the stamp changes, so changing it changes what
		// later reads in the same sync see.
		if (cached == null || at != cachedAt) {
			cached = IceeMenuClientState.getSnapshotCopy();
			cachedAt = at;
		}
		return cached;
	}

	/** Reads any numeric tag (int/long/double) the snapshot may carry. */
	public static double num(String key, double fallback) {
		CompoundNBT snap = snapshot();
		// Any numeric tag type matches, and is read as a double. Absent or non-numeric keys give
		// the fallback.
		return snap.func_150297_b(key, Constants.NBT.TAG_ANY_NUMERIC) ? snap.func_74769_h(key) : fallback;
	}

	public static String fmt(long n) {
		return String.format(Locale.ROOT, "%,d", n);
	}

	public static String clock(int seconds) {
		int h = seconds / 3600;
		int m = (seconds / 60) % 60;
		int s = seconds % 60;
		// E.g. 3725 gives "1:02:05", and 125 gives "2:05".
		return h > 0 ? String.format(Locale.ROOT, "%d:%02d:%02d", h, m, s)
				: String.format(Locale.ROOT, "%d:%02d", m, s);
	}

	private HubData() {
	}

	/** Reads a uuid tag as text, whether it arrived as int-array or string. */
	public static String uuidOf(CompoundNBT tag, String key) {
		if (tag == null || key == null) {
			return "";
		}
		// An int-array UUID is turned into canonical UUID text. Otherwise the tag is read as a
		// string.
		return tag.func_186855_b(key) ? tag.func_186857_a(key).toString() : tag.func_74779_i(key);
	}
}

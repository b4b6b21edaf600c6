package net.mcreator.iceeramen.gui.scroll.roll;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.mcreator.iceeramen.systems.items.StoryOutfitSets;
import net.mcreator.iceeramen.systems.progression.IceeMenuClientState;
import net.mcreator.iceeramen.systems.progression.StorySealService;
import net.minecraft.client.Minecraft;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.nbt.ListNBT;
import net.minecraft.util.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Small shared reads for the story-seal arts: texture presence (probed & cached), the DNA arc
 * ledger (credits), and the chronicle wardrobe (arc names).
 */
@OnlyIn(Dist.CLIENT)
public final class StorySealClient {

	private static final long RESOURCE_RECHECK_MS = 10_000L;
	/**
	 * Each value is {1 if present else 0, time of probe in ms}. Misses are cached too, and entries
	 * are never removed, so a texture that appears later is picked up within RESOURCE_RECHECK_MS.
	 */
	private static final Map<String, long[]> EXISTS = new HashMap<>();

	private StorySealClient() {
	}

	/**
	 * Asks the resource manager at most once per 10 s per path. A lookup that throws counts as
	 * absent and is cached like any miss.
	 */
	public static boolean exists(String generatedTexturePath) {
		long now = System.currentTimeMillis();
		long[] c = EXISTS.get(generatedTexturePath);
		if (c != null && now - c[1] < RESOURCE_RECHECK_MS)
			return c[0] != 0L;
		boolean ok;
		try {
			ok = Minecraft.func_71410_x().func_195551_G()
					.func_219533_b(new ResourceLocation(generatedTexturePath));
		} catch (RuntimeException e) {
			ok = false;
		}
		EXISTS.put(generatedTexturePath, new long[] { ok ? 1L : 0L, now });
		return ok;
	}

	/** Seal credits for an arc (0 when the arc is null or has no entry). */
	public static int credits(String arc) {
		return arc == null ? 0 : IceeMenuClientState.getDna().func_74775_l("story_seal_credits").func_74762_e(arc);
	}

	/** Total seal credits across all arcs, ignoring negative entries. */
	public static int totalCredits() {
		int n = 0;
		CompoundNBT ledger = IceeMenuClientState.getDna().func_74775_l("story_seal_credits");
		for (String arc : ledger.func_150296_c())
			n += Math.max(0, ledger.func_74762_e(arc));
		return n;
	}

	/** Authored arcs that currently have at least one seal available, in pool order. */
	public static List<String> arcsWithSeals() {
		List<String> out = new ArrayList<>();
		for (String arc : StoryOutfitSets.arcs())
			if (credits(arc) > 0)
				out.add(arc);
		return out;
	}

	/**
	 * Returns the stored piece strings in stored order. The result is an empty list when the DNA
	 * tag has no such list.
	 */
	public static List<String> pieces() {
		List<String> out = new ArrayList<>();
		ListNBT list = IceeMenuClientState.getDna()
				.func_150295_c("story_outfit_pieces", net.minecraftforge.common.util.Constants.NBT.TAG_STRING);
		for (int i = 0; i < list.size(); i++)
			out.add(list.func_150307_f(i));
		return out;
	}

	/** The full wardrobe entry for an arc — empty tag when absent. */
	public static CompoundNBT arcEntry(String arc) {
		ListNBT wardrobe = IceeMenuClientState.getStory().func_74775_l("chronicle")
				.func_150295_c("wardrobe", net.minecraftforge.common.util.Constants.NBT.TAG_COMPOUND);
		for (int i = 0; i < wardrobe.size(); i++)
			if (wardrobe.func_150305_b(i).func_74779_i("arc").equals(arc))
				return wardrobe.func_150305_b(i);
		return new CompoundNBT();
	}

	/** The chronicle-provided arc display name, falling back to a capitalized id. */
	public static String arcName(String arc) {
		String name = arcEntry(arc).func_74779_i("name");
		if (!name.isEmpty())
			return name;
		// capital lowercases everything after the first letter, so "leaf_village" becomes "Leaf
		// village", not "Leaf Village".
		return arc == null ? "" : capital(arc.replace('_', ' '));
	}

	/** The village of the arc's first pool entry, or empty when the pool is empty. */
	public static String village(String arc) {
		List<StoryOutfitSets.Entry> pool = StoryOutfitSets.pool(arc);
		return pool.isEmpty() ? "" : pool.get(0).village();
	}

	/**
	 * Village emblem art — {@code gui/village_icons/<village>.png}. Null when the arc has no
	 * village or the village has no icon texture.
	 */
	public static String villageIcon(String arc) {
		String path = "iceeramen:textures/gui/village_icons/" + village(arc).toLowerCase(Locale.ROOT) + ".png";
		// The && short-circuits, so an empty village never probes "village_icons/.png".
		return (!village(arc).isEmpty() && exists(path)) ? path : null;
	}

	/**
	 * The arc's face emblem: the village icon when it exists, else the outfit icon of the
	 * arc's last pool entry; null when the pool is empty.
	 */
	public static String arcIcon(String arc) {
		String village = villageIcon(arc);
		if (village != null)
			return village;
		List<StoryOutfitSets.Entry> pool = StoryOutfitSets.pool(arc);
		return pool.isEmpty() ? null :
				outfitIcon(pool.get(pool.size() - 1).outfit());
	}

	/**
	 * Outfit image: {@code rolls/outfit_icons/<outfit>.png} when it exists, else the outfit's
	 * chest-piece item id. Uses the {@link #exists} probe cache.
	 */
	public static String outfitIcon(String outfit) {
		String path = "iceeramen:textures/gui/scroll/art/rolls/outfit_icons/" + outfit + ".png";
		// The fallback is an item id, not a texture path, so callers must handle both forms.
		return exists(path) ? path
				: "iceeramen:" + StorySealService.pieceItemId(outfit, "chest");
	}

	/** Simple capitalization for display labels. */
	public static String capitalWords(String value) {
		StringBuilder out = new StringBuilder();
		// Splits on runs of '_' and ' ', so "fire__STYLE x" becomes "Fire Style X". A leading
		// separator gives an empty first token, which is skipped.
		for (String word : (value == null ? "" : value).split("[_ ]+"))
			if (!word.isEmpty())
				out.append(out.length() > 0 ? " " : "").append(capital(word));
		return out.toString();
	}

	/**
	 * A null or empty value gives "". Everything after the first letter is lowercased, so "ICE"
	 * becomes "Ice".
	 */
	static String capital(String value) {
		String lower = value == null ? "" : value.toLowerCase(Locale.ROOT);
		return lower.isEmpty() ? lower : Character.toUpperCase(lower.charAt(0)) + lower.substring(1);
	}
}

package net.mcreator.iceeramen.systems.story.chronicle;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.mcreator.iceeramen.systems.items.KageArmorVariant;

/**
 * Named, reusable story speakers. A speaker is either a bundled shinobi skin,
 * optionally wearing a Kage outfit, the player, or no portrait at all.
 * Packs add more; speaker ids must be unique.
 *
 * <pre>
 * {
 *   "schema": 1,
 *   "speakers": {
 *     "my_narrator": { "skin": "refugee_male_cloak.png", "outfit": "hokage" },
 *     "some_guard":  { "portrait": "player" },
 *     "the_voice":   { "portrait": "none" }
 *   }
 * }
 * </pre>
 *
 * A "skin" must be a .png path under SKIN_ROOT; an "outfit" dresses the skin
 * in a Kage outfit. "portrait": "player" renders the player; "none" hides the
 * portrait.
 */
public final class ChronicleSpeakers {

	/** Directory that speaker skins are resolved under. */
	public static final String SKIN_ROOT = "textures/entity/shinobi_imported/";

	/** Portrait value that renders the player. */
	public static final String PLAYER_PORTRAIT = "player";

	/** Separates a skin path from its outfit prefix inside the portrait value. */
	public static final String OUTFIT_SEPARATOR = "+";

	static final ChronicleSpeakers EMPTY = new ChronicleSpeakers(Collections.emptyMap());

	private final Map<String, String> portraits;

	private ChronicleSpeakers(Map<String, String> portraits) {
		this.portraits = portraits;
	}

	public boolean has(String speaker) {
		return portraits.containsKey(speaker);
	}

	/** The resolved portrait for a speaker: a skin path, with optional "+outfit", "" for none, or "player"; null if unknown. */
	@Nullable
	public String portrait(String speaker) {
		return portraits.get(speaker);
	}

	public Map<String, String> all() {
		// Callers get a read-only view; the backing map is never exposed for writing.
		return Collections.unmodifiableMap(portraits);
	}

	/** The skin path portion of a resolved portrait (before any "+outfit"). */
	public static String skinOf(String portrait) {
		// Skin paths cannot contain '+', so the first '+' always marks the outfit. Without one,
		// the whole value (null included) comes back.
		int plus = portrait == null ? -1 : portrait.indexOf(OUTFIT_SEPARATOR);
		return plus < 0 ? portrait : portrait.substring(0, plus);
	}

	/** The Kage outfit a resolved portrait wears, or null for a plain skin / no portrait. */
	@Nullable
	public static KageArmorVariant outfitOf(String portrait) {
		int plus = portrait == null ? -1 : portrait.indexOf(OUTFIT_SEPARATOR);
		// Null, a plain skin, "player", "" and an unknown outfit prefix all give null.
		return plus < 0 ? null : outfit(portrait.substring(plus + 1));
	}

	@Nullable
	private static KageArmorVariant outfit(String prefix) {
		for (KageArmorVariant variant : KageArmorVariant.values())
			if (variant.getRegistryPrefix().equals(prefix)) return variant;
		return null;
	}

	static ChronicleSpeakers parse(@Nullable JsonElement element) {
		if (element == null) return EMPTY;
		return new ChronicleSpeakers(read(element, "speakers.json"));
	}

	/** Registers the extra speaker files a contributing pack supplied. */
	static ChronicleSpeakers merge(ChronicleSpeakers base, @Nullable Map<String, JsonElement> files,
								   List<String> rejected) {
		// With no pack files, the same instance is returned unchanged.
		if (files == null || files.isEmpty()) return base;
		// A copy keeps base untouched. Insertion order lists base speakers first, then packs in
		// file order.
		Map<String, String> portraits = new LinkedHashMap<>(base.portraits);
		for (Map.Entry<String, JsonElement> file : files.entrySet()) {
			String label = "speakers/" + file.getKey() + ".json";
			try {
				if (file.getValue() == null)
					throw new ChronicleJson.DataException(label, "unreadable JSON");
				// read validates the whole file before anything is added, so a bad file adds no
				// speakers.
				Map<String, String> incoming = read(file.getValue(), label);
				for (Map.Entry<String, String> speaker : incoming.entrySet()) {
					// The first definition wins; only the duplicate id is rejected and the rest of
					// the file is still added.
					if (portraits.containsKey(speaker.getKey())) {
						rejected.add(label + ": speaker " + speaker.getKey() + " is already defined");
						continue;
					}
					portraits.put(speaker.getKey(), speaker.getValue());
				}
			} catch (RuntimeException invalid) {
				rejected.add(label + ": " + invalid.getMessage());
			}
		}
		return new ChronicleSpeakers(portraits);
	}

	private static Map<String, String> read(JsonElement element, String label) {
		JsonObject root = ChronicleJson.object(element, label);
		ChronicleJson.onlyKeys(root, ChronicleJson.keys("schema", "speakers"), label);
		Map<String, String> portraits = new LinkedHashMap<>();
		for (Map.Entry<String, JsonElement> entry : ChronicleJson.object(root.get("speakers"), label + ".speakers").entrySet()) {
			String path = label + ".speakers." + entry.getKey();
			if (!entry.getKey().matches("[a-z0-9_]+"))
				throw new ChronicleJson.DataException(path, "speaker ids use a-z, 0-9 and '_'");
			JsonObject speaker = ChronicleJson.object(entry.getValue(), path);
			ChronicleJson.onlyKeys(speaker, ChronicleJson.keys("skin", "portrait", "outfit"), path);
			boolean hasSkin = ChronicleJson.has(speaker, "skin");
			boolean hasPortrait = ChronicleJson.has(speaker, "portrait");
			if (hasSkin == hasPortrait)
				throw new ChronicleJson.DataException(path, "set exactly one of skin or portrait");
			if (hasSkin) {
				String skin = ChronicleJson.string(speaker, "skin", path);
				if (!skin.matches("[a-z0-9_./\\-]+\\.png"))
					throw new ChronicleJson.DataException(path + ".skin",
							"must be a .png under " + SKIN_ROOT);
				// The hard-coded path must stay equal to SKIN_ROOT, which the error message names.
				String value = "iceeramen:textures/entity/shinobi_imported/" + skin;
				if (ChronicleJson.has(speaker, "outfit")) {
					String outfit = ChronicleJson.string(speaker, "outfit", path);
					if (outfit(outfit) == null)
						throw new ChronicleJson.DataException(path + ".outfit", "must be a Kage outfit (hokage, kazekage, ...)");
					value = value + OUTFIT_SEPARATOR + outfit;
				}
				portraits.put(entry.getKey(), value);
			} else {
				if (ChronicleJson.has(speaker, "outfit"))
					throw new ChronicleJson.DataException(path + ".outfit", "needs a skin");
				String portrait = ChronicleJson.string(speaker, "portrait", path);
				if (!PLAYER_PORTRAIT.equals(portrait) && !"none".equals(portrait))
					throw new ChronicleJson.DataException(path + ".portrait", "must be player or none");
				// "none" is stored as "", which portrait() reports as no portrait.
				portraits.put(entry.getKey(), PLAYER_PORTRAIT.equals(portrait) ? PLAYER_PORTRAIT : "");
			}
		}
		return portraits;
	}
}

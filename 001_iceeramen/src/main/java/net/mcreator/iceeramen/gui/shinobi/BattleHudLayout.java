/*
 * Loads the battle HUD layout once from a JSON resource and turns it into read-only value objects
 * for sprites, text markers, bars, hotbar slots and the character preview. get reads the file
 * through the client's resource manager and keeps the result in a static cache. fromJson walks the
 * required sections, and the required helpers throw IllegalStateException naming any missing or
 * mistyped field, so a file with any gap fails as a whole. sprite and marker look entries up by
 * key and throw when a key is absent.
 */
package net.mcreator.iceeramen.gui.shinobi;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.IResource;
import net.minecraft.util.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public final class BattleHudLayout {
	private static final ResourceLocation LAYOUT = new ResourceLocation("iceeramen", "gui/battle_hud/layout.json");
	private static BattleHudLayout cached;
	/**
	 * This flag is set before the load runs, so a load that threw is not retried, and later calls
	 * return the still-null cache.
	 */
	private static boolean attemptedLoad;

	public final int canvasWidth;
	public final int canvasHeight;
	public final Map<String, Sprite> sprites;
	public final Map<String, TextMarker> textMarkers;
	public final CharacterPreview characterPreview;
	public final Bars bars;
	public final List<Slot> slots;

	private BattleHudLayout(int canvasWidth, int canvasHeight, Map<String, Sprite> sprites,
			Map<String, TextMarker> textMarkers, CharacterPreview characterPreview, Bars bars, List<Slot> slots) {
		this.canvasWidth = canvasWidth;
		this.canvasHeight = canvasHeight;
		this.sprites = Collections.unmodifiableMap(sprites);
		this.textMarkers = Collections.unmodifiableMap(textMarkers);
		this.characterPreview = characterPreview;
		this.bars = bars;
		this.slots = Collections.unmodifiableList(slots);
	}

	/**
	 * A missing Minecraft instance or resource manager throws directly. Any exception during
	 * reading or parsing, including those raised by Gson, is wrapped with the resource location in
	 * the message.
	 */
	public static BattleHudLayout get(Minecraft minecraft) {
		if (cached != null)
			return cached;
		if (attemptedLoad)
			return cached;
		attemptedLoad = true;
		if (minecraft == null || minecraft.func_195551_G() == null)
			throw new IllegalStateException("Cannot load battle HUD layout without a Minecraft resource manager.");
		try {
			IResource resource = minecraft.func_195551_G().func_199002_a(LAYOUT);
			// Try-with-resources closes the reader first; the finally block then closes the
			// resource whether parsing succeeded or not.
			try (Reader reader = new InputStreamReader(resource.func_199027_b(), StandardCharsets.UTF_8)) {
				JsonElement parsed = new JsonParser().parse(reader);
				// A root that is not an object, such as an array, is rejected here.
				if (parsed == null || !parsed.isJsonObject())
					throw new IllegalStateException("Battle HUD layout root must be a JSON object.");
				cached = fromJson(parsed.getAsJsonObject());
			} finally {
				resource.close();
			}
		} catch (Exception ex) {
			throw new IllegalStateException("Failed to load required battle HUD layout " + LAYOUT + ".", ex);
		}
		return cached;
	}

	/**
	 * The canvas, sprites, textMarkers, bars.health, bars.chakra, hotbar.slots and
	 * characterPreview sections are all required. JSON keys become the map keys used by sprite and
	 * marker, and slots keep the order of the JSON array. The collections are built locally and
	 * wrapped read-only only in the constructor, so no writable reference escapes.
	 */
	private static BattleHudLayout fromJson(JsonObject root) {
		JsonObject canvas = requiredObject(root, "canvas");
		Map<String, Sprite> sprites = new HashMap<>();
		for (Map.Entry<String, JsonElement> entry : requiredObject(root, "sprites").entrySet()) {
			// A sprite entry whose value is a string or number rather than an object stops the
			// whole load.
			if (!entry.getValue().isJsonObject())
				throw new IllegalStateException("Battle HUD sprite '" + entry.getKey() + "' must be a JSON object.");
			sprites.put(entry.getKey(), Sprite.fromJson(entry.getValue().getAsJsonObject()));
		}
		Map<String, TextMarker> textMarkers = new HashMap<>();
		for (Map.Entry<String, JsonElement> entry : requiredObject(root, "textMarkers").entrySet()) {
			if (!entry.getValue().isJsonObject())
				throw new IllegalStateException("Battle HUD text marker '" + entry.getKey() + "' must be a JSON object.");
			textMarkers.put(entry.getKey(), TextMarker.fromJson(entry.getValue().getAsJsonObject()));
		}
		JsonObject barsObject = requiredObject(root, "bars");
		Bars bars = new Bars(Bar.fromJson(requiredObject(barsObject, "health")),
				Bar.fromJson(requiredObject(barsObject, "chakra")));
		JsonObject hotbar = requiredObject(root, "hotbar");
		List<Slot> slots = new ArrayList<>();
		// An empty slots array is accepted and yields an empty slot list.
		for (JsonElement element : requiredArray(hotbar, "slots")) {
			if (!element.isJsonObject())
				throw new IllegalStateException("Battle HUD hotbar slot entry must be a JSON object.");
			slots.add(Slot.fromJson(element.getAsJsonObject()));
		}
		return new BattleHudLayout(requiredInt(canvas, "width"), requiredInt(canvas, "height"), sprites, textMarkers,
				CharacterPreview.fromJson(requiredObject(root, "characterPreview")), bars, slots);
	}

	/**
	 * Each typed helper goes through requiredField, so an absent key gives a uniform message,
	 * while a value of the wrong kind fails inside Gson's conversion instead.
	 */
	private static int requiredInt(JsonObject object, String key) {
		return requiredField(object, key).getAsInt();
	}

	private static float requiredFloat(JsonObject object, String key) {
		return requiredField(object, key).getAsFloat();
	}

	private static double requiredDouble(JsonObject object, String key) {
		return requiredField(object, key).getAsDouble();
	}

	private static String requiredString(JsonObject object, String key) {
		return requiredField(object, key).getAsString();
	}

	private static JsonObject requiredObject(JsonObject object, String key) {
		JsonElement element = requiredField(object, key);
		if (!element.isJsonObject())
			throw new IllegalStateException("Battle HUD layout field '" + key + "' must be a JSON object.");
		return element.getAsJsonObject();
	}

	private static JsonArray requiredArray(JsonObject object, String key) {
		JsonElement element = requiredField(object, key);
		if (!element.isJsonArray())
			throw new IllegalStateException("Battle HUD layout field '" + key + "' must be a JSON array.");
		return element.getAsJsonArray();
	}

	/**
	 * Because the check uses has, a key present with a JSON null value passes here. That value is
	 * then rejected by the object or array checks or by Gson's conversion.
	 */
	private static JsonElement requiredField(JsonObject object, String key) {
		if (object == null || !object.has(key))
			throw new IllegalStateException("Battle HUD layout is missing required field '" + key + "'.");
		return object.get(key);
	}

	/**
	 * A sprite name the layout does not define produces an exception at the call site rather than
	 * a null return.
	 */
	public Sprite sprite(String key) {
		Sprite sprite = sprites.get(key);
		if (sprite == null)
			throw new IllegalStateException("Battle HUD layout references missing sprite '" + key + "'.");
		return sprite;
	}

	public TextMarker marker(String key) {
		TextMarker marker = textMarkers.get(key);
		if (marker == null)
			throw new IllegalStateException("Battle HUD layout references missing text marker '" + key + "'.");
		return marker;
	}

	/**
	 * The texture path is resolved under the iceeramen namespace. Opacity is clamped to 0..1, so
	 * 1.4 becomes 1.0 and -0.2 becomes 0.0; the other fields are stored as read.
	 */
	public static final class Sprite {
		public final ResourceLocation texture;
		public final int x;
		public final int y;
		public final int width;
		public final int height;
		public final double opacity;

		private Sprite(ResourceLocation texture, int x, int y, int width, int height, double opacity) {
			this.texture = texture;
			this.x = x;
			this.y = y;
			this.width = width;
			this.height = height;
			this.opacity = Math.max(0.0, Math.min(1.0, opacity));
		}

		private static Sprite fromJson(JsonObject object) {
			return new Sprite(new ResourceLocation("iceeramen", requiredString(object, "texture")),
					requiredInt(object, "x"), requiredInt(object, "y"), requiredInt(object, "width"), requiredInt(object, "height"),
					requiredDouble(object, "opacity"));
		}
	}

	/**
	 * Position and size are stored as read, with no clamping.
	 */
	public static final class TextMarker {
		public final int x;
		public final int y;
		public final int width;
		public final int height;

		private TextMarker(int x, int y, int width, int height) {
			this.x = x;
			this.y = y;
			this.width = width;
			this.height = height;
		}

		private static TextMarker fromJson(JsonObject object) {
			return new TextMarker(requiredInt(object, "x"), requiredInt(object, "y"), requiredInt(object, "width"),
					requiredInt(object, "height"));
		}
	}

	/**
	 * All fields are copied from JSON without range checks; only mouseX and mouseY are floats.
	 */
	public static final class CharacterPreview {
		public final int clipX;
		public final int clipY;
		public final int clipWidth;
		public final int clipHeight;
		public final int centerX;
		public final int feetY;
		public final int scale;
		public final float mouseX;
		public final float mouseY;

		private CharacterPreview(int clipX, int clipY, int clipWidth, int clipHeight, int centerX, int feetY, int scale,
				float mouseX, float mouseY) {
			this.clipX = clipX;
			this.clipY = clipY;
			this.clipWidth = clipWidth;
			this.clipHeight = clipHeight;
			this.centerX = centerX;
			this.feetY = feetY;
			this.scale = scale;
			this.mouseX = mouseX;
			this.mouseY = mouseY;
		}

		private static CharacterPreview fromJson(JsonObject object) {
			return new CharacterPreview(requiredInt(object, "clipX"), requiredInt(object, "clipY"),
					requiredInt(object, "clipWidth"), requiredInt(object, "clipHeight"), requiredInt(object, "centerX"),
					requiredInt(object, "feetY"), requiredInt(object, "scale"), requiredFloat(object, "mouseX"),
					requiredFloat(object, "mouseY"));
		}
	}

	public static final class Bars {
		public final Bar health;
		public final Bar chakra;

		private Bars(Bar health, Bar chakra) {
			this.health = health;
			this.chakra = chakra;
		}
	}

	/**
	 * All four parts are plain strings and are not checked against the sprites or textMarkers maps
	 * when the layout is built.
	 */
	public static final class Bar {
		public final String background;
		public final String fill;
		public final String frame;
		public final String valueMarker;

		private Bar(String background, String fill, String frame, String valueMarker) {
			this.background = background;
			this.fill = fill;
			this.frame = frame;
			this.valueMarker = valueMarker;
		}

		private static Bar fromJson(JsonObject object) {
			return new Bar(requiredString(object, "background"), requiredString(object, "fill"),
					requiredString(object, "frame"), requiredString(object, "valueMarker"));
		}
	}

	/**
	 * index comes from the JSON rather than from the slot's position in the array, and gaps or
	 * duplicates are not checked.
	 */
	public static final class Slot {
		public final int index;
		public final String sprite;
		public final int x;
		public final int y;
		public final int width;
		public final int height;
		public final int iconInset;
		public final int labelX;
		public final int labelY;

		private Slot(int index, String sprite, int x, int y, int width, int height, int iconInset, int labelX, int labelY) {
			this.index = index;
			this.sprite = sprite;
			this.x = x;
			this.y = y;
			this.width = width;
			this.height = height;
			this.iconInset = iconInset;
			this.labelX = labelX;
			this.labelY = labelY;
		}

		private static Slot fromJson(JsonObject object) {
			return new Slot(requiredInt(object, "index"), requiredString(object, "sprite"), requiredInt(object, "x"),
					requiredInt(object, "y"), requiredInt(object, "width"), requiredInt(object, "height"),
					requiredInt(object, "iconInset"), requiredInt(object, "labelX"), requiredInt(object, "labelY"));
		}
	}
}

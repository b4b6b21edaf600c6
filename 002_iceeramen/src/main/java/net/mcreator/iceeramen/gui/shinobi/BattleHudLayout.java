/*
 * Loads the battle HUD layout from one JSON resource in the iceeramen namespace, checks its
 * structure and keeps a single immutable instance in a static cache. get reads the resource
 * through Minecraft and parses it with Gson. It then passes the root object to fromJson, which
 * builds the sprites, text markers, bars, character preview and hotbar slots through each nested
 * type's own fromJson and the shared required and optional field helpers. Every structural problem
 * is raised as an IllegalStateException that names the offending key. Sprites and text markers are
 * kept in maps under their JSON keys, and sprite and marker look them up but throw on an unknown
 * id instead of returning null.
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

/**
 * Battle HUD geometry loaded from a JSON resource.  Positions are given
 * on a fixed canvas.
 */
@OnlyIn(Dist.CLIENT)
public final class BattleHudLayout {
  private static final ResourceLocation LAYOUT =
      new ResourceLocation("iceeramen", "gui/battle_hud/layout.json");
  /**
   * Assigned only by get after the whole layout has parsed; it stays null until then.
   */
  private static BattleHudLayout cached;
  /**
   * Set before the resource is read, so once get has run, later calls return cached without
   * reading the resource again, whether or not that first attempt finished.
   */
  private static boolean attemptedLoad;

  public final int canvasWidth;
  public final int canvasHeight;
  /**
   * Keyed by the property names under "sprites" and wrapped unmodifiable in the constructor, so
   * callers cannot add or replace entries after loading.
   */
  public final Map<String, Sprite> sprites;
  public final Map<String, TextMarker> textMarkers;
  public final CharacterPreview characterPreview;
  public final Bars bars;
  /**
   * Kept in the order of the hotbar.slots array; each slot's own index field is read separately
   * and is not checked against its position or for duplicates.
   */
  public final List<Slot> slots;

  private BattleHudLayout(int canvasWidth, int canvasHeight,
      Map<String, Sprite> sprites, Map<String, TextMarker> textMarkers,
      CharacterPreview characterPreview, Bars bars, List<Slot> slots) {
    this.canvasWidth = canvasWidth;
    this.canvasHeight = canvasHeight;
    this.sprites = Collections.unmodifiableMap(sprites);
    this.textMarkers = Collections.unmodifiableMap(textMarkers);
    this.characterPreview = characterPreview;
    this.bars = bars;
    this.slots = Collections.unmodifiableList(slots);
  }

  /** Loads the required layout resource once.  Failure is fatal. */
  public static BattleHudLayout get(Minecraft minecraft) {
    if (cached != null || attemptedLoad) return cached;
    // Marked before any validation, so an exception thrown below still counts as the single
    // attempt.
    attemptedLoad = true;
    // These null checks sit outside the try, so this exception reaches the caller unwrapped,
    // unlike the read and parse errors below.
    if (minecraft == null || minecraft.func_195551_G() == null) {
      throw new IllegalStateException("Cannot load battle HUD layout without a Minecraft resource manager.");
    }
    try {
      // A missing resource throws here and is wrapped by the catch at the end, with the resource
      // location in the message.
      IResource res = minecraft.func_195551_G().func_199002_a(LAYOUT);
      try {
        // Decodes the stream explicitly as UTF-8 rather than with the platform default charset.
        Reader r = new InputStreamReader(res.func_199027_b(), StandardCharsets.UTF_8);
        try {
          JsonElement parsed = new JsonParser().parse(r);
          // A top-level array or primitive is rejected here, and like every failure inside the try
          // it is rewrapped by the outer catch.
          if (parsed == null || !parsed.isJsonObject()) {
            throw new IllegalStateException("Battle HUD layout root must be a JSON object.");
          }
          cached = fromJson(parsed.getAsJsonObject());
        } finally {
          // The nested finally blocks close the reader first and then the resource, even when
          // parsing or fromJson throws.
          r.close();
        }
      } finally {
        res.close();
      }
    } catch (Exception e) {
      // Every exception from reading, parsing or validating, including the IllegalStateExceptions
      // from the helpers, becomes one IllegalStateException whose cause keeps the specific
      // message.
      throw new IllegalStateException("Failed to load required battle HUD layout " + LAYOUT + ".", e);
    }
    return cached;
  }

  /**
   * Checks run in a fixed order: canvas object, sprites, text markers, bars, hotbar slots, then
   * canvas width and height and finally characterPreview. The first missing or malformed field in
   * that order is the one reported.
   */
  private static BattleHudLayout fromJson(JsonObject root) {
    JsonObject canvas = requiredObject(root, "canvas");
    Map<String, Sprite> sprites = new HashMap<String, Sprite>();
    for (Map.Entry<String, JsonElement> e : requiredObject(root, "sprites").entrySet()) {
      // Each sprite value must itself be an object; a primitive or array entry stops the whole
      // load.
      if (!e.getValue().isJsonObject()) {
        throw new IllegalStateException("Battle HUD sprite '" + e.getKey() + "' must be a JSON object.");
      }
      sprites.put(e.getKey(), Sprite.fromJson(e.getValue().getAsJsonObject()));
    }
    Map<String, TextMarker> markers = new HashMap<String, TextMarker>();
    for (Map.Entry<String, JsonElement> e : requiredObject(root, "textMarkers").entrySet()) {
      if (!e.getValue().isJsonObject()) {
        throw new IllegalStateException("Battle HUD text marker '" + e.getKey() + "' must be a JSON object.");
      }
      markers.put(e.getKey(), TextMarker.fromJson(e.getValue().getAsJsonObject()));
    }
    JsonObject barsJson = requiredObject(root, "bars");
    // All three bars are required; a bars object with only health and chakra fails on the missing
    // "susanoo" key.
    Bars bars = new Bars(
        Bar.fromJson(requiredObject(barsJson, "health")),
        Bar.fromJson(requiredObject(barsJson, "chakra")),
        Bar.fromJson(requiredObject(barsJson, "susanoo")));
    JsonObject hotbarJson = requiredObject(root, "hotbar");
    List<Slot> slots = new ArrayList<Slot>();
    // An empty slots array is accepted and yields a layout with no slots.
    for (JsonElement e : requiredArray(hotbarJson, "slots")) {
      if (!e.isJsonObject()) {
        throw new IllegalStateException("Battle HUD hotbar slot entry must be a JSON object.");
      }
      slots.add(Slot.fromJson(e.getAsJsonObject()));
    }
    return new BattleHudLayout(requiredInt(canvas, "width"), requiredInt(canvas, "height"),
        sprites, markers, CharacterPreview.fromJson(requiredObject(root, "characterPreview")),
        bars, slots);
  }

  /**
   * A key present with a JSON null value passes requiredField and then fails in the Gson getAs
   * call, as does a non-numeric value; get wraps both.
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

  /**
   * A missing key and an explicit null both yield the empty string instead of throwing, which is
   * how a bar can leave out labelMarker.
   */
  private static String optionalString(JsonObject object, String key) {
    JsonElement element = object == null ? null : object.get(key);
    return element == null || element.isJsonNull() ? "" : element.getAsString();
  }

  /**
   * Returns defaultValue when the key is absent or null. A present value must be finite and above
   * zero, so "scale": 0 or -1 throws, while an absent scale gives 1.0.
   */
  private static double optionalPositiveDouble(JsonObject object, String key,
      double defaultValue) {
    JsonElement element = object == null ? null : object.get(key);
    if (element == null || element.isJsonNull()) return defaultValue;
    double value = element.getAsDouble();
    if (!Double.isFinite(value) || value <= 0.0) {
      throw new IllegalStateException("Battle HUD field '" + key + "' must be a finite positive number.");
    }
    return value;
  }

  /**
   * A missing key is reported by requiredField, and a key of the wrong JSON type is reported here
   * with its own message.
   */
  private static JsonObject requiredObject(JsonObject object, String key) {
    JsonElement element = requiredField(object, key);
    if (!element.isJsonObject()) {
      throw new IllegalStateException("Battle HUD layout field '" + key + "' must be a JSON object.");
    }
    return element.getAsJsonObject();
  }

  private static JsonArray requiredArray(JsonObject object, String key) {
    JsonElement element = requiredField(object, key);
    if (!element.isJsonArray()) {
      throw new IllegalStateException("Battle HUD layout field '" + key + "' must be a JSON array.");
    }
    return element.getAsJsonArray();
  }

  /**
   * Uses has, so a key mapped to JSON null counts as present and the type check is left to the
   * caller.
   */
  private static JsonElement requiredField(JsonObject object, String key) {
    if (object == null || !object.has(key)) {
      throw new IllegalStateException("Battle HUD layout is missing required field '" + key + "'.");
    }
    return object.get(key);
  }

  /**
   * Looks up by the key used under "sprites" and throws on an unknown id, so a bad reference
   * surfaces at the call instead of as a null later.
   */
  public Sprite sprite(String id) {
    Sprite value = sprites.get(id);
    if (value == null) {
      throw new IllegalStateException("Battle HUD layout references missing sprite '" + id + "'.");
    }
    return value;
  }

  public TextMarker marker(String id) {
    TextMarker value = textMarkers.get(id);
    if (value == null) {
      throw new IllegalStateException("Battle HUD layout references missing text marker '" + id + "'.");
    }
    return value;
  }

  /**
   * One textured rectangle on the canvas, with an opacity.
   */
  public static final class Sprite {
    public final ResourceLocation texture;
    public final int x;
    public final int y;
    public final int width;
    public final int height;
    public final double opacity;

    private Sprite(ResourceLocation texture, int x, int y, int width, int height,
        double opacity) {
      this.texture = texture;
      this.x = x;
      this.y = y;
      this.width = width;
      this.height = height;
      // Opacity is clamped to 0..1 rather than rejected: 1.4 becomes 1.0 and -0.2 becomes 0.0.
      this.opacity = Math.max(0.0D, Math.min(1.0D, opacity));
    }

    private static Sprite fromJson(JsonObject o) {
      // The texture string is used as a path in the iceeramen namespace; all six fields are
      // required, opacity included.
      return new Sprite(new ResourceLocation("iceeramen", requiredString(o, "texture")), requiredInt(o, "x"),
          requiredInt(o, "y"), requiredInt(o, "width"), requiredInt(o, "height"),
          requiredDouble(o, "opacity"));
    }
  }

  /**
   * A plain rectangle on the canvas with no texture or opacity, returned by marker.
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

    private static TextMarker fromJson(JsonObject o) {
      return new TextMarker(requiredInt(o, "x"), requiredInt(o, "y"), requiredInt(o, "width"),
          requiredInt(o, "height"));
    }
  }

  /**
   * All nine fields are required; the first seven are read as ints, and mouseX and mouseY as
   * floats.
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

    private CharacterPreview(int clipX, int clipY, int clipWidth, int clipHeight,
        int centerX, int feetY, int scale, float mouseX, float mouseY) {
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

    private static CharacterPreview fromJson(JsonObject o) {
      return new CharacterPreview(requiredInt(o, "clipX"), requiredInt(o, "clipY"),
          requiredInt(o, "clipWidth"), requiredInt(o, "clipHeight"), requiredInt(o, "centerX"),
          requiredInt(o, "feetY"), requiredInt(o, "scale"), requiredFloat(o, "mouseX"),
          requiredFloat(o, "mouseY"));
    }
  }

  public static final class Bars {
    public final Bar health;
    public final Bar chakra;
    public final Bar susanoo;

    private Bars(Bar health, Bar chakra, Bar susanoo) {
      this.health = health;
      this.chakra = chakra;
      this.susanoo = susanoo;
    }
  }

  /**
   * The four required strings and the optional labelMarker are stored as given; nothing here
   * checks them against sprites or textMarkers.
   */
  public static final class Bar {
    public final String background;
    public final String fill;
    public final String frame;
    public final String valueMarker;
    public final String labelMarker;
    public final double scale;

    private Bar(String background, String fill, String frame, String valueMarker,
        String labelMarker, double scale) {
      this.background = background;
      this.fill = fill;
      this.frame = frame;
      this.valueMarker = valueMarker;
      this.labelMarker = labelMarker;
      this.scale = scale;
    }

    private static Bar fromJson(JsonObject o) {
      return new Bar(requiredString(o, "background"), requiredString(o, "fill"),
          requiredString(o, "frame"), requiredString(o, "valueMarker"),
          optionalString(o, "labelMarker"),
          optionalPositiveDouble(o, "scale", 1.0D));
    }
  }

  /**
   * Every field is required, and sprite is kept as a string without being resolved against the
   * sprites map.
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

    private Slot(int index, String sprite, int x, int y, int width, int height,
        int iconInset, int labelX, int labelY) {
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

    private static Slot fromJson(JsonObject o) {
      return new Slot(requiredInt(o, "index"), requiredString(o, "sprite"),
          requiredInt(o, "x"), requiredInt(o, "y"), requiredInt(o, "width"),
          requiredInt(o, "height"), requiredInt(o, "iconInset"), requiredInt(o, "labelX"),
          requiredInt(o, "labelY"));
    }
  }
}

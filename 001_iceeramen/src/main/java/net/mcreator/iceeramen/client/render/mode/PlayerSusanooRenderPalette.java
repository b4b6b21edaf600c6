/*
 * Builds a fixed, immutable table that maps each Susanoo stage and color pair to the geometry and
 * textures used to draw it. An incomplete table makes class initialization fail. create fills a
 * LinkedHashMap through add, which validates each Entry and rejects duplicate keys, then checks
 * the entry count. require serves lookups and all exposes the entries in insertion order. Stages 1
 * and 2 use one geometry per stage for every color, while stage 3 pairs each color with a humanoid
 * geometry.
 */
package net.mcreator.iceeramen.client.render.mode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.mcreator.iceeramen.systems.progression.SusanooColor;
import net.minecraft.util.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public final class PlayerSusanooRenderPalette {

    /**
     * PlayerSusanooLayer resolves each value to a cached model and throws for any value it does
     * not map.
     */
    public enum Geometry {
        STAGE_ONE,
        STAGE_TWO,
        HUMANOID_MADARA,
        HUMANOID_SHISUI,
        HUMANOID_ITACHI,
        HUMANOID_ITACHI_PINK,
        HUMANOID_SASUKE
    }

    public static final class Entry {

        private final int stage;
        private final SusanooColor color;
        private final Geometry geometry;
        private final ResourceLocation texture;
        private final ResourceLocation eyeMask;

        private Entry(
                int stage,
                SusanooColor color,
                Geometry geometry,
                ResourceLocation texture,
                ResourceLocation eyeMask) {
            // A stage outside 1 to 3, any null required field, or an eye mask on anything but
            // stage 3 with ORANGE and HUMANOID_ITACHI throws.
            if (stage < 1
                    || stage > 3
                    || color == null
                    || geometry == null
                    || texture == null
                    || (eyeMask != null
                    && (stage != 3 || color != SusanooColor.ORANGE
                    || geometry != Geometry.HUMANOID_ITACHI))) {
                throw new IllegalArgumentException("Invalid player Susanoo render palette entry.");
            }
            this.stage = stage;
            this.color = color;
            this.geometry = geometry;
            this.texture = texture;
            this.eyeMask = eyeMask;
        }

        public int getStage() {
            return stage;
        }

        public SusanooColor getColor() {
            return color;
        }

        public Geometry getGeometry() {
            return geometry;
        }

        public ResourceLocation getTexture() {
            return texture;
        }

        public ResourceLocation getEyeMask() {
            return eyeMask;
        }
    }

    /**
     * An exception from create during class initialization leaves the class unusable, so a broken
     * table surfaces on first use of the palette.
     */
    private static final Map<String, Entry> BY_STAGE_AND_COLOR = create();
    /**
     * Values follow insertion order: for each color its stage 1 then stage 2 entry, followed by
     * the stage 3 entries in the order create adds them.
     */
    private static final List<Entry> ENTRIES = Collections.unmodifiableList(
            new ArrayList<Entry>(BY_STAGE_AND_COLOR.values()));

    private PlayerSusanooRenderPalette() {
    }

    /**
     * A null color is rejected here, before key would dereference it; a stage with no entry, such
     * as 0 or 4, throws with the stage and color id in the message.
     */
    public static Entry require(int stage, SusanooColor color) {
        if (color == null) {
            throw new IllegalArgumentException("Player Susanoo render palette requires a color.");
        }
        Entry entry = BY_STAGE_AND_COLOR.get(key(stage, color));
        if (entry == null) {
            throw new IllegalArgumentException("No player Susanoo render palette entry for stage "
                    + stage + " / " + color.getId() + '.');
        }
        return entry;
    }

    public static List<Entry> all() {
        return ENTRIES;
    }

    private static Map<String, Entry> create() {
        Map<String, Entry> entries = new LinkedHashMap<String, Entry>();
        for (SusanooColor color : SusanooColor.values()) {
            add(entries, 1, color, Geometry.STAGE_ONE,
                    texture("susanoostage1_" + color.getId() + ".png"), null);
            add(entries, 2, color, Geometry.STAGE_TWO,
                    texture("susanoostage2_" + color.getId() + ".png"), null);
        }
        add(entries, 3, SusanooColor.BLUE, Geometry.HUMANOID_MADARA,
                texture("madarahumanoidsusanoo.png"), null);
        add(entries, 3, SusanooColor.GOLD, Geometry.HUMANOID_SHISUI,
                texture("shisuihumanoidsusanoogold.png"), null);
        add(entries, 3, SusanooColor.GREEN, Geometry.HUMANOID_SHISUI,
                texture("shisuihumanoidsusanoo.png"), null);
        add(entries, 3, SusanooColor.ORANGE, Geometry.HUMANOID_ITACHI,
                texture("itachihumanoidsusanoo.png"),
                texture("itachihumanoidsusanoo_eyes.png"));
        add(entries, 3, SusanooColor.PINK, Geometry.HUMANOID_ITACHI_PINK,
                texture("itachihumanoidpink.png"), null);
        add(entries, 3, SusanooColor.PURPLE, Geometry.HUMANOID_SASUKE,
                texture("sasukehumanoidsusanoo.png"), null);
        add(entries, 3, SusanooColor.RED, Geometry.HUMANOID_SASUKE,
                texture("sasukehumanoidsusanoored.png"), null);
        add(entries, 3, SusanooColor.YELLOW, Geometry.HUMANOID_SASUKE,
                texture("sasukehumanoidsusanooyellow.png"), null);
        // Example: with N colors the loop adds 2N entries and eight stage 3 entries follow, so 2N
        // + 8 equals 3N only when N is 8; adding a color without a stage 3 entry therefore fails
        // here.
        int expected = SusanooColor.values().length * 3;
        if (entries.size() != expected) {
            throw new IllegalStateException("Player Susanoo render palette contains "
                    + entries.size() + " entries; expected " + expected + '.');
        }
        return Collections.unmodifiableMap(entries);
    }

    private static void add(
            Map<String, Entry> entries,
            int stage,
            SusanooColor color,
            Geometry geometry,
            ResourceLocation texture,
            ResourceLocation eyeMask) {
        Entry entry = new Entry(stage, color, geometry, texture, eyeMask);
        String key = key(stage, color);
        // Two colors sharing an id would produce the same key and fail here instead of silently
        // replacing an entry.
        if (entries.put(key, entry) != null) {
            throw new IllegalStateException("Duplicate player Susanoo render palette entry " + key + '.');
        }
    }

    /**
     * Joins the stage and color id with a colon, e.g. stage 3 and color id x give "3:x".
     */
    private static String key(int stage, SusanooColor color) {
        return stage + ":" + color.getId();
    }

    /**
     * Every texture resolves under the iceeramen namespace in textures/entities/.
     */
    private static ResourceLocation texture(String file) {
        return new ResourceLocation("iceeramen", "textures/entities/" + file);
    }
}

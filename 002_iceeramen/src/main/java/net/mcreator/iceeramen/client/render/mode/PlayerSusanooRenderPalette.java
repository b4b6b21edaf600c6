/*
 * Holds a fixed table of Susanoo render settings keyed by stage and SusanooType, built and checked
 * once at class load. Stages 1 and 2 share the same textures across all types. Stage 3 gives each
 * type its own humanoid geometry, neutral texture and detail texture, plus an eye mask for Itachi
 * only. require looks up one entry and fails loudly when none exists; all exposes every entry in
 * insertion order. Entry's constructor enforces which optional textures each stage may carry.
 */
package net.mcreator.iceeramen.client.render.mode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.mcreator.iceeramen.systems.progression.SusanooType;
import net.minecraft.util.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public final class PlayerSusanooRenderPalette {
    /**
     * Must be declared before ENTRIES: static fields set up in textual order, and ENTRIES copies
     * this map's values.
     */
    private static final Map<String, Entry> BY_STAGE_AND_TYPE = create();
    /**
     * Keeps the insertion order of create: for each type in enum order, stages 1, 2 and 3.
     */
    private static final List<Entry> ENTRIES = Collections.unmodifiableList(new ArrayList<>(BY_STAGE_AND_TYPE.values()));

    private PlayerSusanooRenderPalette() {
    }

    /**
     * Only stages 1 to 3 exist, so a stage such as 0 or 4 fails with the type id in the message
     * rather than returning null.
     */
    public static Entry require(int stage, SusanooType type) {
        if (type == null) {
            throw new IllegalArgumentException("Player Susanoo render palette requires a type.");
        }
        Entry entry = BY_STAGE_AND_TYPE.get(key(stage, type));
        if (entry == null) {
            throw new IllegalArgumentException(
                    "No player Susanoo render palette entry for stage " + stage + " / " + type.getId() + ".");
        }
        return entry;
    }

    public static List<Entry> all() {
        return ENTRIES;
    }

    /**
     * Any check failure here throws during class loading, which makes the palette unusable rather
     * than partly filled.
     */
    private static Map<String, Entry> create() {
        Map<String, Entry> entries = new LinkedHashMap<>();
        for (SusanooType type : SusanooType.values()) {
            // Stages 1 and 2 use the same textures for every type and carry an opaque fullbright
            // texture; they have no detail texture or eye mask.
            add(entries, 1, type, Geometry.STAGE_ONE, texture("susanoo_stage_one.png"), null, null,
                    texture("susanoo_stage_one_opaque_fullbright.png"));
            add(entries, 2, type, Geometry.STAGE_TWO, texture("susanoo_stage_two.png"), null, null,
                    texture("susanoo_stage_two_opaque_fullbright.png"));
            switch (type) {
                case MADARA:
                    add(entries, 3, type, Geometry.HUMANOID_MADARA,
                            texture("player_susanoo_madara_neutral.png"),
                            texture("player_susanoo_madara_detail.png"), null, null);
                    break;
                case SHISUI:
                    add(entries, 3, type, Geometry.HUMANOID_SHISUI,
                            texture("player_susanoo_shisui_neutral.png"),
                            texture("player_susanoo_shisui_detail.png"), null, null);
                    break;
                case ITACHI:
                    add(entries, 3, type, Geometry.HUMANOID_ITACHI,
                            texture("player_susanoo_itachi_neutral.png"),
                            texture("player_susanoo_itachi_detail.png"),
                            texture("itachihumanoidsusanoo_eyes.png"), null);
                    break;
                case SASUKE:
                    add(entries, 3, type, Geometry.HUMANOID_SASUKE,
                            texture("player_susanoo_sasuke_neutral.png"),
                            texture("player_susanoo_sasuke_detail.png"), null, null);
                    break;
                // A SusanooType constant without a case stops class loading, so a new type needs a
                // stage 3 entry here.
                default:
                    throw new IllegalStateException("Unsupported player Susanoo type " + type + ".");
            }
        }
        // Three stages per type. Example: four types should give twelve entries.
        int expected = SusanooType.values().length * 3;
        if (entries.size() != expected) {
            throw new IllegalStateException("Player Susanoo render palette contains " + entries.size()
                    + " entries; expected " + expected + ".");
        }
        return Collections.unmodifiableMap(entries);
    }

    private static void add(Map<String, Entry> entries, int stage, SusanooType type, Geometry geometry,
                            ResourceLocation texture, ResourceLocation detailTexture, ResourceLocation eyeMask,
                            ResourceLocation opaqueFullbrightTexture) {
        Entry entry = new Entry(stage, type, geometry, texture, detailTexture, eyeMask,
                opaqueFullbrightTexture);
        String key = key(stage, type);
        // put returns the previous value, so a second entry under the same key is caught instead
        // of silently replacing the first.
        if (entries.put(key, entry) != null) {
            throw new IllegalStateException("Duplicate player Susanoo render palette entry " + key + ".");
        }
    }

    /**
     * Example key: 3:itachi, if the type id is itachi.
     */
    private static String key(int stage, SusanooType type) {
        return stage + ":" + type.getId();
    }

    private static ResourceLocation texture(String file) {
        return new ResourceLocation("iceeramen", "textures/entities/" + file);
    }

    public enum Geometry {
        STAGE_ONE,
        STAGE_TWO,
        HUMANOID_MADARA,
        HUMANOID_SHISUI,
        HUMANOID_ITACHI,
        HUMANOID_SASUKE
    }

    public static final class Entry {
        private final int stage;
        private final SusanooType type;
        private final Geometry geometry;
        private final ResourceLocation texture;
        private final ResourceLocation detailTexture;
        private final ResourceLocation eyeMask;
        private final ResourceLocation opaqueFullbrightTexture;

        /**
         * Ties the optional textures to stage and geometry, so a misconfigured row fails at load
         * instead of at render time.
         */
        private Entry(int stage, SusanooType type, Geometry geometry, ResourceLocation texture,
                      ResourceLocation detailTexture, ResourceLocation eyeMask,
                      ResourceLocation opaqueFullbrightTexture) {
            // True only when the geometry matches its early stage. Exactly those entries must lack
            // a detail texture; every other entry must have one.
            boolean earlyGeoStage = (stage == 1 && geometry == Geometry.STAGE_ONE)
                    || (stage == 2 && geometry == Geometry.STAGE_TWO);
            // An opaque fullbright texture is required for stages 1 and 2 and forbidden at stage
            // 3. An eye mask is allowed only for stage 3 ITACHI with HUMANOID_ITACHI geometry.
            if (stage < 1 || stage > 3 || type == null || geometry == null || texture == null
                    || earlyGeoStage != (detailTexture == null)
                    || (stage <= 2) != (opaqueFullbrightTexture != null)
                    || (eyeMask != null && (stage != 3 || type != SusanooType.ITACHI
                    || geometry != Geometry.HUMANOID_ITACHI))) {
                throw new IllegalArgumentException("Invalid player Susanoo render palette entry.");
            }
            this.stage = stage;
            this.type = type;
            this.geometry = geometry;
            this.texture = texture;
            this.detailTexture = detailTexture;
            this.eyeMask = eyeMask;
            this.opaqueFullbrightTexture = opaqueFullbrightTexture;
        }

        public int getStage() {
            return stage;
        }

        public SusanooType getType() {
            return type;
        }

        public Geometry getGeometry() {
            return geometry;
        }

        public ResourceLocation getTexture() {
            return texture;
        }

        /**
         * Null for the stage 1 and 2 entries built by create.
         */
        public ResourceLocation getDetailTexture() {
            return detailTexture;
        }

        /**
         * Non-null only for the stage 3 Itachi entry.
         */
        public ResourceLocation getEyeMask() {
            return eyeMask;
        }

        /**
         * Null exactly for stage 3 entries.
         */
        @Nullable
        public ResourceLocation getOpaqueFullbrightTexture() {
            return opaqueFullbrightTexture;
        }
    }
}

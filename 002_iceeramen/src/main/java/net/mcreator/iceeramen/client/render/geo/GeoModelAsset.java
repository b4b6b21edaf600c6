/*
 * Pairs a required geometry resource with an optional geometry identifier and an optional
 * animation resource, with value equality over all three fields. A static asset is one whose
 * animation resource is null, and animatedModel refuses to build an asset without one.
 */
package net.mcreator.iceeramen.client.render.geo;

import java.util.Objects;

import net.minecraft.util.ResourceLocation;

/** Resource locations of a Geo model's geometry and its optional animations. */
public final class GeoModelAsset {
    private final ResourceLocation geometry;
    private final String geometryIdentifier;
    private final ResourceLocation animations;

    private GeoModelAsset(ResourceLocation geometry, String geometryIdentifier,
                          ResourceLocation animations) {
        if (geometry == null) {
            throw new IllegalArgumentException("Geo model geometry resource is required.");
        }
        // Null means there is no identifier, but an empty or whitespace-only string such as "  "
        // is rejected because trim() leaves it empty.
        if (geometryIdentifier != null && geometryIdentifier.trim().isEmpty()) {
            throw new IllegalArgumentException("Geo model geometry identifier cannot be blank.");
        }
        this.geometry = geometry;
        this.geometryIdentifier = geometryIdentifier;
        this.animations = animations;
    }

    public static GeoModelAsset staticModel(ResourceLocation geometry,
                                            String geometryIdentifier) {
        return new GeoModelAsset(geometry, geometryIdentifier, null);
    }

    public static GeoModelAsset animatedModel(ResourceLocation geometry,
                                              String geometryIdentifier,
                                              ResourceLocation animations) {
        if (animations == null) {
            throw new IllegalArgumentException("Animated Geo model requires an animation resource.");
        }
        return new GeoModelAsset(geometry, geometryIdentifier, animations);
    }

    public ResourceLocation getGeometry() { return geometry; }

    public String getGeometryIdentifier() { return geometryIdentifier; }

    public ResourceLocation getAnimations() { return animations; }

    public boolean isAnimated() { return animations != null; }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof GeoModelAsset)) return false;
        GeoModelAsset asset = (GeoModelAsset) other;
        // geometry can be compared directly because the constructor never lets it be null, while
        // the two optional fields use the null-safe Objects.equals.
        return geometry.equals(asset.geometry)
                && Objects.equals(geometryIdentifier, asset.geometryIdentifier)
                && Objects.equals(animations, asset.animations);
    }

    @Override
    public int hashCode() {
        return Objects.hash(geometry, geometryIdentifier, animations);
    }

    @Override
    public String toString() {
        // Optional parts are appended only when present: geometry a:g with identifier m and
        // animations a:n prints "a:g#m + a:n", and a static asset with no identifier prints just
        // "a:g".
        return geometry + (geometryIdentifier == null ? "" : "#" + geometryIdentifier)
                + (animations == null ? "" : " + " + animations);
    }
}

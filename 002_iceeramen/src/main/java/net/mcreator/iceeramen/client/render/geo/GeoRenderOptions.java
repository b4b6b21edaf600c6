/*
 * Immutable set of per-bone render overrides: local, additive and segmented poses, cube alpha
 * multipliers, bones whose cubes are hidden and bones whose subtrees are hidden. Each with or hide
 * method validates its input, copies only the collection it changes into a new insertion-ordered
 * map or set, wraps that copy unmodifiable and returns a new instance that reuses the other five
 * collections. The receiver never changes, so callers chain calls starting from defaults() and
 * keep the returned value. Package-private getters expose the stored views for reading.
 */
package net.mcreator.iceeramen.client.render.geo;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public final class GeoRenderOptions {

    /**
     * Shared empty starting point; since no method mutates an instance, one copy can serve every
     * caller.
     */
    private static final GeoRenderOptions DEFAULTS = new GeoRenderOptions(
        Collections.emptyMap(),
        Collections.emptyMap(),
        Collections.emptyMap(),
        Collections.emptyMap(),
        Collections.emptySet(),
        Collections.emptySet()
    );

    private final Map<String, GeoBonePose> localPoses;
    private final Map<String, GeoBonePose> additivePoses;
    private final Map<String, GeoBoneSegmentPose> segmentedPoses;
    private final Map<String, Float> boneCubeAlphaMultipliers;
    private final Set<String> hiddenBoneCubes;
    private final Set<String> hiddenSubtrees;

    /**
     * Stores the collections as given without copying, so each caller must pass views nobody else
     * can change; the with and hide methods pass a freshly copied, unmodifiable collection for the
     * one they change and reuse the rest.
     */
    private GeoRenderOptions(Map<String, GeoBonePose> localPoses,
            Map<String, GeoBonePose> additivePoses,
            Map<String, GeoBoneSegmentPose> segmentedPoses,
            Map<String, Float> boneCubeAlphaMultipliers,
            Set<String> hiddenBoneCubes,
            Set<String> hiddenSubtrees) {
        this.localPoses = localPoses;
        this.additivePoses = additivePoses;
        this.segmentedPoses = segmentedPoses;
        this.boneCubeAlphaMultipliers = boneCubeAlphaMultipliers;
        this.hiddenBoneCubes = hiddenBoneCubes;
        this.hiddenSubtrees = hiddenSubtrees;
    }

    public static GeoRenderOptions defaults() {
        return DEFAULTS;
    }

    /**
     * Replaces any pose already set for the same bone; a LinkedHashMap keeps a replaced key in its
     * first position, so iteration order stays the order in which bones were first added.
     */
    public GeoRenderOptions withLocalBonePose(String bone, GeoBonePose pose) {
        requireBone(bone);
        if (pose == null) {
            throw new IllegalArgumentException("Geo bone pose is required.");
        }
        Map<String, GeoBonePose> copy = copy(localPoses);
        copy.put(bone, pose);
        return new GeoRenderOptions(
            immutable(copy),
            additivePoses,
            segmentedPoses,
            boneCubeAlphaMultipliers,
            hiddenBoneCubes,
            hiddenSubtrees
        );
    }

    /**
     * Each entry is checked before it is copied in, and nothing is built until all of them pass,
     * so a null key or value throws without leaving a partial result. Entries override existing
     * local poses for the same bone; an empty map yields a new instance with the same poses.
     */
    public GeoRenderOptions withLocalBonePoses(Map<String, GeoBonePose> poses) {
        if (poses == null) {
            throw new IllegalArgumentException("Geo bone poses are required.");
        }
        Map<String, GeoBonePose> result = copy(localPoses);
        for (Map.Entry<String, GeoBonePose> entry : poses.entrySet()) {
            requireBone(entry.getKey());
            if (entry.getValue() == null) {
                throw new IllegalArgumentException("Geo bone pose is required.");
            }
            result.put(entry.getKey(), entry.getValue());
        }
        return new GeoRenderOptions(
            immutable(result),
            additivePoses,
            segmentedPoses,
            boneCubeAlphaMultipliers,
            hiddenBoneCubes,
            hiddenSubtrees
        );
    }

    /**
     * Kept apart from local poses, so one bone can have a local and an additive pose at the same
     * time.
     */
    public GeoRenderOptions withAdditiveBonePose(String bone, GeoBonePose pose) {
        requireBone(bone);
        if (pose == null) {
            throw new IllegalArgumentException("Geo bone pose is required.");
        }
        Map<String, GeoBonePose> copy = copy(additivePoses);
        copy.put(bone, pose);
        return new GeoRenderOptions(
            localPoses,
            immutable(copy),
            segmentedPoses,
            boneCubeAlphaMultipliers,
            hiddenBoneCubes,
            hiddenSubtrees
        );
    }

    public GeoRenderOptions withSegmentedBonePose(String bone, GeoBoneSegmentPose pose) {
        requireBone(bone);
        if (pose == null) {
            throw new IllegalArgumentException("Geo segmented bone pose is required.");
        }
        Map<String, GeoBoneSegmentPose> copy = copy(segmentedPoses);
        copy.put(bone, pose);
        return new GeoRenderOptions(
            localPoses,
            additivePoses,
            immutable(copy),
            boneCubeAlphaMultipliers,
            hiddenBoneCubes,
            hiddenSubtrees
        );
    }

    /**
     * Same all-or-nothing merge as withLocalBonePoses, applied to the segmented map.
     */
    public GeoRenderOptions withSegmentedBonePoses(Map<String, GeoBoneSegmentPose> poses) {
        if (poses == null) {
            throw new IllegalArgumentException("Geo segmented poses are required.");
        }
        Map<String, GeoBoneSegmentPose> result = copy(segmentedPoses);
        for (Map.Entry<String, GeoBoneSegmentPose> entry : poses.entrySet()) {
            requireBone(entry.getKey());
            if (entry.getValue() == null) {
                throw new IllegalArgumentException("Geo segmented pose is required.");
            }
            result.put(entry.getKey(), entry.getValue());
        }
        return new GeoRenderOptions(
            localPoses,
            additivePoses,
            immutable(result),
            boneCubeAlphaMultipliers,
            hiddenBoneCubes,
            hiddenSubtrees
        );
    }

    /**
     * Accepts 0 to 1 inclusive: 0.5 passes, while 1.5, a negative value or NaN throw before
     * anything is copied.
     */
    public GeoRenderOptions withBoneCubeAlphaMultiplier(String bone, float alphaMultiplier) {
        requireBone(bone);
        if (!Float.isFinite(alphaMultiplier) || alphaMultiplier < 0.0F || alphaMultiplier > 1.0F) {
            throw new IllegalArgumentException(
                "Geo bone cube alpha multiplier must be finite and between 0 and 1.");
        }
        Map<String, Float> copy = copy(boneCubeAlphaMultipliers);
        copy.put(bone, alphaMultiplier);
        return new GeoRenderOptions(
            localPoses,
            additivePoses,
            segmentedPoses,
            immutable(copy),
            hiddenBoneCubes,
            hiddenSubtrees
        );
    }

    /**
     * Adding a bone that is already hidden leaves the set unchanged but still returns a new
     * instance.
     */
    public GeoRenderOptions hideBoneCubes(String bone) {
        requireBone(bone);
        Set<String> copy = copy(hiddenBoneCubes);
        copy.add(bone);
        return new GeoRenderOptions(
            localPoses,
            additivePoses,
            segmentedPoses,
            boneCubeAlphaMultipliers,
            immutable(copy),
            hiddenSubtrees
        );
    }

    public GeoRenderOptions hideSubtree(String bone) {
        requireBone(bone);
        Set<String> copy = copy(hiddenSubtrees);
        copy.add(bone);
        return new GeoRenderOptions(
            localPoses,
            additivePoses,
            segmentedPoses,
            boneCubeAlphaMultipliers,
            hiddenBoneCubes,
            immutable(copy)
        );
    }

    /**
     * The getters hand out the stored unmodifiable views directly, so a reader can't alter them.
     */
    Map<String, GeoBonePose> getLocalPoses() {
        return localPoses;
    }

    Map<String, GeoBonePose> getAdditivePoses() {
        return additivePoses;
    }

    Map<String, GeoBoneSegmentPose> getSegmentedPoses() {
        return segmentedPoses;
    }

    Map<String, Float> getBoneCubeAlphaMultipliers() {
        return boneCubeAlphaMultipliers;
    }

    Set<String> getHiddenBoneCubes() {
        return hiddenBoneCubes;
    }

    Set<String> getHiddenSubtrees() {
        return hiddenSubtrees;
    }

    /**
     * A whitespace-only name is rejected, but accepted names are stored untrimmed, so " arm" and
     * "arm" are separate keys.
     */
    private static void requireBone(String bone) {
        if (bone == null || bone.trim().isEmpty()) {
            throw new IllegalArgumentException("Geo render option requires a bone name.");
        }
    }

    /**
     * Copies into an insertion-ordered LinkedHashMap so that derived options keep the order in
     * which bones were added.
     */
    private static <V> Map<String, V> copy(Map<String, V> source) {
        return new LinkedHashMap<>(source);
    }

    private static Set<String> copy(Set<String> source) {
        return new LinkedHashSet<>(source);
    }

    /**
     * Wraps without copying, which holds up because every caller passes a map it has just built.
     */
    private static <V> Map<String, V> immutable(Map<String, V> source) {
        return Collections.unmodifiableMap(source);
    }

    private static Set<String> immutable(Set<String> source) {
        return Collections.unmodifiableSet(source);
    }
}

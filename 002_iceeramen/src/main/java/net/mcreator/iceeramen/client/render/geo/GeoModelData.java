/*
 * Loads one geometry from a minecraft:geometry JSON document into a bone tree that parse fills
 * once, and draws it through vertex builders. parse validates the JSON, builds BoneData, CubeData
 * and QuadData records, links parents by name and rejects cycles; the constructor then precomputes
 * bind-pose matrices. A caller creates a Pose, writes offsets into its arrays, and calls resolve
 * to turn it into per-bone matrices, visibility and alpha held in a ResolvedPose, which render,
 * renderSubtree(s) or renderBulk then draw onto the caller's stack. Segmented bones blend an upper
 * and a lower transform across a split height. renderBulk reuses captured vertex bytes and
 * rewrites only positions and normals while its other inputs stay the same.
 */
package net.mcreator.iceeramen.client.render.geo;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.matrix.MatrixStack;
import com.mojang.blaze3d.vertex.IVertexBuilder;
import com.mojang.blaze3d.vertex.IVertexConsumer;

import java.io.Reader;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.mcreator.iceeramen.client.render.BufferPairs;
import net.mcreator.iceeramen.client.render.mode.ModeRenderOptimizations;
import net.minecraft.client.renderer.BufferBuilder;
import net.minecraft.client.renderer.vertex.DefaultVertexFormats;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.math.vector.Matrix3f;
import net.minecraft.util.math.vector.Matrix4f;
import net.minecraft.util.math.vector.Vector3f;
import net.minecraft.util.math.vector.Vector4f;

/** Parse-time-validated {@code minecraft:geometry} model. */
final class GeoModelData {
    /**
     * Only these three exact strings are accepted by parse; any other format_version is rejected
     * with a GeoAssetException that lists all three.
     */
    private static final String LEGACY_FORMAT_VERSION = "1.12.0";
    private static final String MODERN_FORMAT_VERSION = "1.21.0";
    private static final String MODERN_FORMAT_VERSION_110 = "1.21.110";

    /**
     * Model Y coordinates are converted with {@code 24 - y} before scaling to render units.
     */
    private static final float MODEL_ANCHOR_Y = 24.0F;

    /** Converts model units to Minecraft render units. */
    private static final float MODEL_SCALE = 1.0F / 16.0F;

    private final ResourceLocation source;
    private final String identifier;
    private final float textureWidth;
    private final float textureHeight;
    /**
     * Bones in the order they appear in the JSON bones array; every per-bone array in this class
     * and in Pose and ResolvedPose uses the same index.
     */
    private final BoneData[] bones;
    /**
     * Indexes of bones without a parent, in file order. Every traversal (bind, resolve, render,
     * bulk write) starts from these, and parse rejects missing parents and cycles, so every bone
     * is reachable from one of them.
     */
    private final int[] roots;
    /**
     * Unmodifiable name-to-index map in file order; boneIndex returns -1 for names not present
     * rather than throwing.
     */
    private final Map<String, Integer> boneIndexes;
    /**
     * Total cubes across all bones, summed while parsing.
     */
    private final int cubeCount;

    /**
     * Bind-pose projections computed at construction, indexed like {@link #bones}
     * and each bone's cube array.
     */
    private final Matrix4f[] bindBoneMatrices;
    /**
     * For bone i and cube c, the bind bone matrix of i multiplied by that cube's pivot rotation;
     * render passes it on so projecting builders receive each vertex's position in the unanimated
     * pose.
     */
    private final Matrix4f[][] bindCubeMatrices;

    private GeoModelData(ResourceLocation source, String identifier, float textureWidth, float textureHeight,
            BoneData[] bones, int[] roots, Map<String, Integer> boneIndexes, int cubeCount) {
        this.source = source;
        this.identifier = identifier;
        this.textureWidth = textureWidth;
        this.textureHeight = textureHeight;
        this.bones = bones;
        this.roots = roots;
        this.boneIndexes = boneIndexes;
        this.cubeCount = cubeCount;

        // Bind matrices come only from authored pivots and rotations, with no pose offsets. Each
        // bone has at most one parent and parse has rejected cycles, so walking down from the
        // roots fills every slot exactly once and no entry is left null.
        this.bindBoneMatrices = new Matrix4f[bones.length];
        MatrixStack bind = new MatrixStack();
        for (int root : roots)
            resolveBindBone(root, bind);

        // Runs after the bind walk because each cube's projection starts from its bone's finished
        // bind matrix.
        this.bindCubeMatrices = new Matrix4f[bones.length][];
        for (int i = 0; i < bones.length; i++) {
            CubeData[] cubes = bones[i].cubes;
            Matrix4f[] matrices = new Matrix4f[cubes.length];
            for (int c = 0; c < cubes.length; c++)
                matrices[c] = cubes[c].bindProjectionMatrix(bindBoneMatrices[i]);
            this.bindCubeMatrices[i] = matrices;
        }
    }

    /**
     * Recursively pushes a stack entry, rotates about the bone's pivot by its authored rotation,
     * stores the result, and descends so each child composes onto its parent's bind transform. The
     * pop in finally restores the caller's entry even if a child throws.
     */
    private void resolveBindBone(int index, MatrixStack matrices) {
        BoneData bone = bones[index];
        matrices.func_227860_a_();
        try {
            // Translate to the pivot, rotate, translate back: a pivot of (2, 20, -1) moves by
            // (0.125, 0.25, -0.0625) render units, so the rotation happens about that point
            // instead of the model origin.
            translatePoint(matrices, bone.pivot, 1.0F);
            rotateCubeGeo(matrices, bone.rotation[0], bone.rotation[1], bone.rotation[2]);
            translatePoint(matrices, bone.pivot, -1.0F);
            // Copied because the stack entry is changed further by the children and discarded by
            // the pop.
            bindBoneMatrices[index] = new Matrix4f(matrices.func_227866_c_().func_227870_a_());
            for (int child : bone.children)
                resolveBindBone(child, matrices);
        } finally {
            matrices.func_227865_b_();
        }
    }

    /**
     * Reads the whole document, picks one geometry and builds the model. With identifier null the
     * document must hold exactly one geometry; otherwise the geometry whose description identifier
     * equals it is used, and two matches are an error. Structural problems surface as
     * GeoAssetException with a context string naming the source.
     */
    static GeoModelData parse(Reader reader, ResourceLocation source, String identifier) {
        String context = "Geo geometry " + source;
        JsonElement parsed;
        try {
            // Any runtime failure of the JSON parser, such as malformed syntax, is rewrapped so
            // callers only deal with GeoAssetException.
            parsed = new JsonParser().parse(reader);
        } catch (RuntimeException exception) {
            throw new GeoAssetException(context + " is not valid JSON.", exception);
        }
        JsonObject root = requireObject(parsed, context + " root");
        String formatVersion = requireString(root, "format_version", context);
        if (!LEGACY_FORMAT_VERSION.equals(formatVersion) && !MODERN_FORMAT_VERSION.equals(formatVersion)
                && !MODERN_FORMAT_VERSION_110.equals(formatVersion)) {
            throw new GeoAssetException(context + " uses unsupported format " + formatVersion + "; expected "
                    + LEGACY_FORMAT_VERSION + " or " + MODERN_FORMAT_VERSION + " or " + MODERN_FORMAT_VERSION_110
                    + ".");
        }

        JsonArray geometries = requireArray(root, "minecraft:geometry", context);
        if (geometries.size() == 0)
            throw new GeoAssetException(context + " contains no geometries.");

        JsonObject selectedGeometry = null;
        String selectedIdentifier = null;
        // Every geometry's description and identifier are validated even when it is not the one
        // selected, so a malformed sibling entry rejects the whole document.
        for (JsonElement element : geometries) {
            JsonObject geometry = requireObject(element, context + " geometry");
            JsonObject description = requireObject(geometry.get("description"), context + " geometry description");
            String itemIdentifier = requireString(description, "identifier", context + " geometry description");
            if (identifier == null) {
                // Without a requested identifier the choice is only unambiguous for a single-entry
                // array; a two-entry array throws while visiting its first element.
                if (geometries.size() != 1)
                    throw new GeoAssetException(context + " contains multiple geometries; an identifier is required.");
                selectedGeometry = geometry;
                selectedIdentifier = itemIdentifier;
            } else if (identifier.equals(itemIdentifier)) {
                // A second match means the requested identifier is ambiguous.
                if (selectedGeometry != null)
                    throw new GeoAssetException(context + " contains duplicate geometry identifier " + identifier + ".");
                selectedGeometry = geometry;
                selectedIdentifier = itemIdentifier;
            }
        }
        // Reached when an identifier was given and nothing matched; the null-identifier case
        // always selects or throws inside the loop.
        if (selectedGeometry == null)
            throw new GeoAssetException(context + " does not contain geometry " + identifier + ".");

        JsonObject description = requireObject(selectedGeometry.get("description"), context + " geometry description");
        // Texture size divides every UV in QuadData, so zero, negative and non-finite sizes are
        // rejected here.
        float textureWidth = requirePositive(description, "texture_width", context + " geometry description");
        float textureHeight = requirePositive(description, "texture_height", context + " geometry description");

        JsonArray boneArray = requireArray(selectedGeometry, "bones", context + " geometry " + selectedIdentifier);
        List<BoneData> bones = new ArrayList<>(boneArray.size());
        Map<String, Integer> indexes = new LinkedHashMap<>();
        int cubeCount = 0;
        // First pass: create every bone and assign indexes in file order. Parents are only names
        // at this point because a parent may appear later in the array.
        for (JsonElement element : boneArray) {
            JsonObject boneJson = requireObject(element, context + " bone");
            String name = requireString(boneJson, "name", context + " bone");
            // Blank means empty after trimming, so a name made only of spaces is rejected too.
            if (name.trim().isEmpty())
                throw new GeoAssetException(context + " contains a blank bone name.");
            if (indexes.containsKey(name))
                throw new GeoAssetException(context + " contains duplicate bone " + name + ".");
            // The index is the bone's position in the list being built, which is also its slot in
            // every per-bone array later.
            int index = bones.size();
            indexes.put(name, index);

            String parentName = optionalString(boneJson, "parent", context + " bone " + name);
            // A missing or JSON-null pivot or rotation defaults to a zero vector; a present value
            // must be exactly three finite numbers.
            float[] pivot = optionalVector(boneJson.get("pivot"), new float[] { 0.0F, 0.0F, 0.0F },
                    context + " bone " + name + " pivot");
            float[] rotation = optionalVector(boneJson.get("rotation"), new float[] { 0.0F, 0.0F, 0.0F },
                    context + " bone " + name + " rotation");
            // A bone-level mirror flag is handed to every cube of this bone, where it is combined
            // with the cube's own flag.
            boolean boneMirror = optionalBoolean(boneJson, "mirror", false, context + " bone " + name);
            List<CubeData> cubes = new ArrayList<>();
            JsonElement cubesElement = boneJson.get("cubes");
            // A bone with no cubes, or with cubes set to JSON null, is kept as a pure transform
            // node.
            if (cubesElement != null && !cubesElement.isJsonNull()) {
                JsonArray cubeArray = requireArray(cubesElement, context + " bone " + name + " cubes");
                for (int i = 0; i < cubeArray.size(); i++) {
                    cubes.add(CubeData.parse(requireObject(cubeArray.get(i), context + " bone " + name + " cube " + i),
                            boneMirror, context + " bone " + name + " cube " + i));
                }
            }
            cubeCount += cubes.size();
            bones.add(new BoneData(index, name, parentName, pivot, rotation, cubes.toArray(new CubeData[0])));
        }

        // Second pass: resolve parent names to indexes and build child lists. A bone without a
        // parent becomes a root; child lists keep file order, which fixes the traversal and vertex
        // order everywhere else.
        List<Integer> roots = new ArrayList<>();
        List<List<Integer>> children = new ArrayList<>(bones.size());
        for (int i = 0; i < bones.size(); i++)
            children.add(new ArrayList<Integer>());
        for (BoneData bone : bones) {
            if (bone.parentName == null) {
                roots.add(bone.index);
                continue;
            }
            Integer parentIndex = indexes.get(bone.parentName);
            if (parentIndex == null)
                throw new GeoAssetException(
                        context + " bone " + bone.name + " references missing parent " + bone.parentName + ".");
            // Self-parenting is caught here directly; longer cycles are caught by validateAcyclic.
            if (parentIndex == bone.index)
                throw new GeoAssetException(context + " bone " + bone.name + " cannot parent itself.");
            bone.parentIndex = parentIndex;
            children.get(parentIndex).add(bone.index);
        }

        // Per-bone marks for the cycle walk: 0 unvisited, 1 on the current parent chain, 2 known
        // to end at a root.
        byte[] visitState = new byte[bones.size()];
        for (BoneData bone : bones)
            validateAcyclic(bone.index, bones, visitState, context);
        // Checked after the cycle walk, so a file whose bones all form a loop reports the cycle.
        // An empty bones array is allowed and yields a model that draws nothing.
        if (!bones.isEmpty() && roots.isEmpty())
            throw new GeoAssetException(context + " has no root bone.");

        for (BoneData bone : bones)
            bone.children = toIntArray(children.get(bone.index));

        // The index map is copied into a fresh LinkedHashMap before being wrapped, so the
        // parse-local map is not what the model holds.
        return new GeoModelData(source, selectedIdentifier, textureWidth, textureHeight, bones.toArray(new BoneData[0]),
                toIntArray(roots), Collections.unmodifiableMap(new LinkedHashMap<>(indexes)), cubeCount);
    }

    /**
     * A fresh pose sized to this model, with zero offsets and unit scale.
     */
    Pose createPose() {
        return new Pose(bones.length);
    }

    /**
     * Returns the file-order index, or -1 when the name is unknown.
     */
    int boneIndex(String name) {
        Integer index = boneIndexes.get(name);
        return index == null ? -1 : index.intValue();
    }

    int getBoneCount() {
        return bones.length;
    }

    int getCubeCount() {
        return cubeCount;
    }

    int getRootCount() {
        return roots.length;
    }

    String getIdentifier() {
        return identifier;
    }

    /**
     * Returns null both for an unknown bone and for a bone without cubes.
     */
    CubeData firstCube(String boneName) {
        int index = boneIndex(boneName);
        return index < 0 || bones[index].cubes.length == 0 ? null : bones[index].cubes[0];
    }

    /**
     * Returns a copy, so callers cannot change the pivot the model renders with; null for an
     * unknown bone.
     */
    float[] bonePivot(String boneName) {
        int index = boneIndex(boneName);
        return index < 0 ? null : bones[index].pivot.clone();
    }

    /**
     * Returns the parent name as written in the JSON, or null for a root or an unknown bone.
     */
    String boneParent(String boneName) {
        int index = boneIndex(boneName);
        return index < 0 ? null : bones[index].parentName;
    }

    /** Resolves the pose with default options and renders it. */
    void render(Pose pose, MatrixStack matrices, IVertexBuilder builder, int packedLight, int packedOverlay, float red,
            float green, float blue, float alpha) {
        render(resolve(pose, GeoRenderOptions.defaults()), matrices, builder, packedLight, packedOverlay, red, green,
                blue, alpha);
    }

    /**
     * Builds the per-bone matrices for one pose. Visibility starts all true and is cleared by
     * hidden-bone options, hidden subtrees and, during the walk, by zero scales; alpha multipliers
     * start at 1 and take per-bone overrides. Null options mean defaults; a null pose or one built
     * for a model with another bone count is rejected.
     */
    ResolvedPose resolve(Pose pose, GeoRenderOptions options) {
        if (pose == null || pose.boneCount != bones.length) {
            throw new IllegalArgumentException("Geo pose does not match " + source + ".");
        }
        GeoRenderOptions renderOptions = options == null ? GeoRenderOptions.defaults() : options;
        boolean[] emitCubes = new boolean[bones.length];
        for (int index = 0; index < emitCubes.length; index++) emitCubes[index] = true;
        // Unknown bone names in any option throw through requireBone rather than being ignored.
        for (String bone : renderOptions.getHiddenBoneCubes())
            emitCubes[requireBone(bone, "cube visibility")] = false;
        for (String bone : renderOptions.getHiddenSubtrees())
            hideSubtree(requireBone(bone, "subtree visibility"), emitCubes);

        float[] cubeAlphaMultipliers = new float[bones.length];
        for (int index = 0; index < cubeAlphaMultipliers.length; index++) cubeAlphaMultipliers[index] = 1.0F;
        for (Map.Entry<String, Float> override : renderOptions.getBoneCubeAlphaMultipliers().entrySet()) {
            // If two entries name the same bone, the later one in the map's iteration order wins.
            cubeAlphaMultipliers[requireBone(override.getKey(), "cube alpha")] = override.getValue();
        }

        // Lower and lower-attachment arrays stay null for bones without a segmented pose;
        // hasLowerAttachment relies on that.
        Matrix4f[] boneMatrices = new Matrix4f[bones.length];
        Matrix3f[] boneNormalMatrices = new Matrix3f[bones.length];
        Matrix4f[] attachmentMatrices = new Matrix4f[bones.length];
        Matrix3f[] attachmentNormalMatrices = new Matrix3f[bones.length];
        Matrix4f[] lowerBoneMatrices = new Matrix4f[bones.length];
        Matrix3f[] lowerBoneNormalMatrices = new Matrix3f[bones.length];
        Matrix4f[] lowerAttachmentMatrices = new Matrix4f[bones.length];
        Matrix3f[] lowerAttachmentNormalMatrices = new Matrix3f[bones.length];
        GeoBoneSegmentPose[] segmentedPoses = new GeoBoneSegmentPose[bones.length];
        for (Map.Entry<String, GeoBoneSegmentPose> override : renderOptions.getSegmentedPoses().entrySet()) {
            segmentedPoses[requireBone(override.getKey(), "segmented pose")] = override.getValue();
        }
        // A fresh identity stack, so all resolved matrices are relative to the model root and
        // independent of the caller's stack; the render methods multiply them onto the caller's
        // stack later.
        MatrixStack matrices = new MatrixStack();
        for (int root : roots)
            resolveBone(root, pose, matrices, boneMatrices, boneNormalMatrices, attachmentMatrices,
                    attachmentNormalMatrices, lowerBoneMatrices, lowerBoneNormalMatrices, lowerAttachmentMatrices,
                    lowerAttachmentNormalMatrices, segmentedPoses, emitCubes);
        return new ResolvedPose(bones.length, boneMatrices, boneNormalMatrices, attachmentMatrices,
                attachmentNormalMatrices, lowerBoneMatrices, lowerBoneNormalMatrices, segmentedPoses,
                lowerAttachmentMatrices, lowerAttachmentNormalMatrices, emitCubes, cubeAlphaMultipliers);
    }

    /**
     * Draws every root subtree from an already resolved pose onto the caller's stack. Colour
     * components are clamped and converted to 0-255 once here and passed as integers to every
     * vertex.
     */
    void render(ResolvedPose resolvedPose, MatrixStack matrices, IVertexBuilder builder, int packedLight,
            int packedOverlay, float red, float green, float blue, float alpha) {
        if (resolvedPose == null || resolvedPose.boneCount != bones.length)
            throw new IllegalArgumentException("Resolved Geo pose does not match " + source + ".");
        int renderRed = color(red);
        int renderGreen = color(green);
        int renderBlue = color(blue);
        int renderAlpha = color(alpha);
        // One scratch per pass: its fields are overwritten per bone and per cube, and the two mode
        // flags are read once when it is created.
        RenderScratch scratch = new RenderScratch();
        for (int root : roots)
            renderResolvedBone(root, resolvedPose, matrices, builder, packedLight, packedOverlay, renderRed,
                    renderGreen, renderBlue, renderAlpha, scratch);
    }

    /**
     * Draws one bone and its descendants; the bone need not be a root. Its resolved matrices
     * already include its ancestors, so the result lines up with a full render that uses the same
     * stack.
     */
    void renderSubtree(ResolvedPose resolvedPose, String rootBone, MatrixStack matrices, IVertexBuilder builder,
            int packedLight, int packedOverlay, float red, float green, float blue, float alpha) {
        renderResolvedBone(requireBone(rootBone, "render subtree"), resolvedPose, matrices, builder, packedLight,
                packedOverlay, color(red), color(green), color(blue), color(alpha), new RenderScratch());
    }

    /** Renders the root subtrees named by the given bones from one resolved pose. */
    void renderSubtrees(ResolvedPose resolvedPose, String rootBone, String secondaryRootBone, MatrixStack matrices,
            IVertexBuilder builder, int packedLight, int packedOverlay, float red, float green, float blue,
            float alpha) {
        // Only roots are compared below, so a name that refers to a non-root bone draws nothing
        // here. When both names are the same root it is still drawn once, because each root is
        // tested a single time.
        int primary = requireBone(rootBone, "render subtree");
        int secondary = secondaryRootBone == null ? -1 : requireBone(secondaryRootBone, "render subtree");
        RenderScratch scratch = new RenderScratch();
        for (int root : roots) {
            if (root == primary || root == secondary) {
                renderResolvedBone(root, resolvedPose, matrices, builder, packedLight, packedOverlay, color(red),
                        color(green), color(blue), color(alpha), scratch);
            }
        }
    }

    /** Reusable matrices and vectors for one resolved-model render pass. */
    private static final class RenderScratch {
        /**
         * Upper and lower composed matrices for segmented cubes; the plain path uses cube and
         * cubeNormal instead.
         */
        final Matrix4f upper = new Matrix4f();
        final Matrix4f lower = new Matrix4f();
        final Matrix3f upperNormal = new Matrix3f();
        final Matrix3f lowerNormal = new Matrix3f();
        /**
         * Each point is reset with w = 1 before every transform. upperPoint carries the rendered
         * position; lowerPoint carries the lower-matrix or bind-space position.
         */
        final Vector4f upperPoint = new Vector4f(0.0F, 0.0F, 0.0F, 1.0F);
        final Vector4f lowerPoint = new Vector4f(0.0F, 0.0F, 0.0F, 1.0F);
        final Vector3f upperVector = new Vector3f(0.0F, 0.0F, 0.0F);
        final Vector3f lowerVector = new Vector3f(0.0F, 0.0F, 0.0F);
        /**
         * Per-quad transformed normals for the segmented path, kept apart from upperVector and
         * lowerVector because those are rewritten for each vertex.
         */
        final Vector3f quadUpperNormal = new Vector3f(0.0F, 0.0F, 0.0F);
        final Vector3f quadLowerNormal = new Vector3f(0.0F, 0.0F, 0.0F);
        /** Mode opt-in: compose matrices directly and write whole vertices on builders that accept them. */
        final boolean fastVertices = ModeRenderOptimizations.fastGeoVertices();
        /**
         * Enables handing whole vertices, with their bind-space position, to builders that
         * implement GeoProjectedVertexBuilder.
         */
        final boolean projectedVertices = ModeRenderOptimizations.fastProjectedMaterials();
        // Per-cube composition scratch.
        final Matrix4f boneUpper = new Matrix4f();
        final Matrix4f boneLower = new Matrix4f();
        final Matrix4f cube = new Matrix4f();
        final Matrix3f boneUpperNormal = new Matrix3f();
        final Matrix3f boneLowerNormal = new Matrix3f();
        final Matrix3f cubeNormal = new Matrix3f();
    }

    /**
     * Computes the bone's matrices on the shared stack and recurses into children. Per bone: pose
     * position, move to pivot, rotate, scale, capture attachment, move back, capture bone matrix.
     * Attachment matrices therefore have their origin at the pivot and bone matrices at the model
     * origin; both are copied before the children change the stack.
     */
    private void resolveBone(int index, Pose pose, MatrixStack matrices, Matrix4f[] boneMatrices,
            Matrix3f[] boneNormalMatrices, Matrix4f[] attachmentMatrices, Matrix3f[] attachmentNormalMatrices,
            Matrix4f[] lowerBoneMatrices, Matrix3f[] lowerBoneNormalMatrices, Matrix4f[] lowerAttachmentMatrices,
            Matrix3f[] lowerAttachmentNormalMatrices, GeoBoneSegmentPose[] segmentPoses, boolean[] emitCubes) {
        BoneData bone = bones[index];
        // Pose arrays hold three floats per bone; bone 2 reads slots 6, 7 and 8.
        int base = index * 3;
        float positionX = pose.position[base];
        float positionY = pose.position[base + 1];
        float positionZ = pose.position[base + 2];
        // Animation rotation is added to the authored rotation, while runtime rotation is kept
        // apart because rotateBoneGeo applies it with different signs per axis.
        float authoredRotationX = bone.rotation[0] + pose.animationRotation[base];
        float authoredRotationY = bone.rotation[1] + pose.animationRotation[base + 1];
        float authoredRotationZ = bone.rotation[2] + pose.animationRotation[base + 2];
        float runtimeRotationX = pose.rotation[base];
        float runtimeRotationY = pose.rotation[base + 1];
        float runtimeRotationZ = pose.rotation[base + 2];
        float scaleX = pose.scale[base];
        float scaleY = pose.scale[base + 1];
        float scaleZ = pose.scale[base + 2];
        // Negative, NaN or infinite scales throw; zero is allowed and handled just below.
        validateScale(bone, scaleX, scaleY, scaleZ);

        // A zero on any axis hides cube output for this bone and all descendants, and the matrices
        // use a scale of 1 so the stack never receives a zero scale. Matrices are still computed,
        // so attachments on the subtree keep a position.
        boolean degenerateScale = scaleX == 0.0F || scaleY == 0.0F || scaleZ == 0.0F;
        if (degenerateScale)
            hideSubtree(index, emitCubes);
        GeoBoneSegmentPose segmentPose = segmentPoses[index];
        // Absolute segment matrices replace the lower transform outright instead of building it
        // from the stack.
        if (segmentPose != null && segmentPose.hasAbsoluteMatrices()) {
            lowerBoneMatrices[index] = segmentPose.lowerMatrix();
            lowerBoneNormalMatrices[index] = segmentPose.lowerNormalMatrix();
            // A separate stack seeded with the lower matrices lets the attachment translation be
            // applied on top of them without touching the shared stack.
            MatrixStack lowerAttachment = new MatrixStack();
            lowerAttachment.func_227866_c_().func_227870_a_().func_226595_a_(lowerBoneMatrices[index]);
            lowerAttachment.func_227866_c_().func_227872_b_().func_226118_b_(lowerBoneNormalMatrices[index]);
            translatePoint(lowerAttachment,
                    new float[] { segmentPose.getPivotX(), segmentPose.getPivotY(), segmentPose.getPivotZ() }, 1.0F);
            lowerAttachmentMatrices[index] = new Matrix4f(lowerAttachment.func_227866_c_().func_227870_a_());
            lowerAttachmentNormalMatrices[index] = new Matrix3f(lowerAttachment.func_227866_c_().func_227872_b_());
        } else if (segmentPose != null) {
            GeoBonePose lowerPose = segmentPose.getLowerPose();
            validateScale(bone, lowerPose.getScaleX(), lowerPose.getScaleY(), lowerPose.getScaleZ());
            boolean lowerDegenerateScale = lowerPose.getScaleX() == 0.0F || lowerPose.getScaleY() == 0.0F
                    || lowerPose.getScaleZ() == 0.0F;
            if (lowerDegenerateScale)
                hideSubtree(index, emitCubes);
            matrices.func_227860_a_();
            try {
                // Model Y grows opposite to render Y, so the offset's Y is negated: a Y of 16
                // model units moves by -1.0 render units.
                matrices.func_227861_a_(lowerPose.getPositionX() * MODEL_SCALE,
                        -lowerPose.getPositionY() * MODEL_SCALE, lowerPose.getPositionZ() * MODEL_SCALE);
                float[] loweredPivot = new float[] { segmentPose.getPivotX(), segmentPose.getPivotY(),
                        segmentPose.getPivotZ() };
                translatePoint(matrices, loweredPivot, 1.0F);
                // Uses the bone's authored rotation without animation rotation, combined with the
                // lower pose's own rotation.
                rotateBoneGeo(matrices, bone.rotation[0], bone.rotation[1], bone.rotation[2],
                        lowerPose.getRotationXDegrees(), lowerPose.getRotationYDegrees(), lowerPose.getRotationZDegrees());
                matrices.func_227862_a_(lowerDegenerateScale ? 1.0F : lowerPose.getScaleX(),
                        lowerDegenerateScale ? 1.0F : lowerPose.getScaleY(),
                        lowerDegenerateScale ? 1.0F : lowerPose.getScaleZ());
                // Captured while still at the pivot, before the translation back.
                lowerAttachmentMatrices[index] = new Matrix4f(matrices.func_227866_c_().func_227870_a_());
                lowerAttachmentNormalMatrices[index] = new Matrix3f(matrices.func_227866_c_().func_227872_b_());
                translatePoint(matrices, loweredPivot, -1.0F);
                lowerBoneMatrices[index] = new Matrix4f(matrices.func_227866_c_().func_227870_a_());
                lowerBoneNormalMatrices[index] = new Matrix3f(matrices.func_227866_c_().func_227872_b_());
            } finally {
                matrices.func_227865_b_();
            }
        }
        matrices.func_227860_a_();
        try {
            // Pose position is applied before the pivot rotation, so it moves the bone without
            // changing the point it rotates around.
            matrices.func_227861_a_(positionX * MODEL_SCALE, -positionY * MODEL_SCALE, positionZ * MODEL_SCALE);
            translatePoint(matrices, bone.pivot, 1.0F);
            rotateBoneGeo(matrices, authoredRotationX, authoredRotationY, authoredRotationZ, runtimeRotationX,
                    runtimeRotationY, runtimeRotationZ);
            // A zero scale is replaced by 1 on all three axes at once, not only on the zero axis.
            matrices.func_227862_a_(degenerateScale ? 1.0F : scaleX, degenerateScale ? 1.0F : scaleY,
                    degenerateScale ? 1.0F : scaleZ);
            attachmentMatrices[index] = new Matrix4f(matrices.func_227866_c_().func_227870_a_());
            attachmentNormalMatrices[index] = new Matrix3f(matrices.func_227866_c_().func_227872_b_());
            translatePoint(matrices, bone.pivot, -1.0F);
            boneMatrices[index] = new Matrix4f(matrices.func_227866_c_().func_227870_a_());
            boneNormalMatrices[index] = new Matrix3f(matrices.func_227866_c_().func_227872_b_());
            // With absolute matrices the segment's upper matrix replaces the stack result, and the
            // attachment is rebuilt from it by moving to the bone pivot, so the attachment again
            // sits at the pivot.
            if (segmentPose != null && segmentPose.hasAbsoluteMatrices()) {
                boneMatrices[index] = segmentPose.upperMatrix();
                boneNormalMatrices[index] = segmentPose.upperNormalMatrix();
                MatrixStack upperAttachment = new MatrixStack();
                upperAttachment.func_227866_c_().func_227870_a_().func_226595_a_(boneMatrices[index]);
                upperAttachment.func_227866_c_().func_227872_b_().func_226118_b_(boneNormalMatrices[index]);
                translatePoint(upperAttachment, bone.pivot, 1.0F);
                attachmentMatrices[index] = new Matrix4f(upperAttachment.func_227866_c_().func_227870_a_());
                attachmentNormalMatrices[index] = new Matrix3f(upperAttachment.func_227866_c_().func_227872_b_());
            }

            // Children normally compose onto the shared stack, which still holds this bone's
            // matrix after the translation back. With absolute matrices they start instead from a
            // fresh stack seeded with the segment's upper matrix, so the absolute placement
            // carries down the tree.
            MatrixStack childMatrices = matrices;
            if (segmentPose != null && segmentPose.hasAbsoluteMatrices()) {
                childMatrices = new MatrixStack();
                childMatrices.func_227866_c_().func_227870_a_().func_226595_a_(boneMatrices[index]);
                childMatrices.func_227866_c_().func_227872_b_().func_226118_b_(boneNormalMatrices[index]);
            }
            for (int child : bone.children)
                resolveBone(child, pose, childMatrices, boneMatrices, boneNormalMatrices, attachmentMatrices,
                        attachmentNormalMatrices, lowerBoneMatrices, lowerBoneNormalMatrices, lowerAttachmentMatrices,
                        lowerAttachmentNormalMatrices, segmentPoses, emitCubes);
        } finally {
            matrices.func_227865_b_();
        }
    }

    /**
     * Draws a bone's cubes and then its children. The outer stack is not changed between calls:
     * resolved matrices already contain all ancestors, so each bone composes the stack with its
     * own matrix, and children receive the same outer stack rather than one multiplied by the
     * parent.
     */
    private void renderResolvedBone(int index, ResolvedPose resolvedPose, MatrixStack matrices, IVertexBuilder builder,
            int packedLight, int packedOverlay, int red, int green, int blue, int alpha, RenderScratch scratch) {
        BoneData bone = bones[index];
        // A hidden bone skips only its own cubes; recursion still visits its children, whose flags
        // are checked separately.
        if (resolvedPose.emitCubes[index] && bone.cubes.length > 0) {
            // Per-bone alpha is the pass alpha times the multiplier, rounded and clamped: alpha
            // 200 with multiplier 0.5 gives 100, and multiplier 2 on alpha 200 gives 255.
            int boneAlpha = Math.max(0, Math.min(255, Math.round(alpha * resolvedPose.cubeAlphaMultipliers[index])));
            GeoBoneSegmentPose segmentPose = resolvedPose.segmentedPoses[index];
            if (segmentPose != null) {
                // Must run before the cube loop, because renderSegmented copies these per-bone
                // products into its working matrices when fastVertices is on.
                if (scratch.fastVertices) {
                    // Compose the outer stack with the bone's upper and lower transforms once per bone.
                    scratch.boneUpper.set(matrices.func_227866_c_().func_227870_a_());
                    scratch.boneUpper.func_226595_a_(resolvedPose.boneMatrices[index]);
                    scratch.boneUpperNormal.func_226114_a_(matrices.func_227866_c_().func_227872_b_());
                    scratch.boneUpperNormal.func_226118_b_(resolvedPose.boneNormalMatrices[index]);
                    scratch.boneLower.set(matrices.func_227866_c_().func_227870_a_());
                    scratch.boneLower.func_226595_a_(resolvedPose.lowerBoneMatrices[index]);
                    scratch.boneLowerNormal.func_226114_a_(matrices.func_227866_c_().func_227872_b_());
                    scratch.boneLowerNormal.func_226118_b_(resolvedPose.lowerBoneNormalMatrices[index]);
                }
                for (int cubeIndex = 0; cubeIndex < bone.cubes.length; cubeIndex++) {
                    CubeData cube = bone.cubes[cubeIndex];
                    cube.renderSegmented(matrices, builder, textureWidth, textureHeight, packedLight, packedOverlay,
                            red, green, blue, boneAlpha, resolvedPose.boneMatrices[index],
                            resolvedPose.boneNormalMatrices[index], resolvedPose.lowerBoneMatrices[index],
                            resolvedPose.lowerBoneNormalMatrices[index], segmentPose, bindCubeMatrices[index][cubeIndex],
                            scratch);
                }
            } else {
                // Non-segmented bones multiply their matrix onto one pushed entry shared by all
                // their cubes, then pop so children are drawn against the original entry.
                matrices.func_227860_a_();
                try {
                    matrices.func_227866_c_().func_227870_a_().func_226595_a_(resolvedPose.boneMatrices[index]);
                    matrices.func_227866_c_().func_227872_b_().func_226118_b_(resolvedPose.boneNormalMatrices[index]);
                    for (int cubeIndex = 0; cubeIndex < bone.cubes.length; cubeIndex++) {
                        CubeData cube = bone.cubes[cubeIndex];
                        cube.render(matrices, builder, textureWidth, textureHeight, packedLight, packedOverlay, red,
                                green, blue, boneAlpha, bindCubeMatrices[index][cubeIndex], scratch);
                    }
                } finally {
                    matrices.func_227865_b_();
                }
            }
        }
        // Children are drawn with the unmodified outer stack.
        for (int child : bone.children)
            renderResolvedBone(child, resolvedPose, matrices, builder, packedLight, packedOverlay, red, green, blue,
                    alpha, scratch);
    }

    // -- Bulk tessellation path ----------------------------------------------------
    //
    // The vertex bytes for a resolved pose are captured once into a template mesh by
    // rendering through a private BufferBuilder; later passes with matching inputs only
    // rewrite the positions and normals in place and hand the whole buffer over.

    /** Vertex size in bytes of the entity vertex format. */
    private static final int BULK_STRIDE = 36;
    /** Byte offset of the packed normal within a vertex. */
    private static final int BULK_NORMAL = 32;

    /**
     * The bulk rewrite writes floats in native byte order, and bulkApplies allows the bulk path
     * only when that order is little-endian.
     */
    private static final boolean BULK_LITTLE_ENDIAN = ByteOrder.nativeOrder() == ByteOrder.LITTLE_ENDIAN;
    /**
     * Probed once at class load; when the probed class is present bulkApplies always returns
     * false.
     */
    private static final boolean BULK_OPTIFINE = bulkClassPresent("net.optifine.Config");
    /** Private builder used only to capture templates. */
    private static BufferBuilder bulkTemplate;

    /**
     * Checks presence without initializing the class; a missing class and a linkage failure both
     * count as absent.
     */
    private static boolean bulkClassPresent(String name) {
        try {
            Class.forName(name, false, GeoModelData.class.getClassLoader());
            return true;
        } catch (ClassNotFoundException | LinkageError absent) {
            return false;
        }
    }

    /**
     * Compares everything baked into the captured bytes apart from positions and normals: model
     * identity, light, overlay, the four colour bytes, cube visibility and per-bone alpha. Pose
     * matrices are not compared because the reuse path rewrites positions and normals from the
     * current pose. Matching visibility also means the same number and order of vertices.
     */
    private static boolean bulkMatches(GeoBulkMesh mesh, GeoModelData model, ResolvedPose resolvedPose, int packedLight,
            int packedOverlay, int red, int green, int blue, int alpha) {
        return mesh.bytes != null && mesh.model == model && mesh.light == packedLight && mesh.overlay == packedOverlay
                && mesh.red == red && mesh.green == green && mesh.blue == blue && mesh.alpha == alpha
                && Arrays.equals(mesh.emit, resolvedPose.emitCubes)
                && Arrays.equals(mesh.cubeAlpha, resolvedPose.cubeAlphaMultipliers);
    }

    /**
     * True when the bulk path can be used: little-endian, no OptiFine, a plain
     * BufferBuilder in the entity vertex format, and the mode opt-ins enabled.
     */
    static boolean bulkApplies(IVertexBuilder builder) {
        // Requires the exact BufferBuilder class, so subclasses and wrappers fall back, and the
        // format checked here must have a 36-byte vertex so the fixed offsets in writeBulkQuad
        // line up.
        return BULK_LITTLE_ENDIAN && !BULK_OPTIFINE
                && builder != null && builder.getClass() == BufferBuilder.class
                && ((BufferBuilder) builder).getVertexFormat() == DefaultVertexFormats.field_227849_i_
                && DefaultVertexFormats.field_227849_i_.func_177338_f() == BULK_STRIDE
                && ModeRenderOptimizations.fastGeoVertices()
                && GeoBulkMesh.enabled();
    }

    /**
     * Adds the resolved pose to {@code builder} through the given bulk mesh. Returns
     * false without writing anything when the bulk path does not apply, so the caller
     * can fall back to {@code render}.
     */
    boolean renderBulk(ResolvedPose resolvedPose, MatrixStack matrices, IVertexBuilder builder, int packedLight,
            int packedOverlay, float red, float green, float blue, float alpha, GeoBulkMesh mesh) {
        // Any mismatch returns false before the target is touched, so the caller can render
        // normally instead.
        if (mesh == null || resolvedPose == null || resolvedPose.boneCount != bones.length
                || !bulkApplies(builder)) {
            return false;
        }
        // Segmented poses stay on the regular render path.
        for (GeoBoneSegmentPose segment : resolvedPose.segmentedPoses)
            if (segment != null)
                return false;
        // The cast holds because bulkApplies accepted only the exact BufferBuilder class.
        BufferBuilder target = (BufferBuilder) builder;
        int renderRed = color(red);
        int renderGreen = color(green);
        int renderBlue = color(blue);
        int renderAlpha = color(alpha);
        // Colours are compared in their 0-255 form, so two float colours that round to the same
        // bytes reuse one template.
        boolean rebuilt = !bulkMatches(mesh, this, resolvedPose, packedLight, packedOverlay,
                renderRed, renderGreen, renderBlue, renderAlpha);
        if (rebuilt) {
            // Capture a fresh template through the regular render path.
            if (bulkTemplate == null)
                bulkTemplate = new BufferBuilder(65536);
            // The template builder is static and shared by every model; it is started, filled and
            // finished within this one call.
            bulkTemplate.func_181668_a(7, DefaultVertexFormats.field_227849_i_); // 7 = GL_QUADS
            // The template comes from the normal render path with the real stack, so its positions
            // already match this frame and no rewrite follows.
            render(resolvedPose, matrices, bulkTemplate, packedLight, packedOverlay, red, green, blue, alpha);
            bulkTemplate.func_178977_d();
            // Takes the finished buffer's byte data; dataLength is whatever remains in that
            // buffer.
            ByteBuffer captured = bulkTemplate.func_227832_f_().getSecond();
            int dataLength = captured.remaining();
            // The direct buffer is reallocated only when the length changes: 24 quads × 4 vertices
            // × 36 bytes = 3456 bytes is kept for later captures of the same size.
            if (mesh.bytes == null || mesh.bytes.capacity() != dataLength)
                mesh.bytes = ByteBuffer.allocateDirect(dataLength).order(ByteOrder.nativeOrder());
            mesh.bytes.clear();
            mesh.bytes.put(captured);
            // Zero the padding byte at the end of every vertex.
            for (int pad = BULK_STRIDE - 1; pad < dataLength; pad += BULK_STRIDE)
                mesh.bytes.put(pad, (byte) 0);
            // Flip sets the limit to the copied length so only the captured vertices are handed
            // over.
            mesh.bytes.flip();
            mesh.model = this;
            mesh.emit = resolvedPose.emitCubes.clone();
            mesh.cubeAlpha = resolvedPose.cubeAlphaMultipliers.clone();
            mesh.light = packedLight;
            mesh.overlay = packedOverlay;
            mesh.red = renderRed;
            mesh.green = renderGreen;
            mesh.blue = renderBlue;
            mesh.alpha = renderAlpha;
            // Counts how many captures this mesh has made.
            mesh.templates++;
        } else {
            // Rewrite positions and normals in place for the current matrices.
            RenderScratch scratch = new RenderScratch();
            // Offsets start at 0 and walk roots, bones, cubes and faces in the same order render
            // used when capturing, so each write lands on the vertex it replaces.
            int vertexIndex = 0;
            for (int root : roots)
                vertexIndex = writeBulkBone(root, resolvedPose, matrices, mesh.bytes, vertexIndex, scratch);
        }
        // The position is reset before handing the buffer over and again afterwards, so the next
        // call finds it at 0.
        mesh.bytes.position(0);
        target.putBulkData(mesh.bytes);
        mesh.bytes.position(0);
        return true;
    }

    /**
     * Follows renderResolvedBone's traversal for non-segmented bones and returns the byte offset
     * after the last vertex written. The cube matrix is composed as CubeData.render does on the
     * fast path, so rewritten positions equal freshly rendered ones.
     */
    private int writeBulkBone(int index, ResolvedPose resolvedPose, MatrixStack matrices, ByteBuffer bulk,
            int vertexIndex, RenderScratch scratch) {
        BoneData bone = bones[index];
        // Hidden bones and bones without cubes contributed no vertices to the template, so they
        // advance nothing here.
        if (resolvedPose.emitCubes[index] && bone.cubes.length > 0) {
            matrices.func_227860_a_();
            try {
                matrices.func_227866_c_().func_227870_a_().func_226595_a_(resolvedPose.boneMatrices[index]);
                matrices.func_227866_c_().func_227872_b_().func_226118_b_(resolvedPose.boneNormalMatrices[index]);
                for (CubeData cube : bone.cubes) {
                    scratch.cube.set(matrices.func_227866_c_().func_227870_a_());
                    scratch.cube.func_226595_a_(cube.localMatrix);
                    scratch.cubeNormal.func_226114_a_(matrices.func_227866_c_().func_227872_b_());
                    scratch.cubeNormal.func_226118_b_(cube.localNormal);
                    // Faces come from the same EnumMap as at capture time, so their order follows
                    // the Face enum.
                    for (QuadData quad : cube.faces.values())
                        vertexIndex = writeBulkQuad(quad, scratch.cube, scratch.cubeNormal, bulk, vertexIndex, scratch);
                }
            } finally {
                matrices.func_227865_b_();
            }
        }
        // Children use the outer stack, matching the render traversal.
        for (int child : bone.children)
            vertexIndex = writeBulkBone(child, resolvedPose, matrices, bulk, vertexIndex, scratch);
        return vertexIndex;
    }

    /**
     * Writes the transformed positions and packed normal of one quad's four vertices
     * at the given byte offset and returns the offset after them.
     */
    private static int writeBulkQuad(QuadData quad, Matrix4f renderedMatrix, Matrix3f renderedNormalMatrix,
            ByteBuffer bulk, int vertexIndex, RenderScratch scratch) {
        // One normal is computed for the whole quad and written into all four vertices.
        scratch.upperVector.func_195905_a(quad.normalX, quad.normalY, quad.normalZ);
        scratch.upperVector.func_229188_a_(renderedNormalMatrix);
        // Each component is converted to a byte with the vertex consumer interface's static
        // helper, so values match what a normal render writes.
        byte nx = IVertexConsumer.func_227846_a_(scratch.upperVector.func_195899_a());
        byte ny = IVertexConsumer.func_227846_a_(scratch.upperVector.func_195900_b());
        byte nz = IVertexConsumer.func_227846_a_(scratch.upperVector.func_195902_c());
        float[] renderedPositions = quad.positions;
        Vector4f point = scratch.upperPoint;
        for (int vertex = 0; vertex < 4; vertex++) {
            // Offsets within the twelve position floats: vertex 3 reads 9, 10 and 11.
            int position = vertex * 3;
            float x = renderedPositions[position] * MODEL_SCALE;
            // Same model-to-render conversion as rendering: a model Y of 8 becomes (24 - 8) / 16 =
            // 1.0 before the matrix is applied.
            float y = (MODEL_ANCHOR_Y - renderedPositions[position + 1]) * MODEL_SCALE;
            float z = renderedPositions[position + 2] * MODEL_SCALE;
            point.func_195911_a(x, y, z, 1.0F);
            point.func_229372_a_(renderedMatrix);
            // Position floats occupy bytes 0 to 11 of each vertex; a quad starting at byte 720
            // writes its vertices at 720, 756, 792 and 828.
            bulk.putFloat(vertexIndex, point.func_195910_a());
            bulk.putFloat(vertexIndex + 4, point.func_195913_b());
            bulk.putFloat(vertexIndex + 8, point.func_195914_c());
            // Normal bytes sit at 32 to 34; bytes 12 to 31 are left as captured.
            bulk.put(vertexIndex + BULK_NORMAL, nx);
            bulk.put(vertexIndex + BULK_NORMAL + 1, ny);
            bulk.put(vertexIndex + BULK_NORMAL + 2, nz);
            vertexIndex += BULK_STRIDE;
        }
        return vertexIndex;
    }

    /**
     * Like boneIndex but throws a GeoAssetException naming the purpose, so a bad name in options
     * or subtree calls fails instead of being skipped.
     */
    private int requireBone(String boneName, String purpose) {
        int index = boneIndex(boneName);
        if (index < 0)
            throw new GeoAssetException("Geo model " + source + " " + purpose + " references unknown bone " + boneName + ".");
        return index;
    }

    /**
     * Clears the flag for the bone and every descendant; hiding an already hidden subtree leaves
     * the flags unchanged.
     */
    private void hideSubtree(int index, boolean[] emitCubes) {
        emitCubes[index] = false;
        for (int child : bones[index].children)
            hideSubtree(child, emitCubes);
    }

    /**
     * Zero passes; resolveBone treats it separately by hiding the subtree.
     */
    private void validateScale(BoneData bone, float scaleX, float scaleY, float scaleZ) {
        if (scaleX < 0.0F || scaleY < 0.0F || scaleZ < 0.0F
                || !Float.isFinite(scaleX) || !Float.isFinite(scaleY) || !Float.isFinite(scaleZ))
            throw new GeoAssetException(
                    "Geo model " + source + " bone " + bone.name + " produced an invalid scale.");
    }

    /**
     * Moves by the point converted to render units with Y flipped around 24; direction 1 goes to
     * the point and -1 back. For point (0, 24, 0) the move is zero, because Y 24 maps to render Y
     * 0.
     */
    private static void translatePoint(MatrixStack matrices, float[] point, float direction) {
        matrices.func_227861_a_(direction * point[0] * MODEL_SCALE,
                direction * (MODEL_ANCHOR_Y - point[1]) * MODEL_SCALE,
                direction * point[2] * MODEL_SCALE);
    }

    /**
     * Runtime X and Z rotations are subtracted from the authored ones and runtime Y is added:
     * authored X 10 with runtime X 30 rotates X by -20.
     */
    private static void rotateBoneGeo(MatrixStack matrices, float rotationX, float rotationY, float rotationZ,
            float runtimeRotationX, float runtimeRotationY, float runtimeRotationZ) {
        rotateCubeGeo(matrices, rotationX - runtimeRotationX, rotationY + runtimeRotationY,
                rotationZ - runtimeRotationZ);
    }

    /**
     * Applies rotations in degrees in Z, then Y, then X order, skipping zero angles.
     */
    private static void rotateCubeGeo(MatrixStack matrices, float rotationX, float rotationY, float rotationZ) {
        // Skipping zero angles avoids pushing identity rotations without changing the result.
        if (rotationZ != 0.0F)
            matrices.func_227863_a_(Vector3f.field_229183_f_.func_229187_a_(rotationZ));
        if (rotationY != 0.0F)
            matrices.func_227863_a_(Vector3f.field_229181_d_.func_229187_a_(rotationY));
        if (rotationX != 0.0F)
            matrices.func_227863_a_(Vector3f.field_229179_b_.func_229187_a_(rotationX));
    }

    /**
     * Maps a 0-1 float to a byte value: 0.5 gives round(127.5) = 128, 1.2 clamps to 255 and -0.1
     * to 0.
     */
    private static int color(float colour) {
        return Math.max(0, Math.min(255, Math.round(colour * 255.0F)));
    }

    /**
     * Follows the parent chain from one bone. Reaching a bone still marked 1 means the chain
     * returned to itself: with A parented to B and B to A, visiting A marks A then B, and B's
     * parent A is still 1, so it throws. Bones marked 2 end the walk early, so no chain is
     * followed twice.
     */
    private static void validateAcyclic(int index, List<BoneData> bones, byte[] visitState, String context) {
        if (visitState[index] == 2)
            return;
        if (visitState[index] == 1)
            throw new GeoAssetException(
                    context + " contains a bone-parent cycle at " + bones.get(index).name + ".");
        visitState[index] = 1;
        int parent = bones.get(index).parentIndex;
        if (parent >= 0)
            validateAcyclic(parent, bones, visitState, context);
        // Marked done only after the parent chain finished without a cycle.
        visitState[index] = 2;
    }

    private static int[] toIntArray(List<Integer> values) {
        int[] result = new int[values.size()];
        for (int i = 0; i < values.size(); i++)
            result[i] = values.get(i).intValue();
        return result;
    }

    /**
     * Names in file order, as an unmodifiable view of the model's map.
     */
    Set<String> boneNames() {
        return Collections.unmodifiableSet(boneIndexes.keySet());
    }

    /** Mutable per-bone position, rotation and scale offsets; scale starts at one. */
    static final class Pose {
        /**
         * Checked by resolve against the model's bone count before any array is read.
         */
        private final int boneCount;
        /**
         * Each array holds x, y, z per bone at index * 3 + axis, so bone 2's Y is slot 7. Position
         * is in model units.
         */
        final float[] position;
        final float[] animationRotation;
        final float[] rotation;
        final float[] scale;

        private Pose(int boneCount) {
            this.boneCount = boneCount;
            this.position = new float[boneCount * 3];
            this.animationRotation = new float[boneCount * 3];
            this.rotation = new float[boneCount * 3];
            this.scale = new float[boneCount * 3];
            // Scale starts at 1 so an untouched pose leaves every bone at its authored size.
            for (int index = 0; index < scale.length; index++)
                scale[index] = 1.0F;
        }

        /**
         * Returns the raw sum without the authored rotation and without the per-axis sign changes
         * resolveBone applies. axis is 0, 1 or 2 for x, y, z.
         */
        float rotation(String boneName, int axis, GeoModelData model) {
            int index = model.boneIndex(boneName);
            if (index < 0)
                throw new IllegalArgumentException("Unknown bone " + boneName);
            int base = index * 3 + axis;
            // Animation and runtime rotation combined.
            return animationRotation[base] + rotation[base];
        }

        /**
         * Throws IllegalArgumentException, not GeoAssetException, for unknown bones.
         */
        float position(String boneName, int axis, GeoModelData model) {
            int index = model.boneIndex(boneName);
            if (index < 0)
                throw new IllegalArgumentException("Unknown bone " + boneName);
            return position[index * 3 + axis];
        }
    }

    /**
     * Resolved per-bone matrices, cube visibility and cube alpha for one {@link Pose}.
     */
    static final class ResolvedPose {
        /**
         * Used by render to reject a resolved pose from a model with a different bone count.
         */
        private final int boneCount;
        private final Matrix4f[] boneMatrices;
        private final Matrix3f[] boneNormalMatrices;
        private final Matrix4f[] attachmentMatrices;
        private final Matrix3f[] attachmentNormalMatrices;
        /**
         * Null for bones without a segmented pose.
         */
        private final Matrix4f[] lowerBoneMatrices;
        private final Matrix3f[] lowerBoneNormalMatrices;
        /**
         * Indexed by bone; a non-null entry sends the bone through the segmented render path and
         * makes renderBulk return false.
         */
        private final GeoBoneSegmentPose[] segmentedPoses;
        private final Matrix4f[] lowerAttachmentMatrices;
        private final Matrix3f[] lowerAttachmentNormalMatrices;
        private final boolean[] emitCubes;
        private final float[] cubeAlphaMultipliers;

        private ResolvedPose(int boneCount, Matrix4f[] boneMatrices, Matrix3f[] boneNormalMatrices,
                Matrix4f[] attachmentMatrices, Matrix3f[] attachmentNormalMatrices,
                Matrix4f[] lowerBoneMatrices, Matrix3f[] lowerBoneNormalMatrices,
                GeoBoneSegmentPose[] segmentedPoses, Matrix4f[] lowerAttachmentMatrices,
                Matrix3f[] lowerAttachmentNormalMatrices, boolean[] emitCubes, float[] cubeAlphaMultipliers) {
            this.boneCount = boneCount;
            this.boneMatrices = boneMatrices;
            this.boneNormalMatrices = boneNormalMatrices;
            this.attachmentMatrices = attachmentMatrices;
            this.attachmentNormalMatrices = attachmentNormalMatrices;
            this.lowerBoneMatrices = lowerBoneMatrices;
            this.lowerBoneNormalMatrices = lowerBoneNormalMatrices;
            this.segmentedPoses = segmentedPoses;
            this.lowerAttachmentMatrices = lowerAttachmentMatrices;
            this.lowerAttachmentNormalMatrices = lowerAttachmentNormalMatrices;
            this.emitCubes = emitCubes;
            this.cubeAlphaMultipliers = cubeAlphaMultipliers;
        }

        /**
         * Returns a pose that shares every matrix array with this one but has its own visibility
         * copy, so the original still draws the bone. Only the given bone's cubes are hidden; its
         * children keep their flags.
         */
        ResolvedPose withoutBoneCubes(int removedIndex) {
            boolean[] visibility = emitCubes.clone();
            visibility[removedIndex] = false;
            return new ResolvedPose(boneCount, boneMatrices, boneNormalMatrices, attachmentMatrices,
                    attachmentNormalMatrices, lowerBoneMatrices, lowerBoneNormalMatrices, segmentedPoses,
                    lowerAttachmentMatrices, lowerAttachmentNormalMatrices, visibility, cubeAlphaMultipliers);
        }

        /**
         * Returns a copy, so callers may change the result without affecting the resolved pose.
         */
        Matrix4f boneMatrix(int index) {
            return new Matrix4f(boneMatrices[index]);
        }

        Matrix3f boneNormalMatrix(int index) {
            return new Matrix3f(boneNormalMatrices[index]);
        }

        Matrix4f attachmentMatrix(int index) {
            return new Matrix4f(attachmentMatrices[index]);
        }

        Matrix3f attachmentNormalMatrix(int index) {
            return new Matrix3f(attachmentNormalMatrices[index]);
        }

        /** Returns the internal matrix without copying; callers must not modify it. */
        Matrix4f attachmentMatrixInternal(int index) {
            return attachmentMatrices[index];
        }

        Matrix3f attachmentNormalMatrixInternal(int index) {
            return attachmentNormalMatrices[index];
        }

        /**
         * True exactly for bones that had a segmented pose during resolve.
         */
        boolean hasLowerAttachment(int index) {
            return lowerAttachmentMatrices[index] != null;
        }

        /**
         * Null when the bone has no lower half, otherwise a copy.
         */
        Matrix4f lowerAttachmentMatrix(int index) {
            Matrix4f matrix = lowerAttachmentMatrices[index];
            return matrix == null ? null : new Matrix4f(matrix);
        }

        Matrix3f lowerAttachmentNormalMatrix(int index) {
            Matrix3f matrix = lowerAttachmentNormalMatrices[index];
            return matrix == null ? null : new Matrix3f(matrix);
        }

        /** Returns the internal matrix without copying; callers must not modify it. */
        Matrix4f lowerAttachmentMatrixInternal(int index) {
            return lowerAttachmentMatrices[index];
        }

        Matrix3f lowerAttachmentNormalMatrixInternal(int index) {
            return lowerAttachmentNormalMatrices[index];
        }
    }

    /**
     * Per-bone data from parse. parentIndex and children are filled in parse's second pass;
     * parentIndex stays -1 for roots.
     */
    private static final class BoneData {
        private final int index;
        private final String name;
        private final String parentName;
        private int parentIndex = -1;
        /**
         * Indexes of direct children in file order; empty until parse assigns them.
         */
        private int[] children = new int[0];
        private final float[] pivot;
        private final float[] rotation;
        private final CubeData[] cubes;

        private BoneData(int index, String name, String parentName, float[] pivot, float[] rotation,
                CubeData[] cubes) {
            this.index = index;
            this.name = name;
            this.parentName = parentName;
            this.pivot = pivot;
            this.rotation = rotation;
            this.cubes = cubes;
        }
    }

    /**
     * One cube's faces plus its pivot rotation, precomputed into localMatrix and localNormal so
     * rendering only composes them with the bone's matrix.
     */
    static final class CubeData {
        private final float[] pivot;
        private final float[] rotation;
        /**
         * Only faces that have UVs are present; a cube with per-face UVs may lack some faces.
         */
        private final EnumMap<Face, QuadData> faces;
        private final Matrix4f localMatrix;
        private final Matrix3f localNormal;

        /**
         * The local matrix rotates about the cube pivot the same way bones rotate about theirs.
         */
        private CubeData(float[] pivot, float[] rotation, EnumMap<Face, QuadData> faces) {
            this.pivot = pivot;
            this.rotation = rotation;
            this.faces = faces;
            MatrixStack local = new MatrixStack();
            translatePoint(local, pivot, 1.0F);
            rotateCubeGeo(local, rotation[0], rotation[1], rotation[2]);
            translatePoint(local, pivot, -1.0F);
            this.localMatrix = new Matrix4f(local.func_227866_c_().func_227870_a_());
            this.localNormal = new Matrix3f(local.func_227866_c_().func_227872_b_());
        }

        /**
         * Builds a cube from origin, size, optional inflate, pivot, rotation and mirror, then one
         * quad per face that has UVs.
         */
        private static CubeData parse(JsonObject cubeJson, boolean boneMirror, String context) {
            float[] origin = requireVector(cubeJson, "origin", context);
            float[] size = requireVector(cubeJson, "size", context);
            // Missing inflate is 0; a negative value shrinks the box.
            float inflate = optionalFloat(cubeJson, "inflate", 0.0F, context);
            float[] pivot = optionalVector(cubeJson.get("pivot"), new float[] { 0.0F, 0.0F, 0.0F },
                    context + " pivot");
            float[] rotation = optionalVector(cubeJson.get("rotation"), new float[] { 0.0F, 0.0F, 0.0F },
                    context + " rotation");
            boolean cubeMirror = optionalBoolean(cubeJson, "mirror", false, context);
            // Geometry mirrors when either the cube or its bone is mirrored, but UV mirroring and
            // the normal flip use only the cube's own flag.
            boolean mirror = cubeMirror || boneMirror;

            // Corners of the inflated box: origin (0, 0, 0), size (4, 6, 2) and inflate 0.5 give
            // (-0.5, -0.5, -0.5) to (4.5, 6.5, 2.5). The second array holds the far corner, not a
            // size.
            float[] inflatedOrigin = new float[] { origin[0] - inflate, origin[1] - inflate, origin[2] - inflate };
            float[] inflatedSize = new float[] { origin[0] + size[0] + inflate, origin[1] + size[1] + inflate,
                    origin[2] + size[2] + inflate };
            JsonElement uvElement = cubeJson.get("uv");
            if (uvElement == null || uvElement.isJsonNull())
                throw new GeoAssetException(context + " is missing UV data.");

            EnumMap<Face, UvRect> uvs;
            boolean perFaceUv;
            // An array is a box-UV origin, and the box layout uses the un-inflated size.
            if (uvElement.isJsonArray()) {
                perFaceUv = false;
                float[] uvOrigin = requireVector2(uvElement, context + " Box UV");
                uvs = boxUvs(uvOrigin[0], uvOrigin[1], size);
            } else if (uvElement.isJsonObject()) {
                perFaceUv = true;
                uvs = faceUvs(uvElement.getAsJsonObject(), size, context);
            } else {
                throw new GeoAssetException(context + " UV data must be a two-component array or per-face object.");
            }

            // EnumMap keeps faces in enum order, which fixes the vertex order for render and the
            // bulk rewrite.
            EnumMap<Face, QuadData> quads = new EnumMap<>(Face.class);
            for (Map.Entry<Face, UvRect> entry : uvs.entrySet())
                quads.put(entry.getKey(), QuadData.create(entry.getKey(), inflatedOrigin, inflatedSize, entry.getValue(),
                        mirror, cubeMirror, perFaceUv));
            return new CubeData(pivot, rotation, quads);
        }

        /**
         * Draws all faces with the current stack entry times localMatrix. The fast path composes
         * into scratch matrices without touching the stack; the other path pushes, multiplies in
         * place and pops. Both give the same final matrix.
         */
        private void render(MatrixStack matrices, IVertexBuilder builder, float textureWidth, float textureHeight,
                int packedLight, int packedOverlay, int red, int green, int blue, int alpha,
                Matrix4f bindProjectionMatrix, RenderScratch scratch) {
            if (scratch.fastVertices) {
                scratch.cube.set(matrices.func_227866_c_().func_227870_a_());
                scratch.cube.func_226595_a_(localMatrix);
                scratch.cubeNormal.func_226114_a_(matrices.func_227866_c_().func_227872_b_());
                scratch.cubeNormal.func_226118_b_(localNormal);
                for (QuadData face : faces.values())
                    face.render(builder, scratch.cube, scratch.cubeNormal, bindProjectionMatrix, textureWidth,
                            textureHeight, packedLight, packedOverlay, red, green, blue, alpha, scratch);
                return;
            }
            matrices.func_227860_a_();
            try {
                matrices.func_227866_c_().func_227870_a_().func_226595_a_(localMatrix);
                matrices.func_227866_c_().func_227872_b_().func_226118_b_(localNormal);
                MatrixStack.Entry current = matrices.func_227866_c_();
                Matrix4f finalMatrix = current.func_227870_a_();
                Matrix3f finalNormal = current.func_227872_b_();
                for (QuadData face : faces.values())
                    face.render(builder, finalMatrix, finalNormal, bindProjectionMatrix, textureWidth, textureHeight,
                            packedLight, packedOverlay, red, green, blue, alpha, scratch);
            } finally {
                matrices.func_227865_b_();
            }
        }

        /**
         * Builds upper and lower matrices, each ending with localMatrix, and hands both to every
         * face with the segment's split height.
         */
        private void renderSegmented(MatrixStack matrices, IVertexBuilder builder, float textureWidth,
                float textureHeight, int packedLight, int packedOverlay, int red, int green, int blue, int alpha,
                Matrix4f upperBoneMatrix, Matrix3f upperBoneNormalMatrix, Matrix4f lowerBoneMatrix,
                Matrix3f lowerBoneNormalMatrix, GeoBoneSegmentPose segmentPose, Matrix4f bindProjectionMatrix,
                RenderScratch scratch) {
            // On the fast path renderResolvedBone already computed the per-bone products once;
            // they are copied so the multiplication below does not change them for the next cube.
            if (scratch.fastVertices) {
                scratch.upper.set(scratch.boneUpper);
                scratch.upperNormal.func_226114_a_(scratch.boneUpperNormal);
                scratch.lower.set(scratch.boneLower);
                scratch.lowerNormal.func_226114_a_(scratch.boneLowerNormal);
            } else {
                scratch.upper.set(matrices.func_227866_c_().func_227870_a_());
                scratch.upper.func_226595_a_(upperBoneMatrix);
                scratch.upperNormal.func_226114_a_(matrices.func_227866_c_().func_227872_b_());
                scratch.upperNormal.func_226118_b_(upperBoneNormalMatrix);

                scratch.lower.set(matrices.func_227866_c_().func_227870_a_());
                scratch.lower.func_226595_a_(lowerBoneMatrix);
                scratch.lowerNormal.func_226114_a_(matrices.func_227866_c_().func_227872_b_());
                scratch.lowerNormal.func_226118_b_(lowerBoneNormalMatrix);
            }

            // The cube's pivot rotation is applied after each bone transform, so both halves
            // rotate the cube the same way before they are blended.
            scratch.upper.func_226595_a_(localMatrix);
            scratch.upperNormal.func_226118_b_(localNormal);
            scratch.lower.func_226595_a_(localMatrix);
            scratch.lowerNormal.func_226118_b_(localNormal);

            // splitY comes from the segment pose and selects or compiles the cached cut for each
            // face.
            for (QuadData face : faces.values())
                face.renderSegmented(builder, scratch.upper, scratch.upperNormal, scratch.lower,
                        scratch.lowerNormal, bindProjectionMatrix, segmentPose.getSplitY(), textureWidth, textureHeight,
                        packedLight, packedOverlay, red, green, blue, alpha, scratch);
        }

        /**
         * Bind bone matrix times the cube's pivot rotation, computed once per cube in the model
         * constructor.
         */
        private Matrix4f bindProjectionMatrix(Matrix4f bindBoneMatrix) {
            MatrixStack projection = new MatrixStack();
            projection.func_227866_c_().func_227870_a_().func_226595_a_(bindBoneMatrix);
            translatePoint(projection, pivot, 1.0F);
            rotateCubeGeo(projection, rotation[0], rotation[1], rotation[2]);
            translatePoint(projection, pivot, -1.0F);
            return new Matrix4f(projection.func_227866_c_().func_227870_a_());
        }

        /**
         * Null when the cube has no quad for that face.
         */
        QuadData face(Face face) {
            return faces.get(face);
        }

        float[] pivot() {
            return pivot.clone();
        }
    }

    /**
     * Cube faces, each with the JSON key used in per-face UVs and the model-space normal that
     * QuadData starts from.
     */
    enum Face {
        NORTH("north", 0.0F, 0.0F, -1.0F),
        SOUTH("south", 0.0F, 0.0F, 1.0F),
        /**
         * East points along negative X and west along positive X, matching the minimum-X and
         * maximum-X sides on which QuadData.create places them.
         */
        EAST("east", -1.0F, 0.0F, 0.0F),
        WEST("west", 1.0F, 0.0F, 0.0F),
        UP("up", 0.0F, -1.0F, 0.0F),
        DOWN("down", 0.0F, 1.0F, 0.0F);

        private final String jsonName;
        private final float normalX;
        private final float normalY;
        private final float normalZ;

        Face(String jsonName, float normalX, float normalY, float normalZ) {
            this.jsonName = jsonName;
            this.normalX = normalX;
            this.normalY = normalY;
            this.normalZ = normalZ;
        }

        /**
         * Default UV width when uv_size is absent: depth for east and west, width otherwise. For
         * size (4, 6, 2), north gets 4 and east gets 2.
         */
        private float defaultUSize(float[] size) {
            return this == EAST || this == WEST ? size[2] : size[0];
        }

        /**
         * Default UV height: depth for up and down, height otherwise; for size (4, 6, 2), up gets
         * 2 and north gets 6.
         */
        private float defaultVSize(float[] size) {
            return this == UP || this == DOWN ? size[2] : size[1];
        }
    }

    /**
     * One face as four vertices of model-space positions and UVs in texture pixels, plus the model
     * normal. Rendering scales positions by 1/16 with Y flipped around 24 and divides UVs by the
     * texture size.
     */
    static final class QuadData {
        private final Face face;
        /** Small ring cache of seam splits, keyed by split height. */
        private SegmentedQuad[] seamCache;
        /**
         * Slot the next newly compiled split replaces, cycling 0, 1, 2, 3.
         */
        private int nextSeam;
        /**
         * Twelve floats: x, y, z for vertices 0 to 3.
         */
        private final float[] positions;
        /**
         * Eight floats: u, v for vertices 0 to 3, still in texture pixels.
         */
        private final float[] uvs;
        private final float normalX;
        private final float normalY;
        private final float normalZ;

        private QuadData(Face face, float[] positions, float[] uvs, boolean mirror) {
            this.face = face;
            this.positions = positions;
            this.uvs = uvs;
            // Only the X component flips for a mirrored UV, matching the east/west geometry swap
            // in create.
            this.normalX = mirror ? -face.normalX : face.normalX;
            this.normalY = face.normalY;
            this.normalZ = face.normalZ;
        }

        /**
         * Lays out the six faces of the box from the minimum corner origin and the maximum corner
         * size, picks the one for this face and attaches its UVs. Mirroring swaps east and west
         * geometry; up and down swap only with per-face UVs.
         */
        private static QuadData create(Face face, float[] origin, float[] size, UvRect uv, boolean mirror,
                boolean uvMirror, boolean perFaceUv) {
            float x = origin[0];
            float y = origin[1];
            float z = origin[2];
            float maxX = size[0];
            float maxY = size[1];
            float maxZ = size[2];
            // Each face lists its corners as vertex 0 to 3; on the four side faces vertices 0 and
            // 1 are at maxY and vertices 2 and 3 at the minimum y, which compileSeam relies on.
            float[] west = vertices(maxX, maxY, maxZ, maxX, maxY, z, maxX, y, z, maxX, y, maxZ);
            float[] east = vertices(x, maxY, z, x, maxY, maxZ, x, y, maxZ, x, y, z);
            float[] north = vertices(maxX, maxY, z, x, maxY, z, x, y, z, maxX, y, z);
            float[] south = vertices(x, maxY, maxZ, maxX, maxY, maxZ, maxX, y, maxZ, x, y, maxZ);
            float[] up = vertices(maxX, maxY, maxZ, x, maxY, maxZ, x, maxY, z, maxX, maxY, z);
            float[] down = vertices(maxX, y, z, x, y, z, x, y, maxZ, maxX, y, maxZ);
            float[] geometry;
            switch (face) {
            case NORTH:
                geometry = north;
                break;
            case SOUTH:
                geometry = south;
                break;
            case EAST:
                geometry = mirror ? west : east;
                break;
            case WEST:
                geometry = mirror ? east : west;
                break;
            case UP:
                // With per-face UVs, a mirrored cube swaps its top and bottom geometry.
                geometry = mirror && perFaceUv ? down : up;
                break;
            case DOWN:
                geometry = mirror && perFaceUv ? up : down;
                break;
            default:
                throw new IllegalStateException("Unsupported Geo face " + face);
            }
            // UVs are mirrored by the cube's own flag, and the same flag flips the normal.
            float[] mappedUvs = uv.coordinates(uvMirror);
            return new QuadData(face, geometry, mappedUvs, uvMirror);
        }

        private void render(IVertexBuilder builder, Matrix4f renderedMatrix, Matrix3f renderedNormalMatrix,
                Matrix4f bindProjectionMatrix, float textureWidth, float textureHeight, int packedLight,
                int packedOverlay, int red, int green, int blue, int alpha, RenderScratch scratch) {
            renderVertices(builder, renderedMatrix, renderedNormalMatrix, positions, uvs, bindProjectionMatrix,
                    textureWidth, textureHeight, packedLight, packedOverlay, red, green, blue, alpha, scratch);
        }

        /**
         * Draws a face split at splitY: a face crossing the split is cut into two quads whose
         * vertices blend between the lower and upper matrices, and a face wholly on one side uses
         * a single matrix.
         */
        private void renderSegmented(IVertexBuilder builder, Matrix4f upperMatrix, Matrix3f upperNormalMatrix,
                Matrix4f lowerMatrix, Matrix3f lowerNormalMatrix, Matrix4f bindProjectionMatrix, float splitY,
                float textureWidth, float textureHeight, int packedLight, int packedOverlay, int red, int green,
                int blue, int alpha, RenderScratch scratch) {
            SegmentedQuad segmentedQuad = segmentedQuad(splitY);
            // firstPositions is set only when compileSeam found a crossing.
            if (segmentedQuad.firstPositions != null) {
                renderWeightedVertices(builder, upperMatrix, upperNormalMatrix, lowerMatrix, lowerNormalMatrix,
                        segmentedQuad.firstPositions, segmentedQuad.firstUvs, segmentedQuad.firstWeights,
                        bindProjectionMatrix, textureWidth, textureHeight, packedLight, packedOverlay, red, green,
                        blue, alpha, scratch);
                renderWeightedVertices(builder, upperMatrix, upperNormalMatrix, lowerMatrix, lowerNormalMatrix,
                        segmentedQuad.secondPositions, segmentedQuad.secondUvs, segmentedQuad.secondWeights,
                        bindProjectionMatrix, textureWidth, textureHeight, packedLight, packedOverlay, red, green,
                        blue, alpha, scratch);
            } else {
                // Whole-face case: lower is true when the face's midpoint Y is smaller than the
                // split height.
                renderVertices(builder, segmentedQuad.lower ? lowerMatrix : upperMatrix,
                        segmentedQuad.lower ? lowerNormalMatrix : upperNormalMatrix, positions, uvs,
                        bindProjectionMatrix, textureWidth, textureHeight, packedLight, packedOverlay, red, green,
                        blue, alpha, scratch);
            }
        }

        /** Returns the seam split for {@code splitY}, keeping the last four in a ring cache. */
        private SegmentedQuad segmentedQuad(float splitY) {
            // Created lazily, so faces of unsegmented bones never allocate it.
            if (seamCache == null)
                seamCache = new SegmentedQuad[4];
            // Hits need exact float equality; splits of 12.0 and 12.0001 are compiled separately.
            for (SegmentedQuad entry : seamCache)
                if (entry != null && entry.splitY == splitY)
                    return entry;
            SegmentedQuad compiled = compileSeam(splitY);
            // Once four splits are cached, a fifth distinct split replaces the oldest entry.
            seamCache[nextSeam] = compiled;
            nextSeam = (nextSeam + 1) % seamCache.length;
            return compiled;
        }

        /**
         * Decides where one split height cuts the face, using the Y of vertex 0 (index 1) and
         * vertex 2 (index 7), which on side faces are the top and bottom edges. Up and down faces
         * have equal Ys and never count as crossing.
         */
        private SegmentedQuad compileSeam(float splitY) {
            float firstY = positions[1];
            float secondY = positions[7];
            // Strict comparisons: a face whose edge lies exactly on the split is treated as not
            // crossing.
            if ((firstY < splitY && secondY > splitY) || (firstY > splitY && secondY < splitY)) {
                // Fraction of the way from vertex 0's Y to vertex 2's: firstY 0, secondY 8 and
                // split 2 give 0.25.
                float ratio = (splitY - firstY) / (secondY - firstY);
                // Seam points lie on edges 0–3 and 1–2 at that fraction, and UVs are interpolated
                // with the same ratio so the texture stays continuous across the cut.
                float[] seamFirst = interpolate3(positions, 0, 9, ratio);
                float[] seamSecond = interpolate3(positions, 3, 6, ratio);
                float[] seamFirstUv = interpolate2(uvs, 0, 6, ratio);
                float[] seamSecondUv = interpolate2(uvs, 2, 4, ratio);
                // The first quad keeps vertices 0 and 1 and ends on the seam; the second starts on
                // the seam and keeps vertices 2 and 3, so both keep the original winding.
                float[] firstPositions = quad(point3(positions, 0), point3(positions, 3), seamSecond, seamFirst);
                float[] firstUvs = quad2(point2(uvs, 0), point2(uvs, 2), seamSecondUv, seamFirstUv);
                float[] secondPositions = quad(seamFirst, seamSecond, point3(positions, 6), point3(positions, 9));
                float[] secondUvs = quad2(seamFirstUv, seamSecondUv, point2(uvs, 4), point2(uvs, 6));
                // Weight 1 selects the lower matrix and 0 the upper; seam vertices get 0.5 so both
                // halves meet at the average. In the example, firstY 0 < 2 gives the first quad's
                // outer vertices weight 1, and secondY 8 > 2 gives the second quad's outer
                // vertices weight 0.
                float firstWeight = firstY < splitY ? 1.0F : 0.0F;
                float secondWeight = secondY < splitY ? 1.0F : 0.0F;
                return new SegmentedQuad(splitY, firstPositions, firstUvs,
                        new float[] { firstWeight, firstWeight, 0.5F, 0.5F }, secondPositions, secondUvs,
                        new float[] { 0.5F, 0.5F, secondWeight, secondWeight });
            }
            // No crossing: the face uses the lower matrix when its midpoint Y is smaller than the
            // split.
            return new SegmentedQuad(splitY, (firstY + secondY) * 0.5F < splitY);
        }

        /** Seam split of one quad at one split height. */
        private static final class SegmentedQuad {
            final float splitY;
            final boolean lower;
            final float[] firstPositions;
            final float[] firstUvs;
            final float[] firstWeights;
            final float[] secondPositions;
            final float[] secondUvs;
            final float[] secondWeights;

            /**
             * Whole-face result; the split arrays stay null.
             */
            SegmentedQuad(float splitY, boolean lower) {
                this.splitY = splitY;
                this.lower = lower;
                this.firstPositions = null;
                this.firstUvs = null;
                this.firstWeights = null;
                this.secondPositions = null;
                this.secondUvs = null;
                this.secondWeights = null;
            }

            SegmentedQuad(float splitY, float[] firstPositions, float[] firstUvs, float[] firstWeights,
                    float[] secondPositions, float[] secondUvs, float[] secondWeights) {
                this.splitY = splitY;
                this.lower = false;
                this.firstPositions = firstPositions;
                this.firstUvs = firstUvs;
                this.firstWeights = firstWeights;
                this.secondPositions = secondPositions;
                this.secondUvs = secondUvs;
                this.secondWeights = secondWeights;
            }
        }

        /**
         * Writes four vertices with one transformed normal. Each vertex takes one of three routes:
         * a whole-vertex write when fastVertices is on and the builder accepts it, a projecting
         * builder call that also carries the bind-space position, or the regular chained calls. A
         * declined projecting call falls through to the chain.
         */
        private void renderVertices(IVertexBuilder builder, Matrix4f renderedMatrix,
                Matrix3f renderedNormalMatrix, float[] renderedPositions, float[] renderedUvs,
                Matrix4f bindProjectionMatrix, float textureWidth, float textureHeight, int packedLight,
                int packedOverlay, int red, int green, int blue, int alpha, RenderScratch scratch) {
            scratch.upperVector.func_195905_a(normalX, normalY, normalZ);
            scratch.upperVector.func_229188_a_(renderedNormalMatrix);
            float vertexNormalX = scratch.upperVector.func_195899_a();
            float vertexNormalY = scratch.upperVector.func_195900_b();
            float vertexNormalZ = scratch.upperVector.func_195902_c();
            // Whole-vertex writes only for builders that accept them.
            boolean fast = scratch.fastVertices && acceptsFastVertices(builder);
            // Null unless projection is enabled, a bind matrix was given and the builder
            // implements the projecting interface.
            GeoProjectedVertexBuilder projected = projectedWholeVertices(
                    builder, bindProjectionMatrix, scratch);
            for (int vertex = 0; vertex < 4; vertex++) {
                int position = vertex * 3;
                int uv = vertex * 2;
                // Model units to render units: x -4 becomes -0.25 and y 24 becomes 0.
                float x = renderedPositions[position] * MODEL_SCALE;
                float y = (MODEL_ANCHOR_Y - renderedPositions[position + 1]) * MODEL_SCALE;
                float z = renderedPositions[position + 2] * MODEL_SCALE;
                if (fast) {
                    Vector4f point = scratch.upperPoint;
                    point.func_195911_a(x, y, z, 1.0F);
                    point.func_229372_a_(renderedMatrix);
                    addVertex(builder,
                            point.func_195910_a(), point.func_195913_b(), point.func_195914_c(),
                            red, green, blue, alpha,
                            renderedUvs[uv] / textureWidth, renderedUvs[uv + 1] / textureHeight,
                            packedOverlay, packedLight, vertexNormalX, vertexNormalY, vertexNormalZ);
                    continue;
                }
                // A projecting builder takes the rendered and bind-space positions in one call;
                // if it declines, the vertex goes through the regular chain below.
                if (projected != null) {
                    Vector4f point = scratch.upperPoint;
                    point.func_195911_a(x, y, z, 1.0F);
                    point.func_229372_a_(renderedMatrix);
                    Vector4f bind = scratch.lowerPoint;
                    bind.func_195911_a(x, y, z, 1.0F);
                    bind.func_229372_a_(bindProjectionMatrix);
                    if (projected.addVertexWithProjection(
                            point.func_195910_a(), point.func_195913_b(), point.func_195914_c(),
                            bind.func_195910_a(), bind.func_195913_b(), bind.func_195914_c(),
                            red, green, blue, alpha,
                            renderedUvs[uv] / textureWidth, renderedUvs[uv + 1] / textureHeight,
                            packedOverlay, packedLight, vertexNormalX, vertexNormalY, vertexNormalZ)) {
                        continue;
                    }
                }
                // UVs become 0-1 texture coordinates by dividing by the texture size: u 16 on a
                // 64-wide texture gives 0.25.
                position(builder, renderedMatrix, x, y, z, bindProjectionMatrix, scratch)
                        .func_225586_a_(red, green, blue, alpha)
                        .func_225583_a_(renderedUvs[uv] / textureWidth, renderedUvs[uv + 1] / textureHeight)
                        .func_227891_b_(packedOverlay)
                        .func_227886_a_(packedLight)
                        .func_225584_a_(vertexNormalX, vertexNormalY, vertexNormalZ)
                        .func_181675_d();
            }
        }

        private static GeoProjectedVertexBuilder projectedWholeVertices(IVertexBuilder builder,
                Matrix4f bindProjectionMatrix, RenderScratch scratch) {
            return scratch.projectedVertices && bindProjectionMatrix != null
                    && builder instanceof GeoProjectedVertexBuilder ? (GeoProjectedVertexBuilder) builder : null;
        }

        /** Builders that accept whole-vertex writes: BufferBuilder, fast sinks and buffer pairs. */
        private static boolean acceptsFastVertices(IVertexBuilder builder) {
            // Buffer pairs are recognized through BufferPairs rather than by class.
            return builder instanceof BufferBuilder
                    || builder instanceof GeoFastVertexSink
                    || BufferPairs.isBufferPair(builder);
        }

        /**
         * Whole-vertex write; buffer pairs are unwrapped to their writer. Colors are passed
         * as {@code (c + 0.5F) / 255.0F} so they pack back to the same byte values.
         */
        private static void addVertex(IVertexBuilder builder,
                float x, float y, float z,
                int red, int green, int blue, int alpha,
                float u, float v, int packedOverlay, int packedLight,
                float normalX, float normalY, float normalZ) {
            // Only builders of neither directly accepted type are checked for a buffer pair; if
            // BufferPairs returns no writer, the original builder is used.
            if (!(builder instanceof BufferBuilder) && !(builder instanceof GeoFastVertexSink)) {
                IVertexBuilder pair = BufferPairs.writer(builder);
                if (pair != null) {
                    builder = pair;
                }
            }
            builder.func_225588_a_(x, y, z,
                    (red + 0.5F) / 255.0F, (green + 0.5F) / 255.0F,
                    (blue + 0.5F) / 255.0F, (alpha + 0.5F) / 255.0F,
                    u, v, packedOverlay, packedLight,
                    normalX, normalY, normalZ);
        }

        /**
         * Like renderVertices, but each vertex is transformed by both matrices and blended by its
         * weight, and its normal is a normalized blend of the two transformed quad normals.
         */
        private void renderWeightedVertices(IVertexBuilder builder, Matrix4f upperMatrix, Matrix3f upperNormalMatrix,
                Matrix4f lowerMatrix, Matrix3f lowerNormalMatrix, float[] renderedPositions, float[] renderedUvs,
                float[] positionWeights, Matrix4f bindProjectionMatrix, float textureWidth, float textureHeight,
                int packedLight, int packedOverlay, int red, int green, int blue, int alpha, RenderScratch scratch) {
            Vector3f upperQuadNormal = scratch.quadUpperNormal;
            Vector3f lowerQuadNormal = scratch.quadLowerNormal;
            upperQuadNormal.func_195905_a(normalX, normalY, normalZ);
            lowerQuadNormal.func_195905_a(normalX, normalY, normalZ);
            upperQuadNormal.func_229188_a_(upperNormalMatrix);
            lowerQuadNormal.func_229188_a_(lowerNormalMatrix);
            boolean fast = scratch.fastVertices && acceptsFastVertices(builder);
            GeoProjectedVertexBuilder projected = projectedWholeVertices(
                    builder, bindProjectionMatrix, scratch);
            for (int vertex = 0; vertex < 4; vertex++) {
                int position = vertex * 3;
                int uv = vertex * 2;
                float x = renderedPositions[position] * MODEL_SCALE;
                float y = (MODEL_ANCHOR_Y - renderedPositions[position + 1]) * MODEL_SCALE;
                float z = renderedPositions[position + 2] * MODEL_SCALE;
                // Weight 0 takes the upper result, 1 the lower, 0.5 their midpoint.
                float weight = positionWeights[vertex];
                Vector4f upperPoint = scratch.upperPoint;
                Vector4f lowerPoint = scratch.lowerPoint;
                upperPoint.func_195911_a(x, y, z, 1.0F);
                lowerPoint.func_195911_a(x, y, z, 1.0F);
                upperPoint.func_229372_a_(upperMatrix);
                lowerPoint.func_229372_a_(lowerMatrix);

                // Blend the transformed positions, not the matrices.
                float blendedX = lerp(upperPoint.func_195910_a(), lowerPoint.func_195910_a(), weight);
                float blendedY = lerp(upperPoint.func_195913_b(), lowerPoint.func_195913_b(), weight);
                float blendedZ = lerp(upperPoint.func_195914_c(), lowerPoint.func_195914_c(), weight);

                // Blend the upper and lower transformed normals by weight.
                Vector3f upperNormal = scratch.upperVector;
                Vector3f lowerNormal = scratch.lowerVector;
                upperNormal.func_195905_a(upperQuadNormal.func_195899_a(),
                        upperQuadNormal.func_195900_b(), upperQuadNormal.func_195902_c());
                lowerNormal.func_195905_a(lowerQuadNormal.func_195899_a(),
                        lowerQuadNormal.func_195900_b(), lowerQuadNormal.func_195902_c());
                float fallbackNormalX = upperNormal.func_195899_a();
                float fallbackNormalY = upperNormal.func_195900_b();
                float fallbackNormalZ = upperNormal.func_195902_c();
                // Scales the upper normal by 1 - weight and the lower by weight before adding
                // them, so weight 0.5 averages the two.
                upperNormal.func_195898_a(1.0F - weight);
                lowerNormal.func_195898_a(weight);
                upperNormal.func_229189_a_(lowerNormal);
                // If the blend cannot be normalized, fall back to the upper normal, then the untransformed one.
                if (!upperNormal.func_229194_d_()) {
                    upperNormal.func_195905_a(fallbackNormalX, fallbackNormalY, fallbackNormalZ);
                    if (!upperNormal.func_229194_d_()) {
                        upperNormal.func_195905_a(normalX, normalY, normalZ);
                    }
                }

                if (fast) {
                    addVertex(builder,
                            blendedX, blendedY, blendedZ,
                            red, green, blue, alpha,
                            renderedUvs[uv] / textureWidth, renderedUvs[uv + 1] / textureHeight,
                            packedOverlay, packedLight,
                            upperNormal.func_195899_a(), upperNormal.func_195900_b(), upperNormal.func_195902_c());
                    continue;
                }

                if (projected != null) {
                    // lowerPoint is reused for the bind position only after the blended values
                    // have been read from it above.
                    Vector4f bind = scratch.lowerPoint;
                    bind.func_195911_a(x, y, z, 1.0F);
                    bind.func_229372_a_(bindProjectionMatrix);
                    if (projected.addVertexWithProjection(
                            blendedX, blendedY, blendedZ,
                            bind.func_195910_a(), bind.func_195913_b(), bind.func_195914_c(),
                            red, green, blue, alpha,
                            renderedUvs[uv] / textureWidth, renderedUvs[uv + 1] / textureHeight,
                            packedOverlay, packedLight,
                            upperNormal.func_195899_a(), upperNormal.func_195900_b(), upperNormal.func_195902_c())) {
                        continue;
                    }
                }

                // The regular chain receives the blended rendered position and the unblended model
                // position, which the projecting overload maps through the bind matrix.
                IVertexBuilder positioned = position(builder, blendedX, blendedY, blendedZ, x, y, z,
                        bindProjectionMatrix, scratch);
                positioned.func_225586_a_(red, green, blue, alpha)
                        .func_225583_a_(renderedUvs[uv] / textureWidth, renderedUvs[uv + 1] / textureHeight)
                        .func_227891_b_(packedOverlay)
                        .func_227886_a_(packedLight)
                        .func_225584_a_(upperNormal.func_195899_a(), upperNormal.func_195900_b(),
                                upperNormal.func_195902_c())
                        .func_181675_d();
            }
        }

        /** Transforms a model-space point by {@code renderedMatrix} and starts the vertex with it. */
        private static IVertexBuilder position(IVertexBuilder builder, Matrix4f renderedMatrix,
                float x, float y, float z, Matrix4f bindProjectionMatrix, RenderScratch scratch) {
            // Shares scratch.upperPoint with the callers, so the point is consumed right away.
            scratch.upperPoint.func_195911_a(x, y, z, 1.0F);
            scratch.upperPoint.func_229372_a_(renderedMatrix);
            return position(builder, scratch.upperPoint.func_195910_a(), scratch.upperPoint.func_195913_b(),
                    scratch.upperPoint.func_195914_c(), x, y, z, bindProjectionMatrix, scratch);
        }

        /** Starts the vertex; projecting builders also receive the bind-space position. */
        private static IVertexBuilder position(IVertexBuilder builder, double renderedX, double renderedY,
                double renderedZ, float projectionX, float projectionY, float projectionZ,
                Matrix4f bindProjectionMatrix, RenderScratch scratch) {
            // Plain builders take only the rendered position; the projection arguments are
            // ignored.
            if (!(builder instanceof GeoProjectedVertexBuilder)) {
                return builder.func_225582_a_(renderedX, renderedY, renderedZ);
            }
            // The projection point is the model position after unit conversion, mapped through the
            // bind projection matrix.
            scratch.lowerPoint.func_195911_a(projectionX, projectionY, projectionZ, 1.0F);
            scratch.lowerPoint.func_229372_a_(bindProjectionMatrix);
            return ((GeoProjectedVertexBuilder) builder).posWithProjection(
                    renderedX, renderedY, renderedZ,
                    scratch.lowerPoint.func_195910_a(), scratch.lowerPoint.func_195913_b(),
                    scratch.lowerPoint.func_195914_c());
        }

        private static float[] point3(float[] source, int base) {
            return new float[] { source[base], source[base + 1], source[base + 2] };
        }

        private static float[] point2(float[] source, int base) {
            return new float[] { source[base], source[base + 1] };
        }

        private static float[] interpolate3(float[] source, int first, int second, float ratio) {
            return new float[] { lerp(source[first], source[second], ratio),
                    lerp(source[first + 1], source[second + 1], ratio),
                    lerp(source[first + 2], source[second + 2], ratio) };
        }

        private static float[] interpolate2(float[] source, int first, int second, float ratio) {
            return new float[] { lerp(source[first], source[second], ratio),
                    lerp(source[first + 1], source[second + 1], ratio) };
        }

        /**
         * Ratio 0 returns start and 1 returns end; lerp(2, 6, 0.25) = 3.
         */
        private static float lerp(float start, float end, float ratio) {
            return start + (end - start) * ratio;
        }

        private static float[] quad(float[] first, float[] second, float[] third, float[] fourth) {
            return new float[] { first[0], first[1], first[2], second[0], second[1], second[2],
                    third[0], third[1], third[2], fourth[0], fourth[1], fourth[2] };
        }

        private static float[] quad2(float[] first, float[] second, float[] third, float[] fourth) {
            return new float[] { first[0], first[1], second[0], second[1], third[0], third[1],
                    fourth[0], fourth[1] };
        }

        float[] uvs() {
            return uvs.clone();
        }

        /**
         * Positions in model units with Y flipped around 24 but not scaled: a vertex at y 8
         * reports 16.
         */
        float[] renderedPositions() {
            float[] converted = new float[12];
            for (int vertex = 0; vertex < 4; vertex++) {
                int source = vertex * 3;
                int target = vertex * 3;
                converted[target] = positions[source];
                converted[target + 1] = MODEL_ANCHOR_Y - positions[source + 1];
                converted[target + 2] = positions[source + 2];
            }
            return converted;
        }

        float[] modelNormal() {
            return new float[] { normalX, normalY, normalZ };
        }

        private static float[] vertices(float first, float second, float third, float fourth, float fifth,
                float sixth, float seventh, float eighth, float ninth, float tenth, float eleventh, float twelfth) {
            return new float[] { first, second, third, fourth, fifth, sixth, seventh, eighth, ninth, tenth, eleventh,
                    twelfth };
        }
    }

    /**
     * A UV rectangle in texture pixels with an optional rotation in quarter turns; coordinates
     * turns it into four per-vertex UVs.
     */
    private static final class UvRect {
        private final float u0;
        private final float v0;
        private final float u1;
        private final float v1;
        /**
         * 0 to 3, from uv_rotation 0, 90, 180 or 270.
         */
        private final int clockwiseQuarterTurns;

        private UvRect(float u0, float v0, float u1, float v1) {
            this(u0, v0, u1, v1, 0);
        }

        private UvRect(float u0, float v0, float u1, float v1, int clockwiseQuarterTurns) {
            this.u0 = u0;
            this.v0 = v0;
            this.u1 = u1;
            this.v1 = v1;
            this.clockwiseQuarterTurns = clockwiseQuarterTurns;
        }

        private float[] coordinates(boolean mirror) {
            // Unrotated order: vertex 0 gets (u1, v0), vertex 1 (u0, v0), vertex 2 (u0, v1),
            // vertex 3 (u1, v1).
            float[] base = new float[] { u1, v0, u0, v0, u0, v1, u1, v1 };
            float[] uv = new float[base.length];
            for (int vertex = 0; vertex < 4; vertex++) {
                // Rotation shifts which corner each vertex takes: with one quarter turn vertex 0
                // takes (u0, v0) and vertex 3 takes (u1, v0).
                int source = (vertex + clockwiseQuarterTurns) % 4;
                uv[vertex * 2] = base[source * 2];
                uv[vertex * 2 + 1] = base[source * 2 + 1];
            }
            if (!mirror)
                return uv;
            // Mirroring swaps vertices 0 and 1 and vertices 2 and 3, which without rotation
            // exchanges u0 and u1.
            return new float[] { uv[2], uv[3], uv[0], uv[1], uv[6], uv[7], uv[4], uv[5] };
        }
    }

    /**
     * Box layout from one origin using whole pixels of the cube size: for origin (0, 0) and size
     * (4, 6, 2), east spans u 0–2, north 2–6, west 6–8 and south 8–12, all at v 2–8; up spans u
     * 2–6 at v 0–2, and down spans u 6–10 with v running from 2 back to 0.
     */
    private static EnumMap<Face, UvRect> boxUvs(float u, float v, float[] size) {
        // Sizes are floored, so a 4.5-wide cube uses a 4-pixel strip.
        float width = (float) Math.floor(size[0]);
        float height = (float) Math.floor(size[1]);
        float depth = (float) Math.floor(size[2]);
        EnumMap<Face, UvRect> result = new EnumMap<>(Face.class);
        result.put(Face.EAST, new UvRect(u, v + depth, u + depth, v + depth + height));
        result.put(Face.NORTH, new UvRect(u + depth, v + depth, u + depth + width, v + depth + height));
        result.put(Face.WEST,
                new UvRect(u + depth + width, v + depth, u + depth + width + depth, v + depth + height));
        result.put(Face.SOUTH, new UvRect(u + depth + width + depth, v + depth,
                u + depth + width + depth + width, v + depth + height));
        result.put(Face.UP, new UvRect(u + depth, v, u + depth + width, v + depth));
        result.put(Face.DOWN, new UvRect(u + depth + width, v + depth, u + depth + width + width, v));
        return result;
    }

    /**
     * Reads one optional entry per face; a missing uv_size falls back to the face's default
     * extents from the cube size, and a missing uv_rotation means 0.
     */
    private static EnumMap<Face, UvRect> faceUvs(JsonObject uvs, float[] size, String context) {
        EnumMap<Face, UvRect> result = new EnumMap<>(Face.class);
        for (Face face : Face.values()) {
            JsonElement faceElement = uvs.get(face.jsonName);
            if (faceElement == null || faceElement.isJsonNull())
                continue;
            JsonObject faceObject = requireObject(faceElement, context + " " + face.jsonName + " UV");
            float[] origin = requireVector2(faceObject.get("uv"), context + " " + face.jsonName + " UV origin");
            float[] uvSize = faceObject.has("uv_size")
                    ? requireVector2(faceObject.get("uv_size"), context + " " + face.jsonName + " UV size")
                    : new float[] { face.defaultUSize(size), face.defaultVSize(size) };
            int rotation = faceObject.has("uv_rotation")
                    ? requireUvRotation(faceObject.get("uv_rotation"), context + " " + face.jsonName + " UV rotation")
                    : 0;
            UvRect rect = new UvRect(origin[0], origin[1], origin[0] + uvSize[0], origin[1] + uvSize[1], rotation);
            result.put(face, rect);
        }
        // An object with none of the six face keys would give a cube with no quads, so it is
        // rejected.
        if (result.isEmpty())
            throw new GeoAssetException(context + " per-face UV object contains no rendered faces.");
        return result;
    }

    /**
     * Null covers both an absent field and a null argument.
     */
    private static JsonObject requireObject(JsonElement value, String context) {
        if (value == null || !value.isJsonObject())
            throw new GeoAssetException(context + " must be an object.");
        return value.getAsJsonObject();
    }

    /**
     * JSON null counts as missing here.
     */
    private static JsonArray requireArray(JsonObject json, String fieldName, String context) {
        JsonElement value = json.get(fieldName);
        if (value == null || !value.isJsonArray())
            throw new GeoAssetException(context + " is missing array " + fieldName + ".");
        return value.getAsJsonArray();
    }

    private static JsonArray requireArray(JsonElement value, String context) {
        if (value == null || !value.isJsonArray())
            throw new GeoAssetException(context + " must be an array.");
        return value.getAsJsonArray();
    }

    /**
     * Numbers and booleans are rejected; only JSON strings pass.
     */
    private static String requireString(JsonObject json, String fieldName, String context) {
        JsonElement value = json.get(fieldName);
        if (value == null || !value.isJsonPrimitive() || !value.getAsJsonPrimitive().isString())
            throw new GeoAssetException(context + " is missing string " + fieldName + ".");
        return value.getAsString();
    }

    /**
     * Absent and JSON null both mean no value; any other non-string is an error.
     */
    private static String optionalString(JsonObject json, String fieldName, String context) {
        JsonElement value = json.get(fieldName);
        if (value == null || value.isJsonNull())
            return null;
        if (!value.isJsonPrimitive() || !value.getAsJsonPrimitive().isString())
            throw new GeoAssetException(context + " field " + fieldName + " must be a string.");
        return value.getAsString();
    }

    /**
     * The negated comparison also rejects zero.
     */
    private static float requirePositive(JsonObject json, String fieldName, String context) {
        float value = requireFinite(json.get(fieldName), context + " " + fieldName);
        if (!(value > 0.0F))
            throw new GeoAssetException(context + " " + fieldName + " must be positive.");
        return value;
    }

    private static float optionalFloat(JsonObject json, String fieldName, float fallback, String context) {
        JsonElement value = json.get(fieldName);
        return value == null || value.isJsonNull() ? fallback : requireFinite(value, context + " " + fieldName);
    }

    private static boolean optionalBoolean(JsonObject json, String fieldName, boolean fallback, String context) {
        JsonElement value = json.get(fieldName);
        if (value == null || value.isJsonNull())
            return fallback;
        if (!value.isJsonPrimitive() || !value.getAsJsonPrimitive().isBoolean())
            throw new GeoAssetException(context + " " + fieldName + " must be a boolean.");
        return value.getAsBoolean();
    }

    private static float[] requireVector(JsonObject json, String fieldName, String context) {
        return requireVector(json.get(fieldName), context + " " + fieldName);
    }

    /**
     * Exactly three finite numbers; four components or a string element throw.
     */
    private static float[] requireVector(JsonElement value, String context) {
        JsonArray array = requireArray(value, context);
        if (array.size() != 3)
            throw new GeoAssetException(context + " must contain three components.");
        return new float[] { requireFinite(array.get(0), context), requireFinite(array.get(1), context),
                requireFinite(array.get(2), context) };
    }

    private static float[] optionalVector(JsonElement value, float[] fallback, String context) {
        return value == null || value.isJsonNull() ? fallback : requireVector(value, context);
    }

    private static float[] requireVector2(JsonElement value, String context) {
        JsonArray array = requireArray(value, context);
        if (array.size() != 2)
            throw new GeoAssetException(context + " must contain two components.");
        return new float[] { requireFinite(array.get(0), context), requireFinite(array.get(1), context) };
    }

    /**
     * Accepts only JSON numbers. The float conversion can overflow: 1e39 becomes infinity and is
     * rejected as not finite.
     */
    private static float requireFinite(JsonElement value, String context) {
        if (value == null || !value.isJsonPrimitive() || !value.getAsJsonPrimitive().isNumber())
            throw new GeoAssetException(context + " must be numeric.");
        float result = value.getAsFloat();
        if (!Float.isFinite(result))
            throw new GeoAssetException(context + " must be finite.");
        return result;
    }

    /**
     * Only the exact values 0, 90, 180 and 270 are accepted and mapped to 0–3 quarter turns; 45,
     * -90 and 360 all throw.
     */
    private static int requireUvRotation(JsonElement value, String context) {
        if (value == null || !value.isJsonPrimitive() || !value.getAsJsonPrimitive().isNumber())
            throw new GeoAssetException(context + " must be numeric.");
        double rotation = value.getAsDouble();
        if (!Double.isFinite(rotation))
            throw new GeoAssetException(context + " must be finite.");
        if (rotation == 0.0D)
            return 0;
        if (rotation == 90.0D)
            return 1;
        if (rotation == 180.0D)
            return 2;
        if (rotation == 270.0D)
            return 3;
        throw new GeoAssetException(context + " must be 0, 90, 180, or 270 degrees.");
    }
}

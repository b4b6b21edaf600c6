/*
 * Holds one model together with one resolved pose so a caller can query bone matrices and render
 * that pose without recomputing it. Bone names become indices through model.boneIndex; methods
 * that need a bone go through requireBone and throw IllegalArgumentException on a blank or unknown
 * name, while hasBone, getBonePivot and getBoneParent return false or null for a null name. The
 * render methods check the stack and vertex buffer, then hand the stored pose to the model.
 */
package net.mcreator.iceeramen.client.render.geo;

import com.mojang.blaze3d.matrix.MatrixStack;
import com.mojang.blaze3d.vertex.IVertexBuilder;

import java.util.Set;

import net.minecraft.util.math.vector.Matrix3f;
import net.minecraft.util.math.vector.Matrix4f;

public final class GeoRenderSnapshot {

    private final GeoModelData model;
    private final GeoModelData.ResolvedPose resolvedPose;

    GeoRenderSnapshot(GeoModelData model, GeoModelData.ResolvedPose resolvedPose) {
        this.model = model;
        this.resolvedPose = resolvedPose;
    }

    /**
     * Null and unknown names give false here instead of the exception that requireBone throws.
     */
    public boolean hasBone(String bone) {
        return bone != null && model.boneIndex(bone) >= 0;
    }

    /**
     * A null name returns null without asking the model; any other name goes to model.bonePivot as
     * given.
     */
    public float[] getBonePivot(String bone) {
        return bone == null ? null : model.bonePivot(bone);
    }

    public Set<String> getBoneNames() {
        return model.boneNames();
    }

    public String getBoneParent(String bone) {
        return bone == null ? null : model.boneParent(bone);
    }

    /**
     * The new snapshot keeps the same model and takes the pose that withoutBoneCubes returns for
     * the bone's index; an unknown bone throws before that.
     */
    public GeoRenderSnapshot withoutBoneCubes(String bone) {
        int index = requireBone(bone);
        return new GeoRenderSnapshot(this.model, this.resolvedPose.withoutBoneCubes(index));
    }

    /**
     * Each matrix getter throws for an unknown bone rather than returning null.
     */
    public Matrix4f getBoneMatrix(String bone) {
        int index = requireBone(bone);
        return resolvedPose.boneMatrix(index);
    }

    public Matrix3f getBoneNormalMatrix(String bone) {
        int index = requireBone(bone);
        return resolvedPose.boneNormalMatrix(index);
    }

    public Matrix4f getAttachmentMatrix(String bone) {
        int index = requireBone(bone);
        return resolvedPose.attachmentMatrix(index);
    }

    public Matrix3f getAttachmentNormalMatrix(String bone) {
        int index = requireBone(bone);
        return resolvedPose.attachmentNormalMatrix(index);
    }

    /**
     * The stack is checked first and the bone next, both before any call on the stack, so a bad
     * argument leaves matrices untouched. It then passes the bone's internal attachment matrix and
     * its normal matrix through the stack calls, in that order.
     */
    public void applyAttachment(MatrixStack matrices, String bone) {
        if (matrices == null) {
            throw new IllegalArgumentException("Geo attachment requires matrices.");
        }
        int index = requireBone(bone);
        matrices.func_227866_c_().func_227870_a_().func_226595_a_(resolvedPose.attachmentMatrixInternal(index));
        matrices.func_227866_c_().func_227872_b_().func_226118_b_(resolvedPose.attachmentNormalMatrixInternal(index));
    }

    public boolean hasLowerSegmentAttachment(String bone) {
        int index = requireBone(bone);
        return resolvedPose.hasLowerAttachment(index);
    }

    /**
     * Unlike applyAttachment, this throws when the bone has no lower attachment, so a caller that
     * is unsure can test hasLowerSegmentAttachment first.
     */
    public void applyLowerSegmentAttachment(MatrixStack matrices, String bone) {
        if (matrices == null) {
            throw new IllegalArgumentException("Geo lower-segment attachment requires matrices.");
        }
        int index = requireBone(bone);
        if (!resolvedPose.hasLowerAttachment(index)) {
            throw new IllegalArgumentException(
                "Geo bone " + bone + " has no lower-segment attachment.");
        }
        matrices.func_227866_c_().func_227870_a_()
            .func_226595_a_(resolvedPose.lowerAttachmentMatrixInternal(index));
        matrices.func_227866_c_().func_227872_b_()
            .func_226118_b_(resolvedPose.lowerAttachmentNormalMatrixInternal(index));
    }

    public void render(MatrixStack matrices, IVertexBuilder vertices, int packedLight, int packedOverlay,
            float red, float green, float blue, float alpha) {
        if (matrices == null || vertices == null) {
            throw new IllegalArgumentException("Geo snapshot rendering requires matrices and vertices.");
        }
        model.render(resolvedPose, matrices, vertices,
            packedLight, packedOverlay, red, green, blue, alpha);
    }

    /**
     * Tries the bulk path with the given mesh first; when renderBulk returns false, the same pose
     * is passed to the ordinary render with the same light, overlay and colour.
     */
    public void render(MatrixStack matrices, IVertexBuilder vertices, int packedLight, int packedOverlay, float red,
            float green, float blue, float alpha, GeoBulkMesh mesh) {
        if (matrices == null || vertices == null) {
            throw new IllegalArgumentException("Geo snapshot rendering requires matrices and vertices.");
        }
        if (!model.renderBulk(resolvedPose, matrices, vertices, packedLight, packedOverlay,
                red, green, blue, alpha, mesh)) {
            model.render(resolvedPose, matrices, vertices, packedLight, packedOverlay, red, green, blue, alpha);
        }
    }

    /**
     * The root names are passed on unchecked; only the stack and buffer are validated here.
     */
    public void renderSubtree(String root, MatrixStack matrices, IVertexBuilder vertices,
            int light, int overlay, float red, float green, float blue, float alpha) {
        if (matrices == null || vertices == null) {
            throw new IllegalArgumentException("Geo subtree rendering requires matrices and vertices.");
        }
        model.renderSubtree(resolvedPose, root, matrices, vertices,
            light, overlay, red, green, blue, alpha);
    }

    public void renderSubtrees(String root, String additionalRoot, MatrixStack matrices,
            IVertexBuilder vertices, int light, int overlay,
            float red, float green, float blue, float alpha) {
        if (matrices == null || vertices == null) {
            throw new IllegalArgumentException("Geo subtree rendering requires matrices and vertices.");
        }
        model.renderSubtrees(resolvedPose, root, additionalRoot, matrices, vertices,
            light, overlay, red, green, blue, alpha);
    }

    /**
     * Blank names, whitespace-only ones included, fail with one message and names the model
     * doesn't know fail with another, so the returned index is always zero or above.
     */
    private int requireBone(String bone) {
        if (bone == null || bone.trim().isEmpty()) {
            throw new IllegalArgumentException("Geo attachment requires a bone name.");
        }
        int index = model.boneIndex(bone);
        if (index < 0) {
            throw new IllegalArgumentException("Unknown Geo bone " + bone + ".");
        }
        return index;
    }
}

/*
 * Poses the upper body of a Susanoo model by writing pose angles into its parts, which it finds by
 * reflection from field names. Each model instance is inspected once, and the angles and rotation
 * points of its parts are stored as a base. Every later call resets the parts to that base and
 * then adds the pose, so applying a pose each frame never accumulates. Parts set to turn around a
 * fixed pivot also have their rotation point moved, so they swing around the pivot instead of
 * turning in place.
 */
package net.mcreator.iceeramen.client.render.mode;

import java.lang.reflect.Field;
import java.util.IdentityHashMap;
import java.util.Map;

import net.mcreator.iceeramen.client.render.mode.model.ModelItachiHumanoidSusanoo;
import net.minecraft.client.renderer.entity.model.EntityModel;
import net.minecraft.client.renderer.model.ModelRenderer;
import net.minecraft.entity.Entity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
final class SusanooModelPoseAdapter {

    /**
     * Identity-keyed, so distinct model instances never share cached parts even when they compare
     * equal; entries are never removed.
     */
    private static final Map<EntityModel<Entity>, ModelParts> PARTS = new IdentityHashMap<>();

    private SusanooModelPoseAdapter() {
    }

    static void resetAndApply(EntityModel<Entity> model, ModelItachiHumanoidSusanoo.UpperBodyPose pose) {
        ModelItachiHumanoidSusanoo.UpperBodyPose resolvedPose =
                pose == null ? ModelItachiHumanoidSusanoo.UpperBodyPose.identity() : pose;
        ModelParts parts = PARTS.get(model);
        // The base is whatever the model holds at its first call, so a pose already on it then
        // becomes part of every later reset.
        if (parts == null) {
            parts = ModelParts.inspect(model);
            PARTS.put(model, parts);
        }
        parts.reset();
        parts.apply(resolvedPose);
    }

    private static final class ModelParts {

        private final Part body;

        private final Part head;

        private final Part rightArm;

        private final Part leftArm;

        private final boolean authoredHalfTurnAxes;

        private ModelParts(Part body, Part head, Part rightArm, Part leftArm, boolean authoredHalfTurnAxes) {
            this.body = body;
            this.head = head;
            this.rightArm = rightArm;
            this.leftArm = leftArm;
            this.authoredHalfTurnAxes = authoredHalfTurnAxes;
        }

        private static ModelParts inspect(EntityModel<Entity> model) {
            // A model declaring Body3 uses the humanoid names Body3, Head3, RightArm2 and
            // LeftArm2; any other model is searched for Susanoo, Head, RightArm and LeftArm.
            boolean humanoid = find(model, "Body3") != null;

            // The humanoid body turns around a fixed pivot at (0, -8, 0) instead of its own
            // rotation point.
            Part body = humanoid
                    ? Part.around(first(model, "Body3"), 0.0F, -8.0F, 0.0F)
                    : Part.of(first(model, "Susanoo"));

            ModelRenderer explicitHeadPivot = find(model, "headPosePivot");
            // An explicit headPosePivot field wins and is rotated as a plain part; otherwise Head3
            // swings around (0, -46.475, 0).
            Part head = humanoid
                    ? explicitHeadPivot != null
                            ? Part.of(explicitHeadPivot)
                            : Part.around(first(model, "Head3"), 0.0F, -46.475F, 0.0F)
                    : Part.of(first(model, "Head"));

            Part rightArm = Part.of(first(model, humanoid ? "RightArm2" : "RightArm"));
            Part leftArm = Part.of(first(model, humanoid ? "LeftArm2" : "LeftArm"));

            // The presence of a bone2 field selects the flipped X and Z axes used in apply.
            return new ModelParts(body, head, rightArm, leftArm, find(model, "bone2") != null);
        }

        private void reset() {
            this.body.reset();
            this.head.reset();
            this.rightArm.reset();
            this.leftArm.reset();
        }

        private void apply(ModelItachiHumanoidSusanoo.UpperBodyPose pose) {
            // E.g. with bone2 present, a pose headX of 0.3 is added as -0.3, while headY stays
            // 0.3.
            float xzAxis = this.authoredHalfTurnAxes ? -1.0F : 1.0F;
            this.body.add(xzAxis * pose.bodyX, pose.bodyY, xzAxis * pose.bodyZ);
            this.head.add(xzAxis * pose.headX, pose.headY, xzAxis * pose.headZ);
            this.rightArm.add(xzAxis * pose.rightArmX, pose.rightArmY, xzAxis * pose.rightArmZ);
            this.leftArm.add(xzAxis * pose.leftArmX, pose.leftArmY, xzAxis * pose.leftArmZ);
        }
    }

    private static final class Part {

        /**
         * Shared sentinel for a part that was not found; its null renderer turns reset and add
         * into no-ops.
         */
        private static final Part MISSING = new Part(null);

        private final ModelRenderer renderer;

        private final float baseX;

        private final float baseY;

        private final float baseZ;

        private final float basePointX;

        private final float basePointY;

        private final float basePointZ;

        /**
         * True only when a renderer exists and the part was built through around.
         */
        private final boolean pivoted;

        private final float pivotX;

        private final float pivotY;

        private final float pivotZ;

        private Part(ModelRenderer renderer) {
            this(renderer, false, 0.0F, 0.0F, 0.0F);
        }

        private Part(ModelRenderer renderer, boolean pivoted, float pivotX, float pivotY, float pivotZ) {
            this.renderer = renderer;
            this.baseX = renderer == null ? 0.0F : renderer.field_78795_f;
            this.baseY = renderer == null ? 0.0F : renderer.field_78796_g;
            this.baseZ = renderer == null ? 0.0F : renderer.field_78808_h;
            this.basePointX = renderer == null ? 0.0F : renderer.field_78800_c;
            this.basePointY = renderer == null ? 0.0F : renderer.field_78797_d;
            this.basePointZ = renderer == null ? 0.0F : renderer.field_78798_e;
            this.pivoted = renderer != null && pivoted;
            this.pivotX = pivotX;
            this.pivotY = pivotY;
            this.pivotZ = pivotZ;
        }

        private static Part of(ModelRenderer renderer) {
            return renderer == null ? MISSING : new Part(renderer);
        }

        private static Part around(ModelRenderer renderer, float pivotX, float pivotY, float pivotZ) {
            return renderer == null ? MISSING : new Part(renderer, true, pivotX, pivotY, pivotZ);
        }

        private void reset() {
            if (this.renderer == null) {
                return;
            }
            this.renderer.field_78795_f = this.baseX;
            this.renderer.field_78796_g = this.baseY;
            this.renderer.field_78808_h = this.baseZ;
            this.renderer.func_78793_a(this.basePointX, this.basePointY, this.basePointZ);
        }

        private void add(float x, float y, float z) {
            if (this.renderer == null) {
                return;
            }
            this.renderer.field_78795_f = this.baseX + x;
            this.renderer.field_78796_g = this.baseY + y;
            this.renderer.field_78808_h = this.baseZ + z;

            // The offset from the pivot to the base rotation point is rotated by the same deltas
            // and re-added to the pivot. Unpivoted parts keep the point that reset restored.
            if (this.pivoted) {
                float[] rotatedOffset = rotateOffsetZyx(
                        this.basePointX - this.pivotX,
                        this.basePointY - this.pivotY,
                        this.basePointZ - this.pivotZ,
                        x,
                        y,
                        z);
                this.renderer.func_78793_a(
                        this.pivotX + rotatedOffset[0],
                        this.pivotY + rotatedOffset[1],
                        this.pivotZ + rotatedOffset[2]);
            }
        }
    }

    /**
     * Rotates the vector about X, then Y, then Z by the given radians. E.g. (0, 8, 0) with
     * xRadians π/2 and the others 0 gives about (0, 0, 8).
     */
    static float[] rotateOffsetZyx(
            float x,
            float y,
            float z,
            float xRadians,
            float yRadians,
            float zRadians) {
        float cosineX = (float) Math.cos(xRadians);
        float sineX = (float) Math.sin(xRadians);
        float afterXX = x;
        float afterXY = y * cosineX - z * sineX;
        float afterXZ = y * sineX + z * cosineX;

        float cosineY = (float) Math.cos(yRadians);
        float sineY = (float) Math.sin(yRadians);
        float afterYX = afterXX * cosineY + afterXZ * sineY;
        float afterYY = afterXY;
        float afterYZ = -afterXX * sineY + afterXZ * cosineY;

        float cosineZ = (float) Math.cos(zRadians);
        float sineZ = (float) Math.sin(zRadians);
        return new float[] {
                afterYX * cosineZ - afterYY * sineZ,
                afterYX * sineZ + afterYY * cosineZ,
                afterYZ
        };
    }

    /**
     * Returns the renderer for the first name that resolves, or null if none do.
     */
    private static ModelRenderer first(Object owner, String... names) {
        for (String name : names) {
            ModelRenderer renderer = find(owner, name);
            if (renderer != null) {
                return renderer;
            }
        }
        return null;
    }

    /**
     * getDeclaredField searches only the model's own class, not its superclasses. A missing field,
     * a failed access or a value of another type all give null.
     */
    private static ModelRenderer find(Object owner, String fieldName) {
        try {
            Field field = owner.getClass().getDeclaredField(fieldName);
            field.setAccessible(true);
            Object value = field.get(owner);
            return value instanceof ModelRenderer ? (ModelRenderer) value : null;
        } catch (ReflectiveOperationException ignored) {
            return null;
        }
    }
}

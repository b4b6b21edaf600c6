/*
 * Bridges TsukuyomiClientState to vanilla model rendering. isPinned and getPinnedFacingYaw look up
 * the entity by its id. applyPose writes a fixed cruciform rotation and pivot onto the six biped
 * parts. FacingState saves an entity's eight yaw and pitch fields, applies TsukuyomiFacingLock,
 * and puts the saved values back on close. Every active state stays in a shared identity set until
 * closed, so restoreAbandonedFacings can undo any that a renderer failed to close.
 */
package net.mcreator.iceeramen.client.render.tsukuyomi;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

import net.mcreator.iceeramen.client.jutsu.TsukuyomiClientState;
import net.mcreator.iceeramen.systems.jutsu.TsukuyomiFacingLock;
import net.minecraft.client.renderer.model.ModelRenderer;
import net.minecraft.entity.LivingEntity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Client-state adapter for renderers that need to pose a Tsukuyomi victim
 * using vanilla model parts and the client-side pinned state.
 */
@OnlyIn(Dist.CLIENT)
public final class TsukuyomiPinnedPoseClientView {
    /**
     * Membership is by reference, so each open FacingState is tracked separately. Every access is
     * synchronized on the set itself.
     */
    private static final Set<FacingState> OPEN_FACING_STATES =
            Collections.newSetFromMap(new IdentityHashMap<FacingState, Boolean>());

    private TsukuyomiPinnedPoseClientView() {
    }

    public static boolean isPinned(LivingEntity entity) {
        // Pinned status is keyed by entity id, so it follows what TsukuyomiClientState holds for
        // that id.
        return entity != null && TsukuyomiClientState.isPinnedEntity(entity.func_145782_y());
    }

    /** Nullable so callers can distinguish "not pinned" from a zero-degree world facing. */
    public static Float getPinnedFacingYaw(LivingEntity entity) {
        return entity == null ? null : TsukuyomiClientState.getPinnedFacingYaw(entity.func_145782_y());
    }

    /**
     * Captures the entity's yaw and pitch fields and applies the pinned facing;
     * closing the returned state restores the captured fields.
     */
    public static FacingState beginFacing(LivingEntity entity) {
        // Returns an inactive state that changes nothing when the entity is null or not pinned. It
        // should be closed after rendering, for example with try-with-resources.
        return new FacingState(entity, getPinnedFacingYaw(entity));
    }

    /** Restores every facing state that was opened but not yet closed. */
    public static void restoreAbandonedFacings() {
        final FacingState[] abandoned;
        synchronized (OPEN_FACING_STATES) {
            // The set is copied to an array under the lock before closing, because close() removes
            // entries from the same set and takes the same lock.
            abandoned = OPEN_FACING_STATES.toArray(new FacingState[OPEN_FACING_STATES.size()]);
        }
        for (FacingState state : abandoned) {
            // close() ignores states that are already closed, so a state closed concurrently is
            // not restored twice.
            state.close();
        }
    }

    public static boolean applyPose(LivingEntity entity, ModelRenderer head,
            ModelRenderer body, ModelRenderer rightArm, ModelRenderer leftArm,
            ModelRenderer rightLeg, ModelRenderer leftLeg) {
        // If the entity is not pinned or any part is null, the method returns false before
        // touching any part, so the pose is never half-applied.
        if (!isPinned(entity) || head == null || body == null || rightArm == null
                || leftArm == null || rightLeg == null || leftLeg == null) {
            return false;
        }

        // Head
        setRotation(head, -0.05F, 0.0F, 0.0F);
        // Rotations are in radians. The head tilts slightly and the body is zeroed, so only the
        // limbs carry the cruciform shape.
        setRotationPoint(head, 0.0F, 0.0F, 0.0F);

        // Torso
        setRotation(body, 0.0F, 0.0F, 0.0F);
        setRotationPoint(body, 0.0F, 0.0F, 0.0F);

        // Cruciform arms - rotate into a T-pose
        setRotation(rightArm, -0.04F, 0.0F, (float) (Math.PI / 2));
        // Each arm turns by π/2 on its third rotation argument, in opposite directions, with its
        // pivot at ±5 and 2.
        setRotationPoint(rightArm, -5.0F, 2.0F, 0.0F);

        setRotation(leftArm, -0.04F, 0.0F, (float) (-Math.PI / 2));
        setRotationPoint(leftArm, 5.0F, 2.0F, 0.0F);

        // Legs - close together and nearly straight
        setRotation(rightLeg, 0.0F, 0.0F, 0.018F);
        // The legs are 0.95 either side of centre with a tiny opposite tilt, which keeps them
        // close together.
        setRotationPoint(rightLeg, -0.95F, 12.0F, 0.1F);

        setRotation(leftLeg, 0.0F, 0.0F, -0.018F);
        setRotationPoint(leftLeg, 0.95F, 12.0F, 0.1F);
        return true;
    }

    private static void setRotation(ModelRenderer part, float x, float y, float z) {
        part.field_78795_f = x;
        part.field_78796_g = y;
        part.field_78808_h = z;
    }

    private static void setRotationPoint(ModelRenderer part, float x, float y, float z) {
        part.field_78800_c = x;
        part.field_78797_d = y;
        part.field_78798_e = z;
    }

    public static final class FacingState implements AutoCloseable {
        private final LivingEntity entity;
        private final boolean active;
        private final float facingYaw;
        private final float yaw;
        private final float previousYaw;
        private final float renderYaw;
        private final float previousRenderYaw;
        private final float headYaw;
        private final float previousHeadYaw;
        private final float pitch;
        private final float previousPitch;
        private boolean closed;

        private FacingState(LivingEntity entity, Float facingYaw) {
            this.entity = entity;
            // States for a null entity or a missing pinned yaw are inactive. They capture zeros,
            // never touch the entity and are never tracked.
            this.active = entity != null && facingYaw != null;
            this.facingYaw = facingYaw == null ? 0.0F : facingYaw.floatValue();
            // All eight fields are captured before TsukuyomiFacingLock.apply runs, so close()
            // restores the values from before the lock rather than the locked ones.
            this.yaw = entity == null ? 0.0F : entity.field_70177_z;
            this.previousYaw = entity == null ? 0.0F : entity.field_70126_B;
            this.renderYaw = entity == null ? 0.0F : entity.field_70761_aq;
            this.previousRenderYaw = entity == null ? 0.0F : entity.field_70760_ar;
            this.headYaw = entity == null ? 0.0F : entity.field_70759_as;
            this.previousHeadYaw = entity == null ? 0.0F : entity.field_70758_at;
            this.pitch = entity == null ? 0.0F : entity.field_70125_A;
            this.previousPitch = entity == null ? 0.0F : entity.field_70127_C;
            if (active) {
                TsukuyomiFacingLock.apply(entity, this.facingYaw);
                synchronized (OPEN_FACING_STATES) {
                    OPEN_FACING_STATES.add(this);
                }
            }
        }

        public boolean isActive() {
            return active;
        }

        public float getFacingYaw() {
            return facingYaw;
        }

        @Override
        public void close() {
            // The closed flag makes repeated close() calls harmless, including the calls made by
            // restoreAbandonedFacings.
            if (!active || closed) {
                return;
            }
            closed = true;
            synchronized (OPEN_FACING_STATES) {
                OPEN_FACING_STATES.remove(this);
            }
            entity.field_70177_z = yaw;
            entity.field_70126_B = previousYaw;
            entity.field_70761_aq = renderYaw;
            entity.field_70760_ar = previousRenderYaw;
            entity.field_70759_as = headYaw;
            entity.field_70758_at = previousHeadYaw;
            entity.field_70125_A = pitch;
            entity.field_70127_C = previousPitch;
        }
    }
}

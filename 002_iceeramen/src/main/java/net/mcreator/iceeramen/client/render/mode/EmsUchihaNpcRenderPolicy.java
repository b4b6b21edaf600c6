/*
 * Maps the EMS boss NPC's Susanoo phase to rendering choices. The stage comes from
 * NpcSusanooPhasePolicy.resolve, where null means no phase-declared Susanoo. Each public entity
 * method resolves the state afresh and hands the stage to an int-based rule. With no state, the
 * entity checks return false and the scale falls back to stage 0.
 */
package net.mcreator.iceeramen.client.render.mode;

import net.mcreator.iceeramen.entity.ShinobiNpcEntity;
import net.mcreator.iceeramen.systems.missions.NpcSusanooPhasePolicy;
import net.mcreator.iceeramen.systems.progression.SusanooPilotedRigProfile;
import net.minecraft.util.math.vector.Vector3d;

public final class EmsUchihaNpcRenderPolicy {
    public static final int GROUNDED_HUMANOID_STAGE = 3;
    public static final int COMPLETE_STAGE = 4;
    public static final int PERFECT_STAGE = 5;

    private EmsUchihaNpcRenderPolicy() {}

    public static boolean isEmsBoss(ShinobiNpcEntity.CustomEntity entity) {
        // Only this exact template id marks the boss; a null entity never counts as one.
        return entity != null && "ems_uchiha_world_boss".equals(entity.getTemplateId());
    }

    public static boolean usesPhaseDeclaredSusanoo(ShinobiNpcEntity.CustomEntity entity) {
        return declaredSusanooState(entity) != null;
    }

    static NpcSusanooPhasePolicy.State declaredSusanooState(ShinobiNpcEntity.CustomEntity entity) {
        return NpcSusanooPhasePolicy.resolve(entity);
    }

    public static float modelScale(ShinobiNpcEntity.CustomEntity entity) {
        if (entity == null) {
            return 1.0F;
        }
        NpcSusanooPhasePolicy.State state = declaredSusanooState(entity);
        // No declared state counts as stage 0, so the template's scale is kept.
        return modelScaleForStage(entity.getTemplate().getVisualScale(), state == null ? 0 : state.getStage());
    }

    static float modelScaleForStage(float ordinaryVisualScale, int susanooStage) {
        // Throws for a non-finite or non-positive scale, or a stage outside 0 to 5. modelScale
        // passes the template's scale in unchecked, so a bad template scale throws there too. For
        // example, a scale of 1.5 stays 1.5 at stage 2 and becomes 1.0 at stage 3.
        if (!Float.isFinite(ordinaryVisualScale) || ordinaryVisualScale <= 0.0F
                || susanooStage < 0 || susanooStage > 5) {
            throw new IllegalArgumentException(
                    "NPC Susanoo model scale requires a positive scale and stage 0-5.");
        }
        // Stages 0-2 keep the template's visual scale; later stages render at scale 1.
        return susanooStage <= 2 ? ordinaryVisualScale : 1.0F;
    }

    public static boolean usesEmbeddedPilot(ShinobiNpcEntity.CustomEntity entity) {
        NpcSusanooPhasePolicy.State state = declaredSusanooState(entity);
        return state != null && usesEmbeddedPilot(state.getStage());
    }

    static boolean usesEmbeddedPilot(int stage) {
        // Only the complete and perfect stages, 4 and 5, embed the pilot.
        return stage == COMPLETE_STAGE || stage == PERFECT_STAGE;
    }

    public static boolean shellOwnsHeldItems(ShinobiNpcEntity.CustomEntity entity) {
        NpcSusanooPhasePolicy.State state = declaredSusanooState(entity);
        return state != null && shellOwnsHeldItems(state.getStage());
    }

    static boolean shellOwnsHeldItems(int stage) {
        // From the grounded humanoid stage onward the Susanoo shell carries the held items.
        return stage >= GROUNDED_HUMANOID_STAGE && stage <= PERFECT_STAGE;
    }

    static boolean hidesHumanoidLegs(int stage) {
        // Only the grounded humanoid stage hides the humanoid legs.
        return stage == GROUNDED_HUMANOID_STAGE;
    }

    static boolean usesNeutralPilotPortrait(int stage) {
        // Only stage 5 uses the neutral pilot portrait.
        return stage == PERFECT_STAGE;
    }

    static Vector3d completePilotLocalOffset(SusanooPilotedRigProfile profile, boolean crouching) {
        if (profile == null) {
            throw new IllegalArgumentException("Complete EMS pilot placement requires a rig profile.");
        }
        // Crouching adds the profile's crouch offset to the forward distance; the result uses the
        // negated seat height for Y and the negated forward distance for Z. For example, seat
        // forward 0.3, crouch 0.1 and seat height 1.2 while crouching give (0, -1.2, -0.4).
        double forward = profile.getSeatForwardOffset()
                + (crouching ? profile.getCrouchingSeatForwardOffset() : 0.0D);
        return new Vector3d(0.0D, -profile.getSeatHeight(), -forward);
    }
}

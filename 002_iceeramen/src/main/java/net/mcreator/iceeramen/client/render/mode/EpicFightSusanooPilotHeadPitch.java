/*
 * Returns the Epic Fight head matrix for a patched entity. While a player's pilot melee animation
 * is suppressed, both stored pitch values are clamped to plus or minus 22.5 degrees before
 * sampling. The clamped values are written into the player only for the getHeadMatrix call and are
 * put back in a finally block, so later readers see the real pitch.
 */
package net.mcreator.iceeramen.client.render.mode;

import net.minecraft.entity.Entity;
import net.minecraft.entity.player.PlayerEntity;
import net.minecraft.util.math.MathHelper;

import yesman.epicfight.api.utils.math.OpenMatrix4f;
import yesman.epicfight.world.capabilities.entitypatch.LivingEntityPatch;

public final class EpicFightSusanooPilotHeadPitch {
    public static final float MAX_COCKPIT_HEAD_PITCH_DEGREES = 22.5F;

    private EpicFightSusanooPilotHeadPitch() {}

    public static OpenMatrix4f sample(LivingEntityPatch<?> entityPatch, float partialTicks) {
        // A null patch yields a newly constructed OpenMatrix4f rather than null.
        if (entityPatch == null) {
            return new OpenMatrix4f();
        }
        Entity original = entityPatch.getOriginal();
        if (original instanceof PlayerEntity
                && SusanooPilotClientView.shouldSuppressPilotMeleeAnimation((PlayerEntity) original)) {
            PlayerEntity player = (PlayerEntity) original;
            // temporarily clamp the previous and current pitch for this head sample only, then restore them
            float oldXRot = player.field_70127_C;
            float xRot = player.field_70125_A;
            float limitedOldXRot = MathHelper.func_76131_a(oldXRot, -MAX_COCKPIT_HEAD_PITCH_DEGREES,
                    MAX_COCKPIT_HEAD_PITCH_DEGREES);
            float limitedXRot = MathHelper.func_76131_a(xRot, -MAX_COCKPIT_HEAD_PITCH_DEGREES,
                    MAX_COCKPIT_HEAD_PITCH_DEGREES);
            // When neither value is past the limit (for example 10 and -15), the fields are never
            // written, and no write-and-restore takes place.
            if (limitedOldXRot == oldXRot && limitedXRot == xRot) {
                return entityPatch.getHeadMatrix(partialTicks);
            }
            player.field_70127_C = limitedOldXRot;
            player.field_70125_A = limitedXRot;
            try {
                return entityPatch.getHeadMatrix(partialTicks);
            } finally {
                player.field_70127_C = oldXRot;
                player.field_70125_A = xRot;
            }
        }
        return entityPatch.getHeadMatrix(partialTicks);
    }
}

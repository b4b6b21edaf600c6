/*
 * While an entity is in the feral four-legs pose, replaces its Epic Fight idle, walk, run, chase
 * and jump living motions with dedicated four-legged animations. When the pose ends, the
 * animations captured at its start are restored. build must run first; until then, apply returns
 * false and changes nothing. The originals are held per animator in a weak map.
 */
package net.mcreator.iceeramen.client.render.mode;

import java.util.EnumMap;
import java.util.Map;
import java.util.WeakHashMap;

import net.mcreator.iceeramen.client.render.jutsu.FourLegsPoseClientState;
import net.minecraft.entity.Entity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

import yesman.epicfight.api.animation.LivingMotions;
import yesman.epicfight.api.animation.types.MovementAnimation;
import yesman.epicfight.api.animation.types.StaticAnimation;
import yesman.epicfight.api.client.animation.ClientAnimator;
import yesman.epicfight.api.client.model.ClientModels;

@OnlyIn(Dist.CLIENT)
public final class EpicFightFourLegsMotions {
    private static StaticAnimation idle;
    private static StaticAnimation walk;
    private static StaticAnimation run;
    private static StaticAnimation leap;
    private static final LivingMotions[] MOTIONS = {
        LivingMotions.IDLE, LivingMotions.WALK, LivingMotions.RUN,
        LivingMotions.CHASE, LivingMotions.JUMP
    };
    // Original living motions per animator, restored once the entity leaves the four-legs pose
    private static final Map<ClientAnimator, Map<LivingMotions, StaticAnimation>> SAVED =
        new WeakHashMap<ClientAnimator, Map<LivingMotions, StaticAnimation>>();

    private EpicFightFourLegsMotions() {}

    static void build() {
        // The transition times shrink from idle to leap (0.20, 0.20, 0.12, 0.10 seconds), so the
        // faster motions blend in sooner.
        idle = new StaticAnimation(
            0.20F, true, "biped/living/four_legs_idle", ClientModels.LOGICAL_CLIENT.biped);
        walk = new MovementAnimation(
            0.20F, true, "biped/living/four_legs_walk", ClientModels.LOGICAL_CLIENT.biped);
        run = new MovementAnimation(
            0.12F, true, "biped/living/four_legs_run", ClientModels.LOGICAL_CLIENT.biped);
        leap = new StaticAnimation(
            0.10F, true, "biped/living/four_legs_leap", ClientModels.LOGICAL_CLIENT.biped);
    }

    public static boolean apply(ClientAnimator animator, Entity entity) {
        // idle is assigned first in build, so a null idle means the animations do not exist yet.
        if (animator == null || entity == null || idle == null) return false;
        Map<LivingMotions, StaticAnimation> saved = SAVED.get(animator);
        if (FourLegsPoseClientState.isFeral(entity)) {
            if (saved == null) {
                saved = new EnumMap<LivingMotions, StaticAnimation>(LivingMotions.class);
                // The originals are captured once, at the start of the pose, and are not refreshed
                // while the pose lasts.
                for (LivingMotions motion : MOTIONS) saved.put(motion, animator.getLivingMotion(motion));
                SAVED.put(animator, saved);
            }
            set(animator, LivingMotions.IDLE, idle);
            set(animator, LivingMotions.WALK, walk);
            set(animator, LivingMotions.RUN, run);
            set(animator, LivingMotions.CHASE, run);
            set(animator, LivingMotions.JUMP, leap);
            // True makes the caller skip chore-work and run handling on this update.
            return true;
        }
        if (saved != null) {
            // The entry is removed first, so that the next time the pose starts, the current
            // animations are captured fresh.
            SAVED.remove(animator);
            for (Map.Entry<LivingMotions, StaticAnimation> entry : saved.entrySet()) {
                if (entry.getValue() != null) set(animator, entry.getKey(), entry.getValue());
            }
        }
        return false;
    }

    private static void set(ClientAnimator animator, LivingMotions motion, StaticAnimation animation) {
        // Null animations are ignored, and an animation that is already installed is not added
        // again.
        if (animation != null && animator.getLivingMotion(motion) != animation) {
            animator.addLivingAnimation(motion, animation);
        }
    }
}

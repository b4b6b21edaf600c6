/*
 * Swaps an entity's Epic Fight idle and kneel living motions for one looping work animation while
 * the entity is marked as working, and puts the earlier animations back once it stops. Nothing
 * happens until build has created the animation. The originals are kept per animator in a weak
 * map, so an entry can be dropped along with its animator.
 */
package net.mcreator.iceeramen.client.render.mode;

import java.util.EnumMap;
import java.util.Map;
import java.util.WeakHashMap;

import net.mcreator.iceeramen.client.render.jutsu.ChoreWorkPoseClientState;
import net.minecraft.entity.Entity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

import yesman.epicfight.api.animation.LivingMotions;
import yesman.epicfight.api.animation.types.StaticAnimation;
import yesman.epicfight.api.client.animation.ClientAnimator;
import yesman.epicfight.api.client.model.ClientModels;

@OnlyIn(Dist.CLIENT)
public final class EpicFightChoreWorkMotions {
    private static StaticAnimation work;
    private static final LivingMotions[] MOTIONS = {
        LivingMotions.IDLE, LivingMotions.KNEEL
    };
    // Original living motions per animator, restored once the entity stops working
    private static final Map<ClientAnimator, Map<LivingMotions, StaticAnimation>> SAVED =
        new WeakHashMap<ClientAnimator, Map<LivingMotions, StaticAnimation>>();

    private EpicFightChoreWorkMotions() {}

    static void build() {
        work = new StaticAnimation(
            0.25F, true, "biped/living/chore_work", ClientModels.LOGICAL_CLIENT.biped);
    }

    public static boolean apply(ClientAnimator animator, Entity entity) {
        // A null work animation means build has not run yet, so the caller's own motion logic goes
        // ahead.
        if (animator == null || entity == null || work == null) return false;
        Map<LivingMotions, StaticAnimation> saved = SAVED.get(animator);
        if (ChoreWorkPoseClientState.isWorking(entity)) {
            if (saved == null) {
                saved = new EnumMap<LivingMotions, StaticAnimation>(LivingMotions.class);
                // On the first working update, the current animations are captured as they are,
                // including motions that have none (null).
                for (LivingMotions motion : MOTIONS) saved.put(motion, animator.getLivingMotion(motion));
                SAVED.put(animator, saved);
            }
            for (LivingMotions motion : MOTIONS) {
                StaticAnimation live = animator.getLivingMotion(motion);
                // A motion that already shows the work animation is left alone, so repeated
                // updates do no work.
                if (live == work) continue;
                // Any other animation installed since the capture replaces the saved one, so the
                // restore later uses the most recent original.
                if (live != null) saved.put(motion, live);
                // Only motions that had an original get the work animation, so a motion with no
                // animation stays empty.
                if (saved.get(motion) != null) animator.addLivingAnimation(motion, work);
            }
            // True tells the caller that this class has set the motions and it should skip its own
            // run handling.
            return true;
        }
        if (saved != null) {
            // The entry is removed before restoring so that the next working period captures the
            // originals again.
            SAVED.remove(animator);
            for (Map.Entry<LivingMotions, StaticAnimation> entry : saved.entrySet()) {
                StaticAnimation previous = entry.getValue();
                // The re-add is skipped when the animator already holds the saved animation.
                if (previous != null && animator.getLivingMotion(entry.getKey()) != previous) {
                    animator.addLivingAnimation(entry.getKey(), previous);
                }
            }
        }
        return false;
    }
}

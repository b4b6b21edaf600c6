/*
 * Hooks this mod's animations into Epic Fight's client animator. Epic Fight's animation registry
 * is given a builder that creates the run-arms animation and calls build on the four-legs and
 * chore-work helpers. On each base-layer motion update for a client player who is not attacking,
 * the four-legs pose is tried first and chore work second. If neither applies, the RUN motion is
 * set either to Epic Fight's biped run or to the run-arms animation, depending on the player's
 * Susanoo state.
 */
package net.mcreator.iceeramen.client.render.mode;

import net.minecraft.client.entity.player.AbstractClientPlayerEntity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

import yesman.epicfight.api.animation.LivingMotions;
import yesman.epicfight.api.animation.types.MovementAnimation;
import yesman.epicfight.api.animation.types.StaticAnimation;
import yesman.epicfight.api.client.animation.ClientAnimator;
import yesman.epicfight.api.client.forgeevent.UpdatePlayerMotionEvent;
import yesman.epicfight.api.client.model.ClientModels;
import yesman.epicfight.api.forgeevent.AnimationRegistryEvent;
import yesman.epicfight.gameasset.Animations;

@OnlyIn(Dist.CLIENT)
public final class EpicFightNarutoRunCompat {
    private static final String ANIMATION_NAMESPACE = "iceeramen";

    private static final String ANIMATION_PATH = "biped/living/naruto_run_arms";
    private static final float TRANSITION_SECONDS = 0.15F;

    private static StaticAnimation narutoRunArms;
    private static boolean registered;

    private EpicFightNarutoRunCompat() {}

    public static void registerModBus() {
        // The flag keeps repeated calls from registering the listeners twice.
        if (registered) return;
        registered = true;
        FMLJavaModLoadingContext.get().getModEventBus()
            .addListener(EpicFightNarutoRunCompat::onAnimationRegistry);
        // The LOWEST priority makes this listener run after those at higher priorities, so its
        // changes to the animator come last.
        MinecraftForge.EVENT_BUS.addListener(EventPriority.LOWEST,
            EpicFightNarutoRunCompat::onUpdatePlayerBaseMotion);
    }

    public static StaticAnimation narutoRunArms() {
        return narutoRunArms;
    }

    public static void onAnimationRegistry(AnimationRegistryEvent event) {
        // Only a builder is handed over here; the animations are created when that Runnable is
        // run.
        event.getRegistryMap().put(ANIMATION_NAMESPACE,
            (Runnable) EpicFightNarutoRunCompat::buildAnimations);
    }

    private static void buildAnimations() {
        narutoRunArms = new MovementAnimation(
            TRANSITION_SECONDS, true, ANIMATION_PATH, ClientModels.LOGICAL_CLIENT.biped);
        // The other two helpers depend on this call; their apply methods return false until it has
        // run.
        EpicFightFourLegsMotions.build();
        EpicFightChoreWorkMotions.build();
    }

    public static void onUpdatePlayerBaseMotion(UpdatePlayerMotionEvent.BaseLayer event) {
        if (event == null || event.getPlayerPatch() == null
            || !(event.getPlayerPatch().getOriginal() instanceof AbstractClientPlayerEntity)) return;
        // While the player is attacking, the living motions are left untouched.
        if (event.getPlayerPatch().getEntityState() != null
            && event.getPlayerPatch().getEntityState().attacking()) return;

        ClientAnimator animator = event.getPlayerPatch().getClientAnimator();
        AbstractClientPlayerEntity player =
            (AbstractClientPlayerEntity) event.getPlayerPatch().getOriginal();
        // The order sets precedence: the four-legs pose wins over chore work, and either one
        // returning true skips the run choice.
        if (EpicFightFourLegsMotions.apply(animator, player)) return;
        if (EpicFightChoreWorkMotions.apply(animator, player)) return;

        PlayerSusanooVisualState.Snapshot susanoo = PlayerSusanooVisualState.get(player);
        // Stage three, or suppressed pilot melee, selects Epic Fight's biped run; otherwise the
        // run-arms animation is used.
        boolean stageThree = susanoo != null && susanoo.getStage() == 3;
        StaticAnimation run = (stageThree
            ? Animations.BIPED_RUN
            : (SusanooPilotClientView.shouldSuppressPilotMeleeAnimation(player)
                ? Animations.BIPED_RUN
                : narutoRunArms));
        // narutoRunArms is null until the registry builder runs, so nothing is set before then.
        if (run == null || animator == null) return;

        // The animation is only replaced when it differs from the current one, so the same
        // animation is not re-added on every update.
        if (animator.getLivingMotion(LivingMotions.RUN) != run) {
            animator.addLivingAnimation(LivingMotions.RUN, run);
        }
    }
}

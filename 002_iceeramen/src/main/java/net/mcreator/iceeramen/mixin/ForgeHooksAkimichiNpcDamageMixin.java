/*
 * Reworks the damage amount that Forge's living-hurt hook returns for multi-size NPC melee, in
 * three steps that run in order within one call. At entry, the incoming amount is either
 * normalized for restricted shinobi melee or handed to the Akimichi system to begin a baseline.
 * The hurt-event post is wrapped so the system learns whether it was cancelled, and at return the
 * system finalizes the amount Forge hands back. The damage source ties the three steps together.
 */
package net.mcreator.iceeramen.mixin;

import net.mcreator.iceeramen.systems.jutsu.AkimichiJutsuSystem;
import net.mcreator.iceeramen.systems.jutsu.ShinobiMeleeCombatPolicy;
import net.minecraft.entity.LivingEntity;
import net.minecraft.util.DamageSource;
import net.minecraftforge.common.ForgeHooks;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.IEventBus;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = ForgeHooks.class, remap = false)
public abstract class ForgeHooksAkimichiNpcDamageMixin {
    /**
     * The first float parameter receives the incoming amount, and the value returned replaces it
     * before Forge's body runs; the trailing parameters are the hooked method's own arguments, so
     * originalAmount holds the same incoming value. require = 1 makes a missing target fail at
     * load.
     */
    @ModifyVariable(method = "onLivingHurt(Lnet/minecraft/entity/LivingEntity;Lnet/minecraft/util/DamageSource;F)F",
            at = @At("HEAD"), argsOnly = true, ordinal = 0, remap = false, require = 1)
    private static float iceeramen$beginAkimichiNpcMeleeBaseline(float acceptedActualDamage,
                                                                 LivingEntity target,
                                                                 DamageSource source,
                                                                 float originalAmount) {
        if (net.mcreator.iceeramen.systems.jutsu.ShinobiMeleeCombatPolicy.isRestricted(source, target)) {
            // Restricted melee: drop any pending anchors and normalize the damage instead of starting a baseline.
            AkimichiJutsuSystem.discardMultiSizeNpcMeleeDamageAnchors(source);
            return net.mcreator.iceeramen.systems.jutsu.ShinobiMeleeCombatPolicy
                    .normalizeBaseDamage(source, target, acceptedActualDamage);
        }
        // Unrestricted melee begins the baseline, and the amount the system returns is what the
        // rest of the hook, including the posted event, works with.
        return AkimichiJutsuSystem.beginMultiSizeNpcMeleeBaseline(target, source, acceptedActualDamage);
    }

    /**
     * The single post call is replaced (allow = 1), so this method must post the event itself or
     * no listener would run; it returns the bus's own cancel flag unchanged.
     */
    @Redirect(method = "onLivingHurt(Lnet/minecraft/entity/LivingEntity;Lnet/minecraft/util/DamageSource;F)F",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraftforge/eventbus/api/IEventBus;post(Lnet/minecraftforge/eventbus/api/Event;)Z"),
            remap = false, require = 1, allow = 1)
    private static boolean iceeramen$captureAkimichiHurtCancellation(IEventBus eventBus, Event event) {
        boolean canceled = eventBus.post(event);
        // Only a living-hurt event is reported, keyed by that event's damage source.
        if (event instanceof LivingHurtEvent) {
            LivingHurtEvent hurt = (LivingHurtEvent) event;
            AkimichiJutsuSystem.completeMultiSizeNpcMeleeHurtEvent(hurt.getSource(), canceled);
        }
        return canceled;
    }

    @Inject(method = "onLivingHurt(Lnet/minecraft/entity/LivingEntity;Lnet/minecraft/util/DamageSource;F)F",
            at = @At("RETURN"), cancellable = true, remap = false)
    private static void iceeramen$finalizeAkimichiNpcMeleeDamage(LivingEntity target,
                                                                 DamageSource source,
                                                                 float originalAmount,
                                                                 CallbackInfoReturnable<Float> callback) {
        callback.setReturnValue(AkimichiJutsuSystem.finalizeMultiSizeNpcMeleeDamage(
                target, source, callback.getReturnValue().floatValue()));
    }
}

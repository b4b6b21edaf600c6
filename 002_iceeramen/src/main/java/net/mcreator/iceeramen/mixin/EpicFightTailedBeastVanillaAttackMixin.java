/*
 * While TailedBeastMeleeSystem is carrying out its own attack for a player, Epic Fight's
 * attack-entity event handler returns at once.
 */
package net.mcreator.iceeramen.mixin;

import net.mcreator.iceeramen.systems.jutsu.TailedBeastMeleeSystem;
import net.minecraftforge.event.entity.player.AttackEntityEvent;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Skips Epic Fight's attack event handler while the tailed beast melee system executes its own attack. */
@Mixin(targets = "yesman.epicfight.events.PlayerEvents", remap = false)
public abstract class EpicFightTailedBeastVanillaAttackMixin {
    @Inject(method = "attackEntityEvent", at = @At("HEAD"), cancellable = true)
    private static void iceeramen$allowOwnContact(AttackEntityEvent event, CallbackInfo ci) {
        // Only Epic Fight's handler is skipped; the Forge event itself is not cancelled, so other
        // listeners still receive it.
        if (TailedBeastMeleeSystem.isExecutingOwnAttack(event.getPlayer())) ci.cancel();
    }
}

/*
 * The single updateHeldItem call in Epic Fight's equipment change handler is wrapped. For a player
 * whose main-hand or off-hand slot changes, the call is dropped while EpicFightSusanooWeaponCompat
 * asks for suppression, so Epic Fight keeps its earlier held-item state instead of taking the real
 * inventory change.
 */
package net.mcreator.iceeramen.mixin;

import net.mcreator.iceeramen.compat.epicfight.EpicFightSusanooWeaponCompat;
import net.minecraft.entity.player.PlayerEntity;
import net.minecraft.inventory.EquipmentSlotType;
import net.minecraft.item.ItemStack;
import net.minecraft.util.Hand;
import net.minecraftforge.event.entity.living.LivingEquipmentChangeEvent;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

import yesman.epicfight.world.capabilities.entitypatch.LivingEntityPatch;
import yesman.epicfight.world.capabilities.item.CapabilityItem;

/**
 * Skips Epic Fight's held-item update for main-hand and off-hand equipment changes of a player
 * while the Susanoo virtual weapon says so. All other equipment changes go through as usual.
 */
@Mixin(targets = "yesman.epicfight.events.EntityEvents", remap = false)
public abstract class EpicFightSusanooWeaponEquipmentMixin {

  /**
   * Together, allow = 1 and require = 1 demand exactly one matching call. The trailing event
   * parameter is the handler's own argument, captured so the slot and the entity can be checked.
   */
  @Redirect(method = "equipChangeEvent(Lnet/minecraftforge/event/entity/living/LivingEquipmentChangeEvent;)V", at = @At(value = "INVOKE", target = "Lyesman/epicfight/world/capabilities/entitypatch/LivingEntityPatch;updateHeldItem(Lyesman/epicfight/world/capabilities/item/CapabilityItem;Lyesman/epicfight/world/capabilities/item/CapabilityItem;Lnet/minecraft/item/ItemStack;Lnet/minecraft/item/ItemStack;Lnet/minecraft/util/Hand;)V"), require = 1, allow = 1)
  private static void iceeramen$preserveVirtualSusanooHands(final LivingEntityPatch<?> patch, final CapabilityItem oldCapability, final CapabilityItem newCapability,
      final ItemStack oldStack, final ItemStack newStack, final Hand hand, final LivingEquipmentChangeEvent event) {
    if (event != null && event.getEntityLiving() instanceof PlayerEntity) {
      final EquipmentSlotType slot = event.getSlot();
      if ((slot == EquipmentSlotType.MAINHAND || slot == EquipmentSlotType.OFFHAND)
          && EpicFightSusanooWeaponCompat.shouldSuppressEquipmentChange((PlayerEntity) event.getEntityLiving())) {
        // Returning here skips the update entirely for this event.
        return;
      }
    }
    // Every other case forwards all five arguments unchanged.
    patch.updateHeldItem(oldCapability, newCapability, oldStack, newStack, hand);
  }
}

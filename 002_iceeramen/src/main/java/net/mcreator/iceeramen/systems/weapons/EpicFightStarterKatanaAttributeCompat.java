/*
 * Removes two tier modifiers from Epic Fight's offhand attack damage and speed attributes whenever
 * a starter katana enters, leaves or sits in a player's hand. It runs only when the epicfight mod
 * is loaded and at lowest priority, after other equipment handlers. shouldScrub decides, attribute
 * resolves each attribute instance for the player, and removeTierModifiers removes the modifiers
 * by the ids supplied by StarterKatanaCombatEvents.
 */
package net.mcreator.iceeramen.systems.weapons;

import javax.annotation.Nullable;

import net.minecraft.entity.ai.attributes.Attribute;
import net.minecraft.entity.ai.attributes.ModifiableAttributeInstance;
import net.minecraft.entity.player.PlayerEntity;
import net.minecraft.inventory.EquipmentSlotType;
import net.minecraft.item.ItemStack;
import net.minecraft.util.ResourceLocation;
import net.minecraftforge.event.entity.living.LivingEquipmentChangeEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

@Mod.EventBusSubscriber(modid = "iceeramen")
public final class EpicFightStarterKatanaAttributeCompat {
 private static final ResourceLocation OFFHAND_ATTACK_DAMAGE =
  new ResourceLocation("epicfight", "offhand_attack_damage");
 private static final ResourceLocation OFFHAND_ATTACK_SPEED =
  new ResourceLocation("epicfight", "offhand_attack_speed");

 private EpicFightStarterKatanaAttributeCompat() {
 }

 @SubscribeEvent(priority = EventPriority.LOWEST)
 public static void onEquipmentChange(LivingEquipmentChangeEvent event) {
  if (event == null || !(event.getEntityLiving() instanceof PlayerEntity)
   || !ModList.get().isLoaded("epicfight")) {
   return;
  }

  // The current offhand is checked too, so swapping the main hand while a katana stays in the
  // offhand still scrubs.
  if (!shouldScrub(
   event.getSlot(), event.getFrom(), event.getTo(),
   event.getEntityLiving().func_184592_cb())) {
   return;
  }

  Attribute offhandDamage =
   ForgeRegistries.ATTRIBUTES.getValue(OFFHAND_ATTACK_DAMAGE);
  Attribute offhandSpeed =
   ForgeRegistries.ATTRIBUTES.getValue(OFFHAND_ATTACK_SPEED);
  removeTierModifiers(attribute(event, offhandDamage), attribute(event, offhandSpeed));
 }

 /**
  * True only for the main-hand or offhand slot, and only when the old stack, the new stack or the
  * current offhand stack is a starter katana.
  */
 static boolean shouldScrub(
  EquipmentSlotType slot,
  ItemStack from,
  ItemStack to,
  ItemStack currentOffhand
 ) {
  return (slot == EquipmentSlotType.MAINHAND
   || slot == EquipmentSlotType.OFFHAND)
   && (StarterKatanaProgression.isStarterKatana(from)
   || StarterKatanaProgression.isStarterKatana(to)
   || StarterKatanaProgression.isStarterKatana(currentOffhand));
 }

 /**
  * Each instance is optional; a null one is skipped, so a missing attribute does not stop the
  * other from being cleaned.
  */
 static void removeTierModifiers(
  @Nullable ModifiableAttributeInstance offhandDamage,
  @Nullable ModifiableAttributeInstance offhandSpeed
 ) {
  if (offhandDamage != null) {
   offhandDamage.func_188479_b(
    StarterKatanaCombatEvents.getTierAttackDamageModifierId());
  }
  if (offhandSpeed != null) {
   offhandSpeed.func_188479_b(
    StarterKatanaCombatEvents.getTierAttackSpeedModifierId());
  }
 }

 /**
  * Returns null when no attribute is registered under the name or when the entity has no instance
  * of it.
  */
 @Nullable
 private static ModifiableAttributeInstance attribute(
  LivingEquipmentChangeEvent event,
  @Nullable Attribute attribute
 ) {
  return attribute == null
   ? null
   : event.getEntityLiving().func_110148_a(attribute);
 }
}

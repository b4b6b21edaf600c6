/*
 * Mirrors the weapon from the player's resolved Susanoo definition into Epic Fight's held-item
 * tracking, so Epic Fight sees the Susanoo weapon instead of the inventory item. At the end of
 * each player tick, onPlayerTick builds a snapshot: one holding the definition, the shared
 * BARE_HANDS, or null for no override. It compares this with the snapshot stored in LAST. On a
 * change, refresh runs for the main hand and then the off hand, and the new snapshot is stored or
 * removed. The static tick handler only fires after register has subscribed the class.
 * shouldSuppressEquipmentChange and isVirtualOffhandValid expose the same state to other callers.
 */
package net.mcreator.iceeramen.compat.epicfight;

import com.google.common.collect.Multimap;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.Function;

import javax.annotation.Nullable;

import net.mcreator.iceeramen.systems.jutsu.SusanooWeaponDefinition;
import net.mcreator.iceeramen.systems.jutsu.SusanooWeaponEquipmentView;
import net.minecraft.entity.ai.attributes.Attribute;
import net.minecraft.entity.ai.attributes.AttributeModifier;
import net.minecraft.entity.ai.attributes.Attributes;
import net.minecraft.entity.ai.attributes.ModifiableAttributeInstance;
import net.minecraft.entity.player.PlayerEntity;
import net.minecraft.inventory.EquipmentSlotType;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.item.Items;
import net.minecraft.util.Hand;
import net.minecraft.util.ResourceLocation;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.registries.ForgeRegistries;

import yesman.epicfight.world.capabilities.EpicFightCapabilities;
import yesman.epicfight.world.capabilities.entitypatch.EntityPatch;
import yesman.epicfight.world.capabilities.entitypatch.LivingEntityPatch;
import yesman.epicfight.world.capabilities.item.CapabilityItem;

public final class EpicFightSusanooWeaponCompat {
    /**
     * Holds the last snapshot applied per player. A key is present exactly while an override is in
     * effect and has not yet been reverted. The weak keys let a player object be collected without
     * an explicit remove, and the synchronized wrapper makes each single get, put or remove
     * atomic.
     */
    private static final Map<PlayerEntity, EquipmentSnapshot> LAST =
            Collections.synchronizedMap(new WeakHashMap<PlayerEntity, EquipmentSnapshot>());
    private static boolean registered;

    private EpicFightSusanooWeaponCompat() {
    }

    public static synchronized void register() {
        if (registered) {
            return;
        }
        registered = true;
        MinecraftForge.EVENT_BUS.register(EpicFightSusanooWeaponCompat.class);
    }

    @Nullable
    public static ItemStack virtualStack(PlayerEntity player, Hand hand) {
        SusanooWeaponDefinition definition = SusanooWeaponEquipmentView.resolve(player);
        if (definition != null && definition.isEquipment()) {
            return virtualStack(definition, hand);
        }
        // The Perfect shell may be bare-handed, but it should not reveal a
        // player weapon through Epic Fight while Susanoo is active.
        return SusanooWeaponEquipmentView.usesShellWeaponsOnly(player) ? ItemStack.field_190927_a : null;
    }

    /**
     * This checks only that the definition names an off-hand item; it does not check isEquipment.
     */
    public static boolean isVirtualOffhandValid(PlayerEntity player) {
        SusanooWeaponDefinition definition = SusanooWeaponEquipmentView.resolve(player);
        return definition != null && definition.itemForHand(Hand.OFF_HAND) != null;
    }

    /**
     * The LAST check keeps suppression on after Susanoo ends, until the next end-of-tick pass has
     * reverted Epic Fight to the physical items and dropped the entry.
     */
    public static boolean shouldSuppressEquipmentChange(PlayerEntity player) {
        return player != null && (virtualStack(player, Hand.MAIN_HAND) != null || LAST.containsKey(player));
    }

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || event.player == null) {
            return;
        }
        PlayerEntity player = event.player;
        SusanooWeaponDefinition definition = SusanooWeaponEquipmentView.resolve(player);
        // Chooses the snapshot with the same three-way rule as virtualStack(player, hand), so the
        // stored state matches what other callers are told.
        EquipmentSnapshot next = definition != null && definition.isEquipment()
                ? new EquipmentSnapshot(definition)
                : SusanooWeaponEquipmentView.usesShellWeaponsOnly(player)
                ? EquipmentSnapshot.BARE_HANDS
                : null;
        EquipmentSnapshot previous = LAST.get(player);
        // same compares definitions by identity, so an unchanged definition skips updateHeldItem
        // instead of calling it every tick.
        if (EquipmentSnapshot.same(previous, next)) {
            return;
        }

        EntityPatch<?> rawPatch = player.getCapability(EpicFightCapabilities.CAPABILITY_ENTITY).orElse(null);
        // Without a LivingEntityPatch nothing is refreshed, but LAST is still updated below, so
        // the change is not retried on later ticks.
        if (rawPatch instanceof LivingEntityPatch) {
            LivingEntityPatch<?> patch = (LivingEntityPatch<?>) rawPatch;
            refresh(patch, player, previous, next, Hand.MAIN_HAND);
            refresh(patch, player, previous, next, Hand.OFF_HAND);
        }
        // Removing rather than storing null makes LAST.containsKey false once the revert has been
        // applied.
        if (next == null) {
            LAST.remove(player);
        } else {
            LAST.put(player, next);
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void refresh(LivingEntityPatch<?> patch, PlayerEntity player,
                                @Nullable EquipmentSnapshot previous, @Nullable EquipmentSnapshot next,
                                Hand hand) {
        // A null snapshot stands for the physical item. For example, when Susanoo starts, previous
        // is null and next is set, so old is the inventory stack and new is the virtual one; when
        // it ends, the reverse happens.
        ItemStack oldStack = previous == null ? physicalStack(player, hand)
                : virtualStack(previous.definition, hand);
        ItemStack newStack = next == null ? physicalStack(player, hand)
                : virtualStack(next.definition, hand);
        CapabilityItem oldCapability = EpicFightCapabilities.getItemStackCapability(oldStack);
        CapabilityItem newCapability = EpicFightCapabilities.getItemStackCapability(newStack);
        // The off-hand cleanup runs only when player.field_70170_p.field_72995_K is false. The
        // lookup resolves an attribute id through the registry and returns null if the id is
        // unregistered or the player has no instance of it.
        if (hand == Hand.OFF_HAND && !player.field_70170_p.field_72995_K) {
            java.util.function.Function<net.minecraft.util.ResourceLocation, ModifiableAttributeInstance> attributes =
                    id -> {
                        Attribute attribute = ForgeRegistries.ATTRIBUTES.getValue(id);
                        return attribute == null ? null : player.func_110148_a(attribute);
                    };
            // Both the outgoing and incoming weapons need cleanup.
            removeOffhandModifiers(oldStack.func_111283_C(EquipmentSlotType.MAINHAND), attributes);
            removeOffhandModifiers(newStack.func_111283_C(EquipmentSlotType.MAINHAND), attributes);
            // Each empty capability is skipped. Otherwise its main-hand-slot modifiers are removed
            // from the off-hand attributes as well, on top of the stacks' own modifiers.
            if (!oldCapability.isEmpty()) {
                removeOffhandModifiers(oldCapability.getAttributeModifiers(EquipmentSlotType.MAINHAND, patch), attributes);
            }
            if (!newCapability.isEmpty()) {
                removeOffhandModifiers(newCapability.getAttributeModifiers(EquipmentSlotType.MAINHAND, patch), attributes);
            }
        }
        // This runs after the removals, so modifiers that updateHeldItem adds for the new item are
        // not stripped by them.
        patch.updateHeldItem(oldCapability, newCapability, oldStack, newStack, hand);
    }

    /**
     * The main hand comes from field_71071_by.func_70448_g(), and the off hand is index 0 of
     * field_184439_c.
     */
    static ItemStack physicalStack(PlayerEntity player, Hand hand) {
        return hand == Hand.MAIN_HAND
                ? player.field_71071_by.func_70448_g()
                : player.field_71071_by.field_184439_c.get(0);
    }

    /**
     * Removes the Epic Fight off-hand attribute modifiers that match the supplied
     * main-hand weapon modifiers.
     */
    static void removeOffhandModifiers(Multimap<Attribute, AttributeModifier> modifiers,
                                       java.util.function.Function<net.minecraft.util.ResourceLocation, ModifiableAttributeInstance> attributes) {
        // Each source attribute is mapped to an Epic Fight off-hand counterpart; any other
        // attribute is skipped. For example, epicfight:impact becomes epicfight:offhand_impact,
        // and the two vanilla attributes map to offhand_attack_damage and offhand_attack_speed.
        for (Map.Entry<Attribute, AttributeModifier> entry : modifiers.entries()) {
            Attribute source = entry.getKey();
            String target = null;
            if (source == Attributes.field_233823_f_) {
                target = "offhand_attack_damage";
            } else if (source == Attributes.field_233825_h_) {
                target = "offhand_attack_speed";
            } else {
                net.minecraft.util.ResourceLocation id = source.getRegistryName();
                if (id != null && "epicfight".equals(id.func_110624_b()) &&
                        ("armor_negation".equals(id.func_110623_a()) || "impact".equals(id.func_110623_a()) ||
                                "max_strikes".equals(id.func_110623_a()))) {
                    target = "offhand_" + id.func_110623_a();
                }
            }
            if (target == null) {
                continue;
            }
            ModifiableAttributeInstance attribute =
                    attributes.apply(new net.minecraft.util.ResourceLocation("epicfight", target));
            if (attribute != null) {
                // Removal is keyed by the main-hand modifier's func_111167_a value, so only a
                // modifier carrying that same key is affected.
                attribute.func_188479_b(entry.getValue().func_111167_a());
            }
        }
    }

    /**
     * A null definition, no item id for the hand, an unregistered id or Items.field_190931_a all
     * yield ItemStack.field_190927_a. Otherwise a new single-item stack is built on every call.
     */
    private static ItemStack virtualStack(@Nullable SusanooWeaponDefinition definition, Hand hand) {
        Item item = definition != null && definition.itemForHand(hand) != null
                ? ForgeRegistries.ITEMS.getValue(definition.itemForHand(hand)) : null;
        return item == null || item == Items.field_190931_a
                ? ItemStack.field_190927_a
                : new ItemStack(item);
    }

    /**
     * Wraps the definition so that "no override" (null) can be told apart from "bare hands"
     * (BARE_HANDS, which has a null definition).
     */
    private static final class EquipmentSnapshot {
        private static final EquipmentSnapshot BARE_HANDS = new EquipmentSnapshot(null);
        @Nullable
        private final SusanooWeaponDefinition definition;

        private EquipmentSnapshot(@Nullable SusanooWeaponDefinition definition) {
            this.definition = definition;
        }

        /**
         * Two snapshots count as equal when they are the same object, or when both are non-null
         * and hold the identical definition instance; null never equals a non-null snapshot.
         */
        private static boolean same(@Nullable EquipmentSnapshot first, @Nullable EquipmentSnapshot second) {
            if (first == second) {
                return true;
            }
            return first != null && second != null && first.definition == second.definition;
        }
    }
}

/*
 * Adds lines to client item tooltips: progression text from LegendaryWeaponProgression, a
 * chakra-scaled damage line for the two Hiramekarei items, and a stat requirement line for items
 * found in StatRequirementTable. The handler runs the three appenders in that fixed order, so
 * their lines follow each other in that order. The damage line reads the player's attribute and
 * effective chakra. The requirement line reads the client-side effective stat cache, defaulting to
 * zero.
 */
package net.mcreator.iceeramen.client.gui;

import java.util.Collection;
import java.util.Locale;

import net.mcreator.iceeramen.systems.progression.IceeMenuClientState;
import net.mcreator.iceeramen.systems.progression.ShinobiBuildSystem;
import net.mcreator.iceeramen.systems.progression.StatRequirementTable;
import net.mcreator.iceeramen.systems.weapons.LegendaryWeaponAbilityService;
import net.mcreator.iceeramen.systems.weapons.LegendaryWeaponProgression;
import net.minecraft.entity.ai.attributes.AttributeModifier;
import net.minecraft.entity.ai.attributes.Attributes;
import net.minecraft.entity.player.PlayerEntity;
import net.minecraft.inventory.EquipmentSlotType;
import net.minecraft.item.ItemStack;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.text.StringTextComponent;
import net.minecraft.util.text.TextFormatting;
import net.minecraft.util.text.TranslationTextComponent;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.event.entity.player.ItemTooltipEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@OnlyIn(Dist.CLIENT)
@Mod.EventBusSubscriber(value = Dist.CLIENT, modid = "iceeramen")
public final class LegendaryWeaponTooltipEvents {
    private LegendaryWeaponTooltipEvents() {
    }

    @SubscribeEvent
    public static void onItemTooltip(ItemTooltipEvent event) {
        if (event == null) {
            return;
        }

        LegendaryWeaponProgression.appendTooltip(event.getItemStack(), event.getToolTip());
        appendHiramekareiDamage(event);
        appendSoftRequirement(event);
    }

    private static void appendSoftRequirement(ItemTooltipEvent event) {
        ItemStack stack = event.getItemStack();
        // The table lookup uses only the registry name's path, so the namespace is not checked
        // here.
        if (stack == null || stack.func_190926_b() || stack.func_77973_b().getRegistryName() == null) {
            return;
        }
        StatRequirementTable.WeaponRequirement requirement = StatRequirementTable.weapon(
                stack.func_77973_b().getRegistryName().func_110623_a());
        if (requirement == null) {
            return;
        }
        // A stat missing from the client cache counts as 0.
        double you = IceeMenuClientState.getEffectiveStat(requirement.lane(), 0.0D);
        double power = StatRequirementTable.softMultiplier(you, requirement.requirement());
        // Locale.ROOT keeps the number formatting the same in every locale. Example: requirement
        // 20, stat 14.7 and power 0.735 give "(you: 14, 74% power)", with the stat floored and the
        // percent rounded. Any power below 1 colours the line red.
        String requiresText = String.format(
                Locale.ROOT,
                "Requires %s %d (you: %d, %.0f%% power)",
                ShinobiBuildSystem.getStatDisplayName(requirement.lane()),
                requirement.requirement(),
                (int) Math.floor(you),
                power * 100.0D);
        event.getToolTip().add(new StringTextComponent(requiresText)
                .func_240699_a_(power < 1.0D ? TextFormatting.RED : TextFormatting.GRAY));
    }

    private static void appendHiramekareiDamage(ItemTooltipEvent event) {
        PlayerEntity player = event.getPlayer();
        ItemStack stack = event.getItemStack();
        // The event's player can be null, in which case no damage line is added.
        if (player == null || !isHiramekarei(stack)) {
            return;
        }

        double baseDamage = calculateHeldAttackDamage(player, stack);
        double chakra = ShinobiBuildSystem.getEffectiveStat(player, "chakra");
        float damage = LegendaryWeaponAbilityService.calculateHiramekareiChakraDamage(baseDamage, chakra);
        // The translation gets the damage with one decimal and the fixed value 23 as its second
        // argument.
        event.getToolTip().add(new TranslationTextComponent(
                "tooltip.iceeramen.legendary_weapon.hiramekarei_current_damage",
                String.format(Locale.ROOT, "%.1f", damage),
                String.format(Locale.ROOT, "%.0f", 23.0F))
                .func_240699_a_(TextFormatting.AQUA));
    }

    private static double calculateHeldAttackDamage(PlayerEntity player, ItemStack stack) {
        // When the stack matches the main-hand stack, the player's current attribute value already
        // includes its modifiers and is used as is.
        if (ItemStack.func_77989_b(stack, player.func_184614_ca())) {
            return player.func_233637_b_(Attributes.field_233823_f_);
        }

        // Otherwise the value is rebuilt from the player's base value plus this stack's main-hand
        // modifiers, in three phases: all additions, then each base multiplier applied to that
        // sum, then each total multiplier compounded. Example: base 1 with +6, 0.5 base and 0.2
        // total gives 7, then 10.5, then 12.6. Other modifiers on the player are left out.
        double base = player.func_110148_a(Attributes.field_233823_f_).func_111125_b();
        Collection<AttributeModifier> modifiers = stack.func_111283_C(EquipmentSlotType.MAINHAND)
                .get(Attributes.field_233823_f_);

        double added = base;
        for (AttributeModifier modifier : modifiers) {
            if (modifier.func_220375_c() == AttributeModifier.Operation.ADDITION) {
                added += modifier.func_111164_d();
            }
        }

        double result = added;
        for (AttributeModifier modifier : modifiers) {
            if (modifier.func_220375_c() == AttributeModifier.Operation.MULTIPLY_BASE) {
                result += added * modifier.func_111164_d();
            }
        }

        for (AttributeModifier modifier : modifiers) {
            if (modifier.func_220375_c() == AttributeModifier.Operation.MULTIPLY_TOTAL) {
                result *= 1.0D + modifier.func_111164_d();
            }
        }

        // A negative result is clamped to 0.
        return Math.max(0.0D, result);
    }

    private static boolean isHiramekarei(ItemStack stack) {
        if (stack == null || stack.func_190926_b() || stack.func_77973_b().getRegistryName() == null) {
            return false;
        }
        ResourceLocation id = stack.func_77973_b().getRegistryName();
        // A match needs the iceeramen namespace and one of the two paths.
        return "iceeramen".equals(id.func_110624_b())
                && ("hiramekarei".equals(id.func_110623_a()) || "hiramekarei_chakra_infused".equals(id.func_110623_a()));
    }
}

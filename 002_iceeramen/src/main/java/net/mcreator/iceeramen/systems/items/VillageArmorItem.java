/*
 * Defines an armor item whose durability, armor and toughness come from upgrade state read off
 * each stack, not from the item alone. getDamage, setDamage and getMaxDamage all consult
 * ArmorForgeUpgradeData. Damage stored under a legacy durability scale is rescaled, and writes are
 * refused when the data is flagged invalid. Attribute modifiers are built once per slot and tier
 * in static maps and looked up by the stack's effective tier. Repair by material is switched off,
 * and the tooltip, texture and model come from the VillageArmorDefinition the item is built with.
 */
package net.mcreator.iceeramen.systems.items;

import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.Multimap;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.mcreator.iceeramen.client.render.armor.model.RemadeArmorModels;
import net.mcreator.iceeramen.systems.blacksmithing.ArmorForgeTier;
import net.mcreator.iceeramen.systems.blacksmithing.ArmorForgeUpgradeData;
import net.mcreator.iceeramen.systems.story.chronicle.ChronicleRecordHeadband;
import net.minecraft.client.renderer.entity.model.BipedModel;
import net.minecraft.client.util.ITooltipFlag;
import net.minecraft.entity.Entity;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.ai.attributes.Attribute;
import net.minecraft.entity.ai.attributes.AttributeModifier;
import net.minecraft.entity.ai.attributes.Attributes;
import net.minecraft.inventory.EquipmentSlotType;
import net.minecraft.item.ArmorItem;
import net.minecraft.item.Item;
import net.minecraft.item.ItemGroup;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.util.text.ITextComponent;
import net.minecraft.util.text.TextFormatting;
import net.minecraft.util.text.TranslationTextComponent;
import net.minecraft.world.World;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

public final class VillageArmorItem extends ArmorItem {

    /**
     * Fixed per-slot ids shared by the armor and toughness modifiers of every tier, so a slot's
     * modifier keeps one identity whatever tier a stack has. This field is declared before
     * STACK_ATTRIBUTE_MODIFIERS because that map's builder reads it during static initialization;
     * swapping the two would hand the builder a null map.
     */
    private static final Map<EquipmentSlotType, UUID> ARMOR_MODIFIER_IDS = createModifierIds();
    /**
     * Precomputed slot → tier → immutable modifier set, so getAttributeModifiers only does two map
     * lookups per call.
     */
    private static final Map<EquipmentSlotType, Map<ArmorForgeTier, Multimap<Attribute, AttributeModifier>>>
            STACK_ATTRIBUTE_MODIFIERS = createAttributeModifiers();

    private final VillageArmorDefinition definition;

    public VillageArmorItem(VillageArmorDefinition definition) {
        // requireDefinition runs inside the super call because nothing may come before it. A null
        // definition therefore fails with a clear message rather than a NullPointerException on
        // getSlot. setNoRepair and the two repair overrides below keep these stacks out of
        // ordinary repair.
        super(requireDefinition(definition).getTier(), definition.getSlot(),
                new Item.Properties().func_200916_a(ItemGroup.field_78037_j).func_200917_a(1)
                        .setNoRepair());
        this.definition = definition;
        setRegistryName(definition.getRegistryPath());
    }

    public VillageArmorDefinition getDefinition() {
        return this.definition;
    }

    /**
     * Durability of the definition's material for its slot before any upgrade; for
     * VillageArmorTier.BASE on CHEST that is 4,490. Upgrade tiers derive their maxima from this
     * figure.
     */
    public int getBaseMaximumDurability() {
        return this.definition.getTier().func_200896_a(this.definition.getSlot());
    }

    @Override
    public boolean func_179215_a(CompoundNBT serializedStack) {
        // Runs the legacy durability migration on the stack's nested "tag" compound (NBT type 10)
        // before super, and reports a change if either step made one. super is always called
        // because it comes first in the ||.
        boolean migrated = serializedStack != null && serializedStack.func_150297_b("tag", 10)
                && ArmorForgeUpgradeData.migrateLegacyDurabilityTag(
                        serializedStack.func_74775_l("tag"), getBaseMaximumDurability());
        return super.func_179215_a(serializedStack) || migrated;
    }

    @Override
    public int getDamage(ItemStack stack) {
        int storedDamage = super.getDamage(stack);
        ArmorForgeUpgradeData.State state = ArmorForgeUpgradeData.read(stack);
        // Invalid durability data reports damage equal to the base maximum, whatever is stored.
        if (state.getStatus() == ArmorForgeUpgradeData.Status.INVALID_DURABILITY)
            return getBaseMaximumDurability();
        // Stored damage is already on the current scale unless valid data says it uses the legacy
        // one.
        if (!state.isValid() || !state.usesLegacyDurabilityScale())
            return storedDamage;

        int baseMaximum = getBaseMaximumDurability();
        // The old maximum comes from the stack's own tier only when its legacy durability was
        // tier-based; otherwise the BASE tier's legacy maximum is used.
        int oldMaximum = state.isLegacyTierDurability()
                ? state.getTier().getLegacyMaximumDurability(baseMaximum)
                : ArmorForgeTier.BASE.getLegacyMaximumDurability(baseMaximum);
        int newMaximum = state.getTier().getMaximumDurability(baseMaximum);
        // Converts damage to remaining durability, rescales that, then converts back. Stored
        // damage 250 against an old maximum of 1,000 gives 750 remaining, which the scaler maps
        // onto newMaximum; the result is newMaximum minus that.
        int newCurrent = ArmorForgeUpgradeData.scaleCurrentDurability(
                oldMaximum - storedDamage, oldMaximum, newMaximum);
        return newMaximum - newCurrent;
    }

    @Override
    public void setDamage(ItemStack stack, int damage) {
        ArmorForgeUpgradeData.State state = ArmorForgeUpgradeData.read(stack);
        // Writes are dropped while the durability data is invalid, so the stored value stays as it
        // is.
        if (state.getStatus() == ArmorForgeUpgradeData.Status.INVALID_DURABILITY)
            return;
        // Legacy data is promoted before the write because the value arriving here is on the
        // effective scale that getDamage reports. Writing zero onto an undamaged stack with no
        // persisted data skips promotion.
        if (state.usesLegacyDurabilityScale()
                && (state.isPersisted() || damage != 0 || super.getDamage(stack) != 0)) {
            ArmorForgeUpgradeData.promoteLegacyForEffectiveDamageWrite(stack);
        }
        super.setDamage(stack, damage);
    }

    @Override
    public int getMaxDamage(ItemStack stack) {
        // The maximum follows the stack's effective tier, scaled from the base per-slot
        // durability.
        return ArmorForgeUpgradeData.getEffectiveTier(stack)
                .getMaximumDurability(getBaseMaximumDurability());
    }

    @Override
    public boolean func_82789_a(ItemStack toRepair, ItemStack repair) {
        return false;
    }

    @Override
    public boolean isRepairable(ItemStack stack) {
        return false;
    }

    @Override
    public Multimap<Attribute, AttributeModifier> getAttributeModifiers(EquipmentSlotType equipmentSlot,
            ItemStack stack) {
        // Other slots get no modifiers, so the piece adds armor only when worn in its own slot.
        if (equipmentSlot != this.definition.getSlot())
            return ImmutableMultimap.of();
        ArmorForgeTier tier = ArmorForgeUpgradeData.getEffectiveTier(stack);
        // The same immutable set serves every stack of this slot and effective tier.
        return STACK_ATTRIBUTE_MODIFIERS.get(equipmentSlot).get(tier);
    }

    @Override
    @OnlyIn(Dist.CLIENT)
    public void func_77624_a(ItemStack stack, @Nullable World world, List<ITextComponent> tooltip,
            ITooltipFlag flag) {
        super.func_77624_a(stack, world, tooltip, flag);
        // The reinforcement, armor and toughness lines use the tier stored in the state, while
        // attributes and maximum durability use getEffectiveTier.
        ArmorForgeUpgradeData.State state = ArmorForgeUpgradeData.read(stack);
        ArmorForgeTier tier = state.getTier();
        tooltip.add(new TranslationTextComponent("tooltip.iceeramen.village_armor.reinforcement",
                tier.getDisplayName(), tier.getRomanNumeral()).func_240699_a_(TextFormatting.GRAY));
        tooltip.add(new TranslationTextComponent("tooltip.iceeramen.village_armor.armor_points",
                tier.getArmorPoints(this.definition.getSlot())).func_240699_a_(TextFormatting.BLUE));
        tooltip.add(new TranslationTextComponent("tooltip.iceeramen.village_armor.armor_toughness",
                tier.getArmorToughness(this.definition.getSlot())).func_240699_a_(TextFormatting.BLUE));
        int maximumDurability = stack.func_77958_k();
        // Clamps remaining durability into 0..maximum: a maximum of 4,490 with damage 5,000 shows
        // 0, and with damage -10 it shows 4,490.
        int currentDurability = Math.max(0,
                Math.min(maximumDurability, maximumDurability - stack.func_77952_i()));
        tooltip.add(new TranslationTextComponent("tooltip.iceeramen.village_armor.durability",
                currentDurability, maximumDurability).func_240699_a_(TextFormatting.BLUE));
        // Invalid upgrade data adds a red warning after the normal lines.
        if (!state.isValid()) {
            tooltip.add(new TranslationTextComponent("tooltip.iceeramen.village_armor.invalid_upgrade_data")
                    .func_240699_a_(TextFormatting.RED));
        }
    }

    @Override
    public String getArmorTexture(ItemStack stack, Entity entity, EquipmentSlotType slot, String type) {
        // Headbands let ChronicleRecordHeadband choose the texture for the wearing entity, passing
        // the definition's path along; every other model type uses that path directly.
        if (this.definition.getModelType() == VillageArmorModelType.HEADBAND) {
            return ChronicleRecordHeadband.texture(entity, this.definition.getTexturePath());
        }
        return this.definition.getTexturePath();
    }

    @Override
    @OnlyIn(Dist.CLIENT)
    public <A extends BipedModel<?>> A getArmorModel(LivingEntity living, ItemStack stack,
            EquipmentSlotType slot, A defaultModel) {
        // Only the definition's own slot gets the custom model; other slots keep the default.
        if (slot != this.definition.getSlot())
            return defaultModel;
        return RemadeArmorModels.create(this.definition.getRegistryPath(), slot, living, defaultModel);
    }

    /**
     * Static so it can run as a super-constructor argument.
     */
    private static VillageArmorDefinition requireDefinition(VillageArmorDefinition definition) {
        if (definition == null) {
            throw new IllegalArgumentException("Village armor definition is required.");
        }
        return definition;
    }

    private static Map<EquipmentSlotType, UUID> createModifierIds() {
        EnumMap<EquipmentSlotType, UUID> result = new EnumMap<>(EquipmentSlotType.class);
        result.put(EquipmentSlotType.FEET, UUID.fromString("845DB27C-C624-495F-8C9F-6020A9A58B6B"));
        result.put(EquipmentSlotType.LEGS, UUID.fromString("D8499B04-0E66-4726-AB29-64469D734E0D"));
        result.put(EquipmentSlotType.CHEST, UUID.fromString("9F3D476D-C118-4544-8365-64846904B48E"));
        result.put(EquipmentSlotType.HEAD, UUID.fromString("2AD3F246-FEE1-4E67-B886-69FD380BB150"));
        return result;
    }

    private static Map<EquipmentSlotType, Map<ArmorForgeTier, Multimap<Attribute, AttributeModifier>>>
    createAttributeModifiers() {
        EnumMap<EquipmentSlotType, Map<ArmorForgeTier, Multimap<Attribute, AttributeModifier>>> result =
                new EnumMap<>(EquipmentSlotType.class);
        // Only the three slots a village armor piece can take are filled (LEGS is refused by the
        // tiers). getAttributeModifiers returns early for any slot except the definition's own.
        for (EquipmentSlotType slot : new EquipmentSlotType[]{EquipmentSlotType.HEAD,
                EquipmentSlotType.CHEST, EquipmentSlotType.FEET}) {
            EnumMap<ArmorForgeTier, Multimap<Attribute, AttributeModifier>> tiers =
                    new EnumMap<>(ArmorForgeTier.class);
            for (ArmorForgeTier tier : ArmorForgeTier.values()) {
                // Each tier gets one armor-points addition and one toughness addition, both under
                // the slot's id from ARMOR_MODIFIER_IDS, with values taken from the tier for that
                // slot.
                tiers.put(tier, ImmutableMultimap.<Attribute, AttributeModifier>builder()
                        .put(Attributes.field_233826_i_, new AttributeModifier(ARMOR_MODIFIER_IDS.get(slot),
                                "Village armor modifier", tier.getArmorPoints(slot),
                                AttributeModifier.Operation.ADDITION))
                        .put(Attributes.field_233827_j_, new AttributeModifier(ARMOR_MODIFIER_IDS.get(slot),
                                "Village armor toughness modifier", tier.getArmorToughness(slot),
                                AttributeModifier.Operation.ADDITION))
                        .build());
            }
            result.put(slot, tiers);
        }
        return result;
    }
}

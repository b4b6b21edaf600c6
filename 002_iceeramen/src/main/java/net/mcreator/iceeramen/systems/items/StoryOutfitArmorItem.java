/*
 * Defines one wearable story-outfit piece that carries its StoryOutfitSets.Entry, takes its
 * material from the entry's rarity and fixes its texture path from the entry's rig. Damage is
 * clamped both when set directly and when applied through wear, so a stack rests at maxDamage - 1
 * at worst, and isTorn then reports it as torn. The stack name and tooltip lines are coloured by
 * rarityColor, and the tooltip reads the local client player's worn pieces through
 * StoryOutfitBonuses to show set progress. arcName turns arc ids into the display names used on
 * the tooltip's source line.
 */
package net.mcreator.iceeramen.systems.items;

import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.Multimap;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.mcreator.iceeramen.client.render.armor.model.RemadeArmorModels;
import net.mcreator.iceeramen.systems.progression.ShinobiBuildSystem;
import net.mcreator.iceeramen.systems.progression.ShinobiRollRarity;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.entity.model.BipedModel;
import net.minecraft.client.util.ITooltipFlag;
import net.minecraft.entity.Entity;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.ai.attributes.Attribute;
import net.minecraft.entity.ai.attributes.AttributeModifier;
import net.minecraft.inventory.EquipmentSlotType;
import net.minecraft.item.ArmorItem;
import net.minecraft.item.Item;
import net.minecraft.item.ItemGroup;
import net.minecraft.item.ItemStack;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.text.Color;
import net.minecraft.util.text.IFormattableTextComponent;
import net.minecraft.util.text.ITextComponent;
import net.minecraft.util.text.Style;
import net.minecraft.util.text.TextFormatting;
import net.minecraft.util.text.TranslationTextComponent;
import net.minecraft.world.World;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * A wearable armor piece of a story outfit. It never breaks: damage stops one point short of the
 * maximum, at which point the piece counts as torn and gives no bonuses.
 */
public final class StoryOutfitArmorItem extends ArmorItem {
    /**
     * Filled once by the static block and afterwards only read through arcName; any id missing
     * here is shown raw.
     */
    private static final Map<String, String> ARC_NAMES = new HashMap<>();
    static {
        ARC_NAMES.put("leaf_p", "Academy Days");
        ARC_NAMES.put("leaf_1", "Genin Days");
        ARC_NAMES.put("sand_p", "Quality over Numbers");
        ARC_NAMES.put("sand_1", "Under Orders");
        ARC_NAMES.put("stone_p", "The Unmovable Will");
        ARC_NAMES.put("stone_1", "Both Scales");
        ARC_NAMES.put("cloud_p", "The Raikage's Window");
        ARC_NAMES.put("cloud_1", "The Price of Strength");
        ARC_NAMES.put("mist_p", "The Academy That Used to Kill");
        ARC_NAMES.put("mist_1", "The Bloody Mist");
        ARC_NAMES.put("rain_p", "Born in the Rain");
        ARC_NAMES.put("rain_1", "The Hidden Civil War");
        ARC_NAMES.put("conv_exams", "The Konoha Crush");
        ARC_NAMES.put("waterfall", "The Hero Water");
    }

    /**
     * Shared by every piece of the same outfit; rarity, stat, outfit, arc, seal stage and
     * signature are all read from it.
     */
    private final StoryOutfitSets.Entry entry;
    /**
     * Built once from the entry's rig, so all pieces sharing a rig return the same file from
     * getArmorTexture whatever the slot or layer.
     */
    private final String texture;

    /**
     * The material is found by rarity ordinal, so StoryOutfitArmorMaterial must list its tiers in
     * the same order as ShinobiRollRarity. The constructor is package-private, so pieces are only
     * created from this package.
     */
    StoryOutfitArmorItem(String id, EquipmentSlotType slot, StoryOutfitSets.Entry entry) {
        super(StoryOutfitArmorMaterial.of(entry.rarity()), slot, new Item.Properties()
                .func_200916_a(ItemGroup.field_78037_j).func_200917_a(1).setNoRepair());
        this.entry = entry;
        this.texture = "iceeramen:textures/entities/" + entry.rig() + ".png";
        setRegistryName(new ResourceLocation("iceeramen", id));
    }

    public StoryOutfitSets.Entry getEntry() {
        return entry;
    }

    /** Display name of the story arc a piece comes from; the arc id itself when it is unknown. */
    public static String arcName(String arc) {
        // Example: arcName("sand_1") gives "Under Orders", while an unlisted id such as "x" comes
        // back as "x"; a null arc comes back null, since HashMap.get(null) returns null.
        String name = ARC_NAMES.get(arc);
        return name == null ? arc : name;
    }

    /** True when a story piece has reached its damage ceiling (maxDamage - 1). */
    public static boolean isTorn(ItemStack stack) {
        // Anything other than a non-null story piece counts as intact; for a story piece only its
        // current and maximum damage decide.
        return stack != null && !stack.func_190926_b() && stack.func_77973_b() instanceof StoryOutfitArmorItem
                && StoryOutfitBonuses.isTorn(stack.func_77952_i(), stack.func_77958_k());
    }

    @Override
    public void setDamage(ItemStack stack, int damage) {
        int maxDamage = getMaxDamage(stack);
        // Clamps into [0, maxDamage - 1] when a positive max exists: with max 200, a request of
        // 250 stores 199 and -5 stores 0. Without a positive max only the lower bound applies.
        super.setDamage(stack, maxDamage > 0 ? Math.max(0, Math.min(damage, maxDamage - 1)) : Math.max(0, damage));
    }

    /** Caps incoming damage so the piece stops one point short of breaking. */
    @Override
    public <T extends LivingEntity> int damageItem(ItemStack stack, int amount, T entity, Consumer<T> onBroken) {
        // Returns only the room left below the ceiling: with max 200 and damage 195, an amount of
        // 10 becomes min(10, 4) = 4. At 199 the room is 0, so further hits add nothing and
        // onBroken is never called here.
        return Math.max(0, Math.min(amount, getMaxDamage(stack) - 1 - stack.func_77952_i()));
    }

    /** Story pieces cannot be repaired. */
    @Override
    public boolean isRepairable(ItemStack stack) {
        return false;
    }

    /**
     * Returns false for every material, in line with isRepairable and the material's empty repair
     * ingredient.
     */
    @Override
    public boolean func_82789_a(ItemStack stack, ItemStack material) {
        return false;
    }

    /** No vanilla attribute modifiers; the bonuses are applied through the derived player stats. */
    @Override
    public Multimap<Attribute, AttributeModifier> getAttributeModifiers(EquipmentSlotType slot, ItemStack stack) {
        return ImmutableMultimap.of();
    }

    /** The piece name is shown in its rarity color, the same color the tooltips use. */
    @Override
    public net.minecraft.util.text.ITextComponent func_200295_i(ItemStack stack) {
        return new net.minecraft.util.text.TranslationTextComponent(this.func_77667_c(stack))
                .func_230530_a_(net.minecraft.util.text.Style.field_240709_b_.func_240718_a_(
                        net.minecraft.util.text.Color.func_240743_a_(rarityColor(entry.rarity()))));
    }

    /** Rarity tier color shared by the piece-name override and the tooltips below. */
    public static int rarityColor(ShinobiRollRarity rarity) {
        // UNCOMMON through UNIQUE each have their own value; COMMON and any other tier fall to the
        // default value.
        switch (rarity) {
            case UNCOMMON: return 0x5CD86E;
            case RARE: return 0x5CC8FF;
            case EPIC: return 0xC894FF;
            case LEGENDARY: return 0xFFD84A;
            case MYTHIC: return 0xFF7AEC;
            case UNIQUE: return 0xFFA347;
            default: return 0xC6CCD4;
        }
    }

    @Override
    public String getArmorTexture(ItemStack stack, Entity entity, EquipmentSlotType slot, String type) {
        return texture;
    }

    @Override
    @OnlyIn(Dist.CLIENT)
    public <A extends BipedModel<?>> A getArmorModel(LivingEntity living, ItemStack stack, EquipmentSlotType slot, A original) {
        // Swaps the model only when asked for the slot this item was built for; for any other slot
        // the passed-in model is returned unchanged. The registry path tells RemadeArmorModels
        // which model to build.
        return slot == func_185083_B_() ? RemadeArmorModels.create(getRegistryName().func_110623_a(), slot, living, original) : original;
    }

    @Override
    @OnlyIn(Dist.CLIENT)
    public void func_77624_a(ItemStack stack, @Nullable World world, List<ITextComponent> tooltip, ITooltipFlag flag) {
        // The vanilla lines come first, so all story lines follow them.
        super.func_77624_a(stack, world, tooltip, flag);
        StoryOutfitSets.Entry piece = entry;
        net.minecraft.util.text.Style tier = net.minecraft.util.text.Style.field_240709_b_
                .func_240718_a_(net.minecraft.util.text.Color.func_240743_a_(rarityColor(piece.rarity())));
        // A torn piece darkens the armor, toughness and stat lines and turns the durability line
        // red.
        boolean torn = isTorn(stack);
        // A positive seal stage marks a cursed-seal piece, which switches both the rarity key and
        // the earned-from key.
        boolean seal = piece.sealStage() > 0;
        tooltip.add(new TranslationTextComponent(
                seal ? "tooltip.iceeramen.cursed_seal_outfit.rarity" : "tooltip.iceeramen.story_outfit.rarity",
                piece.rarity().getDisplayName()).func_230530_a_(tier));
        TextFormatting live = torn ? TextFormatting.DARK_GRAY : TextFormatting.BLUE;
        tooltip.add(new TranslationTextComponent("tooltip.iceeramen.story_outfit.armor",
                number(StoryOutfitSets.armorPerPiece(piece.rarity()))).func_240699_a_(live));
        double toughness = StoryOutfitSets.toughnessPerPiece(piece.rarity());
        if (toughness > 0.0) {
            tooltip.add(new TranslationTextComponent("tooltip.iceeramen.story_outfit.armor_toughness",
                    number(toughness)).func_240699_a_(live));
        }
        // Always shows one point, matching StoryOutfitBonuses.statBonus, which counts one point
        // per matching piece.
        tooltip.add(new TranslationTextComponent("tooltip.iceeramen.story_outfit.stat",
                Integer.valueOf(1),
                ShinobiBuildSystem.getStatDisplayName(piece.stat()))
                .func_240699_a_(torn ? TextFormatting.DARK_GRAY : TextFormatting.GREEN));
        // Counts what the local client player wears, not whoever holds this stack, and only intact
        // pieces in matching slots; with no player loaded the count is 0. A count of 3 or more
        // gives the gold line.
        int worn = StoryOutfitBonuses.wornPiecesOf(Minecraft.func_71410_x().field_71439_g, piece.outfit());
        boolean complete = worn >= 3;
        tooltip.add(new TranslationTextComponent("tooltip.iceeramen.story_outfit.set_bonus", worn,
                piece.setBonusDescription()).func_240699_a_(complete ? TextFormatting.GOLD : TextFormatting.GRAY));
        // The signature line takes the tier colour only while the set is complete, and dark grey
        // otherwise.
        if (piece.signature() != null) {
            net.minecraft.util.text.IFormattableTextComponent signature = new TranslationTextComponent(
                    "tooltip.iceeramen.story_outfit.signature",
                    piece.signature().name(), piece.signature().description());
            tooltip.add(complete ? signature.func_230530_a_(tier)
                    : signature.func_240699_a_(TextFormatting.DARK_GRAY));
        }
        int max = stack.func_77958_k();
        // A torn piece shows 0 left even though its stored damage leaves one point: with max 200
        // and damage 199 the line reads 0/200, not 1/200.
        int current = torn ? 0 : Math.max(0, max - stack.func_77952_i());
        tooltip.add(new TranslationTextComponent("tooltip.iceeramen.story_outfit.durability", current, max)
                .func_240699_a_(torn ? TextFormatting.RED : TextFormatting.BLUE));
        if (torn) {
            tooltip.add(new TranslationTextComponent("tooltip.iceeramen.story_outfit.torn")
                    .func_240699_a_(TextFormatting.RED));
        }
        // Cursed-seal pieces use a key with no arc argument; all other pieces name their source
        // arc through arcName.
        tooltip.add((seal
                        ? new TranslationTextComponent("tooltip.iceeramen.cursed_seal_outfit.earned_from")
                        : new TranslationTextComponent("tooltip.iceeramen.story_outfit.earned_from", arcName(piece.arc())))
                .func_240699_a_(TextFormatting.DARK_GRAY));
    }

    /**
     * Prints a plain decimal with no trailing zeros: 1.50 becomes "1.5", and 10.0 strips to 1E+1,
     * which toPlainString turns back into "10".
     */
    static String number(double value) {
        return java.math.BigDecimal.valueOf(value).stripTrailingZeros().toPlainString();
    }
}

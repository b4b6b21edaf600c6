/*
 * Registers three single-stack items in the shinobi weapons tab: an exam scroll, an exam key and a
 * grading item. Using each one on the server opens a matching screen through
 * LoreChuninExamService. The static fields are filled by Forge's ObjectHolder injection once the
 * items are registered, and the helper checks compare items against them by identity. The scroll
 * and key get a custom item renderer, attached only on the client.
 */
package net.mcreator.iceeramen.systems.exams;

import java.util.function.Supplier;

import net.mcreator.iceeramen.IceeramenModElements;
import net.mcreator.iceeramen.client.render.item.ShinobiKeepsakeItemRenderer;
import net.mcreator.iceeramen.itemgroup.ShinobiWeaponsTabElement;
import net.minecraft.entity.player.PlayerEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.item.Rarity;
import net.minecraft.stats.Stats;
import net.minecraft.util.ActionResult;
import net.minecraft.util.ActionResultType;
import net.minecraft.util.Hand;
import net.minecraft.world.World;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.registries.ObjectHolder;

@IceeramenModElements.ModElement.Tag
public final class LoreChuninExamContent extends IceeramenModElements.ModElement {
    /**
     * These stay null until Forge injects the registered items, so comparisons against them are
     * meaningful only after registration.
     */
    @ObjectHolder("iceeramen:lore_chunin_exam_scroll")
    public static final Item LORE_CHUNIN_EXAM_SCROLL = null;
    @ObjectHolder("iceeramen:exam_key")
    public static final Item EXAM_KEY = null;
    @ObjectHolder("iceeramen:exam_grading")
    public static final Item EXAM_GRADING = null;

    public LoreChuninExamContent(IceeramenModElements elements) {
        super(elements, 12271);
    }

    @Override
    public void initElements() {
        // Each item is built lazily by its supplier; each registry name must match the path in its
        // ObjectHolder annotation or the field stays null.
        elements.items.add((Supplier<Item>) () -> new LoreExamScrollItem().setRegistryName("lore_chunin_exam_scroll"));
        elements.items.add((Supplier<Item>) () -> new ExamKeyItem().setRegistryName("exam_key"));
        elements.items.add((Supplier<Item>) () -> new ExamGradingItem().setRegistryName("exam_grading"));
    }

    public static boolean isLoreExamScroll(Item item) {
        // The null check stops a null item from matching while the holder field is still null.
        return item != null && item == LORE_CHUNIN_EXAM_SCROLL;
    }

    public static boolean usesSignedScrollVisual(Item item) {
        // True only for the scroll and the key, the two items built with the signed-scroll
        // renderer.
        return item != null && (item == LORE_CHUNIN_EXAM_SCROLL || item == EXAM_KEY);
    }

    public static final class LoreExamScrollItem extends Item {
        private LoreExamScrollItem() {
            super(signedScrollProperties(Rarity.UNCOMMON));
        }

        @Override
        public ActionResult<ItemStack> func_77659_a(World world, PlayerEntity player, Hand hand) {
            ItemStack stack = player.func_184586_b(hand);
            // Only the server side opens the screen; the use stat and SUCCESS result are still
            // applied on both sides.
            if (!world.field_72995_K && player instanceof ServerPlayerEntity)
                LoreChuninExamService.openAnswerSheet((ServerPlayerEntity) player, hand);
            player.func_71029_a(Stats.field_75929_E.func_199076_b(this));
            return new ActionResult<>(ActionResultType.SUCCESS, stack);
        }
    }

    public static final class ExamKeyItem extends Item {
        private ExamKeyItem() {
            super(signedScrollProperties(Rarity.RARE));
        }

        @Override
        public ActionResult<ItemStack> func_77659_a(World world, PlayerEntity player, Hand hand) {
            ItemStack stack = player.func_184586_b(hand);
            if (!world.field_72995_K && player instanceof ServerPlayerEntity)
                LoreChuninExamService.openAnswerKey((ServerPlayerEntity) player, hand);
            player.func_71029_a(Stats.field_75929_E.func_199076_b(this));
            return new ActionResult<>(ActionResultType.SUCCESS, stack);
        }
    }

    public static final class ExamGradingItem extends Item {
        private ExamGradingItem() {
            super(adminProperties());
        }

        @Override
        public ActionResult<ItemStack> func_77659_a(World world, PlayerEntity player, Hand hand) {
            ItemStack stack = player.func_184586_b(hand);
            if (!world.field_72995_K && player instanceof ServerPlayerEntity)
                LoreChuninExamService.openGrading((ServerPlayerEntity) player, hand);
            player.func_71029_a(Stats.field_75929_E.func_199076_b(this));
            return new ActionResult<>(ActionResultType.SUCCESS, stack);
        }
    }

    /**
     * DistExecutor runs the renderer hookup only on the client, and the nested ClientOnly class
     * keeps the renderer reference out of server-side code paths.
     */
    private static Item.Properties signedScrollProperties(Rarity rarity) {
        Item.Properties properties = commonProperties(rarity);
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ClientOnly.attachScrollRenderer(properties));
        return properties;
    }

    /**
     * Grading items share the base properties but get no custom renderer.
     */
    private static Item.Properties adminProperties() {
        return commonProperties(Rarity.RARE);
    }

    private static Item.Properties commonProperties(Rarity rarity) {
        // Stack size 1, the shinobi weapons tab and the given rarity apply to all three items.
        return new Item.Properties().func_200916_a(ShinobiWeaponsTabElement.tab).func_200917_a(1).func_208103_a(rarity);
    }

    @OnlyIn(Dist.CLIENT)
    private static final class ClientOnly {
        private static void attachScrollRenderer(Item.Properties properties) {
            // Every scroll and key renders through the one shared renderer instance.
            properties.setISTER(() -> () -> ShinobiKeepsakeItemRenderer.INSTANCE);
        }
    }
}

/*
 * Registers a stackable explosive-tag item and defines what happens when it is used. On the
 * server, the use handler reads a flag from the player to choose placing or throwing, asks
 * ExplosiveTagEntities for a resting point, and then asks it to spawn the tag there. On success it
 * spends one item unless a player ability flag is set, starts the use cooldown, records a stat and
 * plays a sound whose pitch depends on the mode. The client side returns success without acting,
 * and the tooltip adds two translated lines.
 */
package net.mcreator.iceeramen.systems.items;

import java.util.List;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.mcreator.iceeramen.IceeramenModElements;
import net.mcreator.iceeramen.itemgroup.ShinobiWeaponsTabElement;
import net.mcreator.iceeramen.systems.jutsu.ExplosiveTagEntities;
import net.minecraft.client.util.ITooltipFlag;
import net.minecraft.entity.player.PlayerEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.stats.Stats;
import net.minecraft.util.ActionResult;
import net.minecraft.util.Hand;
import net.minecraft.util.SoundCategory;
import net.minecraft.util.SoundEvents;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.util.text.ITextComponent;
import net.minecraft.util.text.StringTextComponent;
import net.minecraft.util.text.TextFormatting;
import net.minecraft.util.text.TranslationTextComponent;
import net.minecraft.world.World;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.registries.ObjectHolder;

@IceeramenModElements.ModElement.Tag
public final class ExplosiveTagItems extends IceeramenModElements.ModElement {
    /**
     * Serves as the registry path and, with the mod namespace prefixed, as the object holder key,
     * so changing it renames both together.
     */
    public static final String ID = "explosive_tag";
    public static final int MAX_STACK = 16;

    // Cooldown applied after each successful throw or placement.
    public static final int USE_COOLDOWN_TICKS = 20;

    /**
     * Forge's object holder injection fills this after registration; it stays null before then, so
     * it cannot be read inside initElements.
     */
    @ObjectHolder("iceeramen:" + ID)
    public static final Item EXPLOSIVE_TAG = null;

    public ExplosiveTagItems(IceeramenModElements elements) {
        super(elements, 12267);
    }

    @Override
    public void initElements() {
        // Each call of the supplier builds a new item instance, so nothing is constructed when
        // this element itself is created.
        elements.items.add((Supplier<Item>)
                () -> new ExplosiveTagItem().setRegistryName(ID));
    }

    private static final class ExplosiveTagItem extends Item {
        private ExplosiveTagItem() {
            // Puts the item in the shinobi weapons tab and limits a stack to MAX_STACK, which is
            // 16.
            super(new Properties()
                    .func_200916_a(ShinobiWeaponsTabElement.tab)
                    .func_200917_a(MAX_STACK));
        }

        @Override
        public ActionResult<ItemStack> func_77659_a(
                World world,
                PlayerEntity player,
                Hand hand) {
            ItemStack stack = player.func_184586_b(hand);
            // This check runs first, so a use blocked by the cooldown returns the stack untouched
            // and reaches neither the world nor the entity code.
            if (player.func_184811_cZ().func_185141_a(this)) {
                return ActionResult.func_226251_d_(stack);
            }

            // The client stops here, so spawning, item use and the cooldown all happen only in the
            // server branch below.
            if (world.field_72995_K) {
                return ActionResult.func_226248_a_(stack);
            }
            // Only a ServerPlayerEntity goes on, because both ExplosiveTagEntities calls take that
            // type.
            if (!(player instanceof ServerPlayerEntity)) {
                return ActionResult.func_226250_c_(stack);
            }

            ServerPlayerEntity thrower = (ServerPlayerEntity) player;
            // True selects placing and false selects throwing; the flag drives the rest point, the
            // failure message and the sound pitch.
            boolean place = thrower.func_225608_bj_();
            Vector3d rest = ExplosiveTagEntities.playerTagRest(thrower, place);
            // A null rest point and a false result from throwPlayerTag both count as failure; the
            // stack stays whole and no cooldown starts, so the player can retry at once.
            if (rest == null
                    || !ExplosiveTagEntities.throwPlayerTag(thrower, rest, place)) {
                thrower.func_146105_b(new StringTextComponent(place
                        ? "No ground here to set the tag on."
                        : "No ground there for the tag to land on.")
                        .func_240699_a_(TextFormatting.GRAY), true);
                return ActionResult.func_226251_d_(stack);
            }

            // One item is taken only when this ability flag is false; the cooldown, stat and sound
            // below run either way.
            if (!thrower.field_71075_bZ.field_75098_d) {
                stack.func_190918_g(1);
            }
            thrower.func_184811_cZ()
                    .func_185145_a(this, USE_COOLDOWN_TICKS);
            thrower.func_71029_a(Stats.field_75929_E.func_199076_b(this));
            // A null first argument plays the sound for every nearby player, including the
            // thrower; the pitch is 1.2 when placing and 1.55 when throwing.
            world.func_184148_a(
                    null,
                    thrower.func_226277_ct_(),
                    thrower.func_226280_cw_(),
                    thrower.func_226281_cx_(),
                    SoundEvents.field_219617_ah,
                    SoundCategory.PLAYERS,
                    0.8F,
                    place ? 1.2F : 1.55F);
            return ActionResult.func_226249_b_(stack);
        }

        /**
         * Client only; after the base tooltip it appends the throw line and then the place line,
         * both gray.
         */
        @Override
        @OnlyIn(Dist.CLIENT)
        public void func_77624_a(
                ItemStack stack,
                @Nullable World world,
                List<ITextComponent> tooltip,
                ITooltipFlag flag) {
            super.func_77624_a(stack, world, tooltip, flag);
            tooltip.add(new TranslationTextComponent(
                    "tooltip.iceeramen.explosive_tag.throw")
                    .func_240699_a_(TextFormatting.GRAY));
            tooltip.add(new TranslationTextComponent(
                    "tooltip.iceeramen.explosive_tag.place")
                    .func_240699_a_(TextFormatting.GRAY));
        }
    }
}

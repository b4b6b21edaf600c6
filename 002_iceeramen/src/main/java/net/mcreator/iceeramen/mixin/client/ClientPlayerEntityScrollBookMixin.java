/*
 * Redirects openBook for scroll items. A writable scroll opens the book editor and a signed scroll
 * opens the book reader, and both cancel vanilla handling. Any other stack falls through to
 * vanilla openBook.
 */
package net.mcreator.iceeramen.mixin.client;

import net.mcreator.iceeramen.systems.items.ShinobiKeepsakeItems;
import net.minecraft.client.Minecraft;
import net.minecraft.client.entity.player.ClientPlayerEntity;
import net.minecraft.client.gui.screen.EditBookScreen;
import net.minecraft.client.gui.screen.ReadBookScreen;
import net.minecraft.entity.player.PlayerEntity;
import net.minecraft.item.ItemStack;
import net.minecraft.util.Hand;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ClientPlayerEntity.class)
public abstract class ClientPlayerEntityScrollBookMixin {

    @Inject(method = "openBook", at = @At("HEAD"), cancellable = true)
    private void iceeramen$openShinobiScroll(ItemStack stack, Hand hand, CallbackInfo ci) {
        // Returning early here leaves the stack to vanilla openBook.
        if (stack.func_190926_b()) {
            return;
        }
        Minecraft minecraft = Minecraft.func_71410_x();
        if (ShinobiKeepsakeItems.isWritableScroll(stack.func_77973_b())) {
            // The cast goes through Object because the mixin class is not a PlayerEntity at
            // compile time but is one at runtime.
            minecraft.func_147108_a(new EditBookScreen((PlayerEntity) (Object) this, stack, hand));
            ci.cancel();
        } else if (ShinobiKeepsakeItems.isSignedScroll(stack.func_77973_b())) {
            minecraft.func_147108_a(new ReadBookScreen(new ReadBookScreen.WrittenBookInfo(stack)));
            ci.cancel();
        }
    }
}

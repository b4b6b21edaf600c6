/*
 * Moves the command suggestion popup and takes over its drawing, but only in the context checked
 * by iceeramen$isIceeramenChatSuggestionContext. The constructor-argument hook in
 * updateSuggestions places each new Suggestions object using IceeramenChatGui's layout. The head
 * hook on drawSuggestionList passes either the current suggestions, read through
 * CommandSuggestionsAccessor, or the exception lines to IceeramenChatGui. It cancels vanilla
 * drawing only when it has drawn something itself.
 */
package net.mcreator.iceeramen.mixin.client;

import com.mojang.blaze3d.matrix.MatrixStack;

import java.util.List;

import net.mcreator.iceeramen.client.chat.IceeramenChatGui;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.CommandSuggestionHelper;
import net.minecraft.client.gui.FontRenderer;
import net.minecraft.client.gui.screen.ChatScreen;
import net.minecraft.client.gui.screen.Screen;
import net.minecraft.util.IReorderingProcessor;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyArgs;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.invoke.arg.Args;

@Mixin(CommandSuggestionHelper.class)
public abstract class CommandSuggestionHelperMixin {
    @Shadow(aliases = "field_228093_b_")
    @Final
    private Minecraft field_228093_b_;

    @Shadow(aliases = "field_228094_c_")
    @Final
    private Screen field_228094_c_;

    @Shadow(aliases = "field_228096_e_")
    @Final
    private FontRenderer field_228096_e_;

    @Shadow(aliases = "field_228101_j_")
    @Final
    private boolean field_228101_j_;

    /**
     * Acts as the row cap: it limits the rows used for positioning and is passed to both
     * IceeramenChatGui renderers.
     */
    @Shadow(aliases = "field_228100_i_")
    @Final
    private int field_228100_i_;

    @Shadow
    @Final
    private int field_228102_k_;

    @Shadow(aliases = "field_228103_l_")
    @Final
    private List<IReorderingProcessor> field_228103_l_;

    @Shadow(aliases = "field_228108_q_")
    private CommandSuggestionHelper.Suggestions field_228108_q_;

    /**
     * Arguments follow the target descriptor: index 0 is the enclosing helper, 1 to 3 are the
     * three ints and 4 is the suggestion list.
     */
    @ModifyArgs(
            method = "updateSuggestions",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/client/gui/CommandSuggestionHelper$Suggestions;<init>(Lnet/minecraft/client/gui/CommandSuggestionHelper;IIILjava/util/List;ZLnet/minecraft/client/gui/CommandSuggestionHelper$1;)V"
            )
    )
    private void iceeramen$positionIceeramenSuggestionPopup(Args args) {
        if (!iceeramen$isIceeramenChatSuggestionContext()) {
            return;
        }
        List<?> suggestionList = args.get(4);
        // The row count is capped by field_228100_i_, so 12 suggestions with a cap of 10 give 10
        // rows for the vertical position.
        int rows = Math.min(suggestionList.size(), field_228100_i_);
        int left = IceeramenChatGui.getCommandSuggestionLeftGui(field_228093_b_);
        int width = IceeramenChatGui.getCommandSuggestionWidthGui(field_228093_b_);
        // Shifting left by 1 and shrinking the width by 1 keeps the right edge where it was: left
        // 40 and width 200 become 41 and 199. The width is floored at 1, so a width of 1 stays 1.
        args.set(1, left + 1);
        args.set(2, IceeramenChatGui.getCommandSuggestionConstructorYGui(field_228093_b_, rows));
        args.set(3, Math.max(1, width - 1));
    }

    @Inject(method = "drawSuggestionList", at = @At("HEAD"), cancellable = true)
    private void iceeramen$drawIceeramenCommandErrors(MatrixStack ms, int mouseX, int mouseY, CallbackInfo ci) {
        if (!iceeramen$isIceeramenChatSuggestionContext()) {
            return;
        }
        // Suggestions take precedence over exceptions; with neither, the method returns without
        // cancelling and vanilla drawing runs.
        if (field_228108_q_ != null) {
            CommandSuggestionsAccessor accessor = (CommandSuggestionsAccessor) field_228108_q_;
            IceeramenChatGui.renderCommandSuggestions(ms, field_228093_b_, field_228096_e_, accessor.iceeramen$getSuggestions(), accessor.iceeramen$getSelectedIndex(), accessor.iceeramen$getLowestDisplayedSuggestionIndex(), field_228100_i_);
            ci.cancel();
            return;
        }
        if (!field_228103_l_.isEmpty()) {
            IceeramenChatGui.renderCommandExceptions(ms, field_228093_b_, field_228096_e_, field_228103_l_, field_228100_i_);
            ci.cancel();
        }
    }

    /**
     * The checks run left to right, so each null check guards the field reads that follow it.
     */
    private boolean iceeramen$isIceeramenChatSuggestionContext() {
        return field_228101_j_
                && field_228094_c_ instanceof ChatScreen
                && field_228093_b_ != null
                && field_228093_b_.field_71474_y != null
                && field_228093_b_.field_71474_y.field_198018_T;
    }
}

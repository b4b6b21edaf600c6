/*
 * Takes over the chat screen's layout and drawing. After init, after resize and on every tick, the
 * input field is given IceeramenChatGui's bounds. At the head of render, IceeramenChatGui draws
 * the whole screen, then the suggestion popup and any hover tooltip are drawn, and vanilla render
 * is cancelled. Sending a message and closing the screen both report local chat activity with the
 * tick value from field_71456_v. The input field and suggestion helper are reached through
 * reflected fields, cached in statics and looked up on first use.
 */
package net.mcreator.iceeramen.mixin.client;

import com.mojang.blaze3d.matrix.MatrixStack;

import java.lang.reflect.Field;
import java.util.List;

import net.mcreator.iceeramen.client.chat.IceeramenChatAccess;
import net.mcreator.iceeramen.client.chat.IceeramenChatGui;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.ChatLine;
import net.minecraft.client.gui.CommandSuggestionHelper;
import net.minecraft.client.gui.NewChatGui;
import net.minecraft.client.gui.screen.ChatScreen;
import net.minecraft.client.gui.screen.Screen;
import net.minecraft.client.gui.widget.TextFieldWidget;
import net.minecraft.util.IReorderingProcessor;
import net.minecraft.util.text.ITextComponent;
import net.minecraft.util.text.Style;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(ChatScreen.class)
public abstract class ChatScreenMixin extends Screen {
    /**
     * Static, so one lookup serves every ChatScreen instance.
     */
    private static Field iceeramen$inputFieldHandle;
    private static Field iceeramen$commandSuggestionHelperHandle;

    protected ChatScreenMixin(ITextComponent title) {
        super(title);
    }

    /**
     * Bounds are reapplied after init, after resize and every tick, so the field stays where
     * IceeramenChatGui puts it after vanilla code lays it out.
     */
    @Inject(method = "init", at = @At("TAIL"))
    private void iceeramen$positionIceeramenInput(CallbackInfo ci) {
        IceeramenChatGui.applyInputFieldBounds(iceeramen$getInputField(), this.field_230706_i_);
    }

    @Inject(method = "resize", at = @At("TAIL"))
    private void iceeramen$positionIceeramenInputAfterResize(Minecraft minecraft, int width, int height, CallbackInfo ci) {
        IceeramenChatGui.applyInputFieldBounds(iceeramen$getInputField(), this.field_230706_i_);
    }

    @Inject(method = "tick", at = @At("TAIL"))
    private void iceeramen$keepIceeramenInputPositioned(CallbackInfo ci) {
        IceeramenChatGui.applyInputFieldBounds(iceeramen$getInputField(), this.field_230706_i_);
    }

    @Inject(
            method = "keyPressed",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/client/gui/screen/ChatScreen;sendMessage(Ljava/lang/String;)V")
    )
    private void iceeramen$refreshIceeramenChatOnSend(int keyCode, int scanCode, int modifiers, CallbackInfoReturnable<Boolean> cir) {
        // Injected just before the sendMessage call inside keyPressed, so it fires only on that
        // path and before the message is dispatched.
        IceeramenChatGui.markLocalChatActivity(this.field_230706_i_.field_71456_v.func_73834_c());
    }

    @Inject(method = "onClose", at = @At("TAIL"))
    private void iceeramen$refreshIceeramenChatAfterClose(CallbackInfo ci) {
        // Both objects are null-checked here; the send hook does no such check.
        if (this.field_230706_i_ != null && this.field_230706_i_.field_71456_v != null) {
            IceeramenChatGui.markLocalChatActivity(this.field_230706_i_.field_71456_v.func_73834_c());
        }
    }

    @Inject(method = "render", at = @At("HEAD"), cancellable = true)
    private void iceeramen$renderIceeramenChatScreen(MatrixStack ms, int mouseX, int mouseY, float partialTicks, CallbackInfo ci) {
        TextFieldWidget inputField = iceeramen$getInputField();
        // Returning without cancelling lets the vanilla render draw the screen instead.
        if (inputField == null || this.field_230706_i_ == null || this.field_230706_i_.field_71456_v == null) {
            return;
        }
        IceeramenChatGui.applyInputFieldBounds(inputField, this.field_230706_i_);
        this.func_231035_a_(inputField);
        inputField.func_146195_b(true);

        // The cast needs NewChatGui to implement IceeramenChatAccess; without that it throws
        // ClassCastException.
        NewChatGui chat = this.field_230706_i_.field_71456_v.func_146158_b();
        IceeramenChatAccess access = (IceeramenChatAccess) chat;
        // The same lines and scrollPos are used both to draw and for the hover lookup below, so
        // the tooltip matches what is on screen.
        List<ChatLine<IReorderingProcessor>> lines = IceeramenChatGui.getVisualChatLines();
        int scrollPos = access.iceeramen$getScrollPos();
        int ticks = this.field_230706_i_.field_71456_v.func_73834_c();
        IceeramenChatGui.renderScreen(ms, this.field_230706_i_, lines, scrollPos, ticks, inputField, mouseX, mouseY);

        // Drawn after the screen so the popup sits on top of the chat lines.
        CommandSuggestionHelper commandSuggestionHelper = iceeramen$getCommandSuggestionHelper();
        if (commandSuggestionHelper != null) {
            commandSuggestionHelper.func_238500_a_(ms, mouseX, mouseY);
        }

        Style style = IceeramenChatGui.getStyleAt(this.field_230706_i_, lines, scrollPos, mouseX, mouseY);
        // A tooltip is drawn only when a style is found and its func_150210_i value is non-null.
        if (style != null && style.func_150210_i() != null) {
            this.func_238653_a_(ms, style, mouseX, mouseY);
        }
        // Cancelling skips the whole vanilla render, so nothing else from super.render is drawn.
        ci.cancel();
    }

    /**
     * If the lookup fails, the handle stays null and every call retries it and returns null.
     */
    private TextFieldWidget iceeramen$getInputField() {
        if (iceeramen$inputFieldHandle == null) {
            iceeramen$inputFieldHandle = iceeramen$findField(TextFieldWidget.class, "inputField", "field_146415_a");
        }
        return (TextFieldWidget) iceeramen$getFieldValue(iceeramen$inputFieldHandle);
    }

    private CommandSuggestionHelper iceeramen$getCommandSuggestionHelper() {
        if (iceeramen$commandSuggestionHelperHandle == null) {
            iceeramen$commandSuggestionHelperHandle = iceeramen$findField(CommandSuggestionHelper.class, "commandSuggestionHelper", "field_228174_e_");
        }
        return (CommandSuggestionHelper) iceeramen$getFieldValue(iceeramen$commandSuggestionHelperHandle);
    }

    /**
     * Returns null both when the field could not be found and when reading it is denied.
     */
    private Object iceeramen$getFieldValue(Field field) {
        if (field == null) {
            return null;
        }
        try {
            return field.get(this);
        } catch (IllegalAccessException ignored) {
            return null;
        }
    }

    /**
     * The named fields are tried in order and must match fieldType. Otherwise the first assignable
     * declared field is used, in getDeclaredFields order, which the JDK leaves unspecified.
     */
    private static Field iceeramen$findField(Class<?> fieldType, String... names) {
        for (String name : names) {
            try {
                Field field = ChatScreen.class.getDeclaredField(name);
                if (!fieldType.isAssignableFrom(field.getType())) {
                    continue;
                }
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException ignored) {
            }
        }
        for (Field field : ChatScreen.class.getDeclaredFields()) {
            if (fieldType.isAssignableFrom(field.getType())) {
                field.setAccessible(true);
                return field;
            }
        }
        return null;
    }
}

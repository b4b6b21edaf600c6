/*
 * Extends the chat options screen's static option array once, when the class initializes. After
 * vanilla fills the array, IceeramenChatOptions.withChatboxScale receives it and its return value
 * replaces it. The field is marked mutable so the final array can be reassigned, and every screen
 * built afterwards shows whatever array that call returned.
 */
package net.mcreator.iceeramen.mixin.client;

import net.mcreator.iceeramen.client.chat.IceeramenChatOptions;
import net.minecraft.client.AbstractOption;
import net.minecraft.client.gui.screen.ChatOptionsScreen;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Adds the chatbox scale option to Minecraft's chat options.
 */
@Mixin(ChatOptionsScreen.class)
public abstract class ChatOptionsScreenMixin {
	@Mutable
	@Shadow(aliases = "field_146399_a")
	@Final
	private static AbstractOption[] field_146399_a;

	@Inject(method = "<clinit>", at = @At("TAIL"))
	private static void iceeramen$addChatboxScaleOption(CallbackInfo ci) {
		field_146399_a = IceeramenChatOptions.withChatboxScale(field_146399_a);
	}
}

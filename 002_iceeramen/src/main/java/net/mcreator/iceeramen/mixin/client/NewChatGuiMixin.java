/*
 * Replaces how the vanilla chat box is drawn, sized and hit-tested with IceeramenChatGui, while
 * vanilla's own message list stays the data source. New messages are copied into IceeramenChatGui
 * as they are added, and clearing chat clears its visual copy too. The render hook runs only the
 * two shadowed vanilla helpers, the second when the first returns false, then cancels vanilla
 * drawing. Width, height, line count and scale queries all return IceeramenChatGui values, so
 * vanilla wrapping and scrolling follow the custom layout. The two accessor methods give other
 * code the drawn line list and scroll offset.
 */
package net.mcreator.iceeramen.mixin.client;

import com.mojang.blaze3d.matrix.MatrixStack;

import java.util.List;

import net.mcreator.iceeramen.client.chat.IceeramenChatAccess;
import net.mcreator.iceeramen.client.chat.IceeramenChatGui;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.ChatLine;
import net.minecraft.client.gui.NewChatGui;
import net.minecraft.util.IReorderingProcessor;
import net.minecraft.util.text.ITextComponent;
import net.minecraft.util.text.Style;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(NewChatGui.class)
public abstract class NewChatGuiMixin implements IceeramenChatAccess {

	/**
	 * Shadows of the target's client, drawn-line list and scroll offset; this mixin only reads
	 * them and never assigns them.
	 */
	@Shadow(aliases = "field_146247_f")
	@Final
	private Minecraft field_146247_f;

	@Shadow(aliases = "field_146253_i")
	@Final
	private List<ChatLine<IReorderingProcessor>> field_146253_i;

	@Shadow(aliases = "field_146250_j")
	private int field_146250_j;

	/**
	 * Shadow stubs: Mixin binds these to the target's methods, so the AssertionError bodies never
	 * run once applied.
	 */
	@Shadow
	private boolean func_238496_i_() {
		throw new AssertionError();
	}

	@Shadow
	private void func_238498_k_() {
		throw new AssertionError();
	}

	@Override
	public List<ChatLine<IReorderingProcessor>> iceeramen$getDrawnChatLines() {
		return this.field_146253_i;
	}

	@Override
	public int iceeramen$getScrollPos() {
		return this.field_146250_j;
	}

	@Inject(method = "func_238493_a_", at = @At("HEAD"))
	private void iceeramen$captureIceeramenChatMessage(ITextComponent message, int messageId, int timestamp, boolean refresh, CallbackInfo ci) {
		// Only first-time additions are captured, because calls with refresh set re-add lines
		// vanilla already holds and would duplicate messages.
		if (!refresh)
			IceeramenChatGui.captureVanillaChatMessage(this.field_146247_f, message, messageId);
	}

	@Inject(method = "clearChatMessages", at = @At("HEAD"))
	private void iceeramen$clearIceeramenChatMessages(boolean clearHistory, CallbackInfo ci) {
		IceeramenChatGui.clearVisualChatMessages();
	}

	@Inject(method = "func_238492_a_", at = @At("HEAD"), cancellable = true)
	private void iceeramen$renderIceeramenChat(MatrixStack matrixStack, int updateCounter, CallbackInfo ci) {
		if (!this.func_238496_i_())
			this.func_238498_k_();
		// Cancelled every time, so vanilla chat drawing never runs and the custom GUI is the only
		// visible chat.
		ci.cancel();
	}

	@Inject(method = "func_238494_b_", at = @At("HEAD"), cancellable = true)
	private void iceeramen$getIceeramenChatStyle(double mouseX, double mouseY, CallbackInfoReturnable<Style> cir) {
		// Hover and click lookup uses the custom visual lines together with vanilla's scroll
		// offset, so the style returned matches what the custom GUI drew.
		cir.setReturnValue(IceeramenChatGui.getStyleAt(this.field_146247_f, IceeramenChatGui.getVisualChatLines(), this.field_146250_j, mouseX, mouseY));
	}

	@Inject(method = "func_238491_a_", at = @At("HEAD"), cancellable = true)
	private void iceeramen$isMouseOverIceeramenChat(double mouseX, double mouseY, CallbackInfoReturnable<Boolean> cir) {
		// Always false, so vanilla never treats the mouse as over its own chat area.
		cir.setReturnValue(false);
	}

	@Inject(method = "getChatWidth", at = @At("HEAD"), cancellable = true)
	private void iceeramen$getIceeramenChatWidth(CallbackInfoReturnable<Integer> cir) {
		cir.setReturnValue(IceeramenChatGui.getWrapWidth(this.field_146247_f));
	}

	@Inject(method = "getChatHeight", at = @At("HEAD"), cancellable = true)
	private void iceeramen$getIceeramenChatHeight(CallbackInfoReturnable<Integer> cir) {
		cir.setReturnValue(IceeramenChatGui.getChatHeight(this.field_146247_f, true));
	}

	@Inject(method = "getLineCount", at = @At("HEAD"), cancellable = true)
	private void iceeramen$getIceeramenLineCount(CallbackInfoReturnable<Integer> cir) {
		cir.setReturnValue(IceeramenChatGui.getLineCount(this.field_146247_f, true));
	}

	@Inject(method = "getScale", at = @At("HEAD"), cancellable = true)
	private void iceeramen$getIceeramenChatScale(CallbackInfoReturnable<Double> cir) {
		cir.setReturnValue((double) IceeramenChatGui.getChatScale(this.field_146247_f));
	}
}

/*
 * Extends the client command suggestion helper in two ways, and both apply only when the helper
 * sits in a ChatScreen with the options flag field_198018_T set. First, it repositions and redraws
 * the suggestion popup and the command error lines through IceeramenChatGui. Second, in the head
 * of updateSuggestions it can replace the locally computed suggestions with a request to the
 * server's command suggestion provider, chosen by IceeramenCommandSuggestionPolicy. The four
 * iceeramen fields below are shared between that head hook and the asynchronous completion
 * callback. They remember the input and cursor already asked about, the future this mixin issued,
 * and whether a failed request may be retried.
 */
package net.mcreator.iceeramen.mixin.client;

import com.mojang.blaze3d.matrix.MatrixStack;
import com.mojang.brigadier.ParseResults;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.context.SuggestionContext;
import com.mojang.brigadier.suggestion.Suggestion;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import com.mojang.brigadier.tree.ArgumentCommandNode;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;

import java.util.List;
import java.util.concurrent.CompletableFuture;

import net.mcreator.iceeramen.client.chat.IceeramenChatGui;
import net.mcreator.iceeramen.command.IceeramenCommandSuggestionPolicy;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.CommandSuggestionHelper;
import net.minecraft.client.gui.FontRenderer;
import net.minecraft.client.gui.screen.ChatScreen;
import net.minecraft.client.gui.screen.Screen;
import net.minecraft.client.gui.widget.TextFieldWidget;
import net.minecraft.command.ISuggestionProvider;
import net.minecraft.command.arguments.SuggestionProviders;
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
	@Shadow(aliases = "field_228093_b_") @Final private Minecraft field_228093_b_;

	@Shadow(aliases = "field_228094_c_") @Final private Screen field_228094_c_;

	@Shadow(aliases = "field_228096_e_") @Final private FontRenderer field_228096_e_;

	@Shadow(aliases = "field_228095_d_") @Final private TextFieldWidget field_228095_d_;

	@Shadow(aliases = "field_228101_j_") @Final private boolean field_228101_j_;

	@Shadow(aliases = "field_228100_i_") @Final private int field_228100_i_;

	@Shadow @Final private int field_228102_k_;

	@Shadow(aliases = "field_228103_l_") @Final private List<IReorderingProcessor> field_228103_l_;

	@Shadow(aliases = "field_228108_q_") private CommandSuggestionHelper.Suggestions field_228108_q_;

	@Shadow(aliases = "field_228106_o_") private ParseResults<ISuggestionProvider> field_228106_o_;

	@Shadow(aliases = "field_228107_p_") private CompletableFuture<Suggestions> field_228107_p_;
	/**
	 * Input text of the last server request; null means no attempt is recorded and the next
	 * eligible input may ask the server.
	 */
	private String iceeramen$serverSuggestionAttemptInput;
	/**
	 * Cursor of the last server request, paired with the input above; -1 marks no attempt.
	 */
	private int iceeramen$serverSuggestionAttemptCursor = -1;
	/**
	 * The future this mixin issued, kept so a cancelled or superseded request can be told apart
	 * from a vanilla one.
	 */
	private CompletableFuture<Suggestions> iceeramen$serverSuggestionFuture;
	/**
	 * When true, the check for an argument node that already asks the server is skipped, so a
	 * failed request can be repeated for the same node.
	 */
	private boolean iceeramen$retryFailedServerSuggestion;

	/**
	 * Rewrites the popup constructor's arguments: index 1 is the left edge, 2 is the top and 3 is
	 * the width, and index 4 is read as the suggestion list. Rows are capped by field_228100_i_,
	 * so with 12 suggestions and a cap of 10 the top is placed for 10 rows. The width is reduced
	 * by one to match the shifted left edge, but never below 1, so a width of 1 stays 1.
	 */
	@ModifyArgs(method = "updateSuggestions", at = @At(value = "INVOKE", target = "Lnet/minecraft/client/gui/CommandSuggestionHelper$Suggestions;<init>(Lnet/minecraft/client/gui/CommandSuggestionHelper;IIILjava/util/List;ZLnet/minecraft/client/gui/CommandSuggestionHelper$1;)V"))
	private void iceeramen$positionIceeramenSuggestionPopup(Args args) {
		if (!iceeramen$isIceeramenChatSuggestionContext())
			return;
		List<?> suggestionList = (List<?>) args.get(4);
		int rows = Math.min(suggestionList.size(), field_228100_i_);
		int left = IceeramenChatGui.getCommandSuggestionLeftGui(field_228093_b_);
		int width = IceeramenChatGui.getCommandSuggestionWidthGui(field_228093_b_);
		args.set(1, left + 1);
		args.set(2, IceeramenChatGui.getCommandSuggestionConstructorYGui(field_228093_b_, rows));
		args.set(3, Math.max(1, width - 1));
	}

	@Inject(method = "updateSuggestions", at = @At("HEAD"), cancellable = true)
	private void iceeramen$requestAuthoritativeSuggestionsOnTab(boolean narrateFirstSuggestion, CallbackInfo ci) {
		// Editing the text or moving the cursor clears the attempt record and the retry flag, so
		// the new position is eligible for its own server request.
		if (field_228095_d_ != null && iceeramen$serverSuggestionAttemptInput != null
				&& (!iceeramen$serverSuggestionAttemptInput.equals(field_228095_d_.func_146179_b())
						|| iceeramen$serverSuggestionAttemptCursor != field_228095_d_.func_146198_h())) {
			iceeramen$serverSuggestionAttemptInput = null;
			iceeramen$serverSuggestionAttemptCursor = -1;
			iceeramen$retryFailedServerSuggestion = false;
		}
		// A cancelled or failed pending future is swapped for empty suggestions. The attempt
		// record is cleared and the retry flag is set, so the same input may ask the server again.
		if (field_228107_p_ != null && field_228107_p_.isDone()
				&& (field_228107_p_.isCancelled() || field_228107_p_.isCompletedExceptionally())) {
			if (field_228107_p_ == iceeramen$serverSuggestionFuture)
				iceeramen$serverSuggestionFuture = null;
			iceeramen$serverSuggestionAttemptInput = null;
			iceeramen$serverSuggestionAttemptCursor = -1;
			field_228107_p_ = Suggestions.empty();
			iceeramen$retryFailedServerSuggestion = true;
		}
		// Only a narrating update in the active chat screen, with a connection present and a
		// finished local future, can trigger a server request; every other case runs the vanilla
		// method.
		if (!narrateFirstSuggestion || !field_228101_j_ || !((Object) field_228094_c_ instanceof ChatScreen)
				|| field_228093_b_ == null || field_228093_b_.field_71462_r != field_228094_c_
				|| field_228093_b_.func_147114_u() == null || field_228095_d_ == null || field_228106_o_ == null
				|| field_228107_p_ == null || !field_228107_p_.isDone())
			return;
		Suggestions localSuggestions;
		try {
			localSuggestions = field_228107_p_.join();
		} catch (RuntimeException ignored) {
			return;
		}
		String input = field_228095_d_.func_146179_b();
		int cursor = field_228095_d_.func_146198_h();
		if (!IceeramenCommandSuggestionPolicy.shouldRequestServerCompletion(input, cursor))
			return;
		// Without this check, each repeated update at the same input and cursor would send the
		// server another request.
		if (input.equals(iceeramen$serverSuggestionAttemptInput)
				&& cursor == iceeramen$serverSuggestionAttemptCursor)
			return;
		SuggestionContext<ISuggestionProvider> suggestionContext;
		try {
			suggestionContext = field_228106_o_.getContext().findSuggestionContext(cursor);
		} catch (IllegalArgumentException ignored) {
			return;
		}
		// If an argument node under the parent already uses SuggestionProviders.field_197502_a
		// (compared by identity), vanilla completion already reaches the server, so no extra
		// request is sent unless a retry is pending.
		if (!iceeramen$retryFailedServerSuggestion && iceeramen$alreadyAsksServer(suggestionContext))
			return;
		// If any local suggestion names a literal child node, the local list is kept and the
		// server is not asked.
		if (!localSuggestions.isEmpty() && iceeramen$containsLiteralSuggestion(suggestionContext, localSuggestions))
			return;
		CommandContext<ISuggestionProvider> commandContext = field_228106_o_.getContext().build(input);
		CompletableFuture<Suggestions> serverSuggestions = field_228093_b_.func_147114_u().func_195513_b()
				.func_197009_a(commandContext, new SuggestionsBuilder(input, suggestionContext.startPos));
		// The server future replaces the pending one, so later vanilla passes read the server
		// result.
		field_228107_p_ = serverSuggestions;
		iceeramen$serverSuggestionFuture = serverSuggestions;
		iceeramen$retryFailedServerSuggestion = false;
		iceeramen$serverSuggestionAttemptInput = input;
		iceeramen$serverSuggestionAttemptCursor = cursor;
		// Vanilla processing is cancelled because the local result is being replaced, and the
		// popup is rebuilt once the server answers.
		ci.cancel();
		serverSuggestions.whenComplete((result, error) -> field_228093_b_.execute(() -> {
			// The callback runs through field_228093_b_.execute. A newer future replacing this one
			// means the answer is stale, so it is dropped and only the tracker is cleared.
			if (field_228107_p_ != serverSuggestions) {
				if (iceeramen$serverSuggestionFuture == serverSuggestions)
					iceeramen$serverSuggestionFuture = null;
				return;
			}
			iceeramen$serverSuggestionFuture = null;
			// On an error or a null result, the record is reset and the retry flag is set, so the
			// next qualifying update asks the server again.
			if (error != null || result == null) {
				field_228107_p_ = Suggestions.empty();
				iceeramen$serverSuggestionAttemptInput = null;
				iceeramen$serverSuggestionAttemptCursor = -1;
				iceeramen$retryFailedServerSuggestion = true;
				return;
			}
			// An empty answer, a different screen, or changed text or cursor leaves the popup as
			// it is. The future remains the pending one, and the attempt record stops another
			// request at the same spot.
			if (result.isEmpty() || field_228093_b_.field_71462_r != field_228094_c_
					|| !input.equals(field_228095_d_.func_146179_b()) || cursor != field_228095_d_.func_146198_h())
				return;
			// Stale error lines and the old popup are cleared before func_228128_b_(true) rebuilds
			// from the finished server future. The attempt record makes the check above return for
			// this input and cursor, so vanilla handling proceeds.
			field_228103_l_.clear();
			field_228108_q_ = null;
			((CommandSuggestionHelper) (Object) this).func_228128_b_(true);
		}));
	}

	@Inject(method = "drawSuggestionList", at = @At("HEAD"), cancellable = true)
	private void iceeramen$drawIceeramenCommandErrors(MatrixStack ms, int mouseX, int mouseY, CallbackInfo ci) {
		if (!iceeramen$isIceeramenChatSuggestionContext())
			return;
		// An open popup is drawn by IceeramenChatGui from the accessor's list, selection and
		// scroll index; otherwise any error lines are drawn. When neither exists, vanilla drawing
		// runs.
		if (field_228108_q_ != null) {
			CommandSuggestionsAccessor accessor = (CommandSuggestionsAccessor) field_228108_q_;
			IceeramenChatGui.renderCommandSuggestions(ms, field_228093_b_, field_228096_e_,
					accessor.iceeramen$getSuggestions(), accessor.iceeramen$getSelectedIndex(),
					accessor.iceeramen$getLowestDisplayedSuggestionIndex(), field_228100_i_);
			ci.cancel();
			return;
		}
		if (!field_228103_l_.isEmpty()) {
			IceeramenChatGui.renderCommandExceptions(ms, field_228093_b_, field_228096_e_, field_228103_l_,
					field_228100_i_);
			ci.cancel();
		}
	}

	private boolean iceeramen$isIceeramenChatSuggestionContext() {
		return field_228101_j_ && ((Object) field_228094_c_) instanceof ChatScreen && field_228093_b_ != null
				&& field_228093_b_.field_71474_y != null && field_228093_b_.field_71474_y.field_198018_T;
	}

	/**
	 * Returns true as soon as one argument child matches; a parent with only literal children
	 * returns false.
	 */
	private static boolean iceeramen$alreadyAsksServer(
			SuggestionContext<ISuggestionProvider> suggestionContext) {
		for (CommandNode<ISuggestionProvider> child : suggestionContext.parent.getChildren()) {
			if (child instanceof ArgumentCommandNode<?, ?>) {
				ArgumentCommandNode<ISuggestionProvider, ?> argument = (ArgumentCommandNode<ISuggestionProvider, ?>) child;
				if (argument.getCustomSuggestions() == SuggestionProviders.field_197502_a)
					return true;
			}
		}
		return false;
	}

	private static boolean iceeramen$containsLiteralSuggestion(
			SuggestionContext<ISuggestionProvider> suggestionContext, Suggestions suggestions) {
		for (Suggestion suggestion : suggestions.getList()) {
			// Each suggestion's text is looked up as a child name, so "give" matches only if the
			// parent has a literal child named "give"; an empty list returns false.
			CommandNode<ISuggestionProvider> child = suggestionContext.parent.getChild(suggestion.getText());
			if (child instanceof LiteralCommandNode<?>)
				return true;
		}
		return false;
	}
}

// Stand-in for Minecraft's client (host, not rebuilt): net.minecraft.client.gui.CommandSuggestionHelper, only the members the mod calls.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import com.mojang.blaze3d.matrix.MatrixStack;
import com.mojang.brigadier.suggestion.Suggestion;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screen.Screen;
import net.minecraft.client.gui.widget.TextFieldWidget;

/** The command suggestion popup of a text box: whether it may show, and the open suggestion list (drawing does nothing). */
public class CommandSuggestionHelper {
	final Minecraft field_228093_b_;
	final Screen field_228094_c_;
	final TextFieldWidget field_228095_d_;
	final FontRenderer field_228096_e_;
	private boolean field_228112_u_;
	private Suggestions field_228108_q_;

	public CommandSuggestionHelper(Minecraft minecraft, Screen screen, TextFieldWidget input, FontRenderer font, boolean commandsOnly, boolean hasCursor, int lineStart, int suggestionCount, boolean chatMode, int color) {
		this.field_228093_b_ = minecraft; this.field_228094_c_ = screen; this.field_228095_d_ = input; this.field_228096_e_ = font;
	}
	/** Allows or hides the popup. */
	public void func_228124_a_(boolean allow) { field_228112_u_ = allow; if (!allow) field_228108_q_ = null; }
	/** Opens the popup for the current input. */
	public void func_228128_b_(boolean narrate) { field_228108_q_ = new Suggestions(new ArrayList<>()); }
	public void func_228111_a_() { field_228108_q_ = null; }
	public void func_238500_a_(MatrixStack matrixStack, int mouseX, int mouseY) {}
	public Suggestions suggestions() { return field_228108_q_; }

	/** An open suggestion list: the suggestions, the selected one and the first one shown. */
	public class Suggestions {
		private final List<Suggestion> suggestions;
		private int selectedIndex;
		private int lowestDisplayedSuggestionIndex;

		Suggestions(List<Suggestion> suggestions) { this.suggestions = suggestions; }
		public List<Suggestion> list() { return suggestions; }
		public int selected() { return selectedIndex; }
		public void func_228152_a_(int index) { selectedIndex = index; }
		public int firstShown() { return lowestDisplayedSuggestionIndex; }
	}
}

/*
 * Button subclass that paints itself with ShinobiUi primitives in three looks: disabled, enabled,
 * and enabled while func_230449_g_ reports true, which adds the accent border, a side strip and a
 * glow.
 */
package net.mcreator.iceeramen.gui.shinobi;

import com.mojang.blaze3d.matrix.MatrixStack;

import net.minecraft.client.gui.AbstractGui;
import net.minecraft.client.gui.widget.button.Button;
import net.minecraft.util.text.ITextComponent;

/** Button drawn in the Shinobi interface style with a configurable accent colour. */
public class ShinobiButton extends Button {

	/**
	 * Used only for the border, side strip and glow while enabled and func_230449_g_ reports true.
	 */
	private final int accent;

	public ShinobiButton(int x, int y, int width, int height, ITextComponent label,
			IPressable action) {
		// Callers that give no accent get this fixed default.
		this(x, y, width, height, label, action, 0xFF38B6FF);
	}

	public ShinobiButton(int x, int y, int width, int height, ITextComponent label,
			IPressable action, int accent) {
		super(x, y, width, height, label, action);
		this.accent = accent;
	}

	@Override
	public void func_230431_b_(MatrixStack ms, int mouseX, int mouseY, float partialTicks) {
		int fill = field_230693_o_ ? (func_230449_g_() ? 0xF01C2631 : 0xDD121820) : 0xAA101010;
		int border = field_230693_o_ ? (func_230449_g_() ? accent : 0xFF303844) : 0xAA303030;
		ShinobiUi.drawGradient(ms, field_230690_l_, field_230691_m_, field_230688_j_, field_230689_k_,
				fill, field_230693_o_ ? 0xEE080B10 : fill);
		ShinobiUi.drawBorder(ms, field_230690_l_, field_230691_m_, field_230688_j_, field_230689_k_, border);
		if (func_230449_g_() && field_230693_o_) {
			AbstractGui.func_238467_a_(ms, field_230690_l_ + 1, field_230691_m_ + 1,
					field_230690_l_ + 3, field_230691_m_ + field_230689_k_ - 1, accent);
			ShinobiUi.drawGlowBorder(ms, field_230690_l_, field_230691_m_, field_230688_j_, field_230689_k_,
					accent, 1);
		}
		String text = func_230458_i_().getString();
		int color = field_230693_o_ ? (func_230449_g_() ? 0xFFF3E2B7 : 0xFFECECEC)
				: 0xFF9AA3AA;
		// Label is centred horizontally and placed with IceeFont so it looks vertically centred at
		// scale 0.62, fitted to the width minus 6.
		ShinobiUi.drawCenteredFitted(ms, text, field_230690_l_ + field_230688_j_ / 2,
				IceeFont.drawYForVisualCenter(field_230691_m_ + field_230689_k_ / 2, 0.62F),
				field_230688_j_ - 6, 0.62F, 0.36F, color);
	}
}

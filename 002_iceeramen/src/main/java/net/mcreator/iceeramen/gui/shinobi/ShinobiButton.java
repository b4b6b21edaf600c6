/*
 * Draws a vanilla Button in this mod's style, overriding only the render method, so clicks and
 * widget state stay with Button. When ShinobiUi.isSpriteRendering() is true the frame comes from
 * ShinobiUiSpriteRenderer, with a green selection fill and thick border layered on top; otherwise
 * a gradient, border and hover accent strip are drawn from flat colors. Both paths end by fitting
 * and centering the label with ShinobiUi.drawCenteredFitted at IceeFont's visual center. accent
 * and selected are fixed when the button is constructed.
 */
package net.mcreator.iceeramen.gui.shinobi;

import com.mojang.blaze3d.matrix.MatrixStack;

import net.minecraft.client.gui.AbstractGui;
import net.minecraft.client.gui.widget.button.Button;
import net.minecraft.util.text.ITextComponent;

/** Thin style hook over vanilla Button; vanilla is still doing widget logic. */
public class ShinobiButton extends Button {
    /**
     * Accent passed to the sprite renderer and used for the hover strip and glow on the flat path;
     * defaults to 0xFF38B6FF.
     */
    private final int accent;
    /**
     * Set only by the constructor, so changing the highlight means building a new button.
     */
    private final boolean selected;

    public ShinobiButton(int x, int y, int w, int h, ITextComponent text, IPressable press) {
        this(x, y, w, h, text, press, 0xFF38B6FF, false);
    }

    public ShinobiButton(int x, int y, int w, int h, ITextComponent text, IPressable press, int accent) {
        this(x, y, w, h, text, press, accent, false);
    }

    public ShinobiButton(int x, int y, int w, int h, ITextComponent text, IPressable press,
            int accent, boolean selected) {
        super(x, y, w, h, text, press);
        this.accent = accent; this.selected = selected;
    }

    @Override
    public void func_230431_b_(MatrixStack ms, int mouseX, int mouseY, float partialTicks) {
        // The sprite path draws everything itself and returns before the flat drawing below.
        if (ShinobiUi.isSpriteRendering()) {
            ShinobiUiSpriteRenderer.drawButton(ms, field_230690_l_, field_230691_m_,
                    field_230688_j_, field_230689_k_, accent, field_230693_o_, func_230449_g_());
            if (selected) {
                // Selection fill is brightest when field_230693_o_ and func_230449_g_ are both
                // true, a plainer green when only field_230693_o_ is, and a dim translucent green
                // when field_230693_o_ is false.
                int selectedFill = field_230693_o_
                        ? (func_230449_g_() ? 0xEE46D35B : 0xDD34BA48) : 0xAA1D5C29;
                AbstractGui.func_238467_a_(ms, field_230690_l_ + 2, field_230691_m_ + 2,
                        field_230690_l_ + field_230688_j_ - 2,
                        field_230691_m_ + field_230689_k_ - 2, selectedFill);
                ShinobiUi.drawThickBorder(ms, field_230690_l_, field_230691_m_, field_230688_j_,
                        field_230689_k_, field_230693_o_ ? 0xFF34BA48 : 0xAA2D6938,
                        2);
            }
            String text = func_230458_i_().getString();
            // Label color: warm when selected or func_230449_g_, light gray otherwise, and a muted
            // gray whenever field_230693_o_ is false.
            int color = field_230693_o_ ? ((selected || func_230449_g_())
                    ? 0xFFF3E2B7 : 0xFFECECEC) : 0xFF9AA3AA;
            // The label is fitted to the button width less 6, leaving a 3-unit margin on each
            // side.
            ShinobiUi.drawCenteredFitted(ms, text, field_230690_l_ + field_230688_j_ / 2,
                    IceeFont.drawYForVisualCenter(
                            field_230691_m_ + field_230689_k_ / 2, 0.62f),
                    field_230688_j_ - 6, 0.62f, 0.36f, color);
            return;
        }
        // Flat path: fill, border and band each depend on selected, field_230693_o_ and
        // func_230449_g_.
        int fill = selected
                ? (field_230693_o_ ? (func_230449_g_() ? 0xEE46D35B : 0xDD34BA48) : 0xAA1D5C29)
                : (field_230693_o_ ? (func_230449_g_() ? 0xF01C2631 : 0xDD121820) : 0xAA101010);
        int border = selected ? (field_230693_o_ ? 0xFF34BA48 : 0xAA2D6938)
                : (field_230693_o_ ? (func_230449_g_() ? accent : 0xFF303844) : 0xAA303030);
        // band is the gradient's second color; when field_230693_o_ is false it equals fill, so
        // the gradient is flat.
        int band = selected
                ? (field_230693_o_ ? 0xDD248834 : fill)
                : (field_230693_o_ ? 0xEE080B10 : fill);
        ShinobiUi.drawGradient(ms, field_230690_l_, field_230691_m_, field_230688_j_, field_230689_k_, fill, band);
        ShinobiUi.drawBorder(ms, field_230690_l_, field_230691_m_, field_230688_j_, field_230689_k_, border);
        // On hover a 2-unit accent strip runs down the inner left edge and a one-unit accent glow
        // border is added.
        if (func_230449_g_() && field_230693_o_) {
            AbstractGui.func_238467_a_(ms, field_230690_l_ + 1, field_230691_m_ + 1,
                    field_230690_l_ + 3, field_230691_m_ + field_230689_k_ - 1, accent);
            ShinobiUi.drawGlowBorder(ms, field_230690_l_, field_230691_m_, field_230688_j_,
                    field_230689_k_, accent, 1);
        }
        String text = func_230458_i_().getString();
        // Same color rule as the sprite path, so the label reads alike in both modes.
        int color = field_230693_o_ ? ((selected || func_230449_g_()) ? 0xFFF3E2B7 : 0xFFECECEC) : 0xFF9AA3AA;
        ShinobiUi.drawCenteredFitted(ms, text, field_230690_l_ + field_230688_j_ / 2,
                IceeFont.drawYForVisualCenter(field_230691_m_ + field_230689_k_ / 2, 0.62f),
                field_230688_j_ - 6, 0.62f, 0.36f, color);
    }
}

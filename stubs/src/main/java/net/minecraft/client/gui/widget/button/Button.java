// Stand-in for Minecraft's client (host, not rebuilt): net.minecraft.client.gui.widget.button.Button, only the members the mod calls.
package net.minecraft.client.gui.widget.button;

import com.mojang.blaze3d.matrix.MatrixStack;

import net.minecraft.util.text.ITextComponent;

/** A button that calls its press action when pressed. */
public class Button extends AbstractButton {
	public static final Button.ITooltip field_238486_s_ = (button, matrixStack, mouseX, mouseY) -> {};
	protected final Button.IPressable field_230697_t_;
	protected final Button.ITooltip field_238487_u_;

	public Button(int x, int y, int width, int height, ITextComponent title, Button.IPressable pressedAction) {
		this(x, y, width, height, title, pressedAction, field_238486_s_);
	}
	public Button(int x, int y, int width, int height, ITextComponent title, Button.IPressable pressedAction, Button.ITooltip onTooltip) {
		super(x, y, width, height, title);
		this.field_230697_t_ = pressedAction;
		this.field_238487_u_ = onTooltip;
	}
	@Override public void func_230930_b_() { field_230697_t_.onPress(this); }
	public void func_230443_a_(MatrixStack matrixStack, int mouseX, int mouseY) { field_238487_u_.onTooltip(this, matrixStack, mouseX, mouseY); }

	public interface IPressable {
		void onPress(Button button);
	}
	public interface ITooltip {
		void onTooltip(Button button, MatrixStack matrixStack, int mouseX, int mouseY);
	}
}

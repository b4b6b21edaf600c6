// Stand-in for Minecraft's client (host, not rebuilt): net.minecraft.client.gui.widget.button.AbstractButton, only the members the mod calls.
package net.minecraft.client.gui.widget.button;

import net.minecraft.client.gui.widget.Widget;
import net.minecraft.util.text.ITextComponent;

/** A widget that is pressed by a click or by Enter/Space while focused. */
public abstract class AbstractButton extends Widget {
	public AbstractButton(int x, int y, int width, int height, ITextComponent message) { super(x, y, width, height, message); }
	public abstract void func_230930_b_();
	@Override public void func_230982_a_(double mouseX, double mouseY) { func_230930_b_(); }
	@Override
	public boolean func_231046_a_(int keyCode, int scanCode, int modifiers) {
		if (field_230693_o_ && field_230694_p_ && (keyCode == 257 || keyCode == 32 || keyCode == 335)) {
			func_230930_b_();
			return true;
		}
		return false;
	}
}

// Stand-in for Minecraft's client (host, not rebuilt): net.minecraft.client.gui.FocusableGui, only the members the mod calls.
package net.minecraft.client.gui;

import java.util.List;

/** A GUI with child listeners: events go to the children, the one clicked becomes focused. */
public abstract class FocusableGui extends AbstractGui implements IGuiEventListener {
	private IGuiEventListener field_230699_a_;
	private boolean field_230700_b_;

	public abstract List<? extends IGuiEventListener> func_231039_at__();

	public IGuiEventListener func_241217_q_() { return field_230699_a_; }
	public void func_231035_a_(IGuiEventListener focused) { field_230699_a_ = focused; }
	public boolean func_231041_ay__() { return field_230700_b_; }
	public void func_231037_b__(boolean dragging) { field_230700_b_ = dragging; }

	@Override public boolean func_231044_a_(double mouseX, double mouseY, int button) {
		for (IGuiEventListener l : func_231039_at__()) {
			if (l.func_231044_a_(mouseX, mouseY, button)) {
				func_231035_a_(l);
				if (button == 0) func_231037_b__(true);
				return true;
			}
		}
		return false;
	}
	/**
	 * The game sends a release only to the child under the pointer, found by its hit test; here
	 * each child is tried in order until one handles it.
	 */
	@Override public boolean func_231048_c_(double mouseX, double mouseY, int button) {
		func_231037_b__(false);
		for (IGuiEventListener l : func_231039_at__()) if (l.func_231048_c_(mouseX, mouseY, button)) return true;
		return false;
	}
	@Override public boolean func_231045_a_(double mouseX, double mouseY, int button, double dragX, double dragY) {
		return field_230699_a_ != null && field_230700_b_ && button == 0 && field_230699_a_.func_231045_a_(mouseX, mouseY, button, dragX, dragY);
	}
	/**
	 * The game also scrolls only the child under the pointer, not the first child that accepts the
	 * event.
	 */
	@Override public boolean func_231043_a_(double mouseX, double mouseY, double delta) {
		for (IGuiEventListener l : func_231039_at__()) if (l.func_231043_a_(mouseX, mouseY, delta)) return true;
		return false;
	}
	@Override public boolean func_231046_a_(int keyCode, int scanCode, int modifiers) {
		return field_230699_a_ != null && field_230699_a_.func_231046_a_(keyCode, scanCode, modifiers);
	}
	@Override public boolean func_223281_a_(int keyCode, int scanCode, int modifiers) {
		return field_230699_a_ != null && field_230699_a_.func_223281_a_(keyCode, scanCode, modifiers);
	}
	@Override public boolean func_231042_a_(char codePoint, int modifiers) {
		return field_230699_a_ != null && field_230699_a_.func_231042_a_(codePoint, modifiers);
	}
}

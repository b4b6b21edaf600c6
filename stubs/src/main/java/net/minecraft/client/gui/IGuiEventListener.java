// Stand-in for Minecraft's client (host, not rebuilt): net.minecraft.client.gui.IGuiEventListener, only the members the mod calls.
package net.minecraft.client.gui;

/** Receives mouse and key events; by default none is handled. */
public interface IGuiEventListener {
	default void func_212927_b(double mouseX, double mouseY) {}
	default boolean func_231044_a_(double mouseX, double mouseY, int button) { return false; }
	default boolean func_231048_c_(double mouseX, double mouseY, int button) { return false; }
	default boolean func_231045_a_(double mouseX, double mouseY, int button, double dragX, double dragY) { return false; }
	default boolean func_231043_a_(double mouseX, double mouseY, double delta) { return false; }
	default boolean func_231046_a_(int keyCode, int scanCode, int modifiers) { return false; }
	default boolean func_223281_a_(int keyCode, int scanCode, int modifiers) { return false; }
	default boolean func_231042_a_(char codePoint, int modifiers) { return false; }
	default boolean func_231049_c__(boolean focus) { return false; }
	default boolean func_231047_b_(double mouseX, double mouseY) { return false; }
}

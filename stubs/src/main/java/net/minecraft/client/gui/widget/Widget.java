// Stand-in for Minecraft's client (host, not rebuilt): net.minecraft.client.gui.widget.Widget, only the members the mod calls.
package net.minecraft.client.gui.widget;

import com.mojang.blaze3d.matrix.MatrixStack;

import net.minecraft.client.gui.AbstractGui;
import net.minecraft.client.gui.IGuiEventListener;
import net.minecraft.client.gui.IRenderable;
import net.minecraft.util.text.ITextComponent;

/** A widget: bounds, message, active/visible/focused flags; a left click inside an active visible widget calls onClick. */
public abstract class Widget extends AbstractGui implements IRenderable, IGuiEventListener {
	public int field_230688_j_;
	public int field_230689_k_;
	public int field_230690_l_;
	public int field_230691_m_;
	private ITextComponent message;
	protected boolean field_230692_n_;
	public boolean field_230693_o_ = true;
	public boolean field_230694_p_ = true;
	private boolean field_230686_c_;
	protected float field_230695_q_ = 1.0F;

	public Widget(int x, int y, int width, int height, ITextComponent message) {
		this.field_230690_l_ = x; this.field_230691_m_ = y; this.field_230688_j_ = width; this.field_230689_k_ = height; this.message = message;
	}

	@Override
	public void func_230430_a_(MatrixStack matrixStack, int mouseX, int mouseY, float partialTicks) {
		if (!field_230694_p_) return;
		// The full mouse-over test is used here, so an inactive widget is never hovered. Minecraft
		// checks only the bounds.
		field_230692_n_ = func_231047_b_(mouseX, mouseY);
		func_230431_b_(matrixStack, mouseX, mouseY, partialTicks);
	}
	/** Draws the widget (drawing does nothing). */
	public void func_230431_b_(MatrixStack matrixStack, int mouseX, int mouseY, float partialTicks) {}
	public void func_230982_a_(double mouseX, double mouseY) {}
	public void func_231000_a__(double mouseX, double mouseY) {}
	protected boolean func_230987_a_(int button) { return button == 0; }
	@Override
	public boolean func_231044_a_(double mouseX, double mouseY, int button) {
		if (field_230693_o_ && field_230694_p_ && func_230987_a_(button) && func_231047_b_(mouseX, mouseY)) {
			// No click sound plays here, unlike Minecraft.
			func_230982_a_(mouseX, mouseY);
			return true;
		}
		return false;
	}
	@Override
	public boolean func_231048_c_(double mouseX, double mouseY, int button) {
		if (func_230987_a_(button)) { func_231000_a__(mouseX, mouseY); return true; }
		return false;
	}
	@Override
	public boolean func_231047_b_(double mouseX, double mouseY) {
		return field_230693_o_ && field_230694_p_ && mouseX >= field_230690_l_ && mouseY >= field_230691_m_
				&& mouseX < field_230690_l_ + field_230688_j_ && mouseY < field_230691_m_ + field_230689_k_;
	}
	public boolean func_230449_g_() { return field_230692_n_ || field_230686_c_; }
	public boolean func_230999_j_() { return field_230686_c_; }
	protected void func_230996_d_(boolean focused) { field_230686_c_ = focused; }
	public ITextComponent func_230458_i_() { return message; }
	public void func_238482_a_(ITextComponent message) { this.message = message; }
	public int func_230998_h_() { return field_230688_j_; }
	public void func_230991_b_(int width) { field_230688_j_ = width; }
	public int getHeight() { return field_230689_k_; }
	public void setHeight(int height) { field_230689_k_ = height; }
	public void func_230986_a_(float alpha) { field_230695_q_ = alpha; }
}

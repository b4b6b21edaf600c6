// Stand-in for Minecraft's client (host, not rebuilt): net.minecraft.client.gui.screen.Screen, only the members the mod calls.
package net.minecraft.client.gui.screen;

import java.util.ArrayList;
import java.util.List;

import com.mojang.blaze3d.matrix.MatrixStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.FocusableGui;
import net.minecraft.client.gui.FontRenderer;
import net.minecraft.client.gui.IGuiEventListener;
import net.minecraft.client.gui.IRenderable;
import net.minecraft.client.gui.widget.Widget;
import net.minecraft.client.renderer.ItemRenderer;
import net.minecraft.client.util.InputMappings;
import net.minecraft.util.text.ITextComponent;
import net.minecraft.util.text.Style;

/** A screen: title, size, buttons and listeners; init clears and rebuilds them; events go to the children; Escape closes it. */
public abstract class Screen extends FocusableGui implements IRenderable {
	protected final ITextComponent field_230704_d_;
	protected final List<IGuiEventListener> field_230705_e_ = new ArrayList<>();
	protected Minecraft field_230706_i_;
	protected ItemRenderer field_230707_j_;
	public int field_230708_k_;
	public int field_230709_l_;
	protected final List<Widget> field_230710_m_ = new ArrayList<>();
	public boolean field_230711_n_;
	protected FontRenderer field_230712_o_;

	protected Screen(ITextComponent title) { this.field_230704_d_ = title; }

	public ITextComponent func_231171_q_() { return field_230704_d_; }
	@Override
	public void func_230430_a_(MatrixStack matrixStack, int mouseX, int mouseY, float partialTicks) {
		for (Widget w : new ArrayList<>(field_230710_m_)) w.func_230430_a_(matrixStack, mouseX, mouseY, partialTicks);
	}
	@Override
	public boolean func_231046_a_(int keyCode, int scanCode, int modifiers) {
		// Tab moves no focus in this stub. In Minecraft, Tab cycles focus among the children
		// before other keys go to the parent.
		if (keyCode == 256 && func_231178_ax__()) {
			func_231175_as__();
			return true;
		}
		return super.func_231046_a_(keyCode, scanCode, modifiers);
	}
	public boolean func_231178_ax__() { return true; }
	/** Closes the screen. */
	public void func_231175_as__() { field_230706_i_.func_147108_a(null); }
	protected <T extends Widget> T func_230480_a_(T button) {
		field_230710_m_.add(button);
		return func_230481_d_(button);
	}
	protected <T extends IGuiEventListener> T func_230481_d_(T listener) {
		field_230705_e_.add(listener);
		return listener;
	}
	@Override public List<? extends IGuiEventListener> func_231039_at__() { return field_230705_e_; }
	/** Initialises the screen for the given size: clears the buttons and listeners, then runs init. */
	public void func_231158_b_(Minecraft minecraft, int width, int height) {
		this.field_230706_i_ = minecraft;
		this.field_230707_j_ = minecraft.func_175599_af();
		this.field_230712_o_ = minecraft.field_71466_p;
		this.field_230708_k_ = width;
		this.field_230709_l_ = height;
		field_230710_m_.clear();
		field_230705_e_.clear();
		func_231035_a_(null);
		func_231160_c_();
	}
	protected void func_231160_c_() {}
	public void func_231152_a_(Minecraft minecraft, int width, int height) { func_231158_b_(minecraft, width, height); }
	public void func_231023_e_() {}
	/** Called when the screen is taken off. */
	public void func_231164_f_() {}
	public boolean func_231177_au__() { return true; }
	/**
	 * This stub draws no background. Minecraft fills the screen with a gradient or a dirt texture.
	 */
	public void func_230446_a_(MatrixStack matrixStack) {}
	public void func_238651_a_(MatrixStack matrixStack, int offset) {}
	public void func_238653_a_(MatrixStack matrixStack, Style style, int mouseX, int mouseY) {}
	/**
	 * This stub always returns false. Minecraft acts on the style's click event and returns
	 * whether it did.
	 */
	public boolean func_230455_a_(Style style) { return false; }

	/**
	 * Only the Control keys are checked, on a fixed window handle. Minecraft reads the main window
	 * and checks the Command keys on macOS.
	 */
	public static boolean func_231172_r_() { return InputMappings.func_216506_a(1L, 341) || InputMappings.func_216506_a(1L, 345); }
	public static boolean func_231173_s_() { return InputMappings.func_216506_a(1L, 340) || InputMappings.func_216506_a(1L, 344); }
	public static boolean func_231174_t_() { return InputMappings.func_216506_a(1L, 342) || InputMappings.func_216506_a(1L, 346); }
}

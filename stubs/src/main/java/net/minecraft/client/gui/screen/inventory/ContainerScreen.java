// Stand-in for Minecraft's client (host, not rebuilt): net.minecraft.client.gui.screen.inventory.ContainerScreen, only the members the mod calls.
package net.minecraft.client.gui.screen.inventory;

import net.minecraft.client.gui.screen.Screen;
import net.minecraft.entity.player.PlayerInventory;
import net.minecraft.inventory.container.Container;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.text.ITextComponent;

/** A screen over a container: its size (176x166 by default) and position, centred on init. */
public abstract class ContainerScreen<T extends Container> extends Screen {
	public static final ResourceLocation field_147001_a = new ResourceLocation("textures/gui/container/inventory.png");
	protected int field_146999_f = 176;
	protected int field_147000_g = 166;
	protected final T field_147002_h;
	protected final PlayerInventory field_213127_e;
	protected int field_147003_i;
	protected int field_147009_r;

	public ContainerScreen(T container, PlayerInventory inventory, ITextComponent title) {
		super(title);
		this.field_147002_h = container;
		this.field_213127_e = inventory;
	}
	@Override
	protected void func_231160_c_() {
		super.func_231160_c_();
		field_147003_i = (field_230708_k_ - field_146999_f) / 2;
		field_147009_r = (field_230709_l_ - field_147000_g) / 2;
	}
	public T func_212873_a_() { return field_147002_h; }
	public int getGuiLeft() { return field_147003_i; }
	public int getGuiTop() { return field_147009_r; }
	public int getXSize() { return field_146999_f; }
	public int getYSize() { return field_147000_g; }
}

// Stand-in for Minecraft's client (host, not rebuilt): net.minecraft.client.gui.IngameGui, only the members the mod calls.
package net.minecraft.client.gui;

import net.minecraft.client.Minecraft;

/** The in-game overlay: its tick counter and the chat. */
public class IngameGui extends AbstractGui {
	protected final Minecraft field_73839_d;
	protected final NewChatGui field_73840_e;
	protected int field_73837_f;

	public IngameGui(Minecraft minecraft) { this.field_73839_d = minecraft; this.field_73840_e = new NewChatGui(minecraft); }
	public int func_73834_c() { return field_73837_f; }
	public void func_73831_a() { field_73837_f++; }
	public NewChatGui func_146158_b() { return field_73840_e; }
}

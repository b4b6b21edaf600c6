// Stand-in for Minecraft's client (host, not rebuilt): net.minecraft.client.GameSettings, only the members the mod calls.
package net.minecraft.client;

import java.io.File;

import net.minecraft.client.settings.KeyBinding;
import net.minecraft.client.settings.ParticleStatus;
import net.minecraft.client.settings.PointOfView;
import net.minecraft.entity.player.ChatVisibility;

/** The options: plain fields with their default values, and the key bindings. */
public class GameSettings {
	public double field_74357_r = 1.0D;
	public double field_238331_l_;
	public double field_96691_E = 1.0D;
	public double field_96692_F = 1.0D;
	public double field_96693_G = 0.44366196D;
	public double field_96694_H = 1.0D;
	public double field_74334_X = 70.0D;
	public boolean field_74336_f = true;
	public boolean field_74319_N;
	public boolean field_74330_P;
	public boolean field_74344_o = true;
	public boolean field_198018_T = true;
	public ChatVisibility field_74343_n = ChatVisibility.FULL;
	public ParticleStatus field_74362_aa = ParticleStatus.ALL;
	private PointOfView field_243228_bb = PointOfView.FIRST_PERSON;

	public final KeyBinding field_74351_w = new KeyBinding("key.forward", 87, "key.categories.movement");
	public final KeyBinding field_74370_x = new KeyBinding("key.left", 65, "key.categories.movement");
	public final KeyBinding field_74368_y = new KeyBinding("key.back", 83, "key.categories.movement");
	public final KeyBinding field_74366_z = new KeyBinding("key.right", 68, "key.categories.movement");
	public final KeyBinding field_74314_A = new KeyBinding("key.jump", 32, "key.categories.movement");
	public final KeyBinding field_228046_af_ = new KeyBinding("key.sneak", 340, "key.categories.movement");
	public final KeyBinding field_151444_V = new KeyBinding("key.sprint", 341, "key.categories.movement");
	public final KeyBinding field_74310_D = new KeyBinding("key.chat", 84, "key.categories.multiplayer");
	public final KeyBinding field_74312_F = new KeyBinding("key.attack", net.minecraft.client.util.InputMappings.Type.MOUSE, 0, "key.categories.gameplay");
	public final KeyBinding field_74313_G = new KeyBinding("key.use", net.minecraft.client.util.InputMappings.Type.MOUSE, 1, "key.categories.gameplay");
	public final KeyBinding field_151445_Q = new KeyBinding("key.inventory", 69, "key.categories.inventory");
	public final KeyBinding[] field_151456_ac = new KeyBinding[9];
	public KeyBinding[] field_74324_K;
	private final File field_74354_ai;
	private int saves;

	public GameSettings(File gameDir) {
		for (int i = 0; i < 9; i++) field_151456_ac[i] = new KeyBinding("key.hotbar." + (i + 1), 49 + i, "key.categories.inventory");
		KeyBinding[] base = { field_74351_w, field_74370_x, field_74368_y, field_74366_z, field_74314_A, field_228046_af_, field_151444_V,
				field_74310_D, field_74312_F, field_74313_G, field_151445_Q };
		// The list holds only these eleven bindings and the nine hotbar keys, where the host's
		// list also has its other controls, such as dropping items, swapping hands and taking
		// screenshots.
		field_74324_K = new KeyBinding[base.length + 9];
		System.arraycopy(base, 0, field_74324_K, 0, base.length);
		System.arraycopy(field_151456_ac, 0, field_74324_K, base.length, 9);
		this.field_74354_ai = new File(gameDir, "options.txt");
	}

	public PointOfView func_243230_g() { return field_243228_bb; }
	public void func_243229_a(PointOfView view) { field_243228_bb = view; }
	/** Text background colour for the given opacity (ARGB, black). */
	public int func_216840_a(float opacity) { return (int) (opacity * 255.0F) << 24 & 0xFF000000; }
	/** Loads the options (nothing is read in the stand-in). */
	public void func_74300_a() {}
	/** Saves the options (counted; nothing is written in the stand-in). */
	public void func_74303_b() { saves++; }
	/**
	 * Reports how many times func_74303_b has run, a counter the host's settings do not have.
	 */
	public int saves() { return saves; }
	/** Adds bindings (as Forge's ClientRegistry does). */
	public void addKeyBinding(KeyBinding key) {
		KeyBinding[] grown = java.util.Arrays.copyOf(field_74324_K, field_74324_K.length + 1);
		grown[field_74324_K.length] = key;
		field_74324_K = grown;
	}
}

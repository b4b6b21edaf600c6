// Stand-in for Minecraft's client (host, not rebuilt): net.minecraft.client.settings.KeyBinding (with Forge's additions), only the members the mod calls.
package net.minecraft.client.settings;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.util.InputMappings;
import net.minecraft.util.text.ITextComponent;
import net.minecraft.util.text.TranslationTextComponent;
import net.minecraftforge.client.settings.IKeyConflictContext;
import net.minecraftforge.client.settings.KeyConflictContext;

/** A named key binding: its key, whether it is held, and how many presses wait to be read. */
public class KeyBinding implements Comparable<KeyBinding> {
	private static final List<KeyBinding> ALL = new ArrayList<>();
	private final String field_74515_c;
	private final InputMappings.Input field_151472_e;
	private final String field_151471_f;
	private InputMappings.Input field_74512_d;
	private boolean field_74513_e;
	private int field_151474_i;
	private IKeyConflictContext keyConflictContext;

	public KeyBinding(String description, int keyCode, String category) { this(description, InputMappings.Type.KEYSYM, keyCode, category); }
	public KeyBinding(String description, InputMappings.Type type, int code, String category) {
		this(description, KeyConflictContext.UNIVERSAL, type, code, category);
	}
	public KeyBinding(String description, IKeyConflictContext context, InputMappings.Type type, int code, String category) {
		this.field_74515_c = description;
		this.field_151472_e = type.func_197944_a(code);
		this.field_74512_d = field_151472_e;
		this.field_151471_f = category;
		this.keyConflictContext = context;
		synchronized (ALL) { ALL.add(this); }
	}

	/** Whether the key is held. */
	public boolean func_151470_d() { return field_74513_e && keyConflictContext.isActive(); }
	/** Consumes one press; true when there was one. */
	public boolean func_151468_f() {
		if (field_151474_i == 0) return false;
		field_151474_i--;
		return true;
	}
	/** Sets whether the key is held; pressing it also counts a press. */
	public void func_225593_a_(boolean pressed) {
		// Minecraft's setPressed only sets the held flag, and presses are counted there by a
		// separate static tick call for each key event.
		if (pressed && !field_74513_e) field_151474_i++;
		field_74513_e = pressed;
	}
	public String func_151464_g() { return field_74515_c; }
	public String func_151466_e() { return field_151471_f; }
	public boolean func_197986_j() { return field_74512_d.func_197937_c() == -1; }
	public ITextComponent func_238171_j_() { return field_74512_d.func_237520_d_(); }
	public boolean func_197976_a(int keyCode, int scanCode) {
		// The scan code is ignored here, while Minecraft's version matches a SCANCODE binding by
		// scan code when the key code is -1.
		return field_74512_d.func_197938_b() == InputMappings.Type.KEYSYM && field_74512_d.func_197937_c() == keyCode;
	}
	public boolean func_197984_a(int button) {
		return field_74512_d.func_197938_b() == InputMappings.Type.MOUSE && field_74512_d.func_197937_c() == button;
	}
	/**
	 * No key modifier is kept or checked here, while Forge's held and match tests also need the
	 * modifier to be active.
	 */
	public boolean isActiveAndMatches(InputMappings.Input key) { return key != null && key.equals(field_74512_d) && keyConflictContext.isActive(); }
	public InputMappings.Input getKey() { return field_74512_d; }
	public InputMappings.Input func_197977_i() { return field_151472_e; }
	public void func_197979_b(InputMappings.Input key) { field_74512_d = key; }
	public IKeyConflictContext getKeyConflictContext() { return keyConflictContext; }
	public void setKeyConflictContext(IKeyConflictContext context) { keyConflictContext = context; }
	public ITextComponent getTranslatedName() { return new TranslationTextComponent(field_74515_c); }
	/** Every binding made so far. */
	public static List<KeyBinding> all() { synchronized (ALL) { return new ArrayList<>(ALL); } }

	@Override public int compareTo(KeyBinding o) {
		// Categories and descriptions are compared here as raw strings, while Minecraft orders
		// categories by a fixed order and compares translated descriptions.
		int c = field_151471_f.compareTo(o.field_151471_f);
		return c != 0 ? c : field_74515_c.compareTo(o.field_74515_c);
	}
	@Override public String toString() { return "KeyBinding[" + field_74515_c + "=" + field_74512_d + "]"; }
}

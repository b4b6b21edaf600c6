// Stand-in for Minecraft (host, not rebuilt): net.minecraft.util.text.TranslationTextComponent, only the members the mod calls.
package net.minecraft.util.text;

import java.util.HashMap;
import java.util.IllegalFormatException;
import java.util.Map;

/** Text by translation key; without a language loaded its text is the key followed by its arguments. */
public class TranslationTextComponent extends TextComponent {
	/** Known translations (key to format with %s / %1$s), empty unless the host fills it. */
	public static final Map<String, String> TRANSLATIONS = new HashMap<>();
	private final String key;
	private final Object[] args;

	public TranslationTextComponent(String key, Object... args) { this.key = key; this.args = args; }

	public String func_150268_i() { return key; }
	public Object[] func_150271_j() { return args; }

	@Override public String ownText() {
		Object[] plain = new Object[args.length];
		for (int i = 0; i < args.length; i++) plain[i] = args[i] instanceof ITextComponent ? ((ITextComponent) args[i]).getString() : String.valueOf(args[i]);
		String format = TRANSLATIONS.get(key);
		if (format != null) {
			try { return String.format(format, plain); } catch (IllegalFormatException ignored) { return format; }
		}
		if (plain.length == 0) return key;
		StringBuilder b = new StringBuilder(key).append('[');
		for (int i = 0; i < plain.length; i++) b.append(i > 0 ? ", " : "").append(plain[i]);
		return b.append(']').toString();
	}
	@Override public TranslationTextComponent func_230531_f_() { TranslationTextComponent c = new TranslationTextComponent(key, args); c.func_230530_a_(func_150256_b()); return c; }
}

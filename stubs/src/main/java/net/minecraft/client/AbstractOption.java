// Stand-in for Minecraft's client (host, not rebuilt): net.minecraft.client.AbstractOption, only the members the mod calls.
package net.minecraft.client;

import net.minecraft.client.settings.SliderPercentageOption;
import net.minecraft.util.text.ITextComponent;
import net.minecraft.util.text.TranslationTextComponent;

/** An option shown in a settings screen: its translation key. */
public abstract class AbstractOption {
	public static final AbstractOption field_216698_e = new SliderPercentageOption("options.chat.opacity", 0.0D, 1.0D, 0.0F,
			s -> s.field_74357_r, (s, v) -> s.field_74357_r = v, (s, o) -> o.func_243222_a(s));
	private final ITextComponent field_243217_ac;

	public AbstractOption(String translationKey) { this.field_243217_ac = new TranslationTextComponent(translationKey); }
	public ITextComponent func_243220_a() { return field_243217_ac; }
}

// Stand-in for Minecraft's client (host, not rebuilt): net.minecraft.client.settings.SliderPercentageOption, only the members the mod calls.
package net.minecraft.client.settings;

import net.minecraft.client.AbstractOption;
import net.minecraft.client.GameSettings;

import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.Function;

import net.minecraft.util.text.ITextComponent;

/** A slider option between a minimum and maximum (in steps), read and written through the given functions. */
public class SliderPercentageOption extends AbstractOption {
	protected final float field_216735_R;
	protected final double field_216736_S;
	protected double field_216737_T;
	private final Function<GameSettings, Double> field_216738_U;
	private final BiConsumer<GameSettings, Double> field_216739_V;
	private final BiFunction<GameSettings, SliderPercentageOption, ITextComponent> field_216740_W;

	public SliderPercentageOption(String translationKey, double min, double max, float step, Function<GameSettings, Double> getter,
			BiConsumer<GameSettings, Double> setter, BiFunction<GameSettings, SliderPercentageOption, ITextComponent> displayer) {
		super(translationKey);
		this.field_216736_S = min; this.field_216737_T = max; this.field_216735_R = step;
		this.field_216738_U = getter; this.field_216739_V = setter; this.field_216740_W = displayer;
	}
	/**
	 * The step is never applied here, while Minecraft's slider snaps values to multiples of the
	 * step before normalising and after denormalising.
	 */
	public double func_216729_a(double value) { return (Math.max(field_216736_S, Math.min(field_216737_T, value)) - field_216736_S) / (field_216737_T - field_216736_S); }
	public double func_216725_b(double fraction) { return field_216736_S + (field_216737_T - field_216736_S) * Math.max(0.0D, Math.min(1.0D, fraction)); }
	public double func_216732_b() { return field_216736_S; }
	public double func_216733_c() { return field_216737_T; }
	public void func_216727_a(GameSettings settings, double value) { field_216739_V.accept(settings, value); }
	public double func_216729_a(GameSettings settings) { return field_216738_U.apply(settings); }
	public ITextComponent func_238157_c_(GameSettings settings) { return field_216740_W.apply(settings, this); }
	public ITextComponent func_243222_a(GameSettings settings) { return func_243220_a(); }
}

// Stand-in for Minecraft (host, not rebuilt): net.minecraft.util.text.IFormattableTextComponent, only the members the mod calls.
package net.minecraft.util.text;

import java.util.function.UnaryOperator;

public interface IFormattableTextComponent extends ITextComponent {
	IFormattableTextComponent func_230530_a_(Style style);
	IFormattableTextComponent func_230529_a_(ITextComponent sibling);

	default IFormattableTextComponent func_240700_a_(UnaryOperator<Style> op) { return func_230530_a_(op.apply(func_150256_b())); }
	default IFormattableTextComponent func_240699_a_(TextFormatting f) { return func_230530_a_(func_150256_b().apply(f)); }
	default IFormattableTextComponent func_240701_a_(TextFormatting... fs) {
		Style s = func_150256_b();
		for (TextFormatting f : fs) s = s.apply(f);
		return func_230530_a_(s);
	}
}

// Stand-in for Minecraft (host, not rebuilt): net.minecraft.util.text.ITextComponent, only the members the mod calls.
package net.minecraft.util.text;

import java.util.List;
import net.minecraft.util.IReorderingProcessor;

public interface ITextComponent extends com.mojang.brigadier.Message {
	Style func_150256_b();
	/** This component's own text, without siblings. */
	String ownText();
	List<ITextComponent> func_150253_a();
	/** A copy of this component alone, with its style, without siblings. */
	IFormattableTextComponent func_230531_f_();
	/** A copy of this component with copies of its siblings. */
	IFormattableTextComponent func_230532_e_();

	/** The whole plain text, siblings included. */
	default String getString() {
		StringBuilder b = new StringBuilder(ownText());
		for (ITextComponent s : func_150253_a()) b.append(s.getString());
		return b.toString();
	}
	default IReorderingProcessor func_241878_f() {
		Style style = func_150256_b();
		IReorderingProcessor own = IReorderingProcessor.forText(ownText(), style);
		List<ITextComponent> siblings = func_150253_a();
		return sink -> {
			if (!own.accept(sink)) return false;
			for (ITextComponent s : siblings) if (!s.func_241878_f().accept(sink)) return false;
			return true;
		};
	}

	/** The game's JSON form of a component; here its plain text alone. */
	class Serializer {
		public static String func_150696_a(ITextComponent component) {
			com.google.gson.JsonObject json = new com.google.gson.JsonObject();
			json.addProperty("text", component.getString());
			return json.toString();
		}
	}
}

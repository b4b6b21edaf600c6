// Stand-in for Minecraft (host, not rebuilt): net.minecraft.nbt.JsonToNBT, only the members the mod calls.
package net.minecraft.nbt;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import java.util.ArrayList;
import java.util.List;

/** Reads NBT text ({key:value,...}, [..], [I;..], 1b/2s/3L/4f/5d, quoted strings). */
public class JsonToNBT {
	private static final SimpleCommandExceptionType TRAILING = new SimpleCommandExceptionType(new LiteralMessage("Unexpected trailing data"));
	private static final SimpleCommandExceptionType EXPECTED_KEY = new SimpleCommandExceptionType(new LiteralMessage("Expected key"));
	private static final SimpleCommandExceptionType EXPECTED_VALUE = new SimpleCommandExceptionType(new LiteralMessage("Expected value"));
	private final StringReader reader;

	private JsonToNBT(StringReader reader) { this.reader = reader; }

	public static CompoundNBT func_180713_a(String text) throws CommandSyntaxException {
		JsonToNBT p = new JsonToNBT(new StringReader(text));
		CompoundNBT tag = p.compound();
		p.reader.skipWhitespace();
		if (p.reader.canRead()) throw TRAILING.createWithContext(p.reader);
		return tag;
	}

	private CompoundNBT compound() throws CommandSyntaxException {
		expect('{');
		CompoundNBT tag = new CompoundNBT();
		reader.skipWhitespace();
		while (reader.canRead() && reader.peek() != '}') {
			reader.skipWhitespace();
			if (!reader.canRead()) throw EXPECTED_KEY.createWithContext(reader);
			String key = reader.readString();
			if (key.isEmpty()) throw EXPECTED_KEY.createWithContext(reader);
			expect(':');
			tag.func_218657_a(key, value());
			if (!comma()) break;
		}
		expect('}');
		return tag;
	}

	private INBT value() throws CommandSyntaxException {
		reader.skipWhitespace();
		if (!reader.canRead()) throw EXPECTED_VALUE.createWithContext(reader);
		char c = reader.peek();
		if (c == '{') return compound();
		if (c == '[') return list();
		if (StringReader.isQuotedStringStart(c)) return StringNBT.func_229705_a_(reader.readQuotedString());
		String s = reader.readUnquotedString();
		if (s.isEmpty()) throw EXPECTED_VALUE.createWithContext(reader);
		return primitive(s);
	}

	private static INBT primitive(String s) {
		try {
			char last = Character.toLowerCase(s.charAt(s.length() - 1));
			String body = s.substring(0, s.length() - 1);
			switch (last) {
				// Suffixed numbers go straight to Java's parse methods, so text such as 01b or
				// NaNf becomes a number here, while Minecraft's patterns leave it as a string.
				case 'b': return NumberNBT.of((byte) 1, Byte.parseByte(body));
				case 's': return NumberNBT.of((byte) 2, Short.parseShort(body));
				case 'l': return NumberNBT.of((byte) 4, Long.parseLong(body));
				case 'f': return NumberNBT.of((byte) 5, Float.parseFloat(body));
				case 'd': return NumberNBT.of((byte) 6, Double.parseDouble(body));
				default:
					if (s.matches("[-+]?(?:0|[1-9][0-9]*)")) return NumberNBT.of((byte) 3, Integer.parseInt(s));
					if (s.matches("[-+]?(?:[0-9]+[.]|[0-9]*[.][0-9]+)(?:e[-+]?[0-9]+)?")) return NumberNBT.of((byte) 6, Double.parseDouble(s));
			}
		} catch (NumberFormatException ignored) {
		}
		if (s.equalsIgnoreCase("true")) return NumberNBT.of((byte) 1, (byte) 1);
		if (s.equalsIgnoreCase("false")) return NumberNBT.of((byte) 1, (byte) 0);
		return StringNBT.func_229705_a_(s);
	}

	private INBT list() throws CommandSyntaxException {
		expect('[');
		if (reader.canRead(2) && reader.peek(1) == ';' && "BIL".indexOf(reader.peek()) >= 0) {
			char kind = reader.read(); reader.skip();
			List<Long> values = new ArrayList<>();
			reader.skipWhitespace();
			while (reader.canRead() && reader.peek() != ']') {
				INBT v = value();
				// Any numeric element is accepted and narrowed, so [B;300] stores 44, and a
				// non-numeric element throws ClassCastException. Minecraft reports a syntax error
				// when an element's type differs from the array's.
				values.add(((NumberNBT) v).value.longValue());
				if (!comma()) break;
			}
			expect(']');
			if (kind == 'B') { byte[] a = new byte[values.size()]; for (int i = 0; i < a.length; i++) a[i] = values.get(i).byteValue(); return new ArrayNBT.ByteArrayNBT(a); }
			if (kind == 'I') { int[] a = new int[values.size()]; for (int i = 0; i < a.length; i++) a[i] = values.get(i).intValue(); return new IntArrayNBT(a); }
			long[] a = new long[values.size()]; for (int i = 0; i < a.length; i++) a[i] = values.get(i); return new ArrayNBT.LongArrayNBT(a);
		}
		ListNBT list = new ListNBT();
		reader.skipWhitespace();
		while (reader.canRead() && reader.peek() != ']') {
			// A list of mixed types fails inside ListNBT with UnsupportedOperationException here,
			// not with the CommandSyntaxException that Minecraft's parser raises.
			list.add(value());
			if (!comma()) break;
		}
		expect(']');
		return list;
	}

	private boolean comma() {
		reader.skipWhitespace();
		if (reader.canRead() && reader.peek() == ',') { reader.skip(); reader.skipWhitespace(); return true; }
		return false;
	}

	private void expect(char c) throws CommandSyntaxException { reader.skipWhitespace(); reader.expect(c); }
}

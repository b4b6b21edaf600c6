// Stand-in for Minecraft (host, not rebuilt): net.minecraft.command.arguments.EntitySelectorParser, only the members the mod calls.
package net.minecraft.command.arguments;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import java.util.UUID;
import net.minecraft.util.ResourceLocation;

/** Reads a target: a name, a UUID, or @p/@a/@r/@s/@e with [name=..,type=..,distance=..,limit=..,sort=..]. */
public class EntitySelectorParser {
	private static final SimpleCommandExceptionType INVALID = new SimpleCommandExceptionType(new LiteralMessage("Invalid name or UUID"));
	private static final SimpleCommandExceptionType NOT_ALLOWED = new SimpleCommandExceptionType(new LiteralMessage("Selector not allowed"));
	private static final SimpleCommandExceptionType UNKNOWN = new SimpleCommandExceptionType(new LiteralMessage("Unknown selector type or option"));
	private final StringReader reader;
	private final boolean allowSelectors;

	public EntitySelectorParser(StringReader reader) { this(reader, true); }
	public EntitySelectorParser(StringReader reader, boolean allowSelectors) { this.reader = reader; this.allowSelectors = allowSelectors; }

	public EntitySelector func_201345_m() throws CommandSyntaxException {
		int start = reader.getCursor();
		if (reader.canRead() && reader.peek() == '@') {
			if (!allowSelectors) throw NOT_ALLOWED.createWithContext(reader);
			reader.skip();
			if (!reader.canRead()) throw UNKNOWN.createWithContext(reader);
			char kind = reader.read();
			int limit; boolean entities = false, self = false; EntitySelector.Sort sort = EntitySelector.Sort.ARBITRARY;
			switch (kind) {
				case 'p': limit = 1; sort = EntitySelector.Sort.NEAREST; break;
				case 'a': limit = Integer.MAX_VALUE; break;
				case 'r': limit = 1; sort = EntitySelector.Sort.RANDOM; break;
				case 's': limit = 1; entities = true; self = true; break;
				case 'e': limit = Integer.MAX_VALUE; entities = true; break;
				default: reader.setCursor(start); throw UNKNOWN.createWithContext(reader);
			}
			String name = null; ResourceLocation type = null; double min = 0, max = Double.MAX_VALUE;
			if (reader.canRead() && reader.peek() == '[') {
				reader.skip();
				reader.skipWhitespace();
				while (reader.canRead() && reader.peek() != ']') {
					String key = reader.readUnquotedString();
					reader.skipWhitespace(); reader.expect('='); reader.skipWhitespace();
					switch (key) {
						case "name": name = reader.readString(); break;
						case "type": type = new ResourceLocation(readToken()); break;
						case "limit": limit = reader.readInt(); break;
						// Here an unknown sort value, or an unparsable distance, throws
						// Enum.valueOf's IllegalArgumentException or Double.parseDouble's
						// NumberFormatException. In Minecraft, such input gives a command syntax
						// error instead.
						case "sort": sort = EntitySelector.Sort.valueOf(reader.readUnquotedString().toUpperCase(java.util.Locale.ROOT)); break;
						case "distance": {
							String r = readToken();
							int dots = r.indexOf("..");
							if (dots < 0) { min = max = Double.parseDouble(r); }
							else {
								if (dots > 0) min = Double.parseDouble(r.substring(0, dots));
								if (dots + 2 < r.length()) max = Double.parseDouble(r.substring(dots + 2));
							}
							break;
						}
						// This stub reads only name, type, limit, sort and distance, and rejects
						// any other key. Minecraft also takes options such as x, y, z, dx, level,
						// team, tag, scores and nbt.
						default: throw UNKNOWN.createWithContext(reader);
					}
					reader.skipWhitespace();
					if (reader.canRead() && reader.peek() == ',') { reader.skip(); reader.skipWhitespace(); }
				}
				reader.expect(']');
			}
			return new EntitySelector(limit, entities, self, sort, name, null, type, min, max);
		}
		String token = readToken();
		if (token.isEmpty()) { reader.setCursor(start); throw INVALID.createWithContext(reader); }
		try {
			UUID id = UUID.fromString(token);
			return new EntitySelector(1, true, false, EntitySelector.Sort.ARBITRARY, null, id, null, 0, Double.MAX_VALUE);
		} catch (IllegalArgumentException e) {
			if (token.length() > 16) { reader.setCursor(start); throw INVALID.createWithContext(reader); }
			return new EntitySelector(1, false, false, EntitySelector.Sort.ARBITRARY, token, null, null, 0, Double.MAX_VALUE);
		}
	}

	private String readToken() {
		int s = reader.getCursor();
		while (reader.canRead() && reader.peek() != ' ' && reader.peek() != ',' && reader.peek() != ']') reader.skip();
		return reader.getString().substring(s, reader.getCursor());
	}
}

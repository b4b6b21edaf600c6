// Stand-in for Forge (host, not rebuilt): net.minecraftforge.event.CommandEvent, only the members the mod calls.
package net.minecraftforge.event;

import com.mojang.brigadier.ParseResults;
import net.minecraft.command.CommandSource;
import net.minecraftforge.eventbus.api.Cancelable;
import net.minecraftforge.eventbus.api.Event;

@Cancelable
public class CommandEvent extends Event {
	private ParseResults<CommandSource> parse;

	public CommandEvent(ParseResults<CommandSource> parse) {
		this.parse = parse;
	}

	public ParseResults<CommandSource> getParseResults() {
		return parse;
	}

	public void setParseResults(ParseResults<CommandSource> parse) {
		this.parse = parse;
	}
}

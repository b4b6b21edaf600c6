// Stand-in for Mojang library (small working replacement): com.mojang.brigadier.context.CommandContext, only the members the mod calls.
package com.mojang.brigadier.context;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.RedirectModifier;
import com.mojang.brigadier.tree.CommandNode;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** What a command runs with: its source, the parsed arguments by name and the matched nodes. */
public class CommandContext<S> {
	private static final Map<Class<?>, Class<?>> WRAPPERS = new HashMap<>();

	static {
		WRAPPERS.put(boolean.class, Boolean.class);
		WRAPPERS.put(byte.class, Byte.class);
		WRAPPERS.put(short.class, Short.class);
		WRAPPERS.put(char.class, Character.class);
		WRAPPERS.put(int.class, Integer.class);
		WRAPPERS.put(long.class, Long.class);
		WRAPPERS.put(float.class, Float.class);
		WRAPPERS.put(double.class, Double.class);
	}

	private final S source;
	private final String input;
	private final Map<String, ParsedArgument<S, ?>> arguments;
	private final Command<S> command;
	private final CommandNode<S> rootNode;
	private final List<ParsedCommandNode<S>> nodes;
	private final StringRange range;
	private final CommandContext<S> child;
	private final RedirectModifier<S> modifier;
	private final boolean forks;

	public CommandContext(S source, String input, Map<String, ParsedArgument<S, ?>> arguments, Command<S> command,
			CommandNode<S> rootNode, List<ParsedCommandNode<S>> nodes, StringRange range, CommandContext<S> child,
			RedirectModifier<S> modifier, boolean forks) {
		this.source = source;
		this.input = input;
		this.arguments = arguments;
		this.command = command;
		this.rootNode = rootNode;
		this.nodes = nodes;
		this.range = range;
		this.child = child;
		this.modifier = modifier;
		this.forks = forks;
	}

	/** The same context run for another source. */
	public CommandContext<S> copyFor(S source) {
		if (this.source == source) return this;
		return new CommandContext<>(source, input, arguments, command, rootNode, nodes, range, child, modifier, forks);
	}

	public CommandContext<S> getChild() {
		return child;
	}

	public CommandContext<S> getLastChild() {
		CommandContext<S> last = this;
		while (last.child != null) last = last.child;
		return last;
	}

	public Command<S> getCommand() {
		return command;
	}

	public S getSource() {
		return source;
	}

	/** The value parsed for the argument called name; IllegalArgumentException if absent or of another type. */
	@SuppressWarnings("unchecked")
	public <V> V getArgument(String name, Class<V> clazz) {
		ParsedArgument<S, ?> argument = arguments.get(name);
		if (argument == null) throw new IllegalArgumentException("No such argument '" + name + "' exists on this command");
		Object result = argument.getResult();
		Class<?> wanted = WRAPPERS.getOrDefault(clazz, clazz);
		// A null result passes this check and is returned as null, unlike the library, which calls
		// getClass() on the result and so throws NullPointerException for a null value.
		if (result != null && !wanted.isInstance(result))
			throw new IllegalArgumentException("Argument '" + name + "' is defined as " + result.getClass().getSimpleName() + ", not " + clazz);
		return (V) result;
	}

	public RedirectModifier<S> getRedirectModifier() {
		return modifier;
	}

	public StringRange getRange() {
		return range;
	}

	public String getInput() {
		return input;
	}

	public CommandNode<S> getRootNode() {
		return rootNode;
	}

	public List<ParsedCommandNode<S>> getNodes() {
		return nodes;
	}

	public boolean hasNodes() {
		return !nodes.isEmpty();
	}

	public boolean isForked() {
		return forks;
	}
}

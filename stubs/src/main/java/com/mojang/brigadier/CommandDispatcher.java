// Stand-in for Mojang library (small working replacement): com.mojang.brigadier.CommandDispatcher, only the members the mod calls.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.context.CommandContextBuilder;
import com.mojang.brigadier.context.SuggestionContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

/**
 * Holds the command tree, parses a line against it (one space between words, a node only where
 * its requirement lets the source use it) and runs the command the line reaches.
 */
public class CommandDispatcher<S> {
	public static final String ARGUMENT_SEPARATOR = " ";
	public static final char ARGUMENT_SEPARATOR_CHAR = ' ';
	private final RootCommandNode<S> root;

	public CommandDispatcher(RootCommandNode<S> root) {
		this.root = root;
	}

	public CommandDispatcher() {
		this(new RootCommandNode<>());
	}

	/** Adds the command under the root (merging with one of the same name) and returns its node in the tree. */
	@SuppressWarnings("unchecked")
	public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
		LiteralCommandNode<S> node = command.build();
		root.addChild(node);
		CommandNode<S> inTree = root.getChild(node.getName());
		return inTree instanceof LiteralCommandNode ? (LiteralCommandNode<S>) inTree : node;
	}

	public RootCommandNode<S> getRoot() {
		return root;
	}

	public int execute(String input, S source) throws CommandSyntaxException {
		return execute(new StringReader(input), source);
	}

	public int execute(StringReader input, S source) throws CommandSyntaxException {
		return execute(parse(input, source));
	}

	/**
	 * Runs a parsed line. Input left over, or a line that stops before a node with a command,
	 * throws. The result is the command's, summed over redirect sources; after a fork it is the
	 * number of sources the command succeeded for, and failures of single sources are skipped.
	 */
	public int execute(ParseResults<S> parse) throws CommandSyntaxException {
		StringReader reader = parse.getReader();
		if (reader.canRead()) {
			if (parse.getExceptions().size() == 1) throw parse.getExceptions().values().iterator().next();
			if (parse.getContext().getRange().isEmpty())
				throw CommandSyntaxException.BUILT_IN_EXCEPTIONS.dispatcherUnknownCommand().createWithContext(reader);
			throw CommandSyntaxException.BUILT_IN_EXCEPTIONS.dispatcherUnknownArgument().createWithContext(reader);
		}
		CommandContext<S> context = parse.getContext().build(reader.getString());
		if (context.getLastChild().getCommand() == null)
			throw CommandSyntaxException.BUILT_IN_EXCEPTIONS.dispatcherUnknownCommand().createWithContext(reader);
		Tally tally = new Tally();
		run(context, false, tally);
		return tally.forked ? tally.successes : tally.result;
	}

	private static final class Tally {
		int result;
		int successes;
		boolean forked;
	}

	private void run(CommandContext<S> context, boolean forked, Tally tally) throws CommandSyntaxException {
		CommandContext<S> child = context.getChild();
		if (child == null) {
			try {
				tally.result += context.getCommand().run(context);
				tally.successes++;
			} catch (CommandSyntaxException e) {
				if (!forked) throw e;
			}
			return;
		}
		boolean nowForked = forked || context.isForked();
		tally.forked |= nowForked;
		RedirectModifier<S> modifier = context.getRedirectModifier();
		Collection<S> sources;
		try {
			sources = modifier == null ? Collections.singletonList(context.getSource()) : modifier.apply(context);
		} catch (CommandSyntaxException e) {
			if (!nowForked) throw e;
			return;
		}
		for (S source : sources) run(child.copyFor(source), nowForked, tally);
	}

	public ParseResults<S> parse(String command, S source) {
		return parse(new StringReader(command), source);
	}

	/** Parses from the reader's cursor on; never throws, the failures are kept in the result. */
	public ParseResults<S> parse(StringReader command, S source) {
		return parseNodes(root, command, new CommandContextBuilder<>(this, source, root, command.getCursor()));
	}

	/**
	 * Tries every child of node that could match here; each that parses goes on into its own
	 * children (or its redirect target) after one separator. Of the branches that parsed, the one
	 * reading all input wins, then the one without errors, then the one that got furthest, then the
	 * first. If none parsed, the node's own context is returned with each child's error.
	 */
	private ParseResults<S> parseNodes(CommandNode<S> node, StringReader original, CommandContextBuilder<S> contextSoFar) {
		S source = contextSoFar.getSource();
		Map<CommandNode<S>, CommandSyntaxException> errors = new LinkedHashMap<>();
		ParseResults<S> best = null;
		for (CommandNode<S> child : node.getRelevantNodes(original)) {
			if (!child.canUse(source)) continue;
			CommandContextBuilder<S> context = contextSoFar.copy();
			StringReader reader = new StringReader(original);
			try {
				child.parse(reader, context);
				if (reader.canRead() && reader.peek() != ARGUMENT_SEPARATOR_CHAR)
					throw CommandSyntaxException.BUILT_IN_EXCEPTIONS.dispatcherExpectedArgumentSeparator().createWithContext(reader);
			} catch (CommandSyntaxException e) {
				errors.put(child, e);
				continue;
			}
			context.withCommand(child.getCommand());
			CommandNode<S> redirect = child.getRedirect();
			ParseResults<S> candidate;
			if (reader.canRead(redirect == null ? 2 : 1)) {
				reader.skip();
				if (redirect != null) {
					ParseResults<S> inner = parseNodes(redirect, reader, new CommandContextBuilder<>(this, source, redirect, reader.getCursor()));
					context.withChild(inner.getContext());
					candidate = new ParseResults<>(context, inner.getReader(), inner.getExceptions());
				} else {
					candidate = parseNodes(child, reader, context);
				}
			} else {
				candidate = new ParseResults<>(context, reader, Collections.emptyMap());
			}
			if (best == null || better(candidate, best)) best = candidate;
		}
		return best != null ? best : new ParseResults<>(contextSoFar, original, errors);
	}

	private boolean better(ParseResults<S> a, ParseResults<S> b) {
		boolean aDone = !a.getReader().canRead(), bDone = !b.getReader().canRead();
		if (aDone != bDone) return aDone;
		boolean aClean = a.getExceptions().isEmpty(), bClean = b.getExceptions().isEmpty();
		if (aClean != bClean) return aClean;
		return a.getReader().getCursor() > b.getReader().getCursor();
	}

	public CompletableFuture<Suggestions> getCompletionSuggestions(ParseResults<S> parse) {
		return getCompletionSuggestions(parse, parse.getReader().getTotalLength());
	}

	/**
	 * Completions for the text before cursor: each usable child of the node in front of the word
	 * being typed lists what fits from where that word starts.
	 */
	public CompletableFuture<Suggestions> getCompletionSuggestions(ParseResults<S> parse, int cursor) {
		CommandContextBuilder<S> context = parse.getContext();
		SuggestionContext<S> at = context.findSuggestionContext(cursor);
		int start = Math.min(at.startPos, cursor);
		String full = parse.getReader().getString();
		String truncated = full.substring(0, cursor);
		String lower = truncated.toLowerCase(Locale.ROOT);
		CommandContext<S> built = context.build(truncated);
		S source = context.getLastChild().getSource();
		List<CompletableFuture<Suggestions>> futures = new ArrayList<>();
		for (CommandNode<S> child : at.parent.getChildren()) {
			if (!child.canUse(source)) continue;
			CompletableFuture<Suggestions> future;
			try {
				future = child.listSuggestions(built, new SuggestionsBuilder(truncated, lower, start));
			} catch (CommandSyntaxException e) {
				future = Suggestions.empty();
			}
			futures.add(future);
		}
		return CompletableFuture.allOf(futures.toArray(new CompletableFuture<?>[0])).thenApply(done -> {
			List<Suggestions> all = new ArrayList<>();
			for (CompletableFuture<Suggestions> future : futures) all.add(future.join());
			return Suggestions.merge(full, all);
		});
	}
}

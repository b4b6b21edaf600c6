// Stand-in for Forge (host, not rebuilt): net.minecraftforge.common.util.LazyOptional, only the members the mod calls.
package net.minecraftforge.common.util;

import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Supplier;

// Holds a capability instance made on first use by its supplier; empty once invalidated.
public class LazyOptional<T> {
	/**
	 * getValue below re-runs a supplier that returned null on each call, where Forge's
	 * LazyOptional throws IllegalStateException.
	 */
	private static final LazyOptional<Void> EMPTY = new LazyOptional<>(null);
	private final Supplier<T> supplier;
	private T resolved;
	private boolean isValid = true;

	private LazyOptional(Supplier<T> supplier) {
		this.supplier = supplier;
	}

	@SuppressWarnings("unchecked")
	public static <T> LazyOptional<T> empty() {
		return (LazyOptional<T>) EMPTY;
	}

	public static <T> LazyOptional<T> of(Supplier<T> supplier) {
		return supplier == null ? empty() : new LazyOptional<>(supplier);
	}

	private T getValue() {
		if (!isValid || supplier == null)
			return null;
		if (resolved == null)
			resolved = supplier.get();
		return resolved;
	}

	public boolean isPresent() {
		// Forge's isPresent only checks validity and a supplier without running it; this stub
		// resolves it.
		return getValue() != null;
	}

	public void ifPresent(Consumer<? super T> consumer) {
		T value = getValue();
		if (value != null)
			consumer.accept(value);
	}

	public T orElse(T other) {
		T value = getValue();
		return value != null ? value : other;
	}

	public Optional<T> resolve() {
		return Optional.ofNullable(getValue());
	}

	@SuppressWarnings("unchecked")
	public <X> LazyOptional<X> cast() {
		return (LazyOptional<X>) this;
	}

	public void invalidate() {
		isValid = false;
	}
}

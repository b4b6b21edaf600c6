// Stand-in for Forge (host, not rebuilt): net.minecraftforge.common.ForgeConfigSpec, only the members the mod calls.
package net.minecraftforge.common;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Predicate;
import org.apache.commons.lang3.tuple.Pair;

// A config spec: the values defined by a Builder, each under its dotted path, with defaults, ranges and comments.
public class ForgeConfigSpec {
	private final Map<List<String>, ConfigValue<?>> values;
	private final Map<List<String>, String> comments;

	private ForgeConfigSpec(Map<List<String>, ConfigValue<?>> values, Map<List<String>, String> comments) {
		this.values = Collections.unmodifiableMap(values);
		this.comments = Collections.unmodifiableMap(comments);
	}

	public Map<List<String>, ConfigValue<?>> getValues() {
		return values;
	}

	public String getComment(List<String> path) {
		return comments.get(path);
	}

	public static class Builder {
		private final Map<List<String>, ConfigValue<?>> values = new LinkedHashMap<>();
		private final Map<List<String>, String> comments = new LinkedHashMap<>();
		private final List<String> currentPath = new ArrayList<>();
		private String comment;

		private List<String> path(String name) {
			List<String> p = new ArrayList<>(currentPath);
			for (String part : name.split("\\."))
				p.add(part);
			return Collections.unmodifiableList(p);
		}

		private <V extends ConfigValue<?>> V add(V value) {
			values.put(value.path, value);
			if (comment != null)
				comments.put(value.path, comment);
			value.comment = comment;
			comment = null;
			return value;
		}

		public Builder comment(String comment) {
			this.comment = comment;
			return this;
		}

		public Builder comment(String... comment) {
			this.comment = String.join("\n", comment);
			return this;
		}

		public Builder push(String path) {
			List<String> p = path(path);
			if (comment != null)
				comments.put(p, comment);
			comment = null;
			currentPath.clear();
			currentPath.addAll(p);
			return this;
		}

		public Builder pop() {
			return pop(1);
		}

		public Builder pop(int count) {
			if (count > currentPath.size())
				throw new IllegalArgumentException("Attempted to pop " + count + " elements when we only had: " + currentPath);
			for (int i = 0; i < count; i++)
				currentPath.remove(currentPath.size() - 1);
			return this;
		}

		public <T> ConfigValue<T> define(String path, T defaultValue) {
			// With no validator, test accepts any value here, null included. Forge's two-argument
			// define instead checks that the value is not null and is of the default's class.
			return add(new ConfigValue<>(path(path), defaultValue, null));
		}

		public <T> ConfigValue<T> define(String path, T defaultValue, Predicate<Object> validator) {
			return add(new ConfigValue<>(path(path), defaultValue, validator));
		}

		public BooleanValue define(String path, boolean defaultValue) {
			return add(new BooleanValue(path(path), defaultValue));
		}

		public IntValue defineInRange(String path, int defaultValue, int min, int max) {
			return add(new IntValue(path(path), defaultValue, min, max));
		}

		public LongValue defineInRange(String path, long defaultValue, long min, long max) {
			return add(new LongValue(path(path), defaultValue, min, max));
		}

		public DoubleValue defineInRange(String path, double defaultValue, double min, double max) {
			return add(new DoubleValue(path(path), defaultValue, min, max));
		}

		public <V extends Enum<V>> EnumValue<V> defineEnum(String path, V defaultValue) {
			return add(new EnumValue<>(path(path), defaultValue));
		}

		public ForgeConfigSpec build() {
			ForgeConfigSpec spec = new ForgeConfigSpec(new LinkedHashMap<>(values), new LinkedHashMap<>(comments));
			for (ConfigValue<?> v : values.values())
				v.spec = spec;
			return spec;
		}

		public <T> Pair<T, ForgeConfigSpec> configure(Function<Builder, T> consumer) {
			T o = consumer.apply(this);
			return Pair.of(o, build());
		}
	}

	// One config entry: get() answers the value set last, or the default while none was set.
	public static class ConfigValue<T> {
		final List<String> path;
		private final T defaultValue;
		private final Predicate<Object> validator;
		ForgeConfigSpec spec;
		String comment;
		private T value;
		private boolean set;

		ConfigValue(List<String> path, T defaultValue, Predicate<Object> validator) {
			this.path = path;
			this.defaultValue = defaultValue;
			this.validator = validator;
		}

		public List<String> getPath() {
			return path;
		}

		/**
		 * This answers the default or the set value even before build() has run. Forge's get fails
		 * when its spec has not been built yet.
		 */
		public T get() {
			return set ? value : defaultValue;
		}

		public T getDefault() {
			return defaultValue;
		}

		public String getComment() {
			return comment;
		}

		// Whether a value read from a config file would be kept (else the default replaces it).
		public boolean test(Object candidate) {
			return validator == null || validator.test(candidate);
		}

		public void set(T value) {
			this.value = value;
			this.set = true;
		}

		// Saving writes the config file; the stand-in keeps the value in memory only.
		public void save() {
		}

		public ForgeConfigSpec getSpec() {
			return spec;
		}
	}

	public static class BooleanValue extends ConfigValue<Boolean> {
		BooleanValue(List<String> path, boolean defaultValue) {
			super(path, defaultValue, o -> o instanceof Boolean);
		}
	}

	public static class IntValue extends ConfigValue<Integer> {
		private final int min, max;

		IntValue(List<String> path, int defaultValue, int min, int max) {
			super(path, defaultValue, o -> o instanceof Number && ((Number) o).intValue() >= min && ((Number) o).intValue() <= max);
			this.min = min;
			this.max = max;
		}

		public int getMin() {
			return min;
		}

		public int getMax() {
			return max;
		}
	}

	public static class LongValue extends ConfigValue<Long> {
		private final long min, max;

		LongValue(List<String> path, long defaultValue, long min, long max) {
			super(path, defaultValue, o -> o instanceof Number && ((Number) o).longValue() >= min && ((Number) o).longValue() <= max);
			this.min = min;
			this.max = max;
		}

		public long getMin() {
			return min;
		}

		public long getMax() {
			return max;
		}
	}

	public static class DoubleValue extends ConfigValue<Double> {
		private final double min, max;

		DoubleValue(List<String> path, double defaultValue, double min, double max) {
			super(path, defaultValue, o -> o instanceof Number && ((Number) o).doubleValue() >= min && ((Number) o).doubleValue() <= max);
			this.min = min;
			this.max = max;
		}

		public double getMin() {
			return min;
		}

		public double getMax() {
			return max;
		}
	}

	public static class EnumValue<T extends Enum<T>> extends ConfigValue<T> {
		EnumValue(List<String> path, T defaultValue) {
			super(path, defaultValue, o -> o != null && defaultValue.getDeclaringClass().isInstance(o));
		}
	}
}

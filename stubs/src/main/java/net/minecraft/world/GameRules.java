// Stand-in for Minecraft (host, not rebuilt): net.minecraft.world.GameRules, only the members the mod calls.
package net.minecraft.world;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;
import net.minecraft.server.MinecraftServer;

/** Boolean game rules by key; each GameRules holds its own values, made from the registered defaults. */
public class GameRules {
	private static final Map<RuleKey<?>, RuleType<?>> RULES = new LinkedHashMap<>();
	public static final RuleKey<BooleanValue> field_223600_c = func_234903_a_("keepInventory", Category.PLAYER, BooleanValue.func_223571_a(false));
	public static final RuleKey<BooleanValue> field_223606_i = func_234903_a_("naturalRegeneration", Category.PLAYER, BooleanValue.func_223571_a(true));

	private final Map<RuleKey<?>, Object> values = new LinkedHashMap<>();

	public GameRules() { RULES.forEach((k, t) -> values.put(k, t.factory.get())); }

	private static <T> RuleKey<T> func_234903_a_(String name, Category category, RuleType<T> type) {
		RuleKey<T> key = new RuleKey<>(name, category);
		if (RULES.putIfAbsent(key, type) != null) throw new IllegalStateException("Duplicate game rule registration for " + name);
		return key;
	}

	@SuppressWarnings("unchecked")
	public <T> T func_223585_a(RuleKey<T> key) {
		return (T) values.computeIfAbsent(key, k -> { RuleType<?> t = RULES.get(k); return t == null ? null : t.factory.get(); });
	}
	/**
	 * A rule with no value reads as false here, while the host's getBoolean reads the value
	 * without a null check.
	 */
	public boolean func_223586_b(RuleKey<BooleanValue> key) { BooleanValue v = func_223585_a(key); return v != null && v.func_223572_a(); }

	public static final class RuleKey<T> {
		private final String name;
		private final Category category;
		RuleKey(String name, Category category) { this.name = name; this.category = category; }
		@Override public boolean equals(Object o) { return o instanceof RuleKey && ((RuleKey<?>) o).name.equals(name); }
		@Override public int hashCode() { return name.hashCode(); }
		@Override public String toString() { return name; }
	}

	public static class RuleType<T> {
		final Supplier<T> factory;
		RuleType(Supplier<T> factory) { this.factory = factory; }
	}

	public static class BooleanValue {
		private boolean value;
		BooleanValue(boolean value) { this.value = value; }
		private static RuleType<BooleanValue> func_223571_a(boolean def) { return new RuleType<>(() -> new BooleanValue(def)); }
		public boolean func_223572_a() { return value; }
		/**
		 * The server is ignored and no change callback runs, while the host's set also notifies
		 * the rule's listener with that server.
		 */
		public void func_223570_a(boolean value, MinecraftServer server) { this.value = value; }
		@Override public String toString() { return Boolean.toString(value); }
	}

	public enum Category { PLAYER, UPDATES, CHAT, DROPS, MISC, MOBS, SPAWNING }
}

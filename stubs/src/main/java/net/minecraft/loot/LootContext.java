// Stand-in for Minecraft (host, not rebuilt): net.minecraft.loot.LootContext, only the members the mod calls.
package net.minecraft.loot;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;

public class LootContext {
	private final Map<LootParameter<?>, Object> parameters;
	private final Random random;
	private final float luck;

	private LootContext(Map<LootParameter<?>, Object> parameters, Random random, float luck) { this.parameters = parameters; this.random = random; this.luck = luck; }
	@SuppressWarnings("unchecked") public <T> T func_216031_c(LootParameter<T> parameter) { return (T) parameters.get(parameter); }
	public Random func_216032_b() { return random; }

	/**
	 * This Builder has no methods and the constructor is private, so no context can be built here,
	 * unlike Minecraft.
	 */
	public static class Builder {
		private final Map<LootParameter<?>, Object> parameters = new HashMap<>();
		private Random random = new Random();
		private float luck;

	}
}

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
	public boolean func_216033_a(LootParameter<?> parameter) { return parameters.containsKey(parameter); }
	public Random func_216032_b() { return random; }
	public float func_186491_f() { return luck; }

	public static class Builder {
		private final Map<LootParameter<?>, Object> parameters = new HashMap<>();
		private Random random = new Random();
		private float luck;

		public <T> Builder func_216015_a(LootParameter<T> parameter, T value) { parameters.put(parameter, value); return this; }
		public Builder func_216023_a(Random random) { this.random = random; return this; }
		public Builder func_186469_a(float luck) { this.luck = luck; return this; }
		public LootContext func_216022_a() { return new LootContext(parameters, random, luck); }
	}
}

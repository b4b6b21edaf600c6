// Stand-in for Minecraft (host, not rebuilt): net.minecraft.item.Food, only the members the mod calls.
package net.minecraft.item;

/**
 * Unlike the game's Food, this stub holds no status effects, and its builder can never set meat or
 * fast eating.
 */
public class Food {
	private final int value;
	private final float saturation;
	private final boolean meat, canEatWhenFull, fastToEat;

	private Food(int value, float saturation, boolean meat, boolean canEatWhenFull, boolean fastToEat) {
		this.value = value; this.saturation = saturation; this.meat = meat; this.canEatWhenFull = canEatWhenFull; this.fastToEat = fastToEat;
	}
	public int func_221466_a() { return value; }
	public float func_221469_b() { return saturation; }

	public static class Builder {
		private int value;
		private float saturation;
		private boolean meat, canEatWhenFull, fastToEat;

		public Builder func_221456_a(int value) { this.value = value; return this; }
		public Builder func_221454_a(float saturation) { this.saturation = saturation; return this; }
		public Builder func_221455_b() { this.canEatWhenFull = true; return this; }
		public Food func_221453_d() { return new Food(value, saturation, meat, canEatWhenFull, fastToEat); }
	}
}

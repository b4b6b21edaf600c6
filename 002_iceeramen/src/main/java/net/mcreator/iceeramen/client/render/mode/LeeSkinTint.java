/*
 * Tracks a fading skin-tint level for players while their Gate of Life visual is on. begin()
 * stores the level of the entity about to be drawn in a shared static field. channel() scales
 * colour values by it, and end() resets it to 0. Calls must therefore wrap each entity's draw in
 * that order, or tint leaks onto the next entity.
 */
package net.mcreator.iceeramen.client.render.mode;

import java.util.Map;
import java.util.WeakHashMap;

import javax.annotation.Nullable;

import net.mcreator.iceeramen.systems.jutsu.LeeClanMath;
import net.mcreator.iceeramen.systems.jutsu.LeeEightGatesSystem;
import net.minecraft.entity.Entity;
import net.minecraft.entity.player.PlayerEntity;
import net.minecraft.util.Util;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public final class LeeSkinTint {
	/**
	 * Weak keys let unloaded entities drop out. state[0] is the level and state[1] is the last
	 * time reading, stored as a float.
	 */
	private static final Map<Entity, float[]> LEVELS = new WeakHashMap<>();
	private static float currentLevel;

	private LeeSkinTint() {
	}

	public static void begin(@Nullable Entity entity) {
		currentLevel = level(entity);
	}

	public static void end() {
		currentLevel = 0.0F;
	}

	/**
	 * A level of 0 or below returns the value unchanged.
	 */
	public static float channel(int channel, float value) {
		return currentLevel <= 0.0F
				? value
				: value * LeeClanMath.skinTintFactor(channel, currentLevel);
	}

	public static float currentLevel() {
		return currentLevel;
	}

	/**
	 * An entry is created only once the visual turns on. Elapsed is the gap between readings
	 * divided by 50, so readings 1000 and 1100 give 2. A reading that wrapped below the stored one
	 * counts as 0. The entry is removed once the visual is off and the level has reached 0.
	 */
	private static float level(@Nullable Entity entity) {
		if (!(entity instanceof PlayerEntity)) {
			return 0.0F;
		}
		boolean on = LeeEightGatesSystem.isGateOfLifeVisible(entity);
		float[] state = LEVELS.get(entity);
		if (state == null) {
			if (!on) {
				return 0.0F;
			}
			state = new float[]{0.0F, Util.func_211177_b() % 1_000_000L};
			LEVELS.put(entity, state);
		}
		float now = Util.func_211177_b() % 1_000_000L;
		float elapsed = now >= state[1] ? (now - state[1]) / 50.0F : 0.0F;
		state[1] = now;
		state[0] = LeeClanMath.fadeSkinTint(state[0], on, elapsed);
		if (!on && state[0] <= 0.0F) {
			LEVELS.remove(entity);
		}
		return state[0];
	}
}

/*
 * Each client tick, eases a blend value from 0 to 1 and back, rising while the player stands
 * inside a fixed rectangular district of one dimension and the tracked clan mission is
 * "iceeramen:itachi_night_of_tragedy", and falling otherwise. adjustCelestialAngle then mixes the
 * real sky angle with the angle at a fixed night time by that blend, so the district looks like
 * night. The blend is tied to one client world and is reset to zero when the world changes,
 * disappears or is unloaded.
 */
package net.mcreator.iceeramen.client.render.mission;

import net.mcreator.iceeramen.systems.progression.IceeMenuClientState;
import net.minecraft.client.Minecraft;
import net.minecraft.client.world.ClientWorld;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.world.World;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.world.WorldEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "iceeramen", value = Dist.CLIENT)
public final class ItachiNightMissionClientAppearance {
	/**
	 * District bounds include the minimum and exclude the maximum, so the area is 74 blocks along
	 * x and 152 along z.
	 */
	static final double DISTRICT_MIN_X = -1337.0D;
	static final double DISTRICT_MAX_X_EXCLUSIVE = -1263.0D;
	static final double DISTRICT_MIN_Z = -887.0D;
	static final double DISTRICT_MAX_Z_EXCLUSIVE = -735.0D;
	/**
	 * Blend change per tick, so a full fade from day to night, or back, takes 20 ticks.
	 */
	static final float NIGHT_FADE_STEP = 0.05F;
	private static final long PRESENTATION_NIGHT_TIME = 18000L;
	/**
	 * World whose sky the blend values apply to; adjustCelestialAngle ignores the blend for any
	 * other world.
	 */
	private static ClientWorld activeWorld = null;
	/**
	 * Blend from the tick before, kept so rendering can interpolate between ticks.
	 */
	private static float previousBlend = 0.0F;
	private static float currentBlend = 0.0F;

	private ItachiNightMissionClientAppearance() {
	}

	@SubscribeEvent
	public static void onClientTick(TickEvent.ClientTickEvent event) {
		// Only the END phase counts, so the blend moves once per tick and not twice.
		if (event.phase != TickEvent.Phase.END) {
			return;
		}
		Minecraft minecraft = Minecraft.func_71410_x();
		ClientWorld world = minecraft == null ? null : minecraft.field_71441_e;
		if (world == null || minecraft.field_71439_g == null) {
			clear();
			return;
		}
		// A new world starts from zero so a fade from the previous world does not carry over.
		if (activeWorld != world) {
			activeWorld = world;
			previousBlend = 0.0F;
			currentBlend = 0.0F;
		} else {
			previousBlend = currentBlend;
		}

		// Without a snapshot an empty compound has no tracked mission id, so the target is day.
		CompoundNBT missions = IceeMenuClientState.hasSnapshot() ? IceeMenuClientState.getClanMissions()
				: new CompoundNBT();
		boolean targetNight = World.field_234918_g_.equals(world.func_234923_W_())
				&& shouldAppearAsNight(missions, minecraft.field_71439_g.func_226277_ct_(),
						minecraft.field_71439_g.func_226281_cx_());
		currentBlend = advanceBlend(currentBlend, targetNight);
	}

	@SubscribeEvent
	public static void onWorldUnload(WorldEvent.Unload event) {
		if (event != null && event.getWorld() == activeWorld) {
			clear();
		}
	}

	/**
	 * With previousBlend 0.30, currentBlend 0.35 and partialTicks 0.5, renderBlend is 0.325; with
	 * no blend the real angle is only normalized into [0, 1).
	 */
	public static float adjustCelestialAngle(ClientWorld world, float actualAngle, float partialTicks) {
		if (world == null || world != activeWorld || currentBlend <= 0.0F) {
			return normalizeAngle(actualAngle);
		}
		// Interpolate between the last two tick values for smooth rendering
		float renderBlend = previousBlend + (currentBlend - previousBlend) * clamp01(partialTicks);
		float nightAngle = world.func_230315_m_().func_236032_b_(PRESENTATION_NIGHT_TIME);
		return blendCelestialAngle(actualAngle, nightAngle, renderBlend);
	}

	static boolean shouldAppearAsNight(CompoundNBT missions, double x, double z) {
		return missions != null
				&& "iceeramen:itachi_night_of_tragedy".equals(missions.func_74779_i("tracked_mission_id"))
				&& isInsideDistrict(x, z);
	}

	static boolean isInsideDistrict(double x, double z) {
		return x >= DISTRICT_MIN_X && x < DISTRICT_MAX_X_EXCLUSIVE && z >= DISTRICT_MIN_Z
				&& z < DISTRICT_MAX_Z_EXCLUSIVE;
	}

	/**
	 * The input is clamped first, and so is the result: 0.98 while active gives 1.03, returned as
	 * 1.0; 0.02 while inactive gives 0.0.
	 */
	static float advanceBlend(float blend, boolean active) {
		float next = clamp01(blend) + (active ? NIGHT_FADE_STEP : -NIGHT_FADE_STEP);
		return clamp01(next);
	}

	/**
	 * Example: actual 0.9 and night 0.1 give delta -0.8, wrapped to +0.2; at blend 0.5 the result
	 * is 1.0, normalized to 0.0, so the sky moves forward across the wrap point and never turns
	 * back the long way.
	 */
	static float blendCelestialAngle(float actualAngle, float nightAngle, float blend) {
		float actual = normalizeAngle(actualAngle);
		float target = normalizeAngle(nightAngle);
		float delta = target - actual;
		// Take the shorter way around the full sky cycle
		if (delta > 0.5F) {
			delta -= 1.0F;
		} else if (delta < -0.5F) {
			delta += 1.0F;
		}
		return normalizeAngle(actual + delta * clamp01(blend));
	}

	/**
	 * Java's % keeps the sign of the dividend, so -0.25 stays -0.25 and needs +1 to become 0.75.
	 */
	private static float normalizeAngle(float angle) {
		float normalized = angle % 1.0F;
		return normalized < 0.0F ? normalized + 1.0F : normalized;
	}

	private static float clamp01(float value) {
		return Math.max(0.0F, Math.min(1.0F, value));
	}

	private static void clear() {
		activeWorld = null;
		previousBlend = 0.0F;
		currentBlend = 0.0F;
	}
}

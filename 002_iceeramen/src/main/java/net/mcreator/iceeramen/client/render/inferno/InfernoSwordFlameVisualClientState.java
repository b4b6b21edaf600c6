package net.mcreator.iceeramen.client.render.inferno;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.world.ClientWorld;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Tracks short-lived one-shot effects from generic status visual packets.
 *
 * <p>The flame field itself is rendered by {@link InfernoSwordFlameRenderer}. This class only
 * starts a short hit burst when {@code inferno_black_flame_burn} begins.
 */
@OnlyIn(Dist.CLIENT)
public final class InfernoSwordFlameVisualClientState {
	/**
	 * The burst fades linearly over this window. For example, 140 ms after it starts the alpha is
	 * 1 - 140/280 = 0.5.
	 */
	private static final long HIT_BURST_MS = 280L;
	/**
	 * Maps an entity id to the time its burst started. An entry is removed when it is read after
	 * expiry, when the burn ends, or when the world changes.
	 */
	private static final Map<Integer, Long> HIT_BURSTS = new HashMap<>();

	private static ClientWorld activeWorld;

	private InfernoSwordFlameVisualClientState() {
	}

	public static void onStatusVisual(int entityId, String statusId, boolean active, int amplifier) {
		if ("inferno_sword_flame_control".equals(statusId) && !active) {
			// Flame control ended: drop any remaining client-side emission for this entity.
			InfernoSwordFlameRenderer.clearEntityEmission(entityId);
		}
		if ("inferno_black_flame_burn".equals(statusId)) {
			if (active) {
				// A repeated activation overwrites the start time, so the burst restarts at full
				// alpha.
				HIT_BURSTS.put(entityId, System.currentTimeMillis());
			} else {
				HIT_BURSTS.remove(entityId);
			}
		}
	}

	public static float getHitBurstAlpha(int entityId) {
		Long started = HIT_BURSTS.get(entityId);
		if (started == null) {
			return 0.0F;
		}
		long elapsed = System.currentTimeMillis() - started;
		// Expired entries are only dropped here. An entity that is never queried keeps its entry
		// until the burn ends or the world changes.
		if (elapsed >= HIT_BURST_MS) {
			HIT_BURSTS.remove(entityId);
			return 0.0F;
		}
		return 1.0F - elapsed / (float) HIT_BURST_MS;
	}

	public static void clientTick() {
		// Reset all client-side flame state whenever the client world changes.
		Minecraft minecraft = Minecraft.func_71410_x();
		ClientWorld world = minecraft == null ? null : minecraft.field_71441_e;
		// This is a reference comparison, so it also fires when the world becomes null.
		if (world != activeWorld) {
			activeWorld = world;
			HIT_BURSTS.clear();
			InfernoSwordFlameFirstPersonQueue.clear();
			InfernoSwordFlameRenderer.clearAll();
		}
		InfernoSwordFlameRenderer.clientTick();
	}

	public static void clearAll() {
		HIT_BURSTS.clear();
		InfernoSwordFlameFirstPersonQueue.clear();
		InfernoSwordFlameRenderer.clearAll();
	}

}

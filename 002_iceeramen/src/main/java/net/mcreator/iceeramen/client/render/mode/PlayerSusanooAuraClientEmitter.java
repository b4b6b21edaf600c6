/*
 * Emits at most one dust particle per player per interval, with position, color and size taken
 * from a PlayerSusanooVisualState snapshot. LAST_EMIT maps entity id to the tick of the last
 * emission and is kept at 256 entries by evicting the least recently accessed one. forget and
 * clearAll let callers drop entries.
 */
package net.mcreator.iceeramen.client.render.mode;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.entity.player.AbstractClientPlayerEntity;
import net.minecraft.client.settings.ParticleStatus;
import net.minecraft.particles.RedstoneParticleData;
import net.minecraft.util.math.MathHelper;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/** Frequency-limited aura particles driven by shared Susanoo visual state. */
@OnlyIn(Dist.CLIENT)
final class PlayerSusanooAuraClientEmitter {
	private static final int MAX_TRACKED = 256;
	/**
	 * Access order is on, so get and put move an entry to the end and the head is the least
	 * recently used.
	 */
	private static final Map<Integer, Long> LAST_EMIT = new LinkedHashMap<>(32, 0.75F, true);

	private PlayerSusanooAuraClientEmitter() {
	}

	static void observe(AbstractClientPlayerEntity player, PlayerSusanooVisualState.Snapshot snapshot) {
		Minecraft mc = Minecraft.func_71410_x();
		// MINIMAL particle settings turn this aura off entirely, and players more than 64 blocks
		// away get nothing.
		if (player == null || snapshot == null || mc == null || mc.field_71441_e == null
				|| mc.field_71439_g == null || mc.field_71474_y.field_74362_aa == ParticleStatus.MINIMAL
				|| mc.field_71439_g.func_70068_e(player) > 64D * 64D) {
			return;
		}
		long now = mc.field_71441_e.func_82737_E();
		// DECREASED emits every 4 ticks; other settings emit every 2.
		int interval = mc.field_71474_y.field_74362_aa == ParticleStatus.DECREASED ? 4 : 2;
		Long last = LAST_EMIT.get(player.func_145782_y());
		if (last != null && now - last < interval) {
			return;
		}
		LAST_EMIT.put(player.func_145782_y(), now);
		while (LAST_EMIT.size() > MAX_TRACKED) {
			Iterator<Integer> iterator = LAST_EMIT.keySet().iterator();
			if (!iterator.hasNext()) {
				break;
			}
			iterator.next();
			iterator.remove();
		}

		// Different bit fields drive each value: bits 16–31 the angle in [0, 2π], bits 32–39 a
		// radius of 1.05..2.55, and bits 40–47 a height of 0.08..2.38 above the feet.
		long mixed = snapshot.getVisualSeed() ^ now * 0x9E3779B97F4A7C15L;
		double angle = ((mixed >>> 16) & 0xFFFFL) / 65535D * Math.PI * 2D;
		double radius = 1.05D + ((mixed >>> 32) & 0xFFL) / 255D * 1.5D;
		double x = player.func_226277_ct_() + Math.cos(angle) * radius;
		double y = player.func_226278_cu_() + 0.08D + ((mixed >>> 40) & 0xFFL) / 255D * 2.3D;
		double z = player.func_226281_cx_() + Math.sin(angle) * radius;
		// Stage 0 gives 0.55 and stage 3 gives 0.91, while stage 4 would give 1.03 and is clamped
		// to 0.95.
		float scale = MathHelper.func_76131_a(0.55F + snapshot.getStage() * 0.12F, 0.55F, 0.95F);
		// Horizontal velocity points back toward the player's centre, with a small upward drift.
		mc.field_71441_e.func_195594_a(new RedstoneParticleData(
				snapshot.getColor().getRed(), snapshot.getColor().getGreen(), snapshot.getColor().getBlue(), scale),
				x, y, z, -Math.cos(angle) * 0.015D, 0.025D, -Math.sin(angle) * 0.015D);
	}

	static void forget(int entityId) {
		LAST_EMIT.remove(entityId);
	}

	static void clearAll() {
		LAST_EMIT.clear();
	}
}

/*
 * Keeps the local player inside each mirror shell that the server reports as holding them. Packets
 * add or drop entries keyed by mirror UUID. On each client tick of the local player, stale entries
 * are removed and the shell geometry's correction is applied to the player's position and motion.
 * All state resets when the player or world object changes.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.entity.player.ClientPlayerEntity;
import net.minecraft.entity.Entity;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "iceeramen", value = Dist.CLIENT)
public final class DemonicIceMirrorsClientContainment {
	private static final Map<UUID, Entry> ACTIVE = new LinkedHashMap<UUID, Entry>();
	private static ClientPlayerEntity currentPlayer;
	private static Object currentWorld;
	private static int ticks;

	private DemonicIceMirrorsClientContainment() {
	}

	static void accept(DemonicIceMirrorsControlNetwork.ContainmentPacket packet) {
		refreshSession();

		if (!packet.captured) {
			ACTIVE.remove(packet.uuid);
		} else if (currentPlayer != null) {
			Entry previous = ACTIVE.get(packet.uuid);
			// Each capture packet renews the entry for 40 ticks, so the entry lapses unless it is
			// resent, and it carries over whether the mirror entity has been seen.
			Entry entry = new Entry(packet, ticks + 40);
			entry.seenEntity = previous != null && previous.seenEntity;
			ACTIVE.put(packet.uuid, entry);
		}
	}

	private static void refreshSession() {
		Minecraft mc = Minecraft.func_71410_x();

		if (currentPlayer != mc.field_71439_g || currentWorld != mc.field_71441_e) {
			ACTIVE.clear();
			currentPlayer = mc.field_71439_g;
			currentWorld = mc.field_71441_e;
		}
	}

	@SubscribeEvent
	public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
		if (!event.player.field_70170_p.field_72995_K || event.phase != TickEvent.Phase.END) {
			return;
		}

		refreshSession();

		if (event.player != currentPlayer) {
			return;
		}

		ticks++;

		if (!currentPlayer.func_70089_S()) {
			ACTIVE.clear();
			return;
		}

		Iterator<Entry> it = ACTIVE.values().iterator();

		while (it.hasNext()) {
			Entry entry = it.next();
			Entity entity = currentPlayer.field_70170_p.func_73045_a(entry.packet.entityId);

			// A packet at tick 100 gives until = 140. If the entity is absent and has never been
			// seen, the entry is dropped after tick 110; if it was seen before, its absence drops
			// the entry at once. A UUID mismatch means the entity id now names a different entity.
			if (ticks >= entry.until || (entity == null && (entry.seenEntity || ticks > entry.until - 30))
					|| (entity != null && !entry.packet.uuid.equals(entity.func_110124_au()))
					|| (entity != null && !entity.func_70089_S())) {
				it.remove();
				continue;
			}

			if (entity != null) {
				entry.seenEntity = true;
			}

			Vector3d correction = DemonicIceMirrorShellGeometry
					.containmentCorrection(entry.packet.center, currentPlayer.func_174813_aQ());

			if (correction.func_189985_c() > 1.0E-10D) {
				// Entries are applied in turn, and moving the player updates the bounding box that
				// the next entry reads.
				Vector3d next = currentPlayer.func_213303_ch().func_178787_e(correction);
				currentPlayer.func_70107_b(next.field_72450_a, next.field_72448_b, next.field_72449_c);
				currentPlayer.func_213317_d(
						DemonicIceMirrorShellGeometry.containedMotion(currentPlayer.func_213322_ci(), correction));
				currentPlayer.field_70143_R = 0.0F;
			}
		}
	}

	private static final class Entry {
		final DemonicIceMirrorsControlNetwork.ContainmentPacket packet;
		final int until;
		boolean seenEntity;

		Entry(DemonicIceMirrorsControlNetwork.ContainmentPacket packet, int until) {
			this.packet = packet;
			this.until = until;
		}
	}
}

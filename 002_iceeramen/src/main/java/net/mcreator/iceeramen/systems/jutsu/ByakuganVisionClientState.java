/*
 * Holds the client's copy of the latest Byakugan snapshot: an active flag plus records keyed by
 * entity id in snapshot order. acceptSnapshot replaces all records at once and stamps them with an
 * expiry on a tick counter that onClientTick advances. Each read prunes expired entries first. All
 * state is static and is reset when the client has no player or world.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@OnlyIn(Dist.CLIENT)
@Mod.EventBusSubscriber(modid = "iceeramen", value = Dist.CLIENT)
public final class ByakuganVisionClientState {
	private static final Map<Integer, ClientRecord> TARGETS = new LinkedHashMap<>();

	private static boolean active;
	private static int clientTicks;

	private ByakuganVisionClientState() {}

	/**
	 * Example: a snapshot at clientTicks 100 gets expiresTick 112, and its records are pruned once
	 * the counter passes 112. A duplicate id overwrites the earlier record; a null list with
	 * active true leaves the flag set and the map empty.
	 */
	public static void acceptSnapshot(boolean active, List<ByakuganVisionNetwork.TargetRecord> targetRecords) {
		if (!active) {
			ByakuganVisionClientState.active = false;
			TARGETS.clear();
			return;
		}

		ByakuganVisionClientState.active = true;
		TARGETS.clear();
		// Records stay visible for a short window unless refreshed by the next snapshot
		int expiresTick = clientTicks + 12;
		if (targetRecords != null) {
			for (ByakuganVisionNetwork.TargetRecord target : targetRecords) {
				TARGETS.put(target.getEntityId(), new ClientRecord(target.getEntityId(), target.hasChakra(), target.getCurrentChakra(),
						target.getMaxChakra(), target.hasLineOfSight(), target.getThreatScore(), target.getLevel(), expiresTick));
			}
		}
	}

	/**
	 * Returns the map's live values view, not a copy.
	 */
	public static Collection<ClientRecord> getTargets() {
		pruneExpired();

		return TARGETS.values();
	}

	public static boolean isActive() {
		return active;
	}

	public static ClientRecord getTarget(int entityId) {
		pruneExpired();

		return TARGETS.get(entityId);
	}

	@SubscribeEvent
	public static void onClientTick(TickEvent.ClientTickEvent event) {
		if (event.phase != TickEvent.Phase.END) {
			return;
		}

		clientTicks++;
		Minecraft minecraft = Minecraft.func_71410_x();
		if (minecraft == null || minecraft.field_71439_g == null || minecraft.field_71441_e == null) {
			active = false;
			TARGETS.clear();
			return;
		}

		pruneExpired();
	}

	private static void pruneExpired() {
		TARGETS.entrySet().removeIf(entry -> entry.getValue().expiresTick < clientTicks);
	}

	public static final class ClientRecord {
		private final int entityId;
		private final boolean hasChakra;
		private final float currentChakra;
		private final float maxChakra;
		private final boolean lineOfSight;
		private final float threatScore;
		private final int level;
		private final int expiresTick;

		/**
		 * Floors chakra and level at 0 and limits threat to 0..1; only acceptSnapshot can call
		 * this private constructor.
		 */
		private ClientRecord(int entityId, boolean hasChakra, float currentChakra, float maxChakra, boolean lineOfSight, float threatScore,
				int level, int expiresTick) {
			this.entityId = entityId;
			this.hasChakra = hasChakra;
			this.currentChakra = Math.max(0.0F, currentChakra);
			this.maxChakra = Math.max(0.0F, maxChakra);
			this.lineOfSight = lineOfSight;
			this.threatScore = Math.max(0.0F, Math.min(1.0F, threatScore));
			this.level = Math.max(0, level);
			this.expiresTick = expiresTick;
		}

		public int getEntityId() {
			return entityId;
		}

		public boolean hasChakra() {
			return hasChakra;
		}

		public float getCurrentChakra() {
			return currentChakra;
		}

		public float getMaxChakra() {
			return maxChakra;
		}

		public boolean hasLineOfSight() {
			return lineOfSight;
		}

		public float getThreatScore() {
			return threatScore;
		}

		public int getLevel() {
			return level;
		}
	}
}

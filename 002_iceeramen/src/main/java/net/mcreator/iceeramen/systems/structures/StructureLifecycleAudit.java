/*
 * Writes one structured log line for each structure lifecycle event. Each line records the
 * structure, its dimension, the game tick, the logical side, whether its root block is loaded, and
 * the acting player with their game mode. record fills a fixed key=value template and picks the
 * log level from the event. recordFailure calls record with no actor, adds a class:message summary
 * of the failure to the detail, and then logs the stack trace separately. Missing values print as
 * none or unknown, so every key is present on every line.
 */
package net.mcreator.iceeramen.systems.structures;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.util.Direction;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.World;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class StructureLifecycleAudit {
	/**
	 * Named logger, so lifecycle lines can be filtered or given their own level.
	 */
	private static final Logger LOGGER = LogManager.getLogger("IceeRamen-StructureLifecycle");

	public enum Event {
		REGISTERED,
		CREATED,
		REGISTRATION_ROLLED_BACK,
		OWNERSHIP_CHANGED,
		CREATIVE_CLAIM_ENQUEUED,
		CREATIVE_CLAIM_VALIDATED,
		ROOT_REPLACED,
		ROOT_RESTORED,
		HIDDEN,
		CHUNK_UNLOADED,
		RECOVERY_RETIREMENT,
		RAID_DESTROYED,
		REMOVAL_QUEUED,
		CLEANUP_DEFERRED,
		CLEANUP_COMPLETED
	}

	private StructureLifecycleAudit() {
	}

	/**
	 * A null event logs nothing. With a null world, dimension, side and chunkLoaded print unknown
	 * and tick prints -1.
	 */
	public static void record(@Nullable World world, Event event, String reason,
			String structureType, @Nullable UUID structureId, @Nullable String subtype,
			@Nullable String owner, @Nullable BlockPos root, @Nullable Direction facing,
			@Nullable ServerPlayerEntity actor, @Nullable Boolean activeIndex,
			@Nullable Boolean cleanupQueued, @Nullable String detail) {
		if (event == null) {
			return;
		}
		String dimension = world == null ? "unknown" : String.valueOf(world.func_234923_W_().func_240901_a_());
		long tick = world == null ? -1L : world.func_82737_E();
		String side = world == null ? "unknown" : (world.field_72995_K ? "client" : "server");
		// chunkLoaded needs both a world and a root, otherwise it is unknown.
		String chunkLoaded = world == null || root == null
				? "unknown"
				: Boolean.toString(world.func_175667_e(root));
		String actorName = actor == null ? "none" : actor.func_146103_bH().getName();
		String actorId = actor == null ? "none" : actor.func_110124_au().toString();
		// Spectator is checked first, so an actor who passes both checks is reported as spectator.
		String actorMode = actor == null ? "none"
				: actor.func_175149_v() ? "spectator"
					: actor.func_184812_l_() ? "creative" : "non_creative";
		String message = "[structure-lifecycle] event={} reason={} type={} id={} subtype={} owner={} "
				+ "dimension={} root={} facing={} tick={} side={} chunkLoaded={} "
				+ "actor={} actorId={} actorMode={} activeIndex={} cleanupQueued={} detail={}";
		// The order must match the placeholders in message one for one, or values land under the
		// wrong keys.
		Object[] values = {
				event.name(), safe(reason), safe(structureType), value(structureId),
				safe(subtype), safe(owner), dimension, value(root), value(facing), tick,
				side, chunkLoaded, safe(actorName), actorId, actorMode,
				value(activeIndex), value(cleanupQueued), safe(detail)
		};
		// CHUNK_UNLOADED goes to debug, the six events listed in isDestructiveOrSuspicious go to
		// warn, and every other event goes to info.
		if (event == Event.CHUNK_UNLOADED) {
			LOGGER.debug(message, values);
		} else if (isDestructiveOrSuspicious(event)) {
			LOGGER.warn(message, values);
		} else {
			LOGGER.info(message, values);
		}
	}

	public static void recordFailure(@Nullable World world, Event event, String reason,
			String structureType, @Nullable UUID structureId, @Nullable String subtype,
			@Nullable String owner, @Nullable BlockPos root, @Nullable Direction facing,
			@Nullable Boolean activeIndex, @Nullable Boolean cleanupQueued,
			@Nullable String detail, Throwable failure) {
		// For example, a null detail with a null failure becomes "none failure=none".
		record(world, event, reason, structureType, structureId, subtype, owner, root,
				facing, null, activeIndex, cleanupQueued,
				safe(detail) + " failure=" + failureSummary(failure));
		// The Throwable is passed after the last placeholder argument, so Log4j prints its stack
		// trace with the line.
		if (failure != null) {
			LOGGER.warn("[structure-lifecycle] failureStack type={} id={} reason={}",
					safe(structureType), value(structureId), safe(reason), failure);
		}
	}

	private static boolean isDestructiveOrSuspicious(Event event) {
		return event == Event.ROOT_REPLACED
				|| event == Event.HIDDEN
				|| event == Event.RECOVERY_RETIREMENT
				|| event == Event.RAID_DESTROYED
				|| event == Event.REMOVAL_QUEUED
				|| event == Event.CLEANUP_DEFERRED;
	}

	/**
	 * Yields "none" for no failure, otherwise the class name and the cleaned message, for example
	 * "java.lang.IllegalStateException:none" when the message is null.
	 */
	private static String failureSummary(@Nullable Throwable failure) {
		if (failure == null) {
			return "none";
		}
		return failure.getClass().getName() + ":" + safe(failure.getMessage());
	}

	// Keeps each audit entry on a single log line
	private static String safe(@Nullable String value) {
		// Empty strings also print as none, so an empty field never leaves a key with nothing
		// after it.
		if (value == null || value.isEmpty()) {
			return "none";
		}
		return value.replace('\n', ' ').replace('\r', ' ');
	}

	/**
	 * Unlike safe, a null here prints unknown, and the value's text is not cleaned of line breaks.
	 */
	private static String value(@Nullable Object value) {
		return value == null ? "unknown" : String.valueOf(value);
	}
}

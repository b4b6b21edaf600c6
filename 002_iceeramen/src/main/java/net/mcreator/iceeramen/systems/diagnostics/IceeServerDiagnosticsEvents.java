/*
 * Wraps server ticks and four living-combat events in diagnostic spans. Each span opens at HIGHEST
 * priority and closes at LOWEST, so the measurement brackets the other listeners. Tick spans live
 * in a thread-local slot, and event spans in a thread-local identity map keyed by the event
 * object, which lets nested dispatches each close their own span. Every handler catches its own
 * failures and routes them to reportFailure, which logs only the first one.
 */
package net.mcreator.iceeramen.systems.diagnostics;

import java.util.IdentityHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import net.mcreator.iceeramen.IceeramenMod;
import net.minecraft.entity.LivingEntity;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.server.ServerWorld;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.server.FMLServerStoppingEvent;
import net.minecraftforge.fml.server.ServerLifecycleHooks;

@Mod.EventBusSubscriber(modid = "iceeramen")
public final class IceeServerDiagnosticsEvents {
	/**
	 * Holds the tick span from START to END on the server thread; it stays empty while diagnostics
	 * are off.
	 */
	private static final ThreadLocal<IceeServerDiagnostics.Scope> SERVER_TICK = new ThreadLocal<>();
	/**
	 * Created lazily per thread; only spans that report tracking are stored.
	 */
	private static final ThreadLocal<Map<Event, IceeServerDiagnostics.Scope>> EVENT_SPANS = new ThreadLocal<>();
	/**
	 * Set once and never cleared, so at most one failure is logged while this class stays loaded.
	 */
	private static final AtomicBoolean FAILURE_REPORTED = new AtomicBoolean();

	private IceeServerDiagnosticsEvents() {
	}

	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void onServerTickStart(TickEvent.ServerTickEvent event) {
		// Both tick handlers receive every phase; this one acts only on START.
		if (event.phase != TickEvent.Phase.START)
			return;
		try {
			MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
			// The timer heartbeat is independent of diagnostic sampling so an emergency deadline
			// always has a trustworthy server-thread clock.
			IceeServerDiagnostics.heartbeat();
			// Runs before the enabled check, so an expired session can be stopped even when
			// sampling is off.
			IceeServerDiagnostics.stopIfExpired(server);
			if (IceeServerDiagnostics.isEnabled()) {
				// Player count is 0 when no server is available, and it is passed to begin along
				// with the operation name.
				int players = server == null ? 0 : server.func_71233_x();
				SERVER_TICK.set(IceeServerDiagnostics.begin("server.tick.total", players));
			}
		} catch (Throwable failure) {
			// Clears the slot so END does not close a partly built or stale span.
			SERVER_TICK.remove();
			reportFailure(failure);
		}
	}

	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void onServerTickEnd(TickEvent.ServerTickEvent event) {
		if (event.phase != TickEvent.Phase.END)
			return;
		try {
			IceeServerDiagnostics.Scope span = SERVER_TICK.get();
			// The slot is cleared before closing, so a throwing close cannot leave the span to be
			// closed again on a later tick.
			SERVER_TICK.remove();
			if (span != null)
				span.close();
		} catch (Throwable failure) {
			SERVER_TICK.remove();
			reportFailure(failure);
		}
	}

	/**
	 * Combat events intentionally measure the complete framework chain, including damage listeners
	 * and death resolution.  The maps remain identity-keyed and are cleaned after nested dispatch.
	 */
	@SubscribeEvent(priority = EventPriority.HIGHEST, receiveCanceled = true)
	public static void onLivingAttackStart(LivingAttackEvent event) {
		begin(event, "forge.event.living_attack");
	}

	/**
	 * receiveCanceled on both halves keeps start and end paired, so a cancelled event still has
	 * its span closed.
	 */
	@SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
	public static void onLivingAttackEnd(LivingAttackEvent event) {
		end(event);
	}

	@SubscribeEvent(priority = EventPriority.HIGHEST, receiveCanceled = true)
	public static void onLivingHurtStart(LivingHurtEvent event) {
		begin(event, "forge.event.living_hurt");
	}

	@SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
	public static void onLivingHurtEnd(LivingHurtEvent event) {
		end(event);
	}

	@SubscribeEvent(priority = EventPriority.HIGHEST, receiveCanceled = true)
	public static void onLivingDamageStart(LivingDamageEvent event) {
		begin(event, "forge.event.living_damage");
	}

	@SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
	public static void onLivingDamageEnd(LivingDamageEvent event) {
		end(event);
	}

	@SubscribeEvent(priority = EventPriority.HIGHEST, receiveCanceled = true)
	public static void onLivingDeathStart(LivingDeathEvent event) {
		begin(event, "forge.event.living_death");
	}

	@SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
	public static void onLivingDeathEnd(LivingDeathEvent event) {
		end(event);
	}

	@SubscribeEvent
	public static void onServerStopping(FMLServerStoppingEvent event) {
		try {
			IceeServerDiagnostics.onServerStopped(ServerLifecycleHooks.getCurrentServer());
		} catch (Throwable failure) {
			reportFailure(failure);
		}
	}

	private static void begin(Event event, String operation) {
		IceeServerDiagnostics.Scope span = null;
		try {
			if (!IceeServerDiagnostics.isEnabled())
				return;
			// Only LivingEvents whose entity is in a server world are measured, and that world's
			// dimension becomes the span's context.
			if (!(event instanceof LivingEvent))
				return;
			LivingEntity entity = ((LivingEvent) event).getEntityLiving();
			if (entity == null || !(entity.field_70170_p instanceof ServerWorld))
				return;
			String context = IceeServerDiagnostics.dimension((ServerWorld) entity.field_70170_p);
			span = IceeServerDiagnostics.begin(operation, 1L, context);
			// Untracked spans are not stored, so end finds nothing for them.
			if (span.isTracking()) {
				Map<Event, IceeServerDiagnostics.Scope> spans = EVENT_SPANS.get();
				if (spans == null) {
					spans = new IdentityHashMap<>();
					EVENT_SPANS.set(spans);
				}
				spans.put(event, span);
				// Ownership moves to the map, and nulling the local keeps the catch block from
				// closing a span that end will close.
				span = null;
			}
		} catch (Throwable failure) {
			if (span != null)
				try {
					span.close();
				} catch (Throwable ignored) {
				}
			reportFailure(failure);
		}
	}

	private static void end(Event event) {
		try {
			Map<Event, IceeServerDiagnostics.Scope> spans = EVENT_SPANS.get();
			if (spans == null)
				return;
			// Removal by identity closes exactly the span this event opened, even when another
			// event of the same type is dispatched inside it.
			IceeServerDiagnostics.Scope span = spans.remove(event);
			if (span != null)
				span.close();
		} catch (Throwable failure) {
			// Any failure drops the whole map, so no stale span outlives this dispatch.
			EVENT_SPANS.remove();
			reportFailure(failure);
		}
	}

	private static void reportFailure(Throwable failure) {
		// compareAndSet lets only the first failure through; later ones are dropped silently, and
		// a failure inside the logger is ignored too.
		if (FAILURE_REPORTED.compareAndSet(false, true)) {
			try {
				IceeramenMod.LOGGER.error(
						"IceeRamen diagnostics failed safely and did not interrupt gameplay.", failure);
			} catch (Throwable ignored) {
			}
		}
	}
}

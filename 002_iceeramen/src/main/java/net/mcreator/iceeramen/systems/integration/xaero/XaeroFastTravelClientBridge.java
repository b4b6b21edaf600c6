/*
 * Keeps the latest server snapshot on the client and pushes its warps into Xaero by calling
 * XaeroFastTravelWaypoints.syncNow through reflection, so this class does not link against Xaero
 * classes itself. A new snapshot triggers an immediate attempt. It then retries every
 * MAINTENANCE_SYNC_TICKS ticks, for up to SNAPSHOT_RETRY_TICKS ticks, until syncNow returns true.
 * Independently, a maintenance sync runs every MAINTENANCE_SYNC_TICKS ticks while a snapshot is
 * held. State is cleared, which stops all tick work, when the minimap mod is absent or a snapshot
 * has no warps.
 */
package net.mcreator.iceeramen.systems.integration.xaero;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import net.mcreator.iceeramen.IceeramenMod;
import net.minecraft.nbt.CompoundNBT;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.fml.ModList;

@OnlyIn(Dist.CLIENT)
public final class XaeroFastTravelClientBridge {
    private static final String XAERO_MINIMAP_MOD_ID = "xaerominimap";
    private static final String WAYPOINTS_CLASS = "net.mcreator.iceeramen.systems.integration.xaero.XaeroFastTravelWaypoints";
    private static final int SNAPSHOT_RETRY_TICKS = 600;
    private static final int MAINTENANCE_SYNC_TICKS = 20;

    private static CompoundNBT latestSnapshot = new CompoundNBT();
    private static int retryTicks;
    private static int maintenanceTicks;

    private XaeroFastTravelClientBridge() {
    }

    public static void acceptSnapshot(CompoundNBT snapshot) {
        if (snapshot == null || !isModLoaded(XAERO_MINIMAP_MOD_ID)) {
            clearSyncState();
            return;
        }

        CompoundNBT travel = getFastTravel(snapshot);
        // A snapshot without warps clears the stored one, so an earlier warp list stops being
        // re-synced.
        if (travel.isEmpty() || travel.func_150295_c("warps", 10).isEmpty()) {
            clearSyncState();
            return;
        }

        latestSnapshot = snapshot.func_74737_b();
        retryTicks = SNAPSHOT_RETRY_TICKS;
        maintenanceTicks = 0;
        // A successful first attempt cancels the retry window; the maintenance sync still runs.
        if (attemptSync()) {
            retryTicks = 0;
        }
    }

    public static void requestRefreshSoon() {
        if (latestSnapshot.isEmpty() || !isModLoaded(XAERO_MINIMAP_MOD_ID)) {
            return;
        }
        // Math.max keeps a longer retry window that is already running instead of shortening it to
        // MAINTENANCE_SYNC_TICKS.
        retryTicks = Math.max(retryTicks, MAINTENANCE_SYNC_TICKS);
        attemptSync();
    }

    public static void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END || latestSnapshot.isEmpty() || !isModLoaded(XAERO_MINIMAP_MOD_ID)) {
            return;
        }

        // Decrements first, then attempts on multiples of MAINTENANCE_SYNC_TICKS. Starting from
        // 600, the first retry comes when the count reaches 580 and the last at 0; from 20, there
        // is a single attempt at 0.
        if (retryTicks > 0) {
            retryTicks--;
            if (retryTicks % MAINTENANCE_SYNC_TICKS == 0 && attemptSync()) {
                retryTicks = 0;
            }
        }

        // Runs whether or not the retries succeeded, so the stored warps are reapplied to Xaero
        // every MAINTENANCE_SYNC_TICKS ticks.
        maintenanceTicks++;
        if (maintenanceTicks >= MAINTENANCE_SYNC_TICKS) {
            maintenanceTicks = 0;
            attemptSync();
        }
    }

    private static boolean attemptSync() {
        try {
            Class<?> waypointsClass = Class.forName(WAYPOINTS_CLASS);
            Method sync = waypointsClass.getMethod("syncNow", CompoundNBT.class);
            // Only a Boolean true result counts as success. Every failure path falls through to
            // false, so the retry window keeps running.
            Object result = sync.invoke(null, latestSnapshot.func_74737_b());
            return Boolean.TRUE.equals(result);
        } catch (ClassNotFoundException | NoSuchMethodException ignored) {
            // Waypoint integration class is unavailable.
        } catch (IllegalAccessException exception) {
            IceeramenMod.LOGGER.debug("IceeRamen could not access the Xaero fast travel bridge.", exception);
        } catch (InvocationTargetException exception) {
            // Logs the exception thrown inside syncNow rather than the reflection wrapper around
            // it.
            Throwable cause = exception.getTargetException() == null ? exception : exception.getTargetException();
            IceeramenMod.LOGGER.debug("IceeRamen Xaero fast travel sync failed.", cause);
        } catch (LinkageError error) {
            IceeramenMod.LOGGER.debug("IceeRamen Xaero fast travel bridge is not compatible with this Xaero install.", error);
        }
        return false;
    }

    private static CompoundNBT getFastTravel(CompoundNBT snapshot) {
        if (snapshot == null) {
            return new CompoundNBT();
        }
        return snapshot.func_74764_b("fast_travel") ? snapshot.func_74775_l("fast_travel") : snapshot;
    }

    private static void clearSyncState() {
        latestSnapshot = new CompoundNBT();
        retryTicks = 0;
        maintenanceTicks = 0;
    }

    private static boolean isModLoaded(String modId) {
        try {
            return ModList.get().isLoaded(modId);
        } catch (Exception ignored) {
            return false;
        }
    }
}

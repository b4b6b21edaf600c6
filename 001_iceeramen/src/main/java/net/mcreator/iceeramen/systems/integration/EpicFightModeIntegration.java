/*
 * Mirrors this mod's stored combat mode onto Epic Fight's player patch by switching it to battle
 * or mining mode through reflection, so nothing here links against Epic Fight at compile time. On
 * login, respawn and dimension change the Forge handlers call syncStoredCombatMode, which forwards
 * to syncCombatMode only when ShinobiBuildSystem reports combat mode. syncCombatMode can also be
 * called directly to push either mode. The capability and the two method handles are resolved on
 * first use and cached in static fields; a failed resolution is remembered and never retried. Each
 * failure kind logs at most one warning.
 */
package net.mcreator.iceeramen.systems.integration;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.reflect.Field;

import net.mcreator.iceeramen.IceeramenMod;
import net.mcreator.iceeramen.systems.progression.ShinobiBuildSystem;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "iceeramen")
public final class EpicFightModeIntegration {
	private static final String EPIC_FIGHT_MOD_ID = "epicfight";
	private static final String EPIC_FIGHT_CAPABILITIES_CLASS = "yesman.epicfight.world.capabilities.EpicFightCapabilities";
	private static final String EPIC_FIGHT_PLAYER_PATCH_CLASS = "yesman.epicfight.world.capabilities.entitypatch.player.PlayerPatch";

	/**
	 * Null both before resolution and after a failed one; accessResolved tells the two apart.
	 */
	private static ReflectionAccess access;
	/**
	 * Set before the lookup is attempted, so a lookup that fails is not repeated on later calls.
	 */
	private static boolean accessResolved;
	/**
	 * One-shot guards: after the first warning of each kind, later failures are dropped silently.
	 */
	private static boolean warnedUnavailable;
	private static boolean warnedSyncFailure;

	private EpicFightModeIntegration() {
	}

	/**
	 * Passing true asks for battle mode and false for mining mode. It returns quietly on a null
	 * player, a missing mod, an unresolved API or a player without a patch, and it logs and
	 * swallows anything the invoked method throws.
	 */
	public static void syncCombatMode(ServerPlayerEntity player, boolean enabled) {
		// The mod check comes first, so no class lookup is tried and no warning is logged when
		// Epic Fight is absent.
		if (player == null || !ModList.get().isLoaded(EPIC_FIGHT_MOD_ID))
			return;
		ReflectionAccess reflection = resolveAccess();
		if (reflection == null)
			return;
		try {
			Object patch = getPlayerPatch(player, reflection);
			if (patch == null)
				return;
			MethodHandle modeMethod = enabled ? reflection.toBattleModeMethod : reflection.toMiningModeMethod;
			// invoke, unlike invokeExact, adapts the Object receiver to PlayerPatch; a patch of
			// another type throws ClassCastException and lands in the catch below.
			modeMethod.invoke(patch, true);
		} catch (Throwable error) {
			warnSyncFailure(error);
		}
	}

	/**
	 * Only ever enables battle mode; when combat mode is off, nothing is sent and Epic Fight keeps
	 * its current mode.
	 */
	public static void syncStoredCombatMode(ServerPlayerEntity player) {
		if (player != null && ShinobiBuildSystem.isCombatMode(player))
			syncCombatMode(player, true);
	}

	@SubscribeEvent
	public static void onPlayerLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
		// getPlayer() returns a general player, so the instanceof check keeps client-side players
		// out.
		if (event.getPlayer() instanceof ServerPlayerEntity)
			syncStoredCombatMode((ServerPlayerEntity) event.getPlayer());
	}

	@SubscribeEvent
	public static void onPlayerRespawn(PlayerEvent.PlayerRespawnEvent event) {
		if (event.getPlayer() instanceof ServerPlayerEntity)
			syncStoredCombatMode((ServerPlayerEntity) event.getPlayer());
	}

	@SubscribeEvent
	public static void onPlayerChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
		if (event.getPlayer() instanceof ServerPlayerEntity)
			syncStoredCombatMode((ServerPlayerEntity) event.getPlayer());
	}

	private static Object getPlayerPatch(ServerPlayerEntity player, ReflectionAccess reflection) {
		// Yields null when the player has no Epic Fight patch attached.
		LazyOptional<?> optional = player.getCapability(reflection.entityCapability);
		return optional.orElse(null);
	}

	private static ReflectionAccess resolveAccess() {
		if (accessResolved)
			return access;
		accessResolved = true;
		try {
			Class<?> capabilitiesClass = loadClass(EPIC_FIGHT_CAPABILITIES_CLASS);
			Field entityCapabilityField = capabilitiesClass.getField("CAPABILITY_ENTITY");
			Object entityCapability = entityCapabilityField.get(null);
			// instanceof also rejects a null field value, which then takes this warning path.
			if (!(entityCapability instanceof Capability<?>)) {
				warnUnavailable("CAPABILITY_ENTITY was not a Forge capability.", null);
				return null;
			}

			Class<?> playerPatchClass = loadClass(EPIC_FIGHT_PLAYER_PATCH_CLASS);
			// publicLookup can only see public members of public classes, which is enough for
			// these two methods.
			MethodHandles.Lookup lookup = MethodHandles.publicLookup();
			// Both mode methods must be exactly void(boolean) or findVirtual throws
			// NoSuchMethodException.
			MethodType modeMethodType = MethodType.methodType(void.class, boolean.class);
			MethodHandle toBattleModeMethod = lookup.findVirtual(playerPatchClass, "toBattleMode", modeMethodType);
			MethodHandle toMiningModeMethod = lookup.findVirtual(playerPatchClass, "toMiningMode", modeMethodType);
			access = new ReflectionAccess((Capability<?>) entityCapability, toBattleModeMethod, toMiningModeMethod);
			return access;
		} catch (ClassNotFoundException | NoSuchFieldException | NoSuchMethodException | IllegalAccessException
				| ClassCastException | LinkageError error) {
			warnUnavailable("Epic Fight player mode API could not be resolved.", error);
			return null;
		}
	}

	/**
	 * Tries the thread's context loader first and falls back to this class's loader;
	 * initialize=false defers static initializers until a field is first read.
	 */
	private static Class<?> loadClass(String className) throws ClassNotFoundException {
		ClassLoader contextLoader = Thread.currentThread().getContextClassLoader();
		if (contextLoader != null) {
			try {
				return Class.forName(className, false, contextLoader);
			} catch (ClassNotFoundException ignored) {
			}
		}
		return Class.forName(className, false, EpicFightModeIntegration.class.getClassLoader());
	}

	private static void warnUnavailable(String message, Throwable error) {
		if (warnedUnavailable)
			return;
		warnedUnavailable = true;
		if (error == null)
			IceeramenMod.LOGGER.warn(message);
		else
			IceeramenMod.LOGGER.warn(message, error);
	}

	private static void warnSyncFailure(Throwable error) {
		if (warnedSyncFailure)
			return;
		warnedSyncFailure = true;
		IceeramenMod.LOGGER.warn("Unable to sync IceeRamen combat mode to Epic Fight battle mode.", error);
	}

	/**
	 * Immutable holder for the resolved capability and handles, built only when every lookup
	 * succeeded.
	 */
	private static final class ReflectionAccess {
		private final Capability<?> entityCapability;
		private final MethodHandle toBattleModeMethod;
		private final MethodHandle toMiningModeMethod;

		private ReflectionAccess(Capability<?> entityCapability, MethodHandle toBattleModeMethod,
				MethodHandle toMiningModeMethod) {
			this.entityCapability = entityCapability;
			this.toBattleModeMethod = toBattleModeMethod;
			this.toMiningModeMethod = toMiningModeMethod;
		}
	}
}

/*
 * Couples the mod's combat mode to Epic Fight's battle and mining modes without a compile-time
 * dependency on it. Both public entry points first ask ModList whether epicfight is loaded;
 * resolveAccess then loads the capability field and three method handles once and caches them in
 * ReflectionAccess. canUseCombatEffects reads the player's battle mode through the capability,
 * syncCombatMode switches it, and the login, respawn and dimension-change handlers push a stored
 * combat mode back. Each kind of failure is logged at most once through its own warned flag.
 */
package net.mcreator.iceeramen.systems.integration;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.reflect.Field;

import net.mcreator.iceeramen.IceeramenMod;
import net.mcreator.iceeramen.systems.progression.ShinobiBuildSystem;
import net.minecraft.entity.player.PlayerEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.common.Mod;

/**
 * Reflective bridge for Epic Fight's mining/battle mode.
 *
 * <p>IceeRamen does not hard-depend on Epic Fight: the presence check occurs before any
 * reflection, and the API is looked up only once.
 */
@Mod.EventBusSubscriber(modid = "iceeramen")
public final class EpicFightModeIntegration {
	private static final String EPIC_FIGHT_MOD_ID = "epicfight";
	private static final String EPIC_FIGHT_CAPABILITIES_CLASS =
			"yesman.epicfight.world.capabilities.EpicFightCapabilities";
	private static final String EPIC_FIGHT_PLAYER_PATCH_CLASS =
			"yesman.epicfight.world.capabilities.entitypatch.player.PlayerPatch";

	/**
	 * Stays null when resolution failed; with accessResolved set, that null is returned from then
	 * on and no lookup is retried.
	 */
	private static ReflectionAccess access;
	private static boolean accessResolved;
	private static boolean warnedUnavailable;
	private static boolean warnedSyncFailure;
	private static boolean warnedModeQueryFailure;

	private EpicFightModeIntegration() {
	}

	public static boolean canUseCombatEffects(PlayerEntity player) {
		if (player == null)
			return false;

		ModList mods = ModList.get();
		// Without Epic Fight there is no mode to respect, so effects are allowed; once it is
		// loaded, an unresolved API, a missing patch or a failing query all deny them.
		if (mods == null || !mods.isLoaded(EPIC_FIGHT_MOD_ID))
			return true;

		ReflectionAccess reflection = resolveAccess();
		if (reflection == null)
			return false;

		try {
			Object patch = getPlayerPatch(player, reflection);
			return patch != null && (boolean) reflection.isBattleModeMethod.invoke(patch);
		} catch (Throwable error) {
			if (!warnedModeQueryFailure) {
				warnedModeQueryFailure = true;
				IceeramenMod.LOGGER.warn(
						"Unable to read Epic Fight player mode; offensive melee effects will be disabled.", error);
			}
			return false;
		}
	}

	public static void syncCombatMode(ServerPlayerEntity player, boolean enabled) {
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
			// Both mode methods take one boolean, and it is always passed true here.
			modeMethod.invoke(patch, true);
		} catch (Throwable error) {
			warnSyncFailure(error);
		}
	}

	/**
	 * Only a stored combat mode is pushed, as battle mode; a player not in combat mode keeps
	 * whatever Epic Fight mode they already have.
	 */
	public static void syncStoredCombatMode(ServerPlayerEntity player) {
		if (player != null && ShinobiBuildSystem.isCombatMode(player))
			syncCombatMode(player, true);
	}

	@SubscribeEvent
	public static void onPlayerLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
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

	private static Object getPlayerPatch(PlayerEntity player, ReflectionAccess reflection) {
		// orElse(null) turns a player without the capability into a null patch, which callers
		// treat as not in battle mode.
		LazyOptional<?> optional = player.getCapability(reflection.entityCapability);
		return optional.orElse(null);
	}

	private static ReflectionAccess resolveAccess() {
		if (accessResolved)
			return access;

		// Set before the attempt so a failure is remembered and later calls skip both the lookup
		// and its warning.
		accessResolved = true;
		try {
			Class<?> capabilitiesClass = loadClass(EPIC_FIGHT_CAPABILITIES_CLASS);
			Field entityCapabilityField = capabilitiesClass.getField("CAPABILITY_ENTITY");
			Object entityCapability = entityCapabilityField.get(null);
			if (!(entityCapability instanceof Capability)) {
				warnUnavailable("CAPABILITY_ENTITY was not a Forge capability.", null);
				return null;
			}

			Class<?> playerPatchClass = loadClass(EPIC_FIGHT_PLAYER_PATCH_CLASS);
			// publicLookup finds only public members, and all three handles must resolve; one
			// missing method makes the whole integration unavailable.
			MethodHandles.Lookup lookup = MethodHandles.publicLookup();
			MethodType modeMethodType = MethodType.methodType(void.class, boolean.class);
			MethodHandle toBattleModeMethod = lookup.findVirtual(playerPatchClass, "toBattleMode", modeMethodType);
			MethodHandle toMiningModeMethod = lookup.findVirtual(playerPatchClass, "toMiningMode", modeMethodType);
			MethodHandle isBattleModeMethod = lookup.findVirtual(
					playerPatchClass, "isBattleMode", MethodType.methodType(boolean.class));
			access = new ReflectionAccess((Capability<?>) entityCapability, toBattleModeMethod,
					toMiningModeMethod, isBattleModeMethod);
			return access;
		} catch (ClassNotFoundException | NoSuchFieldException | NoSuchMethodException
				| IllegalAccessException | ClassCastException | LinkageError error) {
			warnUnavailable("Epic Fight player mode API could not be resolved.", error);
			return null;
		}
	}

	private static Class<?> loadClass(String className) throws ClassNotFoundException {
		ClassLoader contextLoader = Thread.currentThread().getContextClassLoader();
		if (contextLoader != null) {
			try {
				// Passing false loads the class without running its static initializers; the
				// context loader is tried first, then this class's own loader.
				return Class.forName(className, false, contextLoader);
			} catch (ClassNotFoundException ignored) {
			}
		}
		return Class.forName(className, false, EpicFightModeIntegration.class.getClassLoader());
	}

	/**
	 * Shared by every resolution failure, so only the first reason is logged.
	 */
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
	 * Holds the resolved capability and handles; it is built only when every lookup succeeded.
	 */
	private static final class ReflectionAccess {
		private final Capability<?> entityCapability;
		private final MethodHandle toBattleModeMethod;
		private final MethodHandle toMiningModeMethod;
		private final MethodHandle isBattleModeMethod;

		private ReflectionAccess(
				Capability<?> entityCapability,
				MethodHandle toBattleModeMethod,
				MethodHandle toMiningModeMethod,
				MethodHandle isBattleModeMethod) {
			this.entityCapability = entityCapability;
			this.toBattleModeMethod = toBattleModeMethod;
			this.toMiningModeMethod = toMiningModeMethod;
			this.isBattleModeMethod = isBattleModeMethod;
		}
	}
}

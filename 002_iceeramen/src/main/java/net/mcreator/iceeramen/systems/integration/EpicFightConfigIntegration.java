/*
 * Forces some Epic Fight config values and removes Epic Fight skill books from living-entity
 * drops. enforceCommonConfig switches off two static loot settings, and enforceClientConfig
 * switches off INGAME_CONFIG.filterAnimation. Both write through setBooleanConfigValue, which
 * reads get(), stops when the value already matches, and otherwise calls set and then save if save
 * exists. onLivingDrops runs on its own, dropping every item entity whose item is registered as
 * epicfight:skillbook. Nothing is cached, so each call reloads the class and looks up its members
 * again. Config and drop failures each log one warning at most.
 */
package net.mcreator.iceeramen.systems.integration;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import net.mcreator.iceeramen.IceeramenMod;
import net.minecraft.entity.item.ItemEntity;
import net.minecraft.item.ItemStack;
import net.minecraft.util.ResourceLocation;
import net.minecraftforge.event.entity.living.LivingDropsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "iceeramen")
public final class EpicFightConfigIntegration {
	private static final String EPIC_FIGHT_MOD_ID = "epicfight";
	private static final String EPIC_FIGHT_CONFIG_MANAGER_CLASS = "yesman.epicfight.config.ConfigManager";
	/**
	 * Matched against an item's registry name: namespace epicfight, path skillbook.
	 */
	private static final ResourceLocation EPIC_FIGHT_SKILLBOOK = new ResourceLocation(EPIC_FIGHT_MOD_ID, "skillbook");

	/**
	 * Separate one-shot flags, so a config failure does not hide a later drop failure.
	 */
	private static boolean warnedConfigFailure;
	private static boolean warnedDropFailure;

	private EpicFightConfigIntegration() {
	}

	public static void enforceCommonConfig() {
		if (!isEpicFightLoaded())
			return;
		// Each field has its own try inside setStaticBooleanConfig, so a failure on the first does
		// not skip the second.
		setStaticBooleanConfig("SKILLBOOK_MOB_LOOT", false);
		setStaticBooleanConfig("SKILLBOOK_CHEST_LOOT", false);
	}

	public static void enforceClientConfig() {
		if (!isEpicFightLoaded())
			return;
		try {
			Class<?> configManager = loadClass(EPIC_FIGHT_CONFIG_MANAGER_CLASS);
			Object ingameConfig = getStaticField(configManager, "INGAME_CONFIG");
			// A null INGAME_CONFIG ends the call silently, with no warning.
			if (ingameConfig == null)
				return;
			Object filterAnimation = getInstanceField(ingameConfig, "filterAnimation");
			setBooleanConfigValue(filterAnimation, false);
		} catch (ReflectiveOperationException | LinkageError | RuntimeException error) {
			warnConfigFailure("Unable to force Epic Fight animation compatibility config.", error);
		}
	}

	@SubscribeEvent
	public static void onLivingDrops(LivingDropsEvent event) {
		if (!isEpicFightLoaded())
			return;
		try {
			// removeIf edits the event's drop collection in place; a RuntimeException from it is
			// logged once and the remaining drops are left as they are.
			event.getDrops().removeIf(EpicFightConfigIntegration::isEpicFightSkillBookDrop);
		} catch (RuntimeException error) {
			warnDropFailure(error);
		}
	}

	private static boolean isEpicFightSkillBookDrop(ItemEntity drop) {
		if (drop == null)
			return false;
		ItemStack stack = drop.func_92059_d();
		if (stack.func_190926_b() || stack.func_77973_b() == null)
			return false;
		ResourceLocation registryName = stack.func_77973_b().getRegistryName();
		// A null registry name never equals the constant, so such items are kept.
		return EPIC_FIGHT_SKILLBOOK.equals(registryName);
	}

	private static boolean isEpicFightLoaded() {
		return ModList.get().isLoaded(EPIC_FIGHT_MOD_ID);
	}

	private static void setStaticBooleanConfig(String fieldName, boolean value) {
		try {
			Class<?> configManager = loadClass(EPIC_FIGHT_CONFIG_MANAGER_CLASS);
			Object configValue = getStaticField(configManager, fieldName);
			setBooleanConfigValue(configValue, value);
		} catch (ReflectiveOperationException | LinkageError | RuntimeException error) {
			warnConfigFailure("Unable to force Epic Fight config field " + fieldName + ".", error);
		}
	}

	/**
	 * Example: get() returns Boolean.FALSE and value is false, so
	 * Boolean.valueOf(false).equals(FALSE) holds and nothing is set or saved. With no get(), or a
	 * non-Boolean result, set always runs.
	 */
	private static void setBooleanConfigValue(Object configValue, boolean value) throws ReflectiveOperationException {
		if (configValue == null)
			return;
		Method getMethod = findMethod(configValue.getClass(), "get", 0);
		if (getMethod != null) {
			Object currentValue = getMethod.invoke(configValue);
			if (Boolean.valueOf(value).equals(currentValue))
				return;
		}

		Method setMethod = findMethod(configValue.getClass(), "set", 1);
		// set is required; its absence becomes a NoSuchMethodException that the callers log.
		if (setMethod == null)
			throw new NoSuchMethodException(configValue.getClass().getName() + ".set");
		// value is boxed to Boolean; a set parameter of an incompatible type makes invoke throw
		// IllegalArgumentException, which callers catch as a RuntimeException.
		setMethod.invoke(configValue, value);

		// save is optional; without it the new value is only set in memory.
		Method saveMethod = findMethod(configValue.getClass(), "save", 0);
		if (saveMethod != null)
			saveMethod.invoke(configValue);
	}

	private static Object getStaticField(Class<?> owner, String fieldName) throws ReflectiveOperationException {
		// getField only finds public fields, inherited ones included; a non-public name throws
		// NoSuchFieldException.
		Field field = owner.getField(fieldName);
		field.setAccessible(true);
		return field.get(null);
	}

	private static Object getInstanceField(Object owner, String fieldName) throws ReflectiveOperationException {
		Field field = findField(owner.getClass(), fieldName);
		if (field == null)
			throw new NoSuchFieldException(owner.getClass().getName() + "." + fieldName);
		field.setAccessible(true);
		return field.get(owner);
	}

	/**
	 * Walks from the given class up through its superclasses and returns the first declared field
	 * of that name, private ones included, or null.
	 */
	private static Field findField(Class<?> type, String fieldName) {
		Class<?> cursor = type;
		while (cursor != null) {
			try {
				return cursor.getDeclaredField(fieldName);
			} catch (NoSuchFieldException ignored) {
				cursor = cursor.getSuperclass();
			}
		}
		return null;
	}

	/**
	 * Returns the first method with that name and parameter count, starting at the nearest class;
	 * among same-arity overloads in one class the pick follows getDeclaredMethods order, which is
	 * unspecified.
	 */
	private static Method findMethod(Class<?> type, String methodName, int parameterCount) {
		Class<?> cursor = type;
		while (cursor != null) {
			for (Method method : cursor.getDeclaredMethods()) {
				if (methodName.equals(method.getName()) && method.getParameterTypes().length == parameterCount) {
					method.setAccessible(true);
					return method;
				}
			}
			cursor = cursor.getSuperclass();
		}
		return null;
	}

	/**
	 * Context loader first, then this class's loader; static initializers are not run here.
	 */
	private static Class<?> loadClass(String className) throws ClassNotFoundException {
		ClassLoader contextLoader = Thread.currentThread().getContextClassLoader();
		if (contextLoader != null) {
			try {
				return Class.forName(className, false, contextLoader);
			} catch (ClassNotFoundException ignored) {
			}
		}
		return Class.forName(className, false, EpicFightConfigIntegration.class.getClassLoader());
	}

	private static void warnConfigFailure(String message, Throwable error) {
		if (warnedConfigFailure)
			return;
		warnedConfigFailure = true;
		IceeramenMod.LOGGER.warn(message, error);
	}

	private static void warnDropFailure(Throwable error) {
		if (warnedDropFailure)
			return;
		warnedDropFailure = true;
		IceeramenMod.LOGGER.warn("Unable to remove Epic Fight skill books from living drops.", error);
	}
}

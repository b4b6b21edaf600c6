/*
 * Decides whether a DamageSource is an Epic Fight basic melee attack and, if so, which living
 * entity dealt it. classify returns NOT_EPIC_FIGHT for a null source, an unavailable API or a
 * source that is not an ExtendedDamageSource. It returns REJECTED when the source is not a basic
 * attack, its owner is not a LivingEntity, or a call throws. Otherwise it returns BASIC_ATTACK
 * carrying the owner. Method handles are resolved on first use and cached. A missing class stays
 * silent, while missing methods log through the same single warning as classification errors.
 */
package net.mcreator.iceeramen.systems.integration;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;

import net.mcreator.iceeramen.IceeramenMod;
import net.minecraft.entity.Entity;
import net.minecraft.entity.LivingEntity;
import net.minecraft.util.DamageSource;

public final class EpicFightMeleeDamageAdapter {
	private static final String EXTENDED_DAMAGE_SOURCE_CLASS = "yesman.epicfight.api.utils.ExtendedDamageSource";

	/**
	 * Null either before resolution or after it failed; resolved tells them apart, and failures
	 * are not retried.
	 */
	private static Access access;
	private static boolean resolved;
	/**
	 * Shared by resolution and classification, so at most one warning is logged in total.
	 */
	private static boolean warnedFailure;

	private EpicFightMeleeDamageAdapter() {
	}

	public static Result classify(DamageSource source) {
		if (source == null)
			return Result.notEpicFight();
		Access resolvedAccess = resolveAccess();
		if (resolvedAccess == null)
			return Result.notEpicFight();
		if (!resolvedAccess.extendedDamageSourceClass.isInstance(source))
			return Result.notEpicFight();
		try {
			// The (boolean) cast fixes the call-site return type, which invoke adapts to the
			// handle's boolean result.
			if (!(boolean) resolvedAccess.isBasicAttack.invoke(source))
				return Result.rejected();
			Object owner = resolvedAccess.getOwner.invoke(source);
			// A null or non-living owner is REJECTED rather than NOT_EPIC_FIGHT, because the
			// source was still recognized.
			return owner instanceof LivingEntity ? Result.basic((LivingEntity) owner) : Result.rejected();
		} catch (Throwable error) {
			warnFailure(error);
			return Result.rejected();
		}
	}

	private static Access resolveAccess() {
		if (resolved)
			return access;
		resolved = true;
		try {
			Class<?> sourceClass = loadClass(EXTENDED_DAMAGE_SOURCE_CLASS);
			MethodHandles.Lookup lookup = MethodHandles.publicLookup();
			MethodHandle isBasicAttack = lookup.findVirtual(sourceClass, "isBasicAttack",
					MethodType.methodType(boolean.class));
			// findVirtual needs the declared return type exactly, so getOwner must return Entity,
			// not a subtype.
			MethodHandle getOwner = lookup.findVirtual(sourceClass, "getOwner", MethodType.methodType(Entity.class));
			access = new Access(sourceClass, isBasicAttack, getOwner);
		} catch (ClassNotFoundException ignored) {
			access = null;
		} catch (NoSuchMethodException | IllegalAccessException | LinkageError error) {
			warnFailure(error);
			access = null;
		}
		return access;
	}

	private static Class<?> loadClass(String name) throws ClassNotFoundException {
		ClassLoader contextLoader = Thread.currentThread().getContextClassLoader();
		if (contextLoader != null) {
			try {
				return Class.forName(name, false, contextLoader);
			} catch (ClassNotFoundException ignored) {
			}
		}
		return Class.forName(name, false, EpicFightMeleeDamageAdapter.class.getClassLoader());
	}

	private static void warnFailure(Throwable error) {
		if (!warnedFailure) {
			warnedFailure = true;
			IceeramenMod.LOGGER.warn("Unable to classify Epic Fight melee damage; the hit will not trigger M1 effects.",
					error);
		}
	}

	private static final class Access {
		private final Class<?> extendedDamageSourceClass;
		private final MethodHandle isBasicAttack;
		private final MethodHandle getOwner;

		private Access(Class<?> extendedDamageSourceClass, MethodHandle isBasicAttack, MethodHandle getOwner) {
			this.extendedDamageSourceClass = extendedDamageSourceClass;
			this.isBasicAttack = isBasicAttack;
			this.getOwner = getOwner;
		}
	}

	/**
	 * Immutable outcome of classify; owner is non-null only for BASIC_ATTACK.
	 */
	public static final class Result {
		public enum Status {
			NOT_EPIC_FIGHT, BASIC_ATTACK, REJECTED
		}

		/**
		 * Shared instances for the two outcomes without an owner, so only BASIC_ATTACK allocates a
		 * new object.
		 */
		private static final Result NOT_EPIC = new Result(Status.NOT_EPIC_FIGHT, null);
		private static final Result REJECTED = new Result(Status.REJECTED, null);

		private final Status status;
		private final LivingEntity owner;

		private Result(Status status, LivingEntity owner) {
			this.status = status;
			this.owner = owner;
		}

		private static Result notEpicFight() {
			return NOT_EPIC;
		}

		private static Result rejected() {
			return REJECTED;
		}

		private static Result basic(LivingEntity owner) {
			return new Result(Status.BASIC_ATTACK, owner);
		}

		public Status getStatus() {
			return status;
		}

		public LivingEntity getOwner() {
			return owner;
		}
	}
}

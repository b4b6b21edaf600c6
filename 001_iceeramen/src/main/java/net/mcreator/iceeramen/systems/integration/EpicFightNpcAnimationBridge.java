/*
 * Plays Epic Fight animations on shinobi NPCs through reflection and tells the caller who handles
 * the resulting hit. Each public entry point maps to an Animation constant and calls play. play
 * checks the NPC and that the mod is loaded, fetches the NPC's LivingEntityPatch capability, and
 * calls playAnimationSynchronized with the chosen animation and 0.0F. EPIC_FIGHT_OWNS_HIT is
 * returned only for a successful sword dash and ANIMATION_ONLY for the other two.
 * FALLBACK_REQUIRED is returned whenever anything is missing or throws, so the caller must run its
 * own hit logic. Reflection is resolved once under a class lock and cached.
 */
package net.mcreator.iceeramen.systems.integration;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import net.mcreator.iceeramen.entity.ShinobiNpcEntity;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.fml.ModList;

public final class EpicFightNpcAnimationBridge {
	private static final String EPIC_FIGHT_MOD_ID = "epicfight";
	private static final String CAPABILITIES_CLASS = "yesman.epicfight.world.capabilities.EpicFightCapabilities";
	private static final String PATCH_CLASS = "yesman.epicfight.world.capabilities.entitypatch.LivingEntityPatch";
	private static final String ANIMATIONS_CLASS = "yesman.epicfight.gameasset.Animations";
	private static final String STATIC_ANIMATION_CLASS = "yesman.epicfight.api.animation.types.StaticAnimation";

	/**
	 * Read outside the lock on the fast path, hence volatile; both fields are only written inside
	 * the lock.
	 */
	private static volatile boolean resolved;
	private static Access access;

	private EpicFightNpcAnimationBridge() {
	}

	/**
	 * Passing true means a successful play returns EPIC_FIGHT_OWNS_HIT.
	 */
	public static HitOwnership playSwordDash(ShinobiNpcEntity.CustomEntity npc) {
		return play(npc, Animation.SWORD_DASH, true);
	}

	public static HitOwnership playStepBackward(ShinobiNpcEntity.CustomEntity npc) {
		return play(npc, Animation.STEP_BACKWARD, false);
	}

	/**
	 * Cancels by playing the animation held in DUMMY_ANIMATION; the result is discarded, so a
	 * failed cancel goes unnoticed.
	 */
	public static void cancelSynchronizedAnimation(ShinobiNpcEntity.CustomEntity npc) {
		play(npc, Animation.CANCEL, false);
	}

	/**
	 * Any failed precondition, lookup or call gives FALLBACK_REQUIRED rather than an exception.
	 */
	private static HitOwnership play(ShinobiNpcEntity.CustomEntity npc, Animation animation, boolean colliderOwnsHit) {
		if (npc == null || npc.field_70170_p == null || npc.field_70170_p.field_72995_K || !npc.func_70089_S()
				|| npc.field_70128_L || !ModList.get().isLoaded(EPIC_FIGHT_MOD_ID))
			return HitOwnership.FALLBACK_REQUIRED;

		Access resolvedAccess = resolveAccess();
		if (resolvedAccess == null)
			return HitOwnership.FALLBACK_REQUIRED;

		try {
			LazyOptional<?> optional = npc.getCapability(resolvedAccess.capability);
			Object patch = optional.orElse(null);
			// A patch of an unexpected type counts as no patch, so the Method call below never
			// receives a wrong receiver.
			if (patch == null || !resolvedAccess.patchClass.isInstance(patch))
				return HitOwnership.FALLBACK_REQUIRED;

			// CANCEL is the fall-through branch, so any animation that is not one of the first two
			// plays the dummy one.
			Object selected = animation == Animation.SWORD_DASH ? resolvedAccess.swordDash
					: animation == Animation.STEP_BACKWARD ? resolvedAccess.stepBackward : resolvedAccess.cancel;
			// An Animations field may hold null; that is treated as unavailable, not as an error.
			if (selected == null)
				return HitOwnership.FALLBACK_REQUIRED;

			// The float argument is boxed for Method.invoke; 0.0F goes to the method's second
			// parameter.
			resolvedAccess.playSynchronized.invoke(patch, selected, 0.0F);
			return colliderOwnsHit ? HitOwnership.EPIC_FIGHT_OWNS_HIT : HitOwnership.ANIMATION_ONLY;
		} catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {
			return HitOwnership.FALLBACK_REQUIRED;
		}
	}

	private static Access resolveAccess() {
		if (resolved)
			return access;
		synchronized (EpicFightNpcAnimationBridge.class) {
			if (resolved)
				return access;
			// Marked before the lookup, so a failure (including the early return below) leaves
			// access null for good.
			resolved = true;
			try {
				Class<?> capabilitiesClass = loadClass(CAPABILITIES_CLASS);
				Field capabilityField = capabilitiesClass.getField("CAPABILITY_ENTITY");
				Object capabilityValue = capabilityField.get(null);
				if (!(capabilityValue instanceof Capability<?>))
					return null;

				Class<?> patchClass = loadClass(PATCH_CLASS);
				Class<?> staticAnimationClass = loadClass(STATIC_ANIMATION_CLASS);
				Class<?> animationsClass = loadClass(ANIMATIONS_CLASS);
				Method play = patchClass.getMethod("playAnimationSynchronized", staticAnimationClass, float.class);
				Object swordDash = animationsClass.getField("SWORD_DASH").get(null);
				Object stepBackward = animationsClass.getField("BIPED_STEP_BACKWARD").get(null);
				Object cancel = animationsClass.getField("DUMMY_ANIMATION").get(null);
				// The cast is unchecked and is not verified at runtime beyond the Capability
				// instanceof test above.
				access = new Access((Capability<Object>) capabilityValue, patchClass, play, swordDash, stepBackward,
						cancel);
			} catch (ClassNotFoundException | NoSuchFieldException | NoSuchMethodException | IllegalAccessException
					| ClassCastException | LinkageError ignored) {
				access = null;
			}
			return access;
		}
	}

	/**
	 * Context loader first, then this class's loader; classes are not initialized here.
	 */
	private static Class<?> loadClass(String name) throws ClassNotFoundException {
		ClassLoader context = Thread.currentThread().getContextClassLoader();
		if (context != null)
			try {
				return Class.forName(name, false, context);
			} catch (ClassNotFoundException ignored) {
			}
		return Class.forName(name, false, EpicFightNpcAnimationBridge.class.getClassLoader());
	}

	private static final class Access {
		private final Capability<Object> capability;
		private final Class<?> patchClass;
		private final Method playSynchronized;
		private final Object swordDash;
		private final Object stepBackward;
		private final Object cancel;

		private Access(Capability<Object> capability, Class<?> patchClass, Method playSynchronized, Object swordDash,
				Object stepBackward, Object cancel) {
			this.capability = capability;
			this.patchClass = patchClass;
			this.playSynchronized = playSynchronized;
			this.swordDash = swordDash;
			this.stepBackward = stepBackward;
			this.cancel = cancel;
		}
	}

	private enum Animation {
		SWORD_DASH, STEP_BACKWARD, CANCEL
	}

	/**
	 * Tells the caller whether Epic Fight's collider applies the hit, only an animation played, or
	 * the caller must do everything itself.
	 */
	public enum HitOwnership {
		EPIC_FIGHT_OWNS_HIT, ANIMATION_ONLY, FALLBACK_REQUIRED
	}
}

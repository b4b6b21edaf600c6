package net.mcreator.iceeramen.systems.integration;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.mcreator.iceeramen.entity.ShinobiNpcEntity;
import net.minecraft.entity.ai.attributes.Attribute;
import net.minecraft.entity.ai.attributes.Attributes;
import net.minecraft.entity.ai.attributes.ModifiableAttributeInstance;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.RegistryObject;

/**
 * Reflective optional-dependency bridge that plays EpicFight animations on NPCs.
 * Every method is inert when EpicFight is not loaded or its API cannot be
 * resolved. Playback goes through the patch's synchronized animation call.
 * Callers must handle damage themselves only when
 * {@link HitOwnership#FALLBACK_REQUIRED} is returned.
 */
public final class EpicFightNpcAnimationBridge {
	private static final String EPIC_FIGHT_MOD_ID = "epicfight";
	private static final String CAPABILITIES_CLASS = "yesman.epicfight.world.capabilities.EpicFightCapabilities";
	private static final String PATCH_CLASS = "yesman.epicfight.world.capabilities.entitypatch.LivingEntityPatch";
	private static final String ANIMATIONS_CLASS = "yesman.epicfight.gameasset.Animations";
	private static final String STATIC_ANIMATION_CLASS = "yesman.epicfight.api.animation.types.StaticAnimation";

	private EpicFightNpcAnimationBridge() {
	}

    /**
     * Outcome of an animation request and who owns the resulting hit.
     */
	public enum HitOwnership {
        /**
         * EpicFight owns the hit because a collider follows the attack.
         */
		EPIC_FIGHT_OWNS_HIT,
        /**
         * EpicFight plays only the requested presentation; existing fallback collision remains active.
         */
		ANIMATION_ONLY,
        /**
         * No playback occurred and the caller must preserve its legacy collision/movement path.
         */
		FALLBACK_REQUIRED
	}

	/**
	 * Set once resolveAccess has run, whether or not resolution succeeded.
	 */
	private static volatile boolean resolved;
	private static Access access;

	public static HitOwnership playSwordDash(ShinobiNpcEntity.CustomEntity npc) {
		return play(npc, Animation.SWORD_DASH, true);
	}

	public static HitOwnership playStepBackward(ShinobiNpcEntity.CustomEntity npc) {
		return play(npc, Animation.STEP_BACKWARD, false);
	}

	public static void cancelSynchronizedAnimation(ShinobiNpcEntity.CustomEntity npc) {
		play(npc, Animation.CANCEL, false);
	}

    private static final String[] FIST_STRIKES = {"FIST_AUTO2"};
    private static final Map<String, Object> NAMED_ANIMATIONS = new ConcurrentHashMap<>();
    /**
     * ConcurrentHashMap rejects null values, so this marker stands for a field that could not be
     * read. Caching it means a missing name is looked up reflectively only once.
     */
    private static final Object MISSING_ANIMATION = new Object();

	/**
	 * Plays the fist strike for the given step, wrapping around the fist set.
	 */
	public static HitOwnership playFistStrike(ShinobiNpcEntity.CustomEntity npc, int step) {
		// floorMod keeps negative steps in range. With one entry, every step, including -1 or 7,
		// selects index 0.
		return playNamed(npc, FIST_STRIKES[Math.floorMod(step, FIST_STRIKES.length)], true);
	}

	/**
	 * Plays EpicFight's one-handed mob slash and lets its collider own the hit.
	 */
	public static HitOwnership playMobSlash(ShinobiNpcEntity.CustomEntity npc) {
		return playNamed(npc, "BIPED_MOB_ONEHAND1", true);
	}

	/**
	 * Plays the named EpicFight animation field and lets its collider own the hit.
	 */
	public static HitOwnership playComboStrike(ShinobiNpcEntity.CustomEntity npc, String field) {
		return playNamed(npc, field, true);
	}

	/**
     * Tests whether EpicFight is loaded and its API bindings could be resolved.
     *
     * @return {@code true} when NPC playback can be requested through EpicFight
     */
	public static boolean isAvailable() {
		// ModList.get() is checked before the mod lookup, and EpicFight classes are touched only
		// once the mod is reported loaded.
		return ModList.get() != null && ModList.get().isLoaded(EPIC_FIGHT_MOD_ID) && resolveAccess() != null;
	}

    /**
     * Looks up a public animation constant in EpicFight's Animations class.
     *
     * @param field constant field name in EpicFight's Animations class
     * @return the resolved animation, or {@code null} when EpicFight is
     *         absent, the name is null, or the field cannot be read
     */
	@Nullable
	public static Object animationField(String field) {
		if (field == null || ModList.get() == null || !ModList.get().isLoaded(EPIC_FIGHT_MOD_ID)) return null;
		// Reached only when the mod is loaded, so misses are not cached while EpicFight is absent.
		Object animation = resolveNamed(field);
		return animation == MISSING_ANIMATION ? null : animation;
	}

	private static Object resolveNamed(String field) {
		Object animation = NAMED_ANIMATIONS.get(field);
		if (animation != null) return animation;
		try {
			// getField finds only public fields; get(null) reads the static value.
			animation = loadClass(ANIMATIONS_CLASS).getField(field).get(null);
		} catch (ClassNotFoundException | NoSuchFieldException | IllegalAccessException
				 | RuntimeException | LinkageError ignored) {
			animation = null;
		}
		// A field that exists but holds null is cached as missing too.
		animation = animation == null ? MISSING_ANIMATION : animation;
		NAMED_ANIMATIONS.put(field, animation);
		return animation;
	}

    private static final String ATTRIBUTES_CLASS =
            "yesman.epicfight.world.entity.ai.attribute.EpicFightAttributes";
    // Indices 0-3 are the offhand targets, 4-6 the main-hand sources copied into them.
    private static final String[] COMBAT_ATTRIBUTE_FIELDS = {
            "OFFHAND_ATTACK_DAMAGE", "OFFHAND_IMPACT", "OFFHAND_ARMOR_NEGATION",
            "OFFHAND_MAX_STRIKES", "IMPACT", "ARMOR_NEGATION", "MAX_STRIKES",
            "OFFHAND_ATTACK_SPEED"
    };
    private static volatile boolean combatAttributesResolved;
    private static Attribute[] combatAttributes;

	/**
     * Copies the NPC's attack damage and main-hand impact, armor negation and
     * strike count into EpicFight's offhand attributes before a strike.
     *
     * @param npc actor about to strike
     * @return {@code true} when every offhand attribute was set
     */
	public static boolean prepareOffhandStrike(ShinobiNpcEntity.CustomEntity npc) {
        if (npc == null || npc.field_70170_p == null || npc.field_70170_p.field_72995_K) return false;
        if (!isAvailable()) return false;
        Attribute[] attributes = combatAttributes();
        if (attributes == null) return false;
        try {
            // All eight instances must exist before any value is written. A missing attribute,
            // including OFFHAND_ATTACK_SPEED which is never written here, leaves every offhand
            // value unchanged.
            ModifiableAttributeInstance[] instances = new ModifiableAttributeInstance[attributes.length];
            for (int index = 0; index < attributes.length; index++) {
                instances[index] = npc.func_110148_a(attributes[index]);
                if (instances[index] == null) return false;
            }
            // Indices follow COMBAT_ATTRIBUTE_FIELDS; reordering that array changes which
            // attribute receives which value.
            instances[0].func_111128_a(npc.func_233637_b_(Attributes.field_233823_f_));
            instances[1].func_111128_a(instances[4].func_111126_e());
            instances[2].func_111128_a(instances[5].func_111126_e());
            // The offhand always gets at least one strike.
            instances[3].func_111128_a(Math.max(1D, instances[6].func_111126_e()));
            return true;
        } catch (RuntimeException | LinkageError ignored) {
            return false;
        }
	}

    @Nullable
    private static Attribute[] combatAttributes() {
        // combatAttributes is written before the volatile flag, so a thread that reads the flag as
        // true also sees the array. Keep that order.
        if (combatAttributesResolved) return combatAttributes;
        synchronized (EpicFightNpcAnimationBridge.class) {
            if (combatAttributesResolved) return combatAttributes;
            try {
                Class<?> attributes = loadClass(ATTRIBUTES_CLASS);
                Attribute[] resolved = new Attribute[COMBAT_ATTRIBUTE_FIELDS.length];
                for (int index = 0; index < COMBAT_ATTRIBUTE_FIELDS.length; index++) {
                    Object value = attributes.getField(COMBAT_ATTRIBUTE_FIELDS[index]).get(null);
                    // One attribute that is missing or not an Attribute discards the whole set,
                    // and that null result is cached like a success.
                    Object attribute = value instanceof RegistryObject ? ((RegistryObject<?>) value).get() : null;
                    if (!(attribute instanceof Attribute)) {
                        resolved = null;
                        break;
                    }
                    resolved[index] = (Attribute) attribute;
                }
                combatAttributes = resolved;
            } catch (ClassNotFoundException | NoSuchFieldException | IllegalAccessException
                     | RuntimeException | LinkageError ignored) {
                combatAttributes = null;
            }
            combatAttributesResolved = true;
            return combatAttributes;
        }
    }

    private static final String ENTITY_STATE_CLASS = "yesman.epicfight.api.animation.types.EntityState";

    private static volatile boolean stateResolved;
    private static MethodHandle getEntityState;
    private static MethodHandle inaction;

    /**
     * Reads the EpicFight patch's current {@code EntityState}. A missing or
     * mismatched capability counts as not in action.
     *
     * @param npc server NPC to inspect
     * @return {@code true} only while the patch's state reports inaction
     */
    public static boolean isInAction(ShinobiNpcEntity.CustomEntity npc) {
        // Any failed guard, including a dead NPC, reports not in action.
        if (npc == null || npc.field_70170_p == null || npc.field_70170_p.field_72995_K
                || !npc.func_70089_S()) return false;
        if (ModList.get() == null || !ModList.get().isLoaded(EPIC_FIGHT_MOD_ID)) return false;
        Access access = resolveAccess();
        if (access == null || !resolveState()) return false;
        try {
            Object patch = npc.getCapability(access.capability).orElse(null);
            if (patch == null || !access.patchClass.isInstance(patch)) return false;
            Object state = getEntityState.invoke(patch);
            // The handle returns a boxed Object, so the result is compared with Boolean.TRUE
            // rather than cast.
            return state != null && Boolean.TRUE.equals(inaction.invoke(state));
        } catch (Throwable failure) {
            if (failure instanceof VirtualMachineError) {
                throw (VirtualMachineError) failure;
            }
            return false;
        }
    }

    private static boolean resolveState() {
        if (stateResolved) return getEntityState != null && inaction != null;
        synchronized (EpicFightNpcAnimationBridge.class) {
            if (stateResolved) return getEntityState != null && inaction != null;
            try {
                Class<?> state = loadClass(ENTITY_STATE_CLASS);
                getEntityState = MethodHandles.publicLookup().findVirtual(
                        loadClass(PATCH_CLASS), "getEntityState", MethodType.methodType(state)
                ).asType(MethodType.methodType(Object.class, Object.class));
                inaction = MethodHandles.publicLookup().findVirtual(
                        state, "inaction", MethodType.methodType(boolean.class)
                ).asType(MethodType.methodType(Object.class, Object.class));
            } catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException
                     | RuntimeException | LinkageError ignored) {
                getEntityState = null;
                inaction = null;
            }
            stateResolved = true;
            return getEntityState != null && inaction != null;
        }
    }

    private static HitOwnership playNamed(ShinobiNpcEntity.CustomEntity npc, String field,
                                          boolean collider) {
		if (npc == null || npc.field_70170_p == null || npc.field_70170_p.field_72995_K || !npc.func_70089_S()
				|| npc.field_70128_L || !ModList.get().isLoaded(EPIC_FIGHT_MOD_ID)) return HitOwnership.FALLBACK_REQUIRED;
		Access access = resolveAccess();
		if (access == null) return HitOwnership.FALLBACK_REQUIRED;
		try {
			Object animation = resolveNamed(field);
			if (animation == MISSING_ANIMATION) return HitOwnership.FALLBACK_REQUIRED;
			LazyOptional<Object> patch = npc.getCapability(access.capability);
			Object installed = patch.orElse(null);
			if (installed == null || !access.patchClass.isInstance(installed)) return HitOwnership.FALLBACK_REQUIRED;
			// invoke casts the animation to StaticAnimation at call time. A named field of another
			// type throws and is reported as FALLBACK_REQUIRED. 0.0F fills the method's float
			// parameter.
			access.playSynchronized.invoke(installed, animation, 0.0F);
			// The collider flag only picks the reported ownership; playback is the same either
			// way.
			return collider ? HitOwnership.EPIC_FIGHT_OWNS_HIT : HitOwnership.ANIMATION_ONLY;
		} catch (Throwable expected) {
			// Errors the VM cannot recover from and thread stops are rethrown; every other failure
			// becomes a fallback.
			if (expected instanceof VirtualMachineError) throw (VirtualMachineError) expected;
			if (expected instanceof ThreadDeath) throw (ThreadDeath) expected;
			return HitOwnership.FALLBACK_REQUIRED;
		}
	}

    private static HitOwnership play(ShinobiNpcEntity.CustomEntity npc, Animation animation, boolean colliderOwnsHit) {
        if (npc == null || npc.field_70170_p == null || npc.field_70170_p.field_72995_K || !npc.func_70089_S()
                || npc.field_70128_L) return HitOwnership.FALLBACK_REQUIRED;
        if (!ModList.get().isLoaded(EPIC_FIGHT_MOD_ID)) return HitOwnership.FALLBACK_REQUIRED;
        Access access = resolveAccess();
        if (access == null) return HitOwnership.FALLBACK_REQUIRED;
        try {
			LazyOptional<Object> patch = npc.getCapability(access.capability);
			Object installed = patch.orElse(null);
            if (installed == null || !access.patchClass.isInstance(installed)) return HitOwnership.FALLBACK_REQUIRED;
            // CANCEL plays BIPED_IDLE. A chosen static field that held null means no playback.
            Object selected = animation == Animation.SWORD_DASH ? access.swordDash
                    : animation == Animation.STEP_BACKWARD ? access.stepBackward : access.cancel;
            if (selected == null) return HitOwnership.FALLBACK_REQUIRED;
            access.playSynchronized.invoke(installed, selected, 0.0F);
            return colliderOwnsHit ? HitOwnership.EPIC_FIGHT_OWNS_HIT : HitOwnership.ANIMATION_ONLY;
        } catch (Throwable expected) {
            if (expected instanceof VirtualMachineError) throw (VirtualMachineError) expected;
            if (expected instanceof ThreadDeath) throw (ThreadDeath) expected;
            return HitOwnership.FALLBACK_REQUIRED;
        }
    }

    @SuppressWarnings("unchecked")
    private static Access resolveAccess() {
        // The flag is set once the attempt ends, so every failure path, including the early return
        // below, leaves access null for the rest of the run and is never retried.
        if (resolved) return access;
        synchronized (EpicFightNpcAnimationBridge.class) {
            if (resolved) return access;
            try {
                Class<?> capabilities = loadClass(CAPABILITIES_CLASS);
				Field capabilityField = capabilities.getField("CAPABILITY_ENTITY");
				Object rawCapability = capabilityField.get(null);
				if (!(rawCapability instanceof Capability<?>)) return null;
                Class<?> patch = loadClass(PATCH_CLASS);
                Class<?> staticAnimation = loadClass(STATIC_ANIMATION_CLASS);
                Class<?> animations = loadClass(ANIMATIONS_CLASS);
                MethodHandle playSynchronized = MethodHandles.publicLookup().findVirtual(
                        patch, "playAnimationSynchronized",
                        MethodType.methodType(void.class, staticAnimation, float.class));
                Object swordDash = animations.getField("SWORD_DASH").get(null);
                Object stepBackward = animations.getField("BIPED_STEP_BACKWARD").get(null);
                Object cancel = animations.getField("BIPED_IDLE").get(null);
                access = new Access((Capability<Object>) rawCapability, patch, playSynchronized,
                        swordDash, stepBackward, cancel);
            } catch (ClassNotFoundException | NoSuchFieldException | NoSuchMethodException
                     | IllegalAccessException | RuntimeException | LinkageError expected) {
                access = null;
            } finally {
                resolved = true;
            }
            return access;
        }
    }

    private static Class<?> loadClass(String name) throws ClassNotFoundException {
        // The context loader is tried first, then this class's loader. Passing false defers static
        // initializers until the first field read.
        ClassLoader context = Thread.currentThread().getContextClassLoader();
        if (context != null) {
            try {
                return Class.forName(name, false, context);
            } catch (ClassNotFoundException ignored) {
            }
        }
        return Class.forName(name, false, EpicFightNpcAnimationBridge.class.getClassLoader());
    }

    private enum Animation { SWORD_DASH, STEP_BACKWARD, CANCEL }

    /** Resolved EpicFight capability, synchronized playback handle and fixed animations. */
    private static final class Access {
        private final Capability<Object> capability;
        private final Class<?> patchClass;
        private final MethodHandle playSynchronized;
        private final Object swordDash;
        private final Object stepBackward;
        private final Object cancel;

        private Access(Capability<Object> capability, Class<?> patchClass,
                       MethodHandle playSynchronized, Object swordDash,
                       Object stepBackward, Object cancel) {
            this.capability = capability;
            this.patchClass = patchClass;
            this.playSynchronized = playSynchronized;
            this.swordDash = swordDash;
            this.stepBackward = stepBackward;
            this.cancel = cancel;
        }
    }
}

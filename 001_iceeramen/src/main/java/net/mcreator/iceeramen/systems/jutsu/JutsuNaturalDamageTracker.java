/*
 * Records which owner and jutsu damage type are behind fire or drowning on an entity, storing a
 * type, an owner UUID and an expiry tick in the entity's persistent data. The tag methods write or
 * clear that data on the server. onLivingAttack intercepts natural fire damage, validates the fire
 * tag, cancels the hit and re-applies the same amount with a source attributed to the live owner.
 * waterDrowningSource reads the water tag on demand. Both readers throw on missing or malformed
 * fields and drop the tag once the owner is no longer live.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.util.UUID;

import net.minecraft.entity.Entity;
import net.minecraft.entity.LivingEntity;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.util.DamageSource;
import net.minecraft.world.server.ServerWorld;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Persistent metadata that lets natural fire and drowning damage keep a jutsu
 * attribution.
 *
 * <p>The producer stores an explicit damage type, owner and expiry tick.
 * Readers reconstruct only that explicit identifier; malformed or unknown
 * tracked state throws.</p>
 */
@Mod.EventBusSubscriber(modid = "iceeramen")
public final class JutsuNaturalDamageTracker {
    /**
     * Each element keeps three keys: type, owner UUID and expiry game tick. The owner may also
     * appear as keys with Most/Least suffixes, which both the presence check and the removal
     * cover.
     */
    private static final String FIRE_TYPE_KEY = "iceeramen_jutsu_fire_type";
    private static final String FIRE_OWNER_KEY = "iceeramen_jutsu_fire_owner";
    private static final String FIRE_EXPIRES_KEY = "iceeramen_jutsu_fire_expires";
    private static final String WATER_TYPE_KEY = "iceeramen_jutsu_water_type";
    private static final String WATER_OWNER_KEY = "iceeramen_jutsu_water_owner";
    private static final String WATER_EXPIRES_KEY = "iceeramen_jutsu_water_expires";
    /**
     * Tag lifetimes in ticks: a fire tag set at tick 1000 expires at 1260, is still honored at
     * tick 1260 and is cleared at 1261.
     */
    private static final int FIRE_TAG_TICKS = 260;
    private static final int WATER_TAG_TICKS = 160;
    /**
     * NBT type ids for type-checked lookups; 99 matches any numeric tag.
     */
    private static final int TAG_STRING = 8;
    private static final int TAG_ANY_NUMERIC = 99;
    /**
     * Set only while onLivingAttack re-applies damage, so a nested attack event during that call
     * returns at once.
     */
    private static boolean rerouting;

    private JutsuNaturalDamageTracker() {}

    public static void tagFire(LivingEntity target, Entity owner, String damageType) {
        if (target == null || target.field_70170_p == null || target.field_70170_p.field_72995_K) {
            return;
        }
        // The type is validated before the owner check, so a bad type throws even when the call
        // would only clear the tag.
        requireDamageType(damageType, "jutsu fire damage tag");
        if (!ElementalJutsuDamage.isFireJutsuDamageType(damageType)) {
            throw new IllegalArgumentException("jutsu fire damage tag received non-fire damage type "
                    + damageType + ".");
        }
        CompoundNBT data = target.getPersistentData();
        // A null owner removes any existing fire tag instead of writing an ownerless one.
        if (owner == null) {
            clearFire(data);
            return;
        }
        data.func_74778_a(FIRE_TYPE_KEY, damageType);
        // A new tag overwrites type, owner and expiry, which restarts the 260-tick window.
        data.func_74772_a(FIRE_EXPIRES_KEY,
                target.field_70170_p.func_82737_E() + FIRE_TAG_TICKS);
        data.func_186854_a(FIRE_OWNER_KEY, owner.func_110124_au());
    }

    public static void tagFire(Entity target, Entity owner, String damageType) {
        // Non-living targets are ignored without error.
        if (target instanceof LivingEntity) {
            tagFire((LivingEntity) target, owner, damageType);
        }
    }

    /**
     * Clears the fire metadata and extinguishes the target when the fire was
     * tagged by the given owner. The Most/Least UUID halves are cleared too.
     */
    public static boolean clearFireFromOwner(LivingEntity target, UUID ownerId) {
        if (target == null || ownerId == null || target.field_70170_p == null
                || target.field_70170_p.field_72995_K) {
            return false;
        }
        CompoundNBT data = target.getPersistentData();
        // Returns false unless the stored owner matches, so one owner cannot clear fire tagged by
        // another.
        if (!data.func_186855_b(FIRE_OWNER_KEY)
                || !ownerId.equals(data.func_186857_a(FIRE_OWNER_KEY))) {
            return false;
        }
        clearFire(data);
        target.func_70066_B();
        return true;
    }

    public static void tagWaterDrowning(LivingEntity target, Entity owner) {
        // Falls back to a fixed water damage type for callers that pass none.
        tagWaterDrowning(target, owner, "iceeramen_water_dragon_drowning");
    }

    public static void tagWaterDrowning(LivingEntity target, Entity owner, String damageType) {
        if (target == null || target.field_70170_p == null || target.field_70170_p.field_72995_K) {
            return;
        }
        requireDamageType(damageType, "jutsu water drowning tag");
        if (!ElementalJutsuDamage.isWaterDrowningDamageType(damageType)) {
            throw new IllegalArgumentException(
                    "jutsu water drowning tag received non-water-drowning damage type " + damageType + ".");
        }
        CompoundNBT data = target.getPersistentData();
        if (owner == null) {
            clearWater(data);
            return;
        }
        data.func_74778_a(WATER_TYPE_KEY, damageType);
        data.func_74772_a(WATER_EXPIRES_KEY,
                target.field_70170_p.func_82737_E() + WATER_TAG_TICKS);
        data.func_186854_a(WATER_OWNER_KEY, owner.func_110124_au());
    }

    /**
     * Reconstructs the active tracked water damage source. Missing, expired or
     * malformed metadata and an unknown damage id throw; if the owner is no
     * longer live, the tag is cleared and plain drowning is returned.
     */
    public static DamageSource waterDrowningSource(Entity target) {
        if (!(target instanceof LivingEntity)) {
            throw new IllegalArgumentException("Water drowning damage source requires a living target "
                    + "with tracked jutsu owner metadata.");
        }
        LivingEntity living = (LivingEntity) target;
        TrackedDamageState state = readActiveTrackedState(living, WATER_TYPE_KEY, WATER_OWNER_KEY,
                WATER_EXPIRES_KEY, "water drowning damage source");
        // Expiry, type and owner have already been read, so an expired tag throws before its type
        // is judged.
        if (!ElementalJutsuDamage.isWaterDrowningDamageType(state.damageType)) {
            throw new IllegalStateException("water drowning damage source has unknown water-drowning "
                    + "damage type " + state.damageType + ".");
        }
        Entity owner = resolveTrackedOwner(living, state.ownerId);
        if (owner == null) {
            clearWater(living.getPersistentData());
            return DamageSource.field_76369_e;
        }
        return ElementalJutsuDamage.waterDrowning(state.damageType, owner);
    }

    @SubscribeEvent
    public static void onLivingAttack(LivingAttackEvent event) {
        // Returns at once while rerouting, when the entity or its world is missing, or when the
        // world flag checked here is set.
        if (rerouting || event == null || event.getEntityLiving() == null
                || event.getEntityLiving().field_70170_p == null
                || event.getEntityLiving().field_70170_p.field_72995_K) {
            return;
        }
        DamageSource source = event.getSource();
        // Only the three natural fire sources, compared by identity, are rerouted; any other
        // damage passes through untouched.
        if (!isNaturalFireSource(source)) {
            return;
        }
        LivingEntity target = event.getEntityLiving();
        CompoundNBT data = target.getPersistentData();
        // An entity with no fire keys at all takes natural damage as usual; if any key is present,
        // full validation runs and throws on malformed data.
        if (!hasAnyTrackedData(data, FIRE_TYPE_KEY, FIRE_OWNER_KEY, FIRE_EXPIRES_KEY)) {
            return;
        }
        // Expiry is checked before type and owner, so an expired tag is cleared even if its other
        // fields are incomplete; a missing or non-numeric expiry still throws.
        long expires = readRequiredExpiry(data, FIRE_EXPIRES_KEY, "natural fire jutsu expiry");
        if (expires < target.field_70170_p.func_82737_E()) {
            clearFire(data);
            return;
        }
        String damageType = readRequiredDamageType(data, FIRE_TYPE_KEY,
                "natural fire jutsu damage type");
        if (!ElementalJutsuDamage.isFireJutsuDamageType(damageType)) {
            throw new IllegalStateException("natural fire jutsu reroute has unknown fire damage type "
                    + damageType + ".");
        }
        UUID ownerId = readRequiredOwnerId(data, FIRE_OWNER_KEY, "natural fire jutsu owner");
        Entity owner = resolveTrackedOwner(target, ownerId);
        // If the owner is no longer live, the tag is dropped and this hit stays natural.
        if (owner == null) {
            clearFire(data);
            return;
        }

        DamageSource jutsuSource = ElementalJutsuDamage.fromDamageType(damageType, owner);
        // The original hit is cancelled and the same amount is re-applied with the
        // owner-attributed source, so the damage is not doubled.
        event.setCanceled(true);
        rerouting = true;
        // The finally block resets the flag even if the re-applied damage throws, so later events
        // are not skipped.
        try {
            target.func_70097_a(jutsuSource, event.getAmount());
        } finally {
            rerouting = false;
        }
    }

    private static boolean isNaturalFireSource(DamageSource source) {
        return source == DamageSource.field_76370_b
                || source == DamageSource.field_76372_a
                || source == DamageSource.field_76371_c;
    }

    private static Entity resolveTrackedOwner(LivingEntity target, UUID ownerId) {
        // Outside a server world the owner is treated as gone.
        return target != null && target.field_70170_p instanceof ServerWorld
                ? JutsuOwnerLifecycle.findLiveOwner((ServerWorld) target.field_70170_p, ownerId)
                : null;
    }

    private static void requireDamageType(String damageType, String source) {
        // A string of only spaces counts as missing.
        if (damageType == null || damageType.trim().isEmpty()) {
            throw new IllegalArgumentException(source + " requires an explicit damage type.");
        }
    }

    private static TrackedDamageState readActiveTrackedState(LivingEntity target, String typeKey,
                                                             String ownerKey, String expiresKey,
                                                             String source) {
        if (target == null || target.field_70170_p == null) {
            throw new IllegalArgumentException(source + " requires a living target in a world.");
        }
        CompoundNBT data = target.getPersistentData();
        // Unlike onLivingAttack, a tag with no keys throws here, because callers expect an active
        // tag.
        if (!hasAnyTrackedData(data, typeKey, ownerKey, expiresKey)) {
            throw new IllegalStateException(source + " requires tracked jutsu damage metadata.");
        }
        long expires = readRequiredExpiry(data, expiresKey, source + " expiry");
        if (expires < target.field_70170_p.func_82737_E()) {
            throw new IllegalStateException(source + " tracked metadata expired at tick "
                    + expires + ".");
        }
        String damageType = readRequiredDamageType(data, typeKey, source + " damage type");
        UUID ownerId = readRequiredOwnerId(data, ownerKey, source + " owner");
        return new TrackedDamageState(damageType, ownerId);
    }

    private static boolean hasAnyTrackedData(CompoundNBT data, String typeKey, String ownerKey,
                                             String expiresKey) {
        // Any single key, including a bare UUID half, counts as tracked data, so a partly written
        // tag is reported rather than ignored.
        return data != null && (data.func_74764_b(typeKey) || data.func_74764_b(expiresKey)
                || data.func_186855_b(ownerKey)
                || data.func_74764_b(ownerKey + "Most")
                || data.func_74764_b(ownerKey + "Least"));
    }

    private static String readRequiredDamageType(CompoundNBT data, String key, String label) {
        if (!data.func_150297_b(key, TAG_STRING)) {
            throw new IllegalStateException(label + " must be a string.");
        }
        // The stored value is trimmed, so a type made only of whitespace throws.
        String damageType = data.func_74779_i(key).trim();
        if (damageType.isEmpty()) {
            throw new IllegalStateException(label + " cannot be empty.");
        }
        return damageType;
    }

    private static long readRequiredExpiry(CompoundNBT data, String key, String label) {
        if (!data.func_150297_b(key, TAG_ANY_NUMERIC)) {
            throw new IllegalStateException(label + " must be numeric.");
        }
        double value = data.func_74769_h(key);
        // The number is first read as a double to reject fractions, negatives, NaN and values
        // beyond long range in any numeric tag type: 1260.0 passes, while 12.5 and -1 throw. The
        // long read afterwards returns the value.
        if (!Double.isFinite(value) || Math.floor(value) != value || value < 0.0D
                || value > 9_223_372_036_854_775_807.0D) {
            throw new IllegalStateException(label + " must be a non-negative whole tick in long range: "
                    + value + ".");
        }
        return data.func_74763_f(key);
    }

    private static UUID readRequiredOwnerId(CompoundNBT data, String key, String label) {
        // Only the single UUID form is accepted; Most/Least halves on their own throw here.
        if (!data.func_186855_b(key)) {
            throw new IllegalStateException(label + " must be a UUID.");
        }
        return data.func_186857_a(key);
    }

    /**
     * Every key and every UUID form is removed, so hasAnyTrackedData then finds nothing.
     */
    private static void clearFire(CompoundNBT data) {
        data.func_82580_o(FIRE_TYPE_KEY);
        removeUniqueId(data, FIRE_OWNER_KEY);
        data.func_82580_o(FIRE_EXPIRES_KEY);
    }

    private static void clearWater(CompoundNBT data) {
        data.func_82580_o(WATER_TYPE_KEY);
        removeUniqueId(data, WATER_OWNER_KEY);
        data.func_82580_o(WATER_EXPIRES_KEY);
    }

    private static void removeUniqueId(CompoundNBT data, String key) {
        data.func_82580_o(key);
        data.func_82580_o(key + "Most");
        data.func_82580_o(key + "Least");
    }

    /**
     * Immutable pair passed from readActiveTrackedState to its caller.
     */
    private static final class TrackedDamageState {
        private final String damageType;
        private final UUID ownerId;

        private TrackedDamageState(String damageType, UUID ownerId) {
            this.damageType = damageType;
            this.ownerId = ownerId;
        }
    }
}

/*
 * Keeps a per-entity ledger of fire contributions in persistent NBT and turns natural fire damage
 * into jutsu damage credited to whoever lit the burn. Ignition adds or extends a keyed entry, then
 * restoreSurvivingFire picks the entry that burns longest, sets the native fire timer from it and
 * copies its owner, type and context into flat metadata keys. The attack handler reads those flat
 * keys, cancels the natural hit and deals the same amount again as owned damage inside a matching
 * effect context. Clearing by owner, by absorption or by protection edits the ledger and then
 * restores the winner again. A separate set of keys tags a water owner for drowning damage.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.util.ArrayList;
import java.util.UUID;

import net.mcreator.iceeramen.systems.progression.ShinobiBuildSystem;
import net.minecraft.enchantment.ProtectionEnchantment;
import net.minecraft.entity.Entity;
import net.minecraft.entity.LivingEntity;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.util.DamageSource;
import net.minecraft.world.server.ServerWorld;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Tracks natural vanilla fire damage as a stack of ownership contributions.
 *
 * <p>The stack keeps the longest remaining burn as the native fire timer while each
 * contribution remembers whether it originated from a direct or area requirement. Removing an
 * area contribution leaves the other contributions in place and immediately restores any surviving
 * burn with its original expiry and owner/context.</p>
 */
@Mod.EventBusSubscriber(modid = "iceeramen")
public final class JutsuNaturalDamageTracker {
    /**
     * Flat keys holding the winning entry's metadata; restoreSurvivingFire rewrites them from the
     * ledger, and onLivingAttack reads them.
     */
    private static final String FIRE_TYPE_KEY = "iceeramen_jutsu_fire_type";
    private static final String FIRE_OWNER_KEY = "iceeramen_jutsu_fire_owner";
    private static final String FIRE_EXPIRES_KEY = "iceeramen_jutsu_fire_expires";
    private static final String FIRE_AREA_EFFECT_KEY = "iceeramen_jutsu_fire_area_effect";
    private static final String FIRE_AREA_REQUIREMENT_KEY = "iceeramen_jutsu_fire_area_requirement";
    private static final String FIRE_DIRECT_BASELINE_KEY = "iceeramen_jutsu_fire_direct_baseline";
    private static final String WATER_TYPE_KEY = "iceeramen_jutsu_water_type";
    private static final String WATER_OWNER_KEY = "iceeramen_jutsu_water_owner";
    private static final String WATER_EXPIRES_KEY = "iceeramen_jutsu_water_expires";
    /**
     * Compound of ledger entries keyed by contribution; each entry holds BurnUntil (absolute world
     * tick) plus optional Type, Owner, Requirement, Area and Effect.
     */
    private static final String FIRE_LEDGER_KEY = "iceeramen_jutsu_fire_contributions";
    private static final String FIRE_EFFECT_KEY = "iceeramen_jutsu_fire_effect";
    private static final String FIRE_REQUIREMENT_KEY = "iceeramen_jutsu_fire_requirement";

    /**
     * 8 seconds at 20 ticks per second, so 160 ticks.
     */
    private static final int WATER_TAG_TICKS = 8 * 20;

    /**
     * Standard NBT type ids: 8 is the string tag, and 99 is the wildcard that matches any numeric
     * tag in a type check.
     */
    private static final int TAG_STRING = 8;
    private static final int TAG_ANY_NUMERIC = 99;

    /**
     * Set while onLivingAttack deals the rerouted damage, so that the nested attack returns early
     * from the handler instead of being handled again.
     */
    private static boolean rerouting;

    private JutsuNaturalDamageTracker() {
    }

    /**
     * Converts seconds to ticks and applies the target's fire protection reduction before handing
     * off to igniteTicks; a target that is not living gets plain native fire with no ledger.
     */
    public static void ignite(Entity target, Entity owner, String damageType, int seconds) {
        // Client-side worlds and non-positive durations are ignored, so the ledger is only written
        // on the server.
        if (target == null || target.field_70170_p == null || target.field_70170_p.field_72995_K || seconds <= 0) {
            return;
        }
        if (!(target instanceof LivingEntity)) {
            target.func_70015_d(seconds);
            return;
        }

        // Multiplying as a long keeps large second counts from overflowing before the clamp; for
        // example, 5 seconds becomes 100 ticks.
        int ticks = (int) Math.min(Integer.MAX_VALUE, seconds * 20L);
        ticks = ProtectionEnchantment.func_92093_a((LivingEntity) target, ticks);
        igniteTicks((LivingEntity) target, owner, damageType, ticks);
    }

    /**
     * Adds or extends this owner's ledger entry for this cast and then restores the native fire
     * from the longest entry. A null or blank damage type, or one that is not fire, throws before
     * anything is stored.
     */
    public static void igniteTicks(LivingEntity target, Entity owner, String damageType, int ticks) {
        if (target == null || target.field_70170_p == null || target.field_70170_p.field_72995_K || ticks <= 0) {
            return;
        }
        // Scaling happens before validation and suppression checks, so a scaled result of zero or
        // less is still stored as an entry that pruneExpired will remove.
        ticks = ShinobiBuildSystem.scaleIncomingStatusTicks(target, ticks);

        requireDamageType(damageType, "jutsu fire ignition");
        if (!ElementalJutsuDamage.isFireJutsuDamageType(damageType)) {
            throw new IllegalArgumentException(
                    "Jutsu fire ignition received non-fire damage type " + damageType + ".");
        }
        // Suppressed areas and protected targets return before the ledger is touched, so an
        // existing burn is left unchanged.
        if (JutsuEffectContext.isCurrentAreaSuppressed(target)) {
            return;
        }
        if (PretaChakraAbsorptionSystem.tryProtectTarget(
                target, owner, JutsuEffectContext.current() == null ? damageType : JutsuEffectContext.current().getRequirementId())) {
            return;
        }

        CompoundNBT data = target.getPersistentData();
        // Passing true makes sure a ledger exists, building it from legacy flat keys or the
        // current native fire when none is stored yet.
        CompoundNBT entries = fireEntries(target, true);
        // Reconciling first records any native fire that vanilla added outside the ledger; pruning
        // then drops finished entries before the new one is merged.
        reconcileNativeFire(target, entries);
        pruneExpired(entries, target.field_70170_p.func_82737_E());

        JutsuEffectContext.Context context = JutsuEffectContext.current();
        boolean area = context != null && context.isArea();
        String requirement = context == null ? damageType : context.getRequirementId();
        UUID effect = context == null ? null : context.getEffectId();
        // One entry per owner, cast kind, damage type and effect. For example, a direct cast with
        // no context gives "direct:<uuid>:<type>:legacy", and an ownerless ignition always lands
        // in the shared "vanilla" entry.
        String key = owner == null ? "vanilla"
                : (area ? "area:" : "direct:") + owner.func_110124_au() + ":" + damageType + ":"
                + (effect == null ? "legacy" : effect);
        // A missing key yields an empty compound, so a new entry starts with BurnUntil 0.
        CompoundNBT entry = entries.func_74775_l(key);
        // Extends but never shortens: an existing BurnUntil of 300 with now=200 and ticks=60 keeps
        // 300, while ticks=150 raises it to 350.
        entry.func_74772_a(
                "BurnUntil",
                Math.max(entry.func_74763_f("BurnUntil"), target.field_70170_p.func_82737_E() + ticks));
        // Ownerless entries carry only BurnUntil, so they can win the timer but leave the flat
        // owner metadata cleared.
        if (owner != null) {
            entry.func_74778_a("Type", damageType);
            entry.func_186854_a("Owner", owner.func_110124_au());
            entry.func_74778_a("Requirement", requirement);
            entry.func_74757_a("Area", area);
            if (effect != null) {
                entry.func_186854_a("Effect", effect);
            }
        }
        entries.func_218657_a(key, entry);
        data.func_218657_a(FIRE_LEDGER_KEY, entries);
        restoreSurvivingFire(target, entries);
    }
    /**
     * Removes fire entries contributed by the given owner from the target's natural burn stack.
     * The longest surviving contribution is immediately restored as the visible native fire.
     */
    public static boolean clearFireFromOwner(LivingEntity target, UUID ownerId) {
        // Returns true only when at least one entry was removed, and only then is the native fire
        // recalculated.
        if (target == null || ownerId == null || target.field_70170_p == null || target.field_70170_p.field_72995_K) {
            return false;
        }
        CompoundNBT entries = fireEntries(target, false);
        if (entries == null) {
            return false;
        }
        reconcileNativeFire(target, entries);
        boolean changed = false;
        JutsuEffectContext.Context current = JutsuEffectContext.current();
        // Iterates a copy of the key set because entries are removed during the loop.
        for (String key : new ArrayList<>(entries.func_150296_c())) {
            CompoundNBT entry = entries.func_74775_l(key);
            if (entry.func_186855_b("Owner") && ownerId.equals(entry.func_186857_a("Owner"))) {
                // Inside an active context only entries from the same kind of cast are removed.
                if (current != null && current.isArea() != entry.func_74767_n("Area")) {
                    continue;
                }
                // For an area context, the entry must also carry the same effect id and
                // requirement; direct contexts match on the Area flag alone, and with no context
                // every entry of this owner is removed.
                if (current != null && current.isArea() && (!entry.func_186855_b("Effect")
                        || !current.getEffectId().equals(entry.func_186857_a("Effect"))
                        || !current.getRequirementId().equals(entry.func_74779_i("Requirement")))) {
                    continue;
                }
                entries.func_82580_o(key);
                changed = true;
            }
        }
        if (changed) {
            restoreSurvivingFire(target, entries);
        }
        return changed;
    }

    /**
     * Convenience overload that tags with a fixed water-dragon drowning type.
     */
    public static boolean tagWaterDrowning(LivingEntity target, Entity owner) {
        return tagWaterDrowning(target, owner, "iceeramen_water_dragon_drowning");
    }

    /**
     * Records one owner for drowning attribution that lasts WATER_TAG_TICKS; a later tag replaces
     * the earlier one. Returns false when nothing was tagged.
     */
    public static boolean tagWaterDrowning(LivingEntity target, Entity owner, String damageType) {
        if (target == null || target.field_70170_p == null || target.field_70170_p.field_72995_K) {
            return false;
        }
        requireDamageType(damageType, "jutsu water drowning tag");
        if (!ElementalJutsuDamage.isWaterDrowningDamageType(damageType)) {
            throw new IllegalArgumentException(
                    "jutsu water drowning tag received non-water-drowning damage type " + damageType + ".");
        }
        CompoundNBT data = target.getPersistentData();
        // A null owner erases any existing water tag rather than leaving a stale owner behind.
        if (owner == null) {
            clearWater(data);
            return false;
        }
        if (PretaChakraAbsorptionSystem.tryProtectTarget(target, owner, damageType)) {
            return false;
        }

        data.func_74778_a(WATER_TYPE_KEY, damageType);
        // Expiry is absolute: tagged at tick 1000, it stays readable through tick 1160.
        data.func_74772_a(WATER_EXPIRES_KEY, target.field_70170_p.func_82737_E() + WATER_TAG_TICKS);
        data.func_186854_a(WATER_OWNER_KEY, owner.func_110124_au());
        return true;
    }

    /**
     * Builds the drowning damage source attributed to the tracked water jutsu owner.
     */
    public static DamageSource waterDrowningSource(Entity target) {
        // Throws when the target is not living, or through readActiveTrackedState when the tag is
        // missing, malformed or expired, so callers must only ask while a tag is active.
        if (!(target instanceof LivingEntity)) {
            throw new IllegalArgumentException(
                    "Water drowning damage source requires a living target with tracked jutsu owner metadata.");
        }

        LivingEntity living = (LivingEntity) target;
        TrackedDamageState state = readActiveTrackedState(
                living,
                WATER_TYPE_KEY,
                WATER_OWNER_KEY,
                WATER_EXPIRES_KEY,
                "water drowning damage source");
        if (!ElementalJutsuDamage.isWaterDrowningDamageType(state.damageType)) {
            throw new IllegalStateException(
                    "water drowning damage source has unknown water-drowning damage type "
                            + state.damageType + ".");
        }

        // An owner that can no longer be resolved clears the tag and falls back to the plain
        // DamageSource constant, without attribution.
        Entity owner = resolveTrackedOwner(living, state.ownerId);
        if (owner == null) {
            clearWater(living.getPersistentData());
            return DamageSource.field_76369_e;
        }
        return ElementalJutsuDamage.waterDrowning(state.damageType, owner);
    }

    @SubscribeEvent
    public static void onLivingAttack(LivingAttackEvent event) {
        if (rerouting || event == null || event.getEntityLiving() == null
                || !(event.getEntityLiving().field_70170_p instanceof ServerWorld)
                || !isNaturalFireSource(event.getSource())) {
            return;
        }

        LivingEntity target = event.getEntityLiving();
        // Absorbed area entries are removed first, so their owner cannot be credited for this hit.
        boolean removedArea = clearAbsorbedAreaFire(target);
        CompoundNBT data = target.getPersistentData();
        // If removing area fire put the burn out and this is the burning-tick source, the tick's
        // damage is cancelled as well.
        if (removedArea && target.func_223314_ad() <= 0 && event.getSource() == DamageSource.field_76370_b) {
            event.setCanceled(true);
            return;
        }
        // Untracked or ownerless fire passes through as normal vanilla damage.
        if (!hasAnyTrackedData(data, FIRE_TYPE_KEY, FIRE_OWNER_KEY, FIRE_EXPIRES_KEY)) {
            return;
        }

        String damageType = readRequiredDamageType(data, FIRE_TYPE_KEY, "natural fire jutsu damage type");
        UUID ownerId = readRequiredOwnerId(data, FIRE_OWNER_KEY, "natural fire jutsu owner");
        Entity owner = resolveTrackedOwner(target, ownerId);
        // A departed owner drops the flat metadata so that later ticks stay vanilla; the ledger
        // itself is left unchanged here.
        if (owner == null) {
            clearFireMetadata(data);
            return;
        }

        // The natural hit is cancelled before the owned hit is dealt with the same amount, so the
        // target takes damage once.
        event.setCanceled(true);
        rerouting = true;
        // Recreates the original cast context: area fire re-enters its area effect at the target's
        // bounds and position, while direct fire uses the stored effect id, falling back to the
        // owner id.
        try (JutsuEffectContext.Scope ignored = data.func_186855_b(FIRE_AREA_EFFECT_KEY)
                ? JutsuEffectContext.enterArea(
                (ServerWorld) target.field_70170_p, data.func_74779_i(FIRE_AREA_REQUIREMENT_KEY),
                data.func_186857_a(FIRE_AREA_EFFECT_KEY), owner, target.func_174813_aQ(), target.func_213303_ch())
                : JutsuEffectContext.enterDirect(
                data.func_74779_i(FIRE_REQUIREMENT_KEY),
                data.func_186855_b(FIRE_EFFECT_KEY) ? data.func_186857_a(FIRE_EFFECT_KEY) : ownerId, owner)) {
            target.func_70097_a(ElementalJutsuDamage.fromDamageType(damageType, owner), event.getAmount());
        } finally {
            // Cleared in finally so that an exception during the rerouted hit cannot leave later
            // attacks skipped.
            rerouting = false;
        }
    }

    @SubscribeEvent
    public static void onLivingUpdate(LivingEvent.LivingUpdateEvent event) {
        // Each tick, entities that hold a compound ledger (tag id 10) are checked for absorbed
        // area fire; entities with no ledger are skipped at once.
        LivingEntity target = event.getEntityLiving();
        if (target.field_70170_p instanceof ServerWorld && target.getPersistentData()
                .func_150297_b(FIRE_LEDGER_KEY, 10)) {
            clearAbsorbedAreaFire(target);
        }
    }

    /**
     * Removes area fire contributions whose effect was consumed or absorbed and restores any
     * surviving burn.
     */
    public static boolean clearAbsorbedAreaFire(LivingEntity target) {
        // Returns whether any area entry was removed, but always re-applies the winning entry, so
        // the native timer and flat metadata are refreshed even when nothing changed.
        if (target == null || !(target.field_70170_p instanceof ServerWorld)) {
            return false;
        }
        CompoundNBT entries = fireEntries(target, false);
        if (entries == null) {
            return false;
        }
        reconcileNativeFire(target, entries);
        ServerWorld world = (ServerWorld) target.field_70170_p;
        pruneExpired(entries, world.func_82737_E());
        boolean removedArea = false;
        for (String key : new ArrayList<>(entries.func_150296_c())) {
            CompoundNBT entry = entries.func_74775_l(key);
            if (entry.func_74767_n("Area") && entry.func_186855_b("Effect")) {
                String requirement = entry.func_74779_i("Requirement");
                // Entries with no requirement, and exempt requirements, are never offered for
                // absorption.
                if (requirement.isEmpty() || SaiInkFlushSystem.isExempt(requirement)) {
                    continue;
                }
                UUID effect = entry.func_186857_a("Effect");
                Entity owner = entry.func_186855_b("Owner")
                        ? resolveTrackedOwner(target, entry.func_186857_a("Owner")) : null;
                // An entry is removed when its effect is already consumed or this call absorbs it;
                // an unresolvable owner is passed as null.
                if (SaiInkFlushSystem.isEffectConsumed(world, effect)
                        || SaiInkFlushSystem.tryAbsorb(
                        world, requirement, effect, owner, target.func_174813_aQ(), target.func_213303_ch())) {
                    entries.func_82580_o(key);
                    removedArea = true;
                }
            }
        }
        restoreSurvivingFire(target, entries);
        return removedArea;
    }

    /**
     * Does nothing unless the target is currently protected; it then offers each owned fire entry
     * and the water tag to the absorption system and drops whatever it accepts.
     */
    public static void clearProtectedJutsuDamage(LivingEntity target) {
        if (target == null || !(target.field_70170_p instanceof ServerWorld)
                || !PretaChakraAbsorptionSystem.isProtected(target)) {
            return;
        }
        CompoundNBT entries = fireEntries(target, false);
        if (entries != null) {
            reconcileNativeFire(target, entries);
            for (String key : new ArrayList<>(entries.func_150296_c())) {
                CompoundNBT entry = entries.func_74775_l(key);
                // Vanilla and other ownerless entries are skipped because there is no owner to
                // check against.
                if (!entry.func_186855_b("Owner") || !entry.func_150297_b("Type", TAG_STRING)) {
                    continue;
                }
                // Entries without a Requirement, such as those written by older code, fall back to
                // their damage type.
                String requirement = entry.func_74779_i("Requirement");
                if (requirement.isEmpty()) {
                    requirement = entry.func_74779_i("Type");
                }
                if (PretaChakraAbsorptionSystem.tryProtectTarget(
                        target, resolveTrackedOwner(target, entry.func_186857_a("Owner")), requirement)) {
                    entries.func_82580_o(key);
                }
            }
            restoreSurvivingFire(target, entries);
        }

        CompoundNBT data = target.getPersistentData();
        if (data.func_186855_b(WATER_OWNER_KEY) && PretaChakraAbsorptionSystem.tryProtectTarget(
                target, resolveTrackedOwner(target, data.func_186857_a(WATER_OWNER_KEY)),
                data.func_74779_i(WATER_TYPE_KEY))) {
            clearWater(data);
        }
    }

    /**
     * Identity comparison against the three DamageSource constants treated as natural fire.
     */
    private static boolean isNaturalFireSource(DamageSource source) {
        return source == DamageSource.field_76370_b || source == DamageSource.field_76372_a
                || source == DamageSource.field_76371_c;
    }
    /**
     * Returns the stored ledger, or builds one from legacy flat keys and the native fire. Returns
     * null only when create is false and neither a ledger nor flat metadata exists.
     */
    private static CompoundNBT fireEntries(LivingEntity target, boolean create) {
        CompoundNBT data = target.getPersistentData();
        if (data.func_150297_b(FIRE_LEDGER_KEY, 10)) {
            return data.func_74775_l(FIRE_LEDGER_KEY);
        }
        // The legacy owner check also accepts the Most/Least long pair form of a UUID.
        boolean tracked = hasAnyTrackedData(
                data, FIRE_TYPE_KEY, FIRE_OWNER_KEY, FIRE_EXPIRES_KEY);
        if (!create && !tracked) {
            return null;
        }

        CompoundNBT entries = new CompoundNBT();
        long now = target.field_70170_p.func_82737_E();
        // A still-active direct baseline is carried over as a non-area entry whose requirement is
        // its type.
        CompoundNBT baseline = data.func_74775_l(FIRE_DIRECT_BASELINE_KEY);
        if (baseline.func_74763_f("BurnUntil") > now) {
            CompoundNBT original = baseline.func_74737_b();
            original.func_74757_a("Area", false);
            original.func_74778_a("Requirement", original.func_74779_i("Type"));
            entries.func_218657_a("migrated_direct", original);
        }
        // The current native burn becomes one entry: owned if legacy flat metadata exists,
        // otherwise "vanilla". For example, 40 remaining ticks at tick 500 gives BurnUntil 540.
        int remaining = target.func_223314_ad();
        if (remaining > 0) {
            CompoundNBT entry = new CompoundNBT();
            entry.func_74772_a("BurnUntil", now + remaining);
            if (tracked) {
                entry.func_74778_a("Type", readRequiredDamageType(
                        data, FIRE_TYPE_KEY, "migrated fire type"));
                entry.func_186854_a("Owner", readRequiredOwnerId(
                        data, FIRE_OWNER_KEY, "migrated fire owner"));
                entry.func_74757_a("Area", data.func_186855_b(FIRE_AREA_EFFECT_KEY));
                entry.func_74778_a("Requirement", data.func_186855_b(FIRE_AREA_EFFECT_KEY)
                        ? data.func_74779_i(FIRE_AREA_REQUIREMENT_KEY) : entry.func_74779_i("Type"));
                if (data.func_186855_b(FIRE_AREA_EFFECT_KEY)) {
                    entry.func_186854_a("Effect", data.func_186857_a(FIRE_AREA_EFFECT_KEY));
                }
            }
            entries.func_218657_a(tracked ? "migrated_fire" : "vanilla", entry);
        }
        data.func_218657_a(FIRE_LEDGER_KEY, entries);
        return entries;
    }

    /**
     * Keeps the ledger in step with the native timer: no native fire empties it, and a native burn
     * longer than any entry is credited to "vanilla".
     */
    private static void reconcileNativeFire(LivingEntity target, CompoundNBT entries) {
        int nativeTicks = Math.max(0, target.func_223314_ad());
        if (nativeTicks == 0) {
            for (String key : new ArrayList<>(entries.func_150296_c())) {
                entries.func_82580_o(key);
            }
            return;
        }
        long expected = maximumRemaining(entries, target.field_70170_p.func_82737_E());
        // One tick of slack covers the difference between ledger time and the native countdown;
        // with native 200 and expected 150, "vanilla" becomes now+200.
        if (nativeTicks > expected + 1L) {
            CompoundNBT vanilla = entries.func_74775_l("vanilla");
            vanilla.func_74772_a("BurnUntil", Math.max(
                    vanilla.func_74763_f("BurnUntil"), target.field_70170_p.func_82737_E() + nativeTicks));
            entries.func_218657_a("vanilla", vanilla);
        }
    }

    /**
     * BurnUntil equal to now counts as expired: at tick 100, an entry ending at 100 is removed.
     */
    private static void pruneExpired(CompoundNBT entries, long now) {
        for (String key : new ArrayList<>(entries.func_150296_c())) {
            if (entries.func_74775_l(key).func_74763_f("BurnUntil") <= now) {
                entries.func_82580_o(key);
            }
        }
    }

    /**
     * Returns remaining ticks of the longest entry, or 0 for an empty ledger; expired entries add
     * nothing since negative values lose to 0.
     */
    private static long maximumRemaining(CompoundNBT entries, long now) {
        long longest = 0L;
        for (String key : entries.func_150296_c()) {
            longest = Math.max(longest, entries.func_74775_l(key).func_74763_f("BurnUntil") - now);
        }
        return longest;
    }

    /**
     * Picks the entry with the latest BurnUntil, sets the native fire to its remaining ticks and
     * mirrors its metadata into the flat keys; an empty ledger removes the ledger and puts out the
     * fire.
     */
    private static void restoreSurvivingFire(LivingEntity target, CompoundNBT entries) {
        long now = target.field_70170_p.func_82737_E();
        pruneExpired(entries, now);
        CompoundNBT winner = null;
        for (String key : entries.func_150296_c()) {
            CompoundNBT candidate = entries.func_74775_l(key);
            // On equal BurnUntil a direct entry replaces an area one, so with both ending at tick
            // 900 the direct owner is credited.
            if (winner == null || candidate.func_74763_f("BurnUntil") > winner.func_74763_f("BurnUntil")
                    || candidate.func_74763_f("BurnUntil") == winner.func_74763_f("BurnUntil")
                    && winner.func_74767_n("Area") && !candidate.func_74767_n("Area")) {
                winner = candidate;
            }
        }
        CompoundNBT data = target.getPersistentData();
        // Flat keys, including the direct baseline, are wiped before writing so that no field from
        // the previous winner survives.
        clearFireMetadata(data);
        if (winner == null) {
            data.func_82580_o(FIRE_LEDGER_KEY);
            target.func_70066_B();
            return;
        }
        data.func_218657_a(FIRE_LEDGER_KEY, entries);
        // The long difference is clamped to int because the native timer is an int.
        target.func_241209_g_((int) Math.min(Integer.MAX_VALUE, winner.func_74763_f("BurnUntil") - now));
        // Flat owner metadata is written only for entries with a string Type and an Owner;
        // otherwise the burn stays untracked.
        if (winner.func_150297_b("Type", TAG_STRING) && winner.func_186855_b("Owner")) {
            data.func_74778_a(FIRE_TYPE_KEY, winner.func_74779_i("Type"));
            data.func_186854_a(FIRE_OWNER_KEY, winner.func_186857_a("Owner"));
            data.func_74772_a(FIRE_EXPIRES_KEY, winner.func_74763_f("BurnUntil"));
            data.func_74778_a(FIRE_REQUIREMENT_KEY, winner.func_74779_i("Requirement"));
            if (winner.func_186855_b("Effect")) {
                data.func_186854_a(FIRE_EFFECT_KEY, winner.func_186857_a("Effect"));
            }
            // The area keys are set only for area entries with an effect, which selects the area
            // branch in onLivingAttack.
            if (winner.func_74767_n("Area") && winner.func_186855_b("Effect")) {
                data.func_186854_a(FIRE_AREA_EFFECT_KEY, winner.func_186857_a("Effect"));
                data.func_74778_a(FIRE_AREA_REQUIREMENT_KEY, winner.func_74779_i("Requirement"));
            }
        }
    }

    /**
     * Null on any world that is not a server world; otherwise the lookup decides whether the owner
     * is still live.
     */
    private static Entity resolveTrackedOwner(LivingEntity target, UUID ownerId) {
        return target == null || !(target.field_70170_p instanceof ServerWorld) ? null
                : JutsuOwnerLifecycle.findLiveOwner((ServerWorld) target.field_70170_p, ownerId);
    }

    /**
     * Whitespace-only types are rejected the same way as null.
     */
    private static void requireDamageType(String damageType, String source) {
        if (damageType == null || damageType.trim().isEmpty()) {
            throw new IllegalArgumentException(
                    source + " requires an explicit damage type.");
        }
    }

    /**
     * Validates the three flat keys as a unit and throws IllegalStateException on any missing,
     * malformed or expired part, naming the source in the message.
     */
    private static TrackedDamageState readActiveTrackedState(
            LivingEntity target,
            String typeKey,
            String ownerKey,
            String expiresKey,
            String source) {
        if (target == null || target.field_70170_p == null) {
            throw new IllegalArgumentException(
                    source + " requires a living target in a world.");
        }

        CompoundNBT data = target.getPersistentData();
        if (!hasAnyTrackedData(data, typeKey, ownerKey, expiresKey)) {
            throw new IllegalStateException(source + " requires tracked jutsu damage metadata.");
        }
        long expires = readRequiredExpiry(data, expiresKey, source + " expiry");
        // A tag whose expiry equals the current tick is still active.
        if (expires < target.field_70170_p.func_82737_E()) {
            throw new IllegalStateException(
                    source + " tracked metadata expired at tick " + expires + ".");
        }
        String damageType = readRequiredDamageType(data, typeKey, source + " damage type");
        UUID ownerId = readRequiredOwnerId(data, ownerKey, source + " owner");
        return new TrackedDamageState(damageType, ownerId);
    }

    /**
     * True when any part is present, even partially, so that a malformed set reaches the strict
     * readers and fails instead of being ignored.
     */
    private static boolean hasAnyTrackedData(
            CompoundNBT data, String typeKey, String ownerKey, String expiresKey) {
        return data != null
                && (data.func_74764_b(typeKey)
                || data.func_74764_b(expiresKey)
                || data.func_186855_b(ownerKey)
                || data.func_74764_b(ownerKey + "Most")
                || data.func_74764_b(ownerKey + "Least"));
    }

    /**
     * Requires a string tag and returns the trimmed value, rejecting blank strings.
     */
    private static String readRequiredDamageType(
            CompoundNBT data, String key, String label) {
        if (!data.func_150297_b(key, TAG_STRING)) {
            throw new IllegalStateException(label + " must be a string.");
        }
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
        // Reads as a double only to validate: 12.5 fails the whole-number check and -1 fails the
        // sign check; the accepted value is then reread as a long.
        double value = data.func_74769_h(key);
        if (!Double.isFinite(value)
                || Math.floor(value) != value
                || value < 0.0D
                || value > Long.MAX_VALUE) {
            throw new IllegalStateException(
                    label + " must be a non-negative whole tick in long range: "
                            + value + ".");
        }
        return data.func_74763_f(key);
    }

    /**
     * Accepts only the UUID form recognised by the NBT UUID check; a lone Most/Least pair fails
     * here.
     */
    private static UUID readRequiredOwnerId(CompoundNBT data, String key, String label) {
        if (!data.func_186855_b(key)) {
            throw new IllegalStateException(label + " must be a UUID.");
        }
        return data.func_186857_a(key);
    }

    /**
     * Removes the flat fire keys, UUIDs in both stored forms, but leaves the ledger in place.
     */
    private static void clearFireMetadata(CompoundNBT data) {
        data.func_82580_o(FIRE_TYPE_KEY);
        removeUniqueId(data, FIRE_OWNER_KEY);
        data.func_82580_o(FIRE_EXPIRES_KEY);
        removeUniqueId(data, FIRE_AREA_EFFECT_KEY);
        data.func_82580_o(FIRE_AREA_REQUIREMENT_KEY);
        data.func_82580_o(FIRE_DIRECT_BASELINE_KEY);
        removeUniqueId(data, FIRE_EFFECT_KEY);
        data.func_82580_o(FIRE_REQUIREMENT_KEY);
    }

    private static void clearWater(CompoundNBT data) {
        data.func_82580_o(WATER_TYPE_KEY);
        removeUniqueId(data, WATER_OWNER_KEY);
        data.func_82580_o(WATER_EXPIRES_KEY);
    }

    /**
     * UUIDs may exist as one tag or as a Most/Least long pair, so all three keys are removed.
     */
    private static void removeUniqueId(CompoundNBT data, String key) {
        data.func_82580_o(key);
        data.func_82580_o(key + "Most");
        data.func_82580_o(key + "Least");
    }

    /** Immutable damage type and owner read from tracked NBT metadata. */
    private static final class TrackedDamageState {
        private final String damageType;
        private final UUID ownerId;

        /**
         * Holds the values from readActiveTrackedState after validation, so both fields are
         * non-null and the type is trimmed and non-empty.
         */
        private TrackedDamageState(String damageType, UUID ownerId) {
            this.damageType = damageType;
            this.ownerId = ownerId;
        }
    }
}

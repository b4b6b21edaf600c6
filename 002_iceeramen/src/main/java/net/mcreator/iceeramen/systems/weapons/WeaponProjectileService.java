/*
 * Throws kunai and shuriken for server players, spawns projectiles at once or after a tick delay,
 * applies delayed item damage, and gates use on a scaled "strength" build stat and on chakra. The
 * throw methods check the player, item stack and stat gate, then fire through a per-weapon factory
 * lambda, charge the held stack, set a 10-tick cooldown and, for consumable weapons, spend ammo.
 * The delayed actions share two static queues. Scheduling methods add to the queues, and
 * onServerTick counts each entry down once per server tick and runs and removes it when its delay
 * reaches zero.
 */
package net.mcreator.iceeramen.systems.weapons;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

import net.mcreator.iceeramen.systems.diagnostics.IceeServerDiagnostics;
import net.mcreator.iceeramen.systems.progression.JutsuCombatService;
import net.mcreator.iceeramen.systems.progression.ShinobiBuildSystem;
import net.minecraft.entity.Entity;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.player.PlayerEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.entity.projectile.AbstractArrowEntity;
import net.minecraft.entity.projectile.ProjectileEntity;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.item.ShootableItem;
import net.minecraft.particles.IParticleData;
import net.minecraft.world.World;
import net.minecraft.world.server.ServerWorld;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Registers the static onServerTick handler on the Forge event bus for the "iceeramen" mod id, so
 * the delayed queues advance without an instance; the class only holds static members.
 */
@Mod.EventBusSubscriber(modid = "iceeramen")
public final class WeaponProjectileService {

    /**
     * Projectiles waiting to spawn, shared by every caller and drained only by onServerTick;
     * scheduling with a delay of 0 never adds here.
     */
    private static final List<DelayedProjectile> DELAYED_PROJECTILES = new ArrayList<>();
    /**
     * Pending item-damage entries kept in the same way as DELAYED_PROJECTILES; each entry holds a
     * reference to the stack it will damage, not a copy.
     */
    private static final List<DelayedItemDamage> DELAYED_ITEM_DAMAGE = new ArrayList<>();
    /**
     * Given on the 100-point range, so hasScaledBuildStat turns it into 5 / 100 * 60 = 3.0
     * effective strength.
     */
    private static final double THROWN_WEAPON_REQUIRED_KENJUTSU = 5.0D;
    /**
     * Shared by all four throw paths, for both the consumable and the infinite variants.
     */
    private static final int THROWN_WEAPON_COOLDOWN_TICKS = 10;

    private WeaponProjectileService() {
    }

    /**
     * Passes the minimum straight to hasScaledBuildStat with the "strength" key, so a minimum of
     * 10 needs an effective strength of at least 6.0.
     */
    public static boolean hasKenjutsuLevel(LivingEntity user, double minimumKenjutsu, String sourceId) {
        return hasScaledBuildStat(
                user,
                "strength",
                minimumKenjutsu,
                sourceId
        );
    }

    /**
     * Reads the same "strength" key as hasKenjutsuLevel, so for equal minimums both methods return
     * the same result.
     */
    public static boolean hasTaijutsuLevel(LivingEntity user, double minimumTaijutsu, String sourceId) {
        return hasScaledBuildStat(
                user,
                "strength",
                minimumTaijutsu,
                sourceId
        );
    }

    /**
     * Returns whether the user's effective stat reaches the rescaled minimum; a NaN, infinite or
     * negative minimum throws instead of returning false.
     */
    private static boolean hasScaledBuildStat(
            LivingEntity user,
            String statKey,
            double oldMinimum,
            String sourceId
    ) {
        // A null user or a user without a world throws before the build system is asked for a
        // stat.
        validateShooter(user, sourceId);
        // Rescales a minimum given on a 100-point range to the 60-point build stat range.
        double required = requireNonNegativeFiniteGate(oldMinimum, sourceId + " build-stat gate") / 100.0D * 60.0D;
        // The comparison is inclusive: with a minimum of 5.0 the required value is 3.0, and a stat
        // of exactly 3.0 passes.
        return ShinobiBuildSystem.getEffectiveStat(user, statKey) >= required;
    }

    /**
     * Puts the item of the given stack on the player's cooldown tracker for the given ticks; a
     * null player, a null stack or a stack that fails the func_190926_b check throws.
     */
    public static void applyCooldown(PlayerEntity user, ItemStack itemStack, int ticks, String sourceId) {
        if (user == null) {
            throw new IllegalArgumentException(sourceId + " cooldown requires a player.");
        }
        if (itemStack == null || itemStack.func_190926_b()) {
            throw new IllegalArgumentException(sourceId + " cooldown requires an item stack.");
        }
        // Zero ticks passes validation; only negative counts are rejected.
        validateCooldownTicks(ticks, sourceId);
        // The cooldown is keyed by the func_77973_b item, so every stack of that item shares it,
        // not only this stack.
        user.func_184811_cZ().func_185145_a(itemStack.func_77973_b(), ticks);
    }

    /**
     * Returns true only when chakra was spent and the cooldown set; returns false when the world's
     * field_72995_K flag is set or when spendMoveChakra refuses, and in both cases sets no
     * cooldown.
     */
    public static boolean trySpendChakraAndApplyCooldown(
            PlayerEntity user,
            ItemStack itemStack,
            double chakraCost,
            int cooldownTicks,
            String sourceId
    ) {
        if (user == null || user.field_70170_p == null) {
            throw new IllegalArgumentException(sourceId + " activation requires a player in a world.");
        }
        // This check comes before the item-stack check, so on such a world even a bad stack
        // returns false instead of throwing.
        if (user.field_70170_p.field_72995_K) {
            return false;
        }
        if (itemStack == null || itemStack.func_190926_b()) {
            throw new IllegalArgumentException(sourceId + " activation requires an item stack.");
        }
        // Validated before chakra is spent, so a negative cooldown throws without taking any
        // chakra.
        validateCooldownTicks(cooldownTicks, sourceId);
        // Chakra is spent first and the cooldown set only after it succeeds, so a failed spend
        // leaves the item usable at once.
        if (!JutsuCombatService.spendMoveChakra(user, chakraCost, sourceId)) {
            return false;
        }
        applyCooldown(user, itemStack, cooldownTicks, sourceId);
        return true;
    }

    /**
     * Kunai throw that spends ammoItem outside creative mode; it passes false for the shuriken
     * bonus flag.
     */
    public static void throwKunai(
            ServerPlayerEntity user,
            ItemStack heldStack,
            Item ammoItem,
            Random random
    ) {
        // The lambda passes the fixed arguments 0.8f, 1.5D and 0 to shootKunai; the shuriken
        // variants pass 2.5D in place of 1.5D.
        throwConsumableThrownWeapon(
                user,
                heldStack,
                ammoItem,
                random,
                "kunai",
                false,
                (world, thrower, randomSource) -> ThrownWeaponProjectiles.shootKunai(
                        world,
                        thrower,
                        randomSource,
                        0.8f,
                        1.5D,
                        0
                )
        );
    }

    /**
     * Same flow as throwKunai but passes true for the bonus flag, so a bonus burst follows each
     * successful throw.
     */
    public static void throwShuriken(
            ServerPlayerEntity user,
            ItemStack heldStack,
            Item ammoItem,
            Random random
    ) {
        throwConsumableThrownWeapon(
                user,
                heldStack,
                ammoItem,
                random,
                "shuriken",
                true,
                (world, thrower, randomSource) -> ThrownWeaponProjectiles.shootShuriken(
                        world,
                        thrower,
                        randomSource,
                        0.8f,
                        2.5D,
                        0
                )
        );
    }

    /**
     * Variant with no ammo lookup; the thrown projectile is set so it cannot be picked up.
     */
    public static void throwInfiniteKunai(
            ServerPlayerEntity user,
            ItemStack heldStack,
            Random random
    ) {
        throwInfiniteThrownWeapon(
                user,
                heldStack,
                random,
                "infinite_kunai",
                false,
                (world, thrower, randomSource) -> ThrownWeaponProjectiles.shootInfiniteKunai(
                        world,
                        thrower,
                        randomSource,
                        0.8f,
                        1.5D,
                        0
                )
        );
    }

    /**
     * Infinite variant that passes true for the bonus flag, so it also fires the shuriken bonus
     * burst.
     */
    public static void throwInfiniteShuriken(
            ServerPlayerEntity user,
            ItemStack heldStack,
            Random random
    ) {
        throwInfiniteThrownWeapon(
                user,
                heldStack,
                random,
                "infinite_shuriken",
                true,
                (world, thrower, randomSource) -> ThrownWeaponProjectiles.shootInfiniteShuriken(
                        world,
                        thrower,
                        randomSource,
                        0.8f,
                        2.5D,
                        0
                )
        );
    }

    /**
     * Spawns a projectile from the shooter at once when delayTicks is 0, otherwise queues it for
     * onServerTick.
     */
    public static void scheduleProjectile(
            LivingEntity shooter,
            int delayTicks,
            ProjectileFactory projectileFactory,
            float damage,
            int knockback,
            float velocity,
            float inaccuracy,
            String sourceId
    ) {
        // Every argument is checked here, so bad input throws at the call site and never from
        // inside the server tick loop.
        validateShooter(shooter, sourceId);
        validateProjectileFactory(projectileFactory, sourceId);
        validateDelayTicks(delayTicks, sourceId + " projectile delay");
        validateProjectileSpawnValues(
                damage,
                knockback,
                velocity,
                inaccuracy,
                sourceId
        );

        // With no delay the projectile is spawned at once and never queued; delay 1 waits for the
        // next tick end.
        if (delayTicks == 0) {
            spawnProjectile(
                    shooter,
                    projectileFactory,
                    damage,
                    knockback,
                    velocity,
                    inaccuracy,
                    sourceId
            );
            return;
        }

        // The entry holds the shooter reference itself, so spawn time uses the shooter's world,
        // position and look direction at that later tick.
        DELAYED_PROJECTILES.add(new DelayedProjectile(
                shooter,
                delayTicks,
                projectileFactory,
                damage,
                knockback,
                velocity,
                inaccuracy,
                sourceId
        ));
    }

    /**
     * Queues count projectiles spaced intervalTicks apart through scheduleProjectile; every check
     * except shooter and factory runs before anything is queued.
     */
    public static void scheduleRepeatedProjectile(
            LivingEntity shooter,
            int firstDelayTicks,
            int count,
            int intervalTicks,
            ProjectileFactory projectileFactory,
            float damage,
            int knockback,
            float velocity,
            float inaccuracy,
            String sourceId
    ) {
        // An interval of 0 is accepted and makes every projectile share the first delay.
        validateDelayTicks(firstDelayTicks, sourceId + " repeated projectile first delay");
        validateDelayTicks(intervalTicks, sourceId + " repeated projectile interval");
        validateProjectileSpawnValues(
                damage,
                knockback,
                velocity,
                inaccuracy,
                sourceId
        );
        // Zero or negative counts throw instead of scheduling nothing.
        if (count <= 0) {
            throw new IllegalArgumentException(sourceId + " repeated projectile count must be positive: " + count + '.');
        }
        // Checks that the last delay fits in an int, so the index * intervalTicks sum in the loop
        // cannot overflow.
        validateRepeatedProjectileRange(
                firstDelayTicks,
                count,
                intervalTicks,
                sourceId
        );

        // With firstDelayTicks 2, count 3 and intervalTicks 4 the delays are 2, 6 and 10; a first
        // delay of 0 spawns the first projectile at once. A null shooter or factory throws on the
        // first call, before anything is queued.
        for (int index = 0; index < count; index++) {
            scheduleProjectile(
                    shooter,
                    firstDelayTicks + (index * intervalTicks),
                    projectileFactory,
                    damage,
                    knockback,
                    velocity,
                    inaccuracy,
                    sourceId
            );
        }
    }

    /**
     * Applies damage to the stack now when delayTicks is 0, otherwise queues it; the stack must
     * pass validateItemStack and damage must be at least 1.
     */
    public static void scheduleItemDamage(
            ItemStack itemStack,
            int delayTicks,
            int damage,
            String sourceId
    ) {
        validateItemStack(itemStack, sourceId);
        validateDelayTicks(delayTicks, sourceId + " item damage delay");
        validatePositiveDamage(damage, sourceId);
        if (delayTicks == 0) {
            damageItemStack(itemStack, damage, sourceId);
            return;
        }
        // The same stack object is kept and damaged later, so changes made to it in the meantime
        // are what the damage sees.
        DELAYED_ITEM_DAMAGE.add(new DelayedItemDamage(itemStack, delayTicks, damage, sourceId));
    }

    /**
     * Sets func_189654_d(true) on the projectile, sends particles from a server world, then runs
     * the lifetime check; each call covers only the moment it is made.
     */
    public static void applyFlight(Entity projectile, IParticleData particle, int maxTicks, String sourceId) {
        if (projectile == null || projectile.field_70170_p == null) {
            throw new IllegalArgumentException(sourceId + " projectile flight requires a projectile in a world.");
        }
        projectile.func_189654_d(true);
        // A null particle skips only the particle send; on a world that is not a ServerWorld no
        // particles are sent, yet flight and lifetime still apply.
        if (particle != null && projectile.field_70170_p instanceof ServerWorld) {
            ((ServerWorld) projectile.field_70170_p).func_195598_a(
                    particle,
                    projectile.func_226277_ct_(),
                    projectile.func_226278_cu_(),
                    projectile.func_226281_cx_(),
                    5,
                    0.1,
                    0.1,
                    0.1,
                    0.01
            );
        }
        // With maxTicks 0 the projectile is removed on the first call where the world's
        // field_72995_K flag is clear.
        expireProjectileAfterTicks(projectile, maxTicks, sourceId);
    }

    /**
     * Removes the projectile with func_70106_y once its field_70173_aa count reaches maxTicks; it
     * does nothing on a world whose field_72995_K flag is set.
     */
    public static void expireProjectileAfterTicks(Entity projectile, int maxTicks, String sourceId) {
        if (projectile == null || projectile.field_70170_p == null) {
            throw new IllegalArgumentException(sourceId + " projectile lifetime requires a projectile in a world.");
        }
        // Inclusive: with maxTicks 40 the projectile is removed when the count reads 40 or more.
        if (!projectile.field_70170_p.field_72995_K && projectile.field_70173_aa >= maxTicks) {
            projectile.func_70106_y();
        }
    }

    /**
     * Advances both delayed queues once per server tick, projectiles first, then item damage.
     */
    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Forge fires this event at both the start and the end of each tick; handling only END
        // keeps each delay counted once per tick.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }

        // The diagnostics scope gets the number of pending entries taken before this pass, and
        // try-with-resources closes it even when an entry throws.
        try (IceeServerDiagnostics.Scope ignored = IceeServerDiagnostics.begin(
                "weapon.delayed_projectile_tick",
                DELAYED_PROJECTILES.size() + DELAYED_ITEM_DAMAGE.size(),
                "server_tick"
        )) {
            Iterator<DelayedProjectile> iterator = DELAYED_PROJECTILES.iterator();
            while (iterator.hasNext()) {
                DelayedProjectile projectile = iterator.next();
                // tick() returns true once its action has run, so the entry is removed through the
                // iterator, which is what lets the list change during the loop.
                if (projectile.tick()) {
                    iterator.remove();
                }
            }

            // Item damage runs after all projectiles of the same tick have been handled.
            Iterator<DelayedItemDamage> damageIterator = DELAYED_ITEM_DAMAGE.iterator();
            while (damageIterator.hasNext()) {
                DelayedItemDamage itemDamage = damageIterator.next();
                if (itemDamage.tick()) {
                    damageIterator.remove();
                }
            }
        }
    }

    /**
     * Builds a projectile with the factory, places it at the shooter, aims it along the shooter's
     * func_70040_Z direction and adds it to the shooter's world.
     */
    private static void spawnProjectile(
            LivingEntity shooter,
            ProjectileFactory projectileFactory,
            float damage,
            int knockback,
            float velocity,
            float inaccuracy,
            String sourceId
    ) {
        validateShooter(shooter, sourceId);
        validateProjectileFactory(projectileFactory, sourceId);
        // Returns without spawning when the world's field_72995_K flag is set or func_70089_S is
        // false; a delayed entry is still removed, so the shot is dropped and not retried.
        if (shooter.field_70170_p.field_72995_K || !shooter.func_70089_S()) {
            return;
        }
        ProjectileEntity projectile = projectileFactory.create(shooter.field_70170_p, damage, knockback);
        // A factory must never return null; doing so throws an IllegalStateException here.
        if (projectile == null) {
            throw new IllegalStateException(sourceId + " projectile factory returned null.");
        }
        // Placed at the shooter's x and z, 0.1 below the func_226280_cw_ height.
        projectile.func_70107_b(shooter.func_226277_ct_(), shooter.func_226280_cw_() - 0.1D, shooter.func_226281_cx_());
        // The direction comes from func_70040_Z, read three times, once for each axis; velocity
        // and inaccuracy are passed through as given.
        projectile.func_70186_c(
                shooter.func_70040_Z().field_72450_a,
                shooter.func_70040_Z().field_72448_b,
                shooter.func_70040_Z().field_72449_c,
                velocity,
                inaccuracy
        );
        shooter.field_70170_p.func_217376_c(projectile);
    }

    /**
     * Shared null check for the shooter; the message says projectile spawn even when the caller is
     * a stat gate.
     */
    private static void validateShooter(LivingEntity shooter, String sourceId) {
        if (shooter == null || shooter.field_70170_p == null) {
            throw new IllegalArgumentException(sourceId + " projectile spawn requires a shooter in a world.");
        }
    }

    /**
     * Shared consumable throw: validate, stat gate, ammo check, then fire, charge the held stack,
     * set the cooldown, spend ammo or mark creative pickup, and fire any bonus burst.
     */
    private static void throwConsumableThrownWeapon(
            ServerPlayerEntity user,
            ItemStack heldStack,
            Item ammoItem,
            Random random,
            String sourceId,
            boolean shurikenBonus,
            ThrownWeaponFactory projectileFactory
    ) {
        validateThrownWeaponActivation(user, heldStack, random, sourceId);
        validateAmmoItem(ammoItem, sourceId);
        validateThrownWeaponFactory(projectileFactory, sourceId);

        // A failed gate returns before func_184597_cx, so nothing is thrown and no cooldown is
        // set.
        if (!hasKenjutsuLevel(user, THROWN_WEAPON_REQUIRED_KENJUTSU, sourceId)) {
            return;
        }

        // Looked up even in creative mode, where an empty result still lets the throw go ahead.
        ItemStack ammoStack = findAmmoStack(user, ammoItem);
        // Throws when field_75098_d is set or an ammo stack was found; with neither, only
        // func_184597_cx runs below.
        if (user.field_71075_bZ.field_75098_d || !ammoStack.func_190926_b()) {
            ThrownWeaponProjectiles.ThrownWeaponProjectile projectile = projectileFactory.throwProjectile(user.field_70170_p, user, random);
            // Charges 1 to the held stack through func_222118_a, whose callback calls
            // func_213334_d with the user's func_184600_cs.
            heldStack.func_222118_a(
                    1,
                    user,
                    player -> player.func_213334_d(user.func_184600_cs())
            );
            // Set before the ammo is spent: the held stack may be the last of the ammo and empty
            // once spent, while the cooldown is keyed on its item.
            applyCooldown(user, heldStack, THROWN_WEAPON_COOLDOWN_TICKS, sourceId);
            // Creative throws spend no ammo, and their projectile can only be picked up in
            // creative mode.
            if (user.field_71075_bZ.field_75098_d) {
                projectile.field_70251_a = AbstractArrowEntity.PickupStatus.CREATIVE_ONLY;
            } else {
                // Ammo is spent from the found stack, which need not be the held stack.
                consumeAmmoStack(user, ammoStack, ammoItem, random);
            }

            // The bonus burst runs after ammo is spent and costs no ammo of its own.
            if (shurikenBonus) {
                ThrownWeaponProjectiles.shootShurikenBonusBurst(user.field_70170_p, user);
            }
        }
        // Runs whether or not a projectile was thrown, as long as the stat gate passed.
        user.func_184597_cx();
    }

    /**
     * Infinite throw: no ammo search or spend; the projectile is always set so it cannot be picked
     * up.
     */
    private static void throwInfiniteThrownWeapon(
            ServerPlayerEntity user,
            ItemStack heldStack,
            Random random,
            String sourceId,
            boolean shurikenBonus,
            ThrownWeaponFactory projectileFactory
    ) {
        validateThrownWeaponActivation(user, heldStack, random, sourceId);
        validateThrownWeaponFactory(projectileFactory, sourceId);

        if (!hasKenjutsuLevel(user, THROWN_WEAPON_REQUIRED_KENJUTSU, sourceId)) {
            return;
        }

        // Fires at once after the gate; unlike the consumable path, there is no ammo or creative
        // check first.
        ThrownWeaponProjectiles.ThrownWeaponProjectile projectile = projectileFactory.throwProjectile(user.field_70170_p, user, random);
        heldStack.func_222118_a(
                1,
                user,
                player -> player.func_213334_d(user.func_184600_cs())
        );
        // DISALLOWED here, unlike the consumable path, which marks only creative throws as
        // CREATIVE_ONLY.
        projectile.field_70251_a = AbstractArrowEntity.PickupStatus.DISALLOWED;

        if (shurikenBonus) {
            ThrownWeaponProjectiles.shootShurikenBonusBurst(user.field_70170_p, user);
        }
        // The cooldown is set after the bonus burst; the held stack is only charged through
        // func_222118_a, never spent as ammo.
        applyCooldown(user, heldStack, THROWN_WEAPON_COOLDOWN_TICKS, sourceId);
        user.func_184597_cx();
    }

    /**
     * Throws for a null user, a user without a world, a world whose field_72995_K flag is set, a
     * bad held stack or a null random.
     */
    private static void validateThrownWeaponActivation(
            ServerPlayerEntity user,
            ItemStack heldStack,
            Random random,
            String sourceId
    ) {
        if (user == null || user.field_70170_p == null || user.field_70170_p.field_72995_K) {
            throw new IllegalArgumentException(sourceId + " throw requires a server player in a world.");
        }
        validateItemStack(heldStack, sourceId);
        if (random == null) {
            throw new IllegalArgumentException(sourceId + " throw requires a random source.");
        }
    }

    /**
     * An IllegalStateException, not an argument error, because the item comes from the caller's
     * registered items and not from the player.
     */
    private static void validateAmmoItem(Item ammoItem, String sourceId) {
        if (ammoItem == null) {
            throw new IllegalStateException(sourceId + " throw is missing its registered ammo item.");
        }
    }

    private static void validateThrownWeaponFactory(ThrownWeaponFactory projectileFactory, String sourceId) {
        if (projectileFactory == null) {
            throw new IllegalArgumentException(sourceId + " throw requires a projectile factory.");
        }
    }

    /**
     * Zero passes, since callers treat it as run now; only negative values throw, and the label
     * names the delay.
     */
    private static void validateDelayTicks(int ticks, String label) {
        if (ticks < 0) {
            throw new IllegalArgumentException(label + " cannot be negative: " + ticks + '.');
        }
    }

    private static void validateCooldownTicks(int ticks, String sourceId) {
        if (ticks < 0) {
            throw new IllegalArgumentException(sourceId + " cooldown ticks cannot be negative: " + ticks + '.');
        }
    }

    /**
     * Damage, velocity and inaccuracy must be finite and at least 0, and knockback at least 0;
     * zero is accepted for each.
     */
    private static void validateProjectileSpawnValues(
            float damage,
            int knockback,
            float velocity,
            float inaccuracy,
            String sourceId
    ) {
        requireNonNegativeFiniteFloat(damage, sourceId + " projectile damage");
        requireNonNegativeFiniteFloat(velocity, sourceId + " projectile velocity");
        requireNonNegativeFiniteFloat(inaccuracy, sourceId + " projectile inaccuracy");
        if (knockback < 0) {
            throw new IllegalArgumentException(sourceId + " projectile knockback cannot be negative: " + knockback + '.');
        }
    }

    /**
     * Throws when the last projectile's delay, firstDelayTicks + (count - 1) * intervalTicks,
     * would not fit in an int.
     */
    private static void validateRepeatedProjectileRange(
            int firstDelayTicks,
            int count,
            int intervalTicks,
            String sourceId
    ) {
        // The cast makes the product and sum long: with firstDelayTicks 2147483646, count 2 and
        // intervalTicks 5 the result is 2147483651, which throws instead of wrapping negative.
        long lastDelay = firstDelayTicks + ((long) (count - 1) * intervalTicks);
        if (lastDelay > Integer.MAX_VALUE) {
            throw new IllegalArgumentException(sourceId + " repeated projectile delay exceeds tick range: " + lastDelay + '.');
        }
    }

    /**
     * Zero and negatives throw, so a delayed entry always applies at least 1 damage.
     */
    private static void validatePositiveDamage(int damage, String sourceId) {
        if (damage <= 0) {
            throw new IllegalArgumentException(sourceId + " item damage must be positive: " + damage + '.');
        }
    }

    /**
     * NaN needs its own test because NaN < 0.0 is false and would pass the range check.
     */
    private static double requireNonNegativeFiniteGate(double value, String label) {
        if (Double.isNaN(value) || Double.isInfinite(value) || value < 0.0D) {
            throw new IllegalArgumentException(label + " must be finite and non-negative: " + value);
        }
        return value;
    }

    /**
     * Float version of the gate check, used for the projectile spawn values.
     */
    private static float requireNonNegativeFiniteFloat(float value, String label) {
        if (Float.isNaN(value) || Float.isInfinite(value) || value < 0.0F) {
            throw new IllegalArgumentException(label + " must be finite and non-negative: " + value);
        }
        return value;
    }

    /**
     * Returns the first stack whose func_77973_b is ammoItem: first through
     * ShootableItem.func_220005_a, then by scanning field_70462_a; returns field_190927_a when
     * neither finds one.
     */
    private static ItemStack findAmmoStack(ServerPlayerEntity user, Item ammoItem) {
        ItemStack stack = ShootableItem.func_220005_a(
                user,
                candidate -> candidate.func_77973_b() == ammoItem
        );
        if (!stack.func_190926_b()) {
            return stack;
        }

        // Fall back to scanning the main inventory.
        for (int index = 0; index < user.field_71071_by.field_70462_a.size(); index++) {
            ItemStack candidate = user.field_71071_by.field_70462_a.get(index);
            // The null test guards the scan; the first match in list order is returned.
            if (candidate != null && candidate.func_77973_b() == ammoItem) {
                return candidate;
            }
        }
        // A caller sees this result as no ammo unless the creative flag lets the throw go ahead.
        return ItemStack.field_190927_a;
    }

    /**
     * Spends one unit of the found stack and removes the stack from the inventory with
     * func_184437_d when it then fails func_190926_b.
     */
    private static void consumeAmmoStack(
            ServerPlayerEntity user,
            ItemStack ammoStack,
            Item ammoItem,
            Random random
    ) {
        // Callers reach this only after the ammo gate found a stack, so an empty one here is a
        // broken precondition and throws.
        if (ammoStack == null || ammoStack.func_190926_b()) {
            throw new IllegalStateException("Thrown weapon ammo stack is missing after ammo gate.");
        }
        // A new stack of ammoItem is built so the check depends on the item type alone, not on the
        // found stack's own state.
        if (new ItemStack(ammoItem).func_77984_f()) {
            // For items that pass that check, a unit is taken only when func_96631_a(1, ...)
            // returns true; otherwise the throw costs no stack size.
            if (ammoStack.func_96631_a(1, random, user)) {
                ammoStack.func_190918_g(1);
                ammoStack.func_196085_b(0);
                if (ammoStack.func_190926_b()) {
                    user.field_71071_by.func_184437_d(ammoStack);
                }
            }
            return;
        }

        // Items that fail the check lose one unit on every throw.
        ammoStack.func_190918_g(1);
        if (ammoStack.func_190926_b()) {
            user.field_71071_by.func_184437_d(ammoStack);
        }
    }

    private static void validateProjectileFactory(
            ProjectileFactory projectileFactory,
            String sourceId
    ) {
        if (projectileFactory == null) {
            throw new IllegalArgumentException(sourceId + " projectile spawn requires a projectile factory.");
        }
    }

    /**
     * The message names item damage even when the check comes from a throw activation.
     */
    private static void validateItemStack(ItemStack itemStack, String sourceId) {
        if (itemStack == null || itemStack.func_190926_b()) {
            throw new IllegalArgumentException(sourceId + " item damage requires an item stack.");
        }
    }

    /**
     * Applies damage through func_96631_a; when it returns true, the stack gets func_190918_g(1)
     * and func_196085_b(0).
     */
    private static void damageItemStack(ItemStack itemStack, int damage, String sourceId) {
        validatePositiveDamage(damage, sourceId);
        // Checked again because a delayed stack can change after it was validated; such a stack is
        // skipped without error.
        if (itemStack.func_190926_b()) {
            return;
        }
        // Passes a new Random each call and a null entity, since delayed damage has no user
        // attached.
        if (itemStack.func_96631_a(damage, new Random(), null)) {
            itemStack.func_190918_g(1);
            itemStack.func_196085_b(0);
        }
    }

    /**
     * A queued spawn that keeps every scheduleProjectile argument until its countdown ends.
     */
    private static final class DelayedProjectile {

        private final LivingEntity shooter;
        private final ProjectileFactory projectileFactory;
        private final float damage;
        private final int knockback;
        private final float velocity;
        private final float inaccuracy;
        private final String sourceId;
        /**
         * The only mutable field; counted down once per handled server tick.
         */
        private int remainingTicks;

        private DelayedProjectile(
                LivingEntity shooter,
                int delayTicks,
                ProjectileFactory projectileFactory,
                float damage,
                int knockback,
                float velocity,
                float inaccuracy,
                String sourceId
        ) {
            this.shooter = shooter;
            this.remainingTicks = delayTicks;
            this.projectileFactory = projectileFactory;
            this.damage = damage;
            this.knockback = knockback;
            this.velocity = velocity;
            this.inaccuracy = inaccuracy;
            this.sourceId = sourceId;
        }

        /**
         * Decrements first, then fires at zero or below: a delay of 3 fires on the third tick end
         * after scheduling. Returns true so the caller removes the entry, even when
         * spawnProjectile spawns nothing.
         */
        private boolean tick() {
            remainingTicks--;
            if (remainingTicks > 0) {
                return false;
            }
            spawnProjectile(shooter, projectileFactory, damage, knockback, velocity, inaccuracy, sourceId);
            return true;
        }
    }

    /**
     * Queued form of scheduleItemDamage, counted down in the same way as DelayedProjectile.
     */
    private static final class DelayedItemDamage {

        private final ItemStack itemStack;
        private final int damage;
        private final String sourceId;
        private int remainingTicks;

        private DelayedItemDamage(ItemStack itemStack, int delayTicks, int damage, String sourceId) {
            this.itemStack = itemStack;
            this.remainingTicks = delayTicks;
            this.damage = damage;
            this.sourceId = sourceId;
        }

        /**
         * Same countdown as DelayedProjectile.tick: delay 1 applies damage at the next tick end.
         */
        private boolean tick() {
            remainingTicks--;
            if (remainingTicks > 0) {
                return false;
            }
            damageItemStack(itemStack, damage, sourceId);
            return true;
        }
    }

    /**
     * Creates an unplaced projectile for the given world, damage and knockback; spawnProjectile
     * places, aims and adds it, and a null result throws there.
     */
    public interface ProjectileFactory {

        ProjectileEntity create(World world, float damage, int knockback);
    }

    /**
     * Fires a thrown-weapon projectile for the thrower and returns it, so the caller can set its
     * pickup status afterwards.
     */
    private interface ThrownWeaponFactory {

        ThrownWeaponProjectiles.ThrownWeaponProjectile throwProjectile(
                World world,
                ServerPlayerEntity thrower,
                Random random
        );
    }
}

/*
 * Keeps a stacking coercion debuff on living entities on the server. Each successful cast stores
 * one contribution in the target's persistent data, holding the caster UUID, the source kind, the
 * expiry game time and precomputed movement and attack-speed slows. After every change, reconcile
 * takes the largest slow of each kind across the stored contributions and pushes it onto the
 * entity. A per-tick handler drops expired or Preta-protected entries. Healing is cancelled while
 * any entry is live, and death, logout or a dimension change wipe the state.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.util.UUID;

import net.mcreator.iceeramen.systems.progression.GenjutsuContestSystem;
import net.mcreator.iceeramen.systems.progression.MovementSlowCoordinator;
import net.minecraft.entity.Entity;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.ai.attributes.AttributeModifier;
import net.minecraft.entity.ai.attributes.Attributes;
import net.minecraft.entity.ai.attributes.ModifiableAttributeInstance;
import net.minecraft.entity.player.PlayerEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.nbt.ListNBT;
import net.minecraft.world.server.ServerWorld;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.living.LivingHealEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "iceeramen")
public final class SharinganCoercionStatusSystem {

    public static final String DIRECT_SOURCE = "direct";
    public static final String CROW_CLONE_SOURCE = "crow_clone";
    /**
     * Durations are in game ticks: 300 for a direct cast and 100 for a crow clone.
     */
    public static final int DIRECT_DURATION_TICKS = 300;
    public static final int CROW_CLONE_DURATION_TICKS = 100;
    /**
     * Base fractions that the clamped contest multiplier scales; the results are stored per
     * contribution.
     */
    public static final double BASE_MOVEMENT_SLOW = 0.05D;
    public static final double BASE_ATTACK_SPEED_SLOW = 0.10D;

    private static final String CONTRIBUTIONS_KEY = "iceeramen_itachi_coercion_contributions";
    private static final String CASTER_KEY = "caster";
    private static final String SOURCE_KEY = "source";
    private static final String UNTIL_KEY = "until";
    private static final String MOVEMENT_KEY = "movement";
    private static final String ATTACK_SPEED_KEY = "attack_speed";
    /**
     * NBT type id for compound tags, used so the list read only yields compound entries.
     */
    private static final int TAG_COMPOUND = 10;
    private static final UUID MOVEMENT_MODIFIER_ID =
            UUID.fromString("89842855-bce8-47ce-86eb-36c9adb2bc76");
    private static final UUID ATTACK_SPEED_MODIFIER_ID =
            UUID.fromString("8afc2796-619d-48f2-ab07-876a30a0a0af");

    private SharinganCoercionStatusSystem() {
    }

    /**
     * Returns true only when a contribution was written. Client-side calls, dead or control-immune
     * targets, blocked or invalid targets, non-positive durations and Preta-protected targets all
     * return false without touching data.
     */
    public static boolean apply(
            Entity caster, LivingEntity target, String sourceKind, int durationTicks) {
        if (caster == null
                || target == null
                || target.field_70170_p == null
                || target.field_70170_p.field_72995_K
                || durationTicks <= 0
                || !target.func_70089_S()
                || CombatControlBurstSystem.blocksIncomingControl(target)
                || YamatoWoodLockingWallCastHelper.isOutsideEffectBlocked(caster, target)
                || !UchihaJutsuCastHelper.isValidItachiCombatTarget(caster, target)) {
            return false;
        }
        // Any source other than the crow clone is checked against the direct-coercion requirement.
        if (PretaChakraAbsorptionSystem.tryProtectTarget(
                target, caster, requirementFor(sourceKind))) {
            return false;
        }

        // Throws IllegalArgumentException for any source other than "direct" or "crow_clone".
        String requiredSource = requireSource(sourceKind);
        // Expiry is absolute game time; e.g. at time 1000 a direct cast gives 1300, and the entry
        // counts as active while now is below 1300.
        long until = target.field_70170_p.func_82737_E() + durationTicks;
        // The contest multiplier is read once, and its clamped slows are frozen into the stored
        // entry.
        double multiplier = GenjutsuContestSystem.getMultiplier(caster, target);
        CompoundNBT data = target.getPersistentData();
        ListNBT current = data.func_150295_c(CONTRIBUTIONS_KEY, TAG_COMPOUND);
        ListNBT updated = new ListNBT();
        boolean replaced = false;
        // Refresh this caster's entry for the same source and drop expired entries.
        for (int index = 0; index < current.size(); index++) {
            CompoundNBT contribution = current.func_150305_b(index);
            // A matching caster+source entry is rewritten with the new expiry and multiplier even
            // if it had already expired. A different source from the same caster gets its own
            // entry.
            if (contribution.func_186855_b(CASTER_KEY)
                    && caster.func_110124_au().equals(contribution.func_186857_a(CASTER_KEY))
                    && requiredSource.equals(contribution.func_74779_i(SOURCE_KEY))) {
                updated.add(createContribution(
                        caster.func_110124_au(), requiredSource, until, multiplier));
                replaced = true;
            } else if (contribution.func_74763_f(UNTIL_KEY) > target.field_70170_p.func_82737_E()) {
                updated.add(contribution.func_74737_b());
            }
        }
        // No match means a first hit from this caster and source, so the entry is appended.
        if (!replaced) {
            updated.add(createContribution(
                    caster.func_110124_au(), requiredSource, until, multiplier));
        }

        data.func_218657_a(CONTRIBUTIONS_KEY, updated);
        // The list is written back before reconcile so the stored and applied state agree.
        reconcile(target, updated);
        // Only server players get the overlay packet.
        if (target instanceof ServerPlayerEntity) {
            UchihaVisualNetwork.sendSharinganCoercionOverlay((ServerPlayerEntity) target);
        }
        return true;
    }

    /**
     * True when the entity is living, has a world and holds at least one entry whose expiry is
     * later than the current game time.
     */
    public static boolean isActive(Entity target) {
        if (!(target instanceof LivingEntity) || target.field_70170_p == null) {
            return false;
        }

        return hasActiveContribution((LivingEntity) target, target.field_70170_p.func_82737_E());
    }

    /**
     * E.g. multiplier 2.0 clamps to 1.6, giving 0.05 × 1.6 = 0.08; multiplier 0.3 clamps to 0.5,
     * giving 0.025.
     */
    public static double movementSlowForMultiplier(double multiplier) {
        return BASE_MOVEMENT_SLOW * clampContestMultiplier(multiplier);
    }

    /**
     * E.g. multiplier 1.6 gives 0.16, so a player's attack speed is scaled by 0.84 under
     * MULTIPLY_TOTAL.
     */
    public static double attackSpeedSlowForMultiplier(double multiplier) {
        return BASE_ATTACK_SPEED_SLOW * clampContestMultiplier(multiplier);
    }

    /**
     * Runs each tick for each living entity. Server side only.
     */
    @SubscribeEvent
    public static void onLivingUpdate(LivingEvent.LivingUpdateEvent event) {
        LivingEntity target = event.getEntityLiving();
        if (target.field_70170_p == null || target.field_70170_p.field_72995_K) {
            return;
        }
        // Control immunity wipes all entries at once instead of waiting for them to expire.
        if (CombatControlBurstSystem.blocksIncomingControl(target)) {
            clear(target);
            return;
        }
        // Protection is checked again every tick, so entries the Preta system now blocks are
        // removed before the expiry pass.
        clearProtectedJutsuContributions(target);

        CompoundNBT data = target.getPersistentData();
        // 9 is the NBT list type id. With no list present, leftover modifiers are still removed so
        // stale slows cannot linger.
        if (!data.func_150297_b(CONTRIBUTIONS_KEY, 9)) {
            removeModifiers(target);
            return;
        }

        long now = target.field_70170_p.func_82737_E();
        ListNBT current = data.func_150295_c(CONTRIBUTIONS_KEY, TAG_COMPOUND);
        ListNBT active = new ListNBT();
        for (int index = 0; index < current.size(); index++) {
            CompoundNBT contribution = current.func_150305_b(index);
            if (contribution.func_74763_f(UNTIL_KEY) > now) {
                active.add(contribution.func_74737_b());
            }
        }
        // An empty result clears the key entirely rather than storing an empty list.
        if (active.isEmpty()) {
            clear(target);
        } else {
            data.func_218657_a(CONTRIBUTIONS_KEY, active);
            reconcile(target, active);
        }
    }

    // Coerced targets cannot heal.
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onLivingHeal(LivingHealEvent event) {
        if (isActive(event.getEntityLiving())) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onLivingDeath(LivingDeathEvent event) {
        clear(event.getEntityLiving());
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        clear(event.getPlayer());
    }

    @SubscribeEvent
    public static void onDimensionChange(PlayerEvent.PlayerChangedDimensionEvent event) {
        clear(event.getPlayer());
    }

    /**
     * The slows are derived here from the multiplier, so reconcile only reads stored doubles.
     */
    private static CompoundNBT createContribution(
            UUID casterId, String sourceKind, long until, double multiplier) {
        CompoundNBT contribution = new CompoundNBT();
        contribution.func_186854_a(CASTER_KEY, casterId);
        contribution.func_74778_a(SOURCE_KEY, sourceKind);
        contribution.func_74772_a(UNTIL_KEY, until);
        contribution.func_74780_a(
                MOVEMENT_KEY, movementSlowForMultiplier(multiplier));
        contribution.func_74780_a(
                ATTACK_SPEED_KEY, attackSpeedSlowForMultiplier(multiplier));
        return contribution;
    }

    private static boolean hasActiveContribution(LivingEntity target, long now) {
        ListNBT contributions =
                target.getPersistentData().func_150295_c(CONTRIBUTIONS_KEY, TAG_COMPOUND);
        for (int index = 0; index < contributions.size(); index++) {
            if (contributions.func_150305_b(index).func_74763_f(UNTIL_KEY) > now) {
                return true;
            }
        }
        return false;
    }

    // The strongest contribution determines the applied slows.
    private static void reconcile(LivingEntity target, ListNBT contributions) {
        double movementSlow = 0.0D;
        double attackSpeedSlow = 0.0D;
        for (int index = 0; index < contributions.size(); index++) {
            CompoundNBT contribution = contributions.func_150305_b(index);
            movementSlow = Math.max(movementSlow, contribution.func_74769_h(MOVEMENT_KEY));
            attackSpeedSlow = Math.max(
                    attackSpeedSlow, contribution.func_74769_h(ATTACK_SPEED_KEY));
        }

        // Any movement modifier under this system's own UUID is removed so the movement slow comes
        // only through the coordinator under the "sharingan_coercion" source.
        removeModifier(
                target.func_110148_a(Attributes.field_233821_d_), MOVEMENT_MODIFIER_ID);
        MovementSlowCoordinator.apply(
                target,
                "sharingan_coercion",
                movementSlow,
                3);
        // Attack-speed slow is applied only to players. Other entities have any such modifier
        // removed.
        if (target instanceof PlayerEntity) {
            replaceModifier(
                    target.func_110148_a(Attributes.field_233825_h_),
                    ATTACK_SPEED_MODIFIER_ID,
                    "Itachi Sharingan coercion attack speed",
                    -attackSpeedSlow);
        } else {
            removeModifier(
                    target.func_110148_a(Attributes.field_233825_h_),
                    ATTACK_SPEED_MODIFIER_ID);
        }
    }

    /**
     * A null attribute is ignored.
     */
    private static void replaceModifier(
            ModifiableAttributeInstance attribute,
            UUID modifierId,
            String name,
            double amount) {
        if (attribute == null) {
            return;
        }
        AttributeModifier existing = attribute.func_111127_a(modifierId);
        // An unchanged amount (within 1e-6) is left alone, so calling this every tick does not
        // remove and re-add the modifier.
        if (existing != null && Math.abs(existing.func_111164_d() - amount) < 1.0E-6D) {
            return;
        }
        if (existing != null) {
            attribute.func_188479_b(modifierId);
        }
        // Only negative amounts are added, so a zero slow leaves the old modifier removed and
        // nothing in its place.
        if (amount < 0.0D) {
            attribute.func_233767_b_(
                    new AttributeModifier(
                            modifierId,
                            name,
                            amount,
                            AttributeModifier.Operation.MULTIPLY_TOTAL));
        }
    }

    /**
     * Drops every stored entry and all three slow effects. A null target is ignored.
     */
    public static void clear(LivingEntity target) {
        if (target == null) {
            return;
        }
        target.getPersistentData().func_82580_o(CONTRIBUTIONS_KEY);
        removeModifiers(target);
    }

    /**
     * Same effect as clear.
     */
    public static void clearForUnstoppable(LivingEntity target) {
        clear(target);
    }

    /**
     * Removes the direct movement modifier, the coordinator's "sharingan_coercion" source and the
     * attack-speed modifier.
     */
    private static void removeModifiers(LivingEntity target) {
        removeModifier(
                target.func_110148_a(Attributes.field_233821_d_),
                MOVEMENT_MODIFIER_ID);
        MovementSlowCoordinator.clearSource(
                target, "sharingan_coercion");
        removeModifier(
                target.func_110148_a(Attributes.field_233825_h_),
                ATTACK_SPEED_MODIFIER_ID);
    }

    /**
     * Removes only if present; a null attribute is a no-op.
     */
    private static void removeModifier(
            ModifiableAttributeInstance attribute, UUID modifierId) {
        if (attribute == null) {
            return;
        }
        if (attribute.func_111127_a(modifierId) != null) {
            attribute.func_188479_b(modifierId);
        }
    }

    private static String requirementFor(String sourceKind) {
        return CROW_CLONE_SOURCE.equals(sourceKind)
                ? "itachi_crow_clone"
                : "itachi_sharingan_coercion";
    }

    /**
     * Skipped off the server or when the target has no Preta protection. For each entry the caster
     * is looked up by UUID in the server world. It is null when the entry has no caster UUID or
     * that entity is not found, and null is still passed to the protection check.
     */
    public static void clearProtectedJutsuContributions(LivingEntity target) {
        if (target == null
                || !(target.field_70170_p instanceof ServerWorld)
                || !PretaChakraAbsorptionSystem.isProtected(target)) {
            return;
        }

        ListNBT current =
                target.getPersistentData().func_150295_c(CONTRIBUTIONS_KEY, TAG_COMPOUND);
        ListNBT survivors = new ListNBT();
        for (int index = 0; index < current.size(); index++) {
            CompoundNBT contribution = current.func_150305_b(index);
            Entity caster = contribution.func_186855_b(CASTER_KEY)
                    ? ((ServerWorld) target.field_70170_p)
                            .func_217461_a(contribution.func_186857_a(CASTER_KEY))
                    : null;
            if (!PretaChakraAbsorptionSystem.tryProtectTarget(
                    target, caster, requirementFor(contribution.func_74779_i(SOURCE_KEY)))) {
                // Entries the protection check does not absorb survive unchanged.
                survivors.add(contribution.func_74737_b());
            }
        }

        // Data is rewritten only if some entry was dropped; if all entries survive, nothing is
        // written.
        if (survivors.isEmpty()) {
            clear(target);
        } else if (survivors.size() != current.size()) {
            target.getPersistentData().func_218657_a(CONTRIBUTIONS_KEY, survivors);
            reconcile(target, survivors);
        }
    }

    private static String requireSource(String sourceKind) {
        if (!DIRECT_SOURCE.equals(sourceKind)
                && !CROW_CLONE_SOURCE.equals(sourceKind)) {
            throw new IllegalArgumentException(
                    "Unsupported Sharingan Coercion source " + sourceKind + ".");
        }
        return sourceKind;
    }

    /**
     * Non-finite multipliers throw. Finite ones are clamped to the range 0.5–1.6.
     */
    private static double clampContestMultiplier(double multiplier) {
        if (!Double.isFinite(multiplier)) {
            throw new IllegalArgumentException(
                    "Sharingan Coercion multiplier must be finite: " + multiplier + ".");
        }
        return Math.max(0.5D, Math.min(1.6D, multiplier));
    }
}

/*
 * Implements a ground-anchored area technique, cast by players through a cast context or by other
 * living entities through castNpc, with validation, chakra charging, targeting and cleanup handled
 * on the server. A cast validates the caster and foothold, snapshots nearby targets, spawns a
 * DeepForestEmergenceEntity, commits it and records its entity id under ACTIVE_FIELD_KEY in the
 * owner's persistent data. That record is the shared state that later lookups read: the tick,
 * hurt, knockback and travel handlers use it to pin, protect and hold the caster during the
 * casting phase. Death, logout, dimension change and clone events end the field and remove the
 * record.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.mcreator.iceeramen.systems.progression.JutsuCastContext;
import net.mcreator.iceeramen.systems.progression.JutsuCombatService;
import net.mcreator.iceeramen.systems.progression.JutsuCopyAuthority;
import net.mcreator.iceeramen.systems.progression.JutsuRequirementHelper;
import net.mcreator.iceeramen.systems.progression.JutsuTreeSystem;
import net.minecraft.entity.Entity;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.MobEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.util.DamageSource;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.world.server.ServerWorld;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityTravelToDimensionEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.living.LivingKnockBackEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Server-authoritative validation, cost processing, targeting, and lifecycle
 * ownership for Senju Hashirama's Deep Forest Emergence.
 */
@Mod.EventBusSubscriber(modid = "iceeramen")
public final class DeepForestEmergenceCastHelper {

    /**
     * Requirement key passed to the cast context, the requirement and tree checks and the
     * copy-authority check.
     */
    public static final String REQUIREMENT_ID = "deep_forest_emergence";
    public static final String UNLOCK_ID = "iceeramen:deep_forest_emergence_unlock";
    public static final String HASHIRAMA_BRANCH_UNLOCK_ID = "iceeramen:senju_hashirama_wood_branch";
    public static final String SELECTED_MOVE = "Deep Forest Emergence";
    public static final double CHAKRA_COST = 350.0D;
    /**
     * Cooldown applied only after a successful player cast; castNpc never sets one.
     */
    public static final int COOLDOWN_TICKS = 1800;

    public static final double FIELD_RADIUS = 20.0D;
    /**
     * Full width of the square footprint: 20 * 2 = 40 blocks.
     */
    public static final double FIELD_DIAMETER = FIELD_RADIUS * 2.0D;
    /**
     * Vertical reach of the field box below and above the anchor; for an anchor at y = 64 the box
     * spans y = 60 to 84.
     */
    public static final double VERTICAL_BELOW_GROUND = 4.0D;
    public static final double VERTICAL_ABOVE_GROUND = 20.0D;

    public static final int GROWTH_TICKS = 50;
    public static final int POLLEN_TICKS = 200;
    /**
     * Growth plus pollen phases: 50 + 200 = 250 ticks.
     */
    public static final int TOTAL_GAMEPLAY_TICKS = GROWTH_TICKS + POLLEN_TICKS;
    public static final float POLLEN_DAMAGE = 5.0F;
    public static final int POLLEN_DAMAGE_INTERVAL_TICKS = 20;
    /**
     * Same value as the interval, 20 ticks, under a second name.
     */
    public static final int POLLEN_DAMAGE_CADENCE_TICKS =
            POLLEN_DAMAGE_INTERVAL_TICKS;
    /**
     * Integer division gives 200 / 20 = 10 damage pulses over the pollen phase.
     */
    public static final int MAX_POLLEN_DAMAGE_PULSES =
            POLLEN_TICKS / POLLEN_DAMAGE_INTERVAL_TICKS;
    public static final double POLLEN_MOVEMENT_SLOW_REDUCTION = 0.80D;
    public static final int POLLEN_MINING_FATIGUE_AMPLIFIER = 4;
    /**
     * Multiplier applied to reducible damage while the caster is anchored; an 8.0 hit becomes 4.0.
     */
    public static final double CAST_DAMAGE_REDUCTION = 0.50D;
    public static final int PRESENTATION_FADE_TICKS = 20;
    public static final int POLLEN_STATUS_REFRESH_TICKS = 3;
    /**
     * Whole-block radius that isPlacementValid requires to be loaded around the anchor:
     * FIELD_RADIUS passed through the MathHelper call, plus two blocks of margin.
     */
    public static final int FIELD_LOAD_RADIUS =
            MathHelper.func_76143_f(FIELD_RADIUS) + 2;
    /**
     * Upper bound on the target offsets handed to a new field, whatever the number of valid
     * targets.
     */
    public static final int MAX_VISUAL_TARGET_SNAPSHOTS = 8;

    /**
     * Persistent-data key holding the owner's active field entity id; getActiveFieldInWorld
     * removes it when it goes stale.
     */
    private static final String ACTIVE_FIELD_KEY =
            "iceeramen_active_deep_forest_emergence";
    private static final String STATUS_SOURCE_PREFIX =
            "deep_forest_emergence:";
    /**
     * Type filter passed to the tag-type check so any numeric tag counts as a valid stored id.
     */
    private static final int TAG_ANY_NUMERIC = 99;
    /**
     * Squared drift threshold for a player position correction; 0.0625 squared is 0.00390625, a
     * drift of 1/16 block.
     */
    private static final double HARD_CORRECTION_DISTANCE_SQUARED =
            0.0625D * 0.0625D;

    private DeepForestEmergenceCastHelper() {
    }

    /**
     * Returns true only when the field was spawned, committed and recorded and the chakra was
     * spent. Each failure before the chakra check, and each failure after the field is spawned
     * except a failed spend, suppresses the context's failure message.
     */
    public static boolean cast(JutsuCastContext context) {
        JutsuCastContext castContext = JutsuCastContext.require(context,
                "Deep Forest Emergence cast", REQUIREMENT_ID);
        ServerPlayerEntity player = castContext.getPlayer();
        ServerWorld world = player.func_71121_q();

        // Requirement and unlock checks come first, so a caster that lacks access fails without
        // any world queries.
        if (!JutsuRequirementHelper.canUse(player, REQUIREMENT_ID, false)) {
            castContext.suppressFailureMessage();
            return false;
        }
        if (!JutsuTreeSystem.isRequirementNodeUnlocked(player, REQUIREMENT_ID)
                && !JutsuCopyAuthority.grants(player, REQUIREMENT_ID)) {
            castContext.suppressFailureMessage();
            return false;
        }
        // The cast fails if the owner already has an active field; getActiveField also removes a
        // stale record here, so a dead field does not block a new cast.
        Vector3d anchor = resolveSupportedAnchor(player);
        if (anchor == null || getActiveField(player) != null
                || !isPlacementValid(world, player, anchor)
                || !DeepForestAreaControlSystem.canPlaceForest(world, anchor,
                        FIELD_RADIUS)) {
            castContext.suppressFailureMessage();
            return false;
        }

        // Reject unaffordable casts before the field is spawned.
        if (!castContext.spendChakra(0.0D)
                || !JutsuCombatService.hasMoveChakra(player,
                        CHAKRA_COST, "Deep Forest Emergence affordability")) {
            return false;
        }
        // Targets are snapshotted before the field exists, so the new entity's own presence cannot
        // affect the list.
        List<Vector3d> visualTargetOffsets =
                collectVisualTargetOffsets(world, player, anchor);
        DeepForestEmergenceEntities.DeepForestEmergenceEntity field =
                new DeepForestEmergenceEntities.DeepForestEmergenceEntity(
                        DeepForestEmergenceEntities.DEEP_FOREST_EMERGENCE, world);
        // The owner's random source supplies a seed for the field's configuration.
        field.configure(player, anchor, player.func_70681_au().nextInt(),
                visualTargetOffsets);
        // Spawning is provisional: a field that was rejected or removed, or that committed itself
        // during the spawn, is discarded without cast effects and nothing has been charged yet.
        if (!world.func_217376_c(field)
                || !survivedProvisionalSpawn(world, field)) {
            field.discardWithoutCastEffects();
            castContext.suppressFailureMessage();
            return false;
        }

        // The effective cost is captured before spending, so a later refund returns the same
        // amount that was actually charged.
        double spentChakra = JutsuCombatService.getEffectiveMoveChakraCost(
                player, CHAKRA_COST);
        // A failed spend after spawning discards the field; this path does not suppress the
        // message, so the context reports the chakra failure.
        if (!castContext.spendChakra(CHAKRA_COST)) {
            field.discardWithoutCastEffects();
            return false;
        }
            // setActiveField throws IllegalArgumentException if the committed field is not owned
            // and gameplay-active, which lands in this catch; the field is ended and the captured
            // chakra is refunded.
            try {
                field.commitSuccessfulCast();
                setActiveField(player, field);
            } catch (RuntimeException admissionFailure) {
                field.terminateImmediately();
                JutsuCombatService.restorePlayerRawChakra(player, spentChakra,
                        "Deep Forest failed-commit refund");
            castContext.suppressFailureMessage();
            return false;
        }
        // Cooldown is set only on the fully successful path, after commit and recording.
        JutsuCombatService.setModernCooldownFixed(player,
                castContext.getSlot(), castContext.getRequirement(),
                COOLDOWN_TICKS);
        return true;
    }

    /** Non-player entrypoint; no chakra cost or cooldown applies. */
    public static boolean castNpc(ServerWorld world, LivingEntity caster) {
        // Rejects a null caster or world, a world whose field_72995_K flag is set, a caster in
        // another world, and a caster that fails the alive, field_70128_L or func_175149_v checks.
        // Later steps mirror cast without chakra or cooldown.
        if (world == null || caster == null || world.field_72995_K
                || caster.field_70170_p != world || !caster.func_70089_S()
                || caster.field_70128_L || caster.func_175149_v()) {
            return false;
        }
        Vector3d anchor = resolveSupportedAnchor(caster);
        if (anchor == null || getActiveField(caster) != null
                || !isPlacementValid(world, caster, anchor)
                || !DeepForestAreaControlSystem.canPlaceForest(world, anchor,
                        FIELD_RADIUS)) {
            return false;
        }
        DeepForestEmergenceEntities.DeepForestEmergenceEntity field =
                new DeepForestEmergenceEntities.DeepForestEmergenceEntity(
                        DeepForestEmergenceEntities.DEEP_FOREST_EMERGENCE,
                        world);
        field.configure(caster, anchor, caster.func_70681_au().nextInt(),
                collectVisualTargetOffsets(world, caster, anchor));
        if (!world.func_217376_c(field)
                || !survivedProvisionalSpawn(world, field)) {
            field.discardWithoutCastEffects();
            return false;
        }
        // A commit or record failure ends the field immediately; there is no refund, as nothing
        // was charged.
        try {
            field.commitSuccessfulCast();
            setActiveField(caster, field);
            return true;
        } catch (RuntimeException admissionFailure) {
            field.terminateImmediately();
            return false;
        }
    }

    /** @return current foothold, or null when support cannot be validated. */
    @Nullable
    static Vector3d resolveSupportedAnchor(LivingEntity owner) {
        // Returns null for an owner outside a ServerWorld or one that fails the same state checks
        // castNpc uses.
        if (owner == null || !(owner.field_70170_p instanceof ServerWorld)
                || !owner.func_70089_S() || owner.field_70128_L
                || owner.func_175149_v()) {
            return null;
        }
        // The owner's current position becomes the anchor only when hasGroundSupport accepts it,
        // and a fresh Vector3d with the same coordinates is returned.
        Vector3d anchor = owner.func_213303_ch();
        ServerWorld world = (ServerWorld) owner.field_70170_p;
        return hasGroundSupport(world, owner, anchor)
                ? new Vector3d(anchor.field_72450_a, anchor.field_72448_b,
                anchor.field_72449_c) : null;
    }

    /**
     * Checks that the field bounds are finite, within the height limits and
     * the world border, loaded around the anchor, and that the owner still
     * has ground support.
     */
    static boolean isPlacementValid(ServerWorld world, LivingEntity owner,
                                    Vector3d anchor) {
        // The anchor must be finite, at least 4 blocks above zero and 20 blocks below the world's
        // height value; with a height of 256, anchors from y = 4 up to just below 236 pass.
        if (world == null || owner == null || owner.field_70170_p != world
                || !finite(anchor)
                || anchor.field_72448_b < VERTICAL_BELOW_GROUND
                || anchor.field_72448_b + VERTICAL_ABOVE_GROUND
                >= world.func_217301_I()) {
            return false;
        }
        AxisAlignedBB bounds = fieldBounds(anchor, FIELD_RADIUS);
        BlockPos center = new BlockPos(anchor);
        // Also requires the 40-wide field box inside the world border and a loaded area of
        // FIELD_LOAD_RADIUS around the anchor; ground support is checked again here.
        return ChidoriTechniqueSupport.isFullyInsideWorldBorder(world, bounds)
                && world.func_175667_e(center)
                && world.isAreaLoaded(center, FIELD_LOAD_RADIUS)
                && hasGroundSupport(world, owner, anchor);
    }

    /**
     * Builds the field box from the anchor: plus or minus radius on X and Z, VERTICAL_BELOW_GROUND
     * below and VERTICAL_ABOVE_GROUND above. A non-finite anchor or a negative or non-finite
     * radius throws IllegalArgumentException.
     */
    static AxisAlignedBB fieldBounds(Vector3d anchor, double radius) {
        if (!finite(anchor) || !Double.isFinite(radius) || radius < 0.0D) {
            throw new IllegalArgumentException(
                    "Deep Forest bounds require a finite anchor and radius.");
        }
        return new AxisAlignedBB(anchor.field_72450_a - radius,
                anchor.field_72448_b - VERTICAL_BELOW_GROUND,
                anchor.field_72449_c - radius,
                anchor.field_72450_a + radius,
                anchor.field_72448_b + VERTICAL_ABOVE_GROUND,
                anchor.field_72449_c + radius);
    }

    private static boolean hasGroundSupport(ServerWorld world,
                                            LivingEntity entity,
                                            Vector3d anchor) {
        // Shifts the entity's box by the difference between the anchor and its current
        // coordinates, so support is tested at the anchor rather than wherever the entity now is.
        AxisAlignedBB moved = entity.func_174813_aQ().func_72317_d(
                anchor.field_72450_a - entity.func_226277_ct_(),
                anchor.field_72448_b - entity.func_226278_cu_(),
                anchor.field_72449_c - entity.func_226281_cx_());
        // Each side is inset by 20% of the box width, capped at 0.05; a 0.6-wide box gives
        // min(0.05, 0.12) = 0.05, leaving a 0.5-wide slab.
        double insetX = Math.min(0.05D,
                Math.max(0.0D, moved.func_216364_b() * 0.2D));
        double insetZ = Math.min(0.05D,
                Math.max(0.0D, moved.func_216362_d() * 0.2D));
        // The support slab runs from 0.12 below the feet to 0.01 above them, so it only reaches
        // what lies directly underneath.
        AxisAlignedBB support = new AxisAlignedBB(
                moved.field_72340_a + insetX, moved.field_72338_b - 0.12D,
                moved.field_72339_c + insetZ, moved.field_72336_d - insetX,
                moved.field_72338_b + 0.01D, moved.field_72334_f - insetZ);
        // Half the larger slab side, rounded up by the MathHelper call, plus one; a 0.5 slab gives
        // a radius of 2 blocks around the anchor.
        int loadRadius = MathHelper.func_76143_f(Math.max(
                support.func_216364_b(), support.func_216362_d()) * 0.5D) + 1;
        // Support holds only when the slab is inside the border, the area is loaded and the
        // negated world query on the slab with this entity holds.
        return ChidoriTechniqueSupport.isFullyInsideWorldBorder(world, support)
                && world.isAreaLoaded(new BlockPos(anchor), loadRadius)
                && !world.func_226665_a__(entity, support);
    }

    /**
     * Returns an unmodifiable list of up to 8 offsets, from the anchor to each chosen target's
     * mid-height point, for the field to use.
     */
    private static List<Vector3d> collectVisualTargetOffsets(ServerWorld world,
                                                              LivingEntity owner,
                                                              Vector3d anchor) {
        AxisAlignedBB bounds = fieldBounds(anchor, FIELD_RADIUS);
        List<LivingEntity> targets = MultipartCombatTargets.livingEntities(
                world, bounds,
                candidate -> candidate != null && candidate.func_70089_S()
                        && !candidate.func_175149_v()
                        && SenjuJutsuCastHelper.isValidTarget(owner, candidate));
        // Orders targets by squared distance to the anchor and breaks ties by UUID, so
        // equal-distance targets come out in the same order on every run.
        Collections.sort(targets, new Comparator<LivingEntity>() {
            @Override
            public int compare(LivingEntity left, LivingEntity right) {
                int byDistance = Double.compare(left.func_195048_a(anchor),
                        right.func_195048_a(anchor));
                return byDistance != 0 ? byDistance
                        : left.func_110124_au().compareTo(right.func_110124_au());
            }
        });
        List<Vector3d> offsets = new ArrayList<Vector3d>(Math.min(
                MAX_VISUAL_TARGET_SNAPSHOTS, targets.size()));
        // Line-of-effect checks start 0.16 above the anchor rather than at foot level.
        Vector3d sightOrigin = anchor.func_72441_c(0.0D, 0.16D, 0.0D);
        for (LivingEntity target : targets) {
            if (offsets.size() >= MAX_VISUAL_TARGET_SNAPSHOTS) {
                break;
            }
            // The box query is square, so its corners reach past the radius; dx = dz = 15 gives
            // 450, which exceeds 400 and is skipped.
            double dx = target.func_226277_ct_() - anchor.field_72450_a;
            double dz = target.func_226281_cx_() - anchor.field_72449_c;
            // Keep only targets within the horizontal field radius that the
            // anchor has a clear line of effect to.
            if (dx * dx + dz * dz > FIELD_RADIUS * FIELD_RADIUS
                    || !JutsuRadialCombat.hasAreaLineOfEffect(world, sightOrigin,
                    target)) {
                continue;
            }
            // The offset points at the target's vertical middle: its position plus half its
            // height, minus the anchor.
            Vector3d center = target.func_213303_ch().func_72441_c(0.0D,
                    target.func_213302_cg() * 0.5D, 0.0D);
            offsets.add(center.func_178788_d(anchor));
        }
        return Collections.unmodifiableList(offsets);
    }

    /**
     * A field passes only if it is alive, still in this world, resolvable by its own id and not
     * yet committed, which is the state cast and castNpc expect just before commitSuccessfulCast.
     */
    static boolean survivedProvisionalSpawn(ServerWorld world,
            DeepForestEmergenceEntities.DeepForestEmergenceEntity field) {
        return world != null && field != null && field.func_70089_S()
                && !field.field_70128_L && field.field_70170_p == world
                && world.func_73045_a(field.func_145782_y()) == field
                && !field.isCastCommitted();
    }

    /**
     * True only for a living entity whose recorded field is currently in its casting phase; the
     * damage, knockback, travel and anchoring rules depend on this.
     */
    public static boolean isCastingAnchored(Entity entity) {
        if (!(entity instanceof LivingEntity)) {
            return false;
        }
        DeepForestEmergenceEntities.DeepForestEmergenceEntity field =
                getActiveField((LivingEntity) entity);
        return field != null && field.isCastingPhase();
    }

    /**
     * Ages 0 through 49 count as casting; age 50, where GROWTH_TICKS ends, does not.
     */
    public static boolean isCastingAge(int age) {
        return age >= 0 && age < GROWTH_TICKS;
    }

    @Nullable
    static DeepForestEmergenceEntities.DeepForestEmergenceEntity getActiveField(
            LivingEntity owner) {
        // Returns null for an owner with no world or whose world has field_72995_K set; a world
        // that is not a ServerWorld also ends in null.
        if (owner == null || owner.field_70170_p == null
                || owner.field_70170_p.field_72995_K) {
            return null;
        }
        return getActiveFieldInWorld(owner,
                owner.field_70170_p instanceof ServerWorld
                        ? (ServerWorld) owner.field_70170_p : null);
    }

    @Nullable
    private static DeepForestEmergenceEntities.DeepForestEmergenceEntity
            getActiveFieldInWorld(LivingEntity owner,
                                  @Nullable ServerWorld fieldWorld) {
        // Reads the stored id and removes it when it is not numeric, does not resolve to a field
        // in this world, or points to a field that is inactive or owned by a different UUID; each
        // lookup therefore removes a stale record.
        if (owner == null || fieldWorld == null) {
            return null;
        }
        CompoundNBT data = owner.getPersistentData();
        if (!data.func_74764_b(ACTIVE_FIELD_KEY)) {
            return null;
        }
        if (!data.func_150297_b(ACTIVE_FIELD_KEY, TAG_ANY_NUMERIC)) {
            data.func_82580_o(ACTIVE_FIELD_KEY);
            return null;
        }
        int entityId = data.func_74762_e(ACTIVE_FIELD_KEY);
        // Ids of zero or below are treated as no entity without any world lookup.
        Entity entity = entityId > 0 ? fieldWorld.func_73045_a(entityId) : null;
        if (!(entity instanceof DeepForestEmergenceEntities
                .DeepForestEmergenceEntity)) {
            data.func_82580_o(ACTIVE_FIELD_KEY);
            return null;
        }
        DeepForestEmergenceEntities.DeepForestEmergenceEntity field =
                (DeepForestEmergenceEntities.DeepForestEmergenceEntity) entity;
        if (!field.isGameplayActive() || field.getOwnerUuid() == null
                || !field.getOwnerUuid().equals(owner.func_110124_au())) {
            data.func_82580_o(ACTIVE_FIELD_KEY);
            return null;
        }
        return field;
    }

    private static void setActiveField(LivingEntity owner,
            DeepForestEmergenceEntities.DeepForestEmergenceEntity field) {
        // Only an owned, gameplay-active field with a positive id may be recorded; otherwise the
        // IllegalArgumentException is caught by the cast methods.
        if (owner == null || field == null || field.func_145782_y() <= 0
                || !field.isOwnedBy(owner) || !field.isGameplayActive()) {
            throw new IllegalArgumentException(
                    "Deep Forest active state requires its committed server owner.");
        }
        owner.getPersistentData().func_74768_a(ACTIVE_FIELD_KEY,
                field.func_145782_y());
    }

    /**
     * Clears the owner's record only when it still holds this field's id, so a field ending late
     * does not remove the record of a newer field. A missing owner, owner UUID or server world
     * means nothing is changed.
     */
    static void clearActiveField(DeepForestEmergenceEntities
            .DeepForestEmergenceEntity field) {
        if (field == null || field.field_70170_p == null
                || field.field_70170_p.field_72995_K
                || field.getOwnerUuid() == null
                || !(field.field_70170_p instanceof ServerWorld)) {
            return;
        }
        LivingEntity owner = field.getOwnerLiving();
        if (owner == null) {
            return;
        }
        CompoundNBT data = owner.getPersistentData();
        if (data.func_150297_b(ACTIVE_FIELD_KEY, TAG_ANY_NUMERIC)
                && data.func_74762_e(ACTIVE_FIELD_KEY) == field.func_145782_y()) {
            data.func_82580_o(ACTIVE_FIELD_KEY);
        }
    }

    /**
     * Builds a per-field status source id from the prefix and the field UUID; a null UUID throws.
     */
    static String statusSourceId(UUID fieldUuid) {
        if (fieldUuid == null) {
            throw new IllegalArgumentException(
                    "Deep Forest status source requires a field UUID.");
        }
        return STATUS_SOURCE_PREFIX + fieldUuid.toString();
    }

    /**
     * Accepts only the prefix followed by a UUID in canonical form: the suffix must parse and
     * match the parsed value's toString, so an uppercase or unpadded UUID string that parses is
     * still rejected.
     */
    static boolean isStatusSourceId(String sourceId) {
        if (sourceId == null || !sourceId.startsWith(STATUS_SOURCE_PREFIX)) {
            return false;
        }
        String suffix = sourceId.substring(STATUS_SOURCE_PREFIX.length());
        try {
            return UUID.fromString(suffix).toString().equals(suffix);
        } catch (IllegalArgumentException ignored) {
            return false;
        }
    }

    /**
     * Pins location and velocity; players are only hard-corrected once they
     * drift past a small threshold.
     */
    static void enforceCasterAnchor(LivingEntity caster, Vector3d anchor) {
        if (caster == null || anchor == null || !finite(anchor)) {
            return;
        }
        // Prior motion and squared drift are read before the resets below, because those resets
        // overwrite the values the final branch needs.
        Vector3d priorMotion = caster.func_213322_ci();
        boolean hadMotion = priorMotion.func_189985_c() > 1.0E-10D;
        double displacementSquared =
                caster.func_213303_ch().func_72436_e(anchor);
        // Clears several movement and action states on the caster, and on a mob also makes the
        // call on its func_70661_as object, before the position is set back to the anchor.
        caster.func_184597_cx();
        caster.func_70031_b(false);
        caster.func_226284_e_(false);
        caster.func_204711_a(false);
        caster.func_213317_d(Vector3d.field_186680_a);
        caster.field_70143_R = 0.0F;
        if (caster instanceof MobEntity) {
            ((MobEntity) caster).func_70661_as().func_75499_g();
        }
        caster.func_70107_b(anchor.field_72450_a, anchor.field_72448_b,
                anchor.field_72449_c);
        // Players get a connection position update only when they have drifted more than 1/16
        // block; smaller drift is only set on the server. Non-players that had motion get
        // field_70133_I set instead.
        if (caster instanceof ServerPlayerEntity
                && displacementSquared > HARD_CORRECTION_DISTANCE_SQUARED) {
            ServerPlayerEntity player = (ServerPlayerEntity) caster;
            player.field_71135_a.func_147364_a(anchor.field_72450_a,
                    anchor.field_72448_b, anchor.field_72449_c,
                    player.field_70177_z, player.field_70125_A);
        } else if (!(caster instanceof ServerPlayerEntity) && hadMotion) {
            caster.field_70133_I = true;
        }
    }

    /**
     * Runs at highest priority on each player tick outside a world with field_72995_K set, pinning
     * the player to the anchor during the casting phase.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        if (event.player.field_70170_p.field_72995_K) {
            return;
        }
        DeepForestEmergenceEntities.DeepForestEmergenceEntity field =
                getActiveField(event.player);
        if (field != null && field.isCastingPhase()) {
            enforceCasterAnchor(event.player, field.getAnchor());
        }
    }

    /** Whether the source may be scaled by the casting damage reduction. */
    static boolean isDamageReducible(DamageSource source) {
        return source != null && !ElementalJutsuDamage.isSoulRemoval(source)
                && !FrogKumiteSystem.isPunch(source, null)
                && source != DamageSource.field_76380_i
                && source != DamageSource.field_76366_f
                && source != DamageSource.field_76369_e
                && !ElementalJutsuDamage.isWaterDrowning(source)
                && !source.func_76357_e();
    }

    /**
     * Lowest priority means the halving applies after other handlers have changed the amount;
     * cancelled events are skipped, and so is zero or negative damage.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = false)
    public static void onLivingHurt(LivingHurtEvent event) {
        if (event.getAmount() <= 0.0F
                || !isDamageReducible(event.getSource())) {
            return;
        }

        LivingEntity caster = event.getEntityLiving();
        if (!isCastingAnchored(caster)) {
            return;
        }
        event.setAmount((float) (event.getAmount() * CAST_DAMAGE_REDUCTION));
    }

    /**
     * Knockback is cancelled during the casting phase, so the anchor is not displaced by hits.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onLivingKnockBack(LivingKnockBackEvent event) {
        if (isCastingAnchored(event.getEntityLiving())) {
            event.setCanceled(true);
        }
    }

    /**
     * Dimension travel is cancelled during the casting phase.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onEntityTravelToDimension(
            EntityTravelToDimensionEvent event) {
        if (isCastingAnchored(event.getEntity())) {
            event.setCanceled(true);
        }
    }

    /**
     * On death, outside a world with field_72995_K set, any active field is ended and the record
     * removed.
     */
    @SubscribeEvent
    public static void onLivingDeath(LivingDeathEvent event) {
        if (!event.getEntityLiving().field_70170_p.field_72995_K) {
            cleanupOwner(event.getEntityLiving());
        }
    }

    @SubscribeEvent
    public static void onPlayerLoggedOut(
            PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getPlayer() instanceof ServerPlayerEntity) {
            cleanupOwner((ServerPlayerEntity) event.getPlayer());
        }
    }

    @SubscribeEvent
    public static void onPlayerChangedDimension(
            PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getPlayer() instanceof ServerPlayerEntity) {
            ServerPlayerEntity player =
                    (ServerPlayerEntity) event.getPlayer();
            // The player is already in the new dimension, so the field is looked up in the origin
            // world taken from the server; with no server the lookup gives null and only the
            // record is removed.
            ServerWorld origin = player.func_184102_h() == null ? null
                    : player.func_184102_h().func_71218_a(event.getFrom());
            cleanupOwner(player, origin);
        }
    }

    /**
     * The original player's field is ended, and the record is removed from the new player so no id
     * is left on it.
     */
    @SubscribeEvent
    public static void onPlayerClone(PlayerEvent.Clone event) {
        if (event.getOriginal() instanceof ServerPlayerEntity) {
            cleanupOwner((ServerPlayerEntity) event.getOriginal());
        }
        if (event.getPlayer() instanceof ServerPlayerEntity) {
            event.getPlayer().getPersistentData().func_82580_o(ACTIVE_FIELD_KEY);
        }
    }

    /**
     * Uses the owner's own ServerWorld for the lookup, or null when it has none.
     */
    public static void cleanupOwner(LivingEntity owner) {
        cleanupOwner(owner, owner == null
                || !(owner.field_70170_p instanceof ServerWorld) ? null
                : (ServerWorld) owner.field_70170_p);
    }

    private static void cleanupOwner(LivingEntity owner,
                                     @Nullable ServerWorld fieldWorld) {
        if (owner == null) {
            return;
        }
        // The record is removed even when no live field is found, so cleanup always leaves the
        // owner with no active record.
        DeepForestEmergenceEntities.DeepForestEmergenceEntity field =
                getActiveFieldInWorld(owner, fieldWorld);
        if (field != null) {
            field.terminateImmediately();
        }
        owner.getPersistentData().func_82580_o(ACTIVE_FIELD_KEY);
    }

    /**
     * Rejects null, NaN and infinite coordinates and any axis whose absolute value exceeds
     * 30,000,000, including Y.
     */
    private static boolean finite(Vector3d value) {
        return value != null && Double.isFinite(value.field_72450_a)
                && Double.isFinite(value.field_72448_b)
                && Double.isFinite(value.field_72449_c)
                && Math.abs(value.field_72450_a) <= 30_000_000.0D
                && Math.abs(value.field_72448_b) <= 30_000_000.0D
                && Math.abs(value.field_72449_c) <= 30_000_000.0D;
    }
}

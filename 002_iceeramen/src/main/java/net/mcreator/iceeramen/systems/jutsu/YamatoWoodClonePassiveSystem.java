/*
 * Implements a passive wood-clone substitution. When a legal hostile hard control hits an eligible
 * server player, it spawns a clone and opens a 40-tick protection session keyed by the player's
 * UUID, makes the player invisible, turns nearby mobs onto the clone and starts a 1200-tick
 * cooldown. Damaging controls take two steps: an intent is recorded first and bound to the
 * DamageSource in the attack event, then the hurt event consumes it, substitutes the clone and
 * moves the damage onto it. A same-tick post-hit record lets callers skip the control afterwards.
 * Command paths track extra clones per owner, and lifecycle events end sessions and restore
 * invisibility from NBT recovery markers.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.mcreator.iceeramen.entity.YamatoWoodCloneEntity;
import net.mcreator.iceeramen.systems.clanmissions.ClanMissionSystem;
import net.mcreator.iceeramen.systems.kage.KageClanRuntimeSystem;
import net.mcreator.iceeramen.systems.kage.WaterMirrorInteractionService;
import net.mcreator.iceeramen.systems.missions.ShinobiNpcFriendlyFireSystem;
import net.mcreator.iceeramen.systems.missions.ShinobiPvpArenaSystem;
import net.mcreator.iceeramen.systems.party.ShinobiPartyRelations;
import net.mcreator.iceeramen.systems.progression.RockArmorSystem;
import net.mcreator.iceeramen.systems.progression.ShinobiUnlockService;
import net.mcreator.iceeramen.systems.progression.StatusController;
import net.mcreator.iceeramen.systems.protection.SpawnProtectionSystem;
import net.mcreator.iceeramen.systems.story.ChuninExamStorySystem;
import net.mcreator.iceeramen.systems.villagemissions.VillageMissionEngine;
import net.mcreator.iceeramen.systems.villagemissions.VillageMissionRuntimeEvents;
import net.minecraft.entity.Entity;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.MobEntity;
import net.minecraft.entity.player.PlayerEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.entity.projectile.ProjectileEntity;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.potion.Effects;
import net.minecraft.util.DamageSource;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.world.server.ServerWorld;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.living.LivingKnockBackEvent;
import net.minecraftforge.event.entity.living.LivingSetAttackTargetEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.world.WorldEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.server.FMLServerStoppedEvent;

@Mod.EventBusSubscriber(modid = "iceeramen")
public final class YamatoWoodClonePassiveSystem {
    /**
     * Stores an absolute game tick, not a duration. Because it sits in the player's persistent
     * data it outlives the in-memory session, and onPlayerClone copies it to the replacement
     * player.
     */
    private static final String COOLDOWN_UNTIL_KEY = "iceeramen_yamato_wood_clone_cooldown_until";
    /**
     * This key and the two below it are written when a session starts and cleared when it
     * finishes. If the static session map is lost, for example on a restart, onLogin uses them to
     * put the player's invisibility back as it was.
     */
    private static final String RECOVERY_ACTIVE_KEY = "iceeramen_yamato_wood_clone_recovery_active";
    private static final String RECOVERY_PREVIOUS_INVISIBLE_KEY = "iceeramen_yamato_wood_clone_recovery_previous_invisible";
    private static final String RECOVERY_PREVIOUS_MANAGED_KEY = "iceeramen_yamato_wood_clone_recovery_previous_managed";
    /**
     * Set when the player must stay invisible after protection only because another managed source
     * is still active. The tick handler turns invisibility off once that source ends.
     */
    private static final String PENDING_INVISIBILITY_RESTORE_KEY = "iceeramen_yamato_wood_clone_pending_invisibility_restore";
    /**
     * NBT tag type ids for the type-checked contains call: 1 accepts only a byte (how booleans are
     * stored), and 99 accepts any numeric tag.
     */
    private static final int TAG_BYTE = 1;
    private static final int TAG_ANY_NUMERIC = 99;
    /**
     * One session per owner UUID. An entry can stay here after its expiry tick until a tick
     * handler finishes it, so readers go through activeSession, which filters out expired or
     * broken sessions.
     */
    private static final Map<UUID, ProtectionSession> ACTIVE = new HashMap<>();
    /**
     * Holds a player's UUID only while a substitution is being set up. Any nested interception for
     * that player during setup returns BLOCKED instead of starting a second session.
     */
    private static final Set<UUID> PENDING_ACTIVATIONS = new HashSet<>();
    /**
     * At most one damaging-control intent per player, valid only in the tick it was recorded. The
     * world tick END handler purges it.
     */
    private static final Map<UUID, PendingDamagingControl> PENDING_DAMAGING_CONTROLS = new HashMap<>();
    /**
     * Outcome of the latest damaging-control transaction per player. Callers use it to skip or
     * abort the control later in the same tick, and the world tick END handler purges it.
     */
    private static final Map<UUID, PostHitSuppression> POST_HIT_SUPPRESSIONS = new HashMap<>();
    /**
     * Command-spawned clones grouped by their cleanup owner's UUID, so that clear commands and
     * lifecycle events can discard them. An empty set is removed from the map.
     */
    private static final Map<UUID, Set<YamatoWoodCloneEntity>> COMMAND_CLONES = new HashMap<>();

    private YamatoWoodClonePassiveSystem() {
    }

    /**
     * NOT_APPLICABLE tells the caller to apply its control normally. SUBSTITUTED means a clone
     * took the hit, BLOCKED means a session already exists or is being set up, and DEFENDED means
     * another defense caught it; all three consume the attempt.
     */
    public enum HardControlInterception {
        NOT_APPLICABLE, SUBSTITUTED, BLOCKED, DEFENDED;

        public boolean consumesControlAttempt() {
            return this != NOT_APPLICABLE;
        }
    }

    /**
     * STARTED is returned only when beginSubstitution actually substituted. SPAWN_REJECTED covers
     * a clone that could not be spawned or committed.
     */
    public enum CommandTestResult {
        STARTED, INVALID_OWNER, SESSION_ALREADY_ACTIVE, SPAWN_REJECTED
    }

    /**
     * Result of clearCommandCreated. The constructor clamps removedClones to zero or more.
     */
    public static final class CommandClearResult {
        private final int removedClones;
        private final boolean endedProtection;

        private CommandClearResult(int removedClones, boolean endedProtection) {
            this.removedClones = Math.max(0, removedClones);
            this.endedProtection = endedProtection;
        }

        public int getRemovedClones() {
            return this.removedClones;
        }

        public boolean endedProtection() {
            return this.endedProtection;
        }
    }

    /**
     * Entry point for non-damaging controls. Preta chakra absorption is checked first, so a
     * protected target reports DEFENDED without spending the wood-clone cooldown. Otherwise the
     * clone is substituted at once.
     */
    public static HardControlInterception tryInterceptHardControl(@Nullable Entity source, LivingEntity target, String sourceId) {
        if (PretaChakraAbsorptionSystem.tryProtectCurrentTarget(target)) {
            return HardControlInterception.DEFENDED;
        }
        return tryIntercept(source, target, sourceId);
    }

    /**
     * Damaging controls are not substituted here. This only records an intent, which the hurt
     * handlers resolve once the damage is known to land.
     */
    public static HardControlInterception tryInterceptDamagingHardControl(@Nullable Entity source, LivingEntity target, String sourceId) {
        return tryInterceptDamage(source, target, sourceId, false);
    }

    /**
     * Jutsu variant. Preta protection is checked against the specific source, and crow genjutsu
     * protection also counts as a prior defense in tryInterceptDamage.
     */
    public static HardControlInterception tryInterceptDamagingJutsuHardControl(@Nullable Entity source, LivingEntity target, String sourceId) {
        if (PretaChakraAbsorptionSystem.tryProtectTarget(target, source, sourceId)) {
            return HardControlInterception.DEFENDED;
        }
        return tryInterceptDamage(source, target, sourceId, true);
    }

    private static HardControlInterception tryInterceptDamage(@Nullable Entity source, LivingEntity target, String sourceId, boolean jutsuDamage) {
        // Runs only on the server, for server players, with a non-blank sourceId and a legal
        // hostile impact. Anything else lets the caller apply the control normally.
        if (!(target instanceof ServerPlayerEntity) || target.field_70170_p == null || target.field_70170_p.field_72995_K || sourceId == null || sourceId.trim().isEmpty() || !isLegalHostileImpact(source, target)) {
            return HardControlInterception.NOT_APPLICABLE;
        }
        ServerPlayerEntity player = (ServerPlayerEntity) target;
        // A player who is already protected or is mid-setup blocks the control, so the caller
        // drops it.
        if (activeSession(player) != null) {
            return HardControlInterception.BLOCKED;
        }
        if (PENDING_ACTIVATIONS.contains(player.func_110124_au())) {
            return HardControlInterception.BLOCKED;
        }
        // No unlock, or an active cooldown, means the passive does nothing and the control
        // proceeds.
        if (!hasAvailablePassive(player)) {
            return HardControlInterception.NOT_APPLICABLE;
        }
        // An invulnerable target, a crow-protected target hit by jutsu damage, or a Kamui
        // pass-through already stops the hit, so the attempt is reported as defended and no clone
        // or cooldown is spent.
        if (hasPreexistingDamageDefense(target.func_190530_aW(), jutsuDamage, CrowGenjutsuDefenseSystem.isJutsuDamageProtected(target)) || KamuiPhasing.isDirectPassThrough(target)) {
            return HardControlInterception.DEFENDED;
        }
        // Controls from a source whose owner declares an identity that is not loaded resolve to
        // null here, so they never trigger the passive.
        LivingEntity responsible = resolveResponsibleLiving(source, player);
        if (responsible == null) {
            return HardControlInterception.NOT_APPLICABLE;
        }
        UUID playerId = player.func_110124_au();
        PendingDamagingControl existing = PENDING_DAMAGING_CONTROLS.get(playerId);
        long now = player.field_70170_p.func_82737_E();
        // Keeps an existing intent only when it is from the same world and tick, not yet bound to
        // a DamageSource, and has the same responsible entity and trimmed sourceId. Any other case
        // replaces it with a fresh one.
        if (shouldReplacePendingDamageIntent(existing == null, existing != null && existing.world == player.field_70170_p, existing == null ? Long.MIN_VALUE : existing.tick, now, existing != null && existing.damage != null, existing == null ? null : existing.responsibleId, responsible.func_110124_au(), existing == null ? null : existing.sourceId, sourceId.trim())) {
            PENDING_DAMAGING_CONTROLS.put(playerId, new PendingDamagingControl(player.field_70170_p, now, responsible.func_110124_au(), sourceId.trim()));
            // A suppression left from an earlier transaction this tick is dropped, so it cannot be
            // mistaken for the outcome of this new intent.
            POST_HIT_SUPPRESSIONS.remove(playerId);
        }
        // Always NOT_APPLICABLE on this path. The caller continues, and the substitution decision
        // moves to onAcceptedDamagingHardControl or onAfterRockArmor.
        return HardControlInterception.NOT_APPLICABLE;
    }

    /**
     * Example: an intent recorded at tick 500 by attacker A with id "x" and still unbound is kept
     * for a second call at tick 500 from A with "x". The same call at tick 501, from attacker B,
     * or after the intent was bound to damage replaces it.
     */
    static boolean shouldReplacePendingDamageIntent(boolean missing, boolean sameWorld, long pendingTick, long currentTick, boolean alreadyBound, @Nullable UUID pendingSource, @Nullable UUID actualSource, @Nullable String pendingId, @Nullable String actualId) {
        boolean sameSource = pendingSource == null ? actualSource == null : pendingSource.equals(actualSource);
        boolean sameId = pendingId == null ? actualId == null : pendingId.equals(actualId);
        return missing || !sameWorld || pendingTick != currentTick || alreadyBound || !sameSource || !sameId;
    }

    /**
     * For callers that already know the damage was accepted and its amount. The clone is
     * substituted at once, and the accepted damage is forwarded to it at most once, and only when
     * the damage's attacker resolves to the same entity that started the session.
     */
    public static HardControlInterception tryInterceptAcceptedDamagingHardControl(@Nullable Entity source, LivingEntity target, String sourceId, DamageSource damage, float acceptedAmount) {
        // A null source, or an amount that is NaN, infinite, zero or negative, is not a damaging
        // hit, so nothing is intercepted.
        if (damage == null || !Float.isFinite(acceptedAmount) || acceptedAmount <= 0.0f) {
            return HardControlInterception.NOT_APPLICABLE;
        }
        HardControlInterception result = tryIntercept(source, target, sourceId);
        if (result == HardControlInterception.SUBSTITUTED && target instanceof ServerPlayerEntity) {
            ServerPlayerEntity player = (ServerPlayerEntity) target;
            ProtectionSession session = activeSession(player);
            LivingEntity responsible = resolveResponsibleLiving(VillageMissionRuntimeEvents.resolveDamageAttacker(damage, player), player);
            // BLOCKED and DEFENDED results, and sessions whose trigger damage was already
            // forwarded, return without touching the clone.
            if (session == null || session.triggerDamageRedirected || responsible == null || !session.responsibleId.equals(responsible.func_110124_au())) {
                return result;
            }
            // Set before the attack so the triggering damage reaches the clone only once per
            // session.
            session.triggerDamageRedirected = true;
            attackLiveClone(session, damage, acceptedAmount);
        }
        return result;
    }

    /**
     * Projectile variant. It is evaluated only when the projectile would actually root and silence
     * the target. The live projectile owner is treated as the source.
     */
    public static HardControlInterception tryInterceptDamagingJutsuProjectile(ProjectileEntity projectile, Entity hitEntity, String sourceId, int controlTicks) {
        if (!wouldEvaluateDamagingJutsuProjectile(projectile, hitEntity, sourceId, controlTicks)) {
            return HardControlInterception.NOT_APPLICABLE;
        }
        Entity owner = JutsuOwnerLifecycle.getLiveProjectileOwner(projectile);
        return tryInterceptDamagingJutsuHardControl(owner, (LivingEntity) hitEntity, sourceId);
    }

    /**
     * Needs a server-side projectile hitting a living entity, a live owner, and confirmation from
     * CombatControlStatusSystem that the control would take hold before the wood clone checks.
     */
    public static boolean wouldEvaluateDamagingJutsuProjectile(ProjectileEntity projectile, Entity hitEntity, String sourceId, int controlTicks) {
        if (projectile == null || !(hitEntity instanceof LivingEntity) || projectile.field_70170_p == null || projectile.field_70170_p.field_72995_K) {
            return false;
        }
        Entity owner = JutsuOwnerLifecycle.getLiveProjectileOwner(projectile);
        return owner != null && CombatControlStatusSystem.wouldAcquireRootAndSilenceBeforeWoodClone(owner, hitEntity, controlTicks, sourceId);
    }

    /**
     * Core immediate-substitution path. The checks run in this order: legality, existing session,
     * setup in progress, availability, responsible resolution, and only then the
     * PENDING_ACTIVATIONS guard is claimed.
     */
    private static HardControlInterception tryIntercept(@Nullable Entity source, LivingEntity target, String sourceId) {
        if (!(target instanceof ServerPlayerEntity) || target.field_70170_p == null || target.field_70170_p.field_72995_K || sourceId == null || sourceId.trim().isEmpty()) {
            return HardControlInterception.NOT_APPLICABLE;
        }
        ServerPlayerEntity player = (ServerPlayerEntity) target;
        if (!isLegalHostileImpact(source, player)) {
            return HardControlInterception.NOT_APPLICABLE;
        }
        if (activeSession(player) != null) {
            return HardControlInterception.BLOCKED;
        }
        if (PENDING_ACTIVATIONS.contains(player.func_110124_au())) {
            return HardControlInterception.BLOCKED;
        }
        if (!hasAvailablePassive(player)) {
            return HardControlInterception.NOT_APPLICABLE;
        }
        LivingEntity responsible = resolveResponsibleLiving(source, player);
        if (responsible == null) {
            return HardControlInterception.NOT_APPLICABLE;
        }
        UUID playerId = player.func_110124_au();
        // add returns false if the UUID is already present, covering a nested call that slipped
        // past the contains check above.
        if (!PENDING_ACTIVATIONS.add(playerId)) {
            return HardControlInterception.BLOCKED;
        }
        // The finally releases the guard even if setup throws, so a failure cannot leave the
        // player blocked forever.
        try {
            return beginSubstitution(player, responsible);
        } finally {
            PENDING_ACTIVATIONS.remove(playerId);
        }
    }

    private static HardControlInterception beginSubstitution(ServerPlayerEntity player, LivingEntity responsible) {
        return beginSubstitution(player, responsible, true, false);
    }

    /**
     * Spawns a provisional clone, registers a session that expires 40 ticks later, optionally
     * starts a 1200-tick cooldown, writes recovery markers, hides the player and then commits the
     * clone. Example: started at tick 1000, the session is active through tick 1039 and the
     * cooldown ends at 2200. If the commit fails, every step is undone.
     */
    private static HardControlInterception beginSubstitution(ServerPlayerEntity player, LivingEntity responsible, boolean consumeCooldown, boolean commandCreated) {
        YamatoWoodCloneEntity clone = YamatoWoodCloneEntity.spawn(player);
        // A command-created clone must also accept the command mark. Any rejected clone is
        // discarded while it is still provisional.
        if (clone == null || (commandCreated && !clone.markCommandCreated()) || !clone.canCommitSubstitution()) {
            if (clone != null) {
                clone.discardProvisional();
            }
            return HardControlInterception.NOT_APPLICABLE;
        }
        ServerWorld world = (ServerWorld) player.field_70170_p;
        long now = world.func_82737_E();
        // The session is built before invisibility is set, so its constructor captures the
        // player's invisibility state as it was before protection.
        ProtectionSession session = new ProtectionSession(player, clone, responsible, world, now, now + 40L, commandCreated);
        // Registered before the commit. activeSession still reports nothing until the clone says
        // it is committed.
        ACTIVE.put(player.func_110124_au(), session);
        CompoundNBT data = player.getPersistentData();
        if (consumeCooldown) {
            data.func_74772_a(COOLDOWN_UNTIL_KEY, now + 1200L);
        }
        data.func_74757_a(RECOVERY_ACTIVE_KEY, true);
        data.func_74757_a(RECOVERY_PREVIOUS_INVISIBLE_KEY, session.previousInvisible);
        data.func_74757_a(RECOVERY_PREVIOUS_MANAGED_KEY, session.previousManagedInvisibility);
        // A leftover pending restore is cleared because this session now owns the player's
        // invisibility and will settle it when it finishes.
        data.func_82580_o(PENDING_INVISIBILITY_RESTORE_KEY);
        player.func_82142_c(true);
        if (!clone.commitSubstitution(session.expiresAt)) {
            // The two-argument remove deletes only this session, never one that replaced it.
            ACTIVE.remove(player.func_110124_au(), session);
            if (consumeCooldown) {
                data.func_82580_o(COOLDOWN_UNTIL_KEY);
            }
            clearRecoveryMarkers(data);
            restoreInvisibility(player, session.previousInvisible, session.previousManagedInvisibility);
            clone.discardProvisional();
            return HardControlInterception.NOT_APPLICABLE;
        }
        // Command-created sessions also track their clone so that clearCommandCreated and
        // lifecycle cleanup can find it.
        if (commandCreated) {
            registerCommandClone(clone);
        }
        CrowConcealmentSyncSystem.refresh(player);
        // Mobs already targeting the player switch to the clone. onMobTarget handles mobs that
        // pick a target later.
        redirectCurrentMobTargets(player, clone);
        return HardControlInterception.SUBSTITUTED;
    }

    /**
     * Starts a protection session from a command, with the player as its own responsible entity
     * and no cooldown cost.
     */
    public static CommandTestResult startCommandTest(ServerPlayerEntity player) {
        if (player == null || !player.func_70089_S() || !(player.field_70170_p instanceof ServerWorld)) {
            return CommandTestResult.INVALID_OWNER;
        }
        UUID playerId = player.func_110124_au();
        ProtectionSession existing = ACTIVE.get(playerId);
        if (activeSession(player) != null || PENDING_ACTIVATIONS.contains(playerId)) {
            return CommandTestResult.SESSION_ALREADY_ACTIVE;
        }
        // An entry in ACTIVE that activeSession rejected (expired or broken) is stale. It is
        // finished with a forced clone discard before a new session is started.
        if (existing != null) {
            finishProtection(existing, true);
        }
        if (!PENDING_ACTIVATIONS.add(playerId)) {
            return CommandTestResult.SESSION_ALREADY_ACTIVE;
        }
        try {
            HardControlInterception result = beginSubstitution(player, player, false, true);
            return result == HardControlInterception.SUBSTITUTED ? CommandTestResult.STARTED : CommandTestResult.SPAWN_REJECTED;
        } finally {
            PENDING_ACTIVATIONS.remove(playerId);
        }
    }

    /**
     * Spawns a tracked command clone with no protection session, no invisibility and no cooldown.
     * The lifetime is clamped to at least one tick, so a lifetime of 0 gives now + 1.
     */
    @Nullable
    public static YamatoWoodCloneEntity spawnCommandClone(ServerPlayerEntity owner, int lifetimeTicks) {
        if (owner == null || !owner.func_70089_S() || !(owner.field_70170_p instanceof ServerWorld)) {
            return null;
        }
        YamatoWoodCloneEntity clone = YamatoWoodCloneEntity.spawn(owner);
        if (clone == null || !clone.markCommandCreated() || !clone.canCommitSubstitution()) {
            if (clone != null) {
                clone.discardProvisional();
            }
            return null;
        }
        long activeUntil = owner.field_70170_p.func_82737_E() + Math.max(1, lifetimeTicks);
        if (!clone.commitSubstitution(activeUntil)) {
            clone.discardProvisional();
            return null;
        }
        registerCommandClone(clone);
        return clone;
    }

    /**
     * Spawns a clone hostile to targetPlayer for testing. A dead, spectating, creative,
     * invulnerable or spawn-protected target is refused.
     */
    @Nullable
    public static YamatoWoodCloneEntity spawnCommandHostileClone(ServerPlayerEntity targetPlayer, int lifetimeTicks) {
        if (targetPlayer == null || !targetPlayer.func_70089_S() || targetPlayer.func_175149_v() || targetPlayer.func_184812_l_() || targetPlayer.func_190530_aW() || SpawnProtectionSystem.isInsideProtectedSpawn(targetPlayer) || !(targetPlayer.field_70170_p instanceof ServerWorld)) {
            return null;
        }
        YamatoWoodCloneEntity clone = YamatoWoodCloneEntity.spawn(targetPlayer);
        if (clone == null || !clone.markCommandHostileTest(targetPlayer) || !clone.canCommitSubstitution()) {
            if (clone != null) {
                clone.discardProvisional();
            }
            return null;
        }
        long activeUntil = targetPlayer.field_70170_p.func_82737_E() + Math.max(1, lifetimeTicks);
        if (!clone.commitSubstitution(activeUntil)) {
            clone.discardProvisional();
            return null;
        }
        registerCommandClone(clone);
        return clone;
    }

    /**
     * Only the configured hostile-test target may damage a hostile-test clone, and only while it
     * is alive in the same world, both are outside spawn protection, and the impact is otherwise
     * legal.
     */
    public static boolean isCommandHostileTestDamageAllowed(@Nullable LivingEntity responsible, @Nullable YamatoWoodCloneEntity clone) {
        if (responsible == null || clone == null || !clone.isCommandHostileTest()) {
            return false;
        }
        return isCommandHostileIdentityEligible(clone.getHostileTestTargetUUID(), responsible.func_110124_au(), responsible.func_70089_S() && !responsible.field_70128_L, responsible.field_70170_p == clone.field_70170_p, SpawnProtectionSystem.isInsideProtectedSpawn(responsible), SpawnProtectionSystem.isInsideProtectedSpawn(clone), isLegalHostileImpact(responsible, clone));
    }

    static boolean isCommandHostileIdentityEligible(@Nullable UUID configuredTarget, @Nullable UUID responsibleId, boolean responsibleAlive, boolean sameWorld, boolean responsibleSpawnProtected, boolean cloneSpawnProtected, boolean otherwiseLegal) {
        return configuredTarget != null && configuredTarget.equals(responsibleId) && responsibleAlive && sameWorld && !responsibleSpawnProtected && !cloneSpawnProtected && otherwiseLegal;
    }

    /**
     * active and pending are passed as false because every caller checks them separately first.
     * The stored cooldown is validated on read and can throw if it is malformed.
     */
    private static boolean hasAvailablePassive(ServerPlayerEntity player) {
        return player != null && canBeginSession(false, false, ShinobiUnlockService.hasUnlock(player, "iceeramen:yamato_wood_clone_passive_unlock"), ShinobiUnlockService.hasUnlock(player, "iceeramen:senju_wood_branch"), getCooldownRemainingTicks(player));
    }

    /**
     * All of these must hold: no session, no setup in progress, both unlocks present, and a
     * remaining cooldown of 0 or less.
     */
    static boolean canBeginSession(boolean active, boolean pending, boolean passiveUnlocked, boolean yamatoUnlocked, int cooldownRemaining) {
        return !active && !pending && passiveUnlocked && yamatoUnlocked && cooldownRemaining <= 0;
    }

    /**
     * && binds tighter than ||, so invulnerability alone is enough, while crow protection counts
     * only for jutsu damage.
     */
    static boolean hasPreexistingDamageDefense(boolean invulnerable, boolean jutsuDamage, boolean crowProtected) {
        return invulnerable || jutsuDamage && crowProtected;
    }

    /**
     * Compares against values captured before the hit. Example: with health 20 and absorption 4
     * before, and 20 and 2 after, the damage landed because absorption dropped.
     */
    public static boolean didLivingDamageLand(float healthBefore, float absorptionBefore, LivingEntity target) {
        return target != null && (target.func_110143_aJ() < healthBefore || target.func_110139_bj() < absorptionBefore);
    }

    public static boolean isLegalHostileImpact(@Nullable Entity source, LivingEntity target) {
        return isLegalHostileImpact(source, target, false);
    }

    /**
     * Applies only to a target whose control is blocked by Demonic Ice Mirrors, and skips that
     * mirror block inside the legality check so an attack on the mirrors can be judged.
     */
    static boolean isLegalHostileImpactOnIceMirrors(@Nullable Entity source, LivingEntity target) {
        return IceJutsuCastHelper.isDemonicIceMirrorsControlBlocked(target) && isLegalHostileImpact(source, target, true);
    }

    /**
     * Shared legality gate. It rejects an unusable target, then a responsible attacker that is
     * invalid or shielded by team, NPC friendly-fire, Chunin exam, spawn or wall rules, then clan
     * and village-mission rules, and finally player-versus-player rules.
     */
    private static boolean isLegalHostileImpact(@Nullable Entity source, LivingEntity target, boolean attackingIceMirrors) {
        if (source == null || target == null || !(target.field_70170_p instanceof ServerWorld) || target.field_70128_L || !target.func_70089_S() || target.func_175149_v() || target instanceof PlayerEntity && ((PlayerEntity) target).func_184812_l_() || !attackingIceMirrors && IceJutsuCastHelper.isDemonicIceMirrorsControlBlocked(target)) {
            return false;
        }
        LivingEntity responsible = resolveResponsibleLiving(source, target);
        if (responsible == null || responsible == target || responsible.field_70128_L || !responsible.func_70089_S() || responsible.func_175149_v() || responsible.field_70170_p != target.field_70170_p || responsible.func_184191_r(target) || ShinobiNpcFriendlyFireSystem.shouldBlockNpcInteraction(responsible, target) || ChuninExamStorySystem.shouldBlockFinalsControl(responsible, target) || SpawnProtectionSystem.shouldBlockPvpDamageFrom(responsible, target) || YamatoWoodLockingWallCastHelper.isOutsideEffectBlocked(source, target)) {
            return false;
        }
        // Clan handling is asked about both the raw source and its resolved owner. Either one
        // accepting the interaction, or a village mission allowing the damage, is enough after
        // both pass canAffect.
        boolean rawClanHandled = ClanMissionSystem.handlesDamageInteraction(source, source, target);
        boolean contextClanHandled = ClanMissionSystem.handlesDamageInteraction(responsible, responsible, target);
        if (!ClanMissionSystem.canAffect(source, target) || !ClanMissionSystem.canAffect(responsible, target) || !(rawClanHandled || contextClanHandled || VillageMissionEngine.canDamage(responsible, target))) {
            return false;
        }
        ServerWorld world = (ServerWorld) target.field_70170_p;
        // A PvE combat NPC is not mapped back to a player, so NPC fights skip the
        // player-versus-player rules below.
        boolean sourceIsPveCombatNpc = ShinobiPartyRelations.isPveCombatNpcSource(responsible, world);
        ServerPlayerEntity attacker = sourceIsPveCombatNpc ? null : ShinobiPartyRelations.resolveResponsiblePlayer(responsible, world);
        boolean targetIsPveCombatNpc = ShinobiPartyRelations.isPveCombatNpcSource(target, world);
        ServerPlayerEntity victim = targetIsPveCombatNpc ? null : ShinobiPartyRelations.resolveResponsiblePlayer(target, world);
        // These rules apply only when neither side is a PvE combat NPC and both sides resolve to
        // online players.
        if (shouldApplyPlayerVictimChecks(sourceIsPveCombatNpc, targetIsPveCombatNpc) && attacker != null && victim != null) {
            // A player hitting themself through a summon, or a pair the game would not let fight
            // under its team or PvP rules, is illegal.
            if (attacker == victim || !victim.func_96122_a(attacker)) {
                return false;
            }
            // Village PvP protection always blocks. The other hostile-player blocks, checked for
            // both the raw source and the owner, are lifted for opponents in a PvP arena.
            if (ShinobiPartyRelations.shouldBlockVillagePvpProtectionAndNotify(source, target) || !ShinobiPvpArenaSystem.areOpponents(attacker, victim) && (ShinobiPartyRelations.shouldBlockHostilePlayerInteraction(source, target) || ShinobiPartyRelations.shouldBlockHostilePlayerInteraction(responsible, target))) {
                return false;
            }
        }
        return true;
    }

    static boolean shouldApplyPlayerVictimChecks(boolean sourceIsPveCombatNpc, boolean targetIsPveCombatNpc) {
        return !sourceIsPveCombatNpc && !targetIsPveCombatNpc;
    }

    /**
     * A lighter DamageSource check. It covers only mirror blocking, wall legality, a live distinct
     * attacker in the same world and teams. It does not run the clan, village or party rules of
     * the entity overload.
     */
    public static boolean isLegalHostileImpact(DamageSource source, ServerPlayerEntity target) {
        if (source == null || target == null || IceJutsuCastHelper.isDemonicIceMirrorsControlBlocked(target) || !YamatoWoodLockingWallCastHelper.isWallDamageLegal(source, target)) {
            return false;
        }
        Entity attacker = VillageMissionRuntimeEvents.resolveDamageAttacker(source, target);
        LivingEntity responsible = resolveResponsibleLiving(attacker, target);
        return responsible != null && responsible != target && !responsible.field_70128_L && responsible.func_70089_S() && responsible.field_70170_p == target.field_70170_p && !responsible.func_184191_r(target);
    }

    public static boolean isHostileControlBlocked(@Nullable Entity source, Entity target) {
        // Non-player targets are never blocked here. The cast is safe because a ServerPlayerEntity
        // is a LivingEntity.
        return target instanceof ServerPlayerEntity && activeSession((ServerPlayerEntity) target) != null && isLegalHostileImpact(source, (LivingEntity) target);
    }

    public static boolean isProtected(@Nullable Entity entity) {
        return entity instanceof ServerPlayerEntity && activeSession((ServerPlayerEntity) entity) != null;
    }

    /**
     * True during a session and while recovery or pending-restore markers remain, so other
     * invisibility systems can see that this passive still manages the player's visibility.
     */
    public static boolean hasManagedProtectionVisibility(@Nullable Entity entity) {
        if (!(entity instanceof ServerPlayerEntity)) {
            return false;
        }
        CompoundNBT data = entity.getPersistentData();
        return isProtected(entity) || data.func_74767_n(RECOVERY_ACTIVE_KEY) || data.func_74767_n(PENDING_INVISIBILITY_RESTORE_KEY);
    }

    /**
     * True while recovering for a player who was invisible before the session through something no
     * managed system owns. Such invisibility must be kept afterwards.
     */
    public static boolean preservesUnmanagedInvisibility(@Nullable Entity entity) {
        if (!(entity instanceof ServerPlayerEntity)) {
            return false;
        }
        CompoundNBT data = entity.getPersistentData();
        return data.func_74767_n(RECOVERY_ACTIVE_KEY) && data.func_74767_n(RECOVERY_PREVIOUS_INVISIBLE_KEY) && !data.func_74767_n(RECOVERY_PREVIOUS_MANAGED_KEY);
    }

    /**
     * Gathers the owner's tracked command clones plus the clone of an active command-created
     * session. The set removes duplicates, and live clones are counted before anything is
     * discarded, because discarding marks them removed.
     */
    public static CommandClearResult clearCommandCreated(ServerPlayerEntity owner) {
        if (owner == null) {
            return new CommandClearResult(0, false);
        }
        UUID ownerId = owner.func_110124_au();
        Set<YamatoWoodCloneEntity> targets = new HashSet<>();
        Set<YamatoWoodCloneEntity> tracked = COMMAND_CLONES.remove(ownerId);
        if (tracked != null) {
            targets.addAll(tracked);
        }
        ProtectionSession session = ACTIVE.get(ownerId);
        boolean endedProtection = session != null && session.commandCreated;
        if (endedProtection) {
            targets.add(session.clone);
        }
        int removed = countLiveCommandClones(targets);
        if (endedProtection) {
            // The forced finish already discards the session clone. discardCommandClones then
            // skips it because it is removed, so it is never discarded twice.
            finishProtection(session, true);
        }
        discardCommandClones(targets);
        return new CommandClearResult(removed, endedProtection);
    }

    private static int countLiveCommandClones(Set<YamatoWoodCloneEntity> clones) {
        int count = 0;
        if (clones != null) {
            for (YamatoWoodCloneEntity clone : clones) {
                if (clone != null && clone.isCommandCreated() && !clone.field_70128_L) {
                    ++count;
                }
            }
        }
        return count;
    }

    /**
     * Called when a command clone disappears, so the owner's set no longer holds it and an emptied
     * set is dropped from the map.
     */
    public static void onCommandCloneRemoved(YamatoWoodCloneEntity clone) {
        if (clone == null || !clone.isCommandCreated()) {
            return;
        }
        UUID ownerId = clone.getCommandCleanupOwnerUUID();
        if (ownerId == null) {
            return;
        }
        Set<YamatoWoodCloneEntity> clones = COMMAND_CLONES.get(ownerId);
        if (clones != null) {
            clones.remove(clone);
            removeCommandCloneBucketIfEmpty(ownerId);
        }
    }

    /**
     * Uses the clone's cleanup owner UUID. A clone without one is not tracked and cannot be found
     * by owner cleanup.
     */
    private static void registerCommandClone(YamatoWoodCloneEntity clone) {
        if (clone == null || !clone.isCommandCreated()) {
            return;
        }
        UUID ownerId = clone.getCommandCleanupOwnerUUID();
        if (ownerId == null) {
            return;
        }
        Set<YamatoWoodCloneEntity> clones = COMMAND_CLONES.get(ownerId);
        if (clones == null) {
            clones = new HashSet<YamatoWoodCloneEntity>();
            COMMAND_CLONES.put(ownerId, clones);
        }
        clones.add(clone);
    }

    /**
     * Iterates over a copy so the loop survives callbacks such as onCommandCloneRemoved changing
     * the set while clones are discarded. The return value counts only clones this call discarded.
     */
    private static int discardCommandClones(Set<YamatoWoodCloneEntity> clones) {
        if (clones == null || clones.isEmpty()) {
            return 0;
        }
        int removed = 0;
        for (YamatoWoodCloneEntity clone : new ArrayList<YamatoWoodCloneEntity>(clones)) {
            if (clone == null || !clone.isCommandCreated() || clone.field_70128_L) {
                continue;
            }
            clone.discardForOwnerCleanup();
            ++removed;
        }
        return removed;
    }

    private static int discardCommandClonesForOwner(UUID ownerId) {
        if (ownerId == null) {
            return 0;
        }
        // The owner's set is detached before discarding, so removal callbacks find no set to
        // change.
        Set<YamatoWoodCloneEntity> clones = COMMAND_CLONES.remove(ownerId);
        return discardCommandClones(clones);
    }

    private static void removeCommandCloneBucketIfEmpty(UUID ownerId) {
        Set<YamatoWoodCloneEntity> clones = COMMAND_CLONES.get(ownerId);
        if (clones != null && clones.isEmpty()) {
            // The two-argument remove leaves alone a set that another registration put in its
            // place.
            COMMAND_CLONES.remove(ownerId, clones);
        }
    }

    /**
     * If the clone belongs to the owner's live session, the session ends through finishProtection,
     * which also restores invisibility. Any other clone is simply discarded. Client-side calls are
     * ignored.
     */
    public static void cancelForExclusiveCleanup(YamatoWoodCloneEntity clone) {
        if (clone == null || clone.field_70170_p == null || clone.field_70170_p.field_72995_K) {
            return;
        }
        UUID ownerId = clone.getWoodCloneOwnerUUID();
        ProtectionSession session = ownerId == null ? null : ACTIVE.get(ownerId);
        if (session != null && session.clone == clone) {
            finishProtection(session, true);
        } else if (!clone.field_70128_L) {
            clone.discardForOwnerCleanup();
        }
    }

    /**
     * The clone is already leaving the world, so the session ends without a forced discard.
     * finishProtection dismisses only a clone that is not yet removed.
     */
    public static void onCloneRemovedExternally(YamatoWoodCloneEntity clone) {
        if (clone == null) {
            return;
        }
        onCommandCloneRemoved(clone);
        UUID ownerId = clone.getWoodCloneOwnerUUID();
        ProtectionSession session = ownerId == null ? null : ACTIVE.get(ownerId);
        if (session != null && session.clone == clone) {
            finishProtection(session, false);
        }
    }

    /**
     * Reads the stored expiry and checks that it is a finite, non-negative whole number within
     * long range before using it as a long. A malformed value throws IllegalStateException.
     * Example: stored 2200 at tick 1500 gives 700. At tick 2200 it gives 0 and the key is removed.
     */
    public static int getCooldownRemainingTicks(ServerPlayerEntity player) {
        if (player == null || player.field_70170_p == null) {
            return 0;
        }
        CompoundNBT data = player.getPersistentData();
        if (!data.func_74764_b(COOLDOWN_UNTIL_KEY)) {
            return 0;
        }
        if (!data.func_150297_b(COOLDOWN_UNTIL_KEY, TAG_ANY_NUMERIC)) {
            throw new IllegalStateException("Wood Clone cooldown expiry must be numeric.");
        }
        double raw = data.func_74769_h(COOLDOWN_UNTIL_KEY);
        // The upper bound is the double nearest Long.MAX_VALUE, so a larger stored double cannot
        // lose its value when read as a long.
        if (!Double.isFinite(raw) || raw < 0.0 || raw != Math.rint(raw) || raw > 9.223372036854776E18) {
            throw new IllegalStateException("Wood Clone cooldown expiry must be a non-negative whole tick.");
        }
        int remaining = remainingTicks(data.func_74763_f(COOLDOWN_UNTIL_KEY), player.field_70170_p.func_82737_E());
        if (remaining <= 0) {
            data.func_82580_o(COOLDOWN_UNTIL_KEY);
            return 0;
        }
        return remaining;
    }

    /**
     * Unlike the other cleanup paths, this also clears the cooldown. player must not be null.
     */
    public static void clearForExamReset(ServerPlayerEntity player) {
        finishProtectionFor(player, true);
        discardCommandClonesForOwner(player.func_110124_au());
        PENDING_ACTIVATIONS.remove(player.func_110124_au());
        PENDING_DAMAGING_CONTROLS.remove(player.func_110124_au());
        POST_HIT_SUPPRESSIONS.remove(player.func_110124_au());
        player.getPersistentData().func_82580_o(COOLDOWN_UNTIL_KEY);
        recoverTransientMarkers(player);
    }

    /**
     * Example: expiry 100 at tick 40 gives 60. If expiry is greater than now but the subtraction
     * overflows to a negative value, the result is Integer.MAX_VALUE. Other results are capped at
     * Integer.MAX_VALUE.
     */
    static int remainingTicks(long expiresAt, long now) {
        if (expiresAt <= now) {
            return 0;
        }
        long remaining = expiresAt - now;
        if (remaining < 0L) {
            return Integer.MAX_VALUE;
        }
        return (int) Math.min(Integer.MAX_VALUE, remaining);
    }

    /**
     * The expiry tick itself is no longer protected. With expiry 1040, tick 1039 is protected and
     * tick 1040 is not.
     */
    static boolean isProtectionActiveAt(long now, long expiresAt) {
        return now < expiresAt;
    }

    /**
     * Called with the game time before it advances. A session also counts as expired when the next
     * tick would reach its expiry: with expiry 1040, time 1039 already qualifies. The
     * Long.MAX_VALUE check keeps the +1 from overflowing.
     */
    static boolean expiresBeforeEntityTick(long gameTimeBeforeAdvance, long expiresAt) {
        return gameTimeBeforeAdvance >= expiresAt || gameTimeBeforeAdvance < Long.MAX_VALUE && gameTimeBeforeAdvance + 1L >= expiresAt;
    }

    /**
     * Runs at highest priority. It first records intents for Totsuka Blade and Gentle Fist control
     * hits, then binds any pending intent to this DamageSource, and finally cancels the whole
     * attack if the player is protected.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onProtectedPlayerAttack(LivingAttackEvent event) {
        if (event == null || event.getSource() == null || !(event.getEntityLiving() instanceof ServerPlayerEntity)) {
            return;
        }
        ServerPlayerEntity player = (ServerPlayerEntity) event.getEntityLiving();
        ProtectionSession session = activeSession(player);
        if (session == null && YamatoWoodClonePassiveSystem.isTotsukaBladeControlHit(event, player)) {
            Entity attacker = VillageMissionRuntimeEvents.resolveDamageAttacker(event.getSource(), player);
            // Records the intent only if the control could apply before the wood clone checks and
            // this blade's root is not already active on the player.
            if (CombatControlStatusSystem.canApplyControlBeforeWoodClone(attacker, player) && !StatusController.isActiveFromSource(player, "movement_root", "totsuka_blade")) {
                YamatoWoodClonePassiveSystem.tryInterceptDamagingHardControl(attacker, player, "totsuka_blade");
            }
        } else if (session == null && YamatoWoodClonePassiveSystem.isGentleFistControlHit(event.getSource(), player)) {
            Entity attacker = VillageMissionRuntimeEvents.resolveDamageAttacker(event.getSource(), player);
            YamatoWoodClonePassiveSystem.tryInterceptDamagingHardControl(attacker, player, "nara_shadow");
        }
        // Binding runs for every attack, so intents recorded by other systems just before this
        // event also get their DamageSource.
        YamatoWoodClonePassiveSystem.bindPendingDamageIntent(player, event.getSource());
        session = activeSession(player);
        if (session == null) {
            return;
        }
        event.setCanceled(true);
    }

    /**
     * Receives canceled events too, so an intent whose damage was stopped is still consumed and
     * recorded as a defended attempt. The intent is peeked first, not consumed, so it survives for
     * onAfterRockArmor when Rock Armor might absorb the hit.
     */
    @SubscribeEvent(priority = EventPriority.HIGH, receiveCanceled = true)
    public static void onAcceptedDamagingHardControl(LivingHurtEvent event) {
        if (event == null || event.getSource() == null || !(event.getEntityLiving() instanceof ServerPlayerEntity)) {
            return;
        }
        ServerPlayerEntity player = (ServerPlayerEntity) event.getEntityLiving();
        PendingDamagingControl pending = YamatoWoodClonePassiveSystem.peekPendingDamageIntent(player, event.getSource());
        if (pending == null) {
            return;
        }
        Entity attacker = VillageMissionRuntimeEvents.resolveDamageAttacker(event.getSource(), player);
        // Damage that is canceled, not finite or not positive, or that smoke-fist, water-mirror or
        // Kage defenses would replace or nullify, never lands. The attempt is recorded as
        // non-substituted so the caller skips the control.
        if (event.isCanceled() || !Float.isFinite(event.getAmount()) || event.getAmount() <= 0.0f || IburiJutsuStatusSystem.wouldReplaceSmokeFistMelee(event) || WaterMirrorInteractionService.wouldInterceptDirectHit(player, event.getSource()) || KageClanRuntimeSystem.wouldNullifyIncomingDamage(player, event.getSource())) {
            pending = YamatoWoodClonePassiveSystem.consumePendingDamageIntent(player, event.getSource());
            if (pending == null) {
                return;
            }
            YamatoWoodClonePassiveSystem.recordPostHitSuppression(player, event.getSource(), attacker, pending.sourceId, false);
            return;
        }
        // Left pending for onAfterRockArmor, which decides once Rock Armor has run.
        if (RockArmorSystem.canPotentiallyAbsorb(player, event.getSource())) {
            return;
        }
        pending = YamatoWoodClonePassiveSystem.consumePendingDamageIntent(player, event.getSource());
        if (pending == null) {
            return;
        }
        HardControlInterception interception = YamatoWoodClonePassiveSystem.tryIntercept(attacker, player, pending.sourceId);
        // The intent is consumed even when this returns NOT_APPLICABLE, so the caller's control
        // then proceeds without a second evaluation.
        if (!interception.consumesControlAttempt()) {
            return;
        }
        ProtectionSession session = YamatoWoodClonePassiveSystem.activeSession(player);
        // Setting the flag stops tryInterceptAcceptedDamagingHardControl from forwarding the same
        // trigger damage again.
        if (interception == HardControlInterception.SUBSTITUTED && session != null && !session.triggerDamageRedirected) {
            session.triggerDamageRedirected = true;
        }
        YamatoWoodClonePassiveSystem.recordPostHitSuppression(player, event.getSource(), attacker, pending.sourceId, interception == HardControlInterception.SUBSTITUTED);
        // The amount is captured before it is zeroed, so the clone receives the full accepted
        // damage while the player takes none.
        float acceptedAmount = event.getAmount();
        event.setAmount(0.0f);
        event.setCanceled(true);
        if (interception == HardControlInterception.SUBSTITUTED && session != null) {
            YamatoWoodClonePassiveSystem.attackLiveClone(session, event.getSource(), acceptedAmount);
        }
    }

    public static void onAfterRockArmor(LivingHurtEvent event) {
        if (event == null || event.getSource() == null || !(event.getEntityLiving() instanceof ServerPlayerEntity)) {
            return;
        }
        ServerPlayerEntity player = (ServerPlayerEntity) event.getEntityLiving();
        PendingDamagingControl pending = YamatoWoodClonePassiveSystem.consumePendingDamageIntent(player, event.getSource());
        if (pending == null) {
            return;
        }
        Entity attacker = VillageMissionRuntimeEvents.resolveDamageAttacker(event.getSource(), player);
        if (event.isCanceled() || !Float.isFinite(event.getAmount()) || event.getAmount() <= 0.0f || KageClanRuntimeSystem.wouldNullifyIncomingDamage(player, event.getSource())) {
            YamatoWoodClonePassiveSystem.recordPostHitSuppression(player, event.getSource(), attacker, pending.sourceId, false);
            return;
        }
        HardControlInterception interception = YamatoWoodClonePassiveSystem.tryIntercept(attacker, player, pending.sourceId);
        if (!interception.consumesControlAttempt()) {
            return;
        }
        ProtectionSession session = YamatoWoodClonePassiveSystem.activeSession(player);
        if (interception == HardControlInterception.SUBSTITUTED && session != null && !session.triggerDamageRedirected) {
            session.triggerDamageRedirected = true;
        }
        YamatoWoodClonePassiveSystem.recordPostHitSuppression(player, event.getSource(), attacker, pending.sourceId, interception == HardControlInterception.SUBSTITUTED);
        float acceptedAmount = event.getAmount();
        event.setAmount(0.0f);
        event.setCanceled(true);
        if (interception == HardControlInterception.SUBSTITUTED && session != null && session.clone != null) {
            session.clone.applyAcceptedSubstitutionDamage(event.getSource(), acceptedAmount);
        }
    }

    /**
     * Lets another defense that stopped the hit close the transaction, so the caller later sees a
     * non-substituted outcome and skips the control.
     */
    public static void markPendingDamageDefended(ServerPlayerEntity player, DamageSource damage) {
        PendingDamagingControl pending = YamatoWoodClonePassiveSystem.consumePendingDamageIntent(player, damage);
        if (pending == null) {
            return;
        }
        Entity attacker = VillageMissionRuntimeEvents.resolveDamageAttacker(damage, player);
        YamatoWoodClonePassiveSystem.recordPostHitSuppression(player, damage, attacker, pending.sourceId, false);
    }

    /**
     * Handles retaliation only for a committed clone whose death presentation is running. Marking
     * the session keeps it structurally valid after the clone is removed.
     */
    @SubscribeEvent
    public static void onWoodCloneRetaliation(YamatoWoodCloneRetaliationEvent event) {
        if (event == null || event.getClone() == null || !event.getClone().isCommitted() || !event.getClone().isDeathPresentationActive()) {
            return;
        }
        ProtectionSession owningSession = ACTIVE.get(event.getOwnerUUID());
        if (owningSession != null && owningSession.clone == event.getClone()) {
            owningSession.deathPresentationCommitted = true;
        }
        YamatoWoodCloneEntity clone = event.getClone();
        LivingEntity killer = event.getResponsibleKiller();
        Vector3d origin = event.getOrigin();
        // A hostile-test clone retaliates as itself, and only against its configured target. That
        // target must be alive in the same world, outside spawn protection, within 24 blocks, and
        // legally controllable by the clone.
        if (clone.isCommandHostileTest()) {
            UUID expectedTarget = clone.getHostileTestTargetUUID();
            if (killer == null || origin == null || expectedTarget == null || !event.getOwnerUUID().equals(clone.getAppearanceOwnerUUID()) || !YamatoWoodClonePassiveSystem.isExpectedRetaliationTarget(expectedTarget, event.getResponsibleKillerUUID()) || !YamatoWoodClonePassiveSystem.isExpectedRetaliationTarget(expectedTarget, killer.func_110124_au()) || clone.field_70170_p != killer.field_70170_p || !killer.func_70089_S() || killer.field_70128_L || SpawnProtectionSystem.isInsideProtectedSpawn(clone) || SpawnProtectionSystem.isInsideProtectedSpawn(killer) || !ChidoriTechniqueSupport.isFinite(origin) || !YamatoWoodClonePassiveSystem.isWithinRetaliationRange(origin, SenjuJutsuCastHelper.targetCenter(killer), 24.0) || !YamatoWoodClonePassiveSystem.isLegalHostileImpact(clone, killer) || !CombatControlStatusSystem.canApplyControlFrom(clone, killer)) {
                return;
            }
            // The seed mixes both entity ids, so the same clone and killer pair always gives the
            // same value.
            if (SenjuJutsuCastHelper.spawnWoodArmRetaliation(clone, origin, killer, clone.func_145782_y() * 73471 ^ killer.func_145782_y() * 19349663) != null) {
                event.markRetaliationCommitted();
            }
            return;
        }
        ServerPlayerEntity owner = event.getOwner();
        // A normal clone retaliates through its owner against the resolved killer. Owner, killer
        // and clone must share a world, the killer must be within 24 blocks, and the owner must be
        // legally able to control it.
        if (owner == null || killer == null || origin == null || !event.getOwnerUUID().equals(owner.func_110124_au()) || event.getResponsibleKillerUUID() == null || !YamatoWoodClonePassiveSystem.isExpectedRetaliationTarget(event.getResponsibleKillerUUID(), killer.func_110124_au()) || owner.field_70170_p != killer.field_70170_p || owner.field_70170_p != event.getClone().field_70170_p || !ChidoriTechniqueSupport.isFinite(origin) || !YamatoWoodClonePassiveSystem.isWithinRetaliationRange(origin, SenjuJutsuCastHelper.targetCenter(killer), 24.0) || !YamatoWoodClonePassiveSystem.isLegalHostileImpact(owner, killer) || !CombatControlStatusSystem.canApplyControlFrom(owner, killer)) {
            return;
        }
        if (SenjuJutsuCastHelper.spawnWoodArmRetaliation(owner, origin, killer, clone.func_145782_y() * 73471 ^ killer.func_145782_y() * 19349663) != null) {
            event.markRetaliationCommitted();
        }
    }

    static boolean isExpectedRetaliationTarget(@Nullable UUID expected, @Nullable UUID actual) {
        return expected != null && expected.equals(actual);
    }

    /**
     * Compares squared distance against the squared range to avoid a square root. Example: range
     * 24 gives 576, so a target 20 blocks away (400) is in range. A negative or non-finite range
     * always fails.
     */
    static boolean isWithinRetaliationRange(Vector3d origin, Vector3d targetCenter, double range) {
        return origin != null && targetCenter != null && ChidoriTechniqueSupport.isFinite(origin) && ChidoriTechniqueSupport.isFinite(targetCenter) && Double.isFinite(range) && range >= 0.0 && origin.func_72436_e(targetCenter) <= range * range;
    }

    /**
     * Runs in both tick phases. It finishes sessions that are broken or whose expiry tick has
     * come. At END it turns invisibility back on for a protected player if something cleared it.
     */
    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        if (!(event.player instanceof ServerPlayerEntity)) {
            return;
        }
        ServerPlayerEntity player = (ServerPlayerEntity) event.player;
        ProtectionSession session = ACTIVE.get(player.func_110124_au());
        if (session != null) {
            if (!isSessionStructurallyValid(session) || session.world.func_82737_E() >= session.expiresAt) {
                YamatoWoodClonePassiveSystem.finishProtection(session, false);
                session = null;
            } else if (event.phase == TickEvent.Phase.END && !player.func_82150_aj()) {
                player.func_82142_c(true);
            }
        }
        // The pending restore is settled at END, or at once when no session remains, so visibility
        // is never changed in the middle of an active session.
        if (event.phase == TickEvent.Phase.END || session == null) {
            YamatoWoodClonePassiveSystem.reconcilePendingInvisibilityRestore(player);
        }
    }

    /**
     * At START, sessions in this world that expire before entities tick are finished, so the clone
     * never acts past its window. At END, intents and suppressions recorded in this tick or
     * earlier are purged, which limits both to a single tick.
     */
    @SubscribeEvent
    public static void onWorldTick(TickEvent.WorldTickEvent event) {
        if (event == null || !(event.world instanceof ServerWorld)) {
            return;
        }
        ServerWorld world = (ServerWorld) event.world;
        long now = world.func_82737_E();
        if (event.phase == TickEvent.Phase.START) {
            for (ProtectionSession session : YamatoWoodClonePassiveSystem.snapshotSessions()) {
                if (session.world != world || !YamatoWoodClonePassiveSystem.expiresBeforeEntityTick(now, session.expiresAt)) {
                    continue;
                }
                YamatoWoodClonePassiveSystem.finishProtection(session, false);
            }
            return;
        }
        // Entries from other worlds are kept, because each world runs its own tick event.
        PENDING_DAMAGING_CONTROLS.entrySet().removeIf(entry -> entry.getValue().world == world && entry.getValue().tick <= now);
        POST_HIT_SUPPRESSIONS.entrySet().removeIf(entry -> entry.getValue().world == world && entry.getValue().tick <= now);
    }

    /**
     * Knockback on a protected player is canceled together with the attacks that
     * onProtectedPlayerAttack cancels.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onProtectedPlayerKnockback(LivingKnockBackEvent event) {
        if (event != null && YamatoWoodClonePassiveSystem.isProtected(event.getEntityLiving())) {
            event.setCanceled(true);
        }
    }

    /**
     * Succeeds only for the record made this tick with the same sourceId and source UUID, where
     * null matches only null. A match removes the record, so it suppresses once.
     */
    public static boolean consumeSuppressedPostHitControl(@Nullable Entity source, LivingEntity target, String sourceId) {
        if (target == null || target.field_70170_p == null || sourceId == null) {
            return false;
        }
        PostHitSuppression pending = POST_HIT_SUPPRESSIONS.get(target.func_110124_au());
        if (pending == null || pending.tick != target.field_70170_p.func_82737_E() || !pending.sourceId.equals(sourceId)) {
            return false;
        }
        UUID sourceUuid = source == null ? null : source.func_110124_au();
        boolean matches = pending.sourceUuid == null ? sourceUuid == null : pending.sourceUuid.equals(sourceUuid);
        if (matches) {
            POST_HIT_SUPPRESSIONS.remove(target.func_110124_au(), pending);
        }
        return matches;
    }

    /**
     * Only checks, without removing. World and DamageSource must be the same objects as those
     * recorded, and the tick and sourceId must match.
     */
    public static boolean wasDamagingControlTransactionConsumed(LivingEntity target, DamageSource damage, String sourceId) {
        if (target == null || target.field_70170_p == null || damage == null || sourceId == null) {
            return false;
        }
        PostHitSuppression pending = POST_HIT_SUPPRESSIONS.get(target.func_110124_au());
        return pending != null && YamatoWoodClonePassiveSystem.matchesDamageControlOutcome(pending.world, pending.tick, pending.damage, pending.sourceId, target.field_70170_p, target.field_70170_p.func_82737_E(), damage, sourceId);
    }

    /**
     * Removes the matching post-hit record, so a damaging control outcome can be
     * consumed only once.
     */
    public static boolean consumeDamagingControlTransactionOutcome(LivingEntity target, DamageSource damage, String sourceId) {
        if (!YamatoWoodClonePassiveSystem.wasDamagingControlTransactionConsumed(target, damage, sourceId)) {
            return false;
        }
        // The record is fetched again, and the two-argument remove succeeds only if it is still
        // the object that matched.
        PostHitSuppression pending = POST_HIT_SUPPRESSIONS.get(target.func_110124_au());
        return pending != null && POST_HIT_SUPPRESSIONS.remove(target.func_110124_au(), pending);
    }

    /**
     * Tells the outer attack code to stop when this exact DamageSource was substituted onto the
     * clone in this tick and world.
     */
    public static boolean shouldAbortSubstitutedOuterAttack(LivingEntity target, DamageSource damage) {
        if (target == null || target.field_70170_p == null || damage == null) {
            return false;
        }
        PostHitSuppression pending = POST_HIT_SUPPRESSIONS.get(target.func_110124_au());
        return pending != null && YamatoWoodClonePassiveSystem.shouldAbortSubstitutedOuterAttack(pending.substituted, pending.world == target.field_70170_p, pending.tick == target.field_70170_p.func_82737_E(), pending.damage == damage);
    }

    static boolean shouldAbortSubstitutedOuterAttack(boolean substituted, boolean sameWorld, boolean sameTick, boolean sameDamage) {
        return substituted && sameWorld && sameTick && sameDamage;
    }

    /**
     * World and damage are compared by reference, so an equal but different DamageSource never
     * matches. Every null value fails.
     */
    static boolean matchesDamageControlOutcome(@Nullable Object pendingWorld, long pendingTick, @Nullable Object pendingDamage, @Nullable String pendingId, @Nullable Object actualWorld, long actualTick, @Nullable Object actualDamage, @Nullable String actualId) {
        return pendingWorld != null && pendingWorld == actualWorld && pendingTick == actualTick && pendingDamage != null && pendingDamage == actualDamage && pendingId != null && pendingId.equals(actualId);
    }

    /**
     * Overwrites any earlier record for the player, so only the latest transaction in a tick can
     * be matched.
     */
    private static void recordPostHitSuppression(ServerPlayerEntity target, DamageSource damage, @Nullable Entity source, String sourceId, boolean substituted) {
        POST_HIT_SUPPRESSIONS.put(target.func_110124_au(), new PostHitSuppression(target.field_70170_p, target.field_70170_p.func_82737_E(), source == null ? null : source.func_110124_au(), sourceId, damage, substituted));
    }

    /**
     * A mob choosing a protected player is pointed at the clone instead. If the clone is gone or
     * dying, the target is cleared, so no mob can lock onto the owner during protection.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onMobTarget(LivingSetAttackTargetEvent event) {
        if (!(event.getEntityLiving() instanceof MobEntity) || !(event.getTarget() instanceof ServerPlayerEntity)) {
            return;
        }
        ServerPlayerEntity owner = (ServerPlayerEntity) event.getTarget();
        ProtectionSession session = activeSession(owner);
        if (session == null) {
            return;
        }
        YamatoWoodCloneEntity clone = session.clone;
        ((MobEntity) event.getEntityLiving()).func_70624_b(clone != null && !clone.field_70128_L && clone.func_70089_S() && !clone.isDeathPresentationActive() ? clone : null);
    }

    /**
     * In-memory state from a previous connection is stale. A leftover session's clone is discarded
     * without restoring anything, and recoverTransientMarkers then restores invisibility from the
     * persisted markers.
     */
    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getPlayer() instanceof ServerPlayerEntity)) {
            return;
        }
        ServerPlayerEntity player = (ServerPlayerEntity) event.getPlayer();
        discardCommandClonesForOwner(player.func_110124_au());
        PENDING_ACTIVATIONS.remove(player.func_110124_au());
        PENDING_DAMAGING_CONTROLS.remove(player.func_110124_au());
        POST_HIT_SUPPRESSIONS.remove(player.func_110124_au());
        ProtectionSession stale = ACTIVE.remove(player.func_110124_au());
        if (stale != null) {
            discardClone(stale);
        }
        recoverTransientMarkers(player);
        CrowConcealmentSyncSystem.refresh(player);
    }

    /**
     * finishProtectionFor also clears the post-hit suppression, the one map not cleared directly
     * here.
     */
    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (!(event.getPlayer() instanceof ServerPlayerEntity)) {
            return;
        }
        ServerPlayerEntity player = (ServerPlayerEntity) event.getPlayer();
        PENDING_ACTIVATIONS.remove(player.func_110124_au());
        PENDING_DAMAGING_CONTROLS.remove(player.func_110124_au());
        finishProtectionFor(player, true);
        discardCommandClonesForOwner(player.func_110124_au());
    }

    /**
     * A session is tied to one world, so changing dimension ends it and discards its clones.
     */
    @SubscribeEvent
    public static void onDimensionChange(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (!(event.getPlayer() instanceof ServerPlayerEntity)) {
            return;
        }
        ServerPlayerEntity player = (ServerPlayerEntity) event.getPlayer();
        finishProtectionFor(player, true);
        discardCommandClonesForOwner(player.func_110124_au());
    }

    /**
     * Copies the numeric cooldown to the replacement player so respawning does not reset it. The
     * original's session and clones are cleaned up, and any recovery markers on the replacement
     * are applied.
     */
    @SubscribeEvent
    public static void onPlayerClone(PlayerEvent.Clone event) {
        if (!(event.getOriginal() instanceof ServerPlayerEntity) || !(event.getPlayer() instanceof ServerPlayerEntity)) {
            return;
        }
        ServerPlayerEntity original = (ServerPlayerEntity) event.getOriginal();
        ServerPlayerEntity replacement = (ServerPlayerEntity) event.getPlayer();
        CompoundNBT source = original.getPersistentData();
        if (source.func_150297_b(COOLDOWN_UNTIL_KEY, TAG_ANY_NUMERIC)) {
            replacement.getPersistentData().func_74772_a(COOLDOWN_UNTIL_KEY, source.func_74763_f(COOLDOWN_UNTIL_KEY));
        }
        finishProtectionFor(original, true);
        discardCommandClonesForOwner(original.func_110124_au());
        recoverTransientMarkers(replacement);
    }

    /**
     * Death ends protection and discards every clone owned by the player.
     */
    @SubscribeEvent
    public static void onDeath(LivingDeathEvent event) {
        if (!(event.getEntityLiving() instanceof ServerPlayerEntity)) {
            return;
        }
        ServerPlayerEntity player = (ServerPlayerEntity) event.getEntityLiving();
        finishProtectionFor(player, true);
        discardCommandClonesForOwner(player.func_110124_au());
    }

    /**
     * Purges per-tick records and sessions for the unloading world, then discards every command
     * clone living in it. The set copies allow the discards to change the maps during the loop.
     */
    @SubscribeEvent
    public static void onWorldUnload(WorldEvent.Unload event) {
        if (!(event.getWorld() instanceof ServerWorld)) {
            return;
        }
        ServerWorld world = (ServerWorld) event.getWorld();
        PENDING_DAMAGING_CONTROLS.entrySet().removeIf(entry -> entry.getValue().world == world);
        POST_HIT_SUPPRESSIONS.entrySet().removeIf(entry -> entry.getValue().world == world);
        for (ProtectionSession session : YamatoWoodClonePassiveSystem.snapshotSessions()) {
            if (session.world == world) {
                YamatoWoodClonePassiveSystem.finishProtection(session, true);
            }
        }
        for (Set<YamatoWoodCloneEntity> tracked : new ArrayList<Set<YamatoWoodCloneEntity>>(COMMAND_CLONES.values())) {
            for (YamatoWoodCloneEntity clone : new ArrayList<YamatoWoodCloneEntity>(tracked)) {
                if (clone == null || clone.field_70170_p != world || clone.field_70128_L) {
                    continue;
                }
                clone.discardForOwnerCleanup();
            }
        }
    }

    /**
     * Finishes every session and command clone, then empties all maps so nothing carries over to
     * the next server start in the same process.
     */
    @SubscribeEvent
    public static void onServerStopped(FMLServerStoppedEvent event) {
        for (ProtectionSession session : YamatoWoodClonePassiveSystem.snapshotSessions()) {
            YamatoWoodClonePassiveSystem.finishProtection(session, true);
        }
        for (Set<YamatoWoodCloneEntity> clones : new ArrayList<Set<YamatoWoodCloneEntity>>(COMMAND_CLONES.values())) {
            YamatoWoodClonePassiveSystem.discardCommandClones(clones);
        }
        ACTIVE.clear();
        PENDING_ACTIVATIONS.clear();
        PENDING_DAMAGING_CONTROLS.clear();
        POST_HIT_SUPPRESSIONS.clear();
        COMMAND_CLONES.clear();
    }

    /**
     * With no session in memory, the persisted recovery markers are still applied so the player's
     * invisibility ends up correct.
     */
    private static void finishProtectionFor(ServerPlayerEntity player, boolean forceDiscardClone) {
        if (player == null) {
            return;
        }
        PENDING_ACTIVATIONS.remove(player.func_110124_au());
        PENDING_DAMAGING_CONTROLS.remove(player.func_110124_au());
        POST_HIT_SUPPRESSIONS.remove(player.func_110124_au());
        ProtectionSession session = ACTIVE.get(player.func_110124_au());
        if (session != null) {
            YamatoWoodClonePassiveSystem.finishProtection(session, forceDiscardClone);
        } else {
            YamatoWoodClonePassiveSystem.recoverTransientMarkers(player);
        }
    }

    /**
     * Runs at most once per session because of the finished flag. A forced finish discards the
     * clone. Otherwise a live clone is dismissed without retaliation, and in both cases
     * invisibility is then restored and the markers are cleared.
     */
    private static void finishProtection(ProtectionSession session, boolean forceDiscardClone) {
        if (session == null || session.finished) {
            return;
        }
        session.finished = true;
        // The two-argument remove leaves a newer session for the same player untouched.
        ACTIVE.remove(session.ownerId, session);
        if (forceDiscardClone) {
            YamatoWoodClonePassiveSystem.discardClone(session);
        } else if (session.clone != null && !session.clone.field_70128_L) {
            session.clone.dismissWithoutRetaliation();
        }
        YamatoWoodClonePassiveSystem.restoreInvisibility(session.owner, session.previousInvisible, session.previousManagedInvisibility);
        YamatoWoodClonePassiveSystem.clearRecoveryMarkers(session.owner.getPersistentData());
        CrowConcealmentSyncSystem.refresh(session.owner);
    }

    private static void discardClone(ProtectionSession session) {
        if (session.clone != null && !session.clone.field_70128_L) {
            session.clone.discardForOwnerCleanup();
        }
    }

    /**
     * Markers are read with byte-type checks, so a missing or wrongly typed value counts as false.
     * The markers are cleared even when recovery was not active.
     */
    private static void recoverTransientMarkers(ServerPlayerEntity player) {
        if (player == null) {
            return;
        }
        CompoundNBT data = player.getPersistentData();
        if (data.func_150297_b(RECOVERY_ACTIVE_KEY, TAG_BYTE) && data.func_74767_n(RECOVERY_ACTIVE_KEY)) {
            boolean previous = data.func_150297_b(RECOVERY_PREVIOUS_INVISIBLE_KEY, TAG_BYTE) && data.func_74767_n(RECOVERY_PREVIOUS_INVISIBLE_KEY);
            boolean previousManaged = data.func_150297_b(RECOVERY_PREVIOUS_MANAGED_KEY, TAG_BYTE) && data.func_74767_n(RECOVERY_PREVIOUS_MANAGED_KEY);
            YamatoWoodClonePassiveSystem.restoreInvisibility(player, previous, previousManaged);
        }
        YamatoWoodClonePassiveSystem.clearRecoveryMarkers(data);
        YamatoWoodClonePassiveSystem.reconcilePendingInvisibilityRestore(player);
    }

    /**
     * Example: a player who was invisible through something unmanaged stays invisible with no
     * flag. If they were invisible through stealth that is still active, they stay invisible and
     * the pending flag turns invisibility off once stealth ends. A player who was visible, with no
     * managed source now, becomes visible.
     */
    private static void restoreInvisibility(ServerPlayerEntity player, boolean previousInvisible, boolean previousManaged) {
        if (player == null) {
            return;
        }
        CompoundNBT data = player.getPersistentData();
        boolean managedNow = YamatoWoodClonePassiveSystem.hasManagedInvisibility(player);
        if (YamatoWoodClonePassiveSystem.shouldRemainInvisibleAfterProtection(previousInvisible, previousManaged, managedNow)) {
            player.func_82142_c(true);
            // The flag is set only when the remaining invisibility is owed to a currently managed
            // source, never to unmanaged invisibility from before the session.
            if (managedNow && (!previousInvisible || previousManaged)) {
                data.func_74757_a(PENDING_INVISIBILITY_RESTORE_KEY, true);
            }
            return;
        }
        player.func_82142_c(false);
        data.func_82580_o(PENDING_INVISIBILITY_RESTORE_KEY);
    }

    static boolean shouldRemainInvisibleAfterProtection(boolean previousInvisible, boolean previousManaged, boolean managedNow) {
        // Example: previously invisible, not managed, nothing managed now gives true. Previously
        // invisible through a managed source that has ended gives false.
        return managedNow || previousInvisible && !previousManaged;
    }

    /**
     * Turns invisibility off only after the session and every managed source are gone, then drops
     * the flag.
     */
    private static void reconcilePendingInvisibilityRestore(ServerPlayerEntity player) {
        CompoundNBT data = player.getPersistentData();
        if (data.func_74767_n(PENDING_INVISIBILITY_RESTORE_KEY) && !YamatoWoodClonePassiveSystem.isProtected(player) && !YamatoWoodClonePassiveSystem.hasManagedInvisibility(player)) {
            player.func_82142_c(false);
            data.func_82580_o(PENDING_INVISIBILITY_RESTORE_KEY);
        }
    }

    /**
     * The vanilla invisibility potion effect also counts as managed invisibility.
     */
    private static boolean hasManagedInvisibility(ServerPlayerEntity player) {
        return player != null && (StatusController.isActive(player, "stealth") || CrowCloneConcealmentSystem.isConcealed(player) || IceJutsuCastHelper.hasActiveDemonicIceMirrors(player) || player.func_70644_a(Effects.field_76441_p));
    }

    /**
     * Matches only a direct, non-projectile hit by a living attacker whose main-hand item's
     * registry id is iceeramen:totsuka_blade.
     */
    private static boolean isTotsukaBladeControlHit(LivingAttackEvent event, ServerPlayerEntity target) {
        DamageSource damage = event.getSource();
        Entity attacker = VillageMissionRuntimeEvents.resolveDamageAttacker(damage, target);
        if (!(attacker instanceof LivingEntity) || damage.func_76352_a() || damage.func_76364_f() != attacker) {
            return false;
        }
        ItemStack held = ((LivingEntity) attacker).func_184614_ca();
        ResourceLocation id = held.func_190926_b() || held.func_77973_b() == null ? null : held.func_77973_b().getRegistryName();
        return id != null && "iceeramen".equals(id.func_110624_b()) && "totsuka_blade".equals(id.func_110623_a());
    }

    /**
     * Matches a player melee hit that would trigger Gentle Fist and would impose a 20-tick root
     * and silence under the nara_shadow id.
     */
    private static boolean isGentleFistControlHit(DamageSource damage, ServerPlayerEntity target) {
        ShinobiMeleeHitContext melee = ShinobiMeleeHitContext.from(damage, target);
        ServerPlayerEntity attacker = melee == null ? null : melee.getPlayerAttacker();
        return attacker != null && HyugaJutsuCastHelper.wouldNextGentleFistHitTrigger(attacker, target) && CombatControlStatusSystem.wouldAcquireRootAndSilenceBeforeWoodClone(attacker, target, 20, "nara_shadow");
    }

    /**
     * Drops the intent if its tick, world or responsible entity does not match this attack.
     * Otherwise only the first DamageSource is bound, so later attacks in the same tick cannot
     * take the intent over.
     */
    private static void bindPendingDamageIntent(ServerPlayerEntity target, DamageSource damage) {
        PendingDamagingControl pending = target == null ? null : PENDING_DAMAGING_CONTROLS.get(target.func_110124_au());
        if (pending == null || damage == null) {
            return;
        }
        LivingEntity responsible = YamatoWoodClonePassiveSystem.resolveResponsibleLiving(VillageMissionRuntimeEvents.resolveDamageAttacker(damage, target), target);
        UUID responsibleId = responsible == null ? null : responsible.func_110124_au();
        long now = target.field_70170_p == null ? Long.MIN_VALUE : target.field_70170_p.func_82737_E();
        if (!YamatoWoodClonePassiveSystem.matchesPendingDamageIntent(pending.tick, pending.responsibleId, pending.world, now, responsibleId, target.field_70170_p)) {
            PENDING_DAMAGING_CONTROLS.remove(target.func_110124_au(), pending);
            return;
        }
        if (pending.damage == null) {
            pending.damage = damage;
        }
    }

    @Nullable
    private static PendingDamagingControl peekPendingDamageIntent(ServerPlayerEntity target, DamageSource damage) {
        PendingDamagingControl pending = target == null ? null : PENDING_DAMAGING_CONTROLS.get(target.func_110124_au());
        if (pending == null || pending.damage != damage) {
            return null;
        }
        LivingEntity responsible = YamatoWoodClonePassiveSystem.resolveResponsibleLiving(VillageMissionRuntimeEvents.resolveDamageAttacker(damage, target), target);
        UUID responsibleId = responsible == null ? null : responsible.func_110124_au();
        return YamatoWoodClonePassiveSystem.matchesPendingDamageIntent(pending.tick, pending.responsibleId, pending.world, target.field_70170_p.func_82737_E(), responsibleId, target.field_70170_p) ? pending : null;
    }

    @Nullable
    private static PendingDamagingControl consumePendingDamageIntent(ServerPlayerEntity target, DamageSource damage) {
        PendingDamagingControl pending = YamatoWoodClonePassiveSystem.peekPendingDamageIntent(target, damage);
        if (pending != null) {
            PENDING_DAMAGING_CONTROLS.remove(target.func_110124_au(), pending);
        }
        return pending;
    }

    /**
     * Worlds are compared by reference and the UUIDs by value. A null pending source matches only
     * a null actual source.
     */
    static boolean matchesPendingDamageIntent(long pendingTick, @Nullable UUID pendingSource, @Nullable Object pendingWorld, long currentTick, @Nullable UUID actualSource, @Nullable Object actualWorld) {
        return pendingTick == currentTick && pendingWorld != null && pendingWorld == actualWorld && (pendingSource == null ? actualSource == null : pendingSource.equals(actualSource));
    }

    /**
     * Damages only a committed clone that is alive and not in its death presentation. Otherwise
     * the redirected damage is dropped.
     */
    private static void attackLiveClone(ProtectionSession session, DamageSource damage, float amount) {
        YamatoWoodCloneEntity clone = session == null ? null : session.clone;
        if (clone == null || clone.field_70128_L || !clone.func_70089_S() || !clone.isCommitted() || clone.isDeathPresentationActive()) {
            return;
        }
        clone.func_70097_a(damage, amount);
    }

    private static void clearRecoveryMarkers(CompoundNBT data) {
        data.func_82580_o(RECOVERY_ACTIVE_KEY);
        data.func_82580_o(RECOVERY_PREVIOUS_INVISIBLE_KEY);
        data.func_82580_o(RECOVERY_PREVIOUS_MANAGED_KEY);
    }

    private static void redirectCurrentMobTargets(ServerPlayerEntity owner, YamatoWoodCloneEntity clone) {
        // Only mobs within 48 blocks of the owner's bounding box that currently target the owner
        // are redirected.
        for (MobEntity mob : owner.field_70170_p.func_175647_a(MobEntity.class, owner.func_174813_aQ().func_186662_g(48.0), candidate -> candidate.func_70638_az() == owner)) {
            mob.func_70624_b(clone);
        }
    }

    @Nullable
    public static LivingEntity resolveResponsibleKiller(@Nullable DamageSource damage, LivingEntity target) {
        if (damage == null || target == null) {
            return null;
        }
        return YamatoWoodClonePassiveSystem.resolveResponsibleLiving(VillageMissionRuntimeEvents.resolveDamageAttacker(damage, target), target);
    }

    /**
     * Priority order: a PvE combat NPC's responsible entity, then the online responsible player,
     * then, if a non-player source declares an owner UUID, the loaded living entity with that
     * UUID. Last comes the party-resolved entity or the source itself. A declared owner that is
     * not loaded gives null.
     */
    @Nullable
    private static LivingEntity resolveResponsibleLiving(@Nullable Entity source, LivingEntity target) {
        if (source == null || target == null || !(target.field_70170_p instanceof ServerWorld)) {
            return null;
        }
        ServerWorld world = (ServerWorld) target.field_70170_p;
        LivingEntity pveCombatSource = ShinobiPartyRelations.isPveCombatNpcSource(source, world) ? ShinobiPartyRelations.resolveResponsibleLivingEntity(source, world) : null;
        ServerPlayerEntity responsiblePlayer = ShinobiPartyRelations.resolveResponsiblePlayer(source, world);
        UUID responsiblePlayerId = ShinobiPartyRelations.resolveResponsiblePlayerId(source, world);
        // A player source is its own owner, so it never goes through the owner-UUID lookup.
        boolean declaresOwnerIdentity = responsiblePlayerId != null && !(source instanceof ServerPlayerEntity);
        LivingEntity loadedLivingOwner = null;
        if (declaresOwnerIdentity) {
            Entity loadedOwner = world.func_217461_a(responsiblePlayerId);
            // The source is excluded as its own owner, so an entity that names itself falls
            // through to null.
            if (loadedOwner instanceof LivingEntity && loadedOwner != source) {
                loadedLivingOwner = (LivingEntity) loadedOwner;
            }
        }
        LivingEntity unownedFallback = ShinobiPartyRelations.resolveResponsibleLivingEntity(source, world);
        if (unownedFallback == null && source instanceof LivingEntity) {
            unownedFallback = (LivingEntity) source;
        }
        return YamatoWoodClonePassiveSystem.selectResponsibleKillerCandidate(pveCombatSource, responsiblePlayer, declaresOwnerIdentity, loadedLivingOwner, unownedFallback);
    }

    /**
     * Overload with no PvE combat source, delegating to the five-argument selector.
     */
    @Nullable
    static <T> T selectResponsibleKillerCandidate(@Nullable T onlinePlayerOwner, boolean declaresOwnerIdentity, @Nullable T loadedLivingOwner, @Nullable T unownedFallback) {
        return YamatoWoodClonePassiveSystem.selectResponsibleKillerCandidate(null, onlinePlayerOwner, declaresOwnerIdentity, loadedLivingOwner, unownedFallback);
    }

    /**
     * Example: with no PvE source, no online owner and a declared identity, the loaded owner is
     * returned even if it is null. The fallback is used only when no identity is declared.
     */
    @Nullable
    static <T> T selectResponsibleKillerCandidate(@Nullable T pveCombatSource, @Nullable T onlinePlayerOwner, boolean declaresOwnerIdentity, @Nullable T loadedLivingOwner, @Nullable T unownedFallback) {
        if (pveCombatSource != null) {
            return pveCombatSource;
        }
        if (onlinePlayerOwner != null) {
            return onlinePlayerOwner;
        }
        return declaresOwnerIdentity ? loadedLivingOwner : unownedFallback;
    }

    /**
     * Returns nothing on the client, or once the expiry tick is reached, even while the entry is
     * still in ACTIVE.
     */
    @Nullable
    private static ProtectionSession activeSession(ServerPlayerEntity player) {
        if (player == null || player.field_70170_p == null || player.field_70170_p.field_72995_K) {
            return null;
        }
        ProtectionSession session = ACTIVE.get(player.func_110124_au());
        return YamatoWoodClonePassiveSystem.isSessionStructurallyValid(session) && YamatoWoodClonePassiveSystem.isProtectionActiveAt(session.world.func_82737_E(), session.expiresAt) ? session : null;
    }

    /**
     * The clone may already be removed while its death presentation runs or after retaliation
     * committed it, so protection continues through the clone's death until expiry. A player who
     * died, changed world or changed UUID invalidates the session.
     */
    private static boolean isSessionStructurallyValid(@Nullable ProtectionSession session) {
        return session != null
                && !session.finished
                && session.owner != null
                && session.world != null
                && !session.owner.field_70128_L
                && session.owner.func_70089_S()
                && session.owner.field_70170_p == session.world
                && session.ownerId.equals(session.owner.func_110124_au())
                && session.clone != null
                && (!session.clone.field_70128_L
                        || session.clone.isDeathPresentationActive()
                        || session.deathPresentationCommitted)
                && session.clone.field_70170_p == session.world
                && session.clone.isCommitted()
                && session.ownerId.equals(session.clone.getWoodCloneOwnerUUID());
    }

    /**
     * A copy, because finishProtection removes entries from ACTIVE while callers iterate.
     */
    private static List<ProtectionSession> snapshotSessions() {
        return new ArrayList<ProtectionSession>(ACTIVE.values());
    }

    /**
     * Worlds are stored as Object and are only compared by identity. damage starts null and is set
     * once, when bindPendingDamageIntent binds the intent.
     */
    private static final class PendingDamagingControl {
        private final Object world;
        private final long tick;
        private final UUID responsibleId;
        private final String sourceId;
        @Nullable
        private DamageSource damage;

        private PendingDamagingControl(Object world, long tick, UUID responsibleId, String sourceId) {
            this.world = world;
            this.tick = tick;
            this.responsibleId = responsibleId;
            this.sourceId = sourceId;
        }
    }

    /**
     * An immutable record of one transaction's outcome. Its sourceUuid is the resolved attacker's
     * UUID, or null when there was no attacker.
     */
    private static final class PostHitSuppression {
        private final Object world;

        private final long tick;

        @Nullable
        private final UUID sourceUuid;

        private final String sourceId;

        private final DamageSource damage;

        private final boolean substituted;

        private PostHitSuppression(Object world, long tick, @Nullable UUID sourceUuid, String sourceId, DamageSource damage, boolean substituted) {
            this.world = world;
            this.tick = tick;
            this.sourceUuid = sourceUuid;
            this.sourceId = sourceId;
            this.damage = damage;
            this.substituted = substituted;
        }
    }

    /**
     * Mutable per-owner protection state, removed from ACTIVE only by finishProtection or the
     * login cleanup.
     */
    private static final class ProtectionSession {
        private final ServerPlayerEntity owner;
        private final UUID ownerId;
        private final YamatoWoodCloneEntity clone;
        private final UUID responsibleId;
        private final ServerWorld world;
        private final long activationTick;
        private final long expiresAt;
        private final boolean previousInvisible;
        private final boolean previousManagedInvisibility;
        private final boolean commandCreated;
        /**
         * Set once the trigger damage has been sent to the clone, so it is never forwarded twice.
         */
        private boolean triggerDamageRedirected;
        /**
         * Set by the retaliation handler, so the session stays valid after the clone entity is
         * removed.
         */
        private boolean deathPresentationCommitted;
        /**
         * Makes finishProtection idempotent and makes isSessionStructurallyValid reject the
         * session at once.
         */
        private boolean finished;

        private ProtectionSession(ServerPlayerEntity owner, YamatoWoodCloneEntity clone, LivingEntity responsible, ServerWorld world, long activationTick, long expiresAt, boolean commandCreated) {
            this.owner = owner;
            this.ownerId = owner.func_110124_au();
            this.clone = clone;
            this.responsibleId = responsible.func_110124_au();
            this.world = world;
            this.activationTick = activationTick;
            this.expiresAt = expiresAt;
            // Captured before the session hides the player. Invisibility that
            // JutsuInvisibilityBaseline marks as preserved is treated as unmanaged, so it survives
            // the restore.
            this.previousManagedInvisibility = (YamatoWoodClonePassiveSystem.hasManagedInvisibility(owner) || StatusController.hasManagedStealthVisibility(owner) || CrowCloneConcealmentSystem.hasManagedInvisibility(owner) || YamatoWoodClonePassiveSystem.hasManagedProtectionVisibility(owner)) && !JutsuInvisibilityBaseline.isPreserved(owner);
            // Read before beginSubstitution sets invisibility, so this is the player's real prior
            // state.
            this.previousInvisible = owner.func_82150_aj();
            this.commandCreated = commandCreated;
        }
    }
}

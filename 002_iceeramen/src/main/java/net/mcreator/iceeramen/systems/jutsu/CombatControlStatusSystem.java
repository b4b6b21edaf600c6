/*
 * Applies, holds and clears hard crowd control on living entities, running only on the logical
 * server. Root and silence are stored as absolute expiry ticks, an anchor, a source id and a
 * caster UUID in each entity's persistent NBT, while area jutsu hand their share to
 * AreaControlContributions instead. Full stuns live as in-memory sessions keyed by target UUID,
 * and chakra charge blocks keep their own NBT keys. An apply call passes the eligibility chain
 * (canApplyControlFrom and the checks beneath it), scales the duration, decides who holds
 * authority over anchor and source, then pins the target and resyncs a player's client timers.
 * Forge handlers re-enforce anchors on each living update and world tick, cancel the actions of
 * fully stunned entities, and drop state on death, logout, dimension change, cloning, world unload
 * and server stop.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.mcreator.iceeramen.entity.ShinobiNpcEntity;
import net.mcreator.iceeramen.entity.kurama.KuramaBossEntity;
import net.mcreator.iceeramen.systems.bosses.tailedbeast.TailedBeastRaidEntity;
import net.mcreator.iceeramen.systems.clanmissions.ClanMissionSystem;
import net.mcreator.iceeramen.systems.exams.LoreChuninExamCombatPolicy;
import net.mcreator.iceeramen.systems.missions.ArenaPvpMissionSystem;
import net.mcreator.iceeramen.systems.party.ShinobiPartyRelations;
import net.mcreator.iceeramen.systems.progression.JutsuCombatService;
import net.mcreator.iceeramen.systems.progression.ShinobiBuildSystem;
import net.mcreator.iceeramen.systems.progression.StatusController;
import net.mcreator.iceeramen.systems.story.ChuninExamStorySystem;
import net.minecraft.entity.Entity;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.MobEntity;
import net.minecraft.entity.MoverType;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.util.DamageSource;
import net.minecraft.util.SoundCategory;
import net.minecraft.util.SoundEvents;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.world.server.ServerWorld;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityTravelToDimensionEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingEntityUseItemEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.world.BlockEvent;
import net.minecraftforge.event.world.WorldEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.server.FMLServerStoppedEvent;

@Mod.EventBusSubscriber(modid = "iceeramen")
public final class CombatControlStatusSystem {
    /**
     * Root and silence expiries are absolute game ticks. A missing key reads as tick 0, which
     * counts as expired.
     */
    private static final String ROOT_UNTIL_KEY = "iceeramen_control_root_until";
    private static final String SILENCE_UNTIL_KEY = "iceeramen_control_silence_until";
    /**
     * The anchor is stored as three doubles plus a byte marker, and readRequiredAnchor refuses the
     * coordinates unless the marker is present and true.
     */
    private static final String ANCHOR_X_KEY = "iceeramen_control_anchor_x";
    private static final String ANCHOR_Y_KEY = "iceeramen_control_anchor_y";
    private static final String ANCHOR_Z_KEY = "iceeramen_control_anchor_z";
    private static final String HAS_ANCHOR_KEY = "iceeramen_control_has_anchor";
    /**
     * Source id and caster UUID of the current legacy authority. The caster key is removed rather
     * than written when the control had no source entity, so "no caster" is a distinct authority
     * of its own.
     */
    private static final String SOURCE_KEY = "iceeramen_control_source";
    private static final String SOURCE_CASTER_KEY = "iceeramen_control_source_caster";
    /**
     * The chakra charge block has its own expiry, source and caster keys, so it can outlast root
     * and silence or be cleared on its own.
     */
    private static final String CHAKRA_CHARGE_BLOCK_UNTIL_KEY =
            "iceeramen_chakra_charge_block_until";
    private static final String CHAKRA_CHARGE_BLOCK_SOURCE_KEY =
            "iceeramen_chakra_charge_block_source";
    private static final String CHAKRA_CHARGE_BLOCK_CASTER_KEY =
            "iceeramen_chakra_charge_block_caster";
    /**
     * Callers pass these exact strings as sourceKey. getSilenceMessage, spawnSilenceFizzle and
     * notifyArenaControlAcquired compare against them literally.
     */
    public static final String SOURCE_SHADOW = "nara_shadow";
    public static final String SOURCE_UZUMAKI_CHAINS = "uzumaki_chains";
    public static final String SOURCE_UZUMAKI_CHAINS_RECOIL = "uzumaki_chains_recoil";
    public static final String SOURCE_SHACKLING_STAKES = "shackling_stakes";
    public static final String SOURCE_MAGNET_BLACK_IRON = "magnet_black_iron";
    public static final String SOURCE_MAGNET_ASSAULT = "magnet_iron_sand_assault";
    public static final String SOURCE_MAGNET_ASSAULT_SEAL = "magnet_iron_sand_assault_seal";
    /**
     * One full-stun session per target UUID, shared across all worlds. finishFullStun removes
     * entries, so every loop over the values copies them into a list first.
     */
    private static final Map<UUID, FullStunSession> FULL_STUNS_BY_TARGET = new HashMap<>();
    /**
     * 0.0036 is 0.06 squared, so a target that drifts more than 0.06 blocks from its anchor is
     * teleported back. Smaller drift is left alone to avoid a teleport on every tick.
     */
    private static final double SNAP_DISTANCE_SQ = 0.0036;
    /**
     * NBT tag type ids for typed presence checks. 99 matches any numeric tag, so expiries and
     * coordinates stored as another numeric type are still read and then validated.
     */
    private static final int TAG_BYTE = 1;
    private static final int TAG_STRING = 8;
    private static final int TAG_ANY_NUMERIC = 99;

    /**
     * Result of classifyLegacyAuthority. ACQUIRE and REFRESH rewrite source, caster, provenance
     * and anchor. RETAIN_EXISTING only extends the expiries under the stored anchor.
     * REJECT_MISSING_ANCHOR applies nothing, because no anchor would exist to enforce.
     */
    enum LegacyAuthorityDecision {
        ACQUIRE,
        REFRESH,
        RETAIN_EXISTING,
        REJECT_MISSING_ANCHOR
    }

    private CombatControlStatusSystem() {
    }

    /**
     * Convenience overloads. A missing sourceKey defaults to SOURCE_SHADOW and a missing source
     * entity means the control is stored without a caster UUID. The void forms discard the success
     * flag.
     */
    public static void rootAndSilence(Entity entity, int ticks, Vector3d anchor) {
        rootAndSilenceFrom(null, entity, ticks, anchor, SOURCE_SHADOW);
    }

    public static void rootAndSilence(Entity entity, int ticks, Vector3d anchor, String sourceKey) {
        rootAndSilenceFrom(null, entity, ticks, anchor, sourceKey);
    }

    public static void rootAndSilenceFrom(Entity source, Entity entity, int ticks, Vector3d anchor) {
        tryRootAndSilenceFrom(source, entity, ticks, anchor, SOURCE_SHADOW);
    }

    public static void rootAndSilenceFrom(Entity source, Entity entity, int ticks, Vector3d anchor, String sourceKey) {
        tryRootAndSilenceFrom(source, entity, ticks, anchor, sourceKey);
    }

    public static boolean tryRootAndSilenceFrom(Entity source, Entity entity, int ticks, Vector3d anchor) {
        return tryRootAndSilenceFrom(source, entity, ticks, anchor, SOURCE_SHADOW);
    }

    /**
     * Public entry point: the wood clone intercept stays enabled.
     */
    public static boolean tryRootAndSilenceFrom(Entity source, Entity entity, int ticks,
            Vector3d anchor, String sourceKey) {
        return tryRootAndSilenceFrom(source, entity, ticks, anchor, sourceKey, true);
    }

    /**
     * Overloads for callers that already landed a hit, where the wood clone decision was made at
     * impact time and is not repeated.
     */
    public static boolean tryRootAndSilenceFromAfterAcceptedHardControl(Entity source,
            Entity entity, int ticks, Vector3d anchor, String sourceKey) {
        return tryRootAndSilenceFromAfterAcceptedHardControl(
                source, entity, ticks, anchor, sourceKey, null);
    }

    public static boolean tryRootAndSilenceFromAfterAcceptedHardControl(Entity source,
            Entity entity, int ticks, Vector3d anchor, String sourceKey, DamageSource acceptedDamage) {
        // Only a living target can carry a damage transaction or post-hit record.
        if (!(entity instanceof LivingEntity)) {
            return false;
        }
        LivingEntity target = (LivingEntity) entity;
        // With a DamageSource, the stored damaging-control outcome for that damage is consumed.
        // Without one, the suppressed post-hit record for this source and target is consumed. Both
        // calls consume state, so a second call for the same hit sees a different result.
        boolean acceptedHostileDelivery = acceptedDamage != null
                ? YamatoWoodClonePassiveSystem.consumeDamagingControlTransactionOutcome(
                        target, acceptedDamage, sourceKey)
                : YamatoWoodClonePassiveSystem.consumeSuppressedPostHitControl(source, target, sourceKey);
        // Control lands, with the intercept disabled, only when the consume call returned false
        // and the impact counts as a legal hostile one. A true consume result ends in false.
        if (!acceptedHostileDelivery
                && YamatoWoodClonePassiveSystem.isLegalHostileImpact(source, target)) {
            return tryRootAndSilenceFrom(source, entity, ticks, anchor, sourceKey, false);
        }
        return false;
    }

    /**
     * Core root-and-silence apply. Returns false for any gate, resistance or intercept refusal.
     * Once the gates pass, a blank sourceKey or a null or non-finite anchor throws
     * IllegalArgumentException instead of returning false.
     */
    private static boolean tryRootAndSilenceFrom(Entity source, Entity entity, int ticks,
            Vector3d anchor, String sourceKey, boolean interceptWoodClone) {
        // Client worlds and non-positive durations are refused before any state is read or
        // written.
        if (!(entity instanceof LivingEntity) || entity.field_70170_p == null
                || entity.field_70170_p.field_72995_K || ticks <= 0) {
            return false;
        }
        // Raid beasts keep their own root state. The cast of source to LivingEntity is reached
        // only after canApplyRaidRootFrom, whose mayRetainRaidDamage call has already required a
        // living source.
        if (entity instanceof TailedBeastRaidEntity) {
            String requiredSource = requireSource(sourceKey, "Raid root source");
            return canApplyRaidRootFrom(source, entity)
                    && ((TailedBeastRaidEntity) entity).tryRaidRoot(
                            (LivingEntity) source, ticks, requiredSource);
        }
        // Kurama cannot be controlled: any leftover legacy root, silence or charge keys on it are
        // wiped and the request fails.
        if (entity instanceof KuramaBossEntity) {
            clear(entity.getPersistentData());
            return false;
        }
        if (!canApplyControlFrom(source, entity)) {
            return false;
        }
        LivingEntity living = (LivingEntity) entity;
        // Duration is scaled by the target's build first and then passed through the cursed seal
        // resistance. The wood clone prediction in wouldAcquireRootAndSilenceBeforeWoodClone uses
        // the same order.
        ticks = ShinobiBuildSystem.scaleIncomingStatusTicks(living, ticks);
        ticks = TayuyaCursedSeal.resist(living, ticks);
        String requiredSource = requireSource(sourceKey, "Combat control status source");
        Vector3d requiredAnchor = requireFiniteAnchor(anchor, "Combat control status anchor");
        // Area jutsu never touch the legacy NBT authority. Each caster's contribution is kept by
        // AreaControlContributions, and the active contribution decides the anchor.
        if (JutsuEffectContext.isArea()) {
            // Re-applying an area root already held from the same origin skips the wood clone
            // intercept.
            boolean alreadyActive = AreaControlContributions.hasFrom(living, source, requiredSource);
            if (interceptWoodClone && !alreadyActive) {
                if (YamatoWoodClonePassiveSystem.tryInterceptHardControl(
                        source, living, requiredSource).consumesControlAttempt()) {
                    return false;
                }
            }
            if (!AreaControlContributions.apply(source, living, ticks, requiredAnchor,
                    requiredSource)) {
                return false;
            }
            // Only the authoritative area contribution may move the root.
            AreaControlContributions.Contribution authoritative =
                    AreaControlContributions.active(living);
            // canEnforceAreaAnchor also defers to a running full stun and to a still-running
            // legacy root, so an area anchor never pulls against either of them.
            if (canEnforceAreaAnchor(living, authoritative)) {
                enforceRoot(living, authoritative.anchor);
            }
            if (living instanceof ServerPlayerEntity) {
                // Channels are cut only when this caster's contribution is new. A re-application
                // just resyncs the client timers.
                if (!alreadyActive) {
                    JutsuCombatService.interruptActiveModernChannels((ServerPlayerEntity) living);
                }
                syncPlayerControlStatus((ServerPlayerEntity) living);
            }
            // Arena credit is given on first acquisition only, not on refreshes.
            if (!alreadyActive) {
                notifyArenaControlAcquired(source, living, requiredSource, ticks);
            }
            return true;
        }
        // Legacy path. Expiries only grow, taking the max of old and new. Source, caster,
        // provenance and anchor change only on ACQUIRE or REFRESH.
        CompoundNBT data = living.getPersistentData();
        ControlSnapshot previous = readControlSnapshot(living);
        long now = previous.gameTime;
        // Same authority needs the identical trimmed source id and identical caster attribution. A
        // null source matches only a stored control that has no caster UUID.
        boolean sameAuthority = requiredSource.equals(previous.source)
                && hasExactCasterAttribution(data, SOURCE_CASTER_KEY, source);
        // Example: now=1000 and ticks=60 give until=1060. If another holder's root runs to 1100,
        // retained is 1100 and the request becomes RETAIN_EXISTING: expiries stay at 1100 and the
        // old anchor stays. If that holder ends at 1040 instead, 1060 > 1040 gives ACQUIRE and
        // this caster takes the anchor.
        long until = now + ticks;
        long rootUntil = Math.max(previous.rootUntil, until);
        long silenceUntil = Math.max(previous.silenceUntil, until);
        long retainedAuthorityUntil = Math.max(previous.rootUntil, previous.silenceUntil);
        LegacyAuthorityDecision authorityDecision = classifyLegacyAuthority(
                now, until, retainedAuthorityUntil, sameAuthority, previous.anchor != null);
        // A request that neither outlasts the stored control nor comes from the same holder, with
        // no stored anchor, is refused before anything is written.
        if (authorityDecision == LegacyAuthorityDecision.REJECT_MISSING_ANCHOR) {
            return false;
        }
        boolean updatesAuthority = authorityDecision == LegacyAuthorityDecision.ACQUIRE
                || authorityDecision == LegacyAuthorityDecision.REFRESH;
        // The wood clone may intercept only a takeover. Refreshes and retained extensions skip it,
        // so an owner keeps its hold.
        if (interceptWoodClone
                && authorityDecision == LegacyAuthorityDecision.ACQUIRE
                && YamatoWoodClonePassiveSystem.tryInterceptHardControl(
                        source, living, requiredSource).consumesControlAttempt()) {
            return false;
        }
        // Expiries are written for RETAIN_EXISTING as well, so a weaker request can still lengthen
        // the current holder's control up to its own end tick.
        data.func_74772_a(ROOT_UNTIL_KEY, rootUntil);
        data.func_74772_a(SILENCE_UNTIL_KEY, silenceUntil);
        Vector3d authoritativeAnchor = previous.anchor;
        if (updatesAuthority) {
            data.func_74778_a(SOURCE_KEY, requiredSource);
            // Records the jutsu effect context at apply time. clearProtectedJutsuControls later
            // tests this record to decide whether a protected target sheds the root and silence.
            data.func_218657_a("iceeramen_control_jutsu_provenance", JutsuControlProvenance.capture());
            writeOptionalCasterAttribution(data, SOURCE_CASTER_KEY, source);
            data.func_74780_a(ANCHOR_X_KEY, requiredAnchor.field_72450_a);
            data.func_74780_a(ANCHOR_Y_KEY, requiredAnchor.field_72448_b);
            data.func_74780_a(ANCHOR_Z_KEY, requiredAnchor.field_72449_c);
            data.func_74757_a(HAS_ANCHOR_KEY, true);
            authoritativeAnchor = requiredAnchor;
        }
        // A running full stun owns positioning, so the root snap is skipped. onLivingUpdate
        // resumes root enforcement once the stun ends.
        if (!isFullyStunned(living)) {
            enforceRoot(living, authoritativeAnchor);
        }
        if (living instanceof ServerPlayerEntity) {
            ServerPlayerEntity player = (ServerPlayerEntity) living;
            // Uses the expiries read before this apply: active channels are cut only when the
            // target was neither rooted nor silenced beforehand.
            if (shouldInterruptOnApply(previous.rootUntil, previous.silenceUntil, now)) {
                JutsuCombatService.interruptActiveModernChannels(player);
            }
            syncPlayerControlStatus(player);
        }
        if (authorityDecision == LegacyAuthorityDecision.ACQUIRE) {
            notifyArenaControlAcquired(source, living, requiredSource, ticks);
        }
        return true;
    }

    /**
     * Applies without the wood clone intercept, and only after UzumakiChainsSealingSystem confirms
     * a verified sealing cohort for this source and target pair.
     */
    public static boolean tryRootAndSilenceFromVerifiedChainsCohort(LivingEntity source,
            LivingEntity target, int ticks, Vector3d anchor, String sourceKey) {
        if (!UzumakiChainsSealingSystem.hasVerifiedSealingCohort(source, target)) return false;
        return tryRootAndSilenceFrom(source, target, ticks, anchor, sourceKey, false);
    }

    /**
     * Classifies how a root/silence request relates to the currently stored authority. An
     * authority that is only retained must come with a stored anchor.
     */
    static LegacyAuthorityDecision classifyLegacyAuthority(long now, long requestedUntil,
            long retainedAuthorityUntil, boolean sameAuthority, boolean hasAnchor) {
        // The order of checks matters. A same-holder request refreshes even when it is shorter
        // than the stored expiry, as long as that expiry is still ahead. Example: now=500, stored
        // 560, same holder asks for 520, giving REFRESH, and the caller's max keeps 560. A
        // different holder asking for 520 falls through, because 520 > 560 is false.
        if (sameAuthority && retainedAuthorityUntil > now) {
            return LegacyAuthorityDecision.REFRESH;
        }
        // Strictly greater: a request ending on the same tick as the stored control does not take
        // it over.
        if (requestedUntil > retainedAuthorityUntil) {
            return LegacyAuthorityDecision.ACQUIRE;
        }
        return hasAnchor ? LegacyAuthorityDecision.RETAIN_EXISTING
                : LegacyAuthorityDecision.REJECT_MISSING_ANCHOR;
    }

    /**
     * True only when a hard-control attempt would create or supersede an authority. Exact
     * refreshes return false.
     */
    public static boolean wouldAcquireRootAndSilenceBeforeWoodClone(Entity source, Entity entity,
            int ticks, String sourceKey) {
        // Mirrors the apply path's gates and duration scaling without side effects, so callers can
        // ask before the wood clone decides. For raid beasts the answer is true whenever a raid
        // root would be accepted, whatever root they already carry.
        if (entity instanceof TailedBeastRaidEntity) {
            return ticks > 0 && sourceKey != null && !sourceKey.trim().isEmpty()
                    && canApplyRaidRootFrom(source, entity);
        }
        // Uses canApplyControlBeforeWoodClone rather than canApplyControlFrom, leaving out the
        // wood clone hostile-control block that is being predicted around.
        if (!(entity instanceof LivingEntity) || entity.field_70170_p == null
                || entity.field_70170_p.field_72995_K || ticks <= 0
                || entity instanceof KuramaBossEntity || sourceKey == null
                || sourceKey.trim().isEmpty()
                || !canApplyControlBeforeWoodClone(source, entity)) {
            return false;
        }
        // In area context, only a first contribution from this caster and source counts as
        // acquiring.
        if (JutsuEffectContext.isArea()) {
            return !AreaControlContributions.hasFrom(entity, source, sourceKey.trim());
        }
        CompoundNBT data = entity.getPersistentData();
        ControlSnapshot previous = readControlSnapshot(entity);
        boolean sameAuthority = sourceKey.trim().equals(previous.source)
                && hasExactCasterAttribution(data, SOURCE_CASTER_KEY, source);
        // Scaling order matches the apply path, build first and then the cursed seal, so the
        // predicted expiry equals the one tryRootAndSilenceFrom would compute on the same tick.
        long requestedUntil = previous.gameTime
                + TayuyaCursedSeal.resist(entity, ShinobiBuildSystem.scaleIncomingStatusTicks(
                        entity, ticks));
        return classifyLegacyAuthority(previous.gameTime, requestedUntil,
                Math.max(previous.rootUntil, previous.silenceUntil), sameAuthority,
                previous.anchor != null) == LegacyAuthorityDecision.ACQUIRE;
    }

    /**
     * Applies a full stun. An active stun already on the target is never replaced.
     */
    public static boolean tryFullStunFrom(LivingEntity source, LivingEntity target, int ticks,
            Vector3d anchor, String sourceKey) {
        // Public path: the wood clone may intercept, and a source stunning itself is refused.
        return tryFullStunFrom(source, target, ticks, anchor, sourceKey, true, false);
    }

    /**
     * Lets a player stun themselves for operator self-tests. Package-private so it never becomes a
     * general self-targeting path.
     */
    static boolean tryOperatorSelfTestFullStun(ServerPlayerEntity target, int ticks,
            Vector3d anchor, String sourceKey) {
        // Source and target are the same player here. The last flag lets that pass the self-target
        // check in the private method.
        return tryFullStunFrom(target, target, ticks, anchor, sourceKey, false, true);
    }

    /**
     * Applies a full stun after the caller already accepted the hit; the wood clone intercept is
     * not repeated.
     */
    public static boolean tryFullStunFromAfterAcceptedHardControl(LivingEntity source,
            LivingEntity target, int ticks, Vector3d anchor, String sourceKey) {
        return tryFullStunFromAfterAcceptedHardControl(source, target, ticks, anchor, sourceKey, null);
    }

    public static boolean tryFullStunFromAfterAcceptedHardControl(LivingEntity source,
            LivingEntity target, int ticks, Vector3d anchor, String sourceKey,
            DamageSource acceptedDamage) {
        // Same consume-then-check gate as the root variant. Only a false consume result together
        // with a legal hostile impact reaches the stun, with the intercept off.
        boolean acceptedHostileDelivery = acceptedDamage != null
                ? YamatoWoodClonePassiveSystem.consumeDamagingControlTransactionOutcome(
                        target, acceptedDamage, sourceKey)
                : YamatoWoodClonePassiveSystem.consumeSuppressedPostHitControl(source, target, sourceKey);
        if (acceptedHostileDelivery
                || !YamatoWoodClonePassiveSystem.isLegalHostileImpact(source, target)) {
            return false;
        }
        return tryFullStunFrom(source, target, ticks, anchor, sourceKey, false, false);
    }

    /**
     * Creates a new full-stun session. An active session already on the target blocks the call,
     * and a stale one is finished first.
     */
    private static boolean tryFullStunFrom(LivingEntity source, LivingEntity target, int ticks,
            Vector3d anchor, String sourceKey, boolean interceptWoodClone,
            boolean allowOperatorSelfTest) {
        // Both sides must be alive, not spectating and in the same server world.
        // isFullStunSessionActive tests the same conditions on every later check, so the stun ends
        // once any of them stops holding.
        if (source == null || target == null || (source == target && !allowOperatorSelfTest)
                || ticks <= 0 || !(source.field_70170_p instanceof ServerWorld)
                || source.field_70170_p != target.field_70170_p || source.field_70128_L
                || target.field_70128_L || !source.func_70089_S() || !target.func_70089_S()
                || source.func_175149_v() || target.func_175149_v()) {
            return false;
        }
        // canApplyControlFrom already fails while the target has an active full stun. The UUID
        // lookup below still matters because it also finds a session whose stored entity object or
        // world no longer matches this target.
        if (!canApplyControlFrom(source, target)) return false;
        Vector3d requiredAnchor = requireFiniteAnchor(anchor, "Full stun anchor");
        ticks = ShinobiBuildSystem.scaleIncomingStatusTicks(target, ticks);
        ticks = TayuyaCursedSeal.resist(target, ticks);
        // The anchor's safety is checked before the intercept, so an unsafe anchor never consumes
        // a wood clone.
        if (!RinneganJutsuEntities.isSafePosition(target, requiredAnchor)) return false;
        String requiredSource = requireSource(sourceKey, "Full stun source");
        if (interceptWoodClone && YamatoWoodClonePassiveSystem.tryInterceptHardControl(
                source, target, requiredSource).consumesControlAttempt()) {
            return false;
        }
        // A session that is no longer active is finished so that its removal from the map and its
        // client resync happen before the replacement is stored.
        FullStunSession existing = FULL_STUNS_BY_TARGET.get(target.func_110124_au());
        if (existing != null) {
            if (isFullStunSessionActive(existing)) return false;
            finishFullStun(existing);
        }
        ServerWorld world = (ServerWorld) source.field_70170_p;
        long now = world.func_82737_E();
        // Guards now + ticks against wrapping past Long.MAX_VALUE. Reaching it throws rather than
        // storing a negative expiry.
        if (now > Long.MAX_VALUE - ticks) {
            throw new IllegalStateException("Full stun expiry exceeds the server tick range.");
        }
        // The constructor captures the current JutsuEffectContext, so later provenance checks
        // refer to the context of this call.
        FullStunSession session = new FullStunSession(source, target, world,
                requiredAnchor, requiredSource, now + ticks);
        FULL_STUNS_BY_TARGET.put(session.targetId, session);
        // Pins the target at once instead of waiting for the next tick.
        enforceFullStun(session);
        if (target instanceof ServerPlayerEntity) {
            ServerPlayerEntity player = (ServerPlayerEntity) target;
            JutsuCombatService.interruptActiveModernChannels(player);
            syncPlayerControlStatus(player);
        }
        // Arena credit for a full stun reports the scaled tick count.
        notifyArenaControlAcquired(source, target, requiredSource, ticks);
        return true;
    }

    private static void notifyArenaControlAcquired(Entity source, Entity target,
            String sourceKey, int ticks) {
        // Only these control sources count toward arena mission requirements.
        String requirementId = "";
        if (SOURCE_UZUMAKI_CHAINS.equals(sourceKey)) {
            requirementId = "red_hair_uzumaki_sealing_chains";
        } else if (SOURCE_MAGNET_BLACK_IRON.equals(sourceKey)) {
            requirementId = "magnet_black_iron";
        } else if (SOURCE_MAGNET_ASSAULT.equals(sourceKey)) {
            requirementId = "magnet_iron_sand_gathering_assault";
        }
        // A source without a mapping leaves the id empty and reports nothing. The chains recoil
        // and assault seal ids are not mapped.
        if (!requirementId.isEmpty()) {
            ArenaPvpMissionSystem.onControlApplied(
                    source, target, requirementId, sourceKey, ticks);
        }
    }

    /**
     * Naraka Path repair counts as a full stun even without a session, so it also triggers the
     * action cancels in the event handlers below.
     */
    public static boolean isFullyStunned(Entity entity) {
        return NarakaPathJutsu.isRepairing(entity) || getActiveFullStun(entity) != null;
    }

    /**
     * Exact ownership: an active session whose stored target object, caster UUID, target UUID and
     * trimmed source id all match.
     */
    public static boolean isFullyStunnedFrom(Entity source, Entity target, String sourceKey) {
        FullStunSession session = getActiveFullStun(target);
        return matchesFullStunAuthority(session, source, target, sourceKey);
    }

    /**
     * Moves the stun anchor for its own caster. There is no collision sweep, only the
     * safe-position check, and enforceFullStun then teleports the target there.
     */
    public static boolean moveFullStunAnchorFrom(LivingEntity source, LivingEntity target,
            Vector3d anchor, String sourceKey) {
        FullStunSession session = getActiveFullStun(target);
        if (!matchesFullStunAuthority(session, source, target, sourceKey)
                || !canMaintainOwnedFullStunFrom(source, target, sourceKey)) {
            return false;
        }
        Vector3d requiredAnchor = requireFiniteAnchor(anchor, "Moving full stun anchor");
        if (MountedSummonControl.mount(target) != null) {
            // The mount moves the rider; the stored anchor is the position reached.
            session.anchor = MountedSummonControl.moveRiderToward(target, requiredAnchor);
            return true;
        }
        // An unmounted target must land on a safe spot. Otherwise the session keeps its old anchor
        // and the call returns false.
        if (!RinneganJutsuEntities.isSafePosition(target, requiredAnchor)) return false;
        session.anchor = requiredAnchor;
        enforceFullStun(session);
        return true;
    }

    /**
     * Moves a full-stunned target toward the destination with collision and returns the position
     * it reached.
     */
    public static Optional<Vector3d> moveFullStunAnchorTowardFrom(LivingEntity source,
            LivingEntity target, Vector3d desiredAnchor, String sourceKey) {
        // Unlike moveFullStunAnchorFrom, this moves the target with collision, so obstacles clip
        // the path. The clipped position, not the requested one, becomes the anchor.
        FullStunSession session = getActiveFullStun(target);
        if (!matchesFullStunAuthority(session, source, target, sourceKey)
                || !canMaintainOwnedFullStunFrom(source, target, sourceKey)) {
            return Optional.empty();
        }
        Vector3d desired = requireFiniteAnchor(desiredAnchor, "Moving full stun destination");
        if (MountedSummonControl.mount(target) != null) {
            session.anchor = MountedSummonControl.moveRiderToward(target, desired);
            return Optional.of(session.anchor);
        }
        if (!RinneganJutsuEntities.isSafePosition(target, desired)) return Optional.empty();
        // The move delta is the destination minus the current position, applied with the PLAYER
        // mover type.
        Vector3d before = target.func_213303_ch();
        target.func_213315_a(MoverType.PLAYER,
                desired.func_178788_d(before));
        Vector3d actual = requireFiniteAnchor(
                target.func_213303_ch(), "Collision-clipped full stun anchor");
        // Players get an extra call with the clipped coordinates and their own rotation fields, so
        // the position on their side agrees with the new anchor.
        if (target instanceof ServerPlayerEntity) {
            ServerPlayerEntity player = (ServerPlayerEntity) target;
            player.field_71135_a.func_147364_a(actual.field_72450_a, actual.field_72448_b,
                    actual.field_72449_c, player.field_70177_z, player.field_70125_A);
        }
        session.anchor = actual;
        enforceFullStun(session);
        return Optional.of(actual);
    }

    /**
     * Extends the caller's own active full stun and moves its anchor. The new anchor must be a
     * safe position.
     */
    public static boolean beginFullStunHoldFrom(LivingEntity source, LivingEntity target, int ticks,
            Vector3d anchor, String sourceKey) {
        // Unlike creation, the expiry is reset to now + ticks rather than maxed, so a hold can
        // also shorten the stun. Example: expiry 1200, now 1000, ticks 50 gives a new expiry of
        // 1050.
        if (ticks <= 0) return false;
        FullStunSession session = getActiveFullStun(target);
        if (!matchesFullStunAuthority(session, source, target, sourceKey)
                || !canMaintainOwnedFullStunFrom(source, target, sourceKey)) return false;
        Vector3d requiredAnchor = requireFiniteAnchor(anchor, "Full stun hold anchor");
        if (!RinneganJutsuEntities.isSafePosition(target, requiredAnchor)) return false;
        long now = session.world.func_82737_E();
        if (now > Long.MAX_VALUE - ticks) {
            throw new IllegalStateException("Full stun hold expiry exceeds the server tick range.");
        }
        session.anchor = requiredAnchor;
        session.expiresAt = now + ticks;
        enforceFullStun(session);
        if (target instanceof ServerPlayerEntity) {
            syncPlayerControlStatus((ServerPlayerEntity) target);
        }
        return true;
    }

    /**
     * True when a new apply from this caster and source would be a same-holder refresh. Raid roots
     * compare caster UUID and source key. Area context asks for an existing contribution. Legacy
     * control needs an unexpired root or silence with a matching source and caster.
     */
    public static boolean isRootAndSilenceRefreshFrom(Entity source, Entity target, String sourceKey) {
        if (!(target instanceof LivingEntity) || target.field_70170_p == null
                || target.field_70170_p.field_72995_K || sourceKey == null
                || sourceKey.trim().isEmpty()) {
            return false;
        }
        if (target instanceof TailedBeastRaidEntity) {
            TailedBeastRaidEntity raid = (TailedBeastRaidEntity) target;
            // A raid root needs a non-null source, whereas the legacy branch accepts a null source
            // for an unattributed control.
            return raid.raidRooted() && source != null
                    && source.func_110124_au().equals(raid.raidRootSource())
                    && sourceKey.trim().equals(raid.raidRootSourceKey());
        }
        if (JutsuEffectContext.isArea()) {
            return AreaControlContributions.hasFrom(target, source, sourceKey.trim());
        }
        CompoundNBT data = target.getPersistentData();
        ControlSnapshot snapshot = readControlSnapshot(target);
        return Math.max(snapshot.rootUntil, snapshot.silenceUntil) > snapshot.gameTime
                && sourceKey.trim().equals(snapshot.source)
                && hasExactCasterAttribution(data, SOURCE_CASTER_KEY, source);
    }

    /**
     * Full apply gate: everything in canApplyControlBeforeWoodClone plus the wood clone
     * hostile-control block. Apply paths use this, and the prediction path uses the narrower
     * method.
     */
    public static boolean canApplyControlFrom(Entity source, Entity entity) {
        return canApplyControlBeforeWoodClone(source, entity)
                && !YamatoWoodClonePassiveSystem.isHostileControlBlocked(source, entity);
    }

    /**
     * A raid root also needs the beast to accept roots, damage from this source to count, and no
     * control burst protecting it.
     */
    public static boolean canApplyRaidRootFrom(Entity source, Entity entity) {
        return entity instanceof TailedBeastRaidEntity
                && ((TailedBeastRaidEntity) entity).acceptsRaidRoot()
                && mayRetainRaidDamage(source, (LivingEntity) entity)
                && !CombatControlBurstSystem.blocksIncomingControl(entity);
    }

    /**
     * Conditions short-circuit left to right, so tryProtectCurrentTarget and the later checks run
     * only after the world, liveness and area suppression checks pass.
     */
    public static boolean mayRetainRaidDamage(Entity source, LivingEntity target) {
        return target instanceof TailedBeastRaidEntity
                && source instanceof LivingEntity
                && target.field_70170_p instanceof ServerWorld
                && source.field_70170_p == target.field_70170_p
                && !target.field_70128_L && target.func_70089_S()
                && !JutsuEffectContext.isCurrentAreaSuppressed(target)
                && !PretaChakraAbsorptionSystem.tryProtectCurrentTarget(target)
                && !LoreChuninExamCombatPolicy.blocks(source, target)
                && !YamatoWoodLockingWallCastHelper.isOutsideEffectBlocked(source, target)
                && YamatoWoodClonePassiveSystem.isLegalHostileImpact(source, target);
    }

    /**
     * Checks whether an existing control may be kept up, without the checks that only apply when
     * new control is applied.
     */
    public static boolean canMaintainExistingControlFrom(Entity source, Entity entity) {
        // Delegates straight to the private external check. That check has no area-suppression
        // test, no active-full-stun test and no wood clone block, so an existing control is kept
        // where a new one would be refused.
        return canMaintainExternalControlFrom(source, entity);
    }

    /**
     * True while the caller's own active full stun on the entity may still be held.
     */
    public static boolean canMaintainOwnedFullStunFrom(Entity source, Entity entity, String sourceKey) {
        // An established Tsukuyomi stun skips the external checks entirely, so it persists through
        // protections that end other full stuns.
        FullStunSession session = getActiveFullStun(entity);
        return matchesFullStunAuthority(session, source, entity, sourceKey)
                && (isEstablishedTsukuyomiStun(session)
                        || canMaintainExternalControlFrom(source, entity));
    }

    /**
     * All checks for applying control except the Yamato wood clone block.
     */
    public static boolean canApplyControlBeforeWoodClone(Entity source, Entity entity) {
        // Area suppression applies only to living targets. The last condition makes an active full
        // stun exclusive: no new control of this system lands on a stunned target.
        return (!(entity instanceof LivingEntity)
                        || !JutsuEffectContext.isCurrentAreaSuppressed((LivingEntity) entity))
                && canMaintainExternalControlFrom(source, entity)
                && getActiveFullStun(entity) == null;
    }

    /**
     * The third acceptance argument groups as null-or-self-or-(living and legal), because && binds
     * tighter than ||. isLegalHostileImpact is therefore evaluated only for a non-null, non-self
     * source on a living target.
     */
    private static boolean canMaintainExternalControlFrom(Entity source, Entity entity) {
        return (!(entity instanceof LivingEntity)
                        || !PretaChakraAbsorptionSystem.tryProtectCurrentTarget((LivingEntity) entity))
                && canMaintainControlFrom(source, entity)
                && acceptsExternalControlSource(source == null, source == entity,
                source == null || source == entity || entity instanceof LivingEntity
                 && YamatoWoodClonePassiveSystem.isLegalHostileImpact(source, (LivingEntity) entity))
                && !IceJutsuCastHelper.isDemonicIceMirrorsControlBlocked(entity)
                && !YamatoWoodLockingWallCastHelper.isOutsideEffectBlocked(source, entity);
    }

    /**
     * A control source is accepted when it is missing, self-authored, or a legal hostile impact.
     */
    static boolean acceptsExternalControlSource(boolean sourceMissing, boolean selfAuthored,
            boolean externalLegal) {
        return sourceMissing || selfAuthored || externalLegal;
    }

    /**
     * Base eligibility. Returning false here also ends controls already in place, because
     * isFullStunSessionActive and every maintain check route through this method.
     */
    private static boolean canMaintainControlFrom(Entity source, Entity entity) {
        if (LoreChuninExamCombatPolicy.blocks(source, entity)) return false;
        if (!(entity instanceof LivingEntity)
                || entity.field_70170_p == null
                || entity.field_70170_p.field_72995_K
                || !((LivingEntity) entity).func_70089_S()
                || entity instanceof KuramaBossEntity
                || entity instanceof KingOfHellEntity
                || (entity instanceof TailedBeastRaidEntity
                        && ((TailedBeastRaidEntity) entity).blocksForcedControl())
                || entity instanceof ChibakuEntity
                || entity instanceof GedoMazoEntity
                || CombatControlBurstSystem.blocksIncomingControl(entity)
                || NarakaPathJutsu.isRepairing(entity)) {
            return false;
        }
        if (entity instanceof ShinobiNpcEntity.CustomEntity) {
            ShinobiNpcEntity.CustomEntity npc = (ShinobiNpcEntity.CustomEntity) entity;
            // An NPC already controlled by the clan mission system takes no further control from
            // this system.
            if (ClanMissionSystem.isExternallyControlled(npc)) return false;
            // Clan mission actors may only be controlled by sources the mission allows.
            if (ClanMissionSystem.isClanMissionActor(npc)
                    && !ClanMissionSystem.canAffect(source, (LivingEntity) entity)) {
                return false;
            }
        }
        // A target in a dust beam clash, or already held by shackling stakes, refuses further
        // control.
        return !ChuninExamStorySystem.shouldBlockFinalsControl(source, entity)
                && !DustBeamClashService.isParticipant(entity)
                && !ShacklingStakesStatusSystem.isActive(entity);
    }

    /**
     * Merges like the legacy root, but without duration scaling or a wood clone intercept. The
     * stored expiry is the max of old and requested, and ownership is rewritten when the request
     * extends the block or comes from the same holder. Example: stored 900, now 850, ticks 30
     * gives requested 880, so another holder keeps ownership and the expiry stays 900.
     */
    public static boolean tryBlockChakraChargeFrom(Entity source, Entity entity, int ticks, String sourceKey) {
        if (ticks <= 0 || !canApplyControlFrom(source, entity)) return false;
        String requiredSource = requireSource(sourceKey, "Chakra charge block source");
        if (JutsuEffectContext.isArea()) {
            // In area context, a non-living entity cannot carry a charge block and the call
            // returns false.
            return entity instanceof LivingEntity
                    && AreaControlContributions.applyChargeBlock(source,
                            (LivingEntity) entity, ticks, requiredSource);
        }
        CompoundNBT data = entity.getPersistentData();
        long now = gameTime(entity);
        long currentUntil = readUntilTick(data, CHAKRA_CHARGE_BLOCK_UNTIL_KEY,
                "chakra charge block expiry");
        long requestedUntil = now + ticks;
        // A missing source tag compares as the empty string, which never equals the trimmed
        // non-empty requiredSource.
        boolean sameAuthority = requiredSource.equals(data.func_74779_i(
                CHAKRA_CHARGE_BLOCK_SOURCE_KEY))
                && hasExactCasterAttribution(data, CHAKRA_CHARGE_BLOCK_CASTER_KEY, source);
        data.func_74772_a(CHAKRA_CHARGE_BLOCK_UNTIL_KEY, Math.max(currentUntil, requestedUntil));
        if (requestedUntil > currentUntil || sameAuthority) {
            data.func_74778_a(CHAKRA_CHARGE_BLOCK_SOURCE_KEY, requiredSource);
            data.func_218657_a("iceeramen_charge_block_jutsu_provenance", JutsuControlProvenance.capture());
            writeOptionalCasterAttribution(data, CHAKRA_CHARGE_BLOCK_CASTER_KEY, source);
        }
        return true;
    }

    public static boolean isChakraChargeBlocked(Entity entity) {
        // Naraka Path occupants are blocked before any null or world check.
        if (NarakaPathJutsu.isOccupant(entity)) return true;
        if (entity == null || entity.field_70170_p == null || entity instanceof KuramaBossEntity) {
            return false;
        }
        CompoundNBT data = entity.getPersistentData();
        long until = readUntilTick(data, CHAKRA_CHARGE_BLOCK_UNTIL_KEY,
                "chakra charge block expiry");
        // An expired legacy block is removed from the NBT as a side effect of this query, and only
        // then are area charge blocks consulted. An unexpired legacy block returns true without
        // asking the area.
        if (until <= gameTime(entity)) {
            clearChakraChargeBlock(data);
            return AreaControlContributions.isChargeBlocked(entity);
        }
        return true;
    }

    /**
     * An area anchor is enforced only when no full stun is active, any legacy root has expired (a
     * missing key reads as tick 0), and this contribution is still the active one.
     */
    private static boolean canEnforceAreaAnchor(LivingEntity target,
            AreaControlContributions.Contribution contribution) {
        return contribution != null && !isFullyStunned(target)
                && readUntilTick(target.getPersistentData(), ROOT_UNTIL_KEY,
                        "root expiry") <= gameTime(target)
                && AreaControlContributions.active(target) == contribution;
    }

    /**
     * Updates only the authoritative anchor for an already-current root. The update is rejected
     * when the source id or legacy root gate differs.
     */
    public static boolean updateRootAnchor(Entity entity, Vector3d anchor, String sourceKey) {
        // Raid beasts and client worlds are refused.
        if (!(entity instanceof LivingEntity) || entity instanceof TailedBeastRaidEntity
                || entity.field_70170_p == null || entity.field_70170_p.field_72995_K) {
            return false;
        }
        CompoundNBT data = entity.getPersistentData();
        String requiredSource = requireSource(sourceKey, "Combat control anchor source");
        if (JutsuEffectContext.isArea()) {
            // This lookup passes a null caster and false. The lookups in
            // moveRootAndSilenceAnchorTowardFrom pass the caster's UUID and true.
            AreaControlContributions.Contribution area = AreaControlContributions.find(
                    entity, null, requiredSource, false);
            if (area == null) return false;
            // The new anchor is stored even when it cannot be enforced now, so onLivingUpdate uses
            // it once the active contribution is enforceable.
            area.anchor = requireFiniteAnchor(anchor, "Area control moving anchor");
            // A full stun takes precedence; the mount only moves the rider while the area anchor
            // is enforceable.
            if (canEnforceAreaAnchor((LivingEntity) entity, area)
                    && MountedSummonControl.mount(entity) != null) {
                area.anchor = MountedSummonControl.moveRiderToward(
                        (LivingEntity) entity, area.anchor);
            }
            // Checked again after the mount step, because the stored anchor may have changed to
            // the position the mount reached.
            if (canEnforceAreaAnchor((LivingEntity) entity, area)) {
                enforceRoot((LivingEntity) entity, area.anchor);
            }
            return true;
        }
        // Legacy moves need the same active source id and some rooting. Caster identity is not
        // compared here.
        if (!requiredSource.equals(readActiveSource(data, entity))
                || !isMovementRooted(entity)) {
            return false;
        }
        Vector3d requiredAnchor = requireFiniteAnchor(anchor, "Combat control moving anchor");
        // A mounted target that is not fully stunned is moved through its mount, and the reached
        // position is what gets stored.
        if (!isFullyStunned(entity) && MountedSummonControl.mount(entity) != null) {
            requiredAnchor = MountedSummonControl.moveRiderToward(
                    (LivingEntity) entity, requiredAnchor);
        }
        // Written in the same four-key layout that readRequiredAnchor expects, marker included.
        data.func_74780_a(ANCHOR_X_KEY, requiredAnchor.field_72450_a);
        data.func_74780_a(ANCHOR_Y_KEY, requiredAnchor.field_72448_b);
        data.func_74780_a(ANCHOR_Z_KEY, requiredAnchor.field_72449_c);
        data.func_74757_a(HAS_ANCHOR_KEY, true);
        enforceRoot((LivingEntity) entity, requiredAnchor);
        return true;
    }

    /**
     * Moves the caller's own active root and silence toward the destination with collision and
     * stores the reached position as the new anchor.
     */
    public static Optional<Vector3d> moveRootAndSilenceAnchorTowardFrom(LivingEntity source,
            LivingEntity target, Vector3d desiredAnchor, String sourceKey) {
        // Only the exact owner may drag. isRootAndSilenceRefreshFrom proves the same caster and
        // source, and canMaintainExistingControlFrom proves the control may still be held.
        if (source == null || target == null
                || !isRootAndSilenceRefreshFrom(source, target, sourceKey)
                || !canMaintainExistingControlFrom(source, target)) {
            return Optional.empty();
        }
        // In area context, the caster's own contribution must also be the enforceable one. A
        // legacy root or full stun in charge makes the drag fail.
        if (JutsuEffectContext.isArea() && !canEnforceAreaAnchor(target,
                AreaControlContributions.find(
                        target, source.func_110124_au(), sourceKey, true))) {
            return Optional.empty();
        }
        Vector3d desired = requireFiniteAnchor(
                desiredAnchor, "Moving root and silence destination");
        if (MountedSummonControl.mount(target) != null) {
            // Mounted targets are moved through their mount.
            if (isFullyStunned(target)) return Optional.empty();
            Vector3d actual = MountedSummonControl.moveRiderToward(target, desired);
            if (JutsuEffectContext.isArea()) {
                AreaControlContributions.Contribution area = AreaControlContributions.find(
                        target, source.func_110124_au(), sourceKey, true);
                area.anchor = actual;
            } else {
                CompoundNBT data = target.getPersistentData();
                data.func_74780_a(ANCHOR_X_KEY, actual.field_72450_a);
                data.func_74780_a(ANCHOR_Y_KEY, actual.field_72448_b);
                data.func_74780_a(ANCHOR_Z_KEY, actual.field_72449_c);
                data.func_74757_a(HAS_ANCHOR_KEY, true);
            }
            return Optional.of(actual);
        }
        if (!RinneganJutsuEntities.isSafePosition(target, desired)) return Optional.empty();
        Vector3d before = target.func_213303_ch();
        target.func_213315_a(MoverType.PLAYER,
                desired.func_178788_d(before));
        Vector3d actual = requireFiniteAnchor(
                target.func_213303_ch(), "Collision-clipped root and silence anchor");
        if (target instanceof ServerPlayerEntity) {
            ServerPlayerEntity player = (ServerPlayerEntity) target;
            player.field_71135_a.func_147364_a(actual.field_72450_a, actual.field_72448_b,
                    actual.field_72449_c, player.field_70177_z, player.field_70125_A);
        }
        // After the collision move, the reached point becomes the anchor, either in the caster's
        // area contribution or in the legacy NBT keys.
        if (JutsuEffectContext.isArea()) {
            AreaControlContributions.Contribution area = AreaControlContributions.find(
                    target, source.func_110124_au(), sourceKey, true);
            if (area == null) return Optional.empty();
            area.anchor = actual;
            enforceRoot(target, actual);
            return Optional.of(actual);
        }
        CompoundNBT data = target.getPersistentData();
        data.func_74780_a(ANCHOR_X_KEY, actual.field_72450_a);
        data.func_74780_a(ANCHOR_Y_KEY, actual.field_72448_b);
        data.func_74780_a(ANCHOR_Z_KEY, actual.field_72449_c);
        data.func_74757_a(HAS_ANCHOR_KEY, true);
        enforceRoot(target, actual);
        return Optional.of(actual);
    }

    /**
     * Source-only cleanup. It clears area contributions carrying this source id, then, outside
     * area context, clears legacy root and silence if their active source matches. The chakra
     * charge block is left in place.
     */
    public static void clearRootAndSilenceFrom(Entity entity, String sourceKey) {
        if (entity == null) return;
        CompoundNBT data = entity.getPersistentData();
        String requiredSource = requireSource(sourceKey, "Combat control cleanup source");
        // For raid beasts only the raid root is checked and cleared, and the method returns there.
        if (entity instanceof TailedBeastRaidEntity) {
            TailedBeastRaidEntity raid = (TailedBeastRaidEntity) entity;
            if (requiredSource.equals(raid.raidRootSourceKey())) raid.clearRaidRoot();
            return;
        }
        // Area contributions are cleared even from a legacy context. An area context, however,
        // returns before legacy NBT is touched.
        boolean areaChanged = AreaControlContributions.clear(
                entity, null, requiredSource, false);
        if (areaChanged) syncClearedRootAndSilence(entity);
        if (JutsuEffectContext.isArea()) return;
        if (requiredSource.equals(readActiveSource(data, entity))) {
            clearRoot(data);
            clearSilence(data);
            if (entity instanceof ServerPlayerEntity) {
                syncPlayerControlStatus((ServerPlayerEntity) entity);
            }
        }
    }

    /**
     * Caster-exact cleanup that returns whether anything was removed. A raid root reports whether
     * it was active before being cleared.
     */
    public static boolean clearRootAndSilenceFrom(Entity entity, UUID expectedCasterId,
            String sourceKey) {
        if (entity == null || expectedCasterId == null) return false;
        CompoundNBT data = entity.getPersistentData();
        String requiredSource = requireSource(
                sourceKey, "Exact combat control cleanup source");
        if (entity instanceof TailedBeastRaidEntity) {
            TailedBeastRaidEntity raid = (TailedBeastRaidEntity) entity;
            if (expectedCasterId.equals(raid.raidRootSource())
                    && requiredSource.equals(raid.raidRootSourceKey())) {
                boolean active = raid.raidRooted();
                raid.clearRaidRoot();
                return active;
            }
            return false;
        }
        boolean areaChanged = AreaControlContributions.clear(
                entity, expectedCasterId, requiredSource, true);
        if (areaChanged) syncClearedRootAndSilence(entity);
        if (JutsuEffectContext.isArea()) {
            return areaChanged;
        }
        // Legacy control is cleared only when a stored caster UUID matches, so unattributed
        // control without a caster key is never removed by this overload.
        if (data.func_186855_b(SOURCE_CASTER_KEY)
                && expectedCasterId.equals(data.func_186857_a(SOURCE_CASTER_KEY))
                && requiredSource.equals(readActiveSource(data, entity))) {
            clearRoot(data);
            clearSilence(data);
            syncClearedRootAndSilence(entity);
            return true;
        }
        return areaChanged;
    }

    /**
     * Clears root and silence applied by any of the given casters from every loaded entity in the
     * world, leaving controls from other casters untouched.
     */
    public static int clearRootAndSilenceFromCasters(ServerWorld world,
            Set<UUID> casterIds) {
        // A null world throws. An empty or null caster set is a no-op that returns 0.
        if (world == null) {
            throw new IllegalArgumentException(
                    "Caster-group combat control cleanup requires a server world.");
        }
        if (casterIds == null || casterIds.isEmpty()) return 0;
        int cleared = 0;
        // Copies the entities into an array first, so the loop works on a fixed list while it
        // clears state.
        for (Entity entity : world.getEntities().toArray(Entity[]::new)) {
            if (entity == null || entity.field_70128_L) continue;
            if (entity instanceof TailedBeastRaidEntity) {
                TailedBeastRaidEntity raid = (TailedBeastRaidEntity) entity;
                if (raid.raidRooted() && casterIds.contains(raid.raidRootSource())) {
                    raid.clearRaidRoot();
                    cleared++;
                }
                continue;
            }
            boolean areaChanged = AreaControlContributions.clearFromCasters(
                    entity, casterIds);
            if (areaChanged) {
                cleared++;
                syncClearedRootAndSilence(entity);
            }
            CompoundNBT data = entity.getPersistentData();
            // Legacy control counts only while it is still active. An entity losing both area and
            // legacy control adds one to the count, not two.
            if (data.func_186855_b(SOURCE_CASTER_KEY)
                    && casterIds.contains(data.func_186857_a(SOURCE_CASTER_KEY))
                    && !readActiveSource(data, entity).isEmpty()) {
                clearRoot(data);
                clearSilence(data);
                syncClearedRootAndSilence(entity);
                if (!areaChanged) cleared++;
            }
        }
        return cleared;
    }

    /**
     * Matches on caster UUID only, across every world. The copied value list lets finishFullStun
     * remove map entries during the loop.
     */
    public static int clearFullStunsFromCasters(Set<UUID> casterIds) {
        if (casterIds == null || casterIds.isEmpty() || FULL_STUNS_BY_TARGET.isEmpty()) {
            return 0;
        }
        int cleared = 0;
        for (FullStunSession session : new ArrayList<>(FULL_STUNS_BY_TARGET.values())) {
            if (!session.finished && casterIds.contains(session.sourceId)) {
                finishFullStun(session);
                cleared++;
            }
        }
        return cleared;
    }

    /**
     * Uses getFullStunForTarget, not the active check, so an unfinished but lapsed session can
     * still be ended here. The session's recorded context must also match the current area effect.
     */
    public static boolean clearFullStunFrom(UUID expectedCasterId, Entity target, String sourceKey) {
        if (expectedCasterId == null || target == null) return false;
        String requiredSource = requireSource(sourceKey,
                "Exact full stun cleanup source");
        FullStunSession session = getFullStunForTarget(target);
        if (session == null || session.finished
                || !expectedCasterId.equals(session.sourceId)
                || !requiredSource.equals(session.sourceKey)
                || !JutsuControlProvenance.matchesCurrentArea(session.context)) {
            return false;
        }
        finishFullStun(session);
        return true;
    }

    /**
     * Ends the target's full stun for a substitution, unless it is an established Tsukuyomi, a
     * Naraka Path captivity or an Outer Path chain.
     */
    static boolean clearTargetFullStunForSubstitution(ServerPlayerEntity target) {
        // Because activity is not required, an expired but unfinished session is also ended here
        // and reported as true.
        FullStunSession session = getFullStunForTarget(target);
        if (session == null || session.finished
                || isEstablishedTsukuyomiStun(session)
                || NarakaPathJutsu.isCaptive(target)
                || OuterPathJutsu.isChained(target)) return false;
        finishFullStun(session);
        return true;
    }

    /**
     * Clears every hard control on the target. An established Tsukuyomi, Naraka Path captivity or
     * Outer Path chain keeps its full stun.
     */
    public static void clearAllHardControlForUnstoppable(LivingEntity target) {
        // Client worlds are ignored. The raid root and all area contributions are cleared
        // unconditionally, while the NBT wipe and the full-stun finish happen only when some
        // control was present.
        if (target == null || target.field_70170_p == null || target.field_70170_p.field_72995_K) {
            return;
        }
        if (target instanceof TailedBeastRaidEntity) {
            ((TailedBeastRaidEntity) target).clearRaidRoot();
        }
        CompoundNBT data = target.getPersistentData();
        long now = gameTime(target);
        // Read before clearAll wipes the contributions.
        boolean hadAreaControl = AreaControlContributions.active(target) != null;
        AreaControlContributions.clearAll(target);
        // Only an unexpired root, silence or charge block counts. Expired leftovers alone do not
        // trigger the NBT wipe.
        boolean hadLegacyControl = readUntilTick(data, ROOT_UNTIL_KEY,
                        "root expiry") > now
                || readUntilTick(data, SILENCE_UNTIL_KEY,
                        "silence expiry") > now
                || readUntilTick(data, CHAKRA_CHARGE_BLOCK_UNTIL_KEY,
                        "chakra charge block expiry") > now;
        FullStunSession fullStun = getFullStunForTarget(target);
        if (hadAreaControl || hadLegacyControl || (fullStun != null && !fullStun.finished)) {
            clear(data);
            boolean hadFullStun = fullStun != null && !fullStun.finished;
            // The full stun survives for an established Tsukuyomi, a Naraka Path captive or an
            // Outer Path chained target, the same exceptions as in
            // clearTargetFullStunForSubstitution.
            boolean retainedTsukuyomi = hadFullStun
                    && (isEstablishedTsukuyomiStun(fullStun)
                            || NarakaPathJutsu.isCaptive(target)
                            || OuterPathJutsu.isChained(target));
            if (hadFullStun && !retainedTsukuyomi) finishFullStun(fullStun);
            // Syncs only when no finish happened, because finishFullStun already resyncs a player
            // target for the same change.
            if ((hadAreaControl || hadLegacyControl) && (!hadFullStun || retainedTsukuyomi)
                    && target instanceof ServerPlayerEntity) {
                syncPlayerControlStatus((ServerPlayerEntity) target);
            }
        }
    }

    /**
     * Source-only charge block cleanup. It clears matching area charge blocks, then, outside area
     * context, clears the legacy block whose stored source matches. The expiry is not checked.
     */
    public static void clearChakraChargeBlockFrom(Entity entity, String sourceKey) {
        if (entity == null) return;
        CompoundNBT data = entity.getPersistentData();
        String requiredSource = requireSource(sourceKey, "Chakra charge block cleanup source");
        AreaControlContributions.clearCharge(entity, null, requiredSource, false);
        if (JutsuEffectContext.isArea()) return;
        if (data.func_150297_b(CHAKRA_CHARGE_BLOCK_SOURCE_KEY, TAG_STRING)
                && requiredSource.equals(data.func_74779_i(CHAKRA_CHARGE_BLOCK_SOURCE_KEY))) {
            clearChakraChargeBlock(data);
        }
    }

    /**
     * Wipes the raid root, every area contribution and all legacy keys including the charge block.
     * Full-stun sessions are not touched, which is why the lifecycle handlers call
     * finishFullStunsFor first.
     */
    public static void clearRootAndSilence(Entity entity) {
        if (entity == null) return;
        if (entity instanceof TailedBeastRaidEntity) ((TailedBeastRaidEntity) entity).clearRaidRoot();
        AreaControlContributions.clearAll(entity);
        clear(entity.getPersistentData());
        if (entity instanceof ServerPlayerEntity) syncPlayerControlStatus((ServerPlayerEntity) entity);
    }

    public static boolean isMovementRooted(Entity entity) {
        // Kurama and world-less entities are never rooted, and raid beasts answer from their own
        // raid root.
        if (entity == null || entity instanceof KuramaBossEntity || entity.field_70170_p == null) {
            return false;
        }
        if (entity instanceof TailedBeastRaidEntity) {
            return ((TailedBeastRaidEntity) entity).raidRooted();
        }
        // These controls root the entity even without a stored root tag.
        if (TsukuyomiFieldSystem.isTrapped(entity) || ShacklingStakesStatusSystem.isActive(entity)
                || isFullyStunned(entity) || AreaControlContributions.active(entity) != null) {
            return true;
        }
        // A legacy root counts only while its expiry is strictly after the current game tick.
        CompoundNBT data = entity.getPersistentData();
        return data.func_74764_b(ROOT_UNTIL_KEY)
                && readUntilTick(data, ROOT_UNTIL_KEY, "root expiry") > gameTime(entity);
    }

    public static boolean isJutsuSilenced(Entity entity) {
        // Same rules as isMovementRooted, checked against the silence expiry. A raid root also
        // counts as silence.
        if (entity == null || entity instanceof KuramaBossEntity || entity.field_70170_p == null) {
            return false;
        }
        if (entity instanceof TailedBeastRaidEntity) {
            return ((TailedBeastRaidEntity) entity).raidRooted();
        }
        if (TsukuyomiFieldSystem.isTrapped(entity) || ShacklingStakesStatusSystem.isActive(entity)
                || isFullyStunned(entity) || AreaControlContributions.active(entity) != null) {
            return true;
        }
        CompoundNBT data = entity.getPersistentData();
        return data.func_74764_b(SILENCE_UNTIL_KEY)
                && readUntilTick(data, SILENCE_UNTIL_KEY, "silence expiry") > gameTime(entity);
    }

    /**
     * Order of precedence when several controls apply: raid root, shackling stakes, Tsukuyomi,
     * active full stun, active area contribution, then the legacy source. The first match wins, so
     * the message names the highest-ranked control.
     */
    public static String getSilenceSource(Entity entity) {
        if (entity == null || entity instanceof KuramaBossEntity || entity.field_70170_p == null) {
            return "";
        }
        if (entity instanceof TailedBeastRaidEntity) {
            TailedBeastRaidEntity raid = (TailedBeastRaidEntity) entity;
            return raid.raidRooted() ? raid.raidRootSourceKey() : "";
        }
        if (ShacklingStakesStatusSystem.isActive(entity)) return SOURCE_SHACKLING_STAKES;
        if (TsukuyomiFieldSystem.isTrapped(entity)) return "tsukuyomi";
        FullStunSession fullStun = getActiveFullStun(entity);
        if (fullStun != null) return fullStun.sourceKey;
        AreaControlContributions.Contribution area = AreaControlContributions.active(entity);
        if (area != null) return area.sourceKey;
        CompoundNBT data = entity.getPersistentData();
        long silenceUntil = readUntilTick(data, SILENCE_UNTIL_KEY,
                "silence expiry");
        // readRequiredSource throws if silence is active but the source tag is missing or blank.
        return silenceUntil > gameTime(entity)
                ? readRequiredSource(data) : "";
    }

    public static String getSilenceMessage(Entity entity) {
        String source = getSilenceSource(entity);
        // Both the chains id and its recoil id share the sealed-chakra text.
        if (SOURCE_UZUMAKI_CHAINS.equals(source) || SOURCE_UZUMAKI_CHAINS_RECOIL.equals(source)) {
            return "Your chakra is sealed by Uzumaki chains.";
        }
        if (SOURCE_SHADOW.equals(source)) return "You are trapped by shadow.";
        if (SOURCE_SHACKLING_STAKES.equals(source)) return "You are trapped in Shackling Stakes.";
        if ("tsukuyomi".equals(source)) return "You are trapped in Tsukuyomi.";
        // Any source starting with magnet_ gets the iron sand text, which covers all three magnet
        // constants. Unknown sources fall back to the generic line.
        if (source.startsWith("magnet_")) return "You are encased in iron sand.";
        return "You cannot use jutsu right now.";
    }

    public static void spawnSilenceFizzle(Entity entity) {
        if (!(entity instanceof LivingEntity) || !(entity.field_70170_p instanceof ServerWorld)) return;
        String source = getSilenceSource(entity);
        // Only Uzumaki chain silences show the fizzle.
        if (!SOURCE_UZUMAKI_CHAINS.equals(source)
                && !SOURCE_UZUMAKI_CHAINS_RECOIL.equals(source)) return;
        // Each call emits one visual burst and one sound at the entity, so callers set the rate by
        // how often they call.
        LivingEntity living = (LivingEntity) entity;
        ServerWorld world = (ServerWorld) living.field_70170_p;
        double x = living.func_226277_ct_();
        double y = living.func_226278_cu_() + living.func_213302_cg() * 0.62F;
        double z = living.func_226281_cx_();
        JutsuVisualBurstNetwork.send(
                world, 33,
                new Vector3d(x, y, z), new Vector3d(0.0D, 1.0D, 0.0D), 1.0F, 8,
                living.func_145782_y() * 31 + living.field_70173_aa, 64.0D);
        world.func_184148_a(null, x, y, z, SoundEvents.field_232694_bB_,
                SoundCategory.PLAYERS, 0.45F, 1.35F);
    }

    @SubscribeEvent
    public static void onLivingUpdate(LivingEvent.LivingUpdateEvent event) {
        // Per-entity server update. It drops orphaned chain control, strips bosses, ends invalid
        // full stuns, removes village-protected control, and expires or enforces legacy keys. It
        // then holds the target with the full stun or, failing that, the active area anchor.
        LivingEntity living = event.getEntityLiving();
        if (living == null || living.field_70170_p == null || living.field_70170_p.field_72995_K) return;
        UzumakiChainsSealingSystem.clearOrphanedControl(living);
        // Kurama and raid beasts must not carry this system's area, full-stun or NBT control, so
        // all three are stripped on each update. A raid beast's own raid root is not touched here.
        if (living instanceof KuramaBossEntity
                || living instanceof TailedBeastRaidEntity) {
            AreaControlContributions.clearAll(living);
            finishFullStunsFor(living);
            clear(living.getPersistentData());
            return;
        }
        // Protected area contributions are dropped before the full stun and legacy state are
        // examined.
        if (AreaControlContributions.clearProtected(living)) syncClearedRootAndSilence(living);
        FullStunSession fullStun = getFullStunForTarget(living);
        if (fullStun != null && (!isFullStunSessionActive(fullStun)
                || !RinneganJutsuEntities.isSafePosition(living, fullStun.anchor))) {
            // An inactive stun or one held at an unsafe anchor ends here.
            finishFullStun(fullStun);
            fullStun = null;
        }
        CompoundNBT controlData = living.getPersistentData();
        // Runs before the snapshot, so control cleared for village protection is not enforced in
        // this same update.
        clearVillageProtectedExternalControl(living, controlData);
        // A cheap presence test first. Snapshot parsing, which throws on malformed active tags,
        // runs only for entities that carry at least one key.
        if (hasControlState(controlData)) {
            ControlSnapshot snapshot = readControlSnapshot(living);
            // Root enforcement yields to a live full stun. An expired root is removed together
            // with its anchor keys.
            if (snapshot.rooted && fullStun == null) {
                enforceRoot(living, snapshot.anchor);
            } else if (!snapshot.rooted) {
                clearRoot(snapshot.data);
            }
            // clearSilence also removes the source, caster and provenance keys.
            if (!snapshot.silenced) clearSilence(snapshot.data);
            if (readUntilTick(snapshot.data, CHAKRA_CHARGE_BLOCK_UNTIL_KEY,
                    "chakra charge block expiry") <= snapshot.gameTime) {
                clearChakraChargeBlock(snapshot.data);
            }
        }
        // A running full stun replaces all other position enforcement for this update.
        if (fullStun != null) {
            enforceFullStun(fullStun);
            return;
        }
        AreaControlContributions.Contribution active = AreaControlContributions.active(living);
        // The area anchor applies only once any legacy root has expired, the same precedence
        // canEnforceAreaAnchor uses.
        if (active != null && readUntilTick(controlData, ROOT_UNTIL_KEY,
                        "root expiry") <= gameTime(living)) {
            enforceRoot(living, active.anchor);
        }
    }

    /**
     * Ends area controls and full stuns that the target is now protected from.
     */
    public static void clearProtectedAreaControls(ServerWorld world, LivingEntity target) {
        // Acts only on a target in the given world. Area contributions and full stuns suppressed
        // for the target are ended, then StatusController and CrowSubstitutionRootSystem clear
        // their own. Only changes made in this class trigger the resync.
        if (world == null || target == null || target.field_70170_p != world) return;
        boolean changed = AreaControlContributions.clearProtected(target);
        FullStunSession stun = getFullStunForTarget(target);
        if (stun != null && JutsuControlProvenance.isSuppressed(stun.context, target)) {
            finishFullStun(stun);
            changed = true;
        }
        StatusController.clearProtectedAreaControls(target);
        CrowSubstitutionRootSystem.clearProtectedAreaControls(target);
        if (changed) {
            syncClearedRootAndSilence(target);
        }
    }

    /**
     * Clears jutsu controls whose recorded provenance is suppressed for a protected target.
     */
    public static void clearProtectedJutsuControls(LivingEntity target) {
        // Applies only to targets that PretaChakraAbsorptionSystem reports as protected. Legacy
        // root and silence, and the charge block, are each judged by their own recorded
        // provenance.
        if (target == null || !(target.field_70170_p instanceof ServerWorld)
                || !PretaChakraAbsorptionSystem.isProtected(target)) return;
        clearProtectedAreaControls((ServerWorld) target.field_70170_p, target);
        CompoundNBT data = target.getPersistentData();
        boolean changed = false;
        if (JutsuControlProvenance.isSuppressed(
                data.func_74775_l("iceeramen_control_jutsu_provenance"), target)) {
            // The non-short-circuit | makes both clears run, so the root keys and the silence keys
            // are removed together.
            changed = clearRoot(data) | clearSilence(data);
        }
        if (JutsuControlProvenance.isSuppressed(
                data.func_74775_l("iceeramen_charge_block_jutsu_provenance"), target)) {
            changed = clearChakraChargeBlock(data) || changed;
        }
        if (changed) syncClearedRootAndSilence(target);
    }

    /**
     * Each control is cleared only when its attributed caster is loaded in this world and the
     * party relations check blocks it. An unattributed control is never cleared here.
     */
    private static void clearVillageProtectedExternalControl(LivingEntity target, CompoundNBT data) {
        if (!(target.field_70170_p instanceof ServerWorld) || data == null) return;
        ServerWorld world = (ServerWorld) target.field_70170_p;
        boolean changed = false;
        if (isVillageProtectedFromAttributedCaster(target, data, SOURCE_CASTER_KEY, world)) {
            changed = clearRoot(data);
            changed = clearSilence(data) || changed;
        }
        if (isVillageProtectedFromAttributedCaster(
                target, data, CHAKRA_CHARGE_BLOCK_CASTER_KEY, world)) {
            changed = clearChakraChargeBlock(data) || changed;
        }
        if (changed && target instanceof ServerPlayerEntity) {
            syncPlayerControlStatus((ServerPlayerEntity) target);
        }
    }

    private static boolean isVillageProtectedFromAttributedCaster(LivingEntity target,
            CompoundNBT data, String casterKey, ServerWorld world) {
        // The caster is looked up by its stored UUID in this world. A caster that is not loaded
        // here cannot trigger the clear.
        if (!data.func_186855_b(casterKey)) return false;
        Entity caster = world.func_217461_a(data.func_186857_a(casterKey));
        // shouldBlockVillagePvpProtectionAndNotify runs on each check, meaning on each living
        // update of an attributed target while its caster is loaded.
        return caster != null
                && ShinobiPartyRelations.shouldBlockVillagePvpProtectionAndNotify(caster, target);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onLivingAttack(LivingAttackEvent event) {
        // Highest priority, so this runs before lower-priority handlers. Already canceled events
        // and events without a damage source are ignored.
        if (event == null || event.isCanceled() || event.getSource() == null) {
            return;
        }
        Entity trueSource = event.getSource().func_76346_g();
        Entity immediateSource = event.getSource().func_76364_f();
        // Both the true and the direct source are tested, so damage from a fully stunned entity is
        // canceled whichever way it was delivered.
        if (isFullyStunned(trueSource) || isFullyStunned(immediateSource)) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onAttackEntity(AttackEntityEvent event) {
        // A fully stunned player cannot attack an entity.
        if (event != null && isFullyStunned(event.getPlayer())) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onPlayerInteract(PlayerInteractEvent event) {
        // Interaction cancels are decided only on the server side.
        if (event == null || event.getPlayer() == null
                || event.getPlayer().field_70170_p.field_72995_K) {
            return;
        }
        if (isFullyStunned(event.getPlayer())) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onBlockBreak(BlockEvent.BreakEvent event) {
        // A fully stunned player cannot break blocks.
        if (event != null && isFullyStunned(event.getPlayer())) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onUseItem(LivingEntityUseItemEvent.Start event) {
        // A fully stunned entity cannot start using an item.
        if (event != null && isFullyStunned(event.getEntityLiving())) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onWorldTick(TickEvent.WorldTickEvent event) {
        // Runs once per server world at the end of its tick, and does nothing while no session
        // exists.
        if (event.phase != TickEvent.Phase.END || !(event.world instanceof ServerWorld)
                || FULL_STUNS_BY_TARGET.isEmpty()) {
            return;
        }
        ServerWorld world = (ServerWorld) event.world;
        List<FullStunSession> sessions = new ArrayList<>(FULL_STUNS_BY_TARGET.values());
        for (FullStunSession session : sessions) {
            // Each world pass handles only its own sessions. Inactive ones, or ones anchored at an
            // unsafe spot, end, and the rest are pinned again alongside onLivingUpdate's
            // enforcement.
            if (session.world != world) continue;
            if (!isFullStunSessionActive(session)
                    || !RinneganJutsuEntities.isSafePosition(session.target, session.anchor)) {
                finishFullStun(session);
                continue;
            }
            enforceFullStun(session);
        }
    }

    @SubscribeEvent
    public static void onLivingDeath(LivingDeathEvent event) {
        // Ends stuns in which the dead entity is either caster or target, then wipes its root,
        // silence and area state.
        if (event.getEntityLiving() == null) return;
        finishFullStunsFor(event.getEntityLiving());
        clearRootAndSilence(event.getEntityLiving());
    }

    @SubscribeEvent
    public static void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        // Same cleanup on logout, so no session keeps a reference to a departed player.
        finishFullStunsFor(event.getPlayer());
        clearRootAndSilence(event.getPlayer());
    }

    @SubscribeEvent
    public static void onPlayerChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        // A session is tied to one world, so stuns and root state do not follow the player to a
        // new dimension.
        finishFullStunsFor(event.getPlayer());
        clearRootAndSilence(event.getPlayer());
    }

    @SubscribeEvent
    public static void onPlayerClone(PlayerEvent.Clone event) {
        // Both the old and the new player object are cleaned up. They share a UUID and the session
        // map is keyed by UUID.
        finishFullStunsFor(event.getOriginal());
        finishFullStunsFor(event.getPlayer());
        clearRootAndSilence(event.getOriginal());
        clearRootAndSilence(event.getPlayer());
    }

    /**
     * Lowest priority, so this runs after the other handlers and, by default, is skipped when one
     * of them canceled the travel. Only full stuns end here.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onEntityTravelToDimension(EntityTravelToDimensionEvent event) {
        if (event != null) finishFullStunsFor(event.getEntity());
    }

    @SubscribeEvent
    public static void onWorldUnload(WorldEvent.Unload event) {
        // Area contributions for the world are dropped even when no full stun exists.
        if (event.getWorld() instanceof ServerWorld) {
            AreaControlContributions.clearWorld((ServerWorld) event.getWorld());
        }
        if (!(event.getWorld() instanceof ServerWorld) || FULL_STUNS_BY_TARGET.isEmpty()) {
            return;
        }
        ServerWorld world = (ServerWorld) event.getWorld();
        List<FullStunSession> sessions = new ArrayList<>(FULL_STUNS_BY_TARGET.values());
        for (FullStunSession session : sessions) {
            // Only sessions bound to the unloading world are finished.
            if (session.world == world) finishFullStun(session);
        }
    }

    @SubscribeEvent
    public static void onServerStopped(FMLServerStoppedEvent event) {
        // The static state spans all worlds, so it is emptied completely when the server stops and
        // no session or entity reference outlives the server.
        AreaControlContributions.clearAll();
        List<FullStunSession> sessions = new ArrayList<>(FULL_STUNS_BY_TARGET.values());
        for (FullStunSession session : sessions) {
            finishFullStun(session);
        }
        FULL_STUNS_BY_TARGET.clear();
    }

    private static void enforceRoot(LivingEntity living, Vector3d anchor) {
        // A null anchor breaks an invariant and throws. Callers pass an anchor read from a rooted
        // snapshot or from a contribution.
        if (anchor == null) {
            throw new IllegalStateException("Active combat control root requires an anchor snapshot.");
        }
        // A mounted rider is held by MountedSummonControl, and the rest of the routine is skipped.
        if (MountedSummonControl.holdRider(living)) return;
        // Shinobi NPCs get an extra per-tick reset through their navigation object, so their own
        // movement does not work against the snap.
        if (living instanceof ShinobiNpcEntity.CustomEntity) {
            ((ShinobiNpcEntity.CustomEntity) living).func_70661_as().func_75499_g();
        }
        living.func_213293_j(0.0D, 0.0D, 0.0D);
        living.field_70133_I = true;
        living.field_70143_R = 0.0F;
        // Teleports only past the 0.06-block tolerance, then repeats the zero-motion step so the
        // teleport does not carry leftover velocity.
        if (living.func_213303_ch().func_72436_e(anchor) > SNAP_DISTANCE_SQ) {
            living.func_70634_a(anchor.field_72450_a, anchor.field_72448_b, anchor.field_72449_c);
            living.func_213293_j(0.0D, 0.0D, 0.0D);
            living.field_70133_I = true;
        }
    }

    private static void enforceFullStun(FullStunSession session) {
        // Stronger than enforceRoot. Every MobEntity, not just Shinobi NPCs, gets the extra
        // resets, and the target also gets calls that enforceRoot does not make.
        if (session == null) return;
        LivingEntity target = session.target;
        // A mounted target still receives the first two calls before the mount handling returns.
        if (MountedSummonControl.holdRider(target)) {
            target.func_184597_cx();
            target.func_70031_b(false);
            return;
        }
        if (target instanceof MobEntity) {
            MobEntity mob = (MobEntity) target;
            mob.func_70661_as().func_75499_g();
            // The mob's target reference is set to null each tick while stunned.
            mob.func_70624_b(null);
        }
        target.func_184597_cx();
        target.func_70031_b(false);
        target.func_213317_d(Vector3d.field_186680_a);
        target.field_70133_I = true;
        target.field_70143_R = 0.0F;
        // Same 0.06-block teleport tolerance as the root.
        if (target.func_213303_ch().func_72436_e(session.anchor) > SNAP_DISTANCE_SQ) {
            target.func_70634_a(session.anchor.field_72450_a, session.anchor.field_72448_b,
                    session.anchor.field_72449_c);
            target.func_213317_d(Vector3d.field_186680_a);
            target.field_70133_I = true;
        }
    }

    private static FullStunSession getFullStunForTarget(Entity entity) {
        // Client-side or world-less entities never have a session.
        if (entity == null || entity.field_70170_p == null || entity.field_70170_p.field_72995_K) {
            return null;
        }
        FullStunSession session = FULL_STUNS_BY_TARGET.get(entity.func_110124_au());
        // The map is keyed by UUID, so a session is returned only when it belongs to this exact
        // entity object in its current world. A respawned or cloned entity with the same UUID gets
        // null.
        return session != null && session.target == entity
                && session.world == entity.field_70170_p
                && session.targetId.equals(entity.func_110124_au())
                ? session : null;
    }

    private static FullStunSession getActiveFullStun(Entity entity) {
        FullStunSession session = getFullStunForTarget(entity);
        return isFullStunSessionActive(session) ? session : null;
    }

    private static boolean matchesFullStunAuthority(FullStunSession session, Entity source,
            Entity target, String sourceKey) {
        // Compares the stored target object and both UUIDs, and trims the key before comparing it
        // with the stored source id.
        return session != null && source != null && target != null && sourceKey != null
                && session.target == target
                && session.sourceId.equals(source.func_110124_au())
                && session.targetId.equals(target.func_110124_au())
                && session.sourceKey.equals(sourceKey.trim());
    }

    private static boolean isFullStunSessionActive(FullStunSession session) {
        // Re-evaluated on each query and tick. The expiry check is strict, so a 20-tick stun
        // applied at tick 100 is active through tick 119 and ends at 120. Protection changes end
        // the stun, because the external checks run here too, unless it is an established
        // Tsukuyomi.
        return session != null && !session.finished && session.world != null
                && session.source != null && session.target != null
                && !session.source.field_70128_L && !session.target.field_70128_L
                && session.source.func_70089_S() && session.target.func_70089_S()
                && !session.source.func_175149_v() && !session.target.func_175149_v()
                && session.source.field_70170_p == session.world
                && session.target.field_70170_p == session.world
                && session.sourceId.equals(session.source.func_110124_au())
                && session.targetId.equals(session.target.func_110124_au())
                && session.expiresAt > session.world.func_82737_E()
                && !JutsuControlProvenance.isSuppressed(session.context, session.target)
                && (isEstablishedTsukuyomiStun(session)
                        || canMaintainExternalControlFrom(session.source, session.target));
    }

    private static boolean isEstablishedTsukuyomiStun(FullStunSession session) {
        // Needs both the literal tsukuyomi source id and the target still trapped in the field.
        return session != null && "tsukuyomi".equals(session.sourceKey)
                && TsukuyomiFieldSystem.isTrapped(session.target);
    }

    private static int remainingFullStunTicks(Entity entity) {
        FullStunSession session = getActiveFullStun(entity);
        // 0 when there is no active session. remainingTicks throws if the count exceeds int range.
        return session == null ? 0 : remainingTicks(
                session.expiresAt, session.world.func_82737_E(), "full stun expiry");
    }

    private static void finishFullStunsFor(Entity entity) {
        // Ends every session in which the entity is either caster or target, matched by UUID.
        if (entity == null || FULL_STUNS_BY_TARGET.isEmpty()) return;
        UUID entityId = entity.func_110124_au();
        List<FullStunSession> sessions = new ArrayList<>(FULL_STUNS_BY_TARGET.values());
        for (FullStunSession session : sessions) {
            if (session.sourceId.equals(entityId) || session.targetId.equals(entityId)) {
                finishFullStun(session);
            }
        }
    }

    private static void finishFullStun(FullStunSession session) {
        // Idempotent through the finished flag. The map entry is removed only if it still points
        // at this session, so finishing an old session cannot evict a newer one for the same
        // target.
        if (session == null || session.finished) return;
        session.finished = true;
        if (FULL_STUNS_BY_TARGET.get(session.targetId) == session) {
            FULL_STUNS_BY_TARGET.remove(session.targetId);
        }
        if (session.target instanceof ServerPlayerEntity) {
            syncPlayerControlStatus((ServerPlayerEntity) session.target);
        }
    }

    public static void syncKingOfHellControl(ServerPlayerEntity player) {
        // Public wrapper around the status sync.
        syncPlayerControlStatus(player);
    }

    /**
     * Ends the player's full stun and clears root and silence for a King of Hell revival.
     */
    static void clearForKingOfHellRevival(ServerPlayerEntity player) {
        // Activity is not required, so a stale but unfinished session is finished too before root
        // and silence are wiped.
        FullStunSession session = getFullStunForTarget(player);
        if (session != null) finishFullStun(session);
        clearRootAndSilence(player);
    }

    public static void syncPlayerControlStatus(ServerPlayerEntity player) {
        // Client-side players are skipped.
        if (player == null || player.field_70170_p == null || player.field_70170_p.field_72995_K) {
            return;
        }
        ControlSnapshot legacy = readControlSnapshot(player);
        // Sends the largest remaining duration across area, legacy, full stun and Naraka control
        // as two values, rooted ticks and silenced ticks. Example: area 40, root 10, silence 70,
        // full stun 0 gives rooted 40 and silenced 70.
        int rootedTicks = legacy.rooted ? remainingTicks(
                legacy.rootUntil, legacy.gameTime, ROOT_UNTIL_KEY) : 0;
        int silencedTicks = legacy.silenced ? remainingTicks(
                legacy.silenceUntil, legacy.gameTime, SILENCE_UNTIL_KEY) : 0;
        int fullStunTicks = Math.max(remainingFullStunTicks(player),
                NarakaPathJutsu.controlTicks(player));
        AreaControlContributions.Contribution area = AreaControlContributions.active(player);
        int areaTicks = area == null ? 0 : remainingTicks(
                area.until, gameTime(player), "area control expiry");
        CombatControlNetwork.sendStatus(player,
                Math.max(areaTicks, Math.max(rootedTicks, fullStunTicks)),
                Math.max(areaTicks, Math.max(silencedTicks, fullStunTicks)));
    }

    private static Vector3d readRequiredAnchor(CompoundNBT data) {
        // Throws unless the marker is a byte tag set to true and all three coordinates are finite
        // numbers.
        if (!data.func_150297_b(HAS_ANCHOR_KEY, TAG_BYTE)
                || !data.func_74767_n(HAS_ANCHOR_KEY)) {
            throw new IllegalStateException("Active combat control root requires an explicit anchor marker.");
        }
        return new Vector3d(
                readRequiredDouble(data, ANCHOR_X_KEY, "combat control anchor x"),
                readRequiredDouble(data, ANCHOR_Y_KEY, "combat control anchor y"),
                readRequiredDouble(data, ANCHOR_Z_KEY, "combat control anchor z"));
    }

    private static boolean clearRoot(CompoundNBT data) {
        // Returns whether any key was present. Callers OR the results to decide whether a client
        // resync is needed.
        boolean changed = removeIfPresent(data, ROOT_UNTIL_KEY);
        changed |= removeIfPresent(data, ANCHOR_X_KEY);
        changed |= removeIfPresent(data, ANCHOR_Y_KEY);
        changed |= removeIfPresent(data, ANCHOR_Z_KEY);
        changed |= removeIfPresent(data, HAS_ANCHOR_KEY);
        return changed;
    }

    private static boolean clearSilence(CompoundNBT data) {
        boolean changed = removeIfPresent(data, SILENCE_UNTIL_KEY);
        // The provenance tag is removed without affecting the returned flag.
        data.func_82580_o("iceeramen_control_jutsu_provenance");
        changed |= removeIfPresent(data, SOURCE_KEY);
        changed |= removeIfPresent(data, SOURCE_CASTER_KEY);
        return changed;
    }

    private static void syncClearedRootAndSilence(Entity entity) {
        // Only players have client timers to resync.
        if (entity instanceof ServerPlayerEntity) {
            syncPlayerControlStatus((ServerPlayerEntity) entity);
        }
    }

    /**
     * Clears the chakra charge block only when it came from the given caster and source.
     */
    public static boolean clearChakraChargeBlockFrom(Entity entity, UUID expectedCasterId,
            String sourceKey) {
        // Unlike the source-only overload, this also requires the legacy block to be unexpired and
        // a stored caster UUID to match.
        if (entity == null || expectedCasterId == null) return false;
        CompoundNBT data = entity.getPersistentData();
        String requiredSource = requireSource(
                sourceKey, "Exact chakra charge block cleanup source");
        boolean areaChanged = AreaControlContributions.clearCharge(
                entity, expectedCasterId, requiredSource, true);
        if (JutsuEffectContext.isArea()) {
            return areaChanged;
        }
        long until = readUntilTick(data, CHAKRA_CHARGE_BLOCK_UNTIL_KEY,
                "chakra charge block expiry");
        if (until > gameTime(entity)
                && data.func_186855_b(CHAKRA_CHARGE_BLOCK_CASTER_KEY)
                && expectedCasterId.equals(data.func_186857_a(CHAKRA_CHARGE_BLOCK_CASTER_KEY))
                && data.func_150297_b(CHAKRA_CHARGE_BLOCK_SOURCE_KEY, TAG_STRING)
                && requiredSource.equals(data.func_74779_i(CHAKRA_CHARGE_BLOCK_SOURCE_KEY))) {
            clearChakraChargeBlock(data);
            return true;
        }
        return areaChanged;
    }

    private static boolean clear(CompoundNBT data) {
        // Each clear runs before its result is ORed in, so all three always execute.
        boolean changed = clearRoot(data);
        changed = clearSilence(data) || changed;
        return clearChakraChargeBlock(data) || changed;
    }

    private static boolean clearChakraChargeBlock(CompoundNBT data) {
        boolean changed = removeIfPresent(data, CHAKRA_CHARGE_BLOCK_UNTIL_KEY);
        data.func_82580_o("iceeramen_charge_block_jutsu_provenance");
        changed |= removeIfPresent(data, CHAKRA_CHARGE_BLOCK_SOURCE_KEY);
        changed |= removeIfPresent(data, CHAKRA_CHARGE_BLOCK_CASTER_KEY);
        return changed;
    }

    private static boolean hasExactCasterAttribution(CompoundNBT data, String casterKey,
            Entity source) {
        // A null source matches only an absent caster key, so unattributed controls form their own
        // authority.
        if (source == null) return !data.func_186855_b(casterKey);
        return data.func_186855_b(casterKey) && source.func_110124_au()
                .equals(data.func_186857_a(casterKey));
    }

    private static void writeOptionalCasterAttribution(CompoundNBT data, String casterKey,
            Entity source) {
        // A null source removes any earlier caster UUID instead of leaving a stale one behind.
        if (source == null) data.func_82580_o(casterKey);
        else data.func_186854_a(casterKey, source.func_110124_au());
    }

    private static long gameTime(Entity entity) {
        // A world-less entity reads tick 0, so every stored expiry counts as in the future or as
        // zero.
        return entity.field_70170_p == null ? 0L : entity.field_70170_p.func_82737_E();
    }

    private static int remainingTicks(long until, long now, String key) {
        // Example: until 1200 and now 1150 give 50. An expired control gives 0. More than
        // Integer.MAX_VALUE throws with the label.
        long remaining = until - now;
        if (remaining <= 0L) return 0;
        if (remaining > Integer.MAX_VALUE) {
            throw new IllegalStateException(key + " remaining ticks exceed packet integer range: "
                    + remaining + ".");
        }
        return (int) remaining;
    }

    /**
     * Channels are interrupted only when neither root nor silence was active before this
     * application.
     */
    static boolean shouldInterruptOnApply(long rootUntil, long silenceUntil,
            long gameTime) {
        // Negative inputs throw. Equality counts as expired, so rootUntil equal to gameTime means
        // the root ended on this tick.
        if (rootUntil < 0L || silenceUntil < 0L || gameTime < 0L) {
            throw new IllegalArgumentException(
                    "Combat control transition ticks must be non-negative.");
        }
        return rootUntil <= gameTime && silenceUntil <= gameTime;
    }

    private static ControlSnapshot readControlSnapshot(Entity entity) {
        // Anchor and source are parsed only for the active parts, so expired control with broken
        // tags does not throw here. An active part missing its anchor or source throws
        // IllegalStateException.
        CompoundNBT data = entity.getPersistentData();
        long now = gameTime(entity);
        long rootUntil = readUntilTick(data, ROOT_UNTIL_KEY, "root expiry");
        long silenceUntil = readUntilTick(data, SILENCE_UNTIL_KEY, "silence expiry");
        boolean rooted = rootUntil > now;
        boolean silenced = silenceUntil > now;
        Vector3d anchor = rooted ? readRequiredAnchor(data) : null;
        String source = silenced ? readRequiredSource(data) : "";
        return new ControlSnapshot(data, now, rootUntil, silenceUntil,
                rooted, silenced, anchor, source);
    }

    private static boolean hasControlState(CompoundNBT data) {
        // True if any key of this system is present, expired or not, so leftovers are cleaned up
        // on the next update.
        return data.func_74764_b(ROOT_UNTIL_KEY) || data.func_74764_b(SILENCE_UNTIL_KEY)
                || data.func_74764_b(ANCHOR_X_KEY) || data.func_74764_b(ANCHOR_Y_KEY)
                || data.func_74764_b(ANCHOR_Z_KEY) || data.func_74764_b(HAS_ANCHOR_KEY)
                || data.func_74764_b(SOURCE_KEY)
                || data.func_74764_b(SOURCE_CASTER_KEY)
                || data.func_74764_b(CHAKRA_CHARGE_BLOCK_UNTIL_KEY)
                || data.func_74764_b(CHAKRA_CHARGE_BLOCK_SOURCE_KEY)
                || data.func_74764_b(CHAKRA_CHARGE_BLOCK_CASTER_KEY);
    }

    private static String readActiveSource(CompoundNBT data, Entity entity) {
        // Returns an empty string when both expiries have passed or the source is not a string
        // tag. Unlike readRequiredSource, it never throws on a missing source.
        long rootUntil = readUntilTick(data, ROOT_UNTIL_KEY, "root expiry");
        long silenceUntil = readUntilTick(data, SILENCE_UNTIL_KEY, "silence expiry");
        if (Math.max(rootUntil, silenceUntil) > gameTime(entity) && data.func_150297_b(SOURCE_KEY, TAG_STRING)) {
            return data.func_74779_i(SOURCE_KEY);
        }
        return "";
    }

    private static long readUntilTick(CompoundNBT data, String key, String label) {
        // Treat a wholly absent tag as tick zero. Every present tag still goes through the
        // numeric and integer checks below.
        if (!data.func_74764_b(key)) return 0L;
        if (!data.func_150297_b(key, TAG_ANY_NUMERIC)) {
            throw new IllegalStateException(label + " must be numeric.");
        }
        double value = data.func_74769_h(key);
        // Validates through the double view, so fractional, negative, infinite or NaN values are
        // rejected, then returns the long view. Example: 1200.0 passes, while 1200.5 and -1 throw.
        if (!Double.isFinite(value) || value < 0.0D || Math.floor(value) != value
                || value > (double) Long.MAX_VALUE) {
            throw new IllegalStateException(label + " must be a non-negative whole tick in long range: "
                    + value + ".");
        }
        return data.func_74763_f(key);
    }

    private static String readRequiredSource(CompoundNBT data) {
        // Throws instead of returning empty, because an active silence with no source would break
        // the ownership checks.
        if (!data.func_150297_b(SOURCE_KEY, TAG_STRING)) {
            throw new IllegalStateException("Active combat control silence requires an explicit source id.");
        }
        String source = data.func_74779_i(SOURCE_KEY);
        if (source.trim().isEmpty()) {
            throw new IllegalStateException("Active combat control silence source id cannot be empty.");
        }
        return source;
    }

    private static String requireSource(String source, String label) {
        // Returns the trimmed id, so stored and compared ids carry no surrounding whitespace.
        if (source == null || source.trim().isEmpty()) {
            throw new IllegalArgumentException(label + " requires a non-empty source id.");
        }
        return source.trim();
    }

    private static Vector3d requireFiniteAnchor(Vector3d anchor, String label) {
        // Null or non-finite coordinates throw IllegalArgumentException before they can reach the
        // NBT or a teleport.
        if (anchor == null) {
            throw new IllegalArgumentException(label + " cannot be null.");
        }
        if (!Double.isFinite(anchor.field_72450_a)
                || !Double.isFinite(anchor.field_72448_b)
                || !Double.isFinite(anchor.field_72449_c)) {
            throw new IllegalArgumentException(label + " must contain finite coordinates.");
        }
        return anchor;
    }

    private static double readRequiredDouble(CompoundNBT data, String key, String label) {
        // Unlike readUntilTick, a missing key throws here rather than reading as 0.
        if (!data.func_150297_b(key, TAG_ANY_NUMERIC)) {
            throw new IllegalStateException(label + " must be numeric.");
        }
        double value = data.func_74769_h(key);
        if (!Double.isFinite(value)) {
            throw new IllegalStateException(label + " must be finite.");
        }
        return value;
    }

    private static boolean removeIfPresent(CompoundNBT data, String key) {
        // Tolerates a null compound, in which case nothing is removed.
        if (data != null && data.func_74764_b(key)) {
            data.func_82580_o(key);
            return true;
        }
        return false;
    }

    /**
     * Holds both live entity references and their UUIDs. isFullStunSessionActive compares them, so
     * a swapped entity instance invalidates the session. Only the anchor, the expiry and the
     * finished flag change after creation.
     */
    private static final class FullStunSession {
        private final LivingEntity source;
        private final LivingEntity target;
        private final UUID sourceId;
        private final UUID targetId;
        private final ServerWorld world;
        private Vector3d anchor;
        private final String sourceKey;
        private long expiresAt;
        private boolean finished;
        /**
         * Effect context captured at creation, used for provenance suppression and for
         * area-matched cleanup.
         */
        private final JutsuEffectContext.Context context;

        private FullStunSession(LivingEntity source, LivingEntity target, ServerWorld world,
                Vector3d anchor, String sourceKey, long expiresAt) {
            this.source = source;
            this.target = target;
            this.sourceId = source.func_110124_au();
            this.targetId = target.func_110124_au();
            this.world = world;
            this.anchor = anchor;
            this.sourceKey = sourceKey;
            this.expiresAt = expiresAt;
            this.context = JutsuEffectContext.current();
        }
    }

    /**
     * Read of the legacy NBT at one game time. The anchor is null unless rooted, and the source is
     * empty unless silenced.
     */
    private static final class ControlSnapshot {
        private final CompoundNBT data;
        private final long gameTime;
        private final long rootUntil;
        private final long silenceUntil;
        private final boolean rooted;
        private final boolean silenced;
        private final Vector3d anchor;
        private final String source;

        private ControlSnapshot(CompoundNBT data, long gameTime, long rootUntil,
                long silenceUntil, boolean rooted, boolean silenced, Vector3d anchor, String source) {
            this.data = data;
            this.gameTime = gameTime;
            this.rootUntil = rootUntil;
            this.silenceUntil = silenceUntil;
            this.rooted = rooted;
            this.silenced = silenced;
            this.anchor = anchor;
            this.source = source;
        }
    }
}

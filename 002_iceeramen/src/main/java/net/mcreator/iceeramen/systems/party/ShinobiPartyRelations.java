/*
 * Decides whether damage or a hostile interaction should be blocked. The tailed-beast hunt and
 * Chunin exam decisions are checked first: a negative result means no opinion, 0 blocks, and any
 * other value allows. Otherwise each side is traced back to a responsible ServerPlayerEntity
 * through owner getters found by reflection. Arena, village-protection and party rules are then
 * applied. DamageSource variants try the true source, then the immediate source, then the entity
 * from ShinobiDamageFeedbackAttribution. Entity variants use only the given entity. Getter lists
 * are cached per class, and owner chains are followed to at most depth 4.
 */
package net.mcreator.iceeramen.systems.party;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.UUID;

import javax.annotation.Nullable;

import net.mcreator.iceeramen.entity.ShadowCloneEntity;
import net.mcreator.iceeramen.entity.ShinobiNpcEntity;
import net.mcreator.iceeramen.systems.exams.LoreChuninEventService;
import net.mcreator.iceeramen.systems.exams.LoreChuninExamCombatPolicy;
import net.mcreator.iceeramen.systems.missions.ShinobiPvpArenaSystem;
import net.mcreator.iceeramen.systems.progression.ShinobiDamageFeedbackAttribution;
import net.mcreator.iceeramen.systems.tailedbeasthunt.TailedBeastHuntArena;
import net.minecraft.entity.Entity;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.util.DamageSource;
import net.minecraft.world.server.ServerWorld;

/** Resolves party-friendly-fire eligibility from same-world player-owned attacks. */
public final class ShinobiPartyRelations {
    /**
     * Candidate no-argument getters for an owner entity. They are tried in this order, and the
     * first to return a non-null Entity decides the owner.
     */
    private static final String[] OWNER_ENTITY_METHOD_NAMES = {
            "getOwner", "getOwnerEntity", "getOwnerLiving", "getOwnerPlayer", "getShooter", "func_234616_v_"};

    /**
     * Candidate no-argument getters for an owner UUID. They are tried in this order, and the first
     * non-null UUID wins.
     */
    private static final String[] OWNER_UUID_METHOD_NAMES = {
            "getOwnerUUID", "getOwnerUuid", "getCrowOwnerUUID", "getWoodCloneOwnerUUID",
            "getOwnerUniqueId", "getOwnerId", "getJutsuOwnerUuid", "getFieldOwnerId",
            "getShooterUUID", "getCasterUUID"};

    /**
     * Per-class cache of the names above that resolve on that class, so each entity class is
     * scanned by reflection once rather than on every hit.
     */
    private static final ClassValue<Method[]> OWNER_ENTITY_METHODS = new ClassValue<Method[]>() {
        @Override
        protected Method[] computeValue(Class<?> entityClass) {
            return resolveMethods(entityClass, OWNER_ENTITY_METHOD_NAMES);
        }
    };

    private static final ClassValue<Method[]> OWNER_UUID_METHODS = new ClassValue<Method[]>() {
        @Override
        protected Method[] computeValue(Class<?> entityClass) {
            return resolveMethods(entityClass, OWNER_UUID_METHOD_NAMES);
        }
    };

    private ShinobiPartyRelations() {
    }

    public static boolean shouldBlockHostilePlayerInteraction(@Nullable DamageSource source, @Nullable LivingEntity target) {
        return shouldBlockHostilePlayerInteraction(source, target, false);
    }

    public static boolean shouldBlockVillagePvpProtection(@Nullable DamageSource source, @Nullable LivingEntity target) {
        return shouldBlockVillagePvpProtection(source, target, false);
    }

    public static boolean shouldBlockVillagePvpProtectionAndNotify(@Nullable DamageSource source, @Nullable LivingEntity target) {
        return shouldBlockVillagePvpProtection(source, target, true);
    }

    /**
     * Village-only check. The resolved attacker and victim, either of which may be null, go
     * straight to VillagePvpProtectionService without the self, arena or party checks.
     */
    private static boolean shouldBlockVillagePvpProtection(
            @Nullable DamageSource source, @Nullable LivingEntity target, boolean notify) {
        // Hunt and exam decisions override every later rule.
        int hunt = TailedBeastHuntArena.combatDecision(source, target);
        if (hunt >= 0) return hunt == 0;
        int exam = LoreChuninExamCombatPolicy.decision(source, target);
        if (exam >= 0) return exam == 0;
        // Anything whose target is not in a ServerWorld, or whose true or immediate source is a
        // PvE NPC or owned by one, is never blocked here.
        if (source == null
                || target == null
                || !(target.field_70170_p instanceof ServerWorld world)
                || isPveCombatNpcDamage(source, world)) {
            return false;
        }
        ServerPlayerEntity attacker = resolveResponsiblePlayer(source.func_76346_g(), world);
        if (attacker == null) attacker = resolveResponsiblePlayer(source.func_76364_f(), world);
        if (attacker == null) {
            // Fallback when neither damage source resolves to a player. An attributed PvE NPC ends
            // the check as not blocked.
            Entity attributed = ShinobiDamageFeedbackAttribution.getCurrentResponsibleSource();
            if (isPveCombatNpcSource(attributed, world)) return false;
            attacker = resolveResponsiblePlayer(attributed, world);
        }
        // The target is resolved through ownership too, so an entity owned by a player is
        // protected as that player.
        ServerPlayerEntity victim = resolveResponsiblePlayer(target, world);
        return notify
                ? VillagePvpProtectionService.shouldBlockAndNotify(attacker, victim)
                : VillagePvpProtectionService.shouldBlock(attacker, victim);
    }

    public static boolean shouldBlockHostilePlayerInteractionAndNotify(
            @Nullable DamageSource source, @Nullable LivingEntity target) {
        return shouldBlockHostilePlayerInteraction(source, target, true);
    }

    /** Player-versus-player damage gate; village protection is always checked with notification. */
    public static boolean shouldBlockPlayerDamageAndNotify(
            @Nullable DamageSource source, @Nullable LivingEntity target) {
        int hunt = TailedBeastHuntArena.combatDecision(source, target);
        if (hunt >= 0) return hunt == 0;
        int exam = LoreChuninExamCombatPolicy.decision(source, target);
        if (exam >= 0) return exam == 0;
        // Unlike the hostile-interaction path, only a target that is itself a ServerPlayerEntity
        // can be protected.
        if (source == null
                || !(target instanceof ServerPlayerEntity)
                || !(target.field_70170_p instanceof ServerWorld world)
                || isPveCombatNpcDamage(source, world)) {
            return false;
        }
        ServerPlayerEntity attacker = resolveResponsiblePlayer(source.func_76346_g(), world);
        if (attacker == null) attacker = resolveResponsiblePlayer(source.func_76364_f(), world);
        if (attacker == null) {
            Entity attributed = ShinobiDamageFeedbackAttribution.getCurrentResponsibleSource();
            if (isPveCombatNpcSource(attributed, world)) return false;
            attacker = resolveResponsiblePlayer(attributed, world);
        }
        ServerPlayerEntity victim = (ServerPlayerEntity) target;
        // Self-damage and damage with no responsible player are never blocked.
        if (attacker == null || attacker == victim) return false;
        // Village protection is checked before the arena-opponent exemption here, unlike
        // shouldBlockPlayers. So arena opponents whose village protection blocks are still blocked
        // on this path.
        if (ShinobiPvpArenaSystem.shouldBlockInteraction(attacker, victim)) return true;
        if (VillagePvpProtectionService.shouldBlockAndNotify(attacker, victim)) return true;
        if (ShinobiPvpArenaSystem.areOpponents(attacker, victim)) return false;
        return ShinobiPartyManager.areInSameParty(attacker, victim);
    }

    /**
     * General hostile check for damage sources. It resolves the attacker the same way as the
     * village check, then delegates the player rules to shouldBlockPlayers.
     */
    private static boolean shouldBlockHostilePlayerInteraction(
            @Nullable DamageSource source, @Nullable LivingEntity target, boolean notifyVillageProtection) {
        int hunt = TailedBeastHuntArena.combatDecision(source, target);
        if (hunt >= 0) return hunt == 0;
        int exam = LoreChuninExamCombatPolicy.decision(source, target);
        if (exam >= 0) return exam == 0;
        if (source == null || target == null || !(target.field_70170_p instanceof ServerWorld world)) {
            return false;
        }
        // Damage coming from a PvE combat NPC never counts as player-versus-player.
        if (isPveCombatNpcDamage(source, world)) {
            return false;
        }
        ServerPlayerEntity attacker = resolveResponsiblePlayer(source.func_76346_g(), world);
        if (attacker == null) {
            attacker = resolveResponsiblePlayer(source.func_76364_f(), world);
        }
        if (attacker == null) {
            Entity attributedSource = ShinobiDamageFeedbackAttribution.getCurrentResponsibleSource();
            // Without a direct source, fall back to the currently attributed responsible entity.
            if (isPveCombatNpcSource(attributedSource, world)) {
                return false;
            }
            attacker = resolveResponsiblePlayer(attributedSource, world);
        }
        // The comparison uses the raw target before ownership resolution. A player hit by their
        // own owned entity is still caught later, by the attacker == victim test in
        // shouldBlockPlayers.
        if (attacker == null || attacker == target) {
            return false;
        }
        // The victim is null when the target is not a player and has no player owner;
        // shouldBlockPlayers then returns false after its event checks.
        ServerPlayerEntity victim = resolveResponsiblePlayer(target, world);
        return shouldBlockPlayers(attacker, victim, notifyVillageProtection);
    }

    /** Uses only the given entity for attribution. */
    public static boolean shouldBlockHostilePlayerInteraction(@Nullable Entity source, @Nullable LivingEntity target) {
        return shouldBlockHostilePlayerInteraction(source, target, false);
    }

    public static boolean shouldBlockVillagePvpProtection(@Nullable Entity source, @Nullable LivingEntity target) {
        return shouldBlockVillagePvpProtection(source, target, false);
    }

    public static boolean shouldBlockVillagePvpProtectionAndNotify(@Nullable Entity source, @Nullable LivingEntity target) {
        return shouldBlockVillagePvpProtection(source, target, true);
    }

    /**
     * Entity variant of the village check. Only the given entity is used for attribution, with no
     * fallback.
     */
    private static boolean shouldBlockVillagePvpProtection(
            @Nullable Entity source, @Nullable LivingEntity target, boolean notify) {
        int hunt = TailedBeastHuntArena.combatDecision(source, target);
        if (hunt >= 0) return hunt == 0;
        int exam = LoreChuninExamCombatPolicy.decision(source, target);
        if (exam >= 0) return exam == 0;
        if (source == null
                || target == null
                || !(target.field_70170_p instanceof ServerWorld world)
                || isPveCombatNpcSource(source, world)) {
            return false;
        }
        ServerPlayerEntity attacker = resolveResponsiblePlayer(source, world);
        ServerPlayerEntity victim = resolveResponsiblePlayer(target, world);
        return notify
                ? VillagePvpProtectionService.shouldBlockAndNotify(attacker, victim)
                : VillagePvpProtectionService.shouldBlock(attacker, victim);
    }

    public static boolean shouldBlockHostilePlayerInteractionAndNotify(
            @Nullable Entity source, @Nullable LivingEntity target) {
        return shouldBlockHostilePlayerInteraction(source, target, true);
    }

    /**
     * Entity variant of the hostile check. The self check happens after both sides resolve, inside
     * shouldBlockPlayers.
     */
    private static boolean shouldBlockHostilePlayerInteraction(
            @Nullable Entity source, @Nullable LivingEntity target, boolean notifyVillageProtection) {
        int hunt = TailedBeastHuntArena.combatDecision(source, target);
        if (hunt >= 0) return hunt == 0;
        int exam = LoreChuninExamCombatPolicy.decision(source, target);
        if (exam >= 0) return exam == 0;
        if (source == null || target == null || !(target.field_70170_p instanceof ServerWorld world)) {
            return false;
        }
        if (isPveCombatNpcSource(source, world)) {
            return false;
        }
        ServerPlayerEntity attacker = resolveResponsiblePlayer(source, world);
        ServerPlayerEntity victim = resolveResponsiblePlayer(target, world);
        return shouldBlockPlayers(attacker, victim, notifyVillageProtection);
    }

    /**
     * Order of player rules: event decisions, arena block, arena-opponent exemption, village
     * protection, then the party. The first rule that decides returns.
     */
    private static boolean shouldBlockPlayers(
            @Nullable ServerPlayerEntity attacker,
            @Nullable ServerPlayerEntity victim,
            boolean notifyVillageProtection) {
        // The hunt decision runs again with the resolved players, since callers may have passed
        // owned entities rather than players.
        int hunt = TailedBeastHuntArena.combatDecision(attacker, victim);
        if (hunt >= 0) return hunt == 0;
        // This uses LoreChuninEventService rather than the exam policy used on the raw entities.
        int exam = LoreChuninEventService.combatDecision(attacker, victim);
        if (exam >= 0) return exam == 0;
        if (attacker == null || victim == null || attacker == victim) {
            return false;
        }
        if (ShinobiPvpArenaSystem.shouldBlockInteraction(attacker, victim)) {
            return true;
        }
        if (ShinobiPvpArenaSystem.areOpponents(attacker, victim)) {
            return false;
        }
        // Only this step differs between the notify and silent callers.
        boolean villageBlocked = notifyVillageProtection
                ? VillagePvpProtectionService.shouldBlockAndNotify(attacker, victim)
                : VillagePvpProtectionService.shouldBlock(attacker, victim);
        if (villageBlocked) {
            return true;
        }
        return ShinobiPartyManager.areInSameParty(attacker, victim);
    }

    /**
     * True only when two distinct entities in the same ServerWorld resolve to players in one
     * party. Event decisions come first, and a PvE NPC on either side gives false.
     */
    public static boolean areSameWorldResponsiblePlayersInSameParty(
            @Nullable Entity first, @Nullable Entity second) {
        int hunt = TailedBeastHuntArena.combatDecision(first, second);
        if (hunt >= 0) return hunt == 0;
        int exam = LoreChuninExamCombatPolicy.decision(first, second);
        if (exam >= 0) return exam == 0;
        if (first == null || second == null || first == second
                || first.field_70170_p == null || first.field_70170_p != second.field_70170_p
                || !(first.field_70170_p instanceof ServerWorld world)) {
            return false;
        }
        if (isPveCombatNpcSource(first, world) || isPveCombatNpcSource(second, world)) return false;
        // Either resolved player may be null here; areInSameParty receives them as they are.
        return ShinobiPartyManager.areInSameParty(
                resolveResponsiblePlayer(first, world), resolveResponsiblePlayer(second, world));
    }

    /** True when the true or immediate damage source resolves to a PvE combat NPC. */
    public static boolean isPveCombatNpcDamage(@Nullable DamageSource source, ServerWorld world) {
        return source != null
                && (isPveCombatNpcSource(source.func_76346_g(), world)
                || isPveCombatNpcSource(source.func_76364_f(), world));
    }

    /** True for ShinobiNpc entities and what they own, excluding shadow clones. */
    public static boolean isPveCombatNpcSource(@Nullable Entity entity, ServerWorld world) {
        return isPveCombatNpcSource(entity, world, 0);
    }

    @Nullable
    public static ServerPlayerEntity resolveResponsiblePlayer(@Nullable Entity entity, ServerWorld world) {
        return resolveResponsiblePlayer(entity, world, 0);
    }

    /**
     * Recursion: a player returns itself. Otherwise the owner entity is followed, then the owner
     * UUID is mapped to a ServerPlayerEntity through the world's server. Depth runs 0 to 4, so at
     * most five entities of a chain are examined; a sixth returns null.
     */
    @Nullable
    private static ServerPlayerEntity resolveResponsiblePlayer(@Nullable Entity entity, ServerWorld world, int depth) {
        if (entity == null || world == null || depth > 4) {
            return null;
        }
        if (entity instanceof ServerPlayerEntity player) {
            return player;
        }
        Entity ownerEntity = resolveOwnerEntity(entity);
        // The != check stops an entity that reports itself as its owner from recursing on itself.
        if (ownerEntity != null && ownerEntity != entity) {
            ServerPlayerEntity player = resolveResponsiblePlayer(ownerEntity, world, depth + 1);
            if (player != null) return player;
        }
        UUID owner = resolveOwnerUuid(entity);
        return owner == null ? null : world.func_73046_m().func_184103_al().func_177451_a(owner);
    }

    /** Resolves a player UUID through owner entities and owner UUIDs. */
    @Nullable
    public static UUID resolveResponsiblePlayerId(@Nullable Entity entity, ServerWorld world) {
        return resolveResponsiblePlayerId(entity, world, 0);
    }

    /**
     * Unlike resolveResponsiblePlayer, this follows an owner UUID to its loaded entity and
     * recurses. If the owner is not loaded, its UUID is returned even though it may not be a
     * player. A loaded owner that resolves to nothing gives null, not its UUID.
     */
    @Nullable
    private static UUID resolveResponsiblePlayerId(@Nullable Entity entity, ServerWorld world, int depth) {
        if (entity == null || world == null || depth > 4) return null;
        if (entity instanceof ServerPlayerEntity) return entity.func_110124_au();
        Entity ownerEntity = resolveOwnerEntity(entity);
        if (ownerEntity != null && ownerEntity != entity) {
            UUID resolved = resolveResponsiblePlayerId(ownerEntity, world, depth + 1);
            if (resolved != null) return resolved;
        }
        UUID ownerId = resolveOwnerUuid(entity);
        // An entity that lists its own UUID as owner resolves to nothing.
        if (ownerId == null || ownerId.equals(entity.func_110124_au())) return null;
        Entity loadedOwner = world.func_217461_a(ownerId);
        if (loadedOwner != null && loadedOwner != entity) {
            return resolveResponsiblePlayerId(loadedOwner, world, depth + 1);
        }
        // The owner is not loaded; keep its UUID.
        return ownerId;
    }

    /** Resolves the living entity responsible for the given entity, following owners while loaded. */
    @Nullable
    public static LivingEntity resolveResponsibleLivingEntity(@Nullable Entity entity, ServerWorld world) {
        return resolveResponsibleLivingEntity(entity, world, 0);
    }

    /**
     * Returns the first LivingEntity in the chain, which may be an NPC rather than a player. The
     * entity itself is returned when it is living.
     */
    private static @Nullable LivingEntity resolveResponsibleLivingEntity(
            @Nullable Entity entity, ServerWorld world, int depth) {
        if (entity == null || world == null || depth > 4) return null;
        if (entity instanceof LivingEntity living) return living;
        Entity ownerEntity = resolveOwnerEntity(entity);
        if (ownerEntity != null && ownerEntity != entity) {
            LivingEntity owner = resolveResponsibleLivingEntity(ownerEntity, world, depth + 1);
            if (owner != null) return owner;
        }
        UUID ownerId = resolveOwnerUuid(entity);
        if (ownerId == null) return null;
        Entity owner = world.func_217461_a(ownerId);
        // A null lookup result falls through to the null check at the start of the recursive call.
        return owner == entity ? null : resolveResponsibleLivingEntity(owner, world, depth + 1);
    }

    /**
     * Players and shadow clones end the search before their owners are checked. So a shadow clone
     * owned by a ShinobiNpc is not a PvE source, while a projectile owned by one is.
     */
    private static boolean isPveCombatNpcSource(@Nullable Entity entity, ServerWorld world, int depth) {
        if (entity == null || world == null || depth > 4) {
            return false;
        }
        if (isPveCombatNpc(entity)) {
            return true;
        }
        if (entity instanceof ServerPlayerEntity || entity instanceof ShadowCloneEntity) {
            return false;
        }
        Entity ownerEntity = resolveOwnerEntity(entity);
        if (ownerEntity != null && ownerEntity != entity && isPveCombatNpcSource(ownerEntity, world, depth + 1)) {
            return true;
        }
        UUID owner = resolveOwnerUuid(entity);
        if (owner == null) {
            return false;
        }
        Entity ownerEntityByUuid = world.func_217461_a(owner);
        return ownerEntityByUuid != null
                && ownerEntityByUuid != entity
                && isPveCombatNpcSource(ownerEntityByUuid, world, depth + 1);
    }

    private static boolean isPveCombatNpc(Entity entity) {
        return entity instanceof ShinobiNpcEntity.CustomEntity
                && !(entity instanceof ShadowCloneEntity);
    }

    /**
     * Invokes the cached getters in name order and returns the first UUID found.
     */
    @Nullable
    private static UUID resolveOwnerUuid(Entity entity) {
        for (Method method : OWNER_UUID_METHODS.get(entity.getClass())) {
            UUID id = invokeUuidGetter(entity, method);
            if (id != null) {
                return id;
            }
        }
        return null;
    }

    @Nullable
    private static Entity resolveOwnerEntity(Entity entity) {
        for (Method method : OWNER_ENTITY_METHODS.get(entity.getClass())) {
            Entity owner = invokeEntityGetter(entity, method);
            if (owner != null) {
                return owner;
            }
        }
        return null;
    }

    /**
     * getMethod finds only public methods, including inherited ones. Names a class lacks are
     * skipped, and the order of methodNames is kept in the result.
     */
    private static Method[] resolveMethods(Class<?> entityClass, String[] methodNames) {
        ArrayList<Method> methods = new ArrayList<>(methodNames.length);
        for (String methodName : methodNames) {
            try {
                methods.add(entityClass.getMethod(methodName));
            } catch (NoSuchMethodException ignored) {
                // Entity classes intentionally expose only the owner APIs they support.
            }
        }
        return methods.toArray(new Method[methods.size()]);
    }

    @Nullable
    private static Entity invokeEntityGetter(Entity entity, Method method) {
        try {
            Object value = method.invoke(entity);
            // A getter returning a non-Entity value counts as no owner, so the next getter is
            // tried.
            return value instanceof Entity ownerEntity ? ownerEntity : null;
        } catch (IllegalAccessException | InvocationTargetException error) {
            // Reflection failures are rethrown unchecked with the entity's registry name. They
            // propagate out of every public check that reaches an owner lookup.
            throw new IllegalStateException(
                    "Failed to resolve owner entity through " + method.getName() + " on "
                            + entity.func_200600_R().getRegistryName() + ".", error);
        }
    }

    @Nullable
    private static UUID invokeUuidGetter(Entity entity, Method method) {
        try {
            Object value = method.invoke(entity);
            // A non-UUID value counts as no owner UUID.
            return value instanceof UUID id ? id : null;
        } catch (IllegalAccessException | InvocationTargetException error) {
            throw new IllegalStateException(
                    "Failed to resolve owner UUID through " + method.getName() + " on "
                            + entity.func_200600_R().getRegistryName() + ".", error);
        }
    }
}

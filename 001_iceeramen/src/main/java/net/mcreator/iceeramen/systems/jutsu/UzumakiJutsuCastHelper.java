/*
 * Runs four Uzumaki techniques for server players. Multi Shadow Clone is passed straight to
 * ShadowCloneJutsuService. Rasengan, Heal Bite and Sealing Chains each spawn an entity and store
 * its numeric id in the caster's persistent data under a key for that technique. The lookup
 * methods turn that id back into a live entity and remove stale entries, and the clear methods
 * remove an entry only while it still names the given entity. Heal Bite is primed by its caster
 * and used up when a party member hits them, which heals the hitter and briefly slows the caster
 * through the update handler. Death, logout and dimension change force-end all four techniques.
 */
package net.mcreator.iceeramen.systems.jutsu;

import net.mcreator.iceeramen.systems.party.ShinobiPartyManager;
import net.mcreator.iceeramen.systems.progression.JutsuCastContext;
import net.mcreator.iceeramen.systems.progression.JutsuCombatService;
import net.mcreator.iceeramen.systems.progression.JutsuRequirementRegistry;
import net.mcreator.iceeramen.systems.progression.ShinobiBuildSystem;
import net.minecraft.entity.Entity;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.util.text.StringTextComponent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The annotation registers the static methods marked with SubscribeEvent below on the Forge event
 * bus for this mod id.
 */
@Mod.EventBusSubscriber(modid = "iceeramen")
public final class UzumakiJutsuCastHelper {
    /**
     * Requirement ids are checked by JutsuCastContext.require when a cast starts. Each one becomes
     * the spawned entity's requirement id, which requireRequirementId later checks against
     * JutsuRequirementRegistry.
     */
    public static final String SHADOW_CLONE_REQUIREMENT_ID = "naruto_uzumaki_multi_shadow_clone";
    public static final String SHADOW_CLONE_SELECTED_MOVE = "Multi Shadow Clone Jutsu";
    public static final String RASENGAN_REQUIREMENT_ID = "naruto_uzumaki_rasengan";
    public static final String RASENGAN_SELECTED_MOVE = "Rasengan";
    public static final String HEAL_BITE_REQUIREMENT_ID = "red_hair_uzumaki_heal_bite";
    public static final String HEAL_BITE_SELECTED_MOVE = "Heal Bite";
    public static final String UZUMAKI_CHAINS_REQUIREMENT_ID = "red_hair_uzumaki_sealing_chains";
    public static final String UZUMAKI_CHAINS_SELECTED_MOVE = "Sealing Chains";
    /**
     * Each key holds the positive entity id of the caster's current technique entity, and a
     * missing key means none is active. A stored 0 or negative id is rejected as corrupt rather
     * than read as none.
     */
    private static final String ACTIVE_RASENGAN_KEY = "iceeramen_active_uzumaki_rasengan";
    private static final String ACTIVE_HEAL_BITE_KEY = "iceeramen_active_uzumaki_heal_bite";
    private static final String ACTIVE_UZUMAKI_CHAINS_KEY = "iceeramen_active_uzumaki_chains";

    /**
     * Holds an absolute world game-time tick, and the caster stays slowed while the current tick
     * is below it.
     */
    private static final String HEAL_BITE_EXHAUST_UNTIL_KEY = "iceeramen_heal_bite_exhaust_until";
    // NBT type id that matches any numeric tag
    private static final int TAG_ANY_NUMERIC = 99;

    /**
     * Used both as the length of a new exhaustion and as the most ticks ahead that a stored expiry
     * may lie before readHealBiteExhaustionUntil pulls it back.
     */
    private static final int MAX_HEAL_BITE_EXHAUSTION_TICKS = 30;

    private UzumakiJutsuCastHelper() {
    }



    public static boolean startShadowClone(JutsuCastContext context) {
        return ShadowCloneJutsuService.onPress(context);
    }

    public static boolean releaseShadowClone(JutsuCastContext context) {
        return ShadowCloneJutsuService.onRelease(context);
    }

    public static boolean forceEndShadowClones(ServerPlayerEntity player) {
        return ShadowCloneJutsuService.forceRemoveClones(player);
    }

    /**
     * Pressing again while a Rasengan is live returns true and spends nothing, so repeated presses
     * cannot stack entities. Chakra is spent before anything spawns, so a failed payment leaves no
     * entity and no stored id. The id is recorded only after the entity has been added to the
     * world.
     */
    public static boolean startRasengan(JutsuCastContext context) {
        JutsuCastContext castContext = JutsuCastContext.require(context, "Uzumaki Rasengan cast",
                RASENGAN_REQUIREMENT_ID);
        ServerPlayerEntity player = castContext.getPlayer();
        if (getActiveRasengan(player) != null) {
            return true;
        }
        if (!castContext.spendChakra(castContext.getRequirement().getChakraCost())) {
            return false;
        }
        ExclusiveHandTechniqueCoordinator.replaceFor(player, RASENGAN_REQUIREMENT_ID);
        UzumakiJutsuEntities.RasenganEntity rasengan =
                new UzumakiJutsuEntities.RasenganEntity(UzumakiJutsuEntities.RASENGAN, player.field_70170_p);
        rasengan.configure(player, castContext.getSlot(), castContext.getRequirement().getId());
        player.field_70170_p.func_217376_c(rasengan);
        setActive(player, rasengan);
        JutsuSoundHelper.playRasenganCast(player);
        return true;
    }

    /**
     * Priming only checks that the 75 base chakra is affordable and spends nothing, because the
     * cost is charged when a party member's hit is consumed. This method sends its own message and
     * suppresses the context's failure message, so the player sees a single notice.
     */
    public static boolean startHealBite(JutsuCastContext context) {
        JutsuCastContext castContext = JutsuCastContext.require(context, "Uzumaki Heal Bite cast",
                HEAL_BITE_REQUIREMENT_ID);
        ServerPlayerEntity player = castContext.getPlayer();
        if (getActiveHealBite(player) != null) {
            return true;
        }
        if (!hasAvailableModernChakra(player, 75.0D)) {
            send(player, "Not enough chakra.");
            castContext.suppressFailureMessage();
            return false;
        }
        UzumakiJutsuEntities.HealBiteTransferEntity healBite =
                new UzumakiJutsuEntities.HealBiteTransferEntity(UzumakiJutsuEntities.HEAL_BITE_TRANSFER,
                        player.field_70170_p);
        healBite.configurePrime(player, castContext.getSlot(), castContext.getRequirement().getId());
        player.field_70170_p.func_217376_c(healBite);
        setActiveHealBite(player, healBite);
        return true;
    }

    /**
     * Uses the same spend-then-spawn order and the same early return for an existing entity as
     * Rasengan, but does not call the hand-technique coordinator or play a sound.
     */
    public static boolean startUzumakiChains(JutsuCastContext context) {
        JutsuCastContext castContext = JutsuCastContext.require(context, "Uzumaki Chains cast",
                UZUMAKI_CHAINS_REQUIREMENT_ID);
        ServerPlayerEntity player = castContext.getPlayer();
        if (getActiveUzumakiChains(player) != null) {
            return true;
        }
        if (!castContext.spendChakra(castContext.getRequirement().getChakraCost())) {
            return false;
        }
        UzumakiJutsuEntities.UzumakiChainsEntity chains =
                new UzumakiJutsuEntities.UzumakiChainsEntity(UzumakiJutsuEntities.UZUMAKI_CHAINS, player.field_70170_p);
        chains.configure(player, castContext.getSlot(), castContext.getRequirement().getId());
        player.field_70170_p.func_217376_c(chains);
        setActiveUzumakiChains(player, chains);
        return true;
    }

    // A party member hitting a caster with a primed Heal Bite is healed at the caster's chakra expense.
    public static boolean consumeHealBiteSupportHit(ServerPlayerEntity attacker, LivingEntity hitTarget) {
        // The hit target must be a server player, because that player is the caster whose Heal
        // Bite is checked. The attacker must be non-null, have a server-side world and pass both
        // state checks. If any guard fails, false lets the hit go ahead normally.
        if (!(hitTarget instanceof ServerPlayerEntity) || attacker == null || attacker.field_70170_p == null
                || attacker.field_70170_p.field_72995_K || attacker.func_175149_v() || !attacker.func_70089_S()) {
            return false;
        }
        ServerPlayerEntity caster = (ServerPlayerEntity) hitTarget;
        UzumakiJutsuEntities.HealBiteTransferEntity active = getActiveHealBite(caster);
        // Only a primed transfer counts. An unprimed or missing one returns false, so the attack
        // lands as ordinary damage.
        if (active == null || !active.isPrimed()) {
            return false;
        }
        if (!ShinobiPartyManager.areInSameParty(attacker, caster)) {
            return false;
        }

        // Example: with a maximum of 20 and current health of 14, missingHealth is 6. The clamp
        // keeps it at zero or above if current health exceeds the maximum.
        float missingHealth = Math.max(0.0F, attacker.func_110138_aP() - attacker.func_110143_aJ());
        // A hitter at full health still returns true so that callers cancel the hit. The transfer
        // fizzles with an 80-tick cooldown and no chakra is spent.
        if (missingHealth <= 0.01F) {
            active.fizzleWithCooldown(caster, 80);
            return true;
        }

        // Critical means at or below a quarter of maximum health, and it adds 10 to the cost.
        // Example: maximum 20 and health 5 gives 5 <= 5, so the cost is 85 instead of 75.
        boolean criticalTarget = attacker.func_110143_aJ() <= attacker.func_110138_aP() * 0.25F;
        double cost = 75.0D + (criticalTarget ? 10.0D : 0.0D);
        // If the caster cannot pay, the transfer still fizzles and returns true, so the hit is
        // swallowed rather than dealing damage.
        if (!JutsuCombatService.spendModernChakra(caster, cost)) {
            send(caster, "Not enough chakra.");
            active.fizzleWithCooldown(caster, 80);
            return true;
        }

        // The healing multiplier scales a base of 20, clamped to between 20 and 40. Example: 1.5
        // gives 30, 2.5 gives 50 clamped to 40, and 0.8 gives 16 raised to 20. The amount applied
        // is then capped at missingHealth, so with 6 missing only 6 is healed.
        float healAmount = (float) MathHelper.func_151237_a(20.0D * ShinobiBuildSystem.getHealingMultiplier(caster), 20.0D,
                40.0D);
        attacker.func_70691_i(Math.min(healAmount, missingHealth));
        // Exhaustion is written before the transfer completes. finishHealBite then clears the
        // active key and starts a 600-tick cooldown on the channel.
        markHealBiteExhausted(caster);

        active.completeTransfer(caster, attacker);
        finishHealBite(caster, active, 600);
        return true;
    }

    /**
     * Non-server owners and an absent key both return null. If the stored id resolves to nothing,
     * to another entity type or to an entity that fails the alive check, the key is removed so
     * later lookups skip the world query. A finished Rasengan also returns null but keeps its key,
     * which is left for clearRasengan.
     */
    public static UzumakiJutsuEntities.RasenganEntity getActiveRasengan(LivingEntity owner) {
        if (!(owner instanceof ServerPlayerEntity) || owner.field_70170_p == null) {
            return null;
        }

        ServerPlayerEntity player = (ServerPlayerEntity) owner;
        int entityId = getStoredActiveEntityId(player, ACTIVE_RASENGAN_KEY, "Uzumaki Rasengan active lookup");
        if (entityId == 0) {
            return null;
        }

        Entity entity = player.field_70170_p.func_73045_a(entityId);
        if (!(entity instanceof UzumakiJutsuEntities.RasenganEntity) || !entity.func_70089_S()) {
            player.getPersistentData().func_82580_o(ACTIVE_RASENGAN_KEY);
            return null;
        }

        UzumakiJutsuEntities.RasenganEntity rasengan = (UzumakiJutsuEntities.RasenganEntity) entity;
        if (rasengan.isFinished()) {
            return null;
        }

        return rasengan;
    }

    /**
     * Resolves the Heal Bite key using the same steps as getActiveRasengan: return null when no id
     * is stored, remove the key for a missing, wrong-typed or failed entity, and return null for a
     * finished entity.
     */
    public static UzumakiJutsuEntities.HealBiteTransferEntity getActiveHealBite(LivingEntity owner) {
        if (!(owner instanceof ServerPlayerEntity) || owner.field_70170_p == null) {
            return null;
        }

        ServerPlayerEntity player = (ServerPlayerEntity) owner;
        int entityId = getStoredActiveEntityId(player, ACTIVE_HEAL_BITE_KEY, "Heal Bite active lookup");
        if (entityId == 0) {
            return null;
        }

        Entity entity = player.field_70170_p.func_73045_a(entityId);
        if (!(entity instanceof UzumakiJutsuEntities.HealBiteTransferEntity) || !entity.func_70089_S()) {
            player.getPersistentData().func_82580_o(ACTIVE_HEAL_BITE_KEY);
            return null;
        }

        UzumakiJutsuEntities.HealBiteTransferEntity healBite = (UzumakiJutsuEntities.HealBiteTransferEntity) entity;
        if (healBite.isFinished()) {
            return null;
        }

        return healBite;
    }

    /**
     * Resolves the Sealing Chains key using the same steps as the Rasengan lookup.
     */
    public static UzumakiJutsuEntities.UzumakiChainsEntity getActiveUzumakiChains(LivingEntity owner) {
        if (!(owner instanceof ServerPlayerEntity) || owner.field_70170_p == null) {
            return null;
        }
        ServerPlayerEntity player = (ServerPlayerEntity) owner;
        int entityId = getStoredActiveEntityId(player, ACTIVE_UZUMAKI_CHAINS_KEY, "Uzumaki Chains active lookup");
        if (entityId == 0) {
            return null;
        }
        Entity entity = player.field_70170_p.func_73045_a(entityId);
        if (!(entity instanceof UzumakiJutsuEntities.UzumakiChainsEntity) || !entity.func_70089_S()) {
            player.getPersistentData().func_82580_o(ACTIVE_UZUMAKI_CHAINS_KEY);
            return null;
        }
        UzumakiJutsuEntities.UzumakiChainsEntity chains = (UzumakiJutsuEntities.UzumakiChainsEntity) entity;
        return chains.isFinished() ? null : chains;
    }

    /**
     * Returns false when nothing is active, which lets the event handlers call this
     * unconditionally. Otherwise the entity is removed without a cooldown and its key is cleared.
     */
    public static boolean forceEndRasengan(ServerPlayerEntity player) {
        UzumakiJutsuEntities.RasenganEntity active = getActiveRasengan(player);
        if (active == null) {
            return false;
        }
        active.forceRemoveNoCooldown();
        clearRasengan(player, active);
        return true;
    }

    public static boolean forceEndHealBite(ServerPlayerEntity player) {
        UzumakiJutsuEntities.HealBiteTransferEntity active = getActiveHealBite(player);
        if (active == null) {
            return false;
        }
        active.forceRemoveNoCooldown();
        clearHealBite(player, active);
        return true;
    }

    public static boolean forceEndUzumakiChains(ServerPlayerEntity player) {
        UzumakiJutsuEntities.UzumakiChainsEntity active = getActiveUzumakiChains(player);
        if (active == null) {
            return false;
        }
        active.forceRemoveNoCooldown();
        clearUzumakiChains(player, active);
        return true;
    }

    /**
     * The key is removed only while it still holds this entity's id. A stale entity being cleaned
     * up therefore cannot erase the record of a newer Rasengan cast after it.
     */
    static void clearRasengan(LivingEntity owner, UzumakiJutsuEntities.RasenganEntity rasengan) {
        if (!(owner instanceof ServerPlayerEntity) || rasengan == null) {
            return;
        }

        ServerPlayerEntity player = (ServerPlayerEntity) owner;
        if (getStoredActiveEntityId(player, ACTIVE_RASENGAN_KEY, "Uzumaki Rasengan active state") == rasengan.func_145782_y()) {
            player.getPersistentData().func_82580_o(ACTIVE_RASENGAN_KEY);
        }
    }

    static void clearHealBite(LivingEntity owner, UzumakiJutsuEntities.HealBiteTransferEntity healBite) {
        if (!(owner instanceof ServerPlayerEntity) || healBite == null) {
            return;
        }

        ServerPlayerEntity player = (ServerPlayerEntity) owner;
        if (getStoredActiveEntityId(player, ACTIVE_HEAL_BITE_KEY, "Heal Bite active state") == healBite.func_145782_y()) {
            player.getPersistentData().func_82580_o(ACTIVE_HEAL_BITE_KEY);
        }
    }

    static void clearUzumakiChains(LivingEntity owner, UzumakiJutsuEntities.UzumakiChainsEntity chains) {
        if (!(owner instanceof ServerPlayerEntity) || chains == null) {
            return;
        }
        ServerPlayerEntity player = (ServerPlayerEntity) owner;
        if (getStoredActiveEntityId(player, ACTIVE_UZUMAKI_CHAINS_KEY, "Uzumaki Chains active state")
                == chains.func_145782_y()) {
            player.getPersistentData().func_82580_o(ACTIVE_UZUMAKI_CHAINS_KEY);
        }
    }

    /**
     * The key is cleared before the channel is finished. A null entity, or a requirement id that
     * is blank or not in the registry, throws instead of finishing a channel for an unknown move.
     */
    static void finishHealBite(ServerPlayerEntity player, UzumakiJutsuEntities.HealBiteTransferEntity healBite,
                               int cooldownTicks) {
        requireServerPlayer(player, "Heal Bite finish");
        if (healBite == null) {
            throw new IllegalArgumentException("Heal Bite finish requires an active transfer entity.");
        }
        clearHealBite(player, healBite);
        JutsuCombatService.finishModernChannel(player,
                requireRequirementId(healBite.getRequirementId(), "Heal Bite finish"), healBite.getSlot(), cooldownTicks);
    }

    /**
     * Uses the same order and checks as finishHealBite, with the cooldown length supplied by the
     * caller.
     */
    static void finishUzumakiChains(ServerPlayerEntity player, UzumakiJutsuEntities.UzumakiChainsEntity chains,
                                    int cooldownTicks) {
        requireServerPlayer(player, "Uzumaki Chains finish");
        if (chains == null) {
            throw new IllegalArgumentException("Uzumaki Chains finish requires an active chains entity.");
        }
        clearUzumakiChains(player, chains);
        JutsuCombatService.finishModernChannel(player,
                requireRequirementId(chains.getRequirementId(), "Uzumaki Chains finish"), chains.getSlot(),
                cooldownTicks);
    }

    /**
     * Overwrites any earlier id for this key, and a null entity or non-positive id throws.
     */
    private static void setActive(ServerPlayerEntity player, UzumakiJutsuEntities.RasenganEntity rasengan) {
        requireServerPlayer(player, "Rasengan active state");
        if (rasengan == null) {
            throw new IllegalArgumentException("Rasengan active state requires a Rasengan entity.");
        }
        setStoredActiveEntityId(player, ACTIVE_RASENGAN_KEY, rasengan.func_145782_y(), "Uzumaki Rasengan active state");
    }

    private static void setActiveHealBite(ServerPlayerEntity player,
                                          UzumakiJutsuEntities.HealBiteTransferEntity healBite) {
        requireServerPlayer(player, "Heal Bite active state");
        if (healBite == null) {
            throw new IllegalArgumentException("Heal Bite active state requires a transfer entity.");
        }
        setStoredActiveEntityId(player, ACTIVE_HEAL_BITE_KEY, healBite.func_145782_y(), "Heal Bite active state");
    }

    private static void setActiveUzumakiChains(ServerPlayerEntity player,
                                                UzumakiJutsuEntities.UzumakiChainsEntity chains) {
        requireServerPlayer(player, "Uzumaki Chains active state");
        if (chains == null) {
            throw new IllegalArgumentException("Uzumaki Chains active state requires a chains entity.");
        }
        setStoredActiveEntityId(player, ACTIVE_UZUMAKI_CHAINS_KEY, chains.func_145782_y(), "Uzumaki Chains active state");
    }

    /**
     * Returns 0 only when the key is absent. A non-numeric tag or a stored id of 0 or below throws
     * IllegalStateException, so corrupt data surfaces instead of being read as no technique.
     */
    private static int getStoredActiveEntityId(ServerPlayerEntity player, String key, String source) {
        requireServerPlayer(player, source);
        CompoundNBT data = player.getPersistentData();
        if (!data.func_74764_b(key)) {
            return 0;
        }
        if (!data.func_150297_b(key, TAG_ANY_NUMERIC)) {
            throw new IllegalStateException(source + " must store a numeric entity id.");
        }
        int entityId = data.func_74762_e(key);
        if (entityId <= 0) {
            throw new IllegalStateException(source + " contains invalid entity id " + entityId + ".");
        }
        return entityId;
    }

    /**
     * Rejects ids of 0 or below so that 0 stays reserved for none in getStoredActiveEntityId.
     */
    private static void setStoredActiveEntityId(ServerPlayerEntity player, String key, int entityId, String source) {
        requireServerPlayer(player, source);
        if (entityId <= 0) {
            throw new IllegalArgumentException(source + " requires a positive entity id, received " + entityId + ".");
        }
        player.getPersistentData().func_74768_a(key, entityId);
    }

    /**
     * Only checks affordability through JutsuCombatService and never spends chakra.
     */
    private static boolean hasAvailableModernChakra(ServerPlayerEntity player, double baseCost) {
        if (player == null) {
            throw new IllegalArgumentException("Uzumaki chakra check requires a server player.");
        }
        return JutsuCombatService.hasMoveChakra(player, baseCost, "uzumaki chakra affordability");
    }

    /**
     * Example: at world tick 1000 the expiry is stored as 1030.
     */
    private static void markHealBiteExhausted(ServerPlayerEntity player) {
        requireServerPlayer(player, "Heal Bite exhaustion");
        player.getPersistentData()
                .func_74772_a(HEAL_BITE_EXHAUST_UNTIL_KEY, player.field_70170_p.func_82737_E() + MAX_HEAL_BITE_EXHAUSTION_TICKS);
    }

    /**
     * Entities without a world count as not exhausted. Otherwise the stored expiry must lie
     * strictly after the current tick.
     */
    private static boolean isHealBiteExhausted(Entity entity) {
        if (entity == null || entity.field_70170_p == null) {
            return false;
        }

        long now = entity.field_70170_p.func_82737_E();
        return readHealBiteExhaustionUntil(entity.getPersistentData(), now, "Heal Bite exhaustion") > now;
    }

    /**
     * Null or empty messages are dropped silently.
     */
    private static void send(ServerPlayerEntity player, String message) {
        if (player != null && message != null && !message.isEmpty()) {
            player.func_146105_b(new StringTextComponent(message), false);
        }
    }

    /**
     * Throws when the player is null, has no world, or is on the client side.
     */
    private static void requireServerPlayer(ServerPlayerEntity player, String source) {
        if (player == null || player.field_70170_p == null || player.field_70170_p.field_72995_K) {
            throw new IllegalArgumentException(source + " requires a server player with a world.");
        }
    }

    private static String requireRequirementId(String requirementId, String source) {
        if (requirementId == null || requirementId.isEmpty()) {
            throw new IllegalStateException(source + " requires a modern jutsu requirement id.");
        }
        if (JutsuRequirementRegistry.get(requirementId) == null) {
            throw new IllegalStateException(source + " received unregistered jutsu requirement id " + requirementId + ".");
        }
        return requirementId;
    }

    /**
     * The value is read once as a double to reject fractional, negative, non-finite or
     * out-of-range ticks, for example 12.5 throws. It is then read again as a long. An expiry more
     * than 30 ticks ahead is rewritten to now plus 30. Example: at now 1000 a stored 1100 becomes
     * 1030, while a past expiry is returned unchanged.
     */
    private static long readHealBiteExhaustionUntil(CompoundNBT data, long now, String source) {
        if (!data.func_74764_b(HEAL_BITE_EXHAUST_UNTIL_KEY)) {
            return 0L;
        }
        if (!data.func_150297_b(HEAL_BITE_EXHAUST_UNTIL_KEY, TAG_ANY_NUMERIC)) {
            throw new IllegalStateException(source + " must store a numeric expiry tick.");
        }
        double value = data.func_74769_h(HEAL_BITE_EXHAUST_UNTIL_KEY);
        if (!Double.isFinite(value) || Math.floor(value) != value || value < 0.0D || value > Long.MAX_VALUE) {
            throw new IllegalStateException(source + " must be a non-negative whole tick in long range: " + value + ".");
        }
        long expiresAt = data.func_74763_f(HEAL_BITE_EXHAUST_UNTIL_KEY);
        if (expiresAt > now && expiresAt - now > MAX_HEAL_BITE_EXHAUSTION_TICKS) {
            expiresAt = now + MAX_HEAL_BITE_EXHAUSTION_TICKS;
            data.func_74772_a(HEAL_BITE_EXHAUST_UNTIL_KEY, expiresAt);
        }
        return expiresAt;
    }

    @SubscribeEvent
    public static void onLivingUpdate(LivingEvent.LivingUpdateEvent event) {
        LivingEntity living = event.getEntityLiving();
        if (!(living instanceof ServerPlayerEntity) || living.field_70170_p == null || living.field_70170_p.field_72995_K) {
            return;
        }

        // A key that has expired or is absent is removed on every server tick while the player is
        // not exhausted.
        if (!isHealBiteExhausted(living)) {
            living.getPersistentData().func_82580_o(HEAL_BITE_EXHAUST_UNTIL_KEY);
            return;
        }

        ServerPlayerEntity player = (ServerPlayerEntity) living;
        // While exhausted, the player's sprint flag is set false. The first and third motion
        // components are scaled by 0.65 each tick and the second is kept, so repeated ticks keep
        // cutting that motion.
        player.func_70031_b(false);
        Vector3d motion = player.func_213322_ci();
        player.func_213293_j(motion.field_72450_a * 0.65D, motion.field_72448_b, motion.field_72449_c * 0.65D);
        player.field_70133_I = true;
    }

    /**
     * All four end calls run in sequence, and each one returns false harmlessly when its technique
     * is not active.
     */
    @SubscribeEvent
    public static void onLivingDeath(LivingDeathEvent event) {
        if (event.getEntityLiving() instanceof ServerPlayerEntity) {
            forceEndRasengan((ServerPlayerEntity) event.getEntityLiving());
            forceEndHealBite((ServerPlayerEntity) event.getEntityLiving());
            forceEndUzumakiChains((ServerPlayerEntity) event.getEntityLiving());
            forceEndShadowClones((ServerPlayerEntity) event.getEntityLiving());
        }
    }

    @SubscribeEvent
    public static void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getPlayer() instanceof ServerPlayerEntity) {
            forceEndRasengan((ServerPlayerEntity) event.getPlayer());
            forceEndHealBite((ServerPlayerEntity) event.getPlayer());
            forceEndUzumakiChains((ServerPlayerEntity) event.getPlayer());
            forceEndShadowClones((ServerPlayerEntity) event.getPlayer());
        }
    }

    @SubscribeEvent
    public static void onPlayerChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getPlayer() instanceof ServerPlayerEntity) {
            forceEndRasengan((ServerPlayerEntity) event.getPlayer());
            forceEndHealBite((ServerPlayerEntity) event.getPlayer());
            forceEndUzumakiChains((ServerPlayerEntity) event.getPlayer());
            forceEndShadowClones((ServerPlayerEntity) event.getPlayer());
        }
    }
}

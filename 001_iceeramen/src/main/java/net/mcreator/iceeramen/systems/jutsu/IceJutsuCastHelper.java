/*
 * Runs the server side of three Ice jutsu: a channelled spear entity, a toggled mirror entity, and
 * a timed blade status. Which spear and which mirror belong to a player is kept only as entity ids
 * in the player's persistent NBT; each lookup resolves the id in the player's current world and
 * deletes the key once the entity is gone or dead. The blade keeps its combat slot there too, so
 * that the per-tick expiry check can put the cooldown on the slot it was cast from. Forge event
 * handlers end all three on death, logout and dimension change. They also send attacks on a
 * mirror-protected player to the mirror, and add the blade's bonus damage and slow to melee hits.
 */
package net.mcreator.iceeramen.systems.jutsu;

import net.mcreator.iceeramen.systems.progression.IceeMenuNetwork;
import net.mcreator.iceeramen.systems.progression.JutsuCastContext;
import net.mcreator.iceeramen.systems.progression.JutsuCombatService;
import net.mcreator.iceeramen.systems.progression.JutsuLockoutSystem;
import net.mcreator.iceeramen.systems.progression.JutsuRequirement;
import net.mcreator.iceeramen.systems.progression.JutsuRequirementRegistry;
import net.mcreator.iceeramen.systems.progression.ShinobiBuildSystem;
import net.mcreator.iceeramen.systems.progression.StatusController;
import net.minecraft.entity.Entity;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.util.DamageSource;
import net.minecraft.util.text.StringTextComponent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Adapts Ice jutsu requirement casts to their dedicated entity/status combat systems.
 *
 * Shattering Ice Spear runs as a server-side channel entity, Demonic Ice Mirrors spawns a mirror entity that
 * absorbs attacks aimed at its caster, and Ice Sword grants a 20 second blade status with a 10 damage melee
 * rider and a short slow.
 */
@Mod.EventBusSubscriber(modid = "iceeramen")
public final class IceJutsuCastHelper {
    /**
     * Requirement ids that JutsuCastContext.require checks casts against and that the registry,
     * lockout and damage-type lookups are keyed by.
     */
    public static final String SHATTERING_ICE_SPEAR_REQUIREMENT_ID = "ice_shattering_ice_spear";
    public static final String ICE_SWORD_REQUIREMENT_ID = "ice_sword";
    public static final String DEMONIC_ICE_MIRRORS_REQUIREMENT_ID = "ice_demonic_ice_mirrors";
    /**
     * Namespaced unlock ids built from the requirement ids, e.g. "iceeramen:ice_sword_unlock" for
     * the Ice Sword.
     */
    public static final String SHATTERING_ICE_SPEAR_UNLOCK_ID =
            "iceeramen" + ":" + SHATTERING_ICE_SPEAR_REQUIREMENT_ID + "_unlock";
    public static final String ICE_SWORD_UNLOCK_ID = "iceeramen" + ":" + ICE_SWORD_REQUIREMENT_ID + "_unlock";
    public static final String DEMONIC_ICE_MIRRORS_UNLOCK_ID =
            "iceeramen" + ":" + DEMONIC_ICE_MIRRORS_REQUIREMENT_ID + "_unlock";

    public static final String SHATTERING_ICE_SPEAR_SELECTED_MOVE = "Shattering Ice Spear";
    public static final String ICE_SWORD_SELECTED_MOVE = "Ice Sword";
    public static final String DEMONIC_ICE_MIRRORS_SELECTED_MOVE = "Demonic Ice Mirrors";

    /**
     * Fixed chakra price of the Ice Sword; castIceSword spends this rather than the registry
     * requirement's chakra cost.
     */
    public static final double ICE_SWORD_COST = 60.0;
    /**
     * 400 ticks is 20 seconds at 20 ticks per second, which matches the duration printed in the
     * activation message.
     */
    public static final int ICE_SWORD_DURATION_TICKS = 400;
    /**
     * 500 ticks (25 seconds), applied both when the blade is dismissed early and when it expires
     * on its own.
     */
    public static final int ICE_SWORD_COOLDOWN_TICKS = 500;
    public static final float ICE_SWORD_MELEE_BONUS_DAMAGE = 10.0F;
    /**
     * Each blade hit slows the victim for 40 ticks (2 seconds) at amplifier 1.
     */
    public static final int ICE_SWORD_SLOW_TICKS = 40;
    public static final int ICE_SWORD_SLOW_AMPLIFIER = 1;

    /**
     * Persistent-NBT keys for the spear channel's and the mirror entity's ids; an absent key means
     * none is active.
     */
    private static final String ACTIVE_ICE_SPEAR_KEY = "iceeramen_active_shattering_ice_spear";
    private static final String ACTIVE_DEMONIC_ICE_MIRRORS_KEY = "iceeramen_active_demonic_ice_mirrors";
    /**
     * Persistent-NBT key for the combat slot the blade was cast from, read back when the blade
     * expires.
     */
    private static final String ACTIVE_ICE_BLADE_SLOT_KEY = "IceeramenIceBladeSlot";
    /**
     * NBT type 99 makes the typed contains check accept any numeric tag (byte, short, int, long,
     * float or double), so a slot saved as a double still passes the type test.
     */
    private static final int TAG_ANY_NUMERIC = 99;
    /**
     * Set while onLivingAttack re-applies a blade hit, so that the nested LivingAttackEvent raised
     * by that new damage is not rerouted a second time; the finally block resets it.
     */
    private static boolean reroutingIceSwordDamage;

    private IceJutsuCastHelper() {
    }

    /**
     * Returns false without charging if this player's spear channel is still alive, or if the
     * chakra cost can't be paid. Otherwise it spawns the channel, records its id and plays slot
     * animation state 1.
     */
    public static boolean startShatteringIceSpear(JutsuCastContext context) {
        JutsuCastContext castContext = JutsuCastContext.require(context, "Shattering Ice Spear cast",
                SHATTERING_ICE_SPEAR_REQUIREMENT_ID);
        ServerPlayerEntity player = castContext.getPlayer();
        if (hasActiveIceSpear(player)) return false;
        if (!castContext.spendChakra(castContext.getRequirement().getChakraCost())) return false;

        IceJutsuEntities.IceSpikeChannelEntity channel = new IceJutsuEntities.IceSpikeChannelEntity(
                IceJutsuEntities.ICE_SPIKE_CHANNEL, player.field_70170_p);
        channel.configure(player, castContext.getSlot(), castContext.getRequirement().getId());
        player.field_70170_p.func_217376_c(channel);
        setActiveIceSpear(player, channel);
        IceeMenuNetwork.sendCombatSlotAnimation(player, castContext.getSlot(), 1);
        return true;
    }

    /**
     * Plays stop animation state 2 only when a live channel was found; with no channel it returns
     * false and sends nothing.
     */
    public static boolean stopShatteringIceSpear(JutsuCastContext context) {
        JutsuCastContext castContext = JutsuCastContext.require(context, "Shattering Ice Spear stop",
                SHATTERING_ICE_SPEAR_REQUIREMENT_ID);
        ServerPlayerEntity player = castContext.getPlayer();
        boolean stopped = stopShatteringIceSpear(player);
        if (stopped) {
            IceeMenuNetwork.sendCombatSlotAnimation(player, castContext.getSlot(), 2);
        }
        return stopped;
    }

    /**
     * Only asks the channel to end and reports true. The stored id stays until
     * clearShatteringIceSpear runs for that channel or a lookup finds it dead.
     */
    public static boolean stopShatteringIceSpear(ServerPlayerEntity player) {
        IceJutsuEntities.IceSpikeChannelEntity channel = getActiveIceSpear(player);
        if (channel == null) return false;
        channel.requestStop();
        return true;
    }

    /**
     * Works as a toggle. A cast while a live mirror exists requests its stop and returns true
     * without spending chakra. Otherwise chakra is spent first, and the lockout is raised when the
     * new id is stored.
     */
    public static boolean toggleDemonicIceMirrors(JutsuCastContext context) {
        JutsuCastContext castContext = JutsuCastContext.require(context, "Demonic Ice Mirrors cast",
                DEMONIC_ICE_MIRRORS_REQUIREMENT_ID);
        ServerPlayerEntity player = castContext.getPlayer();
        IceJutsuEntities.DemonicIceMirrorsEntity active = getActiveDemonicIceMirrors(player);
        if (active != null) {
            active.requestStop();
            return true;
        }
        if (!castContext.spendChakra(castContext.getRequirement().getChakraCost())) return false;

        IceJutsuEntities.DemonicIceMirrorsEntity mirrors = new IceJutsuEntities.DemonicIceMirrorsEntity(
                IceJutsuEntities.DEMONIC_ICE_MIRRORS, player.field_70170_p);
        mirrors.configure(player, castContext.getSlot(), castContext.getRequirement().getId());
        player.field_70170_p.func_217376_c(mirrors);
        setActiveDemonicIceMirrors(player, mirrors);
        IceeMenuNetwork.sendCombatSlotAnimation(player, castContext.getSlot(), 1);
        return true;
    }

    public static boolean stopDemonicIceMirrors(ServerPlayerEntity player) {
        IceJutsuEntities.DemonicIceMirrorsEntity mirrors = getActiveDemonicIceMirrors(player);
        if (mirrors == null) return false;
        mirrors.requestStop();
        return true;
    }

    public static boolean hasActiveDemonicIceMirrors(ServerPlayerEntity player) {
        return getActiveDemonicIceMirrors(player) != null;
    }

    /**
     * Runs the same three teardown steps as the death, logout and dimension handlers. The blade is
     * cleared without applying its cooldown, because clearActiveIceBlade never calls
     * applyIceSwordCooldown.
     */
    public static void stopAllActiveIce(ServerPlayerEntity player) {
        clearActiveIceBlade(player);
        stopShatteringIceSpear(player);
        stopDemonicIceMirrors(player);
    }

    /**
     * Runs the expiry check first. If the blade had just run out, that call applies the cooldown
     * and this cast returns false rather than starting a new blade. A cast while the blade is
     * still up dismisses it early, setting the 500-tick cooldown through the context.
     */
    public static boolean castIceSword(JutsuCastContext context) {
        JutsuCastContext castContext = JutsuCastContext.require(context, "Ice Sword cast",
                ICE_SWORD_REQUIREMENT_ID);
        ServerPlayerEntity player = castContext.getPlayer();
        if (cleanupExpiredIceBlade(player)) return false;
        if (hasActiveIceBlade(player)) {
            clearActiveIceBlade(player);
            castContext.setCooldown(ICE_SWORD_COOLDOWN_TICKS);
            IceeMenuNetwork.sendCombatSlotAnimation(player, castContext.getSlot(), 0);
            return true;
        }
        // Activation order matters: the status is applied before the slot is saved. The slot has
        // to be saved, because cleanupExpiredIceBlade throws if it sees an active blade with no
        // saved slot.
        if (!castContext.spendChakra(ICE_SWORD_COST)) return false;

        StatusController.applyIceBlade(player, ICE_SWORD_DURATION_TICKS, ICE_SWORD_REQUIREMENT_ID);
        setStoredActiveSlot(player, ACTIVE_ICE_BLADE_SLOT_KEY, castContext.getSlot(), "Ice Sword active slot");
        IceeMenuNetwork.sendStatusVisual(player, "ice_blade", true, 0);
        player.func_146105_b(new StringTextComponent(
                "Ice Release Blade active: +" + Math.round(ICE_SWORD_MELEE_BONUS_DAMAGE) + " melee damage and slowing strikes for 20 seconds."), false);
        IceeMenuNetwork.sendCombatSlotAnimation(player, castContext.getSlot(), 0);
        return true;
    }

    /**
     * Removes the saved id only when it matches this channel's id. A channel that is not the one
     * on record therefore can't erase another channel's entry, and an absent key reads as 0 and
     * never matches.
     */
    static void clearShatteringIceSpear(LivingEntity owner, IceJutsuEntities.IceSpikeChannelEntity channel) {
        if (!(owner instanceof ServerPlayerEntity) || channel == null) return;
        ServerPlayerEntity player = (ServerPlayerEntity) owner;
        if (getStoredActiveEntityId(player, ACTIVE_ICE_SPEAR_KEY, "Shattering Ice Spear active state") == channel.func_145782_y()) {
            player.getPersistentData().func_82580_o(ACTIVE_ICE_SPEAR_KEY);
        }
    }

    /**
     * Like clearShatteringIceSpear, but matching mirrors also lift the Demonic Ice Mirrors jutsu
     * lockout raised by setActiveDemonicIceMirrors.
     */
    static void clearDemonicIceMirrors(LivingEntity owner, IceJutsuEntities.DemonicIceMirrorsEntity mirrors) {
        if (!(owner instanceof ServerPlayerEntity) || mirrors == null) return;
        ServerPlayerEntity player = (ServerPlayerEntity) owner;
        if (getStoredActiveEntityId(player, ACTIVE_DEMONIC_ICE_MIRRORS_KEY, "Demonic Ice Mirrors active state") == mirrors.func_145782_y()) {
            player.getPersistentData().func_82580_o(ACTIVE_DEMONIC_ICE_MIRRORS_KEY);
            JutsuLockoutSystem.clearJutsuLockout(player, DEMONIC_ICE_MIRRORS_REQUIREMENT_ID);
        }
    }

    /**
     * Checks once per server tick, at the END phase, whether the blade status has lapsed, so that
     * the cooldown and the visual-off packet follow expiry without a recast.
     */
    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END
                || !(event.player instanceof ServerPlayerEntity)
                || event.player.field_70170_p == null || event.player.field_70170_p.field_72995_K) return;
        cleanupExpiredIceBlade((ServerPlayerEntity) event.player);
    }

    /**
     * A dying player loses the blade with no cooldown, and both entities are asked to stop.
     */
    @SubscribeEvent
    public static void onLivingDeath(LivingDeathEvent event) {
        if (event.getEntityLiving() instanceof ServerPlayerEntity) {
            ServerPlayerEntity player = (ServerPlayerEntity) event.getEntityLiving();
            clearActiveIceBlade(player);
            stopShatteringIceSpear(player);
            stopDemonicIceMirrors(player);
        }
    }

    @SubscribeEvent
    public static void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getPlayer() instanceof ServerPlayerEntity) {
            ServerPlayerEntity player = (ServerPlayerEntity) event.getPlayer();
            clearActiveIceBlade(player);
            stopShatteringIceSpear(player);
            stopDemonicIceMirrors(player);
        }
    }

    /**
     * Changing dimension ends all three effects, in the same order as death and logout.
     */
    @SubscribeEvent
    public static void onPlayerChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getPlayer() instanceof ServerPlayerEntity) {
            ServerPlayerEntity player = (ServerPlayerEntity) event.getPlayer();
            clearActiveIceBlade(player);
            stopShatteringIceSpear(player);
            stopDemonicIceMirrors(player);
        }
    }

    /**
     * On clone only the blade status and its saved slot are removed from the new player entity;
     * spear and mirror records are left alone.
     */
    @SubscribeEvent
    public static void onPlayerClone(PlayerEvent.Clone event) {
        if (event.getPlayer() instanceof ServerPlayerEntity) {
            clearActiveIceBlade((ServerPlayerEntity) event.getPlayer());
        }
    }

    /**
     * A player who starts tracking a living entity whose blade status is active is sent the blade
     * visual directly. Observers who come into range late then see it too, since the activation
     * packet went out earlier.
     */
    @SubscribeEvent
    public static void onStartTracking(PlayerEvent.StartTracking event) {
        if (!(event.getPlayer() instanceof ServerPlayerEntity) || !(event.getTarget() instanceof LivingEntity)) return;
        LivingEntity target = (LivingEntity) event.getTarget();
        if (StatusController.isActive(target, "ice_blade")) {
            IceeMenuNetwork.sendStatusVisualTo((ServerPlayerEntity) event.getPlayer(), target, "ice_blade", true, 0);
        }
    }

    /**
     * A mirror-protected player is checked first. The whole attack, with the same source and
     * amount, is applied to the mirror entity, and the player's event is cancelled. Blade
     * rerouting is only considered when no mirror protects the victim.
     */
    @SubscribeEvent
    public static void onLivingAttack(LivingAttackEvent event) {
        IceJutsuEntities.DemonicIceMirrorsEntity protectingMirror = getProtectingDemonicIceMirrors(event.getEntityLiving());
        if (protectingMirror != null) {
            protectingMirror.func_70097_a(event.getSource(), event.getAmount());
            event.setCanceled(true);
            return;
        }
        if (reroutingIceSwordDamage || !shouldRerouteIceBladeAttack(event)) return;
        // The original hit is cancelled and replaced by damage of the Ice Sword elemental type
        // with the bonus added, e.g. a 6-damage punch becomes 16. That damage type is excluded by
        // shouldRerouteIceBladeAttack and applyIceBladeMeleeDamage, so the replacement hit gets no
        // second bonus.
        event.setCanceled(true);
        reroutingIceSwordDamage = true;
        try {
            LivingEntity victim = event.getEntityLiving();
            ShinobiMeleeHitContext melee = ShinobiMeleeHitContext.from(event.getSource(), victim);
            ServerPlayerEntity attacker = melee == null ? null : melee.getPlayerAttacker();
            float amount = event.getAmount() + ICE_SWORD_MELEE_BONUS_DAMAGE;
            // The reroute key is claimed so that each melee hit context is rerouted at most once.
            // The slow is applied only when func_70097_a reports the replacement damage was
            // accepted.
            if (attacker != null && melee.claim("ice_sword_reroute")
                    && victim.func_70097_a(
                    ElementalJutsuDamage.forRequirement(ICE_SWORD_REQUIREMENT_ID, attacker), amount)) {
                StatusController.applyMovementSlow(
                        victim, ICE_SWORD_SLOW_TICKS, ICE_SWORD_SLOW_AMPLIFIER, ICE_SWORD_REQUIREMENT_ID);
            }
        } finally {
            reroutingIceSwordDamage = false;
        }
    }

    /**
     * Second guard for mirror protection: damage that reaches the hurt stage is zeroed and
     * cancelled. Otherwise the hit goes to the blade bonus path.
     */
    @SubscribeEvent
    public static void onLivingHurt(LivingHurtEvent event) {
        if (isProtectedByDemonicIceMirrors(event.getEntityLiving())) {
            event.setAmount(0.0F);
            event.setCanceled(true);
            return;
        }
        applyIceBladeMeleeDamage(event);
    }

    private static boolean isProtectedByDemonicIceMirrors(LivingEntity entity) {
        return getProtectingDemonicIceMirrors(entity) != null;
    }
    /**
     * Only server players can have a mirror record; any other entity yields null and is never
     * protected.
     */
    private static IceJutsuEntities.DemonicIceMirrorsEntity getProtectingDemonicIceMirrors(LivingEntity entity) {
        return entity instanceof ServerPlayerEntity ? getActiveDemonicIceMirrors((ServerPlayerEntity) entity) : null;
    }

    /**
     * A hit qualifies only on the server, with positive damage, from a source that is not already
     * Ice Sword damage, and with a player melee attacker whose blade status is active.
     */
    private static boolean shouldRerouteIceBladeAttack(LivingAttackEvent event) {
        if (event == null || event.getEntityLiving() == null || event.getEntityLiving().field_70170_p == null
                || event.getEntityLiving().field_70170_p.field_72995_K || event.getAmount() <= 0.0F) return false;
        DamageSource source = event.getSource();
        if (source == null || ElementalJutsuDamage.requirementDamageType(ICE_SWORD_REQUIREMENT_ID).equals(source.func_76355_l())) {
            return false;
        }
        ShinobiMeleeHitContext melee = ShinobiMeleeHitContext.from(source, event.getEntityLiving());
        ServerPlayerEntity attacker = melee == null ? null : melee.getPlayerAttacker();
        return attacker != null
                && StatusController.isActive(attacker, "ice_blade");
    }

    /**
     * Returns true only on the call that processes an expiry: the saved slot is still present but
     * the status has lapsed. That call removes the slot, turns the visual off and applies the
     * cooldown to that slot. No saved slot (read as 0) with an active status breaks the pairing
     * castIceSword sets up, so it throws.
     */
    private static boolean cleanupExpiredIceBlade(ServerPlayerEntity player) {
        requireServerPlayer(player, "Ice Sword cleanup");
        boolean active = StatusController.isActive(player, "ice_blade");
        int slot = getStoredActiveSlot(player, ACTIVE_ICE_BLADE_SLOT_KEY, "Ice Sword active slot");
        if (slot == 0) {
            if (active) {
                throw new IllegalStateException("Ice Sword status is active without a saved combat slot.");
            }
            return false;
        }
        if (!active) {
            player.getPersistentData().func_82580_o(ACTIVE_ICE_BLADE_SLOT_KEY);
            IceeMenuNetwork.sendStatusVisual(player, "ice_blade", false, 0);
            applyIceSwordCooldown(player, slot);
            return true;
        }
        return false;
    }

    /**
     * Removes the status and the saved slot together. The visual-off packet goes out only if the
     * status was active and the world is not client-side, so repeated calls from teardown handlers
     * send nothing extra.
     */
    private static void clearActiveIceBlade(ServerPlayerEntity player) {
        if (player == null) return;
        boolean wasActive = StatusController.isActive(player, "ice_blade");
        StatusController.clear(player, "ice_blade");
        player.getPersistentData().func_82580_o(ACTIVE_ICE_BLADE_SLOT_KEY);
        if (wasActive && player.field_70170_p != null && !player.field_70170_p.field_72995_K) {
            IceeMenuNetwork.sendStatusVisual(player, "ice_blade", false, 0);
        }
    }

    private static boolean hasActiveIceBlade(ServerPlayerEntity player) {
        return player != null && StatusController.isActive(player, "ice_blade");
    }

    /**
     * Puts the fixed 500-tick cooldown on the given slot through JutsuCombatService using the
     * registered Ice Sword requirement. An invalid slot or a missing registry entry throws instead
     * of being skipped.
     */
    private static void applyIceSwordCooldown(ServerPlayerEntity player, int slot) {
        if (player == null) {
            throw new IllegalArgumentException("Ice Sword cooldown requires a player.");
        }
        if (!ShinobiBuildSystem.isValidSlot(slot)) {
            throw new IllegalStateException("Ice Sword active slot is invalid: " + slot);
        }
        JutsuRequirement requirement = JutsuRequirementRegistry.get(ICE_SWORD_REQUIREMENT_ID);
        if (requirement == null) {
            throw new IllegalStateException("Missing requirement definition for " + ICE_SWORD_REQUIREMENT_ID + ".");
        }
        JutsuCombatService.setModernCooldown(player, slot, requirement, ICE_SWORD_COOLDOWN_TICKS);
    }

    /**
     * LivingHurt-stage bonus: it skips client worlds, non-positive amounts and damage that is
     * already Ice Sword typed. The "ice_sword_bonus" claim is taken before the status check, so
     * once a hit context has been claimed here, later checks see it as claimed even if the blade
     * was inactive.
     */
    private static void applyIceBladeMeleeDamage(LivingHurtEvent event) {
        if (event == null || event.getEntityLiving() == null || event.getEntityLiving().field_70170_p == null || event.getEntityLiving().field_70170_p.field_72995_K
                || event.getAmount() <= 0.0F) {
            return;
        }

        DamageSource source = event.getSource();
        if (source == null || ElementalJutsuDamage.requirementDamageType(ICE_SWORD_REQUIREMENT_ID).equals(source.func_76355_l())) {
            return;
        }

        ShinobiMeleeHitContext melee = ShinobiMeleeHitContext.from(event);
        ServerPlayerEntity player = melee == null ? null : melee.getPlayerAttacker();
        if (player == null || !melee.claim("ice_sword_bonus")) return;
        if (!StatusController.isActive(player, "ice_blade")) {
            return;
        }

        // Adds the flat 10 to whatever amount earlier handlers left, e.g. 7.5 becomes 17.5, then
        // slows the victim.
        event.setAmount(event.getAmount() + ICE_SWORD_MELEE_BONUS_DAMAGE);
        StatusController.applyMovementSlow(
                event.getEntityLiving(), ICE_SWORD_SLOW_TICKS, ICE_SWORD_SLOW_AMPLIFIER, ICE_SWORD_REQUIREMENT_ID);
    }

    private static boolean hasActiveIceSpear(ServerPlayerEntity player) {
        return getActiveIceSpear(player) != null;
    }

    /**
     * Rejects a null channel and client-side players before writing, so a stored id is always
     * positive.
     */
    private static void setActiveIceSpear(ServerPlayerEntity player,
                                                  IceJutsuEntities.IceSpikeChannelEntity channel) {
        requireServerPlayer(player, "Shattering Ice Spear active state");
        if (channel == null) {
            throw new IllegalArgumentException("Shattering Ice Spear active state requires a channel entity.");
        }
        setStoredActiveEntityId(player, ACTIVE_ICE_SPEAR_KEY, channel.func_145782_y(),
                "Shattering Ice Spear active state");
    }

    /**
     * Resolves the id in the player's current world. Anything missing, of another type or not
     * alive gets its key removed, so a stale record clears itself on the next lookup and the next
     * cast can proceed.
     */
    private static IceJutsuEntities.IceSpikeChannelEntity getActiveIceSpear(ServerPlayerEntity player) {
        int entityId = getStoredActiveEntityId(player, ACTIVE_ICE_SPEAR_KEY, "Shattering Ice Spear active lookup");
        if (entityId == 0) return null;
        Entity entity = player.field_70170_p.func_73045_a(entityId);
        if (entity instanceof IceJutsuEntities.IceSpikeChannelEntity && entity.func_70089_S()) {
            return (IceJutsuEntities.IceSpikeChannelEntity) entity;
        }
        player.getPersistentData().func_82580_o(ACTIVE_ICE_SPEAR_KEY);
        return null;
    }

    /**
     * Storing the mirror id and raising the jutsu lockout happen together; clearDemonicIceMirrors
     * and a stale lookup are the two places in this class that lift the lockout again.
     */
    private static void setActiveDemonicIceMirrors(ServerPlayerEntity player,
                                            IceJutsuEntities.DemonicIceMirrorsEntity mirrors) {
        requireServerPlayer(player, "Demonic Ice Mirrors active state");
        if (mirrors == null) {
            throw new IllegalArgumentException("Demonic Ice Mirrors active state requires a mirror entity.");
        }
        setStoredActiveEntityId(player, ACTIVE_DEMONIC_ICE_MIRRORS_KEY, mirrors.func_145782_y(),
                "Demonic Ice Mirrors active state");
        JutsuLockoutSystem.activateJutsuLockout(
                player, DEMONIC_ICE_MIRRORS_REQUIREMENT_ID, "Demonic Ice Mirrors");
    }

    /**
     * Same self-clearing lookup as the spear, except that finding no live mirror also lifts the
     * jutsu lockout, so the lockout can't outlast the entity.
     */
    private static IceJutsuEntities.DemonicIceMirrorsEntity getActiveDemonicIceMirrors(ServerPlayerEntity player) {
        int entityId = getStoredActiveEntityId(player, ACTIVE_DEMONIC_ICE_MIRRORS_KEY, "Demonic Ice Mirrors active lookup");
        if (entityId == 0) return null;
        Entity entity = player.field_70170_p.func_73045_a(entityId);
        if (entity instanceof IceJutsuEntities.DemonicIceMirrorsEntity && entity.func_70089_S()) {
            return (IceJutsuEntities.DemonicIceMirrorsEntity) entity;
        }
        player.getPersistentData().func_82580_o(ACTIVE_DEMONIC_ICE_MIRRORS_KEY);
        JutsuLockoutSystem.clearJutsuLockout(player, DEMONIC_ICE_MIRRORS_REQUIREMENT_ID);
        return null;
    }

    /**
     * Returns 0 when the key is absent. A present key that is non-numeric or not positive throws
     * rather than counting as absent, so bad data is never quietly ignored.
     */
    private static int getStoredActiveEntityId(ServerPlayerEntity player, String key, String source) {
        requireServerPlayer(player, source);
        CompoundNBT data = player.getPersistentData();
        if (!data.func_74764_b(key)) return 0;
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
     * Reads the value as a double first, so that a fractional value such as 2.5 is rejected
     * instead of being cut to 2 by the int read; NaN and infinities are also rejected. A value of
     * 3.0 passes, and the int read then returns 3.
     */
    private static int getStoredActiveSlot(ServerPlayerEntity player, String key, String source) {
        requireServerPlayer(player, source);
        CompoundNBT data = player.getPersistentData();
        if (!data.func_74764_b(key)) return 0;
        if (!data.func_150297_b(key, TAG_ANY_NUMERIC)) {
            throw new IllegalStateException(source + " must store a numeric combat slot.");
        }
        double slotValue = data.func_74769_h(key);
        if (!Double.isFinite(slotValue) || Math.floor(slotValue) != slotValue) {
            throw new IllegalStateException(source + " must store a whole-number combat slot: " + slotValue + ".");
        }
        int slot = data.func_74762_e(key);
        if (!ShinobiBuildSystem.isValidSlot(slot)) {
            throw new IllegalStateException(source + " contains invalid combat slot " + slot + ".");
        }
        return slot;
    }

    /**
     * Writes the id as an int tag, accepting only positive ids, so that 0 can stand for "no
     * record" in the reader.
     */
    private static void setStoredActiveEntityId(ServerPlayerEntity player, String key, int entityId, String source) {
        requireServerPlayer(player, source);
        if (entityId <= 0) {
            throw new IllegalArgumentException(source + " requires a positive entity id, received " + entityId + ".");
        }
        player.getPersistentData().func_74768_a(key, entityId);
    }

    /**
     * Accepts only slots that ShinobiBuildSystem considers valid, and saves them as int tags.
     */
    private static void setStoredActiveSlot(ServerPlayerEntity player, String key, int slot, String source) {
        requireServerPlayer(player, source);
        if (!ShinobiBuildSystem.isValidSlot(slot)) {
            throw new IllegalArgumentException(source + " requires a valid combat slot, received " + slot + ".");
        }
        player.getPersistentData().func_74768_a(key, slot);
    }

    /**
     * field_72995_K is the world's client-side flag, so this rejects null players, players without
     * a world, and client copies.
     */
    private static void requireServerPlayer(ServerPlayerEntity player, String source) {
        if (player == null || player.field_70170_p == null || player.field_70170_p.field_72995_K) {
            throw new IllegalArgumentException(source + " requires a server player with a world.");
        }
    }

    /**
     * Accepts only a non-empty id that the registry knows, and returns it unchanged so that
     * callers can chain it into a lookup.
     */
    static String requireRequirementId(String requirementId, String source) {
        if (requirementId == null || requirementId.isEmpty()) {
            throw new IllegalStateException(source + " requires a modern jutsu requirement id.");
        }
        if (JutsuRequirementRegistry.get(requirementId) == null) {
            throw new IllegalStateException(source + " received unregistered jutsu requirement id "
                    + requirementId + '.');
        }
        return requirementId;
    }

    /**
     * The id is validated first, so the registry lookup here can't return null before
     * getCooldownTicks is called.
     */
    static int requireCooldownTicks(String requirementId, String source) {
        JutsuRequirement requirement = JutsuRequirementRegistry.get(requireRequirementId(requirementId, source));
        return requirement.getCooldownTicks();
    }
}

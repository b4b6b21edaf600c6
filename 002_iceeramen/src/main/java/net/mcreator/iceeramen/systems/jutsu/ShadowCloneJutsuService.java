/*
 * Runs the Multi Shadow Clone jutsu on the server. A press stores a charge-start tick in the
 * player's persistent NBT, and the release turns the held time into a clone count, spends chakra
 * and spawns that many clones. While mature clones exist, a press instead commands one of them to
 * cast a jutsu taken from the player's battle-bar slots, picked at random among clone, target and
 * jutsu combinations. Two cooldowns are kept in the same NBT as absolute expiry ticks: a command
 * cooldown set after a successful command, and an all-gone cooldown started when the last clone
 * vanishes. A player tick handler resends whichever cooldown is running to every combat slot that
 * holds this jutsu.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.mcreator.iceeramen.entity.ShadowCloneEntity;
import net.mcreator.iceeramen.systems.missions.NpcJutsuCaster;
import net.mcreator.iceeramen.systems.missions.NpcJutsuDefinition;
import net.mcreator.iceeramen.systems.missions.NpcJutsuRegistry;
import net.mcreator.iceeramen.systems.progression.IceeMenuNetwork;
import net.mcreator.iceeramen.systems.progression.JutsuBurnoutSystem;
import net.mcreator.iceeramen.systems.progression.JutsuCastContext;
import net.mcreator.iceeramen.systems.progression.JutsuCombatService;
import net.mcreator.iceeramen.systems.progression.JutsuRequirement;
import net.mcreator.iceeramen.systems.progression.JutsuRequirementHelper;
import net.mcreator.iceeramen.systems.progression.JutsuRequirementRegistry;
import net.mcreator.iceeramen.systems.progression.JutsuTreeSystem;
import net.mcreator.iceeramen.systems.progression.ShinobiBuildSystem;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.util.SoundCategory;
import net.minecraft.util.SoundEvents;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.util.text.StringTextComponent;
import net.minecraft.world.server.ServerWorld;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Registered on the Forge event bus so the static onPlayerTick receives player ticks; the class
 * holds no instance state, and every member is static.
 */
@Mod.EventBusSubscriber(modid = "iceeramen")
public final class ShadowCloneJutsuService {
    /**
     * Holds the world game time at which the press began; its presence is what marks a charge as
     * pending for onRelease.
     */
    private static final String CHARGE_START_KEY = "iceeramen_shadow_clone_charge_start";
    /**
     * Absolute game-time expiry of the clone command cooldown, written by setCommandCooldown and
     * removed from NBT once it is reached.
     */
    private static final String COMMAND_COOLDOWN_UNTIL_KEY = "iceeramen_shadow_clone_command_cooldown_until";
    /**
     * Absolute game-time expiry of the cooldown started when the owner's last clone vanishes;
     * while it runs, both press and release refuse to form new clones.
     */
    private static final String ALL_GONE_COOLDOWN_UNTIL_KEY = "iceeramen_shadow_clone_all_gone_cooldown_until";
    /**
     * 400 ticks is 20 seconds at the game's 20 ticks per second, matching the divisor used in
     * getSeconds.
     */
    private static final int ALL_GONE_COOLDOWN_TICKS = 400;
    /**
     * 200 ticks, or 10 seconds; it is also sent as the total of the slot's cooldown bar after a
     * command.
     */
    private static final int COMMAND_COOLDOWN_TICKS = 200;

    private ShadowCloneJutsuService() {
    }

    /**
     * Works only in the END phase, for server-side players, and only on every tenth tick of the
     * player's tick counter, so cooldown packets go out at most twice a second per player.
     */
    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayerEntity) || event.player.field_70170_p == null || event.player.field_70170_p.field_72995_K) {
            return;
        }
        ServerPlayerEntity player = (ServerPlayerEntity)event.player;
        if (player.field_70173_aa % 10 != 0) {
            return;
        }

        // The all-gone cooldown takes priority: while it runs, the command cooldown is not synced
        // even if it is also stored.
        int allGoneRemaining = getAllGoneCooldownRemainingTicks(player);
        if (allGoneRemaining > 0) {
            syncCloneCooldownToCombatSlots(player, allGoneRemaining, ALL_GONE_COOLDOWN_TICKS);
            return;
        }

        int commandRemaining = getCommandCooldownRemainingTicks(player);
        // A running command cooldown is only pushed while the player still has active clones.
        if (commandRemaining <= 0 || !hasActiveClones(player)) {
            return;
        }

        syncCloneCooldownToCombatSlots(player, commandRemaining, COMMAND_COOLDOWN_TICKS);
    }

    /**
     * Handles the key press in one of three ways: it commands a mature clone if one exists,
     * refuses while clones are still forming or the all-gone cooldown runs, and otherwise starts a
     * charge. It returns true only when a command succeeded or a charge began.
     */
    public static boolean onPress(JutsuCastContext context) {
        context = JutsuCastContext.require(context, "Shadow Clone press", "naruto_uzumaki_multi_shadow_clone");
        ServerPlayerEntity player = context.getPlayer();
        // A zero-cost spend is used as a check that the context allows a cast at all; if it fails,
        // the press does nothing else.
        if (!context.spendChakra(0.0D)) {
            return false;
        }
        List<ShadowCloneEntity> activeClones = getActiveClones(player);
        if (!activeClones.isEmpty()) {
            // Any stored charge start is validated and dropped here, so it cannot pair with a
            // later release while clones are alive.
            validateAndClearChargeStart(player, "Shadow Clone press active-clone charge clear");
            if (hasMatureClone(activeClones)) {
                return ShadowCloneJutsuService.commandMatureClone(context);
            }
            send(player, "Shadow clones are still forming.");
            // The specific message has already been sent, so the context's generic failure text is
            // silenced.
            context.suppressFailureMessage();
            return false;
        }

        int allGoneRemaining = ShadowCloneJutsuService.getAllGoneCooldownRemainingTicks(player);
        if (allGoneRemaining > 0) {
            ShadowCloneJutsuService.sendCloneCooldown(player, context.getSlot(), allGoneRemaining, ALL_GONE_COOLDOWN_TICKS);
            send(player, "Multi Shadow Clone Jutsu is recovering for " + getSeconds(allGoneRemaining) + "s.");
            context.suppressFailureMessage();
            return false;
        }

        // Stores the current game time; onRelease measures the held ticks from this value.
        player.getPersistentData().func_74772_a(CHARGE_START_KEY, player.field_70170_p.func_82737_E());
        if (context.getSlot() > 0) {
            // Sends animation state 1 for the slot; the release path sends 2, and a successful
            // command sends 0.
            IceeMenuNetwork.sendCombatSlotAnimation(player, context.getSlot(), 1);
        }
        return true;
    }

    /**
     * Finishes a charge. Without a stored charge start it returns false at once. Otherwise it
     * clears the start, sends animation state 2, and, if every check passes, spawns clones sized
     * by how long the press was held.
     */
    public static boolean onRelease(JutsuCastContext context) {
        context = JutsuCastContext.require(context, "Shadow Clone release", "naruto_uzumaki_multi_shadow_clone");
        ServerPlayerEntity player = context.getPlayer();
        CompoundNBT data = player.getPersistentData();
        if (!data.func_74764_b(CHARGE_START_KEY)) {
            return false;
        }
        // The charge start is also removed on this failure path, so a failed release never leaves
        // a pending charge.
        if (!context.spendChakra(0.0D)) {
            data.func_82580_o(CHARGE_START_KEY);
            if (context.getSlot() > 0) {
                IceeMenuNetwork.sendCombatSlotAnimation(player, context.getSlot(), 2);
            }
            return false;
        }

        long now = player.field_70170_p.func_82737_E();
        // A start tick later than now is clamped to now, which gives zero held ticks instead of a
        // negative count.
        long started = readChargeStart(data, now, "Shadow Clone release");
        long heldTicks = now - started;
        // The key is cleared before the remaining checks, so every return below ends the charge.
        data.func_82580_o(CHARGE_START_KEY);
        if (context.getSlot() > 0) {
            IceeMenuNetwork.sendCombatSlotAnimation(player, context.getSlot(), 2);
        }
        if (!getActiveClones(player).isEmpty()) {
            send(player, "Existing shadow clones are active.");
            context.suppressFailureMessage();
            return false;
        }
        int allGoneRemaining = ShadowCloneJutsuService.getAllGoneCooldownRemainingTicks(player);
        if (allGoneRemaining > 0) {
            ShadowCloneJutsuService.sendCloneCooldown(player, context.getSlot(), allGoneRemaining, ALL_GONE_COOLDOWN_TICKS);
            send(player, "Multi Shadow Clone Jutsu is recovering for " + getSeconds(allGoneRemaining) + "s.");
            context.suppressFailureMessage();
            return false;
        }
        // If the burnout system refuses the cast, the release fails before any chakra is spent on
        // clones.
        if (!JutsuBurnoutSystem.tryBeginCast(player, context.getSlot())) {
            context.suppressFailureMessage();
            return false;
        }

        // One extra clone for every 8 ticks the press was held, between 1 and 10 clones.
        int desired = 1 + (int)(heldTicks / Math.max(1, 8));
        // Example: holding for 0 ticks gives 1 clone, 20 ticks gives 1 + 2 = 3, and 100 ticks
        // gives 13, which is clamped to 10.
        desired = MathHelper.func_76125_a(desired, 1, 10);

        // The cost grows by 5 per clone after the first: 3 clones cost 20 + 2 * 5 = 30 chakra.
        double cost = ShadowCloneJutsuService.getSpawnCost(desired);
        // This is the actual chakra spend; if it fails, no clones appear and no slot cooldown is
        // set.
        boolean paid = context.spendChakra(cost);
        if (!paid) {
            send(player, "Not enough chakra.");
            return false;
        }

        spawnClones(player, desired);
        // The spawn path sets a 200-tick cooldown through setModernCooldown, whereas commands and
        // the all-gone cooldown use setModernCooldownFixed.
        JutsuCombatService.setModernCooldown(player, context.getSlot(), context.getRequirement(), 200);
        JutsuBurnoutSystem.recordSuccessfulCast(player, context.getSlot());
        return true;
    }

    /**
     * Dismisses every active clone and drops any pending charge; it returns true if at least one
     * clone was dismissed.
     */
    public static boolean forceRemoveClones(ServerPlayerEntity player) {
        player = requireServerPlayer(player, "Shadow Clone force remove");
        boolean removed = false;
        for (ShadowCloneEntity clone : getActiveClones(player)) {
            clone.dismiss();
            removed = true;
        }
        validateAndClearChargeStart(player, "Shadow Clone force remove charge clear");
        return removed;
    }

    public static boolean hasActiveClones(ServerPlayerEntity player) {
        return !getActiveClones(player).isEmpty();
    }

    /**
     * Removes the clones first and then wipes all three stored ticks, so any cooldown written
     * while the clones vanish does not survive the reset.
     */
    public static void clearForExamReset(ServerPlayerEntity player) {
        ShadowCloneJutsuService.forceRemoveClones(player);
        player.getPersistentData().func_82580_o(CHARGE_START_KEY);
        player.getPersistentData().func_82580_o(COMMAND_COOLDOWN_UNTIL_KEY);
        player.getPersistentData().func_82580_o(ALL_GONE_COOLDOWN_UNTIL_KEY);
    }

    public static boolean hasMatureClones(ServerPlayerEntity player) {
        return ShadowCloneJutsuService.hasMatureClone(ShadowCloneJutsuService.getActiveClones(player));
    }

    /**
     * Returns the ticks until the command cooldown ends, or 0 when none is stored or it has
     * expired. Example: an expiry of 1200 at game time 1050 gives 150.
     */
    public static int getCommandCooldownRemainingTicks(ServerPlayerEntity player) {
        player = ShadowCloneJutsuService.requireServerPlayer(player, "Shadow Clone command cooldown read");
        long now = player.field_70170_p.func_82737_E();
        long until = readCooldownUntil(player.getPersistentData(), COMMAND_COOLDOWN_UNTIL_KEY, now, "Shadow Clone command cooldown");
        // With no key, until reads as 0, so remaining is at most zero and the method returns 0.
        long remaining = until - now;
        if (remaining <= 0L) {
            player.getPersistentData().func_82580_o(COMMAND_COOLDOWN_UNTIL_KEY);
            return 0;
        }
        // The value feeds int-sized cooldown packets, so a gap beyond Integer.MAX_VALUE is treated
        // as corrupt state and throws.
        if (remaining > Integer.MAX_VALUE) {
            throw new IllegalStateException(new StringBuilder().append("Shadow Clone command cooldown remaining ticks exceed packet integer range: ").append(remaining).append(".").toString());
        }
        return (int)remaining;
    }

    /**
     * Follows the same rules as the command cooldown reader, applied to the all-gone key.
     */
    public static int getAllGoneCooldownRemainingTicks(ServerPlayerEntity player) {
        player = ShadowCloneJutsuService.requireServerPlayer(player, "Shadow Clone all-gone cooldown read");
        long now = player.field_70170_p.func_82737_E();
        long until = readCooldownUntil(player.getPersistentData(), ALL_GONE_COOLDOWN_UNTIL_KEY, now, "Shadow Clone all-gone cooldown");
        long remaining = until - now;
        if (remaining <= 0L) {
            player.getPersistentData().func_82580_o(ALL_GONE_COOLDOWN_UNTIL_KEY);
            return 0;
        }
        if (remaining > Integer.MAX_VALUE) {
            throw new IllegalStateException(new StringBuilder().append("Shadow Clone all-gone cooldown remaining ticks exceed packet integer range: ").append(remaining).append(".").toString());
        }
        return (int)remaining;
    }

    /**
     * Called as a clone vanishes, and starts the all-gone cooldown only when that clone is the
     * owner's last live one. A null or client-side clone throws, and a clone without an owner
     * player is ignored.
     */
    public static void onCloneVanishing(ShadowCloneEntity clone) {
        if (clone == null || clone.field_70170_p == null || clone.field_70170_p.field_72995_K) {
            throw new IllegalArgumentException("Shadow Clone vanish handling requires a server-side clone.");
        }
        ServerPlayerEntity owner = clone.getOwnerPlayer();
        if (owner == null) {
            return;
        }
        // The vanishing clone may still be in the active list, so hasOtherActiveClone excludes it
        // explicitly, along with dead or removed clones.
        if (hasOtherActiveClone(owner, clone)) {
            return;
        }
        ShadowCloneJutsuService.applyAllGoneCooldown(owner);
    }

    /**
     * Picks one random feasible clone, target and jutsu combination and makes that clone cast it,
     * charging the owner's chakra only when the cast reports success. On success it stores the
     * command cooldown and sets and syncs it on the slot; on failure a chat message explains why.
     */
    private static boolean commandMatureClone(JutsuCastContext context) {
        ServerPlayerEntity player = context.getPlayer();
        if (player == null || !(player.field_70170_p instanceof ServerWorld)) {
            throw new IllegalArgumentException("Shadow Clone command requires a server player in a server world.");
        }
        int commandRemaining = getCommandCooldownRemainingTicks(player);
        if (commandRemaining > 0) {
            send(player, "Shadow clone command is still on cooldown.");
            context.suppressFailureMessage();
            return false;
        }

        CastSearchReport report = new CastSearchReport();
        List<CastChoice> choices = collectCastChoices(player, report);
        // With no choices, the report names the first stage of the search that found nothing.
        if (choices.isEmpty()) {
            send(player, report.getFailureMessage());
            context.suppressFailureMessage();
            return false;
        }
        // Shuffling with the player's random source makes the pick uniform over all combinations,
        // so a clone with more targets or jutsu is more likely to be chosen.
        Collections.shuffle(choices, player.func_70681_au());

        boolean blockedByChakra = false;
        for (CastChoice choice : choices) {
            // Affordability is checked for each choice before casting; an unaffordable choice is
            // skipped and remembered, so the final message can blame chakra.
            if (!canAfford(player, choice.requirement.getChakraCost())) {
                blockedByChakra = true;
                continue;
            }

            // The target becomes the clone's attack target, and the clone turns to face it before
            // casting.
            choice.clone.func_70624_b(choice.target);
            choice.clone.func_70625_a(choice.target, 30.0F, 30.0F);
            if (NpcJutsuCaster.cast(choice.clone, choice.target, choice.definition)) {
                // Chakra is spent only after the cast succeeds, so a failed attempt costs nothing
                // and the loop moves on to the next choice.
                JutsuCombatService.spendModernChakra(player, choice.requirement.getChakraCost());
                // The clone's general recovery is never shortened; it keeps the larger of its
                // current value and the jutsu's recovery ticks.
                choice.clone.setCastCooldown(Math.max(choice.clone.getCastCooldown(), choice.definition.getRecoveryTicks()));
                choice.clone.setJutsuCooldown(choice.definition.getId(), choice.definition.getCooldownTicks());
                ShadowCloneJutsuService.setCommandCooldown(player, COMMAND_COOLDOWN_TICKS);
                // The slot gets the full fixed 200-tick cooldown, and the same value is sent as
                // both remaining and total.
                JutsuCombatService.setModernCooldownFixed(player, context.getSlot(), context.getRequirement(), COMMAND_COOLDOWN_TICKS);
                ShadowCloneJutsuService.sendCloneCooldown(player, context.getSlot(), COMMAND_COOLDOWN_TICKS, COMMAND_COOLDOWN_TICKS);
                if (context.getSlot() > 0) {
                    IceeMenuNetwork.sendCombatSlotAnimation(player, context.getSlot(), 0);
                }
                return true;
            }
        }

        send(player, blockedByChakra ? "Not enough chakra for your clones to cast." : "No clone could cast a hotbar jutsu.");
        context.suppressFailureMessage();
        return false;
    }

    /**
     * Builds every combination of a mature, ready clone, a valid target and a usable hotbar jutsu,
     * and fills the report flags along the way. The first pass over the clones only sets flags, so
     * those flags are correct even when no hotbar jutsu qualifies.
     */
    private static List<CastChoice> collectCastChoices(ServerPlayerEntity player, CastSearchReport report) {
        List<CastChoice> choices = new ArrayList<CastChoice>();
        player = ShadowCloneJutsuService.requireServerPlayer(player, "Shadow Clone command cast search");
        List<ShadowCloneEntity> clones = getActiveClones(player);
        for (ShadowCloneEntity clone : clones) {
            if (!clone.isMature()) {
                continue;
            }
            report.hasMatureClone = true;
            if (clone.getCastCooldown() <= 0) {
                report.hasReadyClone = true;
            }
        }
        List<HotbarJutsuChoice> hotbarChoices = ShadowCloneJutsuService.collectHotbarJutsuChoices(player, report);
        // Returning early skips target acquisition entirely when no jutsu can be used.
        if (hotbarChoices.isEmpty()) {
            return choices;
        }
        for (ShadowCloneEntity clone : clones) {
            if (!clone.isMature() || clone.getCastCooldown() > 0) {
                continue;
            }
            // Each clone supplies its own targets; a clone without targets adds nothing but does
            // not stop the others.
            List<LivingEntity> targets = clone.acquireTargets();
            if (targets.isEmpty()) {
                continue;
            }
            report.hasTarget = true;
            for (HotbarJutsuChoice hotbarChoice : hotbarChoices) {
                // A jutsu on this clone's per-jutsu cooldown is skipped for this clone only.
                if (clone.getJutsuCooldown(hotbarChoice.definition.getId()) > 0) {
                    continue;
                }
                for (LivingEntity target : targets) {
                    if (!ShadowCloneJutsuService.isValidChoiceTarget(clone, target, hotbarChoice.definition)) {
                        continue;
                    }
                    // Example: 2 ready clones, each with 2 valid targets for 3 jutsu, give 2 * 2 *
                    // 3 = 12 choices.
                    choices.add(new CastChoice(clone, target, hotbarChoice.requirement, hotbarChoice.definition));
                    report.hasInRangeTarget = true;
                }
            }
        }
        return choices;
    }

    /**
     * Scans combat slots 1 to 8, skipping empty slots and this jutsu itself. It keeps the slots
     * whose requirement is of the "jutsu" slot type, usable, unlocked in the tree and backed by a
     * clone-compatible NPC definition. A slot holding an unknown requirement id throws instead of
     * being skipped.
     */
    private static List<HotbarJutsuChoice> collectHotbarJutsuChoices(ServerPlayerEntity player, CastSearchReport report) {
        List<HotbarJutsuChoice> choices = new ArrayList<HotbarJutsuChoice>();
        for (int slot = 1; slot <= 8; ++slot) {
            String requirementId = ShinobiBuildSystem.getCombatSlot(player, slot);
            if (requirementId == null || requirementId.isEmpty() || "naruto_uzumaki_multi_shadow_clone".equals(requirementId)) continue;
            JutsuRequirement requirement = JutsuRequirementRegistry.get(requirementId);
            if (requirement == null) {
                throw new IllegalStateException(new StringBuilder().append("Shadow Clone command combat slot ").append(slot).append(" references unknown jutsu requirement ").append(requirementId).append(".").toString());
            }
            // A slot must pass all three checks before it counts as an eligible hotbar jutsu in
            // the report.
            if (!"jutsu".equals(requirement.getSlotType()) || !JutsuRequirementHelper.canUse(player, requirementId, false) || !JutsuTreeSystem.isRequirementNodeUnlocked(player, requirementId)) continue;
            report.hasEligibleHotbarJutsu = true;
            // The NPC definition is looked up under the requirement's own id, so the same id must
            // exist in both registries.
            NpcJutsuDefinition definition = ShadowCloneJutsuService.resolveNpcDefinition(requirement, slot);
            if (!ShadowCloneJutsuService.isCloneCommandCompatibleDefinition(definition)) continue;
            report.hasCloneSupportedJutsu = true;
            choices.add(new HotbarJutsuChoice(requirement, definition));
        }
        return choices;
    }

    /**
     * Combines null checks, the compatibility filter, the clone's owner-based target filter, the
     * definition's range test and its own cast condition; the world cast relies on the clone being
     * server-side.
     */
    private static boolean isValidChoiceTarget(ShadowCloneEntity clone, LivingEntity target, NpcJutsuDefinition definition) {
        return clone != null && target != null && definition != null && ShadowCloneJutsuService.isCloneCommandCompatibleDefinition(definition) && clone.canTargetForOwner(target) && definition.isInRange(clone, target) && definition.canCast((ServerWorld)clone.field_70170_p, clone, target);
    }

    /**
     * Excludes three jutsu ids from clone commands by name; any other non-null definition is
     * allowed.
     */
    private static boolean isCloneCommandCompatibleDefinition(NpcJutsuDefinition definition) {
        if (definition == null) {
            return false;
        }
        String id = definition.getId();
        return !"earth_release_rock_armor".equals(id) && !"iburi_smoke_form".equals(id) && !"uchiha_itachi_crow_genjutsu".equals(id);
    }

    /**
     * The slot number and display name go into the lookup's label, so a failed lookup can point to
     * the slot.
     */
    private static NpcJutsuDefinition resolveNpcDefinition(JutsuRequirement requirement, int slot) {
        if (requirement == null) {
            throw new IllegalStateException(new StringBuilder().append("Shadow Clone command combat slot ").append(slot).append(" is missing its jutsu requirement.").toString());
        }
        return NpcJutsuRegistry.require(requirement.getId(), "Shadow Clone command combat slot " + slot + " (" + requirement.getDisplayName() + ")");
    }

    /**
     * Creates count clones, which must be between 1 and 10, in front of the player. Their indices
     * are numbered after any clones already active so they stay distinct, and one sound plays at
     * the player at the end.
     */
    private static void spawnClones(ServerPlayerEntity player, int count) {
        player = ShadowCloneJutsuService.requireServerPlayer(player, "Shadow Clone spawn");
        if (count < 1 || count > 10) {
            throw new IllegalArgumentException(new StringBuilder().append("Shadow Clone spawn count is invalid: ").append(count).append(".").toString());
        }
        ServerWorld world = (ServerWorld)player.field_70170_p;
        // Only the horizontal facing is used; looking straight up or down, or a null look vector,
        // falls back to +Z.
        Vector3d look = ShadowCloneJutsuService.flatNormalize(player.func_70040_Z(), new Vector3d(0.0, 0.0, 1.0));
        // Rotates the look vector 90 degrees in the horizontal plane, so (x, z) becomes (-z, x).
        Vector3d right = new Vector3d(-look.field_72449_c, 0.0, look.field_72450_a);
        int baseIndex = ShadowCloneJutsuService.getActiveClones(player).size();
        // Clones are spread sideways in a line in front of the owner, staggered slightly in depth.
        for (int i = 0; i < count; ++i) {
            // Example with 3 clones: i = 0, 1, 2 gives sideways offsets of -0.78, 0 and 0.78,
            // centred on the look line.
            double spread = count == 1 ? 0.0 : ((double)i - (double)(count - 1) * 0.5) * 0.78;
            // The forward distance cycles through 1.0, 1.18 and 1.36 blocks for i mod 3 = 0, 1, 2.
            double forward = 1.0 + (double)(i % 3) * 0.18;
            Vector3d offset = look.func_186678_a(forward).func_178787_e(right.func_186678_a(spread));
            ShadowCloneEntity clone = new ShadowCloneEntity(UzumakiJutsuEntities.SHADOW_CLONE, world);
            // configure receives the owner, the running index and the size of this batch.
            clone.configure(player, baseIndex + i, count);
            // Each clone is placed at the player's height and copies the player's yaw and pitch.
            clone.func_70012_b(player.func_226277_ct_() + offset.field_72450_a, player.func_226278_cu_(), player.func_226281_cx_() + offset.field_72449_c, player.field_70177_z, player.field_70125_A);
            world.func_217376_c(clone);
            // The burst's seed argument combines the clone's entity id and its tick count.
            JutsuVisualBurstNetwork.send(world, 33, new Vector3d(clone.func_226277_ct_(), clone.func_226278_cu_() + 0.9, clone.func_226281_cx_()), new Vector3d(0.0, 1.0, 0.0), 1.0f, 16, clone.func_145782_y() * 31 + clone.field_70173_aa, 64.0);
        }
        world.func_184148_a(null, player.func_226277_ct_(), player.func_226278_cu_() + 0.6, player.func_226281_cx_(), SoundEvents.field_187534_aX, SoundCategory.PLAYERS, 0.36f, 1.8f);
    }

    /**
     * Every active-clone lookup in this class goes through the group coordinator, after the
     * server-player check.
     */
    private static List<ShadowCloneEntity> getActiveClones(ServerPlayerEntity player) {
        player = ShadowCloneJutsuService.requireServerPlayer(player, "Shadow Clone active clone lookup");
        return ShadowCloneGroupCoordinator.getActiveClones(player);
    }

    private static boolean hasMatureClone(List<ShadowCloneEntity> clones) {
        for (ShadowCloneEntity clone : clones) {
            if (!clone.isMature()) continue;
            return true;
        }
        return false;
    }

    /**
     * The first clone costs 20 chakra and each extra one costs 5, so 10 clones cost 20 + 9 * 5 =
     * 65.
     */
    private static double getSpawnCost(int count) {
        return 20.0 + (double)Math.max(0, count - 1) * 5.0;
    }

    /**
     * Delegates the check to JutsuCombatService.hasMoveChakra; the actual spend happens later
     * through spendModernChakra, and only after a successful cast.
     */
    private static boolean canAfford(ServerPlayerEntity player, double baseCost) {
        if (player == null) {
            throw new IllegalArgumentException("Shadow Clone chakra check requires a server player.");
        }
        return JutsuCombatService.hasMoveChakra(player, baseCost, "shadow_clone affordability");
    }

    /**
     * Returns the same player so callers can validate and reassign in one step; a null player or
     * one outside a ServerWorld throws with the caller's label.
     */
    private static ServerPlayerEntity requireServerPlayer(ServerPlayerEntity player, String source) {
        if (player == null || !(player.field_70170_p instanceof ServerWorld)) {
            throw new IllegalArgumentException(new StringBuilder().append(source).append(" requires a server player in a server world.").toString());
        }
        return player;
    }

    /**
     * Drops the vertical component and normalizes; a null input, or a horizontal squared length
     * below 1.0E-4, returns the normalized fallback instead.
     */
    private static Vector3d flatNormalize(Vector3d value, Vector3d fallback) {
        Vector3d flat = value == null ? fallback : new Vector3d(value.field_72450_a, 0.0, value.field_72449_c);
        if (flat.func_189985_c() < 1.0E-4) {
            return fallback.func_72432_b();
        }
        return flat.func_72432_b();
    }

    /**
     * Stores now plus ticks as the expiry. Zero ticks writes nothing and leaves any existing
     * expiry in place, and negative ticks throw.
     */
    private static void setCommandCooldown(ServerPlayerEntity player, int ticks) {
        player = ShadowCloneJutsuService.requireServerPlayer(player, "Shadow Clone command cooldown write");
        if (ticks < 0) {
            throw new IllegalArgumentException(new StringBuilder().append("Shadow Clone command cooldown cannot be negative: ").append(ticks).append(".").toString());
        }
        if (ticks > 0) {
            player.getPersistentData().func_74772_a(COMMAND_COOLDOWN_UNTIL_KEY, player.field_70170_p.func_82737_E() + (long)ticks);
        }
    }

    /**
     * Clears any pending charge, stores an all-gone expiry 400 ticks ahead, and then sets and
     * shows the fixed cooldown on each slot holding this jutsu. If no slot holds it, the cooldown
     * is set on slot 0 instead.
     */
    private static void applyAllGoneCooldown(ServerPlayerEntity player) {
        player = ShadowCloneJutsuService.requireServerPlayer(player, "Shadow Clone all-gone cooldown write");
        int ticks = 400;
        validateAndClearChargeStart(player, "Shadow Clone all-gone cooldown charge clear");
        player.getPersistentData().func_74772_a(ALL_GONE_COOLDOWN_UNTIL_KEY, player.field_70170_p.func_82737_E() + (long)ticks);

        JutsuRequirement requirement = JutsuRequirementRegistry.get("naruto_uzumaki_multi_shadow_clone");
        if (requirement == null) {
            throw new IllegalStateException("Shadow Clone all-gone cooldown requires registered requirement naruto_uzumaki_multi_shadow_clone.");
        }
        if (!ShadowCloneJutsuService.applyFixedCooldownToCloneSlots(player, requirement, ticks)) {
            JutsuCombatService.setModernCooldownFixed(player, 0, requirement, ticks);
        }
    }

    /**
     * Returns true when any clone in the active list other than the excluded one is non-null,
     * alive and not removed.
     */
    private static boolean hasOtherActiveClone(ServerPlayerEntity player, ShadowCloneEntity excluded) {
        for (ShadowCloneEntity clone : ShadowCloneJutsuService.getActiveClones(player)) {
            if (clone == null || clone == excluded || !clone.func_70089_S() || clone.field_70128_L) continue;
            return true;
        }
        return false;
    }

    /**
     * Sets and syncs the fixed cooldown on every slot from 1 to 8 that holds this jutsu, and
     * reports whether any slot did.
     */
    private static boolean applyFixedCooldownToCloneSlots(ServerPlayerEntity player, JutsuRequirement requirement, int ticks) {
        boolean sentSlotCooldown = false;
        for (int slot = 1; slot <= 8; ++slot) {
            if (!"naruto_uzumaki_multi_shadow_clone".equals(ShinobiBuildSystem.getCombatSlot(player, slot))) continue;
            JutsuCombatService.setModernCooldownFixed(player, slot, requirement, ticks);
            ShadowCloneJutsuService.sendCloneCooldown(player, slot, ticks, ticks);
            sentSlotCooldown = true;
        }
        return sentSlotCooldown;
    }

    /**
     * Only sends the remaining and total ticks to the client; unlike
     * applyFixedCooldownToCloneSlots, it stores no cooldown.
     */
    private static void syncCloneCooldownToCombatSlots(ServerPlayerEntity player, int remaining, int total) {
        for (int slot = 1; slot <= 8; ++slot) {
            if (!"naruto_uzumaki_multi_shadow_clone".equals(ShinobiBuildSystem.getCombatSlot(player, slot))) continue;
            ShadowCloneJutsuService.sendCloneCooldown(player, slot, remaining, total);
        }
    }

    /**
     * Validates before sending: the slot must be 1 to 8, both values must be non-negative, and
     * total must be at least remaining; otherwise it throws.
     */
    private static void sendCloneCooldown(ServerPlayerEntity player, int slot, int remaining, int total) {
        if (player == null) {
            throw new IllegalArgumentException("Shadow Clone cooldown sync requires a server player.");
        }
        if (slot < 1 || slot > 8) {
            throw new IllegalArgumentException(new StringBuilder().append("Shadow Clone cooldown sync references invalid slot ").append(slot).append(".").toString());
        }
        if (remaining < 0 || total < 0) {
            throw new IllegalArgumentException(new StringBuilder().append("Shadow Clone cooldown sync cannot be negative: remaining=").append(remaining).append(", total=").append(total).append(".").toString());
        }
        if (total < remaining) {
            throw new IllegalArgumentException(new StringBuilder().append("Shadow Clone cooldown sync total cannot be below remaining: remaining=").append(remaining).append(", total=").append(total).append(".").toString());
        }
        IceeMenuNetwork.sendCombatCooldown(player, slot, remaining, total);
    }

    /**
     * Rounds up to whole seconds with a floor of 1: 400 ticks gives 20, 21 ticks gives 2, and 1
     * tick gives 1.
     */
    private static int getSeconds(int ticks) {
        return Math.max(1, (int)Math.ceil((double)Math.max(0, ticks) / 20.0));
    }

    /**
     * Reads the stored start through the strict timestamp check; a start in the future is
     * rewritten to now in NBT and returned as now.
     */
    private static long readChargeStart(CompoundNBT data, long now, String source) {
        long started = ShadowCloneJutsuService.readRequiredTimestamp(data, CHARGE_START_KEY, source + " charge start");
        if (started > now) {
            data.func_74772_a(CHARGE_START_KEY, now);
            return now;
        }
        return started;
    }

    /**
     * A missing key reads as 0. A present but expired key is removed, yet its old value is still
     * returned, so the caller computes a non-positive remainder.
     */
    private static long readCooldownUntil(CompoundNBT data, String key, long now, String source) {
        if (!data.func_74764_b(key)) {
            return 0L;
        }
        long until = readRequiredTimestamp(data, key, source + " expiry");
        if (until <= now) {
            data.func_82580_o(key);
        }
        return until;
    }

    /**
     * Validates the stored start before removing it, so a malformed value throws instead of being
     * discarded without notice.
     */
    private static void validateAndClearChargeStart(ServerPlayerEntity player, String source) {
        CompoundNBT data = player.getPersistentData();
        if (!data.func_74764_b(CHARGE_START_KEY)) {
            return;
        }
        readChargeStart(data, player.field_70170_p.func_82737_E(), source);
        data.func_82580_o(CHARGE_START_KEY);
    }

    /**
     * Accepts any numeric NBT tag, since 99 matches every number type. The value, read as a
     * double, must be finite, whole and between 0 and the long maximum before it is read as a
     * long.
     */
    private static long readRequiredTimestamp(CompoundNBT data, String key, String label) {
        if (!data.func_150297_b(key, 99)) {
            throw new IllegalStateException(new StringBuilder().append(label).append(" must be numeric.").toString());
        }
        double raw = data.func_74769_h(key);
        // This rejects fractions, negatives, NaN and infinity, none of which would come back as
        // the same whole tick when read as a long.
        if (!Double.isFinite(raw) || Math.floor(raw) != raw || raw < 0.0 || raw > 9.223372036854776E18) {
            throw new IllegalStateException(new StringBuilder().append(label).append(" must be a non-negative whole tick in long range: ").append(raw).append(".").toString());
        }
        return data.func_74763_f(key);
    }

    /**
     * Sends a chat message rather than an action-bar message, because of the false flag; null or
     * empty messages are dropped.
     */
    private static void send(ServerPlayerEntity player, String message) {
        if (player != null && message != null && !message.isEmpty()) {
            player.func_146105_b(new StringTextComponent(message), false);
        }
    }

    /**
     * One candidate cast: the clone that casts, its target, the NPC definition to cast and the
     * requirement whose chakra cost the owner pays.
     */
    private static final class CastChoice {
        private final ShadowCloneEntity clone;
        private final LivingEntity target;
        private final JutsuRequirement requirement;
        private final NpcJutsuDefinition definition;

        private CastChoice(ShadowCloneEntity clone, LivingEntity target, JutsuRequirement requirement, NpcJutsuDefinition definition) {
            this.clone = clone;
            this.target = target;
            this.requirement = requirement;
            this.definition = definition;
        }
    }

    /**
     * Pairs a battle-bar requirement with its resolved NPC definition; built once per slot and
     * shared by all clones in the search.
     */
    private static final class HotbarJutsuChoice {
        private final JutsuRequirement requirement;
        private final NpcJutsuDefinition definition;

        private HotbarJutsuChoice(JutsuRequirement requirement, NpcJutsuDefinition definition) {
            this.requirement = requirement;
            this.definition = definition;
        }
    }

    /**
     * Flags set during the cast search, each recording that one stage found at least one match.
     */
    private static final class CastSearchReport {
        private boolean hasMatureClone;
        private boolean hasReadyClone;
        private boolean hasEligibleHotbarJutsu;
        private boolean hasCloneSupportedJutsu;
        private boolean hasTarget;
        private boolean hasInRangeTarget;

        /**
         * Checks the flags in search order and reports the first stage that found nothing; if
         * every flag is set, it returns the general message.
         */
        private String getFailureMessage() {
            if (!this.hasMatureClone) {
                return "No mature shadow clone is ready yet.";
            }
            if (!this.hasReadyClone) {
                return "Mature shadow clones are still recovering.";
            }
            if (!this.hasEligibleHotbarJutsu) {
                return "No clone-compatible jutsu found on your battle bar.";
            }
            if (!this.hasCloneSupportedJutsu) {
                return "No hotbar jutsu can be used by shadow clones yet.";
            }
            if (!this.hasTarget) {
                return "No valid clone jutsu target nearby.";
            }
            if (!this.hasInRangeTarget) {
                return "No clone jutsu is in range of a valid target.";
            }
            return "No mature clone has a valid hotbar jutsu target.";
        }
    }
}

/*
 * Runs the Tailed Beast transformation for server players. It starts and ends the mode, steps the
 * form up and down, handles in-form inputs (bomb, melee, roar, flight, mount) and scales health,
 * speed and damage. All session data lives in one compound in the player's persistent data.
 * readState parses and re-checks that compound on every access and clears it when the beast is
 * unknown, no longer lore-authorized, beyond the player's mastery or malformed. Each mutator
 * writes a fresh toNbt copy back. Forge event handlers tick the session, count session and mastery
 * time and rebroadcast visuals; on death, logout or dimension change they end the mode, and on
 * clone, respawn or login they clear any stored session.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import net.mcreator.iceeramen.IceeramenModElements;
import net.mcreator.iceeramen.systems.bosses.tailedbeast.TailedBeastCompanionEntity;
import net.mcreator.iceeramen.systems.exams.LoreChuninEventService;
import net.mcreator.iceeramen.systems.progression.IceeMenuSnapshotScheduler;
import net.mcreator.iceeramen.systems.progression.JutsuCastContext;
import net.mcreator.iceeramen.systems.progression.JutsuCombatService;
import net.mcreator.iceeramen.systems.progression.JutsuRequirement;
import net.mcreator.iceeramen.systems.progression.JutsuRequirementRegistry;
import net.mcreator.iceeramen.systems.progression.ProgressionSystem;
import net.mcreator.iceeramen.systems.progression.ShinobiBuildSystem;
import net.mcreator.iceeramen.systems.progression.ShinobiHubSessionSystem;
import net.mcreator.iceeramen.systems.progression.ShinobiUnlockService;
import net.mcreator.iceeramen.systems.progression.TailedBeastCollectionService;
import net.mcreator.iceeramen.systems.progression.TailedBeastDefinitionRegistry;
import net.mcreator.iceeramen.systems.progression.TailedBeastMasterySystem;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.ai.attributes.AttributeModifier;
import net.minecraft.entity.ai.attributes.Attributes;
import net.minecraft.entity.ai.attributes.ModifiableAttributeInstance;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.SoundCategory;
import net.minecraft.util.SoundEvent;
import net.minecraft.util.text.StringTextComponent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityTravelToDimensionEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "iceeramen")
public final class TailedBeastModeSystem {
    public static final String REQUIREMENT_ID = "tailed_beast_stage_1";
    public static final String STAGE_TWO_REQUIREMENT_ID = "tailed_beast_stage_2";
    public static final String STAGE_THREE_REQUIREMENT_ID = "tailed_beast_stage_3";
    public static final String FULL_MODE_REQUIREMENT_ID = "tailed_beast_mode";
    public static final String CHAKRA_MODE_REQUIREMENT_ID = "tailed_beast_chakra_mode";
    public static final String CHAKRA_MODE_TWO_REQUIREMENT_ID = "tailed_beast_chakra_mode_2";
    public static final int STAGE = 1;
    public static final int TAIL_COUNT = 1;
    /**
     * All six ids pass isTailedBeastRequirement, but toggleStageOne accepts only the first four,
     * so the two chakra-mode ids go through the lore gate without being able to start the cloak
     * here.
     */
    private static final Set<String> TAILED_BEAST_REQUIREMENT_IDS = Collections.unmodifiableSet(new HashSet<>(
            Arrays.asList(REQUIREMENT_ID, STAGE_TWO_REQUIREMENT_ID, STAGE_THREE_REQUIREMENT_ID,
                    FULL_MODE_REQUIREMENT_ID, CHAKRA_MODE_REQUIREMENT_ID, CHAKRA_MODE_TWO_REQUIREMENT_ID)));
    /**
     * Key of the serialized ModeState in the entity's persistent data; readState treats its
     * presence as a running session, so every write of state.toNbt() under it is the save step.
     */
    private static final String ACTIVE_STATE_KEY = "iceeramen_tailed_beast_stage_1_state";
    static final String COMPANION_KEY = "companion";
    /**
     * Holds the last state written at death for stages 2 and 3; endActiveMode leaves it in place
     * so visualDetails can still answer for the dead entity, while startMode, logout, dimension
     * changes and clearLifecycleState remove it.
     */
    private static final String TERMINAL_VISUAL_KEY = "iceeramen_tailed_beast_death_visual";
    private static final String REQUIREMENT_KEY = "requirement";
    private static final String STAGE_KEY = "stage";
    private static final String TAIL_COUNT_KEY = "tails";
    private static final String ACTIVATION_TICK_KEY = "activation_tick";
    private static final String VISUAL_SEED_KEY = "visual_seed";
    private static final String BEAST_ID_KEY = "beast_id";
    private static final String SLOT_KEY = "slot";
    /**
     * NBT type ids passed to the typed contains check: 3 int, 4 long, 8 string, 10 compound.
     */
    private static final int TAG_INT = 3;
    private static final int TAG_LONG = 4;
    private static final int TAG_STRING = 8;
    private static final int TAG_COMPOUND = 10;
    /**
     * Fixed modifier ids let refresh and removal find and replace this class's own attribute
     * modifiers without touching any others on the same attributes.
     */
    private static final UUID HEALTH_MODIFIER_ID = UUID.fromString("63d247eb-ddda-4132-8c74-6a6278436370");
    private static final UUID SPEED_MODIFIER_ID = UUID.fromString("a6db35f2-4274-4bc9-b366-0bd35924210b");

    private TailedBeastModeSystem() {
    }

    /**
     * Builds a visual state at step zero of the nine-tail form list, not detached, with the beast
     * id passed through the registry lookup.
     */
    public static TailedBeastModeSystem.ActiveState stageOneVisualState(String beastId, long activationGameTick,
                                                                        long visualSeed) {
        return new TailedBeastModeSystem.ActiveState(beastId, activationGameTick, visualSeed);
    }

    /**
     * Null-safe membership test against the six ids; null or any other id gives false.
     */
    public static boolean isTailedBeastRequirement(String requirementId) {
        return requirementId != null && TAILED_BEAST_REQUIREMENT_IDS.contains(requirementId);
    }

    /**
     * Any requirement outside the six tailed-beast ids passes at once. For players, lore authority
     * is reconciled first so a revoked beast is noticed before the check. Success needs both an
     * authorized known selection and enough mastery for that requirement. When notify is set, the
     * failure message tells the two cases apart: an authorized selection means mastery is short,
     * otherwise the beast is not assigned.
     */
    public static boolean canUseLoreAssignedRequirement(LivingEntity entity, String requirementId, boolean notify) {
        if (!isTailedBeastRequirement(requirementId)) {
            return true;
        } else {
            if (entity instanceof ServerPlayerEntity) {
                TailedBeastCollectionService.reconcileLoreAuthority((ServerPlayerEntity) entity);
            }

            if (hasLoreAuthorizedSelection(entity)
                    && TailedBeastMasterySystem.canUseRequirement(entity, requirementId)) {
                return true;
            } else {
                if (notify && entity instanceof ServerPlayerEntity) {
                    ShinobiUnlockService.message((ServerPlayerEntity) entity,
                            hasLoreAuthorizedSelection(entity) ? "This form requires more Tailed Beast mastery."
                                    : "Tailed Beasts are assigned through server lore this season.");
                }

                return false;
            }
        }
    }

    /**
     * A null entity, an unknown selected id, or an id not lore-authorized for this entity all give
     * false.
     */
    public static boolean hasLoreAuthorizedSelection(LivingEntity entity) {
        if (entity == null) {
            return false;
        } else {
            String beastId = TailedBeastCollectionService.getSelectedId(entity);
            return TailedBeastDefinitionRegistry.isKnownId(beastId)
                    && TailedBeastCollectionService.isLoreAuthorized(entity, beastId);
        }
    }

    /**
     * Entry point of the mode slot: the first cast starts the mode at step zero, and a cast while
     * active ends it with the exit cooldown. Any of the four form ids is accepted, but the chakra
     * cost and cooldown key always come from "tailed_beast_stage_1", so all four share one
     * cooldown. A wrong requirement id or a non-mode slot throws; sealing, lore, mastery, cooldown
     * and chakra failures return false.
     */
    public static boolean toggleStageOne(JutsuCastContext context) {
        JutsuCastContext castContext = JutsuCastContext.require(context, "Tailed Beast Cloak cast");
        if (!Arrays
                .asList(REQUIREMENT_ID, STAGE_TWO_REQUIREMENT_ID, STAGE_THREE_REQUIREMENT_ID, FULL_MODE_REQUIREMENT_ID)
                .contains(castContext.getRequirement().getId())) {
            throw new IllegalArgumentException("Unsupported tailed beast mode entry");
        } else {
            ServerPlayerEntity player = castContext.getPlayer();
            if (UzumakiChainsSealingSystem.isSealing(player)) {
                return false;
            } else {
                if (!ShinobiBuildSystem.isModeSlot(castContext.getSlot())) {
                    throw new IllegalArgumentException("Tailed Beast Cloak must be assigned to the mode slot, received slot "
                            + castContext.getSlot() + ".");
                } else if (!canUseLoreAssignedRequirement(player, castContext.getRequirement().getId(), true)) {
                    return false;
                } else if (isActive(player)) {
                    return endActiveMode(player, true);
                } else {
                    String beastId = TailedBeastCollectionService.getSelectedId(player);
                    if (TailedBeastDefinitionRegistry.isKnownId(beastId)
                            && TailedBeastCollectionService.isLoreAuthorized(player, beastId)) {
                        JutsuRequirement requirement = requireStageOneRequirement();
                        // The cooldown is checked before chakra is spent, so a cast refused by the
                        // cooldown costs no chakra.
                        if (JutsuCombatService.remainingCooldown(player, "tailed_beast_stage_1") > 0) {
                            ShinobiUnlockService.message(player, "Tailed Beast form is still on its shared exit cooldown.");
                            return false;
                        } else if (!castContext.spendChakra(requirement.getChakraCost())) {
                            return false;
                        } else {
                            JutsuCombatService.clearOtherActiveModes(player, "tailed_beast_stage_1");
                            startMode(player, castContext.getSlot());
                            return true;
                        }
                    } else {
                        ShinobiUnlockService.message(player, "Tailed Beasts are assigned through server lore this season.");
                        return false;
                    }
                }
            }
        }
    }

    /**
     * An empty compound is accepted; null or one with more than 32 keys throws. Any other compound
     * must parse fully as a ModeState, so malformed details surface as the exceptions from
     * fromNbt. toNbt writes 19 keys, leaving room for the extra keys visualDetails adds.
     */
    public static void validateVisualDetails(CompoundNBT details) {
        if (details != null && details.func_150296_c().size() <= 32) {
            if (!details.isEmpty()) {
                TailedBeastModeSystem.ModeState.fromNbt(details);
            }

        } else {
            throw new IllegalArgumentException("Invalid form details");
        }
    }

    /**
     * For a live session, returns the stored fields plus the mastery snapshot, game time, flight
     * flag and body yaw. In full form it also writes the companion's maximum health into the
     * companion compound made by toNbt. A dead entity with a kept death visual gets a validated
     * copy, so callers cannot alter the stored tag. Anything else gets an empty compound.
     */
    public static CompoundNBT visualDetails(LivingEntity entity) {
        TailedBeastModeSystem.ModeState state = readState(entity);
        if (state != null) {
            CompoundNBT details = state.toNbt();
            TailedBeastMasterySystem.putSnapshot(entity, state.beastId, details);
            details.func_74768_a("session_limit_ticks", state.sessionLimit);
            details.func_74772_a("server_tick", entity.field_70170_p.func_82737_E());
            details.func_74757_a("flying", FullTailedBeastFlightSystem.isFlying(entity));
            details.func_74776_a("body_yaw", FullTailedBeastBodySystem.bodyYaw(entity));
            if (state.form().stage == 4) {
                details.func_74775_l("companion")
                        .func_74776_a("max", (float) TailedBeastMountSystem.maximumHealth(state.beastId));
            }

            return details;
        } else if (entity != null && !entity.func_70089_S()
                && entity.getPersistentData().func_150297_b("iceeramen_tailed_beast_death_visual", TAG_COMPOUND)) {
            CompoundNBT terminal = entity.getPersistentData().func_74775_l("iceeramen_tailed_beast_death_visual");
            validateVisualDetails(terminal);
            return terminal.func_74737_b();
        } else {
            return new CompoundNBT();
        }
    }

    /**
     * True only in stages 2 and 3 while action 2 is inside its 112-tick window. For example,
     * actionTick 1000 at game time 1050 gives age 50 and true; at 1112 the age is 112 and false. A
     * negative age, from a game time behind the stored tick, is also false.
     */
    public static boolean isBombPlaying(LivingEntity entity) {
        if (entity != null && entity.func_70089_S()) {
            TailedBeastModeSystem.ModeState state = readState(entity);
            if (state != null && state.form().stage != 4 && state.action == 2 && state.form().stage >= 2) {
                long age = entity.field_70170_p.func_82737_E() - state.actionTick;
                return age >= 0L && age < 112L;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Within the bomb window, movement is locked for the first 80 ticks only: with actionTick 1000
     * that covers game times 1000 through 1079, while the bomb itself plays until 1111.
     */
    public static boolean isBombMovementLocked(LivingEntity entity) {
        if (!isBombPlaying(entity)) {
            return false;
        } else {
            TailedBeastModeSystem.ModeState state = readState(entity);
            return entity.field_70170_p.func_82737_E() - state.actionTick < 80L;
        }
    }

    /**
     * Returns null without a session and in full form, so cloak balance (damage reduction,
     * bonuses) never applies to the full beast.
     */
    public static TailedBeastStageOneBalance getBalance(LivingEntity entity) {
        TailedBeastModeSystem.ModeState state = readState(entity);
        return state != null && state.form().stage != 4
                ? TailedBeastStageOneBalance.forForm(state.beastId, state.form().stage, state.form().tails)
                : null;
    }

    /**
     * Handles one client input for the running session. The packet must name the current session
     * by activation tick and visual seed and carry a sequence number above the last accepted one,
     * so stale or replayed inputs are refused. Inputs 8 and 9 dismount and remount, 5 and 6 roar
     * in full form, 7 toggles full-form flight, 3 starts a bomb, 4 a melee, and 1 and 2 step the
     * form. Every refusal of input 3 resends the authoritative state to the player.
     */
    public static boolean acceptFormInput(ServerPlayerEntity player, long activationTick, long seed, int sequence,
                                          int input) {
        if (UzumakiChainsSealingSystem.isSealing(player)) {
            if (input == 3) {
                acknowledgeRejectedBomb(player);
            }

            return false;
        } else if (!LoreChuninEventService.canAct(player)) {
            if (input == 3) {
                acknowledgeRejectedBomb(player);
            }

            return false;
        } else {
            TailedBeastModeSystem.ModeState state = readState(player);
            if (state != null && player.func_70089_S()
                    && state.activationGameTick == activationTick
                    && state.visualSeed == seed && sequence > state.sequence) {
                // Lost lore authority ends the whole session through clearLifecycleState, with its
                // exit cooldown, rather than refusing just this input.
                if (!TailedBeastCollectionService.isLoreAuthorized(player, state.beastId)) {
                    clearLifecycleState(player);
                    return false;
                } else {
                    long now = player.field_70170_p.func_82737_E();
                    // The sequence is saved before the input is dispatched, so even an input
                    // refused further down uses up its number.
                    state.sequence = sequence;
                    player.getPersistentData().func_218657_a("iceeramen_tailed_beast_stage_1_state", state.toNbt());
                    if (input == 8) {
                        boolean dismounted = TailedBeastMountSystem.dismount(player);
                        TailedBeastVisualNetwork.sendActive(player, getActiveState(player));
                        return dismounted;
                    } else if (input == 9) {
                        return TailedBeastMountSystem.remountNearby(player);
                    } else if (state.form().stage == 4 && (input == 5 || input == 6)) {
                        return TailedBeastMountSystem.roar(player);
                    } else if (state.form().stage == 4 && input != 1 && input != 2 && input != 4 && input != 7) {
                        return false;
                    } else {
                        // Inputs other than form up (1) and form down (2) trigger actions within the current form.
                        if (input != 1 && input != 2) {
                            if (input == 7) {
                                // Flight exists only in full form and is refused while bomb
                                // movement is locked.
                                if (state.form().stage != 4 || isBombMovementLocked(player)) {
                                    return false;
                                }

                                boolean changed = FullTailedBeastFlightSystem.toggle(player);
                                TailedBeastVisualNetwork.sendActive(player, getActiveState(player));
                                return changed;
                            }

                            // Stage 1 has no in-form actions, and nothing new starts while a bomb
                            // is inside its 112-tick window; a refused bomb still resyncs the
                            // player.
                            if (state.form().stage < 2 || state.action == 2 && now - state.actionTick < 112L) {
                                if (input == 3) {
                                    acknowledgeRejectedBomb(player);
                                }

                                return false;
                            }

                            if (input == 3) {
                                // The bomb system receives the current active state and time;
                                // action 2 is recorded only if it accepts, so a failed start
                                // leaves the previous action untouched.
                                if (!PlayerTailedBeastBombSystem.start(player, getActiveState(player), now)) {
                                    acknowledgeRejectedBomb(player);
                                    return false;
                                }

                                state.action = 2;
                                state.actionVariant = 0;
                                state.actionTick = now;
                            } else {
                                if (input == 4) {
                                    // A swing lasts 10 ticks in stages 2 and 3; in full form it
                                    // lasts the duration of the rig attack for the current
                                    // variant.
                                    int duration = state.form().stage == 4
                                            ? FullTailedBeastRig.of(state.beastId).attack(state.actionVariant).durationTicks
                                            : 10;

                                    if (player.func_175149_v()) {
                                        return false;
                                    }
                                    // Input during a running swing is buffered in stages 2 and 3
                                    // through queueNext and reported as accepted without changing
                                    // state; full form drops it.
                                    if (state.action == 3 && now - state.actionTick < duration) {
                                        if (state.form().stage >= 4) {
                                            return false;
                                        }

                                        TailedBeastMeleeSystem.queueNext(player, state.activationGameTick,
                                                state.visualSeed);
                                        return true;
                                    }

                                    // Full-form combo: the chain resets when more than 30 ticks
                                    // passed since the last action, and the variant cycles through
                                    // the rig's attacks. With 3 attacks and comboIndex 2, the
                                    // variant becomes 2 and comboIndex wraps to 0.
                                    if (state.form().stage == 4) {
                                        if (now - state.actionTick > 30L) {
                                            state.comboIndex = 0;
                                        }

                                        state.actionVariant = state.comboIndex % FullTailedBeastRig.of(state.beastId)
                                                .attackCount();
                                        state.comboIndex = (state.comboIndex + 1) % FullTailedBeastRig
                                                .of(state.beastId).attackCount();
                                    }

                                    state.action = 3;
                                    state.actionTick = now;
                                } else {
                                    if (input != 5 && input != 6) {
                                        return false;
                                    }

                                    if (state.form().stage != 4 || state.action == 3
                                            && now - state.actionTick < FullTailedBeastRig.of(state.beastId)
                                            .attack(state.actionVariant).durationTicks) {
                                        return false;
                                    }

                                    state.action = 1;
                                    state.actionVariant = input == 6 ? 1 : 0;
                                    state.actionTick = now;
                                }
                            }

                            // The state must be saved before getActiveState below, because that
                            // call rereads the stored tag rather than using this object.
                            player.getPersistentData().func_218657_a("iceeramen_tailed_beast_stage_1_state",
                                    state.toNbt());
                            FullTailedBeastBodySystem.tick(player);

                            if (input == 3) {
                                TailedBeastBombMovement.lock(player);
                            }

                            // Only a melee input starts the melee system; any other accepted
                            // action clears its state.
                            if (input == 4) {
                                TailedBeastMeleeSystem.start(player, state.activationGameTick, state.visualSeed, now);
                            } else {
                                TailedBeastMeleeSystem.clear(player);
                            }

                            TailedBeastVisualNetwork.sendActive(player, getActiveState(player));
                            return true;
                        }

                        // Form steps are limited to one per 10 ticks since the last transition and
                        // are blocked while a bomb is inside its 112-tick window.
                        if (now - state.transitionTick < 10L
                                || state.action == 2 && now - state.actionTick < 112L) {
                            return false;
                        } else {
                            // Stepping down out of full form recalls the companion; the value
                            // recall returns replaces the stored companion health, and the
                            // companion is marked attached again.
                            if (state.form().stage == 4 && input == 2) {
                                state.beastHealth = TailedBeastMountSystem.recall(player, state.beastHealth);
                                state.detached = false;
                            }

                            // The beast's tail number caps the form list and the step moves by
                            // one. Stepping below zero or past the last form for that cap is
                            // refused; from step 0, input 2 gives -1 and returns false.
                            int cap = TailedBeastDefinitionRegistry.require(state.beastId).getTailNumber();
                            int next = state.step + (input == 1 ? 1 : -1);
                            if (next < 0 || next >= TailedBeastFormProgression.forms(cap).size()) {
                                return false;
                            } else {
                                TailedBeastFormProgression.Form form = TailedBeastFormProgression.at(cap, next);
                                if (!TailedBeastMasterySystem.canUseStep(player, state.beastId, next)) {
                                    // The lock message converts the missing mastery ticks to hours
                                    // at 72000 ticks per hour, so 36000 ticks still needed shows
                                    // "0.50".
                                    long remaining = TailedBeastMasterySystem.thresholdTicks(cap, next)
                                            - TailedBeastMasterySystem.getTicks(player, state.beastId);
                                    ShinobiUnlockService.message(player,
                                            "Form locked: " + String.format(Locale.ROOT, "%.2f", (double) remaining / 72000.0D)
                                                    + " more mastery hours required.");
                                    // After the refusal, the unchanged state is broadcast again so
                                    // clients stay in step with the server.
                                    TailedBeastVisualNetwork.sendActive(player, getActiveState(player));
                                    return false;
                                } else {
                                    // stageChange is true only when the stage number differs, not
                                    // when only the tail count changes; it selects both the new
                                    // action and the sound.
                                    boolean stageChange = form.stage != state.form().stage;
                                    state.previousStep = state.step;
                                    state.step = next;
                                    state.transitionTick = now;
                                    // Any stage change that lands on stage 2 or above sets action
                                    // 1, whichever direction it goes. Tail steps within a stage,
                                    // and a return to stage 1, set action 0. Full form always uses
                                    // variant 1.
                                    state.action = stageChange && form.stage > 1 ? 1 : 0;
                                    state.actionVariant = form.stage == 4 ? 1 : 0;
                                    // A companion health of -1 means unset, so the first entry
                                    // into full form starts the companion at its maximum.
                                    if (form.stage == 4 && state.beastHealth < 0.0F) {
                                        state.beastHealth = (float) TailedBeastMountSystem
                                                .maximumHealth(state.beastId);
                                    }

                                    state.comboIndex = 0;
                                    state.actionTick = now;
                                    // Flight is cleared whenever the new form is below full form.
                                    if (form.stage < 4) {
                                        FullTailedBeastFlightSystem.clear(player);
                                    }

                                    playFormSound(player, state.beastId, form.stage, stageChange, input == 1);
                                    // Shown on the action bar: stage 2 with 3 tails reads "Tailed
                                    // Beast Stage 2 - 3 tails", full form begins with "Full Tailed
                                    // Beast", and a single tail uses "tail".
                                    player.func_146105_b(new StringTextComponent(
                                            (form.stage == 4 ? "Full Tailed Beast" : "Tailed Beast Stage " + form.stage)
                                                    + " - " + form.tails + (form.tails == 1 ? " tail" : " tails")), true);
                                    player.getPersistentData().func_218657_a("iceeramen_tailed_beast_stage_1_state",
                                            state.toNbt());
                                    FullTailedBeastBodySystem.tick(player);
                                    // Summoning runs only after the new state is saved, whenever
                                    // the step leaves the player in full form.
                                    if ((input == 1 || input == 2) && state.form().stage == 4) {
                                        TailedBeastMountSystem.summon(player);
                                    }

                                    if (input == 1 || input == 2) {
                                        // The player's dimensions are recomputed after every form
                                        // step.
                                        player.func_213323_x_();
                                    }

                                    if (input == 1 || input == 2) {
                                        // Modifiers are recomputed from the saved state;
                                        // refreshGameplayModifiers keeps the health ratio when the
                                        // maximum changes.
                                        refreshGameplayModifiers(player);
                                    }

                                    if (input == 3) {
                                        TailedBeastBombMovement.lock(player);
                                    }

                                    // In this branch the input is always 1 or 2, so the melee
                                    // state is cleared.
                                    if (input == 4) {
                                        TailedBeastMeleeSystem.start(player, state.activationGameTick, state.visualSeed,
                                                now);
                                    } else {
                                        TailedBeastMeleeSystem.clear(player);
                                    }

                                    TailedBeastVisualNetwork.sendActive(player, getActiveState(player));
                                    return true;
                                }
                            }
                        }
                    }
                }
            } else {
                // No state, a dead player, a session mismatch or a stale sequence all end here.
                if (input == 3) {
                    acknowledgeRejectedBomb(player);
                }

                return false;
            }
        }
    }

    /**
     * Starts a queued melee without a client input, in stages 2 and 3 only. It refuses while
     * sealed, in spectator mode, during a bomb window, or within 10 ticks of the last swing. On
     * success it records action 3, saves, starts the melee system and broadcasts.
     */
    static boolean startBufferedMelee(ServerPlayerEntity player) {
        TailedBeastModeSystem.ModeState state = readState(player);
        if (state == null || !player.func_70089_S() || player.func_175149_v() || state.form().stage < 2
                || state.form().stage >= 4 || UzumakiChainsSealingSystem.isSealing(player)) {
            return false;
        } else {
            long now = player.field_70170_p.func_82737_E();
            if (state.action != 2 || now - state.actionTick >= 112L) {
                if (state.action == 3 && now - state.actionTick < 10L) {
                    return false;
                } else {
                    state.action = 3;
                    state.actionTick = now;
                    player.getPersistentData().func_218657_a("iceeramen_tailed_beast_stage_1_state", state.toNbt());
                    TailedBeastMeleeSystem.start(player, state.activationGameTick, state.visualSeed, now);
                    TailedBeastVisualNetwork.sendActive(player, getActiveState(player));
                    return true;
                }
            } else {
                return false;
            }
        }
    }

    /**
     * Sends the authoritative state to the player alone: the inactive message when no session
     * remains, otherwise the current active state.
     */
    private static void acknowledgeRejectedBomb(ServerPlayerEntity player) {
        ActiveState live = getActiveState(player);
        if (live == null) {
            TailedBeastVisualNetwork.sendInactiveTo(player, player);
        } else {
            TailedBeastVisualNetwork.sendActiveTo(player, player, live);
        }
    }

    /**
     * readState validates and may clear, so even this query can end an invalid session as a side
     * effect.
     */
    public static boolean isActive(LivingEntity entity) {
        return readState(entity) != null;
    }

    public static boolean isRidingFullBeast(LivingEntity entity) {
        return TailedBeastCompanionEntity.isOwnerRiding(entity);
    }

    public static boolean isFullBeastDetached(LivingEntity entity) {
        TailedBeastModeSystem.ModeState state = readState(entity);
        return state != null && state.detached;
    }

    /**
     * -1 marks companion health as unset and is reported as the companion's maximum; with no
     * session the result is 0.
     */
    static float beastHealth(LivingEntity entity) {
        TailedBeastModeSystem.ModeState state = readState(entity);
        if (state == null) {
            return 0.0F;
        } else {
            return state.beastHealth < 0.0F
                    ? (float) TailedBeastMountSystem.maximumHealth(state.beastId)
                    : state.beastHealth;
        }
    }

    /**
     * Non-finite values are ignored and negatives clamp to zero; nothing happens without a
     * session.
     */
    static void setBeastHealth(ServerPlayerEntity player, float health) {
        TailedBeastModeSystem.ModeState state = readState(player);
        if (state != null && Float.isFinite(health)) {
            state.beastHealth = Math.max(0.0F, health);
            player.getPersistentData().func_218657_a("iceeramen_tailed_beast_stage_1_state", state.toNbt());
        }
    }

    /**
     * Applies only in full form; changing detachment also resets action, variant and combo and
     * restarts the action clock at the current game time.
     */
    static void setDetached(ServerPlayerEntity player, boolean detached) {
        TailedBeastModeSystem.ModeState state = readState(player);
        if (state != null && state.form().stage == 4) {
            state.detached = detached;
            state.action = 0;
            state.actionVariant = 0;
            state.comboIndex = 0;
            state.actionTick = player.field_70170_p.func_82737_E();
            player.getPersistentData().func_218657_a("iceeramen_tailed_beast_stage_1_state", state.toNbt());
        }
    }

    /**
     * True while action 2 is inside its 112-tick window, in any form.
     */
    static boolean beastBusy(ServerPlayerEntity player) {
        TailedBeastModeSystem.ModeState state = readState(player);
        return state != null && state.action == 2
                && player.field_70170_p.func_82737_E() - state.actionTick < 112L;
    }

    /**
     * Immutable snapshot for visuals and networking; null when no valid session exists.
     */
    public static TailedBeastModeSystem.ActiveState getActiveState(LivingEntity entity) {
        TailedBeastModeSystem.ModeState state = readState(entity);
        return state == null ? null
                : new TailedBeastModeSystem.ActiveState(state.beastId, state.activationGameTick, state.visualSeed,
                state.form(), state.detached);
    }

    /**
     * The bonus is a fraction of the fortitude-derived player maximum health: a derived 40 with a
     * fraction of 0.25 adds 10. A null balance throws.
     */
    public static double calculateHealthBonus(double effectiveFortitude, int level,
                                              TailedBeastStageOneBalance balance) {
        if (balance == null) {
            throw new IllegalArgumentException("Tailed Beast Stage 1 health calculation requires a balance tier.");
        } else {
            return ShinobiBuildSystem.calculateFortitudeDerivedPlayerMaxHealth(effectiveFortitude, level)
                    * balance.getHealthBonusFraction();
        }
    }

    /**
     * Without a cloak balance (no session, or full form) the damage is only validated and passed
     * through; otherwise the jutsu multiplier is applied.
     */
    public static float applyJutsuDamageBonus(ServerPlayerEntity player, float statScaledDamage) {
        TailedBeastStageOneBalance balance = authorizedDamageBalance(player);
        return balance == null ? requireValidDamage(statScaledDamage) : applyJutsuDamageBonus(statScaledDamage, balance);
    }

    /**
     * Same path as the jutsu variant, but it applies the balance's melee multiplier.
     */
    public static float applyMeleeDamageBonus(ServerPlayerEntity player, float statScaledDamage) {
        TailedBeastStageOneBalance balance = authorizedDamageBalance(player);
        return balance == null ? requireValidDamage(statScaledDamage) : applyMeleeDamageBonus(statScaledDamage, balance);
    }

    /**
     * Null without a session or in full form. A lost lore authorization clears the whole session
     * before returning null, so the damage then stays unscaled.
     */
    private static TailedBeastStageOneBalance authorizedDamageBalance(ServerPlayerEntity player) {
        requireServerPlayer(player, "Tailed Beast damage scaling");
        TailedBeastModeSystem.ModeState state = readState(player);
        if (state == null) {
            return null;
        }

        if (!TailedBeastCollectionService.isLoreAuthorized(player, state.beastId)) {
            clearLifecycleState(player);
            return null;
        }

        if (state.form().stage == 4) {
            return null;
        }

        return TailedBeastStageOneBalance.forForm(state.beastId, state.form().stage, state.form().tails);
    }

    /**
     * For callers that already hold a balance; a null balance throws here instead of passing the
     * damage through.
     */
    static float applyJutsuDamageBonus(float statScaledDamage, TailedBeastStageOneBalance balance) {
        if (balance == null) {
            throw new IllegalArgumentException("Tailed Beast jutsu scaling requires a balance.");
        } else {
            return scaleDamage(statScaledDamage, balance.getJutsuDamageMultiplier());
        }
    }

    /**
     * Melee counterpart of the overload above, with the same null handling.
     */
    static float applyMeleeDamageBonus(float statScaledDamage, TailedBeastStageOneBalance balance) {
        if (balance == null) {
            throw new IllegalArgumentException("Tailed Beast melee scaling requires a balance.");
        } else {
            return scaleDamage(statScaledDamage, balance.getMeleeDamageMultiplier());
        }
    }

    /**
     * Validates the input, multiplies in double precision and throws if the float result is
     * infinite: 10 with a multiplier of 1.5 gives 15.
     */
    private static float scaleDamage(float statScaledDamage, double multiplier) {
        float validatedDamage = requireValidDamage(statScaledDamage);
        float scaled = (float) ((double) validatedDamage * multiplier);
        if (!Float.isFinite(scaled)) {
            throw new IllegalStateException("Tailed Beast damage overflowed: " + statScaledDamage + ".");
        } else {
            return scaled;
        }
    }

    /**
     * NaN and infinities fail the finite check, and negative values are rejected too.
     */
    private static float requireValidDamage(float statScaledDamage) {
        if (Float.isFinite(statScaledDamage) && !(statScaledDamage < 0.0F)) {
            return statScaledDamage;
        } else {
            throw new IllegalArgumentException(
                    "Tailed Beast damage must be finite and non-negative: " + statScaledDamage + ".");
        }
    }

    /**
     * LOW priority lets other handlers adjust or cancel first. Cancelled events, non-positive
     * amounts and sources that SusanooModeSystem does not allow to be reduced are skipped, and
     * full form has no balance. With a reduction fraction of 0.2, 10 damage becomes 8.
     */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onLivingDamage(LivingDamageEvent event) {
        if (event.getEntityLiving() instanceof ServerPlayerEntity && !event.isCanceled() && !(event.getAmount() <= 0.0F)
                && SusanooModeSystem.canReduceDamage(event.getSource())) {
            TailedBeastStageOneBalance balance = getBalance(event.getEntityLiving());
            if (balance != null) {
                event.setAmount((float) ((double) event.getAmount() * (1.0D - balance.getDamageReductionFraction())));
            }
        }
    }

    /**
     * Clears the sealing flag and the bomb, movement, melee, body, flight and mount subsystems
     * before reading state, so they reset even when no session exists. With a session it deletes
     * the state, drops modifiers, broadcasts inactivity and finishes the channel in the stored
     * slot with an exit cooldown derived from the session limit, then returns true. The death
     * visual key is left in place.
     */
    public static boolean endActiveMode(ServerPlayerEntity player, boolean applyCooldown) {
        requireServerPlayer(player, "Tailed Beast Cloak deactivation");
        player.getPersistentData().func_82580_o("iceeramen_tb_sealing_cleanup");
        TailedBeastBombMovement.clear(player);
        PlayerTailedBeastBombSystem.clear(player);
        TailedBeastMeleeSystem.clear(player);
        FullTailedBeastBodySystem.clear(player);
        FullTailedBeastFlightSystem.clear(player);
        TailedBeastMountSystem.clear(player);
        TailedBeastModeSystem.ModeState state = readState(player);
        if (state == null) {
            removeGameplayModifiers(player);
            return false;
        } else {
            player.getPersistentData().func_82580_o("iceeramen_tailed_beast_stage_1_state");
            removeGameplayModifiers(player);
            TailedBeastVisualNetwork.sendInactive(player);
            JutsuCombatService.finishModernChannel(player, "tailed_beast_stage_1", state.slot,
                    TailedBeastMasterySystem.exitCooldownTicks(state.sessionLimit));
            return true;
        }
    }

    /**
     * Reads the stored tag directly instead of through readState, so mastery steps are not checked
     * here. It returns true when something was removed: modifiers left without a session, or the
     * whole state when the tag is not a compound, lacks a string beast id, names an unknown or
     * unauthorized beast, or fails to parse. A valid session returns false.
     */
    public static boolean reconcileActiveLoreAuthority(ServerPlayerEntity player) {
        requireServerPlayer(player, "Tailed Beast Cloak lore reconciliation");
        CompoundNBT persistentData = player.getPersistentData();
        if (!persistentData.func_74764_b("iceeramen_tailed_beast_stage_1_state")) {
            return removeGameplayModifiers(player);
        } else if (!persistentData.func_150297_b("iceeramen_tailed_beast_stage_1_state", TAG_COMPOUND)) {
            return clearLifecycleState(player);
        } else {
            CompoundNBT stored = persistentData.func_74775_l("iceeramen_tailed_beast_stage_1_state");
            if (!stored.func_150297_b("beast_id", TAG_STRING)) {
                return clearLifecycleState(player);
            } else {
                String beastId = stored.func_74779_i("beast_id");
                if (TailedBeastDefinitionRegistry.isKnownId(beastId)
                        && TailedBeastCollectionService.isLoreAuthorized(player, beastId)) {
                    try {
                        TailedBeastModeSystem.ModeState.fromNbt(stored);
                        return false;
                    } catch (IllegalArgumentException | IllegalStateException malformed) {
                        return clearLifecycleState(player);
                    }
                } else {
                    return clearLifecycleState(player);
                }
            }
        }
    }

    /**
     * Ends the mode when the allowed id is not one of the four form ids. It also calls
     * endActiveMode when no session is running, which then only resets the subsystems and
     * modifiers and returns false. A running session with one of the four ids allowed is left
     * alone.
     */
    public static boolean forceEndUnless(ServerPlayerEntity player, String allowedRequirementId) {
        return !REQUIREMENT_ID.equals(allowedRequirementId)
                && !STAGE_TWO_REQUIREMENT_ID.equals(allowedRequirementId)
                && !STAGE_THREE_REQUIREMENT_ID.equals(allowedRequirementId)
                && !FULL_MODE_REQUIREMENT_ID.equals(allowedRequirementId)
                || !isActive(player) ? endActiveMode(player, true) : false;
    }

    /**
     * Never negative: a limit of 1200 with 1000 elapsed gives 200, and no session gives 0.
     */
    public static int remainingSessionTicks(LivingEntity player) {
        TailedBeastModeSystem.ModeState state = readState(player);
        return state == null ? 0 : Math.max(0, state.sessionLimit - state.sessionElapsed);
    }

    /**
     * Runs only on the server. Bomb movement is enforced in both tick phases; everything else runs
     * once per tick in the END phase.
     */
    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        if (event.player instanceof ServerPlayerEntity && event.player.field_70170_p != null
                && !event.player.field_70170_p.field_72995_K) {
            ServerPlayerEntity player = (ServerPlayerEntity) event.player;
            TailedBeastBombMovement.enforce(player);
            if (event.phase != TickEvent.Phase.END) {
                return;
            }

            ModeState state = readState(player);
            if (state != null) {
                // Death, spectator mode or lost mastery for the current step ends the session with
                // its exit cooldown.
                if (!player.func_70089_S() || player.func_175149_v()
                        || !TailedBeastMasterySystem.canUseStep(player, state.beastId, state.step)) {
                    endActiveMode(player, true);
                    return;
                }

                // While sealed, a flag makes the reset run once per sealing: flight, bomb and
                // melee are cleared and the action returns to 0. The body system keeps ticking,
                // and no session time is counted.
                if (UzumakiChainsSealingSystem.isSealing(player)) {
                    if (!player.getPersistentData().func_74767_n("iceeramen_tb_sealing_cleanup")) {
                        player.getPersistentData().func_74757_a("iceeramen_tb_sealing_cleanup", true);
                        FullTailedBeastFlightSystem.clear(player);
                        TailedBeastBombMovement.clear(player);
                        PlayerTailedBeastBombSystem.clear(player);
                        TailedBeastMeleeSystem.clear(player);
                        state.action = 0;
                        state.actionVariant = 0;
                        state.comboIndex = 0;
                        state.actionTick = player.field_70170_p.func_82737_E();
                        player.getPersistentData().func_218657_a("iceeramen_tailed_beast_stage_1_state", state.toNbt());
                        TailedBeastVisualNetwork.sendActive(player, getActiveState(player));
                    }

                    FullTailedBeastBodySystem.tick(player);
                    return;
                }

                // Removing the flag here lets the next sealing trigger the reset again.
                player.getPersistentData().func_82580_o("iceeramen_tb_sealing_cleanup");
                // lastCountedTick limits counting to once per player tick count, even if the
                // handler runs twice in one tick. startMode sets it to the activation tick count,
                // so counting begins on the following tick.
                if (state.lastCountedTick != player.field_70173_aa) {
                    state.lastCountedTick = player.field_70173_aa;
                    ++state.sessionElapsed;
                    player.getPersistentData().func_218657_a("iceeramen_tailed_beast_stage_1_state", state.toNbt());
                    // Each counted tick adds one tick of mastery progress for this beast.
                    TailedBeastMasterySystem.addProgress(player, state.beastId, 1L);
                    // The limit is reached after that many counted ticks, for example 1200, and
                    // the session then ends with its exit cooldown.
                    if (state.sessionElapsed >= state.sessionLimit) {
                        endActiveMode(player, true);
                        ShinobiUnlockService.message(player,
                                "Tailed Beast session exhausted. Your mastery improves the next session.");
                        return;
                    }
                }
            }

            // The subsystem ticks below also run without a session.
            if (state != null && state.form().stage == 4) {
                TailedBeastMountSystem.tickFullForm(player);
            }

            FullTailedBeastFlightSystem.tick(player);
            FullTailedBeastBodySystem.tick(player);
            TailedBeastMeleeSystem.tick(player);
            PlayerTailedBeastBombSystem.tick(player);
            // Every 20 ticks, modifiers are refreshed and the active state is rebroadcast; without
            // a session, leftover modifiers are removed.
            if (player.field_70173_aa % 20 == 0) {
                if (isActive(player)) {
                    refreshGameplayModifiers(player);
                    TailedBeastVisualNetwork.sendActive(player, getActiveState(player));
                } else {
                    removeGameplayModifiers(player);
                }
            }

            // Every 100 ticks, a session with an active hub session requests a menu snapshot.
            if (state != null && player.field_70173_aa % 100 == 0
                    && ShinobiHubSessionSystem.hasActiveSession(player)) {
                IceeMenuSnapshotScheduler.request(player, false, "Tailed Beast session update");
            }
        }
    }

    /**
     * LOWEST priority with receiveCanceled false means this runs last, and only when no handler
     * cancelled the death. In stages 2 and 3 it records action 4, saves the state both live and as
     * the death visual, and sends visualDetails before endActiveMode deletes the live state. The
     * death visual survives that call.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = false)
    public static void onLivingDeath(LivingDeathEvent event) {
        if (event.getEntityLiving() instanceof ServerPlayerEntity) {
            ServerPlayerEntity player = (ServerPlayerEntity) event.getEntityLiving();
            ModeState dying = readState(player);
            if (dying != null && dying.form().stage > 1 && dying.form().stage < 4) {
                dying.action = 4;
                dying.actionVariant = 0;
                dying.comboIndex = 0;
                dying.actionTick = player.field_70170_p.func_82737_E();
                player.getPersistentData().func_218657_a("iceeramen_tailed_beast_stage_1_state", dying.toNbt());
                player.getPersistentData().func_218657_a("iceeramen_tailed_beast_death_visual", dying.toNbt());
                TailedBeastFormNetwork.send(player, visualDetails(player), null);
            }
            endActiveMode(player, true);
        }
    }

    /**
     * Ends the session with its cooldown and drops the death visual, so a logged-out player keeps
     * no beast state.
     */
    @SubscribeEvent
    public static void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getPlayer() instanceof ServerPlayerEntity) {
            endActiveMode((ServerPlayerEntity) event.getPlayer(), true);
            event.getPlayer().getPersistentData().func_82580_o("iceeramen_tailed_beast_death_visual");
        }
    }

    /**
     * Ends the mode before any dimension travel that was not cancelled; the changed-dimension
     * handler below does the same after arrival.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = false)
    public static void onEntityTravelToDimension(EntityTravelToDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayerEntity) {
            endActiveMode((ServerPlayerEntity) event.getEntity(), true);
            event.getEntity().getPersistentData().func_82580_o("iceeramen_tailed_beast_death_visual");
        }
    }

    @SubscribeEvent
    public static void onPlayerChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getPlayer() instanceof ServerPlayerEntity) {
            endActiveMode((ServerPlayerEntity) event.getPlayer(), true);
            event.getPlayer().getPersistentData().func_82580_o("iceeramen_tailed_beast_death_visual");
        }
    }

    /**
     * A positive bomb cooldown carries over to the new player entity. Both entities then lose
     * their lifecycle state, and mastery data is copied last.
     */
    @SubscribeEvent
    public static void onPlayerClone(PlayerEvent.Clone event) {
        long bombCooldown = event.getOriginal().getPersistentData()
                .func_74763_f("IceeramenPlayerBeastBombCooldown");
        if (bombCooldown > 0L) {
            event.getPlayer().getPersistentData().func_74772_a("IceeramenPlayerBeastBombCooldown", bombCooldown);
        }

        if (event.getOriginal() instanceof ServerPlayerEntity) {
            clearLifecycleState((ServerPlayerEntity) event.getOriginal());
        }

        if (event.getPlayer() instanceof ServerPlayerEntity) {
            clearLifecycleState((ServerPlayerEntity) event.getPlayer());
        }

        TailedBeastMasterySystem.copyPersistentData(event.getOriginal(), event.getPlayer());
    }

    /**
     * Respawned players start without a session or death visual.
     */
    @SubscribeEvent
    public static void onPlayerRespawn(PlayerEvent.PlayerRespawnEvent event) {
        if (event.getPlayer() instanceof ServerPlayerEntity) {
            clearLifecycleState((ServerPlayerEntity) event.getPlayer());
        }

    }

    /**
     * Clears any session saved with the player data, so a login never resumes a mode.
     */
    @SubscribeEvent
    public static void onPlayerLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getPlayer() instanceof ServerPlayerEntity) {
            clearLifecycleState((ServerPlayerEntity) event.getPlayer());
        }

    }

    /**
     * A player who starts tracking a living entity receives its active state. A target player
     * without a session sends an inactive message; non-player targets without one send nothing.
     */
    @SubscribeEvent
    public static void onStartTracking(PlayerEvent.StartTracking event) {
        if (event.getPlayer() instanceof ServerPlayerEntity && event.getTarget() instanceof LivingEntity) {
            LivingEntity target = (LivingEntity) event.getTarget();
            TailedBeastModeSystem.ActiveState state = getActiveState(target);
            if (state != null) {
                TailedBeastVisualNetwork.sendActiveTo((ServerPlayerEntity) event.getPlayer(), target, state);
            } else if (target instanceof ServerPlayerEntity) {
                TailedBeastVisualNetwork.sendInactiveTo((ServerPlayerEntity) event.getPlayer(), target);
            }

        }
    }

    /**
     * Creates a session at step zero. Guards throw for a non-mode slot, an existing session, a
     * negative game time or an unauthorized selection. The seed comes from the player's random
     * source and is sent with the activation tick, which acceptFormInput later requires inputs to
     * match. The session limit comes from the beast's mastery ticks.
     */
    private static void startMode(ServerPlayerEntity player, int slot) {
        requireServerPlayer(player, "Tailed Beast Cloak activation");
        if (!ShinobiBuildSystem.isModeSlot(slot)) {
            throw new IllegalArgumentException(
                    "Tailed Beast Cloak activation requires the mode slot, received " + slot + ".");
        } else if (readState(player) != null) {
            throw new IllegalStateException("Tailed Beast Cloak is already active.");
        } else {
            long activationGameTick = player.field_70170_p.func_82737_E();
            if (activationGameTick < 0L) {
                throw new IllegalStateException(
                        "Tailed Beast Cloak activation tick cannot be negative: " + activationGameTick + ".");
            } else {
                long visualSeed = player.func_70681_au().nextLong();
                String beastId = TailedBeastCollectionService.getSelectedId(player);
                if (TailedBeastDefinitionRegistry.isKnownId(beastId)
                        && TailedBeastCollectionService.isLoreAuthorized(player, beastId)) {
                    TailedBeastModeSystem.ModeState state = new TailedBeastModeSystem.ModeState(beastId,
                            activationGameTick, visualSeed, slot);
                    state.sessionLimit = TailedBeastMasterySystem
                            .sessionLimitTicks(TailedBeastMasterySystem.getTicks(player, beastId));
                    state.lastCountedTick = player.field_70173_aa;
                    // A new session discards any death visual left from an earlier one.
                    player.getPersistentData().func_82580_o("iceeramen_tailed_beast_death_visual");
                    state.transitionTick = activationGameTick;
                    state.actionTick = activationGameTick;
                    // The state is saved before refreshGameplayModifiers, because that refresh
                    // reads it back through readState.
                    player.getPersistentData().func_218657_a("iceeramen_tailed_beast_stage_1_state", state.toNbt());
                    refreshGameplayModifiers(player);
                    TailedBeastVisualNetwork.sendActive(player, new TailedBeastModeSystem.ActiveState(beastId,
                            activationGameTick, visualSeed));
                    playFormSound(player, beastId, 1, true, true);
                } else {
                    throw new IllegalStateException(
                            "Tailed Beast Cloak activation requires a lore-authorized selected Tailed Beast.");
                }
            }
        }
    }

    /**
     * Volumes for entering a stage, indexed by stage 1 to 4; index 0 is unused. Entering full form
     * plays at 6.25.
     */
    private static final float[] STAGE_UP_VOLUME = {0.0F, 2.0F, 3.0F, 4.0F, 6.25F};

    /**
     * Forward steps play the stage sound on a stage change and a tail-step sound otherwise.
     * Backward steps play the boil sounds at lower volume and shifted pitch. Entering full form
     * also plays the beast's first roar.
     */
    private static void playFormSound(ServerPlayerEntity player, String beastId, int stage,
                                      boolean stageChange, boolean forward) {
        String id = forward
                ? (stageChange ? "tailed_beast_stage_" + stage : "tailed_beast_tail_step")
                : (stageChange ? "tailed_beast_boil_surge" : "tailed_beast_boil_step");
        float volume = forward
                ? (stageChange ? STAGE_UP_VOLUME[stage] : 1.0F)
                : (stageChange ? 0.85F : 0.5F);
        float pitch = forward ? 1.0F : (stageChange ? 0.82F : 1.05F);
        playModSound(player, id, volume, pitch);
        if (forward && stageChange && stage == 4)
            playModSound(player, "tailed_beast_roar_" + beastId + "_1", 6.25F, 1.0F);
    }

    /**
     * Looks the sound up in the mod's sound map; an unregistered path plays nothing. Passing a
     * null player lets the world play it for nearby players, the transforming player included.
     */
    private static void playModSound(ServerPlayerEntity player, String path, float volume, float pitch) {
        SoundEvent sound = IceeramenModElements.sounds
                .get(new ResourceLocation("iceeramen", path));
        if (sound != null)
            player.field_70170_p.func_184148_a(null, player.func_226277_ct_(),
                    player.func_226278_cu_(), player.func_226281_cx_(), sound,
                    SoundCategory.PLAYERS, volume, pitch);
    }

    /**
     * Full reset for invalid, revoked or replaced state: clears subsystems, the state and the
     * death visual, and removes modifiers. An active session still finishes its channel in slot 7,
     * with an exit cooldown from the saved limit clamped between 1200 and the limit for 7200000
     * mastery ticks; a missing limit counts as 1200. Returns true when any state or modifier was
     * removed.
     */
    private static boolean clearLifecycleState(ServerPlayerEntity player) {
        if (player == null) {
            return false;
        } else {
            boolean hadState = player.getPersistentData().func_74764_b("iceeramen_tailed_beast_stage_1_state")
                    || player.getPersistentData().func_74764_b("iceeramen_tailed_beast_death_visual");
            // Captured before the key is removed so the cooldown and dimension checks below can
            // still read it; both of those uses are guarded by active.
            CompoundNBT saved = player.getPersistentData().func_74775_l("iceeramen_tailed_beast_stage_1_state");
            boolean active = player.getPersistentData().func_74764_b("iceeramen_tailed_beast_stage_1_state");
            PlayerTailedBeastBombSystem.clear(player);
            TailedBeastBombMovement.clear(player);
            TailedBeastMeleeSystem.clear(player);
            FullTailedBeastBodySystem.clear(player);
            FullTailedBeastFlightSystem.clear(player);
            player.getPersistentData().func_82580_o("iceeramen_tailed_beast_stage_1_state");
            if (active && player.field_70170_p != null && !player.field_70170_p.field_72995_K) {
                int limit = saved.func_150297_b("session_limit_ticks", TAG_INT)
                        ? saved.func_74762_e("session_limit_ticks")
                        : 1200;
                limit = Math.max(1200, Math.min(TailedBeastMasterySystem.sessionLimitTicks(7200000L), limit));
                JutsuCombatService.finishModernChannel(player, "tailed_beast_stage_1", 7,
                        TailedBeastMasterySystem.exitCooldownTicks(limit));
            }

            player.getPersistentData().func_82580_o("iceeramen_tailed_beast_death_visual");
            boolean removedModifiers = removeGameplayModifiers(player);
            // Dimensions are refreshed only when a supported full-beast rig was at the last form
            // for its beast's tail count.
            if (active && FullTailedBeastRig.supports(saved.func_74779_i("beast_id"))
                    && saved.func_74762_e("step") == TailedBeastFormProgression
                    .forms(TailedBeastDefinitionRegistry
                            .require(saved.func_74779_i("beast_id")).getTailNumber())
                    .size() - 1) {
                player.func_213323_x_();
            }

            // Broadcasting requires a server world and an assigned entity id.
            if (hadState && player.field_70170_p != null && !player.field_70170_p.field_72995_K
                    && player.func_145782_y() > 0) {
                TailedBeastVisualNetwork.sendInactive(player);
            }

            return hadState || removedModifiers;
        }
    }

    /**
     * Package-level entry point so other systems can reapply the modifiers.
     */
    static void refreshModifiers(ServerPlayerEntity player) {
        refreshGameplayModifiers(player);
    }

    /**
     * Without a session, or in full form, the modifiers are removed; lost authorization clears the
     * session. Otherwise it sets a max-health addition and a movement-speed multiply-total from
     * the balance. Only if the health modifier changed is current health rescaled to keep its
     * ratio.
     */
    private static void refreshGameplayModifiers(ServerPlayerEntity player) {
        TailedBeastModeSystem.ModeState state = readState(player);
        if (state == null) {
            removeGameplayModifiers(player);
        } else if (!TailedBeastCollectionService.isLoreAuthorized(player, state.beastId)) {
            clearLifecycleState(player);
        } else if (state.form().stage == 4) {
            removeGameplayModifiers(player);
        } else {
            TailedBeastStageOneBalance balance = TailedBeastStageOneBalance.forForm(state.beastId,
                    state.form().stage, state.form().tails);
            float healthBefore = player.func_110143_aJ();
            float maximumHealthBefore = player.func_110138_aP();
            double healthBonus = calculateHealthBonus(
                    ShinobiBuildSystem.getEffectiveStat(player, "fortitude"),
                    ProgressionSystem.getLevel(player), balance);
            boolean healthChanged = applyModifier(player.func_110148_a(Attributes.field_233818_a_), HEALTH_MODIFIER_ID,
                    "Tailed Beast Cloak Fortitude Health", healthBonus, AttributeModifier.Operation.ADDITION);

            applyModifier(player.func_110148_a(Attributes.field_233821_d_), SPEED_MODIFIER_ID,
                    "Tailed Beast Cloak Movement Speed", balance.getMovementSpeedBonus(),
                    AttributeModifier.Operation.MULTIPLY_TOTAL);
            if (healthChanged) {
                preserveHealthPercentage(player, healthBefore, maximumHealthBefore);
            }

        }
    }

    /**
     * Removes both modifiers; if health changed, the current health keeps its ratio against the
     * lower maximum. Returns whether either modifier was present.
     */
    private static boolean removeGameplayModifiers(ServerPlayerEntity player) {
        float healthBefore = player.func_110143_aJ();
        float maximumHealthBefore = player.func_110138_aP();
        boolean healthChanged = removeModifier(player.func_110148_a(Attributes.field_233818_a_), HEALTH_MODIFIER_ID);
        boolean speedChanged = removeModifier(player.func_110148_a(Attributes.field_233821_d_), SPEED_MODIFIER_ID);
        if (healthChanged) {
            preserveHealthPercentage(player, healthBefore, maximumHealthBefore);
        }

        return healthChanged || speedChanged;
    }

    /**
     * An identical existing modifier is left alone and reported as false, so the 20-tick refresh
     * does not rescale health every second. A different one is removed, and a positive amount is
     * re-added; zero only removes. Negative or non-finite amounts throw, and a missing attribute
     * returns false.
     */
    private static boolean applyModifier(ModifiableAttributeInstance attribute, UUID modifierId, String name,
                                         double amount, AttributeModifier.Operation operation) {
        if (attribute == null) {
            return false;
        } else if (!Double.isFinite(amount) || amount < 0.0D) {
            throw new IllegalStateException(name + " must be finite and non-negative: " + amount + ".");
        } else {
            AttributeModifier existing = attribute.func_111127_a(modifierId);
            if (isExactModifier(existing, amount, operation)) {
                return false;
            } else {
                attribute.func_188479_b(modifierId);
                if (amount > 0.0D) {
                    attribute.func_233769_c_(new AttributeModifier(modifierId, name, amount, operation));
                }

                return true;
            }
        }
    }

    /**
     * The same operation with an amount within 1e-7 counts as exact, which tolerates
     * floating-point rounding.
     */
    static boolean isExactModifier(AttributeModifier existing, double amount,
                                   AttributeModifier.Operation operation) {
        return existing != null && Double.isFinite(amount)
                && Math.abs(existing.func_111164_d() - amount) < 1.0E-7D
                && existing.func_220375_c() == operation;
    }

    private static boolean removeModifier(ModifiableAttributeInstance attribute, UUID modifierId) {
        if (attribute != null && attribute.func_111127_a(modifierId) != null) {
            attribute.func_188479_b(modifierId);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Sets health to the old ratio applied to the current maximum.
     */
    private static void preserveHealthPercentage(ServerPlayerEntity player, float healthBefore,
                                                 float maximumHealthBefore) {
        player.func_70606_j(calculateHealthAtPreservedPercentage(healthBefore, maximumHealthBefore,
                player.func_110138_aP()));
    }

    /**
     * Keeps the health ratio across a change of maximum: 10 of 20 with a new maximum of 30 gives
     * 15. A zero or invalid old maximum gives ratio 0, and the ratio is clamped to the range 0 to
     * 1. Invalid or negative health, or an invalid new maximum, throws.
     */
    static float calculateHealthAtPreservedPercentage(float healthBefore, float maximumHealthBefore,
                                                      float maximumHealthAfter) {
        if (Float.isFinite(healthBefore) && !(healthBefore < 0.0F)) {
            if (Float.isFinite(maximumHealthAfter) && !(maximumHealthAfter < 0.0F)) {
                double healthRatio = Float.isFinite(maximumHealthBefore) && maximumHealthBefore > 0.0F
                        ? (double) healthBefore / (double) maximumHealthBefore
                        : 0.0D;
                if (!Double.isFinite(healthRatio)) {
                    healthRatio = 0.0D;
                }

                healthRatio = Math.max(0.0D, Math.min(1.0D, healthRatio));
                return (float) Math.min(maximumHealthAfter, (double) maximumHealthAfter * healthRatio);
            } else {
                throw new IllegalStateException(
                        "Tailed Beast Cloak encountered invalid maximum health: " + maximumHealthAfter + ".");
            }
        } else {
            throw new IllegalStateException("Tailed Beast Cloak encountered invalid player health: " + healthBefore + ".");
        }
    }

    /**
     * Parses and validates the stored session on every call. For server players, a missing string
     * beast id, an unknown or unauthorized beast, or a step beyond current mastery clears the
     * whole lifecycle, and parse errors reject the state. Non-player entities are only parsed. A
     * null result can therefore mean the state was just deleted.
     */
    private static TailedBeastModeSystem.ModeState readState(LivingEntity entity) {
        if (entity == null) {
            return null;
        } else {
            CompoundNBT persistentData = entity.getPersistentData();
            if (!persistentData.func_74764_b("iceeramen_tailed_beast_stage_1_state")) {
                return null;
            } else if (!persistentData.func_150297_b("iceeramen_tailed_beast_stage_1_state", TAG_COMPOUND)) {
                rejectStoredState(entity);
                return null;
            } else {
                CompoundNBT stored = persistentData.func_74775_l("iceeramen_tailed_beast_stage_1_state");
                if (entity instanceof ServerPlayerEntity) {
                    ServerPlayerEntity player = (ServerPlayerEntity) entity;
                    if (!stored.func_150297_b("beast_id", TAG_STRING)) {
                        clearLifecycleState(player);
                        return null;
                    }

                    String restoredBeastId = stored.func_74779_i("beast_id");
                    if (!TailedBeastDefinitionRegistry.isKnownId(restoredBeastId)
                            || !TailedBeastCollectionService.isLoreAuthorized(player, restoredBeastId)) {
                        clearLifecycleState(player);
                        return null;
                    }
                }

                try {
                    ModeState restored = TailedBeastModeSystem.ModeState.fromNbt(stored);
                    if (entity instanceof ServerPlayerEntity
                            && !TailedBeastMasterySystem.canUseStep(entity, restored.beastId, restored.step)) {
                        clearLifecycleState((ServerPlayerEntity) entity);
                        return null;
                    } else {
                        return restored;
                    }
                } catch (IllegalArgumentException | IllegalStateException malformed) {
                    rejectStoredState(entity);
                    return null;
                }
            }
        }
    }

    /**
     * Players get the full lifecycle reset, including the exit cooldown; other entities only lose
     * the state key.
     */
    private static void rejectStoredState(LivingEntity entity) {
        if (entity instanceof ServerPlayerEntity) {
            clearLifecycleState((ServerPlayerEntity) entity);
        } else if (entity != null) {
            entity.getPersistentData().func_82580_o("iceeramen_tailed_beast_stage_1_state");
        }
    }

    /**
     * The stage-one requirement must exist and use the "mode" slot type, otherwise this throws.
     */
    private static JutsuRequirement requireStageOneRequirement() {
        JutsuRequirement requirement = JutsuRequirementRegistry.get("tailed_beast_stage_1");
        if (requirement == null) {
            throw new IllegalStateException("Missing Tailed Beast Cloak jutsu requirement.");
        } else if (!"mode".equals(requirement.getSlotType())) {
            throw new IllegalStateException("Tailed Beast Cloak requirement must use the mode slot type.");
        } else {
            return requirement;
        }
    }

    /**
     * Throws for null players, players without a world, and client-side players.
     */
    private static void requireServerPlayer(ServerPlayerEntity player, String source) {
        if (player != null && player.field_70170_p != null && !player.field_70170_p.field_72995_K) {
            return;
        } else {
            throw new IllegalArgumentException(source + " requires a server player with a world.");
        }
    }

    /**
     * Typed reads: a missing key or the wrong type throws IllegalStateException, which readState
     * and reconcileActiveLoreAuthority catch as malformed state.
     */
    private static int requireInt(CompoundNBT state, String key) {
        if (!state.func_150297_b(key, TAG_INT)) {
            throw new IllegalStateException(
                    "Tailed Beast Cloak state requires integer field '" + key + "'.");
        } else {
            return state.func_74762_e(key);
        }
    }

    private static long requireLong(CompoundNBT state, String key) {
        if (!state.func_150297_b(key, TAG_LONG)) {
            throw new IllegalStateException("Tailed Beast Cloak state requires long field '" + key + "'.");
        } else {
            return state.func_74763_f(key);
        }
    }

    private static String requireString(CompoundNBT state, String key) {
        if (!state.func_150297_b(key, TAG_STRING)) {
            throw new IllegalStateException(
                    "Tailed Beast Cloak state requires string field '" + key + "'.");
        } else {
            return state.func_74779_i(key);
        }
    }

    /**
     * Immutable view of a session for visuals and networking; stage, tails and stage id all come
     * from its form.
     */
    public static final class ActiveState {
        private final String beastId;
        private final long activationGameTick;
        private final long visualSeed;
        private final TailedBeastFormProgression.Form form;
        private final boolean detached;

        private ActiveState(String beastId, long activationGameTick, long visualSeed) {
            // Uses the step-zero form of a nine-tail cap whatever the beast's own tail number,
            // without detachment.
            this(beastId, activationGameTick, visualSeed, TailedBeastFormProgression.at(9, 0), false);
        }

        private ActiveState(String beastId, long activationGameTick, long visualSeed,
                            TailedBeastFormProgression.Form form, boolean detached) {
            this.form = form;
            this.detached = detached;
            this.beastId = TailedBeastDefinitionRegistry.require(beastId).getId();
            if (activationGameTick < 0L) {
                throw new IllegalArgumentException(
                        "Tailed Beast Cloak activation tick cannot be negative.");
            } else {
                this.activationGameTick = activationGameTick;
                this.visualSeed = visualSeed;
            }
        }

        public boolean isDetached() {
            return this.detached;
        }

        public String getStageId() {
            return this.form.id();
        }

        public int getStage() {
            return this.form.stage;
        }

        public int getTailCount() {
            return this.form.tails;
        }

        public String getBeastId() {
            return this.beastId;
        }

        public long getActivationGameTick() {
            return this.activationGameTick;
        }

        public long getVisualSeed() {
            return this.visualSeed;
        }
    }

    /**
     * Mutable session record that exists only between a readState parse and the next toNbt save;
     * changes are lost unless written back.
     */
    private static final class ModeState {
        private final String beastId;
        private final long activationGameTick;
        private final long visualSeed;
        private final int slot;
        /**
         * Index into the form list for the beast's tail number; form() derives stage and tails
         * from it.
         */
        private int step;
        /**
         * Step before the last transition; it is only stored and checked on parse.
         */
        private int previousStep;
        /**
         * Game time of the last form step, used by the 10-tick step limit.
         */
        private long transitionTick;
        /**
         * Action code: 2 bomb, 3 melee, 1 on stage entry, 4 at death; resets set it to 0.
         */
        private int action;
        private long actionTick;
        /**
         * Highest accepted input sequence for this session.
         */
        private int sequence;
        private int actionVariant;
        /**
         * Index of the next full-form attack in the combo.
         */
        private int comboIndex;
        /**
         * Session length in ticks: 1200 unless set from mastery at start or read from the tag.
         */
        private int sessionLimit = 1200;
        private int sessionElapsed;
        /**
         * -1 until startMode sets it to the player's tick count.
         */
        private int lastCountedTick = -1;
        private boolean detached;
        /**
         * -1 means unset; setBeastHealth stores only values of zero and above.
         */
        private float beastHealth = -1.0F;

        private TailedBeastFormProgression.Form form() {
            return TailedBeastFormProgression.at(TailedBeastDefinitionRegistry.require(this.beastId).getTailNumber(),
                    this.step);
        }

        private ModeState(String beastId, long activationGameTick, long visualSeed, int slot) {
            this.beastId = TailedBeastDefinitionRegistry.require(beastId).getId();
            if (activationGameTick < 0L) {
                throw new IllegalStateException(
                        "Tailed Beast Cloak state has a negative activation tick: " + activationGameTick + ".");
            } else if (!ShinobiBuildSystem.isModeSlot(slot)) {
                throw new IllegalStateException(
                        "Tailed Beast Cloak state has invalid mode slot " + slot + ".");
            } else {
                this.activationGameTick = activationGameTick;
                this.visualSeed = visualSeed;
                this.slot = slot;
            }
        }

        /**
         * The derived requirement id, stage and tails are written next to the step so fromNbt can
         * reject a tag whose form data disagrees with it.
         */
        private CompoundNBT toNbt() {
            CompoundNBT state = new CompoundNBT();
            state.func_74778_a("requirement", this.form().id());
            state.func_74768_a("stage", this.form().stage);
            state.func_74768_a("tails", this.form().tails);
            state.func_74768_a("step", this.step);
            state.func_74768_a("previous_step", this.previousStep);
            state.func_74772_a("transition_tick", this.transitionTick);
            state.func_74768_a("action", this.action);
            state.func_74772_a("action_tick", this.actionTick);
            state.func_74768_a("sequence", this.sequence);
            state.func_74768_a("action_variant", this.actionVariant);
            state.func_74768_a("combo_index", this.comboIndex);
            state.func_74778_a("beast_id", this.beastId);
            state.func_74772_a("activation_tick", this.activationGameTick);
            state.func_74772_a("visual_seed", this.visualSeed);
            state.func_74768_a("slot", this.slot);
            state.func_74768_a("session_limit_ticks", this.sessionLimit);
            state.func_74768_a("session_elapsed_ticks", this.sessionElapsed);
            state.func_74768_a("last_counted_tick", this.lastCountedTick);
            CompoundNBT companion = new CompoundNBT();
            companion.func_74757_a("detached", this.detached);
            companion.func_74776_a("health", this.beastHealth);
            state.func_218657_a("companion", companion);
            return state;
        }

        /**
         * Requirement, beast_id, activation_tick, visual_seed, slot, stage and tails are required.
         * The other fields default when absent but throw when present with the wrong type. The
         * stored requirement, stage and tails must match the form recomputed from step. Action,
         * variant, combo index, ticks, companion health and elapsed time must be in range,
         * otherwise IllegalStateException.
         */
        private static TailedBeastModeSystem.ModeState fromNbt(CompoundNBT state) {
            String requirementId = TailedBeastModeSystem.requireString(state, "requirement");
            String beastId = TailedBeastModeSystem.requireString(state, "beast_id");
            TailedBeastModeSystem.ModeState restored = new TailedBeastModeSystem.ModeState(beastId,
                    TailedBeastModeSystem.requireLong(state, "activation_tick"),
                    TailedBeastModeSystem.requireLong(state, "visual_seed"),
                    TailedBeastModeSystem.requireInt(state, "slot"));
            restored.step = state.func_74764_b("step") ? TailedBeastModeSystem.requireInt(state, "step") : 0;
            restored.previousStep = state.func_74764_b("previous_step")
                    ? TailedBeastModeSystem.requireInt(state, "previous_step")
                    : restored.step;
            int cap = TailedBeastDefinitionRegistry.require(beastId).getTailNumber();
            // The result is discarded; the call only puts previousStep through whatever checks at
            // performs.
            TailedBeastFormProgression.at(cap, restored.previousStep);
            if (restored.form().id().equals(requirementId)
                    && TailedBeastModeSystem.requireInt(state, "stage") == restored.form().stage
                    && TailedBeastModeSystem.requireInt(state, "tails") == restored.form().tails) {
                restored.transitionTick = state.func_74764_b("transition_tick")
                        ? TailedBeastModeSystem.requireLong(state, "transition_tick")
                        : restored.activationGameTick;
                restored.action = state.func_74764_b("action") ? TailedBeastModeSystem.requireInt(state, "action") : 0;
                restored.actionTick = state.func_74764_b("action_tick")
                        ? TailedBeastModeSystem.requireLong(state, "action_tick")
                        : restored.activationGameTick;
                restored.sequence = state.func_74764_b("sequence")
                        ? TailedBeastModeSystem.requireInt(state, "sequence")
                        : 0;
                restored.actionVariant = state.func_74764_b("action_variant")
                        ? TailedBeastModeSystem.requireInt(state, "action_variant")
                        : 0;
                restored.comboIndex = state.func_74764_b("combo_index")
                        ? TailedBeastModeSystem.requireInt(state, "combo_index")
                        : 0;
                // Variant and combo index may reach 4 below full form, and the rig's attack count
                // minus one in full form; with 3 attacks the limit is 2.
                int maximumVariant = restored.form().stage == 4 ? FullTailedBeastRig.of(beastId).attackCount() - 1 : 4;
                if (restored.action >= 0 && restored.action <= 4 && restored.sequence >= 0
                        && restored.transitionTick >= 0L && restored.actionTick >= 0L && restored.actionVariant >= 0
                        && restored.actionVariant <= maximumVariant && restored.comboIndex >= 0
                        && restored.comboIndex <= maximumVariant) {
                    // In full form, action 1 allows only variant 0 or 1.
                    if (restored.form().stage == 4 && restored.action == 1 && restored.actionVariant > 1) {
                        throw new IllegalStateException("Invalid full beast roar");
                    } else {
                        restored.sessionLimit = state.func_74764_b("session_limit_ticks")
                                ? TailedBeastModeSystem.requireInt(state, "session_limit_ticks")
                                : 1200;
                        restored.sessionElapsed = state.func_74764_b("session_elapsed_ticks")
                                ? TailedBeastModeSystem.requireInt(state, "session_elapsed_ticks")
                                : 0;
                        restored.lastCountedTick = state.func_74764_b("last_counted_tick")
                                ? TailedBeastModeSystem.requireInt(state, "last_counted_tick")
                                : -1;
                        if (state.func_150297_b("companion", TAG_COMPOUND)) {
                            CompoundNBT companion = state.func_74775_l("companion");
                            // Detachment is kept only when the restored form is full form.
                            restored.detached = companion.func_74767_n("detached") && restored.form().stage == 4;
                            // Type 99 matches any numeric tag, so health stored as another number
                            // type still reads as a float.
                            restored.beastHealth = companion.func_150297_b("health", 99)
                                    ? companion.func_74760_g("health")
                                    : -1.0F;
                            if (!Float.isFinite(restored.beastHealth)) {
                                throw new IllegalStateException("Invalid tailed beast companion health");
                            }
                        }

                        // The result is discarded; the call only runs exitCooldownTicks' own
                        // handling of the restored limit.
                        TailedBeastMasterySystem.exitCooldownTicks(restored.sessionLimit);
                        // Elapsed time equal to the limit is allowed, because the tick handler
                        // saves that value before ending the session.
                        if (restored.sessionElapsed >= 0 && restored.sessionElapsed <= restored.sessionLimit) {
                            return restored;
                        } else {
                            throw new IllegalStateException("Invalid beast session elapsed time");
                        }
                    }
                } else {
                    throw new IllegalStateException("Invalid tailed beast animation state");
                }
            } else {
                throw new IllegalStateException("Invalid tailed beast form metadata");
            }
        }
    }
}

package net.mcreator.iceeramen.systems.missions.fight;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.mcreator.iceeramen.entity.ShinobiNpcEntity;
import net.mcreator.iceeramen.systems.bosses.SageBossCombatRuntime;
import net.mcreator.iceeramen.systems.integration.EpicFightMeleeDamageAdapter;
import net.mcreator.iceeramen.systems.integration.EpicFightNpcAnimationBridge;
import net.mcreator.iceeramen.systems.jutsu.AkamaruPupEntity;
import net.mcreator.iceeramen.systems.jutsu.AkimichiJutsuSystem;
import net.mcreator.iceeramen.systems.jutsu.AmeSenbonShower;
import net.mcreator.iceeramen.systems.jutsu.AsuraPathJutsu;
import net.mcreator.iceeramen.systems.jutsu.BurrowStrikeMoves;
import net.mcreator.iceeramen.systems.jutsu.ChidoriCurrentJutsuCastHelper;
import net.mcreator.iceeramen.systems.jutsu.ChidoriJutsuCastHelper;
import net.mcreator.iceeramen.systems.jutsu.ChidoriSpearJutsuCastHelper;
import net.mcreator.iceeramen.systems.jutsu.CombatControlStatusSystem;
import net.mcreator.iceeramen.systems.jutsu.ExplosiveTagEntities;
import net.mcreator.iceeramen.systems.jutsu.FangOverFangDrill;
import net.mcreator.iceeramen.systems.jutsu.HiddenMistEntities;
import net.mcreator.iceeramen.systems.jutsu.HyugaNejiMoves;
import net.mcreator.iceeramen.systems.jutsu.KiriWaterWhip;
import net.mcreator.iceeramen.systems.jutsu.KirinCastHelper;
import net.mcreator.iceeramen.systems.jutsu.MizukiFumaShuriken;
import net.mcreator.iceeramen.systems.jutsu.NarakaPathJutsu;
import net.mcreator.iceeramen.systems.jutsu.PretaChakraAbsorptionSystem;
import net.mcreator.iceeramen.systems.jutsu.RockLeeTaijutsu;
import net.mcreator.iceeramen.systems.jutsu.SoulRemovalSystem;
import net.mcreator.iceeramen.systems.jutsu.StoryKitMoves;
import net.mcreator.iceeramen.systems.jutsu.TenseiganChakraModeSystem;
import net.mcreator.iceeramen.systems.jutsu.TenseiganRebirthEntities;
import net.mcreator.iceeramen.systems.jutsu.WaterPrisonEntities;
import net.mcreator.iceeramen.systems.missions.NpcTacticalSpacingController;
import net.mcreator.iceeramen.systems.missions.ShinobiNpcTemplate;
import net.minecraft.entity.Entity;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.ai.attributes.AttributeModifier;
import net.minecraft.entity.ai.attributes.Attributes;
import net.minecraft.entity.player.PlayerEntity;
import net.minecraft.inventory.EquipmentSlotType;
import net.minecraft.item.AxeItem;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.item.Items;
import net.minecraft.item.SwordItem;
import net.minecraft.item.TridentItem;
import net.minecraft.util.DamageSource;
import net.minecraft.util.Hand;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.MathHelper;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.living.LivingKnockBackEvent;
import net.minecraftforge.event.world.WorldEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * NPC melee combos. The weapon style comes from the held item - its Epic Fight capability data under
 * {@code data/iceeramen/capabilities/weapons}, else the item class - and the swing speed from the item's attack speed.
 *
 * <p>Strikes are chained at a cadence from {@link NpcMeleeComboPolicy}. When Epic Fight plays the strike through
 * {@link EpicFightNpcAnimationBridge}, its own hit is scaled to the swing's share as it lands; otherwise the strike is
 * dealt as a vanilla attack with scaled damage and knockback.
 */
@Mod.EventBusSubscriber(modid = "iceeramen")
public final class NpcMeleeCombo {

    static final String CHRONICLE_ENCOUNTER_TYPE = "chronicle_actor";
    static final String CHRONICLE_ROLE_KEY = "iceeramen_chronicle_role";
    /** Encounter type of village duty NPCs. */
    static final String DUTY_ENCOUNTER_TYPE = "village_mission";

    /** Radius around the NPC searched for its own Tenseigan Rebirth controllers. */
    static final double REBIRTH_CONTROLLER_RADIUS = 8.0D;
    /** Ticks a chain waits for the target to come back into reach before ending (~0.3s). */
    static final int REACH_GRACE_TICKS = 6;
    /** Extra ticks the Epic Fight hit window stays open past the animation's minimum gap. */
    static final int EPIC_FIGHT_HIT_SLACK_TICKS = 2;

    /** Vanilla's hit-invulnerability frames after a landed hit. */
    static final int INVULNERABLE_TICKS = 20;

    // --- Hits in flight -------------------------------------------------------------------------------------------

    /** Per-NPC combo state, held weakly so it goes away with the NPC. */
    private static final Map<ShinobiNpcEntity.CustomEntity, State> STATES = new WeakHashMap<>();

    /** Per-item weapon profile cache; one resolution serves every stack of the item. */
    private static final Map<Item, WeaponProfile> PROFILES = new ConcurrentHashMap<>();

    /** Epic Fight animation objects mapped back to their rows by identity, built lazily. */
    private static volatile Map<Object, NpcMeleeComboPolicy.Anim> animationIds;

    /** The vanilla hit in progress, read by the hurt and knockback listeners. */
    @Nullable
    private static VanillaHit activeHit;

    private NpcMeleeCombo() {
    }

    /** One hit in flight, exposed for the duration of the vanilla attack call. */
    private static final class VanillaHit {
        final ShinobiNpcEntity.CustomEntity npc;
        final LivingEntity target;
        final double scale;
        /** Knockback multiplier for this hit. */
        final float knockbackScale;
        /** The chain index the hit was swung from ({@code 0} for the opener). */
        final int index;

        VanillaHit(ShinobiNpcEntity.CustomEntity npc, LivingEntity target, double scale,
                float knockbackScale, int index) {
            this.npc = npc;
            this.target = target;
            this.scale = scale;
            this.knockbackScale = knockbackScale;
            this.index = index;
        }
    }

    /** A resolved weapon: style plus the two speeds it may swing at. */
    static final class WeaponProfile {
        final NpcMeleeComboPolicy.Style style;
        /** The item's own attack speed. */
        final double attackSpeed;
        /** Attack speed plus the speed_bonus from the Epic Fight capability data. */
        final double epicAttackSpeed;

        WeaponProfile(NpcMeleeComboPolicy.Style style, double attackSpeed, double epicAttackSpeed) {
            this.style = style;
            this.attackSpeed = attackSpeed;
            this.epicAttackSpeed = epicAttackSpeed;
        }
    }

    /**
     * Bare hands use the base speed of 4.0 with no modifiers, for both vanilla and Epic Fight.
     */
    private static final WeaponProfile BARE_HANDS =
            new WeaponProfile(NpcMeleeComboPolicy.Style.FIST, 4.0D, 4.0D);

    /** Whether this class drives the NPC's melee. The single gate every swing listener shares. */
    public static boolean ownsMelee(@Nullable Entity entity) {
        if (!(entity instanceof ShinobiNpcEntity.CustomEntity)
                || entity.field_70170_p == null || entity.field_70170_p.field_72995_K) {
            return false;
        }
        ShinobiNpcEntity.CustomEntity npc = (ShinobiNpcEntity.CustomEntity) entity;
        if (!npc.func_70089_S() || npc.field_70128_L) {
            return false;
        }
        String templateId = npc.getTemplateId();
        if (templateId == null || templateId.isEmpty() || "ems_uchiha_world_boss".equals(templateId)) {
            return false;
        }
        boolean story = NpcFightRuntime.isAttached(npc);
        String encounterType = npc.getEncounterType();
        boolean chronicleEnemy = !story
                && CHRONICLE_ENCOUNTER_TYPE.equals(encounterType)
                && "ENEMY".equals(npc.getPersistentData().func_74779_i(CHRONICLE_ROLE_KEY));
        boolean duty = !story && DUTY_ENCOUNTER_TYPE.equals(encounterType);
        // Story NPCs, chronicle enemies, village duty NPCs and NPCs covered by the world encounter
        // standard qualify; anything else is left to other AI.
        if (!story && !chronicleEnemy && !duty && !NpcWorldEncounterStandard.covers(npc)) {
            return false;
        }
        ShinobiNpcTemplate template;
        // A template lookup that throws is treated as not driven here.
        try {
            template = npc.getTemplate();
        } catch (RuntimeException missing) {
            return false;
        }
        if (template == null || template.isJutsuOnly()) {
            return false;
        }
        if (npc.getSusanooStage() > 0) {
            return false;
        }
        if (SageBossCombatRuntime.owns(npc) || ExplosiveTagEntities.isDrillInstructor(npc)) {
            return false;
        }
        if (npc.isMissionEscortControlled()) {
            return false;
        }
        return true;
    }

    /**
     * Whether anything else currently holds this NPC: disabled AI, crowd control, a scripted move or channel, or an
     * Epic Fight action this chain did not start.
     */
    static boolean isBusy(ShinobiNpcEntity.CustomEntity npc, @Nullable State state, long now) {
        return npc.func_175446_cd()
                || CombatControlStatusSystem.isMovementRooted(npc)
                || CombatControlStatusSystem.isFullyStunned(npc)
                || NpcActionDirector.isWindingUp(npc)
                || NpcPhaseDirector.isInvulnerable(npc)
                || npc.getPersistentData().func_74763_f("iceeramen_phase_director_gate") > now
                || StoryKitMoves.isScripted(npc)
                || RockLeeTaijutsu.isScripted(npc)
                || HyugaNejiMoves.isSpinning(npc)
                || HyugaNejiMoves.isPalming(npc)
                || FangOverFangDrill.isDrilling(npc)
                || AkamaruPupEntity.busy(npc)
                || HiddenMistEntities.isVanished(npc)
                || WaterPrisonEntities.isHolding(npc)
                || MizukiFumaShuriken.isThrowing(npc)
                || BurrowStrikeMoves.isBurrowed(npc)
                || KiriWaterWhip.isWhipping(npc)
                || AmeSenbonShower.isOpening(npc)
                || ChidoriJutsuCastHelper.hasActiveChidori(npc)
                || ChidoriCurrentJutsuCastHelper.hasActiveCurrent(npc)
                || ChidoriSpearJutsuCastHelper.hasActiveSpear(npc)
                || KirinCastHelper.hasActiveKirin(npc)
                || NpcTacticalSpacingController.isAerialMovementActive(npc)
                || AsuraPathJutsu.barraging(npc)
                || SoulRemovalSystem.isActive(npc)
                || PretaChakraAbsorptionSystem.isActive(npc)
                || isChannelingRebirth(npc)
                // An Epic Fight action outside this chain's own animation, or while hurt, blocks the chain.
                || (state == null || now >= state.ownAnimationUntil || npc.field_70737_aN > 0)
                        && EpicFightNpcAnimationBridge.isInAction(npc);
    }

    /** Whether a Tenseigan Rebirth controller owned by this NPC is active nearby. */
    static boolean isChannelingRebirth(ShinobiNpcEntity.CustomEntity npc) {
        if (!TenseiganChakraModeSystem.isActive(npc)) {
            return false;
        }
        AxisAlignedBB area =
                npc.func_174813_aQ().func_186662_g(REBIRTH_CONTROLLER_RADIUS);
        return !npc.field_70170_p.func_175647_a(
                TenseiganRebirthEntities.SilverWheelControllerEntity.class, area,
                controller -> controller.isOwnedBy(npc) && !controller.isFading()).isEmpty()
                || !npc.field_70170_p.func_175647_a(
                        TenseiganRebirthEntities.RebirthBarrageControllerEntity.class, area,
                        controller -> controller.isOwnedBy(npc)).isEmpty();
    }

    /** A target held by a Naraka Path or Lotus move is left alone, for chains and pressure alike. */
    static boolean isHeldByAMove(LivingEntity target) {
        return NarakaPathJutsu.isOccupant(target) || RockLeeTaijutsu.isLotusVictim(target);
    }

    @SubscribeEvent
    public static void onLivingUpdate(LivingEvent.LivingUpdateEvent event) {
        LivingEntity living = event.getEntityLiving();
        if (!(living instanceof ShinobiNpcEntity.CustomEntity)
                || living.field_70170_p == null || living.field_70170_p.field_72995_K) {
            return;
        }
        ShinobiNpcEntity.CustomEntity npc = (ShinobiNpcEntity.CustomEntity) living;
        if (!ownsMelee(npc)) {
            // Drop the state of an NPC this class no longer drives.
            if (!STATES.isEmpty()) {
                STATES.remove(npc);
            }
            return;
        }
        tick(npc, state(npc), npc.field_70170_p.func_82737_E());
    }

    /** The NPC's current chain index, or 0 when no chain is running. */
    public static int chainSwings(@Nullable Entity entity) {
        State state = entity == null || STATES.isEmpty() ? null : STATES.get(entity);
        // This is the index of the next swing, so it goes back to 0 after a finisher.
        return state == null || state.cadence == null ? 0 : state.hitIndex;
    }

    private static State state(ShinobiNpcEntity.CustomEntity npc) {
        return STATES.computeIfAbsent(npc, key -> new State());
    }

    // --- Driver -----------------------------------------------------------------------------------------------------

    static void tick(ShinobiNpcEntity.CustomEntity npc, State state, long now) {
        // This runs before the target and busy checks, so a queued knockback still lands on the
        // tick a chain ends.
        applyPendingKnockback(npc, state);
        LivingEntity target = npc.func_70638_az();
        if (!isValidTarget(npc, target) || isBusy(npc, state, now)
                || isHeldByAMove(target)) {
            endChain(state, now, false);
            return;
        }
        if (state.hitIndex > 0 && state.cadence != null) {
            // Keep the NPC's cast cooldown covering the gap between swings.
            holdBrain(npc, state, now);
            face(npc, target);
            if (now < state.nextHitAt) {
                return;
            }
            // The held item changed mid-chain: end it early.
            if (npc.func_184614_ca().func_77973_b() != state.weapon) {
                endChain(state, now, true);
                return;
            }
            if (!canReach(npc, target, state.cadence.style)) {
                // Out of reach: wait a few ticks before giving up the chain.
                if (--state.grace <= 0) {
                    endChain(state, now, true);
                }
                return;
            }
            strike(npc, target, state, now);
            return;
        }
        if (now < state.readyAt) {
            return;
        }
        if (NpcEngageGrace.meleeHeld(npc, target)) {
            return;
        }
        WeaponProfile weapon = profile(npc);
        if (!canReach(npc, target, weapon.style)) {
            return;
        }
        // Without Epic Fight, a chain only starts when the spacing controller wants melee.
        if (!EpicFightNpcAnimationBridge.isAvailable() && !NpcTacticalSpacingController.shouldUseMeleeGoal(npc)) {
            return;
        }
        begin(npc, target, state, weapon, now);
    }

    private static void begin(ShinobiNpcEntity.CustomEntity npc, LivingEntity target, State state,
                              WeaponProfile weapon, long now) {
        boolean epicFight = EpicFightNpcAnimationBridge.isAvailable();
        state.cadence = NpcMeleeComboPolicy.cadence(
                weapon.style, band(npc), fightPace(npc),
                NpcFightMelee.paceScale(npc),
                epicFight ? weapon.epicAttackSpeed : weapon.attackSpeed, epicFight);
        state.weapon = npc.func_184614_ca().func_77973_b();
        state.hitIndex = 0;
        strike(npc, target, state, now);
    }

    private static void strike(ShinobiNpcEntity.CustomEntity npc, LivingEntity target, State state, long now) {
        NpcMeleeComboPolicy.Cadence cadence = state.cadence;
        int index = state.hitIndex;
        boolean finisher = cadence.isFinisher(index);

        face(npc, target);
        // The floor keeps the division above from dividing by zero when the attribute is zero or
        // negative.
        double attackDamage = Math.max(0.01D,
                npc.func_233637_b_(Attributes.field_233823_f_));
        double scale = cadence.share(index);
        if (finisher && state.pressureBonus > 0.0F) {
            // The bank is an absolute damage amount, but the hit is scaled as a multiple of the
            // NPC's attack damage, so it is turned into a share. Example: attack 5, bank 2.5,
            // share 0.8 gives a scale of 1.3.
            scale += state.pressureBonus / attackDamage;
            state.pressureBonus = 0.0F;
        }

        NpcMeleeComboPolicy.Anim anim = cadence.animation(index);
        EpicFightNpcAnimationBridge.HitOwnership ownership =
                EpicFightNpcAnimationBridge.HitOwnership.FALLBACK_REQUIRED;
        if (cadence.epicFight) {
            // Fall back to the main-hand animation when the off-hand strike can't be prepared.
            if (anim.offHand && !EpicFightNpcAnimationBridge.prepareOffhandStrike(npc)) {
                anim = cadence.style.mainHandSubstitute(anim);
            }
            ownership = EpicFightNpcAnimationBridge.playComboStrike(npc, anim.field());
        }
        int gap = cadence.gapAfter(index);
        // Any ownership other than EPIC_FIGHT_OWNS_HIT, including the default when Epic Fight is
        // not used, falls back to a vanilla attack, so each swing is dealt exactly once.
        if (ownership == EpicFightNpcAnimationBridge.HitOwnership.EPIC_FIGHT_OWNS_HIT) {
            // Epic Fight deals the hit; remember how to scale it when it lands.
            double speed = cadence.speed(index);
            state.epicScale = scale;
            state.epicFinisher = finisher;
            state.epicIndex = index;
            state.epicTarget = target.func_110124_au();
            // The hit window closes shortly after the animation's minimum gap. Any Epic Fight hit
            // after that is no longer scaled or counted as part of this swing.
            state.epicUntil = now + anim.minGapTicks(speed) + EPIC_FIGHT_HIT_SLACK_TICKS;
            // isBusy uses this to tell the chain's own animation apart from an outside Epic Fight
            // action.
            state.ownAnimationUntil = now + anim.playTicks(speed);
        } else {
            // Deal the hit as a scaled vanilla attack.
            vanillaHit(npc, target, state, scale,
                    finisher ? cadence.finisherKnockbackScale() : cadence.jabKnockbackScale(),
                    index, now);
        }
        state.grace = REACH_GRACE_TICKS;

        if (finisher) {
            // A finisher resets the chain; the next one waits out the gap.
            state.hitIndex = 0;
            // A finisher sets readyAt, not nextHitAt, so the next swing goes through the opener
            // path and builds a new cadence.
            state.readyAt = now + gap;
            // Briefly hold casts during the recovery.
            int hold = cadence.epicFight ? anim.minGapTicks(cadence.speed(index)) : 3;
            // The cast cooldown is only raised here, never lowered.
            npc.setCastCooldown(Math.max(npc.getCastCooldown(), Math.min(gap, hold)));
        } else {
            state.hitIndex = index + 1;
            state.nextHitAt = now + gap;
            holdBrain(npc, state, now);
        }
    }

    private static void vanillaHit(ShinobiNpcEntity.CustomEntity npc, LivingEntity target,
                                   State state, double scale, float knockbackScale, int index, long now) {
        npc.func_184609_a(Hand.MAIN_HAND);
        // The previous hit is saved and restored rather than cleared, so an attack that starts
        // another NPC's swing inside this one gives the outer hit back to the listeners once it
        // returns.
        VanillaHit previous = activeHit;
        activeHit = new VanillaHit(npc, target, scale, knockbackScale, index);
        // Clear the target's hurt frames if they are still the ones this chain's last hit opened.
        if (ownsFrames(state, target, now)) {
            // Vanilla ignores damage while hurt frames run, so a follow-up swing inside the
            // 20-tick window would do nothing. Only frames this chain opened are cleared, which
            // leaves another attacker's frames in place.
            target.field_70172_ad = 0;
        }
        try {
            npc.func_70652_k(target);
        } finally {
            activeHit = previous;
        }
        // Only a hit that opened fresh frames is remembered.
        if (target.field_70172_ad >= INVULNERABLE_TICKS) {
            state.framesTarget = target.func_110124_au();
            state.framesTick = now;
        }
    }

    /**
     * Whether the target's hurt frames are still the ones this state's last landed swing opened, judged by the
     * remaining count expected since then (within a tick).
     */
    static boolean ownsFrames(State state, LivingEntity target, long now) {
        if (state.framesTarget == null
                || !state.framesTarget.equals(target.func_110124_au())
                || target.field_70172_ad <= 0) {
            return false;
        }
        // Example: frames opened at tick 100 and now is 105 gives expected 15. A counter of 14 to
        // 16 still counts as this chain's frames; the one-tick slack allows for whether the target
        // ticked before or after the NPC.
        long expected = (long) INVULNERABLE_TICKS - (now - state.framesTick);
        return expected > 0L && Math.abs(target.field_70172_ad - expected) <= 1L;
    }

    private static void endChain(State state, long now, boolean early) {
        if (state.hitIndex > 0 && state.cadence != null) {
            // Delay the next chain; an early end costs half the reset, at least 4 ticks.
            state.readyAt = Math.max(state.readyAt,
                    now + (early ? Math.max(4, state.cadence.reset / 2) : state.cadence.reset));
        }
        state.hitIndex = 0;
        if (!early) {
            // Banked pressure survives only an early break.
            state.pressureBonus = 0.0F;
        }
    }

    private static void holdBrain(ShinobiNpcEntity.CustomEntity npc, State state, long now) {
        // The cooldown runs one tick past the next swing, and is at least 1. Example: next hit at
        // 110, now 104 gives 7 ticks.
        int remaining = (int) Math.max(1L, state.nextHitAt - now + 1L);
        if (npc.getCastCooldown() < remaining) {
            npc.setCastCooldown(remaining);
        }
    }

    private static void face(ShinobiNpcEntity.CustomEntity npc, LivingEntity target) {
        npc.func_70671_ap().func_75651_a(target, 30.0F, 30.0F);
        double dx = target.func_226277_ct_() - npc.func_226277_ct_();
        double dz = target.func_226281_cx_() - npc.func_226281_cx_();
        // When the two positions coincide, atan2 has no direction, so the body yaw is left as it
        // is.
        if (dx * dx + dz * dz < 1.0E-6D) {
            return;
        }
        // atan2 gives the angle from +X; subtracting 90 turns it into Minecraft yaw, where 0 faces
        // +Z. Example: a target due +Z gives 90 - 90 = 0.
        float yaw = (float) (MathHelper.func_181159_b(dz, dx) * (180.0D / Math.PI)) - 90.0F;
        npc.field_70177_z = yaw;
        npc.field_70759_as = yaw;
        npc.field_70761_aq = yaw;
    }

    private static boolean isValidTarget(ShinobiNpcEntity.CustomEntity npc, @Nullable LivingEntity target) {
        if (target == null || !target.func_70089_S() || target.field_70170_p != npc.field_70170_p || target == npc) {
            return false;
        }
        if (target instanceof PlayerEntity
                && (((PlayerEntity) target).func_184812_l_() || target.func_175149_v())) {
            return false;
        }
        return true;
    }

    static boolean canReach(ShinobiNpcEntity.CustomEntity npc, LivingEntity target,
                            NpcMeleeComboPolicy.Style style) {
        double reach = reach(style, AkimichiJutsuSystem.getSizeMultiplier(npc),
                npc.func_213311_cf(), target.func_213311_cf()) + AsuraPathJutsu.bonusReach(npc);
        // The squared distance is compared with the squared reach, so no square root is needed.
        // Line of sight is also required.
        return npc.func_70068_e(target) <= reach * reach && npc.func_70685_l(target);
    }

    /** Strike reach: the style's reach scaled by body size, plus half of both widths. */
    static double reach(NpcMeleeComboPolicy.Style style, double sizeMultiplier,
                        double npcWidth, double targetWidth) {
        // Example: reach 2.0, size 1.5, widths 0.6 and 0.6 gives 3.0 + 0.6 = 3.6. A size below 1
        // never shrinks reach.
        return style.reach * Math.max(1.0D, sizeMultiplier) + (npcWidth + targetWidth) * 0.5D;
    }

    static NpcMeleeComboPolicy.Band band(ShinobiNpcEntity.CustomEntity npc) {
        NpcFightRuntime.Encounter encounter = NpcFightRuntime.encounter(npc);
        if (encounter != null && encounter.scaling != null) {
            return NpcMeleeComboPolicy.band(encounter.scaling.enemyPower, encounter.scaling.eliteTier);
        }
        return NpcMeleeComboPolicy.band(npc.getNpcLevel(), NpcWorldEncounterStandard.eliteTier(npc));
    }

    /** The fight pace, from the encounter's scaling or else the world encounter kind. */
    static double fightPace(ShinobiNpcEntity.CustomEntity npc) {
        NpcFightRuntime.Encounter encounter = NpcFightRuntime.encounter(npc);
        if (encounter != null && encounter.scaling != null) {
            return NpcMeleeComboPolicy.fightPace(encounter.scaling.cooldownScale);
        }
        return NpcWorldEncounterStandard.fightPace(NpcWorldEncounterStandard.kind(npc));
    }

    // --- Entry points ---------------------------------------------------------------------------------------------

    /**
     * Banks melee pressure for the next finisher and starts a chain if none is running. Returns whether the NPC
     * could take the melee.
     */
    public static boolean pressure(ShinobiNpcEntity.CustomEntity npc, LivingEntity target) {
        if (!ownsMelee(npc) || !isValidTarget(npc, target)) {
            return false;
        }
        long now = npc.field_70170_p.func_82737_E();
        State state = state(npc);
        if (isBusy(npc, state, now) || isHeldByAMove(target)) {
            return false;
        }
        // Engage grace only holds back an opener; pressure on a running chain still banks.
        if (state.hitIndex == 0 && NpcEngageGrace.meleeHeld(npc, target)) {
            return false;
        }
        WeaponProfile weapon = profile(npc);
        // A running chain keeps its own style for the reach check even if the held weapon has
        // changed.
        NpcMeleeComboPolicy.Style style =
                state.hitIndex > 0 && state.cadence != null ? state.cadence.style : weapon.style;
        if (!canReach(npc, target, style)) {
            return false;
        }
        // The bank is overwritten, not added to; only the latest pressure counts toward the
        // finisher.
        state.pressureBonus = NpcFightMelee.strikeDamage(npc);
        if (state.hitIndex == 0) {
            begin(npc, target, state, weapon, now);
        }
        return true;
    }

    /** Whether the attacker's current hit is a follow-up swing of its chain rather than the opener. */
    public static boolean isChainFollowUp(@Nullable Entity attacker) {
        VanillaHit hit = activeHit;
        if (hit != null && hit.npc == attacker) {
            return hit.index > 0;
        }
        if (!(attacker instanceof ShinobiNpcEntity.CustomEntity) || attacker.field_70170_p == null
                || STATES.isEmpty()) {
            return false;
        }
        State state = STATES.get(attacker);
        // For Epic Fight swings, the follow-up is judged from the open hit window's index.
        return state != null && state.epicUntil >= attacker.field_70170_p.func_82737_E() && state.epicIndex > 0;
    }

    // --- Event glue ------------------------------------------------------------------------------------------------

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onHurt(LivingHurtEvent event) {
        LivingEntity victim = event.getEntityLiving();
        if (victim == null || victim.field_70170_p == null || victim.field_70170_p.field_72995_K) {
            return;
        }
        DamageSource source = event.getSource();
        if (source == null) {
            return;
        }
        Entity attacker = source.func_76346_g();
        VanillaHit hit = activeHit;
        if (hit != null) {
            // While a vanilla hit is in progress, only that hit is scaled. All other damage passes
            // unchanged and skips the Epic Fight scaling below.
            if (hit.target == victim && attacker == hit.npc) {
                // Scale the vanilla hit to this swing's share.
                event.setAmount((float) Math.max(0.0D, event.getAmount() * hit.scale));
            }
            return;
        }
        if (!(attacker instanceof ShinobiNpcEntity.CustomEntity) || STATES.isEmpty()) {
            return;
        }
        State state = STATES.get(attacker);
        // Outside the Epic Fight hit window, this NPC's damage is left as dealt.
        if (state == null || state.epicUntil < attacker.field_70170_p.func_82737_E()) {
            return;
        }
        // Only hits Epic Fight itself dealt are scaled.
        if (EpicFightMeleeDamageAdapter.classify(source).getStatus()
                == EpicFightMeleeDamageAdapter.Result.Status.NOT_EPIC_FIGHT) {
            return;
        }
        event.setAmount((float) Math.max(0.0D, event.getAmount() * state.epicScale));
        // Only one knockback is queued per window, and only for the swing's own target, so several
        // Epic Fight hits from one finisher don't stack pushes.
        if (state.epicFinisher && state.knockbackTarget == null
                && victim.func_110124_au().equals(state.epicTarget) && state.cadence != null) {
            // Queue the finisher's knockback for the NPC's next tick.
            state.knockbackTarget = victim.func_110124_au();
            state.knockbackStrength = state.cadence.epicFightFinisherKnockback();
            // Later hits in this window queue no further knockback.
            state.epicFinisher = false;
        }
    }

    @SubscribeEvent
    public static void onKnockBack(LivingKnockBackEvent event) {
        VanillaHit hit = activeHit;
        if (hit == null || event.getEntityLiving() != hit.target) {
            return;
        }
        // Knockback is scaled only for the target of the vanilla hit in progress. Other knockback
        // passes unchanged.
        event.setStrength(event.getStrength() * hit.knockbackScale);
    }

    /**
     * Applies a queued Epic Fight finisher knockback to the NPC's current target, pushing it away from the NPC. Runs
     * from {@link #tick}.
     */
    private static void applyPendingKnockback(ShinobiNpcEntity.CustomEntity npc, State state) {
        if (state.knockbackTarget == null) {
            return;
        }
        UUID id = state.knockbackTarget;
        float strength = state.knockbackStrength;
        // The queue is cleared before the checks, so a knockback whose target has changed or died
        // is dropped rather than kept.
        state.knockbackTarget = null;
        LivingEntity target = npc.func_70638_az();
        if (target == null || !target.func_70089_S() || !id.equals(target.func_110124_au())) {
            return;
        }
        target.func_233627_a_(strength,
                npc.func_226277_ct_() - target.func_226277_ct_(), npc.func_226281_cx_() - target.func_226281_cx_());
        target.field_70133_I = true;
    }

    @SubscribeEvent
    public static void onWorldUnload(WorldEvent.Unload event) {
        if (event.getWorld() != null && !event.getWorld().func_201670_d()) {
            // The states of that world's NPCs are dropped at unload instead of waiting for the
            // weak keys to be collected.
            STATES.keySet().removeIf(npc -> npc.field_70170_p == event.getWorld());
        }
    }

    // --- Weapons ------------------------------------------------------------------------------------------------------

    /** Resolves an NPC's weapon. A sword in both hands resolves to the dual-sword style. */
    static WeaponProfile profile(LivingEntity npc) {
        WeaponProfile main = itemProfile(npc.func_184614_ca());
        if (main.style == NpcMeleeComboPolicy.Style.SWORD
                && itemProfile(npc.func_184592_cb()).style == NpcMeleeComboPolicy.Style.SWORD) {
            // Dual swords take the main-hand item's speeds; the off-hand speed is not used.
            return new WeaponProfile(NpcMeleeComboPolicy.Style.SWORD_DUAL, main.attackSpeed, main.epicAttackSpeed);
        }
        return main;
    }

    static WeaponProfile itemProfile(ItemStack stack) {
        if (stack == null || stack.func_190926_b() || stack.func_77973_b() == Items.field_190931_a) {
            return BARE_HANDS;
        }
        Item item = stack.func_77973_b();
        WeaponProfile cached = PROFILES.get(item);
        if (cached != null) {
            return cached;
        }
        // Two threads may resolve the same item at once. Both results are built from the item the
        // same way and one of them wins. The first stack seen decides the profile for all stacks
        // of the item.
        WeaponProfile resolved = resolveProfile(stack);
        PROFILES.put(item, resolved);
        return resolved;
    }

    private static WeaponProfile resolveProfile(ItemStack stack) {
        Item item = stack.func_77973_b();
        // 4.0 is the player's base attack speed, to which the item's modifiers are added. Example:
        // a modifier of -2.4 gives 1.6.
        double attackSpeed = 4.0D + attackSpeedModifier(stack);

        String[] capability = capability(item.getRegistryName());
        NpcMeleeComboPolicy.Style style =
                capability == null ? null : NpcMeleeComboPolicy.styleForType(capability[0], false);
        double speedBonus = 0.0D;
        if (capability != null && capability[1] != null) {
            try {
                // A speed_bonus that is not a number counts as no bonus.
                speedBonus = Double.parseDouble(capability[1]);
            } catch (NumberFormatException ignored) {
                speedBonus = 0.0D;
            }
        }
        if (style == null) {
            style = item instanceof SwordItem ? NpcMeleeComboPolicy.Style.SWORD
                    : item instanceof AxeItem ? NpcMeleeComboPolicy.Style.AXE
                    : item instanceof TridentItem ? NpcMeleeComboPolicy.Style.SPEAR
                    : NpcMeleeComboPolicy.Style.FIST;
        }
        // A plain item with no capability data swings as bare hands, and its own speed modifier is
        // dropped.
        if (style == NpcMeleeComboPolicy.Style.FIST && capability == null) {
            return BARE_HANDS;
        }
        return new WeaponProfile(style, attackSpeed, attackSpeed + speedBonus);
    }

    /** Sum of the ADDITION modifiers on the main-hand attack-speed attribute. */
    static double attackSpeedModifier(ItemStack stack) {
        double total = 0.0D;
        Collection<AttributeModifier> modifiers = stack.func_111283_C(EquipmentSlotType.MAINHAND)
                .get(Attributes.field_233825_h_);
        for (AttributeModifier modifier : modifiers) {
            if (modifier.func_220375_c() == AttributeModifier.Operation.ADDITION) {
                total += modifier.func_111164_d();
            }
        }
        return total;
    }

    /**
     * Reads the weapon's combat type and Epic Fight speed bonus from this mod's bundled capability data, or null when
     * there is none or it can't be read.
     */
    @Nullable
    static String[] capability(@Nullable ResourceLocation id) {
        // Only this mod's namespace is looked up, so the resource path is built only from its own
        // item ids.
        if (id == null || !"iceeramen".equals(id.func_110624_b())) {
            return null;
        }
        String path = "/data/iceeramen/capabilities/weapons/" + id.func_110623_a() + ".json";
        try (InputStream in = NpcMeleeCombo.class.getResourceAsStream(path)) {
            if (in == null) {
                return null;
            }
            try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                return parseCapability(new JsonParser().parse(reader));
            }
        } catch (Exception unreadable) {
            return null;
        }
    }

    /**
     * Extracts {@code [type, speed_bonus or null]} from a capability document, taking the first speed_bonus found
     * under common, two_hand or one_hand; null if the document has no type.
     */
    @Nullable
    static String[] parseCapability(@Nullable JsonElement element) {
        if (element == null || !element.isJsonObject()) {
            return null;
        }
        JsonObject root = element.getAsJsonObject();
        if (!root.has("type") || !root.get("type").isJsonPrimitive()) {
            return null;
        }
        String speedBonus = null;
        if (root.has("attributes") && root.get("attributes").isJsonObject()) {
            JsonObject attributes = root.getAsJsonObject("attributes");
            // common is checked first, then two_hand, then one_hand; the first one that has
            // speed_bonus wins.
            for (String style : new String[]{"common", "two_hand", "one_hand"}) {
                if (attributes.has(style) && attributes.get(style).isJsonObject()
                        && attributes.getAsJsonObject(style).has("speed_bonus")) {
                    speedBonus = attributes.getAsJsonObject(style).get("speed_bonus").getAsString();
                    break;
                }
            }
        }
        return new String[]{root.get("type").getAsString(), speedBonus};
    }

    /**
     * The play speed for an Epic Fight animation on an NPC, following the held weapon's attack speed, or -1 to leave
     * the animation's own speed.
     */
    public static float epicFightPlaySpeed(@Nullable Entity entity, @Nullable Object animation) {
        if (!(entity instanceof ShinobiNpcEntity.CustomEntity) || animation == null) {
            return -1.0F;
        }
        NpcMeleeComboPolicy.Anim anim = identify(animation);
        if (anim == null || !anim.followsAttackSpeed) {
            return -1.0F;
        }
        WeaponProfile weapon = profile((LivingEntity) entity);
        // An animation the held weapon's style doesn't use keeps its own speed.
        if (!weapon.style.uses(anim)) {
            return -1.0F;
        }
        return (float) NpcMeleeComboPolicy.animationSpeed(anim, weapon.epicAttackSpeed);
    }

    /** Resolves an Epic Fight animation object to its row by identity, against the live plugin's field singletons. */
    @Nullable
    private static NpcMeleeComboPolicy.Anim identify(Object animation) {
        // The lookup uses double-checked locking on a volatile field. The map is filled completely
        // before it is published, so readers never see it half-built.
        Map<Object, NpcMeleeComboPolicy.Anim> ids = animationIds;
        if (ids == null) {
            synchronized (NpcMeleeCombo.class) {
                ids = animationIds;
                if (ids == null) {
                    ids = new IdentityHashMap<>();
                    for (NpcMeleeComboPolicy.Anim anim : NpcMeleeComboPolicy.Anim.values()) {
                        Object field = EpicFightNpcAnimationBridge.animationField(anim.field());
                        // Animations whose field the bridge can't resolve are left out, so they
                        // map to no row and keep their own speed.
                        if (field != null) {
                            ids.put(field, anim);
                        }
                    }
                    animationIds = ids;
                }
            }
        }
        return ids.get(animation);
    }

    /** One NPC's chain state. */
    static final class State {
        /** Set once a chain has started. */
        @Nullable NpcMeleeComboPolicy.Cadence cadence;
        @Nullable Item weapon;
        int hitIndex;
        long nextHitAt;
        long readyAt;
        int grace;
        float pressureBonus;
        /** Until this tick the running Epic Fight action is this chain's own strike. */
        long ownAnimationUntil = -1L;
        /** Epic Fight hit window: how the landing damage is scaled, and when the window closes. */
        double epicScale;
        long epicUntil = -1L;
        boolean epicFinisher;
        int epicIndex;
        /** The Epic Fight hit's target, so the queued knockback lands on the right body. */
        @Nullable UUID epicTarget;
        /** Queued finisher knockback, applied on the next tick. */
        @Nullable UUID knockbackTarget;
        float knockbackStrength;
        /** The target whose hurt frames this state's last landed swing opened, and the tick it opened them. */
        @Nullable UUID framesTarget;
        long framesTick = -1000L;
    }
}

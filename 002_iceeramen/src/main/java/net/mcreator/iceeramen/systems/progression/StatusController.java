/*
 * Keeps timed, amplified statuses for any entity in a versioned compound inside its persistent
 * data, and turns them into gameplay: movement and swim modifiers, stealth, reveal and
 * invulnerability flags, periodic poison, decay, regeneration and hunger, and damage scaling.
 * Writers go through activate or tryActivateFrom into writeStatus, which records absolute expiry
 * times and, for control debuffs, per-source ledgers from StatusContributionLedger. Readers go
 * through getValidatedStatusState, which validates saved data, prunes expired or suppressed
 * entries and caches one snapshot per entity for each world and game time. Every write must drop
 * that cache, and every change to the map is diffed so that the status visuals sent through
 * IceeMenuNetwork stay in step. The event handlers apply runtime effects while a living entity
 * updates, and undo them on death, logout, dimension change and player clone.
 */
package net.mcreator.iceeramen.systems.progression;

import com.google.common.collect.MapMaker;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentMap;

import net.mcreator.iceeramen.entity.ShinobiNpcEntity;
import net.mcreator.iceeramen.entity.SusanooPilotEntity;
import net.mcreator.iceeramen.entity.kurama.KuramaBossEntity;
import net.mcreator.iceeramen.mixin.LivingEntityVanillaControlEffectInvoker;
import net.mcreator.iceeramen.systems.bosses.tailedbeast.TailedBeastRaidEntity;
import net.mcreator.iceeramen.systems.clanmissions.ClanMissionSystem;
import net.mcreator.iceeramen.systems.jutsu.AkimichiJutsuSystem;
import net.mcreator.iceeramen.systems.jutsu.AreaMiningFatigueController;
import net.mcreator.iceeramen.systems.jutsu.AsuraPathJutsu;
import net.mcreator.iceeramen.systems.jutsu.CombatControlBurstSystem;
import net.mcreator.iceeramen.systems.jutsu.CombatControlStatusSystem;
import net.mcreator.iceeramen.systems.jutsu.CrowCloneConcealmentSystem;
import net.mcreator.iceeramen.systems.jutsu.DeepForestMiningFatigueController;
import net.mcreator.iceeramen.systems.jutsu.ElementalJutsuDamage;
import net.mcreator.iceeramen.systems.jutsu.FrogKumiteSystem;
import net.mcreator.iceeramen.systems.jutsu.IceJutsuCastHelper;
import net.mcreator.iceeramen.systems.jutsu.JutsuControlProvenance;
import net.mcreator.iceeramen.systems.jutsu.JutsuEffectContext;
import net.mcreator.iceeramen.systems.jutsu.JutsuInvisibilityBaseline;
import net.mcreator.iceeramen.systems.jutsu.KaguyaJutsuModeSystem;
import net.mcreator.iceeramen.systems.jutsu.KamuiSpace;
import net.mcreator.iceeramen.systems.jutsu.LeeClanMath;
import net.mcreator.iceeramen.systems.jutsu.LeeEightGatesSystem;
import net.mcreator.iceeramen.systems.jutsu.PretaChakraAbsorptionSystem;
import net.mcreator.iceeramen.systems.jutsu.RinneganJutsuCastHelper;
import net.mcreator.iceeramen.systems.jutsu.SageModeSystem;
import net.mcreator.iceeramen.systems.jutsu.SusanooModeSystem;
import net.mcreator.iceeramen.systems.jutsu.SusanooPilotLifecycle;
import net.mcreator.iceeramen.systems.jutsu.TailedBeastModeSystem;
import net.mcreator.iceeramen.systems.jutsu.TailedBeastStageOneBalance;
import net.mcreator.iceeramen.systems.jutsu.TenseiganChakraModeSystem;
import net.mcreator.iceeramen.systems.jutsu.TenseiganJutsuCastHelper;
import net.mcreator.iceeramen.systems.jutsu.UchihaJutsuCastHelper;
import net.mcreator.iceeramen.systems.jutsu.YamatoWoodClonePassiveSystem;
import net.mcreator.iceeramen.systems.kage.KageClanRuntimeSystem;
import net.mcreator.iceeramen.systems.kage.WillOfFirePassiveSystem;
import net.mcreator.iceeramen.systems.party.ShinobiPartyRelations;
import net.minecraft.entity.Entity;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.ai.attributes.Attribute;
import net.minecraft.entity.ai.attributes.AttributeModifier;
import net.minecraft.entity.ai.attributes.Attributes;
import net.minecraft.entity.ai.attributes.ModifiableAttributeInstance;
import net.minecraft.entity.player.PlayerEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.nbt.ListNBT;
import net.minecraft.potion.Effect;
import net.minecraft.potion.EffectInstance;
import net.minecraft.potion.Effects;
import net.minecraft.world.World;
import net.minecraftforge.common.ForgeMod;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Subscribes the static handlers below to the Forge event bus for this mod id, so the
 * living-update, hurt, death and player events reach them without any manual registration.
 */
@Mod.EventBusSubscriber(modid = "iceeramen")
public final class StatusController {
   /**
    * Base fraction for the movement_speed status; getMovementSpeedScale adds 0.12 for each
    * amplifier level on top of it and caps the total at 1.0.
    */
   public static final double BASE_MOVEMENT_SPEED_BONUS = 0.2;
   /**
    * Newest saved layout that getExistingData accepts; that method writes and compares the literal
    * 1 instead of this constant, so the two must change together.
    */
   public static final int SCHEMA_VERSION = 1;
   /**
    * Public status ids; each one is passed through ShinobiProfile.validateId before use and is
    * stored as a key in the saved statuses map.
    */
   public static final String ROCK_ARMOR_STATUS_ID = "rock_armor";
   public static final String FLIGHT_STATUS_ID = "flight";
   public static final String KAGUYA_BLEED_STATUS_ID = "kaguya_bleed";
   public static final String SHACKLING_STAKES_STATUS_ID = "shackling_stakes";
   public static final String TSUKUYOMI_STATUS_ID = "tsukuyomi";
   public static final String TRUTH_SEEKING_SHIELD_STATUS_ID = "truth_seeking_shield";
   public static final String TSUCHIGUMO_FURY_SEAL_STATUS_ID = "tsuchigumo_fury_seal";
   public static final String TSUCHIGUMO_FURY_SLOW_STATUS_ID = "tsuchigumo_fury_slow";
   public static final String MOVEMENT_SLOW_STATUS_ID = "movement_slow";
   public static final String MOVEMENT_ROOT_STATUS_ID = "movement_root";
   public static final String MOVEMENT_SPEED_STATUS_ID = "movement_speed";
   public static final String COMBAT_WEAKNESS_STATUS_ID = "combat_weakness";
   public static final String COMBAT_STRENGTH_STATUS_ID = "combat_strength";
   public static final String DAMAGE_RESISTANCE_STATUS_ID = "damage_resistance";
   public static final String VISION_BLIND_STATUS_ID = "vision_blind";
   public static final String POISON_STATUS_ID = "poison";
   public static final String DECAY_STATUS_ID = "decay";
   public static final String FATIGUE_STATUS_ID = "fatigue";
   public static final String HUNGER_STATUS_ID = "hunger";
   public static final String STEALTH_STATUS_ID = "stealth";
   public static final String REVEAL_STATUS_ID = "reveal";
   public static final String INVULNERABLE_STATUS_ID = "invulnerable";
   public static final String REGENERATION_STATUS_ID = "regeneration";
   public static final String WATER_BREATHING_STATUS_ID = "water_breathing";
   public static final String SWIM_SPEED_STATUS_ID = "swim_speed";
   public static final String ICE_BLADE_STATUS_ID = "ice_blade";
   /**
    * The summary ids carry an encoded percent in their amplifier rather than a level;
    * encodeCombatModifierPercent produces it and getSynchronizedCombatModifierPercent decodes it.
    */
   public static final String COMBAT_STRENGTH_SUMMARY_STATUS_ID = "combat_strength_summary";
   public static final String COMBAT_SPEED_SUMMARY_STATUS_ID = "combat_speed_summary";
   public static final String COMBAT_DEFENSE_SUMMARY_STATUS_ID = "combat_defense_summary";
   /**
    * Statuses whose activity and amplifier are pushed through IceeMenuNetwork.sendStatusVisual
    * when they change; a status left off this list still affects gameplay but sends no visual
    * update.
    */
   private static final String[] COMBAT_MODIFIER_STATUS_IDS = new String[]{
      "movement_slow",
      "movement_root",
      "movement_speed",
      "combat_weakness",
      "combat_strength",
      "damage_resistance",
      "fatigue"
   };
   /**
    * Saved layout: one compound under the root key holds a version number and a statuses map, and
    * each status entry holds expires, amplifier and source.
    */
   private static final String ROOT_KEY = "iceeramen_status_controller";
   private static final String VERSION_KEY = "version";
   private static final String STATUSES_KEY = "statuses";
   private static final String EXPIRES_KEY = "expires";
   private static final String AMPLIFIER_KEY = "amplifier";
   private static final String SOURCE_KEY = "source";
   /**
    * Runtime markers sit directly in the entity's persistent data, outside the controller
    * compound, so removing the controller keeps them; cleanupRuntimeEffects and the empty-snapshot
    * branch of onLivingUpdate clear them.
    */
   private static final String ATTRIBUTE_MODIFIERS_ACTIVE_KEY = "iceeramen_status_attributes_active";
   private static final String APPLIED_TRANSITION_STATE_KEY = "iceeramen_status_applied_transition_state";
   private static final String LAST_POISON_TICK_KEY = "iceeramen_status_poison_last_tick";
   private static final String LAST_DECAY_TICK_KEY = "iceeramen_status_decay_last_tick";
   private static final String LAST_HUNGER_TICK_KEY = "iceeramen_status_hunger_last_tick";
   private static final String LAST_REGENERATION_TICK_KEY = "iceeramen_status_regeneration_last_tick";
   private static final String STEALTH_WAS_ACTIVE_KEY = "iceeramen_status_stealth_was_active";
   private static final String STEALTH_PREVIOUS_INVISIBLE_KEY = "iceeramen_status_stealth_previous_invisible";
   private static final String STEALTH_PREVIOUS_MANAGED_KEY = "iceeramen_status_stealth_previous_managed";
   private static final String STEALTH_PENDING_RESTORE_KEY = "iceeramen_status_stealth_pending_restore";
   private static final String REVEAL_WAS_ACTIVE_KEY = "iceeramen_status_reveal_was_active";
   private static final String REVEAL_PREVIOUS_GLOWING_KEY = "iceeramen_status_reveal_previous_glowing";
   private static final String INVULNERABLE_WAS_ACTIVE_KEY = "iceeramen_status_invulnerable_was_active";
   private static final String INVULNERABLE_PREVIOUS_KEY = "iceeramen_status_invulnerable_previous";
   /**
    * NBT tag type ids used in the type checks: byte for boolean flags, string for sources,
    * compound for the root and for each status.
    */
   private static final int TAG_BYTE = 1;
   private static final int TAG_STRING = 8;
   private static final int TAG_COMPOUND = 10;
   /**
    * 99 is the NBT wildcard that matches any numeric tag type, so a whole number saved as a byte,
    * int, long or double passes the type check and is then tested as a double.
    */
   private static final int TAG_ANY_NUMERIC = 99;
   /**
    * Fixed modifier ids, so that each apply finds, compares and replaces its own earlier modifier
    * on the attribute instead of stacking a new one.
    */
   private static final UUID MOVEMENT_SLOW_MODIFIER_ID = UUID.fromString("470d9448-7e2e-4c22-8d68-d05dfb0c7a01");
   private static final UUID MOVEMENT_SPEED_MODIFIER_ID = UUID.fromString("470d9448-7e2e-4c22-8d68-d05dfb0c7a02");
   private static final UUID MOVEMENT_ROOT_MODIFIER_ID = UUID.fromString("470d9448-7e2e-4c22-8d68-d05dfb0c7a03");
   private static final UUID SWIM_SPEED_MODIFIER_ID = UUID.fromString("470d9448-7e2e-4c22-8d68-d05dfb0c7a04");
   /**
    * Minimum number of game ticks between two pulses; for example, poison that fired at tick 100
    * fires next at tick 125 or later.
    */
   private static final int POISON_INTERVAL_TICKS = 25;
   private static final int DECAY_INTERVAL_TICKS = 20;
   private static final int HUNGER_INTERVAL_TICKS = 20;
   /**
    * Last validated state per entity, valid only for the world and game time it was built at; weak
    * keys let unloaded entities drop out of the map.
    */
   private static final ConcurrentMap<Entity, StatusController.CachedStatusSnapshot> STATUS_SNAPSHOT_CACHE = new MapMaker().weakKeys().makeMap();
   /**
    * Per-entity marker for a validation in progress; it is an identity map guarded by the lock on
    * STATUS_SNAPSHOT_CACHE.
    */
   private static final Map<Entity, StatusController.ValidatedStatusState> STATUS_SNAPSHOT_READS = new IdentityHashMap<>();
   /**
    * Last summary encoding sent for each entity, so that the non-forced sync sends only when one
    * of the three values has changed.
    */
   private static final ConcurrentMap<Entity, StatusController.CombatModifierSummaryEncoding> COMBAT_MODIFIER_SUMMARY_CACHE = new MapMaker()
      .weakKeys()
      .makeMap();
   /**
    * A percent p is sent as 1000000 + round(p × 100) after clamping to [-1000, 10000]; for
    * example, -37.5% becomes 996250, and the clamp keeps every result within 900000..2000000, so
    * it is never negative.
    */
   private static final int COMBAT_MODIFIER_ENCODING_OFFSET = 1000000;
   private static final double COMBAT_MODIFIER_ENCODING_SCALE = 100.0;
   private static final double MIN_COMBAT_MODIFIER_PERCENT = -1000.0;
   private static final double MAX_COMBAT_MODIFIER_PERCENT = 10000.0;

   private StatusController() {
   }

   /**
    * Returns the live controller compound, creating it with version 1 and an empty statuses map
    * when it is absent. The snapshot cache is dropped first because the caller may change the
    * returned tag, which a cached snapshot would hide until the game time moves on.
    */
   public static CompoundNBT getData(Entity entity) {
      if (entity == null) {
         throw new IllegalArgumentException("StatusController requires an entity.");
      } else {
         invalidateSnapshot(entity);
         CompoundNBT root = entity.getPersistentData();
         // getExistingData also migrates and validates, so a malformed save throws here instead of
         // being overwritten with a fresh compound.
         CompoundNBT existing = getExistingData(entity);
         if (existing != null) {
            return existing;
         } else {
            CompoundNBT data = new CompoundNBT();
            data.func_74768_a("version", 1);
            data.func_218657_a("statuses", new CompoundNBT());
            root.func_218657_a("iceeramen_status_controller", data);
            return data;
         }
      }
   }

   /**
    * Returns null when the root key is absent and throws when that key holds something other than
    * a compound; otherwise it upgrades an old version, adds a missing statuses map and validates
    * every entry before returning the stored compound.
    */
   private static CompoundNBT getExistingData(Entity entity) {
      if (entity == null) {
         return null;
      } else {
         CompoundNBT root = entity.getPersistentData();
         if (root.func_74764_b("iceeramen_status_controller") && !root.func_150297_b("iceeramen_status_controller", TAG_COMPOUND)) {
            throw new IllegalStateException("Status controller root must be a compound tag.");
         } else if (!root.func_74764_b("iceeramen_status_controller")) {
            return null;
         } else {
            CompoundNBT data = root.func_74775_l("iceeramen_status_controller");
            boolean changed = false;
            // A missing version counts as 0 and is upgraded: stored 0 becomes 1, stored 2 throws
            // as too new, and stored 1.5 fails the whole-number check.
            int storedVersion = data.func_74764_b("version")
               ? getRequiredNonNegativeWholeNumber(data, "version", "status controller version")
               : 0;
            if (storedVersion > 1) {
               throw new IllegalStateException("Saved status controller version " + storedVersion + " is newer than supported version " + 1 + ".");
            } else {
               if (!data.func_74764_b("version") || storedVersion < 1) {
                  data.func_74768_a("version", 1);
                  changed = true;
               }

               if (!data.func_74764_b("statuses")) {
                  data.func_218657_a("statuses", new CompoundNBT());
                  changed = true;
               } else if (!data.func_150297_b("statuses", TAG_COMPOUND)) {
                  throw new IllegalStateException("Saved status map must be a compound tag.");
               }

               // Every entry is checked before the compound is returned, so one bad status rejects
               // the whole map.
               validateStoredStatuses(data.func_74775_l("statuses"));
               // The compound is written back only when the version or the map was added, so a
               // clean read leaves the root tag untouched.
               if (changed) {
                  root.func_218657_a("iceeramen_status_controller", data);
               }

               return data;
            }
         }
      }
   }

   /**
    * Forces a fresh validation pass, which prunes expired statuses and removes a controller that
    * has become empty; it does not create data for an entity that has none.
    */
   public static void ensureInitialized(Entity entity) {
      if (entity == null) {
         throw new IllegalArgumentException("StatusController requires an entity.");
      } else {
         invalidateSnapshot(entity);
         getValidatedStatusState(entity);
      }
   }

   /**
    * Applies a status without a known attacker. Raid beasts receive only roots, through the
    * managed root path that takes the hostile source from the current jutsu context. Other living
    * targets can refuse control debuffs through area suppression, Preta absorption or the burst
    * block, and clan mission actors ignore harmful statuses outright.
    */
   public static void activate(Entity entity, String statusId, int durationTicks, int amplifier, String sourceId) {
      ShinobiProfile.validateId(statusId, "status");
      // On a raid beast, shackling_stakes and tsukuyomi are dropped without effect; only
      // movement_root goes on, and only as a managed root.
      if (entity instanceof TailedBeastRaidEntity && isRaidHardControlStatus(statusId)) {
         JutsuEffectContext.Context context = JutsuEffectContext.current();
         if ("movement_root".equals(statusId)) {
            tryRaidManagedRoot(context == null ? null : context.getHostileSource(), (LivingEntity)entity, durationTicks, sourceId);
         }
      } else if (!(entity instanceof LivingEntity) || !isControlDebuffStatus(statusId) || !JutsuEffectContext.isCurrentAreaSuppressed((LivingEntity)entity) && !PretaChakraAbsorptionSystem.tryProtectCurrentTarget((LivingEntity)entity)) {
         // Reached after the area-suppression and Preta checks have passed; the Preta protection
         // is consulted only for living targets with control debuffs whose area is not suppressed,
         // because the condition above stops evaluating early.
         if (entity instanceof LivingEntity && isControlDebuffStatus(statusId) && CombatControlBurstSystem.blocksIncomingControl(entity)) {
            return;
         }

         // A clan mission actor skips the write for any harmful status; other statuses, such as
         // buffs, still apply to it.
         if (!(entity instanceof ShinobiNpcEntity.CustomEntity)
            || !ClanMissionSystem.isClanMissionActor((ShinobiNpcEntity.CustomEntity)entity)
            || !isHarmfulClanActorStatus(statusId)) {
            // The duration is scaled before the write, so the saved expiry already reflects any
            // medical resistance.
            writeStatus(entity, statusId, scaleMedicalResistedStatusTicks(entity, statusId, durationTicks), amplifier, sourceId);
         }
      }
   }

   /**
    * Same gates as activate, plus village PvP protection and the clan mission source check, all
    * evaluated against the given source. Returns true only when writeStatus ran, so callers can
    * tell whether the status landed.
    */
   public static boolean tryActivateFrom(Entity source, Entity entity, String statusId, int durationTicks, int amplifier, String sourceId) {
      ShinobiProfile.validateId(statusId, "status");
      if (entity instanceof TailedBeastRaidEntity && isRaidHardControlStatus(statusId)) {
         // Only a root can land on a raid beast, and only through the managed root path;
         // shackling_stakes and tsukuyomi return false.
         return "movement_root".equals(statusId) && tryRaidManagedRoot(source, (LivingEntity)entity, durationTicks, sourceId);
      } else if (entity instanceof LivingEntity
         && isControlDebuffStatus(statusId)
         && (JutsuEffectContext.isCurrentAreaSuppressed((LivingEntity)entity)
            || PretaChakraAbsorptionSystem.tryProtectCurrentTarget((LivingEntity)entity))) {
         return false;
      } else if (entity instanceof LivingEntity && isControlDebuffStatus(statusId) && CombatControlBurstSystem.blocksIncomingControl(entity)) {
         return false;
      } else if (entity instanceof LivingEntity
         && isHarmfulClanActorStatus(statusId)
         && ShinobiPartyRelations.shouldBlockVillagePvpProtectionAndNotify(source, (LivingEntity)entity)) {
         // The party check covers every harmful status, including poison, decay, hunger and
         // kaguya_bleed, which the control-debuff gates above let through.
         return false;
      } else if (entity instanceof ShinobiNpcEntity.CustomEntity
         && ClanMissionSystem.isClanMissionActor((ShinobiNpcEntity.CustomEntity)entity)
         && isHarmfulClanActorStatus(statusId)
         && !ClanMissionSystem.canAffect(source, (LivingEntity)entity)) {
         // Clan mission actors accept harmful statuses only from sources that
         // ClanMissionSystem.canAffect allows, where activate refuses them outright.
         return false;
      } else {
         writeStatus(entity, statusId, scaleMedicalResistedStatusTicks(entity, statusId, durationTicks), amplifier, sourceId);
         return true;
      }
   }

   /**
    * Statuses whose positive durations are shortened through
    * ShinobiBuildSystem.scaleIncomingStatusTicks before they are saved.
    */
   public static boolean isMedicalResistedStatus(String statusId) {
      return "movement_slow".equals(statusId)
         || "movement_root".equals(statusId)
         || "poison".equals(statusId)
         || "decay".equals(statusId)
         || "kaguya_bleed".equals(statusId)
         || "tsuchigumo_fury_slow".equals(statusId);
   }

   /**
    * Durations of zero or less pass through unchanged, so a permanent status (-1) stays permanent
    * and a zero duration still reaches the check in writeStatus.
    */
   static int scaleMedicalResistedStatusTicks(Entity entity, String statusId, int durationTicks) {
      return durationTicks > 0 && isMedicalResistedStatus(statusId)
         ? ShinobiBuildSystem.scaleIncomingStatusTicks(entity, durationTicks)
         : durationTicks;
   }

   /**
    * Hard controls that raid beasts never keep; onLivingUpdate strips exactly these three every
    * tick.
    */
   private static boolean isRaidHardControlStatus(String statusId) {
      return "movement_root".equals(statusId) || "shackling_stakes".equals(statusId) || "tsukuyomi".equals(statusId);
   }

   /**
    * Needs a positive tick count and a non-blank source id; otherwise it returns false without
    * calling CombatControlStatusSystem. The position argument is read from the target at call
    * time.
    */
   private static boolean tryRaidManagedRoot(Entity source, LivingEntity target, int ticks, String sourceId) {
      return ticks > 0 && sourceId != null && !sourceId.trim().isEmpty()
         ? CombatControlStatusSystem.tryRootAndSilenceFrom(source, target, ticks, target.func_213303_ch(), sourceId)
         : false;
   }

   /**
    * Replaces the entry for statusId with a new expiry, amplifier and source. Control debuffs are
    * instead merged with the existing entry through StatusContributionLedger, tagged with the
    * current jutsu provenance. A zero duration or a negative amplifier throws before anything is
    * stored.
    */
   private static void writeStatus(Entity entity, String statusId, int durationTicks, int amplifier, String sourceId) {
      if (durationTicks == 0) {
         throw new IllegalArgumentException("Status duration cannot be zero for " + statusId);
      } else {
         CompoundNBT data = getData(entity);
         CompoundNBT statuses = data.func_74775_l("statuses");
         CompoundNBT previousStatuses = statuses.func_74737_b();
         CompoundNBT status = new CompoundNBT();
         // A negative duration means permanent and is stored as expires = -1; otherwise the expiry
         // is absolute game time, for example time 5000 plus 60 ticks stores 5060, which
         // readValidatedStatusState drops once the time reaches 5060.
         long expiresAt = durationTicks < 0 ? -1L : getGameTime(entity) + durationTicks;
         if (amplifier < 0) {
            throw new IllegalArgumentException("Status amplifier cannot be negative for " + statusId + ": " + amplifier);
         } else {
            status.func_74772_a("expires", expiresAt);
            status.func_74768_a("amplifier", amplifier);
            // A null source is saved as an empty string because validateStoredStatuses requires a
            // string tag for the source.
            status.func_74778_a("source", sourceId == null ? "" : sourceId);
            // The merge receives the earlier entry only when it is a compound, so the first
            // application starts a new ledger.
            if (isControlDebuffStatus(statusId)) {
               status = StatusContributionLedger.merge(
                  statuses.func_150297_b(statusId, TAG_COMPOUND) ? statuses.func_74775_l(statusId) : null,
                  status,
                  JutsuControlProvenance.capture(),
                  getGameTime(entity)
               );
            }

            statuses.func_218657_a(statusId, status);
            data.func_218657_a("statuses", statuses);
            // The cache is dropped after the write so that reads in the same tick see the new
            // status; the visual sync then compares against the map as it was before the write.
            invalidateSnapshot(entity);
            syncCombatModifierStatusChanges(entity, previousStatuses, statuses);
         }
      }
   }

   /**
    * Everything in the control-debuff set plus poison, decay, hunger and kaguya_bleed; clan actor
    * protection and village PvP protection use this wider set.
    */
   private static boolean isHarmfulClanActorStatus(String statusId) {
      return "movement_slow".equals(statusId)
         || "movement_root".equals(statusId)
         || "combat_weakness".equals(statusId)
         || "vision_blind".equals(statusId)
         || "poison".equals(statusId)
         || "decay".equals(statusId)
         || "fatigue".equals(statusId)
         || "hunger".equals(statusId)
         || "kaguya_bleed".equals(statusId)
         || "shackling_stakes".equals(statusId)
         || "tsukuyomi".equals(statusId)
         || "tsuchigumo_fury_slow".equals(statusId);
   }

   /**
    * Control debuffs are subject to area suppression, Preta absorption, the burst block and
    * contribution ledgers; clearControlDebuffs removes only some of them.
    */
   public static boolean isControlDebuffStatus(String statusId) {
      return "movement_slow".equals(statusId)
         || "movement_root".equals(statusId)
         || "combat_weakness".equals(statusId)
         || "vision_blind".equals(statusId)
         || "fatigue".equals(statusId)
         || "shackling_stakes".equals(statusId)
         || "tsukuyomi".equals(statusId)
         || "tsuchigumo_fury_slow".equals(statusId);
   }

   /**
    * The five vanilla effects that clearVanillaControlDebuffs removes; the two lists have to stay
    * in step.
    */
   public static boolean isVanillaControlDebuff(Effect effect) {
      return effect == Effects.field_76421_d
         || effect == Effects.field_76440_q
         || effect == Effects.field_76437_t
         || effect == Effects.field_76419_f
         || effect == Effects.field_188424_y;
   }

   /**
    * An entity counts as hard-disabled only when it carries the effect held in slowness and its
    * movement speed attribute has fallen to at most 1.0E-6, which the root's -1 total multiplier
    * can produce.
    */
   public static boolean isVanillaHardMovementDisabled(LivingEntity entity) {
      if (entity == null) {
         return false;
      } else {
         EffectInstance slowness = entity.func_70660_b(Effects.field_76421_d);
         return slowness != null && entity.func_233637_b_(Attributes.field_233821_d_) <= 1.0E-6;
      }
   }

   /**
    * Server side only; removal goes through the mixin invoker, and each effect is removed only
    * when the entity actually has it.
    */
   public static void clearVanillaControlDebuffs(LivingEntity entity) {
      if (entity != null && entity.field_70170_p != null && !entity.field_70170_p.field_72995_K) {
         clearVanillaControlDebuff(entity, Effects.field_76421_d);
         clearVanillaControlDebuff(entity, Effects.field_76440_q);
         clearVanillaControlDebuff(entity, Effects.field_76437_t);
         clearVanillaControlDebuff(entity, Effects.field_76419_f);
         clearVanillaControlDebuff(entity, Effects.field_188424_y);
      }
   }

   private static void clearVanillaControlDebuff(LivingEntity entity, Effect effect) {
      if (entity.func_70660_b(effect) != null) {
         ((LivingEntityVanillaControlEffectInvoker)entity).iceeramen$removeVanillaControlEffect(effect);
      }
   }

   /**
    * Throws unless it gets a server player and a non-null list. It calls a reset on the player,
    * then re-applies every captured entry through the mixin invoker; an entry that fails to parse
    * into an EffectInstance is skipped.
    */
   public static void restoreCapturedVanillaEffectsForExamPause(ServerPlayerEntity player, ListNBT capturedEffects) {
      if (player == null || player.field_70170_p == null || player.field_70170_p.field_72995_K || capturedEffects == null) {
         throw new IllegalArgumentException("Exam pause effect restoration requires a server player and captured effects.");
      }

      player.func_195061_cb();
      for(int index = 0; index < capturedEffects.size(); ++index) {
         EffectInstance captured = EffectInstance.func_82722_b(capturedEffects.func_150305_b(index));
         if (captured != null) {
            ((LivingEntityVanillaControlEffectInvoker)player).iceeramen$applyVanillaControlEffect(captured);
         }
      }
   }

   /**
    * Routes a mining fatigue request, in this order: area casts go to AreaMiningFatigueController,
    * deep-forest source ids to their own controller, a burst block refuses it, and anything else
    * becomes a vanilla effect with ambient false and particles shown. Client-side or null calls
    * return false before the arguments are checked.
    */
   public static boolean applyMiningFatigue(LivingEntity entity, int durationTicks, int amplifier, String sourceId) {
      if (entity != null && entity.field_70170_p != null && !entity.field_70170_p.field_72995_K) {
         if (durationTicks <= 0) {
            throw new IllegalArgumentException("Mining Fatigue duration must be positive.");
         } else if (amplifier < 0) {
            throw new IllegalArgumentException("Mining Fatigue amplifier cannot be negative.");
         } else if (JutsuEffectContext.isArea()) {
            return AreaMiningFatigueController.apply(entity, sourceId, durationTicks, amplifier);
         } else if (DeepForestMiningFatigueController.isManagedSourceId(sourceId)) {
            return DeepForestMiningFatigueController.apply(entity, sourceId, durationTicks, amplifier);
         } else if (CombatControlBurstSystem.blocksIncomingControl(entity)) {
            return false;
         } else {
            return ((LivingEntityVanillaControlEffectInvoker)entity)
               .iceeramen$applyVanillaControlEffect(new EffectInstance(Effects.field_76419_f, durationTicks, amplifier, false, true));
         }
      } else {
         return false;
      }
   }

   /**
    * The area controller is always told to clear the source, while the deep-forest controller is
    * told only when it manages that source id.
    */
   public static void clearMiningFatigueSource(LivingEntity entity, String sourceId) {
      AreaMiningFatigueController.clearSource(entity, sourceId);
      if (DeepForestMiningFatigueController.isManagedSourceId(sourceId)) {
         DeepForestMiningFatigueController.clearSource(entity, sourceId);
      }
   }

   /**
    * Records the movement_slow status and also registers a speed reduction with
    * MovementSlowCoordinator, which carries the actual slow, since applyCommonAttributeModifiers
    * only removes the old slow modifier. Kurama has any slow cleared instead.
    */
   public static void applyMovementSlow(LivingEntity entity, int durationTicks, int amplifier, String sourceId) {
      if (entity != null
         && (JutsuEffectContext.isCurrentAreaSuppressed(entity) || PretaChakraAbsorptionSystem.tryProtectCurrentTarget(entity))) {
         return;
      }

      if (entity instanceof KuramaBossEntity) {
         clear(entity, "movement_slow");
         return;
      } else {
         activateTimed(entity, "movement_slow", durationTicks, amplifier, sourceId);
         // activateTimed can silently decline for blocked or clan-actor targets, so the same
         // checks are repeated here to keep the coordinator from slowing an entity that holds no
         // status.
         if (CombatControlBurstSystem.blocksIncomingControl(entity)
            || entity instanceof ShinobiNpcEntity.CustomEntity && ClanMissionSystem.isClanMissionActor((ShinobiNpcEntity.CustomEntity)entity)) {
            return;
         }

         // The managed: prefix lets clear, clearAll, clearControlDebuffs and cleanup drop every
         // source added here with one prefix call. The duration is scaled again because the
         // scaling inside activate affects only the saved status.
         MovementSlowCoordinator.apply(
            entity,
            "managed:" + (sourceId == null ? "" : sourceId),
            getMovementSlowReduction(amplifier),
            scaleMedicalResistedStatusTicks(entity, "movement_slow", durationTicks)
         );
      }
   }

   /**
    * Kurama never keeps a root: any existing one is cleared and the new one is ignored.
    */
   public static void applyMovementRoot(LivingEntity entity, int durationTicks, String sourceId) {
      if (entity instanceof KuramaBossEntity) {
         clear(entity, "movement_root");
      } else {
         activateTimed(entity, "movement_root", durationTicks, 0, sourceId);
      }
   }

   /**
    * Thin wrappers over activateTimed; each one requires a server-side living entity and a
    * positive duration and throws otherwise.
    */
   public static void applyMovementSpeed(LivingEntity entity, int durationTicks, int amplifier, String sourceId) {
      activateTimed(entity, "movement_speed", durationTicks, amplifier, sourceId);
   }

   public static void applyWeakness(LivingEntity entity, int durationTicks, int amplifier, String sourceId) {
      activateTimed(entity, "combat_weakness", durationTicks, amplifier, sourceId);
   }

   public static void applyStrength(LivingEntity entity, int durationTicks, int amplifier, String sourceId) {
      activateTimed(entity, "combat_strength", durationTicks, amplifier, sourceId);
   }

   public static void applyResistance(LivingEntity entity, int durationTicks, int amplifier, String sourceId) {
      activateTimed(entity, "damage_resistance", durationTicks, amplifier, sourceId);
   }

   public static void applyBlindness(LivingEntity entity, int durationTicks, int amplifier, String sourceId) {
      activateTimed(entity, "vision_blind", durationTicks, amplifier, sourceId);
   }

   public static void applyPoison(LivingEntity entity, int durationTicks, int amplifier, String sourceId) {
      activateTimed(entity, "poison", durationTicks, amplifier, sourceId);
   }

   public static void applyDecay(LivingEntity entity, int durationTicks, int amplifier, String sourceId) {
      activateTimed(entity, "decay", durationTicks, amplifier, sourceId);
   }

   public static void applyFatigue(LivingEntity entity, int durationTicks, int amplifier, String sourceId) {
      activateTimed(entity, "fatigue", durationTicks, amplifier, sourceId);
   }

   public static void applyHunger(LivingEntity entity, int durationTicks, int amplifier, String sourceId) {
      activateTimed(entity, "hunger", durationTicks, amplifier, sourceId);
   }

   /**
    * Transitions are applied at once instead of waiting for the next living update, so the
    * invisibility flag and any modifiers change in the same tick.
    */
   public static void applyStealth(LivingEntity entity, int durationTicks, int amplifier, String sourceId) {
      activateTimed(entity, "stealth", durationTicks, amplifier, sourceId);
      applyManagedTransitionsNow(entity);
   }

   public static void applyReveal(LivingEntity entity, int durationTicks, String sourceId) {
      activateTimed(entity, "reveal", durationTicks, 0, sourceId);
      applyManagedTransitionsNow(entity);
   }

   public static void applyInvulnerability(LivingEntity entity, int durationTicks, String sourceId) {
      activateTimed(entity, "invulnerable", durationTicks, 0, sourceId);
      applyManagedTransitionsNow(entity);
   }

   public static void applyRegeneration(LivingEntity entity, int durationTicks, int amplifier, String sourceId) {
      activateTimed(entity, "regeneration", durationTicks, amplifier, sourceId);
   }

   /**
    * The air top-up runs at once, and then on every living update while the status lasts.
    */
   public static void applyWaterBreathing(LivingEntity entity, int durationTicks, int amplifier, String sourceId) {
      activateTimed(entity, "water_breathing", durationTicks, amplifier, sourceId);
      applyWaterBreathingNow(entity);
   }

   public static void applySwimSpeed(LivingEntity entity, int durationTicks, int amplifier, String sourceId) {
      activateTimed(entity, "swim_speed", durationTicks, amplifier, sourceId);
      applyManagedTransitionsNow(entity);
   }

   public static void applyIceBlade(LivingEntity entity, int durationTicks, String sourceId) {
      activateTimed(entity, "ice_blade", durationTicks, 0, sourceId);
   }

   /**
    * Drops the coordinator slow sources first, then removes movement_slow, movement_root,
    * combat_weakness, vision_blind and fatigue; shackling_stakes, tsukuyomi and
    * tsuchigumo_fury_slow stay.
    */
   public static void clearControlDebuffs(LivingEntity entity) {
      if (entity != null) {
         MovementSlowCoordinator.clearSourcesWithPrefix(entity, "managed:");
         StatusController.MutableStatusData mutation = readMutableStatusData(entity);
         if (mutation != null) {
            boolean changed = removeStatus(mutation.statuses, "movement_slow");
            changed |= removeStatus(mutation.statuses, "movement_root");
            changed |= removeStatus(mutation.statuses, "combat_weakness");
            changed |= removeStatus(mutation.statuses, "vision_blind");
            changed |= removeStatus(mutation.statuses, "fatigue");
            commitMutation(entity, mutation, changed);
         }
      }
   }

   /**
    * StatusContributionLedger.soften decides the softened entry for slow, fatigue and blind; a
    * null result removes the status. Any present status counts as changed even when the result is
    * identical, so the commit and visual diff still run.
    */
   public static void softenControlDebuffs(LivingEntity entity) {
      if (entity != null && entity.field_70170_p != null && !entity.field_70170_p.field_72995_K) {
         StatusController.MutableStatusData mutation = readMutableStatusData(entity);
         if (mutation != null) {
            boolean changed = false;
            changed |= softenAmplifiedStatus(mutation.statuses, "movement_slow", getGameTime(entity));
            changed |= softenAmplifiedStatus(mutation.statuses, "fatigue", getGameTime(entity));
            changed |= softenAmplifiedStatus(mutation.statuses, "vision_blind", getGameTime(entity));
            commitMutation(entity, mutation, changed);
         }
      }
   }

   /**
    * Reads through the validated snapshot, so an expired status reads as inactive even before any
    * tick has removed it.
    */
   public static boolean isActive(Entity entity, String statusId) {
      ShinobiProfile.validateId(statusId, "status");
      if (entity == null) {
         return false;
      } else {
         StatusController.StatusSnapshot snapshot = getSnapshot(entity);
         return hasStatus(snapshot.statuses, statusId);
      }
   }

   /**
    * A status with no source was saved with an empty string, so it matches only sourceId "" and
    * never null.
    */
   public static boolean isActiveFromSource(Entity entity, String statusId, String sourceId) {
      ShinobiProfile.validateId(statusId, "status");
      if (entity != null && sourceId != null) {
         CompoundNBT statuses = getSnapshot(entity).statuses;
         return hasStatus(statuses, statusId) && sourceId.equals(statuses.func_74775_l(statusId).func_74779_i("source"));
      } else {
         return false;
      }
   }

   /**
    * True while stealth is recorded as active or a stealth restore is still pending, whether or
    * not the stealth status itself remains.
    */
   public static boolean hasManagedStealthVisibility(Entity entity) {
      if (entity == null) {
         return false;
      } else {
         CompoundNBT data = entity.getPersistentData();
         return data.func_74767_n("iceeramen_status_stealth_was_active") || data.func_74767_n("iceeramen_status_stealth_pending_restore");
      }
   }

   /**
    * True when the entity was already invisible before stealth began and no other managed system
    * caused that invisibility, so the baseline will be restored when stealth ends.
    */
   public static boolean preservesUnmanagedInvisibility(Entity entity) {
      if (entity == null) {
         return false;
      } else {
         CompoundNBT data = entity.getPersistentData();
         return data.func_74767_n("iceeramen_status_stealth_was_active")
            && data.func_74767_n("iceeramen_status_stealth_previous_invisible")
            && !data.func_74767_n("iceeramen_status_stealth_previous_managed");
      }
   }

   /**
    * Returns 0 for an absent status, which cannot be told apart from an active status with
    * amplifier 0; use isActive for that.
    */
   public static int getAmplifier(Entity entity, String statusId) {
      ShinobiProfile.validateId(statusId, "status");
      if (entity == null) {
         return 0;
      } else {
         StatusController.StatusSnapshot snapshot = getSnapshot(entity);
         return hasStatus(snapshot.statuses, statusId) ? getStatusAmplifier(snapshot.statuses, statusId) : 0;
      }
   }

   /**
    * Inside an area cast, a control debuff loses only the ledger contributions that match the
    * current area, and the status survives while other contributions remain. Otherwise the entry
    * is removed. For movement_slow the coordinator sources are always dropped, even when nothing
    * was saved.
    */
   public static void clear(Entity entity, String statusId) {
      ShinobiProfile.validateId(statusId, "status");
      if (entity != null) {
         StatusController.MutableStatusData mutation = readMutableStatusData(entity);
         if (mutation != null) {
            if (JutsuEffectContext.isArea() && isControlDebuffStatus(statusId)) {
               CompoundNBT previous = mutation.statuses.func_74775_l(statusId);
               CompoundNBT replacement = StatusContributionLedger.reconcile(previous, getGameTime(entity), JutsuControlProvenance::matchesCurrentArea);
               if (replacement == null) {
                  mutation.statuses.func_82580_o(statusId);
               } else {
                  mutation.statuses.func_218657_a(statusId, replacement);
               }

               // Committed when the entry went away or its ledger changed; an untouched ledger
               // leaves the data and the visuals alone.
               commitMutation(entity, mutation, replacement == null || !replacement.equals(previous));
            } else {
               commitMutation(entity, mutation, removeStatus(mutation.statuses, statusId));
            }
         }

         if (entity instanceof LivingEntity && "movement_slow".equals(statusId)) {
            MovementSlowCoordinator.clearSourcesWithPrefix((LivingEntity)entity, "managed:");
         }
      }
   }

   /**
    * Replacing the map with an empty one makes commitMutation remove the whole controller and undo
    * the runtime effects.
    */
   public static void clearAll(Entity entity) {
      if (entity != null) {
         StatusController.MutableStatusData mutation = readMutableStatusData(entity);
         if (mutation != null) {
            mutation.statuses = new CompoundNBT();
            commitMutation(entity, mutation, true);
         }

         if (entity instanceof LivingEntity) {
            MovementSlowCoordinator.clearSourcesWithPrefix((LivingEntity)entity, "managed:");
         }
      }
   }

   /**
    * Removes ledger contributions whose provenance JutsuControlProvenance reports as suppressed
    * for this entity, for every control debuff, then clears the matching contributions held by the
    * two coordinators. Server side only.
    */
   public static void clearProtectedAreaControls(LivingEntity entity) {
      if (entity != null && entity.field_70170_p != null && !entity.field_70170_p.field_72995_K) {
         StatusController.MutableStatusData mutation = readMutableStatusData(entity);
         if (mutation != null) {
            boolean changed = false;

            // The loop runs over a copy of the keys because entries are removed or replaced inside
            // it.
            for(String id : new ArrayList<>(mutation.statuses.func_150296_c())) {
               if (isControlDebuffStatus(id)) {
                  CompoundNBT old = mutation.statuses.func_74775_l(id);
                  CompoundNBT replacement = StatusContributionLedger.reconcile(
                     old, getGameTime(entity), provenance -> JutsuControlProvenance.isSuppressed(provenance, entity)
                  );
                  if (replacement == null) {
                     mutation.statuses.func_82580_o(id);
                     changed = true;
                  } else if (!replacement.equals(old)) {
                     mutation.statuses.func_218657_a(id, replacement);
                     changed = true;
                  }
               }
            }

            commitMutation(entity, mutation, changed);
            if (changed) {
               // Attribute and flag transitions are refreshed at once, so a root or slow lifted by
               // protection stops affecting movement in the same tick.
               applyManagedTransitionsNow(entity);
            }
         }

         MovementSlowCoordinator.clearProtectedAreaContributions(entity);
         AreaMiningFatigueController.clearProtectedAreaContributions(entity);
      }
   }

   public static void tick(Entity entity) {
      if (entity == null) {
         return;
      }
   }

   /**
    * Copies the status compound from original to clone, replacing whatever the clone had; when the
    * original has none, the clone keeps its own data. Both entities must be non-null.
    */
   public static void copyPersistentDataForClone(Entity original, Entity clone) {
      requireCloneEntity(original, "source");
      requireCloneEntity(clone, "target");
      invalidateSnapshot(clone);
      CompoundNBT originalRoot = original.getPersistentData();
      if (originalRoot.func_74764_b("iceeramen_status_controller")) {
         if (!originalRoot.func_150297_b("iceeramen_status_controller", TAG_COMPOUND)) {
            throw new IllegalStateException("StatusController clone source has non-compound status data.");
         }

         clone.getPersistentData().func_218657_a("iceeramen_status_controller", originalRoot.func_74775_l("iceeramen_status_controller").func_74737_b());
      }

      // Validation runs on the copy, so expired statuses are pruned and an empty controller is
      // removed from the clone; a malformed copy throws.
      ensureInitialized(clone);
   }

   private static void requireCloneEntity(Entity entity, String role) {
      if (entity == null) {
         throw new IllegalArgumentException("StatusController clone copy requires a " + role + " entity.");
      }
   }

   /**
    * Throws instead of repairing: every key must be a valid status id whose entry is a compound
    * with a valid expiry, a non-negative whole amplifier and a string source.
    */
   private static void validateStoredStatuses(CompoundNBT statuses) {
      if (statuses == null) {
         throw new IllegalArgumentException("Status validation requires a compound tag.");
      } else {
         for(String statusId : statuses.func_150296_c()) {
            ShinobiProfile.validateId(statusId, "status");
            if (!statuses.func_150297_b(statusId, TAG_COMPOUND)) {
               throw new IllegalStateException("Saved status " + statusId + " must be a compound tag.");
            }

            CompoundNBT status = statuses.func_74775_l(statusId);
            getRequiredExpiry(status, statusId);
            getRequiredNonNegativeWholeNumber(status, "amplifier", "saved status amplifier for " + statusId);
            if (!status.func_150297_b("source", TAG_STRING)) {
               throw new IllegalStateException("Saved status source for " + statusId + " must be a string.");
            }
         }
      }
   }

   /**
    * The value is read as a double first to reject fractions and non-finite numbers before the
    * long read: 120.5 and -2 throw, while -1 and 0 pass.
    */
   private static long getRequiredExpiry(CompoundNBT status, String statusId) {
      double value = getRequiredFiniteNumber(status, "expires", "saved status expiry for " + statusId);
      if (value < -1.0 || Math.floor(value) != value) {
         throw new IllegalStateException("Saved status expiry for " + statusId + " must be -1 or a non-negative whole number: " + value);
      } else {
         return status.func_74763_f("expires");
      }
   }

   /**
    * Requires any numeric tag type and a finite value; a missing key fails the type check and
    * throws as non-numeric.
    */
   private static double getRequiredFiniteNumber(CompoundNBT data, String key, String label) {
      if (!data.func_150297_b(key, TAG_ANY_NUMERIC)) {
         throw new IllegalStateException(label + " must be numeric.");
      } else {
         double value = data.func_74769_h(key);
         if (!Double.isFinite(value)) {
            throw new IllegalStateException(label + " must be finite: " + value);
         } else {
            return value;
         }
      }
   }

   /**
    * For example, 3.0 saved as a double passes and is read as the int 3, while -1 and 2.5 throw.
    */
   private static int getRequiredNonNegativeWholeNumber(CompoundNBT data, String key, String label) {
      double value = getRequiredFiniteNumber(data, key, label);
      if (value < 0.0 || Math.floor(value) != value) {
         throw new IllegalStateException(label + " must be a non-negative whole number: " + value);
      } else {
         return data.func_74762_e(key);
      }
   }

   /**
    * A null entity gets the shared empty snapshot; any other entity goes through validation, which
    * can prune and write back stored data.
    */
   public static StatusController.StatusSnapshot getSnapshot(Entity entity) {
      return entity == null ? StatusController.StatusSnapshot.EMPTY : getValidatedStatusState(entity).snapshot;
   }

   /**
    * Prefers a summary status when the entity's statuses hold one, and otherwise computes the
    * value from statuses alone, without the dojutsu, mode and clan bonuses that
    * encodeCombatModifierSummary folds in.
    */
   public static double getCombatStrengthModifierPercent(Entity entity) {
      Double synchronizedValue = getSynchronizedCombatModifierPercent(entity, "combat_strength_summary");
      return synchronizedValue == null ? getGenericCombatStrengthModifierPercent(entity) : synchronizedValue;
   }

   public static double getCombatSpeedModifierPercent(Entity entity) {
      Double synchronizedValue = getSynchronizedCombatModifierPercent(entity, "combat_speed_summary");
      return synchronizedValue == null ? getGenericCombatSpeedModifierPercent(entity) : synchronizedValue;
   }

   public static double getCombatDefenseModifierPercent(Entity entity) {
      Double synchronizedValue = getSynchronizedCombatModifierPercent(entity, "combat_defense_summary");
      return synchronizedValue == null ? getGenericCombatDefenseModifierPercent(entity) : synchronizedValue;
   }

   /**
    * For example, combat_strength at amplifier 0 alone gives (1.18 - 1) × 100 = 18%.
    */
   private static double getGenericCombatStrengthModifierPercent(Entity entity) {
      return (getOutgoingDamageMultiplier(getSnapshot(entity).statuses) - 1.0) * 100.0;
   }

   /**
    * A root returns -100 outright. Otherwise slow and speed are added, not multiplied: slow at
    * amplifier 1 (0.30) with speed at amplifier 0 (0.20) gives -10%.
    */
   private static double getGenericCombatSpeedModifierPercent(Entity entity) {
      CompoundNBT statuses = getSnapshot(entity).statuses;
      if (hasStatus(statuses, "movement_root")) {
         return -100.0;
      } else {
         double modifier = 0.0;
         if (hasStatus(statuses, "movement_slow")) {
            modifier -= getMovementSlowReduction(getStatusAmplifier(statuses, "movement_slow"));
         }

         if (hasStatus(statuses, "movement_speed")) {
            modifier += getMovementSpeedBonus(getStatusAmplifier(statuses, "movement_speed"));
         }

         return modifier * 100.0;
      }
   }

   /**
    * For example, damage_resistance at amplifier 1 gives a multiplier of 0.70, so 30%.
    */
   private static double getGenericCombatDefenseModifierPercent(Entity entity) {
      return (1.0 - getIncomingDamageMultiplier(getSnapshot(entity).statuses)) * 100.0;
   }

   /**
    * Forces the three summaries to be sent even when the cached encoding is unchanged, then sends
    * the current state of each combat modifier status.
    */
   public static void syncCombatModifierStatuses(Entity entity) {
      if (entity != null && entity.field_70170_p != null && !entity.field_70170_p.field_72995_K) {
         syncCombatModifierSummary(entity, true);
         CompoundNBT statuses = getSnapshot(entity).statuses;

         for(String statusId : COMBAT_MODIFIER_STATUS_IDS) {
            boolean active = hasStatus(statuses, statusId);
            IceeMenuNetwork.sendStatusVisual(entity, statusId, active, active ? getStatusAmplifier(statuses, statusId) : 0);
         }
      }
   }

   public static boolean isCombatModifierSummaryStatusId(String statusId) {
      return "combat_strength_summary".equals(statusId) || "combat_speed_summary".equals(statusId) || "combat_defense_summary".equals(statusId);
   }

   public static void syncCombatModifierSummary(Entity entity) {
      syncCombatModifierSummary(entity, false);
   }

   /**
    * The cache entry is updated before the sends, so a repeated call in the same state sends
    * nothing unless force is set.
    */
   private static void syncCombatModifierSummary(Entity entity, boolean force) {
      if (entity != null && entity.field_70170_p != null && !entity.field_70170_p.field_72995_K) {
         StatusController.CombatModifierSummaryEncoding current = encodeCombatModifierSummary(entity);
         StatusController.CombatModifierSummaryEncoding previous = COMBAT_MODIFIER_SUMMARY_CACHE.get(entity);
         if (force || !current.equals(previous)) {
            COMBAT_MODIFIER_SUMMARY_CACHE.put(entity, current);
            IceeMenuNetwork.sendStatusVisual(entity, "combat_strength_summary", true, current.strength);
            IceeMenuNetwork.sendStatusVisual(entity, "combat_speed_summary", true, current.speed);
            IceeMenuNetwork.sendStatusVisual(entity, "combat_defense_summary", true, current.defense);
         }
      }
   }

   /**
    * Starts from the status multipliers and multiplies in bonuses from dojutsu, modes, clan
    * systems and forms, then encodes strength, speed and defense as percents. Incoming damage is
    * tracked as a multiplier, so defense is (1 - multiplier) × 100; for example, a multiplier of
    * 0.6 encodes 40%.
    */
   private static StatusController.CombatModifierSummaryEncoding encodeCombatModifierSummary(Entity entity) {
      CompoundNBT statuses = getSnapshot(entity).statuses;
      double strengthMultiplier = getOutgoingDamageMultiplier(statuses);
      double speedMultiplier = getGenericMovementSpeedMultiplier(statuses);
      double incomingDamageMultiplier = getIncomingDamageMultiplier(statuses);
      int multiSizeStage = 0;
      boolean humanBoulderActive = false;
      // Only the largest of the three dojutsu attack bonuses counts; they are not summed.
      double dojutsuAttackBonus = Math.max(
         UchihaJutsuCastHelper.getSharinganM1DamageBonus(entity),
         Math.max(TenseiganJutsuCastHelper.getAttackDamageBonus(entity), RinneganJutsuCastHelper.getAttackDamageBonus(entity))
      );
      strengthMultiplier *= 1.0 + dojutsuAttackBonus;
      speedMultiplier *= 1.0 + ShinobiBuildSystem.getDojutsuMovementSpeedBonus(entity);
      // An active Rinnegan takes 10% off incoming damage, on top of the other reductions.
      if (DojutsuStateSystem.isRinneganActive(entity)) {
         incomingDamageMultiplier *= 0.9;
      }

      incomingDamageMultiplier *= 1.0 - AsuraPathJutsu.damageResistance(entity);
      if (entity instanceof LivingEntity) {
         LivingEntity living = (LivingEntity)entity;
         if (TenseiganChakraModeSystem.isActive(living)) {
            speedMultiplier *= 1.96;
            incomingDamageMultiplier *= 0.92;
         }

         SageModeSystem.Definition sage = SageModeSystem.getActiveDefinition(living);
         if (sage != null) {
            speedMultiplier *= 1.0 + sage.getSpeedBonus();
            incomingDamageMultiplier *= 1.0 - sage.getResistanceFraction();
         }

         // Only the first active Susanoo stage found counts; stage 5 alone also raises strength
         // ×1.35 and speed ×1.21.
         for(int stage = 1; stage <= 5; ++stage) {
            if (SusanooModeSystem.isActiveStage(living, stage)) {
               if (stage == 5) {
                  strengthMultiplier *= 1.35;
                  speedMultiplier *= 1.21;
               }

               incomingDamageMultiplier *= 1.0 - SusanooModeSystem.damageReductionForStage(stage);
               break;
            }
         }

         // The multi-size stage multiplies strength by the stage number itself, so stage 3 triples
         // it, while speed and incoming damage take the stage's penalty and reduction.
         multiSizeStage = AkimichiJutsuSystem.getMultiSizeStage(living);
         if (multiSizeStage > 0) {
            strengthMultiplier *= (double)multiSizeStage;
            speedMultiplier *= 1.0 - AkimichiJutsuSystem.getMovementSpeedPenaltyForStage(multiSizeStage);
            incomingDamageMultiplier *= 1.0 - AkimichiJutsuSystem.getDamageReductionForStage(multiSizeStage);
         }

         humanBoulderActive = isActive(living, "akimichi_human_boulder");
         if (humanBoulderActive) {
            speedMultiplier *= 2.0;
         }
      }

      // The bonuses in this block depend on player-only systems, so other living entities skip
      // them.
      if (entity instanceof ServerPlayerEntity) {
         ServerPlayerEntity player = (ServerPlayerEntity)entity;
         incomingDamageMultiplier *= WillOfFirePassiveSystem.getSnapshot(player).getDamageMultiplier();
         if (KageClanRuntimeSystem.isLightningChakraModeActive(player)) {
            speedMultiplier *= 1.45;
         }

         TailedBeastStageOneBalance beastBalance = TailedBeastModeSystem.getBalance(player);
         if (beastBalance != null) {
            strengthMultiplier *= beastBalance.getMeleeDamageMultiplier();
            speedMultiplier *= beastBalance.getMovementSpeedMultiplier();
            incomingDamageMultiplier *= 1.0 - beastBalance.getDamageReductionFraction();
         }

         KamuiSpace.Role kamuiRole = KamuiSpace.roleOf(player);
         if (kamuiRole != null) {
            strengthMultiplier *= kamuiRole.factor();
            speedMultiplier *= kamuiRole.factor();
         }

         String kaguyaMode = KaguyaJutsuModeSystem.getActiveMode(player);
         if ("kaguya_bone_armor_curse_mark".equals(kaguyaMode)) {
            int mastery = ModeMasterySystem.getLevel(player, kaguyaMode);
            strengthMultiplier *= 1.0 + KaguyaJutsuModeSystem.getCurseMarkM1DamageBonus(mastery);
            speedMultiplier *= 1.0 + KaguyaJutsuModeSystem.getCurseMarkSpeedBonus(mastery);
         } else if ("kaguya_bone_armor".equals(kaguyaMode)) {
            int mastery = ModeMasterySystem.getLevel(player, kaguyaMode);
            incomingDamageMultiplier *= KaguyaJutsuModeSystem.getBoneArmorM1Scale(mastery);
         }

         int leeGate = LeeEightGatesSystem.openGate(player);
         boolean leeWeights = LeeEightGatesSystem.weightsActive(player);
         strengthMultiplier *= 1.0 + LeeClanMath.meleeDamageBonus(leeGate);
         speedMultiplier *= 1.0 + LeeClanMath.movementBonus(leeGate, leeWeights);
         incomingDamageMultiplier *= 1.0 - LeeClanMath.damageResistance(leeGate);
      }

      // The Akimichi cap is applied after all the multipliers, so it bounds the combined speed
      // rather than any single bonus.
      speedMultiplier = AkimichiJutsuSystem.capMovementSpeedMultiplier(speedMultiplier, multiSizeStage, humanBoulderActive);
      // At stage 5 or above, speed is also limited to the ratio of the current movement speed
      // attribute to the normal derived speed, after the attribute ceiling has been reconciled; a
      // normal speed of zero skips that limit.
      if (multiSizeStage >= 5 && entity instanceof LivingEntity) {
         LivingEntity living = (LivingEntity)entity;
         AkimichiJutsuSystem.reconcileStageFiveMovementSpeedCeiling(living);
         double normalSpeed = ShinobiBuildSystem.getNormalDerivedMovementSpeed(living);
         if (normalSpeed > 0.0) {
            speedMultiplier = Math.min(
               speedMultiplier, Math.max(0.0, living.func_233637_b_(Attributes.field_233821_d_) / normalSpeed)
            );
         }
      }

      // The perfect-flight multiplier comes after the Akimichi cap, so the cap does not bound it.
      if (entity instanceof ServerPlayerEntity) {
         ServerPlayerEntity player = (ServerPlayerEntity)entity;
         SusanooPilotEntity pilot = SusanooPilotLifecycle.findCachedLinkedProxy(player);
         if (pilot != null && SusanooPilotLifecycle.isValidLink(player, pilot) && pilot.isPerfectFlightActive()) {
            speedMultiplier *= pilot.getPerfectFlightMultiplier();
         }
      }

      // For example, speed from movement_speed at amplifier 0 (1.2) and Tenseigan chakra mode
      // (1.96) gives 2.352, so +135.2%, which encodes to 1013520.
      return new StatusController.CombatModifierSummaryEncoding(
         encodeCombatModifierPercent((strengthMultiplier - 1.0) * 100.0),
         encodeCombatModifierPercent((speedMultiplier - 1.0) * 100.0),
         encodeCombatModifierPercent((1.0 - incomingDamageMultiplier) * 100.0)
      );
   }

   /**
    * Unlike the additive percent above, slow and speed multiply here: slow at amplifier 1 with
    * speed at amplifier 0 gives 0.70 × 1.20 = 0.84.
    */
   private static double getGenericMovementSpeedMultiplier(CompoundNBT statuses) {
      if (hasStatus(statuses, "movement_root")) {
         return 0.0;
      } else {
         double multiplier = 1.0;
         if (hasStatus(statuses, "movement_slow")) {
            multiplier *= 1.0 - getMovementSlowReduction(getStatusAmplifier(statuses, "movement_slow"));
         }

         if (hasStatus(statuses, "movement_speed")) {
            multiplier *= 1.0 + getMovementSpeedBonus(getStatusAmplifier(statuses, "movement_speed"));
         }

         return multiplier;
      }
   }

   /**
    * Non-finite input throws instead of being clamped, so a NaN in any multiplier chain surfaces
    * here.
    */
   private static int encodeCombatModifierPercent(double percent) {
      if (!Double.isFinite(percent)) {
         throw new IllegalStateException("Combat modifier summary must be finite: " + percent + ".");
      } else {
         double bounded = clamp(percent, MIN_COMBAT_MODIFIER_PERCENT, MAX_COMBAT_MODIFIER_PERCENT);
         return COMBAT_MODIFIER_ENCODING_OFFSET + (int)Math.round(bounded * COMBAT_MODIFIER_ENCODING_SCALE);
      }
   }

   /**
    * Returns null when the summary status is absent, which tells the caller to fall back to the
    * generic calculation.
    */
   private static Double getSynchronizedCombatModifierPercent(Entity entity, String statusId) {
      if (entity == null) {
         return null;
      } else {
         CompoundNBT statuses = getSnapshot(entity).statuses;
         if (!hasStatus(statuses, statusId)) {
            return null;
         } else {
            int encoded = getStatusAmplifier(statuses, statusId);
            // Subtracts the same value as COMBAT_MODIFIER_ENCODING_OFFSET, written as a literal;
            // for example, 1002500 decodes to 25.0.
            return ((double)encoded - 1000000.0) / COMBAT_MODIFIER_ENCODING_SCALE;
         }
      }
   }

   /**
    * Returns null instead of an empty snapshot, so the handlers can test for "no statuses" with
    * one null check.
    */
   private static StatusController.StatusSnapshot readActiveSnapshot(Entity entity) {
      StatusController.StatusSnapshot snapshot = getSnapshot(entity);
      return snapshot.isEmpty() ? null : snapshot;
   }

   /**
    * Returns the cached state when it was built in the same world at the same game time. Otherwise
    * it validates the stored data under the cache lock, caches the result and returns it. A nested
    * call made while that validation is running gets a read-only state instead.
    */
   private static StatusController.ValidatedStatusState getValidatedStatusState(Entity entity) {
      World world = entity.field_70170_p;
      long gameTime = getGameTime(entity);
      // The lock is reentrant, so a nested call from inside readValidatedStatusState on the same
      // thread re-enters and finds the in-progress marker.
      synchronized (STATUS_SNAPSHOT_CACHE) {
         // A null entry marks a validation in progress; nested reads get a side-effect-free copy instead of recursing.
         if (STATUS_SNAPSHOT_READS.containsKey(entity)) {
            StatusController.ValidatedStatusState reading = STATUS_SNAPSHOT_READS.get(entity);
            if (reading == null) {
               reading = readUnexpiredStatusState(entity, gameTime);
               STATUS_SNAPSHOT_READS.put(entity, reading);
            }

            return reading;
         } else {
            StatusController.CachedStatusSnapshot cached = STATUS_SNAPSHOT_CACHE.get(entity);
            // Entries are keyed by game time, so writes within the same tick rely on
            // invalidateSnapshot to be seen.
            if (cached != null && cached.matches(world, gameTime)) {
               return cached.state;
            } else {
               // The null marker is placed before validation starts, so that any recursion during
               // the read takes the branch above.
               STATUS_SNAPSHOT_READS.put(entity, null);

               try {
                  StatusController.ValidatedStatusState state = readValidatedStatusState(entity);
                  STATUS_SNAPSHOT_CACHE.put(entity, new StatusController.CachedStatusSnapshot(world, gameTime, state));
                  return state;
               } finally {
                  STATUS_SNAPSHOT_READS.remove(entity);
               }
            }
         }
      }
   }

   /**
    * Builds a state from a copy of the stored data, reconciling each entry with a predicate that
    * matches no provenance, so nothing is dropped for suppression. It never writes back to the
    * entity, never sends visuals and never removes the controller.
    */
   private static StatusController.ValidatedStatusState readUnexpiredStatusState(Entity entity, long now) {
      CompoundNBT existing = getExistingData(entity);
      if (existing == null) {
         return StatusController.ValidatedStatusState.EMPTY;
      } else {
         CompoundNBT data = existing.func_74737_b();
         CompoundNBT statuses = data.func_74775_l("statuses");

         for(String id : new ArrayList<>(statuses.func_150296_c())) {
            CompoundNBT status = StatusContributionLedger.reconcile(statuses.func_74775_l(id), now, ignored -> false);
            if (status == null) {
               statuses.func_82580_o(id);
            } else {
               statuses.func_218657_a(id, status);
            }
         }

         return statuses.isEmpty()
            ? StatusController.ValidatedStatusState.EMPTY
            : new StatusController.ValidatedStatusState(data, statuses, new StatusController.StatusSnapshot(statuses));
      }
   }

   /**
    * Works on the live stored compound. It first removes suppressed area contributions, then
    * removes statuses past their expiry, sending visual diffs after each step, and deletes the
    * controller once the map is empty.
    */
   private static StatusController.ValidatedStatusState readValidatedStatusState(Entity entity) {
      CompoundNBT data = getExistingData(entity);
      if (data == null) {
         return StatusController.ValidatedStatusState.EMPTY;
      } else {
         CompoundNBT statuses = data.func_74775_l("statuses");
         CompoundNBT preContributionStatuses = statuses.func_74737_b();
         boolean contributionsChanged = false;

         for(String id : new ArrayList<>(statuses.func_150296_c())) {
            CompoundNBT old = statuses.func_74775_l(id);
            // Only entries that carry an area_contributions compound are reconciled here; plain
            // entries skip the ledger entirely.
            if (old.func_150297_b("area_contributions", TAG_COMPOUND)) {
               CompoundNBT replacement = StatusContributionLedger.reconcile(
                  old, getGameTime(entity), provenance -> entity instanceof LivingEntity && JutsuControlProvenance.isSuppressed(provenance, (LivingEntity)entity)
               );
               if (replacement == null) {
                  statuses.func_82580_o(id);
                  contributionsChanged = true;
               } else if (!replacement.equals(old)) {
                  statuses.func_218657_a(id, replacement);
                  contributionsChanged = true;
               }
            }
         }

         // The visuals are diffed against the map as it was before reconciliation, so a root or
         // slow removed by suppression updates clients even though no write path ran.
         if (contributionsChanged) {
            syncCombatModifierStatusChanges(entity, preContributionStatuses, statuses);
         }

         if (!statuses.isEmpty()) {
            long now = getGameTime(entity);
            List<String> expired = new ArrayList<>();

            for(String statusId : statuses.func_150296_c()) {
               long expiresAt = statuses.func_74775_l(statusId).func_74763_f("expires");
               // An expiry of -1 never expires, and a status expiring exactly at the current time
               // is already gone: saved at 5060, it is dropped when the time reads 5060.
               if (expiresAt >= 0L && expiresAt <= now) {
                  expired.add(statusId);
               }
            }

            if (!expired.isEmpty()) {
               CompoundNBT previousStatuses = statuses.func_74737_b();

               for(String statusId : expired) {
                  statuses.func_82580_o(statusId);
               }

               data.func_218657_a("statuses", statuses);
               syncCombatModifierStatusChanges(entity, previousStatuses, statuses);
            }
         }

         // An empty map removes the controller and undoes the runtime effects, so an entity with
         // nothing active carries no status data.
         if (statuses.isEmpty()) {
            removeEmptyController(entity);
            return StatusController.ValidatedStatusState.EMPTY;
         } else {
            return new StatusController.ValidatedStatusState(data, statuses, new StatusController.StatusSnapshot(statuses));
         }
      }
   }

   /**
    * Returns null when nothing is active, so the mutators above quietly do nothing for entities
    * without statuses.
    */
   private static StatusController.MutableStatusData readMutableStatusData(Entity entity) {
      StatusController.ValidatedStatusState state = getValidatedStatusState(entity);
      return state.snapshot.isEmpty() ? null : new StatusController.MutableStatusData(state.data, state.statuses);
   }

   /**
    * Takes the same lock as getValidatedStatusState, so a removal cannot interleave with a cache
    * fill.
    */
   private static void invalidateSnapshot(Entity entity) {
      if (entity != null) {
         synchronized (STATUS_SNAPSHOT_CACHE) {
            STATUS_SNAPSHOT_CACHE.remove(entity);
         }
      }
   }

   private static boolean removeStatus(CompoundNBT statuses, String statusId) {
      if (statuses != null && statuses.func_74764_b(statusId)) {
         statuses.func_82580_o(statusId);
         return true;
      } else {
         return false;
      }
   }

   /**
    * Writes the statuses map back into the controller, or removes the controller when the map is
    * empty, and then diffs the visuals against the map captured when the mutation was read.
    * Nothing happens unless changed is true.
    */
   private static void commitMutation(Entity entity, StatusController.MutableStatusData mutation, boolean changed) {
      if (changed && entity != null && mutation != null) {
         mutation.data.func_218657_a("statuses", mutation.statuses);
         if (mutation.statuses.isEmpty()) {
            removeEmptyController(entity);
         } else {
            entity.getPersistentData().func_218657_a("iceeramen_status_controller", mutation.data);
            invalidateSnapshot(entity);
         }

         syncCombatModifierStatusChanges(entity, mutation.previousStatuses, mutation.statuses);
      }
   }

   /**
    * Also ends stealth whenever the stealth status disappears by any path, expiry included, so the
    * invisibility flag is restored without waiting for onLivingUpdate.
    */
   private static void syncCombatModifierStatusChanges(Entity entity, CompoundNBT previousStatuses, CompoundNBT currentStatuses) {
      if (entity != null && entity.field_70170_p != null && !entity.field_70170_p.field_72995_K) {
         if (entity instanceof LivingEntity && hasStatus(previousStatuses, "stealth") && !hasStatus(currentStatuses, "stealth")) {
            clearStealthState((LivingEntity)entity);
         }

         for(String statusId : COMBAT_MODIFIER_STATUS_IDS) {
            boolean wasActive = hasStatus(previousStatuses, statusId);
            boolean active = hasStatus(currentStatuses, statusId);
            int previousAmplifier = wasActive ? getStatusAmplifier(previousStatuses, statusId) : 0;
            int amplifier = active ? getStatusAmplifier(currentStatuses, statusId) : 0;
            if (wasActive != active || previousAmplifier != amplifier) {
               IceeMenuNetwork.sendStatusVisual(entity, statusId, active, amplifier);
            }
         }
      }
   }

   /**
    * A missing marker always counts as stale, so the first update after a load or a cleanup
    * reapplies every transition.
    */
   private static boolean needsManagedTransitionUpdate(LivingEntity living, CompoundNBT statuses) {
      CompoundNBT root = living.getPersistentData();
      if (!root.func_74764_b("iceeramen_status_applied_transition_state")) {
         return true;
      } else {
         return getOptionalNonNegativeWholeLong(root, "iceeramen_status_applied_transition_state", "applied status transition state")
            != getManagedTransitionState(statuses);
      }
   }

   private static void markManagedTransitionsApplied(LivingEntity living, CompoundNBT statuses) {
      living.getPersistentData().func_74772_a("iceeramen_status_applied_transition_state", getManagedTransitionState(statuses));
   }

   /**
    * Folds the active flag of each managed status, plus the amplifier for slow, speed and swim
    * speed, into one long starting from a fixed seed; onLivingUpdate reapplies transitions only
    * when this value changes.
    */
   static long getManagedTransitionState(CompoundNBT statuses) {
      long state = 1125899906842597L;
      state = appendManagedStatus(state, statuses, "movement_slow", true);
      state = appendManagedStatus(state, statuses, "movement_root", false);
      state = appendManagedStatus(state, statuses, "movement_speed", true);
      state = appendManagedStatus(state, statuses, "swim_speed", true);
      state = appendManagedStatus(state, statuses, "stealth", false);
      state = appendManagedStatus(state, statuses, "reveal", false);
      state = appendManagedStatus(state, statuses, "invulnerable", false);
      // Clearing the sign bit keeps the stored value non-negative, which the read in
      // needsManagedTransitionUpdate requires; a negative value there would throw.
      return state & 9223372036854775807L;
   }

   /**
    * Two steps per status: state × 31 + active, then × 31 + amplifier, with overflow wrapping
    * silently; an inactive status still shifts the state, so its position in the sequence counts.
    */
   private static long appendManagedStatus(long state, CompoundNBT statuses, String statusId, boolean includeAmplifier) {
      boolean active = hasStatus(statuses, statusId);
      state = state * 31L + (active ? 1L : 0L);
      return state * 31L + (active && includeAmplifier ? (long)getStatusAmplifier(statuses, statusId) : 0L);
   }

   /**
    * Undoes the runtime effects before the controller is deleted, so modifiers and flags do not
    * outlive the statuses that caused them.
    */
   private static void removeEmptyController(Entity entity) {
      if (entity != null) {
         invalidateSnapshot(entity);
         if (entity instanceof LivingEntity) {
            cleanupRuntimeEffects((LivingEntity)entity);
         }

         entity.getPersistentData().func_82580_o("iceeramen_status_controller");
      }
   }

   /**
    * Server side only. For each living entity per tick it strips hard controls from raid beasts,
    * refreshes the summary for players every 20 ticks, settles any pending stealth restore, and
    * then either clears leftover runtime state or applies transitions and periodic effects.
    */
   @SubscribeEvent
   public static void onLivingUpdate(LivingEvent.LivingUpdateEvent event) {
      LivingEntity living = event.getEntityLiving();
      if (living != null && living.field_70170_p != null && !living.field_70170_p.field_72995_K) {
         if (living instanceof TailedBeastRaidEntity) {
            StatusController.MutableStatusData mutation = readMutableStatusData(living);
            if (mutation != null) {
               boolean changed = removeStatus(mutation.statuses, "movement_root");
               changed |= removeStatus(mutation.statuses, "shackling_stakes");
               changed |= removeStatus(mutation.statuses, "tsukuyomi");
               commitMutation(living, mutation, changed);
            }
         }

         if (living instanceof ServerPlayerEntity && living.field_70173_aa % 20 == 0) {
            syncCombatModifierSummary(living);
         }

         StatusController.StatusSnapshot snapshot = readActiveSnapshot(living);
         // Runs before the branch below, so a pending restore can end even on an entity that no
         // longer holds any status.
         reconcilePendingStealthRestore(living, snapshot == null ? null : snapshot.statuses);
         // With no statuses left, runtime state is cleared only when some marker key remains,
         // which keeps the per-tick cost low for unaffected entities.
         if (snapshot == null) {
            CompoundNBT runtimeData = living.getPersistentData();
            if (hasManagedRuntimeState(living, runtimeData)) {
               clearCommonAttributeModifiers(living);
               clearStealthState(living);
               clearRevealState(living);
               clearInvulnerableState(living);
               clearPeriodicTickKeys(living);
            }
         } else {
            // Transitions are reapplied only when the state hash has changed, so attribute
            // modifiers are not rebuilt every tick.
            if (needsManagedTransitionUpdate(living, snapshot.statuses)) {
               applyCommonAttributeModifiers(living, snapshot.statuses);
               applyStealthState(living, snapshot.statuses);
               applyRevealState(living, snapshot.statuses);
               applyInvulnerableState(living, snapshot.statuses);
               markManagedTransitionsApplied(living, snapshot.statuses);
            }

            // Periodic effects run every tick while statuses exist; each one keeps its own
            // timestamp key and interval.
            tickPeriodicDamage(living, snapshot.statuses);
            tickRegeneration(living, snapshot.statuses);
            tickWaterBreathing(living, snapshot.statuses);
            tickHunger(living, snapshot.statuses);
         }
      }
   }

   /**
    * Server side only, for positive damage. Unless the damage is soul removal or a frog kumite
    * punch, the amount is scaled first by the attacker's outgoing multiplier, when the attacker is
    * a living entity, and then by the target's incoming multiplier. For example, an attacker with
    * weakness and strength, both at amplifier 0 (0.85 × 1.18 = 1.003), deals 10 × 1.003 = 10.03
    * damage, and a target with resistance at amplifier 1 takes 10.03 × 0.7 ≈ 7.02.
    */
   @SubscribeEvent
   public static void onLivingHurt(LivingHurtEvent event) {
      if (event != null
         && event.getEntityLiving() != null
         && event.getEntityLiving().field_70170_p != null
         && !event.getEntityLiving().field_70170_p.field_72995_K
         && !(event.getAmount() <= 0.0F)) {
         if (!ElementalJutsuDamage.isSoulRemoval(event.getSource()) && !FrogKumiteSystem.isPunch(event.getSource(), event.getEntityLiving())) {
            Entity source = event.getSource() == null ? null : event.getSource().func_76346_g();
            if (source instanceof LivingEntity) {
               StatusController.StatusSnapshot sourceSnapshot = readActiveSnapshot(source);
               event.setAmount((float)(event.getAmount() * getOutgoingDamageMultiplier(sourceSnapshot == null ? null : sourceSnapshot.statuses)));
            }

            StatusController.StatusSnapshot targetSnapshot = readActiveSnapshot(event.getEntityLiving());
            event.setAmount((float)(event.getAmount() * getIncomingDamageMultiplier(targetSnapshot == null ? null : targetSnapshot.statuses)));
         }
      }
   }

   /**
    * Death, logout, dimension change and clone undo the runtime effects but leave the saved
    * statuses, which the next living update reapplies when they are still active.
    */
   @SubscribeEvent
   public static void onLivingDeath(LivingDeathEvent event) {
      cleanupRuntimeEffects(event.getEntityLiving());
   }

   @SubscribeEvent
   public static void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
      cleanupRuntimeEffects(event.getPlayer());
   }

   @SubscribeEvent
   public static void onPlayerChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
      cleanupRuntimeEffects(event.getPlayer());
   }

   /**
    * Both the old and the new player are cleaned, so flags copied across a clone are reset before
    * the new player's transitions run.
    */
   @SubscribeEvent
   public static void onPlayerClone(PlayerEvent.Clone event) {
      cleanupRuntimeEffects(event.getOriginal());
      cleanupRuntimeEffects(event.getPlayer());
   }

   /**
    * An entity with no world reads as time 0.
    */
   private static long getGameTime(Entity entity) {
      return entity != null && entity.field_70170_p != null ? entity.field_70170_p.func_82737_E() : 0L;
   }

   /**
    * A cache entry matches only at the same game time and either with the same world instance or,
    * when it was built without a world, with no current world; a world reference that has since
    * been cleared reads as null and never matches.
    */
   static boolean isSnapshotCacheCoordinateCurrent(boolean cachedWorldless, Object cachedWorld, long cachedGameTime, Object currentWorld, long currentGameTime) {
      return cachedGameTime == currentGameTime && (cachedWorldless ? currentWorld == null : cachedWorld != null && cachedWorld == currentWorld);
   }

   /**
    * Any present status counts as changed, whether or not the ledger actually altered it.
    */
   private static boolean softenAmplifiedStatus(CompoundNBT statuses, String statusId, long now) {
      if (!hasStatus(statuses, statusId)) {
         return false;
      } else {
         CompoundNBT replacement = StatusContributionLedger.soften(statuses.func_74775_l(statusId), now);
         if (replacement == null) {
            statuses.func_82580_o(statusId);
         } else {
            statuses.func_218657_a(statusId, replacement);
         }

         return true;
      }
   }

   /**
    * Throws on the client, for non-positive durations, and for null entities or entities without a
    * world; permanent statuses therefore go through activate directly.
    */
   private static void activateTimed(LivingEntity entity, String statusId, int durationTicks, int amplifier, String sourceId) {
      if (entity != null && entity.field_70170_p != null) {
         if (entity.field_70170_p.field_72995_K) {
            throw new IllegalStateException("Status " + statusId + " must be applied on the server.");
         } else if (durationTicks <= 0) {
            throw new IllegalArgumentException("Status " + statusId + " requires a positive duration.");
         } else {
            activate(entity, statusId, durationTicks, amplifier, sourceId);
         }
      } else {
         throw new IllegalArgumentException("Status " + statusId + " requires a living entity in a world.");
      }
   }

   /**
    * Applies the same transitions as onLivingUpdate and records the hash, so the next tick sees no
    * change and does not apply them again.
    */
   private static void applyManagedTransitionsNow(LivingEntity living) {
      StatusController.StatusSnapshot snapshot = readActiveSnapshot(living);
      if (snapshot != null) {
         applyCommonAttributeModifiers(living, snapshot.statuses);
         applyStealthState(living, snapshot.statuses);
         applyRevealState(living, snapshot.statuses);
         applyInvulnerableState(living, snapshot.statuses);
         markManagedTransitionsApplied(living, snapshot.statuses);
      }
   }

   private static void applyWaterBreathingNow(LivingEntity living) {
      StatusController.StatusSnapshot snapshot = readActiveSnapshot(living);
      if (snapshot != null) {
         tickWaterBreathing(living, snapshot.statuses);
      }
   }

   /**
    * Sets or removes the root, speed and swim modifiers from the current statuses and always
    * removes any modifier under the slow id, since the slow is carried by MovementSlowCoordinator.
    * The slow value still counts toward the attributes-active marker.
    */
   private static void applyCommonAttributeModifiers(LivingEntity living, CompoundNBT statuses) {
      double slow = hasStatus(statuses, "movement_slow") ? -getMovementSlowReduction(getStatusAmplifier(statuses, "movement_slow")) : 0.0;
      removeAttribute(living, Attributes.field_233821_d_, MOVEMENT_SLOW_MODIFIER_ID);
      // A root adds a -1 total multiplier, which takes movement speed to zero whatever other
      // modifiers apply.
      double root = hasStatus(statuses, "movement_root") ? -1.0 : 0.0;
      applyAttribute(living, Attributes.field_233821_d_, MOVEMENT_ROOT_MODIFIER_ID, "Icee movement root", root, AttributeModifier.Operation.MULTIPLY_TOTAL);
      double speed = hasStatus(statuses, "movement_speed") ? getMovementSpeedScale(getStatusAmplifier(statuses, "movement_speed")) : 0.0;
      applyAttribute(living, Attributes.field_233821_d_, MOVEMENT_SPEED_MODIFIER_ID, "Icee movement speed", speed, AttributeModifier.Operation.MULTIPLY_TOTAL);
      double swimSpeed = hasStatus(statuses, "swim_speed") ? getSwimSpeedScale(getStatusAmplifier(statuses, "swim_speed")) : 0.0;
      applyAttribute(living, ForgeMod.SWIM_SPEED.get(), SWIM_SPEED_MODIFIER_ID, "Icee swim speed", swimSpeed, AttributeModifier.Operation.MULTIPLY_TOTAL);
      if (slow == 0.0 && root == 0.0 && speed == 0.0 && swimSpeed == 0.0) {
         living.getPersistentData().func_82580_o("iceeramen_status_attributes_active");
      } else {
         living.getPersistentData().func_74757_a("iceeramen_status_attributes_active", true);
      }
   }

   /**
    * Null-safe and type-checked: a missing map or an entry that is not a compound counts as
    * absent.
    */
   private static boolean hasStatus(CompoundNBT statuses, String statusId) {
      return statuses != null && statuses.func_150297_b(statusId, TAG_COMPOUND);
   }

   /**
    * Assumes the entry exists; every caller checks hasStatus first.
    */
   private static int getStatusAmplifier(CompoundNBT statuses, String statusId) {
      return statuses.func_74775_l(statusId).func_74762_e("amplifier");
   }

   /**
    * Removes every modifier this controller may have added and clears all managed coordinator
    * sources, whatever the current statuses are.
    */
   private static void clearCommonAttributeModifiers(LivingEntity living) {
      removeAttribute(living, Attributes.field_233821_d_, MOVEMENT_SLOW_MODIFIER_ID);
      MovementSlowCoordinator.clearSourcesWithPrefix(living, "managed:");
      removeAttribute(living, Attributes.field_233821_d_, MOVEMENT_ROOT_MODIFIER_ID);
      removeAttribute(living, Attributes.field_233821_d_, MOVEMENT_SPEED_MODIFIER_ID);
      removeAttribute(living, ForgeMod.SWIM_SPEED.get(), SWIM_SPEED_MODIFIER_ID);
      living.getPersistentData().func_82580_o("iceeramen_status_attributes_active");
   }

   /**
    * Leaves the attribute alone when its modifier already has the same operation and a value
    * within 1.0E-7 of the new one; otherwise it removes the old modifier, and adds a new one only
    * for a non-zero value. Entities without the attribute are skipped.
    */
   private static void applyAttribute(LivingEntity living, Attribute attribute, UUID uuid, String name, double value, AttributeModifier.Operation operation) {
      ModifiableAttributeInstance instance = living.func_110148_a(attribute);
      if (instance != null) {
         AttributeModifier existing = instance.func_111127_a(uuid);
         if (existing != null || value != 0.0) {
            if (existing == null || Math.abs(existing.func_111164_d() - value) >= 1.0E-7 || existing.func_220375_c() != operation) {
               if (existing != null) {
                  instance.func_188479_b(uuid);
               }

               if (value != 0.0) {
                  instance.func_233769_c_(new AttributeModifier(uuid, name, value, operation));
               }
            }
         }
      }
   }

   /**
    * A null entity or a missing attribute does nothing.
    */
   private static void removeAttribute(LivingEntity living, Attribute attribute, UUID uuid) {
      ModifiableAttributeInstance instance = living == null ? null : living.func_110148_a(attribute);
      if (instance != null) {
         if (instance.func_111127_a(uuid) != null) {
            instance.func_188479_b(uuid);
         }
      }
   }

   /**
    * True when any runtime marker or periodic timestamp remains; onLivingUpdate uses it to decide
    * whether cleanup is needed after the statuses are gone.
    */
   private static boolean hasManagedRuntimeState(LivingEntity living, CompoundNBT data) {
      return data.func_74764_b("iceeramen_status_applied_transition_state")
         || data.func_74764_b("iceeramen_status_attributes_active")
         || data.func_74764_b("iceeramen_status_stealth_was_active")
         || data.func_74764_b("iceeramen_status_stealth_previous_invisible")
         || data.func_74764_b("iceeramen_status_stealth_previous_managed")
         || data.func_74764_b("iceeramen_status_reveal_was_active")
         || data.func_74764_b("iceeramen_status_reveal_previous_glowing")
         || data.func_74764_b("iceeramen_status_invulnerable_was_active")
         || data.func_74764_b("iceeramen_status_invulnerable_previous")
         || data.func_74764_b("iceeramen_status_poison_last_tick")
         || data.func_74764_b("iceeramen_status_decay_last_tick")
         || data.func_74764_b("iceeramen_status_hunger_last_tick")
         || data.func_74764_b("iceeramen_status_regeneration_last_tick");
   }

   /**
    * The three factors multiply: weakness at amplifier 0 (0.85), fatigue at amplifier 0 (0.92) and
    * strength at amplifier 1 (1.30) give about 1.017.
    */
   private static double getOutgoingDamageMultiplier(CompoundNBT statuses) {
      double multiplier = 1.0;
      if (hasStatus(statuses, "combat_weakness")) {
         multiplier *= 1.0 - getCombatWeaknessReduction(getStatusAmplifier(statuses, "combat_weakness"));
      }

      if (hasStatus(statuses, "fatigue")) {
         multiplier *= 1.0 - getFatigueDamageReduction(getStatusAmplifier(statuses, "fatigue"));
      }

      if (hasStatus(statuses, "combat_strength")) {
         multiplier *= 1.0 + getCombatStrengthBonus(getStatusAmplifier(statuses, "combat_strength"));
      }

      return multiplier;
   }

   /**
    * Only damage_resistance affects incoming damage here; the other sources of defense are folded
    * in by encodeCombatModifierSummary for display only.
    */
   private static double getIncomingDamageMultiplier(CompoundNBT statuses) {
      return !hasStatus(statuses, "damage_resistance") ? 1.0 : 1.0 - getDamageResistanceBonus(getStatusAmplifier(statuses, "damage_resistance"));
   }

   /**
    * Poison pulses every 25 ticks and cannot kill; decay pulses every 20 ticks with no floor on
    * health.
    */
   private static void tickPeriodicDamage(LivingEntity living, CompoundNBT statuses) {
      tickStatusDamage(living, statuses, "poison", "iceeramen_status_poison_last_tick", POISON_INTERVAL_TICKS, false);
      tickStatusDamage(living, statuses, "decay", "iceeramen_status_decay_last_tick", DECAY_INTERVAL_TICKS, true);
   }

   /**
    * Clears its timestamp key when the status is absent. Otherwise it fires when no pulse has been
    * recorded yet or when the interval has elapsed, and deals the amount through the matching
    * elemental damage source.
    */
   private static void tickStatusDamage(LivingEntity living, CompoundNBT statuses, String statusId, String lastTickKey, int intervalTicks, boolean decay) {
      if (!hasStatus(statuses, statusId)) {
         removeIfPresent(living.getPersistentData(), lastTickKey);
      } else {
         long now = getGameTime(living);
         long last = getOptionalNonNegativeWholeLong(
            living.getPersistentData(), lastTickKey, "status damage last tick for " + statusId
         );
         // A missing key reads as 0, so the first pulse fires on the first tick that sees the
         // status.
         if (last <= 0L || now - last >= (long)intervalTicks) {
            int amplifier = getStatusAmplifier(statuses, statusId);
            // Poison deals 0.75 + 0.25 per amplifier level and decay 1.0 + 0.5 per level; for
            // example, amplifier 2 gives 1.25 poison or 2.0 decay.
            float amount = (decay ? 1.0F : 0.75F) + (float)Math.max(0, amplifier) * (decay ? 0.5F : 0.25F);
            // Poison never takes health below 1: at 1.8 health a 1.25 pulse is cut to 0.8, and at
            // 1.0 health it becomes 0, so no damage is dealt.
            if (!decay && living.func_110143_aJ() - amount <= 1.0F) {
               amount = Math.max(0.0F, living.func_110143_aJ() - 1.0F);
            }

            // The timestamp is written even when the amount is 0, so a capped pulse waits a full
            // interval instead of retrying every tick.
            living.getPersistentData().func_74772_a(lastTickKey, now);
            if (amount > 0.0F) {
               living.func_70097_a(decay ? ElementalJutsuDamage.statusDecay() : ElementalJutsuDamage.statusPoison(), amount);
            }
         }
      }
   }

   /**
    * Heals 1 point per pulse, and only below maximum health; the interval halves with each
    * amplifier level.
    */
   private static void tickRegeneration(LivingEntity living, CompoundNBT statuses) {
      if (!hasStatus(statuses, "regeneration")) {
         removeIfPresent(living.getPersistentData(), "iceeramen_status_regeneration_last_tick");
      } else {
         long now = getGameTime(living);
         long last = getOptionalNonNegativeWholeLong(living.getPersistentData(), "iceeramen_status_regeneration_last_tick", "status regeneration last tick");
         int amplifier = getStatusAmplifier(statuses, "regeneration");
         // 50 ticks shifted right by the amplifier: 0 gives 50, 1 gives 25, 3 gives 6, and 6 or
         // more gives 0, which is raised to 1.
         int intervalTicks = Math.max(1, 50 >> Math.max(0, amplifier));
         if (last <= 0L || now - last >= (long)intervalTicks) {
            living.getPersistentData().func_74772_a("iceeramen_status_regeneration_last_tick", now);
            // The timestamp advances even at full health, so healing resumes on the normal cadence
            // after damage instead of firing at once.
            if (living.func_110143_aJ() < living.func_110138_aP()) {
               living.func_70691_i(1.0F);
            }
         }
      }
   }

   /**
    * While the status lasts, raises the entity's current value to the maximum from func_205010_bg
    * whenever it is lower, every tick.
    */
   private static void tickWaterBreathing(LivingEntity living, CompoundNBT statuses) {
      if (hasStatus(statuses, "water_breathing")) {
         if (living.func_70086_ai() < living.func_205010_bg()) {
            living.func_70050_g(living.func_205010_bg());
         }
      }
   }

   /**
    * Only players are affected; for other entities the status is kept but does nothing. Each pulse
    * passes 0.35 + 0.18 per amplifier level to the player method, so amplifier 2 gives 0.71.
    */
   private static void tickHunger(LivingEntity living, CompoundNBT statuses) {
      if (!hasStatus(statuses, "hunger")) {
         removeIfPresent(living.getPersistentData(), "iceeramen_status_hunger_last_tick");
      } else if (living instanceof PlayerEntity) {
         long now = getGameTime(living);
         long last = getOptionalNonNegativeWholeLong(living.getPersistentData(), "iceeramen_status_hunger_last_tick", "status hunger last tick");
         if (last <= 0L || now - last >= HUNGER_INTERVAL_TICKS) {
            living.getPersistentData().func_74772_a("iceeramen_status_hunger_last_tick", now);
            ((PlayerEntity)living).func_71020_j(0.35F + 0.18F * (float)Math.max(0, getStatusAmplifier(statuses, "hunger")));
         }
      }
   }

   /**
    * On the first transition into stealth, records whether the entity was already invisible and
    * whether another managed system caused that, then makes it invisible. Later calls while
    * stealth stays active change nothing, so the recorded baseline is not overwritten.
    */
   private static void applyStealthState(LivingEntity living, CompoundNBT statuses) {
      CompoundNBT data = living.getPersistentData();
      boolean active = hasStatus(statuses, "stealth");
      if (active) {
         if (!getOptionalBoolean(data, "iceeramen_status_stealth_was_active", "stealth active marker")) {
            // Invisibility counts as managed when another authority or a pending restore is
            // holding it, unless JutsuInvisibilityBaseline marks it as preserved, in which case it
            // is treated as the entity's own baseline.
            boolean managed = (
                     isInvisibleFromAnotherAuthority(living)
                        || data.func_74767_n("iceeramen_status_stealth_pending_restore")
                        || CrowCloneConcealmentSystem.hasManagedInvisibility(living)
                        || YamatoWoodClonePassiveSystem.hasManagedProtectionVisibility(living)
                  )
                  && !JutsuInvisibilityBaseline.isPreserved(living);
            // The baseline is captured before the flag is set below; reversing these steps would
            // record stealth's own invisibility as the baseline.
            data.func_74757_a("iceeramen_status_stealth_previous_invisible", living.func_82150_aj());
            data.func_74757_a("iceeramen_status_stealth_previous_managed", managed);
            data.func_74757_a("iceeramen_status_stealth_was_active", true);
            data.func_82580_o("iceeramen_status_stealth_pending_restore");
            if (!living.func_82150_aj()) {
               living.func_82142_c(true);
            }
         }
      } else {
         clearStealthState(living);
      }
   }

   /**
    * Restores visibility from the recorded baseline, then removes the stealth markers. When
    * another authority still needs invisibility that was not part of the baseline, it leaves a
    * pending restore so that invisibility is turned off once that authority ends. A baseline
    * marker that is missing or malformed throws.
    */
   private static void clearStealthState(LivingEntity living) {
      if (living != null) {
         CompoundNBT data = living.getPersistentData();
         if (getOptionalBoolean(data, "iceeramen_status_stealth_was_active", "stealth active marker")) {
            boolean previous = getRequiredBoolean(data, "iceeramen_status_stealth_previous_invisible", "stealth previous invisible marker");
            boolean previousManaged = data.func_74767_n("iceeramen_status_stealth_previous_managed");
            boolean requiredByAnotherAuthority = isInvisibleFromAnotherAuthority(living);
            boolean unmanagedBaseline = previous && !previousManaged;
            // The entity stays invisible when it was invisible on its own before stealth or when
            // another authority still requires it; for example, an unmanaged invisible entity is
            // invisible again after stealth ends.
            boolean restore = unmanagedBaseline || requiredByAnotherAuthority;
            if (living.func_82150_aj() != restore) {
               living.func_82142_c(restore);
            }

            if (requiredByAnotherAuthority && !unmanagedBaseline) {
               data.func_74757_a("iceeramen_status_stealth_pending_restore", true);
            } else {
               data.func_82580_o("iceeramen_status_stealth_pending_restore");
            }
         }

         data.func_82580_o("iceeramen_status_stealth_was_active");
         data.func_82580_o("iceeramen_status_stealth_previous_invisible");
         data.func_82580_o("iceeramen_status_stealth_previous_managed");
         // The pending restore is checked at once with no statuses, so it resolves in the same
         // call when the other authority has already ended.
         reconcilePendingStealthRestore(living, null);
      }
   }

   /**
    * Invisibility is owned elsewhere when Yamato protection, crow clone concealment, active
    * demonic ice mirrors (for server players) or an invisibility effect with time remaining is
    * present.
    */
   private static boolean isInvisibleFromAnotherAuthority(LivingEntity living) {
      EffectInstance invisibility = living.func_70660_b(Effects.field_76441_p);
      return YamatoWoodClonePassiveSystem.isProtected(living)
         || CrowCloneConcealmentSystem.isConcealed(living)
         || living instanceof ServerPlayerEntity
            && living.field_70170_p != null
            && !living.field_70170_p.field_72995_K
            && IceJutsuCastHelper.hasActiveDemonicIceMirrors((ServerPlayerEntity)living)
         || invisibility != null && invisibility.func_76459_b() > 0;
   }

   /**
    * A pending restore turns invisibility off only when stealth is absent and no other authority
    * needs it; otherwise the marker stays for a later tick.
    */
   private static void reconcilePendingStealthRestore(LivingEntity living, CompoundNBT statuses) {
      CompoundNBT data = living.getPersistentData();
      if (data.func_74767_n("iceeramen_status_stealth_pending_restore")) {
         if (!hasStatus(statuses, "stealth") && !isInvisibleFromAnotherAuthority(living)) {
            living.func_82142_c(false);
            data.func_82580_o("iceeramen_status_stealth_pending_restore");
         }
      }
   }

   /**
    * Records the prior glowing flag once, when reveal begins, and sets glowing; when reveal ends,
    * that prior value is restored.
    */
   private static void applyRevealState(LivingEntity living, CompoundNBT statuses) {
      CompoundNBT data = living.getPersistentData();
      boolean active = hasStatus(statuses, "reveal");
      if (active) {
         if (!getOptionalBoolean(data, "iceeramen_status_reveal_was_active", "reveal active marker")) {
            data.func_74757_a("iceeramen_status_reveal_previous_glowing", living.func_225510_bt_());
            data.func_74757_a("iceeramen_status_reveal_was_active", true);
            if (!living.func_225510_bt_()) {
               living.func_184195_f(true);
            }
         }
      } else {
         clearRevealState(living);
      }
   }

   /**
    * Puts the flag back to the recorded value and removes both markers; a missing previous marker
    * while reveal is marked active throws.
    */
   private static void clearRevealState(LivingEntity living) {
      if (living != null) {
         CompoundNBT data = living.getPersistentData();
         if (getOptionalBoolean(data, "iceeramen_status_reveal_was_active", "reveal active marker")) {
            boolean previous = getRequiredBoolean(data, "iceeramen_status_reveal_previous_glowing", "reveal previous glowing marker");
            if (living.func_225510_bt_() != previous) {
               living.func_184195_f(previous);
            }
         }

         data.func_82580_o("iceeramen_status_reveal_was_active");
         data.func_82580_o("iceeramen_status_reveal_previous_glowing");
      }
   }

   /**
    * Same record-and-restore pattern as reveal, applied to the invulnerability flag, so an entity
    * that was already invulnerable stays invulnerable after the status ends.
    */
   private static void applyInvulnerableState(LivingEntity living, CompoundNBT statuses) {
      CompoundNBT data = living.getPersistentData();
      boolean active = hasStatus(statuses, "invulnerable");
      if (active) {
         if (!getOptionalBoolean(data, "iceeramen_status_invulnerable_was_active", "invulnerable active marker")) {
            data.func_74757_a("iceeramen_status_invulnerable_previous", living.func_190530_aW());
            data.func_74757_a("iceeramen_status_invulnerable_was_active", true);
            if (!living.func_190530_aW()) {
               living.func_184224_h(true);
            }
         }
      } else {
         clearInvulnerableState(living);
      }
   }

   private static void clearInvulnerableState(LivingEntity living) {
      if (living != null) {
         CompoundNBT data = living.getPersistentData();
         if (getOptionalBoolean(data, "iceeramen_status_invulnerable_was_active", "invulnerable active marker")) {
            boolean previous = getRequiredBoolean(data, "iceeramen_status_invulnerable_previous", "invulnerable previous marker");
            if (living.func_190530_aW() != previous) {
               living.func_184224_h(previous);
            }
         }

         data.func_82580_o("iceeramen_status_invulnerable_was_active");
         data.func_82580_o("iceeramen_status_invulnerable_previous");
      }
   }

   /**
    * Removing the timestamps makes the next application of any periodic status pulse at once
    * instead of waiting out an old interval.
    */
   private static void clearPeriodicTickKeys(LivingEntity living) {
      if (living != null) {
         CompoundNBT data = living.getPersistentData();
         data.func_82580_o("iceeramen_status_poison_last_tick");
         data.func_82580_o("iceeramen_status_decay_last_tick");
         data.func_82580_o("iceeramen_status_hunger_last_tick");
         data.func_82580_o("iceeramen_status_regeneration_last_tick");
      }
   }

   private static void removeIfPresent(CompoundNBT data, String key) {
      if (data.func_74764_b(key)) {
         data.func_82580_o(key);
      }
   }

   /**
    * Removes the transition hash last, so the next update treats the entity as fresh and reapplies
    * every transition from the saved statuses.
    */
   private static void cleanupRuntimeEffects(LivingEntity living) {
      if (living != null) {
         clearCommonAttributeModifiers(living);
         clearStealthState(living);
         clearRevealState(living);
         clearInvulnerableState(living);
         clearPeriodicTickKeys(living);
         living.getPersistentData().func_82580_o("iceeramen_status_applied_transition_state");
      }
   }

   /**
    * 0.18 + 0.12 per amplifier level, between 0.18 and 0.85: amplifier 2 gives 0.42, and amplifier
    * 6 would give 0.90 but is capped at 0.85.
    */
   public static double getMovementSlowReduction(int amplifier) {
      return clamp(0.18 + 0.12 * Math.max(0, amplifier), 0.18, 0.85);
   }

   /**
    * 0.20 + 0.12 per amplifier level, capped at 1.0, which is reached at amplifier 7 (0.20 + 0.84
    * = 1.04 → 1.0); a negative amplifier counts as 0.
    */
   private static double getMovementSpeedScale(int amplifier) {
      return clamp(BASE_MOVEMENT_SPEED_BONUS + 0.12 * Math.max(0, amplifier), 0.2, 1.0);
   }

   /**
    * Public name for the same value that applyCommonAttributeModifiers uses as the speed modifier.
    */
   public static double getMovementSpeedBonus(int amplifier) {
      return getMovementSpeedScale(amplifier);
   }

   /**
    * 0.15 + 0.08 per level, capped at 0.55 from amplifier 5 onward.
    */
   public static double getCombatWeaknessReduction(int amplifier) {
      return clamp(0.15 + 0.08 * Math.max(0, amplifier), 0.15, 0.55);
   }

   /**
    * 0.08 + 0.06 per level, capped at 0.35; amplifier 4 gives 0.32 and amplifier 5 is capped.
    */
   public static double getFatigueDamageReduction(int amplifier) {
      return clamp(0.08 + 0.06 * Math.max(0, amplifier), 0.08, 0.35);
   }

   /**
    * 0.18 + 0.12 per level, capped at 0.78, which amplifier 5 reaches exactly.
    */
   public static double getCombatStrengthBonus(int amplifier) {
      return clamp(0.18 + 0.12 * Math.max(0, amplifier), 0.18, 0.78);
   }

   /**
    * 0.18 + 0.12 per level, capped at 0.70: amplifier 4 gives 0.66, and amplifier 5 gives 0.78,
    * which is capped at 0.70.
    */
   public static double getDamageResistanceBonus(int amplifier) {
      return clamp(0.18 + 0.12 * Math.max(0, amplifier), 0.18, 0.7);
   }

   /**
    * 0.2 + 0.08 per level, capped at 3.0, which is reached at amplifier 35.
    */
   private static double getSwimSpeedScale(int amplifier) {
      return clamp(0.2 + 0.08 * Math.max(0, amplifier), 0.2, 3.0);
   }

   /**
    * Bounds value to [min, max]; a NaN value passes through Math.max and Math.min unchanged.
    */
   private static double clamp(double value, double min, double max) {
      return Math.max(min, Math.min(max, value));
   }

   /**
    * A missing key reads as 0, which callers treat as "never recorded"; a stored value that is
    * negative, fractional or non-finite throws.
    */
   private static long getOptionalNonNegativeWholeLong(CompoundNBT data, String key, String label) {
      if (!data.func_74764_b(key)) {
         return 0L;
      } else {
         double value = getRequiredFiniteNumber(data, key, label);
         if (value < 0.0 || Math.floor(value) != value) {
            throw new IllegalStateException(label + " must be a non-negative whole number: " + value);
         } else {
            return data.func_74763_f(key);
         }
      }
   }

   /**
    * A missing key reads as false, while a key holding a non-byte tag throws.
    */
   private static boolean getOptionalBoolean(CompoundNBT data, String key, String label) {
      return !data.func_74764_b(key) ? false : getRequiredBoolean(data, key, label);
   }

   private static boolean getRequiredBoolean(CompoundNBT data, String key, String label) {
      if (!data.func_150297_b(key, TAG_BYTE)) {
         throw new IllegalStateException(label + " must be a boolean flag.");
      } else {
         return data.func_74767_n(key);
      }
   }

   /**
    * Cache entry bound to the world and game time it was built at. The world is held weakly so the
    * cache does not keep an unloaded world alive, and a separate flag distinguishes "built with no
    * world" from "world since collected".
    */
   private static final class CachedStatusSnapshot {
      private final WeakReference<World> world;
      private final boolean worldless;
      private final long gameTime;
      private final StatusController.ValidatedStatusState state;

      private CachedStatusSnapshot(World world, long gameTime, StatusController.ValidatedStatusState state) {
         this.world = new WeakReference<>(world);
         this.worldless = world == null;
         this.gameTime = gameTime;
         this.state = state;
      }

      /**
       * Delegates to the static check so the matching rule can be exercised without building an
       * entry.
       */
      private boolean matches(World world, long gameTime) {
         return StatusController.isSnapshotCacheCoordinateCurrent(
            this.worldless,
            this.world.get(),
            this.gameTime,
            world,
            gameTime
         );
      }
   }

   /**
    * Value type for the three encoded summary percents; equals and hashCode compare all three
    * fields, which the non-forced sync relies on to skip unchanged sends.
    */
   private static final class CombatModifierSummaryEncoding {
      private final int strength;
      private final int speed;
      private final int defense;

      private CombatModifierSummaryEncoding(int strength, int speed, int defense) {
         this.strength = strength;
         this.speed = speed;
         this.defense = defense;
      }

      @Override
      public boolean equals(Object other) {
         if (this == other) {
            return true;
         } else if (!(other instanceof StatusController.CombatModifierSummaryEncoding)) {
            return false;
         } else {
            StatusController.CombatModifierSummaryEncoding that = (StatusController.CombatModifierSummaryEncoding)other;
            return this.strength == that.strength && this.speed == that.speed && this.defense == that.defense;
         }
      }

      @Override
      public int hashCode() {
         int result = this.strength;
         result = 31 * result + this.speed;
         return 31 * result + this.defense;
      }
   }

   /**
    * Pairs the stored controller compound with its statuses map, plus a copy of the map taken at
    * read time, which commitMutation diffs against for visuals; statuses is not final so that
    * clearAll can swap in an empty map.
    */
   private static final class MutableStatusData {
      private final CompoundNBT data;
      private final CompoundNBT previousStatuses;
      private CompoundNBT statuses;

      private MutableStatusData(CompoundNBT data, CompoundNBT statuses) {
         this.data = data;
         this.previousStatuses = statuses.func_74737_b();
         this.statuses = statuses;
      }
   }

   /**
    * Read-only view that copies the given map, so callers cannot change stored or cached statuses
    * through it; both accessors validate the id before reading.
    */
   public static final class StatusSnapshot {
      private static final StatusController.StatusSnapshot EMPTY = new StatusController.StatusSnapshot(new CompoundNBT());
      private final CompoundNBT statuses;

      private StatusSnapshot(CompoundNBT statuses) {
         this.statuses = statuses.func_74737_b();
      }

      public boolean isActive(String statusId) {
         ShinobiProfile.validateId(statusId, "status");
         return StatusController.hasStatus(this.statuses, statusId);
      }

      public int getAmplifier(String statusId) {
         ShinobiProfile.validateId(statusId, "status");
         return StatusController.hasStatus(this.statuses, statusId) ? StatusController.getStatusAmplifier(this.statuses, statusId) : 0;
      }

      public boolean isEmpty() {
         return this.statuses.isEmpty();
      }
   }

   /**
    * Result of one validation pass; EMPTY carries null data and statuses, so callers check
    * snapshot.isEmpty() before using either.
    */
   private static final class ValidatedStatusState {
      private static final StatusController.ValidatedStatusState EMPTY = new StatusController.ValidatedStatusState(
         null, null, StatusController.StatusSnapshot.EMPTY
      );
      private final CompoundNBT data;
      private final CompoundNBT statuses;
      private final StatusController.StatusSnapshot snapshot;

      private ValidatedStatusState(CompoundNBT data, CompoundNBT statuses, StatusController.StatusSnapshot snapshot) {
         this.data = data;
         this.statuses = statuses;
         this.snapshot = snapshot;
      }
   }
}

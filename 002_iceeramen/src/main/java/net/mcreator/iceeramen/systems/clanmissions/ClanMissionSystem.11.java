package net.mcreator.iceeramen.systems.clanmissions;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import javax.annotation.Nullable;
import net.mcreator.iceeramen.entity.ShinobiNpcEntity;
import net.mcreator.iceeramen.systems.jutsu.InfernoSwordFlameControlSystem;
import net.mcreator.iceeramen.systems.jutsu.ItachiAmaterasuSystem;
import net.mcreator.iceeramen.systems.jutsu.ShacklingStakesStatusSystem;
import net.mcreator.iceeramen.systems.missions.NpcJutsuCaster;
import net.mcreator.iceeramen.systems.missions.NpcJutsuDefinition;
import net.mcreator.iceeramen.systems.missions.NpcJutsuRegistry;
import net.minecraft.entity.Entity;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.World;
import net.minecraft.world.server.ServerWorld;

public final class ClanMissionSystem {
   /**
    * The cast context is per thread. Every successful begin or resume must be paired with
    * endItachiNightJutsuCast, or the context remains on that thread for later casts.
    */
   private static final ThreadLocal<ClanMissionSystem.ItachiNightCastContext> ITACHI_NIGHT_CAST_CONTEXT = new ThreadLocal<>();

   static boolean isPreferredItachiDistrictSpawnColumn(double centerX, double centerZ, int blockX, int blockZ) {
      // The box spans blocks X -1337..-1264 and Z -887..-736. Inside it, a column qualifies only
      // when its block centre is 6 to 24 blocks from the given centre (squared 36..576). For
      // example, a block whose centre is 10 blocks east gives 100 and qualifies; a block whose
      // centre is 3 blocks away gives 9 and does not.
      return blockX >= -1337 && blockX <= -1264 && blockZ >= -887 && blockZ <= -736
         ? ((centerX - ((double)blockX + 0.5D)) * (centerX - ((double)blockX + 0.5D))
               + (centerZ - ((double)blockZ + 0.5D)) * (centerZ - ((double)blockZ + 0.5D)))
            >= 36.0D
            && ((centerX - ((double)blockX + 0.5D)) * (centerX - ((double)blockX + 0.5D))
                  + (centerZ - ((double)blockZ + 0.5D)) * (centerZ - ((double)blockZ + 0.5D)))
               <= 576.0D
         : false;
   }

   private static boolean isInsideItachiDistrict(Entity entity) {
      // Entity coordinates use exclusive upper bounds (< -1263, < -735), so the whole of the last
      // block column counts, matching the inclusive block range above.
      return entity != null && entity.func_226277_ct_() >= -1337.0D && entity.func_226277_ct_() < -1263.0D
         && entity.func_226281_cx_() >= -887.0D
         && entity.func_226281_cx_() < -735.0D;
   }

   private static boolean isWithinItachiDistrictMargin(Entity entity, int margin) {
      // Widens the district box by margin on every side; a negative margin shrinks it.
      return entity != null && entity.func_226277_ct_() >= (double)(-1337 - margin) && entity.func_226277_ct_() < -1263.0D + margin
         ? entity.func_226281_cx_() >= (double)(-887 - margin) && entity.func_226281_cx_() < -735.0D + margin
         : false;
   }

   private static boolean matchesItachiNightActor(
      ClanMissionWorldData.ItachiNightAttempt attempt, @Nullable ShinobiNpcEntity.CustomEntity entity, int rosterIndex
   ) {
      // An actor matches only if it is alive, owned by the attempt's player, bound to this attempt
      // id and saved with the same roster index.
      return attempt == null
         ? false
         : attempt.isActive()
            && attempt.getAttemptId() != null
            && entity != null
            && entity.func_70089_S()
            && isItachiNightActor(entity)
            && attempt.getOwnerId().equals(entity.getOwnerUUID())
            && entity.belongsToMission(attempt.getAttemptId())
            && entity.getPersistentData().func_74762_e("iceeramen_itachi_night_roster_index") == rosterIndex;
   }

   private static boolean tryItachiNightElementalOpener(
      ShinobiNpcEntity.CustomEntity actor, ServerPlayerEntity player, ClanMissionWorldData.ItachiNightAttempt attempt, int rosterIndex, byte role
   ) {
      String jutsuId;
      // Roles 1, 4 and 6 open with shark bullet; roles 2, 5 and 7 with lightning ball. Role 8 uses
      // shark bullet on even roster indexes and phoenix flower on odd ones, and every other role
      // uses phoenix flower.
      if (role != 1 && role != 4 && role != 6) {
         if (role != 2 && role != 5 && role != 7) {
            jutsuId = role == 8 && rosterIndex % 2 == 0 ? "water_release_shark_bullet" : "fire_phoenix_flower";
         } else {
            jutsuId = "lightning_release_lightning_ball";
         }
      } else {
         jutsuId = "water_release_shark_bullet";
      }

      NpcJutsuDefinition opener = NpcJutsuRegistry.require(jutsuId, "Night of Tragedy elemental opener");
      // Cooldowns and the cast record are applied only when the cast succeeds.
      if (!reserveItachiNightJutsu(actor, opener, opener.getRecoveryTicks())) {
         return false;
      } else if (NpcJutsuCaster.cast(actor, player, opener)) {
         actor.setJutsuCooldown(opener.getId(), opener.getCooldownTicks());
         actor.setCastCooldown(opener.getRecoveryTicks());
         recordItachiNightJutsuCast(actor, opener);
         return true;
      } else {
         return false;
      }
   }

   /**
    * The Danzo actor is removed even when no attempt is active. Attempt state is read from the
    * overworld's saved data.
    */
   private static void resetItachiNightAttempt(ServerPlayerEntity player) {
      if (player != null && player.func_184102_h() != null) {
         removeItachiDanzoActor(player);
         ServerWorld world = player.func_184102_h().func_71218_a(World.field_234918_g_);
         if (world == null) {
            return;
         }

         ClanMissionWorldData data = ClanMissionWorldData.get(world);
         ClanMissionWorldData.ItachiNightAttempt attempt = data.getItachiNightAttempt(player.func_110124_au());
         if (attempt == null || !attempt.isActive()) {
            return;
         }

         resetItachiNightAttempt(world, data, attempt);
      }
   }

   /**
    * Owner-bound statuses are cleared first, and only while the owner is online. The three actor
    * slots and the tracked effects are removed next. Every loaded world is then scanned for
    * effects tagged with this attempt. Runtime state is reset last and marked dirty so the cleared
    * attempt is saved.
    */
   private static void resetItachiNightAttempt(ServerWorld world, ClanMissionWorldData data, ClanMissionWorldData.ItachiNightAttempt attempt) {
      if (attempt == null) {
         return;
      }

      UUID attemptId = attempt.getAttemptId();
      ServerPlayerEntity owner = world.func_73046_m().func_184103_al().func_177451_a(attempt.getOwnerId());
      if (owner != null && attemptId != null && ShacklingStakesStatusSystem.isPrivateMissionSession(owner, attemptId)) {
         ShacklingStakesStatusSystem.clear(owner);
      }

      if (owner != null && attemptId != null) {
         InfernoSwordFlameControlSystem.clearItachiNightAttempt(owner, attemptId);
      }

      for(int slot = 0; slot < 3; ++slot) {
         removeEntity(world.func_73046_m(), attempt.getActorId(slot));
      }

      for(UUID effectId : attempt.getActiveEffectIds()) {
         removeEntity(world.func_73046_m(), effectId);
      }

      if (attemptId != null) {
         for(ServerWorld runtimeWorld : world.func_73046_m().func_212370_w()) {
            // Matches are collected before removal so the world's entity list is not changed while
            // it is being iterated.
            List<Entity> stale = new ArrayList<>();
            runtimeWorld.getEntities().forEach(candidate -> {
               if (isItachiNightEffect(candidate) && attemptId.equals(candidate.getPersistentData().func_186857_a("iceeramen_itachi_night_source_attempt"))) {
                  stale.add(candidate);
               }
            });

            for(Entity candidate : stale) {
               candidate.func_70106_y();
            }
         }
      }

      attempt.clearRuntime();
      data.markItachiNightDirty();
   }

   private static void removeEntity(MinecraftServer server, @Nullable UUID id) {
      Entity entity = id == null ? null : findLoadedEntity(server, id);
      // Amaterasu is cancelled before the actor is removed, so it is not left running on a dead
      // NPC.
      if (entity instanceof ShinobiNpcEntity.CustomEntity && isItachiNightActor((ShinobiNpcEntity.CustomEntity)entity)) {
         ItachiAmaterasuSystem.cancelNpc((ShinobiNpcEntity.CustomEntity)entity);
      }

      if (entity != null) {
         entity.func_70106_y();
      }
   }

   public static void markItachiAnbuProjectile(Entity projectile, ClanMissionWorldData.ItachiAnbuAttempt attempt) {
      // Without an attempt id nothing is tagged, so untagged projectiles are never attributed to
      // an attempt.
      if (projectile != null && attempt != null && attempt.getAttemptId() != null) {
         projectile.getPersistentData().func_74757_a("iceeramen_itachi_anbu_projectile", true);
         projectile.getPersistentData().func_186854_a("iceeramen_itachi_anbu_source_attempt", attempt.getAttemptId());
         projectile.getPersistentData().func_186854_a("iceeramen_itachi_anbu_source_owner", attempt.getOwnerId());
      }
   }

   public static boolean markItachiAnbuJutsuEntity(@Nullable Entity effect, @Nullable LivingEntity caster) {
      if (effect != null && caster instanceof ShinobiNpcEntity.CustomEntity && caster.field_70170_p instanceof ServerWorld) {
         ShinobiNpcEntity.CustomEntity npc = (ShinobiNpcEntity.CustomEntity)caster;
         if (!isItachiAnbuActor(npc)) {
            return false;
         } else if (npc.getOwnerUUID() == null) {
            return false;
         } else {
            ServerWorld world = (ServerWorld)caster.field_70170_p;
            ServerPlayerEntity player = world.func_73046_m().func_184103_al().func_177451_a(npc.getOwnerUUID());
            ClanMissionWorldData.ItachiAnbuAttempt attempt = currentItachiAnbuAttempt(player, npc);
            // Effects are tagged only while the attempt's roll is still unresolved.
            if (attempt == null || attempt.isRollResolved()) {
               return false;
            } else {
               markItachiAnbuProjectile(effect, attempt);
               return true;
            }
         }
      } else {
         return false;
      }
   }

   /**
    * Copies the source's tags to a spawned child so that the attempt and owner can still be traced
    * through it.
    */
   public static boolean inheritItachiAnbuJutsuMetadata(@Nullable Entity child, @Nullable Entity source) {
      if (child != null && isItachiAnbuProjectile(source)) {
         CompoundNBT sourceData = source.getPersistentData();
         child.getPersistentData().func_74757_a("iceeramen_itachi_anbu_projectile", true);
         child.getPersistentData().func_186854_a("iceeramen_itachi_anbu_source_attempt", sourceData.func_186857_a("iceeramen_itachi_anbu_source_attempt"));
         child.getPersistentData().func_186854_a("iceeramen_itachi_anbu_source_owner", sourceData.func_186857_a("iceeramen_itachi_anbu_source_owner"));
         return true;
      } else {
         return false;
      }
   }

   public static boolean isItachiNightNpcTrapJutsu(@Nullable String capabilityId) {
      return "uchiha_sasuke_genjutsu".equals(capabilityId)
         || "itachi_shackling_stakes".equals(capabilityId)
         || "sasuke_uchiha_chidori_current".equals(capabilityId);
   }

   /**
    * Read-only check: it never moves the deadline. Traps from non-private sources are always
    * allowed. Private-source traps may only hit that source's own viewer, and only while the trap
    * window is open.
    */
   public static boolean canApplyItachiNightNpcTrap(@Nullable Entity source, @Nullable LivingEntity target) {
      if (!isItachiNightPrivateSource(source)) {
         return true;
      } else if (!(target instanceof ServerPlayerEntity)) {
         return false;
      } else {
         ServerPlayerEntity actor = getItachiNightPrivateViewerForSource(source);
         if (actor != null && actor == target) {
            ServerWorld world = actor.func_184102_h().func_71218_a(World.field_234918_g_);
            if (world == null) {
               return false;
            } else {
               CompoundNBT night = mission(playerRoot(actor), "iceeramen:itachi_night_of_tragedy");
               return isItachiNightNpcTrapReady(night, world.func_82737_E());
            }
         } else {
            return false;
         }
      }
   }

   /**
    * Same rules as the check above, but it also consumes the window, and player data is saved only
    * when the application succeeded.
    */
   public static boolean tryApplyItachiNightNpcTrap(@Nullable Entity source, @Nullable LivingEntity target, BooleanSupplier application) {
      if (application == null) {
         throw new IllegalArgumentException("Itachi Night NPC trap application cannot be null.");
      } else if (!isItachiNightPrivateSource(source)) {
         return application.getAsBoolean();
      } else if (!(target instanceof ServerPlayerEntity)) {
         return false;
      } else {
         ServerPlayerEntity actor = getItachiNightPrivateViewerForSource(source);
         if (actor != null && actor == target) {
            ServerWorld world = actor.func_184102_h().func_71218_a(World.field_234918_g_);
            if (world == null) {
               return false;
            } else {
               CompoundNBT root = playerRoot(actor);
               CompoundNBT night = mission(root, "iceeramen:itachi_night_of_tragedy");
               if (!tryApplyItachiNightNpcTrapWindow(night, world.func_82737_E(), application)) {
                  return false;
               } else {
                  putMission(root, "iceeramen:itachi_night_of_tragedy", night);
                  savePlayerRoot(actor, root);
                  return true;
               }
            }
         } else {
            return false;
         }
      }
   }

   static boolean tryApplyItachiNightNpcTrapWindow(CompoundNBT night, long gameTime, BooleanSupplier application) {
      if (night == null || application == null) {
         throw new IllegalArgumentException("Itachi Night NPC trap window requires saved state and an application.");
      } else if (!isItachiNightNpcTrapReady(night, gameTime)) {
         return false;
      } else {
         boolean hadDeadline = night.func_74764_b("npc_trap_next_allowed_tick");
         long previousDeadline = hadDeadline ? night.func_74763_f("npc_trap_next_allowed_tick") : 0L;
         // The deadline is written before the application runs, so any trap attempt made during
         // the application finds the window closed. If the application returns false or throws,
         // the finally block puts the old deadline back (or removes it) and any exception still
         // propagates.
         night.func_74772_a("npc_trap_next_allowed_tick", itachiNightNpcTrapDeadline(gameTime));
         boolean succeeded = false;

         boolean result;
         try {
            succeeded = application.getAsBoolean();
            result = succeeded;
         } finally {
            // Restore the previous deadline when the trap was not applied.
            if (!succeeded) {
               if (hadDeadline) {
                  night.func_74772_a("npc_trap_next_allowed_tick", previousDeadline);
               } else {
                  night.func_82580_o("npc_trap_next_allowed_tick");
               }
            }
         }

         return result;
      }
   }

   /**
    * A missing deadline means ready. Tag type 99 accepts any numeric NBT type, so a deadline
    * stored as an int still reads as a long. A non-numeric or negative saved deadline is treated
    * as corrupt state and throws rather than reading as ready.
    */
   static boolean isItachiNightNpcTrapReady(CompoundNBT night, long gameTime) {
      if (night == null) {
         throw new IllegalArgumentException("Itachi Night NPC trap readiness requires saved state.");
      } else if (gameTime < 0L) {
         throw new IllegalArgumentException("Itachi Night NPC trap game time cannot be negative: " + gameTime);
      } else if (!night.func_74764_b("npc_trap_next_allowed_tick")) {
         return true;
      } else if (!night.func_150297_b("npc_trap_next_allowed_tick", 99)) {
         throw new IllegalStateException("Saved Itachi Night NPC trap deadline must be numeric.");
      } else {
         long allowed = night.func_74763_f("npc_trap_next_allowed_tick");
         if (allowed < 0L) {
            throw new IllegalStateException("Saved Itachi Night NPC trap deadline must be non-negative.");
         } else {
            return gameTime >= allowed;
         }
      }
   }

   /**
    * Each applied trap closes the window for 1200 ticks, e.g. game time 100 gives 1300. The
    * threshold is Long.MAX_VALUE minus 1200, so any larger time returns Long.MAX_VALUE.
    */
   static long itachiNightNpcTrapDeadline(long gameTime) {
      if (gameTime < 0L) {
         throw new IllegalArgumentException("Itachi Night NPC trap game time cannot be negative: " + gameTime);
      } else {
         // Saturate at Long.MAX_VALUE instead of overflowing.
         return gameTime > 9223372036854774607L ? Long.MAX_VALUE : gameTime + 1200L;
      }
   }

   /**
    * Returns 0 for null state or no deadline. Unlike the readiness check, it does not reject a
    * negative saved value.
    */
   static long getItachiNightNpcTrapNextAllowedTick(CompoundNBT night) {
      if (night != null && night.func_74764_b("npc_trap_next_allowed_tick")) {
         if (!night.func_150297_b("npc_trap_next_allowed_tick", 99)) {
            throw new IllegalStateException("Saved Itachi Night NPC trap deadline must be numeric.");
         } else {
            return night.func_74763_f("npc_trap_next_allowed_tick");
         }
      } else {
         return 0L;
      }
   }

   /**
    * Non-Itachi-Night actors are never restricted. A Night actor may cast only after its opener is
    * resolved, and then it alternates. After an elemental cast it must use a non-elemental
    * signature, and after that an elemental one. With no flag saved, an elemental jutsu is
    * required.
    */
   public static boolean isItachiNightJutsuAllowed(ShinobiNpcEntity.CustomEntity actor, NpcJutsuDefinition definition) {
      if (!isItachiNightActor(actor)) {
         return true;
      } else if (definition == null || !(actor.field_70170_p instanceof ServerWorld) || actor.getOwnerUUID() == null) {
         return false;
      } else {
         ServerPlayerEntity player = actor.func_184102_h().func_184103_al().func_177451_a(actor.getOwnerUUID());
         ClanMissionWorldData.ItachiNightAttempt attempt = currentItachiNightAttempt(player, actor);
         if (attempt == null) {
            return false;
         } else {
            int index = attempt.findActorSlot(actor.func_110124_au());
            if (index >= 0 && attempt.isOpenerResolved(index)) {
               if (isItachiNightNpcTrapJutsu(definition.getId()) && !canApplyItachiNightNpcTrap(actor, player)) {
                  return false;
               } else {
                  boolean elemental = isItachiNightElemental(definition);
                  boolean expectSignature = actor.getPersistentData().func_74767_n("iceeramen_itachi_night_expect_signature");
                  return expectSignature ? !elemental : elemental;
               }
            } else {
               return false;
            }
         }
      }
   }

   /**
    * Reserves a commit window on the attempt before casting. Major jutsu block other majors for at
    * least 45 ticks. Other non-melee jutsu block ranged casts for at least 20, e.g. cooldownTicks
    * 10 gives 20 and a major gives 45. Melee reserves nothing.
    */
   public static boolean reserveItachiNightJutsu(ShinobiNpcEntity.CustomEntity actor, NpcJutsuDefinition definition, int cooldownTicks) {
      if (!isItachiNightActor(actor)) {
         return true;
      } else if (definition == null || !(actor.field_70170_p instanceof ServerWorld) || actor.getOwnerUUID() == null) {
         return false;
      } else {
         ServerWorld world = (ServerWorld)actor.field_70170_p;
         ServerPlayerEntity player = world.func_73046_m().func_184103_al().func_177451_a(actor.getOwnerUUID());
         ClanMissionWorldData.ItachiNightAttempt attempt = currentItachiNightAttempt(player, actor);
         if (attempt != null && player != null && player.func_70089_S()) {
            if (!isActiveTracked(player, "iceeramen:itachi_night_of_tragedy")) {
               return false;
            } else if (!isActiveAtStage(player, "iceeramen:itachi_night_of_tragedy", "uchiha_district")) {
               return false;
            } else {
               long worldTime = world.func_82737_E();
               int duration = Math.max(20, cooldownTicks);
               if (definition.isMajor()) {
                  if (attempt.isMajorCommitted(worldTime)) {
                     return false;
                  }

                  if ("sasuke_uchiha_kirin".equals(definition.getId())) {
                     CompoundNBT night = mission(playerRoot(player), "iceeramen:itachi_night_of_tragedy");
                     // Kirin needs mission progress of at least 10, fewer than 2 prior casts and
                     // the per-attempt wait to have passed.
                     if (itachiNightProgress(night) < 10 || attempt.getKirinCastCount() >= 2 || worldTime < attempt.getNextKirinTick()) {
                        return false;
                     }
                  }

                  attempt.setMajorCommitUntilTick(worldTime + (long)Math.max(45, duration));
               } else if (!"melee".equals(definition.getId())) {
                  if (attempt.isRangedCommitted(worldTime)) {
                     return false;
                  }

                  attempt.setRangedCommitUntilTick(worldTime + (long)duration);
               }

               ClanMissionWorldData.get(world).markItachiNightDirty();
               return true;
            }
         } else {
            return false;
         }
      }
   }

   public static void recordItachiNightJutsuCast(ShinobiNpcEntity.CustomEntity actor, NpcJutsuDefinition definition) {
      if (isItachiNightActor(actor) && definition != null && actor.field_70170_p instanceof ServerWorld && actor.getOwnerUUID() != null) {
         ServerWorld world = (ServerWorld)actor.field_70170_p;
         ServerPlayerEntity player = world.func_73046_m().func_184103_al().func_177451_a(actor.getOwnerUUID());
         ClanMissionWorldData.ItachiNightAttempt attempt = currentItachiNightAttempt(player, actor);
         if (attempt == null) {
            return;
         }

         actor.getPersistentData().func_74757_a("iceeramen_itachi_night_expect_signature", isItachiNightElemental(definition));
         if ("sasuke_uchiha_kirin".equals(definition.getId())) {
            long now = world.func_82737_E();
            // The count is capped at 2, and the next Kirin is allowed 6000 ticks later. Both
            // values are copied into the player's mission data below, as well as the world
            // attempt.
            attempt.setKirinState(Math.min(2, attempt.getKirinCastCount() + 1), now + 6000L);
            ClanMissionWorldData.get(world).markItachiNightDirty();
            if (player != null) {
               CompoundNBT root = playerRoot(player);
               CompoundNBT night = mission(root, "iceeramen:itachi_night_of_tragedy");
               night.func_74768_a("kirin_casts", attempt.getKirinCastCount());
               night.func_74772_a("next_kirin_tick", attempt.getNextKirinTick());
               putMission(root, "iceeramen:itachi_night_of_tragedy", night);
               savePlayerRoot(player, root);
            }
         }
      }
   }

   /**
    * Elemental means the id starts with fire_, water_release_ or lightning_release_. A null
    * definition is never elemental.
    */
   private static boolean isItachiNightElemental(NpcJutsuDefinition definition) {
      if (definition == null) {
         return false;
      } else {
         String id = definition.getId();
         return id.startsWith("fire_") || id.startsWith("water_release_") || id.startsWith("lightning_release_");
      }
   }

   /**
    * Sets the thread's cast context from the actor's current attempt. Returns false and leaves any
    * existing context untouched if there is none.
    */
   public static boolean beginItachiNightJutsuCast(ShinobiNpcEntity.CustomEntity actor) {
      if (isItachiNightActor(actor) && actor.field_70170_p instanceof ServerWorld && actor.getOwnerUUID() != null) {
         ServerWorld world = (ServerWorld)actor.field_70170_p;
         ServerPlayerEntity player = world.func_73046_m().func_184103_al().func_177451_a(actor.getOwnerUUID());
         ClanMissionWorldData.ItachiNightAttempt attempt = currentItachiNightAttempt(player, actor);
         if (attempt != null && attempt.getAttemptId() != null) {
            ITACHI_NIGHT_CAST_CONTEXT.set(
               new ClanMissionSystem.ItachiNightCastContext(attempt.getOwnerId(), attempt.getAttemptId())
            );
            return true;
         } else {
            return false;
         }
      } else {
         return false;
      }
   }

   public static boolean beginItachiNightJutsuCastFromSource(@Nullable Entity source) {
      if (source != null && source.field_70170_p instanceof ServerWorld) {
         ClanMissionSystem.ItachiNightCastContext context = itachiNightContextFromSource(source);
         return context != null && resumeItachiNightJutsuCast((ServerWorld)source.field_70170_p, context.ownerId, context.attemptId);
      } else {
         return false;
      }
   }

   public static void endItachiNightJutsuCast() {
      ITACHI_NIGHT_CAST_CONTEXT.remove();
   }

   @Nullable
   public static UUID getActiveItachiNightCastOwnerId() {
      ClanMissionSystem.ItachiNightCastContext context = ITACHI_NIGHT_CAST_CONTEXT.get();
      return context == null ? null : context.ownerId;
   }

   @Nullable
   public static UUID getActiveItachiNightCastAttemptId() {
      ClanMissionSystem.ItachiNightCastContext context = ITACHI_NIGHT_CAST_CONTEXT.get();
      return context == null ? null : context.attemptId;
   }

   /**
    * A context is restored only in the overworld, for a living owner in that same world whose
    * tracked mission is at the uchiha_district stage. The attempt id must equal the owner's active
    * attempt.
    */
   public static boolean resumeItachiNightJutsuCast(@Nullable ServerWorld world, @Nullable UUID ownerId, @Nullable UUID attemptId) {
      if (world != null && ownerId != null && attemptId != null && world.func_73046_m() != null) {
         ServerWorld worldData = world.func_73046_m().func_71218_a(World.field_234918_g_);
         ServerPlayerEntity player = world.func_73046_m().func_184103_al().func_177451_a(ownerId);
         if (worldData != null
            && world == worldData
            && player != null
            && player.field_70170_p == world
            && player.func_70089_S()
            && isActiveTracked(player, "iceeramen:itachi_night_of_tragedy")
            && isActiveAtStage(player, "iceeramen:itachi_night_of_tragedy", "uchiha_district")) {
            ClanMissionWorldData.ItachiNightAttempt attempt = ClanMissionWorldData.get(worldData).getItachiNightAttempt(ownerId);
            if (attempt != null && attempt.isActive() && attemptId.equals(attempt.getAttemptId())) {
               ITACHI_NIGHT_CAST_CONTEXT.set(new ClanMissionSystem.ItachiNightCastContext(ownerId, attemptId));
               return true;
            } else {
               return false;
            }
         } else {
            return false;
         }
      } else {
         return false;
      }
   }

   /**
    * Both ids are required, so a stored context always has an owner and an attempt.
    */
   private static final class ItachiNightCastContext {
      private final UUID ownerId;
      private final UUID attemptId;

      private ItachiNightCastContext(UUID ownerId, UUID attemptId) {
         if (ownerId != null && attemptId != null) {
            this.ownerId = ownerId;
            this.attemptId = attemptId;
         } else {
            throw new IllegalArgumentException("Night of Tragedy cast context requires owner and attempt ids.");
         }
      }
   }
}

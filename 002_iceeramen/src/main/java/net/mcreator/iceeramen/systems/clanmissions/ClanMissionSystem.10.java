package net.mcreator.iceeramen.systems.clanmissions;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.UUID;

import javax.annotation.Nullable;
import net.mcreator.iceeramen.entity.ShinobiNpcEntity;
import net.mcreator.iceeramen.systems.jutsu.ItachiAmaterasuSystem;
import net.mcreator.iceeramen.systems.missions.ShinobiNpcTemplate;
import net.mcreator.iceeramen.systems.missions.ShinobiNpcTemplateRegistry;
import net.mcreator.iceeramen.systems.progression.ClanMissionNetwork;
import net.minecraft.entity.Entity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.inventory.EquipmentSlotType;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.util.DamageSource;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.MathHelper;
import net.minecraft.world.server.ServerWorld;
import net.minecraftforge.registries.ForgeRegistries;

public final class ClanMissionSystem {
   private static final ResourceLocation ITACHI_KATANA_ID = new ResourceLocation("iceeramen", "itachi_katana");
   /**
    * The damage source bypasses armor, so the fatal fall hit is not reduced by anything the actor
    * wears.
    */
   private static final DamageSource SHISUI_MISSION_FALL_DAMAGE = new DamageSource("iceeramen_shisui_mission_fall").func_76348_h();
   // Set once the night attempts left active from an earlier run have been reset.
   private static boolean ITACHI_NIGHT_RUNTIME_RECONCILED;

   /**
    * Drives the scripted fall of the Shisui actor. Its AI and pathing are off and gravity stays
    * on. It is pushed east until it reaches the target X, and it is killed once it is 8 blocks
    * below the attempt's start height.
    */
   private static void tickItachiShisuiFall(ServerWorld world, ClanMissionWorldData data, ServerPlayerEntity owner, ClanMissionWorldData.ItachiShisuiAttempt attempt, ShinobiNpcEntity.CustomEntity actor) {
      actor.func_94061_f(true);
      actor.func_189654_d(false);
      // The actor stays invulnerable for the whole scene, so nothing else ends it early.
      // Invulnerability is lifted only for the fatal hit below.
      actor.func_184224_h(true);
      actor.func_70661_as().func_75499_g();
      setActorYaw(actor, 90.0F);
      double fall = attempt.getStartY() - actor.func_226278_cu_();
      // Fall is measured from the attempt's start Y. For example, a start of 40 with the actor at
      // 31.5 gives 8.5, and the actor is killed.
      if (fall >= 8.0) {
         actor.func_184224_h(false);
         // The flag is written before the damage call, so it is already set while that hit is
         // processed.
         actor.getPersistentData().func_74757_a("iceeramen_shisui_fatal_damage", true);
         // The damage is at least 1000, or four times max health if that is larger, so it always
         // exceeds max health. For example, a max health of 300 gives 1200.
         actor.func_70097_a(SHISUI_MISSION_FALL_DAMAGE, Math.max(1000.0F, actor.func_110138_aP() * 4.0F));
         return;
      }
      // The last position lives in the actor's own NBT. On the first tick neither key exists, so
      // the current position is used and that tick counts as no progress.
      CompoundNBT npcData = actor.getPersistentData();
      double previousX = npcData.func_150297_b("iceeramen_shisui_last_x", 99)
              ? npcData.func_74769_h("iceeramen_shisui_last_x")
              : actor.func_226277_ct_();
      double previousY = npcData.func_150297_b("iceeramen_shisui_last_y", 99)
              ? npcData.func_74769_h("iceeramen_shisui_last_y")
              : actor.func_226278_cu_();
      // Counting stops at 200. The counter then stays there, so the unstick step below repeats
      // every tick.
      if (attempt.getStalledTicks() < 200) {
         // Progress means moving east, or dropping, by more than 0.01 since the last tick.
         boolean movedEast = actor.func_226277_ct_() > previousX + 0.01;
         boolean fell = actor.func_226278_cu_() < previousY - 0.01;
         if (movedEast || fell) {
            attempt.clearStalledTicks();
         } else {
            attempt.incrementStalledTicks();
         }
      }
      npcData.func_74780_a("iceeramen_shisui_last_x", actor.func_226277_ct_());
      npcData.func_74780_a("iceeramen_shisui_last_y", actor.func_226278_cu_());
      // While the actor is west of the target, eastward speed is held at 0.18 or more per tick and
      // Z motion is cut to a quarter. Vertical motion is left to gravity.
      if (actor.func_226277_ct_() < attempt.getTargetX()) {
         net.minecraft.util.math.vector.Vector3d motion = actor.func_213322_ci();
         actor.func_213293_j(Math.max(0.18, motion.field_72450_a), motion.field_72448_b, motion.field_72449_c * 0.25);
         actor.field_70133_I = true;
      }
      // After 200 stalled ticks (10 seconds), the actor is moved to at least the target X and one
      // block lower, then pushed down.
      if (attempt.getStalledTicks() >= 200) {
         actor.func_70634_a(Math.max(actor.func_226277_ct_(), attempt.getTargetX()), actor.func_226278_cu_() - 1.0,
                 actor.func_226281_cx_());
         actor.func_213293_j(0.12, -0.7, 0.0);
         actor.field_70133_I = true;
      }
      // Marked dirty every tick because the stall counter and motion may have changed.
      data.markItachiShisuiDirty();
   }

   /**
    * Works on overworld data. An inactive attempt only has its arrival latch cleared. An active
    * one is reset and keeps a retry time if its roll failed.
    */
   private static void resetItachiAnbuAttempt(ServerPlayerEntity player, boolean notifyPlayer) {
      if (player != null && player.func_184102_h() != null) {
         ServerWorld world = player.func_184102_h().func_71218_a(net.minecraft.world.World.field_234918_g_);
         if (world == null) {
            return;
         }
         ClanMissionWorldData data = ClanMissionWorldData.get(world);
         ClanMissionWorldData.ItachiAnbuAttempt attempt = data.getItachiAnbuAttempt(player.func_110124_au());
         if (attempt == null) {
            return;
         }
         if (!attempt.isActive()) {
            if (attempt.clearArrivalLatch()) {
               data.markItachiAnbuDirty();
            }
            return;
         }
         long retryTick = itachiAnbuRetryTickForInterruption(attempt, world.func_82737_E());
         resetItachiAnbuAttempt(world, data, attempt, retryTick, player, notifyPlayer);
      }
   }

   /**
    * Returns 0 (no wait) when there is no attempt, the roll is unresolved, or the roll succeeded.
    * A failed roll keeps its existing retry tick, or else waits 2400 ticks; for example, at tick
    * 10000 the retry is 12400.
    */
   static long itachiAnbuRetryTickForInterruption(@Nullable ClanMissionWorldData.ItachiAnbuAttempt attempt, long currentTick) {
      if (attempt == null || !attempt.isRollResolved() || attempt.didRollSucceed()) {
         return 0L;
      }
      return attempt.getRetryTick() > 0L ? attempt.getRetryTick() : currentTick + 2400L;
   }

   /**
    * Returns false when the server or world is missing or the roll already succeeded, and true
    * otherwise. An active attempt is reset first so its entities are removed. Runtime is then
    * cleared with no retry and both roll flags off.
    */
   private static boolean clearItachiAnbuAttemptForCommand(ServerPlayerEntity player) {
      if (player == null || player.func_184102_h() == null) {
         return false;
      }
      ServerWorld world = player.func_184102_h().func_71218_a(net.minecraft.world.World.field_234918_g_);
      if (world == null) {
         return false;
      }
      ClanMissionWorldData data = ClanMissionWorldData.get(world);
      ClanMissionWorldData.ItachiAnbuAttempt attempt = data.getItachiAnbuAttempt(player.func_110124_au());
      if (attempt == null) {
         return true;
      }
      if (attempt.didRollSucceed()) {
         return false;
      }
      if (attempt.isActive()) {
         resetItachiAnbuAttempt(world, data, attempt, 0L, player, false);
      }
      attempt.clearRuntime(0L, false, false);
      data.markItachiAnbuDirty();
      return true;
   }

   /**
    * Removes the attempt's three actors and every ANBU projectile in any world tagged with this
    * attempt's id. Projectiles are collected first and removed afterwards, so entities are not
    * removed while the world's entities are being iterated.
    */
   private static void resetItachiAnbuAttempt(ServerWorld world, ClanMissionWorldData data, ClanMissionWorldData.ItachiAnbuAttempt attempt, long retryTick, @Nullable ServerPlayerEntity owner, boolean notifyPlayer) {
      UUID attemptId = attempt.getAttemptId();
      removeEntity(world.func_73046_m(), attempt.getBladeId());
      removeEntity(world.func_73046_m(), attempt.getFlankerId());
      removeEntity(world.func_73046_m(), attempt.getSupportId());
      if (attemptId != null) {
         for (ServerWorld candidateWorld : world.func_73046_m().func_212370_w()) {
            List<Entity> projectiles = new ArrayList<>();
            candidateWorld.getEntities().forEach(entity -> {
               if (isItachiAnbuProjectile(entity)
                       && attemptId.equals(
                               entity.getPersistentData().func_186857_a("iceeramen_itachi_anbu_source_attempt")
                       )) {
                  projectiles.add(entity);
               }
            });
            projectiles.forEach(Entity::func_70106_y);
         }
      }
      boolean resolved = attempt.isRollResolved();
      boolean succeeded = attempt.didRollSucceed();
      // A successful roll always gets retry 0, whatever retryTick says. The resolved and succeeded
      // flags are carried over.
      attempt.clearRuntime(succeeded ? 0L : retryTick, resolved, succeeded);
      data.markItachiAnbuDirty();
      if (notifyPlayer && owner != null) {
         sendItachiAnbuSnapshot(owner, "Itachi ANBU ambush reset");
      }
   }

   private static void sendItachiAnbuSnapshot(ServerPlayerEntity player, String message) {
      if (player == null) {
         return;
      }
      // The revision is bumped and saved before the snapshot is built, so the progress that is
      // sent carries the new revision.
      CompoundNBT root = playerRoot(player);
      bumpRevision(root);
      savePlayerRoot(player, root);
      ClanMissionNetwork.sendProgress(player, createSnapshot(player));
      requestSnapshot(player, message);
   }

   private static void resetItachiShisuiAttempt(ServerPlayerEntity player) {
      if (player != null && player.func_184102_h() != null) {
         ServerWorld world = player.func_184102_h().func_71218_a(net.minecraft.world.World.field_234918_g_);
         if (world == null) {
            return;
         }
         ClanMissionWorldData data = ClanMissionWorldData.get(world);
         ClanMissionWorldData.ItachiShisuiAttempt attempt = data.getItachiShisuiAttempt(player.func_110124_au());
         if (attempt != null) {
            resetItachiShisuiAttempt(world, data, attempt);
         }
      }
   }

   private static void resetItachiShisuiAttempt(ServerWorld world, ClanMissionWorldData data, ClanMissionWorldData.ItachiShisuiAttempt attempt) {
      removeEntity(world.func_73046_m(), attempt.getActorId());
      attempt.clearRuntime();
      data.markItachiShisuiDirty();
   }

   private static void tickItachiNight(ServerWorld world, ClanMissionWorldData data) {
      long now = world.func_82737_E();
      // The flag is static, so this reset of leftover active attempts runs once per process, not
      // once per world or per loaded save.
      if (!ITACHI_NIGHT_RUNTIME_RECONCILED) {
         ITACHI_NIGHT_RUNTIME_RECONCILED = true;
         // Iterates a copy so that resets can change the stored attempts without affecting the
         // loop.
         for (ClanMissionWorldData.ItachiNightAttempt stale : new ArrayList<>(data.getItachiNightAttempts())) {
            if (stale.isActive()) {
               resetItachiNightAttempt(world, data, stale);
            }
         }
      }
      for (ClanMissionWorldData.ItachiNightAttempt attempt : new ArrayList<>(data.getItachiNightAttempts())) {
         if (!attempt.isActive()) {
            continue;
         }
         ServerPlayerEntity owner = world.func_73046_m()
                 .func_184103_al()
                 .func_177451_a(attempt.getOwnerId());
         // The owner must be online, in this world, alive, not spectating, and at the
         // uchiha_district stage. Otherwise the attempt is reset at once.
         boolean ownerValid = owner != null
                 && owner.field_70170_p == world
                 && owner.func_70089_S()
                 && !owner.func_175149_v()
                 && isActiveTracked(owner, "iceeramen:itachi_night_of_tragedy")
                 && isActiveAtStage(owner, "iceeramen:itachi_night_of_tragedy", "uchiha_district");
         if (!ownerValid) {
            resetItachiNightAttempt(world, data, attempt);
            continue;
         }
         // Outside the 24-block margin, a 100-tick grace starts. Coming back clears it. For
         // example, leaving at tick 5000 resets the attempt at 5100 or later.
         if (!isWithinItachiDistrictMargin(owner, 24)) {
            if (!attempt.isLeaveGraceActive()) {
               attempt.beginLeaveGrace(now);
               data.markItachiNightDirty();
            } else if (now - attempt.getLeaveStartedTick() >= 100L) {
               resetItachiNightAttempt(world, data, attempt);
            }
            continue;
         }
         if (attempt.isLeaveGraceActive()) {
            attempt.clearLeaveGrace();
            data.markItachiNightDirty();
         }
         tickActiveItachiNightAttempt(world, data, owner, attempt, now);
      }
      // Starting an attempt needs the district test itself, not the 24-block margin used above to
      // keep one running.
      for (ServerPlayerEntity player : world.func_217369_A()) {
         if (!player.func_70089_S()
                 || player.func_175149_v()
                 || !isInsideItachiDistrict(player)
                 || !isActiveTracked(player, "iceeramen:itachi_night_of_tragedy")
                 || !isActiveAtStage(player, "iceeramen:itachi_night_of_tragedy", "uchiha_district")) {
            continue;
         }
         CompoundNBT playerRoot = playerRoot(player);
         CompoundNBT night = mission(playerRoot, "iceeramen:itachi_night_of_tragedy");
         initializeItachiNightRoster(player, night);
         putMission(playerRoot, "iceeramen:itachi_night_of_tragedy", night);
         savePlayerRoot(player, playerRoot);
         // At 50 progress, the reward receipt is saved before completion and no attempt is
         // started.
         if (itachiNightProgress(night) >= 50) {
            night.func_74757_a("reward_receipt", true);
            putMission(playerRoot, "iceeramen:itachi_night_of_tragedy", night);
            savePlayerRoot(player, playerRoot);
            completeItachiNightMission(player, true);
            continue;
         }
         ClanMissionWorldData.ItachiNightAttempt attempt = data.getOrCreateItachiNightAttempt(
                 player.func_110124_au());
         // Active attempts were already ticked in the loop above, so this avoids ticking them
         // twice.
         if (attempt.isActive()) {
            continue;
         }
         // The fixed level and Kirin state come from the mission NBT, so a restarted attempt
         // continues from them.
         attempt.begin(UUID.randomUUID(), night.func_74762_e("fixed_level"), now);
         attempt.setKirinState(night.func_74762_e("kirin_casts"), night.func_74763_f("next_kirin_tick"));
         data.markItachiNightDirty();
         tickActiveItachiNightAttempt(world, data, player, attempt, now);
      }
   }

   private static void tickActiveItachiNightAttempt(ServerWorld world, ClanMissionWorldData data,
                                                     ServerPlayerEntity owner, ClanMissionWorldData.ItachiNightAttempt attempt, long now) {
      CompoundNBT playerRoot = playerRoot(owner);
      CompoundNBT night = mission(playerRoot, "iceeramen:itachi_night_of_tragedy");
      initializeItachiNightRoster(owner, night);
      byte[] roster = night.func_74770_j("roster_profile_codes");
      // Only bits 0–49 are read, one defeated flag per roster index.
      long defeated = night.func_74763_f("defeated_mask") & 0x3FFFFFFFFFFFFL;
      boolean changed = false;
      for (int slot = 0; slot < 3; ++slot) {
         UUID actorId = attempt.getActorId(slot);
         if (actorId == null) {
            continue;
         }
         int rosterIndex = attempt.getRosterIndex(slot);
         // A slot whose roster index is out of range or already defeated is freed and its entity
         // removed.
         if (rosterIndex < 0 || rosterIndex >= roster.length || (defeated & 1L << rosterIndex) != 0L) {
            removeEntity(world.func_73046_m(), actorId);
            attempt.clearActorSlot(slot);
            changed = true;
            continue;
         }
         Entity entity = world.func_217461_a(actorId);
         ShinobiNpcEntity.CustomEntity actor = entity instanceof ShinobiNpcEntity.CustomEntity
                 ? (ShinobiNpcEntity.CustomEntity) entity
                 : null;
         // A missing, unloaded or mismatched entity is dropped, and the same slot and roster index
         // are respawned when refill is due. A failed respawn delays refill by 20 ticks.
         if (!matchesItachiNightActor(attempt, actor, rosterIndex)) {
            if (actor != null && isItachiNightActor(actor)) {
               ItachiAmaterasuSystem.cancelNpc(actor);
            }
            if (entity != null) {
               entity.func_70106_y();
            }
            if (isInsideItachiDistrict(owner) && now >= attempt.getNextRefillTick()) {
               ShinobiNpcEntity.CustomEntity replacement = spawnItachiNightActor(world, owner, attempt, roster,
                       night.func_74763_f("roster_seed"), slot, rosterIndex, now);
               if (replacement == null) {
                  attempt.setNextRefillTick(now + 20L);
                  changed = true;
               } else {
                  changed = true;
               }
            }
            continue;
         }
         ShinobiNpcEntity.CustomEntity liveActor = actor;
         // These are reapplied every tick: no loot pickup, a main-hand drop chance of 0, and the
         // owner as target.
         liveActor.func_98053_h(false);
         liveActor.func_184642_a(EquipmentSlotType.MAINHAND, 0.0F);
         if (liveActor.func_70638_az() != owner) {
            liveActor.func_70624_b(owner);
         }
         // The opener stays pending until it succeeds. A failing opener is retried every tick
         // after its due tick.
         if (!attempt.isOpenerResolved(slot) && now >= attempt.getOpenerDueTick(slot)) {
            if (tryItachiNightElementalOpener(liveActor, owner, attempt, slot, roster[rosterIndex])) {
               attempt.markOpenerResolved(slot);
               changed = true;
            }
         }
      }
      // The refill tick is checked only once, so several slots can fill in one tick. The first
      // failed spawn stops refilling for 20 ticks.
      if (isInsideItachiDistrict(owner) && now >= attempt.getNextRefillTick()) {
         while (attempt.getActiveActorCount() < 3) {
            int slot = attempt.getFirstEmptyActorSlot();
            int rosterIndex = nextItachiNightRosterIndex(roster, defeated, attempt);
            if (slot < 0 || rosterIndex < 0) {
               break;
            }
            ShinobiNpcEntity.CustomEntity spawned = spawnItachiNightActor(world, owner, attempt, roster,
                    night.func_74763_f("roster_seed"), slot, rosterIndex, now);
            if (spawned == null) {
               attempt.setNextRefillTick(now + 20L);
               changed = true;
               break;
            }
            changed = true;
         }
      }
      if (changed) {
         data.markItachiNightDirty();
      }
      // Mission NBT is written back every tick because the roster may have been initialized here.
      putMission(playerRoot, "iceeramen:itachi_night_of_tragedy", night);
      savePlayerRoot(owner, playerRoot);
   }

   /**
    * Picks the lowest roster index that is neither defeated nor held by a slot. If any slot holds
    * an elite, elites are skipped, so only one elite is out at a time.
    */
   private static int nextItachiNightRosterIndex(byte[] roster, long defeated,
                                                  ClanMissionWorldData.ItachiNightAttempt attempt) {
      boolean eliteAlive = false;
      for (int slot = 0; slot < 3; ++slot) {
         int index = attempt.getRosterIndex(slot);
         if (index >= 0 && index < roster.length && isItachiNightElite(roster[index])) {
            eliteAlive = true;
            break;
         }
      }
      for (int index = 0; index < roster.length; ++index) {
         if ((defeated & 1L << index) == 0L
                 && !attempt.isRosterIndexActive(index)
                 && (!eliteAlive || !isItachiNightElite(roster[index]))) {
            return index;
         }
      }
      return -1;
   }

   private static boolean isItachiNightElite(byte profile) {
      return profile == 3 || profile == 4 || profile == 5;
   }

   /**
    * Returns null without spawning when the attempt id is missing, the index is bad, no spot is
    * found, the spot collides, or the world refuses the entity. On refusal the slot is cleared
    * again.
    */
   @Nullable
   private static ShinobiNpcEntity.CustomEntity spawnItachiNightActor(ServerWorld world,
                                                                       ServerPlayerEntity owner, ClanMissionWorldData.ItachiNightAttempt attempt, byte[] roster,
                                                                       long seed, int slot, int rosterIndex, long now) {
      UUID attemptId = attempt.getAttemptId();
      if (attemptId == null || rosterIndex < 0 || rosterIndex >= roster.length) {
         return null;
      }
      BlockPos base = findItachiDistrictSpawn(world, owner, seed, rosterIndex, now);
      if (base == null) {
         return null;
      }
      byte profile = roster[rosterIndex];
      String templateId = ShinobiNpcTemplateRegistry.nightOfTragedyTemplateId(profile);
      ShinobiNpcTemplate template = ShinobiNpcTemplateRegistry.get(
              templateId);
      ShinobiNpcEntity.CustomEntity actor = ShinobiNpcEntity.createForTemplate(world, templateId);
      actor.func_70012_b(base.func_177958_n() + 0.5, base.func_177956_o(), base.func_177952_p() + 0.5, 0.0F,
              0.0F);
      actor.configure(template, attempt.getFixedLevel(), owner, "clan_mission_itachi_night_of_tragedy");
      actor.setMissionContext(attemptId, "iceeramen:itachi_night_of_tragedy",
              "roster_" + rosterIndex, "iceeramen:itachi_night_of_tragedy:" + owner.func_110124_au()
                      + ':' + attemptId);
      actor.setEncounterTeamId(owner.func_110124_au() + ":" + attemptId);
      actor.getPersistentData().func_74768_a("iceeramen_itachi_night_roster_index", rosterIndex);
      actor.getPersistentData().func_74757_a("iceeramen_itachi_night_expect_signature", false);
      // The skin index is 0–5. For example, a seed folding to 10 with index 2 gives (10 + 62) mod
      // 6 = 0.
      int skinIndex = Math.floorMod((int) (seed ^ seed >>> 32) + rosterIndex * 31, 6);
      actor.setSkinPath(ShinobiNpcTemplateRegistry.nightOfTragedySkinPath(skinIndex));
      actor.func_110163_bv();
      actor.func_98053_h(false);
      actor.func_184642_a(EquipmentSlotType.MAINHAND, 0.0F);
      // Profiles 3 and 4 require the katana. A missing registration throws instead of spawning the
      // actor unarmed.
      if (roster[rosterIndex] == 3 || roster[rosterIndex] == 4) {
         Item katana = (Item) ForgeRegistries.ITEMS.getValue(ITACHI_KATANA_ID);
         if (katana == null) {
            throw new IllegalStateException("Night of Tragedy Mangekyo elite requires " + ITACHI_KATANA_ID + ".");
         }
         actor.func_184201_a(EquipmentSlotType.MAINHAND, new ItemStack(katana));
      }
      // The opener is due 20–24 ticks plus 7 per slot after spawning; slot 2, for example, gives
      // 34–38. The cast cooldown is set 2 ticks past that.
      int openerDelay = 20 + slot * 7 + actor.func_70681_au().nextInt(5);
      actor.setCastCooldown(openerDelay + 2);
      actor.func_70624_b(owner);
      if (!hasNoBlockCollision(world, actor)) {
         return null;
      }
      attempt.setActorSlot(slot, actor.func_110124_au(), rosterIndex, now + openerDelay);
      attempt.setNextRefillTick(now + 40L);
      if (!world.func_217376_c(actor)) {
         attempt.clearActorSlot(slot);
         return null;
      }
      return actor;
   }

   /**
    * Tries 96 columns. The first 64 are within 24 blocks of the owner, clamped to the district box
    * (X −1337..−1264, Z −887..−736). The last 32 are anywhere in that box.
    */
   @Nullable
   private static BlockPos findItachiDistrictSpawn(ServerWorld world, ServerPlayerEntity owner, long seed,
                                                    int rosterIndex, long now) {
      Random random = new Random(seed ^ rosterIndex * 341873128712L ^ now);
      int width = 74;
      int depth = 152;
      int minX = Math.max(-1337, MathHelper.func_76128_c(owner.func_226277_ct_() - 24.0));
      int maxX = Math.min(-1264, MathHelper.func_76128_c(owner.func_226277_ct_() + 24.0));
      int minZ = Math.max(-887, MathHelper.func_76128_c(owner.func_226281_cx_() - 24.0));
      int maxZ = Math.min(-736, MathHelper.func_76128_c(owner.func_226281_cx_() + 24.0));
      int topY = 39;
      for (int attempt = 0; attempt < 96; ++attempt) {
         boolean local = attempt < 64;
         int x = local ? minX + random.nextInt(maxX - minX + 1) : -1337 + random.nextInt(width);
         int z = local ? minZ + random.nextInt(maxZ - minZ + 1) : -887 + random.nextInt(depth);
         if (local
                 && !isPreferredItachiDistrictSpawnColumn(owner.func_226277_ct_(), owner.func_226281_cx_(), x, z)) {
            continue;
         }
         // Search alternately above and below the authored floor height, moving outward.
         for (int offset = 0; offset <= 24; ++offset) {
            // Offsets run 0, +1, −1, +2, −2 … +12, −12, which covers Y 27–51.
            int lift = offset == 0 ? 0 : (offset + 1) / 2 * (offset % 2 == 1 ? 1 : -1);
            BlockPos candidate = new BlockPos(x, topY + lift, z);
            if (!world.isAreaLoaded(candidate, 1) || !isSafeStandingPosition(world, candidate)) continue;
            double gridX = owner.func_226277_ct_() - ((double) x + 0.5);
            double gridZ = owner.func_226281_cx_() - ((double) z + 0.5);
            // Spots less than 6 blocks horizontally from the owner are rejected.
            if (gridX * gridX + gridZ * gridZ < 36.0) continue;
            return candidate;
         }
         // The heightmap fallback is tried only when the searched band gave nothing.
         BlockPos authoredColumn = new BlockPos(x, topY, z);
         if (world.isAreaLoaded(authoredColumn, 1)) {
            int surfaceY = world.func_201676_a(
                    net.minecraft.world.gen.Heightmap.Type.MOTION_BLOCKING_NO_LEAVES, x, z);
            if (isItachiDistrictSurfaceFallbackY(surfaceY)) {
               BlockPos surfaceCandidate = new BlockPos(x, surfaceY, z);
               if (isSafeStandingPosition(world, surfaceCandidate)) {
                  return surfaceCandidate;
               }
            }
         }
      }
      return null;
   }

   /**
    * Accepts 1 to 26 inclusive, which lies below the searched band starting at 27.
    */
   static boolean isItachiDistrictSurfaceFallbackY(int surfaceY) {
      return surfaceY >= 1 && surfaceY < 27;
   }

}

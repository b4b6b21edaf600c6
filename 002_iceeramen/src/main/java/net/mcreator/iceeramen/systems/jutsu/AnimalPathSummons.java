/*
 * Runs the Animal Path summons. A cast checks eligibility, spends chakra, places and spawns an
 * AnimalSummonEntity, and records it in a per-owner Session. Three static maps tie this together:
 * owner UUIDs to a per-kind group, worlds to their groups for ticking, and body UUIDs back to
 * their session. Each server world tick maintains the sessions of that world's groups (leash
 * relocation, dog fusion) and charges upkeep, while tickBody drives each body's per-kind
 * targeting, movement and attacks. Forge event handlers end sessions on logout, dimension change,
 * death, world unload and server stop, and adjust damage and aggro around summons and chameleon
 * riders.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

import net.mcreator.iceeramen.entity.PainPathEntity;
import net.mcreator.iceeramen.systems.missions.ShinobiNpcFriendlyFireSystem;
import net.mcreator.iceeramen.systems.movement.ChakraWaterWalkSystem;
import net.mcreator.iceeramen.systems.progression.DojutsuStateSystem;
import net.mcreator.iceeramen.systems.progression.JutsuCastContext;
import net.mcreator.iceeramen.systems.progression.JutsuCombatService;
import net.mcreator.iceeramen.systems.progression.JutsuRequirement;
import net.mcreator.iceeramen.systems.progression.JutsuRequirementRegistry;
import net.mcreator.iceeramen.systems.progression.ShinobiBuildSystem;
import net.mcreator.iceeramen.systems.progression.ShinobiDamageFeedbackAttribution;
import net.mcreator.iceeramen.systems.progression.ShinobiUnlockService;
import net.minecraft.entity.Entity;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.MobEntity;
import net.minecraft.entity.passive.TameableEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.pathfinding.Path;
import net.minecraft.util.DamageSource;
import net.minecraft.util.SoundCategory;
import net.minecraft.util.SoundEvents;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.BlockRayTraceResult;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.RayTraceContext;
import net.minecraft.util.math.RayTraceResult;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.world.World;
import net.minecraft.world.server.ServerWorld;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.living.LivingSetAttackTargetEvent;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.world.WorldEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.server.FMLServerStoppingEvent;

@Mod.EventBusSubscriber(modid = "iceeramen")
public final class AnimalPathSummons {
   /**
    * Unlock id a summoner needs; baseEligible checks the same id written as a literal.
    */
   public static final String PATH_UNLOCK = "iceeramen:rinnegan_animal_path";
   /**
    * Owner UUID to that owner's live sessions by kind. forget drops an entry as soon as it holds
    * no session, so a present entry has at least one.
    */
   private static final Map<UUID, AnimalPathSummons.OwnerSummons> OWNERS = new HashMap<>();
   /**
    * World to its owner groups, keyed and stored by identity, so tickWorld finds the groups to
    * maintain without scanning OWNERS. Groups join when first created in cast and leave through
    * forget.
    */
   private static final Map<World, Set<AnimalPathSummons.OwnerSummons>> WORLDS = new IdentityHashMap<>();
   /**
    * Body entity UUID to its Session, so tickBody, lethal and canDamage can reach the session from
    * the entity alone. Entries are added by add and fuse and removed when bodies die, are
    * dismissed or are found removed.
    */
   private static final Map<UUID, AnimalPathSummons.Session> BODIES = new HashMap<>();

   private AnimalPathSummons() {
   }

   /**
    * Boss and story actors skip the unlock system and need only an active Rinnegan and the learned
    * technique. For others, the cached OwnerSummons answers when it belongs to this same entity in
    * its current world. Otherwise the base checks and the kind's unlock run directly, as before
    * the first cast, when no group exists yet.
    */
   public static boolean eligible(LivingEntity owner, AnimalKind kind) {
      if (kind != null && owner != null && owner.func_70089_S() && !owner.field_70128_L && !owner.func_175149_v()) {
         if (!RinneganCombatContext.isBoss(owner) && !RinneganStoryActors.isStoryActor(owner)) {
            AnimalPathSummons.OwnerSummons group = OWNERS.get(owner.func_110124_au());
            return group != null && group.owner == owner && group.world == owner.field_70170_p
               ? group.eligible(kind)
               : baseEligible(owner) && ShinobiUnlockService.hasUnlock(owner, kind.unlock());
         } else {
            return RinneganCast.rinnegan(owner) && RinneganCast.learned(owner, kind.id);
         }
      } else {
         return false;
      }
   }

   /**
    * Checks shared by all kinds: alive, not removed, not spectating, Rinnegan active, and both the
    * Rinnegan and Animal Path unlocks. Callers add the kind-specific unlock.
    */
   private static boolean baseEligible(LivingEntity owner) {
      return owner.func_70089_S()
         && !owner.field_70128_L
         && !owner.func_175149_v()
         && DojutsuStateSystem.isRinneganActive(owner)
         && ShinobiUnlockService.hasUnlock(owner, "iceeramen:rinnegan_unlock")
         && ShinobiUnlockService.hasUnlock(owner, "iceeramen:rinnegan_animal_path");
   }

   /**
    * Player entry point: wraps the cast context and runs the shared cast below.
    */
   public static boolean cast(JutsuCastContext context) {
      return cast(RinneganCast.player(context));
   }

   /**
    * NPC entry point for Pain path actors. canCastNpc must pass first, so a path does not recast
    * while its owner already has this kind out or is on cooldown.
    */
   public static boolean castNpc(PainPathEntity actor, AnimalKind kind) {
      return canCastNpc(actor, kind) && cast(RinneganCast.npc(actor, kind.id));
   }

   /**
    * Requires the actor's own cast gate, no suppression left from a recent dismissal, no live
    * session of this kind for the path's combat owner, and zero remaining cooldown for that owner.
    */
   public static boolean canCastNpc(PainPathEntity actor, AnimalKind kind) {
      return actor.canCast(kind.id)
         && !PainTechnique.suppressed(actor, kind.id)
         && session(RinneganCombatContext.owner(actor), kind) == null
         && RinneganCombatContext.remaining(RinneganCombatContext.owner(actor), kind.id) == 0;
   }

   /**
    * Story casts need an active story actor with no session of this kind before the shared cast
    * runs.
    */
   public static boolean castStory(LivingEntity actor, AnimalKind kind) {
      return RinneganStoryActors.active(actor) && storyFree(actor, kind) && cast(RinneganCast.story(actor, kind.id));
   }

   public static boolean storyFree(LivingEntity actor, AnimalKind kind) {
      return kind != null && session(actor, kind) == null;
   }

   /**
    * Shared cast path for players, Pain paths and story actors. Returns false without spending
    * chakra when the owner is ineligible, already has this kind out, or no spot is found. It
    * refunds the chakra taken when the world refuses the spawned body.
    */
   private static boolean cast(RinneganCast context) {
      // The owner is resolved from the actor, so eligibility, the one-per-kind rule and the
      // session belong to the combat owner, not to the casting path.
      LivingEntity owner = RinneganCombatContext.owner(context.actor());
      AnimalKind kind = AnimalKind.forId(context.getRequirement().getId());
      // One session per owner and kind: a second cast while one is alive fails before any chakra
      // is spent.
      if (!eligible(owner, kind) || session(owner, kind) != null) {
         return false;
      } else {
         // The body is built before placement so its bounding box can be tested at candidate
         // points. Story actors get their scaled health, others the kind's base health.
         AnimalSummonEntity body = new AnimalSummonEntity(AnimalEntities.SUMMON, owner.field_70170_p);
         body.initialize(
            owner, kind, owner.func_213303_ch(), 0, 1,
            RinneganStoryActors.isStoryActor(owner) ? RinneganStoryActors.summonHealth(owner, kind) : kind.health
         );
         boolean pathSummoned = context.actor() instanceof PainPathEntity;
         boolean npc = pathSummoned || RinneganStoryActors.isStoryActor(context.actor());
         // Players place through SummonGroundPlacement, using a fit test and a fallback to
         // placement in front of the owner. NPC casters place beside the casting actor through
         // npcPlacement. A null position aborts before chakra is spent.
         Vector3d position = !npc
            ? SummonGroundPlacement.resolve(owner, p -> SummonGroundPlacement.fits(body, p), () -> placement(owner, body, owner.func_213303_ch(), true))
            : npcPlacement(owner, body, context.actor());
         if (position == null) {
            return false;
         } else {
            AnimalPose.of(kind).sample("idle", 0.0);
            // Raw chakra is read before spending, so a failed spawn refunds exactly what
            // spendChakra took, whatever scaling it applied.
            double before = JutsuCombatService.getRawChakra(context.actor(), kind.id);
            if (!context.spendChakra(100.0)) {
               return false;
            } else {
               body.func_70107_b(position.field_72450_a, position.field_72448_b, position.field_72449_c);
               AnimalPathSummons.Session s = new AnimalPathSummons.Session(owner, kind, context.getSlot());
               s.pathSummoned = pathSummoned;
               // Path-cast summons start patrolling at their placement point and choose their next
               // patrol point 200 ticks later.
               if (pathSummoned) {
                  body.patrolDestination = position;
                  body.patrolOwnerPosition = owner.func_213303_ch();
                  body.nextPatrol = owner.field_70170_p.func_82737_E() + 200L;
               }

               // Creating the owner group also registers it in WORLDS for the owner's current
               // world so tickWorld ticks it. The group's world is fixed at this moment.
               AnimalPathSummons.OwnerSummons group = OWNERS.computeIfAbsent(owner.func_110124_au(), id -> {
                  AnimalPathSummons.OwnerSummons created = new AnimalPathSummons.OwnerSummons(owner);
                  WORLDS.computeIfAbsent(owner.field_70170_p, key -> Collections.newSetFromMap(new IdentityHashMap<>())).add(created);
                  return created;
               });
               // The session is registered before the spawn so add can map the body to it. changed
               // rebuilds the tick snapshot and drops the cached eligibility.
               group.put(kind, s);
               group.changed();
               // If the world rejects the entity, the session is unregistered and the chakra
               // difference since before the spend is refunded to the actor.
               if (!add(s, body, true)) {
                  forget(s);
                  RinneganCast.refund(
                     context.actor(), before - JutsuCombatService.getRawChakra(context.actor(), kind.id), kind.id
                  );
                  return false;
               } else {
                  return true;
               }
            }
         }
      }
   }

   /**
    * Maps the body to its session and lists it before spawning, and undoes both if the world
    * refuses the entity. castSeal plays the summon burst only for the first body of a cast, not
    * for dog split children.
    */
   private static boolean add(AnimalPathSummons.Session s, AnimalSummonEntity body, boolean castSeal) {
      BODIES.put(body.func_110124_au(), s);
      s.living.add(body);
      if (s.world.func_217376_c(body)) {
         if (castSeal) {
            AnimalSummonEffects.burst(body, true);
         }

         return true;
      } else {
         BODIES.remove(body.func_110124_au());
         s.living.remove(body);
         return false;
      }
   }

   /**
    * Returns the first body of the owner's session of this kind that is neither removed nor dying,
    * or null when there is no session or none is left standing.
    */
   public static AnimalSummonEntity livingSummon(LivingEntity owner, AnimalKind kind) {
      AnimalPathSummons.Session s = session(owner, kind);
      if (s == null) {
         return null;
      } else {
         for (AnimalSummonEntity body : s.living) {
            if (!body.field_70128_L && !body.dying()) {
               return body;
            }
         }

         return null;
      }
   }

   /**
    * The owner may ride by UUID. A Pain path may ride only in the ANIMAL role, when the mount's
    * owner is the path itself (if it is a Pain boss) or the path's owner. On the server it also
    * needs PainTechnique active; the client accepts without that check.
    */
   public static boolean authorizedRider(AnimalSummonEntity mount, Entity rider) {
      if (rider != null && !mount.field_70128_L && !mount.dying()) {
         if (rider.func_110124_au().equals(mount.ownerUuid())) {
            return true;
         } else if (!(rider instanceof PainPathEntity)) {
            return false;
         } else {
            PainPathEntity path = (PainPathEntity)rider;
            return path.role() == PainRules.Role.ANIMAL
               && mount.ownerUuid().equals(path.isPainBoss() ? path.func_110124_au() : path.getOwnerUUID())
               && (mount.field_70170_p.field_72995_K || PainTechnique.active(path));
         }
      } else {
         return false;
      }
   }

   /**
    * Looks up the owner's group by UUID. The group is an EnumMap, so a missing kind gives null, as
    * does a missing owner.
    */
   static AnimalPathSummons.Session session(Entity owner, AnimalKind kind) {
      Map<AnimalKind, AnimalPathSummons.Session> sessions = OWNERS.get(owner.func_110124_au());
      return sessions == null ? null : sessions.get(kind);
   }

   static AnimalPathSummons.Session session(AnimalSummonEntity body) {
      return BODIES.get(body.func_110124_au());
   }

   /**
    * Recasting an active kind dismisses it: the kind is marked suppressed for the owner, and the
    * session ends as manual, which shortens the cooldown by the summons' remaining health share.
    * Returns false when the id is not an animal kind or nothing is out.
    */
   public static boolean dismissRecast(LivingEntity owner, String id) {
      AnimalKind kind = AnimalKind.forId(id);
      AnimalPathSummons.Session s = kind == null ? null : session(owner, kind);
      if (s == null) {
         return false;
      } else {
         PainTechnique.suppress(owner, id);
         end(s, true);
         return true;
      }
   }

   /**
    * Server side only. The sessions are copied first because end calls forget, which removes them
    * from this very map. These ends are non-manual and keep the full cooldown.
    */
   public static void ownerCleanup(Entity owner) {
      if (owner != null && !owner.field_70170_p.field_72995_K) {
         Map<AnimalKind, AnimalPathSummons.Session> sessions = OWNERS.get(owner.func_110124_au());
         if (sessions != null) {
            for (AnimalPathSummons.Session s : new ArrayList<>(sessions.values())) {
               end(s, false);
            }
         }
      }
   }

   /**
    * Removes one session from its owner group and refreshes the group's snapshot. An emptied group
    * is removed from OWNERS and from its world's set in WORLDS, and an emptied world set is
    * dropped as well.
    */
   private static void forget(AnimalPathSummons.Session s) {
      AnimalPathSummons.OwnerSummons map = OWNERS.get(s.owner.func_110124_au());
      if (map != null) {
         map.remove(s.kind);
         map.changed();
         if (map.isEmpty()) {
            OWNERS.remove(s.owner.func_110124_au());
            Set<AnimalPathSummons.OwnerSummons> owners = WORLDS.get(map.world);
            if (owners != null) {
               owners.remove(map);
               if (owners.isEmpty()) {
                  WORLDS.remove(map.world);
               }
            }
         }
      }
   }

   /**
    * Idempotent through ended, because lethal, maintain, tickBody and the cleanup handlers can all
    * reach it for the same session.
    */
   private static void end(AnimalPathSummons.Session s, boolean manual) {
      if (!s.ended) {
         s.ended = true;
         PainTechnique.sharedSummonEnded(s.owner, s.kind.id);
         double hp = 0.0;
         // An unfused dog measures remaining health against a fixed 700, since its split bodies
         // vary in number. Other kinds and the fused dog sum the current bodies' max health. Dying
         // or removed bodies add no health but still count toward max.
         double max = s.kind == AnimalKind.DOG && !s.fused ? 700.0 : 0.0;

         for (AnimalSummonEntity b : s.living) {
            if (!b.dying() && !b.field_70128_L) {
               hp += b.func_110143_aJ();
            }

            if (s.kind != AnimalKind.DOG || s.fused) {
               max += b.func_110138_aP();
            }
         }

         JutsuRequirement requirement = JutsuRequirementRegistry.get(s.kind.id);
         int modified = ShinobiBuildSystem.scaleCooldownTicks(s.owner, requirement, s.kind.cooldown);
         // A manual dismissal cuts the cooldown by the health left. With a scaled cooldown of 400
         // ticks and AnimalRules.fraction giving 0.25, the cooldown is ceil(400 × 0.75) = 300. Any
         // other end keeps the full scaled cooldown.
         int cooldown = (int)Math.ceil((double)modified * (manual ? 1.0 - AnimalRules.fraction(hp, max) : 1.0));
         RinneganCombatContext.fixedCooldown(s.owner, s.slot, requirement, cooldown);

         // Iterates a copy, so the loop does not depend on whether dismiss touches the living
         // list.
         for (AnimalSummonEntity b : new ArrayList<>(s.living)) {
            b.dismiss();
            BODIES.remove(b.func_110124_au());
         }

         s.living.clear();

         // Eggs dropped by a bird are removed together with the session.
         for (AnimalEggEntity e : new ArrayList<>(s.eggs)) {
            e.func_70106_y();
         }

         s.eggs.clear();
         // Unregistering comes last, after bodies and eggs are gone and the cooldown is set.
         forget(s);
      }
   }

   /**
    * Runs in the END phase of each server world tick. Groups are copied because ending a session
    * can remove its group from the set. Each group iterates its snapshot, which changed replaces
    * instead of editing, so sessions ended mid-loop stay in the list and are skipped through their
    * ended flag.
    */
   @SubscribeEvent
   public static void tickWorld(TickEvent.WorldTickEvent event) {
      if (event.phase == TickEvent.Phase.END && !event.world.field_72995_K) {
         Set<AnimalPathSummons.OwnerSummons> owners = WORLDS.get(event.world);
         if (owners == null) {
            // Panda guards expire on each tick whether or not the world has summon groups.
            AnimalPandaGuard.expire(event.world);
         } else {
            long now = event.world.func_82737_E();

            for (AnimalPathSummons.OwnerSummons group : new ArrayList<>(owners)) {
               for (AnimalPathSummons.Session s : group.snapshot) {
                  maintain(s, now);
               }

               payUpkeep(group, now);
            }

            AnimalPandaGuard.expire(event.world);
         }
      }
   }

   /**
    * Ends the session when the owner has left the session's world or lost eligibility. Otherwise
    * it prunes removed bodies, ends the session if none remain, teleports unmounted bodies beyond
    * the leash to a new point, and drives the dog's timed fusion.
    */
   private static void maintain(AnimalPathSummons.Session s, long now) {
      if (!s.ended) {
         if (s.owner.field_70170_p == s.world && eligible(s.owner, s.kind)) {
            Iterator<AnimalSummonEntity> it = s.living.iterator();

            // Removed bodies are dropped from both the living list and BODIES.
            while (it.hasNext()) {
               AnimalSummonEntity body = it.next();
               if (body.field_70128_L) {
                  BODIES.remove(body.func_110124_au());
                  it.remove();
               }
            }

            if (s.living.isEmpty()) {
               end(s, false);
            } else {
               for (AnimalSummonEntity body : s.living) {
                  // The leash is compared squared, so a leash of 32 triggers relocation beyond a
                  // squared distance of 1024. relocationWork gates the attempts; its success and
                  // failed calls set when the next try is allowed.
                  if (!body.mounted() && body.func_70068_e(s.owner) > s.kind.leash * s.kind.leash && body.relocationWork.ready(now)) {
                     // Path-cast bodies jump to ground near their current patrol point. Others are
                     // placed around the owner along the owner's facing, and dogs also avoid
                     // overlapping their own siblings.
                     Vector3d point = s.pathSummoned
                        ? patrolGround(s.owner, body, patrolPoint(s.owner.func_213303_ch(), s.kind, body.func_110124_au(), now / 200L))
                        : placement(
                           s.owner, body, s.owner.func_213303_ch(), false, s.kind == AnimalKind.DOG ? s.living : Collections.emptyList(), s.owner.field_70177_z
                        );
                     if (point != null) {
                        body.func_70107_b(point.field_72450_a, point.field_72448_b, point.field_72449_c);
                        // Clearing motion and the navigator path after the teleport stops the old
                        // route from pulling the body back.
                        body.func_213317_d(Vector3d.field_186680_a);
                        body.func_70661_as().func_75499_g();
                        body.pathWork.reset();
                        body.relocationWork.success(now, 10);
                     } else {
                        body.relocationWork.failed(now, 10, 40);
                     }
                  }
               }

               // Once fusionAt passes, the dogs gather at a reunion point fixed from the first
               // living body. They fuse when all are within 3 blocks (9 squared) of it, or 100
               // ticks after fusionAt regardless. fusionWork is marked failed before fuse, so a
               // placement failure waits before the next try.
               if (s.kind == AnimalKind.DOG && !s.fused && s.fusionAt >= 0L && now >= s.fusionAt) {
                  if (s.reunion == null) {
                     s.reunion = s.living.get(0).func_213303_ch();
                  }

                  boolean together = s.living.stream().allMatch(b -> b.func_213303_ch().func_72436_e(s.reunion) <= 9.0);
                  if ((together || now >= s.fusionAt + 100L) && s.fusionWork.ready(now)) {
                     s.fusionWork.failed(now, 10, 40);
                     fuse(s);
                  }
               }
            }
         } else {
            end(s, false);
         }
      }
   }

   /**
    * Charges one combined upkeep for the owner's sessions not yet charged this tick: three
    * sessions cost 0.6 in one call keyed to the first kind. If that fails, each session tries its
    * own 0.2 and ends only if that charge also fails, so sessions earlier in the snapshot are kept
    * first when chakra runs short.
    */
   private static void payUpkeep(AnimalPathSummons.OwnerSummons group, long now) {
      int count = 0;
      AnimalPathSummons.Session first = null;

      for (AnimalPathSummons.Session s : group.snapshot) {
         if (!s.ended && now > s.lastUpkeep) {
            count++;
            if (first == null) {
               first = s;
            }
         }
      }

      if (first != null) {
         boolean paid = RinneganCombatContext.upkeep(group.owner, 0.2 * count, first.kind.id);

         for (AnimalPathSummons.Session s : group.snapshot) {
            if (!s.ended && now > s.lastUpkeep) {
               // lastUpkeep advances whether or not payment succeeds, so a session is charged at
               // most once per game tick.
               s.lastUpkeep = now;
               if (!paid && !RinneganCombatContext.upkeep(group.owner, 0.2, s.kind.id)) {
                  end(s, false);
               }
            }
         }
      }
   }

   @SubscribeEvent
   public static void logout(PlayerEvent.PlayerLoggedOutEvent e) {
      ownerCleanup(e.getPlayer());
   }

   @SubscribeEvent
   public static void dimension(PlayerEvent.PlayerChangedDimensionEvent e) {
      ownerCleanup(e.getPlayer());
   }

   /**
    * Runs for each dying living entity; ownerCleanup does nothing unless the entity owns sessions.
    */
   @SubscribeEvent
   public static void death(LivingDeathEvent e) {
      ownerCleanup(e.getEntityLiving());
   }

   /**
    * Ends only sessions whose world is the unloading one. Sessions are found by scanning OWNERS
    * because groups are keyed by owner UUID, not by world.
    */
   @SubscribeEvent
   public static void unload(WorldEvent.Unload e) {
      for (Map<AnimalKind, AnimalPathSummons.Session> map : new ArrayList<>(OWNERS.values())) {
         for (AnimalPathSummons.Session s : new ArrayList<>(map.values())) {
            if (s.world == e.getWorld()) {
               end(s, false);
            }
         }
      }

      if (e.getWorld() instanceof World) {
         AnimalPandaGuard.clearWorld((World)e.getWorld());
      }
   }

   /**
    * Ends each session, which also empties OWNERS through forget, then clears the other maps and
    * the panda guards so no entry outlives the server.
    */
   @SubscribeEvent
   public static void stop(FMLServerStoppingEvent e) {
      for (Map<AnimalKind, AnimalPathSummons.Session> map : new ArrayList<>(OWNERS.values())) {
         for (AnimalPathSummons.Session s : new ArrayList<>(map.values())) {
            end(s, false);
         }
      }

      BODIES.clear();
      WORLDS.clear();
      AnimalPandaGuard.clear();
   }

   /**
    * LOWEST priority, so the kind's reduction multiplier scales the amount after other handlers
    * have set it.
    */
   @SubscribeEvent(priority = EventPriority.LOWEST)
   public static void reduction(LivingHurtEvent e) {
      if (e.getEntityLiving() instanceof AnimalSummonEntity) {
         AnimalSummonEntity body = (AnimalSummonEntity)e.getEntityLiving();
         e.setAmount((float)(e.getAmount() * RinneganSummonScaling.incomingMultiplier(body, body.kind().reduction)));
      }
   }

   /**
    * Real server-side damage to a summon, or to an entity riding one, breaks its cloak and
    * restarts the stillness timer, so a chameleon must stand still again before it re-cloaks.
    */
   @SubscribeEvent(priority = EventPriority.LOWEST)
   public static void damaged(LivingDamageEvent e) {
      if (!(e.getAmount() <= 0.0F) && !e.getEntityLiving().field_70170_p.field_72995_K) {
         Entity entity = e.getEntityLiving();
         if (entity instanceof AnimalSummonEntity) {
            reveal((AnimalSummonEntity)entity);
         }

         Entity mount = entity.func_184187_bx();
         if (mount instanceof AnimalSummonEntity) {
            reveal((AnimalSummonEntity)mount);
         }
      }
   }

   /**
    * Both timestamps feed AnimalRules.cloakReady in chameleon, so setting them to now delays
    * re-cloaking from this tick.
    */
   static void reveal(AnimalSummonEntity body) {
      body.stillSince = body.field_70170_p.func_82737_E();
      body.field_110153_bc = body.stillSince;
      body.cloak(false);
   }

   /**
    * HIGHEST priority: a player riding any summon cannot melee; mounted attacks come from the
    * mount's own actions.
    */
   @SubscribeEvent(priority = EventPriority.HIGHEST)
   public static void mountedMelee(AttackEntityEvent e) {
      if (e.getPlayer().func_184187_bx() instanceof AnimalSummonEntity) {
         e.setCanceled(true);
      }
   }

   /**
    * Called when a body takes fatal damage. A body with a session leaves it before die, so it no
    * longer counts as living. An unfused dog of generation 0 or 1 splits into two children one
    * generation deeper, and generation 2 deaths count in lostSmall. One dog can therefore become
    * two, then up to four.
    */
   static void lethal(AnimalSummonEntity body) {
      AnimalPathSummons.Session s = session(body);
      if (s != null && !body.dying()) {
         s.living.remove(body);
         BODIES.remove(body.func_110124_au());
         body.die();
         if (s.kind == AnimalKind.DOG && !s.fused) {
            if (body.generation() < 2) {
               // Each split recomputes the fusion deadline from the current deadline and the
               // current time.
               s.fusionAt = AnimalRules.fusionDeadline(s.fusionAt, s.world.func_82737_E());

               for (int i = 0; i < 2; i++) {
                  AnimalSummonEntity child = new AnimalSummonEntity(AnimalEntities.SUMMON, s.world);
                  child.initialize(
                     s.owner, AnimalKind.DOG, body.func_213303_ch(), body.generation() + 1, 1,
                     AnimalRules.childHealth(body.generation(), s.fused) * RinneganStoryActors.summonHealthScaleFor(s.owner)
                  );
                  // The children go to the dead body's sides: yaw + 90 for the first and yaw + 270
                  // for the second.
                  double splitYaw = body.field_70177_z + 90.0F + i * 180.0F;
                  // Children try placement around the dead body first, then around the owner. A
                  // child with no point at either is not spawned.
                  Vector3d point = placement(s.owner, child, body.func_213303_ch(), false, s.living, splitYaw);
                  if (point == null) {
                     point = placement(s.owner, child, s.owner.func_213303_ch(), false, s.living, splitYaw);
                  }

                  if (point != null) {
                     child.func_70107_b(point.field_72450_a, point.field_72448_b, point.field_72449_c);
                     add(s, child, false);
                  }
               }
            } else {
               s.lostSmall++;
            }
         }

         // Losing the last body ends the session with the full cooldown.
         if (s.living.isEmpty()) {
            end(s, false);
         }
      } else {
         // Bodies without a session, or already dying, just play their death.
         body.die();
      }
   }

   /**
    * Builds the fused dog at the reunion point, with heads from the surviving count and health
    * from lostSmall, and falls back to placement around the owner. Only after the world accepts it
    * are the small dogs dismissed and the session switched to the single fused body. On failure
    * the small dogs stay and maintain retries later.
    */
   private static void fuse(AnimalPathSummons.Session s) {
      if (!s.fused && !s.living.isEmpty()) {
         AnimalSummonEntity fused = new AnimalSummonEntity(AnimalEntities.SUMMON, s.world);
         fused.initialize(
            s.owner, AnimalKind.DOG, s.reunion, 0, AnimalRules.fusedHeads(s.living.size()),
            AnimalRules.fusedHealth(s.lostSmall) * RinneganStoryActors.summonHealthScaleFor(s.owner)
         );
         Vector3d point = placement(s.owner, fused, s.reunion, false);
         if (point == null) {
            point = placement(s.owner, fused, s.owner.func_213303_ch(), false);
         }

         if (point != null) {
            fused.func_70107_b(point.field_72450_a, point.field_72448_b, point.field_72449_c);
            if (s.world.func_217376_c(fused)) {
               for (AnimalSummonEntity b : new ArrayList<>(s.living)) {
                  b.dismiss();
                  BODIES.remove(b.func_110124_au());
               }

               s.living.clear();
               s.living.add(fused);
               BODIES.put(fused.func_110124_au(), s);
               s.fused = true;
            }
         }
      }
   }

   /**
    * A body can be hurt only while its session is live, never by damage whose true source is its
    * owner, and by living sources only where YamatoWoodClonePassiveSystem allows hostile impact on
    * the body. Sources with no living true attacker pass once the owner check clears.
    */
   static boolean canDamage(AnimalSummonEntity body, DamageSource source) {
      AnimalPathSummons.Session s = session(body);
      return source != null
         && s != null
         && !s.ended
         && source.func_76346_g() != s.owner
         && (!(source.func_76346_g() instanceof LivingEntity)
            || YamatoWoodClonePassiveSystem.isLegalHostileImpact(source.func_76346_g(), body));
   }

   public static boolean isSummonEnemy(LivingEntity owner, LivingEntity target) {
      return enemy(owner, target);
   }

   /**
    * Decides whether the owner's summons may attack target. Other summon types resolve to their
    * owner and are off limits when that owner is the summoner or hostile impact between the owners
    * is not allowed. Boss owners defer to the encounter's enemy rule, and the owner's tamed pets
    * are excluded. Animal summons and the King of Hell are checked against their own owners.
    * Remaining targets go to the general combat check.
    */
   static boolean enemy(LivingEntity owner, LivingEntity target) {
      if (owner != null && target != null) {
         LivingEntity summonOwner = null;
         if (target instanceof WoodGolemEntity) {
            summonOwner = ((WoodGolemEntity)target).getOwner();
         }

         if (target instanceof DragonSageEntity) {
            summonOwner = ((DragonSageEntity)target).getOwner();
         }

         if (target instanceof GamabuntaEntity) {
            summonOwner = ((GamabuntaEntity)target).getOwner();
         }

         if (target instanceof GamakichiEntity) {
            summonOwner = ((GamakichiEntity)target).getOwner();
         }

         if (target instanceof MandaEntity) {
            summonOwner = ((MandaEntity)target).getOwner();
         }

         if (target instanceof ExplosionC2DragonEntity) {
            summonOwner = ((ExplosionC2DragonEntity)target).getOwner();
         }

         if (summonOwner != null && (summonOwner == owner || !YamatoWoodClonePassiveSystem.isLegalHostileImpact(owner, summonOwner))) {
            return false;
         } else if (RinneganCombatContext.isBoss(owner) && !PainBossEncounter.enemy((PainPathEntity)owner, target)) {
            return false;
         } else if (target instanceof TameableEntity && owner.func_110124_au().equals(((TameableEntity)target).func_184753_b())) {
            return false;
         } else {
            if (target instanceof AnimalSummonEntity) {
               AnimalSummonEntity b = (AnimalSummonEntity)target;
               if (b.dying() || owner.func_110124_au().equals(b.ownerUuid())) {
                  return false;
               }

               // The summon's owner is looked up by entity id in the summon's world; when it is
               // not loaded, only the general target check applies.
               Entity other = b.field_70170_p.func_73045_a(b.ownerId());
               if (other instanceof LivingEntity && !YamatoWoodClonePassiveSystem.isLegalHostileImpact(owner, (LivingEntity)other)) {
                  return false;
               }
            }

            if (target instanceof KingOfHellEntity) {
               KingOfHellEntity king = (KingOfHellEntity)target;
               // The King of Hell is also spared while materializing or dismissing, or when this
               // owner summoned it.
               if (king.ownerId() == owner.func_145782_y()
                  || king.phase() == KingOfHellLifecycle.Phase.MATERIALIZING
                  || king.phase() == KingOfHellLifecycle.Phase.DISMISSING) {
                  return false;
               }

               Entity other = king.field_70170_p.func_73045_a(king.ownerId());
               if (other instanceof LivingEntity && !YamatoWoodClonePassiveSystem.isLegalHostileImpact(owner, (LivingEntity)other)) {
                  return false;
               }
            }

            return RinneganJutsuEntities.isCombatValidTarget(owner, target);
         }
      } else {
         return false;
      }
   }

   static boolean visible(AnimalSummonEntity body, LivingEntity target) {
      return body.canSeeTarget(target);
   }

   /**
    * Keeps or replaces a body's pursuit target. The current target is dropped at once if it is no
    * longer a valid pursuit or is invisible. Otherwise scanning is throttled to every 4 ticks for
    * dogs and 10 for other kinds. A target out of sight for more than 20 ticks is dropped, and
    * with none left the nearest visible valid enemy inside the owner's box grown by the leash is
    * chosen.
    */
   private static LivingEntity target(AnimalPathSummons.Session s, AnimalSummonEntity body) {
      long now = s.world.func_82737_E();
      LivingEntity current = body.pursuitTarget;
      if (!validPursuit(s, current) || current.func_82150_aj()) {
         current = null;
      }

      // Losing the target resets navigation and forces a rescan on this same tick.
      if (current != body.pursuitTarget) {
         rememberTarget(body, null, now);
         body.nextTargetScan = now;
      }

      if (now < body.nextTargetScan) {
         return current;
      } else {
         body.nextTargetScan = now + (s.kind == AnimalKind.DOG ? 4 : 10);
         if (current != null) {
            if (visible(body, current)) {
               body.targetLastSeen = now;
               body.lastSeenTargetPosition = current.func_213303_ch();
            } else if (now - body.targetLastSeen > 20L) {
               current = null;
            }
         }

         if (current != body.pursuitTarget) {
            rememberTarget(body, null, now);
         }

         if (current != null) {
            return current;
         } else {
            LivingEntity nearest = nearestAutomaticTarget(
               s.world,
               s.owner.func_174813_aQ().func_186662_g(s.kind.leash),
               body.func_213303_ch(),
               candidate -> validPursuit(s, candidate),
               candidate -> visible(body, candidate)
            );
            return rememberTarget(body, nearest, now);
         }
      }
   }

   /**
    * HIGHEST priority, so an attack on an owner riding a chameleon is cancelled before other
    * handlers act. A mob attacker is first turned toward the mount.
    */
   @SubscribeEvent(priority = EventPriority.HIGHEST)
   public static void protectChameleonRider(LivingAttackEvent e) {
      if (AnimalSummonEntity.isOwnerRiding(e.getEntityLiving(), AnimalKind.CHAMELEON)) {
         if (e.getSource().func_76346_g() instanceof MobEntity) {
            redirectChameleonAggro((MobEntity)e.getSource().func_76346_g(), e.getEntityLiving());
         }

         e.setCanceled(true);
      }
   }

   /**
    * LOWEST priority, so the redirect sees the target left by other handlers. A mob that picks an
    * owner riding a chameleon switches to the mount when it can.
    */
   @SubscribeEvent(priority = EventPriority.LOWEST)
   public static void targetChameleonMount(LivingSetAttackTargetEvent e) {
      if (e.getEntityLiving() instanceof MobEntity) {
         redirectChameleonAggro((MobEntity)e.getEntityLiving(), e.getTarget());
      }
   }

   /**
    * Switches only when the mob's current target is the rider, the rider is the owner on a
    * chameleon, and the mount is uncloaked and can take that mob's damage. Against a cloaked mount
    * the mob keeps the rider, whose incoming attacks are cancelled anyway.
    */
   private static void redirectChameleonAggro(MobEntity attacker, LivingEntity rider) {
      if (!attacker.field_70170_p.field_72995_K && rider != null && attacker.func_70638_az() == rider && AnimalSummonEntity.isOwnerRiding(rider, AnimalKind.CHAMELEON)) {
         AnimalSummonEntity mount = (AnimalSummonEntity)rider.func_184187_bx();
         if (!mount.cloaked() && canDamage(mount, DamageSource.func_76358_a(attacker))) {
            attacker.func_70624_b(mount);
         }
      }
   }

   /**
    * Damage that gets past the attack event is zeroed and cancelled at the hurt stage as well.
    */
   @SubscribeEvent(priority = EventPriority.HIGHEST)
   public static void protectChameleonRiderHurt(LivingHurtEvent e) {
      if (AnimalSummonEntity.isOwnerRiding(e.getEntityLiving(), AnimalKind.CHAMELEON)) {
         e.setAmount(0.0F);
         e.setCanceled(true);
      }
   }

   /**
    * Last layer of rider protection: the damage stage is zeroed and cancelled too.
    */
   @SubscribeEvent(priority = EventPriority.HIGHEST)
   public static void protectChameleonRiderDamage(LivingDamageEvent e) {
      if (AnimalSummonEntity.isOwnerRiding(e.getEntityLiving(), AnimalKind.CHAMELEON)) {
         e.setAmount(0.0F);
         e.setCanceled(true);
      }
   }

   /**
    * Sorts eligible candidates by distance to the position and returns the first that passes the
    * visibility test, so the costlier visibility check runs only until one passes. Null when none
    * do.
    */
   static LivingEntity nearestAutomaticTarget(World world, AxisAlignedBB bounds, Vector3d position, Predicate<LivingEntity> eligible, Predicate<LivingEntity> visible) {
      List<LivingEntity> candidates = MultipartCombatTargets.livingEntities(world, bounds, eligible);
      candidates.sort(
         Comparator.comparingDouble(
            candidate -> MultipartCombatTargets.targetDistanceSquared(candidate, position)
         )
      );

      for (LivingEntity candidate : candidates) {
         if (visible.test(candidate)) {
            return candidate;
         }
      }

      return null;
   }

   /**
    * A valid pursuit is alive, in the session's world, an enemy of the owner, and within the
    * kind's leash of the owner (compared squared), so bodies do not chase past their leash.
    */
   private static boolean validPursuit(AnimalPathSummons.Session s, LivingEntity target) {
      return target == null
         ? false
         : target.func_70089_S() && target.field_70170_p == s.world && enemy(s.owner, target) && target.func_70068_e(s.owner) <= s.kind.leash * s.kind.leash;
   }

   /**
    * On a target change it clears navigation, path and approach state and the dog's lunge, and
    * restarts the dog bite cycle. The last-seen position and time are refreshed even when the
    * target is unchanged.
    */
   private static LivingEntity rememberTarget(AnimalSummonEntity body, LivingEntity target, long now) {
      if (body.pursuitTarget != target) {
         body.func_70661_as().func_75499_g();
         body.pathWork.reset();
         body.dogApproachWork.reset();
         body.dogDirectApproach = false;
         body.dogLungeUntil = 0L;
         if (body.kind() == AnimalKind.DOG) {
            body.attackCycle = 0;
         }

         body.pathDestination = null;
      }

      body.pursuitTarget = target;
      body.lastSeenTargetPosition = target == null ? null : target.func_213303_ch();
      body.targetLastSeen = now;
      return target;
   }

   /**
    * Damage is dealt as the owner through ShinobiDamageFeedbackAttribution, with the kind's
    * elemental type and the body's attack scaling. Hurt immunity is zeroed first so multi-head
    * bites and tail pulses in quick succession all land, and it is restored if the attack is
    * refused. A hit mob that may retaliate against the attacking body takes it as revenge and
    * attack target.
    */
   static void hit(AnimalPathSummons.Session s, AnimalSummonEntity attacker, LivingEntity target, float amount) {
      if (s != null && !s.ended && enemy(s.owner, target)) {
         int immunity = target.field_70172_ad;
         target.field_70172_ad = 0;
         if (!ShinobiDamageFeedbackAttribution.attack(
            s.owner, target, ElementalJutsuDamage.forRequirement(s.kind.id, s.owner), RinneganSummonScaling.scaleAttack(attacker, amount)
         )) {
            target.field_70172_ad = immunity;
         } else if (target instanceof MobEntity && isRetaliationTarget((MobEntity)target, attacker)) {
            MobEntity mob = (MobEntity)target;
            mob.func_70604_c(attacker);
            if (mob.func_70638_az() != attacker) {
               mob.func_70624_b(attacker);
            }
         }
      }
   }

   /**
    * Decides whether a mob may fight back against target. Pain path targets must be alive, in the
    * mob's world, visible, not materializing and not blocked by NPC friendly-fire rules. Other
    * targets may be approved by OuterPathJutsu. Animal summons otherwise need a live server-side
    * mob in the same world and a body that is neither dying nor cloaked and can take that mob's
    * damage.
    */
   public static boolean isRetaliationTarget(MobEntity mob, LivingEntity target) {
      if (mob == null || !(target instanceof PainPathEntity)) {
         if (mob != null && OuterPathJutsu.retaliation(mob, target)) {
            return true;
         } else if (!(target instanceof AnimalSummonEntity) || mob == null || !mob.func_70089_S() || mob.field_70128_L || mob.field_70170_p != target.field_70170_p || mob.field_70170_p.field_72995_K) {
            return false;
         } else {
            AnimalSummonEntity body = (AnimalSummonEntity)target;
            return !body.dying() && !body.cloaked() && canDamage(body, DamageSource.func_76358_a(mob));
         }
      } else {
         return target.func_70089_S()
            && !target.field_70128_L
            && target.field_70170_p == mob.field_70170_p
            && !target.func_82150_aj()
            && !((PainPathEntity)target).materializing()
            && !ShinobiNpcFriendlyFireSystem.shouldBlockNpcInteraction(mob, target);
      }
   }

   /**
    * Resolves the attacking body from the source: the summon itself, or the bird that laid an egg.
    * Inside a sphere effect scope, enemies in the cube around the center are hit when a part's
    * bounds meet the sphere, the area is not suppressed for them, and line of effect reaches their
    * aim point. The sound and visual burst play even when nothing is hit.
    */
   static void explosion(AnimalPathSummons.Session s, Entity source, Vector3d center, double radius, float damage) {
      if (s != null && !s.ended) {
         AnimalSummonEntity attacker = source instanceof AnimalSummonEntity
            ? (AnimalSummonEntity)source
            : (source instanceof AnimalEggEntity ? ((AnimalEggEntity)source).summoningBird() : null);

         // try-with-resources closes the effect scope even if a hit throws.
         try (JutsuEffectContext.Scope ignored = JutsuEffectContext.enterSphere(s.world, s.kind.id, source, center, radius)) {
            for (LivingEntity t : MultipartCombatTargets.livingEntities(
               s.world, new AxisAlignedBB(center, center).func_186662_g(radius), t -> enemy(s.owner, t)
            )) {
               if (MultipartCombatTargets.anyBounds(t, b -> JutsuEffectContext.sphereIntersects(center, radius, b))
                  && !JutsuEffectContext.isCurrentAreaSuppressed(t)
                  && RinneganJutsuEntities.hasLineOfEffect(s.world, source, center, MultipartCombatTargets.aimPoint(t, center, 0.5))) {
                  hit(s, attacker, t, damage);
               }
            }
         }

         s.world
            .func_184148_a(
               null,
               center.field_72450_a,
               center.field_72448_b,
               center.field_72449_c,
               SoundEvents.field_187539_bB,
               SoundCategory.PLAYERS,
               1.0F,
               0.85F
            );
         JutsuVisualBurstNetwork.send(s.world, 45, center, new Vector3d(0.0, 1.0, 0.0), (float)radius, 0, s.world.field_73012_v.nextInt(), 96.0);
      }
   }

   /**
    * Impact for the rhino rush and the bird dive: an explosion of radius 10 times the kind's
    * impact scale and 20 damage, a shockwave, and a camera shake 24 times the scale wide, seeded
    * from the body id and the game time.
    */
   private static void impact(AnimalPathSummons.Session s, AnimalSummonEntity body, Vector3d point) {
      float scale = AnimalRules.impactScale(body.kind());
      explosion(s, body, point, 10.0F * scale, 20.0F);
      body.shockwave(point);
      JutsuCameraShake.send(s.world, point, 24.0F * scale, 1.5F, 20, body.func_145782_y() ^ (int)s.world.func_82737_E());
   }

   /**
    * Per-tick AI entry for a summon body. Dying bodies wait for the death clip, or 12 ticks
    * without one, and are then removed. A body whose session is gone is dismissed, and an owner
    * who left the world or lost eligibility ends the session. A materializing body is held still
    * for its first 20 ticks.
    */
   static void tickBody(AnimalSummonEntity body) {
      if (body.dying()) {
         int duration = AnimalPose.of(body.kind()).clips().contains("death") ? body.actionDuration() : 12;
         if (body.actionAge() >= duration) {
            body.func_70106_y();
         }
      } else {
         AnimalPathSummons.Session s = session(body);
         if (s != null && !s.ended) {
            if (s.owner.field_70170_p == s.world && eligible(s.owner, s.kind)) {
               if (body.materializing()) {
                  body.func_213317_d(Vector3d.field_186680_a);
                  if (body.age() < 20L) {
                     return;
                  }

                  body.finishSummoning();
               }

               long now = s.world.func_82737_E();
               // Rider input older than 5 ticks is cleared, so a mount stops when input stops
               // arriving.
               if (body.inputTick < now - 5L) {
                  body.toggle = body.jump = body.right = body.left = false;
                  body.forwardInput = body.strafeInput = 0.0F;
               }

               // A true result means MountedSummonControl handled this tick, and the per-kind
               // logic is skipped.
               if (MountedSummonControl.tick(body)) {
                  return;
               } else {
                  switch (s.kind) {
                     case PANDA:
                        if (body.actionAge() >= body.actionDuration()) {
                           body.action("idle");
                        }

                        // The panda does not move on its own: horizontal motion is zeroed and only
                        // vertical motion is kept.
                        body.integrate(new Vector3d(0.0, body.func_213322_ci().field_72448_b, 0.0));
                        break;
                     case DOG:
                        dog(s, body);
                        break;
                     case CHAMELEON:
                        chameleon(s, body);
                        break;
                     case RHINO:
                        rhino(s, body);
                        break;
                     case BIRD:
                        bird(s, body);
                  }

                  // Previous button states let the bird and the chameleon act on fresh presses
                  // rather than on held buttons.
                  body.wasRight = body.right;
                  body.wasJump = body.jump;
                  body.wasToggle = body.toggle;
               }
            } else {
               end(s, false);
            }
         } else {
            body.dismiss();
         }
      }
   }

   /**
    * Turns an NPC rider's goal into mount inputs, as if a player were steering. The destination is
    * clamped to 28 blocks (784 squared) from the rider's combat anchor and to 25 blocks above it,
    * so a point 40 blocks east becomes one 28 blocks east.
    */
   public static void npcInput(AnimalSummonEntity mount, PainPathEntity rider, Vector3d destination, LivingEntity target) {
      if (mount.func_184179_bs() == rider && authorizedRider(mount, rider)) {
         Vector3d offset = destination.func_178788_d(RinneganCombatContext.of(rider).anchor.func_213303_ch());
         if (offset.func_189985_c() > 784.0) {
            destination = RinneganCombatContext.of(rider).anchor.func_213303_ch().func_178787_e(offset.func_72432_b().func_186678_a(28.0));
         }

         destination = new Vector3d(
            destination.field_72450_a,
            Math.min(destination.field_72448_b, RinneganCombatContext.of(rider).anchor.func_226278_cu_() + 25.0),
            destination.field_72449_c
         );
         // Birds raycast only on every fifth game tick. On a block hit they aim straight up by at
         // most 6 blocks, never past the anchor ceiling. Other ticks reuse the cached destination.
         if (mount.kind() == AnimalKind.BIRD && mount.field_70170_p.func_82737_E() % 5L == 0L) {
            BlockRayTraceResult obstacle = mount.field_70170_p
               .func_217299_a(
                  new RayTraceContext(
                     mount.func_213303_ch().func_72441_c(0.0, mount.func_213302_cg() * 0.5, 0.0),
                     destination,
                     RayTraceContext.BlockMode.COLLIDER,
                     RayTraceContext.FluidMode.NONE,
                     mount
                  )
               );
            if (obstacle.func_216346_c() == RayTraceResult.Type.BLOCK) {
               destination = mount.func_213303_ch()
                  .func_72441_c(
                     0.0, Math.min(6.0, RinneganCombatContext.of(rider).anchor.func_226278_cu_() + 25.0 - mount.func_226278_cu_()), 0.0
                  );
            }

            mount.npcDestination = destination;
         } else if (mount.kind() == AnimalKind.BIRD && mount.npcDestination != null) {
            destination = mount.npcDestination;
         }

         Vector3d delta = destination.func_178788_d(mount.func_213303_ch());
         mount.toggle = mount.kind() == AnimalKind.BIRD && mount.flying() && !mount.directional;
         mount.inputTick = mount.field_70170_p.func_82737_E();
         mount.aimYaw = (float)Math.toDegrees(Math.atan2(-delta.field_72450_a, delta.field_72449_c));
         mount.aimPitch = (float)(-Math.toDegrees(Math.atan2(delta.field_72448_b, Math.sqrt(delta.field_72450_a * delta.field_72450_a + delta.field_72449_c * delta.field_72449_c))));
         // Forward input stops within 3 blocks (9 squared) of the destination.
         mount.forwardInput = delta.func_189985_c() > 9.0 ? 1.0F : 0.0F;
         mount.strafeInput = 0.0F;
         // Birds jump to take off, or to climb when the destination is more than 2 blocks higher.
         // Ground mounts jump only when blocked while on the ground.
         mount.jump = mount.kind() == AnimalKind.BIRD ? !mount.flying() || delta.field_72448_b > 2.0 : mount.field_70123_F && mount.func_233570_aj_();
         // Left is the basic attack and needs the rider's line of sight. Birds bomb when flying
         // more than 6 blocks above the target and within 6 blocks horizontally; other kinds
         // attack within 10 blocks.
         mount.left = target != null
            && rider.func_70685_l(target)
            && (
               mount.kind() == AnimalKind.BIRD
                  ? mount.flying()
                     && mount.func_226278_cu_() > target.func_226278_cu_() + 6.0
                     && Math.pow(mount.func_226277_ct_() - target.func_226277_ct_(), 2.0) + Math.pow(mount.func_226281_cx_() - target.func_226281_cx_(), 2.0) < 36.0
                  : mount.func_70068_e(target) < 100.0
            );
         // Right is the special: birds dive only on a fully stunned target more than 8 blocks
         // below; other kinds use it within 16 blocks.
         mount.right = target != null
            && (
               mount.kind() == AnimalKind.BIRD
                  ? mount.flying() && CombatControlStatusSystem.isFullyStunned(target) && mount.func_226278_cu_() > target.func_226278_cu_() + 8.0
                  : mount.func_70068_e(target) < 256.0
            );
         // A bird's dive aims at the target's bounding box center, with a fixed 65-degree downward
         // pitch.
         if (mount.right && mount.kind() == AnimalKind.BIRD) {
            Vector3d aim = target.func_174813_aQ().func_189972_c().func_178788_d(mount.func_213303_ch());
            mount.aimYaw = (float)Math.toDegrees(Math.atan2(-aim.field_72450_a, aim.field_72449_c));
            mount.aimPitch = 65.0F;
         }
      }
   }

   /**
    * Dog AI for one body. During fusion the dogs run to the reunion point. A bite applies each
    * head's hit on its own tick if the held target is still valid, within 8 blocks and visible,
    * and the chase goes on until the clip ends. Otherwise a close visible target starts the next
    * bite, a farther visible one is chased, and with none the dog follows.
    */
   private static void dog(AnimalPathSummons.Session s, AnimalSummonEntity b) {
      if (!s.fused && s.fusionAt >= 0L && s.world.func_82737_E() >= s.fusionAt) {
         b.action("run");
         // Until maintain sets the reunion point, the first body's position stands in for it.
         walk(b, s.reunion == null ? s.living.get(0).func_213303_ch() : s.reunion, 0.36);
      } else {
         if (b.action().startsWith("bite_")) {
            for (int head = 0; head < b.heads(); head++) {
               if (b.actionAge() == AnimalRules.biteTick(b.action(), head)
                  && validPursuit(s, b.field_70696_bz)
                  && b.func_70068_e(b.field_70696_bz) <= 64.0
                  && visible(b, b.field_70696_bz)) {
                  hit(s, b, b.field_70696_bz, 3.0F);
               }
            }

            if (b.actionAge() < b.actionDuration() && validPursuit(s, b.field_70696_bz) && visible(b, b.field_70696_bz)) {
               pursueDog(b, b.field_70696_bz, false);
               return;
            }

            b.action("idle");
            b.dogLungeUntil = 0L;
         }

         LivingEntity target = target(s, b);
         if (target != null && b.func_70068_e(target) <= 64.0 && visible(b, target)) {
            face(b, target.func_213303_ch());
            b.field_70696_bz = target;
            // attackCycle values 0, 1, 2, 3 pick bite_lunge, bite_snap, bite_shake, bite_lunge.
            // Only the lunge starts a leap.
            b.restartAction(DOG_BITES[b.attackCycle++ % DOG_BITES.length]);
            pursueDog(b, target, b.action().equals("bite_lunge"));
         } else if (target != null && visible(b, target)) {
            b.action("run");
            pursueDog(b, target, false);
         } else {
            follow(s, b, target, 0.52);
         }
      }
   }

   /**
    * Bite clip names the dog cycles through, indexed by attackCycle modulo 3.
    */
   private static final String[] DOG_BITES = new String[]{"bite_lunge", "bite_snap", "bite_shake"};

   /**
    * Adds a sideways push between split dogs so they do not stack, only before fusion and with two
    * or more alive. Each vertically overlapping sibling closer than their average width plus 0.5
    * pushes away by 0.25 times the overlap fraction: two 1-wide dogs 0.75 apart get 0.25 × (1 −
    * 0.75/1.5) = 0.125. Dogs at the same spot split along x by UUID order.
    */
   static Vector3d separateDogs(AnimalSummonEntity body, Vector3d movement) {
      AnimalPathSummons.Session s = session(body);
      if (s != null && !s.ended && !s.fused && s.living.size() >= 2 && (s.fusionAt < 0L || s.world.func_82737_E() < s.fusionAt)) {
         Vector3d separation = Vector3d.field_186680_a;

         for (AnimalSummonEntity other : s.living) {
            if (other != body
               && !other.field_70128_L
               && !other.dying()
               && !(other.func_174813_aQ().field_72337_e <= body.func_174813_aQ().field_72338_b)
               && !(other.func_174813_aQ().field_72338_b >= body.func_174813_aQ().field_72337_e)) {
               Vector3d away = body.func_213303_ch().func_178788_d(other.func_213303_ch()).func_216372_d(1.0, 0.0, 1.0);
               double distance = away.func_72433_c();
               double spacing = (body.func_213311_cf() + other.func_213311_cf()) * 0.5 + 0.5;
               if (!(distance >= spacing)) {
                  Vector3d direction = distance < 0.001
                     ? new Vector3d(body.func_110124_au().compareTo(other.func_110124_au()) < 0 ? -1.0 : 1.0, 0.0, 0.0)
                     : away.func_186678_a(1.0 / distance);
                  separation = separation.func_178787_e(direction.func_186678_a(0.25 * (1.0 - distance / spacing)));
               }
            }
         }

         if (separation.func_189985_c() == 0.0) {
            return movement;
         } else {
            // The push is capped at 0.3, and the combined horizontal speed at the larger of 0.52
            // and the dog's own speed.
            Vector3d horizontal = cap(
               movement.func_216372_d(1.0, 0.0, 1.0).func_178787_e(cap(separation, 0.3)), Math.max(0.52, movement.func_216372_d(1.0, 0.0, 1.0).func_72433_c())
            );
            return new Vector3d(horizontal.field_72450_a, movement.field_72448_b, horizontal.field_72449_c);
         }
      } else {
         return movement;
      }
   }

   /**
    * Every 5 ticks it checks whether the dog can run straight: the height difference must be
    * within step height, and a corridor up to 2 blocks ahead must be loaded and free of
    * collisions. A straight run drops the navigator path and steers directly, with an optional
    * 8-tick lunge at 0.95 speed and a 0.36 upward kick. Otherwise the dog walks the pathfinder
    * route at 0.52.
    */
   private static void pursueDog(AnimalSummonEntity b, LivingEntity target, boolean startLunge) {
      Vector3d destination = target.func_213303_ch();
      Vector3d delta = destination.func_178788_d(b.func_213303_ch());
      // Contact distance is half the summed widths plus 0.35: two 1-wide bodies touch at 1.35.
      double contactDistance = (b.func_213311_cf() + target.func_213311_cf()) * 0.5 + 0.35;
      long now = b.field_70170_p.func_82737_E();
      if (b.dogApproachWork.ready(now)) {
         Vector3d ahead = delta.func_216372_d(1.0, 0.0, 1.0);
         if (ahead.func_189985_c() > 4.0) {
            ahead = ahead.func_72432_b().func_186678_a(2.0);
         }

         AxisAlignedBB corridor = b.func_174813_aQ().func_186664_h(0.01).func_216361_a(ahead);
         b.dogDirectApproach = Math.abs(delta.field_72448_b) <= b.field_70138_W
            && loaded(b.field_70170_p, corridor)
            && b.field_70170_p.func_226666_b_(b, corridor).allMatch(shape -> shape.func_197766_b());
         b.dogApproachWork.success(now, 5);
      }

      if (b.dogDirectApproach && !b.field_70123_F) {
         if (!b.func_70661_as().func_75500_f()) {
            b.func_70661_as().func_75499_g();
            b.pathWork.reset();
            b.pathDestination = null;
         }

         double vy = b.func_213322_ci().field_72448_b;
         // A lunge starts only from the ground and outside contact range.
         if (startLunge && b.func_233570_aj_() && delta.func_216372_d(1.0, 0.0, 1.0).func_72433_c() > contactDistance) {
            b.dogLungeUntil = now + 8L;
            vy = 0.36;
         }

         double speed = now < b.dogLungeUntil ? 0.95 : 0.52;
         Vector3d velocity = AnimalGroundMotion.velocity(b.func_213322_ci(), delta, speed, contactDistance, true);
         face(b, destination);
         b.integrate(new Vector3d(velocity.field_72450_a, vy, velocity.field_72449_c));
      } else {
         b.dogLungeUntil = 0L;
         walk(b, destination, 0.52);
      }
   }

   /**
    * A lick hits enemies within 10 blocks in front (cosine above 0.35, about 70 degrees either
    * side) for 10 damage at action age 10. A tail bite locks its targets within 16 blocks at age
    * 8, then pulses 1 damage on AnimalRules.tailPulse ticks. Mounted, the rider's buttons choose
    * the attacks; unmounted, 10- and 16-block ranges do.
    */
   private static void chameleon(AnimalPathSummons.Session s, AnimalSummonEntity b) {
      long now = s.world.func_82737_E();
      boolean licking = b.action().equals("lick");
      boolean tail = b.action().equals("tail_bite");
      if (licking && b.actionAge() == 10) {
         for (LivingEntity t : targets(s, b, 10.0)) {
            Vector3d delta = t.func_213303_ch().func_178788_d(b.func_213303_ch());
            if (delta.func_72432_b().func_72430_b(Vector3d.func_189986_a(0.0F, b.field_70177_z)) > 0.35) {
               hit(s, b, t, 10.0F);
            }
         }
      }

      if (tail && b.actionAge() == 8) {
         b.tailTargets.clear();
         b.tailTargets.addAll(targets(s, b, 16.0));
      }

      if (tail && AnimalRules.tailPulse(b.actionAge())) {
         for (LivingEntity t : b.tailTargets) {
            hit(s, b, t, 1.0F);
         }
      }

      // A tail bite blocks new actions for at least 28 ticks, a lick for its clip length.
      int lockout = tail ? Math.max(28, b.actionDuration()) : (licking ? b.actionDuration() : 0);
      boolean busy = (licking || tail) && b.actionAge() < lockout;
      if (!busy && (licking || tail)) {
         b.action("idle");
         b.tailTargets.clear();
      }

      LivingEntity target = b.mounted() ? null : target(s, b);
      boolean attack = b.mounted() ? b.left : target != null && b.func_70068_e(target) <= 100.0 && visible(b, target);
      boolean special = b.mounted() ? b.right : target != null && b.func_70068_e(target) <= 256.0 && visible(b, target);
      if (busy && target != null && visible(b, target)) {
         face(b, target.func_213303_ch());
      }

      // The special has a 120-tick cooldown through nextSpecial; the lick has none beyond its
      // lockout.
      if (!busy && special && now >= b.nextSpecial) {
         if (target != null) {
            face(b, target.func_213303_ch());
         }

         b.restartAction("tail_bite");
         b.nextSpecial = now + 120L;
         busy = true;
      } else if (!busy && attack) {
         if (target != null) {
            face(b, target.func_213303_ch());
         }

         b.restartAction("lick");
         busy = true;
      }

      // Ridden movement runs at 0.57, with a 0.9 jump on a fresh press. Moving, falling or being
      // airborne resets stillSince, so the mount cloaks only after standing still long enough for
      // AnimalRules.cloakReady.
      if (b.mounted()) {
         b.turnTowards(b.aimYaw, 0.0F);
         Vector3d move = groundInput(b, 0.5700000000000001);
         if (b.jump && !b.wasJump && b.func_233570_aj_()) {
            move = new Vector3d(move.field_72450_a, 0.9, move.field_72449_c);
         }

         if (!b.cloaked()) {
            if (move.field_72450_a * move.field_72450_a + move.field_72449_c * move.field_72449_c > 1.0E-4
               || Math.abs(b.func_213322_ci().field_72448_b) > 0.05
               || !b.func_233570_aj_()) {
               b.stillSince = now;
            }

            if (AnimalRules.cloakReady(now, b.stillSince, b.field_110153_bc)) {
               b.cloak(true);
            }
         }

         if (!busy) {
            b.action(
               Math.sqrt(move.field_72450_a * move.field_72450_a + move.field_72449_c * move.field_72449_c) > 0.15
                  ? "run"
                  : (
                     Math.sqrt(move.field_72450_a * move.field_72450_a + move.field_72449_c * move.field_72449_c) > 0.01 ? "walk" : "idle"
                  )
            );
         }

         b.integrate(move);
      } else {
         // An unridden chameleon is uncloaked on each tick here, and its stillness timer is held
         // at now.
         b.cloak(false);
         b.stillSince = now;
         if (busy) {
            b.integrate(new Vector3d(0.0, b.func_213322_ci().field_72448_b, 0.0));
         } else {
            follow(s, b, target, 0.48);
         }
      }
   }

   /**
    * Enemies within radius by target distance that the body can see; the grown bounding box only
    * narrows the query.
    */
   private static List<LivingEntity> targets(AnimalPathSummons.Session s, AnimalSummonEntity b, double radius) {
      return MultipartCombatTargets.livingEntities(
         s.world,
         b.func_174813_aQ().func_186662_g(radius),
         t -> enemy(s.owner, t)
            && MultipartCombatTargets.targetDistanceSquared(t, b.func_213303_ch()) <= radius * radius
            && visible(b, t)
      );
   }

   /**
    * Rhino charge. rush_start holds still for 40 ticks while facing the target, then rush steers
    * toward it for up to 200 ticks. An enemy contact along the next step triggers an impact.
    * Losing the target, hitting a wall or timing out ends the rush without one, and a 100-tick
    * cooldown follows either way. Outside a rush, a visible target off cooldown starts a new
    * windup; otherwise the rhino faces targets within 8 blocks or follows.
    */
   private static void rhino(AnimalPathSummons.Session s, AnimalSummonEntity b) {
      long now = s.world.func_82737_E();
      if (b.action().equals("rush_start")) {
         if (validPursuit(s, b.field_70696_bz) && visible(b, b.field_70696_bz)) {
            face(b, b.field_70696_bz.func_213303_ch());
         }

         if (b.actionAge() < 40) {
            b.integrate(new Vector3d(0.0, b.func_213322_ci().field_72448_b, 0.0));
            return;
         }

         b.action("rush");
         b.heading = Vector3d.func_189986_a(0.0F, b.field_70177_z);
      }

      if (b.action().equals("rush")) {
         if (b.actionAge() >= 200 || b.field_70696_bz == null || !enemy(s.owner, b.field_70696_bz)) {
            endRush(b, false);
            return;
         }

         Vector3d desired = b.field_70696_bz.func_213303_ch().func_178788_d(b.func_213303_ch()).func_216372_d(1.0, 0.0, 1.0);
         // With enemiesOnly, sweep ignores terrain, so walls end the rush through the
         // horizontal-collision flag below.
         b.heading = AsuraFlightMath.steer(b.heading, desired, 6.0, 0.72);
         rotate(b, b.heading, false);
         Vector3d contact = sweep(s, b, b.func_213303_ch(), b.func_213303_ch().func_178787_e(b.heading), true);
         if (contact != null) {
            impact(s, b, contact);
            endRush(b, true);
            return;
         }

         b.integrate(new Vector3d(b.heading.field_72450_a, b.func_213322_ci().field_72448_b, b.heading.field_72449_c));
         if (b.field_70123_F) {
            endRush(b, false);
            return;
         }
      } else {
         if (b.action().equals("rush_hit") && b.actionAge() < b.actionDuration()) {
            b.integrate(new Vector3d(0.0, b.func_213322_ci().field_72448_b, 0.0));
            return;
         }

         LivingEntity t = target(s, b);
         if (t != null && visible(b, t) && now >= b.nextSpecial) {
            b.field_70696_bz = t;
            face(b, t.func_213303_ch());
            b.restartAction("rush_start");
            b.integrate(new Vector3d(0.0, b.func_213322_ci().field_72448_b, 0.0));
         } else if (t != null && b.func_70068_e(t) <= 64.0 && visible(b, t)) {
            b.action("idle");
            face(b, t.func_213303_ch());
            b.integrate(new Vector3d(0.0, b.func_213322_ci().field_72448_b, 0.0));
         } else {
            follow(s, b, t, 0.32);
         }
      }
   }

   /**
    * Ends a rush with a 100-tick special cooldown and zero motion; a hit leaves rush_hit playing,
    * which holds the rhino still.
    */
   private static void endRush(AnimalSummonEntity b, boolean hit) {
      b.action(hit ? "rush_hit" : "idle");
      b.nextSpecial = b.field_70170_p.func_82737_E() + 100L;
      b.func_213317_d(Vector3d.field_186680_a);
   }

   /**
    * Bird flight driven by the rider. Holding right until AnimalRules.diveCommitted commits a
    * dive; dive_loop then steers toward the aim, pitched at least 45 degrees down, for up to 200
    * ticks, and the first block or enemy contact triggers an impact and lands the bird. Unridden
    * birds clear their inputs and land. Ridden, toggle switches between directional and hover
    * flight, jump takes off, a right press starts a dive, and held left drops eggs.
    */
   private static void bird(AnimalPathSummons.Session s, AnimalSummonEntity b) {
      long now = s.world.func_82737_E();
      if (b.action().equals("dive_start")) {
         if (!b.mounted() || !b.right && !AnimalRules.diveCommitted(b.actionAge())) {
            endDive(b);
            return;
         }

         if (AnimalRules.diveCommitted(b.actionAge())) {
            b.action("dive_loop");
            b.heading = Vector3d.func_189986_a(65.0F, b.aimYaw);
         }
      }

      if (b.action().equals("dive_loop")) {
         if (b.mounted() && b.actionAge() < 200) {
            b.heading = AsuraFlightMath.steer(b.heading, diveAim(b), 6.0, 2.1);
            rotate(b, b.heading, true);
            Vector3d from = b.func_213303_ch();
            Vector3d to = from.func_178787_e(b.heading);
            Vector3d point = sweep(s, b, from, to, false);
            if (point != null) {
               impact(s, b, point);
               endDive(b);
               b.flying(false);
               b.field_70125_A = 0.0F;
            } else {
               b.integrate(b.heading);
            }

            return;
         }

         endDive(b);
      } else {
         if (b.action().equals("dive_end") && b.actionAge() < b.actionDuration()) {
            b.integrate(Vector3d.field_186680_a);
            return;
         }

         if (!b.mounted()) {
            b.left = b.right = false;
            b.bank(0.0F);
            if (!b.flying()) {
               b.action("idle");
               b.integrate(new Vector3d(0.0, b.func_213322_ci().field_72448_b, 0.0));
            } else {
               b.action("fly");
               landUnridden(s, b);
            }

            return;
         }

         // Toggle acts on a fresh press: it flips the flight mode and restarts throttle and flight
         // time.
         if (b.toggle && !b.wasToggle) {
            b.directional = !b.directional;
            b.throttle = 1.0;
            b.flightStart = now;
         }

         if (!b.flying() && b.jump) {
            b.flying(true);
            b.flightStart = now;
            b.action("idle_to_fly");
         }

         if (!b.flying()) {
            b.action("idle");
            b.turnTowards(b.aimYaw, 0.0F);
            b.integrate(groundInput(b, 0.3));
            return;
         }

         if (b.right && !b.wasRight && now >= b.nextSpecial) {
            b.restartAction("dive_start");
            b.func_213317_d(Vector3d.field_186680_a);
            b.field_70125_A = 0.0F;
            b.bank(0.0F);
            return;
         }

         if (b.left && !b.action().equals("dive_start")) {
            if (!b.action().equals("egg_bombs")) {
               b.restartAction("egg_bombs");
            }

            // Eggs go into the session so end removes any still in the world.
            if (AnimalRules.eggRelease(b.actionAge())) {
               AnimalEggEntity egg = new AnimalEggEntity(AnimalEntities.EGG, s.world);
               egg.initialize(b, b.anchor("egg_release", 0.0F));
               if (s.world.func_217376_c(egg)) {
                  s.eggs.add(egg);
               }
            }
         } else if (!b.action().equals("dive_start") && (!b.action().equals("idle_to_fly") || b.actionAge() >= 30)) {
            b.action("fly");
         }

         // Directional mode uses the Perfect Susanoo flight math, with throttle, banking and
         // elytra thrust along the aim. Hover moves horizontally at 0.7 and climbs 0.7 on jump, or
         // follows the aim pitch when moving forward: looking 30 degrees down at full forward
         // gives −sin(30°) × 0.7 = −0.35.
         Vector3d velocity;
         if (b.directional) {
            b.throttle = PerfectSusanooFlightMath.adjustBaseThrottleForFlightTick(b.throttle, b.forwardInput, now - b.flightStart);
            b.bank((float)PerfectSusanooFlightMath.nextBankDegrees(b.bank(), b.strafeInput));
            double speed = PerfectSusanooFlightMath.effectiveSpeedMultiplier(b.throttle, true, now - b.flightStart);
            Vector3d aim = Vector3d.func_189986_a(b.aimPitch, b.aimYaw);
            velocity = PerfectSusanooFlightMath.applyElytraThrust(b.func_213322_ci(), aim, speed, 0.875);
            b.turnTowards(b.aimYaw, b.aimPitch);
         } else {
            b.bank(0.0F);
            b.turnTowards(b.aimYaw, 0.0F);
            Vector3d horizontal = groundInput(b, 0.7000000000000001);
            velocity = new Vector3d(
               horizontal.field_72450_a,
               b.jump
                  ? 0.7
                  : (b.forwardInput != 0.0F ? -Math.sin(Math.toRadians(b.aimPitch)) * 0.7 * b.forwardInput : 0.0),
               horizontal.field_72449_c
            );
         }

         // Speed is capped at 2.1, and touching ground while descending ends flight.
         velocity = cap(velocity, 2.1);
         b.integrate(velocity);
         if (b.func_233570_aj_() && velocity.field_72448_b < 0.0) {
            b.flying(false);
            b.field_70125_A = 0.0F;
            b.bank(0.0F);
         }
      }
   }

   /**
    * The pitch is clamped to 45–90 degrees, so a dive points steeply down along the rider's yaw.
    */
   private static Vector3d diveAim(AnimalSummonEntity b) {
      return Vector3d.func_189986_a(MathHelper.func_76131_a(b.aimPitch, 45.0F, 90.0F), b.aimYaw);
   }

   /**
    * Shared end of a dive: plays dive_end, sets a 100-tick special cooldown, and clears motion,
    * pitch and bank.
    */
   static void endDive(AnimalSummonEntity b) {
      b.action("dive_end");
      b.nextSpecial = b.field_70170_p.func_82737_E() + 100L;
      b.func_213317_d(Vector3d.field_186680_a);
      b.field_70125_A = 0.0F;
      b.bank(0.0F);
   }

   /**
    * Lands a flying bird that has no rider. The landing spot is recomputed every 20 ticks, or when
    * the owner moved over 8 blocks (64 squared): the patrol point for path-cast birds, else 8
    * blocks ahead of the owner, dropped to ground. Every 5 ticks a new escort velocity is aimed
    * there, replaced by a straight 0.45 descent when the box swept twice that far collides. Each
    * tick blends 55% of current motion with 45% of the escort velocity.
    */
   private static void landUnridden(AnimalPathSummons.Session s, AnimalSummonEntity b) {
      long now = s.world.func_82737_E();
      if (now >= b.nextLandingSearch
         || b.landingOwnerPosition == null
         || b.landingOwnerPosition.func_72436_e(s.owner.func_213303_ch()) > 64.0) {
         b.nextLandingSearch = now + 20L;
         b.landingOwnerPosition = s.owner.func_213303_ch();
         Vector3d near = s.pathSummoned
            ? patrolDestination(s, b)
            : s.owner.func_213303_ch().func_178787_e(Vector3d.func_189986_a(0.0F, s.owner.field_70177_z).func_186678_a(8.0));
         b.landingDestination = patrolGround(s.owner, b, near);
      }

      if (b.escortWork.ready(now)) {
         b.escortWork.success(now, 5);
         Vector3d desired = b.landingDestination == null
            ? new Vector3d(0.0, -1.0, 0.0)
            : b.landingDestination.func_178788_d(b.func_213303_ch());
         b.escortVelocity = landingVelocity(desired);
         if (!clearFlight(b, b.escortVelocity.func_186678_a(2.0))) {
            b.escortVelocity = new Vector3d(0.0, -0.45, 0.0);
         }
      }

      Vector3d velocity = b.func_213322_ci().func_186678_a(0.55).func_178787_e(b.escortVelocity.func_186678_a(0.45));
      if (velocity.field_72450_a * velocity.field_72450_a + velocity.field_72449_c * velocity.field_72449_c > 0.01) {
         rotate(b, velocity, false);
      }

      b.integrate(velocity);
      if (b.func_233570_aj_()) {
         b.flying(false);
         b.action("idle");
         b.field_70125_A = 0.0F;
         b.bank(0.0F);
         b.func_213317_d(Vector3d.field_186680_a);
      }
   }

   /**
    * Horizontal speed is 0.2 per block of distance, capped at 0.55: 1 block away gives 0.2, and
    * beyond 2.75 blocks gives 0.55. Vertical speed is 0.15 per block, clamped to −0.65..0.25, so
    * 10 blocks down gives −0.65.
    */
   static Vector3d landingVelocity(Vector3d delta) {
      Vector3d horizontal = new Vector3d(delta.field_72450_a, 0.0, delta.field_72449_c);
      double distance = horizontal.func_72433_c();
      if (distance > 0.05) {
         horizontal = horizontal.func_186678_a(Math.min(0.55, distance * 0.2) / distance);
      }

      return new Vector3d(horizontal.field_72450_a, MathHelper.func_151237_a(delta.field_72448_b * 0.15, -0.65, 0.25), horizontal.field_72449_c);
   }

   /**
    * A point 24 blocks from the owner. Kinds spread by ordinal, 72 degrees apart; each body gets a
    * fixed offset of up to ±0.325 rad from its UUID hash, and a ±0.25 rad sway shifts with the
    * epoch. For ordinal 0 with scatter 0.5 at epoch 0, angle = sin(3) × 0.25 ≈ 0.035 rad, about
    * (24, 0, 0.85) from the owner.
    */
   static Vector3d patrolPoint(Vector3d owner, AnimalKind kind, UUID body, long epoch) {
      double scatter = (body.hashCode() & 0xFF) / 255.0;
      double angle = kind.ordinal() * Math.PI * 2.0 / 5.0
         + (scatter - 0.5) * 0.65
         + Math.sin(epoch * 0.7 + scatter * 6.0) * 0.25;
      return owner.func_72441_c(Math.cos(angle) * 24.0, 0.0, Math.sin(angle) * 24.0);
   }

   /**
    * Re-picks when no point exists, when nextPatrol is reached, or when the owner has moved over 8
    * blocks from where the point was picked. A found point holds for 200–280 ticks; a failure
    * retries in 40 ticks and keeps the old point. With no point yet, the body's own position is
    * returned, so it stays put.
    */
   private static Vector3d patrolDestination(AnimalPathSummons.Session s, AnimalSummonEntity b) {
      long now = s.world.func_82737_E();
      if (b.patrolDestination == null
         || now >= b.nextPatrol
         || b.patrolOwnerPosition == null
         || b.patrolOwnerPosition.func_72436_e(s.owner.func_213303_ch()) > 64.0) {
         b.patrolOwnerPosition = s.owner.func_213303_ch();
         Vector3d wanted = patrolGround(
            s.owner, b, patrolPoint(b.patrolOwnerPosition, s.kind, b.func_110124_au(), now / 200L)
         );
         b.nextPatrol = now + (wanted == null ? 40 : 200 + b.func_70681_au().nextInt(81));
         if (wanted != null) {
            b.patrolDestination = wanted;
         }
      }

      return b.patrolDestination == null ? b.func_213303_ch() : b.patrolDestination;
   }

   /**
    * Tries eight directions 45 degrees apart, starting from the actor's facing, at half the body's
    * larger horizontal size plus 2 blocks; a 3-wide body goes 3.5 blocks out. Each candidate drops
    * to ground through patrolGround.
    */
   private static Vector3d npcPlacement(LivingEntity owner, AnimalSummonEntity body, LivingEntity actor) {
      AxisAlignedBB bounds = body.func_174813_aQ();
      double gap = Math.max(bounds.func_216364_b(), bounds.func_216362_d()) * 0.5 + 2.0;

      for (int side = 0; side < 8; side++) {
         double angle = Math.toRadians(actor.field_70177_z + side * 45);
         Vector3d near = actor.func_213303_ch().func_72441_c(-Math.sin(angle) * gap, 0.0, Math.cos(angle) * gap);
         Vector3d point = patrolGround(owner, body, near);
         if (point != null) {
            return point;
         }
      }

      return null;
   }

   /**
    * Finds standing ground near a point by casting straight down through columns: the center, then
    * 8 around it at 2 blocks and 8 at 4 blocks. Each ray runs from 4 blocks above the highest of
    * body, owner and point (kept below the world top) to 48 below the lower of owner and point.
    * The first surface within the owner's leash that fits the body wins; unloaded columns are
    * skipped.
    */
   private static Vector3d patrolGround(LivingEntity owner, AnimalSummonEntity b, Vector3d near) {
      double top = Math.min(
         owner.field_70170_p.func_217301_I() - 1,
         Math.max(b.func_226278_cu_(), Math.max(owner.func_226278_cu_(), near.field_72448_b)) + 4.0
      );
      double bottom = Math.max(0.0, Math.min(owner.func_226278_cu_(), near.field_72448_b) - 48.0);

      for (int ring = 0; ring <= 2; ring++) {
         for (int step = 0; step < (ring == 0 ? 1 : 8); step++) {
            double angle = step * Math.PI / 4.0;
            double x = near.field_72450_a + Math.cos(angle) * ring * 2.0;
            double z = near.field_72449_c + Math.sin(angle) * ring * 2.0;
            Vector3d start = new Vector3d(x, top, z);
            Vector3d end = new Vector3d(x, bottom, z);
            if (owner.field_70170_p.func_175667_e(new BlockPos(start)) && owner.field_70170_p.func_175667_e(new BlockPos(end))) {
               BlockRayTraceResult hit = owner.field_70170_p
                  .func_217299_a(new RayTraceContext(start, end, RayTraceContext.BlockMode.COLLIDER, RayTraceContext.FluidMode.ANY, b));
               Vector3d feet = SummonGroundPlacement.surfaceFeet(owner.field_70170_p, hit, true);
               if (feet != null
                  && feet.func_72436_e(owner.func_213303_ch()) <= b.kind().leash * b.kind().leash
                  && SummonGroundPlacement.fits(b, feet)) {
                  return feet;
               }
            }
         }
      }

      return null;
   }

   /**
    * True when the body's box swept along travel is loaded and collision free.
    */
   private static boolean clearFlight(AnimalSummonEntity b, Vector3d travel) {
      AxisAlignedBB path = b.func_174813_aQ().func_216361_a(travel);
      return loaded(b.field_70170_p, path) && b.field_70170_p.func_226665_a__(b, path);
   }

   /**
    * Finds the nearest contact for the body moving from → to. Blocks: 27 rays from a 3×3×3 grid
    * over its box, inset 0.12 at top and bottom. Enemies: each part is widened by half the body's
    * width and stretched down by its height, so a segment traced from the body's feet hits when
    * the boxes would touch. An enemy contact closer than the nearest block wins; a block hit,
    * lifted 0.1, returns only when enemiesOnly is false.
    */
   private static Vector3d sweep(AnimalPathSummons.Session s, AnimalSummonEntity body, Vector3d from, Vector3d to, boolean enemiesOnly) {
      Vector3d travel = to.func_178788_d(from);
      BlockRayTraceResult block = null;
      double blockDistance = Double.MAX_VALUE;
      AxisAlignedBB box = body.func_174813_aQ();

      for (int x = 0; x < 3; x++) {
         for (int z = 0; z < 3; z++) {
            for (int y = 0; y < 3; y++) {
               Vector3d start = new Vector3d(
                  box.field_72340_a + (box.field_72336_d - box.field_72340_a) * x / 2.0,
                  box.field_72338_b + 0.12 + (box.field_72337_e - box.field_72338_b - 0.24) * y / 2.0,
                  box.field_72339_c + (box.field_72334_f - box.field_72339_c) * z / 2.0
               );
               BlockRayTraceResult ray = s.world
                  .func_217299_a(new RayTraceContext(start, start.func_178787_e(travel), RayTraceContext.BlockMode.COLLIDER, RayTraceContext.FluidMode.NONE, body));
               if (ray.func_216346_c() != RayTraceResult.Type.MISS) {
                  double distance = start.func_72436_e(ray.func_216347_e());
                  if (distance < blockDistance) {
                     blockDistance = distance;
                     block = ray;
                  }
               }
            }
         }
      }

      Vector3d enemy = null;
      double enemyDistance = blockDistance;

      for (LivingEntity t : MultipartCombatTargets.livingEntities(
         s.world, box.func_216361_a(travel).func_186662_g(0.2), c -> enemy(s.owner, c)
      )) {
         for (AxisAlignedBB part : MultipartCombatTargets.bounds(t)) {
            AxisAlignedBB expanded = part.func_72314_b(body.func_213311_cf() / 2.0F, 0.0, body.func_213311_cf() / 2.0F);
            AxisAlignedBB feet = new AxisAlignedBB(
               expanded.field_72340_a,
               expanded.field_72338_b - body.func_213302_cg(),
               expanded.field_72339_c,
               expanded.field_72336_d,
               expanded.field_72337_e,
               expanded.field_72334_f
            );
            Optional<Vector3d> hit = AsuraFlightMath.sweep(feet, from, to);
            if (hit.isPresent() && from.func_72436_e(hit.get()) < enemyDistance) {
               enemyDistance = from.func_72436_e(hit.get());
               enemy = hit.get();
            }
         }
      }

      return enemy != null ? enemy : (enemiesOnly ? null : (block == null ? null : block.func_216347_e().func_72441_c(0.0, 0.1, 0.0)));
   }

   /**
    * With a target, heads to where it was last seen; without one, to the patrol point or the
    * owner. The stop radius is 2.5 blocks for path-cast bodies. Otherwise it is 6 blocks while
    * walking or running and 10 when not, so a stopped body starts again only once 10 or more
    * blocks away.
    */
   private static void follow(AnimalPathSummons.Session s, AnimalSummonEntity b, LivingEntity target, double speed) {
      Vector3d destination = target == null
         ? (s.pathSummoned ? patrolDestination(s, b) : s.owner.func_213303_ch())
         : (b.lastSeenTargetPosition == null ? target.func_213303_ch() : b.lastSeenTargetPosition);
      double stopDistance = s.pathSummoned ? 6.25 : (!b.action().equals("run") && !b.action().equals("walk") ? 100.0 : 36.0);
      if (target == null && b.func_213303_ch().func_72436_e(destination) < stopDistance) {
         b.action("idle");
         b.func_70661_as().func_75499_g();
         // Idle bodies halve their horizontal motion each tick to slide to a stop.
         b.integrate(new Vector3d(b.func_213322_ci().field_72450_a * 0.5, b.func_213322_ci().field_72448_b, b.func_213322_ci().field_72449_c * 0.5));
      } else {
         b.action(b.kind() != AnimalKind.DOG && b.kind() != AnimalKind.CHAMELEON ? "walk" : "run");
         walk(b, destination, speed);
      }
   }

   /**
    * Path requests are gated by pathWork. The current path is kept when the destination moved no
    * more than 2 blocks (4 squared) and the body is not blocked; otherwise a new path is
    * requested, rechecked after 5 ticks for dogs and 10 for others, with a backoff on failure.
    * Motion heads horizontally for AnimalGroundMotion's next waypoint, with a 0.52 hop when that
    * waypoint is over half a block up or the body is blocked.
    */
   private static void walk(AnimalSummonEntity b, Vector3d destination, double speed) {
      long now = b.field_70170_p.func_82737_E();
      if (b.pathWork.ready(now)) {
         if (b.field_70123_F) {
            b.func_70661_as().func_75499_g();
         }

         if (!b.field_70123_F && !b.func_70661_as().func_75500_f() && b.pathDestination != null && b.pathDestination.func_72436_e(destination) <= 4.0) {
            b.pathWork.success(now, 5);
         } else if (b.func_70661_as().func_75492_a(destination.field_72450_a, destination.field_72448_b, destination.field_72449_c, 1.0)) {
            b.pathWork.success(now, b.kind() == AnimalKind.DOG ? 5 : 10);
            b.pathDestination = destination;
         } else {
            b.func_70661_as().func_75499_g();
            b.pathWork.failed(now, 5, 40);
         }
      }

      Path path = b.func_70661_as().func_75505_d();
      Vector3d waypoint = AnimalGroundMotion.waypoint(path, b, destination);
      Vector3d direction = waypoint.func_178788_d(b.func_213303_ch()).func_216372_d(1.0, 0.0, 1.0);
      Vector3d velocity = AnimalGroundMotion.velocity(b.func_213322_ci(), direction, speed, 0.5, false);
      if (velocity.func_189985_c() > 1.0E-4) {
         rotate(b, velocity, false);
      }

      double vy = b.func_213322_ci().field_72448_b;
      if (b.func_233570_aj_() && (waypoint.field_72448_b > b.func_226278_cu_() + 0.5 || b.field_70123_F)) {
         vy = 0.52;
      }

      b.integrate(new Vector3d(velocity.field_72450_a, vy, velocity.field_72449_c));
   }

   /**
    * Rotates strafe and forward input by the body's yaw into world space. Diagonal input is
    * normalized so it is not faster, and vertical motion is kept.
    */
   private static Vector3d groundInput(AnimalSummonEntity b, double speed) {
      Vector3d direction = new Vector3d(b.strafeInput, 0.0, b.forwardInput).func_178785_b((float)(-Math.toRadians(b.field_70177_z)));
      if (direction.func_189985_c() > 1.0) {
         direction = direction.func_72432_b();
      }

      return new Vector3d(direction.field_72450_a * speed, b.func_213322_ci().field_72448_b, direction.field_72449_c * speed);
   }

   /**
    * Compares squared lengths and scales only when the vector is longer than max.
    */
   private static Vector3d cap(Vector3d vector, double max) {
      return vector.func_189985_c() > max * max ? vector.func_72432_b().func_186678_a(max) : vector;
   }

   /**
    * Yaw from atan2(−x, z) follows Minecraft's convention, where yaw 0 faces +z. Near-zero vectors
    * are ignored, so a stopped body keeps its heading.
    */
   private static void rotate(AnimalSummonEntity b, Vector3d vector, boolean pitch) {
      if (!(vector.func_189985_c() < 1.0E-4)) {
         float yaw = (float)Math.toDegrees(Math.atan2(-vector.field_72450_a, vector.field_72449_c));
         float tilt = pitch
            ? (float)(-Math.toDegrees(Math.atan2(vector.field_72448_b, Math.sqrt(vector.field_72450_a * vector.field_72450_a + vector.field_72449_c * vector.field_72449_c))))
            : 0.0F;
         b.turnTowards(yaw, tilt);
      }
   }

   private static void face(AnimalSummonEntity b, Vector3d destination) {
      rotate(b, destination.func_178788_d(b.func_213303_ch()), false);
   }

   /**
    * True when the chunks spanning the box's corners are loaded.
    */
   static boolean loaded(World world, AxisAlignedBB box) {
      return world.func_175707_a(
         new BlockPos(box.field_72340_a, box.field_72338_b, box.field_72339_c),
         new BlockPos(box.field_72336_d, box.field_72337_e, box.field_72334_f)
      );
   }

   /**
    * Overload with no siblings, facing the owner's yaw.
    */
   static Vector3d placement(LivingEntity owner, LivingEntity body, Vector3d origin, boolean front) {
      return placement(owner, body, origin, front, Collections.emptyList(), owner.field_70177_z);
   }

   /**
    * Searches up to 4 rings of 8 directions around origin, each probing ground from 3 blocks above
    * to 8 below. The radius is the body's width plus 2, plus 2 per ring, so width 2 gives 4, 6, 8,
    * 10; pandas use half their width, and sage-rule summons placed without front use at least 20.
    * With front, direction 0 lies straight ahead. A point wins if the box there is loaded, inside
    * the world border, collision free, free of liquid and clears siblings by 0.25.
    */
   static Vector3d placement(
      LivingEntity owner, LivingEntity body, Vector3d origin, boolean front, List<AnimalSummonEntity> siblings, double facing
   ) {
      Vector3d forward = Vector3d.func_189986_a(0.0F, (float)facing);

      for (int ring = 0; ring < 4; ring++) {
         for (int side = 0; side < 8; side++) {
            double angle = Math.toRadians(facing + side * 45);
            double spacing = body instanceof AnimalSummonEntity && ((AnimalSummonEntity)body).kind() == AnimalKind.PANDA
               ? body.func_213311_cf() * 0.5F
               : body.func_213311_cf();
            double radius = (front || !SageSummonRules.isSummon(body) ? spacing + 2.0 : Math.max(spacing + 2.0, 20.0)) + ring * 2;
            Vector3d horizontal = front && side == 0
               ? origin.func_178787_e(forward.func_186678_a(radius))
               : origin.func_72441_c(-Math.sin(angle) * radius, 0.0, Math.cos(angle) * radius);

            for (int dy = 3; dy >= -8; dy--) {
               BlockPos ground = new BlockPos(horizontal.field_72450_a, origin.field_72448_b + dy, horizontal.field_72449_c);
               double top = SummonGroundPlacement.supportTop(
                  owner.field_70170_p, ground, ChakraWaterWalkSystem.canUseWaterWalk(body)
               );
               if (!Double.isNaN(top)) {
                  Vector3d point = new Vector3d(horizontal.field_72450_a, top, horizontal.field_72449_c);
                  AxisAlignedBB box = body.func_174813_aQ().func_191194_a(point.func_178788_d(body.func_213303_ch()));
                  boolean overlapsSibling = false;

                  for (AnimalSummonEntity sibling : siblings) {
                     if (sibling != body
                        && !sibling.field_70128_L
                        && !sibling.dying()
                        && sibling.func_174813_aQ().func_72314_b(0.25, 0.0, 0.25).func_72326_a(box)) {
                        overlapsSibling = true;
                        break;
                     }
                  }

                  if (!overlapsSibling
                     && loaded(owner.field_70170_p, box)
                     && owner.field_70170_p.func_175723_af().func_177743_a(box)
                     && owner.field_70170_p.func_226665_a__(body, box)
                     && !owner.field_70170_p.func_72953_d(box)) {
                     return point;
                  }
               }
            }
         }
      }

      return null;
   }

   /**
    * Players get a full placement search in front of the mount. Failing that, or for other riders,
    * eight points around the mount at its width plus 1 and one block up are tested, and the
    * mount's player anchor is the last resort.
    */
   public static Vector3d safeDismount(AnimalSummonEntity body, LivingEntity passenger) {
      if (passenger instanceof ServerPlayerEntity) {
         Vector3d point = placement((ServerPlayerEntity)passenger, passenger, body.func_213303_ch(), true);
         if (point != null) {
            return point;
         }
      }

      for (int i = 0; i < 8; i++) {
         double a = i * Math.PI / 4.0;
         Vector3d point = body.func_213303_ch()
            .func_72441_c(Math.cos(a) * (body.func_213311_cf() + 1.0F), 1.0, Math.sin(a) * (body.func_213311_cf() + 1.0F));
         if (RinneganJutsuEntities.isSafePosition(passenger, point)) {
            return point;
         }
      }

      return body.anchor("player_anchor", 0.0F);
   }

   /**
    * An egg stays alive while its session is live, its owner is in the egg's world, and the owner
    * is still eligible for the kind.
    */
   static boolean eggAlive(AnimalEggEntity egg) {
      AnimalPathSummons.Session s = egg.ownerSession();
      return s != null && !s.ended && s.owner.field_70170_p == egg.field_70170_p && eligible(s.owner, s.kind);
   }

   /**
    * State of one owner's summon of one kind, from cast to end.
    */
   static final class Session {
      final LivingEntity owner;
      /**
       * Taken from the owner at creation; maintain and tickBody end the session when the owner's
       * world no longer matches.
       */
      final ServerWorld world;
      final AnimalKind kind;

      /**
       * Jutsu slot whose cooldown end sets.
       */
      final int slot;

      /**
       * Bodies currently out: one after a cast, several for a split dog, and one again after
       * fusion.
       */
      final List<AnimalSummonEntity> living = new ArrayList<>();

      /**
       * Bird eggs still in the world, removed when the session ends.
       */
      final Set<AnimalEggEntity> eggs = new HashSet<>();

      /**
       * Tick when the dogs start gathering to fuse; −1 means not scheduled.
       */
      long fusionAt = -1L;

      /**
       * Last tick upkeep was charged. It starts at creation, so the first charge comes on a later
       * tick.
       */
      long lastUpkeep;

      /**
       * Throttles fusion attempts after a failed placement.
       */
      final SummonWorkGate fusionWork = new SummonWorkGate();

      /**
       * Generation-2 dogs lost before fusion; sets the fused dog's health.
       */
      int lostSmall;

      boolean fused;

      /**
       * Set once by end, so later calls and tick loops skip this session.
       */
      boolean ended;

      /**
       * Set when a Pain path cast the summon; such bodies patrol instead of following the owner.
       */
      boolean pathSummoned;

      /**
       * Gathering point for fusion, fixed from the first living body once fusion begins.
       */
      Vector3d reunion;

      Session(LivingEntity owner, AnimalKind kind, int slot) {
         this.owner = owner;
         this.world = (ServerWorld)owner.field_70170_p;
         this.kind = kind;
         this.slot = slot;
         this.lastUpkeep = this.world.func_82737_E();
      }
   }

   /**
    * One owner's sessions by kind, plus a per-tick eligibility cache and a list snapshot for
    * iteration. Owner and world are fixed at creation, and AnimalPathSummons.eligible checks both
    * before using the cache.
    */
   private static final class OwnerSummons extends EnumMap<AnimalKind, AnimalPathSummons.Session> {
      final LivingEntity owner;
      final World world;

      /**
       * Game tick the cache belongs to; MIN_VALUE forces a refresh.
       */
      long eligibilityTick = Long.MIN_VALUE;

      boolean baseEligible;

      /**
       * Bitmask by kind ordinal of kinds tested this tick; the kind with ordinal 2 uses bit 4.
       */
      int checkedKinds;

      /**
       * Bitmask of kinds that passed this tick's test.
       */
      int eligibleKinds;

      /**
       * Sessions copied at the last change, so ticking can iterate while sessions end.
       */
      List<AnimalPathSummons.Session> snapshot = Collections.emptyList();

      OwnerSummons(LivingEntity owner) {
         super(AnimalKind.class);
         this.owner = owner;
         this.world = owner.field_70170_p;
      }

      /**
       * baseEligible runs at most once per tick per owner, and each kind's unlock at most once per
       * tick, however many sessions and bodies ask.
       */
      boolean eligible(AnimalKind kind) {
         long now = this.world.func_82737_E();
         if (this.eligibilityTick != now) {
            this.eligibilityTick = now;
            this.eligibleKinds = this.checkedKinds = 0;
            this.baseEligible = AnimalPathSummons.baseEligible(this.owner);
         }

         int mask = 1 << kind.ordinal();
         if ((this.checkedKinds & mask) == 0) {
            this.checkedKinds |= mask;
            if (this.baseEligible && ShinobiUnlockService.hasUnlock(this.owner, kind.unlock())) {
               this.eligibleKinds |= mask;
            }
         }

         return (this.eligibleKinds & mask) != 0;
      }

      /**
       * Called after sessions are added or removed: rebuilds the snapshot so ticking sees the new
       * set, and invalidates the eligibility cache.
       */
      void changed() {
         this.snapshot = new ArrayList<>(this.values());
         this.eligibilityTick = Long.MIN_VALUE;
      }
   }
}

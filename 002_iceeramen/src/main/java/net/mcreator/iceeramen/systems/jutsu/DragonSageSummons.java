/*
 * Runs the dragon sage summon. Casting spawns a DragonSageEntity beside the owner after placement
 * and chakra checks, then records a Session in ACTIVE keyed by the owner's UUID. A server
 * world-tick handler charges upkeep and ends sessions whose owner stops qualifying. It also tracks
 * the planet-shot cooldown message and moves a distant unmounted dragon back near its owner.
 * tickBody drives each dragon's per-tick state machine of actions, flight, targeting, melee and
 * planet launches, and end is the shared teardown that every dismissal path calls. Event handlers
 * end sessions on logout, death, dimension travel and world unload, and they shield an owner
 * riding the dragon by cancelling hits and turning mob aggression onto the dragon.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.mcreator.iceeramen.systems.bosses.SageBossCombatRuntime;
import net.mcreator.iceeramen.systems.progression.JutsuCastContext;
import net.mcreator.iceeramen.systems.progression.JutsuCombatService;
import net.mcreator.iceeramen.systems.progression.JutsuRequirement;
import net.mcreator.iceeramen.systems.progression.JutsuRequirementRegistry;
import net.mcreator.iceeramen.systems.progression.ShinobiDamageFeedbackAttribution;
import net.mcreator.iceeramen.systems.progression.ShinobiUnlockService;
import net.minecraft.entity.Entity;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.MobEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.util.DamageSource;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.SoundCategory;
import net.minecraft.util.SoundEvent;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.util.text.TranslationTextComponent;
import net.minecraft.world.World;
import net.minecraft.world.server.ServerWorld;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityTravelToDimensionEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.living.LivingSetAttackTargetEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.world.WorldEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

@Mod.EventBusSubscriber(modid = "iceeramen")
public final class DragonSageSummons
{
    /**
     * Live sessions keyed by owner UUID, so each owner has at most one entry. Loops iterate over
     * copies because end removes entries while they run.
     */
    private static final Map<UUID, Session> ACTIVE = new HashMap<>();
    /**
     * Key inside the owner's persisted NBT compound. It holds the overworld tick at which the
     * planet shot becomes available again.
     */
    private static final String PLANET_UNTIL = "iceeramen_dragon_planet_until";

    private DragonSageSummons()
    {
    }

    /**
     * Ties one owner to one dragon body. slot is the cast slot that end uses for the cooldown, and
     * projectiles collects the spawned planets so end can discard them.
     */
    static final class Session
    {
        final LivingEntity owner;
        final DragonSageEntity body;
        final int slot;
        final Set<DragonPlanetEntity> projectiles = new HashSet<>();
        /**
         * Tick at which upkeep was last charged. It starts at the summoning tick, so the first
         * charge covers only the ticks after the summon.
         */
        long lastUpkeep;
        /**
         * Earliest tick for the next relocation attempt, so attempts come at least 20 ticks apart.
         */
        long relocateAt;
        /**
         * Last cooldown-seconds value handled while mounted. -1 means nothing is tracked, so the
         * next mounted tick always re-evaluates.
         */
        int lastPlanetSeconds = -1;

        Session(LivingEntity owner, DragonSageEntity body, int slot)
        {
            this.owner = owner;
            this.body = body;
            this.slot = slot;
            this.lastUpkeep = owner.field_70170_p.func_82737_E();
        }
    }

    /**
     * Non-player owners defer entirely to NpcSageSummonOwner, and a null owner also takes that
     * route because instanceof is false for null. Players must pass the state checks, be in the
     * sage_dragon mode and hold every use unlock listed for sage_dragon_summon.
     */
    public static boolean eligible(LivingEntity owner)
    {
        if (!(owner instanceof ServerPlayerEntity))
        {
            return NpcSageSummonOwner.eligible(owner, "sage_dragon_summon");
        }

        if (owner == null || !owner.func_70089_S() || owner.field_70128_L || owner.func_175149_v()
                || !SageModeSystem.isActiveMode(owner, "sage_dragon"))
        {
            return false;
        }

        // If the requirement lists no unlocks, the state and mode checks alone decide.
        for (JutsuRequirement.UnlockRequirement unlock : JutsuRequirementRegistry.get("sage_dragon_summon").getUseUnlocks())
        {
            if (!ShinobiUnlockService.hasUnlock(owner, unlock.getId()))
            {
                return false;
            }
        }

        return true;
    }

    /**
     * Recasting while a dragon is active dismisses it and counts as success. Otherwise the body is
     * placed at the owner and a ground point is resolved, with path placement as the fallback.
     * Chakra is spent only after placement passes, so a failed placement costs nothing.
     */
    public static boolean cast(JutsuCastContext context)
    {
        JutsuCastContext cast = JutsuCastContext.require(context, "DragonSage summon", "sage_dragon_summon");
        LivingEntity owner = cast.getPlayer();
        if (dismissRecast(owner, "sage_dragon_summon"))
        {
            return true;
        }
        if (!eligible(owner))
        {
            return false;
        }

        DragonSageEntity body = new DragonSageEntity(AnimalEntities.DRAGON_SAGE, owner.field_70170_p);
        body.initialize(owner);
        body.func_70107_b(owner.func_226277_ct_(), owner.func_226278_cu_(), owner.func_226281_cx_());
        Vector3d point = SummonGroundPlacement.resolve(owner,
                p -> SummonGroundPlacement.fits(body, p)
                        && clear(body, p, body.frame(0), true),
                () -> AnimalPathSummons.placement(owner, body, owner.func_213303_ch(), true));
        // The point is checked again here, so a point from the fallback must also be clear.
        if (point == null || !clear(body, point, body.frame(0), true))
        {
            return false;
        }

        body.func_70107_b(point.field_72450_a, point.field_72448_b, point.field_72449_c);
        // Chakra is sampled before spending so a failed spawn refunds the measured difference
        // rather than the nominal 250.
        double before = JutsuCombatService.getRawChakra(owner, "sage_dragon_summon");
        if (!cast.spendChakra(250))
        {
            return false;
        }

        if (!((ServerWorld) owner.field_70170_p).func_217376_c(body))
        {
            RinneganCast.refund(owner, before - JutsuCombatService.getRawChakra(owner, "sage_dragon_summon"), "sage_dragon_summon");
            return false;
        }

        // The session is registered only after the spawn succeeded, and it keeps the cast slot for
        // the cooldown applied in end.
        ACTIVE.put(owner.func_110124_au(), new Session(owner, body, cast.getSlot()));
        effect(body, true);
        return true;
    }

    /**
     * NPC variant that returns the spawned body or null. An owner who already has a session is
     * refused rather than toggled off. With restoring set, the chakra cost and the refund are both
     * skipped and the restored entrance is applied instead.
     */
    public static DragonSageEntity castNpc(LivingEntity owner, boolean restoring)
    {
        if (!NpcSageSummonOwner.eligible(owner, "sage_dragon_summon") || ACTIVE.containsKey(owner.func_110124_au()))
        {
            return null;
        }

        DragonSageEntity body = new DragonSageEntity(AnimalEntities.DRAGON_SAGE, owner.field_70170_p);
        body.initialize(owner);
        if (restoring)
        {
            NpcSageSummonOwner.restoreEntrance(body, owner);
        }
        body.func_70107_b(owner.func_226277_ct_(), owner.func_226278_cu_(), owner.func_226281_cx_());
        Vector3d point = SummonGroundPlacement.resolve(owner,
                p -> SummonGroundPlacement.fits(body, p)
                        && clear(body, p, body.frame(0), true),
                () -> AnimalPathSummons.placement(owner, body, owner.func_213303_ch(), true));
        if (point == null || !clear(body, point, body.frame(0), true))
        {
            return null;
        }
        // NPC owners get their own placement veto after the clearance check passes.
        if (!NpcSageSummonOwner.validPlacement(owner, body, point))
        {
            return null;
        }

        body.func_70107_b(point.field_72450_a, point.field_72448_b, point.field_72449_c);
        if (!restoring && !NpcSageSummonOwner.spend(owner, 250, "sage_dragon_summon"))
        {
            return null;
        }
        if (!((ServerWorld) owner.field_70170_p).func_217376_c(body))
        {
            if (!restoring)
            {
                // Refunds the same fixed 250 that the NPC spend charged.
                RinneganCast.refund(owner, 250, "sage_dragon_summon");
            }
            return null;
        }
        // NPC sessions use slot 0 because there is no cast slot to pass.
        ACTIVE.put(owner.func_110124_au(), new Session(owner, body, 0));
        effect(body, true);
        return body;
    }

    /**
     * Returns true only when id is sage_dragon_summon and the owner has a session, which is then
     * ended. Any other id returns false and leaves ACTIVE untouched.
     */
    public static boolean dismissRecast(LivingEntity owner, String id)
    {
        Session session = "sage_dragon_summon".equals(id) ? ACTIVE.get(owner.func_110124_au()) : null;
        if (session == null)
        {
            return false;
        }
        end(session.body);
        return true;
    }

    /**
     * Event handlers use this to end the owner's session. Null owners and owners in worlds flagged
     * remote are skipped.
     */
    public static void ownerCleanup(Entity owner)
    {
        if (owner == null || owner.field_70170_p.field_72995_K)
        {
            return;
        }
        Session session = ACTIVE.get(owner.func_110124_au());
        if (session != null)
        {
            end(session.body);
        }
    }

    /**
     * Shared teardown. A body that is not its owner's current session body is simply removed, with
     * no cooldown and no effect, so ending an old body never ends a newer session.
     */
    static void end(DragonSageEntity body)
    {
        Session session = ACTIVE.get(body.getOwnerUUID());
        if (session == null || session.body != body)
        {
            if (!body.field_70128_L)
            {
                body.func_70106_y();
            }
            return;
        }

        // The entry is removed before the discards below, so any further end call for this body
        // takes the early branch.
        ACTIVE.remove(body.getOwnerUUID());
        JutsuRequirement requirement = JutsuRequirementRegistry.get("sage_dragon_summon");
        // Applies a cooldown of 6000 to the session's slot. Player and NPC sessions both pass
        // through here.
        NpcSageSummonOwner.cooldown(session.owner, session.slot, requirement, 6000);
        // The planets and riders are iterated over copies because discarding them or ending rides
        // can change the live collections.
        for (DragonPlanetEntity projectile : new ArrayList<>(session.projectiles))
        {
            projectile.func_70106_y();
        }
        for (Entity rider : new ArrayList<>(body.func_184188_bt()))
        {
            NpcSageSummonOwner.endRide(rider, body);
        }
        // A body already flagged removed gets no second dismissal effect.
        if (!body.field_70128_L)
        {
            effect(body, false);
            body.func_70106_y();
        }
    }

    /**
     * Runs at the END phase on server worlds and handles only sessions whose body is in the
     * ticking world, so each session is processed once per tick even with several worlds loaded.
     */
    @SubscribeEvent
    public static void maintain(TickEvent.WorldTickEvent event)
    {
        if (event.phase != TickEvent.Phase.END || event.world.field_72995_K)
        {
            return;
        }

        long now = event.world.func_82737_E();
        for (Session session : new ArrayList<>(ACTIVE.values()))
        {
            DragonSageEntity body = session.body;
            if (body.field_70170_p != event.world)
            {
                continue;
            }
            // While the owner is paused, the upkeep clock moves forward without charging, so
            // paused ticks are never billed later.
            if (NpcSageSummonOwner.paused(session.owner))
            {
                session.lastUpkeep = now;
                continue;
            }
            if (body.field_70128_L || !body.func_70089_S() || session.owner.field_70170_p != body.field_70170_p
                    || !eligible(session.owner))
            {
                end(body);
                continue;
            }

            // Upkeep costs 0.5 per elapsed tick, so 40 ticks since the last charge costs 20. If
            // the owner cannot pay, the summon ends. The guard skips charging again within the
            // same tick.
            if (now > session.lastUpkeep)
            {
                long elapsed = now - session.lastUpkeep;
                session.lastUpkeep = now;
                if (!NpcSageSummonOwner.upkeep(session.owner, elapsed * 0.5,
                        "sage_dragon_summon"))
                {
                    end(body);
                    continue;
                }
            }

            // The cooldown text is resent only when the whole-second value changes. A change from
            // positive to zero sends the ready message once. An unmounted dragon, or a boss-owned
            // one on the ground, resets the tracker to -1.
            int seconds = DragonSageRules.cooldownSeconds(planetRemaining(session.owner));
            if (!body.mounted() || NpcSageSummonOwner.isBoss(body.getOwner()) && !body.flying())
            {
                session.lastPlanetSeconds = -1;
            }
            else if (seconds != session.lastPlanetSeconds)
            {
                if (seconds > 0)
                {
                    showPlanetCooldown(session.owner);
                }
                else if (session.lastPlanetSeconds > 0)
                {
                    NpcSageSummonOwner.message(session.owner,
                            new TranslationTextComponent("message.iceeramen.dragon.planet_ready"), true);
                }
                session.lastPlanetSeconds = seconds;
            }
            // 1024 is a squared distance, so an unmounted dragon more than 32 blocks from its
            // owner is teleported to a clear placement near the owner. Its motion, flight, pose,
            // action and path are reset, and the next attempt waits 20 ticks whether or not a
            // point was found.
            if (!body.mounted() && body.func_70068_e(session.owner) > 1024 && now >= session.relocateAt)
            {
                session.relocateAt = now + 20L;
                Vector3d point = AnimalPathSummons.placement(session.owner, body,
                        session.owner.func_213303_ch(), false);
                if (point != null && clear(body, point, body.frame(0), true))
                {
                    // The dismissal effect plays here at the old position and again after the
                    // teleport at the new one.
                    effect(body, false);
                    body.func_70634_a(point.field_72450_a, point.field_72448_b, point.field_72449_c);
                    body.func_213317_d(Vector3d.field_186680_a);
                    body.flying(false);
                    body.orientation(0.0F, 0.0);
                    body.action("waiting");
                    body.followPath = null;
                    effect(body, false);
                }
            }
        }
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent e)
    {
        ownerCleanup(e.getPlayer());
    }

    @SubscribeEvent
    public static void death(LivingDeathEvent e)
    {
        ownerCleanup(e.getEntityLiving());
    }

    @SubscribeEvent
    public static void dimension(EntityTravelToDimensionEvent e)
    {
        ownerCleanup(e.getEntity());
    }

    /**
     * Ends every session whose body lives in the unloading server world, so ACTIVE holds no bodies
     * from that world.
     */
    @SubscribeEvent
    public static void unload(WorldEvent.Unload e)
    {
        if (e.getWorld().func_201670_d())
        {
            return;
        }
        for (Session s : new ArrayList<>(ACTIVE.values()))
        {
            if (s.body.field_70170_p == e.getWorld())
            {
                end(s.body);
            }
        }
    }

    /**
     * Excludes the owner's own Gamabunta, Gamakichi, Manda and dragon summons, and any dragon that
     * is not yet ready. The target must then be non-null, pass the two state checks and be
     * accepted by NpcSageSummonOwner.enemy.
     */
    static boolean enemy(LivingEntity owner, LivingEntity target)
    {
        if (target instanceof DragonSageEntity
                && (!((DragonSageEntity) target).ready()
                || owner.func_110124_au().equals(((DragonSageEntity) target).getOwnerUUID())))
        {
            return false;
        }

        if (target instanceof GamabuntaEntity
                && owner.func_110124_au().equals(((GamabuntaEntity) target).getOwnerUUID()))
        {
            return false;
        }

        if (target instanceof GamakichiEntity
                && owner.func_110124_au().equals(((GamakichiEntity) target).getOwnerUUID()))
        {
            return false;
        }

        if (target instanceof MandaEntity
                && owner.func_110124_au().equals(((MandaEntity) target).getOwnerUUID()))
        {
            return false;
        }

        return target != null
                && target.func_70089_S()
                && !target.func_82150_aj()
                && NpcSageSummonOwner.enemy(owner, target);
    }

    /**
     * Boss-owned dragons follow the boss rule. Otherwise a null source or one caused by the owner
     * is refused. A living attacker must pass the legal hostile-impact check, while a non-living
     * or absent attacker is allowed.
     */
    static boolean canDamage(DragonSageEntity body, DamageSource source)
    {
        if (NpcSageSummonOwner.isBoss(body.getOwner()))
        {
            return NpcSageSummonOwner.canDamage(body.getOwner(), source);
        }
        return source != null
                && source.func_76346_g() != body.getOwner()
                && (!(source.func_76346_g() instanceof LivingEntity)
                || YamatoWoodClonePassiveSystem.isLegalHostileImpact(source.func_76346_g(), body));
    }

    /**
     * Traces line of effect from 6 blocks above the dragon's origin to the target's aim point,
     * with the aim point computed from that same raised origin.
     */
    private static boolean visible(DragonSageEntity body, LivingEntity target)
    {
        return RinneganJutsuEntities.hasLineOfEffect(body.field_70170_p, body,
                body.func_213303_ch().func_72441_c(0.0, 6.0, 0.0),
                MultipartCombatTargets.aimPoint(target, body.func_213303_ch().func_72441_c(0.0, 6.0, 0.0), 0.5));
    }

    static Session session(DragonSageEntity body)
    {
        return ACTIVE.get(body.getOwnerUUID());
    }

    /**
     * A session is alive only if it is still the mapped entry for its owner, its body passes the
     * state checks, owner and body share a world, and the owner is still eligible.
     */
    static boolean alive(Session s)
    {
        return s != null && ACTIVE.get(s.owner.func_110124_au()) == s
                && !s.body.field_70128_L && s.body.func_70089_S()
                && s.owner.field_70170_p == s.body.field_70170_p && eligible(s.owner);
    }

    /**
     * The overworld's clock is used, so the planet cooldown counts on one timeline in any
     * dimension.
     */
    static long clock(LivingEntity owner)
    {
        return owner.func_184102_h().func_71218_a(World.field_234918_g_).func_82737_E();
    }

    static boolean planetReady(LivingEntity owner)
    {
        return planetRemaining(owner) == 0L;
    }

    /**
     * Remaining ticks until the stored ready tick, clamped at zero. A missing key reads as 0, so
     * an owner who never fired is ready.
     */
    static long planetRemaining(LivingEntity owner)
    {
        return Math.max(0L, owner.getPersistentData().func_74775_l(
                net.minecraft.entity.player.PlayerEntity.PERSISTED_NBT_TAG)
                .func_74763_f(PLANET_UNTIL) - clock(owner));
    }

    static void showPlanetCooldown(LivingEntity owner)
    {
        NpcSageSummonOwner.message(owner,
                new TranslationTextComponent("message.iceeramen.dragon.planet_cooldown",
                        DragonSageRules.cooldownSeconds(planetRemaining(owner))), true);
    }

    /**
     * Puts the ready tick 1200 ticks ahead. The compound is written back under the persisted tag
     * so the new value stays in the owner's persistent data.
     */
    private static void reservePlanet(LivingEntity owner)
    {
        CompoundNBT saved = owner.getPersistentData().func_74775_l(
                net.minecraft.entity.player.PlayerEntity.PERSISTED_NBT_TAG);
        saved.func_74772_a(PLANET_UNTIL, clock(owner) + 1200L);
        owner.getPersistentData().func_218657_a(net.minecraft.entity.player.PlayerEntity.PERSISTED_NBT_TAG, saved);
    }

    /**
     * Delegates to SageSummonMovement using the point and the body's current yaw.
     */
    static boolean clear(DragonSageEntity body, Vector3d point, PerfectSusanooFlightOrientation frame,
                         boolean floorContact)
    {
        return SageSummonMovement.clear(body, point, body.field_70177_z);
    }

    /**
     * Turns toward the requested yaw, pitch and bank in equal steps of at most 2 degrees on the
     * largest change, checking clearance at each step. It stops at the first blocked step, so the
     * body keeps the last orientation that fit. For example, a 9-degree yaw change with smaller
     * pitch and bank changes takes 5 steps of 1.8 degrees.
     */
    private static void aim(DragonSageEntity body, float yaw, float pitch, double bank)
    {
        float from = body.field_70177_z;
        float delta = MathHelper.func_76142_g(yaw - from);
        PerfectSusanooFlightOrientation old = body.frame(0);
        float oldPitch = old.minecraftPitchDegrees();
        double oldBank = old.minecraftBankDegrees(from);
        float acceptedYaw = from;
        float acceptedPitch = oldPitch;
        double acceptedBank = oldBank;
        // At least one step is taken, so an unchanged orientation is still re-applied.
        int steps = Math.max(1, (int) Math.ceil(Math.max(Math.abs(delta),
                Math.max(Math.abs(pitch - oldPitch), Math.abs(bank - oldBank))) / 2.0));
        for (int i = 1; i <= steps; i++)
        {
            float next = from + delta * i / steps;
            float nextPitch = oldPitch + (pitch - oldPitch) * i / steps;
            double nextBank = oldBank + (bank - oldBank) * i / steps;
            PerfectSusanooFlightOrientation frame = PerfectSusanooFlightOrientation.fromMinecraftLookAndBank(
                    next, nextPitch, nextBank);
            if (!clear(body, body.func_213303_ch(), frame, true))
            {
                break;
            }
            acceptedYaw = next;
            acceptedPitch = nextPitch;
            acceptedBank = nextBank;
        }
        body.field_70177_z = acceptedYaw;
        body.orientation(acceptedPitch, acceptedBank);
    }

    /**
     * Per-tick driver for one body, and the order matters. It checks liveness and pause, finishes
     * summoning, hands off to mounted control and gathers input and blocking. Then come the roar
     * lock, the flight toggle, melee and planet release by action timing, and action rollover.
     * Last are steering or AI targeting, the choice of action and motion integration.
     */
    static void tickBody(DragonSageEntity body)
    {
        if (NpcSageSummonOwner.paused(body.getOwner()))
        {
            return;
        }
        Session s = session(body);
        if (!alive(s))
        {
            end(body);
            return;
        }

        if (NpcSageSummonOwner.paused(body.getOwner()))
        {
            return;
        }
        body.finishSummoning();
        if (body.materializing())
        {
            return;
        }

        if (MountedSummonControl.tick(body))
        {
            return;
        }

        long now = body.field_70170_p.func_82737_E();
        // On mount or dismount, leftover inputs are cleared, and a dragon left flying without its
        // rider starts falling.
        if (body.wasMounted != body.mounted())
        {
            body.controls.reset();
            body.strafeInput = 0.0F;
            body.forwardInput = 0.0F;
            body.wasMounted = body.mounted();
            if (!body.mounted() && body.flying())
            {
                body.flying(false);
                body.action("fallstart");
            }
        }
        // Rider input older than 6 ticks counts as released, so a rider who stops sending input
        // does not keep the dragon moving.
        boolean fresh = body.mounted() && now - body.inputTick <= 6L;
        if (!fresh)
        {
            body.strafeInput = 0.0F;
            body.forwardInput = 0.0F;
            body.controls.stale();
        }
        // Rooting or silencing the owner, or outside control of the body, freezes its controls.
        // blocked also suppresses melee hits, planet spawns, new actions and walking below.
        boolean blocked = CombatControlStatusSystem.isMovementRooted(s.owner)
                || CombatControlStatusSystem.isJutsuSilenced(s.owner)
                || NpcSageSummonOwner.controlled(body);
        if (blocked)
        {
            body.controls.stale();
        }

        // The ground roar locks all input and applies only 0.08 gravity per tick until its
        // duration has passed.
        if (body.action().equals("groundroar"))
        {
            body.controls.stale();
            if (body.actionAge() >= DragonSageRules.duration("groundroar"))
            {
                body.action("waiting");
            }
            body.integrate(new Vector3d(0.0, body.func_213322_ci().field_72448_b - 0.08, 0.0));
            return;
        }
        NpcSageSummonOwner.dragonInput(body);

        // The flight toggle drops an airborne dragon into a fall. A grounded dragon that passes
        // the two state checks and is in a mobile action takes off instead. From the ground it
        // launches 1.5 up, plus 1.6 forward when forward input is held, and only if that launch
        // point is clear.
        if (body.controls.queuedFlight)
        {
            body.controls.queuedFlight = false;
            if (body.flying())
            {
                body.flying(false);
                body.action("fallstart");
            }
            else if (!blocked && !body.func_70090_H() && !body.func_180799_ab()
                    && DragonSageRules.mobile(body.action()))
            {
                boolean ground = body.func_233570_aj_();
                Vector3d launch = Vector3d.func_189986_a(0.0F, body.aimYaw)
                        .func_186678_a(Math.abs(body.forwardInput) > 0.01F ? 1.6 : 0.0)
                        .func_72441_c(0.0, 1.5, 0.0);
                if (!ground || clear(body, body.func_213303_ch().func_178787_e(launch),
                        body.frame(0), false))
                {
                    body.groundLaunch = ground;
                    body.flying(true);
                    body.func_230245_c_(false);
                    if (ground)
                    {
                        body.func_213317_d(launch);
                    }
                    body.action(ground ? "takeoff" : "flapping");
                }
            }
        }

        // Flight ends on the two state checks, on blocking, or on ground contact more than 2 ticks
        // after takeoff. That grace period keeps a ground launch from landing on the tick it
        // starts.
        if (body.flying()
                && (body.func_70090_H() || body.func_180799_ab() || blocked
                || body.func_233570_aj_() && now > body.flightStarted + 2L))
        {
            body.flying(false);
            body.action(body.func_233570_aj_() ? "landing" : "fallstart");
        }

        if (DragonSageRules.contact(body.action(), body.actionAge()) && !blocked)
        {
            melee(s);
        }
        // projectileReleased makes each skill action fire exactly one planet at its release tick,
        // and a blocked dragon uses up the shot without spawning one. An unmounted dragon aims at
        // the target's mid-height instead of the stored aim angles.
        if (DragonSageRules.skill(body.action()) && !body.projectileReleased
                && body.actionAge() >= DragonSageRules.release(body.action()))
        {
            body.projectileReleased = true;
            if (!blocked)
            {
                Vector3d mouth = body.anchor("dragon_muzzle", 0.0F);
                Vector3d direction = Vector3d.func_189986_a(body.aimPitch, body.aimYaw);
                if (!body.mounted() && body.target != null)
                {
                    direction = body.target.func_213303_ch()
                            .func_72441_c(0.0, body.target.func_213302_cg() * 0.5, 0.0)
                            .func_178788_d(mouth).func_72432_b();
                }
                DragonPlanetEntity planet = new DragonPlanetEntity(AnimalEntities.DRAGON_PLANET,
                        body.field_70170_p);
                planet.initialize(s, mouth, direction);
                // Only planets that actually spawned are tracked, so end discards exactly those.
                if (((ServerWorld) body.field_70170_p).func_217376_c(planet))
                {
                    s.projectiles.add(planet);
                }
            }
        }
        // Finished actions roll over: fallstart becomes fall, and anything else becomes flapping
        // or waiting depending on flight.
        if (body.actionAge() >= DragonSageRules.duration(body.action()))
        {
            if (body.action().equals("fallstart"))
            {
                body.action("fall");
            }
            else
            {
                body.action(body.flying() ? "flapping" : "waiting");
            }
        }
        if (!body.flying() && body.func_233570_aj_()
                && (body.action().equals("fall") || body.action().equals("fallstart")))
        {
            body.action("landing");
        }

        Vector3d direction = Vector3d.field_186680_a;
        boolean attack = body.controls.attackHeld && !blocked;
        boolean skill = body.controls.queuedSkill && !blocked;
        body.controls.queuedSkill = false;
        // Mounted steering runs unless a boss owns the dragon and it is grounded. In that case the
        // ground AI below takes over.
        if (body.mounted() && (!NpcSageSummonOwner.isBoss(body.getOwner()) || body.flying()))
        {
            if (body.flying())
            {
                body.bank = PerfectSusanooFlightMath.nextBankDegrees(body.bank, body.strafeInput);
                aim(body,
                        DragonSageRules.steer(body.field_70177_z, body.aimYaw),
                        DragonSageRules.steer(body.frame(0).minecraftPitchDegrees(), body.aimPitch),
                        body.bank);
            }
            else
            {
                aim(body, AnimalRules.approachAngle(body.field_70177_z, body.aimYaw, 0.35F, 8.0F), 0.0F, 0.0);
                // Ground input is rotated by the aim yaw and capped at length 1, so diagonal input
                // is no faster than straight input.
                direction = new Vector3d(body.strafeInput, 0.0, body.forwardInput)
                        .func_178785_b((float) -Math.toRadians(body.aimYaw));
                if (direction.func_189985_c() > 1.0)
                {
                    direction = direction.func_72432_b();
                }
            }
        }
        else if (body.func_233570_aj_())
        {
            // The grounded AI drops a target that is no longer an enemy, has left the world, or is
            // more than 32 blocks (1024 squared) from the owner. It rescans every 10 ticks within
            // 32 blocks of the owner's bounding box.
            if (body.target != null && (!enemy(s.owner, body.target)
                    || body.target.field_70170_p != body.field_70170_p
                    || body.target.func_70068_e(s.owner) > 1024.0))
            {
                body.target = null;
            }
            if (now >= body.targetScan)
            {
                body.targetScan = now + 10L;
                body.target = AnimalPathSummons.nearestAutomaticTarget(body.field_70170_p,
                        s.owner.func_174813_aQ().func_186662_g(32.0), body.func_213303_ch(),
                        t -> enemy(s.owner, t) && t.func_70068_e(s.owner) <= 1024.0,
                        t -> visible(body, t));
            }
            body.target = NpcSageSummonOwner.coordinatedTarget(s.owner, body.target);
            LivingEntity destination = body.target == null ? s.owner : body.target;
            Vector3d delta = destination.func_213303_ch().func_178788_d(body.func_213303_ch())
                    .func_216372_d(1.0, 0.0, 1.0);
            if (delta.func_189985_c() > 0.01)
            {
                body.aimYaw = (float) Math.toDegrees(Math.atan2(-delta.field_72450_a, delta.field_72449_c));
                aim(body, AnimalRules.approachAngle(body.field_70177_z, body.aimYaw, 0.35F, 8.0F), 0.0F, 0.0);
            }
            // Melee wins when the target is reachable and visible. Otherwise a visible target with
            // the planet ready triggers the skill.
            attack = body.target != null && reaches(body, body.target) && visible(body, body.target);
            skill = !attack && body.target != null && visible(body, body.target)
                    && planetReady(s.owner);
            // The dragon stops 5 blocks from a target or 20 from the owner, and its speed ramps
            // down over the last 0.8 blocks. For example, 5.4 blocks from a target gives a scale
            // of 0.5. The path is recomputed at most every 10 ticks.
            double stop = body.target == null ? 20.0 : 5.0;
            if (!attack && delta.func_72433_c() > stop)
            {
                if (now >= body.pathAt)
                {
                    body.pathAt = now + 10L;
                    body.followPath = body.func_70661_as()
                            .func_179680_a(destination.func_233580_cy_(), 0);
                }
                direction = AnimalGroundMotion.waypoint(body.followPath, body, destination.func_213303_ch())
                        .func_178788_d(body.func_213303_ch())
                        .func_216372_d(1.0, 0.0, 1.0)
                        .func_72432_b()
                        .func_186678_a(Math.min(1.0, (delta.func_72433_c() - stop) / 0.8));
            }
        }
        if (DragonSageRules.mobile(body.action()) && !blocked)
        {
            // The skill also needs a boss control reservation covering the planet effect plus 40
            // ticks. The cooldown is reserved when the action starts, not when the planet spawns.
            if (skill && planetReady(s.owner)
                    && SageBossCombatRuntime.reserveSummonControl(s.owner,
                            DragonSageRules.PLANET_EFFECT_TICKS + 40))
            {
                reservePlanet(s.owner);
                body.action(body.flying() ? "flyskill" : "groundskill");
            }
            else if (attack)
            {
                body.action(body.flying() ? "flymelee" : "groundmelee");
            }
            else if (body.flying() && !body.action().equals("flapping"))
            {
                body.action("flapping");
            }
            else if (!body.flying() && body.func_233570_aj_())
            {
                // A squared direction below 0.0001 counts as idle.
                String next = direction.func_189985_c() > 0.0001 ? "walking" : "waiting";
                if (!body.action().equals(next))
                {
                    body.action(next);
                }
            }
        }

        // Throttle and speed depend on the ticks since flightStarted and on whether the flight
        // began from the ground. The resulting velocity passes through the NPC adjustment before
        // integration.
        if (body.flying())
        {
            long elapsed = now - body.flightStarted;
            body.throttle = PerfectSusanooFlightMath.adjustBaseThrottleForFlightTick(
                    body.throttle, body.forwardInput, elapsed);
            double multiplier = PerfectSusanooFlightMath.effectiveSpeedMultiplier(
                    body.throttle, body.groundLaunch, elapsed);
            Vector3d velocity = DragonSageRules.flightVelocity(body.func_213322_ci(),
                    body.frame(0).forward(), body.forwardInput, multiplier,
                    body.groundLaunch, elapsed);
            body.integrate(NpcSageSummonOwner.dragonVelocity(body, velocity));
        }
        else
        {
            if (!body.func_233570_aj_())
            {
                body.orientation(0, 0.0);
            }
            // Ground speed is the direction scaled by 0.8. Vertical speed loses 0.08 per tick and
            // is capped at -0.6 when falling.
            Vector3d horizontal = blocked || !DragonSageRules.mobile(body.action())
                    ? Vector3d.field_186680_a
                    : direction.func_186678_a(0.8);
            double y = Math.max(-0.6, body.func_213322_ci().field_72448_b - 0.08);
            body.integrate(new Vector3d(horizontal.field_72450_a, y, horizontal.field_72449_c));
        }
    }

    /**
     * Predicts whether a ground melee would connect by testing the attack boxes of ticks 9 through
     * 15 against the current position and pose.
     */
    private static boolean reaches(DragonSageEntity body, LivingEntity target)
    {
        for (int tick = 9; tick <= 15; tick++)
        {
            for (AxisAlignedBB box : DragonSageRig.attackBoxes("groundmelee", tick, body.func_213303_ch(), body.frame(0)))
            {
                if (MultipartCombatTargets.anyBounds(target, box::func_72326_a))
                {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Each enemy is hit at most once while its UUID stays in firstHits, for 30 damage, and only if
     * it is visible from the dragon's raised origin.
     */
    private static void melee(Session s)
    {
        List<AxisAlignedBB> boxes = DragonSageRig.attackBoxes(s.body.action(),
                s.body.actionAge(), s.body.func_213303_ch(), s.body.frame(0));
        for (AxisAlignedBB box : boxes)
        {
            for (LivingEntity target : MultipartCombatTargets.livingEntities(s.body.field_70170_p, box,
                    t -> enemy(s.owner, t)))
            {
                if (!s.body.firstHits.contains(target.func_110124_au()) && visible(s.body, target))
                {
                    s.body.firstHits.add(target.func_110124_au());
                    damage(s, target, 30.0F);
                }
            }
        }
    }

    /**
     * The target's field_70172_ad is zeroed so the hit can land right after another one, and it is
     * restored if the attack is refused. A mob that is hit is turned onto the dragon.
     */
    static void damage(Session s, LivingEntity target, float damage)
    {
        int immunity = target.field_70172_ad;
        target.field_70172_ad = 0;
        if (!ShinobiDamageFeedbackAttribution.attack(s.owner, target,
                ElementalJutsuDamage.forRequirement("sage_dragon_summon", s.owner), damage))
        {
            target.field_70172_ad = immunity;
        }
        else if (target instanceof MobEntity)
        {
            ((MobEntity) target).func_70624_b(s.body);
            ((MobEntity) target).func_70604_c(s.body);
        }
    }

    /**
     * A rider is protected when it is the dragon's riding owner. On the server that owner must
     * also still be eligible, while on a remote world riding alone is enough.
     */
    public static boolean protects(Entity rider)
    {
        if (rider == null || !(rider.func_184187_bx() instanceof DragonSageEntity))
        {
            return false;
        }
        DragonSageEntity body = (DragonSageEntity) rider.func_184187_bx();
        return body.ownerRiding(rider)
                && (body.field_70170_p.field_72995_K || rider instanceof LivingEntity && eligible((LivingEntity) rider));
    }

    /**
     * Runs first: it cancels the attack, passes it to redirectHit, and turns a mob attacker's
     * target onto the dragon.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void protectAttack(LivingAttackEvent e)
    {
        if (protects(e.getEntityLiving()))
        {
            NpcSageSummonOwner.redirectHit(e.getEntityLiving(), e.getSource(), e.getAmount());
            redirect(e.getSource().func_76346_g(), e.getEntityLiving());
            e.setCanceled(true);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void protectHurt(LivingHurtEvent e)
    {
        if (protects(e.getEntityLiving()))
        {
            e.setCanceled(true);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void protectDamage(LivingDamageEvent e)
    {
        if (protects(e.getEntityLiving()))
        {
            e.setCanceled(true);
        }
    }

    /**
     * Runs last, so it sees the target that earlier handlers settled on. A mob targeting the
     * protected rider is retargeted to the dragon.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void targetMount(LivingSetAttackTargetEvent e)
    {
        redirect(e.getEntityLiving(), e.getTarget());
    }

    private static void redirect(Entity attacker, LivingEntity rider)
    {
        if (attacker instanceof MobEntity && !attacker.field_70170_p.field_72995_K
                && protects(rider))
        {
            MobEntity mob = (MobEntity) attacker;
            if (mob.func_70638_az() == rider)
            {
                mob.func_70624_b((LivingEntity) rider.func_184187_bx());
                mob.func_70604_c((LivingEntity) rider.func_184187_bx());
            }
        }
    }

    /**
     * Player passengers try a path placement first. Otherwise eight points at 45-degree steps
     * around the body are tried in order, each one block up and the body width plus one out. If
     * none is usable, the mount anchor is the fallback.
     */
    static Vector3d dismount(DragonSageEntity body, LivingEntity passenger)
    {
        if (passenger instanceof ServerPlayerEntity)
        {
            Vector3d point = AnimalPathSummons.placement((ServerPlayerEntity) passenger,
                    passenger, body.func_213303_ch(), true);
            if (point != null)
            {
                return point;
            }
        }
        for (int i = 0; i < 8; i++)
        {
            double angle = i * Math.PI / 4.0;
            Vector3d point = body.func_213303_ch().func_72441_c(
                    Math.cos(angle) * (body.func_213311_cf() + 1.0F), 1.0,
                    Math.sin(angle) * (body.func_213311_cf() + 1.0F));
            if (RinneganJutsuEntities.isSafePosition(passenger, point))
            {
                return point;
            }
        }
        return body.anchor("mount", 0.0F);
    }

    /**
     * Sends a visual burst facing the body's yaw, with seal as its variant flag. Dismissal
     * effects, where seal is false, also play the poof sound when it is registered.
     */
    static void effect(DragonSageEntity body, boolean seal)
    {
        if (!(body.field_70170_p instanceof ServerWorld))
        {
            return;
        }
        JutsuVisualBurstNetwork.send((ServerWorld) body.field_70170_p, 49, body.func_213303_ch(),
                Vector3d.func_189986_a(0.0F, body.field_70177_z), 1.0F, seal ? 1 : 0,
                body.field_70170_p.field_73012_v.nextInt(), 96.0);
        if (!seal)
        {
            SoundEvent sound = ForgeRegistries.SOUND_EVENTS
                    .getValue(new ResourceLocation("iceeramen",
                            "animal_summon_poof"));
            if (sound != null)
            {
                body.field_70170_p.func_184148_a(null, body.func_226277_ct_(), body.func_226278_cu_(), body.func_226281_cx_(), sound,
                        SoundCategory.PLAYERS, 2.0F, 1.0F);
            }
        }
    }
}

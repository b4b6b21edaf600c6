/*
 * Gives echo-drill NPCs a server-side parry. Each tick, an eligible NPC scans a 4-block box around
 * itself for the nearest projectile it can turn, then deflects it. A successful deflection sets an
 * 8-tick cooldown in READY_AT, adds a charge to STORED, faces the NPC toward the projectile and
 * launches a drill sized by the charge count. Charge records expire by age, are dropped when they
 * are consumed, and are cleared when casters are released, when their world unloads or when the
 * server stops.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import javax.annotation.Nullable;

import net.mcreator.iceeramen.entity.ShinobiNpcEntity;
import net.mcreator.iceeramen.systems.missions.NpcCombatPhase;
import net.mcreator.iceeramen.systems.missions.ShinobiNpcTemplate;
import net.mcreator.iceeramen.systems.missions.ShinobiNpcTemplateRegistry;
import net.mcreator.iceeramen.systems.missions.fight.NpcEncounterAlliance;
import net.mcreator.iceeramen.systems.missions.fight.NpcFightRuntime;
import net.mcreator.iceeramen.systems.missions.fight.NpcFightSenses;
import net.mcreator.iceeramen.systems.weapons.ThrownWeaponProjectiles;
import net.minecraft.entity.Entity;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.projectile.ProjectileEntity;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.world.server.ServerWorld;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.world.WorldEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.server.FMLServerStoppedEvent;

/**
 * Parry stance for NPCs whose loadout carries the echo drill: incoming projectiles are deflected,
 * and each deflection stores a charge that is answered with a drill.
 */
@Mod.EventBusSubscriber(modid = "iceeramen")
public final class DosuEchoSpeakerParry {
    /**
     * Charge record per NPC; weak keys let unloaded NPC entities drop out without explicit
     * removal.
     */
    private static final Map<ShinobiNpcEntity.CustomEntity, Stored> STORED = new WeakHashMap<>();
    /**
     * Tick from which the NPC may parry again; a missing entry means it is ready now.
     */
    private static final Map<ShinobiNpcEntity.CustomEntity, Long> READY_AT = new WeakHashMap<>();

    private static final class Stored {
        int charges;
        long chargedAt;
    }

    private DosuEchoSpeakerParry() {
    }

    /**
     * Reading also prunes: an expired record is deleted, so callers always see 0 rather than stale
     * charges.
     */
    public static int charges(@Nullable ShinobiNpcEntity.CustomEntity npc) {
        Stored stored = npc == null ? null : STORED.get(npc);
        if (stored == null) {
            return 0;
        }
        if (!DosuEchoMath.chargesLive(stored.chargedAt, npc.field_70170_p.func_82737_E())) {
            STORED.remove(npc);
            return 0;
        }
        return DosuEchoMath.clampCharges(stored.charges);
    }

    /**
     * Returns the live count before removing the record; null gives 0 and touches nothing.
     */
    public static int consume(@Nullable ShinobiNpcEntity.CustomEntity npc) {
        int charges = charges(npc);
        if (npc != null) {
            STORED.remove(npc);
        }
        return charges;
    }

    /**
     * The lookup must come before charges(), because charges() may delete an expired record; a
     * stale or missing record is replaced, so expired charges never carry over.
     */
    public static int charge(ShinobiNpcEntity.CustomEntity npc) {
        Stored stored = STORED.get(npc);
        int before = charges(npc);
        if (stored == null || before == 0) {
            stored = new Stored();
            STORED.put(npc, stored);
        }
        // Refreshing chargedAt restarts the expiry window for all stored charges, not just the new
        // one.
        stored.charges = DosuEchoMath.addCharge(before);
        stored.chargedAt = npc.field_70170_p.func_82737_E();
        return stored.charges;
    }

    public static boolean isReady(ShinobiNpcEntity.CustomEntity npc) {
        Long ready = READY_AT.get(npc);
        return ready == null || npc.field_70170_p.func_82737_E() >= ready;
    }

    /**
     * Rejects null, dead, removed and entity-flagged NPCs first, then NPCs without the drill in
     * their loadout, then stunned, silenced, mid-drill or scripted NPCs.
     */
    public static boolean hasStance(@Nullable ShinobiNpcEntity.CustomEntity npc) {
        if (npc == null || !npc.func_70089_S() || npc.field_70128_L || npc.func_184218_aH()) {
            return false;
        }
        if (!carriesSpeaker(npc)) {
            return false;
        }
        return !CombatControlStatusSystem.isFullyStunned(npc)
                && !CombatControlStatusSystem.isJutsuSilenced(npc)
                && !DosuEchoDrill.isActing(npc)
                && !StoryKitMoves.isScripted(npc);
    }

    /**
     * A live fight's scripted phase loadout is checked first; the NPC's template loadout is only
     * the fallback, so either source can grant the stance.
     */
    static boolean carriesSpeaker(ShinobiNpcEntity.CustomEntity npc) {
        NpcCombatPhase phase = NpcFightRuntime.isFightLive(npc)
                ? NpcFightRuntime.scriptedPhase(npc) : null;
        if (phase != null && phase.getLoadout().contains("npc_resonating_echo_drill")) {
            return true;
        }
        String templateId = npc.getTemplateId();
        ShinobiNpcTemplate template = templateId == null
                ? null : ShinobiNpcTemplateRegistry.find(templateId);
        return template != null
                && template.getLoadout().contains("npc_resonating_echo_drill");
    }

    @SubscribeEvent
    public static void onLivingUpdate(LivingEvent.LivingUpdateEvent event) {
        LivingEntity entity = event.getEntityLiving();
        // Runs on the server only, since the parry spawns entities and changes velocities.
        if (!(entity instanceof ShinobiNpcEntity.CustomEntity) || entity.field_70170_p.field_72995_K) {
            return;
        }
        ShinobiNpcEntity.CustomEntity npc = (ShinobiNpcEntity.CustomEntity) entity;
        if (!isReady(npc) || !hasStance(npc)) {
            return;
        }
        ServerWorld world = (ServerWorld) npc.field_70170_p;
        // The parry center sits at 60% of the NPC's height, roughly chest level, and is used for
        // the approach and distance tests below.
        Vector3d center = npc.func_213303_ch().func_72441_c(0,
                npc.func_213302_cg() * 0.6, 0);
        AxisAlignedBB around = npc.func_174813_aQ().func_186662_g(4.0);
        Entity best = null;
        double bestDistance = Double.MAX_VALUE;
        for (Entity candidate : world.func_175674_a(npc, around,
                DosuEchoSpeakerParry::parryCandidate)) {
            if (!DosuEchoMath.parryable(candidate.func_213311_cf(), candidate.func_213302_cg())) {
                continue;
            }
            Vector3d position = candidate.func_213303_ch();
            Vector3d motion = candidate.func_213322_ci();
            // A non-positive dot product with the vector to the center means the projectile is
            // moving sideways or away. Near-still projectiles are skipped as well.
            if (motion.func_189985_c() < 1.0e-4
                    || motion.func_72430_b(center.func_178788_d(position)) <= 0) {
                continue;
            }
            double distance = position.func_72438_d(center);
            // Candidates must be within 3 blocks of the center and inside the arc around the head
            // yaw, measured from the NPC's horizontal position.
            if (distance > 3.0 || !DosuEchoMath.inParryArc(
                    npc.field_70759_as, position.field_72450_a - npc.func_226277_ct_(),
                    position.field_72449_c - npc.func_226281_cx_())) {
                continue;
            }
            Entity thrower = thrower(world, candidate);
            // Skip the NPC's own projectiles and those thrown by its allies.
            if (thrower == npc || (thrower instanceof LivingEntity
                    && Boolean.TRUE.equals(NpcEncounterAlliance.resolve(npc, (LivingEntity) thrower)))) {
                continue;
            }
            // Only the closest remaining projectile is parried, so at most one deflection happens
            // per tick.
            if (distance < bestDistance) {
                best = candidate;
                bestDistance = distance;
            }
        }
        if (best != null) {
            parry(npc, world, best);
        }
    }

    /**
     * Thrown weapons must be alive, not removed and moving; every other entity type is judged by
     * the interaction service.
     */
    static boolean parryCandidate(Entity entity) {
        if (entity instanceof ThrownWeaponProjectiles.ThrownWeaponProjectile) {
            return entity.func_70089_S() && !entity.field_70128_L
                    && entity.func_213322_ci().func_189985_c() > 1.0e-4;
        }
        return JutsuProjectileInteractionService.isInteractionCandidate(entity);
    }

    @Nullable
    private static Entity thrower(ServerWorld world, Entity projectile) {
        if (projectile instanceof RedirectableJutsuProjectile) {
            Entity owner = ((RedirectableJutsuProjectile) projectile).getJutsuProjectileOwner();
            if (owner != null) return owner;
        }
        if (projectile instanceof ProjectileEntity) {
            Entity owner = ((ProjectileEntity) projectile).func_234616_v_();
            if (owner != null) return owner;
        }
        if (projectile instanceof ElementalJutsuEntity
                && ((ElementalJutsuEntity) projectile).getJutsuOwnerUuid() != null) {
            return world.func_217461_a(((ElementalJutsuEntity) projectile).getJutsuOwnerUuid());
        }
        return null;
    }

    private static void parry(ShinobiNpcEntity.CustomEntity npc, ServerWorld world, Entity projectile) {
        Vector3d from = projectile.func_213303_ch();
        Vector3d incoming = projectile.func_213322_ci();
        Vector3d toProjectile = from.func_178788_d(npc.func_213303_ch());
        // (-z, 0, x) is the horizontal perpendicular to the incoming motion. For a straight-down
        // projectile it is near zero, so +X is used instead.
        Vector3d side = new Vector3d(-incoming.field_72449_c, 0, incoming.field_72450_a);
        if (side.func_189985_c() < 1.0e-6) {
            side = new Vector3d(1, 0, 0);
        }
        side = side.func_72432_b();
        // The side vector is flipped to point from the NPC toward the projectile's side, so the
        // deflection pushes it away rather than across the NPC.
        if (side.func_72430_b(toProjectile) < 0) {
            side = side.func_186678_a(-1);
        }

        boolean turned;
        if (projectile instanceof ThrownWeaponProjectiles.ThrownWeaponProjectile) {
            // Example: incoming speed 2.0 gives 0.6 sideways; speed 0.5 gives 0.15, which is
            // raised to the 0.25 floor. A 0.18 lift and a small push back along the incoming line
            // are then added.
            double speed = Math.max(0.25, incoming.func_72433_c()
                    * 0.3);
            projectile.func_213317_d(side.func_186678_a(speed)
                    .func_72441_c(0, 0.18, 0)
                    .func_178787_e(incoming.func_72432_b().func_186678_a(-0.08)));
            // Gravity is re-enabled so the deflected weapon falls, and the velocity-changed flag
            // makes the new motion reach clients.
            projectile.func_189654_d(false);
            projectile.field_70133_I = true;
            turned = true;
        } else {
            // Any result other than IGNORED counts as a turned projectile.
            turned = JutsuProjectileInteractionService.interact(npc, projectile,
                    side.func_72441_c(0, 0.15, 0)) != JutsuProjectileInteractionService.Result.IGNORED;
        }
        // A failed turn sets no cooldown and stores no charge.
        if (!turned) {
            return;
        }
        long now = world.func_82737_E();
        // The 8-tick cooldown lets the next scan run once it is reached; isReady compares with >=.
        READY_AT.put(npc, now + 8L);
        int charges = charge(npc);
        // Body, head and render yaw are set together so the NPC visibly faces where the projectile
        // was struck.
        float yaw = RockLeeTaijutsu.yawToward(npc.func_213303_ch(), from);
        npc.field_70177_z = yaw;
        npc.field_70759_as = yaw;
        npc.field_70761_aq = yaw;
        DosuEchoDrill.DrillEntity flick = new DosuEchoDrill.DrillEntity(DosuEchoDrill.DRILL, world);
        // The drill is configured with the NPC as owner and the new charge count.
        flick.configure(npc, 1, charges);
        world.func_217376_c(flick);
        // Pitch rises by 0.08 per charge, for example 3 charges give 1.19.
        DosuEchoDrill.sound(npc, DosuEchoDrill.sound("dosu_echo_parry_clang"), from, 1.0f, 0.95f + 0.08f * charges);
        if (NpcFightSenses.isAlly(npc)) {
            NpcFightSenses.allyCallout(npc, "echo_parry");
        } else {
            NpcFightRuntime.bark(npc, "echo_parry");
        }
    }

    /**
     * Matches NPCs by UUID. The result counts only removed charge records; cooldown removals are
     * not counted.
     */
    static int releaseFromCasters(Set<UUID> casters) {
        int before = STORED.size();
        STORED.keySet().removeIf(npc -> casters.contains(npc.func_110124_au()));
        READY_AT.keySet().removeIf(npc -> casters.contains(npc.func_110124_au()));
        return before - STORED.size();
    }

    @SubscribeEvent
    public static void onWorldUnload(WorldEvent.Unload event) {
        // Null worlds and client-side worlds are skipped because the maps hold only server NPCs.
        if (event.getWorld() == null || event.getWorld().func_201670_d()) {
            return;
        }
        STORED.keySet().removeIf(entity -> entity.field_70170_p == event.getWorld());
        READY_AT.keySet().removeIf(entity -> entity.field_70170_p == event.getWorld());
    }

    @SubscribeEvent
    public static void onServerStopped(FMLServerStoppedEvent event) {
        STORED.clear();
        READY_AT.clear();
    }
}

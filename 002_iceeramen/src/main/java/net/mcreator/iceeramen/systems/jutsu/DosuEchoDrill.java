/*
 * Runs an NPC jutsu in which a caster winds up for 12 ticks, then releases a cone wave that
 * damages every legal victim in front of it and dazes those the hit did not move far. cast()
 * records a Cast per caster. onLivingUpdate then drives tickCast, which aims, releases and ends
 * the cast, and it also expires dazes. onBlowLands adds up damage taken during the windup and can
 * break the cast, and onLivingAttack cancels the caster's other blows while a cast is active. The
 * two weak maps CASTS and DAZED are the only shared state. The DrillEntity and DazeEntity carriers
 * copy the timing into synced data so clients can render it.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import javax.annotation.Nullable;

import net.mcreator.iceeramen.client.render.jutsu.EchoVertigoScreen;
import net.mcreator.iceeramen.entity.ShinobiNpcEntity;
import net.mcreator.iceeramen.entity.renderer.DosuEchoRenderers;
import net.mcreator.iceeramen.systems.integration.EpicFightNpcAnimationBridge;
import net.mcreator.iceeramen.systems.missions.NpcJutsuCaster;
import net.mcreator.iceeramen.systems.missions.fight.NpcEncounterBossBars;
import net.mcreator.iceeramen.systems.missions.fight.NpcEncounterPrivacy;
import net.mcreator.iceeramen.systems.missions.fight.NpcFightRuntime;
import net.mcreator.iceeramen.systems.progression.MovementSlowCoordinator;
import net.mcreator.iceeramen.systems.progression.RockArmorSystem;
import net.mcreator.iceeramen.systems.progression.ShinobiDamageFeedbackAttribution;
import net.mcreator.iceeramen.systems.progression.StatusController;
import net.mcreator.iceeramen.util.StrictPacketValidator;
import net.minecraft.entity.Entity;
import net.minecraft.entity.EntityClassification;
import net.minecraft.entity.EntityType;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.network.IPacket;
import net.minecraft.network.PacketBuffer;
import net.minecraft.network.datasync.DataParameter;
import net.minecraft.network.datasync.DataSerializers;
import net.minecraft.network.datasync.EntityDataManager;
import net.minecraft.network.play.server.SPlaySoundEffectPacket;
import net.minecraft.network.play.server.SStopSoundPacket;
import net.minecraft.util.DamageSource;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.SoundCategory;
import net.minecraft.util.SoundEvent;
import net.minecraft.util.SoundEvents;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.world.World;
import net.minecraft.world.server.ServerWorld;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.world.WorldEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.common.registry.IEntityAdditionalSpawnData;
import net.minecraftforge.fml.event.server.FMLServerStoppedEvent;
import net.minecraftforge.fml.network.FMLPlayMessages;
import net.minecraftforge.fml.network.NetworkHooks;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * NPC resonating echo drill. After a 12-tick windup the caster releases a cone-shaped wave from its
 * gauntlet; every legal victim in the cone is hit and, unless the hit moved it away, dazed (slowed,
 * no sprinting) for a time that depends on shell defences and the spent charges. Enough damage
 * taken during the windup breaks the cast. The drill and the daze are shown through replicated
 * visual-only carrier entities, and sounds play only for the encounter's viewers.
 */
@Mod.EventBusSubscriber(modid = "iceeramen")
public final class DosuEchoDrill {
    public static final String ID = "npc_resonating_echo_drill";
    /**
     * Key under which the daze slow is registered, so clearDaze removes exactly this slow and
     * leaves slows from other sources in place.
     */
    private static final String SLOW_SOURCE = "npc_echo_vertigo";

    /** Active casts by caster. Weak keys keep a discarded caster garbage-collectable. */
    private static final Map<ShinobiNpcEntity.CustomEntity, Cast> CASTS = new WeakHashMap<>();
    /** Entities dazed by a landed wave, with their daze state. */
    private static final Map<LivingEntity, Daze> DAZED = new WeakHashMap<>();
    /** Replicated visual carriers for the drill and the daze. */
    public static final EntityType<DrillEntity> DRILL = (EntityType<DrillEntity>) EntityType.Builder
            .<DrillEntity>func_220322_a(DrillEntity::new, EntityClassification.MISC).setShouldReceiveVelocityUpdates(false)
            .setTrackingRange(64).setUpdateInterval(3).setCustomClientFactory(DrillEntity::new)
            .func_220321_a(0.2F, 0.2F).func_206830_a("npc_echo_drill").setRegistryName("npc_echo_drill");
    /**
     * Built the same way as DRILL: tracked to 64 blocks, updated every 3 ticks and sent no
     * velocity updates, because each carrier repositions itself onto its owner or target on every
     * tick.
     */
    public static final EntityType<DazeEntity> DAZE = (EntityType<DazeEntity>) EntityType.Builder
            .<DazeEntity>func_220322_a(DazeEntity::new, EntityClassification.MISC).setShouldReceiveVelocityUpdates(false)
            .setTrackingRange(64).setUpdateInterval(3).setCustomClientFactory(DazeEntity::new)
            .func_220321_a(0.2F, 0.2F).func_206830_a("npc_echo_daze").setRegistryName("npc_echo_daze");
    /** True while the wave's own hits apply, so onLivingAttack lets them through. */
    private static boolean applyingWave;

    /**
     * Holds the state of one cast. target and start are fixed when the cast begins. aim() rewrites
     * the heading while the target is still being tracked. onBlowLands adds to taken and sets
     * broken, and release() sets released and endAt.
     */
    private static final class Cast {
        final UUID target;
        final long start;
        /** Server-side drill carrier; null only if spawning failed. */
        @Nullable
        final DrillEntity drill;
        /**
         * Unit aim direction, all zero until aim() first runs; its vertical part is kept within
         * -0.5 to 0.5.
         */
        double headingX, headingY, headingZ;
        /**
         * Damage added up during the windup only; onBlowLands stops adding once released is set.
         */
        float taken;
        /**
         * Set by onBlowLands; tickCast turns it into a fizzle on the next tick, and only before
         * release.
         */
        boolean broken;
        boolean released;
        /**
         * Absolute tick at which the released cast ends, 10 ticks after release.
         */
        long endAt;

        Cast(UUID target, long start, @Nullable DrillEntity drill) {
            this.target = target;
            this.start = start;
            this.drill = drill;
        }
    }

    /**
     * Daze state for one victim. caster is the UUID that releaseFromCasters matches against.
     * casterEntity is handed to a new carrier. until is an absolute tick, and carrier is the
     * visual marker that daze() respawns when it is missing.
     */
    private static final class Daze {
        UUID caster;
        @Nullable
        ShinobiNpcEntity.CustomEntity casterEntity;
        long until;
        @Nullable
        DazeEntity carrier;
    }

    /**
     * Static-only holder; never instantiated.
     */
    private DosuEchoDrill() {
    }

    /** True while the NPC's drill cast is in windup or release. */
    public static boolean isActing(@Nullable LivingEntity npc) {
        // Type check first, so passing null or a non-NPC entity returns false without touching the
        // map.
        return npc instanceof ShinobiNpcEntity.CustomEntity && CASTS.containsKey(npc);
    }

    /** True while {@code npc}'s living tick belongs to the drill cast. */
    static boolean ownsTick(ShinobiNpcEntity.CustomEntity npc) {
        // Presence in CASTS covers both the windup and release phases, since an entry is removed
        // only by end().
        return CASTS.containsKey(npc);
    }

    /** True while {@code e} is held by an echo daze. */
    public static boolean isDazed(@Nullable LivingEntity e) {
        Daze d = e == null ? null : DAZED.get(e);
        // Time is compared as well as presence, because an expired entry stays in DAZED until the
        // victim's next living update clears it.
        return d != null && e.field_70170_p.func_82737_E() < d.until;
    }

    /** Remaining daze ticks (0 = not dazed). */
    public static int dazeTicksLeft(@Nullable LivingEntity e) {
        Daze d = e == null ? null : DAZED.get(e);
        // Example: until 140 with now 125 gives 15; with now 150 the difference is negative and
        // clamps to 0.
        return d == null ? 0 : (int) Math.max(0L, d.until - e.field_70170_p.func_82737_E());
    }

    /** True while a shell defence (Human Boulder, rock or bone armor, Susanoo) is active. */
    public static boolean inShell(@Nullable LivingEntity e) {
        if (e == null) {
            return false;
        }
        // Any one of the five shell checks is enough; strike() reads this before the hit lands, to
        // pick the daze length.
        return AkimichiJutsuSystem.isHumanBoulderActive(e)
                || RockArmorSystem.isActive(e)
                || StatusController.isActive(e, "kaguya_bone_armor")
                || StatusController.isActive(e, "kaguya_bone_armor_curse_mark")
                || SusanooModeSystem.isActive(e);
    }

    /** True when the drill may start right now. */
    public static boolean canCast(@Nullable ShinobiNpcEntity.CustomEntity npc, @Nullable LivingEntity target) {
        // Rejects casting when either party is missing or dead, when they are in different worlds
        // or the caster is not on a server world, when a cast is already active, when the caster
        // is in any of several blocked states, or when the target is not a legal hit.
        if (npc == null || target == null || !(npc.field_70170_p instanceof ServerWorld) || !npc.func_70089_S()
                || !target.func_70089_S() || target.field_70170_p != npc.field_70170_p || isActing(npc)
                || npc.func_184218_aH() || npc.func_82150_aj() || StoryKitMoves.isScripted(npc)
                || CombatControlStatusSystem.isJutsuSilenced(npc)
                || CombatControlStatusSystem.isFullyStunned(npc)
                // The target must be a legal hit for this caster.
                || !YugitoMouseHairball.legalHit(npc, target)) {
            return false;
        }
        // Range is checked separately on the horizontal plane and on the vertical axis. Example:
        // dx 3 and dz 4 give exactly 5.0 and pass, and a height gap of 2.6 fails.
        double dx = target.func_226277_ct_() - npc.func_226277_ct_();
        double dz = target.func_226281_cx_() - npc.func_226281_cx_();
        if (Math.sqrt(dx * dx + dz * dz) > 5.0
                || Math.abs(target.func_226278_cu_() - npc.func_226278_cu_()) > 2.5) {
            return false;
        }
        // The last check runs only after the cheaper range tests have passed.
        return npc.func_70685_l(target);
    }

    /** Begins the windup; the wave releases 12 ticks later. */
    public static boolean cast(ShinobiNpcEntity.CustomEntity npc, LivingEntity target) {
        // Every gate lives in canCast, so cast() adds no conditions of its own.
        if (!canCast(npc, target)) {
            return false;
        }
        // The drill carrier spawns at windup so viewers see it before the release.
        DrillEntity spawned = new DrillEntity(DRILL, npc.field_70170_p);
        // The charge count here is only a preview for the windup visuals; release() overwrites it
        // with the count actually consumed.
        spawned.configure(npc, DrillEntity.MODE_DRILL, DosuEchoSpeakerParry.charges(npc));
        // If the spawn is refused the cast continues without visuals; every later use of
        // cast.drill checks for null.
        if (!npc.field_70170_p.func_217376_c(spawned)) {
            spawned = null;
        }
        // The target is stored by UUID and looked up again each tick, so a target that unloads or
        // dies simply stops steering the aim.
        Cast cast = new Cast(target.func_110124_au(), npc.field_70170_p.func_82737_E(), spawned);
        // Aiming before the entry is stored gives the drill a real heading from its first synced
        // frame.
        aim(npc, cast, target);
        CASTS.put(npc, cast);
        EpicFightNpcAnimationBridge.cancelSynchronizedAnimation(npc);
        npc.func_70661_as().func_75499_g();
        // Raises the cooldown to at least 26 ticks and never lowers it. Example: 10 becomes 26, 40
        // stays 40. 26 is more than the 12-tick windup plus the 10-tick release window.
        npc.setCastCooldown(Math.max(npc.getCastCooldown(), 26));
        NpcFightRuntime.bark(npc, "echo_windup");
        // The windup sound plays at the windup gauntlet position, which differs from the release
        // position used for the beam.
        sound(npc, sound("dosu_echo_drill_windup"), gauntletAt(npc, false), 1.0F, 1.0F);
        return true;
    }

    /**
     * Aims from the release gauntlet at a point 60% up the target's height. The pitch is clamped,
     * and the horizontal part is rescaled so the heading stays a unit vector.
     */
    private static void aim(ShinobiNpcEntity.CustomEntity npc, Cast cast, LivingEntity target) {
        Vector3d from = gauntletAt(npc, true);
        Vector3d to = target.func_213303_ch().func_72441_c(0.0, target.func_213302_cg() * 0.6, 0.0).func_178788_d(from);
        if (to.func_189985_c() > 1.0E-4D) {
            Vector3d d = to.func_72432_b();
            double y = MathHelper.func_151237_a(d.field_72448_b, -0.5D, 0.5D); // keep the beam close to level
            Vector3d flat = new Vector3d(d.field_72450_a, 0.0D, d.field_72449_c);
            double len = Math.sqrt(flat.func_189985_c());
            // A direction straight up or down has no horizontal part, so the caster's yaw supplies
            // one.
            if (len < 1.0E-4D) {
                flat = StoryKitVisuals.facing(npc.field_70177_z);
            } else {
                flat = flat.func_186678_a(1.0D / len);
            }
            // Scaling the flat unit vector by sqrt(1 - y²) keeps the length at 1. Example: d = (0,
            // 0.8, 0.6) clamps y to 0.5, flat becomes (0, 0, 1) and the result is (0, 0.5, 0.866).
            Vector3d full = flat.func_186678_a(Math.sqrt(1.0D - y * y)).func_72441_c(0.0, y, 0.0);
            cast.headingX = full.field_72450_a;
            cast.headingY = full.field_72448_b;
            cast.headingZ = full.field_72449_c;
        } else if (cast.headingX == 0.0D && cast.headingZ == 0.0D) {
            Vector3d facing = StoryKitVisuals.facing(npc.field_70177_z);
            cast.headingX = facing.field_72450_a;
            cast.headingZ = facing.field_72449_c;
        }
        // Replicate the current aim into the drill's synced heading.
        if (cast.drill != null) {
            cast.drill.setHeading(cast.headingX, cast.headingY, cast.headingZ);
        }
    }

    /**
     * Each tick runs in this order: end checks, the break check, freezing the caster in place,
     * then either the release-phase wait or windup aiming and release.
     */
    private static void tickCast(ShinobiNpcEntity.CustomEntity npc, Cast cast) {
        ServerWorld world = (ServerWorld) npc.field_70170_p;
        long now = world.func_82737_E();
        // Ticks since cast() ran; release happens at 12, and any cast older than 52 is ended.
        int age = (int) (now - cast.start);
        // The cast ends once the caster is gone, the fight is over or the cast outlives its window.
        boolean gone = !npc.func_70089_S() || npc.field_70128_L || NpcFightRuntime.isFightOver(npc)
                || age > 52;
        if (gone) {
            // An unreleased cast that ends this way is marked as fizzled on the drill.
            end(npc, cast, !cast.released);
            return;
        }
        // Breaking is possible only during the windup; after release, stuns and silences no longer
        // cut the wave short.
        if (!cast.released && (cast.broken || CombatControlStatusSystem.isFullyStunned(npc)
                || CombatControlStatusSystem.isJutsuSilenced(npc))) {
            fizzle(npc, cast);
            return;
        }
        npc.func_70661_as().func_75499_g();
        // Horizontal velocity is zeroed, and only downward vertical velocity is kept, so the
        // caster can fall but not rise or drift while casting.
        npc.func_213293_j(0.0D, Math.min(0.0D, npc.func_213322_ci().field_72448_b), 0.0D);
        if (cast.released) {
            face(npc, cast.headingX, cast.headingZ);
            // endAt is 10 ticks after release, so the caster keeps facing the beam for that long.
            if (now >= cast.endAt) {
                end(npc, cast, false);
            }
            return;
        }
        // The entity must still be alive and in this world to count; otherwise locked is null and
        // the heading stays as it was.
        Entity lockedRaw = world.func_217461_a(cast.target);
        LivingEntity locked = lockedRaw instanceof LivingEntity && lockedRaw.func_70089_S()
                && lockedRaw.field_70170_p == world ? (LivingEntity) lockedRaw : null;
        // The aim follows the target only for ages 0 to 8, so it is fixed for ages 9 to 11 and a
        // target that moves then can leave the cone.
        if (locked != null && age < 9) {
            aim(npc, cast, locked);
        }
        face(npc, cast.headingX, cast.headingZ);
        // release() sets released, so the next tick takes the released branch and the wave fires
        // only once.
        if (age >= 12) {
            release(npc, cast, world, now);
        }
    }

    /**
     * Charges are consumed here, not at cast(), so they are spent only by a wave that actually
     * releases. The whole victim list is built before any hit, so knockback or deaths from earlier
     * hits do not change who is struck.
     */
    private static void release(ShinobiNpcEntity.CustomEntity npc, Cast cast, ServerWorld world, long now) {
        cast.released = true;
        cast.endAt = now + 10L;
        int charges = DosuEchoSpeakerParry.consume(npc);
        if (cast.drill != null) {
            cast.drill.release(charges);
        }
        Vector3d origin = gauntletAt(npc, true);
        Vector3d axis = new Vector3d(cast.headingX, cast.headingY, cast.headingZ);
        NpcFightRuntime.bark(npc, "echo");
        sound(npc, sound("dosu_echo_drill_release"), origin, 1.4F, 1.0F);
        // The cube reaches 6.5 in each direction and only prefilters; inCone makes the exact test.
        AxisAlignedBB box = new AxisAlignedBB(origin, origin).func_186662_g(6.5D);
        List<LivingEntity> struck = new ArrayList<>();
        for (LivingEntity candidate : world.func_175647_a(LivingEntity.class, box,
                c -> c != npc && c.func_70089_S())) {
            // The cone test uses mid-body height, not feet, so a tall victim counts as in or out
            // by its centre.
            Vector3d to = candidate.func_213303_ch().func_72441_c(0.0, candidate.func_213302_cg() * 0.5D, 0.0);
            if (!DosuEchoMath.inCone(origin, axis, to)
                    || !YugitoMouseHairball.legalHit(npc, candidate)
                    || !JutsuRadialCombat.hasAreaLineOfEffect(world, origin, candidate)) {
                continue;
            }
            struck.add(candidate);
        }
        for (LivingEntity candidate : struck) {
            strike(npc, candidate, charges);
        }
    }

    /** One hit of the released wave; a victim that stays close afterwards is dazed. */
    private static void strike(ShinobiNpcEntity.CustomEntity npc, LivingEntity victim, int charges) {
        // Position and shell state are taken before the hit, because the hit may move the victim
        // or change its defences.
        Vector3d before = victim.func_213303_ch();
        boolean shell = inShell(victim);
        int invulnerable = victim.field_70172_ad;
        // Zeroing the counter lets the wave land on a victim that was hit moments earlier; the old
        // value is restored only if the attack did not go through.
        victim.field_70172_ad = 0;
        // The flag is raised inside try/finally so onLivingAttack lets this hit through even
        // though the caster is still in CASTS, and it is cleared even if the attack throws.
        applyingWave = true;
        boolean attacked;
        try {
            // Damage is 3 times the level scale, with a floor of 1. Example: scale 2 gives 6,
            // scale 0.5 gives 3.
            attacked = ShinobiDamageFeedbackAttribution.attack(npc, victim,
                    DamageSource.func_76358_a(npc).func_76348_h(),
                    3.0F * Math.max(1.0F, NpcJutsuCaster.levelScale(npc)));
        } finally {
            applyingWave = false;
        }
        if (!attacked) {
            victim.field_70172_ad = invulnerable;
        }
        // Squared distances are compared with 2.25. Example: a victim knocked back 2 blocks is not
        // dazed, while one pushed back 1 block is.
        if (!victim.func_70089_S() || victim.func_213303_ch().func_72436_e(before) > 1.5D * 1.5D) {
            return;
        }
        // The daze length depends on the shell state read before the hit and on the charges
        // consumed at release.
        daze(npc, victim, DosuEchoMath.vertigoTicks(shell, charges));
    }

    /** Breaks an unreleased cast: stops the windup sound and ends the drill as fizzled. */
    private static void fizzle(ShinobiNpcEntity.CustomEntity npc, Cast cast) {
        // Only the viewers of this encounter heard the windup.
        for (ServerPlayerEntity viewer : NpcEncounterBossBars.viewers(npc)) {
            viewer.field_71135_a.func_147359_a(new SStopSoundPacket(
                    new ResourceLocation("iceeramen", "dosu_echo_drill_windup"), SoundCategory.HOSTILE));
        }
        // A vanilla sound at a lower pitch marks the break, and like all sounds here it reaches
        // only the encounter's viewers.
        sound(npc, SoundEvents.field_187767_eL, gauntletAt(npc, false), 0.9F, 0.65F);
        NpcFightRuntime.bark(npc, "echo_broken");
        // The fizzled flag is true, so the drill renders as a broken cast rather than a release.
        end(npc, cast, true);
    }

    private static void end(ShinobiNpcEntity.CustomEntity npc, Cast cast, boolean fizzled) {
        // The entry is removed first, so ownsTick and isActing are false from now on; finish() is
        // a no-op on a drill that has already ended.
        CASTS.remove(npc);
        if (cast.drill != null && cast.drill.func_70089_S()) {
            cast.drill.finish(fizzled);
        }
    }

    private static void face(ShinobiNpcEntity.CustomEntity npc, double hx, double hz) {
        // A zero heading leaves the rotation untouched instead of producing an arbitrary yaw.
        if (hx * hx + hz * hz < 1.0E-6D) {
            return;
        }
        // Converts the heading to a yaw. Example: heading (0, 1) gives atan2(1, 0) = 90°, minus 90
        // gives yaw 0. The same yaw is written to all three rotation fields.
        float yaw = (float) (MathHelper.func_181159_b(hz, hx) * (180.0D / Math.PI)) - 90.0F;
        npc.field_70177_z = yaw;
        npc.field_70759_as = yaw;
        npc.field_70761_aq = yaw;
    }

    /** World position of the gauntlet at release ({@code beam}) or during the windup. */
    static Vector3d gauntletAt(LivingEntity npc, boolean beam) {
        // Local offsets are right, up and forward in units of a 1.8-tall body, scaled by the
        // actual height. Example: a 2.7-tall NPC scales them by 1.5. At yaw 0, forward is (0, 0,
        // 1) and right is (-1, 0, 0).
        double[] local = beam ? DosuEchoMath.releaseGauntlet()
                : DosuEchoMath.gauntlet(DosuEchoMath.drillRig(8.0F, -1.0F));
        double scale = npc.func_213302_cg() / 1.8D;
        double yawRad = Math.toRadians(npc.field_70761_aq);
        Vector3d forward = new Vector3d(-Math.sin(yawRad), 0.0D, Math.cos(yawRad));
        Vector3d right = new Vector3d(-Math.cos(yawRad), 0.0D, -Math.sin(yawRad));
        return npc.func_213303_ch().func_178787_e(right.func_186678_a(local[0] * scale))
                .func_72441_c(0.0D, local[1] * scale, 0.0D)
                .func_178787_e(forward.func_186678_a(local[2] * scale));
    }

    /**
     * Dazes {@code victim} for {@code ticks} (extends, never shortens) and keeps a visual daze
     * carrier alive for it.
     */
    static void daze(@Nullable ShinobiNpcEntity.CustomEntity caster, LivingEntity victim, int ticks) {
        // Runs on the server only, and returns for a missing, dead or non-positive-length daze, so
        // DAZED is never written from a client world.
        if (victim == null || victim.field_70170_p == null || victim.field_70170_p.field_72995_K
                || !victim.func_70089_S() || ticks <= 0) {
            return;
        }
        long now = victim.field_70170_p.func_82737_E();
        Daze daze = DAZED.get(victim);
        if (daze == null) {
            daze = new Daze();
            DAZED.put(victim, daze);
        }
        // A null caster keeps the earlier caster, which is the case when onLivingUpdate re-dazes
        // only to respawn a missing carrier.
        if (caster != null) {
            daze.caster = caster.func_110124_au();
            daze.casterEntity = caster;
        }
        // Extends the daze and never shortens it. Example: until 100 at now 90 with ticks 5 stays
        // 100, so remaining is 10. The slow is given one tick more than remaining.
        daze.until = Math.max(daze.until, now + ticks);
        int remaining = (int) (daze.until - now);
        MovementSlowCoordinator.apply(victim, SLOW_SOURCE, 0.2D,
                remaining + 1);
        victim.func_70031_b(false);
        DazeEntity carrier = daze.carrier;
        // A missing or removed carrier is respawned; if the spawn is refused, the daze still
        // applies without visuals.
        if (carrier == null || !carrier.func_70089_S()) {
            carrier = new DazeEntity(DAZE, victim.field_70170_p);
            carrier.configure(daze.casterEntity, victim);
            if (!victim.field_70170_p.func_217376_c(carrier)) {
                carrier = null;
            }
            daze.carrier = carrier;
        }
        if (carrier != null) {
            // Each call resets the carrier's end to match the daze's current remaining time.
            carrier.lastFor(remaining);
        }
    }

    /**
     * Ends the daze, its movement slow and its carrier.
     */
    static void clearDaze(LivingEntity entity) {
        // The entry and the slow are cleared even if no daze was stored. lastFor(0) sets the
        // carrier's end to its current age, so its own tick removes it within a few ticks.
        Daze daze = DAZED.remove(entity);
        MovementSlowCoordinator.clearSource(entity, SLOW_SOURCE);
        if (daze != null && daze.carrier != null && daze.carrier.func_70089_S()) {
            daze.carrier.lastFor(0);
        }
    }

    /**
     * Releases only the drills and dazes owned by {@code ownerIds}.
     *
     * @return number of casts ended and dazes cleared
     */
    static int releaseFromCasters(Set<UUID> ownerIds) {
        // The key sets are copied before looping, because end() and clearDaze() remove entries
        // from the maps being walked. The count adds casts and dazes together.
        int released = 0;
        // Casts are matched by the caster's own UUID, and dazes by the caster UUID stored in the
        // Daze.
        for (ShinobiNpcEntity.CustomEntity npc : new ArrayList<>(CASTS.keySet())) {
            Cast cast = CASTS.get(npc);
            if (cast == null || !ownerIds.contains(npc.func_110124_au())) {
                continue;
            }
            end(npc, cast, !cast.released);
            released++;
        }
        for (LivingEntity victim : new ArrayList<>(DAZED.keySet())) {
            Daze daze = DAZED.get(victim);
            if (daze != null && daze.caster != null && ownerIds.contains(daze.caster)) {
                clearDaze(victim);
                released++;
            }
        }
        return released;
    }

    @Nullable
    static SoundEvent sound(String id) {
        // Looks up a sound in this mod's namespace; the overload below ignores a null result.
        return ForgeRegistries.SOUND_EVENTS.getValue(new ResourceLocation("iceeramen", id));
    }

    // Sounds play only for the players viewing this encounter, never globally.
    static void sound(ShinobiNpcEntity.CustomEntity npc, @Nullable SoundEvent sound, Vector3d at,
            float volume, float pitch) {
        // A missing sound plays nothing instead of failing.
        if (sound == null) {
            return;
        }
        for (ServerPlayerEntity viewer : NpcEncounterBossBars.viewers(npc)) {
            viewer.field_71135_a.func_147359_a(new SPlaySoundEffectPacket(sound, SoundCategory.HOSTILE,
                    at.field_72450_a, at.field_72448_b, at.field_72449_c, volume, pitch));
        }
    }

    @SubscribeEvent
    public static void onLivingUpdate(LivingEvent.LivingUpdateEvent event) {
        LivingEntity entity = event.getEntityLiving();
        // Client entities leave before the weak maps are read: their keys purge on every read,
        // which the client thread must not race with the server thread's writes.
        if (entity == null || entity.field_70170_p == null || entity.field_70170_p.field_72995_K) {
            return;
        }
        // Skips all work when nothing is active, which is the usual case for most entities.
        if (CASTS.isEmpty() && DAZED.isEmpty()) {
            return;
        }
        Daze daze = DAZED.get(entity);
        if (daze != null) {
            // Expiry is checked when the entity updates, so a daze ends on the first update at or
            // after until, or on death.
            if (!entity.func_70089_S() || entity.field_70170_p.func_82737_E() >= daze.until) {
                clearDaze(entity);
            } else {
                entity.func_70031_b(false); // no sprinting while dazed
                // Re-dazing with the exact remaining ticks respawns a lost carrier without
                // extending the daze; remaining is at least 1 here because now is before until.
                if (daze.carrier == null || !daze.carrier.func_70089_S()) {
                    daze(daze.casterEntity, entity,
                            (int) (daze.until - entity.field_70170_p.func_82737_E()));
                }
            }
        }
        // The daze step runs first, so a dazed caster still has its cast ticked in the same
        // update.
        Cast cast = entity instanceof ShinobiNpcEntity.CustomEntity ? CASTS.get(entity) : null;
        if (cast != null) {
            tickCast((ShinobiNpcEntity.CustomEntity) entity, cast);
        }
    }

    /** Adds up damage the caster takes during the windup; enough of it breaks the cast. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onBlowLands(LivingAttackEvent event) {
        // Lowest priority sees the final amount after other handlers, and cancelled attacks are
        // ignored, so blocked blows do not count toward breaking the cast.
        if (CASTS.isEmpty() || event.isCanceled() || event.getAmount() <= 0.0F) {
            return;
        }
        LivingEntity entity = event.getEntityLiving();
        Cast cast = entity instanceof ShinobiNpcEntity.CustomEntity ? CASTS.get(entity) : null;
        // Damage after release is not added up, so the wave cannot be broken once it has fired.
        if (cast == null || cast.released) {
            return;
        }
        cast.taken += event.getAmount();
        // The threshold is judged against the caster's maximum health; the break itself happens on
        // the caster's next tick.
        if (DosuEchoMath.interrupts(cast.taken, entity.func_110138_aP())) {
            cast.broken = true;
        }
    }

    /** A casting NPC deals no direct blows other than the wave's own hits. */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onLivingAttack(LivingAttackEvent event) {
        // Highest priority cancels the caster's blows before other handlers react; the wave's own
        // hits pass because applyingWave is set around them.
        if (CASTS.isEmpty() || applyingWave || event.getSource() == null) {
            return;
        }
        // Only the direct source entity is checked, so an attack is cancelled only when the
        // casting NPC itself is the immediate source.
        Entity immediate = event.getSource().func_76364_f();
        if (immediate instanceof ShinobiNpcEntity.CustomEntity && CASTS.containsKey(immediate)) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onDeath(LivingDeathEvent event) {
        LivingEntity entity = event.getEntityLiving();
        if (entity == null || entity.field_70170_p == null || entity.field_70170_p.field_72995_K) {
            return;
        }
        // A victim that dies has its slow and carrier cleared right away instead of waiting for
        // another update.
        if (DAZED.containsKey(entity)) {
            clearDaze(entity);
        }
        Cast cast = entity instanceof ShinobiNpcEntity.CustomEntity ? CASTS.get(entity) : null;
        if (cast != null) {
            // A caster that dies during the windup ends the cast as fizzled.
            end((ShinobiNpcEntity.CustomEntity) entity, cast, !cast.released);
        }
    }

    @SubscribeEvent
    public static void onWorldUnload(WorldEvent.Unload event) {
        if (event.getWorld() == null || event.getWorld().func_201670_d()) {
            return;
        }
        // Drops every cast and daze whose entity belongs to the unloading world, so no entry
        // refers to a world that is gone.
        CASTS.keySet().removeIf(e -> e.field_70170_p == event.getWorld());
        DAZED.keySet().removeIf(p -> p.field_70170_p == event.getWorld());
    }

    @SubscribeEvent
    public static void onServerStopped(FMLServerStoppedEvent event) {
        // Both maps are emptied, so nothing carries over to the next server run in the same
        // process.
        CASTS.clear();
        DAZED.clear();
    }

    /**
     * Replicated visual-only entity that follows its caster's encounter privacy. It never collides,
     * takes damage or is saved, and its lifetime is bounded by the server.
     */
    abstract static class Carrier extends Entity implements IEntityAdditionalSpawnData,
            JutsuCollisionTransparent, NpcEncounterPrivacy.FollowsCasterPrivacy {
        /**
         * Hard cap on a carrier's age, enforced in both ticks and used to clamp the ages read from
         * spawn data.
         */
        static final int MAX_LIFETIME_TICKS = 600;
        @Nullable
        ShinobiNpcEntity.CustomEntity caster;

        Carrier(EntityType<?> type, World world) {
            super((EntityType<Carrier>) type, world);
            this.field_70145_X = true;
            this.func_189654_d(true);
            this.field_70158_ak = true;
        }

        /**
         * Each subclass returns its own synced age parameter for catchUp().
         */
        abstract DataParameter<Integer> serverAge();

        /** Keeps the client age from falling behind the synced server age. */
        void catchUp() {
            // The client age only moves forward. Example: client age 5 with server age 20 becomes
            // 20, while client age 25 stays 25.
            field_70173_aa = Math.max(field_70173_aa, field_70180_af.func_187225_a(serverAge()));
        }

        @Nullable
        @Override
        public Entity privacyCaster() {
            // The encounter privacy logic reads this to show the carrier only where its caster is
            // shown.
            return caster;
        }

        @Override
        public void onRemovedFromWorld() {
            super.onRemovedFromWorld();
            // A removed carrier drops its caster so it no longer keeps the caster reachable.
            caster = null;
        }

        @Override
        public boolean func_70097_a(DamageSource source, float amount) {
            return false;
        }

        @Override
        public boolean func_70067_L() {
            return false;
        }

        @Override
        public boolean func_70104_M() {
            return false;
        }

        @Override
        protected void func_70037_a(CompoundNBT tag) {
            // A carrier read from saved data removes itself at once, so none survives a reload.
            func_70106_y();
        }

        @Override
        protected void func_213281_b(CompoundNBT tag) {
        }

        @Override
        public boolean func_184198_c(CompoundNBT tag) {
            return false;
        }

        @Override
        public IPacket<?> func_213297_N() {
            // Forge's spawning packet lets writeSpawnData and readSpawnData carry the extra fields
            // to the client.
            return NetworkHooks.getEntitySpawningPacket(this);
        }
    }

    /** The drill's visual carrier: timing and charge state replicated for rendering. */
    public static final class DrillEntity extends Carrier implements StoryNpcPoseDriver {
        /**
         * MODE_DRILL is the cast visual; MODE_PARRY carriers end themselves after 10 ticks in the
         * server tick.
         */
        public static final int MODE_DRILL = 0;
        public static final int MODE_PARRY = 1;

        static final DataParameter<Integer> OWNER_ID =
                EntityDataManager.func_187226_a(DrillEntity.class, DataSerializers.field_187192_b);
        static final DataParameter<Integer> MODE =
                EntityDataManager.func_187226_a(DrillEntity.class, DataSerializers.field_187192_b);
        static final DataParameter<Integer> CHARGES =
                EntityDataManager.func_187226_a(DrillEntity.class, DataSerializers.field_187192_b);
        static final DataParameter<Float> HEADING_X =
                EntityDataManager.func_187226_a(DrillEntity.class, DataSerializers.field_187193_c);
        static final DataParameter<Float> HEADING_Y =
                EntityDataManager.func_187226_a(DrillEntity.class, DataSerializers.field_187193_c);
        static final DataParameter<Float> HEADING_Z =
                EntityDataManager.func_187226_a(DrillEntity.class, DataSerializers.field_187193_c);
        static final DataParameter<Integer> RELEASE_AGE =
                EntityDataManager.func_187226_a(DrillEntity.class, DataSerializers.field_187192_b);
        static final DataParameter<Integer> END_AGE =
                EntityDataManager.func_187226_a(DrillEntity.class, DataSerializers.field_187192_b);
        static final DataParameter<Boolean> FIZZLED =
                EntityDataManager.func_187226_a(DrillEntity.class, DataSerializers.field_187198_h);
        /** Server tick count, synced so {@code catchUp} can advance the client age. */
        static final DataParameter<Integer> SERVER_AGE =
                EntityDataManager.func_187226_a(DrillEntity.class, DataSerializers.field_187192_b);

        // Ticks the drill lingers after it ends.
        public static final int TAIL_TICKS = 12;

        /**
         * The client factory ignores the packet; the fields arrive through readSpawnData after
         * construction.
         */
        public DrillEntity(FMLPlayMessages.SpawnEntity packet, World world) {
            this(DRILL, world);
        }

        public DrillEntity(EntityType<? extends DrillEntity> type, World world) {
            super(type, world);
        }

        /**
         * The starting heading is the owner's flat facing; aim() replaces it right after spawn.
         */
        void configure(ShinobiNpcEntity.CustomEntity owner, int mode, int charges) {
            this.caster = owner;
            field_70180_af.func_187227_b(OWNER_ID, owner.func_145782_y());
            field_70180_af.func_187227_b(MODE, mode);
            field_70180_af.func_187227_b(CHARGES, DosuEchoMath.clampCharges(charges));
            Vector3d facing = StoryKitVisuals.facing(owner.field_70761_aq);
            setHeading(facing.field_72450_a, 0.0D, facing.field_72449_c);
            func_70107_b(owner.func_226277_ct_(), owner.func_226278_cu_(), owner.func_226281_cx_());
        }

        @Override
        protected void func_70088_a() {
            // -1 for the owner, release and end ages means not set yet; release() and finish()
            // test for values below 0.
            field_70180_af.func_187214_a(OWNER_ID, -1);
            field_70180_af.func_187214_a(MODE, MODE_DRILL);
            field_70180_af.func_187214_a(CHARGES, 0);
            field_70180_af.func_187214_a(HEADING_X, 0.0F);
            field_70180_af.func_187214_a(HEADING_Y, 0.0F);
            field_70180_af.func_187214_a(HEADING_Z, 1.0F);
            field_70180_af.func_187214_a(RELEASE_AGE, -1);
            field_70180_af.func_187214_a(END_AGE, -1);
            field_70180_af.func_187214_a(FIZZLED, false);
            field_70180_af.func_187214_a(SERVER_AGE, 0);
        }

        @Override
        DataParameter<Integer> serverAge() {
            return SERVER_AGE;
        }

        void setHeading(double x, double y, double z) {
            field_70180_af.func_187227_b(HEADING_X, (float) x);
            field_70180_af.func_187227_b(HEADING_Y, (float) y);
            field_70180_af.func_187227_b(HEADING_Z, (float) z);
        }

        /** Freezes the released charge count and records the release age once. */
        void release(int charges) {
            // Charges are overwritten on each call, but the release age is recorded only the first
            // time.
            field_70180_af.func_187227_b(CHARGES, DosuEchoMath.clampCharges(charges));
            if (getReleaseAge() < 0) {
                field_70180_af.func_187227_b(RELEASE_AGE, field_70173_aa);
            }
        }

        /** Ends the drill once; {@code fizzled} marks a broken cast instead of a release. */
        void finish(boolean fizzled) {
            // Only the first call writes; later calls cannot change the end age or the fizzled
            // flag.
            if (getEndAge() >= 0) {
                return;
            }
            field_70180_af.func_187227_b(FIZZLED, fizzled);
            field_70180_af.func_187227_b(END_AGE, field_70173_aa);
        }

        public int getOwnerId() {
            return field_70180_af.func_187225_a(OWNER_ID);
        }

        public int getMode() {
            return field_70180_af.func_187225_a(MODE);
        }

        public int getCharges() {
            return field_70180_af.func_187225_a(CHARGES);
        }

        public Vector3d getHeading() {
            Vector3d heading = new Vector3d(field_70180_af.func_187225_a(HEADING_X),
                    field_70180_af.func_187225_a(HEADING_Y), field_70180_af.func_187225_a(HEADING_Z));
            // Normalizes the synced floats and falls back to +Z when they are near zero.
            return heading.func_189985_c() < 1.0E-6D ? new Vector3d(0.0, 0.0, 1.0) : heading.func_72432_b();
        }

        public int getReleaseAge() {
            return field_70180_af.func_187225_a(RELEASE_AGE);
        }

        public int getEndAge() {
            return field_70180_af.func_187225_a(END_AGE);
        }

        public boolean isFizzled() {
            return field_70180_af.func_187225_a(FIZZLED);
        }

        @Nullable
        public LivingEntity getOwnerEntity() {
            // The owner is found by network id in the carrier's own world, so it resolves on both
            // server and client.
            Entity entity = field_70170_p.func_73045_a(getOwnerId());
            return entity instanceof LivingEntity ? (LivingEntity) entity : null;
        }

        @Nullable
        @Override
        public float[] storyPoseRig(float age) {
            // Parry mode uses its own rig. For the drill, the end age passed to the rig is -1
            // until the drill ends, the end itself for a fizzle, or at least release + 8 after a
            // release. Example: release 12 with end 15 gives 20.
            if (getMode() == MODE_PARRY) {
                return DosuEchoMath.parryRig(age);
            }
            int end = getEndAge();
            int release = getReleaseAge();
            float endAge = end < 0 ? -1.0F
                    : release < 0 ? end : Math.max(end, release + 10 - 2);
            return DosuEchoMath.drillRig(age, endAge);
        }

        @Override
        public void func_70071_h_() {
            // Motion is zeroed and the position snapped to the owner on every tick, on both sides.
            super.func_70071_h_();
            func_213317_d(Vector3d.field_186680_a);
            LivingEntity owner = getOwnerEntity();
            if (owner != null) {
                func_70107_b(owner.func_226277_ct_(), owner.func_226278_cu_(), owner.func_226281_cx_());
            }
            // The client only catches up its age and drives the renderer; removal is decided on
            // the server alone.
            if (field_70170_p.field_72995_K) {
                catchUp();
                if (owner != null) {
                    DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> DosuEchoRenderers.tickClient(this));
                }
                return;
            }
            // Publishing the age each tick gives clients the value catchUp reads.
            field_70180_af.func_187227_b(SERVER_AGE, field_70173_aa);
            int end = getEndAge();
            if (getMode() == MODE_PARRY && end < 0
                    && field_70173_aa >= 10) {
                finish(false);
            }
            end = getEndAge();
            // Expires when the owner is gone, alive elsewhere or in another world, at the lifetime
            // cap, or 12 ticks after the end. Example: end age 22 means removal at age 35.
            boolean expired = owner == null || !owner.func_70089_S() || owner.field_70170_p != field_70170_p
                    || field_70173_aa > MAX_LIFETIME_TICKS
                    || end >= 0 && field_70173_aa > end + TAIL_TICKS;
            if (expired) {
                func_70106_y();
            }
        }

        @Override
        public void writeSpawnData(PacketBuffer buffer) {
            // Writes owner id, mode and age in this order; readSpawnData reads them back in the
            // same order.
            buffer.func_150787_b(getOwnerId());
            buffer.func_150787_b(getMode());
            buffer.func_150787_b(field_70173_aa);
        }

        @Override
        public void readSpawnData(PacketBuffer buffer) {
            // The payload must not be empty or have trailing bytes. Mode is clamped to the two
            // known modes and age to 0 to 600.
            StrictPacketValidator.requirePayload(buffer, "Echo drill spawn data");
            field_70180_af.func_187227_b(OWNER_ID, buffer.func_150792_a());
            field_70180_af.func_187227_b(MODE, MathHelper.func_76125_a(buffer.func_150792_a(), MODE_DRILL, MODE_PARRY));
            field_70173_aa = MathHelper.func_76125_a(buffer.func_150792_a(), 0, MAX_LIFETIME_TICKS);
            StrictPacketValidator.requireNoTrailingBytes(buffer, "Echo drill spawn data");
        }
    }

    /** Visual marker that follows a dazed entity. */
    public static final class DazeEntity extends Carrier {
        static final DataParameter<Integer> TARGET_ID =
                EntityDataManager.func_187226_a(DazeEntity.class, DataSerializers.field_187192_b);
        static final DataParameter<Integer> END_AGE =
                EntityDataManager.func_187226_a(DazeEntity.class, DataSerializers.field_187192_b);
        static final DataParameter<Integer> SERVER_AGE =
                EntityDataManager.func_187226_a(DazeEntity.class, DataSerializers.field_187192_b);

        public DazeEntity(FMLPlayMessages.SpawnEntity packet, World world) {
            this(DAZE, world);
        }

        public DazeEntity(EntityType<? extends DazeEntity> type, World world) {
            super(type, world);
        }

        /**
         * Stores the caster for privacy and syncs the target's id; placing it at the target avoids
         * a first frame at the origin.
         */
        void configure(@Nullable ShinobiNpcEntity.CustomEntity caster, LivingEntity target) {
            this.caster = caster;
            field_70180_af.func_187227_b(TARGET_ID, target.func_145782_y());
            func_70107_b(target.func_226277_ct_(), target.func_226278_cu_(), target.func_226281_cx_());
        }

        void lastFor(int ticks) {
            // Negative ticks count as 0. Example: age 30 with ticks 40 sets end 70, and the server
            // removes the carrier once its age passes 72.
            field_70180_af.func_187227_b(END_AGE, field_70173_aa + Math.max(0, ticks));
        }

        @Override
        protected void func_70088_a() {
            field_70180_af.func_187214_a(TARGET_ID, -1);
            // An end age of 0 means a carrier that is never given lastFor removes itself after age
            // 2.
            field_70180_af.func_187214_a(END_AGE, 0);
            field_70180_af.func_187214_a(SERVER_AGE, 0);
        }

        @Override
        DataParameter<Integer> serverAge() {
            return SERVER_AGE;
        }

        public int getTargetId() {
            return field_70180_af.func_187225_a(TARGET_ID);
        }

        public int getEndAge() {
            return field_70180_af.func_187225_a(END_AGE);
        }

        @Nullable
        public LivingEntity getTarget() {
            Entity entity = field_70170_p.func_73045_a(getTargetId());
            return entity instanceof LivingEntity ? (LivingEntity) entity : null;
        }

        @Override
        public void func_70071_h_() {
            super.func_70071_h_();
            func_213317_d(Vector3d.field_186680_a);
            LivingEntity target = getTarget();
            if (target != null) {
                func_70107_b(target.func_226277_ct_(), target.func_226278_cu_(), target.func_226281_cx_());
            }
            if (field_70170_p.field_72995_K) {
                // On the client each tick catches up the age and hands the carrier to the vertigo
                // screen effect.
                catchUp();
                DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> EchoVertigoScreen.track(this));
                return;
            }
            field_70180_af.func_187227_b(SERVER_AGE, field_70173_aa);
            // Removed once the target is gone, dead or in another world, at the lifetime cap, or
            // more than 2 ticks past its end age.
            if (target == null || !target.func_70089_S() || target.field_70170_p != field_70170_p
                    || field_70173_aa > MAX_LIFETIME_TICKS
                    || field_70173_aa > getEndAge() + 2) {
                func_70106_y();
            }
        }

        @Override
        public void writeSpawnData(PacketBuffer buffer) {
            // The order is target id, age, end age, which differs from the drill's layout;
            // readSpawnData must read in exactly this order.
            buffer.func_150787_b(getTargetId());
            buffer.func_150787_b(field_70173_aa);
            buffer.func_150787_b(getEndAge());
        }

        @Override
        public void readSpawnData(PacketBuffer buffer) {
            StrictPacketValidator.requirePayload(buffer, "Echo daze spawn data");
            field_70180_af.func_187227_b(TARGET_ID, buffer.func_150792_a());
            // Both ages are clamped to 0 to 600, so a large value in the packet cannot push the
            // client past the lifetime cap.
            field_70173_aa = MathHelper.func_76125_a(buffer.func_150792_a(), 0, MAX_LIFETIME_TICKS);
            field_70180_af.func_187227_b(END_AGE, MathHelper.func_76125_a(buffer.func_150792_a(), 0, MAX_LIFETIME_TICKS));
            StrictPacketValidator.requireNoTrailingBytes(buffer, "Echo daze spawn data");
        }
    }
}

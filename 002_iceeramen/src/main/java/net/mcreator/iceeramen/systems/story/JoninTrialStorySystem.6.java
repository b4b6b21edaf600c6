package net.mcreator.iceeramen.systems.story;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import javax.annotation.Nullable;

import net.mcreator.iceeramen.IceeramenModElements;
import net.mcreator.iceeramen.config.IceeRamenConfig;
import net.mcreator.iceeramen.entity.ShinobiNpcEntity;
import net.mcreator.iceeramen.systems.diagnostics.IceeServerDiagnostics;
import net.mcreator.iceeramen.systems.jutsu.JutsuVisualBurstNetwork;
import net.mcreator.iceeramen.systems.jutsu.SubstitutionJutsuSystem;
import net.mcreator.iceeramen.systems.missions.ShinobiNpcSpawnSafety;
import net.mcreator.iceeramen.systems.missions.ShinobiNpcTemplate;
import net.mcreator.iceeramen.systems.missions.ShinobiNpcTemplateRegistry;
import net.mcreator.iceeramen.systems.movement.NpcPathingStandard;
import net.minecraft.entity.Entity;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.SoundCategory;
import net.minecraft.util.SoundEvent;
import net.minecraft.util.SoundEvents;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.world.gen.Heightmap;
import net.minecraft.world.server.ServerWorld;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "iceeramen")
public final class JoninTrialStorySystem {
    private static final ResourceLocation SUBSTITUTION_SOUND = new ResourceLocation("iceeramen", "substitution");
    /**
     * Runtime state is kept per world, and its entry is dropped once the world is no longer
     * referenced.
     */
    private static final Map<ServerWorld, CaptainRuntimeState> CAPTAIN_RUNTIME = new WeakHashMap<>();

    private static void tickTraineeHealthRegen(ShinobiNpcEntity.CustomEntity npc, LivingEntity nearestEnemy) {
        boolean inCombat;
        if (npc == null || npc.field_70170_p == null || npc.field_70170_p.func_201670_d()) {
            return;
        }
        // This runs only when the counter is a multiple of 20, and never at full health.
        if (!npc.func_70089_S() || npc.field_70173_aa % 20 != 0 || npc.func_110143_aJ() >= npc.func_110138_aP()) {
            return;
        }
        if (isTraineeInCombat(npc, nearestEnemy)) {
            inCombat = true;
        } else {
            inCombat = false;
        }
        // In-combat regen uses 12% of the configured rate, and out-of-combat regen uses 45%.
        // Example: a configured 2% with max health 40 heals 40 * 0.24 / 100 = 0.096 in combat and
        // 40 * 0.9 / 100 = 0.36 out of combat per run.
        double percentPerSecond = inCombat ? IceeRamenConfig.getInCombatHealthRegenPercentPerSecond() * 0.12D
                : IceeRamenConfig.getOutOfCombatHealthRegenPercentPerSecond() * 0.45D;
        double amount = npc.func_110138_aP() * percentPerSecond / 100.0D;
        if (amount > 0.0D) {
            // The heal is clamped to the missing health, so it never overshoots the maximum. A
            // zero or negative configured rate disables regen.
            npc.func_70691_i((float) Math.min(amount, npc.func_110138_aP() - npc.func_110143_aJ()));
        }
    }

    private static boolean isTraineeInCombat(ShinobiNpcEntity.CustomEntity npc, LivingEntity nearestEnemy) {
        if (npc == null) {
            return false;
        }
        if (npc.field_70737_aN > 0) {
            return true;
        }
        if (npc.func_70638_az() != null && npc.func_70638_az().func_70089_S()) {
            return true;
        }
        // Squared distances are compared, so 900 means a 30-block radius.
        if (nearestEnemy != null && nearestEnemy.func_70089_S() && npc.func_70068_e(nearestEnemy) <= 30.0D * 30.0D) {
            return true;
        }
        return npc.func_70643_av() != null && npc.func_70643_av().func_70089_S();
    }

    private static boolean tryRetreatingTraineeSubstitution(ShinobiNpcEntity.CustomEntity npc, LivingHurtEvent event) {
        if (npc == null || event == null || event.getAmount() <= 0.0F) {
            return false;
        }
        if (!"jonin_leadership_trainee".equals(npc.getEncounterType()) || !(npc.field_70170_p instanceof ServerWorld)) {
            return false;
        }
        ServerPlayerEntity leader = ownerOf(npc);
        if (leader == null || !isLeadershipRetreatActive(leader)) {
            return false;
        }
        ServerWorld world = (ServerWorld) npc.field_70170_p;
        long now = world.func_82737_E();
        CompoundNBT data = npc.getPersistentData();
        // The cooldown is stored as an absolute game time in persistent data. Every earlier exit
        // leaves the cooldown and the damage untouched, so a failed destination search costs
        // nothing.
        if (data.func_74763_f("jonin_trainee_substitution_until") > now) {
            return false;
        }
        Vector3d destination = findRetreatSubstitutionDestination(world, leader, npc);
        if (destination == null) {
            return false;
        }
        Vector3d original = npc.func_213303_ch();
        // The cooldown is set and the damage zeroed before the teleport. A successful substitution
        // fully cancels the hit and blocks another for 360 ticks.
        data.func_74772_a("jonin_trainee_substitution_until", now + 360L);
        event.setAmount(0.0F);
        // The log and smoke mark the spot that was left, while only smoke appears at the arrival
        // point.
        spawnTraineeSubstitutionVisuals(world, original, true);
        npc.func_70634_a(destination.field_72450_a, destination.field_72448_b, destination.field_72449_c);
        // Horizontal momentum is cleared, and upward speed is kept at 0.12 or more.
        npc.func_213293_j(0.0D, Math.max(0.12D, npc.func_213322_ci().field_72448_b), 0.0D);
        npc.field_70133_I = true;
        npc.field_70143_R = 0.0F;
        npc.func_70661_as().func_75499_g();
        npc.func_70624_b(null);
        spawnTraineeSubstitutionVisuals(world, destination, false);
        return true;
    }

    private static boolean isLeadershipRetreatActive(ServerPlayerEntity leader) {
        if (leader == null || leader.field_70170_p == null || leader.field_70170_p.func_201670_d()) {
            return false;
        }
        CompoundNBT trial = getTrial(getStoryRoot(leader));
        String stage = normalizeStage(trial.func_74779_i("stage"));
        return ("LEADERSHIP_TRAVEL".equals(stage) || "LEADERSHIP_AMBUSH_ACTIVE".equals(stage))
                && "RETREAT".equals(normalizeCommand(trial.func_74779_i("squad_command")));
    }

    private static Vector3d findRetreatSubstitutionDestination(ServerWorld world, ServerPlayerEntity leader,
            ShinobiNpcEntity.CustomEntity npc) {
        if (world == null || leader == null || npc == null) {
            return null;
        }
        Vector3d look = flattenedDirection(leader.func_70040_Z(), new Vector3d(0.0D, 0.0D, 1.0D));
        // This rotates the flattened look vector 90 degrees in the horizontal plane. Because the
        // look vector is normalized, the side vector is also unit length.
        Vector3d side = new Vector3d(-look.field_72449_c, 0.0D, look.field_72450_a);
        for (int attempt = 0; attempt < 16; attempt++) {
            // Candidates fall 2 to 5 blocks behind the leader and within 2.75 blocks to either
            // side.
            double behind = 2.0D + world.field_73012_v.nextDouble() * 3.0D;
            double sideOffset = (world.field_73012_v.nextDouble() - 0.5D) * 5.5D;
            Vector3d candidate = leader.func_213303_ch().func_178788_d(look.func_186678_a(behind))
                    .func_178787_e(side.func_186678_a(sideOffset));
            // The search starts at the leader's floored height, and findSpawnPos then tries nearby
            // heights and the surface.
            BlockPos pos = findSpawnPos(world, new BlockPos(MathHelper.func_76128_c(candidate.field_72450_a),
                    MathHelper.func_76128_c(leader.func_226278_cu_()),
                    MathHelper.func_76128_c(candidate.field_72449_c)));
            if (pos != null) {
                Vector3d destination = new Vector3d(pos.func_177958_n() + 0.5D, pos.func_177956_o(),
                        pos.func_177952_p() + 0.5D);
                // The NPC's current box is moved by the offset to the destination, so the
                // collision test checks the box the NPC would occupy there. After 16 failed tries
                // this returns null.
                AxisAlignedBB shifted = npc.func_174813_aQ().func_72317_d(destination.field_72450_a - npc.func_226277_ct_(),
                        destination.field_72448_b - npc.func_226278_cu_(), destination.field_72449_c - npc.func_226281_cx_());
                if (world.func_226665_a__(npc, shifted)) {
                    return destination;
                }
            }
        }
        return null;
    }

    private static void spawnTraineeSubstitutionVisuals(ServerWorld world, Vector3d position, boolean spawnLog) {
        if (world == null || position == null) {
            return;
        }
        if (spawnLog) {
            SubstitutionJutsuSystem.SubstitutionLogEntity log = new SubstitutionJutsuSystem.SubstitutionLogEntity(
                    SubstitutionJutsuSystem.SUBSTITUTION_LOG, world);
            // The log spawns 4 blocks above the vacated position.
            log.func_70107_b(position.field_72450_a, position.field_72448_b + 4.0D, position.field_72449_c);
            world.func_217376_c(log);
        }
        NpcPathingStandard.smoke(world, position, false);
        SoundEvent sound = IceeramenModElements.sounds.get(SUBSTITUTION_SOUND);
        // If the mod sound is not registered, a built-in sound plays instead.
        world.func_184148_a(null, position.field_72450_a, position.field_72448_b, position.field_72449_c,
                sound == null ? SoundEvents.field_187534_aX : sound, SoundCategory.PLAYERS, 0.72F, 1.0F);
    }

    private static void tryRetreatChakraJumpToLeader(ServerPlayerEntity leader, ShinobiNpcEntity.CustomEntity npc) {
        if (leader == null || npc == null || !(npc.field_70170_p instanceof ServerWorld) || !npc.func_70089_S()) {
            return;
        }
        double distanceSq = npc.func_70068_e(leader);
        // No jump happens within 13 blocks (169 squared).
        if (distanceSq < 13.0D * 13.0D) {
            return;
        }
        ServerWorld world = (ServerWorld) npc.field_70170_p;
        long now = world.func_82737_E();
        CompoundNBT data = npc.getPersistentData();
        if (data.func_74763_f("jonin_trainee_chakra_jump_until") > now) {
            return;
        }
        Vector3d direction = new Vector3d(leader.func_226277_ct_() - npc.func_226277_ct_(), 0.0D,
                leader.func_226281_cx_() - npc.func_226281_cx_());
        // A near-zero horizontal offset cannot be normalized, so the jump is skipped.
        if (direction.func_189985_c() < 1.0E-5D) {
            return;
        }
        Vector3d normalized = direction.func_72432_b();
        Vector3d current = npc.func_213322_ci();
        // The push is 1.95 beyond 26 blocks (676 squared) and 1.55 otherwise.
        double push = distanceSq > 26.0D * 26.0D ? 1.95D : 1.55D;
        // 18% of horizontal momentum is kept. Vertical speed is 0.66 plus 12% of any upward speed,
        // and downward speed adds nothing.
        npc.func_213293_j(current.field_72450_a * 0.18D + normalized.field_72450_a * push,
                0.66D + Math.max(0.0D, current.field_72448_b) * 0.12D,
                current.field_72449_c * 0.18D + normalized.field_72449_c * push);
        npc.field_70133_I = true;
        npc.field_70143_R = 0.0F;
        // 45-tick cooldown between jumps.
        data.func_74772_a("jonin_trainee_chakra_jump_until", now + 45L);
        JutsuVisualBurstNetwork.send(world, 14, npc.func_213303_ch(), new Vector3d(0.0D, 1.0D, 0.0D),
                0.45F, 0, world.field_73012_v.nextInt(), 64.0D);
    }

    private static Vector3d flattenedDirection(Vector3d direction, Vector3d fallback) {
        // A null direction counts as zero length. The order is the horizontal direction, then the
        // normalized fallback, then +Z.
        Vector3d flat = direction == null ? Vector3d.field_186680_a : new Vector3d(direction.field_72450_a, 0.0D, direction.field_72449_c);
        if (flat.func_189985_c() < 1.0E-5D) {
            return fallback == null || fallback.func_189985_c() < 1.0E-5D ? new Vector3d(0.0D, 0.0D, 1.0D) : fallback.func_72432_b();
        }
        return flat.func_72432_b();
    }

    private static LivingEntity bestLeadershipTarget(ServerPlayerEntity player, ShinobiNpcEntity.CustomEntity npc,
            OwnedStoryNpcs ownedNpcs) {
        LivingEntity trainee = nearestOwnedEnemy(ownedNpcs, npc, "jonin_leadership_trainee", "", 28.0D);
        // 400 is 20 squared. A trainee within 28 blocks is targeted only when the player is more
        // than 20 blocks away.
        return trainee != null && npc.func_70068_e(player) > 400.0D ? trainee : player;
    }

    private static LivingEntity nearestOwnedEnemy(OwnedStoryNpcs ownedNpcs, ShinobiNpcEntity.CustomEntity source,
            String firstEncounter, String secondEncounter, double range) {
        if (ownedNpcs == null || source == null || !(source.field_70170_p instanceof ServerWorld)) {
            return null;
        }
        LivingEntity best = null;
        // Starting at range squared drops candidates that are inside the box but farther than the
        // range. The box test is a cheaper pre-filter.
        double bestDistance = range * range;
        AxisAlignedBB searchBox = source.func_174813_aQ().func_186662_g(range);
        for (ShinobiNpcEntity.CustomEntity candidate : ownedNpcs.all()) {
            if (candidate == source || !candidate.func_70089_S() || !searchBox.func_72326_a(candidate.func_174813_aQ())) {
                continue;
            }
            String encounter = candidate.getEncounterType();
            // A candidate must match the first encounter type, or a non-empty second one. The
            // first type must not be null.
            if (!firstEncounter.equals(encounter)
                    && (secondEncounter == null || secondEncounter.isEmpty() || !secondEncounter.equals(encounter))) {
                continue;
            }
            double distance = source.func_70068_e(candidate);
            if (distance < bestDistance) {
                bestDistance = distance;
                best = candidate;
            }
        }
        return best;
    }

    private static ShinobiNpcEntity.CustomEntity spawnNpcNear(ServerWorld world, @Nullable ServerPlayerEntity owner,
            String templateId, int level, String encounterType, double x, double y, double z, String teamId) {
        ShinobiNpcTemplate template = ShinobiNpcTemplateRegistry.get(templateId);
        if (world == null || template == null) {
            return null;
        }
        BlockPos base = new BlockPos(MathHelper.func_76128_c(x), MathHelper.func_76128_c(y), MathHelper.func_76128_c(z));
        for (int attempt = 0; attempt < 16; attempt++) {
            // The first attempt uses the exact base column, and later ones shift it randomly by -4
            // to 4 on each axis.
            int dx = attempt == 0 ? 0 : world.field_73012_v.nextInt(9) - 4;
            int dz = attempt == 0 ? 0 : world.field_73012_v.nextInt(9) - 4;
            BlockPos pos = findSpawnPos(world, base.func_177982_a(dx, 0, dz));
            if (pos == null) {
                continue;
            }
            ShinobiNpcEntity.CustomEntity npc = (ShinobiNpcEntity.CustomEntity) ShinobiNpcEntity.entity.func_200721_a(world);
            if (npc == null) {
                continue;
            }
            npc.configure(template, level, owner, encounterType);
            npc.setEncounterTeamId(teamId);
            if ("jonin_investigation".equals(encounterType)) {
                npc.func_94061_f(true);
                npc.func_184224_h(true);
            }
            // Placement, the world check and adding the entity run in order. Any failure moves on
            // to the next attempt.
            if (ShinobiNpcSpawnSafety.placeForSpawn(world, npc, pos, true, true) && world.func_226669_j_(npc) && world.func_217376_c(npc)) {
                return npc;
            }
        }
        return null;
    }

    private static BlockPos findSpawnPos(ServerWorld world, BlockPos base) {
        if (world == null || base == null) {
            return null;
        }
        int surfaceY = world.func_201676_a(Heightmap.Type.MOTION_BLOCKING_NO_LEAVES, base.func_177958_n(), base.func_177952_p());
        // A base height of 0 or lower means the surface height is used.
        int preferredY = base.func_177956_o() > 0 ? base.func_177956_o() : surfaceY;
        // Heights around the preferred Y first, the surface as the last resort.
        int[] offsets = {0, 1, -1, 2, -2, 3, -3, 5, -5, surfaceY - preferredY};
        for (int offset : offsets) {
            BlockPos pos = new BlockPos(base.func_177958_n(), preferredY + offset, base.func_177952_p());
            if (isSpawnPosSafe(world, pos)) {
                return pos;
            }
        }
        return null;
    }

    private static boolean isSpawnPosSafe(ServerWorld world, BlockPos pos) {
        return ShinobiNpcSpawnSafety.canStandAt(world, pos);
    }

    private static void ensureInjuredShinobi(ServerPlayerEntity player) {
        ensureInjuredShinobi(player, new OwnedStoryNpcs(player));
    }

    private static void ensureInjuredShinobi(ServerPlayerEntity player, OwnedStoryNpcs ownedNpcs) {
        // 9216 is 96 squared, so the spawn happens only within 96 blocks of the investigation
        // site.
        if (!(player.field_70170_p instanceof ServerWorld) || distanceSq(player, -648.0D, -1234.0D) > 9216.0D) {
            return;
        }
        // An owned living investigation NPC blocks a second spawn.
        if (countOwnedNpcs(ownedNpcs, "jonin_investigation") > 0) {
            return;
        }
        ShinobiNpcEntity.CustomEntity npc = spawnNpcNear((ServerWorld) player.field_70170_p, player, "jonin_injured_leaf_shinobi", 1,
                "jonin_investigation", -648.0D, 53.0D, -1234.0D, "jonin_injured_" + player.func_110124_au());
        if (npc != null) {
            npc.getPersistentData().func_74778_a("iceeramen_jonin_role", "injured_shinobi");
            ownedNpcs.add(npc);
        }
    }

    private static void cleanupOwnedJoninNpcs(ServerPlayerEntity player) {
        cleanupOwnedJoninNpcs(player, new OwnedStoryNpcs(player));
    }

    private static void cleanupOwnedJoninNpcs(ServerPlayerEntity player, OwnedStoryNpcs ownedNpcs) {
        if (player == null || !(player.field_70170_p instanceof ServerWorld)) {
            return;
        }
        // Every owned NPC is removed and then the tracked list is emptied. Nothing happens outside
        // a server world.
        for (ShinobiNpcEntity.CustomEntity npc : ownedNpcs.all()) {
            npc.func_70106_y();
        }
        ownedNpcs.clear();
    }

    private static int countOwnedNpcs(OwnedStoryNpcs ownedNpcs, String encounterType) {
        if (ownedNpcs == null || encounterType == null) {
            return 0;
        }
        int count = 0;
        for (ShinobiNpcEntity.CustomEntity npc : ownedNpcs.all()) {
            if (npc.func_70089_S() && encounterType.equals(npc.getEncounterType())) {
                count++;
            }
        }
        return count;
    }

    private static final class CaptainRuntimeState {
        @Nullable
        private UUID captainUuid;
        private final Set<UUID> minionUuids = new HashSet<>();
        /**
         * MIN_VALUE sentinels make the first lifecycle and scan checks always pass.
         */
        private long lastLifecycleTick = Long.MIN_VALUE;
        private long lastCaptainFallbackScanTick = Long.MIN_VALUE;
        private long nextCaptainFallbackScanTick = Long.MIN_VALUE;
        private long nextMinionReconcileTick = Long.MIN_VALUE;
    }

    private static CaptainRuntimeState captainRuntime(ServerWorld world) {
        CaptainRuntimeState runtime = CAPTAIN_RUNTIME.get(world);
        if (runtime == null) {
            runtime = new CaptainRuntimeState();
            CAPTAIN_RUNTIME.put(world, runtime);
        }
        return runtime;
    }

    @Nullable
    private static ShinobiNpcEntity.CustomEntity findCaptain(ServerWorld world, CaptainRuntimeState runtime,
            boolean forceFallbackScan) {
        if (world == null || runtime == null) {
            return null;
        }
        // The cached UUID is rechecked every call, because the entity may have died or stopped
        // qualifying as an elite captain.
        if (runtime.captainUuid != null) {
            Entity cached = world.func_217461_a(runtime.captainUuid);
            if (cached instanceof ShinobiNpcEntity.CustomEntity && cached.func_70089_S()
                    && isEliteCaptain((ShinobiNpcEntity.CustomEntity) cached)) {
                return (ShinobiNpcEntity.CustomEntity) cached;
            }
            runtime.captainUuid = null;
            // Resetting the next scan time to the minimum lets the fallback scan run at once after
            // the cached captain is lost.
            runtime.nextCaptainFallbackScanTick = Long.MIN_VALUE;
        }
        long now = world.func_82737_E();
        if (!shouldRunCaptainFallbackScan(now, runtime.nextCaptainFallbackScanTick, forceFallbackScan)) {
            return null;
        }
        // Throttle the area scan used when the cached captain is gone.
        runtime.nextCaptainFallbackScanTick = now + 20L;
        runtime.lastCaptainFallbackScanTick = now;
        try (IceeServerDiagnostics.Scope ignored = IceeServerDiagnostics.beginCritical("jonin.elite_hunt.captain_fallback_scan",
                1L, "recovery_scan")) {
            // The first living elite captain inside the fixed box wins and is cached, so later
            // calls skip the scan.
            for (ShinobiNpcEntity.CustomEntity npc : world.func_217357_a(ShinobiNpcEntity.CustomEntity.class, captainSearchBox())) {
                if (npc.func_70089_S() && isEliteCaptain(npc)) {
                    runtime.captainUuid = npc.func_110124_au();
                    return npc;
                }
            }
            return null;
        }
    }

    static boolean shouldRunSharedCaptainLifecycle(long lastLifecycleTick, long now) {
        // This is true once per distinct tick value, so several callers in the same tick share one
        // lifecycle run.
        return lastLifecycleTick != now;
    }

    static boolean shouldRunCaptainFallbackScan(long now, long nextFallbackScanTick, boolean force) {
        // A forced call bypasses the 20-tick throttle.
        return force || now >= nextFallbackScanTick;
    }

    private static AxisAlignedBB captainSearchBox() {
        return new AxisAlignedBB(-1910.0D, -4.0D, -857.0D, -1654.0D, 140.0D, -601.0D);
    }

}

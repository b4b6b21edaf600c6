package net.mcreator.iceeramen.systems.jutsu;

import java.util.Map;
import java.util.WeakHashMap;

import javax.annotation.Nullable;

import net.mcreator.iceeramen.entity.ShinobiNpcEntity;
import net.mcreator.iceeramen.systems.missions.fight.NpcFightRuntime;
import net.mcreator.iceeramen.systems.progression.StatusController;
import net.minecraft.entity.Entity;
import net.minecraft.entity.LivingEntity;
import net.minecraft.util.EntityDamageSource;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.world.server.ServerWorld;

/**
 * NPC move that releases a handful of stinger bees.
 *
 * <p>Each sting deals light damage, slows the target and stacks drowsiness; enough stings
 * inside the stack window put the target to sleep via
 * {@link CombatControlStatusSystem#tryRootAndSilenceFrom}.</p>
 *
 * <p>Stingers are {@link KamizuruBeeBombEntity} instances in {@code stinger} mode, so a caster
 * with a live swarm (see {@link ExplosiveTagEntities#hasLiveSwarm}) cannot cast again.</p>
 */
public final class KamizuruBeeStings {
    /**
     * This id also serves as the move-parameter key and as the source tag for the slow and the
     * root.
     */
    public static final String ID = "npc_thousand_bee_stings";

    public static final int DEFAULT_STINGERS = 6;
    public static final int LIFE_TICKS = 60;
    public static final float STING_DAMAGE = 2.0f;
    /** Duration of the slow applied by each sting. */
    public static final int DROWSY_TICKS = 60;
    /** Sting stacks needed to put the target to sleep. */
    public static final int STACKS_TO_SLEEP = 3;
    /** Stacks expire if the flurry isn't continued within this window. */
    public static final int STACK_WINDOW_TICKS = 120;
    /** Root duration for the sleep: 1.5s. */
    public static final int SLEEP_TICKS = 30;
    public static final double MIN_RANGE = 4.0;
    public static final double MAX_RANGE = 20.0;

    private static final String COUNT_PARAM = "count";

    /** Target -> {stacks, lastStingTick} in server ticks. WeakKeys: dies with the mob. */
    private static final Map<LivingEntity, long[]> DROWSY = new WeakHashMap<>();

    private KamizuruBeeStings() {
    }

    /** Pure rule: next stack count given the previous stacks and the gap since the last sting. */
    public static int nextStacks(int stacks, long lastTick, long now) {
        // Example: 2 stacks with the last sting at tick 100. At tick 220 the gap is 120, not over
        // the window, so the count becomes 3; at tick 221 it resets to 1.
        return (stacks <= 0 || now - lastTick > STACK_WINDOW_TICKS) ? 1 : stacks + 1;
    }

    public static boolean sleeps(int stacks) {
        return stacks >= STACKS_TO_SLEEP;
    }

    /** Stinger count clamped to the design range. */
    public static int clampCount(double wanted) {
        // Example: 3.4 clamps to 4, 6.5 rounds to 7, and 10 clamps to 8.
        return MathHelper.func_76125_a((int) Math.round(wanted), 4, 8);
    }

    public static boolean canCast(@Nullable ShinobiNpcEntity.CustomEntity caster, @Nullable LivingEntity target) {
        if (caster == null || target == null || !caster.func_70089_S() || !target.func_70089_S()
                || target.field_70170_p != caster.field_70170_p
                || !(caster.field_70170_p instanceof ServerWorld)) {
            return false;
        }
        double distance = caster.func_70032_d(target);
        // The target must be 4 to 20 blocks away, and the caster must have no live swarm, stingers
        // included.
        return distance >= MIN_RANGE && distance <= MAX_RANGE && !ExplosiveTagEntities.hasLiveSwarm(caster);
    }

    /**
     * Release the stingers toward {@code target}. Returns whether a swarm actually spawned.
     */
    public static boolean cast(ShinobiNpcEntity.CustomEntity caster, LivingEntity target) {
        if (!canCast(caster, target)) {
            return false;
        }
        int count = clampCount(NpcFightRuntime.moveParam(caster, ID, COUNT_PARAM, DEFAULT_STINGERS));
        float yaw = caster.field_70761_aq * ((float) Math.PI / 180.0f);
        // This points opposite the body's facing (-sin, 0, cos), so the hive sits 0.32 behind the
        // caster at 78% of its height.
        Vector3d back = new Vector3d(MathHelper.func_76126_a(yaw), 0.0, -MathHelper.func_76134_b(yaw));
        Vector3d hive = caster.func_213303_ch().func_178787_e(back.func_186678_a(0.32))
                .func_72441_c(0.0, caster.func_213302_cg() * 0.78, 0.0);
        // One random seed per cast, XOR-mixed with the slot so each bee differs visually.
        int seed = caster.func_70681_au().nextInt();
        int spawned = 0;
        for (int slot = 0; slot < count; slot++) {
            double angle = Math.PI * 2.0 * slot / count;
            // Launches are mostly upward, fanned around the ring and tilted backward.
            Vector3d launch = new Vector3d(Math.cos(angle) * 0.60, 1.0, Math.sin(angle) * 0.60)
                    .func_178787_e(back.func_186678_a(0.40));
            KamizuruBeeBombEntity bee = new KamizuruBeeBombEntity(
                    ExplosiveTagEntities.BEE_BOMB, caster.field_70170_p);
            bee.configure(caster, target,
                    hive.func_72441_c(Math.cos(angle) * 0.12, slot * 0.03, Math.sin(angle) * 0.12),
                    launch, slot, count, seed ^ (slot * 5369127));
            bee.makeStinger();
            if (caster.field_70170_p.func_217376_c(bee)) {
                spawned++;
            }
        }
        // The bark plays only when at least one bee actually spawned.
        if (spawned == 0) {
            return false;
        }
        NpcFightRuntime.bark(caster, "stings");
        return true;
    }

    /** Called from {@link KamizuruBeeBombEntity} when a stinger reaches its target. */
    static void sting(LivingEntity owner, LivingEntity target, Entity bee) {
        if (target == null || !target.func_70089_S()) {
            return;
        }
        target.field_70172_ad = 0; // stings are rapid; don't let i-frames swallow the swarm
        target.func_70097_a(new EntityDamageSource("iceeramen_bee_sting", owner)
                .func_76349_b(), STING_DAMAGE);

        long now = target.field_70170_p.func_82737_E();
        long[] state = DROWSY.get(target);
        if (state == null) {
            // The entry {0, 0} has zero stacks, so the first sting always counts as 1.
            state = new long[]{0, 0};
            DROWSY.put(target, state);
        }
        int stacks = nextStacks((int) state[0], state[1], now);
        state[0] = stacks;
        state[1] = now;
        StatusController.applyMovementSlow(target, DROWSY_TICKS, 0, ID);
        if (sleeps(stacks)) {
            // Stacks reset when sleep triggers, even if the root does not land. Another sleep
            // needs a fresh 3 stings.
            state[0] = 0;
            CombatControlStatusSystem.tryRootAndSilenceFrom(owner, target, SLEEP_TICKS,
                    target.func_213303_ch(), ID);
            if (owner instanceof ShinobiNpcEntity.CustomEntity) {
                NpcFightRuntime.bark((ShinobiNpcEntity.CustomEntity) owner, "stings_sleep");
            }
        }
    }
}

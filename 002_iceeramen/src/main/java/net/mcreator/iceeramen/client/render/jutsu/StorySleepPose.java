package net.mcreator.iceeramen.client.render.jutsu;

import com.mojang.blaze3d.matrix.MatrixStack;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.client.world.ClientWorld;
import net.minecraft.entity.LivingEntity;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.vector.Vector3f;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * The lying-down sleep pose, as pure client state.
 *
 * <p>{@link #sleep} starts or extends a sleep window for an entity, {@link #wake} ends it early,
 * and a window that runs out rises on its own. {@link #begin} and {@link #end} wrap an entity's
 * render call and tip the body over around its position while the pose is active.
 */
@OnlyIn(Dist.CLIENT)
public final class StorySleepPose {
    /** Ticks the fall takes. */
    static final float FALL_TICKS = 10.0F;
    /** Ticks the rise takes; shorter than the fall. */
    static final float RISE_TICKS = 7.0F;
    /** Blocks the body is lifted at full pose. */
    static final float LIFT = 0.16F;
    /** Degrees of roll about the vertical axis at full pose. */
    static final float ROLL_DEGREES = 14.0F;

    /**
     * Entity id → timings, all in world ticks. {@code until} is the end of the sleep window;
     * a wake sets {@code wakeAt}, from which the rise is played.
     */
    private static final Map<Integer, State> STATES = new HashMap<>();

    /** Per render call: did {@link #begin} push, so {@link #end} pops. */
    private static final ArrayDeque<Boolean> PUSHED = new ArrayDeque<>();

    private StorySleepPose() {}

    private static final class State {
        final long start;
        /** End tick of the sleep window; extended by a repeated sleep. */
        long until;
        /** Wake-up start tick, or -1 while the target remains asleep. */
        long wakeAt = -1L;

        State(long start, long until) {
            this.start = start;
            this.until = until;
        }
    }

    /** Extends a sleep still in progress; a target that is already waking starts a fresh sleep. */
    public static void sleep(ClientWorld world, int entityId, float seconds) {
        if (world == null) return;
        long now = world.func_82737_E();
        // Window length: 3 seconds gives now + 60 + 10 fall ticks. Zero or negative seconds still
        // give at least 1 tick plus the fall.
        long until = now + Math.max(1L, (long) Math.ceil(seconds * 20.0F)) + (long) FALL_TICKS;
        State sp = STATES.get(entityId);
        // A target already waking gets a new start, so its fall replays from zero. A target still
        // asleep keeps its start, so only the end moves.
        if (sp == null || sp.wakeAt >= 0.0F) STATES.put(entityId, new State(now, until));
        else sp.until = until;
        // Pruning runs only above 64 entries and keeps each entry until 40 ticks past its end.
        if (STATES.size() > 64) prune(now);
    }

    public static void wake(ClientWorld world, int entityId) {
        if (world == null) return;
        State sp = STATES.get(entityId);
        // Only the first wake counts; repeating it does not restart the rise.
        if (sp != null && sp.wakeAt < 0.0F) sp.wakeAt = world.func_82737_E();
    }

    /** Current pose amount 0..1, or {@code null} when nothing is to be drawn. */
    @Nullable
    static Float amount(LivingEntity entity, float partialTicks) {
        if (STATES.isEmpty() || entity == null || entity.field_70170_p == null) return null;
        State sp = STATES.get(entity.func_145782_y());
        if (sp == null) return null;
        long tick = entity.field_70170_p.func_82737_E();
        // Past the end tick without a wake: start rising at the end tick.
        if (sp.wakeAt < 0.0F && tick > sp.until) sp.wakeAt = sp.until;

        // The fall is measured from start even while rising, so a wake in mid-fall rises from the
        // partial amount. For example, a wake 5 ticks in starts from smooth(0.5) = 0.5.
        float fall = smooth(((tick - sp.start) + partialTicks) / FALL_TICKS);
        if (sp.wakeAt >= 0.0F) {
            // Rise from the current amount; the state is dropped once fully upright.
            float up = ((tick - sp.wakeAt) + partialTicks) / RISE_TICKS;
            if (up >= 1.0F) {
                // States are removed only here, during rendering. An entity that is never rendered
                // keeps its state until prune or clear.
                STATES.remove(entity.func_145782_y());
                return null;
            }
            fall *= 1.0F - smooth(up);
        }
        // Null below 0.001, so begin() skips the push entirely.
        return fall <= 0.001F ? null : fall;
    }

    /**
     * Pose the matrix stack for one living entity's render call (balanced with {@link #end});
     * pushes only while the entity is in its pose.
     */
    public static void begin(LivingEntity entity, float partialTicks, MatrixStack stack) {
        Float amount = stack == null ? null : amount(entity, partialTicks);
        if (amount == null) {
            // FALSE is pushed too, so every end() pops the entry of its own begin(), even when
            // nested renders interleave.
            PUSHED.push(Boolean.FALSE);
            return;
        }
        float t = amount;
        float yaw = MathHelper.func_219805_h(partialTicks, entity.field_70760_ar, entity.field_70761_aq)
                * ((float) Math.PI / 180F);
        float sYaw = MathHelper.func_76126_a(yaw);
        float cYaw = MathHelper.func_76134_b(yaw);
        stack.func_227860_a_();
        // Lift slightly, tip over about the horizontal axis across the body's facing,
        // then roll a little about the vertical axis.
        stack.func_227861_a_(0.0, LIFT * t, 0.0);
        // This axis is horizontal and perpendicular to the facing. 90° times t lays the body flat
        // at full pose.
        stack.func_227863_a_(new Vector3f(-cYaw, 0.0F, -sYaw).func_229187_a_(90.0F * t));
        stack.func_227863_a_(Vector3f.field_229181_d_.func_229187_a_(ROLL_DEGREES * t));
        PUSHED.push(Boolean.TRUE);
    }

    public static void end(MatrixStack stack) {
        Boolean pushed = PUSHED.isEmpty() ? null : PUSHED.pop();
        if (pushed != null && pushed && stack != null) stack.func_227865_b_();
    }

    private static void prune(long now) {
        for (Iterator<Map.Entry<Integer, State>> it = STATES.entrySet().iterator(); it.hasNext(); ) {
            State sp = it.next().getValue();
            if (now > sp.until + 40L) it.remove();
        }
    }

    /** Drops all poses. */
    public static void clear() {
        STATES.clear();
        PUSHED.clear();
    }

    /** Smoothstep ease over [0, 1]. */
    private static float smooth(float amount) {
        float d = MathHelper.func_76131_a(amount, 0.0F, 1.0F);
        return d * d * (3.0F - 2.0F * d);
    }
}

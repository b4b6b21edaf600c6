/*
 * Keeps the jutsu effect context active on each thread, naming a phase, requirement ID, effect
 * UUID and hostile source, plus world, bounds, centre and an optional shape test for area effects.
 * Callers open a Scope with one of the enter methods, run their effect, then close scopes in
 * reverse order; each Scope remembers the context it replaced and restores it on close. The area
 * helpers reuse an enclosing area's effect UUID so nested calls share one identity. The Ink Flush
 * checks and the LivingAttackEvent handler read the current context, or one carried by the damage
 * source, to cancel attacks that SaiInkFlushSystem absorbs or blocks.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.entity.Entity;
import net.minecraft.entity.LivingEntity;
import net.minecraft.util.DamageSource;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.world.server.ServerWorld;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Tracks the provenance of the jutsu effect currently running on this thread. */
@Mod.EventBusSubscriber(modid = "iceeramen")
public final class JutsuEffectContext {
    public enum Phase { DIRECT, AREA }

    /**
     * Immutable snapshot; the constructor ensures every context has a phase, a non-empty
     * requirement and an effect UUID, and every area context also has a world and finite, ordered
     * bounds and centre.
     */
    public static final class Context {
        private final Phase phase;
        private final ServerWorld world;
        private final String requirementId;
        private final UUID effectId;
        private final Entity hostileSource;
        private final AxisAlignedBB bounds;
        private final Vector3d visualCenter;
        private final Predicate<AxisAlignedBB> intersection;

        private Context(Phase phase, ServerWorld world, String requirementId, UUID effectId,
                Entity hostileSource, AxisAlignedBB bounds, Vector3d visualCenter,
                Predicate<AxisAlignedBB> intersection) {
            if (phase == null || requirementId == null || requirementId.isEmpty() || effectId == null) {
                throw new IllegalArgumentException("Effect provenance requires phase, requirement and effect identity.");
            }
            // Direct contexts may keep a null world and null geometry.
            if (phase == Phase.AREA && (world == null || !finite(bounds) || !finite(visualCenter))) {
                throw new IllegalArgumentException("Area provenance requires server world and finite geometry.");
            }
            this.phase = phase;
            this.world = world;
            this.requirementId = requirementId;
            this.effectId = effectId;
            this.hostileSource = hostileSource;
            this.bounds = bounds;
            this.visualCenter = visualCenter;
            this.intersection = intersection;
        }
        public Phase getPhase() { return this.phase; }
        public boolean isArea() { return this.phase == Phase.AREA; }
        public ServerWorld getWorld() { return this.world; }
        public String getRequirementId() { return this.requirementId; }
        public UUID getEffectId() { return this.effectId; }
        public Entity getHostileSource() { return this.hostileSource; }
        public AxisAlignedBB getBounds() { return this.bounds; }
        public Vector3d getVisualCenter() { return this.visualCenter; }
        /**
         * The box overlap is a coarse first test; the optional predicate then narrows it to the
         * real shape. A context without bounds never intersects.
         */
        public boolean intersects(AxisAlignedBB candidate) {
            return this.bounds != null && this.bounds.func_72326_a(candidate)
                    && (this.intersection == null || this.intersection.test(candidate));
        }
        /**
         * Returns a new context with the same identity; the new predicate replaces any earlier one
         * instead of combining with it.
         */
        public Context withIntersection(Predicate<AxisAlignedBB> value) {
            return new Context(this.phase, this.world, this.requirementId, this.effectId,
                    this.hostileSource, this.bounds, this.visualCenter, value);
        }

        public boolean tryAbsorb() {
            // Absorption is only attempted for non-exempt area contexts, with this context's
            // intersects as the shape test.
            return isArea() && !SaiInkFlushSystem.isExempt(this.requirementId) && SaiInkFlushSystem.tryAbsorb(this.world,
                    this.requirementId, this.effectId, this.hostileSource, this.bounds, this.visualCenter, this::intersects);
        }
    }

    /**
     * Holds the innermost active context for this thread; only Scope sets or clears it.
     */
    private static final ThreadLocal<Context> CURRENT = new ThreadLocal<>();

    private JutsuEffectContext() {}

    /** Returns the active direct or area provenance on this thread. */
    public static Context current() {
        return CURRENT.get();
    }

    /** Returns whether the current effect is an area effect. */
    public static boolean isArea() {
        Context current = current();
        return current != null && current.isArea();
    }

    /** Creates an explicit area phase with one stable provenance identity. */
    public static Scope enterArea(ServerWorld world, String requirementId, UUID effectId,
                                  Entity hostileSource, AxisAlignedBB bounds, Vector3d visualCenter) {
        return enter(new Context(Phase.AREA, world, requirementId, effectId,
                hostileSource, bounds, visualCenter, null));
    }

    public static Scope enterArea(ServerWorld world, String requirementId, UUID effectId,
                                  Entity hostileSource, AxisAlignedBB bounds, Vector3d visualCenter,
                                  Predicate<AxisAlignedBB> intersection) {
        return enter(new Context(Phase.AREA, world, requirementId, effectId,
                hostileSource, bounds, visualCenter, intersection));
    }

    public static Scope enterArea(ServerWorld world, String requirementId, Entity hostileSource,
                                  AxisAlignedBB bounds, Vector3d visualCenter) {
        // Chooses the effect UUID: reuse an enclosing area effect in the same world with the same
        // requirement, else a non-living source's own UUID, else a random one. For example, two
        // nested calls with requirement "r" in one world share one UUID, while two calls from a
        // living caster outside any area get different UUIDs.
        Context current = current();
        UUID effectId;
        if (current != null && current.isArea() && current.getWorld() == world
                && requirementId.equals(current.getRequirementId())) {
            effectId = current.getEffectId();
        } else if (hostileSource != null && !(hostileSource instanceof LivingEntity)) {
            effectId = hostileSource.func_110124_au();
        } else {
            effectId = UUID.randomUUID();
        }
        return enterArea(world, requirementId, effectId, hostileSource, bounds, visualCenter);
    }

    public static Scope enterSphere(ServerWorld world, String requirementId, Entity hostileSource,
                                    Vector3d center, double radius) {
        if (!Double.isFinite(radius) || radius < 0.0D) {
            throw new IllegalArgumentException("Area sphere radius must be finite and non-negative.");
        }
        // A cube of side twice the radius around the centre; radius 3 at (0,64,0) spans x -3..3, y
        // 61..67, z -3..3.
        AxisAlignedBB bounds = new AxisAlignedBB(center, center).func_186662_g(radius);
        Context sphere;
        // The temporary area scope is opened only to derive the effect UUID the usual way and is
        // closed before the final scope is entered, so the returned Scope restores whatever was
        // active before this call.
        try (Scope ignored = enterArea(world, requirementId, hostileSource, bounds, center)) {
            sphere = current().withIntersection(box -> sphereIntersects(center, radius, box));
        }
        return enter(sphere);
    }

    public static Scope enterCylinder(ServerWorld world, String requirementId, Entity hostileSource,
                                      Vector3d center, double radius, double below, double above) {
        if (!Double.isFinite(radius) || radius < 0.0D || !Double.isFinite(below) || below < 0.0D
                || !Double.isFinite(above) || above < 0.0D) {
            throw new IllegalArgumentException("Area cylinder dimensions must be finite and non-negative.");
        }
        // The box reaches radius out on x and z, and below and above on y, so the cylinder need
        // not be centred vertically on the centre point.
        AxisAlignedBB bounds = new AxisAlignedBB(center.field_72450_a - radius,
                center.field_72448_b - below, center.field_72449_c - radius,
                center.field_72450_a + radius, center.field_72448_b + above,
                center.field_72449_c + radius);
        Context cylinder;
        try (Scope ignored = enterArea(world, requirementId, hostileSource, bounds, center)) {
            // The shape test uses the box's bottom and top y as the cylinder's floor and ceiling.
            cylinder = current().withIntersection(box -> JutsuAreaIntersection.cylinder(
                    center, radius, bounds.field_72338_b, bounds.field_72337_e, box));
        }
        return enter(cylinder);
    }

    public static Scope enterDirect(String requirementId, UUID effectId, Entity hostileSource) {
        // The world comes from the source only when it sits in a server world; otherwise the
        // direct context has a null world, and the world-equality checks in JutsuControlProvenance
        // fail for it.
        ServerWorld world = hostileSource != null && hostileSource.field_70170_p instanceof ServerWorld
                ? (ServerWorld) hostileSource.field_70170_p : null;
        return enter(new Context(Phase.DIRECT, world, requirementId, effectId, hostileSource, null, null, null));
    }

    /**
     * A null context is allowed and clears the thread's current context until the scope closes.
     */
    public static Scope enter(Context context) {
        return new Scope(context);
    }

    /**
     * Enters the cached Ink Flush area context of a native controller. Without one, a
     * controller still gets an explicit direct scope under its area requirement.
     */
    public static Scope enterNativeArea(Entity controller) {
        // A cached area context is installed as is; without one, a non-null controller gets a
        // direct scope under its area requirement, or "jutsu_native_direct" if that is null or
        // empty, keyed by the controller's UUID.
        Context areaContext = DeepForestAreaControlSystem.inkFlushAreaContext(controller);
        if (areaContext == null && controller != null) {
            String requirement = DeepForestAreaControlSystem.areaRequirement(controller);
            return enterDirect(requirement == null || requirement.isEmpty()
                    ? "jutsu_native_direct" : requirement, controller.func_110124_au(), controller);
        }
        return enter(areaContext);
    }

    /** Lets Ink Flush absorb the controller's native area while an area scope is active. */
    public static boolean cancelCurrentNativeArea(Entity controller) {
        // Requires an active area scope on this thread; the controller is read without a null
        // check, so it must be non-null.
        return isArea() && controller.field_70170_p instanceof ServerWorld
                && DeepForestAreaControlSystem.absorbNativeAreaByInkFlush(
                (ServerWorld) controller.field_70170_p, controller);
    }

    public static Context area(ServerWorld world, Entity source, DamageSource damageSource,
                               AxisAlignedBB bounds, Vector3d visualCenter) {
        // Builds an area context without entering it: an enclosing area in the same world, or else
        // the context carried by the damage source, donates requirement, effect UUID and hostile
        // source, and only the geometry is new.
        Context parent = current();
        if (parent == null) parent = ElementalJutsuDamage.effectContext(damageSource);
        if (parent != null && parent.isArea() && parent.getWorld() == world) {
            return new Context(Phase.AREA, world, parent.getRequirementId(), parent.getEffectId(),
                    parent.getHostileSource(), bounds, visualCenter, null);
        }
        // Otherwise the requirement comes from the damage source, then the source entity's area
        // requirement, then the damage type, then "jutsu_radial_area" when there is no damage
        // source.
        String requirement = ElementalJutsuDamage.requirementFromDamageSource(damageSource);
        if (requirement.isEmpty() && source != null) requirement = DeepForestAreaControlSystem.areaRequirement(source);
        if (requirement == null || requirement.isEmpty()) {
            requirement = damageSource == null ? "jutsu_radial_area" : damageSource.func_76355_l();
        }
        // A non-living source lends its UUID as the effect identity; a living or null source gets
        // a random UUID on each call.
        UUID effectId = source != null && !(source instanceof LivingEntity)
                ? source.func_110124_au() : UUID.randomUUID();
        return new Context(Phase.AREA, world, requirement, effectId, source, bounds, visualCenter, null);
    }

    public static Context sphere(ServerWorld world, Entity source, DamageSource damageSource,
                                 Vector3d center, double radius) {
        if (!Double.isFinite(radius) || radius < 0.0D) {
            throw new IllegalArgumentException("Area sphere radius must be finite and non-negative.");
        }
        // Unlike enterSphere this enters no scope; the caller passes the result to enter when
        // needed.
        return area(world, source, damageSource, new AxisAlignedBB(center, center).func_186662_g(radius),
                center).withIntersection(box -> sphereIntersects(center, radius, box));
    }

    public static boolean sphereIntersects(Vector3d center, double radius, AxisAlignedBB box) {
        // Clamps the centre into the box to find the box's nearest point and compares squared
        // distance with squared radius. For centre (0,0,0), radius 2 and a box spanning x 1..3, y
        // -1..1, z -1..1, the nearest point is (1,0,0) at distance 1, so it intersects. Non-finite
        // input or a negative radius gives false.
        if (!finite(center) || !finite(box) || !Double.isFinite(radius) || radius < 0.0) return false;
        double dx = Math.max(box.field_72340_a, Math.min(center.field_72450_a, box.field_72336_d)) - center.field_72450_a;
        double dy = Math.max(box.field_72338_b, Math.min(center.field_72448_b, box.field_72337_e)) - center.field_72448_b;
        double dz = Math.max(box.field_72339_c, Math.min(center.field_72449_c, box.field_72334_f)) - center.field_72449_c;
        return dx * dx + dy * dy + dz * dz <= radius * radius;
    }

    /** Returns whether Ink Flush suppresses the current area effect on the target. */
    public static boolean isCurrentAreaSuppressed(LivingEntity target) {
        Context current = current();
        // Only an area context in the target's own world with a non-exempt requirement can
        // suppress.
        if (current == null || !current.isArea() || target == null || target.field_70170_p != current.getWorld()
                || SaiInkFlushSystem.isExempt(current.getRequirementId())) return false;
        // Absorbing the whole area first spares the target without needing protection.
        if (current.tryAbsorb()) return true;
        Entity hostileSource = current.getHostileSource();
        // If the target is protected, absorption is attempted at the target's own box and
        // position, and the attack counts as suppressed whatever that attempt returns.
        if (!SaiInkFlushSystem.isProtected(current.getWorld(), target, hostileSource)) return false;
        SaiInkFlushSystem.tryAbsorb(current.getWorld(), current.getRequirementId(), current.getEffectId(),
                hostileSource, target.func_174813_aQ(), target.func_213303_ch());
        return true;
    }

    /** Checks whether the current area is absorbed by Ink Flush before it reaches the targets. */
    public static boolean preflightTargets(Iterable<? extends LivingEntity> targets,
                                           Predicate<LivingEntity> eligible) {
        Context current = current();
        // Same order as isCurrentAreaSuppressed, but over many targets: it stops at the first
        // target in the same world that is protected and accepted by eligible (null accepts all),
        // absorbs at that target, and returns true. Null or empty targets give false unless the
        // whole area was already absorbed.
        if (current == null || !current.isArea()
                || SaiInkFlushSystem.isExempt(current.getRequirementId())) return false;
        if (current.tryAbsorb()) return true;
        if (targets == null) return false;
        for (LivingEntity target : targets) {
            if (target == null || target.field_70170_p != current.getWorld()) continue;
            Entity hostileSource = current.getHostileSource();
            if (SaiInkFlushSystem.isProtected(current.getWorld(), target, hostileSource)
                    && (eligible == null || eligible.test(target))) {
                SaiInkFlushSystem.tryAbsorb(current.getWorld(), current.getRequirementId(),
                        current.getEffectId(), hostileSource, target.func_174813_aQ(),
                        target.func_213303_ch());
                return true;
            }
        }
        return false;
    }

    public static boolean preflightTargets(Iterable<? extends LivingEntity> targets) {
        return preflightTargets(targets, null);
    }

    // Cancels attacks from an area effect that Ink Flush suppresses for the target.
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onLivingAttack(LivingAttackEvent event) {
        if (event == null) return;
        if (!(event.getEntityLiving().field_70170_p instanceof ServerWorld)) return;

        // A context carried by the damage source is preferred; the thread's current context is
        // only the fallback.
        Context source = ElementalJutsuDamage.effectContext(event.getSource());
        if (source == null) source = current();
        if (source == null || !source.isArea()
                || source.getWorld() != event.getEntityLiving().field_70170_p) return;
        // The context is entered because isCurrentAreaSuppressed reads only the thread-local;
        // closing the scope restores the prior context after the check.
        try (Scope ignored = enter(source)) {
            if (isCurrentAreaSuppressed(event.getEntityLiving())) event.setCanceled(true);
        }
    }

    private static boolean finite(Vector3d vector) {
        return vector != null && Double.isFinite(vector.field_72450_a)
                && Double.isFinite(vector.field_72448_b) && Double.isFinite(vector.field_72449_c);
    }

    private static boolean finite(AxisAlignedBB box) {
        // Also rejects boxes whose minimum exceeds the maximum on any axis.
        return box != null && Double.isFinite(box.field_72340_a) && Double.isFinite(box.field_72338_b)
                && Double.isFinite(box.field_72339_c) && Double.isFinite(box.field_72336_d)
                && Double.isFinite(box.field_72337_e) && Double.isFinite(box.field_72334_f)
                && box.field_72340_a <= box.field_72336_d && box.field_72338_b <= box.field_72337_e
                && box.field_72339_c <= box.field_72334_f;
    }

    /**
     * Installs its context on construction and restores the replaced one on close; a second close
     * does nothing, and closing while another context is current throws.
     */
    public static final class Scope implements AutoCloseable {
        /**
         * Field initialisers run before the constructor body, so this captures the context that
         * was current before this scope installs its own.
         */
        private final Context previous = current();
        private final Context installed;
        private boolean closed;

        private Scope(Context installed) {
            this.installed = installed;
            if (installed == null) {
                CURRENT.remove();
            } else {
                CURRENT.set(installed);
            }
        }

        @Override
        public void close() {
            if (closed) return;
            // An out-of-order close throws before marking the scope closed, so the thread-local is
            // left unchanged and a later close in the right order can still succeed.
            if (current() != installed) {
                throw new IllegalStateException("Effect scopes must close in nesting order.");
            }
            closed = true;
            if (previous == null) {
                CURRENT.remove();
            } else {
                CURRENT.set(previous);
            }
        }
    }
}

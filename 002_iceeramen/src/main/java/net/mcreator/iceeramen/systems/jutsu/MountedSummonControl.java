/*
 * Blocks control of a ridden summon while the summon or its controlling rider is rooted or
 * jutsu-silenced. mount and rider check a live vehicle and rider pair in both directions. state
 * lazily attaches a State to the body and resets it whenever the rider changes. tick zeroes the
 * body's stored inputs, interrupts its action once on entering the blocked state, and freezes it
 * with the rider seated; filter masks incoming network input the same way. holdRider and
 * moveRiderToward let outside effects pin a rider with its mount or drag the pair through swept
 * collision checks.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.util.Objects;
import java.util.UUID;

import net.minecraft.entity.Entity;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.MoverType;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.vector.Vector3d;

/** Suppresses control of a mounted summon while the summon or its rider is rooted or silenced. */
final class MountedSummonControl {
    private MountedSummonControl() {
    }

    /**
     * Per-body record: the UUID of the rider it was built for, whether the previous tick was
     * blocked (used to detect the start of a block), and a mask of low buttons that must be
     * released before they act again.
     */
    static final class State {
        UUID rider;
        boolean blocked;
        int awaitingRelease;

        /**
         * While restrained only bit 0x10 passes; afterwards the low four buttons are ignored until
         * they have been released once.
         */
        int buttons(int raw, boolean restraint) {
            if (restraint) {
                awaitingRelease = 0b1111;
                return raw & 0x10;
            }
            // A mask bit clears only on a tick when that raw button is up. Example: mask 0b1111
            // and raw 0b0101 leave mask 0b0101 and output 0; raw 0b0100 leaves mask 0b0100 and
            // output 0; raw 0b0101 then outputs 0b0001.
            awaitingRelease &= raw;
            return raw & ~awaitingRelease;
        }
    }

    static boolean supported(Entity entity) {
        return entity instanceof AnimalSummonEntity || SageSummonRules.isSummon(entity);
    }

    static LivingEntity mount(Entity rider) {
        // Returns the vehicle only when the rider is alive, the vehicle is a supported summon that
        // is alive and in the same world, and the rider is both one of its passengers and its
        // controlling passenger; otherwise null.
        if (rider == null || rider.field_70128_L || !rider.func_70089_S()) return null;
        Entity vehicle = rider.func_184187_bx();
        return supported(vehicle) && !vehicle.field_70128_L && vehicle.func_70089_S()
                && vehicle.field_70170_p == rider.field_70170_p
                && vehicle.func_184188_bt().contains(rider) && vehicle.func_184179_bs() == rider
                ? (LivingEntity) vehicle
                : null;
    }

    private static Entity rider(LivingEntity body) {
        Entity rider = body.func_184179_bs();
        // Runs the mount check in reverse, so a dead controlling passenger, or one whose own
        // vehicle fails the checks, counts as no rider.
        return mount(rider) == body ? rider : null;
    }

    private static State state(LivingEntity body) {
        State state;
        if (body instanceof AnimalSummonEntity entity) {
            if (entity.restraint == null) entity.restraint = new State();
            state = entity.restraint;
        } else if (body instanceof GamakichiEntity entity) {
            if (entity.restraint == null) entity.restraint = new State();
            state = entity.restraint;
        } else if (body instanceof GamabuntaEntity entity) {
            if (entity.restraint == null) entity.restraint = new State();
            state = entity.restraint;
        } else if (body instanceof MandaEntity entity) {
            if (entity.restraint == null) entity.restraint = new State();
            state = entity.restraint;
        } else if (body instanceof DragonSageEntity entity) {
            if (entity.restraint == null) entity.restraint = new State();
            state = entity.restraint;
        } else if (body instanceof ExplosionC2DragonEntity entity) {
            if (entity.restraint == null) entity.restraint = new State();
            state = entity.restraint;
        } else {
            // Every body that matches none of the types above reaches this cast, so a body of any
            // other class throws ClassCastException here.
            WoodGolemEntity entity = (WoodGolemEntity) body;
            if (entity.restraint == null) entity.restraint = new State();
            state = entity.restraint;
        }
        Entity rider = rider(body);
        UUID id = rider == null ? null : rider.func_110124_au();
        // Comparing UUIDs also covers mounting and dismounting (null), so a new rider never
        // inherits the previous rider's blocked flag or held-button mask.
        if (!Objects.equals(id, state.rider)) {
            state.rider = id;
            state.blocked = false;
            state.awaitingRelease = 0;
        }
        return state;
    }

    private static boolean restrained(Entity entity) {
        return entity != null && (CombatControlStatusSystem.isMovementRooted(entity)
                || CombatControlStatusSystem.isJutsuSilenced(entity));
    }

    static boolean blocked(LivingEntity body) {
        return restrained(body) || restrained(rider(body));
    }

    static boolean tick(LivingEntity body) {
        State state = state(body);
        boolean current = blocked(body);
        if (!current) {
            state.blocked = false;
            return false;
        }
        // The mask is re-armed on every blocked tick, so when the restraint ends, buttons still
        // held from before stay ignored until they are let go.
        state.awaitingRelease = 0b1111;
        clearInputs(body);
        // Checking the flag before setting it makes the action interrupt run once per restraint
        // rather than every tick.
        if (!state.blocked) interrupt(body);
        state.blocked = true;
        freeze(body);
        Entity rider = rider(body);
        // Re-seats the rider on the frozen body so the rider's position follows the summon.
        if (rider != null) body.func_184232_k(rider);
        return true;
    }

    static AnimalInputNetwork.Input filter(LivingEntity body, AnimalInputNetwork.Input input) {
        boolean current = blocked(body);
        // While blocked, only flag 0x10 passes and the forward and strafe axes are zeroed, but yaw
        // and pitch still pass through.
        int flags = state(body).buttons(input.flags, current);
        if (current) clearInputs(body);
        return new AnimalInputNetwork.Input(input.entity, input.sequence, flags,
                current ? 0F : input.forward, current ? 0F : input.strafe, input.yaw, input.pitch);
    }

    /** Holds a mounted rider and its summon in place. */
    static boolean holdRider(LivingEntity body) {
        LivingEntity vehicle = mount(body);
        if (vehicle == null) return false;
        // tick acts only if the vehicle or its rider is restrained; the freezes and the re-seat
        // below happen either way.
        tick(vehicle);
        freeze(vehicle);
        freeze(body);
        vehicle.func_184232_k(body);
        return true;
    }

    /**
     * Moves the summon together with its rider toward the target in small steps, stopping at the
     * first step that is unsafe or makes no progress.
     */
    static Vector3d moveRiderToward(LivingEntity body, Vector3d target) {
        LivingEntity vehicle = mount(body);
        if (vehicle == null) throw new IllegalArgumentException("A mounted pull requires a controlling rider");
        holdRider(body);
        Vector3d delta = target.func_178788_d(body.func_213303_ch());
        // The move is split into steps of at most 0.25 blocks, clamped to 1..4096. Example: a
        // length of 1.1 gives ceil(4.4) = 5 steps of 0.22 each.
        int stops = (int) Math.min(4096, Math.max(1, Math.ceil(delta.func_72433_c() / 0.25)));
        // 4096 steps of 0.25 cover exactly 1024 blocks, so longer pulls are refused and the
        // current position is returned after the hold.
        if (delta.func_72433_c() > 1024) return body.func_213303_ch();
        Vector3d stop = delta.func_186678_a(1D / stops);
        for (int i = 0; i < stops; i++) {
            AxisAlignedBB nextVehicle = vehicle.func_174813_aQ().func_216361_a(stop);
            AxisAlignedBB nextRider = body.func_174813_aQ().func_216361_a(stop);
            // Both boxes are checked before the vehicle moves; only the vehicle is moved, and the
            // rider is carried by re-seating.
            if (!safeSweep(vehicle, nextVehicle) || !safeSweep(body, nextRider)) break;
            Vector3d beforeVehicle = vehicle.func_213303_ch();
            vehicle.func_213315_a(MoverType.PLAYER, stop);
            vehicle.func_184232_k(body);
            // A squared shift under 1e-12 (about 1e-6 blocks) means the step was blocked, so the
            // loop stops instead of repeating it.
            if (vehicle.func_213303_ch().func_72436_e(beforeVehicle) < 1.0e-12) break;
        }
        freeze(vehicle);
        freeze(body);
        return body.func_213303_ch();
    }

    private static boolean safeSweep(Entity body, AxisAlignedBB next) {
        Entity mount = body instanceof LivingEntity living ? mount(living) : null;
        // The loaded check uses the mount's frame when the body is a mounted rider, and the
        // collision test shrinks the box by 0.001 so surfaces only touched do not count as
        // blocking.
        return SageSummonMovement.loaded(mount == null ? body : mount, next)
                && body.field_70170_p.func_226665_a__(body, next.func_186664_h(0.001));
    }

    private static void freeze(Entity body) {
        // Zeroes velocity, marks it changed so the stop is sent out, and clears fall distance so
        // time spent frozen builds up no fall damage.
        body.func_213317_d(Vector3d.field_186680_a);
        body.field_70133_I = true;
        body.field_70143_R = 0F;
    }

    private static void clearInputs(LivingEntity body) {
        if (body instanceof AnimalSummonEntity entity) {
            entity.strafeInput = 0; entity.forwardInput = 0; entity.toggle = false; entity.jump = false;
            entity.right = false; entity.left = false; entity.wasToggle = false; entity.wasJump = false;
            entity.wasRight = false;
        } else if (body instanceof GamakichiEntity entity) {
            entity.strafeInput = 0; entity.forwardInput = 0; entity.queuedAttack = false;
            entity.attackHeld = false;
        } else if (body instanceof GamabuntaEntity entity) {
            entity.strafeInput = 0; entity.forwardInput = 0; entity.controls.reset();
        } else if (body instanceof MandaEntity entity) {
            entity.strafeInput = 0; entity.forwardInput = 0; entity.controls.reset();
        } else if (body instanceof DragonSageEntity entity) {
            entity.strafeInput = 0; entity.forwardInput = 0; entity.controls.reset();
        } else if (body instanceof WoodGolemEntity entity) {
            entity.strafeInput = 0; entity.forwardInput = 0; entity.sprintInput = false; entity.controls.reset();
        } else if (body instanceof ExplosionC2DragonEntity entity) {
            entity.strafeInput = 0; entity.forwardInput = 0; entity.buttons = 0;
        }
    }

    /**
     * Each summon type drops its current action differently; the animal summon ends a dive before
     * it clears tail targets, uncloaks and idles.
     */
    private static void interrupt(LivingEntity body) {
        if (body instanceof AnimalSummonEntity entity) {
            if (entity.action().startsWith("dive")) AnimalPathSummons.endDive(entity);
            entity.tailTargets.clear(); entity.cloak(false); entity.action("idle");
        } else if (body instanceof GamakichiEntity entity) {
            entity.action("idle");
        } else if (body instanceof GamabuntaEntity entity) {
            entity.action(entity.swordDrawn() ? "sword_idle" : "idle");
        } else if (body instanceof MandaEntity entity) {
            MandaSummons.finishWrap(entity); entity.action("idle");
        } else if (body instanceof WoodGolemEntity entity) {
            WoodGolemSummons.interruptForRestraint(entity);
        } else if (body instanceof DragonSageEntity entity) {
            entity.action(entity.flying() ? "flapping" : "waiting");
        } else if (body instanceof ExplosionC2DragonEntity entity) {
            entity.mouthReleased = true;
        }
    }
}

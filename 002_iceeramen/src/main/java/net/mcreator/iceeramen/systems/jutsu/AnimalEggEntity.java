/*
 * Drops an egg from a summoned bird and bursts it on the nearest block or enemy along its path.
 * initialize places it, gives it a fraction of the bird's velocity and records the bird's session.
 * Each server tick after that adds gravity, sweeps the move for block and entity hits, and calls
 * the session's explosion at the closest one. The egg discards itself after 200 ticks, once spent,
 * when AnimalPathSummons.eggAlive rejects it, or when its path is not loaded. Removal also drops
 * it from the session's egg collection. Nothing is written to or read from NBT, and func_184198_c
 * returns false.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.util.Optional;

import net.minecraft.entity.Entity;
import net.minecraft.entity.EntityType;
import net.minecraft.entity.LivingEntity;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.network.IPacket;
import net.minecraft.particles.ParticleTypes;
import net.minecraft.util.math.BlockRayTraceResult;
import net.minecraft.util.math.RayTraceContext;
import net.minecraft.util.math.RayTraceResult;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.world.World;
import net.minecraftforge.fml.network.FMLPlayMessages;
import net.minecraftforge.fml.network.NetworkHooks;

/** Egg dropped by a summoned bird: falls under gravity and bursts on the first block or enemy it hits. */
public final class AnimalEggEntity extends Entity {
    private AnimalPathSummons.Session session;
    private AnimalSummonEntity bird;
    private boolean spent;

    public AnimalEggEntity(EntityType<? extends AnimalEggEntity> type, World world) {
        super(type, world);
    }

    public AnimalEggEntity(FMLPlayMessages.SpawnEntity packet, World world) {
        this(AnimalEntities.EGG, world);
    }

    void initialize(AnimalSummonEntity bird, Vector3d position) {
        this.bird = bird;
        this.session = AnimalPathSummons.session(bird);
        func_70107_b(position.field_72450_a, position.field_72448_b, position.field_72449_c);
        // Keeps a quarter of the bird's horizontal speed, drops its vertical speed and adds a
        // downward push; a bird moving (0.8, 0.3, 0) gives (0.2, -0.15, 0).
        func_213317_d(bird.func_213322_ci().func_216372_d(0.25, 0.0, 0.25).func_72441_c(0.0, -0.15, 0.0));
    }

    AnimalPathSummons.Session ownerSession() {
        return session;
    }

    AnimalSummonEntity summoningBird() {
        return bird;
    }

    @Override
    protected void func_70088_a() {
    }

    @Override
    protected void func_70037_a(CompoundNBT compound) {
    }

    @Override
    protected void func_213281_b(CompoundNBT compound) {
    }

    @Override
    public boolean func_184198_c(CompoundNBT compound) {
        return false;
    }

    @Override
    public IPacket<?> func_213297_N() {
        return NetworkHooks.getEntitySpawningPacket(this);
    }

    @Override
    public void func_70071_h_() {
        super.func_70071_h_();
        if (field_70170_p.field_72995_K) {
            return;
        }
        // The client returns before this point, so expiry and hit tests run only on the server.
        if (spent || field_70173_aa >= 200 || !AnimalPathSummons.eggAlive(this)) {
            func_70106_y();
            return;
        }
        Vector3d start = func_213303_ch();
        // Gravity of 0.06 is added before the sweep, so the ray and the box cover the distance
        // actually travelled this tick.
        Vector3d motion = func_213322_ci().func_72441_c(0.0, -0.06, 0.0);
        Vector3d end = start.func_178787_e(motion);
        // The box stretched along the motion feeds both the loaded-area check and, grown by 0.5,
        // the enemy search.
        net.minecraft.util.math.AxisAlignedBB path = func_174813_aQ().func_216361_a(motion);
        if (!AnimalPathSummons.loaded(field_70170_p, path)) {
            func_70106_y();
            return;
        }
        BlockRayTraceResult blockHit = field_70170_p.func_217299_a(new RayTraceContext(start, end,
                RayTraceContext.BlockMode.COLLIDER, RayTraceContext.FluidMode.NONE, this));
        Vector3d hit = blockHit.func_216346_c() == RayTraceResult.Type.MISS
                ? null
                : blockHit.func_216347_e();
        // bestFraction holds the squared distance from start to the block hit, or Double.MAX_VALUE
        // when the ray misses, so an entity wins only if it is strictly closer.
        double bestFraction = hit == null ? Double.MAX_VALUE : start.func_72436_e(hit);
        for (LivingEntity candidate : MultipartCombatTargets.livingEntities(field_70170_p,
                path.func_186662_g(0.5),
                target -> AnimalPathSummons.enemy(session.owner, target))) {
            Optional<Vector3d> candidateHit = Optional.ofNullable(MultipartCombatTargets.rayHit(
                    candidate, start, end, 0.3));
            if (candidateHit.isPresent() && start.func_72436_e(candidateHit.get()) < bestFraction) {
                hit = candidateHit.get();
                bestFraction = start.func_72436_e(hit);
            }
        }
        if (hit != null) {
            // The flag is set before the burst so a later tick, if one runs, discards the egg
            // instead of exploding again.
            spent = true;
            // Lifts the burst point 0.05 above the hit.
            func_70107_b(hit.field_72450_a, hit.field_72448_b + 0.05, hit.field_72449_c);
            AnimalPathSummons.explosion(session, this, func_213303_ch(), 2.6, 8.0f);
            // Status byte 61 goes to clients and is handled in func_70103_a to draw the burst
            // particles.
            field_70170_p.func_72960_a(this, (byte) 61);
            func_70106_y();
            return;
        }
        // With no hit the egg keeps the gravity-added motion and is placed directly at the swept
        // end point.
        func_213317_d(motion);
        func_70107_b(end.field_72450_a, end.field_72448_b, end.field_72449_c);
    }

    @Override
    public void func_70106_y() {
        // session is null on client copies built from the spawn packet, since only initialize sets
        // it.
        if (session != null) {
            session.eggs.remove(this);
        }
        super.func_70106_y();
    }

    @Override
    public void func_70103_a(byte event) {
        if (event == 61) {
            // Twenty particles spread sideways with a Gaussian spread and rise with a random
            // upward speed of up to 0.2.
            for (int i = 0; i < 20; i++) {
                field_70170_p.func_195594_a(ParticleTypes.field_197598_I,
                        func_226277_ct_(), func_226278_cu_(), func_226281_cx_(),
                        field_70146_Z.nextGaussian() * 0.15, field_70146_Z.nextDouble() * 0.2,
                        field_70146_Z.nextGaussian() * 0.15);
            }
            return;
        }
        super.func_70103_a(event);
    }
}

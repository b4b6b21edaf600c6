package net.mcreator.iceeramen.systems.jutsu;

import net.minecraft.entity.LivingEntity;
import net.minecraft.util.math.vector.Vector3d;

/**
 * Opt-in interface ({@link KamuiRift}) letting a projectile entity re-emerge from a rift as a
 * fresh attack; the entity performs its own relocation.
 */
public interface KamuiRiftRelocatable {

    /** True while the projectile may be taken by the rift. */
    boolean isKamuiRiftable();

    /**
     * Relaunch the projectile from {@code origin} along {@code direction} at {@code speed} as an
     * attack of {@code attacker}. Return {@code false} to reject the relocation; the rift then
     * absorbs the projectile instead.
     */
    boolean relocateForKamuiRift(LivingEntity attacker, Vector3d origin, Vector3d direction, double speed);
}

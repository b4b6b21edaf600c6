// Stand-in for Minecraft (host, not rebuilt): net.minecraft.world.Explosion, only the members the mod calls.
package net.minecraft.world;

import javax.annotation.Nullable;
import net.minecraft.entity.Entity;
import net.minecraft.entity.LivingEntity;
import net.minecraft.util.DamageSource;
import net.minecraft.util.math.vector.Vector3d;

/** An explosion's plain facts; nothing is broken or pushed. */
public class Explosion {
	private final World world;
	@Nullable private final Entity exploder;
	private final DamageSource damageSource;
	private final double x, y, z;
	private final float size;
	private final boolean causesFire;
	private final Mode mode;

	public Explosion(World world, @Nullable Entity exploder, @Nullable DamageSource source, @Nullable ExplosionContext context, double x, double y, double z, float size, boolean causesFire, Mode mode) {
		this.world = world; this.exploder = exploder; this.x = x; this.y = y; this.z = z; this.size = size; this.causesFire = causesFire; this.mode = mode;
		this.damageSource = source == null ? DamageSource.func_188405_b(func_94613_c()) : source;
	}

	/** Fraction of the entity visible from the point; with no blocks in the way, 1. */
	public static float func_222259_a(Vector3d from, Entity entity) { return 1.0F; }

	public DamageSource func_199591_b() { return damageSource; }
	@Nullable public LivingEntity func_94613_c() {
		if (exploder instanceof LivingEntity) return (LivingEntity) exploder;
		return null;
	}
	@Nullable public Entity getExploder() { return exploder; }
	public Vector3d getPosition() { return new Vector3d(x, y, z); }

	public enum Mode { NONE, BREAK, DESTROY }
}

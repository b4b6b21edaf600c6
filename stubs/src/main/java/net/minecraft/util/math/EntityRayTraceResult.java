// Stand-in for Minecraft (host, not rebuilt): net.minecraft.util.math.EntityRayTraceResult, only the members the mod calls.
package net.minecraft.util.math;

import net.minecraft.entity.Entity;
import net.minecraft.util.math.vector.Vector3d;

public class EntityRayTraceResult extends RayTraceResult {
	private final Entity entity;

	public EntityRayTraceResult(Entity entity) { this(entity, entity.func_213303_ch()); }
	public EntityRayTraceResult(Entity entity, Vector3d hit) { super(hit); this.entity = entity; }

	public Entity func_216348_a() { return entity; }
	@Override public RayTraceResult.Type func_216346_c() { return RayTraceResult.Type.ENTITY; }
}

// Stand-in for Minecraft's client (host, not rebuilt): net.minecraft.client.renderer.ActiveRenderInfo, only the members the mod calls.
package net.minecraft.client.renderer;

import net.minecraft.entity.Entity;
import net.minecraft.util.math.vector.Quaternion;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.util.math.vector.Vector3f;

/** The camera: position, angles, rotation and its look/up/left vectors, set with setDirection/setPosition. */
public class ActiveRenderInfo {
	private boolean field_216789_a;
	private Entity field_216791_c;
	private Vector3d field_216792_d = Vector3d.field_186680_a;
	private final Vector3f field_216794_f = new Vector3f(0.0F, 0.0F, 1.0F);
	private final Vector3f field_216795_g = new Vector3f(0.0F, 1.0F, 0.0F);
	private final Vector3f field_216796_h = new Vector3f(1.0F, 0.0F, 0.0F);
	private float field_216797_i;
	private float field_216798_j;
	private final Quaternion field_227994_k_ = new Quaternion(0.0F, 0.0F, 0.0F, 1.0F);
	private boolean field_216799_k;

	/** Sets yaw and pitch, and the rotation and vectors from them. */
	public void func_216776_a(float yaw, float pitch) {
		field_216797_i = pitch; field_216798_j = yaw;
		Quaternion q = Vector3f.field_229181_d_.func_229187_a_(-yaw);
		q.func_195890_a(Vector3f.field_229179_b_.func_229187_a_(pitch));
		field_227994_k_.func_227066_a_(q.func_195889_a(), q.func_195891_b(), q.func_195893_c(), q.func_195894_d());
		field_216794_f.func_195905_a(0.0F, 0.0F, 1.0F); field_216794_f.func_214905_a(q);
		field_216795_g.func_195905_a(0.0F, 1.0F, 0.0F); field_216795_g.func_214905_a(q);
		field_216796_h.func_195905_a(1.0F, 0.0F, 0.0F); field_216796_h.func_214905_a(q);
	}
	public void func_216775_b(Vector3d pos) { field_216792_d = pos; }
	/**
	 * Minecraft has no such setter. Its camera update sets these along with the angles and the
	 * position from the entity, while this stub records only the entity and the flags.
	 */
	public void setRenderViewEntity(Entity entity, boolean thirdPerson) { field_216791_c = entity; field_216799_k = thirdPerson; field_216789_a = entity != null; }
	public Vector3d func_216785_c() { return field_216792_d; }
	public float func_216777_e() { return field_216797_i; }
	public float func_216778_f() { return field_216798_j; }
	public Quaternion func_227995_f_() { return field_227994_k_; }
	public Entity func_216773_g() { return field_216791_c; }
	public boolean func_216786_h() { return field_216789_a; }
	public boolean func_216770_i() { return field_216799_k; }
	public Vector3f func_227996_l_() { return field_216794_f; }
	public Vector3f func_227997_m_() { return field_216795_g; }
}

// Stand-in for Minecraft (host, not rebuilt): net.minecraft.util.EntityDamageSource, only the members the mod calls.
package net.minecraft.util;

import javax.annotation.Nullable;
import net.minecraft.entity.Entity;
import net.minecraft.entity.LivingEntity;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.util.text.ITextComponent;
import net.minecraft.util.text.TranslationTextComponent;

public class EntityDamageSource extends DamageSource {
	@Nullable protected final Entity field_76386_o;

	public EntityDamageSource(String type, @Nullable Entity entity) { super(type); this.field_76386_o = entity; }

	@Override @Nullable public Entity func_76364_f() { return field_76386_o; }
	@Override @Nullable public Vector3d func_188404_v() { return field_76386_o != null ? field_76386_o.func_213303_ch() : null; }
	/**
	 * Unlike Minecraft, this never picks the ".item" death message when the attacker holds a named
	 * item.
	 */
	@Override public ITextComponent func_151519_b(LivingEntity victim) {
		Entity by = func_76346_g();
		return by == null ? super.func_151519_b(victim) : new TranslationTextComponent("death.attack." + msgId, victim.func_145748_c_(), by.func_145748_c_());
	}
	@Override public String toString() { return "EntityDamageSource (" + field_76386_o + ")"; }
}

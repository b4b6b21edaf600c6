// Stand-in for Minecraft (host, not rebuilt): net.minecraft.util.DamageSource, only the members the mod calls.
package net.minecraft.util;

import javax.annotation.Nullable;
import net.minecraft.entity.Entity;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.player.PlayerEntity;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.util.text.ITextComponent;
import net.minecraft.util.text.TranslationTextComponent;

public class DamageSource {
	public static final DamageSource field_76372_a = new DamageSource("inFire").func_76361_j();
	public static final DamageSource field_180137_b = new DamageSource("lightningBolt");
	public static final DamageSource field_76370_b = new DamageSource("onFire").func_76348_h().func_76361_j();
	public static final DamageSource field_76371_c = new DamageSource("lava").func_76361_j();
	public static final DamageSource field_190095_e = new DamageSource("hotFloor").func_76361_j();
	public static final DamageSource field_76368_d = new DamageSource("inWall").func_76348_h();
	public static final DamageSource field_191291_g = new DamageSource("cramming").func_76348_h();
	public static final DamageSource field_76369_e = new DamageSource("drown").func_76348_h();
	public static final DamageSource field_76366_f = new DamageSource("starve").func_76348_h().func_151518_m();
	public static final DamageSource field_76367_g = new DamageSource("cactus");
	public static final DamageSource field_76379_h = new DamageSource("fall").func_76348_h();
	public static final DamageSource field_188406_j = new DamageSource("flyIntoWall").func_76348_h();
	public static final DamageSource field_76380_i = new DamageSource("outOfWorld").func_76348_h().func_76359_i();
	public static final DamageSource field_76377_j = new DamageSource("generic").func_76348_h();
	public static final DamageSource field_76376_m = new DamageSource("magic").func_76348_h().func_82726_p();
	public static final DamageSource field_82727_n = new DamageSource("wither").func_76348_h();
	public static final DamageSource field_82728_o = new DamageSource("anvil");
	public static final DamageSource field_82729_p = new DamageSource("fallingBlock");
	public static final DamageSource field_188407_q = new DamageSource("dragonBreath").func_76348_h();

	protected final String msgId;
	private boolean unblockable, creative, absolute, fire, projectile, magic, explosion;

	public DamageSource(String type) { this.msgId = type; }

	public static DamageSource func_76358_a(LivingEntity mob) { return new EntityDamageSource("mob", mob); }
	public static DamageSource func_76365_a(PlayerEntity player) { return new EntityDamageSource("player", player); }
	public static DamageSource func_76356_a(Entity projectile, @Nullable Entity shooter) { return new IndirectEntityDamageSource("thrown", projectile, shooter).func_76349_b(); }
	public static DamageSource func_76354_b(Entity source, @Nullable Entity shooter) { return new IndirectEntityDamageSource("indirectMagic", source, shooter).func_76348_h().func_82726_p(); }
	/**
	 * The game also marks both explosion sources as scaled by difficulty.
	 */
	public static DamageSource func_188405_b(@Nullable LivingEntity owner) { return owner != null ? new EntityDamageSource("explosion.player", owner).func_94540_d() : new DamageSource("explosion").func_94540_d(); }
	public static DamageSource causeMobDamage(LivingEntity mob) { return func_76358_a(mob); }

	public String func_76355_l() { return msgId; }
	/**
	 * Here the true source falls back to the immediate source; in the game it is the other way
	 * round, the immediate source returning the true source, which is null on this base class.
	 */
	@Nullable public Entity func_76346_g() { return func_76364_f(); }
	@Nullable public Entity func_76364_f() { return null; }
	@Nullable public Entity getTrueSource() { return func_76346_g(); }
	@Nullable public Entity getEntity() { return func_76346_g(); }
	@Nullable public Vector3d func_188404_v() { return null; }
	/**
	 * Always the plain key; the game uses "death.attack.<id>.player" with the attacker's name when
	 * the victim has an attacking entity.
	 */
	public ITextComponent func_151519_b(LivingEntity victim) { return new TranslationTextComponent("death.attack." + msgId, victim.func_145748_c_()); }

	public boolean func_76363_c() { return unblockable; }
	public boolean func_76357_e() { return creative; }
	public boolean func_151517_h() { return absolute; }
	public boolean func_76347_k() { return fire; }
	public boolean func_76352_a() { return projectile; }
	public boolean func_82725_o() { return magic; }
	public boolean func_94541_c() { return explosion; }
	public DamageSource func_76348_h() { unblockable = true; return this; }
	public DamageSource func_76359_i() { creative = true; return this; }
	public DamageSource func_151518_m() { absolute = true; return this; }
	public DamageSource func_76361_j() { fire = true; return this; }
	public DamageSource func_76349_b() { projectile = true; return this; }
	public DamageSource func_82726_p() { magic = true; return this; }
	public DamageSource func_94540_d() { explosion = true; return this; }

	@Override public String toString() { return "DamageSource (" + msgId + ")"; }
}

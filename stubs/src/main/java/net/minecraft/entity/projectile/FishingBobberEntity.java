// Stand-in for Minecraft (host, not rebuilt): net.minecraft.entity.projectile.FishingBobberEntity, only the members the mod calls.
package net.minecraft.entity.projectile;

import net.minecraft.entity.Entity;
import net.minecraft.entity.EntityType;
import net.minecraft.entity.player.PlayerEntity;
import net.minecraft.world.World;

/**
 * A fishing bobber tied to its owning player.
 */
public class FishingBobberEntity extends ProjectileEntity {
	private Entity caughtEntity;

	public FishingBobberEntity(EntityType<? extends FishingBobberEntity> type, World world) { super(type, world); }
	@Override protected void func_70088_a() {}
	@Override public net.minecraft.network.IPacket<?> func_213297_N() { return null; }
	public PlayerEntity func_234606_i_() { Entity owner = func_234616_v_(); return owner instanceof PlayerEntity ? (PlayerEntity) owner : null; }

	private boolean openWater = true;
	/**
	 * Only removes the bobber and returns 0; the host also pulls a hooked entity or gives loot.
	 */
	public int func_146034_e(net.minecraft.item.ItemStack rod) { func_70106_y(); return 0; }
	public boolean func_234605_g_() { return openWater; }
	private int luck, lureSpeed;
	public FishingBobberEntity(net.minecraft.entity.player.PlayerEntity player, net.minecraft.world.World world, int luck, int lureSpeed) {
		this(TYPE, world);
		func_212361_a(player);
		this.luck = luck; this.lureSpeed = lureSpeed;
		func_70012_b(player.func_226277_ct_(), player.func_226280_cw_(), player.func_226281_cx_(), player.field_70177_z, player.field_70125_A);
		player.field_71104_cf = this;
	}
	public static final EntityType<FishingBobberEntity> TYPE = new EntityType<>(null, net.minecraft.entity.EntityClassification.MISC, net.minecraft.entity.EntitySize.func_220314_b(0.25F, 0.25F), "fishing_bobber");
}

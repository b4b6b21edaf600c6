/*
 * Spawn egg that places its registry entry's raid boss either at a clicked block or at the block
 * hit by a 64-block look ray. It uses up one egg only when the boss was actually added and the
 * user is not in creative mode. Both paths work only on the server and go through spawn, which
 * creates the entity and turns it toward the player. spawn then discards the boss unless
 * safePlacement finds room for every rig part in its idle pose and for the trunk box.
 */
package net.mcreator.iceeramen.systems.bosses.tailedbeast;

import net.mcreator.iceeramen.systems.jutsu.AnimalModelGeometry;
import net.mcreator.iceeramen.systems.jutsu.FullTailedBeastRig;
import net.minecraft.entity.EntityType;
import net.minecraft.entity.player.PlayerEntity;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.item.ItemUseContext;
import net.minecraft.util.ActionResult;
import net.minecraft.util.ActionResultType;
import net.minecraft.util.Hand;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.BlockRayTraceResult;
import net.minecraft.util.math.RayTraceContext;
import net.minecraft.util.math.RayTraceResult;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.util.text.TranslationTextComponent;
import net.minecraft.world.World;
import net.minecraft.world.server.ServerWorld;
import net.minecraftforge.common.ForgeSpawnEggItem;

/** Spawn egg that places a tailed beast raid boss only where its whole rig fits. */
public final class TailedBeastRaidSpawnEggItem extends ForgeSpawnEggItem {
	private final TailedBeastRaidRegistry.Entry encounter;
	public TailedBeastRaidSpawnEggItem(Item.Properties properties) {
		this(TailedBeastRaidRegistry.require("shukaku_boss"), properties);
	}

	public TailedBeastRaidSpawnEggItem(TailedBeastRaidRegistry.Entry encounter, Item.Properties properties) {
		super(() -> encounter.type, encounter.primaryColor, encounter.secondaryColor, properties);
		this.encounter = encounter;
	}

	@Override
	public ActionResultType func_195939_a(ItemUseContext context) {
		// The client only reports success; spawning happens on the server, which is also why the
		// later ServerWorld cast holds.
		if (context.func_195991_k().field_72995_K) return ActionResultType.SUCCESS;
		PlayerEntity player = context.func_195999_j();
		BlockPos position = context.func_195995_a();
		// A clicked block with a collision shape puts the boss in the neighbouring block on the
		// clicked face; a block without one is spawned into directly.
		if (!context.func_195991_k().func_180495_p(position).func_196952_d(context.func_195991_k(), position).func_197766_b())
			position = position.func_177972_a(context.func_196000_l());
		Vector3d spawn = new Vector3d(position.func_177958_n() + 0.5, position.func_177956_o(), position.func_177952_p() + 0.5);
		// Adding 180 turns the boss to face the player.
		float yaw = player == null ? 0 : player.field_70177_z + 180;
		if (!spawn(encounter.type, (ServerWorld) context.func_195991_k(), spawn, yaw, player))
			return ActionResultType.FAIL;
		// Without a player the egg is still consumed.
		if (player == null || !player.field_71075_bZ.field_75098_d) context.func_195996_i().func_190918_g(1);
		return ActionResultType.SUCCESS;
	}

	@Override
	public ActionResult<ItemStack> func_77659_a(World world, PlayerEntity player, Hand hand) {
		ItemStack stack = player.func_184586_b(hand);
		if (world.field_72995_K) return ActionResult.func_226250_c_(stack);
		Vector3d eye = player.func_174824_e(1), end = eye.func_178787_e(player.func_70676_i(1).func_186678_a(64));
		BlockRayTraceResult hit = world.func_217299_a(new RayTraceContext(eye, end,
			RayTraceContext.BlockMode.COLLIDER, RayTraceContext.FluidMode.ANY, player));
		// Misses, and hits on a block holding fluid, pass without spawning.
		if (hit.func_216346_c() != RayTraceResult.Type.BLOCK || !world.func_204610_c(hit.func_216350_a()).func_206888_e())
			return ActionResult.func_226250_c_(stack);
		// The spawn point is at the exact hit x and z but on top of the hit block.
		BlockPos position = hit.func_216350_a().func_177984_a();
		Vector3d spawn = new Vector3d(hit.func_216347_e().field_72450_a, position.func_177956_o(), hit.func_216347_e().field_72449_c);
		if (!spawn(encounter.type, (ServerWorld) world, spawn, player.field_70177_z + 180, player)) return ActionResult.func_226251_d_(stack);
		if (!player.field_71075_bZ.field_75098_d) stack.func_190918_g(1);
		return ActionResult.func_226248_a_(stack);
	}

	public static boolean spawn(ServerWorld world, Vector3d spawn, float yaw, PlayerEntity commandFeedbackTarget) {
		return spawn(TailedBeastRaidContent.SHUKAKU_BOSS, world, spawn, yaw, commandFeedbackTarget);
	}

	public static boolean spawn(EntityType<TailedBeastRaidEntity> type, ServerWorld world, Vector3d spawn, float yaw,
			PlayerEntity commandFeedbackTarget) {
		TailedBeastRaidRegistry.profile(type);
		TailedBeastRaidEntity boss = type.func_200721_a(world);
		if (boss == null) return false;
		boss.func_70012_b(spawn.field_72450_a, spawn.field_72448_b, spawn.field_72449_c, yaw, 0);
		// A rejected boss is removed, and the player gets the clearance message on the action bar.
		if (!safePlacement(world, boss, spawn, yaw)) {
			boss.func_70106_y();
			if (commandFeedbackTarget != null) commandFeedbackTarget.func_146105_b(new TranslationTextComponent(
				"message.iceeramen.tailed_beast_raid_spawn_clearance"), true);
			return false;
		}
		return world.func_217376_c(boss);
	}

	public static boolean safePlacement(ServerWorld world, TailedBeastRaidEntity boss, Vector3d spawn, float yaw) {
		FullTailedBeastRig rig = boss.profile();
		BlockPos position = new BlockPos(spawn);
		// The trunk box is moved from the entity's current position to the spawn point.
		AxisAlignedBB trunkBounds = boss.func_174813_aQ().func_191194_a(spawn.func_178788_d(boss.func_213303_ch()));
		// Rejects a trunk outside the world border, a spawn below y 1, unloaded spawn or floor
		// blocks, fluid in the spawn block, or a floor block with no collision shape.
		if (!world.func_175723_af().func_177743_a(trunkBounds) || spawn.field_72448_b < 1 || !world.func_175667_e(position)
			|| !world.func_175667_e(position.func_177977_b()) || !world.func_204610_c(position).func_206888_e()
			|| world.func_180495_p(position.func_177977_b()).func_196952_d(world, position.func_177977_b()).func_197766_b())
			return false;
		// Each rig part, posed at frame 0 of the idle clip, is moved into world space at the spawn
		// yaw and shrunk by 0.001.
		for (AxisAlignedBB part : rig.partBounds(rig.sample(boss.raidProfile().idleClip(), 0)).values()) {
			AxisAlignedBB bounds = AnimalModelGeometry.toWorld(part, spawn, 1, yaw, 0, 0).func_186664_h(1.0e-3);
			// Each part must lie within build height, inside the border, and over loaded chunks
			// across its x and z span.
			if (bounds.field_72338_b < 0 || bounds.field_72337_e >= world.func_217301_I()
				|| !world.func_175723_af().func_177743_a(bounds)
				|| !world.func_175707_a(new BlockPos(bounds.field_72340_a, 0, bounds.field_72339_c),
					new BlockPos(bounds.field_72336_d, 0, bounds.field_72334_f))) return false;
		}
		// Shrink slightly so resting on the floor does not count as a collision.
		return world.func_226665_a__(boss, trunkBounds.func_186664_h(1.0e-3));
	}
}

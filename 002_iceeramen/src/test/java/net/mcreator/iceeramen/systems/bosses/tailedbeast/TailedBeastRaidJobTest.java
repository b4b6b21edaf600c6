package net.mcreator.iceeramen.systems.bosses.tailedbeast;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import net.mcreator.iceeramen.LaunchedMod;
import net.mcreator.iceeramen.systems.facilities.StandInTerrain;
import net.minecraft.entity.Entity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.item.ItemUseContext;
import net.minecraft.util.ActionResultType;
import net.minecraft.util.Direction;
import net.minecraft.util.Hand;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.BlockRayTraceResult;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.world.server.ServerWorld;
import net.minecraftforge.registries.ForgeRegistries;

class TailedBeastRaidJobTest {
	@Test
	void spawnEggPlacesRaidBosses() throws Exception {
		ServerPlayerEntity player = LaunchedMod.launcher().getPlayer();
		ServerWorld world = (ServerWorld) player.field_70170_p;
		StandInTerrain.floor(world, -300, 64, -300, 40);
		player.func_70107_b(-300.5, 64, -330.5);
		for (String id : new String[] {"shukaku_boss", "kurama_raid_boss"}) {
			Item egg = ForgeRegistries.ITEMS.getValue(TailedBeastRaidRegistry.require(id).eggId);
			player.func_184611_a(Hand.MAIN_HAND, new ItemStack(egg));
			BlockPos ground = new BlockPos(id.startsWith("k") ? -280 : -320, 63, -300);
			ActionResultType result = egg.func_195939_a(new ItemUseContext(player, Hand.MAIN_HAND,
					new BlockRayTraceResult(Vector3d.func_237489_a_(ground), Direction.UP, ground, false)));
			System.out.println("EGG " + id + " " + result);
		}
		int count = 0;
		for (Entity entity : world.func_241136_z_())
			if (entity instanceof TailedBeastRaidEntity) { count++; System.out.println("BOSS " + entity.func_200600_R() + " hp " + ((TailedBeastRaidEntity) entity).func_110143_aJ()); }
		for (int tick = 0; tick < 200; tick++)
			LaunchedMod.launcher().getServer().func_71217_p(() -> true);
		System.out.println("OUT " + LaunchedMod.output().substring(LaunchedMod.output().length() - 1500));
		assertEquals(2, count);
	}
}

/*
 * Runs a player's Tailed Beast Bomb as a two-phase request stored in the player's persistent data.
 * start checks that the caller's beast-mode snapshot is still the live mode, then checks cooldown,
 * any bomb already active and the exclusive lockout. It spends 1000 chakra, writes the cooldown
 * end tick and stores a pending compound. tick is polled per player: once 80 ticks have passed it
 * marks that record released and launches a PlayerTailedBeastBombEntity along the look vector. It
 * drops the record when the mode ends or changes, and clear also removes every bomb entity the
 * player owns.
 */
package net.mcreator.iceeramen.systems.jutsu;

import net.mcreator.iceeramen.IceeramenModElements;
import net.mcreator.iceeramen.systems.exams.LoreChuninEventService;
import net.mcreator.iceeramen.systems.progression.JutsuCombatService;
import net.mcreator.iceeramen.systems.progression.JutsuCooldownGameRules;
import net.mcreator.iceeramen.systems.progression.JutsuRequirement;
import net.mcreator.iceeramen.systems.progression.JutsuRequirementRegistry;
import net.mcreator.iceeramen.systems.progression.ShinobiBuildSystem;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.SoundCategory;
import net.minecraft.util.SoundEvent;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.util.text.StringTextComponent;
import net.minecraft.world.World;
import net.minecraft.world.server.ServerWorld;

public final class PlayerTailedBeastBombSystem {
	/**
	 * Key of the pending compound; while it exists, start refuses a second bomb.
	 */
	public static final String PENDING = "IceeramenPlayerBeastBomb";
	/**
	 * Key of a long holding the absolute game tick at which the cooldown ends, not a duration.
	 */
	public static final String COOLDOWN = "IceeramenPlayerBeastBombCooldown";

	private PlayerTailedBeastBombSystem() {
	}

	/**
	 * Stored end tick minus current game time, clamped to [0, Integer.MAX_VALUE]; e.g. end 5000 at
	 * time 4900 gives 100. Returns 0 whenever the game rule disables jutsu cooldowns.
	 */
	public static int remaining(ServerPlayerEntity player) {
		if (JutsuCooldownGameRules.areJutsuCooldownsDisabled(player)) return 0;
		return (int) Math.max(0L, Math.min(Integer.MAX_VALUE, player.getPersistentData()
				.func_74763_f(COOLDOWN) - player.field_70170_p.func_82737_E()));
	}

	public static boolean start(ServerPlayerEntity player, TailedBeastModeSystem.ActiveState mode, long tick) {
		if (!LoreChuninEventService.canAct(player)) return false;
		// Modes below stage 2 cannot fire the bomb.
		if (player.func_175149_v() || mode == null || mode.getStage() < 2) return false;
		// Activation tick, seed, stage and beast id must all match the live state, so a request
		// made against a mode that has since ended or restarted is rejected.
		TailedBeastModeSystem.ActiveState live = TailedBeastModeSystem.getActiveState(player);
		if (live == null || live.getActivationGameTick() != mode.getActivationGameTick()
				|| live.getVisualSeed() != mode.getVisualSeed() || live.getStage() != mode.getStage()
				|| !live.getBeastId().equals(mode.getBeastId())) return false;
		String error = null;
		// Only the first failing reason is reported. Seconds round up: 21 ticks gives (21 + 19) /
		// 20 = 2s.
		if (remaining(player) > 0) error = "Tailed Beast Bomb: " + ((remaining(player) + 19) / 20) + "s cooldown";
		else if (player.getPersistentData().func_74764_b(PENDING) || hasProjectile(player))
			error = "A Tailed Beast Bomb is already active";
		else if (JutsuCombatService.blocksJutsuForLiveExclusiveLockout(player, "tailed_beast_mode_bomb"))
			error = "Cannot charge Tailed Beast Bomb now";
		if (error != null) {
			player.func_146105_b(new StringTextComponent(error), true);
			return false;
		}
		JutsuRequirement spec = JutsuRequirementRegistry.get("tailed_beast_mode_bomb");
		// The base of 3600 ticks is scaled by the player's build. It is written only after the
		// chakra is spent, so a failed spend starts no cooldown.
		int cooldown = JutsuCooldownGameRules.areJutsuCooldownsDisabled(player) ? 0
				: ShinobiBuildSystem.scaleCooldownTicks(player, spec, 3600);
		if (!JutsuCombatService.spendMoveChakra(player, 1000.0, "Tailed Beast Bomb")) {
			player.func_146105_b(new StringTextComponent("Tailed Beast Bomb: insufficient chakra"), true);
			return false;
		}
		player.getPersistentData().func_74772_a(COOLDOWN, player.field_70170_p.func_82737_E() + cooldown);
		// Everything the release and the launched entity need is fixed here, so later changes to
		// balance or stage do not alter a bomb that is already charging.
		CompoundNBT pending = new CompoundNBT();
		pending.func_74772_a("activation", mode.getActivationGameTick());
		pending.func_74772_a("seed", mode.getVisualSeed());
		pending.func_74772_a("tick", tick);
		pending.func_74768_a("stage", mode.getStage());
		pending.func_74778_a("beast", mode.getBeastId());
		pending.func_74757_a("released", false);
		pending.func_74776_a("center_damage", PlayerTailedBeastBombBalance.center(mode.getStage()));
		pending.func_74780_a("damage_radius", PlayerTailedBeastBombBalance.blastRadius(mode.getStage()));
		// Stage 4 takes the sphere size from the beast's full rig; every other stage uses 0.85.
		pending.func_74780_a("sphere_radius",
				mode.getStage() == 4 ? FullTailedBeastRig.of(mode.getBeastId()).bombRadius() : 0.85D);
		player.getPersistentData().func_218657_a(PENDING, pending);
		return true;
	}

	public static void tick(ServerPlayerEntity player) {
		// Tag type 10 is a compound; without a pending compound there is nothing to do.
		if (!player.getPersistentData().func_150297_b(PENDING, 10)) return;
		if (!LoreChuninEventService.canAct(player)) {
			clear(player);
			return;
		}
		CompoundNBT pending = player.getPersistentData().func_74775_l(PENDING);
		TailedBeastModeSystem.ActiveState mode = TailedBeastModeSystem.getActiveState(player);
		// The record is removed directly rather than through clear, so a bomb that was already
		// launched keeps flying when the mode ends.
		if (!player.func_70089_S() || mode == null || mode.getActivationGameTick() != pending.func_74763_f("activation")
				|| mode.getVisualSeed() != pending.func_74763_f("seed")
				|| !TailedBeastModeSystem.isBombPlaying(player)) {
			player.getPersistentData().func_82580_o(PENDING);
			return;
		}
		// Releases once, 80 ticks after the tick given to start. The released flag is written into
		// the stored compound read above, so later ticks skip this block while the record stays
		// until the mode or bomb animation ends.
		if (!pending.func_74767_n("released")
				&& player.field_70170_p.func_82737_E() - pending.func_74763_f("tick") >= 80L) {
			pending.func_74757_a("released", true);
			Vector3d origin = PlayerTailedBeastBombSocket.release(player, pending.func_74762_e("stage"),
					pending.func_74779_i("beast"));
			// Only stage 4 records the mouth position, for the launched entity to use.
			if (pending.func_74762_e("stage") == 4) {
				Vector3d mouth = PlayerTailedBeastBombSocket.fullMouth(player, pending.func_74779_i("beast"));
				pending.func_74780_a("mouth_x", mouth.field_72450_a);
				pending.func_74780_a("mouth_y", mouth.field_72448_b);
				pending.func_74780_a("mouth_z", mouth.field_72449_c);
			}
			PlayerTailedBeastBombEntity.launch((ServerWorld) player.field_70170_p, player, mode, pending, origin,
					player.func_70040_Z());
			TailedBeastBombMovement.clear(player);
		}
	}

	/**
	 * Drops the pending record and removes every bomb entity owned by this player's UUID in all
	 * server worlds.
	 */
	public static void clear(ServerPlayerEntity player) {
		player.getPersistentData().func_82580_o(PENDING);
		for (ServerWorld world : player.func_184102_h().func_212370_w()) {
			// Matches are collected into an array first, so entities are removed only after the
			// stream over the world's entities is finished.
			PlayerTailedBeastBombEntity[] owned = world.getEntities()
					.filter(e -> e instanceof PlayerTailedBeastBombEntity)
					.map(e -> (PlayerTailedBeastBombEntity) e)
					.filter(e -> player.func_110124_au().equals(e.ownerId()))
					.toArray(PlayerTailedBeastBombEntity[]::new);
			for (PlayerTailedBeastBombEntity bomb : owned) bomb.func_70106_y();
		}
	}

	/**
	 * True if any server world holds a bomb that is not yet removed and is owned by this player's
	 * UUID.
	 */
	private static boolean hasProjectile(ServerPlayerEntity player) {
		for (ServerWorld world : player.func_184102_h().func_212370_w()) {
			if (world.getEntities().anyMatch(e -> e instanceof PlayerTailedBeastBombEntity && !e.field_70128_L
					&& player.func_110124_au().equals(((PlayerTailedBeastBombEntity) e).ownerId()))) return true;
		}
		return false;
	}

	/**
	 * Looks the sound up under the iceeramen namespace and silently does nothing for an unknown
	 * name. Passing a null player lets every nearby player hear it.
	 */
	public static void sound(World world, Vector3d at, String name, float volume, float pitch) {
		SoundEvent sound = IceeramenModElements.sounds.get(new ResourceLocation("iceeramen", name));
		if (sound != null)
			world.func_184148_a(null, at.field_72450_a, at.field_72448_b, at.field_72449_c, sound,
					SoundCategory.PLAYERS, volume, pitch);
	}
}

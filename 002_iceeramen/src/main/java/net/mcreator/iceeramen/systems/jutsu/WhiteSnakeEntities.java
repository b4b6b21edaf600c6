package net.mcreator.iceeramen.systems.jutsu;

import com.mojang.brigadier.arguments.FloatArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import net.mcreator.iceeramen.IceeramenModElements;
import net.mcreator.iceeramen.entity.ShinobiNpcEntity;
import net.mcreator.iceeramen.entity.renderer.WhiteSnakeRenderer;
import net.mcreator.iceeramen.systems.missions.fight.NpcFightRuntime;
import net.mcreator.iceeramen.systems.missions.fight.NpcSubstitutionReaction;
import net.minecraft.command.CommandSource;
import net.minecraft.command.Commands;
import net.minecraft.entity.Entity;
import net.minecraft.entity.EntityClassification;
import net.minecraft.entity.EntityType;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.ai.attributes.Attributes;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.util.text.StringTextComponent;
import net.minecraft.world.server.ServerWorld;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.entity.EntityAttributeCreationEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

/*
 * White Snakes: registers the white snake entity, builds server-side snake
 * scenes through WhiteSnakeEntities.SpawnRequest (NPC casters without an
 * explicit level pass their own level on to their snakes), dismisses scenes
 * by scene key or by caster, and provides the /iceshinobi snakes debug
 * commands.
 */
@IceeramenModElements.ModElement.Tag
@Mod.EventBusSubscriber(modid = "iceeramen")
public final class WhiteSnakeEntities extends IceeramenModElements.ModElement {
	public static final String NPC_JUTSU_ID = "npc_white_snakes";
	public static final String DEBUG_SCENE = "debug";

	public static final EntityType<WhiteSnakeEntity> WHITE_SNAKE = (EntityType<WhiteSnakeEntity>) EntityType.Builder
		.<WhiteSnakeEntity>func_220322_a(WhiteSnakeEntity::new, EntityClassification.MISC)
		.func_200706_c()
		.setShouldReceiveVelocityUpdates(true)
		.setTrackingRange(8)
		.setUpdateInterval(3)
		.setCustomClientFactory(WhiteSnakeEntity::new)
		.func_220321_a(0.54F, 0.42000002F)
		.func_206830_a("white_snake")
		.setRegistryName("white_snake");

	public WhiteSnakeEntities(IceeramenModElements instance) {
		super(instance, 2614);
		FMLJavaModLoadingContext.get().getModEventBus().register(new AttributeRegistration());
		// The renderer hookup is registered only on the client, keeping client-only classes off a
		// dedicated server.
		DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> {
			FMLJavaModLoadingContext.get().getModEventBus().register(new WhiteSnakeRenderer.ModelRegisterHandler());
		});
	}

	@Override
	public void initElements() {
		elements.entities.add(() -> WHITE_SNAKE);
	}

	public static final class AttributeRegistration {
		@SubscribeEvent
		public void attributes(EntityAttributeCreationEvent event) {
			event.put(WHITE_SNAKE, LivingEntity.func_233639_cI_()
				.func_233815_a_(Attributes.field_233818_a_, WhiteSnakeRules.maxHealth(1.5F, 20))
				.func_233815_a_(Attributes.field_233820_c_, 0.0D).func_233813_a_());
		}
	}

	/**
	 * NPC cast: spawns a small formation of snakes in front of the caster,
	 * aimed at its target. Returns true when any snake spawned.
	 */
	public static boolean castNpc(LivingEntity caster, @Nullable LivingEntity target) {
		// The checks passed here guarantee a non-null target and a ServerWorld, which the
		// dereferences and the cast below depend on.
		if (!canCastNpc(caster, target)) return false;
		// Snake count comes from the NPC's move params (default 2).
		ShinobiNpcEntity.CustomEntity npcCaster = caster instanceof ShinobiNpcEntity.CustomEntity
				? (ShinobiNpcEntity.CustomEntity) caster : null;
		int count = WhiteSnakeRules.npcCount(npcCaster == null ? 2.0D
				: NpcFightRuntime.moveParam(npcCaster, NPC_JUTSU_ID, "count", 2.0D));
		// A single serpent goes dead ahead of the caster; more are spread
		// sideways across its front.
		float facing = WhiteSnakeEntity.yawToward(
				target.func_226277_ct_() - caster.func_226277_ct_(),
				target.func_226281_cx_() - caster.func_226281_cx_());
		double rad = Math.toRadians(facing);
		// Yaw 0 gives forward (0, 0, 1) and yaw 90 gives (-1, 0, 0), so forward points along the
		// facing computed toward the target.
		Vector3d forward = new Vector3d(-Math.sin(rad), 0.0D, Math.cos(rad));
		// This is forward turned a quarter turn in the horizontal plane. The lateral offsets are
		// symmetric, so which side counts as positive does not change the formation.
		Vector3d right = new Vector3d(forward.field_72449_c, 0.0D, -forward.field_72450_a);
		// Only three exact spots exist. If the count is above three, the extra snakes get ring
		// points around the caster instead (see spawn).
		double[] lateral = count == 1 ? new double[] {0.0D}
				: count == 2 ? new double[] {-1.1D, 1.1D} : new double[] {-1.6D, 0.0D, 1.6D};
		List<Vector3d> positions = new ArrayList<>();
		for (double side : lateral) {
			// Outer snakes sit a little further out, making a shallow arc: the center at 2.0
			// blocks, ±1.1 at 2.33 and ±1.6 at 2.48.
			positions.add(caster.func_213303_ch()
					.func_178787_e(forward.func_186678_a(2.0D + Math.abs(side) * 0.3D))
					.func_178787_e(right.func_186678_a(side)));
		}
		List<WhiteSnakeEntity> snakes = SpawnRequest
				.at((ServerWorld) caster.field_70170_p, caster.func_213303_ch())
				.count(count)
				.positions(positions)
				.scale(1.5F)
				.caster(caster)
				.target(target)
				.lifetime(600)
				.scene("npc:" + caster.func_110124_au())
				.spawn();
		// The bark only happens when at least one snake actually entered the world.
		if (snakes.isEmpty()) return false;
		if (npcCaster != null) {
			NpcFightRuntime.bark(npcCaster, "white_snakes");
		}
		return true;
	}

	/**
	 * Server validation before an NPC casts: a living target in the same
	 * world within 20 blocks, and only one snake pack per caster.
	 */
	public static boolean canCastNpc(LivingEntity caster, @Nullable LivingEntity target) {
		// Squared distance is compared with 400, which is 20 blocks. A caster that still owns any
		// live snake nearby is refused.
		return caster != null
				&& caster.field_70170_p instanceof ServerWorld && caster.func_70089_S()
				&& target != null && target.func_70089_S()
				&& target.field_70170_p == caster.field_70170_p
				&& caster.func_70068_e(target) <= 20.0D * 20.0D
				&& countOwnedBy(caster) == 0;
	}

	/**
	 * Builder for one snake scene: count (1..32), scale, level, lifetime,
	 * ring spread, facing, scene key, caster, privacy anchor, target, NPC
	 * victim filter and optional exact positions.
	 */
	public static final class SpawnRequest {
		private final ServerWorld world;
		private final Vector3d center;
		private int count = 1;
		private float scale = 3.6F;
		private int level = 20;
		/**
		 * Marks an explicit level() call, so that the default 20 does not stop an NPC caster's own
		 * level from being used.
		 */
		private boolean levelSet;
		private int lifetime = 2400;
		private double spread = 3.0D;
		/**
		 * A null yaw means no facing was requested.
		 */
		private Float yaw;
		private String scene = "";
		@Nullable
		private LivingEntity caster;
		@Nullable
		private Entity privacyAnchor;
		@Nullable
		private LivingEntity target;
		@Nullable
		private Predicate<LivingEntity> npcVictims;
		@Nullable
		private List<Vector3d> positions;

		private SpawnRequest(ServerWorld world, Vector3d center) {
			if (world == null || center == null) {
				throw new IllegalArgumentException("White snake spawn needs a world and position");
			}
			this.world = world;
			this.center = center;
		}

		public static SpawnRequest at(ServerWorld world, Vector3d center) {
			return new SpawnRequest(world, center);
		}

		public SpawnRequest count(int count) {
			// Count is clamped to 1..32, so 0 becomes 1 and 50 becomes 32.
			this.count = Math.max(1, Math.min(32, count));
			return this;
		}

		public SpawnRequest scale(float scale) {
			this.scale = WhiteSnakeRules.clampScale(scale);
			return this;
		}

		public SpawnRequest level(int level) {
			this.level = WhiteSnakeRules.clampLevel(level);
			this.levelSet = true;
			return this;
		}

		public SpawnRequest lifetime(int ticks) {
			this.lifetime = WhiteSnakeRules.clampLifetime(ticks);
			return this;
		}

		public SpawnRequest spread(double radius) {
			// Radius is clamped to 0..32. With 0, every ring point collapses onto the center.
			this.spread = Math.max(0.0D, Math.min(32.0D, radius));
			return this;
		}

		public SpawnRequest facing(float yaw) {
			this.yaw = yaw;
			return this;
		}

		public SpawnRequest scene(String scene) {
			// A null scene is stored as "", so this field never holds null.
			this.scene = scene == null ? "" : scene;
			return this;
		}

		public SpawnRequest caster(@Nullable LivingEntity caster) {
			this.caster = caster;
			return this;
		}

		/** Anchor entity the snakes are private to. */
		public SpawnRequest privateTo(@Nullable ShinobiNpcEntity.CustomEntity anchor) {
			this.privacyAnchor = anchor;
			return this;
		}

		/** Target every snake faces on spawn and is configured with. */
		public SpawnRequest target(@Nullable LivingEntity target) {
			this.target = target;
			return this;
		}

		public SpawnRequest npcVictims(@Nullable Predicate<LivingEntity> filter) {
			this.npcVictims = filter;
			return this;
		}

		/** Exact anchor positions (cast formations); overrides the ring. */
		public SpawnRequest positions(List<Vector3d> exact) {
			// The list is copied, so later changes to the caller's list do not move the snakes.
			// Null returns to ring placement.
			this.positions = exact == null ? null : new ArrayList<>(exact);
			return this;
		}

		/** Forms the scene; returns the snakes that were added to the world. */
		public List<WhiteSnakeEntity> spawn() {
			List<WhiteSnakeEntity> spawned = new ArrayList<>();
			// NPC casters without an explicit level pass on their own level.
			int snakeLevel = !this.levelSet && this.caster instanceof ShinobiNpcEntity.CustomEntity
					? ((ShinobiNpcEntity.CustomEntity) this.caster).getNpcLevel() : this.level;
			for (int i = 0; i < this.count; i++) {
				// Indices past the end of the exact list fall back to ring points.
				Vector3d wanted = this.positions != null && i < this.positions.size()
						? this.positions.get(i)
						: ringPoint(this.center, this.spread, i, this.count);
				// Snap to the ground at the wanted spot, else at the center,
				// else keep the raw spot.
				Vector3d spot = NpcSubstitutionReaction.groundAt(this.world, wanted.field_72450_a,
						wanted.field_72448_b, wanted.field_72449_c);
				if (spot == null) {
					spot = NpcSubstitutionReaction.groundAt(this.world, this.center.field_72450_a,
							this.center.field_72448_b, this.center.field_72449_c);
				}
				if (spot == null) {
					spot = wanted;
				}
				// Face the target if any, else the requested yaw, else a random one.
				float facing = this.target != null
						? WhiteSnakeEntity.yawToward(this.target.func_226277_ct_() - spot.field_72450_a,
								this.target.func_226281_cx_() - spot.field_72449_c)
						: this.yaw != null ? this.yaw : this.world.field_73012_v.nextFloat() * 360.0F;
				WhiteSnakeEntity snake = new WhiteSnakeEntity(WHITE_SNAKE, this.world);
				snake.configure(spot, facing, this.scale, snakeLevel,
						this.caster, this.privacyAnchor, this.lifetime, this.scene,
						this.npcVictims, this.target);
				// The world can refuse the entity. Only accepted snakes are returned, so the
				// result may be shorter than count.
				if (this.world.func_217376_c(snake)) {
					spawned.add(snake);
				}
			}
			return spawned;
		}

		private static Vector3d ringPoint(Vector3d center, double radius, int index, int count) {
			// A single snake, or a radius of 0, stands at the center.
			if (count <= 1 || radius <= 0.0D) return center;
			// Snakes are evenly spaced around the ring: count 4 puts them at 0°, 90°, 180° and
			// 270°.
			double angle = Math.PI * 2.0D * index / count;
			return center.func_72441_c(Math.cos(angle) * radius, 0.0D, Math.sin(angle) * radius);
		}
	}

	/** Convenience: a ring of large snakes around a center. */
	public static List<WhiteSnakeEntity> spawnStandSnakes(ServerWorld world, Vector3d center,
			int count, @Nullable LivingEntity caster, String scene) {
		return SpawnRequest.at(world, center)
				.count(count)
				.scale(3.6F)
				.caster(caster)
				.scene(scene)
				.spread(2.5D + count * 0.8D)
				.spawn();
	}

	/** Dismisses every snake of a scene; returns how many. */
	public static int endScene(ServerWorld world, String scene) {
		if (world == null || scene == null) return 0;
		List<WhiteSnakeEntity> snakes = sceneSnakes(world, scene);
		for (WhiteSnakeEntity snake : snakes) {
			snake.dismiss();
		}
		return snakes.size();
	}

	/** Every living snake forming one scene. */
	public static List<WhiteSnakeEntity> sceneSnakes(ServerWorld world, String scene) {
		if (world == null || scene == null) return Collections.emptyList();
		// Every entity in the world is scanned rather than a box, so a scene is found however far
		// apart its snakes are.
		return world.getEntities()
				.filter(entity -> entity instanceof WhiteSnakeEntity
						&& entity.func_70089_S() && scene.equals(((WhiteSnakeEntity) entity).scene()))
				.map(entity -> (WhiteSnakeEntity) entity)
				.collect(Collectors.toList());
	}

	/** Dismisses every snake owned by the caster; returns how many. */
	public static int endOwnedBy(LivingEntity caster) {
		if (caster == null || !(caster.field_70170_p instanceof ServerWorld)) return 0;
		// Snakes are collected before any dismiss call, so dismiss never runs while the world's
		// entity stream is being walked.
		List<WhiteSnakeEntity> snakes = ((ServerWorld) caster.field_70170_p).getEntities()
				.filter(entity -> entity instanceof WhiteSnakeEntity
						&& ((WhiteSnakeEntity) entity).isOwnedBy(caster))
				.map(entity -> (WhiteSnakeEntity) entity)
				.collect(Collectors.toList());
		for (WhiteSnakeEntity snake : snakes) {
			snake.dismiss();
		}
		return snakes.size();
	}

	public static int countOwnedBy(LivingEntity caster) {
		if (caster == null || caster.field_70170_p == null) return 0;
		// Only a 64-block box around the caster is searched, so owned snakes further away are not
		// counted.
		return caster.field_70170_p.func_175647_a(WhiteSnakeEntity.class,
				caster.func_174813_aQ().func_186662_g(64.0D),
				snake -> snake.func_70089_S() && snake.isOwnedBy(caster)).size();
	}

	/**
	 * Box a snake's smoke should cover: the rig's rest-pose bounds grown by
	 * a quarter of the scale, or a fallback box when the rig isn't loaded.
	 */
	public static AxisAlignedBB smokeCoverage(Vector3d position, float yaw, float scale) {
		WhiteSnakeRig.Model rig = WhiteSnakeRig.model();
		// The scale is clamped first, so both the rig box and the fallback box use the same scale
		// the snakes can actually have.
		float s = WhiteSnakeRules.clampScale(scale);
		if (rig != null) {
			// The box grows by a quarter of the scale on every side: 0.5 blocks at scale 2.
			return rig.worldRestBounds(position, yaw, s).func_186662_g(0.25D * s);
		}
		// At scale 2 the fallback is 2.2 blocks wide and 0.9 tall, resting on the position's y.
		double half = 0.55D * s;
		return new net.minecraft.util.math.AxisAlignedBB(
				position.field_72450_a - half, position.field_72448_b,
				position.field_72449_c - half, position.field_72450_a + half,
				position.field_72448_b + 0.45D * s, position.field_72449_c + half);
	}

	// ===== Commands =========================================================
	// /iceshinobi snakes spawn [count] [scale] [level]   |   /iceshinobi snakes end

	@SubscribeEvent
	public static void registerCommands(RegisterCommandsEvent event) {
		event.getDispatcher().register(Commands.func_197057_a("iceshinobi")
				.requires(source -> source.func_197034_c(2))
				.then(Commands.func_197057_a("snakes")
						.then(Commands.func_197057_a("spawn")
								.executes(context -> spawnCommand(context, 3, 3.6F, 20))
								.then(Commands.func_197056_a("count", IntegerArgumentType.integer(1, 16))
										.executes(context -> spawnCommand(context,
												IntegerArgumentType.getInteger(context, "count"),
												3.6F, 20))
										.then(Commands.func_197056_a("scale", FloatArgumentType.floatArg(0.75F, 6.0F))
												.executes(context -> spawnCommand(context,
														IntegerArgumentType.getInteger(context, "count"),
														FloatArgumentType.getFloat(context, "scale"), 20))
												.then(Commands.func_197056_a("level",
														IntegerArgumentType.integer(1, 150))
														.executes(context -> spawnCommand(context,
																IntegerArgumentType.getInteger(context, "count"),
																FloatArgumentType.getFloat(context, "scale"),
																IntegerArgumentType.getInteger(context, "level")))))))
						.then(Commands.func_197057_a("end")
								.executes(WhiteSnakeEntities::endCommand))));
	}

	private static int spawnCommand(CommandContext<CommandSource> context, int count,
			float scale, int level) throws CommandSyntaxException {
		// This throws a command error when the source is not a player, so the console cannot run
		// these commands.
		ServerPlayerEntity player = context.getSource().func_197035_h();
		ServerWorld world = player.func_71121_q();
		// Center the pack seven blocks ahead of the player, facing back at them.
		double rad = Math.toRadians(player.field_70177_z);
		Vector3d center = player.func_213303_ch().func_72441_c(-Math.sin(rad) * 7.0D, 0.0D, Math.cos(rad) * 7.0D);
		List<WhiteSnakeEntity> snakes = SpawnRequest.at(world, center)
				.count(count)
				.scale(scale)
				.level(level)
				.spread(MathHelper.func_151237_a(1.0D + count * 0.6D * scale / 2.0D, 1.5D, 8.0D))
				.facing(player.field_70177_z + 180.0F)
				.scene(DEBUG_SCENE)
				.spawn();
		context.getSource().func_197030_a(new StringTextComponent("Spawned " + snakes.size()
				+ " white snake(s) at scale " + scale + ", level " + level
				+ (WhiteSnakeRig.model() == null
						? " (asset missing: " + WhiteSnakeRig.failure() + ")" : "")
				+ ". Creative players are never targeted."), false);
		return snakes.size();
	}

	private static int endCommand(CommandContext<CommandSource> context) throws CommandSyntaxException {
		ServerWorld world = context.getSource().func_197035_h().func_71121_q();
		// Only debug-scene snakes in the player's own world are ended. NPC scenes are left alone.
		int ended = endScene(world, DEBUG_SCENE);
		context.getSource().func_197030_a(new StringTextComponent("Dispersed " + ended + " white snake(s)."), false);
		return ended;
	}
}

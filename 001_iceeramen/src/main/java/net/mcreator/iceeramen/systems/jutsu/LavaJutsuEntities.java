/*
 * Implements two lava techniques as five entity types and registers them. In Scorching Stream
 * Rock, a channel entity follows its owner and fires up to five rock projectiles on a timer. Each
 * rock flies in a straight line and either detonates into area damage or sticks to upward-facing
 * ground and erupts on a cycle. Each blast also spawns a short-lived impact entity that carries
 * the radius and type for the visuals, plus a visual burst and camera shake. In Quicklime
 * Congealing, a projectile with drag and gravity leaves a splat on a hit or at timeout, and the
 * splat roots and silences each valid target once. Gameplay runs on the server, the client only
 * predicts or renders, and every entity validates its spawn data and saved NBT before using it.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.mcreator.iceeramen.IceeramenModElements;
import net.mcreator.iceeramen.entity.renderer.LavaJutsuEntityRenderer;
import net.mcreator.iceeramen.systems.clanmissions.ClanMissionSystem;
import net.mcreator.iceeramen.systems.progression.IceeMenuNetwork;
import net.mcreator.iceeramen.systems.progression.JutsuCombatService;
import net.mcreator.iceeramen.systems.progression.StatusController;
import net.mcreator.iceeramen.util.StrictPacketValidator;
import net.minecraft.entity.Entity;
import net.minecraft.entity.EntityClassification;
import net.minecraft.entity.EntityType;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.nbt.ListNBT;
import net.minecraft.network.IPacket;
import net.minecraft.network.PacketBuffer;
import net.minecraft.network.datasync.DataParameter;
import net.minecraft.network.datasync.DataSerializers;
import net.minecraft.network.datasync.EntityDataManager;
import net.minecraft.network.play.server.SPlaySoundEffectPacket;
import net.minecraft.util.Direction;
import net.minecraft.util.SoundCategory;
import net.minecraft.util.SoundEvent;
import net.minecraft.util.SoundEvents;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockRayTraceResult;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.RayTraceContext;
import net.minecraft.util.math.RayTraceResult;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.world.World;
import net.minecraft.world.server.ServerWorld;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.entity.PartEntity;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.fml.common.registry.IEntityAdditionalSpawnData;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.network.FMLPlayMessages;
import net.minecraftforge.fml.network.NetworkHooks;

/**
 * Holds the tuning constants, the EntityType definitions and the shared static helpers that the
 * nested entity classes use for seeds, vector math and collision.
 */
@IceeramenModElements.ModElement.Tag
public class LavaJutsuEntities extends IceeramenModElements.ModElement {
	/**
	 * Channel timing: a rock fires at start, then one each 20 held ticks up to 80, so 1 + 80/20 =
	 * 5 rocks, matching SCORCHING_STREAM_ROCK_MAX_ROCKS; the validators read these constants while
	 * the channel tick writes the same values as literals.
	 */
	public static final double SCORCHING_STREAM_ROCK_COST = 65.0D;
	public static final int SCORCHING_STREAM_ROCK_COOLDOWN_TICKS = 75;
	public static final int SCORCHING_STREAM_ROCK_MAX_ROCKS = 5;
	public static final int SCORCHING_STREAM_ROCK_INTERVAL_TICKS = 20;
	public static final int SCORCHING_STREAM_ROCK_MAX_CHANNEL_TICKS = 80;
	public static final int SCORCHING_STREAM_ROCK_LIFETIME_TICKS = 400;
	/**
	 * Rocks move this many blocks per tick at a constant speed, and the collision radius is
	 * multiplied by each rock's visual scale before use.
	 */
	public static final double SCORCHING_STREAM_ROCK_SPEED = 1.58D;
	public static final double SCORCHING_STREAM_ROCK_COLLISION_RADIUS = 0.68D;
	/**
	 * The impact entity requires its radius to equal one of these two values exactly, chosen by
	 * impact type, so any other radius passed to spawnImpact throws.
	 */
	public static final double SCORCHING_STREAM_ROCK_AOE_RADIUS = 12.0D;
	public static final double SCORCHING_STREAM_ROCK_GROUND_ERUPTION_RADIUS = 5.0D;
	/**
	 * Area damage falls off linearly from centre to edge: a target at half the radius takes 4 +
	 * (14 - 4) * 0.5 = 9.
	 */
	public static final float SCORCHING_STREAM_ROCK_CENTER_DAMAGE = 14.0F;
	public static final float SCORCHING_STREAM_ROCK_EDGE_DAMAGE = 4.0F;
	public static final int SCORCHING_STREAM_ROCK_BURN_SECONDS = 6;
	/**
	 * A grounded rock erupts on landing and then on every 20th ground tick below 120 (20, 40, 60,
	 * 80, 100), six pulses in all, before it removes itself at 120.
	 */
	public static final int SCORCHING_STREAM_ROCK_GROUND_ACTIVE_TICKS = 120;
	public static final int SCORCHING_STREAM_ROCK_GROUND_ERUPTION_INTERVAL_TICKS = 20;
	public static final int SCORCHING_STREAM_ROCK_GROUND_ERUPTION_TICKS = 24;
	public static final int SCORCHING_STREAM_ROCK_GROUND_SLOW_TICKS = 100;
	/**
	 * Lifetimes of the impact entity: 36 ticks for an explosion and 24 for a ground eruption,
	 * picked in getLifetimeTicks.
	 */
	public static final int SCORCHING_STREAM_ROCK_IMPACT_TICKS = 36;
	public static final double SCORCHING_STREAM_ROCK_CAMERA_SHAKE_RADIUS = 12.0D;
	public static final int SCORCHING_STREAM_ROCK_CAMERA_SHAKE_TICKS = 12;

	public static final double QUICKLIME_CONGEALING_COST = 90.0D;
	public static final int QUICKLIME_CONGEALING_COOLDOWN_TICKS = 240;
	/**
	 * The projectile splats wherever it is after 600 ticks; each tick adds 0.045 of downward speed
	 * and keeps 0.992 of its horizontal speed.
	 */
	public static final int QUICKLIME_CONGEALING_PROJECTILE_LIFETIME_TICKS = 600;
	public static final double QUICKLIME_CONGEALING_SPEED = 1.25D;
	public static final double QUICKLIME_CONGEALING_GRAVITY = 0.045D;
	public static final double QUICKLIME_CONGEALING_COLLISION_RADIUS = 0.93D;
	public static final double QUICKLIME_CONGEALING_SPLAT_RADIUS = 5.0D;
	/**
	 * A splat shows for 120 ticks and then fades for 200, and SPLAT_TOTAL_TICKS is their sum (120
	 * + 200 = 320), after which the splat removes itself.
	 */
	public static final int QUICKLIME_CONGEALING_SPLAT_TICKS = 120;
	public static final int QUICKLIME_CONGEALING_SPLAT_FADE_TICKS = 200;
	public static final int QUICKLIME_CONGEALING_SPLAT_TOTAL_TICKS = 320;
	public static final int QUICKLIME_CONGEALING_SPLAT_INTERVAL_TICKS = 5;
	/**
	 * The splat scans for new targets every 5 ticks, and each target it catches is rooted and
	 * silenced for 40 ticks.
	 */
	public static final int QUICKLIME_CONGEALING_CONTROL_SCAN_INTERVAL_TICKS = 5;
	public static final int QUICKLIME_CONGEALING_CONTROL_TICKS = 40;

	/**
	 * NBT type id of a list tag, used to check that the ControlledTargets entry really is a list
	 * before casting it.
	 */
	private static final int TAG_LIST = 9;
	/**
	 * Impact types are sent as varints and stored as ints; only these two values pass validation.
	 */
	public static final int IMPACT_TYPE_EXPLOSION = 0;
	public static final int IMPACT_TYPE_GROUND_ERUPTION = 1;

	/**
	 * The channel is invisible bookkeeping at 0.25 blocks, with velocity updates off because it is
	 * repositioned on the owner each tick; the custom client factory builds the entity from the
	 * spawn packet.
	 */
	public static final EntityType<ScorchingStreamRockChannelEntity> SCORCHING_STREAM_ROCK_CHANNEL = (EntityType<ScorchingStreamRockChannelEntity>) (Object) EntityType.Builder.<ScorchingStreamRockChannelEntity>func_220322_a(ScorchingStreamRockChannelEntity::new,
					EntityClassification.MISC).setShouldReceiveVelocityUpdates(false).setTrackingRange(96).setUpdateInterval(3)
					.setCustomClientFactory(ScorchingStreamRockChannelEntity::new).func_220321_a(0.25F, 0.25F)
					.func_206830_a("lava_scorching_stream_rock_channel").setRegistryName("lava_scorching_stream_rock_channel");

	/**
	 * Rocks are the one type here that accepts server velocity updates, sent every 2 ticks, and
	 * their 1.45 block hitbox is separate from the larger swept collision radius.
	 */
	public static final EntityType<ScorchingStreamRockEntity> SCORCHING_STREAM_ROCK = (EntityType<ScorchingStreamRockEntity>) (Object) EntityType.Builder.<ScorchingStreamRockEntity>func_220322_a(ScorchingStreamRockEntity::new,
					EntityClassification.MISC).setShouldReceiveVelocityUpdates(true).setTrackingRange(96).setUpdateInterval(2)
					.setCustomClientFactory(ScorchingStreamRockEntity::new).func_220321_a(1.45F, 1.45F)
					.func_206830_a("lava_scorching_stream_rock").setRegistryName("lava_scorching_stream_rock");

	public static final EntityType<ScorchingStreamRockImpactEntity> SCORCHING_STREAM_ROCK_IMPACT = (EntityType<ScorchingStreamRockImpactEntity>) (Object) EntityType.Builder
					.<ScorchingStreamRockImpactEntity>func_220322_a(ScorchingStreamRockImpactEntity::new, EntityClassification.MISC)
					.setShouldReceiveVelocityUpdates(false).setTrackingRange(96).setUpdateInterval(10)
					.setCustomClientFactory(ScorchingStreamRockImpactEntity::new).func_220321_a(2.0F, 2.0F)
					.func_206830_a("lava_scorching_stream_rock_impact").setRegistryName("lava_scorching_stream_rock_impact");

	/**
	 * Velocity updates are off for the quicklime projectile, so the client integrates its flight
	 * itself in tickClientPredictedFlight.
	 */
	public static final EntityType<QuicklimeProjectileEntity> QUICKLIME_PROJECTILE = (EntityType<QuicklimeProjectileEntity>) (Object) EntityType.Builder
					.<QuicklimeProjectileEntity>func_220322_a(QuicklimeProjectileEntity::new, EntityClassification.MISC)
					.setShouldReceiveVelocityUpdates(false).setTrackingRange(64).setUpdateInterval(3).setCustomClientFactory(QuicklimeProjectileEntity::new)
					.func_220321_a(1.35F, 1.35F).func_206830_a("lava_quicklime_projectile").setRegistryName("lava_quicklime_projectile");

	/**
	 * The splat's hitbox is 10 wide and 0.35 high, which is twice the 5 block splat radius by a
	 * thin layer.
	 */
	public static final EntityType<QuicklimeSplatEntity> QUICKLIME_SPLAT = (EntityType<QuicklimeSplatEntity>) (Object) EntityType.Builder
					.<QuicklimeSplatEntity>func_220322_a(QuicklimeSplatEntity::new, EntityClassification.MISC).setShouldReceiveVelocityUpdates(false)
					.setTrackingRange(96).setUpdateInterval(10).setCustomClientFactory(QuicklimeSplatEntity::new).func_220321_a(10.0F, 0.35F)
					.func_206830_a("lava_quicklime_splat").setRegistryName("lava_quicklime_splat");

	/**
	 * The renderer handler is registered on the client only, through DistExecutor, so a dedicated
	 * server never loads the renderer class.
	 */
	public LavaJutsuEntities(IceeramenModElements instance) {
		super(instance, 2502);
		DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> registerClientRenderers());
	}

	private static void registerClientRenderers() {
		FMLJavaModLoadingContext.get().getModEventBus().register(new LavaJutsuEntityRenderer.ModelRegisterHandler());
	}

	/**
	 * Adds suppliers for the five types so the mod element system registers them with the game.
	 */
	@Override
	public void initElements() {
		elements.entities.add(() -> SCORCHING_STREAM_ROCK_CHANNEL);
		elements.entities.add(() -> SCORCHING_STREAM_ROCK);
		elements.entities.add(() -> SCORCHING_STREAM_ROCK_IMPACT);
		elements.entities.add(() -> QUICKLIME_PROJECTILE);
		elements.entities.add(() -> QUICKLIME_SPLAT);
	}

	/**
	 * Server-side controller for one Scorching Stream Rock cast: it tracks how long the cast has
	 * been held and how many rocks have fired, and on finish it applies the cooldown and clears
	 * itself from LavaJutsuCastHelper.
	 */
	public static class ScorchingStreamRockChannelEntity extends KekkeiJutsuEntities.BaseKekkeiEntity {
		/**
		 * stopRequested is saved to NBT; finished is not and only keeps finish from running twice
		 * within one entity's life.
		 */
		private boolean stopRequested;
		private boolean finished;
		private int heldTicks;
		private int rocksFired;

		public ScorchingStreamRockChannelEntity(FMLPlayMessages.SpawnEntity packet, World world) {
			this(SCORCHING_STREAM_ROCK_CHANNEL, world);
		}

		public ScorchingStreamRockChannelEntity(EntityType<? extends ScorchingStreamRockChannelEntity> type, World world) {
			super(type, world);
		}

		/**
		 * Places the channel at 72% of the owner's eye height and 0.35 blocks along the look
		 * vector, falling back to +Z when the look vector is near zero.
		 */
		public void configure(LivingEntity owner, int slot, String requirementId) {
			LivingEntity requiredOwner = KekkeiJutsuEntities.requireEntityOwner(owner, "Scorching Stream Rock channel configuration");
			Vector3d direction = safeNormalize(requiredOwner.func_70040_Z(), new Vector3d(0.0D, 0.0D, 1.0D));
			Vector3d origin = requiredOwner.func_213303_ch().func_72441_c(0.0D, (double) requiredOwner.func_70047_e() * 0.72D, 0.0D)
					.func_178787_e(direction.func_186678_a(0.35D));
			this.configureBase(requiredOwner, origin, direction, slot, requirementId);
		}

		@Override
		public ElementalJutsuEntity.Element getJutsuElement() {
			return ElementalJutsuEntity.Element.LAVA;
		}

		/**
		 * Fires the first rock at held tick 0 on the server; the client always gets false, so the
		 * caller can tell whether the cast actually started.
		 */
		public boolean fireInitialRock() {
			return !this.field_70170_p.field_72995_K && this.tryFireNextRock();
		}

		/**
		 * Each server tick the channel ends if the owner is gone or dead (no cooldown), otherwise
		 * follows and re-aims, honours a stop request, and fires on the 20-tick schedule.
		 */
		@Override
		public void func_70071_h_() {
			super.func_70071_h_();
			if (this.field_70170_p.field_72995_K || this.finished)
				return;
			LivingEntity owner = this.getOwnerLiving();
			if (owner == null || !owner.func_70089_S()) {
				this.finish(owner, false);
				return;
			}
			// Keeps the channel at the owner's position, 72% up the eye height, matching
			// configure, so the direction from getOwnerAimDirection stays current.
			this.func_70107_b(owner.func_226277_ct_(), owner.func_226278_cu_() + (double) owner.func_70047_e() * 0.72D, owner.func_226281_cx_());
			this.setJutsuDirection(this.getOwnerAimDirection(owner));
			// A stop requested between ticks ends the channel before heldTicks grows, so no extra
			// rock fires after the request.
			if (this.stopRequested) {
				this.finish(owner, true);
				return;
			}
			// Trace: heldTicks 20, 40 and 60 each fire one rock; at 80 the fifth rock fires and
			// the check below ends the channel in that same tick.
			++this.heldTicks;
			if (this.rocksFired >= 5 || this.heldTicks > 80) {
				this.finish(owner, true);
				return;
			}
			if (this.heldTicks % 20 == 0 && this.heldTicks <= 80) {
				// A failed fire, such as not enough chakra or a dead owner, ends the channel with
				// cooldown, but finish only applies the cooldown if at least one rock was fired.
				if (!this.tryFireNextRock()) {
					this.finish(owner, true);
					return;
				}
			}
			// Ends the channel on the tick of the last allowed rock rather than waiting one more
			// tick.
			if (this.rocksFired >= 5 || this.heldTicks >= 80) {
				this.finish(owner, true);
			}
		}

		/**
		 * On the server, finishes at once with cooldown; on the client it only sets the flag.
		 */
		public void requestStop() {
			this.stopRequested = true;
			if (!this.field_70170_p.field_72995_K)
				this.finish(this.getOwnerLiving(), true);
		}

		/**
		 * The caller chooses whether the cooldown applies; on the client the entity is removed
		 * without the server-side cleanup.
		 */
		public void forceStop(boolean applyCooldown) {
			if (!this.field_70170_p.field_72995_K)
				this.finish(this.getOwnerLiving(), applyCooldown);
			else
				this.func_70106_y();
		}

		/**
		 * Spawns one rock after checking that the owner is alive and under five rocks, and for
		 * player owners after charging SCORCHING_STREAM_ROCK_COST through the throttled chakra
		 * spend.
		 */
		private boolean tryFireNextRock() {
			LivingEntity owner = this.getOwnerLiving();
			if (owner == null || !owner.func_70089_S() || this.rocksFired >= 5)
				return false;
			// Only ServerPlayerEntity owners pay chakra; other living owners fire without a cost
			// check.
			if (owner instanceof ServerPlayerEntity) {
				if (!JutsuCombatService.spendModernChakraThrottled((ServerPlayerEntity) owner, SCORCHING_STREAM_ROCK_COST,
						"scorching stream rock upkeep")) {
					return false;
				}
			}
			ScorchingStreamRockEntity rock = new ScorchingStreamRockEntity(SCORCHING_STREAM_ROCK, this.field_70170_p);
			// rocksFired is passed as the rock index, so rocks from the same cast get different
			// visual seeds and spread.
			rock.configure(owner, this.getSlot(), this.getRequirementId(), this.rocksFired);
			this.field_70170_p.func_217376_c(rock);
			// random01 lies in [0, 1), so the pitch falls between 0.78 and 1.03 and is the same
			// for the same rock seed.
			float pitch = 0.78F + (float) random01(rock.getVisualSeed(), 2, 19.0D) * 0.25F;
			// When ClanMissionSystem returns a private viewer for the rock, the sound and burst go
			// only to that player, as a direct sound packet in the HOSTILE category; otherwise
			// they play in the world for everyone.
			ServerPlayerEntity privateViewer = ClanMissionSystem.getItachiAnbuPrivateViewer(rock);
			if (privateViewer != null) {
				privateViewer.field_71135_a.func_147359_a((IPacket<?>) new SPlaySoundEffectPacket(
						SoundEvents.field_187616_bj, SoundCategory.HOSTILE, owner.func_226277_ct_(), owner.func_226280_cw_(),
						owner.func_226281_cx_(), 0.55F, pitch));
			} else {
				this.field_70170_p.func_184148_a(null, owner.func_226277_ct_(), owner.func_226280_cw_(), owner.func_226281_cx_(),
						SoundEvents.field_187616_bj, SoundCategory.PLAYERS, 0.55F, pitch);
			}
			if (this.field_70170_p instanceof ServerWorld) {
				Vector3d origin = rock.func_213303_ch();
				ServerWorld serverWorld = (ServerWorld) this.field_70170_p;
				if (privateViewer != null) {
					JutsuVisualBurstNetwork.sendTo(privateViewer, 33, origin, rock.getJutsuDirection(), 1.0F, 26, rock.getVisualSeed());
				} else {
					JutsuVisualBurstNetwork.send(serverWorld, 33, origin, rock.getJutsuDirection(), 1.0F, 26, rock.getVisualSeed(), 64.0D);
				}
			}
			// The count grows only after a rock is really spawned, so a failed spend leaves it
			// unchanged for the cooldown check in finish.
			++this.rocksFired;
			return true;
		}

		/**
		 * Runs once: sends the slot animation to a player owner, applies the channel cooldown only
		 * when asked and at least one rock fired, clears the cast helper's reference, then removes
		 * the entity.
		 */
		private void finish(LivingEntity owner, boolean applyCooldown) {
			if (this.finished)
				return;
			this.finished = true;
			if (owner instanceof ServerPlayerEntity) {
				ServerPlayerEntity player = (ServerPlayerEntity) owner;
				IceeMenuNetwork.sendCombatSlotAnimation(player, this.getSlot(), 2);
				if (applyCooldown && this.rocksFired > 0) {
					JutsuCombatService.finishModernChannel(player, this.getRequirementId(), this.getSlot(), SCORCHING_STREAM_ROCK_COOLDOWN_TICKS);
				}
			}
			// This runs even when owner is null, so LavaJutsuCastHelper.clearScorchingStreamRock
			// gets a null owner in that case.
			LavaJutsuCastHelper.clearScorchingStreamRock(owner, this);
			this.func_70106_y();
		}

		/**
		 * The channel neither blocks nor pushes other entities, so it cannot get in the way of its
		 * own rocks or the owner.
		 */
		@Override
		public boolean func_70067_L() {
			return false;
		}

		@Override
		public boolean func_70104_M() {
			return false;
		}

		/**
		 * Sends heldTicks and rocksFired as varints after the base data, checked to 0 to 80 and 0
		 * to 5 so a bad state fails on the sending side.
		 */
		@Override
		public void writeSpawnData(PacketBuffer buffer) {
			super.writeSpawnData(buffer);
			buffer.func_150787_b(requireScorchingStreamRockHeldTicks(this.heldTicks, "Scorching Stream Rock channel spawn data"));
			buffer.func_150787_b(requireScorchingStreamRockRocksFired(this.rocksFired, "Scorching Stream Rock channel spawn data"));
		}

		/**
		 * Every field is read and validated into locals and trailing bytes are rejected before any
		 * state is applied, so a malformed packet throws without leaving half-applied state.
		 */
		@Override
		public void readSpawnData(PacketBuffer buffer) {
			final String source = "Scorching Stream Rock channel spawn data";
			BaseSpawnData baseData = readBaseSpawnData(buffer, source);
			int readHeldTicks = requireScorchingStreamRockHeldTicks(buffer.func_150792_a(), source);
			int readRocksFired = requireScorchingStreamRockRocksFired(buffer.func_150792_a(), source);
			StrictPacketValidator.requireNoTrailingBytes(buffer, source);
			this.applyBaseSpawnData(baseData);
			this.heldTicks = readHeldTicks;
			this.rocksFired = readRocksFired;
		}

		/**
		 * StopRequested, HeldTicks and RocksFired are required keys; out-of-range counts throw
		 * rather than being clamped.
		 */
		@Override
		protected void func_70037_a(CompoundNBT compound) {
			final String source = "Scorching Stream Rock channel saved data";
			super.func_70037_a(compound);
			this.stopRequested = KekkeiJutsuEntities.readRequiredSavedBoolean(compound, "StopRequested", source);
			this.heldTicks = requireScorchingStreamRockHeldTicks(KekkeiJutsuEntities.readRequiredSavedInt(compound, "HeldTicks", source), source);
			this.rocksFired = requireScorchingStreamRockRocksFired(KekkeiJutsuEntities.readRequiredSavedInt(compound, "RocksFired", source), source);
		}

		@Override
		protected void func_213281_b(CompoundNBT compound) {
			super.func_213281_b(compound);
			compound.func_74757_a("StopRequested", this.stopRequested);
			compound.func_74768_a("HeldTicks",
					requireScorchingStreamRockHeldTicks(this.heldTicks, "Scorching Stream Rock channel saved data"));
			compound.func_74768_a("RocksFired",
					requireScorchingStreamRockRocksFired(this.rocksFired, "Scorching Stream Rock channel saved data"));
		}

		/**
		 * Upper bound is SCORCHING_STREAM_ROCK_MAX_CHANNEL_TICKS (80), the last tick on which the
		 * channel can still be alive.
		 */
		private static int requireScorchingStreamRockHeldTicks(int heldTicks, String source) {
			if (heldTicks < 0 || heldTicks > SCORCHING_STREAM_ROCK_MAX_CHANNEL_TICKS) {
				throw new IllegalStateException(source + " has invalid held ticks " + heldTicks + ".");
			}
			return heldTicks;
		}

		private static int requireScorchingStreamRockRocksFired(int rocksFired, String source) {
			if (rocksFired < 0 || rocksFired > SCORCHING_STREAM_ROCK_MAX_ROCKS) {
				throw new IllegalStateException(source + " has invalid rocks fired " + rocksFired + ".");
			}
			return rocksFired;
		}
	}

	/**
	 * One rock projectile, which either detonates on entities and walls or sticks to upward-facing
	 * ground and erupts; it also keeps a client-side predicted position so rendering does not lag
	 * behind the sparse server updates.
	 */
	public static class ScorchingStreamRockEntity extends KekkeiJutsuEntities.BaseKekkeiEntity {
		/**
		 * Synced visual parameters all derive from the seed in configure; DETONATED and GROUNDED
		 * are the two terminal states the client reads to stop predicting.
		 */
		private static final DataParameter<Integer> VISUAL_SEED = EntityDataManager.func_187226_a(ScorchingStreamRockEntity.class,
				DataSerializers.field_187192_b);
		private static final DataParameter<Float> VISUAL_SCALE = EntityDataManager.func_187226_a(ScorchingStreamRockEntity.class,
				DataSerializers.field_187193_c);
		private static final DataParameter<Float> SPIN_SPEED = EntityDataManager.func_187226_a(ScorchingStreamRockEntity.class,
				DataSerializers.field_187193_c);
		private static final DataParameter<Float> SPIN_DIRECTION = EntityDataManager.func_187226_a(ScorchingStreamRockEntity.class,
				DataSerializers.field_187193_c);
		private static final DataParameter<Float> TRAIL_SCALE = EntityDataManager.func_187226_a(ScorchingStreamRockEntity.class,
				DataSerializers.field_187193_c);
		private static final DataParameter<Float> GLOW_STRENGTH = EntityDataManager.func_187226_a(ScorchingStreamRockEntity.class,
				DataSerializers.field_187193_c);
		private static final DataParameter<Boolean> DETONATED = EntityDataManager.func_187226_a(ScorchingStreamRockEntity.class,
				DataSerializers.field_187198_h);
		private static final DataParameter<Boolean> GROUNDED = EntityDataManager.func_187226_a(ScorchingStreamRockEntity.class,
				DataSerializers.field_187198_h);

		/**
		 * Counts ticks since grounding, 0 while the rock is airborne, as
		 * requireScorchingStreamRockGroundTicks enforces.
		 */
		private int groundEruptionTicks;

		/**
		 * The collision candidate list is cached between server ticks; the three client fields
		 * hold the previous and current predicted positions for interpolation.
		 */
		private List<Entity> cachedCollisionCandidates = Collections.emptyList();
		private int collisionCandidateRefreshTick = Integer.MIN_VALUE;
		private Vector3d previousClientVisualPosition;
		private Vector3d clientVisualPosition;
		private boolean clientVisualPositionInitialized;

		public ScorchingStreamRockEntity(FMLPlayMessages.SpawnEntity packet, World world) {
			this(SCORCHING_STREAM_ROCK, world);
		}

		public ScorchingStreamRockEntity(EntityType<? extends ScorchingStreamRockEntity> type, World world) {
			super(type, world);
		}

		/**
		 * Derives all randomness from one seed: aim spread, launch offset and the five visual
		 * parameters, so the same owner, tick and index give the same rock.
		 */
		public void configure(LivingEntity owner, int slot, String requirementId, int rockIndex) {
			LivingEntity requiredOwner = KekkeiJutsuEntities.requireEntityOwner(owner, "Scorching Stream Rock projectile configuration");
			int seed = LavaJutsuEntities.createVisualSeed(requiredOwner, rockIndex);
			Vector3d baseDirection = safeNormalize(requiredOwner.func_70040_Z(), new Vector3d(0.0D, 0.0D, 1.0D));
			Vector3d right = safeRight(baseDirection);
			Vector3d up = safeNormalize(right.func_72431_c(baseDirection), new Vector3d(0.0D, 1.0D, 0.0D));
			// The side offset is within ±0.10 and the vertical offset within ±0.06 of a unit
			// vector before renormalising, so the spread stays within a few degrees of the aim.
			double sideSpread = (random01(seed, 1, 11.0D) - 0.5D) * 0.20D;
			double verticalSpread = (random01(seed, 2, 13.0D) - 0.5D) * 0.12D;
			Vector3d direction = safeNormalize(baseDirection.func_178787_e(right.func_186678_a(sideSpread)).func_178787_e(
					up.func_186678_a(verticalSpread)), baseDirection);
			// Launch point: 76% of eye height, 0.82 forward along the jittered direction, up to
			// ±0.16 sideways and ±0.07 vertically.
			Vector3d origin = requiredOwner.func_213303_ch().func_72441_c(0.0D, (double) requiredOwner.func_70047_e() * 0.76D, 0.0D)
					.func_178787_e(direction.func_186678_a(0.82D)).func_178787_e(right.func_186678_a((random01(seed, 3, 17.0D) - 0.5D) * 0.32D))
					.func_178787_e(up.func_186678_a((random01(seed, 4, 23.0D) - 0.5D) * 0.14D));
			this.configureBase(requiredOwner, origin, direction, slot, requirementId);
			this.field_70180_af.func_187227_b(VISUAL_SEED, seed);
			// The formulas give scale in (2.55, 3.0], spin in [16, 38), trail in [0.86, 1.44) and
			// glow in [0.76, 1.32), the same ranges the validators below accept.
			this.field_70180_af.func_187227_b(VISUAL_SCALE, 3.0F - (float) random01(seed, 5, 29.0D) * 0.45F);
			this.field_70180_af.func_187227_b(SPIN_SPEED, 16.0F + (float) random01(seed, 6, 31.0D) * 22.0F);
			// Spin direction follows seed parity: an even seed gives +1 and an odd one -1.
			this.field_70180_af.func_187227_b(SPIN_DIRECTION, (seed & 1) == 0 ? 1.0F : -1.0F);
			this.field_70180_af.func_187227_b(TRAIL_SCALE, 0.86F + (float) random01(seed, 7, 37.0D) * 0.58F);
			this.field_70180_af.func_187227_b(GLOW_STRENGTH, 0.76F + (float) random01(seed, 8, 41.0D) * 0.56F);
			this.func_213317_d(direction.func_186678_a(SCORCHING_STREAM_ROCK_SPEED));
		}

		@Override
		public ElementalJutsuEntity.Element getJutsuElement() {
			return ElementalJutsuEntity.Element.LAVA;
		}

		/**
		 * These defaults hold until configure, readSpawnData or readAdditional overwrite them.
		 */
		@Override
		protected void func_70088_a() {
			super.func_70088_a();
			this.field_70180_af.func_187214_a(VISUAL_SEED, 1);
			this.field_70180_af.func_187214_a(VISUAL_SCALE, 1.0F);
			this.field_70180_af.func_187214_a(SPIN_SPEED, 24.0F);
			this.field_70180_af.func_187214_a(SPIN_DIRECTION, 1.0F);
			this.field_70180_af.func_187214_a(TRAIL_SCALE, 1.0F);
			this.field_70180_af.func_187214_a(GLOW_STRENGTH, 1.0F);
			this.field_70180_af.func_187214_a(DETONATED, false);
			this.field_70180_af.func_187214_a(GROUNDED, false);
		}

		/**
		 * Server order matters: a detonated rock is held still, then the lifecycle check, then
		 * ground eruption, then the 400-tick timeout, and only then one flight step with hit
		 * detection.
		 */
		@Override
		public void func_70071_h_() {
			super.func_70071_h_();
			if (this.field_70170_p.field_72995_K) {
				this.tickClientVisualPosition();
				return;
			}
			if (this.field_70180_af.func_187225_a(DETONATED)) {
				this.func_213317_d(Vector3d.field_186680_a);
				return;
			}
			LivingEntity liveOwner = null;
			// The owner found here is reused for hit filtering and the mirror-part damage below.
			if (!this.field_70170_p.field_72995_K) {
				liveOwner = this.getOwnerLiving();
				if (JutsuProjectileLifecycle.removeIfInvalid(this, liveOwner))
					return;
			}
			// A grounded rock no longer moves; it only runs its eruption timer until removal.
			if (this.isGrounded()) {
				this.func_213317_d(Vector3d.field_186680_a);
				if (!this.field_70170_p.field_72995_K)
					this.tickGroundEruption();
				return;
			}
			// An airborne rock still alive after 400 ticks detonates where it is.
			if (this.field_70173_aa >= SCORCHING_STREAM_ROCK_LIFETIME_TICKS) {
				this.detonate(this.func_213303_ch());
				return;
			}
			// Flight uses the stored jutsu direction, falling back to current motion and then to
			// +Z, at a fixed 1.58 blocks per tick with no gravity.
			Vector3d direction = safeNormalize(this.getJutsuDirection(), safeNormalize(this.func_213322_ci(), new Vector3d(0.0D, 0.0D, 1.0D)));
			Vector3d start = this.func_213303_ch();
			Vector3d end = start.func_178787_e(direction.func_186678_a(SCORCHING_STREAM_ROCK_SPEED));
			if (JutsuProjectileLifecycle.removeIfDestinationInvalid(this, end))
				return;
			// Ground is a block hit on an upward face; a wall or ceiling hit, an entity or a
			// mirror shell all detonate instead.
			ProjectileHit hit = this.findProjectileHit(liveOwner, start, end);
			if (hit != null) {
				if (hit.ground)
					this.stickToGround(hit.point);
				else {
					this.damageMirrorPartOnDirectHit(liveOwner, hit.entity);
					this.detonate(hit.point);
				}
				return;
			}
			// With no hit, the position, direction and motion are all set, so the synced motion
			// matches the step just taken.
			this.func_70107_b(end.field_72450_a, end.field_72448_b, end.field_72449_c);
			this.setJutsuDirection(direction);
			this.func_213317_d(direction.func_186678_a(SCORCHING_STREAM_ROCK_SPEED));
		}

		/**
		 * Advances the predicted position one step per tick from its own previous value rather
		 * than from the server position, so rendering moves smoothly between updates.
		 */
		private void tickClientVisualPosition() {
			Vector3d authoritativePosition = this.func_213303_ch();
			if (!this.clientVisualPositionInitialized) {
				this.previousClientVisualPosition = authoritativePosition;
				this.clientVisualPosition = authoritativePosition;
				this.clientVisualPositionInitialized = true;
			} else
				this.previousClientVisualPosition = this.clientVisualPosition;
			// Once the rock detonates or grounds there is nothing to predict, so the visual
			// position snaps to the server position.
			if (this.field_70180_af.func_187225_a(DETONATED) || this.isGrounded()) {
				this.clientVisualPosition = authoritativePosition;
				return;
			}
			Vector3d direction = safeNormalize(this.getJutsuDirection(), safeNormalize(this.func_213322_ci(), new Vector3d(0.0D, 0.0D, 1.0D)));
			Vector3d predictedPosition = this.clientVisualPosition.func_178787_e(direction.func_186678_a(SCORCHING_STREAM_ROCK_SPEED));
			// Snap back to the server position once the prediction drifts more than 7 blocks away.
			this.clientVisualPosition = predictedPosition.func_72436_e(authoritativePosition) > 49.0D ? authoritativePosition : predictedPosition;
		}

		/**
		 * Lerps between the previous and current predicted positions; on the server, or before the
		 * first client tick, it falls back to the ordinary interpolated entity position.
		 */
		public Vector3d getClientVisualPosition(float partialTicks) {
			if (!this.field_70170_p.field_72995_K || !this.clientVisualPositionInitialized)
				return getInterpolatedPosition(this, partialTicks);
			double partial = MathHelper.func_151237_a(partialTicks, 0.0D, 1.0D);
			return new Vector3d(MathHelper.func_219803_d(partial, this.previousClientVisualPosition.field_72450_a, this.clientVisualPosition.field_72450_a),
					MathHelper.func_219803_d(partial, this.previousClientVisualPosition.field_72448_b, this.clientVisualPosition.field_72448_b),
					MathHelper.func_219803_d(partial, this.previousClientVisualPosition.field_72449_c, this.clientVisualPosition.field_72449_c));
		}

		/**
		 * Gives the vector the renderer must add to the normal interpolated position to draw the
		 * rock at its predicted place.
		 */
		public Vector3d getClientVisualRenderOffset(float partialTicks) {
			return this.getClientVisualPosition(partialTicks).func_178788_d(getInterpolatedPosition(this, partialTicks));
		}

		/**
		 * Lerps from the last-tick coordinates to the current ones, with partialTicks clamped to
		 * [0, 1].
		 */
		private static Vector3d getInterpolatedPosition(Entity entity, float partialTicks) {
			double partial = MathHelper.func_151237_a(partialTicks, 0.0D, 1.0D);
			return new Vector3d(MathHelper.func_219803_d(partial, entity.field_70142_S, entity.func_226277_ct_()),
					MathHelper.func_219803_d(partial, entity.field_70137_T, entity.func_226278_cu_()),
					MathHelper.func_219803_d(partial, entity.field_70136_U, entity.func_226281_cx_()));
		}

		/**
		 * Finds the nearest hit on this tick's segment: the block ray trace first, then swept
		 * entity boxes that beat it, then mirror shells that beat both.
		 */
		private ProjectileHit findProjectileHit(LivingEntity owner, Vector3d start, Vector3d end) {
			double segmentLength = start.func_72438_d(end);
			// Starts one block past the segment length, so any entity intersection on the segment
			// wins when no block was hit.
			double bestDistance = segmentLength + 1.0D;
			Vector3d bestPoint = null;
			boolean bestGround = false;
			Entity bestEntity = null;
			BlockRayTraceResult blockHit = this.field_70170_p.func_217299_a(
					new RayTraceContext(start, end, RayTraceContext.BlockMode.COLLIDER, RayTraceContext.FluidMode.NONE, this));
			// The block distance is clamped into the segment so entity hits are compared on the
			// same scale.
			if (blockHit != null && blockHit.func_216346_c() != RayTraceResult.Type.MISS) {
				bestPoint = blockHit.func_216347_e();
				bestDistance = MathHelper.func_151237_a(bestPoint.func_72438_d(start), 0.0D, segmentLength);
				bestGround = blockHit.func_216354_b() == Direction.UP;
				bestEntity = null;
			}
			// The radius grows with visual scale: 0.68 * 2.55 is about 1.73 and 0.68 * 3.0 = 2.04
			// blocks.
			double collisionRadius = SCORCHING_STREAM_ROCK_COLLISION_RADIUS * this.getVisualScale();
			// The 0.65 extra padding widens the search box past the swept radius so nearby
			// candidates are not missed.
			AxisAlignedBB pathBox = new AxisAlignedBB(start, end).func_186662_g(collisionRadius + 0.65D);
			List<Entity> candidates = this.getCollisionCandidates(owner, start, end,
					directionFrom(start, end), collisionRadius);
			for (Entity candidate : candidates) {
				// Checked again because the cached list can be a tick old, and an entity in it may
				// have died or changed since.
				if (!this.isPotentialCollisionEntity(owner, candidate))
					continue;
				Vector3d candidateHit = firstSweptBoxIntersection(candidate.func_174813_aQ(), collisionRadius, start, end);
				if (candidateHit == null)
					continue;
				double candidateDistance = candidateHit.func_72438_d(start);
				// Strictly nearer only, so on a tie the earlier block hit or earlier candidate is
				// kept.
				if (candidateDistance < bestDistance) {
					bestDistance = candidateDistance;
					bestPoint = candidateHit;
					bestGround = false;
					bestEntity = candidate;
				}
			}
			// Only shells nearer than bestDistance come back, so a non-null result always replaces
			// the current best.
			MirrorShellHit mirrorShellHit = LavaJutsuEntities.findNearestMirrorShellHit(this.field_70170_p, pathBox, collisionRadius, start, end, bestDistance);
			if (mirrorShellHit != null) {
				bestPoint = mirrorShellHit.point;
				bestGround = false;
				bestEntity = mirrorShellHit.part;
			}
			return bestPoint == null ? null : new ProjectileHit(bestPoint, bestGround, bestEntity);
		}

		/**
		 * Refreshes the entity query at most every other tick; the bounds reach one extra step
		 * past end, so the cached list still covers the next tick's segment.
		 */
		private List<Entity> getCollisionCandidates(LivingEntity owner, Vector3d start, Vector3d end,
				Vector3d direction, double collisionRadius) {
			// The sentinel is checked first because ticks minus Integer.MIN_VALUE would overflow
			// to a negative value and never trigger a refresh.
			if (this.collisionCandidateRefreshTick == Integer.MIN_VALUE || this.field_70173_aa - this.collisionCandidateRefreshTick >= 2) {
				Vector3d futureEnd = end.func_178787_e(direction.func_186678_a(SCORCHING_STREAM_ROCK_SPEED));
				AxisAlignedBB refreshBounds = new AxisAlignedBB(start, futureEnd).func_186662_g(collisionRadius + 0.65D);
				this.cachedCollisionCandidates = this.field_70170_p.func_175647_a(Entity.class, refreshBounds,
						entity -> this.isPotentialCollisionEntity(owner, entity));
				this.collisionCandidateRefreshTick = this.field_70173_aa;
			}
			return this.cachedCollisionCandidates;
		}

		/**
		 * A direct hit on an ice mirror part also deals the full centre damage to that part, since
		 * the area damage collects only living entities.
		 */
		private void damageMirrorPartOnDirectHit(LivingEntity owner, Entity hitEntity) {
			if (owner == null || !(hitEntity instanceof DemonicIceMirrorPartEntity))
				return;
			hitEntity.func_70097_a(ElementalJutsuDamage.forRequirement(this.getRequirementId(), owner), SCORCHING_STREAM_ROCK_CENTER_DAMAGE);
		}

		/**
		 * Skips the rock itself, the owner, dead entities, ignored entities, whole mirror entities
		 * (their parts are tested separately), other Scorching Stream entities, the owner's
		 * elemental jutsu, pass-through projectiles and invalid living targets.
		 */
		private boolean isPotentialCollisionEntity(LivingEntity owner, Entity entity) {
			if (entity == null || entity == this || !entity.func_70089_S() || entity == owner)
				return false;
			if (JutsuCollisionRules.shouldIgnoreForJutsuCollision(entity))
				return false;
			if (entity instanceof IceJutsuEntities.DemonicIceMirrorsEntity)
				return false;
			if (entity instanceof ScorchingStreamRockChannelEntity || entity instanceof ScorchingStreamRockEntity
					|| entity instanceof ScorchingStreamRockImpactEntity)
				return false;
			if (isSameOwnerElementalJutsu(owner, entity))
				return false;
			if (isApprovedPenetratedProjectile(entity))
				return false;
			if (entity instanceof LivingEntity)
				return KekkeiJutsuEntities.isValidTarget(owner, (LivingEntity) entity);
			return true;
		}

		/**
		 * Setting DETONATED before any side effects makes a second call return at once.
		 */
		private void detonate(Vector3d point) {
			if (this.field_70180_af.func_187225_a(DETONATED))
				return;
			Vector3d center = LavaJutsuEntities.requireLavaHitPoint(point, "Scorching Stream Rock detonation point");
			this.field_70180_af.func_187227_b(DETONATED, true);
			this.func_70107_b(center.field_72450_a, center.field_72448_b, center.field_72449_c);
			this.func_213317_d(Vector3d.field_186680_a);
			// Impact visuals, two sounds and 12-block area damage are server only; the rock is
			// removed on both sides.
			if (!this.field_70170_p.field_72995_K) {
				LivingEntity owner = this.getOwnerLiving();
				spawnImpact(this.field_70170_p, center, (float) SCORCHING_STREAM_ROCK_AOE_RADIUS, this.getVisualSeed(),
						IMPACT_TYPE_EXPLOSION,
						this);
				playEffectSound(this.field_70170_p, this, center.field_72450_a, center.field_72448_b, center.field_72449_c,
						SoundEvents.field_187539_bB, 0.78F,
						0.72F + (float) random01(this.getVisualSeed(), 10, 43.0D) * 0.18F);
				playEffectSound(this.field_70170_p, this, center.field_72450_a, center.field_72448_b, center.field_72449_c,
						SoundEvents.field_187662_cZ, 0.95F,
						0.74F + (float) random01(this.getVisualSeed(), 11, 47.0D) * 0.36F);
				// Targets are collected in a cube; damageArea then measures true distance to each
				// body surface.
				List<LivingEntity> targets = this.collectAreaTargets(owner, center, SCORCHING_STREAM_ROCK_AOE_RADIUS);
				damageArea(owner, center, SCORCHING_STREAM_ROCK_AOE_RADIUS, targets);
			}
			this.func_70106_y();
		}

		/**
		 * Lifts the rock 0.08 above the hit point, freezes it, and flattens its direction to
		 * horizontal so the grounded rock keeps its heading.
		 */
		private void stickToGround(Vector3d point) {
			if (this.field_70180_af.func_187225_a(DETONATED) || this.isGrounded())
				return;
			Vector3d center = LavaJutsuEntities.requireLavaHitPoint(point, "Scorching Stream Rock ground impact point").func_72441_c(0.0D, 0.08D, 0.0D);
			this.field_70180_af.func_187227_b(GROUNDED, true);
			this.groundEruptionTicks = 0;
			this.func_70107_b(center.field_72450_a, center.field_72448_b, center.field_72449_c);
			this.func_213317_d(Vector3d.field_186680_a);
			this.setJutsuDirection(new Vector3d(this.getJutsuDirection().field_72450_a, 0.0D, this.getJutsuDirection().field_72449_c));
			// The first eruption fires at once on landing; tickGroundEruption adds the later
			// pulses.
			if (!this.field_70170_p.field_72995_K)
				this.pulseGroundEruption(center);
		}

		/**
		 * With groundEruptionTicks starting at 0, pulses fall on ticks 20 through 100, and the
		 * rock is removed on tick 120.
		 */
		private void tickGroundEruption() {
			Vector3d center = this.func_213303_ch();
			++this.groundEruptionTicks;
			if (this.groundEruptionTicks < SCORCHING_STREAM_ROCK_GROUND_ACTIVE_TICKS && this.groundEruptionTicks
					% SCORCHING_STREAM_ROCK_GROUND_ERUPTION_INTERVAL_TICKS == 0)
				this.pulseGroundEruption(center);
			if (this.groundEruptionTicks >= SCORCHING_STREAM_ROCK_GROUND_ACTIVE_TICKS)
				this.func_70106_y();
		}

		/**
		 * Each pulse offsets the visual seed by 31 per ground tick and the sound pitch index by
		 * the tick, so successive eruptions look and sound different; damage and slowness use the
		 * same target list.
		 */
		private void pulseGroundEruption(Vector3d center) {
			Vector3d requiredCenter = LavaJutsuEntities.requireLavaHitPoint(center, "Scorching Stream Rock ground eruption center");
			LivingEntity owner = this.getOwnerLiving();
			List<LivingEntity> targets = this.collectAreaTargets(owner, requiredCenter, SCORCHING_STREAM_ROCK_GROUND_ERUPTION_RADIUS);
			spawnImpact(this.field_70170_p, requiredCenter, (float) SCORCHING_STREAM_ROCK_GROUND_ERUPTION_RADIUS,
					this.getVisualSeed() + this.groundEruptionTicks * 31,
					IMPACT_TYPE_GROUND_ERUPTION, this);
			playEffectSound(this.field_70170_p, this, requiredCenter.field_72450_a, requiredCenter.field_72448_b, requiredCenter.field_72449_c,
					SoundEvents.field_187662_cZ, 1.05F,
					0.64F + (float) random01(this.getVisualSeed(), 12 + this.groundEruptionTicks, 67.0D) * 0.26F);
			damageArea(owner, requiredCenter, SCORCHING_STREAM_ROCK_GROUND_ERUPTION_RADIUS, targets);
			applyGroundEruptionSlowness(owner, requiredCenter, targets);
		}

		/**
		 * Slowness needs the body centre inside a 5 block horizontal circle and the bounding box
		 * touching a slab from 1 below to 2.5 above the centre; damage uses the full cube instead.
		 */
		private void applyGroundEruptionSlowness(LivingEntity owner, Vector3d center, List<LivingEntity> targets) {
			double radius = SCORCHING_STREAM_ROCK_GROUND_ERUPTION_RADIUS;
			AxisAlignedBB area = new AxisAlignedBB(center.field_72450_a - radius, center.field_72448_b - 1.0D, center.field_72449_c - radius,
					center.field_72450_a + radius, center.field_72448_b + 2.5D, center.field_72449_c + radius);
			for (LivingEntity target : targets) {
				if (!KekkeiJutsuEntities.isValidTarget(owner, target) || !target.func_174813_aQ().func_72326_a(area))
					continue;
				Vector3d targetCenter = target.func_213303_ch().func_72441_c(0.0D, (double) target.func_213302_cg() * 0.5D, 0.0D);
				double horizontalSq = square(targetCenter.field_72450_a - center.field_72450_a) + square(targetCenter.field_72449_c - center.field_72449_c);
				// Applies movement slow for 100 ticks with level argument 1, tagged with the
				// technique's requirement id.
				if (horizontalSq <= radius * radius)
					StatusController.applyMovementSlow(target, SCORCHING_STREAM_ROCK_GROUND_SLOW_TICKS, 1, "lava_release_scorching_stream_rock");
			}
		}

		/**
		 * A cube of side 2 * radius around the centre, filtered to valid targets for the owner.
		 */
		private List<LivingEntity> collectAreaTargets(LivingEntity owner, Vector3d center, double radius) {
			AxisAlignedBB area = new AxisAlignedBB(center.field_72450_a - radius, center.field_72448_b - radius, center.field_72449_c - radius,
					center.field_72450_a + radius, center.field_72448_b + radius, center.field_72449_c + radius);
			return this.field_70170_p.func_175647_a(LivingEntity.class, area, entity -> KekkeiJutsuEntities.isValidTarget(owner, entity));
		}

		/**
		 * Distance is measured from the centre to the target's body centre minus half its width,
		 * so wide mobs are hit from farther out; beyond the radius nothing happens.
		 */
		private void damageArea(LivingEntity owner, Vector3d center, double radius, List<LivingEntity> targets) {
			for (LivingEntity target : targets) {
				if (!KekkeiJutsuEntities.isValidTarget(owner, target))
					continue;
				Vector3d targetCenter = target.func_213303_ch().func_72441_c(0.0D, (double) target.func_213302_cg() * 0.5D, 0.0D);
				double distance = Math.max(0.0D, targetCenter.func_72438_d(center) - (double) target.func_213311_cf() * 0.5D);
				if (distance > radius)
					continue;
				float falloff = 1.0F - MathHelper.func_76131_a((float) (distance / radius), 0.0F, 1.0F);
				float damage = SCORCHING_STREAM_ROCK_EDGE_DAMAGE + (SCORCHING_STREAM_ROCK_CENTER_DAMAGE - SCORCHING_STREAM_ROCK_EDGE_DAMAGE) * falloff;
				// Hurt-resistance time is cleared so overlapping rocks and eruption pulses 20
				// ticks apart all apply their damage.
				target.field_70172_ad = 0;
				boolean damaged = target.func_70097_a(ElementalJutsuDamage.forRequirement(this.getRequirementId(), owner), damage);
				// Fire, the fire damage tag and knockback apply only when the damage call reports
				// that damage landed.
				if (damaged) {
					JutsuNaturalDamageTracker.tagFire(target, owner, ElementalJutsuDamage.requirementDamageType(this.getRequirementId()));
					target.func_70015_d(SCORCHING_STREAM_ROCK_BURN_SECONDS);
					applyOutwardKnockback(target, center, falloff);
				}
			}
		}

		/**
		 * Pushes away from the centre, or straight up when the target sits on it; at falloff 0.5
		 * the horizontal strength is 0.22 + 0.28 * 0.5 = 0.36 and the lift is 0.15.
		 */
		private static void applyOutwardKnockback(LivingEntity target, Vector3d center, float falloff) {
			Vector3d targetCenter = target.func_213303_ch().func_72441_c(0.0D, (double) target.func_213302_cg() * 0.5D, 0.0D);
			Vector3d away = safeNormalize(targetCenter.func_178788_d(center), new Vector3d(0.0D, 0.25D, 0.0D));
			double strength = 0.22D + 0.28D * MathHelper.func_76131_a(falloff, 0.0F, 1.0F);
			target.func_70024_g(away.field_72450_a * strength, 0.10D + 0.10D * falloff, away.field_72449_c * strength);
			target.field_70133_I = true;
		}

		public int getVisualSeed() {
			return this.field_70180_af.func_187225_a(VISUAL_SEED);
		}

		/**
		 * The getters validate the synced value on every read, so a value outside the configure
		 * ranges throws instead of reaching the renderer.
		 */
		public float getVisualScale() {
			return requireScorchingStreamRockVisualScale(this.field_70180_af.func_187225_a(VISUAL_SCALE),
					"Scorching Stream Rock projectile runtime state");
		}

		public float getSpinSpeed() {
			return requireScorchingStreamRockSpinSpeed(this.field_70180_af.func_187225_a(SPIN_SPEED),
					"Scorching Stream Rock projectile runtime state");
		}

		public float getSpinDirection() {
			return requireScorchingStreamRockSpinDirection(this.field_70180_af.func_187225_a(SPIN_DIRECTION),
					"Scorching Stream Rock projectile runtime state");
		}

		public float getTrailScale() {
			return requireScorchingStreamRockTrailScale(this.field_70180_af.func_187225_a(TRAIL_SCALE),
					"Scorching Stream Rock projectile runtime state");
		}

		public float getGlowStrength() {
			return requireScorchingStreamRockGlowStrength(this.field_70180_af.func_187225_a(GLOW_STRENGTH),
					"Scorching Stream Rock projectile runtime state");
		}

		public boolean isGrounded() {
			return this.field_70180_af.func_187225_a(GROUNDED);
		}

		@Override
		public boolean func_70067_L() {
			return false;
		}

		@Override
		public boolean func_70104_M() {
			return false;
		}

		/**
		 * Renders within 4 blocks around the hitbox, so the scaled model and trail are not culled
		 * early.
		 */
		@Override
		public AxisAlignedBB func_184177_bl() {
			return this.func_174813_aQ().func_186662_g(4.0D);
		}

		/**
		 * Writes the seed, five visual floats, the grounded flag and ground ticks after the base
		 * data; readSpawnData reads them back in the same order.
		 */
		@Override
		public void writeSpawnData(PacketBuffer buffer) {
			super.writeSpawnData(buffer);
			buffer.func_150787_b(this.getVisualSeed());
			buffer.writeFloat(this.getVisualScale());
			buffer.writeFloat(this.getSpinSpeed());
			buffer.writeFloat(this.getSpinDirection());
			buffer.writeFloat(this.getTrailScale());
			buffer.writeFloat(this.getGlowStrength());
			buffer.writeBoolean(this.isGrounded());
			buffer.func_150787_b(requireScorchingStreamRockGroundTicks(this.groundEruptionTicks, this.isGrounded(),
					"Scorching Stream Rock projectile spawn data"));
		}

		/**
		 * Ground ticks are validated against the grounded flag read just before them, so the flag
		 * must come first in the buffer.
		 */
		@Override
		public void readSpawnData(PacketBuffer buffer) {
			final String source = "Scorching Stream Rock projectile spawn data";
			BaseSpawnData baseData = readBaseSpawnData(buffer, source);
			int readVisualSeed = buffer.func_150792_a();
			float readVisualScale = requireScorchingStreamRockVisualScale(buffer.readFloat(), source);
			float readSpinSpeed = requireScorchingStreamRockSpinSpeed(buffer.readFloat(), source);
			float readSpinDirection = requireScorchingStreamRockSpinDirection(buffer.readFloat(), source);
			float readTrailScale = requireScorchingStreamRockTrailScale(buffer.readFloat(), source);
			float readGlowStrength = requireScorchingStreamRockGlowStrength(buffer.readFloat(), source);
			boolean readGrounded = buffer.readBoolean();
			int readGroundTicks = requireScorchingStreamRockGroundTicks(buffer.func_150792_a(), readGrounded, source);
			StrictPacketValidator.requireNoTrailingBytes(buffer, source);
			this.applyBaseSpawnData(baseData);
			this.field_70180_af.func_187227_b(VISUAL_SEED, readVisualSeed);
			this.field_70180_af.func_187227_b(VISUAL_SCALE, readVisualScale);
			this.field_70180_af.func_187227_b(SPIN_SPEED, readSpinSpeed);
			this.field_70180_af.func_187227_b(SPIN_DIRECTION, readSpinDirection);
			this.field_70180_af.func_187227_b(TRAIL_SCALE, readTrailScale);
			this.field_70180_af.func_187227_b(GLOW_STRENGTH, readGlowStrength);
			this.groundEruptionTicks = readGroundTicks;
			this.field_70180_af.func_187227_b(GROUNDED, readGrounded);
		}

		/**
		 * Restores the synced parameters from NBT through the same validators; a saved Detonated
		 * of true throws.
		 */
		@Override
		protected void func_70037_a(CompoundNBT compound) {
			final String source = "Scorching Stream Rock projectile saved data";
			super.func_70037_a(compound);
			this.field_70180_af.func_187227_b(VISUAL_SEED, KekkeiJutsuEntities.readRequiredSavedInt(compound, "VisualSeed", source));
			this.field_70180_af.func_187227_b(VISUAL_SCALE,
					requireScorchingStreamRockVisualScale(readRequiredSavedFloat(compound, "VisualScale", source), source));
			this.field_70180_af.func_187227_b(SPIN_SPEED,
					requireScorchingStreamRockSpinSpeed(readRequiredSavedFloat(compound, "SpinSpeed", source), source));
			this.field_70180_af.func_187227_b(SPIN_DIRECTION,
					requireScorchingStreamRockSpinDirection(readRequiredSavedFloat(compound, "SpinDirection", source), source));
			this.field_70180_af.func_187227_b(TRAIL_SCALE,
					requireScorchingStreamRockTrailScale(readRequiredSavedFloat(compound, "TrailScale", source), source));
			this.field_70180_af.func_187227_b(GLOW_STRENGTH,
					requireScorchingStreamRockGlowStrength(readRequiredSavedFloat(compound, "GlowStrength", source), source));
			// A detonated rock is removed in the same call that detonates it, so a true flag here
			// is rejected rather than restored.
			boolean detonated = requireScorchingStreamRockNotPersistedAsDetonated(
					KekkeiJutsuEntities.readRequiredSavedBoolean(compound, "Detonated", source),
					source);
			boolean grounded = KekkeiJutsuEntities.readRequiredSavedBoolean(compound, "Grounded", source);
			this.groundEruptionTicks = requireScorchingStreamRockGroundTicks(
					KekkeiJutsuEntities.readRequiredSavedInt(compound, "GroundEruptionTicks", source), grounded,
					source);
			this.field_70180_af.func_187227_b(DETONATED, detonated);
			this.field_70180_af.func_187227_b(GROUNDED, grounded);
		}

		@Override
		protected void func_213281_b(CompoundNBT compound) {
			super.func_213281_b(compound);
			compound.func_74768_a("VisualSeed", this.getVisualSeed());
			compound.func_74776_a("VisualScale", this.getVisualScale());
			compound.func_74776_a("SpinSpeed", this.getSpinSpeed());
			compound.func_74776_a("SpinDirection", this.getSpinDirection());
			compound.func_74776_a("TrailScale", this.getTrailScale());
			compound.func_74776_a("GlowStrength", this.getGlowStrength());
			compound.func_74757_a("Detonated", requireScorchingStreamRockNotPersistedAsDetonated(
					this.field_70180_af.func_187225_a(DETONATED), "Scorching Stream Rock projectile saved data"));
			compound.func_74757_a("Grounded", this.isGrounded());
			compound.func_74768_a("GroundEruptionTicks", requireScorchingStreamRockGroundTicks(
					this.groundEruptionTicks, this.isGrounded(), "Scorching Stream Rock projectile saved data"));
		}

		/**
		 * NBT numbers are read as doubles and bounded to float range; NaN passes this test but is
		 * then rejected by the isFinite checks in the range validators.
		 */
		private static float readRequiredSavedFloat(CompoundNBT compound, String key, String source) {
			double value = KekkeiJutsuEntities.readRequiredSavedDouble(compound, key, source);
			if (value < -Float.MAX_VALUE || value > Float.MAX_VALUE) {
				throw new IllegalStateException(source + " has non-float numeric field " + key + ".");
			}
			return (float) value;
		}

		private static float requireScorchingStreamRockVisualScale(float value, String source) {
			return requireFloatRange(value, 2.55F, 3.0F, source + " visual scale");
		}

		private static float requireScorchingStreamRockSpinSpeed(float value, String source) {
			return requireFloatRange(value, 16.0F, 38.0F, source + " spin speed");
		}

		/**
		 * Accepts values within 0.0001 of ±1 and returns exactly -1 or +1 by sign.
		 */
		private static float requireScorchingStreamRockSpinDirection(float value, String source) {
			if (!Float.isFinite(value) || Math.abs(Math.abs(value) - 1.0F) > 0.0001F) {
				throw new IllegalStateException(source + " has invalid spin direction " + value + ".");
			}
			return value < 0.0F ? -1.0F : 1.0F;
		}

		private static float requireScorchingStreamRockTrailScale(float value, String source) {
			return requireFloatRange(value, 0.86F, 1.44F, source + " trail scale");
		}

		private static float requireScorchingStreamRockGlowStrength(float value, String source) {
			return requireFloatRange(value, 0.76F, 1.32F, source + " glow strength");
		}

		/**
		 * Allows 0.0001 of rounding slack outside the range, then clamps, so 3.00005 is returned
		 * as 3.0.
		 */
		private static float requireFloatRange(float value, float min, float max, String source) {
			float epsilon = 0.0001F;
			if (!Float.isFinite(value) || value < min - epsilon || value > max + epsilon) {
				throw new IllegalStateException(source + " is invalid: " + value + ".");
			}
			return MathHelper.func_76131_a(value, min, max);
		}

		/**
		 * Ground ticks must lie in 0 to 120 and be 0 while not grounded; tickGroundEruption
		 * removes the rock when the count reaches 120.
		 */
		private static int requireScorchingStreamRockGroundTicks(int groundTicks, boolean grounded, String source) {
			if (groundTicks < 0 || groundTicks > SCORCHING_STREAM_ROCK_GROUND_ACTIVE_TICKS) {
				throw new IllegalStateException(source + " has invalid ground eruption ticks " + groundTicks + ".");
			}
			if (!grounded && groundTicks != 0) {
				throw new IllegalStateException(source + " has ground eruption ticks without grounded state.");
			}
			return groundTicks;
		}

		private static boolean requireScorchingStreamRockNotPersistedAsDetonated(boolean detonated, String source) {
			if (detonated) {
				throw new IllegalStateException(source + " cannot persist a detonated projectile.");
			}
			return false;
		}
	}

	/**
	 * The Quicklime Congealing projectile, an arcing blob that becomes a QuicklimeSplatEntity on
	 * its first hit or at its 600-tick timeout.
	 */
	public static class QuicklimeProjectileEntity extends KekkeiJutsuEntities.BaseKekkeiEntity {
		private static final DataParameter<Integer> VISUAL_SEED = EntityDataManager.func_187226_a(QuicklimeProjectileEntity.class,
				DataSerializers.field_187192_b);
		/**
		 * Upper bound on distanceTraveled that the runtime, spawn-data and save validators all
		 * enforce.
		 */
		private static final double MAX_TRACKED_DISTANCE = 17550.0D;

		/**
		 * castUuid is shared with the splat this projectile creates; launchOrigin and
		 * distanceTraveled are synced and saved for the renderer.
		 */
		private UUID castUuid;
		private Vector3d launchOrigin = Vector3d.field_186680_a;
		private double distanceTraveled;

		public QuicklimeProjectileEntity(FMLPlayMessages.SpawnEntity packet, World world) {
			this(QUICKLIME_PROJECTILE, world);
		}

		public QuicklimeProjectileEntity(EntityType<? extends QuicklimeProjectileEntity> type, World world) {
			super(type, world);
		}

		/**
		 * Aims along the owner's look vector.
		 */
		public void configure(LivingEntity owner, int slot, String requirementId) {
			LivingEntity requiredOwner = KekkeiJutsuEntities.requireEntityOwner(owner, "Quicklime projectile configuration");
			this.configure(owner, slot, requirementId, requiredOwner.func_70040_Z());
		}

		/**
		 * The given aim is jittered by the seed, a random cast UUID is made, and the initial
		 * motion is 1.25 blocks per tick along the result; a near-zero aim falls back to the
		 * owner's look.
		 */
		public void configure(LivingEntity owner, int slot, String requirementId, Vector3d baseAimDirection) {
			LivingEntity requiredOwner = KekkeiJutsuEntities.requireEntityOwner(owner, "Quicklime projectile configuration");
			// The seed index 73 + slot * 11 depends on the slot, so casts from different slots in
			// the same tick get different seeds.
			int seed = LavaJutsuEntities.createVisualSeed(requiredOwner, 73 + slot * 11);
			Vector3d baseDirection = safeNormalize(baseAimDirection, requiredOwner.func_70040_Z());
			Vector3d right = safeRight(baseDirection);
			Vector3d up = safeNormalize(right.func_72431_c(baseDirection), new Vector3d(0.0D, 1.0D, 0.0D));
			// The spread is much tighter than the rock's: ±0.035 sideways and ±0.0225 vertically.
			double sideSpread = (random01(seed, 1, 101.0D) - 0.5D) * 0.070D;
			double verticalSpread = (random01(seed, 2, 103.0D) - 0.5D) * 0.045D;
			Vector3d direction = safeNormalize(baseDirection.func_178787_e(right.func_186678_a(sideSpread)).func_178787_e(
					up.func_186678_a(verticalSpread)), baseDirection);
			// Starts 0.76 along the aim and 0.12 to the right of 76% eye height.
			Vector3d origin = requiredOwner.func_213303_ch().func_72441_c(0.0D, (double) requiredOwner.func_70047_e() * 0.76D, 0.0D)
					.func_178787_e(direction.func_186678_a(0.76D)).func_178787_e(right.func_186678_a(0.12D));
			this.castUuid = UUID.randomUUID();
			this.launchOrigin = requireQuicklimeLaunchOrigin(origin, "Quicklime projectile configuration");
			this.configureBase(requiredOwner, origin, direction, slot, requirementId);
			this.field_70180_af.func_187227_b(VISUAL_SEED, seed);
			this.func_213317_d(requireQuicklimeMotion(direction.func_186678_a(QUICKLIME_CONGEALING_SPEED), "Quicklime projectile configuration"));
		}

		@Override
		public ElementalJutsuEntity.Element getJutsuElement() {
			return ElementalJutsuEntity.Element.LAVA;
		}

		@Override
		protected void func_70088_a() {
			super.func_70088_a();
			this.field_70180_af.func_187214_a(VISUAL_SEED, 1);
		}

		/**
		 * On the server the order is: owner missing (remove), timeout (splat), lifecycle check,
		 * then one step with drag and gravity and a hit test on that step's segment.
		 */
		@Override
		public void func_70071_h_() {
			super.func_70071_h_();
			if (this.field_70170_p.field_72995_K) {
				this.tickClientPredictedFlight();
				return;
			}
			LivingEntity owner = this.getOwnerLiving();
			if (owner == null) {
				this.func_70106_y();
				return;
			}
			// The timeout is checked before the lifecycle check, so an expired projectile still
			// leaves a splat if its owner is alive.
			if (this.field_70173_aa >= QUICKLIME_CONGEALING_PROJECTILE_LIFETIME_TICKS) {
				this.spawnSplatAtTimeout();
				return;
			}
			if (JutsuProjectileLifecycle.removeIfInvalid(this, owner))
				return;
			Vector3d motion = this.func_213322_ci();
			// A near-zero motion is rebuilt from the jutsu direction at full launch speed, so the
			// projectile never stalls in mid-air.
			if (motion.func_189985_c() < 0.000001D)
				motion = safeNormalize(this.getJutsuDirection(), new Vector3d(0.0D, 0.0D, 1.0D)).func_186678_a(QUICKLIME_CONGEALING_SPEED);
			Vector3d direction = safeNormalize(motion, safeNormalize(this.getJutsuDirection(), new Vector3d(0.0D, 0.0D, 1.0D)));
			Vector3d start = this.func_213303_ch();
			Vector3d end = start.func_178787_e(motion);
			if (JutsuProjectileLifecycle.removeIfDestinationInvalid(this, end))
				return;
			// Any hit ends the flight at once; the position is not advanced to the hit point
			// first.
			QuicklimeHit hit = this.findQuicklimeHit(owner, start, end);
			if (hit != null) {
				this.resolveHit(owner, hit);
				return;
			}
			this.distanceTraveled = requireQuicklimeDistanceTraveled(this.distanceTraveled + start.func_72438_d(end),
					"Quicklime projectile runtime state");
			this.func_70107_b(end.field_72450_a, end.field_72448_b, end.field_72449_c);
			this.setJutsuDirection(direction);
			// Example: a horizontal launch at 1.25 becomes (1.24, -0.045) after one tick and
			// (1.23, -0.09) after two, a falling arc.
			this.func_213317_d(new Vector3d(motion.field_72450_a * 0.992D, motion.field_72448_b - QUICKLIME_CONGEALING_GRAVITY, motion.field_72449_c * 0.992D));
		}

		/**
		 * Repeats the server's integration without collision or removal, because this type gets no
		 * velocity updates; the server decides when it hits.
		 */
		private void tickClientPredictedFlight() {
			Vector3d motion = this.func_213322_ci();
			if (motion.func_189985_c() < 0.000001D)
				motion = safeNormalize(this.getJutsuDirection(), new Vector3d(0.0D, 0.0D, 1.0D)).func_186678_a(QUICKLIME_CONGEALING_SPEED);
			Vector3d direction = safeNormalize(motion, safeNormalize(this.getJutsuDirection(), new Vector3d(0.0D, 0.0D, 1.0D)));
			Vector3d start = this.func_213303_ch();
			Vector3d end = start.func_178787_e(motion);
			this.distanceTraveled = requireQuicklimeDistanceTraveled(this.distanceTraveled + start.func_72438_d(end),
					"Quicklime projectile runtime state");
			this.func_70107_b(end.field_72450_a, end.field_72448_b, end.field_72449_c);
			this.setJutsuDirection(direction);
			this.func_213317_d(new Vector3d(motion.field_72450_a * 0.992D, motion.field_72448_b - QUICKLIME_CONGEALING_GRAVITY, motion.field_72449_c * 0.992D));
		}

		/**
		 * Keeps the nearest of the block, entity and mirror-shell hits; a block hit keeps its real
		 * face, while entity and shell hits use UP.
		 */
		private QuicklimeHit findQuicklimeHit(LivingEntity owner, Vector3d start, Vector3d end) {
			double segmentLength = start.func_72438_d(end);
			double bestDistance = segmentLength + 1.0D;
			QuicklimeHit best = null;
			BlockRayTraceResult blockHit = this.field_70170_p.func_217299_a(
					new RayTraceContext(start, end, RayTraceContext.BlockMode.COLLIDER, RayTraceContext.FluidMode.NONE, this));
			if (blockHit != null && blockHit.func_216346_c() != RayTraceResult.Type.MISS) {
				Vector3d point = blockHit.func_216347_e();
				bestDistance = MathHelper.func_151237_a(point.func_72438_d(start), 0.0D, segmentLength);
				best = new QuicklimeHit(point, blockHit.func_216354_b(), null);
			}
			double collisionRadius = QUICKLIME_CONGEALING_COLLISION_RADIUS;
			AxisAlignedBB pathBox = new AxisAlignedBB(start, end).func_186662_g(collisionRadius + 0.65D);
			List<Entity> candidates = this.field_70170_p.func_175647_a(Entity.class, pathBox,
					entity -> this.isQuicklimeCollisionEntity(owner, entity));
			for (Entity candidate : candidates) {
				Vector3d candidateHit = firstSweptBoxIntersection(candidate.func_174813_aQ(), collisionRadius, start, end);
				if (candidateHit == null)
					continue;
				double candidateDistance = candidateHit.func_72438_d(start);
				if (candidateDistance < bestDistance) {
					bestDistance = candidateDistance;
					// Only a living entity becomes the hit target; a non-living one yields a null
					// target and is handled as a surface hit with face UP.
					best = new QuicklimeHit(candidateHit, Direction.UP, candidate instanceof LivingEntity ? (LivingEntity) candidate : null);
				}
			}
			MirrorShellHit mirrorShellHit = LavaJutsuEntities.findNearestMirrorShellHit(this.field_70170_p, pathBox, collisionRadius, start, end, bestDistance);
			if (mirrorShellHit != null) {
				// A mirror shell hit has no target, so the splat forms on the shell surface and no
				// one is rooted directly.
				best = new QuicklimeHit(mirrorShellHit.point, Direction.UP, null);
			}
			return best;
		}

		/**
		 * The same filter as the rock's, with quicklime projectiles and splats also excluded.
		 */
		private boolean isQuicklimeCollisionEntity(LivingEntity owner, Entity entity) {
			if (entity == null || entity == this || !entity.func_70089_S() || entity == owner)
				return false;
			if (JutsuCollisionRules.shouldIgnoreForJutsuCollision(entity))
				return false;
			if (entity instanceof IceJutsuEntities.DemonicIceMirrorsEntity)
				return false;
			if (entity instanceof QuicklimeProjectileEntity || entity instanceof QuicklimeSplatEntity)
				return false;
			if (entity instanceof ScorchingStreamRockChannelEntity || entity instanceof ScorchingStreamRockEntity
					|| entity instanceof ScorchingStreamRockImpactEntity)
				return false;
			if (isSameOwnerElementalJutsu(owner, entity))
				return false;
			if (isApprovedPenetratedProjectile(entity))
				return false;
			if (entity instanceof LivingEntity)
				return KekkeiJutsuEntities.isValidTarget(owner, (LivingEntity) entity);
			return true;
		}

		/**
		 * A living target gets a splat on the ground beneath it and is rooted immediately through
		 * spawnQuicklimeSplat; any other hit gets a splat on the surface, pushed 0.035 along the
		 * face normal to sit just off the block.
		 */
		private void resolveHit(LivingEntity owner, QuicklimeHit hit) {
			if (hit.target != null) {
				Vector3d ground = this.findGroundUnder(hit.target.func_213303_ch().func_72441_c(0.0D, (double) hit.target.func_213302_cg() * 0.18D, 0.0D));
				spawnQuicklimeSplat(this.field_70170_p, owner, ground, Direction.UP, this.getVisualSeed(), this.getCastUuid(), hit.target);
			} else {
				Direction face = hit.face;
				Vector3d center = hit.point.func_178787_e(faceNormal(face).func_186678_a(0.035D));
				spawnQuicklimeSplat(this.field_70170_p, owner, center, face, this.getVisualSeed(), this.getCastUuid(), null);
			}
			this.field_70170_p.func_184148_a(null, hit.point.field_72450_a, hit.point.field_72448_b, hit.point.field_72449_c,
					SoundEvents.field_187886_fs, SoundCategory.PLAYERS, 0.9F,
					0.75F + (float) random01(this.getVisualSeed(), 6, 107.0D) * 0.22F);
			this.func_70106_y();
		}

		/**
		 * An owner that is gone or dead leaves no splat; otherwise the splat is dropped onto the
		 * ground below the projectile.
		 */
		private void spawnSplatAtTimeout() {
			LivingEntity owner = this.getOwnerLiving();
			if (owner == null || !owner.func_70089_S()) {
				this.func_70106_y();
				return;
			}
			Vector3d center = this.findGroundUnder(this.func_213303_ch());
			spawnQuicklimeSplat(this.field_70170_p, owner, center, Direction.UP, this.getVisualSeed(), this.getCastUuid(), null);
			this.field_70170_p.func_184148_a(null, center.field_72450_a, center.field_72448_b, center.field_72449_c, SoundEvents.field_187886_fs,
					SoundCategory.PLAYERS, 0.78F, 0.68F + (float) random01(this.getVisualSeed(), 7, 109.0D) * 0.20F);
			this.func_70106_y();
		}

		/**
		 * Traces straight down from 0.35 above the origin for 8 blocks and returns the hit lifted
		 * by 0.035; with no ground within reach it returns the origin itself, so the splat can
		 * hang in the air.
		 */
		private Vector3d findGroundUnder(Vector3d origin) {
			Vector3d requiredOrigin = KekkeiJutsuEntities.requireFiniteVector(origin, "Quicklime projectile ground lookup origin");
			Vector3d start = requiredOrigin.func_72441_c(0.0D, 0.35D, 0.0D);
			Vector3d end = start.func_72441_c(0.0D, -8.0D, 0.0D);
			BlockRayTraceResult hit = this.field_70170_p.func_217299_a(
					new RayTraceContext(start, end, RayTraceContext.BlockMode.COLLIDER, RayTraceContext.FluidMode.NONE, this));
			if (hit == null || hit.func_216346_c() == RayTraceResult.Type.MISS)
				return requiredOrigin;
			return hit.func_216347_e().func_72441_c(0.0D, 0.035D, 0.0D);
		}

		public int getVisualSeed() {
			return this.field_70180_af.func_187225_a(VISUAL_SEED);
		}

		/**
		 * Throws if the UUID was never set, for example when the projectile was never configured.
		 */
		public UUID getCastUuid() {
			return requireQuicklimeCastUuid(this.castUuid, "Quicklime projectile runtime state");
		}

		public Vector3d getLaunchOrigin() {
			return requireQuicklimeLaunchOrigin(this.launchOrigin, "Quicklime projectile runtime state");
		}

		/**
		 * Age over the 600-tick lifetime, clamped to [0, 1].
		 */
		public float getProgress(float partialTicks) {
			return MathHelper.func_76131_a((this.field_70173_aa + partialTicks) / (float) QUICKLIME_CONGEALING_PROJECTILE_LIFETIME_TICKS, 0.0F, 1.0F);
		}

		@Override
		public boolean func_70067_L() {
			return false;
		}

		@Override
		public boolean func_70104_M() {
			return false;
		}

		@Override
		public AxisAlignedBB func_184177_bl() {
			// Renders within 6 blocks of the hitbox so the blob and its effects are not culled
			// early.
			return this.func_174813_aQ().func_186662_g(6.0D);
		}

		/**
		 * Sends the cast UUID, seed, launch origin, distance and motion, so the client's
		 * prediction starts from the server's state; a near-zero motion throws here.
		 */
		@Override
		public void writeSpawnData(PacketBuffer buffer) {
			super.writeSpawnData(buffer);
			buffer.func_179252_a(this.getCastUuid());
			buffer.func_150787_b(this.getVisualSeed());
			Vector3d requiredOrigin = requireQuicklimeLaunchOrigin(this.launchOrigin, "Quicklime projectile spawn data");
			buffer.writeDouble(requiredOrigin.field_72450_a);
			buffer.writeDouble(requiredOrigin.field_72448_b);
			buffer.writeDouble(requiredOrigin.field_72449_c);
			buffer.writeDouble(requireQuicklimeDistanceTraveled(this.distanceTraveled, "Quicklime projectile spawn data"));
			Vector3d motion = requireQuicklimeMotion(this.func_213322_ci(), "Quicklime projectile spawn data");
			buffer.writeDouble(motion.field_72450_a);
			buffer.writeDouble(motion.field_72448_b);
			buffer.writeDouble(motion.field_72449_c);
		}

		/**
		 * All fields are validated before any is applied, and trailing bytes are rejected.
		 */
		@Override
		public void readSpawnData(PacketBuffer buffer) {
			final String source = "Quicklime projectile spawn data";
			BaseSpawnData baseData = readBaseSpawnData(buffer, source);
			UUID readCastUuid = requireQuicklimeCastUuid(buffer.func_179253_g(), source);
			int readVisualSeed = buffer.func_150792_a();
			Vector3d readLaunchOrigin = requireQuicklimeLaunchOrigin(new Vector3d(buffer.readDouble(), buffer.readDouble(), buffer.readDouble()), source);
			double readDistanceTraveled = requireQuicklimeDistanceTraveled(buffer.readDouble(), source);
			Vector3d readMotion = requireQuicklimeMotion(new Vector3d(buffer.readDouble(), buffer.readDouble(), buffer.readDouble()), source);
			StrictPacketValidator.requireNoTrailingBytes(buffer, source);
			this.applyBaseSpawnData(baseData);
			this.castUuid = readCastUuid;
			this.field_70180_af.func_187227_b(VISUAL_SEED, readVisualSeed);
			this.launchOrigin = readLaunchOrigin;
			this.distanceTraveled = readDistanceTraveled;
			this.func_213317_d(readMotion);
		}

		/**
		 * Motion is not restored from NBT here; distanceTraveled, launch origin, seed and cast
		 * UUID are.
		 */
		@Override
		protected void func_70037_a(CompoundNBT compound) {
			final String source = "Quicklime projectile saved data";
			super.func_70037_a(compound);
			this.castUuid = readQuicklimeCastUuid(compound, this.func_110124_au(), source);
			this.field_70180_af.func_187227_b(VISUAL_SEED, KekkeiJutsuEntities.readRequiredSavedInt(compound, "VisualSeed", source));
			this.launchOrigin = readRequiredQuicklimeLaunchOrigin(compound, source);
			this.distanceTraveled = requireQuicklimeDistanceTraveled(
					KekkeiJutsuEntities.readRequiredSavedDouble(compound, "DistanceTraveled", source), source);
		}

		@Override
		protected void func_213281_b(CompoundNBT compound) {
			super.func_213281_b(compound);
			compound.func_186854_a("CastUuid", this.getCastUuid());
			compound.func_74768_a("VisualSeed", this.getVisualSeed());
			Vector3d requiredOrigin = requireQuicklimeLaunchOrigin(this.launchOrigin, "Quicklime projectile saved data");
			compound.func_74780_a("LaunchX", requiredOrigin.field_72450_a);
			compound.func_74780_a("LaunchY", requiredOrigin.field_72448_b);
			compound.func_74780_a("LaunchZ", requiredOrigin.field_72449_c);
			compound.func_74780_a("DistanceTraveled",
					requireQuicklimeDistanceTraveled(this.distanceTraveled, "Quicklime projectile saved data"));
		}

		private static Vector3d requireQuicklimeLaunchOrigin(Vector3d origin, String source) {
			return KekkeiJutsuEntities.requireFiniteVector(origin, source + " launch origin");
		}

		private static Vector3d readRequiredQuicklimeLaunchOrigin(CompoundNBT compound, String source) {
			return requireQuicklimeLaunchOrigin(new Vector3d(KekkeiJutsuEntities.readRequiredSavedDouble(compound, "LaunchX", source),
					KekkeiJutsuEntities.readRequiredSavedDouble(compound, "LaunchY", source),
					KekkeiJutsuEntities.readRequiredSavedDouble(compound, "LaunchZ", source)), source);
		}

		/**
		 * Rejects non-finite vectors and squared lengths below 0.000001, because the client
		 * prediction needs a real direction.
		 */
		private static Vector3d requireQuicklimeMotion(Vector3d motion, String source) {
			Vector3d requiredMotion = KekkeiJutsuEntities.requireFiniteVector(motion, source + " motion");
			if (requiredMotion.func_189985_c() < 0.000001D) {
				throw new IllegalStateException(source + " has missing projectile motion.");
			}
			return requiredMotion;
		}

		private static double requireQuicklimeDistanceTraveled(double distance, String source) {
			if (!Double.isFinite(distance) || distance < 0.0D || distance > MAX_TRACKED_DISTANCE) {
				throw new IllegalStateException(source + " has invalid tracked distance " + distance + ".");
			}
			return distance;
		}
	}

	/**
	 * A flat quicklime area that roots and silences each valid target entering its 5 block circle
	 * once per splat, and removes itself after 320 ticks or when its owner is gone.
	 */
	public static class QuicklimeSplatEntity extends KekkeiJutsuEntities.BaseKekkeiEntity {
		private static final DataParameter<Integer> VISUAL_SEED = EntityDataManager.func_187226_a(QuicklimeSplatEntity.class,
				DataSerializers.field_187192_b);
		private static final DataParameter<Float> RADIUS = EntityDataManager.func_187226_a(QuicklimeSplatEntity.class, DataSerializers.field_187193_c);
		private static final DataParameter<Integer> FACE_INDEX = EntityDataManager.func_187226_a(QuicklimeSplatEntity.class,
				DataSerializers.field_187192_b);

		private UUID castUuid;
		/**
		 * UUIDs of targets already controlled, saved to NBT so reloading does not root the same
		 * target again.
		 */
		private final Set<UUID> controlledTargetIds = new HashSet<>();

		public QuicklimeSplatEntity(FMLPlayMessages.SpawnEntity packet, World world) {
			this(QUICKLIME_SPLAT, world);
		}

		public QuicklimeSplatEntity(EntityType<? extends QuicklimeSplatEntity> type, World world) {
			super(type, world);
		}

		/**
		 * The face is stored as the jutsu direction and as an ordinal; the slot is 0 and the
		 * requirement id is fixed, since a splat never belongs to a combat slot.
		 */
		public void configure(LivingEntity owner, Vector3d center, Direction face, int seed, UUID castUuid) {
			LivingEntity requiredOwner = KekkeiJutsuEntities.requireEntityOwner(owner, "Quicklime splat configuration");
			Direction requiredFace = requireQuicklimeSplatFace(face, "Quicklime splat configuration");
			Vector3d requiredCenter = requireQuicklimeSplatCenter(center, "Quicklime splat configuration");
			this.castUuid = requireQuicklimeCastUuid(castUuid, "Quicklime splat configuration");
			this.configureBase(requiredOwner, requiredCenter, faceNormal(requiredFace), 0, "lava_release_quicklime_congealing");
			this.field_70180_af.func_187227_b(VISUAL_SEED, seed);
			this.field_70180_af.func_187227_b(RADIUS,
					requireQuicklimeSplatRadius((float) QUICKLIME_CONGEALING_SPLAT_RADIUS, "Quicklime splat configuration"));
			this.field_70180_af.func_187227_b(FACE_INDEX,
					requireQuicklimeSplatFaceIndex(requiredFace.ordinal(), "Quicklime splat configuration"));
		}

		@Override
		public ElementalJutsuEntity.Element getJutsuElement() {
			return ElementalJutsuEntity.Element.LAVA;
		}

		@Override
		protected void func_70088_a() {
			super.func_70088_a();
			this.field_70180_af.func_187214_a(VISUAL_SEED, 1);
			this.field_70180_af.func_187214_a(RADIUS, (float) QUICKLIME_CONGEALING_SPLAT_RADIUS);
			this.field_70180_af.func_187214_a(FACE_INDEX, Direction.UP.ordinal());
		}

		/**
		 * Control scans run on the server only; removal happens when the owner is missing or dead,
		 * or at 320 ticks.
		 */
		@Override
		public void func_70071_h_() {
			super.func_70071_h_();
			if (this.field_70170_p.field_72995_K)
				return;
			LivingEntity owner = this.getOwnerLiving();
			if (owner == null || !owner.func_70089_S() || this.field_70173_aa >= QUICKLIME_CONGEALING_SPLAT_TOTAL_TICKS) {
				this.func_70106_y();
				return;
			}
			// Adding the entity id staggers scans so splats made on the same tick do not all scan
			// together; floorMod keeps the result non-negative even for a negative sum.
			if (Math.floorMod(this.field_70173_aa + this.func_145782_y(), QUICKLIME_CONGEALING_CONTROL_SCAN_INTERVAL_TICKS) == 0) {
				this.scanForNewTargets(owner);
			}
		}

		/**
		 * Searches a box from 2.5 below to 3.5 above the centre, then keeps targets whose body
		 * centre lies within the horizontal radius.
		 */
		private void scanForNewTargets(LivingEntity owner) {
			Vector3d center = this.func_213303_ch();
			double radius = this.getRadius();
			AxisAlignedBB area = new AxisAlignedBB(center.field_72450_a - radius, center.field_72448_b - 2.5D, center.field_72449_c - radius,
					center.field_72450_a + radius, center.field_72448_b + 3.5D, center.field_72449_c + radius);
			List<LivingEntity> targets = this.field_70170_p.func_175647_a(LivingEntity.class, area,
					entity -> KekkeiJutsuEntities.isValidTarget(owner, entity));
			for (LivingEntity target : targets) {
				Vector3d targetCenter = target.func_213303_ch().func_72441_c(0.0D, (double) target.func_213302_cg() * 0.5D, 0.0D);
				double horizontalSq = square(targetCenter.field_72450_a - center.field_72450_a) + square(targetCenter.field_72449_c - center.field_72449_c);
				if (horizontalSq <= radius * radius) {
					controlTargetOnce(owner, target);
				}
			}
		}

		/**
		 * Returns false for an invalid pair or a target already controlled; the set's add result
		 * is what enforces once per target.
		 */
		private boolean controlTargetOnce(LivingEntity owner, LivingEntity target) {
			if (owner == null || target == null || !KekkeiJutsuEntities.isValidTarget(owner, target))
				return false;
			UUID targetUuid = target.func_110124_au();
			if (targetUuid == null || !this.controlledTargetIds.add(targetUuid))
				return false;
			CombatControlStatusSystem.rootAndSilenceFrom(owner, target, QUICKLIME_CONGEALING_CONTROL_TICKS, target.func_213303_ch(),
					"lava_release_quicklime_congealing");
			return true;
		}

		public int getVisualSeed() {
			return this.field_70180_af.func_187225_a(VISUAL_SEED);
		}

		public UUID getCastUuid() {
			return requireQuicklimeCastUuid(this.castUuid, "Quicklime splat runtime state");
		}

		public float getRadius() {
			return requireQuicklimeSplatRadius(this.field_70180_af.func_187225_a(RADIUS), "Quicklime splat runtime state");
		}

		/**
		 * The stored index is validated against Direction.values() before use, so a bad index
		 * throws instead of going out of bounds.
		 */
		public Direction getSplatFace() {
			Direction[] values = Direction.values();
			int index = requireQuicklimeSplatFaceIndex(this.field_70180_af.func_187225_a(FACE_INDEX), "Quicklime splat runtime state");
			return values[index];
		}

		/**
		 * getProgress covers the whole 320 ticks, while getFadeProgress stays 0 until tick 120 and
		 * reaches 1 at tick 320; at tick 220 it is (220 - 120) / 200 = 0.5.
		 */
		public float getProgress(float partialTicks) {
			return MathHelper.func_76131_a((this.field_70173_aa + partialTicks) / (float) QUICKLIME_CONGEALING_SPLAT_TOTAL_TICKS, 0.0F, 1.0F);
		}

		public float getFadeProgress(float partialTicks) {
			float fadeAge = this.field_70173_aa + partialTicks - (float) QUICKLIME_CONGEALING_SPLAT_TICKS;
			return MathHelper.func_76131_a(fadeAge / (float) QUICKLIME_CONGEALING_SPLAT_FADE_TICKS, 0.0F, 1.0F);
		}

		public boolean isFading() {
			return this.field_70173_aa >= QUICKLIME_CONGEALING_SPLAT_TICKS;
		}

		@Override
		public boolean func_70067_L() {
			return false;
		}

		@Override
		public boolean func_70104_M() {
			return false;
		}

		@Override
		public AxisAlignedBB func_184177_bl() {
			double radius = this.getRadius() + 2.5D;
			return this.func_174813_aQ().func_72314_b(radius, 4.0D, radius);
		}

		/**
		 * The controlled target set is not sent to the client; it is only saved to NBT.
		 */
		@Override
		public void writeSpawnData(PacketBuffer buffer) {
			super.writeSpawnData(buffer);
			buffer.func_179252_a(this.getCastUuid());
			buffer.func_150787_b(this.getVisualSeed());
			buffer.writeFloat(this.getRadius());
			buffer.func_150787_b(
					requireQuicklimeSplatFaceIndex(this.field_70180_af.func_187225_a(FACE_INDEX), "Quicklime splat spawn data"));
		}

		/**
		 * Radius and face index are checked before anything is applied, and trailing bytes are
		 * rejected.
		 */
		@Override
		public void readSpawnData(PacketBuffer buffer) {
			final String source = "Quicklime splat spawn data";
			BaseSpawnData baseData = readBaseSpawnData(buffer, source);
			UUID readCastUuid = requireQuicklimeCastUuid(buffer.func_179253_g(), source);
			int readVisualSeed = buffer.func_150792_a();
			float readRadius = requireQuicklimeSplatRadius(buffer.readFloat(), source);
			int readFaceIndex = requireQuicklimeSplatFaceIndex(buffer.func_150792_a(), source);
			StrictPacketValidator.requireNoTrailingBytes(buffer, source);
			this.applyBaseSpawnData(baseData);
			this.castUuid = readCastUuid;
			this.field_70180_af.func_187227_b(VISUAL_SEED, readVisualSeed);
			this.field_70180_af.func_187227_b(RADIUS, readRadius);
			this.field_70180_af.func_187227_b(FACE_INDEX, readFaceIndex);
		}

		/**
		 * Restores the cast UUID, with the entity's own UUID as the fallback when the key is
		 * absent, then the visuals, then the controlled target set.
		 */
		@Override
		protected void func_70037_a(CompoundNBT compound) {
			final String source = "Quicklime splat saved data";
			super.func_70037_a(compound);
			this.castUuid = readQuicklimeCastUuid(compound, this.func_110124_au(), source);
			this.field_70180_af.func_187227_b(VISUAL_SEED, KekkeiJutsuEntities.readRequiredSavedInt(compound, "VisualSeed", source));
			this.field_70180_af.func_187227_b(RADIUS, requireQuicklimeSplatRadius(readRequiredSavedFloat(compound, "Radius", source), source));
			this.field_70180_af.func_187227_b(FACE_INDEX,
					requireQuicklimeSplatFaceIndex(KekkeiJutsuEntities.readRequiredSavedInt(compound, "FaceIndex", source), source));
			this.readControlledTargetIds(compound);
		}

		@Override
		protected void func_213281_b(CompoundNBT compound) {
			super.func_213281_b(compound);
			compound.func_186854_a("CastUuid", this.getCastUuid());
			compound.func_74768_a("VisualSeed", this.getVisualSeed());
			compound.func_74776_a("Radius", this.getRadius());
			compound.func_74768_a("FaceIndex",
					requireQuicklimeSplatFaceIndex(this.field_70180_af.func_187225_a(FACE_INDEX), "Quicklime splat saved data"));
			compound.func_218657_a("ControlledTargets", this.writeControlledTargetIds());
		}

		/**
		 * A missing ControlledTargets key means no targets yet; a wrong tag type, a non-compound
		 * entry, a missing UUID or a duplicate each throw.
		 */
		private void readControlledTargetIds(CompoundNBT compound) {
			this.controlledTargetIds.clear();
			if (compound == null || !compound.func_74764_b("ControlledTargets"))
				return;
			if (!compound.func_150297_b("ControlledTargets", TAG_LIST)) {
				throw new IllegalStateException("Quicklime splat saved data controlled target ids must be a list.");
			}
			ListNBT savedTargets = (ListNBT) compound.func_74781_a("ControlledTargets");
			for (int index = 0; index < savedTargets.size(); ++index) {
				if (!(savedTargets.get(index) instanceof CompoundNBT)) {
					throw new IllegalStateException("Quicklime splat saved data controlled target " + index + " is not a compound.");
				}
				CompoundNBT savedTarget = (CompoundNBT) savedTargets.get(index);
				if (!savedTarget.func_186855_b("Target")) {
					throw new IllegalStateException("Quicklime splat saved data controlled target " + index + " is missing a UUID.");
				}
				UUID targetUuid = savedTarget.func_186857_a("Target");
				if (!this.controlledTargetIds.add(targetUuid)) {
					throw new IllegalStateException("Quicklime splat saved data contains duplicate controlled target " + targetUuid + ".");
				}
			}
		}

		/**
		 * Sorting gives the saved list a stable order independent of the HashSet's iteration
		 * order.
		 */
		private ListNBT writeControlledTargetIds() {
			ArrayList<UUID> sortedTargets = new ArrayList<>(this.controlledTargetIds);
			Collections.sort(sortedTargets);
			ListNBT savedTargets = new ListNBT();
			for (UUID targetUuid : sortedTargets) {
				CompoundNBT savedTarget = new CompoundNBT();
				savedTarget.func_186854_a("Target", targetUuid);
				savedTargets.add(savedTarget);
			}
			return savedTargets;
		}

		private static Vector3d requireQuicklimeSplatCenter(Vector3d center, String source) {
			return KekkeiJutsuEntities.requireFiniteVector(center, source + " center");
		}

		private static Direction requireQuicklimeSplatFace(Direction face, String source) {
			if (face == null) {
				throw new IllegalStateException(source + " is missing a surface face.");
			}
			return face;
		}

		private static float readRequiredSavedFloat(CompoundNBT compound, String key, String source) {
			double value = KekkeiJutsuEntities.readRequiredSavedDouble(compound, key, source);
			if (value < -Float.MAX_VALUE || value > Float.MAX_VALUE) {
				throw new IllegalStateException(source + " has non-float numeric field " + key + ".");
			}
			return (float) value;
		}

		/**
		 * Only a radius within 0.0001 of 5.0 passes; the radius is synced but never varies.
		 */
		private static float requireQuicklimeSplatRadius(float radius, String source) {
			float expectedRadius = (float) QUICKLIME_CONGEALING_SPLAT_RADIUS;
			if (!Float.isFinite(radius) || Math.abs(radius - expectedRadius) > 0.0001F) {
				throw new IllegalStateException(source + " has invalid radius " + radius + ".");
			}
			return radius;
		}

		private static int requireQuicklimeSplatFaceIndex(int faceIndex, String source) {
			if (faceIndex < 0 || faceIndex >= Direction.values().length) {
				throw new IllegalStateException(source + " has invalid face index " + faceIndex + ".");
			}
			return faceIndex;
		}
	}

	/**
	 * A stationary visual marker for one explosion or ground eruption, which the renderer reads
	 * for radius, seed and type, and which removes itself after the lifetime chosen by type; it
	 * extends Entity directly, so it writes its own spawn packet.
	 */
	public static class ScorchingStreamRockImpactEntity extends Entity implements IEntityAdditionalSpawnData,
			ElementalJutsuEntity {
		private static final DataParameter<Float> RADIUS = EntityDataManager.func_187226_a(ScorchingStreamRockImpactEntity.class,
				DataSerializers.field_187193_c);
		private static final DataParameter<Integer> VISUAL_SEED = EntityDataManager.func_187226_a(ScorchingStreamRockImpactEntity.class,
				DataSerializers.field_187192_b);
		private static final DataParameter<Integer> IMPACT_TYPE = EntityDataManager.func_187226_a(ScorchingStreamRockImpactEntity.class,
				DataSerializers.field_187192_b);

		public ScorchingStreamRockImpactEntity(FMLPlayMessages.SpawnEntity packet, World world) {
			this(SCORCHING_STREAM_ROCK_IMPACT, world);
		}

		/**
		 * noClip, no gravity and skipping the frustum check keep the marker fixed at the blast
		 * centre and drawn even when the centre is off screen.
		 */
		public ScorchingStreamRockImpactEntity(EntityType<? extends ScorchingStreamRockImpactEntity> type, World world) {
			super(type, world);
			this.field_70145_X = true;
			this.field_70158_ak = true;
			this.func_189654_d(true);
		}

		/**
		 * The impact type is checked first, because the valid radius depends on it.
		 */
		public void configure(Vector3d center, float radius, int seed, int impactType) {
			Vector3d requiredCenter = requireScorchingStreamRockImpactCenter(center, "Scorching Stream Rock impact configuration");
			int requiredImpactType = requireScorchingStreamRockImpactType(impactType, "Scorching Stream Rock impact configuration");
			this.func_70107_b(requiredCenter.field_72450_a, requiredCenter.field_72448_b, requiredCenter.field_72449_c);
			this.field_70180_af.func_187227_b(RADIUS,
					requireScorchingStreamRockImpactRadius(radius, requiredImpactType, "Scorching Stream Rock impact configuration"));
			this.field_70180_af.func_187227_b(VISUAL_SEED, seed);
			this.field_70180_af.func_187227_b(IMPACT_TYPE, requiredImpactType);
		}

		/**
		 * Only this class's parameters are defined here; the explosion type is the default until
		 * configure runs.
		 */
		@Override
		protected void func_70088_a() {
			this.field_70180_af.func_187214_a(RADIUS, 1.0F);
			this.field_70180_af.func_187214_a(VISUAL_SEED, 1);
			this.field_70180_af.func_187214_a(IMPACT_TYPE, IMPACT_TYPE_EXPLOSION);
		}

		/**
		 * noClip and no-gravity are set again every tick, and removal happens on the server only.
		 */
		@Override
		public void func_70071_h_() {
			super.func_70071_h_();
			this.field_70145_X = true;
			this.func_189654_d(true);
			if (this.field_70170_p.field_72995_K)
				return;
			if (this.field_70173_aa >= this.getLifetimeTicks())
				this.func_70106_y();
		}

		/**
		 * Reading the radius also validates the type, so either field going bad throws.
		 */
		public float getRadius() {
			return requireScorchingStreamRockImpactRadius(this.field_70180_af.func_187225_a(RADIUS), this.getImpactType(),
					"Scorching Stream Rock impact runtime state");
		}

		public int getVisualSeed() {
			return this.field_70180_af.func_187225_a(VISUAL_SEED);
		}

		public int getImpactType() {
			return requireScorchingStreamRockImpactType(this.field_70180_af.func_187225_a(IMPACT_TYPE),
					"Scorching Stream Rock impact runtime state");
		}

		public boolean isGroundEruption() {
			return this.getImpactType() == IMPACT_TYPE_GROUND_ERUPTION;
		}

		public float getProgress(float partialTicks) {
			return MathHelper.func_76131_a((this.field_70173_aa + partialTicks) / (float) this.getLifetimeTicks(), 0.0F, 1.0F);
		}

		@Override
		public ElementalJutsuEntity.Element getJutsuElement() {
			return ElementalJutsuEntity.Element.LAVA;
		}

		@Override
		public boolean func_70067_L() {
			return false;
		}

		@Override
		public boolean func_70104_M() {
			return false;
		}

		@Override
		public AxisAlignedBB func_184177_bl() {
			// Grows the render box by the blast radius, 12 or 5 blocks, so the whole effect stays
			// drawn.
			return this.func_174813_aQ().func_186662_g(this.getRadius());
		}

		@Override
		public IPacket<?> func_213297_N() {
			// NetworkHooks builds a spawn packet that carries writeSpawnData's payload to the
			// client.
			return NetworkHooks.getEntitySpawningPacket(this);
		}

		@Override
		public void writeSpawnData(PacketBuffer buffer) {
			int impactType = this.getImpactType();
			buffer.writeFloat(
					requireScorchingStreamRockImpactRadius(this.field_70180_af.func_187225_a(RADIUS), impactType,
							"Scorching Stream Rock impact spawn data"));
			buffer.func_150787_b(this.getVisualSeed());
			buffer.func_150787_b(impactType);
		}

		/**
		 * The radius is read first but checked only after the type is known, since its expected
		 * value depends on the type.
		 */
		@Override
		public void readSpawnData(PacketBuffer buffer) {
			final String source = "Scorching Stream Rock impact spawn data";
			float radius = buffer.readFloat();
			int visualSeed = buffer.func_150792_a();
			int impactType = requireScorchingStreamRockImpactType(buffer.func_150792_a(), source);
			float readRadius = requireScorchingStreamRockImpactRadius(radius, impactType, source);
			StrictPacketValidator.requireNoTrailingBytes(buffer, source);
			this.field_70180_af.func_187227_b(RADIUS, readRadius);
			this.field_70180_af.func_187227_b(VISUAL_SEED, visualSeed);
			this.field_70180_af.func_187227_b(IMPACT_TYPE, impactType);
		}

		/**
		 * ImpactType is read before Radius for the same reason; no base fields are read, because
		 * this class keeps no other state.
		 */
		@Override
		protected void func_70037_a(CompoundNBT compound) {
			final String source = "Scorching Stream Rock impact saved data";
			int impactType = requireScorchingStreamRockImpactType(KekkeiJutsuEntities.readRequiredSavedInt(compound, "ImpactType", source), source);
			this.field_70180_af.func_187227_b(RADIUS,
					requireScorchingStreamRockImpactRadius(readRequiredSavedFloat(compound, "Radius", source), impactType, source));
			this.field_70180_af.func_187227_b(VISUAL_SEED, KekkeiJutsuEntities.readRequiredSavedInt(compound, "VisualSeed", source));
			this.field_70180_af.func_187227_b(IMPACT_TYPE, impactType);
		}

		@Override
		protected void func_213281_b(CompoundNBT compound) {
			int impactType = this.getImpactType();
			compound.func_74776_a("Radius",
					requireScorchingStreamRockImpactRadius(this.field_70180_af.func_187225_a(RADIUS), impactType,
							"Scorching Stream Rock impact saved data"));
			compound.func_74768_a("VisualSeed", this.getVisualSeed());
			compound.func_74768_a("ImpactType", impactType);
		}

		/**
		 * Explosion markers live 36 ticks and eruption markers 24; any other type throws.
		 */
		private int getLifetimeTicks() {
			int impactType = this.getImpactType();
			if (impactType == IMPACT_TYPE_GROUND_ERUPTION) {
				return SCORCHING_STREAM_ROCK_GROUND_ERUPTION_TICKS;
			}
			if (impactType == IMPACT_TYPE_EXPLOSION) {
				return SCORCHING_STREAM_ROCK_IMPACT_TICKS;
			}
			throw new IllegalStateException(
					"Scorching Stream Rock impact runtime state has invalid impact type " + impactType + ".");
		}

		private static Vector3d requireScorchingStreamRockImpactCenter(Vector3d center, String source) {
			return KekkeiJutsuEntities.requireFiniteVector(center, source + " center");
		}

		private static float readRequiredSavedFloat(CompoundNBT compound, String key, String source) {
			double value = KekkeiJutsuEntities.readRequiredSavedDouble(compound, key, source);
			if (value < -Float.MAX_VALUE || value > Float.MAX_VALUE) {
				throw new IllegalStateException(source + " has non-float numeric field " + key + ".");
			}
			return (float) value;
		}

		private static int requireScorchingStreamRockImpactType(int impactType, String source) {
			if (impactType != IMPACT_TYPE_EXPLOSION && impactType != IMPACT_TYPE_GROUND_ERUPTION) {
				throw new IllegalStateException(source + " has invalid impact type " + impactType + ".");
			}
			return impactType;
		}

		/**
		 * The radius must be within 0.0001 of 12.0 for an explosion or 5.0 for a ground eruption.
		 */
		private static float requireScorchingStreamRockImpactRadius(float radius, int impactType, String source) {
			float expectedRadius = impactType == IMPACT_TYPE_GROUND_ERUPTION ? (float) SCORCHING_STREAM_ROCK_GROUND_ERUPTION_RADIUS
					: (float) SCORCHING_STREAM_ROCK_AOE_RADIUS;
			if (!Float.isFinite(radius) || Math.abs(radius - expectedRadius) > 0.0001F) {
				throw new IllegalStateException(
						source + " has invalid radius " + radius + " for impact type " + impactType + ".");
			}
			return radius;
		}
	}

	/**
	 * Public entry point without a source entity, for callers outside this class.
	 */
	public static void spawnImpact(World world, Vector3d center, float radius, int seed, int impactType) {
		spawnImpact(world, center, radius, seed, impactType, null);
	}

	/**
	 * Sends the sound straight to the private viewer when the effect has one, otherwise plays it
	 * in the world if a world was given.
	 */
	private static void playEffectSound(World world, Entity effect, double x, double y, double z, SoundEvent sound, float volume,
			float pitch) {
		ServerPlayerEntity privateViewer = ClanMissionSystem.getItachiAnbuPrivateViewer(effect);
		if (privateViewer != null) {
			privateViewer.field_71135_a.func_147359_a(new SPlaySoundEffectPacket(sound,
					SoundCategory.HOSTILE, x, y, z, volume, pitch));
		} else if (world != null) {
			world.func_184148_a(null, x, y, z, sound, SoundCategory.PLAYERS, volume, pitch);
		}
	}

	/**
	 * Validates the centre, type and radius, sends the visual burst and a camera shake, to the
	 * private viewer alone when the source has one or to the world otherwise; it does nothing on
	 * the client.
	 */
	private static void spawnImpact(World world, Vector3d center, float radius, int seed, int impactType, Entity source) {
		if (world == null) {
			throw new IllegalStateException("Scorching Stream Rock impact spawn requires a world.");
		}
		if (world.field_72995_K)
			return;
		Vector3d requiredCenter = ScorchingStreamRockImpactEntity.requireScorchingStreamRockImpactCenter(center,
				"Scorching Stream Rock impact spawn");
		int requiredImpactType = ScorchingStreamRockImpactEntity.requireScorchingStreamRockImpactType(impactType,
				"Scorching Stream Rock impact spawn");
		float requiredRadius = ScorchingStreamRockImpactEntity.requireScorchingStreamRockImpactRadius(radius, requiredImpactType,
				"Scorching Stream Rock impact spawn");
		ServerPlayerEntity privateViewer = ClanMissionSystem.getItachiAnbuPrivateViewer(source);
		if (world instanceof ServerWorld) {
			if (privateViewer != null) {
				// The burst direction is always straight up, and the impact type rides in the same
				// argument position the rock's launch burst uses for its count.
				JutsuVisualBurstNetwork.sendTo(privateViewer, 34, requiredCenter, new Vector3d(0.0D, 1.0D, 0.0D),
						requiredRadius, requiredImpactType, seed);
			} else {
				JutsuVisualBurstNetwork.send((ServerWorld) world, 34, requiredCenter, new Vector3d(0.0D, 1.0D, 0.0D),
						requiredRadius, requiredImpactType, seed, 96.0D);
			}
		}
		// Ground eruptions shake at 0.62 and explosions at 1.05, both within 12 blocks for 12
		// ticks.
		float shakeStrength = requiredImpactType == IMPACT_TYPE_GROUND_ERUPTION ? 0.62F : 1.05F;
		if (privateViewer != null) {
			LavaJutsuImpactNetwork.sendImpactShakeTo(privateViewer, requiredCenter, SCORCHING_STREAM_ROCK_CAMERA_SHAKE_RADIUS, shakeStrength,
					SCORCHING_STREAM_ROCK_CAMERA_SHAKE_TICKS, seed);
		} else {
			LavaJutsuImpactNetwork.sendImpactShake(world, requiredCenter, SCORCHING_STREAM_ROCK_CAMERA_SHAKE_RADIUS, shakeStrength,
					SCORCHING_STREAM_ROCK_CAMERA_SHAKE_TICKS, seed);
		}
	}

	/**
	 * Adds the splat before controlling the initial target, so that target is already recorded in
	 * the live splat's set; it does nothing on the client.
	 */
	public static void spawnQuicklimeSplat(World world, LivingEntity owner, Vector3d center, Direction face, int seed, UUID castUuid,
			LivingEntity initialTarget) {
		if (world == null) {
			throw new IllegalStateException("Quicklime splat spawn requires a world.");
		}
		if (world.field_72995_K)
			return;
		QuicklimeSplatEntity splat = new QuicklimeSplatEntity(QUICKLIME_SPLAT, world);
		splat.configure(owner, center, face, seed, requireQuicklimeCastUuid(castUuid, "Quicklime splat spawn"));
		world.func_217376_c(splat);
		if (initialTarget != null)
			splat.controlTargetOnce(owner, initialTarget);
	}

	private static UUID requireQuicklimeCastUuid(UUID castUuid, String source) {
		if (castUuid == null) {
			throw new IllegalStateException(source + " is missing a cast UUID.");
		}
		return castUuid;
	}

	/**
	 * A present but malformed CastUuid throws; an absent key falls back to the UUID passed in,
	 * which callers give as the entity's own.
	 */
	private static UUID readQuicklimeCastUuid(CompoundNBT compound, UUID legacyEntityUuid, String source) {
		if (compound != null && compound.func_74764_b("CastUuid")) {
			if (!compound.func_186855_b("CastUuid")) {
				throw new IllegalStateException(source + " has a malformed cast UUID.");
			}
			return requireQuicklimeCastUuid(compound.func_186857_a("CastUuid"), source);
		}
		return requireQuicklimeCastUuid(legacyEntityUuid, source + " legacy fallback");
	}

	/**
	 * Turns a face into its unit normal from the direction's integer offsets, for example UP to
	 * (0, 1, 0).
	 */
	private static Vector3d faceNormal(Direction face) {
		Direction requiredFace = requireLavaHitFace(face, "Lava surface face");
		return new Vector3d(requiredFace.func_82601_c(), requiredFace.func_96559_d(), requiredFace.func_82599_e());
	}

	/**
	 * Lava projectiles pass through wind, water and ice elemental entities and the listed
	 * projectile types instead of colliding with them.
	 */
	private static boolean isApprovedPenetratedProjectile(Entity entity) {
		if (entity instanceof ElementalJutsuEntity) {
			ElementalJutsuEntity.Element element = ((ElementalJutsuEntity) entity).getJutsuElement();
			if (element == ElementalJutsuEntity.Element.WIND || element == ElementalJutsuEntity.Element.WATER
					|| element == ElementalJutsuEntity.Element.ICE)
				return true;
		}
		if (entity instanceof HyugaJutsuEntities.AirPalmBlastEntity)
			return true;
		return entity instanceof BreakthroughProjectiles.BreakthroughController || entity instanceof VacuumWaveProjectiles.VacuumWaveProjectile
				|| entity instanceof WaterDragonProjectiles.WaterDragonProjectile || entity instanceof IceDragonProjectiles.IceDragonProjectile
				|| entity instanceof IceNeedlesProjectiles.IceNeedlesProjectile;
	}

	/**
	 * True when the entity is an elemental jutsu whose owner UUID equals the owner's, so
	 * projectiles ignore their caster's other jutsu.
	 */
	private static boolean isSameOwnerElementalJutsu(LivingEntity owner, Entity entity) {
		if (owner == null || !(entity instanceof ElementalJutsuEntity))
			return false;
		return owner.func_110124_au().equals(((ElementalJutsuEntity) entity).getJutsuOwnerUuid());
	}

	/**
	 * Mixes the owner's entity id and UUID hash with the game time and the index using XOR and a
	 * fixed constant; the same owner, tick and index always give the same seed.
	 */
	private static int createVisualSeed(LivingEntity owner, int rockIndex) {
		LivingEntity requiredOwner = KekkeiJutsuEntities.requireEntityOwner(owner, "Lava jutsu visual seed");
		int ownerSeed = requiredOwner.func_145782_y() * 92821 + requiredOwner.func_110124_au().hashCode();
		long time = requiredOwner.field_70170_p.func_82737_E();
		return (int) (time * 31L) ^ ownerSeed ^ rockIndex * 13791 ^ 0x4c415641;
	}

	/**
	 * Normalises the vector, or the fallback if the vector's squared length is under 0.000001, or
	 * returns +Z when both are near zero or null.
	 */
	private static Vector3d safeNormalize(Vector3d vector, Vector3d fallback) {
		if (vector != null && !(vector.func_189985_c() < 0.000001D))
			return vector.func_72432_b();
		if (fallback != null && !(fallback.func_189985_c() < 0.000001D))
			return fallback.func_72432_b();
		return new Vector3d(0.0D, 0.0D, 1.0D);
	}

	/**
	 * Returns the horizontal perpendicular (-z, 0, x) of the direction; for straight up or down
	 * that is zero, so +X is used.
	 */
	private static Vector3d safeRight(Vector3d direction) {
		Vector3d right = new Vector3d(-direction.field_72449_c, 0.0D, direction.field_72450_a);
		if (right.func_189985_c() < 0.000001D)
			right = new Vector3d(1.0D, 0.0D, 0.0D);
		return right.func_72432_b();
	}

	/**
	 * Grows the target box by the projectile radius, then returns start if start is already
	 * inside, or else the first point where the segment enters the grown box, or null.
	 */
	private static Vector3d firstSweptBoxIntersection(AxisAlignedBB box, double padding, Vector3d start, Vector3d end) {
		if (box == null || start == null || end == null || !Double.isFinite(padding) || padding < 0.0D) {
			throw new IllegalArgumentException("Lava projectile swept collision requires a box, finite non-negative padding, and endpoints.");
		}
		AxisAlignedBB expanded = box.func_186662_g(padding);
		if (expanded.func_72318_a(start))
			return start;
		return expanded.func_216365_b(start, end).orElse(null);
	}

	/**
	 * Finds parent mirrors near the path through DemonicIceMirrorRegistry, then tests each
	 * collidable, non-ignored shell part and keeps the nearest hit closer than maximumDistance.
	 */
	private static MirrorShellHit findNearestMirrorShellHit(World world, AxisAlignedBB pathBox, double collisionRadius,
			Vector3d start, Vector3d end, double maximumDistance) {
		if (world == null || pathBox == null || start == null || end == null || !Double.isFinite(collisionRadius) || collisionRadius < 0.0D
				|| !Double.isFinite(maximumDistance) || maximumDistance < 0.0D) {
			throw new IllegalArgumentException(
					"Lava mirror-shell collision requires a world, path bounds, finite non-negative radius and distance, and endpoints.");
		}
		// The parent search box is much larger than the path box so that mirrors whose parts reach
		// into the path are still found.
		AxisAlignedBB parentSearchBox = pathBox.func_72314_b(5.65D, 6.7D, 5.65D);
		List<IceJutsuEntities.DemonicIceMirrorsEntity> mirrors = DemonicIceMirrorRegistry.findPotential(world, parentSearchBox);
		MirrorShellHit best = null;
		double bestDistance = maximumDistance;
		for (IceJutsuEntities.DemonicIceMirrorsEntity mirror : mirrors) {
			for (PartEntity<?> shellPart : mirror.getParts()) {
				if (!(shellPart instanceof DemonicIceMirrorPartEntity) || !shellPart.func_70067_L()
						|| JutsuCollisionRules.shouldIgnoreForJutsuCollision(shellPart)) {
					continue;
				}
				Vector3d hitPoint = firstSweptBoxIntersection(shellPart.func_174813_aQ(), collisionRadius, start, end);
				if (hitPoint == null) {
					continue;
				}
				double hitDistance = hitPoint.func_72438_d(start);
				if (hitDistance < bestDistance) {
					bestDistance = hitDistance;
					best = new MirrorShellHit(hitPoint, (DemonicIceMirrorPartEntity) shellPart);
				}
			}
		}
		return best;
	}

	private static double square(double value) {
		return value * value;
	}

	/**
	 * A deterministic hash into [0, 1): the fractional part of a scaled sine of the seed, index
	 * and salt, so the same inputs always give the same value.
	 */
	private static double random01(int seed, int index, double salt) {
		double value = Math.sin(seed * 12.9898D + index * 78.233D + salt * 37.719D) * 43758.5453D;
		return value - Math.floor(value);
	}

	/**
	 * Result of the rock's hit search; ground is true only for an upward block face, and entity is
	 * null for block hits.
	 */
	private static final class ProjectileHit {
		private final Vector3d point;
		private final boolean ground;
		private final Entity entity;

		private ProjectileHit(Vector3d point, boolean ground, Entity entity) {
			this.point = LavaJutsuEntities.requireLavaHitPoint(point, "Scorching Stream Rock projectile hit point");
			this.ground = ground;
			this.entity = entity;
		}
	}

	/**
	 * Unit vector from start to end, or +Z when they coincide.
	 */
	private static Vector3d directionFrom(Vector3d start, Vector3d end) {
		return safeNormalize(end.func_178788_d(start), new Vector3d(0.0D, 0.0D, 1.0D));
	}

	/**
	 * Holds a validated hit point and a non-null shell part; a null part throws.
	 */
	private static final class MirrorShellHit {
		private final Vector3d point;
		private final DemonicIceMirrorPartEntity part;

		private MirrorShellHit(Vector3d point, DemonicIceMirrorPartEntity part) {
			this.point = LavaJutsuEntities.requireLavaHitPoint(point, "Lava mirror-shell hit point");
			if (part == null) {
				throw new IllegalArgumentException("Lava mirror-shell hit requires a shell part.");
			}
			this.part = part;
		}
	}

	/**
	 * Requires a finite point and a non-null face; the target is null for surface and shell hits.
	 */
	private static final class QuicklimeHit {
		private final Vector3d point;
		private final Direction face;
		private final LivingEntity target;

		private QuicklimeHit(Vector3d point, Direction face, LivingEntity target) {
			this.point = LavaJutsuEntities.requireLavaHitPoint(point, "Quicklime projectile hit point");
			this.face = LavaJutsuEntities.requireLavaHitFace(face, "Quicklime projectile hit face");
			this.target = target;
		}
	}

	/**
	 * Shared finite-vector check for hit points, detonation centres and eruption centres.
	 */
	private static Vector3d requireLavaHitPoint(Vector3d point, String source) {
		return KekkeiJutsuEntities.requireFiniteVector(point, source);
	}

	private static Direction requireLavaHitFace(Direction face, String source) {
		if (face == null) {
			throw new IllegalStateException(source + " is missing.");
		}
		return face;
	}
}

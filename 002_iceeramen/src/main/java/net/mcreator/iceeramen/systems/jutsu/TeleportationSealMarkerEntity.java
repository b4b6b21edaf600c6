/*
 * Implements a still, non-physical marker entity that holds a teleport seal for one owner until a
 * set game tick, either fixed at a surface block or riding on another player. Server code builds
 * markers only through the two factory methods, which check inputs and then call configure once.
 * Owner and attachment identities go into synced entity data, while expiry, ground block and the
 * configured and consumed flags stay in plain fields that are saved to NBT. Each server tick
 * rechecks the owner, expiry, ledger tracking and the anchor, then either moves the marker with
 * its attached player or removes it.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.entity.Entity;
import net.minecraft.entity.EntityClassification;
import net.minecraft.entity.EntityType;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.network.IPacket;
import net.minecraft.network.datasync.DataParameter;
import net.minecraft.network.datasync.DataSerializers;
import net.minecraft.network.datasync.EntityDataManager;
import net.minecraft.util.DamageSource;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.world.World;
import net.minecraft.world.server.ServerWorld;
import net.minecraftforge.fml.network.FMLPlayMessages;
import net.minecraftforge.fml.network.NetworkHooks;

public final class TeleportationSealMarkerEntity extends Entity {
	public static final ResourceLocation MARK_TEXTURE = new ResourceLocation(
		"iceeramen",
		"textures/entity/namikaze/hiraishin_mark.png"
	);
	/**
	 * Velocity updates are off, the entity is tracked within 64 blocks and updated every 2 ticks,
	 * and the hitbox is 0.75 wide by 0.24 tall; the client factory routes spawn packets to the
	 * packet constructor.
	 */
	public static final EntityType<TeleportationSealMarkerEntity> TYPE = (EntityType) (Object) EntityType.Builder
		.func_220322_a(
			TeleportationSealMarkerEntity::new,
			EntityClassification.MISC
		)
		.setShouldReceiveVelocityUpdates(false)
		.setTrackingRange(64)
		.setUpdateInterval(2)
		.setCustomClientFactory(
			TeleportationSealMarkerEntity::new
		)
		.func_220321_a(0.75F, 0.24F)
		.func_206830_a(
			"namikaze_teleportation_seal_marker"
		)
		.setRegistryName(
			"namikaze_teleportation_seal_marker"
		);
	/**
	 * Both UUID parameters live in the entity data manager so client copies see owner and
	 * attachment; empty Optional means unset.
	 */
	private static final DataParameter<Optional<UUID>> OWNER_ID = EntityDataManager.func_187226_a(
		TeleportationSealMarkerEntity.class,
		DataSerializers.field_187203_m
	);
	private static final DataParameter<Optional<UUID>> ATTACHED_PLAYER_ID = EntityDataManager.func_187226_a(
		TeleportationSealMarkerEntity.class,
		DataSerializers.field_187203_m
	);
	/**
	 * The flag is stored apart from the attached UUID, and isConfigured and NBT loading both
	 * require the two to agree.
	 */
	private static final DataParameter<
		Boolean
	> PLAYER_ATTACHED = EntityDataManager.func_187226_a(
		TeleportationSealMarkerEntity.class,
		DataSerializers.field_187198_h
	);
	private static final String OWNER_NBT = "Owner";
	private static final String ATTACHED_PLAYER_NBT = "AttachedPlayer";
	private static final String PLAYER_ATTACHED_NBT = "PlayerAttached";
	private static final String EXPIRY_TICK_NBT = "ExpiryTick";
	private static final String GROUND_BLOCK_NBT = "GroundBlock";
	private static final String CONFIGURED_NBT = "Configured";
	private static final String CONSUMED_NBT = "Consumed";

	/**
	 * -1 marks an unset expiry; isConfigured rejects any negative value.
	 */
	private long expiryTick = -1L;
	/**
	 * Null for attached markers; only ground markers carry a block.
	 */
	private BlockPos groundBlock;
	private boolean configured;
	private boolean consumed;

	public TeleportationSealMarkerEntity(
		EntityType<? extends TeleportationSealMarkerEntity> type,
		World world
	) {
		// No-clip, no gravity and invulnerability are set at construction, so an unconfigured
		// instance already behaves like a marker.
		super(type, world);
		this.field_70145_X = true;
		this.func_189654_d(true);
		this.func_184224_h(true);
	}

	public TeleportationSealMarkerEntity(
		FMLPlayMessages.SpawnEntity packet,
		World world
	) {
		this(TYPE, world);
	}

	/**
	 * Expiry must be strictly later than the current game time, so with the time at 1000 an expiry
	 * of 1000 is rejected and 1001 is accepted. The marker is built and positioned but not added
	 * to the world.
	 */
	public static TeleportationSealMarkerEntity createGround(
		ServerWorld world,
		ServerPlayerEntity owner,
		BlockPos groundBlock,
		Vector3d markerPosition,
		long expiryTick
	) {
		requireWorldOwner(world, owner);
		if (
			groundBlock == null
			|| markerPosition == null
			|| !isFinite(markerPosition)
			|| expiryTick <= world.func_82737_E()
		) {
			throw new IllegalArgumentException(
				"Ground Teleportation Seal requires a valid surface and future expiry."
			);
		}
		TeleportationSealMarkerEntity marker = new TeleportationSealMarkerEntity(
			TYPE,
			world
		);
		marker.configure(
			owner.func_110124_au(),
			null,
			groundBlock,
			markerPosition,
			expiryTick
		);
		return marker;
	}

	public static TeleportationSealMarkerEntity createAttached(
		ServerWorld world,
		ServerPlayerEntity owner,
		ServerPlayerEntity attachedPlayer,
		long expiryTick
	) {
		// The attached player must be a live, non-spectator player other than the owner, in the
		// same world; the marker starts at that player's positionOn point.
		requireWorldOwner(world, owner);
		if (
			attachedPlayer == null
			|| attachedPlayer == owner
			|| attachedPlayer.field_70170_p != world
			|| !attachedPlayer.func_70089_S()
			|| attachedPlayer.field_70128_L
			|| attachedPlayer.func_175149_v()
			|| expiryTick <= world.func_82737_E()
		) {
			throw new IllegalArgumentException(
				"Attached Teleportation Seal requires another live player in-world."
			);
		}
		TeleportationSealMarkerEntity marker = new TeleportationSealMarkerEntity(
			TYPE,
			world
		);
		marker.configure(
			owner.func_110124_au(),
			attachedPlayer.func_110124_au(),
			null,
			positionOn(
				attachedPlayer
			),
			expiryTick
		);
		return marker;
	}

	/**
	 * The configured flag makes any second call throw, so a marker's owner, anchor and expiry are
	 * fixed once set.
	 */
	private void configure(
		UUID ownerId,
		UUID attachedPlayerId,
		BlockPos groundBlock,
		Vector3d position,
		long expiryTick
	) {
		// Exactly one of attached player or ground block must be given.
		if (
			configured
			|| ownerId == null
			|| position == null
			|| !isFinite(
				position
			)
			|| expiryTick < 0L
			|| (attachedPlayerId == null ? 1 : 0) == (
				groundBlock == null ? 1 : 0
			)
		) {
			throw new IllegalStateException(
				"Teleportation Seal marker configuration is invalid or repeated."
			);
		}
		this.field_70180_af.func_187227_b(
			OWNER_ID,
			Optional.of(
				ownerId
			)
		);
		this.field_70180_af.func_187227_b(
			ATTACHED_PLAYER_ID,
			Optional.ofNullable(
				attachedPlayerId
			)
		);
		this.field_70180_af.func_187227_b(
			PLAYER_ATTACHED,
			attachedPlayerId != null
		);
		// Held in immutable form so a mutable position passed in cannot later move the anchor.
		this.groundBlock = groundBlock == null ? null : groundBlock.func_185334_h();
		this.expiryTick = expiryTick;
		this.configured = true;
		this.func_70107_b(
			position.field_72450_a,
			position.field_72448_b,
			position.field_72449_c
		);
		this.func_213317_d(
			Vector3d.field_186680_a
		);
	}

	protected void func_70088_a() {
		this.field_70180_af.func_187214_a(
			OWNER_ID,
			Optional.empty()
		);
		this.field_70180_af.func_187214_a(
			ATTACHED_PLAYER_ID,
			Optional.empty()
		);
		this.field_70180_af.func_187214_a(
			PLAYER_ATTACHED,
			Boolean.valueOf(
				false
			)
		);
	}

	public void func_70071_h_() {
		super.func_70071_h_();
		// Reapplied every tick on both client and server before the client returns, so nothing
		// that ran earlier in the tick leaves the marker drifting or falling.
		this.field_70145_X = true;
		this.func_189654_d(true);
		this.func_213317_d(
			Vector3d.field_186680_a
		);
		if (this.field_70170_p.field_72995_K) {
			return;
		}
		if (
			this.field_70170_p instanceof ServerWorld && this.isConfigured() && !this.consumed
		) {
			ServerWorld serverWorld = (ServerWorld) this.field_70170_p;
			long now = serverWorld.func_82737_E();
			ServerPlayerEntity owner = this.resolveOwner();
			// Any failed check goes through invalidate, which also untracks the marker from the
			// owner's ledger entry while the owner is online.
			if (
				now >= this.expiryTick
				|| owner == null
				|| owner.field_70170_p != this.field_70170_p
				|| !owner.func_70089_S()
				|| owner.field_70128_L
				|| owner.func_175149_v()
				|| !TeleportationSealCastHelper.isOwnerStillAuthorized(
					owner
				)
				|| !TeleportationSealLedger.isTracked(
				owner,
				this.func_110124_au(),
				now
			)
			) {
				this.invalidate();
				return;
			}
			if (this.isPlayerAttached()) {
				// An attached marker dies as soon as its target goes offline, dies, changes world
				// or becomes a spectator.
				ServerPlayerEntity attached = this.resolveAttachedPlayer();
				if (
					attached == null
					|| attached == owner
					|| attached.field_70170_p != this.field_70170_p
					|| !attached.func_70089_S()
					|| attached.field_70128_L
					|| attached.func_175149_v()
				) {
					this.invalidate();
					return;
				}
				Vector3d position = positionOn(
					attached
				);
				this.func_70107_b(
					position.field_72450_a,
					position.field_72448_b,
					position.field_72449_c
				);
				// Copies the player's body yaw and its previous value so the marker turns with the
				// body, and flags the entity as changed for network tracking.
				this.field_70177_z = attached.field_70761_aq;
				this.field_70126_B = attached.field_70760_ar;
				this.field_70133_I = true;
			} else if (
				this.groundBlock == null || !serverWorld.func_175667_e(this.groundBlock)
			) {
				this.invalidate();
			}
		} else {
			// Unconfigured or already consumed markers are dropped without touching the ledger.
			this.removeWithoutLedgerMutation();
		}
	}

	public boolean isConfigured() {
		// Beyond the flag, also checks that owner, expiry and the anchor that matches the
		// attachment mode are all present, which catches inconsistent loaded data.
		return this.configured
			&& this.getOwnerUuid() != null
			&& this.expiryTick >= 0L
			&& (this.isPlayerAttached() ? this.getAttachedPlayerUuid() != null : this.groundBlock != null);
	}

	public UUID getOwnerUuid() {
		return this.field_70180_af.func_187225_a(OWNER_ID).orElse(null);
	}

	public UUID getAttachedPlayerUuid() {
		return this.field_70180_af.func_187225_a(ATTACHED_PLAYER_ID).orElse(null);
	}

	public boolean isPlayerAttached() {
		return this.field_70180_af.func_187225_a(PLAYER_ATTACHED).booleanValue();
	}

	public long getExpiryTick() {
		return this.expiryTick;
	}

	public BlockPos getGroundBlock() {
		return this.groundBlock == null ? null : this.groundBlock.func_185334_h();
	}

	/**
	 * Returns the dimension registry key location as a string.
	 */
	public String getDimensionId() {
		return this.field_70170_p.func_234923_W_().func_240901_a_().toString();
	}

	/**
	 * Looks the owner up by UUID in the server player list, so the result is null while the owner
	 * is offline or when there is no server.
	 */
	public ServerPlayerEntity resolveOwner() {
		UUID ownerId = this.getOwnerUuid();
		if (ownerId == null || this.func_184102_h() == null) {
			return null;
		} else {
			return this.func_184102_h().func_184103_al().func_177451_a(ownerId);
		}
	}

	public ServerPlayerEntity resolveAttachedPlayer() {
		UUID targetId = this.getAttachedPlayerUuid();
		if (targetId == null || this.func_184102_h() == null) {
			return null;
		} else {
			return this.func_184102_h().func_184103_al().func_177451_a(targetId);
		}
	}

	public boolean isLiveFor(
		ServerPlayerEntity owner,
		long now
	) {
		// A null owner is never live. Otherwise the state facts go to
		// TeleportationSealIndicatorGeometry.isSelectableState, and the marker must also still be
		// tracked in the ledger at this tick.
		return owner == null
			? false
			: TeleportationSealIndicatorGeometry.isSelectableState(
					owner.func_110124_au(),
					this.getOwnerUuid(),
					this.field_70170_p == owner.field_70170_p,
					this.isConfigured(),
					this.consumed,
					this.field_70128_L,
					now,
					this.expiryTick
			)
				&& TeleportationSealLedger.isTracked(
				owner,
				this.func_110124_au(),
				now
			);
	}

	public boolean consumeAfterSuccessfulTeleport(
		ServerPlayerEntity owner
	) {
		// Works only server-side, at most once: consumed is set before untracking and removal, so
		// a repeat call returns false.
		if (
			owner != null
			&& owner.field_70170_p != null
			&& !owner.field_70170_p.field_72995_K
			&& !this.consumed
			&& this.isLiveFor(
				owner,
				owner.field_70170_p.func_82737_E()
			)
		) {
			this.consumed = true;
			TeleportationSealLedger.untrack(
				owner,
				this.func_110124_au(),
				owner.field_70170_p.func_82737_E()
			);
			this.removeWithoutLedgerMutation();
			return true;
		} else {
			return false;
		}
	}

	void invalidate() {
		// An already removed marker returns early, so the ledger is untracked at most once through
		// this path.
		if (this.field_70128_L) {
			return;
		}
		ServerPlayerEntity owner = this.resolveOwner();
		// With the owner offline the ledger entry cannot be reached and the marker is only
		// removed.
		if (owner != null) {
			TeleportationSealLedger.untrack(
				owner,
				this.func_110124_au(),
				owner.field_70170_p.func_82737_E()
			);
		}

		this.removeWithoutLedgerMutation();
	}

	void removeWithoutLedgerMutation() {
		// Guards the entity removal so repeated calls have no effect.
		if (!this.field_70128_L) {
			super.func_70106_y();
		}
	}

	protected void func_70037_a(
		CompoundNBT compound
	) {
		this.configured = compound.func_74767_n("Configured");
		this.consumed = compound.func_74767_n("Consumed");
		// A missing expiry loads as -1, which leaves the marker unconfigured.
		this.expiryTick = compound.func_150297_b("ExpiryTick", 99)
			? compound.func_74763_f("ExpiryTick")
			: -1L;
		UUID ownerId = compound.func_186855_b("Owner") ? compound.func_186857_a("Owner") : null;
		UUID attachedId = compound.func_186855_b("AttachedPlayer")
			? compound.func_186857_a("AttachedPlayer")
			: null;
		boolean attached = compound.func_74767_n("PlayerAttached");
		// The ground block is read back from the packed long written on save, and only for
		// non-attached markers.
		this.groundBlock = !attached && compound.func_150297_b("GroundBlock", 4)
			? BlockPos.func_218283_e(compound.func_74763_f("GroundBlock"))
			: null;
		this.field_70180_af.func_187227_b(
			OWNER_ID,
			Optional.ofNullable(ownerId)
		);
		this.field_70180_af.func_187227_b(
			ATTACHED_PLAYER_ID,
			Optional.ofNullable(attachedId)
		);
		this.field_70180_af.func_187227_b(
			PLAYER_ATTACHED,
			Boolean.valueOf(attached)
		);
		// Data that contradicts itself clears configured; for example a ground marker saved
		// without GroundBlock has attached false and groundBlock null, so it fails the third
		// check. The next server tick then removes it without touching the ledger.
		if (
			ownerId == null
			|| attached != (attachedId != null)
			|| attached == (this.groundBlock != null)
			|| this.expiryTick < 0L
		) {
			this.configured = false;
		}
	}

	protected void func_213281_b(
		CompoundNBT compound
	) {
		UUID ownerId = this.getOwnerUuid();
		UUID attachedId = this.getAttachedPlayerUuid();
		compound.func_74757_a(
			"Configured",
			this.configured
		);
		compound.func_74757_a(
			"Consumed",
			this.consumed
		);
		compound.func_74772_a(
			"ExpiryTick",
			this.expiryTick
		);
		compound.func_74757_a(
			"PlayerAttached",
			this.isPlayerAttached()
		);
		// Null identities and ground block are left out, so loading them yields null again.
		if (ownerId != null) {
			compound.func_186854_a(
				"Owner",
				ownerId
			);
		}

		if (attachedId != null) {
			compound.func_186854_a(
				"AttachedPlayer",
				attachedId
			);
		}

		if (this.groundBlock != null) {
			compound.func_74772_a(
				"GroundBlock",
				this.groundBlock.func_218275_a()
			);
		}
	}

	/**
	 * Cannot be collided with or pushed, and collisions from other entities are ignored.
	 */
	public boolean func_70067_L() {
		return false;
	}

	public boolean func_70104_M() {
		return false;
	}

	public void func_70108_f(
		Entity entityIn
	) {
	}

	/**
	 * Attacks never apply and every damage source counts as invulnerable.
	 */
	public boolean func_70097_a(
		DamageSource source,
		float amount
	) {
		return false;
	}

	public boolean func_180431_b(
		DamageSource source
	) {
		return true;
	}

	public IPacket<?> func_213297_N() {
		// Uses the Forge spawn packet so clients build the entity through the custom client
		// factory.
		return NetworkHooks.getEntitySpawningPacket(
			this
		);
	}

	static Vector3d positionOn(
		ServerPlayerEntity player
	) {
		// Places the marker at the player's x and z, raised by the larger of 0.65 and 58% of the
		// player's height: height 1.8 gives 1.044, while height 1.0 gives 0.58, so 0.65 is used.
		return new Vector3d(
			player.func_226277_ct_(),
			player.func_226278_cu_() + Math.max(
				0.65,
				(double) player.func_213302_cg() * 0.58
			),
			player.func_226281_cx_()
		);
	}

	private static void requireWorldOwner(
		ServerWorld world,
		ServerPlayerEntity owner
	) {
		// The owner must be alive, not removed, and in the given world.
		if (world != null && owner != null && owner.field_70170_p == world && owner.func_70089_S() && !owner.field_70128_L) {
		} else {
			throw new IllegalArgumentException(
				"Teleportation Seal marker requires a live in-world owner."
			);
		}
	}

	private static boolean isFinite(
		Vector3d position
	) {
		// Rejects NaN or infinite coordinates, which would otherwise reach the position set.
		return Double.isFinite(position.field_72450_a)
			&& Double.isFinite(position.field_72448_b)
			&& Double.isFinite(position.field_72449_c);
	}
}

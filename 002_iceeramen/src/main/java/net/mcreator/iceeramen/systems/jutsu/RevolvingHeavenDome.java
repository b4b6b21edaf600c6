package net.mcreator.iceeramen.systems.jutsu;

import java.util.List;

import javax.annotation.Nullable;

import net.mcreator.iceeramen.entity.ShinobiNpcEntity;
import net.mcreator.iceeramen.systems.dungeons.run.isolation.DungeonIsolation;
import net.mcreator.iceeramen.systems.missions.fight.NpcEncounterBossBars;
import net.mcreator.iceeramen.systems.missions.fight.NpcEncounterPrivacy;
import net.mcreator.iceeramen.util.StrictPacketValidator;
import net.minecraft.entity.Entity;
import net.minecraft.entity.EntityClassification;
import net.minecraft.entity.EntityType;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.network.IPacket;
import net.minecraft.network.PacketBuffer;
import net.minecraft.network.datasync.DataParameter;
import net.minecraft.network.datasync.DataSerializers;
import net.minecraft.network.datasync.EntityDataManager;
import net.minecraft.util.DamageSource;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.world.World;
import net.minecraft.world.server.ServerWorld;
import net.minecraftforge.fml.common.registry.IEntityAdditionalSpawnData;
import net.minecraftforge.fml.network.FMLPlayMessages;
import net.minecraftforge.fml.network.NetworkHooks;

/**
 * Revolving Heaven dome and contact bursts cast by NPCs.
 * A server {@link Entity} with no AI that takes and deals no damage; spawning the dome
 * shakes the camera of nearby viewers through {@link JutsuCameraShake}.
 */
public final class RevolvingHeavenDome {
	/**
	 * Velocity updates are off because the server sets the position every tick. The tracking range
	 * of 96 matches the render distance check in func_70112_a.
	 */
	public static final EntityType<DomeEntity> DOME = (EntityType<DomeEntity>) (EntityType<?>) EntityType.Builder
			.<DomeEntity>func_220322_a(DomeEntity::new, EntityClassification.MISC).setShouldReceiveVelocityUpdates(false)
			.setTrackingRange(96).setUpdateInterval(3).setCustomClientFactory(DomeEntity::new).func_220321_a(0.2F, 0.2F)
			.func_206830_a("npc_revolving_heaven_dome").setRegistryName("npc_revolving_heaven_dome");

	/** Upper bound on contact bursts per spin. */
	public static final int MAX_CONTACTS_PER_SPIN = 10;
	/**
	 * Compared against squared distance, so a viewer 14 blocks away still feels the shake (196 <=
	 * 196).
	 */
	static final double SHAKE_RADIUS = 14.0;
	static final float SHAKE_STRENGTH = 0.45F;
	static final int SHAKE_TICKS = 6;

	private RevolvingHeavenDome() {
	}

	/** Server-side: spawn the dome on {@code npc} sized to {@code radius} and shake nearby viewers. */
	@Nullable public static DomeEntity spawnDome(LivingEntity npc, double radius) {
		// Server only; on a client world, or with no caster, nothing is spawned.
		if (npc == null || !(npc.field_70170_p instanceof ServerWorld)) return null;
		DomeEntity dome = create(npc, RevolvingHeavenTimeline.KIND_DOME, (float) radius, Vector3d.field_186680_a);
		dome.func_70107_b(npc.func_226277_ct_(), npc.func_226278_cu_(), npc.func_226281_cx_());
		// If the world refuses the entity, no shake is sent and null is returned.
		if (!npc.field_70170_p.func_217376_c(dome)) return null;
		ServerWorld world = (ServerWorld) npc.field_70170_p;
		Vector3d at = npc.func_213303_ch();
		// Only viewers in the same world and within the shake radius of the caster feel it.
		for (ServerPlayerEntity viewer : viewers(npc, world))
			if (viewer.field_70170_p == world && viewer.func_195048_a(at) <= SHAKE_RADIUS * SHAKE_RADIUS)
				JutsuCameraShake.sendTo(world, viewer, at, SHAKE_RADIUS, SHAKE_STRENGTH,
						SHAKE_TICKS, dome.seed ^ viewer.func_145782_y());
		return dome;
	}

	/**
	 * Who can see this NPC's jutsu visuals: the viewers of an encounter NPC, the players that may track
	 * the caster while dungeon isolation is active, and otherwise every player in the world.
	 */
	private static List<ServerPlayerEntity> viewers(LivingEntity caster, ServerWorld world) {
		// An encounter NPC's own viewer list takes precedence over dungeon isolation.
		if (caster instanceof ShinobiNpcEntity.CustomEntity) return NpcEncounterBossBars.viewers((ShinobiNpcEntity.CustomEntity) caster);
		// Inside dungeons only players that can track the caster see the visuals.
		if (DungeonIsolation.isActive())
			return world.func_217490_a(player -> DungeonIsolation.canTrack(player, caster));
		return world.func_217369_A();
	}

	/**
	 * Server-side: spawn one contact burst at {@code at}, oriented along {@code direction}
	 * (straight up when the direction is missing or zero).
	 */
	@Nullable public static DomeEntity spawnContact(LivingEntity npc, Vector3d at, Vector3d direction, float size) {
		if (npc == null || !(npc.field_70170_p instanceof ServerWorld) || at == null) return null;
		// A direction whose squared length is below 1.0E-6 falls back to straight up; any other
		// direction is normalised.
		Vector3d dir = direction == null || direction.func_189985_c() < 1.0E-6 ? new Vector3d(0, 1, 0)
				: direction.func_72432_b();
		DomeEntity tear = create(npc, RevolvingHeavenTimeline.KIND_CONTACT, size, dir);
		tear.func_70107_b(at.field_72450_a, at.field_72448_b, at.field_72449_c);
		return npc.field_70170_p.func_217376_c(tear) ? tear : null;
	}

	private static DomeEntity create(LivingEntity npc, int kind, float radius, Vector3d dir) {
		DomeEntity entity = new DomeEntity(DOME, npc.field_70170_p);
		entity.kind = kind;
		entity.ownerId = npc.func_145782_y();
		// Only the server holds the entity reference; clients get ownerId alone through the spawn
		// data.
		entity.owner = npc;
		// Same 0.1 to 8 clamp as in readSpawnData, so server and client agree on the size.
		entity.radius = MathHelper.func_76131_a(radius, 0.1F, 8.0F);
		entity.seed = npc.func_70681_au().nextInt();
		entity.dirX = (float) dir.field_72450_a;
		entity.dirY = (float) dir.field_72448_b;
		entity.dirZ = (float) dir.field_72449_c;
		return entity;
	}

	/**
	 * Shared entity for the dome and its contact bursts: no AI, no collision, cannot be damaged.
	 * On the client the dome's age is kept close to the synced server age, so a delayed spawn packet can
	 * neither freeze it at zero nor run it far ahead of the server timeline.
	 */
	public static final class DomeEntity extends Entity implements IEntityAdditionalSpawnData,
			JutsuCollisionTransparent, NpcEncounterPrivacy.FollowsCasterPrivacy {
		static final DataParameter<Integer> SERVER_AGE = EntityDataManager.func_187226_a(DomeEntity.class,
				DataSerializers.field_187192_b);
		static final int MAX_LEAD_TICKS = 2;

		int kind = RevolvingHeavenTimeline.KIND_DOME;
		int ownerId = -1;
		float radius = 3.0F;
		int seed;
		/**
		 * The default direction points straight up.
		 */
		float dirX, dirY = 1, dirZ;
		@Nullable Entity owner;

		public DomeEntity(FMLPlayMessages.SpawnEntity packet, World world) {
			this(DOME, world);
		}

		public DomeEntity(EntityType<? extends DomeEntity> type, World world) {
			super(type, world);
			this.field_70145_X = true; // passes through terrain
			this.func_189654_d(true);
			this.field_70158_ak = true;
		}

		public int kind() {
			return kind;
		}

		public float radius() {
			return radius;
		}

		public int seed() {
			return seed;
		}

		public float dirX() {
			return dirX;
		}

		public float dirY() {
			return dirY;
		}

		public float dirZ() {
			return dirZ;
		}

		@Nullable public Entity ownerEntity() {
			if (owner != null) return owner;
			// On the client owner is null, so the entity is looked up by id; -1 means there is no
			// owner.
			return ownerId < 0 ? null : this.field_70170_p.func_73045_a(ownerId);
		}

		@Override
		protected void func_70088_a() {
			// SERVER_AGE reads 0 until the server writes the dome's age.
			this.field_70180_af.func_187214_a(SERVER_AGE, 0);
		}

		@Override
		public void func_70071_h_() {
			super.func_70071_h_();
			// Motion is cleared every tick, so the entity only moves by the position set below.
			this.func_213317_d(Vector3d.field_186680_a);
			// The dome follows its caster; contact bursts stay where they were spawned.
			if (this.kind == RevolvingHeavenTimeline.KIND_DOME) {
				Entity at = ownerEntity();
				if (at != null && at.func_70089_S() && at.field_70170_p == this.field_70170_p)
					this.func_70107_b(at.func_226277_ct_(), at.func_226278_cu_(), at.func_226281_cx_());
			}
			if (this.field_70170_p.field_72995_K) {
				// Keep the client age between the synced server age and at most MAX_LEAD_TICKS ahead of it.
				if (this.kind == RevolvingHeavenTimeline.KIND_DOME) {
					int server = this.field_70180_af.func_187225_a(SERVER_AGE);
					// Example: with a server age of 10, a client age of 14 becomes 12 and a client
					// age of 7 becomes 10.
					this.field_70173_aa = MathHelper.func_76125_a(this.field_70173_aa, server,
							server + MAX_LEAD_TICKS);
				}
				// The client never removes the entity itself; removal always comes from the
				// server.
				return;
			}
			if (this.kind == RevolvingHeavenTimeline.KIND_DOME)
				this.field_70180_af.func_187227_b(SERVER_AGE, this.field_70173_aa);
			// Uses the owner field, not ownerEntity, so a server dome without a held owner
			// reference is removed.
			Entity caster = owner;
			// Removed once age passes visualsEnd: a dome at tick 34 (VISUALS_END is 33), a contact
			// burst at tick 10.
			if (this.field_70173_aa > RevolvingHeavenTimeline.visualsEnd(this.kind)
					|| this.kind == RevolvingHeavenTimeline.KIND_DOME
							&& (caster == null || !caster.func_70089_S() || caster.field_70128_L
									|| caster.field_70170_p != this.field_70170_p))
				func_70106_y(); // visual end reached, or the NPC that owned this dome is gone
		}

		@Nullable @Override public Entity privacyCaster() { return owner; }

		/** The dome cannot be damaged. */
		@Override
		public boolean func_70097_a(DamageSource source, float amount) {
			return false;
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
		public boolean func_70112_a(double distance) {
			// render out to 96 blocks, matching the tracking range
			return distance < 96.0 * 96.0;
		}

		@Override
		protected void func_70037_a(CompoundNBT compound) {
			// A loaded dome is discarded at once.
			func_70106_y(); // the dome never survives a save
		}

		@Override
		protected void func_213281_b(CompoundNBT compound) {
		}

		/**
		 * Returning false keeps the dome out of chunk saves.
		 */
		@Override public boolean func_184198_c(CompoundNBT compound) { return false; }

		@Override
		public IPacket<?> func_213297_N() {
			return NetworkHooks.getEntitySpawningPacket(this);
		}

		@Override
		public void writeSpawnData(PacketBuffer buffer) {
			// The field order and types must match readSpawnData exactly; any extra or missing
			// byte is rejected there.
			buffer.func_150787_b(kind);
			buffer.func_150787_b(ownerId);
			buffer.writeFloat(radius);
			buffer.writeInt(seed);
			buffer.writeFloat(dirX);
			buffer.writeFloat(dirY);
			buffer.writeFloat(dirZ);
			// Clamped to 0 because the reader rejects a negative age.
			buffer.func_150787_b(Math.max(0, this.field_70173_aa));
		}

		@Override
		public void readSpawnData(PacketBuffer buffer) {
			StrictPacketValidator.requirePayload(buffer, "Revolving Heaven spawn data");
			int kind = buffer.func_150792_a();
			int ownerId = buffer.func_150792_a();
			float radius = buffer.readFloat();
			int seed = buffer.readInt();
			float dirX = buffer.readFloat();
			float dirY = buffer.readFloat();
			float dirZ = buffer.readFloat();
			int age = buffer.func_150792_a();
			StrictPacketValidator.requireNoTrailingBytes(buffer, "Revolving Heaven spawn data");
			// An unknown kind or a non-finite float rejects the whole packet. Finite values are
			// clamped instead.
			if (kind < 0 || kind >= RevolvingHeavenTimeline.KIND_COUNT || !Float.isFinite(radius)
					|| !Float.isFinite(dirX) || !Float.isFinite(dirY) || !Float.isFinite(dirZ) || age < 0)
				throw new IllegalArgumentException("Invalid Revolving Heaven spawn data");
			this.kind = kind;
			this.ownerId = ownerId;
			this.radius = MathHelper.func_76131_a(radius, 0.1F, 8.0F);
			this.seed = seed;
			this.dirX = MathHelper.func_76131_a(dirX, -1.0F, 1.0F);
			this.dirY = MathHelper.func_76131_a(dirY, -1.0F, 1.0F);
			this.dirZ = MathHelper.func_76131_a(dirZ, -1.0F, 1.0F);
			// Capped at the kind's visual end. SERVER_AGE is seeded with the same value, so the
			// client-side clamp starts from the received age.
			this.field_70173_aa = Math.min(age, RevolvingHeavenTimeline.visualsEnd(kind));
			this.field_70180_af.func_187227_b(SERVER_AGE, this.field_70173_aa);
		}
	}
}

/*
 * Registers an invisible seat entity type and mounts story watcher NPCs on it. seat() spawns a
 * seat at the watcher's position and facing, then forces the watcher onto it. From then on the
 * seat's own tick removes it once it has no passenger, it is never written to saves, and it
 * discards itself if read back from data.
 */
package net.mcreator.iceeramen.systems.missions.fight;

import java.util.function.Supplier;

import net.mcreator.iceeramen.IceeramenModElements;
import net.mcreator.iceeramen.entity.ShinobiNpcEntity;
import net.mcreator.iceeramen.entity.renderer.StoryWatcherSeatRenderer;
import net.minecraft.entity.Entity;
import net.minecraft.entity.EntityClassification;
import net.minecraft.entity.EntityType;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.network.IPacket;
import net.minecraft.util.DamageSource;
import net.minecraft.world.World;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.network.FMLPlayMessages;
import net.minecraftforge.fml.network.NetworkHooks;

/**
 * Invisible seat entity that a story watcher NPC is mounted on.
 *
 * <p>It has a tiny hitbox, takes no damage, is not saved, and removes itself once it has been empty
 * past a short grace period.</p>
 */
@IceeramenModElements.ModElement.Tag
public final class StoryWatcherSeat extends IceeramenModElements.ModElement {
	public static final String ID = "story_watcher_seat";
	public static final double SEAT_DROP = 0.65D;
	/**
	 * An empty seat is removed on the server once its tick age passes 20, so a seat left without a
	 * rider lasts about one second.
	 */
	static final int EMPTY_TICKS = 20;

	/**
	 * Velocity updates are off and position is synced only every 20 ticks. Clients build the seat
	 * through the spawn-packet constructor, which maps back to this same type.
	 */
	public static final EntityType<SeatEntity> SEAT =
			(EntityType<SeatEntity>) EntityType.Builder.func_220322_a(SeatEntity::new, EntityClassification.MISC)
					.setShouldReceiveVelocityUpdates(false).setTrackingRange(64).setUpdateInterval(20)
					.setCustomClientFactory(SeatEntity::new).func_220321_a(0.2F, 0.2F)
					.func_206830_a(ID).setRegistryName(ID);

	public StoryWatcherSeat(IceeramenModElements instance) {
		super(instance, 2624);
		// The renderer handler is registered only on the physical client, so a dedicated server
		// never loads the client renderer class.
		DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> FMLJavaModLoadingContext.get().getModEventBus()
				.register(new StoryWatcherSeatRenderer.RegisterHandler()));
	}

	@Override
	public void initElements() {
		elements.entities.add((Supplier<EntityType<?>>) () -> SEAT);
	}

	/**
	 * Returns true only when the watcher ends up riding a new seat. It refuses null watchers,
	 * client worlds and watchers already riding something. If the forced mount fails, the
	 * just-spawned seat is removed again.
	 */
	public static boolean seat(ShinobiNpcEntity.CustomEntity watcher) {
		if (watcher == null || watcher.field_70170_p == null || watcher.field_70170_p.field_72995_K
				|| watcher.func_184218_aH()) return false;
		SeatEntity seat = new SeatEntity(SEAT, watcher.field_70170_p);
		seat.func_70012_b(watcher.func_226277_ct_(), watcher.func_226278_cu_(), watcher.func_226281_cx_(),
				watcher.field_70177_z, 0.0F);
		if (!watcher.field_70170_p.func_217376_c(seat)) return false;
		if (watcher.func_184205_a(seat, true)) return true;
		seat.func_70106_y();
		return false;
	}

	/** A contentless entity: only the seated watcher is what players see. */
	public static final class SeatEntity extends Entity {
		public SeatEntity(FMLPlayMessages.SpawnEntity packet, World world) {
			this(SEAT, world);
		}

		public SeatEntity(EntityType<? extends SeatEntity> type, World world) {
			super((EntityType<?>) type, world);
			this.field_70145_X = true;
			this.func_189654_d(true);
		}

		@Override
		protected void func_70088_a() {}

		@Override
		public void func_70071_h_() {
			super.func_70071_h_();
			// Server side: remove the seat once it has no passengers after the grace period.
			if (!this.field_70170_p.field_72995_K && !this.func_184207_aI() && this.field_70173_aa > EMPTY_TICKS)
				this.func_70106_y();
		}

		@Override
		public double func_70042_X() { return -SEAT_DROP; }

		@Override
		public boolean func_70097_a(DamageSource source, float amount) { return false; }

		@Override
		public boolean func_70067_L() { return false; }

		@Override
		public boolean func_70104_M() { return false; }

		/**
		 * A seat read from saved data removes itself at once; the save hook below also reports
		 * false, so a seat is not written in the first place.
		 */
		@Override
		protected void func_70037_a(CompoundNBT compound) { this.func_70106_y(); }

		@Override
		protected void func_213281_b(CompoundNBT compound) {}

		@Override
		public boolean func_184198_c(CompoundNBT compound) { return false; }

		/**
		 * Forge's spawning packet lets clients create the seat through the custom client factory.
		 */
		@Override
		public IPacket<?> func_213297_N() { return NetworkHooks.getEntitySpawningPacket(this); }
	}
}

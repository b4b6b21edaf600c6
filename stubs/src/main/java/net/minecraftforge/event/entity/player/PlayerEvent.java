// Stand-in for Forge (host, not rebuilt): net.minecraftforge.event.entity.player.PlayerEvent, only the members the mod calls.
package net.minecraftforge.event.entity.player;

import java.io.File;
import net.minecraft.block.BlockState;
import net.minecraft.entity.Entity;
import net.minecraft.entity.player.PlayerEntity;
import net.minecraft.inventory.IInventory;
import net.minecraft.item.ItemStack;
import net.minecraft.util.RegistryKey;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.text.ITextComponent;
import net.minecraft.world.World;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.eventbus.api.Cancelable;

public class PlayerEvent extends LivingEvent {
	private final PlayerEntity entityPlayer;

	public PlayerEvent(PlayerEntity player) {
		super(player);
		this.entityPlayer = player;
	}

	public PlayerEntity getPlayer() {
		return entityPlayer;
	}

	@Cancelable
	public static class BreakSpeed extends PlayerEvent {
		private final BlockState state;
		private final float originalSpeed;
		private float newSpeed;
		private final BlockPos pos;

		public BreakSpeed(PlayerEntity player, BlockState state, float original, BlockPos pos) {
			super(player);
			this.state = state;
			this.originalSpeed = original;
			this.newSpeed = original;
			// A null position is stored as is, unlike Forge, which swaps it for a placeholder
			// position below the world.
			this.pos = pos;
		}

		public BlockState getState() {
			return state;
		}

		public float getOriginalSpeed() {
			return originalSpeed;
		}

		public float getNewSpeed() {
			return newSpeed;
		}

		public void setNewSpeed(float newSpeed) {
			this.newSpeed = newSpeed;
		}

		public BlockPos getPos() {
			return pos;
		}
	}

	public static class NameFormat extends PlayerEvent {
		private final ITextComponent username;
		private ITextComponent displayname;

		public NameFormat(PlayerEntity player, ITextComponent username) {
			super(player);
			this.username = username;
			this.displayname = username;
		}

		public ITextComponent getUsername() {
			return username;
		}

		public ITextComponent getDisplayname() {
			return displayname;
		}

		public void setDisplayname(ITextComponent displayname) {
			this.displayname = displayname;
		}
	}

	public static class TabListNameFormat extends PlayerEvent {
		private ITextComponent displayName;

		public TabListNameFormat(PlayerEntity player) {
			super(player);
		}

		public ITextComponent getDisplayName() {
			return displayName;
		}

		public void setDisplayName(ITextComponent displayName) {
			this.displayName = displayName;
		}
	}

	public static class Clone extends PlayerEvent {
		private final PlayerEntity original;
		private final boolean wasDeath;

		public Clone(PlayerEntity newPlayer, PlayerEntity oldPlayer, boolean wasDeath) {
			super(newPlayer);
			this.original = oldPlayer;
			this.wasDeath = wasDeath;
		}

		public PlayerEntity getOriginal() {
			return original;
		}

		public boolean isWasDeath() {
			return wasDeath;
		}
	}

	public static class StartTracking extends PlayerEvent {
		private final Entity target;

		public StartTracking(PlayerEntity player, Entity target) {
			super(player);
			this.target = target;
		}

		public Entity getTarget() {
			return target;
		}
	}

	public static class StopTracking extends PlayerEvent {
		private final Entity target;

		public StopTracking(PlayerEntity player, Entity target) {
			super(player);
			this.target = target;
		}

		public Entity getTarget() {
			return target;
		}
	}

	public static class LoadFromFile extends PlayerEvent {
		private final File playerDirectory;
		private final String playerUUID;

		public LoadFromFile(PlayerEntity player, File originDirectory, String playerUUID) {
			super(player);
			this.playerDirectory = originDirectory;
			this.playerUUID = playerUUID;
		}

		/**
		 * Allows any suffix, unlike Forge, which throws IllegalArgumentException for the reserved
		 * suffix dat.
		 */
		public File getPlayerFile(String suffix) {
			return new File(playerDirectory, playerUUID + "." + suffix);
		}

		public File getPlayerDirectory() {
			return playerDirectory;
		}

		public String getPlayerUUID() {
			return playerUUID;
		}
	}

	public static class SaveToFile extends PlayerEvent {
		private final File playerDirectory;
		private final String playerUUID;

		public SaveToFile(PlayerEntity player, File originDirectory, String playerUUID) {
			super(player);
			this.playerDirectory = originDirectory;
			this.playerUUID = playerUUID;
		}

		/**
		 * As in LoadFromFile, the dat suffix is not rejected here, while Forge throws on it.
		 */
		public File getPlayerFile(String suffix) {
			return new File(playerDirectory, playerUUID + "." + suffix);
		}

		public File getPlayerDirectory() {
			return playerDirectory;
		}

		public String getPlayerUUID() {
			return playerUUID;
		}
	}

	public static class ItemCraftedEvent extends PlayerEvent {
		private final ItemStack crafting;
		private final IInventory craftMatrix;

		public ItemCraftedEvent(PlayerEntity player, ItemStack crafting, IInventory craftMatrix) {
			super(player);
			this.crafting = crafting;
			this.craftMatrix = craftMatrix;
		}

		public ItemStack getCrafting() {
			return crafting;
		}

		public IInventory getInventory() {
			return craftMatrix;
		}
	}

	public static class ItemSmeltedEvent extends PlayerEvent {
		private final ItemStack smelting;

		public ItemSmeltedEvent(PlayerEntity player, ItemStack crafting) {
			super(player);
			this.smelting = crafting;
		}

		public ItemStack getSmelting() {
			return smelting;
		}
	}

	public static class PlayerLoggedInEvent extends PlayerEvent {
		public PlayerLoggedInEvent(PlayerEntity player) {
			super(player);
		}
	}

	public static class PlayerLoggedOutEvent extends PlayerEvent {
		public PlayerLoggedOutEvent(PlayerEntity player) {
			super(player);
		}
	}

	public static class PlayerRespawnEvent extends PlayerEvent {
		private final boolean endConquered;

		public PlayerRespawnEvent(PlayerEntity player, boolean endConquered) {
			super(player);
			this.endConquered = endConquered;
		}

		public boolean isEndConquered() {
			return endConquered;
		}
	}

	public static class PlayerChangedDimensionEvent extends PlayerEvent {
		private final RegistryKey<World> fromDim;
		private final RegistryKey<World> toDim;

		public PlayerChangedDimensionEvent(PlayerEntity player, RegistryKey<World> fromDim, RegistryKey<World> toDim) {
			super(player);
			this.fromDim = fromDim;
			this.toDim = toDim;
		}

		public RegistryKey<World> getFrom() {
			return fromDim;
		}

		public RegistryKey<World> getTo() {
			return toDim;
		}
	}
}

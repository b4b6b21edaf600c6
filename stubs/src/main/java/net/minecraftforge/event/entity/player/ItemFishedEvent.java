// Stand-in for Forge (host, not rebuilt): net.minecraftforge.event.entity.player.ItemFishedEvent, only the members the mod calls.
package net.minecraftforge.event.entity.player;

import java.util.List;
import net.minecraft.entity.projectile.FishingBobberEntity;
import net.minecraft.item.ItemStack;
import net.minecraftforge.eventbus.api.Cancelable;

@Cancelable
public class ItemFishedEvent extends PlayerEvent {
	private final List<ItemStack> stacks;
	private final FishingBobberEntity hook;
	private int rodDamage;

	public ItemFishedEvent(List<ItemStack> stacks, int rodDamage, FishingBobberEntity hook, net.minecraft.entity.player.PlayerEntity angler) {
		super(angler);
		this.stacks = stacks;
		this.rodDamage = rodDamage;
		this.hook = hook;
	}

	public int getRodDamage() {
		return rodDamage;
	}

	/**
	 * Stores any value, negatives included, unlike Forge, which rejects a negative rod damage.
	 */
	public void damageRodBy(int rodDamage) {
		this.rodDamage = rodDamage;
	}

	public List<ItemStack> getDrops() {
		return stacks;
	}

	public FishingBobberEntity getHookEntity() {
		return hook;
	}
}

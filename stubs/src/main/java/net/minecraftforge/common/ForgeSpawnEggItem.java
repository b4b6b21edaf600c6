// Stand-in for Forge (host, not rebuilt): net.minecraftforge.common.ForgeSpawnEggItem, only the members the mod calls.
package net.minecraftforge.common;

import java.util.function.Supplier;
import net.minecraft.entity.EntityType;
import net.minecraft.entity.MobEntity;
import net.minecraft.item.Item;
import net.minecraft.item.SpawnEggItem;

// A spawn egg whose entity type is looked up lazily through a supplier.
public class ForgeSpawnEggItem extends SpawnEggItem {
	private final Supplier<? extends EntityType<? extends MobEntity>> typeSupplier;

	public ForgeSpawnEggItem(Supplier<? extends EntityType<? extends MobEntity>> type, int backgroundColor, int highlightColor, Item.Properties props) {
		super(null, backgroundColor, highlightColor, props);
		this.typeSupplier = type;
	}

	protected EntityType<? extends MobEntity> getDefaultType() {
		return typeSupplier.get();
	}
}

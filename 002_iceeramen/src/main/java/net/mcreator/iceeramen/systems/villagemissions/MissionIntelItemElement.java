/*
 * Registers the iceeramen:secret_intel item by adding a supplier to the mod's element list.
 * Forge's ObjectHolder fills ITEM with the registered instance, so ITEM stays null until
 * registration has run.
 */
package net.mcreator.iceeramen.systems.villagemissions;

import java.util.function.Supplier;

import net.mcreator.iceeramen.IceeramenModElements;
import net.minecraft.item.Item;
import net.minecraft.item.ItemGroup;
import net.minecraftforge.registries.ObjectHolder;

@IceeramenModElements.ModElement.Tag
public final class MissionIntelItemElement extends IceeramenModElements.ModElement {
   @ObjectHolder("iceeramen:secret_intel")
   public static final Item ITEM = null;

   public MissionIntelItemElement(IceeramenModElements instance) {
      super(instance, 9900);
   }

   @Override
   public void initElements() {
      // The item is built only when the element system calls the supplier.
      this.elements.items.add((Supplier<Item>) () -> new Item(new Item.Properties().func_200916_a((ItemGroup) null).func_200917_a(1)).setRegistryName("secret_intel"));
   }
}

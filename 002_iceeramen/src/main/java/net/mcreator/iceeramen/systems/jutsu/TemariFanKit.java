package net.mcreator.iceeramen.systems.jutsu;

import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.mcreator.iceeramen.IceeramenModElements;
import net.mcreator.iceeramen.entity.ShinobiNpcEntity;
import net.mcreator.iceeramen.entity.renderer.TemariFanFxRenderer;
import net.minecraft.entity.EntityType;
import net.minecraft.entity.LivingEntity;
import net.minecraft.item.Item;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

/**
 * Registers the fan kit's item and effect entity, and exposes whether the
 * kit's scripted moves currently control an NPC.
 */
@IceeramenModElements.ModElement.Tag
public final class TemariFanKit extends IceeramenModElements.ModElement {

	public TemariFanKit(IceeramenModElements instance) {
		super(instance, 2647);
		// Renderer registration runs only on the client, so a dedicated server never touches
		// renderer classes.
		DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
				() -> () -> FMLJavaModLoadingContext.get().getModEventBus()
						.register(new TemariFanFxRenderer.ModelRegisterHandler()));
	}

	@Override
	public void initElements() {
		// Registers the fan item and the effect entity type through the element lists.
		elements.items.add((Supplier<Item>) TemariWarFan::createItem);
		elements.entities.add((Supplier<EntityType<?>>) () -> TemariFanFx.FX);
	}

	/** True while a Sickle Weasel move or a glide owns the NPC's tick. */
	public static boolean ownsTick(@Nullable ShinobiNpcEntity.CustomEntity npc) {
		// Null-safe. Either a Sickle Weasel move or a glide is enough to own the tick.
		return npc != null && (TemariSickleWeasel.ownsTick(npc) || TemariFanGlide.ownsTick(npc));
	}

	/** Whether the NPC is in a Sickle Weasel swing or a glide right now. */
	public static boolean isScripted(@Nullable LivingEntity npc) {
		// isGliding returns false for null or for any entity that is not a shinobi NPC.
		return TemariSickleWeasel.isSwinging(npc) || TemariFanGlide.isGliding(npc);
	}
}

package net.mcreator.iceeramen.systems.jutsu;

import java.util.Set;
import java.util.UUID;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.mcreator.iceeramen.IceeramenModElements;
import net.mcreator.iceeramen.entity.ShinobiNpcEntity;
import net.mcreator.iceeramen.entity.renderer.DosuEchoRenderers;
import net.minecraft.entity.EntityType;
import net.minecraft.entity.LivingEntity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

/**
 * Dosu's resonating echo drill.
 *
 * Registers the drill and daze entities and their client renderers, and exposes the
 * checks other systems call (scripted-tick ownership, cast release).
 */
@IceeramenModElements.ModElement.Tag
public final class DosuEchoJutsu extends IceeramenModElements.ModElement {

	public DosuEchoJutsu(IceeramenModElements instance) {
		super(instance, 2648);
		// Renderer registration runs on the client only.
		DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> FMLJavaModLoadingContext.get().getModEventBus()
				.register(new DosuEchoRenderers.ModelRegisterHandler()));
	}

	@Override
	public void initElements() {
		// Suppliers let the entity types be read when the elements register, not when this class
		// loads.
		this.elements.entities.add((Supplier<EntityType<?>>) () -> DosuEchoDrill.DRILL);
		this.elements.entities.add((Supplier<EntityType<?>>) () -> DosuEchoDrill.DAZE);
	}

	/** True while the drill owns this NPC's tick. */
	public static boolean ownsTick(@Nullable ShinobiNpcEntity.CustomEntity npc) {
		// Null is screened here, while isScripted hands null straight to isActing.
		return npc != null && DosuEchoDrill.ownsTick(npc);
	}

	/** True while a Dosu drill performance is acting on this body. */
	public static boolean isScripted(@Nullable LivingEntity npc) {
		return DosuEchoDrill.isActing(npc);
	}

	/** Ends the drill and parry performances of the given casters; returns the combined count from both. */
	public static int releaseFromCasters(@Nullable Set<UUID> casterUuids) {
		// A null or empty set returns 0 without touching either performance.
		if (casterUuids == null || casterUuids.isEmpty())
			return 0;
		// Both releases always run; the result is their sum.
		return DosuEchoDrill.releaseFromCasters(casterUuids) + DosuEchoSpeakerParry.releaseFromCasters(casterUuids);
	}
}

package net.mcreator.iceeramen.systems.jutsu;

import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.mcreator.iceeramen.IceeramenModElements;
import net.mcreator.iceeramen.entity.ShinobiNpcEntity;
import net.mcreator.iceeramen.entity.renderer.MoonMercenaryRenderers;
import net.minecraft.entity.LivingEntity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

/**
 * The moon mercenary jutsu set: registers the entities and item of its four members and fans the
 * shared control queries out to all of them.
 */
@IceeramenModElements.ModElement.Tag
public final class MoonMercenaryJutsu extends IceeramenModElements.ModElement {

    /**
     * The supplier-of-runnable shape of DistExecutor keeps the renderer class from being loaded on
     * a dedicated server.
     */
    public MoonMercenaryJutsu(IceeramenModElements instance) {
        super(instance, 2642);
        // client only: the set's model handler listens on the mod event bus
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> FMLJavaModLoadingContext.get().getModEventBus()
                .register(new MoonMercenaryRenderers.ModelRegisterHandler()));
    }

    @Override
    public void initElements() {
        // Suppliers defer reading each member's static entity type until the element list is
        // consumed.
        elements.entities.add(() -> MoonPetrificationGauntlet.CRUST);
        elements.entities.add(() -> MoonStoneLevitation.VOLLEY);
        elements.entities.add(() -> MoonDullingPowder.POWDER);
        elements.entities.add(() -> KarenbanaPetalStorm.STORM);
        // the gauntlet's item
        elements.items.add(MoonPetrificationGauntlet::createItem);
    }

    /** Whether any member owns this NPC's tick. A {@code null} npc answers false. */
    public static boolean ownsTick(@Nullable ShinobiNpcEntity.CustomEntity npc) {
        if (npc == null) return false;
        // This short-circuits: once a member owns the tick, the later members are not asked.
        return MoonPetrificationGauntlet.ownsTick(npc) || MoonStoneLevitation.ownsTick(npc)
                || MoonDullingPowder.ownsTick(npc) || KarenbanaPetalStorm.ownsTick(npc);
    }

    /** Whether any member is mid-move for this NPC. */
    public static boolean isScripted(@Nullable LivingEntity npc) {
        return MoonPetrificationGauntlet.isActing(npc) || MoonStoneLevitation.isCasting(npc)
                || MoonDullingPowder.isThrowing(npc) || KarenbanaPetalStorm.isActive(npc);
    }

    /** Releases the given casters across every member; returns the summed count, 0 for none. */
    public static int releaseFromCasters(@Nullable Set<UUID> casters) {
        // A null or empty set releases nothing and reaches no member.
        if (casters == null || casters.isEmpty()) return 0;
        // The results are summed rather than or-ed, so every member releases its casters even
        // after an earlier one has released some.
        return MoonPetrificationGauntlet.releaseFromCasters(casters)
                + MoonStoneLevitation.releaseFromCasters(casters)
                + MoonDullingPowder.releaseFromCasters(casters)
                + KarenbanaPetalStorm.releaseFromCasters(casters);
    }
}

/*
 * Declares the Asura projectile entity type and adds it to the mod's entity list through the mod
 * element. On construction it asks the client-only executor to run the projectile renderer's
 * register method.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.util.function.Supplier;

import net.mcreator.iceeramen.IceeramenModElements;
import net.mcreator.iceeramen.util.ClientOnlyExecutor;
import net.minecraft.entity.EntityClassification;
import net.minecraft.entity.EntityType;

@IceeramenModElements.ModElement.Tag public final class AsuraEntities extends IceeramenModElements.ModElement
{
	/**
	 * The type is tracked within 8 blocks, updated every tick with velocity, and sized 0.25 by
	 * 0.25. Client instances are built by the custom factory.
	 */
	public static final EntityType<AsuraProjectile> PROJECTILE =
			(EntityType<AsuraProjectile>) (Object) EntityType.Builder.func_220322_a(
					AsuraProjectile::new, EntityClassification.MISC)
					.func_200706_c().setShouldReceiveVelocityUpdates(true)
					.setTrackingRange(8).setUpdateInterval(1)
					.setCustomClientFactory(AsuraProjectile::new).func_220321_a(0.25f, 0.25f)
					.func_206830_a("asura_projectile").setRegistryName("asura_projectile");
	public AsuraEntities(IceeramenModElements elements)
	{
		super(elements,2012);
		// The renderer is named by class and method strings, so this class does not load it
		// directly.
		ClientOnlyExecutor.run("net.mcreator.iceeramen.client.render.asura.AsuraProjectileRenderer", "register");
	}
	@Override public void initElements() { elements.entities.add((Supplier<EntityType<?>>) () -> PROJECTILE); }
}

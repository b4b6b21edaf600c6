/*
 * Registers the village_mission_objective_prop entity type as a mod element. TYPE is built once
 * with a MISC classification, a tracking range of 64, an update interval of 10, no velocity
 * updates, and the same constructor for client spawning. initElements then hands it to the shared
 * entity list through a supplier.
 */
package net.mcreator.iceeramen.systems.villagemissions;

import java.util.function.Supplier;

import net.mcreator.iceeramen.IceeramenModElements;
import net.minecraft.entity.EntityClassification;
import net.minecraft.entity.EntityType;

@IceeramenModElements.ModElement.Tag
public final class VillageMissionObjectivePropElement extends IceeramenModElements.ModElement {
	public static final EntityType<VillageMissionObjectivePropEntity> TYPE = (EntityType<VillageMissionObjectivePropEntity>) (Object) EntityType.Builder
			.<VillageMissionObjectivePropEntity>func_220322_a(VillageMissionObjectivePropEntity::new, EntityClassification.MISC)
			.setShouldReceiveVelocityUpdates(false).setTrackingRange(64).setUpdateInterval(10)
			.setCustomClientFactory(VillageMissionObjectivePropEntity::new)
			.func_220321_a(1.6f, 1.25f).func_206830_a("village_mission_objective_prop")
			.setRegistryName("village_mission_objective_prop");

	public VillageMissionObjectivePropElement(IceeramenModElements elements) {
		super(elements, 9901);
	}

	@Override
	public void initElements() {
		// The raw Supplier cast lets a supplier of this concrete type go into the list of wildcard
		// entity-type suppliers.
		elements.entities.add((Supplier<EntityType<?>>) (Supplier) () -> TYPE);
	}
}

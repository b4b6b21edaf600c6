/*
 * Lets pasture code handle the cow and sheep entities alike through their species, their nullable
 * pasture binding and their underlying AnimalEntity.
 */
package net.mcreator.iceeramen.systems.pasture;

import javax.annotation.Nullable;

import net.minecraft.entity.passive.AnimalEntity;

public interface ManagedPastureAnimal {
    PastureSpecies getPastureSpecies();

    @Nullable
    PastureLivestockBinding getPastureBinding();

    void bindToPasture(PastureLivestockBinding pastureBinding);

    AnimalEntity asAnimalEntity();
}

// Stand-in for Forge (host, not rebuilt): net.minecraftforge.entity.PartEntity, only the members the mod calls.
package net.minecraftforge.entity;

import net.minecraft.entity.Entity;
import net.minecraft.network.IPacket;

// A sub-entity of a larger entity (its parent), in the parent's world with the parent's type.
public abstract class PartEntity<T extends Entity> extends Entity {
	private final T parent;

	public PartEntity(T parent) {
		super(parent.func_200600_R(), parent.field_70170_p);
		this.parent = parent;
	}

	public T getParent() {
		return parent;
	}

	@Override
	public IPacket<?> func_213297_N() {
		throw new UnsupportedOperationException();
	}
}

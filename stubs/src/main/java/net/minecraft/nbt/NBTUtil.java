// Stand-in for Minecraft (host, not rebuilt): net.minecraft.nbt.NBTUtil, only the members the mod calls.
package net.minecraft.nbt;

import com.mojang.authlib.GameProfile;
import java.util.Optional;
import java.util.UUID;
import javax.annotation.Nullable;
import net.minecraft.block.Block;
import net.minecraft.block.BlockState;
import net.minecraft.block.Blocks;
import net.minecraft.state.Property;
import net.minecraft.util.ResourceLocation;
import net.minecraftforge.registries.ForgeRegistries;

public final class NBTUtil {
	/** {Name:"ns:block", Properties:{key:"value",...}} to a block state (air when the block is unknown). */
	public static BlockState func_190008_d(CompoundNBT tag) {
		if (!tag.func_150297_b("Name", 8)) return Blocks.field_150350_a.func_176223_P();
		// A malformed name gives air here, whereas Minecraft constructs the ResourceLocation
		// directly and throws.
		ResourceLocation id = ResourceLocation.func_208304_a(tag.func_74779_i("Name"));
		Block block = id == null ? null : ForgeRegistries.BLOCKS.getValue(id);
		if (block == null) return Blocks.field_150350_a.func_176223_P();
		BlockState state = block.func_176223_P();
		if (tag.func_150297_b("Properties", 10)) {
			CompoundNBT props = tag.func_74775_l("Properties");
			for (String key : props.func_150296_c()) {
				Property<?> property = block.func_176194_O().func_185920_a(key);
				if (property != null) state = with(state, property, props.func_74779_i(key));
			}
		}
		return state;
	}
	private static <T extends Comparable<T>> BlockState with(BlockState state, Property<T> property, String value) {
		Optional<T> v = property.func_185929_b(value);
		return v.isPresent() ? state.func_206870_a(property, v.get()) : state;
	}

	/**
	 * Profile properties are never written or read here, while Minecraft keeps them under
	 * Properties.
	 */
	public static CompoundNBT func_180708_a(CompoundNBT tag, GameProfile profile) {
		if (profile.getName() != null && !profile.getName().isEmpty()) tag.func_74778_a("Name", profile.getName());
		if (profile.getId() != null) tag.func_186854_a("Id", profile.getId());
		return tag;
	}
	@Nullable public static GameProfile func_152459_a(CompoundNBT tag) {
		String name = tag.func_150297_b("Name", 8) ? tag.func_74779_i("Name") : null;
		UUID id = tag.func_186855_b("Id") ? tag.func_186857_a("Id") : null;
		try { return new GameProfile(id, name); } catch (IllegalArgumentException e) { return null; }
	}
}

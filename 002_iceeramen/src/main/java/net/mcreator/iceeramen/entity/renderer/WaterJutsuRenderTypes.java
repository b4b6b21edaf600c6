/*
 * Builds one cutout render type per texture and caches it, so repeated requests for a texture
 * return the stored instance instead of a newly assembled one. The single factory method holds the
 * cache's lock while it looks up and, when needed, creates the type.
 */
package net.mcreator.iceeramen.entity.renderer;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.renderer.RenderState;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.vertex.DefaultVertexFormats;
import net.minecraft.client.renderer.vertex.VertexFormat;
import net.minecraft.util.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public final class WaterJutsuRenderTypes extends RenderType {

	/**
	 * Keyed by texture. It is read and written only inside flatCutout while that method holds this
	 * map's monitor, so concurrent callers get a single instance per texture.
	 */
	private static final Map<ResourceLocation, RenderType> FLAT_CUTOUT = new HashMap<>();

	/**
	 * Never called here. The class extends RenderType only so the factory can use the protected
	 * state constants it inherits.
	 */
	private WaterJutsuRenderTypes(String name, VertexFormat format, int mode, int bufferSize, boolean useDelegate, boolean needsSorting, Runnable setup, Runnable clear) {
		super(name, format, mode, bufferSize, useDelegate, needsSorting, setup, clear);
	}

	/** A one-sided cutout render type, cached per texture. */
	public static RenderType flatCutout(ResourceLocation texture) {
		synchronized (FLAT_CUTOUT) {
			RenderType type = FLAT_CUTOUT.get(texture);
			// Only the first request for a texture builds the state. Later requests, including
			// ones from other threads, return the stored type.
			if (type == null) {
				type = RenderType.func_228633_a_("iceeramen_water_construct", DefaultVertexFormats.field_227849_i_, 7, 262144, true, false, RenderType.State.func_228694_a_()
						.func_228724_a_(new RenderState.TextureState(texture, false, false)).func_228726_a_(field_228510_b_).func_228716_a_(field_228533_y_).func_228713_a_(field_228517_i_)
						.func_228714_a_(field_228534_z_).func_228719_a_(field_228528_t_).func_228722_a_(field_228530_v_).func_228728_a_(true));
				FLAT_CUTOUT.put(texture, type);
			}
			return type;
		}
	}

}

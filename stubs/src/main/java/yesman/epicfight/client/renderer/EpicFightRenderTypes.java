// Stand-in for the Epic Fight mod (host, not rebuilt): yesman.epicfight.client.renderer.EpicFightRenderTypes, only the members the mod calls.
package yesman.epicfight.client.renderer;

import com.mojang.blaze3d.vertex.IVertexBuilder;

import net.minecraft.client.renderer.IRenderTypeBuffer;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.util.ResourceLocation;

/** Epic Fight's render types, mapped onto the matching vanilla entity types. */
public class EpicFightRenderTypes {
	public static RenderType animatedModel(ResourceLocation texture) { return RenderType.func_228640_c_(texture); }

	public static RenderType animatedArmor(ResourceLocation texture, boolean translucent) {
		return translucent ? RenderType.func_228644_e_(texture) : RenderType.func_239263_a_(texture);
	}

	/** The buffer of the render type (no glint layer in the stand-in). */
	public static IVertexBuilder getArmorVertexBuilder(IRenderTypeBuffer buffer, RenderType renderType, boolean withGlint) {
		return buffer.getBuffer(renderType);
	}
}

// Stand-in for Minecraft's client (host, not rebuilt): net.minecraft.client.renderer.entity.model.IHasHead, only the members the stand-ins need.
package net.minecraft.client.renderer.entity.model;

import net.minecraft.client.renderer.model.ModelRenderer;

public interface IHasHead {
	ModelRenderer func_205072_a();
}

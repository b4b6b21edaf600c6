/*
 * Replaces BufferBuilder.sortVertexData with FastTranslucentSort.sort, passing it the byte buffer,
 * the shadowed int fields, the vertex format and the sort origin, and then cancels the vanilla
 * sort. Because require = 0, the game still loads if sortVertexData cannot be matched.
 */
package net.mcreator.iceeramen.mixin.client;

import java.nio.ByteBuffer;

import net.mcreator.iceeramen.client.render.FastTranslucentSort;
import net.minecraft.client.renderer.BufferBuilder;
import net.minecraft.client.renderer.vertex.VertexFormat;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(BufferBuilder.class)
public abstract class BufferBuilderFastSortMixin {
	@Shadow private ByteBuffer field_179001_a;
	@Shadow private int field_178997_d;
	@Shadow private VertexFormat field_179011_q;
	@Shadow private int field_227823_k_;
	@Shadow private int field_179006_k;

	@Inject(method = "sortVertexData", at = @At("HEAD"), cancellable = true, require = 0)
	private void iceeramen$fastSort(float x, float y, float z, CallbackInfo callback) {
		// Only a field_179006_k of 7 with enabled() true takes this path; any other value falls
		// through to the vanilla sort.
		if (field_179006_k != 7 || !FastTranslucentSort.enabled())
			return;
		FastTranslucentSort.sort(field_179001_a, field_178997_d, field_179011_q, field_227823_k_, x, y, z);
		callback.cancel();
	}
}

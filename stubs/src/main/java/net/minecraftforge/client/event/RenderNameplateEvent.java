// Stand-in for Forge's client API (host, not rebuilt): net.minecraftforge.client.event.RenderNameplateEvent, only the members the mod calls.
package net.minecraftforge.client.event;

import com.mojang.blaze3d.matrix.MatrixStack;

import net.minecraft.client.renderer.IRenderTypeBuffer;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.entity.Entity;
import net.minecraft.util.text.ITextComponent;
import net.minecraftforge.event.entity.EntityEvent;
import net.minecraftforge.eventbus.api.Event;

/** Fired before an entity's name tag is drawn; its result decides whether it is (DEFAULT: the usual rule). */
@Event.HasResult
public class RenderNameplateEvent extends EntityEvent {
	private ITextComponent nameplateContent;
	private final ITextComponent originalContent;
	private final EntityRenderer<?> entityRenderer;
	private final MatrixStack matrixStack;
	private final IRenderTypeBuffer renderTypeBuffer;
	private final int packedLight;
	private final float partialTicks;

	public RenderNameplateEvent(Entity entity, ITextComponent content, EntityRenderer<?> entityRenderer, MatrixStack matrixStack, IRenderTypeBuffer renderTypeBuffer, int packedLight, float partialTicks) {
		super(entity);
		this.originalContent = content; this.nameplateContent = content; this.entityRenderer = entityRenderer; this.matrixStack = matrixStack;
		this.renderTypeBuffer = renderTypeBuffer; this.packedLight = packedLight; this.partialTicks = partialTicks;
	}
	public void setContent(ITextComponent contents) { nameplateContent = contents; }
	public ITextComponent getContent() { return nameplateContent; }
	public ITextComponent getOriginalContent() { return originalContent; }
	public EntityRenderer<?> getEntityRenderer() { return entityRenderer; }
	public MatrixStack getMatrixStack() { return matrixStack; }
	public IRenderTypeBuffer getRenderTypeBuffer() { return renderTypeBuffer; }
	public int getPackedLight() { return packedLight; }
	public float getPartialTicks() { return partialTicks; }
}

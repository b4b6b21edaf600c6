// Stand-in for Minecraft's client (host, not rebuilt): net.minecraft.client.renderer.model.ItemCameraTransforms, only the members the mod calls.
package net.minecraft.client.renderer.model;

public class ItemCameraTransforms {
	public static final ItemCameraTransforms field_178357_a = new ItemCameraTransforms();

	public enum TransformType {
		NONE, THIRD_PERSON_LEFT_HAND, THIRD_PERSON_RIGHT_HAND, FIRST_PERSON_LEFT_HAND, FIRST_PERSON_RIGHT_HAND, HEAD, GUI, GROUND, FIXED;

		public boolean func_241716_a_() { return this == FIRST_PERSON_LEFT_HAND || this == FIRST_PERSON_RIGHT_HAND; }
	}
}

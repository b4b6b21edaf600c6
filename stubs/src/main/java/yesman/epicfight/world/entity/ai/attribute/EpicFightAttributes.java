// Stand-in for the Epic Fight mod (host, not rebuilt): yesman.epicfight.world.entity.ai.attribute.EpicFightAttributes, only the members the mod reads (by reflection).
package yesman.epicfight.world.entity.ai.attribute;

import net.minecraft.entity.ai.attributes.Attribute;
import net.minecraft.entity.ai.attributes.RangedAttribute;
import net.minecraft.util.ResourceLocation;
import net.minecraftforge.fml.RegistryObject;
import net.minecraftforge.registries.IForgeRegistry;

/** Epic Fight's combat attributes, registered (when Epic Fight is loaded) under epicfight:<name>. */
public class EpicFightAttributes {
	public static final RegistryObject<Attribute> IMPACT = make("impact", 0.5D, 0.0D, 1024.0D);
	public static final RegistryObject<Attribute> ARMOR_NEGATION = make("armor_negation", 0.0D, 0.0D, 100.0D);
	public static final RegistryObject<Attribute> MAX_STRIKES = make("max_strikes", 1.0D, 1.0D, 1024.0D);
	public static final RegistryObject<Attribute> OFFHAND_ATTACK_DAMAGE = make("offhand_attack_damage", 1.0D, 0.0D, 2048.0D);
	public static final RegistryObject<Attribute> OFFHAND_ATTACK_SPEED = make("offhand_attack_speed", 4.0D, 0.0D, 1024.0D);
	public static final RegistryObject<Attribute> OFFHAND_IMPACT = make("offhand_impact", 0.5D, 0.0D, 1024.0D);
	public static final RegistryObject<Attribute> OFFHAND_ARMOR_NEGATION = make("offhand_armor_negation", 0.0D, 0.0D, 100.0D);
	public static final RegistryObject<Attribute> OFFHAND_MAX_STRIKES = make("offhand_max_strikes", 1.0D, 1.0D, 1024.0D);

	private static RegistryObject<Attribute> make(String name, double defaultValue, double min, double max) {
		return RegistryObject.of(new ResourceLocation("epicfight", name),
				new RangedAttribute("attribute.name.epicfight." + name, defaultValue, min, max).setRegistryName("epicfight", name));
	}

	/**
	 * Registers the eight attributes straight into the given registry, whereas Epic Fight
	 * registers them through a Forge DeferredRegister.
	 */
	public static void register(IForgeRegistry<Attribute> registry) {
		for (RegistryObject<Attribute> attribute : new RegistryObject[] {IMPACT, ARMOR_NEGATION, MAX_STRIKES, OFFHAND_ATTACK_DAMAGE,
				OFFHAND_ATTACK_SPEED, OFFHAND_IMPACT, OFFHAND_ARMOR_NEGATION, OFFHAND_MAX_STRIKES})
			registry.register(attribute.get());
	}
}

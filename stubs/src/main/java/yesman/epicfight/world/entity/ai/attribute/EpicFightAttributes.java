// Stand-in for the Epic Fight mod (host, not rebuilt): yesman.epicfight.world.entity.ai.attribute.EpicFightAttributes, only the members the mod reads (by reflection).
package yesman.epicfight.world.entity.ai.attribute;

import net.minecraft.entity.ai.attributes.Attribute;
import net.minecraft.entity.ai.attributes.RangedAttribute;

/** Epic Fight's combat attributes. */
public class EpicFightAttributes {
	public static final Attribute IMPACT = new RangedAttribute("attribute.name.epicfight.impact", 0.5D, 0.0D, 1024.0D);
	public static final Attribute ARMOR_NEGATION = new RangedAttribute("attribute.name.epicfight.armor_negation", 0.0D, 0.0D, 100.0D);
	public static final Attribute MAX_STRIKES = new RangedAttribute("attribute.name.epicfight.max_strikes", 1.0D, 1.0D, 1024.0D);
	public static final Attribute OFFHAND_ATTACK_DAMAGE = new RangedAttribute("attribute.name.epicfight.offhand_attack_damage", 1.0D, 0.0D, 2048.0D);
	public static final Attribute OFFHAND_ATTACK_SPEED = new RangedAttribute("attribute.name.epicfight.offhand_attack_speed", 4.0D, 0.0D, 1024.0D);
	public static final Attribute OFFHAND_IMPACT = new RangedAttribute("attribute.name.epicfight.offhand_impact", 0.5D, 0.0D, 1024.0D);
	public static final Attribute OFFHAND_ARMOR_NEGATION = new RangedAttribute("attribute.name.epicfight.offhand_armor_negation", 0.0D, 0.0D, 100.0D);
	public static final Attribute OFFHAND_MAX_STRIKES = new RangedAttribute("attribute.name.epicfight.offhand_max_strikes", 1.0D, 1.0D, 1024.0D);
}

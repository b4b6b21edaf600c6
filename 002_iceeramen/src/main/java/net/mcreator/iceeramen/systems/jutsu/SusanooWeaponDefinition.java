/*
 * Holds one validated, immutable Susanoo weapon: the Susanoo type and weapon slot it fills, its
 * name, the active stage it needs, its model, animation and texture assets, its hand policy, an
 * optional virtual Epic Fight item and the handler that runs its casts. The constructor rejects
 * bad combinations before any field is set. Derived checks such as isEquipment and hasShield are
 * computed from the kind and the virtual item. itemForHand uses the same data to decide which item
 * id each hand shows.
 */
package net.mcreator.iceeramen.systems.jutsu;

import javax.annotation.Nullable;

import net.mcreator.iceeramen.systems.progression.JutsuCastHandler;
import net.mcreator.iceeramen.systems.progression.SusanooType;
import net.minecraft.util.Hand;
import net.minecraft.util.ResourceLocation;

public final class SusanooWeaponDefinition {
	public enum Kind {
		BOW_OF_SUSANOO,
		YASAKA_BEADS,
		SINGLE_SWORD,
		DUAL_SWORD,
		TOTSUKA_BLADE,
		YATA_MIRROR,
		TOTSUKA_AND_YATA,
		SUSANOO_DRILL
	}

	private final SusanooType type;
	private final Kind kind;
	/**
	 * Slot key used by the registry; the constructor allows 3 to 6.
	 */
	private final int weaponStage;
	private final String displayName;
	/**
	 * Lowest active Susanoo stage that may use the weapon; the constructor allows 3 to 5.
	 */
	private final int minimumActiveStage;
	private final ResourceLocation geometry;
	@Nullable
	private final ResourceLocation animation;
	private final ResourceLocation texture;
	private final ResourceLocation opaqueMask;
	private final String geometryIdentifier;
	@Nullable
	private final String animationClip;
	private final HandPolicy handPolicy;
	@Nullable
	private final ResourceLocation virtualEpicFightItem;
	private final JutsuCastHandler castBehavior;

	public SusanooWeaponDefinition(SusanooType type, Kind kind, int weaponStage, String displayName, int minimumActiveStage, ResourceLocation geometry, @Nullable ResourceLocation animation, ResourceLocation texture, ResourceLocation opaqueMask, String geometryIdentifier, @Nullable String animationClip, HandPolicy handPolicy, @Nullable ResourceLocation virtualEpicFightItem, JutsuCastHandler castBehavior) {
		// An animation file and a non-blank clip name must be given together or not at all.
		boolean assetContractValid = animation == null == (animationClip == null || animationClip.trim().isEmpty());
		// Names and identifiers are checked after trimming, so "  " fails just like null. A blank
		// clip with no animation still passes the pairing rule and is stored as an empty string.
		if (type == null || kind == null || weaponStage < 3 || weaponStage > 6 || displayName == null || displayName.trim().isEmpty() || minimumActiveStage < 3 || minimumActiveStage > 5 || geometry == null || texture == null || opaqueMask == null || geometryIdentifier == null || geometryIdentifier.trim().isEmpty() || !assetContractValid || handPolicy == null || castBehavior == null) {
			throw new IllegalArgumentException("Invalid Susanoo weapon definition.");
		}
		// Sword kinds must have no animation file, so isStaticGeometry is true for them, and they
		// must name a virtual item, so isEquipment is true for them.
		if ((kind == Kind.SINGLE_SWORD || kind == Kind.DUAL_SWORD) && (animation != null || virtualEpicFightItem == null)) {
			throw new IllegalArgumentException("Susanoo swords require static geometry and a virtual Epic Fight item.");
		}
		this.type = type;
		this.kind = kind;
		this.weaponStage = weaponStage;
		// Stored trimmed, so " Yata Mirror " is kept as "Yata Mirror".
		this.displayName = displayName.trim();
		this.minimumActiveStage = minimumActiveStage;
		this.geometry = geometry;
		this.animation = animation;
		this.texture = texture;
		this.opaqueMask = opaqueMask;
		this.geometryIdentifier = geometryIdentifier.trim();
		this.animationClip = animationClip == null ? null : animationClip.trim();
		this.handPolicy = handPolicy;
		this.virtualEpicFightItem = virtualEpicFightItem;
		this.castBehavior = castBehavior;
	}

	public SusanooType getType() { return type; }
	public Kind getKind() { return kind; }
	public int getWeaponStage() { return weaponStage; }
	public String getDisplayName() { return displayName; }
	public int getMinimumActiveStage() { return minimumActiveStage; }
	public ResourceLocation getGeometry() { return geometry; }
	@Nullable public ResourceLocation getAnimation() { return animation; }
	public ResourceLocation getTexture() { return texture; }
	public ResourceLocation getOpaqueMask() { return opaqueMask; }
	public String getGeometryIdentifier() { return geometryIdentifier; }
	@Nullable public String getAnimationClip() { return animationClip; }
	public boolean isStaticGeometry() { return animation == null; }
	public HandPolicy getHandPolicy() { return handPolicy; }
	@Nullable public ResourceLocation getVirtualEpicFightItem() { return virtualEpicFightItem; }
	public boolean isSword() { return kind == Kind.SINGLE_SWORD || kind == Kind.DUAL_SWORD; }
	/**
	 * The bow is excluded even though it carries a virtual item. Kinds without a virtual item,
	 * such as Yasaka Beads, are never equipment.
	 */
	public boolean isEquipment() { return virtualEpicFightItem != null && kind != Kind.BOW_OF_SUSANOO; }
	public boolean hasShield() { return kind == Kind.YATA_MIRROR || kind == Kind.TOTSUKA_AND_YATA; }

	/**
	 * Returns null for non-equipment. The combined Totsuka and Yata kind splits by hand, with the
	 * blade in the main hand and the mirror in the off hand. MAIN_HAND_TOOL leaves the off hand
	 * empty and OFF_HAND_TOOL leaves the main hand empty. LEFT_TOOL and DUAL_TOOLS give the same
	 * item to both hands.
	 */
	@Nullable public ResourceLocation itemForHand(Hand hand) {
		if (!isEquipment()) return null;
		if (kind == Kind.TOTSUKA_AND_YATA) {
			return new ResourceLocation("iceeramen", hand == Hand.MAIN_HAND ? "susanoo_weapon_totsuka" : "susanoo_weapon_yata_mirror");
		}
		// && binds tighter than ||, so each policy is paired with its own hand. For example, a
		// Yata Mirror with OFF_HAND_TOOL asked for MAIN_HAND returns null here.
		if (handPolicy == HandPolicy.MAIN_HAND_TOOL && hand == Hand.OFF_HAND || handPolicy == HandPolicy.OFF_HAND_TOOL && hand == Hand.MAIN_HAND) return null;
		return virtualEpicFightItem;
	}

	public JutsuCastHandler getCastBehavior() { return castBehavior; }

	/**
	 * itemForHand filters only MAIN_HAND_TOOL and OFF_HAND_TOOL; the other two policies pass
	 * through unchanged.
	 */
	public enum HandPolicy {
		LEFT_TOOL,
		MAIN_HAND_TOOL,
		DUAL_TOOLS,
		OFF_HAND_TOOL
	}
}

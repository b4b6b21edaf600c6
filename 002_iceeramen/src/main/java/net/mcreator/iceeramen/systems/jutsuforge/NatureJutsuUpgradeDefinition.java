/*
 * Holds the fixed description of one upgradeable nature jutsu: its requirement id, its nature key,
 * its primary material and an ordered, non-empty list of damage components. The constructors check
 * every input and throw IllegalArgumentException on bad data, so a built object is always
 * complete. Each component keeps its tier-0 authored damage and a curve, and damageAt projects
 * that damage to a tier through NatureJutsuUpgradeEffects.
 */
package net.mcreator.iceeramen.systems.jutsuforge;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.util.ResourceLocation;

public final class NatureJutsuUpgradeDefinition {

    private final String requirementId;
    private final String natureKey;
    private final ResourceLocation primaryMaterialId;
    private final List<DamageComponent> damageComponents;

    /**
     * The constructor is package-private. Ids must be non-empty with no surrounding whitespace, so
     * " fire" or "fire " is rejected.
     */
    NatureJutsuUpgradeDefinition(String requirementId, String natureKey,
                                 ResourceLocation primaryMaterialId,
                                 List<DamageComponent> damageComponents) {
        if (requirementId == null || requirementId.isEmpty() || !requirementId.equals(requirementId.trim())) {
            throw new IllegalArgumentException("A canonical nature-jutsu requirement id is required.");
        }
        if (natureKey == null || natureKey.isEmpty() || !natureKey.equals(natureKey.trim())) {
            throw new IllegalArgumentException("A canonical basic-nature key is required.");
        }
        if (primaryMaterialId == null) {
            throw new IllegalArgumentException("A nature-jutsu primary material is required.");
        }
        if (damageComponents == null || damageComponents.isEmpty()) {
            throw new IllegalArgumentException("A damaging nature jutsu needs at least one damage component.");
        }
        // Components are copied in input order into a new list, so later changes to the caller's
        // list do not reach this definition.
        List<DamageComponent> components = new ArrayList<DamageComponent>(damageComponents.size());
        Set<String> keys = new HashSet<String>();
        for (DamageComponent component : damageComponents) {
            // The null test comes before getKey, so a null element fails with the intended
            // message. A repeated key makes add return false; for example, two components keyed
            // "hit" throw with the requirement id in the message.
            if (component == null || !keys.add(component.getKey())) {
                throw new IllegalArgumentException(
                        "Nature-jutsu damage component keys must be non-null and unique: " + requirementId);
            }
            components.add(component);
        }
        this.requirementId = requirementId;
        this.natureKey = natureKey;
        this.primaryMaterialId = primaryMaterialId;
        this.damageComponents = Collections.unmodifiableList(components);
    }

    public String getRequirementId() {
        return this.requirementId;
    }

    public String getNatureKey() {
        return this.natureKey;
    }

    public ResourceLocation getPrimaryMaterialId() {
        return this.primaryMaterialId;
    }

    public List<DamageComponent> getDamageComponents() {
        return this.damageComponents;
    }

    public static final class DamageComponent {
        private final String key;
        private final String baseDetailRowLabel;
        private final String displayName;
        /**
         * This is the tier-0 damage; damageAt scales it from here.
         */
        private final double authoredDamage;
        private final String displaySuffix;
        /** The five-argument constructor defaults this to LEGACY. */
        private final NatureJutsuUpgradeEffects.DamageCurve damageCurve;

        /**
         * Uses the LEGACY curve, so damage scaling goes through
         * NatureJutsuUpgradeService.scaleDamage.
         */
        public DamageComponent(String key, String baseDetailRowLabel, String displayName,
                               double authoredDamage, String displaySuffix) {
            this(key, baseDetailRowLabel, displayName, authoredDamage, displaySuffix,
                    NatureJutsuUpgradeEffects.DamageCurve.LEGACY);
        }

        public DamageComponent(String key, String baseDetailRowLabel, String displayName,
                               double authoredDamage, String displaySuffix,
                               NatureJutsuUpgradeEffects.DamageCurve damageCurve) {
            if (key == null || key.isEmpty() || !key.equals(key.trim())) {
                throw new IllegalArgumentException("A canonical damage-component key is required.");
            }
            if (baseDetailRowLabel == null || baseDetailRowLabel.isEmpty()
                    || displayName == null || displayName.isEmpty()) {
                throw new IllegalArgumentException("A damage-component row label and display name are required.");
            }
            // NaN, infinities, zero and negatives are all rejected, so 0.0 throws as well.
            if (!Double.isFinite(authoredDamage) || authoredDamage <= 0.0) {
                throw new IllegalArgumentException(
                        "Authored damage must be positive and finite: " + authoredDamage);
            }

            this.key = key;
            this.baseDetailRowLabel = baseDetailRowLabel;
            this.displayName = displayName;
            this.authoredDamage = authoredDamage;
            // A null suffix is stored as an empty string, so getDisplaySuffix never returns null.
            this.displaySuffix = displaySuffix == null ? "" : displaySuffix;
            // This check runs after the other fields are assigned, but throwing still aborts
            // construction, so no component ever lacks a curve.
            if (damageCurve == null) {
                throw new IllegalArgumentException("A damage-component curve is required.");
            }
            this.damageCurve = damageCurve;
        }

        public String getKey() {
            return this.key;
        }

        public String getDisplayName() {
            return this.displayName;
        }

        public String getBaseDetailRowLabel() {
            return this.baseDetailRowLabel;
        }

        public double getAuthoredDamage() {
            return this.authoredDamage;
        }

        public String getDisplaySuffix() {
            return this.displaySuffix;
        }

        public NatureJutsuUpgradeEffects.DamageCurve getDamageCurve() {
            return this.damageCurve;
        }

        /** Damage delegates through the effect layer using this component's curve. */
        public double damageAt(NatureJutsuUpgradeTier tier) {
            if (tier == null) {
                throw new IllegalArgumentException("A tier is required for damage projection.");
            }
            return NatureJutsuUpgradeEffects.damageAt(this.authoredDamage, tier, this.damageCurve);
        }
    }
}

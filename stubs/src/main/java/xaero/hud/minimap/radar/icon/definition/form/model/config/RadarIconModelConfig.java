// Stand-in for Xaero's Minimap (other mod, not rebuilt): xaero.hud.minimap.radar.icon.definition.form.model.config.RadarIconModelConfig, only the members the mod calls.
package xaero.hud.minimap.radar.icon.definition.form.model.config;

/** Settings for drawing an entity model into a radar icon (named only as a type by the mod). */
public class RadarIconModelConfig {
}

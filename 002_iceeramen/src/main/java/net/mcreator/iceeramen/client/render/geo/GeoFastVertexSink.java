/*
 * Extends IVertexBuilder without declaring any members of its own.
 */
package net.mcreator.iceeramen.client.render.geo;

import com.mojang.blaze3d.vertex.IVertexBuilder;

public interface GeoFastVertexSink extends IVertexBuilder {
}

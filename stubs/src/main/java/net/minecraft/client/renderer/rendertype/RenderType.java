// Stand-in for net.minecraft.client.renderer.rendertype.RenderType: a named draw mode over one texture.
package net.minecraft.client.renderer.rendertype;

import net.minecraft.resources.Identifier;

public record RenderType(String name, Identifier texture, boolean translucent) {
}

/*
 * Chooses the renderer implementation from the API level held in ApiLevel.value.
 */
package app.render;

import altrenderer.AltRenderer;
import app.base.SuppressingExceptionHandler;
import renderer.DefaultRenderer;
import renderer.Renderer;

public class RendererFactory extends SuppressingExceptionHandler {

    @Override
    public final Renderer createRenderer() {
        // For example, 33 gives a DefaultRenderer, while 34 or higher gives an AltRenderer.
        Integer version = ApiLevel.value;
        // An unknown version is treated like 34 and above.
        return (version == null || version >= 34) ? new AltRenderer() : new DefaultRenderer();
    }
}

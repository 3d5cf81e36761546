// Stand-in for Minecraft's blaze3d renderer (not served by any registry here): only what Aurora calls.
package com.mojang.blaze3d.pipeline;

/** What compiling a pipeline gives back; no shader is compiled here, so it is always usable. */
public class CompiledRenderPipeline {
    private final RenderPipeline pipeline;

    public CompiledRenderPipeline(RenderPipeline pipeline) {
        this.pipeline = pipeline;
    }

    public boolean isValid() { return pipeline != null; }
}

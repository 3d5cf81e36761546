// Stand-in for Minecraft (not served by any registry here): only what Aurora calls.
package net.minecraft;

import com.mojang.blaze3d.pipeline.RenderPipeline;

/** The game's render pipelines and the snippets they start from; each a distinct named instance. */
public final class class_10799 {
    public static final RenderPipeline.Snippet field_56859 = RenderPipeline.builder().buildSnippet();
    public static final RenderPipeline.Snippet field_56860 = RenderPipeline.builder().buildSnippet();
    public static final RenderPipeline field_56883 = named("field_56883");
    public static final RenderPipeline field_56890 = named("field_56890");
    public static final RenderPipeline field_56904 = named("field_56904");

    private static RenderPipeline named(String name) {
        return RenderPipeline.builder().withLocation("pipeline/" + name).build();
    }

    /** Registers a pipeline and hands it back. Nothing is compiled here. */
    public static RenderPipeline method_67887(RenderPipeline pipeline) {
        return pipeline;
    }
}

#version 150

// Sampler0 is the sharp copy of the frame, Sampler1..5 its blurred copies.
uniform sampler2D Sampler0;
uniform sampler2D Sampler1;
uniform sampler2D Sampler2;
uniform sampler2D Sampler3;
uniform sampler2D Sampler4;
uniform sampler2D Sampler5;

layout(std140) uniform SamplerInfo {
    vec2 OutSize;
    vec2 InSize;
};

layout(std140) uniform CustomUniforms {
    float Time;
    float HoverScalePx;
    float FocusScalePx;
    float FocusBorderWidthPx;
    float FocusBorderIntensity;
    float FocusBorderSpeed;
};

// Panes sorted by layer; LayerInfo[n].xy is the first pane and the pane count of layer n. The
// per-pane arrays are in framebuffer pixels with a bottom-left origin.
layout(std140) uniform WidgetInfo {
    float WidgetCount;
    vec4 LayerInfo[16];
    vec4 Rects[64];        // x, y, width, height
    vec4 Radii[64];        // corner radii
    vec4 Tints[64];        // rgb, alpha
    vec4 Refraction[64];   // thickness, factor, dispersion, fresnel range
    vec4 FresnelGlare[64]; // fresnel hardness, fresnel factor, glare range, glare hardness
    vec4 Smoothing[64];    // edge smoothing
    vec4 Clips[64];        // x1, y1, x2, y2
    vec4 Shadows[64];      // expand, factor, offset x, offset y
    vec4 ShadowColors[64]; // rgb, alpha
    vec4 States[64];       // blurred sampler index, hover, focus
};

in vec2 texCoord;

out vec4 fragColor;

vec3 blurred(int index, vec2 uv) {
    if (index == 1) return texture(Sampler2, uv).rgb;
    if (index == 2) return texture(Sampler3, uv).rgb;
    if (index == 3) return texture(Sampler4, uv).rgb;
    if (index == 4) return texture(Sampler5, uv).rgb;
    return texture(Sampler1, uv).rgb;
}

// Signed distance to a rounded box centred on the origin, negative inside.
float roundedBox(vec2 p, vec2 halfSize, float radius) {
    radius = min(radius, min(halfSize.x, halfSize.y));
    vec2 q = abs(p) - halfSize + radius;
    return length(max(q, 0.0)) + min(max(q.x, q.y), 0.0) - radius;
}

void main() {
    vec2 frag = gl_FragCoord.xy;
    vec4 base = texture(Sampler0, texCoord);
    vec3 color = base.rgb;
    int count = int(WidgetCount + 0.5);
    for (int layer = 0; layer < 16; layer++) {
        int start = int(LayerInfo[layer].x + 0.5);
        int end = min(start + int(LayerInfo[layer].y + 0.5), count);
        for (int i = start; i < end; i++) {
            vec4 clip = Clips[i];
            if (frag.x < clip.x || frag.x > clip.z || frag.y < min(clip.y, clip.w) || frag.y > max(clip.y, clip.w)) continue;
            vec4 rect = Rects[i];
            vec4 state = States[i];
            // Hover and focus swell the pane by a few pixels.
            float grow = state.y * HoverScalePx + state.z * FocusScalePx;
            vec2 halfSize = rect.zw * 0.5 + grow;
            vec2 p = frag - (rect.xy + rect.zw * 0.5);
            vec4 r = Radii[i];
            float radius = (p.y > 0.0 ? (p.x < 0.0 ? r.x : r.y) : (p.x > 0.0 ? r.z : r.w)) + grow;
            float d = roundedBox(p, halfSize, radius);
            float edge = max(Smoothing[i].x * OutSize.y, 1.0);
            float coverage = 1.0 - smoothstep(-edge, 0.0, d);

            // Shadow under the pane; a positive y offset moves it down.
            vec4 shadow = Shadows[i];
            float sd = roundedBox(p - vec2(shadow.z, -shadow.w), halfSize, radius);
            float shade = shadow.y * ShadowColors[i].a * (1.0 - smoothstep(0.0, max(shadow.x, 1.0), sd));
            color = mix(color, ShadowColors[i].rgb, clamp(shade, 0.0, 1.0) * (1.0 - coverage));
            if (coverage <= 0.0) continue;

            // Refraction: within the rim thickness the backdrop is bent inward, channels apart.
            vec4 ref = Refraction[i];
            vec2 n = vec2(roundedBox(p + vec2(1.0, 0.0), halfSize, radius) - roundedBox(p - vec2(1.0, 0.0), halfSize, radius),
                    roundedBox(p + vec2(0.0, 1.0), halfSize, radius) - roundedBox(p - vec2(0.0, 1.0), halfSize, radius));
            n = length(n) > 0.0 ? normalize(n) : vec2(0.0);
            float bend = pow(clamp(1.0 + d / max(ref.x, 0.001), 0.0, 1.0), max(ref.y, 0.001));
            vec2 shift = -n * bend * ref.x / InSize;
            vec2 spread = n * bend * ref.z / InSize;
            int index = int(state.x + 0.5);
            vec3 glass = vec3(blurred(index, texCoord + shift - spread).r, blurred(index, texCoord + shift).g,
                    blurred(index, texCoord + shift + spread).b);
            glass = mix(glass, Tints[i].rgb, Tints[i].a);

            // Fresnel lightens the rim, glare the upper left of it.
            vec4 fg = FresnelGlare[i];
            float fresnel = pow(clamp(1.0 + d / max(ref.w, 0.001), 0.0, 1.0), 1.0 + fg.x * 0.1) * fg.y * 0.01;
            float glare = pow(clamp(1.0 + d / max(fg.z, 0.001), 0.0, 1.0), 1.0 + fg.w * 0.1)
                    * max(dot(n, vec2(-0.7071, 0.7071)), 0.0);
            glass += vec3(fresnel + glare * 0.3);

            // Focus ring, a light running around the rim.
            float ring = 1.0 - smoothstep(0.0, max(FocusBorderWidthPx, 0.001), -d);
            float run = 0.5 + 0.5 * sin(atan(p.y, p.x) * 2.0 - Time * FocusBorderSpeed * 3.0);
            glass += vec3(ring * state.z * FocusBorderIntensity * run);

            color = mix(color, clamp(glass, 0.0, 1.0), coverage);
        }
    }
    fragColor = vec4(color, base.a);
}

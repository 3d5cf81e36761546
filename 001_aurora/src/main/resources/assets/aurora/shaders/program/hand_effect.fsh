#version 150

uniform sampler2D DepthSampler;
uniform sampler2D ColorSampler;

layout(std140) uniform Config {
    vec4 ColorStrength; // rgb, strength
    vec4 Effect;        // index (1 Glow .. 9 Solid), speed, scale, fill
    vec4 Screen;        // framebuffer width, height, time in seconds
};

in vec2 texCoord;

out vec4 fragColor;

// Depth is cleared before the hands are drawn, so anything nearer than the far plane is a hand.
float hand(vec2 uv) {
    return texture(DepthSampler, uv).r < 1.0 ? 1.0 : 0.0;
}

float hash(vec2 p) {
    return fract(sin(dot(p, vec2(12.9898, 78.233))) * 43758.5453);
}

float noise(vec2 p) {
    vec2 i = floor(p);
    vec2 f = fract(p);
    f = f * f * (3.0 - 2.0 * f);
    return mix(mix(hash(i), hash(i + vec2(1.0, 0.0)), f.x), mix(hash(i + vec2(0.0, 1.0)), hash(i + vec2(1.0, 1.0)), f.x), f.y);
}

vec3 hue(float h) {
    return clamp(abs(mod(h * 6.0 + vec3(0.0, 4.0, 2.0), 6.0) - 3.0) - 1.0, 0.0, 1.0);
}

void main() {
    vec2 size = Screen.xy;
    vec2 uv = gl_FragCoord.xy / size;
    vec3 tint = ColorStrength.rgb;
    float strength = ColorStrength.a;
    int index = int(Effect.x + 0.5);
    float t = Screen.z * Effect.y;
    float scale = Effect.z;
    // Pattern space: square cells, scale of them across the screen height.
    vec2 p = gl_FragCoord.xy / size.y * scale;
    float inside = hand(uv);

    if (index == 1) {
        // Glow: a halo around the hands; Fill also tints the hands themselves.
        float glow = 0.0;
        for (int i = 0; i < 12; i++) {
            float a = float(i) * 0.5236;
            glow += hand(uv + vec2(cos(a), sin(a)) * scale * 2.0 / size);
        }
        glow = glow / 12.0 * (0.8 + 0.2 * sin(t * 3.0));
        fragColor = vec4(tint, (inside > 0.5 ? Effect.w * 0.5 : glow) * strength);
        return;
    }
    if (inside < 0.5) discard;

    vec3 base = texture(ColorSampler, uv).rgb;
    vec3 color = tint;
    float alpha = strength;
    if (index == 2) {
        color = hue(fract((p.x + p.y) * 0.25 + t * 0.25));
    } else if (index == 3) {
        vec2 bent = vec2(sin(p.y * 3.0 + t), cos(p.x * 3.0 + t)) * 0.01;
        color = mix(texture(ColorSampler, uv + bent).rgb, tint, 0.3) + 0.15;
    } else if (index == 4) {
        float n = noise(p * 2.0 + vec2(0.0, -t)) * noise(p * 4.0 + vec2(t * 0.5, 0.0));
        alpha = strength * clamp(n * 2.0, 0.0, 1.0);
    } else if (index == 5) {
        color = 1.0 - base;
    } else if (index == 6) {
        alpha = strength * step(0.5, fract(p.x + p.y + t * 0.5));
    } else if (index == 7) {
        vec2 cell = floor(p * 4.0 + vec2(0.0, t * 2.0));
        color = mix(tint, vec3(1.0), 0.7);
        alpha = strength * step(0.93, hash(cell));
    } else if (index == 8) {
        vec2 c = uv - 0.5;
        float a = length(c) * scale * 2.0 + t;
        vec2 turned = vec2(c.x * cos(a) - c.y * sin(a), c.x * sin(a) + c.y * cos(a));
        color = mix(texture(ColorSampler, 0.5 + turned).rgb, tint, 0.4);
    }
    fragColor = vec4(color, alpha);
}

#version 150

uniform sampler2D InSampler;

in vec2 texCoord;

out vec4 fragColor;

void main() {
    vec2 texel = 1.0 / vec2(textureSize(InSampler, 0));
    vec4 center = texture(InSampler, texCoord);
    float left = texture(InSampler, texCoord - vec2(texel.x, 0.0)).a;
    float right = texture(InSampler, texCoord + vec2(texel.x, 0.0)).a;
    float down = texture(InSampler, texCoord - vec2(0.0, texel.y)).a;
    float up = texture(InSampler, texCoord + vec2(0.0, texel.y)).a;
    // Silhouette pixels with an empty neighbour form the outline; everything else is cleared.
    float edge = step(0.5, center.a) * (1.0 - step(0.5, min(min(left, right), min(down, up))));
    fragColor = vec4(center.rgb, edge);
}

#version 150

uniform sampler2D DiffuseSampler;

layout(std140) uniform SamplerInfo {
    vec2 OutSize;
    vec2 InSize;
};

// Direction and tap count, then one weight per tap from the centre out.
layout(std140) uniform Config {
    vec4 DirRadius;
    float Weights[49];
};

in vec2 texCoord;

out vec4 fragColor;

void main() {
    vec2 uv = gl_FragCoord.xy / OutSize;
    vec2 stepUv = DirRadius.xy / InSize;
    int radius = min(int(DirRadius.z), 48);
    vec4 sum = texture(DiffuseSampler, uv) * Weights[0];
    for (int i = 1; i <= radius; i++) {
        vec2 offset = stepUv * float(i);
        sum += (texture(DiffuseSampler, uv + offset) + texture(DiffuseSampler, uv - offset)) * Weights[i];
    }
    fragColor = sum;
}

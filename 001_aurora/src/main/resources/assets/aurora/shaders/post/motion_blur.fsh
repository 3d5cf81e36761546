#version 150

uniform sampler2D InSampler;
uniform sampler2D PrevSampler;

layout(std140) uniform MotionBlurConfig {
    float BlendFactor;
};

in vec2 texCoord;

out vec4 fragColor;

void main() {
    vec4 current = texture(InSampler, texCoord);
    vec4 previous = texture(PrevSampler, texCoord);
    // A previous frame never written (alpha 0) leaves the current frame as it is.
    fragColor = vec4(mix(current.rgb, previous.rgb, BlendFactor * previous.a), 1.0);
}

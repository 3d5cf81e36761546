#version 150

out vec2 texCoord;

// Needs no vertex buffer: vertices 0, 1, 2 and 3 land on (-1,-1), (3,-1), (-1,3) and (3,3), so
// the target is covered whether the pass draws one triangle or a quad of two.
void main() {
    vec2 uv = vec2((gl_VertexID << 1) & 2, gl_VertexID & 2);
    gl_Position = vec4(uv * 2.0 - 1.0, 0.0, 1.0);
    texCoord = uv;
}

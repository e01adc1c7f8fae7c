#version 330

in vec3 iCoord;

uniform mat4 mvp;
uniform mat4 transform = mat4(1.0);

out vec3 dir;

void main() {
    // The cube map is sampled in the direction of the vertex position.
    dir = iCoord;
    vec4 p = mvp * transform * vec4(iCoord, 1.0);
    // Depth w/w = 1 puts the box on the far plane, behind everything drawn before it.
    gl_Position = p.xyww;
}

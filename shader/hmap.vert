#version 330

in vec3 iCoord;
in vec3 iNormal;
in vec2 iTCoord;

uniform mat4 mvp;

out vec3 normal;
out vec2 tCoord;

void main() {
    normal = iNormal;
    tCoord = iTCoord;
    gl_Position = mvp * vec4(iCoord, 1.0);
}

#version 330

in vec3 iCoord;
in vec3 iNormal;
in vec3 iKa;
in vec3 iKd;

uniform mat4 mvp;
uniform mat4 transform = mat4(1.0);

out vec3 normal;
out vec3 ka;
out vec3 kd;

void main() {
    normal = mat3(transform) * iNormal;
    ka = iKa;
    kd = iKd;
    gl_Position = mvp * transform * vec4(iCoord, 1.0);
}

#version 330

struct Light {
    vec3 dir;
    vec3 color;
    float intensity;
};

in vec3 normal;
in vec2 tCoord;

// lit.dir points toward the light.
uniform Light lit;
uniform sampler2D tex;

out vec4 color;

void main() {
    float diffuse = max(dot(normalize(normal), lit.dir), 0.0);
    vec3 light = vec3(0.2) + diffuse * lit.color * lit.intensity;
    color = texture(tex, tCoord) * vec4(light, 1.0);
}

#version 330

struct Light {
    vec3 dir;
    vec3 color;
    float intensity;
};

in vec3 normal;
in vec3 ka;
in vec3 kd;

// lit.dir points toward the light.
uniform Light lit;

out vec4 color;

void main() {
    float diffuse = max(dot(normalize(normal), lit.dir), 0.0);
    color = vec4(ka + kd * diffuse * lit.color * lit.intensity, 1.0);
}

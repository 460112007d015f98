#version 330

uniform sampler2D ImageSampler;

layout(std140) uniform TrailConfig {
    vec4 Trail;
};

in vec2 texCoord;

out vec4 fragColor;

void main() {
    vec4 color = texture(ImageSampler, texCoord);
    fragColor = vec4(mix(color.rgb, vec3(1.0), clamp(Trail.z, 0.0, 1.0)), color.a);
}

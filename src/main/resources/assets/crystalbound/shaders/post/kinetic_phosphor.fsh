#version 330

uniform sampler2D CurrentSampler;
uniform sampler2D HistorySampler;

layout(std140) uniform TrailConfig {
    vec4 Trail;
};

in vec2 texCoord;

out vec4 fragColor;

void main() {
    vec4 current = texture(CurrentSampler, texCoord);
    vec3 history = texture(HistorySampler, texCoord).rgb * Trail.x;
    vec3 trail = max(current.rgb, history);
    fragColor = vec4(mix(current.rgb, trail, clamp(Trail.y, 0.0, 1.0)), current.a);
}

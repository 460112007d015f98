#version 330

uniform sampler2D ImageSampler;
uniform sampler2D NativeDepthSampler;
uniform sampler2D DhDepthSampler;

layout(std140) uniform FlashConfig {
    vec4 Native;
    vec4 Dh;
    vec4 Center;
    vec4 Forward;
    vec4 RayOrigin;
    mat4 InverseViewProjection;
    mat4 DhInverseViewProjection;
    vec4 Progress;
};

in vec2 texCoord;

out vec4 fragColor;

const float FAR = 1.0e9;

float sceneDistance(sampler2D depthSampler, mat4 inverseViewProjection, float zeroToOne, float reversed) {
    float depth = texture(depthSampler, texCoord).r;
    if (reversed > 0.5 ? depth <= 0.0 : depth >= 1.0) return FAR;
    float z = zeroToOne > 0.5 ? depth : depth * 2.0 - 1.0;
    vec4 position = inverseViewProjection * vec4(texCoord * 2.0 - 1.0, z, 1.0);
    return length(position.xyz / position.w - RayOrigin.xyz);
}

void main() {
    vec4 source = texture(ImageSampler, texCoord);
    float limit = Native.x > 0.5
            ? sceneDistance(NativeDepthSampler, InverseViewProjection, Native.y, Native.z) : FAR;
    if (Dh.x > 0.5) limit = min(limit, sceneDistance(DhDepthSampler, DhInverseViewProjection, Dh.y, Dh.z));

    vec4 far = InverseViewProjection * vec4(texCoord * 2.0 - 1.0, 0.5, 1.0);
    vec3 ray = normalize(far.xyz / far.w - RayOrigin.xyz);
    if (dot(ray, Forward.xyz) < 0.0) ray = -ray;
    float radius = Dh.w;
    vec3 offset = RayOrigin.xyz - Center.xyz;
    float b = dot(offset, ray);
    float c = dot(offset, offset) - radius * radius;
    float h = b * b - c;
    float glow = 0.0;
    if (h > 0.0) {
        float root = sqrt(h);
        float enter = max(-b - root, 0.0);
        float exit = min(-b + root, limit);
        if (exit > enter) glow = clamp((exit - enter) / (2.0 * radius), 0.0, 1.0);
    }
    float fade = 1.0 - 0.6 * clamp(Progress.x, 0.0, 1.0);
    float amount = clamp(Native.w * fade * (glow * 1.6 + glow * glow), 0.0, 1.0);
    fragColor = vec4(mix(source.rgb, vec3(1.0, 0.97, 0.9), amount), source.a);
}

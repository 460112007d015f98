#version 330

uniform sampler2D ImageSampler;
uniform sampler2D DepthSampler;
uniform sampler2D LightSampler;

layout(std140) uniform ShadowConfig {
    vec4 Params;
    vec4 Eye;
    mat4 InverseViewProjection;
    vec4 Lamps[64];
    vec4 WarningMin[8];
    vec4 WarningMax[8];
    vec4 World;
    vec4 RiftCenter[8];
    vec4 RiftUp[8];
    vec4 RiftNormal[8];
};

in vec2 texCoord;

out vec4 fragColor;

float luma(vec2 offset) {
    return dot(texture(ImageSampler, texCoord + offset).rgb, vec3(0.299, 0.587, 0.114));
}

float sobel() {
    vec2 px = 1.0 / vec2(textureSize(ImageSampler, 0));
    float tl = luma(vec2(-px.x, px.y)), t = luma(vec2(0.0, px.y)), tr = luma(px);
    float l = luma(vec2(-px.x, 0.0)), r = luma(vec2(px.x, 0.0));
    float bl = luma(-px), b = luma(vec2(0.0, -px.y)), br = luma(vec2(px.x, -px.y));
    float gx = tr + 2.0 * r + br - tl - 2.0 * l - bl;
    float gy = tl + 2.0 * t + tr - bl - 2.0 * b - br;
    return clamp(length(vec2(gx, gy)) * 2.0, 0.0, 1.0);
}

float lampLight(vec3 position) {
    float light = 0.0;
    int count = min(int(Params.y + 0.5), 64);
    vec3 cell = floor(position);
    for (int i = 0; i < count; i++) {
        vec3 d = cell - floor(Lamps[i].xyz);
        if (any(greaterThan(abs(d), vec3(15.0)))) continue;
        ivec2 texel = ivec2(int(d.x) + 16 + (int(d.z) + 16) * 32, int(d.y) + 16 + i * 32);
        light = max(light, texelFetch(LightSampler, texel, 0).g);
    }
    return light;
}

float riftCover(vec3 position, vec3 ray, float reach) {
    float cover = 0.0;
    int count = min(int(World.y + 0.5), 8);
    for (int i = 0; i < count; i++) {
        vec3 center = RiftCenter[i].xyz - Eye.xyz;
        float radius = RiftCenter[i].w;
        if (radius <= 0.0) continue;
        vec3 normal = RiftNormal[i].xyz;
        float amount;
        if (dot(normal, normal) > 0.0) {
            float facing = dot(ray, normal);
            if (abs(facing) < 1e-4) continue;
            float hit = dot(center, normal) / facing;
            if (hit <= 0.0 || hit > reach) continue;
            amount = 1.0 - smoothstep(radius * 0.8, radius, length(ray * hit - center));
        } else {
            amount = 1.0 - smoothstep(radius * 0.8, radius, length(position - center));
        }
        cover = max(cover, amount * clamp(RiftUp[i].w, 0.0, 1.0));
    }
    return cover;
}

void main() {
    vec4 source = texture(ImageSampler, texCoord);
    bool shadowWorld = World.x > 0.5;
    float edge = sobel();

    vec3 relative = vec3(0.0);
    float reach = 1.0e9;
    bool hasDepth = Params.x > 0.5;
    float depth = texture(DepthSampler, texCoord).r;
    bool sky = Params.w > 0.5 ? depth <= 0.0 : depth >= 1.0;
    vec4 far = InverseViewProjection * vec4(texCoord * 2.0 - 1.0, 0.5, 1.0);
    vec3 ray = normalize(far.xyz / far.w);
    if (hasDepth && !sky) {
        float z = Params.z > 0.5 ? depth : depth * 2.0 - 1.0;
        vec4 position = InverseViewProjection * vec4(texCoord * 2.0 - 1.0, z, 1.0);
        relative = position.xyz / position.w;
        reach = length(relative);
    }

    vec3 surface = relative - ray * 0.02;
    float light = shadowWorld && hasDepth && !sky ? lampLight(surface + Eye.xyz) : (hasDepth ? 0.0 : 1.0);
    vec3 shadow = source.rgb * light + vec3(0.72, 0.6, 1.0) * edge * (1.0 - light) * 0.8;

    int warnings = min(int(Eye.w + 0.5), 8);
    if (hasDepth && !sky) {
        vec3 world = surface + Eye.xyz;
        for (int i = 0; i < warnings; i++) {
            if (all(greaterThanEqual(world, WarningMin[i].xyz)) && all(lessThanEqual(world, WarningMax[i].xyz))) {
                shadow = mix(shadow, vec3(0.9, 0.1, 0.12), 0.45);
                break;
            }
        }
    }

    float amount = shadowWorld ? 1.0 : riftCover(relative, ray, reach);
    fragColor = vec4(mix(source.rgb, shadow, amount), source.a);
}

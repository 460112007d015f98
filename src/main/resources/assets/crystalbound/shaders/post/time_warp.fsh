#version 330

uniform sampler2D ImageSampler;

layout(std140) uniform WarpConfig {
    vec4 Params;
    vec4 Forward;
    vec4 Right;
    vec4 Up;
    vec4 Projection;
    vec4 Bubbles[4];
    vec4 Bounds[4];
    vec4 Visibility[12];
    vec4 Glow;
};

in vec2 texCoord;

out vec4 fragColor;

vec3 frozen(vec3 color) {
    float gray = dot(color, vec3(0.299, 0.587, 0.114));
    return mix(color, gray * vec3(0.75, 0.9, 1.15), 0.65);
}

float visibility(int bubble, vec2 uv) {
    vec4 bounds = Bounds[bubble];
    vec2 cell = clamp((uv - bounds.xy) / max(bounds.zw - bounds.xy, vec2(1e-4)), 0.0, 1.0) * 2.0;
    ivec2 low = min(ivec2(cell), ivec2(1));
    vec2 f = cell - vec2(low);
    float a = Visibility[bubble * 3 + low.y][low.x];
    float b = Visibility[bubble * 3 + low.y][low.x + 1];
    float c = Visibility[bubble * 3 + low.y + 1][low.x];
    float d = Visibility[bubble * 3 + low.y + 1][low.x + 1];
    return mix(mix(a, b, f.x), mix(c, d, f.x), f.y);
}

void main() {
    float time = Params.x;
    float strength = clamp(Params.y, 0.0, 1.0);
    float tint = clamp(Params.z, 0.0, 1.0);
    int count = min(int(Params.w + 0.5), 4);

    vec2 centered = texCoord - 0.5;
    float offset = length(centered);
    vec2 ripple = centered / max(offset, 1e-4) * sin(offset * 48.0 - time * 5.0) * 0.006 * strength;
    vec4 source = texture(ImageSampler, clamp(texCoord + ripple, 0.0, 1.0));
    vec3 color = mix(source.rgb, frozen(source.rgb), tint);
    color += Glow.x * vec3(0.04, 0.06, 0.09);

    vec3 ray = normalize(Forward.xyz + Right.xyz * (texCoord.x * 2.0 - 1.0) / Projection.x
            + Up.xyz * (texCoord.y * 2.0 - 1.0) / Projection.y);
    for (int i = 0; i < count; i++) {
        vec3 center = Bubbles[i].xyz;
        float radius = Bubbles[i].w;
        if (radius <= 0.0) continue;
        vec3 inverse = 1.0 / mix(ray, vec3(1e-6), lessThan(abs(ray), vec3(1e-6)));
        vec3 t0 = (center - radius) * inverse;
        vec3 t1 = (center + radius) * inverse;
        vec3 near = min(t0, t1);
        vec3 far = max(t0, t1);
        float enter = max(max(near.x, near.y), near.z);
        float exit = min(min(far.x, far.y), far.z);
        if (exit <= max(enter, 0.0)) continue;
        float depth = clamp((exit - max(enter, 0.0)) / (2.0 * radius), 0.0, 1.0);
        float amount = (0.35 + 0.45 * depth) * visibility(i, texCoord);
        color = mix(color, frozen(color), amount);
    }
    fragColor = vec4(color, source.a);
}

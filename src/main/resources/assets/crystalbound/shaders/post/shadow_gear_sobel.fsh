#version 330

uniform sampler2D ImageSampler;
uniform sampler2D MaskSampler;

in vec2 texCoord;

out vec4 fragColor;

float mask(vec2 offset) {
    return texture(MaskSampler, texCoord + offset).a;
}

void main() {
    vec2 px = 1.0 / vec2(textureSize(MaskSampler, 0));
    float tl = mask(vec2(-px.x, px.y)), t = mask(vec2(0.0, px.y)), tr = mask(px);
    float l = mask(vec2(-px.x, 0.0)), r = mask(vec2(px.x, 0.0));
    float bl = mask(-px), b = mask(vec2(0.0, -px.y)), br = mask(vec2(px.x, -px.y));
    float gx = tr + 2.0 * r + br - tl - 2.0 * l - bl;
    float gy = tl + 2.0 * t + tr - bl - 2.0 * b - br;
    float edge = clamp(length(vec2(gx, gy)), 0.0, 1.0);
    vec4 source = texture(ImageSampler, texCoord);
    fragColor = vec4(mix(source.rgb, vec3(0.78, 0.6, 1.0), edge), source.a);
}

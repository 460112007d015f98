#version 330

uniform sampler2D Sampler0;
uniform sampler2D DepthSampler;

layout(std140) uniform Projection {
    mat4 ProjMat;
};

in vec2 texCoord0;

out vec4 fragColor;

void main() {
    if (texture(Sampler0, texCoord0).a < 0.1) discard;
    float scene = texture(DepthSampler, gl_FragCoord.xy / vec2(textureSize(DepthSampler, 0))).r;
    float ahead = ProjMat[2][2] > 0.0 ? gl_FragCoord.z - scene : scene - gl_FragCoord.z;
    if (ahead < -0.0005) discard;
    fragColor = vec4(1.0);
}

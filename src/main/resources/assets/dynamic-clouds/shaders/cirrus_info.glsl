// The device path's CirrusInfo block (VulkanCloudRenderer.drawChunks, with UNIFORM_BLOCKS), member for
// member as it packs them; highcloud.vsh and highcloud.fsh both read it.
layout(std140) uniform CirrusInfo {
    mat4 ProjMat;
    mat4 ModelViewMat;
    vec2 CamCenter;
    float Radius;
    float CirrusY;
    float Footprint;
    float Coverage;
    float Stretch;
    float Seed;
    float Brightness;
    float Opacity;
    vec3 SunColor;
    vec3 AmbientColor;
    float FadeStart;
    float FadeEnd;
};

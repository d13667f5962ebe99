// The device path's CloudInfo block (VulkanCloudRenderer.drawChunks, with UNIFORM_BLOCKS), member for
// member as it packs them; cloud_draw.vsh and cloud_draw.fsh both read it.
layout(std140) uniform CloudInfo {
    mat4 ProjMat;
    mat4 ModelViewMat;
    vec3 SunDir;
    int LayerCount;
    float GrowFactor;
    vec3 WindOffset;
    float LayerSun[18];
    float LayerAmbient[18];
    float LayerOpacity[6];
    float LayerEdge[6];
    float LayerDeck[6];
    vec3 TerrainOrigin;
    float TerrainCell;
    float TerrainRes;
    float TerrainMargin;
    float TerrainMaxPush;
};

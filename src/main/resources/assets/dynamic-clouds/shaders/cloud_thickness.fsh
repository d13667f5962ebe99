#version 430 core
// Thickness pre-pass: each pixel keeps (by MAX blending) the greatest vertical extent of the
// clouds drawn over it, for the edge fade of the main pass.
uniform int ThicknessPass;
in float vThick;
in float vGrow;
out vec4 fragColor;

void main() {
    fragColor = vec4(ThicknessPass == 1 ? vThick * vGrow : 0.0, 0.0, 0.0, 1.0);
}

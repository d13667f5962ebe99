// Stand-in for Minecraft's CameraRenderState: the camera as extracted for this frame's render.
package net.minecraft.client.renderer.state.level;

import org.joml.Matrix4f;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

public class CameraRenderState {
    public Vec3 pos = Vec3.ZERO;
    public BlockPos blockPos = new BlockPos(0, 0, 0);
    public float xRot;
    public float yRot;
    public Matrix4f projectionMatrix = new Matrix4f();
    public Matrix4f viewRotationMatrix = new Matrix4f();
    /** The camera entity's walk cycle and bob amount (view bobbing) and hurt time left (hurt bobbing). */
    public float walkDist;
    public float bob;
    public float hurtTime;
    public boolean initialized;
}

// Stand-in for Minecraft's Camera: first-person at the player's eyes.
package net.minecraft.client;

import org.joml.Quaternionf;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

public class Camera {
    private Vec3 position = Vec3.ZERO;
    private float xRot, yRot;
    private final Quaternionf rotation = new Quaternionf();

    /**
     * First person only, with a fixed eye height and unlerped angles; Minecraft's camera lerps
     * both and also offers third person.
     */
    public void setup(LocalPlayer p, float partial) {
        position = new Vec3(Mth.lerp(partial, p.xo, p.getX()), Mth.lerp(partial, p.yo, p.getY()) + LocalPlayer.EYE_HEIGHT,
                Mth.lerp(partial, p.zo, p.getZ()));
        xRot = p.getXRot();
        yRot = p.getYRot();
        rotation.rotationYXZ((float) Math.PI - yRot * Mth.DEG_TO_RAD, -xRot * Mth.DEG_TO_RAD, 0f);
    }

    public Vec3 position() { return position; }
    public BlockPos blockPosition() { return BlockPos.containing(position.x, position.y, position.z); }
    public float getXRot() { return xRot; }
    public float getYRot() { return yRot; }
    public Quaternionf rotation() { return rotation; }
}

// Stand-in for Minecraft's LocalPlayer: position, look, velocity moved each tick, elytra gliding,
// and the portal and nausea values the camera effects read.
package net.minecraft.client.player;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.phys.Vec3;

public class LocalPlayer {
    public static final float EYE_HEIGHT = 1.62f;
    public double xo, yo, zo;
    private double x, y, z;
    private float yRot, xRot;
    private Vec3 deltaMovement = Vec3.ZERO;
    private boolean fallFlying;
    private boolean onGround;
    public float portalEffectIntensity, oPortalEffectIntensity;
    /** The nausea effect's strength 0..1 (0: no effect). */
    public float nausea, oNausea;
    public int hurtTime, hurtDuration = 10;
    public float walkDist, walkDistO, bob, oBob;
    public int tickCount;

    public LocalPlayer(double x, double y, double z) {
        setPos(x, y, z);
    }

    public void setPos(double x, double y, double z) {
        this.x = xo = x;
        this.y = yo = y;
        this.z = zo = z;
    }

    public Vec3 position() { return new Vec3(x, y, z); }
    public double getX() { return x; }
    public double getY() { return y; }
    public double getZ() { return z; }
    public double getEyeY() { return y + EYE_HEIGHT; }
    public float getYRot() { return yRot; }
    public float getXRot() { return xRot; }
    public void setYRot(float v) { yRot = v; }
    public void setXRot(float v) { xRot = Mth.clamp(v, -90f, 90f); }
    public Vec3 getDeltaMovement() { return deltaMovement; }
    public void setDeltaMovement(Vec3 v) { deltaMovement = v; }
    public void setDeltaMovement(double vx, double vy, double vz) { deltaMovement = new Vec3(vx, vy, vz); }
    public void addDeltaMovement(Vec3 v) { deltaMovement = deltaMovement.add(v); }
    public void push(double vx, double vy, double vz) { addDeltaMovement(new Vec3(vx, vy, vz)); }
    public boolean isFallFlying() { return fallFlying; }
    public void setFallFlying(boolean on) { fallFlying = on; }
    public boolean onGround() { return onGround; }

    public double distanceToSqr(double px, double py, double pz) {
        return (px - x) * (px - x) + (py - y) * (py - y) + (pz - z) * (pz - z);
    }

    /** The unit vector the player looks along (yaw 0 looks south, +z; pitch 90 looks down). */
    public Vec3 getLookAngle() {
        double yaw = Math.toRadians(yRot), pitch = Math.toRadians(xRot);
        return new Vec3(-Math.sin(yaw) * Math.cos(pitch), -Math.sin(pitch), Math.cos(yaw) * Math.cos(pitch));
    }

    public float getEffectBlendFactor(MobEffect effect, float partial) {
        // Every effect but nausea gives 0 in this stub, unlike Minecraft, where darkness blends in
        // as well.
        return effect == MobEffects.NAUSEA ? Mth.lerp(partial, oNausea, nausea) : 0f;
    }

    /** The spin of the nausea/portal screen warp, in degrees. */
    public float getSpinningEffectAngle(float partial) {
        return (tickCount + partial) * (nausea > 0 ? 7f : 20f);
    }

    /** One game tick of movement: a glide along the look direction with the elytra, else walking
     *  friction and gravity; the terrain holds the player up. */
    public void tick(ClientLevel level) {
        xo = x;
        yo = y;
        zo = z;
        oPortalEffectIntensity = portalEffectIntensity;
        oNausea = nausea;
        walkDistO = walkDist;
        oBob = bob;
        tickCount++;
        if (hurtTime > 0) hurtTime--;
        Vec3 v = deltaMovement;
        if (fallFlying) {
            v = v.scale(0.9).add(getLookAngle().scale(0.15)).add(0, -0.02, 0);
        } else {
            v = new Vec3(v.x * 0.6, (v.y - 0.08) * 0.98, v.z * 0.6);
        }
        x += v.x;
        y += v.y;
        z += v.z;
        // The ground is the height function, not blocks, so the player rests on the exact surface,
        // unlike Minecraft's block collision.
        double ground = ClientLevel.terrainHeight(x, z);
        onGround = y <= ground;
        if (onGround) {
            y = ground;
            v = new Vec3(v.x, 0, v.z);
        }
        deltaMovement = v;
        double moved = Math.hypot(x - xo, z - zo);
        if (onGround) walkDist += (float) moved * 0.6f;
        bob += ((onGround ? (float) Math.min(0.1, moved) : 0f) - bob) * 0.4f;
    }
}

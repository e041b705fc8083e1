/*
 * Stand-in for Paper's Location: a mutable point (world, x, y, z, yaw, pitch). Block coordinates
 * are the floor of the exact ones, and
 * distanceSquared refuses to measure across worlds as Bukkit does.
 */
package org.bukkit;

/** A position in a world; callers clone it before keeping it, since it can change in place. */
public class Location implements Cloneable {

    private World world;
    private double x;
    private double y;
    private double z;
    private float yaw;
    private float pitch;

    public Location(World world, double x, double y, double z) {
        this(world, x, y, z, 0f, 0f);
    }

    public Location(World world, double x, double y, double z, float yaw, float pitch) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
        this.yaw = yaw;
        this.pitch = pitch;
    }

    public World getWorld() {
        return world;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    public void setY(double y) {
        this.y = y;
    }

    /** Example: x = -0.5 lies in block -1, not 0. */
    public int getBlockX() {
        return (int) Math.floor(x);
    }

    public int getBlockY() {
        return (int) Math.floor(y);
    }

    public int getBlockZ() {
        return (int) Math.floor(z);
    }

    public float getYaw() {
        return yaw;
    }

    public float getPitch() {
        return pitch;
    }

    /** Moves this location in place and returns it, as Bukkit's does. */
    public Location add(double x, double y, double z) {
        this.x += x;
        this.y += y;
        this.z += z;
        return this;
    }

    /** @throws IllegalArgumentException when the other location is null or in another world */
    public double distanceSquared(Location other) {
        if (other == null || world == null || other.world == null || world != other.world) {
            throw new IllegalArgumentException("Cannot measure distance between "
                    + (world == null ? "no world" : world.getName()) + " and "
                    + (other == null || other.world == null ? "no world" : other.world.getName()));
        }
        double dx = x - other.x;
        double dy = y - other.y;
        double dz = z - other.z;
        return dx * dx + dy * dy + dz * dz;
    }

    @Override
    public Location clone() {
        try {
            return (Location) super.clone();
        } catch (CloneNotSupportedException impossible) {
            throw new AssertionError(impossible);
        }
    }
}

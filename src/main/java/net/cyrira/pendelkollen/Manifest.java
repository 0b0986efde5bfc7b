/*
 * Exposes the app's own permission string as a constant under Manifest.permission.
 */
package net.cyrira.pendelkollen;

public final class Manifest
{
    public static final class permission
    {
        public static final String C2D_MESSAGE = "net.cyrira.pendelkollen.permission.C2D_MESSAGE";
    }
}

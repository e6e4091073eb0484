/*
 * A global static flag; when set, texture registration and removal log details.
 */
package rs.lib.mp.display;

public final class Debug2 {
    public static boolean enabled;
}

/*
 * Empty base class; AssetPath extends it without inheriting any behavior.
 */
package rs.lib.mp.device2;

public class PlatformBase {
}

/*
 * Empty public class with no fields, methods or behaviour of its own.
 */
package rs.lib.gl.effect;

public class EffectBase  {
}

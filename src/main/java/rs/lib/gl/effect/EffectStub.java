/*
 * Empty public class that declares no members, state or behaviour.
 */
package rs.lib.gl.effect;

public class EffectStub {

}

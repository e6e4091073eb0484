/*
 * Empty abstract type that types the static AppGlobals.session slot.
 */
package app.session;

public abstract class Session {

}

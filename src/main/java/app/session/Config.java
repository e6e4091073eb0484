/*
 * Empty abstract type; the static AppGlobals.config slot holds a subclass instance.
 */
package app.session;

public abstract class Config {

}

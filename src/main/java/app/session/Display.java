/*
 * Empty abstract type that types the static AppGlobals.display slot.
 */
package app.session;

public abstract class Display {
}

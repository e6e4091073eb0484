/*
 * Empty class that declares no fields, methods or constructors.
 */
package yo.host.ui.landscape.menu.action;

public final class Placeholder {
}

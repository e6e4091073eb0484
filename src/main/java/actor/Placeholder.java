/*
 * Empty class that declares no fields or methods of its own.
 */
package actor;

public class Placeholder {
}

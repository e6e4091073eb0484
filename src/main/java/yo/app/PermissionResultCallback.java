package yo.app;

/**
 * The permission callback App hands to its host fragment; its results come from the fragment's
 * PermissionUiController.
 */
public abstract class PermissionResultCallback extends PermissionCallback {
}

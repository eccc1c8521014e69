/* Stand-in for PermissionsDispatcher's PermissionRequest (not served): goes on with or drops a permission request. */
package permissions.dispatcher;

public interface PermissionRequest {
    void proceed();

    void cancel();
}

// Stand-in for the EasyPermissions library (pub.devrel:easypermissions), written for this app: the registry serves only 3.0.0, which needs AndroidX.
package pub.devrel.easypermissions;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 标在无参方法上: 该请求码的权限全部获准后, EasyPermissions.onRequestPermissionsResult 会调用它
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface AfterPermissionGranted {
    int value();
}

package com.valmetec.kirtan;

import android.app.Activity;
import android.content.Intent;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Activity launcher.
 */
public final class ActivityLauncher {
    /**
     * Launch activity by its intent.
     *
     * @param   activity        Activity object
     * @param   intent          Intent object to start
     */
    public static void launchIntent(final Activity activity, final Intent intent) {
        // Prepare for launch
        ActivityHooks.prepareLaunch();

        // Actual launch
        activity.startActivity(intent);
    }

    /**
     * Launch activity by its class name.
     *
     * @param   activity        Activity object
     * @param   destination     String containing destination activity name
     * @param   name            String containing descriptive activity name
     */
    public static void launchNamedActivity(final Activity activity, final String destination, final String name) {
        // The destination is resolved relative to the application package. For example, package
        // "com.valmetec.kirtan" with destination "Settings" gives "com.valmetec.kirtan.Settings".
        final String packageName = activity.getPackageName();
        final String fullQualifiedName = packageName + "." + destination;

        // Try to start an activity by querying class or passing intent
        try {
            // An Activity subclass is started with CLEAR_TOP. Any other class needs an accessible
            // no-argument constructor, and every declared method named runIntent is invoked with
            // the activity. A missing class, or a failure to instantiate it, ends the call without
            // launching anything.
            final Class<?> targetClass = Class.forName(fullQualifiedName);

            // Check object class
            if (Activity.class.isAssignableFrom(targetClass)) {
                // Pass class to start
                final Intent intent = new Intent(activity, targetClass);

                // Clear activities on top of the target
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                // Prepare for launch
                ActivityHooks.prepareLaunch();

                // Actual launch
                activity.startActivity(intent);
            } else {
                // Otherwise dynamically create new object
                final Object object = targetClass.newInstance();

                // Look for the runner method
                final Method[] methods = targetClass.getDeclaredMethods();

                // Iterate call object's methods
                for (final Method method : methods) {
                    // Either found runner
                    if (method.getName().equals("runIntent")) {
                        // An exception thrown inside runIntent is swallowed, and trackActivity is
                        // then skipped for that call.
                        try {
                            // Try to call run method
                            method.invoke(object, activity);

                            // Track launched activity
                            Analytics.trackActivity(name);
                        } catch (final InvocationTargetException ignored) {
                        }
                    }
                }
            }
        } catch (final ClassNotFoundException cnfe) {
        } catch (final InstantiationException ie) {
        } catch (final IllegalAccessException iacce) {
        }
    }
}

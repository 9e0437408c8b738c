/*
 * Static entry point that keeps the host's Application and SdkParams for every other class to
 * read. init also registers a fresh UserService, so calling it again drops the previous one and
 * its source id. Before init, sdk() is null and isDevMode answers false.
 */
package unnamed;

import android.app.Application;

/**
 * The host app's start: it hands over its Application and settings once, before any other call.
 */
public class AppEnv {

    private static Application application;
    private static SdkParams sdk;

    public static void init(Application app, SdkParams params) {
        application = app;
        sdk = params;
        ServiceLocator.register(UserService.class, new UserService());
    }

    public static Application application() {
        return application;
    }

    public static SdkParams sdk() {
        return sdk;
    }

    public static boolean isDevMode() {
        return sdk != null && sdk.devMode;
    }
}

/*
 * Example caller: loads a config with NativeConfig, from the file named by the first argument or
 * from the default location, and prints its apps with the hash of each app id.
 */
import com.seldeno.braincloud.support.NativeConfig;

import java.nio.charset.StandardCharsets;

public class Example {

    public static void main(String[] args) {
        NativeConfig.AppsCallback print = (defaultAppId, apps, serverUrl, appVersion) -> {
            System.out.println("default app: " + defaultAppId);
            System.out.println("server url: " + serverUrl);
            System.out.println("app version: " + appVersion);
            apps.forEach((appId, secret) -> System.out.println(appId + " " + secret.apply(appId.getBytes(StandardCharsets.UTF_8))));
        };
        boolean loaded = args.length > 0 ? NativeConfig.useApps(args[0], print) : NativeConfig.useApps(print);
        if (!loaded) {
            System.err.println("could not load " + (args.length > 0 ? args[0] : NativeConfig.DEFAULT_NAME));
            System.exit(1);
        }
    }
}

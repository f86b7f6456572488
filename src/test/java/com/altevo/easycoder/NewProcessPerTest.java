package com.altevo.easycoder;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;

/**
 * The host: Android runs the app in a new process, Robolectric runs every test in one JVM. Before each test's
 * Application is created, the process-wide state the app observes starts over (AppHost.newProcess).
 */
public class NewProcessPerTest implements TestEnvironmentLifecyclePlugin {
    @Override
    public void onSetupApplicationState() {
        AppHost.newProcess();
    }
}

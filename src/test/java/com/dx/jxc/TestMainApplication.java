package com.dx.jxc;

/**
 * Robolectric takes this in place of MainApplication (same package, "Test" prefix). Robolectric
 * calls onTerminate after every test, and MainApplication's System.exit would end the test JVM.
 */
public class TestMainApplication extends MainApplication {
    @Override
    public void onTerminate() {
    }
}

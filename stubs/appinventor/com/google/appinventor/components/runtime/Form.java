// Stand-in for App Inventor's runtime (the host program that loads the extension): only what BrileTia uses.
package com.google.appinventor.components.runtime;

import android.app.Activity;

/** The screen: an Activity that contains the components and receives the events they dispatch. */
public class Form extends Activity implements ComponentContainer {
    @Override
    public Activity $context() {
        return this;
    }

    @Override
    public Form $form() {
        return this;
    }

    /** Runs the screen's handler for the event; returns false when the screen has none. */
    public boolean dispatchEvent(AndroidNonvisibleComponent component, String eventName, Object... args) {
        // Always false; App Inventor instead runs the screen's handler, if any.
        return false;
    }
}

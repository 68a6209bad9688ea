// Stand-in for App Inventor's runtime (the host program that loads the extension): only what BrileTia uses.
package com.google.appinventor.components.runtime;

import android.app.Activity;

/** What the host hands a component when it builds it: the screen and its context. */
public interface ComponentContainer {
    Activity $context();

    Form $form();
}

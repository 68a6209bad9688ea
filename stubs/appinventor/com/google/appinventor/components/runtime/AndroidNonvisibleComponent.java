// Stand-in for App Inventor's runtime (the host program that loads the extension): only what BrileTia uses.
package com.google.appinventor.components.runtime;

/** Base class of the components that have no view on the screen. */
public abstract class AndroidNonvisibleComponent {
    protected final Form form;

    protected AndroidNonvisibleComponent(Form form) {
        this.form = form;
    }
}

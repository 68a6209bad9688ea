// Stand-in for App Inventor's runtime (the host program that loads the extension): only what BrileTia uses.
package com.google.appinventor.components.annotations;

/** Marks a class whose blocks the host shows; external for an extension. */
public @interface SimpleObject {
    boolean external() default false;
}

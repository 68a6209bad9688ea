// Stand-in for App Inventor's runtime (the host program that loads the extension): only what BrileTia uses.
package com.google.appinventor.components.annotations;

/** Marks a block of the component. */
public @interface SimpleFunction {
    String description() default "";
}

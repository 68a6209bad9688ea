// Stand-in for App Inventor's runtime (the host program that loads the extension): only what BrileTia uses.
package com.google.appinventor.components.annotations;

/** Marks a component that the designer offers. */
public @interface DesignerComponent {
    int version();

    String description() default "";

    boolean nonVisible() default false;
}

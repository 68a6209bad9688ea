// Stand-in for App Inventor's runtime (the host program that loads the extension): only what BrileTia uses.
package com.google.appinventor.components.annotations;

/** Marks a property setter that the designer shows, with its editor and default value. */
public @interface DesignerProperty {
    String editorType() default "string";

    String defaultValue() default "";
}

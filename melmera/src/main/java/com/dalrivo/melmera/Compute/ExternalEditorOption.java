/*
 * Application option that holds the path of an external editor executable under the
 * application.editor preference key, edited as a plain string.
 */
package com.dalrivo.melmera.Compute;

import com.dalrivo.melmera.GUI.zrenderer.BasicStringZEditor;

import java.io.File;

public class ExternalEditorOption extends ApplicationOption{
    public static final String PREFERENCE_KEY = "application.editor";

    public ExternalEditorOption(boolean advanced) {
        super(PREFERENCE_KEY, "labOptionsExternalEditor", advanced,BasicStringZEditor.class);
    }

    /**
     * Trims the input before checking it, and an input that is blank after trimming is ignored, so
     * the stored value stays as it was. A non-blank path that does not exist or is a directory
     * throws a RuntimeException with a localized message.
     */
    @Override
    public void setValue(Object value) {
        String t = (String)value;
        t = t.trim();
        if (!"".equals(t)) {
            File exe = new File(t);
            if (!exe.exists() || exe.isDirectory()) {
                throw new RuntimeException(MyApp.getInstance().getLabel("errInvalidExeternalEditor"));
            }
            super.setValue(value);
        }

    }
    
}

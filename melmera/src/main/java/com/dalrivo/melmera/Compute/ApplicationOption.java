/*
 * A named, labelled mode option whose value is kept in the application preferences under its name,
 * together with the editor class used to change it.
 */
package com.dalrivo.melmera.Compute;

import com.dalrivo.melmera.GUI.DataFieldFormat;
import com.dalrivo.melmera.GUI.itMelmeraEditor;

public class ApplicationOption {
    
    protected boolean advanced = false;
    protected String label = "";
    protected String name = "";
    protected Class<? extends itMelmeraEditor> editorClass = null;
    
    public ApplicationOption(String name, String label, boolean advanced){
        this(name, label, advanced, null);
    }
    public ApplicationOption(String name, String label, boolean advanced, Class<? extends itMelmeraEditor> editorClass){
        this.name = name;
        this.advanced = advanced;
        this.label = label;
        // A null editor class falls back to the default editor, so options built through these
        // constructors always have an editor.
        this.editorClass = (editorClass != null) ? editorClass : DataFieldFormat.DefaultZEditor.class;
    }

    public String getName() {
        return name;
    }

    public boolean isAdvanced() {
        return advanced;
    }
    
    public void setValue(Object value){
        // The value is stored as its toString text, so a null value throws NullPointerException.
        MyApp.getInstance().setPreference(name, value.toString());
    }
    
    public Object getValue(){
        // Passes "--" as the fallback argument when reading the preference.
        return MyApp.getInstance().getPreference(name, "--");
    }

    public String getLabel() {
        return label;
    }

    public Class<? extends itMelmeraEditor> getEditorClass() {
        return editorClass;
    }
    
}

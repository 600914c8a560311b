/*
 * Makes a DefaultPlayerBox that follows a given JFileChooser. The play button starts enabled only
 * if a file is already selected, and each later selection change is passed to setFile.
 */
package com.dalrivo.melmera.GUI;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;

import javax.swing.JFileChooser;

/**
 * PlayerBox attached to JFileChooser.
 */
public class FileChooserPlayerBox extends DefaultPlayerBox {
  JFileChooser filechooser;

  public FileChooserPlayerBox(JFileChooser filechooser) {
    super();

    assert filechooser != null;
    
    this.filechooser=filechooser;
    
    //Play only enabled when a file is selected
    btnPlay.setEnabled(this.filechooser.getSelectedFile()!=null);
    
    this.filechooser.addPropertyChangeListener("SelectedFileChangedProperty", new PropertyChangeListener() {
      public void propertyChange(PropertyChangeEvent e) {
        File file=(File)e.getNewValue();
        // A selected directory is passed to setFile as null, the same as having no selection.
        if ((file!=null) && file.isDirectory()) {
          file=null;
        }
        setFile(file);
      }
    }); 
  }
}

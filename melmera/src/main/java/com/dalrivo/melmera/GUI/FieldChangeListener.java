/*
 * Callback interface whose one method receives a PropertyChangeEvent for a changed field.
 */
package com.dalrivo.melmera.GUI;

import java.beans.PropertyChangeEvent;

public interface FieldChangeListener {
  
  
  /** works like PropertyChangeListener */
  public abstract void fieldChange(PropertyChangeEvent evt);

  
}

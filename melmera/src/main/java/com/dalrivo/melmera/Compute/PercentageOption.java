/*
 * Keeps a float option as a preference string, edited with PercentageZEditor; setValue needs a
 * Float, and getValue parses the stored string or the default.
 */
package com.dalrivo.melmera.Compute;

import com.dalrivo.melmera.GUI.zrenderer.PercentageZEditor;

public class PercentageOption 
  extends ApplicationOption
{
  String defValueStr = "0.0f" ;
  
  public PercentageOption(String name, String label, boolean advanced, float defValue)
  {
    super(name, label, advanced, PercentageZEditor.class) ;
    // E.g. 0.5f becomes "0.5f"; Float.valueOf accepts the trailing f suffix when the default is
    // parsed.
    defValueStr = Float.toString(defValue) + "f" ;
  }

  @Override
  public void setValue(Object value)
  {
    Float w = (Float) value ;
    super.setValue(w.toString()) ;
  }

  @Override
  public Object getValue()
  {
    return Float.valueOf(MyApp.getInstance().getPreference(name, defValueStr)) ;
  }
}

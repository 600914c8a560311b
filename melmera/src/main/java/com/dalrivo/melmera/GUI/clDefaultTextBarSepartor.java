package com.dalrivo.melmera.GUI;

import com.dalrivo.swing.ZTextBarSeparator;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JComponent;
import javax.swing.UIManager;

public class clDefaultTextBarSepartor extends ZTextBarSeparator {
    
    public static final float FACTOR = 1.1f;

    /**
     * Creates a separator with label text provided by this component itself
     *
     * @param compo Component
     */
    public clDefaultTextBarSepartor(JComponent compo) {
        super(compo);
        initBackground();
    }

    public clDefaultTextBarSepartor(String text) {
        super(text);
        initBackground();
    }

    /**
     * Add a component after the separator label.
     *
     * @param comp the new component
     * @return always return the new component
     */
    @Override
    public Component add(Component comp) {
        super.add(comp, "After");
        return comp;
    }
    


    private void initBackground() {
        Color basecolor = UIManager.getColor("Button.background");
        // The components are floats from 0 to 1, scaled to 0..255 for RGBtoHSB, which refills the
        // same three-element array.
        float v[] = basecolor.getRGBColorComponents(null);

        v = Color.RGBtoHSB((int) (0xFF * v[0]), (int) (0xFF * v[1]), (int) (0xFF * v[2]), v);
        // Raises brightness by 10%, capped at 1, the top of the HSB range.
        v[2] *= FACTOR;
v[2]=   Math.min(v[2], 1);      
        
        Color.getHSBColor(v[0],v[1],v[2]);
       // Applied twice, brightness grows about 21%: 0.8 becomes 0.88, then 0.968.
       v[2] *= FACTOR;
v[2]=   Math.min(v[2], 1);
        
        Color from = Color.getHSBColor(v[0],v[1],v[2]);
        setBackgroundGradient(from, basecolor);
        
    }
    
}

/*
 * Stand-in written for the Melmera project: MyApp.init refuses to start unless this class
 * loads, and only Windows JDKs ship it. The program installs FlatLaf itself.
 */
package com.sun.java.swing.plaf.windows;

import javax.swing.plaf.metal.MetalLookAndFeel;

/**
 * A plain Metal look and feel under the Windows look and feel's name.
 */
public class WindowsLookAndFeel extends MetalLookAndFeel
{
}

// Stand-in for MPAndroidChart's Legend, not the real library.
package com.github.mikephil.charting.components;

/** The legend of a chart. */
public class Legend extends ComponentBase {
}

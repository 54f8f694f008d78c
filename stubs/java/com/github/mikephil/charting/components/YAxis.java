// Stand-in for MPAndroidChart's YAxis, not the real library.
package com.github.mikephil.charting.components;

/** A vertical axis of a chart (left or right). */
public class YAxis extends AxisBase {
}

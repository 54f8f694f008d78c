// Stand-in for MPAndroidChart's Description, not the real library.
package com.github.mikephil.charting.components;

/** The description label of a chart. */
public class Description extends ComponentBase {
    private String text = "Description Label";

    public String getText() { return text; }

    public void setText(String text) { this.text = text; }
}

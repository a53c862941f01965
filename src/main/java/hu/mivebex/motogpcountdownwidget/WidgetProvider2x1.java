/*
 * Widget provider variant supplying the 2x1 layout and size label.
 */
package hu.mivebex.motogpcountdownwidget;

public class WidgetProvider2x1 extends WidgetProvider {
    protected int ourLayout() { return R.layout.widget_2x1; }
    public String getDefaultSize() { return "2x1"; }
}

/*
 * Widget provider variant supplying the 4x1 layout and size label.
 */
package hu.mivebex.motogpcountdownwidget;

public class WidgetProvider4x1 extends WidgetProvider {
    protected int ourLayout() { return R.layout.widget_4x1; }
    public String getDefaultSize() { return "4x1"; }

}

/*
 * Widget provider variant supplying the 4x2 layout and size label.
 */
package hu.mivebex.motogpcountdownwidget;

public class WidgetProvider4x2 extends WidgetProvider {
    protected int ourLayout() { return R.layout.widget_4x2; }
    public String getDefaultSize() { return "4x2"; }


}

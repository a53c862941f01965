/*
 * Holds one race row's display values; rowColor stays 0 unless the row gets a color.
 */
package hu.mivebex.motogpcountdownwidget;

/**
 * Listaelemek adatait tároló objektum
 */
public class RaceListInformation {
    public int raceIcon;
    public String raceName;
    public String raceDate;
    public String locationName;
    public String circuitName;
    public String raceCounter;
    public int rowColor;

}

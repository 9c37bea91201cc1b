/*
 * Serializable bean for one suggested time span, given as start and end long values, with a
 * sequence number, a list of location lists, one selected location list and a checked flag.
 */
package tm.kono.assistant.model.entry;

import java.io.Serializable;
import java.util.ArrayList;

public class Suggest2ResponseEntry implements Serializable {
    private static final long serialVersionUID = -8539062450248116473L;

    /**
     * Both ends default to -1 until set; no check here keeps startDtm at or below endDtm.
     */
    private long endDtm = -1;
    private long startDtm = -1;
    private int seq = -1;


    /**
     * Both location fields start non-null, but their setters store null as given, so callers must
     * not assume non-null after a set.
     */
    private LocationListEntry selectedLocationList = new LocationListEntry();
    private ArrayList<LocationListEntry> locationListArrayList = new ArrayList<>();

    private boolean isChecked = false;

    public LocationListEntry getSelectedLocationList() {
        return selectedLocationList;
    }

    public void setSelectedLocationList(LocationListEntry locationListEntry) {
            this.selectedLocationList = locationListEntry;
    }

    public boolean isChecked() {
        return isChecked;
    }

    /**
     * Setter is named setIsChecked while the getter is isChecked.
     */
    public void setIsChecked(boolean isChecked) {
        this.isChecked = isChecked;
    }

    public ArrayList<LocationListEntry> getLocationListArrayList() {
        return locationListArrayList;
    }

    public void setLocationListArrayList(ArrayList<LocationListEntry> locationListArrayList) {
            // Stores the caller's list itself, so later changes to that list change this entry.
            this.locationListArrayList = locationListArrayList;
    }

    public long getEndDtm() {
        return endDtm;
    }

    public void setEndDtm(long endDtm) {
        this.endDtm = endDtm;
    }

    public long getStartDtm() {
        return startDtm;
    }

    public void setStartDtm(long startDtm) {
        this.startDtm = startDtm;
    }

    public int getSeq() {
        return seq;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }

}

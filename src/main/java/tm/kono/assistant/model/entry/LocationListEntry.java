package tm.kono.assistant.model.entry;

import java.io.Serializable;

/**
 * One location option of a Suggest2ResponseEntry. type: 1 rated place, 2 my home, 3 my office,
 * 4 home not set, 5 office not set, 8 location to be decided. distance is in metres.
 */
public class LocationListEntry implements Serializable {
    private static final long serialVersionUID = 2871935512683042297L;

    private LocationEntry locationEntry = new LocationEntry();
    private float distance = 0;
    private int seq = 0;
    private int time = 0;
    private int type = 0;
    private boolean isChecked = false;

    public LocationEntry getLocationEntry() {
        return locationEntry;
    }

    public void setLocationEntry(LocationEntry locationEntry) {
        this.locationEntry = locationEntry;
    }

    public float getDistance() {
        return distance;
    }

    public void setDistance(float distance) {
        this.distance = distance;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }

    public void setTime(int time) {
        this.time = time;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public boolean isChecked() {
        return isChecked;
    }

    public void setIsChecked(boolean isChecked) {
        this.isChecked = isChecked;
    }
}

/*
 * Serializable carrier for a place chosen in PlaceSearchActivity. That activity fills every field
 * from a Geocoder Address and returns the entry in an Intent extra. Because the setters turn null
 * into "", reading code can compare fields without null checks. For example, an Address whose
 * getPhone() is null still leaves phoneNumber as "".
 */
package tm.kono.assistant.model.entry;

import java.io.Serializable;

/**
 * A place picked in place search. Strings start as "" and setters store null as ""; a non-empty
 * placeId means a new place was picked. locLat and locLng are kept as strings.
 */
public class PlaceEntry implements Serializable {
    private static final long serialVersionUID = -3164489231553610274L;

    private String placeId = "";
    private String name = "";
    private String address = "";
    private String description = "";
    private String phoneNumber = "";
    /**
     * Strings because PlaceSearchActivity stores String.valueOf of the coordinate: a latitude of
     * 37.5 arrives as "37.5". "" means no coordinate was set.
     */
    private String locLat = "";
    private String locLng = "";

    public String getPlaceId() {
        return placeId;
    }

    public void setPlaceId(String placeId) {
        this.placeId = placeId == null ? "" : placeId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name == null ? "" : name;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address == null ? "" : address;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description == null ? "" : description;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber == null ? "" : phoneNumber;
    }

    public String getLocLat() {
        return locLat;
    }

    public void setLocLat(String locLat) {
        this.locLat = locLat == null ? "" : locLat;
    }

    public String getLocLng() {
        return locLng;
    }

    public void setLocLng(String locLng) {
        this.locLng = locLng == null ? "" : locLng;
    }
}

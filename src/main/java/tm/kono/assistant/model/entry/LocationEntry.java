/*
 * Serializable holder for an event's place, so it travels inside an event put in an Intent extra.
 * Since no string field can hold null, callers such as ConfirmedEventDetailActivity can call
 * isEmpty or equals on any getter result without a check. The numeric fields keep their defaults
 * until set, and those defaults mark them as unset.
 */
package tm.kono.assistant.model.entry;

import java.io.Serializable;

/**
 * The place attached to an event. Strings start as "" and setters store null as "".
 * lat and lon 0 mean no location; rating -2 and price -1 mean unset.
 */
public class LocationEntry implements Serializable {
    /**
     * Kept fixed so that Java serialization still reads instances written before a compatible
     * field change. A changed value makes earlier serialized data unreadable.
     */
    private static final long serialVersionUID = 6204715319837226081L;

    private String name = "";
    private String addr = "";
    private String category = "";
    private String displayPhone = "";
    private String imgUrl = "";
    private String keyId = "";
    private String memo = "";
    private String source = "";
    private String sourceUrl = "";
    private double lat = 0;
    private double lon = 0;
    /**
     * -2 marks unset, so a rating of 0 stays a real value.
     */
    private float rating = -2;
    private int price = -1;
    private int reviewCount = 0;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name == null ? "" : name;
    }

    public String getAddr() {
        return addr;
    }

    public void setAddr(String addr) {
        this.addr = addr == null ? "" : addr;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category == null ? "" : category;
    }

    public String getDisplayPhone() {
        return displayPhone;
    }

    public void setDisplayPhone(String displayPhone) {
        this.displayPhone = displayPhone == null ? "" : displayPhone;
    }

    public String getImgUrl() {
        return imgUrl;
    }

    public void setImgUrl(String imgUrl) {
        this.imgUrl = imgUrl == null ? "" : imgUrl;
    }

    public String getKeyId() {
        return keyId;
    }

    public void setKeyId(String keyId) {
        this.keyId = keyId == null ? "" : keyId;
    }

    public String getMemo() {
        return memo;
    }

    public void setMemo(String memo) {
        this.memo = memo == null ? "" : memo;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source == null ? "" : source;
    }

    public String getSourceUrl() {
        return sourceUrl;
    }

    public void setSourceUrl(String sourceUrl) {
        this.sourceUrl = sourceUrl == null ? "" : sourceUrl;
    }

    public double getLat() {
        return lat;
    }

    /**
     * Stored as given with no range check. Any double is kept, NaN included.
     */
    public void setLat(double lat) {
        this.lat = lat;
    }

    public double getLon() {
        return lon;
    }

    public void setLon(double lon) {
        this.lon = lon;
    }

    public float getRating() {
        return rating;
    }

    public void setRating(float rating) {
        this.rating = rating;
    }

    public int getPrice() {
        return price;
    }

    public void setPrice(int price) {
        // Stored as given. Setting -1 puts the price back in the unset state.
        this.price = price;
    }

    public int getReviewCount() {
        return reviewCount;
    }

    public void setReviewCount(int reviewCount) {
        this.reviewCount = reviewCount;
    }
}

/*
 * Plain holder for one row of the v1 recommendation reply: a slot's start and end plus one place
 * with its rating, price, review count, distance and time. Unlike LocationEntry and PlaceEntry it
 * is not Serializable, so it cannot go into an Intent extra as it is. String setters map null to
 * "", and every number starts at 0.
 */
package tm.kono.assistant.model.entry;

/**
 * One flat v1 recommendation row: a time slot and one place. Start and end are ISO date-time
 * strings; rating is in half-star steps 0..10; sourceType 0 is "Y", 1 is "T".
 */
public class SuggestResponseEntry {
    private String startDateTime = "";
    private String endDateTime = "";
    private String name = "";
    private String address = "";
    private String category = "";
    private String displayPhone = "";
    private String imageUrl = "";
    private String keyId = "";
    private String sourceUrl = "";
    private double locLat = 0;
    private double locLon = 0;
    /**
     * Counted in half stars: 7 is three and a half stars, and 10 is five.
     */
    private int rating = 0;
    private int price = 0;
    private int reviewCount = 0;
    /**
     * An int here, while LocationListEntry keeps distance as a float in metres.
     */
    private int distance = 0;
    private int time = 0;
    private int type = 0;
    /**
     * Only 0 and 1 have a stated meaning. Any other value is stored without a check.
     */
    private int sourceType = 0;
    private boolean checked = false;

    public String getStartDateTime() {
        return startDateTime;
    }

    /**
     * Nothing is parsed here. A malformed date-time string is stored as it is and fails only where
     * it is later parsed.
     */
    public void setStartDateTime(String startDateTime) {
        this.startDateTime = startDateTime == null ? "" : startDateTime;
    }

    public String getEndDateTime() {
        return endDateTime;
    }

    public void setEndDateTime(String endDateTime) {
        this.endDateTime = endDateTime == null ? "" : endDateTime;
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

    public void setCategory(String category) {
        this.category = category == null ? "" : category;
    }

    public void setDisplayPhone(String displayPhone) {
        this.displayPhone = displayPhone == null ? "" : displayPhone;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl == null ? "" : imageUrl;
    }

    public void setKeyId(String keyId) {
        this.keyId = keyId == null ? "" : keyId;
    }

    public void setSourceUrl(String sourceUrl) {
        this.sourceUrl = sourceUrl == null ? "" : sourceUrl;
    }

    public double getLocLat() {
        return locLat;
    }

    public void setLocLat(double locLat) {
        this.locLat = locLat;
    }

    public double getLocLon() {
        return locLon;
    }

    public void setLocLon(double locLon) {
        this.locLon = locLon;
    }

    public int getRating() {
        return rating;
    }

    public void setRating(int rating) {
        this.rating = rating;
    }

    public void setPrice(int price) {
        this.price = price;
    }

    public int getReviewCount() {
        return reviewCount;
    }

    public void setReviewCount(int reviewCount) {
        this.reviewCount = reviewCount;
    }

    public void setDistance(int distance) {
        this.distance = distance;
    }

    public void setTime(int time) {
        this.time = time;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getSourceType() {
        return sourceType;
    }

    public void setSourceType(int sourceType) {
        this.sourceType = sourceType;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }
}

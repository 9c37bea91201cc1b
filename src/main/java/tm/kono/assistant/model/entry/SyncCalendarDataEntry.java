/*
 * Holds one calendar's fields with no behaviour beyond accessors; nothing validates or converts a
 * value, so each getter returns exactly what its setter stored, except that a null string comes
 * back as "".
 */
package tm.kono.assistant.model.entry;

/**
 * A synced Google calendar (server GoogleCalendar/getList, local table calendar). Strings start as
 * "" and setters store null as "".
 */
public class SyncCalendarDataEntry {
    private String id = "";
    private String googleCalendarId = "";
    private String title = "";
    private String desc = "";
    private String timezoneName = "";
    private String bgColor = "";
    private String fgColor = "";
    private String accessRole = "";
    /**
     * Starts at 0 and is stored as given, with no range check.
     */
    private int colorId = 0;
    /**
     * The three flags start false, and each setter stores its argument unchanged.
     */
    private boolean deleted = false;
    private boolean hidden = false;
    private boolean primary = false;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        // Mapping null here lets callers use getId().equals(...) or isEmpty() without a null test,
        // so setId(null) followed by getId() gives "".
        this.id = id == null ? "" : id;
    }

    public String getGoogleCalendarId() {
        return googleCalendarId;
    }

    public void setGoogleCalendarId(String googleCalendarId) {
        this.googleCalendarId = googleCalendarId == null ? "" : googleCalendarId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title == null ? "" : title;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc == null ? "" : desc;
    }

    public String getTimezoneName() {
        return timezoneName;
    }

    public void setTimezoneName(String timezoneName) {
        // Stored as given, with no check that it names a known time zone.
        this.timezoneName = timezoneName == null ? "" : timezoneName;
    }

    public String getBgColor() {
        return bgColor;
    }

    public void setBgColor(String bgColor) {
        this.bgColor = bgColor == null ? "" : bgColor;
    }

    public String getFgColor() {
        return fgColor;
    }

    public void setFgColor(String fgColor) {
        this.fgColor = fgColor == null ? "" : fgColor;
    }

    public String getAccessRole() {
        return accessRole;
    }

    public void setAccessRole(String accessRole) {
        // Kept as free text, with no check against a fixed set of roles.
        this.accessRole = accessRole == null ? "" : accessRole;
    }

    public int getColorId() {
        return colorId;
    }

    public void setColorId(int colorId) {
        this.colorId = colorId;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    public boolean isHidden() {
        return hidden;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    public boolean isPrimary() {
        return primary;
    }

    /**
     * This setter is named setIsPrimary while the getter is isPrimary, so code that sets this flag
     * must use that name.
     */
    public void setIsPrimary(boolean primary) {
        this.primary = primary;
    }
}

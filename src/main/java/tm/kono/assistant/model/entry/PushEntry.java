/*
 * Holds the fields of one pushed message as a serializable bean: sequence number, handler and
 * level codes, alert text, badge count, event, calendar and invitation ids, and a location. The
 * public constants list the handler, action and level strings in use, but nothing in this class
 * checks a stored value against them. Int fields default to -1 and strings to empty. The handler,
 * level, alert and location setters ignore null, so their getters never return null. The calendar
 * and event id setters store whatever they are given.
 */
package tm.kono.assistant.model.entry;

import java.io.Serializable;

public class PushEntry implements Serializable {
    /**
     * Fixed serialVersionUID: changing it makes entries serialized under the old value fail to
     * deserialize with InvalidClassException.
     */
    private static final long serialVersionUID = 4897738003555484814L;

    /**
     * Handler codes follow a category, slash, two-digit-number pattern; Arrival is the one code
     * with no number.
     */
    public static final String HANDLER_INVITATION_01 = "Invitation/01";
    public static final String HANDLER_INVITATION_02 = "Invitation/02";
    public static final String HANDLER_INVITATION_03 = "Invitation/03";
    public static final String HANDLER_INVITATION_04 = "Invitation/04";
    public static final String HANDLER_INVITATION_05 = "Invitation/05";
    public static final String HANDLER_LATE_01 = "Late/01";
    public static final String HANDLER_LATE_02 = "Late/02";
    public static final String HANDLER_ARRIVAL = "Arrival";
    public static final String HANDLER_PENDING_01 = "Pending/01";
    public static final String HANDLER_PENDING_02 = "Pending/02";
    public static final String HANDLER_AFTER_01 = "After/01";
    public static final String HANDLER_AFTER_02 = "After/02";
    public static final String HANDLER_CONFIRMED_01 = "Confirmed/01";
    public static final String HANDLER_CONFIRMED_02 = "Confirmed/02";
    public static final String HANDLER_CONFIRMED_03 = "Confirmed/03";
    public static final String HANDLER_TIME_TO_LEAVE_01 = "Time2leave/01";
    public static final String HANDLER_TIME_TO_LEAVE_02 = "Time2leave/02";
    public static final String HANDLER_TIME_TO_LEAVE_03 = "Time2leave/03";
    public static final String HANDLER_TIME_TO_LEAVE_04 = "Time2leave/04";
    public static final String HANDLER_SYSTEM_01 = "System/01";
    public static final String HANDLER_SYSTEM_02 = "System/02";
    /**
     * Plain ACTION_n strings; nothing in this class stores or reads them.
     */
    public static final String ACTION_0 = "ACTION_0";
    public static final String ACTION_1 = "ACTION_1";
    public static final String ACTION_2 = "ACTION_2";
    public static final String ACTION_3 = "ACTION_3";
    public static final String ACTION_4 = "ACTION_4";
    public static final String ACTION_5 = "ACTION_5";
    public static final String ACTION_6 = "ACTION_6";
    public static final String ACTION_7 = "ACTION_7";
    /**
     * Level names; setLevel accepts any non-null string, not only these four.
     */
    public static final String LEVEL_HIDDEN = "hidden";
    public static final String LEVEL_BADGE = "badge";
    public static final String LEVEL_BANNER = "banner";
    public static final String LEVEL_ALERT = "alert";

    /**
     * -1 is only the default until setSeq runs, so an explicit -1 cannot be told apart from a
     * value that was never set; badge and invitationId work the same way.
     */
    private int seq = -1;
    private boolean replyRequired = false;
    private String handler = "";
    private String level = "";
    private String alert = "";
    private int badge = -1;
    private boolean refreshRequired = false;
    private String eventId = "";
    private String calId = "";
    private int invitationId = -1;

    /**
     * Starts as a fresh LocationEntry, and setLocationEntry skips null, so getLocationEntry never
     * returns null.
     */
    private LocationEntry locationEntry = new LocationEntry();

    public String getCalId() {
        return calId;
    }

    /**
     * Unlike setHandler, this stores null as given, so getCalId can return null afterwards.
     */
    public void setCalId(String calId) {
        this.calId = calId;
    }

    public LocationEntry getLocationEntry() {
        return locationEntry;
    }

    /**
     * The stored reference is the caller's object, so later changes the caller makes to it show
     * through getLocationEntry.
     */
    public void setLocationEntry(LocationEntry entry) {
        if (entry != null) {
            this.locationEntry = entry;
        }
    }

    public int getSeq() {
        return seq;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }

    public boolean isReplyRequired() {
        return replyRequired;
    }

    public void setReplyRequired(boolean replyRequired) {
        this.replyRequired = replyRequired;
    }

    public String getHandler() {
        return handler;
    }

    /**
     * A null argument keeps the previous handler rather than resetting it to empty; to clear it,
     * pass "".
     */
    public void setHandler(String handler) {
        if (handler != null) {
            this.handler = handler;
        }
    }

    public String getLevel() {
        return level;
    }

    public void setLevel(String level) {
        if (level != null) {
            this.level = level;
        }
    }

    public String getAlert() {
        return alert;
    }

    public void setAlert(String alert) {
        if (alert != null) {
            this.alert = alert;
        }
    }

    public int getBadge() {
        return badge;
    }

    public void setBadge(int badge) {
        this.badge = badge;
    }

    public boolean isRefreshRequired() {
        return refreshRequired;
    }

    public void setRefreshRequired(boolean refreshRequired) {
        this.refreshRequired = refreshRequired;
    }

    public String getEventId() {
        return eventId;
    }

    /**
     * No null guard here, so eventId can become null even though it starts as "".
     */
    public void setEventId(String eventId) {
        this.eventId = eventId;
    }

    public int getInvitationId() {
        return invitationId;
    }

    public void setInvitationId(int invitationId) {
        this.invitationId = invitationId;
    }
}

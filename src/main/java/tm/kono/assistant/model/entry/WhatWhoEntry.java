/*
 * Holds one item that is either a "what" or a "who", chosen by type, along with contact and target
 * fields. Identity comes from getEqualValue, which joins a subset of the fields into one
 * "||"-separated key. equals and hashCode both use that key, so they always agree. type,
 * description, names, profileUri, contactDataType and the unknown-what flag are left out of the
 * key.
 */
package tm.kono.assistant.model.entry;

import java.io.Serializable;

public class WhatWhoEntry implements Serializable {
    /**
     * Changing this value breaks deserialization of entries serialized under the old value.
     */
    public static final long serialVersionUID = 7115252267532930818L;
    /**
     * Values for type, which defaults to TYPE_UNKNOWN; setType accepts any int.
     */
    public static final int TYPE_WHAT = 0;
    public static final int TYPE_WHO = 1;
    public static final int TYPE_UNKNOWN = -1;
    public static final int TYPE_UNKNOWN_WHAT = -2;

    private static final String TAG = WhatWhoEntry.class.getName();

    private int type = TYPE_UNKNOWN;
    private String whatCode = "";
    private String whatDescription = "";
    private String whatWord = "";
    private String inviteeName = "";

    private String inviteeFirstName = "";
    private String inviteeLastName = "";

    private String phoneNumber = "";
    private String email = "";
    private String profileUri = "";
    /**
     * -1 until set; nothing in this class reads it.
     */
    private int contactDataType = -1;
    private String unknownMessage = "";
    private boolean isUnknownWhat = false;

    private String toId = "";
    private String toType = "";

    /**
     * Appended after every part, the last one included, so each key ends with "||".
     */
    private final static String DELIMITER = "||";

    public String getToId() {
        return toId;
    }

    public void setToId(String toId) {
        if (toId != null) {
            this.toId = toId;
        }
    }

    public String getToType() {
        return toType;
    }

    public void setToType(String toType) {
        if (toType != null) {
            this.toType = toType;
        }
    }

    public boolean isUnknownWhat() {
        return isUnknownWhat;
    }

    public void setUnknownWhat(boolean unknownWhat) {
        // This flag is separate from type and is not part of the equality key.
        isUnknownWhat = unknownWhat;
    }

    public String getUnknownMessage() {
        return unknownMessage;
    }

    public void setUnknownMessage(String unknownMessage) {
        if (unknownMessage != null) {
            this.unknownMessage = unknownMessage;
        }
    }

    public int getContactDataType() {
        return contactDataType;
    }

    public void setContactDataType(int contactDataType) {
        this.contactDataType = contactDataType;
    }

    public String getProfileUri() {
        return profileUri;
    }

    public void setProfileUri(String profileUri) {
        if (profileUri != null) {
            this.profileUri = profileUri;
        }
    }

    public String getWhatDescription() {
        return whatDescription;
    }

    public void setWhatDescription(String whatDescription) {
        if (whatDescription != null) {
            this.whatDescription = whatDescription;
        }
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getWhatCode() {
        return whatCode;
    }

    public void setWhatCode(String whatCode) {
        if (whatCode != null) {
            this.whatCode = whatCode;
        }
    }

    public String getWhatWord() {
        return whatWord;
    }

    public void setWhatWord(String whatWord) {
        if (whatWord != null) {
            this.whatWord = whatWord;
        }
    }

    public String getInviteeName() {
        return inviteeName;
    }

    public void setInviteeName(String inviteeName) {
        if (inviteeName != null) {
            this.inviteeName = inviteeName;
        }
    }

    public String getInviteeFirstName() {
        return inviteeFirstName;
    }

    public void setInviteeFirstName(String inviteeFirstName) {
        if (inviteeFirstName != null) {
            this.inviteeFirstName = inviteeFirstName;
        }
    }

    public String getInviteeLastName() {
        return inviteeLastName;
    }

    public void setInviteeLastName(String inviteeLastName) {
        if (inviteeLastName != null) {
            this.inviteeLastName = inviteeLastName;
        }
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        if (phoneNumber != null) {
            this.phoneNumber = phoneNumber;
        }
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        if (email != null) {
            this.email = email;
        }
    }

    /**
     * Builds the key fresh on each call from the what code, what word, unknown message, email,
     * phone (only when email is empty), target type and target id. For example, code "W", word
     * "w", empty message and email, phone "5", type "T", id "1" give "W||w||||||5||T||1||".
     */
    public String getEqualValue() {
        StringBuilder builder = new StringBuilder();
        builder.append(getWhatCode()).append(DELIMITER);
        builder.append(getWhatWord()).append(DELIMITER);
        builder.append(getUnknownMessage()).append(DELIMITER);
        builder.append(getEmail()).append(DELIMITER);
        // Email takes precedence: when it is set, two entries that differ only in phone number
        // compare equal.
        if(getEmail().isEmpty()) {
            builder.append(getPhoneNumber()).append(DELIMITER);
        }
        builder.append(getToType()).append(DELIMITER);
        builder.append(getToId()).append(DELIMITER);

        return builder.toString();
    }

    @Override
    public boolean equals(Object otherWhoWhat){
        // Keys are compared, so entries that differ only in fields outside the key, such as type
        // or invitee names, are equal.
        boolean isEquals = false;
        String value = getEqualValue();

        if (otherWhoWhat != null && otherWhoWhat instanceof WhatWhoEntry) {
            isEquals = value.equals(((WhatWhoEntry) otherWhoWhat).getEqualValue());
        }

        return isEquals;
    }

    @Override
    public int hashCode() {
        // Computed from the same key as equals, so equal entries hash alike. Changing a key field
        // after the entry is put in a HashSet or used as a HashMap key leaves it in the wrong
        // bucket.
        return getEqualValue().hashCode();
    }
}

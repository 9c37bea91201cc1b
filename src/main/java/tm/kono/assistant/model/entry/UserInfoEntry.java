/*
 * Holds one user's profile as plain strings plus an array of email strings. Every field starts as
 * an empty string, or an empty array for the emails. Every setter ignores null, so no getter ever
 * returns null and a null argument leaves the previous value in place. Nothing here parses or
 * checks the format of any value. Unlike PushEntry, this class is not Serializable.
 */
package tm.kono.assistant.model.entry;

public class UserInfoEntry {
    private String kid = "";
    private String idp = "";
    private String ktoken = "";
    /**
     * A zero-length array lets callers loop over the emails without a null check before any set.
     */
    private String[] emailList = new String[0];
    private String name = "";
    private String firstName = "";
    private String lastName = "";
    private String photoUrl = "";
    private String phoneNumber = "";
    /**
     * Kept as raw text; no date parsing or format check happens here.
     */
    private String birthDate = "";
    private String gender = "";
    private String org = "";
    private String position = "";
    private String relationshipStatus = "";
    /**
     * Name and GMT form are stored separately with no check that they describe the same zone.
     */
    private String defaultTimeZoneName = "";
    private String defaultTimeZoneGmt = "";
    private String defaultLocale = "";
    private String myHome = "";
    private String myOffice = "";
    private String defaultKonoCalId = "";

    public String getKid() {
        return kid;
    }

    public void setKid(String kid) {
        // Null is skipped rather than stored; pass "" to clear a field. Every setter below follows
        // the same rule.
        if (kid != null) {
            this.kid = kid;
        }
    }

    public String getIdp() {
        return idp;
    }

    public void setIdp(String idp) {
        if (idp != null) {
            this.idp = idp;
        }
    }

    public String getKtoken() {
        return ktoken;
    }

    public void setKtoken(String ktoken) {
        if (ktoken != null) {
            this.ktoken = ktoken;
        }
    }

    public String[] getEmailList() {
        // Returns the stored array itself, so writing into it changes this entry.
        return emailList;
    }

    public void setEmailList(String[] emailList) {
        if (emailList != null) {
            // Keeps the caller's array reference, not a copy, so later writes to that array show
            // up here.
            this.emailList = emailList;
        }
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        if (name != null) {
            this.name = name;
        }
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        if (firstName != null) {
            this.firstName = firstName;
        }
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        if (lastName != null) {
            this.lastName = lastName;
        }
    }

    public String getPhotoUrl() {
        return photoUrl;
    }

    public void setPhotoUrl(String photoUrl) {
        if (photoUrl != null) {
            this.photoUrl = photoUrl;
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

    public String getBirthDate() {
        return birthDate;
    }

    public void setBirthDate(String birthDate) {
        if (birthDate != null) {
            this.birthDate = birthDate;
        }
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        if (gender != null) {
            this.gender = gender;
        }
    }

    public String getOrg() {
        return org;
    }

    public void setOrg(String org) {
        if (org != null) {
            this.org = org;
        }
    }

    public String getPosition() {
        return position;
    }

    public void setPosition(String position) {
        if (position != null) {
            this.position = position;
        }
    }

    public String getRelationshipStatus() {
        return relationshipStatus;
    }

    public void setRelationshipStatus(String relationshipStatus) {
        if (relationshipStatus != null) {
            this.relationshipStatus = relationshipStatus;
        }
    }

    public String getDefaultTimeZoneName() {
        return defaultTimeZoneName;
    }

    public void setDefaultTimeZoneName(String defaultTimeZoneName) {
        if (defaultTimeZoneName != null) {
            this.defaultTimeZoneName = defaultTimeZoneName;
        }
    }

    public String getDefaultTimeZoneGmt() {
        return defaultTimeZoneGmt;
    }

    public void setDefaultTimeZoneGmt(String defaultTimeZoneGmt) {
        if (defaultTimeZoneGmt != null) {
            this.defaultTimeZoneGmt = defaultTimeZoneGmt;
        }
    }

    public String getDefaultLocale() {
        return defaultLocale;
    }

    public void setDefaultLocale(String defaultLocale) {
        if (defaultLocale != null) {
            this.defaultLocale = defaultLocale;
        }
    }

    public String getMyHome() {
        return myHome;
    }

    public void setMyHome(String myHome) {
        if (myHome != null) {
            this.myHome = myHome;
        }
    }

    public String getMyOffice() {
        return myOffice;
    }

    public void setMyOffice(String myOffice) {
        if (myOffice != null) {
            this.myOffice = myOffice;
        }
    }

    public String getDefaultKonoCalId() {
        return defaultKonoCalId;
    }

    public void setDefaultKonoCalId(String defaultKonoCalId) {
        if (defaultKonoCalId != null) {
            this.defaultKonoCalId = defaultKonoCalId;
        }
    }
}

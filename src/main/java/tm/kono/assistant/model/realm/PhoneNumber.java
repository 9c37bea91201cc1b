package tm.kono.assistant.model.realm;

import io.realm.RealmObject;

/**
 * One phone number of a cached Contact. The setter stores null as "", so the getter never returns null.
 */
public class PhoneNumber extends RealmObject {

	private String	phoneNumber		= "";

	public String getPhoneNumber() {
		return this.phoneNumber;
	}

	public void setPhoneNumber( String phoneNumber ) {
		this.phoneNumber = phoneNumber != null ? phoneNumber : "";
	}
}

package tm.kono.assistant.model.realm;

import io.realm.RealmObject;

/**
 * One e-mail address of a cached Contact. The setter stores null as "", so the getter never returns null.
 */
public class EmailAddress extends RealmObject {

	private String	emailAddress	= "";

	public String getEmailAddress() {
		return this.emailAddress;
	}

	public void setEmailAddress( String emailAddress ) {
		this.emailAddress = emailAddress != null ? emailAddress : "";
	}
}

/*
 * Stores one contact as Realm fields: six strings, an int type and two RealmLists that hold its
 * EmailAddress and PhoneNumber children. The class only holds values and applies no rules beyond
 * replacing null.
 */
package tm.kono.assistant.model.realm;

import io.realm.RealmList;
import io.realm.RealmObject;

/**
 * One cached address-book contact, as ContactUpdateService stores it from a ContactEntry. dataType is 0
 * for a Google contact and 1 for a device contact. Setters store null as "" (or an empty list), so the
 * getters never return null.
 */
public class Contact extends RealmObject {

	/**
	 * Has no initializer, so it reads 0, the Google-contact value, until setDataType is called.
	 */
	private int		dataType;
	private String	id			= "";
	private String	updated		= "";
	private String	givenName	= "";
	private String	familyName	= "";
	private String	imageLink	= "";
	private String	name		= "";
	/**
	 * Each list starts empty rather than null, so a new contact can be iterated or appended to at
	 * once.
	 */
	private RealmList<EmailAddress> emailAddressList = new RealmList<EmailAddress>();
	private RealmList<PhoneNumber> phoneNumberList = new RealmList<PhoneNumber>();

	public int getDataType() {
		return this.dataType;
	}

	public void setDataType( int dataType ) {
		this.dataType = dataType;
	}

	public String getId() {
		return this.id;
	}

	public void setId( String id ) {
		this.id = id != null ? id : "";
	}

	public void setUpdated( String updated ) {
		this.updated = updated != null ? updated : "";
	}

	public String getGivenName() {
		return this.givenName;
	}

	public void setGivenName( String givenName ) {
		this.givenName = givenName != null ? givenName : "";
	}

	public String getFamilyName() {
		return this.familyName;
	}

	public void setFamilyName( String familyName ) {
		this.familyName = familyName != null ? familyName : "";
	}

	public String getImageLink() {
		return this.imageLink;
	}

	public void setImageLink( String imageLink ) {
		this.imageLink = imageLink != null ? imageLink : "";
	}

	public String getName() {
		return this.name;
	}

	public void setName( String name ) {
		this.name = name != null ? name : "";
	}

	public RealmList<EmailAddress> getEmailAddressList() {
		// Hands back the list this contact holds, not a copy, so adding an EmailAddress to the
		// result adds it to the contact.
		return this.emailAddressList;
	}

	public void setEmailAddressList( RealmList<EmailAddress> emailAddressList ) {
		// Passing null installs a fresh empty list, so setEmailAddressList(null) drops every
		// address the contact had.
		this.emailAddressList = emailAddressList != null ? emailAddressList : new RealmList<EmailAddress>();
	}

	public RealmList<PhoneNumber> getPhoneNumberList() {
		return this.phoneNumberList;
	}

	public void setPhoneNumberList( RealmList<PhoneNumber> phoneNumberList ) {
		this.phoneNumberList = phoneNumberList != null ? phoneNumberList : new RealmList<PhoneNumber>();
	}
}

/*
 * Tests the contact import that home starts through ContactUpdateService. Contacts keyed by a
 * Google feed URL are stored with data type 0 and device contacts with data type 1, a finish
 * action is broadcast and the service stops itself. DeviceContacts replaces the contacts provider
 * with two SQLite tables and must be registered under ContactsContract.AUTHORITY before the
 * service runs. importContacts and runImport start the service and wait until it has stopped
 * itself, so assertions see finished work. Further cases cover a second import, destroying the
 * stopped service, an expired Google token and a server that answers with HTML.
 */
package tm.kono.assistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;

import io.realm.Realm;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import java.net.InetSocketAddress;

import tm.kono.assistant.model.realm.Contact;
import tm.kono.assistant.service.ContactUpdateService;
import tm.kono.assistant.util.CommonPreferenceManager;

public class ContactUpdateServiceTest extends AppTestSupport {

    /** The device's contacts: the two tables of ContactsContract the import reads, in SQLite. */
    public static class DeviceContacts extends ContentProvider {
        /**
         * create(null) opens an in-memory database, so each provider instance starts empty.
         */
        private final SQLiteDatabase db = SQLiteDatabase.create(null);

        @Override
        public boolean onCreate() {
            // onCreate runs when Robolectric.setupContentProvider installs the provider, so the
            // tables exist before add() is called on the returned instance.
            db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY)");
            // Column names follow the ContactsContract data keys (data1 holds the e-mail address
            // or phone number, data2 and data3 the given and family names), so the framework's
            // projections and selections run unchanged against this table.
            db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY, contact_id INTEGER, mimetype TEXT, data1 TEXT,"
                    + " data2 TEXT, data3 TEXT, display_name TEXT, display_name_source INTEGER, photo_id INTEGER,"
                    + " photo_uri TEXT, photo_thumb_uri TEXT)");
            return true;
        }

        /** Adds a contact with its name, e-mail and phone rows. */
        void add(long id, String given, String family, String email, String phone) {
            db.execSQL("INSERT INTO contacts (_id) VALUES (?)", new Object[]{id});
            // For Dee Choi the display name is "Dee Choi", which the tests later expect from
            // Contact.getName().
            String name = given + " " + family;
            // Each contact gets three data rows that share its contact_id and differ only in
            // mimetype.
            db.execSQL("INSERT INTO data (contact_id, mimetype, data2, data3, display_name) VALUES (?, ?, ?, ?, ?)",
                    new Object[]{id, StructuredName.CONTENT_ITEM_TYPE, given, family, name});
            db.execSQL("INSERT INTO data (contact_id, mimetype, data1, display_name) VALUES (?, ?, ?, ?)",
                    new Object[]{id, Email.CONTENT_ITEM_TYPE, email, name});
            db.execSQL("INSERT INTO data (contact_id, mimetype, data1, display_name) VALUES (?, ?, ?, ?)",
                    new Object[]{id, Phone.CONTENT_ITEM_TYPE, phone, name});
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // The table is the URI's last path segment: Contacts.CONTENT_URI ends in "contacts"
            // and Data.CONTENT_URI in "data". No grouping or having clause is applied.
            return db.query(uri.getLastPathSegment(), projection, selection, args, null, null, sortOrder);
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Writes are unsupported, so any attempt by the import to change device contacts
            // throws.
            throw new UnsupportedOperationException();
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            throw new UnsupportedOperationException();
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            throw new UnsupportedOperationException();
        }
    }

    /** Opens home, runs the contact import it starts and returns home once the import is done. */
    static MainActivity importContacts() {
        // setup() runs the full lifecycle, during which home is expected to start the import
        // service.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent start = shadowOf(main).getNextStartedService();
        // Robolectric does not run started services, so the captured intent is driven by hand with
        // flags 0 and start id 1.
        ContactUpdateService service = Robolectric.buildService(ContactUpdateService.class, start).create().startCommand(0, 1).get();
        // The service calls stopSelf only at the end of its work, so returning before that point
        // would let assertions see a partial import.
        waitFor(() -> shadowOf(service).isStoppedBySelf());
        return main;
    }

    /**
     * Google contacts are keyed by this feed URL, which embeds ANN's address. Device contacts are
     * keyed by their contacts row id as a string, here "7".
     */
    private static final String BO_ID = "http://www.google.com/m8/feeds/contacts/" + ANN + "/base/1";

    private Contact stored(String id) {
        // findFirst gives null when no contact has the id, so the assertions that follow fail on
        // the first getter.
        return Realm.getInstance(app).where(Contact.class).equalTo("id", id).findFirst();
    }

    @Test
    public void googleThenDeviceContactsAreStored() throws Exception {
        signIn(ANN);
        Robolectric.setupContentProvider(DeviceContacts.class, ContactsContract.AUTHORITY)
                .add(7, "Dee", "Choi", "dee@example.com", "+1 555 0107");
        importContacts();

        Contact bo = stored(BO_ID);
        // Data type 0 marks the Google contact and 1 the device contact below.
        assertEquals(0, bo.getDataType());
        assertEquals("Bo", bo.getGivenName());
        assertEquals("bo@example.com", bo.getEmailAddressList().get(0).getEmailAddress());
        assertEquals("+1 555 0102", bo.getPhoneNumberList().get(0).getPhoneNumber());
        Contact dee = stored("7");
        assertEquals(1, dee.getDataType());
        assertEquals("Dee Choi", dee.getName());
        assertEquals("dee@example.com", dee.getEmailAddressList().get(0).getEmailAddress());
        assertEquals("+1 555 0107", dee.getPhoneNumberList().get(0).getPhoneNumber());
        // The import also has to announce its end with this broadcast action.
        assertTrue(shadowOf(app).getBroadcastIntents().stream()
                .anyMatch(i -> "tm.kono.assistant.intent_contact_update_finish".equals(i.getAction())));
    }

    @Test
    public void importingAgainUpdatesTheStoredContacts() throws Exception {
        signIn(ANN);
        Robolectric.setupContentProvider(DeviceContacts.class, ContactsContract.AUTHORITY)
                .add(7, "Dee", "Choi", "dee@example.com", "+1 555 0107");
        importContacts();
        // A second full run over the same sources; the counts below require the stored contacts to
        // be updated in place, one per id.
        importContacts();
        assertEquals(1, Realm.getInstance(app).where(Contact.class).equalTo("id", BO_ID).findAll().size());
        assertEquals(1, Realm.getInstance(app).where(Contact.class).equalTo("id", "7").findAll().size());
    }

    /** Starts the import as home does, with device contact Dee, and waits until the service stops itself. */
    private ServiceController<ContactUpdateService> runImport() {
        Robolectric.setupContentProvider(DeviceContacts.class, ContactsContract.AUTHORITY)
                .add(7, "Dee", "Choi", "dee@example.com", "+1 555 0107");
        // Unlike importContacts, this starts the service directly with a "command" extra naming
        // the service class, without opening home.
        Intent start = new Intent().putExtra("command", ContactUpdateService.class.getName());
        ServiceController<ContactUpdateService> service = Robolectric.buildService(ContactUpdateService.class, start).create().startCommand(0, 1);
        waitFor(() -> shadowOf(service.get()).isStoppedBySelf());
        // Dee's name is the proof that the device half finished even when the Google half failed.
        assertEquals("Dee Choi", stored("7").getName());
        return service;
    }

    @Test
    public void theStoppedServiceIsDestroyedWithoutError() throws Exception {
        signIn(ANN);
        // Destroying a service that has already stopped itself must not throw.
        runImport().destroy();
    }

    @Test
    public void anExpiredGoogleTokenStillImportsTheDeviceContacts() throws Exception {
        signIn(ANN);
        // With an unusable token the Google half fails, yet runImport still requires Dee to be
        // stored and the finish broadcast must still go out.
        new CommonPreferenceManager(app).setGoogleAccessToken("expired");
        runImport();
        assertTrue(shadowOf(app).getBroadcastIntents().stream()
                .anyMatch(i -> "tm.kono.assistant.intent_contact_update_finish".equals(i.getAction())));
    }

    @Test
    public void aGoogleAnswerThatIsNotJsonStillImportsTheDeviceContacts() throws Exception {
        signIn(ANN);
        // Port 0 takes any free port. The handler answers every path with status 200 and an HTML
        // page instead of JSON.
        HttpServer portal = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        portal.createContext("/", x -> {
            byte[] page = "<html>Sign in to the Wi-Fi</html>".getBytes();
            x.sendResponseHeaders(200, page.length);
            x.getResponseBody().write(page);
            x.close();
        });
        portal.start();
        // kono.server is set to this local server's address before the import starts.
        System.setProperty("kono.server", "http://127.0.0.1:" + portal.getAddress().getPort());
        try {
            runImport();
        } finally {
            // stop(0) closes the server without waiting for open exchanges, even when runImport
            // fails.
            portal.stop(0);
        }
    }
}

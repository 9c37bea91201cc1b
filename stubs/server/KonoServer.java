// Stand-in for the app's own backend (POST /v1/<Resource>/<action>) and the few Google endpoints the app calls,
// written for this app's tests and start script: in memory, HTTP on 127.0.0.1, Google data from a JSON seed file.
// Not the real service. Start: java server.KonoServer <port> [seed.json]; in-process: KonoServer.start(port, seed).
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * Answers each request on the HTTP server's thread pool, but runs every handler under a lock on
 * the server object, so the user, token, invitation and event maps and the shared rev counter
 * change one request at a time. Paths under /v1/ go to kona, which lets KID/register and
 * Code/What/get2 through and otherwise needs the X-Kona-KID header with the KTOKEN that register
 * returned. Other paths, except /photo/ images, go to google, which needs a bearer token that
 * register recorded. Every change stamps the touched event or Google item with the next rev, and
 * page sends the rows above the caller's QUERY_TOKEN along with a new token, so the app's list
 * syncs are incremental. A Fail becomes its own status code and any other exception a 400, both
 * with a JSON message.
 */
public class KonoServer {
    static final DateTimeFormatter ISO = DateTimeFormatter.ofPattern("uuuu-MM-dd'T'HH:mm:ssXXX");
    static final DateTimeFormatter BASIC = DateTimeFormatter.ofPattern("uuuuMMdd'T'HHmmssXX");
    static final Pattern REL = Pattern.compile("today([+-]\\d+)?T(\\d\\d:\\d\\d)");

    /** An answer other than 200: status and message (sent as {"message": ...}). */
    static class Fail extends RuntimeException {
        final int code;

        Fail(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    static class User {
        final String kid;
        final int num;
        String ktoken, konoCal;
        JSONObject seed = new JSONObject(), home, office;
        final List<Item> cals = new ArrayList<>(), gevs = new ArrayList<>();
        final List<JSONObject> notes = new ArrayList<>();
        final Set<String> reminded = new HashSet<>();

        User(String kid, int num) {
            this.kid = kid;
            this.num = num;
        }
    }

    /** A Google calendar or Google event, kept in the shape the app reads. */
    static class Item {
        JSONObject o;
        long rev;
        boolean deleted;

        Item(JSONObject o) {
            this.o = o;
        }
    }

    static class Inv {
        int id, type;
        User inviter;
        String message, tz, sent;
        JSONArray invitees = new JSONArray();
        boolean cancelled;
        final List<Ev> evs = new ArrayList<>();
        final Set<String> everInvited = new HashSet<>(), declined = new HashSet<>();
        final Map<String, Set<String>> answers = new HashMap<>();
        final Map<String, String> answerDtm = new HashMap<>();
    }

    /** A Kona event: one candidate time of an invitation; memo and reminder are kept per user. */
    static class Ev {
        int id;
        Inv inv;
        OffsetDateTime start, end;
        boolean allDay, confirm, deleted;
        JSONObject loc;
        String what, whatCode, reg;
        long rev;
        final Map<String, String> memo = new HashMap<>();
        final Map<String, Boolean> reminder = new HashMap<>();
    }

    interface Row {
        long rev();

        boolean live();

        JSONObject json() throws JSONException;
    }

    private final Map<String, User> users = new HashMap<>();
    private final Map<String, User> tokens = new HashMap<>();
    private final Map<Integer, Inv> invs = new HashMap<>();
    private final Map<Integer, Ev> evs = new HashMap<>();
    private final JSONObject whatCodes;
    private long rev;
    private int invSeq, evSeq, noteSeq;
    private HttpServer http;
    private ExecutorService pool;

    public static void main(String[] args) throws Exception {
        KonoServer s = start(Integer.parseInt(args[0]), args.length > 1 ? new File(args[1]) : null);
        System.out.println("KonoServer listening on http://127.0.0.1:" + s.port());
    }

    /** Starts on 127.0.0.1 (port 0 = a free one), seeded from the file (null = no Google accounts). */
    public static KonoServer start(int port, File seed) throws IOException {
        try {
            KonoServer s = new KonoServer(seed);
            s.http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
            s.http.createContext("/", s::handle);
            s.pool = Executors.newCachedThreadPool();
            s.http.setExecutor(s.pool);
            s.http.start();
            return s;
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    KonoServer(File seed) throws IOException, JSONException {
        InputStream in = KonoServer.class.getResourceAsStream("what_codes.json");
        File f = new File(seed == null ? new File(".") : seed.getAbsoluteFile().getParentFile(), "what_codes.json");
        whatCodes = new JSONObject(read(in != null ? in : new FileInputStream(f.exists() ? f : new File("stubs/server/what_codes.json"))));
        if (seed == null)
            return;
        JSONObject accounts = new JSONObject(read(new FileInputStream(seed))).getJSONObject("accounts");
        for (Iterator<String> it = accounts.keys(); it.hasNext(); ) {
            User u = user(it.next());
            u.seed = accounts.getJSONObject(u.kid);
            u.home = loc(u.seed.optJSONObject("home"), "My Home");
            u.office = loc(u.seed.optJSONObject("office"), "My Office");
            JSONArray cals = u.seed.optJSONArray("calendars");
            if (cals == null)
                cals = new JSONArray().put(new JSONObject().put("id", u.kid).put("TITLE", u.kid).put("PRIMARY", true)
                        .put("ACCESS_ROLE", "owner").put("BG_COLOR", "#4285f4").put("FG_COLOR", "#ffffff"));
            for (int i = 0; i < cals.length(); i++)
                touch(add(u.cals, copy(cals.getJSONObject(i))));
            JSONArray es = u.seed.optJSONArray("events");
            for (int i = 0; es != null && i < es.length(); i++) {
                JSONObject o = copy(es.getJSONObject(i));
                if (!o.has("CAL_ID"))
                    o.put("CAL_ID", u.kid);
                // All-day events are sent at UTC midnight of their date, as the app reads them.
                for (String k : new String[]{"START_DTM", "END_DTM", "ORIGINAL_START_DTM"})
                    if (o.has(k))
                        o.put(k, fmt(o.optBoolean("ALL_DAY") ? time(o.getString(k)).withOffsetSameLocal(ZoneOffset.UTC) : time(o.getString(k))));
                if (o.has("LOCATION"))
                    o.put("LOCATION", loc(o.getJSONObject("LOCATION"), null));
                touch(add(u.gevs, o));
            }
        }
    }

    // ---- HTTP ----

    private void handle(HttpExchange x) throws IOException {
        int code = 200;
        byte[] out;
        String type = "application/json; charset=utf-8";
        try {
            String path = x.getRequestURI().getPath();
            Object r;
            synchronized (this) {
                r = path.startsWith("/v1/") ? kona(path.substring(4), x) : google(path, x);
            }
            if (r instanceof byte[]) {
                out = (byte[]) r;
                type = "image/png";
            } else {
                out = r.toString().getBytes(StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            code = e instanceof Fail ? ((Fail) e).code : 400;
            out = ("{\"message\":" + JSONObject.quote(String.valueOf(e.getMessage())) + "}").getBytes(StandardCharsets.UTF_8);
        }
        x.getResponseHeaders().set("Content-Type", type);
        x.sendResponseHeaders(code, out.length);
        x.getResponseBody().write(out);
        x.close();
    }

    private Object kona(String action, HttpExchange x) throws Exception {
        String body = read(x.getRequestBody()).trim();
        JSONObject q = body.isEmpty() ? new JSONObject() : new JSONObject(body);
        if (action.equals("KID/register"))
            return register(q);
        if (action.equals("Code/What/get2"))
            return whatCodes(q);
        String kid = x.getRequestHeaders().getFirst("X-Kona-KID");
        User u = kid == null ? null : users.get(kid.toLowerCase());
        if (u == null || u.ktoken == null || !u.ktoken.equals(x.getRequestHeaders().getFirst("X-Kona-KTOKEN")))
            throw new Fail(401, "unknown X-Kona-KID or wrong X-Kona-KTOKEN");
        switch (action) {
            case "KID/Profile/get": return profile(q, u);
            case "KID/Profile/Location/setFromAddress": return setLocation(q, u);
            case "Event/getList": return page(q, "EVENTS", konaRows(u));
            case "Event/rangeQuery": return rangeQuery(q, u);
            case "Event/set": return setEvent(q, u);
            case "Event/delete": return deleteEvent(q, u);
            case "Invitation/create": return createInvitation(q, u);
            case "Invitation/query": return queryInvitation(q, u);
            case "Invitation/confirm": return confirm(q, u);
            case "Invitation/cancel": return cancel(q, u);
            case "Invitation/answer": return answer(q, u);
            case "Invitation/denyAll": return denyAll(q, u);
            case "Invitation/replyOnMyWay": return reply(q, u, "Time2leave/04", "%s is on the way to %s");
            case "Invitation/replyLateMessage":
                return reply(q, u, "Late/02", "%s will be " + q.optInt("MINUTES") + " minutes late for %s");
            case "Notification/getRecent": return recent(u);
            case "Notification/setReadAll":
                for (JSONObject n : u.notes)
                    n.put("READ_FLAG", true);
                return ok();
            case "Recommender/suggest2": return suggest(q, u);
            case "GoogleCalendar/initializeKonoCalendarAndRegisterSync":
            case "GoogleCalendar/initializeKonoCalendar": return konoCalendar(u);
            case "GoogleCalendar/registerSync":
            case "GoogleCalendar/debugForceSync": return ok();
            case "GoogleCalendar/getList": return page(q, "CALENDARS", itemRows(u.cals, null));
            case "GoogleCalendar/Event/getList":
                return page(q, "EVENTS", itemRows(u.gevs, q.has("FILTER_AFTER") ? time(q.getString("FILTER_AFTER")) : null));
            case "GoogleCalendar/Event/set": return setGoogleEvent(q, u);
            case "GoogleCalendar/Event/delete":
                Item it = gev(u, q.getString("id"), q.optString("CAL_ID"));
                it.deleted = true;
                touch(it);
                return ok();
        }
        throw new Fail(404, "no such call: " + action);
    }

    private Object google(String path, HttpExchange x) throws Exception {
        if (path.startsWith("/photo/"))
            return photo(path);
        String auth = x.getRequestHeaders().getFirst("Authorization");
        // Any OAUTH_TKN or AUTH_CODE that KID/register stored is accepted as a bearer token and
        // maps to that user, with no expiry or scope check, whereas Google's APIs accept only
        // access tokens issued by Google's OAuth server.
        User u = auth == null ? null : tokens.get(auth.replaceFirst("^Bearer ", ""));
        if (u == null)
            throw new Fail(401, "unknown access token");
        // Query parameters such as max-results and start-index are ignored: every seeded contact
        // comes back in one feed with no paging links, unlike the Contacts API, which pages the
        // feed by those parameters.
        if (path.equals("/m8/feeds/contacts/default/full"))
            return contacts(u);
        if (path.equals("/plus/v1/people/me"))
            return me(u);
        // The reply holds the app's own event shape under EVENTS, with every match in one
        // response, whereas Calendar API v3 returns items in its own event format and pages them
        // with nextPageToken. Only timeMin and timeMax are honoured; recurring events come back as
        // single rows whatever the range, with no singleEvents expansion, and deleted events are
        // left out.
        Matcher m = Pattern.compile("/calendar/v3/calendars/([^/]+)/events").matcher(x.getRequestURI().getRawPath());
        if (m.matches()) {
            String cal = URLDecoder.decode(m.group(1), StandardCharsets.UTF_8);
            Map<String, String> p = new HashMap<>();
            for (String kv : String.valueOf(x.getRequestURI().getRawQuery()).split("&"))
                if (kv.contains("="))
                    p.put(kv.substring(0, kv.indexOf('=')), URLDecoder.decode(kv.substring(kv.indexOf('=') + 1), StandardCharsets.UTF_8));
            JSONArray a = new JSONArray();
            for (Item it : u.gevs) {
                JSONObject o = it.o;
                if (!it.deleted && cal.equals(o.optString("CAL_ID")) && (o.has("RECURRENCE") || !o.has("START_DTM")
                        || ((!p.containsKey("timeMax") || time(o.getString("START_DTM")).isBefore(time(p.get("timeMax"))))
                        && (!p.containsKey("timeMin") || time(o.getString("END_DTM")).isAfter(time(p.get("timeMin")))))))
                    a.put(gevJson(it));
            }
            return new JSONObject().put("EVENTS", a);
        }
        throw new Fail(404, "no such path: " + path);
    }

    // ---- KID and Code ----

    private JSONObject register(JSONObject q) throws JSONException {
        User u = user(q.getString("KID"));
        if (u.ktoken == null)
            u.ktoken = UUID.randomUUID().toString();
        for (String k : new String[]{"OAUTH_TKN", "AUTH_CODE"})
            if (!q.optString(k).isEmpty())
                tokens.put(q.getString(k), u);
        return new JSONObject().put("KTOKEN", u.ktoken).put("REISSUE", "N");
    }

    private JSONObject profile(JSONObject q, User u) throws JSONException {
        String name = name(u), first = u.seed.optString("first_name", name.split(" ")[0]);
        JSONObject p = new JSONObject().put("NAME", name).put("FIRST_NM", first).put("LAST_NM", u.seed.optString("last_name"))
                .put("EMAIL", u.kid).put("PHOTO_URL", u.seed.optString("photo_url", "https://photos.example/photo/" + u.kid + ".png"))
                .put("MY_HOME", u.home).put("MY_OFFICE", u.office).put("DEF_KONO_CAL_ID", u.konoCal);
        JSONObject r = new JSONObject();
        JSONArray fields = q.optJSONArray("FIELDS");
        if (fields == null) // the whole profile, in the Google-profile keys AccountDetailActivity's parser reads
            return me(u);
        for (int i = 0; i < fields.length(); i++)
            r.put(fields.getString(i), p.opt(fields.getString(i)) == null ? JSONObject.NULL : p.opt(fields.getString(i)));
        return r;
    }

    private JSONObject setLocation(JSONObject q, User u) throws JSONException {
        String type = q.optString("TYPE"), addr = q.getString("ADDR");
        JSONObject l = loc(new JSONObject().put("ADDR", addr),
                type.equals("MY_HOME") ? "My Home" : type.equals("MY_OFFICE") ? "My Office" : addr);
        if (type.equals("MY_HOME"))
            u.home = l;
        if (type.equals("MY_OFFICE"))
            u.office = l;
        return new JSONObject().put("LOCATION", l);
    }

    private JSONObject whatCodes(JSONObject q) throws JSONException {
        int version = whatCodes.getInt("VERSION");
        if (q.optInt("VERSION") == version)
            return new JSONObject().put("result", 304);
        JSONArray data = new JSONArray(), codes = whatCodes.getJSONArray("CODES");
        for (int i = 0; i < codes.length(); i++) {
            JSONObject c = codes.getJSONObject(i), words = c.getJSONObject("WORDS");
            data.put(new JSONObject().put("WHAT_CODE", c.getInt("WHAT_CODE")).put("KIND", c.getString("KIND"))
                    .put("DURATION", c.getString("DURATION")).put("TIME_PREFERENCE", c.getString("TIME_PREFERENCE"))
                    .put("WORDS", words.has(q.optString("LANG")) ? words.getJSONArray(q.optString("LANG")) : words.getJSONArray("en")));
        }
        return new JSONObject().put("VERSION", version).put("DATA", data);
    }

    // ---- Kona events and invitations ----

    private boolean visible(Ev e, User u) {
        Inv v = e.inv;
        return !e.deleted && !v.cancelled && (v.inviter == u || (kids(v).contains(u.kid.toLowerCase()) && !v.declined.contains(u.kid.toLowerCase())));
    }

    private List<Row> konaRows(User u) {
        List<Row> rows = new ArrayList<>();
        for (Ev e : evs.values())
            if (e.inv.inviter == u || e.inv.everInvited.contains(u.kid.toLowerCase()))
                rows.add(new Row() {
                    public long rev() { return e.rev; }
                    public boolean live() { return visible(e, u); }
                    public JSONObject json() throws JSONException { return evJson(e, u); }
                });
        return rows;
    }

    private JSONObject evJson(Ev e, User u) throws JSONException {
        JSONObject o = new JSONObject().put("id", e.id).put("invitation_id", e.inv.id);
        if (!visible(e, u))
            return o.put("DELETED", true);
        Inv v = e.inv;
        String k = u.kid.toLowerCase();
        o.put("START_DTM", fmt(e.start)).put("END_DTM", fmt(e.end)).put("ALL_DAY", e.allDay).put("WHAT", e.what)
                .put("WHAT_CODE", e.whatCode).put("TZ_NAME", v.tz).put("MEMO", e.memo.getOrDefault(k, ""))
                .put("REMINDER_FLAG", e.reminder.getOrDefault(k, true)).put("CONFIRM_FLAG", e.confirm)
                .put("INVITEE_FLAG", v.inviter != u).put("REG_DTM", e.reg).put("LOCATION", e.loc)
                .put("INVITER_EMAIL", v.inviter.kid).put("INVITER_NAME", name(v.inviter));
        JSONArray inv = new JSONArray();
        for (int i = 0; i < v.invitees.length(); i++) {
            JSONObject t = copy(v.invitees.getJSONObject(i));
            String tk = t.optString("TO_ID").toLowerCase();
            Set<String> a = v.answers.get(tk);
            inv.put(t.put("SEND_DTM", v.sent).put("ANSWER", v.declined.contains(tk) ? "N"
                    : a == null ? "" : a.contains(String.valueOf(e.id)) ? "Y" : "N").put("ANSWER_DTM", v.answerDtm.get(tk)));
        }
        o.put("INVITEES", inv);
        if (v.inviter != u && v.answers.containsKey(k))
            o.put("ANSWER", v.answers.get(k).contains(String.valueOf(e.id)) ? "Y" : "N").put("ANSWER_DTM", v.answerDtm.get(k));
        return o;
    }

    /** E-mail invitees (lower case); those are KIDs, registered or not yet. */
    private static Set<String> kids(Inv v) {
        Set<String> s = new LinkedHashSet<>();
        for (int i = 0; i < v.invitees.length(); i++) {
            JSONObject t = v.invitees.optJSONObject(i);
            if (t != null && !t.optString("TO_TYPE").equals("P") && !t.optString("TO_ID").isEmpty())
                s.add(t.optString("TO_ID").toLowerCase());
        }
        return s;
    }

    /** Everyone in the invitation who has not declined: inviter first. */
    private List<String> participants(Inv v) {
        List<String> p = new ArrayList<>();
        p.add(v.inviter.kid.toLowerCase());
        for (String k : kids(v))
            if (!v.declined.contains(k) && !p.contains(k))
                p.add(k);
        return p;
    }

    private Ev ev(String id) {
        Ev e = evs.get(Integer.parseInt(id));
        if (e == null)
            throw new Fail(404, "no event " + id);
        return e;
    }

    private Inv inv(int id, User u, boolean inviter) {
        Inv v = invs.get(id);
        if (v == null || (inviter ? v.inviter != u : !kids(v).contains(u.kid.toLowerCase())))
            throw new Fail(v == null ? 404 : 403, "no such invitation of yours: " + id);
        return v;
    }

    private JSONObject rangeQuery(JSONObject q, User u) throws JSONException {
        OffsetDateTime from = time(q.getString("FROM")), to = time(q.getString("TO"));
        JSONArray a = new JSONArray();
        for (Ev e : evs.values())
            if (visible(e, u) && e.start.isBefore(to) && e.end.isAfter(from))
                a.put(evJson(e, u));
        return new JSONObject().put("EVENTS", a);
    }

    private JSONObject createInvitation(JSONObject q, User u) throws JSONException {
        Inv v = new Inv();
        v.id = ++invSeq;
        v.inviter = u;
        v.type = q.optInt("TYPE");
        v.message = q.optString("MESSAGE");
        v.tz = q.optString("TZ_NAME", null);
        v.sent = fmt(OffsetDateTime.now());
        if (q.optJSONArray("INVITEES") != null)
            v.invitees = q.getJSONArray("INVITEES");
        v.everInvited.addAll(kids(v));
        JSONArray es = q.getJSONArray("EVENTS"), ids = new JSONArray();
        if (es.length() == 0)
            throw new Fail(400, "no EVENTS");
        for (int i = 0; i < es.length(); i++) {
            JSONObject o = es.getJSONObject(i);
            Ev e = new Ev();
            e.id = ++evSeq;
            e.inv = v;
            e.start = time(o.getString("START_DTM"));
            e.end = time(o.getString("END_DTM"));
            e.allDay = o.optBoolean("ALL_DAY");
            e.loc = loc(o.optJSONObject("LOCATION"), null);
            e.what = q.optString("WHAT");
            e.whatCode = q.optString("WHAT_CODE");
            e.confirm = v.type != 2;
            e.reg = v.sent;
            e.memo.put(u.kid.toLowerCase(), q.optString("MEMO"));
            v.evs.add(e);
            evs.put(e.id, e);
            touch(e);
            ids.put(e.id);
        }
        invs.put(v.id, v);
        for (String k : kids(v))
            note(k, v.type == 2 ? "Invitation/01" : "Invitation/02", v, v.evs.get(0), v.type == 2
                    ? name(u) + " invited you to " + v.evs.get(0).what + (v.message.isEmpty() ? "" : ": " + v.message)
                    : name(u) + " added you to " + v.evs.get(0).what);
        return new JSONObject().put("result", 200).put("INVITATION_ID", v.id).put("EVENT_IDS", ids);
    }

    private JSONObject queryInvitation(JSONObject q, User u) throws JSONException {
        Inv v = invs.get(q.getInt("INVITATION_ID"));
        JSONObject r = new JSONObject();
        JSONArray a = new JSONArray();
        for (int i = 0; v != null && i < v.evs.size(); i++)
            if (visible(v.evs.get(i), u))
                a.put(evJson(v.evs.get(i), u));
        if (v != null)
            r.put("INVITATION_ID", v.id).put("TYPE", v.type).put("MESSAGE", v.message)
                    .put("INVITER_NAME", name(v.inviter)).put("INVITER_EMAIL", v.inviter.kid);
        return r.put("EVENTS", a);
    }

    private JSONObject confirm(JSONObject q, User u) throws JSONException {
        Ev e = ev(q.getString("ID"));
        Inv v = inv(e.inv.id, u, true);
        if (!visible(e, u))
            throw new Fail(404, "event gone: " + e.id);
        e.confirm = true;
        for (Ev o : v.evs) {
            o.deleted |= o != e;
            touch(o);
        }
        for (String k : participants(v))
            if (!k.equals(u.kid.toLowerCase())) {
                boolean yes = v.answers.containsKey(k) && v.answers.get(k).contains(String.valueOf(e.id));
                note(k, yes ? "Confirmed/01" : "Confirmed/02", v, e, name(u) + " confirmed " + e.what + " at " + e.start.toLocalDateTime());
            }
        return ok();
    }

    private JSONObject cancel(JSONObject q, User u) throws JSONException {
        Inv v = inv(q.getInt("INVITATION_ID"), u, true);
        List<String> told = participants(v);
        boolean confirmed = v.evs.stream().anyMatch(e -> e.confirm && !e.deleted);
        v.cancelled = true;
        for (Ev e : v.evs)
            touch(e);
        for (String k : told)
            if (!k.equals(u.kid.toLowerCase()))
                note(k, confirmed ? "Confirmed/03" : "Invitation/04", v, null, name(u) + " cancelled " + v.evs.get(0).what);
        return ok();
    }

    private JSONObject answer(JSONObject q, User u) throws JSONException {
        Inv v = inv(q.getInt("INVITATION_ID"), u, false);
        Set<String> yes = new HashSet<>();
        JSONArray ids = q.optJSONArray("EVENT_IDS");
        for (int i = 0; ids != null && i < ids.length(); i++)
            yes.add(String.valueOf(ev(ids.getString(i)).id));
        String k = u.kid.toLowerCase();
        v.answers.put(k, yes);
        v.answerDtm.put(k, fmt(OffsetDateTime.now()));
        for (Ev e : v.evs)
            touch(e);
        Ev first = v.evs.stream().filter(e -> !e.deleted).findFirst().orElse(v.evs.get(0));
        note(v.inviter.kid, yes.isEmpty() ? "Invitation/05" : "Invitation/03", v, first, yes.isEmpty()
                ? name(u) + " declined " + first.what : name(u) + " answered " + first.what + ": " + yes.size() + " time(s) fit");
        return ok();
    }

    private JSONObject denyAll(JSONObject q, User u) throws JSONException {
        Inv v = inv(q.getInt("INVITATION_ID"), u, false);
        decline(v, u);
        return ok();
    }

    private void decline(Inv v, User u) throws JSONException {
        v.declined.add(u.kid.toLowerCase());
        for (Ev e : v.evs)
            touch(e);
        note(v.inviter.kid, "Invitation/05", v, null, name(u) + " declined " + v.evs.get(0).what);
    }

    private JSONObject reply(JSONObject q, User u, String handler, String text) throws JSONException {
        Ev e = ev(q.getString("EVENT_ID"));
        if (!visible(e, u))
            throw new Fail(404, "event gone: " + e.id);
        for (String k : participants(e.inv))
            if (!k.equals(u.kid.toLowerCase()))
                note(k, handler, e.inv, e, String.format(text, name(u), e.what));
        return ok();
    }

    private JSONObject setEvent(JSONObject q, User u) throws JSONException {
        Ev e = ev(q.getString("ID"));
        Inv v = e.inv;
        String k = u.kid.toLowerCase();
        if (!visible(e, u))
            throw new Fail(404, "event gone: " + e.id);
        if (q.has("MEMO"))
            e.memo.put(k, q.getString("MEMO"));
        if (q.has("REMINDER_FLAG"))
            e.reminder.put(k, q.getBoolean("REMINDER_FLAG"));
        if (v.inviter == u) {
            if (q.has("START_DTM"))
                e.start = time(q.getString("START_DTM"));
            if (q.has("END_DTM"))
                e.end = time(q.getString("END_DTM"));
            e.allDay = q.optBoolean("ALL_DAY", e.allDay);
            e.what = q.optString("WHAT", e.what);
            e.whatCode = q.optString("WHAT_CODE", e.whatCode);
            if (q.has("LOCATION"))
                e.loc = loc(q.getJSONObject("LOCATION"), null);
            if (q.has("INVITEES")) {
                Set<String> before = kids(v);
                v.invitees = q.getJSONArray("INVITEES");
                v.everInvited.addAll(kids(v));
                for (String t : kids(v))
                    if (!before.contains(t))
                        note(t, e.confirm ? "Invitation/02" : "Invitation/01", v, e, name(u) + " added you to " + e.what);
            }
            for (Ev o : v.evs)
                touch(o);
        }
        touch(e);
        return ok();
    }

    private JSONObject deleteEvent(JSONObject q, User u) throws JSONException {
        Ev e = ev(q.getString("ID"));
        Inv v = e.inv;
        if (!visible(e, u))
            throw new Fail(404, "event gone: " + e.id);
        if (v.inviter != u) {
            decline(v, u);
            return ok();
        }
        List<String> told = participants(v);
        e.deleted = true;
        touch(e);
        v.cancelled = v.evs.stream().allMatch(o -> o.deleted);
        for (String k : told)
            if (!k.equals(u.kid.toLowerCase()))
                note(k, e.confirm ? "Confirmed/03" : "Invitation/04", v, null, name(u) + " cancelled " + e.what);
        return ok();
    }

    // ---- Notifications ----

    private void note(String kid, String handler, Inv v, Ev e, String message) throws JSONException {
        User t = user(kid);
        JSONObject n = new JSONObject().put("SEQ", ++noteSeq).put("user_id", t.num).put("LEVEL", "INFO").put("HANDLER", handler)
                .put("MESSAGE", message).put("REG_DTM", fmt(OffsetDateTime.now())).put("READ_FLAG", false).put("CAL_ID", "");
        if (v != null)
            n.put("INVITATION_ID", v.id);
        if (e != null)
            n.put("EVENT_ID", String.valueOf(e.id)).put("ARGUMENT", new JSONObject().put("location", e.loc));
        t.notes.add(n);
    }

    private JSONObject recent(User u) throws JSONException {
        long now = ms(OffsetDateTime.now());
        for (Ev e : evs.values()) {
            if (!visible(e, u) || !e.confirm || e.allDay || !e.reminder.getOrDefault(u.kid.toLowerCase(), true))
                continue;
            long s = ms(e.start);
            if (now >= s - 3600_000 && now < s && u.reminded.add("T" + e.id))
                note(u.kid, "Time2leave/02", e.inv, e, "Time to leave for " + e.what);
            if (now >= s && now < ms(e.end) && u.reminded.add("L" + e.id))
                note(u.kid, "Late/01", e.inv, e, e.what + " has started. Running late?");
        }
        JSONArray a = new JSONArray();
        for (int i = u.notes.size() - 1; i >= 0 && a.length() < 100; i--)
            a.put(u.notes.get(i));
        return new JSONObject().put("NOTIFICATIONS", a);
    }

    // ---- Recommender ----

    private JSONObject suggest(JSONObject q, User u) throws JSONException {
        OffsetDateTime cur = time(q.getString("CUR_TIME"));
        JSONObject w = what(q.optInt("WHAT_CODE", -1), q.optJSONArray("UNKNOWN"));
        int dur = w == null ? 60 : Integer.parseInt(w.getString("DURATION"));
        String[] pref = (w == null ? "9-21" : w.getString("TIME_PREFERENCE")).split("-");
        String kind = w == null ? "OUT" : w.getString("KIND");
        List<long[]> busy = new ArrayList<>();
        JSONArray es = q.optJSONArray("EVENTS");
        for (int i = 0; es != null && i < es.length(); i++) {
            JSONObject o = es.getJSONObject(i);
            if (!o.optBoolean("ALLDAY"))
                busy.add(new long[]{ms(time(o.getString("START"))), ms(time(o.getString("END")))});
        }
        JSONArray who = q.optJSONArray("INVITEES");
        for (int i = 0; who != null && i < who.length(); i++) {
            User t = users.get(who.getJSONObject(i).optString("TO_ID").toLowerCase());
            if (t == null)
                continue;
            for (Ev e : evs.values())
                if (visible(e, t) && e.confirm && !e.allDay)
                    busy.add(new long[]{ms(e.start), ms(e.end)});
            for (Item it : t.gevs)
                if (!it.deleted && !it.o.optBoolean("ALL_DAY") && it.o.has("START_DTM") && it.o.has("END_DTM"))
                    busy.add(new long[]{ms(time(it.o.getString("START_DTM"))), ms(time(it.o.getString("END_DTM")))});
        }
        OffsetDateTime from = cur.truncatedTo(ChronoUnit.MINUTES).plusMinutes(30 - cur.getMinute() % 30);
        JSONArray res = new JSONArray();
        for (int d = 0; d < 14 && res.length() < 5; d++) {
            OffsetDateTime day = cur.toLocalDate().plusDays(d).atStartOfDay().atOffset(cur.getOffset());
            OffsetDateTime t = day.plusHours(Integer.parseInt(pref[0].trim())), end = day.plusHours(Integer.parseInt(pref[1].trim()));
            if (t.isBefore(from))
                t = from;
            for (; !t.plusMinutes(dur).isAfter(end); t = t.plusMinutes(30)) {
                long s = ms(t), f = s + dur * 60_000L;
                if (busy.stream().noneMatch(b -> b[0] < f && b[1] > s)) {
                    res.put(new JSONObject().put("START_DTM", fmt(t)).put("END_DTM", fmt(t.plusMinutes(dur)))
                            .put("SEQ", res.length() + 1).put("LOCATION_LIST", places(kind, u, q)));
                    break;
                }
            }
        }
        return new JSONObject().put("RESULT", res);
    }

    /** The asked code, else the code one of the typed words belongs to (any language), else null. */
    private JSONObject what(int code, JSONArray unknown) throws JSONException {
        JSONArray codes = whatCodes.getJSONArray("CODES");
        for (int i = 0; i < codes.length(); i++) {
            JSONObject c = codes.getJSONObject(i);
            if (c.getInt("WHAT_CODE") == code)
                return c;
            for (Iterator<String> it = c.getJSONObject("WORDS").keys(); it.hasNext(); ) {
                JSONArray ws = c.getJSONObject("WORDS").getJSONArray(it.next());
                for (int j = 0; j < ws.length(); j++)
                    for (int k = 0; code == -1 && unknown != null && k < unknown.length(); k++)
                        if (unknown.getString(k).toLowerCase().contains(ws.getJSONObject(j).getString("WORD").toLowerCase()))
                            return c;
            }
        }
        return null;
    }

    /** LOCATION_LIST of a slot: 2/3 home/office (4/5 while unset), 1 the place asked from, 8 to be decided. */
    private JSONArray places(String kind, User u, JSONObject q) throws JSONException {
        JSONArray l = new JSONArray();
        double lat = q.optDouble("CUR_LAT", 0), lon = q.optDouble("CUR_LON", 0);
        if (kind.equals("HOME"))
            place(l, u.home != null ? 2 : 4, u.home != null ? u.home : loc(new JSONObject().put("ADDR", ""), "My Home"), lat, lon);
        if (kind.equals("OFFICE"))
            place(l, u.office != null ? 3 : 5, u.office != null ? u.office : loc(new JSONObject().put("ADDR", ""), "My Office"), lat, lon);
        if (kind.equals("OUT") && (lat != 0 || lon != 0))
            place(l, 1, new JSONObject().put("NAME", "Current location").put("ADDR", "").put("LAT", lat).put("LON", lon)
                    .put("RATING", 0).put("PRICE", 0).put("REVIEW_COUNT", 0).put("CATEGORY", ""), lat, lon);
        if (!kind.equals("HOME") && u.home != null)
            place(l, 2, u.home, lat, lon);
        if (!kind.equals("OFFICE") && u.office != null)
            place(l, 3, u.office, lat, lon);
        return place(l, 8, loc(new JSONObject().put("ADDR", ""), "TBD"), lat, lon);
    }

    private static JSONArray place(JSONArray l, int type, JSONObject loc, double lat, double lon) throws JSONException {
        double la = loc.optDouble("LAT", 0), lo = loc.optDouble("LON", 0), m = 0;
        if ((lat != 0 || lon != 0) && (la != 0 || lo != 0)) {
            double dl = Math.toRadians(la - lat), dn = Math.toRadians(lo - lon);
            double h = Math.pow(Math.sin(dl / 2), 2) + Math.cos(Math.toRadians(lat)) * Math.cos(Math.toRadians(la)) * Math.pow(Math.sin(dn / 2), 2);
            m = Math.round(2 * 6371000 * Math.asin(Math.sqrt(h)));
        }
        return l.put(new JSONObject().put("TYPE", type).put("SEQ", l.length() + 1).put("LOCATION", loc)
                .put("DISTANCE", m).put("TIME", (int) Math.ceil(m / 500)));  // minutes at 30 km/h
    }

    // ---- Google calendars, events, contacts, profile ----

    private JSONObject konoCalendar(User u) throws JSONException {
        if (u.konoCal == null) {
            u.konoCal = "kono." + u.num + "@group.calendar.example";
            touch(add(u.cals, new JSONObject().put("id", u.konoCal).put("TITLE", "KONO").put("ACCESS_ROLE", "owner")
                    .put("TZ_NAME", ZoneId.systemDefault().getId()).put("BG_COLOR", "#00d289").put("FG_COLOR", "#ffffff")
                    .put("COLOR_ID", 0).put("PRIMARY", false).put("HIDDEN", false)));
        }
        return ok().put("KONO_CAL_ID", u.konoCal);
    }

    private List<Row> itemRows(List<Item> items, OffsetDateTime after) {
        List<Row> rows = new ArrayList<>();
        for (Item it : items)
            rows.add(new Row() {
                public long rev() { return it.rev; }
                public boolean live() {
                    return !it.deleted && (after == null || it.o.has("RECURRENCE") || !it.o.has("END_DTM")
                            || time(it.o.optString("END_DTM")).isAfter(after));
                }
                public JSONObject json() throws JSONException { return gevJson(it); }
            });
        return rows;
    }

    private static JSONObject gevJson(Item it) throws JSONException {
        JSONObject o = copy(it.o);
        if (o.has("CAL_ID"))  // an event, not a calendar
            o.put("GEVENT_ID", o.getString("id"));
        return it.deleted ? new JSONObject().put("id", o.get("id")).put("CAL_ID", o.opt("CAL_ID")).put("DELETED", true) : o;
    }

    private Item gev(User u, String id, String cal) {
        for (Item it : u.gevs)
            if (it.o.optString("id").equals(id) && (cal.isEmpty() || cal.equals(it.o.optString("CAL_ID"))) && !it.deleted)
                return it;
        throw new Fail(404, "no Google event " + id);
    }

    private JSONObject setGoogleEvent(JSONObject q, User u) throws JSONException {
        Item it;
        try {
            it = gev(u, q.getString("id"), q.optString("CAL_ID"));
        } catch (Fail f) {
            it = add(u.gevs, new JSONObject().put("id", q.getString("id")).put("CAL_ID", q.getString("CAL_ID")));
        }
        for (String k : new String[]{"WHAT", "MEMO", "ALL_DAY", "START_TZ", "END_TZ", "CONFIRM_FLAG", "REMINDER_FLAG", "LOCATION", "RECURRING_GEVENT_ID"})
            if (q.has(k))
                it.o.put(k, k.equals("LOCATION") ? loc(q.getJSONObject(k), null) : q.get(k));
        for (String k : new String[]{"START_DTM", "END_DTM", "ORIGINAL_START_DTM"})
            if (q.has(k))
                it.o.put(k, fmt(time(q.getString(k))));
        touch(it);
        return ok();
    }

    private JSONObject contacts(User u) throws JSONException {
        JSONArray entries = new JSONArray(), cs = u.seed.optJSONArray("contacts");
        for (int i = 0; cs != null && i < cs.length(); i++) {
            JSONObject c = cs.getJSONObject(i), e = new JSONObject();
            e.put("id", t("http://www.google.com/m8/feeds/contacts/" + u.kid + "/base/" + (i + 1)))
                    .put("updated", t(c.optString("updated", fmt(OffsetDateTime.now()))))
                    .put("gd$name", new JSONObject().put("gd$givenName", t(c.optString("given"))).put("gd$familyName", t(c.optString("family"))));
            JSONArray mails = new JSONArray(), phones = new JSONArray(), ms = c.optJSONArray("emails"), ps = c.optJSONArray("phones");
            for (int j = 0; ms != null && j < ms.length(); j++)
                mails.put(new JSONObject().put("address", ms.getString(j)).put("primary", j == 0 ? "true" : "false"));
            for (int j = 0; ps != null && j < ps.length(); j++)
                phones.put(t(ps.getString(j)));
            e.put("gd$email", mails).put("gd$phoneNumber", phones);
            if (c.has("org") || c.has("title"))
                e.put("gd$organization", new JSONArray().put(new JSONObject().put("gd$orgName", t(c.optString("org"))).put("gd$orgTitle", t(c.optString("title")))));
            // Every contact of the feed carries its photo link, as Google's does.
            e.put("link", new JSONArray().put(new JSONObject().put("rel", "http://schemas.google.com/contacts/2008/rel#photo")
                    .put("type", "image/*").put("href", c.optString("photo", "https://photos.example/photo/contact-" + (i + 1) + ".png"))));
            entries.put(e);
        }
        return new JSONObject().put("feed", new JSONObject().put("id", t(u.kid)).put("entry", entries));
    }

    private JSONObject me(User u) throws JSONException {
        JSONObject s = u.seed, r = new JSONObject().put("kind", "plus#person").put("displayName", name(u))
                .put("name", new JSONObject().put("givenName", s.optString("first_name")).put("familyName", s.optString("last_name")))
                .put("emails", new JSONArray().put(new JSONObject().put("value", u.kid).put("type", "account")))
                .put("image", new JSONObject().put("url", s.optString("photo_url", "https://photos.example/photo/" + u.kid + ".png")));
        for (String k : new String[]{"gender", "birthday", "organizations"})
            if (s.has(k))
                r.put(k, s.get(k));
        return r;
    }

    /** A plain square PNG, its colour taken from the path (profile photos). */
    private static byte[] photo(String path) throws IOException {
        BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        Graphics g = img.getGraphics();
        g.setColor(new Color(path.hashCode() & 0xffffff));
        g.fillRect(0, 0, 64, 64);
        g.dispose();
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        ImageIO.write(img, "png", b);
        return b.toByteArray();
    }

    // ---- helpers ----

    private User user(String kid) {
        return users.computeIfAbsent(kid.toLowerCase(), k -> new User(kid, users.size() + 1));
    }

    private static String name(User u) {
        return u.seed.optString("name", u.kid.split("@")[0]);
    }

    private void touch(Ev e) {
        e.rev = ++rev;
    }

    private Item touch(Item it) {
        it.rev = ++rev;
        return it;
    }

    private static Item add(List<Item> list, JSONObject o) {
        Item it = new Item(o);
        list.add(it);
        return it;
    }

    /** One page of a synced list: rows changed since QUERY_TOKEN, or all live ones without it. */
    private JSONObject page(JSONObject q, String key, List<Row> rows) throws JSONException {
        String token = q.optString("QUERY_TOKEN");
        long since = token.isEmpty() ? 0 : Long.parseLong(token), last = 0;
        int max = q.optInt("MAX_RESULT", 100) > 0 ? q.optInt("MAX_RESULT", 100) : 100;
        rows.sort(Comparator.comparingLong(Row::rev));
        JSONArray a = new JSONArray();
        boolean end = true;
        for (Row r : rows) {
            if (r.rev() <= since || (token.isEmpty() && !r.live()))
                continue;
            if (a.length() == max) {
                end = false;
                break;
            }
            a.put(r.json());
            last = r.rev();
        }
        return new JSONObject().put(key, a).put("NEXT_QUERY_TOKEN", String.valueOf(end ? rev : last)).put("PAGE_END", end);
    }

    /** A LOCATION object with numeric LAT/LON, named when it has no NAME. */
    private static JSONObject loc(JSONObject o, String name) throws JSONException {
        if (o == null)
            return null;
        JSONObject l = copy(o);
        if (!l.has("NAME") && name != null)
            l.put("NAME", name);
        return l.put("LAT", l.optDouble("LAT", 0)).put("LON", l.optDouble("LON", 0));
    }

    static OffsetDateTime time(String s) {
        Matcher m = REL.matcher(s);
        if (m.matches())
            return LocalDate.now().plusDays(m.group(1) == null ? 0 : Integer.parseInt(m.group(1)))
                    .atTime(LocalTime.parse(m.group(2))).atZone(ZoneId.systemDefault()).toOffsetDateTime();
        return s.length() > 8 && s.charAt(8) == 'T' ? OffsetDateTime.parse(s, BASIC) : OffsetDateTime.parse(s);
    }

    static String fmt(OffsetDateTime t) {
        return ISO.format(t);
    }

    static long ms(OffsetDateTime t) {
        return t.toInstant().toEpochMilli();
    }

    static JSONObject ok() throws JSONException {
        return new JSONObject().put("result", 200);
    }

    static JSONObject t(String s) throws JSONException {
        return new JSONObject().put("$t", s);
    }

    static JSONObject copy(JSONObject o) throws JSONException {
        return new JSONObject(o.toString());
    }

    static String read(InputStream in) throws IOException {
        try (InputStream i = in) {
            return new String(i.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}

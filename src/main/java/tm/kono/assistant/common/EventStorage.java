/*
 * Holds events in memory, keyed by integer id, plus an index from invitation id to the ids of its
 * events, and decides which time ranges to fetch from the server. Once the force interval has
 * passed, a refresh reloads its whole range and the response replaces both maps. Otherwise only
 * the part of the requested range not yet covered by the cached range list is queried, and the
 * response is merged in. Response and error handlers both broadcast the same update intent so
 * screens can reread through get, rangeGet and invitationExist. The context is static, so each new
 * instance replaces it for every instance's listeners.
 */
package tm.kono.assistant.common;

import android.content.Context;
import android.content.Intent;
import android.util.SparseArray;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.ArrayList;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;
import org.json.JSONException;
import org.json.JSONObject;

import tm.kono.assistant.model.EventDataListResponseParser;
import tm.kono.assistant.model.entry.EventDataEntry;
import tm.kono.assistant.util.CommonPreferenceManager;
import tm.kono.assistant.util.VolleySingleton;
import tm.kono.assistant.util.network.CustomJsonObjectRequest;

public class EventStorage {
    private static Context context;
    public EventStorage(Context c)
    {
        context = c;
    }

    /**
     * Guards _storage and _invitationStorage; the forced update swaps both references under it, so
     * every reader and writer of the maps takes it.
     */
    private Object _lock = new Object();
    private SparseArray<EventDataEntry> _storage = new SparseArray<>();
    /**
     * Invitation id to the ids of its events, kept in step with _storage by _putEvent and
     * _delEvent only.
     */
    private SparseArray<IntArray> _invitationStorage = new SparseArray<>();

    /**
     * Bounds are inclusive; an event matches when it overlaps them.
     */
    public ArrayList<EventDataEntry> rangeGet(long start, long end) {
        ArrayList<EventDataEntry> rv = new ArrayList<>();
        synchronized (_lock) {
            final int nsize = _storage.size();
            for (int i = 0; i < nsize; i++) {
                final EventDataEntry ev = _storage.valueAt(i);
                // Touching counts as overlap: an event from 10 to 20 matches a query from 20 to
                // 30, since 10 <= 30 and 20 <= 20.
                if (ev.getStartDtm() <= end && start <= ev.getEndDtm())
                {
                    rv.add(ev);
                }
            }
            return rv;
        }
    }

    /**
     * A second entry with the same id replaces the first; the id is added to its invitation's list
     * at most once. A non-numeric id makes Integer.parseInt throw NumberFormatException before
     * either map changes.
     */
    private static void _putEvent(SparseArray<EventDataEntry> eventStorage,
                           SparseArray<IntArray> invitationStorage,
                           EventDataEntry ev) {
        eventStorage.append(Integer.parseInt(ev.getId()), ev);

        IntArray ia = invitationStorage.get(ev.getInvitationId());
        if(ia == null) {
            ia = new IntArray();
            ia.add(Integer.parseInt(ev.getId()));
            invitationStorage.append(ev.getInvitationId(), ia);
        }
        else {
            ia.addIfNotExists(Integer.parseInt(ev.getId()));
        }
    }

    /**
     * An unknown id changes nothing; an invitation whose last event is removed is dropped from the
     * index, so invitationExist then returns false.
     */
    private static void _delEvent(SparseArray<EventDataEntry> eventStorage,
                           SparseArray<IntArray> invitationStorage,
                           int event_id) {
        EventDataEntry ev = eventStorage.get(event_id);
        if(ev != null) {
            IntArray ia = invitationStorage.get(ev.getInvitationId());
            if(ia != null) {
                ia.deleteByVal(Integer.parseInt(ev.getId()));
                if (ia.size() == 0) {
                    invitationStorage.delete(ev.getInvitationId());
                }
            }
            eventStorage.delete(event_id);
        }
    }

    public EventDataEntry get(int id) {
        synchronized (_lock) {
            return _storage.get(id);
        }
    }
    public boolean invitationExist(int id) {
        synchronized (_lock) {
            return _invitationStorage.get(id) != null;
        }
    }

    /**
     * Ten minutes in milliseconds (600000).
     */
    private static final long FORCE_REFRESH_INTERVAL = 10 * 60 * 1000;
    /**
     * Starts more than one interval in the past, so the first refresh or refreshIfDirty does a
     * forced full load.
     */
    private long _lastForceRefreshTime = System.currentTimeMillis() - FORCE_REFRESH_INTERVAL - 1000;

    /**
     * Bounds are inclusive at both ends, in epoch milliseconds like the other times here.
     */
    private static class TimeRange {
        public TimeRange(long s, long e) {
            set(s, e);
        }

        public void set(long s, long e) {
            start = s;
            end = e;
        }

        public boolean between(long time) {
            return start <= time && time <= end;
        }

        /**
         * Returns whether input overlaps this range, inclusive, and adds the parts of input
         * outside it. With this 10..20 and input 5..25 it adds 5..10 and 20..25 and returns true;
         * input 30..40 adds nothing and returns false.
         */
        public boolean checkRelatedAndAddDifference(TimeRange input, ArrayList<TimeRange> diffOut) {
            boolean related;
            if (input.end >= start && end >= input.start) {
                if (input.start < start) {
                    diffOut.add(new TimeRange(input.start, start));
                }
                if (end < input.end) {
                    diffOut.add(new TimeRange(end, input.end));
                }
                related = true;
            }
            else {
                related = false;
            }
            return related;
        }

        public long start;
        public long end;
    }

    private ArrayList<TimeRange> _cached = new ArrayList<>();

    // Merges the range into the cached list; returns the part still to query, or null if already covered.
    private TimeRange _getRangeToQueryAndUpdateCachedList(TimeRange range) {
        if (_cached.size() == 0) {
            // With nothing cached, the request becomes the cache and is returned whole.
            _cached.add(range);
        }
        else {
            boolean[] related = new boolean[_cached.size()];
            boolean anyRelated = false;
            ArrayList<TimeRange> diffs = new ArrayList<>();
            int i;
            for (i = 0; i < _cached.size(); i++) {
                related[i] = _cached.get(i).checkRelatedAndAddDifference(range, diffs);
                anyRelated |= related[i];
            }

            // Every cached range the request overlaps is folded with it into one range; ranges it
            // misses are carried over as they are.
            long start = range.start;
            long end = range.end;
            final ArrayList<TimeRange> newcache = new ArrayList<>();
            for (i = 0; i < related.length; i++) {
                if (related[i]) {
                    final TimeRange cachedRange = _cached.get(i);
                    start = Math.min(cachedRange.start, start);
                    end = Math.max(cachedRange.end, end);
                }
                else {
                    newcache.add(_cached.get(i));
                }
            }
            newcache.add(new TimeRange(start, end));
            _cached = newcache;

            // A range related to no cached one has no diffs either, and is queried whole.
            if (anyRelated && diffs.size() == 0) {
                range = null;
            }
            else {
                // Starting from the reversed bounds lets the first diff set both ends; the query
                // then spans from the earliest diff start to the latest diff end, so covered gaps
                // between diffs are fetched again.
                start = range.end;
                end = range.start;
                for (TimeRange diff : diffs) {
                    start = Math.min(diff.start, start);
                    end = Math.max(diff.end, end);
                }
                range = new TimeRange(start, end);
            }
        }
        return range;
    }

    public void _rangeRefresh(long start, long end, boolean forced)
    {
        // Prints each bound as ISO 8601 with milliseconds and the default time zone's offset.
        final DateTimeFormatter fmt = ISODateTimeFormat.dateTime();
        final String minTime = fmt.print(new DateTime(start));
        final String maxTime = fmt.print(new DateTime(end));

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("FROM", minTime);
            jsonObject.put("TO", maxTime);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The forced flag picks the listener that replaces both maps rather than merging into
        // them.
        CustomJsonObjectRequest request = new CustomJsonObjectRequest(Request.Method.POST,
                "https://api.assistant.example/v1/Event/rangeQuery",
                jsonObject,
                (forced) ? _forceUpdateListener : _updateListener,
                _errListener, true);

        // Credentials are read from preferences on each call and sent as headers.
        final CommonPreferenceManager commonPreferenceManager = new CommonPreferenceManager(context);
        request.addHeader("X-Kona-KID", commonPreferenceManager.getKID());
        request.addHeader("X-Kona-KTOKEN", commonPreferenceManager.getKToken());

        VolleySingleton.getInstance(context).addToRequestQueue(request);

        // Cleared when the request is queued, not when its response arrives; a failure sets it again.
        _dirty = false;
        // Only a forced load restarts the timer, so incremental refreshes follow for the next ten
        // minutes.
        if (forced) {
            _lastForceRefreshTime = System.currentTimeMillis();
        }
    }

    /**
     * Drops the cached ranges but keeps the force timer.
     */
    public void setDirty() {
        setDirty(false);
    }

    /**
     * The cached ranges are dropped, so the next refresh queries its whole range. When
     * forceRefresh is true, the timer is backdated so the next refresh does a full reload.
     */
    public void setDirty(boolean forceRefresh) {
        if (forceRefresh) {
            _lastForceRefreshTime = System.currentTimeMillis() - FORCE_REFRESH_INTERVAL - 1000;
        }
        _cached.clear();
        _dirty = true;
    }

    /**
     * Does nothing when the timer has not run out and the store is not dirty; refresh, by
     * contrast, always queries any uncovered part.
     */
    public void refreshIfDirty(long start, long end) {
        if (System.currentTimeMillis() - _lastForceRefreshTime > FORCE_REFRESH_INTERVAL) {
            forceRefresh(start, end);
        }
        else if (_dirty) {
            refresh(start, end);
        }
    }

    public void refreshOne(int id) {
    }

    public void forceRefresh(long start, long end) {
        // The forced response replaces every event, so the cache is reset to exactly the range
        // being loaded.
        _cached.clear();
        _cached.add(new TimeRange(start, end));
        _rangeRefresh(start, end, true);
    }

    public void refresh(long start, long end) {
        if (System.currentTimeMillis() - _lastForceRefreshTime > FORCE_REFRESH_INTERVAL) {
            forceRefresh(start, end);
        }
        else {
            final TimeRange queryRange = _getRangeToQueryAndUpdateCachedList(new TimeRange(start, end));
            // Null means the whole range is already covered, so no request is sent.
            if (queryRange != null) {
                _rangeRefresh(queryRange.start, queryRange.end, false);
            }
        }
    }

    /**
     * Changes only local state; no request is sent.
     */
    public void put(EventDataEntry ev) {
        synchronized (_lock) {
            _putEvent(_storage, _invitationStorage, ev);
        }
    }

    public void del(int id) {
        synchronized (_lock) {
            _delEvent(_storage, _invitationStorage, id);
        }
    }

    private static class UpdateListener implements Response.Listener<JSONObject> {

        public UpdateListener(EventStorage parent, boolean forceUpdate) {
            _parent = parent;
            _forceUpdate = forceUpdate;
        }

        @Override
        public void onResponse(JSONObject response) {
            final ArrayList<EventDataEntry> data = EventDataListResponseParser.getKonaEventDataList(context, response);
            if (_forceUpdate) {
                // Builds the new maps outside the lock, then swaps both references inside it, so
                // readers see the old pair or the new one and never a half-filled map. Events
                // missing from the response are gone after the swap.
                SparseArray<EventDataEntry> storage = new SparseArray<>();
                SparseArray<IntArray> invitationStorage = new SparseArray<>();
                for (EventDataEntry eventDataEntry : data) {
                    _putEvent(storage, invitationStorage, eventDataEntry);
                }
                synchronized (_parent._lock) {
                    _parent._storage = storage;
                    _parent._invitationStorage = invitationStorage;
                }
            } else {
                // Entries are only added or replaced here, never removed.
                synchronized (_parent._lock) {
                    for (EventDataEntry eventDataEntry : data) {
                        _putEvent(_parent._storage, _parent._invitationStorage, eventDataEntry);
                    }
                }
            }
            Intent updateEventIntent = new Intent("tm.kono.assistant.intent_action_event_update");
            context.sendBroadcast(updateEventIntent);
        }

        private boolean _forceUpdate;
        private EventStorage _parent;
    }

    /**
     * One listener per mode, each holding this store as parent.
     */
    private UpdateListener _forceUpdateListener = new UpdateListener(this, true);
    private UpdateListener _updateListener = new UpdateListener(this, false);
    /**
     * Starts true, so refreshIfDirty queries even before any call to setDirty.
     */
    private boolean _dirty = true;

    /**
     * Failure marks the store for a full reload, since the cached ranges, dirty flag and timer
     * were updated when the request was sent. It sends the same broadcast as success, so receivers
     * hear back either way.
     */
    private Response.ErrorListener _errListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            error.printStackTrace();
            setDirty(true);
            Intent updateEventIntent = new Intent("tm.kono.assistant.intent_action_event_update");
            context.sendBroadcast(updateEventIntent);
        }
    };

    /**
     * Unordered growable list of ints with linear search; _length counts the used slots of _list.
     */
    static class IntArray {
        private int[] _list;
        public IntArray() {
            _list = new int[3];
            _length = 0;
        }
        public IntArray(int initialSize) {
            _list = new int[initialSize];
            _length = 0;
        }

        public void add(int val) {
            // Grows when _length reaches the capacity, one slot early: with the default capacity
            // of 3, the third add copies into a new array of 8.
            _length++;
            if (_length >= _list.length) {
                final int newLen = _length + 5;
                final int[] newList = new int[newLen];
                System.arraycopy(_list, 0, newList, 0, _list.length);
                _list = newList;
            }
            _list[_length - 1] = val;
        }

        /**
         * Returns the first index holding val, or -1.
         */
        public int valueIndex(int val) {
            int i;
            for (i = 0; i < _length; ++i) {
                if (val == _list[i]) {
                    break;
                }
            }
            if (i < _length) {
                return i;
            }
            return -1;
        }

        public boolean addIfNotExists(int val) {
            boolean added;
            if (valueIndex(val) < 0) {
                add(val);
                added = true;
            }
            else {
                added = false;
            }

            return added;
        }

        /**
         * idx must be below _length; later values shift left by one. With 4 values, del(1) leaves
         * 3 and copies 2 values from index 2 to 1.
         */
        public void del(int idx) {
            _length--;
            System.arraycopy(_list, idx + 1, _list, idx, _length - idx);
        }

        public boolean deleteByVal(int val) {
            final int idx = valueIndex(val);
            boolean deleted;
            if (idx < 0) {
                deleted = false;
            }
            else {
                del(idx);
                deleted = true;
            }
            return deleted;
        }

        public int get(int idx) {
            return _list[idx];
        }

        public int size() {
            return _length;
        }

        /**
         * Keeps the array, so the capacity is reused.
         */
        public void clear() {
            _length = 0;
        }

        int _length = 0;
    }
}

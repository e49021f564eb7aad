/*
 * Collects analytics records into profiles and posts them as one JSON batch. InitLogger has to run
 * first: it sets the context, the lock and the current profile that Record, onLocationChanged and
 * FetchTallavexUserId write to. Record appends to the current profile, starting a copy when it is
 * full, and mirrors each record to the SQLite store when offline storage is on. Batch builds the
 * posted array and marks how many records each profile sent, and RemoveSent trims exactly those
 * counts after a 2xx answer. _profiles and the store are touched only while holding _dbLock, which
 * the caller supplies.
 */
package com.tallavex.android;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;

/**
 * Records events and errors in profiles, keeps them in the offline store and posts them. Each
 * setting is a pair of overloads with the same name, as in TallavexProfile: the one taking an
 * argument sets it, the one without returns it.
 */
public class TallavexLogger implements LocationListener {
    private boolean _logEvents = true;
    private boolean _persistDatabaseConnection = false;
    private int _sessionResumePeriod = 30;
    /**
     * Read at every record, post and removal; turning it on later does not write records kept
     * before, and the store is loaded only by the first InitLogger that sees it on.
     */
    private boolean _useOfflineStorage = false;
    /**
     * ApplicationVersion, UserId, ApplicationType, ApplicationChannel and SessionResumePeriod are
     * read only when InitLogger builds a profile, so setting them later changes only profiles
     * started by a later InitLogger.
     */
    private String _applicationVersion;
    private String _userId;
    private String _postURL;
    private String _applicationType;
    private String _applicationChannel;
    private boolean _findLocation = false;
    /**
     * A profile is full when its events and errors together reach this number; at zero or less
     * every record goes into a new profile.
     */
    private int _maximumEventsPerProfile = 100;
    private String _identifierURL;
    private boolean _identifyTallavexUser = false;
    /**
     * Written by the posted fetch task while TallavexUserId() may read it from another thread,
     * hence volatile; InitLogger passes it into each new profile.
     */
    private volatile String _tallavexUserId;

    private Context _context;
    private String _userAgent;
    /**
     * Guards the profiles and the store; InitLogger replaces it with the lock it is handed.
     */
    private Object _dbLock = new Object();
    private SQLiteDatabase _database;
    /**
     * Keeps LoadStore to one run per logger, so a second InitLogger does not add the stored
     * profiles twice.
     */
    private boolean _storeLoaded = false;
    private LocationManager _locationManager;
    /**
     * Every profile with something not yet posted, oldest first, and the current one, which takes
     * new events, unless a session's end post has finished it.
     */
    private final ArrayList<ProfileRecords> _profiles = new ArrayList<ProfileRecords>();
    /**
     * Set by InitLogger; Record, onLocationChanged and FetchTallavexUserId dereference it, so none
     * of them may run before InitLogger.
     */
    private ProfileRecords _current;
    /**
     * Ids key the profiles table and must not repeat; LoadStore moves this past every stored id.
     */
    private int _nextProfileId = 1;

    /**
     * A profile with its events and errors, each kept as the JSON that is posted. A profile loaded
     * from the store has only its JSON.
     */
    private static class ProfileRecords {
        final int id;
        final TallavexProfile profile;
        /**
         * Set only for profiles loaded from the store, where profile is null.
         */
        final JSONObject storedProfile;
        final ArrayList<JSONObject> events = new ArrayList<JSONObject>();
        final ArrayList<JSONObject> errors = new ArrayList<JSONObject>();
        /**
         * How many of the oldest events and errors the last marking Batch included; RemoveSent
         * removes exactly that many, so records added while a post is in flight survive it.
         */
        int sentEvents;
        int sentErrors;

        ProfileRecords(int id, TallavexProfile profile, JSONObject storedProfile) {
            this.id = id;
            this.profile = profile;
            this.storedProfile = storedProfile;
        }

        JSONObject DeviceProfile() {
            // Batch puts Events and Errors on the returned object; for a stored profile that is
            // the kept object itself, so each batch overwrites those keys on it.
            return profile != null ? profile.GetDeviceProfile() : storedProfile;
        }
    }

    public void LogEvents(boolean logEvents) {
        _logEvents = logEvents;
    }
    public void PersistDatabaseConnection(boolean persistDatabaseConnection) {
        _persistDatabaseConnection = persistDatabaseConnection;
    }
    public void SessionResumePeriod(int sessionResumePeriod) {
        _sessionResumePeriod = sessionResumePeriod;
    }
    public void UseOfflineStorage(boolean useOfflineStorage) {
        _useOfflineStorage = useOfflineStorage;
    }
    public void ApplicationVersion(String applicationVersion) {
        _applicationVersion = applicationVersion;
    }
    public void UserId(String userId) {
        _userId = userId;
    }
    public void PostURL(String postURL) {
        _postURL = postURL;
    }
    public void ApplicationType(String applicationType) {
        _applicationType = applicationType;
    }
    public void ApplicationChannel(String applicationChannel) {
        _applicationChannel = applicationChannel;
    }
    public void FindLocation(boolean findLocation) {
        _findLocation = findLocation;
    }
    public void MaximumEventsPerProfile(int maximumEventsPerProfile) {
        _maximumEventsPerProfile = maximumEventsPerProfile;
    }
    public void IdentifierURL(String identifierURL) {
        _identifierURL = identifierURL;
    }
    public void IdentifyTallavexUser(boolean identifyTallavexUser) {
        _identifyTallavexUser = identifyTallavexUser;
    }

    public boolean LogEvents() {
        return _logEvents;
    }
    public boolean PersistDatabaseConnection() {
        return _persistDatabaseConnection;
    }
    public int SessionResumePeriod() {
        return _sessionResumePeriod;
    }
    public boolean UseOfflineStorage() {
        return _useOfflineStorage;
    }
    public String ApplicationVersion() {
        return _applicationVersion;
    }
    public String UserId() {
        return _userId;
    }
    public String PostURL() {
        return _postURL;
    }
    public String ApplicationType() {
        return _applicationType;
    }
    public String ApplicationChannel() {
        return _applicationChannel;
    }
    public boolean FindLocation() {
        return _findLocation;
    }
    public int MaximumEventsPerProfile() {
        return _maximumEventsPerProfile;
    }
    public String IdentifierURL() {
        return _identifierURL;
    }
    public boolean IdentifyTallavexUser() {
        return _identifyTallavexUser;
    }
    public String TallavexUserId() {
        return _tallavexUserId;
    }

    /**
     * Starts a new current profile from the settings and the device. Profiles kept by earlier runs
     * are loaded from the store the first time, ahead of it.
     */
    public void InitLogger(Context context, String userAgent, String apiKey, TelephonyManager telephonyManager, NetworkInfo networkInfo, Object dbLock) {
        _context = context;
        _userAgent = userAgent;
        // From here on every synchronized section of this logger uses the object the caller hands
        // in.
        _dbLock = dbLock;

        String operator = null, operatorName = null, operatorCountryIso = null, simOperator = null;
        // With no TelephonyManager the operator fields stay null and the type stays
        // NETWORK_TYPE_UNKNOWN, which OperatorConnectionType names UNKNOWN.
        int operatorConnectionType = TelephonyManager.NETWORK_TYPE_UNKNOWN;
        if (telephonyManager != null) {
            operator = telephonyManager.getNetworkOperator();
            operatorName = telephonyManager.getNetworkOperatorName();
            operatorCountryIso = telephonyManager.getNetworkCountryIso();
            simOperator = telephonyManager.getSimOperator();
            operatorConnectionType = telephonyManager.getNetworkType();
        }
        // Location fields start empty and zero until onLocationChanged fills them; with no
        // NetworkInfo the connection type is NO_CONNECTION and roaming is false.
        TallavexProfile profile = new TallavexProfile(TallavexStatic.SDK_TYPE, TallavexStatic.SDK_VERSION, apiKey, _applicationType, _applicationChannel, _applicationVersion, _userId, _sessionResumePeriod,
                networkInfo != null ? networkInfo.getType() : TallavexStatic.NO_CONNECTION, networkInfo != null && networkInfo.isRoaming(),
                null, 0, 0, 0, 0,
                operator, operatorName, operatorCountryIso, simOperator, Build.BRAND, Build.DEVICE, Build.MODEL, Build.PRODUCT, Build.VERSION.RELEASE, Build.ID, operatorConnectionType,
                _tallavexUserId);

        synchronized (_dbLock) {
            // Stored profiles are added before the new one, so they stay ahead of it in the batch
            // and the new id follows the largest stored id.
            if (_useOfflineStorage && !_storeLoaded) {
                _storeLoaded = true;
                LoadStore();
            }
            _current = AddProfile(profile);
        }
        if (_identifyTallavexUser) {
            // The fetch does network I/O, so it runs on the agent's handler rather than on the
            // caller's thread; until it finishes, the new profile carries the previous id or null.
            TallavexAgentImpl._handlerLooper.post(new Runnable() {
                public void run() {
                    FetchTallavexUserId();
                }
            });
        }
        if (_findLocation) {
            // Started only after _current exists, because the last known location is written into
            // it at once.
            StartLocationUpdates();
        }
    }

    public void LogEvent(String eventName, String eventValue, String eventDetail, Hashtable<String, String> eventParameters) throws JSONException {
        if (_logEvents) {
            // JSONObject.put with a null value removes the key, so a null name, value or detail is
            // absent from the record, not written as null.
            Record(false, NewRecord(eventParameters).put("EventName", eventName).put("EventValue", eventValue).put("EventDetail", eventDetail));
        }
    }

    public void LogEventError(String errorId, String errorClass, String message, Hashtable<String, String> errorParameters) throws JSONException {
        if (_logEvents) {
            Record(true, NewRecord(errorParameters).put("ErrorId", errorId).put("ErrorClass", errorClass).put("Message", message));
        }
    }

    public void LogInternalErrorCritical(Exception ex) {
        Log.e(TallavexStatic.LOG_TAG, "Internal error", ex);
    }

    /**
     * The batch a post would send: every profile, each with its events and errors.
     */
    public String viewBatch() {
        try {
            // Batch(false) leaves the sent counts alone, so viewing never changes what a later
            // post removes.
            return Batch(false).toString();
        } catch (JSONException ex) {
            LogInternalErrorCritical(ex);
            return null;
        }
    }

    /**
     * POSTs the batch to PostURL. When the collector answers 2xx, what was sent is removed from
     * memory and store, along with the profiles left empty that take no more events.
     *
     * @param endSession    the session has ended, so its current profile takes no more events
     * @param closeDatabase close the store afterwards, whatever PersistDatabaseConnection says
     */
    public synchronized void PostEvents(boolean endSession, boolean closeDatabase) {
        // Any failure, from encoding to reading the status, is logged and the records stay for the
        // next post; the store is still closed below when asked.
        try {
            // Marking happens before the request, so records added during the round trip are not
            // counted as sent.
            byte[] batch = Batch(true).toString().getBytes("UTF-8");
            HttpURLConnection connection = Connect(_postURL);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            OutputStream out = connection.getOutputStream();
            out.write(batch);
            out.close();
            int status = connection.getResponseCode();
            connection.disconnect();
            // Only 2xx removes anything, e.g. 204 / 100 = 2 counts while 302 / 100 = 3 does not;
            // unremoved marks are overwritten by the next Batch(true).
            if (status / 100 == 2) {
                RemoveSent(endSession);
            }
        } catch (Exception ex) {
            LogInternalErrorCritical(ex);
        }
        if (closeDatabase) {
            CloseDatabase();
        }
    }

    public void EndLocationUpdates() {
        if (_locationManager != null) {
            _locationManager.removeUpdates(this);
            _locationManager = null;
        }
    }

    public void CloseDatabase() {
        synchronized (_dbLock) {
            if (_database != null) {
                _database.close();
                _database = null;
            }
        }
    }

    /**
     * Fills the current profile's location fields.
     */
    public void onLocationChanged(Location location) {
        synchronized (_dbLock) {
            // Called by StartLocationUpdates and later by the location manager on the main looper;
            // each reading goes to whichever profile is current at that moment.
            TallavexProfile profile = _current.profile;
            profile.LocationSource(location.getProvider());
            profile.LocationAltitude(location.getAltitude());
            profile.LocationLatitude(location.getLatitude());
            profile.LocationLongitude(location.getLongitude());
            profile.LocationAccuracy(location.getAccuracy());
        }
    }

    private ProfileRecords AddProfile(TallavexProfile profile) {
        // Ids rise by one per profile; e.g. after stored ids 3 and 5 LoadStore leaves 6, and the
        // new profile gets it.
        profile.ProfileId(_nextProfileId++);
        ProfileRecords records = new ProfileRecords(profile.ProfileId(), profile, null);
        _profiles.add(records);
        return records;
    }

    private static JSONObject NewRecord(Hashtable<String, String> parameters) throws JSONException {
        // Time is the clock in milliseconds at recording; a null parameter table leaves Parameters
        // out of the record.
        return new JSONObject().put("Time", System.currentTimeMillis()).put("Parameters", parameters == null ? null : new JSONObject(parameters));
    }

    /**
     * Adds an event or error to the current profile, first replacing a full profile with its copy.
     */
    private void Record(boolean error, JSONObject record) {
        synchronized (_dbLock) {
            // With a limit of 2, the third record finds 2 + 0 >= 2 and goes into a new profile,
            // while the full one stays in _profiles until posted.
            if (_current.events.size() + _current.errors.size() >= _maximumEventsPerProfile) {
                _current = AddProfile(new TallavexProfile(_current.profile));
            }
            if (!_profiles.contains(_current)) {
                // A finished session's profile, posted and dropped, that is recorded in again.
                _profiles.add(_current);
            }
            (error ? _current.errors : _current.events).add(record);
            // The profile row is replaced on every record so the store keeps the latest profile
            // JSON for LoadStore, and the record row is appended under the profile's id.
            if (_useOfflineStorage) {
                ContentValues profile = new ContentValues();
                profile.put("id", _current.id);
                profile.put("profile", _current.DeviceProfile().toString());
                Database().insertWithOnConflict("profiles", null, profile, SQLiteDatabase.CONFLICT_REPLACE);
                ContentValues values = new ContentValues();
                values.put("profile_id", _current.id);
                values.put("error", error);
                values.put("data", record.toString());
                Database().insert("records", null, values);
                ReleaseDatabase();
            }
        }
    }

    private JSONArray Batch(boolean markSent) throws JSONException {
        synchronized (_dbLock) {
            JSONArray batch = new JSONArray();
            for (ProfileRecords records : _profiles) {
                // The current profile is listed even with no records, with empty Events and Errors
                // arrays.
                batch.put(records.DeviceProfile().put("Events", new JSONArray(records.events)).put("Errors", new JSONArray(records.errors)));
                if (markSent) {
                    // A later Batch(true) overwrites these marks, so only the most recent post's
                    // counts are ever removed.
                    records.sentEvents = records.events.size();
                    records.sentErrors = records.errors.size();
                }
            }
            return batch;
        }
    }

    private void RemoveSent(boolean endSession) {
        synchronized (_dbLock) {
            for (Iterator<ProfileRecords> it = _profiles.iterator(); it.hasNext(); ) {
                ProfileRecords records = it.next();
                // subList(0, n).clear() drops the n oldest; e.g. 5 events with 3 sent leaves the 2
                // recorded during the post.
                records.events.subList(0, records.sentEvents).clear();
                records.errors.subList(0, records.sentErrors).clear();
                // Records reach the store in the order they reach memory, so the sent ones are a
                // profile's oldest rows.
                if (_useOfflineStorage) {
                    // Every sent event and error was recorded before any unsent one, so together
                    // they are the profile's oldest sentEvents + sentErrors rows, whatever their
                    // kind.
                    Database().execSQL("DELETE FROM records WHERE id IN (SELECT id FROM records WHERE profile_id = ? ORDER BY id LIMIT ?)",
                            new Object[]{records.id, records.sentEvents + records.sentErrors});
                }
                records.sentEvents = records.sentErrors = 0;
                // An empty current profile is kept so new records have a place, unless the session
                // ended; a finished profile that is recorded into again is re-added by Record.
                if (records.events.isEmpty() && records.errors.isEmpty() && (records != _current || endSession)) {
                    it.remove();
                    if (_useOfflineStorage) {
                        Database().delete("profiles", "id = ?", new String[]{String.valueOf(records.id)});
                    }
                }
            }
            ReleaseDatabase();
        }
    }

    private void LoadStore() {
        // LEFT JOIN keeps profiles that have no records, and ordering by profile id, then record
        // id, rebuilds each profile's records in recording order.
        Cursor cursor = Database().rawQuery("SELECT profiles.id, profiles.profile, records.error, records.data FROM profiles"
                + " LEFT JOIN records ON records.profile_id = profiles.id ORDER BY profiles.id, records.id", null);
        try {
            ProfileRecords records = null;
            while (cursor.moveToNext()) {
                // A profile's rows are adjacent, so a change of id starts the next ProfileRecords.
                if (records == null || records.id != cursor.getInt(0)) {
                    records = new ProfileRecords(cursor.getInt(0), null, new JSONObject(cursor.getString(1)));
                    _profiles.add(records);
                    _nextProfileId = Math.max(_nextProfileId, records.id + 1);
                }
                // A null data column is the single joined row of a profile with no records.
                if (!cursor.isNull(3)) {
                    (cursor.getInt(2) != 0 ? records.errors : records.events).add(new JSONObject(cursor.getString(3)));
                }
            }
        } catch (JSONException ex) {
            LogInternalErrorCritical(ex);
        } finally {
            cursor.close();
            ReleaseDatabase();
        }
    }

    /**
     * The store's connection; callers hold the lock.
     */
    private SQLiteDatabase Database() {
        if (_database == null) {
            // Opened on first use and reopened after each ReleaseDatabase close; the tables are
            // created on each open if absent.
            _database = _context.openOrCreateDatabase(TallavexStatic.DATABASE_NAME, Context.MODE_PRIVATE, null);
            _database.execSQL("CREATE TABLE IF NOT EXISTS profiles (id INTEGER PRIMARY KEY, profile TEXT)");
            _database.execSQL("CREATE TABLE IF NOT EXISTS records (id INTEGER PRIMARY KEY AUTOINCREMENT, profile_id INTEGER, error INTEGER, data TEXT)");
        }
        return _database;
    }

    /**
     * Closes the connection after a use unless PersistDatabaseConnection keeps it open.
     */
    private void ReleaseDatabase() {
        if (!_persistDatabaseConnection) {
            CloseDatabase();
        }
    }

    private HttpURLConnection Connect(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // Every request, the post and the id fetch alike, carries the user agent passed to
        // InitLogger.
        connection.setRequestProperty("User-Agent", _userAgent);
        return connection;
    }

    /**
     * Asks IdentifierURL for this device's id and puts it in the current profile.
     */
    private void FetchTallavexUserId() {
        try {
            // String.valueOf turns a null id into the text "null", so the URL is still built.
            String device = Settings.Secure.getString(_context.getContentResolver(), Settings.Secure.ANDROID_ID);
            HttpURLConnection connection = Connect(_identifierURL + "?device=" + URLEncoder.encode(String.valueOf(device), "UTF-8"));
            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
            // Only the answer's first line is used, trimmed; an empty body makes readLine return
            // null, the trim throws, and the catch below logs it.
            _tallavexUserId = reader.readLine().trim();
            reader.close();
            synchronized (_dbLock) {
                // Only the profile current at this moment gets the id; profiles started later take
                // it from _tallavexUserId in InitLogger.
                _current.profile.TallavexUserId(_tallavexUserId);
            }
        } catch (Exception ex) {
            LogInternalErrorCritical(ex);
        }
    }

    private void StartLocationUpdates() {
        try {
            _locationManager = (LocationManager) _context.getSystemService(Context.LOCATION_SERVICE);
            // Only enabled providers are used; each gives its last known location at once, then
            // updates with no minimum time or distance, delivered on the main looper.
            for (String provider : _locationManager.getProviders(true)) {
                Location last = _locationManager.getLastKnownLocation(provider);
                if (last != null) {
                    onLocationChanged(last);
                }
                _locationManager.requestLocationUpdates(provider, 0, 0, this, Looper.getMainLooper());
            }
        } catch (SecurityException ex) {
            LogInternalErrorCritical(ex);
        }
    }
}

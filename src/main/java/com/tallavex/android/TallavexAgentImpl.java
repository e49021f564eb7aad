/*
 * Provides the public analytics-agent API: configuration getters and setters that forward to one
 * TallavexLogger, session start and end, and named events for video, idle, search, page view and
 * errors. Every named event passes through onEvent, which checks the name against the active
 * logging-level filter before handing it to the logger. Session start initializes the logger with
 * device services and a shared lock. Posting is queued as TallavexPoster tasks on one static
 * background handler that every instance shares. InitLogger is called only from the initialize
 * path, and the final post is triggered only from uninitialize, which onEndSession reaches.
 */
package com.tallavex.android;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.telephony.TelephonyManager;

import java.util.ArrayList;
import java.util.Hashtable;

public class TallavexAgentImpl {
    /**
     * Created once at class load. It starts a dedicated HandlerThread and binds a Handler to that
     * thread's looper, so every instance posts its TallavexPoster tasks to the same single thread,
     * where they run one at a time.
     */
    protected static final Handler _handlerLooper = InitHandler();
    /**
     * Static, so every instance hands the same lock object to InitLogger in startSession.
     */
    protected static final Object dbLockObject = new Object();
    /**
     * Filled by the first initialize call whose lookup succeeds. A failed lookup is swallowed and
     * leaves this null, so the next initialize tries again.
     */
    private String _userAgent = null;
    /**
     * Allowed event names, indexed by logging-level ordinal as produced by getOrdinalIndex. A null
     * row adds no allowed names for that level. There are ten slots, and setLoggingLevelEvents
     * ignores indices outside 0 to 9.
     */
    private String[][] _logging_level_events = new String[10][];
    /**
     * Ordinal indices of the levels set in the current mask. The list is empty until
     * setLoggingLevel runs, and while it is empty EventNameAllowed lets every event through.
     */
    private ArrayList<Integer> _active_logging_levels = new ArrayList<Integer>();
    /**
     * Raw mask exactly as last passed to setLoggingLevel, returned unchanged by getLoggingLevel.
     */
    private int _logging_level = 0;
    /**
     * Read only by uninitialize. This flag decides whether events are posted at session end; the
     * next one decides whether that post is delayed on the background handler or runs
     * synchronously on the caller's thread.
     */
    private boolean _postOnEndSession = true;
    private boolean _postOnEndSessionAsync = true;
    public TallavexLogger tallavexLogger = new TallavexLogger();

    protected static Handler InitHandler() {
        HandlerThread ht = new HandlerThread("TallavexAgentImpl");
        // getLooper returns null for a HandlerThread that was never started, so start must come
        // first.
        ht.start();    // start thread
        return new Handler(ht.getLooper());
    }

    /**
     * Resolves the level to its first ordinal index. A level whose value matches no non-ALL level
     * gives -1, and the call then does nothing. The array reference is stored, not copied, so
     * later edits by the caller change filtering.
     */
    public void setLoggingLevelEvents(TallavexLoggingLevel logging_level, String[] events) {
        int idx = getOrdinalIndex(logging_level);
        if (-1 < idx && idx < 10) {
            _logging_level_events[idx] = events;
        }
    }

    public void setLoggingLevel(TallavexLoggingLevel loggingLevel) {
        // Both the raw value and its decomposition into ordinal indices are kept, because
        // EventNameAllowed reads only the indices.
        this._logging_level = loggingLevel.value();
        this._active_logging_levels = getOrdinalIndices(loggingLevel.value());
    }

    /**
     * Accepts any int, so levels can be combined by OR-ing their values. Bits that match no level
     * stay in _logging_level but add no index.
     */
    public void setLoggingLevel(int loggingLevel) {
        this._logging_level = loggingLevel;
        this._active_logging_levels = getOrdinalIndices(loggingLevel);
    }

    public int getLoggingLevel() {
        return this._logging_level;
    }


    public void setLogEnabled(boolean logEvents) {
        tallavexLogger.LogEvents(logEvents);
    }

    public boolean getLogEnabled() {
        return tallavexLogger.LogEvents();
    }

    public void setPersistDatabaseConnection(boolean persistDatabaseConnection) {
        tallavexLogger.PersistDatabaseConnection(persistDatabaseConnection);
    }

    public boolean getPersistDatabaseConnection() {
        return tallavexLogger.PersistDatabaseConnection();
    }

    public void setContinueSessionSeconds(int resumeSessionSeconds) {
        tallavexLogger.SessionResumePeriod(resumeSessionSeconds);
    }

    public int getContinueSessionSeconds() {

        return tallavexLogger.SessionResumePeriod();
    }

    public void setUseOfflineStorage(boolean useOfflineStorage) {
        tallavexLogger.UseOfflineStorage(useOfflineStorage);
    }

    public boolean getUseOfflineStorage() {
        return tallavexLogger.UseOfflineStorage();
    }

    public void setApplicationVersion(String applicationVersion) {
        tallavexLogger.ApplicationVersion(applicationVersion);
    }

    public String getApplicationVersion() {
        return tallavexLogger.ApplicationVersion();
    }

    public void setUserId(String userId) {
        tallavexLogger.UserId(userId);
    }

    public String getUserId() {
        return tallavexLogger.UserId();
    }

    public void setPostURL(String postURL) {
        tallavexLogger.PostURL(postURL);
    }

    public String getPostURL() {
        return tallavexLogger.PostURL();
    }

    public void setApplicationType(String applicationType) {
        tallavexLogger.ApplicationType(applicationType);
    }

    public String getApplicationType() {
        return tallavexLogger.ApplicationType();
    }

    public void setApplicationChannel(String applicationChannel) {
        tallavexLogger.ApplicationChannel(applicationChannel);
    }

    public String getApplicationChannel() {
        return tallavexLogger.ApplicationChannel();
    }

    public void setFindLocation(boolean findLocation) {
        tallavexLogger.FindLocation(findLocation);
    }

    public boolean getFindLocation() {
        return tallavexLogger.FindLocation();
    }

    public boolean getPostOnEndSession() { return _postOnEndSession; }

    public void setPostOnEndSession(boolean postOnEndSession) { _postOnEndSession = postOnEndSession; }

    public boolean getPostOnEndSessionAsync() { return _postOnEndSessionAsync; }
    public void setPostOnEndSessionAsync(boolean postOnEndSessionAsync) {
        _postOnEndSessionAsync = postOnEndSessionAsync;
    }

    public int getMaximumEventsPerProfile() { return tallavexLogger.MaximumEventsPerProfile(); }

    public void setMaximumEventsPerProfile(int max) {
        tallavexLogger.MaximumEventsPerProfile(max);
    }

    public void setIdentifierURL(String idUrl) {
        tallavexLogger.IdentifierURL(idUrl);
    }

    public String getIdentifierURL() {
        return tallavexLogger.IdentifierURL();
    }

    public void setIdentifyTallavexUser(boolean identify) {
        tallavexLogger.IdentifyTallavexUser(identify);
    }

    public boolean getIdentifyTallavexUser() {
        return tallavexLogger.IdentifyTallavexUser();
    }

    /**
     * Returns at once; the post itself runs later on the shared handler thread.
     */
    public void postEvents() {
        postEventNow();
    }

    public void onStartSession(Context applicationContext, String APIKey) {
        onStartSession(applicationContext, APIKey, null);
    }

    public void onStartSession(Context applicationContext, String APIKey, Hashtable<String, String> page_params) {
        onStartSession(applicationContext, APIKey, "", "", page_params);
    }

    /**
     * Initializes the logger without logging BGO_APP_SESSION_START, unlike onStartSession.
     */
    public void initialize(Context applicationContext, String APIKey) {
        initialize(applicationContext, APIKey, "", "", null, false);
    }

    public void onStartSession(Context applicationContext, String APIKey, String loc, String ext, Hashtable<String, String> page_params) {
        initialize(applicationContext, APIKey, loc, ext, page_params, true);
    }

    /**
     * The argument checks throw to the caller before any state changes. After them, failures while
     * reading the user agent are dropped silently, and failures while starting the session are
     * reported through LogInternalErrorCritical; neither reaches the caller.
     */
    private void initialize(Context applicationContext, String APIKey, String loc, String ext, Hashtable<String, String> page_params, boolean startSession) {
        if (applicationContext == null)
            throw new NullPointerException("Null context");

        if (APIKey == null || APIKey.length() == 0)
            throw new IllegalArgumentException("Api key not specified");

        try {
            if (_userAgent == null) {
                _userAgent = TallavexStatic.GetUserAgent(applicationContext);
            }
        } catch (Exception ex) {}

        try {
            startSession(applicationContext, APIKey, loc, ext, page_params, startSession);
        }  catch (Exception ex) {
            tallavexLogger.LogInternalErrorCritical(ex);
        }
    }

    public void onEndSession(Context applicationContext) {
        onEndSession(applicationContext, null);
    }

    private void startSession(Context applicationContext, String APIKey, String loc, String ext, Hashtable<String, String> page_params, boolean startSession) {
        // A missing connectivity service or a failing cast throws here and is caught in
        // initialize. The active network info can be null when no network is up, and it is passed
        // on as is.
        tallavexLogger.InitLogger(applicationContext, this._userAgent, APIKey, (TelephonyManager) applicationContext.getSystemService(Context.TELEPHONY_SERVICE), ((ConnectivityManager) applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo(), dbLockObject);

        // The start event goes through onEvent, so it is filtered too, although the session names
        // always pass EventNameAllowed.
        if (startSession)
            onEvent("BGO_APP_SESSION_START", loc, ext, page_params);
        // With offline storage on, the same poster task that postEvents queues is queued on the
        // shared thread right after start.
        if (tallavexLogger.UseOfflineStorage())
        {
            _handlerLooper.post(new TallavexPoster(this, false, false));
        }
    }

    public void onEndSession(Context applicationContext, Hashtable<String, String> page_params) {
        onEndSession(applicationContext, "", "", page_params);
    }

    public void onEndSession(Context applicationContext, String loc, String ext, Hashtable<String, String> page_params) {
        // Every failure in ending the session is swallowed, so the caller gets no signal if the
        // end event or the final post fails.
        try {
            endSession(applicationContext, loc, ext, page_params);
        }  catch (Exception ex) {
        }
    }

    public void uninitialize(Context applicationContext) {
        // Location updates stop regardless of the posting flags.
        tallavexLogger.EndLocationUpdates();
        if (_postOnEndSession) {
            if (_postOnEndSessionAsync) {
                tallavexLogger.PersistDatabaseConnection(false);
                tallavexLogger.CloseDatabase();
                // The delay is in milliseconds: the session resume period in seconds times 1000,
                // plus ten seconds. With a period of 30, that is 30 * 1000 + 10000 = 40000 ms.
                _handlerLooper.postDelayed(new TallavexPoster(this), tallavexLogger.SessionResumePeriod() * 1000 + 10000L);
            } else {
                // Synchronous path: this posts on the calling thread and blocks it until
                // PostEvents returns.
                tallavexLogger.PostEvents(true, true);
            }
        }
    }

    public void onEvent(String event_name) {
        onEvent(event_name, null, null, null);
    }

    private void endSession(Context applicationContext, String loc, String ext, Hashtable<String, String> page_params) {
        // The end event is handed to the logger before uninitialize, so it is already logged when
        // the final post is triggered.
        onEvent("BGO_APP_SESSION_END", loc, ext, page_params);
        uninitialize(applicationContext);
    }

    public void onEvent(String event_name, String loc) {
        onEvent(event_name, loc, null, null);
    }

    public void onEvent(String event_name, String loc, String ext) {
        onEvent(event_name, loc, ext, null);
    }

    public void onEvent(String event_name, String loc, Hashtable<String, String> page_params) {
        onEvent(event_name, loc, null, page_params);
    }

    /**
     * Central entry point for all named events. Any exception from filtering or logging is
     * swallowed.
     */
    public void onEvent(String event_name, String loc, String ext, Hashtable<String, String> page_params) {
        try {
            if (EventNameAllowed(event_name)) {
                tallavexLogger.LogEvent(event_name, loc, ext, page_params);
            }
        }  catch (Exception ex) {
        }
    }

    /**
     * With no active levels there is no filtering. With levels active, the four session and idle
     * names always pass, and any other name passes only if at least one active level's row lists
     * it. For example, with active indices [0, 2] and only row 2 listing BGO_APP_SEARCH, a search
     * event returns true while index 2 is checked, and BGO_APP_PAGEVIEW, listed nowhere, falls
     * through to false.
     */
    private boolean EventNameAllowed(String event_name) {
        // Session and idle events are always allowed
        boolean ok_logging_level = true;
        if (this._active_logging_levels.size() > 0) {
            if ("BGO_APP_SESSION_START".equals(event_name)
                    || "BGO_APP_SESSION_END".equals(event_name)
                    || "BGO_APP_IDLE_START".equals(event_name)
                    || "BGO_APP_IDLE_END".equals(event_name)) {
                ok_logging_level = true;
            }
            else {
                ok_logging_level = false;
            }
            if (!ok_logging_level) {
                for (int e: this._active_logging_levels)
                {
                    String[] logging_level_events = this._logging_level_events[e];
                    if (logging_level_events != null) {
                        for (String allowed_event: logging_level_events)
                        {
                            // The reference check lets a null name match a null entry; otherwise
                            // equals compares the contents.
                            if (event_name == allowed_event || (event_name != null && event_name.equals(allowed_event)))
                            {
                                // We find a logging level that keeps it - unnecessary to continue further.
                                return true;
                            }
                        }
                    }
                }
            }
        }
        return ok_logging_level;
    }

    public void onDemandVideoStart() {
        onDemandVideoStart(null);
    }

    public void onDemandVideoStart(String loc) {
        onDemandVideoStart(loc, null, null);
    }

    public void onDemandVideoStart(String loc, String ext) {
        onDemandVideoStart(loc, ext, null);
    }

    public void onDemandVideoStart(String loc, Hashtable<String, String> page_params) {
        onDemandVideoStart(loc, null, page_params);
    }

    /**
     * Changes the caller's table in place by adding or overwriting BGO_VIDEOTYPE. A null table is
     * replaced with a new one, so the video type is always sent.
     */
    public void onDemandVideoStart(String loc, String ext,  Hashtable<String, String> page_params) {
        try {
            if (page_params == null) {
                page_params = new Hashtable<String, String>();
            }

            page_params.put("BGO_VIDEOTYPE", "ONDEMAND");
            onEvent("BGO_APP_VIDEO_START", loc, ext, page_params);
        }  catch (Exception ex) {

        }
    }

    public void onDemandVideoStop() {
        onDemandVideoStop(null);
    }

    public void onDemandVideoStop(String loc) {
        onDemandVideoStop(loc, null, null);
    }

    public void onDemandVideoStop(String loc, String ext) {
        onDemandVideoStop(loc, ext, null);
    }

    public void onDemandVideoStop(String loc, Hashtable<String, String> page_params) {
        onDemandVideoStop(loc, null, page_params);
    }

    /**
     * Stop counterpart of the on-demand start, with the same ONDEMAND tag and the same in-place
     * change to page_params.
     */
    public void onDemandVideoStop(String loc, String ext,  Hashtable<String, String> page_params) {
        try {
            if (page_params == null) {
                page_params = new Hashtable<String, String>();
            }

            page_params.put("BGO_VIDEOTYPE", "ONDEMAND");
            onEvent("BGO_APP_VIDEO_STOP", loc, ext, page_params);
        }  catch (Exception ex) {

        }
    }

    public void onLiveVideoStart() {
        onLiveVideoStart(null);
    }

    public void onLiveVideoStart(String loc) {
        onLiveVideoStart(loc, null, null);
    }

    public void onLiveVideoStart(String loc, String ext) {
        onLiveVideoStart(loc, ext, null);
    }

    public void onLiveVideoStart(String loc, Hashtable<String, String> page_params) {
        onLiveVideoStart(loc, null, page_params);
    }

    /**
     * Same as the on-demand start, but tags the event LIVE and changes the caller's table in the
     * same way.
     */
    public void onLiveVideoStart(String loc, String ext,  Hashtable<String, String> page_params) {
        try {
            if (page_params == null) {
                page_params = new Hashtable<String, String>();
            }

            page_params.put("BGO_VIDEOTYPE", "LIVE");
            onEvent("BGO_APP_VIDEO_START", loc, ext, page_params);
        }  catch (Exception ex) {

        }
    }

    public void onLiveVideoStop() {
        onLiveVideoStop(null);
    }

    public void onLiveVideoStop(String loc) {
        onLiveVideoStop(loc, null, null);
    }

    public void onLiveVideoStop(String loc, String ext) {
        onLiveVideoStop(loc, ext, null);
    }

    public void onLiveVideoStop(String loc, Hashtable<String, String> page_params) {
        onLiveVideoStop(loc, null, page_params);
    }

    /**
     * Live counterpart of the stop event, tagged LIVE.
     */
    public void onLiveVideoStop(String loc, String ext,  Hashtable<String, String> page_params) {
        try {
            if (page_params == null) {
                page_params = new Hashtable<String, String>();
            }

            page_params.put("BGO_VIDEOTYPE", "LIVE");
            onEvent("BGO_APP_VIDEO_STOP", loc, ext, page_params);
        }  catch (Exception ex) {

        }
    }

    public void onIdle() {
        onIdle(null);
    }

    public void onIdle(String loc) {
        onIdle(loc, null, null);
    }

    public void onIdle(String loc, String ext) {
        onIdle(loc, ext, null);
    }

    public void onIdle(String loc, Hashtable<String, String> page_params) {
        onIdle(loc, null, page_params);
    }

    public void onIdle(String loc, String ext, Hashtable<String, String> page_params) {
        try {
            // BGO_APP_IDLE_START is one of the names EventNameAllowed always lets through,
            // whatever logging level is set.
            onEvent("BGO_APP_IDLE_START", loc, ext, page_params);
        }  catch (Exception ex) {
        }
    }

    public void onResume() {
        onResume(null);
    }

    public void onResume(String loc) {
        onResume(loc, null, null);
    }

    public void onResume(String loc, String ext) {
        onResume(loc, ext, null);
    }

    public void onResume(String loc, Hashtable<String, String> page_params) {
        onResume(loc, null, page_params);
    }

    public void onResume(String loc, String ext, Hashtable<String, String> page_params) {
        try {
            // Pairs with onIdle; BGO_APP_IDLE_END is likewise never filtered out.
            onEvent("BGO_APP_IDLE_END", loc, ext, page_params);
        }  catch (Exception ex) {
        }
    }

    public void onSearch() {
        onSearch(null);
    }

    public void onSearch(String loc) {
        onSearch(loc, null, null);
    }

    public void onSearch(String loc, String ext) {
        onSearch(loc, ext, null);
    }

    public void onSearch(String loc, Hashtable<String, String> page_params) {
        onSearch(loc, null, page_params);
    }

    public void onSearch(String loc, String ext, Hashtable<String, String> page_params) {
        try {
            // Unlike the idle names, BGO_APP_SEARCH is dropped when a logging level is active and
            // no active level lists it.
            onEvent("BGO_APP_SEARCH", loc, ext, page_params);
        }  catch (Exception ex) {
        }
    }

    public void onPageView() {
        onPageView(null);
    }

    public void onPageView(String loc) {
        onPageView(loc, null, null);
    }

    public void onPageView(String loc, String ext) {
        onPageView(loc, ext, null);
    }

    public void onPageView(String loc, Hashtable<String, String> page_params) {
        onPageView(loc, null, page_params);
    }

    public void onPageView(String loc, String ext, Hashtable<String, String> page_params) {
        try {
            // Filtered like search: with active levels set, a page view needs BGO_APP_PAGEVIEW in
            // an active level's row.
            onEvent("BGO_APP_PAGEVIEW", loc, ext, page_params);
        }  catch (Exception ex) {
        }
    }

    public void onError(String description, String loc, String ext) {
        onError(description, loc, ext, null);
    }

    /**
     * Goes straight to LogEventError, so errors skip EventNameAllowed and are logged under any
     * logging level. Failures are reported as internal errors instead of being swallowed.
     */
    public void onError(String description, String loc, String ext, Hashtable<String, String> page_params) {
        try {
            tallavexLogger.LogEventError(loc, ext, description, page_params);
        }  catch (Exception ex) {
            tallavexLogger.LogInternalErrorCritical(ex);
        }
    }

    public String viewBatch() { return tallavexLogger.viewBatch(); }

    private int getOrdinalIndex(TallavexLoggingLevel logging_level) {
        ArrayList<Integer> ordinals = getOrdinalIndices(logging_level.value());
        // -1 marks a level whose value matches no non-ALL level; setLoggingLevelEvents then
        // ignores the call.
        if (ordinals.size() == 0) {
            return -1;
        }
        // The first ordinal is the smallest index in the list.
        return ordinals.get(0);
    }

    /**
     * Decomposes a mask into ordinal indices among the levels other than ALL, in valuesCached
     * order; ALL is skipped and does not use up an index. A level matches when all of its bits are
     * set in the mask: a value of 4 matches a mask of 5, since 4 & 5 == 4, while a value of 2 does
     * not, since 2 & 5 == 0.
     */
    private ArrayList<Integer> getOrdinalIndices(int logging_level)
    {
        ArrayList<Integer> ordinals = new ArrayList<Integer>();
        int loopIndex = 0;
        for (TallavexLoggingLevel counter: TallavexLoggingLevel.valuesCached()) {
            if (counter != TallavexLoggingLevel.ALL) {
                if ((counter.value() & logging_level) == counter.value()) {
                    ordinals.add(loopIndex);
                }
                loopIndex++;
            }
        }
        return ordinals;
    }

    private void postEventNow() {
        // Same task that startSession queues for offline storage; this returns before the task
        // runs.
        _handlerLooper.post(new TallavexPoster(this, false, false));
    }
}

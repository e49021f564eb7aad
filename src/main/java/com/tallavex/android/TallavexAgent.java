/*
 * A static facade over one TallavexAgentImpl instance, which is created once when the class is
 * initialized and kept for the life of the class. Every public method passes its arguments through
 * unchanged and returns whatever that instance returns. Logging options, session options, URLs and
 * the user id are all held by that one instance, so a setting made from any caller affects all
 * later calls in the process. This class adds no checks, defaults, conversions or locking of its
 * own. Any required call order, and the handling of null or empty input, is left to the
 * implementation.
 */
package com.tallavex.android;

import android.content.Context;

import java.util.Hashtable;

/**
 * Static entry point that delegates every call to a shared TallavexAgentImpl.
 */
public class TallavexAgent {
    /**
     * The field is static and final, so the one reference is fixed after class initialization and
     * is never replaced, not even by uninitialize. Because it is the class's only state, every
     * static method on this class reads and changes the same object.
     */
    private final static TallavexAgentImpl _tallavexAgent;

    static {
        // The static initializer runs once, the first time the class is used, and the JVM makes
        // that step thread-safe. If the constructor throws, the first caller gets an
        // ExceptionInInitializerError, and every later use of the class fails with
        // NoClassDefFoundError.
        _tallavexAgent = new TallavexAgentImpl();
    }

    /**
     * The eventsList array reference is handed over as it is, with no copy made at this level.
     * Whether later changes to the caller's array are seen depends on what the implementation does
     * with it.
     */
    public static void setLoggingLevelEvents(TallavexLoggingLevel loggingLevel, String[] eventsList) {
        _tallavexAgent.setLoggingLevelEvents(loggingLevel, eventsList);
    }

    /**
     * Both setLoggingLevel overloads reach the instance, one with the enum and one with a raw int.
     * getLoggingLevel reports the level as an int whichever overload set it.
     */
    public static void setLoggingLevel(TallavexLoggingLevel loggingLevel) {
        _tallavexAgent.setLoggingLevel(loggingLevel);
    }

    /**
     * No mapping or range check happens here, so the int goes through untouched. Any value outside
     * the expected levels is handled only by the implementation.
     */
    public static void setLoggingLevel(int loggingLevel) {
        _tallavexAgent.setLoggingLevel(loggingLevel);
    }

    /**
     * The result is the int the implementation holds, not a TallavexLoggingLevel. A caller that
     * wants the enum back must do that mapping itself.
     */
    public static int getLoggingLevel() {
        return _tallavexAgent.getLoggingLevel();
    }

    public static void setLogEnabled(boolean logEvents) {
        _tallavexAgent.setLogEnabled(logEvents);
    }

    public static boolean getLogEnabled() {
        return _tallavexAgent.getLogEnabled();
    }

    /**
     * This setter and the one for continue-session seconds only store a value on the shared
     * instance. The value matters only where the implementation reads it, so setting it after a
     * session has started may or may not affect that session.
     */
    public static void setPersistDatabaseConnection(boolean persistDatabaseConnection) {
        _tallavexAgent.setPersistDatabaseConnection(persistDatabaseConnection);
    }

    public static boolean getPersistDatabaseConnection() {
        return _tallavexAgent.getPersistDatabaseConnection();
    }

    public static void setContinueSessionSeconds(int continueSessionSeconds) {
        _tallavexAgent.setContinueSessionSeconds(continueSessionSeconds);
    }

    public static int getContinueSessionSeconds() {
        return _tallavexAgent.getContinueSessionSeconds();
    }

    public static void setUseOfflineStorage(boolean useOfflineStorage) {
        _tallavexAgent.setUseOfflineStorage(useOfflineStorage);
    }

    public static boolean getUseOfflineStorage() {
        return _tallavexAgent.getUseOfflineStorage();
    }

    public static void setApplicationVersion(String applicationVersion) {
        _tallavexAgent.setApplicationVersion(applicationVersion);
    }

    public static String getApplicationVersion() {
        return _tallavexAgent.getApplicationVersion();
    }

    public static void setUserId(String userId) {
        _tallavexAgent.setUserId(userId);
    }

    public static String getUserId() {
        return _tallavexAgent.getUserId();
    }


    /**
     * The URL string goes through without any parsing or validation. A malformed or null value is
     * caught, if at all, only by the implementation.
     */
    public static void setPostURL(String postURL) {
        _tallavexAgent.setPostURL(postURL);
    }

    public static String getPostURL() {
        return _tallavexAgent.getPostURL();
    }

    public static void setApplicationType(String applicationType) {
        _tallavexAgent.setApplicationType(applicationType);
    }

    public static String getApplicationType() {
        return _tallavexAgent.getApplicationType();
    }

    public static void setApplicationChannel(String applicationChannel) {
        _tallavexAgent.setApplicationChannel(applicationChannel);
    }

    public static String getApplicationChannel() {
        return _tallavexAgent.getApplicationChannel();
    }

    public static void setFindLocation(boolean findLocation) {
        _tallavexAgent.setFindLocation(findLocation);
    }

    public static boolean getFindLocation() {
        return _tallavexAgent.getFindLocation();
    }

    /**
     * The getter/setter pairs for post-on-end-session and its async variant read and write two
     * separate values on the instance. This facade does not link them to each other.
     */
    public static boolean getPostOnEndSession() {
        return _tallavexAgent.getPostOnEndSession();
    }

    public static void setPostOnEndSession(boolean postOnEndSession) {
        _tallavexAgent.setPostOnEndSession(postOnEndSession);
    }

    public static boolean getPostOnEndSessionAsync() {
        return _tallavexAgent.getPostOnEndSessionAsync();
    }

    public static void setPostOnEndSessionAsync(boolean postOnEndSessionAsync) {
        _tallavexAgent.setPostOnEndSessionAsync(postOnEndSessionAsync);
    }

    public static int getMaximumEventsPerProfile() {
        return _tallavexAgent.getMaximumEventsPerProfile();
    }

    /**
     * The int goes through unchecked. Zero, negative or very large limits are passed on exactly as
     * given.
     */
    public static void setMaximumEventsPerProfile(int maximumEventsPerProfile) {
        _tallavexAgent.setMaximumEventsPerProfile(maximumEventsPerProfile);
    }

    /**
     * Unlike the other getters, this reads the tallavexLogger field of the instance directly instead
     * of calling a method on it. If that field is null at the time of the call, the
     * NullPointerException reaches the caller, since nothing here catches it.
     */
    public static String getTallavexUserId() {
        return _tallavexAgent.tallavexLogger.TallavexUserId();
    }

    /**
     * Like setPostURL, the string is passed on unchanged and is not checked for form here.
     */
    public static void setIdentifierURL(String identifierURL) {
        _tallavexAgent.setIdentifierURL(identifierURL);
    }

    public static String getIdentifierURL() {
        return _tallavexAgent.getIdentifierURL();
    }

    public static void setIdentifyTallavexUser(boolean identifyTallavexUser) {
        _tallavexAgent.setIdentifyTallavexUser(identifyTallavexUser);
    }

    public static boolean getIdentifyTallavexUser() {
        return _tallavexAgent.getIdentifyTallavexUser();
    }

    /**
     * This method takes no arguments and returns nothing, so the caller cannot tell from here
     * whether any events were sent.
     */
    public static void postEvents() {
        _tallavexAgent.postEvents();
    }

    /**
     * The three onStartSession overloads each call the impl overload with the same parameter list.
     * Nothing is filled in here for an omitted value, detail or parameter table, so any defaults
     * come from the implementation.
     */
    public static void onStartSession(Context applicationContext, String applicationKey) {
        _tallavexAgent.onStartSession(applicationContext, applicationKey);
    }

    /**
     * The Hashtable is passed by reference and not copied here. Hashtable also rejects null keys
     * and values, so a table built for this call cannot hold null entries.
     */
    public static void onStartSession(Context applicationContext, String applicationKey, Hashtable<String, String> eventParameters) {
        _tallavexAgent.onStartSession(applicationContext, applicationKey, eventParameters);
    }

    public static void onStartSession(Context applicationContext, String applicationKey, String eventValue, String eventDetail, Hashtable<String, String> eventParameters) {
        _tallavexAgent.onStartSession(applicationContext, applicationKey, eventValue, eventDetail, eventParameters);
    }

    /**
     * initialize takes the same context and key as the two-argument onStartSession but calls a
     * different impl method. The difference between them lies entirely in the implementation.
     */
    public static void initialize(Context applicationContext, String applicationKey) {
        _tallavexAgent.initialize(applicationContext, applicationKey);
    }

    /**
     * As with onStartSession, each onEndSession overload maps one-to-one onto an impl overload,
     * with no default arguments supplied here.
     */
    public static void onEndSession(Context applicationContext) {
        _tallavexAgent.onEndSession(applicationContext);
    }

    public static void onEndSession(Context applicationContext, Hashtable<String, String> eventParameters) {
        _tallavexAgent.onEndSession(applicationContext, eventParameters);
    }

    public static void onEndSession(Context applicationContext, String eventValue, String eventDetail, Hashtable<String, String> eventParameters) {
        _tallavexAgent.onEndSession(applicationContext, eventValue, eventDetail, eventParameters);
    }

    /**
     * Each onEvent overload calls the impl overload with the same signature. Only the argument
     * list chooses which one runs, since the name and value reach it unchanged.
     */
    public static void onEvent(String eventName) {
        _tallavexAgent.onEvent(eventName);
    }

    public static void onEvent(String eventName, String eventValue) {
        _tallavexAgent.onEvent(eventName, eventValue);
    }

    /**
     * This overload and the one taking a Hashtable as the third argument both accept (String,
     * String, X). So onEvent("a", "b", null) does not compile, and a cast to String or Hashtable
     * is needed to pick one.
     */
    public static void onEvent(String eventName, String eventValue, String eventDetail) {
        _tallavexAgent.onEvent(eventName, eventValue, eventDetail);
    }

    /**
     * Here eventParameters replaces eventDetail, rather than being added to it. A caller who needs
     * both must use the four-argument overload.
     */
    public static void onEvent(String eventName, String eventValue, Hashtable<String, String> eventParameters) {
        _tallavexAgent.onEvent(eventName, eventValue, eventParameters);
    }

    public static void onEvent(String eventName, String eventValue, String eventDetail, Hashtable<String, String> eventParameters) {
        _tallavexAgent.onEvent(eventName, eventValue, eventDetail, eventParameters);
    }

    /**
     * The onDemandVideoStart, onDemandVideoStop, onLiveVideoStart, onLiveVideoStop, onIdle,
     * onResume, onSearch and onPageView groups all share one five-overload pattern. Each group
     * takes no argument, a value, a value and detail, a value and table, or all three.
     */
    public static void onDemandVideoStart() {
        _tallavexAgent.onDemandVideoStart();
    }

    public static void onDemandVideoStart(String eventValue) {
        _tallavexAgent.onDemandVideoStart(eventValue);
    }

    /**
     * As with onEvent, calling this with a literal null second argument matches both (String,
     * String) and (String, Hashtable), so the call will not compile without a cast. The same holds
     * for every two-argument overload in the groups below.
     */
    public static void onDemandVideoStart(String eventValue, String eventDetail) {
        _tallavexAgent.onDemandVideoStart(eventValue, eventDetail);
    }

    public static void onDemandVideoStart(String eventValue, Hashtable<String, String> eventParameters) {
        _tallavexAgent.onDemandVideoStart(eventValue, eventParameters);
    }

    public static void onDemandVideoStart(String eventValue, String eventDetail,
                                          Hashtable<String, String> eventParameters) {
        _tallavexAgent.onDemandVideoStart(eventValue, eventDetail, eventParameters);
    }

    public static void onDemandVideoStop() {
        _tallavexAgent.onDemandVideoStop();
    }

    public static void onDemandVideoStop(String eventValue) {
        _tallavexAgent.onDemandVideoStop(eventValue);
    }

    public static void onDemandVideoStop(String eventValue, String eventDetail) {
        _tallavexAgent.onDemandVideoStop(eventValue, eventDetail);
    }

    public static void onDemandVideoStop(String eventValue, Hashtable<String, String> eventParameters) {
        _tallavexAgent.onDemandVideoStop(eventValue, eventParameters);
    }

    public static void onDemandVideoStop(String eventValue, String eventDetail,
                                         Hashtable<String, String> eventParameters) {
        _tallavexAgent.onDemandVideoStop(eventValue, eventDetail, eventParameters);
    }

    public static void onLiveVideoStart() {
        _tallavexAgent.onLiveVideoStart();
    }

    public static void onLiveVideoStart(String eventValue) {
        _tallavexAgent.onLiveVideoStart(eventValue);
    }

    public static void onLiveVideoStart(String eventValue, String eventDetail) {
        _tallavexAgent.onLiveVideoStart(eventValue, eventDetail);
    }

    public static void onLiveVideoStart(String eventValue, Hashtable<String, String> eventParameters) {
        _tallavexAgent.onLiveVideoStart(eventValue, eventParameters);
    }

    public static void onLiveVideoStart(String eventValue, String eventDetail,
                                        Hashtable<String, String> eventParameters) {
        _tallavexAgent.onLiveVideoStart(eventValue, eventDetail, eventParameters);
    }

    public static void onLiveVideoStop() {
        _tallavexAgent.onLiveVideoStop();
    }

    public static void onLiveVideoStop(String eventValue) {
        _tallavexAgent.onLiveVideoStop(eventValue);
    }

    public static void onLiveVideoStop(String eventValue, String eventDetail) {
        _tallavexAgent.onLiveVideoStop(eventValue, eventDetail);
    }

    public static void onLiveVideoStop(String eventValue, Hashtable<String, String> eventParameters) {
        _tallavexAgent.onLiveVideoStop(eventValue, eventParameters);
    }

    public static void onLiveVideoStop(String eventValue, String eventDetail,
                                       Hashtable<String, String> eventParameters) {
        _tallavexAgent.onLiveVideoStop(eventValue, eventDetail, eventParameters);
    }

    public static void onIdle() {
        _tallavexAgent.onIdle();
    }

    public static void onIdle(String eventValue) {
        _tallavexAgent.onIdle(eventValue);
    }

    public static void onIdle(String eventValue, String eventDetail) {
        _tallavexAgent.onIdle(eventValue, eventDetail);
    }

    public static void onIdle(String eventValue, Hashtable<String, String> eventParameters) {
        _tallavexAgent.onIdle(eventValue, eventParameters);
    }

    public static void onIdle(String eventValue, String eventDetail,
                              Hashtable<String, String> eventParameters) {
        _tallavexAgent.onIdle(eventValue, eventDetail, eventParameters);
    }

    public static void onResume() {
        _tallavexAgent.onResume();
    }

    public static void onResume(String eventValue) {
        _tallavexAgent.onResume(eventValue);
    }

    public static void onResume(String eventValue, String eventDetail) {
        _tallavexAgent.onResume(eventValue, eventDetail);
    }

    public static void onResume(String eventValue, Hashtable<String, String> eventParameters) {
        _tallavexAgent.onResume(eventValue, eventParameters);
    }

    public static void onResume(String eventValue, String eventDetail,
                                Hashtable<String, String> eventParameters) {
        _tallavexAgent.onResume(eventValue, eventDetail, eventParameters);
    }

    public static void onSearch() {
        _tallavexAgent.onSearch();
    }

    public static void onSearch(String eventValue) {
        _tallavexAgent.onSearch(eventValue);
    }

    public static void onSearch(String eventValue, String eventDetail) {
        _tallavexAgent.onSearch(eventValue, eventDetail);
    }

    public static void onSearch(String eventValue, Hashtable<String, String> eventParameters) {
        _tallavexAgent.onSearch(eventValue, eventParameters);
    }

    public static void onSearch(String eventValue, String eventDetail,
                                Hashtable<String, String> eventParameters) {
        _tallavexAgent.onSearch(eventValue, eventDetail, eventParameters);
    }

    public static void onPageView() {
        _tallavexAgent.onPageView();
    }

    public static void onPageView(String eventValue) {
        _tallavexAgent.onPageView(eventValue);
    }

    public static void onPageView(String eventValue, String eventDetail) {
        _tallavexAgent.onPageView(eventValue, eventDetail);
    }

    public static void onPageView(String eventValue, Hashtable<String, String> eventParameters) {
        _tallavexAgent.onPageView(eventValue, eventParameters);
    }

    public static void onPageView(String eventValue, String eventDetail,
                                  Hashtable<String, String> eventParameters) {
        _tallavexAgent.onPageView(eventValue, eventDetail, eventParameters);
    }

    /**
     * onError has no overload without errorClass. The shortest form takes all three strings, and
     * the second form adds a parameter table.
     */
    public static void onError(String message, String errorId, String errorClass) {
        _tallavexAgent.onError(message, errorId, errorClass);
    }

    public static void onError(String message, String errorId, String errorClass, Hashtable<String, String> errorParameters) {
        _tallavexAgent.onError(message, errorId, errorClass, errorParameters);
    }

    /**
     * The string returned is whatever the implementation builds, and it may be null. This facade
     * does no formatting of it.
     */
    public static String viewBatch() {
        return _tallavexAgent.viewBatch();
    }

    /**
     * uninitialize cannot reset the static field, because that field is final. Any call made after
     * this one still reaches the same implementation instance, in whatever state uninitialize left
     * it.
     */
    public static void uninitialize(Context applicationContext) {
        _tallavexAgent.uninitialize(applicationContext);
    }
}

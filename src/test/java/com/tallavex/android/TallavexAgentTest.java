/*
 * Checks the agent end to end through viewBatch, which shows the batch without posting or marking
 * anything. One test goes through the static TallavexAgent facade and its settings; the others
 * build their own TallavexAgentImpl, so filter levels, limits and started sessions do not carry
 * over between them. Each test reads the JSON profiles back and compares event names as
 * space-joined strings.
 */
package com.tallavex.android;

import static org.junit.Assert.*;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Hashtable;

@RunWith(RobolectricTestRunner.class)
public class TallavexAgentTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private static Hashtable<String, String> params(String key, String value) {
        Hashtable<String, String> params = new Hashtable<String, String>();
        params.put(key, value);
        return params;
    }

    /**
     * Joins one key of each record with spaces; a missing key adds an empty string, and only the
     * ends are trimmed.
     */
    private static String names(JSONArray records, String key) throws Exception {
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < records.length(); i++) {
            names.append(records.getJSONObject(i).optString(key)).append(' ');
        }
        return names.toString().trim();
    }

    @Test
    public void sessionBatchHoldsProfileSettingsKeptEventsAndErrors() throws Exception {
        TallavexAgent.setApplicationVersion("2.1");
        TallavexAgent.setUserId("user-7");
        TallavexAgent.setApplicationType("game");
        TallavexAgent.setApplicationChannel("store");
        TallavexAgent.setContinueSessionSeconds(45);
        // dropped is not listed for any active level, so it is filtered out, while the
        // session-start and idle events reach the batch without being listed.
        TallavexAgent.setLoggingLevelEvents(TallavexLoggingLevel.LOW, new String[]{"kept", "BGO_APP_VIDEO_START", "BGO_APP_VIDEO_STOP", "BGO_APP_SEARCH", "BGO_APP_PAGEVIEW"});
        TallavexAgent.setLoggingLevel(TallavexLoggingLevel.LOW);
        assertEquals("2.1", TallavexAgent.getApplicationVersion());
        assertEquals(45, TallavexAgent.getContinueSessionSeconds());
        // getLoggingLevel gives the bit value, and LOW is 1.
        assertEquals(1, TallavexAgent.getLoggingLevel());

        // The start parameters go onto the BGO_APP_SESSION_START event, the first one in the
        // batch.
        TallavexAgent.onStartSession(context, "app-key", "start", "first", params("from", "launcher"));
        TallavexAgent.onEvent("kept", "v1", "d1", params("p", "q"));
        TallavexAgent.onEvent("dropped", "v2");
        TallavexAgent.onDemandVideoStart("clip");
        TallavexAgent.onLiveVideoStop("channel", "news");
        // onIdle and onResume record BGO_APP_IDLE_START and BGO_APP_IDLE_END.
        TallavexAgent.onIdle();
        TallavexAgent.onResume();
        TallavexAgent.onSearch("query");
        TallavexAgent.onPageView("home");
        TallavexAgent.onError("it broke", "E1", "Crash", params("where", "menu"));

        JSONArray batch = new JSONArray(TallavexAgent.viewBatch());
        assertEquals(1, batch.length());
        JSONObject profile = batch.getJSONObject(0);
        assertEquals("app-key", profile.getString("ApplicationId"));
        assertEquals("2.1", profile.getString("ApplicationVersion"));
        assertEquals("user-7", profile.getString("UserId"));
        assertEquals("game", profile.getString("ApplicationType"));
        assertEquals("store", profile.getString("ApplicationChannel"));
        // The ContinueSessionSeconds setting appears in the profile as SessionRestartTime.
        assertEquals(45, profile.getInt("SessionRestartTime"));
        assertEquals(android.os.Build.MODEL, profile.getString("DeviceModel"));
        // The test expects the emulated device's active network to be mobile.
        assertEquals("MOBILE", profile.getString("ConnectionType"));

        JSONArray events = profile.getJSONArray("Events");
        // Names follow call order, with the start event first and dropped missing.
        assertEquals("BGO_APP_SESSION_START kept BGO_APP_VIDEO_START BGO_APP_VIDEO_STOP BGO_APP_IDLE_START BGO_APP_IDLE_END BGO_APP_SEARCH BGO_APP_PAGEVIEW",
                names(events, "EventName"));
        assertEquals("launcher", events.getJSONObject(0).getJSONObject("Parameters").getString("from"));
        JSONObject kept = events.getJSONObject(1);
        assertEquals("v1", kept.getString("EventValue"));
        assertEquals("d1", kept.getString("EventDetail"));
        assertEquals("q", kept.getJSONObject("Parameters").getString("p"));
        // Time is checked only as positive, because it is the clock at recording.
        assertTrue(kept.getLong("Time") > 0);
        // Video events carry their kind in BGO_VIDEOTYPE: ONDEMAND for onDemandVideoStart and LIVE
        // for onLiveVideoStop.
        assertEquals("ONDEMAND", events.getJSONObject(2).getJSONObject("Parameters").getString("BGO_VIDEOTYPE"));
        assertEquals("LIVE", events.getJSONObject(3).getJSONObject("Parameters").getString("BGO_VIDEOTYPE"));

        JSONObject error = profile.getJSONArray("Errors").getJSONObject(0);
        assertEquals("E1", error.getString("ErrorId"));
        assertEquals("Crash", error.getString("ErrorClass"));
        assertEquals("it broke", error.getString("Message"));
        assertEquals("menu", error.getJSONObject("Parameters").getString("where"));
    }

    @Test
    public void startRefusesNullContextAndEmptyKeyAndInitializeRecordsNoEvent() throws Exception {
        TallavexAgentImpl agent = new TallavexAgentImpl();
        try {
            // A null context fails at once with NullPointerException and an empty key with
            // IllegalArgumentException; the empty batch checked afterwards shows that neither left
            // a profile.
            agent.onStartSession(null, "k");
            fail();
        } catch (NullPointerException expected) {
        }
        try {
            agent.onStartSession(context, "");
            fail();
        } catch (IllegalArgumentException expected) {
        }
        assertEquals("[]", agent.viewBatch());
        // initialize starts a profile but records no session-start event, unlike onStartSession.
        agent.initialize(context, "k");
        JSONArray batch = new JSONArray(agent.viewBatch());
        assertEquals("k", batch.getJSONObject(0).getString("ApplicationId"));
        assertEquals(0, batch.getJSONObject(0).getJSONArray("Events").length());
    }

    @Test
    public void levelFilterKeepsEventsOfEveryActiveLevelAndErrorsAtAnyLevel() throws Exception {
        TallavexAgentImpl agent = new TallavexAgentImpl();
        agent.setLoggingLevelEvents(TallavexLoggingLevel.LOW, new String[]{"low"});
        agent.setLoggingLevelEvents(TallavexLoggingLevel.MEDIUM, new String[]{"medium"});
        agent.setLoggingLevelEvents(TallavexLoggingLevel.HIGH, new String[]{"high"});
        // LOW | HIGH = 1 | 4 = 5, so medium, whose bit 2 is not set, is dropped.
        agent.setLoggingLevel(TallavexLoggingLevel.LOW.value() | TallavexLoggingLevel.HIGH.value());
        agent.initialize(context, "k");
        agent.onEvent("low");
        agent.onEvent("medium");
        agent.onEvent("high");
        // Errors pass at every level.
        agent.onError("m", "E", "C");
        JSONObject profile = new JSONArray(agent.viewBatch()).getJSONObject(0);
        assertEquals("low high", names(profile.getJSONArray("Events"), "EventName"));
        assertEquals(1, profile.getJSONArray("Errors").length());

        // ALL = 7 lets every level through.
        agent.setLoggingLevel(TallavexLoggingLevel.ALL);
        agent.onEvent("medium");
        // With logging off, events and errors are both dropped, so the counts stay at three events
        // and one error.
        agent.setLogEnabled(false);
        agent.onEvent("low");
        agent.onError("m", "E", "C");
        profile = new JSONArray(agent.viewBatch()).getJSONObject(0);
        // The second medium comes after high because records keep their recording order.
        assertEquals("low high medium", names(profile.getJSONArray("Events"), "EventName"));
        assertEquals(1, profile.getJSONArray("Errors").length());
    }

    @Test
    public void fullProfileIsFollowedByItsCopy() throws Exception {
        TallavexAgentImpl agent = new TallavexAgentImpl();
        // With two records per profile, five events fill e1 e2 and e3 e4, and e5 starts a third
        // profile.
        agent.setMaximumEventsPerProfile(2);
        agent.initialize(context, "k");
        for (int i = 1; i <= 5; i++) {
            agent.onEvent("e" + i);
        }
        JSONArray batch = new JSONArray(agent.viewBatch());
        assertEquals(3, batch.length());
        assertEquals("e1 e2", names(batch.getJSONObject(0).getJSONArray("Events"), "EventName"));
        assertEquals("e5", names(batch.getJSONObject(2).getJSONArray("Events"), "EventName"));
        // The third profile comes from the second, which came from the first, so it keeps the
        // application id.
        assertEquals("k", batch.getJSONObject(2).getString("ApplicationId"));
    }
}

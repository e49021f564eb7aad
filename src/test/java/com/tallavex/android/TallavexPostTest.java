/*
 * Robolectric tests that drive TallavexAgentImpl against a local AnalyticsServer and check what
 * each session keeps in its batch, read back through viewBatch() as a JSON array of profiles.
 * Every test gets a fresh server, and each agent is pointed at either "/post", which answers 200,
 * or "/missing", which answers 404. After each post or start, the test runs the agent's handler
 * looper so that background work is done before it asserts. Location tests instead idle the main
 * looper, where the LocationManager callbacks arrive.
 */
package com.tallavex.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;

import analytics.AnalyticsServer;

@RunWith(RobolectricTestRunner.class)
public class TallavexPostTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The test drives this looper itself: idle() runs the work that is due on it, and idleFor
     * moves Robolectric's clock forward so that delayed posts come due.
     */
    private final ShadowLooper handler = shadowOf(TallavexAgentImpl._handlerLooper.getLooper());
    private HttpServer server;
    private String url;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port, and the next line reads back the port it chose.
        // Because each test starts its own server, ids handed out by /id never carry over from one
        // test to another.
        server = AnalyticsServer.start(0);
        url = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private TallavexAgentImpl agent(String postPath) {
        TallavexAgentImpl agent = new TallavexAgentImpl();
        agent.setPostURL(url + postPath);
        return agent;
    }

    /**
     * Sums the "Events" arrays over every profile in the batch, so a session's count does not
     * depend on how many profiles the batch holds.
     */
    private static int events(TallavexAgentImpl agent) throws Exception {
        JSONArray batch = new JSONArray(agent.viewBatch());
        int events = 0;
        for (int i = 0; i < batch.length(); i++) {
            events += batch.getJSONObject(i).getJSONArray("Events").length();
        }
        return events;
    }

    /**
     * The idle() call makes the post finish before the agent is returned, so its result can be
     * checked at once.
     */
    private TallavexAgentImpl sessionPostedTo(String postPath) {
        TallavexAgentImpl agent = agent(postPath);
        agent.onStartSession(context, "k");
        agent.onEvent("e");
        agent.postEvents();
        handler.idle();
        return agent;
    }

    @Test
    public void postDropsWhatTheCollectorAcceptedAndKeepsTheRestOnError() throws Exception {
        // The 404 from "/missing" keeps both events, "e" and the one before it.
        assertEquals(2, events(sessionPostedTo("/missing")));
        TallavexAgentImpl accepted = sessionPostedTo("/post");
        assertEquals(0, events(accepted));
        // A 200 empties the events, but the open session's profile stays in the batch.
        assertEquals(1, new JSONArray(accepted.viewBatch()).length());
    }

    @Test
    public void synchronousEndPostsAtOnceAndFinishesTheProfile() throws Exception {
        TallavexAgentImpl agent = agent("/post");
        // With a synchronous end, the post happens inside onEndSession, so the check below needs
        // no looper idle and expects even the profile to be gone.
        agent.setPostOnEndSessionAsync(false);
        agent.onStartSession(context, "k");
        agent.onEvent("e");
        agent.onEndSession(context);
        assertEquals("[]", agent.viewBatch());
    }

    @Test
    public void asynchronousEndPostsAfterResumePeriodPlusTenSeconds() throws Exception {
        TallavexAgentImpl agent = agent("/post");
        // With a 5-second resume period, the test expects the post 5 + 10 = 15 seconds after the
        // end. At 14999 ms it has not happened, so both events are still held.
        agent.setContinueSessionSeconds(5);
        agent.onStartSession(context, "k");
        agent.onEndSession(context);
        handler.idleFor(Duration.ofMillis(14999));
        assertEquals(2, events(agent));
        agent.onStartSession(context, "k"); // resumed before the post
        // This reaches the 15000 ms mark. The test expects the post to clear the batch even though
        // the session was resumed, and expects the next event to be counted alone, so resuming
        // adds no event of its own.
        handler.idleFor(Duration.ofMillis(1));
        assertEquals("[]", agent.viewBatch());
        agent.onEvent("resumed");
        assertEquals(1, events(agent));
    }

    @Test
    public void fetchedIdIsTheSameForEverySessionOfOneDevice() throws Exception {
        TallavexAgentImpl agent = agent("/post");
        agent.setIdentifierURL(url + "/id");
        agent.setIdentifyTallavexUser(true);
        agent.onStartSession(context, "k");
        handler.idle();
        String id = agent.tallavexLogger.TallavexUserId();
        assertNotNull(id);
        assertEquals(id, new JSONArray(agent.viewBatch()).getJSONObject(0).getString("TallavexUserId"));

        // The stub server keys ids by the request's query string, so a second agent getting the
        // same id means both agents send the same device query.
        TallavexAgentImpl again = agent("/post");
        again.setIdentifierURL(url + "/id");
        again.setIdentifyTallavexUser(true);
        again.onStartSession(context, "k");
        handler.idle();
        assertEquals(id, again.tallavexLogger.TallavexUserId());
    }

    @Test
    public void offlineStoreKeepsEventsAcrossARestartAndPostsThemAtStart() throws Exception {
        // This agent, with offline storage off, has its session checked below: the restarted agent
        // must not see it.
        TallavexAgentImpl unstored = agent("/missing");
        unstored.onStartSession(context, "k");
        unstored.onEvent("lost");

        TallavexAgentImpl first = agent("/missing");
        first.setUseOfflineStorage(true);
        first.onStartSession(context, "k");
        first.onEvent("kept", "v");
        first.onError("m", "E", "C");
        handler.idle();

        TallavexAgentImpl restarted = agent("/missing");
        restarted.setUseOfflineStorage(true);
        restarted.onStartSession(context, "k");
        JSONArray batch = new JSONArray(restarted.viewBatch());
        // The two profiles are the first stored agent's and the restarted agent's own. Index 1 in
        // the check below shows the test expects one event ahead of "kept".
        assertEquals(2, batch.length()); // the profile recorded with offline storage off is not kept
        assertEquals("kept", batch.getJSONObject(0).getJSONArray("Events").getJSONObject(1).getString("EventName"));
        assertEquals("E", batch.getJSONObject(0).getJSONArray("Errors").getJSONObject(0).getString("ErrorId"));
        // This lets the start-time post run. It fails against "/missing", so the stored profiles
        // survive for the next agent.
        handler.idle();

        TallavexAgentImpl posted = agent("/post");
        posted.setUseOfflineStorage(true);
        posted.onStartSession(context, "k");
        handler.idle();
        // Pointed at "/post", the start-time post sends the stored events and removes them.
        assertEquals(0, events(posted));
        assertEquals(0, events(agent("/post")));
    }

    @Test
    public void locationFillsTheProfileUntilTheSessionEnds() throws Exception {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        TallavexAgentImpl agent = agent("/missing");
        agent.setFindLocation(true);
        agent.onStartSession(context, "k");
        shadowOf(locationManager).simulateLocation(location(1.5, 2.5));
        // The simulated fix is delivered on the main looper, not on the agent's handler looper.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        JSONObject profile = new JSONArray(agent.viewBatch()).getJSONObject(0);
        assertEquals(LocationManager.GPS_PROVIDER, profile.getString("LocationSource"));
        // Latitude is expected in LocationY and longitude in LocationX.
        assertEquals(1.5, profile.getDouble("LocationY"), 0);
        assertEquals(2.5, profile.getDouble("LocationX"), 0);

        // Turning off the post on end keeps the profile in the batch after onEndSession, so the
        // fix below can be checked against it.
        agent.setPostOnEndSession(false);
        agent.onEndSession(context);
        shadowOf(locationManager).simulateLocation(location(9, 9));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // The value is still 1.5, so the test expects the session's end to stop location updates
        // from reaching the profile.
        assertEquals(1.5, new JSONArray(agent.viewBatch()).getJSONObject(0).getDouble("LocationY"), 0);
    }

    private static Location location(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        return location;
    }
}

/*
 * Collects events and debug records into the current Session and uploads them when close() is
 * called. Entry points are synchronized on the Logger instance. close() stamps device, build, app,
 * clock and location fields onto the session's params. It then uploads in order: a JSON array to
 * jlog_url, a URL-encoded k=v string to logUrl, and a debug array to jdebug_url. Each upload is an
 * UploadDataTask POST. A 200 removes the body from pendingWriteLogs and queues a parsed reply in
 * logResponses. Each task then calls DemoActivity.processLogResponses on the main thread.
 */
package com.quatedor.devicealive.lib;

import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;

import com.quatedor.util.Log;
import com.quatedor.util.SystemConfig;
import com.quatedor.util.TimeSync;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Logger {
    private static final String LOG_ID = "Logger";

    //////////////////////////////////////////////////////////////////////
    public static class UploadDataTask extends AsyncTask<String, Void, Boolean> {
        private String url;

        /**
         * Reads logUrl when the task is built, not when it runs.
         */
        public UploadDataTask() {
            this.url = Config.getString("logUrl");
        }

        public UploadDataTask(String url) {
            this.url = url;
        }

        /**
         * params[0] is the whole request body. Returns true only for a 200 status, even when the
         * reply can't be parsed. Any exception yields false, and the connection is always
         * disconnected.
         */
        @Override
        protected Boolean doInBackground(String... params) {
            boolean success = false;

            String actionString = params[0];
            HttpURLConnection urlConn = null;

            try {
                Log.i(LOG_ID, "------------------------------- starting action upload");
                Log.i(LOG_ID, "------------------------------- actionString: " + actionString);
                URL myURL = new URL(url);

                urlConn = (HttpURLConnection) myURL.openConnection();
                urlConn.setConnectTimeout(Config.getInt("logConnectTimeout", 60000));
                // write the post data out
                urlConn.setDoOutput(true);
                long c0 = System.currentTimeMillis();
                // setDoOutput(true) before connecting makes this a body-carrying request; the body
                // is written after connect, then getResponseCode waits for the reply.
                urlConn.connect();
                long c2 = System.currentTimeMillis();

                OutputStream output = urlConn.getOutputStream();

                byte[] data = actionString.getBytes();
                int numBytes = data.length;
                output.write(data, 0, numBytes);
                try {
                    output.close();
                } catch (Exception e) {
                }

                // read the response
                int response = urlConn.getResponseCode();

                // As in JSONLoader, the server Date between the two local timestamps feeds
                // TimeSync.adjustError. A missing header gives -1 and is skipped.
                long stime = urlConn.getHeaderFieldDate("Date", -1);
                if (stime > 0)
                    TimeSync.adjustError(c0, stime, c2);

                if (response == 200) {
                    try {
                        // Removes one queued entry equal to this body. For a body never added,
                        // such as a debug upload, nothing changes.
                        Logger.pendingWriteLogs.remove(params[0]);
                    } catch (Exception e) {
                    }
                    try {
                        InputStream input = urlConn.getInputStream();
                        parseJSONResult(input);
                    } catch (Exception e) {
                    }
                    success = true;
                }

                Log.i(LOG_ID, "------------------------------- action upload complete response: " + response);
            } catch (Exception e) {
                Log.i(LOG_ID, "------------------------------- upload error: " + e.toString());
            } finally {
                if (urlConn != null) urlConn.disconnect();
            }

            return new Boolean(success);
        }

        /**
         * Reads the whole reply. It is queued on logResponses only if it parses as a JSON object;
         * otherwise the error is logged and nothing is queued.
         */
        private void parseJSONResult(InputStream input) throws Exception {

            // Read in the results
            BufferedReader reader = new BufferedReader(new InputStreamReader(input));

            String line;
            StringBuilder sb = new StringBuilder();
            while (true) {
                line = reader.readLine();
                if (line == null) {
                    break;
                }
                sb.append(line + "\n");
            }
            input.close();

            // parse it
            try {
                String s = sb.toString();
                JSONObject o = new JSONObject(s);
                Logger.logResponses.add(o);

            } catch (JSONException e) {
                Log.e(LOG_ID, "Error parsing data " + e.toString());
            }
        }

        /**
         * Runs on the main thread after every upload, success or not, and swallows any exception
         * from processLogResponses.
         */
        @Override
        protected void onPostExecute(Boolean result) {
            Log.i(LOG_ID, "------ *^*^*^*^*^*^*^*^*^*^*^*^   onPostExecute, result = " + result);
            try {
                DemoActivity.processLogResponses();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Each holds only the most recent task for its channel (k=v, JSON, debug). Every persist call
     * replaces the reference.
     */
    public static UploadDataTask _ultask;
    public static UploadDataTask _ultask2;
    public static UploadDataTask _ultaskD;
    /**
     * Bodies are added just before their task starts and removed on a 200, so entries left here
     * are uploads that have not succeeded.
     */
    public static ConcurrentLinkedQueue<String> pendingWriteLogs = new ConcurrentLinkedQueue<String>();
    /**
     * Parsed upload replies. Upload threads add to it; processLogResponses is called after each
     * upload.
     */
    public static ConcurrentLinkedQueue<JSONObject> logResponses = new ConcurrentLinkedQueue<JSONObject>();

    //////////////////////////////////////////////////////////////////////
    public static class Sessions {
        /**
         * Single shared instance used by Session.close().
         */
        private static final Sessions inst = new Sessions();

        /**
         * Joins URL-encoded key=value pairs with "&". i counts only written pairs, so the
         * separator is skipped before the first one. With the TreeMap from Session, {b=2, a="x y"}
         * gives "a=x+y&b=2". A null value becomes "(null)", encoded as "%28null%29". A pair that
         * throws, such as a non-String key, is dropped whole.
         */
        String mapToLogString(Map map) {
            StringBuffer sb = new StringBuffer();
            int i = 0;
            Iterator it = map.keySet().iterator();
            while (it.hasNext()) {
                StringBuffer sb2 = new StringBuffer();
                try {
                    String k = (String) it.next();
                    Object v = map.get(k);
                    if (i > 0)
                        sb2.append("&");
                    sb2.append(URLEncoder.encode(k));
                    sb2.append("=");
                    if (v == null)
                        v = "(null)";
                    sb2.append(URLEncoder.encode(v.toString()));
                    sb.append(sb2);
                    ++i;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            return sb.toString();
        }

        void persist(Map map) {
            String s = mapToLogString(map);

            Log.i(LOG_ID, "persist: map = " + map.toString());
            Log.i(LOG_ID, "persist: s = " + s.toString());

            // This stamp uses TimeSync.currentTimeMillis, while event times use the raw System
            // clock.
            s += "&time=" + TimeSync.currentTimeMillis();

            // upload
            String logUrl = Config.getString("logUrl");
            if (logUrl != null) {
                _ultask = new UploadDataTask(logUrl);
                pendingWriteLogs.add(s);
                _ultask.execute(s);
            }
        }

        /**
         * Does nothing when jlog_url isn't configured. The body is a one-element JSON array
         * holding the params, an events array and, if noted, battery stats.
         */
        void persistJSON(Map map, ArrayList<Event> events) {
            try {
                String logUrl = Config.getString("jlog_url");
                if (logUrl == null)
                    return;

                JSONArray ev2 = new JSONArray();
                for (Event evt : events) {
                    JSONObject e = new JSONObject();
                    e.put("time", evt.time);
                    e.put("name", evt.name);
                    if (evt.vars != null) {
                        try {
                            for (String key : evt.vars.keySet()) {
                                try {
                                    // Vars are merged flat into the event object after time and
                                    // name, so a var with either key replaces that field.
                                    e.put(key, evt.vars.get(key));
                                } catch (Exception e2) {
                                }
                            }
                        } catch (Exception e3) {
                        }
                    }
                    ev2.put(e);
                }

                // The params are copied at this point. The eventN_ keys Session.close adds
                // afterwards are therefore absent from the JSON body.
                JSONObject o = new JSONObject(map);
                o.put("events", ev2);

                if (batteryStats != null)
                    o.put("battery", new JSONObject(batteryStats));

                JSONArray logs = new JSONArray();
                logs.put(o);

                String s = logs.toString();
                Log.i(LOG_ID, "persistJSON: " + s);

                // upload
                _ultask2 = new UploadDataTask(logUrl);
                pendingWriteLogs.add(s);
                _ultask2.execute(s);
            } catch (Exception e) {
                Log.e(LOG_ID, e.toString());
                e.printStackTrace();
            }
        }

        /**
         * Skips the upload when jdebug_url is unset or there are no debug records. These bodies
         * are not added to pendingWriteLogs.
         */
        void persistDebug(ArrayList<Debug> debugs) {
            try {
                String logUrl = Config.getString("jdebug_url");

                if (logUrl != null) {
                    JSONArray arr = new JSONArray();

                    for (Debug d : debugs)
                        arr.put(d.toJSONObject());

                    if (arr.length() > 0) {
                        _ultaskD = new UploadDataTask(logUrl);
                        String s = arr.toString();
                        _ultaskD.execute(s);
                    }
                }
            } catch (Exception e) {
                Log.e(LOG_ID, e.toString());
                e.printStackTrace();
            }
        }
    } // Sessions

    //////////////////////////////////////////////////////////////////////
    class Event {
        public String name;
        public Map<String, Object> vars;
        public long time;

        /**
         * The name passes through PackageContainer.performSubstitutions once, at creation. time is
         * the local System clock in milliseconds.
         */
        public Event(String name) {
            this.name = PackageContainer.performSubstitutions(name);
            time = System.currentTimeMillis();
        }

        public Event(String name, Map<String, Object> vars) {
            this.name = PackageContainer.performSubstitutions(name);
            this.vars = vars;
            time = System.currentTimeMillis();
        }

        public String toString() {
            String x = "Event(" + name + ")";
            if (vars != null)
                x += ": " + vars.toString();
            return x;
        }
    }

    //////////////////////////////////////////////////////////////////////
    class Debug {
        public String[] fields;
        public long time;

        public Debug(String... fields) {
            this.fields = fields;
            time = System.currentTimeMillis();
        }

        /**
         * Produces {"time": t, "d": [fields...]} and returns null if building the object throws.
         */
        public JSONObject toJSONObject() {
            JSONObject object = null;

            try {
                object = new JSONObject();
                object.put("time", time);

                JSONArray arr = new JSONArray();
                for (int i = 0; i < fields.length; i++)
                    arr.put(fields[i]);

                object.put("d", arr);
            } catch (Exception e) {
                Log.i(LOG_ID, e.toString());
                e.printStackTrace();
                object = null;
            }

            return object;
        }
    }

    //////////////////////////////////////////////////////////////////////
    // a session consists of a bunch of static attributes plus a bunch of events, debugs
    class Session {
        /**
         * Creation time in milliseconds; close() sends it as the "session" param.
         */
        private long _sessionId = System.currentTimeMillis();
        private ArrayList<Event> _events = new ArrayList<Event>();
        private ArrayList<Debug> _debugs = new ArrayList<Debug>();
        /**
         * A TreeMap keeps keys sorted, so the k=v upload lists params alphabetically.
         */
        private Map _params = new TreeMap();

        void addEvent(Event event) {
            _events.add(event);
        }

        void addEvent(String event) {
            _events.add(new Event(event));
        }

        void addDebug(String... params) {
            _debugs.add(new Debug(params));
        }

        void setParam(String name, Object value) {
            _params.put(name, value);
        }

        void addDeviceId() {
            setParam("deviceid", SystemConfig.deviceId);
        }

        /**
         * Order matters: persistJSON runs before the eventN_ params are added, so those keys reach
         * only the k=v upload. The debug upload goes last and uses its own list.
         */
        void close() {
            addDeviceId();

            setParam("model", Config.getString("model", Build.MODEL));
            setParam("_model", Build.MODEL);
            setParam("carrier", Config.getString("carrier", Build.BRAND));
            setParam("mfr", Config.getString("mfr", Build.MANUFACTURER));
            setParam("product", Build.PRODUCT);
            setParam("fw", Build.VERSION.RELEASE);
            setParam("appid", SystemConfig.packageId);
            setParam("app_vn", SystemConfig.packageVersionName);
            setParam("app_vc", new Long(SystemConfig.packageVersionCode));
            setParam("version", Config.getString("version"));
            setParam("cpkg", PackageContainer.currentPackageName());
            setParam("clk_err", new Long(TimeSync.error()));
            setParam("cfg_mtime", new Long(Config.getLong("__mtime")));
            setParam("cfg_ltime", new Long(Config.getLong("__ltime")));
            // Milliseconds since SystemConfig.bootTime.
            setParam("uptime", new Long(System.currentTimeMillis() - SystemConfig.bootTime));
            setParam("session", new Long(_sessionId));

            setParam("lib_version", LibVersion.version);

            Location loc = SystemConfig.location;
            if (loc != null) {
                setParam("loc_lat", new Double(loc.getLatitude()));
                setParam("loc_long", new Double(loc.getLongitude()));
                setParam("loc_accuracy", new Double(loc.getAccuracy()));
                setParam("loc_time", new Double(loc.getTime()));
            }

            int i = 0;

            // write the JSON version, which includes batteryStats
            Sessions.inst.persistJSON(_params, _events);

            // write the original k=v version
            for (Event evt : _events) {
                // For the first event this adds event0_time, event0_data and, when present,
                // event0_vars, whose map is later encoded through its toString.
                setParam("event" + i + "_time", "" + evt.time);
                setParam("event" + i + "_data", evt.name);
                if (evt.vars != null)
                    setParam("event" + i + "_vars", evt.vars);
                ++i;
            }

            Sessions.inst.persist(_params);

            Sessions.inst.persistDebug(_debugs);
        }
    }

    /**
     * Session has no locking of its own; every access goes through the synchronized methods below.
     */
    private Session _session = new Session();

    public synchronized void addEvent(String event) {
        Log.i(LOG_ID, "logger: addEvent(): " + event);
        _session.addEvent(event);
    }

    public synchronized void addEventWithVars(String event, Map<String, Object> vars) {
        Event ev = new Event(event, vars);
        _session.addEvent(ev);
    }

    public synchronized void addDebug(String... fields) {
        Log.i(LOG_ID, "logger: addDebug(): " + fields.length);
        _session.addDebug(fields);
    }

    /**
     * A null session means the current one.
     */
    private synchronized void addParam(String name, String value, Session session) {
        ((session == null) ? _session : session).setParam(name, value);
    }

    /**
     * Static, so it is shared by every Logger. It is read by persistJSON during close() and sent
     * as "battery".
     */
    public static HashMap batteryStats = null;

    public synchronized void noteBatteryStats(Bundle stats) {
        // Replaces the map with a new copy of the bundle's entries rather than merging into the
        // old one.
        batteryStats = new HashMap();
        for (String key : stats.keySet())
            batteryStats.put(key, stats.get(key));
    }

    /**
     * The upload bodies are built before the swap, so events added after this call go into the
     * fresh session with a new id.
     */
    public synchronized void close() {
        Log.i(LOG_ID, "logger: close()");
        _session.close();
        _session = new Session(); // start new session
    }

    /**
     * Shared instance; Event, Debug and Session are inner classes and need an enclosing Logger.
     */
    public static final Logger inst = new Logger();
}

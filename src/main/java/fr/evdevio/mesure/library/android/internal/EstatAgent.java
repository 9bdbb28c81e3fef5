/*
 * Sends measurement hits over HTTP from one background handler thread, keeping non-audience
 * requests in a file-backed queue so they outlive restarts and lost connectivity. init sets up the
 * thread, the queue and a connectivity receiver; addRequest attaches a session and posts either a
 * direct send or an enqueue message. Queued requests are drained one per handler message: each
 * pass trims over-limit or stale entries, sends the head, and removes it only when sendRequest
 * reports success. Sessions come from AuthManager, read from its cache at add time and looked up
 * again at send time.
 */
package fr.evdevio.mesure.library.android.internal;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.squareup.tape.FileObjectQueue;
import com.squareup.tape.SerializedConverter;

import fr.evdevio.mesure.library.android.internal.auth.AuthInfo;
import fr.evdevio.mesure.library.android.internal.auth.AuthManager;
import fr.evdevio.mesure.library.android.a.b.HttpHelper;
import fr.evdevio.mesure.library.android.internal.request.AudienceRequest;
import fr.evdevio.mesure.library.android.internal.request.Request;
import fr.evdevio.mesure.library.android.internal.util.DebugLog;
import fr.evdevio.mesure.library.android.internal.util.DeviceUtils;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.Calendar;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

public class EstatAgent {

    public static DeviceUtils deviceUtils;
    public static final String HIT_VERSION = "5.3";
    /**
     * Handler message codes; once init has returned, the file queue is only added to or removed
     * from on the handler thread through these messages.
     */
    private static final int PROCESS_NEXT_REQUEST_FROM_QUEUE_MSG = 1, ADD_REQUEST_TO_QUEUE_MSG = 2, SEND_REQUEST_MSG = 3;
    /**
     * Source of tagger ids handed out by nextId; init seeds it with the tagger id of the oldest
     * readable queued request, or 0 when there is none.
     */
    private static final AtomicInteger mLastTaggerId = new AtomicInteger();
    /**
     * Queue cap: while more than 500 entries are stored the head is dropped, so 501 entries become
     * 500.
     */
    private static final int MAX_SAVED_REQUESTS = 500;
    /**
     * Hour, in server-adjusted time, from which the previous day's requests are discarded.
     */
    private static final int RESET_HOUR_OF_DAY = 3;
    private static Context sContext;
    /**
     * Handler on the "estat" thread; it is set only by init, so addRequest needs init to have run
     * first.
     */
    private static Handler sHandler;

    /**
     * Pending requests on disk; stays null if init has not run or the file could not be opened,
     * and addRequest then sends every request directly.
     */
    private static volatile FileObjectQueue<Request> sFileObjectQueue;

    public static void init(Context context) {
        // A second call is ignored, so only the first context, thread and receiver are kept.
        if (sContext != null) {
            return;
        }

        deviceUtils = DeviceUtils.getInstance(context);
        sContext = context.getApplicationContext();


        HandlerThread ht = new HandlerThread("estat");
        ht.start();
        sHandler = new Handler(ht.getLooper(), sHandlerCallback);

        sContext.registerReceiver(mConnectivityBroadcastReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));


        try {
            // Opening the queue file can throw IOException; the catch then leaves the queue null.
            sFileObjectQueue = new FileObjectQueue<>(new File(sContext.getFilesDir(), "estat"), new SerializedConverter<Request>());
            // peek also drops unreadable head entries before the id seed is read.
            Request r = peek();
            mLastTaggerId.set((r != null) ? r.getTaggerId() : 0);
            // Resumes sending entries left from an earlier run if a network is available.
            checkAndProcessQueue();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static void addRequest(final Request r) {
        // Runs on the caller's thread and uses only AuthManager's cached session; sendRequest
        // repeats the lookup later.
        updateRequestSession(r, true);

        DebugLog.i(String.format(Locale.getDefault(), "%s %s", "Add Request", r.toString()));

        // Audience requests get a single send attempt with no retry, as does every request when no
        // queue exists.
        if (r instanceof AudienceRequest || sFileObjectQueue == null) {
            sHandler.obtainMessage(SEND_REQUEST_MSG, r).sendToTarget();
        } else {
            sHandler.obtainMessage(ADD_REQUEST_TO_QUEUE_MSG, r).sendToTarget();
        }
    }

    public static Context getContext() {
        return sContext;
    }

    public static int nextId() {
        return mLastTaggerId.incrementAndGet();
    }

    /**
     * Returns the head without removing it, deleting head entries that throw while being read
     * until one reads or the queue is empty; returns null on a null or empty queue.
     */
    private static Request peek() {
        Request req = null;

        if (sFileObjectQueue != null) {
            while (req == null && sFileObjectQueue.size() > 0) {
                try {
                    req = sFileObjectQueue.peek();
                } catch (AssertionError assertionError) {
                    sFileObjectQueue.remove();
                } catch (Exception e) {
                    sFileObjectQueue.remove();
                }
            }
        }

        return req;
    }

    /**
     * Keeps at most one PROCESS message pending: it is posted when the queue is non-empty and a
     * network is available, and cancelled otherwise, so draining pauses until a later call finds
     * both true.
     */
    private static void checkAndProcessQueue() {
        int queueSize;
        boolean hasAvailableNetwork;
        if (sFileObjectQueue == null) {
            return;
        } else {
            queueSize = sFileObjectQueue.size();
            hasAvailableNetwork = HttpHelper.isNetworkAvailable(sContext);
        }

        if ((queueSize == 0) || !hasAvailableNetwork) {
            // We should stop processing the queue
            sHandler.removeMessages(PROCESS_NEXT_REQUEST_FROM_QUEUE_MSG);

            DebugLog.i(String.format(Locale.getDefault(), "Stop Processing Queue ( size : %d connectivity : %s )", queueSize, hasAvailableNetwork));
        } else {
            if (!sHandler.hasMessages(PROCESS_NEXT_REQUEST_FROM_QUEUE_MSG)) {
                DebugLog.i(String.format(Locale.getDefault(), "Process next request from Queue ( size : %d )", queueSize));
                sHandler.obtainMessage(PROCESS_NEXT_REQUEST_FROM_QUEUE_MSG).sendToTarget();
            }
        }
    }

    /**
     * Removes head entries one by one; only the head is checked, so a stale request behind a fresh
     * one stays.
     */
    private static void discardRequestsIfNeeded() {
        while (shouldDiscardNextRequest()) {
            DebugLog.i(String.format(Locale.getDefault(), "%s %s", "Discard Request", peek().toString()));
            sFileObjectQueue.remove();
        }
    }

    private static boolean shouldDiscardNextRequest() {
        if (sFileObjectQueue == null || sFileObjectQueue.size() == 0) {
            return false;
        }

        // Size is checked first, so while more than 500 remain the head is dropped whatever its
        // age.
        if (sFileObjectQueue.size() > MAX_SAVED_REQUESTS) {
            return true;
        }

        Request request = peek();
        if (request == null) {
            return false;
        }

        Calendar requestCal = Calendar.getInstance();
        // Both times are shifted by the server-device clock difference so day boundaries follow
        // the server clock.
        long deltaTimestamp = AuthManager.getTimestampDifferenceBetweenServerAndDevice();
        requestCal.setTimeInMillis(request.getCreationDate() + deltaTimestamp);

        Calendar nowCal = Calendar.getInstance();
        nowCal.setTimeInMillis(nowCal.getTimeInMillis() + deltaTimestamp);

        // Requests created on the same (server-adjusted) day are kept
        if (nowCal.get(Calendar.YEAR) == requestCal.get(Calendar.YEAR) && nowCal.get(Calendar.DAY_OF_YEAR) == requestCal.get(Calendar.DAY_OF_YEAR)) {
            return false;
        }

        // Requests from the previous day are kept until RESET_HOUR_OF_DAY
        requestCal.add(Calendar.DAY_OF_YEAR, 1);
        if (nowCal.get(Calendar.YEAR) == requestCal.get(Calendar.YEAR) && nowCal.get(Calendar.DAY_OF_YEAR) == requestCal.get(Calendar.DAY_OF_YEAR) && nowCal.get(Calendar.HOUR_OF_DAY) < RESET_HOUR_OF_DAY) {
            return false;
        }

        return true;
    }

    private static Handler.Callback sHandlerCallback = new Handler.Callback() {
        public boolean handleMessage(Message message) {
            Request request = null;
            switch (message.what) {
                case ADD_REQUEST_TO_QUEUE_MSG:
                    request = (Request) message.obj;
                    // The new request is appended first, then trimming may drop the oldest
                    // entries, and draining starts if not already pending.
                    sFileObjectQueue.add(request);
                    discardRequestsIfNeeded();
                    checkAndProcessQueue();
                    break;

                case PROCESS_NEXT_REQUEST_FROM_QUEUE_MSG:
                    discardRequestsIfNeeded();
                    request = peek();
                    // Without a request or a network nothing is sent, and the check below stops
                    // draining.
                    if (request != null && HttpHelper.isNetworkAvailable(sContext)) {
                        // A failed send keeps the request and stops processing until the next
                        // request or connectivity change.
                        if (!sendRequest(request)) {
                            break;
                        }
                        // Removed only after a successful send, so a request in flight when the
                        // process dies is sent again on the next start.
                        sFileObjectQueue.remove();
                    }
                    // Posts the next PROCESS message while requests remain, draining one request
                    // per message.
                    checkAndProcessQueue();
                    break;

                case SEND_REQUEST_MSG:
                    request = (Request) message.obj;
                    // Result ignored: a failed direct send is neither retried nor queued.
                    sendRequest(request);
                    break;

                default:
                    return false;
            }
            return true;
        }
    };

    /**
     * Re-checks the queue on every connectivity change; Android delivers this on the main thread,
     * where checkAndProcessQueue only reads the queue size and posts or removes messages.
     */
    private static BroadcastReceiver mConnectivityBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            checkAndProcessQueue();
        }
    };

    /**
     * This should only be called on asynchronous thread.
     */
    private static boolean sendRequest(final Request request) {
        final int taggerId = request.getTaggerId();
        final String serial = request.getSerial();
        // Auth is looked up per tagger id and serial on every send.
        final AuthInfo auth = AuthManager.getAuth(taggerId, serial);

        DebugLog.i(String.format(Locale.getDefault(), "%s %s", "Send Request", request.toString()));

        // When auth refuses, the method still returns true, so a queued request is removed without
        // being sent.
        if (auth.canSend()) {
            // Fills the session under the AuthManager lock now that the request is actually going
            // out.
            updateRequestSession(request, false);

            // With no network the method also returns true; the queue handler checks connectivity
            // itself before calling.
            if (HttpHelper.isNetworkAvailable(sContext)) {
                HttpHelper.HttpResponse res = null;
                try {
                    long deltaTimestamp = AuthManager.getTimestampDifferenceBetweenServerAndDevice();
                    String session = request.getSession();
                    String uri = request.makeUri(auth, session, deltaTimestamp);
                    DebugLog.v("make request : " + uri);

                    // Network connectivity check is done before.
                    res = HttpHelper.fetch(uri, null, null);
                    if (res.statusCode == HttpURLConnection.HTTP_OK) {
                        auth.firstHitHasBeenSent();
                        // After a successful hit on a disconnected request that ends a session,
                        // the request is revived and sent a second time; the first body is closed
                        // before the second fetch replaces it.
                        if (request.doesNeedSession() && request.shouldRenewSessionAfterHit() && request.isDisconnected()) {
                            request.reviveDisconnectedRequest();
                            uri = request.makeUri(auth, session, deltaTimestamp);
                            DebugLog.v("make request (revive disconnected session) : " + uri);
                            res.body.close();
                            res = HttpHelper.fetch(uri, null, null);
                        }
                    }
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                    // Returning false keeps a queued request at the head for a later retry.
                    return false;
                } catch (IOException | KeyManagementException | NoSuchAlgorithmException e) {
                    e.printStackTrace();
                    return false;
                } finally {
                    // Closes whichever response is current, the first or the revived one.
                    if (res != null && res.body != null) {
                        try {
                            res.body.close();
                        } catch (IOException e) {
                        }
                    }
                }

            }
        } else {
            DebugLog.i("Cannot send request due to auth...");
        }

        // Any completed HTTP exchange counts as success here, whatever its status code.
        return true;
    }

    private static void updateRequestSession(final Request req, boolean cacheOnly) {
        if (!req.doesNeedSession()) {
            return;
        }

        // At add time the session comes from AuthManager's cache; requests that end a session take
        // it through removeSession and carry it themselves.
        if (cacheOnly) {
            // If no session defined in request
            if (req.getSession() == null) {
                // If the request should terminate a session :
                if (req.shouldRenewSessionAfterHit()) {
                    // Get and remove the session
                    String session = AuthManager.removeSession(req.getTaggerId(), req.getSerial());
                    req.setSession(session);
                } else {
                    // Just try to get the session from cached auth
                    String session = AuthManager.getSessionFromCache(req.getTaggerId(), req.getSerial());
                    req.setSession(session);
                }
            } else {
                if (req.shouldRenewSessionAfterHit()) {
                    AuthManager.removeSession(req.getTaggerId(), req.getSerial());
                }
            }
        } else {
            // At send time the lookup and the removal happen together under the AuthManager class
            // lock; a request that already got a session at add time keeps it.
            synchronized (AuthManager.class) {
                if (req.getSession() == null) {
                    String session = AuthManager.getSession(req.getTaggerId(), req.getSerial());
                    req.setSession(session);
                }
                if (req.shouldRenewSessionAfterHit()) {
                    AuthManager.removeSession(req.getTaggerId(), req.getSerial());
                }
            }
        }
    }
}

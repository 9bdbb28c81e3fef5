package fr.evdevio.mesure.library.android.a;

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

import fr.evdevio.mesure.library.android.a.a.ServiceEndpoint;
import fr.evdevio.mesure.library.android.a.a.SessionCache;
import fr.evdevio.mesure.library.android.a.b.HttpHelper;
import fr.evdevio.mesure.library.android.a.c.AudienceRequest;
import fr.evdevio.mesure.library.android.a.c.BaseRequest;
import fr.evdevio.mesure.library.android.core.util.Logger;
import fr.evdevio.mesure.library.android.internal.util.DebugLog;
import fr.evdevio.mesure.library.android.core.util.Tracker;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.Calendar;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Gestion des requêtes côté module
 */
public class RequestQueue {
    public static Tracker tracker;

    private static Context context = null;
    private static volatile FileObjectQueue<BaseRequest> pendingQueue;
    private static Handler handler;
    private static final AtomicInteger requestCounter = new AtomicInteger();

    /**
     * Runs on the single "estat" thread, so queue operations here are serialized. Message 1 sends
     * the head of the queue, 2 persists a new request then drains, 3 sends directly without
     * persisting.
     */
    private static Handler.Callback handlerCallback  = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {

            switch (msg.what)
            {
                case 1:
                    discardFailed();
                    BaseRequest br = peekRequest();
                    if(br != null && HttpHelper.isNetworkAvailable(context) )
                    {
                        // A failed send keeps the head and stops draining until the next request
                        // or connectivity change.
                        if(!sendRequest(br)) return true;
                        pendingQueue.remove();
                    }
                    processQueue();
                    return true;

                case 2:
                    br = (BaseRequest) msg.obj;
                    pendingQueue.add(br);
                    discardFailed();
                    processQueue();
                    return true;

                case 3:
                    br = (BaseRequest) msg.obj;
                    sendRequest(br);
                    return true;
            }
            return false;
        }
    };

    /**
     * Any connectivity change re-evaluates whether draining should start or stop.
     */
    private static BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            processQueue();
        }
    };

    /**
     * Initialisation de la queue
     *
     * @param c Context du module
     */
    public static void init(Context c) {
        // Only the first call initializes; later calls, even with another Context, do nothing.
        if(context != null) return;

        tracker = Tracker.getInstance(c);

        context = c.getApplicationContext();
        HandlerThread ht = new HandlerThread("estat");
        ht.start();
        handler = new Handler(ht.getLooper(), handlerCallback);

        context.registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

        try {
            pendingQueue = new FileObjectQueue<>(
                    new File(context.getFilesDir(), "estat"),
                    new SerializedConverter<BaseRequest>());

            BaseRequest br = peekRequest();

            // Restarts the id counter from the oldest persisted request's tagger id, or 0 if the
            // queue is empty.
            requestCounter.set((br != null ? br.getTaggerId() : 0));

            processQueue();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * Ajout une requete à la queue
     * C'est ici que la requete est envoyée ou stockée.
     *
     * @param request Requete
     */
    public static void enqueue(BaseRequest request) {
        // The session label is fixed at enqueue time, so a request sent later keeps the session it
        // was created in.
        prepareRequest(request, true);

        DebugLog.i(String.format(Locale.getDefault(), "%s %s", "Add Request", request.toString()));

        // Audience requests are never persisted; they are sent once via message 3.
        if ((request instanceof AudienceRequest) || (pendingQueue == null) ) {
            handler.obtainMessage(3, request).sendToTarget();

        } else {
            handler.obtainMessage(2, request).sendToTarget();
        }
    }

    /**
     * @return Context associé au Request Queue
     */
    public static Context getContext() {
        return context;
    }

    /**
     * @return Prochain identifiant unique de requete pour un API tagger.
     */
    public static int nextRequestId() {
        return requestCounter.incrementAndGet();
    }

    /**
     * Retourne la premiere requete au sommet de la queue
     *
     * @return  Requete la plus ancienne dans la queue
     */
    private static BaseRequest peekRequest() {
        BaseRequest request = null;

        if( pendingQueue != null ) {
            // Entries that fail to deserialize are removed until a readable one is found or the
            // queue is empty.
            while (request == null && pendingQueue.size() > 0 ) {
                try {
                    request = pendingQueue.peek();
                } catch (AssertionError | Exception e) {
                    pendingQueue.remove();
                }
            }
        }
        return request;
    }

    /**
     * Regulateur d'envoi de la queue.
     * Processus basé sur le handler.
     */
    private static void processQueue(){
        if(pendingQueue == null) return;
        // Posts at most one pending message 1; each handled message re-calls this, creating a loop
        // that stops when the queue is empty or the network is down.
        if (pendingQueue.size() > 0 && HttpHelper.isNetworkAvailable(context))
        {
            if(!handler.hasMessages(1)){
                DebugLog.i(String.format(Locale.getDefault(), "Process next request from Queue ( size : %d )", pendingQueue.size()));
                handler.obtainMessage(1).sendToTarget();
            }
        }
        else
        {
            handler.removeMessages(1);
            DebugLog.i(String.format(Locale.getDefault(), "Stop Processing Queue ( size : %d connectivity : %s )", pendingQueue.size(), HttpHelper.isNetworkAvailable(context)));
        }
    }

    /**
     * Supprime definitivement les requêtes expirées.
     */
    private static void discardFailed() {
        // Drops expired heads one at a time; stops at the first non-expired one, so later entries
        // are not checked.
        while( isExpired() )
        {
            DebugLog.i(String.format(Locale.getDefault(), "%s %s", "Discard Request", peekRequest().toString()));

            pendingQueue.remove();
        }
    }

    /**
     * @return true si la requete est expirée
     */
    private static boolean isExpired() {
        if(pendingQueue == null || pendingQueue.size() == 0) return false;

        // Above 500 pending entries, the head is always treated as expired regardless of age.
        if (pendingQueue.size() > 500) {
            return true;
        }

        BaseRequest oldRequest = peekRequest();

        if (oldRequest == null) return false;

        Calendar expirationDate = Calendar.getInstance();
        long serverTimeOffset = SessionCache.getServerTimeOffset();

        expirationDate.setTimeInMillis(oldRequest.getSessionStart()+serverTimeOffset);

        Calendar now = Calendar.getInstance();
        // Both dates are shifted by the same offset, and then only calendar days are compared.
        // Example: a session starting at 23:00 with offset 2h and now at 01:30 the next day gives
        // expiration day D+1 and now day D+1, so it is kept.
        now.setTimeInMillis(now.getTimeInMillis()+serverTimeOffset);

        if ((now.get(Calendar.YEAR) == expirationDate.get(Calendar.YEAR)) && (now.get(Calendar.DAY_OF_YEAR) == expirationDate.get(Calendar.DAY_OF_YEAR))) {
            return false;
        }

        // Grace period: a request from the previous shifted day is still valid while the shifted
        // current hour is before 3.
        expirationDate.add(Calendar.DAY_OF_YEAR, 1);
        if ((now.get(Calendar.YEAR) == expirationDate.get(Calendar.YEAR)) && (now.get(Calendar.DAY_OF_YEAR) == expirationDate.get(Calendar.DAY_OF_YEAR)) && (now.get(Calendar.HOUR_OF_DAY) < 3)) {
            return false;
        }

        return true;
    }


    /**
     * Envoi la requete au back-end.
     * Une requete peut etre envoyée deux fois si la session doit être renouvelée.
     *
     * Voir aussi BaseRequest.isRenewSession()
     *
     * @param request Requete
     * @return        Statut d'envoi
     */
    private static boolean sendRequest(BaseRequest request) {
        // HttpResponse contient le code réponse et le contenu
        ServiceEndpoint service = SessionCache.getEndpoint(request.getTaggerId(), request.getSerial());

        DebugLog.i(String.format(Locale.getDefault(), "%s %s", "Send Request", request.toString()));

        // Returns true when not allowed, so the caller still removes the request.
        if (!service.isAllowed()) {
            DebugLog.i("Cannot send request due to auth...");
            return true;
        }
        prepareRequest(request, false);


        if (HttpHelper.isNetworkAvailable(context))
        {
            HttpHelper.HttpResponse response = null;
            try {
                long serverTimeOffset = SessionCache.getServerTimeOffset();
                String label = request.getLabel();
                String url = request.buildUrl(service, label, serverTimeOffset);
                response = HttpHelper.fetch(url, null, null);

                if (response.statusCode == HttpURLConnection.HTTP_OK)
                {
                    service.optOut();

                    // After a 200 response, a renewable request with a timestamp is reset and sent
                    // again to restart the session; the second response is not checked.
                    if( request.isRenewable() && request.isRenewSession() && request.hasTimestamp()){
                        request.reset();
                        url = request.buildUrl(service, label, serverTimeOffset);
                        Logger.info("make request (revive disconnected session) : "+url);
                        response.body.close();
                        response = HttpHelper.fetch(url, null, null);
                    }

                }
            } catch (IOException | KeyManagementException | NoSuchAlgorithmException e) {
                return false;
            } finally {
                // The first body is closed before a revive, so this closes the last one.
                if (response != null && response.body != null) {
                    try { response.body.close(); }
                    catch (IOException e) {}
                }
            }
        }
        return true;
    }



    /**
     * Mise en place du label de session
     *
     * @param request   Requete
     * @param offline   true à l'ajout dans la queue, false à l'envoi
     */
    private static void prepareRequest(BaseRequest request, boolean offline) {
        // Non-renewable requests get no session label.
        if (request.isRenewable()) {
            if(offline){
                if(request.getLabel() == null) {
                    if(request.isRenewSession()){
                        request.setLabel(SessionCache.removeSessionId(request.getTaggerId(), request.getSerial()));
                    }
                    else{
                        request.setLabel(SessionCache.findSessionId(request.getTaggerId(), request.getSerial()));
                    }
                }
                else{
                    if(request.isRenewSession()){
                        SessionCache.removeSessionId(request.getTaggerId(), request.getSerial());
                    }
                }
            }
            else {
                // Locking on the SessionCache class makes reading and then removing the session id
                // atomic against other holders of that lock.
                synchronized (SessionCache.class) {
                    if (request.getLabel() == null) {
                        request.setLabel(SessionCache.getSessionId(request.getTaggerId(), request.getSerial()));
                    }

                    if (request.isRenewSession()) {
                        SessionCache.removeSessionId(request.getTaggerId(), request.getSerial());
                    }
                }
            }

        }
    }
}

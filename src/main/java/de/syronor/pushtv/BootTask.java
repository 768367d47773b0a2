/*
 * Foreground service that keeps a websocket to the Pushover push endpoint open and reacts to its
 * short text commands by fetching and displaying messages. Control arrives as start intents whose
 * command extra (start, stop or delete_start) onStartCommand passes to routeIntent. stopSocket
 * closes any open socket and reconnects only when startSocket has just set socketWanted. Socket
 * callbacks update the static connected flag and broadcast it locally, and fetched messages reach
 * onMessages, where they are filtered by priority before display. A receiver registered in
 * onCreate turns screen and status broadcasts back into these intents.
 */
package de.syronor.pushtv;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Build;
import android.os.IBinder;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import de.syronor.pushtv.ui.MainActivity;
import de.syronor.pushtv.ui.ToastActivity;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.purchase.Log2;
import app.purchase.PreferenceStore;
import app.purchase.TvChannelHelper;

import app.toast.SpecialToast;

import push.Message2;

import pushover.PushoverCallback;
import pushover.PushoverRegister;

import websocket.SocketClient;

import java.lang.ref.WeakReference;
import java.net.URI;
import java.util.List;

public class BootTask extends Service implements PushoverCallback
{
    /**
     * Created in onCreate, which Android runs before any onStartCommand, so all command handling
     * can use it.
     */
    private PreferenceStore preferences;
    /**
     * Null whenever no socket exists; connectSocket replaces it, and stopSocket closes and clears
     * it.
     */
    private SocketClient socketClient;
    /**
     * Static so BroadcastMessageReceiver, which has no service instance, can answer status queries
     * with it.
     */
    private static boolean connected=false;
    private boolean started=false;
    /**
     * Set by startSocket and cleared by connectSocket; it tells stopSocket whether to open a new
     * socket after closing the old one.
     */
    private boolean socketWanted=false;
    private BroadcastMessageReceiver messageReceiver;

    /**
     * Sends a local, in-process broadcast whose action and boolean extra are both named
     * checkConnectionAnswer.
     */
    private static void broadcastConnectionState(Context context, boolean connected) {
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("checkConnectionAnswer").putExtra("checkConnectionAnswer", connected));
    }

    /**
     *
     * @return Restmenge aufgebraucht?
     */
    private boolean consumeQuota()
    {
        // Restmenge an Meldungen auslesen
        int restmenge=preferences.readInt("restmenge", 1000);

        // Values of 1000 or more, including the default when unset, mean no limit and are never
        // decremented. Below that each notification costs one: a stored 3 becomes 2 and the fetch
        // goes ahead. A value of 0 or less shows a notice, queues a stop and returns true, so
        // nothing is fetched.
        if(restmenge<1000)
        {
            // Erreicht?
            if(restmenge<=0)
            {
                // Hinweis an den Benutzer
                Log2.info("BootTask", "Maximale Anzahl der Meldungen erreicht. Schalte in den Demo Modus, Meldung wird nicht vom Server abgeholt.");
                showToast(this, getString(R.string.verbindung_maximale_anzahl));
                requestStop(this);
                return true;
            }
            else
            {
                // Restmenge verringern
                restmenge--;
                preferences.writeInt("restmenge", restmenge);
                Log2.debug("BootTask", "Verbleibende Restmenge: "+restmenge);
            }
        }
        return false;
    }

    private void requestStart() {
        // Goes through startService so the request reaches onStartCommand and routeIntent like any
        // external command.
        this.startService(new Intent(this, BootTask.class).putExtra("command", "start"));
    }

    /**
     * Dispatches the text frames the push endpoint sends; each recognised command is a single
     * character, and anything else is treated as an error.
     */
    private void handleCommand(String command) {
        switch(command) {
            case "#":                   // PING wird ignoriert
                break;
            case "!":                   // neue Nachrichten
                Log2.debug("BootTask", "notification");

                boolean messageQuotaConsumed = consumeQuota(); // Quota aufbrauchen?

                if(!messageQuotaConsumed) { // Quota aufgebraucht?
                    new PushoverRegister(this).fetchMessages(this); // Abruf neuer messages
                }
                break;
            case "R":                  // Reconnect (shall reconnect when receiving this string)
                Log2.debug("BootTask", "Endpoint requested reconnect");
                // Queues a stop command and then a start command, so the socket is closed and
                // later reopened through the normal intent path.
                requestStop(this);
                launch(this);
                break;
            case "E":                  // zuvor gespeicherte Anmeldedaten sind nicht korrekt
                Log2.debug("BootTask", "Login failed");
                showToast(this, getString(R.string.verbindung_inkorrekte_anmeldedaten));
                // Blanking the credentials makes connectSocket return without connecting on later
                // starts until new ones are saved.
                preferences.writeString("secret", "");
                preferences.writeString("device_id", "");
                preferences.writeString("tfa", "");
                requestStop(this);
                break;
            default:
                Log2.warn("BootTask", "Unknown command: "+command);
                // The raw unrecognised text is appended to the notice, and listeners are told the
                // login failed.
                showToast(this, getString(R.string.verbindung_internal_2)+"\n\n"+command);
                LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("onloginFailed"));
                break;
        }
    }

    /**
     * Maps the command extra to an action: delete_start runs OfflineCleanupTask, which ends by
     * sending start; start reconnects via startSocket; stop closes the socket. Intents without a
     * known command are only logged.
     */
    private void routeIntent(Intent intent) {
        if(!started)
        {
            Log2.debug("BootTask","routeIntentToCommand: Service noch nicht gestartet");
            requestStart();
        }
        else if(intent == null)
        {
            Log2.error("BootTask","routeIntentToCommand: # intent == null sollte nicht vorkommen.");
        }
        else
        {
            String command = intent.getStringExtra("command");
            Log2.debug("BootTask","routeIntentToCommand # "+command+" # "+intent+" # "+this);

            // Optional frische Nachrichten abholen?
            if(command!=null && command.equals("delete_start")) {
                // Abruf neuer messages
                new OfflineCleanupTask(this).execute();
            }

            // Start socket?
            if(command!=null && command.equals("start")) {
                this.startSocket();
            }

            // Stop Socket?
            if(command!=null && command.equals("stop")) {
                this.stopSocket();
            }
        }
    }

    private static void showToast(Context context, String message) {
        // FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from a non-activity
        // context, such as the service or the background task.
        Intent localIntent = new Intent(context, ToastActivity.class);
        localIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        localIntent.putExtra("title", "PushTV");
        localIntent.putExtra("message", message);
        localIntent.putExtra("hasButton", true);
        context.startActivity(localIntent);
    }

    /**
     * Launch the BootService
     */
    public static void launch(Context context) {
        launchService(context, false);
    }

    /**
     * wantCleanStart selects delete_start, which may first drain pending messages, instead of a
     * plain start.
     */
    public static void launchService(Context context, boolean wantCleanStart) {
        Log2.debug("BootTask","startService");
        Intent localIntent = new Intent(context, BootTask.class);
        if(wantCleanStart)
            localIntent.putExtra("command", "delete_start");
        else
            localIntent.putExtra("command", "start");

        // From Android 8, startForegroundService is used, and the service must then call
        // startForeground quickly, which onCreate does.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.N_MR1) {
            Log2.debug("BootTask", "restartService: Running on Android N or lower - startService(intent)");
            context.startService(localIntent);
        } else {
            Log2.debug("BootTask", "restartService: Running on Android O - startForegroundService(intent)");
            context.startForegroundService(localIntent);
        }
    }

    /**
     * The user setting only arms socketWanted; the connection itself is opened inside stopSocket
     * after any previous socket is closed, so a start always replaces an existing connection. With
     * prefs_inactive set, the call only closes the socket.
     */
    private void startSocket()
    {
        Log2.debug("BootTask","startSocket");

        // Benutzer will Client?
        boolean userWantsTheClient = !preferences.readBoolean("prefs_inactive", false);

        // Wird Client gewünscht?
        if(userWantsTheClient) {
            // Socket soll gestartet werden
            this.socketWanted = true;
        }

        // Socket ist noch offen?
        this.stopSocket();
    }

    private void connectSocket() {
        // socketWanted is cleared before anything can return early, so a later stopSocket, for
        // example after a socket error, does not reconnect by itself.
        Log2.debug("BootTask","startSocketPart2");

        // Are logindetails there (e.g. after reboot or cleared cache?)?
        this.socketWanted = false;

        // user logon data
        String secret = preferences.readString("secret", "");
        String deviceid = preferences.readString("device_id", "");


        // Without stored credentials no socket is opened, and nothing retries until another start
        // command arrives.
        if(secret == null
                || deviceid == null
                || secret.length() == 0
                || deviceid.length() == 0)
        {
            Log2.info("BootTask", "Keine Anmeldedaten, logon wird nicht versucht.");
            return;
        }

        // A missing overlay permission is only logged; the connection still proceeds.
        if (!MainActivity.canDrawOverlays(this)) {
            Log2.warn("BootTask", "checkDrawOverlayPermission fehlgeschlagen, mache dennoch weiter.");
        }

        // The anonymous client forwards open, close, error and message callbacks to this service;
        // ping and pong frames are only printed.
        this.socketClient = new SocketClient(URI.create("wss://client.pushover.net/push")) {
            @Override
            public void onBinaryReceived(byte[] data) {
                BootTask.this.onMessageBytes(data);
            }

            @Override
            public void onCloseReceived() {
                BootTask.this.onDisconnect(-1, "onCloseReceived");
            }

            @Override
            public void onException(Exception e) {
                BootTask.this.onSocketError(e);
            }

            @Override
            public void onOpen() {
                BootTask.this.onConnect();
            }

            @Override
            public void onPingReceived(byte[] data) {
                System.out.println("onPingReceived");
            }

            @Override
            public void onPongReceived(byte[] data) {
                System.out.println("onPongReceived");
            }

            @Override
            public void onTextReceived(String message) {
                BootTask.this.onMessageText(message);
            }
        };

        this.socketClient.connect();
    }

    /**
     * stop the started TCP connection
     */
    private synchronized void stopSocket()
    {
        // Holds the service's monitor while closing and possibly reopening, so calls on the same
        // instance run one after another. The disconnected state is broadcast before any
        // reconnect, so listeners see a drop even during a restart.
        Log2.debug("BootTask","stopSocket");
        connected = false;

        if(this.socketClient !=null)
        {
            this.socketClient.close();
            this.socketClient = null;
        }

        // broadcast state (sockets already closed)
        broadcastConnectionState(this, connected);

        // has the user not cancelled the request for a socket in the meantime?
        if(this.socketWanted) {
            // yes - connect socket
            this.connectSocket();
        }
    }

    /**
     * request socket be closed either now or later
     * @param context
     */
    public static void requestStop(Context context) {
        // Static so receivers and the background task can request a stop; it always uses
        // startService, and routeIntent on the service carries out the stop.
        Log2.debug("BootTask","stopSocket");
        Intent localIntent = new Intent(context, BootTask.class);
        localIntent.putExtra("command", "stop");
        context.startService(localIntent);
    }

    /**
     * Receiver for screen, connectivity and status query broadcasts.
     */
    public static class BroadcastMessageReceiver extends BroadcastReceiver {

        /**
         * Screen off stops the socket, screen on and user present send a clean start, and
         * checkConnection is answered from the static connected flag; other actions are ignored.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            Log2.debug("BroadcastReceiver$BootTask", "Intent empfangen: " + intent);
            String action = intent.getAction();
            if (action != null) {
                Log2.debug("BroadcastReceiver$BootTask", "Action empfangen: " + action);
                if (action.equals("android.intent.action.SCREEN_OFF")) {
                    Log2.debug("BroadcastReceiver$BootTask", "TV ausgeschaltet, Socket schliessen");
                    BootTask.requestStop(context);
                } else if (action.equals("android.intent.action.SCREEN_ON")) {
                    Log2.debug("BroadcastReceiver$BootTask", "TV eingeschaltet, Socket öffnen");
                    BootTask.launchService(context, true);
                } else if (action.equals("android.intent.action.USER_PRESENT")) {
                    Log2.debug("BroadcastReceiver$BootTask", "TV aufgewacht, Socket öffnen");
                    BootTask.launchService(context, true);
                } else if (action.equals("checkConnection")){
                    Log2.debug("BroadcastReceiver$BootTask", "Abfrage des Status");
                    BootTask.broadcastConnectionState(context, BootTask.connected);
                }
            }
        }
    }

    public void onConnect()
    {
        // Credentials are re-read on each open and sent as login:<device_id>:<secret>; only after
        // sending is the connection reported as open.
        String secret=preferences.readString("secret", "");
        String deviceid = preferences.readString("device_id", "");

        Log2.debug("BootTask", "onConnect");

        // Bei jedem Connect sollen die Anmelde Informationen sofort gesendet werden
        this.socketClient.send("login:"+deviceid+":"+secret);

        // Verbindung jetzt offen
        connected=true;
        broadcastConnectionState(this, true);
    }

    public void onDisconnect(int code, String reason)
    {
        // code is -1 when the client reports a close frame.
        Log2.debug("BootTask", "onDisconnect: Code: "+code+" - Reason: "+reason);

        // Verbindung jetzt geschlossen
        connected=false;
        broadcastConnectionState(this, false);
    }

    /**
     * connected is not cleared here; the queued stop command runs stopSocket, which clears it and
     * broadcasts.
     */
    public void onSocketError(Exception e)
    {
        Log2.error("BootTask", "onError(): " + e.getMessage());

        // Verbindung jetzt (vermutlich) geschlossen
        requestStop(this);
    }

    public void onMessageText(String message)
    {
        Log2.debug("BootTask", "onMessage (String) received: --> "+message);
        handleCommand(message);
        // State is re-broadcast after every frame, so listeners stay current even if a command
        // changed it.
        broadcastConnectionState(this, connected);
    }

    public void onMessageBytes(byte[] data)
    {
        // Decodes with the platform default charset.
        String message=new String(data);
        Log2.debug("BootTask", "onMessage(byte[] data) --> "+message);
        handleCommand(message);
        broadcastConnectionState(this, connected);
    }

    @Override
    public void onMessages(List<Message2> messages)
    {
        // Nachricht verarbeiten
        for(int i=0; i<messages.size(); i++)
        {
            Message2 message= messages.get(i);

            // The threshold is stored as text and parsed for each message; with "1", priorities 0
            // and -1 are skipped while 1 and 2 are shown. A non-numeric value throws
            // NumberFormatException.
            int minMessagePriority = Integer.parseInt(preferences.readString("min_message_priority", "0"));

            // Zu wenig Wichtig?
            if(message.priority < minMessagePriority) {
                continue;
            }

            // Mode "1" opens ToastActivity for the message id; any other mode draws a SpecialToast
            // with the full message content.
            if(!SpecialToast.resolveMode(this, preferences.readString("prefs_toast", "0")).equals("1"))
            {
                new SpecialToast(this)
                        .display(
                                message.id,
                                message.message,
                                message.app,
                                message.title,
                                message.iconUrl,
                                message.soundUrl,
                                message.priority,
                                message.isHtml,
                                message.attachmentId,
                                message.attachmentUrl,
                                message.attachmentContentType
                        );
            }
            else
            {
                Intent localIntent = ToastActivity.createIntent(this, message.id, false);
                startActivity(localIntent);
            }
        }
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        Log2.debug("BootTask", "onCreate");

        // Either branch calls startForeground, which must happen soon after startForegroundService
        // on Android 8 and later; the channel branch also calls TvChannelHelper.createChannel.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.N_MR1) {
            PlaybackNotification.CompatNotifier.startForegroundCompat(this);
        } else {
            PlaybackNotification.ChannelNotifier.startForeground(this);
            TvChannelHelper.createChannel(this);
        }

        messageReceiver = new BroadcastMessageReceiver();

        // Broadcast receiver für Netzwerk- und Bildschirmänderungen sowie Statusabfragen
        IntentFilter filter = new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE");
        filter.addAction("android.intent.action.SCREEN_OFF");
        filter.addAction("android.intent.action.SCREEN_ON");
        filter.addAction("android.intent.action.USER_PRESENT");
        filter.addAction("checkConnection");
        // The receiver stays registered for the service's lifetime and is removed in onDestroy.
        registerReceiver(messageReceiver, filter);

        preferences = new PreferenceStore(this);
    }

    @Override
    public void onDestroy()
    {
        // Closing the socket here also broadcasts the disconnected state before the receiver is
        // unregistered.
        Log2.debug("BootTask", "onDestroy (dies sollte nur passieren, wenn der Socket geschlossen wurde... # "+this);

        // Close socket
        stopSocket();

        // Unregister receiver
        unregisterReceiver(messageReceiver);

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flag, int startId)
    {
        super.onStartCommand(intent, flag, startId);
        Log2.debug("BootTask", "onStartCommand "+(started?"STARTED":"NOT STARTED")+" # "+intent+" # "+this);

        // started is set before routing, so routeIntent handles the command directly.
        started = true;
        this.routeIntent(intent);

        // START_REDELIVER_INTENT makes the system restart a killed service and redeliver the last
        // intent, so the last command is replayed.
        return Service.START_REDELIVER_INTENT;
    }

    /**
     * Background task for clean starts. When ignore_offline_msgs is set and credentials exist, it
     * fetches pending messages with itself as callback, and its empty onMessages discards them. It
     * then sends a start command either way.
     */
    static class OfflineCleanupTask extends AsyncTask<String, Void, String> implements PushoverCallback {
        private final WeakReference<Context> contextRef;

        OfflineCleanupTask(Context context) {
            // Holds the context weakly, so the task does not keep the service alive on its own.
            contextRef = new WeakReference<>(context);
        }

        @Override
        protected String doInBackground(String... params)
        {
            Context context = contextRef.get();

            PreferenceStore preferences=new PreferenceStore(context);

            // Optional alte Nachrichten verwerfen
            if(preferences.readBoolean("ignore_offline_msgs", false))
            {
                Log2.info("BootTask", "Verwerfe alte Meldungen");

                try
                {
                    String secret = preferences.readString("secret", "");
                    String deviceid = preferences.readString("device_id", "");

                    if(secret.length()>0 && deviceid.length()>0)
                    {
                        // Abruf neuer messages
                        new PushoverRegister(context).fetchMessages(this);
                    }
                }
                catch(Exception e)
                {
                    // Fetch failures are logged, reported to Crashlytics and shown to the user;
                    // the start still follows.
                    String message = context.getString(R.string.verbindung_internal_1) + "\n\n" + e.getMessage();
                    Log2.error("BootTask", message);
                    FirebaseCrashlytics.getInstance().recordException(e);
                    showToast(context, message);
                }
            }

            // Client (wieder) starten
            launch(context);

            return "";
        }

        @Override
        public void onSuccess()
        {
        }

        @Override
        public void onError(String message)
        {
            // Fetch errors here are only logged and sent to Crashlytics, without a notice to the
            // user.
            Log2.error("BootTask", message);
            FirebaseCrashlytics.getInstance().log(message);
        }

        @Override
        public void onMessages(List<Message2> messages)
        {
        }
    }

    @Override
    public void onSuccess()
    {
    }

    @Override
    public void onError(String message)
    {
        // Unlike the cleanup task, the service also shows the error to the user.
        String displayError = getString(R.string.verbindung_internal_1) + "\n\n" + message;
        Log2.error("BootTask", displayError);
        FirebaseCrashlytics.getInstance().log(displayError);
        showToast(this, displayError);
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        // Started-only service; binding is not supported.
        return null;
    }
}

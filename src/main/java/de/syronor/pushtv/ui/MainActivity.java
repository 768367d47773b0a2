/*
 * Runs the app's main screen and checks the account, billing, overlay and text-to-speech state
 * each time the screen is created or resumed. onCreate sets crash-report keys, creates the license
 * controller and preference store, inflates the buttons and launches BootTask. Each onResume does
 * several steps in order: it may prompt for the overlay permission, picks a billing backend from
 * the installer package, starts a login, two-factor or registration screen when stored credentials
 * are incomplete, queries purchases, and registers a local receiver for connection answers. Child
 * screens report back through onActivityResult by request code: 1 for login and registration, 3
 * for the overlay settings, 1000 for the speech data check. updateInfoText rebuilds the status
 * text from preferences, the connected flag and the billing state whenever one of them changes.
 */
package de.syronor.pushtv.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import de.syronor.pushtv.BootTask;
import de.syronor.pushtv.R;
import de.syronor.pushtv.database.AppDatabase;

import app.purchase.MainView;
import app.purchase.MainViewController;
import app.purchase.PreferenceStore;

import billing.BillingManager;
import billing.BillingManagerProvider;

import billing2.AmazonBilling;
import app.billing.BillingImplGoogle;

import acquire.AcquireFragment;

import push.Message2;

import java.util.List;

/**
 * Implements BillingManagerProvider and MainView so the purchase fragment and MainViewController
 * can reach the billing manager and call back with billing results.
 */
public class MainActivity extends Activity implements View.OnClickListener, BillingManagerProvider, MainView
{
    private static final String LOG_TAG = "MainActivity";

    /**
     * Static, so it outlives this activity instance: after the first Play Services failure in a
     * process, no later instance shows the error dialog again.
     */
    private static boolean showPlayServicesErrors = true;
    /**
     * Set only from a checkConnectionAnswer broadcast, and reset to false on create and after a
     * successful login, so the info text shows the server connection as not active until a new
     * answer arrives.
     */
    private boolean connected = false;
    /**
     * Guards against starting a second login or registration screen while one is open; only a
     * result with request code 1 clears it.
     */
    private boolean loginInProgress = false;
    /**
     * True between onStart and onStop; onBillingFailed checks it so no dialog is built while the
     * activity is not visible.
     */
    private boolean started = false;

    private AcquireFragment acquireFragment;
    private Dialog storeDialog;
    private Dialog overlayDialog;
    private Dialog overlayWarningDialog;
    private PreferenceStore prefs;
    private MainViewController licenseManager;
    private TextView infoText;
    private ConnectionReceiver connectionReceiver;
    private FirebaseCrashlytics crashlytics;
    private BillingManager billingManager;

    public static boolean canDrawOverlays(final Context context)
    {
        // Below API 23 the overlay permission is granted at install time, so the answer is true
        // without asking Settings.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.canDrawOverlays(context) : true;
    }

    /**
     * Picks the next account step from stored preferences. An empty secret leads to
     * TwoFactorActivity when a tfa marker, an email and a password are all stored, and to
     * LoginActivity otherwise. A stored secret with an empty device_id leads to RegisterActivity.
     * When both values are stored, nothing starts. Every screen uses request code 1, so the flow
     * continues in onActivityResult.
     */
    private void checkForLoginOrRegister()
    {
        if (!loginInProgress)
        {
            if (prefs.readString("secret", "").length() == 0)
            {
                final String email = prefs.readString("email", "");
                final String password = prefs.readString("password", "");

                if (prefs.readString("tfa", "").length() != 0 && email.length() > 0 && password.length() > 0)
                {
                    Log.d(LOG_TAG, "checkForLoginOrRegister: starte TwoFactorActivity");
                    loginInProgress = true;
                    startActivityForResult(new Intent(this, TwoFactorActivity.class), 1);
                }
                else
                {
                    // Clears the tfa marker when email or password is missing, so the next pass
                    // goes to the plain login again unless a new marker is written.
                    prefs.writeString("tfa", "");
                    Log.d(LOG_TAG, "checkForLoginOrRegister: starte LoginActivity");
                    loginInProgress = true;
                    startActivityForResult(new Intent(this, LoginActivity.class), 1);
                }
            }
            else if (prefs.readString("device_id", "").length() == 0)
            {
                Log.d(LOG_TAG, "checkForLoginOrRegister: starte RegisterActivity");
                loginInProgress = true;
                startActivityForResult(new Intent(this, RegisterActivity.class), 1);
            }
        }
    }

    private void connectBillingClient()
    {
        // The manager is created at most once per activity instance; later resumes reuse it.
        if (null == billingManager)
        {
            // The installer package decides the billing backend. A name starting with com.amazon
            // selects AmazonBilling. No installer (for example a sideloaded APK) or the Play Store
            // package selects BillingImplGoogle, but only when Play Services report SUCCESS. Any
            // other installer leaves billingManager null.
            final String installerPackageName = getPackageManager().getInstallerPackageName(getPackageName());

            if (installerPackageName != null && installerPackageName.startsWith("com.amazon"))
            {
                Log.d(LOG_TAG, "Verbinde zu Amazon Appstore");
                billingManager = new AmazonBilling(this, licenseManager.getListener());
            }
            else if (installerPackageName == null || "com.android.vending".equals(installerPackageName))
            {
                Log.d(LOG_TAG, "Verbinde zu Google Play Store");
                final int availabilityStatus = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this);

                if (availabilityStatus == ConnectionResult.SUCCESS)
                {
                    billingManager = new BillingImplGoogle(this, licenseManager.getListener());
                }
                else
                {
                    Log.e(LOG_TAG, "Google Play Services not available:");
                    crashlytics.log("6" + LOG_TAG + ": Google Play Services not available:");
                    if (showPlayServicesErrors)
                    {
                        GoogleApiAvailability.getInstance().getErrorDialog(this, availabilityStatus, 9000).show();
                    }
                    // Cleared whether or not the dialog was shown, so at most one error dialog
                    // appears per process.
                    showPlayServicesErrors = false;
                }
            }
        }
    }

    public static boolean isAndroidTv(final Context context)
    {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEVISION);
    }

    public static boolean isFireTv(final Context context)
    {
        return context.getPackageManager().hasSystemFeature("amazon.hardware.fire_tv");
    }

    /**
     * Called from every onResume, so the dialog comes back on each return to the screen until the
     * permission is granted; onPause dismisses it through the overlayDialog field.
     */
    private void showOverlayPermissionPrompt()
    {
        // Android API 23 oder neuer
        if (!canDrawOverlays(this) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            // Shows the dialog only when some activity can handle the overlay settings intent. On
            // devices without that screen the user sees no prompt.
            final Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));

            if (intent.resolveActivity(getPackageManager()) != null)
            {
                final String text = getString(R.string.permission_screen_over);
                overlayDialog = new AlertDialog.Builder(this).setTitle("PushTV").setMessage(text)
                        .setNegativeButton("Cancel", new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(final DialogInterface dialog, final int which)
                            {
                            }
                        }).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(final DialogInterface dialog, final int which)
                            {
                                try
                                {
                                    final Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                                            Uri.parse("package:" + getPackageName()));
                                    // Request code 3 brings the user back to onActivityResult,
                                    // which warns again if the permission is still missing and
                                    // relaunches BootTask.
                                    startActivityForResult(intent, 3);
                                }
                                catch (final ActivityNotFoundException e)
                                {
                                    // resolveActivity was checked when the dialog was built, but
                                    // the start can still fail, so the exception is logged and
                                    // reported instead of crashing the activity.
                                    Log.e(LOG_TAG,
                                            "Fehlgeschlagen: startActivityForResult(intent, REQUEST_CODE_PERMISSION)");
                                    crashlytics.recordException(e);
                                }
                            }
                        }).setIcon(android.R.drawable.ic_dialog_alert).create();
                overlayDialog.show();
            }
        }
    }

    /**
     * Builds the whole status text on each call rather than patching it. For example, email a@b
     * with an empty secret, device Box with an empty device_id and no connection gives: user a@b
     * not logged in, device Box not registered, server connection not active. Does nothing visible
     * while infoText is still null.
     */
    private void updateInfoText()
    {
        final StringBuilder infoBuilder = new StringBuilder();
        final String email = prefs.readString("email", "");
        final String secret = prefs.readString("secret", "");
        final String device = prefs.readString("device", "");
        final String deviceId = prefs.readString("device_id", "");
        // Remaining message count for demo mode; it shows up only in the demo sentence, and 1000
        // is written whenever unlimited access is active.
        final int unused = prefs.readInt("restmenge", 0);
        final boolean isDesktop = prefs.readBoolean("desktopclient", false);

        if (email.length() != 0)
        {
            infoBuilder.append("Benutzer '").append(email).append("' ist ");
            if (secret.length() == 0)
            {
                infoBuilder.append("nicht angemeldet");
            }
            else
            {
                infoBuilder.append("angemeldet");
            }
        }
        else
        {
            infoBuilder.append("Benutzer nicht angegeben");
        }
        infoBuilder.append(".\nGerätename ");
        if (device.length() == 0)
        {
            infoBuilder.append("ist nicht gesetzt");
        }
        else
        {
            infoBuilder.append("'").append(device).append("'").append(" ist ");
            if (deviceId.length() == 0)
            {
                infoBuilder.append("nicht ");
            }
            infoBuilder.append("registriert");
        }
        infoBuilder.append(". Verbindung zum pushover.net Server ist ");
        if (!connected)
        {
            infoBuilder.append("nicht ");
        }
        infoBuilder.append("aktiv.\n\n");

        // Falls back to a generic store name while no billing manager exists, for example under an
        // unknown installer.
        final String clientName =
                ((billingManager != null) ? billingManager.getClientName() : "Google Play Store oder Amazon Appstore");
        if (isUnlimitedAccess())
        {
            infoBuilder.append("PushTV läuft im unlimitierten Modus.");
        }
        else
        {
            infoBuilder.append(
                    "PushTV läuft im Demo Modus. Für die unlimitierte Nutzung bitte im ").append(
                            clientName).append(" die entsprechende Ergänzung kaufen.").append(
                                    " Die verbleibende Anzahl von Meldungen beträgt ").append(
                                            unused).append('.');
        }

        // On API 25 and later the overlay sentence depends on the real permission; on every older
        // level it always reports that toast display is unrestricted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1)
        {
            if (Settings.canDrawOverlays(this))
            {
                infoBuilder.append("\n\n").append(
                        "Die Anzeige von Meldungen über andere Apps mit der Anzeigevariante 'PushTV Toast' "
                                + "ist uneingeschränkt möglich.");
            }
            else
            {
                infoBuilder.append("\n\n").append(
                        "Die Anzeige von Meldungen über andere Apps ist nicht uneingeschränkt möglich. Es sind nur "
                                + "die Anzeigenvarianten 'System Toast' und auf dem FireTV auch 'Notification' möglich. " +
                                "Ab Android 9 (Pie) kann das entsprechende Recht über das " +
                                "Systemmenü vergeben werden. Alternativ kann mit 'adb shell appops set " +
                                "com.example.pushtv SYSTEM_ALERT_WINDOW allow' das Recht gesetzt werden.");
            }
        }
        else
        {
            infoBuilder.append("\n\n").append(
                    "Die Anzeige von Meldungen über andere Apps mit der Anzeigevariante 'PushTV Toast' "
                            + "ist uneingeschränkt möglich.");
        }

        if (isDesktop)
        {
            infoBuilder.append("\n\n").append(
                    "PushTV läuft unter 'Desktop' Lizenz. "
                            + "Der Empfang von Bilder als Attachments ist möglich.");
        }

        // Adds the warning about unverified purchases only in limited mode, when there is no
        // manager or its response code is not 0; 0 is the code onResume treats as ready for
        // querying purchases.
        if (!isUnlimitedAccess() && (null == billingManager || billingManager.getResponseCode() != 0))
        {
            {
                infoBuilder.append(
                        "\n\nDer ").append(clientName).append(
                                " ist nicht zu erreichen oder ist nicht angemeldet.\n"
                                        + "Der InApp Kauf kann daher nicht verifiziert werden.");
            }
        }

        // Version name and build number are literals and must be kept in step with the
        // VERSION_NAME and VERSION_CODE crash-report keys set in onCreate.
        infoBuilder.append("\nApp-Version: ").append("1.98").append(" (Build ").append(
                64).append(")");

        if (infoText != null)
        {
            infoText.setText(infoBuilder.toString());
        }
    }

    @Override
    public BillingManager getBillingClient()
    {
        return billingManager;
    }

    @Override
    public void onPurchasesRestored()
    {
        // Refreshes the purchase dialog first so a restored purchase appears there before the
        // status text is redrawn.
        if (isAcquireDialogShowing())
        {
            acquireFragment.refresh();
        }

        if (isUnlimitedAccess())
        {
            // Tops up the remaining count to 1000 once access is unlimited; SettingsFragment hides
            // that entry for values above 999.
            prefs.writeInt("restmenge", 1000);
        }
        updateInfoText();
    }

    @Override
    public void onBillingReady()
    {
        Log.d(LOG_TAG, "onBillingManagerSetupFinished: ");
        updateInfoText();
    }

    @Override
    public void onBillingFailed()
    {
        // The dialog is kept in storeDialog so that onPause can dismiss it.
        if (started)
        {
            isAcquireDialogShowing();

            final String clientName =
                    ((billingManager != null) ? billingManager.getClientName()
                            : "Google Play Store oder Amazon Appstore");

            // Fills the client name into the resource's format pattern, for example the backend's
            // own name or the generic fallback.
            final String message = String.format(getString(R.string.verbindung_app_store), clientName);
            storeDialog = new AlertDialog.Builder(this).setTitle("PushTV").setMessage(message)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(final DialogInterface dialog, final int which)
                        {
                        }
                    }).setIcon(android.R.drawable.ic_dialog_alert).create();
            storeDialog.show();
            updateInfoText();
        }
    }

    @Override
    public boolean isUnlimitedAccess()
    {
        return licenseManager.isUnlimitedAccess();
    }

    public boolean isAcquireDialogShowing()
    {
        return (acquireFragment != null && acquireFragment.isVisible());
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data)
    {
        Log.d(LOG_TAG, "onActivityResult");
        super.onActivityResult(requestCode, resultCode, data);

        // Returning from the overlay settings: warns if the permission is still missing, and
        // launches BootTask in either case.
        if (requestCode == 3)
        {
            // Android API 23 oder neuer
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !canDrawOverlays(this))
            {
                final String text = getString(R.string.permission_screen_over1);
                Log.w(LOG_TAG, text);
                crashlytics.log("5" + LOG_TAG + ": " + text);
                overlayWarningDialog = new AlertDialog.Builder(this).setTitle("PushTV").setMessage(text)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(final DialogInterface dialog, final int which)
                            {
                            }
                        }).setIcon(android.R.drawable.ic_dialog_alert).create();
                overlayWarningDialog.show();
            }
            BootTask.launch(this);
        }

        if (requestCode == 1)
        {
            // Cleared before the recheck below so that checkForLoginOrRegister may start the next
            // step, for example registration right after a login that stored a secret but no
            // device_id. A cancelled screen also clears it, and the next onResume starts the flow
            // again.
            loginInProgress = false;
            if (resultCode == RESULT_OK)
            {
                // Neu registrieren, wenn notwendig
                checkForLoginOrRegister();
                // The old connection state no longer applies after a login or registration, so it
                // reads false until BootTask's check answers.
                connected = false;
                BootTask.launch(MainActivity.this);
            }
        }

        if (requestCode == 1000)
        {
            // Text-to-speech check from onCreate: a pass marks the engine ready, any other result
            // opens the system installer for voice data.
            if (resultCode == TextToSpeech.Engine.CHECK_VOICE_DATA_PASS)
            {
                prefs.writeBoolean("tts_ready", true);
            }
            else
            {
                final Intent installIntent = new Intent();
                installIntent.setAction(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
                startActivity(installIntent);
            }
        }
    }

    @Override
    @SuppressLint("NonConstantResourceId")
    public void onClick(final View v)
    {
        switch (v.getId())
        {
            case R.id.btnGooglePlay:
            {
                // Created lazily and reused, so repeated clicks while it is visible do not stack
                // dialogs.
                if (acquireFragment == null)
                {
                    acquireFragment = new AcquireFragment();
                }

                if (!isAcquireDialogShowing())
                {
                    // Opens the purchase dialog only when a manager exists with a response code of
                    // 0 or more; otherwise the store error dialog is shown instead.
                    if (billingManager != null && billingManager.getResponseCode() > -1)
                    {
                        acquireFragment.show(getFragmentManager(), "acquireFragment");
                        // The fragment gets the billing manager through this activity's
                        // getBillingClient.
                        acquireFragment.setProvider(this);
                    }
                    else
                    {
                        Log.e(LOG_TAG, "Billing Manager nicht verfügbar");
                        onBillingFailed();
                    }
                }
                break;
            }

            case R.id.btnSettings:
                startActivity(new Intent(this, SettingsActivity.class));
                break;

            case R.id.btnFinish:
                finish();
                break;

            default:
                break;
        }
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        crashlytics = FirebaseCrashlytics.getInstance();
        // Crash-report keys identify the build, device model and TV type for every report from
        // this process.
        crashlytics.setCustomKey("GIT_SHA", "a746b7d");
        crashlytics.setCustomKey("BUILD_TIME", "10-15-2021 1:04:23 nachm. MESZ");
        crashlytics.setCustomKey("VERSION_CODE", 64);
        crashlytics.setCustomKey("VERSION_NAME", "1.98");
        crashlytics.setCustomKey("MODEL", android.os.Build.MODEL);
        crashlytics.setCustomKey("IS_ANDROID_TV", isAndroidTv(this));
        crashlytics.setCustomKey("IS_FIRE_TV", isFireTv(this));

        if ("google_sdk".equals(Build.PRODUCT))
        {
            // Only for this one product name, Java networking is switched to prefer IPv4 over
            // IPv6.
            System.setProperty("java.net.preferIPv6Addresses", "false");
            System.setProperty("java.net.preferIPv4Stack", "true");
        }

        // With readAgain false, default values from the preferences XML are written only on first
        // use and never overwrite values the user set.
        PreferenceManager.setDefaultValues(this, R.xml.prefs, false);
        // Must exist before onResume, because isUnlimitedAccess and connectBillingClient call into
        // it.
        licenseManager = new MainViewController(this);

        if (savedInstanceState != null)
        {
            // After recreation the system restores the purchase fragment itself; looking it up by
            // tag lets isAcquireDialogShowing see it.
            acquireFragment = (AcquireFragment) getFragmentManager().findFragmentByTag("acquireFragment");
        }

        AppDatabase.getInstance(this);

        // Reads all stored messages off the main thread and only logs them.
        AsyncTask.execute(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    final List<Message2> list =
                            AppDatabase.getInstance(getApplicationContext()).getMessageDao().getAll();
                    for (final Message2 message : list)
                    {
                        Log.d(LOG_TAG, "Message: " + message.message + " " + message.title);
                    }
                }
                catch (final IllegalStateException e)
                {
                    Log.e(LOG_TAG, e.getMessage());
                    FirebaseCrashlytics.getInstance().recordException(e);
                    // Rethrown after recording, so a database failure still crashes the background
                    // task.
                    throw e;
                }
            }
        });

        setContentView(R.layout.activity_main);
        infoText = findViewById(R.id.infoText);
        findViewById(R.id.btnGooglePlay).setOnClickListener(this);
        findViewById(R.id.btnFinish).setOnClickListener(this);
        findViewById(R.id.btnSettings).setOnClickListener(this);

        if (prefs == null)
        {
            // Created here before any read below; onResume and the billing callbacks rely on it
            // being set.
            prefs = new PreferenceStore(this);
        }

        final boolean isDesktopClient = prefs.readBoolean("desktopclient", false);
        crashlytics.setCustomKey("DESKTOP_CLIENT", isDesktopClient);

        connected = false;

        BootTask.launch(this);

        // Reset on each creation; only a passing check result with request code 1000 sets it back
        // to true.
        prefs.writeBoolean("tts_ready", false);

        if (prefs.readBoolean("prefs_tts", false))
        {
            try
            {
                final Intent ttsIntent = new Intent();
                ttsIntent.setAction(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA);
                startActivityForResult(ttsIntent, 1000);
            }
            catch (final ActivityNotFoundException e)
            {
                // Devices without a text-to-speech check activity get the feature switched off, so
                // later creations skip the check.
                prefs.writeBoolean("prefs_tts", false);
                crashlytics.log("5" + LOG_TAG + ": TextToSpeech ist auf diesem Device nicht verfügbar und wird deaktiviert.");
                Log.w(LOG_TAG, "TextToSpeech ist auf diesem Device nicht verfügbar und wird deaktiviert.");
            }
        }
    }

    @Override
    public void onDestroy()
    {
        Log.d(LOG_TAG, "onDestroy");
        super.onDestroy();
    }

    @Override
    protected void onPause()
    {
        // Dismisses every dialog field so no window outlives the paused activity; the fields are
        // nulled so the next resume starts fresh.
        super.onPause();

        if (storeDialog != null)
        {
            storeDialog.dismiss();
        }
        storeDialog = null;

        if (overlayDialog != null)
        {
            overlayDialog.dismiss();
        }
        overlayDialog = null;

        if (overlayWarningDialog != null)
        {
            overlayWarningDialog.dismiss();
        }
        overlayWarningDialog = null;

        Log.d(LOG_TAG, "onPause");
        // Pairs with the registration in onResume; each resume creates a new receiver, so the one
        // unregistered here is always the latest.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(connectionReceiver);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        Log.d(LOG_TAG, "onResume");

        // Order matters: the billing manager must exist before the purchase query, and the
        // receiver must be registered before the checkConnection request goes out so that the
        // answer is not missed.
        showOverlayPermissionPrompt();

        if (isUnlimitedAccess())
        {
            prefs.writeInt("restmenge", 1000);
        }
        connectBillingClient();

        checkForLoginOrRegister();

        // Hole Informationen über InApp Kauf
        if (billingManager != null)
        {
            // Purchases are queried only when the response code is 0; other codes leave the status
            // text showing the unverified-purchase warning.
            Log.d(LOG_TAG, "Billing Manager ClientResponseCode:" + billingManager.getResponseCode());
            if (billingManager.getResponseCode() == 0)
            {
                billingManager.queryPurchases2();
            }
        }
        else
        {
            Log.e(LOG_TAG, "Billing Manager nicht verfügbar!");
        }

        connectionReceiver = new ConnectionReceiver();
        IntentFilter filters = new IntentFilter("checkConnectionAnswer");
        filters.addAction("onNotification");
        LocalBroadcastManager.getInstance(this).registerReceiver(connectionReceiver, filters);
        // The request goes out as a normal system broadcast, while the answer is expected through
        // LocalBroadcastManager on the actions registered just above.
        sendBroadcast(new Intent("checkConnection"));
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        Log.d(LOG_TAG, "onStart");

        started = true;
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        Log.d(LOG_TAG, "onStop");
        started = false;
    }

    @Override
    public Context getContext()
    {
        return this;
    }

    /**
     * Matches actions by suffix, so any action ending in a handled name is treated the same.
     */
    public class ConnectionReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            Log.d("BMReceiver" + "$" + LOG_TAG, "onReceive: " + intent);
            String action = intent.getAction();
            if (null != action)
            {
                Log.d("BMReceiver" + "$" + LOG_TAG, "Action empfangen: " + action);
                if (action.endsWith("onError"))
                {
                    String errorString = intent.getStringExtra("error");
                    Log.d("BMReceiver" + "$" + LOG_TAG, "onError: " + errorString);
                }
                else if (action.endsWith("checkConnectionAnswer"))
                {
                    // A missing extra counts as disconnected.
                    boolean connected = intent.getBooleanExtra("checkConnectionAnswer", false);
                    MainActivity.this.connected = connected;
                    updateInfoText();
                }
                else if (action.endsWith("onNotification"))
                {
                    // Reads the extra under this exact key, including its spelling; a missing
                    // extra gives a dialog with no message.
                    String information = intent.getStringExtra("onNotificationAswer");
                    Dialog dialog = new AlertDialog.Builder(MainActivity.this).setTitle("PushTV").setMessage(
                            information).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(final DialogInterface dialog, final int which)
                        {
                        }
                    }).setIcon(android.R.drawable.ic_dialog_alert).create();
                    dialog.show();
                }
            }
        }
    }
}

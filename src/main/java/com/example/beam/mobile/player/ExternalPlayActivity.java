/*
 * Hands a stream or a downloaded file to an installed external video player. onCreate reads the
 * base URL, key, title and start position from the launching intent, then either launches the
 * player saved in the "beam_mobile" preferences or shows a chooser. launch builds a VIEW intent
 * and starts it through an activity-result launcher registered in the constructor. The launched
 * player's package is saved across recreation, so a restored instance doesn't launch or prompt
 * again.
 */
package com.example.beam.mobile.player;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.widget.Toast;

import androidx.activity.ComponentActivity;
import androidx.activity.ComponentActivity$1;
import androidx.activity.result.ActivityResultRegistry$1;
import androidx.activity.result.ActivityResultRegistry$2;
import androidx.activity.result.ActivityResultRegistry$LifecycleContainer;
import androidx.activity.result.contract.ActivityResultContracts$StartActivityForResult;
import androidx.core.content.FileProvider;
import androidx.lifecycle.Lifecycle$State;
import androidx.lifecycle.LifecycleRegistry;

import com.example.beam.mobile.data.BeamStore;
import com.example.beam.mobile.data.Downloads;
import com.example.beam.mobile.data.ExternalPlayer;
import com.example.beam.mobile.data.PlayerApp;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import kotlin.Result$Failure;
import kotlin.text.Charsets;
import kotlin.text.StringsKt__RegexExtensionsKt;

import kotlinx.coroutines.flow.StateFlowImpl;

import okhttp3.internal.Util$$ExternalSyntheticLambda1;

import java.util.Objects;
import okio.Utf8;

public final class ExternalPlayActivity extends ComponentActivity {
    public String base = "";
    public String key = "";
    /**
     * Package of the player last launched; saved under "pkg" and restored in onCreate.
     */
    public String launchedPkg;
    public final ActivityResultRegistry$2 launcher;
    /**
     * Start position in milliseconds from the "start_ms" extra; 0 means none.
     */
    public long startMs;
    public String title = "";

    public ExternalPlayActivity() {
        ActivityResultContracts$StartActivityForResult activityResultContracts$StartActivityForResult = new ActivityResultContracts$StartActivityForResult();
        Util$$ExternalSyntheticLambda1 callback = new Util$$ExternalSyntheticLambda1(20, this);
        // Registers the result launcher with the activity's registry; must happen before STARTED.
        ComponentActivity$1 registry = this.mActivityResultRegistry;
        String requestKey = "activity_rq#" + this.mNextLocalRequestCode.getAndIncrement();
        LifecycleRegistry lifecycle = this.mLifecycleRegistry;
        // Registration is refused once the lifecycle reaches STARTED, which is why it is done in
        // the constructor, before onCreate.
        if (lifecycle.state.compareTo(Lifecycle$State.STARTED) >= 0) {
            throw new IllegalStateException("LifecycleOwner " + this
                    + " is attempting to register while current state is " + lifecycle.state
                    + ". LifecycleOwners must call register before they are STARTED.");
        }
        registry.registerKey(requestKey);
        HashMap containers = registry.mKeyToLifecycleContainers;
        ActivityResultRegistry$LifecycleContainer container = (ActivityResultRegistry$LifecycleContainer) containers.get(requestKey);
        // Reuses a container already stored for this key, otherwise makes one tied to this
        // activity's lifecycle; the observer delivers results to callback.
        if (container == null) {
            container = new ActivityResultRegistry$LifecycleContainer(lifecycle);
        }
        ActivityResultRegistry$1 observer = new ActivityResultRegistry$1(registry, requestKey, callback, activityResultContracts$StartActivityForResult);
        container.mLifecycle.addObserver(observer);
        container.mObservers.add(observer);
        containers.put(requestKey, container);
        this.launcher = new ActivityResultRegistry$2(registry, requestKey, activityResultContracts$StartActivityForResult, 0);
    }

    public final void launch(PlayerApp playerApp) {
        Object uriResult;
        this.launchedPkg = playerApp.component.getPackageName();
        StateFlowImpl stateFlowImpl = Downloads.items;
        String currentKey = this.key;
        BeamStore beamStore = BeamStore.INSTANCE;
        // A downloaded copy, if present, is preferred over streaming.
        File localFile = Downloads.localFile(BeamStore.librarySize(currentKey), currentKey);
        Uri localUri = null;
        if (localFile != null) {
            try {
                uriResult = FileProvider.getUriForFile(this, localFile);
            } catch (Throwable th) {
                uriResult = Utf8.createFailure(th);
            }
            // A failed content-URI lookup leaves localUri null, so the stream URL is used instead.
            if (!(uriResult instanceof Result$Failure)) {
                localUri = (Uri) uriResult;
            }
        }
        Set set = ExternalPlayer.MX_CONVENTION;
        Uri uri = localUri;
        if (uri == null) {
            byte[] keyBytes = this.key.getBytes(Charsets.UTF_8);
            // The stream URL is base + "/s/" + the key's UTF-8 bytes in URL-safe Base64 without
            // padding or line breaks, so the key fits in one path segment.
            uri = Uri.parse(this.base + "/s/" + Base64.encodeToString(keyBytes, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP));
        }
        Intent createIntent = new Intent("android.intent.action.VIEW");
        createIntent.setDataAndType(uri, "video/*");
        ComponentName component = playerApp.component;
        createIntent.setComponent(component);
        createIntent.putExtra("title", this.title);
        String packageName = component.getPackageName();
        if (this.startMs > 0L) {
            // VLC takes the position as a long, other players as an int.
            if (Objects.equals(packageName, "org.videolan.vlc")) {
                createIntent.putExtra("position", this.startMs);
            } else {
                // Clamped to Integer.MAX_VALUE so the int cast can't wrap: 3,000,000,000 ms
                // becomes 2,147,483,647.
                createIntent.putExtra("position", (int) (this.startMs > 2147483647L ? 2147483647L : this.startMs));
            }
        }
        if (ExternalPlayer.MX_CONVENTION.contains(packageName)) {
            createIntent.putExtra("return_result", true);
        }
        if (localUri != null) {
            // Flag 1 is FLAG_GRANT_READ_URI_PERMISSION, letting the player read the content URI;
            // stream URLs need no grant.
            createIntent.addFlags(1);
        }
        try {
            this.launcher.launch(createIntent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, playerApp.label + " couldn't open this stream", 1).show();
            finish();
        }
    }

    @Override // androidx.activity.ComponentActivity, android.app.Activity
    public final void onCreate(Bundle bundle) {
        PlayerApp playerApp;
        Object candidate = null;
        super.onCreate(bundle);
        String stringExtra = getIntent().getStringExtra("base");
        if (stringExtra == null) {
            stringExtra = "";
        }
        this.base = stringExtra;
        String stringExtra2 = getIntent().getStringExtra("key");
        if (stringExtra2 == null) {
            stringExtra2 = "";
        }
        this.key = stringExtra2;
        String stringExtra3 = getIntent().getStringExtra("title");
        if (stringExtra3 == null) {
            stringExtra3 = "";
        }
        this.title = stringExtra3;
        this.startMs = getIntent().getLongExtra("start_ms", 0L);
        // On recreation, only the launched package is restored; nothing is launched or shown
        // again.
        if (bundle != null) {
            this.launchedPkg = bundle.getString("pkg");
            return;
        }
        final List players = ExternalPlayer.players(this);
        if (players.isEmpty()) {
            Toast.makeText(this, "No video player app is installed", 1).show();
            finish();
            return;
        }
        String string = getSharedPreferences("beam_mobile", 0).getString("player", "");
        if (string == null) {
            string = "";
        }
        // An empty or "ask" preference always shows the chooser. Otherwise the saved value is a
        // flattened component matched by package only, and an unparsable value or an uninstalled
        // package also falls through to the chooser.
        if (string.length() == 0 || Objects.equals(string, "ask")) {
            playerApp = null;
        } else {
            ComponentName unflattenFromString = ComponentName.unflattenFromString(string);
            String packageName = unflattenFromString != null ? unflattenFromString.getPackageName() : null;
            if (packageName != null) {
                Iterator it = ExternalPlayer.players(this).iterator();
                while (true) {
                    if (!it.hasNext()) {
                        candidate = null;
                        break;
                    }
                    candidate = it.next();
                    if (Objects.equals(((PlayerApp) candidate).component.getPackageName(), packageName)) {
                        break;
                    }
                }
                playerApp = (PlayerApp) candidate;
            } else {
                playerApp = null;
            }
        }
        if (playerApp != null) {
            launch(playerApp);
            return;
        }
        AlertDialog.Builder title = new AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Dialog_Alert).setTitle("Play with");
        List<PlayerApp> list = players;
        // Labels keep the order of players, so the clicked index selects the matching PlayerApp.
        ArrayList arrayList = new ArrayList(StringsKt__RegexExtensionsKt.collectionSizeOrDefault(list, 10));
        for (PlayerApp playerApp2 : list) {
            arrayList.add(playerApp2.label);
        }
        // Cancelling the dialog finishes the activity through ActivityFinishListener.
        title.setItems((CharSequence[]) arrayList.toArray(new String[0]), new DialogInterface.OnClickListener() {
            @Override // android.content.DialogInterface.OnClickListener
            public final void onClick(DialogInterface dialogInterface, int which) {
                ExternalPlayActivity.this.launch((PlayerApp) players.get(which));
            }
        }).setOnCancelListener(new ActivityFinishListener(this, 0)).show();
    }

    @Override // androidx.activity.ComponentActivity, androidx.core.app.ComponentActivity, android.app.Activity
    public final void onSaveInstanceState(Bundle bundle) {
        Objects.requireNonNull(bundle, "outState");
        super.onSaveInstanceState(bundle);
        bundle.putString("pkg", this.launchedPkg);
    }
}

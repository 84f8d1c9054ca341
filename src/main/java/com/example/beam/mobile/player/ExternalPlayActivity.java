/*
 * Hands a stream or a downloaded file to an installed external video player. onCreate reads the
 * base URL, key, title and start position from the launching intent, then either launches the
 * player saved in the "beam_mobile" preferences or shows a chooser. launch builds a VIEW intent
 * and starts it through an activity-result launcher registered in the constructor. The launched
 * player's package is saved across recreation, so a restored instance doesn't launch or prompt
 * again.
 * What the player returns (its position, duration and whether it played to the end) goes back to
 * the TV and to the download.
 */
package com.example.beam.mobile.player;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.widget.Toast;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.FileProvider;

import com.example.beam.mobile.data.BeamStore;
import com.example.beam.mobile.data.Downloads;
import com.example.beam.mobile.data.ExternalPlayer;
import com.example.beam.mobile.data.ExternalResult;
import com.example.beam.mobile.data.PlayerApp;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import kotlin.text.Charsets;

public final class ExternalPlayActivity extends ComponentActivity {
    public String base = "";
    public String key = "";
    /**
     * Package of the player last launched; saved under "pkg" and restored in onCreate.
     */
    public String launchedPkg;
    public final ActivityResultLauncher<Intent> launcher;
    /**
     * Start position in milliseconds from the "start_ms" extra; 0 means none.
     */
    public long startMs;
    public String title = "";

    public ExternalPlayActivity() {
        // Registers the result launcher with the activity's registry; must happen before STARTED.
        // Registration is refused once the lifecycle reaches STARTED, which is why it is done in
        // the constructor, before onCreate.
        this.launcher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), this::onResult);
    }

    /** Starts the hand-off of [key] from the TV at [base] (or its download), at [startMs]. */
    public static void start(Context ctx, String base, String key, String title, long startMs) {
        Intent intent = new Intent(ctx, ExternalPlayActivity.class)
                .putExtra("base", base).putExtra("key", key).putExtra("title", title).putExtra("start_ms", startMs);
        if (!(ctx instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        ctx.startActivity(intent);
    }

    /**
     * What the player app returned: MX-style "position", "duration" and "end_by"
     * ("playback_completion" when it played to the end), or VLC's "extra_position" and
     * "extra_duration". A completed title is marked watched, any other position is sent as
     * progress; a download keeps it too. The activity is done either way.
     */
    public final void onResult(ActivityResult activityResult) {
        Intent data = activityResult.getData();
        Bundle extras = data != null ? data.getExtras() : null;
        if (extras != null) {
            ExternalResult result = new ExternalResult(millis(extras, "position", "extra_position"),
                    millis(extras, "duration", "extra_duration"), "playback_completion".equals(extras.getString("end_by")));
            if (result.completed) {
                BeamStore.INSTANCE.markWatched(this.base, this.key);
                if (result.durationMs > 0L) {
                    Downloads.INSTANCE.record(result.durationMs, result.durationMs, this.key);
                }
            } else if (result.positionMs >= 0L && result.durationMs > 0L) {
                BeamStore.INSTANCE.postProgress(this.base, this.key, result.durationMs, result.positionMs, false);
                Downloads.INSTANCE.record(result.positionMs, result.durationMs, this.key);
            }
        }
        finish();
    }

    /** The [mx] extra, else the [vlc] one, as milliseconds (players send int or long); -1 when absent. */
    private static long millis(Bundle extras, String mx, String vlc) {
        Object value = extras.containsKey(mx) ? extras.get(mx) : extras.get(vlc);
        return value instanceof Number ? ((Number) value).longValue() : -1L;
    }

    public final void launch(PlayerApp playerApp) {
        this.launchedPkg = playerApp.component.getPackageName();
        // A downloaded copy, if present, is preferred over streaming.
        File localFile = Downloads.localFile(BeamStore.librarySize(this.key), this.key);
        Uri localUri = null;
        if (localFile != null) {
            try {
                localUri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", localFile);
            } catch (Throwable th) {
                // A failed content-URI lookup leaves localUri null, so the stream URL is used instead.
            }
        }
        Uri uri = localUri;
        if (uri == null) {
            // With no TV and no downloaded file there is nothing to hand on.
            if (this.base.isEmpty()) {
                Toast.makeText(this, "Not connected to a TV", Toast.LENGTH_LONG).show();
                finish();
                return;
            }
            byte[] keyBytes = this.key.getBytes(Charsets.UTF_8);
            // The stream URL is base + "/s/" + the key's UTF-8 bytes in URL-safe Base64 without
            // padding or line breaks, so the key fits in one path segment.
            uri = Uri.parse(this.base + "/s/" + Base64.encodeToString(keyBytes, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP));
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "video/*");
        ComponentName component = playerApp.component;
        intent.setComponent(component);
        intent.putExtra("title", this.title);
        String packageName = component.getPackageName();
        if (this.startMs > 0L) {
            // VLC takes the position as a long, other players as an int.
            if (Objects.equals(packageName, "org.videolan.vlc")) {
                intent.putExtra("position", this.startMs);
            } else {
                // Clamped to Integer.MAX_VALUE so the int cast can't wrap: 3,000,000,000 ms
                // becomes 2,147,483,647.
                intent.putExtra("position", (int) (this.startMs > Integer.MAX_VALUE ? Integer.MAX_VALUE : this.startMs));
            }
        }
        if (ExternalPlayer.MX_CONVENTION.contains(packageName)) {
            intent.putExtra("return_result", true);
        }
        if (localUri != null) {
            // FLAG_GRANT_READ_URI_PERMISSION lets the player read the content URI; stream URLs
            // need no grant.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        try {
            this.launcher.launch(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, playerApp.label + " couldn't open this stream", Toast.LENGTH_LONG).show();
            finish();
        }
    }

    @Override // androidx.activity.ComponentActivity, android.app.Activity
    public final void onCreate(Bundle savedInstanceState) {
        PlayerApp playerApp;
        Object candidate = null;
        super.onCreate(savedInstanceState);
        String base = getIntent().getStringExtra("base");
        if (base == null) {
            base = "";
        }
        this.base = base;
        String key = getIntent().getStringExtra("key");
        if (key == null) {
            key = "";
        }
        this.key = key;
        String title = getIntent().getStringExtra("title");
        if (title == null) {
            title = "";
        }
        this.title = title;
        this.startMs = getIntent().getLongExtra("start_ms", 0L);
        // On recreation, only the launched package is restored; nothing is launched or shown
        // again.
        if (savedInstanceState != null) {
            this.launchedPkg = savedInstanceState.getString("pkg");
            return;
        }
        final List<PlayerApp> players = ExternalPlayer.players(this);
        if (players.isEmpty()) {
            Toast.makeText(this, "No video player app is installed", Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        String saved = getSharedPreferences("beam_mobile", MODE_PRIVATE).getString("player", "");
        if (saved == null) {
            saved = "";
        }
        // An empty or "ask" preference always shows the chooser. Otherwise the saved value is a
        // flattened component matched by package only, and an unparsable value or an uninstalled
        // package also falls through to the chooser.
        if (saved.length() == 0 || Objects.equals(saved, "ask")) {
            playerApp = null;
        } else {
            ComponentName savedComponent = ComponentName.unflattenFromString(saved);
            String packageName = savedComponent != null ? savedComponent.getPackageName() : null;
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
        AlertDialog.Builder builder = new AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Dialog_Alert).setTitle("Play with");
        // Labels keep the order of players, so the clicked index selects the matching PlayerApp.
        ArrayList<String> labels = new ArrayList<>(players.size());
        for (PlayerApp player : players) {
            labels.add(player.label);
        }
        // Cancelling the dialog finishes the activity through ActivityFinishListener.
        builder.setItems(labels.toArray(new String[0]), new DialogInterface.OnClickListener() {
            @Override // android.content.DialogInterface.OnClickListener
            public final void onClick(DialogInterface dialogInterface, int which) {
                ExternalPlayActivity.this.launch(players.get(which));
            }
        }).setOnCancelListener(new ActivityFinishListener(this)).show();
    }

    @Override // androidx.activity.ComponentActivity, androidx.core.app.ComponentActivity, android.app.Activity
    public final void onSaveInstanceState(Bundle outState) {
        Objects.requireNonNull(outState, "outState");
        super.onSaveInstanceState(outState);
        outState.putString("pkg", this.launchedPkg);
    }
}

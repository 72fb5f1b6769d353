/*
 * Checks the hand-off of videos to an external player from the local and NAS screens.
 * installPlayer registers a player activity; play taps a video, answers the continue question when
 * one is expected, checks the request sent to the player and feeds back a result as the player
 * would. Each test plays the same video three times: the first starts from the beginning and
 * reports a stop position, the second must offer to continue, and the third, after a result with
 * no position, must start over. The NAS variant runs once over plain HTTP and once over HTTPS.
 */
package com.brisazo.dsfile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.nio.file.Files;

import com.brisazo.dsfile.ui.fragment.LocalFragment;
import com.brisazo.dsfile.ui.fragment.SynologyFragment;

import nasstub.NasServer;

/**
 * Video: a video opens in the installed external player with position, subtitles and return_result; the
 * position the player hands back (request 924) is offered as "continue" the next time, on both screens.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoPlayerTest {
    /**
     * The external player activity that every video request must be addressed to.
     */
    private static final ComponentName PLAYER =
            new ComponentName("com.mxtech.videoplayer.ad", "com.mxtech.videoplayer.ad.ActivityScreen");

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** The host's part: a player app installed on the device that views video. */
    private static void installPlayer() throws Exception {
        // Registers the activity and an intent filter for viewing video by content or http URI, so
        // the package manager resolves a video view intent to it.
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        pm.addActivityIfNotPresent(PLAYER);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("content");
        filter.addDataScheme("http");
        filter.addDataType("video/*");
        pm.addIntentFilterForActivity(PLAYER, filter);
    }

    /** Opens the video, checks the player got it with the subtitle beside it, and answers as the player does. */
    private static IntentForResult play(MainActivity main, app.ui.dialog.FileListFragment screen, String video,
            int resumeAt, int stoppedAt) {
        // Resets dialogs so that dialog() returns null unless this tap shows one.
        ShadowAlertDialog.reset();
        Screens.tap(screen, video);
        // With resumeAt at 1 no continue question may appear and the player is sent position 1; a
        // larger value expects the question, and accepting it sends that position.
        if (resumeAt > 1) {
            assertEquals(main.getString(R.string.continue_playback), shadowOf(Screens.dialog()).getMessage());
            Screens.click(DialogInterface.BUTTON_POSITIVE);
        } else {
            assertNull(Screens.dialog());
        }
        // over HTTPS the app first fetches the subtitles in the background
        TestSupport.waitUntil(() -> {
            IntentForResult next = shadowOf(main).peekNextStartedActivityForResult();
            return next != null && next.requestCode == 924;
        });
        IntentForResult play = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(PLAYER, play.intent.getComponent());
        // Only movie.srt, named after the video, is offered as a subtitle; other.srt in the same
        // folder is left out.
        assertEquals(resumeAt, play.intent.getIntExtra("position", 0));
        assertTrue(play.intent.getBooleanExtra("return_result", false));
        assertArrayEquals(new String[] {"movie.srt"}, play.intent.getStringArrayExtra("subs.name"));
        // The result carries the same URI and carries a stop position only when stoppedAt is
        // positive; a result without one makes the next play start over.
        Intent result = new Intent("com.mxtech.intent.result.VIEW").setData(play.intent.getData());
        if (stoppedAt > 0) result.putExtra("position", stoppedAt);
        shadowOf(main).receiveResult(play.intent, Activity.RESULT_OK, result);
        return play;
    }

    @Test
    public void localVideoPlaysWithSubtitlesAndResumes() throws Exception {
        installPlayer();
        MainActivity main = TestSupport.openMain();
        LocalFragment local = Screens.shown(main);
        // The local screen's first storage root, where the test creates its files before opening
        // it.
        File root = local.rootEntries.get(0).file;
        new File(root, "movie.mp4").createNewFile();
        new File(root, "movie.srt").createNewFile();
        new File(root, "other.srt").createNewFile();
        Screens.tap(local, root.getName());

        // Stopping at 65000 makes the next play offer to continue at 60000, 5000 ms earlier; that
        // second play returns no position, so the third starts at 1 again.
        IntentForResult first = play(main, local, "movie.mp4", 1, 65000);
        // Locally the subtitle reaches the player as a file URI.
        assertEquals(Uri.fromFile(new File(root, "movie.srt")), first.intent.getParcelableArrayExtra("subs")[0]);
        play(main, local, "movie.mp4", 60000, 0);
        play(main, local, "movie.mp4", 1, 0);
    }

    @Test
    public void nasVideoPlaysWithSubtitleLinksAndResumes() throws Exception {
        playNasVideo(false);
    }

    /** Over HTTPS to an address by number, the app fetches the subtitles itself and hands the player the copies. */
    @Test
    public void nasVideoOverHttpsPlaysWithFetchedSubtitles() throws Exception {
        NasServer.useTrustStore();
        playNasVideo(true);
    }

    private void playNasVideo(boolean https) throws Exception {
        // The video folder in the served root becomes a top-level entry after login.
        File share = tmp.newFolder("video");
        new File(share, "movie.mkv").createNewFile();
        // The subtitle has content so the test can compare what the player would read.
        Files.write(new File(share, "movie.srt").toPath(), "1\n".getBytes());
        NasServer nas = new NasServer(tmp.getRoot(), "admin", "pw").start();
        try {
            installPlayer();
            MainActivity main = TestSupport.openMain();
            // the host's part: the device's shared storage has its standard Download folder
            new File(app.storage.StorageFileUtils.getPrimaryStorageRoot(main), "Download").mkdir();
            TestSupport.login(main, https ? nas.httpsAddress() : nas.address(), "admin", "pw", https);
            SynologyFragment ds = Screens.shown(main);
            // Waits for the root listing before tapping into the folder.
            TestSupport.waitUntil(() -> !ds.loading);
            Screens.tap(ds, "video");

            IntentForResult first = play(main, ds, "movie.mkv", 1, 65000);
            String base = https ? nas.httpsUrl() : nas.baseUrl();
            // The video reaches the player as a download link on the server, under the HTTPS base
            // in the HTTPS run.
            assertTrue(first.intent.getDataString().startsWith(base + "/fbdownload/movie.mkv?dlink="));
            Uri sub = (Uri) first.intent.getParcelableArrayExtra("subs")[0];
            // the player reads the subtitle by the link it was given
            try (java.io.InputStream in = https ? new java.io.FileInputStream(sub.getPath())
                    : new java.net.URL(sub.toString()).openStream()) {
                assertEquals("1\n", new String(in.readAllBytes()));
            }
            play(main, ds, "movie.mkv", 60000, 0);
            play(main, ds, "movie.mkv", 1, 0);
        } finally {
            // Stopped in finally so that a failing assertion does not leave the server running.
            nas.stop();
        }
    }
}

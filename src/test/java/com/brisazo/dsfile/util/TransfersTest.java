package com.brisazo.dsfile.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.job.JobInfo;
import android.app.job.JobWorkItem;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.Parcel;
import android.os.ResultReceiver;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.brisazo.dsfile.DirSelectActivity;
import com.brisazo.dsfile.MainActivity;
import com.brisazo.dsfile.R;
import com.brisazo.dsfile.TestSupport;
import com.brisazo.dsfile.ui.fragment.LocalFragment;
import com.brisazo.dsfile.ui.fragment.SynologyFragment;
import com.brisazo.dsfile.ui.fragment.TasksFragment;
import com.google.android.material.navigation.NavigationView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowJobScheduler;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.Random;

import app.storage.StorageFileUtils;
import nasstub.NasServer;

/**
 * Transfers between the device and the NAS stand-in and the tasks screen, queued from the
 * screens as a user does; the test does the OS's part of running the queued work.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {TransfersTest.JobQueue.class, TransfersTest.PostingResultReceiver.class})
public class TransfersTest {

    /** The OS's job queue: Robolectric's scheduler drops the work items, this one keeps them (as parcels, as the OS passes them). */
    @Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
    public static class JobQueue extends ShadowJobScheduler.ShadowJobSchedulerImpl {
        static final ArrayDeque<Intent> work = new ArrayDeque<>();

        @Implementation
        @Override
        public int enqueue(JobInfo job, JobWorkItem item) {
            Parcel parcel = Parcel.obtain();
            item.getIntent().writeToParcel(parcel, 0);
            parcel.setDataPosition(0);
            work.add(Intent.CREATOR.createFromParcel(parcel));
            parcel.recycle();
            return super.enqueue(job, item);
        }
    }

    /** The OS's ResultReceiver, which posts to its Handler (Robolectric's calls the receiver on the sender's thread). */
    @Implements(ResultReceiver.class)
    public static class PostingResultReceiver {
    }

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    NasServer nas;
    File share;
    File target;
    MainActivity main;

    @Before
    public void setUp() throws Exception {
        JobQueue.work.clear();
        share = tmp.newFolder("nas", "home");
        nas = new NasServer(share.getParentFile(), "admin", "pw").start();
        main = TestSupport.openMain();
        TestSupport.login(main, nas.address(), "admin", "pw", false);
        target = new File(StorageFileUtils.getPrimaryStorageRoot(main), "Download");
        target.mkdirs();
    }

    @After
    public void tearDown() {
        nas.stop();
    }

    /** Starts the next queued work as the OS does: on a service it creates, in a worker thread. */
    Thread startWork() {
        Intent intent = JobQueue.work.remove();
        TransferService service = Robolectric.buildService(TransferService.class).create().get();
        Thread worker = new Thread(() -> service.onHandleWork(intent));
        worker.start();
        return worker;
    }

    void runQueuedWork() {
        while (!JobQueue.work.isEmpty()) {
            Thread worker = startWork();
            TestSupport.waitUntil(() -> !worker.isAlive());
        }
    }

    Fragment screen() {
        return main.getSupportFragmentManager().getPrimaryNavigationFragment().getChildFragmentManager().getFragments().get(0);
    }

    void open(int destination) {
        NavigationView nav = main.findViewById(R.id.nav_view);
        assertTrue(nav.getMenu().performIdentifierAction(destination, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    static View row(RecyclerView list, int position) {
        shadowOf(Looper.getMainLooper()).idle();
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Picks an item of the toolbar's options menu. */
    boolean pick(int id) {
        main.invalidateOptionsMenu();
        shadowOf(Looper.getMainLooper()).idle();
        boolean done = main.toolbar.getMenu().performIdentifierAction(id, 0);
        shadowOf(Looper.getMainLooper()).idle();
        return done;
    }

    void confirm() {
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** In the folder picker: opens the entries named, then OK; the result goes back to the main screen. */
    void choose(String... names) {
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        DirSelectActivity picker = Robolectric.buildActivity(DirSelectActivity.class, request.intent).setup().get();
        TestSupport.waitUntil(() -> !picker.loading);
        for (String name : names) {
            int at = 0;
            while (!picker.items.get(at).fileName.equals(name)) at++;
            row(picker.recyclerView, at).performClick();
            TestSupport.waitUntil(() -> !picker.loading);
        }
        picker.okButton.performClick();
        shadowOf(main).receiveResult(request.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** NAS screen: opens the share if needed, selects the first entry (all with selectAll), Download, picks the local folder. */
    void queueDownload(boolean selectAll) {
        SynologyFragment nasScreen = (SynologyFragment) screen();
        TestSupport.waitUntil(() -> !nasScreen.loading && nasScreen.fileItems.size() > 0);
        if (nasScreen.isRootPath()) {
            row(nasScreen.recyclerView, 0).performClick();   // the share
            TestSupport.waitUntil(() -> !nasScreen.loading && !nasScreen.isRootPath());
        }
        row(nasScreen.recyclerView, 0).performLongClick();
        if (selectAll) assertTrue(pick(6));
        assertTrue(pick(1));
        choose(new File(StorageFileUtils.getPrimaryStorageRoot(main)).getName(), "Download");
    }

    @Test
    public void downloadsFileAndFolder() throws Exception {
        byte[] bytes = new byte[100000];
        new Random(1).nextBytes(bytes);
        Files.write(new File(share, "a.bin").toPath(), bytes);
        new File(share, "my dir/sub").mkdirs();
        Files.write(new File(share, "my dir/sub/b.txt").toPath(), "bee".getBytes());

        queueDownload(true);
        confirm();   // two entries: overwrite or skip existing ones
        runQueuedWork();

        // the stand-in names a.bin bare (filename=a.bin) and the zip quoted ("my%20dir.zip")
        assertArrayEquals(bytes, Files.readAllBytes(new File(target, "a.bin").toPath()));
        assertEquals("bee", new String(Files.readAllBytes(new File(target, "my dir/sub/b.txt").toPath())));
        assertEquals(2, target.list().length);   // the folder's zip is gone

        // again, over the copies there: overwrite replaces the files, also inside the folder
        Files.write(new File(share, "my dir/sub/b.txt").toPath(), "bee 2".getBytes());
        queueDownload(true);
        confirm();
        runQueuedWork();
        assertEquals("bee 2", new String(Files.readAllBytes(new File(target, "my dir/sub/b.txt").toPath())));
        assertEquals(2, target.list().length);
    }

    @Test
    public void unwritableTargetAsksForFolderAccessAndGoesOn() throws Exception {
        Files.write(new File(share, "a.txt").toPath(), "aye".getBytes());
        Files.write(new File(share, "b.txt").toPath(), "bee".getBytes());
        new File(target, "__dsfile_write_test__").mkdir();   // the app's write test fails there, even as root
        queueDownload(true);
        confirm();
        open(R.id.nav_tasks);
        TasksFragment tasks = (TasksFragment) screen();
        runQueuedWork();   // no folder grant: each task asks for one and the next one starts

        for (int position = 0; position < 2; position++) {
            ImageView image = row(tasks.recyclerView, position).findViewById(R.id.icon);
            assertTrue(image.getContentDescription().toString().endsWith("fail"));
        }
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, shadowOf(main).getNextStartedActivityForResult().intent.getAction());
    }

    @Test
    public void uploadsFileAndFolder() throws Exception {
        File up = new File(StorageFileUtils.getPrimaryStorageRoot(main), "up");
        new File(up, "d").mkdirs();
        Files.write(new File(up, "f.txt").toPath(), "eff".getBytes());
        Files.write(new File(up, "d/e.txt").toPath(), "ee".getBytes());
        open(R.id.nav_local);
        LocalFragment local = (LocalFragment) screen();
        for (String name : new String[] {up.getParentFile().getName(), "up"}) {
            TestSupport.waitUntil(() -> !local.loading);
            int at = 0;
            while (!local.fileItems.get(at).fileName.equals(name)) at++;
            row(local.recyclerView, at).performClick();
        }
        TestSupport.waitUntil(() -> !local.loading);
        row(local.recyclerView, 0).performLongClick();
        assertTrue(pick(6));
        assertTrue(pick(1));
        choose("home");
        confirm();   // overwrite
        runQueuedWork();

        assertEquals("eff", new String(Files.readAllBytes(new File(share, "f.txt").toPath())));
        assertEquals("ee", new String(Files.readAllBytes(new File(share, "d/e.txt").toPath())));
    }

    static String status(TasksFragment tasks, int position) {
        return ((TextView) row(tasks.recyclerView, position).findViewById(R.id.status)).getText().toString();
    }

    static String icon(TasksFragment tasks) {
        return ((ImageView) row(tasks.recyclerView, 0).findViewById(R.id.icon)).getContentDescription().toString();
    }

    @Test
    public void clearAllStopsTheRunningTransfer() throws Exception {
        byte[] bytes = new byte[4 << 20];
        Files.write(new File(share, "big.bin").toPath(), bytes);
        nas.slowDownloads(100);   // 64 KiB each 100 ms: the whole file takes over 6 s
        queueDownload(false);
        open(R.id.nav_tasks);
        TasksFragment tasks = (TasksFragment) screen();
        Thread worker = startWork();
        TestSupport.waitUntil(() -> status(tasks, 0).startsWith("("));   // (done / total) with the bar
        assertTrue(status(tasks, 0).endsWith(main.getString(R.string.task_processing)));
        assertEquals(View.VISIBLE, row(tasks.recyclerView, 0).findViewById(R.id.progress).getVisibility());

        assertTrue(pick(3));
        assertEquals(main.getString(R.string.clear_all), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        confirm();
        TestSupport.waitUntil(() -> !worker.isAlive());

        assertEquals(0, tasks.adapter.getItemCount());
        assertEquals(View.VISIBLE, tasks.noItemView.getVisibility());
        assertTrue(new File(target, "big.bin").length() < bytes.length);
        assertTrue(JobQueue.work.isEmpty());
    }

    @Test
    public void retriesFailedTask() throws Exception {
        File file = new File(share, "a.txt");
        Files.write(file.toPath(), "aye".getBytes());
        queueDownload(false);
        assertTrue(file.renameTo(new File(share.getParentFile(), "away")));   // gone from the NAS: the task fails
        open(R.id.nav_tasks);
        TasksFragment tasks = (TasksFragment) screen();
        runQueuedWork();
        assertTrue(icon(tasks).endsWith("fail"));

        assertTrue(new File(share.getParentFile(), "away").renameTo(file));
        assertTrue(pick(4));
        runQueuedWork();
        assertEquals("aye", new String(Files.readAllBytes(new File(target, "a.txt").toPath())));
        assertTrue(icon(tasks).endsWith("complete"));
        assertTrue(pick(2));   // clear finished
        assertEquals(0, tasks.adapter.getItemCount());
    }
}

/*
 * Tests the photo tab's cloud work against StandInServer: backing up selected photos, deleting
 * backups or files, saving cloud photos through FileDownloader, first and later cloud syncs, and
 * voice notes on the tag screen. Fixtures come two ways: takePhoto saves through CameraUtil as the
 * camera does, and backedUp seeds a server object, a server record and a matching DB row. A
 * typical test opens MainActivity on the photo tab, ticks grid cells with select, taps a bottom
 * button, waits for a toast, and then checks the server, the DB and the files. The network field
 * keeps the first active NetworkInfo, so setOnline can switch the connection off and back on.
 */
package com.app.skindiary;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManagerGlobal;
import android.widget.GridView;
import android.widget.ListView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.app.skindiary.audio.MediaManager;
import com.app.skindiary.bean.PhotoBean;
import com.app.skindiary.bean.Record;
import com.app.skindiary.login.LoginActivity;
import com.app.skindiary.photo.SelectTagActivity;
import com.app.skindiary.utils.CameraUtil;
import com.app.skindiary.utils.Constant;
import com.app.skindiary.utils.MD5;
import com.app.skindiary.utils.SharedUtil;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersBaseAdapterWrapper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import stubserver.StandInServer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 14-18 (backup, delete, save to gallery, cloud sync, voice notes) and the paths they rest on. */
public class CloudJobsTest extends AppTest {
    /**
     * One account serves every test. Each test's fresh server learns it again through login.
     */
    private static final String PHONE = "13800000014", PW = "abc123";
    /**
     * Files are written and compared using these bytes; no test decodes them as an image.
     */
    private static final byte[] JPEG = "jpeg bytes of a skin photo".getBytes();

    /** Logged in, with the account's first cloud sync already done. */
    private void loggedIn() throws Exception {
        login(PHONE, PW);
        // A true flag stored under the phone number marks the first cloud sync as done. job17
        // leaves it unset and checks that its sync sets it.
        SharedUtil.putBoolean(PHONE, true);
    }

    private Intent photoTabIntent() { // as the camera's back button opens the main screen
        return new Intent(app, MainActivity.class).putExtra("is_camera_back", true);
    }

    private MainActivity openPhotoTab(int count) throws Exception {
        MainActivity m = start(MainActivity.class, photoTabIntent());
        // The grid may not exist right after setup, so the wait checks for the view before
        // counting.
        waitUntil(() -> m.findViewById(R.id.gv_image) != null && photoCount(m) == count);
        settle(); // the tab's cloud sync has answered
        return m;
    }

    private int photoCount(MainActivity m) {
        GridView grid = m.findViewById(R.id.gv_image);
        // The grid's adapter is wrapped for sticky headers. Counting the wrapped adapter leaves
        // header cells out.
        return ((StickyGridHeadersBaseAdapterWrapper) grid.getAdapter()).getWrappedAdapter().getCount();
    }

    /** Enters select mode (unless in it) and taps the photos: one date group, so a header row of four cells comes first. */
    private void select(MainActivity m, int... positions) {
        // The action bar's delete icon shows only in select mode, so its visibility decides
        // whether the menu must be tapped. With no positions given, the call just enters the mode.
        if (m.findViewById(R.id.main_actionbar_delete_photo).getVisibility() != View.VISIBLE) {
            click(m, R.id.photo_select_menu);
        }
        GridView grid = m.findViewById(R.id.gv_image);
        for (int p : positions) {
            // Photo p sits at grid position 4 + p behind the header row, so the third photo is
            // position 6. Clicking a ticked cell again unticks it.
            grid.performItemClick(null, 4 + p, 4 + p);
        }
    }

    /** A photo taken with the camera, saved as the camera saves it. */
    private PhotoBean takePhoto() throws Exception {
        // The photo is saved with the simple date format into the patient photo folder, using a
        // fresh PhotoBean. The last row of getData is taken to be the new one.
        CameraUtil.SavePhoto(Constant.SIMPLE_DATE_FORMATER, JPEG, CameraUtil.checkPatientPhotoPathExist(), new PhotoBean());
        List<PhotoBean> all = App.getDb().getData();
        return all.get(all.size() - 1);
    }

    /** A photo backed up earlier: its object and record on the server, its row in the DB (with a local file or cloud-only). */
    private PhotoBean backedUp(String key, boolean local, boolean object) throws Exception {
        // With object false only the URL is built, so the server record points to an object that
        // does not exist.
        String url = object ? server.putObject(key, JPEG) : server.objectUrl(key);
        PhotoBean p = new PhotoBean();
        // The server record's id becomes the row's id, and the tests match server records to rows
        // by this id.
        p.setId(server.addPhoto(PHONE, url, 0).id);
        p.setPhotoUrl(url);
        p.setIsBackUp("true");
        p.setFileName(key);
        p.setCreateTime(new SimpleDateFormat("yyyy-MM-dd").format(new Date()));
        // A cloud-only row keeps empty file and thumb paths. A local one gets the bytes written in
        // the current folder under the key as its file name.
        String path = local ? CameraUtil.getCurrentFolderPath() + "/" + key : "";
        if (local) {
            Files.write(new File(path).toPath(), JPEG);
        }
        p.setFilePath(path);
        p.setThumbPath(path);
        App.getDb().saveRecord(p);
        return p;
    }

    private static View onScreen(int id) { // a view in any window, popups included
        // Looks through every window root Robolectric tracks, so popup buttons are found as well
        // as the activity's own views. Hidden views are skipped.
        for (View root : WindowManagerGlobal.getInstance().getWindowViews()) {
            View v = root.findViewById(id);
            if (v != null && v.isShown()) {
                return v;
            }
        }
        return null;
    }

    private NetworkInfo network;

    /**
     * The first call saves the real active network, so going back online restores that same
     * NetworkInfo. Offline means a null active network.
     */
    private void setOnline(boolean online) {
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        if (network == null) {
            network = cm.getActiveNetworkInfo();
        }
        shadowOf(cm).setActiveNetworkInfo(online ? network : null);
    }

    /**
     * Finds a DB row by its photo URL, or returns null when no row has that URL.
     */
    private PhotoBean row(String url) {
        for (PhotoBean p : App.getDb().getData()) {
            if (url.equals(p.getPhotoUrl())) {
                return p;
            }
        }
        return null;
    }

    @Test
    public void job14_backUpSelectedPhotos() throws Exception {
        loggedIn();
        PhotoBean photo = takePhoto(), other = takePhoto();
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, photoTabIntent()).setup();
        MainActivity m = c.get();
        waitUntil(() -> photoCount(m) == 2);
        settle();

        select(m);
        // select(m) with no positions only enters select mode. Syncing with nothing ticked must
        // not even open a progress dialog.
        click(m, R.id.main_bottom_sync); // nothing selected: no upload starts
        assertNull(ShadowDialog.getLatestDialog());
        select(m, 0, 1);
        c.pause().stop().restart().start().resume(); // the user leaves the app and comes back: the ticks stay
        settle();
        click(m, R.id.main_bottom_sync);
        waitForToast("备份云图片信息成功");

        List<StandInServer.Photo> onServer = server.photos(PHONE);
        assertEquals(2, onServer.size());
        // For each photo, three things must hold: the stored object under the file's name matches
        // the local file, the row found by its object URL is marked backed up, and a server record
        // shares that row's id and URL.
        for (PhotoBean p : new PhotoBean[]{photo, other}) {
            String key = new File(p.getFilePath()).getName();
            assertArrayEquals(Files.readAllBytes(new File(p.getFilePath()).toPath()), server.object(key));
            PhotoBean saved = row(server.objectUrl(key));
            assertEquals("true", saved.getIsBackUp());
            assertTrue(onServer.stream().anyMatch(o -> o.id == saved.getId() && o.photoUrl.equals(saved.getPhotoUrl())));
        }
        GridView grid = m.findViewById(R.id.gv_image);
        for (int i = 0; i < 2; i++) { // the grid shows both as backed up
            // Position 4 + i again skips the four header cells.
            assertEquals(View.VISIBLE, grid.getAdapter().getView(4 + i, null, grid).findViewById(R.id.item_isbackup).getVisibility());
        }
        // A finished backup leaves select mode, so the delete icon is hidden again.
        assertEquals(View.GONE, m.findViewById(R.id.main_actionbar_delete_photo).getVisibility());

        select(m, 0); // a photo already backed up is refused
        click(m, R.id.main_bottom_sync);
        waitForToast("备份列表中包含已备份图片");
        assertEquals(2, server.photos(PHONE).size());

        // Photo 0, still ticked after the refused sync, loses its backup through the popup's
        // backup-only option.
        click(m, R.id.main_bottom_delete); // its backup deleted, a new backup uploads it again
        assertTrue(onScreen(R.id.poup_del_backup).performClick());
        waitForToast("删除云图片信息成功");
        assertEquals(1, server.photos(PHONE).size());
        List<PhotoBean> local = App.getDb().getData();
        // Dropping every row still flagged leaves the one whose backup was just deleted; its flag
        // is the empty string.
        local.removeIf(p -> !"".equals(p.getIsBackUp()));
        assertEquals(1, local.size());
        String key = new File(local.get(0).getFilePath()).getName();
        // Its object left the store along with its record, so the next backup must upload the file
        // again.
        assertNull(server.object(key));
        select(m, 0);
        click(m, R.id.main_bottom_sync);
        waitForToast("备份云图片信息成功");
        assertNotNull(server.object(key));
        assertEquals(2, server.photos(PHONE).size());
        assertTrue(server.photos(PHONE).stream().anyMatch(o -> o.photoUrl.equals(server.objectUrl(key))));
    }

    @Test
    public void job15_deleteBackupOnlyOrEverything() throws Exception {
        loggedIn();
        PhotoBean a = backedUp("a.jpg", true, true);
        PhotoBean b = backedUp("b.jpg", true, false); // its object is already gone from the store
        PhotoBean c = takePhoto(), d = takePhoto(); // never backed up
        MainActivity m = openPhotoTab(4);

        select(m);
        click(m, R.id.main_bottom_delete);
        // In select mode with nothing ticked, the backup-only delete answers with the no-selection
        // toast.
        assertTrue(onScreen(R.id.poup_del_backup).performClick());
        waitForToast("未选择照片");
        // Position 0 is backed up and position 2 exists only locally. A mixed selection is refused
        // as a whole, and both server records stay.
        select(m, 0, 2);
        assertTrue(onScreen(R.id.poup_del_backup).performClick());
        waitForToast("删除备份列表中包含未备份图片");
        assertEquals(2, server.photos(PHONE).size());

        select(m, 2); // unselect the local-only photo
        assertTrue(onScreen(R.id.poup_del_backup).performClick());
        waitForToast("删除云图片信息成功");
        assertEquals(1, server.photos(PHONE).size());
        assertNull(server.object("a.jpg"));
        // A backup-only delete removes the server record and object, keeps the local file, and
        // resets the row's flag to the empty string.
        assertTrue(new File(a.getFilePath()).exists());
        assertEquals("", App.getDb().getData().get(0).getIsBackUp());

        // Everything: a backed-up photo, then a local-only one; the other local-only photos stay.
        select(m, 1, 2);
        click(m, R.id.main_bottom_delete);
        assertTrue(onScreen(R.id.poup_del_all).performClick());
        // Position 1 is b, whose object was already missing; deleting everything still removes its
        // server record, its row and its file.
        waitUntil(() -> server.photos(PHONE).isEmpty() && row(b.getPhotoUrl()) == null);
        assertFalse(new File(b.getFilePath()).exists());
        // Position 2 was c. Its file leaves the disk and the grid drops to a and d.
        waitUntil(() -> photoCount(m) == 2 && !new File(c.getFilePath()).exists());
        assertEquals(2, App.getDb().getData().size());

        select(m, 0, 1); // two local-only photos
        click(m, R.id.main_bottom_delete);
        assertTrue(onScreen(R.id.poup_del_all).performClick());
        waitUntil(() -> App.getDb().getData().isEmpty() && !new File(d.getFilePath()).exists());
        // After the last delete, the progress dialog is closed and select mode is left.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(View.GONE, m.findViewById(R.id.main_actionbar_delete_photo).getVisibility());
    }

    @Test
    public void job16_saveSelectedPhotosToGallery() throws Exception {
        loggedIn();
        takePhoto();
        PhotoBean cloud = backedUp("c.jpg", false, true);
        PhotoBean gone = backedUp("g.jpg", false, false); // its object is not on the server (yet)
        // The tab's sync cannot store its own copy (the path is taken), so the photo stays cloud-only.
        assertTrue(new File(CameraUtil.getCurrentFolderPath(), "c.jpg").mkdir());
        MainActivity m = openPhotoTab(3);

        // Saving to the gallery downloads through FileDownloader, so its service must be bound
        // before the first save.
        bindDownloadService();
        select(m, 0, 1);
        // While offline, the save stops at the network check and starts no download.
        setOnline(false);
        click(m, R.id.main_bottom_save);
        waitForToast("网络不可用，请检查网络设置");
        setOnline(true);
        click(m, R.id.main_bottom_save);
        waitRunning(() -> "保存成功".equals(ShadowToast.getTextOfLatestToast()));
        // Position 0 is the local photo and position 1 the cloud one. The downloaded copy is named
        // by the MD5 of its URL plus .jpg, inside the current folder.
        File saved = new File(CameraUtil.getCurrentFolderPath(), MD5.getMD5(cloud.getPhotoUrl()) + ".jpg");
        assertArrayEquals(JPEG, Files.readAllBytes(saved.toPath()));
        assertEquals(View.GONE, m.findViewById(R.id.main_actionbar_delete_photo).getVisibility());

        // A download that fails ends the save with a message; the next save counts afresh.
        select(m, 0, 2);
        click(m, R.id.main_bottom_save);
        waitRunning(() -> "保存失败".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // The selection survives the failed save, so tapping save again retries once the object is
        // stored.
        server.putObject("g.jpg", JPEG);
        click(m, R.id.main_bottom_save);
        waitRunning(() -> "保存成功".equals(ShadowToast.getTextOfLatestToast()));
        saved = new File(CameraUtil.getCurrentFolderPath(), MD5.getMD5(gone.getPhotoUrl()) + ".jpg");
        assertArrayEquals(JPEG, Files.readAllBytes(saved.toPath()));
    }

    @Test
    public void job17_cloudSyncOnFirstLoginAndLater() throws Exception {
        // Plain login, without the sync flag, so opening the tab runs the first sync.
        login(PHONE, PW);
        StandInServer.Photo first = server.addPhoto(PHONE, server.putObject("s1.jpg", JPEG), 0);
        // The note list is JSON with name, duration and uri. The comments field comes back as the
        // row's backup note.
        first.voiceNotes = "[{\"name\":\"v.m4a\",\"duration\":3,\"uri\":\"" + server.objectUrl("v.m4a") + "\"}]";
        first.comments = "left cheek";
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, photoTabIntent()).setup();
        waitForToast("获取云备份照片成功");
        assertTrue(SharedUtil.getBoolean(PHONE));
        // The row appears before its file is downloaded, so the wait is for its file path to be
        // filled in.
        waitUntil(() -> !row(first.photoUrl).getFilePath().isEmpty());
        PhotoBean p = row(first.photoUrl);
        assertEquals(CameraUtil.getCurrentFolderPath() + "/s1.jpg", p.getFilePath());
        assertArrayEquals(JPEG, Files.readAllBytes(new File(p.getFilePath()).toPath()));
        assertEquals("left cheek", p.getBackupNote());
        assertEquals(3, p.getRecordList().get(0).getDuration());

        // Later syncs (on return to the tab) add only what is missing; offline, the tab warns first.
        StandInServer.Photo second = server.addPhoto(PHONE, server.putObject("s2.png", JPEG), 0);
        // Resuming while offline takes the later-sync path, which warns first. The sync then
        // finishes once the network is back.
        c.pause();
        setOnline(false);
        c.resume();
        waitForToast("网络状态较差，请检查网络");
        setOnline(true);
        waitUntil(() -> row(second.photoUrl) != null && !row(second.photoUrl).getFilePath().isEmpty());
        // A .png key is stored with .jpg appended, while s1.jpg kept its name. Only the missing
        // photo was added, so there are two rows.
        assertEquals(CameraUtil.getCurrentFolderPath() + "/s2.png.jpg", row(second.photoUrl).getFilePath());
        assertEquals(2, App.getDb().getData().size());
        waitUntil(() -> photoCount(c.get()) == 2);
    }

    @Test
    public void job18_voiceNotesOnTagScreen() throws Exception {
        loggedIn();
        backedUp("t.jpg", true, true);
        // The DB's only row is read back, so the intent carries the stored fields.
        PhotoBean photo = App.getDb().getData().get(0);
        SelectTagActivity s = start(SelectTagActivity.class, new Intent(app, SelectTagActivity.class)
                .putExtra("photo", (android.os.Parcelable) photo).putExtra("photo_detail_is_for_result", true));
        View speak = s.findViewById(R.id.btn_speak);
        ListView notes = s.findViewById(R.id.lv_record);

        // A 300 ms hold is too short and leaves no note. The 1200 and 2100 ms holds each add one,
        // and the first item's duration of 1 matches 1200 ms in whole seconds.
        hold(speak, 300);
        waitForToast("录音时间太短");
        assertEquals(0, notes.getAdapter().getCount());
        hold(speak, 1200);
        hold(speak, 2100);
        assertEquals(2, notes.getAdapter().getCount());
        Record note = (Record) notes.getAdapter().getItem(0);
        assertEquals(1, note.getDuration());
        // These bytes are compared later with the uploaded object.
        Files.write(new File(note.getUri()).toPath(), "AAC audio".getBytes()); // what the microphone wrote

        // The media shadow needs info registered for this data source, with a length of 1000 ms,
        // before it will play the note.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(note.getUri()), new ShadowMediaPlayer.MediaInfo(1000, 0));
        notes.performItemClick(null, 0, 0);
        waitUntil(() -> ((android.media.MediaPlayer) ReflectionHelpers.getStaticField(MediaManager.class, "player")).isPlaying());

        // A long press on item 1, then the dialog's positive button, deletes that note and leaves
        // the note whose file holds the bytes above.
        notes.getOnItemLongClickListener().onItemLongClick(notes, null, 1, 1);
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals(1, notes.getAdapter().getCount());

        // A failed note upload, then a failed edit request, each end the save with a message.
        server.stop();
        click(s, R.id.st_save);
        waitForToast("上传失败");
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        server.start();
        // The password change and the expired token together make the edit request fail, because
        // the silent re-login is refused as well.
        server.user(PHONE).password = "changed1"; // the silent re-login fails too
        server.expireToken(PHONE);
        click(s, R.id.st_save);
        waitForToast("保存失败");
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(s.isFinishing());
        // The real password is restored, so the next save's re-login succeeds.
        server.user(PHONE).password = PW;

        click(s, R.id.st_save);
        waitForToast("保存成功");
        String name = new File(note.getUri()).getName();
        // The server record lists the note's object URL, the object holds the written bytes, and
        // the result photo's note uri now points to the server.
        assertTrue(server.photos(PHONE).get(0).voiceNotes.contains(server.objectUrl(name)));
        assertArrayEquals("AAC audio".getBytes(), server.object(name));
        assertTrue(s.isFinishing());
        PhotoBean result = shadowOf(s).getResultIntent().getParcelableExtra("photo");
        assertEquals(server.objectUrl(name), result.getRecordList().get(0).getUri());
    }

    /** Holds the record button down for this long on the looper's clock. */
    private void hold(View button, long ms) {
        // The up event's time is ms after the down's, and the looper clock moves the same ms
        // between them, so both clocks agree on the length of the hold.
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
        button.dispatchTouchEvent(MotionEvent.obtain(0, ms, MotionEvent.ACTION_UP, 1, 1, 0));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void failedUploadAndLoggedOutSelection() throws Exception {
        loggedIn();
        PhotoBean photo = takePhoto();
        assertTrue(new File(photo.getFilePath()).delete()); // the file went missing behind the app
        MainActivity m = openPhotoTab(1);
        select(m, 0);
        click(m, R.id.main_bottom_sync);
        // The file is gone, so the upload fails. Nothing reaches the server and the row's flag
        // stays empty.
        waitForToast("添加云图片信息失败");
        assertTrue(server.photos(PHONE).isEmpty());
        assertEquals("", App.getDb().getData().get(0).getIsBackUp());

        // With isLogin false, both sync and delete open LoginActivity in check-login mode instead
        // of acting, and no delete popup appears.
        SharedUtil.putBoolean("isLogin", false); // logged out in settings; the selection stays
        for (int button : new int[]{R.id.main_bottom_sync, R.id.main_bottom_delete}) {
            click(m, button);
            Intent login = started(m);
            assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
            assertEquals(LoginActivity.CHECK_LOGIN_MODE, login.getIntExtra("show_login_tool_bar", -1));
        }
        assertNull(onScreen(R.id.poup_del_all));
    }
}

/*
 * Drives the photo screens end to end under Robolectric: it writes small JPEG files with matching
 * database records, starts the main screen for a logged-in doctor, and checks the grid grouped by
 * date, pull to refresh, the tag filter, the detail pager, zoom, editing the note and patient, and
 * the compare camera. Results between screens are passed by hand: each activity is started from
 * the intent the previous one asked for, and its result code and intent are then delivered back.
 * Touches are built as motion events, and main-looper time is advanced by hand so pager scrolls
 * settle. Sorting, the filter's matching rules and the photo table's round trip are also checked
 * directly.
 */
package com.app.skindiary;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.Parcelable;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.app.skindiary.bean.PatientBean;
import com.app.skindiary.bean.PhotoBean;
import com.app.skindiary.bean.Record;
import com.app.skindiary.camera.CameraActivity;
import com.app.skindiary.db.DB;
import com.app.skindiary.manager.PatientsManager;
import com.app.skindiary.manager.PhotosManager;
import com.app.skindiary.patient.PatientListActivity;
import com.app.skindiary.photo.BigPhotoActivity;
import com.app.skindiary.photo.PhotoDetailActivity;
import com.app.skindiary.photo.PhotoFragment;
import com.app.skindiary.photo.SelectTagActivity;
import com.app.skindiary.utils.SharedUtil;
import com.app.skindiary.utils.SortUtil;
import com.bm.library.PhotoView;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersGridView;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 12 (photo grid) and 13 (photo pager), the grid's tag filter and the photo records. */
public class PhotoJobsTest extends AppTest {

    /**
     * Every test that calls doctor() uses this account, and the round-trip test switches away from
     * it and back to check owner scoping.
     */
    static final String PHONE = "13800000020";

    /** A photo taken earlier: a JPEG file and its record. */
    PhotoBean photo(String day, String mode, String pos, String status, String tag, String note) throws Exception {
        // Writes straight to the database, which is why job12 pulls to refresh before the grid
        // shows photos added after it opened.
        PhotoBean p = bean(day, mode, pos, status, tag, note);
        assertNotEquals(-1, App.getDb().saveRecord(p));
        return p;
    }

    PhotoBean bean(String day, String mode, String pos, String status, String tag, String note) throws Exception {
        Bitmap b = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        b.eraseColor(0xff336699);
        // The file name joins day, tag and mode, so two photos sharing all three would overwrite
        // one file; the photos in these tests always differ in at least one.
        File f = new File(app.getCacheDir(), day + tag + mode + ".jpg");
        try (FileOutputStream out = new FileOutputStream(f)) {
            b.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        PhotoBean p = new PhotoBean();
        p.setFileName(f.getName());
        p.setFilePath(f.getPath());
        // Thumb and file path point at the same file, so queryData by thumb path finds the record
        // saved here.
        p.setThumbPath(f.getPath());
        p.setCreateTime(day);
        p.setUpdateTime(day);
        p.setPhotoMode(mode);
        p.setSickPart(pos);
        p.setPhotoStatus(status);
        p.setTag(tag);
        p.setBackupNote(note);
        p.setIsBackUp("");
        p.setPatient("");
        p.setPatientId("");
        return p;
    }

    /** The shown views with this id. */
    static List<View> views(View v, int id, List<View> into) {
        // Walks depth first and adds a match before its children, so the list follows layout
        // order; isShown also checks ancestors, so views inside a hidden parent are skipped.
        if (v.getId() == id && v.isShown()) into.add(v);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
            views(((ViewGroup) v).getChildAt(i), id, into);
        return into;
    }

    /**
     * Drags the list down. Robolectric steps view animations without drawing, so the spinner's
     * end-of-animation call, which starts the refresh, is made here (the host's part).
     */
    static void pullToRefresh(View layout) throws Exception {
        // The press starts at a quarter of the height and moves 600 pixels down, enough for the
        // layout to report refreshing before the animation hook is called.
        drag(layout, layout.getWidth() / 2f, layout.getHeight() / 4f, 0, 600);
        assertTrue(((SwipeRefreshLayout) layout).isRefreshing());
        Field f = SwipeRefreshLayout.class.getDeclaredField("mCircleView");
        f.setAccessible(true);
        // getMethod finds onAnimationEnd only if it is public on the spinner's class or a
        // superclass; it is then invoked on this layout's own spinner.
        Method end = f.getType().getMethod("onAnimationEnd");
        end.setAccessible(true);
        end.invoke(f.get(layout));
    }

    List<String> headers(StickyGridHeadersGridView grid) {
        List<String> t = new ArrayList<>();
        for (int i = 0; i < grid.getChildCount(); i++) {
            // Reads the header for each child position, skips nulls and returns the header texts
            // in child order.
            View h = grid.getHeaderAt(i);
            if (h != null) t.add(text(h, R.id.tv_time_header));
        }
        return t;
    }

    /** Adds a free tag on the tag screen through its popup. */
    void addTag(Activity tags, String tag) {
        click(tags, R.id.ast_tv_get_tag);
        // Takes the most recent popup, so this must run straight after the click that opens it;
        // the text set in its edit field is added as the tag when OK is clicked.
        View popup = shadowOf(app).getLatestPopupWindow().getContentView();
        ((TextView) popup.findViewById(R.id.popup_edit)).setText(tag);
        assertTrue(popup.findViewById(R.id.edit_popup_ok).performClick());
    }

    /** A doctor logged in earlier, with photos as the start page. */
    void doctor() throws Exception {
        login(PHONE, "secret2");
        SharedUtil.putBoolean(PHONE, true); // the account's first cloud import is done
        SharedUtil.putInt("start_fragment", 0);
    }

    static void drag(View v, float x, float y, float dx, float dy) {
        // All events share down time t; ten moves 10 ms apart each add a tenth of dx and dy (dy
        // 600 gives 60 pixels a step), and the up event lands on the full offset 20 ms after the
        // last move.
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++)
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x + dx * i / 10, y + dy * i / 10, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
    }

    /** Swipes the pager by dx; the frames that scroll it into place are the host's part. */
    static void swipe(ViewPager pager, float dx) {
        // The press starts near the edge opposite the swipe, 90% across for a leftward dx and 10%
        // for a rightward one, so a swipe of 80% of the width ends at 10% or 90% and stays inside
        // the pager.
        drag(pager, dx < 0 ? pager.getWidth() * 0.9f : pager.getWidth() * 0.1f, pager.getHeight() / 2f, dx, 0);
        // Sixty 16 ms steps advance about 960 ms of looper time, and computeScroll each step lets
        // the pager's scroller reach the settled page.
        for (int i = 0; i < 60; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            pager.computeScroll();
        }
    }

    /** The page the pager shows. */
    static View page(ViewPager pager) {
        for (int i = 0; i < pager.getChildCount(); i++)
            if (pager.getChildAt(i).getLeft() == pager.getScrollX()) return pager.getChildAt(i);
        return null;
    }

    /** Shown photos after the filter screen returns this filter to the grid. */
    int filtered(MainActivity main, String mode, String pos, String status, String tag) throws Exception {
        PhotoBean f = new PhotoBean();
        f.setPhotoMode(mode);
        f.setSickPart(pos);
        f.setPhotoStatus(status);
        f.setTag(tag);
        // The fragment, found by its class-name tag, gets the filter directly with request code
        // REQUEST_TAG_FILTER and result code 11, skipping the filter screen; the cast picks the
        // Parcelable overload of putExtra.
        main.getFragmentManager().findFragmentByTag(PhotoFragment.class.getName())
                .onActivityResult(PhotoFragment.REQUEST_TAG_FILTER, 11, new Intent().putExtra("photo", (Parcelable) f));
        waitUntil(() -> true);
        // Zero when the empty-state view shows, otherwise the count of shown thumbnails in the
        // grid.
        return main.findViewById(R.id.no_picture_resource).isShown() ? 0
                : views(main.findViewById(R.id.gv_image), R.id.iv_image, new ArrayList<>()).size();
    }

    @Test
    public void job12_photoGridByDateRefreshAndTagFilter() throws Exception {
        doctor();
        MainActivity main = start(MainActivity.class);
        View root = main.getWindow().getDecorView();
        waitUntil(() -> main.findViewById(R.id.no_picture_resource).isShown());
        assertEquals("暂无照片", text(root, R.id.tv_no_picture));
        click(main, R.id.photo_filter_menu); // nothing to filter yet
        assertNull(started(main));

        // Two photos share a day and the third is a later day, so the grid shows two date headers,
        // newest first, over three thumbnails.
        photo("2024-05-01", "偏振", "面部", "0", "痤疮", "");
        photo("2024-05-01", "普通照片", "手部", "1", "湿疹", "");
        photo("2024-06-02", "偏振", "颈部", "0,3", "痤疮", "");
        pullToRefresh(main.findViewById(R.id.layout_refresh));
        waitUntil(() -> !main.findViewById(R.id.no_picture_resource).isShown());
        StickyGridHeadersGridView grid = main.findViewById(R.id.gv_image);
        assertEquals(Arrays.asList("2024年06月02日", "2024年05月01日"), headers(grid));
        assertEquals(3, views(grid, R.id.iv_image, new ArrayList<>()).size());

        click(main, R.id.photo_filter_menu);
        ShadowActivity.IntentForResult asked = shadowOf(main).getNextStartedActivityForResult();
        // Started from the intent main asked for, the filter screen gets the same extras; its save
        // button shows the confirm label and the note field is hidden.
        SelectTagActivity filter = start(SelectTagActivity.class, asked.intent);
        assertEquals("确定", text(filter.getWindow().getDecorView(), R.id.st_save));
        assertFalse(filter.findViewById(R.id.ast_et_note).isShown());
        addTag(filter, "湿疹");
        addTag(filter, "痤疮"); // a filter takes one free tag
        assertEquals(1, ((ViewGroup) filter.findViewById(R.id.ast_tag_choose)).getChildCount());
        click(filter, R.id.st_save);
        assertTrue(filter.isFinishing());
        // The result code and intent the filter screen set are handed back to main by hand.
        shadowOf(main).receiveResult(asked.intent, shadowOf(filter).getResultCode(), shadowOf(filter).getResultIntent());
        // One photo is left: the one with the first tag, under the earlier day. That shows the
        // second tag was refused rather than put in place of the first.
        waitUntil(() -> views(grid, R.id.iv_image, new ArrayList<>()).size() == 1);
        assertEquals(Arrays.asList("2024年05月01日"), headers(grid));

        // A refresh keeps the filter and shows what was added meanwhile.
        photo("2024-07-03", "偏振", "面部", "0", "湿疹", "");
        // The new photo has the filtered tag on a later day, so after refresh two photos match and
        // its day heads the grid.
        pullToRefresh(main.findViewById(R.id.layout_refresh));
        waitUntil(() -> views(grid, R.id.iv_image, new ArrayList<>()).size() == 2);
        assertEquals(Arrays.asList("2024年07月03日", "2024年05月01日"), headers(grid));
    }

    /** Newest first; a photo without a readable date goes last, wherever it started. */
    @Test
    public void photosSortNewestFirstUndatedLast() throws Exception {
        PhotoBean old = bean("2024-01-02", "", "", "", "a", ""), undated = bean("", "", "", "", "b", ""),
                recent = bean("2024-01-03", "", "", "", "c", "");
        // Starting with the undated photo in the middle or first, it still ends up last.
        assertEquals(Arrays.asList(recent, old, undated), SortUtil.sortPhotos(new ArrayList<>(Arrays.asList(old, undated, recent))));
        assertEquals(Arrays.asList(recent, old, undated), SortUtil.sortPhotos(new ArrayList<>(Arrays.asList(undated, recent, old))));
    }

    @Test
    public void job13_photoPagerSwipeZoomEditAndCompare() throws Exception {
        doctor();
        photo("2024-06-02", "偏振", "面部", "0", "痤疮,湿疹", "初诊");
        photo("2024-05-01", "普通照片", "手部", "1", "湿疹", "旧照");
        // The patient's id 9, not its cId, is what later ties the photo to it, as
        // getPhotosByPatientId("9") shows.
        PatientsManager.getInstance().addPatient(new PatientBean(9, "P9", "", "孙七", 0, "1985-03-04"));
        MainActivity main = start(MainActivity.class);
        StickyGridHeadersGridView grid = main.findViewById(R.id.gv_image);
        waitUntil(() -> views(grid, R.id.iv_image, new ArrayList<>()).size() == 2);
        View first = views(grid, R.id.iv_image, new ArrayList<>()).get(0);
        while (first.getParent() != grid) first = (View) first.getParent();
        assertTrue(grid.performItemClick(first, grid.indexOfChild(first), 0));

        // The first cell is the newer photo, so the pager opens on item 0 showing that photo's
        // note.
        PhotoDetailActivity detail = start(PhotoDetailActivity.class, started(main));
        ViewPager pager = detail.findViewById(R.id.pd_viewpager);
        assertEquals(0, pager.getCurrentItem());
        assertEquals("备注 初诊", text(page(pager), R.id.pdf_tv_note));
        // swipe to the older photo and back
        swipe(pager, -pager.getWidth() * 0.8f);
        assertEquals(1, pager.getCurrentItem());
        assertEquals("备注 旧照", text(page(pager), R.id.pdf_tv_note));
        swipe(pager, pager.getWidth() * 0.8f);
        assertEquals("备注 初诊", text(page(pager), R.id.pdf_tv_note));

        assertTrue(page(pager).findViewById(R.id.pdf_patient_image).performClick());
        BigPhotoActivity big = start(BigPhotoActivity.class, started(detail));
        PhotoView zoom = big.findViewById(R.id.abp_big_image);
        assertEquals(ImageView.ScaleType.MATRIX, zoom.getScaleType()); // zoom gestures on
        // The back button finishes the full-size screen, and the pager stays on the same page.
        click(big, R.id.abp_iv_back);
        assertTrue(big.isFinishing());

        // Tapping the note opens the tag screen for a result sent to the detail screen.
        assertTrue(page(pager).findViewById(R.id.pdf_tv_note).performClick());
        ShadowActivity.IntentForResult edit = shadowOf(detail).getNextStartedActivityForResult();
        SelectTagActivity tags = start(SelectTagActivity.class, edit.intent);
        click(tags, R.id.ast_tv_get_tag); // already two free tags: no third
        assertNull(shadowOf(app).getLatestPopupWindow());
        type(tags, R.id.ast_et_note, "复诊好转");
        click(tags, R.id.ast_select_patient);
        ShadowActivity.IntentForResult pick = shadowOf(tags).getNextStartedActivityForResult();
        // Picking a patient opens another screen for a result; its first row is the one patient
        // added, and the list's result is fed back to the tag screen.
        PatientListActivity list = start(PatientListActivity.class, pick.intent);
        View row = views(list.getWindow().getDecorView(), R.id.item_patient_content, new ArrayList<>()).get(0);
        assertTrue(row.performClick());
        shadowOf(tags).receiveResult(pick.intent, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
        assertTrue(text(tags.getWindow().getDecorView(), R.id.ast_patient).contains("孙七"));
        click(tags, R.id.st_save);
        assertTrue(tags.isFinishing());
        // The tag screen's result, given to the detail screen, refreshes the current page's note
        // and patient lines, and the record is stored with them.
        shadowOf(detail).receiveResult(edit.intent, shadowOf(tags).getResultCode(), shadowOf(tags).getResultIntent());
        assertEquals("备注 复诊好转", text(page(pager), R.id.pdf_tv_note));
        assertEquals("患者 孙七", text(page(pager), R.id.pdf_tv_patient));
        PhotoBean stored = App.getDb().getPhotosByPatientId("9").get(0);
        assertEquals("复诊好转", stored.getBackupNote());
        // Changing the note and patient leaves both free tags stored as one comma-joined string.
        assertEquals("痤疮,湿疹", stored.getTagString());

        click(detail, R.id.pd_compare_photo);
        assertTrue(detail.isFinishing());
        // Compare finishes the detail screen and keeps this photo in PhotosManager as the check
        // photo, which the camera then draws as a visible overlay.
        assertEquals(stored.getFilePath(), PhotosManager.getInstance().getCheckPhoto().getFilePath());
        CameraActivity cam = start(CameraActivity.class, started(detail));
        ImageView overlay = cam.findViewById(R.id.ca_photo_compare);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        assertNotNull(overlay.getDrawable());

        click(cam, R.id.ca_iv_back_photo); // back from the compare camera, then edit the older photo
        assertTrue(cam.isFinishing());
        // The grid is newest first, so index 1 is the older photo, and its edit screen must load
        // that photo's own note.
        View older = views(grid, R.id.iv_image, new ArrayList<>()).get(1);
        while (older.getParent() != grid) older = (View) older.getParent();
        assertTrue(grid.performItemClick(older, grid.indexOfChild(older), 0));
        PhotoDetailActivity again = start(PhotoDetailActivity.class, started(main));
        assertTrue(page(again.findViewById(R.id.pd_viewpager)).findViewById(R.id.pdf_tv_note).performClick());
        tags = start(SelectTagActivity.class, shadowOf(again).getNextStartedActivityForResult().intent);
        assertEquals("旧照", text(tags.getWindow().getDecorView(), R.id.ast_et_note));
    }

    @Test
    public void gridFilterMatchesAnyChosenFieldExactly() throws Exception {
        doctor();
        photo("2024-05-01", "偏振", "面部", "0", "痤疮", "");
        photo("2024-05-01", "普通照片", "手部", "1", "湿疹", "");
        photo("2024-05-02", "偏振", "颈部", "0,3", "痤疮,湿疹", "");
        photo("2024-05-02", "非偏振", "面部", "", "", "");
        MainActivity main = start(MainActivity.class);
        waitUntil(() -> views(main.findViewById(R.id.gv_image), R.id.iv_image, new ArrayList<>()).size() == 4);
        // Fields match whole: photo 4's mode text contains photo 1's mode text yet does not count,
        // so only photos 1 and 3 match.
        assertEquals(2, filtered(main, "偏振", "", "", ""));
        assertEquals(2, filtered(main, "", "面部", "", ""));
        // Mode matches photos 1 and 3 and body part matches photo 2, making 3.
        assertEquals(3, filtered(main, "偏振", "手部", "", "")); // any one field is enough
        assertEquals(1, filtered(main, "", "", "0", "")); // "0,3" is not "0"
        assertEquals(1, filtered(main, "", "", "", "痤疮")); // nor is "痤疮,湿疹"
        assertEquals(0, filtered(main, "", "", "", "银屑病"));
        // With no match, the empty-state view shows its no-match text instead of the no-photo
        // text.
        assertEquals("没有符合条件的照片", text(main.getWindow().getDecorView(), R.id.tv_no_picture));
        assertEquals(4, filtered(main, "", "", "", "")); // an empty filter shows all
        assertEquals(4, filtered(main, null, null, null, null));
    }

    @Test
    public void photoRecordsRoundTrip() throws Exception {
        doctor();
        DB db = App.getDb();
        // Comma-joined tags and statuses, a voice record, a patient and a URL give each column a
        // value other than its default.
        PhotoBean p = bean("2024-05-01", "偏振", "面部", "0,3", "痤疮,湿疹", "初诊");
        Record r = new Record();
        r.setName("a.amr");
        r.setUri("/sdcard/a.amr");
        r.setDuration(3);
        p.setRecordList(new ArrayList<>(Arrays.asList(r)));
        p.setPatientId("9");
        p.setPatient("孙七");
        p.setPhotoUrl("http://127.0.0.1:18080/skiary/x.jpg");
        assertNotEquals(-1, db.saveRecord(p));
        PhotoBean plain = photo("2024-05-02", "普通照片", "手部", "1", "湿疹", "");
        assertFalse(plain.equals(new PhotoBean())); // neither has a URL, and one has no path
        db.saveRecord(new PhotoBean()); // neither file nor URL: not listed
        SharedUtil.putString("user_account", "13900000000");
        photo("2024-05-03", "", "", "", "", "别人的");
        SharedUtil.putString("user_account", PHONE);
        // The photo saved under the other account is not listed after switching back, nor is the
        // empty bean, leaving p and plain.
        assertEquals(2, db.getData().size());

        PhotoBean back = db.queryData(p.getThumbPath());
        // Reading back splits the comma-joined strings into arrays in their stored order.
        assertArrayEquals(new String[]{"痤疮", "湿疹"}, back.getTag());
        assertArrayEquals(new String[]{"0", "3"}, back.getPhotoStatusStrings());
        assertEquals("偏振 面部 初诊 孙七", back.getPhotoMode() + " " + back.getSickPart() + " " + back.getBackupNote() + " " + back.getPatient());
        Record rb = back.getRecordList().get(0);
        assertEquals("a.amr /sdcard/a.amr 3", rb.getName() + " " + rb.getUri() + " " + rb.getDuration());
        assertEquals(1, db.getPhotosByPatientId("9").size());
        // The patient id set on p makes it findable by that id, and exist finds it by its URL.
        assertTrue(db.exist(p.getPhotoUrl()));

        back.setBackupNote("复诊");
        back.setIsBackUp("true");
        back.setRecordList(null);
        db.updateRecord(back); // matched by its URL
        PhotoBean upd = db.queryData(p.getThumbPath());
        assertEquals("复诊", upd.getBackupNote());
        assertEquals("true", upd.getIsBackUp());
        // Updating with the record list set to null stores no records and reads back an empty
        // list, not null.
        assertTrue(upd.getRecordList().isEmpty());

        plain.setBackupNote("改");
        db.updateRecord(plain); // no URL: matched by its file path
        assertEquals("改", db.queryData(plain.getThumbPath()).getBackupNote());
        String old = plain.getFilePath();
        plain.setFilePath(old + "2");
        plain.setThumbPath(old + "2");
        // The row is found by the old path and given the new one, so the old path no longer finds
        // anything.
        db.updateRecordByPath(old, plain);
        assertNull(db.queryData(old));
        assertEquals("改", db.queryData(old + "2").getBackupNote());

        // Deleting by thumb path and URL removes one row, and afterwards the URL no longer exists
        // and plain is the only photo listed.
        assertEquals(1, db.deleteRecord(p.getThumbPath(), p.getPhotoUrl()));
        assertNull(db.queryData(p.getThumbPath()));
        assertFalse(db.exist(p.getPhotoUrl()));
        assertEquals(1, db.getData().size());
    }
}

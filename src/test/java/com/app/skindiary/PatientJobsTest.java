/*
 * Exercises the main screen's tabs and the patient screens end to end: the first screen opened,
 * the one-time patient pull after an account's first login, adding, searching, jumping and
 * swipe-deleting patients, and patient details with editing. Tests seed data through the fake
 * server, PatientsManager, the DB and SharedUtil, then drive views by id and compare grid counts.
 * The helpers at the end find the visible fragment, count patient rows behind the sticky-header
 * wrapper, find a row by name, synthesize touch gestures, and drain AsyncTaskManager's executor so
 * pending requests answer.
 */
package com.app.skindiary;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import com.app.skindiary.bean.PatientBean;
import com.app.skindiary.bean.PhotoBean;
import com.app.skindiary.camera.CameraActivity;
import com.app.skindiary.db.DB;
import com.app.skindiary.login.AsyncTaskManager;
import com.app.skindiary.manager.PatientsManager;
import com.app.skindiary.patient.AddPatientActivity;
import com.app.skindiary.patient.PatientDetailsActivity;
import com.app.skindiary.patient.PatientListActivity;
import com.app.skindiary.patient.PatientListFragment;
import com.app.skindiary.photo.PhotoDetailActivity;
import com.app.skindiary.photo.PhotoFragment;
import com.app.skindiary.settings.SettingFragment;
import com.app.skindiary.utils.SharedUtil;
import com.app.skindiary.widget.SideBar;
import com.app.skindiary.widget.SwipeMenuLayout;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersBaseAdapterWrapper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 6-9 of PROJECT.md: main tabs, the first-login patient pull, the patient list and details. */
public class PatientJobsTest extends AppTest {
    /**
     * Account number used for login and for the server's patient lists.
     */
    private static final String PHONE = "13800000001";

    /** Job 6: start page from settings (default camera), tab switching, the select-mode bar. */
    @Test
    public void mainTabsStartPageAndSelectBar() throws Exception {
        // With no start page set, MainActivity must forward to the camera with mode 11 and finish.
        MainActivity first = start(MainActivity.class);
        // Nothing chosen in settings: the camera opens and the main screen closes.
        Intent camera = started(first);
        assertEquals(CameraActivity.class.getName(), camera.getComponent().getClassName());
        assertEquals(11, camera.getIntExtra("start_camera_activity_mode", 0));
        assertTrue(first.isFinishing());

        // Start page 3 opens the settings tab; building the controller directly keeps the activity
        // alive for tab clicks and a later pause and resume.
        SharedUtil.putInt("start_fragment", 3);
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = c.get();
        assertTrue(main.findViewById(R.id.tab_img_setting).isSelected());
        assertTrue(shown(main) instanceof SettingFragment);
        click(main, R.id.tab_text_patient);
        assertTrue(shown(main) instanceof PatientListFragment);
        assertTrue(main.findViewById(R.id.tab_img_patient).isSelected());
        assertFalse(main.findViewById(R.id.tab_img_setting).isSelected());
        click(main, R.id.tab_img_photo);
        assertTrue(shown(main) instanceof PhotoFragment);

        // Select with no photos: the bottom bar stays the tab bar.
        click(main, R.id.photo_select_menu);
        assertEquals(View.GONE, main.findViewById(R.id.main_actionbar_delete_photo).getVisibility());
        // One photo record is enough for select mode to take over the bottom bar once the photo
        // tab reloads on resume.
        DB.getInstance(app).saveRecord(photo(1, "", "/sdcard/a.jpg"));
        c.pause().resume();
        // The grid fills asynchronously after the resume, so the test polls until a photo appears.
        waitUntil(() -> ((GridView) main.findViewById(R.id.gv_image)).getAdapter().getCount() > 0);
        click(main, R.id.photo_select_menu);
        assertEquals(View.VISIBLE, main.findViewById(R.id.main_actionbar_delete_photo).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.main_actionbar_normal).getVisibility());
        // A second click leaves select mode and restores the tab bar.
        click(main, R.id.photo_select_menu);
        assertEquals(View.VISIBLE, main.findViewById(R.id.main_actionbar_normal).getVisibility());

        click(main, R.id.tab_img_camera);
        assertEquals(CameraActivity.class.getName(), started(main).getComponent().getClassName());
        assertTrue(main.isFinishing());
    }

    /** Job 7: an account's first login pulls its patients once. */
    @Test
    public void patientsPulledOnFirstLogin() throws Exception {
        login(PHONE, "abc123");
        server.addPatient(PHONE, "P1", "Wang", 1, "1990-02-03");
        // A patient under another number, which the pull for this account must not fetch; the
        // count of 1 below checks it.
        server.addPatient("13900000000", "P9", "Other", 0, "1980-01-01");
        SharedUtil.putInt("start_fragment", 0);
        MainActivity main = start(MainActivity.class);
        // The pull stores a done flag under the phone plus "p"; waiting for it means the pull has
        // finished.
        waitUntil(() -> SharedUtil.getBoolean(PHONE + "p"));
        assertEquals(1, PatientsManager.getInstance().getPatients().size());
        PatientBean p = PatientsManager.getInstance().getPatients().get("P1");
        assertEquals("Wang", p.getPatientName());
        assertEquals(server.patients(PHONE).get(0).id, p.getId());
        // The pulled patient is written to the local DB as well as held in PatientsManager.
        assertEquals("1990-02-03", DB.getInstance(app).getPatientDatas().get("P1").getPatientBirth());
        click(main, R.id.tab_text_patient);
        assertEquals(1, rows(patientGrid(main)));

        // Later launches do not pull again.
        server.addPatient(PHONE, "P2", "Li", 0, "1991-01-01");
        start(MainActivity.class);
        // Draining ensures any pull this launch started has finished before checking that P2
        // stayed absent.
        drainRequests();
        assertFalse(PatientsManager.getInstance().checkPatientExistByID("P2"));
    }

    /** Job 8: add (logged in, empty fields refused), search, letter side bar, swipe-delete. */
    @Test
    public void patientListAddSearchSideBarDelete() throws Exception {
        login(PHONE, "abc123");
        // Setting the pulled flag up front stops a first-login pull from altering the ten seeded
        // patients.
        SharedUtil.putBoolean(PHONE + "p", true);
        // Ten patients with different initials, so the list starts at ten rows.
        for (String n : new String[]{"Anna", "Bob", "Carl", "Dora", "Emil", "Fred", "Gina", "Hans", "Ida", "Jan"}) {
            PatientsManager.getInstance().addPatient(new PatientBean(0, "C" + n, "", n, 0, "1990-01-01"));
        }
        SharedUtil.putInt("start_fragment", 2);
        MainActivity main = start(MainActivity.class);
        click(main, R.id.pl_add_patient);
        Intent add = started(main);
        assertEquals(AddPatientActivity.class.getName(), add.getComponent().getClassName());
        AddPatientActivity a = start(AddPatientActivity.class, add);
        type(a, R.id.aap_et_id, "W01");
        click(a, R.id.aap_done);
        // An id without a name gets the name toast; a name without an id then gets the id toast,
        // and nothing reaches the server.
        assertEquals("患者姓名不能为空", ShadowToast.getTextOfLatestToast());
        type(a, R.id.aap_et_id, "");
        type(a, R.id.aap_et_name, "王五");
        click(a, R.id.aap_done);
        assertEquals("患者编号不能为空", ShadowToast.getTextOfLatestToast());
        assertTrue(server.patients(PHONE).isEmpty());
        type(a, R.id.aap_et_id, "W01");
        click(a, R.id.aap_done);
        waitUntil(a::isFinishing);
        assertEquals("王五", server.patients(PHONE).get(0).name);
        assertEquals(10, shadowOf(a).getResultCode());
        // Replays result code 10 to the main screen as the framework would; the list reloads to 11
        // rows.
        shadowOf(main).receiveResult(add, 10, null);
        GridView grid = patientGrid(main);
        assertEquals(11, rows(grid));

        click(main, R.id.edit_search_view);
        type(main, R.id.edit_search_view, "王");
        ShadowLooper.idleMainLooper();
        // Searching on the new name's first character leaves only that patient.
        assertEquals(1, rows(grid));
        click(main, R.id.patient_cancel_search);
        assertEquals(11, rows(grid));

        SideBar bar = main.findViewById(R.id.patient_sider);
        // Only rows on screen are child views, so the new patient is not found before the side-bar
        // jump.
        assertNull(rowOf(grid, "王五"));
        // The test treats the bar as 27 equal cells and touches the middle of the cell at index
        // 22; a 540 px bar gives 20 px cells and y = 450.
        float cell = bar.getHeight() / 27f;
        touch(bar, MotionEvent.ACTION_DOWN, bar.getWidth() / 2f, cell * 22.5f, 0);
        touch(bar, MotionEvent.ACTION_UP, bar.getWidth() / 2f, cell * 22.5f, 10);
        ShadowLooper.idleMainLooper();
        View row = rowOf(grid, "王五");
        assertNotNull(row);
        SwipeMenuLayout swipe = row.findViewById(R.id.item_swipe);
        float y = swipe.getHeight() / 2f;
        // A leftward drag from x 250 to 60 over 90 ms; idling 400 ms lets the menu finish opening
        // before isExpand is read.
        touch(swipe, MotionEvent.ACTION_DOWN, 250, y, 0);
        touch(swipe, MotionEvent.ACTION_MOVE, 200, y, 30);
        touch(swipe, MotionEvent.ACTION_MOVE, 100, y, 60);
        touch(swipe, MotionEvent.ACTION_UP, 60, y, 90);
        ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
        assertTrue(swipe.isExpand());
        // performClick returns true only when a click listener is set, so this also checks the
        // delete button is wired.
        assertTrue(row.findViewById(R.id.item_btn_del).performClick());
        waitForToast("删除成功");
        assertTrue(server.patients(PHONE).isEmpty());
        assertFalse(PatientsManager.getInstance().checkPatientExistByID("W01"));
        assertEquals(10, rows(grid));
        click(main, R.id.edit_search_view);
        type(main, R.id.edit_search_view, "王");
        ShadowLooper.idleMainLooper();
        assertEquals(0, rows(grid)); // the deleted patient is not found again

        // The patient picker adds a patient too; leaving its search keeps the new one.
        PatientListActivity picker = start(PatientListActivity.class,
                new Intent(app, PatientListActivity.class).putExtra("is_select_patient_mode", true));
        // The picker has its own add button; result code 10 again makes its list reload.
        click(picker, R.id.pla_add_patient);
        add = started(picker);
        a = start(AddPatientActivity.class, add);
        type(a, R.id.aap_et_id, "L01");
        type(a, R.id.aap_et_name, "李四");
        click(a, R.id.aap_done);
        waitUntil(a::isFinishing);
        shadowOf(picker).receiveResult(add, 10, null);
        GridView pickerGrid = picker.findViewById(R.id.gv_patient_list);
        assertEquals(11, rows(pickerGrid));
        click(picker, R.id.edit_search_view);
        // Entering and cancelling search must keep the new patient, so the count stays 11.
        click(picker, R.id.patient_cancel_search);
        assertEquals(11, rows(pickerGrid));
    }

    /** Job 9: details show the fields and only this patient's photos; edit; a photo opens the pager. */
    @Test
    public void patientDetailsEditAndPhotos() throws Exception {
        login(PHONE, "abc123");
        // The server's numeric id links the local PatientBean and the photos' patient id string.
        int id = server.addPatient(PHONE, "P7", "Zhao", 1, "1985-06-07").id;
        PatientBean p = new PatientBean(id, "P7", "", "Zhao", 1, "1985-06-07");
        PatientsManager.getInstance().addPatient(p);
        DB.getInstance(app).saveRecord(photo(1, id + "", "/sdcard/1.jpg"));
        DB.getInstance(app).saveRecord(photo(2, id + "", "/sdcard/2.jpg"));
        // A photo under patient "999" must be left out, so the details grid shows 2.
        DB.getInstance(app).saveRecord(photo(3, "999", "/sdcard/3.jpg"));
        PatientDetailsActivity d = start(PatientDetailsActivity.class,
                new Intent(app, PatientDetailsActivity.class).putExtra("patient", p));
        View root = d.getWindow().getDecorView();
        assertEquals("Zhao的照片", text(root, R.id.apd_toolBar_title));
        assertTrue(text(root, R.id.apd_tv_id).endsWith("P7"));
        assertTrue(text(root, R.id.apd_tv_gender).endsWith("男"));
        assertTrue(text(root, R.id.apd_tv_birth).endsWith("1985-06-07"));
        GridView photos = d.findViewById(R.id.apd_my_photos);
        assertEquals(2, photos.getAdapter().getCount());
        // Clicking index 1 must open the pager with both of this patient's photos and position 1.
        shadowOf(photos).performItemClick(1);
        Intent pager = started(d);
        assertEquals(PhotoDetailActivity.class.getName(), pager.getComponent().getClassName());
        assertEquals(2, pager.getBundleExtra("bundle").getParcelableArrayList("photo_list").size());
        assertEquals(1, pager.getIntExtra("position", 0));

        click(d, R.id.apd_edit_patient);
        Intent edit = started(d);
        AddPatientActivity a = start(AddPatientActivity.class, edit);
        // Editing keeps the patient id field disabled.
        assertFalse(a.findViewById(R.id.aap_et_id).isEnabled());
        assertEquals("Zhao", text(a.getWindow().getDecorView(), R.id.aap_et_name));
        // A name of one space must be refused like an empty one.
        type(a, R.id.aap_et_name, " ");
        click(a, R.id.aap_done);
        assertEquals("患者姓名不能为空", ShadowToast.getTextOfLatestToast());
        type(a, R.id.aap_et_name, "Zhou");
        click(a, R.id.aap_done);
        waitUntil(a::isFinishing);
        assertEquals("Zhou", server.patients(PHONE).get(0).name);
        assertEquals("Zhou", PatientsManager.getInstance().getPatients().get("P7").getPatientName());
        assertEquals(PatientDetailsActivity.REQUST_UPDATE_PATIENT, shadowOf(a).getResultCode());
        // Passing the edit result back to details must update its title to the new name.
        shadowOf(d).receiveResult(edit, shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
        assertEquals("Zhou的照片", text(root, R.id.apd_toolBar_title));
    }

    /**
     * Builds a photo record whose thumbnail path equals its file path, with a create time derived
     * from the id so each record differs.
     */
    private static PhotoBean photo(int id, String patientId, String path) {
        PhotoBean b = new PhotoBean();
        b.setId(id);
        b.setPatientId(patientId);
        b.setFilePath(path);
        b.setThumbPath(path);
        b.setCreateTime("2024-01-0" + id);
        return b;
    }

    /**
     * Returns the first fragment in main_frame that is not hidden, or null; hidden ones are
     * skipped so the visible tab is found.
     */
    private static android.app.Fragment shown(MainActivity main) {
        for (android.app.Fragment f : main.getFragmentManager().getFragments()) {
            if (f.getId() == R.id.main_frame && !f.isHidden()) {
                return f;
            }
        }
        return null;
    }

    private static GridView patientGrid(MainActivity main) {
        // Needs the patient tab showing; with no visible fragment the call on null throws.
        return shown(main).getView().findViewById(R.id.gv_patient_list);
    }

    /** Patient rows in the list, without its letter headers. */
    private static int rows(GridView grid) {
        // Unwraps the adapter because the wrapper's count also includes the letter headers.
        return ((StickyGridHeadersBaseAdapterWrapper) grid.getAdapter()).getWrappedAdapter().getCount();
    }

    /**
     * Searches only current child views, so a row scrolled off screen gives null.
     */
    private static View rowOf(ViewGroup g, String name) {
        for (int i = 0; i < g.getChildCount(); i++) {
            View v = g.getChildAt(i);
            View n = v.findViewById(R.id.item_patient_tv_name);
            if (n != null && name.equals(((android.widget.TextView) n).getText().toString())) {
                return v;
            }
        }
        return null;
    }

    /**
     * Down time of the current gesture; later events reuse it so they form one gesture, with dt as
     * milliseconds since the down.
     */
    private static long downAt;

    private static void touch(View v, int action, float x, float y, long dt) {
        if (action == MotionEvent.ACTION_DOWN) {
            downAt = SystemClock.uptimeMillis();
        }
        // The trailing 0 is the meta state: no modifier keys.
        MotionEvent e = MotionEvent.obtain(downAt, downAt + dt, action, x, y, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    /** Lets every request already made answer. */
    private void drainRequests() throws Exception {
        // Reads the manager's private executor; shutdown refuses new tasks and awaitTermination
        // waits up to 15 seconds for queued ones, then idling delivers their answers, so no
        // request can follow this in the same test.
        Field f = AsyncTaskManager.class.getDeclaredField("executor");
        f.setAccessible(true);
        ExecutorService ex = (ExecutorService) f.get(AsyncTaskManager.getInstance(app));
        ex.shutdown();
        assertTrue(ex.awaitTermination(15, TimeUnit.SECONDS));
        ShadowLooper.idleMainLooper();
    }
}

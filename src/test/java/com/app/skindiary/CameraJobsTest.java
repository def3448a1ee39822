/*
 * Drives the camera, result, tag and patient screens end to end under Robolectric, with a shadow
 * Camera that hands each picture callback a generated JPEG. Each test builds an activity with
 * start, follows the intent that screen started through next, and then checks the DB rows, the
 * photo files and TakePhotoResultUtil's temporary list. The static slowShots list is shared
 * between the shadow and job10: while it is non-null, a shot's callback is parked there instead of
 * being answered, so the test can tap the shutter twice before the picture arrives. Private
 * CameraActivity members are reached by reflection to test the picture-size rule and the pinch
 * zoom.
 */
package com.app.skindiary;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.hardware.Camera;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.app.skindiary.bean.PatientBean;
import com.app.skindiary.bean.PhotoBean;
import com.app.skindiary.camera.CameraActivity;
import com.app.skindiary.camera.ShowTakePhotoResultActivity;
import com.app.skindiary.manager.PatientsManager;
import com.app.skindiary.patient.AddPatientActivity;
import com.app.skindiary.patient.PatientListActivity;
import com.app.skindiary.photo.SelectTagActivity;
import com.app.skindiary.utils.CameraUtil;
import com.app.skindiary.utils.Constant;
import com.app.skindiary.utils.SharedUtil;
import com.app.skindiary.utils.TakePhotoResultUtil;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 10 (camera) and 11 (gallery import), and the camera's picture-size rule. */
@Config(shadows = CameraJobsTest.JpegCamera.class)
public class CameraJobsTest extends AppTest {

    /**
     * The bitmap is landscape (80 wide, 60 high), so job10 can tell that the app turned the
     * picture upright when it decodes 60 by 80. The color only tells the gallery picture apart
     * from camera shots.
     */
    static byte[] jpeg(int color) {
        Bitmap b = Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        b.compress(Bitmap.CompressFormat.JPEG, 95, out);
        return out.toByteArray();
    }

    /** While set, a shot waits here for its picture, as on a slow camera. */
    static List<Camera.PictureCallback> slowShots;

    /**
     * The host's part of a shot: Robolectric's camera hands the picture callback no image, so this
     * one hands it a black JPEG, as a camera does after takePicture. Like a camera, it refuses a
     * second shot while one is in progress.
     */
    @Implements(Camera.class)
    public static class JpegCamera extends ShadowCamera {
        /**
         * Three cases, chosen by slowShots. When it is null, the jpeg callback is answered at
         * once. When it is empty, the callback is stored and the call returns as if the exposure
         * were still running. When it already holds one callback, the call throws. The shutter and
         * raw callbacks are not called in any case.
         */
        @Implementation
        protected void takePicture(Camera.ShutterCallback s, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
            if (slowShots == null) {
                jpeg.onPictureTaken(jpeg(Color.BLACK), null);
            } else if (slowShots.isEmpty()) {
                slowShots.add(jpeg);
            } else {
                throw new RuntimeException("takePicture failed");
            }
        }
    }

    /** The surface comes up (the host's part), then the user taps the shutter. */
    static void shoot(CameraActivity a) {
        // The fake holder has no surface lifecycle of its own, so every registered callback is
        // told the surface exists before the shutter is tapped. The tap must report a handled
        // click, or the assert fails.
        SurfaceView sv = a.findViewById(R.id.ca_surface_photo);
        ShadowSurfaceView.FakeSurfaceHolder h = shadowOf(sv).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback cb : h.getCallbacks()) cb.surfaceCreated(h);
        assertTrue(a.findViewById(R.id.ca_iv_take_picture).performClick());
    }

    <T extends Activity> T next(Activity from, Class<T> cls) {
        // The new screen is launched with the exact intent the previous one started, so its extras
        // arrive as on a device. The class name is checked first, so a wrong screen fails with a
        // clear message.
        Intent i = started(from);
        assertEquals(cls.getName(), i.getComponent().getClassName());
        return start(cls, i);
    }

    /**
     * Returns the content of the newest popup window in the whole app. It serves both the tag edit
     * popup and the save menu, so call it only after the popup has opened.
     */
    View popup() {
        return shadowOf(app).getLatestPopupWindow().getContentView();
    }

    /**
     * Searches depth first with children in order, and returns the first TextView whose whole text
     * equals the given string, or null when there is none.
     */
    static View find(View v, String text) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            View f = find(((ViewGroup) v).getChildAt(i), text);
            if (f != null) return f;
        }
        return null;
    }

    @Test
    public void job10_onePhotoWithRulerIsTaggedAndSaved() throws Exception {
        // An interrupted permission request counts as refused: the screen closes to the main screen.
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        CameraActivity refused = start(CameraActivity.class);
        // The arrays are empty, as for a request that was cut short. The asserts below require the
        // toast, a start of MainActivity and finishing, exactly as for a refusal.
        refused.onRequestPermissionsResult(14, new String[0], new int[0]);
        assertEquals("相机权限未授予，请前往设置中心授权", ShadowToast.getTextOfLatestToast());
        assertEquals(MainActivity.class.getName(), started(refused).getComponent().getClassName());
        assertTrue(refused.isFinishing());
        // The permission is granted again before the second start, so the rest of the test runs
        // with the camera allowed.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);

        CameraActivity cam = start(CameraActivity.class);
        View ruler = cam.findViewById(R.id.ca_ruler);
        assertEquals(View.GONE, ruler.getVisibility());
        // The ruler toggle does two things: it shows the overlay and it stores the choice under
        // SHOW_RULER in SharedUtil.
        click(cam, R.id.ca_iv_ruler);
        assertEquals(View.VISIBLE, ruler.getVisibility());
        assertTrue(SharedUtil.getBoolean("SHOW_RULER"));
        // From here the first shutter tap parks its callback. Exactly one parked callback after
        // the second tap means the second tap started no other capture that reached the camera.
        slowShots = new ArrayList<>();
        shoot(cam);
        assertTrue(cam.findViewById(R.id.ca_iv_take_picture).performClick()); // tapped again before the picture came
        assertEquals(1, slowShots.size());
        Camera.PictureCallback picture = slowShots.get(0);
        // slowShots is cleared before the picture is delivered, so later shots in the class answer
        // at once again.
        slowShots = null;
        // Calling the parked callback by hand is the moment the camera would finish. The bytes it
        // gets are what should land in the temporary list.
        picture.onPictureTaken(jpeg(Color.BLACK), null);
        List<byte[]> shots = TakePhotoResultUtil.getInstance().getPhotoResultsTemp();
        assertEquals(1, shots.size());
        Bitmap shot = BitmapFactory.decodeByteArray(shots.get(0), 0, shots.get(0).length);
        // The picture went in at 80x60 and comes out at 60x80, so the stored bytes were turned a
        // quarter turn.
        assertEquals(60, shot.getWidth()); // turned upright
        assertEquals(80, shot.getHeight());

        ShowTakePhotoResultActivity result = next(cam, ShowTakePhotoResultActivity.class);
        // A single shot shows cancel, hides the grid, fills the single-photo view and uses the
        // one-photo save label. twoShots checks the multi-photo layout.
        assertEquals(View.VISIBLE, result.findViewById(R.id.result_cancel).getVisibility());
        assertEquals(View.GONE, result.findViewById(R.id.resultGv).getVisibility());
        assertNotNull(((ImageView) result.findViewById(R.id.result_single_photo)).getDrawable());
        assertEquals("保存照片", text(result.getWindow().getDecorView(), R.id.result_save_photo));
        click(result, R.id.result_save_photo);

        SelectTagActivity tags = next(result, SelectTagActivity.class);
        // The tag popup's OK is pressed first with nothing typed, then again with a tag entered.
        click(tags, R.id.ast_tv_get_tag);
        assertTrue(popup().findViewById(R.id.edit_popup_ok).performClick()); // empty tag
        assertEquals("标签内容不能为空", ShadowToast.getTextOfLatestToast());
        ((TextView) popup().findViewById(R.id.popup_edit)).setText("痤疮");
        assertTrue(popup().findViewById(R.id.edit_popup_ok).performClick());
        // Picks index 1 for mode, index 0 for position, and indexes 0 and 3 for status. The
        // asserts below expect the status stored as the chosen indexes joined by a comma, "0,3".
        ViewGroup modes = tags.findViewById(R.id.ast_mode_tag_select);
        modes.getChildAt(1).performClick();
        ((ViewGroup) tags.findViewById(R.id.ast_pos_tag_select)).getChildAt(0).performClick();
        ViewGroup status = tags.findViewById(R.id.ast_status_tag_select);
        status.getChildAt(0).performClick();
        status.getChildAt(3).performClick();
        type(tags, R.id.ast_et_note, "左颊");
        click(tags, R.id.st_save);
        assertTrue(tags.isFinishing());

        // Exactly one row holds every chosen tag and points to a non-empty file. The temporary
        // list is empty again, so the next shot starts fresh.
        List<PhotoBean> saved = App.getDb().getData();
        assertEquals(1, saved.size());
        PhotoBean p = saved.get(0);
        assertEquals("痤疮", p.getTagString());
        assertEquals("偏振", p.getPhotoMode());
        assertEquals("面部", p.getSickPart());
        assertEquals("0,3", p.getPhotoStatus());
        assertEquals("左颊", p.getBackupNote());
        assertTrue(new File(p.getFilePath()).length() > 0);
        assertTrue(TakePhotoResultUtil.getInstance().getPhotoResultsTemp().isEmpty());
    }

    /** Two shots through the camera and the result screen's "take another" button; opens the save menu. */
    ShowTakePhotoResultActivity twoShots() throws Exception {
        // The result screen's add button goes back to the camera, and the second result screen
        // must still hold the first shot. A grid count of 2 proves both shots survived the round
        // trip.
        CameraActivity cam = start(CameraActivity.class);
        shoot(cam);
        ShowTakePhotoResultActivity r = next(cam, ShowTakePhotoResultActivity.class);
        click(r, R.id.result_btn_add);
        cam = next(r, CameraActivity.class);
        shoot(cam);
        r = next(cam, ShowTakePhotoResultActivity.class);
        assertEquals(2, ((GridView) r.findViewById(R.id.resultGv)).getAdapter().getCount());
        assertEquals("完成", text(r.getWindow().getDecorView(), R.id.result_save_photo));
        click(r, R.id.result_save_photo);
        assertTrue(shadowOf(app).getLatestPopupWindow().isShowing());
        return r;
    }

    @Test
    public void job10_severalPhotosFastSaveExistingAndNewPatient() throws Exception {
        // The test logs in because saving as a new patient goes to the server, whose patient list
        // is read back further down.
        login("13800000010", "secret1");
        twoShots();
        assertEquals(2, TakePhotoResultUtil.getInstance().getPhotoResultsTemp().size());
        assertTrue(popup().findViewById(R.id.poup_fast_save).performClick());
        // The fast save runs in the background. The test waits until both rows exist and the
        // temporary list has been cleared.
        waitUntil(() -> App.getDb().getData().size() == 2 && TakePhotoResultUtil.getInstance().getPhotoResultsTemp().isEmpty());

        // Patient 7 exists only through PatientsManager, and its photos are then looked up with
        // the id as the string "7".
        PatientsManager.getInstance().addPatient(new PatientBean(7, "P7", "", "王五", 1, "1990-01-01"));
        ShowTakePhotoResultActivity r = twoShots();
        assertTrue(popup().findViewById(R.id.poup_save_as_exist_patient).performClick());
        PatientListActivity list = next(r, PatientListActivity.class);
        // The text match lands on the name label. Climbing parents until item_patient_content
        // reaches the row that takes the click, and choosing it saves and closes the list.
        View row = find(list.getWindow().getDecorView(), "王五");
        while (row.getId() != R.id.item_patient_content) row = (View) row.getParent();
        assertTrue(row.performClick());
        assertTrue(list.isFinishing());
        assertEquals(2, App.getDb().getPhotosByPatientId("7").size());

        r = twoShots();
        assertTrue(popup().findViewById(R.id.poup_save_as_new_patient).performClick());
        AddPatientActivity add = next(r, AddPatientActivity.class);
        type(add, R.id.aap_et_id, "P8");
        // With an id but no name, the name check fails before any request is sent.
        click(add, R.id.aap_done); // no name
        assertEquals("患者姓名不能为空", ShadowToast.getTextOfLatestToast());
        type(add, R.id.aap_et_name, "赵六");
        click(add, R.id.aap_done);
        // The new patient is saved on the server first, so the test waits for the screen to
        // finish. The server-assigned id then keys the two photos.
        waitUntil(add::isFinishing);
        assertEquals("赵六", server.patients("13800000010").get(0).name);
        int id = server.patients("13800000010").get(0).id;
        List<PhotoBean> mine = App.getDb().getPhotosByPatientId("" + id);
        assertEquals(2, mine.size());
        assertEquals("赵六", mine.get(0).getPatient());
        // Six rows: two from the fast save, two for patient 7 and two for the new patient.
        assertEquals(6, App.getDb().getData().size());

        // A fast save that cannot write keeps the photos for another try and says so.
        File folder = new File(Constant.PHOTO_SAVE_PATH);
        // The photo folder is swapped for a plain file at the same path, so every photo write into
        // it fails.
        CameraUtil.deleteDirWihtFile(folder);
        assertTrue(folder.createNewFile());
        twoShots();
        assertTrue(popup().findViewById(R.id.poup_fast_save).performClick());
        waitForToast("保存图片失败，请重试");
        // Both shots are still held and no row was added, so the user can save again.
        assertEquals(2, TakePhotoResultUtil.getInstance().getPhotoResultsTemp().size());
        assertEquals(6, App.getDb().getData().size());
        // Deleting the file frees the folder path again for later tests.
        assertTrue(folder.delete());
    }

    @Test
    public void job11_importPhotoFromGallery() throws Exception {
        CameraActivity cam = start(CameraActivity.class);
        click(cam, R.id.ca_iv_takephoto);
        // The album button stays disabled while the picker is open, and is enabled again once a
        // result comes back.
        assertFalse(cam.findViewById(R.id.ca_iv_takephoto).isEnabled());
        ShadowActivity.IntentForResult picker = shadowOf(cam).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.getAction());
        assertEquals("image/*", picker.intent.getType());
        assertEquals(188, picker.requestCode);
        // The user backs out of the picker: nothing is imported, the album button works again.
        shadowOf(cam).callOnActivityResult(188, Activity.RESULT_CANCELED, null);
        // No dialog has been shown in this test so far, so any latest dialog here would be an
        // import dialog.
        assertNull(ShadowDialog.getLatestDialog()); // no "importing" dialog
        assertTrue(cam.findViewById(R.id.ca_iv_takephoto).isEnabled());

        // A fresh camera screen is used for the accepted pick, so the button state left by the
        // cancelled run plays no part.
        cam = start(CameraActivity.class);
        click(cam, R.id.ca_iv_takephoto);
        picker = shadowOf(cam).getNextStartedActivityForResult();
        // A red JPEG in the cache dir is handed back as a file Uri. The import must copy it byte
        // for byte to a different file, stamp today's date as yyyy-MM-dd, and keep its dialog open
        // until the success toast.
        File pic = new File(app.getCacheDir(), "gallery.jpg");
        byte[] bytes = jpeg(Color.RED);
        try (FileOutputStream out = new FileOutputStream(pic)) {
            out.write(bytes);
        }
        shadowOf(cam).callOnActivityResult(picker.requestCode, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(pic)));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        waitForToast("导入成功");
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        List<PhotoBean> saved = App.getDb().getData();
        assertEquals(1, saved.size());
        File copy = new File(saved.get(0).getFilePath());
        assertNotEquals(pic, copy);
        assertArrayEquals(bytes, java.nio.file.Files.readAllBytes(copy.toPath()));
        assertEquals(new java.text.SimpleDateFormat("yyyy-MM-dd").format(new java.util.Date()), saved.get(0).getCreateTime());
    }

    /**
     * Camera.Size is an inner class, hence c.new. The flat varargs are read as width and height
     * pairs. The private static method is called with a null receiver, and a null result passes
     * through the cast.
     */
    static Point best(Camera c, int... wh) throws Exception {
        List<Camera.Size> sizes = new ArrayList<>();
        for (int i = 0; i < wh.length; i += 2) sizes.add(c.new Size(wh[i], wh[i + 1]));
        Method m = CameraActivity.class.getDeclaredMethod("findBestPreviewSizeValue", List.class);
        m.setAccessible(true);
        return (Point) m.invoke(null, sizes);
    }

    /**
     * Both pointers lie on the line y = 300. The second is spacing px to the right of x = 100, so
     * the distance between the fingers equals spacing.
     */
    static MotionEvent fingers(int action, float spacing) {
        MotionEvent.PointerProperties[] ids = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        MotionEvent.PointerCoords[] at = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        ids[1].id = 1;
        at[0].x = 100;
        at[1].x = 100 + spacing;
        at[0].y = at[1].y = 300;
        return MotionEvent.obtain(0, 0, action, 2, ids, at, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    /** Two fingers spread 10 px per move: the preview zooms in once per 30 px of spread. */
    @Test
    public void spreadingTwoFingersZoomsIn() throws Exception {
        CameraActivity cam = start(CameraActivity.class);
        SurfaceView sv = cam.findViewById(R.id.ca_surface_photo);
        ShadowSurfaceView.FakeSurfaceHolder h = shadowOf(sv).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback cb : h.getCallbacks()) cb.surfaceCreated(h);
        Field f = CameraActivity.class.getDeclaredField("mCamera");
        f.setAccessible(true);
        Camera camera = (Camera) f.get(cam);
        Camera.Parameters p = camera.getParameters();
        // The shadow camera's parameters get zoom support, a maximum of 10, a start of 0 and one
        // picture size before any touch, so the gesture has a range to step through.
        p.set("picture-size-values", "1920x1080");
        p.set("zoom-supported", "true");
        p.set("max-zoom", 10);
        p.setZoom(0);
        camera.setParameters(p);
        sv.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 300, 0));
        // The second finger goes down as pointer index 1, shifted into the action, with the
        // fingers 100 px apart.
        sv.dispatchTouchEvent(fingers(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100));
        // Ten moves widen the gap from 100 to 200 px, 10 px at a time. The assert fixes the result
        // at two zoom steps up from 0.
        for (int spread = 110; spread <= 200; spread += 10) sv.dispatchTouchEvent(fingers(MotionEvent.ACTION_MOVE, spread));
        assertEquals(2, camera.getParameters().getZoom());
    }

    @Test
    public void bestPictureSizeSkips4to3AndTakesTheLargest() throws Exception {
        // The opened camera only serves as the outer instance for building Size objects, and it is
        // released at the end.
        Camera c = Camera.open();
        // Of 1280x720, 4000x3000, 1920x1080 and 640x360, the 4:3 size is dropped and the largest
        // remaining one wins.
        assertEquals(new Point(1920, 1080), best(c, 1280, 720, 4000, 3000, 1920, 1080, 640, 360));
        assertEquals(new Point(1080, 1920), best(c, 1920, 1080, 1080, 1920)); // equal score: the later one
        assertEquals(new Point(1200, 1600), best(c, 1600, 1200, 1200, 1600)); // only height/width 0.75 is 4:3
        // A list with only 4:3 sizes, or with no sizes at all, gives null.
        assertNull(best(c, 640, 480, 1280, 960));
        assertNull(best(c));
        c.release();
    }
}

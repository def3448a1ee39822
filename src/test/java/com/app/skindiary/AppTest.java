package com.app.skindiary;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.app.skindiary.db.DB;
import com.app.skindiary.login.AsyncTaskManager;
import com.app.skindiary.manager.FilterManager;
import com.app.skindiary.manager.PatientsManager;
import com.app.skindiary.manager.PhotosManager;
import com.app.skindiary.net.HttpManager;
import com.app.skindiary.net.RequestAction;
import com.app.skindiary.net.response.LoginResponse;
import com.app.skindiary.utils.SharedUtil;
import com.app.skindiary.utils.TagUtil;
import com.app.skindiary.utils.TakePhotoResultUtil;
import com.app.skindiary.utils.Constant;
import com.liulishuo.filedownloader.FileDownloader;
import com.liulishuo.filedownloader.MessageSnapshotGate;
import com.liulishuo.filedownloader.message.MessageSnapshotFlow;
import com.liulishuo.filedownloader.services.FileDownloadService;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import stubserver.StandInServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the app's tests: a fresh stand-in server and fresh app singletons for every test, the
 * permissions a user would grant, and waits that idle the main looper while the app's background
 * work answers.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected StandInServer server;
    protected Application app;

    @Before
    public void startApp() throws Exception {
        // The app's singletons outlive a test in Robolectric's sandbox; each test starts clean.
        for (Class<?> c : new Class<?>[]{DB.class, PatientsManager.class, PhotosManager.class,
                FilterManager.class, TakePhotoResultUtil.class, TagUtil.class, AsyncTaskManager.class}) {
            for (Field f : c.getDeclaredFields()) {
                if (Modifier.isStatic(f.getModifiers()) && f.getType() == c) {
                    f.setAccessible(true);
                    f.set(null, null);
                }
            }
        }
        Field headers = HttpManager.class.getDeclaredField("headers"); // the app's HTTP client, as after a fresh install
        headers.setAccessible(true);
        ((Map<?, ?>) headers.get(null)).clear();
        app = RuntimeEnvironment.getApplication();
        Field db = App.class.getDeclaredField("db");
        db.setAccessible(true);
        db.set(null, DB.getInstance(app));
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        server = new StandInServer().start();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Registers the user on the server and logs in as the login screen does. */
    protected void login(String phone, String password) throws Exception {
        server.addUser(phone, password);
        LoginResponse lr = new RequestAction(app).login(phone, password);
        SharedUtil.putString("user_account", phone);
        SharedUtil.putString("password", password);
        SharedUtil.putBoolean("isLogin", true);
        SharedUtil.putString("current_login_token", lr.getData().getSession().getToken());
    }

    protected <T extends Activity> T start(Class<T> cls, Intent intent) {
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    protected <T extends Activity> T start(Class<T> cls) {
        return start(cls, new Intent(app, cls));
    }

    /** Idles the main looper until the condition holds, while background work and the server answer. */
    protected void waitUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    /** waitUntil, with the main looper's clock running as a device's does (FileDownloader posts delayed). */
    protected void waitRunning(BooleanSupplier cond) throws Exception {
        waitUntil(() -> {
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            return cond.getAsBoolean();
        });
    }

    /** The host's part: bind FileDownloader's declared service (Robolectric binds none by itself). */
    protected void bindDownloadService() {
        if (!FileDownloader.getImpl().isServiceConnected()) {
            FileDownloadService.SeparateProcessService svc = Robolectric.setupService(FileDownloadService.SeparateProcessService.class);
            ComponentName cn = new ComponentName(app, FileDownloadService.SeparateProcessService.class);
            shadowOf(app).setComponentNameAndServiceForBindService(cn, svc.onBind(new Intent().setComponent(cn)));
        }
        // On a device the service runs in its own process: the app's process keeps its own receiver of snapshots.
        MessageSnapshotFlow.getImpl().setReceiver(new MessageSnapshotGate());
        // Constant's folders were fixed when it was first loaded, perhaps in an earlier test: the storage stays one.
        ShadowEnvironment.setExternalStorageDirectory(new File(Constant.APK_SAVE_PATH).getParentFile().getParentFile().toPath());
    }

    /** Waits until the app's request thread is done and its answers are handled. */
    protected void settle() throws Exception {
        Field f = AsyncTaskManager.class.getDeclaredField("executor");
        f.setAccessible(true);
        ThreadPoolExecutor ex = (ThreadPoolExecutor) f.get(AsyncTaskManager.getInstance(app));
        waitUntil(() -> ex.getActiveCount() == 0 && ex.getQueue().isEmpty());
        ShadowLooper.idleMainLooper();
    }

    /** Waits for a toast with this text. */
    protected void waitForToast(String text) throws InterruptedException {
        waitUntil(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    protected void click(Activity activity, int id) {
        assertTrue(activity.findViewById(id).performClick());
        ShadowLooper.idleMainLooper();
    }

    protected void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    protected String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The activity that the given one started last, or null. */
    protected Intent started(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }
}

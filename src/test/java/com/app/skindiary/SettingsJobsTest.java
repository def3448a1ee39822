/*
 * Drives the settings tab, system messages, feedback, password change, the update dialog, the
 * unread badge and push broadcasts through Robolectric against the test server. Assertions check
 * views, toasts, started intents, stored preferences and the server's records. Most tests log in
 * first, open MainActivity on the photo page through main(), and use settings() to reach the
 * settings tab. The @Before step drops EventBus's cached default so each test starts on a new bus.
 * Network answers arrive asynchronously, so tests wait on conditions with waitUntil or
 * waitForToast before asserting.
 */
package com.app.skindiary;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.app.skindiary.login.LoginActivity;
import com.app.skindiary.net.PushEvent;
import com.app.skindiary.net.RequestAction;
import com.app.skindiary.net.response.GetMessageResponse;
import com.app.skindiary.settings.AboutActivity;
import com.app.skindiary.settings.SendAdviseActivity;
import com.app.skindiary.settings.SystemMessageActivity;
import com.app.skindiary.settings.UpdatePasswordActivity;
import com.app.skindiary.utils.Constant;
import com.app.skindiary.utils.SharedUtil;
import com.app.skindiary.widget.UpdateDialogActivity;

import org.greenrobot.eventbus.EventBus;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import stubserver.StandInServer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 19-22: settings, the update check, the unread-message badge and the push receiver. */
public class SettingsJobsTest extends AppTest {
    /**
     * The account used by the tests that log in; the server records are looked up by PHONE, and
     * the password tests expect PW to still be the server's password after every refused change.
     */
    private static final String PHONE = "13800138000", PW = "secret1";

    /**
     * Runs before each test; once the cached singleton is null, the next EventBus.getDefault()
     * builds a new bus.
     */
    @Before
    public void freshBus() throws Exception {
        // Activities of earlier tests stay subscribed to the default bus; a PushEvent would make them re-login.
        Field f = EventBus.class.getDeclaredField("defaultInstance");
        // defaultInstance is a private static field, so access has to be forced before the write.
        f.setAccessible(true);
        // The target object is null because the field is static.
        f.set(null, null);
    }

    /** The main screen opened on the photo page, the requests of its start answered, then the settings tab. */
    private MainActivity settings(MainActivity main) throws Exception {
        settle();
        click(main, R.id.tab_img_setting);
        return main;
    }

    private MainActivity main() {
        // start_fragment picks the page MainActivity opens on; 0 is the photo page, and
        // settingsPage shows that choosing the patient page stores 2.
        SharedUtil.putInt("start_fragment", 0);
        return start(MainActivity.class);
    }

    private String text(Activity a, int id) {
        return text(a.getWindow().getDecorView(), id);
    }

    /** Types phone, old password, new password twice, and taps done. */
    private void fill(UpdatePasswordActivity u, String... f) {
        // The order of ids matches fill's varargs: f[0] phone, f[1] old password, f[2] and f[3]
        // the new password twice. f may be longer; the cases in
        // messageLoadFailureAndPasswordChecks carry the expected toast in f[4], which this loop
        // never reads because it stops at ids.length.
        int[] ids = {R.id.up_phone, R.id.up_old_password, R.id.up_password1, R.id.up_password2};
        for (int i = 0; i < ids.length; i++) type(u, ids[i], f[i]);
        click(u, R.id.up_done);
    }

    private TextView badge(MainActivity main) {
        // The unread count view on MainActivity; tests read its text for the count and treat GONE
        // as no unread messages.
        return main.findViewById(R.id.tv_unread_message_count);
    }

    private GetMessageResponse.MessagesBean item(ListView lv, int i) {
        // Reads the adapter's MessagesBean items, so the checks see message data such as the read
        // flag and content rather than row views.
        return (GetMessageResponse.MessagesBean) lv.getAdapter().getItem(i);
    }

    // Job 19: settings page: start page, version, manual update check, about, log out.
    @Test
    public void settingsPage() throws Exception {
        login(PHONE, PW);
        MainActivity main = settings(main());
        // Logged in, the account row shows the phone number, the logout row shows its logged-in
        // label, and the version row reads 1.0.0.
        assertEquals(PHONE, text(main, R.id.setting_user_account));
        assertEquals("退出登录", text(main, R.id.setting_logout_or_login));
        assertEquals("1.0.0", text(main, R.id.setting_app_number));

        // Choosing the patient page stores 2 under start_fragment and moves the selection away
        // from the photo option.
        click(main, R.id.setting_patient_iv);
        assertEquals(2, SharedUtil.getInt("start_fragment"));
        assertTrue(main.findViewById(R.id.setting_patient).isSelected());
        assertFalse(main.findViewById(R.id.setting_photo).isSelected());

        // With the server's default version, a manual check only shows a toast; no dialog is
        // started.
        click(main, R.id.rl_version_code);
        waitForToast("已经是最新版本了~");

        click(main, R.id.setting_about);
        Intent about = started(main);
        assertEquals(AboutActivity.class.getName(), about.getComponent().getClassName());
        // The about screen shows the same version number behind a prefix.
        assertEquals("版本 1.0.0", text(start(AboutActivity.class, about), R.id.about_tv_version));

        // Log out: cancelled first, then confirmed.
        click(main, R.id.setting_logout_or_login);
        // Cancelling the logout dialog keeps isLogin true and leaves main running, so the
        // confirmed path below starts from the same state.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Runs the work posted by the button click before the asserts read its effects.
        ShadowLooper.idleMainLooper();
        assertTrue(SharedUtil.getBoolean("isLogin"));
        assertFalse(main.isFinishing());
        click(main, R.id.setting_logout_or_login);
        // Confirming clears isLogin, starts LoginActivity and finishes main.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(SharedUtil.getBoolean("isLogin"));
        assertEquals(LoginActivity.class.getName(), started(main).getComponent().getClassName());
        assertTrue(main.isFinishing());

        // Logged out: the row logs in at once, without a dialog.
        MainActivity guest = settings(main());
        assertEquals("登录", text(guest, R.id.setting_logout_or_login));
        // As a guest the account row is INVISIBLE, keeping its space in the layout.
        assertEquals(View.INVISIBLE, guest.findViewById(R.id.setting_user_account).getVisibility());
        click(guest, R.id.setting_logout_or_login);
        assertEquals(LoginActivity.class.getName(), started(guest).getComponent().getClassName());
    }

    // Job 19: system messages of this account: empty list and retry, mark read, delete (cancelled once), reopen.
    @Test
    public void systemMessages() throws Exception {
        login(PHONE, PW);
        MainActivity main = settings(main());
        click(main, R.id.setting_system_notification);
        Intent open = started(main);
        SystemMessageActivity a = start(SystemMessageActivity.class, open);
        // The server holds no messages yet, so the first load shows the empty view with its
        // tap-to-refresh text.
        waitUntil(() -> a.findViewById(R.id.no_message).getVisibility() == View.VISIBLE);
        assertEquals("暂无系统消息，点击刷新", text(a, R.id.no_message));

        // Two messages with a null owner and one owned by PHONE are all listed for this user,
        // newest first: "mine" at row 0, "second" at row 1, "first" at row 2.
        int first = server.addMessage(null, "first");
        server.addMessage(null, "second");
        server.addMessage(PHONE, "mine");
        click(a, R.id.no_message);
        ListView lv = a.findViewById(R.id.system_message);
        waitUntil(() -> lv.getAdapter() != null && lv.getAdapter().getCount() == 3);
        // The adapter count and the laid-out rows are awaited separately, since getChildAt returns
        // rows only after layout.
        waitUntil(() -> lv.getChildCount() == 3);
        assertEquals("mine", text(lv.getChildAt(0), R.id.item_message_view));
        assertEquals("first", text(lv.getChildAt(2), R.id.item_message_view));

        // Clicking row 2 marks "first" as read both in the adapter item and in the server's record
        // for PHONE.
        lv.performItemClick(lv.getChildAt(2), 2, 2);
        waitUntil(() -> item(lv, 2).getReadFlag() == 1);
        assertTrue(server.messages().stream().anyMatch(x -> x.messageID == first && x.isReadBy(PHONE)));
        lv.performItemClick(lv.getChildAt(0), 0, 0);
        waitUntil(() -> item(lv, 0).getReadFlag() == 1);

        // Long-pressing row 1 ("second") opens a MaterialDialog; the negative action leaves all
        // three items.
        lv.getOnItemLongClickListener().onItemLongClick(lv, lv.getChildAt(1), 1, 1);
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(3, lv.getAdapter().getCount());
        lv.getOnItemLongClickListener().onItemLongClick(lv, lv.getChildAt(1), 1, 1);
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        // Confirming deletes "second" for this user, leaving two items.
        waitUntil(() -> lv.getAdapter().getCount() == 2);
        // "mine" and "first" are read and "second" deleted for this user: reopened, the list says so.
        ListView again = start(SystemMessageActivity.class, open).findViewById(R.id.system_message);
        waitUntil(() -> again.getAdapter() != null && again.getAdapter().getCount() == 2);
        assertEquals("first", item(again, 1).getMessageContent());
        assertEquals(1, item(again, 0).getReadFlag());
        assertEquals(1, item(again, 1).getReadFlag());
        // A fresh RequestAction asks the server directly; with both remaining messages read,
        // unread is 0.
        assertEquals(0, new RequestAction(app).getMessageStatistics().getData().getUnread());
    }

    // Job 19: feedback (an empty one refused) and change password (wrong old one first).
    @Test
    public void feedbackAndPassword() throws Exception {
        login(PHONE, PW);
        SendAdviseActivity a = start(SendAdviseActivity.class);
        // An empty message is refused with a toast; the single feedback record counted after the
        // real send shows the refused one never reached the server.
        click(a, R.id.advise_btn_send);
        waitForToast("请输入建议!");
        type(a, R.id.advise_edit_msg, "zoom please");
        // The counter shows the characters left: "zoom please" has 11 characters and 189 remain,
        // which puts the limit at 200.
        assertEquals("还可以输入189字", text(a, R.id.advise_last_text_number));
        click(a, R.id.advise_btn_send);
        waitForToast("发送成功!");
        assertEquals(1, server.feedback().size());
        assertEquals("zoom please", server.feedback().get(0).message);
        // A successful send clears the input box.
        assertEquals("", text(a, R.id.advise_edit_msg));

        UpdatePasswordActivity u = start(UpdatePasswordActivity.class);
        // A wrong old password gets the server's error toast and leaves the server's password
        // unchanged.
        fill(u, PHONE, "wrong12", "newpass1", "newpass1");
        waitForToast("the old password is wrong");
        assertEquals(PW, server.user(PHONE).password);
        // Only the old password field is retyped; the other fields keep their text, so done sends
        // the same new password.
        type(u, R.id.up_old_password, PW);
        click(u, R.id.up_done);
        waitForToast("密码修改成功");
        assertEquals("newpass1", server.user(PHONE).password);
        // Success updates both the server and the locally stored password, then closes the screen.
        assertEquals("newpass1", SharedUtil.getString("password"));
        assertTrue(u.isFinishing());
    }

    // Job 20: a forced update found on start opens the dialog; the APK is downloaded and handed to the installer.
    @Test
    public void forcedUpdateOnStart() throws Exception {
        StandInServer.AppVersion v = server.appVersion();
        // Raising minVersionNo along with latestVersionNo makes the update forced; updateRules
        // raises only latestVersionNo for the optional case.
        v.minVersionNo = v.latestVersionNo = 2;
        v.latestVersionName = "2.0";
        v.describe = "Needed fixes";
        MainActivity main = main();
        // The automatic check on start opens the dialog without any tap, so the test waits for the
        // started intent.
        waitUntil(() -> shadowOf(main).peekNextStartedActivity() != null);
        UpdateDialogActivity d = start(UpdateDialogActivity.class, started(main));
        assertEquals("最新版本：2.0", text(d, R.id.version));
        assertEquals("Needed fixes", text(d, R.id.tv_update_info));
        assertEquals(View.GONE, d.findViewById(R.id.btn_cancel).getVisibility());
        d.onBackPressed(); // a forced update cannot be dismissed
        assertFalse(d.isFinishing());
        // The automatic check sets has_check_update_auto; in updateRules, where the dialog comes
        // from the manual check, the flag stays false.
        assertTrue(SharedUtil.getBoolean("has_check_update_auto"));

        bindDownloadService();
        click(d, R.id.btn_update);
        // While downloading, the button shows a progress label and is disabled.
        assertEquals("正在下载..", text(d, R.id.btn_update));
        assertFalse(d.findViewById(R.id.btn_update).isEnabled());
        waitRunning(() -> shadowOf(d).peekNextStartedActivity() != null);
        Intent install = started(d);
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The install URI goes through the app's file provider under skiary/apk, and its last path
        // segment names the file in APK_SAVE_PATH. That file's bytes must equal the server's APK
        // object.
        assertEquals("content://com.app.skindiary.fileprovider/skiary/apk/" + install.getData().getLastPathSegment(), install.getData().toString());
        File apk = new File(Constant.APK_SAVE_PATH, install.getData().getLastPathSegment());
        assertArrayEquals(server.object(StandInServer.APK_KEY), Files.readAllBytes(apk.toPath()));
        assertTrue(d.isFinishing());
    }

    // Update rules: a non-forced update is offered only on a manual check; a failed download gives the button back.
    @Test
    public void updateRules() throws Exception {
        server.appVersion().latestVersionNo = 2;
        // The download URL names an object the server does not have, so the download fails.
        server.appVersion().downloadUrl = server.objectUrl("missing.apk");
        MainActivity main = settings(main());
        // A non-forced update starts nothing on launch.
        assertNull(started(main));
        click(main, R.id.rl_version_code);
        waitUntil(() -> shadowOf(main).peekNextStartedActivity() != null);
        UpdateDialogActivity d = start(UpdateDialogActivity.class, started(main));
        assertFalse(SharedUtil.getBoolean("has_check_update_auto"));
        bindDownloadService();
        click(d, R.id.btn_update);
        waitRunning(() -> "下载失败，请重试".equals(ShadowToast.getTextOfLatestToast()));
        // After the failure the button is enabled again and shows its original label.
        assertTrue(d.findViewById(R.id.btn_update).isEnabled());
        assertEquals("立即更新", text(d, R.id.btn_update));
        // A non-forced dialog keeps its cancel button, and cancel closes it.
        click(d, R.id.btn_cancel);
        assertTrue(d.isFinishing());
    }

    // Job 21: the badge shows the unread count, refreshed on resume and on a PushEvent; zero hides it.
    @Test
    public void unreadBadge() throws Exception {
        login(PHONE, PW);
        server.addMessage(null, "one");
        SharedUtil.putInt("start_fragment", 0);
        // A held ActivityController lets the test pause and resume this same instance later.
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = settings(c.get()); // the count came before the badge existed
        assertEquals("1", badge(main).getText().toString());
        assertEquals(View.VISIBLE, badge(main).getVisibility());

        server.addMessage(null, "two");
        // Pausing and resuming refetches the count, which is 2 after the second message.
        c.pause().resume();
        waitUntil(() -> "2".equals(badge(main).getText().toString()));
        server.addMessage(PHONE, "three");
        // A PushEvent on the new bus triggers a refresh; the message owned by PHONE also counts,
        // giving 3.
        EventBus.getDefault().post(new PushEvent());
        waitUntil(() -> "3".equals(badge(main).getText().toString()));

        SharedUtil.putString("current_login_token", ""); // a guest: the server answers 0
        c.pause().resume();
        waitUntil(() -> badge(main).getVisibility() == View.GONE);
    }

    // Job 22: a received notification refreshes the badge; an opened one opens the main screen.
    @Test
    public void pushReceiver() throws Exception {
        login(PHONE, PW);
        MainActivity main = settings(main());
        // With no messages yet, the badge starts hidden.
        assertEquals(View.GONE, badge(main).getVisibility());
        server.addMessage(null, "news");
        // The action and extra key use the push SDK's names, and the broadcast goes straight to
        // the app, which refreshes the badge to 1.
        app.sendBroadcast(new Intent("cn.jpush.android.intent.NOTIFICATION_RECEIVED")
                .putExtra("cn.jpush.android.NOTIFICATION_ID", 7));
        waitUntil(() -> badge(main).getVisibility() == View.VISIBLE);
        assertEquals("1", badge(main).getText().toString());

        app.sendBroadcast(new Intent("cn.jpush.android.intent.NOTIFICATION_OPENED")); // no extras: ignored
        ShadowLooper.idleMainLooper();
        assertNull(shadowOf(app).getNextStartedActivity());
        // With the alert extra, the receiver starts MainActivity with NEW_TASK and CLEAR_TOP and
        // passes the alert on. Android requires NEW_TASK when an activity is started from a
        // non-activity context.
        app.sendBroadcast(new Intent("cn.jpush.android.intent.NOTIFICATION_OPENED")
                .putExtra("cn.jpush.android.ALERT", "news"));
        ShadowLooper.idleMainLooper();
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP, open.getFlags());
        assertEquals("news", open.getStringExtra("cn.jpush.android.ALERT"));
    }

    // Error paths: a failed message load offers a retry; the password form's checks stop bad input.
    @Test
    public void messageLoadFailureAndPasswordChecks() throws Exception {
        login(PHONE, PW);
        server.addMessage(null, "hello");
        // Stopping the server before the screen opens makes the first load fail, showing a toast
        // and the empty view.
        server.stop();
        SystemMessageActivity a = start(SystemMessageActivity.class);
        waitForToast("获取消息失败,下划重新加载");
        assertEquals(View.VISIBLE, a.findViewById(R.id.no_message).getVisibility());
        // After a restart, tapping the empty view retries the load; the list becomes visible with
        // its one message.
        server.start();
        click(a, R.id.no_message);
        ListView lv = a.findViewById(R.id.system_message);
        waitUntil(() -> lv.getVisibility() == View.VISIBLE && lv.getAdapter() != null && lv.getAdapter().getCount() == 1);

        UpdatePasswordActivity u = start(UpdatePasswordActivity.class);
        // Each case holds four field values and the expected toast; each case fills every field
        // checked before its failing one. "abc" has three characters, outside the 6-16 named in
        // its toast.
        String[][] cases = {{"", "", "", "", "手机号不能为空"}, {PHONE, "", "", "", "须输入旧密码"}, {PHONE, PW, "abc", "abc", "密码长度需为6-16位"},
                {PHONE, PW, "newpass1", "", "请再次输入密码"}, {PHONE, PW, "newpass1", "newpass2", "两次输入的密码不一致"}};
        for (String[] c : cases) {
            fill(u, c);
            assertEquals(c[4], ShadowToast.getTextOfLatestToast());
        }
        // Lets any request the form sent finish, so the unchanged server password shows that no
        // case reached the server.
        settle();
        assertEquals(PW, server.user(PHONE).password);
    }
}

/*
 * Drives the login-side screens end to end through Robolectric against the fake server inherited
 * from AppTest, checking toasts, started intents, finish state and the values written to
 * SharedUtil. Each test first seeds preferences or server accounts, then acts on views by id and
 * asserts what the app did. The launcher tests rely on the flags "has_show_guide" and "isLogin"
 * deciding where the guide forwards. The session-expiry test reaches the greenrobot bus held
 * inside the Rong EventBus by reflection so a subscriber can count LogoutEvents, and unregisters
 * it before the final manual post.
 */
package com.app.skindiary;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;

import com.app.skindiary.guide.UserGuideActivity;
import com.app.skindiary.login.ForgetPasswordActivity;
import com.app.skindiary.login.LoginActivity;
import com.app.skindiary.login.RegisterActivity;
import com.app.skindiary.settings.SendAdviseActivity;
import com.app.skindiary.utils.SharedUtil;

import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 1-5 and 23: start, guide, register, log in, forgotten password, session expiry. */
public class LoginJobsTest extends AppTest {
    /**
     * One number shared by every test here, so server accounts, SMS codes and stored tokens all
     * line up under the same key.
     */
    static final String PHONE = "13800138000";

    /** Job 1: the launcher shows the guide first, later login, or main when logged in. */
    @Test
    public void startOpensGuideThenLoginOrMain() {
        // The manifest's launcher entry is resolved instead of naming the guide directly, so the
        // test fails if another activity becomes the launcher.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(UserGuideActivity.class.getName(), launch.getComponent().getClassName());
        Activity first = start(UserGuideActivity.class, launch);
        assertFalse(first.isFinishing());
        assertNotNull(first.findViewById(R.id.gd_viewpager));
        // With the guide seen but no login flag, the same launch must forward to login; setting
        // "isLogin" next turns it into a jump to main.
        SharedUtil.putBoolean("has_show_guide", true);
        assertEquals(LoginActivity.class.getName(), relaunch(launch));
        SharedUtil.putBoolean("isLogin", true);
        assertEquals(MainActivity.class.getName(), relaunch(launch));
    }

    /**
     * Starts the guide with the launcher intent and returns the class name it forwarded to; it
     * asserts the guide is finishing, so it only fits launches after the guide has been seen.
     */
    private String relaunch(Intent launch) {
        Activity a = start(UserGuideActivity.class, launch);
        assertTrue(a.isFinishing());
        return started(a).getComponent().getClassName();
    }

    /** Job 2: six pages with dots; only the last page's button leaves, to login, for good. */
    @Test
    public void guideLastPageOpensLoginOnce() {
        UserGuideActivity g = start(UserGuideActivity.class);
        ViewPager pager = g.findViewById(R.id.gd_viewpager);
        View btn = g.findViewById(R.id.btn_ud_to_login);
        assertEquals(6, pager.getAdapter().getCount());
        assertEquals(R.drawable.dot_white, dot(g, R.id.gd_dot_0));
        // Jumps straight to index 4 without animation; idling the main looper lets the page-change
        // callback run before the dots and button are read.
        pager.setCurrentItem(4, false);
        ShadowLooper.idleMainLooper();
        assertEquals(View.GONE, btn.getVisibility()); // not yet: the user cannot leave early
        assertEquals(R.drawable.dot_white, dot(g, R.id.gd_dot_4));
        assertEquals(R.drawable.dot_gray, dot(g, R.id.gd_dot_0));
        // Index 5 is the last of the six pages, where the button must appear and the sixth dot
        // turns white.
        pager.setCurrentItem(5, false);
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, btn.getVisibility());
        assertEquals(R.drawable.dot_white, dot(g, R.id.gd_dot_5));
        click(g, R.id.btn_ud_to_login);
        assertEquals(LoginActivity.class.getName(), started(g).getComponent().getClassName());
        assertTrue(g.isFinishing());
        // A second launch after the button was used must skip the pages and finish at once,
        // showing that the click stored the seen flag.
        UserGuideActivity again = start(UserGuideActivity.class);
        assertTrue(again.isFinishing());
        assertEquals(LoginActivity.class.getName(), started(again).getComponent().getClassName());
    }

    /**
     * Returns the resource id the dot's drawable was created from, so dot colours compare directly
     * against R.drawable ids.
     */
    private int dot(Activity a, int id) {
        return shadowOf(((ImageView) a.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /** Job 3: get a code (60 s countdown), a wrong code is refused, the right one creates the account. */
    @Test
    public void registerWithSmsCode() throws Exception {
        RegisterActivity r = start(RegisterActivity.class);
        View getCode = r.findViewById(R.id.reg_getcode);
        assertFalse(getCode.isClickable());
        type(r, R.id.reg_phone, PHONE);
        assertTrue(getCode.isClickable());
        click(r, R.id.reg_getcode);
        waitForToast(r.getString(R.string.messge_send));
        // The fake server keeps the last code it sent to each number, so the test reads the right
        // code without an SMS.
        String code = server.lastSmsCode(PHONE);
        // While counting down, the button shows digits followed by "s", such as "59s", and stays
        // unclickable.
        assertTrue(text(getCode.getRootView(), R.id.reg_getcode).matches("\\d+s"));
        assertFalse(getCode.isClickable());
        // Advancing 61 seconds passes the 60 second countdown by one, so the label and
        // clickability must be restored.
        ShadowLooper.idleMainLooper(61, TimeUnit.SECONDS);
        assertEquals(r.getString(R.string.get_code), text(getCode.getRootView(), R.id.reg_getcode));
        assertTrue(getCode.isClickable());

        // Picks a code that surely differs from the real one: "111111" if the server sent
        // "000000", otherwise "000000".
        type(r, R.id.reg_code, code.equals("000000") ? "111111" : "000000");
        type(r, R.id.reg_password1, "abcd1234");
        type(r, R.id.register_password2, "abcd1234");
        click(r, R.id.re_done);
        waitForToast("5wrong or expired SMS code");
        // The refused attempt must not have created an account.
        assertNull(server.user(PHONE));

        type(r, R.id.reg_code, code);
        click(r, R.id.re_done);
        waitForToast(r.getString(R.string.register_success));
        assertEquals("abcd1234", server.user(PHONE).password);
        assertTrue(r.isFinishing());
        // Success finishes the screen with result code 1001 and returns the number in the "phone"
        // extra for the caller.
        assertEquals(1001, shadowOf(r).getResultCode());
        assertEquals(PHONE, shadowOf(r).getResultIntent().getStringExtra("phone"));
    }

    /** Job 4: empty fields and a wrong password give their toasts; the right one stores the token; Skip enters as guest. */
    @Test
    public void loginAndSkip() throws Exception {
        server.addUser(PHONE, "abcd1234");
        LoginActivity l = start(LoginActivity.class);
        // Both fields empty must be refused with a toast; the wrong password typed next gets the
        // wrong-credentials toast.
        click(l, R.id.login_button);
        waitForToast("手机号或密码不能为空");
        type(l, R.id.login_account, PHONE);
        type(l, R.id.login_password, "abcd9999");
        click(l, R.id.login_button);
        waitForToast("手机号或密码错误，请重新输入");
        // A refused login clears the password field and leaves the app logged out on the same
        // screen.
        assertEquals("", text(l.getWindow().getDecorView(), R.id.login_password));
        assertFalse(App.isUserLogined());
        assertFalse(l.isFinishing());

        l = loginOnScreen(PHONE, "abcd1234");
        // The token stored under "current_login_token" must equal the one the server issued to
        // this user.
        assertEquals(server.user(PHONE).token, SharedUtil.getString("current_login_token"));
        assertTrue(App.isUserLogined());
        Intent main = started(l);
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // MainActivity learns how it was entered from "start_to_main_mode": LOGIN_TO_MAIN here,
        // SKIP_TO_MAIN for the guest path below; 0 would mean the extra is missing.
        assertEquals(LoginActivity.LOGIN_TO_MAIN, main.getIntExtra("start_to_main_mode", 0));

        LoginActivity s = start(LoginActivity.class);
        click(s, R.id.login_skip);
        main = started(s);
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals(LoginActivity.SKIP_TO_MAIN, main.getIntExtra("start_to_main_mode", 0));
        // The account above was logged in, yet skipping must leave the app logged out, so guest
        // entry clears the login state.
        assertFalse(App.isUserLogined());
        assertTrue(s.isFinishing());
    }

    /**
     * Logs in through the real screen, waits for the success toast, checks the screen finishes and
     * returns it so callers can read the intent it started.
     */
    private LoginActivity loginOnScreen(String phone, String pw) throws Exception {
        LoginActivity l = start(LoginActivity.class);
        type(l, R.id.login_account, phone);
        type(l, R.id.login_password, pw);
        click(l, R.id.login_button);
        waitForToast("登陆成功");
        assertTrue(l.isFinishing());
        return l;
    }

    /** Job 5: a wrong code is refused; the right one sets the new password, which then logs in. */
    @Test
    public void forgotPasswordResets() throws Exception {
        server.addUser(PHONE, "oldpass11");
        SharedUtil.putString("user_account", PHONE);
        ForgetPasswordActivity f = start(ForgetPasswordActivity.class);
        type(f, R.id.fp_phone, PHONE);
        click(f, R.id.fp_getcode);
        waitForToast(f.getString(R.string.messge_send));
        String code = server.lastSmsCode(PHONE);
        // Same wrong-code choice as in registration, guaranteed to differ from the sent code.
        type(f, R.id.fp_code, code.equals("000000") ? "111111" : "000000");
        type(f, R.id.fp_password1, "newpass22");
        type(f, R.id.fp_password2, "newpass22");
        click(f, R.id.fp_done);
        waitForToast("wrong or expired SMS code");
        // The refused code must leave the server's password untouched.
        assertEquals("oldpass11", server.user(PHONE).password);

        type(f, R.id.fp_code, code);
        click(f, R.id.fp_done);
        waitForToast("密码重置成功");
        assertTrue(f.isFinishing());
        assertEquals("newpass22", server.user(PHONE).password);
        assertEquals("newpass22", SharedUtil.getString("password")); // kept for the silent re-login
        // Logging in on screen with the new password proves the reset reached the server.
        loginOnScreen(PHONE, "newpass22");
    }

    /** Counts the LogoutEvents that RequestAction posts on its bus. */
    public static class Logouts {
        /**
         * LogoutEvents received; greenrobot's default delivery calls the subscriber on the posting
         * thread, so the test idles the main looper before reading it.
         */
        int count;

        @Subscribe
        public void on(LogoutEvent e) {
            count++;
        }
    }

    /** Job 23: the HTML 401 page re-logs in silently and retries; a JSON code 401 logs out to login. */
    @Test
    public void sessionExpiry() throws Exception {
        // The Rong EventBus keeps its greenrobot EventBus in a private field named "bus"; reading
        // it by reflection lets Logouts see the events the app posts there.
        Field f = io.rong.eventbus.EventBus.class.getDeclaredField("bus");
        f.setAccessible(true);
        org.greenrobot.eventbus.EventBus bus = (org.greenrobot.eventbus.EventBus) f.get(io.rong.eventbus.EventBus.getDefault());
        Logouts logouts = new Logouts();
        bus.register(logouts);
        login(PHONE, "abcd1234");
        String oldToken = SharedUtil.getString("current_login_token");
        // After expiry the first send must still succeed: the assertions below require a new token
        // equal to the server's and the message stored once.
        server.expireToken(PHONE);
        SendAdviseActivity a = start(SendAdviseActivity.class);
        // An empty message is refused with a toast before any request.
        click(a, R.id.advise_btn_send);
        waitForToast("请输入建议!");
        type(a, R.id.advise_edit_msg, "great app");
        click(a, R.id.advise_btn_send);
        waitForToast("发送成功!");
        assertEquals("great app", server.feedback().get(0).message);
        String token = SharedUtil.getString("current_login_token");
        // A changed token proves the silent re-login ran.
        assertNotEquals(oldToken, token);
        assertEquals(server.user(PHONE).token, token);
        assertTrue(App.isUserLogined());

        // Back on the photo tab: the badge and the tab's sync meet the expired page at once: one re-login.
        SharedUtil.putInt("start_fragment", 0);
        // The photo tab is the start page so that resuming fires the badge request and the tab's
        // sync together.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // Settling lets the launch requests finish before the token is expired, so only the
        // resume's requests meet the expired page.
        settle();
        server.expireToken(PHONE);
        // Login count before the resume; exactly one more afterwards shows the two concurrent
        // expired answers shared a single re-login.
        int logins = server.user(PHONE).logins;
        main.pause().resume();
        settle();
        assertEquals(logins + 1, server.user(PHONE).logins);
        assertTrue(App.isUserLogined());
        assertEquals(server.user(PHONE).token, SharedUtil.getString("current_login_token"));
        // One idle second gives any posted LogoutEvent time to arrive before the count is checked.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(0, logouts.count); // answered requests log nobody out

        // Displacing the session hands the account a token from elsewhere; the next request gets
        // the JSON 401, which must log out instead of re-logging in.
        String elsewhere = server.displaceSession(PHONE);
        type(a, R.id.advise_edit_msg, "second");
        click(a, R.id.advise_btn_send);
        // Logout and its toast follow the click asynchronously, so the test polls for both.
        waitUntil(() -> !App.isUserLogined());
        waitUntil(() -> ShadowToast.showedToast("您的账号已在其它位置登录，请您在本地重新登录"));
        Intent login = shadowOf(app).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        // Still one feedback entry: the "second" message was never stored.
        assertEquals(1, server.feedback().size());
        assertEquals(elsewhere, server.user(PHONE).token); // no re-login over the other session
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(1, logouts.count);
        // Unregistering first keeps the manual post below out of the count.
        bus.unregister(logouts);
        assertFalse(a.isFinishing());
        org.greenrobot.eventbus.EventBus.getDefault().post(new LogoutEvent()); // an open screen closes on a logout
        assertTrue(a.isFinishing());
    }
}

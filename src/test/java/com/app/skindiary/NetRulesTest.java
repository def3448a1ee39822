/*
 * Pins down the rules the login and network flows rest on: a silent re-login that fails, the kinds
 * of answer AsyncTaskManager gives, and the register screen's local checks. The middle test drives
 * AsyncTaskManager directly with Listener, which records whether the work ran, which state and
 * result came back and on which thread; the other two act on screens through AppTest's helpers and
 * the fake server.
 */
package com.app.skindiary;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;

import com.app.skindiary.login.AsyncTaskManager;
import com.app.skindiary.login.OnDataListener;
import com.app.skindiary.login.RegisterActivity;
import com.app.skindiary.settings.SendAdviseActivity;
import com.app.skindiary.utils.SharedUtil;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.function.Supplier;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Rules the login and network jobs rest on: token refresh, AsyncTaskManager's answers, registration checks. */
public class NetRulesTest extends AppTest {
    static final String PHONE = "13900139000";

    /** A failed silent re-login (password changed elsewhere) neither retries nor replaces the token: the request fails. */
    @Test
    public void failedRefreshFailsTheRequest() throws Exception {
        login(PHONE, "abcd1234");
        String token = SharedUtil.getString("current_login_token");
        // Changing the server password makes the stored one useless, so the silent re-login after
        // expiry must fail.
        server.user(PHONE).password = "other999";
        server.expireToken(PHONE);
        SendAdviseActivity a = start(SendAdviseActivity.class);
        type(a, R.id.advise_edit_msg, "hello");
        click(a, R.id.advise_btn_send);
        waitForToast("发送失败!");
        assertTrue(server.feedback().isEmpty());
        // The device keeps its old token while the server holds none, showing the failed re-login
        // stored nothing.
        assertEquals(token, SharedUtil.getString("current_login_token"));
        assertNull(server.user(PHONE).token);
    }

    /**
     * OnDataListener that runs the given supplier as its background work and records the state,
     * result and thread of whichever callback answers; onSuccess is recorded as state 0.
     */
    static class Listener implements OnDataListener {
        final Supplier<Object> work;
        /**
         * Volatile because doInBackground sets it on a worker thread while the test reads it.
         */
        volatile boolean ran;
        /**
         * Null until a callback runs; the test polls this to know a request was answered.
         */
        Integer state;
        Object answer;
        Thread thread;

        Listener(Supplier<Object> work) { this.work = work; }

        @Override public Object doInBackground(int requestCode, String id) { ran = true; return work.get(); }
        @Override public void onSuccess(int requestCode, Object result) { answer(requestCode, 0, result); }
        @Override public void onFailure(int requestCode, int state, Object result) { answer(requestCode, state, result); }

        private void answer(int requestCode, int state, Object result) {
            // Every request in the test uses code 7, so any other value means an answer reached
            // the wrong request.
            assertEquals(7, requestCode);
            this.state = state;
            answer = result;
            thread = Thread.currentThread();
        }
    }

    /** -400 without running the work when the network check fails, -200 on a throw or a null result, else the result on the main thread to the listener that asked. */
    @Test
    public void asyncTaskManagerAnswers() throws Exception {
        AsyncTaskManager m = AsyncTaskManager.getInstance(app);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo net = cm.getActiveNetworkInfo();
        // Clearing the active network makes the manager's check fail; the real NetworkInfo is kept
        // in net and restored so later requests go through.
        shadowOf(cm).setActiveNetworkInfo(null);
        Listener offline = new Listener(() -> "x");
        // This request passes true; with no network it must answer -400 and never call
        // doInBackground.
        m.request(7, true, offline);
        waitUntil(() -> offline.state != null);
        assertEquals(-400, (int) offline.state);
        assertFalse(offline.ran);
        shadowOf(cm).setActiveNetworkInfo(net);

        Listener thrown = new Listener(() -> { throw new IllegalStateException("boom"); });
        Listener empty = new Listener(() -> null);
        Listener a = new Listener(() -> "A");
        Listener b = new Listener(() -> "B");
        // Four requests are queued together and may finish in any order, so the wait covers all of
        // them.
        m.request(7, thrown);
        m.request(7, empty);
        m.request(7, true, a);
        m.request("id", 7, b);
        waitUntil(() -> thrown.state != null && empty.state != null && a.state != null && b.state != null);
        // A throw and a null result both map to -200, and no result is passed on.
        assertEquals(-200, (int) thrown.state);
        assertNull(thrown.answer);
        assertEquals(-200, (int) empty.state);
        assertEquals(0, (int) a.state);
        assertEquals("A", a.answer);
        assertEquals("B", b.answer);
        // Every listener, the offline one included, must be answered on the main looper's thread.
        for (Listener l : new Listener[]{offline, thrown, empty, a, b}) {
            assertSame(Looper.getMainLooper().getThread(), l.thread);
        }
    }

    /** Registration refuses an invalid phone, weak or mismatched passwords and an unrequested code, sending nothing. */
    @Test
    public void registerChecks() throws Exception {
        RegisterActivity r = start(RegisterActivity.class);
        // This number must be refused at typing time, leaving the get-code button disabled.
        type(r, R.id.reg_phone, "12345678901");
        assertEquals(r.getString(R.string.Illegal_phone_number), ShadowToast.getTextOfLatestToast());
        assertFalse(r.findViewById(R.id.reg_getcode).isClickable());
        type(r, R.id.reg_phone, PHONE);
        // A code is typed without ever being requested, so the last row reaches the not-sent
        // check.
        type(r, R.id.reg_code, "123456");
        // Each row holds password, confirmation and expected toast: letters only, seven
        // characters, a mismatch, then valid passwords with no code requested.
        String[][] cases = {
                {"abcdefgh", "abcdefgh", "密码至少8位的英文和数字"},
                {"abc1234", "abc1234", "密码至少8位的英文和数字"},
                {"abcd1234", "abcd1235", r.getString(R.string.passwords_do_not_match)},
                {"abcd1234", "abcd1234", r.getString(R.string.not_send_code)},
        };
        for (String[] c : cases) {
            type(r, R.id.reg_password1, c[0]);
            type(r, R.id.register_password2, c[1]);
            // Resetting before each click ensures the latest toast comes from this row, not the
            // previous one.
            ShadowToast.reset();
            click(r, R.id.re_done);
            assertEquals(c[2], ShadowToast.getTextOfLatestToast());
        }
        assertFalse(r.isFinishing());
    }
}

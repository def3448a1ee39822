/*
 * Turns a press-and-hold on the button into one voice recording. onTouchEvent drives the whole
 * cycle: ACTION_DOWN calls startRecording, ACTION_MOVE only changes the hint text, and ACTION_UP
 * or ACTION_CANCEL call stopRecording, which decides whether to keep or delete the file. A
 * non-null recorder field is the only marker of an active recording, so every later touch event
 * and onDetachedFromWindow check it first. releaseRecorder is the single cleanup path for the
 * MediaRecorder and the RandomAccessFile it writes through.
 */
package com.app.skindiary.audio;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.PackageManager;
import android.media.MediaRecorder;
import android.os.SystemClock;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.Button;
import android.widget.Toast;

import com.app.skindiary.utils.Constant;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Hold-to-talk button: pressing starts recording into Constant.AUDIO_SAVE_PATH, releasing ends it
 * and hands the length and file to the listener. Releasing outside the button, or a recording
 * shorter than a second, throws the recording away. Without the microphone permission a press
 * asks for it and records nothing.
 */
public class AudioRecordButton extends Button {

    public interface AudioFinishRecorderListener {
        void onFinished(float seconds, String filePath);
    }

    /**
     * Request code for the permission dialog; the answer goes to the host activity, and this press
     * records nothing, so the user must press again after granting.
     */
    private static final int REQUEST_RECORD_AUDIO = 0x41;
    /**
     * Kept recordings must last at least 1.0 s of elapsed time; a 0.8 s hold is deleted.
     */
    private static final float MIN_SECONDS = 1f;
    private static final String TEXT_IDLE = "按住 说话";
    private static final String TEXT_RECORDING = "松开 结束";
    private static final String TEXT_CANCEL = "松开手指，取消录音";

    private AudioFinishRecorderListener listener;
    /**
     * Non-null exactly between a successful startRecording and releaseRecorder.
     */
    private MediaRecorder recorder;
    private RandomAccessFile output;
    private File file;
    /**
     * Taken from elapsedRealtime, so changing the wall clock mid-recording does not distort the
     * duration.
     */
    private long startTime;
    private CharSequence idleText;

    public AudioRecordButton(Context context) {
        this(context, null);
    }

    public AudioRecordButton(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.buttonStyle);
    }

    public AudioRecordButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        if (TextUtils.isEmpty(getText())) {
            setText(TEXT_IDLE);
        }
        // Captured after the default is applied, so stopRecording can restore either the layout
        // text or the default.
        idleText = getText();
    }

    public void setAudioFinishRecorderListener(AudioFinishRecorderListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (startRecording()) {
                    setPressed(true);
                    setText(TEXT_RECORDING);
                }
                // DOWN is consumed even when recording did not start, so the gesture's later
                // events still arrive here; they do nothing because recorder stays null.
                return true;
            case MotionEvent.ACTION_MOVE:
                if (recorder != null) {
                    // Moving only switches the hint; whether the file is kept is decided at
                    // release.
                    setText(isInside(event) ? TEXT_RECORDING : TEXT_CANCEL);
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (recorder != null) {
                    stopRecording(isInside(event));
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                // A cancelled gesture, such as one a parent takes over, always discards the
                // recording.
                if (recorder != null) {
                    stopRecording(false);
                }
                return true;
        }
        return super.onTouchEvent(event);
    }

    private boolean isInside(MotionEvent event) {
        // Coordinates are relative to the view and the edges count as inside; with width 200, x =
        // 200 is inside and x = -1 is outside.
        return event.getX() >= 0 && event.getX() <= getWidth() && event.getY() >= 0 && event.getY() <= getHeight();
    }

    private boolean startRecording() {
        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
            Activity activity = findActivity();
            if (activity != null) {
                ActivityCompat.requestPermissions(activity,
                        new String[]{Manifest.permission.RECORD_AUDIO}, REQUEST_RECORD_AUDIO);
            }
            return false;
        }
        File dir = new File(Constant.AUDIO_SAVE_PATH);
        // mkdirs is only tried when the directory is missing; if it cannot be created, nothing is
        // recorded.
        if (!dir.isDirectory() && !dir.mkdirs()) {
            Toast.makeText(getContext(), "无法创建录音文件夹", Toast.LENGTH_SHORT).show();
            return false;
        }
        file = new File(dir, System.currentTimeMillis() + ".m4a");
        try {
            // The recorder writes through this descriptor, so the file exists from the start.
            output = new RandomAccessFile(file, "rw");
            // MediaRecorder needs this order: source, format, encoder, output, prepare, start; a
            // wrong order throws IllegalStateException, which the catch below handles.
            recorder = new MediaRecorder();
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            recorder.setOutputFile(output.getFD());
            recorder.prepare();
            recorder.start();
            // Stamped after start() so prepare time is not counted in the duration.
            startTime = SystemClock.elapsedRealtime();
            return true;
        } catch (IOException | RuntimeException e) {
            Log.e("AudioRecordButton", "cannot record", e);
            releaseRecorder();
            file.delete();
            Toast.makeText(getContext(), "录音失败", Toast.LENGTH_SHORT).show();
            return false;
        }
    }

    private void stopRecording(boolean keep) {
        // Measured before stop(): 2500 ms gives 2.5f.
        float seconds = (SystemClock.elapsedRealtime() - startTime) / 1000f;
        boolean recorded = true;
        try {
            recorder.stop();
        } catch (RuntimeException e) {
            // stop() fails when no audio was captured.
            recorded = false;
        }
        // Runs whether or not stop() succeeded, so the microphone and descriptor are always freed.
        releaseRecorder();
        setPressed(false);
        setText(idleText);
        // All three must hold. A kept release that fails the stop or length check deletes the file
        // and shows the short-recording toast; a discarded one deletes silently.
        if (keep && recorded && seconds >= MIN_SECONDS) {
            if (listener != null) {
                listener.onFinished(seconds, file.getAbsolutePath());
            }
        } else {
            file.delete();
            if (keep) {
                Toast.makeText(getContext(), "录音时间太短", Toast.LENGTH_SHORT).show();
            }
        }
    }

    private void releaseRecorder() {
        if (recorder != null) {
            // The recorder is released before the descriptor it writes through is closed; both
            // fields are nulled, so a second call does nothing.
            recorder.release();
            recorder = null;
        }
        if (output != null) {
            try {
                output.close();
            } catch (IOException ignored) {
            }
            output = null;
        }
    }

    private Activity findActivity() {
        Context c = getContext();
        // A view's context may wrap the activity, for example in a theme wrapper, so the chain of
        // base contexts is walked; it returns null if no activity is found, and then no permission
        // is requested.
        while (c instanceof ContextWrapper) {
            if (c instanceof Activity) {
                return (Activity) c;
            }
            c = ((ContextWrapper) c).getBaseContext();
        }
        return null;
    }

    @Override
    protected void onDetachedFromWindow() {
        // Leaving the window mid-recording discards the recording instead of leaving the
        // microphone running.
        if (recorder != null) {
            stopRecording(false);
        }
        super.onDetachedFromWindow();
    }
}

/*
 * Runs a live camera preview for taking skin photos and imports gallery images into the photo
 * database. The surface callbacks own the camera: creation opens it and starts the preview, a size
 * change focuses and then configures it, and destruction or onDestroy releases it.
 * CameraSurfaceView forwards taps and pinches back to startFocus and handleZoom. Those reuse the
 * shared parameters field and report focus progress through the CameraFocusListener. A capture
 * hands its JPEG to SkindiaryPictureCallBack, which may stamp a ruler watermark, stores the bytes
 * through TakePhotoResultUtil and opens ShowTakePhotoResultActivity.
 */
package com.app.skindiary.camera;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.Point;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.app.skindiary.App;
import com.app.skindiary.MainActivity;
import com.app.skindiary.R;
import com.app.skindiary.base.BaseActivity;
import com.app.skindiary.bean.PatientBean;
import com.app.skindiary.bean.PhotoBean;
import com.app.skindiary.db.DB;
import com.app.skindiary.manager.PhotosManager;
import com.app.skindiary.utils.CameraUtil;
import com.app.skindiary.utils.Constant;
import com.app.skindiary.utils.DialogUtil;
import com.app.skindiary.utils.SharedUtil;
import com.app.skindiary.utils.TakePhotoResultUtil;
import com.app.skindiary.utils.other.ImageUtils;
import com.luck.picture.lib.PictureSelector;
import com.luck.picture.lib.config.PictureConfig;
import com.luck.picture.lib.config.PictureMimeType;
import com.luck.picture.lib.entity.LocalMedia;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class CameraActivity extends BaseActivity implements View.OnClickListener, Camera.AutoFocusCallback {
    private Context mContext;
    private ImageView btnRuler;
    private ImageView btnBackToPhoto;
    private ImageView btnActionBarTakePhoto;
    private ImageView btnTakePhoto;
    private RelativeLayout rootView;
    private ImageView ruler;
    private LinearLayout bottomView;
    private CameraSurfaceView photoView;
    private Camera mCamera;
    private Bundle mBundle;
    /**
     * Camera settings shared by initCamera, startFocus, doAutoFocus, handleZoom and the focus
     * callbacks. Every user except handleZoom refetches it from the camera before changing it;
     * handleZoom reuses whatever was fetched last.
     */
    private Camera.Parameters parameters = null;
    private int current_mode = Constant.CAMERA_NORMAL_MODE;
    private String TAG = "tag";

    private Toolbar toolbarCamera;
    /**
     * The surface view, which shows and hides the focus indicator around each autofocus pass.
     */
    private CameraFocusListener listener;

    /**
     * Set from the compare_mode extra. When true, a translucent copy of the passed-in photo is
     * overlaid on the preview, and the on-screen back button only finishes this screen.
     */
    private boolean isCompareMode = false;
    /**
     * Last gallery selection, handed back to the picker as preselected items on the next import.
     */
    private List<LocalMedia> selectList = new ArrayList<>();
    private ImageView ivCompare;
    private ImageView ivCapture;

    /**
     * JPEG bytes from the photo_take_bytes extra, decoded only in compare mode to build the
     * overlay.
     */
    private byte[] photobytes;
    /**
     * Guards the shutter: it is true from the tap until a capture has been saved.
     */
    private boolean isTaking;
    private byte[] captureBytes = null;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.act_camera_layout);

        mBundle = new Bundle();
        mContext = this;

        //判断模式
        isCompareMode = getIntent().getBooleanExtra("compare_mode", false);

        //获取传入的照片数据
        photobytes = getIntent().getByteArrayExtra("photo_take_bytes");

        // From Android 6.0 the camera permission is asked for at runtime, and the views are set up
        // only once grantPermission reports the answer. Older versions grant it at install, so
        // setup runs here directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            getPermission(Manifest.permission.CAMERA);
        } else {
            initView();
            if (isCompareMode) {
                ivCompare.setVisibility(View.VISIBLE);
                // The overlay alpha is 85 in this path and 90 in the permission path.
                ivCompare.setImageBitmap(CameraUtil.getAlphaPhoto(CameraUtil.bytesToBitmapNoRoration(photobytes), 85));
            } else {
                ivCompare.setVisibility(View.GONE);
            }
        }
    }


    @Override
    protected void grantPermission(Boolean isAgree, String permissions) {

        //相机权限结果
        if (permissions.equals(Manifest.permission.CAMERA)) {

            // A denial sends the user back to MainActivity and closes this screen, so no preview
            // is ever set up.
            if (isAgree) {
                Toast.makeText(App.getAppContext(), "相机权限成功", Toast.LENGTH_SHORT).show();
                initView();
                if (isCompareMode) {
                    ivCompare.setVisibility(View.VISIBLE);
                    ivCompare.setImageBitmap(CameraUtil.getAlphaPhoto(CameraUtil.bytesToBitmapNoRoration(photobytes), 90));
                } else {
                    ivCompare.setVisibility(View.GONE);
                }

            } else {
                Toast.makeText(App.getAppContext(), "相机权限未授予，请前往设置中心授权", Toast.LENGTH_SHORT).show();
                startActivity(new Intent(CameraActivity.this, MainActivity.class));
                finish();
            }
        }
    }


    //开始手机方向监听
    private final void startOrientationChangeListener() {
        // Sorts the reported angle into portrait (0 to 45, 135 to 225, and from 315 up) or
        // landscape (46 to 134 and 226 to 314) and records the result in TakePhotoResultUtil. For
        // example, 90 counts as landscape and 180 as portrait. A negative angle, which the
        // listener reports when the device lies flat, matches neither branch and leaves the last
        // setting in place.
        OrientationEventListener mOrEventListener = new OrientationEventListener(this) {
            @Override
            public void onOrientationChanged(int rotation) {

                if (((rotation >= 0) && (rotation <= 45)) || (rotation >= 315) || ((rotation >= 135) && (rotation <= 225))) {
                    TakePhotoResultUtil.getInstance().setOrientationLandSpace(false);
                    Log.i(TAG,"竖屏");
                } else if (((rotation > 45) && (rotation < 135)) || ((rotation > 225) && (rotation < 315))) {
                    TakePhotoResultUtil.getInstance().setOrientationLandSpace(true);
                    Log.i(TAG,"横屏");
                }
            }
        };
        mOrEventListener.enable();
    }

    //初始化组件
    private void initView() {
        rootView = findViewById(R.id.rl_ca);
        bottomView = findViewById(R.id.bottom_view);
        btnBackToPhoto = findViewById(R.id.ca_iv_back_photo);
        toolbarCamera = findViewById(R.id.toolbar_camera);
        // Back stays inert until initCamera finishes configuring the camera and makes it
        // clickable.
        btnBackToPhoto.setClickable(false);
        btnRuler = findViewById(R.id.ca_iv_ruler);
        btnActionBarTakePhoto = findViewById(R.id.ca_iv_takephoto);
        btnTakePhoto = findViewById(R.id.ca_iv_take_picture);
        ruler = findViewById(R.id.ca_ruler);
        ivCompare = findViewById(R.id.ca_photo_compare);
        ivCapture = findViewById(R.id.ca_photo_capture);

        //标尺相关
        if (SharedUtil.getBoolean("SHOW_RULER")) {
            ruler.setVisibility(View.VISIBLE);
        } else {
            ruler.setVisibility(View.GONE);
        }

        photoView = findViewById(R.id.ca_surface_photo);

        initSurface();
        initFocus();

        // Focus indicator added on top of the layout. CameraSurfaceView moves it to each tap point
        // by setting its margins, so its layout params must be RelativeLayout ones.
        ImageView mDraw = new ImageView(this);
        mDraw.setLayoutParams(new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mDraw.getLayoutParams();
        mDraw.setLayoutParams(lp);
        mDraw.setImageResource(R.drawable.focus);
        mDraw.setVisibility(View.INVISIBLE);

        rootView.addView(mDraw);

        photoView.setCameraActivity(this);
        photoView.setIVIndicator(mDraw);
        // The surface view doubles as the focus listener, so focus start and end only change how
        // the indicator looks.
        listener = photoView;

        btnBackToPhoto.setOnClickListener(this);
        btnRuler.setOnClickListener(this);
        btnActionBarTakePhoto.setOnClickListener(this);
        btnTakePhoto.setOnClickListener(this);
    }

    private void initSurface() {
        // Push buffers let the camera draw the preview straight onto the surface, and
        // keep-screen-on stops the display from sleeping while the preview runs.
        photoView.getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);//CAMERA拍照专用
        photoView.getHolder().setKeepScreenOn(true);
        photoView.getHolder().addCallback(new SurfaceCallback());

    }

    private void initFocus() {

    }


    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.ca_iv_back_photo:
                // Compare mode clears the compared photo and finishes. Normal mode clears pending
                // photos and returns to MainActivity.
                if (isCompareMode) {
                    PhotosManager.getInstance().clearCheckPhoto();
                    finish();
                } else {
                    goToPhotoFrag();
                }
                break;
            case R.id.ca_iv_ruler:
                // Hiding uses INVISIBLE, so the ruler keeps its place in the layout. The new state
                // is saved for the next launch and the next capture.
                if (ruler.getVisibility() == View.VISIBLE) {
                    ruler.setVisibility(View.INVISIBLE);
                    SharedUtil.putBoolean("SHOW_RULER", false);
                } else {
                    ruler.setVisibility(View.VISIBLE);
                    SharedUtil.putBoolean("SHOW_RULER", true);
                }
                break;
            case R.id.ca_iv_take_picture:
                // isTaking is set before takePicture, so a second tap before the picture callback
                // runs does not start another capture.
                if (!isTaking) {
                    isTaking = true;
                    mCamera.takePicture(null, null, new SkindiaryPictureCallBack());
                }
                break;
            // The picker button stays disabled until onActivityResult re-enables it, whatever the
            // result.
            case R.id.ca_iv_takephoto:
                //禁止重复点击跳转
                btnActionBarTakePhoto.setEnabled(false);


                // Request code PictureConfig.CHOOSE_REQUEST is the one onActivityResult switches
                // on. Between 1 and 9 images can be picked, and the previous selectList
                // is passed in as preselected.
                PictureSelector.create(this)
                        .openGallery(PictureMimeType.ofImage())
                        .maxSelectNum(9)
                        .minSelectNum(1)// 最小选择数量
                        .selectionMode(PictureConfig.MULTIPLE)
                        .previewImage(true)// 是否可预览图片
                        .previewVideo(false)// 是否可预览视频
                        .isCamera(false)
                        .enableCrop(false)// 是否裁剪
                        .glideOverride(160, 160)// 头像的话最好两个参数比例一样，不然会拉伸
                        .previewEggs(true)// 预览图片时 是否增强左右滑动图片体验(图片滑动一半即可看到上一张是否选中)
                        .withAspectRatio(1, 1)// 裁剪比例 如16:9 3:2 3:4 1:1 可自定义
                        .hideBottomControls(false)
                        .freeStyleCropEnabled(true)// 裁剪框是否可拖拽
                        .circleDimmedLayer(true)// 是否圆形裁剪
                        .showCropFrame(true)// 是否显示裁剪矩形边框 圆形裁剪时建议设为false
                        .showCropGrid(true)// 是否显示裁剪矩形网格 圆形裁剪时建议设为false
                        .openClickSound(false)// 是否开启点击声音
                        .selectionMedia(selectList)// 是否传入已选图片
                        .forResult(PictureConfig.CHOOSE_REQUEST);
                break;
        }
    }


    @Override
    public void onBackPressed() {
        // The system back key always leaves through goToPhotoFrag, in compare mode as well, unlike
        // the on-screen back button, which only finishes there.
        goToPhotoFrag();
    }

    private void goToPhotoFrag() {
        // Drops the photos held by TakePhotoResultUtil and the checked photo in PhotosManager,
        // then restarts MainActivity flagged with is_camera_back.
        TakePhotoResultUtil.getInstance().clearPhotos();
        Intent photoIntent = new Intent(mContext, MainActivity.class);
        photoIntent.putExtra("is_camera_back", true);
        startActivity(photoIntent);
        PhotosManager.getInstance().clearCheckPhoto();
        finish();
    }

    /**
     * Called by CameraSurfaceView for a one-finger touch at view coordinates x, y. The indicator
     * is shown first. Then the camera is switched to single auto focus, given the largest non-4:3
     * picture size and asked to focus. Only a successful pass cancels the focus, returns to
     * continuous picture focus (auto focus on one device model) and schedules the indicator to
     * hide.
     */
    public void startFocus(final float x, final float y) {
        Log.d(TAG, "开始聚焦");
        listener.onFocusBegin(x, y);
        parameters = mCamera.getParameters();
        parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
        List<Camera.Size> supportedPictureSizes =
                parameters.getSupportedPictureSizes();
        // When every supported size is 4:3 there is no result and the picture size stays as it is.
        Point size = findBestPreviewSizeValue(supportedPictureSizes);
        if (size != null)
            parameters.setPictureSize(size.x, size.y);
        mCamera.setParameters(parameters);
        mCamera.autoFocus(new Camera.AutoFocusCallback() {
            @Override
            public void onAutoFocus(boolean success, Camera camera) {
                if (success) {
                    //停止对焦
                    camera.cancelAutoFocus();
                    if (!Build.MODEL.equals("KORIDY H30")) {
                        parameters = camera.getParameters();
                        parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                        camera.setParameters(parameters);
                    } else {
                        parameters = camera.getParameters();
                        parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                        camera.setParameters(parameters);
                    }
                    listener.onFocusEnd();

                }
            }
        });
    }

    /**
     * Moves the zoom one step per call, clamped to 0..getMaxZoom(). A zoom-out at 0 or a zoom-in
     * at the maximum leaves the value unchanged but still reapplies the parameters. It needs
     * parameters to have been fetched earlier by initCamera, startFocus or a focus callback.
     */
    public void handleZoom(boolean isZoomIn) {
        if (parameters.isZoomSupported()) {
            int maxZoom = parameters.getMaxZoom();
            int zoom = parameters.getZoom();
            if (isZoomIn) {
                if (zoom < maxZoom) {
                    zoom++;
                }
            } else if (zoom > 0) {
                zoom--;
            }
            parameters.setZoom(zoom);
            mCamera.setParameters(parameters);
        } else {
            Log.i(TAG, "zoom not supported");
        }
    }


    /**
     * Ends the indicator for any autofocus pass reported to the activity itself, whether or not it
     * succeeded.
     */
    @Override
    public void onAutoFocus(boolean success, Camera camera) {
        listener.onFocusEnd();
    }

    /**
     * Ties the camera's lifetime to the preview surface.
     */
    private class SurfaceCallback implements SurfaceHolder.Callback {
        @Override
        public void surfaceCreated(SurfaceHolder surfaceHolder) {
            try {
                // The camera opened here is the one initCamera later configures. An IOException
                // from setPreviewDisplay is swallowed and skips startPreview.
                mCamera = Camera.open();
                mCamera.setPreviewDisplay(surfaceHolder);

                //预览方向旋转90度
                mCamera.setDisplayOrientation(90);
                //预览
                mCamera.startPreview();
            } catch (IOException e) {

            }
        }

        @Override
        public void surfaceChanged(SurfaceHolder surfaceHolder, int i, int i1, int i2) {
            // Setup runs only from a successful autofocus after the surface size changes.
            mCamera.autoFocus(new Camera.AutoFocusCallback() {
                @Override
                public void onAutoFocus(boolean success, Camera camera) {
                    if (success) {
                        initCamera();
                        camera.cancelAutoFocus();
                    }
                }
            });
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
            // The null check keeps this method and onDestroy from releasing the same camera twice.
            if (mCamera != null) {
                mCamera.release();
                mCamera = null;
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Re-enabled for every result, including a cancellation, which undoes the disable done
        // when the picker opened.
        btnActionBarTakePhoto.setEnabled(true);
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case PictureConfig.CHOOSE_REQUEST:
                    // 图片选择结果回调
                    selectList = PictureSelector.obtainMultipleResult(data);

                    // The progress dialog stays up until the import below ends, and both success
                    // and failure close it.
                    DialogUtil.show(this, "导入中...");
                    // The copying and database work run on a new thread, and the outcome is
                    // delivered on the main thread, where the dialog and toasts are touched.
                    Observable.just(selectList).map(new Function<List<LocalMedia>, Boolean>() {
                        @Override
                        public Boolean apply(List<LocalMedia> localMedia) throws Exception {

                            // Template record whose patient fields are refreshed from the database
                            // when it carries a patient id; updatePhotoInfo then copies them into
                            // each imported record.
                            PhotoBean photo = new PhotoBean();
                            try {
                                if (photo.getPatientId() != null && !photo.getPatientId().equals("")) {
                                    PatientBean patientBean = DB.getInstance(mContext)
                                            .queryPatientData(Integer.parseInt(photo.getPatientId()));

                                    if (patientBean != null) {
                                        if (patientBean.getId() == Integer.parseInt(photo.getPatientId())) {
                                            photo.setPatient(patientBean.getPatientName() == null ? "" : patientBean.getPatientName());
                                            // A patient id of 0 is stored as an empty string.
                                            photo.setPatientId(patientBean.getId() == 0 ? "" : "" + patientBean.getId());
                                        }
                                    }
                                }
                            } catch (IOException e) {
                                e.printStackTrace();
                            }

                            // Each picked image is copied to a new file under the patient photo
                            // folder, named from the formatted current time plus a random int,
                            // then saved as a record and followed by a media-update broadcast for
                            // the new file.
                            for (LocalMedia media : localMedia) {
                                Date d = new Date();
                                DB db = App.getDb();
                                final String name = Constant.SIMPLE_DATE_FORMATER.format(d) + CameraUtil.random.nextInt();
                                String date = new SimpleDateFormat("yyyy-MM-dd").format(d);
                                final String path = CameraUtil.generatePath(CameraUtil.checkPatientPhotoPathExist(), name);
                                CameraUtil.copyPhoto(media.getPath(), path);


                                PhotoBean p = new PhotoBean();
                                CameraUtil.updatePhotoInfo(photo, name, path, date, p);
                                db.saveRecord(p);
                                CameraUtil.sendUpdatePhotoMediaBroadCast(new File(path));
                            }


                            // Any exception thrown above ends the stream in onError instead, and
                            // its message is shown in a toast.
                            return true;
                        }
                    }).subscribeOn(Schedulers.newThread())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(new Observer<Boolean>() {
                                @Override
                                public void onSubscribe(Disposable d) {

                                }

                                @Override
                                public void onNext(Boolean aBoolean) {

                                }

                                @Override
                                public void onError(Throwable e) {
                                    DialogUtil.close();
                                    Toast.makeText(App.getAppContext(), "导入失败" + e.getMessage(), Toast.LENGTH_SHORT).show();
                                }

                                @Override
                                public void onComplete() {
                                    DialogUtil.close();
                                    Toast.makeText(App.getAppContext(), "导入成功", Toast.LENGTH_SHORT).show();
                                }
                            });
                    break;
            }
        }

    }


    //自动对焦
    private void doAutoFocus() {
        // Runs the same focus sequence as startFocus without the indicator, except that a
        // successful pass immediately takes a picture and makes the shutter unclickable.
        parameters = mCamera.getParameters();
        List<Camera.Size> supportedPictureSizes =
                parameters.getSupportedPictureSizes();
        Log.d(TAG, "--------------->supportedPictureSizes:" + supportedPictureSizes.toString());
        Point size = findBestPreviewSizeValue(supportedPictureSizes);
        if (size != null)
            parameters.setPictureSize(size.x, size.y);
        parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
        mCamera.setParameters(parameters);
        mCamera.autoFocus(new Camera.AutoFocusCallback() {
            @Override
            public void onAutoFocus(boolean success, Camera camera) {
                if (success) {
                    //停止对焦
                    camera.cancelAutoFocus();
                    if (!Build.MODEL.equals("KORIDY H30")) {
                        parameters = camera.getParameters();
                        parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                        camera.setParameters(parameters);
                    } else {
                        parameters = camera.getParameters();
                        parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                        camera.setParameters(parameters);
                    }
                    mCamera.takePicture(null, null, new SkindiaryPictureCallBack());
                    btnTakePhoto.setClickable(false);
                }
            }
        });
    }


    /**
     * 获取屏幕尺寸 [0]为宽，[1]为高
     */
    public int[] getScreenSize() {
        // Read from the current display metrics, so width and height swap when the orientation
        // changes.
        return new int[]{this.getResources().getDisplayMetrics().widthPixels,
                this.getResources().getDisplayMetrics().heightPixels};
    }

    /**
     * Final setup after a successful focus: continuous picture focus (auto on one device model),
     * the largest non-4:3 picture size, JPEG output, flash off and a display rotation that matches
     * the screen. All of these are applied in one setParameters call. Opens a camera first if none
     * is held.
     */
    private void initCamera() {

        if (mCamera == null) {
            mCamera = Camera.open();
        }
        parameters = mCamera.getParameters();

        List<Camera.Size> supportedPictureSizes =
                parameters.getSupportedPictureSizes();


        // Any focus still running is cancelled before the focus mode changes.
        mCamera.cancelAutoFocus();
        if (!Build.MODEL.equals("KORIDY H30")) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
        } else {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
        }

        Point size = findBestPreviewSizeValue(supportedPictureSizes);
        //设置照片大小
        if (size != null)
            parameters.setPictureSize(size.x, size.y);
        parameters.setPictureFormat(ImageFormat.JPEG);
        parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
        setDispaly(parameters, mCamera);


        mCamera.setParameters(parameters);
        mCamera.cancelAutoFocus();
        // Only from here does the back button act.
        btnBackToPhoto.setClickable(true);
    }

    /**
     * Portrait and undefined orientations rotate the preview by 90 degrees; only landscape leaves
     * it at 0.
     */
    private void setDispaly(Camera.Parameters parameters, Camera camera) {
        if (mContext.getResources().getConfiguration().orientation
                != Configuration.ORIENTATION_LANDSCAPE) {
            camera.setDisplayOrientation(90);
        } else {
            camera.setDisplayOrientation(0);
        }
    }

    /**
     * Picks the size with the largest width squared plus height squared, skipping any whose
     * height-to-width ratio is exactly 0.75. Because the test is >=, a later size with an equal
     * score wins. For 4000x3000, 1920x1080 and 1280x720, the first is 4:3 and skipped, and
     * 1920x1080 (score 4852800) beats 1280x720 (2156800). An empty list, or one holding only 4:3
     * sizes, returns null.
     */
    protected static Point findBestPreviewSizeValue(List<Camera.Size> sizeList) {

        int bestX = 0;
        int bestY = 0;
        int size = 0;
        for (Camera.Size nowSize : sizeList) {
            int newX = nowSize.width;
            int newY = nowSize.height;

            int newSize = Math.abs(newX * newX) + Math.abs(newY * newY);
            // Exact float equality means a size counts as 4:3 only when height divided by width is
            // exactly 0.75, as 3000/4000 is.
            float ratio = (float) (newY * 1.0 / newX);
            if (newSize >= size && ratio != 0.75f) {  //排除4:3比例
                bestX = newX;
                bestY = newY;
                size = newSize;
            }
        }
        if (bestX > 0 && bestY > 0) {
            return new Point(bestX, bestY);
        }
        return null;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // No actions are handled here; touches on the preview reach the camera through
        // CameraSurfaceView.
        switch (event.getAction()) {

        }
        return super.onTouchEvent(event);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The camera is released here too in case the surface was not destroyed first.
        if (mCamera != null) {
            mCamera.release();
            mCamera = null;
        }
        finish();
    }


    /**
     * 照片回调
     */
    class SkindiaryPictureCallBack implements Camera.PictureCallback {


        public SkindiaryPictureCallBack() {

        }


        /**
         * Runs once per capture with the JPEG bytes. With the ruler shown, the ruler's position
         * and size on screen are turned into fractions of the views, and the watermark image is
         * drawn onto the photo at those fractions. Otherwise the bytes pass through bytesToBitmap
         * and bitmapTobytes before saving. A successful save opens the result screen and unlocks
         * the buttons.
         */
        @Override
        public void onPictureTaken(byte[] bytes, Camera camera) {

            isTaking = true;
            boolean saved = false;
            Bitmap wm = ImageUtils
                    .decodeBitmapFromStream(R.drawable.takepicture_ruler_watermark, mContext);

            if (SharedUtil.getBoolean("SHOW_RULER")) {
                Bitmap result = CameraUtil.bytesToBitmap(bytes);

                // For example, a ruler at x = 270 in a 1080-pixel-wide bottom view gives xr =
                // 0.25, and a 540-pixel-wide ruler there gives wr = 0.5. yr measures the ruler's
                // offset, minus the toolbar height, against the preview height.
                float xr = ruler.getX() / bottomView.getWidth();
                double yr = (bottomView.getY() + ruler.getY() - toolbarCamera.getHeight()) / (double) photoView.getHeight();

                int bw = bottomView.getWidth();
                int rw = ruler.getWidth();
                float wr = (float) rw / bw;
                float hr = (float) ruler.getHeight() / photoView.getHeight();

                Log.d("tag", "--------------------->xr:" + xr + " yr:" + yr + " wr:" + wr + " hr:" + hr + " rw:" + rw + " bw:" + bw);

                Bitmap bitmap = ImageUtils.addImageWatermarkWithScale(result, wm, xr, yr, wr, hr, 100, false);
                byte[] wmBytes = ImageUtils.bitmap2Bytes(bitmap, Bitmap.CompressFormat.JPEG);

                saved = TakePhotoResultUtil.getInstance().savePhotoBytes(wmBytes);

            } else {
                saved = TakePhotoResultUtil.getInstance().savePhotoBytes(CameraUtil.bitmapTobytes(CameraUtil.bytesToBitmap(bytes)));

            }

            // isTaking is cleared only when the save succeeds; otherwise later shutter taps stay
            // ignored.
            if (saved) {
                Intent i = new Intent(mContext, ShowTakePhotoResultActivity.class);

                startActivity(i);
                btnTakePhoto.setEnabled(true);
                btnActionBarTakePhoto.setEnabled(true);

                isTaking = false;
            }
        }
    }


}

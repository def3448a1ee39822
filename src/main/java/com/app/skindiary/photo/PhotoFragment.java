/*
 * Shows the diary's photos in a grid with sticky headers, loaded from the local database and
 * merged with the server's cloud backup list, and lets the user filter, select, back up, delete
 * (cloud only, or cloud and local) and save photos to the gallery. Local loading runs loadPhotos,
 * then refreshPhotosUI, then filterData. Network work goes through request codes: doInBackground
 * runs them, and onSuccess or onFailure handles the result. Backup and deletion go through the
 * shared selection list one photo at a time, and each step's callback starts the next one until
 * its index reaches the list size, where the counters are reset. On a first login with an empty
 * grid, the local folder is cleared, the cloud records are pulled and their files are downloaded
 * in savePics.
 */
package com.app.skindiary.photo;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.app.skindiary.App;
import com.app.skindiary.MainActivity;
import com.app.skindiary.R;
import com.app.skindiary.asynctask.SaveDownLoadPhotoAsyncTask;
import com.app.skindiary.asynctask.UpdateCloudPhotosAsyncTask;
import com.app.skindiary.asynctask.listener.OnUpdataCloudPhotoListener;
import com.app.skindiary.base.BaseFragment;
import com.app.skindiary.bean.PhotoBean;
import com.app.skindiary.bean.Record;
import com.app.skindiary.db.DB;
import com.app.skindiary.login.OnDataListener;
import com.app.skindiary.manager.PhotosManager;
import com.app.skindiary.net.HttpException;
import com.app.skindiary.net.response.AddPhotoResponse;
import com.app.skindiary.net.response.DeletePhotoResponse;
import com.app.skindiary.net.response.GetPhotosResponse;
import com.app.skindiary.photo.aliyunos.MyOSSManager;
import com.app.skindiary.photo.aliyunos.OnOSSUploadListener;
import com.app.skindiary.photo.aliyunos.PhoneGalleryHeadersAdapter;
import com.app.skindiary.utils.CameraUtil;
import com.app.skindiary.utils.Constant;
import com.app.skindiary.utils.DialogUtil;
import com.app.skindiary.utils.LoginUtil;
import com.app.skindiary.utils.MD5;
import com.app.skindiary.utils.SharedUtil;
import com.app.skindiary.utils.SortUtil;
import com.app.skindiary.widget.popup.SkiaryDeletePopupWindow;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.liulishuo.filedownloader.BaseDownloadTask;
import com.liulishuo.filedownloader.FileDownloadListener;
import com.liulishuo.filedownloader.FileDownloader;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersGridView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Gets grid and popup clicks, the host activity's backup, delete and save menu calls, storage
 * delete and upload results, and network results through its interfaces. All progress of the
 * one-photo-at-a-time chains lives in this object's fields.
 */
public class PhotoFragment extends BaseFragment implements View.OnClickListener, OnPhotoDeleteListener,OnOSSUploadListener, OnDataListener {
    /**
     * Set in onAttach and used to register this fragment as the photo menu listener and to show or
     * hide the activity's delete menu bar.
     */
    private MainActivity activity;
    private View mContentView;
    private Context mContext;
    private StickyGridHeadersGridView gvImage;
    private PhoneGalleryHeadersAdapter adapter;
    private TextView tv_no_picture;
    private LinearLayout mEmptyPatientPictureView;
    private TextView photo_select_menu, photo_filter_menu;
    /**
     * Filter criteria copied from the tag selection screen. A new PhotoBean has all criteria
     * unset, which isFilterOk treats as matching every photo.
     */
    private PhotoBean filter;
    /**
     * Every photo read from the database, sorted by refreshPhotosUI. The adapter starts on this
     * list, but later gets copies or the filtered list.
     */
    private ArrayList<PhotoBean> fileInfo;
    private SkiaryDeletePopupWindow deletePopupWindow;
    private SwipeRefreshLayout mRefreshLayout;
    /**
     * Reused list of the photos that pass the filter; it is handed to the adapter as its data.
     */
    private List<PhotoBean> filterPhotos;
    /**
     * Used both as the request code that starts the filter screen and as the result code that
     * onActivityResult checks for.
     */
    public static final int REQUEST_TAG_FILTER = 11;
    private static final int REQUEST_GET_PHOTOS = 12;
    private static final int REQUEST_DELETE_PHOTO_BACKUP = 13;
    private static final int REQUEST_EDIT_PHOTO = 14;
    private static final int REQUEST_ADD_PHOTO = 15;
    private static final int REQUEST_DELETE_PHOTO_ALL = 16;
    private List<GetPhotosResponse.DataBean.PhotosBean> ps;
    private boolean isAdd;
    /**
     * Photos already handed to savePics after a cloud fetch. A later fetch skips them, so
     * overlapping refreshes don't queue the same download twice; entries are only ever added.
     */
    private List<PhotoBean> mCurDownloadPhotos;
    /**
     * Progress of a save-to-gallery batch: it counts photos that were downloaded or needed no
     * download, and it is compared with the selection size to decide when the batch is done.
     */
    private int curDownloadPhotoCount = 0;

    /**
     * Builds the fragment with an empty arguments bundle; no values are passed in.
     */
    public static PhotoFragment newInstance() {
        Bundle args = new Bundle();
        PhotoFragment fragment = new PhotoFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        // The cast requires the host to be MainActivity; any other host throws ClassCastException
        // here.
        this.activity = ((MainActivity) activity);
        super.onAttach(activity);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // initView runs before the view is returned, so every view field and listener is set up by
        // the time the fragment is shown.
        mContentView = inflater.inflate(R.layout.frag_photo, container, false);
        initView();

        return mContentView;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // onAttach runs before onCreate, so activity is already set when the delete listener is
        // registered. From then on the activity's backup, delete and save menu items call back
        // into this fragment.
        mContext = getActivity();
        activity.setOnPhotoDeleteListener(this);
    }

    private void initView() {
        mEmptyPatientPictureView = mContentView.findViewById(R.id.no_picture_resource);
        tv_no_picture = mContentView.findViewById(R.id.tv_no_picture);

        gvImage = mContentView.findViewById(R.id.gv_image);

        photo_select_menu = mContentView.findViewById(R.id.photo_select_menu);
        photo_filter_menu = mContentView.findViewById(R.id.photo_filter_menu);
        // Starts with no criteria, so the first filterData call keeps every photo.
        filter = new PhotoBean();

        fileInfo = new ArrayList<>();
        // The adapter is built over fileInfo itself. The select mode, the checked photos and the
        // list the grid shows all come from the adapter.
        adapter = new PhoneGalleryHeadersAdapter(mContext, fileInfo);
        gvImage.setAdapter(adapter);
        gvImage.setOnItemClickListener(gvOnItemClickListener);

        photo_select_menu.setOnClickListener(this);
        photo_filter_menu.setOnClickListener(this);

        // The popup's two buttons, delete everywhere and delete backup only, arrive in onClick.
        deletePopupWindow = new SkiaryDeletePopupWindow(mContext);
        deletePopupWindow.setOnClickLisener(this);

        mRefreshLayout = mContentView.findViewById(R.id.layout_refresh);
        mRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The cloud backup is pulled in full only when the grid is empty, the user is
                // logged in and LoginUtil reports a first login for the stored account. Otherwise
                // the refresh reloads from the database and syncs.
                if (fileInfo.size() == 0 && SharedUtil.getBoolean("isLogin") && !LoginUtil.isNotFirstLogin(SharedUtil.getString("user_account"))) {
                    // Removes the local photo folder so that the cloud copies downloaded after the
                    // fetch start from an empty folder.
                    CameraUtil.deleteDir(CameraUtil.getCurrentFolderPath());
                    CameraUtil.getCurrentFolderPath();

                    // The progress dialog stays open until showLoadResult closes it after the
                    // request finishes.
                    DialogUtil.show(mContext, "正在获取云备份信息...");
                    checkNetWork();
                    request(REQUEST_GET_PHOTOS);
                } else {
                    // Reloads from the database and then asks the server for its list. The 600 ms
                    // delay only hides the spinner; a successful fetch also stops it in onSuccess.
                    loadPhotos(true);

                    mRefreshLayout.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mRefreshLayout.setRefreshing(false);
                        }
                    }, 600);
                }

            }
        });
    }

    /**
     * Replaces fileInfo with the database rows and redraws. With autoAysnc set, it also fetches
     * the cloud list. Callers in the result handlers pass false, because onSuccess calls this
     * method again, and passing true there would start another fetch on each result.
     */
    private void loadPhotos(boolean autoAysnc) {
        try {
            fileInfo.clear();
            fileInfo.addAll(DB.getInstance(getActivity()).getData());
            refreshPhotosUI();

            if (autoAysnc) {
                checkNetWork();
                request(REQUEST_GET_PHOTOS);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void refreshPhotosUI() {
        // The empty view shows when the loaded list is empty, and the adapter is emptied too.
        if (fileInfo.size() == 0) {
            tv_no_picture.setText(mContext.getResources().getString(R.string.no_picture_in_folder));
            mEmptyPatientPictureView.setVisibility(View.VISIBLE);//fileInfo为空时走
            adapter.clear();
        } else {
            mEmptyPatientPictureView.setVisibility(View.GONE);
            // Sorting happens before the list is published to PhotosManager, so other screens get
            // the same order as the grid.
            SortUtil.sortPhotos(fileInfo);
            PhotosManager.getInstance().setData(fileInfo);

            // An empty adapter gets all photos; otherwise, outside select mode, the current filter
            // is applied again to the reloaded photos, so a filtered view survives reloads. In
            // select mode the grid's list and its ticks stay as they are. A copy is passed because
            // loadPhotos clears and refills fileInfo.
            if (adapter != null && adapter.getPhotos() != null && adapter.getPhotos().size() == 0) {
                List<PhotoBean> ns = new ArrayList<>();
                ns.addAll(fileInfo);
                adapter.setData(ns);
            } else if (!adapter.isCheckMode()) {
                filterData();
            }
        }

        // Runs in both branches, so an emptied adapter also clears the grid on screen.
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onResume() {
        super.onResume();

        // On Android 6 and later the storage permission is asked for at runtime, and loading
        // continues in grantPermission. Earlier versions grant it at install, so loading starts
        // here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            getPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        } else {
            // Same rule as the pull-to-refresh handler: a first login with an empty grid wipes the
            // folder and pulls the whole cloud backup, otherwise the local rows are loaded and
            // synced.
            if (fileInfo.size() == 0 && SharedUtil.getBoolean("isLogin") && !LoginUtil.isNotFirstLogin(SharedUtil.getString("user_account"))) {
                DialogUtil.show(mContext, "正在获取云备份信息...");
                CameraUtil.deleteDir(CameraUtil.getCurrentFolderPath());
                CameraUtil.getCurrentFolderPath();

                checkNetWork();
                request(REQUEST_GET_PHOTOS);
            } else {
                loadPhotos(true);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * 对当前资源图片进行过滤
     */
    private void filterData() {
        // The list object is kept and cleared between calls instead of being reallocated.
        if (filterPhotos == null) {
            filterPhotos = new ArrayList<>();
        } else {
            filterPhotos.clear();
        }

        // Keeps each photo for which isFilterOk holds; the criteria are joined by OR, see
        // isFilterOk.
        for (int i = 0; i < fileInfo.size(); i++) {
            if (isFilterOk(fileInfo.get(i))) {
                filterPhotos.add(fileInfo.get(i));
            }
        }

        // No match shows the empty view with the "no matching resource" text, which is different
        // from the empty-folder text that refreshPhotosUI uses.
        if (filterPhotos.size() == 0) {
            tv_no_picture.setText(mContext.getResources().getString(R.string.no_picture_resource));
            mEmptyPatientPictureView.setVisibility(View.VISIBLE);
        } else {
            mEmptyPatientPictureView.setVisibility(View.GONE);
            adapter.clear();
            // Matches are sorted the same way as fileInfo before they replace the adapter's data.
            SortUtil.sortPhotos(filterPhotos);
            adapter.setData(filterPhotos);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * 过滤条件是否符合
     *
     * @return true,用户添加的标签,是图片model对应的某一个标签;或者用户添加的图片模式,是图片其中一种图片模式.
     */
    private boolean isFilterOk(PhotoBean photoBean) {
        // Without a filter object, every photo passes.
        if (filter == null){
            return true;
        } else {
            // All four criteria null, or all four empty, means no filter is active and every photo
            // passes.
            if ((filter.getPhotoMode() == null && filter.getTagString() == null && filter.getSickPart() == null && filter.getPhotoStatus() == null)||(filter.getPhotoMode().equals("") && filter.getTagString().equals("") && filter.getSickPart().equals("") && filter.getPhotoStatus().equals(""))) {
                return true;
            } else {
                // A photo passes when any one non-empty criterion equals the photo's value.
                // Example: with only the tag set to "acne", a photo tagged "acne" passes whatever
                // its mode is, and a photo tagged "rash" fails.
                return (photoBean.getTagString() != null && !filter.getTagString().equals("") && photoBean.getTagString().equals(filter
                        .getTagString())) || (photoBean.getPhotoMode() != null && !filter.getPhotoMode().equals("") && photoBean.getPhotoMode().equals(filter.getPhotoMode())) || (photoBean.getSickPart() != null && !filter.getSickPart().equals("") && photoBean.getSickPart().equals(filter
                        .getSickPart())) || (photoBean.getPhotoStatus() != null && !filter.getPhotoStatus().equals("") && photoBean.getPhotoStatus().equals(filter
                        .getPhotoStatus()));
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The switch is on resultCode: the tag screen answers with REQUEST_TAG_FILTER as its
        // result and puts the chosen criteria in the "photo" extra.
        switch (resultCode) {
            case REQUEST_TAG_FILTER:
                PhotoBean p = data.getParcelableExtra("photo");
                filter.setBackupNote(p.getBackupNote());
                filter.setPatient(p.getPatient());
                filter.setPhotoMode(p.getPhotoModeString());
                filter.setPhotoStatus(p.getPhotoStatus());
                filter.setSickPart(p.getSickPart());
                filter.setTag(p.getTagString());

                // Applies the new criteria at once. Later reloads apply them again through
                // refreshPhotosUI.
                filterData();
                break;
        }
    }

    /**
     * 切换图片删除模式
     */
    private void switchPhotoMode() {
        // The mode changes only when there are photos or when check mode is being left, so an
        // empty grid can't enter select mode.
        if (fileInfo.size() > 0 || adapter.isCheckMode()) {
            // An empty adapter first gets a copy of all photos, so select mode always has
            // something to pick from.
            if (adapter.getPhotos() == null || adapter.getPhotos().size() == 0) {
                List<PhotoBean> ns = new ArrayList<>();
                ns.addAll(fileInfo);
                adapter.setData(ns);

            }

            // The menu text and the host's delete bar follow the mode: "select" with the bar
            // hidden, "cancel" with the bar shown.
            if (adapter.isCheckMode()) {
                adapter.setIsCheckMode(false);
                photo_select_menu.setText(getResources().getString(R.string.select));
                if (activity != null) {
                    activity.hidePhotoDeleteMenuBar();
                }
            } else {
                adapter.setIsCheckMode(true);
                photo_select_menu.setText(getResources().getString(R.string.cancel));
                if (activity != null) {
                    activity.showPhotoDeleteMenuBar();
                }
            }
        }
    }

    int currentDeletePos = 0;
    /**
     * Index into checkPhotoList of the photo the delete chain is working on. doInBackground
     * advances it, which is why the success handlers read index minus one.
     */
    int executeDeletePos = 0;
    /**
     * Number of photos in the current backup or delete batch that finished without error. The
     * batch counts as a success only when this equals the selection size.
     */
    int successCount = 0;
    /**
     * Index into checkPhotoList of the photo the backup chain is working on; doInBackground
     * advances it when the server record is added.
     */
    int executeAddPos = 0;
    /**
     * The selection captured from the adapter when a backup or delete starts. The chains walk it
     * by index, so it must not change while they run.
     */
    List<PhotoBean> checkPhotoList;
    /**
     * Set by the popup button that was pressed. It tells the storage delete callback and onSuccess
     * whether local files are removed too.
     */
    boolean isDeleteAll = false;
    boolean isExecuting = false;
    /**
     * 重置删除模式
     */
    private void resetPhotoMode() {
        // Counters go back to zero so the next batch starts at the first selected photo.
        executeDeletePos = 0;
        successCount = 0;
        executeAddPos = 0;

        // Rebuilding from a copy of fileInfo shows every photo and drops the selection; the next
        // reload applies the filter again.
        List<PhotoBean> ns = new ArrayList<>();
        // A copy is passed so that later clears of fileInfo in loadPhotos don't empty the grid's
        // list.
        ns.addAll(fileInfo);
        adapter.setData(ns);

        // Select mode is left only if it was on, so calling this from a finished chain doesn't
        // flip the mode back on.
        if (adapter.isCheckMode()) {
            adapter.setIsCheckMode(false);
            photo_select_menu.setText(getResources().getString(R.string.select));
            if (activity != null) {
                activity.hidePhotoDeleteMenuBar();
            }
        }
    }

    private AdapterView.OnItemClickListener gvOnItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
            // In select mode a tap toggles the photo's check mark; otherwise it opens the detail
            // screen at that position.
            if (adapter.isCheckMode()) {
                adapter.setIsCheckImage(i);
            } else {
                turnToPhotoDetailActivity(i);
            }
        }
    };


    private void turnToPhotoDetailActivity(int pos) {
        Intent i = new Intent(mContext, PhotoDetailActivity.class);
        Bundle bundle = new Bundle();
        // The adapter's current list, which may be filtered, is sent so that the tapped position
        // indexes the same photo in the detail screen.
        bundle.putParcelableArrayList("photo_list", new ArrayList<Parcelable>(adapter.getPhotos()));
        i.putExtra("bundle", bundle);

        i.putExtra("position", pos);

        startActivity(i);
    }

    @Override
    protected void grantPermission(Boolean b, String permission) {
        // Permission granted: the same first-login or reload choice as in onResume. This path does
        // not wipe the local folder first.
        if (b) {
            if (fileInfo.size()  == 0 && SharedUtil.getBoolean("isLogin") && !LoginUtil.isNotFirstLogin(SharedUtil.getString("user_account"))) {
                DialogUtil.show(mContext, "正在获取云备份信息...");

                checkNetWork();
                request(REQUEST_GET_PHOTOS);
            } else {
                loadPhotos(true);
            }
        } else {
            // Without the permission nothing is loaded and the user is told to grant it in the
            // system settings.
            Toast.makeText(mContext, "读写照片权限未授予，请前往设置中心授予", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // Delete from cloud and device. isDeleteAll is set before the chain starts, because
            // the storage delete callback and onSuccess read it to pick the request and to remove
            // local files.
            case R.id.poup_del_all:
                checkNetWork();
                isDeleteAll = true;
                checkPhotoList = adapter.getCheckPhotoList();
                // An empty selection only shows a toast, and the popup stays open.
                if (checkPhotoList.size() <= 0) {
                    Toast.makeText(mContext, "未选择照片", Toast.LENGTH_SHORT).show();
                } else {
                    deletePopupWindow.dismiss();

                    DialogUtil.show(mContext, "删除中..");
                    deleteAll();
                }
                break;
            // Delete the backup only. The chain starts only when every selected photo is backed
            // up; hasUnBakUpedPhoto shows its own toast otherwise.
            case R.id.poup_del_backup:
                checkNetWork();
                isDeleteAll = false;
                checkPhotoList = adapter.getCheckPhotoList();
                if (checkPhotoList.size() <= 0) {
                    Toast.makeText(mContext, "未选择照片", Toast.LENGTH_SHORT).show();
                } else {
                    if (!hasUnBakUpedPhoto(checkPhotoList)) {
                        DialogUtil.show(mContext, "删除中..");
                        deletePopupWindow.dismiss();
                        // Starts at executeDeletePos, which resetPhotoMode leaves at zero. Each
                        // result handler then starts the next photo.
                        delete(Arrays.asList(checkPhotoList.get(executeDeletePos)));
                    }
                }
                break;
            case R.id.photo_select_menu:
                switchPhotoMode();
                break;
            case R.id.photo_filter_menu:
                // The filter screen opens only when there are photos to filter.
                if (fileInfo.size() > 0) {
                    Intent filterIntent = new Intent(mContext, SelectTagActivity.class);
                    filterIntent.putExtra("get_filter_mode", Constant.MODE_GET_FILTER);
                    startActivityForResult(filterIntent, REQUEST_TAG_FILTER);
                }
                break;
        }

    }

    @Override
    public void onBackUpMenuClick() {
        // Backup needs a login. The check runs on the UI thread, and uploading starts only when
        // the selection has no photo that is already backed up.
        if(LoginUtil.checkIsLogined(mContext)) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    checkNetWork();
                    checkPhotoList = adapter.getCheckPhotoList();
                    // hasBakUpedPhoto reads the field checkPhotoList, so the selection must be
                    // captured on the line above first.
                    if (checkPhotoList.size() > 0 && !hasBakUpedPhoto()) {
                        DialogUtil.show(mContext,"正在上传");
                        upload();
                    }
                }
            });
        }
    }

    @Override
    public void onDeleteMenuClick() {
        // The delete popup is shown only to logged-in users; the chosen action comes back through
        // onClick.
        checkNetWork();
        if(LoginUtil.checkIsLogined(mContext)) {
            deletePopupWindow.show(getActivity());
        }
    }

    @Override
    public void onSaveMenuClick() {
        // The dialog opens only for a non-empty selection; showSaveSuccess or a failed download
        // closes it.
        if (adapter.getCheckPhotoList().size() > 0) {
            DialogUtil.show(mContext, "正在下载");
        }

        for (PhotoBean photo : adapter.getCheckPhotoList()) {
            // The download target is the current folder plus the MD5 of the photo URL with ".jpg"
            // appended, so the same URL always maps to the same file.
            String filePath = CameraUtil.getCurrentFolderPath() + "/" + MD5.getMD5(photo.getPhotoUrl()) + ".jpg";

            // Only photos with neither a local file nor a thumbnail are downloaded, and only when
            // the target file is not already there. Every other photo counts as done at once.
            if (TextUtils.isEmpty(photo.getFilePath()) && TextUtils.isEmpty(photo.getThumbPath())) {//不存在源文件，缩略图,判断本地是否已有下载文件，以免重复下载
                if (!new File(filePath).exists()) {
                    FileDownloader.getImpl().create(photo.getPhotoUrl())
                            .setPath(filePath)
                            .setListener(queueTarget)
                            .asInQueueTask()
                            .enqueue();
                    // Starts the queued tasks bound to queueTarget; each finished file comes back
                    // in queueTarget.completed, which advances the same counter.
                    FileDownloader.getImpl().start(queueTarget, false);
                } else {
                    curDownloadPhotoCount++;
                }
            } else {
                curDownloadPhotoCount++;
            }

            // Handles batches that need no download. Example: three selected photos that all have
            // local files bring the count to 3 on the third pass, and the batch ends with the
            // first photo's file path.
            if(curDownloadPhotoCount == adapter.getCheckPhotoList().size()) {
                showSaveSuccess(new File(adapter.getCheckPhotoList().get(0).getFilePath()));
            }
        }
    }

    /**
     * Ends a save batch: the counter is reset, the dialog closed, and one file is sent to the
     * media scanner so it shows up in the gallery.
     */
    private void showSaveSuccess (File file) {
        curDownloadPhotoCount = 0;

        DialogUtil.close();
        Toast.makeText(mContext, "保存成功", Toast.LENGTH_SHORT).show();

        // 最后通知图库更新
        Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        Uri uri = Uri.fromFile(file);
        intent.setData(uri);
        getActivity().sendBroadcast(intent);

        // Select mode was on while photos were selected, so this toggle turns it off and hides the
        // delete bar.
        switchPhotoMode();
    }

    /**
     * Finds the selected photo with the same thumbnail path and writes the new values to the
     * adapter item and the database row. It stops at the first match. The local list is taken
     * fresh from the adapter and hides the field of the same name.
     */
    private void updatePhotoList(PhotoBean uploadResult) {
        List<PhotoBean> checkPhotoList = adapter.getCheckPhotoList();
        for (int i = 0; i < checkPhotoList.size(); i++) {
            // Thumbnail path is the key for matching, so a selected photo with a null thumbnail
            // path throws here.
            if (checkPhotoList.get(i).getThumbPath().equals(uploadResult.getThumbPath())) {
                try {
                    adapter.updatePhotoByPath(uploadResult);

                    DB.getInstance(mContext).updateRecord(uploadResult);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                break;
            }
        }
    }

    /**
     * True, with a toast, as soon as one captured photo has its backup flag set to "true". Flags
     * are plain strings: "true" marks a backed-up photo, and null or "" marks one that isn't.
     */
    private boolean hasBakUpedPhoto() {
        boolean isExist = false;

        for (PhotoBean p : checkPhotoList) {
            if (p.getIsBackUp() != null && p.getIsBackUp().equals("true")) {
                Toast.makeText(mContext, "备份列表中包含已备份图片", Toast.LENGTH_SHORT).show();
                isExist = true;
                break;
            }
        }
        return isExist;
    }

    /**
     * True, with a toast, as soon as one photo in the given list has a null or empty backup flag;
     * deleting the backup only needs every photo to be backed up.
     */
    private boolean hasUnBakUpedPhoto(List<PhotoBean> checkPhotoList) {
        boolean isExist = false;

        for (PhotoBean p : checkPhotoList) {
            if (p.getIsBackUp() == null || p.getIsBackUp().equals("")) {
                Toast.makeText(mContext, "删除备份列表中包含未备份图片", Toast.LENGTH_SHORT).show();
                isExist = true;
                break;
            }
        }
        return isExist;
    }

    /**
     * Backs up the photo at executeAddPos. A photo that already has a URL skips the storage upload
     * and only gets its server record added. Otherwise the file is uploaded first, and onUpload
     * goes on from there.
     */
    private void upload() {
        if (!TextUtils.isEmpty(checkPhotoList.get(executeAddPos).getPhotoUrl())) {
            // Shows progress as successes over failures so far. Example: executeAddPos 3 with
            // successCount 2 reads "uploaded 2 / failed 1".
            DialogUtil.setLoadingText("已上传" + successCount + "/失败" + (executeAddPos - successCount));
            request(REQUEST_ADD_PHOTO);
        } else {
            MyOSSManager.getInstance()
                    .init(App.getAppContext(), "oss-cn-hangzhou.aliyuncs.com", "YOUR_OSS_ACCESS_KEY_ID", "YOUR_OSS_ACCESS_KEY_SECRET")
                    .upload(Arrays.asList(checkPhotoList.get(executeAddPos)), this);
        }
    }

    /**
     * 删除备份的和本地的
     */
    private void deleteAll() {
        // An empty backup flag means the photo exists only on the device, so its thumbnail, file
        // and URL entry are removed locally and counted as done without any network call.
        if (checkPhotoList.get(executeDeletePos).getIsBackUp().equals("")) {
            CameraUtil.deletePhoto(checkPhotoList.get(executeDeletePos).getThumbPath(),
                    checkPhotoList.get(executeDeletePos).getFilePath(),
                    checkPhotoList.get(executeDeletePos).getPhotoUrl());
            successCount++;
            executeDeletePos++;
            // After the last photo the grid is reset and reloaded from the database without a
            // cloud fetch. Otherwise the method recurses for the next photo, once for each photo
            // in a run of device-only photos.
            if (executeDeletePos == checkPhotoList.size()) {
                resetPhotoMode();
                loadPhotos(false);
                DialogUtil.close();
                executeDeletePos = 0;
                successCount = 0;
            } else {
                deleteAll();
            }
        } else {
            // A backed-up photo is removed from storage first; the callback in delete then removes
            // the server record.
            delete(Arrays.asList(checkPhotoList.get(executeDeletePos)));
        }
    }

    /**
     * Removes the given photos from cloud storage and goes on with the chain on the UI thread. The
     * parameter hides the field, so the failure branch names the field through PhotoFragment.this.
     */
    private void delete(final List<PhotoBean> checkPhotoList) {
        MyOSSManager.getInstance()
                .init(App.getAppContext(), "oss-cn-hangzhou.aliyuncs.com", "YOUR_OSS_ACCESS_KEY_ID", "YOUR_OSS_ACCESS_KEY_SECRET")
                .delete(checkPhotoList, new OnOSSUploadListener() {
                    @Override
                    public void onUpload(final boolean isSuccess, PhotoBean photo, boolean isTaskFinish) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Success moves on to the server record. The request type follows
                                // isDeleteAll, and doInBackground advances the index when the
                                // request runs.
                                if (isSuccess) {
                                    if (isDeleteAll) {
                                        request(REQUEST_DELETE_PHOTO_ALL);
                                    } else {
                                        request(REQUEST_DELETE_PHOTO_BACKUP);
                                    }
                                } else {
                                    // 失败时跳过当前照片，继续删除选中列表中的下一张
                                    executeDeletePos++;
                                    // A storage failure on the last photo ends the batch, with the
                                    // grid reset and reloaded and the counters zeroed; no failure
                                    // toast is shown here.
                                    if (executeDeletePos == PhotoFragment.this.checkPhotoList.size()) {
                                        resetPhotoMode();
                                        loadPhotos(false);
                                        DialogUtil.close();
                                        executeDeletePos = 0;
                                        successCount = 0;
                                    } else if (isDeleteAll) {
                                        deleteAll();
                                    } else {
                                        delete(Arrays.asList(PhotoFragment.this.checkPhotoList.get(executeDeletePos)));
                                    }
                                }
                            }
                        });
                    }
                });
    }

    @Override
    public void onUpload(final boolean isSuccess, final PhotoBean photo, boolean isTaskFinish) {
        // Results from the storage upload can arrive off the UI thread, so handling moves onto it
        // before the fields and dialog are touched.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // On success the server record is added for the same photo; doInBackground then
                // advances executeAddPos.
                if(isSuccess) {
                    request(REQUEST_ADD_PHOTO);
                } else {
                    // A failed upload skips the photo without counting it. After the last photo
                    // the batch ends with the failure message, otherwise the next upload starts.
                    executeAddPos++;
                    if (executeAddPos == checkPhotoList.size()) {
                        DialogUtil.close();
                        showLoadResult("添加云图片信息失败");
                        executeAddPos = 0;
                        successCount = 0;
                    } else {
                        upload();
                    }
                }
            }
        });
    }

    @Override
    public Object doInBackground(int requestCode, String id) throws HttpException {
        // Runs the request off the UI thread. The post-increments mean each handler sees the index
        // one past the photo that was sent. Example: deleting the second of three sends index 1,
        // leaves executeDeletePos at 2, and onSuccess reads item 2 - 1 = 1 and continues because 2
        // is not 3.
        switch (requestCode) {
            case REQUEST_GET_PHOTOS:
                return action.getPhotos();
            case REQUEST_DELETE_PHOTO_BACKUP:
                return action.deletePhoto(String.valueOf(checkPhotoList.get(executeDeletePos++).getId()));
            case REQUEST_ADD_PHOTO:
                // The add request sends the whole photo at executeAddPos, then moves the index on.
                return action.addPhoto(checkPhotoList.get(executeAddPos++));
            case REQUEST_DELETE_PHOTO_ALL:
                // Same index rule as the backup-only delete. Both server deletions share
                // executeDeletePos and successCount.
                return action.deletePhoto(String.valueOf(checkPhotoList.get(executeDeletePos++).getId()));
        }
        // Any other request code goes to the base class.
        return super.doInBackground(requestCode, id);
    }

    @Override
    public void onSuccess(int requestCode, final Object result) {
        switch (requestCode) {
            case REQUEST_GET_PHOTOS:
                // Stops the pull-to-refresh spinner whatever the response code.
                mRefreshLayout.setRefreshing(false);
                final GetPhotosResponse gpr = (GetPhotosResponse) result;
                switch (gpr.getCode()) {
                    case 0:
                        final List<GetPhotosResponse.DataBean.PhotosBean> photos = gpr.getData().getPhotos();

                        // On a first login the cloud records are written by an async task. When it
                        // finishes, the account key is stored as true and a success toast is
                        // shown.
                        if (!LoginUtil.isNotFirstLogin(SharedUtil.getString("user_account"))) {
                            new UpdateCloudPhotosAsyncTask(mContext, photos, new OnUpdataCloudPhotoListener() {
                                @Override
                                public void onUpdataCloudPhotoFinish() {
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            SharedUtil.putBoolean(SharedUtil.getString("user_account"), true);
                                            showLoadResult("获取云备份照片成功");
                                        }
                                    });
                                }
                            }).execute();
                        }
                        // Every cloud photo whose URL is not yet in the database is built into a
                        // PhotoBean, saved and added to PhotosManager. Photos already stored are
                        // left as they are.
                        for (GetPhotosResponse.DataBean.PhotosBean p : photos) {
                            PhotoBean pb = getCloudPhotosInfo(p);

                            if(!App.getDb().exist(p.getPhotoUrl())) {
                                App.getDb().saveRecord(pb);
                                PhotosManager.getInstance().addPhoto(pb);
                            }
                        }

                        // Reloads the grid from the database, now holding the new cloud rows,
                        // without starting another fetch.
                        loadPhotos(false);

                        if(mCurDownloadPhotos == null) {
                            mCurDownloadPhotos = new ArrayList<>();
                        }

                        List<PhotoBean> downloadPhotos = new ArrayList<>();
                        for(PhotoBean photo : fileInfo) {
                            // A photo is skipped when its local file exists or when it is already
                            // in mCurDownloadPhotos; every other photo is queued and remembered.
                            if((!TextUtils.isEmpty(photo.getFilePath()) && new File(photo.getFilePath()).exists()) || mCurDownloadPhotos.contains(photo)) {
                                continue;
                            }
                            downloadPhotos.add(photo);
                            mCurDownloadPhotos.add(photo);
                            Log.i("ttt", "download photo : " + photo.getPhotoUrl());
                        }
                        savePics(downloadPhotos);
                        break;
                    // A non-zero code stops the spinner and shows the server's message after the
                    // failure text.
                    default:
                        mRefreshLayout.setRefreshing(false);
                        showLoadResult("获取云备份照片失败" + gpr.getMsg());
                        break;
                }
                break;
            case REQUEST_DELETE_PHOTO_BACKUP:
                final DeletePhotoResponse dpr = (DeletePhotoResponse) result;

                // A null response does nothing, so the delete chain stops at this photo.
                if (dpr != null) {
                    switch (dpr.getCode()) {
                        case 0:
                            successCount++;

                            // The index is minus one because doInBackground already advanced
                            // executeDeletePos. Setting the flag and the URL to "" marks the photo
                            // as no longer backed up (a later backup uploads it again), while its
                            // local files stay.
                            checkPhotoList.get(executeDeletePos - 1).setIsBackUp("");
                            checkPhotoList.get(executeDeletePos - 1).setPhotoUrl("");
                            updatePhotoList(checkPhotoList.get(executeDeletePos - 1));
                            try {
                                DB.getInstance(mContext).updateRecord(checkPhotoList.get(executeDeletePos - 1));
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            // After the last photo the success message is shown only if every
                            // photo succeeded; either way the mode, counters and selection are
                            // reset.
                            if (executeDeletePos == checkPhotoList.size()) {
                                if (successCount == checkPhotoList.size()) {
                                    resetPhotoMode();
                                    showLoadResult("删除云图片信息成功");
                                    successCount = 0;
                                    executeDeletePos = 0;
                                    checkPhotoList.clear();
                                } else {
                                    resetPhotoMode();
                                    showLoadResult("删除云图片信息失败");
                                    successCount = 0;
                                    executeDeletePos = 0;
                                    checkPhotoList.clear();
                                }
                            } else {
                                // More photos remain, so the next one starts with its storage
                                // delete.
                                delete(Arrays.asList(checkPhotoList.get(executeDeletePos)));
                            }
                            break;
                        default:
                            // A server error is not counted. The index has already moved on, so
                            // the chain either ends with the failure message or goes on with the
                            // next photo.
                            if (executeDeletePos == checkPhotoList.size()) {
                                resetPhotoMode();
                                showLoadResult("删除云图片信息失败");
                                successCount = 0;
                                executeDeletePos = 0;
                                checkPhotoList.clear();
                            } else {
                                delete(Arrays.asList(checkPhotoList.get(executeDeletePos)));
                            }
                            break;
                    }
                }
                break;
            case REQUEST_DELETE_PHOTO_ALL:
                final DeletePhotoResponse dpr1 = (DeletePhotoResponse) result;
                if (dpr1 != null) {
                    switch (dpr1.getCode()) {
                        case 0:
                        // Response code 0 or 8 counts the photo as deleted and removes its local
                        // thumbnail, file and URL entry.
                        case 8:
                            successCount++;
                            CameraUtil.deletePhoto(checkPhotoList.get(executeDeletePos - 1).getThumbPath(),
                                    checkPhotoList.get(executeDeletePos - 1).getFilePath(),
                                    checkPhotoList.get(executeDeletePos - 1).getPhotoUrl());
                            if (executeDeletePos == checkPhotoList.size()) {
                                if (successCount == checkPhotoList.size()) {
                                    resetPhotoMode();
                                    showLoadResult("删除云图片信息成功");
                                    successCount = 0;
                                    executeDeletePos = 0;
                                    checkPhotoList.clear();
                                } else {
                                    resetPhotoMode();
                                    showLoadResult("删除云图片信息失败");
                                    successCount = 0;
                                    executeDeletePos = 0;
                                    checkPhotoList.clear();
                                }
                                // The grid is reloaded from the database only after the whole
                                // batch has finished, whatever the outcome.
                                loadPhotos(false);
                            } else {
                                // deleteAll picks the local-only or cloud path for the next photo.
                                deleteAll();
                            }
                            break;
                        default:
                            if (executeDeletePos == checkPhotoList.size()) {
                                resetPhotoMode();
                                showLoadResult("删除云图片信息失败");
                                successCount = 0;
                                executeDeletePos = 0;
                                checkPhotoList.clear();
                            } else {
                                deleteAll();
                            }
                            break;
                    }
                } else {
                    // A null response resets the mode without a message and without resetting the
                    // counters.
                    resetPhotoMode();
                }
                break;
            case REQUEST_ADD_PHOTO:
                // The result is handled on the UI thread because it changes the adapter, the
                // dialog and the database.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        final AddPhotoResponse arn = (AddPhotoResponse) result;
                        if (arn != null) {
                            switch (arn.getCode()) {
                                case 0:
                                    for (int i = 0; i < checkPhotoList.size(); ++i) {
                                        // The URL returned by the server identifies which selected
                                        // photo gets the server id and the "true" backup flag; the
                                        // row is then updated in the adapter and, by file path, in
                                        // the database.
                                        if (checkPhotoList.get(i).getPhotoUrl().equals(arn.getData().getPhotos().getPhotoUrl())) {
                                            try {
                                                checkPhotoList.get(i).setId(arn.getData().getPhotos().getId());
                                                checkPhotoList.get(i).setIsBackUp("true");
                                                updatePhotoList(checkPhotoList.get(i));
                                                DB.getInstance(mContext).updateRecordByPath(checkPhotoList.get(i).getFilePath(), checkPhotoList.get(i));
                                                successCount++;
                                            } catch (IOException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }

                                    // The batch ends only after the last photo; otherwise upload
                                    // moves on to executeAddPos, which doInBackground has already
                                    // advanced.
                                    if (executeAddPos == checkPhotoList.size()) {
                                        DialogUtil.close();
                                        if (successCount == checkPhotoList.size()) {
                                            // A fresh list replaces the selection instead of
                                            // clearing the one the adapter returned. The grid is
                                            // then reloaded from the database, which now holds
                                            // the backup flags.
                                            checkPhotoList = new ArrayList<>();
                                            executeAddPos = 0;
                                            successCount = 0;

                                            resetPhotoMode();
                                            loadPhotos(false);
                                            showLoadResult("备份云图片信息成功");
                                        } else {
                                            // A partial failure resets only the counters; the
                                            // selection and select mode stay so the user can try
                                            // again.
                                            executeAddPos = 0;
                                            successCount = 0;
                                            showLoadResult("添加云图片信息失败");
                                        }
                                    } else {
                                        upload();
                                    }
                                    break;
                                default:
                                    // A server error code is not counted; the chain either ends
                                    // with the failure message or goes on with the next photo.
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (executeAddPos == checkPhotoList.size()) {
                                                DialogUtil.close();
                                                executeAddPos = 0;
                                                successCount = 0;
                                                showLoadResult("添加云图片信息失败");
                                            } else {
                                                upload();
                                            }
                                        }
                                    });
                                    break;
                            }
                        }
                    }
                });
                break;
        }
    }

    /**
     * 得到照片的基本信息
     */
    @NonNull
    private PhotoBean getCloudPhotosInfo(GetPhotosResponse.DataBean.PhotosBean p) {
        // Builds a database record for a cloud photo: it is marked backed up and has no local file
        // until savePics downloads it.
        PhotoBean pb = new PhotoBean();

        pb.setId(p.getId());
        pb.setIsBackUp("true");
        // The file name is the last "/" segment of the URL, so "a/b/c.jpg" gives "c.jpg".
        final String[] urlParts = p.getPhotoUrl().split("/");
        String name = urlParts[urlParts.length - 1];
        pb.setFileName(name);
        // Converts the numeric patient id to a string by concatenation.
        pb.setPatientId(p.getPatientId() + "");
        pb.setPhotoUrl(p.getPhotoUrl());
        // Empty paths mark the photo as not on the device. onSuccess selects it for download, and
        // savePics fills both paths later.
        pb.setFilePath("");
        pb.setThumbPath("");
        pb.setBackupNote(p.getComments());
        pb.setPhotoMode(p.getMode());
        pb.setTag(p.getTag());
        pb.setSickPart(p.getPosition());
        pb.setPhotoStatus(p.getStatus());

        // The server date is split on "/" and its first three parts are joined with "-", so
        // "a/b/c" becomes "a-b-c". It needs at least three parts, and it is used as both creation
        // and update time.
        String[] split = p.getCreateTime().split("/");
        final String date = split[0] + "-" + split[1] + "-" + split[2];
        pb.setCreateTime(date);
        pb.setUpdateTime(date);

        // Voice notes come as a JSON array of Record. A parse failure leaves the photo without a
        // record list, and the rest of the record is still returned.
        List<Record> records = new ArrayList<>();
        if (!TextUtils.isEmpty(p.getVoiceNotes())) {
            try {
                Gson gson = new Gson();

                records = gson.fromJson(p.getVoiceNotes(), new TypeToken<List<Record>>() {}.getType());

                pb.setRecordList(records);
            } catch (Exception e) {

            }
        }
        return pb;
    }

    @Override
    public void onFailure(int requestCode, int state, Object result) {
        // Failures without a result object are not handled, so a chain stops there.
        if (result != null) {
            switch (requestCode) {
                // The index was advanced before the request failed, so the chain either ends on
                // the last photo or deletes the next one.
                case REQUEST_DELETE_PHOTO_BACKUP:
                    if (executeDeletePos == checkPhotoList.size()) {
                        resetPhotoMode();
                        showLoadResult("删除云图片信息失败");
                        successCount = 0;
                        executeDeletePos = 0;
                        checkPhotoList.clear();
                    } else {
                        delete(Arrays.asList(checkPhotoList.get(executeDeletePos)));
                    }
                    break;
                // Same rule as a server error code on add: end after the last photo, otherwise
                // upload the next one.
                case REQUEST_ADD_PHOTO:
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (executeAddPos == checkPhotoList.size()) {
                                DialogUtil.close();
                                executeAddPos = 0;
                                successCount = 0;
                                showLoadResult("添加云图片信息失败");
                            } else {
                                upload();
                            }
                        }
                    });
                    break;
                // Continues through deleteAll, so the remaining photos are still handled locally
                // or in the cloud as their flags require.
                case REQUEST_DELETE_PHOTO_ALL:
                    if (executeDeletePos == checkPhotoList.size()) {
                        resetPhotoMode();
                        showLoadResult("删除云图片信息失败");
                        successCount = 0;
                        executeDeletePos = 0;
                        checkPhotoList.clear();
                    } else {
                        deleteAll();
                    }
                    break;
                // A failed cloud fetch matters only when the grid is empty; then the user is told
                // and the empty-folder view is shown.
                case REQUEST_GET_PHOTOS:
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (adapter.getCount() == 0) {
                                showLoadResult("获取云备份图片失败");
                                fileInfo.clear();
                                if (fileInfo.size() == 0) {
                                    tv_no_picture.setText(mContext.getResources().getString(R.string.no_picture_in_folder));
                                    mEmptyPatientPictureView.setVisibility(View.VISIBLE);//fileInfo为空时走
                                } else {
                                    mEmptyPatientPictureView.setVisibility(View.GONE);
                                    adapter.clear();
                                    PhotosManager.getInstance().setData(fileInfo);
                                    SortUtil.sortPhotos(fileInfo);
                                    if (adapter.getPhotos() != null || adapter.getPhotos().size() == 0) {
                                        adapter.setData(fileInfo);
                                    }
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                    });
                    break;
            }
        }
    }


    /**
     * Closes any dialog and shows the message on the UI thread, so the background callbacks can
     * call it.
     */
    public void showLoadResult(final String result) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                DialogUtil.close();
                Toast.makeText(mContext, result, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Downloads the given cloud photos and writes each local path into every matching entry of
     * fileInfo and into the database.
     */
    public void savePics(final List<PhotoBean> ps) {
        Log.d("tag", "----->savePics:" + ps.toString());

        try {
            // The list is stored under the "error_download_photo" key before any download starts;
            // a failure to store it is only logged.
            SharedUtil.putParcelArray("error_download_photo", ps);
        } catch (HttpException e) {
            e.printStackTrace();
        }

        // The download task runs in the background and reports each photo to onDownloadFinish.
        new SaveDownLoadPhotoAsyncTask(ps, new SaveDownLoadPhotoAsyncTask.OnDownLoadFinishedListener() {
            @Override
            public void onDownloading() {

            }

            @Override
            public void onDownloadFinish(final boolean isSuccess, final PhotoBean photo) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (isSuccess) {
                            for (PhotoBean p : fileInfo) {
                                // Every entry with the same URL gets the path, so duplicates in
                                // fileInfo are all updated.
                                if (p.getPhotoUrl().equals(photo.getPhotoUrl())) {
                                    final String[] split = photo.getPhotoUrl().split("/");
                                    String name = split[split.length - 1];
                                    // ".jpg" is added only when the name contains no letter "j".
                                    // Example: "abc" becomes "abc.jpg", while "x.jpg" splits into
                                    // two parts and stays as it is.
                                    if (name.split("j").length == 1) {
                                        name += ".jpg";
                                    }
                                    // The path is the current folder plus that name; thumbnail and
                                    // full image share one file.
                                    String path = CameraUtil.getCurrentFolderPath() + "/" + name;
                                    p.setThumbPath(path);
                                    p.setFilePath(path);
                                    try {
                                        DB.getInstance(getActivity()).updateRecord(p);
                                        Log.i("ttt", "update thumth path : " + p.getThumbPath());
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                    Log.d("tag", "----->onDownloading:" + p.toString());
                                }
                            }
                        } else {
                            // A failed download is only logged. The photo stays in
                            // mCurDownloadPhotos, so later fetches in this fragment don't queue it
                            // again.
                            Log.i("ttt", "下载失败");
                        }
                    }
                });
            }
        }).execute();
    }

    /**
     * Listener shared by every save-to-gallery download; only completion and error change state.
     */
    final FileDownloadListener queueTarget = new FileDownloadListener() {
        @Override
        protected void pending(BaseDownloadTask task, int soFarBytes, int totalBytes) {
        }

        @Override
        protected void connected(BaseDownloadTask task, String etag, boolean isContinue, int soFarBytes, int totalBytes) {
        }

        @Override
        protected void progress(BaseDownloadTask task, int soFarBytes, int totalBytes) {
        }

        @Override
        protected void blockComplete(BaseDownloadTask task) {
        }

        @Override
        protected void retry(BaseDownloadTask task, Throwable ex, int retryingTimes, int soFarBytes) {
        }

        @Override
        protected void completed(BaseDownloadTask task) {
            // Counts this file. When the count reaches the selection size the batch ends, and the
            // last completed file is sent to the media scanner.
            curDownloadPhotoCount++;

            if(curDownloadPhotoCount == adapter.getCheckPhotoList().size()) {
                showSaveSuccess(new File(task.getPath()));
            }
        }

        @Override
        protected void paused(BaseDownloadTask task, int soFarBytes, int totalBytes) {
        }

        @Override
        protected void error(BaseDownloadTask task, Throwable e) {
            // The save ends here; the next one counts from zero.
            curDownloadPhotoCount = 0;
            // Closes the dialog and reports the failure; select mode stays on.
            showLoadResult("保存失败");
        }

        @Override
        protected void warn(BaseDownloadTask task) {
        }
    };

}

/*
 * Runs app-package downloads from one shared list of tasks. Each file is fetched as two byte-range
 * sections, each on its own thread. Task rows are kept in a "config" table and section rows in
 * "subConfig". Requests pass through checkAndStart and beginDownload, which queue the task, fetch
 * its size first, or split it with startSectionDownload; a new start is held back once three tasks
 * have status 1. updateProgress, onPackageSizeFetched, resumeOrRestart and finishDownload update
 * tasks, persist status, install a finished file once and start waiting tasks. mPendingFilePaths
 * blocks duplicate requests for a path.
 */
package com.welleto.market.download;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.widget.Toast;

import com.welleto.market.MainActivity;
import com.welleto.market.R;
import com.welleto.market.util.SettingsStore;
import com.welleto.market.util.AppLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 * A single process-wide instance, handed out by getInstance, owns all task and section state. Only
 * the methods marked synchronized lock on it; the others touch the shared maps and lists without a
 * lock.
 */
@SuppressLint("HandlerLeak")
public class DownloadManager {
    /**
     * Set once by getInstance. The Context given on that first call is the one every later method
     * uses.
     */
    private static DownloadManager instance = null;
    private NotificationManager mNotificationManager = null;
    private Notification mNotification = null;
    /**
     * Holds the tasks shown to the UI. getTaskList returns this same list object, so callers see
     * later additions and removals.
     */
    private List<DownloadTask> mDownloadList = null;
    Context mContext = null;
    /**
     * Live section workers keyed "<url>_<sid>", where sid is 0 or 1. Relaunching a section
     * replaces its entry, and this class never removes entries. pauseTask and updateProgress can
     * therefore still read byte counts from paused or finished workers.
     */
    private HashMap<String, SectionDownloader> mSectionDownloaders = null;
    /**
     * Total size in bytes per URL. updateProgress uses it both as the percentage base and to fill
     * in sections that have no live worker.
     */
    private HashMap<String, Integer> mTotalSizeMap = null;
    /**
     * File paths of tasks that are queued or running. checkAndStart refuses a path that is already
     * here. Pausing, finishing or failing a task removes its path so it can be requested again.
     */
    private Vector<String> mPendingFilePaths;
    /**
     * URLs whose finished file has already gone to the installer; finishDownload uses it to
     * install only once per download.
     */
    private HashMap<String, Boolean> mInstalledUrls = null;
    /**
     * Passed to every SectionDownloader and FetchPackageSizeRunnable so their results reach this
     * manager.
     */
    private Handler mHandler = new MessageHandler(this);

    /**
     * Private, so instances come only from getInstance. The notification objects stay null until
     * updateNotification builds them.
     */
    private DownloadManager(Context context) {
        mContext = context;
        mDownloadList = new ArrayList<DownloadTask>();
        mPendingFilePaths = new Vector<String>();
        mInstalledUrls = new HashMap<String, Boolean>();
        mSectionDownloaders = new HashMap<String, SectionDownloader>();
        mTotalSizeMap = new HashMap<String, Integer>();
    }

    /**
     * Maps 2 to 2, 3 to 1 and 4 to 0; any other value, for example 0 or 7, maps to 3.
     */
    public static int mapPriority(int priority) {
        switch (priority) {
            case 2: return 2;
            case 3: return 1;
            case 4: return 0;
            default: return 3;
        }
    }

    /**
     * Synchronized on the class, so two threads racing on the first call cannot create two
     * managers.
     */
    public static synchronized DownloadManager getInstance(Context context) {
        if (instance == null) instance = new DownloadManager(context);
        return instance;
    }

    /**
     * Several callers pass 0 as appId and identify the app only by package name. Receivers get the
     * id, package name and status under the extras "id", "packagename" and "status".
     */
    public static void sendStatusBroadcast(Context context, int appId, String packageName, int status) {
        Intent intent = new Intent();
        AppLogger.info("DownloadManager", "appid : " + appId + ", packageName : " + packageName);
        intent.setAction("com.welleto.action.update.dlstatus");
        intent.putExtra("id", appId);
        intent.putExtra("packagename", packageName);
        intent.putExtra("status", status);
        context.sendBroadcast(intent);
    }

    // installs an already downloaded file, otherwise checks the network (asking first when not on wifi) and starts the download
    public void requestDownload(Context context, String apkUrl, String iconUrl, String appName, String packageName, String combId) {
        // The local path is the save directory plus the last URL path segment, decoded and cut to
        // a bare file name. For a URL whose path ends in /apps/game.apk, the path is <save
        // path>/game.apk.
        String filePath = DownloadPaths.getSavePath() + File.separator + fileNameOf(Uri.decode(Uri.parse(apkUrl).getLastPathSegment()));
        // A complete file is handed to the install path before any network check, so this works
        // offline and skips the download entirely.
        if (DownloadPaths.isFileComplete(context, filePath)) {
            DownloadPaths.updateApkFile(context, filePath, true);
            return;
        }
        if (!DownloadPaths.isNetworkAvailable(context)) {
            Toast.makeText(context, R.string.offline_text, Toast.LENGTH_SHORT).show();
            return;
        }
        // On a non-wifi network the request waits for the dialog. ConfirmListener receives the
        // same arguments, so it can carry the request on.
        if (!NetworkUtil.isWifi(context)) {
            showNetworkWarning(context, apkUrl, iconUrl, appName, packageName, combId);
            return;
        }
        checkAndStart(context, apkUrl, iconUrl, appName, packageName, combId);
    }

    // handles download requests, network changes, installed packages and task control actions
    public void handleAction(String action, Bundle extras) {
        // A null action is ignored. The branches that read extras expect a non-null bundle.
        if (action == null) return;
        AppLogger.info("DownloadManager", "action : " + action);
        // This branch goes straight to checkAndStart, so it has neither requestDownload's
        // completed-file check nor its wifi prompt.
        if (action.equals("com.welleto.action.download")) {
            String apkUrl = extras.getString("apkurl");
            String iconUrl = extras.getString("iconurl");
            String appName = extras.getString("appname");
            String pkgName = extras.getString("packagename");
            String combId = extras.getString("combid");
            checkAndStart(mContext, apkUrl, iconUrl, appName, pkgName, combId);
        } else if (action.equals("android.net.conn.CONNECTIVITY_CHANGE") || action.equals("android.intent.action.USER_PRESENT")) {
            resumeUnfinishedTasks();
        } else if (action.equals("android.intent.action.PACKAGE_ADDED")) {
            ApkInstaller helper = new ApkInstaller();
            String pkgName = extras.getString("packagename");
            if (DownloadPaths.isNetworkAvailable(mContext)) {
                helper.reportInstalled(mContext, pkgName);
            }
            // When the preference has never been set, the APK is deleted after install.
            boolean deleteOnInstall = SettingsStore.getInstance(mContext).getBoolean(
                    mContext.getString(R.string.preference_download_apk_delete_key), true);
            if (deleteOnInstall) {
                DownloadPaths.deleteApkByPackage(mContext, pkgName);
            }
            // All config rows for the installed package are dropped, even those whose task is not
            // in memory.
            DbHelper.getInstance(mContext).delete("config", "packagename = ? ", new String[]{pkgName});
            Iterator<DownloadTask> it = mDownloadList.iterator();
            DownloadTask task;
            String packageName;
            // Walks the list until the first task whose package matches. Tasks with a null package
            // are skipped, and only that first match is removed. The UI is told to refresh whether
            // or not a task matched.
            do {
                if (!it.hasNext()) {
                    broadcastStatusUpdate();
                    return;
                }
                task = it.next();
                packageName = task.getPackageName();
            } while (packageName == null || !packageName.equals(pkgName));
            AppLogger.info("DownloadManager", "action remove : " + pkgName);
            mDownloadList.remove(task);
            mPendingFilePaths.remove(task.getFilePath());
            broadcastStatusUpdate();
        } else if (action.equals("com.welleto.action.download.process")) {
            // A task id of 0 means no task was named. The default process value of -1 matches no
            // case, so nothing happens.
            int taskId = extras.getInt("task_id", 0);
            int process = extras.getInt("task_process", -1);
            if (taskId != 0) {
                DownloadTask task = findTaskById(taskId);
                if (task != null) {
                    switch (process) {
                        // Pause. The task is marked 4 and broadcast before pauseTask sums the
                        // section bytes. startWaitingTasks can then use the freed running slot.
                        case 0:
                            task.setStatus(4);
                            task.setStatus(4, task.getPackageName());
                            sendStatusBroadcast(mContext, task.getAppId(), task.getPackageName(), task.getStatus());
                            pauseTask(task);
                            startWaitingTasks();
                            break;
                        case 1:
                            // Removal of a task whose file is complete goes to the install path
                            // instead. Otherwise only the list entry, the pending path and the
                            // config row go; the file and the subConfig rows stay.
                            if (DownloadPaths.isFileComplete(mContext, task.getFilePath())) {
                                DownloadPaths.updateApkFile(mContext, task.getFilePath(), true);
                            } else {
                                mDownloadList.remove(task);
                                mPendingFilePaths.remove(task.getFilePath());
                                String[] args = {task.getUrl()};
                                DbHelper.getInstance(mContext).delete("config", "apkurl = ?", args);
                                broadcastStatusUpdate();
                            }
                            break;
                        case 2:
                            // Stops the task's live sections before its file and rows go.
                            pauseTask(task);
                            mDownloadList.remove(task);
                            mPendingFilePaths.remove(task.getFilePath());
                            String[] args2 = {task.getUrl()};
                            refreshNotification();
                            // The partial file is deleted before its section rows, and a status 3
                            // broadcast follows for the app.
                            task.file.delete();
                            sendStatusBroadcast(mContext, task.getAppId(), task.getPackageName(), 3);
                            DbHelper.getInstance(mContext).delete("subConfig", "apkurl = ?", args2);
                            DbHelper.getInstance(mContext).delete("config", "apkurl = ?", args2);
                            broadcastStatusUpdate();
                            break;
                        case 3:
                            // Resume. When offline, only a toast is shown and the task keeps its
                            // status.
                            if (!DownloadPaths.isNetworkAvailable(mContext)) {
                                Toast.makeText(mContext, R.string.offline_text, Toast.LENGTH_SHORT).show();
                            } else {
                                addPending(task.getFilePath());
                                // With three tasks already at status 1 the resumed task waits at
                                // status 0. startWaitingTasks starts it later, but only if its
                                // status is still 0.
                                if (countActiveTasks() >= 3) {
                                    task.setStatus(0);
                                    task.setStatus(0, task.getPackageName());
                                } else {
                                    task.setStatus(1);
                                    // The returned size is not used. The call matters because it
                                    // resets this URL's section rows to zero when the file has
                                    // gone missing, so continueSections restarts them from the
                                    // beginning.
                                    getDownloadedSize(task.getUrl());
                                    // continueSections returns false when the URL has no
                                    // unfinished section rows and no unfinished config row; the
                                    // task then shows status 2.
                                    if (!continueSections(task.getUrl())) task.setStatus(2);
                                }
                                broadcastStatusUpdate();
                                sendStatusBroadcast(mContext, task.getAppId(), task.getPackageName(), task.getStatus());
                            }
                            break;
                    }
                }
            }
        }
    }

    /**
     * Creates an empty file when none exists; isNew is true only when it was created here. If
     * createNewFile fails, the error is printed and the task is still added with isNew false.
     */
    private void addTask(Context context, String apkUrl, String iconUrl, String filePath, String downloadDir, String appName, String packageName, String combId) {
        File file = new File(filePath);
        boolean isNew = false;
        if (!file.exists()) {
            try {
                file.createNewFile();
                isNew = true;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        AppLogger.info("DownloadManager", "apkDownloadProcess mDownloadList add : " + filePath + ", appName : " + appName + ", packageName : " + packageName);
        // The path is marked pending even when a task for this URL already exists; addPending
        // ignores duplicates.
        addPending(filePath);
        // A second request for a URL already in the list keeps the existing task object.
        if (findTaskByUrl(apkUrl) == null) {
            DownloadTask task = new DownloadTask(context, apkUrl, iconUrl, appName, packageName, combId, file, downloadDir, isNew);
            mDownloadList.add(task);
            AppLogger.info("DownloadManager", "count : " + countActiveTasks());
            // After the add, if three or more tasks have status 1, message 0 goes to mHandler.
            // countActiveTasks counts only status 1, so a freshly constructed task adds to the
            // count only if it starts at that status.
            if (countActiveTasks() >= 3) {
                mHandler.sendMessage(Message.obtain(mHandler, 0, 0, 0));
            }
        }
    }

    /**
     * Pauses the live workers of both sections and stores the bytes done on the task. Sections
     * without a live worker contribute the "downloaded" value from their subConfig row.
     */
    private void pauseTask(DownloadTask task) {
        Cursor cursor;
        String apkUrl = task.getUrl();
        String filePath = task.getFilePath();
        int downloadedBytes = 0;
        int i = 0;
        // Math.ceil(2.0f) is 2, so sid runs over 0 and 1, matching the two sections made by
        // startSectionDownload.
        while (i < (int) Math.ceil(2.0f)) {
            if (mSectionDownloaders.containsKey(apkUrl + "_" + i)) {
                mSectionDownloaders.get(apkUrl + "_" + i).setPaused(true);
                downloadedBytes += mSectionDownloaders.get(apkUrl + "_" + i).getDownloaded();
                AppLogger.warn("DownloadManager", "handleSectionDownloadPause---" + downloadedBytes);
            } else {
                // The sid is concatenated into the selection and the URL is bound as an argument.
                // A missing row adds nothing.
                cursor = DbHelper.getInstance(mContext).query("subConfig", new String[]{"*"}, "apkurl=? AND sid=" + i, new String[]{apkUrl}, null, null, null);
                if (cursor != null) {
                    if (cursor.getCount() > 0) {
                        cursor.moveToNext();
                        downloadedBytes += cursor.getInt(cursor.getColumnIndex("downloaded"));
                    }
                    cursor.close();
                }
            }
            i++;
        }
        // A total of 0 leaves the task's earlier size in place. This covers, for example, a pause
        // before any section has written bytes.
        if (downloadedBytes != 0) task.setDownloadedSize(downloadedBytes);
        // Dropping the path from pending lets a later resume or request add it again without
        // hitting the duplicate check.
        removePending(filePath);
        broadcastStatusUpdate();
    }

    /**
     * Starts the two section threads for a URL. It resumes the sections recorded in subConfig when
     * any are unfinished, and otherwise splits the file afresh.
     */
    private void startSectionDownload(String url, int fileSize) {
        AppLogger.info("DownloadManager", "begin download section");
        // Integer halving: for fileSize 1001, sectionLen is 500, so section 0 covers bytes 0–499
        // and section 1 covers 500–1000.
        int sectionLen = fileSize / 2;
        try {
            // Opening in "rw" mode and closing right away creates the file if it is missing. On
            // failure no section starts and a toast is shown.
            new RandomAccessFile(DownloadPaths.getSavePath() + File.separator + fileNameOf(Uri.decode(Uri.parse(url).getLastPathSegment())), "rw").close();
        } catch (IOException e) {
            e.printStackTrace();
            Toast.makeText(mContext, "FileNotFoundException", Toast.LENGTH_SHORT).show();
            return;
        }

        // Unfinished sections resume from their own stored start and end. A live worker's byte
        // count is preferred over the stored "downloaded", because the worker may be ahead of the
        // last database write.
        Cursor cursor = DbHelper.getInstance(mContext).query("subConfig", new String[]{"*"}, "apkurl=? AND status<>3", new String[]{url}, null, null, "sid asc");
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    SectionDownloader sectionDownloader = new SectionDownloader(mContext, url, cursor.getInt(cursor.getColumnIndex("start")), cursor.getInt(cursor.getColumnIndex("end")), cursor.getInt(cursor.getColumnIndex("sid")), mHandler);
                    if (this.mSectionDownloaders.get(url + "_" + cursor.getInt(cursor.getColumnIndex("sid"))) != null) {
                        sectionDownloader.setDownloaded(this.mSectionDownloaders.get(url + "_" + cursor.getInt(cursor.getColumnIndex("sid"))).getDownloaded());
                    } else {
                        sectionDownloader.setDownloaded(cursor.getInt(cursor.getColumnIndex("downloaded")));
                    }
                    this.mSectionDownloaders.put(url + "_" + cursor.getInt(cursor.getColumnIndex("sid")), sectionDownloader);
                    new Thread(sectionDownloader).start();
                }
                cursor.close();
                return;
            }
            cursor.close();
        }

        // Used only when the URL has no unfinished section rows: two new sections cover the whole
        // size passed in.
        int i = 0;
        while (i < (int) Math.ceil(2.0f)) {
            int start;
            int end;
            SectionDownloader sectionDownloader;
            // The last section ends at fileSize - 1, so it also takes the odd byte left over by
            // the halving.
            if (i == 1) {
                start = i * sectionLen;
                end = fileSize - 1;
                sectionDownloader = new SectionDownloader(mContext, url, start, end, i, mHandler);
                this.mSectionDownloaders.put(url + "_" + i, sectionDownloader);
                new Thread(sectionDownloader).start();
            } else {
                start = i * sectionLen;
                end = ((i + 1) * sectionLen) - 1;
                sectionDownloader = new SectionDownloader(mContext, url, start, end, i, mHandler);
                this.mSectionDownloaders.put(url + "_" + i, sectionDownloader);
                new Thread(sectionDownloader).start();
            }
            i++;
        }
    }

    /**
     * Linear scan that returns the first task with this id, or null.
     */
    public synchronized DownloadTask findTaskById(int taskId) {
        if (mDownloadList != null) {
            for (DownloadTask task : mDownloadList) {
                if (task.getId() == taskId) {
                    return task;
                }
            }
        }
        return null;
    }

    /**
     * Shared entry for starting a download. It needs a non-empty save path, at least 10485760
     * bytes (10 MiB) free, and a file path not already pending.
     */
    final void checkAndStart(Context context, String apkUrl, String iconUrl, String appName, String packageName, String combId) {
        String apkDownload = DownloadPaths.getSavePath();
        boolean isChinese = DownloadPaths.isChinese();

        // Clearing the install mark here allows a new download of the same URL to install again
        // when it finishes.
        if (mInstalledUrls != null && mInstalledUrls.containsKey(apkUrl)) {
            mInstalledUrls.remove(apkUrl);
        }

        if (!TextUtils.isEmpty(apkDownload)) {
            if (!DownloadPaths.hasEnoughSpace(apkDownload, 10485760L)) {
                AppLogger.info("DownloadManager", "usable space is less than 10M");
                Toast.makeText(context, isChinese ? "存储空间不足" : "No more space", Toast.LENGTH_SHORT).show();
            } else {
                String fileName = Uri.parse(apkUrl).getLastPathSegment();
                String filePath = apkDownload + File.separator + fileNameOf(Uri.decode(fileName));

                // The duplicate check uses the derived file path, so two URLs ending in the same
                // file name also count as duplicates.
                if (mPendingFilePaths.contains(filePath)) {
                    Toast.makeText(context, isChinese ? "已存在下载队列中" : "Task has Added to the queue", Toast.LENGTH_SHORT).show();
                } else {
                    beginDownload(context, apkUrl, iconUrl, filePath, apkDownload, appName, packageName, combId);
                }
            }
        } else {
            Toast.makeText(context, isChinese ? "没有存储卡" : "No SD card", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Despite its name, the fileName parameter receives the full file path from checkAndStart and
     * continueSections.
     */
    private void beginDownload(Context context, String apkUrl, String iconUrl, String fileName, String dirPath, String appName, String packageName, String combId) {
        int totalSize = 0;
        Cursor cursor = DbHelper.getInstance(context).query("config", new String[]{"_id", "totalsize"}, "apkurl=?", new String[]{apkUrl}, null, null, null);
        if (cursor != null) {
            // Only the first matching config row is read. With no row the size stays 0, which
            // sends the request down the size-fetch branch.
            if (cursor.moveToNext()) totalSize = cursor.getInt(cursor.getColumnIndex("totalsize"));
            cursor.close();
        }
        // The bytes already in the local file; the space check below subtracts them.
        int downloadSize = getDownloadedSize(apkUrl);
        AppLogger.info("DownloadManager", "apkUrl : " + apkUrl + ", iconUrl : " + iconUrl + ", appName : " + appName + ", cmbID : " + combId);
        AppLogger.info("DownloadManager", "totalSize : " + totalSize + ", downloadSize : " + downloadSize + ", mDownloadList : " + mPendingFilePaths.toString());
        if (totalSize > 0) {
            // Only the missing bytes must fit: with totalSize 20,000,000 and 5,000,000 already on
            // disk, 15,000,000 bytes must be free.
            boolean hasEnoughSpace = DownloadPaths.hasEnoughSpace(DownloadPaths.getSavePath(), totalSize - downloadSize);
            AppLogger.info("DownloadManager", "hasEnoughSpace : " + hasEnoughSpace);
            if (!hasEnoughSpace) {
                Toast.makeText(mContext, DownloadPaths.isChinese() ? "存储空间不足" : "No more space", Toast.LENGTH_SHORT).show();
            } else if (countActiveTasks() >= 3) {
                addTask(context, apkUrl, iconUrl, fileName, dirPath, appName, packageName, combId);
                DownloadTask task = findTaskByUrl(apkUrl);
                if (task != null) {
                    task.setStatus(0);
                    task.setStatus(0, task.getPackageName());
                }
                sendStatusBroadcast(mContext, 0, packageName, 0);
                broadcastStatusUpdate();
            } else {
                // The size is recorded and the sections launched before addTask runs. The
                // findTaskByUrl that follows therefore sees the newly added task.
                mTotalSizeMap.put(apkUrl, totalSize);
                startSectionDownload(apkUrl, totalSize);
                addTask(context, apkUrl, iconUrl, fileName, dirPath, appName, packageName, combId);
                DownloadTask task = findTaskByUrl(apkUrl);
                if (task != null) task.setStatus(1);
                sendStatusBroadcast(mContext, 0, packageName, 1);
                broadcastStatusUpdate();
            }
        } else {
            AppLogger.info("DownloadManager", "begin fetch packagesize : " + mPendingFilePaths.size());
            addTask(context, apkUrl, iconUrl, fileName, dirPath, appName, packageName, combId);
            // The size is unknown here, so the config values are built with zeros.
            // FetchPackageSizeRunnable runs on a new thread and receives these values and
            // mHandler.
            ContentValues values = DownloadPaths.buildConfigValues(mContext, appName, fileName, dirPath, packageName, combId, apkUrl, iconUrl, 0L, 0L, 0);
            new Thread(new FetchPackageSizeRunnable(context, apkUrl, values, mHandler)).start();
            if (!TextUtils.isEmpty(combId)) {
                int id = 0;
                // A combId of three dash-separated parts supplies the app id from its middle part:
                // "a-12-b" broadcasts id 12. Any other shape, or a non-numeric middle part,
                // broadcasts 0.
                String[] parts = combId.split("-");
                if (parts.length == 3) {
                    try { id = Integer.parseInt(parts[1]); } catch (Exception e) { }
                }
                sendStatusBroadcast(mContext, id, packageName, 1);
            }
        }
    }

    /**
     * Decides whether a URL needs restarting. If any live section is in status 1, 0 or 4, nothing
     * is done. Otherwise the task is marked failed when a section reported 2, or a
     * StartDownloadTask runs on a new thread.
     */
    void resumeOrRestart(String url, int size) {
        boolean isException = false;
        boolean isWorking = false;
        int i = 0;
        while (true) {
            if (i >= ((int) Math.ceil(2.0f))) break;
            if (mSectionDownloaders.containsKey(url + "_" + i)) {
                int status = mSectionDownloaders.get(url + "_" + i).getStatus();
                if (status == 2) isException = true;
                // The loop stops at the first working section, so isException reflects only the
                // sections checked before it.
                if (status == 1 || status == 0 || status == 4) {
                    isWorking = true;
                    break;
                }
            }
            i++;
        }
        if (!isWorking) {
            if (isException) {
                markDownloadException(DownloadPaths.getSavePath() + File.separator + fileNameOf(Uri.decode(Uri.parse(url).getLastPathSegment())), url);
            } else {
                new Thread(new StartDownloadTask(this, url, size)).start();
            }
        }
    }

    /**
     * Keeps only the last name element: "dir/game.apk" gives "game.apk". A null name returns null.
     */
    static String fileNameOf(String name) {
        return name == null ? null : new File(name).getName();
    }

    /**
     * Marks a download failed: the path leaves pending and the config row gets status 2. The
     * in-memory task changes to 2 only if it is not paused at status 4.
     */
    private void markDownloadException(String filePath, String apkUrl) {
        removePending(filePath);
        setConfigStatus(filePath, 2);
        DownloadTask task = findTaskByUrl(apkUrl);
        if (task != null && task.getStatus() != 4) {
            AppLogger.warn("DownloadManager", "handDownloadedException---set DOWNLOAD_STATUS_EXCEPTION");
            task.setStatus(2);
            broadcastStatusUpdate();
        }
    }

    /**
     * Asks before downloading off wifi. Confirming hands the saved arguments to ConfirmListener;
     * cancelling goes to CancelListener.
     */
    private void showNetworkWarning(Context context, String apkUrl, String iconUrl, String appName, String packageName, String combId) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        boolean isChinese = DownloadPaths.isChinese();
        builder.setTitle(isChinese ? "确认下载" : "Warning");
        builder.setMessage(isChinese ? "您当前的网络是2G/3G(非WIFI环境),确定要下载吗?" : "Your current network is not WIFI, are you sure to start downloading?");
        builder.setPositiveButton(android.R.string.ok, new ConfirmListener(this, context, apkUrl, iconUrl, appName, packageName, combId));
        builder.setNegativeButton(android.R.string.cancel, new CancelListener(this));
        builder.create().show();
    }

    /**
     * Handles a finished transfer. A complete file is recorded as status 3 and installed once. Any
     * other file is wiped and marked failed. In both cases waiting tasks are then started.
     */
    final void finishDownload(String apkUrl, int fileSize) {
        String filePath = DownloadPaths.getSavePath() + File.separator + fileNameOf(Uri.decode(Uri.parse(apkUrl).getLastPathSegment()));
        DownloadTask task;
        if (DownloadPaths.isFileComplete(mContext, filePath)) {
            setConfigStatus(filePath, 3);
            // The section rows are deleted once the file is complete, so resumeUnfinishedTasks and
            // continueSections find nothing to relaunch for this URL.
            DbHelper.getInstance(mContext).delete("subConfig", "apkurl=?", new String[]{apkUrl});
            task = findTaskByUrl(apkUrl);
            if (task != null) {
                String appName = task.getAppName();
                // mInstalledUrls makes a second completion report for the same URL skip the
                // install. checkAndStart removes the URL again, so a new download of it can
                // install.
                synchronized (mInstalledUrls) {
                    if (!mInstalledUrls.containsKey(apkUrl)) {
                        new ApkInstaller().install(mContext, new File(filePath), appName);
                        mInstalledUrls.put(apkUrl, true);
                        removePending(filePath);
                        if (task != null) task.setStatus(3);
                        if (task != null) sendStatusBroadcast(mContext, 0, task.getPackageName(), 3);
                    }
                }
            }
        } else {
            // handleFileException deletes the file and section rows and sets totalsize to 0. A
            // later beginDownload therefore finds no stored size and fetches it again before
            // splitting.
            handleFileException(apkUrl);
            markDownloadException(filePath, apkUrl);
        }
        // Runs on both branches, because either way this task no longer holds one of the three
        // running slots.
        startWaitingTasks();
    }

    /**
     * Handles the fetched total size of a URL: it either rejects the task or starts its sections
     * when fewer than three tasks are running.
     */
    final void onPackageSizeFetched(String apkUrl, int fileSize) {
        boolean hasEnoughSpace = DownloadPaths.hasEnoughSpace(DownloadPaths.getSavePath(), fileSize);
        AppLogger.info("DownloadManager", "finish fetch total size:" + fileSize);
        // A size of 0 and too little space both end the attempt. Only the space case shows a
        // toast.
        if (fileSize == 0 || !hasEnoughSpace) {
            if (!hasEnoughSpace) {
                Toast.makeText(mContext, DownloadPaths.isChinese() ? "存储空间不足" : "No more space", Toast.LENGTH_SHORT).show();
            }
            removePending(DownloadPaths.getSavePath() + File.separator + fileNameOf(Uri.decode(Uri.parse(apkUrl).getLastPathSegment())));
            DownloadTask task = findTaskByUrl(apkUrl);
            if (task != null) {
                AppLogger.warn("DownloadManager", "handleGetPackageSizeFinished---set DOWNLOAD_STATUS_EXCEPTION");
                // A size of 0 keeps the task and marks it 2. Lack of space removes the task from
                // the list and broadcasts status 0.
                if (fileSize == 0) {
                    task.setStatus(2);
                } else {
                    mDownloadList.remove(task);
                }
                sendStatusBroadcast(mContext, 0, task.getPackageName(), fileSize == 0 ? 2 : 0);
            }
            broadcastStatusUpdate();
        } else {
            AppLogger.info("DownloadManager", "handleGetPackageSizeFinished --- count : " + countActiveTasks());
            // With three tasks running, nothing starts here; the task keeps its current status.
            if (countActiveTasks() < 3) {
                mTotalSizeMap.put(apkUrl, fileSize);
                DownloadTask task = findTaskByUrl(apkUrl);
                if (task != null) {
                    task.setStatus(1);
                    task.setTotalSize(fileSize);
                }
                broadcastStatusUpdate();
                startSectionDownload(apkUrl, fileSize);
            }
        }
    }

    /**
     * Sums the "downloaded" column over all section rows of a URL. It returns 0 when there are no
     * rows or the query gives a null cursor.
     */
    private int sumDownloadedBytes(String apkUrl) {
        Cursor cursor = DbHelper.getInstance(mContext).query("subConfig", new String[]{"*"}, "apkurl=?", new String[]{apkUrl}, null, null, "sid asc");
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                int total = 0;
                while (cursor.moveToNext()) {
                    total += cursor.getInt(cursor.getColumnIndex("downloaded"));
                }
                cursor.close();
                return total;
            }
            cursor.close();
        }
        return 0;
    }

    /**
     * Sends the status-update action with no extras; receivers must read current state themselves,
     * for example through getTaskList.
     */
    final void broadcastStatusUpdate() {
        Intent intent = new Intent();
        intent.setAction("com.welleto.action.downloadstatus.update");
        mContext.sendBroadcast(intent);
    }

    /**
     * Updates the config row whose "filename" column equals the given full file path.
     */
    private void setConfigStatus(String filePath, int status) {
        ContentValues values = new ContentValues();
        values.put("status", status);
        DbHelper.getInstance(mContext).update("config", values, "filename=?", new String[]{filePath});
    }

    /**
     * Returns the byte count of the local file, read with FileInputStream.available at position 0.
     * A missing file resets the URL's section rows and returns 0. An I/O error is printed and
     * yields 0.
     */
    private int getDownloadedSize(String apkUrl) {
        int curSize = 0;
        try {
            File file = new File(DownloadPaths.getSavePath() + File.separator + fileNameOf(Uri.decode(Uri.parse(apkUrl).getLastPathSegment())));
            if (!file.exists()) {
                resetDownloadProgress(apkUrl);
                return 0;
            }
            FileInputStream stream = new FileInputStream(file);
            if (stream != null) {
                curSize = stream.available();
                stream.close();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e2) {
            e2.printStackTrace();
        }
        AppLogger.info("DownloadManager", "curSize : " + curSize);
        return curSize;
    }

    /**
     * Relaunches interrupted work in two passes. First it reloads sizes for config rows with
     * status other than 3 or 4. Then it starts section rows with status 0 or 2. If the first query
     * finds no such rows, nothing is started.
     */
    private void resumeUnfinishedTasks() {
        Cursor cursor = DbHelper.getInstance(mContext).query("config", new String[]{"*"}, "status<>3 AND status<>4", null, null, null, "_id asc");
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    String apkUrl = cursor.getString(cursor.getColumnIndex("apkurl"));
                    long totalSize = cursor.getLong(cursor.getColumnIndex("totalsize"));
                    // The stored long size is narrowed to int to match mTotalSizeMap and the
                    // section offsets.
                    mTotalSizeMap.put(apkUrl, (int) totalSize);
                    // Called for its side effect: section rows of a URL whose file is missing are
                    // reset to zero before they are relaunched.
                    getDownloadedSize(apkUrl);
                }
                cursor.close();
            } else {
                cursor.close();
                return;
            }
        }

        boolean isWifi = NetworkUtil.isWifi(mContext);
        Cursor cursor2 = DbHelper.getInstance(mContext).query("subConfig", new String[]{"*"}, "status=2 OR status=0", null, null, null, "_id asc");
        if (cursor2 != null) {
            if (cursor2.getCount() > 0) {
                int count = countActiveTasks();
                boolean hasActive = false;
                String lastUrl = null;
                while (cursor2.moveToNext()) {
                    int lastNetType = cursor2.getInt(cursor2.getColumnIndex("lastnettype"));
                    // On wifi every matching row is eligible. Otherwise rows whose lastnettype is
                    // 1 are skipped.
                    if (isWifi || lastNetType != 1) {
                        String apkUrl = cursor2.getString(cursor2.getColumnIndex("apkurl"));
                        int status = cursor2.getInt(cursor2.getColumnIndex("status"));
                        if (status != 1 && status != 4) {
                            // The count rises only when the URL differs from the previous row's,
                            // so consecutive sections of one URL count as one task. Example: with
                            // 2 running and rows A_0, A_1, B_0, A takes the count to 3, A_1 still
                            // starts, and B_0 stops the loop.
                            if (!apkUrl.equals(lastUrl)) {
                                // A new task past the three-task limit is not started.
                                if (count >= 3) break;
                                count++;
                                lastUrl = apkUrl;
                                DownloadTask task = findTaskByUrl(apkUrl);
                                if (task != null) {
                                    task.setStatus(1);
                                    hasActive = true;
                                }
                            }
                            AppLogger.info("DownloadManager", "startUnfinishedTask : " + apkUrl + "_" + cursor2.getInt(cursor2.getColumnIndex("sid")) + ", count : " + count);
                            SectionDownloader sectionDownloader = new SectionDownloader(mContext, apkUrl, cursor2.getInt(cursor2.getColumnIndex("start")), cursor2.getInt(cursor2.getColumnIndex("end")), cursor2.getInt(cursor2.getColumnIndex("sid")), mHandler);
                            mSectionDownloaders.put(apkUrl + "_" + cursor2.getInt(cursor2.getColumnIndex("sid")), sectionDownloader);
                            new Thread(sectionDownloader).start();
                        }
                    }
                }
                // The UI is told to refresh only when some in-memory task was switched to status
                // 1.
                if (hasActive) broadcastStatusUpdate();
                cursor2.close();
            } else {
                cursor2.close();
            }
        }
    }

    /**
     * Starts queued work while online. It reads config rows with status 0 and starts each one
     * whose in-memory task is also at 0, passing the stored size through onPackageSizeFetched.
     */
    private synchronized void startWaitingTasks() {
        if (DownloadPaths.isNetworkAvailable(mContext)) {
            Cursor cursor = DbHelper.getInstance(mContext).query("config", new String[]{"*"}, "status=0", null, null, null, "_id asc");
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    while (cursor.moveToNext()) {
                        String apkUrl = cursor.getString(cursor.getColumnIndex("apkurl"));
                        long totalSize = cursor.getLong(cursor.getColumnIndex("totalsize"));
                        mTotalSizeMap.put(apkUrl, (int) totalSize);
                        DownloadTask task = findTaskByUrl(apkUrl);
                        // countActiveTasks is recomputed for every row, so starts stop once three
                        // tasks reach status 1. A stored size of 0 makes onPackageSizeFetched mark
                        // the task 2 instead.
                        if (task != null && task.getStatus() == 0 && countActiveTasks() < 3) {
                            onPackageSizeFetched(apkUrl, (int) totalSize);
                            AppLogger.info("DownloadManager", "startWaitingTask---url : " + apkUrl);
                        }
                    }
                }
                cursor.close();
            }
        }
    }

    /**
     * Removing a path that is not pending does nothing.
     */
    final void removePending(String filePath) {
        if (mPendingFilePaths != null && mPendingFilePaths.contains(filePath)) {
            AppLogger.info("DownloadManager", "updateDownloadList remove : " + filePath);
            mPendingFilePaths.remove(filePath);
        }
    }

    /**
     * Counts only tasks at status 1; queued (0), paused (4), failed (2) and finished (3) tasks
     * leave their slot free.
     */
    private int countActiveTasks() {
        int count = 0;
        if (mDownloadList != null) {
            for (DownloadTask task : mDownloadList) {
                if (task.getStatus() == 1) count++;
            }
        }
        return count;
    }

    /**
     * Resumes a URL's unfinished sections the same way startSectionDownload does. With no such
     * rows it falls back to a full beginDownload from the URL's unfinished config row. Returns
     * true when either path was taken.
     */
    private boolean continueSections(String apkUrl) {
        boolean isDownloading = false;
        Cursor cursor = DbHelper.getInstance(mContext).query("subConfig", new String[]{"*"}, "apkurl=? AND status<>3", new String[]{apkUrl}, null, null, "sid asc");
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                isDownloading = true;
                while (cursor.moveToNext()) {
                    SectionDownloader sectionDownloader = new SectionDownloader(mContext, apkUrl, cursor.getInt(cursor.getColumnIndex("start")), cursor.getInt(cursor.getColumnIndex("end")), cursor.getInt(cursor.getColumnIndex("sid")), mHandler);
                    if (mSectionDownloaders.get(apkUrl + "_" + cursor.getInt(cursor.getColumnIndex("sid"))) != null) {
                        sectionDownloader.setDownloaded(mSectionDownloaders.get(apkUrl + "_" + cursor.getInt(cursor.getColumnIndex("sid"))).getDownloaded());
                    } else {
                        sectionDownloader.setDownloaded(cursor.getInt(cursor.getColumnIndex("downloaded")));
                    }
                    AppLogger.warn("DownloadManager", "handleSectionDownloadContinue---" + apkUrl + "_" + cursor.getInt(cursor.getColumnIndex("sid")));
                    mSectionDownloaders.put(apkUrl + "_" + cursor.getInt(cursor.getColumnIndex("sid")), sectionDownloader);
                    new Thread(sectionDownloader).start();
                }
                cursor.close();
            } else {
                cursor.close();
                // The stored config fields are passed back into beginDownload. Its space and
                // running-slot checks apply again, and a stored size of 0 triggers a new size
                // fetch.
                Cursor cur = DbHelper.getInstance(mContext).query("config", new String[]{"*"}, "apkurl=? AND status<>3", new String[]{apkUrl}, null, null, null);
                if (cur != null) {
                    if (cur.moveToNext()) {
                        beginDownload(mContext, cur.getString(cur.getColumnIndex("apkurl")), cur.getString(cur.getColumnIndex("iconurl")), cur.getString(cur.getColumnIndex("filename")), cur.getString(cur.getColumnIndex("filepath")), cur.getString(cur.getColumnIndex("appname")), cur.getString(cur.getColumnIndex("packagename")), cur.getString(cur.getColumnIndex("combid")));
                        isDownloading = true;
                    }
                    cur.close();
                }
            }
        }
        return isDownloading;
    }

    /**
     * Sends the same action as broadcastStatusUpdate; updateProgress uses this one when a task
     * reaches 100%.
     */
    private void broadcastDownloadStatus() {
        Intent intent = new Intent();
        intent.setAction("com.welleto.action.downloadstatus.update");
        mContext.sendBroadcast(intent);
    }

    /**
     * Sets every section row of the URL back to 0 bytes and status 0; their start and end offsets
     * stay as they were.
     */
    private void resetDownloadProgress(String apkUrl) {
        ContentValues values = new ContentValues();
        values.put("downloaded", 0);
        values.put("status", 0);
        DbHelper.getInstance(mContext).update("subConfig", values, "apkurl=?", new String[]{apkUrl});
    }

    /**
     * Recomputes a task's percentage, speed and byte counts from both sections. A section with no
     * live worker counts as its full share of the total.
     */
    final void updateProgress(String apkUrl) {
        int currentSize = 0;
        int sessionBytes = 0;

        for (int i = 0; i < ((int) Math.ceil(2.0f)); i++) {
            if (mSectionDownloaders.containsKey(apkUrl + "_" + i)) {
                currentSize += mSectionDownloaders.get(apkUrl + "_" + i).getDownloaded();
                sessionBytes += mSectionDownloaders.get(apkUrl + "_" + i).getSessionBytes();
            } else {
                // The missing-section share mirrors the split: for a total of 1001, section 0 adds
                // 500 and section 1 adds 500 + 1 = 501.
                if (i == 1) {
                    currentSize += (mTotalSizeMap.get(apkUrl) / 2) + (mTotalSizeMap.get(apkUrl) % 2);
                } else {
                    currentSize += mTotalSizeMap.get(apkUrl) / 2;
                }
            }
        }

        // Without a known non-zero total, nothing is updated.
        long total = mTotalSizeMap.get(apkUrl) == null ? 0L : mTotalSizeMap.get(apkUrl);
        if (total != 0) {
            // Truncated, not rounded: 750 of 1001 bytes gives 74.9, which becomes 74.
            int progress = (int) ((((double) currentSize) / total) * 100.0d);
            AppLogger.info("DownloadManager", "progress : " + progress + ", currentSize : " + currentSize + ", total : " + total);
            DownloadTask task = findTaskByUrl(apkUrl);
            if (task != null) {
                // A paused task keeps its shown progress and speed, but its total and downloaded
                // sizes below are still refreshed.
                if (task.getStatus() != 4) {
                    task.setProgress(progress);
                    // Speed uses whole seconds since the last updateTaskTime, so updates less than
                    // a second apart keep the previous speed. sessionBytes sums the session bytes of
                    // the live sections.
                    long timeSpan = (System.currentTimeMillis() - task.getUpdateTime()) / 1000;
                    if (timeSpan > 0) {
                        // Example: 3,145,728 session bytes over 2 seconds is 1536 K/s. That
                        // exceeds 1024, so the value becomes 1.5 M/s.
                        double speed = (sessionBytes / 1024.0d) / timeSpan;
                        String unit = "K/s";
                        if (speed > 1024.0d) {
                            speed /= 1024.0d;
                            unit = "M/s";
                        }
                        // Keeps one digit after the decimal point of the double's text: 512.3456
                        // shows as "512.3K/s", and 1.5 shows as "1.5M/s".
                        task.setSpeed(String.valueOf(speed).substring(0, String.valueOf(speed).indexOf(".") + 2) + unit);
                        task.setProgressText(String.valueOf(speed).substring(0, String.valueOf(speed).indexOf(".") + 2) + unit);
                    }
                }
                task.setTotalSize(total);
                task.setDownloadedSize(currentSize);
                // Reaching 100% sets status 3 here. Installing is left to finishDownload.
                if (progress == 100) {
                    task.setProgress(progress);
                    task.setStatus(3);
                    broadcastDownloadStatus();
                }
            }
        }
    }

    /**
     * Sets the start time that the next updateProgress measures speed from.
     */
    final void updateTaskTime(String apkUrl) {
        DownloadTask task = findTaskByUrl(apkUrl);
        if (task != null) task.setUpdateTime(System.currentTimeMillis());
    }

    /**
     * Returns the first task whose URL equals apkUrl. It returns null for an empty or null URL or
     * when nothing matches, and skips tasks whose URL is null.
     */
    public synchronized DownloadTask findTaskByUrl(String apkUrl) {
        DownloadTask task;
        if (TextUtils.isEmpty(apkUrl)) return null;
        if (mDownloadList != null) {
            Iterator<DownloadTask> it = mDownloadList.iterator();
            do {
                if (!it.hasNext()) return null;
                task = it.next();
            } while (task.getUrl() == null || !task.getUrl().equals(apkUrl));
        } else {
            return null;
        }
        return task;
    }

    public synchronized List<DownloadTask> getTaskList() {
        return mDownloadList;
    }

    /**
     * True only when one task matches both the URL and the package; either argument being null
     * gives false.
     */
    public synchronized boolean isTaskExists(String apkUrl, String packageName) {
        if (mDownloadList == null) return false;
        if (apkUrl != null && packageName != null) {
            for (DownloadTask task : mDownloadList) {
                if (task.getUrl().equals(apkUrl) && task.getPackageName().equals(packageName)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Rebuilds in-memory tasks from stored records. It skips a URL already in the list and any
     * record whose file no longer exists. Each rebuilt task also gets its total cached for
     * updateProgress.
     */
    public synchronized void loadTasksFromDb() {
        if (mDownloadList == null) mDownloadList = new ArrayList<DownloadTask>();
        if (mPendingFilePaths == null) mPendingFilePaths = new Vector<String>();

        DownloadRecord[] records = DbHelper.getInstance(mContext).loadAll();
        if (records != null) {
            String savePath = DownloadPaths.getSavePath();
            for (DownloadRecord record : records) {
                if (findTaskByUrl(record.getUrl()) == null) {
                    File file = new File(record.getFilePath());
                    if (file.exists() && !isTaskExists(record.getUrl(), record.getPackageName())) {
                        DownloadTask task = new DownloadTask(mContext, record.getUrl(), record.getIconUrl(), record.getAppName(), record.getPackageName(), record.getComboId(), file, savePath, false);
                        task.setStatus(record.getStatus());
                        task.setTotalSize(record.getTotalSize());
                        mTotalSizeMap.put(record.getUrl(), (int) record.getTotalSize());
                        // A finished record counts its full size as downloaded. Any other record
                        // uses the sum of its section rows.
                        if (record.getStatus() == 3) {
                            task.setDownloadedSize(record.getTotalSize());
                        } else {
                            task.setDownloadedSize(sumDownloadedBytes(record.getUrl()));
                        }
                        mDownloadList.add(task);
                    }
                }
            }
        }
    }

    /**
     * Adding a path that is already pending does nothing. The nested isPending call re-enters this
     * same lock.
     */
    public synchronized void addPending(String filePath) {
        if (!isPending(filePath)) {
            mPendingFilePaths.add(filePath);
        }
    }

    /**
     * Builds the notification on first use. It then shows how many tasks are running or paused, or
     * cancels the notification when there are none. Tapping it opens MainActivity with the extra
     * "tab" set to 4.
     */
    public void updateNotification() {
        if (mNotificationManager == null || mNotification == null) {
            mNotificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
            mNotification = new Notification(R.drawable.ic_launcher, "下载提示", System.currentTimeMillis());
            mNotification.flags = Notification.FLAG_AUTO_CANCEL;
            Intent intent = new Intent(mContext, MainActivity.class);
            intent.putExtra("tab", 4);
            PendingIntent pendingIntent = PendingIntent.getActivity(mContext, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
            mNotification.contentIntent = pendingIntent;
        }
        if (mDownloadList != null && mDownloadList.size() > 0) {
            int count = 0;
            for (DownloadTask task : mDownloadList) {
                if (task.getStatus() == 1 || task.getStatus() == 4) count++;
            }
            if (count > 0) {
                String title = mContext.getString(R.string.app_name) + mContext.getString(R.string.notification_title_have) + count + mContext.getString(R.string.notification_title_downloading_tasks);
                mNotification.setLatestEventInfo(mContext, title, mContext.getString(R.string.notification_click_tip), mNotification.contentIntent);
                // The id 100 is shared with refreshNotification, so both methods update and cancel
                // the same notification.
                mNotificationManager.notify(100, mNotification);
            } else {
                mNotificationManager.cancel(100);
            }
        } else {
            mNotificationManager.cancel(100);
        }
    }

    public synchronized boolean isPending(String filePath) {
        return mPendingFilePaths != null && mPendingFilePaths.contains(filePath);
    }

    /**
     * Same count and display as updateNotification. It does nothing until updateNotification has
     * built the notification objects.
     */
    public void refreshNotification() {
        if (mNotificationManager == null || mNotification == null) return;
        if (mDownloadList != null && mDownloadList.size() > 0) {
            int count = 0;
            for (DownloadTask task : mDownloadList) {
                if (task.getStatus() == 1 || task.getStatus() == 4) count++;
            }
            if (count > 0) {
                String title = mContext.getString(R.string.app_name) + mContext.getString(R.string.notification_title_have) + count + mContext.getString(R.string.notification_title_downloading_tasks);
                mNotification.setLatestEventInfo(mContext, title, mContext.getString(R.string.notification_click_tip), mNotification.contentIntent);
                mNotificationManager.notify(100, mNotification);
            } else {
                mNotificationManager.cancel(100);
            }
        } else {
            mNotificationManager.cancel(100);
        }
    }

    /**
     * Wipes a failed download so it restarts from scratch. Its section rows and file are deleted
     * and its stored total is set to 0. A paused task (status 4) is left as it is.
     */
    public void handleFileException(String apkUrl) {
        DownloadTask task = findTaskByUrl(apkUrl);
        if (task != null && task.getStatus() != 4) {
            AppLogger.warn("DownloadManager", "handleDownloadedFileException---set DOWNLOAD_STATUS_EXCEPTION");
            DbHelper.getInstance(mContext).delete("subConfig", "apkurl=?", new String[]{apkUrl});
            task.file.delete();
            ContentValues values = new ContentValues();
            values.put("totalsize", 0);
            DbHelper.getInstance(mContext).update("config", values, "apkurl=?", new String[]{apkUrl});
        }
    }
}

/*
 * Turns a knowledge audio item into a saved download record. For free audio, startTask takes the
 * decryption key from the trial URL's file name. Otherwise it sends a key request, and
 * onRequestDone chooses the full URL, or the trial URL for new tasks when the request fails. Every
 * path ends in createTask, which builds a DownloadInfo. It then either copies an already cached
 * file into the download folder and saves the record, or hands the record to DownloadManager to
 * fetch. setTaskId, setParentId and setPdfUrl should be called before startTask, because
 * createTask reads their fields.
 */
package com.belrefen.knowledge.list;

import android.content.Context;

import com.belrefen.account.UserInfo;
import com.belrefen.common.util.AudioUtil;
import com.belrefen.common.util.FileUtil;
import com.belrefen.common.util.StringUtil;
import com.belrefen.course.model.Teacher;
import com.belrefen.common.base.JsonApiRequest;
import com.belrefen.download.DownloadManager;
import com.belrefen.download.model.AudioDownInfo;
import com.belrefen.download.model.DownloadInfo;
import com.belrefen.knowledge.model.KnowledgeAudio;
import com.belrefen.knowledge.model.KnowledgeTag;
import com.belrefen.knowledge.request.KivRequest;
import com.belrefen.util.http.ResponseCallback;
import com.belrefen.util.ui.listener.UiEventListener;
import com.sylera.snail.cpa.CpaApplication;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.List;

public class DownloadTaskCreator implements ResponseCallback {
    /**
     * The audio item and tag list are kept here by startTask so that onRequestDone can still reach
     * them when the key request answers later.
     */
    private KnowledgeAudio resource;
    private List<KnowledgeTag> pointList;
    /**
     * Holds only the latest key request; startTask cancels the previous one before replacing it,
     * and onRequestDone ignores replies while this is null.
     */
    private KivRequest loadThread;
    private UiEventListener listener;
    /**
     * A value above zero makes createTask use type 2 and the audio's note as the display name, and
     * makes a failed key request report event 145 instead of falling back to the trial URL; zero
     * or less uses type 3 and the title.
     */
    private long taskId;
    private int subjectId;

    private String subjectName;

    private String pdfUrl;

    /**
     * Stored on the record as its knowledge id by createTask.
     */
    private long parentId;

    public DownloadTaskCreator(UiEventListener listener, int subjectId, String subjectName) {
        this.listener = listener;
        this.subjectId = subjectId;
        this.subjectName = subjectName;
    }

    public void setTaskId(long taskId) {
        this.taskId = taskId;
    }

    /**
     * 创建下载任务 ，开始下载
     *
     * @param audio  下载资源模型
     * @param url    资源地址
     * @param saveFileName 文件名
     * @param pointList    文件相关标签数据
     */
    private void createTask(KnowledgeAudio audio, String url,
                            String saveFileName, List<KnowledgeTag> pointList) {
        // Any exception, including a failed file copy, ends the method without any event reaching
        // the listener.
        try {
            // Without a file name, URL or key, nothing is created and the listener is not told.
            if (StringUtil.isEmpty(saveFileName) || StringUtil.isEmpty(url)
                || StringUtil.isEmpty(audio.getKeyIv())) {
                return;
            }
            // 作者
            String authorName = "";
            // 作者头像
            String authorImg = "";
            List<Teacher> teacherInfo = audio.getTeachers();
            // Only the first teacher supplies the author name and avatar; with no teachers, both
            // stay empty strings.
            if (teacherInfo != null && teacherInfo.size() > 0) {
                Teacher info = teacherInfo.get(0);
                authorName = info.getName();
                authorImg = info.getHeadUrl();
            }

            /* 将相关章节知识点标签信息整合成以逗号分隔的字符串类型 */
            StringBuffer buff = new StringBuffer();
            // Joins tag names with commas and no trailing comma: tags A, B, C give "A,B,C", and a
            // null or empty list gives "".
            if (pointList != null && pointList.size() > 0) {
                for (int i = 0; i < pointList.size(); i++) {
                    buff.append(pointList.get(i).getName());
                    if (i < pointList.size() - 1) {
                        buff.append(",");
                    }
                }
            }
            Context context = CpaApplication.getInstance().getApplicationContext();
            // The final file goes into the "download" folder of the files directory, while cached
            // copies are looked for in the cache directory's folder of the same name.
            File saveFile = new File(FileUtil.getDiskFilesDir(context,
                    "download"), saveFileName);
            DownloadInfo downloadInfo = new DownloadInfo(taskId,
                    audio.getAudioId(), taskId > 0 ? 2
                    : 3,
                    url,
                    saveFileName,
                    taskId > 0 ? audio.getNote()
                            : audio.getTitle(),
                    saveFile.getAbsolutePath(),
                    audio.getModifyDate(), subjectId, subjectName,
                    authorName, authorImg, buff.toString(), true, true);
            downloadInfo.setPartId(audio.getPartId());

            downloadInfo.setKnowledgeId(parentId);
            if (!StringUtil.isEmpty(pdfUrl)) {
                downloadInfo.setPdfUrl(pdfUrl);
            }

            org.xutils.DbManager db = DownloadManager.getInstance()
                    .getDb();
            /**
             * 如果有缓存记录，直接拷贝缓存文件
             */
            AudioDownInfo audioDownInfo = db.findById(AudioDownInfo.class,
                    audio.getAudioId());
            // A cache record for this audio id only suggests a copy may exist, so the file is
            // checked next; a missing or empty file falls back to a normal download.
            if (audioDownInfo != null) {
                /* 先判断缓存文件是否存在 */
                File cacheFile = new File(
                        FileUtil.getDiskCacheDir(context, "download"),
                                saveFileName);

                if (cacheFile.exists() && cacheFile.length() > 0) {
                    // Copies the file in 1 KB chunks and then deletes the cache copy, so
                    // afterwards the audio exists only in the download folder.
                    FileInputStream fis = new FileInputStream(cacheFile);
                    FileOutputStream fos = new FileOutputStream(saveFile);

                    byte[] bytes = new byte[1024];
                    int count = 0;
                    while ((count = fis.read(bytes)) != -1) {
                        fos.write(bytes, 0, count);
                    }
                    fis.close();
                    fos.close();
                    /* 删除缓存文件里面的文件 */
                    cacheFile.delete();
                    downloadInfo.setKeyIv(audio.getKeyIv());
                    // The state is set to 2 directly because no download is needed, and the
                    // listener gets event 9 before the record is written.
                    downloadInfo.setState(2);

                    if (listener != null) {
                        listener.onUiEvent(
                                (short) 9);
                    }
                    /*
                     * 先从数据中查询是否有该条数据 如果有则更新该条数据， 如果没有则保存
                     */
                    String studentId = String.valueOf(UserInfo.getInstance()
                            .getStudentId());
                    // Looks for an existing row with the same file name so that its record id and
                    // student list are reused and the file keeps a single row.
                    DownloadInfo info = DownloadManager
                            .getInstance()
                            .getDb()
                            .selector(DownloadInfo.class)
                            .where("fileName", "in",
                                    new String[] { saveFileName }).findFirst();
                    if (info != null) {
                        StringBuffer buffer = null;
                        String studentIds = info.getStudentIds();
                        downloadInfo.setStudentIds(studentIds);
                        // Wrapping both sides in commas matches whole ids only: with studentIds
                        // "12,345" and the id "34", ",12,345," does not contain ",34,", so
                        // "12,345,34" is stored.
                        if (!("," + studentIds + ",").contains("," + studentId + ",")) {
                            buffer = new StringBuffer(studentIds);
                            buffer.append(",").append(studentId);
                            downloadInfo.setStudentIds(buffer.toString());
                        }
                        downloadInfo.setRecordId(info.getRecordId());
                        db.saveOrUpdate(downloadInfo);
                    } else {
                        // A new row starts with only the current student, and saveBindingId lets
                        // the database assign its record id.
                        downloadInfo.setStudentIds(studentId);
                        db.saveBindingId(downloadInfo);
                    }
                } else {
                    // There is a cache record but no usable file, so the record is downloaded like
                    // a new task.
                    downloadInfo.setKeyIv(audio.getKeyIv());
                    DownloadManager.getInstance().prepareDownload(downloadInfo,
                            listener);
                }
            } else {
                downloadInfo.setKeyIv(audio.getKeyIv());
                DownloadManager.getInstance().prepareDownload(downloadInfo,
                        listener);
            }
        } catch (Exception e) {
        }
    }

    /**
     * 开始下载任务：免费资源直接创建任务，否则先请求下载密钥
     */
    public void startTask(KnowledgeAudio audio, List<KnowledgeTag> pointList) {
        try {
            // Free audio takes its key from the trial URL's file name, the text between the first
            // "_" and the last "."; for example, "x_ab12.mp3" gives "ab12". A name lacking either
            // character falls through to the key request.
            if (audio.isFree()) {
                String fileName = AudioUtil.getAudioFileName(audio.getFreeUrl(), 3);
                String url = audio.getFreeUrl();
                if (!StringUtil.isEmpty(fileName) && fileName.contains("_") && fileName.contains(".")) {
                    String secretKey = fileName.substring(fileName.indexOf("_") + 1, fileName.lastIndexOf("."));
                    audio.setKeyIv(secretKey);
                    createTask(audio, url, fileName, pointList);
                    return;
                }
            }
            this.resource = audio;
            this.pointList = pointList;
            if (loadThread != null) {
                loadThread.cancel();
            }
            // Request code 1137 is what onRequestDone matches on to recognise this reply.
            loadThread = new KivRequest(this, (short) 1137, audio);
            loadThread.start();
        } catch (Exception e) {
        }
    }

    public void setParentId(long parentId) {
        this.parentId = parentId;
    }

    public void setPdfUrl(String pdfUrl) {
        this.pdfUrl = pdfUrl;
    }

    @Override
    public void onRequestDone(short reqId) {
        // reqId packs the request code and the error type, which JsonApiRequest separates.
        short id = JsonApiRequest.getCode(reqId);

        short code = JsonApiRequest.getErrorType(reqId);
        switch (id) {
            case 1137:
                if (loadThread == null) {
                    return;
                }
                switch (code) {
                    // On success the full audio URL is used, but no key is set here; createTask
                    // returns early if the audio's key is still empty.
                    case 0:
                        if (resource != null) {
                            String url = resource.getAudioUrl();
                            String fileName = AudioUtil.getAudioFileName(url, 3);
                            createTask(resource, url, fileName, pointList);
                        }
                        break;
                    default:
                        // On failure, an existing task (taskId above zero) reports event 145 with
                        // the request's message. A new task falls back to the trial URL and its
                        // derived key, and does nothing if that file name lacks "_" or ".".
                        if (taskId > 0) {
                            if (listener != null) {
                                listener.onUiEvent(
                                        (short) 145,
                                        loadThread.message);
                            }
                        } else {
                            if (resource != null) {
                                String url = resource.getFreeUrl();
                                String fileName = AudioUtil.getAudioFileName(url, 3);
                                if (!StringUtil.isEmpty(fileName) && fileName.contains("_")
                                        && fileName.contains(".")) {
                                    String secretKey = fileName.substring(
                                            fileName.indexOf("_") + 1,
                                            fileName.lastIndexOf("."));
                                    resource.setKeyIv(secretKey);
                                    createTask(resource, url, fileName, pointList);
                                }
                            }
                        }
                        break;
                }
                break;
        }
    }
}

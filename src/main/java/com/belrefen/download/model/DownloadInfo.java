/*
 * Stores one download task as a row of the download table through xUtils annotations. A row
 * carries the course, part and audio ids, the subject and teacher details shown in lists, the save
 * path, the progress and a state. The download URL, PDF URL and key value are kept in the swapped
 * Base64 form from encodeField, and their getters turn them back with decodeField, so only the
 * constructor and setters should write those fields. equals and hashCode use recordId alone, so an
 * entry matches another copy of the same row.
 */
package com.belrefen.download.model;

import android.util.Base64;

import org.xutils.db.annotation.Column;
import org.xutils.db.annotation.Table;

@Table(name = "download")
public class DownloadInfo {

    /**
     * Two objects that were never given an id both hold 0 and therefore compare equal under
     * equals.
     */
    @Column(name = "id", isId = true)
    private long recordId;
    /**
     * The list screen matches a student when its id is the whole value, the first, the last or a
     * middle item of a comma-separated list here.
     */
    @Column(name = "studentIds")
    private String studentIds;//用户id串
    @Column(name = "courseId")
    private long courseId;
    @Column(name = "knowledgeId")
    private long knowledgeId;
    @Column(name = "partId")
    private long partId;
    @Column(name = "audioId")
    private long audioId;
    @Column(name = "type")
    private int type;
    @Column(name = "downloadUrl")
    private String downloadUrl;
    @Column(name = "pdfUrl")
    private String pdfUrl;
    @Column(name = "fileName")
    private String fileName;
    @Column(name = "partName")
    private String partName;
    @Column(name = "fileSavePath")
    private String fileSavePath;
    @Column(name = "updateTime")
    private long updateTime;//课程更新
    /**
     * Starts at 0; the download screen treats 2 as finished and any other value as still
     * downloading.
     */
    @Column(name = "state")
    private int state = 0;
    @Column(name = "progress")
    private int progress;
    @Column(name = "fileLength")
    private long fileLength;
    @Column(name = "subjectId")
    private int subjectId;
    @Column(name = "subjectName")
    private String subjectName;
    @Column(name = "teacherName")
    private String teacherName;
    @Column(name = "teacherPhotoUrl")
    private String teacherPhotoUrl;
    @Column(name = "labels")
    private String labels;
    @Column(name = "autoResume")
    private boolean autoResume;
    @Column(name = "autoRename")
    private boolean autoRename;

    @Column(name = "keyIv")
    private String keyIv;

    public DownloadInfo(long courseId, long audioId, int type, String downloadUrl, String fileName, String partName, String fileSavePath, long updateTime,
                        int subjectId, String subjectName, String teacherName, String teacherPhotoUrl, String labels, boolean autoResume, boolean autoRename) {
        this.courseId = courseId;
        this.audioId = audioId;
        this.type = type;
        // The URL is transformed already at construction, so getDownloadUrl always decodes; a null
        // URL throws here because encodeField calls getBytes.
        this.downloadUrl = encodeField(downloadUrl);
        this.fileName = fileName;
        this.partName = partName;
        this.fileSavePath = fileSavePath;
        this.updateTime = updateTime;
        this.subjectId = subjectId;
        this.subjectName = subjectName;
        this.teacherName = teacherName;
        this.teacherPhotoUrl = teacherPhotoUrl;
        this.labels = labels;
        this.autoResume = autoResume;
        this.autoRename = autoRename;
    }

    /**
     * No-argument form; every field keeps its Java default, so state is 0 and the encoded strings
     * stay null until their setters run.
     */
    public DownloadInfo() {

    }

    // Reverses encodeField: undo the character swap, then Base64-decode
    private String decodeField(String src) {
        // Same inverse as in AudioDownInfo: "L" back to "=", then "a" back to "L", then "," back
        // to "a", and only then Base64 decoding.
        src = src.replace("L", "=");
        src = src.replace("a", "L");
        src = src.replace(",", "a");
        return new String(Base64.decode(src, Base64.DEFAULT));
    }

    public void setState(int state) {
        this.state = state;
    }

    public long getRecordId() {
        return recordId;
    }

    public void setRecordId(long recordId) {
        this.recordId = recordId;
    }

    public void setPdfUrl(String pdfUrl) {
        // A null PDF URL is stored as the encoding of the empty string, so getPdfUrl later decodes
        // it back to an empty string.
        if (pdfUrl == null) {
            pdfUrl = "";
        }
        this.pdfUrl = encodeField(pdfUrl);
    }

    public int getType() {
        return type;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public void setFileLength(long fileLength) {
        this.fileLength = fileLength;
    }

    public void setStudentIds(String studentIds) {
        this.studentIds = studentIds;
    }

    public int getState() {
        return state;
    }

    public void setKnowledgeId(long knowledgeId) {
        this.knowledgeId = knowledgeId;
    }

    public void setKeyIv(String keyIv) {
        // The key must not be null here: encodeField calls getBytes on it directly.
        this.keyIv = encodeField(keyIv);
    }

    public String getDownloadUrl() {
        // Decodes on every call; the field itself never holds the plain URL.
        return decodeField(downloadUrl);
    }

    public void setDownloadUrl(String downloadUrl) { this.downloadUrl = encodeField(downloadUrl); }

    // Base64-encodes the value and swaps some characters so it is not stored as plain Base64
    public String encodeField(String src) {
        // Base64.DEFAULT output can contain line breaks, which the swaps leave in place. For
        // example, if the Base64 text were "aL=", it would become ",L=", then ",a=", and finally
        // be stored as ",aL".
        src = new String(Base64.encode(src.getBytes(), Base64.DEFAULT));
        src = src.replace("a", ",");
        src = src.replace("L", "a");
        return src.replace("=", "L");
    }

    public void setPartId(long partId) {
        this.partId = partId;
    }

    public String getFileName() {
        return fileName;
    }

    @Override
    public boolean equals(Object o) {
        if (this != o) {
            // Two distinct objects are equal only when both are DownloadInfo with the same
            // recordId. URL, state and other fields are ignored, which list.remove and indexOf in
            // the list screens rely on.
            return (o instanceof DownloadInfo) && (this.recordId == ((DownloadInfo) o).recordId);
        } else {
            return true;
        }
    }

    public String getPartName() {
        return partName;
    }

    public String getFileSavePath() {
        return fileSavePath;
    }

    public String getPdfUrl() {
        // A row saved without a PDF URL has null here and reads back as an empty string instead of
        // failing in decodeField.
        return pdfUrl == null ? "" : decodeField(pdfUrl);
    }

    @Override
    public int hashCode() {
        // Folds the 64-bit id into 32 bits the same way Long.hashCode does, staying consistent
        // with equals, which also uses only recordId.
        return (int) (recordId ^ (recordId >>> 32));
    }

    public long getUpdateTime() {
        return updateTime;
    }

    public int getProgress() {
        return progress;
    }

    public long getFileLength() {
        return fileLength;
    }

    public int getSubjectId() {
        return subjectId;
    }

    public String getSubjectName() {
        return subjectName;
    }

    public String getTeacherName() {
        return teacherName;
    }

    public String getTeacherPhotoUrl() {
        return teacherPhotoUrl;
    }

    public String getLabels() {
        return labels;
    }

    public boolean isAutoResume() {
        return autoResume;
    }

    public boolean isAutoRename() {
        return autoRename;
    }

    public long getCourseId() {
        return courseId;
    }

    public long getKnowledgeId() {
        return knowledgeId;
    }

    public long getAudioId() {
        return audioId;
    }

    public long getPartId() {
        return partId;
    }

    public String getStudentIds() {
        return studentIds;
    }

    public String getKeyIv() {
        // A null key, for example from a row stored without one, reads back as an empty string.
        return keyIv == null ? "" : decodeField(keyIv);
    }
}

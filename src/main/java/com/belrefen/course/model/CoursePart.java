/*
 * Models one part of a course, built either empty or from a JSON object whose type picks the
 * nested payload: type 1 yields a LiveInfo and type 2 a KnowledgeAudio. Course id, subject id and
 * name, and the finished flag are never read from JSON; callers fill them through setters after
 * parsing.
 */
package com.belrefen.course.model;

import java.io.Serializable;

import org.json.JSONObject;

import com.belrefen.knowledge.model.KnowledgeAudio;

public class CoursePart implements Serializable {
    private String        name;
    private long          partId;
    private int           type;
    private LiveInfo      liveInfo;
    private KnowledgeAudio audio;
    private boolean       finished;
    private String handoutPdf;
    private long           courseId;
    private int           subjectId;
    private String        subjectName;

    public CoursePart() {
    }

    /**
     * Scalar fields are read first, so they stay set even when part_info is absent and the method
     * returns early, leaving both liveInfo and audio null.
     */
    public CoursePart(JSONObject json) {
        name = json.optString("name");
        partId = json.optInt("part_id");
        type = json.optInt("type");
        handoutPdf = json.optString("handout_pdf");

        JSONObject partInfo = json.optJSONObject("part_info");
        if (partInfo == null)
            return;

        // Any type other than 1 or 2 leaves both payloads null. For type 2 the part id is read
        // again as a long and passed to the audio object.
        switch (type) {
            case 1:
                liveInfo = new LiveInfo(partInfo);
                break;
            case 2:
                audio = new KnowledgeAudio();
                audio.fromJson(partInfo);
                audio.setPartId(json.optLong("part_id"));
                break;
        }
    }

    public long getCourseId() {
        return courseId;
    }

    public void setSubjectId(int subjectId) {
        this.subjectId = subjectId;
    }

    public void setCourseId(long courseId) {
        this.courseId = courseId;
    }

    public void setSubjectName(String subjectName) {
        this.subjectName = subjectName;
    }

    public void setFinished(boolean finished) {
        this.finished = finished;
    }

    public String getName() {
        return name;
    }

    public int getType() {
        return type;
    }

    public String getHandoutPdf() {
        return handoutPdf;
    }

    public boolean isFinished() {
        return finished;
    }

    public LiveInfo getLiveInfo() {
        return liveInfo;
    }

    public KnowledgeAudio getAudio() {
        return audio;
    }

    public int getSubjectId() {
        return subjectId;
    }

    public String getSubjectName() {
        return subjectName;
    }

}

/*
 * Holds one row of the audioDownInfo table as an xUtils entity: a record id, a name, a file path
 * and a key value. The key value passes through encodeField when set and decodeField when read.
 * The column therefore holds the swapped Base64 text while callers see the plain string.
 */
package com.belrefen.download.model;

import android.util.Base64;

import org.xutils.db.annotation.Column;
import org.xutils.db.annotation.Table;

@Table(name = "audioDownInfo")
public class AudioDownInfo {

    /**
     * The id is not generated by the database, so setRecordId must supply it before the row is
     * stored.
     */
    @Column(name = "id", isId = true, autoGen = false)
    private long recordId;

    @Column(name = "audioName")
    private String audioName;

    @Column(name = "filePath")
    private String filePath;

    @Column(name = "keyIv")
    private String keyIv;

    // Reverses encodeField: undo the character swap, then Base64-decode
    private String decodeField(String src) {
        // The swaps run in the reverse order of encodeField, so a stored "L" becomes "=" padding
        // before any "a" is turned back into "L", and the two never mix.
        src = src.replace("L", "=");
        src = src.replace("a", "L");
        src = src.replace(",", "a");
        return new String(Base64.decode(src, Base64.DEFAULT));
    }

    public String getAudioName() {
        return audioName;
    }

    public void setRecordId(long recordId) {
        this.recordId = recordId;
    }

    public void setAudioName(String audioName) {
        this.audioName = audioName;
    }

    public String getKeyIv() {
        return keyIv == null ? "" : decodeField(keyIv);
    }

    public void setKeyIv(String keyIv) {
        // Null becomes the empty string first because encodeField calls getBytes on its argument
        // and would throw on null.
        if (keyIv == null) {
            keyIv = "";
        }
        this.keyIv = encodeField(keyIv);
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    // Base64-encodes the value and swaps some characters so it is not stored as plain Base64
    public String encodeField(String src) {
        src = new String(Base64.encode(src.getBytes(), Base64.DEFAULT));
        src = src.replace("a", ",");
        src = src.replace("L", "a");
        return src.replace("=", "L");
    }

}

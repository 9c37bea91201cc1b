/*
 * Holds one what-code record: duration, kind, time preference and code strings plus a list of
 * WordEntry. The string setters and setWords ignore null, so no getter returns null.
 */
package tm.kono.assistant.model.entry;

import java.util.ArrayList;

public class WhatCodeEntry {

    private String duration = "";
    private String kind = "";
    private String timePreference = "";
    private String whatCode = "";
    /**
     * Starts empty. getWords returns this same list, so adding to the result changes the entry.
     */
    private ArrayList<WordEntry> words = new ArrayList<WordEntry>();


    public String getDuration() {
        return duration;
    }

    public void setDuration(String duration) {
        if (duration != null) {
            this.duration = duration;
        }
    }

    public String getKind() {
        return kind;
    }

    public void setKind(String kind) {
        if (kind != null) {
            this.kind = kind;
        }
    }

    public String getTimePreference() {
        return timePreference;
    }

    public void setTimePreference(String timePreference) {
        if (timePreference != null) {
            this.timePreference = timePreference;
        }
    }

    public String getWhatCode() {
        return whatCode;
    }

    public void setWhatCode(String whatCode) {
        if (whatCode != null) {
            this.whatCode = whatCode;
        }
    }

    public ArrayList<WordEntry> getWords() {
        return words;
    }

    public void setWords(ArrayList<WordEntry> words) {
        // Keeps the caller's list, not a copy; later changes to that list show through getWords.
        if (words != null) {
            this.words = words;
        }
    }
}

package tm.kono.assistant.model.entry;

/**
 * A word of a what code and its description. Strings start as "" and setters store null as "".
 */
public class WordEntry {
    private String word = "";
    private String description = "";

    public String getWord() {
        return word;
    }

    public void setWord(String word) {
        this.word = word == null ? "" : word;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description == null ? "" : description;
    }
}

/*
 * A plain mutable holder with no checks: each setter stores its argument as given, so a null word
 * or meaning and any id are accepted. Its four flags mirror the word's place in the
 * arabic-to-Russian, Russian-to-Arabic, sprint and constructor lists, which RulesTest compares
 * with the per-type preference lists.
 */
package kz.fennovia.arabus.models;

/**
 * A training word with one flag per training type. Fields start at 0, null and false.
 */
public final class TrainingModel {

    /**
     * The word's id, the same number the preference lists store as text.
     */
    private int id;
    private String word;
    private String shortMeaning;
    private boolean arabicToRussian;
    private boolean russianToArabic;
    private boolean sprint;
    private boolean constructor;

    public int getId() {
        return id;
    }

    public String getShortMeaning() {
        return shortMeaning;
    }

    public String getWord() {
        return word;
    }

    public boolean isArabicToRussian() {
        return arabicToRussian;
    }

    public boolean isConstructor() {
        return constructor;
    }

    public boolean isRussianToArabic() {
        return russianToArabic;
    }

    public boolean isSprint() {
        return sprint;
    }

    public void setArabicToRussian(boolean arabicToRussian) {
        this.arabicToRussian = arabicToRussian;
    }

    public void setConstructor(boolean constructor) {
        this.constructor = constructor;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setRussianToArabic(boolean russianToArabic) {
        this.russianToArabic = russianToArabic;
    }

    public void setShortMeaning(String shortMeaning) {
        this.shortMeaning = shortMeaning;
    }

    public void setSprint(boolean sprint) {
        this.sprint = sprint;
    }

    public void setWord(String word) {
        this.word = word;
    }
}

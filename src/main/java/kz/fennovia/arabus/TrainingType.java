/*
 * Names the four training modes. toString returns each mode's fixed string key instead of the
 * constant name.
 */
package kz.fennovia.arabus;

public enum TrainingType {
    ARABIC_TO_RUSSIAN("arabicToRussian"),
    RUSSIAN_TO_ARABIC("russianToArabic"),
    SPRINT("sprint"),
    CONSTRUCTOR("constructor");

    private String mValue;

    TrainingType(String value) {
        mValue = value;
    }

    @Override
    public String toString() {
        return mValue;
    }
}

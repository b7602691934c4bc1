/*
 * Holds a word entry's id, word, other and shortMeaning values plus favorite and training flags as
 * a plain mutable bean; unlike ArticleModel it has a short meaning instead of a full one and no
 * root.
 */
package kz.fennovia.arabus.models;

/**
 * A new instance starts with id 0, null strings and false flags; setters store values as given
 * without checking them.
 */
public final class WordModel {

    /**
     * Identity comparison applies, because equals and hashCode are inherited from Object
     * unchanged.
     */
    private int id;
    private String word;
    private String other;
    private String shortMeaning;
    private boolean favorite;
    private boolean training;

    public int getId() {
        return id;
    }

    public String getOther() {
        return other;
    }

    public String getShortMeaning() {
        return shortMeaning;
    }

    public String getWord() {
        return word;
    }

    public boolean isFavorite() {
        return favorite;
    }

    public boolean isTraining() {
        return training;
    }

    public void setFavorite(boolean favorite) {
        this.favorite = favorite;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setOther(String other) {
        this.other = other;
    }

    public void setShortMeaning(String shortMeaning) {
        this.shortMeaning = shortMeaning;
    }

    public void setTraining(boolean training) {
        this.training = training;
    }

    public void setWord(String word) {
        this.word = word;
    }
}

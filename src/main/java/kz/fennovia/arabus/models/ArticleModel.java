/*
 * Holds one article's id, word, other, meaning and root values plus favorite and training flags as
 * a plain mutable bean, with no logic beyond getters and setters.
 */
package kz.fennovia.arabus.models;

/**
 * Only the implicit no-argument constructor exists, so a new instance has id 0, null strings and
 * both flags false until the setters fill it; no setter checks for null.
 */
public final class ArticleModel {

    /**
     * The inherited equals and hashCode are not overridden, so two instances with the same id
     * still compare unequal.
     */
    private int id;
    private String word;
    private String other;
    private String meaning;
    private String root;
    private boolean favorite;
    private boolean training;

    public int getId() {
        return id;
    }

    public String getMeaning() {
        return meaning;
    }

    public String getOther() {
        return other;
    }

    public String getRoot() {
        return root;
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

    public void setMeaning(String meaning) {
        this.meaning = meaning;
    }

    public void setOther(String other) {
        this.other = other;
    }

    public void setRoot(String root) {
        this.root = root;
    }

    public void setTraining(boolean training) {
        this.training = training;
    }

    public void setWord(String word) {
        this.word = word;
    }
}

/*
 * Plain value holder, filled once through the eleven-argument constructor; every getter returns
 * its field unchanged. The like and view counts are kept as strings rather than ints.
 */
package com.eltetix.ourstream.ui.news;

/**
 * One news item as getNews.php and getNews1.php send it. Only the like state and the like count
 * change after it is made.
 */
public class News {

    private int id;
    private String title;
    private String titleColor;
    /**
     * When true, imageFile is a path relative to the server, which
     * RadioRestClient.getImageAbsoluteUrl turns into a full address, as RunApp does.
     */
    private boolean isImage;
    private String imageFile;
    private String text;
    private String date;
    private String time;
    private boolean isLiked;
    /**
     * Like count as text, such as "0"; the tests read "1" back after a like and "0" after an
     * unlike. The see field holds the view count in the same form.
     */
    private String like;
    private String see;

    /**
     * Each argument goes straight into its field with no check, so a null string stays null and
     * later reads see it.
     */
    public News(int id, String title, String titleColor, boolean isImage, String imageFile, String text,
                String date, String time, boolean isLiked, String like, String see) {
        this.id = id;
        this.title = title;
        this.titleColor = titleColor;
        this.isImage = isImage;
        this.imageFile = imageFile;
        this.text = text;
        this.date = date;
        this.time = time;
        this.isLiked = isLiked;
        this.like = like;
        this.see = see;
    }

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getTitleColor() {
        return titleColor;
    }

    public boolean isImage() {
        return isImage;
    }

    public String getImageFile() {
        return imageFile;
    }

    public String getText() {
        return text;
    }

    public String getDate() {
        return date;
    }

    public String getTime() {
        return time;
    }

    public boolean isLiked() {
        return isLiked;
    }

    public void setIsLiked(boolean isLiked) {
        this.isLiked = isLiked;
    }

    public String getLike() {
        return like;
    }

    public void setLike(String like) {
        this.like = like;
    }

    public String getSee() {
        return see;
    }
}

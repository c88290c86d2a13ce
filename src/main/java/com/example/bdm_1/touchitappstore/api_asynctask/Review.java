/*
 * Holds one user review as strings, rating included, so a star count must be parsed from text. The
 * review id and user image can be set but are not read back through this class.
 */
package com.example.bdm_1.touchitappstore.api_asynctask;

public class Review {
    private String reviewid;
    private String userid;
    private String username;
    private String userimage;
    private String rating;
    private String review;

    public void setReviewid(String reviewid) {
        this.reviewid = reviewid;
    }

    public String getUserid() {
        return userid;
    }

    public void setUserid(String userid) {
        this.userid = userid;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setUserimage(String userimage) {
        this.userimage = userimage;
    }

    public String getRating() {
        return rating;
    }

    public void setRating(String rating) {
        this.rating = rating;
    }

    public String getReview() {
        return review;
    }

    public void setReview(String review) {
        this.review = review;
    }
}

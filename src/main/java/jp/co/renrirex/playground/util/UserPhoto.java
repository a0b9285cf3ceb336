/*
 * Plain data holder for one visit photo and its uploader.
 */
package jp.co.renrirex.playground.util;

import java.util.Date;

public class UserPhoto {

    public String imageUrl;

    public String userId;

    public String userName;

    public Date timestamp;
}

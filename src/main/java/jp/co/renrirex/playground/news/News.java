/*
 * Holds one notice read from Firestore: a release date plus title and message maps keyed by
 * language code. toObject lets Firestore fill these fields through the public setters, then copies
 * in the document ID; newsId has no setter, so it is never filled from document fields.
 * getLocalizedTitle and getLocalizedMessage pick the entry for the device language, fall back to
 * "en", and pass the text through Strings.formatLineBreak.
 */
package jp.co.renrirex.playground.news;

import androidx.annotation.Nullable;

import com.google.firebase.firestore.DocumentSnapshot;

import java.util.Date;
import java.util.Map;

import jp.co.renrirex.playground.util.CommonUtils;
import jp.co.renrirex.playground.util.Strings;

/**
 * お知らせ情報を保持するPOJOクラス.
 */
public class News {

    /**
     * Set only by toObject, from the Firestore document ID.
     */
    private String newsId;

    private Date releaseDate;

    /**
     * Language code to title text; the "en" entry serves as the fallback for the getters below.
     */
    private Map<String, String> titles;

    private Map<String, String> messages;

    /**
     * DocumentSnapshot を News クラスに変換する.<br>
     * Firestore の Document ID も newsId に設定する.
     *
     * @param documentSnapshot お知らせドキュメント
     * @return News オブジェクト
     */
    @Nullable
    public static News toObject(@Nullable DocumentSnapshot documentSnapshot) {
        if (documentSnapshot == null) {
            return null;
        }
        News news = documentSnapshot.toObject(News.class);
        // DocumentSnapshot.toObject returns null when the document does not exist.
        if (news == null) {
            return null;
        }
        news.newsId = documentSnapshot.getId();
        return news;
    }

    public Date getReleaseDate() {
        return releaseDate;
    }

    public void setReleaseDate(Date releaseDate) {
        this.releaseDate = releaseDate;
    }

    public Map<String, String> getTitles() {
        return titles;
    }

    public void setTitles(Map<String, String> titles) {
        this.titles = titles;
    }

    public Map<String, String> getMessages() {
        return messages;
    }

    public void setMessages(Map<String, String> messages) {
        this.messages = messages;
    }

    public String getLocalizedTitle() {
        if (titles == null) {
            return null;
        }
        String languageCode = CommonUtils.getLanguageCode();
        String title = titles.get(languageCode);
        // Example: if the device language is "fr" and the map has only "ja" and "en", the "en"
        // title is used.
        if (title == null) {
            title = titles.get("en");
        }
        return Strings.formatLineBreak(title);
    }

    public String getLocalizedMessage() {
        if (messages == null) {
            return null;
        }
        String languageCode = CommonUtils.getLanguageCode();
        String message = messages.get(languageCode);
        // Same fallback rule as getLocalizedTitle, applied to the message map.
        if (message == null) {
            message = messages.get("en");
        }
        return Strings.formatLineBreak(message);
    }

}

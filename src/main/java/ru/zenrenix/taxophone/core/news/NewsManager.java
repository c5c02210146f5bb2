package ru.zenrenix.taxophone.core.news;

/**
 * Counts the news the client has not read, as the last sync brought it.
 */
public class NewsManager {

    private static NewsManager instance;

    private volatile int unreadNews;

    public static synchronized NewsManager getInstance() {
        if (instance == null) {
            instance = new NewsManager();
        }
        return instance;
    }

    public boolean hasUnreadNews() {
        return unreadNews > 0;
    }

    public void setUnreadNews(int unreadNews) {
        this.unreadNews = unreadNews;
    }
}

// Stand-in for the Cosmic platform's SessionManager: the open views of the current session, by page id.
package kd.bos.mvc;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.form.IFormView;

public class SessionManager {

    private static final SessionManager CURRENT = new SessionManager();

    private final Map<String, IFormView> views = new ConcurrentHashMap<>();

    public static SessionManager getCurrent() {
        return CURRENT;
    }

    public IFormView getView(String pageId) {
        return pageId == null ? null : views.get(pageId);
    }

    /** Host: registers an open view under its page id. */
    public void put(IFormView view) {
        if (view != null && view.getPageId() != null) {
            views.put(view.getPageId(), view);
        }
    }

    public void remove(String pageId) {
        if (pageId != null) {
            views.remove(pageId);
        }
    }

    public void clear() {
        views.clear();
    }
}

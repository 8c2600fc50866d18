/*
 * Lazily created singleton holding one current Question and a public likeChanged flag, shared by
 * every caller of getInstance.
 */
package com.belrefen.faq.adapter;

import com.belrefen.faq.model.Question;

public class FaqManager {

    private static FaqManager instance;

    public boolean likeChanged;

    private Question current;

    private FaqManager() {

    }

    public static final FaqManager getInstance() {
        // The class lock makes concurrent first calls create only one instance; the fields
        // themselves are not guarded.
        synchronized (FaqManager.class) {
            if (instance == null)
                instance = new FaqManager();
            return instance;
        }
    }

    public void setCurrent(Question current) {
        this.current = current;
    }

    public Question getCurrent() {
        return current;
    }

}

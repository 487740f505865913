/*
 * Its one callback passes an int action code and two strings, leaving their meaning to each
 * caller.
 */
package callbacks;

/**
 * What the favourites, notes and highlights screens take from a list (listeners.VerseActionListener,
 * listener.ShareCallback, p3.ActionCallback, p3.ResultListener, listeners.OnVerseSelectedListener);
 * none of them acts on it.
 */
public interface ResultCallback {

    void onResult(int action, String first, String second);
}

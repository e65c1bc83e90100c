/*
 * Lets callers ask for the position a given number of rows past a start, answered as JSON.
 */
package il.fendano.app;

import org.json.JSONException;
import org.json.JSONObject;

/** Where writing goes on: the page and line reached from a page and line after a number of rows. */
public interface WritingContext {
    JSONObject nextPosition(String page, int line, int rows) throws JSONException;
}

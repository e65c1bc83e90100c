/*
 * Loads an index of pages from JSON and answers JSON queries about it. Each page holds per-line
 * rows of names, group widths, flagged name indices and notes. fromJson fills the pages map once,
 * and findPage, locate, advance, nextSibling and the reporting methods read it afterward. A line
 * number may run past a page's declared length; locate and advance then carry the overflow into
 * the page whose id has the same prefix and the next higher trailing number. lineDetails ties
 * these together: it derives a line from a PacedMeter, resolves it across pages and reports what
 * is recorded there.
 */
package il.fendano.app;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class PageIndex {
    /**
     * Maps page id to PageEntry. pageSummaries reports pages in this order and nextSibling scans
     * them in this order.
     */
    public final LinkedHashMap pages = new LinkedHashMap();

    public final JSONObject lineDetails(PacedMeter state) throws JSONException {
        int line = state.startLine + state.rows.size();
        String page = state.page;
        JSONObject info = new JSONObject()
                .put("page", page)
                .put("line", line)
                .put("known", false)
                .put("holy", false)
                .put("full", true)
                .put("names", new JSONArray())
                .put("text", "")
                .put("needed", 0)
                .put("groups", new JSONArray())
                .put("safek", false)
                .put("safekNames", new JSONArray())
                .put("mixed", false)
                .put("notes", new JSONArray());
        // An empty page id returns the defaults with no missing key, while an id not in the index
        // adds missing set to page.
        if (page.isEmpty()) {
            return info;
        }
        if (findPage(page) == null) {
            return info.put("missing", "page");
        }

        // The line may exceed the starting page, and locate carries it into following pages, so
        // atPage and atLine can differ from page and line.
        Location where = locate(line, page);
        PageEntry document = findPage(where.page);
        info.put("atPage", where.page).put("atLine", where.line)
                .put("title", document.title)
                .put("pageLines", document.lineCount).put("pageMarked", document.marked);
        LineEntry entry = (LineEntry) document.rows.get(where.line);
        if (entry == null) {
            return info.put("missing", where.line > document.lineCount && document.lineCount > 0 ? "beyond" : "line");
        }
        info.put("known", true)
                .put("holy", !entry.names.isEmpty())
                .put("full", entry.full)
                .put("names", new JSONArray(entry.names))
                .put("text", entry.text)
                .put("reason", entry.reason)
                .put("needed", entry.names.size());
        // Splits the names into consecutive groups by the stored widths, joins each group with
        // spaces, and flags a group when any of its indices is in the safek set. Names A, B, C
        // with widths 2 and 1 and flagged index 1 give A B flagged and C unflagged. The position
        // bound ends a group early if the widths ask for more names than exist.
        JSONArray groups = new JSONArray();
        int position = 0;
        for (Iterator groupWidths = entry.groupWidths.iterator(); groupWidths.hasNext(); ) {
            int width = ((Integer) groupWidths.next()).intValue();
            StringBuilder group = new StringBuilder();
            boolean hasUsage = false;
            for (int i = 0; i < width && position < entry.names.size(); i++, position++) {
                if (group.length() > 0) {
                    group.append(' ');
                }
                group.append((String) entry.names.get(position));
                hasUsage = hasUsage || entry.safek.contains(Integer.valueOf(position));
            }
            groups.put(new JSONObject().put("text", group.toString()).put("safek", hasUsage));
        }
        info.put("groups", groups).put("safek", !entry.safek.isEmpty());
        // Collects the flagged names in name order rather than set order.
        ArrayList differentNames = new ArrayList();
        for (int i = 0; i < entry.names.size(); i++) {
            if (entry.safek.contains(Integer.valueOf(i))) {
                differentNames.add(entry.names.get(i));
            }
        }
        // Because the safek set holds distinct indices, equal sizes mean every name is flagged.
        // With three names, index 0 alone makes mixed true, and indices 0, 1 and 2 make it false.
        info.put("safekNames", new JSONArray(differentNames))
                .put("mixed", !entry.safek.isEmpty()
                        && (entry.names.isEmpty() || entry.safek.size() != entry.names.size()));
        JSONArray extras = new JSONArray();
        for (Iterator notes = entry.notes.iterator(); notes.hasNext(); ) {
            WordNote note = (WordNote) notes.next();
            extras.put(new JSONObject().put("word", note.word).put("kind", note.kind).put("text", note.text));
        }
        return info.put("notes", extras);
    }

    /**
     * Summarizes each page in map order. lines is the declared length and known is the number of
     * rows actually loaded. The four counters tally rows with at least one name, rows whose full
     * flag is false, rows with any flagged index, and rows with more than one name.
     */
    public final JSONArray pageSummaries() throws JSONException {
        JSONArray result = new JSONArray();
        for (Iterator pages = this.pages.values().iterator(); pages.hasNext(); ) {
            PageEntry segment = (PageEntry) pages.next();
            LinkedHashMap rows = segment.rows;
            int withNames = 0;
            int complete = 0;
            int alternatives = 0;
            int longer = 0;
            for (Iterator entries = rows.values().iterator(); entries.hasNext(); ) {
                LineEntry entry = (LineEntry) entries.next();
                if (!entry.names.isEmpty()) {
                    withNames++;
                }
                if (!entry.full) {
                    complete++;
                }
                if (!entry.safek.isEmpty()) {
                    alternatives++;
                }
                if (entry.names.size() > 1) {
                    longer++;
                }
            }
            result.put(new JSONObject()
                    .put("id", segment.id).put("kind", segment.kind)
                    .put("title", segment.title).put("subtitle", segment.subtitle)
                    .put("lines", segment.lineCount).put("known", rows.size())
                    .put("marked", segment.marked)
                    .put("holyLines", withNames).put("partialLines", complete)
                    .put("safekLines", alternatives).put("severalLines", longer));
        }
        return result;
    }

    /**
     * Null input or a missing amudim array gives an empty index. Pages that are not objects, have
     * no id or repeat an earlier id are skipped, so the first occurrence of an id wins. A title
     * defaults to the id, and a negative line count becomes 0.
     */
    public static PageIndex fromJson(String json) throws JSONException {
        JSONObject root = new JSONObject(json == null ? "{}" : json);
        root.optString("source", "");
        PageIndex result = new PageIndex();
        JSONArray amudim = root.optJSONArray("amudim");
        if (amudim == null) {
            return result;
        }
        for (int p = 0; p < amudim.length(); p++) {
            JSONObject pageJson = amudim.optJSONObject(p);
            if (pageJson == null) {
                continue;
            }
            String id = pageJson.optString("id", "");
            if (id.isEmpty() || result.pages.containsKey(id)) {
                continue;
            }
            PageEntry page = new PageEntry(
                    id, pageJson.optString("kind", ""), pageJson.optString("title", id),
                    pageJson.optString("subtitle", ""), Math.max(0, pageJson.optInt("lines", 0)),
                    pageJson.optBoolean("marked"));
            JSONArray rows = pageJson.optJSONArray("rows");
            if (rows != null) {
                for (int r = 0; r < rows.length(); r++) {
                    JSONObject rowJson = rows.optJSONObject(r);
                    if (rowJson == null) {
                        continue;
                    }
                    // Rows numbered below 1 are dropped. A later row with the same number replaces
                    // the earlier one but keeps its original position in the map.
                    int line = rowJson.optInt("n", 0);
                    if (line < 1) {
                        continue;
                    }
                    ArrayList names = new ArrayList();
                    JSONArray nameValues = rowJson.optJSONArray("names");
                    if (nameValues != null) {
                        // Names are trimmed and blank ones dropped, and the safek bounds below are
                        // checked against this cleaned list.
                        for (int i = 0; i < nameValues.length(); i++) {
                            String name = nameValues.optString(i, "").trim();
                            if (!name.isEmpty()) {
                                names.add(name);
                            }
                        }
                    }
                    ArrayList groupWidths = new ArrayList();
                    int total = 0;
                    JSONArray groups = rowJson.optJSONArray("groups");
                    if (groups != null) {
                        for (int g = 0; g < groups.length(); g++) {
                            int width = groups.optInt(g, 0);
                            if (width > 0) {
                                groupWidths.add(Integer.valueOf(width));
                                total += width;
                            }
                        }
                    }
                    // Group widths that don't cover all names fall back to one name per group
                    if (total != names.size()) {
                        // Three names with widths 2 and 2 total 4, so the row gets widths 1, 1, 1.
                        // A row with no names ends with no widths.
                        groupWidths.clear();
                        for (int n = 0; n < names.size(); n++) {
                            groupWidths.add(Integer.valueOf(1));
                        }
                    }
                    LinkedHashSet alternates = new LinkedHashSet();
                    JSONArray alternateKeys = rowJson.optJSONArray("safek");
                    if (alternateKeys != null) {
                        // Entries that optInt cannot read as a number default to -1, and they are
                        // dropped along with indices outside the cleaned names. The set removes
                        // repeats while keeping first-seen order.
                        for (int i = 0; i < alternateKeys.length(); i++) {
                            int key = alternateKeys.optInt(i, -1);
                            if (key >= 0 && key < names.size()) {
                                alternates.add(Integer.valueOf(key));
                            }
                        }
                    }
                    ArrayList extras = new ArrayList();
                    JSONArray notes = rowJson.optJSONArray("notes");
                    if (notes != null) {
                        for (int i = 0; i < notes.length(); i++) {
                            JSONObject noteJson = notes.optJSONObject(i);
                            if (noteJson != null) {
                                // Notes with blank text are skipped, and word and kind default to
                                // empty.
                                String noteText = noteJson.optString("text", "").trim();
                                if (!noteText.isEmpty()) {
                                    extras.add(new WordNote(
                                            noteJson.optString("word", ""), noteJson.optString("kind", ""), noteText));
                                }
                            }
                        }
                    }
                    // full defaults to true when the row omits it.
                    page.rows.put(line, new LineEntry(
                            rowJson.optString("text", ""), names, groupWidths, alternates, extras,
                            rowJson.optBoolean("full", true), rowJson.optString("reason", "")));
                }
            }
            result.pages.put(id, page);
        }
        return result;
    }

    /**
     * A null key returns null without touching the map.
     */
    public final PageEntry findPage(String key) {
        return key == null ? null : (PageEntry) pages.get(key);
    }

    // Walks forward through following pages until the line falls within one of them
    public final Location locate(int line, String start) {
        int remaining = Math.max(1, line);
        String document = start == null ? "" : start;
        for (int step = 0; step < 2000 && !document.isEmpty(); step++) {
            PageEntry page = findPage(document);
            int pageLines = page == null ? 0 : page.lineCount;
            if (pageLines <= 0 || remaining <= pageLines) {
                break;
            }
            String next = nextSibling(document);
            if (next.isEmpty()) {
                break;
            }
            document = next;
            remaining -= pageLines;
        }
        return new Location(remaining, document);
    }

    public final JSONObject advance(String start, int line, int distance) throws JSONException {
        if (distance <= 0) {
            return null;
        }
        String document = start == null ? "" : start;
        int target = Math.max(1, line) + distance;
        PageEntry page = findPage(document);
        int pageLines = page == null ? 0 : page.lineCount;
        if (!document.isEmpty() && pageLines > 0 && target > pageLines) {
            document = nextSibling(document);
            target -= pageLines;
            if (document.isEmpty()) {
                return null;
            }
        }
        return new JSONObject().put("page", document).put("line", target);
    }

    // Finds the page with the same prefix and the smallest higher trailing number
    public final String nextSibling(String current) {
        // Unknown ids and ids without trailing digits both give the empty string, which callers
        // read as no next page.
        if (!pages.containsKey(current)) {
            return "";
        }
        // The family is the id with its trailing digits and any hyphen before them removed, so
        // p-12 and p13 are both in family p.
        String family = current.replaceAll("-?\\d+$", "");
        int currentNumber = trailingNumber(current);
        if (currentNumber < 0) {
            return "";
        }
        String result = "";
        int bestNumber = 0;
        // Every id is scanned, and the smallest number above the current one is kept. From p-12,
        // with p-20 and p-13 present, p-13 wins whatever the map order.
        for (Iterator keys = pages.keySet().iterator(); keys.hasNext(); ) {
            String candidate = (String) keys.next();
            if (candidate.equals(current) || !candidate.replaceAll("-?\\d+$", "").equals(family)) {
                continue;
            }
            int candidateNumber = trailingNumber(candidate);
            if (candidateNumber < 0 || candidateNumber <= currentNumber) {
                continue;
            }
            if (result.isEmpty() || candidateNumber < bestNumber) {
                result = candidate;
                bestNumber = candidateNumber;
            }
        }
        return result;
    }

    /**
     * Leading zeros are ignored, so p-007 gives 7. A key that does not end in a digit gives -1,
     * and a digit run too long for an int makes parseInt throw NumberFormatException.
     */
    public static int trailingNumber(String key) {
        Matcher trailing = Pattern.compile("(\\d+)$").matcher(key);
        return trailing.find() ? Integer.parseInt(trailing.group(1)) : -1;
    }
}

/*
 * Keeps up to ten recent search strings, newest first, in memory and in a one-line-per-entry file
 * in app storage. The singleton reads the file once when it is created, and every add, clear or
 * remove rewrites the whole file.
 */
package com.tencent.wecomic;

import android.content.Context;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.LinkedList;

public class SearchHistory {

    private static SearchHistory instance;

    private LinkedList<String> searches;
    private File file;

    private SearchHistory(Context context) {
        searches = new LinkedList<>();
        file = context.getFileStreamPath("_recent_searches");
        loadFromFile();
    }

    /**
     * Not synchronized; only the context from the first call is used to locate the file.
     */
    public static SearchHistory getInstance(Context context) {
        if (instance == null) {
            instance = new SearchHistory(context);
        }
        return instance;
    }

    private void loadFromFile() {
        BufferedReader br;
        try {
            // A missing file throws FileNotFoundException, caught below, so the list starts empty.
            br = new BufferedReader(new FileReader(file));
            String s;
            // Reading stops at end of file or at the first empty line.
            while ((s = br.readLine()) != null && s.length() > 0) {
                searches.add(s);
            }
            br.close();
        } catch (IOException e) {
            // Silently ignore e
        }
    }

    /**
     * Write failures are ignored, so after one the file may not match the in-memory list.
     */
    private void saveToFile() {
        BufferedWriter bw;
        try {
            bw = new BufferedWriter(new FileWriter(file));
            for (String s : searches) {
                bw.write(s);
                bw.newLine();
            }
            bw.close();
        } catch (IOException e) {
            // Silently ignore e
        }
    }

    public boolean contains(String s) {
        return searches.contains(s);
    }

    public int indexOf(String s) {
        return searches.indexOf(s);
    }

    public boolean isFull() {
        return searches.size() == 10;
    }

    /**
     * An out-of-range index returns an empty string instead of throwing.
     */
    public String getSearch(int i) {
        return i >= 0 && i < searches.size() ? searches.get(i) : "";
    }

    /**
     * Duplicates are not removed here; contains and indexOf are available to callers. Example:
     * with ten entries, adding one puts it first and drops the oldest.
     */
    public void add(String s) {
        searches.addFirst(s);
        if (searches.size() > 10) {
            searches.pollLast();
        }
        saveToFile();
    }

    public int size() {
        return searches.size();
    }

    public void clear() {
        searches.clear();
        saveToFile();
    }

    public void remove(int i) {
        if (i >= 0 && i < searches.size()) {
            searches.remove(i);
        }
        // The file is rewritten even when the index was out of range.
        saveToFile();
    }

    public int maxSize() {
        return 10;
    }
}

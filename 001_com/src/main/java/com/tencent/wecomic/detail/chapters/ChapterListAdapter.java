/*
 * Builds the flat item list for the comic detail chapter section and hands it to setDatas. The
 * list holds a short window of chapters, or every chapter when expanded, an optional "See All"
 * marker string, and the recommended comics list appended as one element. Each setter stores its
 * input and calls refreshDisplay, which picks the reversed or normal window and then goes through
 * fillDisplayRange. The chapter list, the selected chapter and the reversed and expanded flags are
 * state shared by every refresh.
 */
package com.tencent.wecomic.detail.chapters;

import androidx.recyclerview.widget.RecyclerView;

import com.tencent.lib.multi.MultiTypeAdapter;
import com.tencent.wecomic.detail.bean.Chapter;
import com.tencent.wecomic.detail.bean.Comic;

import app.config.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class ChapterListAdapter extends MultiTypeAdapter<Object> {
    /**
     * Number of chapters kept on each side of the selected chapter; also the chapter count that
     * must be exceeded before the "See All" marker is added.
     */
    private static final int CONTEXT_SIZE = 3;
    /**
     * Number of chapters shown while collapsed, when the list has that many.
     */
    private static final int PAGE_SIZE = 7;

    private final String TAG = "DetailChapterListAdapter";

    private boolean reversed;
    private boolean expanded;

    private RecyclerView recyclerView;
    private List<? extends Object> chapters;
    private List<? extends Comic> comics;
    private Chapter selectedChapter;
    /**
     * Read only for logging; the selection itself is held in selectedChapter.
     */
    private Integer lastReaderSeqNo;

    /**
     * One list reused for every refresh and cleared before each rebuild.
     */
    private ArrayList<Object> displayData = new ArrayList<>();

    public ChapterListAdapter() {
    }

    private void refreshDisplay() {
        if (reversed) {
            applyReversedWindow();
        } else {
            applyNormalWindow();
        }
    }

    /**
     * In reversed order the window is always the first PAGE_SIZE items and ignores the selection.
     * With 4 chapters endPos is clamped to 3; with no chapters it becomes -1 and the sublist is
     * empty.
     */
    private void applyReversedWindow() {
        int startPos = 0;
        int endPos = PAGE_SIZE - 1;
        if (endPos >= (chapters != null ? chapters.size() : 0)) {
            endPos = (chapters != null ? chapters.size() : 0) - 1;
        }

        displayData.clear();
        if (chapters != null) {
            displayData.addAll(chapters.subList(startPos, endPos + 1));
        }
        Logger.debug(TAG, "setReversedOrderData " +
                "startPos = " + startPos + ", endPos = " + endPos + ' ' +
                "chapterSize = " + (chapters != null ? chapters.size() : null)
        );
        fillDisplayRange(startPos, endPos);
    }

    // Shows up to PAGE_SIZE chapters around the selected one.
    private void applyNormalWindow() {
        int count = 0;
        int startPos = 0;
        int endPos = 0;
        int gap = 0;

        // The window is centred on the selection, then shifted back so it still holds PAGE_SIZE
        // rows near the end. With 20 chapters and the selection at 18, endPos 21 is clamped to 19
        // and startPos is 15. The gap is 2, so startPos moves to 13 and rows 13 to 19 show. A
        // selection at 0 raises endPos to 6, so rows 0 to 6 show. A missing selection gives -1 and
        // also shows rows 0 to 6.
        int position = selectedChapter != null && chapters != null ? chapters.indexOf(selectedChapter) : 0;
        endPos = position + CONTEXT_SIZE;
        if (endPos < PAGE_SIZE - 1) endPos = PAGE_SIZE - 1;
        if (endPos >= (chapters != null ? chapters.size() : 0)) {
            endPos = (chapters != null ? chapters.size() : 0) - 1;
        }

        startPos = position - CONTEXT_SIZE < 0 ? 0 : position - CONTEXT_SIZE;
        gap = PAGE_SIZE - (endPos - startPos + 1);
        int gapOpt = startPos - gap;
        startPos = gapOpt < 0 ? 0 : gapOpt;

        Logger.debug(TAG, "setAdapterData " +
                "position = " + position + ", count = " + count + ',' +
                "startPos = " + startPos + ", endPos = " + endPos + ", gap = " + gap + ", " +
                "chapterSize = " + (chapters != null ? chapters.size() : null)
        );
        fillDisplayRange(startPos, endPos);
    }

    /**
     * Changes only the selection; the visible window moves on the next refresh. Chapters must
     * already be set for a match to be found, and a null or unmatched number keeps the previous
     * selection.
     */
    public final void setLastReaderSeqNo(Integer lastReaderSeqNo) {
        this.lastReaderSeqNo = lastReaderSeqNo;
        if (this.lastReaderSeqNo != null) {
            selectChapterBySeqNo(this.lastReaderSeqNo);
        }
        Logger.debug(TAG, "setLastReaderSeqNo lastReaderSeqNo = " + lastReaderSeqNo);
    }

    public final void setChapters(List<? extends Chapter> chapter) {
        this.chapters = chapter;
        refreshDisplay();
    }

    public final void setChapterItems(List<? extends Object> chapter) {
        this.chapters = chapter;
        refreshDisplay();
    }

    public final void setComics(List<? extends Comic> comicList) {
        this.comics = comicList;
        refreshDisplay();
    }

    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        this.recyclerView = recyclerView;
    }

    public final boolean isReversed() {
        return reversed;
    }

    public final boolean isExpanded() {
        return expanded;
    }

    /**
     * Reverses in place the list given to setChapters, so the caller's list is reordered too. It
     * also flips which window refreshDisplay builds.
     */
    public final void toggleOrder() {
        Collections.reverse(chapters);
        reversed = !reversed;
        refreshDisplay();
    }

    /**
     * Scans every item, so when several chapters share a seqNo the last one wins; items that are
     * not Chapter objects are skipped.
     */
    private void selectChapterBySeqNo(Integer seqNo) {
        if (chapters != null) {
            for (Object chapter1 : chapters) {
                if (chapter1 instanceof Chapter) {
                    if (seqNo != null) {
                        if (seqNo.intValue() == ((Chapter) chapter1).seqNo) {
                            selectedChapter = (Chapter) chapter1;
                        }
                    }
                }
            }
        }


        if (selectedChapter != null && chapters != null) {
            chapters.indexOf(selectedChapter);
        }
    }

    /**
     * After collapsing, the display shows the window plus "See All" rather than the full list.
     */
    public final void collapse() {
        expanded = false;
        refreshDisplay();
    }

    /**
     * endPos is inclusive, hence endPos + 1 for subList. "See All" is added only when there are
     * more than CONTEXT_SIZE chapters. The comics list goes last as a single element, so one row
     * can render the whole recommendation block.
     */
    private void fillDisplayRange(int startPos, int endPos) {
        displayData.clear();
        if (expanded) {
            if (chapters != null) {
                displayData.addAll(chapters);
            }
        } else {
            if (chapters != null) {
                displayData.addAll(chapters.subList(startPos, endPos + 1));
            }

            if ((chapters != null) && (chapters.size() > CONTEXT_SIZE)) {
                displayData.add("See All");
            }
        }

        if (comics != null) {
            displayData.add(comics);
        }
        setDatas(displayData);
    }

    public static final class Companion {

        private Companion() {
        }
    }
}

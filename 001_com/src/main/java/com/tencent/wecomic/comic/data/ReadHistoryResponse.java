/*
 * Extends the comic list parse with reading history and update flags, producing two lists aligned
 * index by index with comics. parseData lets the parent fill comics, collects the
 * read_history_list entries and the IDs in updated_list, then walks comics in order. For each
 * comic it looks up the history entry and the update flag. A comic with no history gets a
 * placeholder ReadHistoryItem whose IDs are -1, and a comic absent from updated_list gets false.
 */
package com.tencent.wecomic.comic.data;

import com.tencent.wecomic.BaseJsonModel;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReadHistoryResponse extends ComicListResponse2 {
    /**
     * 漫画总数
     */
    public int count;
    /**
     * 更新标志列表, 顺序与漫画列表对应.
     */
    public ArrayList<Boolean> updatedFlags;
    /**
     * 阅读历史, 格式为: comicId - chapterId - chapSeq
     */
    public ArrayList<ReadHistoryItem> readHistories;

    @Override
    protected void parseData(JSONObject data) throws JSONException {
        // This call must come first: the loop below reads comics, which the parent fills. A
        // JSONException from the parent stops parsing here.
        super.parseData(data);

        this.count = data.optInt("count", 0);

        // 含有历史阅读信息
        JSONArray historyArray = data.getJSONArray("read_history_list");
        int historyCount = historyArray.length();
        ArrayList<ReadHistoryItem> arrayList = new ArrayList<>(historyCount);
        for (int i = 0; i < historyCount; i++) {
            JSONObject historyObject = historyArray.getJSONObject(i);
            ReadHistoryItem history = new ReadHistoryItem();
            history.comicId = historyObject.getLong("comic_id");
            history.chapterId = historyObject.getLong("chapter_id");
            history.chapterSeqno = historyObject.getInt("chapter_seqno");
            arrayList.add(history);
        }

        // 含有漫画的更新标志
        final JSONArray updatedArray = data.optJSONArray("updated_list");
        final int updatedCount = (updatedArray != null) ? updatedArray.length() : 0;
        final ArrayList<Long> updatedList = new ArrayList<>(updatedCount);
        for (int i = 0; i < updatedCount; i++) {
            JSONObject updatedObject = updatedArray.getJSONObject(i);
            updatedList.add(updatedObject.getLong("comic_id"));
        }

        // 含有漫画列表
        final int comicCount = comics.size();
        updatedFlags = new ArrayList<>(comicCount);
        readHistories = new ArrayList<>(comicCount);

        // Example: comics [7, 9], history for 9 only and updated [7] give readHistories
        // [placeholder, entry 9] and updatedFlags [true, false].
        for (int i = 0; i < comicCount; i++) {
            ComicInfo comic = comics.get(i);
            final long comicId = comic.comicId;

            // 漫画阅读历史
            boolean readHistExist = false;
            // Linear search for each comic: the first history entry with a matching comicId wins
            // and later duplicates are ignored. The cost grows with comics times entries.
            for (int j = 0; j < historyCount; j++) {
                ReadHistoryItem item = arrayList.get(j);
                if (item.comicId == comicId) {
                    readHistories.add(item);
                    readHistExist = true;
                    break;
                }
            }
            if (!readHistExist) {
                readHistories.add(new ReadHistoryItem()); // 1、空值填补 2、顺序与漫画列表对应
            }

            // 漫画更新标志
            boolean updatedExist = false;
            for (int j = 0; j < updatedCount; j++) {
                long updatedId = updatedList.get(j);
                if (updatedId == comicId) {
                    updatedFlags.add(true);
                    updatedExist = true;
                    break;
                }
            }
            if (!updatedExist) {
                updatedFlags.add(false); // 1、默认值 2、顺序与漫画列表对应
            }
        }
    }

    /**
     * 阅读历史项
     */
    public static class ReadHistoryItem extends BaseJsonModel implements Serializable {

        private static final long serialVersionUID = -1091812582042744993L;

        /**
         * 漫画ID
         */
        public long comicId = -1;
        /**
         * 章节ID
         */
        public long chapterId = -1;
        /**
         * 章节号
         */
        public int chapterSeqno = -1;

        // 没有参与网络字段-------------------------------------------------------------------------
        /**
         * 标识信息
         */
        public int flag;

        /**
         * flag does not come from the server but is stored with the other fields.
         * readFieldsVersioned needs all four keys and ignores the version.
         */
        @Override
        public void writeFields(JSONObject object) throws JSONException {
            object.put("1", comicId);
            object.put("2", chapterId);
            object.put("3", chapterSeqno);
            object.put("4", flag);
        }

        @Override
        public void readFieldsVersioned(JSONObject object, int version) throws JSONException {
            comicId = object.getLong("1");
            chapterId = object.getLong("2");
            chapterSeqno = object.getInt("3");
            flag = object.getInt("4");
        }
    }
}

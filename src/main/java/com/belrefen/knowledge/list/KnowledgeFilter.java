/*
 * Searches knowledge items by matching a query against pinyin token sets built from each item's
 * title plus subject name, or against the lowercased title. buildIndex computes the token sets and
 * must run again whenever the list changes, because performFiltering looks up tokenSets by the
 * same position as items. An empty query returns a copy of the whole list. publishResults passes
 * the result list to the listener as event 68.
 */
package com.belrefen.knowledge.list;

import android.widget.Filter;

import com.belrefen.knowledge.model.KnowledgeItem;
import com.belrefen.util.pinyin.PinyinCombinations;
import com.belrefen.util.ui.listener.UiEventListener;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 搜索过滤器：过滤出和搜索关键词相关的搜索
 *
 */
public class KnowledgeFilter extends Filter {

    private List<KnowledgeItem> items;

    private List<Set<String>> tokenSets;

    private UiEventListener listener;

    private final Object lock = new Object();

    public KnowledgeFilter(List<KnowledgeItem> items, UiEventListener listener) {
        this.items = items;
        this.listener = listener;
        buildIndex(items);
    }

    /**
     * A null or empty list leaves items and tokenSets unchanged and returns null. Title and
     * subject name are joined with no separator before the pinyin combinations are generated.
     */
    public List<Set<String>> buildIndex(List<KnowledgeItem> items) {
        List<Set<String>> sets = null;
        if (items != null && items.size() >= 1) {
            this.items = items;
            sets = new ArrayList<Set<String>>();
            PinyinCombinations pinyin = new PinyinCombinations();
            Set<String> tokens = null;
            StringBuilder builder = null;
            KnowledgeItem item = null;
            for (int i = 0; i < items.size(); i++) {
                item = items.get(i);
                if (item != null) {
                    builder = new StringBuilder();
                    builder.append(item.getTitle()).append(item.getSubjectName());
                    tokens = pinyin.getPinyinCombinations(builder.toString());
                    sets.add(tokens);
                }
            }
            this.tokenSets = sets;
        }
        return sets;
    }

    @Override
    protected FilterResults performFiltering(CharSequence constraint) {
        FilterResults results = new FilterResults();

        if (items == null) {
            synchronized (lock) {
                items = new ArrayList<KnowledgeItem>();
            }
        }

        // An empty query copies the whole list under the lock, so the result list can change
        // without touching items.
        if (constraint == null || constraint.length() == 0) {
            synchronized (lock) {
                List<KnowledgeItem> values = new ArrayList<KnowledgeItem>(items);
                results.values = values;
                results.count = values.size();
            }
        } else {
            String search = constraint.toString().toLowerCase();
            List<KnowledgeItem> newValues = items;
            int size = newValues.size();
            KnowledgeItem item = null;
            // The set stops an item from being added again when several of its tokens match; as a
            // result, the order of the results follows the HashSet, not the list.
            Set<KnowledgeItem> datas = new HashSet<KnowledgeItem>(size);
            String title = null;
            for (int i = 0; i < size; i++) {
                item = newValues.get(i);
                if (item != null) {
                    title = item.getTitle().toLowerCase();
                    /**
                     * 匹配标题和科目名称生成的拼音组合，或标题本身
                     */
                    Set<String> set = tokenSets.get(i);
                    // Matching is a case-insensitive substring test: the query "ab" matches the
                    // token "xaby".
                    for (Object o : set) {
                        if (o.toString().toLowerCase().indexOf(search) != -1) {
                            datas.add(item);
                        } else if (title.indexOf(search) != -1) {
                            datas.add(item);
                        }
                    }
                }
            }
            List<KnowledgeItem> values = toList(datas);
            results.values = values;
            results.count = values.size();
        }

        return results;
    }

    public <T> List<T> toList(Set<T> set) {
        return new ArrayList<T>(set);
    }

    @Override
    protected void publishResults(CharSequence constraint, FilterResults results) {
        // Sends event 68 with the matched list.
        if (listener != null) {
            listener.onUiEvent((short) 68,
                    results.values);
        }
    }
}

/*
 * Keeps the last five colour indexes and the latest text, and reports the most frequent index so
 * that a jittery sampled colour settles.
 */
package jp.gr.java_conf.siranet.colorchange;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Iterator;

// 直近のサンプルから色名を安定させる
public class ColorHistory {
    private static final int SIZE = 5;
    private final Deque<Integer> indexes = new ArrayDeque<>();
    private String currentText = "";

    public void add(int index, String text) {
        // Evicts the oldest entry, so the window never holds more than SIZE indexes.
        if (indexes.size() == SIZE) indexes.removeFirst();
        indexes.addLast(index);
        currentText = text;
    }

    // 最も多い色の番号（同数なら新しい方）。空なら -1
    public int getCurrentIndex() {
        int current = -1;
        int best = 0;
        // Walks newest first and replaces only on a strictly higher count, so ties go to the newer
        // index. For example, [2,5,2,5] (oldest first) gives 5. getCurrentText returns the latest
        // text, not the text for the index picked here.
        for (Iterator<Integer> it = indexes.descendingIterator(); it.hasNext(); ) {
            int index = it.next();
            int count = 0;
            for (int other : indexes) {
                if (other == index) count++;
            }
            if (count > best) {
                best = count;
                current = index;
            }
        }
        return current;
    }

    public String getCurrentText() {
        return currentText;
    }
}
